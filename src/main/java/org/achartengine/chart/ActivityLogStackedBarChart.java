/*
 * addSpans turns (start, end) values into pairs of points. drawSeries fills the rectangle between
 * the two points of each pair in its series colour.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.List;

/**
 * The day timeline. Each series is a list of spans; span k runs from point 2k to point 2k + 1,
 * the X of those points giving its place across the bar and the Y its start and end minute. The
 * series are drawn in order, so later ones cover earlier ones.
 */
public class ActivityLogStackedBarChart extends XYChart {
	private XYMultipleSeriesDataset mDataset;

	public ActivityLogStackedBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(renderer);
		mDataset = dataset;
	}

	public void setDataset(XYMultipleSeriesDataset dataset) {
		mDataset = dataset;
	}

	public void clearDataset() {
		mDataset.clear();
	}

	/**
	 * Adds one series per list entry: the entry's values are (start, end) pairs, each drawn from
	 * baseY to baseY + height across the bar. A null entry adds an empty series.
	 */
	public void addSeries(String[] titles, List<Double[]> values, double baseY, double height) {
		addSpans(mDataset, values, baseY, height);
	}

	/** Fills dataset with the spans of values, as addSeries describes. */
	public static void addSpans(XYMultipleSeriesDataset dataset, List<Double[]> values, double baseY, double height) {
		for (Double[] series : values) {
			// An odd last value has no partner and is dropped. A null entry still adds an empty
			// series, which keeps every later series on its own colour index.
			int pairs = series == null ? 0 : series.length / 2;
			double[] x = new double[pairs * 2];
			double[] y = new double[pairs * 2];
			for (int i = 0; i < pairs * 2; i++) {
				// With baseY 1, height 0.8 and values {60, 90}, the points are (1, 60) and (1.8,
				// 90). That fills x 1 to 1.8 across minutes 60 to 90.
				x[i] = i % 2 == 0 ? baseY : baseY + height;
				y[i] = series[i] == null ? 0 : series[i];
			}
			dataset.addSeries(x, y);
		}
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			double[] x = mDataset.getX(s);
			double[] y = mDataset.getY(s);
			paint.setColor(mRenderer.getSeriesColor(s));
			// Steps two points at a time, so a lone last point is skipped.
			for (int i = 0; i + 1 < x.length; i += 2) {
				float x0 = toScreenX(x[i], y[i]);
				float y0 = toScreenY(x[i], y[i]);
				float x1 = toScreenX(x[i + 1], y[i + 1]);
				float y1 = toScreenY(x[i + 1], y[i + 1]);
				// min and max order the corners, because screen y grows downward and a span may be
				// given end first.
				canvas.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), paint);
			}
		}
	}
}
