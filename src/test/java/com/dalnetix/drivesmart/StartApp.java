/*
 * Drives the app through TestSupport.launch and reports what the resulting screen shows.
 * visibleTexts walks the activity's decor view, then the latest dialog's if it is showing, and
 * collects the non-empty texts of visible views in depth-first order. run prints those texts and
 * draws the same window and dialog into one bitmap, which it saves as a PNG. StartTest reuses
 * visibleTexts for its assertions, so a change to the walk order or to the visibility rule affects
 * both. Dialogs are read from ShadowDialog.getLatestDialog, so only the most recent one is ever
 * seen.
 */
package com.dalnetix.drivesmart;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README "Run"): the stand-in server, then the app as Android starts it (Application, then the
 * manifest's launcher activity). Prints the screen's visible texts and writes target/screenshot.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The texts a person sees: the activity's window, then a dialog shown over it. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // getLatestDialog hands back the last dialog created, and that dialog may already be
        // dismissed; the isShowing check keeps a closed dialog from adding its texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible prunes its whole subtree, so texts inside a GONE or INVISIBLE
        // container are skipped even when the children are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are dropped so blank labels and empty fields don't pad the list. A
        // parent's text is added before its children's, which gives the list its reading order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = TestSupport.launch();
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        View view = activity.getWindow().getDecorView();
        // Before layout the decor view can report a width or height of 0, and createBitmap rejects
        // a zero size, so 480 by 800 is used in that case.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() > 0 ? view.getWidth() : 480,
                view.getHeight() > 0 ? view.getHeight() : 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the activity image. For example, with a 480-wide
            // bitmap and a 300-wide dialog, the canvas shifts right by (480 − 300) / 2 = 90
            // pixels, and it shifts the same way vertically.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder. try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
