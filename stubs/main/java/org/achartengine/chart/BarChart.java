/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.chart;

/**
 * Only the bar chart's type is used here; the app's bar charts draw themselves.
 */
public class BarChart {

	/**
	 * AChartEngine's Type also has DEFAULT.
	 */
	public enum Type {
		/** Later series are drawn over earlier ones, each bar rising from 0. */
		STACKED
	}
}
