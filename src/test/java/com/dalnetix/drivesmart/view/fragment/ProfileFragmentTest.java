/*
 * Tests the profile screen reached through the side menu. Each test creates a user with
 * WebServiceHandler through Screens.user, logs in with Screens.loggedIn and opens the profile
 * entry. It then checks what the screen shows, or what reached the server and local storage after
 * an edit. newProcess resets the app before every test and tearDown logs out afterwards, so no
 * login carries into the next test. The picture and chart tests use native graphics so that
 * Screens.share can count real drawn pixels. Server-side effects are read from the same User
 * objects the web service updates, which is why the tests can wait on their fields.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.persistence.Persistence;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import standin.WebServiceHandler;

/** The profile screen (menu "Profile") against the stand-in: stored data, picture, profile and password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        // Screens.logOut only acts when a user is logged in, so the logged-out test ends without
        // error too.
        Screens.logOut();
    }

    private MainActivity openProfile(WebServiceHandler.User u) throws Exception {
        MainActivity activity = Screens.loggedIn(u);
        Screens.openMenu(activity, R.string.sidemenu_profile);
        // Fails early if the menu tap did not put ProfileFragment in the content frame, before any
        // test reads its views.
        assertTrue(Screens.screen(activity) instanceof ProfileFragment);
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsNameTotalsChartAndLastSessionsFromStoredData() throws Exception {
        // Two trips worth 120 and 90 points, each 12500 long as set in Screens.user, so the
        // profile should show 2 sessions and a total distance of 25000.
        WebServiceHandler.User u = Screens.user("Ada", "Lovelace", 120, 90);
        // One badge entry must give the singular label, and the friendship added on both sides
        // gives 1 friend.
        u.badges.put(1, "2024-05-01T08:30:00+0000");
        WebServiceHandler.User friend = Screens.user("Bob", "Friend");
        u.friends.add(friend.id);
        friend.friends.add(u.id);

        MainActivity activity = openProfile(u);

        assertEquals("Ada Lovelace", text(activity, R.id.txtFullName));
        assertEquals("2 sessions", text(activity, R.id.txtSession));
        // Only the leading digits are checked, because 2 × 12500 = 25000 may be shown with a unit
        // and formatting.
        assertTrue(text(activity, R.id.txtDistance).startsWith("25"));
        assertEquals("1 badge", text(activity, R.id.txtNumBadges));
        assertEquals("1 friend", text(activity, R.id.txtFriends));
        assertTrue(((ViewGroup) activity.findViewById(R.id.graphic)).getChildCount() > 0);
        // More than 0.1% white pixels (the line) and over half dark grey (the frame) show that the
        // chart was really drawn, not just added as an empty child.
        assertTrue(Screens.share(activity.findViewById(R.id.graphic), R.color.text_white) > 0.001);
        assertTrue(Screens.share(activity.findViewById(R.id.graphic), R.color.grey_dark) > 0.5);
        assertEquals(1 + 2, ((ViewGroup) activity.findViewById(R.id.sessionsdata)).getChildCount()); // title + rows
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changedPictureIsProcessedSavedAndUploaded() throws Exception {
        MainActivity activity = openProfile(Screens.user("Pic", "Ture"));
        // The change-picture button must start a chooser for a result, and its intent is kept so
        // the reply goes back to that same request.
        activity.findViewById(R.id.btnChangePicture).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A solid red 400×300 PNG in the cache directory acts as the picked image, so the
        // centre-pixel check holds whatever resizing the app applies.
        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK with a file Uri, as a picker would.
        Shadows.shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // While it uploads, the picture waits in the app's own files, not in shared storage.
        try (java.util.stream.Stream<java.nio.file.Path> shared = java.nio.file.Files.walk(android.os.Environment.getExternalStorageDirectory().toPath())) {
            // Any regular file under external storage while the upload runs fails the test.
            assertEquals(0, shared.filter(java.nio.file.Files::isRegularFile).count());
        }
        // The server record is found through the logged-in user name, so the test watches the
        // object the upload writes to.
        WebServiceHandler.User me = TestSupport.server().webService.findUser(LoginManager.getUserName());
        // Waits for the upload to set the image, then settle runs the UI work queued after it
        // before the avatar is read.
        TestSupport.waitUntil(() -> me.image != null);
        TestSupport.settle();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgAvatar)).getDrawable()).getBitmap();
        // assertSame requires the avatar to show the very bitmap FileUtil returns, not an equal
        // copy.
        assertSame(com.dalnetix.drivesmart.persistence.FileUtil.getUserImageBitmap(), shown);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void editedProfileIsSentAndStored() throws Exception {
        WebServiceHandler.User u = Screens.user("Old", "Name");
        MainActivity activity = openProfile(u);
        // The right action-bar button opens the edit form, which becomes the latest dialog.
        activity.findViewById(R.id.actionBarRightButton).performClick();
        AlertDialog form = Screens.dialog();
        ((EditText) form.findViewById(R.id.txtFirstName)).setText("New");
        ((EditText) form.findViewById(R.id.txtPhone)).setText("555123");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Waits on the server-side name. The same request must also carry the phone, update the
        // locally stored profile and refresh the header name.
        TestSupport.waitUntil(() -> "New".equals(u.firstname));

        assertEquals("555123", u.phone);
        assertEquals("New", Persistence.getUserProfile().getFirstName());
        assertEquals("New Name", text(activity, R.id.txtFullName));
    }

    @Test
    public void changedPasswordIsKeptAndAWrongOldOneShowsTheError() throws Exception {
        WebServiceHandler.User u = Screens.user("Pass", "Word");
        MainActivity activity = openProfile(u);

        // A wrong old password is rejected: the test waits until the latest dialog shows the
        // localized incorrect-password message, and the server keeps the password Screens.user
        // set.
        changePassword(activity, "Wrong999", "Better456");
        String error = activity.getString(R.string.ws_incorrenct_password);
        TestSupport.waitUntil(() -> error.equals(String.valueOf(Shadows.shadowOf(Screens.dialog()).getMessage())));
        assertEquals("Secret123", u.password);

        // With the right old password the server stores the new one, and settle lets the app then
        // update the password LoginManager keeps.
        changePassword(activity, "Secret123", "Better456");
        TestSupport.waitUntil(() -> "Better456".equals(u.password));
        TestSupport.settle();
        assertEquals("Better456", LoginManager.getUserPassword());
    }

    /**
     * The same new value goes into both the new and the confirm field, so only the old-password
     * check can fail.
     */
    private static void changePassword(MainActivity activity, String old, String password) throws Exception {
        activity.findViewById(R.id.changePassword).performClick();
        AlertDialog form = Screens.dialog();
        ((EditText) form.findViewById(R.id.txtOldPassword)).setText(old);
        ((EditText) form.findViewById(R.id.txtNewPassword)).setText(password);
        ((EditText) form.findViewById(R.id.txtConfirmPassword)).setText(password);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void profileAsksForLoginWhenLoggedOut() throws Exception {
        // Launched without any login.
        MainActivity activity = (MainActivity) TestSupport.launch();
        // Drops intents started during launch, so the next started activity is the one caused by
        // the menu tap.
        Shadows.shadowOf(activity).clearNextStartedActivities();
        Screens.openMenu(activity, R.string.sidemenu_profile);

        // The profile entry must start LoginActivity and leave the content frame showing some
        // other screen.
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!(Screens.screen(activity) instanceof ProfileFragment));
    }
}
