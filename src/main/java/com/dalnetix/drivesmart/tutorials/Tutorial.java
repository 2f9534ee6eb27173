/*
 * Base for tutorials that DynamicPagerAdapter pages through, with one view per page index.
 */
package com.dalnetix.drivesmart.tutorials;

import android.view.View;

/**
 * A tutorial: a fixed number of pages, each a view.
 */
public abstract class Tutorial {

	protected abstract View getViewByPosition(int position);

	protected abstract int getNumberOfPages();
}
