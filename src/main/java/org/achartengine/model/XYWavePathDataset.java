/*
 * Keeps the two arrays it is given and returns those same arrays. The chart reads them pairwise by
 * index, so they should be equal in length.
 */
package org.achartengine.model;

import java.io.Serializable;

/**
 * The points a breathing wave starts with: one series of times (x, in ms) and sensor values (y).
 */
public class XYWavePathDataset implements Serializable {
	private final double[] x;
	private final double[] y;

	public XYWavePathDataset(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	public double[] getX() {
		return x;
	}

	public double[] getY() {
		return y;
	}
}
