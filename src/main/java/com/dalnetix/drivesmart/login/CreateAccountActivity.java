/*
 * Sign-up screen. It reads the email, the password and its confirmation, and the terms checkbox.
 * It validates them in a fixed priority order and shows only the first failure in a dialog. When
 * all checks pass, it shows a connecting dialog, builds a NewAccount with the current language and
 * the newsletter choice, keeps the credentials in fields inherited from LoginActivity, and calls
 * WebServices.createNewAccount with this activity as the callback. Tapping the terms text opens
 * LegalsActivity. Analytics events are sent when the screen opens, when the user leaves it with
 * back, and when the create button is tapped.
 */
package com.dalnetix.drivesmart.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ad4screen.sdk.Tag;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.NewAccount;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.util.UtilsLogin;
import com.dalnetix.drivesmart.util.UtilsView;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

/**
 * Activity to create an account for the app
 */
@Tag(name="CreateAccountActivity")
public class CreateAccountActivity extends LoginActivity implements Constants,
		View.OnClickListener {
	private static final String TAG = CreateAccountActivity.class
			.getSimpleName();

	private EditText txtEmail, txtPassword, txtConfirm;
    private CheckBox checkTerms;
    private CheckBox checkNewsletter;
    private TextView txtTerms;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdTracker.trackEvent("create_account", "Create account screen");

		getWindow().setBackgroundDrawable(null);
	    setContentView(R.layout.fragment_create_account);

	    // Set action bar title
	    ((TextView) findViewById(R.id.actionBarTitle)).setText(R.string.create_account_title_bar);


		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtConfirm = (EditText) findViewById(R.id.txtConfirm);
		checkTerms = (CheckBox) findViewById(R.id.checkTerms);
        txtTerms = (TextView) findViewById(R.id.txtTerms);
        checkNewsletter = (CheckBox) findViewById(R.id.checkNewsletter);

		findViewById(R.id.btnDirect).setOnClickListener(this);
		txtTerms.setOnClickListener(this);

		UtilsView.removeHintOnFocus(txtEmail);
		UtilsView.removeHintOnFocus(txtPassword);
		UtilsView.removeHintOnFocus(txtConfirm);
		UtilsView.underlineTextView(txtTerms);

		// The newsletter checkbox is treated as optional in the layout: findViewById returns null
		// when it is absent, and both this event and createAccountDirect then skip it. The value
		// sent here is the box's initial state, 1 or 0.
		if(checkNewsletter != null){
			ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Account::Sign-up::Create_account",
					"Cuenta::Registro::Crear_cuenta", "create_account_screen",
					checkNewsletter.isChecked() ? 1 : 0);
		}
	}



	@Override
	public void onBackPressed() {
		AdTracker.trackEvent("create_account_cancel", "maybe later");
		super.onBackPressed();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.btnDirect:
                // The navigation event below is sent after every tap, whether validation passed or
                // failed.
                createAccountDirect();

				ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation",
						"Account::Sign-up::Create_account--Create_my_account_button",
						"Cuenta::Registro::Crear_cuenta--Boton_crear_mi_cuenta",
						"create_account");

                break;

            case R.id.txtTerms:

                // LegalsActivity receives the title resource, folder and document name as extras.
                Intent intentTerms = new Intent(this, LegalsActivity.class);
                intentTerms.putExtra("titleId", R.string.settings_terms);
				intentTerms.putExtra("folderName", "termsandconditions");
                intentTerms.putExtra("name", "TermsAndConditions");

                startActivity(intentTerms);
                break;
		}
	}


	/**
	 * Validates the input values and if they are correct create an account
	 */
	private void createAccountDirect() {
		String email = txtEmail.getText().toString(), password = txtPassword
				.getText().toString(), confirmPassword = txtConfirm.getText()
				.toString();

		// The password rule check runs up front, but its result counts only after every other
		// check passes; the code treats a non-zero result as a string resource id.
		int errorId = -1, errorPassword = UtilsLogin.isCorrectPassword(
				password, true);

		// The first failing check wins. For example, an empty email together with mismatched
		// passwords shows only the required-email message.
		if (email.isEmpty()) {
			errorId = R.string.create_account_required_email;
		} else if (password.isEmpty()) {
			errorId = R.string.create_account_required_password;
		} else if (!WebServicesUtil.validateEmail(email)) {
			errorId = R.string.create_account_invalid_email;
		} else if (!password.equals(confirmPassword)) {
			errorId = R.string.create_account_passwords_dont_match;
        } else if (!checkTerms.isChecked()) {
            errorId = R.string.create_account_accept_terms;
		} else if (errorPassword != 0) {
			errorId = errorPassword;
		}

		// -1 is the "no error" marker, since every real error is a resource id.
		if (errorId == -1) {
			WebServicesUtil.showConnectingDialog(this);

			NewAccount newAccount = new NewAccount();
			newAccount.setUserName(email);
			newAccount.setLanguage(UtilsLanguage.getCurrentLanguageCode());

			if(checkNewsletter != null){
				newAccount.setNewsletter(checkNewsletter.isChecked());
			}

            newAccount.setPassword(password);
            // The credentials are copied into inherited fields before the request starts, so they
            // are set by the time the callback runs.
            userName = email; this.password = password;

			// Passes this activity as the listener, so the result comes back to the LoginActivity
			// code; the connecting dialog shown above stays up until that code handles it.
			WebServices.createNewAccount(newAccount, this);
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.general_error)
					.setMessage(errorId)
					.setPositiveButton(R.string.general_ok, null).show();
		}
	}
}
