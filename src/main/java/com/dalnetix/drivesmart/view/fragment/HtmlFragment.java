/*
 * Holds a title id and a URL in params, which are set through setUrl or setUrlParams before the
 * fragment is shown. onCreateView loads that URL into a WebView. A WebViewClient hides the
 * progress bar when a page finishes and hands mailto links to an e-mail app instead of loading
 * them.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.HTMLParams;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsHtml;

/**
 * Shows an HTML page (a downloaded legal text or a local asset page) under the given title,
 * as LegalsActivity does outside the slide menu.
 */
public class HtmlFragment extends SlideMenuFragment {

	/**
	 * onCreateView reads this object, so one of the setters must be called before the fragment is
	 * shown.
	 */
	private final HTMLParams params = new HTMLParams();

	/**
	 * A text downloaded into internal storage, e.g. terms and conditions, in the current language.
	 */
	public void setUrlParams(int titleId, String folderName, String name) {
		setUrl(titleId, UtilsHtml.getLocalizedInternalUrl(folderName, name));
	}

	public void setUrl(int titleId, String url) {
		params.setTitleId(titleId);
		params.setUrl(url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(params.getTitleId());

		View view = inflater.inflate(R.layout.fragment_html, null);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		WebView webView = (WebView) view.findViewById(R.id.webView);
		// Transparent, so the layout's background shows behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A mailto link becomes an ACTION_SENDTO intent, and returning true stops the
				// WebView from loading it. Other links return false and load in place.
				if (url.startsWith("mailto")) {
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(params.getUrl());

		return view;
	}
}
