/*
 * Shows one tip, whose title, image and text are resource ids read from the Tip passed to setTip.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Tip;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;

/**
 * One tip: header, image and text.
 */
public class TipFragment extends SlideMenuFragment {

	/**
	 * Kept only in this field, not through saveObject, so setTip must run before onCreateView,
	 * which dereferences it.
	 */
	private Tip tip;

	public void setTip(Tip tip) {
		this.tip = tip;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.tips_title_bar);

		View view = inflater.inflate(R.layout.fragment_tip, null);
		((TextView) view.findViewById(R.id.txtHeader)).setText(tip.getTitleResourceId());
		((ImageView) view.findViewById(R.id.imgImage)).setImageResource(tip.getImageResourceId());
		((TextView) view.findViewById(R.id.txtContent)).setText(tip.getContentResourceId());
		return view;
	}
}
