package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.WelveRel.BabyMat.stub.StandInMat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

public class LinkJobsTest extends MatAppTest {

	@Test
	public void findsTheMatByDiscoveryAndConnects() {
		start();
		List<String> messages = dialogMessages(10000);
		// With no saved address the app searches first, and the dialog is gone once it is
		// connected.
		assertEquals(Arrays.asList("Searching for the mat…", "Connecting to " + StandInMat.ADDRESS), messages);
		assertFalse(latestDialog().isShowing());
		assertTrue(app.getSystemState().isSppConnected);
	}

	@Test
	public void connectsToTheSavedMatDirectly() {
		AppContext.getInstance().setPreferenceLastConnectedDeviceMac(StandInMat.ADDRESS);
		AppContext.getInstance().setPreferenceLastConnectDeviceVersion(AppContext.MATVERSION_1);
		start();
		// With the address and mat version saved, there is no search and exactly one page is made.
		assertEquals(Arrays.asList("Connecting to " + StandInMat.ADDRESS + "..."), dialogMessages(10000));
		assertTrue(app.getSystemState().isSppConnected);
		assertEquals(1, mat.pages());
	}

	@Test
	public void retriesAFailedConnectThenSaysItFailed() {
		AppContext.getInstance().setPreferenceLastConnectedDeviceMac(StandInMat.ADDRESS);
		AppContext.getInstance().setPreferenceLastConnectDeviceVersion(AppContext.MATVERSION_1);
		start();
		mat.setOn(false);
		List<String> messages = dialogMessages(30000);
		// With the mat off, four pages are made in all before the app falls back to searching, and
		// the dialog then closes with no link.
		assertEquals(4, mat.pages());
		assertEquals(Arrays.asList("Connecting to " + StandInMat.ADDRESS + "...", "Searching for the mat…"), messages);
		assertFalse(app.getSystemState().isSppConnected);
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void aLostLinkShowsOnHomeAndReconnects() {
		startConnected();
		mat.dropLink();
		mat.run(500);
		assertTrue(shows(R.id.babyStatusimageView, R.drawable.link_loss));
		assertEquals(View.VISIBLE, view(R.id.btnReconnectLink).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.inAppGuideButton).getVisibility());

		click(R.id.btnReconnectLink);
		// The button's text changes as soon as it is clicked, before the mat answers.
		assertEquals("Reconnecting…", text(R.id.btnReconnectLink));
		mat.run(5000);
		assertTrue(app.getSystemState().isSppConnected);
		assertEquals(View.INVISIBLE, view(R.id.btnReconnectLink).getVisibility());
	}

	@Test
	public void reconnectsInTheBackgroundAfterALostLink() throws Exception {
		startConnected();
		// Pages are counted from here, so only the background attempt after the drop is measured.
		int pages = mat.pages();
		mat.dropLink();
		mat.run(500);
		// the first background attempt comes two seconds after the loss, on a timer
		runRealUntil(4000, () -> app.getSystemState().isSppConnected);
		assertTrue(app.getSystemState().isSppConnected);
		assertEquals(pages + 1, mat.pages());
	}

	@Test
	public void tenSecondsWithoutDataRaisesTheLinkLostAlarmAndReconnects() throws Exception {
		startConnected();
		int pages = mat.pages();
		mat.setQuiet(true);
		// Eleven seconds of silence passes the ten-second limit. The app then sends 5200FF, marks
		// the link down and shows the same lost-link screen as for a dropped link.
		mat.run(11000);
		assertTrue(mat.received().contains("5200FF"));
		assertFalse(app.getSystemState().isSppConnected);
		assertTrue(shows(R.id.babyStatusimageView, R.drawable.link_loss));
		assertEquals(View.VISIBLE, view(R.id.btnReconnectLink).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.inAppGuideButton).getVisibility());
		assertEquals("Mat disconnected", alarmMessage());
		runRealUntil(4000, () -> mat.pages() > pages);
		assertEquals(pages + 1, mat.pages());
	}

	@Test
	public void answersTheMatsOwnFrames() throws Exception {
		startConnected();
		mat.sendHex("06FF");
		mat.run(500);
		assertTrue(mat.received().get(0).startsWith("53"));

		// a mat with Bluetooth version 15 gets no mute command when an alarm sounds, 16 does
		mat.sendHex("0D000FFF");
		mat.setStatus(0x04, 0x7F);
		mat.run(1000);
		AlarmBeeBeeDialog alarm = showAlarm();
		assertFalse(mat.received().contains("5801FF"));
		alarm.findViewById(R.id.btnOk).performClick();
		mat.run(500);
		mat.sendHex("0D0010FF");
		mat.setStatus(0x00, 40);
		mat.run(1000);
		mat.setStatus(0x04, 0x7F);
		mat.run(1000);
		showAlarm();
		mat.run(500);
		assertTrue(mat.received().contains("5801FF"));

		// Unlike a dropped link, the disconnect that follows the mat's 21FF frame brings no
		// reconnect: after up to 3 s of waiting, the page count has not moved.
		int pages = mat.pages();
		mat.sendHex("21FF");
		mat.run(3000);
		assertFalse(app.getSystemState().isSppConnected);
		assertFalse(mat.isLinked());
		assertTrue(shows(R.id.babyStatusimageView, R.drawable.link_loss));
		assertEquals(View.VISIBLE, view(R.id.btnReconnectLink).getVisibility());
		runRealUntil(3000, () -> mat.pages() > pages);
		assertEquals(pages, mat.pages());
	}

	@Test
	public void anUnsupportedMatFirmwareBringsTheQuitDialog() {
		startConnected();
		mat.sendHex("0A0E0000FF");
		mat.run(500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_not_supported), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog leaves the activity finishing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(500);
		assertTrue(activity.isFinishing());
	}
}
