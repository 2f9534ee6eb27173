/*
 * Small view helpers: distance text, closing the soft keyboard, focus-dependent hints and
 * underlining.
 */
package com.dalnetix.drivesmart.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnetix.drivesmart.Application;

public class UtilsView {

	/**
	 * Metres shown in kilometres with one decimal, through a format string such as "%1$s km".
	 */
	public static String formatDistance(double meters, int formatResId) {
		// Example: 12345 m becomes "12.3" and then "12.3 km"; String.format uses the default
		// locale, so the decimal mark follows the app language.
		return Application.getContext().getString(formatResId, String.format("%.1f", meters / 1000));
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The hint disappears while the field has the focus and comes back when it loses it.
	 */
	public static void removeHintOnFocus(final EditText editText) {
		// The hint is captured once here and restored on every focus loss; this replaces any focus
		// listener set earlier.
		final CharSequence hint = editText.getHint();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editText.setHint(hasFocus ? null : hint);
			}
		});
	}

	public static void underlineTextView(TextView textView) {
		// OR keeps the flags already set.
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
}
