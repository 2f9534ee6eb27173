/*
 * Runs each account task, sign-up, email login, token refresh, password reset, social sign-in,
 * legal texts and log-out, by clicking through the real activities, then checks the result both in
 * the app's stored state and on the server from TestSupport. The static helpers find started
 * activities, shown alerts and side-menu entries through Robolectric shadows. waitUntil polls
 * because web calls answer on other threads. The server starts once for the class before any app
 * instance, every test gets a new process through TestSupport.newProcess, and LoginManager.logOut
 * afterwards leaves the next test logged out. AccountRulesTest reuses these helpers.
 */
package com.dalnetix.drivesmart.login;

import static com.dalnetix.drivesmart.TestSupport.server;
import static com.dalnetix.drivesmart.TestSupport.settle;
import static com.dalnetix.drivesmart.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.persistence.FileUtil;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.MenuItem;
import com.dalnetix.drivesmart.util.UtilsFile;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.webservices.WebServices;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WebServiceHandler;
import standin.signin.SocialSignIn;

/** The account jobs of issue 6, each through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Before the first Application.onCreate, so its start requests reach the stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** LoginManager reads the login state once per process; the next test's app starts logged out. */
    @After
    public void logOutForNextTest() {
        LoginManager.logOut();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static LoginActivity loginActivity() {
        // setup runs create, start, resume and visible, so the views are ready to click.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The next activity started of that class (skipping others), or null. */
    static Intent started(Class<?> type) {
        Intent i;
        do {
            // Each call consumes one entry from the shadow's queue, so skipped activities are gone
            // for later calls too; null means the queue ran out.
            i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !type.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** Waits for the latest shown alert with that title (skipping the connecting dialog and others). */
    static AlertDialog alert(int title) throws InterruptedException {
        // A lambda cannot assign a local, so the match is kept in an AtomicReference.
        AtomicReference<AlertDialog> found = new AtomicReference<>();
        String text = RuntimeEnvironment.getApplication().getString(title);
        waitUntil(() -> {
            // Dismissed dialogs stay in the shown list, hence the isShowing check; the whole list
            // is scanned each poll and the last match wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
                    found.set((AlertDialog) d);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    static String message(AlertDialog d) {
        return String.valueOf(Shadows.shadowOf(d).getMessage());
    }

    static SharedPreferences wsPrefs() {
        // Mode 0 is MODE_PRIVATE; the token and the legal texts' ETags that the tests check are
        // read from this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("WebServicesPrefs", 0);
    }

    /** The side menu's position of the entry with that title, -1 when the menu doesn't show it. */
    static int menuPosition(Activity main, int title) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by title resource id, not by text, so the lookup holds in any
            // language.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitleResourceId() == title) {
                return i;
            }
        }
        return -1;
    }

    static boolean clickMenu(Activity main, int title) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        int i = menuPosition(main, title);
        // The row view comes from the adapter so the click carries a real row; performItemClick
        // returns true only when an item click listener is set, which callers assert.
        return list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static String loadedUrl(View root) {
        // Reads the URL last handed to the WebView with id webView under root, as Robolectric
        // recorded it; nothing is rendered.
        return Shadows.shadowOf((WebView) root.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void createAccountLogsTheNewUserIn() throws Exception {
        Activity main = TestSupport.launch();
        main.findViewById(R.id.btnSignUp).performClick();
        // The sign-up click only queues an intent; building CreateAccountActivity from it keeps
        // any extras it carries.
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, started(CreateAccountActivity.class)).setup().get();
        type(create, R.id.txtEmail, "new.user@example.com");
        type(create, R.id.txtPassword, "secret12");
        type(create, R.id.txtConfirm, "secret12");
        ((CheckBox) create.findViewById(R.id.checkTerms)).setChecked(true);
        // btnDirect submits the email sign-up; the activity finishes once the account exists and
        // the user is logged in.
        create.findViewById(R.id.btnDirect).performClick();
        waitUntil(create::isFinishing);

        // The server must now hold the user with exactly the typed password.
        WebServiceHandler.User user = server().webService.findUser("new.user@example.com");
        assertEquals("secret12", user.password);
        assertTrue(LoginManager.isUserLogged());
        // The stored user id is the server's numeric id as a string.
        assertEquals(String.valueOf(user.id), LoginManager.getUserId());
        assertEquals("new.user@example.com", LoginManager.getUserName());
        assertEquals("secret12", LoginManager.getUserPassword());
        // Lets the main activity update its menu after the login before looking for the log-out
        // entry.
        settle();
        assertTrue(menuPosition(main, R.string.sidemenu_logout) >= 0);
    }

    @Test
    public void loginWithEmailStoresProfilePointsBadgesTripsAndImage() throws Exception {
        // One trip, one badge and a three-byte image give every part of the login download
        // something to store.
        WebServiceHandler.User u = server().webService.addUser("driver@example.com", "pass123", "Dana", "Driver");
        WebServiceHandler.Trip t = new WebServiceHandler.Trip();
        t.id = 7;
        t.start = "2024-05-01T08:00:00+0000";
        t.end = "2024-05-01T08:30:00+0000";
        t.distance = 12000;
        t.global = 210;
        t.points = 190;
        u.trips.put(t.id, t);
        // Badges are keyed by badge id; the value is a time string, here the trip's end.
        u.badges.put(1, t.end);
        u.image = new byte[] {1, 2, 3};

        // The asserts below expect every part of the download stored once this returns.
        TestSupport.logIn("driver@example.com", "pass123");

        assertTrue(LoginManager.isUserLogged());
        assertEquals("Dana", Persistence.getUserProfile().getFirstName());
        // Expects 190, the trip's points field, and not its global of 210.
        assertEquals(190, Persistence.getUserProfile().getUserPoints().getPoints());
        assertEquals(1, Persistence.getUserBadges().get(0).getId());
        assertEquals(7, Persistence.getTripsByDate().get(0).getId());
        // The image file's length matches the three bytes set above.
        assertEquals(3, FileUtil.getUserImageFile().length());
        // The credentials go in the body, out of the URLs that access logs keep.
        assertFalse(server().accessLog.stream().anyMatch(r -> r.startsWith("GET /ws/3_0/login")));
    }

    @Test
    public void expiredTokenLogsInAgainAndRepeatsTheRequest() throws Exception {
        server().webService.addUser("refresh@example.com", "pass123", "Rita", "Refresh");
        TestSupport.logIn("refresh@example.com", "pass123");
        // Kept to compare with the token after the refresh.
        String oldToken = wsPrefs().getString("token", null);
        // The server now refuses every token it has issued, so the next call gets an expired-token
        // answer.
        server().webService.expireTokens();

        AtomicReference<WebServices.ServiceError> error = new AtomicReference<>();
        AtomicReference<JSONObject> json = new AtomicReference<>();
        // The callback's error and parsed JSON are both stored; the error is what ends the wait
        // below.
        WebServices.getUserAccount((type, e, response, j) -> { json.set(j); error.set(e); });
        // Any error value, ServiceErrorNone included, shows the callback has run.
        waitUntil(() -> error.get() != null);

        // None means the app logged in again and repeated the call without passing the expiry on
        // to the caller.
        assertEquals(WebServices.ServiceError.ServiceErrorNone, error.get());
        assertEquals("Rita", json.get().getString("firstname"));
        assertTrue(LoginManager.isUserLogged());
        // A new token has replaced the old one in the preferences.
        assertFalse(oldToken.equals(wsPrefs().getString("token", null)));
    }

    @Test
    public void forgotPasswordSendsTheRequest() throws Exception {
        server().webService.addUser("forgetful@example.com", "pass123", "Fred", "Forget");
        LoginActivity login = loginActivity();
        login.findViewById(R.id.txtForgotPassword).performClick();
        // The forgot-password link opens an alert whose custom view is a single EditText for the
        // address.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("forgetful@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // alert waits for the confirmation, since the request answers on another thread.
        assertEquals(login.getString(R.string.login_forgot_password_will_receive_mail), message(alert(R.string.login_forgot_password_request_sent)));
        // The server keeps the addresses it received reset requests for.
        assertTrue(server().webService.passwordResets.contains("forgetful@example.com"));
    }

    @Test
    public void socialSignInCreatesAnUnknownUserAndLogsAKnownOneIn() throws Exception {
        // The nanoTime suffix makes the social account new on every run, so the server does not
        // know it and sign-in must create it.
        SocialSignIn.setUser("facebook", "alice" + System.nanoTime());
        LoginActivity login = loginActivity();
        login.findViewById(R.id.btnFacebook).performClick();
        // An unknown social user must accept the terms in a popup before the account is created.
        AlertDialog terms = alert(R.string.create_account_accept_terms);
        ((CheckBox) terms.findViewById(R.id.checkTerms)).setChecked(true);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(login::isFinishing);

        // Finds the created user by the id the app stored.
        WebServiceHandler.User created = server().webService.findUser(Integer.parseInt(LoginManager.getUserId()));
        assertEquals("facebook", created.network);
        // For social accounts the app keeps the network's token as the password, and the server
        // saved the same token.
        assertEquals(LoginManager.getUserPassword(), created.socialToken);
        assertTrue(created.socialToken.startsWith("facebook-token-alice"));

        LoginManager.logOut();
        // The known user has no email or password, only a network and a token.
        WebServiceHandler.User known = server().webService.addUser(null, null, "Bob", "Google");
        known.network = "google";
        // The token is the one SocialSignIn will hand out for this user, so the server matches the
        // sign-in to this account.
        known.socialToken = SocialSignIn.tokenFor("google", "bob" + known.id);
        SocialSignIn.setUser("google", "bob" + known.id);
        LoginActivity again = loginActivity();
        // The button must be visible on a new login screen for the click to count.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnGoogle).getVisibility());
        again.findViewById(R.id.btnGoogle).performClick();
        waitUntil(again::isFinishing);
        assertEquals(String.valueOf(known.id), LoginManager.getUserId());
        // After a social login the stored user name is the network's name.
        assertEquals("google", LoginManager.getUserName());
    }

    @Test
    public void legalTextsAreDownloadedAtStartAndShown() throws Exception {
        // The legal files are saved under fixed names per language code.
        String lang = UtilsLanguage.getCurrentLanguageCode();
        File terms = UtilsFile.getFile("termsandconditions", "TermsAndConditions_" + lang + ".html");
        File privacy = UtilsFile.getFile("dataprivacy", "DataPrivacy_" + lang + ".html");
        // The app downloads both texts at start; a stored ETag for each file shows its download
        // finished.
        waitUntil(() -> wsPrefs().getString("termsEtag_" + terms.getName(), null) != null
                && wsPrefs().getString("privacyEtag_" + privacy.getName(), null) != null);
        assertTrue(UtilsFile.getStringFromFile(terms).contains("Terms and conditions"));
        assertTrue(UtilsFile.getStringFromFile(privacy).contains("Data privacy"));

        // unchanged on the server: 304, the stored file stays
        try (FileWriter w = new FileWriter(terms)) {
            // Overwrites the stored terms, so any new download would show.
            w.write("kept");
        }
        AtomicReference<WebServices.ServiceError> error = new AtomicReference<>();
        // Asks again; the server answers 304 for the stored ETag, and the app must leave the file
        // as it is.
        WebServices.getTermsAndConditions((type, e, response, json) -> error.set(e));
        waitUntil(() -> error.get() != null);
        // The expected text carries the trailing newline getStringFromFile returns; the word
        // written above proves nothing was downloaded.
        assertEquals("kept\n", UtilsFile.getStringFromFile(terms));

        UtilsLanguage.setCountry("hk"); // the text is saved under the language alone
        // login screen: the accept-terms popup's link
        SocialSignIn.setUser("twitter", "terms" + System.nanoTime());
        LoginActivity login = loginActivity();
        login.findViewById(R.id.btnTwitter).performClick();
        // Opens the terms link inside the accept-terms popup shown for a new social user.
        alert(R.string.create_account_accept_terms).findViewById(R.id.txtTerms).performClick();
        Activity legals = Robolectric.buildActivity(LegalsActivity.class, started(LegalsActivity.class)).setup().get();
        // The legal screen loads the stored file, so its URL ends in that file's path.
        assertTrue(loadedUrl(legals.getWindow().getDecorView()).endsWith(terms.getAbsolutePath()));
        // A mail link on a phone without a mail app does nothing.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = legals.findViewById(R.id.webView);
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // client must handle the missing mail app; true means it consumed the link.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com"));
        // Turns the check off again so later starts are only recorded.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // create account's link
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // The create-account screen's own terms link opens the same stored file.
        create.findViewById(R.id.txtTerms).performClick();
        legals = Robolectric.buildActivity(LegalsActivity.class, started(LegalsActivity.class)).setup().get();
        assertTrue(loadedUrl(legals.getWindow().getDecorView()).endsWith(terms.getAbsolutePath()));

        // Settings: terms and privacy
        FragmentActivity main = (FragmentActivity) TestSupport.launch();
        // Settings replaces the fragment in the content frame; settle lets the transaction run.
        assertTrue(clickMenu(main, R.string.sidemenu_settings));
        settle();
        content(main).findViewById(R.id.buttonTerms).performClick();
        settle();
        assertTrue(loadedUrl(content(main)).endsWith(terms.getAbsolutePath()));
        // Back returns to Settings so the privacy button is there to click.
        main.onBackPressed();
        settle();
        content(main).findViewById(R.id.buttonPrivacy).performClick();
        settle();
        assertTrue(loadedUrl(content(main)).endsWith(privacy.getAbsolutePath()));
    }

    static View content(FragmentActivity main) {
        // The view of the fragment now in the content frame; callers settle first so the
        // transaction has put it there.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void logOutFromTheMenu() throws Exception {
        server().webService.addUser("leaving@example.com", "pass123", "Lea", "Leaving");
        TestSupport.logIn("leaving@example.com", "pass123");
        Activity main = TestSupport.launch();
        started(LoginActivity.class); // drops the ones started before the log-out

        assertTrue(clickMenu(main, R.string.sidemenu_logout));
        // Log-out asks for confirmation; the positive button confirms.
        alert(R.string.logout_alert_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks the confirmation posted before the checks.
        ShadowLooper.idleMainLooper();

        assertFalse(LoginManager.isUserLogged());
        // The token is removed from the preferences.
        assertNull(wsPrefs().getString("token", null));
        // A login screen is started after log-out.
        assertNotNull(started(LoginActivity.class));
        // Nothing is kept that would log the user in again silently.
        assertNull(LoginManager.getUserPassword());
        assertFalse(LoginManager.getAutoLogin());
    }
}
