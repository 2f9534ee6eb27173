/*
 * Exercises NetworkChangeReceiver and application start against StandInServer's user records. Each
 * test resets the app's static state with TestSupport.newProcess and registers a user for push
 * through PushTest.registered. It then clears that user's deviceToken on the server and waits for
 * a new registration to set it again. tearDown logs out so the next test starts without a login.
 */
package com.dalnetix.drivesmart.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.view.fragment.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServiceHandler;

/** Push registration when the network comes back and when the app starts with a user already logged in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
    }

    private static void networkBack() {
        // The receiver is called directly with a connectivity-change intent rather than a system
        // broadcast, so the test decides exactly when the network counts as back.
        new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkBackReRegistersPushAndRefreshesTheAppLinks() throws Exception {
        WebServiceHandler.User me = Screens.user("Net", "Back");
        MainActivity activity = PushTest.registered(me);
        // Clearing the token held by the server makes a new registration observable: the wait
        // below passes only once the app registers again.
        me.deviceToken = null;
        // commit writes synchronously, so the flag is true before the receiver runs, and the wait
        // can see that path set it back to false.
        Application.getSharedPreferences().edit().putBoolean("first_connection", true).commit();

        networkBack();
        // The default of true in getBoolean means a missing key also keeps the wait going.
        TestSupport.waitUntil(() -> me.deviceToken != null
                && !Application.getSharedPreferences().getBoolean("first_connection", true));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutAScreenOrWhenAlreadyLoggedAtStartPushStillRegisters() throws Exception {
        WebServiceHandler.User me = Screens.user("Net", "Quiet");
        PushTest.registered(me);
        // With no connection listener there is no screen for the receiver to call back, yet the
        // registration must still reach the server.
        Application.setConnectionListener(null);
        me.deviceToken = null;
        networkBack();
        TestSupport.waitUntil(() -> me.deviceToken != null);

        // The app starts again with the login kept.
        me.deviceToken = null;
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
        // onCreate ran on the existing application object with the login still stored, so this
        // registration comes from application start alone, with no activity launched.
        TestSupport.waitUntil(() -> me.deviceToken != null);
        // The token must carry the reg- prefix; being non-null is not enough.
        assertTrue(me.deviceToken.startsWith("reg-"));
    }
}
