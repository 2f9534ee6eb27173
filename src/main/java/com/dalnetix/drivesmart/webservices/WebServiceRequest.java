/*
 * Runs the app's web-service calls on an AsyncTask and hands each result back through a
 * per-request callback. initialize must run first: it sets the static preferences, base URL and
 * token-refresh hook that every request and helper reads. startRequest either passes the request
 * to MockResponses, for service names starting with "-", or builds and executes the HTTP call off
 * the main thread in getServiceResult. The result comes back on the main thread to serviceUpdated.
 * On a token error it clears the stored token, asks the interface for a new one and re-sends the
 * same request. The session token and the ETags of downloaded terms and privacy files live in the
 * same preferences.
 */
package com.dalnetix.drivesmart.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.security.SSLSocketHelper;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsFile;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.webservices.WebServices.RequestType;
import com.dalnetix.drivesmart.webservices.WebServices.ServiceError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceRequest {

	private static final String	TAG			= "WebServiceRequest";
	/**
	 * All three statics are set by initialize. getToken, setToken and the ETag helpers dereference
	 * _preferences, so they need initialize to have run.
	 */
	private static SharedPreferences _preferences;
	private static String _serverUrl;

	private static WebServicesInterface _interface;
	/**
	 * serviceUpdated calls onNeedNewToken after a token error, passing a callback and the
	 * request's retry count. That callback re-sends the request unless it is answered with
	 * ServiceErrorAuthentication.
	 */
	public interface WebServicesInterface
	{
		void onNeedNewToken(WebServicesCallback callback, int retries);
	}

	public static void initialize(Context context, String serverUrl, WebServicesInterface webServicesInterface)
	{
		_preferences = context.getSharedPreferences("WebServicesPrefs", Context.MODE_PRIVATE);
		_serverUrl = serverUrl;
		_interface = webServicesInterface;
	}
	
	/**
	 * With no stored token, later requests send appId and languageId as params instead of a token
	 * header.
	 */
	public static void userLoggedOut() {
		setToken(null);
	}

	
	/**
	 * params may be null and is then replaced by an empty map. eTagFilename marks a conditional
	 * file download. Non-null data turns a POST into multipart. retries counts token refreshes for
	 * this request.
	 */
	public static class ServiceRequest
	{
		RequestType type;
		HashMap<String,String> params;
		String eTagFilename;
		WebServicesCallback callback;
		int retries = 0;
		byte[] data;

	}
	
	/**
	 * Holds the raw bytes for image replies or the parsed JSON for JSON replies, plus the error
	 * and the server's message when the JSON carries an error object.
	 */
	public static class ServiceResult
	{
		ServiceError error;
		String errorMessage;
		JSONObject json;
		byte[] response;
	}
	
	public interface WebServicesCallback {
		public void onWebServiceResponse(RequestType type, ServiceError error, byte[] response, JSONObject json);
	}
	
	public WebServiceRequest()
	{
	}
	
	/**
	 * Only the last task started by this instance is kept, so cancelRequest reaches only that one;
	 * mock requests never set it.
	 */
	private ServiceRequestAsyncTask task;
	
	public void startRequest(ServiceRequest request)
	{
		Log.d(TAG, "Starting new request: " + request.type);
		
		// Service names starting with "-" are answered by mock responses
		if (request.type.serviceName().startsWith("-"))
		{
			MockResponses.simulateService(request);
		}
		else
		{
			task = (ServiceRequestAsyncTask) new ServiceRequestAsyncTask().execute(request);
		}
	}
	
	public void cancelRequest()
	{
		if (task != null)
		{
			task.cancel(true);
		}
	}
	
	/**
	 * Inner, not static, so onPostExecute can call the outer instance's serviceUpdated, whose
	 * retry path calls startRequest again.
	 */
	public class ServiceRequestAsyncTask extends AsyncTask<WebServiceRequest.ServiceRequest, Void, WebServiceRequest.ServiceResult> {

		private ServiceRequest request;
		/**
		 * Set inside getServiceResult so onCancelled can abort a call that is already on the wire.
		 */
		private HttpUriRequest httpRequest;

		@Override
		protected ServiceResult doInBackground(ServiceRequest... params)
		{
			request = params[0];
			return getServiceResult(request);
		}

		@Override
		protected void onPostExecute(ServiceResult result) {

			// A deleted user ends the session here rather than entering the token-refresh path,
			// and no callback runs for this request.
			if (result.error == ServiceError.ServiceErrorTokenDoesntExist) {
				Log.d(TAG, "-- USER DELETED -- ==> Cerramos sesi\u00f3n");
				WebServicesUtil.hideConnectingDialog();
				LoginManager.logOut();
			} else {
				serviceUpdated(request, result);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();

			// httpRequest is still null if the task is cancelled before getServiceResult builds
			// it.
			if (httpRequest != null)
			{
				httpRequest.abort();
			}
		}

		private ServiceResult getServiceResult(ServiceRequest request)
		{
			ServiceResult serviceresult = new ServiceResult();

			try
			{
				if (request.params == null)
				{
					request.params = new HashMap<String, String>();
				}

				// Without a stored token the app identifies itself by appId and languageId. With
				// one, the token goes in a header below and these params are not added.
				String token = getToken();
				if (token == null || "".equals(token.trim())) {
					request.params.put("appId", Config.APP_ID);
					request.params.put("languageId", UtilsLanguage.getCurrentLanguageCode());
				}

				String url = _serverUrl + request.type.serviceName();
				
				// GET puts the params in the query string; POST sends them in the body.
				if (!request.type.usePost())
				{
					// paramsToUrl URL-encodes each value; the keys are plain names.
					url += paramsToUrl(request.params);
					Log.d(TAG, "Request url: " + url);
					httpRequest = new HttpGet(url);
				}
				else
				{
					Log.d(TAG, "Request url: " + url + ", params: " + request.params);
					HttpPost httpPost = new HttpPost(url);
                    // With image data the body is multipart: the bytes as part "image" with file
                    // name "userimage", then each param as a UTF-8 text part. Otherwise the params
                    // go as a URL-encoded UTF-8 form.
                    if(request.data != null) {
                        ByteArrayBody bab  = new ByteArrayBody(request.data, "userimage");
                        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                        reqEntity.addPart("image", bab);

                        for (Map.Entry<String, String> entry : request.params.entrySet()) {
                            reqEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName(HTTP.UTF_8)));
                        }

                        httpPost.setEntity(reqEntity);
                    }else {

                        // Add your data
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        for (Map.Entry<String, String> entry : request.params.entrySet()) {
                            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                        }
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    }

                    httpRequest = httpPost;
                }

				if (token != null && !"".equals(token.trim())) {
					httpRequest.addHeader("token", token);
				}

                HttpParams httpParameters = new BasicHttpParams();

                // The find-friends list gets 75 s to connect instead of 25 s. Every request waits
                // up to 25 s between incoming data.
                if(request.type == WebServices.RequestType.RequestTypeGetFindFriendsList) {
                    // Set the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 75000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT)
                    // in milliseconds which is the timeout for waiting for data.
                    int timeoutSocket = 25000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                }else{
                    // Set the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 25000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT)
                    // in milliseconds which is the timeout for waiting for data.
                    int timeoutSocket = 25000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                }

                // Only the prod environment registers https, on port 443 with the helper's SSL
                // factory; every environment registers plain http on port 80.
                SchemeRegistry registry = new SchemeRegistry();

                //Only register the SocketFactory for PROD
                if(Config.ENVIRONMENT.equalsIgnoreCase("prod")){
                    SSLSocketFactory sslConnectionFactory = SSLSocketHelper.newSslSocketFactory();
                    registry.register(new Scheme("https", sslConnectionFactory, 443));
                }

                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                // A fresh connection manager and client are built for each request, using the
                // timeouts chosen above.
                ClientConnectionManager mgr = new ThreadSafeClientConnManager(httpParameters, registry);
                HttpClient httpclient = new DefaultHttpClient(mgr, httpParameters);

				// For a conditional download the stored ETag of that file is sent as
				// If-None-Match, so the server can answer 304 when the local copy is current.
				String eTag = null;
				if (request.eTagFilename != null)
				{
					if (request.type == RequestType.RequestTypeGetTermsAndConditions)
					{
						eTag = getTermsETag(request.eTagFilename);
					}
					else if (request.type == RequestType.RequestTypeGetPrivacy)
					{
						eTag = getPrivacyETag(request.eTagFilename);
					}
					Log.d(TAG, request.eTagFilename + ": Current ETag=" + eTag);
					httpRequest.addHeader("If-None-Match", eTag);
				}

				HttpResponse httpResponse = httpclient.execute(httpRequest);
				HttpEntity entity = httpResponse.getEntity();

				// For terms and privacy the status decides. 404 and 304 both count as success with
				// nothing written. 200 writes the body to the file and stores the new ETag. Any
				// other code throws, which the outer catch reports as ServiceErrorConnection.
				if (request.type == RequestType.RequestTypeGetTermsAndConditions || request.type == RequestType.RequestTypeGetPrivacy) 
				{
					int responseCode = httpResponse.getStatusLine().getStatusCode();
					if (responseCode == HttpStatus.SC_NOT_FOUND)
					{
						Log.w(TAG, request.eTagFilename + ": Remote file not found");
						serviceresult.error = ServiceError.ServiceErrorNone;
					}
					else if (responseCode == HttpStatus.SC_NOT_MODIFIED)
					{
						Log.d(TAG, request.eTagFilename + ": Already up to date");
						serviceresult.error = ServiceError.ServiceErrorNone;
					}
					else if (responseCode == HttpStatus.SC_OK)
					{
						Log.d(TAG, request.eTagFilename + ": Updating...");
						if(request.type == RequestType.RequestTypeGetTermsAndConditions)
						{
							download("termsandconditions", request.eTagFilename, entity.getContent());
							
							// The new ETag is stored only after the file has been fully written,
							// so a failed download leaves the previous ETag in place.
							eTag = getRemoteETag(httpResponse);
							Log.d(TAG, request.eTagFilename + ": New ETag=" + eTag);

							updateTermsETag(request.eTagFilename, eTag);
						}
						else if(request.type == RequestType.RequestTypeGetPrivacy)
						{
							download("dataprivacy", request.eTagFilename, entity.getContent());

							eTag = getRemoteETag(httpResponse);
							Log.d(TAG, request.eTagFilename + ": New ETag=" + eTag);

							updatePrivacyETag(request.eTagFilename, eTag);
						}
						Log.d(TAG, request.eTagFilename + ": Updated");
						serviceresult.error = ServiceError.ServiceErrorNone;
					}
					else
					{
						throw new Exception(responseCode + " " + httpResponse.getStatusLine().getReasonPhrase());
					}
				} 
				else if(entity != null && entity.getContentType() != null)
				{
					String responseType = entity.getContentType().getValue();

					if (responseType.contains("image/"))
					{
						Log.d(TAG, request.type + ": Response is an image");

						try
						{
							serviceresult.response = EntityUtils.toByteArray(entity);
							serviceresult.error = ServiceError.ServiceErrorNone;

						}catch (Exception e)
						{
							Log.e(TAG, "WS error", e);
							serviceresult.error = ServiceError.ServiceErrorInvalidResponse;
						}
					}
					else if(responseType.contains("application/json"))
					{
						// Newline characters are removed before the text is logged and parsed.
						String result = EntityUtils.toString(entity, HTTP.UTF_8).replaceAll("\\n", "");
						Log.d(TAG, request.type + ": Response text: " + result);
						JSONObject jsonObject = new JSONObject(result);
						
						// A top-level "error" object takes precedence: its code is mapped by
						// ServiceError.getByCode, its message is kept, and json stays null.
						if (jsonObject.has("error")) {
							JSONObject errorObject = jsonObject.getJSONObject("error");
							serviceresult.error = ServiceError.getByCode(errorObject.getInt("code"));
							serviceresult.errorMessage = errorObject.getString("message");
						} else {
							serviceresult.json = jsonObject;
							serviceresult.error = ServiceError.ServiceErrorNone;
														
							// A successful reply carrying a token replaces the stored one. Later
							// requests send it as the token header.
							if (jsonObject.has("token")) {
								setToken(jsonObject.getString("token"));
							}
						}
					}
					else
					{
						String result = EntityUtils.toString(entity, HTTP.UTF_8).replaceAll("\\n", "");
						Log.d(TAG, request.type + ": Invalid response: " + result);

						serviceresult.error = ServiceError.ServiceErrorInvalidResponse; 
						Log.e(TAG, "WS error:" + serviceresult.error);
					}
				}
                else
                {
                    // With no entity or content type, a 200 status counts as success; for any
                    // other status the error field is left unset.
                    if (httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        serviceresult.error = ServiceError.ServiceErrorNone;
                    }
                }
			}
			catch (JSONException e)
			{
				Log.e(TAG, "WS error", e);

				serviceresult.error = ServiceError.ServiceErrorInvalidResponse;
			}
			catch (Exception e)
			{
				Log.e(TAG, "WS error", e);

				serviceresult.error = ServiceError.ServiceErrorConnection;
			}

			return serviceresult;
		}
	}

	/**
	 * Called from onPostExecute, so every callback below runs on the main thread.
	 */
	public void serviceUpdated(ServiceRequest request, ServiceResult result)
	{
		try
		{
			if (result != null)
			{
				if (result.error != ServiceError.ServiceErrorNone)
				{
					Log.w(TAG, "WS error: " + result.error);
				}

				boolean tokenError = (result.error == ServiceError.ServiceErrorTokenKO ||
						result.error == ServiceError.ServiceErrorTokenExpired ||
						result.error == ServiceError.ServiceErrorTokenDoesntExist ||
						result.error == ServiceError.ServiceErrorTokenNotProvided);

				// Si hay problemas de token, solicita uno nuevo.
				if (tokenError) {
					// The incremented count is passed to onNeedNewToken; it is the only bound on
					// repeated refreshes that is handed on.
					request.retries++;
					// Clearing the token first means the retried call sends appId and languageId
					// instead of the rejected token, unless a new token has been stored by then.
					setToken(null); // Borrar el token anterior, ya que es invalido
					Log.d(TAG, "Token error. Requesting new token...");
					_interface.onNeedNewToken(new WebServicesCallback() {
						@Override
						public void onWebServiceResponse(RequestType requestType, ServiceError error, byte[] response, JSONObject json) {
							if (error == WebServices.ServiceError.ServiceErrorAuthentication) {
								// Hay un error de autenticacion
								Log.w(TAG, "New token request failed!");
								if (request.callback != null) {
									request.callback.onWebServiceResponse(request.type, error, response, json);
								}
							}
							else {
								// El servicio de nuevo token ha tenido exito.
								// Se vuelve a intentar la llamada REST que fallo.
								Log.d(TAG, "New token obtained. Retrying original request...");
								// The same ServiceRequest object is re-sent, so its params,
								// including any appId and languageId added on the first try, and
								// its retries count carry over.
								startRequest(request);
							}
						}
					}, request.retries);
				}
				else if (request.callback != null)
				{
					if (result.error != ServiceError.ServiceErrorNone)
					{
						// Failures are logged with the service URL alone: the params may hold
						// credentials or personal data.
						String requestString = _serverUrl + request.type.serviceName();
						AdTracker.logError(result.error.toString(), result.errorMessage + ":" + requestString);
					}
					// The callback gets bytes for image replies and JSON for JSON replies; the
					// other field is null.
					request.callback.onWebServiceResponse(request.type, result.error, result.response, result.json);
				}
			}
			else
			{
				// A null result is reported to the callback as a generic error.
				result = new ServiceResult();
				result.error = ServiceError.ServiceErrorGenericError;
				request.callback.onWebServiceResponse(request.type, result.error, result.response, result.json);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Any exception while dispatching is also reported to the caller as a generic error,
			// through the same callback.
			result.error = ServiceError.ServiceErrorGenericError;
			request.callback.onWebServiceResponse(request.type, result.error, result.response, result.json);
		}
	}
	
	
	/**
	 * Joins entries in HashMap iteration order, e.g. {a=1, b=2} gives "?a=1&b=2" or "?b=2&a=1". Each
	 * value is URL-encoded, e.g. "a b&c" gives "a%20b%26c". An empty map yields just "?".
	 */
	private static String paramsToUrl(HashMap<String, String> params)
	{
		List<String> items = new ArrayList<String>();

		for (Map.Entry<String, String> entry : params.entrySet())
		{
			items.add(entry.getKey() + "=" + Uri.encode(entry.getValue()));
		}
		return "?" + TextUtils.join("&", items);
	}

	
	/**
	 * Null when no token has been stored, or after setToken(null).
	 */
	private static String getToken() {
		return _preferences.getString("token", null);
	}

	private static void setToken(String token) {
		// commit writes to disk synchronously. It is called from both the background task and the
		// main thread.
		_preferences.edit().putString("token", token).commit();
	}

	/**
	 * Copies the stream into UtilsFile.getFile(folderName, fileName) in 4096-byte chunks. Both
	 * streams are closed in finally and close errors are ignored, while read and write errors
	 * reach getServiceResult.
	 */
	private static void download(String folderName, String fileName, InputStream input) throws IOException {
		
		OutputStream output = null;
        try {
            output = new FileOutputStream(UtilsFile.getFile(folderName, fileName));
            int count;
            byte data[] = new byte[4096];
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
        }
	}
	
	/**
	 * Only the first ETag header is used. The method returns null when the header is absent, and
	 * that null is then stored as the file's ETag.
	 */
	private static String getRemoteETag(HttpResponse httpResponse) {
		Header[] etagHeader = httpResponse.getHeaders("ETag");
		String eTag = null;
		if (etagHeader != null && etagHeader.length > 0) {
			eTag = etagHeader[0].getValue();
		}
		return eTag;
	}

	/**
	 * Keys combine the document kind with the file name, so terms and privacy files of the same
	 * name keep separate ETags.
	 */
	private static String getTermsETag(String fileName) {
		return _preferences.getString("termsEtag_" + fileName, null);
	}

	private static void updateTermsETag(String fileName, String eTag) {
		_preferences.edit().putString("termsEtag_" + fileName, eTag).commit();
	}
	

	private static String getPrivacyETag(String fileName) {
		return _preferences.getString("privacyEtag_" + fileName, null);
	}

	/**
	 * Written only after a 200 download of the privacy file completes.
	 */
	private static void updatePrivacyETag(String fileName, String eTag) {
		_preferences.edit().putString("privacyEtag_" + fileName, eTag).commit();
	}
	

}
