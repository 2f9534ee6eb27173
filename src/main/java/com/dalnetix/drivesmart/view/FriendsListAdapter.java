/*
 * Binds Person rows with one of two layouts and one shared click listener; the status decides the
 * button's text, enabled state and visibility, and the click handler finds the person through the
 * button's tag.
 */
package com.dalnetix.drivesmart.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Person;

import java.util.List;

/**
 * Rows of the friends and find-friends lists. The logged user's own row (its id) uses the "it's
 * you" layout. Other rows carry a button for the friendship state: send a request, request sent,
 * accept a request, or none for a friend. The button's tag is the row's Person.
 */
public class FriendsListAdapter extends ArrayAdapter<Person> {

	/**
	 * Compared with each person's userId to find the own row.
	 */
	private final String myUserId;
	private final View.OnClickListener buttonListener;

	public FriendsListAdapter(Context context, List<Person> persons, String myUserId, View.OnClickListener buttonListener) {
		super(context, R.layout.list_item_friends, persons);
		this.myUserId = myUserId;
		this.buttonListener = buttonListener;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let ListView recycle a row only into a row of the same layout, which is
		// why getView reuses convertView without checking it.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isMe(getItem(position)) ? 1 : 0;
	}

	private boolean isMe(Person person) {
		// A person without userId is never the own row.
		return person.getUserId() != null && person.getUserId().equals(myUserId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Person person = getItem(position);
		boolean me = isMe(person);
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(me ? R.layout.list_item_friends_its_you : R.layout.list_item_friends, parent, false);
		((TextView) row.findViewById(R.id.tv_name)).setText(me ? getContext().getString(R.string.find_friends_its_you) : person.getName());
		((TextView) row.findViewById(R.id.txtPoints)).setText(person.getPoints() + " " + getContext().getString(R.string.general_pts));
		if (!me) {
			Button button = (Button) row.findViewById(R.id.btnAccept);
			button.setTag(person);
			button.setOnClickListener(buttonListener);
			// Disabled only while a request is pending, so a second request can't be sent from
			// this row.
			button.setEnabled(person.getStatus() != Person.STATUS_REQUEST_SENT);
			// Friends get no button at all; GONE also frees its space.
			button.setVisibility(person.getStatus() == Person.STATUS_FRIEND ? View.GONE : View.VISIBLE);
			// Each shown state sets its own text, since a recycled row keeps the text of the
			// person it showed before.
			if (person.getStatus() == Person.STATUS_NONE) {
				button.setText(R.string.find_friends_button_send_request);
			} else if (person.getStatus() == Person.STATUS_REQUEST_SENT) {
				button.setText(R.string.find_friends_button_request_sent);
			} else if (person.getStatus() == Person.STATUS_REQUEST_RECEIVED) {
				button.setText(R.string.find_friends_button_accept);
			}
		}
		return row;
	}
}
