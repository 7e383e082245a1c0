/*
 * Seeds diary entries at chosen times of the current month, launches the diary, and checks what
 * the Stats graphs and the Analysis tab draw from them. seed stores each entry through App.seed,
 * at builds times from the one captured now, and points flattens a graph series into
 * "millis=value" strings so whole series compare with assertEquals. Every test seeds its entries
 * before App.launch, and the deletion check shows the chart and graphs rebuilt from the entries
 * that remain.
 */
package com.selvanex.bodyweightdiary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 7: the Stats graphs and the Analysis tab. */
@RunWith(RobolectricTestRunner.class)
public class GraphsTest {
    /**
     * Graph views in the order of the four menuBd tabs; the first test expects only the graph at
     * the selected tab's index to be shown.
     */
    private static final int[] GRAPHS = {R.id.diag, R.id.diaga, R.id.diagb, R.id.diagc};
    /**
     * Captured once per test instance, so every at() call and expected value shares one month and
     * year even if the clock passes midnight during the run.
     */
    private final Calendar now = Calendar.getInstance();

    /** Stores an entry made at the time c, as aenta does. */
    private static void seed(int id, Calendar c, String kg, String lb, String bmi) {
        // Formats the date on a 12-hour clock with an AM/PM marker, while the month goes in as
        // Calendar's zero-based value and the hour on the 24-hour clock.
        App.seed(new SimpleDateFormat("dd/MM/yyy hh:mm:ss aa").format(c.getTime()), kg, lb, bmi,
                String.valueOf(id), "", String.valueOf(c.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(c.get(Calendar.MONTH)), String.valueOf(c.get(Calendar.YEAR)),
                String.valueOf(c.get(Calendar.HOUR_OF_DAY)));
    }

    /**
     * Copies now and moves it to the given day and time of the current month; seconds and millis
     * are zeroed so the result matches the bucket starts the graphs plot. A day past the month's
     * end, such as today + 1, rolls into the next month because Calendar is lenient.
     */
    private Calendar at(int day, int hour, int minute) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Reads every value of the series at the given index over an unbounded x range and renders
     * each as x cut to long millis, "=", then y as a float, so 81.0 becomes "81.0".
     */
    private static List<String> points(GraphView graph, int series) {
        List<String> points = new ArrayList<>();
        Iterator<? extends DataPointInterface> values = ((Series<?>) graph.getSeries().get(series))
                .getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        while (values.hasNext()) {
            DataPointInterface p = values.next();
            points.add((long) p.getX() + "=" + (float) p.getY());
        }
        return points;
    }

    private static TabLayout.Tab tab(LogDiaryActivity activity, int bar, int position) {
        return ((TabLayout) activity.findViewById(bar)).getTabAt(position);
    }

    @Test
    public void eachGraphTabShowsTheAveragesOfItsBuckets() {
        int today = now.get(Calendar.DAY_OF_MONTH);
        // On the 1st there is no earlier day, so the other entry goes on the 2nd, after today's;
        // on any other day it goes on the 1st, before today.
        int other = today == 1 ? 2 : 1;
        // Ids follow time order either way, so the other day's entry takes id 1 when it is earlier
        // and id 5 when it is later.
        if (other < today)
            seed(1, at(other, 12, 0), "70.0", "154.3", "22.9");
        seed(2, at(today, 8, 10), "80.0", "176.4", "26.1");
        seed(3, at(today, 8, 40), "82.0", "180.8", "26.8");
        seed(4, at(today, 9, 20), "90.0", "198.4", "29.4");
        if (other > today)
            seed(5, at(other, 12, 0), "70.0", "154.3", "22.9");
        LogDiaryActivity activity = App.launch();
        // Opens the second top tab, the Stats graphs.
        App.tap(tab(activity, R.id.menuBard, 1).view);

        long hour8 = at(today, 8, 0).getTimeInMillis(), hour9 = at(today, 9, 0).getTimeInMillis();
        long day = at(today, 0, 0).getTimeInMillis(), otherDay = at(other, 0, 0).getTimeInMillis();
        // Daily averages: today's (80 + 82 + 90) / 3 = 84.0 and the other day's single 70.0,
        // listed in time order.
        List<String> days = other < today ? Arrays.asList(otherDay + "=70.0", day + "=84.0")
                : Arrays.asList(day + "=84.0", otherDay + "=70.0");
        // Per tab: hourly buckets give (80 + 82) / 2 = 81.0 at 8:00 and 90.0 at 9:00; tab 2 puts
        // all four entries at the 1st of the month, (70 + 80 + 82 + 90) / 4 = 80.5; tab 3 expects
        // the same points as the daily tab.
        List<List<String>> expected = Arrays.asList(Arrays.asList(hour8 + "=81.0", hour9 + "=90.0"),
                days, Arrays.asList(at(1, 0, 0).getTimeInMillis() + "=80.5"), days);
        for (int type = 0; type < 4; type++) {
            App.tap(tab(activity, R.id.menuBd, type).view);
            for (int g = 0; g < 4; g++)
                assertEquals(g == type, activity.findViewById(GRAPHS[g]).isShown());
            GraphView graph = activity.findViewById(GRAPHS[type]);
            // Each graph carries three series; only the first, the kg values, is compared here.
            assertEquals(3, graph.getSeries().size());
            assertEquals(expected.get(type), points(graph, 0));
        }
        GraphView hours = activity.findViewById(R.id.diag);
        // Series 1 holds the lb values: (176.4 + 180.8) / 2 = 178.6 at 8:00 and 198.4 at 9:00.
        assertEquals(Arrays.asList(hour8 + "=178.6", hour9 + "=198.4"), points(hours, 1));
        // The hourly graph's x range spans exactly today, from midnight to the next midnight.
        assertEquals(day, (long) hours.getViewport().getMinX(false));
        assertEquals(at(today + 1, 0, 0).getTimeInMillis(), (long) hours.getViewport().getMaxX(false));

        // a tap on the kg point of 8 o'clock toasts its value (each line toasts its nearest point)
        App.tap(tab(activity, R.id.menuBd, 0).view);
        // Draws once into an offscreen bitmap so the graph has had a draw pass before its viewport
        // and content bounds are read below.
        hours.draw(new Canvas(Bitmap.createBitmap(hours.getWidth(), hours.getHeight(), Bitmap.Config.ARGB_8888)));
        Viewport v = hours.getViewport();
        // Maps 8:00 linearly from the viewport's x range onto the content width.
        float x = hours.getGraphContentLeft() + (float) ((hour8 - v.getMinX(false))
                / (v.getMaxX(false) - v.getMinX(false))) * hours.getGraphContentWidth();
        // Screen y grows downward, so the kg value 81 is measured down from the viewport's top,
        // maxY.
        float y = hours.getGraphContentTop() + (float) ((v.getMaxY(false) - 81)
                / (v.getMaxY(false) - v.getMinY(false))) * hours.getGraphContentHeight();
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make the tap.
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.idle();
        // The toast shows 81 with no decimal part.
        assertTrue(ShadowToast.showedToast("kg: 81"));
    }

    @Test
    public void aJanuaryEntryIsDrawnOnTheFirstDayOfTheYear() {
        // Starts from at(1, 10, 0) and moves it to 15 January of the current year, a mid-month
        // entry whose point on the third graph is expected at 1 January, 00:00.
        Calendar january = at(1, 10, 0);
        january.set(Calendar.DAY_OF_MONTH, 15);
        january.set(Calendar.MONTH, Calendar.JANUARY);
        seed(1, january, "80.0", "176.4", "26.1");
        LogDiaryActivity activity = App.launch();
        App.tap(tab(activity, R.id.menuBard, 1).view);
        App.tap(tab(activity, R.id.menuBd, 0).view);
        App.tap(tab(activity, R.id.menuBd, 2).view);
        GraphView year = activity.findViewById(R.id.diagb);
        // Moving the same Calendar to day 1 at hour 0 (minutes are already 0) gives the expected x
        // for both the point and the viewport's minimum.
        january.set(Calendar.DAY_OF_MONTH, 1);
        january.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals(Arrays.asList(january.getTimeInMillis() + "=80.0"), points(year, 0));
        assertEquals(january.getTimeInMillis(), (long) year.getViewport().getMinX(false));
    }

    @Test
    public void analysisShowsTheAveragesAndTheCountsUnderAndOver30() {
        // All three entries fall on the 1st; BMIs 19.6 and 26.1 are under 30 and 32.7 is over.
        seed(1, at(1, 8, 0), "60.0", "132.3", "19.6");
        seed(2, at(1, 9, 0), "80.0", "176.4", "26.1");
        seed(3, at(1, 10, 0), "100.0", "220.5", "32.7");
        LogDiaryActivity activity = App.launch();
        App.tap(tab(activity, R.id.menuBard, 2).view);
        // Averages: (60 + 80 + 100) / 3 = 80.0 kg and (132.3 + 176.4 + 220.5) / 3 = 176.4 lb.
        assertEquals("80.0", ((TextView) activity.findViewById(R.id.syspbtext)).getText().toString());
        assertEquals("176.4", ((TextView) activity.findViewById(R.id.diapbtext)).getText().toString());
        // The progress bars hold the averages as ints, so 176.4 shows as 176.
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.syspb)).getProgress());
        assertEquals(176, ((ProgressBar) activity.findViewById(R.id.diapb)).getProgress());
        GraphView bars = activity.findViewById(R.id.bargraph);
        // The bars at x 0 and 2 count the two entries under 30, and the bars at x 1 and 3 count
        // the one over 30.
        assertEquals(Arrays.asList("0=2.0", "1=1.0", "2=2.0", "3=1.0"), points(bars, 0));

        // The second menuBdc tab hides statLa and shows infoLa.
        App.tap(tab(activity, R.id.menuBdc, 1).view);
        assertEquals(View.GONE, activity.findViewById(R.id.statLa).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoLa).getVisibility());
        App.tap(tab(activity, R.id.menuBdc, 0).view);

        // deleting the entry over 30 rebuilds the chart and the graphs
        App.tap(tab(activity, R.id.menuBard, 0).view);
        ((LinearLayout) activity.findViewById(R.id.table)).getChildAt(0).performLongClick();
        // Row 0 is the 10:00 entry, the one over 30; the positive button confirms the delete and
        // App.idle lets it finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        App.idle();
        App.tap(tab(activity, R.id.menuBard, 2).view);
        // Remaining average: (60 + 80) / 2 = 70.0.
        assertEquals("70.0", ((TextView) activity.findViewById(R.id.syspbtext)).getText().toString());
        // With no entry over 30 left, those bars are plotted at 0.02 rather than 0.
        assertEquals(Arrays.asList("0=2.0", "1=0.02", "2=2.0", "3=0.02"), points(bars, 0));
        App.tap(tab(activity, R.id.menuBard, 1).view);
        App.tap(tab(activity, R.id.menuBd, 3).view);
        // Both remaining entries fall on the 1st, so the last graph holds one point of 70.0.
        assertEquals(Arrays.asList(at(1, 0, 0).getTimeInMillis() + "=70.0"),
                points((GraphView) activity.findViewById(R.id.diagc), 0));
    }
}
