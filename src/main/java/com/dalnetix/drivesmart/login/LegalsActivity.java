/*
 * Shows a bundled, localized HTML document, such as the terms and conditions, in a WebView under a
 * custom title bar. onCreate reads three intent extras, builds the page URL through UtilsHtml into
 * an HTMLParams and loads it. The WebViewClient hides the progress bar once the page finishes, and
 * uses the page's own title when no title resource was passed. Mailto links go to an external app
 * instead of loading in the WebView. The lifecycle callbacks forward start, stop, resume and pause
 * to the tracking and push managers.
 */
package com.dalnetix.drivesmart.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ad4screen.sdk.Tag;
import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.HTMLParams;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsHtml;

@Tag(name="LegalsActivity")
public class LegalsActivity extends Activity
{  
	@SuppressWarnings("unused")
	private static final String TAG = LegalsActivity.class.getSimpleName();
	/**
	 * Intent extra keys. The title id is a string resource, and 0 means "use the page title". The
	 * folder and name pick the localized document, as LoginActivity does with "termsandconditions"
	 * and "TermsAndConditions".
	 */
	public static final String KEY_TITLE_ID = "titleId";
	public static final String KEY_FOLDER_NAME = "folderName";
	public static final String KEY_NAME = "name";
	
	/**
	 * Kept in a field because the WebViewClient reads the title id later, after onCreate has
	 * returned.
	 */
	private HTMLParams params;
	private WebView webView;
	private ProgressBar progressBar;
	private TextView actionBarTitle;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Ad4PushManager.getAd4PushManager((com.dalnetix.drivesmart.Application)getApplication()).setA4S(this);
		
		AdTracker.trackEvent("legals", "Legal notices");
		AdTracker.onActivityCreated(this);

		getWindow().setBackgroundDrawable(null);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_legals);
		
		// Starting this activity with no extras at all makes getExtras() return null and fails
		// here. A missing title key reads as 0.
		int titleId = getIntent().getExtras().getInt(KEY_TITLE_ID);
		String folderName = getIntent().getExtras().getString(KEY_FOLDER_NAME);
		String name = getIntent().getExtras().getString(KEY_NAME);
		params = new HTMLParams();
		params.setUrl(UtilsHtml.getLocalizedInternalUrl(folderName, name));
		params.setTitleId(titleId);
		
		webView = (WebView)findViewById(R.id.webView);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		actionBarTitle = (TextView)findViewById(R.id.actionBarTitle);
		// Resource id 0 is not valid for setText(int), so in that case the title stays empty until
		// onPageFinished fills it.
		if (titleId != 0)
		{
			actionBarTitle.setText(titleId);
		}
		
		// setLayerType does not exist before API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl(params.getUrl());
		webView.setWebViewClient(new WebViewClient()
		{
			
            @Override
            public void onPageFinished(WebView view, String url)
            {
            	progressBar.setVisibility(View.GONE);
            	// This checks params, not the local titleId, and gives the same result. For
            	// example, launching with no title extra leaves titleId at 0, so the bar shows the
            	// HTML document's title.
            	if (params.getTitleId() == 0)
            	{
            		actionBarTitle.setText(view.getTitle());
            	}
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String email)
            {
                // The parameter receives every link URL, not only addresses. Returning true stops
                // the WebView from loading that URL, so only "mailto" links are taken over. All
                // other links return false and open inside this WebView.
                boolean urlHandled = false;
                if(email.startsWith("mailto"))
                {
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO,  Uri.parse(email));
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        // No mail app: the link does nothing.
                    }
                    // The link counts as handled even when no mail app exists, so the WebView
                    // never tries to load a mailto URL itself.
                    urlHandled = true;
                }
                return urlHandled;
            }
        });
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
        Ad4PushManager.getAd4PushManager((Application)getApplication()).onResume(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
		Ad4PushManager.getAd4PushManager((com.dalnetix.drivesmart.Application)getApplication()).stopActivity(this);
    }
    
    @Override
    protected void onStart()
    {
    	// The tracker is told before the framework's onStart, and in onStop before the framework's
    	// onStop.
    	AdTracker.onActivityStart(this);
    	super.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	AdTracker.onActivityStop(this);
    	super.onStop();
    }
}
