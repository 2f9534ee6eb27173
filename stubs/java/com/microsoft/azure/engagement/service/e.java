// Stand-in for Azure Mobile Engagement's internal logger (service.e, not served here): b logs debug, c info.
package com.microsoft.azure.engagement.service;

import android.util.Log;

final class e {
    private static final String TAG = "engagement";

    void b(String message) {
        Log.d(TAG, message);
    }

    void c(String message) {
        Log.i(TAG, message);
    }
}
