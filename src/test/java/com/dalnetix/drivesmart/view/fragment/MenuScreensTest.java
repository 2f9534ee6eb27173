/*
 * Opens the Tips, Help, Feedback and developer screens from the side menu. Each is checked through
 * its views and, where it applies, the server's stored feedback, SharedPreferences, the
 * notification manager and the intents started. Every test assigns activity first, because text
 * and click both read it. click settles after each click, so fragment transactions and posted work
 * are done before the next assertion.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Tip;
import com.dalnetix.drivesmart.persistence.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Tips, Help, Feedback and the developer screen, each opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Set at the start of each test; null until then.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        TestSupport.settle();
    }

    @Test
    public void tipsListTheTipsWithThumbAndHeaderAndATipOpensWithImageAndText() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        Screens.openMenu(activity, R.string.sidemenu_tips);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // One row for each entry in the tips resource array.
        assertEquals(activity.getResources().obtainTypedArray(R.array.tips).length(), list.getAdapter().getCount());
        Tip tip = (Tip) list.getAdapter().getItem(1);
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(tip.getTitleResourceId()), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());

        // Clicks row 1, the same tip read above, so its title and content can be compared.
        list.performItemClick(row, 1, 1);
        TestSupport.settle();

        assertTrue(Screens.screen(activity) instanceof TipFragment);
        assertEquals(activity.getString(tip.getTitleResourceId()), text(R.id.txtHeader));
        assertEquals(activity.getString(tip.getContentResourceId()), text(R.id.txtContent));
        assertNotNull(((ImageView) activity.findViewById(R.id.imgImage)).getDrawable());
    }

    @Test
    public void helpEntriesOpenTheirPagesFromTheAssets() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        Screens.openMenu(activity, R.string.sidemenu_help);
        int[] buttons = {R.id.btnHelpDrivesmart, R.id.btnHelpAnalysis, R.id.btnHelpLevels};
        // Paired by index with buttons: the help page each button must load.
        String[] pages = {"what_is_drivesmart", "driving_analysis", "points_levels"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(Screens.screen(activity) instanceof HtmlFragment);
            // No page for en_<country> in the assets: the page without a language suffix.
            assertEquals("file:///android_asset/help/" + pages[i] + ".html",
                    shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
            // Going back returns to the help menu, so the next button is on screen.
            activity.onBackPressed();
            TestSupport.settle();
        }
    }

    @Test
    public void feedbackIsSentWithQualityFeedbackCreateAndEmptyTextIsRefused() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        Screens.openMenu(activity, R.string.sidemenu_feedback);
        click(R.id.btnProvideFeedback);
        assertTrue(Screens.screen(activity) instanceof SendFeedbackFragment);
        // The number of feedback entries already stored; the accepted entry is expected at this
        // index.
        int sent = TestSupport.server().webService.feedback.size();

        click(R.id.btn_send);
        // Empty text is refused on the device with a toast.
        assertEquals(activity.getString(R.string.feedback_empty_field), ShadowToast.getTextOfLatestToast());
        // Blanks count as text here; the server refuses them and the screen stays for another try.
        ((EditText) activity.findViewById(R.id.edit_response)).setText("   ");
        click(R.id.btn_send);
        // Waits for the toast shown after the server refuses the blank text.
        TestSupport.waitUntil(() -> activity.getString(R.string.cannot_send_feedback).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Screens.screen(activity) instanceof SendFeedbackFragment);

        ((EditText) activity.findViewById(R.id.edit_response)).setText("Great app " + System.nanoTime());
        // Reads the text back as the field holds it, for comparison with what the server stored.
        String typed = text(R.id.edit_response);
        click(R.id.btn_send);
        TestSupport.waitUntil(() -> activity.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The refused blank entry was not stored, so the accepted one sits at index sent.
        Map<String, String> feedback = TestSupport.server().webService.feedback.get(sent);
        assertEquals(typed, feedback.get("text"));
        assertEquals("Android", feedback.get("device"));
        // After a successful send the app returns to the feedback menu.
        assertTrue(Screens.screen(activity) instanceof FeedbackFragment);
    }

    @Test
    public void developerToolsSetTheServerAndAppIdBreakTheTokenPostNotificationsAndMailTripData() throws Exception {
        activity = Screens.loggedIn(Screens.user("Dev", "Tools"));
        Screens.openMenu(activity, R.string.sidemenu_developer);
        String appId = Config.APP_ID;
        // Config.APP_ID is static and outlives this test, so the finally block puts it back even
        // if an assertion fails.
        try {
            click(R.id.btnEnvironment);
            android.app.AlertDialog dialog = Screens.dialog();
            // The prod button fills the field with the production URL. The int button then
            // switches to the integration URL, and the positive button applies it.
            dialog.findViewById(R.id.btn_prod).performClick();
            assertEquals(Config.SERVER_URL_PROD, ((EditText) dialog.findViewById(R.id.edit_environment)).getText().toString());
            dialog.findViewById(R.id.btn_int).performClick();
            ((EditText) dialog.findViewById(R.id.edit_appid)).setText("dev-app");
            Screens.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Config.SERVER_URL_INT, Config.SERVER_URL);
            assertEquals("dev-app", Config.APP_ID);
        } finally {
            Config.APP_ID = appId;
        }

        // A broken token is replaced by the next request's new login.
        click(R.id.btnInvalidateToken);
        // The activity serves as the Context for reading the web-service preferences.
        Context prefs = activity;
        // Invalidating stores the literal "invalid" as the token.
        assertEquals("invalid", prefs.getSharedPreferences("WebServicesPrefs", Context.MODE_PRIVATE).getString("token", null));
        Screens.openMenu(activity, R.string.sidemenu_friends);
        // The default is "invalid", so a missing token keeps the wait going; it ends only when the
        // friends request has logged in again and saved a new token.
        TestSupport.waitUntil(() -> !"invalid".equals(prefs.getSharedPreferences("WebServicesPrefs", Context.MODE_PRIVATE).getString("token", "invalid")));
        assertTrue(LoginManager.isUserLogged());
        Screens.openMenu(activity, R.string.sidemenu_developer);
        click(R.id.btnDeleteToken);
        // Deleting removes the token entirely.
        assertNull(prefs.getSharedPreferences("WebServicesPrefs", Context.MODE_PRIVATE).getString("token", null));
        click(R.id.btnInvalidatePassword);
        assertEquals("invalid", LoginManager.getUserPassword());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Adding a notification counts one friend request, marks the Friends menu item and posts a
        // notification with id 0.
        click(R.id.btnAddNotification);
        assertEquals(1, Application.getNotifications().getNewFriendRequests());
        assertEquals(1, activity.getMenuItems().stream().filter(i -> i.getTitleResourceId() == R.string.sidemenu_friends).findFirst().get().getNotifications());
        assertNotNull(shadowOf(notifications).getNotification(0));
        // Removing clears the count and cancels notification 0.
        click(R.id.btnRemoveNotification);
        assertEquals(0, Application.getNotifications().getNewFriendRequests());
        assertNull(shadowOf(notifications).getNotification(0));

        // Writes one trip file into the trips directory, so the mail carries exactly one
        // attachment.
        try (FileOutputStream out = new FileOutputStream(new File(FileUtil.getTripsDir(), "trip1.csv"))) {
            out.write("0,0,0\n".getBytes());
        }
        click(R.id.buttonSendTripData);
        // The mail chooser is started for a result with REQUEST_CODE_SEND_EMAIL.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_SEND_EMAIL, chooser.requestCode);
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Config.SEND_DATA_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(new File(files.get(0).getPath()).exists());
        // Stands in for the mail app returning RESULT_OK, after which the sent trip file is
        // deleted.
        activity.onActivityResult(Constants.REQUEST_CODE_SEND_EMAIL, Activity.RESULT_OK, null);
        assertTrue(!new File(files.get(0).getPath()).exists());
    }
}
