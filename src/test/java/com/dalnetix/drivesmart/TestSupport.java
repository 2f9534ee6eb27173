/*
 * Gives every test the same start as a fresh device. started brings up StandInServer, binds
 * DrivingService, resolves the launcher activity from the manifest, runs it through setup, and
 * then settles so background requests can answer. Requests finish on worker threads and post their
 * callbacks to the main looper, so waitUntil and settle alternate idling that looper with real
 * sleeps. newProcess must run before any test that depends on a clean login, because Robolectric
 * keeps static fields between tests. It drains the AsyncTask pool first, then resets singletons,
 * listeners and the push manager by reflection.
 */
package com.dalnetix.drivesmart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import android.widget.EditText;

import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.recorder.DrivingService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Shared by the app's tests and the start: the stand-in server, the launcher activity, waiting for answers. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Called at the start of every started(), so each launch goes through StandInServer.start.
     */
    public static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    /** Runs the main looper until the condition holds (requests answer on worker threads); fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, and the condition is tested before the deadline. A
        // condition that becomes true on the last pass therefore still returns instead of failing.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs the callbacks that worker threads have posted, which is usually
            // what makes the condition true.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            // The sleep gives worker threads real time to progress, because idling the main looper
            // does not advance them.
            Thread.sleep(20);
        }
    }

    /** Lets pending requests and posted work finish. */
    public static void settle() throws InterruptedException {
        // Thirty rounds of idling plus 50 ms each give about 1.5 s of real time. Unlike waitUntil
        // there is no condition and no failure, so slower work may still be unfinished afterwards.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The final idle runs anything that was posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the manifest's launcher activity as Android does, with DrivingService bindable. */
    public static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same start with the intent of a link or a notification. */
    public static Activity launch(Intent start) throws Exception {
        // get returns the activity after setup and settle, and the controller is dropped.
        return started(start).get();
    }

    /** The same start, handing back the controller that takes the activity through its later steps. */
    public static ActivityController<? extends Activity> started(Intent start) throws Exception {
        server();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // As Android does for bindService(BIND_AUTO_CREATE): the service is created and hands out its binder.
        DrivingService service = Robolectric.buildService(DrivingService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DrivingService.class), service.onBind(null));
        // The launcher is looked up with its own main/launcher intent limited to this package,
        // apart from the start intent. A link or notification intent still starts the launcher
        // activity, and get(0) throws if none is declared.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible in that
        // order, and onCreate receives the given start intent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, start).setup();
        settle();
        return controller;
    }

    /** Logs in through the login screen (e-mail and password, as the user types them) and waits until done. */
    public static void logIn(String email, String password) throws Exception {
        // A separate LoginActivity is built for this. Success is read from LoginManager, not from
        // this activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // The login request answers on a worker thread, so the wait on LoginManager.isUserLogged
        // is what detects success. The wait fails after 20 s if login never succeeds.
        login.findViewById(R.id.btnDirect).performClick();
        waitUntil(LoginManager::isUserLogged);
        settle();
    }

    /** Clears the app's singletons as a new process would: Robolectric keeps static fields from test to test. */
    public static void newProcess() throws Exception {
        // Requests an earlier test left running answer first, so their callbacks can't touch this test's login.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed: a task that is running counts as active, while a task still
        // waiting counts only in the queue.
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        settle();
        // Each pair gives a class under com.dalnetix.drivesmart and one of its static fields.
        String[][] fields = {{"MainActivity", "menuItems"}, {"tutorials.TutorialManagement", "instance"},
                {"persistence.LinksPreferences", "instance"}, {"persistence.DrivingServicePreferences", "instance"},
                {"login.LoginManager", "_userLogged"}, {"dil.DilManager", "instance"},
                {"util.UtilsLanguage", "countryListeners"}};
        for (String[] f : fields) {
            java.lang.reflect.Field field = Class.forName("com.dalnetix.drivesmart." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // A primitive boolean can't take null, so it is set to false. A final field is
            // expected to hold a List and is emptied, and any other field is set to null.
            if (field.getType() == boolean.class) {
                field.set(null, false);
            } else if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                ((java.util.List<?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
        // Login listeners of earlier tests' activities and applications would hear this test's logins.
        java.lang.reflect.Field listeners = LoginManager.class.getDeclaredField("_listeners");
        // Only activities, and applications other than the current one, are removed. Listeners of
        // other types and the current application stay registered.
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).removeIf(l -> l instanceof Activity
                || (l instanceof android.app.Application && l != RuntimeEnvironment.getApplication()));
        // Ad4PushManager registers its receiver with the application it was made for.
        java.lang.reflect.Field a4p = Ad4PushManager.class.getDeclaredField("ad4PushManager");
        java.lang.reflect.Field owner = Ad4PushManager.class.getDeclaredField("application");
        a4p.setAccessible(true);
        owner.setAccessible(true);
        // The manager is rebuilt only when it belongs to a different application, so within one
        // application the existing manager and its receiver are kept.
        if (owner.get(a4p.get(null)) != RuntimeEnvironment.getApplication()) {
            a4p.set(null, null);
            // The call is made for its effect: with the field cleared, it creates the singleton
            // again for the current application.
            Ad4PushManager.getAd4PushManager((Application) RuntimeEnvironment.getApplication());
        }
    }
}
