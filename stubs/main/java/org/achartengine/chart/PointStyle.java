/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.chart;

/**
 * How a series' points are marked; POINT joins them into a plain line.
 */
public enum PointStyle {
	/**
	 * AChartEngine also has X, CIRCLE, TRIANGLE, SQUARE and DIAMOND.
	 */
	POINT
}
