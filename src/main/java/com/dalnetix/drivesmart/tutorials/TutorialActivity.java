/*
 * Shows a paged tutorial. onCreate reads the TutorialType extra, falling back to main when it is
 * absent, builds a DynamicPagerAdapter for that type and attaches it to the ViewPager. It then
 * creates one indicator button per page. onPageSelected keeps the one indicator for the current
 * page selected and sends tracking events for the first three pages. The other lifecycle callbacks
 * forward start, stop, resume and pause to the tracking and push helpers.
 */
package com.dalnetix.drivesmart.tutorials;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity implements ViewPager.OnPageChangeListener {

	/**
	 * Intent extra key that the tutorial classes read to learn whether the tutorial was opened
	 * from settings.
	 */
	public static final String FROM_SETTINGS = "FROM_SETTINGS";
	/**
	 * One indicator per pager page, indexed by page number; filled by initBalls and read by
	 * onPageSelected.
	 */
	private List<ImageButton> radioButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdTracker.trackEvent("tutorial_get_started", "let's go");
		AdTracker.onActivityCreated(this);
		//ADD4PUSH para Tutorial
		Ad4PushManager.getAd4PushManager((Application) getApplication()).setA4S(this);

		// The events for page 1 are sent here because no page-selected callback fires for the
		// starting page.
		AdTracker.trackEvent("tutorial_1", "tutorial page 1");
		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent(
				"Settings::Tutorial::1_Welcome_to_Axa_Drive",
				"Ajustes::Tutorial::1_Bienvenido_a_Axa_Drive", "tutorial_1");

		// requestWindowFeature has to run before setContentView, otherwise Android rejects the
		// feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fragment_tutorial);

		Bundle b = this.getIntent().getExtras();
		TutorialType tutorialType = (TutorialType) b
				.getSerializable(TutorialManagement.KEY_IS_MAIN_TUTORIAL);
		// A missing type extra means the main tutorial.
		if (tutorialType == null)
			tutorialType = TutorialType.main;

		DynamicPagerAdapter mPagerAdapter = new DynamicPagerAdapter(this,
				tutorialType);

		ViewPager mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		// The listener is registered after setCurrentItem(0), so the initial page does not trigger
		// onPageSelected; the page 1 events above cover it.
		mPager.setOnPageChangeListener(this);
		initBalls(mPagerAdapter.getCount());
	}

	/**
	 * Inflates one ImageButton per page into the indicator RadioGroup and stores them in page
	 * order, so list index equals page number; nPages of 0 adds nothing.
	 */
	private void initBalls(int nPages) {
		RadioGroup rd = (RadioGroup) findViewById(R.id.indicator);
		LayoutInflater inflater = LayoutInflater.from(this);
		radioButtons = new ArrayList<ImageButton>();
		
		for (int i = 0; i < nPages; i++) {
			ImageButton radio = (ImageButton) inflater.inflate(
					R.layout.radio_button_inflate_tutorial, null);
			// Only the first indicator starts selected, matching the pager's starting page 0.
			if (i == 0) {
				radio.setSelected(true);
			}
			rd.addView(radio);
			radioButtons.add(radio);

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Ad4PushManager.getAd4PushManager((Application) getApplication()).onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Ad4PushManager.getAd4PushManager((Application) getApplication()).stopActivity(this);
	}

	@Override
	protected void onStart() {
		AdTracker.onActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		AdTracker.onActivityStop(this);
		super.onStop();

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int pageNumber) {
		// Every indicator is cleared before the chosen one is set, so exactly one stays selected;
		// pageNumber indexes radioButtons directly.
		for (int i = 0; i < radioButtons.size(); i++) {
			radioButtons.get(i).setSelected(false);
		}

		radioButtons.get(pageNumber).setSelected(true);

		// Only pages 0 to 2 send events; a later page, such as index 3 of a four-page tutorial,
		// matches no case and sends nothing.
		switch (pageNumber) {
		case 0:
			AdTracker.trackEvent("tutorial_1", "tutorial page 1");
			ZentaTixCTagManager.sharedTCDemoTagManager()
					.clickEvent(
							"Settings::Tutorial::1_Welcome_to_Axa_Drive",
							"Ajustes::Tutorial::1_Bienvenido_a_Axa_Drive",
							"tutorial_1");
			break;

		case 1:
			AdTracker.trackEvent("tutorial_2", "tutorial page 2");
			ZentaTixCTagManager.sharedTCDemoTagManager()
					.clickEvent(
							"Settings::Tutorial::2_Discover_the analysis of your driving",
							"Ajustes::Tutorial::2_Conoce_y_mejora_tu_forma_de_conducir",
							"tutorial_2");
			break;

		case 2:
			AdTracker.trackEvent("tutorial_3", "tutorial page 3");
			ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent(
					"Settings::Tutorial::3_Join_the_experience",
					"Ajustes::Tutorial::3_Unete_a_la_experiencia",
					"tutorial_3");
			break;

		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
