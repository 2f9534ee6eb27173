/*
 * Static information screen that only shows the fragment_how_works layout. On creation it
 * registers with the push manager and sends one tracking event and one tag-manager click event.
 * The other lifecycle methods forward to the push manager and AdTracker.
 */
package com.dalnetix.drivesmart.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.ad4screen.sdk.Tag;
import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;

@Tag(name="HowWorksActivity")
public class HowWorksActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Ad4PushManager.getAd4PushManager((Application)getApplication()).setA4S(this);
        AdTracker.trackEvent("session_how_it_works", "how it works page");
        AdTracker.onActivityCreated(this);


		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Trip_screen::Trip_analysis::How_the_scores_work",
				"Pantalla_viaje::Analisis_viaje::Como_funcionan_las_puntuaciones",
				"session_how_it_works");

        // Must come before setContentView, otherwise Android throws when the title feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_how_works);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The push manager is told on each resume and pause, not only at creation.
        Ad4PushManager.getAd4PushManager((Application) getApplication()).onResume(this);
    }



    @Override
    protected void onPause() {
        super.onPause();
        Ad4PushManager.getAd4PushManager((Application)getApplication()).stopActivity(this);
    }



    @Override
    protected void onStart() {
        // The tracker is notified before super in onStart, and again before super in onStop.
        AdTracker.onActivityStart(this);
        super.onStart();
    }



    @Override
    protected void onStop() {
        AdTracker.onActivityStop(this);
        super.onStop();
    }
}
