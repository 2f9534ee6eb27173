package com.zentatix.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class TCContainerFactory {
    private int siteID;
    private int containerID;
    
    
    private Context applicationContext;
    private TCContainerConfiguration configuration;
    /**
     * This is set when a download request is broadcast. It is cleared by the download's answer,
     * even an empty or failed one, and by any parse, including one of saved or asset data.
     */
    private Boolean isFetchtingConfiguration;
    
    
    
    
    public TCContainerFactory(int siteID, int containerID, Context applicationContext) {
        this.siteID = siteID;
        this.containerID = containerID;
        this.applicationContext = applicationContext;
        // Containers from this factory are always fetched through the CDN URL.
        configuration = new TCContainerConfiguration(siteID, containerID, true);
        isFetchtingConfiguration = false;
    }

    /**
     * This only broadcasts the request. The response arrives elsewhere, and the flag stays set
     * until it is handed to containerForConfigurationString or a configuration is parsed.
     */
    public void reloadContainer() {
        TCLogger.getInstance().logMessage("Downloading container", Log.INFO);
        String containerURL = configuration.downloadURL();
        Intent notification = new Intent(TCConstants.kTCNotificationConfigurationRequest);
        notification.putExtra(TCConstants.kTCUserInfoURLKey, containerURL);
        notification.putExtra(TCConstants.kTCUserInfoRequestType, ""+ETCRequestType.CONFIGURATION.getValue());
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(notification);
        
        // A configuration download is now in progress.
        isFetchtingConfiguration = true;
    }
    
    
    
    
    /**
     * Download the configuration if the container is null
     * or should be updated. 
     * 
     * @param container the current container, may be null
     */
    private void downloadContainerIfNecessary(TCContainer container) {
        
        // Without any container, a download is always requested.
        if (container == null) {
            reloadContainer();
        }
        else {
            
            // Check if the configuration has to be updated:
            // reload it once its refresh frequency has elapsed since the last download.
            String key = String.format(Locale.US, TCConstants.kTCUserInfoLastDownloadTime, this.siteID, this.containerID);
            double frequency = container.frequency;
            double now = TCState.getInstance().getNow();
            // Nothing is stored before the first download (e.g. a container from the asset): that
            // counts as a download at time 0.
            String lastDownload = TCSharedPreferences.retrieveInfoFromSharedPreferences(key, applicationContext);
            double lastDownloadTime = lastDownload.isEmpty() ? 0 : Double.parseDouble(lastDownload);
            
            // For example, with frequency 3600, a last download at 1000 and now 4700, the gap is
            // 3700 > 3600, so a reload is requested.
            if (now - lastDownloadTime > frequency) {
                reloadContainer();
            }
            
        }
    }

    private TCContainer parseConfigurationData(String data) {
        // The flag is cleared before parsing, so a parse that returns null still clears it.
        isFetchtingConfiguration = false;
        return new TCParser(data).parse();
    }
    
    /**
     * @param configuration the downloaded configuration, null when the download failed
     */
    public void containerForConfigurationString(String configuration, ZentaTix TC) {
        
        // Any answer ends the download in progress, so a later defaultContainer requests it again.
        isFetchtingConfiguration = false;
        
        // Save if different from last time
        String key = String.format(Locale.US, TCConstants.kTCConfigurationLabel, this.siteID, this.containerID);
        String oldData = TCSharedPreferences.retrieveInfoFromSharedPreferences(key, applicationContext);
        // Identical data, as well as null or empty data, is ignored without parsing.
        if(!oldData.equals(configuration) && configuration != null && !configuration.equals("") ){
            TCContainer container = this.parseConfigurationData(configuration);
            
            // Save configuration to user default, set container on ZentaTix
            if(container != null){
                // The configuration is saved only after it parses to a container, so unparsable
                // data never replaces the stored copy.
                TCSharedPreferences.saveInfoToSharedPreferences(configuration, key, applicationContext);
                
                TCLogger.getInstance().logMessage("Configuration downloaded, setting container (" +
                                                                                                 this.siteID +
                                                                                                 " , " +
                                                                                                 this.containerID +
                                                                                                 ")", Log.INFO);
                
                // Log configuration
                String logConfiguration = configuration.replaceAll("\t", "\n");
                TCLogger.getInstance().logMessage(logConfiguration, Log.VERBOSE);
                TCLogger.getInstance().logMessage("Found "+container.tags.size()+" tags, OK", Log.INFO);
                
                
                // The container is set before the broadcast, so receivers of ContainerChanged see
                // the new container.
                TC.setContainer(container);
                Intent notification = new Intent(TCConstants.kTCNotificationContainerChanged);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(notification);
                
                // Save date of last update
                String now = String.valueOf(TCState.getInstance().getNow());
                String lastDownloadKey = String.format(Locale.US, TCConstants.kTCUserInfoLastDownloadTime, this.siteID, this.containerID);
                TCSharedPreferences.saveInfoToSharedPreferences(now, lastDownloadKey, applicationContext);
            }
        }
    }
    
    public TCContainer defaultContainer() {
        
        TCContainer container = null;
        // Check if there is some saved configuration from the UserDefault
        
        String confLabel = String.format(Locale.US, TCConstants.kTCConfigurationLabel, this.siteID, this.containerID);
        String savedConf = TCSharedPreferences.retrieveInfoFromSharedPreferences(confLabel, this.applicationContext);
        // A saved copy takes precedence over the bundled asset.
        if (savedConf != null && !savedConf.isEmpty()) {
            TCLogger.getInstance().logMessage("Loading container from user defaults", Log.INFO);
            container =  parseConfigurationData(savedConf);
        } else {
            
            //Check default configuration stored in the assets
            AssetManager assetManager = applicationContext.getAssets();
            BufferedReader fileReader = null;
            try {
                InputStream stream = assetManager.open(confLabel);
               fileReader = new BufferedReader(new InputStreamReader(stream));
                String defaultConf = "";
                String mLine = fileReader.readLine();
                while (mLine !=null){
                   // readLine strips line terminators, so the lines are joined with no separator.
                   defaultConf = defaultConf+mLine;
                   mLine = fileReader.readLine();
                }
                TCLogger.getInstance().logMessage("Loading container from default configuration", Log.INFO);
                container =  parseConfigurationData(defaultConf);
            } catch (FileNotFoundException exception) {
                TCLogger.getInstance().logMessage("No default configuration file: "+exception.getMessage(), Log.ASSERT);
            } catch (IOException exception) {
                TCLogger.getInstance().logMessage("Error loading configuration from file: "+exception.getMessage(), Log.ASSERT);
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        TCLogger.getInstance().logMessage("Error closing file: "+e.getMessage(), Log.ASSERT);
                    }
                }
            }
        }
        
        // Parsing saved or asset data above clears isFetchtingConfiguration. Null is therefore
        // returned here only when neither source gave data and a request is still pending. A
        // siteID of 0 skips any download.
        if (siteID != 0) {
            // While another request is already downloading the configuration, no container is returned;
            // otherwise the configuration is downloaded if missing or outdated.
            if (isFetchtingConfiguration) {
                container = null;
            } else {
                downloadContainerIfNecessary(container);
            }
        }
        
        return container;
    }

}
