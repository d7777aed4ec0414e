/*
 * Builds the app's main screen: a three-page pager of list fragments opening on the middle page,
 * plus an exit dialog shown on every back press. onCreate fixes the setup order, because the
 * receiver filter needs the action built from the package name. It then starts the exit-offer
 * request and push registration. When the request succeeds, initExitInfoBean picks one offer and
 * preloads its banner. onBackPressed then shows either the plain exit dialog or the offer dialog,
 * depending on the preload state held in mDownloadImgIdList. onDestroy releases the dialog, the
 * receiver and any pending server registration.
 */
package com.selretro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ixdetro.google.gcm.CommonUtilities;
import com.ixdetro.google.gcm.ServerUtilities;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selretro.bean.ItemBean;
import com.selretro.bean.PushInfoBean;
import com.selretro.fragment.HomeFragment;
import com.selretro.fragment.HotFragment;
import com.selretro.fragment.NewFragment;
import com.selretro.haohuashoubiao.R;
import com.selretro.http.JsonHttpResponseHandler;
import com.selretro.utils.AnalyticsUtils;
import com.selretro.utils.C;
import com.selretro.utils.CommonUtil;
import com.selretro.utils.LogUtil;
import com.selretro.utils.NetUtil;
import com.selretro.utils.PrefsUtil;
import com.selretro.utils.ScreenUtil;
import com.selretro.utils.ZipUtil;
import com.selretro.view.NiftyDialog.Effectstype;
import com.selretro.view.NiftyDialog.NiftyDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MainActivity extends BaseActivity {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Ids of banners whose preload has started but not completed. Failed loads stay here, so only
	 * a fully loaded banner makes the offer dialog eligible.
	 */
	private List<String> mDownloadImgIdList = new ArrayList<String>();
	/**
	 * Full list from the last successful exit-offer response, kept so a new offer can be chosen
	 * after the user takes one.
	 */
	private List<PushInfoBean> mPushInfoBeanList;
	/**
	 * Offer currently shown on exit, or null when none qualifies or the request has not yet
	 * succeeded.
	 */
	private PushInfoBean mPushInfoBean;
	private LayoutInflater mInflater;
	private AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Holds whichever dialog was built last so its button handlers and onDestroy reach the same
	 * instance.
	 */
	public NiftyDialogBuilder mDialogBuilder;
	private DisplayImageOptions mBannerOptions;
	public int mScreenWidth;
	public int mScreenHeight;
	public float mDensity;

	public ViewPager viewPager;
	public String mPkgName;
	public String mDiyChangedAction;
	public boolean mDiyChanged = false;
	/**
	 * Written only by the receiver on connectivity broadcasts, so it stays false until the first
	 * such broadcast arrives.
	 */
	public boolean isNetOk;

	public static void launch(Context cxt) {
		Intent intent = new Intent(cxt, MainActivity.class);
		cxt.startActivity(intent);
	}

	/**
	 * Order matters: initReceiverAction must run before registerReceiver, or the custom action
	 * added to the filter would be null. initViews also needs the inflater it sets up before
	 * showPushExitDialog can run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initReceiverAction();
		registerReceiver();
		initScreenParams();
		getHttpClient();
		initViews();
		requestExitInfo();
		registerGooglePush();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDialogBuilder != null) {
			mDialogBuilder.clear();
		}
		unRegisterReceiver();
		destroyGooglePush();
	}

	/**
	 * Handles only the connectivity action; the other actions in the filter reach this receiver
	 * but change nothing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				isNetOk = NetUtil.isNetworkAvailable(context);
			}
		}
	};

	/**
	 * Listens for three actions: system-dialog close, connectivity change and the package-specific
	 * action built in initReceiverAction.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(mDiyChangedAction);
		filter.setPriority(1000);
		registerReceiver(mReceiver, filter);
	}

	private void unRegisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	private void initScreenParams() {
		mDensity = ScreenUtil.getDeviceDensity(this);
		mScreenWidth = ScreenUtil.getScreenWidth(this);
		mScreenHeight = ScreenUtil.getScreenHeight(this);
	}

	/**
	 * An offscreen limit of 2 keeps all three pages alive while the middle one is shown. Starting
	 * at item 1 opens the home page rather than the first tab.
	 */
	private void initViews() {
		mInflater = LayoutInflater.from(this);
		viewPager = (ViewPager) findViewById(R.id.pager);
		SliderAdapter mSliderAdapter = new SliderAdapter();
		viewPager.setAdapter(mSliderAdapter);
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(1);
	}

	@SuppressWarnings("unused")
	private void cropLwpToSdCard() {
		String pkgEnd = CommonUtil.getPkgNameEnd(this);
		String appDir = C.DIR.ROOT + File.separator + pkgEnd;
		File desFolder = new File(appDir);
		LogUtil.i(this, "desFolder = " + desFolder.getAbsolutePath());
		if (!desFolder.exists()) {
			LogUtil.i(this, "create folder");
			desFolder.mkdirs();
			try {
				ZipUtil.unZipInDirFromAssets(this, "lwp/lwp.zip",
						desFolder.getAbsolutePath(), true);
				LogUtil.i(this, "upzip over");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initReceiverAction() {
		mPkgName = CommonUtil.getPkgName(this);
		mDiyChangedAction = mPkgName + ".ACTION_DIY_CHANGED";
	}

	/**
	 * Never calls super, so back never closes the screen directly; leaving happens only through a
	 * dialog button that calls exit. The offer dialog is used only when an offer was chosen and
	 * its id is no longer in mDownloadImgIdList, meaning its banner finished loading.
	 */
	@Override
	public void onBackPressed() {
		LogUtil.e(this);
		if (!isFinishing()) {
			if (mPushInfoBean == null) {
				showDefaultExitDialog();
			} else {
				String id = mPushInfoBean.getId();
				boolean isDownImg = mDownloadImgIdList.contains(id);
				if (isDownImg) {
					showDefaultExitDialog();
				} else {
					showPushExitDialog();
				}
			}
		}
	}

	private void exit() {
		finish();
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}

	/**
	 * Positions 0..2 map to hot, home and new. Each fragment gets a page id 1..3, which is the
	 * position plus one, not the position itself. Positions outside that range get a blank
	 * fragment and an empty title.
	 */
	public class SliderAdapter extends FragmentPagerAdapter {
		private static final int PAGE_COUNT = 3;
		private static final int PAGE_HOT = 1;
		private static final int PAGE_HOME = 2;
		private static final int PAGE_NEW = 3;

		public SliderAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {
			case 0:
				f = HotFragment.launch(PAGE_HOT);
				break;
			case 1:
				f = HomeFragment.launch(PAGE_HOME);
				break;
			case 2:
				f = NewFragment.launch(PAGE_NEW);
				break;
			default:
				f = new Fragment();
				break;
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch (position) {
			case 0:
				title = getString(R.string.page_popular);
				break;
			case 1:
				title = getString(R.string.page_home);
				break;
			case 2:
				title = getString(R.string.page_recent);
				break;
			default:
				break;
			}
			return title;
		}

	}

	/**
	 * Built once and shared, so the preload in loadBannerImg and the display in showPushExitDialog
	 * use the same memory and disk cache settings. This lets the preloaded banner be served from
	 * cache.
	 */
	public DisplayImageOptions getBannerOptions() {
		if (mBannerOptions == null) {
			mBannerOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loading_banner_default)
					.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
					.cacheOnDisk(true).build();
		}
		return mBannerOptions;
	}

	/**
	 * NiftyDialogBuilder.getInstance returns the builder both dialogs use, so resetLayout clears
	 * what the other dialog set before this one is configured.
	 */
	private void showDefaultExitDialog() {
		mDialogBuilder = NiftyDialogBuilder.getInstance(this);
		Effectstype effect = Effectstype.SlideBottom;
		mDialogBuilder.resetLayout();
		mDialogBuilder
				.withMessage(R.string.dialog_solo_exit_message)
				.withMessageColor("#000000")
				.isCancelableOnTouchOutside(true)
				.withEffect(effect)
				.withButton1Text(
						getResources().getString(R.string.dialog_solo_btn_ok))
				.withButton2Text(
						getResources().getString(R.string.dialog_solo_btn_cancel))
				.setButton1Click(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialogBuilder.dismiss();
						exit();
					}
				}).setButton2Click(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialogBuilder.dismiss();
					}
				}).show();

	}

	private void showPushExitDialog() {
		LinearLayout bannerLayout = (LinearLayout) mInflater.inflate(
				R.layout.dialog_exit_push, null);
		ImageView bannerImg = (ImageView) bannerLayout
				.findViewById(R.id.bannerImg);
		// The banner spans the screen width minus 60dp and keeps a 512:250 ratio. For example, at
		// 1080px and density 3 the width is 1080 - 180 = 900, and the height is 900 * 250 / 512 =
		// 439.45, truncated to 439.
		int bannerWidth = mScreenWidth - (int) (60 * mDensity);
		int bannerHeight = (int) (bannerWidth * 250f / 512);
		bannerImg.setLayoutParams(new LayoutParams(bannerWidth, bannerHeight));
		ImageLoader.getInstance().displayImage(mPushInfoBean.getImg(),
				bannerImg, getBannerOptions());
		TextView messageTv = (TextView) bannerLayout
				.findViewById(R.id.messageTv);
		messageTv.setText(mPushInfoBean.getDesc());

		mDialogBuilder = NiftyDialogBuilder.getInstance(this);
		Effectstype effect = Effectstype.SlideBottom;
		// Title and message are set to null so only the custom banner view and the two buttons
		// remain from any earlier layout.
		mDialogBuilder.resetLayout();
		mDialogBuilder.isCancelableOnTouchOutside(true).withEffect(effect)
				.setCustomView(bannerLayout, this).withTitle(null)
				.withMessage(null)
				.withButton1Text(getResources().getString(R.string.dialog_solo_exit))
				.withButton2Text(getResources().getString(R.string.dialog_solo_exit_see))
				.setButton1Click(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialogBuilder.dismiss();
						exit();
						AnalyticsUtils
								.sendEvent(MainActivity.this, "home", "direct", "exit");
					}
				}).setButton2Click(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialogBuilder.dismiss();
						ItemBean itemBean = mPushInfoBean.getItemBean();
						String itemBeanId = itemBean.getId();
						// remember the clicked item so it is not offered again
						String prefKey = "pci_" + itemBeanId;
						PrefsUtil.putLong(MainActivity.this, prefKey,
								System.currentTimeMillis());
						CommonUtil.gotoMarketAd(MainActivity.this,
								itemBean.getPkgName(), mPkgName);
						AnalyticsUtils.sendEvent(MainActivity.this, "home", "get_it", "exit");
						// The pref key just written now excludes this offer, so this picks the
						// next eligible one and starts preloading its banner.
						initExitInfoBean(mPushInfoBeanList);
					}
				}).show();
	}

	/**
	 * Selects the first entry whose item package differs from this app's package and has no "pci_"
	 * key in prefs yet. If none qualifies, mPushInfoBean stays null and back presses fall back to
	 * the plain exit dialog. An empty list gives the same result.
	 */
	private void initExitInfoBean(List<PushInfoBean> exitInfoBeanList) {
		mPushInfoBean = null;
		String pkgName = CommonUtil.getPkgName(this);
		for (int i = 0; i < exitInfoBeanList.size(); i++) {
			PushInfoBean exitInfoBean = exitInfoBeanList.get(i);
			ItemBean itemBean = exitInfoBean.getItemBean();
			String itemBeanId = itemBean.getId();
			String apkPkgName = itemBean.getPkgName();
			String prefKey = "pci_" + itemBeanId;
			if (!pkgName.equals(apkPkgName) && !PrefsUtil.hasKey(this, prefKey)) {
				mPushInfoBean = exitInfoBean;
				break;
			}
		}

		if (mPushInfoBean != null) {
			loadBannerImg(mPushInfoBean.getId(), mPushInfoBean.getImg());
		}
	}

	/**
	 * The id is added when loading starts and removed only on completion. A failed or cancelled
	 * load leaves it listed, which keeps onBackPressed on the default dialog.
	 */
	private void loadBannerImg(final String id, String url) {
		ImageLoader.getInstance().loadImage(url, getBannerOptions(),
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mDownloadImgIdList.add(id);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						mDownloadImgIdList.remove(id);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

	}

	/**
	 * Failures are ignored, leaving mPushInfoBean null so exit uses the default dialog.
	 */
	private void requestExitInfo() {
		getHttpClient().get(this, "http://api.wallpaper-service.example/v1/singleapk/quitad",
				new JsonHttpResponseHandler<List<PushInfoBean>>() {
					@Override
					protected List<PushInfoBean> parseResponse(String json)
							throws Throwable {
						return PushInfoBean.parseJson(json);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String json,
							List<PushInfoBean> response) {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String json, List<PushInfoBean> response) {
						mPushInfoBeanList = response;
						initExitInfoBean(mPushInfoBeanList);
					}
				});
	}

	/**
	 * Any exception from the checks or GCMRegistrar calls is caught and printed, so registration
	 * problems never stop onCreate. An empty registration id triggers a fresh GCM registration. An
	 * id not yet known to the app server is sent there off the UI thread.
	 */
	private void registerGooglePush() {
		try {
			// Make sure the device has the proper dependencies.
			checkNotNull("http://api.wallpaper-service.example/v1/gcm/device", "SERVER_URL");
			checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(this);
			Log.e(TAG, "regId = " + regId);
			// Check if regid already presents
			if (regId.equals("")) {
				// Registration is not present, register now with GCM
				LogUtil.e(this, "gcm register");
				GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
			} else {
				// Device is already registered on GCM
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					// Skips registration.
					LogUtil.e(this, "gcm is registered on server");
					LogUtil.e(this,
							"Device is already registered on server.");
				} else {
					LogUtil.e(this, "gcm is not register on server");
					// Try to register again, but not on the UI thread.
					// The task is cancelled in onDestroy().
					final Context context = this;
					mRegisterTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							boolean registered = ServerUtilities.register(
									context, regId);
							// Registration with the app server failed, so
							// unregister the device from GCM; registration is
							// retried on the next start.
							if (!registered) {
								GCMRegistrar.unregister(context);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}

					};

					mRegisterTask.execute(null, null, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancels a pending server registration before GCMRegistrar.onDestroy so the background task
	 * does not outlive the activity. Errors are printed and swallowed, like in registerGooglePush.
	 */
	private void destroyGooglePush() {
		try {
			if (mRegisterTask != null) {
				mRegisterTask.cancel(true);
			}
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The NullPointerException thrown here is caught by registerGooglePush, so a missing value
	 * ends registration without crashing the activity.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			String exception = "Please set the " + name
					+ " constant and recompile the app.";
			throw new NullPointerException(exception);
		}
	}

}
