// Stand-in for the MobileAppTracker SDK (not served here): keeps what the app hands it and logs each
// measured session instead of sending it.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * init ignores its context, and the conversion key is stored but never read, so neither affects
 * the logged session.
 */
public class MobileAppTracker {
    private static MobileAppTracker instance;

    private final String advertiserId;
    private final String conversionKey;
    private String referralSource;
    private String googleAdvertisingId;
    private boolean limitAdTracking;

    private MobileAppTracker(String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId, conversionKey);
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        googleAdvertisingId = adId;
        limitAdTracking = isLATEnabled;
    }

    public void measureSession() {
        Log.d("MobileAppTracker", "session: advertiser=" + advertiserId + " referrer=" + referralSource
                + " adId=" + (limitAdTracking ? "limited" : googleAdvertisingId));
    }
}
