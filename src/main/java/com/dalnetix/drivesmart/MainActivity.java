/*
 * Runs the app's main screen: a slide-menu activity that builds the side-menu entries and sends
 * menu clicks to fragments, other installed apps or browser links. It also reacts to login,
 * country, connectivity, notification and NFC events. onCreate registers listeners and trackers,
 * applies or asks for a country, sets up NFC profile exchange, then starts and binds the recording
 * service; onDestroy releases those registrations. The static menuItems list is shared by every
 * menu method: manageItems creates the base entries, getDefaultAppLinks or setAppsAndLinks append
 * app and link entries, and getMenuItem finds entries by title resource id. Web service replies
 * arrive in onWebServiceResponse, which stores finished trips, rebuilds link entries or opens a
 * friend's profile.
 */
package com.dalnetix.drivesmart;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ad4screen.sdk.Tag;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.ad4Push.Ad4PushScreenRedirections;
import com.dalnetix.drivesmart.gcm.NetworkChangeReceiver;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.AxaLink;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.FriendProfile;
import com.dalnetix.drivesmart.model.Notifications;
import com.dalnetix.drivesmart.model.Record;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.TripPoints;
import com.dalnetix.drivesmart.model.UserBadge;
import com.dalnetix.drivesmart.model.UserPoints;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.DrivingServicePreferences;
import com.dalnetix.drivesmart.persistence.LinksPreferences;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.recorder.DriveRecorderEventRefinement;
import com.dalnetix.drivesmart.recorder.DrivingService;
import com.dalnetix.drivesmart.slidemenu.MenuItem;
import com.dalnetix.drivesmart.slidemenu.SlideMenuActivity;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.tutorials.tutorial.MigrationActivity;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsAlgorithm;
import com.dalnetix.drivesmart.util.UtilsBadges;
import com.dalnetix.drivesmart.util.UtilsConnection;
import com.dalnetix.drivesmart.util.UtilsJSON;
import com.dalnetix.drivesmart.util.UtilsLanguage;
import com.dalnetix.drivesmart.util.UtilsNFC;
import com.dalnetix.drivesmart.util.UtilsNotification;
import com.dalnetix.drivesmart.view.fragment.DeveloperFragment;
import com.dalnetix.drivesmart.view.fragment.FeedbackFragment;
import com.dalnetix.drivesmart.view.fragment.FindFriendsFragment;
import com.dalnetix.drivesmart.view.fragment.FriendProfileFragment;
import com.dalnetix.drivesmart.view.fragment.FriendsFragment;
import com.dalnetix.drivesmart.view.fragment.HelpFragment;
import com.dalnetix.drivesmart.view.fragment.HomeFragment;
import com.dalnetix.drivesmart.view.fragment.ProfileFragment;
import com.dalnetix.drivesmart.view.fragment.SelectionDialogFragment;
import com.dalnetix.drivesmart.view.fragment.SessionFragment;
import com.dalnetix.drivesmart.view.fragment.SessionsFragment;
import com.dalnetix.drivesmart.view.fragment.SettingsFragment;
import com.dalnetix.drivesmart.view.fragment.TipsFragment;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.microsoft.azure.engagement.EngagementAgent;
import com.microsoft.azure.engagement.EngagementAgentUtils;
import com.microsoft.azure.engagement.EngagementConfiguration;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Tag(name = "MainActivity")
public class MainActivity extends SlideMenuActivity implements Constants, LoginManager.LoginListener,
LoginManager.LoginLauncher, Application.NotificationsListener, UtilsLanguage.CountryChangeListener, WebServiceRequest.WebServicesCallback,
NetworkChangeReceiver.OnConnectionChanged, ServiceConnection, DriveRecorderEventRefinement.BeginDriveListener, UtilsBadges.CheckNewAchievementsCallback, Application.InAppHandlerBroadcastReceiver
{ 
	/**
	 * Static so other code can read it without an instance; true only between onResume and
	 * onPause, and the instance method isApplicationActive returns the same value.
	 */
	public static boolean isApplicationActive = false;
	
	/**
	 * Static, so it outlives a single activity instance within the process; manageItems builds it
	 * only while it is null, and restartMenu nulls it to force a rebuild.
	 */
	private static List<MenuItem> menuItems;

	/**
	 * Set by launchLogin and run at most once, in the next onResume after onLoginChanged(true) has
	 * set the flag below.
	 */
	private LoginManager.LoginCallback loginCallback;
	/**
	 * Defers the login callback to onResume, so it runs when this activity is back in front after
	 * LoginActivity closes, not while the login screen is still shown.
	 */
	private boolean executeLoginCallbackOnResume;
	
	 // MAT
    public static MobileAppTracker mobileAppTracker = null;
    
    // Service
    private DrivingService drivingService;
    /**
     * Created lazily by getIntentBind; the same Intent is used for startService and bindService,
     * so both address the same DrivingService.
     */
    private Intent intentBind;   
    
    private static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Stays null on devices without NFC; the pending intent and the push callbacks are only set up
     * when it is present.
     */
    protected NfcAdapter nfcAdapter;
	protected PendingIntent nfcPendingIntent;	
	
	/**
	 * The last trip accepted by saveTrip; the new-trip and trip-points replies in
	 * onWebServiceResponse update this object once the server answers.
	 */
	private Trip trip;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AdTracker.onActivityCreated(this);
		
		initializeMAT();
		
		// Hands this activity to the push manager; onStop and onResume later report lifecycle
		// changes to the same manager.
		Ad4PushManager.getAd4PushManager((Application) getApplication()).setA4S(this);
		
		// A single slot in Application; onDestroy clears it only if it still points at this
		// instance.
		Application.setInAppHandlerBroadcastReceiver(this);
		
		//Azure me
		this.InitAzureMe();

		// Asynchronous request with its own callback; a non-zero migration version in the reply
		// opens MigrationActivity.
		getPopupVersion();

		// Removes the window's background drawable, so only the content layout draws behind the
		// fragments.
		getWindow().setBackgroundDrawable(null);
		
		// MENU ITEMS					
		manageItems();		
		
		getAxaAppsLinks();
		
		Log.d("nfcTests", "onCreate...");
		
		// Each registration below is undone in onDestroy, so events stop reaching this instance
		// once it is destroyed.
		LoginManager.setLoginLauncher(this);
		
		LoginManager.addListener(this);
		
		UtilsLanguage.addCountryChangeListener(this);
		
		Application.addNotificationsListener(this);
		
        // May finish the activity when the services cannot be repaired; onCreate still runs to its
        // end in that case.
        checkGooglePlayServices();
        
        // Select default app.
        if (UtilsLanguage.isMultiCountry())
        {
			// A stored country is applied straight away; with none stored, a dialog that cannot be
			// dismissed asks the user to choose one.
			final UserProfile user = Persistence.getUserProfile();
			if ((user.getCountry() != null) && !user.getCountry().isEmpty())
			{
				// The lowercased code becomes part of resource names: code "ES" gives "es", which
				// looks up sidemenu_link_es, axa_app_es and googleanalytics_key_es.
				setCountryUrl(user.getCountry().toLowerCase());
				setCountryApp(user.getCountry().toLowerCase());
				setAnalyticsId(user.getCountry().toLowerCase());

				AdTracker.setS4MAnalytics(this);
			}
			else
			{
				openCountrySelection();
			}
        }
		
		// NFC
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null)
		{
			// Targets this same activity class with FLAG_ACTIVITY_SINGLE_TOP, so when fired while
			// this activity is on top it is delivered to onNewIntent instead of creating a new
			// instance.
			nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			setNFCCallbacks();
		}
		
		// drivingService is still null here, so this can only call startService; initialization
		// happens once the binding below connects.
		startDrivingService(checkDrivingService());
		
		try
		{
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then stores it
			// and runs initDrivingService. A failed bind is only logged.
			bindService(getIntentBind(), MainActivity.this, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Application.setConnectionListener(this);
		
		// The launch Intent gets the same NFC, deep link and notification handling that
		// onNewIntent gives later Intents.
		checkForNotifications(getIntent());
	}

	/**
	 * Picks the source of the app and link entries: built-in resources when the dynamic flag is
	 * off; a server request when online, answered in onWebServiceResponse; built-ins when offline
	 * before any successful fetch; the cached list when offline afterwards.
	 */
	private void getAxaAppsLinks()
	{
		if (getResources().getBoolean(R.bool.is_dynamic_app_links_enabled))
		{
			if (UtilsConnection.isNetworkAvailable(this))
			{
				getAsyncItems();
			}
			else
			{
				// first_connection defaults to true and is set to false only after a successful
				// server fetch, so the cache is read only once it has been filled.
				if (Application.getSharedPreferences().getBoolean("first_connection", true))
				{
					getDefaultAppLinks();
				}
				else
				{
					getFromPreferences();
				}
			}
		}
		else
		{
			getDefaultAppLinks();
		}
	}

	private void getFromPreferences()
	{
		// The Handler is tied to the calling thread's looper, the main one here, so the cached
		// links load after the current main-thread work such as the rest of onCreate has finished.
		Handler h = new Handler();
		h.post(new Runnable()
		{
		    @Override
		    public void run()
		    {
				try
				{
					LinksPreferences.getInstance(MainActivity.this);
					List<AxaLink> links = LinksPreferences.getAxaLinksFromPreferences();
					setAppsAndLinks(links);		    
				}
				catch (Exception e)
				{
					// Any failure while reading the cache leaves the menu with the base entries
					// only.
					e.printStackTrace();
				}
		    }
		});
	}
	
	private void getDefaultAppLinks()
	{
		// Starts from the base entries, as setAppsAndLinks does: the list may be kept from an
		// earlier instance that added these items already.
		restartMenu();
		
		// AXA APPS ITEMS
		menuItems.add(new MenuItem(R.string.sidemenu_other_apps,com.sam4mobile.R.drawable.ic_launcher,true));
		
		// Each app entry is added unconditionally and hidden afterwards by
		// defaultLinksVisibilities when its target string is empty, so getMenuItem always finds
		// it.
		menuItems.add(new MenuItem(R.string.sidemenu_axa_claims,R.drawable.icon_axa_claims));

		// Unlike the other entries, this one is left out entirely when its title is empty, so
		// getMenuItem can return null for it.
		if (!getResources().getString(R.string.sidemenu_axa_lifeseasons).equals(""))
		{
			menuItems.add(new MenuItem(R.string.sidemenu_axa_lifeseasons,R.drawable.icon_seasonsoflife));	
		}

		menuItems.add(new MenuItem(R.string.sidemenu_axa_app_as,R.drawable.icon_axa_claims));
		
		menuItems.add(new MenuItem(R.string.sidemenu_axa_mbs,R.drawable.icon_axa_mbs));
		
		menuItems.add(new MenuItem(R.string.sidemenu_axa_drive_be,R.drawable.ic_launcher));
		menuItems.add(new MenuItem(R.string.sidemenu_axa_drive_es,R.drawable.ic_launcher));
		menuItems.add(new MenuItem(R.string.sidemenu_axa_drive_ch,R.drawable.ic_launcher));
		
		menuItems.add(new MenuItem(R.string.sidemenu_axa_app_car,R.drawable.icon_de_auto));
		menuItems.add(new MenuItem(R.string.sidemenu_axa_app_house,R.drawable.icon_de_house));
		menuItems.add(new MenuItem(R.string.sidemenu_axa_app_health,R.drawable.icon_de_health));
		
		// LINK APPS ITEMS
		menuItems.add(new MenuItem(R.string.sidemenu_links,com.sam4mobile.R.drawable.ic_launcher,true));
		
		menuItems.add(new MenuItem(R.string.sidemenu_experience,R.drawable.icon_listdot));
		
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_1,R.drawable.icon_listdot));
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_2,R.drawable.icon_listdot));
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_3,R.drawable.icon_listdot));
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_4,R.drawable.icon_listdot));
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_5,R.drawable.icon_listdot));	
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_country,R.drawable.icon_listdot));	
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_country_id2,R.drawable.icon_listdot));
		menuItems.add(new MenuItem(R.string.sidemenu_link_title_country_id3,R.drawable.icon_listdot));
				
		// Runs after every entry above exists, because each lookup in it chains setHidden on the
		// result of getMenuItem.
		defaultLinksVisibilities();
	}
	
	/**
	 * Hides each entry whose target package or URL resource is empty, and hides a section header
	 * when every source in its section is empty.
	 */
	private void defaultLinksVisibilities()
	{
		// hide Indonesia links from side menu
		getMenuItem(R.string.sidemenu_link_title_country_id2).setHidden(true);
		getMenuItem(R.string.sidemenu_link_title_country_id3).setHidden(true);
		
		// Visibility Axa Apps
		if (TextUtils.isEmpty(getString(R.string.axa_claims_app_id)))
		{
			getMenuItem(R.string.sidemenu_axa_claims).setHidden(true);
		}
		
		if (TextUtils.isEmpty(getString(R.string.axa_mbs_app_id)))
		{
			getMenuItem(R.string.sidemenu_axa_mbs).setHidden(true);
		}
		
		if (TextUtils.isEmpty(getString(R.string.axa_drive_be_app_id)))
		{
			getMenuItem(R.string.sidemenu_axa_drive_be).setHidden(true);
		}
		
		if (TextUtils.isEmpty(getString(R.string.axa_drive_es_app_id)))
		{
			getMenuItem(R.string.sidemenu_axa_drive_es).setHidden(true);
		}
		
		if (TextUtils.isEmpty(getString(R.string.axa_drive_ch_app_id)))
		{
			getMenuItem(R.string.sidemenu_axa_drive_ch).setHidden(true);
		}

		if (TextUtils.isEmpty(getString(R.string.axa_app_car)))
		{
			getMenuItem(R.string.sidemenu_axa_app_car).setHidden(true);
		}

		if (TextUtils.isEmpty(getString(R.string.axa_app_house)))
		{
			getMenuItem(R.string.sidemenu_axa_app_house).setHidden(true);
		}

		if (TextUtils.isEmpty(getString(R.string.axa_app_health)))
		{
			getMenuItem(R.string.sidemenu_axa_app_health).setHidden(true);
		}


		// Uses the current country: empty when there is no axa_app_ resource for that code or the
		// resource is an empty string.
		if (isEmptyCountrySidemenuApp())
		{
			getMenuItem(R.string.sidemenu_axa_app_as).setHidden(true);
		}
				
		// GONE OTHER APPS TITLE
		if (TextUtils.isEmpty(getString(R.string.axa_claims_app_id)) && TextUtils.isEmpty(getString(R.string.axa_mbs_app_id)) && TextUtils.isEmpty(getString(R.string.axa_drive_be_app_id))
			&& TextUtils.isEmpty(getString(R.string.axa_drive_ch_app_id)) && TextUtils.isEmpty(getString(R.string.axa_drive_es_app_id)) && TextUtils.isEmpty(getString(R.string.axa_app_car))
			&& TextUtils.isEmpty(getString(R.string.axa_app_house)) && TextUtils.isEmpty(getString(R.string.axa_app_health)) && isEmptyCountrySidemenuApp())
		{
			getMenuItem(R.string.sidemenu_other_apps).setHidden(true);
		}
		
		// Visibility External Links -- EXPERIENCE LINK
		if (TextUtils.isEmpty(getString(R.string.sidemenu_experience_link)))
		{
			getMenuItem(R.string.sidemenu_experience).setHidden(true);
		}
		
		// Visibility External Links -- LINK 1
		if (TextUtils.isEmpty(getString(R.string.sidemenu_link_1)))
		{
			getMenuItem(R.string.sidemenu_link_title_1).setHidden(true);
		}
		
		// Visibility External Links -- LINK 2
		if (TextUtils.isEmpty(getString(R.string.sidemenu_link_2)))
		{
			getMenuItem(R.string.sidemenu_link_title_2).setHidden(true);
		}
		
		// Visibility External Links -- LINK 3
		if (TextUtils.isEmpty(getString(R.string.sidemenu_link_3)))
		{
			getMenuItem(R.string.sidemenu_link_title_3).setHidden(true);
		}
		
		// Visibility External Links -- LINK 4
		if (TextUtils.isEmpty(getString(R.string.sidemenu_link_4)))
		{
			getMenuItem(R.string.sidemenu_link_title_4).setHidden(true);
		}		
		
		// Visibility External Links -- LINK 5
		if (TextUtils.isEmpty(getString(R.string.sidemenu_link_5)))
		{
			getMenuItem(R.string.sidemenu_link_title_5).setHidden(true);
		}

		// Visibility External Links -- COUNTRY LINK
		if (isEmptyCountrySidemenuUrl())
		{
			getMenuItem(R.string.sidemenu_link_title_country).setHidden(true);
		}
		
		// GONE LINK APPS TITLE
		if (TextUtils.isEmpty(getString(R.string.sidemenu_experience_link)) && TextUtils.isEmpty(getString(R.string.sidemenu_link_1)) && TextUtils.isEmpty(getString(R.string.sidemenu_link_2))
			&& TextUtils.isEmpty(getString(R.string.sidemenu_link_3)) && TextUtils.isEmpty(getString(R.string.sidemenu_link_4)) && TextUtils.isEmpty(getString(R.string.sidemenu_link_5)) && isEmptyCountrySidemenuUrl())
		{
			getMenuItem(R.string.sidemenu_links).setHidden(true);
		}
	}

	/**
	 * Builds the base entries only when the list is null, so a list kept from an earlier instance
	 * is not duplicated; the logout and developer hiding below is reapplied on each call.
	 */
	private void manageItems()
	{
		boolean userLogged = LoginManager.isUserLogged();
		if (menuItems == null)
		{
			menuItems = new ArrayList<MenuItem>();
			menuItems.add(new MenuItem(R.string.sidemenu_home, R.drawable.icon_home));
			menuItems.add(new MenuItem(R.string.sidemenu_my_sessions, R.drawable.icon_sessionhistory));
			menuItems.add(new MenuItem(R.string.sidemenu_profile, R.drawable.icon_profile));
			menuItems.add(new MenuItem(R.string.sidemenu_friends, R.drawable.icon_friends));
			menuItems.add(new MenuItem(R.string.sidemenu_tips, R.drawable.icon_drivingtips));
			menuItems.add(new MenuItem(R.string.sidemenu_help, R.drawable.icon_help));

			// The feedback entry exists only when the resource flag is true, so getMenuItem
			// returns null for it otherwise.
			if (getResources().getBoolean(R.bool.is_provide_feedback_active))
			{
				menuItems.add(new MenuItem(R.string.sidemenu_feedback, R.drawable.icon_feedback));
			}
			
			menuItems.add(new MenuItem(R.string.sidemenu_settings, R.drawable.icon_settings));
			menuItems.add(new MenuItem(R.string.sidemenu_logout, R.drawable.icon_logout));
			
			// Always added, then hidden below unless Config.DEVELOPER_VERSION is set.
			menuItems.add(new MenuItem(R.string.sidemenu_developer, R.drawable.icon_settings));			

		}
		
		// This only hides; onLoginChanged is what shows the logout entry again after a login.
		if (!userLogged)
		{
			getMenuItem(R.string.sidemenu_logout).setHidden(true);
		}
		
		if (!Config.DEVELOPER_VERSION)
		{
			getMenuItem(R.string.sidemenu_developer).setHidden(true);
		}
	}

	private void getAsyncItems()
	{
		// The reply arrives in onWebServiceResponse as RequestTypeGetAxaApps and replaces the app
		// and link entries.
		WebServices.getAxaApps(MainActivity.this);
	}

	private void openCountrySelection()
	{
		// The chosen position indexes both getCountriesIds and getCountriesCodes, so the two must
		// list countries in the same order.
		final List<Integer> countries = UtilsLanguage.getCountriesIds();
		final SelectionDialogFragment dialog = new SelectionDialogFragment();
		dialog.setItems(countries);
		dialog.setCancelable(false);
		// -1 leaves no country preselected; with setCancelable(false) the dialog closes only
		// through a selection.
		dialog.setSelected(-1);
		dialog.setListener(new SelectionDialogFragment.SelectionDialogListener()
		{
			@Override
			public void onSelectionDialogResult(int position)
			{
				dialog.dismiss();
				// Position 2, for example, takes the third code from getCountriesCodes.
				String counCode = UtilsLanguage.getCountriesCodes()[position];
				setCountry(counCode);
			}
		});

		dialog.show(getSupportFragmentManager(), "fragment_countrydialog");
	}
	
	private void setCountry(String counCode)
	{		
		UtilsLanguage.setCountry(counCode);
	}

	public void setAnalyticsId(String counCode)
	{
		// A googleanalytics_key_ string resource must exist for each code passed in, since
		// getString on identifier 0 throws.
		String trackingId = getString(getResources().getIdentifier("googleanalytics_key_"+counCode.toLowerCase(), "string", this.getPackageName()));	
    	
		AdTracker.setTrackingId(this,trackingId);
	}
	
	public void setCountryUrl(String country)
	{
		/* SIDE MENU COUNTRY LINK */
		String urlCountry = getString(getResources().getIdentifier("sidemenu_link_"+country.toLowerCase(), "string", this.getPackageName()));	
		try
		{
			
			// An empty URL hides only the country entry; a non-empty one shows it together with
			// the links header.
			if (urlCountry.isEmpty())
			{
				getMenuItem(R.string.sidemenu_link_title_country).setHidden(true);
			}
			else
			{
				getMenuItem(R.string.sidemenu_link_title_country).setHidden(false);
				getMenuItem(R.string.sidemenu_links).setHidden(false);
			}
			
			/* Extra links are shown only for Indonesia */
			if(country.equalsIgnoreCase("id"))
			{
				getMenuItem(R.string.sidemenu_link_title_country_id2).setHidden(false);
				getMenuItem(R.string.sidemenu_link_title_country_id3).setHidden(false);
				getMenuItem(R.string.sidemenu_links).setHidden(false);
			}
			else
			{		
				getMenuItem(R.string.sidemenu_link_title_country_id2).setHidden(true);
				getMenuItem(R.string.sidemenu_link_title_country_id3).setHidden(true);
			}
			// Skipped when an entry is missing: getMenuItem returns null, and the catch below
			// absorbs the NullPointerException, as happens after setAppsAndLinks has rebuilt the
			// list with server entries only.
			refreshMenu();
		}
		catch (NullPointerException e)
		{
			
		}
	}
	
	public void setCountryApp(String country)
	{
		/* SIDE MENU COUNTRY APPS */
		String urlCountry = getString(getResources().getIdentifier("axa_app_"+country.toLowerCase(), "string", this.getPackageName()));	

		try
		{
			// The apps header follows the country app: an empty axa_app_ string hides both the
			// entry and the header.
			if (urlCountry.isEmpty())
			{
				getMenuItem(R.string.sidemenu_axa_app_as).setHidden(true);
				getMenuItem(R.string.sidemenu_other_apps).setHidden(true);
			}
			else
			{
				getMenuItem(R.string.sidemenu_axa_app_as).setHidden(false);
				getMenuItem(R.string.sidemenu_other_apps).setHidden(false);
			}			
			refreshMenu();
		}
		catch (NullPointerException e)
		{
			
		}
	}	
	
	/**
	 * Checks identifier 0 before calling getString, so an unknown code such as "xx" yields true
	 * instead of throwing.
	 */
	public boolean isEmptyCountrySidemenuUrl()
	{
		boolean empty;
		String counCode = UtilsLanguage.getCurrentCountryCode();
		int urlId = getResources().getIdentifier("sidemenu_link_" + counCode.toLowerCase(), "string", this.getPackageName());
		if (urlId == 0)
		{
			empty = true;
		}
		else
		{
			String urlCountry = getString(urlId);	
			empty = TextUtils.isEmpty(urlCountry);
		}

		return empty;
	}	
	
	/**
	 * Same test as isEmptyCountrySidemenuUrl, applied to the axa_app_ resource of the current
	 * country.
	 */
	public boolean isEmptyCountrySidemenuApp()
	{
		boolean empty;
		String counCode = UtilsLanguage.getCurrentCountryCode();
		int urlId = getResources().getIdentifier("axa_app_" + counCode.toLowerCase(), "string", this.getPackageName());
		if (urlId == 0)
		{
			empty = true;
		}
		else
		{
			String urlCountry = getString(urlId);	
			empty = TextUtils.isEmpty(urlCountry);
		}

		return empty;
	}	
	
    @Override
	protected void onStart()
	{
		AdTracker.onActivityStart(this);
        super.onStart();
	}
		
	@Override
	protected void onStop()
	{
		AdTracker.onActivityStop(this);
		Ad4PushManager.getAd4PushManager((Application) getApplication()).stopActivity(MainActivity.this);
		// Forwards the stop to the current fragment explicitly before the activity's own onStop.
		getFragment().onStop();
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// This request code comes from the error dialog in checkGooglePlayServices; the services
		// are checked again after the user returns, and the activity finishes if they are still
		// unavailable.
		if (requestCode == REQUEST_CODE_PLAY_SERVICES)
		{
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (status != ConnectionResult.SUCCESS)
			{
				// Activity will be stopped because of google play services error.
				Toast.makeText(this, R.string.googleplay_install_cancelled, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		else
		{
			// Every other result goes to the current fragment.
			getFragment().onActivityResult(requestCode, resultCode, data);
		}
	}	
		
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		Log.d("nfcTests", "New Intent...");
		// setIntent makes getIntent return the newest Intent before it is handled the same way as
		// the launch Intent.
		setIntent(intent); 
		checkForNotifications(intent);
	}
	
	/**
	 * Checks three cases in order: an NFC NDEF message with a logged user, then any data URI as a
	 * deep link, then a notificationId extra with a logged user. Each branch removes what it
	 * handled from the Intent, so a later pass over the same object does not repeat it.
	 */
	private void checkForNotifications(Intent intent)
	{
		Log.d("nfcTests", "- checkForNotifications -");
		if (intent != null)
		{
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) && LoginManager.isUserLogged())
			{
				Log.d("nfcTests", "- ACTION_NDEF_DISCOVERED -");
				Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				NdefMessage msg = (NdefMessage) rawMsgs[0];
				List<String> data = UtilsNFC.readFromNdefMessage(msg);
				Log.d("nfcTests", "DATA --> "+data);
				
				// The first text record is taken as a user id, matching what createNdefMessage in
				// setNFCCallbacks sends.
				switchToProfileById(data.get(0));
				intent.setAction(null);
			}
			else if(intent.getData()!=null)
			{
				getIntentData(intent);
			}
			else if (intent.getExtras()!=null && intent.getExtras().containsKey("notificationId") && LoginManager.isUserLogged())
			{					
				switchToFragmentFromNotification(intent.getExtras());
				
				intent.removeExtra("notificationId");
			}			
		}			
	}

	/**
	 * A deep link is used only when its host and scheme match the configured push resources; its
	 * last path segment names the target screen. The data is cleared even when they do not match.
	 */
	private void getIntentData(Intent intent)
	{
		String host = intent.getData().getHost();
		String scheme = intent.getData().getScheme();
		String information = intent.getData().getLastPathSegment();

		Log.d("a4s","******************");
		Log.d("a4s","host --> "+host);
		Log.d("a4s","scheme --> "+scheme);
		Log.d("a4s","information --> "+information);
		/**
		 * Ad4Screen Screen
		 */
		if (host.equals(getResources().getString(R.string.ad4push_host)) && scheme.equals(getResources().getString(R.string.ad4push_scheme)))
		{
			Log.d("a4s","ES PANTALLA AD4PUSH!");
			// The mapper returns either a fragment to show or a menu item to select; any other
			// result, including null, does nothing.
			Object item =  Ad4PushScreenRedirections.getAd4PushFragment(MainActivity.this, information);

			if (item != null)
			{
				if (item instanceof SlideMenuFragment)
				{
					Log.d("a4s","Lanzamos fragment "+information);
					switchFragment((SlideMenuFragment) item);
				}
				else if (item instanceof MenuItem)
				{
					Log.d("a4s","Lanzamos menuItem "+information);
					switchToMenuItem((MenuItem) item);
				}		
			}
		}
		intent.setData(null);	
	}

	/**
	 * The connecting dialog stays up until onWebServiceResponse hides it and opens
	 * FriendProfileFragment from the reply; when nobody is logged in it is hidden at once.
	 */
	private void switchToProfileById(String id)
	{
		try
		{		
			Log.d("nfcTests", "BEGIN switchToProfileById");
			WebServicesUtil.showConnectingDialog(MainActivity.this);
			if (LoginManager.isUserLogged())
			{
				Log.d("nfcTests", "USER LOGGED! -> LAUNCH GET PROFILE DE LA ID: "+id);
				WebServices.getFriendProfile(id, MainActivity.this);
			}
			else
			{
				WebServicesUtil.hideConnectingDialog();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("nfcTests", "ERROR --> "+e);
		}
	}
	
	private void switchToFragmentFromNotification(Bundle extras)
	{
		// The extra is always removed at the end of this method, including for ids that match no
		// case.
		final int notificationId = extras.getInt("notificationId");

		Log.d("stop_automatic", "notificationId --> "+notificationId);
		switch (notificationId)
		{
			case NOTIFICATION_SHARE_FRIENDS:
			if (LoginManager.isUserLogged())
			{
				switchFragment(new FindFriendsFragment());
			}
			else
			{
				UtilsNotification.showAlertError(this,R.string.error_not_logged,R.string.general_ok);
			}
			break;

			case NOTIFICATION_FRIEND_ACCEPTED:
				// The friend's id arrives as an int and is turned into the string form the profile
				// request takes.
				int userId = extras.getInt("userId");
				switchToProfileById(""+userId);
			break;

			case Constants.NOTIFICATION_SERVICE:
				Log.d("stop_automatic", "OPEN APPLICATION FROM SERVICE NOTIFICATION");		
				// The user-experience reply is used by onWebServiceResponse only to hide the
				// connecting dialog.
				WebServices.getUserExperience(this);
			break;

			case NOTIFICATION_ACTION_DISABLE_START_AUTOMATIC:
			{
				// Runs on a worker thread: it clears the automatic-start preference and the static
				// recording flag, then stops recording when a user is logged in or deletes the
				// service otherwise, and removes both related notifications.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Log.d("stop_automatic", "ELIMINAMOS EL SERVICIO DE START AUTOMÁTICO");
							
							DrivingServicePreferences.getInstance(MainActivity.this).setStartService(false);
							DrivingService.isRecording = false;
							
							if (drivingService != null)
							{
								Log.d("stop_service", "SERVICE IS NOT NULL");	
								if (LoginManager.isUserLogged())
								{
									drivingService.stopDriving(true,true);
								}
								else
								{
									drivingService.deleteService(Application.getContext());
								}
							}
							
							UtilsNotification.removeNotification(MainActivity.this, NOTIFICATION_WANT_DISABLE_START);
							UtilsNotification.removeNotification(MainActivity.this, NOTIFICATION_START_DRIVING);						
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}					
					}
				}).start();
			}
			break;
			
			default:
			break;
		}
		UtilsNotification.removeNotification(this,notificationId);
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		resumeAzureSession();
		Ad4PushManager.getAd4PushManager((Application) getApplication()).onResume(this);
		
		// The deferred login callback runs once and is then dropped, so a later resume does not
		// repeat it.
		if (executeLoginCallbackOnResume)
		{
			executeLoginCallbackOnResume = false;
			if (loginCallback != null)
			{
				loginCallback.onLogged();
				loginCallback = null;
			}
		}
		
		//Re-register for MAT results notifications
        if (getResources().getString(R.string.mat_advertiser_id).isEmpty() || getResources().getString(R.string.mat_conversion_key).isEmpty())
		{
        	// Do nothing
		}
        else
        {
        	mobileAppTracker.measureSession();
        }		
		
		isApplicationActive = true;
		
		// While a recording is running, each resume returns to the session screen.
		if (DrivingService.isRecording)
		{
			switchFragment(new SessionFragment());
		}
	}
		
	@Override
	protected void onPause()
	{
		super.onPause();
		endAzureSession();
		isApplicationActive = false;
	}

	/**
	 * A recoverable error shows a dialog that cannot be cancelled and reports back through
	 * onActivityResult with REQUEST_CODE_PLAY_SERVICES; an unrecoverable one ends the activity.
	 */
	private void checkGooglePlayServices()
	{
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(status))
            {
            	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE_PLAY_SERVICES);
            	
            	dialog.setCancelable(false);
            	dialog.setCanceledOnTouchOutside(false);
               	dialog.show();
            }
            else
            {
                Toast.makeText(this, R.string.googleplay_device_not_supported, Toast.LENGTH_LONG).show();
                finish();
            }
        }
	}
	
	@Override
	protected boolean isInstanceOfInitialFragment(Fragment f)
	{
		// Tells the base class that a HomeFragment counts as the starting screen.
		return f instanceof HomeFragment;
	}
	
	@Override
	public List<MenuItem> getMenuItems()
	{
		return menuItems;
	}
	
	/**
	 * Linear search by title resource id that returns the first match, or null when no entry has
	 * that id; callers that chain setHidden need the entry to exist.
	 */
	@Override
	protected MenuItem getMenuItem(int titleId)
	{
		MenuItem item = null;

		for (MenuItem i : menuItems)
		{
			if (i.getTitleResourceId() == titleId)
			{
				item = i;
				break;
			}
		}

		return item;
	}
	
	@Override
	protected void onMenuItemClicked(final MenuItem item)
	{
		// Logout is tested first, then entries from the server link list (non-null AxaLink), so
		// those are never matched by title id; whatever no branch claims goes to switchToMenuItem.
		final int id = item.getTitleResourceId();
		
		if (id == R.string.sidemenu_logout)
		{
			ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Account::Log-out::Log-out_pop-up", "Cuenta::Cerrar_sesion::Pop-up_cerrar_sesion", "sidemenu_logout");
			
			new AlertDialog.Builder(MainActivity.this).setTitle(R.string.logout_alert_message).setNegativeButton(R.string.general_no_uppercase, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Account::Log-out::Log-out_pop-up--NO_button", "Cuenta::Cerrar_sesion::Pop-up_cerrar_sesion--Boton_NO", "sidemenu_logout_no");
				}

			}).setPositiveButton(R.string.general_yes_uppercase, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Account::Log-out::Log-out_pop-up--YES_button", "Cuenta::Cerrar_sesion::Pop-up_cerrar_sesion--Boton_SI", "sidemenu_logout_yes");
					LoginManager.logOut();
					switchToHome();
				}
			}).show();
		}
		else if (item.getAxaLink() != null)
		{
			// App-type links are launched by package name; other types open the bundle id as a
			// URL, using getIosId2 when it is an empty string, and do nothing when it is null.
			if (item.getAxaLink().getType() == AxaLink.AxaLinkTypes.LinkTypeApp)
			{
				launchApp(item.getAxaLink().getBundleId());
			}
			else
			{
				try
				{
					// Falling back to Ios2
					if(item.getAxaLink().getBundleId()!=null)
					{
						String link = item.getAxaLink().getBundleId();
						
						if(link!=null && link.equals(""))
						{
							link = item.getAxaLink().getIosId2();
						}
						
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (id == R.string.sidemenu_axa_claims)
		{
			launchApp(getString(R.string.axa_claims_app_id));
		}
		else if (id == R.string.sidemenu_axa_mbs)
		{
			launchApp(getString(R.string.axa_mbs_app_id));
		}
		else if (id == R.string.sidemenu_axa_drive_be)
		{
			launchApp(getString(R.string.axa_drive_be_app_id));
		}
		else if (id == R.string.sidemenu_axa_drive_es)
		{
			launchApp(getString(R.string.axa_drive_es_app_id));
		}
		else if (id == R.string.sidemenu_axa_drive_ch)
		{
			launchApp(getString(R.string.axa_drive_ch_app_id));
		}
		else if(id == R.string.sidemenu_axa_app_car)
		{
			launchApp(getString(R.string.axa_app_car));
		}
		else if(id == R.string.sidemenu_axa_app_house)
		{
			launchApp(getString(R.string.axa_app_house));
		}
		else if(id == R.string.sidemenu_axa_app_health)
		{
			launchApp(getString(R.string.axa_app_health));
		}
		else if (id == R.string.sidemenu_axa_app_as)
		{
			// The package comes from the axa_app_ resource of the country that is current at click
			// time.
			launchApp(getString(getResources().getIdentifier("axa_app_"+UtilsLanguage.getCurrentCountryCode().toLowerCase(), "string", this.getPackageName())));
		}
		else if (id == R.string.sidemenu_experience)
		{
			String link = getString(R.string.sidemenu_experience_link);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (id == R.string.sidemenu_link_title_1)
		{
			String link = getString(R.string.sidemenu_link_1);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (id == R.string.sidemenu_link_title_2)
		{
			String link = getString(R.string.sidemenu_link_2);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (id == R.string.sidemenu_link_title_3)
		{
			String link = getString(R.string.sidemenu_link_3);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}	
		else if (id == R.string.sidemenu_link_title_4)
		{
			String link = getString(R.string.sidemenu_link_4);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}	
		else if (id == R.string.sidemenu_link_title_5)
		{
			String link = getString(R.string.sidemenu_link_5);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (id == R.string.sidemenu_link_title_country)
		{
			String link = getString(getResources().getIdentifier("sidemenu_link_"+UtilsLanguage.getCurrentCountryCode().toLowerCase(), "string", this.getPackageName()));			
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (id == R.string.sidemenu_link_title_country_id2)
		{
			String link = getString(R.string.sidemenu_link_id2);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (id == R.string.sidemenu_link_title_country_id3)
		{
			String link = getString(R.string.sidemenu_link_id3);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (id == R.string.sidemenu_axa_lifeseasons)
		{
			launchApp(getString(R.string.axa_axa_lifeseasons));
		}
		else
		{
			switchToMenuItem(item);
		}
		
		/* AdTracker */
		if(item.getAxaLink() == null)
		{
			AdTracker.trackEvent("side_menu_" + menuItems.indexOf(item), getString(id));
		}
		else
		{
			AdTracker.trackEvent("side_menu_" + item.getAxaLink().getName(), item.getAxaLink().getBundleId());
		}
	}

	@Override
	public SlideMenuFragment getFragmentForItem(MenuItem item)
	{
		int id = item.getTitleResourceId();
		// Ids without a case, such as the logout or link entries, fall back to a new HomeFragment.
		return (id == R.string.sidemenu_home) 				?  new HomeFragment()				:
				(id == R.string.sidemenu_my_sessions) 	?  new SessionsFragment()			:
				(id == R.string.sidemenu_profile) 			?  new ProfileFragment()			:
				(id == R.string.sidemenu_friends) 			?  new FriendsFragment()			:
				(id == R.string.sidemenu_tips) 				?  new TipsFragment()					:
				(id == R.string.sidemenu_help) 				?  new HelpFragment()				:
				(id == R.string.sidemenu_settings) 			?  new SettingsFragment()			:
				(id == R.string.sidemenu_developer) 		?  new DeveloperFragment()			:
				(id == R.string.sidemenu_feedback) 		?  new FeedbackFragment()			:
															   new HomeFragment();
	}
	
	@Override
	public void launchLogin(LoginManager.LoginCallback callback)
	{
		// Only stored here; onLoginChanged(true) arms it and the next onResume runs it.
		loginCallback = callback;
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onLoginChanged(final boolean logged)
	{
		// Null-checked because the list may be rebuilding; the logout entry is shown exactly while
		// a user is logged in.
		MenuItem logout = getMenuItem(R.string.sidemenu_logout);
		if (logout != null)
		{
			logout.setHidden(!logged);
		}
		
		Log.d("a4s", "LOGIN CHANGED --> "+logged);
		
		// A login arms the deferred callback and may start the service. A logout deletes the
		// service, resets the push user, and asks for a login again, returning home once it
		// succeeds.
		if (logged)
		{
			if (loginCallback != null)
			{
				executeLoginCallbackOnResume = true;
			}
			startDrivingService(checkDrivingService());
		}
		else
		{
			if (drivingService != null)
			{
				drivingService.deleteService(Application.getContext());
			}
			
			// reset user logged on Ad4Push
			Ad4PushManager.getAd4PushManager().updateDeviceInfoResetUser();
			
			LoginManager.checkLogin(new LoginManager.LoginCallback()
			{
				@Override
				public void onLogged()
				{
					switchToHome();
				}
			});
		}

		refreshMenu();
	}
	
	@Override
	public void onNotificationsChanged(Notifications notif)
	{
		setNotificationsForMenuItem(R.string.sidemenu_friends, notif.getNewFriendRequests());
	}

	protected void launchApp(String packageName)
	{
		try 
		{
			String appPackage = packageName.replaceAll("http://", "");

			if (appPackage != null && !appPackage.equals(""))
			{
				ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Exit", "Other AXA apps::::--#App_Name# link".replace("#App_Name#", appPackage), "Otras apps AXA::::—#App_Name# link".replace("#App_Name#", appPackage), "title_tech");
				boolean installed = checkAppInstalled(appPackage);

				// An installed package is opened through its launch intent; otherwise its Play
				// Store details page is opened in a viewer.
				if (installed) 
				{
					startActivity(getPackageManager().getLaunchIntentForPackage(appPackage));            
				}
				else 
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appPackage)));
				} 
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		  
	} 

	/**
	 * Installed means getPackageInfo succeeds; NameNotFoundException means the package is absent.
	 */
	private boolean checkAppInstalled(String packageName) 
	{
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try 
		{
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{ 
			// do nothing
		}

		return app_installed;
	}	
	
	// Initialize MAT
	public void initializeMAT() 
	{
        // Both resource strings must be non-empty; otherwise mobileAppTracker stays null and
        // onResume skips it after the same check.
        if (getResources().getString(R.string.mat_advertiser_id).isEmpty() || getResources().getString(R.string.mat_conversion_key).isEmpty())
		{
        	// mat is not configured
		}
        else
        {
    		/// Assign MAT values.
            MobileAppTracker.init(Application.getContext(), getResources().getString(R.string.mat_advertiser_id), getResources().getString(R.string.mat_conversion_key));
            mobileAppTracker = MobileAppTracker.getInstance(); 
            
            mobileAppTracker.setReferralSources(MainActivity.this); 
            
            // getAdvertisingIdInfo blocks and must not run on the main thread; if it fails, the
            // tracker simply has no advertising id.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run() 
                {
        	        try 
        	        { 
        	          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        	          mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        	        } 
        	        catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) 
        	        {
        	    
        	        }
            	}
            });
            thread.start();  
        }
	}

	/// WEBSERVICE
	@Override
	public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] data, JSONObject json)
	{
		// The dialog is hidden for every reply; replies carrying an error do nothing more.
		WebServicesUtil.hideConnectingDialog();

		if (error == WebServices.ServiceError.ServiceErrorNone)
		{
			if (type == WebServices.RequestType.RequestTypeGetTripPoints || type == WebServices.RequestType.RequestTypeGetStoredTripPoints)
			{
				// Trip points are stored on the current trip as raw JSON before the badge check
				// runs against them.
				TripPoints tripPoints	= UtilsJSON.getTripPointsFromJSON(json);
				
				if (tripPoints!=null)
				{
					trip.setExperiencePointsJSON(json.toString());
					Log.d("tripid","TRIP ID onWebServiceResponse --> "+trip.getId());
					Persistence.updateTrip(trip);

					/* COMPROBAMOS LOS BADGES */
					UtilsBadges.checkNewBadges(tripPoints,trip,MainActivity.this);
				}
			}
			else if (type == WebServices.RequestType.RequestTypeNewTrip)
			{
				if (trip != null)
				{
					// The server accepted the trip, so it is no longer pending; the points and
					// badges in the reply replace the stored ones.
					trip.setPending(false);
					Persistence.updateTrip(trip);

					UserProfile user = Persistence.getUserProfile();
					
					UserPoints points=UtilsJSON.getUserPointsFromJSON(json);
					
					user.setUserPoints(points);
					
					Persistence.saveUserProfile(user);
					
					List<UserBadge> badges=UtilsJSON.getUserBadgesFromJSON(json);
					Persistence.saveUserBadges(badges);
				}
				
				/* VEMOS SI TENEMOS QUE VOLVER A ARRANCAR */
				if (DrivingServicePreferences.getInstance(this).mustServiceStart())
				{
					// With automatic start still enabled, the service goes back to waiting for
					// speed; otherwise stopDrive removes it.
					drivingService.lookForSpeed();
				}
				else
				{
					stopDrive();
				}
			}
			else if (json != null)
			{
				/* WEBSERVICE RESPONSE GET AXA APPS DONE */
				if (type == WebServices.RequestType.RequestTypeGetAxaApps)
				{	
					// After the first successful fetch, offline starts read the cache in
					// getFromPreferences instead of the built-in links.
					Application.getSharedPreferences().edit().putBoolean("first_connection", false).commit();
					List<AxaLink> links=UtilsJSON.getAxaLinksByJson(json);
					
					setAppsAndLinks(links);
					
					LinksPreferences.getInstance(this).insertItemInPreferences(links);
				}
				else
				{
					/* WEBSERVICE RESPONSE GET FRIEND PROFILE DONE --> LAUNCH FRIEND PROFILE FRAGMENT */
					if (type != WebServices.RequestType.RequestTypeGetUserExperience)
					{
						// Any other successful reply with JSON, except user experience, is read as
						// a friend profile and shown.
						FriendProfile friend=UtilsJSON.getFriendProfileFromJSON(json);
						FriendProfileFragment f = new FriendProfileFragment();
						f.setFriendProfile(friend);
	
						switchFragment(f);
					}
				}
			}
			else
			{
				try
				{
					// A reply without JSON shows the profile error, except for the app-list and
					// user-experience requests.
					if (type != WebServices.RequestType.RequestTypeGetAxaApps && type != WebServices.RequestType.RequestTypeGetUserExperience)
					{					
						new AlertDialog.Builder(MainActivity.this).setTitle("Profile").setMessage(R.string.error_friends_invite_profile).setPositiveButton(R.string.general_ok, null).show();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/* GET APPS AND EXTERNAL LINKS */
	private void setAppsAndLinks(List<AxaLink> links)
	{
		// Restart Menu
		restartMenu();
		
		// After restartMenu only the base entries remain, so an empty list leaves no app or link
		// section.
		if (links.size()>0)
		{
			showAxaLinkItems(links);	
		}
		
		refreshMenu();
	}
	
	private void restartMenu()
	{
		// Nulling the list makes manageItems rebuild the base entries, which drops every app and
		// link entry appended earlier.
		menuItems=null;
		manageItems();
	}
	
	private void showAxaLinkItems(List<AxaLink> links)
	{
		// Splits the links by type while keeping their order; each group gets its header only when
		// it is non-empty, so two apps and no links give the apps header and two entries.
		List<AxaLink> apps=new ArrayList<AxaLink>();
		List<AxaLink> external_links=new ArrayList<AxaLink>();
		
		// Separate apps and links
		for(int i=0;i < links.size() ; i++)
		{
			AxaLink link=links.get(i);
			if (link.getType() == AxaLink.AxaLinkTypes.LinkTypeApp) apps.add(link);
			else external_links.add(link);
		}

		if (apps.size()>0)
		{		
			// AXA APPS ITEMS
			menuItems.add(new MenuItem(R.string.sidemenu_other_apps,com.sam4mobile.R.drawable.ic_launcher,true));
		
			addLinkItems(apps);
		}

		if (external_links.size()>0)
		{
			// LINK APPS ITEMS
			menuItems.add(new MenuItem(R.string.sidemenu_links,com.sam4mobile.R.drawable.ic_launcher,true));
		
			addLinkItems(external_links);				
		}				
	}
	
	private void addLinkItems(List<AxaLink> links)
	{
		for (int j = 0; j < links.size() ; j++)
		{
			menuItems.add(new MenuItem(links.get(j)));
		}
	}
	
	/* NFC */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setNFCCallbacks()
	{
		// From API 14 on, the message callback sends the logged user's id as NDEF text when a push
		// starts; checkForNotifications reads it on the receiving device. Completion is only
		// logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			NfcAdapter.CreateNdefMessageCallback createNdefMessageCallback = new NfcAdapter.CreateNdefMessageCallback()
			{		
				@Override
				public NdefMessage createNdefMessage(NfcEvent nfcEvent)
				{
					String text = Persistence.getUserProfile().getUserId();
					Log.d("nfcTests", "SENDING DATA --> "+text);
					return UtilsNFC.createNDefMessageFromText(MainActivity.this, text);
				}
			};
			
			NfcAdapter.OnNdefPushCompleteCallback onNdefPushCompleteCallback = new NfcAdapter.OnNdefPushCompleteCallback()
			{		
				@Override
				public void onNdefPushComplete(NfcEvent nfcEvent)
				{
					Log.d("nfcTests", "** onNdefPushComplete **");
				}
			};
			
			Log.d("nfcTests", "** registering NFC callbacks! **");
			nfcAdapter.setNdefPushMessageCallback(createNdefMessageCallback, this);	
			nfcAdapter.setOnNdefPushCompleteCallback(onNdefPushCompleteCallback, this);
		}
	}

	@Override
	public void onDestroy()
	{
		// The listeners onCreate added and the service it bound are let go, so later events do not
		// reach this destroyed instance; a newer instance that already holds a single slot keeps it.
		LoginManager.removeListener(this);
		UtilsLanguage.removeCountryChangeListener(this);
		Application.removeNotificationsListener(this);
		if (Application.getConnectionListener() == this)
		{
			Application.setConnectionListener(null);
		}
		if (Application.getInAppHandlerBroadcastReceiver() == this)
		{
			Application.setInAppHandlerBroadcastReceiver(null);
		}
		try
		{
			// Unbinding throws when no binding exists, for example after a failed bindService; the
			// catch keeps onDestroy going.
			unbindService(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onDestroy();

		if (Config.mustRestart)
		{
			Config.mustRestart = false;
			// Ending the process also resets static state such as menuItems and the selected
			// country resources for the next launch.
			android.os.Process.killProcess(android.os.Process.myPid());		
		}
	}
	
	@Override
	public void onCountryChanged(String counCode)
	{
		// Applies the new code to the country entries and the analytics id, then requests the
		// server link list again.
		setCountryUrl(counCode.toLowerCase());
		setCountryApp(counCode.toLowerCase());
		setAnalyticsId(counCode.toLowerCase());
		// Setting this flag makes onDestroy kill the process. Only a country change arms it, not
		// the stored country that onCreate applies.
		Config.mustRestart = true;

		getAsyncItems();
		
		AdTracker.setS4MAnalytics(this);
	}
	
	/* SERVICE*/
	public boolean checkDrivingService()
	{
		// The service runs only when automatic start is enabled and a user is logged in.
		return DrivingServicePreferences.getInstance(this).mustServiceStart() && LoginManager.isUserLogged();		
	}

	public Intent getIntentBind()
	{
		if (intentBind==null) intentBind = new Intent(MainActivity.this,DrivingService.class);	
		return intentBind;
	}
	
	public void startDrivingService(boolean mustStart)
	{
		// startService runs whenever mustStart is true; initialization and the notification run
		// only when the service is bound and the static flag was still false. The flag is set
		// first because initDrivingService acts only while it is true.
		if (mustStart)
		{
			Log.d("stop_service", "RUN START SERVICE");	
			startService(getIntentBind());
			
			if (!DrivingService.isServiceActive && drivingService != null)
			{
				DrivingService.isServiceActive = true;
				
				initDrivingService();
				
				drivingService.generateNotification();			
			}
		}
	}
	
	/**
	 * Requires the service to be bound already; the listener is set before startDriving so
	 * recording callbacks reach this activity.
	 */
	public void startDrivingServiceDirectly()
	{
		drivingService.setBeginListener(this);
		startService(getIntentBind());
		drivingService.startDriving();
	}
	
	@Override
	public void onConnectionChanged(boolean hasConnection)
	{
		Log.d("getAxaApps","Connection Changed!! -->" +hasConnection);
		
		// Only a regained connection triggers a new app-list request; losing it changes nothing.
		if (hasConnection)
		{	
			WebServices.getAxaApps(MainActivity.this);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.d("stop_service", "onServiceConnected");	
		// The binder is the service's own DrivingServiceBinder, which hands back the service
		// instance in this process.
		drivingService = ((DrivingService.DrivingServiceBinder) service).getService();
		
		if (drivingService != null)
		{ 
			initDrivingService();
		}
	}

	private void initDrivingService()
	{
		// When the service is flagged active, it reports to this activity and either returns to
		// the session screen of a running recording or starts watching speed. Separately, the
		// service deletes itself when automatic start is disabled.
		if (DrivingService.isServiceActive && drivingService != null)
		{
			Log.d("begin_listener", "INIT BEGIN LISTENER");	
			drivingService.setBeginListener(this);
			
			if (DrivingService.isRecording)
			{
				Log.d("start_automatic", "-- IS RECORDING --");

				switchFragment(new SessionFragment());
			}
			else
			{
				Log.d("start_automatic", "-- Looking for the speed --");
				drivingService.lookForSpeed();
			}
		}
		
		if (!DrivingServicePreferences.getInstance(MainActivity.this).mustServiceStart())
		{
			drivingService.deleteService(Application.getContext());
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		
	}
	
	/**
	 * Null until onServiceConnected has run.
	 */
	public DrivingService getDrivingService()
	{
		return drivingService;
	}

	@Override
	public void beginDrive()
	{
		Log.d("begin_listener","currentFragment --> "+currentFragment);
	}

	@Override
	public void stopDrive()
	{
		// Acts only when automatic start is disabled, removing the service if it is bound.
		if (!DrivingServicePreferences.getInstance(this).mustServiceStart())
		{
			if (drivingService != null) drivingService.deleteService(Application.getContext());
			startDrivingService(false);
		}
	}

	@Override
	public void saveTrip(Trip tripToSave)
	{
		// Only a trip for which checkValidTrip returns 0 is kept, saved locally and sent; the
		// RequestTypeNewTrip reply then updates it through the trip field.
		if (tripToSave != null && UtilsAlgorithm.checkValidTrip(this, tripToSave) == 0)
		{
			trip=tripToSave;
			
			Log.d("begin_listener", "EMPEZAMOS A GUARDAR EL TRIP");	
			Persistence.saveTrip(tripToSave);
			WebServices.newTrip(tripToSave, this);
		}
	}	

	public boolean isApplicationActive()
	{
		return isApplicationActive;
	}

	@Override
	public void onNewBadges(ArrayList<Badge> badges) {}

	@Override
	public void onNewRecord(ArrayList<Record> record) {}

	@Override
	public void redirectToScreen(Object item)
	{
		Log.d("a4s","redirectToScreen --> "+item);

		// Dispatches the same way as a matching deep link: fragments are shown directly, menu
		// items are selected.
		if (item != null)
		{
			if (item instanceof SlideMenuFragment)
			{
				switchFragment((SlideMenuFragment) item);
			}
			else if (item instanceof MenuItem)
			{
				switchToMenuItem((MenuItem)item);
			}
			
		}
	}
	
	public void getPopupVersion()
	{
		WebServiceRequest.WebServicesCallback callback = new WebServiceRequest.WebServicesCallback()
		{
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] data, JSONObject json)
			{
				if (error == WebServices.ServiceError.ServiceErrorNone)
				{
					int migrationVersion = UtilsJSON.getMigrationVersionFromJSON(json);

					// Zero means no migration screen; the start comes from the application
					// context, which needs FLAG_ACTIVITY_NEW_TASK.
					if (migrationVersion != 0)
					{
						Intent intent = new Intent(Application.getContext(), MigrationActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("MigrationVersion", migrationVersion);
						Application.getContext().startActivity(intent);	
					}
				}
			}
		};
		WebServices.getPopupVersion(callback);
	}
	
	private void InitAzureMe()
	{
		// Skipped inside the engagement library's own process; elsewhere the agent is set up from
		// the resource connection string, and the device id is only logged.
		if(!EngagementAgentUtils.isInDedicatedEngagementProcess(this))
		{
			Log.w("DD2","[InitAzureMe] ...");
			EngagementConfiguration engagementConfiguration = new EngagementConfiguration();
			engagementConfiguration.setConnectionString(getString(R.string.azureme_connection_string));
			EngagementAgent.getInstance(this).init(engagementConfiguration);
	
			EngagementAgent.getInstance(this).getDeviceId(new EngagementAgent.Callback<String>()
			{
				@Override
				public void onResult(String deviceId)
				{
					Log.v("InitAzureMe", "Got my device id:" + deviceId);
				}
			});
		}
	}
	
	 protected void resumeAzureSession()
	 {
		 // Paired with endAzureSession in onPause; the activity name reported is built from this
		 // class.
		 EngagementAgent.getInstance(this).startActivity(this, EngagementAgentUtils.buildEngagementActivityName(getClass()), null);
	 }
	 
	 protected void endAzureSession()
     {
         EngagementAgent.getInstance(this).endActivity();
     }
}
