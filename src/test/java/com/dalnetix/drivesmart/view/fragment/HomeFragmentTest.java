/*
 * Covers the home screen in both login states. Logged out, it checks that the welcome buttons
 * start LoginActivity and CreateAccountActivity. Logged in, it checks the level, points and points
 * to the next level, the last-trip label, and that the start button opens the session screen.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.CreateAccountActivity;
import com.dalnetix.drivesmart.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home, the first screen: a welcome before login, the user's level, points and last trip after. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void notLoggedInWelcomesWithLogInAndSignUp() throws Exception {
        MainActivity activity = (MainActivity) TestSupport.launch();
        assertTrue(Screens.screen(activity) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogIn).getVisibility());
        // Before login the level view is not in the layout at all.
        assertNull(activity.findViewById(R.id.tv_level));
        // Clears activities started during launch, so the next started activity is the one the
        // button opens.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.btnLogIn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnSignUp).performClick();
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInShowsLevelPointsAndLastTripAndStartsDriving() throws Exception {
        // Two sessions worth 120 and 200 points, 320 in total.
        MainActivity activity = Screens.loggedIn(Screens.user("Home", "Driver", 120, 200));
        Screens.openMenu(activity, R.string.sidemenu_home);

        assertEquals("1", text(activity, R.id.tv_level));
        assertEquals("320", text(activity, R.id.tv_points_text));
        // With 320 points the next level is at 1000, so the text shows 680.
        assertEquals(activity.getString(R.string.home_points_to_next_level, 1000 - 320), text(activity, R.id.tv_reach_level));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_last_trip).getVisibility());

        activity.findViewById(R.id.btnStart).performClick();
        // settle lets the fragment transaction finish before the screen is checked.
        TestSupport.settle();
        assertTrue(Screens.screen(activity) instanceof SessionFragment);
    }
}
