/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.tools;

import org.achartengine.chart.XYChart;

/**
 * Kept for the chart view that builds it; the app never applies it.
 */
public class FitZoom {

	/**
	 * The chart is ignored and there is no apply(), unlike AChartEngine's FitZoom.
	 */
	public FitZoom(XYChart chart) {
	}
}
