/*
 * Drives MainActivity through the TestSupport helpers and checks its sliding side menu. It covers
 * which rows show, what tapping each one opens, the other-apps and links sections loaded from the
 * server and cached for offline starts, and the first-start country choice. It also covers Ad4Push
 * deep links, the Play services check and screen tracking. Each test begins with
 * TestSupport.newProcess(), reads rows by their visible text through the menu adapter, and taps
 * them with performItemClick followed by TestSupport.settle(). Started activities are read back
 * one at a time from the application shadow, and tracker effects from ShadowLog.
 */
package com.dalnetix.drivesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.AxaLink;
import com.dalnetix.drivesmart.model.Notifications;
import com.dalnetix.drivesmart.persistence.LinksPreferences;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.MenuItem;
import com.dalnetix.drivesmart.slidemenu.MenuListAdapter;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.view.fragment.DeveloperFragment;
import com.dalnetix.drivesmart.view.fragment.FeedbackFragment;
import com.dalnetix.drivesmart.view.fragment.HelpFragment;
import com.dalnetix.drivesmart.view.fragment.HomeFragment;
import com.dalnetix.drivesmart.view.fragment.SettingsFragment;
import com.dalnetix.drivesmart.view.fragment.TipsFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's side menu, its app and link sections, the country choice, deep links and analytics. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The menu list is the android.R.id.list view inside the sliding menu's frame.
     */
    static ListView menu(MainActivity activity) {
        return (ListView) activity.getSlidingMenu().getMenuFrame().findViewById(android.R.id.list);
    }

    /** The rows the menu shows, by the text a person reads. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        MenuListAdapter adapter = (MenuListAdapter) menu(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = adapter.getItem(i);
            // A link row shows its link name; every other row, headers included, shows its title
            // string.
            rows.add(item.getAxaLink() != null ? item.getAxaLink().getName() : activity.getString(item.getTitleResourceId()));
        }
        return rows;
    }

    static void tap(MainActivity activity, String row) throws Exception {
        // The assert message is the row text, so a missing row names itself. The click passes no
        // view and uses the position as the id.
        int position = rows(activity).indexOf(row);
        assertTrue(row, position >= 0);
        menu(activity).performItemClick(null, position, position);
        // Settles so that whatever the click posts has run before the caller checks.
        TestSupport.settle();
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so repeated calls walk the started activities
        // in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void touch(View view, int action, float x) {
        // A touch at height 100 with down time 0; only the action and x differ between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    @Test
    public void menuOpensFromTheBarButtonAndBySwipe() throws Exception {
        MainActivity activity = (MainActivity) TestSupport.launch();

        // The bar button toggles the menu: one click shows it and the next hides it.
        activity.findViewById(R.id.actionBarButton).performClick();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        activity.findViewById(R.id.actionBarButton).performClick();
        assertFalse(activity.getSlidingMenu().isMenuShowing());

        // A drag from x 10 through 150 to 300 opens the menu by swipe.
        touch(activity.getSlidingMenu(), MotionEvent.ACTION_DOWN, 10);
        touch(activity.getSlidingMenu(), MotionEvent.ACTION_MOVE, 150);
        touch(activity.getSlidingMenu(), MotionEvent.ACTION_UP, 300);
        assertTrue(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void eachItemOpensItsScreenWithTheItemMarked() throws Exception {
        MainActivity activity = (MainActivity) TestSupport.launch();
        Object[][] screens = {{R.string.sidemenu_tips, TipsFragment.class}, {R.string.sidemenu_help, HelpFragment.class},
                {R.string.sidemenu_feedback, FeedbackFragment.class}, {R.string.sidemenu_settings, SettingsFragment.class},
                {R.string.sidemenu_developer, DeveloperFragment.class}, {R.string.sidemenu_home, HomeFragment.class}};
        // The menu is shown again before each tap because opening a screen closes it, as the
        // loop's last assert checks.
        for (Object[] screen : screens) {
            activity.getSlidingMenu().showMenu();
            tap(activity, activity.getString((Integer) screen[0]));
            assertEquals(screen[1], activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertTrue(activity.getMenuItem((Integer) screen[0]).isSelected());
            assertFalse(activity.getSlidingMenu().isMenuShowing());
        }
        // A screen that needs a user asks for the login first.
        tap(activity, activity.getString(R.string.sidemenu_my_sessions));
        Intent login = nextStarted();
        // Other activities may have been started first, so intents are skipped until the login
        // screen's appears.
        while (login != null && !login.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            login = nextStarted();
        }
        assertNotNull(login);
    }

    @Test
    public void headersDoNothingAndLogoutFeedbackDeveloperAndFriendsCounterFollowTheirRules() throws Exception {
        MainActivity activity = (MainActivity) TestSupport.launch();
        MenuListAdapter adapter = (MenuListAdapter) menu(activity).getAdapter();
        int header = rows(activity).indexOf(activity.getString(R.string.sidemenu_other_apps));
        // The Other apps row is a header and is disabled, so tapping it does nothing.
        assertTrue(adapter.getItem(header).isHeader());
        assertFalse(adapter.isEnabled(header));

        // is_provide_feedback_active and a developer build show Feedback and Developer; Logout needs a user.
        assertTrue(rows(activity).contains(activity.getString(R.string.sidemenu_feedback)));
        assertTrue(rows(activity).contains(activity.getString(R.string.sidemenu_developer)));
        assertFalse(rows(activity).contains(activity.getString(R.string.sidemenu_logout)));
        // nanoTime makes the address unique, so it cannot clash with a user added by another test.
        String email = "menu" + System.nanoTime() + "@mail.example";
        TestSupport.server().webService.addUser(email, "Secret123", "Menu", "User");
        TestSupport.logIn(email, "Secret123");
        assertTrue(rows(activity).contains(activity.getString(R.string.sidemenu_logout)));
        // Logout asks for confirmation, and its positive button logs the user out and removes the
        // row.
        tap(activity, activity.getString(R.string.sidemenu_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertFalse(LoginManager.isUserLogged());
        assertFalse(rows(activity).contains(activity.getString(R.string.sidemenu_logout)));

        Notifications notifications = new Notifications();
        notifications.setNewFriendRequests(3);
        // Three new friend requests show as a visible counter on the Friends row.
        Application.setNotifications(notifications);
        int friends = rows(activity).indexOf(activity.getString(R.string.sidemenu_friends));
        // getView with no recycled view builds a fresh row, so the counter is read as it is now.
        TextView counter = (TextView) adapter.getView(friends, null, menu(activity)).findViewById(R.id.notifications);
        assertEquals("3", counter.getText().toString());
        assertEquals(View.VISIBLE, counter.getVisibility());
    }

    @Test
    public void applicationsListFillsAppsAndLinksAndTheCacheServesAnOfflineStart() throws Exception {
        MainActivity activity = (MainActivity) TestSupport.launch();
        // Contact us is the last entry in the loaded list, so its appearance means both sections
        // are filled.
        TestSupport.waitUntil(() -> rows(activity).contains("Contact us"));
        List<String> rows = rows(activity);
        int apps = rows.indexOf(activity.getString(R.string.sidemenu_other_apps));
        int links = rows.indexOf(activity.getString(R.string.sidemenu_links));
        // From the Other apps header to the end: the header, its two apps, the Links header and
        // its two links.
        assertEquals(rows.subList(apps, rows.size()), java.util.Arrays.asList(rows.get(apps), "Drive assistance",
                "Home insurance", rows.get(links), "Road safety", "Contact us"));
        // A completed load clears first_connection, and LinksPreferences then holds all four
        // entries.
        assertFalse(Application.getSharedPreferences().getBoolean("first_connection", true));
        LinksPreferences.getInstance(app);
        assertEquals(4, LinksPreferences.getAxaLinksFromPreferences().size());

        // A later start without network shows the cached links (in any order).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSupport.newProcess();
        MainActivity offline = (MainActivity) TestSupport.launch();
        assertTrue(rows(offline).containsAll(java.util.Arrays.asList("Drive assistance", "Home insurance", "Road safety", "Contact us")));
    }

    @Test
    public void appItemLaunchesTheInstalledAppOrItsStorePageAndLinkOpensItsUrl() throws Exception {
        MainActivity activity = (MainActivity) TestSupport.launch();
        TestSupport.waitUntil(() -> rows(activity).contains("Contact us"));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.homeinsurance";
        // Home insurance is installed with a launcher activity; Drive assistance is not.
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName(installed.packageName, "Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher,
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // Drains activities started earlier, so the reads below belong to the taps that follow.
        while (nextStarted() != null) { }

        tap(activity, "Drive assistance");
        // An app that is not installed opens its store page by package id.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.example.driveassistance"), nextStarted().getData());
        tap(activity, "Home insurance");
        // An installed app is launched in its own package.
        assertEquals(installed.packageName, nextStarted().getComponent().getPackageName());
        tap(activity, "Road safety");
        // A link opens its URL.
        assertEquals(Uri.parse("https://www.example.com/roadsafety"), nextStarted().getData());
        // An empty bundle id falls back to the second id.
        tap(activity, "Contact us");
        assertEquals(Uri.parse("https://www.example.com/contact"), nextStarted().getData());
    }

    @Test
    public void firstStartAsksTheCountryAndTheChoiceSetsItsLinkAppAndAnalytics() throws Exception {
        // Offline on a first start: the built-in sections, where the country's entries live.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = (MainActivity) TestSupport.launch();
        // Another instance in this process, as after a rotation, shows the built-in sections once.
        assertEquals(rows(activity), rows(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // The country dialog cannot be cancelled, and the country link row stays hidden until a
        // country is chosen.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_countrydialog");
        assertFalse(dialog.isCancelable());
        assertTrue(activity.getMenuItem(R.string.sidemenu_link_title_country).isHidden());
        // Logs are cleared so the checks below see only what the choice logs.
        ShadowLog.clear();

        ListView countries = (ListView) dialog.getView().findViewById(R.id.listView);
        // Position 4 in the dialog's list is the entry the asserts below tie to sg.
        countries.performItemClick(null, 4, 4);

        // The choice is stored in the user profile. Afterwards the country_sg row is absent, the
        // country's link and app rows show, and the app's own Config.mustRestart is set (not
        // Robolectric's Config).
        assertEquals("sg", Persistence.getUserProfile().getCountry());
        assertFalse(rows(activity).contains(activity.getString(R.string.country_sg)));
        assertTrue(rows(activity).contains(activity.getString(R.string.sidemenu_link_title_country)));
        assertTrue(rows(activity).contains(activity.getString(R.string.sidemenu_axa_app_as)));
        assertTrue(Config.mustRestart);
        // The tracker is set up with the sg analytics key, and the app list is reloaded for sg.
        assertTrue(ShadowLog.getLogsForTag("AdTracker").stream()
                .anyMatch(l -> l.msg.startsWith("tracking id " + activity.getString(R.string.googleanalytics_key_sg))));
        assertTrue(ShadowLog.getLogsForTag("getAxaApps").stream().anyMatch(l -> l.msg.equals("country --> sg")));
        // mustRestart is static, so it is cleared for the rest of the test, which ends by checking
        // that destroying an instance leaves the process alive.
        Config.mustRestart = false;

        tap(activity, activity.getString(R.string.sidemenu_link_title_country));
        // The country link opens the URL held in the country's string resource.
        assertEquals(Uri.parse(activity.getString(R.string.sidemenu_link_sg)), nextStarted().getData());

        // An instance with the stored country ends, as on a rotation, and the process lives on.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cachedLinksAreTheLastListSavedWithEmptyFieldsKept() {
        // The second save replaces the first list instead of adding to it, and an empty field
        // reads back as an empty string.
        LinksPreferences.getInstance(app).insertItemInPreferences(java.util.Arrays.asList(
                new AxaLink("", "One", "com.example.one", AxaLink.AxaLinkTypes.LinkTypeApp, "https://apps.example/one"),
                new AxaLink("", "Two", "com.example.two", AxaLink.AxaLinkTypes.LinkTypeApp, "https://apps.example/two")));
        LinksPreferences.getInstance(app).insertItemInPreferences(java.util.Arrays.asList(
                new AxaLink("", "Three", "com.example.three", AxaLink.AxaLinkTypes.LinkTypeApp, "")));
        List<AxaLink> cached = LinksPreferences.getAxaLinksFromPreferences();
        assertEquals(1, cached.size());
        assertEquals("Three", cached.get(0).getName());
        assertEquals("", cached.get(0).getIosId2());
    }

    @Test
    public void aClosedMainScreenHearsNoLaterLoginCountryNotificationsOrConnection() throws Exception {
        // The screen is started with the launcher intent and then fully torn down, so any refresh
        // counted afterwards would come from a listener still registered.
        ActivityController<? extends Activity> controller = TestSupport.started(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity activity = (MainActivity) controller.get();
        int[] refreshes = {0};
        // Counts every data-set change the menu adapter announces.
        menu(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        controller.pause().stop().destroy();

        String email = "closed" + System.nanoTime() + "@mail.example";
        TestSupport.server().webService.addUser(email, "Secret123", "Closed", "Screen");
        TestSupport.logIn(email, "Secret123");
        // Each source is named in its assert message. Login, notifications and connectivity must
        // not refresh the adapter, and a country change must not log a tracking id.
        assertEquals("login", 0, refreshes[0]);
        ShadowLog.clear();
        UtilsLanguage.setCountry("sg");
        assertFalse("country", ShadowLog.getLogsForTag("AdTracker").stream().anyMatch(l -> l.msg.startsWith("tracking id")));
        Application.setNotifications(new Notifications());
        assertEquals("notifications", 0, refreshes[0]);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        assertEquals("connection", 0, refreshes[0]);
    }

    @Test
    public void ad4PushLinksAndInAppClicksOpenTheScreenTheyName() throws Exception {
        String base = app.getString(R.string.ad4push_scheme) + "://" + app.getString(R.string.ad4push_host) + "/";
        // A link that starts the app opens its screen; Back then leads Home.
        MainActivity activity = (MainActivity) TestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "tips")));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TipsFragment);
        activity.onBackPressed();
        TestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "tips")));
        TestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TipsFragment);
        // Once handled, the link's data is cleared from the activity's intent.
        assertNull(activity.getIntent().getData());

        // A click on an in-app message arrives as a broadcast carrying the same kind of URI.
        app.sendBroadcast(new Intent(Ad4PushManager.ACTION_INAPP_CLICKED, Uri.parse(base + "settings")));
        TestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);

        // Another host, or an unknown screen, leaves the screen as it is.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/tips")));
        app.sendBroadcast(new Intent(Ad4PushManager.ACTION_INAPP_CLICKED, Uri.parse(base + "nowhere")));
        TestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
    }

    /** Play services as the device has them: SUCCESS, 1 (repairable) or another error. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        /**
         * Status returned by the shadow. It is static and set by the tests, so the test that
         * changes it puts SUCCESS back at the end.
         */
        static int status;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return status;
        }

        @Implementation
        protected static boolean isUserRecoverableError(int error) {
            // Only error code 1 counts as repairable.
            return error == 1;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void missingPlayServicesAskForARepairThatMustSucceedOrClose() throws Exception {
        // The gms package is instrumented so this shadow replaces GooglePlayServicesUtil. Status 1
        // is repairable, so launch shows a dialog that cannot be cancelled.
        PlayServices.status = 1;
        MainActivity activity = (MainActivity) TestSupport.launch();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && !shadowOf(d).isCancelable()));
        PlayServices.status = ConnectionResult.SUCCESS;
        // On the repair result, OK with Play services now available keeps the activity open. A
        // cancel while still unavailable shows a toast and finishes it.
        activity.onActivityResult(4, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        PlayServices.status = 1;
        activity.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.googleplay_install_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Status 9 is not repairable, so a new launch shows the device-not-supported toast and
        // finishes.
        PlayServices.status = 9;
        TestSupport.newProcess();
        MainActivity unsupported = (MainActivity) TestSupport.launch();
        assertEquals(activity.getString(R.string.googleplay_device_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(unsupported.isFinishing());
        // Restored so later tests in this JVM find Play services present.
        PlayServices.status = ConnectionResult.SUCCESS;
    }

    @Test
    public void zentaTixEventsReachTheStandInAndTheTrackersRun() throws Exception {
        standin.TagHandler tags = TestSupport.server().tags;
        // Starting from the current request count skips requests made before this test.
        int mark = tags.requests().size();
        MainActivity activity = (MainActivity) TestSupport.launch();
        ShadowLog.clear();

        tap(activity, activity.getString(R.string.sidemenu_settings));

        // Waits for a screen hit naming settings to reach the tag server.
        TestSupport.waitUntil(() -> tags.requests().subList(mark, tags.requests().size())
                .stream().anyMatch(r -> r.contains("/hit/screen?") && r.contains("id=settings")));
        // The AdTracker log shows the screen name and a side_menu_ event for the tap.
        assertTrue(ShadowLog.getLogsForTag("AdTracker").stream().anyMatch(l -> l.msg.equals("screen SettingsFragment")));
        assertTrue(ShadowLog.getLogsForTag("AdTracker").stream().anyMatch(l -> l.msg.startsWith("event side_menu_")));
    }
}
