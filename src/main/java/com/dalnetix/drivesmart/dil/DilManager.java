/*
 * Wraps the tracking SDK's DataHandler so the app can start and stop a tracked trip and then fetch
 * its score. getDilManager creates one shared instance with the first context it receives. The
 * constructor builds the handler only when the is_dil_enabled resource is true and the entity name
 * is non-empty. The static handler stays null when it is not built, and every SDK-facing method
 * checks for null, so those methods then do nothing. Call startTracking and stopTracking in that
 * order: stopTracking fetches the score using the trip id that startTracking stored, and either
 * SDK callback then clears that id.
 */
package com.dalnetix.drivesmart.dil;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dalnetix.dil.tex.sdk.DataHandler;
import com.dalnetix.dil.tex.sdk.model.Event;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.Persistence;

import java.util.Iterator;
import java.util.Map;

public class DilManager implements DataHandler.RequestCompletionDelegate {


	private static DilManager instance;
	/**
	 * Static, so every instance shares one handler; null means the SDK is disabled.
	 */
	private static DataHandler mDataHandler = null;
	/**
	 * Holds the SDK trip id from startTracking until onSuccess or onError resets it to null.
	 */
	private String currentTripIdDIL = null;
	private OnDILResponse listener;

	public void setUserId(String userName) {
		if (mDataHandler != null) {
			mDataHandler.setUserId(userName);
		}
	}


	public static interface OnDILResponse {
		public void onDilTripIdReceived(String id);
	}


	public DilManager(Context context) {
		String appName = context.getResources().getString(R.string.dil_entity_name);

		// A toast is shown only when the name is empty; if the flag is false but the name is
		// present, nothing is shown.
		if(context.getResources().getBoolean(R.bool.is_dil_enabled) && !appName.isEmpty()){
			//init the sdk
			mDataHandler = new DataHandler(context);
			// Must follow the handler's creation, because setUserId ignores calls while the
			// handler is null; it passes the email or an empty string.
			setUserId(getUserId());

			mDataHandler.setAppName(appName);
			Log.d("DIL", "AppName --> " + appName);
			// Both delegate callbacks have empty bodies, so detected events and tracking changes
			// are not handled here.
			mDataHandler.setDelegate(new DataHandler.DataHandlerDelegate() {
				@Override
				public void onEventDetected(Event event) {
				}

				@Override
				public void onTracking(boolean tracking) {
				}
			});
		} else if(appName.isEmpty()){
			Toast.makeText(context, "DIL Disabled: App name is null", Toast.LENGTH_SHORT).show();
		}
	}


	public static DilManager getDilManager(Context context){
		if(instance == null){
			instance = new DilManager(context);
		}

		return instance;
	}


	public void setDilListener(OnDILResponse listener){
		this.listener = listener;
	}


	public String startTracking(){
		//start DIL trip
		if (mDataHandler != null) {
			// Stores whatever the SDK returns, null included; without a handler, the method
			// returns the id already stored.
			setCurrentTripIdDil( mDataHandler.startTracking() );
		}

		return currentTripIdDIL;
	}

	public String getCurrentDilID(){
		return currentTripIdDIL;
	}


	public void setCurrentTripIdDil(String dilId){
		this.currentTripIdDIL = dilId;

			if(dilId == null){
				Log.d("DIL", "new Trip DIL id ---> NULL");
			} else {
				Log.d("DIL", "new Trip DIL id ---> " + dilId);
			}
	}

	/**
	 * Get the user email
	 * @return the user email or an empty string if there is no logged user
	 */
	private String getUserId() {
		String userName = "";

		if(LoginManager.isUserLogged()) {
			UserProfile userProfile = Persistence.getUserProfile();

			if(userProfile != null && userProfile.getEmail() != null) {
				userName = userProfile.getEmail();
			}
		}

		Log.d("DIL", "Username --> " + userName);

		return userName;
	}


	public void stopTracking() {

		//stop tracking
		if (mDataHandler != null) {
			mDataHandler.stopTracking();
			// The score request uses the id saved by startTracking, and its result arrives in
			// onSuccess or onError.
			fetchScore();
		}
	}


	public void fetchScore() {

		if (mDataHandler != null) {
			mDataHandler.fetchScore(getCurrentDilID(), this);
		}
	}


	public void triggerEvent() {

		if (mDataHandler != null) {
			mDataHandler.triggerEvent();
		}
	}


	/**
	 * SDK success callback
	 *
	 * @param stringObjectMap TEX score
	 */
	@Override
	public void onSuccess(Map<String, Object> stringObjectMap) {
		// Logs each key/value pair of the score map on its own line, then clears the trip id so
		// the next trip starts fresh.
		Iterator it = stringObjectMap.entrySet().iterator();
		Log.d("DIL", "*******************");

		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			Log.d("DIL", pairs.getKey() + "/" + pairs.getValue());
		}

		setCurrentTripIdDil(null);
	}


	/**
	 * DIL SDK fail callback
	 *
	 * @param throwable
	 */
	@Override
	public void onError(Throwable throwable) {
		// The id is cleared on failure too, so a failed fetch cannot be retried with the same id.
		setCurrentTripIdDil(null);
	}
}
