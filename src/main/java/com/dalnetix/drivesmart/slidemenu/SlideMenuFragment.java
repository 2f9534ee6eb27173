/*
 * Ties each content screen to the SlideMenuActivity that hosts it: the fragment casts its activity
 * and forwards navigation, orientation, right-button and sliding-menu requests to it. One
 * Serializable can survive recreation: saveObject stores it in a field, onSaveInstanceState copies
 * it into the state bundle, and recoverObject reads it back.
 */
package com.dalnetix.drivesmart.slidemenu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Base of every screen shown in the slide menu's content frame. When attached, and again when
 * resumed, it registers itself as the activity's current fragment; when resumed it also resets the
 * action bar (logo, no right button, menu enabled); subclasses change the bar after super.onResume().
 */
public abstract class SlideMenuFragment extends Fragment {

	private static final String KEY_SAVED_OBJECT = "savedObject";

	private Serializable savedObject;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((SlideMenuActivity) activity).registerCurrentFragment(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		SlideMenuActivity activity = getSlideMenuActivity();
		// Registers again on resume because a fragment coming back from the back stack is resumed
		// without a new onAttach.
		activity.registerCurrentFragment(this);
		activity.enableLogo();
		activity.enableSlidingMenu();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is written when no object was saved, so recoverObject then returns the field,
		// which is null on a fresh instance.
		if (savedObject != null) {
			outState.putSerializable(KEY_SAVED_OBJECT, savedObject);
		}
	}

	/**
	 * Screens that need a logged user return true; the activity asks for login before showing them.
	 */
	protected boolean needsLogin() {
		return false;
	}

	/**
	 * @return true when the activity should navigate back.
	 */
	public boolean onBackPressed() {
		// Returning true lets the activity go back; override it and return false to handle back
		// inside the screen.
		return true;
	}

	/**
	 * An empty hook, overridden by screens that show a right button.
	 */
	protected void onRightButtonClicked() {
	}

	public void switchFragment(SlideMenuFragment fragment) {
		getSlideMenuActivity().switchFragment(fragment);
	}

	protected void switchToHome() {
		getSlideMenuActivity().switchToHome();
	}

	protected void navigateBack() {
		getSlideMenuActivity().navigateBack();
	}

	protected void forceOrientation(SlideMenuActivity.OrientationTypes orientation) {
		getSlideMenuActivity().forceOrientation(orientation);
	}

	protected void enableRightButton(int textId) {
		// Uses SlideMenuActivity.STYLE_TRANSPARENT as the default style.
		enableRightButton(textId, SlideMenuActivity.STYLE_TRANSPARENT);
	}

	protected void enableRightButton(int textId, int style) {
		getSlideMenuActivity().enableRightButton(textId, style);
	}

	protected void disableRightButton() {
		getSlideMenuActivity().disableRightButton();
	}

	protected void enableSlidingMenu() {
		getSlideMenuActivity().enableSlidingMenu();
	}

	protected void disableSlidingMenu() {
		getSlideMenuActivity().disableSlidingMenu();
	}

	/**
	 * Keeps the object for recoverObject; it may be called before the fragment is attached.
	 */
	protected void saveObject(Serializable object) {
		savedObject = object;
	}

	/**
	 * A value found in the bundle replaces the field. With no bundle or no key, the field is
	 * returned as it is, for example an object given to saveObject before the fragment was shown.
	 */
	protected Object recoverObject(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVED_OBJECT)) {
			savedObject = savedInstanceState.getSerializable(KEY_SAVED_OBJECT);
		}
		return savedObject;
	}

	private SlideMenuActivity getSlideMenuActivity() {
		// getActivity is null before attach and after detach, so all the forwarding helpers must
		// only be called while the fragment is attached.
		return (SlideMenuActivity) getActivity();
	}
}
