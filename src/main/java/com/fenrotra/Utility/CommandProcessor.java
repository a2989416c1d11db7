/*
 * Translates between the mat's hex-text command packets and Java objects. Outgoing commands are
 * built by commandComposer, which joins a type, an optional id and an optional parameter and ends
 * them with the FF terminator. Incoming text packets go to commandParser(String), which checks the
 * terminator, reads the leading type byte and sends the body to a per-type parse method; the
 * result comes back as a PARAMETER subclass inside a CommandContent. Activity-log packets arrive
 * as raw bytes in commandParser(byte[], int), which reads each record's status through
 * parseBabyStatus and groups records into sleeping and moving sessions using isSleeping, isMoving
 * and isEndPoint. The class has no instance fields, so each call returns its own fresh objects.
 */
package com.fenrotra.Utility;

import android.util.Log;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the wire constants, the result types and the parse and compose methods. Because
 * CommandContent is a non-static inner class, creating one needs a CommandProcessor instance.
 */
public class CommandProcessor {

	private static final String TAG = "CommandProcessor";

	/**
	 * Terminator that commandComposer appends to every packet and that commandParser(String) looks
	 * for with lastIndexOf. The match is case-sensitive, so a lowercase "ff" is not treated as the
	 * terminator.
	 */
	public static final String COMMAND_PACKAGE_END_STR = "FF";

	/**
	 * Request types are the first byte of packets this app sends; each is passed as commandtype to
	 * commandComposer by one of the compose methods further down.
	 */
	public static final String COMMAND_TYPE_STOPMONITORING_REQUEST_STR = "5D";
	public static final String COMMAND_TYPE_BREATHSCOPE_REQUEST_STR = "52";
	public static final String COMMAND_TYPE_ACTIVITYLOG_REQUEST_STR = "50";
	public static final String COMMAND_TYPE_TEMPERATURE_REQUEST_STR = "51";
	public static final String COMMAND_TYPE_SYNC_TIME_STR = "53";
	public static final String COMMAND_TYPE_SYNC_ALARM_STATUS_STR = "54";
	public static final String COMMAND_TYPE_SYNC_DEVICE_INFO_STR = "55";
	public static final String COMMAND_TYPE_SET_SENSITIVITY_LEVEL_STR = "56";
	public static final String COMMAND_TYPE_SET_MAT_VOLUME_STR = "57";
	public static final String COMMAND_TYPE_MUTE_SPEAKER = "58";
	public static final String COMMAND_TYPE_FACTORYRESET_REQUEST_STR = "60";
	public static final String COMMAND_TYPE_CLEAR_ALARM_STR = "59";
	public static final String COMMAND_TYPE_A2DP_STR = "5b";

	/**
	 * Response types are matched as whole strings against the first two hex characters of an
	 * incoming packet. The comparison uses equals, so "0B" matches and "0b" does not.
	 */
	public static final String COMMAND_TYPE_ACTIVITYLOG_RESPONSE_STR = "03";
	public static final String COMMAND_TYPE_ACTIVITYLOG_RESPONSE_STREAMLINE_STR = "A3";
	public static final String COMMAND_TYPE_TEMPERATURE_RESPONSE_STR = "04";
	public static final String COMMAND_TYPE_PATCH_RESPONSE_STR = "20";
	public static final String COMMAND_TYPE_MAT_SHUTDOWN_STR = "21";
	public static final String COMMAND_TYPE_MAT_SYNC_STATUS_STR = "05";
	public static final String COMMAND_TYPE_MAT_SYNC_MAT_INFO_STR = "07";
	public static final String COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_STR = "06";
	public static final String COMMAND_TYPE_SOUND_LEVEL_STR = "0B";
	public static final String COMMAND_TYPE_BREATHSCOPE_STR = "02";

	/*---------------------------
	 * command type value
	 * --------------------------
	 */
	public static final byte COMMAND_TYPE_BREATHSCOPE = 0x02;
	public static final byte COMMAND_TYPE_BREATHSCOPE_LENGTH = 5;
	/**
	 * Byte form of the type codes, compared with commandsBuffer[0] in the byte-array parser; only
	 * the activity-log types 0x03 and 0xA3 are handled there.
	 */
	public static final byte COMMAND_TYPE_ACTIVITYLOG_RESPONSE = 0x03;
	public static final byte COMMAND_TYPE_TEMPERATURE_RESPONSE = 0x04;
	public static final byte COMMAND_TYPE_TEMPERATURE_RESPONSE_LENGTH = 3;
	public static final byte COMMAND_TYPE_TEMPERATURE_RESPONSE_LENGTH_NEW = 4;
	public static final byte COMMAND_TYPE_MAT_SYNC_TIME_REQUEST = 0x06;
	public static final byte COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_LENGTH = 2;
	public static final byte COMMAND_TYPE_MAT_SHUTDOWN = 0x21;
	public static final byte COMMAND_TYPE_MAT_SHUTDOWN_LENGTH = 2;
	/**
	 * The cast is needed because 0xA3 is larger than a signed byte can hold; it stores -93, which
	 * matches a buffer byte of 0xA3 read without masking.
	 */
	public static final byte COMMAND_TYPE_ACTIVITYLOG_STREAMLINE_RESPONSE = (byte) 0xA3;

	public static final String COMMAND_TYPE_A2DP_CONNECT_REQUEST_STR = "01";
	public static final String COMMAND_TYPE_A2DP_DISCONNECT_REQUEST_STR = "00";

	/**
	 * Shares the value "01" with some id constants below, but this one is only compared against
	 * the packet type position.
	 */
	public static final String COMMAND_TYPE_BABYSTATUS_STR = "01";

	/**
	 * Flag bits in the high byte of a 16-bit baby-status word, tested one at a time with & by
	 * parseBabyStatus.
	 */
	public static final short COMMAND_BABYSTATUS_MOVING_STR = 0x0100;
	public static final short COMMAND_BABYSTATUS_BETTERY_LOW_STR = 0x0200;
	public static final short COMMAND_BABYSTATUS_ABSENCE_STR = 0x0400;
	public static final short COMMAND_BABYSTATUS_WAKEUP_STR = 0x0800;
	public static final short COMMAND_BABYSTATUS_APNEA_STR = 0x1000;
	public static final short COMMAND_BABYSTATUS_BREATHRATE_ABNORMAL_STR = 0x2000;
	/**
	 * An error word is one with both 0x4000 and 0x2000 set; the code itself is then taken from
	 * bits 0x0F00, so 0x6100 gives error code 1.
	 */
	public static final short COMMAND_BABYSTATUS_ERROR_CODE_STR = 0x6000;
	/**
	 * Combines moving, absence, wakeup, apnea and breath-rate-abnormal (0x0100, 0x0400, 0x0800,
	 * 0x1000, 0x2000) but leaves out battery-low 0x0200, so a word with only battery-low set still
	 * carries a breath rate in its low byte.
	 */
	public static final short COMMAND_BABYSTATUS_STATUS_ONLY_STR = 0x3D00;
	public static final short COMMAND_BABYSTATUS_ERROR_CODE_MASK_STR = 0x0F00;
	/**
	 * Special values of the low (breath-rate) byte: 0xFF means mat init, 0x7F no baby on the mat,
	 * bit 0x80 toggle, and 0x00 apnea.
	 */
	public static final short COMMAND_BABYSTATUS_IN_BR_MATINIT_STR = 0x000FF;
	public static final short COMMAND_BABYSTATUS_IN_BR_NOBABYONMAT_STR = 0x0007F;
	public static final short COMMAND_BABYSTATUS_IN_BR_TOGGLE_STR = 0x0080;
	public static final short COMMAND_BABYSTATUS_IN_BR_APNEA_STR = 0x0000;

	public static final String COMMAND_DEVICE_TYPE_PCU_STR = "00";
	public static final String COMMAND_DEVICE_TYPE_ANDROID_STR = "01";
	public static final String COMMAND_DEVICE_TYPE_IPHONE_STR = "02";
	public static final String COMMAND_DEVICE_TYPE_IPAD_STR = "03";

	public static final String COMMAND_MAT_TYPE_SMALL_STR = "01";
	public static final String COMMAND_MAT_TYPE_STANDARD_STR = "02";

	/**
	 * Bits of the alarm-enable byte, read by parseMatSyncStatus and expected in the status passed
	 * to composeSyncAlarmStatus.
	 */
	public static final short COMMAND_ALARM_STATUS_WAKEUP_ENABLE = 0x00000001;
	public static final short COMMAND_ALARM_STATUS_ABSENSE_ENABLE = 0x00000002;
	public static final short COMMAND_ALARM_STATUS_RAPIDBR_ENABLE = 0x00000004;
	public static final short COMMAND_ALARM_STATUS_SLOWBR_ENABLE = 0x00000008;

	public static final String COMMAND_MUTE_SPEAKER = "01";
	public static final String COMMAND_UNMUTE_SPEAKER = "00";

	public static final String COMMAND_BREATHSCOPE_REQUEST_ON_STR = "01";
	public static final String COMMAND_BREATHSCOPE_REQUEST_OFF_STR = "00";

	public static final String COMMAND_TYPE_SOUND_MONITOR_SWITCH_REQUEST_STR = "5E";
	public static final String COMMAND_SOUND_MONITOR_SWITCH_REQUEST_ON_STR = "01";
	public static final String COMMAND_SOUND_MONITOR_SWITCH_REQUEST_OFF_STR = "00";

	public static final String COMMAND_TYPE_REQUEST_MAT_MCU_VERSION = "5C";
	public static final String COMMAND_TYPE_RESPOND_MAT_MCU_VERSION = "0A";
	public static final String COMMAND_TYPE_REQUEST_MAT_BLUETOOTH_VERSION = "5F";
	public static final String COMMAND_TYPE_RESPOND_MAT_BLUETOOTH_VERSION = "0D";

	public static final int COMMAND_LENGTH_ACTIVITYLOG_RESPONSE_INDEX = 6;
	public static final int COMMAND_LENGTH_ACTIVITYLOG_RESPONSE_LENGTH = 2;

	/*---------------------------
	 * define the return result
	 * --------------------------
	 */
	public enum BabyStates {
		BABYSTATES_NONE, BABYSTATES_CONNECTFAILD, BABYSTATES_SLEEPING, BABYSTATUS_MOVING, BABYSTATES_BETTERYLOW, BABYSTATES_MATINIT, BABYSTATES_ABSENCE, BABYSTATES_NOBABYONMAT, BABYSTATES_WAKEUP, BABYSTATES_APNEA, BABYSTATES_TOGGLE, BABYSTATES_BREATH_RATE_ABNORMAL, BABYSTATUS_LINKLOST, BABYSTATUS_ERROR
	}

	public class ActivityLogDataBlock implements Serializable {
		long date = 0;
		long startTime = 0;
		long endTime = 0;
		BabyStates babyStates = BabyStates.BABYSTATES_NONE;
	}

	public class ActivityLogData implements Serializable {
		List<ActivityLogDataBlock> list = null;
	}

	/**
	 * Both activity-log response types, 0x03 and 0xA3, map to COMMAND_ACTIVITYLOG_RESPONSE, so
	 * callers cannot tell them apart from the id.
	 */
	public enum COMMANDID {
		COMMAND_NONE, COMMAND_BREATHSCOPE, COMMAND_BABYSTATUS, COMMAND_MAT_BLUETOOTH_VERSION, COMMAND_TEMPERATURE_REQUEST, COMMAND_TEMPERATURE_RESPONSE, COMMAND_ACTIVITYLOG_RESPONSE, COMMAND_MAT_SYNC_TIME_REQUEST, COMMAND_MAT_SYNC_STATUS, COMMAND_MAT_SYNC_MAT_INFO, COMMAND_PATCH_RESPONSE, COMMAND_MAT_SHUTDOWN, COMMAND_SOUND_LEVEL, COMMAND_MAT_MCU_VERSION
	}

	public static class BabyActivityLog {
		public long startTimeStamp = 0;
		public List<BabyActivity> babyActivityList = null;
	}

	public static class BabyActivity {
		public ParameterBabyStatus babyActivity;
		public long timeStamp;
	}

	/**
	 * Result of the byte-array parser. startDateTime is the log's day at 00:00:00, endDateTime is
	 * the latest record time the parser accepted, and each list stays null until its first session
	 * is added.
	 */
	public static class ParameterSleepingLog extends PARAMETER {
		public ArrayList<BabySleepingLogData> sleepingLogDataList = null;
		public ArrayList<BabyMovingLogData> movingLogDataList = null;
		public Date startDateTime = new Date();
		public Date endDateTime = new Date();
		/**
		 * Copied from buffer byte 1 as a signed byte, so values 0x80 and above come out negative.
		 */
		public int dateSequence = 0;
	}

	public static class BabySleepingLogData {
		public BabySleepingLogData() {
		}

		/**
		 * Copies the Date references rather than cloning them; this works because the parser gives
		 * sessions new cloned Dates and clears its working fields to null instead of changing the
		 * Dates it has already stored.
		 */
		public BabySleepingLogData(BabySleepingLogData object) {
			startTime = object.startTime;
			endTime = object.endTime;
			isFromMat = object.isFromMat;
			idInDateBase = object.idInDateBase;
		}

		public Date startTime = null;
		public Date endTime = null;
		public boolean isFromMat = true;
		/**
		 * The parser never sets this or isFromMat, so parsed entries keep -1 and true.
		 */
		public long idInDateBase = -1;
	}

	public static class BabyMovingLogData {
		public BabyMovingLogData() {
		}

		public BabyMovingLogData(BabyMovingLogData object) {
			startTime = object.startTime;
			endTime = object.endTime;
			isFromMat = object.isFromMat;
			idInDateBase = object.idInDateBase;
		}

		public Date startTime = null;
		public Date endTime = null;
		public boolean isFromMat = true;
		public long idInDateBase = -1;
	}

	public static class ParameterMatTemperature extends PARAMETER {
		/**
		 * Stored when the one-byte temperature form carries 0xFF, meaning there is no reading; it
		 * is static but not final, so any caller can change it.
		 */
		public static double NULL_VALUE = 65535;

		public double temperatureC = NULL_VALUE;
	}

	public static class ParameterBabyStatus extends PARAMETER {
		/**
		 * Marks "no breath rate"; set for error words, status-only words and the mat-init, no-baby
		 * and toggle low-byte values.
		 */
		public static short BREATH_RATE_NULL = -1;

		public ParameterBabyStatus() {
			return;
		}

		public boolean isMoving = false;
		public boolean isBetteryLow = false;
		public boolean isAbsence = false;
		public boolean isWakeup = false;
		public boolean isApnea = false;
		public boolean isBearthRateAbnormal = false;
		public boolean isMatInit = false;
		public boolean isNoBabyOnMat = false;
		public boolean isErrorCode = false;
		public boolean isToggle = false;
		public boolean isStatus = true; // if the command with no breath data but
										// contain a status
		public short breathRate = BREATH_RATE_NULL;
		public int errorCode = 0;
		public short rssiVal = 0;

		/**
		 * Compares only the boolean flags, isStatus included; breathRate, errorCode and rssiVal
		 * are left out, so a change in breath rate alone returns false. A null oldStatus throws
		 * NullPointerException.
		 */
		public boolean isStateChanged(ParameterBabyStatus oldStatus) {
			boolean ret = true;
			if (this.isMoving == oldStatus.isMoving && this.isBetteryLow == oldStatus.isBetteryLow && this.isAbsence == oldStatus.isAbsence && this.isWakeup == oldStatus.isWakeup && this.isApnea == oldStatus.isApnea && this.isBearthRateAbnormal == oldStatus.isBearthRateAbnormal && this.isMatInit == oldStatus.isMatInit && this.isNoBabyOnMat == oldStatus.isNoBabyOnMat && this.isErrorCode == oldStatus.isErrorCode && this.isToggle == oldStatus.isToggle && this.isStatus == oldStatus.isStatus) {
				ret = false;
			}

			return ret;
		}
	}

	public static class ParameterBreathScope extends PARAMETER {
		/**
		 * Holds the byte-swapped value that parseBreathScope builds from its 16-bit samples.
		 */
		public int breathScope = 0;
	}

	public static class ParameterMatStatus extends PARAMETER {
		public boolean isWakeupAlarmEnable = false;
		public boolean isAbsenseAlarmEnable = false;
		public boolean isRapidBREnable = false;
		public boolean isSlowBREnable = false;
		public int sensitivityLevel = 0;
		public int matVolume = 0;
	}

	public static class ParameterSoundLevel extends PARAMETER {
		public int soundLevel = 0;
	}

	public static class ParameterMatMcuVersion extends PARAMETER {
		public String matMcuVersion = null;
	}

	public static class ParameterMatBluetoothVersion extends PARAMETER {
		public int matBluetoothVersion = -1;
	}

	public enum MATTYPE {
		MAT_TYPE_SMALL, MAT_TYPE_STANDARD
	};

	public static class ParameterMatInfo extends PARAMETER {
		public MATTYPE matType = MATTYPE.MAT_TYPE_STANDARD;
		public String matVersion = null;
	}

	/**
	 * commandParser(String) fills commandStr with the whole input text, terminator included, but
	 * only when a parameter object was created.
	 */
	public static class PARAMETER implements Serializable {
		public String commandStr = null;
		
	}

	/**
	 * Pairs the decoded command id with its parameter; parameter stays null for types that carry
	 * no payload and for unknown byte-array types.
	 */
	public class CommandContent {
		public COMMANDID commandId = COMMANDID.COMMAND_NONE;
		public PARAMETER parameter = null;
	}

	private static final int COMMAND_MAX_SIZE = 1024;

	/*---------------------------
	 * define the functions
	 * --------------------------
	 */
	public CommandProcessor() {

	}

	/**
	 * Each null piece is left out, and the terminator is always added, so (\"53\", null,
	 * \"0c1e2d\") gives the text \"530c1e2dFF\". That text is passed to
	 * StringUtility.hexStr2Bytes, and its result is returned unchanged.
	 */
	public byte[] commandComposer(String commandtype, String commandid, String param) {
		String packagestr = "";
		if (commandtype != null) {
			packagestr += commandtype;
		}

		if (commandid != null) {
			packagestr += commandid;
		}

		if (param != null) {
			packagestr += param;
		}

		packagestr += COMMAND_PACKAGE_END_STR;
		byte[] ret = StringUtility.hexStr2Bytes(packagestr);

		return ret;
	}

	/**
	 * Expects hex text that ends in the FF terminator, has a two-character type, then a body whose
	 * format depends on the type. Unknown types throw InvalidParameterException, and the parse
	 * methods throw for bodies of the wrong length.
	 */
	public CommandContent commandParser(String commandsStr) {
		int i = 0;

		if (commandsStr == null) {
			throw new InvalidParameterException("Command stream is null");
		}

		CommandContent commandContent = new CommandContent();
		// Uses the last FF, so data bytes that happen to be FF earlier in the text stay part of
		// the body: in "0100FFFF" the terminator is found at index 6.
		i = commandsStr.lastIndexOf(COMMAND_PACKAGE_END_STR);
		// With no terminator, lastIndexOf returns -1, and -1 % 2 is -1 in Java, so that case
		// throws here too. An odd index means the FF straddles two bytes. An index of 0 passes the
		// check but leaves an empty body, and substring(0, 2) below then throws
		// StringIndexOutOfBoundsException.
		if ((i != 0) && (i % 2) != 0) {
			throw new InvalidParameterException("Command stream is invalide");
		}

		String command_pkg = commandsStr.substring(0, i);
		if (command_pkg == null) {
			throw new InvalidParameterException("Command stream is null");
		}

		// Traced for "011040FF": i = 6, the body is "011040", the type is "01", and "1040" goes to
		// parseBabyStatus.
		String commandType = command_pkg.substring(0, 2);
		command_pkg = command_pkg.substring(2);
		if (commandType.equals(COMMAND_TYPE_BABYSTATUS_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_BABYSTATUS;
			commandContent.parameter = parseBabyStatus(command_pkg);
		} else if (commandType.equals(COMMAND_TYPE_BREATHSCOPE_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_BREATHSCOPE;
			commandContent.parameter = parseBreathScope(command_pkg);
		} else if (commandType.equals(COMMAND_TYPE_ACTIVITYLOG_RESPONSE_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_ACTIVITYLOG_RESPONSE;
		} else if (commandType.equals(COMMAND_TYPE_ACTIVITYLOG_RESPONSE_STREAMLINE_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_ACTIVITYLOG_RESPONSE;
		} else if (commandType.equals(COMMAND_TYPE_TEMPERATURE_RESPONSE_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_TEMPERATURE_RESPONSE;
			commandContent.parameter = parseMatTemperature(command_pkg);
		} else if (commandType.equals(COMMAND_TYPE_MAT_SYNC_STATUS_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_MAT_SYNC_STATUS;
			commandContent.parameter = parseMatSyncStatus(command_pkg);
		} else if (commandType.equals(COMMAND_TYPE_MAT_SYNC_MAT_INFO_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_MAT_SYNC_MAT_INFO;
			commandContent.parameter = parseMatDeviceInfo(command_pkg);
		} else if (commandType.equals(COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_MAT_SYNC_TIME_REQUEST;
			commandContent.parameter = null;
		} else if (commandType.equals(COMMAND_TYPE_PATCH_RESPONSE_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_PATCH_RESPONSE;
			commandContent.parameter = null;
		} else if (commandType.equals(COMMAND_TYPE_MAT_SHUTDOWN_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_MAT_SHUTDOWN;
			commandContent.parameter = null;
		} else if (commandType.equals(COMMAND_TYPE_SOUND_LEVEL_STR)) {
			commandContent.commandId = COMMANDID.COMMAND_SOUND_LEVEL;
			commandContent.parameter = parseSoundLevel(command_pkg);
		} else if (commandType.equals(COMMAND_TYPE_RESPOND_MAT_MCU_VERSION)) {
			commandContent.commandId = COMMANDID.COMMAND_MAT_MCU_VERSION;
			commandContent.parameter = parseMatMcuVersion(command_pkg);
		} else if (commandType.equals(COMMAND_TYPE_RESPOND_MAT_BLUETOOTH_VERSION)) {
			commandContent.commandId = COMMANDID.COMMAND_MAT_BLUETOOTH_VERSION;
			commandContent.parameter = parseMatBluetoothVersion(command_pkg);
		} else {
			throw new InvalidParameterException("command type not matching");
		}

		// Types with no payload leave parameter null and so never get commandStr.
		if (commandContent.parameter != null) {
			commandContent.parameter.commandStr = commandsStr;
		}

		return commandContent;
	}

	/**
	 * The length argument is only logged; every bound is taken from commandsBuffer.length and from
	 * the length field inside the packet. Types other than 0x03 and 0xA3 return COMMAND_NONE with
	 * a null parameter. The method is synchronized, so two threads cannot parse on the same
	 * instance at once.
	 */
	public synchronized CommandContent commandParser(byte[] commandsBuffer, int length) {
		Log.d(TAG, "commandParser() begin, length = " + length);
		if ((commandsBuffer == null) || (commandsBuffer.length == 0)) {
			throw new InvalidParameterException("Command stream is null");
		}

		int commandBufferSize = commandsBuffer.length;
		int i = 0;

		CommandContent commandContent = new CommandContent();
		commandContent.commandId = COMMANDID.COMMAND_NONE;
		commandContent.parameter = null;

		// Header layout for both activity-log types: byte 0 type, byte 1 date sequence, bytes 2-3
		// year (big-endian), byte 4 month (1-based), byte 5 day, bytes 6-7 content length. Records
		// start at index 8.
		byte commandType = commandsBuffer[0];
		if (commandType == COMMAND_TYPE_ACTIVITYLOG_RESPONSE) {
			Log.e("COMMAND_TYPE_ACTIVITYLOG_RESPONSE", "COMMAND_TYPE_ACTIVITYLOG_RESPONSE");
			// Eight bytes is exactly the header, so a shorter buffer cannot hold the date and
			// length fields read below.
			if (commandBufferSize < 8) {
				throw new InvalidParameterException("Command package format error");
			}
			commandContent.commandId = COMMANDID.COMMAND_ACTIVITYLOG_RESPONSE;

			int dataIndex = 0;
			short recordsNum = 0;
			int hourIndex = 0;
			String activityCommand = null;
			Date lastRecordsTime = new Date();
			ParameterSleepingLog param = new ParameterSleepingLog();
			boolean isError = false;
			BabySleepingLogData sleepingLogData = new BabySleepingLogData();

			// The date setters used below are the deprecated java.util.Date ones; they work in
			// local time and are lenient, so out-of-range values roll into nearby fields.
			param.dateSequence = commandsBuffer[dataIndex + 1];
			// Day 1 first, so today's day of month cannot roll the year and month set below over.
			param.startDateTime.setDate(1);
			// Because & binds tighter than |, this is (high byte << 8) | low byte: bytes 0x01 0x2C
			// give 300. That is not above 1900, so the year falls back to setYear(0), which is
			// 1900.
			short yyyy = (short) (0xFF00 & ((commandsBuffer[dataIndex + 2] & 0xFF) << 8) | (commandsBuffer[dataIndex + 3] & 0xFF));
			if (yyyy > 1900)
				param.startDateTime.setYear(yyyy - 1900);
			else
				param.startDateTime.setYear(0);

			short mm = (short) (commandsBuffer[dataIndex + 4] & 0xFF);
			if (mm > 0)
				param.startDateTime.setMonth(mm - 1);
			else
				param.startDateTime.setMonth(0);

			// A day byte of 0 calls setDate(0), which the lenient Date turns into the last day of
			// the month before.
			short dd = (short) (commandsBuffer[dataIndex + 5] & 0xFF);
			if (dd > 0)
				param.startDateTime.setDate(dd);
			else
				param.startDateTime.setDate(0);

			param.startDateTime.setHours(0);
			param.startDateTime.setMinutes(0);
			param.startDateTime.setSeconds(0);
			// endDateTime starts equal to the start of the day and is moved forward by each
			// accepted record.
			param.endDateTime = (Date) param.startDateTime.clone();

			// The length is read into a signed short, so a high byte of 0x80 or more makes it
			// negative and the loop below does not run. A length larger than the buffer is cut
			// down: a 20-byte buffer that claims 100 gets contentLength 12, so parsing stops at
			// index 20.
			short contentLength = (short) (0xFF00 & ((commandsBuffer[dataIndex + 6] & 0xFF) << 8) | (commandsBuffer[dataIndex + 7] & 0xFF));
			if ((contentLength + 8) > commandBufferSize) {
				Log.e(TAG, "package format error - dataLength: " + contentLength + ", buffer size: " + commandBufferSize);
				contentLength = (short) (commandBufferSize - 8);
			}
			dataIndex = 6 + 2;

			boolean isGarbageData = false;
			hourIndex = dataIndex;
			lastRecordsTime = (Date) param.startDateTime.clone();
			// Each hour block is an hour byte and a record count, then that many 5-byte records:
			// minute, second, two status bytes, and one more byte that is skipped.
			while (hourIndex < (contentLength + 8)) {
				// The block header needs two bytes, so a lone trailing hour byte ends the parse
				// here without an error flag.
				if ((hourIndex + 1) >= commandBufferSize) {
					Log.e(TAG, "package format error - hourIndex = " + hourIndex + ", buffer size: " + commandBufferSize);
					break;
				}
				short recHour = (short) (commandsBuffer[hourIndex] & 0xFF);
				// An hour out of range is only logged, and its records are still parsed; the
				// lenient setHours then carries it into the next day.
				if ((recHour >= 24) || (recHour < 0)) {
					Log.e(TAG, "Data error - record hour = " + recHour + " (dataIndex = " + dataIndex + ") dataLength: " + contentLength);
				}
				recordsNum = commandsBuffer[hourIndex + 1];
				dataIndex = hourIndex + 2;
				Log.d(TAG, "recHour:" + recHour + ", recordsNum:" + recordsNum);
				for (i = 0; i < recordsNum; i++) {
					// Each record needs 5 bytes inside the declared content, so a count larger
					// than the bytes that remain stops the whole parse at the first record that
					// does not fit.
					if ((dataIndex + 2 + 3) > (contentLength + 8)) {
						Log.e(TAG, "package format error - recordsNum = " + recordsNum + ", dataIndex = " + dataIndex + "dataLength + 8 = " + (contentLength + 8));
						isError = true;
						break;
					}

					short recMin = (short) (commandsBuffer[dataIndex] & 0xFF);
					short recSec = (short) (commandsBuffer[dataIndex + 1] & 0xFF);
					dataIndex += 2;

					if ((recMin >= 60) || (recMin < 0)) {
						Log.e(TAG, "Data error - record minutes = " + recMin + " (dataIndex = " + dataIndex + ", hourIndex = " + hourIndex + ") dataLength: " + contentLength);
						isError = true;
						break;
					}
					if ((recSec >= 60) || (recSec < 0)) {
						Log.e(TAG, "Data error - record seconds = " + recSec + " (dataIndex = " + dataIndex + ", hourIndex = " + hourIndex + ") dataLength: " + contentLength);
						isError = true;
						break;
					}

					// Records only carry a time of day; the date always comes from the header.
					Date recordsTime = (Date) param.startDateTime.clone();
					recordsTime.setHours(recHour);
					recordsTime.setMinutes(recMin);
					recordsTime.setSeconds(recSec);
					// A record must be strictly later than the last accepted one. Because
					// lastRecordsTime starts at 00:00:00, a record at exactly midnight is also
					// treated as garbage. Garbage records still use up their bytes but never
					// affect the sessions.
					if (recordsTime.compareTo(lastRecordsTime) > 0) {
						isGarbageData = false;
						param.endDateTime = (Date) recordsTime.clone();

						// A gap of more than 5 minutes (300000 ms) closes the open session at the
						// previous record time. For example, if records come at 01:00:00 and then
						// 01:06:00, the gap is 360000 ms and the session ends at 01:00:00 before
						// the new record is looked at.
						if (((recordsTime.getTime() - lastRecordsTime.getTime()) > (5 * 60 * 1000)) && (sleepingLogData.startTime != null)) {
							sleepingLogData.endTime = (Date) lastRecordsTime.clone();

							if (param.sleepingLogDataList == null) {
								param.sleepingLogDataList = new ArrayList<BabySleepingLogData>();
							}

							param.sleepingLogDataList.add(new BabySleepingLogData(sleepingLogData));
							sleepingLogData.startTime = null;
							sleepingLogData.endTime = null;
						}
						lastRecordsTime = (Date) recordsTime.clone();
					} else {
						Log.e(TAG, "garbageData:" + recordsTime.toString());
						isGarbageData = true;
					}

					try {
						// The two status bytes become four hex characters, the input form
						// parseBabyStatus expects without RSSI.
						activityCommand = StringUtility.byte2HexStr(commandsBuffer, dataIndex, 2);
						dataIndex += 2;
					} catch (Exception e) {
						Log.e(TAG, "StringUtility activityCommand error: " + e.toString());
						isError = true;
						break;
					}

					ParameterBabyStatus activityRec = null;
					try {
						activityRec = parseBabyStatus(activityCommand);
					} catch (Exception e) {
						Log.e(TAG, "parseBabyStatus error: " + e.toString());
						isError = true;
						break;
					}
					// Skips the fifth byte of the record; it is read neither here nor in the bound
					// check above.
					dataIndex++;

					// A session opens on the first sleeping status. Each later accepted record
					// moves its end forward, and an end-point status closes it. Statuses that are
					// neither leave the state as it is.
					if (!isGarbageData) {
						if (sleepingLogData.startTime == null) // no start point
						{
							if (isSleeping(activityRec)) {
								sleepingLogData.startTime = (Date) recordsTime.clone();
								sleepingLogData.endTime = (Date) recordsTime.clone();
							}
						} else {
							sleepingLogData.endTime = (Date) recordsTime.clone();
							if (isEndPoint(activityRec)) {
								if (param.sleepingLogDataList == null) {
									param.sleepingLogDataList = new ArrayList<BabySleepingLogData>();
								}
								param.sleepingLogDataList.add(new BabySleepingLogData(sleepingLogData));
								sleepingLogData.startTime = null;
								sleepingLogData.endTime = null;
							}
						}
					}
				}
				if (isError) {
					break;
				}

				hourIndex = dataIndex;
			}

			// A session still open when the data runs out is kept only if its end is the newest
			// accepted record time and is later than its start. A session with a single record,
			// where start equals end, is dropped.
			if ((sleepingLogData.startTime != null) && (sleepingLogData.endTime.getTime() == param.endDateTime.getTime())) {
				if (param.endDateTime != null) {
					if (param.endDateTime.getTime() > sleepingLogData.startTime.getTime()) {
						// insert a (no endpoint) sleepingLogData to
						// sleepingLogDataList
						if (param.sleepingLogDataList == null) {
							param.sleepingLogDataList = new ArrayList<BabySleepingLogData>();
						}

						param.sleepingLogDataList.add(new BabySleepingLogData(sleepingLogData));
					} else {
						Log.e(TAG, "param.endDateTime <= sleepingLogData.startTime");
					}
				} else {
					Log.e(TAG, "param.endDateTime == null");
				}

				sleepingLogData.startTime = null;
				sleepingLogData.endTime = null;
			}

			// This only logs; param is returned whether or not any sessions were found.
			if ((param.endDateTime == null) || (param.sleepingLogDataList == null) || param.sleepingLogDataList.isEmpty()) {
				if (param.sleepingLogDataList == null) {
					Log.e(TAG, "error - param.sleepingLogDataList == null");
				}
				if (param.endDateTime == null) {
					Log.e(TAG, "error - param.endDateTime == null");
				}

			} else {
				Log.i(TAG, "parser historylog endTime is " + param.endDateTime.toString() + "; sleeping endtime is " + param.sleepingLogDataList.get(param.sleepingLogDataList.size() - 1).endTime.toString());
			}
			commandContent.parameter = param;

		} else if (commandType == COMMAND_TYPE_ACTIVITYLOG_STREAMLINE_RESPONSE) {
			Log.e("COMMAND_TYPE_ACTIVITYLOG_STREAMLINE_RESPONSE", "COMMAND_TYPE_ACTIVITYLOG_STREAMLINE_RESPONSE");
			if (commandBufferSize < 8) {
				throw new InvalidParameterException("Command package format error");
			}
			// Streamline records have no hour blocks: each one is 5 bytes of hour, minute, second
			// and two status bytes. It uses the same header and length clamping as the 0x03
			// branch.
			commandContent.commandId = COMMANDID.COMMAND_ACTIVITYLOG_RESPONSE;

			int dataIndex = 0;
			String activityCommand = null;
			Date lastRecordsTime = new Date();
			ParameterSleepingLog param = new ParameterSleepingLog();
			boolean isError = false;
			boolean isGarbageData = false;
			BabySleepingLogData sleepingLogData = new BabySleepingLogData();
			BabyMovingLogData movingLogData = new BabyMovingLogData();

			param.dateSequence = commandsBuffer[dataIndex + 1];
			// Day 1 first, so today's day of month cannot roll the year and month set below over.
			param.startDateTime.setDate(1);
			short yyyy = (short) (0xFF00 & ((commandsBuffer[dataIndex + 2] & 0xFF) << 8) | (commandsBuffer[dataIndex + 3] & 0xFF));
			if (yyyy > 1900)
				param.startDateTime.setYear(yyyy - 1900);
			else
				param.startDateTime.setYear(0);

			short mm = (short) (commandsBuffer[dataIndex + 4] & 0xFF);
			if (mm > 0)
				param.startDateTime.setMonth(mm - 1);
			else
				param.startDateTime.setMonth(0);

			short dd = (short) (commandsBuffer[dataIndex + 5] & 0xFF);
			if (dd > 0)
				param.startDateTime.setDate(dd);
			else
				param.startDateTime.setDate(0);

			param.startDateTime.setHours(0);
			param.startDateTime.setMinutes(0);
			param.startDateTime.setSeconds(0);
			param.endDateTime = (Date) param.startDateTime.clone();

			short contentLength = (short) (0xFF00 & ((commandsBuffer[dataIndex + 6] & 0xFF) << 8) | (commandsBuffer[dataIndex + 7] & 0xFF));
			if ((contentLength + 8) > commandBufferSize) {
				Log.e(TAG, "package format error - dataLength: " + contentLength + ", buffer size: " + commandBufferSize);
				contentLength = (short) (commandBufferSize - 8);
			}
			dataIndex = 6 + 2;

			lastRecordsTime = (Date) param.startDateTime.clone();
			// Runs only while a whole 5-byte record fits inside the clamped content, so leftover
			// bytes shorter than one record are ignored.
			while ((dataIndex + 3 + 2) <= (contentLength + 8)) {
				if ((dataIndex + 3 + 2) > (contentLength + 8)) {
					Log.e(TAG, "package format error, dataIndex = " + dataIndex);
					break;
				}

				short recHour = (short) (commandsBuffer[dataIndex] & 0xFF);
				short recMin = (short) (commandsBuffer[dataIndex + 1] & 0xFF);
				short recSec = (short) (commandsBuffer[dataIndex + 2] & 0xFF);
				dataIndex += 3;

				// Unlike the 0x03 branch, any out-of-range hour, minute or second ends the parse,
				// and the sessions already closed are kept.
				if ((recHour >= 24) || (recHour < 0)) {
					Log.e(TAG, "Data error - record hour = " + recHour + " (dataIndex = " + dataIndex + ") dataLength: " + contentLength);
					break;
				}
				if ((recMin >= 60) || (recMin < 0)) {
					Log.e(TAG, "Data error - record minutes = " + recMin + " (dataIndex = " + dataIndex + ") dataLength: " + contentLength);
					break;
				}
				if ((recSec >= 60) || (recSec < 0)) {
					Log.e(TAG, "Data error - record seconds = " + recSec + " (dataIndex = " + dataIndex + ") dataLength: " + contentLength);
					break;
				}
				Date recordsTime = (Date) param.startDateTime.clone();
				recordsTime.setHours(recHour);
				recordsTime.setMinutes(recMin);
				recordsTime.setSeconds(recSec);
				// Also accepts a record at exactly the start of the day (00:00:00), even when one
				// has already been seen, which the 0x03 branch rejects. Any other record that is
				// not later than the last accepted one is garbage.
				if ((recordsTime.compareTo(lastRecordsTime) > 0) || (recordsTime.compareTo((Date) param.startDateTime) == 0)) {
					isGarbageData = false;

					param.endDateTime = (Date) recordsTime.clone();
					lastRecordsTime = (Date) recordsTime.clone();
				} else {
					Log.e(TAG, "garbageData:" + recordsTime.toString());
					isGarbageData = true;
				}

				try {
					activityCommand = StringUtility.byte2HexStr(commandsBuffer, dataIndex, 2);
					dataIndex += 2;
				} catch (Exception e) {
					Log.e(TAG, "StringUtility activityCommand error: " + e.toString());
					break;
				}

				ParameterBabyStatus activityRec = null;
				try {
					activityRec = parseBabyStatus(activityCommand);
				} catch (Exception e) {
					Log.e(TAG, "parseBabyStatus error: " + e.toString());
					break;
				}

				// Garbage records have already used up their bytes above, so skipping here only
				// keeps them out of the session logic.
				if (isGarbageData) {
					continue;
				}

				// Sleeping closes any moving session at this record's time and opens a sleep
				// session if none is open. Moving does the reverse. An end point closes both.
				// Other statuses change nothing, and there is no 5-minute gap rule in this branch.
				if (isSleeping(activityRec)) {
					if (sleepingLogData.startTime == null) {
						sleepingLogData.startTime = (Date) recordsTime.clone();
						sleepingLogData.endTime = (Date) recordsTime.clone();
					}
					if (movingLogData.startTime != null) {
						movingLogData.endTime = (Date) recordsTime.clone();
						if (param.movingLogDataList == null) {
							param.movingLogDataList = new ArrayList<BabyMovingLogData>();
						}
						param.movingLogDataList.add(new BabyMovingLogData(movingLogData));

						movingLogData.startTime = null;
						movingLogData.endTime = null;
					}
				} else if (isMoving(activityRec)) {
					if (sleepingLogData.startTime != null) {
						sleepingLogData.endTime = (Date) recordsTime.clone();
						if (param.sleepingLogDataList == null) {
							param.sleepingLogDataList = new ArrayList<BabySleepingLogData>();
						}
						param.sleepingLogDataList.add(new BabySleepingLogData(sleepingLogData));

						sleepingLogData.startTime = null;
						sleepingLogData.endTime = null;
					}

					if (movingLogData.startTime == null) {
						movingLogData.startTime = (Date) recordsTime.clone();
						movingLogData.endTime = (Date) recordsTime.clone();
					}
				} else if (isEndPoint(activityRec)) {
					if (sleepingLogData.startTime != null) {
						sleepingLogData.endTime = (Date) recordsTime.clone();
						if (param.sleepingLogDataList == null) {
							param.sleepingLogDataList = new ArrayList<BabySleepingLogData>();
						}
						param.sleepingLogDataList.add(new BabySleepingLogData(sleepingLogData));

						sleepingLogData.startTime = null;
						sleepingLogData.endTime = null;
					}

					if (movingLogData.startTime != null) {
						movingLogData.endTime = (Date) recordsTime.clone();
						if (param.movingLogDataList == null) {
							param.movingLogDataList = new ArrayList<BabyMovingLogData>();
						}
						param.movingLogDataList.add(new BabyMovingLogData(movingLogData));

						movingLogData.startTime = null;
						movingLogData.endTime = null;
					}
				}

				if (isError) {
					break;
				}
			}

			if (param.endDateTime == null) {
				Log.e(TAG, "param.endDateTime == null");

			}

			// An open session has start equal to end here, because its end is set only when it
			// opens and again when it closes. So sessions still open at the end of the data are
			// only logged and never added to a list.
			if ((sleepingLogData.startTime != null) && (sleepingLogData.endTime != null) && (sleepingLogData.startTime.getTime() == sleepingLogData.endTime.getTime())) {
				Log.e(TAG, "sleepingLogData have no end point");
			}

			if ((movingLogData.startTime != null) && (movingLogData.endTime != null) && (movingLogData.startTime.getTime() == movingLogData.endTime.getTime())) {
				Log.e(TAG, "movingLogData have no end point");
			}

			if ((param.endDateTime == null) || (param.sleepingLogDataList == null) || param.sleepingLogDataList.isEmpty()) {
				if (param.sleepingLogDataList == null) {
					Log.d(TAG, "error - param.sleepingLogDataList == null");
				}
				if (param.movingLogDataList == null) {
					Log.d(TAG, "error - param.movingLogDataList == null");
				}

			} else {
				Log.i(TAG, "parser historylog endTime is " + param.endDateTime.toString() + "; sleeping endtime is " + param.sleepingLogDataList.get(param.sleepingLogDataList.size() - 1).endTime.toString());
			}
			commandContent.parameter = param;
		}
		return commandContent;
	}

	/**
	 * The checks run in order, so earlier flags win: mat init or no baby gives false even with
	 * apnea set, and apnea or abnormal breath rate counts as sleeping even when moving is also
	 * set. With no flags, only a positive breath rate counts, because BREATH_RATE_NULL is -1.
	 */
	private boolean isSleeping(ParameterBabyStatus babyStatus) {
		boolean ret = false;
		if (babyStatus == null) {
			ret = false;
		} else if (babyStatus.isMatInit || babyStatus.isNoBabyOnMat) {
			ret = false;
		} else if (babyStatus.isApnea) {
			ret = true;
		} else if (babyStatus.isToggle || babyStatus.isAbsence) {
			ret = false;
		} else if (babyStatus.isBearthRateAbnormal) {
			ret = true;
		} else if (babyStatus.isWakeup || babyStatus.isMoving || babyStatus.isErrorCode) {
			ret = false;
		} else if (babyStatus.breathRate != ParameterBabyStatus.BREATH_RATE_NULL && babyStatus.breathRate != 0 && babyStatus.breathRate > 0) {
			ret = true;
		}

		return ret;
	}

	/**
	 * True only for wakeup or moving when none of the earlier flags is set. An error word, or a
	 * status with none of these flags, gives false.
	 */
	private boolean isMoving(ParameterBabyStatus babyStatus) {
		boolean ret = false;
		if (babyStatus == null) {
			ret = false;
		} else if (babyStatus.isMatInit || babyStatus.isNoBabyOnMat) {
			ret = false;
		} else if (babyStatus.isApnea) {
			ret = false;
		} else if (babyStatus.isToggle || babyStatus.isAbsence) {
			ret = false;
		} else if (babyStatus.isBearthRateAbnormal) {
			ret = false;
		} else if (babyStatus.isWakeup) {
			ret = true;
		} else if (babyStatus.isMoving) {
			ret = true;
		} else if (babyStatus.isErrorCode) {

		}

		return ret;
	}

	/**
	 * No baby on the mat, toggle and absence end a session, and so does an error code other than
	 * 2; mat init, apnea, abnormal rate, wakeup and moving do not. For the remaining cases the
	 * breath rate decides, and a null or zero rate gives false.
	 */
	private boolean isEndPoint(ParameterBabyStatus babyStatus) {
		boolean ret = false;
		if (babyStatus == null) {
			ret = false;
		} else if (babyStatus.isMatInit) {
			ret = false;
		} else if (babyStatus.isNoBabyOnMat) {
			ret = true;
		} else if (babyStatus.isApnea) {
			ret = false;
		} else if (babyStatus.isToggle) {
			ret = true;
		} else if (babyStatus.isAbsence) {
			ret = true;
		} else if (babyStatus.isBearthRateAbnormal) {
			ret = false;
		} else if (babyStatus.isWakeup || babyStatus.isMoving) {
			ret = false;
		} else if (babyStatus.isErrorCode) {
			// parseBabyStatus only lets error codes 1 and 8 through, so any parsed error word ends
			// a session here.
			if (babyStatus.errorCode != 2)
				ret = true;
		} else if (babyStatus.breathRate == ParameterBabyStatus.BREATH_RATE_NULL || babyStatus.breathRate == 0) {
			ret = false;
		} else {
			if (babyStatus.breathRate > 0)
				ret = false;
			else
				ret = true;
		}

		return ret;
	}

	/**
	 * Takes 4 hex characters, a 16-bit status word, or 6 with a trailing RSSI byte. Traced for
	 * "0214": only battery-low is set, 0x0214 & 0x3D00 is 0, so the word is not status-only, and
	 * the breath rate is 0x14 = 20.
	 */
	public static ParameterBabyStatus parseBabyStatus(String command_pkg) {
		if (command_pkg == null || (command_pkg.length() != 4 && command_pkg.length() != 6)) {
			throw new InvalidParameterException("Command package format error");
		}

		ParameterBabyStatus param = new ParameterBabyStatus();
		boolean isHasRssi = false;
		if (command_pkg.length() == 6)
			isHasRssi = true;

		boolean isSpecialBabyStatusOnly = false;
		// Short.parseShort with radix 16 accepts at most 7FFF, so a first byte of 0x80 or more
		// throws NumberFormatException instead of being read as flags.
		short integerValue = (short) Short.parseShort(command_pkg.substring(0, 4), 16);

		// Traced for "6100": 0x6100 & 0x6000 = 0x6000, so it is an error word, and (0x0100) >> 8 =
		// 1. Error words skip the flag and RSSI parsing, so their other flags stay false.
		if ((integerValue & COMMAND_BABYSTATUS_ERROR_CODE_STR) == COMMAND_BABYSTATUS_ERROR_CODE_STR) { // error code
			param.isErrorCode = true;
			param.isStatus = true;
			param.errorCode = (integerValue & COMMAND_BABYSTATUS_ERROR_CODE_MASK_STR) >> 8;
			param.breathRate = ParameterBabyStatus.BREATH_RATE_NULL;
			// Codes 1 and 8 are accepted; "6200" gives code 2 and throws
			// InvalidParameterException.
			if (param.errorCode == 1 || param.errorCode == 8) {

			} else {
				throw new InvalidParameterException("Command package format error");
			}
		} else { // normal code

			// *********************break rate check start ****************************/
			if ((integerValue & COMMAND_BABYSTATUS_STATUS_ONLY_STR) != 0) {
				// it's a special baby status that without break rate
				isSpecialBabyStatusOnly = true;
				// Traced for "2018": 0x2018 & 0x3D00 = 0x2000, which is not zero, so the word is
				// status-only and its low byte is not handled by the special breath-rate values
				// below.
				param.isStatus = true;
			} else {
				isSpecialBabyStatusOnly = false;
				param.isStatus = false;
			}

			// ****************************************************************/
			param.isErrorCode = false;
			param.errorCode = 0;
			param.isMatInit = false;
			param.isNoBabyOnMat = false;
			if ((integerValue & COMMAND_BABYSTATUS_MOVING_STR) != 0) {
				param.isMoving = true;
			} else {
				param.isMoving = false;
			}

			// Battery-low is not part of the status-only mask, so it can come together with a
			// normal breath rate.
			if ((integerValue & COMMAND_BABYSTATUS_BETTERY_LOW_STR) != 0) {
				param.isBetteryLow = true;
			} else {
				param.isBetteryLow = false;
			}

			if ((integerValue & COMMAND_BABYSTATUS_ABSENCE_STR) != 0) {
				param.isAbsence = true;
			} else {
				param.isAbsence = false;
			}

			if ((integerValue & COMMAND_BABYSTATUS_WAKEUP_STR) != 0) {
				param.isWakeup = true;
			} else {
				param.isWakeup = false;
			}

			if ((integerValue & COMMAND_BABYSTATUS_APNEA_STR) != 0) {
				param.isApnea = true;
			} else {
				param.isApnea = false;
			}

			if ((integerValue & COMMAND_BABYSTATUS_BREATHRATE_ABNORMAL_STR) != 0) {
				param.isBearthRateAbnormal = true;
			} else {
				param.isBearthRateAbnormal = false;
			}

			// The low byte is read again here as 0 to 255, and its special values replace the
			// rate.
			if (!isSpecialBabyStatusOnly) {
				param.breathRate = (short) Short.parseShort(command_pkg.substring(2, 4), 16);
				// 0xFF is tested before the 0x80 toggle mask because it also has that bit set;
				// 0x7F has no 0x80 bit, and 0x00 means apnea with a rate of 0.
				if (param.breathRate == COMMAND_BABYSTATUS_IN_BR_MATINIT_STR) {
					param.isMatInit = true;
					param.breathRate = ParameterBabyStatus.BREATH_RATE_NULL;
				} else if (param.breathRate == COMMAND_BABYSTATUS_IN_BR_NOBABYONMAT_STR) {
					param.isNoBabyOnMat = true;
					param.breathRate = ParameterBabyStatus.BREATH_RATE_NULL;
				} else if ((param.breathRate & COMMAND_BABYSTATUS_IN_BR_TOGGLE_STR) == COMMAND_BABYSTATUS_IN_BR_TOGGLE_STR) {
					param.isToggle = true;
					param.breathRate = ParameterBabyStatus.BREATH_RATE_NULL;
				} else if (param.breathRate == COMMAND_BABYSTATUS_IN_BR_APNEA_STR) {
					param.isApnea = true;
					param.breathRate = 0;
				}
			}
			else if (param.isBearthRateAbnormal && isSpecialBabyStatusOnly) {
				// For a status-only word with the abnormal bit, the low byte is kept as the rate
				// with no special-value handling, so "2018" gives 24.
				param.breathRate = (short) Short.parseShort(command_pkg.substring(2, 4), 16);
			}

			// Apnea and absence together are turned into a toggle, so "1400" comes out with only
			// isToggle set.
			if (param.isApnea && param.isAbsence) {
				param.isToggle = true;
				param.isApnea = false;
				param.isAbsence = false;
			}

			// RSSI is the third byte as an unsigned value from 0 to 255; without it rssiVal stays
			// 0.
			if (isHasRssi) {
				short rssi_val = (short) Short.parseShort(command_pkg.substring(4, 6), 16);
				param.rssiVal = rssi_val;
			}
		}
		return param;
	}

	/**
	 * The first byte is a byte count N, and N*2 hex characters of data must follow. The data is
	 * read in 2-byte chunks, and the two bytes of each chunk are swapped, so little-endian samples
	 * become big-endian text. All the chunks are joined and parsed as one hex int.
	 */
	private ParameterBreathScope parseBreathScope(String command_pkg) {
		Log.e("BR-value", "--" + command_pkg);
		if (command_pkg == null || command_pkg.length() < 4) {
			throw new InvalidParameterException("Command package format error");
		}

		// The count is read with parseShort, so for N from 0 to 255 the doubled value stays from 0
		// to 510 and cannot overflow a short.
		short breathScopeLength = (short) Short.parseShort(command_pkg.substring(0, 2), 16);
		breathScopeLength *= 2;
		if (breathScopeLength <= 0) {
			throw new InvalidParameterException("Command package format error - (BeathScope length <= 0)");
		}

		String breathScopeData = command_pkg.substring(2);
		if (breathScopeLength > breathScopeData.length()) {
			throw new InvalidParameterException("Command package format error - (BeathScope data length not correct)");
		}

		String breathScopeValue = null;
		// Traced for "023412": the length is 4, the only chunk "3412" becomes "1234", and the
		// result is 4660. An odd N leaves its last byte unread, and N = 1 has no whole chunk, so
		// the null check below throws.
		for (int i = 0; ((i + 4) <= breathScopeLength); i += 4) {
			if (breathScopeValue == null) {
				breathScopeValue = breathScopeData.substring(i + 2, i + 4);
			} else {
				breathScopeValue += breathScopeData.substring(i + 2, i + 4);
			}
			breathScopeValue += breathScopeData.substring(i, i + 2);
		}

		if (breathScopeValue == null) {
			throw new InvalidParameterException("Command package format error - (BeathScope data value not correct)");
		}

		ParameterBreathScope param = new ParameterBreathScope();
		// More than 8 hex digits, or a value of 0x80000000 or above, makes Integer.parseInt throw
		// NumberFormatException.
		param.breathScope = Integer.parseInt(breathScopeValue, 16);

		return param;
	}

	/**
	 * There are two forms. Two characters hold a signed byte of whole degrees. Four characters
	 * hold a signed integer byte followed by a tenths byte.
	 */
	private ParameterMatTemperature parseMatTemperature(String command_pkg) {
		if (command_pkg == null || (command_pkg.length() != 2 && command_pkg.length() != 4)) {
			throw new InvalidParameterException("Command package format error");
		}

		ParameterMatTemperature param = new ParameterMatTemperature();

		if (command_pkg.length() == 2) {
			short val = (short) Short.parseShort(command_pkg, 16);
			// 0xFF means no reading, so it is not decoded as -1.
			if (val == 255) {
				param.temperatureC = ParameterMatTemperature.NULL_VALUE;
			} else if ((val & 128) == 0) {
				param.temperatureC = val;
			} else {
				// This is two's complement by hand: 0xFB gives (~251 & 255) + 1 = 5, so the result
				// is -5.
				param.temperatureC = ((~val & 255) + 1) * (-1);
			}

		} else if (command_pkg.length() == 4) {
			String str_IntegerPort = command_pkg.substring(0, 2);
			String str_DecimalPort = command_pkg.substring(2);
			short IntegerPort = (short) Short.parseShort(str_IntegerPort, 16);
			short DecimalPort = (short) Short.parseShort(str_DecimalPort, 16);
			// Only bit 0x8000 of this value is used, and it is the sign bit of the integer byte.
			short DecimalValue = (short) (0xFF00 & ((IntegerPort & 0xFF) << 8) | (DecimalPort & 0xFF));
			if ((DecimalValue & 0x8000) == 0) {
				param.temperatureC = IntegerPort + DecimalPort / 10.0;
			} else {
				// The tenths are subtracted after the sign is applied, so "FB05" gives -5 - 0.5 =
				// -5.5; the positive form "1905" gives 25 + 0.5 = 25.5. In this form 0xFF is not
				// treated as no reading.
				param.temperatureC = ((~IntegerPort & 255) + 1) * (-1);
				param.temperatureC = param.temperatureC - DecimalPort / 10.0;
			}

		}
		return param;
	}

	/**
	 * Six hex characters: an alarm-enable byte, then the sensitivity level, then the volume. For
	 * "0F0305" all four alarms are on, the level is 3 and the volume is 5.
	 */
	private ParameterMatStatus parseMatSyncStatus(String command_pkg) {
		if (command_pkg == null || (command_pkg.length() != 6)) {
			throw new InvalidParameterException("Command package format error");
		}

		ParameterMatStatus param = new ParameterMatStatus();

		String t = command_pkg.substring(0, 2);
		command_pkg = command_pkg.substring(2);
		short integerValue = (short) Short.parseShort(t, 16);
		if ((integerValue & COMMAND_ALARM_STATUS_WAKEUP_ENABLE) != 0) {
			param.isWakeupAlarmEnable = true;
		} else {
			param.isWakeupAlarmEnable = false;
		}

		if ((integerValue & COMMAND_ALARM_STATUS_ABSENSE_ENABLE) != 0) {
			param.isAbsenseAlarmEnable = true;
		} else {
			param.isAbsenseAlarmEnable = false;
		}

		if ((integerValue & COMMAND_ALARM_STATUS_RAPIDBR_ENABLE) != 0) {
			param.isRapidBREnable = true;
		} else {
			param.isRapidBREnable = false;
		}

		if ((integerValue & COMMAND_ALARM_STATUS_SLOWBR_ENABLE) != 0) {
			param.isSlowBREnable = true;
		} else {
			param.isSlowBREnable = false;
		}

		t = command_pkg.substring(0, 2);
		command_pkg = command_pkg.substring(2);
		param.sensitivityLevel = Short.parseShort(t, 16);
		param.matVolume = Short.parseShort(command_pkg, 16);

		return param;
	}

	/**
	 * Four characters: a mat-type byte, then one byte kept as hex text for the version. A type
	 * other than 01 or 02 leaves the default, MAT_TYPE_STANDARD.
	 */
	private ParameterMatInfo parseMatDeviceInfo(String command_pkg) {
		if (command_pkg == null || command_pkg.length() != 4) {
			throw new InvalidParameterException("Command package format error");
		}

		ParameterMatInfo param = new ParameterMatInfo();
		String t = command_pkg.substring(0, 2);

		if (t.equals(COMMAND_MAT_TYPE_SMALL_STR)) {
			param.matType = MATTYPE.MAT_TYPE_SMALL;
		} else if (t.equals(COMMAND_MAT_TYPE_STANDARD_STR)) {
			param.matType = MATTYPE.MAT_TYPE_STANDARD;
		}

		command_pkg = command_pkg.substring(2);

		param.matVersion = command_pkg;

		return param;
	}

	/**
	 * Four hex characters read as an unsigned 16-bit level from 0 to 65535.
	 */
	private ParameterSoundLevel parseSoundLevel(String command_pkg) {
		if (command_pkg == null || command_pkg.length() != 4) {
			throw new InvalidParameterException("Command package format error");
		}
		ParameterSoundLevel param = new ParameterSoundLevel();
		String str = command_pkg.substring(0, 4);
		param.soundLevel = Integer.parseInt(str, 16);
		return param;
	}

	/**
	 * Keeps the six characters as they are, with no hex decoding.
	 */
	private ParameterMatMcuVersion parseMatMcuVersion(String command_pkg) {
		if (command_pkg == null || command_pkg.length() != 6) {
			throw new InvalidParameterException("Command package format error");
		}
		ParameterMatMcuVersion param = new ParameterMatMcuVersion();
		Log.e("VermcuVer", " " + command_pkg);
		param.matMcuVersion = command_pkg;
		return param;
	}

	/**
	 * Four hex characters read as an unsigned int from 0 to 65535.
	 */
	private ParameterMatBluetoothVersion parseMatBluetoothVersion(String command_pkg) {
		if (command_pkg == null || command_pkg.length() != 4) {
			throw new InvalidParameterException("Command package format error");
		}
		Log.e("VerbtVer", " " + command_pkg);
		ParameterMatBluetoothVersion param = new ParameterMatBluetoothVersion();
		param.matBluetoothVersion = Integer.parseInt(command_pkg, 16);
		return param;
	}

	/**
	 * The type alone makes the text "5DFF".
	 */
	public byte[] composeStopMonitoringRequest() {
		return commandComposer(COMMAND_TYPE_STOPMONITORING_REQUEST_STR, null, null);
	}

	/**
	 * The id byte chooses on (01) or off (00), so "on" gives the text "5201FF".
	 */
	public byte[] composeBreathScopeRequest(boolean on) {
		byte[] command = null;
		if (on) {
			command = commandComposer(COMMAND_TYPE_BREATHSCOPE_REQUEST_STR, COMMAND_BREATHSCOPE_REQUEST_ON_STR, null);

		} else {
			command = commandComposer(COMMAND_TYPE_BREATHSCOPE_REQUEST_STR, COMMAND_BREATHSCOPE_REQUEST_OFF_STR, null);
		}
		return command;
	}

	/**
	 * A length from 0 to 127 gives two hex digits, so 7 gives "5007FF".
	 */
	public byte[] composeActivityLogRequest(byte length) {
		short s = 0;
		// The byte is sign-extended into the short, and %02x prints a negative short as its 16-bit
		// pattern, so a length byte of -1 produces "ffff".
		s |= length;
		String str = String.format("%02x", s);
		return commandComposer(COMMAND_TYPE_ACTIVITYLOG_REQUEST_STR, null, str);
	}

	public byte[] composeTemperatureRequest() {
		return commandComposer(COMMAND_TYPE_TEMPERATURE_REQUEST_STR, null, null);
	}

	/**
	 * Reads the text as decimal digit pairs and writes each pair as one hex byte: "123045" becomes
	 * "0c1e2d". An odd last digit is ignored, an empty string sends the type alone, a non-digit
	 * throws NumberFormatException, and null throws NullPointerException.
	 */
	public byte[] composeSyncTime(String date) {
		int i = 2;
		String str = null;
		while (i <= date.length()) {
			String t = date.substring(i - 2, i);
			int it = Integer.parseInt(t);
			if (str == null) {
				str = String.format("%02x", it);
			} else {
				str += String.format("%02x", it);
			}
			i += 2;
		}

		return commandComposer(COMMAND_TYPE_SYNC_TIME_STR, null, str);
	}

	/**
	 * The status is made from the COMMAND_ALARM_STATUS bits; values above 0xFF print more than two
	 * hex digits.
	 */
	public byte[] composeSyncAlarmStatus(short status) {
		String str = String.format("%02x", status);
		return commandComposer(COMMAND_TYPE_SYNC_ALARM_STATUS_STR, null, str);
	}

	/**
	 * Sends the device-type code followed by the version as six hex digits: "01" with 0x010203
	 * gives "5501010203FF". A null type sends the version alone.
	 */
	public byte[] composeSyncDeviceInfo(String deviceType, int version) {
		String param = null;
		if (deviceType != null) {
			param = deviceType;
		}

		String strVersion = String.format("%06x", version);

		if (param != null) {
			param += strVersion;
		} else {
			param = strVersion;
		}

		return commandComposer(COMMAND_TYPE_SYNC_DEVICE_INFO_STR, null, param);
	}

	/**
	 * A negative level returns null, and nothing is composed.
	 */
	public byte[] composeSetSensitivityLevel(int level) {
		byte[] command = null;
		if (level >= 0) {
			String str = String.format("%02x", level);
			command = commandComposer(COMMAND_TYPE_SET_SENSITIVITY_LEVEL_STR, null, str);
		}

		return command;
	}

	/**
	 * A negative volume returns null, and nothing is composed.
	 */
	public byte[] composeSetMatVolume(int volume) {
		byte[] command = null;
		if (volume >= 0) {
			String str = String.format("%02x", volume);
			command = commandComposer(COMMAND_TYPE_SET_MAT_VOLUME_STR, null, str);
		}

		return command;
	}

	/**
	 * The id byte 01 mutes and 00 unmutes the speaker.
	 */
	public byte[] composeMuteSpeaker(boolean need_mute) {
		byte[] command = null;
		if (need_mute) {
			command = commandComposer(COMMAND_TYPE_MUTE_SPEAKER, COMMAND_MUTE_SPEAKER, null);
		} else {
			command = commandComposer(COMMAND_TYPE_MUTE_SPEAKER, COMMAND_UNMUTE_SPEAKER, null);
		}

		return command;
	}

	public byte[] composeFactoryResetRequest() {
		return commandComposer(COMMAND_TYPE_FACTORYRESET_REQUEST_STR, null, null);
	}

	public byte[] composeClearAlarm() {
		return commandComposer(COMMAND_TYPE_CLEAR_ALARM_STR, null, null);
	}

	/**
	 * The id byte 01 asks to connect and 00 asks to disconnect.
	 */
	public byte[] composeA2dpRequest(boolean isConnect) {
		byte[] command;

		if (isConnect) {
			command = commandComposer(COMMAND_TYPE_A2DP_STR, COMMAND_TYPE_A2DP_CONNECT_REQUEST_STR, null);
		} else {
			command = commandComposer(COMMAND_TYPE_A2DP_STR, COMMAND_TYPE_A2DP_DISCONNECT_REQUEST_STR, null);
		}
		return command;
	}

	/**
	 * The id byte 01 turns sound monitoring on and 00 turns it off.
	 */
	public byte[] composeSwitchSoundMonitor(boolean isOn) {
		byte[] command;

		if (isOn) {
			command = commandComposer(COMMAND_TYPE_SOUND_MONITOR_SWITCH_REQUEST_STR, COMMAND_SOUND_MONITOR_SWITCH_REQUEST_ON_STR, null);
		} else {
			command = commandComposer(COMMAND_TYPE_SOUND_MONITOR_SWITCH_REQUEST_STR, COMMAND_SOUND_MONITOR_SWITCH_REQUEST_OFF_STR, null);
		}
		return command;
	}

	/**
	 * The reply comes back with type 0A and is read by parseMatMcuVersion.
	 */
	public byte[] composeMatMcuVersionRequest() {
		return commandComposer(COMMAND_TYPE_REQUEST_MAT_MCU_VERSION, null, null);
	}

	public byte[] composeMatBluetoothVersionRequest() {
		return commandComposer(COMMAND_TYPE_REQUEST_MAT_BLUETOOTH_VERSION, null, null);
	}
}
