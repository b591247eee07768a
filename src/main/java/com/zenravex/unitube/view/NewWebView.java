/*
 * Wraps a WebView that reports page scrolling to a listener and acts as a nested-scrolling child,
 * so a scrolling parent can share vertical drags with it. Every nested-scroll call goes through a
 * NestedScrollingChildHelper, and only the constructor that takes attributes creates it, so the
 * view must be built that way, for example by inflating from XML. onTouchEvent first hands each
 * event to the touch listener, which must already be set. On a move, it offers the drag to the
 * parent, lets the page scroll with an adjusted copy of the event, and reports the unused part
 * back to the parent.
 */
package com.zenravex.unitube.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild2;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

//与NestedScrollView对接
public class NewWebView extends WebView implements NestedScrollingChild2 {
    private static String TAG = "NewWebView";
    private NestedScrollingChildHelper mChildHelper = null;
    private OnScrollListener onScrollListener;
    private onTouchEventListener onTouchListener;
    /**
     * Raw screen Y of the previous touch, used to compute each move's delta.
     */
    private int mLastMotionY;
    /**
     * Reused output arrays; index 1 holds the parent's consumed Y and this view's Y shift in the
     * window.
     */
    private final int[] mScrollConsumed = new int[2];
    private final int[] mScrollOffset = new int[2];

    public interface onTouchEventListener {
        void onTouchEvent(MotionEvent ev);
    }

    /**
     * Each scroll change is reported, followed by at most one top or end notice, all with the same
     * new and old positions.
     */
    public interface OnScrollListener {
        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public NewWebView(Context context) {
        super(context);
    }

    public NewWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, @Nullable int[] offsetInWindow, int type) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean hasNestedScrollingParent(int type) {
        return mChildHelper.hasNestedScrollingParent(type);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The two notices never both fire: a page that fits the view matches the view height at
        // scrollY 0, so only onPageEnd is sent.
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
            // Bottom is reached when content height times scale is within 1 px of the view height
            // plus scrollY.
            if (Math.abs((this.getContentHeight() * this.getScale() - (this.getHeight() + this.getScrollY()))) < 1) {//判断滚动到底部
                //已经处于底端
                onScrollListener.onPageEnd(l, t, oldl, oldt);
            } else if (this.getScrollY() == 0) {
                //已经处于顶端
                onScrollListener.onPageTop(l, t, oldl, oldt);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onTouchListener.onTouchEvent(event);
        boolean returnValue;
        // The adjustments are made on a copy, so the original event stays untouched for the final
        // super call.
        final MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates keep the delta correct even when the parent moves this view.
                mLastMotionY = (int) event.getRawY();
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                final int y = (int) event.getRawY();
                // Positive when the finger moves up; for example, a last Y of 500 and a current Y
                // of 470 give 30.
                int deltaY = mLastMotionY - y;
                // When the parent takes part of the delta first, the copy is shifted by that
                // amount so the page does not scroll it again.
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    Log.d(TAG, "onTouchEvent: deltaY : " + deltaY + " , mScrollConsumedY : " + mScrollConsumed[1] + " , mScrollOffset : " + mScrollOffset[1]);
                    trackedEvent.offsetLocation(0, mScrollConsumed[1]);
                }
                mLastMotionY = y;
                int oldY = getScrollY();
                int scrolledY = oldY + deltaY;

                int unconsumeDy = 0;
                // At scrollY 0, the whole delta is reported as unconsumed. When the move would
                // pass the top, for example scrollY 10 and delta -30 giving -20, the copy is
                // shifted by 20 and -20 is reported as unconsumed.
                if(oldY == 0) {
                    unconsumeDy = deltaY;
                }else if (scrolledY < 0) {
                    trackedEvent.offsetLocation(0, -scrolledY);
                    unconsumeDy = scrolledY;
                }

                returnValue = super.onTouchEvent(trackedEvent);
                // Sends the consumed and unconsumed parts to the parent; the move case returns
                // here and skips the final super call.
                dispatchNestedScroll(0, deltaY - unconsumeDy, 0, unconsumeDy, mScrollOffset, ViewCompat.TYPE_TOUCH);
                return returnValue;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up and cancel end the nested scroll and then fall through to normal handling.
                stopNestedScroll();
        }
        return super.onTouchEvent(event);
    }

    // Nested scrolling is always kept enabled, regardless of the argument
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(true);
    }

    public void setOnScrollChangeListenerNew(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * Must be set before any touch arrives, because onTouchEvent calls this listener without a
     * null check.
     */
    public void setOnTouchEventListener(onTouchEventListener onTouchListener){
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public boolean startNestedScroll(int axes, int type) {
        return mChildHelper.startNestedScroll(axes, type);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public void stopNestedScroll(int type) {
        mChildHelper.stopNestedScroll(type);
    }
}
