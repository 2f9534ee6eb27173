/*
 * Build settings read from app resources when the class first loads, through
 * Application.getContext(), so nothing may touch Config before Application.onCreate has set the
 * context. The environment string chooses the server URL, and builds other than prod log both
 * values at load.
 */
package com.dalnetix.drivesmart;

import android.content.res.Resources;
import android.util.Log;

import com.dalnetix.drivesmart.gu.R;

public class Config {

	private static final String SERVER_URL_JENKINS = "http://192.168.62.105:275/DriveSmart/ws/3_0/";
	public 	static final String SERVER_URL_TEST =  "http://203.0.113.84:275/DriveSmart/ws/3_0/";
	public static final String SERVER_URL_INT = "http://int.example/ws/3_0/";

	public static final String SERVER_URL_PROD = "https://prod.example/ws/3_0/";
	private static final String SERVER_URL_DEV = "http://192.168.62.40:10810/DriveSmart/ws/3_0/";

    /*
    Migration id for the application.
     */
	public static final String Migration_ID = "com.dalnetix.drive2";

	private static final Resources RESOURCES = Application.getContext().getResources();

	public static String ENVIRONMENT = RESOURCES.getString(R.string.app_environment);

	public static String APP_ID = RESOURCES.getString(R.string.app_id);

	public static final boolean DEVELOPER_VERSION = RESOURCES.getBoolean(R.bool.developer_version);

	public static final boolean ALLOW_LOW_SCORE = RESOURCES.getBoolean(R.bool.allow_low_score);

	public static final boolean ALLOW_SMALL_USE = RESOURCES.getBoolean(R.bool.allow_small_use);

	public static final boolean DISABLE_MIN_SPEED = RESOURCES.getBoolean(R.bool.disable_min_speed);

	public static final boolean SIMULATE_GPS = RESOURCES.getBoolean(R.bool.simulate_gps);

	public static final boolean ENABLE_SEND_DATA = RESOURCES.getBoolean(R.bool.enable_send_data);

	public static final String SEND_DATA_EMAIL = RESOURCES.getString(R.string.send_data_email);

	/**
	 * Converts the km/h resource to m/s, rounded to two decimals: 10 km/h is 10*1000/3600 =
	 * 2.777..., which times 100 rounds to 278, giving 2.78.
	 */
	public static final float MIN_SPEED = (float) (Math.round(RESOURCES.getInteger(R.integer.min_speed_kmh) * 1000f / 3600f * 100.0) / 100.0);

	public static final boolean ENVIRONMENT_DEV 		= "dev".equals(ENVIRONMENT);
	public static final boolean ENVIRONMENT_TEST 		= "test".equals(ENVIRONMENT);
	public static final boolean ENVIRONMENT_JENKINS 	= "jenkins".equals(ENVIRONMENT);
	public static final boolean ENVIRONMENT_INT 		= "int".equals(ENVIRONMENT);
	public static final boolean ENVIRONMENT_PROD 		= "prod".equals(ENVIRONMENT);

	/**
	 * Only "dev", "test", "jenkins" and "int" select another server; "prod" and any other value
	 * fall back to the production URL.
	 */
	public static String SERVER_URL = ENVIRONMENT_DEV ? SERVER_URL_DEV :
	 								  ENVIRONMENT_TEST ? SERVER_URL_TEST :
									  ENVIRONMENT_JENKINS ? SERVER_URL_JENKINS :
									  ENVIRONMENT_INT ? SERVER_URL_INT :
									  SERVER_URL_PROD;

	public static boolean mustRestart = false;

	static {
		if (!ENVIRONMENT_PROD) {
			Log.w("ENVIRONMENT", ENVIRONMENT);
			Log.w("SERVER_URL", SERVER_URL);
		}
	}

}
