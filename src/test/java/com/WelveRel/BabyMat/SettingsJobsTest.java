package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.WelveRel.BabyMat.ormDatabase.SleepLog;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

public class SettingsJobsTest extends MatAppTest {

	/** The row of the Settings list as the list shows it. */
	private View row(int position) {
		ListView list = view(R.id.settings_moniter);
		return list.getAdapter().getView(position, null, list);
	}

	private String rowValue(int position) {
		return ((TextView) row(position).findViewById(R.id.value)).getText().toString();
	}

	private Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The user picks that item of the spinner. */
	private void pick(Spinner spinner, int position) {
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		mat.run(500);
	}

	@Test
	public void theListShowsEachCurrentValue() {
		AppContext.getInstance().setPreferenceBabyInfoName("Mia");
		Calendar birthday = Calendar.getInstance();
		birthday.set(2026, Calendar.MARCH, 4);
		AppContext.getInstance().setPreferenceBabyInfoBirthday(birthday.getTime());
		startConnected();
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
		assertEquals(0.3f, app.getPreferenceSoundValue(), 0.001f);

		ToggleButton vibrate = (ToggleButton) row(SettingFragment.SETTINGLIST_ID_MONITOR_VIBRATE).findViewById(R.id.buttonStop);
		assertTrue(vibrate.isChecked());
		vibrate.performClick();
		mat.run(500);
		assertEquals(2, app.getPreferenceAlarmRingtoneType());

		Spinner temperature = (Spinner) row(SettingFragment.SETTINGLIST_ID_WELVEREL_TEMPERATURE).findViewById(R.id.spinner);
		pick(temperature, 0);
		openTab(HOME);
		assertEquals("24 \u2103", text(R.id.textHomeTemperature));

		// an alarm now sounds at that volume without vibrating
		mat.setStatus(0x04, 0x00);
		mat.run(1000);
		showAlarm();
		mat.run(500);
		assertTrue(soundPlaying());
		assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(0.3f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 0.001f);
	}

	@Test
	public void theInstructionsPageOpensAndGoesBack() {
		startConnected();
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_INSTRUCTIONS);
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
		assertTrue(view(R.id.buttonStopMonitoring).isEnabled());
		click(R.id.buttonStopMonitoring);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop monitoring and close the app?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(500);
		assertFalse(app.getPreferenceAppShouldRunning());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theStopMonitoringButtonWaitsForTheMat() {
		start();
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
		assertEquals("Ann", name.getText().toString());
		name.setText("Mia Rose 2025");
		assertEquals("Mia Rose 2", name.getText().toString());
		click(R.id.buttonBack);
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
		month.setCurrentItem(Calendar.FEBRUARY, true);
		mat.run(1000);
		assertEquals(0xFFFF0000, ((TextView) view(R.id.textDesc)).getCurrentTextColor());
		assertEquals("Invalid date", text(R.id.textDesc));
		click(R.id.buttonBack);
		assertEquals(SettingDetailsTimePickerFragment.class, page().getClass());
		assertEquals(before, app.getPreferenceBabyInfoBirthday());

		Calendar tenDaysAgo = Calendar.getInstance();
		tenDaysAgo.add(Calendar.DAY_OF_MONTH, -10);
		year.setCurrentItem(4 - (Calendar.getInstance().get(Calendar.YEAR) - tenDaysAgo.get(Calendar.YEAR)), true);
		month.setCurrentItem(tenDaysAgo.get(Calendar.MONTH), true);
		day.setCurrentItem(tenDaysAgo.get(Calendar.DAY_OF_MONTH) - 1, true);
		mat.run(1000);
		assertEquals(0xFFFFFFFF, ((TextView) view(R.id.textDesc)).getCurrentTextColor());
		click(R.id.buttonBack);
		openTab(HOME);
		mat.run(500);
		assertEquals("10 days", text(R.id.textHomeError));
	}
}
