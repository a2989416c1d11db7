/*
 * Builds a single green breath-wave chart with the achartengine library. It returns either a
 * launch intent with fixed sample data or an embeddable AnimateView with an empty series. Both
 * paths use helpers inherited from AbstractChart to make the renderer and the wave dataset. Both
 * then apply the same axis ranges, label counts, text sizes and pan/zoom settings before handing
 * everything to ChartFactory.
 */
package com.WelveRel.BabyMat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.AchartEngineContext;
import org.achartengine.AnimateView;
import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BreathScopeChart extends AbstractChart {
	
	/**
	 * Returns the chart name.
	 * 
	 * @return the chart name
	 */
	public String getName() {
		return "Mobile Baby BreathScope";
	}

	/**
	 * Returns the chart description.
	 * 
	 * @return the chart description
	 */
	public String getDesc() {
		return "Mobile Baby BreathScope ...";
	}
	/**
	 * titles, colors and styles each hold one entry, giving exactly one series; these arrays and
	 * the xValues/values lists must stay the same length.
	 */
	public Intent execute(Context context) {
		String[] titles = new String[] { " " };
		List<double[]> xValues= new ArrayList<double[]>();
		List<double[]> values = new ArrayList<double[]>();

		// Ten x points from 0 to 1800 in steps of 200 pair one-to-one with the ten y values below.
		// The y values are all equal, so the chart is a flat line at 54800.
		double[] xSeries=new double[]{0d,200d,400d,600d,800d,1000d,1200d,1400d,1600d,1800d};
		xValues.add(xSeries);
		
		double[] ySeries=new double[]{54800d,54800d,54800d,54800d,54800d,54800d,54800d,54800d,54800d,54800d};
		values.add(ySeries);

		int[] colors = new int[] { Color.GREEN};
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT};

		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);

		setChartSettings(renderer, " ", "", "", 0, AchartEngineContext.X_DEFAULT_MAX_RANGE, 0, AchartEngineContext.Y_DEFAULT_MAX_RANGE, Color.LTGRAY, Color.LTGRAY);

		renderer.setYLabels(10);
		renderer.setXLabels(10);

		renderer.setLabelsTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));

		renderer.setGridColor(Color.GRAY);

		// Panning works along x only; zoom steps by a factor of 1.5 and is capped at a multiple of
		// 3.
		renderer.setPanEnabled(true, false);
		renderer.setZoomRate(1.5f);
		renderer.setMaxZoomMultiple(3);

		renderer.setLegendTextSize(AchartEngineContext.getInstance().getTextSizePixels(32));
		renderer.setChartTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(24));
		renderer.setXAxisSizePerGrid(1000);

		return ChartFactory.getWaveChartIntent(context, buildWavePathDataset(titles, xValues, values), renderer, "mm:ss",
				"Mobile Baby BreathScope");
	}

	/**
	 * Repeats the renderer setup of execute but starts with empty x and y series. Copy any setting
	 * change to both methods to keep the two charts alike.
	 */
	public AnimateView getView(Context context, String title){
		String[] titles = new String[] { " " };
		List<double[]> xValues= new ArrayList<double[]>();
		List<double[]> values = new ArrayList<double[]>();
		double[] xSeries=new double[]{};
		xValues.add(xSeries);
		values.add(new double[]{});
		int[] colors = new int[] { Color.GREEN};
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT};
		XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
		setChartSettings(renderer, " ", "", "", 0, AchartEngineContext.X_DEFAULT_MAX_RANGE, 0, AchartEngineContext.Y_DEFAULT_MAX_RANGE, Color.LTGRAY, Color.LTGRAY);
		
		renderer.setYLabels(10);
		renderer.setXLabels(10);

		renderer.setLabelsTextSize(AchartEngineContext.getInstance().getTextSizePixels(16));

		renderer.setGridColor(Color.GRAY);

		renderer.setPanEnabled(true, false);
		renderer.setZoomRate(1.5f);
		renderer.setMaxZoomMultiple(3);

		renderer.setLegendTextSize(AchartEngineContext.getInstance().getTextSizePixels(32));
		renderer.setChartTitleTextSize(AchartEngineContext.getInstance().getTextSizePixels(24));
		renderer.setXAxisSizePerGrid(1000);

		return ChartFactory.getWaveChartView(context, buildWavePathDataset(titles, xValues, values), renderer, null);
	}
}
