/*
 * Checks the friends screen against users on the test server: the ranking order, the side-menu
 * count of pending requests, accepting a request, and unfriending only after confirmation. Tests
 * edit the users' friends and requestsFrom sets before login and read them back afterwards to see
 * what the app sent. befriend is shared with the other fragment tests. list waits until rows have
 * loaded, and names builds every row to read its displayed name.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Person;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServiceHandler;

/** The friends screen (menu "Friends") against the stand-in's friends and requests. */
@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Screens.logOut();
    }

    static void befriend(WebServiceHandler.User a, WebServiceHandler.User b) {
        // Updates both sides, because unfriending is later checked on each user's set.
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    private static ListView list(MainActivity activity) throws Exception {
        ListView list = (ListView) ((FriendsFragment) Screens.screen(activity)).getView().findViewById(R.id.listView);
        // Waiting keeps callers from reading an empty adapter while the friends are still loading.
        TestSupport.waitUntil(() -> list.getCount() > 0);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row from the adapter with no recycled view, so the names match the
            // current data.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void rankingMarksTheUserAndTheMenuCountsNewRequests() throws Exception {
        // The trailing number is the user's points, and the ranking below orders by it: 900, 300,
        // 100.
        WebServiceHandler.User me = Screens.user("Me", "Driver", 300);
        WebServiceHandler.User best = Screens.user("Best", "Friend", 900);
        WebServiceHandler.User last = Screens.user("Last", "Friend", 100);
        WebServiceHandler.User asking = Screens.user("Asking", "Person");
        befriend(me, best);
        befriend(me, last);
        me.requestsFrom.add(asking.id);

        MainActivity activity = Screens.loggedIn(me);
        // The single pending request from asking shows as 1 on the Friends menu item right after
        // login.
        assertEquals(1, Screens.menuItem(activity, R.string.sidemenu_friends).getNotifications());
        Screens.openMenu(activity, R.string.sidemenu_friends);

        // The pending request comes first. Friends follow by points, highest first, with the
        // user's own row shown by the its_you string between 900 and 100.
        assertEquals(java.util.Arrays.asList("Asking Person", "Best Friend",
                activity.getString(R.string.find_friends_its_you), "Last Friend"), names(list(activity)));
    }

    @Test
    public void pendingRequestIsAcceptedAndAFriendIsUnfriendedAfterConfirming() throws Exception {
        WebServiceHandler.User me = Screens.user("Me", "Driver");
        WebServiceHandler.User old = Screens.user("Old", "Friend", 50);
        WebServiceHandler.User asking = Screens.user("Asking", "Person");
        befriend(me, old);
        me.requestsFrom.add(asking.id);
        MainActivity activity = Screens.loggedIn(me);
        Screens.openMenu(activity, R.string.sidemenu_friends);
        ListView list = list(activity);

        // The pending request is row 0, ahead of the ranking.
        View request = list.getAdapter().getView(0, null, list);
        assertEquals(Person.STATUS_REQUEST_RECEIVED, ((Person) list.getItemAtPosition(0)).getStatus());
        request.findViewById(R.id.btnAccept).performClick();
        // After accepting, the list holds three rows: asking, the user and the old friend.
        TestSupport.waitUntil(() -> me.friends.contains(asking.id) && list.getCount() == 3);
        TestSupport.settle();
        // Accepting clears the menu's request count.
        assertEquals(0, Screens.menuItem(activity, R.string.sidemenu_friends).getNotifications());

        int row = names(list).indexOf("Old Friend");
        // The long click only opens a confirmation, so the friendship is still there on the next
        // line.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        assertTrue(me.friends.contains(old.id));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // After the user confirms, the server drops the friendship and the list shrinks to the
        // user and asking.
        TestSupport.waitUntil(() -> !me.friends.contains(old.id) && list.getCount() == 2);
        // The friendship is removed on both sides.
        assertFalse(old.friends.contains(me.id));
    }
}
