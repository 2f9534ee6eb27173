package com.zentatix.lib;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * @class
 * 
 * TCState keeps the variables that describe the context (os, language, screen, network, etc). <br/>
 * It is used across the lib. <br/>
 */
public class TCState extends BroadcastReceiver implements ITCDynamicStore, ITCEventListener {
	
	// MARK: - Fields

	/* Singleton */
	private static volatile TCState	INSTANCE = null;
	
	/**
	 * Written once during setup and read later from the advertising-id thread, so it is volatile.
	 * Being non-null also marks setup as done.
	 */
	private volatile Context	applicationContext;
	
	private TCLifeCycleCallbacks	lifeCycleCallbacks;
	
	/**
	 * Every variable of this class lives in this store. The getters read from it, so each returns
	 * null until its key has been written.
	 */
	private TCDynamicStore	dynamicStoreDelegate = new TCDynamicStore();
	private TCLocation 		locationDelegate;
	/**
	 * Seeded from the clock. seedRandom can reseed it, and the same seed then repeats the #RAND#
	 * sequence.
	 */
	private Random 			randomizer = new Random(System.currentTimeMillis());
	private Boolean 		locationAvailable = false;
	private int				logLevel = 0;
	private EnumSet<ETCLogOutput> logOutputs = EnumSet.of(ETCLogOutput.NO_OUTPUT);
	/**
	 * Starts as "available", so the first reading at or below 15 % sends Low Battery.
	 */
	private String			batteryState = "TCNotification: Battery Available";
		
	// MARK: - Initializers & Singleton
	/** Private constructor for singleton */
	private TCState() {
	}

    /** 
	* Sets the context, registers the receivers and initialises the predefined variables.
	* Only the first call has an effect.
	* @param context : the application context.
	*/
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setApplicationContext(Context context) {
		// Order matters. The callbacks must exist before registerBroadcastReceiver, which
		// registers them only if they are non-null. registerBroadcastReceiver also sets
		// applicationContext, which the initialisation below needs for ANDROID_ID and the package
		// info.
		if (applicationContext == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				lifeCycleCallbacks = new TCLifeCycleCallbacks(context);
			}
			this.registerBroadcastReceiver(context);
			this.predefinedVariableInitialisation();
		}
	}
	
	/** Singleton getter */
	public static TCState getInstance() {
		// Double-checked locking. It relies on INSTANCE being volatile, so no thread sees a
		// half-built object.
		if (INSTANCE == null) {
			synchronized (TCState.class) {
				if (INSTANCE == null) {
					INSTANCE = new TCState();
				}
			}
		}
		return INSTANCE;
	}
	
	/** Initialize predefined dictionary with some system values */
	private void predefinedVariableInitialisation() {
		// If no IPv4 address is found here, #IP# stays unset. onReceive retries on "Internet Up".
		String ip = getIPAddress(true);
		if (!ip.isEmpty()) { // Don't set empty IP
			this.put("#IP#", ip);
		}
		this.put("#RAND#", ""+getRandomUnsignedInt());
		this.put("#EMPTY#", "");
		// getNow writes #TC_NOW# in milliseconds, then this put overwrites it in seconds. For
		// example, 1700000000123 is stored, then replaced by 1700000000.
		this.put("#TC_NOW#", ""+this.getNow());
		this.put("#TC_NAV_TIMESTAMP_CURRENT_CALL#", ""+this.getNow());
		
		// - - - Locale
		try {
			// The GA variant swaps '_' for '-': "fr_FR" becomes "fr-FR".
			String language = Locale.getDefault().toString().replaceAll(" ", "");
			this.dynamicStoreDelegate.put("#TC_LOCAL_LANGUAGE#", language);
			this.dynamicStoreDelegate.put("#TC_LOCAL_LANGUAGE_GA#", language.replaceAll("_", "-"));
		} catch (Throwable e) {
			TCLogger.getInstance().logMessage("Unable to get Locale", Log.DEBUG);
			this.dynamicStoreDelegate.put("#TC_LOCAL_LANGUAGE#","-");
			this.dynamicStoreDelegate.put("#TC_LOCAL_LANGUAGE_GA#","-");
		}
		
		try {
			// Currency.getInstance throws for a locale with no country, such as a bare "en". That
			// case falls back to "-".
			this.dynamicStoreDelegate.put("#TC_CURRENCY_CODE#", Currency.getInstance(Locale.getDefault()).getCurrencyCode());
		} catch (Throwable e) {
			this.dynamicStoreDelegate.put("#TC_CURRENCY_CODE#", "-");
			TCLogger.getInstance().logMessage("Unable to get currency code", Log.DEBUG);
		}
		
		// - - - Model
		this.dynamicStoreDelegate.put("#TC_LOCAL_MODEL#", android.os.Build.MODEL);
		// For example "android-4.2.2".
		this.dynamicStoreDelegate.put("#TC_LOCAL_SYSNAME#", "android-"+Build.VERSION.RELEASE);
		this.put("#TC_LOCAL_CONNEXION#", TCNetworkManager.getInstance().getNetworkReceiver().getConnectionType());
		this.put("#TC_LOCAL_SYSVERSION#", Build.VERSION.RELEASE);
				
		// - - - Unique id
		try {
			// A null ANDROID_ID throws here and ends up as "-".
			String visitorUniqueID = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID).replaceAll(" ", "");
			this.dynamicStoreDelegate.put("#TC_NAV_VISITOR_ID#", visitorUniqueID);
			this.dynamicStoreDelegate.put("#TC_LOCAL_UNIQUEID#", visitorUniqueID);
		} catch (Throwable e) {
			this.dynamicStoreDelegate.put("#TC_NAV_VISITOR_ID#", "-");
			this.dynamicStoreDelegate.put("#TC_LOCAL_UNIQUEID#", "-");
			TCLogger.getInstance().logMessage("Unable to get client id", Log.DEBUG);
		}
		
		// - - - Display
		this.getScreenResolution();
		
		// - - - Char set
		try {
			String charset = Charset.defaultCharset().name();
			this.dynamicStoreDelegate.put("#TC_LOCAL_CHARSET#", charset);
			this.dynamicStoreDelegate.put("#TC_LOCAL_CHARSET#", charset);
		} catch (Throwable e) {
			this.dynamicStoreDelegate.put("#TC_LOCAL_CHARSET#", "-");
			this.dynamicStoreDelegate.put("#TC_LOCAL_CHARSET#", "-");
			TCLogger.getInstance().logMessage("Unable to get default charset", Log.DEBUG);
		}
		
		// - - - Others
		this.put("#TC_MANUFACTURER#", Build.MANUFACTURER);
		
		this.getDefaultUserAgent();
		this.put("#TC_ZENTATIX_VERSION#", this.getZentaTixVersion());

		// - - - App version and build
		try {
			PackageManager manager = applicationContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(applicationContext.getPackageName(), 0);
			this.put("#TC_APPLICATION_BUILD#", ""+info.versionCode);
			String versionName = info.versionName;
			// versionName may be null. It is stored as "" so the key always holds a string.
			if (versionName == null) {
				versionName = "";
			}
			this.put("#TC_APPLICATION_VERSION#", versionName);
			this.put("#TC_LOCAL_APPVERSION#", versionName);
		} catch (Exception e) {
			// On failure, the build and version keys stay unset.
			TCLogger.getInstance().logMessage("Error in getting application build or version!", Log.ASSERT);
		}
		
		// Fetch the advertising id in the background
		new Thread() {
			/** Execute in a Thread */
			@Override
			public void run() {
				// The advertising-id lookup blocks and may not run on the main thread.
				getIDFA();
			}
		}.start();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void getScreenResolution() {
					
		try {
			int width, height;
			WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				wm.getDefaultDisplay().getSize(size);
				width = size.x;
				height = size.y;
			} else {
				// Fallback for API levels below 13, which lack Display.getSize.
				width = wm.getDefaultDisplay().getWidth();
				height = wm.getDefaultDisplay().getHeight();
			}     
		    this.dynamicStoreDelegate.put("#TC_LOCAL_SCREEN#",(width+"x"+height));
		} catch (Throwable e) {
			this.dynamicStoreDelegate.put("#TC_LOCAL_SCREEN#","-");
			TCLogger.getInstance().logMessage("Unable to get client display", Log.DEBUG);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getDefaultUserAgent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.put("#TC_USER_AGENT#", WebSettings.getDefaultUserAgent(this.applicationContext));
		} else {
			this.put("#TC_USER_AGENT#", System.getProperty("http.agent"));
		}
	}
	
	/** Set the defaults value if the advertising id can't be read */
	void setDefaultIDFA() {
		this.put("#TC_IDFA#", "00000000-5555-5555-5555-000000000000");
		this.put("#TC_LIMIT_USER_TRACKING_ENABLED#", "true");
	}

	public void getIDFA() {
		// Without Play Services, neither #TC_IDFA# nor #TC_LIMIT_USER_TRACKING_ENABLED# is
		// written, not even the defaults.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.applicationContext) == ConnectionResult.SUCCESS) {
			 AdvertisingIdClient.Info adInfo = null;
			 try {
				 adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.applicationContext);
			 } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
				 this.setDefaultIDFA();
			 }
			 if (adInfo != null) {
				 this.put("#TC_IDFA#", adInfo.getId());
				 this.put("#TC_LIMIT_USER_TRACKING_ENABLED#", ""+adInfo.isLimitAdTrackingEnabled());
			 } else {
				 this.setDefaultIDFA();
			 }
		}
	}
	
	// MARK: - Methods
	
	/**
	 * Is Internet reachable
	 * @return true or false
	 */
	public Boolean isInternetReachable() {
		return TCNetworkManager.getInstance().getNetworkReceiver().oldReachability;
	}

	/** Set logs level and output.
	 * @param level, the log level.
	 * @param outputs, the log outputs.
	 */
	public void setDebugLevelAndOutput(int level, EnumSet<ETCLogOutput> outputs) {
		this.logLevel = level;
		this.logOutputs = outputs;
	}
	
	/** @return Current log level. */
	public int getLogLevel() { return this.logLevel; }
	
	/** @return Current log outputs. */
	public Set<ETCLogOutput> getLogOutputs() { return this.logOutputs; }

	/** this method sets the #TC_NOW# variable with the current time in milliseconds.
	 * @return Value of current time in second since the UNIX epoch */
	public long getNow() {
		String now = String.valueOf(System.currentTimeMillis());
		// Returns seconds, but stores milliseconds in #TC_NOW#. For example, 1700000000123 ms is
		// stored and 1700000000 is returned.
		long nowInSeconds = Long.valueOf(now)/1000;
		this.dynamicStoreDelegate.put("#TC_NOW#", now);
		return nowInSeconds;
	}
	
	/** Seed the random generator for #RAND# or RandomInt predicate
	 * @param seed value used to initialise the randomizer
	 */
	public void seedRandom(long seed) {
		this.randomizer.setSeed(seed);
	}

	/**
	 * @return the absolute value of a random int from the randomizer.
	 */
	public int getRandomUnsignedInt() {
		return Math.abs(this.randomizer.nextInt());
	}
	
	/**
	 * @return Phone model
	 */
	public String getPhoneModel() { return this.get("#TC_LOCAL_MODEL#"); }


	/**
	 * @return OS NAME (android-4.2.2, android...)
	 */
	public String getSystemName() { return this.get("#TC_LOCAL_SYSNAME#"); }
	
	
	/** @return OS version x.y.z (4.2.2) */
	public String getSystemVersion() { return this.get("#TC_LOCAL_SYSVERSION#"); }
	
	/** @return The ZentaTix version installed in your app */
	public String getZentaTixVersion() { 
		return "2.0.0";
	}
	
	/** @return The mobile application version */
	public String geApplicationVersion() { return this.get("#TC_APPLICATION_VERSION#"); }

	/** @return Language, something like as fr_FR, en_UK... */
	public String getLanguage() { return this.get("#TC_LOCAL_LANGUAGE#"); }
	
	/** @return The default encoding of the system */
	public String getEncoding() { return this.get("#TC_LOCAL_CHARSET#"); }
	
	/** 
	 * @return The currency code used in this language
	 */
	public String getCurrencyCode() { return this.get("#TC_CURRENCY_CODE#"); }

	/** @return IP address */
	public String getIP() { return this.get("#IP#"); }

	/** @return Unique android identifier */
	public String getUniqueIdentifier() { return this.get("#TC_LOCAL_UNIQUEID#"); }	

	/** @return screen size: "WIDTHxHEIGHT" */
	public String getScreenSize() { return this.get("#TC_LOCAL_SCREEN#"); }

	/**
	 * @return orientation of the screen, always empty
	 */
	public String getOrientation() {
		return "";
	}
	
	/**
	 * Helper method that reports location info is unavailable if it has been reported available.<br/>
	 * Please check for location manually with 'isLocationAvailable' before using it
	 */
	public void locationUnavailable() {
		// Broadcasts only on the available-to-unavailable transition, so repeated calls send
		// nothing.
		if (this.locationAvailable) {
			this.locationAvailable = false;
			Intent notification = new Intent("TCNotification: LocationUnavailable");
        	LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(notification);
		}
	}
	
	/** @param longitude And latitude coordinates */
	public void setLongitudeLatitude(double longitude, double latitude) {
		this.put("#TC_LONGITUDE#", ""+longitude);
        this.put("#TC_LATITUDE#", ""+latitude);
        
        // The coordinates are stored on every call. The notification is sent only on the first
        // change to available.
        if (!locationAvailable) {
			this.locationAvailable = true;
			Intent notification = new Intent("TCNotification: LocationAvailable");
        	LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(notification);
        }
    }
	
	/**
	 * @return if location info is available
	 */
	public Boolean isLocationAvailable() {
		return this.locationAvailable;
	}

	/**
	 * Implementation of the #TC_LONGITUDE# predefinedValue
	 * If the locationDelegate doesn't exist, then it will create one otherwise it gets the value from the predefined values.
	 * It will return the longitude of the user if any, otherwise the value is 0.0
	 * @return longitude
	 */
	public double getLongitude() {
		double longitude = 0.0;
		// The first call only creates the delegate and returns 0.0 without reading the store. A
		// non-numeric stored value makes Double.valueOf throw.
		if (this.locationDelegate == null) {
			this.locationDelegate = new TCLocation(this.applicationContext);
		} else {
			String longitudeS = this.get("#TC_LONGITUDE#");
			if (longitudeS != null && !longitudeS.isEmpty()) {
				longitude = Double.valueOf(longitudeS);
			}
		}
		return longitude;
	}

	/**
	 * Implementation of the #TC_LATITUDE# predefinedValue
	 * If the locationDelegate doesn't exist, then it will create one otherwise it gets the value from the predefined values.
	 * It will return the latitude of the user if any, otherwise the value is 0.0
	 * @return latitude
	 */
	public double getLatitude() {
		double latitude = 0.0;
		// Same rule as getLongitude: the first call only creates the delegate and returns 0.0.
		if (this.locationDelegate == null) {
			this.locationDelegate = new TCLocation(this.applicationContext);
		} else {
			String latitudeS = this.get("#TC_LATITUDE#");
			if (latitudeS != null && !latitudeS.isEmpty()) {
				latitude = Double.valueOf(latitudeS);
			}
		}
		return latitude;
	}
	
	/* Private Helper Methods */
	
	/**
	 * Get IP address from first non-localhost interface
	 * 
	 * @param useIPv4  true=return ipv4, false=return ipv6
	 * 
	 * @return address or empty string
	 */
	static String getIPAddress(boolean useIPv4) {
		String sAddr = "";
		try {
			// Returns the first non-loopback address of the requested family, upper-cased. Any
			// exception, or no match, gives "".
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						sAddr = addr.getHostAddress().toUpperCase(Locale.getDefault());
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (useIPv4) {
							if (isIPv4) 
								return sAddr;
						} else {
							if (!isIPv4) {
								// For example, "FE80::1%WLAN0" becomes "FE80::1".
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
								return delim<0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) { } // eat exceptions
		return "";
	}

	// MARK: - ITCDynamicStore implementation (using delegate aggregation pattern)
	@Override
	public void put(String key, String value) { this.dynamicStoreDelegate.put(key, value); }

	@Override
	public String get(String variableName) { return this.dynamicStoreDelegate.get(variableName); }

	@Override
	public String remove(String key) { return this.dynamicStoreDelegate.remove(key); }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentName = intent.getAction();
		if (intentName != null) {
			if (intentName.equals("TCNotification: Internet Changed")) {
				this.put("#TC_LOCAL_CONNEXION#", TCNetworkManager.getInstance().getNetworkReceiver().getConnectionType());
			} else if (intentName.equals("TCNotification: Internet Up")) {
				// Only fills #IP# once. The "IP Available" broadcast is sent only when an address
				// is actually found.
				if (this.get("#IP#") == null) {
					String ip = getIPAddress(true);
					if (!ip.isEmpty()) {
						// Don't set empty IP
						this.put("#IP#", ip);
						Intent notification = new Intent("TCNotification: IP Available");
			        	LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(notification);
					}
				}
			} else {
				try {
					// Any action other than the two network ones is treated as a battery update. A
					// missing level reads as 0, which counts as low. There is hysteresis: Low
					// Battery at 15 % or below, and Battery Available again only at 30 % or above.
					// Levels from 16 to 29 change nothing.
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					if (level <= 15 && batteryState.equals("TCNotification: Battery Available")) {
						Intent notification = new Intent("TCNotification: Low Battery");
	                	LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(notification);
	                	batteryState = "TCNotification: Low Battery";
					} 
					else if (level >= 30 && batteryState.equals("TCNotification: Low Battery")) {
						Intent notification = new Intent("TCNotification: Battery Available");
	                	LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(notification);
	                	batteryState = "TCNotification: Battery Available";
					}
				} catch (Exception e) {
					TCLogger.getInstance().logMessage("Battery Info Error", Log.ERROR);
				}
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void registerBroadcastReceiver(Context c) {
		// Guard so the receivers are registered only once per process.
		if (this.applicationContext == null) {
			this.applicationContext = c;
			
			// ACTION_BATTERY_CHANGED is sticky, so onReceive gets the current level shortly after
			// registering.
			c.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			// Lifecycle callbacks are registered only when the app context is an Application and
			// the callbacks were created (API 14+).
			if (c.getApplicationContext() instanceof Application) {
				if (this.lifeCycleCallbacks != null) {
					((Application)c.getApplicationContext()).registerActivityLifecycleCallbacks(this.lifeCycleCallbacks);
				}
			} else {
				TCLogger.getInstance().logMessage("NOT instanceof Application", Log.DEBUG);
			}
			
			// These two notifications arrive through LocalBroadcastManager, inside this app only.
			LocalBroadcastManager.getInstance(c).registerReceiver(this, new IntentFilter("TCNotification: Internet Up"));
			LocalBroadcastManager.getInstance(c).registerReceiver(this, new IntentFilter("TCNotification: Internet Changed"));

		}
	}
	
}
