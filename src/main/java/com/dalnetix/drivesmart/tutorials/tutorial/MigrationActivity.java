/*
 * Shows a migration popup whose buttons depend on the int extra "MigrationVersion". onCreate sets
 * the layout, applies a font from the app's assets to ten text views, and then adjusts the
 * download and close buttons in layoutLogic. Click listeners are attached after that. The download
 * button opens an ACTION_VIEW intent on a fixed store address and the close button finishes the
 * activity. Code 3 also sets backButtonDisabled, which onBackPressed checks.
 */
package com.dalnetix.drivesmart.tutorials.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sam4mobile.R;

public class MigrationActivity extends Activity{

	/**
	 * Set only by layoutLogic for code 3; once set, back presses are ignored.
	 */
	private boolean backButtonDisabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.dalnetix.drivesmart.gu.R.layout.activity_migration);
		applyCustomFont();
		
		Bundle b = this.getIntent().getExtras();
		// getInt returns 0 when the key is missing, and 0 matches no code in layoutLogic, so the
		// buttons stay as inflated.
		int code = b.getInt("MigrationVersion");
				
		layoutLogic(code);
		
		ImageView iv = (ImageView)findViewById(com.dalnetix.drivesmart.gu.R.id.popup_imageView);
		
		Button bGoToPlayStore = (Button)findViewById(com.dalnetix.drivesmart.gu.R.id.popup_button_download);
		Button bCloseActivity = (Button)findViewById(com.dalnetix.drivesmart.gu.R.id.popup_close);
		
		bGoToPlayStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//execute your intent to call web browser with the market url
				MigrationActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dalnetix.drive2")));
			}
		});
		
		bCloseActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MigrationActivity.this.finish();
				
			}
		});
	}
	
	/**
	 * Code 1 shows the coming-soon text and disables the download button. Code 2 only sets the
	 * download text. Code 3 sets the download text, hides close and blocks back. Any other value
	 * changes nothing.
	 */
	private void layoutLogic(int code){
		Button bGoToPlayStore = (Button)findViewById(com.dalnetix.drivesmart.gu.R.id.popup_button_download);
		Button bCloseActivity = (Button)findViewById(com.dalnetix.drivesmart.gu.R.id.popup_close);
		if( code == 1 ){
			bGoToPlayStore.setText(com.dalnetix.drivesmart.gu.R.string.popup_coming_soon);
			bGoToPlayStore.setEnabled(false);
		}
		
		if( code == 2 ){
			bGoToPlayStore.setText(com.dalnetix.drivesmart.gu.R.string.popup_button_download);
			
		}
		
		if( code == 3 ){
			bGoToPlayStore.setText(com.dalnetix.drivesmart.gu.R.string.popup_button_download);
			// INVISIBLE keeps the button's space in the layout, so the popup does not shift.
			bCloseActivity.setVisibility(View.INVISIBLE);
			this.backButtonDisabled = true;
		}
		
	}

	/**
	 * Loads the typeface once and applies the same instance to all ten text views.
	 */
	private void applyCustomFont(){
		//custom font
		String fontPath = "fonts/MyriadPro-Regular.otf";
		//Get text views by ID
		TextView popup_text_1 = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_text_1);
		TextView popup_text_2 = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_text_2);
		TextView popup_text_3 = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_text_3);
		TextView popup_title = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_title);
		TextView popup_subtitle = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_subtitle);
		
		TextView popup_title_1 = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_title_1);
		TextView popup_title_2 = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_title_2);
		TextView popup_title_3 = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_title_3);
		TextView popup_footer_title = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_footer_title);
		TextView popup_footer_text = (TextView) findViewById(com.dalnetix.drivesmart.gu.R.id.popup_footer_text);

		//Loading font
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

		//Applying font
		popup_text_1.setTypeface(tf);
		popup_text_2.setTypeface(tf);
		popup_text_3.setTypeface(tf);
		popup_title.setTypeface(tf);
		popup_subtitle.setTypeface(tf);
		
		popup_title_1.setTypeface(tf);
		popup_title_2.setTypeface(tf);
		popup_title_3.setTypeface(tf);
		popup_footer_title.setTypeface(tf);
		popup_footer_text.setTypeface(tf);
		
		
	}
	
	@Override
	public void onBackPressed() {
		// Android's default back handling is skipped entirely while backButtonDisabled is set.
		if (backButtonDisabled == false)
			super.onBackPressed();
	}
	
}
