package com.zentatix.lib;

import java.util.Locale;

public class TCContainerConfiguration {
    
    private int siteID;
    private int containerID;
    /**
     * This is a boxed Boolean, so a null value throws NullPointerException when downloadURL
     * unboxes it.
     */
    private Boolean useCDN;
    
    /**
     * Create a container configuration with the given container ID, site ID.
     * 
     * @param siteID {@link int}, the site ID. 
     * @param containerID {@link int}, the container parameter ID.
     * @param useCDN {@link Boolean}, use cdn or not. 
     */
    public TCContainerConfiguration(int siteID, int containerID, Boolean useCDN) {
        this.siteID = siteID;
        this.containerID = containerID;
        this.useCDN = useCDN;
    }

    
    /**
     * Locale.US keeps the formatted numbers in ASCII digits whatever the device locale is.
     */
    public String downloadURL() {
        String configurationURL;
        
        if (useCDN) {
            configurationURL = String.format(Locale.US, TCConstants.kTCConfigurationCDNURLStringFormat, siteID, containerID, TCState.getInstance().getRandomUnsignedInt());
        } else {
            configurationURL = String.format(Locale.US, TCConstants.kTCConfigurationURLStringFormat, siteID, containerID, TCState.getInstance().getRandomUnsignedInt());
        }
        
        return configurationURL;
    }
    
}
