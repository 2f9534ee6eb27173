/*
 * Builds the four test-tutorial pages and serves them to the pager base class by position. The
 * constructor inflates the layouts in page order a to d, then wires the skip button on the first
 * page and the start button on the fourth page to onClick, which finishes the hosting activity.
 * activity and tutorialContent are static, set by getInstance and the constructor, so each new
 * instance replaces what earlier instances read. The fourth page, index 3, matches no tracking
 * case in TutorialActivity.onPageSelected.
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

public class TestTutorial extends Tutorial implements View.OnClickListener {

	private final boolean fromSettings;
	
	private static Activity activity;
	private static List<View> tutorialContent;

	private TestTutorial() {
		// False when the intent carries no extras.
		fromSettings = activity.getIntent().getExtras() == null? false: activity.getIntent().getExtras().getBoolean(TutorialActivity.FROM_SETTINGS);
		tutorialContent = new ArrayList<View>();
		
        View v1 = createViewWithListeners(R.layout.fragment_test_tutorial_a);
        View v2 = createViewWithListeners(R.layout.fragment_test_tutorial_b);
        View v3 = createViewWithListeners(R.layout.fragment_test_tutorial_c);
        View v4 = createViewWithListeners(R.layout.fragment_test_tutorial_d);
        
        tutorialContent.add(v1);
        tutorialContent.add(v2);
        tutorialContent.add(v3);
        tutorialContent.add(v4);
        
        setCustomActionsForView1(v1);
        setCustomActionsForView4(v4);
	}
	
	private void setCustomActionsForView1(View v){
		View btnSkip = v.findViewById(R.id.btnSkip);
		btnSkip.setOnClickListener(this);
	}
	/**
	 * The start button sits on the fourth page here, because this tutorial has one page more than
	 * the others.
	 */
	private void setCustomActionsForView4(View v){
		Button btnGetStarted = (Button) v.findViewById(R.id.btnGetStarted);
		btnGetStarted.setOnClickListener(this);
	}
	
	private View createViewWithListeners(int layoutId){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
	}

	public static TestTutorial getInstance(Activity _activity) {
		// Must be assigned before construction, since the constructor inflates views through this
		// activity.
		activity = _activity;
		return new TestTutorial();
	}

	@Override
	protected View getViewByPosition(int position) {
		// Valid positions are 0 to 3 in insertion order; any other index throws.
		return tutorialContent.get(position);
	}

	@Override
	protected int getNumberOfPages() {
		return tutorialContent.size();
	}

	@Override
	public void onClick(View v) {
		// Skip and start both close the tutorial without sending events.
		activity.finish();
	}

}
