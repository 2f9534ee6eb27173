/*
 * Shows either badges or records, depending on which setter ran. If both were set, badges win,
 * because onCreateView checks badges first. Up to two items are drawn in the left and right slots,
 * and the more_badges line counts the rest. host is kept so that the share button can change the
 * slide-menu screen after the dialog closes. One setter with a non-empty list must be called
 * before the dialog is shown, since item 0 is always read.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.Record;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up for the badges a trip earned, or for its personal records: the first two side by side and
 * the count of the rest. Share opens ShareFragment from the host screen with the first one.
 */
public class NewAchievementDialogFragment extends DialogFragment implements View.OnClickListener {

	private ArrayList<Badge> badges;
	private ArrayList<Record> records;
	/**
	 * The screen that opened the dialog. onClick switches screens from it, because this dialog is
	 * not a SlideMenuFragment.
	 */
	private SlideMenuFragment host;

	public void setParams(ArrayList<Badge> badges, SlideMenuFragment host) {
		this.badges = badges;
		this.host = host;
	}

	public void setRecordParams(ArrayList<Record> records, SlideMenuFragment host) {
		this.records = records;
		this.host = host;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No title bar and a transparent window, so only the layout's own shape is visible.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.fragment_new_badge, null);

		TextView title = (TextView) view.findViewById(R.id.txtTitle);
		int count;
		boolean canShare;
		if (badges != null) {
			title.setText(R.string.results_new_badge);
			count = badges.size();
			// Badges can always be shared. Records can be shared only when the can_share_records
			// resource is true.
			canShare = true;
			showBadge(badges.get(0), (ImageView) view.findViewById(R.id.iconBadgeLeft), (TextView) view.findViewById(R.id.txtNameLeft));
			if (count > 1) {
				showBadge(badges.get(1), (ImageView) view.findViewById(R.id.iconBadgeRight), (TextView) view.findViewById(R.id.txtNameRight));
			}
		} else {
			// For records, the dialog title is the first record's own title.
			title.setText(records.get(0).getTitle());
			count = records.size();
			canShare = getResources().getBoolean(R.bool.can_share_records);
			showRecord(records.get(0), (ImageView) view.findViewById(R.id.iconBadgeLeft), (TextView) view.findViewById(R.id.txtNameLeft));
			if (count > 1) {
				showRecord(records.get(1), (ImageView) view.findViewById(R.id.iconBadgeRight), (TextView) view.findViewById(R.id.txtNameRight));
			}
		}
		// With a single item the right slot is hidden.
		view.findViewById(R.id.badgeRight).setVisibility(count > 1 ? View.VISIBLE : View.GONE);

		TextView more = (TextView) view.findViewById(R.id.more_badges);
		// Counts the items beyond the first two. Three items show the one-more text, five items
		// pass 3 to the two-more format, and one or two items hide the line.
		if (count == 3) {
			more.setText(R.string.results_one_more_badge);
		} else if (count > 3) {
			more.setText(getString(R.string.results_two_more_badges, count - 2));
		} else {
			more.setVisibility(View.GONE);
		}

		View btnShare = view.findViewById(R.id.btnShare);
		btnShare.setVisibility(canShare ? View.VISIBLE : View.GONE);
		btnShare.setOnClickListener(this);
		view.findViewById(R.id.btnNewBadge).setOnClickListener(this);
		return view;
	}

	private void showBadge(Badge badge, ImageView icon, TextView name) {
		BadgeFragment.setBadgeImage(icon, badge);
		name.setText(badge.getName());
	}

	private void showRecord(Record record, ImageView icon, TextView name) {
		icon.setImageResource(record.getRecordImage());
		// Shows the name and the score without decimals, so 87.6 becomes 88.
		name.setText(getString(record.getName()) + ": " + String.format("%.0f", record.getRecordPunctuation()));
	}

	@Override
	public void onClick(View v) {
		// Both buttons dismiss the dialog; btnNewBadge does nothing else.
		dismiss();
		if (v.getId() == R.id.btnShare) {
			// Same choice as in onCreateView: badges when set, otherwise records. Only the first
			// item is shared.
			List<? extends Serializable> shared = (badges != null) ? badges : records;
			ShareFragment f = new ShareFragment();
			f.setObjectToShare(shared.get(0));
			host.switchFragment(f);
		}
	}
}
