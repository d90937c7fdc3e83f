/* A small stand-in for SwipeRevealLayout, written for this project because no registry here serves it. */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Child 0 is the back layer, child 1 the main layer drawn over it. Opening slides the main layer
 * left by the back layer's width; a horizontal swipe left opens, a swipe right closes.
 */
public class SwipeRevealLayout extends FrameLayout {
    private final int slop;
    private float downX;
    private boolean opened;
    ViewBinderHelper binder;
    String id;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void open(boolean animation) {
        opened = true;
        slide(animation);
        if (binder != null) binder.opened(this);
    }

    public void close(boolean animation) {
        opened = false;
        slide(animation);
        if (binder != null) binder.closed(this);
    }

    public boolean isOpened() {
        return opened;
    }

    private void slide(boolean animation) {
        if (getChildCount() < 2) return;
        View main = getChildAt(1);
        float x = opened ? -getChildAt(0).getWidth() : 0;
        if (animation) main.animate().translationX(x); else main.setTranslationX(x);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        slide(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > slop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (dx < -slop && !opened) open(true);
            else if (dx > slop && opened) close(true);
        }
        return true;
    }
}
