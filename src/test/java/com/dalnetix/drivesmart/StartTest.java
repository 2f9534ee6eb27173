/*
 * Checks the first launch end to end. TestSupport.launch starts StandInServer, the application and
 * the manifest's launcher activity. The test then confirms that the launcher resolves to
 * MainActivity, that the application holds tips, that the menu bar button is visible and that
 * HomeFragment occupies content_frame. The screen's texts come from StartApp.visibleTexts, so they
 * include the texts of an open dialog as well as the activity's.
 */
package com.dalnetix.drivesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.view.fragment.HomeFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Application sets everything up, then the manifest's launcher activity shows its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsHomeWithMenuBarAndTheCountryChoice() throws Exception {
        Activity activity = TestSupport.launch();

        assertTrue(activity instanceof MainActivity);
        assertFalse(Application.getTips().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionBarButton).getVisibility());
        // findFragmentById sees only committed fragments, so this relies on launch having run
        // setup and settle before returning.
        assertTrue(((MainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof HomeFragment);
        // This build offers several countries: with none chosen yet, the choice is asked first.
        List<String> texts = StartApp.visibleTexts(activity);
        assertTrue(texts.contains(activity.getString(R.string.general_log_in)));
        // The country names are literal strings, not resources. Each one must equal the whole text
        // of one visible TextView, while containsAll accepts extra entries and any order.
        assertTrue(texts.containsAll(java.util.Arrays.asList("Hong Kong", "Singapore", "Thailand")));
    }
}
