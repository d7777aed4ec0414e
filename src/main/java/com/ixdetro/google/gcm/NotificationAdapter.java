/*
 * Shows push messages as system notifications that open a web page for the pushed app's package.
 * The constructor reads the screen width and density and builds one base Notification with sound,
 * vibration, lights and auto-cancel. sendNotification then fills that same instance and posts it.
 * On Jelly Bean and later it uses a custom banner or icon layout, and on older releases plain
 * title and text. It attaches a PendingIntent before posting, and because the ID is fixed, each
 * new push replaces the previous notification.
 */
package com.ixdetro.google.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixdetro.push.model.bean.PushBean;
import com.selretro.activity.PushWebViewActivity;
import com.selretro.haohuashoubiao.R;
import com.selretro.utils.ImageUtil;
import com.selretro.utils.LogUtil;
import com.selretro.utils.ScreenUtil;
import com.selretro.utils.VerUtil;

public class NotificationAdapter {

	/**
	 * Fixed notification ID, so every call to notify replaces the notification already shown
	 * instead of adding another.
	 */
	private int Notification_ID_BASE = 110;
	private int mScreenWidth;
	private float mDensity;
	/**
	 * One instance is reused across sends; the create methods mutate and return it, so the
	 * defaults set in initNotification carry over to every notification.
	 */
	@SuppressWarnings("deprecation")
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private PendingIntent mPendingIntent;
	private Context mContext;

	public NotificationAdapter(Context context) {
		mContext = context;
		initParams();
		initNotification();
	}

	private void initParams() {
		mScreenWidth = ScreenUtil.getScreenWidth(mContext);
		mDensity = ScreenUtil.getDeviceDensity(mContext);
	}

	private NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private void initNotification() {
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "You have a message!";
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotification.defaults |= Notification.DEFAULT_LIGHTS;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (VerUtil.sdkSupport(Build.VERSION_CODES.JELLY_BEAN)) {
			mNotification.priority |= Notification.PRIORITY_MAX;
		}
	}

	@SuppressWarnings("deprecation")
	public void sendNotification(PushBean pushBean, Bitmap bitmap) {
		if (pushBean != null) {
			LogUtil.e(this, "sendNotification");
			if (VerUtil.sdkSupport(Build.VERSION_CODES.JELLY_BEAN)) {
				mNotification = createHighNotification(pushBean, bitmap);
			} else {
				mNotification = createLowerNotification(pushBean);
			}
			// Requires the bean to carry an item bean; parseItem leaves it null when any key is
			// missing, and this line would then throw NullPointerException.
			String pkgName = pushBean.getItemBean().getPkgName();
			String url = "http://share.example/singleapk/share?package="+pkgName;
			Intent intent = PushWebViewActivity.createIntent(mContext, url);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
			// newest intent's extras, in step with the single fixed notification ID.
			mPendingIntent = PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = mPendingIntent;
			getNotificationManager().notify(Notification_ID_BASE, mNotification);
		}
	}

	private RemoteViews createBannerView(String title, String desc,
			Bitmap bitmap) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_banner_layout);
		contentView.setTextViewText(R.id.tv_desc, desc);
		// The banner spans the screen width less 10 dp at a 2:1 ratio; for example, 720 px wide at
		// density 2 gives 700 by 350.
		int width = (int) (mScreenWidth - 10 * mDensity);
		int height = width / 2;
		Bitmap showBm = ImageUtil.getScaledBitmap(bitmap, width, height, true);
		contentView.setImageViewBitmap(R.id.banner, showBm);
		return contentView;
	}

	private RemoteViews createIconView(String title, String desc, Bitmap bitmap) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_icon_layout);
		// The icon is a 60 dp square, so density 1.5 gives 90 by 90 pixels.
		int width = (int) (60 * mDensity);
		int height = (int) (60 * mDensity);
		
		Bitmap showBm = ImageUtil.getScaledBitmap(bitmap, width, height, true);
		contentView.setImageViewBitmap(R.id.icon, showBm);
		contentView.setTextViewText(R.id.tv_title, title);
		contentView.setTextViewText(R.id.tv_desc, desc);
		LogUtil.e(this, "contentView = " + contentView);
		return contentView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private Notification createHighNotification(PushBean pushBean,
			Bitmap bitmap) {
		LogUtil.e(this, "createHighNotification");
		String type = pushBean.getType();
		String desc = pushBean.getDesc();
		String title = pushBean.getItemBean().getEname();
		RemoteViews contentView = null;
		// A type other than banner or icon leaves contentView null, and a null type throws
		// NullPointerException here.
		if (type.equals("banner")) {
			contentView = createBannerView(title, desc, bitmap);
		} else if (type.equals("icon")) {
			contentView = createIconView(title, desc, bitmap);
		}
		mNotification.contentView = contentView;
		if (VerUtil.sdkSupport(Build.VERSION_CODES.JELLY_BEAN)) {
			mNotification.bigContentView = contentView;
		}

		return mNotification;
	}

	@SuppressWarnings({ "deprecation" })
	private Notification createLowerNotification(PushBean pushBean) {
		String title = pushBean.getItemBean().getEname();
		String desc = pushBean.getDesc();
		// setLatestEventInfo receives mPendingIntent as it stands before this send (null on the
		// first); sendNotification sets contentIntent again right after this returns.
		mNotification.setLatestEventInfo(mContext, title, desc, mPendingIntent);
		return mNotification;
	}

}
