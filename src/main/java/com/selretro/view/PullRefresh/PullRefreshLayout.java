package com.selretro.view.PullRefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Wraps one scrolling child. Pulling down while the child is at its top moves the child down;
 * releasing it far enough starts a refresh, which holds the child down and draws a circle above it
 * until setRefreshing(false).
 */
public class PullRefreshLayout extends ViewGroup {
    /** The only refresh style. */
    public static final int STYLE_DEFAULT = 0;

    private static final int REFRESH_OFFSET_DP = 64;
    private static final int INDICATOR_RADIUS_DP = 12;
    private static final int INDICATOR_COLOR = 0xFF33B5E5;

    /** Called when a pull is released past the threshold. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int mTouchSlop;
    private final int mRefreshOffset;
    private final int mMaxOffset;
    private final float mIndicatorRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private float mDownY;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converts dp to pixels with rounding: at density 1.5, 64 dp is 96 px, and the pull stops
        // at 192 px.
        mRefreshOffset = (int) (REFRESH_OFFSET_DP * density + 0.5f);
        mMaxOffset = mRefreshOffset * 2;
        // At density 1.5 this is 18 px.
        mIndicatorRadius = INDICATOR_RADIUS_DP * density;
        mPaint.setColor(INDICATOR_COLOR);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * STYLE_DEFAULT is the only style, so there is nothing to change.
     */
    public void setRefreshStyle(int style) {
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * true holds the child at the refresh offset and shows the indicator; false puts the child
     * back and hides it. The listener is not called.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        // Ends any drag, so a later move does not pull the child again.
        mBeingDragged = false;
        setChildOffset(refreshing ? mRefreshOffset : 0);
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canPull() {
        View target = getTarget();
        // A pull starts only while the child cannot scroll up any further and no refresh is being
        // held.
        return isEnabled() && !mRefreshing && target != null && !target.canScrollVertically(-1);
    }

    private void setChildOffset(float offset) {
        View target = getTarget();
        if (target != null) {
            target.setTranslationY(offset);
        }
        invalidate();
    }

    /**
     * Starts the drag once the pull passes the touch slop, then follows it at half the distance.
     */
    private void onMove(float y) {
        // Measured from the down point, so moving back above it gives a negative distance and an
        // offset of 0.
        float distance = y - mDownY;
        if (!mBeingDragged && distance > mTouchSlop && canPull()) {
            mBeingDragged = true;
        }
        if (mBeingDragged) {
            // Half the finger distance, clamped to 0..mMaxOffset. At density 1.5 a 300 px pull
            // moves the child 150 px, which is past the 96 px threshold.
            setChildOffset(Math.max(0, Math.min(distance / 2, mMaxOffset)));
        }
    }

    private void onRelease(float y) {
        if (!mBeingDragged) {
            return;
        }
        // The pointer's last position sets the offset that decides the outcome.
        onMove(y);
        mBeingDragged = false;
        View target = getTarget();
        // target is not null here, because a drag starts only after canPull found a child.
        if (target.getTranslationY() >= mRefreshOffset) {
            // Holds the child at exactly mRefreshOffset, pulling it back from anything up to
            // mMaxOffset.
            setRefreshing(true);
            if (mListener != null) {
                mListener.onRefresh();
            }
        } else {
            setChildOffset(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child, which then receives
        // ACTION_CANCEL.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the child did not take the touch.
                mDownY = ev.getY();
                mBeingDragged = false;
                // Asks for the rest of the gesture only when a pull could start.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                onMove(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
                onRelease(ev.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag puts the child back without a refresh.
                if (mBeingDragged) {
                    mBeingDragged = false;
                    setChildOffset(0);
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View target = getTarget();
        if (target == null) {
            return;
        }
        int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int height = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        // The child fills the padded area exactly, whatever its own layout params say.
        target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
    }

    /**
     * Draws the refresh indicator, a filled circle centred in the gap above the held-down child.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View target = getTarget();
        if (mRefreshing && target != null) {
            float cx = getWidth() / 2f;
            // Halfway down the gap: with the child held at 96 px, the centre is 48 px below the
            // child's layout top.
            float cy = target.getTop() + target.getTranslationY() / 2f;
            canvas.drawCircle(cx, cy, mIndicatorRadius, mPaint);
        }
    }
}
