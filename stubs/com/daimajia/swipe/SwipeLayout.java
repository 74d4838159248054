/* Stand-in for the daimajia AndroidSwipeLayout library (com.daimajia.swipe), which the registry
 * does not serve: a small swipe row with only the members this app calls. Its last child is the
 * surface and its first child the bottom view, laid at the right edge and hidden while the row is
 * closed; dragging the surface to the left past half the bottom view's width opens the row,
 * anything less closes it again. */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Lets a row slide its last child to the left to uncover its first child, which is pinned at the
 * right edge. A mostly horizontal move past the touch slop is taken from the parent, and the
 * surface follows the finger. On release the row snaps open if dragged past half the bottom view's
 * width, or closed otherwise, with a 200 ms animation. Only this one left drag and an open
 * callback exist here, unlike the library, which also offers other drag edges and show modes.
 */
public class SwipeLayout extends FrameLayout {

    public interface OnOpenListener {
        void onOpen(SwipeLayout layout);
    }

    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean open;
    private float downX;
    private float downY;
    private boolean dragging;
    private OnOpenListener openListener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) close(false);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showBottom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) return;
        View bottomView = getChildAt(0);
        int end = getWidth() - getPaddingRight();
        bottomView.layout(end - bottomView.getMeasuredWidth(), bottomView.getTop(), end, bottomView.getBottom());
    }

    /** The bottom view shows only while the surface is moved off it. */
    private void showBottom() {
        if (getChildCount() < 2) return;
        getChildAt(0).setVisibility(getSurfaceView().getTranslationX() != 0 ? VISIBLE : INVISIBLE);
    }

    private int getDragDistance() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    public void open(boolean animate) {
        moveSurface(-getDragDistance(), animate);
        if (!open) {
            open = true;
            if (openListener != null) openListener.onOpen(this);
        }
    }

    public void close(boolean animate) {
        moveSurface(0, animate);
        open = false;
    }

    private void moveSurface(float x, boolean animate) {
        View surface = getSurfaceView();
        if (surface == null) return;
        surface.animate().cancel();
        if (animate) {
            surface.animate().translationX(x).setDuration(200).withEndAction(this::showBottom);
        } else {
            surface.setTranslationX(x);
            showBottom();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getDragDistance() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getDragDistance() == 0) return super.onTouchEvent(ev);
        View surface = getSurfaceView();
        float start = open ? -getDragDistance() : 0;
        float x = Math.max(-getDragDistance(), Math.min(0, start + ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                surface.setTranslationX(x);
                showBottom();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (-x > getDragDistance() / 2f) {
                    open(true);
                } else {
                    close(true);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
