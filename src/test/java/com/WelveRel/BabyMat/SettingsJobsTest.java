/*
 * Drives each row of the Settings list and the detail pages it opens. Each test checks what a
 * change stores in AppContext, what command reaches the mat, and what the Home, Log and alarm
 * screens then show. Rows are built from the list adapter, and their widgets are clicked or their
 * listeners called directly. page() tells which fragment fills the container after a tap or Back.
 * Most tests start connected because several switches stay disabled until the mat is linked. The
 * restart tests use the FreshProcess rule to read settings back through a new AppContext.
 */
package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;


import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

public class SettingsJobsTest extends MatAppTest {

	/** The row of the Settings list as the list shows it. */
	private View row(int position) {
		ListView list = view(R.id.settings_moniter);
		// Built fresh from the adapter on each call, so it reflects the stored values at that
		// moment.
		return list.getAdapter().getView(position, null, list);
	}

	private String rowValue(int position) {
		return ((TextView) row(position).findViewById(R.id.value)).getText().toString();
	}

	private Fragment page() {
		// Whichever fragment currently fills the container, used to tell the list from a detail
		// page.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The user picks that item of the spinner. */
	private void pick(Spinner spinner, int position) {
		spinner.setSelection(position);
		// The listener is called by hand because setSelection only sets the widget state; mat.run
		// then lets the app act on the pick.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		mat.run(500);
	}

	@Test
	public void theListShowsEachCurrentValue() {
		// Set before start so the list reads them when it is first built.
		AppContext.getInstance().setPreferenceBabyInfoName("Mia");
		Calendar birthday = Calendar.getInstance();
		birthday.set(2026, Calendar.MARCH, 4);
		AppContext.getInstance().setPreferenceBabyInfoBirthday(birthday.getTime());
		startConnected();
		// In the bit values named in the alert test below, 0x0B is 8 + 2 + 1: slow breath, absence
		// and wake-up on, rapid off.
		mat.setAlarmFlags(0x0B);
		mat.run(500);
		openTab(SETTINGS);
		assertEquals("Yes", rowValue(SettingFragment.SETTINGLIST_ID_MONITOR_MONITOR));
		assertEquals("Mia", rowValue(SettingFragment.SETTINGLIST_ID_BABYINFO_NAME));
		assertEquals("Mar 04,2026", rowValue(SettingFragment.SETTINGLIST_ID_BABYINFO_BIRTHDAY));
		assertEquals("On", rowValue(SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH));
		assertEquals("Off", rowValue(SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH));
		assertEquals("On", rowValue(SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE));
		assertEquals("On", rowValue(SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP));
		// Eight to eight, which is 480 to 1200 minutes past midnight; 480 is the start the factory
		// reset test expects.
		assertEquals("08:00AM~08:00PM", rowValue(SettingFragment.SETTINGLIST_ID_GENERAL_DAYTIME));
		assertEquals("STS100 version 1.0", ((TextView) row(SettingFragment.SETTINGLIST_ID_GENERAL_VERSION).findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void volumeVibrateAndTemperatureOnTheListTakeEffect() {
		startConnected();
		mat.setTemperature(23.5);
		openTab(SETTINGS);
		SeekBar volume = (SeekBar) row(SettingFragment.SETTINGLIST_ID_MONITOR_VOLUME).findViewById(R.id.seekbar);
		volume.setProgress(3);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		// Seek position 3 is stored as 0.3.
		assertEquals(0.3f, app.getPreferenceSoundValue(), 0.001f);

		ToggleButton vibrate = (ToggleButton) row(SettingFragment.SETTINGLIST_ID_MONITOR_VIBRATE).findViewById(R.id.buttonStop);
		// Vibrate is on by default, and switching it off stores ringtone type 2.
		assertTrue(vibrate.isChecked());
		vibrate.performClick();
		mat.run(500);
		assertEquals(2, app.getPreferenceAlarmRingtoneType());

		Spinner temperature = (Spinner) row(SettingFragment.SETTINGLIST_ID_WELVEREL_TEMPERATURE).findViewById(R.id.spinner);
		// Item 0 is Celsius, and the mat's 23.5 then shows as 24.
		pick(temperature, 0);
		openTab(HOME);
		assertEquals("24 \u2103", text(R.id.textHomeTemperature));

		// an alarm now sounds at that volume without vibrating
		mat.setStatus(0x04, 0x00);
		// Mat time lets the app react to the new status before showAlarm opens the screen it
		// started.
		mat.run(1000);
		showAlarm();
		mat.run(500);
		assertTrue(soundPlaying());
		assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The newest player is the alarm's, and its volume is the 0.3 saved above.
		assertEquals(0.3f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 0.001f);
	}

	@Test
	public void volumeAndVibrateSurviveANewProcess() {
		// Not connected: these two settings are stored without the mat.
		start();
		openTab(SETTINGS);
		SeekBar volume = (SeekBar) row(SettingFragment.SETTINGLIST_ID_MONITOR_VOLUME).findViewById(R.id.seekbar);
		volume.setProgress(3);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		row(SettingFragment.SETTINGLIST_ID_MONITOR_VIBRATE).findViewById(R.id.buttonStop).performClick();
		mat.run(500);

		// The new AppContext reads only what was saved, so matching values show that both settings
		// persisted.
		AppContext restarted = process.newProcess();
		assertEquals(0.3f, restarted.getPreferenceSoundValue(), 0.001f);
		assertEquals(2, restarted.getPreferenceAlarmRingtoneType());
	}

	@Test
	public void celsiusAndVibrateOffHoldInANewProcessOnceTheMatLinks() {
		startConnected();
		openTab(SETTINGS);
		pick((Spinner) row(SettingFragment.SETTINGLIST_ID_WELVEREL_TEMPERATURE).findViewById(R.id.spinner), 0);
		row(SettingFragment.SETTINGLIST_ID_MONITOR_VIBRATE).findViewById(R.id.buttonStop).performClick();
		mat.run(500);

		// The old activity is destroyed first, then a new AppContext and a new MainActivity are
		// built, as after a restart.
		controller.pause().stop().destroy();
		app = process.newProcess();
		controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Thirty seconds let the mat link again; the reading in Celsius is checked only after
		// that.
		mat.run(30000);
		assertEquals("24 \u2103", text(R.id.textHomeTemperature));
		openTab(SETTINGS);
		assertFalse(((ToggleButton) row(SettingFragment.SETTINGLIST_ID_MONITOR_VIBRATE).findViewById(R.id.buttonStop)).isChecked());
	}

	@Test
	public void theInstructionsPageOpensAndGoesBack() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_INSTRUCTIONS);
		// Tapping the row swaps the detail fragment into the container, and Back puts the list
		// back.
		assertEquals(SettingDetailsInstructionFragment.class, page().getClass());
		assertTrue(text(R.id.textDesc5).startsWith("Using the mat"));
		click(R.id.buttonBack);
		assertEquals(SettingFragment.class, page().getClass());
	}

	@Test
	public void stopMonitoringAsksThenClosesTheApp() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_MONITOR_MONITOR);
		// Enabled here because the mat is linked; theStopMonitoringButtonWaitsForTheMat shows it
		// disabled when the mat is not linked.
		assertTrue(view(R.id.buttonStopMonitoring).isEnabled());
		click(R.id.buttonStopMonitoring);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop monitoring and close the app?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(500);
		// Confirming clears the should-run preference and finishes the activity.
		assertFalse(app.getPreferenceAppShouldRunning());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theStopMonitoringButtonWaitsForTheMat() {
		start();
		// setOn(false) followed by three seconds leaves the mat unlinked before the page opens.
		mat.setOn(false);
		mat.run(3000);
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_MONITOR_MONITOR);
		assertFalse(view(R.id.buttonStopMonitoring).isEnabled());
	}

	@Test
	public void theBabysNameIsFilteredSavedAndShown() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_BABYINFO_NAME);
		EditText name = view(R.id.inputBox);
		name.setText("Ann-Marie");
		// Setting text runs the field's filter. The asserted results show input cut at the hyphen
		// and after ten characters, "Mia Rose 2" being exactly ten.
		assertEquals("Ann", name.getText().toString());
		name.setText("Mia Rose 2025");
		assertEquals("Mia Rose 2", name.getText().toString());
		click(R.id.buttonBack);
		// Back saves the name, and both the list row and the Home tab show it.
		assertEquals("Mia Rose 2", app.getPreferenceBabyInfoName());
		assertEquals("Mia Rose 2", rowValue(SettingFragment.SETTINGLIST_ID_BABYINFO_NAME));
		openTab(HOME);
		assertEquals("Mia Rose 2", text(R.id.textBabyName));
	}

	@Test
	public void aBirthdayIsSavedOnlyWhenItIsARealPastDate() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_BABYINFO_BIRTHDAY);
		WheelView day = view(R.id.dayWheel);
		WheelView month = view(R.id.monthWheel);
		WheelView year = view(R.id.yearWheel);
		Date before = app.getPreferenceBabyInfoBirthday();

		// 31 February is no date
		day.setCurrentItem(30, true);
		// Day position 30 is the 31st, and month positions follow Calendar's zero-based months.
		month.setCurrentItem(Calendar.FEBRUARY, true);
		mat.run(1000);
		// Red text with "Invalid date"; Back then keeps the picker page open and the stored
		// birthday unchanged.
		assertEquals(0xFFFF0000, ((TextView) view(R.id.textDesc)).getCurrentTextColor());
		assertEquals("Invalid date", text(R.id.textDesc));
		click(R.id.buttonBack);
		assertEquals(SettingDetailsTimePickerFragment.class, page().getClass());
		assertEquals(before, app.getPreferenceBabyInfoBirthday());

		Calendar tenDaysAgo = Calendar.getInstance();
		tenDaysAgo.add(Calendar.DAY_OF_MONTH, -10);
		// Year position 4 is the current year, and each step down is one year earlier; day
		// positions are the day of the month minus 1.
		year.setCurrentItem(4 - (Calendar.getInstance().get(Calendar.YEAR) - tenDaysAgo.get(Calendar.YEAR)), true);
		month.setCurrentItem(tenDaysAgo.get(Calendar.MONTH), true);
		day.setCurrentItem(tenDaysAgo.get(Calendar.DAY_OF_MONTH) - 1, true);
		mat.run(1000);
		// White text marks the date as accepted.
		assertEquals(0xFFFFFFFF, ((TextView) view(R.id.textDesc)).getCurrentTextColor());
		click(R.id.buttonBack);
		openTab(HOME);
		mat.run(500);
		// Home shows the age worked out from the saved birthday, here 10 days.
		assertEquals("10 days", text(R.id.textHomeError));
	}

	@Test
	public void alertSwitchesSendTheMatItsFlagsAndDecideTheAlarms() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH);
		ToggleButton slow = view(R.id.buttonStop);
		assertTrue(slow.isEnabled() && slow.isChecked());
		// Turning slow breath off sends the new flags to the mat at once.
		slow.performClick();
		mat.run(500);
		// 0x40 | wake-up 1 | absence 2 | rapid 4, slow 8 off
		assertTrue(mat.received().toString(), mat.received().contains("5447FF"));
		assertEquals(0x07, mat.getAlarmFlags());
		click(R.id.buttonBack);
		assertEquals("Off", rowValue(SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH));

		// With slow breath off, this status from the mat starts no alarm screen, so showAlarm
		// returns null.
		mat.setStatus(0x20, 18);
		mat.run(1000);
		assertEquals(null, showAlarm());
	}

	@Test
	public void alertSwitchesWaitForTheMat() {
		start();
		mat.setOn(false);
		mat.run(3000);
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE);
		// As with the stop monitoring button, an alert switch stays disabled while the mat is off.
		assertFalse(view(R.id.buttonStop).isEnabled());
	}

	@Test
	public void theFeedingReminderSwitchAndIntervalSetTheAlarm() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_FEEDING_SWITCH);
		// Switching on schedules an RTC_WAKEUP alarm that repeats every 120 minutes, the default
		// interval.
		click(R.id.buttonStop);
		assertTrue(app.getPreferenceFeedingSwitch());
		assertEquals(120 * 60000L, alarmOfType(AlarmManager.RTC_WAKEUP).interval);
		click(R.id.buttonBack);

		openSetting(SettingFragment.SETTINGLIST_ID_FEEDING_INTERVAL);
		// Spinner item 4 is 180 minutes, and both the preference and the alarm's interval change
		// to it.
		pick((Spinner) view(R.id.spinner), 4);
		assertEquals(180 * 60000L, app.getPreferenceFeedingReminderInterval());
		assertEquals(180 * 60000L, alarmOfType(AlarmManager.RTC_WAKEUP).interval);
		click(R.id.buttonBack);

		openSetting(SettingFragment.SETTINGLIST_ID_FEEDING_SWITCH);
		click(R.id.buttonStop);
		assertFalse(app.getPreferenceFeedingSwitch());
		// Switching off cancels the alarm, so none of that type is left.
		assertEquals(null, alarmOfType(AlarmManager.RTC_WAKEUP));
	}

	@Test
	public void matVolumeAndSensitivityAreSentAndSaved() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_WELVEREL_VOLUME);
		// Item 2 gives mat volume level 3, and item 0 below gives sensitivity level 1: the level
		// is the position plus one, both sent to the mat and stored.
		pick((Spinner) view(R.id.spinner), 2);
		assertTrue(mat.received().contains("5703FF"));
		assertEquals(3, mat.getVolume());
		assertEquals(3, app.getPreferenceMatVolumeLevel());
		click(R.id.buttonBack);

		openSetting(SettingFragment.SETTINGLIST_ID_WELVEREL_SENSITIVITY);
		pick((Spinner) view(R.id.spinner), 0);
		assertTrue(mat.received().contains("5601FF"));
		assertEquals(1, mat.getSensitivity());
		assertEquals(1, app.getPreferenceMatSensitivityLevel());
	}

	@Test
	public void theDaytimeWindowIsCheckedSavedAndSplitsTheLog() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_GENERAL_DAYTIME);
		// 10:00 PM to 06:00 AM crosses midnight
		((WheelView) view(R.id.daystarthour)).setCurrentItem(10);
		((WheelView) view(R.id.daystartampm)).setCurrentItem(1);
		((WheelView) view(R.id.dayendhour)).setCurrentItem(6);
		((WheelView) view(R.id.dayendampm)).setCurrentItem(0);
		// Back checks the window first; an end before the start is refused with a message, and the
		// picker page stays.
		click(R.id.buttonBack);
		assertEquals("The end must be later than the start on the same day.", text(R.id.textMsg));
		assertEquals(SettingDetails2TimePickerFragment.class, page().getClass());

		// 09:30 AM to 06:00 PM
		((WheelView) view(R.id.daystarthour)).setCurrentItem(9);
		((WheelView) view(R.id.daystartmins)).setCurrentItem(30);
		((WheelView) view(R.id.daystartampm)).setCurrentItem(0);
		((WheelView) view(R.id.dayendampm)).setCurrentItem(1);
		// The end hour wheel is still at 6 and only its AM/PM changes, giving 6 PM. In minutes
		// from midnight that is 9 × 60 + 30 = 570 to 18 × 60 = 1080.
		click(R.id.buttonBack);
		assertEquals(SettingFragment.class, page().getClass());
		assertEquals(570, app.getPreferenceDaytimeStartMins());
		assertEquals(1080, app.getPreferenceDaytimeEndMins());
		assertEquals("09:30AM~06:00PM", rowValue(SettingFragment.SETTINGLIST_ID_GENERAL_DAYTIME));

		// sleep from 8 to 11 in the morning: 1 h 30 at night, 1 h 30 by day
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 8);
		at.set(Calendar.MINUTE, 0);
		// at is now 8:00 yesterday, with seconds left as they were; the previous-day button below
		// brings the log to that day.
		at.add(Calendar.DAY_OF_MONTH, -1);
		app.SaveManualSleepLogDataToDB(at.getTime(), new Date(at.getTimeInMillis() + 3 * 3600000L));
		openTab(LOG);
		click(R.id.btnSelectViewItemPrev);
		mat.run(1000);
		// With daytime starting at 9:30, 8:00 to 9:30 counts as night and 9:30 to 11:00 as day.
		assertEquals("01", text(R.id.textDaySleeptimeHour));
		assertEquals("30", text(R.id.textDaySleeptimeMins));
		assertEquals("01", text(R.id.textNightSleeptimeHour));
		assertEquals("30", text(R.id.textNightSleeptimeMins));
	}

	@Test
	public void factoryResetAsksThenResetsTheMatTheLogAndTheSettings() {
		startConnected();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, -3);
		// One logged hour starting three hours ago, so the reset has a log entry to remove.
		app.SaveManualSleepLogDataToDB(at.getTime(), new Date(at.getTimeInMillis() + 3600000L));
		app.setPreferenceBabyInfoName("Mia");
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_GENERAL_FACTORYRESET);
		click(R.id.buttonStopMonitoring);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alarm_factoryreset_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(500);
		// Confirming sends the reset command and empties the log over a range wide enough for any
		// entry. It also restores defaults: the name Baby and a daytime start of 480, which is
		// 8:00 AM.
		assertTrue(mat.received().contains("60FF"));
		assertEquals(0, app.getDataFromDbByRange(new Date(0), new Date(Long.MAX_VALUE / 2)).size());
		assertEquals("Baby", app.getPreferenceBabyInfoName());
		assertEquals(480, app.getPreferenceDaytimeStartMins());
	}

	@Test
	public void theMatsSettingsFrameUpdatesTheSettings() {
		startConnected();
		openTab(SETTINGS);
		// wake-up only, sensitivity 3, volume 1
		mat.sendHex("05010301FF");
		mat.run(500);
		assertFalse(app.getPreferenceAbsenseAlarmSwitch());
		assertTrue(app.getPreferenceWakeupAlarmSwitch());
		assertEquals(3, app.getPreferenceMatSensitivityLevel());
		assertEquals(1, app.getPreferenceMatVolumeLevel());
		assertEquals("Off", rowValue(SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE));
		assertEquals("On", rowValue(SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP));
	}
}
