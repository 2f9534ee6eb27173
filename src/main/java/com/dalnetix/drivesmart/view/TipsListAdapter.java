/*
 * Binds each Tip's thumb and title resource ids into rows of a caller-chosen layout with image and
 * title views.
 */
package com.dalnetix.drivesmart.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Tip;

import java.util.List;

/**
 * Rows of the tips list: the tip's thumb and header.
 */
public class TipsListAdapter extends ArrayAdapter<Tip> {

	/**
	 * Kept because getView inflates new rows itself.
	 */
	private final int layoutId;

	public TipsListAdapter(Context context, List<Tip> tips, int layoutId) {
		super(context, layoutId, tips);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		// Both values are resource ids, so images and texts come from the app resources in the
		// current language.
		Tip tip = getItem(position);
		((ImageView) row.findViewById(R.id.image)).setImageResource(tip.getThumbResourceId());
		((TextView) row.findViewById(R.id.title)).setText(tip.getTitleResourceId());
		return row;
	}
}
