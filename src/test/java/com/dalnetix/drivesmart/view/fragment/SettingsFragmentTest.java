/*
 * Robolectric tests that drive MainActivity's settings screen by clicking its buttons and list
 * dialogs, then check the texts shown, the values stored and the intents the activity starts. Each
 * test launches the activity, opens Settings from the side menu and uses TestSupport.settle or
 * waitUntil so queued work runs before the asserts. tearDown logs out and resets the default
 * locale, so a login or language from one test does not reach the next. The helpers choose, text
 * and shownUrl all read the activity field that each test sets first.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.persistence.DrivingServicePreferences;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.tutorials.TutorialActivity;
import com.dalnetix.drivesmart.tutorials.TutorialManagementTest;
import com.dalnetix.drivesmart.util.UtilsFile;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings (menu "Settings"): language, country, units, tutorial, legal texts, rating, sharing, automatic start and stop. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Set by each test from TestSupport.launch. The helpers dereference it, so they must not run
     * before the launch.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
        // Resets the JVM default locale so a locale set during a test does not carry into later
        // tests.
        Locale.setDefault(Locale.US);
    }

    private void openSettings() throws Exception {
        Screens.openMenu(activity, R.string.sidemenu_settings);
        // Fails at once if the menu entry did not put a SettingsFragment on screen, before any
        // settings button is looked up.
        assertTrue(Screens.screen(activity) instanceof SettingsFragment);
    }

    private void choose(String tag, int position) throws Exception {
        // The dialog must be showing under this tag, or dialog is null and this throws. A null
        // view with position passed as both position and id is enough for a listener that reads
        // the position; settle then lets the screen update run.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((ListView) dialog.getView().findViewById(R.id.listView)).performItemClick(null, position, position);
        TestSupport.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String shownUrl() {
        // Robolectric's WebView shadow records the last URL loaded, which is how the tests see
        // which legal file a button opened.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void languageChangeSwitchesTextsAndLegalTextsAndRebuildsTheMenu() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        openSettings();
        // Kept so the later wait can detect that the menu list object itself was replaced, by
        // comparing references rather than contents.
        List<?> menu = activity.getMenuItems();

        activity.findViewById(R.id.buttonLanguage).performClick();
        TestSupport.settle();
        choose("fragment_languagedialog", 1);

        assertEquals(activity.getString(R.string.language_zh), text(R.id.txtLanguage));
        assertEquals("zh", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("zh", Persistence.getAppLocale());
        // A language change ends in a dialog offering to leave; pressing positive brings back
        // HomeFragment.
        assertEquals(activity.getString(R.string.language_select_app_exit_title),
                shadowOf(Screens.dialog()).getTitle().toString());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.screen(activity) instanceof HomeFragment);
        // Both the new menu and the zh terms file arrive asynchronously after the confirmation, so
        // the test polls for both before reopening Settings.
        TestSupport.waitUntil(() -> activity.getMenuItems() != menu
                && UtilsFile.getFile("termsandconditions", "TermsAndConditions_zh.html").exists());

        openSettings();
        activity.findViewById(R.id.buttonTerms).performClick();
        TestSupport.settle();
        // After the switch the terms screen loads the _zh file instead of the _en one.
        assertTrue(shownUrl().endsWith("termsandconditions/TermsAndConditions_zh.html"));
    }

    @Test
    public void countryFromSettingsIsShownStoredAndLeadsHome() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        // On a fresh launch the country dialog is already showing; picking row 0 clears it so the
        // side menu can be reached.
        choose("fragment_countrydialog", 0);
        openSettings();

        activity.findViewById(R.id.buttonCountry).performClick();
        TestSupport.settle();
        // The country dialog opened from Settings cannot be cancelled, so a country must be
        // chosen.
        assertFalse(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_countrydialog")).isCancelable());
        choose("fragment_countrydialog", 5);

        assertEquals(activity.getString(R.string.country_th), text(R.id.txtCountry));
        assertEquals("th", Persistence.getUserProfile().getCountry());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.screen(activity) instanceof HomeFragment);
        // Clears the static Config.mustRestart flag so whatever this flow left in it does not
        // reach later tests in the same JVM.
        com.dalnetix.drivesmart.Config.mustRestart = false;
    }

    @Test
    public void tutorialFromSettingsHasNoSkipAndEndsWithOk() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        openSettings();
        // Called once with its result dropped, so the later call returns the tutorial intent the
        // button starts rather than one started earlier.
        TutorialManagementTest.startedTutorial();

        activity.findViewById(R.id.buttonTutorial).performClick();

        Intent intent = TutorialManagementTest.startedTutorial();
        // The FROM_SETTINGS extra set to true is what makes the tutorial hide Skip and label its
        // final button OK.
        assertTrue(intent.getBooleanExtra(TutorialActivity.FROM_SETTINGS, false));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.btnSkip).getVisibility());
        ((android.support.v4.view.ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(tutorial.getString(R.string.general_ok), ((TextView) tutorial.findViewById(R.id.btnGetStarted)).getText().toString());
    }

    @Test
    public void unitsLegalTextsRatingAndSharing() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        openSettings();

        activity.findViewById(R.id.buttonUnits).performClick();
        TestSupport.settle();
        // The units dialog is shown under the same fragment_languagedialog tag; row 0 gives
        // kilometers.
        choose("fragment_languagedialog", 0);
        assertEquals(activity.getString(R.string.settings_kilometers), text(R.id.txtUnits));

        activity.findViewById(R.id.buttonPrivacy).performClick();
        TestSupport.settle();
        // With no language chosen the privacy screen loads the _en file.
        assertTrue(shownUrl().endsWith("dataprivacy/DataPrivacy_en.html"));
        assertEquals(activity.getString(R.string.settings_privacy), text(R.id.actionBarTitle));
        // Back returns to Settings so the next button exists in the view tree.
        activity.onBackPressed();
        TestSupport.settle();
        activity.findViewById(R.id.buttonTerms).performClick();
        TestSupport.settle();
        assertTrue(shownUrl().endsWith("termsandconditions/TermsAndConditions_en.html"));
        activity.onBackPressed();
        TestSupport.settle();

        // With is_provide_feedback_active the rating entry is hidden; its action opens the store page.
        assertEquals(View.GONE, activity.findViewById(R.id.btnRate).getVisibility());
        // performClick runs the listener even on a GONE view, so the store action can still be
        // checked.
        activity.findViewById(R.id.btnRate).performClick();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.btnShareApp).performClick();
        TestSupport.settle();
        assertTrue(Screens.screen(activity) instanceof ShareFragment);
    }

    @Test
    public void automaticStartAndStopNeedALoggedUserAndStartNeedsGps() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        openSettings();
        // Before anyone logs in both automatic start and stop checkboxes are disabled.
        assertFalse(activity.findViewById(R.id.checkStartService).isEnabled());
        assertFalse(activity.findViewById(R.id.checkStopService).isEnabled());

        // Logs a user in, then leaves and reopens Settings so the fragment is built again with the
        // logged-in state.
        TestSupport.logIn(Screens.user("Auto", "Start").email, "Secret123");
        Screens.openMenu(activity, R.string.sidemenu_home);
        openSettings();
        CheckBox start = (CheckBox) activity.findViewById(R.id.checkStartService);
        CheckBox stop = (CheckBox) activity.findViewById(R.id.checkStopService);
        assertTrue(start.isEnabled());
        LocationManager location = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Forces an unchecked start, because CompoundButton only fires its change listener when
        // the state actually changes; the next setChecked(true) must be a real change.
        start.setChecked(false);

        start.setChecked(true);
        // With GPS off the fragment reverts the check and shows the enable-GPS dialog, and the
        // start preference stays false.
        assertFalse(start.isChecked());
        assertEquals(activity.getString(R.string.new_session_enable_gps_title), shadowOf(Screens.dialog()).getTitle().toString());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system location settings.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(DrivingServicePreferences.getInstance(activity).mustServiceStart());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start.setChecked(true);
        assertTrue(DrivingServicePreferences.getInstance(activity).mustServiceStart());
        // Flips stop whatever its state, then checks that the stored value follows the new state.
        stop.setChecked(!stop.isChecked());
        assertEquals(stop.isChecked(), DrivingServicePreferences.getInstance(activity).mustServiceStop());
        start.setChecked(false);
        assertFalse(DrivingServicePreferences.getInstance(activity).mustServiceStart());
    }
}
