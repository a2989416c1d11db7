package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class HomeJobsTest extends MatAppTest {

	private boolean statusShowsOneOf(int... drawables) {
		for (int drawable : drawables) {
			if (shows(R.id.babyStatusimageView, drawable)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void homeShowsTheMatsDataAndAPictureForEachState() {
		AppContext.getInstance().setPreferenceBabyInfoName("Mia");
		AppContext.getInstance().setPreferenceBabyInfoBirthday(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
		startConnected();
		mat.setStatus(0x00, 42);
		mat.setTemperature(23.5);
		mat.run(1500);
		assertEquals("42bpm", text(R.id.textHomeBR));
		// the phone is set to the US, so the app chose °F
		assertEquals("74 \u00B0F", text(R.id.textHomeTemperature));
		assertEquals("Mia", text(R.id.textBabyName));
		// With a birthday ten days ago, the age field reads in days.
		assertEquals("10 days", text(R.id.textHomeError));
		assertTrue(statusShowsOneOf(R.drawable.baby_status_sleeping_1, R.drawable.baby_status_sleeping_2, R.drawable.baby_status_sleeping_3, R.drawable.baby_status_sleeping_4));

		// Each row holds a status byte, a breath byte, and then the pictures that state may show.
		// For the first row, the pictures are the 2 entries after index 1.
		int[][] states = {
				{ 0x01, 40, R.drawable.baby_status_moving_1, R.drawable.baby_status_moving_2 },
				{ 0x00, 0x00, R.drawable.baby_status_apnea_1, R.drawable.baby_status_apnea_2 },
				{ 0x04, 0x00, R.drawable.baby_status_absence_1, R.drawable.baby_status_absence_2 },
				{ 0x00, 0x85, R.drawable.baby_status_toggle_1, R.drawable.baby_status_toggle_2 },
				{ 0x00, 0xFF, R.drawable.calibration_1, R.drawable.calibration_2, R.drawable.calibration_3, R.drawable.calibration_4,
						R.drawable.calibration_5, R.drawable.calibration_6, R.drawable.calibration_7, R.drawable.calibration_8, R.drawable.calibration_9 },
				{ 0x61, 0x00, R.drawable.warning } };
		for (int[] state : states) {
			mat.setStatus(state[0], state[1]);
			mat.run(1000);
			int[] pictures = new int[state.length - 2];
			System.arraycopy(state, 2, pictures, 0, pictures.length);
			assertTrue("status " + Integer.toHexString(state[0]) + " " + Integer.toHexString(state[1]), statusShowsOneOf(pictures));
		}
		// After the last row, the age field holds an error text instead of the age.
		assertEquals("Error 1", text(R.id.textHomeError));
	}

	@Test
	public void anAgeOverAHundredDaysReadsInMonthsAndDays() {
		// a birthday later in its month than today, and whose month before has another length
		// than the month before this one, so that only the right month's length gives the days
		Calendar today = com.WelveRel.BabyMat.util.CalUtil.getCalendarRoundToDate(new Date());
		Calendar lastMonth = (Calendar) today.clone();
		lastMonth.add(Calendar.MONTH, -1);
		Calendar birthday = null;
		// The search starts 101 days back so that the age is over a hundred days. The day is
		// capped at 28 because Calendar.add on MONTH clamps later days to a shorter month's end.
		// If no day within a year fits, the test ends without asserting.
		for (int back = 101; back <= 365 && birthday == null; back++) {
			Calendar day = (Calendar) today.clone();
			day.add(Calendar.DATE, -back);
			Calendar before = (Calendar) day.clone();
			before.add(Calendar.MONTH, -1);
			if (day.get(Calendar.DAY_OF_MONTH) <= 28 && today.get(Calendar.DAY_OF_MONTH) < day.get(Calendar.DAY_OF_MONTH)
					&& before.getActualMaximum(Calendar.DAY_OF_MONTH) != lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				birthday = day;
			}
		}
		if (birthday == null) {
			return;
		}
		// Counts whole months between the two calendar months, less one because today's day of
		// month is earlier than the birthday's, so the last month is not complete. For example, a
		// birthday of Jan 20 and today May 10 give 4 - 1 = 3 months, which lands on Apr 20.
		int months = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) - birthday.get(Calendar.YEAR) * 12 - birthday.get(Calendar.MONTH) - 1;
		Calendar monthsOn = (Calendar) birthday.clone();
		monthsOn.add(Calendar.MONTH, months);
		int days = 0;
		// Counts days one at a time from that date up to today. For Apr 20 to May 10 this gives
		// 20, since April has 30 days.
		for (; monthsOn.before(today); monthsOn.add(Calendar.DATE, 1)) {
			days++;
		}
		AppContext.getInstance().setPreferenceBabyInfoBirthday(birthday.getTime());
		startConnected();
		mat.run(1500);
		assertEquals(months + " months " + days + (days == 1 ? " day" : " days"), text(R.id.textHomeError));
	}

	@Test
	public void aBreathRateAtTheLimitsBlinks() {
		startConnected();
		mat.setStatus(0x00, 85);
		Set<String> shown = new HashSet<String>();
		// Eight readings half a second apart cover four seconds, enough to catch both the shown
		// rate and the blank phase. trim makes a blank made of spaces count as empty.
		for (int tick = 0; tick < 8; tick++) {
			mat.run(500);
			shown.add(text(R.id.textHomeBR).trim());
		}
		assertTrue(shown.toString(), shown.contains("85bpm") && shown.contains(""));
	}

	@Test
	public void theStatusBarShowsBatteryLowAndTheSignal() {
		startConnected();
		mat.setRssi(178);
		mat.setStatus(0x02, 40);
		mat.run(1500);
		assertTrue(shows(R.id.titilebar_mat_battery_low, R.drawable.titilebar_low_battery_for_mat_small));
		assertTrue(shows(R.id.titilebar_antenna, R.drawable.titilebar_antenna_3));
		mat.setRssi(200);
		mat.setStatus(0x00, 40);
		mat.run(1500);
		assertTrue(shows(R.id.titilebar_mat_battery_low, R.drawable.bg_statusbar));
		assertTrue(shows(R.id.titilebar_antenna, R.drawable.titilebar_antenna_6));
	}

	@Test
	public void pairingHelpOpensFromHomeAndGoesBack() {
		startConnected();
		// With the link dropped and the mat off, the home screen offers the in-app guide button
		// that is used below.
		mat.dropLink();
		mat.setOn(false);
		mat.run(500);
		click(R.id.inAppGuideButton);
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(InAppPairingInstructionFragment.class, shown.getClass());
		assertTrue(text(R.id.textDesc3f).startsWith("Cannot connect?"));
		click(R.id.buttonBack);
		assertEquals(HomeFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
	}
}
