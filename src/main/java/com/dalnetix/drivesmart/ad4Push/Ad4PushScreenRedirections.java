/*
 * Resolves a screen name without regard to case: "Friends" and "friends" both give the activity's
 * friends menu item, "findfriends" gives a new FindFriendsFragment on each call, and any other
 * name gives null. Menu screens are found by the string resource of their title.
 */
package com.dalnetix.drivesmart.ad4Push;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.slidemenu.MenuItem;
import com.dalnetix.drivesmart.view.fragment.FindFriendsFragment;

/**
 * Maps the screen named by an Ad4Push link (its last path segment) to what MainActivity opens: the
 * side-menu item of that screen, or a fragment for screens that have no menu item. Unknown names
 * and hidden items give null.
 */
public class Ad4PushScreenRedirections {

	public static Object getAd4PushFragment(MainActivity activity, String screen) {
		if (screen == null) {
			return null;
		}
		switch (screen.toLowerCase()) {
			case "home":
				return getMenuItem(activity, R.string.sidemenu_home);
			case "sessions":
				return getMenuItem(activity, R.string.sidemenu_my_sessions);
			case "profile":
				return getMenuItem(activity, R.string.sidemenu_profile);
			case "friends":
				return getMenuItem(activity, R.string.sidemenu_friends);
			case "findfriends":
				return new FindFriendsFragment();
			case "tips":
				return getMenuItem(activity, R.string.sidemenu_tips);
			case "help":
				return getMenuItem(activity, R.string.sidemenu_help);
			case "settings":
				return getMenuItem(activity, R.string.sidemenu_settings);
			case "feedback":
				return getMenuItem(activity, R.string.sidemenu_feedback);
			default:
				return null;
		}
	}

	private static MenuItem getMenuItem(MainActivity activity, int titleId) {
		// Returns the first item with that title that isn't hidden, so a hidden item is skipped
		// rather than ending the search; returns null when nothing matches.
		for (MenuItem item : activity.getMenuItems()) {
			if (item.getTitleResourceId() == titleId && !item.isHidden()) {
				return item;
			}
		}
		return null;
	}
}
