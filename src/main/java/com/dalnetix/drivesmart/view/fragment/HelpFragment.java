/*
 * Lists three help topics. Each click builds an HtmlFragment with a title resource and the
 * localized URL of a page in the help folder, then switches to it.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsHtml;

/**
 * Help entries, each opening its page from the assets' help folder in the current language.
 */
public class HelpFragment extends SlideMenuFragment implements View.OnClickListener {

	/**
	 * Passed with the page name to UtilsHtml.getLocalizedUrl. HtmlFragment loads whatever URL that
	 * returns.
	 */
	private static final String HELP_FOLDER = "help";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.help_title_bar);

		View view = inflater.inflate(R.layout.fragment_help, null);
		view.findViewById(R.id.btnHelpDrivesmart).setOnClickListener(this);
		view.findViewById(R.id.btnHelpAnalysis).setOnClickListener(this);
		view.findViewById(R.id.btnHelpLevels).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Each button maps to a title string and a page name. An unmatched id does nothing.
		if (v.getId() == R.id.btnHelpDrivesmart) {
			openPage(R.string.help_what_is_drivesmart, "what_is_drivesmart");
		}
		else if (v.getId() == R.id.btnHelpAnalysis) {
			openPage(R.string.help_driving_analysis, "driving_analysis");
		}
		else if (v.getId() == R.id.btnHelpLevels) {
			openPage(R.string.help_points_levels, "points_levels");
		}
	}

	private void openPage(int titleId, String name) {
		// setUrl must run before switchFragment, because HtmlFragment reads its params in
		// onCreateView.
		HtmlFragment f = new HtmlFragment();
		f.setUrl(titleId, UtilsHtml.getLocalizedUrl(HELP_FOLDER, name));
		switchFragment(f);
	}
}
