/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

/**
 * A view that draws its chart over its whole area.
 */
public class GraphicalView extends View {
	private final AbstractChart mChart;
	private final Paint mPaint = new Paint();

	/**
	 * There is no touch handling and there are no zoom buttons, whereas AChartEngine's view pans
	 * and zooms on touch.
	 */
	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		mChart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
	}

	/**
	 * Redraws the chart; callable from any thread.
	 */
	public void repaint() {
		postInvalidate();
	}
}
