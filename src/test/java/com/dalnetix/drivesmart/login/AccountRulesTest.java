/*
 * Checks the rules and failure branches behind the account tasks: field checks on sign-up and
 * login that must stop before any request, an email already taken, the forgot-password address
 * checks, recovery from a missing or unknown token, a failed re-login, and the social terms popup.
 * It shares AccountJobsTest's helpers and the same order per test: server started once for the
 * class, a new process before each test, log-out after. Errors show either as a general_error
 * alert, found with alert and read with message, or as a toast, and each case asserts the exact
 * string resource shown.
 */
package com.dalnetix.drivesmart.login;

import static com.dalnetix.drivesmart.TestSupport.server;
import static com.dalnetix.drivesmart.TestSupport.settle;
import static com.dalnetix.drivesmart.TestSupport.waitUntil;
import static com.dalnetix.drivesmart.login.AccountJobsTest.alert;
import static com.dalnetix.drivesmart.login.AccountJobsTest.loginActivity;
import static com.dalnetix.drivesmart.login.AccountJobsTest.message;
import static com.dalnetix.drivesmart.login.AccountJobsTest.type;
import static com.dalnetix.drivesmart.login.AccountJobsTest.wsPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServices.ServiceError;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceHandler;
import standin.signin.SocialSignIn;

/** The checks and error branches the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void logOutForNextTest() {
        LoginManager.logOut();
    }

    @Test
    public void createAccountChecksEachFieldAndSendsNothing() throws Exception {
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // Each row is email, password, confirmation, terms ticked and expected message; each row
        // is meant to fail one check only, so the order of the checks in the activity decides
        // which message shows.
        Object[][] cases = {
                {"", "secret12", "secret12", true, R.string.create_account_required_email},
                {"rules@example.com", "", "", true, R.string.create_account_required_password},
                {"rules.example.com", "secret12", "secret12", true, R.string.create_account_invalid_email},
                {"rules@example.com", "secret12", "secret13", true, R.string.create_account_passwords_dont_match},
                {"rules@example.com", "secret12", "secret12", false, R.string.create_account_accept_terms},
                {"rules@example.com", "secret", "secret", true, R.string.create_account_check_password_format},
                {"rules@example.com", "abc1", "abc1", true, R.string.create_account_error_password_validation},
        };
        // One activity serves every row, so all fields and the checkbox are set anew each time.
        for (Object[] c : cases) {
            type(create, R.id.txtEmail, (String) c[0]);
            type(create, R.id.txtPassword, (String) c[1]);
            type(create, R.id.txtConfirm, (String) c[2]);
            ((CheckBox) create.findViewById(R.id.checkTerms)).setChecked((Boolean) c[3]);
            create.findViewById(R.id.btnDirect).performClick();
            AlertDialog error = alert(R.string.general_error);
            assertEquals(create.getString((Integer) c[4]), message(error));
            // Dismissing lets the next row's alert be found, since alert skips dialogs no longer
            // showing.
            error.dismiss();
        }
        // Lets any request the clicks might have queued run before checking that none reached the
        // server.
        settle();
        assertNull(server().webService.findUser("rules@example.com"));
        assertFalse(LoginManager.isUserLogged());
    }

    @Test
    public void signUpWithAnEmailInUseShowsItsMessage() throws Exception {
        server().webService.addUser("taken@example.com", "pass123", "Tia", "Taken");
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(create, R.id.txtEmail, "taken@example.com");
        type(create, R.id.txtPassword, "other123");
        type(create, R.id.txtConfirm, "other123");
        ((CheckBox) create.findViewById(R.id.checkTerms)).setChecked(true);
        create.findViewById(R.id.btnDirect).performClick();

        assertEquals(create.getString(R.string.create_account_error_email_in_use), message(alert(R.string.general_error)));
        assertFalse(LoginManager.isUserLogged());
        // The server keeps the first password, so the failed sign-up changed nothing.
        assertEquals("pass123", server().webService.findUser("taken@example.com").password);
    }

    @Test
    public void loginChecksTheFieldsAndRefusesAWrongPassword() throws Exception {
        server().webService.addUser("careful@example.com", "pass123", "Cara", "Careful");
        LoginActivity login = loginActivity();
        // Each pair matches by index the message in messages; the first three fail the field
        // checks, the last is well formed but has the wrong password.
        String[][] cases = {{"", "pass123"}, {"careful@example.com", ""}, {"careful.example.com", "pass123"}, {"careful@example.com", "wrong1"}};
        int[] messages = {R.string.create_account_required_email, R.string.create_account_required_password,
                R.string.create_account_invalid_email, R.string.ws_incorrenct_user_or_password};
        for (int i = 0; i < cases.length; i++) {
            type(login, R.id.txtEmail, cases[i][0]);
            type(login, R.id.txtPassword, cases[i][1]);
            login.findViewById(R.id.btnDirect).performClick();
            AlertDialog error = alert(R.string.general_error);
            assertEquals(login.getString(messages[i]), message(error));
            error.dismiss();
        }
        assertFalse(LoginManager.isUserLogged());
        // The login screen stays open after every failure.
        assertFalse(login.isFinishing());
        // The failure reaches the analytics tracker without the credentials.
        assertTrue(ShadowLog.getLogsForTag("AdTracker").stream().noneMatch(l -> l.msg.contains("data=")));
    }

    @Test
    public void forgotPasswordChecksTheAddressAndShowsTheServersError() throws Exception {
        LoginActivity login = loginActivity();
        login.findViewById(R.id.txtForgotPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The address field is kept to edit between the two attempts.
        EditText input = (EditText) Shadows.shadowOf(dialog).getView();

        input.setText("nobody.example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A malformed address gets a toast and keeps the dialog open.
        assertEquals(login.getString(R.string.login_invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        input.setText("nobody@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A well-formed unknown address reaches the server, whose refusal shows as an alert with
        // the invalid-email text.
        assertEquals(login.getString(R.string.login_invalid_email), message(alert(R.string.general_error)));
        // No reset was recorded for the unknown address.
        assertFalse(server().webService.passwordResets.contains("nobody@example.com"));
    }

    /**
     * The wait assumes the callback always passes a non-null error, ServiceErrorNone on success.
     */
    static ServiceError userAccount() throws InterruptedException {
        AtomicReference<ServiceError> error = new AtomicReference<>();
        WebServices.getUserAccount((type, e, response, json) -> error.set(e));
        waitUntil(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void tokenNotProvidedOrKoLogsInAgainAndAFailedLoginLogsOut() throws Exception {
        WebServiceHandler.User user = server().webService.addUser("tokens@example.com", "pass123", "Tom", "Token");
        TestSupport.logIn("tokens@example.com", "pass123");
        // A missing token and one the server never issued must both make the app log in again and
        // succeed.
        for (String token : new String[] {null, "unknown-token"}) {
            // commit writes synchronously so the next call reads the changed token; putString with
            // null removes the key.
            wsPrefs().edit().putString("token", token).commit();
            assertEquals(ServiceError.ServiceErrorNone, userAccount());
            assertTrue(LoginManager.isUserLogged());
        }

        // With the password changed on the server, the stored credentials fail, so the re-login
        // after the expiry is refused.
        user.password = "changed1";
        server().webService.expireTokens();
        // The refused re-login reaches the caller as an authentication error and logs the user
        // out.
        assertEquals(ServiceError.ServiceErrorAuthentication, userAccount());
        assertFalse(LoginManager.isUserLogged());
    }

    @Test
    public void socialTermsPopupNeedsTheTermsTickedAndHidesTheNewsletterForTwitter() throws Exception {
        // A new name on every run keeps the account unknown, so the terms popup appears.
        SocialSignIn.setUser("twitter", "carol" + System.nanoTime());
        LoginActivity login = loginActivity();
        login.findViewById(R.id.btnTwitter).performClick();
        AlertDialog terms = alert(R.string.create_account_accept_terms);
        // The newsletter box is hidden for this network.
        assertEquals(View.GONE, terms.findViewById(R.id.checkNewsletter).getVisibility());

        // Confirming without the terms ticked shows a toast and keeps the popup open.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(login.getString(R.string.create_account_accept_terms), ShadowToast.getTextOfLatestToast());
        assertTrue(terms.isShowing());
        assertFalse(LoginManager.isUserLogged());

        // Makes the next sign-in on that network fail with this message.
        SocialSignIn.setFailure("facebook", "no network");
        login.findViewById(R.id.btnFacebook).performClick();
        // The failure shows the general social-network error and not the text the network gave.
        assertEquals(login.getString(R.string.login_error_social_net), message(alert(R.string.general_error)));
    }
}
