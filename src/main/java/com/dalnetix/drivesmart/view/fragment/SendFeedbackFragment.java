/*
 * Collects free-text feedback, sends it through the web service layer and reports the outcome.
 * Tapping send checks the text field, shows a connecting dialog and starts the request with this
 * fragment as the callback. The response handler hides that dialog and the keyboard. It then
 * either confirms and navigates back, or shows a failure toast and stays on the screen.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsView;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import org.json.JSONObject;

public class SendFeedbackFragment extends SlideMenuFragment implements Constants, View.OnClickListener,
		WebServiceRequest.WebServicesCallback {
	
	@SuppressWarnings("unused")
	private final static String TAG = SendFeedbackFragment.class.getSimpleName();

	private EditText edit_response;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.sidemenu_feedback);
		View view = inflater.inflate(R.layout.fragment_send_feedback, null);
		view.findViewById(R.id.btn_send).setOnClickListener(this);
		edit_response=(EditText)view.findViewById(R.id.edit_response);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_send:
			// Empty text only shows a toast and sends nothing; whitespace-only text is not empty,
			// so it is sent.
			if(edit_response.getText().toString()!=null && !edit_response.getText().toString().equals("")){
				// The dialog opened here stays up until onWebServiceResponse hides it, whatever
				// the outcome.
				WebServicesUtil.showConnectingDialog(getActivity());
				WebServices.sendFeedback(getActivity(), edit_response.getText().toString(), this);
			}
			else{
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.feedback_empty_field), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}


	@Override
	public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] data, JSONObject jsonObject) {
		WebServicesUtil.hideConnectingDialog();
		UtilsView.hideKeyboard(getActivity(), edit_response);
		// Success requires the error to be exactly ServiceErrorNone; a null error counts as a
		// failure, so the user stays here and can retry.
		if(error != null && error == WebServices.ServiceError.ServiceErrorNone){
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.feedback_sent), Toast.LENGTH_SHORT).show();
			navigateBack();
		}
		else{
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cannot_send_feedback), Toast.LENGTH_SHORT).show();
		}	
	}
}
