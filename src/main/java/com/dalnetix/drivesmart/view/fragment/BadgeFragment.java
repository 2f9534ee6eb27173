/*
 * Shows one badge passed in through setBadge and, on the share button, opens ShareFragment with
 * it; setBadgeImage is a static helper for the large image or its placeholder.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.ImageDownloader;

import java.io.File;

/**
 * One badge: its image, name and description, with a share button.
 */
public class BadgeFragment extends SlideMenuFragment {

	/**
	 * Filled in onCreateView and read by onRightButtonClicked for sharing.
	 */
	private Badge badge;

	public void setBadge(Badge badge) {
		// Stored through saveObject instead of the field; onCreateView reads it back with
		// recoverObject, so setBadge has to come before the view is created.
		saveObject(badge);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.my_account_badges);
		badge = (Badge) recoverObject(savedInstanceState);

		// Inflated without parent; the returned view becomes the fragment's content.
		View view = inflater.inflate(R.layout.fragment_badge, null);
		((TextView) view.findViewById(R.id.txtBadgeTitle)).setText(badge.getName());
		((TextView) view.findViewById(R.id.txtBadgeText)).setText(badge.getDescription());
		setBadgeImage((ImageView) view.findViewById(R.id.iconBadge), badge);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Enabled on each resume so the right button offers sharing whenever this fragment comes
		// back.
		enableRightButton(R.string.general_share_button);
	}

	@Override
	protected void onRightButtonClicked() {
		ShareFragment f = new ShareFragment();
		f.setObjectToShare(badge);
		switchFragment(f);
	}

	/**
	 * The badge's large image as ImageDownloader stored it, or the empty badge until it is there.
	 */
	static void setBadgeImage(ImageView imageView, Badge badge) {
		File file = ImageDownloader.getFile(badge.getLargeImageURL());
		if (file.exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else {
			imageView.setImageResource(R.drawable.badge);
		}
	}
}
