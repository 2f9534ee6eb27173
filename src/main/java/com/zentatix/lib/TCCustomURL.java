/*
 * A singleton vendor that turns a hit's tag into a URL with a query string and hands it off as a
 * local broadcast rather than making the request itself. processHit builds the URL through
 * formattedCustomURLWithTag and formatParameter, broadcasts it and counts the hit in the inherited
 * sentHit.
 */
package com.zentatix.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TCCustomURL extends TCVendor {
    
    
    
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile TCCustomURL INSTANCE = null;
    private String ID = TCConstants.kTCVendorID_customURL;

    public static TCCustomURL getInstance(){
        if(INSTANCE == null){
            synchronized(TCCustomURL.class){
                if(INSTANCE == null){
                    INSTANCE = new TCCustomURL();
                }
            }
        }
        return INSTANCE;
    }
    
    
    
    
    private TCCustomURL() {
    }
    

    @Override
    protected void processHit(TCHit hit) {
        
        //Get our tag and check that it has a URL
        TCTag tag = hit.tag;
        // A null or empty URL drops the hit with an error log; nothing is broadcast and sentHit is
        // unchanged.
        if(tag.URL != null && !tag.URL.isEmpty()){
            
            String formattedURL = formattedCustomURLWithTag(tag);
            
                Intent httpRequest = new Intent(TCConstants.kTCNotificationHTTPRequest);
            httpRequest.putExtra(TCConstants.kTCUserInfoURLKey, formattedURL);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(httpRequest);
            
            sentHit++;
            
        }
        else
        {
            TCLogger.getInstance().logMessage("Error in TCCustomURL: onHitExecute: URL should not be nil or \"\"", Log.ERROR);
        }
        
        
    }
    
    
    /**
     * Parameters follow the tag's orderedKeys order, with "?" before the first and "&" between the
     * rest; e.g. URL "base" with a="x y" and b="" gives "base?a=x+y&b=". With no keys the URL is
     * returned unchanged.
     */
    public static String formattedCustomURLWithTag(TCTag tag) {
      
        
        String URL = tag.URL;
        ArrayList<String> orderedString = tag.dynamicStoreDelegate.orderedKeys;
        if(orderedString.size() > 0)
        {
            URL+= "?";
            for (int i = 0; i < orderedString.size(); i++) {
                
                String key = orderedString.get(i);
                String parValue = tag.get(key);
                if (i != 0) {
                    URL+= "&";
                }
                URL += formatParameter(key, parValue);
            }
        }
        
        return URL;
        
        
    }
    public static String formatParameter(String key,String parValue) {
        
        String ret = "";
        if(key != null && !key.isEmpty())
        {
            ret = key;
            // Only values are URL-encoded; keys go in unchanged.
            if (!TCConstants.kTCPredefinedVariable_EmptyVariableRemoveEqual.equals(parValue)) {
                try {
                    ret+=("=");
                    if(parValue != null && !parValue.isEmpty()){
                        //Try to encode to UTF-8 string.
                        ret  += URLEncoder.encode(parValue, "utf-8");
                    }
                }
                catch(Exception e) {
                    TCLogger.getInstance().logMessage("TCCustomURL: Error in encoding URL at: "+key, Log.ASSERT);
                    // An encoding failure drops the whole parameter, key included.
                    ret = "";
                }
            }
        }
        return ret;
    }

    
    @Override
    public void registerBroadcastReceiver(Context c) {
        // Registration runs only while appContext is null; once it is set, later calls do nothing.
        if(appContext == null){
            super.registerBroadcastReceiver(c);
            
            Intent i = new Intent(TCConstants.kTCNotificationVendorInit);
            LocalBroadcastManager.getInstance(c).sendBroadcast(i);
        }
    }

}
