/*
 * Starts both legal-text downloads through one shared instance, which is also their callback.
 * loadTermsAndPrivacy fires two separate requests, and each answer arrives in onWebServiceResponse
 * tagged with its request type. Here only the type and the error are logged; data and json are not
 * used.
 */
package com.dalnetix.drivesmart.termsConditions;

import android.util.Log;

import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;

import org.json.JSONObject;

/**
 * Downloads the terms and conditions and the privacy policy for the current language. The web
 * service layer saves each text to its file and keeps its ETag, so an unchanged text (304) keeps
 * the stored file.
 */
public class TermsConditionsManager implements WebServiceRequest.WebServicesCallback {

	private static final String TAG = "termsConditions";

	private static TermsConditionsManager termsConditionsManager;

	/**
	 * Created on the first call and then kept, so every load reports to the same object.
	 */
	public static TermsConditionsManager getTermsAndConditionsInstance() {
		if (termsConditionsManager == null) {
			termsConditionsManager = new TermsConditionsManager();
		}
		return termsConditionsManager;
	}

	public void loadTermsAndPrivacy() {
		WebServices.getTermsAndConditions(this);
		WebServices.getPrivacy(this);
	}

	@Override
	public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] data, JSONObject json) {
		Log.d(TAG, type + " --> " + error);
	}
}
