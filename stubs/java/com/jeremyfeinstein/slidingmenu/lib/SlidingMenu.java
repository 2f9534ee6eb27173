// Stand-in for the SlidingMenu library's SlidingMenu (not served here): a layout holding a menu behind the
// content. While the menu shows, the content is moved right so the menu shows beside it, leaving the behind
// offset of content in view with the shadow drawn at its left edge; a touch on that content closes the
// menu. With sliding enabled and full-screen touch mode, a swipe right on the content opens it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private float fadeDegree;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    /** The view shown in front; used by SlidingFragmentActivity.setContentView. */
    public FrameLayout getContentFrame() {
        return above;
    }

    /** The view shown behind; used by SlidingFragmentActivity.setBehindContentView. */
    public FrameLayout getMenuFrame() {
        return behind;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behind.setPadding(0, 0, behindOffset, 0);
        applyState();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /** Kept: the fade darkens the menu only while it slides, so an open or closed menu looks the same. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Both showMenu and showContent jump straight to the end position through applyState, while
     * the library's versions animate the slide by default.
     */
    public void showMenu() {
        menuShowing = true;
        applyState();
    }

    public void showContent() {
        menuShowing = false;
        applyState();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void applyState() {
        behind.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
        above.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyState();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing) {
            return ev.getX() >= above.getTranslationX();
        }
        // In TOUCHMODE_MARGIN this stub never opens the menu by a swipe, unlike the library, where
        // a swipe that starts in the margin at the content's left edge opens it.
        if (!slidingEnabled || touchModeAbove != TOUCHMODE_FULLSCREEN) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return ev.getX() - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (menuShowing) {
            showContent();
        } else if (ev.getX() - downX > getWidth() / 4f) {
            showMenu();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowDrawable != null) {
            int left = (int) above.getTranslationX();
            shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
