/*
 * Runs an OpenGL live wallpaper driven by a native script, and the static block loads the native
 * libraries when the class loads. onCreate registers a receiver for system-dialog closing and a
 * package-specific DIY-changed action, plus a push-message receiver that only logs. All engines
 * share one Director through the static sRefCount. The first engine sets it up and starts the
 * script on the GL thread, later engines wait for that start and reuse it, and the last one
 * destroyed ends both. Touches go to a gesture detector and to the event dispatcher.
 */
package com.selretro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.selretro.utils.CommonUtil;
import com.selretro.utils.LogUtil;
import com.wiyun.engine.events.EventDispatcher;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.GLWallpaperService;

public class AwpService extends GLWallpaperService {
	/**
	 * Number of live engines; it is shared across instances and decides which engine initialises
	 * the Director and which one tears it down.
	 */
	static int sRefCount = 0;
	private Director director;
	private EventDispatcher eventDispatcher;
	private GestureDetector gestureDetector;
	private boolean initSurface = false;
	/**
	 * Volatile so an engine waiting in onCreate sees the GL thread set it after the script starts.
	 */
	private volatile boolean isRunning = false;
	private AwpEngine engine;

	static {
		AwpNative.loadLibraries();
	}

	private void sendPushReceiver() {
		Intent intent = new Intent();
		intent.setAction("com.ixdetro.push.ACTION_PUSH_TO_AWP");
		intent.putExtra("msg", "壁纸我收到push数据了");
		sendBroadcast(intent);
	}

	private void registPushReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixdetro.push.ACTION_PUSH_TO_AWP");
		registerReceiver(mPushReceiver, intentFilter);
	}

	private void unRegistPushReceiver() {
		unregisterReceiver(mPushReceiver);
	}

	BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.i(this, "action=" + action);
			if (action.equals("com.ixdetro.push.ACTION_PUSH_TO_AWP")) {
				String msg = intent.getStringExtra("msg");
				LogUtil.i(this, "get " + action + " receiver, msg = " + msg);
			}
		}
	};
	

	@Override
	public void onCreate() {
		super.onCreate();
		// The action string must exist before registReceiver adds it to the filter and before
		// mReceiver compares against it, or that comparison throws NullPointerException.
		initReceiverAction();
		registReceiver();
		registPushReceiver();
	}

	@Override
	public void onDestroy() {
		unRegisterReceiver();
		unRegistPushReceiver();
		super.onDestroy();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		LogUtil.i(this);
		engine = new AwpEngine();
		return engine;
	}

	private String mDiyChangedAction;
	private boolean mDiyChanged = false;

	private void initReceiverAction() {
		String pkgName = CommonUtil.getPkgName(this);
		mDiyChangedAction = pkgName + ".ACTION_DIY_CHANGED";
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The new DIY options reach the running wallpaper when it next resumes.
			if (mDiyChangedAction.equals(action)) {
				mDiyChanged = true;
			}
		}
	};

	private void registReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intentFilter.addAction(mDiyChangedAction);
		intentFilter.setPriority(1000);
		registerReceiver(mReceiver, intentFilter);
	}

	private void unRegisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	private void updateLwp() {
		director.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// isRunning is set only after runLwp returns, which releases engines waiting in
				// onCreate.
				runLwp();
				isRunning = true;
			}
		});
	}

	private void runLwp() {
		AwpNative.runLwp("lwp/adklwp.lwp", "main", true);
	}

	class AwpEngine extends GLEngine implements Director.IDirectorLifecycleListener {

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Only the first engine creates the shared Director, fixes its design size at 480 by
			// 800 and starts the script.
			if (sRefCount == 0) {
				director = Director.getInstance();
				director.attachContext(AwpService.this);
				setRenderer(director);
				director.changeBaseSize(480, 800);

				eventDispatcher = EventDispatcher.getInstance();
				gestureDetector = new GestureDetector(AwpService.this,
						eventDispatcher);
				gestureDetector.setIsLongpressEnabled(true);
				updateLwp();
			} else {
				// wait until the first engine has started the wallpaper on the GL thread
				while (!isRunning) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				setRenderer(director);
			}
			setTouchEventsEnabled(true);
			++sRefCount;
		}

		@Override
		public void onDestroy() {
			// Covers both 0 and 1. With two engines, the first destroy drops the count from 2 to
			// 1, and the second ends the script and the Director, then resets the count and
			// running flag so a later engine starts afresh.
			if (sRefCount <= 1) {
				AwpNative.endLwp();
				director.end();
				sRefCount = 0;
				isRunning = false;
			} else {
				--sRefCount;
			}
			super.onDestroy();
		}


		@Override
		public void onResume() {
			director.resume();
			// The flag is cleared before posting, so a single DIY change triggers one forced rerun
			// on the GL thread.
			if (mDiyChanged) {
				mDiyChanged = false;
				director.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						AwpNative.forceRunLwp("lwp/adklwp.lwp", "main", true);
					}
				});
			}
			super.onResume();
		}

		@Override
		public void onPause() {
			director.pause();
			super.onPause();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {

		}

		@Override
		public void onSurfaceCreated() {
			// initSurface belongs to the service, so the base size is reapplied only on the first
			// surface created after the Director exists.
			if (director != null && !initSurface) {
				director.changeBaseSize(480, 800);
				initSurface = true;
			}
		}

		@Override
		public void onSurfaceChanged(int w, int h) {

		}

		@Override
		public void onSurfaceDestroyed() {
			director.onSurfaceDestroyed();
		}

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

		@Override
		public void onTouchEvent(MotionEvent event) {
			gestureDetector.onTouchEvent(event);

			MotionEvent e = MotionEvent.obtain(event);
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				eventDispatcher.touchesBegan(e);
				break;
			case MotionEvent.ACTION_MOVE:
				eventDispatcher.touchesMoved(e);
				break;
			case MotionEvent.ACTION_UP:
				eventDispatcher.touchesEnded(e);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				eventDispatcher.touchesCancelled(e);
				break;
			default:
				// Pointer down and up carry the pointer index in the upper bits, so the action is
				// masked; pointer index 1 going down is 0x105, which masks to ACTION_POINTER_DOWN
				// (5).
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					eventDispatcher.touchesPointerBegan(e);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					eventDispatcher.touchesPointerEnded(e);
					break;
				}
				break;
			}
		}
	}
}
