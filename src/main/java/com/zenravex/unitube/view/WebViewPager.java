package com.zenravex.unitube.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The host's pager. Pages change only through the bottom bar, the drawer and events, so swipes are
 * left to the pages themselves (the web page scrolls sideways).
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never claims a gesture, so sideways drags reach the web page inside instead of turning
        // the pager.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that fall through to the pager itself are refused too, so it never drags by
        // itself.
        return false;
    }
}
