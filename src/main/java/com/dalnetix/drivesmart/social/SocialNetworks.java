/*
 * Lists the supported networks and builds a SocialNetwork for one of them; initialize only logs
 * that list.
 */
package com.dalnetix.drivesmart.social;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * The social networks a user can sign in with. A network's name (toString) is the user name sent at
 * login, and the access token the password.
 */
public class SocialNetworks {

	private static final String TAG = SocialNetworks.class.getSimpleName();

	/**
	 * toString returns each constant's name exactly as written, so renaming a constant changes the
	 * user name sent at login.
	 */
	public enum Network {
		facebook,
		twitter,
		google
	}

	/**
	 * Called once at start. The sign-in needs no application keys, so there is nothing to set up
	 * beyond logging the networks offered.
	 */
	public static void initialize(Context ctx) {
		// Logs the package name followed by "[facebook, twitter, google]".
		Log.d(TAG, "social networks for " + ctx.getPackageName() + ": " + Arrays.toString(Network.values()));
	}

	public static SocialNetwork getSocialNetwork(Network network, Activity activity) {
		return new SocialNetwork(network, activity);
	}
}
