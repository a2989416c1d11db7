/*
 * Builds the achartengine renderers and datasets that the app's chart screens start from. The bar
 * builders pass their series to ActivityLogBarChart.addBars, which puts value k at x = k + 1. The
 * continuous builder passes (start, end) pairs to ActivityLogStackedBarChart.addSpans. A renderer
 * comes back holding only its series colours, so callers then set titles, ranges and axis colours
 * through setChartSettings.
 */
package com.WelveRel.BabyMat;

import org.achartengine.chart.ActivityLogBarChart;
import org.achartengine.chart.ActivityLogStackedBarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYWavePathDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The renderer and dataset builders the app's charts share.
 */
public abstract class AbstractChart implements IChart {

	/**
	 * Series colours in order; every style here is a plain line.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setSeriesColors(colors);
		return renderer;
	}

	/**
	 * The colour at index s paints series s, so colors should hold one entry per series, in
	 * dataset order.
	 */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setSeriesColors(colors);
		return renderer;
	}

	/**
	 * The span chart needs no renderer settings beyond those of the bar chart, so it shares the
	 * same builder.
	 */
	protected XYMultipleSeriesRenderer buildContinuousBarRenderer(int[] colors) {
		return buildBarRenderer(colors);
	}

	/**
	 * Sets everything the renderer builders leave unset, so call it on their result before the
	 * chart is drawn.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
			double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * Bars of each series at x = 1, 2, 3 and so on.
	 */
	protected XYMultipleSeriesDataset buildBarDataset(String[] titles, List<double[]> values) {
		// Boxes each primitive series into a Double[] so that both bar builders go through
		// addBars. For example, {3.5, 0} becomes bars at x = 1 and x = 2.
		List<Double[]> boxed = new ArrayList<Double[]>();
		for (double[] series : values) {
			Double[] b = new Double[series.length];
			for (int i = 0; i < series.length; i++) {
				b[i] = series[i];
			}
			boxed.add(b);
		}
		return buildBarDatasetWithDouble(titles, boxed);
	}

	protected XYMultipleSeriesDataset buildBarDatasetWithDouble(String[] titles, List<Double[]> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		ActivityLogBarChart.addBars(dataset, values);
		return dataset;
	}

	/**
	 * Spans from (start, end) pairs, each drawn from baseY to baseY + height across the bar.
	 */
	protected XYMultipleSeriesDataset buildContinuousBarDataset(String[] titles, List<Double[]> values, double baseY,
			double height) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		ActivityLogStackedBarChart.addSpans(dataset, values, baseY, height);
		return dataset;
	}

	/**
	 * The wave's first series of times and values.
	 */
	protected XYWavePathDataset buildWavePathDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
		// Index 0 is read from both lists, so an empty list throws IndexOutOfBoundsException.
		return new XYWavePathDataset(xValues.get(0), yValues.get(0));
	}
}
