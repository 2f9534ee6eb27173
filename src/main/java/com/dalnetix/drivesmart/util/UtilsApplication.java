/*
 * Reads this app's own package info from the package manager to build version strings.
 */
package com.dalnetix.drivesmart.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalnetix.drivesmart.gu.R;

public class UtilsApplication {

	/**
	 * Build a string with app name and version
	 */
	public static String getAppVersion(Context appContext) {
		// Stays null when the package lookup throws NameNotFoundException, so callers must handle
		// a null result.
		String versionString = null;
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			String appName = appContext.getResources().getString(R.string.app_name);
			String appVersion = pInfo.versionName;
			versionString = appName + " " + appVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionString;
	}

	/**
	 * Build a string with the application version
	 */
	public static String getAppOnlyVersion(Context appContext) {
		// Same lookup as getAppVersion, without the app name; it returns null on failure.
		String version = null;
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version ;
	}

}
