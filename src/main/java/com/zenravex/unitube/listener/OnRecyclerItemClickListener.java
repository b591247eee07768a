/*
 * Turns raw touch events on a RecyclerView into item click, item long-press and blank-area tap
 * callbacks. Both touch hooks pass each event to one gesture detector. The detector's listener
 * finds the child view under the touch point and hands its view holder to the abstract onItemClick
 * or onItemLongClick. Subclasses supply those two methods and may override onBlankTap.
 */
package com.zenravex.unitube.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 思路：根据触碰事件，获取点击的位置，然后在根据动作处理整个事情
 */
public abstract class OnRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetectorCompat mGestureDetector;

    public OnRecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new ItemTouchHelperGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false leaves the event with the RecyclerView, so scrolling and child clicks
        // still work while the detector only watches.
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * item点击时触发
     *
     * @param vh viewHolder
     */
    public abstract void onItemClick(RecyclerView.ViewHolder vh);

    /**
     * item长按时触发
     *
     * @param vh viewHolder
     */
    public abstract void onItemLongClick(RecyclerView.ViewHolder vh);

    /**
     * Does nothing unless overridden; it is called for single taps that land on no child.
     */
    public void onBlankTap() {

    }

    private class ItemTouchHelperGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press over empty space finds no child and is ignored.
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                onItemLongClick(vh);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                onItemClick(vh);
            } else {
                onBlankTap();
            }
            return true;
        }

    }

}
