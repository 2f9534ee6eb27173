/*
 * Holds the library's shared fixed values: limits, storage key templates, local-broadcast action
 * names, validation regular expressions, placeholder tokens and URL templates. Templates
 * containing %d or %s are filled with String.format; in the shown code the configuration key,
 * download-time key and URL templates get the site ID and container ID, so each container keeps
 * its own saved configuration and download time. Notification strings serve as Intent actions, and
 * the user-info strings as the extra keys attached to those intents.
 */
package com.zentatix.lib;

public final class TCConstants {
    
    public static final int        kTCLocationUpdateIntervalInSeconds  = 10;

    public static final int        kTCNetworkDefaultTimeoutInMs      = 5000;
    public static final String     kTCZentaTixVersion            = "2.0.0";
    
    public static final String     kTCLogTag                         = "ZentaTix";
    public static final String     kTCDefaultLogFileName             = "logToFile";
    
    public static final String     kTCDefaultOfflineFileNameHits       = "offlineHits";
    public static final String     kTCDefaultOfflineFileNameHTTPOperations = "offlineHTTPOperations";
    /**
     * Contains two %d placeholders, so String.format must get two integer arguments; formatting it
     * with fewer throws MissingFormatArgumentException.
     */
    public static final String     kTCDefaultOfflineFileNameAppVars    = "offlineAppVars%d_%d";
    
    
    /**
     * Each visit key takes two integers through %d_%d, so every pair yields a separate stored
     * entry; e.g. 3 and 7 give "tc_last_pid_3_7".
     */
    public static final String     TC_LAST_PID                     = "tc_last_pid_%d_%d";
    public static final String     TC_NUMBER_VISITS                = "tc_number_visits_%d_%d";
    public static final String     TC_DATE_FIRST_VISIT             = "tc_date_first_visit_%d_%d";
    public static final String     TC_DATE_LAST_VISIT              = "tc_date_last_visit_%d_%d";
    public static final String     TC_DATE_CURRENT_VISIT           = "tc_date_current_visit_%d_%d";
    
    public static final String     kTCSharedPreferencesName           = "MySharedPreferencesTC";
    
    /**
     * Same token as kTCPredefinedVariable_IP. TCDispatchOperation looks a waiting-condition name
     * up in TCState and writes the result into every tag value equal to that name, so a tag value
     * of "#IP#" becomes the current IP string.
     */
    public static final String     kTCWaitingConditionIP = "#IP#";
    
    public static final String     kTCWaitingConditionGPSLatitude = "#TC_LATITUDE#";
    public static final String     kTCWaitingConditionGPSLongitude = "#TC_LONGITUDE#";
   
    
    
    /**
     * These are Intent action strings sent through LocalBroadcastManager; receivers match actions
     * by exact string equality, so changing a value disconnects the senders from the receivers.
     */
    public static final String     kTCNotificationOrientationChanged          = "TCNotification: Orientation Changed";
    public static final String     kTCNotificationOrientationLandscape         = "TCNotification: Orientation Landscape";
    public static final String     kTCNotificationOrientationPortrait          = "TCNotification: Orientation Portrait";
    
    public static final String     kTCNotificationHitExecute                   = "TCNotification: Hit Execute";
    public static final String     kTCNotificationHitSent                      = "TCNotification: Hit Sent";
    
    public static final String     kTCNotificationInternetChanged              = "TCNotification: Internet Changed";
    public static final String     kTCNotificationInternetUp                   = "TCNotification: Internet Up";
    public static final String     kTCNotificationInternetDown             = "TCNotification: Internet Down";
    
    /**
     * Broadcast with no extras after containerForConfigurationString has installed a newly parsed
     * container on ZentaTix.
     */
    public static final String     kTCNotificationContainerChanged         = "TCNotification: Container Changed";
    public static final String     kTCNotificationContainerFound           = "TCNotification: Container Found";
    
    public static final String     kTCNotificationVendorFound              = "TCNotification: Vendor Found";
    public static final String     kTCNotificationVendorCreated            = "TCNotification: Vendor Created";
    /**
     * TCCustomURL sends this only when its receiver is registered while appContext is still null.
     */
    public static final String     kTCNotificationVendorInit               = "TCNotification: Vendor Init";
    public static final String     kTCNotificationVendorError              = "TCNotification: Vendor Error";
    
    public static final String     kTCNotificationConfigurationError       = "TCNotification: Configuration Error";
    /**
     * reloadContainer broadcasts this action with the download URL under kTCUserInfoURLKey and the
     * request type under kTCUserInfoRequestType.
     */
    public static final String     kTCNotificationConfigurationRequest     = "TCNotification: Configuration Request";
    public static final String     kTCNotificationConfigurationResponse    = "TCNotification: Configuration Response";
    public static final String     kTCNotificationUnknown                  = "TCNotification: Unknown notification";
    public static final String     kTCNotificationAbstractMethodNotImplemented  = "TCNotification: Abstract Method not implemented";
    
    /**
     * TCCustomURL broadcasts this action with the formatted hit URL under kTCUserInfoURLKey.
     */
    public static final String     kTCNotificationHTTPRequest              = "TCNotification: HTTP Request";
    public static final String     kTCNotificationHTTPRequestSent          = "TCNotification: HTTP Request Sent";
    public static final String     kTCNotificationHTTPResponse             = "TCNotification: HTTP Response";
    public static final String     kTCNotificationHTTPRequestError         = "TCNotification: HTTP Request Error";
    
    public static final String     kTCNotificationBatteryAvailable         = "TCNotification: Battery Available";
    public static final String     kTCNotificationLowBattery               = "TCNotification: Low Battery";
    public static final String     kTCNotificationIPAvailable              = "TCNotification: IP Available";
    public static final String     kTCNotificationLocationAvailable        = "TCNotification: LocationAvailable";
    public static final String     kTCNotificationLocationUnavailable      = "TCNotification: LocationUnavailable";
    public static final String     kTCNotificationOnBackground             = "TCNotification: On Background";
    public static final String     kTCNotificationOnForeground             = "TCNotification: On Foreground";
    public static final String     kTCNotificationStartedUsingRadio        = "TCNotification: Started sending data";
    public static final String     kTCNotificationStoppedUsingRadio        = "TCNotification: Stopped sending data";
    
    
    /**
     * Only uppercase hex digits in 8-4-4-4-12 groups match, so a lowercase UUID string does not.
     */
    public static final String     kTCRegexpUUID                           = "[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}";
    /**
     * Width and height of one to four digits each, e.g. "1080x1920"; a five-digit side fails.
     */
    public static final String     kTCRegexpScreenResolution               = "[0-9]{1,4}x[0-9]{1,4}";
    /**
     * "2.0.0" (the kTCZentaTixVersion value) and "10.4" match; a bare "2" does not, since at least
     * one dot group is required.
     */
    public static final String     kTCRegexpSoftwareVersion                = "[0-9]+[.][0-9]+([.][0-9]+)*";
    /**
     * Two or more lowercase letters, an underscore, then two or more uppercase letters, e.g.
     * "en_US".
     */
    public static final String     kTCRegexpLocaleLanguage                 = "[a-z]{2,}_[A-Z]{2,}";
    /**
     * Checks only the dotted shape, four groups of one to three digits, not the numeric range of
     * each group.
     */
    public static final String     kTCPattern_IP                           = "([0-9]{1,3}[.]){3}[0-9]{1,3}";
    public static final String     kTCRegexpNumber                         = "^[0-9]+$";
    
    // PREDEFINED VARIABLES
    public static final String kTCPredefinedVariable_TimestampLastVisit        = "#TC_NAV_TIMESTAMP_LAST_VISIT#";
    /**
     * Tokens are wrapped in # characters; when one is used as a waiting condition, a tag value
     * must equal the whole token before TCDispatchOperation replaces it.
     */
    public static final String kTCPredefinedVariable_TimestampFirstVisit       = "#TC_NAV_TIMESTAMP_FIRST_VISIT#";
    public static final String kTCPredefinedVariable_TimestampCurrentVisit     = "#TC_NAV_TIMESTAMP_CURRENT_VISIT#";
    public static final String kTCPredefinedVariable_NumberVisit               = "#TC_NAV_NUMBER_VISITS#";
    public static final String kTCPredefinedVariable_VisitorID                 = "#TC_NAV_VISITOR_ID#";
    public static final String kTCPredefinedVariable_CurrentCall               = "#TC_NAV_TIMESTAMP_CURRENT_CALL#";
    public static final String kTCPredefinedVariable_Now                       = "#TC_NOW#";
    public static final String kTCPredefinedVariable_Random                    = "#RAND#";
    public static final String kTCPredefinedVariable_Latitude                  = "#TC_LATITUDE#";
    public static final String kTCPredefinedVariable_Longitude                 = "#TC_LONGITUDE#";
    public static final String kTCPredefinedVariable_Empty                     = "#EMPTY#";
    /**
     * formatParameter emits the key alone when its value equals this token, e.g. key "debug" gives
     * "debug" instead of "debug=".
     */
    public static final String kTCPredefinedVariable_EmptyVariableRemoveEqual  = "#TC_EMPTY_VARIABLE_REMOVE_EQUAL#";
    public static final String kTCPredefinedVariable_IP                        = "#IP#";
    public static final String kTCPredefinedVariable_UserAgent                 = "#TC_USER_AGENT#";
    public static final String kTCPredefinedVariable_Manufacturer              = "#TC_MANUFACTURER#";
    public static final String kTCPredefinedVariable_Model                     = "#TC_LOCAL_MODEL#";
    public static final String kTCPredefinedVariable_SystemName                = "#TC_LOCAL_SYSNAME#";
    public static final String kTCPredefinedVariable_SystemVersion             = "#TC_LOCAL_SYSVERSION#";
    public static final String kTCPredefinedVariable_LocalLanguage             = "#TC_LOCAL_LANGUAGE#";
    public static final String kTCPredefinedVariable_LocalLanguageGA           = "#TC_LOCAL_LANGUAGE_GA#";
    public static final String kTCPredefinedVariable_Charset                   = "#TC_LOCAL_CHARSET#";
    /**
     * Holds the same token as kTCPredefinedVariable_Charset, so either constant matches the same
     * text.
     */
    public static final String kTCPredefinedVariable_Encoding                  = "#TC_LOCAL_CHARSET#";
    public static final String kTCPredefinedVariable_CurrencyCode              = "#TC_CURRENCY_CODE#";
    public static final String kTCPredefinedVariable_UniqueID                  = "#TC_LOCAL_UNIQUEID#";
    public static final String kTCPredefinedVariable_LocalConnexion            = "#TC_LOCAL_CONNEXION#";
    public static final String kTCPredefinedVariable_LocalAppVersion           = "#TC_LOCAL_APPVERSION#";
    public static final String kTCPredefinedVariable_ScreenResolution          = "#TC_LOCAL_SCREEN#";
    public static final String kTCPredefinedVariable_LimitUserTrackingEnabled  = "#TC_LIMIT_USER_TRACKING_ENABLED#";
    public static final String kTCPredefinedVariable_ZentaTixVersion       = "#TC_ZENTATIX_VERSION#";
    public static final String kTCPredefinedVariable_ApplicationBuild          = "#TC_APPLICATION_BUILD#";
    public static final String kTCPredefinedVariable_ApplicationVersion        = "#TC_APPLICATION_VERSION#";
    public static final String kTCPredefinedVariable_IDFA                      = "#TC_IDFA#";
    public static final String kTCPredefinedVariable_IDFV                      = "#TC_IDFV#";
    
    // User default key
    public static final String kTCUserDefaultsKey_UniqueID                = "tc_unique_id";
    /**
     * Filled with the site ID, then the container ID. TCContainerFactory stores
     * String.valueOf(getNow()) here after a successful parse, and reloads once now minus this
     * value exceeds the container frequency; a missing value is read as 0.
     */
    public static final String kTCUserInfoLastDownloadTime                   = "ContainerLastDownloadTime_%d_%d";
    
    
    
    public static final int kTCQueueMaxSize                = 2000;
    public static final int kTCQqueueMaxLifetime           = 200000;
    
    public static final String kTCUserInfoDataKey                  = "data";
    public static final String kTCUserInfoErrorKey                 = "error";
    public static final String kTCUserInfoContentKey               = "content";
    public static final String kTCUserInfoResponseKey              = "HTTPURLResponse";
    public static final String kTCUserInfoRequestID                = "ID";
    /**
     * reloadContainer stores the type as a String built from
     * ETCRequestType.CONFIGURATION.getValue(), not as an int extra, so a reader must use
     * getStringExtra.
     */
    public static final String kTCUserInfoRequestType              = "RequestType";
    public static final String kTCUserInfoURLKey                   = "url";
    public static final String kTCUserInfoShouldBeLogged           = "ShouldBeLogged";
    
    
    public static final int    kTCCorePoolSize                      = 3;
    
    public static final String kTCUserInfoBatchingSize              = "Number of hit to be sent";

    
    
    /**
     * Constructor. Do not use.
     */
    private TCConstants() {
        
    }
    
    
    
    
    /**
     * Vendor IDs are three fields joined by "|"; kTCVendorID_customURL is the ID field value in
     * TCCustomURL.
     */
    public static final String kTCVendorID_unknownVendor = "unknownVendor|0.0|generic";
    public static final String kTCVendorID_customURL = "customURL|1.0|generic";
    
    
    
    public static final int kTCDefaultSamplingFrequency  = 1000;
    
    /**
     * Placeholders in order are %d, %d, %s, %d, %d, %d; String.format throws
     * IllegalFormatConversionException when an argument's type does not fit its slot.
     */
    public static final String kTCSamplingURLStringFormat = "http://redirect%d.tagvendor.example/utils/hit.php?id=%d&version=%s&frequency=%d&site=%d&rand=%d";
    
    /**
     * TCContainerConfiguration.downloadURL fills both configuration templates with site ID,
     * container ID and TCState's random unsigned int, in that order, using Locale.US so the digits
     * stay ASCII. The factory always builds its configuration with the CDN form.
     */
    public static final String kTCConfigurationURLStringFormat = "https://redirect%d.tagvendor.example/utils/getAppXMLConf.php?c=%d&r=%d";
    public static final String kTCConfigurationCDNURLStringFormat = "https://cdn.tagvendor.example/mobile/%d/%d.xml?r=%d";
    /**
     * One formatted label, e.g. "TCConf_12_3" for site 12 and container 3, is both the
     * shared-preferences key for the saved configuration text and the asset file name read when
     * nothing is saved.
     */
    public static final String kTCConfigurationLabel = "TCConf_%d_%d";
    
    
    
}
