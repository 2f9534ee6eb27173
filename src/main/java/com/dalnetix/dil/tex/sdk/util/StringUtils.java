/*
 * Static helpers with no shared state: the device id, the time-zone offset, the OS and model
 * strings, and gzip of a UTF-8 string.
 */
package com.dalnetix.dil.tex.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Device descriptions sent with each data point, and the gzip used for the upload body.
 */
public class StringUtils {

    /**
     * @return the device's ANDROID_ID, which tells devices apart (the user is sent as client_id)
     */
    public static String getUid(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the device time zone's current offset from UTC, e.g. "+01:00" or "-05:30"
     */
    public static String getFormattedTZ() {
        // The offset includes any daylight saving in effect now; for a zone at UTC-05:30 it is
        // -19800000 ms, which gives -330 minutes.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // The sign is taken first and both parts come from the absolute value, so -330 becomes
        // '-', 5 and 30, giving "-05:30"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%c%02d:%02d", minutes < 0 ? '-' : '+',
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * @return e.g. "Android 5.1"
     */
    public static String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * @return maker and model, e.g. "samsung SM-G900F"
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * @return the UTF-8 bytes of data, gzipped
     */
    public static byte[] compress(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(data.getBytes("UTF-8"));
        // Closing finishes the gzip stream and writes its trailer; reading the bytes before this
        // would give an incomplete archive.
        gzip.close();
        return bytes.toByteArray();
    }
}
