// Stand-in for Azure Mobile Engagement's EngagementUtils (not served here): the application's manifest
// meta-data, never null.
package com.microsoft.azure.engagement.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class EngagementUtils {
    private EngagementUtils() {
    }

    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data
        }
        return new Bundle();
    }
}
