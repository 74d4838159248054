/* Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which the registry does
 * not serve: a small side menu with only the members this app calls. Attached to an activity,
 * it holds the activity's content above a menu panel; showing the menu slides the content aside
 * to uncover the panel, and a tap on the uncovered content hides it again. */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int ANIMATION_MS = 250;

    private final FrameLayout behind;
    private final FrameLayout above;
    private View menu;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindWidth;
    private float fadeDegree;
    private boolean menuShowing;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behindWidth = getResources().getDisplayMetrics().widthPixels * 3 / 4;
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The slideStyle argument is ignored and the content's children always move into this
        // view, whereas the library, given SLIDING_WINDOW, moves the window's decor view instead.
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            above.addView(child);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        menu = view;
        behind.addView(view, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, mode == RIGHT ? Gravity.END : Gravity.START));
    }

    public View getMenu() {
        return menu;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only getTouchmodeMarginThreshold reads this value: the stub has no drag gesture, so unlike
     * the library no swipe on the content opens or closes the menu, whatever the touch mode.
     */
    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    /** The stand-in draws no shadow along the content's edge. */
    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindWidthRes(int resId) {
        setBehindWidth(getResources().getDimensionPixelSize(resId));
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (menu != null) {
            menu.getLayoutParams().width = width;
            menu.requestLayout();
        }
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /**
     * Empty in this stub, where the library, when enabled, draws a selector marker beside the
     * selected menu item.
     */
    public void setSelectorEnabled(boolean enabled) {
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    /** The width of the strip at the edge where a drag opens the menu. */
    public int getTouchmodeMarginThreshold() {
        return touchModeAbove == TOUCHMODE_FULLSCREEN ? getWidth() : (int) (48 * getResources().getDisplayMetrics().density);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent(true);
        } else {
            showMenu(true);
        }
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        behind.setAlpha(1f - fadeDegree);
        behind.animate().alpha(1f).setDuration(animate ? ANIMATION_MS : 0);
        above.animate().translationX(mode == RIGHT ? -behindWidth : behindWidth).setDuration(animate ? ANIMATION_MS : 0)
                .withEndAction(() -> {
                    if (openedListener != null) openedListener.onOpened();
                });
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        above.animate().translationX(0).setDuration(animate ? ANIMATION_MS : 0)
                .withEndAction(() -> {
                    if (!menuShowing) {
                        behind.setVisibility(View.INVISIBLE);
                    }
                    if (closedListener != null) closedListener.onClosed();
                });
    }

    /** While the menu shows, a tap on the uncovered content hides the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnContent(ev.getX())) {
            showContent(true);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isOnContent(float x) {
        return mode == RIGHT ? x < getWidth() - behindWidth : x > behindWidth;
    }
}
