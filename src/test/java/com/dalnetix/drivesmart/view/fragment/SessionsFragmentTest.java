/*
 * Tests the sessions history list. Two stored trips must appear newest first with score, distance
 * and date, and tapping a row opens ScoreFragment. A long press with confirmation deletes a trip
 * on the server and locally, then updates the user's points and the list. Deleting the last trip
 * must also remove the rows on screen and show the no-sessions text, and a logged-in user with no
 * trips must see that text at once.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.persistence.Persistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceHandler;

@RunWith(RobolectricTestRunner.class)
public class SessionsFragmentTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void historyListsNewestFirstOpensAndDeletes() throws Exception {
        // Global scores are 90+80+70 = 240 and 50+40+30 = 120; the trip stored with 1 is expected
        // at row 0.
        Trip older = TripFixtures.stored(3, 90, 80, 70, 12300);
        Trip newer = TripFixtures.stored(1, 50, 40, 30, 4500);
        WebServiceHandler.User user = TripFixtures.logIn();

        MainActivity activity = TripFixtures.show(new SessionsFragment());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a new row, used only to read its labels.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("120", ((TextView) first.findViewById(R.id.txtScoreGlobal)).getText().toString());
        assertEquals("240", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtScoreGlobal)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.txtDistance)).getText().toString().contains("km"));
        assertTrue(((TextView) first.findViewById(R.id.txtDate)).getText().length() > 0);

        // Tapping row 0 must open the score screen; back then returns to the list.
        list.performItemClick(first, 0, 0);
        TestSupport.settle();
        assertTrue(TripFixtures.current(activity) instanceof ScoreFragment);
        activity.onBackPressed();
        TestSupport.settle();

        // The list is looked up again after back rather than reusing the earlier reference.
        list = activity.findViewById(R.id.listView);
        // Long press on row 1, the trip scoring 240, followed by confirming the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once the locally stored user points equal the server points of the remaining trip,
        // which shows the totals were refreshed after the delete.
        TestSupport.waitUntil(() -> Persistence.getUserProfile().getUserPoints() != null
                && Persistence.getUserProfile().getUserPoints().getPoints() == user.trips.get(newer.getId()).points);
        assertEquals(1, Persistence.getTripsByDate().size());
        assertEquals(newer.getId(), Persistence.getTripsByDate().get(0).getId());
        assertTrue(!user.trips.containsKey(older.getId()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.my_sessions_delete_trip_deleted), ShadowToast.getTextOfLatestToast());

        // Deleting the last one empties the list on screen too.
        assertEquals(1, list.getChildCount());
        // The child count is checked before and after, because the adapter count alone would not
        // show that rows left the screen.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> Persistence.getTripsByDate().isEmpty());
        // Waits for the local delete, then settles so the list redraws before its children are
        // counted.
        TestSupport.settle();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_sessions).getVisibility());
    }

    @Test
    public void emptyHistoryShowsNoSessionsText() throws Exception {
        TripFixtures.logIn();
        MainActivity activity = TripFixtures.show(new SessionsFragment());
        // With no stored trips the no-sessions text is visible as soon as the screen opens.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_sessions).getVisibility());
    }
}
