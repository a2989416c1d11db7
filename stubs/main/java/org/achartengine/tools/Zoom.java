/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.tools;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Scales a chart's visible ranges about their centres on the axes its renderer lets zoom.
 */
public class Zoom {
	private final XYChart chart;
	private final boolean zoomIn;
	private float zoomRate;

	public Zoom(XYChart chart, boolean zoomIn, float zoomRate) {
		this.chart = chart;
		this.zoomIn = zoomIn;
		this.zoomRate = zoomRate;
	}

	public void setZoomRate(float zoomRate) {
		this.zoomRate = zoomRate;
	}

	/**
	 * Zooming in divides the ranges by the rate, zooming out multiplies them.
	 */
	public void apply() {
		XYMultipleSeriesRenderer r = chart.getRenderer();
		// Unlike AChartEngine's Zoom, there are no zoom limits or zoom listeners, so repeated
		// zooming scales the ranges without bound.
		double factor = zoomIn ? 1 / zoomRate : zoomRate;
		if (r.isZoomXEnabled()) {
			double centre = (r.getXAxisMin() + r.getXAxisMax()) / 2;
			double half = (r.getXAxisMax() - r.getXAxisMin()) / 2 * factor;
			r.setXAxisMin(centre - half);
			r.setXAxisMax(centre + half);
		}
		if (r.isZoomYEnabled()) {
			double centre = (r.getYAxisMin() + r.getYAxisMax()) / 2;
			double half = (r.getYAxisMax() - r.getYAxisMin()) / 2 * factor;
			r.setYAxisMin(centre - half);
			r.setYAxisMax(centre + half);
		}
	}
}
