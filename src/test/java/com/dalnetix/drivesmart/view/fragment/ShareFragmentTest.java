/*
 * Shares a trip score, a badge and the app from their own screens, and checks both the text put
 * into the Android share intent and that the server logged a share of the matching type. share()
 * follows the common path: the action bar's right button opens ShareFragment, btnShare starts a
 * chooser wrapping an ACTION_SEND intent, and the test polls the server's share list. The three
 * shares run in one process in this order, so each check looks only at the last logged entry.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.util.UtilsBadges;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** Shares what the screen shows and returns the text of the share intent, once the stand-in heard of it. */
    private static String share(MainActivity activity, String type) throws Exception {
        // On the score and badge screens the action bar's right button leads to ShareFragment.
        activity.findViewById(R.id.actionBarRightButton).performClick();
        TestSupport.settle();
        assertTrue(TripFixtures.current(activity) instanceof ShareFragment);
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT; its EXTRA_TEXT holds
        // the message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        List<String> shares = TestSupport.server().webService.shares;
        // The server report happens separately from the intent, so the test waits until the newest
        // entry has this type; checking only the last entry keeps an earlier share of another type
        // from matching.
        TestSupport.waitUntil(() -> !shares.isEmpty() && shares.get(shares.size() - 1).equals(type));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTripABadgeOrTheAppIsShared() throws Exception {
        // Partial scores 50, 40 and 30 give a global score of 120 because drive sums them, which
        // is the number the score message must carry.
        TripFixtures.stored(1, 50, 40, 30, 4500);
        // Logging in sends the pending trip and loads the badges, so the two lists read next are
        // not empty.
        TripFixtures.logIn();
        ScoreFragment score = new ScoreFragment();
        score.setTrip(Persistence.getTripsByDate().get(0));
        MainActivity activity = TripFixtures.show(score);
        assertEquals(activity.getString(R.string.share_score_sms_message, "120"), share(activity, "score"));

        Badge badge = Persistence.getBadges().get(0);
        BadgeFragment badgeScreen = new BadgeFragment();
        badgeScreen.setBadge(badge);
        activity.switchFragment(badgeScreen);
        TestSupport.settle();
        // The badge text is the message, a space, then the badge's sharing image URL.
        assertEquals(activity.getString(R.string.share_badge_sms_message, badge.getName()) + " " + UtilsBadges.getBadgeSharingImageUrl(badge),
                share(activity, "badge"));

        activity.switchFragment(new SettingsFragment());
        TestSupport.settle();
        // The app share starts from Settings' share button rather than the action bar, so share()
        // is not used here.
        activity.findViewById(R.id.btnShareApp).performClick();
        TestSupport.settle();
        activity.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_message), send.getStringExtra(Intent.EXTRA_TEXT));
        List<String> shares = TestSupport.server().webService.shares;
        // The list already holds the earlier shares, so get(size - 1) is safe while waiting for
        // "app".
        TestSupport.waitUntil(() -> shares.get(shares.size() - 1).equals("app"));
    }
}
