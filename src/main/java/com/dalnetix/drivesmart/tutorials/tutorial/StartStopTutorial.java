/*
 * Builds the three start-stop tutorial pages and serves them to the pager base class by position.
 * The constructor inflates the three layouts in page order. It then wires the skip button on the
 * first page and the start button on the last page to onClick, which only finishes the hosting
 * activity. activity and tutorialContent are static, set by getInstance and the constructor, so
 * each new instance replaces what earlier instances read. No tracking events are sent when the
 * tutorial closes.
 */
package com.dalnetix.drivesmart.tutorials.tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.tutorials.Tutorial;
import com.dalnetix.drivesmart.tutorials.TutorialActivity;

import java.util.ArrayList;
import java.util.List;

public class StartStopTutorial extends Tutorial implements View.OnClickListener {

	private final boolean fromSettings;
	
	private static Activity activity;
	private static List<View> tutorialContent;

	private StartStopTutorial() {
		// False when the intent carries no extras.
		fromSettings = activity.getIntent().getExtras() == null? false: activity.getIntent().getExtras().getBoolean(TutorialActivity.FROM_SETTINGS);
		tutorialContent = new ArrayList<View>();
		
        View v1 = createViewWithListeners(R.layout.fragment_start_stop_tutorial_a);
        View v2 = createViewWithListeners(R.layout.fragment_start_stop_tutorial_b);
        View v3 = createViewWithListeners(R.layout.fragment_start_stop_tutorial_c);
        
        tutorialContent.add(v1);
        tutorialContent.add(v2);
        tutorialContent.add(v3);
        
        setCustomActionsForView1(v1);
        setCustomActionsForView3(v3);
	}
	
	/**
	 * The skip button has no settings-dependent change here, unlike the main tutorial.
	 */
	private void setCustomActionsForView1(View v){
		View btnSkip = v.findViewById(R.id.btnSkip);
		btnSkip.setOnClickListener(this);
	}
	private void setCustomActionsForView3(View v){
		Button btnGetStarted = (Button) v.findViewById(R.id.btnGetStarted);
		btnGetStarted.setOnClickListener(this);
	}
	
	private View createViewWithListeners(int layoutId){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
	}

	public static StartStopTutorial getInstance(Activity _activity) {
		// Must be assigned before construction, since the constructor inflates views through this
		// activity.
		activity = _activity;
		return new StartStopTutorial();
	}

	@Override
	protected View getViewByPosition(int position) {
		// Valid positions are 0 to 2 in insertion order; any other index throws.
		return tutorialContent.get(position);
	}

	@Override
	protected int getNumberOfPages() {
		return tutorialContent.size();
	}

	@Override
	public void onClick(View v) {
		// Both wired buttons end the tutorial the same way.
		activity.finish();
	}

}
