/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.tools;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Moves a chart's visible ranges on the axes its renderer lets pan.
 */
public class Pan {
	private final XYChart chart;

	public Pan(XYChart chart) {
		this.chart = chart;
	}

	/**
	 * Follows a drag from (oldX, oldY) to (newX, newY) in screen pixels.
	 */
	public void apply(float oldX, float oldY, float newX, float newY) {
		// Unlike AChartEngine's Pan, this ignores the renderer's pan limits and tells no pan
		// listeners.
		double[] units = chart.toUnits(oldX - newX, oldY - newY);
		XYMultipleSeriesRenderer r = chart.getRenderer();
		if (r.isPanXEnabled()) {
			movingRealOfX(units[0]);
		}
		if (r.isPanYEnabled()) {
			r.setYAxisMin(r.getYAxisMin() + units[1]);
			r.setYAxisMax(r.getYAxisMax() + units[1]);
		}
	}

	/**
	 * Moves the X range by dx chart units.
	 */
	public void movingRealOfX(double dx) {
		if (dx != 0) {
			XYMultipleSeriesRenderer r = chart.getRenderer();
			r.setXAxisMin(r.getXAxisMin() + dx);
			r.setXAxisMax(r.getXAxisMax() + dx);
		}
	}
}
