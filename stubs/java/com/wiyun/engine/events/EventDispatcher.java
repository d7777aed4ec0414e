// Stand-in for WiEngine's EventDispatcher: reports the touches and gestures it is handed through
// Log and handles none of them. Not the real engine.
package com.wiyun.engine.events;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Logs each touch and gesture with the first pointer's coordinates, or the action pointer's for
 * pointer began and ended, and returns false from every gesture callback, so GestureDetector
 * treats none as handled.
 */
public class EventDispatcher implements GestureDetector.OnGestureListener {

    private static final String TAG = "WiEngine";

    private static EventDispatcher sInstance;

    private EventDispatcher() {
    }

    public static synchronized EventDispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new EventDispatcher();
        }
        return sInstance;
    }

    public void touchesBegan(MotionEvent e) {
        report("touchesBegan", e, 0);
    }

    public void touchesMoved(MotionEvent e) {
        report("touchesMoved", e, 0);
    }

    public void touchesEnded(MotionEvent e) {
        report("touchesEnded", e, 0);
    }

    public void touchesCancelled(MotionEvent e) {
        report("touchesCancelled", e, 0);
    }

    public void touchesPointerBegan(MotionEvent e) {
        report("touchesPointerBegan", e, e.getActionIndex());
    }

    public void touchesPointerEnded(MotionEvent e) {
        report("touchesPointerEnded", e, e.getActionIndex());
    }

    @Override
    public boolean onDown(MotionEvent e) {
        report("onDown", e, 0);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        report("onShowPress", e, 0);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        report("onSingleTapUp", e, 0);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.i(TAG, "onScroll " + distanceX + "," + distanceY);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        report("onLongPress", e, 0);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.i(TAG, "onFling " + velocityX + "," + velocityY);
        return false;
    }

    // "<method> x,y" for the given pointer.
    private static void report(String method, MotionEvent e, int pointerIndex) {
        Log.i(TAG, method + " " + e.getX(pointerIndex) + "," + e.getY(pointerIndex));
    }
}
