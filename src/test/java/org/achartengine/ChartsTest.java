/*
 * Fills the shared AchartEngineContext with log spans, renders the app's day, week, month and
 * breath-wave charts into bitmaps, and checks pixel colours. Each checked pixel is placed from the
 * chart's axis range and margins, so changing a margin, range or colour moves the expected points.
 * The last test opens the wave full screen in GraphicalActivity.
 */
package org.achartengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.WelveRel.BabyMat.ActivityLogDayBarChart;
import com.WelveRel.BabyMat.ActivityLogMonthlyBarChart;
import com.WelveRel.BabyMat.ActivityLogWeeklyBarChart;
import com.WelveRel.BabyMat.AppContext;
import com.WelveRel.BabyMat.BreathScopeChart;
import com.WelveRel.BabyMat.FreshProcess;
import com.WelveRel.BabyMat.R;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYAnimationChart;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
	@Rule
	public final FreshProcess process = new FreshProcess();
	private Context context;
	private AchartEngineContext charts;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// AppContext is given the application before the chart singleton is fetched, and the
		// charts read colours through it.
		AppContext.getInstance().setContext(context);
		charts = AchartEngineContext.getInstance();
	}

	/**
	 * A view that is not in a window has no size until it is measured and laid out, so both steps
	 * come before drawing into the bitmap.
	 */
	private Bitmap draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private int color(int id) {
		return context.getResources().getColor(id);
	}

	@Test
	public void dayChartDrawsEachSpanInItsColourOnTheTimeline() {
		// The day window runs from minute 480 to minute 1200, that is 08:00 to 20:00, and decides
		// whether a sleep span is drawn as night or day sleep.
		charts.setDaytimeStartMins(480);
		charts.setDaytimeEndMins(1200);
		charts.addNotSleepingLogData(0, 60);
		charts.addNotSleepingLogData(1300, 1440);
		charts.addSleepingLogData(100, 200);
		charts.addSleepingLogData(600, 700);
		charts.addMovingLogData(800, 820);
		// 800 x 400 with margins top 20, left 50, bottom 0, right 50: minute m is at 50 + m * 700 / 1440,
		// and the bar runs across 2..4 of 0..5, y 172..324
		Bitmap day = draw(new ActivityLogDayBarChart().getView(context, " "), 800, 400);
		// x 123 is minute (123−50)×1440/700 ≈ 150, inside the 100..200 sleep before 08:00, so it
		// is night sleep. x 365 is about minute 648, inside 600..700 during the day, so it is day
		// sleep.
		assertEquals(color(R.color.night_sleep), day.getPixel(123, 248));
		assertEquals(color(R.color.day_sleep), day.getPixel(365, 248));
		assertEquals(color(R.color.moving), day.getPixel(443, 248));
		// x 443 is about minute 808, inside the moving span. x 560 is about minute 1049, inside
		// none of the added spans, and the absence colour is expected there.
		assertEquals(color(R.color.absence), day.getPixel(560, 248));
		// y 120 and y 360 lie above and below the 172..324 bar, so only the background shows.
		assertEquals(Color.BLACK, day.getPixel(365, 120));
		assertEquals(Color.BLACK, day.getPixel(365, 360));
	}

	@Test
	public void weekAndMonthChartsDrawNightOverTheDaysTotal() {
		charts.addWeeklySleepingLogData(480, 240);
		charts.addWeeklySleepingLogData(0, 0);
		// x 1..9 over 30..780, y 0..1440 over 390..20: Sunday's bar at x 2, Monday's at x 3
		Bitmap week = draw(new ActivityLogWeeklyBarChart().getView(context, " "), 800, 400);
		// Each y maps to minutes as (390−y)×1440/370, so y 360, 250 and 150 are about 117, 545 and
		// 934 minutes. The expected colours are night sleep, then day sleep, then background.
		assertEquals(color(R.color.night_sleep), week.getPixel(124, 360));
		assertEquals(color(R.color.day_sleep), week.getPixel(124, 250));
		assertEquals(Color.BLACK, week.getPixel(124, 150));
		// x 218 is Monday, whose (0, 0) entry draws no bar.
		assertEquals(Color.BLACK, week.getPixel(218, 360));

		charts.addMonthlySleepingLogData(0, 0);
		charts.addMonthlySleepingLogData(700, 700);
		// x 1..34 over 30..780: day 2 at x 3
		Bitmap month = draw(new ActivityLogMonthlyBarChart().getView(context, " "), 800, 400);
		// x 75 is 30 + 2×750/33, the bar for day 2, which holds the (700, 700) entry.
		assertEquals(color(R.color.night_sleep), month.getPixel(75, 300));
		assertEquals(color(R.color.day_sleep), month.getPixel(75, 100));
		// x 52 is just left of day 1's tick, where the (0, 0) entry draws nothing.
		assertEquals(Color.BLACK, month.getPixel(52, 300));
	}

	@Test
	public void waveKeepsTheNewestThousandPointsAndScrolls() {
		XYAnimationChart wave = (XYAnimationChart) new BreathScopeChart().execute(context).getSerializableExtra("chart");
		// The chart comes out of the intent extra with whatever data execute left in it, so it is
		// cleared first.
		wave.clearDataset();
		// 1200 points 5 ms apart: the first 200, high, no longer fit; the rest are low
		for (int i = 0; i < 1200; i++) {
			wave.addSeriesValue(i * 5, i < 200 ? 60000 : 10000);
		}
		Bitmap bitmap = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
		// margins sized to the 13 px labels, top 20, left 41, bottom 19, right 20: x 0..10000 over 41..980,
		// y 0..70000 over 681..20
		wave.draw(new Canvas(bitmap), 0, 0, 1000, 700, new Paint());
		// The kept points start at 1000 ms. x 300 is (300−41)×10000/939 ≈ 2758 ms, and the value
		// 10000 plots at y 681 − 10000×661/70000 ≈ 586.
		assertEquals(Color.GREEN, bitmap.getPixel(300, 586));
		// (60, 114) is about 202 ms at value 60000, where a dropped early point would have drawn.
		assertNotEquals(Color.GREEN, bitmap.getPixel(60, 114));

		// points on to 15000 ms: the X range now ends there, so x 300 shows 7758 ms
		for (int x = 6000; x <= 15000; x += 10) {
			wave.addSeriesValue(x, 30000);
		}
		bitmap.eraseColor(Color.BLACK);
		wave.draw(new Canvas(bitmap), 0, 0, 1000, 700, new Paint());
		assertNotEquals(Color.GREEN, bitmap.getPixel(300, 586));
		// 30000 now plots at y 681 − 30000×661/70000 ≈ 397, the value in force at 7758 ms.
		assertEquals(Color.GREEN, bitmap.getPixel(300, 397));
	}

	@Test
	public void aStartedFullScreenWaveTakesAChartWithoutATitle() {
		// The title extra is cleared so that GraphicalActivity starts with a chart that has no
		// title.
		Intent intent = new BreathScopeChart().execute(context).putExtra("title", (String) null);
		GraphicalActivity full = Robolectric.buildActivity(GraphicalActivity.class, intent).setup().get();
		full.createGraphicalChart((AbstractChart) intent.getSerializableExtra("chart"), null);
		assertTrue(charts.isChartCreated());
	}
}
