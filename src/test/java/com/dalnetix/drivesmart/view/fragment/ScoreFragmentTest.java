/*
 * Tests ScoreFragment, the result screen of one trip, for stored trips and newly driven ones, with
 * a logged-in or an anonymous user. Trips come from TripFixtures, either stored through
 * Persistence or just driven, and showScore hands one to a new fragment shown in MainActivity.
 * Server work is awaited with TestSupport.waitUntil, and queued UI work is flushed with settle
 * before views are read. Dialog fragments are found by their tag, such as the achievement dialog.
 * The static helpers createShareScoreView and applyStyleScore are also tested without a running
 * screen.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.HowWorksActivity;
import com.dalnetix.drivesmart.login.LoginActivity;
import com.dalnetix.drivesmart.model.Record;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.persistence.Persistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceHandler;

@RunWith(RobolectricTestRunner.class)
public class ScoreFragmentTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Fragment tag of the new-achievement dialog, used to read its views and close it.
     */
    private static final String ACHIEVEMENT = "fragment_newbadgedialog";

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The trip is set on the fragment before TripFixtures.show attaches it.
     */
    private static MainActivity showScore(Trip trip) throws Exception {
        ScoreFragment score = new ScoreFragment();
        score.setTrip(trip);
        return TripFixtures.show(score);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storedTripShowsScoresPointsRouteAndIsDeleted() throws Exception {
        // Part scores sum to the global score: 90+80+70 = 240 for this trip and 50+40+30 = 120 for
        // the other.
        Trip stored = TripFixtures.stored(3, 90, 80, 70, 2000);
        TripFixtures.stored(1, 50, 40, 30, 4500);
        WebServiceHandler.User user = TripFixtures.logIn();
        TripFixtures.writeRoute(stored);
        // The global score of 240 confirms that index 1 is the trip stored with 3, the one whose
        // route was written.
        MainActivity activity = showScore(Persistence.getTripsByDate().get(1));

        assertEquals("240", text(activity, R.id.txtScoreGlobal));
        assertEquals("70", text(activity, R.id.scoreTurns));
        // Acceleration 90 and braking 80 fall in the excellent band (85 to 99.9) and the good band
        // (60 to 84.9) that scoreColourBands fixes.
        assertEquals(activity.getString(R.string.general_score_text_excellent), text(activity, R.id.subtxtAcceleration));
        assertEquals(activity.getString(R.string.general_score_text_good), text(activity, R.id.subtxtBraking));
        assertTrue(text(activity, R.id.txtDistance).endsWith("km"));
        assertFalse(text(activity, R.id.tagDate).isEmpty());
        // Experience points are fetched and stored on the trip, and the shown value must equal
        // what the server gave that trip.
        TestSupport.waitUntil(() -> Persistence.getTripsByDate().get(1).getExperiencePointsJSON() != null);
        assertEquals(String.valueOf(user.trips.get(stored.getId()).points), text(activity, R.id.txtExperiencePoints));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        // The trip beats the other one's score: a record pops up.
        TripFixtures.clickInDialog(activity, ACHIEVEMENT, R.id.btnNewBadge);

        ((RadioButton) activity.findViewById(R.id.radioBtnRoute)).setChecked(true);
        // Choosing the route tab shows the route panel, with two rows from the route writeRoute
        // stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route).getVisibility());
        assertEquals(2, ((ListView) activity.findViewById(R.id.listViewRoute)).getAdapter().getCount());
        TestSupport.settle();
        // After layout settles, the date label must end where the distance label starts or
        // earlier, so the two do not overlap.
        assertTrue(activity.findViewById(R.id.txtDateRoute).getRight() <= activity.findViewById(R.id.txtDistanceRoute).getLeft());

        activity.findViewById(R.id.txtHowDoes).performClick();
        // The how-it-works link must start HowWorksActivity, and building that activity on its own
        // checks that it sets up.
        assertEquals(HowWorksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(HowWorksActivity.class).setup().get().findViewById(android.R.id.content));
        // The map fragment must still be added after a pause and resume.
        TripFixtures.pauseAndResume(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map).isAdded());

        // Trash asks for confirmation. Confirming deletes the trip on the server and locally and
        // returns to HomeFragment, which leaves one stored trip.
        activity.findViewById(R.id.iconTrash).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> TripFixtures.current(activity) instanceof HomeFragment);
        assertFalse(user.trips.containsKey(stored.getId()));
        assertEquals(1, Persistence.getTripsByDate().size());
    }

    @Test
    public void storedTripKeepsItsPointsElseAFailedFetchHidesTheLoaderAndNoRouteIsShown() throws Exception {
        TripFixtures.stored(1, 50, 40, 30, 4500);
        TripFixtures.stored(2, 60, 40, 30, 4500);
        WebServiceHandler.User user = TripFixtures.logIn();
        // Index 0 is the trip stored with 1.
        Trip cached = Persistence.getTripsByDate().get(0);
        MainActivity activity = showScore(cached);
        TestSupport.waitUntil(() -> Persistence.getTripsByDate().get(0).getExperiencePointsJSON() != null);
        String points = text(activity, R.id.txtExperiencePoints);
        // With the server's trips cleared, any later fetch for these trips cannot find them.
        user.trips.clear();

        // Fetched once: shown again from the trip although the server no longer has it.
        activity.onBackPressed();
        TestSupport.settle();
        ScoreFragment again = new ScoreFragment();
        again.setTrip(Persistence.getTripsByDate().get(0));
        activity.switchFragment(again);
        TestSupport.settle();
        assertEquals(points, text(activity, R.id.txtExperiencePoints));

        ((RadioButton) activity.findViewById(R.id.radioBtnRoute)).setChecked(true);
        // This trip has no route file, so the route tab opens the no-route dialog and the analysis
        // panel stays visible.
        AlertDialog noRoute = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.results_no_route_title), shadowOf(noRoute).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.analysis).getVisibility());
        noRoute.dismiss();

        // The trip stored with 2 was not shown before. Its fetch now meets an emptied server, so
        // the incorrect-rules toast must appear and the points loader must be hidden.
        activity.onBackPressed();
        TestSupport.settle();
        ScoreFragment failing = new ScoreFragment();
        failing.setTrip(Persistence.getTripsByDate().get(1));
        activity.switchFragment(failing);
        TestSupport.waitUntil(() -> activity.getString(R.string.ws_incorrect_rules).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.experiencePointsLoading).getVisibility());
    }

    @Test
    public void newSessionOfLoggedInUserIsSavedWithPointsAndBadges() throws Exception {
        WebServiceHandler.User user = TripFixtures.logIn();
        // drive gives a trip that is not saved yet, with part scores 80, 70 and 60.
        Trip trip = TripFixtures.drive(0, 80, 70, 60, 3000);
        MainActivity activity = showScore(trip);
        // For a logged-in user the trip is saved without any tap, and the saved toast marks when
        // that is done.
        TestSupport.waitUntil(() -> activity.getString(R.string.general_trip_saved).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(user.trips.containsKey(trip.getId()));
        // isPending is false once the local copy is known to be on the server.
        assertFalse(Persistence.getTripsByDate().get(0).isPending());
        assertEquals(String.valueOf(user.trips.get(trip.getId()).points), text(activity, R.id.txtExperiencePoints));
        // After saving, the right button offers Share instead of Save and the trash icon appears.
        assertEquals(activity.getString(R.string.general_share_button), text(activity, R.id.actionBarRightButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iconTrash).getVisibility());

        // The first trip earns badge 1, shown in the new-achievement dialog and as a rule with id 0.
        assertEquals("First trip", ((TextView) TripFixtures.inDialog(activity, ACHIEVEMENT, R.id.txtNameLeft)).getText().toString());
        // The achievement dialog must be closed before the rules list underneath is used.
        TripFixtures.clickInDialog(activity, ACHIEVEMENT, R.id.btnNewBadge);
        ListView rules = activity.findViewById(R.id.listView);
        // Three rows: tapping row 0 leaves the score screen in place, while row 2 opens
        // BadgeFragment for that badge.
        assertEquals(3, rules.getAdapter().getCount());
        // The listener is called directly with a null view, so it must work from the position
        // alone.
        rules.getOnItemClickListener().onItemClick(rules, null, 0, 0);
        TestSupport.settle();
        assertTrue(TripFixtures.current(activity) instanceof ScoreFragment);
        rules.getOnItemClickListener().onItemClick(rules, null, 2, 0);
        TestSupport.settle();
        assertTrue(TripFixtures.current(activity) instanceof BadgeFragment);
        assertEquals("First trip", text(activity, R.id.txtBadgeTitle));
    }

    @Test
    public void newSessionOfAnonymousUserAsksForLoginThenSaves() throws Exception {
        Trip trip = TripFixtures.drive(0, 80, 70, 60, 3000);
        TripFixtures.writeRoute(trip);
        MainActivity activity = showScore(trip);
        // The points panel turning visible marks that the anonymous trip is ready. Without a login
        // the right button offers Save.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.experiencePoints).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.general_save_button), text(activity, R.id.actionBarRightButton));
        // Back from the full-screen route, the screen made again still offers Save.
        ((RadioButton) activity.findViewById(R.id.radioBtnRoute)).setChecked(true);
        activity.findViewById(R.id.iconExpand).performClick();
        // settle after expanding and again after back, so the recreated fragment is the one being
        // read.
        TestSupport.settle();
        activity.onBackPressed();
        TestSupport.settle();
        assertEquals(activity.getString(R.string.general_save_button), text(activity, R.id.actionBarRightButton));

        // Save while logged out must start LoginActivity.
        activity.findViewById(R.id.actionBarRightButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After logging in, the pause and resume return the user to the screen, and the test then
        // waits for the saved toast.
        WebServiceHandler.User user = TripFixtures.logIn();
        TripFixtures.pauseAndResume(activity);
        TestSupport.waitUntil(() -> activity.getString(R.string.general_trip_saved).equals(ShadowToast.getTextOfLatestToast()));

        // Exactly one trip on each side, with matching ids, so the save after login did not
        // duplicate it.
        assertEquals(1, user.trips.size());
        assertEquals(1, Persistence.getTripsByDate().size());
        assertTrue(user.trips.containsKey(Persistence.getTripsByDate().get(0).getId()));
        assertEquals(activity.getString(R.string.general_share_button), text(activity, R.id.actionBarRightButton));
    }

    @Test
    public void backOnAnUnsavedTripOffersContinueOrDelete() throws Exception {
        MainActivity activity = showScore(TripFixtures.drive(0, 80, 70, 60, 3000));
        TestSupport.waitUntil(() -> activity.findViewById(R.id.experiencePoints).getVisibility() == View.VISIBLE);

        // Back on an unsaved trip opens the session-cancel dialog, and Continue keeps the score
        // screen.
        activity.onBackPressed();
        TestSupport.settle();
        assertEquals(activity.getString(R.string.end_session_cancel_message),
                ((TextView) TripFixtures.inDialog(activity, "fragment_sessioncanceldialog", R.id.v1)).getText().toString());
        TripFixtures.clickInDialog(activity, "fragment_sessioncanceldialog", R.id.btnContinue);
        assertTrue(TripFixtures.current(activity) instanceof ScoreFragment);

        // A second back and Delete go home and leave no trip in local storage.
        activity.onBackPressed();
        TestSupport.settle();
        TripFixtures.clickInDialog(activity, "fragment_sessioncanceldialog", R.id.btDelete);
        assertTrue(TripFixtures.current(activity) instanceof HomeFragment);
        assertTrue(Persistence.getTripsByDate().isEmpty());
    }

    @Test
    public void aPersonalRecordWithoutBadgesOpensTheAchievementDialog() throws Exception {
        // The stored trip scores 60+50+40 = 150, and the new drive scores 95×3 = 285. The higher
        // score is a personal record even though no badge is earned.
        TripFixtures.stored(2, 60, 50, 40, 5000);
        TripFixtures.logIn();
        MainActivity activity = showScore(TripFixtures.drive(0, 95, 95, 95, 1000));
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(ACHIEVEMENT) != null);

        // The Record is built with 285 only to get the expected title resource.
        Record score = new Record(Record.RecordTypes.RecordScorePoints, 285);
        assertEquals(activity.getString(score.getTitle()), ((TextView) TripFixtures.inDialog(activity, ACHIEVEMENT, R.id.txtTitle)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barsFillToTheirScore() {
        // Acceleration 100, braking 20 and turns 60 should fill 100%, 20% and 60% of their bars,
        // each in its band colour.
        View bars = ScoreFragment.createShareScoreView(TripFixtures.drive(0, 100, 20, 60, 3000));
        // Measured at an exact width of 320 with free height, then laid out, because share draws
        // at the laid-out size.
        bars.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bars.layout(0, 0, 320, bars.getMeasuredHeight());

        // The share of pixels in the band colour is the filled fraction: 20 gives about 0.2 in
        // pink, within ±0.01.
        assertEquals(0.2, Screens.share(bars.findViewById(R.id.progressBarBraking), R.color.pink), 0.01);
        assertEquals(0.6, Screens.share(bars.findViewById(R.id.progressBarTurn), R.color.orange), 0.01);
        assertEquals(1, Screens.share(bars.findViewById(R.id.progressBarAcceleration), R.color.green_light), 0.01);
    }

    @Test
    public void scoreColourBands() {
        // Built but not set up, since only a context and resources are needed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        TextView score = new TextView(activity);
        TextView label = new TextView(activity);
        TextView divisor = new TextView(activity);
        ProgressBar bar = new ProgressBar(activity);
        // Each threshold is tested on both sides (85/84.9, 60/59.9, 35/34.9), with 100 alone
        // giving perfect. The colour changes at 85 and 35, but the label also changes at 60, so 60
        // is orange good and 59.9 is orange ok.
        double[] scores = { 100, 99.9, 85, 84.9, 60, 59.9, 35, 34.9 };
        int[] colours = { R.color.green_light, R.color.green_light, R.color.green_light, R.color.orange, R.color.orange, R.color.orange, R.color.orange, R.color.pink };
        int[] labels = { R.string.general_score_text_perfect, R.string.general_score_text_excellent, R.string.general_score_text_excellent,
                R.string.general_score_text_good, R.string.general_score_text_good, R.string.general_score_text_ok, R.string.general_score_text_ok,
                R.string.general_score_text_too_hard };
        for (int i = 0; i < scores.length; i++) {
            // The same score, label, divisor and bar views are restyled on each pass. All three
            // texts must get the band colour, while the bar is styled but not checked.
            ScoreFragment.applyStyleScore(score, label, divisor, bar, scores[i]);
            int colour = activity.getResources().getColor(colours[i]);
            assertEquals(colour, score.getCurrentTextColor());
            assertEquals(colour, label.getCurrentTextColor());
            assertEquals(colour, divisor.getCurrentTextColor());
            assertEquals(activity.getString(labels[i]), label.getText().toString());
        }
    }
}
