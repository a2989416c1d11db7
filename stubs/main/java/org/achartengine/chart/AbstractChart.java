/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

/**
 * A chart that paints itself into a rectangle of a canvas.
 */
public abstract class AbstractChart implements Serializable {

	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
