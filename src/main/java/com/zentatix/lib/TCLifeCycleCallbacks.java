package com.zentatix.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Application.ActivityLifecycleCallbacks exists only from API level 14 (Ice Cream Sandwich).
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TCLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    Context applicationContext;
    /**
     * Activities started and not yet stopped: the app goes to the background only when this
     * falls back to 0.
     */
    int startedActivities = 0;

    public TCLifeCycleCallbacks(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Sent for every activity resume, so each resume triggers a restore of saved hits.
        Intent intent = new Intent("TCNotification: On Foreground");
        LocalBroadcastManager.getInstance(this.applicationContext).sendBroadcast(intent);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Sent only when the last started activity stops. When switching activities, the old one
        // stops after the new one has started, so no broadcast follows that foreground broadcast.
        if (--startedActivities == 0)
        {
            Intent intent = new Intent("TCNotification: On Background");
            LocalBroadcastManager.getInstance(this.applicationContext).sendBroadcast(intent);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }
}
