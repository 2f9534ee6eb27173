/*
 * Adapts a Tutorial to a ViewPager. The tutorial is looked up once per adapter and its page count
 * fixes the number of pages. Each page view is added when the pager asks for it and removed when
 * the pager drops it.
 */
package com.dalnetix.drivesmart.tutorials;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of the tutorial of the given type for the ViewPager.
 */
public class DynamicPagerAdapter extends PagerAdapter {

	private final Tutorial tutorial;

	public DynamicPagerAdapter(Activity activity, TutorialType type) {
		tutorial = Tutorials.getTutorial(activity, type);
	}

	@Override
	public int getCount() {
		return tutorial.getNumberOfPages();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = tutorial.getViewByPosition(position);
		container.addView(view);
		// The page view itself is the key object, which is why isViewFromObject compares by
		// identity and destroyItem can cast it back to a View.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
