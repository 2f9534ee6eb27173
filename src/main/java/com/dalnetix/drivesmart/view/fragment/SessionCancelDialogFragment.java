/*
 * Shows a dialog with no title and a transparent window background that asks whether to continue
 * or delete the session, and passes the choice to a registered listener. Calling setDialogType
 * before showing stores a flag in the arguments. onCreateView reads that flag to swap in the
 * end-of-session message and button labels. setListener has to be called before the user taps,
 * since clicks with no listener are dropped.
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
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;

public class SessionCancelDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String SCORE = "SCORE";
	
	public interface SessionCancelDialogListener {
		public void onCancelDialogResult(boolean delete);
	}

	private SessionCancelDialogListener listener = null;
	private TextView messageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.fragment_session_cancel, null);
		messageView = (TextView) view.findViewById(R.id.v1);
		view.findViewById(R.id.btnContinue).setOnClickListener(this);
		view.findViewById(R.id.btDelete).setOnClickListener(this);
		// With no arguments, or with the flag false, the layout's default texts stay.
		if (getArguments() != null && getArguments().getBoolean(SCORE)) {
			messageView.setText(getResources().getString(R.string.end_session_cancel_message));
			((TextView) view.findViewById(R.id.btnContinue)).setText(getResources().getString(R.string.end_session_cancel_continue));
			((TextView) view.findViewById(R.id.btDelete)).setText(getResources().getString(R.string.end_session_cancel_delete));
		}
		return view;
	}
	
	public static void setDialogType(DialogFragment dialog) {
		Bundle args = new Bundle();
		args.putBoolean(SCORE, true);
		dialog.setArguments(args);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Any button other than btDelete, which here is btnContinue, reports false.
			listener.onCancelDialogResult((v.getId() == R.id.btDelete));
		}
	}

	public void setListener(SessionCancelDialogListener listener) {
		this.listener = listener;
	}
}
