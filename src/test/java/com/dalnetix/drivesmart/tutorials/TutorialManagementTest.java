/*
 * Launches the app, looks through the activities it started for TutorialActivity, and builds that
 * activity from the same intent to check its pager. On a first launch the main tutorial comes up
 * with three pages, an indicator that follows the current page, and skip and get-started buttons
 * that both finish it; the next launch shows no tutorial. With the first-launch flag cleared and
 * an older stored version, the start shows the startStop tutorial and stores the running version.
 */
package com.dalnetix.drivesmart.tutorials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tutorials the start shows (HomeFragment asks TutorialManagement), and their pager. */
@RunWith(RobolectricTestRunner.class)
public class TutorialManagementTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /** The tutorial the app has started since the last call, or null. */
    public static Intent startedTutorial() {
        Intent intent;
        // Reading the next started activity removes it from the queue, so a later call sees only
        // activities started since this one; non-tutorial activities are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchEverShowsTheMainTutorialWithPagerIndicatorSkipAndGetStarted() throws Exception {
        TestSupport.launch();
        Intent intent = startedTutorial();
        // The extra carries a TutorialType value.
        assertEquals(TutorialType.main, intent.getSerializableExtra(TutorialManagement.KEY_IS_MAIN_TUTORIAL));

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        RadioGroup indicator = (RadioGroup) tutorial.findViewById(R.id.indicator);
        // There are three pages and three indicator buttons, with the first button selected.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, indicator.getChildCount());
        assertTrue(indicator.getChildAt(0).isSelected());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btnSkip).getVisibility());

        // Moving the pager moves the selection to the matching indicator button.
        pager.setCurrentItem(2);
        assertFalse(indicator.getChildAt(0).isSelected());
        assertTrue(indicator.getChildAt(2).isSelected());
        tutorial.findViewById(R.id.btnGetStarted).performClick();
        assertTrue(tutorial.isFinishing());

        // A second instance built from the same intent checks that skip finishes the tutorial too.
        TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        skipped.findViewById(R.id.btnSkip).performClick();
        assertTrue(skipped.isFinishing());

        // Shown once: the next start shows none.
        TestSupport.launch();
        assertNull(startedTutorial());
    }

    @Test
    public void aNewVersionShowsTheStartStopTutorialWhenDynamicTutorialsAreOn() throws Exception {
        // commit writes the preferences at once, before the launch reads them.
        Application.getSharedPreferences().edit().putBoolean(TutorialManagement.KEY_FIRST_LAUNCH, false)
                .putString("currentVersion", "1.0").commit();

        TestSupport.launch();

        Intent intent = startedTutorial();
        assertEquals(TutorialType.startStop, intent.getSerializableExtra(TutorialManagement.KEY_IS_MAIN_TUTORIAL));
        // The start overwrites the stored version with the running one.
        assertEquals("1.7.3", Application.getSharedPreferences().getString("currentVersion", null));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
