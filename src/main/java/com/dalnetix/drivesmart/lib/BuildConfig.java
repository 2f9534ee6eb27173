package com.dalnetix.drivesmart.lib;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.dalnetix.drivesmart.gu";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "gulf";
	public static final int VERSION_CODE = 63;
	public static final String VERSION_NAME = "1.7.3";
}
