/*
 * Builds the embedded chart view for one day's activity log as a stacked bar chart drawn in four
 * colours taken from resources. getView sets up an AChartEngine renderer for a fixed black chart
 * with no zoom, axes, grid or legend. It passes that renderer, with a dataset built from the log
 * data held by AchartEngineContext, to the stacked bar chart factory. execute returns null, so no
 * standalone chart intent is offered.
 */
package com.WelveRel.BabyMat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;

import org.achartengine.AchartEngineContext;
import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ActivityLogDayBarChart extends AbstractChart {
	@Override
	public String getName() {
		return "ActivityLog horizontal bar chart";
	}

	@Override
	public String getDesc() {
		return "the bar chart for baby ActivityLog";
	}
	public GraphicalView getView(Context context, String title) {
		Resources res = AppContext.getInstance().getContext().getResources();
		int[] BarChartcolors = new int[] { 
				res.getColor(R.color.absence),
				res.getColor(R.color.day_sleep), 
				res.getColor(R.color.night_sleep),
				res.getColor(R.color.moving)};

		// AChartEngine margins in the order top, left, bottom, right.
		int[] margins = new int[]{20, 50, 0, 50};
		XYMultipleSeriesRenderer renderer = buildContinuousBarRenderer(BarChartcolors);
		
		//set and apply renderer style
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);
			
		renderer.setXLabels(2);
		// With the value range running from 0 to 1440, 144 labels give one label every 10 units.
		renderer.setYLabels(144);
		
		renderer.setTextLabel(1, " ");
		renderer.setLabelsTextSize(AchartEngineContext.getInstance().getTextSizePixels(8));
		renderer.setLegendTextSize(AchartEngineContext.getInstance().getTextSizePixels(8));
		renderer.setChartTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));
		renderer.setAxisTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));
		
		renderer.setZoomRate(1f);
		renderer.setMaxZoomMultiple(1);
		
		renderer.setPanEnabled(false, true);		
		renderer.setDisplayChartValues(false);
		
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setMarginsColor(Color.BLACK);
		renderer.setApplyBackgroundColor(true);
		
		renderer.setShowAxes(false);
		renderer.setShowGrid(false);
		renderer.setZoomEnabled(false, false);
		
		renderer.setMargins(margins);
		
		renderer.setTouchScrollEnable(false);
		renderer.setShowLegend(false);

		//set up axis parameter
		setChartSettings(renderer, title, " ", " ", 0, 5, 0, 1440, Color.GRAY, Color.LTGRAY);
		
		// The continuous dataset is built at call time from AchartEngineContext, so each call
		// reflects the log data held there at that moment.
		return ChartFactory.getActivityLogStackedBarChartView(context, 
				buildContinuousBarDataset(AchartEngineContext.getInstance().getActivityLogDayChartTitles(), 
						AchartEngineContext.getInstance().getActivityLogData(), 2, 2), 
						renderer);
		
	}
	@Override
	public Intent execute(Context context) {
		return null;
	}
}
