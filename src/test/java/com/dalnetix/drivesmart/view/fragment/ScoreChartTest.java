/*
 * Checks the score-evolution chart opened from the profile. Three stored trips are shown through
 * ProfileFragment, and the chart button's intent is replayed into a newly built GraphicActivity.
 * The plotted points and labels are then read from GraphView's private fields by reflection.
 * Native graphics let Screens.share count the white line and the dark frame.
 */
package com.dalnetix.drivesmart.view.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.GraphicActivity;
import com.dalnetix.drivesmart.model.Trip;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreChartTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field, as GraphView and GraphViewSeries are here.
     */
    private static Object field(Class<?> type, Object of, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileChartOpensOnePointPerTripOldestFirst() throws Exception {
        // Part scores sum to the plotted score: 40+40+40 = 120, 90×3 = 270 and 60×3 = 180. The
        // chart must list them in the order the trips were created with 5, 3 and 1.
        Trip oldest = TripFixtures.stored(5, 40, 40, 40, 3000);
        TripFixtures.stored(3, 90, 90, 90, 3000);
        TripFixtures.stored(1, 60, 60, 60, 3000);
        TripFixtures.logIn();
        MainActivity activity = TripFixtures.show(new ProfileFragment());

        activity.findViewById(R.id.scoreEvolution).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphicActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the chart activity is built and set up
        // here with that intent.
        GraphicActivity chart = Robolectric.buildActivity(GraphicActivity.class, intent).setup().get();

        // The GraphView is the first child of the graphicView container.
        GraphView graph = (GraphView) ((ViewGroup) chart.findViewById(R.id.graphicView)).getChildAt(0);
        @SuppressWarnings("unchecked")
        GraphViewSeries series = ((List<GraphViewSeries>) field(GraphView.class, graph, "series")).get(0);
        GraphView.GraphViewData[] points = (GraphView.GraphViewData[]) field(GraphViewSeries.class, series, "values");
        double[] scores = new double[points.length];
        for (int i = 0; i < points.length; i++) {
            scores[i] = points[i].valueY;
        }
        // A delta of 0 requires exact scores, in oldest-first order.
        assertArrayEquals(new double[] { 120, 270, 180 }, scores, 0);
        String[] dates = (String[]) field(GraphView.class, graph, "horizontalLabels");
        // The first horizontal label must be the start date of the trip created with 5, formatted
        // with the app's graph date format.
        assertEquals(DateFormat.format(chart.getString(R.string.graph_date_format), oldest.getStartDate()).toString(), dates[0]);
        // The white line and grid on the dark frame.
        View frame = chart.findViewById(R.id.graphicView);
        assertTrue(Screens.share(frame, R.color.text_white) > 0.001);
        assertTrue(Screens.share(frame, R.color.grey_dark) > 0.5);
    }
}
