/*
 * Checks CommandProcessor in both directions using hex strings. The compose methods must give
 * exact request frames: the command byte first, then any data, with FF last. commandParser must
 * turn mat frames, given as hex text or as a byte array with a length, into a CommandContent whose
 * commandId and typed parameter carry the decoded fields. An unknown first byte must throw.
 */
package com.fenrotra.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenrotra.Utility.CommandProcessor.COMMANDID;
import com.fenrotra.Utility.CommandProcessor.CommandContent;
import com.fenrotra.Utility.CommandProcessor.ParameterBabyStatus;
import com.fenrotra.Utility.CommandProcessor.ParameterBreathScope;
import com.fenrotra.Utility.CommandProcessor.ParameterMatStatus;
import com.fenrotra.Utility.CommandProcessor.ParameterMatTemperature;
import com.fenrotra.Utility.CommandProcessor.ParameterSleepingLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandProcessorTest {

	private final CommandProcessor cp = new CommandProcessor();

	/**
	 * Writes the whole array as hex text, so each request can be compared against an upper-case
	 * hex literal.
	 */
	private static String hex(byte[] b) {
		return StringUtility.byte2HexStr(b, b.length);
	}

	@Test
	public void composesEachRequestTheAppSends() {
		assertEquals("5201FF", hex(cp.composeBreathScopeRequest(true)));
		assertEquals("5200FF", hex(cp.composeBreathScopeRequest(false)));
		assertEquals("5040FF", hex(cp.composeActivityLogRequest((byte) 0x40)));
		// Each digit pair of "15122026230542" becomes one byte: 15, 12, 20, 26, 23, 05 and 42 give
		// 0F 0C 14 1A 17 05 2A.
		assertEquals("530F0C141A17052AFF", hex(cp.composeSyncTime("1512202623054" + "2")));
		assertEquals("544DFF", hex(cp.composeSyncAlarmStatus((short) 0x4D)));
		// The 35 passed in appears as the last data byte, 0x23, just before FF.
		assertEquals("5501000023FF", hex(cp.composeSyncDeviceInfo(CommandProcessor.COMMAND_DEVICE_TYPE_ANDROID_STR, 35)));
		assertEquals("5603FF", hex(cp.composeSetSensitivityLevel(3)));
		assertEquals("5702FF", hex(cp.composeSetMatVolume(2)));
		// A negative volume yields no frame at all, rather than one with a clamped value.
		assertEquals(null, cp.composeSetMatVolume(-1));
		assertEquals("5801FF", hex(cp.composeMuteSpeaker(true)));
		assertEquals("5800FF", hex(cp.composeMuteSpeaker(false)));
		assertEquals("59FF", hex(cp.composeClearAlarm()));
		assertEquals("5B01FF", hex(cp.composeA2dpRequest(true)));
		assertEquals("5B00FF", hex(cp.composeA2dpRequest(false)));
		assertEquals("5CFF", hex(cp.composeMatMcuVersionRequest()));
		assertEquals("5FFF", hex(cp.composeMatBluetoothVersionRequest()));
		assertEquals("60FF", hex(cp.composeFactoryResetRequest()));
		// The reverse conversion must accept lower-case hex.
		assertArrayEquals(new byte[] { 0x58, 0x01, (byte) 0xFF }, StringUtility.hexStr2Bytes("5801ff"));
	}

	@Test
	public void parsesBabyStatusFlagsBreathRateAndRssi() {
		// In 01 00 2A B4, the flag byte 00 is a plain report: the third byte 0x2A gives breath
		// rate 42, and the fourth, 0xB4, is kept as the rssi value 180.
		ParameterBabyStatus sleeping = (ParameterBabyStatus) cp.commandParser("01002AB4FF").parameter;
		assertEquals(42, sleeping.breathRate);
		assertEquals(0xB4, sleeping.rssiVal);
		assertFalse(sleeping.isStatus);

		// Flag byte 03 alone must set both isMoving and isBetteryLow, which marks the frame as a
		// status one.
		ParameterBabyStatus batteryMoving = (ParameterBabyStatus) cp.commandParser("010300FF").parameter;
		assertTrue(batteryMoving.isMoving);
		assertTrue(batteryMoving.isBetteryLow);
		assertTrue(batteryMoving.isStatus);

		// Special values in the breath byte: FF means the mat is initialising, 7F means no baby on
		// the mat, 85 means toggle, and 00 means apnea with rate 0.
		assertTrue(((ParameterBabyStatus) cp.commandParser("0100FFFF").parameter).isMatInit);
		assertTrue(((ParameterBabyStatus) cp.commandParser("01007FFF").parameter).isNoBabyOnMat);
		assertTrue(((ParameterBabyStatus) cp.commandParser("010085FF").parameter).isToggle);
		ParameterBabyStatus apnea = (ParameterBabyStatus) cp.commandParser("010000FF").parameter;
		assertTrue(apnea.isApnea);
		assertEquals(0, apnea.breathRate);
		// apnea and absence together become a toggle
		ParameterBabyStatus both = (ParameterBabyStatus) cp.commandParser("011400FF").parameter;
		assertTrue(both.isToggle);
		assertFalse(both.isApnea || both.isAbsence);
		// Flag byte 0x68 must be read as an error frame with code 8.
		ParameterBabyStatus error = (ParameterBabyStatus) cp.commandParser("016800FF").parameter;
		assertTrue(error.isErrorCode);
		assertEquals(8, error.errorCode);
	}

	@Test
	public void parsesTheOtherMatFrames() {
		CommandContent scope = cp.commandParser("0202D6D5FF");
		assertEquals(COMMANDID.COMMAND_BREATHSCOPE, scope.commandId);
		// The two data bytes D6 D5 are read low byte first, giving 0xD5D6.
		assertEquals(0xD5D6, ((ParameterBreathScope) scope.parameter).breathScope);

		// 0x19 is the whole degrees (25) and 05 the tenths, giving 25.5.
		assertEquals(25.5, ((ParameterMatTemperature) cp.commandParser("041905FF").parameter).temperatureC, 0.001);
		// With no tenths byte, F6 is taken as a signed byte, so the result is -10.
		assertEquals(-10, ((ParameterMatTemperature) cp.commandParser("04F6FF").parameter).temperatureC, 0.001);

		// Flag byte 09 must enable the wake-up and slow-breath alarms but not the absence or
		// rapid-breath ones; 02 is the sensitivity and 03 the volume.
		ParameterMatStatus status = (ParameterMatStatus) cp.commandParser("05090203FF").parameter;
		assertTrue(status.isWakeupAlarmEnable && status.isSlowBREnable);
		assertFalse(status.isAbsenseAlarmEnable || status.isRapidBREnable);
		assertEquals(2, status.sensitivityLevel);
		assertEquals(3, status.matVolume);

		assertEquals("11", ((CommandProcessor.ParameterMatInfo) cp.commandParser("070111FF").parameter).matVersion);
		assertEquals(COMMANDID.COMMAND_MAT_SYNC_TIME_REQUEST, cp.commandParser("06FF").commandId);
		assertEquals(COMMANDID.COMMAND_MAT_SHUTDOWN, cp.commandParser("21FF").commandId);
		// The three version bytes are kept as hex text rather than as a number.
		assertEquals("0F021A", ((CommandProcessor.ParameterMatMcuVersion) cp.commandParser("0A0F021AFF").parameter).matMcuVersion);
		assertEquals(16, ((CommandProcessor.ParameterMatBluetoothVersion) cp.commandParser("0D0010FF").parameter).matBluetoothVersion);
		// Unlike the breath scope, these two bytes are read high byte first: 01 18 gives 0x118,
		// which is 280. The Bluetooth version 00 10 above gives 16 the same way.
		assertEquals(0x118, ((CommandProcessor.ParameterSoundLevel) cp.commandParser("0B0118FF").parameter).soundLevel);
	}

	@Test
	public void parsesAnActivityLogIntoSleepSegments() {
		// 2026-12-14, hour 1: breathing at 01:00:00 and 01:04:00, no baby at 01:08:00
		byte[] log = { 0x03, 0x02, 0x07, (byte) 0xEA, 12, 14, 0, 17,
				1, 3,
				0, 0, 0x00, 0x28, 0,
				4, 0, 0x00, 0x28, 0,
				8, 0, 0x00, 0x7F, 0 };
		// The second byte gives dateSequence 2, and 0x07EA is 2026. Three five-byte records
		// follow, at minutes 0, 4 and 8. Two carry 0x28 (40 breaths); the last carries 0x7F, as in
		// the no-baby frame above. The parser must join them into a single segment from 01:00 that
		// ends at the no-baby record's 01:08.
		CommandContent content = cp.commandParser(log, log.length);
		ParameterSleepingLog param = (ParameterSleepingLog) content.parameter;
		assertEquals(COMMANDID.COMMAND_ACTIVITYLOG_RESPONSE, content.commandId);
		assertEquals(2, param.dateSequence);
		assertEquals(1, param.sleepingLogDataList.size());
		assertEquals(1, param.sleepingLogDataList.get(0).startTime.getHours());
		assertEquals(0, param.sleepingLogDataList.get(0).startTime.getMinutes());
		assertEquals(8, param.sleepingLogDataList.get(0).endTime.getMinutes());
	}

	@Test
	public void rejectsAnUnknownFrameType() {
		try {
			// 0x77 matches no known command, so parsing must throw instead of returning a content
			// object.
			cp.commandParser("7711FF");
			fail();
		} catch (InvalidParameterException expected) {
		}
	}
}
