/*
 * Provides the weekly activity log chart in two forms. execute returns an AChartEngine intent for
 * a stacked day-and-night bar chart over twelve fixed sample values. getView returns an embedded
 * stacked bar chart built from AchartEngineContext's weekly titles and data. Both colour the two
 * series with the day-sleep and night-sleep resource colours. getView lays the seven weekdays out
 * on x positions 2 to 8 within a range of 1 to 9, and passes the weekly chart type to the chart
 * factory.
 */
package com.WelveRel.BabyMat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.AchartEngineContext;
import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ActivityLogWeeklyBarChart extends AbstractChart {
	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getDesc() {
		return "";
	}

	public Intent execute(Context context) {
		String[] titles = new String[] {((String)context.getText(R.string.historyview_text_day)), 
				((String)context.getText(R.string.historyview_text_night))};
		
		List<double[]> values = new ArrayList<double[]>();		

		// Twelve values per series, matching the x range of 0.5 to 12.5 set below.
		values.add(new double[] { 1423, 1230, 1424, 1524, 1590, 1920, 2203, 2120, 1950, 1550, 1260, 1400 });
		values.add(new double[] { 523, 730, 924, 1054, 790, 920, 1203, 1120, 950, 1050, 1160, 1350 });
		
		int[] colors = new int[] { context.getResources().getColor(R.color.day_sleep), context.getResources().getColor(R.color.night_sleep) };
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		
		setChartSettings(renderer, "Weekly Sleeping log", "Week", "sleep time", 0.5, 12.5, 0, 2400, Color.GRAY,
				Color.LTGRAY);
		
		renderer.setDisplayChartValues(true);
		renderer.setXLabels(7);
		renderer.setYLabels(10);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		renderer.setPanEnabled(true, false);
		renderer.setZoomRate(1.1f);
		renderer.setBarSpacing(0.5);
		return ChartFactory.getBarChartIntent(context, buildBarDataset(titles, values), renderer,
				BarChart.Type.STACKED);
	}
	
	public GraphicalView getView(Context context, String title) {
		String[] titles = new String[] {((String)context.getText(R.string.historyview_text_day)), 
				((String)context.getText(R.string.historyview_text_night))};		
		List<double[]> values = new ArrayList<double[]>();		
		
		values.add(new double[] { 0, 1440, 1230, 1100, 1324, 1257, 800, 1400 });
		values.add(new double[] { 0, 523, 730, 924, 69, 550, 433, 453 });
		
		int[] colors = new int[] { context.getResources().getColor(R.color.day_sleep), context.getResources().getColor(R.color.night_sleep) };
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);	
		// The x range of 1 to 9 puts one edge position on each side of the weekday slots 2 to 8.
		// The y range of 0 to 1440, split by the 24 y labels set below, gives steps of 60.
		setChartSettings(renderer, " ", " ", " ", 1, 9, 0, 1440, Color.GRAY, Color.LTGRAY);
		
		renderer.setLabelsTextSize(AchartEngineContext.getInstance().getTextSizePixels(14));
		renderer.setLegendTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));
		renderer.setChartTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(24));
		renderer.setAxisTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(24));
		
		renderer.setDisplayChartValues(false);
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setMarginsColor(Color.BLACK);
		
		// Position 1 gets a blank label, and Sunday through Saturday then take positions 2 to 8.
		renderer.setTextLabel(1, " ");
		renderer.setTextLabel(2, context.getString(R.string.weekday_sun));
		renderer.setTextLabel(3, context.getString(R.string.weekday_mon));
		renderer.setTextLabel(4, context.getString(R.string.weekday_tue));
		renderer.setTextLabel(5, context.getString(R.string.weekday_wed));
		renderer.setTextLabel(6, context.getString(R.string.weekday_thu));
		renderer.setTextLabel(7, context.getString(R.string.weekday_fri));
		renderer.setTextLabel(8, context.getString(R.string.weekday_sat));

		// 9 x labels give one label per integer from 1 to 9.
		renderer.setXLabels(9);
		renderer.setYLabels(24);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		
		renderer.setShowLabels(false);
		renderer.setShowGrid(false);
		
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(false, false);
		
		renderer.setZoomRate(1f);
		renderer.setBarSpacing(0.5);
		
		// The black background set above is painted only when this flag is enabled.
		renderer.setApplyBackgroundColor(true);
		renderer.setTouchScrollEnable(false);
		
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		// The dataset is built at each call from AchartEngineContext's weekly titles and data.
		return ChartFactory.getActivityLogBarChartView(context, 
				buildBarDatasetWithDouble(AchartEngineContext.getInstance().getActivityLogWeeklyChartTitles(), AchartEngineContext.getInstance().getActivityLogWeeklyData()),
				renderer, BarChart.Type.STACKED, AchartEngineContext.ACTIVITYLOG_CHART_TYPE.ACTIVITYLOG_CHART_TYPE_WEEKLY);
	}
}
