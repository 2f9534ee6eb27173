/*
 * Draws a recorded trip on a Google map and fills a list of its warning events. The constructor
 * wires the views, configures the map and starts PrepareMapTask, which reads the path and events
 * files in the background into the static _tripData cache. Back on the UI thread the task draws
 * the polyline and flags through addPath, then the event markers through addEvents, and binds
 * _mapEvents to the list. From then on list taps and marker taps use the shared indices of
 * _mapEvents to select each other.
 */
package com.dalnetix.drivesmart.util;

import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.RouteItem;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.recorder.DataLogger;
import com.dalnetix.drivesmart.recorder.DriveRecorder;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningLevel;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningType;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.view.RouteListAdapter;
import com.dalnetix.drivesmart.view.fragment.RouteMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RouteViewHelper implements AdapterView.OnItemClickListener, GoogleMap.OnMarkerClickListener {

	private static final String TAG = RouteViewHelper.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance and survives between screens; doInBackground
	 * reloads it only when a different trip is shown, and canShow reads it.
	 */
	private static TripData _tripData;
	private SlideMenuFragment _fragment;
	private ListView _listViewRoute;
	private TextView _txtDateRoute;
	private TextView _txtDistanceRoute;
	private ImageView _iconExpand;
	private RouteListAdapter _routeListAdapter;
	private SupportMapFragment _mapFragment;
	private GoogleMap _map;

	/**
	 * Holds one item per drawn event marker, in drawing order; list positions and marker lookups
	 * both rely on this order matching the adapter's rows.
	 */
	public final List<RouteItem> _mapEvents = new ArrayList<>();

	/**
	 * mapId must name a SupportMapFragment in either the parent's or the child fragment manager,
	 * because the map is dereferenced straight after the lookup.
	 */
	public RouteViewHelper(final Trip trip, final SlideMenuFragment fragment, final View view, final int mapId) {

		_fragment = fragment;

		// get references to views
		_listViewRoute = (ListView) view.findViewById(R.id.listViewRoute);
		_txtDateRoute = (TextView) view.findViewById(R.id.txtDateRoute);
		_txtDistanceRoute = (TextView) view.findViewById(R.id.txtDistanceRoute);
		_iconExpand = (ImageView) view.findViewById(R.id.iconExpand);

		// find map fragment and get a reference to the map
		_mapFragment = (SupportMapFragment) fragment.getFragmentManager().findFragmentById(mapId);
		// Nested map fragments are registered with the child fragment manager, so that manager is
		// tried when the parent's lookup finds nothing.
		if (_mapFragment == null) {
			_mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(mapId);
		}

		_map = _mapFragment.getMap();

		// set map listener
		_map.setOnMarkerClickListener(this);

		_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		_map.setMyLocationEnabled(false);
		_map.getUiSettings().setZoomControlsEnabled(false);
		_map.getUiSettings().setCompassEnabled(true);

		// Marker popups are built by PopupAdapter, which shows a marker's title and snippet.
		_map.setInfoWindowAdapter(new PopupAdapter(fragment.getActivity().getLayoutInflater()));


		// configure button to allow full screen mode from mini mode
		if (_iconExpand != null) {
			_iconExpand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.iconExpand) {
						// The full-screen fragment gets the same Trip, so its own helper can reuse
						// the cached _tripData when the trip id matches.
						RouteMapFragment f = new RouteMapFragment();
						// this should be done before going full screen
						f.setTrip(trip);
						// switch fragment
						_fragment.switchFragment(f);
					}
				}
			});
		}

		// set route date
		if (_txtDateRoute != null) {
			String date = UtilsDate.formatLong(trip.getStartDate());
			_txtDateRoute.setText(date);
		}

		// set total distance
		if (_txtDistanceRoute != null) {
			_txtDistanceRoute.setText(UtilsView.formatDistance(trip.getTotalDistance(), R.string.my_account_num_kms));
		}

		// fill & show data asynchronously
		new PrepareMapTask().execute(trip);
	}

	/**
	 * Removes the map fragment through the activity's fragment manager. It commits only while the
	 * fragment is attached, and an IllegalStateException from a commit after state saving is
	 * logged, not thrown.
	 */
	public void onDestroyView() {
		try {
			if (_fragment != null && _fragment.getActivity() != null) {
				FragmentTransaction ft = _fragment.getActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(_mapFragment);
				ft.commit();
			}
		} catch (IllegalStateException e) {
			AdTracker.logError(e,"");
		}
	}

	/**
	 * True only after createPath found at least one point, which is also what lets addPath read
	 * the first and last points safely.
	 */
	public boolean canShow() {
		return (_tripData != null && _tripData.hasPath);
	}

	/**
	 * Each line of the path file is split on ';', and fields 1 and 2 are read as latitude and
	 * longitude; for example "x;41.38;2.17" gives LatLng(41.38, 2.17).
	 */
	private void createPath() {
		// open path file
		String fileStr = UtilsFile.getStringFromFile(DataLogger.getPathFile(_tripData.trip));
		if (fileStr == null) {
			Log.d(TAG, "No route file");
		} else {

			// create points for polyline
			List<LatLng> pathPoints = new ArrayList<>();

			// create polyline for path
			String[] lines = fileStr.split("\n");
			for (String s : lines) {
				String[] values = s.split(";");
				// Lines with fewer than three fields, or whose numbers fail to parse, are skipped,
				// so a damaged line costs one point and not the whole path.
				if (values.length >= 3) {
					try {
						double latitude = Double.parseDouble(values[1]);
						double longitude = Double.parseDouble(values[2]);
						pathPoints.add(new LatLng(latitude, longitude));
					} catch (Exception e) {
						// ignore error
					}
				}
			}

			// hasPath stays false when no line parses, so nothing is drawn for this trip.
			if (pathPoints.isEmpty()) {
				Log.d(TAG, "No points in route file");
			} else {
				// calculate bounds for camera
				LatLngBounds.Builder bounds = new LatLngBounds.Builder();
				for (LatLng point : pathPoints) {
					bounds.include(point);
				}
				// create polyline for the path with calculated points
				_tripData.polyline = new PolylineOptions().color(Color.BLUE).addAll(pathPoints);
				// create bounds for camera centered in path
				_tripData.bounds = bounds.build();
				// remember we have path data available
				_tripData.hasPath = true;
			}
		}
	}

	/**
	 * Reads the events file into _tripData.events. Fields 1 and 2 are coordinates, 3 and 4 are
	 * enum names for type and level, and 7 is the distance.
	 */
	private void createEvents() {
		// create data list
		List<RouteItem> events = new ArrayList<>();

		// read events
		String fileStr = UtilsFile.getStringFromFile(DataLogger.getEventsFile(_tripData.trip));
		if (fileStr == null) {
			Log.d(TAG, "No events file");
		} else {
			// parse events to create data list
			String[] lines = fileStr.split("\n");
			for (String s : lines) {
				String[] values = s.split(";");
				// Any exception on a line, from a bad number, an unknown enum name or a missing
				// field, skips just that line.
				if (values.length >= 5) {
					try {
						double latitude = Double.parseDouble(values[1]);
						double longitude = Double.parseDouble(values[2]);
						WarningType warningType = WarningType.valueOf(values[3]);
						WarningLevel warningLevel = WarningLevel.valueOf(values[4]);
						double distance = Double.parseDouble(values[7]);
						LatLng latLng = new LatLng(latitude, longitude);

						// create new route item
						RouteItem ri = new RouteItem();
						ri.setWarningLevel(warningLevel);
						ri.setWarningType(warningType);
						ri.setDistance(distance);
						ri.setCoordinates(latLng);

						events.add(ri);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Events are added only after the whole file has been parsed, so _tripData.events
			// holds only fully built items.
			_tripData.events.addAll(events);
		}
	}

    /**
     * Turns the cached events into map markers and rebuilds _mapEvents. Events with level None are
     * dropped. Of consecutive events at the same coordinates, only the one with the highest level
     * is kept.
     */
    private void addEvents() {
        // create data list
        List<RouteItem> events = new ArrayList<>();

        for (RouteItem ri : _tripData.events) {
            LatLng latLng = ri.getCoordinates();
            WarningType warningType = ri.getWarningType();
            WarningLevel warningLevel = ri.getWarningLevel();
            double distance = ri.getDistance();

            // skip 0 warnings
            if (warningLevel == DriveRecorder.WarningLevel.WarningLevelNone) {
                continue;
            }

            // check if we have another item of the same position
            if (!events.isEmpty()) {
                // Only the last kept item is compared, so duplicates are merged only when they are
                // adjacent in the file.
                RouteItem lastItem = events.get(events.size()-1);
                if (lastItem.getCoordinates().equals(latLng)) {
                    // Levels are compared by enum ordinal. A later event with a higher ordinal
                    // replaces the earlier one, and its marker is removed from the map too. Ties
                    // and lower levels are dropped.
                    if (warningLevel.ordinal() > lastItem.getWarningLevel().ordinal()) {
                        // remove old item
                        lastItem.getMarker().remove();
                        events.remove(lastItem);
                    } else {
                        // do not add this item
                        continue;
                    }
                }
            }

            // create strings for event
            int eventTitleId = RouteViewHelper.getEventTitle(warningLevel, warningType);
            int pinImageId = RouteViewHelper.getEventPin(warningLevel);

	        // add marker to map
	        Marker marker = _map.addMarker(
			        new MarkerOptions()
					        .position(latLng)
					        .title(_fragment.getString(eventTitleId))
					        .snippet(UtilsView.formatDistance(distance, R.string.route_km_num))
					        .icon(BitmapDescriptorFactory.fromResource(pinImageId))
					        .anchor(0.5f, 0.9f)
			);

            // create new route item
            ri = new RouteItem();
            // A fresh item is built so the cached event in _tripData is never given a marker; a
            // cached copy would outlive this map.
            ri.setWarningLevel(warningLevel);
            ri.setWarningType(warningType);
            ri.setDistance(distance);
            ri.setCoordinates(latLng);
            ri.setMarker(marker);

            // add item
            events.add(ri);
        }

        // clear, to ensure no strange events
        _mapEvents.clear();
        // Replacing the contents keeps the same list object that the adapter and the listeners
        // hold.
        _mapEvents.addAll(events);
    }

	/**
	 * Draws the polyline, fits the camera to the path's bounds, then places start and end flags on
	 * the first and last points. It must run only when canShow() is true.
	 */
	private void addPath() {
		// add polyline
		_map.addPolyline(_tripData.polyline);

		// screen size used to fit the camera to the path
		int width = _fragment.getResources().getDisplayMetrics().widthPixels;
		// The screen size is passed along with the bounds so the camera can be fitted with a
		// 50-pixel padding before the map has been laid out.
		int height = _fragment.getResources().getDisplayMetrics().heightPixels;

		// move camera to polyline position
	    _map.moveCamera(CameraUpdateFactory.newLatLngBounds(_tripData.bounds, width, height, 50));

		// add start marker
	    _map.addMarker(new MarkerOptions()
				        .position(_tripData.polyline.getPoints().get(0))
				        .icon(BitmapDescriptorFactory.fromResource(R.drawable.startflag))
				        .anchor(0.18f, 0.94f)
		);

		// add end marker
	    _map.addMarker(new MarkerOptions()
				        .position(_tripData.polyline.getPoints().get(_tripData.polyline.getPoints().size()-1))
				        .icon(BitmapDescriptorFactory.fromResource(R.drawable.endflag))
				        .anchor(0.18f, 0.94f)
		);
	}

	/**
	 * position indexes _mapEvents directly because the adapter was built from that list. The info
	 * window opens and the camera pans to the marker.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Marker marker = _mapEvents.get(position).getMarker();
		if (marker != null) {
			marker.showInfoWindow();
			_map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}

	/**
	 * Returning false keeps the map's default marker behaviour, so it still opens the info window
	 * and centres the marker. The list is only scrolled to the matching row.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		for (int n = 0; n < _mapEvents.size(); n++) {
			RouteItem ri = _mapEvents.get(n);
			if (ri.getMarker() == marker) {
				if (_listViewRoute != null) {
					_listViewRoute.smoothScrollToPosition(n);
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Picks a string resource by level (High, Medium, anything else as low) and type, where any
	 * type other than acceleration or brake counts as a turn; for example Medium with Brake gives
	 * route_brake_medium.
	 */
	public static int getEventTitle(WarningLevel warningLevel, WarningType warningType) {
		return (warningLevel == WarningLevel.WarningLevelHigh)
				? ((warningType == WarningType.WarningTypeAcceleration) ? R.string.route_acceleration_high : ((warningType == WarningType.WarningTypeBrake) ? R.string.route_brake_high : R.string.route_turn_high))
				: ((warningLevel == WarningLevel.WarningLevelMedium)
					? ((warningType == WarningType.WarningTypeAcceleration) ? R.string.route_acceleration_medium : ((warningType == WarningType.WarningTypeBrake) ? R.string.route_brake_medium : R.string.route_turn_medium))
					: ((warningType == WarningType.WarningTypeAcceleration) ? R.string.route_acceleration_low : ((warningType == WarningType.WarningTypeBrake) ? R.string.route_brake_low : R.string.route_turn_low))
				);
	}

	/**
	 * High gives red, Medium gives orange, and every other level, None included, gives yellow.
	 */
	public static int getEventPin(WarningLevel warningLevel) {
		switch (warningLevel) {
			case WarningLevelHigh:
				return R.drawable.pin_map_red;

			case WarningLevelMedium:
				return R.drawable.pin_map_orange;

			default:
				return R.drawable.pin_map_yellow;
		}
	}

	/**
	 * Same level mapping as getEventPin, but returns colour resources.
	 */
	public static int getEventColor(WarningLevel warningLevel) {
		switch (warningLevel) {
			case WarningLevelHigh:
				return R.color.circles_high;

			case WarningLevelMedium:
				return R.color.circles_medium;

			default:
				return R.color.circles_low;
		}
	}

	/**
	 * Per-trip data cached between screens. bounds and polyline are set only together with
	 * hasPath.
	 */
	private class TripData {
		public Trip trip;
		public boolean hasPath;
		public PolylineOptions polyline;
		public LatLngBounds bounds;
		public final List<RouteItem> events = new ArrayList<>();
	}

	/**
	 * Asynchronous task to prepare trip data events and show them on the map.
	 */
	private class PrepareMapTask extends AsyncTask<Trip, Void, Void> {

		@Override
		protected Void doInBackground(Trip... params) {
			Trip trip = params[0];

			// check if we need to refresh data
			boolean reloadTripData;
			// Reloads when there is no cache, when the cached ids differ, or when both ids are 0
			// but the Trip objects differ. Two unsaved trips both have id 0, so they are told
			// apart by object identity.
			reloadTripData = ((_tripData == null) || (_tripData.trip == null) || (_tripData.trip.getId() == 0 && _tripData.trip != trip) || (_tripData.trip.getId() != trip.getId()));

			if (reloadTripData) {
				// create an object that will hold the data for multiple map tasks
				_tripData = new TripData();
				_tripData.trip = trip;

				// create path and read events
				createPath();
				createEvents();
			}

			return null;
		}

		/**
		 * Runs on the UI thread after loading. Map and list work happens here because views may
		 * only be touched on that thread.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// if we've changed fragment there is no point on going any further
			if (_fragment == null || !_fragment.isAdded()) {
				// The view may have been torn down while the files were read, and drawing then
				// would touch a detached fragment.
				return;
			}

			// continue only if we have a valid path
			if (canShow()) {
				// add path
				addPath();

				// add events
				addEvents();

				// fill list
				if (_listViewRoute != null && _mapEvents != null && !_mapEvents.isEmpty()) {
					// The adapter shares the _mapEvents list, so a row position equals a marker
					// index.
					_routeListAdapter = new RouteListAdapter(_fragment.getActivity(), _mapEvents);
					_listViewRoute.setAdapter(_routeListAdapter);
					_listViewRoute.setOnItemClickListener(RouteViewHelper.this);
				}
			}
		}
	}

	/**
	 * Uses the default info window frame and fills only its contents.
	 */
	class PopupAdapter implements GoogleMap.InfoWindowAdapter {
		LayoutInflater inflater = null;

		PopupAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null makes the map use its default window frame around getInfoContents.
			return (null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			View popup = inflater.inflate(R.layout.map_marker_popup, null);

			TextView tv = (TextView) popup.findViewById(R.id.title);
			tv.setText(marker.getTitle());

			tv = (TextView) popup.findViewById(R.id.snippet);
			tv.setText(marker.getSnippet());

			// Markers without a title, like the start and end flags, get null so the map's default
			// contents are used.
			if (marker.getTitle()==null || marker.getTitle().isEmpty()) {
				return null;
			}

			return (popup);
		}
	}
}
