package com.WelveRel.BabyMat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.WelveRel.BabyMat.stub.MatBluetoothDeviceShadow;
import com.WelveRel.BabyMat.stub.StandInMat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with the stand-in mat in range: connects, opens each tab,
 * prints what it shows and saves a screenshot of it under target/screenshots.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatBluetoothDeviceShadow.class, qualifiers = "w360dp-h640dp")
public class StartApp {
	private static final String[] TABS = { "Home", "Music", "Log", "Breath", "Settings" };

	@Test
	public void start() throws Exception {
		StandInMat mat = StandInMat.attach();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mat.run(30000);
		System.out.println("Mat connected: " + AppContext.getInstance().getSystemState().isSppConnected);
		new File("target/screenshots").mkdirs();
		for (int tab = 0; tab < TABS.length; tab++) {
			activity.getSupportActionBar().setSelectedNavigationItem(tab);
			mat.run(3000);
			View root = activity.getWindow().getDecorView();
			StringBuilder shown = new StringBuilder();
			texts(activity.findViewById(R.id.fragment_container), shown);
			System.out.println(TABS[tab] + ":" + shown);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/screenshots/" + tab + "-" + TABS[tab] + ".png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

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
