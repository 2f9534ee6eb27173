package com.dalnetix.drivesmart.webservices;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.NewAccount;
import com.dalnetix.drivesmart.model.Person;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.util.UtilsApplication;
import com.dalnetix.drivesmart.util.UtilsDate;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.webservices.WebServiceRequest.WebServicesCallback;
import com.dalnetix.drivesmart.webservices.WebServiceRequest.WebServicesInterface;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Methods to do the requests to the server.<br/>
 * It builds the requests.<br/>
 * <br/>
 * You must initialize it with the method {@link WebServices#initialize(android.content.Context, String)}
 */
public class WebServices implements Constants {
    private static final String TAG = WebServices.class.getSimpleName();
    /**
     * The upper bound on the retries count accepted by onNeedNewToken; a count of 10 or more stops
     * the re-login.
     */
    private static final int MAXIMUM_RETRIES = 10;

    /**
     * The constant names are sent as they are by contentShared, so they are kept in lower case.
     */
    public enum ShareType {
        app, score, badge
    }

    /**
     * Enumeration of the requests types.
     */
    public enum RequestType {
        /**
         * The first argument chooses POST (true) or not (false). The second is the service name
         * and must match the server exactly, including case and any leading "-".
         */
        RequestTypeLogin(true,"login"),
        RequestTypeChangePassword(true,"changepassword"),
        RequestTypeForgotPassword(false,"forgottenpasword"),
        RequestTypeNewAccount(true,"newaccount"),
        RequestTypeUpdateAccount(true,"updateaccount"),
        RequestTypeUploadImage(true,"uploadimage"),
        RequestTypeDownloadImage(false,"downloadimage"),
        RequestTypeGetUserAccount(false,"getuseraccount"),
        RequestTypeGetUserExperience(false,"getUserExperience"),
        RequestTypeNewTrip(true,"newtrip"),
        RequestTypeDeleteTrip(true,"deletetrip"),
        RequestTypeSetTripData(true,"-updatetripdata"),
        RequestTypeGetTripData(false,"-getusertripsdata"),
        RequestTypeGetUserTrips(false,"getusertrips"),
        RequestTypeGetScoreTexts(false,"getRecommendationTexts"),
        RequestTypeGetFriendsList(false,"getFriendsList"),
        RequestTypeGetNewFriendRequests(false,"getNewFriendRequests"),
        RequestTypeGetFindFriendsList(true,"getFindFriendsList"),
        RequestTypeSendFriendRequest(true,"sendFriendRequest"),
        RequestTypeAcceptFriendRequest(true,"acceptFriendRequest"),
        RequestTypeGetTripPoints(false,"getTripExperiencePoints"),
        RequestTypeGetStoredTripPoints(false,"getStoredTripsExperiencePoints"),
        RequestTypeGetBadges(false,"getBadges2"),
        RequestTypeGetAllBadgesIds(false,"getAllBadgesIds"),
        RequestTypeGetNotifications(false,"getNotifications"),
        RequestTypeGetFriendProfile(false,"getFriendProfile"),
        RequestTypeUnfriend(true,"unfriendRequest"),
        RequestTypeUpdateDeviceData(true,"updateDeviceData"),
        RequestTypeContentShared(true,"share"),
        RequestTypeSearchFriendsByText(false, "searchuseraccount"),
        RequestTypeSendFeedback(true, "qualityfeedback/create"),
        RequestTypeGetAxaApps(true, "GetApplicationsList"),
        RequestTypeGetTermsAndConditions(true, "getTermsAndConditions"),
        RequestTypeGetPrivacy(true, "getPrivacy"),
        RequestTypeGetPopupVersion(false, "GetPopupVersion");

        private String serviceName;
        private boolean usePost;

        /**
         * Both values are fixed per constant and never change after construction.
         */
        RequestType(boolean usePost, String serviceName){
            this.usePost = usePost;
            this.serviceName=serviceName;
        }
        public String serviceName(){
            return serviceName;
        }

        public boolean usePost() {
            return usePost;
        }
    }

    /**
     * Initializes the library, must be called first
     *
     * @param context The context to catch some default behaviour (errorMessage, language...)
     * @param baseUrl The base url to the server
     */
    public static void initialize(Context context, final String baseUrl) {
        // The interface passed here is the only place where an expired or missing token leads to a
        // new login.
        WebServiceRequest.initialize(context, baseUrl, new WebServicesInterface() {

            @Override
            public void onNeedNewToken(WebServicesCallback callback, int retries) {
                // A request that needs a fresh token triggers a new login that carries the same
                // retries count. At MAXIMUM_RETRIES or above, no login is made. The caller instead
                // gets an authentication error reported as a login request, with null data and
                // extra data.
                if (retries < MAXIMUM_RETRIES) {
                    Log.d("retries", "RETRIES --> "+retries);
                    WebServices.login(callback, retries);
                } else {
                    Log.d("retries", "MAXIMUM NUMBER OF RETRIES COMPLETE!");
                    callback.onWebServiceResponse(RequestType.RequestTypeLogin, ServiceError.ServiceErrorAuthentication, null, null);
                }
            }
        });

        // The listener is added on every call, so calling initialize twice registers it twice.
        LoginManager.addListener(new LoginManager.LoginListener() {
            @Override
            public void onLoginChanged(boolean isLogged) {
                // Only a logout is handled here. A login leaves the request state untouched, and a
                // new token comes from the next login response.
                if (!isLogged) {
                    Log.d("loginTest", "WEBSERVICES --> User NOT Logged --> token = null");
                    WebServiceRequest.userLoggedOut();
                }
            }
        });
    }

    /**
     * Calls the login
     *
     * @param webServicesCallback The callback to get the response
     * @param retries             The number of retries
     * @return The request created
     */
    public static WebServiceRequest login(final WebServicesCallback webServicesCallback, int retries) {
        final String username = LoginManager.getUserName();
        final String pass = LoginManager.getUserPassword();
        // The stored credentials are read once, before the request starts. The check in the
        // callback uses those same values, even if the stored ones have changed in the meantime.
        return login(username, pass, new WebServicesCallback() {
            @Override
            public void onWebServiceResponse(RequestType requestType, ServiceError serviceError, byte[] data, JSONObject extraData) {
                // Null or empty stored credentials, or an authentication error from the server,
                // log the user out. This runs before the caller's callback, so the callback
                // already sees the logged-out state. Any other error, including a connection
                // error, keeps the user logged in.
                if (username == null || username.equals("") || pass == null || pass.equals("") || serviceError == ServiceError.ServiceErrorAuthentication) {
                    LoginManager.logOut();
                }
                // Every response is forwarded to the caller, whether it succeeded or failed.
                webServicesCallback.onWebServiceResponse(requestType, serviceError, data, extraData);
            }
        }, retries);
    }

    /**
     * Creates a new account in the server
     *
     * @param account         The account to create
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest createNewAccount(NewAccount account, WebServicesCallback webServicesCallback) {
        // The field order is fixed: user name, password, newsletter flag, language, social id,
        // social token. For example, a sign-up without a social network gives
        // "user|pass|true|en||". Reordering these values changes which field each position holds.
        String param = WebServices.getBase64Encoded(account.getUserName(), account.getPassword(), String.valueOf(account.isNewsletter()), account.getLanguage(), account.getSocialId(), account.getSocialToken());
        HashMap<String, String> params = new HashMap<>();
        params.put("data", param);
        // A country is sent only in multi-country builds, in lower case; for example, "GB" becomes
        // "gb".
        if (UtilsLanguage.isMultiCountry()) {
            params.put("country", UtilsLanguage.getCurrentCountryCode().toLowerCase());
        }
        return startRequest(RequestType.RequestTypeNewAccount, webServicesCallback, params, 0, null);
    }

    /**
     * Calls the login
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest login(String userName, String password, WebServicesCallback webServicesCallback, int retries) {
        HashMap<String, String> params = new HashMap<>();

        // Only the user name and password are encoded, as "user|pass". getFindFriendsList encodes
        // the same pair in the same way.
        params.put("data", WebServices.getBase64Encoded(userName, password));
        if (UtilsLanguage.isMultiCountry()) {
            params.put("country", UtilsLanguage.getCurrentCountryCode().toLowerCase());
        }
        // Login calls from outside the token refresh pass a retries count of their own. Every
        // other public request here starts at 0.
        return startRequest(RequestType.RequestTypeLogin, webServicesCallback, params, retries, null);
    }

    /**
     * Updates the account of the logged user
     *
     * @param newParams           The new account data
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest updateAccount(UserProfile newParams, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // HashMap accepts null values, so an unset profile field is stored as null rather than
        // being skipped.
        params.put("addressCity", newParams.getAddressCity());
        params.put("addressNumber", newParams.getAddressNumber());
        params.put("addressPostcode", newParams.getAddressPostcode());
        params.put("addressStreet", newParams.getAddressStreet());
        params.put("firstname", newParams.getFirstName());
        // Only the first two characters of the language are sent; for example, "en_GB" becomes
        // "en". A language shorter than two characters makes substring throw, and a null language
        // throws before the request starts.
        params.put("defaultlanguageid", newParams.getLanguage().substring(0,2));
        params.put("lastname", newParams.getLastName());
        params.put("newsletteract", String.valueOf(newParams.getNewsLetterUpdates()));
        params.put("phone", newParams.getPhone());
        params.put("vehiclebrand", newParams.getVehicleBrand());
        params.put("vehicleversion", newParams.getVehicleVersion());
        params.put("vehicletypeid", String.valueOf(newParams.getVehicleCombustion()));

        return startRequest(RequestType.RequestTypeUpdateAccount, webServicesCallback, params, 0, null);
    }

    /**
     * Changes the password of the user
     *
     * @param oldPassword         The current password of the user
     * @param newPassword         The new password of the user
     * @param userName            The username (email) of the user
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest changePassword(String oldPassword, String newPassword, String userName, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The encoded order is user name, old password, new password. This differs from the order
        // of the method's parameters.
        String param = WebServices.getBase64Encoded(userName, oldPassword, newPassword);
        params.put("data", param);
        return startRequest(RequestType.RequestTypeChangePassword, webServicesCallback, params, 0, null);
    }

    /**
     * Uploads the profile image of the user
     *
     * @param imageData           The image data to upload
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest uploadImage(byte[] imageData, WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeUploadImage, webServicesCallback, imageData, 0);
    }

    /**
     * Downloads the profile image of the user
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest downloadImage(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeDownloadImage, webServicesCallback, 0);
    }

    /**
     * Gets the user account data from the server
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getUserAccount(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeGetUserAccount, webServicesCallback, 0);
    }

    /**
     * Gets the experience points of a user
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getUserExperience(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeGetUserExperience, webServicesCallback, 0);
    }

    /**
     * Starts the process to change the password of an account
     *
     * @param email               The email of the user that you forgot the password
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest forgotPassword(String email, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        return startRequest(RequestType.RequestTypeForgotPassword, webServicesCallback, params, 0, null);
    }

    /**
     * Uploads the data of a new trip to the server
     *
     * @param trip            The trip to upload
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest newTrip(Trip trip, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // Concatenating with "" turns the id into its decimal string; for example, 42 becomes
        // "42".
        params.put("tripid", "" + trip.getId());
        params.put("datestart", UtilsDate.formatISO8601(trip.getStartDate()));
        params.put("dateend", UtilsDate.formatISO8601(trip.getEndDate()));
        params.put("globalscore", String.valueOf(trip.getScoreGlobal()));
        params.put("scorecornering", String.valueOf(trip.getScoreTurns()));
        params.put("scoreacceleration", String.valueOf(trip.getScoreAcceleration()));
        params.put("scorebreaking", String.valueOf(trip.getScoreBraking()));
        params.put("distance", String.valueOf(trip.getTotalDistance()));

        return startRequest(RequestType.RequestTypeNewTrip, webServicesCallback, params, 0, null);
    }

    /**
     * Deletes a specific trip
     *
     * @param trip                The trip to delete
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest deleteTrip(Trip trip, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The email comes from the login state at call time, not from the trip. If no user is
        // stored, the value put here is whatever getUserName returns.
        params.put("email", LoginManager.getUserName());
        params.put("tripid", "" + trip.getId());
        return startRequest(RequestType.RequestTypeDeleteTrip, webServicesCallback, params, 0, null);
    }

    /**
     * Uploads the movement data of the trip to the server
     *
     * @param trip                The trip to upload
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest setTripData(Trip trip, WebServicesCallback webServicesCallback) {
        //TODO JSON parameter
        return startRequest(RequestType.RequestTypeSetTripData, webServicesCallback, 0);
    }

    /**
     * Downloads the movement data of a trip from the server
     *
     * @param trip                The trip to download
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getTripData(Trip trip, WebServicesCallback webServicesCallback) {
        //TODO JSON parameter
        return startRequest(RequestType.RequestTypeGetTripData, webServicesCallback, 0);
    }

    /**
     * Gets the list of all the user trips in the server
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getUserTrips(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeGetUserTrips, webServicesCallback, 0);
    }

    /**
     * Gets the list of all the texts in the server
     *
     * @param date                The date to send to check if the list is updated
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getScoreTexts(Date date, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The date is sent in ISO 8601 form and passed as-is to UtilsDate.formatISO8601.
        params.put("lastupdated", UtilsDate.formatISO8601(date));
        return startRequest(RequestType.RequestTypeGetScoreTexts, webServicesCallback, params, 0, null);
    }

    /**
     * Gets the list of all the friends of the user in the server
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getFriendsList(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeGetFriendsList, webServicesCallback, 0);
    }

    /**
     * Gets the list of all the users to show in the friend tab
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getNewFriendRequests(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeGetNewFriendRequests, webServicesCallback, 0);
    }

    /**
     * Gets the list of all the users to show in the find friends tab
     *
     * @param email               The user email of the user
     * @param pass                The password of the user
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getFindFriendsList(String email, String pass, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("data", WebServices.getBase64Encoded(email, pass));
        return startRequest(RequestType.RequestTypeGetFindFriendsList, webServicesCallback, params, 0, null);
    }

    /**
     * Sends the friend request to some user
     *
     * @param friend              The friend to send the request
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest sendFriendRequest(Person friend, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", friend.getUserId());
        // The app id is added only when the application context exists and the resource is not
        // empty. Otherwise the friend request is sent with the user id alone.
        if (Application.getContext() != null) {
            String appId = Application.getContext().getResources().getString(R.string.app_id);
            if (!appId.isEmpty()) {
                Log.d("gcm", "appid --> " + appId);
                params.put("appId", appId);
            } else {
                Log.d("gcm", "appid IS NULL");
            }
        }
        return startRequest(RequestType.RequestTypeSendFriendRequest, webServicesCallback, params, 0, null);
    }

    /**
     * Searchs a user based on a string
     *
     * @param searchText          The string to search
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest searchFriendsRequest(String searchText, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("search", searchText);
        return startRequest(RequestType.RequestTypeSearchFriendsByText, webServicesCallback, params, 0, null);
    }

    /**
     * Accepts a friend request
     *
     * @param friend              The friend to send the request
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest acceptFriendRequest(Person friend, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", friend.getUserId());
        return startRequest(RequestType.RequestTypeAcceptFriendRequest, webServicesCallback, params, 0, null);
    }

    /**
     * Gets all the experience points for the tips of a trip
     *
     * @param trip                The trip to process
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getTripPoints(Trip trip, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("globalscore", String.valueOf(trip.getScoreGlobal()));
        params.put("scorecornering", String.valueOf(trip.getScoreTurns()));
        params.put("scoreacceleration", String.valueOf(trip.getScoreAcceleration()));
        params.put("scorebreaking", String.valueOf(trip.getScoreBraking()));
        params.put("distance", String.valueOf(trip.getTotalDistance()));
        params.put("tripid", "" + trip.getId());

        return startRequest(RequestType.RequestTypeGetTripPoints, webServicesCallback, params, 0, null);
    }

    /**
     * Gets all the experience points of an array of trips
     *
     * @param tripIds             The ids of the trips to get the experience points
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getStoredTripsPoints(long[] tripIds, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // Arrays.toString gives "[1, 2, 3]", and removing the spaces sends "[1,2,3]". An empty
        // array sends "[]" and a null array sends "null".
        params.put("ids", Arrays.toString(tripIds).replaceAll(" ", ""));
        return startRequest(RequestType.RequestTypeGetStoredTripPoints, webServicesCallback, params, 0, null);
    }

    /**
     * Gets some badges from the server for a list of ids
     *
     * @param idList              The list of ids to download
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getBadges(int[] idList, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // Same list format as the trip ids: {4, 7} is sent as "[4,7]". The density name goes with
        // the ids.
        params.put("ids", Arrays.toString(idList).replaceAll(" ", ""));
        params.put("density", Application.getDensityName());

        return startRequest(RequestType.RequestTypeGetBadges, webServicesCallback, params, 0, null);
    }

    /**
     * Gets the ids of all the available badges in the server
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getAllBadgesIds(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeGetAllBadgesIds, webServicesCallback, 0);
    }

    /**
     * Gets the list of notifications the user has received
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getNotifications(WebServicesCallback webServicesCallback) {
        return startRequest(RequestType.RequestTypeGetNotifications, webServicesCallback, 0);
    }

    /**
     * Gets the complete information of a specific friend profile
     *
     * @param friendId            The id of the friend to get the information
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getFriendProfile(String friendId, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("friendId", friendId);
        return startRequest(RequestType.RequestTypeGetFriendProfile, webServicesCallback, params, 0, null);
    }

    /**
     * Call to update the device data of the user
     *
     * @param gcmToken            The token received from the google cloud messaging
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest updateDeviceData(String gcmToken, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The device type is always the literal "Android", whatever the device.
        params.put("deviceType", "Android");
        Log.d(TAG, "deviceType --> Android");
        params.put("deviceToken", gcmToken);
        Log.d(TAG, "deviceToken --> " + gcmToken);
        return startRequest(RequestType.RequestTypeUpdateDeviceData, webServicesCallback, params, 0, null);
    }

    /**
     * Call to unfriend some user
     *
     * @param friend              The user to unfriend
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest unfriend(Person friend, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("friendId", friend.getUserId());
        Log.d("unfriend","friend.getUserId() --> "+friend.getUserId());
        return startRequest(RequestType.RequestTypeUnfriend, webServicesCallback, params, 0, null);
    }

    /**
     * Call when you share something
     *
     * @param shareType           The type of the share (app, score, badge)
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest contentShared(ShareType shareType, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The enum constant's name is the value sent, so renaming a ShareType constant changes
        // what the server receives.
        params.put("type", shareType.toString());
        return startRequest(RequestType.RequestTypeContentShared, webServicesCallback, params, 0, null);
    }

    /**
     * Call when you want to send a feedback to the server
     *
     * @param context             The context of the application
     * @param feedback            The feedback to be sent
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest sendFeedback(Context context, String feedback, WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        // The app id comes from Config, not from the string resource that sendFriendRequest uses.
        params.put("appId", Config.APP_ID);
        params.put("version", UtilsApplication.getAppOnlyVersion(context));
        params.put("device", "Android");
        params.put("text", feedback);

        return startRequest(RequestType.RequestTypeSendFeedback, webServicesCallback, params, 0, null);
    }

    /**
     * Gets the ads of all the AXA apps has available to the language selected
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getAxaApps(WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", Config.APP_ID);
        Log.d("getAxaApps","appId --> "+Config.APP_ID);
        params.put("language", UtilsLanguage.getCurrentLanguageCode());
        // The language code is read again for the log line, so it can differ from the value
        // already put into the parameters if it changes in between.
        Log.d("getAxaApps","language --> "+UtilsLanguage.getCurrentLanguageCode());
        Log.d("getAxaApps","country --> "+UtilsLanguage.getCurrentCountryCode());
        return startRequest(RequestType.RequestTypeGetAxaApps, webServicesCallback, params, 0, null);
    }

    /**
     * Gets the terms and conditions of the internal AXA apps
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getTermsAndConditions(WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", Config.APP_ID);
        Log.d("termsConditions", "appId --> " + Config.APP_ID);
        // The language is read once, so the parameter and the file name always use the same value.
        String lang=UtilsLanguage.getCurrentLanguageCode();
        params.put("language", lang);
        Log.d("termsConditions", "language --> " + lang);
        params.put("country", UtilsLanguage.getCountryByAppId());
        Log.d("termsConditions", "country --> " + UtilsLanguage.getCountryByAppId());

        // The file name depends on the current language, e.g. "TermsAndConditions_en.html".
        // Switching language therefore gives a different name.
        String eTagFilename = "TermsAndConditions_"+lang+".html";

        return startRequest(RequestType.RequestTypeGetTermsAndConditions, webServicesCallback, params, 0, eTagFilename);
    }

    /**
     * Gets the privacy policy of the internal AXA apps
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getPrivacy(WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", Config.APP_ID);
        Log.d("termsConditions", "appId --> " + Config.APP_ID);
        // Read once for the same reason as in getTermsAndConditions.
        String lang = UtilsLanguage.getCurrentLanguageCode();
        params.put("language", lang);
        Log.d("termsConditions", "language --> " + lang);
        params.put("country", UtilsLanguage.getCountryByAppId());
        Log.d("termsConditions", "country --> " + UtilsLanguage.getCountryByAppId());

        // Built like the terms file name, e.g. "DataPrivacy_fr.html", so each language has its own
        // name.
        String eTagFilename = "DataPrivacy_"+lang+".html";

        return startRequest(RequestType.RequestTypeGetPrivacy, webServicesCallback, params, 0, eTagFilename);
    }

    /**
     * Gets the popup version of the AXA applications
     *
     * @param webServicesCallback The callback to get the response
     * @return The request created
     */
    public static WebServiceRequest getPopupVersion(WebServicesCallback webServicesCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", Config.APP_ID);
        return startRequest(RequestType.RequestTypeGetPopupVersion, webServicesCallback, params, 0, null);
    }



    /**
     * A request that sends neither parameters nor a body and has no eTag file name.
     */
    private static WebServiceRequest startRequest(RequestType requestType, WebServicesCallback webServicesCallback, int retries) {
        return startRequest(requestType, webServicesCallback, null, null, retries, null);
    }

    /**
     * A request that sends parameters but no body.
     */
    private static WebServiceRequest startRequest(RequestType requestType, WebServicesCallback webServicesCallback, HashMap<String, String> params, int retries, String eTagFilename) {
        return startRequest(requestType, webServicesCallback, params, null, retries, eTagFilename);
    }

    /**
     * A request whose body is the raw bytes, with no parameters and no eTag file name.
     */
    private static WebServiceRequest startRequest(RequestType requestType, WebServicesCallback webServicesCallback, byte[] data, int retries) {
        return startRequest(requestType, webServicesCallback, null, data, retries, null);
    }

    /**
     * Every public call ends here. The request is started before it is returned, so the caller
     * gets a request that is already running. Both params and data may be null.
     */
    private static WebServiceRequest startRequest(RequestType requestType, WebServicesCallback webServicesCallback, HashMap<String, String> params, byte[] data, int retries, String eTagFilename) {
        WebServiceRequest.ServiceRequest serviceRequest = new WebServiceRequest.ServiceRequest();
        serviceRequest.type = requestType;
        serviceRequest.callback = webServicesCallback;
        serviceRequest.params = params;
        serviceRequest.data = data;
        serviceRequest.retries = retries;
        serviceRequest.eTagFilename = eTagFilename;
        WebServiceRequest request = new WebServiceRequest();
        request.startRequest(serviceRequest);
        return request;
    }

    /**
     * List of error codes that we can get in the response.
     */
    public enum ServiceError {
        /**
         * Codes 0 to 3 are local outcomes. The others are the numeric codes getByCode matches
         * against, so a code must not be changed without the server changing it too.
         */
        ServiceErrorNone(0),
        ServiceErrorConnection(1),
        ServiceErrorInvalidResponse(2),
        ServiceErrorRequestRunning(3),
        ServiceErrorServerError(500),
        ServiceErrorMissingParameter(4010),
        ServiceErrorAuthentication(4011),
        ServiceErrorAuthorization(4012),
        ServiceErrorTokenKO(4013),
        ServiceErrorTokenExpired(4014),
        ServiceErrorTokenNotProvided(4016),
        ServiceErrorTokenDoesntExist(4017),
        ServiceErrorAccessDenied(4018),
        ServiceErrorNoEntities(4019),
        ServiceErrorNoPeriod(4020),
        ServiceErrorExistingMail(4021),
        ServiceErrorExistingNick(4022),
        ServiceErrorInvalidLanguage(4023),
        ServiceErrorInvalidVehicleType(4024),
        ServiceErrorInvalidNewsletter(4025),
        ServiceErrorNoImageToDownload(4026),
        ServiceErrorInvalidStartDate(4027),
        ServiceErrorInvalidEndDate(4028),
        ServiceErrorInvalidGlobalScore(4029),
        ServiceErrorInvalidCornering(4030),
        ServiceErrorInvalidBraking(4031),
        ServiceErrorInvalidAccelerat(4032),
        ServiceErrorInvalidTagID(4033),
        ServiceErrorNoTripForUser(4034),
        ServiceErrorInvalidTripID(4035),
        ServiceErrorTripAlreadyExists(4036),
        ServiceErrorEmailDoesNotExist(4037),
        ServiceErrorInvalidTripData(4038),
        ServiceErrorMissingColor(4039),
        ServiceErrorGenericError(4040),
        ServiceErrorInvalidPassword(4041),
        ServiceErrorSavingDataError(4042),
        ServiceErrorUserNotFound(4043),
        ServiceErrorInvalidDistance(4044),
        ServiceErrorInvalidDate(4045),
        ServiceErrorInvalidEmail(4046),
        ServiceErrorInvalidParameter(4047),
        ServiceErrorInvalidSocialUser(4048),
        ServiceErrorMissingUserId(4057),
        ServiceErrorMissingAppId(4058),
        ServiceErrorIncorrectAppId(4059),
        ServiceErrorSocialNetworkError(4068),
        ServiceErrorInvalidParameters(4069),
        ServiceErrorAccountNoActivated(4081),
        ServiceErrorMissingDevice(4085),
        ServiceErrorMissingFeedbackText(4089);

        private int value;

        private ServiceError(int value) {
            this.value = value;
        }

        public int getCode() {
            return value;
        }

        /**
         * A linear scan over all constants. A code the enum does not know, including one the
         * server adds later, is reported as ServiceErrorInvalidResponse rather than null. Codes
         * must stay unique: if two constants share a code, the first one declared always wins.
         */
        public static ServiceError getByCode(int code) {
            for (ServiceError e : EnumSet.allOf(ServiceError.class)) {
                if (e.value == code) return e;
            }
            return ServiceErrorInvalidResponse;
        }
    }

    /**
     * Joins the values with "|" and Base64-encodes the result, so several fields travel as one
     * "data" parameter. A null value becomes an empty string, so each field keeps its position.
     * For example, ("a", null, "c") becomes "a||c". At least one value is required: with none, the
     * builder is empty and substring(0, -1) throws.
     */
    private static String getBase64Encoded(String... values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : values) {
            if (value == null) {
                value = "";
            }
            stringBuilder.append(value).append("|");
        }
        String aux = stringBuilder.toString();
        // Drops the single trailing "|" that the loop leaves after the last value, so "a|b|"
        // becomes "a|b".
        aux = aux.substring(0, aux.length() - 1);
        // Base64.DEFAULT breaks the output into lines and ends it with a newline. Removing every
        // "\n" makes the encoded value a single line, whatever the input length.
        return Base64.encodeToString(aux.getBytes(), Base64.DEFAULT).replaceAll("\n", "");
    }


}
