/*
 * Extends ViewPager so each page scroll lasts pagingDuration milliseconds, 200 by default, and
 * touch paging can be switched off. Reflection swaps ViewPager's private mScroller for
 * FixedDurationScroller; if that fails the default scroller stays. pagingEnabled blocks only
 * touch, so setCurrentItem still moves pages and callers check getPagingEnabled themselves.
 */
package com.WELRIVIO.general.en;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class YteViewPager extends ViewPager {
    private int pagingDuration = 200;
    private boolean pagingEnabled;

    public YteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
        pagingEnabled = true;
    }

    private void replaceScroller() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedDurationScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setDuration(int duration) {
        pagingDuration = duration;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    /**
     * An inner class, so each scroll reads the current pagingDuration and a setDuration call
     * applies from the next scroll on, whatever duration ViewPager requests.
     */
    public class FixedDurationScroller extends Scroller {
        public FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, pagingDuration);
        }
    }
}
