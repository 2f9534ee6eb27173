/*
 * Holds UI helpers shared by the screens that call web services. One static ProgressDialog is kept
 * between show and hide, so any caller can dismiss a dialog another one started. Showing always
 * hides the tracked dialog first, so at most one is ever tracked. The alert maps each ServiceError
 * to a title and a message resource.
 */
package com.dalnetix.drivesmart.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Patterns;

import com.dalnetix.drivesmart.gu.R;

/**
 * The connecting dialog shown while a request runs, the e-mail check and the alert for a failed
 * request.
 */
public class WebServicesUtil {

    /**
     * The tracked dialog, or null; it keeps the context it was built with until it is hidden.
     */
    private static ProgressDialog connectingDialog;

    /**
     * Shows the single connecting dialog, replacing one still shown.
     */
    public static void showConnectingDialog(Context context) {
        // Hiding first means two quick calls leave one dialog on screen, not a stray one that
        // nothing can dismiss.
        hideConnectingDialog();
        connectingDialog = new ProgressDialog(context);
        connectingDialog.setMessage(context.getString(R.string.ws_connecting));
        // Not cancelable, so only hideConnectingDialog closes it; a caller that never hides it
        // leaves it up.
        connectingDialog.setCancelable(false);
        connectingDialog.show();
    }

    /**
     * Dismisses the connecting dialog if one is shown; nothing happens otherwise, also when its
     * activity is gone.
     */
    public static void hideConnectingDialog() {
        if (connectingDialog != null) {
            try {
                if (connectingDialog.isShowing()) {
                    connectingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // the dialog's window went away with its activity
            }
            // Cleared even when dismiss threw, so a later hide does nothing.
            connectingDialog = null;
        }
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows an alert with the message that fits the error.
     */
    public static void showAlertWithDefaultErrorMessage(Activity activity, WebServices.ServiceError error) {
        // Every case keeps this title except an unactivated account, which gets its own title and
        // message.
        int title = R.string.general_error;
        int message;
        switch (error) {
            case ServiceErrorConnection:
                message = R.string.ws_communication_error;
                break;
            case ServiceErrorServerError:
                message = R.string.ws_server_unavailable;
                break;
            case ServiceErrorAuthentication:
                message = R.string.ws_incorrenct_user_or_password;
                break;
            case ServiceErrorInvalidPassword:
                message = R.string.ws_incorrenct_password;
                break;
            case ServiceErrorExistingMail:
                message = R.string.create_account_error_email_in_use;
                break;
            case ServiceErrorEmailDoesNotExist:
            // A missing address and a malformed one get the same invalid-email message.
            case ServiceErrorInvalidEmail:
                message = R.string.login_invalid_email;
                break;
            case ServiceErrorAccountNoActivated:
                title = R.string.activate_account_title_popup;
                message = R.string.activate_account_message_popup;
                break;
            // Any other error, ServiceErrorNone included, shows the unknown-error text.
            default:
                message = R.string.ws_unknown_error;
                break;
        }
        // The OK button has no listener; it only closes the alert.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_ok, null)
                .show();
    }
}
