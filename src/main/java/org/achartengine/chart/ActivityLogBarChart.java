/*
 * addBars turns boxed series into dataset points. drawSeries draws each point as a filled bar
 * centred on its x, with the width taken from the renderer's bar spacing and the colour from the
 * series.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.List;

/**
 * The weekly and monthly sleep bars: value k of each series is a bar at x = k + 1 rising from 0.
 * Series are drawn in order, so a later, shorter series shows over an earlier total, as a
 * STACKED bar chart.
 */
public class ActivityLogBarChart extends XYChart {
	private XYMultipleSeriesDataset mDataset;

	public ActivityLogBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		super(renderer);
		mDataset = dataset;
	}

	public void setDataset(XYMultipleSeriesDataset dataset) {
		mDataset = dataset;
	}

	public void clearDataset() {
		mDataset.clear();
	}

	public void addSeries(String[] titles, List<Double[]> values) {
		addBars(mDataset, values);
	}

	/** Fills dataset with one series per entry, value k at x = k + 1; a null entry is empty. */
	public static void addBars(XYMultipleSeriesDataset dataset, List<Double[]> values) {
		for (Double[] series : values) {
			int count = series == null ? 0 : series.length;
			double[] x = new double[count];
			double[] y = new double[count];
			for (int k = 0; k < count; k++) {
				x[k] = k + 1;
				// A null value becomes 0, which drawSeries skips, so a missing day shows no bar.
				y[k] = series[k] == null ? 0 : series[k];
			}
			dataset.addSeries(x, y);
		}
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		// Pixels per x unit, which is the distance between neighbouring bar centres.
		float unit = toScreenX(1, 0) - toScreenX(0, 0);
		// The spacing is a fraction of the bar width. With 40 px per unit and spacing 0.5,
		// halfWidth is 40 / 3 ≈ 13.3, giving a 26.7 px bar and a 13.3 px gap.
		float halfWidth = (float) (Math.abs(unit) / (2 * (1 + mRenderer.getBarSpacing())));
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			double[] x = mDataset.getX(s);
			double[] y = mDataset.getY(s);
			paint.setColor(mRenderer.getSeriesColor(s));
			for (int k = 0; k < x.length; k++) {
				// Zero and negative values draw nothing rather than a bar below the axis.
				if (y[k] <= 0) {
					continue;
				}
				float centre = toScreenX(x[k], 0);
				canvas.drawRect(centre - halfWidth, toScreenY(x[k], y[k]), centre + halfWidth, toScreenY(x[k], 0), paint);
			}
		}
	}
}
