/*
 * Full-screen line chart of trip global scores. The trips come either from a list handed over
 * through the static setTrips, which is used once and then cleared, or from
 * Persistence.getTripsByDate. The list is reversed and plotted with the point index on the x axis,
 * the score on a fixed 0–300 y axis, and formatted start dates as labels. A separate static
 * initGraph draws at most the first six trips into any given container with a supplied context,
 * without date labels. The lifecycle methods forward to the push manager and AdTracker and send
 * the chart view and close events.
 */
package com.dalnetix.drivesmart.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.view.Window;

import com.ad4screen.sdk.Tag;
import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@Tag(name="GraphicActivity")
public class GraphicActivity extends Activity {
    /**
     * Used only by the static initGraph as the maximum number of plotted points.
     */
    private static final int TRIPS_TO_SHOW = 6;
    private List<Trip> trips;
    /**
     * Static hand-off from the launching code: set it before starting the activity; onCreate
     * clears it, so a later launch without setTrips reloads from persistence.
     */
    private static List<Trip> _trips;



    public static void setTrips(ArrayList<Trip> trips) {
        _trips = trips;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Ad4PushManager.getAd4PushManager((Application)getApplication()).setA4S(this);
        AdTracker.trackEvent("trips_chart", "Full screen trips chart");
        AdTracker.onActivityCreated( this );

		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("My_profile::::Driving_score_evolution",
				"Mi_perfil::::Evolucion_puntuacion_conduccion",
				"session_detail_graph");

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_graphic);
        ViewGroup graphic = (ViewGroup) findViewById(R.id.graphicView);

        if (_trips == null) {
            // This empty list is replaced at once by the persisted trips.
            trips = new ArrayList<Trip>();
            trips = Persistence.getTripsByDate();
        } else {
            trips = _trips;
            _trips = null;
        }

        // Reverses in place, so a list passed through setTrips is also reversed for the caller
        // that still holds it.
        Collections.reverse(trips);

        initGraph(trips, graphic);
    }



	@Override
	protected void onResume() {
        super.onResume();
        Ad4PushManager.getAd4PushManager((Application) getApplication()).onResume(this);
    }



    @Override
	protected void onPause() {
		super.onPause();
        Ad4PushManager.getAd4PushManager((Application)getApplication()).stopActivity(this);
	}



    @Override
    protected void onStart() {
        AdTracker.onActivityStart( this );
        super.onStart();
    }



    @Override
    protected void onStop() {
        AdTracker.onActivityStop( this );

		ZentaTixCTagManager.sharedTCDemoTagManager().executeEvent("Action",
				"My_profile::::Driving_score_evolution--Close_button",
				"Mi_perfil::::Evolucion_puntuacion_conduccion--Boton_cerrar",
				"session_detail_graph_close");
        super.onStop();
    }



	/**
	 * Plots the trips in the order given, with no reversal, and only the first min(size, 6). For
	 * example, 10 trips give points 0–5 from trips 0–5, and an empty list gives an empty series.
	 * The number of horizontal labels matches the number of points.
	 */
	public static void initGraph(List<Trip> trips, ViewGroup graphic, Context context) {
		List<Trip> tripsAux = new ArrayList<>();
		int limit;

		if(trips.size() > TRIPS_TO_SHOW){
			limit = TRIPS_TO_SHOW ;
		} else {
			limit = trips.size();
		}

		for( int i = 0; i < limit; i++){
			tripsAux.add(trips.get(i));
		}
		// The array length equals limit, so each slot is filled by the loop below.
		GraphViewData[] data = new GraphViewData[limit];

		for (int i = 0; i < limit; i++) {
			// The int cast drops any fraction, so a score of 187.9 would plot as 187.
			data[i] = new GraphViewData(i, (int) tripsAux.get(i).getScoreGlobal());
		}

		GraphViewSeries graph = new GraphViewSeries("", new GraphViewSeriesStyle(Color.WHITE, 3), data);
		GraphView builtGraph = new LineGraphView(context, "Profile");

		// The labels run from top to bottom, matching the fixed 300-to-0 bounds set next.
		builtGraph.setVerticalLabels(new String[]{ String.format("%d", 300),
				String.format("%d", 200),
				String.format("%d", 100),
				String.format("%d", 0) });

		builtGraph.setManualYAxisBounds(300.0, 0.0);
		builtGraph.addSeries(graph);
		builtGraph.getGraphViewStyle().setGridColor(Color.WHITE);
		builtGraph.getGraphViewStyle().setHorizontalLabelsColor( context.getResources().getColor(R.color.blue));
		builtGraph.getGraphViewStyle().setVerticalLabelsColor(context.getResources().getColor(R.color.text_white));
		// The label size scales with the display width; for example, a width of 720 gives a size
		// of 30.
		builtGraph.getGraphViewStyle().setTextSize(Application.displayWidth / 24);
		builtGraph.getGraphViewStyle().setNumHorizontalLabels(limit);
		graphic.addView(builtGraph);
	}



    private void initGraph(List<Trip> trips, ViewGroup graphic) {
        // data and horizontalData are parallel: index i holds trip i's score and its formatted
        // start date.
        GraphViewData[] data = new GraphViewData[trips.size()];
        String[] horizontalData = new String[trips.size()];

        for (int i = 0; i < trips.size(); i++) {
            data[i] = new GraphViewData(i, (int) trips.get(i).getScoreGlobal());
            horizontalData[i] = formatDate(trips.get(i).getStartDate());
        }

        GraphViewSeries graph = new GraphViewSeries("", new GraphViewSeriesStyle(Color.WHITE, 3), data);
        GraphView builtGraph = new LineGraphView(this, "");

        builtGraph.setVerticalLabels(new String[]{ String.format("%d", 300),
                String.format("%d", 200),
                String.format("%d", 100),
                String.format("%d", 0) });

        builtGraph.setManualYAxisBounds(300.0, 0.0);
        builtGraph.setHorizontalLabels(horizontalData);
        builtGraph.addSeries(graph);
        builtGraph.getGraphViewStyle().setGridColor(Color.WHITE);
        builtGraph.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.blue));
        builtGraph.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.text_white));
        builtGraph.getGraphViewStyle().setTextSize(Application.displayWidth / 24);

        // With six or more trips, a scrollable window six units wide starting at index 0 is shown;
        // fewer trips fit without scrolling.
        if (trips.size() >= 6) {
            builtGraph.setViewPort(0, 6);
            builtGraph.setScrollable(true);
        }

        graphic.addView(builtGraph);
    }



    private String formatDate(Date date) {
        // The date pattern comes from the graph_date_format string resource.
        return (String) DateFormat.format(getString(R.string.graph_date_format), date);
    }
}
