/*
 * Drives push notifications end to end under Robolectric. A second user's calls are posted over
 * HTTP to the server from TestSupport, and the last push that server recorded becomes a GCM
 * RECEIVE intent. That intent runs through GCMBroadcastReceiver and then GCMIntentService. The
 * tests read the posted notification from the shadow NotificationManager and tap it by handing its
 * saved content intent to MainActivity. The receiving user must be logged in and registered before
 * any push is sent. newProcess before each test and Screens.logOut after keep one test's login out
 * of the next.
 */
package com.dalnetix.drivesmart.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.view.fragment.FindFriendsFragment;
import com.dalnetix.drivesmart.view.fragment.FriendProfileFragment;
import com.dalnetix.drivesmart.view.fragment.Screens;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.WebServiceHandler;

/** Push: registration after login, a friend's request or acceptance raises a notification, tapping it redirects. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void newProcess() throws Exception {
        // Gives every test its own process state, so login and registration happen again each
        // time.
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        // Leaves the app logged out so the next test's Screens.loggedIn starts from scratch.
        Screens.logOut();
    }

    /** What another user's phone does: logs in and calls a service on the stand-in. */
    static void asUser(WebServiceHandler.User u, String service, String form) throws Exception {
        // The login data is email and password joined by a bar, Base64 encoded, then URL encoded
        // for the form; for a@b with password p it is the encoding of a@b|p.
        String data = Base64.getEncoder().encodeToString((u.email + "|" + u.password).getBytes(StandardCharsets.UTF_8));
        // Takes the first quoted value after "token": with a regex instead of a JSON parser; a
        // response without that field fails the assertion below.
        Matcher token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(post("login", "data=" + URLEncoder.encode(data, "UTF-8"), null));
        assertTrue(token.find());
        // Sends the real request under the other user's token.
        post(service, form, token.group(1));
    }

    /**
     * Posts a form to the service path under the server's base URL and returns the whole reply as
     * UTF-8 text; a null token leaves the header off, which login needs.
     */
    private static String post(String service, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://int.example/ws/3_0/" + service).openConnection();
        c.setRequestMethod("POST");
        // getOutputStream needs doOutput set, and together with POST this sends the form as the
        // body.
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply completes the exchange; an error status makes getInputStream throw,
        // which fails the test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }

    /** Hands the stand-in's last recorded push to the app's receiver, as GCM would, and runs the service it starts. */
    static void deliverLastPush() throws Exception {
        // The server appends every push it would send, so the last entry belongs to the call just
        // made; calls must not interleave with delivery.
        java.util.List<Map<String, String>> pushes = TestSupport.server().webService.pushes;
        // RECEIVE is the action GCM uses to hand a message to the app's receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : pushes.get(pushes.size() - 1).entrySet()) {
            // Every recorded field except deviceToken becomes a string extra of the push.
            if (!e.getKey().equals("deviceToken")) {
                push.putExtra(e.getKey(), e.getValue());
            }
        }
        deliver(push);
    }

    static void deliver(Intent push) {
        Context app = RuntimeEnvironment.getApplication();
        // Empties the started-service queue first, so the read below finds the service this
        // receive started and not one left over from login.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new GCMBroadcastReceiver().onReceive(app, push);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails unless the receiver handed the push on to GCMIntentService.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built with
        // that intent and onHandleIntent is called directly on this thread.
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under that id or it has been cancelled.
        return Shadows.shadowOf(manager).getNotification(id);
    }

    static void tap(MainActivity activity, Notification notification) throws Exception {
        // The saved intent is the one the PendingIntent would launch; reading it sends nothing.
        Intent intent = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        new android.app.Instrumentation().callActivityOnNewIntent(activity, intent); // as Android for a singleTop activity
        // Lets the screen change the intent causes finish before callers check it.
        TestSupport.settle();
    }

    static MainActivity registered(WebServiceHandler.User me) throws Exception {
        MainActivity activity = Screens.loggedIn(me);
        // Registration finishes asynchronously after login; polling until the server holds a
        // device token means the pushes that follow have a device to go to.
        TestSupport.waitUntil(() -> me.deviceToken != null);
        return activity;
    }

    @Test
    public void friendRequestPushOpensFindFriends() throws Exception {
        WebServiceHandler.User me = Screens.user("Push", "Receiver");
        WebServiceHandler.User asking = Screens.user("Asking", "Sender");
        MainActivity activity = registered(me);

        // The other user's request makes the server record a push for me.
        asUser(asking, "sendFriendRequest", "userId=" + me.id);
        deliverLastPush();
        // The friend-request notification is looked up under id 0; the acceptance test reads id 1.
        Notification shown = notification(0);
        assertEquals(activity.getString(R.string.friend_push_notification_title), Shadows.shadowOf(shown).getContentTitle());
        // The text is built from the sender's first and last names as passed to Screens.user.
        assertEquals("Asking Sender wants to be your friend", Shadows.shadowOf(shown).getContentText());

        tap(activity, shown);
        assertTrue(Screens.screen(activity) instanceof FindFriendsFragment);
        // Tapping also clears the notification, so nothing remains under id 0.
        assertNull(notification(0));
    }

    @Test
    public void acceptedPushOpensTheFriendsProfile() throws Exception {
        WebServiceHandler.User me = Screens.user("Push", "Asker");
        WebServiceHandler.User friend = Screens.user("Kind", "Accepter", 100);
        // Accepting needs a pending request from me on the friend's record, set here directly
        // instead of through the app.
        friend.requestsFrom.add(me.id);
        MainActivity activity = registered(me);

        asUser(friend, "acceptFriendRequest", "userId=" + me.id);
        deliverLastPush();
        Notification shown = notification(1);
        assertNotNull(shown);
        assertEquals(activity.getString(R.string.friend_accepted_push_notification_title), Shadows.shadowOf(shown).getContentTitle());

        tap(activity, shown);
        // The profile opens asynchronously, so the test polls instead of asserting right after
        // tap.
        TestSupport.waitUntil(() -> Screens.screen(activity) instanceof FriendProfileFragment);
        // The activity title carries the friend's first and last names.
        assertEquals("Kind Accepter", activity.getTitle().toString());
    }
}
