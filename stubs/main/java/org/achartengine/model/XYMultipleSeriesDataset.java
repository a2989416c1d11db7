/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Series of (x, y) points.
 */
public class XYMultipleSeriesDataset implements Serializable {
	private final List<double[]> xValues = new ArrayList<double[]>();
	private final List<double[]> yValues = new ArrayList<double[]>();

	/**
	 * AChartEngine's dataset takes XYSeries objects, while this stub keeps bare x and y arrays.
	 */
	public synchronized void addSeries(double[] x, double[] y) {
		xValues.add(x);
		yValues.add(y);
	}

	public synchronized void clear() {
		xValues.clear();
		yValues.clear();
	}

	public synchronized int getSeriesCount() {
		return xValues.size();
	}

	public synchronized double[] getX(int series) {
		return xValues.get(series);
	}

	public synchronized double[] getY(int series) {
		return yValues.get(series);
	}
}
