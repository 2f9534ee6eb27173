/*
 * Checks how push messages become notifications and how tapping one steers MainActivity.
 * PushTest.deliver hands intents in as pushes. UtilsNotification.sendNotification posts a
 * notification, and tapped pulls out the intent its PendingIntent would send. That intent is
 * either fed to a running MainActivity through onNewIntent or used as the launch intent of a fresh
 * start. Each test begins with TestSupport.newProcess and ends logged out, so notifications, login
 * state and screens don't leak between tests.
 */
package com.dalnetix.drivesmart.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.util.UtilsNotification;
import com.dalnetix.drivesmart.view.fragment.FindFriendsFragment;
import com.dalnetix.drivesmart.view.fragment.HomeFragment;
import com.dalnetix.drivesmart.view.fragment.Screens;
import com.dalnetix.drivesmart.view.fragment.TipsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.WebServiceHandler;

/** The push extras GCMIntentService reads and the notification extras MainActivity reads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
    }

    private static Intent tapped(int id) {
        // The notification is actually posted and then looked up by id, so the tests replay the
        // exact intent a tap would send.
        UtilsNotification.sendNotification(RuntimeEnvironment.getApplication(), id, -1, "text", -1);
        return Shadows.shadowOf(PushTest.notification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void pushOfAnUnknownTypeShowsTheAppName() throws Exception {
        // Type 7 is unknown to the rules. The notification is found under id 7, the same as the
        // type value, and its title must be app_name.
        PushTest.deliver(new Intent().putExtra("notificationType", "7").putExtra("alert", "other"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                Shadows.shadowOf(PushTest.notification(7)).getContentTitle());
    }

    @Test
    public void pushWithoutExtrasOrWithABadTypeRaisesNothing() throws Exception {
        // Three malformed pushes follow: a receive intent with no extras, a non-numeric type, and
        // a deleted_messages message. None may throw or post a notification.
        PushTest.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        PushTest.deliver(new Intent().putExtra("notificationType", "friend").putExtra("alert", "x"));
        PushTest.deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("notificationType", "0"));
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void extrasWithoutANotificationIdOrWhenLoggedOutDoNotRedirect() throws Exception {
        WebServiceHandler.User me = Screens.user("Rule", "Reader");
        MainActivity activity = Screens.loggedIn(me);
        // An intent with an unrelated extra and no notification id must leave the home screen in
        // place.
        Intent other = new Intent(activity, MainActivity.class).putExtra("something", 3);
        new android.app.Instrumentation().callActivityOnNewIntent(activity, other);
        TestSupport.settle();
        assertTrue(Screens.screen(activity) instanceof HomeFragment);

        // The tap intent is captured while logged in and replayed after logout. The redirect must
        // be refused, while the notification itself stays posted.
        Intent friendRequest = tapped(0);
        Screens.logOut();
        new android.app.Instrumentation().callActivityOnNewIntent(activity, friendRequest);
        TestSupport.settle();
        assertFalse(Screens.screen(activity) instanceof FindFriendsFragment);
        assertNotNull(PushTest.notification(0));
    }

    @Test
    public void aTappedNotificationStartsTheAppOnItsScreen() throws Exception {
        WebServiceHandler.User me = Screens.user("Cold", "Start");
        TestSupport.logIn(me.email, me.password);
        // Here the tap intent is the launch intent of a fresh start after logIn, so the redirect
        // goes through onCreate rather than onNewIntent.
        MainActivity activity = (MainActivity) TestSupport.launch(tapped(0));
        assertTrue(Screens.screen(activity) instanceof FindFriendsFragment);
    }

    @Test
    public void aNotificationIsHandledOnce() throws Exception {
        MainActivity activity = Screens.loggedIn(Screens.user("Once", "Only"));
        // The same intent object is delivered twice. The first delivery switches to
        // FindFriendsFragment, and after moving to tips, the second must leave TipsFragment shown.
        Intent friendRequest = tapped(0);
        new android.app.Instrumentation().callActivityOnNewIntent(activity, friendRequest);
        TestSupport.settle();
        assertTrue(Screens.screen(activity) instanceof FindFriendsFragment);
        Screens.openMenu(activity, R.string.sidemenu_tips);
        new android.app.Instrumentation().callActivityOnNewIntent(activity, friendRequest);
        TestSupport.settle();
        assertTrue(Screens.screen(activity) instanceof TipsFragment);
    }
}
