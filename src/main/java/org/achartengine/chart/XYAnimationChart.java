/*
 * Keeps the wave in a fixed-size ring buffer sized by AchartEngineContext. setDataset refills it,
 * addSeriesValue appends to it, and drawSeries reads it back oldest first. getVisibleXRange sets
 * the window that both the grid and the line are drawn in, and formatX labels x values as times
 * when a format is given.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.AchartEngineContext;
import org.achartengine.model.XYWavePathDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The breathing wave: a line through the newest points, scrolling left once the points pass the
 * right end of the X range, with a vertical grid line every XAxisSizePerGrid. The points are
 * added on the app's thread and drawn on the view's, so the buffer is guarded by this object.
 */
public class XYAnimationChart extends XYChart {
	private final String mFormat;
	private double[] mX;
	private double[] mY;
	/** Index of the oldest point in the ring buffer, and the number of points held. */
	private int mStart = 0;
	private int mCount = 0;

	public XYAnimationChart(XYWavePathDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(renderer);
		mFormat = format;
		setDataset(dataset);
	}

	public synchronized void setDataset(XYWavePathDataset dataset) {
		// The capacity is read again on every call and the buffer restarts empty, so a dataset
		// longer than the capacity keeps only its newest points.
		int capacity = AchartEngineContext.getInstance().getMaxStoredDataNumber();
		mX = new double[capacity];
		mY = new double[capacity];
		mStart = 0;
		mCount = 0;
		for (int i = 0; i < dataset.getX().length; i++) {
			addSeriesValue(dataset.getX()[i], dataset.getY()[i]);
		}
	}

	public synchronized void clearDataset() {
		mStart = 0;
		mCount = 0;
	}

	/** The x of the newest point, or 0 when there is none. */
	public synchronized double getLastSeriesTime() {
		// With start 2, count 3 and capacity 4, the newest point is at (2 + 3 - 1) % 4 = 0.
		return mCount == 0 ? 0 : mX[(mStart + mCount - 1) % mX.length];
	}

	/** Appends a point; when the buffer is full the oldest point goes. */
	public synchronized void addSeriesValue(double x, double y) {
		// Say capacity 3 holds a, b, c from start 0. Adding d moves start to 1 and writes d at (1
		// + 2) % 3 = 0.
		if (mCount == mX.length) {
			mStart = (mStart + 1) % mX.length;
			mCount--;
		}
		int i = (mStart + mCount) % mX.length;
		mX[i] = x;
		mY[i] = y;
		mCount++;
	}

	/** Once the newest point is past the end of the X range, the range ends at it. */
	@Override
	protected synchronized double[] getVisibleXRange() {
		double min = mRenderer.getXAxisMin();
		double max = mRenderer.getXAxisMax();
		double last = getLastSeriesTime();
		// With a range of 0 to 10000 and a newest x of 12500, the window becomes 2500 to 12500 and
		// keeps its width.
		if (last > max) {
			return new double[] { last - (max - min), last };
		}
		return new double[] { min, max };
	}

	@Override
	protected String formatX(double value) {
		if (mFormat == null) {
			return super.formatX(value);
		}
		// x is read as milliseconds since the epoch, rounded to a whole millisecond.
		return new SimpleDateFormat(mFormat).format(new Date(Math.round(value)));
	}

	@Override
	protected synchronized void drawSeries(Canvas canvas, Paint paint) {
		double[] range = getVisibleXRange();
		int step = mRenderer.getXAxisSizePerGrid();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		if (step > 0) {
			paint.setColor(mRenderer.getGridColor());
			// Starts at the first multiple of step inside the window: with step 1000, a window
			// from 2500 starts at 3000.
			for (double gx = Math.ceil(range[0] / step) * step; gx <= range[1]; gx += step) {
				float sx = toScreenX(gx, 0);
				canvas.drawLine(sx, getTop(), sx, getBottom(), paint);
			}
		}
		Path path = new Path();
		boolean started = false;
		for (int n = 0; n < mCount; n++) {
			int i = (mStart + n) % mX.length;
			// Points older than the window are left out, so the line begins at the first visible
			// point.
			if (mX[i] < range[0]) {
				continue;
			}
			float sx = toScreenX(mX[i], mY[i]);
			float sy = toScreenY(mX[i], mY[i]);
			if (started) {
				path.lineTo(sx, sy);
			} else {
				path.moveTo(sx, sy);
				started = true;
			}
		}
		paint.setColor(mRenderer.getSeriesColor(0));
		paint.setStrokeWidth(3);
		canvas.drawPath(path, paint);
		// Hands the paint back in fill mode with width 0, so drawing that follows does not inherit
		// the wave's stroke.
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
	}
}
