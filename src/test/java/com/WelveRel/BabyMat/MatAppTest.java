/*
 * Gives the app's UI tests one shared harness, and every later step runs through the fields that
 * start() sets. start() wires Robolectric's media player, the alarm volume, the media store
 * provider and the mat before it builds MainActivity. The helpers then drive the app as a user
 * would, and each tap or tab switch is followed by a mat.run call so the app has reacted before
 * the test looks. Sounds are tracked through the players list, alarms through the shadow
 * AlarmManager, and started screens through the activity's queue of started intents. Subclasses
 * must call start() or startConnected() first, because the other helpers use mat and activity.
 */
package com.WelveRel.BabyMat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.WelveRel.BabyMat.stub.MatBluetoothDeviceShadow;
import com.WelveRel.BabyMat.stub.StandInMat;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the README does, with the stand-in mat in range, and offers the steps a user
 * takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatBluetoothDeviceShadow.class)
public abstract class MatAppTest {
	/**
	 * Positions of the navigation items, passed to setSelectedNavigationItem by openTab.
	 */
	static final int HOME = 0, MUSIC = 1, LOG = 2, BREATH = 3, SETTINGS = 4;

	@Rule
	public final FreshProcess process = new FreshProcess();
	protected StandInMat mat;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected AppContext app;
	/** Every media player the app has created, oldest first. */
	protected final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** Attaches the mat and starts MainActivity; nothing has connected yet. */
	protected void start() {
		start(null);
	}

	/** As start(), with MainActivity opened by that intent. */
	protected void start(android.content.Intent intent) {
		// the phone's sounds and songs: any source plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each player the app creates is recorded here, so soundPlaying() and the volume checks
		// can see players the app never hands out; the list is only ever added to.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		android.media.AudioManager audio = (android.media.AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
		audio.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 5, 0);
		// Registered under the MediaStore authority before the activity is built, so queries the
		// app makes from its first moment reach PhoneMediaStore.
		Robolectric.setupContentProvider(PhoneMediaStore.class, android.provider.MediaStore.AUTHORITY);
		// Attached before the activity is set up, so the mat is there when the app first looks for
		// it.
		mat = StandInMat.attach();
		app = AppContext.getInstance();
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Starts the app and lets it find the mat, connect and finish its handshake. */
	protected void startConnected() {
		start();
		// Thirty seconds of mat time for the connection. Clearing afterwards leaves received()
		// with only what later steps send.
		mat.run(30000);
		mat.clearReceived();
	}

	/**
	 * Runs until done, or for at most that long in real time, for work the app does on its own
	 * threads and timers.
	 */
	protected void runRealUntil(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
		// A wall-clock deadline. If done never turns true the method simply returns after millis,
		// so the caller must assert the outcome itself.
		long until = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
			mat.run(100);
			Thread.sleep(20);
		}
	}

	/** The app's alarm of that AlarmManager type, or null. */
	protected ShadowAlarmManager.ScheduledAlarm alarmOfType(int type) {
		android.app.AlarmManager alarms = (android.app.AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE);
		// Returns the first scheduled alarm of that type when several exist.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (alarm.type == type) {
				return alarm;
			}
		}
		return null;
	}

	protected void openTab(int tab) {
		activity.getSupportActionBar().setSelectedNavigationItem(tab);
		mat.run(1000);
	}

	/** Taps that row of the Settings list. */
	protected void openSetting(int row) {
		android.widget.ListView list = view(R.id.settings_moniter);
		// The row view is built fresh from the adapter, and both position and id are the row
		// index.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		mat.run(1000);
	}

	/**
	 * Unchecked cast: a wrong T fails with ClassCastException where the result is used, and an id
	 * not in the current layout gives null.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Whether the image view shows that drawable resource. */
	protected boolean shows(int imageViewId, int drawableId) {
		android.graphics.drawable.Drawable shown = ((android.widget.ImageView) view(imageViewId)).getDrawable();
		// Drawables are compared by constant state, so two instances from the same resource match;
		// an image view with no drawable gives false.
		return shown != null && shown.getConstantState().equals(activity.getResources().getDrawable(drawableId).getConstantState());
	}

	/** Whether any sound is playing. */
	protected boolean soundPlaying() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	protected void click(int id) {
		view(id).performClick();
		mat.run(500);
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Runs for that long and collects each new message of the dialog on screen. */
	protected List<String> dialogMessages(long millis) {
		List<String> messages = new ArrayList<String>();
		// Steps are 100 ms, so a length that is not a multiple of 100 rounds up: 250 runs three
		// steps, or 300 ms.
		for (long done = 0; done < millis; done += 100) {
			mat.run(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
				String message = String.valueOf(shadowOf((android.app.ProgressDialog) dialog).getMessage());
				// A message is added only when it differs from the last one recorded, so A, A, B,
				// A gives [A, B, A].
				if (messages.isEmpty() || !messages.get(messages.size() - 1).equals(message)) {
					messages.add(message);
				}
			}
		}
		return messages;
	}

	/** The intent of the alarm screen the app started last, or null. */
	protected android.content.Intent startedAlarm() {
		android.content.Intent started = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity consumes each intent it returns. Intents for other activities are
		// therefore dropped, and a later call sees only what comes after the one returned.
		while (started != null && !AlarmBeeBeeDialog.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}

	/** Opens the alarm screen the app started last, as the system would. */
	protected AlarmBeeBeeDialog showAlarm() {
		android.content.Intent started = startedAlarm();
		// Built and set up as a new activity from that intent; null when no alarm screen was
		// started.
		return started == null ? null : org.robolectric.Robolectric.buildActivity(AlarmBeeBeeDialog.class, started).setup().get();
	}

	/** The message of the alarm screen the app started last. */
	protected String alarmMessage() {
		AlarmBeeBeeDialog alarm = showAlarm();
		return alarm == null ? null : ((android.widget.TextView) alarm.findViewById(R.id.messageText)).getText().toString();
	}
}
