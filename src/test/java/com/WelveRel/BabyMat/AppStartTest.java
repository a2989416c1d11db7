package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.WelveRel.BabyMat.stub.MatBluetoothDeviceShadow;
import com.WelveRel.BabyMat.stub.StandInMat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatBluetoothDeviceShadow.class)
public class AppStartTest {
	@Rule
	public final FreshProcess process = new FreshProcess();

	@Test
	public void startsConnectsWithTheHandshakeAndShowsEachTab() {
		StandInMat mat = StandInMat.attach();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mat.run(30000);

		assertTrue(AppContext.getInstance().getSystemState().isSppConnected);
		assertEquals(StandInMat.ADDRESS, AppContext.getInstance().getPreferenceLastConnectedDeviceMac());
		String sent = mat.received().toString();
		for (String request : Arrays.asList("550100", "53", "5FFF", "5CFF", "5001FF", "5002FF", "5004FF", "5008FF", "5010FF", "5020FF", "5040FF")) {
			assertTrue(request + " in " + sent, sent.contains("[" + request) || sent.contains(" " + request));
		}

		Class<?>[] fragments = { HomeFragment.class, MusicFragment.class, HistoryFragment.class, BreathScopeFragment.class, SettingFragment.class };
		for (int tab = 0; tab < fragments.length; tab++) {
			activity.getSupportActionBar().setSelectedNavigationItem(tab);
			mat.run(1000);
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			assertEquals(fragments[tab], shown.getClass());
			assertTrue(shown.getView().isShown());
		}
	}
}
