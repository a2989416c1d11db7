package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;

import java.util.Collections;

public class AlarmJobsTest extends MatAppTest {

	private Vibrator vibrator() {
		return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** Sends a status frame and returns the message of the alarm it raises, or null. */
	private String alarmFor(int flags, int breathRate) {
		mat.setStatus(0x00, 40);
		mat.run(1000);
		mat.setStatus(flags, breathRate);
		mat.run(1000);
		AlarmBeeBeeDialog alarm = showAlarm();
		if (alarm == null) {
			return null;
		}
		String message = ((android.widget.TextView) alarm.findViewById(R.id.messageText)).getText().toString();
		alarm.findViewById(R.id.btnOk).performClick();
		mat.run(500);
		return message;
	}

	@Test
	public void statusFramesRaiseTheirAlarmsAsTheSwitchesAllow() {
		startConnected();
		assertEquals("Baby is off the mat", alarmFor(0x04, 0x00));
		assertEquals("No breathing detected", alarmFor(0x10, 0x00));
		assertEquals("Baby status changed, please check", alarmFor(0x14, 0x00));
		assertEquals("Mat sensor broken", alarmFor(0x61, 0x00));
		assertEquals("Weight limit exceeded", alarmFor(0x68, 0x00));
		assertEquals("Rapid breathing", alarmFor(0x20, 65));
		assertEquals("Slow breathing", alarmFor(0x20, 18));
		assertEquals("Baby is awake", alarmFor(0x08, 0x00));

		// wake-up 1, absence 2, rapid 4, slow 8: with all off, only apnea, toggle and errors sound
		mat.setAlarmFlags(0x00);
		mat.run(500);
		assertNull(alarmFor(0x04, 0x00));
		assertNull(alarmFor(0x20, 65));
		assertNull(alarmFor(0x20, 18));
		assertNull(alarmFor(0x08, 0x00));
		assertEquals("No breathing detected", alarmFor(0x10, 0x00));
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
		assertEquals(Collections.singletonList("59FF"), mat.received());
		assertNull(showAlarm());
	}
}
