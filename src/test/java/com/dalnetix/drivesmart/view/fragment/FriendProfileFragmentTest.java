/*
 * Opens a friend's profile in two ways and checks the name and session count it shows: by tapping
 * the friend in the friends ranking, and by handing MainActivity an NDEF intent carrying another
 * user's id. The Beam test also reads back the message the app offers for pushing, which must hold
 * the logged-in user's id. NFC hardware and the NFC system feature are switched on only inside
 * that test. tearDown turns the hardware flag off again, so later tests see no NFC.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.util.UtilsNFC;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.WebServiceHandler;

/** A friend's profile (getFriendProfile) opened from the friends list and from an Android Beam message. */
@RunWith(RobolectricTestRunner.class)
public class FriendProfileFragmentTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
        ShadowNfcAdapter.setNfcHardwareExists(false);
    }

    private static void assertProfileOf(MainActivity activity, String name, String sessions) throws Exception {
        // The profile is fetched asynchronously, so the test waits for the fragment before reading
        // its text views.
        TestSupport.waitUntil(() -> Screens.screen(activity) instanceof FriendProfileFragment);
        assertEquals(name, ((TextView) activity.findViewById(R.id.txtFullName)).getText().toString());
        assertEquals(sessions, ((TextView) activity.findViewById(R.id.txtSession)).getText().toString());
    }

    @Test
    public void friendTappedInTheListShowsTheirProfile() throws Exception {
        WebServiceHandler.User me = Screens.user("Me", "Viewer");
        // Each trailing number is one session, so three of them show as "3 sessions".
        WebServiceHandler.User friend = Screens.user("Fran", "Friend", 10, 20, 30);
        FriendsFragmentTest.befriend(me, friend);
        MainActivity activity = Screens.loggedIn(me);
        Screens.openMenu(activity, R.string.sidemenu_friends);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Two rows: the friend and the user's own row.
        TestSupport.waitUntil(() -> list.getCount() == 2);

        list.performItemClick(null, 0, 0); // the friend leads the ranking
        assertProfileOf(activity, "Fran Friend", "3 sessions");
    }

    @Test
    public void beamSendsTheUserIdAndAnIncomingOneOpensThatProfile() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both are needed: the shadow adapter's hardware flag and the package manager's NFC
        // feature.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        WebServiceHandler.User me = Screens.user("Beam", "Sender");
        WebServiceHandler.User other = Screens.user("Near", "Phone", 5);
        MainActivity activity = Screens.loggedIn(me);

        // Calls the registered push callback directly, as the system would when phones touch, then
        // decodes the result with UtilsNFC.
        NdefMessage sent = Shadows.shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback().createNdefMessage(null);
        assertEquals(Collections.singletonList(String.valueOf(me.id)), UtilsNFC.readFromNdefMessage(sent));

        Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {UtilsNFC.createNDefMessageFromText(activity, String.valueOf(other.id))});
        new android.app.Instrumentation().callActivityOnNewIntent(activity, beam); // singleTop: Android hands it on
        assertProfileOf(activity, "Near Phone", "1 session");
        // The activity clears the intent's action once it has handled it.
        assertNull(beam.getAction());
    }
}
