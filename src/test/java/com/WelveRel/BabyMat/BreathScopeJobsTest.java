/*
 * Drives the breath-scope tab and its full-screen chart, with SurfaceView drawing routed into
 * DrawnSurfaceView so that each test can read back the last drawn frame and look for a green wave.
 * The surface is created by hand with create(), and runRealUntil then waits while the chart posts
 * frames.
 */
package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.WelveRel.BabyMat.stub.MatBluetoothDeviceShadow;

import org.achartengine.AnimateView;
import org.achartengine.GraphicalActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@Config(shadows = { MatBluetoothDeviceShadow.class, DrawnSurfaceView.class })
public class BreathScopeJobsTest extends MatAppTest {

	/** Whether the frame shows a green wave, rising and falling over many rows. */
	private static boolean showsWave(Bitmap frame) {
		// Counts the rows that hold at least one pure green pixel, and the break makes each row
		// count only once. A flat line drawn in a single row gives 1, well under the 11 needed, so
		// only a trace spread over many heights passes.
		int rows = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) == Color.GREEN) {
					rows++;
					break;
				}
			}
		}
		return rows > 10;
	}

	@Test
	public void theTabShowsTheLiveWaveAndSwitchesItOffWhenLeft() throws Exception {
		startConnected();
		mat.setStatus(0x00, 38);
		openTab(BREATH);
		assertTrue(mat.received().contains("5201FF"));
		AnimateView wave = (AnimateView) ((ViewGroup) view(R.id.animatechart)).getChildAt(0);
		// The AnimateView is a SurfaceView, so with the shadow listed in @Config its shadow is a
		// DrawnSurfaceView. create() then fires the surface callbacks that the chart needs before
		// it can draw.
		DrawnSurfaceView surface = Shadow.extract(wave);
		surface.create();
		// The condition never holds, so this waits the whole 2000 ms.
		runRealUntil(2000, () -> false);
		assertTrue(showsWave(surface.lastFrame()));
		assertEquals("38", text(R.id.textBreathScopeBR));
		assertEquals(View.VISIBLE, view(R.id.babyStatusIcon).getVisibility());
		assertNotNull(((ImageView) view(R.id.babyStatusIcon)).getDrawable());

		click(R.id.informationButton);
		assertTrue(latestDialog().isShowing());
		latestDialog().dismiss();

		// Leaving the tab should switch the live wave off: once the received list is cleared, the
		// test waits 11 s and looks for 5200FF among the new requests.
		openTab(HOME);
		mat.clearReceived();
		runRealUntil(11000, () -> false);
		assertTrue(mat.received().contains("5200FF"));
	}

	@Test
	public void theFullScreenWaveShowsTheSameWave() throws Exception {
		startConnected();
		openTab(BREATH);
		Intent intent = new BreathScopeChart().execute(activity);
		GraphicalActivity full = Robolectric.buildActivity(GraphicalActivity.class, intent).setup().get();
		AnimateView wave = (AnimateView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		DrawnSurfaceView surface = Shadow.extract(wave);
		surface.create();
		runRealUntil(4000, () -> false);
		assertTrue(showsWave(surface.lastFrame()));
		assertEquals("Mobile Baby BreathScope", full.getTitle().toString());
	}

	@Test
	public void theFullScreenWaveWithoutATitleComesBackAfterBeingStopped() throws Exception {
		startConnected();
		// Replaces the title extra with a null string, which is the case that the FEATURE_NO_TITLE
		// check below expects.
		Intent intent = new BreathScopeChart().execute(activity).putExtra("title", (String) null);
		ActivityController<GraphicalActivity> full = Robolectric.buildActivity(GraphicalActivity.class, intent).setup();
		// Takes the activity through pause, stop and restart and back to resumed, after which the
		// content must still hold an AnimateView.
		full.pause().stop().restart().start().resume();
		assertTrue(((ViewGroup) full.get().findViewById(android.R.id.content)).getChildAt(0) instanceof AnimateView);
		assertTrue(full.get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}
}
