/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;
import java.util.TreeMap;

/**
 * A chart on X and Y axes. It paints the background, title, axes, grid and labels from its
 * renderer and leaves the series to subclasses, which place points with toScreenX and toScreenY.
 */
public abstract class XYChart extends AbstractChart {
	protected XYMultipleSeriesRenderer mRenderer;

	/** The plot area and X range of the last frame, read by Pan and Zoom. */
	private float left, top, right, bottom;
	private double viewXMin, viewXMax;
	/** The chart's own left and right edges, and where the last X label drawn ends. */
	private float chartLeft, chartRight, lastXLabelEnd;

	protected XYChart(XYMultipleSeriesRenderer renderer) {
		mRenderer = renderer;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	public void setRenderer(XYMultipleSeriesRenderer renderer) {
		mRenderer = renderer;
	}

	/** The X range drawn; subclasses may follow their data. */
	protected double[] getVisibleXRange() {
		return new double[] { mRenderer.getXAxisMin(), mRenderer.getXAxisMax() };
	}

	/** Paints the series inside the plot area. */
	protected abstract void drawSeries(Canvas canvas, Paint paint);

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		// Unlike AChartEngine, this never draws the axis titles or the legend, whatever the
		// renderer holds.
		XYMultipleSeriesRenderer r = mRenderer;
		// AChartEngine's renderer always has margins, {20, 30, 10, 20} by default. Here, when none
		// were set, they are sized to the labels each frame.
		int[] margins = r.getMargins() != null ? r.getMargins() : marginsForLabels(paint);
		chartLeft = x;
		chartRight = x + width;
		if (r.getMarginsColor() != 0) {
			paint.setColor(r.getMarginsColor());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		left = x + margins[1];
		top = y + margins[0];
		right = x + width - margins[3];
		bottom = y + height - margins[2];
		double[] range = getVisibleXRange();
		viewXMin = range[0];
		viewXMax = range[1];
		paint.setStyle(Paint.Style.FILL);
		if (r.isApplyBackgroundColor()) {
			paint.setColor(r.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setAntiAlias(true);
		String title = r.getChartTitle();
		if (title != null && title.trim().length() > 0) {
			paint.setColor(r.getLabelsColor());
			paint.setTextSize(r.getChartTitleTextSize());
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, x + width / 2f, y + r.getChartTitleTextSize(), paint);
		}
		if (r.isShowGrid() || r.isShowLabels()) {
			drawTicks(canvas, paint);
		}
		if (r.isShowAxes()) {
			paint.setColor(r.getAxesColor());
			float originX = toScreenX(viewXMin, r.getYAxisMin());
			float originY = toScreenY(viewXMin, r.getYAxisMin());
			canvas.drawLine(left, originY, right, originY, paint);
			canvas.drawLine(originX, top, originX, bottom, paint);
		}
		drawSeries(canvas, paint);
	}

	/** Evenly spaced grid lines and numeric labels, with the renderer's text labels on X. */
	private void drawTicks(Canvas canvas, Paint paint) {
		XYMultipleSeriesRenderer r = mRenderer;
		paint.setTextSize(r.getLabelsTextSize());
		Map<Double, String> textLabels = new TreeMap<Double, String>(r.getTextLabels());
		lastXLabelEnd = Float.NEGATIVE_INFINITY;
		int xCount = Math.max(1, r.getXLabels());
		for (int i = 0; i <= xCount && textLabels.isEmpty(); i++) {
			double value = viewXMin + (viewXMax - viewXMin) * i / xCount;
			drawXTick(canvas, paint, value, formatX(value));
		}
		for (Map.Entry<Double, String> label : textLabels.entrySet()) {
			if (label.getKey() >= viewXMin && label.getKey() <= viewXMax) {
				drawXTick(canvas, paint, label.getKey(), label.getValue());
			}
		}
		int yCount = Math.max(1, r.getYLabels());
		for (int i = 0; i <= yCount; i++) {
			// Labels split the range evenly, not at AChartEngine's rounded steps. Y from 0 to 7
			// with 5 labels gives 0, 1.4, 2.8, 4.2, 5.6 and 7, which yLabel shows as 0, 1, 3, 4, 6
			// and 7.
			double value = r.getYAxisMin() + (r.getYAxisMax() - r.getYAxisMin()) * i / yCount;
			float sx = toScreenX(viewXMin, value);
			float sy = toScreenY(viewXMin, value);
			if (r.isShowGrid()) {
				paint.setColor(r.getGridColor());
				if (isVertical()) {
					canvas.drawLine(sx, top, sx, bottom, paint);
				} else {
					canvas.drawLine(left, sy, right, sy, paint);
				}
			}
			if (r.isShowLabels()) {
				paint.setColor(r.getLabelsColor());
				paint.setTextAlign(isVertical() ? Paint.Align.CENTER : r.getYLabelsAlign());
				String text = yLabel(value);
				if (isVertical()) {
					canvas.drawText(text, sx, bottom + r.getLabelsTextSize(), paint);
				} else {
					canvas.drawText(text, r.getYLabelsAlign() == Paint.Align.LEFT ? left : left - 2, sy, paint);
				}
			}
		}
	}

	private void drawXTick(Canvas canvas, Paint paint, double value, String text) {
		XYMultipleSeriesRenderer r = mRenderer;
		float sx = toScreenX(value, r.getYAxisMin());
		float sy = toScreenY(value, r.getYAxisMin());
		if (r.isShowGrid()) {
			paint.setColor(r.getGridColor());
			if (isVertical()) {
				canvas.drawLine(left, sy, right, sy, paint);
			} else {
				canvas.drawLine(sx, top, sx, bottom, paint);
			}
		}
		if (r.isShowLabels()) {
			paint.setColor(r.getLabelsColor());
			if (isVertical()) {
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(text, left - 2, sy, paint);
			} else {
				// inside the chart, and left out where it would overlap the label before it
				float width = paint.measureText(text);
				Paint.Align align = r.getXLabelsAlign();
				float start = align == Paint.Align.LEFT ? sx : align == Paint.Align.RIGHT ? sx - width : sx - width / 2;
				start = Math.max(chartLeft, Math.min(start, chartRight - width));
				if (start >= lastXLabelEnd + paint.measureText(" ")) {
					paint.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(text, start, bottom + r.getLabelsTextSize(), paint);
					lastXLabelEnd = start + width;
				}
			}
		}
	}

	/** Margins that hold the labels: the Y labels on the left, a line of X labels below. */
	private int[] marginsForLabels(Paint paint) {
		XYMultipleSeriesRenderer r = mRenderer;
		paint.setTextSize(r.getLabelsTextSize());
		float yLabels = 0;
		float xLabels = 0;
		if (r.isShowLabels()) {
			if (r.getYLabelsAlign() == Paint.Align.RIGHT) {
				yLabels = Math.max(paint.measureText(yLabel(r.getYAxisMin())), paint.measureText(yLabel(r.getYAxisMax())));
			}
			xLabels = r.getLabelsTextSize();
		}
		return new int[] { 20, Math.max(30, (int) Math.ceil(yLabels) + 6), Math.max(10, (int) Math.ceil(xLabels) + 6), 20 };
	}

	/** The text of a Y label, as drawn and as the margins are sized for. */
	private static String yLabel(double value) {
		// AChartEngine shows a non-integer label with its decimals; here every label is rounded to
		// a whole number.
		return Long.toString(Math.round(value));
	}

	/** The text of a numeric X label. */
	protected String formatX(double value) {
		return Long.toString(Math.round(value));
	}

	private boolean isVertical() {
		return mRenderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
	}

	protected float getLeft() {
		return left;
	}

	protected float getTop() {
		return top;
	}

	protected float getRight() {
		return right;
	}

	protected float getBottom() {
		return bottom;
	}

	/** The fraction of the X range a value lies at. */
	private double xFraction(double xValue) {
		return (xValue - viewXMin) / (viewXMax - viewXMin);
	}

	private double yFraction(double yValue) {
		return (yValue - mRenderer.getYAxisMin()) / (mRenderer.getYAxisMax() - mRenderer.getYAxisMin());
	}

	protected float toScreenX(double xValue, double yValue) {
		if (isVertical()) {
			return (float) (left + yFraction(yValue) * (right - left));
		}
		return (float) (left + xFraction(xValue) * (right - left));
	}

	protected float toScreenY(double xValue, double yValue) {
		if (isVertical()) {
			return (float) (top + xFraction(xValue) * (bottom - top));
		}
		return (float) (bottom - yFraction(yValue) * (bottom - top));
	}

	/**
	 * The X and Y distances in chart units of a move by dx and dy pixels on screen, as of the
	 * last frame.
	 */
	public double[] toUnits(float dx, float dy) {
		double xRange = viewXMax - viewXMin;
		double yRange = mRenderer.getYAxisMax() - mRenderer.getYAxisMin();
		if (right <= left || bottom <= top) {
			return new double[] { 0, 0 };
		}
		if (isVertical()) {
			return new double[] { dy * xRange / (bottom - top), dx * yRange / (right - left) };
		}
		return new double[] { dx * xRange / (right - left), -dy * yRange / (bottom - top) };
	}
}
