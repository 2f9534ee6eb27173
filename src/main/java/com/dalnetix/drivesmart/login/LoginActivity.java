/*
 * Sign-in screen offering email/password login, Facebook and Twitter login, password reset and
 * account creation. Every login path ends in WebServices.login, and the response comes back to
 * onWebServiceResponse. That method chains requests one after another: login or new account, then
 * (only for a user different from the stored one) a local data reset, account, experience, trips,
 * and finally the profile image. close() ends the chain: it hands the credentials to LoginManager
 * and finishes. For social logins the network name stands in as the user name and the access token
 * as the password. An authentication failure on a social login opens the accept-terms popup, which
 * creates the account.
 */
package com.dalnetix.drivesmart.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ad4screen.sdk.Tag;
import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.NewAccount;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserBadge;
import com.dalnetix.drivesmart.model.UserPoints;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.FileUtil;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.social.SocialNetwork;
import com.dalnetix.drivesmart.social.SocialNetworks;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsJSON;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.util.UtilsView;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import java.util.List;

import org.json.JSONObject;

@Tag(name="LoginActivity")
public class LoginActivity extends Activity implements Constants, View.OnClickListener, WebServiceRequest.WebServicesCallback, SocialNetwork.AccessTokenCallback
{
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText txtEmail;
    private EditText txtPassword;
    private TextView txtForgotPassword;
    private SocialNetwork social;
    /**
     * Stays null until a login or new-account response supplies it. close() persists the session
     * only when it is non-null.
     */
    private String userId;
    /**
     * userName and password carry the credentials across the async steps. For a social login they
     * hold the network name and the token.
     */
    protected String userName;
    protected String password;
    /**
     * remember keeps its default false and autoLogin its default true, and both go unchanged to
     * LoginManager.userLogged. Because autoLogin is true, a successful login here stays active
     * across restarts.
     */
    private boolean remember;
    private boolean autoLogin = true;
    private UserProfile user;
    /**
     * Lets onWebServiceResponse tell "no account yet for this social id" apart from a wrong email
     * password. Both arrive as ServiceErrorAuthentication.
     */
    private boolean socialLogin;
    
    // Accept Terms
    private AlertDialog alertAcceptTerms;
    /**
     * These views come from the accept-terms dialog layout. They are set once, when that dialog is
     * first built.
     */
    private CheckBox checkTerms;
    private CheckBox checkNewsletter;
    private Button acceptTermsOK;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        AdTracker.trackEvent("login", "Login screen");
        AdTracker.onActivityCreated(this);
        
		Ad4PushManager.getAd4PushManager((Application)getApplication()).setA4S(this);

        getWindow().setBackgroundDrawable(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_login);
        
        TextView actionBarTitle = (TextView)findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(R.string.login_sign_in);
        
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtPassword = (EditText)findViewById(R.id.txtPassword);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
        	txtEmail.setTextColor(getResources().getColor(R.color.text_black));
        	txtPassword.setTextColor(getResources().getColor(R.color.text_black));
        }
        
        txtForgotPassword = (TextView)findViewById(R.id.txtForgotPassword);
        
        findViewById(R.id.btnFacebook).setOnClickListener(this);
        findViewById(R.id.btnTwitter).setOnClickListener(this);
        findViewById(R.id.btnGoogle).setOnClickListener(this);
        findViewById(R.id.btnDirect).setOnClickListener(this);
        findViewById(R.id.btnCreateAccount).setOnClickListener(this);
        
        UtilsView.underlineTextView(txtForgotPassword);
        txtForgotPassword.setOnClickListener(this);
        
        if (!Config.DEVELOPER_VERSION)
        {
        	// Google+ login is only offered in developer builds.
        	findViewById(R.id.btnGoogle).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onStart()
    {
    	AdTracker.onActivityStart(this);
    	super.onStart();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
		Ad4PushManager.getAd4PushManager((com.dalnetix.drivesmart.Application)getApplication()).stopActivity(this);
    }    
    
    @Override
    protected void onStop()
    {
    	AdTracker.onActivityStop(this);
    	// Dismisses any connecting dialog still showing from a pending request once the screen is
    	// no longer visible.
    	WebServicesUtil.hideConnectingDialog();
    	super.onStop();
    }
    
    @Override
    public void onBackPressed()
    {
        AdTracker.trackEvent("login_cancel", "don't want to log in after all");
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Ad4PushManager.getAd4PushManager((Application)getApplication()).onResume(this);

        ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Account::Login::Sign-in_screen", "Cuenta::Login::Pantalla_iniciar_sesion", "signin_screen");
        
        // Covers returning to this screen after a login finished elsewhere, for example in
        // CreateAccountActivity. In that case userId is usually still null, so close() only
        // finishes without writing credentials again.
        if (LoginManager.isUserLogged())
        {
        	close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Social login flows deliver their result through onActivityResult. Forwarding it to the
    	// current network object leads to onAccessToken, onAccessTokenError or
    	// onAccessTokenCancelled.
    	if (social != null)
    	{
    		social.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnFacebook:
			AdTracker.trackEvent("login_facebook", "log in with facebook account");
            ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Account::Login::--Sign-in_Facebook_button", "Cuenta::Login::--Boton_iniciar_sesion_Facebook", "login_facebook");
			loginWithSocial(SocialNetworks.Network.facebook);
			break;
		case R.id.btnTwitter:
			AdTracker.trackEvent("login_twitter", "log in with twitter account");
            ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Account::Login::--Sign-in_Twitter_button", "Cuenta::Login::--Boton_iniciar_sesion_Twitter", "login_twitter");
			loginWithSocial(SocialNetworks.Network.twitter);
			break;
		case R.id.btnGoogle:
			AdTracker.trackEvent("login_google", "log in with Google+ account");
			loginWithSocial(SocialNetworks.Network.google);
			break;
		case R.id.btnDirect:
			AdTracker.trackEvent("login_email", "log in with email account");
            ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Account::Login::--Sign-in_Email_button", "Cuenta::Login::--Boton_iniciar_sesion_Email", "login_email");
			loginDirect();
			break;
		case R.id.txtForgotPassword:
			AdTracker.trackEvent("login_forgot_pwd", "forgot password");
			forgotPassword();
			break;
		case R.id.btnCreateAccount:
			AdTracker.trackEvent("create_account", "create account with user and password");
			startActivity(new Intent(this, CreateAccountActivity.class));
			break;
		// The view with this id lives in the accept-terms popup, not in this screen's layout.
		// showAcceptTermsPopup points its click listener here.
		case R.id.txtTerms:
			startActivity(new Intent(this, LegalsActivity.class).putExtra(LegalsActivity.KEY_TITLE_ID, R.string.settings_terms).putExtra(LegalsActivity.KEY_FOLDER_NAME, "termsandconditions").putExtra(LegalsActivity.KEY_NAME, "TermsAndConditions"));
			break;
		}
	}

	private void loginWithSocial(SocialNetworks.Network network)
	{
		// The connecting dialog is hidden again by the token error or cancel callbacks, by the
		// final error branch of onWebServiceResponse, or by onStop after close() finishes.
		WebServicesUtil.showConnectingDialog(this);
    	// Clearing the id means close() cannot save an id from an earlier attempt. socialLogin is
    	// set only once a token arrives, in onAccessToken.
    	userId = null;
    	social = SocialNetworks.getSocialNetwork(network, this);
    	social.getAccessToken(this);
	}
	
	private void loginDirect()
	{
    	userId = null;
    	socialLogin = false;
    	userName = txtEmail.getText().toString();
    	password = txtPassword.getText().toString();
    	
    	// -1 means no validation error was found. The checks run in order and the first failure
    	// wins: with both fields empty, only the "email required" message appears. Format
    	// validation happens only after both fields are non-empty.
    	int message = -1;
    	if (userName.isEmpty())
    	{
    		message = R.string.create_account_required_email;
    	}
    	else if (password.isEmpty())
    	{
    		message = R.string.create_account_required_password;
    	}
    	else if (WebServicesUtil.validateEmail(userName) == false)
    	{
    		message = R.string.create_account_invalid_email;
    	}
    	
    	if (message == -1)
    	{
	    	WebServicesUtil.showConnectingDialog(this);
	    	WebServices.login(userName, password, this, 0);
    	}
    	else
    	{
    		new AlertDialog.Builder(this)
    			.setTitle(R.string.general_error)
    			.setMessage(message)
    			.setPositiveButton(R.string.general_ok, null)
    			.show();
    	}
	}
	
	private void forgotPassword()
	{
		// The dialog has no layout of its own, so this EditText is its whole content.
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.login_forgot_password_email)
			.setView(input)
            .setNegativeButton(R.string.general_cancel_button, null)
            .setPositiveButton(R.string.general_send_button, null);
	        
		// The positive button is created with a null listener, and its real listener is attached
		// after show(). getButton returns null before show(). Attaching the listener directly also
		// stops the default dismiss, so an invalid email shows a toast and leaves the dialog open.
		final AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		// Opens the keyboard together with the dialog so the address field is ready for typing.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert.show();
		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Account::Login::Forgot_password_pop-up", "Cuenta::Login::Pop-up_contrase\u00f1a_olvidada", "forgot_password_popup");
        Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	String value = input.getText().toString();
            	if (WebServicesUtil.validateEmail(value))
            	{
            		WebServicesUtil.showConnectingDialog(LoginActivity.this);
            		WebServices.forgotPassword(value, LoginActivity.this);
	                alert.dismiss();
	                ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Account::Login::Forgot_password_pop-up--Send_button", "Cuenta::Login::Pop-up_contrase\u00f1a_olvidada--Boton_enviar", "forgot_password_send_button");
            	}
            	else
            	{
            		Toast.makeText(LoginActivity.this, R.string.login_invalid_email, Toast.LENGTH_SHORT).show();
            	}	
            }
        });
    	// Fires only when the dialog is cancelled, for example with the back key, since touches
    	// outside are disabled. The alert.dismiss() after a successful send does not trigger it.
    	alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
                ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Account::Login::Forgot_password_pop-up--Cancel_button", "Cuenta::Login::Pop-up_contrase\u00f1a_olvidada--Boton_cancelar", "forgot_password_cancel_button");
			}
		});
	}
	
	@Override
	public void onAccessToken(SocialNetworks.Network network, String token)
	{
		Log.d(TAG, "token !!");
		socialLogin = true;
		// The network name becomes the stored user name, and LoginManager.isLoggedWithSocial later
		// relies on it. The token is sent in the password slot of the same login request that
		// email users use.
		userName = network.toString();
		password = token;
		WebServicesUtil.showConnectingDialog(this);
		WebServices.login(userName, password, this, 0);
	}

	@Override
	public void onAccessTokenError(Exception e)
	{
		// Hides the dialog that loginWithSocial showed before asking for the token.
		WebServicesUtil.hideConnectingDialog();
		new AlertDialog.Builder(this)
			.setTitle(R.string.general_error)
			.setMessage(R.string.login_error_social_net)
			.setPositiveButton(R.string.general_ok, null)
			.show();
	}

	@Override
	public void onAccessTokenCancelled()
	{
		Log.d(TAG, "cancelled !!");
		WebServicesUtil.hideConnectingDialog();
	}
	
	@Override
	public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json)
	{
		// Responses for every request type this activity sends arrive here. Each success branch
		// issues the next request in the chain, so the steps always run in a fixed order.
		if (error == WebServices.ServiceError.ServiceErrorNone)
		{
			if (type == WebServices.RequestType.RequestTypeLogin || type == WebServices.RequestType.RequestTypeNewAccount)
			{
		    	// A new-account response also lands in this branch, so a freshly created social
		    	// account continues through the same sync chain.
		    	userId = UtilsJSON.getUserIdFromJSON(json);
		    	Log.d("loginTest", "type --> " + type + " ; userId --> " + userId);

				// if userId changed it is a different user, we must reset all the user data (trips, photo, etc. could belong to the precedent user)
		    	String lastUserId = LoginManager.getUserId();
		    	// Example: stored id "42" and response id "42" means the same user, so the screen
		    	// closes with no resync. No stored id, as on a first login, or a different id
		    	// means a new user and the full sync runs.
		    	boolean isNewUser = lastUserId == null || lastUserId.equals(userId) == false;
		    	
		    	if (isNewUser)
		    	{
			    	Log.d("loginTest", "is New User!");
			    	// Wipes the previous user's trips, photo and profile before fetching the new
			    	// user's data, so the two users' data never mix.
			    	Persistence.resetAllUserData();
			    	
			    	WebServices.getUserAccount(this);
		    	}
		    	else
		    	{
		    		close();
		    	}
			}
			else if (type == WebServices.RequestType.RequestTypeGetUserAccount)
			{
		    	// This step must come before the experience step, which calls user.setUserPoints
		    	// on this object.
		    	user = UtilsJSON.getUserProfileFromJSON(json);
		    	Persistence.saveUserProfile(user);
		    	if (UtilsLanguage.isMultiCountry())
		    	{
		    		// Example: account language "es" and current country code "MX" store "es_MX".
		    		// Without multiple countries, only "es" is stored.
		    		UtilsLanguage.setUserLanguage(user.getLanguage() + "_" + UtilsLanguage.getCurrentCountryCode());
		    	}
		    	else
		    	{
		    		UtilsLanguage.setUserLanguage(user.getLanguage());
		    	}
		    	
		    	WebServices.getUserExperience(this);
			}
			else if (type == WebServices.RequestType.RequestTypeGetUserExperience)
			{
		    	UserPoints points = UtilsJSON.getUserPointsFromJSON(json);
		    	// Reuses the profile from the account step and saves it again, now including the
		    	// points.
		    	user.setUserPoints(points);
		    	Persistence.saveUserProfile(user);
				
		    	List<UserBadge> badges = UtilsJSON.getUserBadgesFromJSON(json);
		    	Persistence.saveUserBadges(badges);

		    	WebServices.getUserTrips(this);
			}
			else if (type == WebServices.RequestType.RequestTypeGetUserTrips)
			{
		    	List<Trip> trips = UtilsJSON.getTripsFromJSON(json);
		    	Persistence.saveTrips(trips);
		    	
		    	WebServices.downloadImage(this);
			}
			else if (type == WebServices.RequestType.RequestTypeDownloadImage)
			{
		    	// The last step. close() then persists the login and finishes the screen.
		    	FileUtil.saveUserImage(response);
		    	close();
			}
			else if (type == WebServices.RequestType.RequestTypeForgotPassword)
			{
				// A password reset request changes no login state here. It only confirms that the
				// mail was requested.
				WebServicesUtil.hideConnectingDialog();
				new AlertDialog.Builder(this)
					.setTitle(R.string.login_forgot_password_request_sent)
					.setMessage(R.string.login_forgot_password_will_receive_mail)
					.setPositiveButton(R.string.general_ok, null)
					.show();
			}
		}
		else
		{
			// A user without a profile image still completes the login normally.
			if (type == WebServices.RequestType.RequestTypeDownloadImage && error == WebServices.ServiceError.ServiceErrorNoImageToDownload)
			{
		    	close();
			}
			else if (type == WebServices.RequestType.RequestTypeLogin && error == WebServices.ServiceError.ServiceErrorAuthentication && socialLogin == true)
			{
				WebServicesUtil.hideConnectingDialog();
				showAcceptTermsPopup();
			}
			else
			{
				WebServicesUtil.hideConnectingDialog();
				WebServicesUtil.showAlertWithDefaultErrorMessage(this, error);
				// Any other failure shows the default error and clears the session's password and
				// auto-login flag. A failed account creation leaves the stored login state as it
				// was.
				if (type != WebServices.RequestType.RequestTypeNewAccount)
				{
					LoginManager.logOut();
				}
			}
		}
	}
	
    private void showAcceptTermsPopup()
    {
    	// The dialog and its checkboxes are built once and reused. Later calls only show the same
    	// instance and reset the newsletter box.
    	if (alertAcceptTerms == null)
    	{
    		LayoutInflater inflater = LayoutInflater.from(this);
	    	View acceptTerms = inflater.inflate(R.layout.alert_accept_terms, null);
	    	TextView txtTerms = (TextView)acceptTerms.findViewById(R.id.txtTerms);
	    	checkTerms = (CheckBox)acceptTerms.findViewById(R.id.checkTerms);
	    	
	    	checkNewsletter = (CheckBox)acceptTerms.findViewById(R.id.checkNewsletter);
	    	
	    	UtilsView.underlineTextView(txtTerms);
	    	txtTerms.setOnClickListener(this);

	    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.create_account_accept_terms)
				.setView(acceptTerms)
	            .setNegativeButton(R.string.general_cancel_button, null)
	            .setPositiveButton(R.string.general_ok, null);
	    	
	    	alertAcceptTerms = builder.create();
	    	alertAcceptTerms.setCanceledOnTouchOutside(false);
    	}
    	
        alertAcceptTerms.show();

        // userName holds the network name set in onAccessToken. For Twitter the newsletter box is
        // hidden and unchecked, so the account is created with newsletter false. Other networks
        // default to checked.
        if (SocialNetworks.Network.twitter.toString().equals(userName))
        {
        	checkNewsletter.setChecked(false);
        	checkNewsletter.setVisibility(View.GONE);
        }
        else
        {
        	checkNewsletter.setChecked(true);
        	checkNewsletter.setVisibility(View.VISIBLE);
        }
        
        // The listener is attached once, after the first show(), because the button does not exist
        // before then. Attaching it directly keeps the dialog open when the terms box is
        // unchecked.
        if (acceptTermsOK == null)
        {
	        acceptTermsOK = alertAcceptTerms.getButton(AlertDialog.BUTTON_POSITIVE);
	        acceptTermsOK.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View view)
	            {
	            	if (checkTerms.isChecked())
	            	{
	            		NewAccount account = new NewAccount();
	            		// The new account is keyed by the network name and token captured in
	            		// onAccessToken.
	            		account.setSocialId(userName);
	            		account.setSocialToken(password);
	            		// Uses the device's current language code, not one chosen on this screen.
	            		account.setLanguage(UtilsLanguage.getCurrentLanguageCode());
	            		account.setNewsletter(checkNewsletter.isChecked());
	            		
	            		WebServicesUtil.showConnectingDialog(LoginActivity.this);
	            		WebServices.createNewAccount(account, LoginActivity.this);
	            		
		            	// The dialog closes only after the request is sent. Otherwise the toast
		            	// appears and the dialog stays up.
		            	alertAcceptTerms.dismiss();
	            	}
	            	else
	            	{
	            		Toast.makeText(LoginActivity.this, R.string.create_account_accept_terms, Toast.LENGTH_SHORT).show();
	            	}	
	            }
	        });
        }
    }
    
    private void close()
    {
    	Log.d("loginTest", "-- CLOSE --");
		// userId is set only by a successful login or new-account response in this instance. When
		// the screen closes from onResume without one, it finishes without writing credentials.
		if (userId != null)
		{
			LoginManager.userLogged(userId, userName, password, remember, autoLogin);
		}
		finish();
    }
}
