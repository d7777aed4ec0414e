// Stand-in for WiEngine's WYGLSurfaceView: a plain view (no GL on this host) that passes its
// attach, size and detach events to its director as surface events. Not the real engine.
package com.wiyun.engine.opengl;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.wiyun.engine.nodes.Director;

public class WYGLSurfaceView extends View {

    private static final String TAG = "WiEngine";

    // Set by getDirector(); events before that have no director to go to.
    private Director director;

    public WYGLSurfaceView(Context context, boolean transparent) {
        super(context);
        Log.i(TAG, "WYGLSurfaceView " + transparent);
    }

    public void enableSystemHandleBackKey() {
        Log.i(TAG, "enableSystemHandleBackKey");
    }

    // The shared director, with this view and its context attached.
    public Director getDirector() {
        director = Director.getInstance();
        director.attachContext(getContext());
        director.setOpenGLView(this);
        return director;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (director != null) {
            director.onSurfaceCreated();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (director != null) {
            director.onSurfaceChanged(w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (director != null) {
            director.onSurfaceDestroyed();
        }
        super.onDetachedFromWindow();
    }
}
