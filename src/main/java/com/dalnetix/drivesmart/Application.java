/*
 * Sets up the app process. onCreate, which does nothing in the A4S push process, stores the
 * application context in a static field, records display size, creates the notification holder and
 * listener list, and initialises tracking, web services, social networks and language. It also
 * syncs when a user is already logged in, loads the tips and registers itself for login changes.
 * The static getters and setters are how the rest of the app reaches this shared state, so they
 * must not be used before onCreate has run in the main process, while the context and the list are
 * still null.
 */
package com.dalnetix.drivesmart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ad4screen.sdk.A4S;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.dil.DilManager;
import com.dalnetix.drivesmart.gcm.GCMManager;
import com.dalnetix.drivesmart.gcm.NetworkChangeReceiver;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Notifications;
import com.dalnetix.drivesmart.model.Tip;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.recorder.DataLogger;
import com.dalnetix.drivesmart.social.SocialNetworks;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.termsConditions.TermsConditionsManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsBadges;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.webservices.SyncUtil;
import com.dalnetix.drivesmart.webservices.WebServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class Application extends android.app.Application implements LoginManager.LoginListener, Constants {

	public static final String USER_PREFERENCES = "UserPreferences";
	/**
	 * Density scale and screen width in pixels, both set once in onCreate from the display
	 * metrics.
	 */
	public static float displayDensity;
    public static int displayWidth;

	private static List<Tip> _tips;
	private static Context _context;
	private static Notifications _notifications;
	private static List<NotificationsListener> _notificationListeners;
	private static NetworkChangeReceiver.OnConnectionChanged connectionListener;
	private static InAppHandlerBroadcastReceiver inAppHandlerBroadcastReceiver;

	@Override
	public void onCreate() {

		super.onCreate();

		// Inside the A4S SDK's process none of the set-up below runs, so every static here stays
		// null in that process.
		if (!A4S.isInA4SProcess(this)) {
			// Must be set before anything touches Config, whose static initialiser reads resources
			// through getContext(); the first such use is the DEVELOPER_VERSION check below.
			_context = getApplicationContext();
			Ad4PushManager.getAd4PushManager(this);
			Log.d("ad4Push", "** Application Class **");
			ZentaTixCTagManager.sharedTCDemoTagManager().initZentatix(getApplicationContext());

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			displayWidth = metrics.widthPixels;
			displayDensity = metrics.density;

			AdTracker.trackEvent("app_created", "New app instance");

			// ZentaTix App Open event
			ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation",
					"App_event::::--Opening_app",
					"App_event::::--Abriendo_app",
					"open_app");

			_notifications = new Notifications();
			_notificationListeners = new ArrayList<>();


			if (Config.DEVELOPER_VERSION) {
				logFingerprint();
				getPublicKey();
			}

			AdTracker.initialize(_context);
			WebServices.initialize(_context, Config.SERVER_URL);
			SocialNetworks.initialize(_context);
			UtilsLanguage.initDefaultLanguage();

			// A user who is already logged in gets the same sync and push registration that
			// onLoginChanged gives after a login, because no login event will arrive for them.
			if (LoginManager.isUserLogged()) {
				userLoggedSync();
				GCMManager.registerId(_context);
			}

			this.loadTips();
			TermsConditionsManager.getTermsAndConditionsInstance().loadTermsAndPrivacy();
			// See when a user logs in or out of the application
			LoginManager.addListener(this);

			DataLogger.deleteUnusedFiles();
		}
	}

    /**
     * Logs the SHA-1 digest (Base64) and the MD5 digest (colon-separated hex) of each signing
     * certificate; any failure is swallowed.
     */
    private void logFingerprint() {
        try {

			final String packageName = getPackageName();
			final PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                byte[] hexBytes = signature.toByteArray();

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(hexBytes);
                final String sha = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] md5digest = digest.digest(hexBytes);
                String[] chars = new String[md5digest.length];
                for (int i = 0; i < md5digest.length; i++) {
                    // OR-ing in 0x100 keeps the leading zero: byte 0x0A gives "10a", which is
                    // trimmed to "0a".
                    chars[i] = Integer.toHexString(0x100 | (md5digest[i] & 0x00FF)).substring(1, 3);
                }
                final String md5 = TextUtils.join(":", chars);
                Log.e("PACKAGE:", packageName);
                Log.e("SHA:", sha);
                Log.e("MD5:", md5);
            }
        } catch (Exception e) {
            //ignore
        }
    }

	public static Context getContext() {
		return _context;
	}

	/**
	 * Needs the context set in onCreate; every call opens the same private preferences file.
	 */
	public static SharedPreferences getSharedPreferences() {
		return _context.getSharedPreferences(USER_PREFERENCES, Activity.MODE_PRIVATE);
	}

	public static List<Tip> getTips() {
		return _tips;
	}

	/**
	 * Null listeners are skipped, so setNotifications never calls a null.
	 */
	public static void addNotificationsListener(NotificationsListener listener) {
		if (listener != null) {
			_notificationListeners.add(listener);
		}
	}

	public static void removeNotificationsListener(NotificationsListener listener) {
		_notificationListeners.remove(listener);
	}

	public static Notifications getNotifications() {
		return _notifications;
	}

	/**
	 * Null becomes an empty Notifications, so getNotifications never returns null after a set;
	 * listeners are told in the order they were added.
	 */
	public static void setNotifications(Notifications notifications) {
		_notifications = notifications == null ? new Notifications() : notifications;
		for (NotificationsListener listener : _notificationListeners) {
			listener.onNotificationsChanged(_notifications);
		}
	}

	/**
	 * Only the five named densities map by exact value. DENSITY_TV and any other value, e.g. 640,
	 * give "hdpi".
	 */
	public static String getDensityName() {
		int dpi = _context.getResources().getDisplayMetrics().densityDpi;
		return dpi == DisplayMetrics.DENSITY_LOW 	? "ldpi" 	:
			   dpi == DisplayMetrics.DENSITY_MEDIUM ? "mdpi" 	:
			   dpi == DisplayMetrics.DENSITY_HIGH 	? "hdpi" 	:
			   dpi == DisplayMetrics.DENSITY_XHIGH 	? "xhdpi" 	:
			   dpi == DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" :
			   dpi == DisplayMetrics.DENSITY_TV ? "hdpi" :
			   "hdpi";
	}

	private void userLoggedSync() {
		SyncUtil.syncPendingTrips();
		SyncUtil.getPendingNotifications();

		UtilsBadges.checkUpdates();
	}

	/**
	 * Builds the list once per process, because _tips is static. Each id in R.array.tips names
	 * four resources: id "3" looks up tip_header_3, tip_image_3, tip_thumb_3 and tip_content_3,
	 * and getIdentifier gives 0 for any that does not exist.
	 */
	public void loadTips() {
		if (_tips == null) {
			_tips = new ArrayList<>();
			String pack = this.getPackageName();
			Resources res = this.getResources();
			String[] tipIds = _context.getResources().getStringArray(R.array.tips);
			for (String tipId : tipIds) {
				Tip tip = new Tip();
				tip.setId(tipId);
				tip.setTitleResourceId(res.getIdentifier("tip_header_" + tipId, "string", pack));
				tip.setImageResourceId(res.getIdentifier("tip_image_" + tipId, "drawable", pack));
				tip.setThumbResourceId(res.getIdentifier("tip_thumb_" + tipId, "drawable", pack));
				tip.setContentResourceId(res.getIdentifier("tip_content_" + tipId, "string", pack));
				_tips.add(tip);
			}
		}
	}

	public static void setConnectionListener(NetworkChangeReceiver.OnConnectionChanged listener) {
		connectionListener = listener;
	}

	public static NetworkChangeReceiver.OnConnectionChanged getConnectionListener() {
		return connectionListener;
	}

	@Override
	public void onLoginChanged(boolean logged) {
		if (logged) {
			UtilsLanguage.initDefaultLanguage();
			userLoggedSync();
			GCMManager.registerId(_context);
			DilManager.getDilManager(this).setUserId(Persistence.getUserProfile().getEmail());
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	public static InAppHandlerBroadcastReceiver getInAppHandlerBroadcastReceiver() {
		return inAppHandlerBroadcastReceiver;
	}

	public static void setInAppHandlerBroadcastReceiver(InAppHandlerBroadcastReceiver broadcastReceiver) {
		Log.d("a4s", "SETEAMOS LISTENER DE BROADCAST!");
		inAppHandlerBroadcastReceiver = broadcastReceiver;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies the locale stored in Persistence on each configuration change, in the main
		// process only.
		if (!A4S.isInA4SProcess(this)) {
			String locale = Persistence.getAppLocale();
			UtilsLanguage.setUserLanguage(locale);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (A4S.isInA4SProcess(this)) {
			// DO NOT CALL your application's onTerminate method!!!!!!!!!!!!!!!!!!!!!!!!
		}
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		if (A4S.isInA4SProcess(this)) {
			// DO NOT CALL your application's onLowMemory method!!!!!!!!!!!!!!!!!!!!!!!!
		}
	}


	/**
	 * Called only in developer builds. Reads the certificate from assets and logs its public key;
	 * errors are printed, not thrown.
	 */
	public void getPublicKey() {

		try {
			InputStream inputStream = _context.getAssets().open("AXADriveProd.der");
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate certificate = (X509Certificate) cf.generateCertificate(inputStream);
			PublicKey publicKey = certificate.getPublicKey();
			Log.d("public_key", publicKey.toString());
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}


	/****************************************************
	 *                    INTERFACES
	 ****************************************************/
	// UPDATE NOTIFICATIONS
	public interface NotificationsListener {
		void onNotificationsChanged(Notifications notifications);
	}
	public interface InAppHandlerBroadcastReceiver {
		void redirectToScreen(Object object);
	}
}
