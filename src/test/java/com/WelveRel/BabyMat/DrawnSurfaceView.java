/*
 * Replaces Robolectric's SurfaceView shadow with one whose SurfaceHolder works. Callbacks added
 * through getHolder() are kept, lockCanvas gives a canvas onto a new bitmap, and
 * unlockCanvasAndPost publishes that bitmap as the last frame.
 */
package com.WelveRel.BabyMat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface for SurfaceViews as a phone gives one: what is drawn on it lands in a bitmap, kept as
 * the last frame. create() plays the platform's part of creating the surface.
 */
@Implements(SurfaceView.class)
public class DrawnSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();
	/**
	 * volatile, so that a frame posted from any thread is seen by the thread that calls
	 * lastFrame().
	 */
	private volatile Bitmap frame;
	private Bitmap drawing;

	private final SurfaceHolder holder = new SurfaceHolder() {
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public synchronized Canvas lockCanvas() {
			// Each lock starts a fresh bitmap of the view's size, so a frame holds only what was
			// drawn since that lock. Math.max keeps a view that is not yet laid out at 1x1,
			// because createBitmap rejects a zero size.
			drawing = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			frame = drawing;
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public void create() {
		// Iterates over a copy, so a callback that adds or removes callbacks during the call does
		// not break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks)) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		}
	}

	public Bitmap lastFrame() {
		return frame;
	}
}
