// Stand-in for WiEngine's GLWallpaperService: a wallpaper service whose engine turns the
// platform's surface and visibility callbacks into simple hooks. No GL. Not the real engine.
package com.wiyun.engine.opengl;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.wiyun.engine.nodes.Director;

/**
 * Forwards the platform engine's surface callbacks to no-argument hooks after the superclass call,
 * and maps visibility to onResume or onPause; the renderer is stored but never drawn with.
 */
public abstract class GLWallpaperService extends WallpaperService {

    private static final String TAG = "WiEngine";

    public class GLEngine extends Engine {

        private Director renderer;

        public GLEngine() {
            super();
        }

        // Kept only; nothing is drawn.
        public void setRenderer(Director renderer) {
            this.renderer = renderer;
            Log.i(TAG, "setRenderer");
        }

        // Hooks for subclasses; empty here.
        public void onSurfaceCreated() {
        }

        public void onSurfaceChanged(int width, int height) {
        }

        public void onSurfaceDestroyed() {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            onSurfaceChanged(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            onSurfaceDestroyed();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                onResume();
            } else {
                onPause();
            }
        }
    }
}
