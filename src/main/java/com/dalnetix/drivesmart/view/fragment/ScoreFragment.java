/*
 * Shows the result of one driving trip: the score for each category with animated bars, the
 * distance, the date, a route map tab, and the experience points and rules earned. It also handles
 * saving, sharing, deleting or cancelling that trip. setTrip hands the trip in and stores it so
 * onCreateView can recover it. onCreateView fills the score views, starts AnimScoreAsyncTask, and
 * takes the points from memory, from the trip's stored JSON, or from a server request answered in
 * onWebServiceResponse. The flags fromNewSession, tripSaved and needsPointsUpdate decide the right
 * button, the trash icon, the back action and whether a logged-in session is saved automatically.
 * Every request started here goes into webservices so onDetach can cancel it.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.HowWorksActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.Record;
import com.dalnetix.drivesmart.model.Rule;
import com.dalnetix.drivesmart.model.RuleItem;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.TripPoints;
import com.dalnetix.drivesmart.model.UserBadge;
import com.dalnetix.drivesmart.model.UserPoints;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.SlideMenuActivity;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.RouteViewHelper;
import com.dalnetix.drivesmart.util.UtilsBadges;
import com.dalnetix.drivesmart.util.UtilsDate;
import com.dalnetix.drivesmart.util.UtilsJSON;
import com.dalnetix.drivesmart.util.UtilsView;
import com.dalnetix.drivesmart.view.RulesListAdapter;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for view clicks, server replies, the badge check, the
 * analysis/route tab group and taps on rule list items.
 */
public class ScoreFragment extends SlideMenuFragment implements View.OnClickListener, WebServiceRequest.WebServicesCallback, UtilsBadges.CheckNewAchievementsCallback, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	private static final String TAG = ScoreFragment.class.getSimpleName();
	
	/**
	 * Holds each request this fragment starts. onDetach cancels them all and empties the list.
	 */
	private List<WebServiceRequest> webservices = new ArrayList<WebServiceRequest>();
	
	/**
	 * The trip on display, recovered in onCreateView from what setTrip saved. tripPoints stays
	 * null until points are parsed, and it is kept when the view is created again.
	 */
	private Trip trip;
	private TripPoints tripPoints;
	
	private boolean fromNewSession;
	/**
	 * Becomes true after a successful new-trip reply. That switches updateUI to the saved state
	 * and changes what back does.
	 */
	private boolean tripSaved;
	/**
	 * True when the user was not logged in at the first view. After a successful save the points
	 * are then requested again for the saved trip.
	 */
	private boolean needsPointsUpdate;

	private RouteViewHelper routeViewHelper;
	
	private RadioGroup radioGroup;
	private RadioButton radioBtnAnalysis;
	private ImageView iconTrash;
	private TextView tagDate;
	private TextView txtScoreAcceleration;
	private TextView txtScoreBraking;
	private TextView txtScoreTurns;
	private TextView txtGlobalScore;
	private TextView subtxtScoreAcceleration;
	private TextView subtxtScoreBraking;
	private TextView subtxtScoreTurns;
	private TextView txtAcceleration100;
	private TextView txtBraking100;
	private TextView txtTurns100;
	private TextView txtDistance;
	private TextView txtAnalysisTitle;
	private TextView txtExperiencePoints;
	private TextView tv_points;
	private TextView txtHowDoes;
	private ProgressBar pbAcceleration;
	private ProgressBar pbBraking;
	private ProgressBar pbTurn;
	private ProgressBar pb_xp;
	private ListView listView;
	private RulesListAdapter listAdapter;
	private List<RuleItem> ruleItems;

	static int badgesNotifications;

	/**
	 * Besides holding the analysis pane, this field being null tells onCreateView that no view has
	 * been created yet.
	 */
	private View analysis;
	private View route;
	
	/**
	 * The points panel, shown once points are known. The loading panel is shown until then, and
	 * both are hidden when the points request fails.
	 */
	private View experiencePoints;
	private View experiencePointsLoading;
	
	/**
	 * Kept so onDetach can cancel the bar animation.
	 */
	private AnimScoreAsyncTask updateBarsTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//Track event
		AdTracker.trackEvent("session_detail",
				"detail of a driving session");

		//ZentaTix Event detect session_detail Up
		
		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent(
				"Trip_screen::Trip_analysis::Trip_analysis_screen", 
				"Pantalla_viaje::Analisis_viaje::Pantalla_analisis_viaje",
				"session_detail-up");
		
		Log.d("score_fragment", "Create Score Fragment");
		// The trip must have been set through setTrip before the view is created, because the next
		// lines call methods on it.
		trip = (Trip) recoverObject(savedInstanceState);
		// An id of 0 means the trip has not been stored yet. The flags are derived from it once,
		// when the first view is created (analysis is still unset): a view created again, back
		// from a badge or the full-screen route, keeps them, though getTripPoints has given the
		// trip a local id by then.
		if (analysis == null) {
			fromNewSession = (trip.getId() == 0);
			tripSaved = (trip.getId() != 0);
			needsPointsUpdate = !LoginManager.isUserLogged();
		}
		
		getActivity().setTitle(R.string.general_session);
		
		// Inflated with no parent, so the container passed in is not used for layout parameters.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_score, null);
		view.findViewById(R.id.iconTrash).setOnClickListener(this);
		view.findViewById(R.id.txtHowDoes).setOnClickListener(this);
		
		analysis = view.findViewById(R.id.analysis);
		route = view.findViewById(R.id.route);

		txtScoreTurns = (TextView) view.findViewById(R.id.scoreTurns);
		txtScoreBraking = (TextView) view.findViewById(R.id.scoreBraking);
		txtScoreAcceleration = (TextView) view.findViewById(R.id.scoreAcceleration);
		txtGlobalScore = (TextView) view.findViewById(R.id.txtScoreGlobal);
		subtxtScoreTurns = (TextView) view.findViewById(R.id.subtxtTurns);
		subtxtScoreBraking = (TextView) view.findViewById(R.id.subtxtBraking);
		subtxtScoreAcceleration  = (TextView) view.findViewById(R.id.subtxtAcceleration);
		txtTurns100 = (TextView) view.findViewById(R.id.txtTurns100);
		txtBraking100 = (TextView) view.findViewById(R.id.txtBraking100);
		txtAcceleration100  = (TextView) view.findViewById(R.id.txtAcceleration100);
		txtDistance = (TextView) view.findViewById(R.id.txtDistance);
		txtAnalysisTitle = (TextView)view.findViewById(R.id.txtAnalysisTitle);
		txtHowDoes = (TextView) view.findViewById(R.id.txtHowDoes);
		
		pbAcceleration = (ProgressBar) view.findViewById(R.id.progressBarAcceleration);
		pbTurn = (ProgressBar) view.findViewById(R.id.progressBarTurn);
		pbBraking = (ProgressBar) view.findViewById(R.id.progressBarBraking);
		pb_xp  = (ProgressBar) view.findViewById(R.id.pb_xp);
		txtExperiencePoints  = (TextView) view.findViewById(R.id.txtExperiencePoints);
		tv_points  = (TextView) view.findViewById(R.id.tv_points);
		listView = (ListView) view.findViewById(R.id.listView);
		tagDate = (TextView) view.findViewById(R.id.tagDate);
		iconTrash = (ImageView) view.findViewById(R.id.iconTrash);
		radioBtnAnalysis = (RadioButton) view.findViewById(R.id.radioBtnAnalysis);
		// Checked before the listener is attached below, so this does not run onCheckedChanged.
		radioBtnAnalysis.setChecked(true);
		radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		
		experiencePoints = view.findViewById(R.id.experiencePoints);
		experiencePointsLoading = view.findViewById(R.id.experiencePointsLoading);
		
		analysis = view.findViewById(R.id.analysis);
		route = view.findViewById(R.id.route);
		
		// applyStyleScore sets only colours, labels and bar drawables. The bar progress is left to
		// the task started below.
		applyStyleScore(txtScoreTurns, subtxtScoreTurns, txtTurns100, pbTurn, trip.getScoreTurns());
		applyStyleScore(txtScoreBraking, subtxtScoreBraking, txtBraking100, pbBraking, trip.getScoreBraking());
		applyStyleScore(txtScoreAcceleration, subtxtScoreAcceleration, txtAcceleration100, pbAcceleration, trip.getScoreAcceleration());
		
		// %.0f rounds to whole numbers, so 84.6 shows as "85".
		txtGlobalScore.setText(String.format("%.0f", trip.getScoreGlobal()));
		txtDistance.setText(UtilsView.formatDistance(trip.getTotalDistance(), R.string.my_account_num_kms));
		tagDate.setText(UtilsDate.formatLong(trip.getStartDate()));	
		
		UtilsView.underlineTextView(txtHowDoes);
		
		// Points come from one of three sources, in order: the field kept from an earlier view
		// (for example on coming back from BadgeFragment), the JSON stored in the trip, or a
		// server request. The first branch shows only the total; onResume then calls showPoints,
		// which builds the rule list.
		if (tripPoints != null) {
			experiencePointsLoading.setVisibility(View.INVISIBLE);
			experiencePoints.setVisibility(View.VISIBLE);
			
			// Written without grouping, for example "12345". showPoints later rewrites it with the
			// locale's grouping.
			txtExperiencePoints.setText(String.valueOf(tripPoints.getTripPoints()));
		} else if (trip.getExperiencePointsJSON() != null) {
			try {
				JSONObject json = new JSONObject(trip.getExperiencePointsJSON());
				// On a JSONException nothing is requested and the loading panel stays as it was.
				tripPoints = UtilsJSON.getTripPointsFromJSON(json);
				showPoints();
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing experience points", e);
			}
		} else {
			// If we have no points, make a request to get them from the server
			getTripPoints(trip);
		}
		
		// Start updating bars
		updateBarsTask = (AnimScoreAsyncTask) new AnimScoreAsyncTask().execute();
		
		// The helper owns the map view. onDestroyView forwards to it.
		routeViewHelper = new RouteViewHelper(trip, this, view, R.id.map);
		
		return view;
	}
	
	private Trip generateFakeTrip() {
		double acc = 1;
		double brake = 6;
		double turns = 98;
		double distance = 700000;
		trip.setScoreAcceleration(acc);
		trip.setScoreBraking(brake);
		trip.setScoreTurns(turns);
		trip.setTotalDistance(distance);
		trip.setScoreGlobal(acc+brake+turns);
		
		return trip;
	}
	
	public void setTrip(Trip trip) {
		this.trip = trip;
		// saveObject keeps the trip so that recoverObject in onCreateView finds it.
		saveObject(trip);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// Only a session just ended stops the service, and only once it is bound.
		if (fromNewSession && ((MainActivity) getActivity()).getDrivingService() != null)
		((MainActivity) getActivity()).getDrivingService().deleteService(getActivity());

		forceOrientation(SlideMenuActivity.OrientationTypes.ORIENTATION_PORTRAIT);
		// A new, unsaved trip of a logged-in user is saved at once. A user who is not logged in
		// gets a Save button from updateUI instead.
		if (fromNewSession && !tripSaved && LoginManager.isUserLogged()) {
			// Automatically save the trip if logged in
			actionSave();
		}
		
		// Reports an event to the push manager each time the activity is created.
		Ad4PushManager.getAd4PushManager().trackEvent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("test", "-- onResume ScoreFragment--");
		// Reads login state and tripSaved again each time the fragment returns to the front.
		// showPoints then rebuilds the rule list from the kept points.
		updateUI();
		
		if (tripPoints != null) {
			showPoints();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("test", "-- onPause ScoreFragment--");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if (updateBarsTask != null) {
			// cancel(true) interrupts the sleep. The loop goes on, but a cancelled AsyncTask
			// neither publishes its progress nor runs onPostExecute.
			updateBarsTask.cancel(true);
		}
		
		// Cancel any running webservice
		for (WebServiceRequest ws : webservices) {
			ws.cancelRequest();
		}
		webservices.clear();
	}
	
	@Override
	public void onDestroyView() {
		// The map helper releases its view before the fragment's own view is torn down.
		routeViewHelper.onDestroyView();
		super.onDestroyView();
	}
	
	@Override
	public boolean onBackPressed() {
		// An unsaved trip asks whether to drop the session, and the screen stays until the dialog
		// is answered. A saved new trip goes home, and a saved older trip returns to the previous
		// screen. Every branch returns false.
		if (!tripSaved) {
			actionCancelSession();
		} else {
			if (fromNewSession) {
				switchToHome();
			} else {
				navigateBack();
			}
		}
		return false;
	}

	@Override
	protected void onRightButtonClicked() {
		// updateUI shows this button only as Save (user not logged in) or Share (trip saved). A
		// logged-in user therefore reaches the share branch.
		if (!LoginManager.isUserLogged()) {
			//Track Event
			AdTracker.trackEvent("session_save", "Save button clicked");
			// Drops the local copy that getTripPoints stored and clears its id, so the trip is
			// stored once, as a trip with id 0, when saved.
			Persistence.deleteTrip(trip);
			trip.setId(0);
			actionSave();
		} else {
			ShareFragment f = new ShareFragment();
			f.setObjectToShare(trip);
			switchFragment(f);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iconTrash) {
			//Track Event
			AdTracker.trackEvent("session_delete", "delete driving session");
			// The delete is confirmed first. Only the server request is sent here; the local copy
			// is removed when the success reply arrives.
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.my_sessions_delete_trip_title)
			.setMessage(R.string.my_sessions_delete_trip_message)
			.setNegativeButton(R.string.general_cancel_button, null)
			.setPositiveButton(R.string.general_delete_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteTrip(trip);
				}
			}).show();
			
		} else if (id == R.id.txtHowDoes) {
			startActivity(new Intent(getActivity(), HowWorksActivity.class));
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void showPoints() {
		// Skipped when the fragment is detached, for example when a reply arrives late.
		if (isAdded()) {
			List<Badge> badges = Persistence.getBadges(tripPoints.getBadges());
			List<Rule> rules = tripPoints.getRules();
			
			ruleItems = new ArrayList<RuleItem>(rules.size());
			// Rules with id 0 take badges in list order. With rule ids [3, 0, 5, 0] and badges [A,
			// B], the second item gets A and the fourth gets B. A third id-0 rule would get no
			// badge and an error would be logged.
			int badgeIndex = 0;
			for (Rule rule : rules) 
			{
				RuleItem item = new RuleItem();
				item.setRule(rule);

				if (rule.getId() == 0) {
					if (badges != null && badges.size() > badgeIndex) {
						item.setBadge(badges.get(badgeIndex++));
					} else {
						String msg = String.format("index:%d, json:%s", badgeIndex, trip.getExperiencePointsJSON());
						AdTracker.logError("badges index error", msg);
					}
				}
				ruleItems.add(item);
			}

			listAdapter = new RulesListAdapter(getActivity(), R.layout.list_item_rule, ruleItems);
			listView.setAdapter(listAdapter);
			
			listView.setOnItemClickListener(this);
			
			pb_xp.setVisibility(View.GONE);
			// The integer format groups digits by the default locale, so 12345 shows as "12,345"
			// in English.
			txtExperiencePoints.setText(String.valueOf(NumberFormat.getIntegerInstance().format(tripPoints.getTripPoints())));
			
			txtExperiencePoints.setVisibility(View.VISIBLE);
			tv_points.setVisibility(View.VISIBLE);
			
			animateExperiencePointsLoaded();
		}
	}
	
	/**
	 * Swaps the loading panel for the points panel and fades it in. It runs on every showPoints
	 * call, so each onResume repeats the fade.
	 */
	public void animateExperiencePointsLoaded(){
		Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		experiencePointsLoading.setVisibility(View.INVISIBLE);
		experiencePoints.setVisibility(View.VISIBLE);
		experiencePoints.startAnimation(animationFadeIn);
	}
	
	private void actionSave() {
		LoginManager.LoginCallback callback = new LoginManager.LoginCallback() {
			@Override
			public void onLogged() {
				saveTrip();
			}
		};
		
		// saveTrip runs only through this callback's onLogged.
		LoginManager.checkLogin(callback);
	}

	private void saveTrip() {
		// Insert to DDBB
		Persistence.saveTrip(trip);
		// Send to server
		WebServicesUtil.showConnectingDialog(getActivity());
		webservices.add(WebServices.newTrip(trip, this));
		
		// update device info trip
		List<Trip> trips = Persistence.getTripsByDate();
		// The count passed is that of all locally stored trips, including the one just saved.
		Ad4PushManager.getAd4PushManager().updateDeviceInfoTrip(trips.size());
	}
	
	private void deleteTrip(Trip trip) {
		// Only the server request is made here. Persistence.deleteTrip and the move home follow a
		// successful reply.
		webservices.add(WebServices.deleteTrip(trip, this));
	}
	
	private void getTripPoints(Trip trip) {
		// The id returned by the local save is written back, so the reply can later update the
		// same row through updateTrip.
		if (trip.getId() == 0) {
			trip.setId(Persistence.saveTrip(trip));
		}
		
		// A trip from the session just ended is sent whole. An older trip is asked for by its
		// local id, passed as a one-element array.
		if (fromNewSession) {
			webservices.add(WebServices.getTripPoints(trip, this));
		} else {
			webservices.add(WebServices.getStoredTripsPoints(new long[] { trip.getId() }, this));
		}
	}

	private void actionCancelSession() {
		
		//Track Event
		AdTracker.trackEvent("session_cancel", "cancel driving session");
		
		final SessionCancelDialogFragment dialog = new SessionCancelDialogFragment();		
		SessionCancelDialogFragment.setDialogType(dialog);
		dialog.setListener(new SessionCancelDialogFragment.SessionCancelDialogListener() {
			@Override
			public void onCancelDialogResult(boolean sessionCancelled) {
				dialog.dismiss();
				if (sessionCancelled) {
					//Track Event
					AdTracker.trackEvent("session_canceled", "driving session canceled");
					
					//ZentaTix Event detect navigation_trip_analysis_drop_session
					
					ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent(
							"Navigation", 
							"Axa_Drive::::Cancel_pop-up--Delete_your_session_button",
							"Axa_Drive::::Pop-up_cancelar--Boton_cancelar_sesion",
							"drive_main_cancel_delete");
					
					// User cancelled the session: the copy stored for the points request goes too
					Persistence.deleteTrip(trip);
					// Leaves the screen only on confirmation. Declining keeps the user on the
					// unsaved trip.
					switchToHome();
				} else {
					//Track Event
					AdTracker.trackEvent("session_not_canceled", "driving session not canceled");
					
					//ZentaTix Event detect navigation_trip_analysis_continue
					
					ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent(
							"Navigation", 
							"Axa_Drive::::Cancel_pop-up--Continue_tour_trip_button",
							"Axa_Drive::::Pop-up_cancelar--Boton_continuar_sesion",
							"drive_main_cancel_continue");
					
				}				
			}
		});
		FragmentManager fm = getActivity().getSupportFragmentManager();
		dialog.show(fm, "fragment_sessioncanceldialog");		
		
	}

	private void updateUI() {
		if (isAdded()) {
			// Saved: trash icon, Share button and sliding menu. Unsaved and logged in: no right
			// button, since onActivityCreated starts the save. Unsaved and not logged in: a blue
			// Save button. Both unsaved states lock the sliding menu.
			if (tripSaved) {
				iconTrash.setVisibility(View.VISIBLE);
				enableRightButton(R.string.general_share_button);
				enableSlidingMenu();
			} else {
				iconTrash.setVisibility(View.GONE);
				if (LoginManager.isUserLogged()) {
					disableRightButton();				
				} else {
					enableRightButton(R.string.general_save_button, SlideMenuActivity.STYLE_BLUE);
				}
				disableSlidingMenu();
			}			
		}
	}
	
	private void showToast(int messageId) {
		// Skipped when detached, because getActivity would then be null.
		if (isAdded()) {
			Toast.makeText(this.getActivity(), this.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] data, JSONObject json) {
		// Runs for every reply type, including points and delete requests that never showed the
		// dialog.
		WebServicesUtil.hideConnectingDialog();
		
		if (error == WebServices.ServiceError.ServiceErrorNone) {
			if (type == WebServices.RequestType.RequestTypeGetTripPoints || type == WebServices.RequestType.RequestTypeGetStoredTripPoints) {
				// If parsing gives null, nothing more happens and the loading panel stays.
				tripPoints = UtilsJSON.getTripPointsFromJSON(json);
				if (tripPoints != null) {
					// Storing the reply in the trip lets a later view read the points from the
					// trip (see onCreateView) instead of asking the server again.
					trip.setExperiencePointsJSON(json.toString());

					Log.d("tripid", "TRIP ID onWebServiceResponse --> " + trip.getId());

					Persistence.updateTrip(trip);
					showPoints();
					// This fragment is passed as the callback for the badge and record check.
					UtilsBadges.checkNewBadges(tripPoints, trip, this);
				}
			} else if (type == WebServices.RequestType.RequestTypeNewTrip) {
				// After a successful save the trip is no longer pending. The user's points and
				// badges from the reply replace the stored ones.
				trip.setPending(false);
				Persistence.updateTrip(trip);
				
				// Update user points
				UserProfile user = Persistence.getUserProfile();
				UserPoints points = UtilsJSON.getUserPointsFromJSON(json);
				user.setUserPoints(points);
				Persistence.saveUserProfile(user);
				
				List<UserBadge> badges = UtilsJSON.getUserBadgesFromJSON(json);
				Persistence.saveUserBadges(badges);
				
				showToast(R.string.general_trip_saved);

			    // Set before updateUI, so the button turns into Share and the trash icon appears.
			    tripSaved = true;
				if (needsPointsUpdate) {
					getTripPoints(trip);
				}
				
				updateUI();
			} else if (type == WebServices.RequestType.RequestTypeDeleteTrip) {
				// The local copy goes only after the server confirms the delete.
				Persistence.deleteTrip(trip);
				switchToHome();
			}
		} else {
			if (type == WebServices.RequestType.RequestTypeNewTrip) {
				Log.e(TAG, "Error sending trip to server: "+error);
				// The trip stays stored with its pending flag set, and the screen stays unsaved.
				trip.setPending(true);
				Persistence.updateTrip(trip);
				showToast(R.string.general_trip_not_saved);
			} else if (type == WebServices.RequestType.RequestTypeGetTripPoints || type == WebServices.RequestType.RequestTypeGetStoredTripPoints) {
				// Both panels are hidden, so neither the points nor the loading view remain.
				experiencePoints.setVisibility(View.GONE);
				experiencePointsLoading.setVisibility(View.GONE);
				showToast(R.string.ws_incorrect_rules);
			} else if (type == WebServices.RequestType.RequestTypeDeleteTrip) {
				showToast(R.string.alert_dialog_trip_not_deleted);
			}
		}
	}
	
	@Override
	public void onNewBadges(ArrayList<Badge> badges) {
		// Shown only while the trip is unsaved and the fragment is attached. If the save reply has
		// already set tripSaved, the badge dialog is not shown.
		if (!tripSaved && isAdded()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			NewAchievementDialogFragment newBadgeDialog = new NewAchievementDialogFragment();
			newBadgeDialog.setParams(badges, this);
			newBadgeDialog.show(fm, "fragment_newbadgedialog");
		}
	}

	@Override
	public void onNewRecord(ArrayList<Record> records) {
		 // Any exception here is printed and dropped. Unlike onNewBadges, this dialog does not
		 // depend on tripSaved.
		 try{			 
			 Log.d("record", "***** TOTAL --> "+ records.size() + " RECORDS");

			 if(records!=null && records.size() > 0){
				FragmentManager fm = getActivity().getSupportFragmentManager();
				NewAchievementDialogFragment newBadgeDialog = new NewAchievementDialogFragment();
				// Uses the same dialog class and tag as onNewBadges, but with records instead of
				// badges.
				newBadgeDialog.setRecordParams(records, this);
				newBadgeDialog.show(fm, "fragment_newbadgedialog");
			 }
		 }
		 catch(Exception e){
			 e.printStackTrace();
		 }
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The route tab opens the map only when the helper can show a route. Otherwise it goes
		// back to analysis and explains why.
		if (checkedId == R.id.radioBtnRoute) {
			//Track Event
			if (routeViewHelper.canShow()) {
				AdTracker.trackEvent("session_route", "display session route page");
				
				//ZentaTix Event detect Trip_route_main
				
				ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent(				
						"Trip_screen::Trip_route::Trip_route_screen", 
						"Pantalla_viaje::Ruta_viaje::Pantalla_ruta_viaje",
						"session_route");	
				
				analysis.setVisibility(View.GONE);
				route.setVisibility(View.VISIBLE);
				
				// A white title while the route is shown, grey on the analysis tab.
				txtAnalysisTitle.setTextColor(getResources().getColor(R.color.text_white));
			} else {
				//Track Event
				AdTracker.trackEvent("session_detail_map_nomap", "no map available for thession");
				
				// Re-checking analysis runs this listener again with the analysis id, which
				// restores the panes and tracks the analysis event.
				radioBtnAnalysis.setChecked(true);
				
				ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent(				
						"Trip_screen::Trip_analysis::No_route_info_pop-up", 
						"Pantalla_viaje::Analisis_viaje::Pop-up_sin_informacion_de_la_ruta",
						"No_route_info_pop-up");	
				
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.results_no_route_title)
				.setMessage(R.string.results_no_route_message)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Navigation", "Trip_screen::Trip_analysis::--No_route_info_pop-up--OK_button", 
												"Pantalla_viaje::Analisis_viaje::Pop-up_sin_informacion_de_la_ruta--Boton_aceptar", 
												"drive_trip_analysis_no_route_info_ok_button");
					}
				}).show();
			}
		} else if (checkedId == R.id.radioBtnAnalysis) {	{
			//Track Event
			AdTracker.trackEvent("session_detail", "detail of a driving session");
			}
			analysis.setVisibility(View.VISIBLE);
			route.setVisibility(View.GONE);
			
			txtAnalysisTitle.setTextColor(getResources().getColor(R.color.grey));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
		// ruleItems is filled only in showPoints, which is also where this listener is set. An
		// item without a badge opens nothing.
		Badge badge = ruleItems.get(position).getBadge();
		if (badge == null) return;
		
		BadgeFragment f = new BadgeFragment();
		f.setBadge(badge);
		switchFragment(f);
	}
	
	/**
	 * Applies text color, label and bar drawable according to the score
	 */
	public static void applyStyleScore(TextView txtScore, TextView txtSubScore, TextView txtDivisor, ProgressBar progressbar, double score) {
		Resources res = Application.getContext().getResources();
		int textColor;
		int barDrawable;
		int text;
		
		if (score >= 100) {
			textColor = R.color.green_light;
			barDrawable = R.drawable.progressbar_green;
			text = R.string.general_score_text_perfect;
		} else if (score >= 85) {
			textColor = R.color.green_light;
			barDrawable = R.drawable.progressbar_green;
			text = R.string.general_score_text_excellent;
		} else if (score >= 60) {
			textColor = R.color.orange;
			barDrawable = R.drawable.progressbar_orange;
			text = R.string.general_score_text_good;
		} else if (score >= 35) {
			textColor = R.color.orange;
			barDrawable = R.drawable.progressbar_orange;
			text = R.string.general_score_text_ok;
		} else {
			textColor = R.color.pink;
			barDrawable = R.drawable.progressbar_pink;
			text = R.string.general_score_text_too_hard;
		}
		
		txtScore.setTextColor(res.getColor(textColor));
		txtScore.setText(String.format("%.0f", score));
		
		txtSubScore.setTextColor(res.getColor(textColor));
		txtSubScore.setTypeface(null, Typeface.ITALIC);
		txtSubScore.setText(text);
		
		txtDivisor.setTextColor(res.getColor(textColor));
		
		// The drawable changes while the progress value is left as it is. Callers set it
		// themselves.
		progressbar.setProgressDrawable(res.getDrawable(barDrawable));
	}
	
	/**
	 * Creates a view with the correct format to be shared
	 */
	public static View createShareScoreView(Trip trip) {
		View view = LayoutInflater.from(Application.getContext()).inflate(R.layout.fragment_score_bars, null);
		
		TextView txtScoreTurns = (TextView) view.findViewById(R.id.scoreTurns);
		TextView txtScoreBraking = (TextView) view.findViewById(R.id.scoreBraking);
		TextView txtScoreAcceleration = (TextView) view.findViewById(R.id.scoreAcceleration);
		TextView txtGlobalScore = (TextView) view.findViewById(R.id.txtScoreGlobal);
		TextView subtxtScoreTurns = (TextView) view.findViewById(R.id.subtxtTurns);
		TextView subtxtScoreBraking = (TextView) view.findViewById(R.id.subtxtBraking);
		TextView subtxtScoreAcceleration  = (TextView) view.findViewById(R.id.subtxtAcceleration);
		TextView txtTurns100 = (TextView) view.findViewById(R.id.txtTurns100);
		TextView txtBraking100 = (TextView) view.findViewById(R.id.txtBraking100);
		TextView txtAcceleration100  = (TextView) view.findViewById(R.id.txtAcceleration100);
		TextView txtDistance = (TextView) view.findViewById(R.id.txtDistance);
		TextView tagDate = (TextView) view.findViewById(R.id.tagDate);
		
		ProgressBar pbAcceleration = (ProgressBar) view.findViewById(R.id.progressBarAcceleration);
		ProgressBar pbTurn = (ProgressBar) view.findViewById(R.id.progressBarTurn);
		ProgressBar pbBraking = (ProgressBar) view.findViewById(R.id.progressBarBraking);
		
		//Pongo invisible el icono de la basura que debería estar invisible
		view.findViewById(R.id.iconTrash).setVisibility(View.INVISIBLE);
		
		//Oculto el atajo a la pantalla de informaciónd de los scores
		view.findViewById(R.id.info).setVisibility(View.GONE);
		
		//Pongo los estilos de las barras según los scores
		applyStyleScore(txtScoreTurns, subtxtScoreTurns, txtTurns100, pbTurn, trip.getScoreTurns());
		applyStyleScore(txtScoreBraking, subtxtScoreBraking, txtBraking100, pbBraking, trip.getScoreBraking());
		applyStyleScore(txtScoreAcceleration, subtxtScoreAcceleration, txtAcceleration100, pbAcceleration, trip.getScoreAcceleration());
		
		//Pongo todos los datos a las barras
		txtGlobalScore.setText(String.format("%.0f", trip.getScoreGlobal()));
		txtDistance.setText(UtilsView.formatDistance(trip.getTotalDistance(), R.string.my_account_num_kms));
		tagDate.setText(UtilsDate.formatLong(trip.getStartDate()));	
		
		//Pongo la progressbar
		pbAcceleration.setProgress((int)trip.getScoreAcceleration());
		pbTurn.setProgress((int)trip.getScoreTurns());
		pbBraking.setProgress((int)trip.getScoreBraking());
		
		return view;
	}
	
	/**
	 * Animación de las barras de la puntuación
	 */
	private class AnimScoreAsyncTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			for(int i = 0; i<=100; ++i) {
				try {
					// An interruption, as from cancel(true), is printed and the loop continues.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				publishProgress(i);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			int i = values[0];
			// A bar stops rising once i passes its score. With a score of 72.5 the last value set
			// is 72, and a negative score leaves the bar untouched.
			if (i <= trip.getScoreAcceleration()) pbAcceleration.setProgress(i);
			if (i <= trip.getScoreTurns()) pbTurn.setProgress(i);
			if (i <= trip.getScoreBraking()) pbBraking.setProgress(i);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Sets the same truncated end values as the loop, so the bars end exactly where
			// createShareScoreView would put them.
			pbAcceleration.setProgress((int)trip.getScoreAcceleration());
			pbTurn.setProgress((int)trip.getScoreTurns());
			pbBraking.setProgress((int)trip.getScoreBraking());
		}
	}
}
