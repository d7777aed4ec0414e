// Stand-in for WiEngine's Director: records what it is asked through Log and passes surface and
// lifecycle events to its listeners. No rendering. Not the real engine.
package com.wiyun.engine.nodes;

import android.content.Context;
import android.util.Log;

import com.wiyun.engine.opengl.WYGLSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Director {

    private static final String TAG = "WiEngine";

    private static Director sInstance;

    // Copy-on-write, so listeners may add or remove listeners while being told.
    private final List<IDirectorLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private WYGLSurfaceView openGLView;

    public interface IDirectorLifecycleListener {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onSurfaceDestroyed();

        void onDirectorPaused();

        void onDirectorResumed();

        void onDirectorEnded();

        void onDirectorScreenCaptured(String path);
    }

    private Director() {
    }

    // One shared instance, made on demand; end() drops it.
    public static synchronized Director getInstance() {
        if (sInstance == null) {
            sInstance = new Director();
            Log.i(TAG, "getInstance new");
        }
        return sInstance;
    }

    public void attachContext(Context context) {
        this.context = context;
        Log.i(TAG, "attachContext " + (context == null ? "null" : context.getClass().getName()));
    }

    // Called by WYGLSurfaceView.getDirector(); not part of the app's calls.
    public void setOpenGLView(WYGLSurfaceView view) {
        this.openGLView = view;
        Log.i(TAG, "setOpenGLView");
    }

    // The view that made this director, or null.
    public WYGLSurfaceView getOpenGLView() {
        return openGLView;
    }

    public void changeBaseSize(int width, int height) {
        Log.i(TAG, "changeBaseSize " + width + "," + height);
    }

    public void setBaseSize(int width, int height) {
        Log.i(TAG, "setBaseSize " + width + "," + height);
    }

    public void setScaleMode(int mode) {
        Log.i(TAG, "setScaleMode " + mode);
    }

    public void setMinFrameRate(int frameRate) {
        Log.i(TAG, "setMinFrameRate " + frameRate);
    }

    public void addLifecycleListener(IDirectorLifecycleListener listener) {
        Log.i(TAG, "addLifecycleListener");
        if (listener != null) {
            listeners.add(listener);
        }
    }

    // No GL thread here: the task runs at once on the calling thread.
    public void runOnGLThread(Runnable task) {
        Log.i(TAG, "runOnGLThread");
        task.run();
    }

    public void pause() {
        Log.i(TAG, "pause");
        for (IDirectorLifecycleListener l : listeners) {
            l.onDirectorPaused();
        }
    }

    public void resume() {
        Log.i(TAG, "resume");
        for (IDirectorLifecycleListener l : listeners) {
            l.onDirectorResumed();
        }
    }

    // Tells the listeners, drops them and the shared instance.
    public void end() {
        Log.i(TAG, "end");
        for (IDirectorLifecycleListener l : listeners) {
            l.onDirectorEnded();
        }
        listeners.clear();
        synchronized (Director.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public void onSurfaceCreated() {
        Log.i(TAG, "onSurfaceCreated");
        for (IDirectorLifecycleListener l : listeners) {
            l.onSurfaceCreated();
        }
    }

    public void onSurfaceChanged(int width, int height) {
        Log.i(TAG, "onSurfaceChanged " + width + "," + height);
        for (IDirectorLifecycleListener l : listeners) {
            l.onSurfaceChanged(width, height);
        }
    }

    public void onSurfaceDestroyed() {
        Log.i(TAG, "onSurfaceDestroyed");
        for (IDirectorLifecycleListener l : listeners) {
            l.onSurfaceDestroyed();
        }
    }
}
