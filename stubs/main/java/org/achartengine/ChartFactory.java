/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.chart.ActivityLogBarChart;
import org.achartengine.chart.ActivityLogStackedBarChart;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.XYAnimationChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYWavePathDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds the charts and the views or intents that show them. The history charts are registered
 * with AchartEngineContext, through which the Log screen refreshes them.
 */
public class ChartFactory {
	private static final String CHART = "chart";
	private static final String TITLE = "title";

	public static GraphicalView getActivityLogStackedBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		ActivityLogStackedBarChart chart = new ActivityLogStackedBarChart(dataset, renderer);
		AchartEngineContext.getInstance().setActivityStackedBarChart(chart);
		return new GraphicalView(context, chart);
	}

	public static GraphicalView getActivityLogBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type, AchartEngineContext.ACTIVITYLOG_CHART_TYPE chartType) {
		ActivityLogBarChart chart = new ActivityLogBarChart(dataset, renderer, type);
		if (chartType == AchartEngineContext.ACTIVITYLOG_CHART_TYPE.ACTIVITYLOG_CHART_TYPE_WEEKLY) {
			AchartEngineContext.getInstance().setActivityLogWeeklyChart(chart);
		} else if (chartType == AchartEngineContext.ACTIVITYLOG_CHART_TYPE.ACTIVITYLOG_CHART_TYPE_MONTHLY) {
			AchartEngineContext.getInstance().setActivityLogMonthlyChart(chart);
		}
		return new GraphicalView(context, chart);
	}

	public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		// AChartEngine throws IllegalArgumentException when the dataset or renderer is null or
		// their series counts differ, and it also adds a title extra. This stub checks nothing and
		// adds no title.
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(CHART, new ActivityLogBarChart(dataset, renderer, type));
		return intent;
	}

	public static Intent getWaveChartIntent(Context context, XYWavePathDataset dataset,
			XYMultipleSeriesRenderer renderer, String format, String title) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(CHART, new XYAnimationChart(dataset, renderer, format));
		intent.putExtra(TITLE, title);
		return intent;
	}

	public static AnimateView getWaveChartView(Context context, XYWavePathDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new AnimateView(context, new XYAnimationChart(dataset, renderer, format), null);
	}
}
