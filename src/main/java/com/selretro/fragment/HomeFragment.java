/*
 * Hosts a live-wallpaper preview page: it puts the engine's GL surface into the layout, starts the
 * wallpaper scene on the GL thread once the surface has the expected orientation, and offers
 * buttons to set the wallpaper, rate the app and share it. onCreateView wires the buttons, builds
 * the settings popup, the banner ad and the preview, in that order. The director created by the
 * first preview is kept across view recreation, so later views reuse its surface. Director pause
 * and resume follow page visibility, and the ad view follows the fragment's resume, pause and
 * destroy. Every click, from the main layout and from both popups, goes through one onClick switch
 * on view id.
 */
package com.selretro.fragment;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selretro.AwpNative;
import com.selretro.AwpService;
import com.selretro.activity.DiySettingActivity;
import com.selretro.activity.MainActivity;
import com.selretro.haohuashoubiao.R;
import com.selretro.utils.AnalyticsUtils;
import com.selretro.utils.C;
import com.selretro.utils.CommonUtil;
import com.selretro.utils.HelpUtil;
import com.selretro.utils.LogUtil;
import com.selretro.view.NiftyDialog.Effectstype;
import com.selretro.view.NiftyDialog.NiftyDialogBuilder;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.WYGLSurfaceView;
import com.wiyun.engine.sound.AudioManager;
import com.wiyun.engine.utils.SelectorManager;
import com.wiyun.engine.utils.TargetSelector;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Also listens to the director's lifecycle, so surface and director callbacks arrive here once
 * preview has registered it.
 */
public class HomeFragment extends BaseFragment implements Director.IDirectorLifecycleListener,View.OnClickListener {

    /**
     * Used as the log tag, as the Bundle key for the page number, and as the screen name sent to
     * analytics.
     */
    private static final String TAG = HomeFragment.class.getSimpleName();

    private RelativeLayout mMainFrame;
    private MainActivity mActivity;
    private View view;

    private int mPage;
    
    private Toast highToast;
    private Toast lowToast;
    
    /**
     * Remaining calls of each repeating hint; onResume sets them to 5 and 2 before any hint can
     * run.
     */
    private int lowToastCount;
    private int highToastCount;
    
    /**
     * Each holds only the latest Timer, which is the one with the pending step that onResume
     * cancels.
     */
    private Timer highTimer;
    private Timer lowTimer;
    
    private String mLwpPath;
    
    private PopupWindow mSetWindow;
    private PopupWindow mSharePop;
    
    private Button mSetBtn;
    private ImageButton mRateBtn;
    private ImageButton mShareBtn;
    
    private Button mShareCancelBtn;
    
    /**
     * Null until the first preview call, then kept for the fragment's life and ended only in
     * onDestroy.
     */
    private Director director;
	private AdView mAdView;
    
	/**
	 * Makes the scene start at most once for this fragment instance, however often the surface
	 * changes.
	 */
	private boolean started;
	
    static
    {
       // Runs when the class is first initialised, so the native libraries are in place before any
       // AwpNative call from this fragment.
       AwpNative.loadLibraries();
    }

    /**
     * Fragments must be made here, because onCreate reads the page back from the arguments without
     * a null check.
     */
    public static HomeFragment launch(int page) {
        Bundle bundle = new Bundle();
        bundle.putInt(TAG, page);
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        return homeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.e(this);
        // The host must be a MainActivity, or this cast throws.
        mActivity = (MainActivity) getActivity();
        mPage = getArguments().getInt(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.i(this);
        view = inflater.inflate(R.layout.fragment_home, container, false);
        
        // initView runs first, then the popup, the ad and the preview; the popup is built from
        // mActivity, so onCreate must already have run.
        initView(view);
        
        initPopSetView();
        
        initBannerAd(view);
        
        preview(view);
      
        return view;
    }
 
    
    private void initView(View v){
    	mSetBtn = (Button) v.findViewById(R.id.set);
    	mRateBtn = (ImageButton) v.findViewById(R.id.rate);
    	mShareBtn = (ImageButton) v.findViewById(R.id.share);
    	
    	mSetBtn.setOnClickListener(this);
    	mRateBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
    }
    
    private void initBannerAd(View v){
    	LogUtil.e(this);
        // A recreated view replaces the previous ad, which is destroyed first.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Create the adView.
        mAdView = new AdView(mActivity);
        // The ad unit id comes from the activity-dependent helper, and the size is the standard
        // banner.
        mAdView.setAdUnitId(C.getBANNER_ID(mActivity));
        mAdView.setAdSize(AdSize.BANNER);
        
        LinearLayout layout = (LinearLayout)v.findViewById(R.id.admob);

        // Add the adView to it.
        layout.addView(mAdView);

        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    
    @Override
    public void onResume() {
        LogUtil.i(this);

        super.onResume();
        
        // Resetting here means that, after the user comes back from the wallpaper picker, a new
        // hint gets a full count again. Any hint still showing is cancelled along with its pending
        // timer step.
        lowToastCount = 5;
        highToastCount = 2;
        // Both are checked because a toast exists only after its init, and a timer only after its
        // first show.
        if(highToast != null && highTimer != null){
        	highToast.cancel();
            highTimer.cancel();
        }
        if(lowToast != null && lowTimer != null){
        	lowToast.cancel();
            lowTimer.cancel();
        }
        
        
        if (mAdView != null) {
			mAdView.resume();
		}
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
        	// This hint can arrive before onCreateView or onCreate, when the director or the
        	// activity is still null, so each use is guarded.
        	if(director !=null){
        		director.resume();
        	}
    		if(mActivity != null){
    			AnalyticsUtils.sendScreenView(getActivity(), TAG);
    		}
        } else {
        	if(director !=null){
        		director.pause();
        	}
        	
        }
    }
    
    @Override
    public void onPause() {
        LogUtil.i(this);
        super.onPause();
        
        if (mAdView != null) {
			mAdView.pause();
		}
    }

    @Override
    public void onDestroy() {
        LogUtil.i(this);
        super.onDestroy();
        
        // The engine is ended only here, not when the view goes away, which is what lets preview
        // reuse the director.
        if(director != null){
        	director.end();
        }
        if (mAdView != null) {
			mAdView.destroy();
		}

    }
    
    /**
     * Registers names that engine-side scripts can call back into this fragment, mapped to the
     * getVersion and vibrate(int) methods.
     */
    public void setupSelectors() {
        SelectorManager sm = SelectorManager.getInstance();
         sm.setSelector("version", new TargetSelector(this, "getVersion", 1));
         sm.setSelector("vibrate", new TargetSelector(this, "vibrate(int)"));
    }

    public void vibrate(int milliSec)
    {
    	LogUtil.d(this);
        // Uses the system vibrator for the given number of milliseconds; the app needs the VIBRATE
        // permission.
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(milliSec);
    }
    
    private void preview(View view) {
        mMainFrame = (RelativeLayout) view.findViewById(R.id.root_home);
        mMainFrame.setOnClickListener(this);
        // When onCreateView runs again while the director still exists, its GL view is moved from
        // the old layout into this one and made visible again, and no second surface is added.
        if(director != null){
        	WYGLSurfaceView surfaceview = director.getOpenGLView();
        	if(surfaceview != null){
        		surfaceview.setVisibility(View.VISIBLE);
        		((ViewGroup) surfaceview.getParent()).removeView(surfaceview);
        		mMainFrame.addView(surfaceview, 0);
        	}	
        }
        
        // First call only: build the surface, take its director and configure it.
        if(director == null){
            LogUtil.i(this,"preview --> Create director");
            
            WYGLSurfaceView surfaceView = new WYGLSurfaceView(mActivity, false);
            surfaceView.enableSystemHandleBackKey();
            surfaceView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // Index 0 puts the GL surface first among the root's children, so the buttons are
            // drawn above it.
            mMainFrame.addView(surfaceView, 0);
            
            director = surfaceView.getDirector();
            director.setScaleMode(1);
            director.setMinFrameRate(20);
            // The engine lays out its scene against a 480 by 800 base size, a portrait shape like
            // the orientation example in onSurfaceChanged.
            director.setBaseSize(480, 800);
            // Without this listener, onSurfaceChanged would never post the scene start.
            director.addLifecycleListener(this);
            
            setupSelectors();
        }
        
    }
    
    /**
     * Tries three ways in turn: open the live-wallpaper preview with AwpService preselected, then
     * the general live-wallpaper chooser, then the intent from HelpUtil. Each step runs only if
     * the one before threw ActivityNotFoundException.
     */
    private void gotoPreview(){
    	
    	try {
			LogUtil.e(this);
			Intent intent = new Intent();
			ComponentName name = new ComponentName(mActivity.getPackageName(), AwpService.class.getName());
			intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", name);
			intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
			startActivity(intent);
			// The hint starts only after startActivity returns, so a failed launch falls through
			// to the chooser without showing it.
			initHighToast();
	        execHighToast();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			try{
				Intent intent = new Intent();
				intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				startActivity(intent);
				// The chooser path uses the longer, right-aligned hint that repeats more often.
				initLowToast();
		        execLowToast();
			}catch(ActivityNotFoundException anf){
				anf.printStackTrace();
				Intent intent = HelpUtil.chooseIntent(mActivity);
				// Started for a result with request code 0.
				startActivityForResult(intent, 0);
			}
			
		} 
    }
    
    /**
     * Posts the scene start to the director's GL thread, so the native call runs on the thread
     * that owns the GL context.
     */
    private void updateLwp(){
        if(director != null){
        	director.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					runLwp();
				}  
            });
        }
        
    }
    
    private void runLwp(){
    	// Loads the packaged wallpaper asset and starts it at its "main" entry.
    	AwpNative.runLwp("lwp/adklwp.lwp", "main",true);
    }
    
    @Override
    public void onSurfaceCreated() {
        // Background music follows the surface: resumed when it is created and paused when it is
        // destroyed.
        AudioManager.resumeBackgroundMusic();
    }

    @Override
    public void onSurfaceChanged(final int width, final int height) {
        
    	 LogUtil.i(this,"onSurfaceChanged --> (" + width + "," + height + ")");
        
    	// isLandscape is true when the activity asks for landscape, and the engine starts only once
    	// the surface size matches that orientation. For example, 480x800 in portrait starts it,
    	// while 800x480 in portrait waits for a later change.
    	boolean isLandscape = mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        LogUtil.i(this,"onSurfaceChanged  --> started = " + started);
    	if(!started && ((isLandscape && (width >= height)) || ((!isLandscape) && (height >= width)))){
    			LogUtil.i(this,"onSurfaceChanged --> lwpPath=" + mLwpPath);
    			updateLwp();
    			// Set after posting, so later size changes such as rotation do not start the scene
    			// again.
    			started = true;
    	  }
    }

    @Override
    public void onSurfaceDestroyed() {
        AudioManager.pauseBackgroundMusic();
    }

    /**
     * The director callbacks below are required by the listener interface and do nothing here.
     */
    @Override
    public void onDirectorPaused() {
    }

    @Override
    public void onDirectorResumed() {
  
    }

    @Override
    public void onDirectorEnded() {
    
    }

    @Override
    public void onDirectorScreenCaptured(String path) {
    
    }
    
/**
 * Builds a new long toast from the prompt layout, centred vertically at the right edge; each call
 * replaces the previous one.
 */
public void initLowToast(){
    	
        LogUtil.e(this);
        
        View view = LayoutInflater.from(mActivity).inflate(R.layout.prompt, null);
        
        lowToast = new Toast(mActivity);
        lowToast.setView(view);
        lowToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
        lowToast.setDuration(Toast.LENGTH_LONG);
    }
    
    private void execLowToast(){
    	LogUtil.e(this);
    	// The count is lowered before the test. From onResume's value of 5, the shows happen at 4,
    	// 3, 2 and 1, so the hint appears four times, 3 s apart, and then stops at 0.
    	--lowToastCount;
    	if(lowToastCount > 0){
    		lowToast.show();
    		// A new Timer is made for each step, so each pending step has its own Timer.
    		lowTimer = new Timer();
        	lowTimer.schedule(new TimerTask(){
    			@Override
    			public void run() {
    				// Runs on the Timer's own thread and calls this method again.
    				execLowToast();
    			}
            }, 3000);
    	}
    }
    
    public void initHighToast(){
    	
        LogUtil.e(this);
        
        // A short toast from the high_prompt layout with the default toast position.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.high_prompt, null);
        
        highToast = new Toast(mActivity);
        highToast.setView(view);
        highToast.setDuration(Toast.LENGTH_SHORT);
    }
    
    
    
    private void execHighToast(){
    	LogUtil.e(this);
    	// With onResume's value of 2, the count falls to 1 and the hint shows once; on the next
    	// step it falls to 0 and the chain ends.
    	--highToastCount;
    	if(highToastCount > 0){
    		highToast.show();
    		highTimer = new Timer();
    		highTimer.schedule(new TimerTask(){
    			@Override
    			public void run() {
    				execHighToast();
    			}
            }, 3000);
    	}
    }

    
    /**
     * The dialog builder is shared through the activity field and reused by the share dialog, so
     * resetLayout clears the earlier setup before this one is applied.
     */
    public void showRateDialog(View view){
	    Effectstype effect;
	    
	    mActivity.mDialogBuilder = NiftyDialogBuilder.getInstance(mActivity);
	    effect = Effectstype.SlideBottom;
	    
	    mActivity.mDialogBuilder.resetLayout();
	    
	    mActivity.mDialogBuilder
	    .withMessage(null)
	    .isCancelableOnTouchOutside(true)
	    .withEffect(effect)
	    .withButton1Text(getResources().getString(R.string.dialog_rate_btn_next))
	    .withButton2Text(getResources().getString(R.string.dialog_rate_btn_rate))
	    .setCustomView(R.layout.dialog_rate,view.getContext())
	    .setButton1Click(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Dismisses only if the shared dialog is still showing, then logs that the user
	            // chose to rate later.
	            if(mActivity.mDialogBuilder != null && mActivity.mDialogBuilder.isShowing()) mActivity.mDialogBuilder.dismiss();
	            AnalyticsUtils.sendEvent(mActivity, "home", "next", "rate");
	        }
	    })
	    .setButton2Click(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(mActivity.mDialogBuilder != null && mActivity.mDialogBuilder.isShowing()) mActivity.mDialogBuilder.dismiss();
	        	// Opens the store page for this app's own package name.
	        	CommonUtil.gotoMarket(mActivity,CommonUtil.getPkgName(mActivity));
	        	AnalyticsUtils.sendEvent(mActivity, "home", "now", "rate");
	        }
	    })
	    .show();
	}
    
    /**
     * Sends a text share through the system chooser; the text is a hashtag, a short message and a
     * share link built from the activity's package name.
     */
    public void doDefaultShare () {
    	String shareVia = "#LiveWallpaper ";
        String shareBody = "Hey, I've found one lovely live wallpaper, it might suit you too.\n";
        String fileUrl = "http://wallpaper-share.example/singleapk/share?package="+ mActivity.mPkgName;
        
        Intent sharingIntent = new Intent();
    	sharingIntent.setAction(Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareVia+shareBody+fileUrl);
    	// The link is also put in EXTRA_STREAM as a plain string.
    	sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUrl);
    	
    	startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    
    /**
     * Sends the same share text as doDefaultShare, but straight to one app through setPackage and
     * without a chooser. Callers offer only packages that were found installed.
     */
    public void doShareOne(String pkgName){
    	String shareVia = "#LiveWallpaper ";
        String shareBody = "Hey, I've found one lovely live wallpaper, it might suit you too.\n";
        String fileUrl = "http://wallpaper-share.example/singleapk/share?package="+ mActivity.mPkgName;
        
        Intent sharingIntent = new Intent();
    	sharingIntent.setAction(Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareVia+shareBody+fileUrl);
    	sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUrl);
    	sharingIntent.setPackage(pkgName);
    	startActivity(sharingIntent);
    }
    
    /**
     * Shows a share row only for each of the three apps that is installed. When none of them is
     * installed, it falls back to the chooser share and logs it as "other".
     */
    private void showAbroadDialog () {
        boolean isFB = CommonUtil.isApkExist(mActivity, "com.facebook.katana");
        boolean isGP = CommonUtil.isApkExist(mActivity, "com.google.android.apps.plus");
        boolean isTW = CommonUtil.isApkExist(mActivity, "com.twitter.android");
        
        
    	LinearLayout shareLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.share_abroad, null);
    	shareLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	
    	LinearLayout fbLayout = (LinearLayout) shareLayout.findViewById(R.id.fb);
    	LinearLayout gpLayout = (LinearLayout)shareLayout.findViewById(R.id.gp);
    	LinearLayout twLayout = (LinearLayout)shareLayout.findViewById(R.id.tw);
    	
    	
    	fbLayout.setOnClickListener(this);
    	gpLayout.setOnClickListener(this);
    	twLayout.setOnClickListener(this);

    	fbLayout.setVisibility(isFB ? View.VISIBLE : View.GONE);
    	gpLayout.setVisibility(isGP ? View.VISIBLE : View.GONE);
    	twLayout.setVisibility(isTW ? View.VISIBLE : View.GONE);
    	
    	if(!isFB && !isGP && !isTW){
    		doDefaultShare();
    		AnalyticsUtils.sendEvent(mActivity, "home", "other", "share");
    	}else{
    	
	        // The same shared builder as the rate dialog, reset before use.
	        mActivity.mDialogBuilder = NiftyDialogBuilder.getInstance(mActivity);
	        Effectstype effect = Effectstype.SlideBottom;
	        mActivity.mDialogBuilder.resetLayout();
	        mActivity.mDialogBuilder
	        .setCustomView(shareLayout, mActivity)
	        .isCancelableOnTouchOutside(true)
	        .withEffect(effect)
	        .withTitle(null)
	        .withMessage(null)
	        .show();
    	}
    }
    
    /**
     * Like showAbroadDialog, but shown as a bottom popup and with no fallback: with none of the
     * apps installed, only the cancel button shows.
     */
    private void showSharePop(){
    	
        boolean isFB = CommonUtil.isApkExist(mActivity, "com.facebook.katana");
        boolean isGP = CommonUtil.isApkExist(mActivity, "com.google.android.apps.plus");
        boolean isTW = CommonUtil.isApkExist(mActivity, "com.twitter.android");
    	
        LinearLayout shareLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.popup_share, null);
        
        LinearLayout fbLayout = (LinearLayout) shareLayout.findViewById(R.id.fbLayout);
        LinearLayout gpLayout = (LinearLayout) shareLayout.findViewById(R.id.gpLayout);
        LinearLayout twLayout = (LinearLayout) shareLayout.findViewById(R.id.twLayout);
        mShareCancelBtn = (Button) shareLayout.findViewById(R.id.cancelBtn);
        
        fbLayout.setVisibility(isFB ? View.VISIBLE : View.GONE);
        gpLayout.setVisibility(isGP ? View.VISIBLE : View.GONE);
        twLayout.setVisibility(isTW ? View.VISIBLE : View.GONE);  
        
        fbLayout.setOnClickListener(this);
        gpLayout.setOnClickListener(this);
        twLayout.setOnClickListener(this);
        mShareCancelBtn.setOnClickListener(this);
        
        
        // The popup is focusable, so it takes key events such as back while it shows.
        mSharePop = new PopupWindow(shareLayout,
				                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        mSharePop.setAnimationStyle(R.style.popupAnimation);
        mSharePop.setTouchable(true);
        mSharePop.setOutsideTouchable(true);
        // An empty drawable still counts as a background, which lets outside touches and back
        // dismiss the popup.
        mSharePop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Anchored to the preview root, so preview must already have run.
        mSharePop.showAtLocation(mMainFrame, Gravity.BOTTOM,0,0);
        
    }

	@Override
	public void onClick(View v) {
		// One switch serves the main buttons, the settings popup rows and the share popup rows;
		// any other id is ignored.
		switch (v.getId()) {
		case R.id.set:
			gotoPreview();
			AnalyticsUtils.sendEvent(mActivity, "home", "null", "set_lwp");
			break;
		case R.id.rate:

			// Showing a dialog on a finishing activity can fail, so rate and share are skipped
			// then.
			if (!mActivity.isFinishing())
				showRateDialog(mRateBtn);
			break;
		case R.id.share:
			
			if (!mActivity.isFinishing())
				showSharePop();
			break;
			
		// The settings popup fills the screen, so a tap on its root outside the rows closes it.
		case R.id.setWindowRoot:
			if(mSetWindow != null && mSetWindow.isShowing()){
				mSetWindow.dismiss();
			}
			break;
		case R.id.setLayout:
			if(mSetWindow != null && mSetWindow.isShowing()){
				mSetWindow.dismiss();
			}
			// The popup is closed before leaving for the customisation screen.
			DiySettingActivity.launch(mActivity);
			AnalyticsUtils.sendEvent(mActivity, "home", "set_lwp", "diy_set");
			break;
		case R.id.setWallpaperLayout:
			if(mSetWindow != null && mSetWindow.isShowing()){
				mSetWindow.dismiss();
			}
			gotoPreview();
			AnalyticsUtils.sendEvent(mActivity, "home", "setting", "diy_set");
			break;
		case R.id.fbLayout:
			// The share intent is sent before the popup is dismissed; each of the three share rows
			// follows the same pattern with its own package name.
			doShareOne("com.facebook.katana");
			if(mSharePop != null && mSharePop.isShowing()){
				mSharePop.dismiss();
			}
			AnalyticsUtils.sendEvent(mActivity, "home", "facebook", "share");
			break;
		case R.id.gpLayout:
			doShareOne("com.google.android.apps.plus");
			if(mSharePop != null && mSharePop.isShowing()){
				mSharePop.dismiss();
			}
			AnalyticsUtils.sendEvent(mActivity, "home", "google+", "share");
			break;
		case R.id.twLayout:
			doShareOne("com.twitter.android");
			if(mSharePop != null && mSharePop.isShowing()){
				mSharePop.dismiss();
			}
			AnalyticsUtils.sendEvent(mActivity, "home", "twitter", "share");
			break;
		case R.id.cancelBtn:
			if(mSharePop != null && mSharePop.isShowing()){
				mSharePop.dismiss();
			}
			AnalyticsUtils.sendEvent(mActivity, "home", "cancel", "share");
			break;
			
		default:
			break;
		}
		
	}

	
	/**
	 * Builds the full-screen settings popup once for each view creation and routes its rows to
	 * onClick; it stays hidden until showSetView.
	 */
	private void initPopSetView(){
		View setWindowView = mActivity.getLayoutInflater().inflate(R.layout.popup_set, null);
		
		RelativeLayout setWindowRoot = (RelativeLayout) setWindowView.findViewById(R.id.setWindowRoot);
		RelativeLayout setLayout = (RelativeLayout) setWindowView.findViewById(R.id.setLayout);
		RelativeLayout setWallpaperLayout = (RelativeLayout) setWindowView.findViewById(R.id.setWallpaperLayout);
		
		setWindowRoot.setOnClickListener(this);
		setLayout.setOnClickListener(this);
		setWallpaperLayout.setOnClickListener(this);
		
		// MATCH_PARENT in both directions lets the root receive taps around the rows.
		mSetWindow = new PopupWindow(setWindowView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mSetWindow.setTouchable(true);
		mSetWindow.setOutsideTouchable(true);
		mSetWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
	}
	
	private void showSetView(){
		// Shown at the bottom of the preview root, so initPopSetView and preview must both have
		// run.
		mSetWindow.showAtLocation(mMainFrame, Gravity.BOTTOM,0,0);
	}
	

	
}
