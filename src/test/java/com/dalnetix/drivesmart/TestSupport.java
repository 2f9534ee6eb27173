package com.dalnetix.drivesmart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dalnetix.drivesmart.recorder.DrivingService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Shared by the app's tests and the start: the stand-in server, the launcher activity, waiting for answers. */
public final class TestSupport {

    private TestSupport() {
    }

    public static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    /** Runs the main looper until the condition holds (requests answer on worker threads); fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            Thread.sleep(20);
        }
    }

    /** Lets pending requests and posted work finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the manifest's launcher activity as Android does, with DrivingService bindable. */
    public static Activity launch() throws Exception {
        server();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // As Android does for bindService(BIND_AUTO_CREATE): the service is created and hands out its binder.
        DrivingService service = Robolectric.buildService(DrivingService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DrivingService.class), service.onBind(null));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        settle();
        return activity;
    }
}
