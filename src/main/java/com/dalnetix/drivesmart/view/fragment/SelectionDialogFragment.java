/*
 * Lists string resources as single-choice rows in a dialog with no title. The caller sets the
 * items, the marked position and the listener before the dialog shows. onCreateView builds an
 * adapter that checks the row at the selected position. A click reports the row's position to the
 * listener, and neither closes the dialog nor moves the mark.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.dalnetix.drivesmart.gu.R;

import java.util.List;

/**
 * A list of string resources to pick one from; the listener gets the position picked and the
 * caller dismisses the dialog.
 */
public class SelectionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	public interface SelectionDialogListener {
		void onSelectionDialogResult(int position);
	}

	/**
	 * Resource ids of the row texts; the adapter reads them in onCreateView, so they must be set
	 * before the dialog shows.
	 */
	private List<Integer> items;
	/**
	 * -1 matches no position, so no row is checked.
	 */
	private int selected = -1;
	private SelectionDialogListener listener;

	public void setItems(List<Integer> items) {
		this.items = items;
	}

	/**
	 * @param selected the position shown as chosen, -1 for none
	 */
	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void setListener(SelectionDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_selection_dialog, container, false);
		ListView listView = (ListView) view.findViewById(R.id.listView);

		listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.list_item_selection, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one; the cast needs the row layout's
				// root to be a CheckedTextView.
				CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.list_item_selection, parent, false));
				// getItem gives an Integer, which unboxes to the setText(int) overload, so the
				// string is loaded from the resource id.
				row.setText(getItem(position));
				// Only the row equal to selected is checked. Clicks never change selected, so the
				// mark stays until the caller sets a new position.
				row.setChecked(position == selected);
				return row;
			}
		});
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no listener set, clicks do nothing.
		if (listener != null) {
			listener.onSelectionDialogResult(position);
		}
	}
}
