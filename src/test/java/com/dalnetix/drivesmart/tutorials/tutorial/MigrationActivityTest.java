/*
 * Sets the popup version the test server answers, launches the app, and builds the
 * MigrationActivity it started from the same intent. Version 1 shows a disabled coming-soon button
 * and a close button. Version 2 shows a download button that opens the store listing, and back
 * leaves the popup. Version 3 has no visible close button and ignores back, and version 0 opens no
 * popup at all.
 */
package com.dalnetix.drivesmart.tutorials.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start asks GetPopupVersion; a version other than 0 opens the migration popup in that mode. */
@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the version to 0 so a later launch opens no popup.
        TestSupport.server().webService.setPopupVersion(0);
    }

    /** Starts the app with the server answering this version; the popup it opened, or null. */
    private static MigrationActivity startWithPopupVersion(int version) throws Exception {
        TestSupport.server().webService.setPopupVersion(version);
        TestSupport.launch();
        Intent intent;
        // Drains the started activities, skipping any that are not the popup; reading each one
        // removes it from the queue.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(MigrationActivity.class.getName())) {
                // The popup takes its mode from the MigrationVersion extra, which must equal the
                // server's answer.
                assertEquals(version, intent.getIntExtra("MigrationVersion", 0));
                return Robolectric.buildActivity(MigrationActivity.class, intent).setup().get();
            }
        }
        return null;
    }

    @Test
    public void version1AnnouncesTheNewAppComingSoon() throws Exception {
        MigrationActivity popup = startWithPopupVersion(1);
        Button download = (Button) popup.findViewById(R.id.popup_button_download);
        assertFalse(download.isEnabled());
        assertEquals(popup.getString(R.string.popup_coming_soon), download.getText().toString());
        popup.findViewById(R.id.popup_close).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void version2OffersTheDownloadAndCanBeLeft() throws Exception {
        MigrationActivity popup = startWithPopupVersion(2);
        Button download = (Button) popup.findViewById(R.id.popup_button_download);
        assertEquals(popup.getString(R.string.popup_button_download), download.getText().toString());
        // The click starts an activity whose data is the store listing URI.
        download.performClick();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.dalnetix.drive2"),
                shadowOf(popup).getNextStartedActivity().getData());
        popup.onBackPressed();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void version3CannotBeLeftAndVersion0OpensNothing() throws Exception {
        MigrationActivity popup = startWithPopupVersion(3);
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.popup_close).getVisibility());
        popup.onBackPressed();
        // Back does nothing in mode 3, and with the close button invisible the popup cannot be
        // left at all.
        assertFalse(popup.isFinishing());

        // Uses a fresh process, so the version 0 launch is a new start of its own.
        TestSupport.newProcess();
        // Version 0 starts no popup, so the helper drains the queue and returns null.
        assertNull(startWithPopupVersion(0));
    }
}
