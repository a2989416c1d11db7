/*
 * Robolectric tests of the app's alarms, driven through the mat helper, activity controller and
 * sound checks inherited from MatAppTest. Most tests start connected, feed status frames with
 * mat.setStatus and step time with mat.run. They then inspect dialogs, platform shadows and the
 * frames the mat received. Where a timer or worker thread runs on real time, runRealUntil waits on
 * a condition instead. The cases cover status alarms and their switches, sound and vibration,
 * battery and feeding reminders, the reminder's reschedule after boot, the watchdog, quitting, the
 * lock screen and the alarm service's wake lock.
 */
package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;

import java.util.Collections;

public class AlarmJobsTest extends MatAppTest {

	private Vibrator vibrator() {
		return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private boolean keyguardOn() {
		// Asks the shadow of a keyguard lock whether the keyguard is enabled.
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		return shadowOf(keyguard.newKeyguardLock("test")).isEnabled();
	}

	/** Sends a status frame and returns the message of the alarm it raises, or null. */
	private String alarmFor(int flags, int breathRate) {
		// The clean frame makes each call a fresh change. The same frame twice in a row raises no
		// second alarm, as theAlarmSoundsAndVibratesAndOkClearsIt shows.
		mat.setStatus(0x00, 40);
		mat.run(1000);
		mat.setStatus(flags, breathRate);
		mat.run(1000);
		AlarmBeeBeeDialog alarm = showAlarm();
		if (alarm == null) {
			return null;
		}
		String message = ((android.widget.TextView) alarm.findViewById(R.id.messageText)).getText().toString();
		// OK is pressed so that the next call starts with no alarm showing.
		alarm.findViewById(R.id.btnOk).performClick();
		mat.run(500);
		return message;
	}

	@Test
	public void statusFramesRaiseTheirAlarmsAsTheSwitchesAllow() {
		startConnected();
		assertEquals("Baby is off the mat", alarmFor(0x04, 0x00));
		assertEquals("No breathing detected", alarmFor(0x10, 0x00));
		// 0x14 has both the 0x04 and 0x10 bits set, yet gets its own message. 0x20 reads as rapid
		// or slow depending on the rate, 65 or 18.
		assertEquals("Baby status changed, please check", alarmFor(0x14, 0x00));
		assertEquals("Mat sensor broken", alarmFor(0x61, 0x00));
		assertEquals("Weight limit exceeded", alarmFor(0x68, 0x00));
		assertEquals("Rapid breathing", alarmFor(0x20, 65));
		assertEquals("Slow breathing", alarmFor(0x20, 18));
		assertEquals("Baby is awake", alarmFor(0x08, 0x00));

		// wake-up 1, absence 2, rapid 4, slow 8: with all off, only apnea, toggle and errors sound
		mat.setAlarmFlags(0x00);
		mat.run(500);
		// Each silenced frame gives null because no dialog appears. The apnea frame afterwards
		// shows that frames still arrive.
		assertNull(alarmFor(0x04, 0x00));
		assertNull(alarmFor(0x20, 65));
		assertNull(alarmFor(0x20, 18));
		assertNull(alarmFor(0x08, 0x00));
		assertEquals("No breathing detected", alarmFor(0x10, 0x00));
	}

	@Test
	public void aSlowRateUpToTheSlowLimitReadsSlow() {
		startConnected();
		assertEquals("Slow breathing", alarmFor(0x20, 25));
		// A rate of 30 still counts as slow, as does 25.
		assertEquals("Slow breathing", alarmFor(0x20, 30));
	}

	@Test
	public void theAlarmSoundsAndVibratesAndOkClearsIt() {
		startConnected();
		mat.setStatus(0x04, 0x00);
		mat.run(1000);
		AlarmBeeBeeDialog alarm = showAlarm();
		mat.run(500);
		assertTrue(shadowOf(vibrator()).isVibrating());
		assertTrue(soundPlaying());

		alarm.findViewById(R.id.btnOk).performClick();
		mat.run(500);
		assertTrue(mat.received().contains("59FF"));
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertFalse(soundPlaying());
		assertTrue(alarm.isFinishing());

		// the same frame again: the mat's alarm is cleared again, with no new alarm
		mat.clearReceived();
		mat.setStatus(0x04, 0x00);
		mat.run(500);
		// singletonList also shows that nothing else was sent to the mat.
		assertEquals(Collections.singletonList("59FF"), mat.received());
		assertNull(showAlarm());
	}

	@Test
	public void batteryLowShowsOncePerConnectionThenBeepsEveryMinute() throws Exception {
		startConnected();
		mat.setStatus(0x02, 40);
		mat.run(1000);
		AlarmBeeBeeDialog alarm = showAlarm();
		assertEquals("Mat battery low", ((TextView) alarm.findViewById(R.id.messageText)).getText().toString());
		alarm.findViewById(R.id.btnOk).performClick();
		mat.setStatus(0x00, 40);
		// The clean frame in between would let any other alarm rise again, so the missing dialog
		// comes from the once-per-connection rule alone.
		mat.run(1000);
		mat.setStatus(0x02, 40);
		mat.run(1000);
		assertNull(showAlarm());

		// the reminder runs on a timer of a minute, in real time
		int before = players.size();
		// A new player within 65 s, just over the one-minute timer, counts as the reminder beep.
		runRealUntil(65000, () -> players.size() > before);
		assertTrue(players.size() > before);
		assertTrue(soundPlaying());
	}

	@Test
	public void theFeedingReminderIsSetRaisedAndSetAgainAfterBoot() {
		startConnected();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		openTab(SETTINGS);
		openSetting(SettingFragment.SETTINGLIST_ID_FEEDING_SWITCH);
		click(R.id.buttonStop);
		ShadowAlarmManager.ScheduledAlarm reminder = alarmOfType(AlarmManager.RTC_WAKEUP);
		// 120 minutes in ms is 120 * 60 * 1000 = 7,200,000.
		assertEquals(120 * 60 * 1000L, reminder.interval);

		// the alarm fires: the service brings MainActivity up with the feeding alarm
		Intent fired = shadowOf(reminder.operation).getSavedIntent();
		Robolectric.buildIntentService(AlarmBroadcastReceiver.class, fired).create().handleIntent();
		mat.run(100);
		Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// newIntent delivers the started intent to the activity that is already running.
		controller.newIntent(toMain);
		mat.run(2000);
		assertEquals("Feeding time", alarmMessage());

		// after a reboot the alarm is set again
		shadowOf(alarms).getScheduledAlarms().clear();
		new OnBootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(120 * 60 * 1000L, alarmOfType(AlarmManager.RTC_WAKEUP).interval);
	}

	@Test
	public void afterABootTheReminderKeepsItsSlots() {
		AppContext app = AppContext.getInstance();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// 90 minutes, or 5,400,000 ms.
		long interval = 90 * 60000L;
		app.setPreferenceFeedingSwitch(true);
		app.setPreferenceFeedingReminderInterval(90);

		// rebooted before the first reminder: it comes at its time
		long first = System.currentTimeMillis() + interval / 3;
		// Half an hour ahead, so the first reminder keeps its own time.
		app.setPreferenceFeedingReminderStartTime(first);
		new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(first, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

		// two slots passed while the phone was off: the last one fires at once
		first = System.currentTimeMillis() - 2 * interval + interval / 3;
		// first is now 150 minutes back, so the slots 150 and 60 minutes back have both passed.
		// The expected trigger, first + interval, is the later of them and already past.
		app.setPreferenceFeedingReminderStartTime(first);
		new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(first + interval, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void theWatchdogOffersARestartWhenTheAppIsGone() {
		startConnected();
		ShadowAlarmManager.ScheduledAlarm watchdog = alarmOfType(AlarmManager.ELAPSED_REALTIME_WAKEUP);
		// The watchdog repeats every 20,000 ms on elapsed time.
		assertEquals(20000, watchdog.interval);
		Intent check = shadowOf(watchdog.operation).getSavedIntent();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = activity.getPackageName();
		// With the app's own process listed as running, the check starts nothing.
		shadowOf(am).setProcesses(Collections.singletonList(process));
		new AppWatchdogBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), check);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the app's process has died while the screen is off; the watchdog runs in its own
		process.processName = activity.getPackageName() + ":watchdog";
		// Only the watchdog's process is listed, so the app's process name is no longer found.
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		new AppWatchdogBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), check);
		Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppsNeedReStartDialog.class.getName(), offer.getComponent().getClassName());
		// the offer shows over the lock screen, and the phone keeps its lock
		assertTrue(keyguardOn());
		// Setting up the offered activity is what starts its sound.
		Robolectric.buildActivity(AppsNeedReStartDialog.class, offer).setup();
		assertTrue(soundPlaying());
	}

	@Test
	public void backAsksThenQuitsAndTheNotificationShowsInTheBackground() {
		startConnected();
		openTab(BREATH);
		mat.clearReceived();

		// another app comes to the front while the screen is on
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		// A top task from another package puts the app in the background when it stops, which is
		// when the status bar notification is expected.
		shadowOf(am).setTasks(Collections.singletonList(other));
		controller.pause().stop();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(MainActivity.ICON_STATUSBAR_NOTFICATION_ID));
		shadowOf(am).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		controller.start().resume();
		mat.run(500);

		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit the app? The mat will no longer be monitored.", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mat.run(500);
		assertTrue(mat.received().contains("5200FF"));
		assertFalse(app.getPreferenceAppShouldRunning());
		// The watchdog alarm must be gone, or it would offer a restart after a deliberate quit.
		assertNull(alarmOfType(AlarmManager.ELAPSED_REALTIME_WAKEUP));
		assertTrue(activity.isFinishing());
	}
	@Test
	public void theAlarmScreenShowsOverTheLockAndGivesItBackWhenClosed() {
		startConnected();
		mat.setStatus(0x04, 0x00);
		mat.run(1000);
		// The frame by itself leaves the keyguard alone. The alarm activity, built from the intent
		// the app started, is then taken through its whole life.
		assertFalse(keyguardOn());
		ActivityController<AlarmBeeBeeDialog> alarm = Robolectric.buildActivity(AlarmBeeBeeDialog.class, startedAlarm()).setup();
		alarm.get().findViewById(R.id.btnOk).performClick();
		mat.run(500);
		alarm.pause().stop().destroy();
		// The keyguard comes back only after the alarm activity is destroyed, not when OK is
		// pressed.
		assertTrue(keyguardOn());
	}

	@Test
	public void alarmsInTheBackgroundEachCarryTheirOwnCode() {
		startConnected();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf(am).setTasks(Collections.singletonList(other));
		// the baby leaves the mat, comes back, then stops breathing: absence 2, then apnea 4
		mat.setStatus(0x04, 0x00);
		mat.run(1000);
		// getNextStartedService takes the oldest queued start, which belongs to the absence alarm.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("BABYMAT_INTENT_TYPE", 0));
		mat.setStatus(0x00, 40);
		mat.run(1000);
		mat.setStatus(0x10, 0x00);
		mat.run(1000);
		Intent last = null;
		// Drains the queue down to the newest start, since the frames may have queued more than
		// one service.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			last = next;
		}
		assertEquals(4, last.getIntExtra("BABYMAT_INTENT_TYPE", 0));
	}

	@Test
	public void anAlarmThatStartsTheAppStillLinksTheMat() {
		// the feeding reminder's service opens the app, which was not running
		Intent alarm = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The same flag and type that theAlarmServiceLetsTheScreenSleepAgain fires, with the
		// current time as the timestamp.
		alarm.putExtra("BABYMAT_INTENT_FLAG", 161);
		alarm.putExtra("BABYMAT_INTENT_TYPE", 1);
		alarm.putExtra("BABYMAT_INTENT_TIMESTAMP", System.currentTimeMillis());
		start(alarm);
		// 30 s gives the cold start time to find and link the mat before the link and the alarm
		// are both checked.
		mat.run(30000);
		assertTrue(app.getSystemState().isSppConnected);
		assertEquals("Feeding time", alarmMessage());
	}

	@Test
	public void theAlarmServiceLetsTheScreenSleepAgain() throws Exception {
		startConnected();
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// With the screen off, the service has to take a wake lock.
		shadowOf(pm).setIsInteractive(false);
		Intent fired = new Intent(activity, AlarmBroadcastReceiver.class);
		fired.putExtra("BABYMAT_INTENT_FLAG", 161);
		fired.putExtra("BABYMAT_INTENT_TYPE", 1);
		// the service works on its own thread and ends once the app is opened
		ServiceController<AlarmBroadcastReceiver> service = Robolectric.buildService(AlarmBroadcastReceiver.class, fired).create().startCommand(0, 1);
		runRealUntil(5000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		service.destroy();
		mat.run(6000);
		// The lock must be released within the 6 s that follow the service's end.
		assertFalse(lock.isHeld());

		// without the flag to open the app, the screen is woken and let go all the same
		fired.putExtra("BABYMAT_INTENT_FLAG", 160);
		Robolectric.buildIntentService(AlarmBroadcastReceiver.class, fired).create().handleIntent();
		lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		mat.run(6000);
		assertFalse(lock.isHeld());
	}

	@Test
	public void aNewAlarmSoundTakesOverFromTheOneBefore() {
		startConnected();
		mat.setStatus(0x04, 0x00);
		mat.run(1000);
		AlarmBeeBeeDialog alarm = showAlarm();
		mat.run(500);
		assertTrue(soundPlaying());
		// a second alarm sounds while the first still loops; OK then silences the phone
		app.playAlarm(AppContext.AlarmType.APNEA_ALARM);
		alarm.findViewById(R.id.btnOk).performClick();
		mat.run(500);
		assertFalse(soundPlaying());
	}

	@Test
	public void anotherAppCannotQuitTheApp() throws Exception {
		startConnected();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// An installed package with its own context, so the broadcast is sent from that package's
		// identity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		Context otherApp = RuntimeEnvironment.getApplication().createPackageContext("com.example.other", 0);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		otherApp.sendBroadcast(new Intent("com.WelveRel.BabyMat.action.QUIT_APP"));
		mat.run(500);
		// The same latest dialog before and after shows that the foreign quit broadcast produced
		// nothing.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// the app's own broadcast still reaches it
		app.sendQuitApp();
		mat.run(500);
		// The app's own broadcast is answered with the firmware dialog, which shows that the
		// receiver itself works.
		assertEquals("The mat's firmware is not supported by this app. The app will close.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
