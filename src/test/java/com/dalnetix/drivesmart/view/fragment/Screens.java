/*
 * Static helpers shared by the fragment tests; the class cannot be instantiated. They create users
 * with trips on the TestSupport server, log in through the launched app, find and tap side-menu
 * rows, and read the current fragment and the latest dialog. They also measure what share of a
 * drawn view has a given colour. openMenu and press call TestSupport.settle, so work queued by the
 * tap runs before the caller checks anything.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.slidemenu.MenuItem;
import com.dalnetix.drivesmart.slidemenu.MenuListAdapter;

import org.robolectric.shadows.ShadowDialog;

import standin.WebServiceHandler;

/** Helpers of the profile, friends and push tests: users on the stand-in, the side menu, dialogs, pixels. */
public final class Screens {

    private Screens() {
    }

    /** A stand-in user with the given trips (points each) and a unique e-mail. */
    public static WebServiceHandler.User user(String first, String last, int... tripPoints) throws Exception {
        // nanoTime in the e-mail keeps addresses unique across calls. Each trip gets id 1000 plus
        // its index, distance 12500, global 240 and the given points, so two values give ids 1000
        // and 1001. Without points the user has no trips.
        WebServiceHandler.User u = TestSupport.server().webService
                .addUser(first.toLowerCase() + System.nanoTime() + "@mail.example", "Secret123", first, last);
        for (int i = 0; i < tripPoints.length; i++) {
            WebServiceHandler.Trip t = new WebServiceHandler.Trip();
            t.id = 1000 + i;
            t.start = "2024-05-0" + (i + 1) + "T08:00:00+0000";
            t.end = "2024-05-0" + (i + 1) + "T08:30:00+0000";
            t.distance = 12500;
            t.global = 240;
            t.points = tripPoints[i];
            u.trips.put(t.id, t);
        }
        return u;
    }

    /** Launches the app and logs the user in through the login screen. */
    public static MainActivity loggedIn(WebServiceHandler.User u) throws Exception {
        // The app is launched first, so the login runs with MainActivity already up.
        MainActivity activity = (MainActivity) TestSupport.launch();
        TestSupport.logIn(u.email, u.password);
        return activity;
    }

    public static void logOut() {
        if (LoginManager.isUserLogged()) {
            LoginManager.logOut();
        }
    }

    /** Taps the side-menu entry with the given title. */
    public static void openMenu(MainActivity activity, int title) throws Exception {
        // The menu list is found by its adapter type anywhere in the decor view.
        ListView menu = menu(activity.getWindow().getDecorView());
        // Rows are scanned from the last one upward, so with duplicate titles the lowest row is
        // tapped, while menuItem returns the first match from the top.
        int row = menu.getCount() - 1;
        while (((MenuItem) menu.getItemAtPosition(row)).getTitleResourceId() != title) {
            row--;
        }
        // The row is passed as both position and id, with no row view.
        menu.performItemClick(null, row, row);
        TestSupport.settle();
    }

    public static MenuItem menuItem(MainActivity activity, int title) {
        ListView menu = menu(activity.getWindow().getDecorView());
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitleResourceId() == title) {
                return (MenuItem) menu.getItemAtPosition(i);
            }
        }
        // null when no row has the title.
        return null;
    }

    /**
     * Depth-first search that returns the first ListView backed by MenuListAdapter, or null if the
     * tree has none.
     */
    private static ListView menu(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof MenuListAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = menu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Object screen(MainActivity activity) {
        // The current screen is the fragment in content_frame, or null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static AlertDialog dialog() {
        // The latest dialog shown anywhere; the cast throws if it is not an AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** The part of the view's pixels, drawn as on screen (native graphics), that have the resource colour. */
    public static double share(View view, int colour) {
        // Draws at the view's current size, so the view must already be laid out; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Only pixels that exactly match the resolved ARGB value count, so blended edge pixels are
        // left out.
        int wanted = view.getResources().getColor(colour);
        // For example, a 320×10 view with 640 matching pixels gives 640 / 3200 = 0.2.
        return java.util.Arrays.stream(pixels).filter(p -> p == wanted).count() / (double) pixels.length;
    }

    public static void press(int button) throws Exception {
        // Clicks a button of the latest dialog, then settles so its effects are visible.
        dialog().getButton(button).performClick();
        TestSupport.settle();
    }
}
