/*
 * Abstract host activity that pairs a sliding side menu with a content frame and a custom action
 * bar. Subclasses supply the menu items and map each item to a SlideMenuFragment. switchToMenuItem
 * and switchFragment wait for LoginManager.checkLogin when a fragment needs login, then replace
 * the content frame. A menu switch resets the back stack to a single root entry, while
 * switchFragment pushes entries on top of it. currentFragment is set through
 * registerCurrentFragment, saved across recreation, and drives back presses and the right action
 * bar button.
 */
package com.dalnetix.drivesmart.slidemenu;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.view.fragment.SessionFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public abstract class SlideMenuActivity extends SlidingFragmentActivity implements View.OnClickListener {
    private static final String ROOT_FRAGMENT_TAG = "rootFragment";
    private static final String FRAGMENT_TAG = "mContent";
    /**
     * Values for the buttonStyle argument of enableRightButton; any value other than STYLE_BLUE
     * gets the standard background.
     */
    public static final int STYLE_TRANSPARENT = 0;
    public static final int STYLE_BLUE = 1;
    public enum OrientationTypes {
        ORIENTATION_PORTRAIT,
        ORIENTATION_REVERSE_PORTRAIT,
        ORIENTATION_LANDSCAPE,
        ORIENTATION_REVERSE_LANDSCAPE,
        FREE_ROTATION
    }
    private static final String TAG = SlideMenuActivity.class.getSimpleName();

    private MenuFragment sideMenuFragment;
    /**
     * Null until a fragment registers or is restored. onResume then switches to home, while
     * onBackPressed and onClick call into it without a null check.
     */
    public SlideMenuFragment currentFragment;

    private Button actionBarButton;
    private TextView actionBarTitle;
    private Button actionBarRightButton;
    private ImageView actionBarLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Ad4PushManager.getAd4PushManager((Application)getApplication()).setA4S(this);
    	// No window background is drawn behind the content
    	getWindow().setBackgroundDrawable(null);

    	// requestWindowFeature must come before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	setContentView(R.layout.content_frame);
        setBehindContentView(R.layout.slide_menu_frame);

        sideMenuFragment = new MenuFragment();
        // The menu fragment's onActivityCreated calls getMenuItems, so a subclass must be able to
        // answer it by the time this transaction runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, sideMenuFragment).commit();

        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        actionBarButton = (Button) findViewById(R.id.actionBarButton);
        actionBarRightButton = (Button) findViewById(R.id.actionBarRightButton);
        actionBarLogo = (ImageView) findViewById(R.id.actionBarLogo);

        actionBarButton.setOnClickListener(this);
        actionBarRightButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            // Restore the fragment saved in onSaveInstanceState
            currentFragment = (SlideMenuFragment) getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT_TAG);
        }
        // A restored fragment is attached again; without one, onResume fills the content with the
        // home item.
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().attach(currentFragment).commit();
        }

        checkForUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        Ad4PushManager.getAd4PushManager((Application)getApplication()).onResume(this);

        if (currentFragment == null) {
            switchToHome();
        }

        checkForCrashes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ad4PushManager.getAd4PushManager((Application)getApplication()).stopActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "App_event::::--Closing_app", "App_event::::--Cerrando_app", "close_app");
    }

    @Override
    public void onBackPressed() {
        // first let the fragment handle the backpress
        if (currentFragment.onBackPressed()) {
            // Runs only when the fragment returns true; false keeps the press inside the fragment.
            navigateBack();
        }
    }

    public void navigateBack() {
    	// Checked in order: the initial fragment closes the activity, and more than one back stack
    	// entry pops one; otherwise home replaces the content. Example: a menu switch (one root
    	// entry) followed by one switchFragment push gives a count of 2, so the push is popped.
    	if (isInstanceOfInitialFragment(currentFragment)) {
            finish();
    	}
        else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        }
        else {
            switchToHome();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	try {
            // putFragment throws if currentFragment is null or not in the fragment manager; the
            // exception is printed and state saving still continues.
            getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, currentFragment);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.d("orientation", " -- onConfigurationChanged -- ");
    	
		// Only a SessionFragment is rebuilt on rotation: its back stack entry is popped and a
		// fresh instance is pushed.
		if (currentFragment instanceof SessionFragment) {
			getSupportFragmentManager().popBackStack();
			currentFragment = new SessionFragment();
			switchFragment(currentFragment);
		}
    }

    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.actionBarButton) {
			// Opens or closes the side menu.
			toggle();
			ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Menu::::Navbar_button--", "Menu::::boton_Navbar--", "navbar_button");
		}
		else if (v.getId() == R.id.actionBarRightButton) {
			currentFragment.onRightButtonClicked();
		}
	}
    
    @Override
    public void setTitle(int title) {
        super.setTitle(title);
        actionBarTitle.setText(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        actionBarTitle.setText(title);
    }

    /**
     * Records the given fragment as the one currently shown.
     *
     * @param fragment the fragment now shown
     */
    void registerCurrentFragment(SlideMenuFragment fragment) {
    	Log.d(TAG, "Current fragment: " + fragment.getClass());
    	
    	AdTracker.onFragmentAdded(fragment);

    	currentFragment = fragment;
    }

	/**
	 * The logo and the right button share the action bar slot: showing the logo hides the button,
	 * and enableRightButton hides the logo.
	 */
	void enableLogo() {
		actionBarLogo.setVisibility(View.VISIBLE);
		actionBarRightButton.setVisibility(View.GONE);
	}
    
    void disableLogo() {
    	actionBarLogo.setVisibility(View.GONE);
    }

    void disableRightButton() {
    	actionBarRightButton.setVisibility(View.GONE);
    }
    
    void enableRightButton(int textId, int buttonStyle) {
    	actionBarRightButton.setText(textId);
    	enableRightButton(buttonStyle);
    }
    
    void enableRightButton(CharSequence text, int buttonStyle) {
    	actionBarRightButton.setText(text);
    	enableRightButton(buttonStyle);
    }

	private void enableRightButton(int buttonStyle) {
		// Example: STYLE_BLUE (1) selects btn_add_friend, and STYLE_TRANSPARENT (0) or any other
		// value selects btn_background_standard.
		int backgroundRes = (buttonStyle == STYLE_BLUE) ? R.drawable.btn_add_friend : R.drawable.btn_background_standard;
		actionBarRightButton.setBackgroundResource(backgroundRes);
		actionBarRightButton.setVisibility(View.VISIBLE);
		actionBarLogo.setVisibility(View.GONE);
	}
	
	void enableSlidingMenu() {
		getSlidingMenu().setSlidingEnabled(true);
		actionBarButton.setVisibility(View.VISIBLE);
	}
	
	void disableSlidingMenu() {
		getSlidingMenu().setSlidingEnabled(false);
		actionBarButton.setVisibility(View.GONE);
	}

	protected void refreshMenu() {
		sideMenuFragment.refresh();
	}

	protected abstract SlideMenuFragment getFragmentForItem(MenuItem menuItem);
    protected abstract List<MenuItem> getMenuItems();
    protected abstract MenuItem getMenuItem(int menuItemId);
    protected abstract boolean isInstanceOfInitialFragment(Fragment fragment);
    protected abstract void onMenuItemClicked(MenuItem item);

    protected void switchToHome() {
    	enableSlidingMenu();
        // Home is always entry 0 of the full getMenuItems list, including hidden items. Positions
        // passed to switchToMenuItem(int) also index that full list, not MenuFragment's
        // visible-only list.
        switchToMenuItem(getMenuItems().get(0));
    }

    protected void switchToMenuItem(final int position) {
        switchToMenuItem(getMenuItems().get(position));
    }

    public void switchToMenuItem(final MenuItem item) {
    	final SlideMenuFragment fragment = getFragmentForItem(item);

    	// With login required, the switch happens only from onLogged; otherwise it happens at
    	// once.
    	if (fragment.needsLogin()) {
	    	LoginManager.checkLogin(new LoginManager.LoginCallback() {
				@Override
				public void onLogged() {
					doSwitchToMenuItem(item, fragment);
				}
			});
    	}
    	else {
			doSwitchToMenuItem(item, fragment);
    	}
    }

	private void doSwitchToMenuItem(final MenuItem item, final SlideMenuFragment fragment) {
		sideMenuFragment.highlightItem(item);

		// Popping up to and including the root entry removes every fragment pushed since the last
		// menu switch, so each menu item starts a fresh stack of one entry.
		getSupportFragmentManager().popBackStack(ROOT_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		transaction.addToBackStack(ROOT_FRAGMENT_TAG);
		transaction.commit();

		// Closes the side menu so the new content is visible.
		getSlidingMenu().showContent();
	}

    public void switchFragment(final SlideMenuFragment fragment) {
    	if (fragment.needsLogin()) {
    		LoginManager.checkLogin(new LoginManager.LoginCallback() {
				@Override
				public void onLogged() {
					doSwitchFragment(fragment);
				}
			});
    	}
    	else {
    		doSwitchFragment(fragment);
    	}
    }

	private void doSwitchFragment(final SlideMenuFragment fragment) {
		try {
			// Each pushed fragment is named after its class, so the inclusive pop of
			// ROOT_FRAGMENT_TAG later removes it together with the root. commitAllowingStateLoss
			// lets the commit run after onSaveInstanceState, but the transaction is lost if the
			// activity is then recreated.
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment)
				.addToBackStack(fragment.getClass().getName())
				.commitAllowingStateLoss();
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}

    protected void forceOrientation(OrientationTypes modeOrientation){
        // A null argument throws NullPointerException at the switch; the default branch is never
        // reached by the five enum values.
        switch (modeOrientation) {
            case FREE_ROTATION:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORIENTATION_REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case ORIENTATION_REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }
        Log.d("orientation", "set MODE --> " + modeOrientation.toString());
    }

	protected final SlideMenuFragment getFragment() {
		return currentFragment;
	}

	protected void setNotificationsForMenuItem(int menuItemId, int notifications) {
		// An unknown id gives null and is ignored; otherwise the count is stored and the menu list
		// is redrawn.
		MenuItem item = getMenuItem(menuItemId);
		if (item != null) {
			item.setNotifications(notifications);
			refreshMenu();
		}
	}

	private void checkForUpdates() {
		// Registered once in onCreate, while crash checking is registered again on every onResume
		// with the same id.
		UpdateManager.register(this, getResources().getString(R.string.hockeyapp_appid));
	}
	
	private void checkForCrashes() {
		CrashManager.register(this, getResources().getString(R.string.hockeyapp_appid));
	}
}
