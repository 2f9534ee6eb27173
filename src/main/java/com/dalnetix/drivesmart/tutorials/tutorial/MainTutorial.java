/*
 * Builds the three main-tutorial page views and hands them to the pager base class by position.
 * The constructor reads FROM_SETTINGS from the hosting activity's intent, inflates the three
 * layouts in page order, and adjusts the skip button on page one and the start button on page
 * three. Both buttons route to onClick, which sends the closing tracking events and finishes the
 * activity. activity and tutorialContent are static and replaced by each getInstance call, which
 * must set activity before the constructor reads it.
 */
package com.dalnetix.drivesmart.tutorials.tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.tutorials.Tutorial;
import com.dalnetix.drivesmart.tutorials.TutorialActivity;
import com.dalnetix.drivesmart.util.AdTracker;

import java.util.ArrayList;
import java.util.List;

public class MainTutorial extends Tutorial implements View.OnClickListener {

	/**
	 * False when the intent carries no extras at all.
	 */
	private final boolean fromSettings;
	
	private static Activity activity;
	/**
	 * Static, so building a new instance replaces the list that an earlier instance returns pages
	 * from.
	 */
	private static List<View> tutorialContent;

	private MainTutorial() {
		fromSettings = activity.getIntent().getExtras() == null? false: activity.getIntent().getExtras().getBoolean(TutorialActivity.FROM_SETTINGS);
		tutorialContent = new ArrayList<View>();
		
        View v1 = createViewWithListeners(R.layout.fragment_tutorial_a);
        View v2 = createViewWithListeners(R.layout.fragment_tutorial_b);
        View v3 = createViewWithListeners(R.layout.fragment_tutorial_c);
        
        tutorialContent.add(v1);
        tutorialContent.add(v2);
        tutorialContent.add(v3);
        
        setCustomActionsForView1(v1);
        setCustomActionsForView3(v3);
	}
	
	private void setCustomActionsForView1(View v){
		View btnSkip = v.findViewById(R.id.btnSkip);
		// When opened from settings, the skip button is hidden from the first page.
		if(fromSettings)
			btnSkip.setVisibility(View.INVISIBLE);
		btnSkip.setOnClickListener(this);
	}
	private void setCustomActionsForView3(View v){
		Button btnGetStarted = (Button) v.findViewById(R.id.btnGetStarted);
		if(fromSettings)
			btnGetStarted.setText(activity.getResources().getString(R.string.general_ok));
		btnGetStarted.setOnClickListener(this);
	}
	
	private View createViewWithListeners(int layoutId){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
	}

	public static MainTutorial getInstance(Activity _activity) {
		// Assigned before construction because the constructor reads the intent and inflates views
		// through this activity.
		activity = _activity;
		return new MainTutorial();
	}

	@Override
	protected View getViewByPosition(int position) {
		// Position follows insertion order: 0 to 2 are the a, b and c layouts; any other index
		// throws.
		return tutorialContent.get(position);
	}

	@Override
	protected int getNumberOfPages() {
		return tutorialContent.size();
	}

	@Override
	public void onClick(View v) {
		
		//manda mensajes sobre el close del tutorial
		AdTracker.trackEvent("tutorial_skip", "skip tutorial");
		// The same events are sent whether skip or the final button was tapped, since v is not
		// checked.
		ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent(
				"Navigation",
				"Settings::Tutorial::3_Join_the_experience--OK button",
				"Ajustes::Tutorial::3_Unete_a_la_experiencia--Boton_OK",
				"tutorial_get_started");

		activity.finish();

	}

}
