/*
 * Drives the find-friends screen, reached from the friends list in MainActivity, against users
 * created on the test server. Each test logs a user in and opens the screen with openFindFriends,
 * then acts through the views: search fires the keyboard search action and results reads this
 * screen's list. Row buttons are taken from newly built adapter views, so they show the adapter's
 * current data. Effects on the server are checked on the shared User objects, whose requestsFrom
 * and friends sets change as requests arrive. newProcess before each test and logOut after it keep
 * login state from leaking between tests.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Person;
import com.dalnetix.drivesmart.social.SocialNetworks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.WebServiceHandler;

/** Find friends (Friends → right button): search, social contacts, requests and invitations. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsFragmentTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
    }

    private static MainActivity openFindFriends(MainActivity activity) throws Exception {
        Screens.openMenu(activity, R.string.sidemenu_friends);
        ListView friends = (ListView) activity.findViewById(R.id.listView);
        // The friends list includes the user's own ranking row, so this wait ends even for a user
        // who has no friends.
        TestSupport.waitUntil(() -> friends.getCount() > 0); // friends and requests loaded
        activity.findViewById(R.id.actionBarRightButton).performClick();
        // settle lets the fragment transaction finish before the screen is checked.
        TestSupport.settle();
        assertTrue(Screens.screen(activity) instanceof FindFriendsFragment);
        return activity;
    }

    private static ListView results(MainActivity activity) {
        // Looks inside the FindFriendsFragment's own view, so it finds this screen's list and not
        // another view in the activity with the same id.
        return (ListView) ((FindFriendsFragment) Screens.screen(activity)).getView().findViewById(R.id.listView);
    }

    private static void search(MainActivity activity, String text) throws Exception {
        EditText edit = (EditText) activity.findViewById(R.id.edit_search);
        edit.setText(text);
        // Calls onEditorAction with IME_ACTION_SEARCH directly, which is what the keyboard's
        // search key triggers.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.settle();
    }

    @Test
    public void searchByTextThenSendARequest() throws Exception {
        WebServiceHandler.User me = Screens.user("Seeker", "One");
        // The nanoTime suffix makes the full-name search match exactly this one user among all
        // users on the server.
        WebServiceHandler.User found = Screens.user("Zebulon", "Unique" + System.nanoTime());
        MainActivity activity = openFindFriends(Screens.loggedIn(me));

        search(activity, found.firstname + " " + found.lastname);
        ListView list = results(activity);
        TestSupport.waitUntil(() -> list.getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_result).getVisibility());

        // Passing a null convertView builds a new row, so the button reflects the item's status at
        // the time of the call.
        Button send = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.btnAccept);
        assertEquals(activity.getString(R.string.find_friends_button_send_request), send.getText().toString());
        send.performClick();
        // First waits until the server has recorded the request, then settle lets the response
        // update the list item.
        TestSupport.waitUntil(() -> found.requestsFrom.contains(me.id));
        TestSupport.settle();
        assertEquals(Person.STATUS_REQUEST_SENT, ((Person) list.getItemAtPosition(0)).getStatus());
        // Once a request has been sent, the button stays visible but disabled.
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.btnAccept).isEnabled());
    }

    @Test
    public void noResultShowsItsText() throws Exception {
        MainActivity activity = openFindFriends(Screens.loggedIn(Screens.user("Lonely", "One")));
        // Search text that no user's name contains.
        search(activity, "nobody-called-this-" + System.nanoTime());
        TestSupport.waitUntil(() -> activity.findViewById(R.id.tv_no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, results(activity).getCount());
    }

    @Test
    public void socialContactsAreListed() throws Exception {
        WebServiceHandler.User me = Screens.user("Social", "Me");
        // Each user gets its own token, so the token handed over at sign-in identifies only this
        // user.
        me.network = "twitter";
        me.socialToken = "tok-" + System.nanoTime();
        WebServiceHandler.User contact = Screens.user("Tweet", "Contact");
        contact.network = "twitter";
        contact.socialToken = "tok-" + System.nanoTime();
        // The activity starts logged out, and login then happens through the social path.
        MainActivity activity = (MainActivity) TestSupport.launch();
        // The social sign-in hands its token to the login screen.
        Robolectric.buildActivity(LoginActivity.class).setup().get().onAccessToken(SocialNetworks.Network.twitter, me.socialToken);
        // Social login finishes asynchronously, so the test waits for it before opening any
        // screen.
        TestSupport.waitUntil(LoginManager::isUserLogged);
        openFindFriends(activity);

        // The button with id btnFacebook fetches the social contacts. The loop below checks that
        // the signed-in user is absent from them and that the other twitter user is present.
        activity.findViewById(R.id.btnFacebook).performClick();
        ListView list = results(activity);
        TestSupport.waitUntil(() -> list.getCount() > 0);
        boolean listed = false;
        for (int i = 0; i < list.getCount(); i++) {
            Person person = (Person) list.getItemAtPosition(i);
            assertFalse(person.getUserId().equals(String.valueOf(me.id)));
            listed |= person.getUserId().equals(String.valueOf(contact.id));
        }
        assertTrue(listed);
        // The credentials go in the body, out of the URLs that access logs keep.
        assertFalse(TestSupport.server().accessLog.stream().anyMatch(r -> r.startsWith("GET /ws/3_0/getFindFriendsList")));
    }

    @Test
    public void invitesGoThroughAndroidIntents() throws Exception {
        MainActivity activity = openFindFriends(Screens.loggedIn(Screens.user("Inviting", "One")));
        // These two arrays are paired by index: the e-mail and SMS invites use ACTION_SENDTO,
        // while WhatsApp uses ACTION_SEND.
        int[] buttons = {R.id.btnEmail, R.id.btnSms, R.id.btnWhatsApp};
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_SENDTO, Intent.ACTION_SEND};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the started intent, so each pass of the loop sees
            // only its own button's chooser.
            Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(actions[i], invite.getAction());
        }
    }

    @Test
    public void resultButtonsFollowTheRequestStateAndAcceptMakesAFriend() throws Exception {
        // A family name made unique with nanoTime, so the search returns exactly the four users
        // below.
        String family = "Family" + System.nanoTime();
        WebServiceHandler.User me = Screens.user("Me", "Searcher");
        WebServiceHandler.User none = Screens.user("A", family);
        WebServiceHandler.User sent = Screens.user("B", family);
        WebServiceHandler.User received = Screens.user("C", family);
        WebServiceHandler.User friend = Screens.user("D", family);
        // One user per state: no link, a request sent by me, a request received by me, and a
        // friend.
        sent.requestsFrom.add(me.id);
        me.requestsFrom.add(received.id);
        FriendsFragmentTest.befriend(me, friend);
        MainActivity activity = openFindFriends(Screens.loggedIn(me));
        search(activity, family);
        ListView list = results(activity);
        TestSupport.waitUntil(() -> list.getCount() == 4);

        String[] texts = {activity.getString(R.string.find_friends_button_send_request),
                activity.getString(R.string.find_friends_button_request_sent), activity.getString(R.string.find_friends_button_accept)};
        // Rows come back in creation order A, B, C. The enabled check compares each row's index
        // with STATUS_REQUEST_SENT, so only the sent-request row must be disabled.
        for (int i = 0; i < 3; i++) {
            Button button = (Button) list.getAdapter().getView(i, null, list).findViewById(R.id.btnAccept);
            assertEquals(texts[i], button.getText().toString());
            assertEquals(i != Person.STATUS_REQUEST_SENT, button.isEnabled());
        }
        // A friend's row shows no button at all.
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.btnAccept).getVisibility());

        // Accepts the request received from C.
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnAccept).performClick();
        TestSupport.waitUntil(() -> me.friends.contains(received.id));
        TestSupport.settle();
        // Once accepted, C's row is a friend row and its button is hidden.
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.btnAccept).getVisibility());
    }
}
