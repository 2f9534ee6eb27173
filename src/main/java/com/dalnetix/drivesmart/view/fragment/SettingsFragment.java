/*
 * Builds the settings screen: language, country, distance units, automatic start and stop of the
 * driving service, tutorial, legal pages, app rating and sharing. onCreateView wires the buttons
 * to onClick, which dispatches by view id to selection dialogs, activities or other fragments. It
 * also sets up two checkboxes whose listeners write DrivingServicePreferences and start or stop
 * the service through MainActivity. The language and country dialogs rely on an index shared
 * between the list of display-name resources and the matching code array from UtilsLanguage. After
 * a change, both dialogs ask the user to go back home. The service and language paths cast the
 * host activity to MainActivity.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.persistence.DrivingServicePreferences;
import com.dalnetix.drivesmart.recorder.DrivingService;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.termsConditions.TermsConditionsManager;
import com.dalnetix.drivesmart.tutorials.TutorialActivity;
import com.dalnetix.drivesmart.tutorials.TutorialType;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsAlgorithm;
import com.dalnetix.drivesmart.util.UtilsApplication;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.util.UtilsNotification;
import com.dalnetix.drivesmart.webservices.WebServices;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends SlideMenuFragment implements Constants, View.OnClickListener {

	private static final String TAG = SettingsFragment.class.getSimpleName();
	
	/**
	 * txtCountry is assigned only when UtilsLanguage.isMultiCountry() is true. The country button
	 * gets its listener only in that same case, so openCountryDialog never runs while txtCountry
	 * is unset.
	 */
	private TextView txtLanguage,txtUnits,txtVersionName,txtCountry;
	/**
	 * Holds string resource ids, not text. Index i corresponds to
	 * UtilsLanguage.getLanguagesCodes()[i].
	 */
	private List<Integer> languages;
	private List<Integer> countries;
	/**
	 * Assigned only when the is_start_automatically_started flag is true. startService uses it but
	 * is called only from this checkbox's own listener, so the field is set whenever it is used.
	 */
	private CheckBox automatic_start;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.settings_title_bar);
		//Track View
		AdTracker.trackEvent("settings", "display settings page");
		//ZentaTix
		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Settings" + "::::" + "Settings_list", "Ajustes" + "::::" + "Lista_ajustes", "settings");
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_settings, null);
		txtLanguage = (TextView)view.findViewById(R.id.txtLanguage);
		txtUnits = (TextView)view.findViewById(R.id.txtUnits);
		txtVersionName = (TextView)view.findViewById(R.id.version_name);
		view.findViewById(R.id.buttonUnits).setOnClickListener(this);
		view.findViewById(R.id.buttonLanguage).setOnClickListener(this);
		view.findViewById(R.id.buttonTutorial).setOnClickListener(this);
		view.findViewById(R.id.buttonPrivacy).setOnClickListener(this);
		view.findViewById(R.id.buttonTerms).setOnClickListener(this);
		view.findViewById(R.id.btnRate).setOnClickListener(this);
		view.findViewById(R.id.btnShareApp).setOnClickListener(this);
		
		
		
		if(getActivity().getResources().getBoolean(R.bool.is_start_automatically_started)){
			automatic_start = (CheckBox) view.findViewById(R.id.checkStartService);
			// The initial state is set before the listener is attached, so loading the stored
			// preference does not start or stop the service.
			if(DrivingServicePreferences.getInstance(getActivity()).mustServiceStart()){
				automatic_start.setChecked(true);
			}
			else{
				automatic_start.setChecked(false);
			}
			
			//disable checkbox if user is not logged
			if (!LoginManager.isUserLogged()) {
				automatic_start.setEnabled(false);
			}
			else{
				automatic_start.setEnabled(true);	
			}
			
			automatic_start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean blIsChecked) {
					Log.d("stop_service", "ON CHECKED CHANGED --> "+blIsChecked);
					// Checking calls startService, which can uncheck the box again when location
					// services are off. Unchecking calls stopService.
					if(blIsChecked){
						// Ask the user to log in
						if (!LoginManager.isUserLogged()) {
							UtilsNotification.showAlertError(getActivity(), R.string.settings_needs_to_be_logged, R.string.general_ok);
						}
						startService();
					}
					else{
						stopService();
					}
				}
			});
			
		
		}
		else{
			// When the flag is false the whole start-automatically row is hidden and
			// automatic_start stays null.
			view.findViewById(R.id.table_start_automatically).setVisibility(View.GONE);
		}
		//automatic stop checkbox
		final CheckBox automatic_stop = (CheckBox) view.findViewById(R.id.checkStopService);
		// Set before the listener is attached, so the stored value is not written back on load.
		automatic_stop.setChecked(DrivingServicePreferences.getInstance(getActivity()).mustServiceStop());
	
		//disable checkbox if user is not logged
		if (!LoginManager.isUserLogged()) {
			automatic_stop.setEnabled(false);
		}
		else{
			automatic_stop.setEnabled(true);	
		}
		
		automatic_stop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean blIsChecked) {

				// The preference is written only for a logged-in user. The checkbox is also
				// disabled above when nobody is logged in.
				if(LoginManager.isUserLogged()){
					DrivingServicePreferences.getInstance(getActivity()).setStopService(blIsChecked);
				}
				else{
					UtilsNotification.showAlertError(getActivity(), R.string.settings_needs_to_be_logged, R.string.general_ok);
					automatic_stop.setChecked(!blIsChecked);
				}
			}
		});
		
		// When is_provide_feedback_active is true, both the rating label and the rating button are
		// hidden.
		if(getResources().getBoolean(R.bool.is_provide_feedback_active)){
			view.findViewById(R.id.txt_app_rating).setVisibility(View.GONE);
			view.findViewById(R.id.btnRate).setVisibility(View.GONE);
		}
		
		
		languages = UtilsLanguage.getLanguagesIds();
		// The current index is used directly in languages, so UtilsLanguage must return both in
		// the same order.
		int index = UtilsLanguage.getCurrentLanguageIndex();
		txtLanguage.setText(languages.get(index));
		
		// In single-country builds the country button gets no listener, and txtCountry and
		// countries stay null.
		if (UtilsLanguage.isMultiCountry()) {
			view.findViewById(R.id.buttonCountry).setOnClickListener(this);
			txtCountry = (TextView)view.findViewById(R.id.txtCountry);
			countries = UtilsLanguage.getCountriesIds();
			int indexCountry = UtilsLanguage.getCurrentCountryIndex();
			txtCountry.setText(countries.get(indexCountry));
			view.findViewById(R.id.buttonCountry).setVisibility(View.VISIBLE);
		}

		txtVersionName.setText(UtilsApplication.getAppVersion(getActivity()));

		return view;
		
	}

	
	
	/**
	 * The start preference is stored and the service started only when location services are on. A
	 * null service skips the notification instead of failing. Otherwise the user is prompted to
	 * enable GPS, and both the checkbox and the preference are reset.
	 */
	private void startService() {
		
		if(UtilsAlgorithm.checkLocationServicesEnabled()){
			Log.d("start_automatically", "start Automatically now Activated --> Activate Service");
			DrivingServicePreferences.getInstance(getActivity()).setStartService(true);
			((MainActivity)getActivity()).startDrivingService(true);
			DrivingService drivingService = ((MainActivity)getActivity()).getDrivingService();
			if (drivingService != null) {
				drivingService.generateNotification();
			}
		}
		else{
			//show alert to enable gps if checkbox is checked showing that the service is active
			enableGPS();
			// setChecked(false) fires the checkbox listener with false, so stopService runs before
			// the preference line below executes.
			automatic_start.setChecked(false);
			DrivingServicePreferences.getInstance(getActivity()).setStartService(false);
		}
		
	}

	private void stopService() {
		Log.d("start_automatically", "DESACTIVATE SERVICE");

		// With no service instance, only startDrivingService(false) runs below and the start
		// preference is not cleared.
		DrivingService service = ((MainActivity)getActivity()).getDrivingService();
		if (service != null)
		{
			Log.d("stop_service", "SERVICE IS NOT NULL");
			DrivingServicePreferences.getInstance(getActivity()).setStartService(false);
			if (LoginManager.isUserLogged()) {
				// A logged-in user gets stopDriving(true), while a logged-out user gets
				// deleteService.
				service.stopDriving(true);
			}
			else {
				//Ensure that notification is cancelled if user is not logged
				service.deleteService(Application.getContext());
			}
		}
		((MainActivity)getActivity()).startDrivingService(false);
	}

	private void enableGPS(){
		// The dialog needs an attached activity. If the fragment is detached, nothing is shown.
		if (isAdded()) {
			final Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.new_session_enable_gps_title).setMessage(R.string.new_session_enable_gps_message)
					.setPositiveButton(R.string.new_session_enable_gps_settings, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the system location settings. The checkbox has already been
							// unchecked, so the user must tick it again after turning location on.
							activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).setNegativeButton(R.string.general_cancel_button,new DialogInterface.OnClickListener() {
						
						// Cancel only closes the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			AlertDialog dialog = builder.create();
			// Touches outside the dialog do not close it; only the two buttons or the back key do.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	@Override
	public void onClick(View v) {
		// buttonCountry can reach this point only in multi-country builds, where its listener is
		// set.
		if (v.getId() == R.id.buttonUnits) {
			openUnitsDialog();
		}
		else if (v.getId() == R.id.buttonLanguage) {
			//track event
			AdTracker.trackEvent("settings_lang", "open language settings");
			openLanguageDialog();
		}
		else if (v.getId() == R.id.buttonCountry) {
			//track event
			AdTracker.trackEvent("settings_country", "open country settings");
			openCountryDialog();
		}
		else if (v.getId() == R.id.buttonTutorial) {
			//track event
			AdTracker.trackEvent("settings_tutorial", "display tutorial page from settings");

			Intent intent = new Intent(getActivity(), TutorialActivity.class);
			intent.putExtra("isMainTutorial", TutorialType.main);
			intent.putExtra(TutorialActivity.FROM_SETTINGS, true);
			getActivity().startActivity(intent);

		}
		else if (v.getId() == R.id.buttonPrivacy) {	
			//track event
			AdTracker.trackEvent("settings_privacy", "open privacy page");
			//ZentaTix Privacy
			ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Settings" + "::::" + "Data_protection", "Ajustes" + "::::" + "Privacidad", "Legals_detail_dataprivacy");
			
			// Privacy and terms both use HtmlFragment and differ only in the title resource and
			// the two key strings passed.
			HtmlFragment f = new HtmlFragment();
			f.setUrlParams(R.string.settings_privacy, "dataprivacy", "DataPrivacy");
			switchFragment(f);
		}
		else if (v.getId() == R.id.buttonTerms) {
			//track event
			AdTracker.trackEvent("settings_terms", "open terms and conditions");
			//ZentaTix Tycs
			ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Settings" + "::::" + "Terms", "Ajustes" + "::::" + "Terminos", "Legals_detail_termsandconditions");
			
			HtmlFragment f = new HtmlFragment();
			f.setUrlParams(R.string.settings_terms, "termsandconditions", "TermsAndConditions");
			switchFragment(f);
		}
		else if (v.getId() == R.id.btnRate) {
			//ZentaTix rate app
			ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Settings" + "::::" + "--Rate_the_app_link", "Ajustes" + "::::" + "--Link_calificar_app", "settings_rate_app");
			
			// Opens this app's store listing through a market URI built from the package name.
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
		}
		else if (v.getId() == R.id.btnShareApp) {
			switchFragment(new ShareFragment());
		}
	}
	
	private void openLanguageDialog(){
		//ZentaTix Language list
		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Settings" + "::::" + "Language", "Ajustes" + "::::" + "Idioma", "settings_lang");
		
		// Picking an entry updates the label at once and shows a progress dialog. It then calls
		// setUserLanguage with the code at the same position. For example, position 2 shows
		// languages.get(2) and sends getLanguagesCodes()[2].
		final SelectionDialogFragment dialog = new SelectionDialogFragment();
		dialog.setItems(languages);
		dialog.setSelected(UtilsLanguage.getCurrentLanguageIndex());
		dialog.setListener(new SelectionDialogFragment.SelectionDialogListener() {
			@Override
			public void onSelectionDialogResult(int position) {
				dialog.dismiss();
				
				txtLanguage.setText(languages.get(position));
				
				final ProgressDialog progress = new ProgressDialog(getActivity());
				// The user cannot close the progress dialog; only the language callback dismisses
				// it.
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();

				String langCode = UtilsLanguage.getLanguagesCodes()[position];
				UtilsLanguage.ChangeLanguageCallback callback = new UtilsLanguage.ChangeLanguageCallback() {
					@Override
					public void callback(boolean changed) {
						progress.dismiss();
						//if language did not change, we finish
						if (!changed) {
							// When the language is unchanged, only the progress dialog closes. The
							// label already shows the chosen entry.
							return;
						}
						
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.language_select_app_exit_title)
						.setMessage(null)
						.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// After OK, the app first switches to home, then requests the apps
								// list and reloads the terms and privacy texts.
								switchToHome();
								WebServices.getAxaApps((MainActivity) getActivity());
								TermsConditionsManager.getTermsAndConditionsInstance().loadTermsAndPrivacy();
							}
						}).show();		
					}
				};
				UtilsLanguage.setUserLanguage(langCode, getActivity(), callback);
				
			}
		});
		FragmentManager fm = getActivity().getSupportFragmentManager();
		dialog.show(fm, "fragment_languagedialog");
	}
	
	
	private void openCountryDialog() {
		final SelectionDialogFragment dialog = new SelectionDialogFragment();
		dialog.setItems(countries);
		// setCancelable(false) keeps the dialog open until an entry is chosen; the back key does
		// not dismiss it.
		dialog.setCancelable(false);
		dialog.setSelected(UtilsLanguage.getCurrentCountryIndex());
		dialog.setListener(new SelectionDialogFragment.SelectionDialogListener() {
			@Override
			public void onSelectionDialogResult(int position) {
				dialog.dismiss();

				txtCountry.setText(countries.get(position));

				// The prompt is only shown here. setCountry below runs straight away, not when OK
				// is pressed.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.country_select_app_exit_title)
						.setMessage(null)
						.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switchToHome();
							}
						}).show();

				// position is an index shared by countries and getCountriesCodes(), so both must
				// keep the same order.
				setCountry(UtilsLanguage.getCountriesCodes()[position]);
			}
		});
		FragmentManager fm = getActivity().getSupportFragmentManager();
		dialog.show(fm, "fragment_countrydialog");
	}

	private void setCountry(String countryCode){
		UtilsLanguage.setCountry(countryCode);
	}
	
	private void openUnitsDialog(){
		// Kilometers is the only entry, so position is always 0 and selecting just sets the same
		// label again.
		final List<Integer> units = new ArrayList<Integer>();
		units.add(R.string.settings_kilometers);
		
		final SelectionDialogFragment dialog = new SelectionDialogFragment();
		dialog.setItems(units);
		dialog.setSelected(0);
		dialog.setListener(new SelectionDialogFragment.SelectionDialogListener() {
			@Override
			public void onSelectionDialogResult(int position) {
				// Only the label changes; the code shown here stores no unit preference.
				txtUnits.setText(units.get(position));
				dialog.dismiss();
			}
		});
		FragmentManager fm = getActivity().getSupportFragmentManager();
		dialog.show(fm, "fragment_languagedialog");
	}
}
