/*
 * Wraps one GET described by a TCHTTPOperationInformation. Queue processing calls treatOperation,
 * which only passes the operation to TCNetworkManager. The manager later calls perform, which does
 * the blocking request and reports every outcome as a local broadcast carrying the URL, so
 * listeners never get a direct return value.
 */
package com.zentatix.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET of the network manager's queue: a configuration download or a hit.
 */
public class TCHTTPOperation extends TCQueueOperation {

    /**
     * Holds the URL and the request type that perform reads.
     */
    public TCHTTPOperationInformation informations;

    public TCHTTPOperation(TCHTTPOperationInformation informations) {
        this.informations = informations;
    }

    /**
     * Hands the request to the network manager's threads.
     */
    @Override
    public int treatOperation() {
        TCNetworkManager.getInstance().execute(this);
        // Returns 0 at once, before the request has run.
        return 0;
    }

    /**
     * Performs the GET and broadcasts the outcome: "Configuration Response" (content) or
     * "Configuration Error" for a configuration, "HTTP Request Sent" then "HTTP Response" or
     * "HTTP Request Error" for a hit.
     */
    void perform(Context context) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // The type decides which broadcast names are used and whether a sent notice goes out.
        boolean configuration = informations.type == TCHTTPOperationInformation.EType.CONFIGURATION_REQUEST;
        Intent result;
        try {
            // openConnection does not connect yet; getResponseCode below makes the connection.
            HttpURLConnection connection = (HttpURLConnection) new URL(informations.URL).openConnection();
            // Both connecting and each read are bounded, and a timeout ends in the error
            // broadcast.
            connection.setConnectTimeout(TCConstants.kTCNetworkDefaultTimeoutInMs);
            connection.setReadTimeout(TCConstants.kTCNetworkDefaultTimeoutInMs);
            if (!configuration) {
                // Sent before the response is awaited, so listeners see it even when the request
                // then fails.
                Intent sent = new Intent(TCConstants.kTCNotificationHTTPRequestSent);
                sent.putExtra(TCConstants.kTCUserInfoURLKey, informations.URL);
                broadcaster.sendBroadcast(sent);
            }
            int status = connection.getResponseCode();
            // Any status outside 2xx, such as 304 or 404, becomes an exception and takes the same
            // error path as a network failure.
            if (status < 200 || status >= 300) {
                throw new java.io.IOException("HTTP status " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // read blocks until at least one byte arrives or returns -1 at the end, so the loop
            // stops only when the body is complete.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            result = new Intent(configuration ? TCConstants.kTCNotificationConfigurationResponse : TCConstants.kTCNotificationHTTPResponse);
            // The body is decoded as UTF-8, whatever charset the server names.
            result.putExtra(TCConstants.kTCUserInfoContentKey, body.toString("UTF-8"));
        } catch (Exception e) {
            TCLogger.getInstance().logMessage("Error requesting " + informations.URL + ": " + e, Log.ERROR);
            result = new Intent(configuration ? TCConstants.kTCNotificationConfigurationError : TCConstants.kTCNotificationHTTPRequestError);
            result.putExtra(TCConstants.kTCUserInfoErrorKey, e.toString());
        }
        // Added on both outcomes so a listener can match each reply to its request.
        result.putExtra(TCConstants.kTCUserInfoURLKey, informations.URL);
        broadcaster.sendBroadcast(result);
    }
}
