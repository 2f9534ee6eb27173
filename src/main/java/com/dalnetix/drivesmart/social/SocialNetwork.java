/*
 * Wraps one SocialSignIn attempt for a single network and activity. getAccessToken starts the
 * attempt and passes the listener's token, error or cancel on to the caller's AccessTokenCallback,
 * adding the network so that one callback can serve several networks.
 */
package com.dalnetix.drivesmart.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import standin.signin.SocialSignIn;

/**
 * Signs the user in on one social network and hands back its access token.
 */
public class SocialNetwork {

	private static final String TAG = SocialNetwork.class.getSimpleName();

	public interface AccessTokenCallback {
		void onAccessToken(SocialNetworks.Network network, String token);

		void onAccessTokenError(Exception e);

		void onAccessTokenCancelled();
	}

	private final SocialNetworks.Network network;
	private final Activity activity;

	/**
	 * Package-private, so instances come only from SocialNetworks.getSocialNetwork.
	 */
	SocialNetwork(SocialNetworks.Network network, Activity activity) {
		this.network = network;
		this.activity = activity;
	}

	public void getAccessToken(final AccessTokenCallback callback) {
		Log.d(TAG, "sign in with " + network + " from " + activity.getClass().getSimpleName());
		// The enum constant's name, for example "facebook", identifies the network to
		// SocialSignIn.
		SocialSignIn.signIn(network.toString(), new SocialSignIn.Listener() {
			@Override
			public void onToken(String token) {
				callback.onAccessToken(network, token);
			}

			@Override
			public void onError(Exception e) {
				callback.onAccessTokenError(e);
			}

			@Override
			public void onCancel() {
				callback.onAccessTokenCancelled();
			}
		});
	}

	/**
	 * The sign-in answers through its listener, so no activity result carries a token; the result
	 * is only logged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, network + " activity result " + requestCode + "/" + resultCode);
	}
}
