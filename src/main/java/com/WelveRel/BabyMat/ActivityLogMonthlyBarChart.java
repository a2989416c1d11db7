/*
 * Provides the monthly activity log chart in two forms. execute returns an AChartEngine intent for
 * a stacked day-and-night bar chart over twelve fixed sample values. getView returns an embedded
 * stacked bar chart whose data comes from AchartEngineContext's monthly titles and data. Both
 * colour the two series with the day-sleep and night-sleep resource colours. getView lays out one
 * slot per day of the month on an x range of 1 to 34, with text labels at integer positions, and
 * passes the monthly chart type to the chart factory.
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

public class ActivityLogMonthlyBarChart extends AbstractChart {
	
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
		
		// The x axis spans 0.5 to 12.5 and the y axis spans 0 to 2400.
		setChartSettings(renderer, "Monthly Sleeping log", "Month", "sleep time", 0.5, 12.5, 0, 2400, Color.GRAY,
				Color.LTGRAY);
		
		renderer.setDisplayChartValues(true);
		renderer.setXLabels(24);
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
		
		values.add(new double[] { 0, 1423, 1230, 1424, 1524, 1590, 1920, 2203, 2120, 1950, 1550, 1423, 1230, 1424, 1524, 1590, 1920, 2203, 2120, 1950, 1550, 1423, 1230, 1424, 1524, 1590, 1920, 2203, 2120, 1950, 1550, 1260, 1400 });
		values.add(new double[] { 0, 523, 730, 924, 1054, 790, 920, 1203, 1120, 950, 1050, 523, 730, 924, 1054, 790, 920, 1203, 1120, 950, 1050, 523, 730, 924, 1054, 790, 920, 1203, 1120, 950, 1050, 1160, 1350 });
		
		int[] colors = new int[] { context.getResources().getColor(R.color.day_sleep), context.getResources().getColor(R.color.night_sleep) };
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		
		// The x range of 1 to 34 leaves edge positions around the day slots. The y range of 0 to
		// 1440, split by the 24 y labels set below, gives steps of 60.
		setChartSettings(renderer, "", " ", " ", 1, 34, 0, 1440, Color.GRAY,
				Color.LTGRAY);
		
		renderer.setLabelsTextSize(AchartEngineContext.getInstance().getTextSizePixels(14));
		renderer.setLegendTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));
		renderer.setChartTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));
		renderer.setAxisTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));
		
		// day labels 1..31 sit at x positions 2..32
		renderer.setTextLabel(1, " ");
		// A loop bound of 31 gives one label for every day a month can have.
		for(int idx = 1; idx <= 31; idx++) {
		    renderer.setTextLabel((idx + 1), Integer.toString(idx));
		}
		renderer.setTextLabel(32, " ");
		renderer.setTextLabel(33, "");
		
		renderer.setDisplayChartValues(false);
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setMarginsColor(Color.BLACK);
		// The black background set above is painted only when this flag is enabled.
		renderer.setApplyBackgroundColor(true);

		// 34 x labels give one label per unit across the 1 to 34 range.
		renderer.setXLabels(34);
		renderer.setYLabels(24);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(false, false);
		
		renderer.setShowGrid(false);
		renderer.setShowLabels(false);
		
		renderer.setZoomRate(1f);
		renderer.setBarSpacing(0.5);
		
		renderer.setTouchScrollEnable(false);
		
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);

		// The dataset is built at call time from AchartEngineContext's monthly titles and data.
		return ChartFactory.getActivityLogBarChartView(context, 
				buildBarDatasetWithDouble(AchartEngineContext.getInstance().getActivityLogMonthlyChartTitles(), AchartEngineContext.getInstance().getActivityLogMonthlyData()), 
				renderer, BarChart.Type.STACKED, AchartEngineContext.ACTIVITYLOG_CHART_TYPE.ACTIVITYLOG_CHART_TYPE_MONTHLY);
	}
}
