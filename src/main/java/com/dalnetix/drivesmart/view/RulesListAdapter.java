/*
 * Binds RuleItem rows into a layout chosen by the caller; the badge icon comes from
 * ImageDownloader's local file when present, else from a placeholder.
 */
package com.dalnetix.drivesmart.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.RuleItem;
import com.dalnetix.drivesmart.util.ImageDownloader;

import java.io.File;
import java.util.List;

/**
 * Rows of the score screen's rules: the rule, its points and, for a badge rule, the badge's small
 * image as ImageDownloader stored it.
 */
public class RulesListAdapter extends ArrayAdapter<RuleItem> {

	/**
	 * Inflated for every new row; the layout must contain txtRule, txtRulePoints and
	 * iconBadgeSmall.
	 */
	private final int layoutId;

	public RulesListAdapter(Context context, int layoutId, List<RuleItem> items) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		RuleItem item = getItem(position);
		((TextView) row.findViewById(R.id.txtRule)).setText(item.getRule().getName());
		((TextView) row.findViewById(R.id.txtRulePoints)).setText(String.valueOf(item.getRule().getPoints()));

		ImageView icon = (ImageView) row.findViewById(R.id.iconBadgeSmall);
		Badge badge = item.getBadge();
		if (badge == null) {
			// INVISIBLE keeps the icon's space, so rows with and without badge stay aligned.
			icon.setVisibility(View.INVISIBLE);
		} else {
			// Set back to visible because a recycled row may come from a rule without badge.
			icon.setVisibility(View.VISIBLE);
			File file = ImageDownloader.getFile(badge.getSmallImageURL());
			if (file.exists()) {
				icon.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			} else {
				// Placeholder while the small image has not been downloaded yet.
				icon.setImageResource(R.drawable.badge);
			}
		}
		return row;
	}
}
