// Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served here): a support-library
// FragmentActivity whose content view sits in front of a SlidingMenu and whose behind view is the menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;

    /**
     * Nothing here checks that both setContentView and setBehindContentView were called, unlike
     * the library, whose helper throws IllegalStateException in onPostCreate when either view is
     * missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        slidingMenu.getContentFrame().removeAllViews();
        getLayoutInflater().inflate(layoutResID, slidingMenu.getContentFrame(), true);
        showSlidingMenu();
    }

    @Override
    public void setContentView(View view) {
        slidingMenu.getContentFrame().removeAllViews();
        slidingMenu.getContentFrame().addView(view);
        showSlidingMenu();
    }

    private void showSlidingMenu() {
        if (slidingMenu.getParent() == null) {
            super.setContentView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBehindContentView(int layoutResID) {
        slidingMenu.getMenuFrame().removeAllViews();
        getLayoutInflater().inflate(layoutResID, slidingMenu.getMenuFrame(), true);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void showContent() {
        slidingMenu.showContent();
    }
}
