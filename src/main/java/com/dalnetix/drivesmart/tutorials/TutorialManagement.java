/*
 * Decides whether to open the tutorial. On the first launch it clears the first-launch flag,
 * stores the current version and shows the main tutorial. On later launches it checks the
 * dynamic-tutorials resource flag and the stored version. If the flag is on and the version
 * differs, it stores the new version and shows the last TutorialType. getInstance stores the
 * caller's context in a static field, and launchTutotialIfNecessary and showTutorial rely on it,
 * so getInstance must run first.
 */
package com.dalnetix.drivesmart.tutorials;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.util.UtilsApplication;

public class TutorialManagement {
	
	public final static String KEY_IS_MAIN_TUTORIAL = "isMainTutorial";
	public final static String KEY_FIRST_LAUNCH = "firstLaunchEver";
	
	private final static String KEY_CURRENT_VERSION = "currentVersion";
	private static SharedPreferences prefs;
	private static TutorialManagement instance;
	private static SharedPreferences.Editor editor;
	/**
	 * Replaced on every getInstance call, even when the instance already exists; showTutorial
	 * starts the activity from the latest one.
	 */
	private static Context context;
	
	private TutorialManagement() {
		prefs = Application.getSharedPreferences();
		editor = prefs.edit();
	}
	
	public static TutorialManagement getInstance(Context _context){
		context = _context;
		if (instance == null)
			instance = new TutorialManagement();
		return instance;
	}

	public void launchTutotialIfNecessary() {
		
		
		try {
			String current_version = UtilsApplication.getAppOnlyVersion(context);
			String old_version = prefs.getString(KEY_CURRENT_VERSION, "");
			Log.d("tutorials", "current version --> " +current_version);
			Log.d("tutorials", "old version --> " +old_version);

			TutorialType tipoTutorial;

			// The default true makes an absent key count as the first launch.
			if (prefs.getBoolean(KEY_FIRST_LAUNCH, true)){
				prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).commit();
				// Storing the version now keeps the update branch from also firing on the next
				// launch with the same version.
				prefs.edit().putString(KEY_CURRENT_VERSION, current_version).commit();
				showTutorial(TutorialType.main);
				
			}else {
				// For example, with the flag on, stored "1.2" and current "1.3", it stores "1.3"
				// and shows startStop, the last constant; equal versions show nothing.
				if(context.getResources().getBoolean(R.bool.is_dynamic_tutorials_enabled)&& !old_version.equals(current_version)){
				
					prefs.edit().putString(KEY_CURRENT_VERSION, current_version).commit();
					Log.d("tutorials", "Actualizamos current version a --> " + current_version);
					// the most recently added tutorial type is shown after an update
					tipoTutorial = TutorialType.values()
							[TutorialType.values().length-1];
					
					showTutorial(tipoTutorial);		
				}
			}
		} catch (Exception e) {
			// Any failure is only printed, so the tutorial is simply not shown.
			e.printStackTrace();
		}
	}

	private void showTutorial(TutorialType type) {
		Intent launchIntent = new Intent(context, TutorialActivity.class);
		// Despite its name, this extra carries the TutorialType, which TutorialActivity reads back
		// with getSerializable.
		launchIntent.putExtra(KEY_IS_MAIN_TUTORIAL, type);
		context.startActivity(launchIntent);
	}

}
