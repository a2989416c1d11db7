/*
 * Stand-in for the AChartEngine charting library (org.achartengine), which no registry serves:
 * written from this app's calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How an XY chart looks: titles, axis ranges, colours, labels, margins, and whether it may be
 * panned or zoomed. Every getter returns what its setter was given.
 */
public class XYMultipleSeriesRenderer implements Serializable {

	public enum Orientation {
		/** X runs left to right, Y bottom to top. */
		HORIZONTAL,
		/** X runs top to bottom, Y left to right. */
		VERTICAL
	}

	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";
	private float chartTitleTextSize = 15;
	private float axisTitleTextSize = 12;
	private float labelsTextSize = 10;
	private float legendTextSize = 12;

	/**
	 * AChartEngine leaves unset axis bounds to be fitted to the data. Here they start at 0 to 1
	 * and never follow the data unless a chart overrides getVisibleXRange.
	 */
	private double xAxisMin = 0;
	private double xAxisMax = 1;
	private double yAxisMin = 0;
	private double yAxisMax = 1;

	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int gridColor = Color.argb(75, 200, 200, 200);
	private int backgroundColor = Color.BLACK;
	private int marginsColor = 0;
	private boolean applyBackgroundColor = false;
	/**
	 * AChartEngine defaults to {20, 30, 10, 20}; null here makes XYChart size the margins to its
	 * labels.
	 */
	private int[] margins = null;
	private int[] seriesColors = new int[0];

	private Orientation orientation = Orientation.HORIZONTAL;
	private boolean panXEnabled = true;
	private boolean panYEnabled = true;
	private boolean zoomXEnabled = true;
	private boolean zoomYEnabled = true;
	private float zoomRate = 1.5f;
	private int maxZoomMultiple = 1;
	private boolean touchScrollEnable = true;

	private boolean showAxes = true;
	private boolean showGrid = false;
	private boolean showLabels = true;
	private boolean showLegend = true;
	private boolean displayChartValues = false;
	private int xLabels = 5;
	private int yLabels = 5;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER;
	private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
	private final Map<Double, String> textLabels = new HashMap<Double, String>();
	private double barSpacing = 0;
	private int xAxisSizePerGrid = 0;

	public String getChartTitle() { return chartTitle; }
	public void setChartTitle(String title) { chartTitle = title; }
	public String getXTitle() { return xTitle; }
	public void setXTitle(String title) { xTitle = title; }
	public String getYTitle() { return yTitle; }
	public void setYTitle(String title) { yTitle = title; }
	public float getChartTitleTextSize() { return chartTitleTextSize; }
	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
	/**
	 * The axis title and legend text sizes, showLegend and displayChartValues are stored, but
	 * nothing here reads them. In AChartEngine they style the axis titles, the legend and the
	 * value labels.
	 */
	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public float getLabelsTextSize() { return labelsTextSize; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public void setLegendTextSize(float size) { legendTextSize = size; }

	public double getXAxisMin() { return xAxisMin; }
	public void setXAxisMin(double min) { xAxisMin = min; }
	public double getXAxisMax() { return xAxisMax; }
	public void setXAxisMax(double max) { xAxisMax = max; }
	public double getYAxisMin() { return yAxisMin; }
	public void setYAxisMin(double min) { yAxisMin = min; }
	public double getYAxisMax() { return yAxisMax; }
	public void setYAxisMax(double max) { yAxisMax = max; }

	public int getAxesColor() { return axesColor; }
	public void setAxesColor(int color) { axesColor = color; }
	public int getLabelsColor() { return labelsColor; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public int getGridColor() { return gridColor; }
	public void setGridColor(int color) { gridColor = color; }
	public int getBackgroundColor() { return backgroundColor; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	public int getMarginsColor() { return marginsColor; }
	public void setMarginsColor(int color) { marginsColor = color; }
	public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
	/** {top, left, bottom, right} in pixels; until set, the chart sizes them to its labels. */
	public int[] getMargins() { return margins; }
	public void setMargins(int[] margins) { this.margins = margins; }
	/**
	 * AChartEngine takes colours from per-series renderers. Here the colours array repeats: with 2
	 * colours, series 3 gets colour 1, and with none every series is white.
	 */
	public int getSeriesColor(int series) { return seriesColors.length == 0 ? Color.WHITE : seriesColors[series % seriesColors.length]; }
	public void setSeriesColors(int[] colors) { seriesColors = colors; }

	public Orientation getOrientation() { return orientation; }
	public void setOrientation(Orientation orientation) { this.orientation = orientation; }
	public boolean isPanXEnabled() { return panXEnabled; }
	public boolean isPanYEnabled() { return panYEnabled; }
	public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }
	public boolean isZoomXEnabled() { return zoomXEnabled; }
	public boolean isZoomYEnabled() { return zoomYEnabled; }
	public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; zoomYEnabled = y; }
	public float getZoomRate() { return zoomRate; }
	public void setZoomRate(float rate) { zoomRate = rate; }
	public int getMaxZoomMultiple() { return maxZoomMultiple; }
	public void setMaxZoomMultiple(int multiple) { maxZoomMultiple = multiple; }
	public void setTouchScrollEnable(boolean enable) { touchScrollEnable = enable; }

	public boolean isShowAxes() { return showAxes; }
	public void setShowAxes(boolean show) { showAxes = show; }
	public boolean isShowGrid() { return showGrid; }
	public void setShowGrid(boolean show) { showGrid = show; }
	public boolean isShowLabels() { return showLabels; }
	public void setShowLabels(boolean show) { showLabels = show; }
	public void setShowLegend(boolean show) { showLegend = show; }
	public void setDisplayChartValues(boolean display) { displayChartValues = display; }
	public int getXLabels() { return xLabels; }
	public void setXLabels(int labels) { xLabels = labels; }
	public int getYLabels() { return yLabels; }
	public void setYLabels(int labels) { yLabels = labels; }
	public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
	public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
	public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
	public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
	/** Text shown at an X position in place of the number there. */
	public Map<Double, String> getTextLabels() { return textLabels; }
	public void setTextLabel(double x, String text) { textLabels.put(x, text); }
	public double getBarSpacing() { return barSpacing; }
	public void setBarSpacing(double spacing) { barSpacing = spacing; }
	/** The X distance between vertical grid lines; 0 draws none. */
	public int getXAxisSizePerGrid() { return xAxisSizePerGrid; }
	public void setXAxisSizePerGrid(int size) { xAxisSizePerGrid = size; }
}
