package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.WelveRel.BabyMat.stub.StandInMat;

import org.junit.Test;

import java.util.Arrays;

public class AppStartTest extends MatAppTest {

	@Test
	public void startsConnectsWithTheHandshakeAndShowsEachTab() {
		start();
		mat.run(30000);

		assertTrue(app.getSystemState().isSppConnected);
		assertEquals(StandInMat.ADDRESS, app.getPreferenceLastConnectedDeviceMac());
		String sent = mat.received().toString();
		// received().toString() gives a list such as "[53, 5FFF]", so a request counts when some
		// entry begins with it, right after "[" or ", ". A longer frame that starts with the
		// request also passes.
		for (String request : Arrays.asList("550100", "53", "5FFF", "5CFF", "5001FF", "5002FF", "5004FF", "5008FF", "5010FF", "5020FF", "5040FF")) {
			assertTrue(request + " in " + sent, sent.contains("[" + request) || sent.contains(" " + request));
		}

		Class<?>[] fragments = { HomeFragment.class, MusicFragment.class, HistoryFragment.class, BreathScopeFragment.class, SettingFragment.class };
		String[] words = { "Home", "Music", "Log", "Breath", "Settings" };
		for (int tab = 0; tab < fragments.length; tab++) {
			assertEquals(words[tab], activity.getSupportActionBar().getTabAt(tab).getText());
			openTab(tab);
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			assertEquals(fragments[tab], shown.getClass());
			assertTrue(shown.getView().isShown());
		}
	}
}
