/*
 * Drives the app at a 360×640 dp phone size through MatAppTest's start and mat.run, then walks the
 * five tabs in order. For each tab it prints every visible non-blank text under the fragment
 * container and saves a PNG of the whole window. On the Breath tab it first creates the wave's
 * surface and waits so the wave draws a frame, which is then pasted onto the screenshot.
 */
package com.WelveRel.BabyMat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.WelveRel.BabyMat.stub.MatBluetoothDeviceShadow;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with the stand-in mat in range: connects, opens each tab,
 * prints what it shows and saves a screenshot of it under target/screenshots.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@Config(qualifiers = "w360dp-h640dp", shadows = { MatBluetoothDeviceShadow.class, DrawnSurfaceView.class })
public class StartApp extends MatAppTest {
	// Names used for the printout and the file name of each tab index; their order must follow the
	// indexes openTab takes.
	private static final String[] TABS = { "Home", "Music", "Log", "Breath", "Settings" };

	@Test
	public void start() {
		super.start();
		mat.run(30000);
		System.out.println("Mat connected: " + app.getSystemState().isSppConnected);
		// FileOutputStream does not create missing folders, so the folder is made once before the
		// loop writes into it.
		new File("target/screenshots").mkdirs();
		for (int tab = 0; tab < TABS.length; tab++) {
			openTab(tab);
			mat.run(2000);
			DrawnSurfaceView wave = null;
			if (tab == BREATH) {
				// the wave's surface, as the test phone gives it
				View chart = ((ViewGroup) view(R.id.animatechart)).getChildAt(0);
				// The chart's first child is drawn through the DrawnSurfaceView shadow named in
				// @Config, so extract yields that shadow, and create() brings its surface up.
				wave = Shadow.extract(chart);
				wave.create();
				try {
					// The condition is never true, so this always waits the full 2000 before the
					// texts and screenshot are taken.
					runRealUntil(2000, () -> false);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			StringBuilder shown = new StringBuilder();
			texts(view(R.id.fragment_container), shown);
			System.out.println(TABS[tab] + ":" + shown);
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			// View.draw does not copy what a surface shows, so the wave's last frame is drawn over
			// the screenshot at the child's place in the window.
			if (wave != null && wave.lastFrame() != null) {
				int[] at = new int[2];
				((ViewGroup) view(R.id.animatechart)).getChildAt(0).getLocationInWindow(at);
				canvas.drawBitmap(wave.lastFrame(), at[0], at[1], null);
			}
			// Tab 3, for example, is written as target/screenshots/3-Breath.png.
			try (FileOutputStream out = new FileOutputStream("target/screenshots/" + tab + "-" + TABS[tab] + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// Walks the tree depth first and appends each non-blank TextView text as " [text]"; a view
	// that is not VISIBLE is skipped along with all of its children.
	private static void texts(View view, StringBuilder shown) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			shown.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
