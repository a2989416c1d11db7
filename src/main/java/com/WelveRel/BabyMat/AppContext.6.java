package com.WelveRel.BabyMat;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.WelveRel.BabyMat.ormDatabase.AppSettings;
import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.WelveRel.BabyMat.util.CalUtil;
import com.fenrotra.Utility.CommandProcessor;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppContext extends Application {

	public AppSettings appSettings;

	private static boolean isAbnormalAlarmPlaying = false;
	private static boolean isAbsenceAlarmPlaying = false;
	private static boolean isApneaAlarmPlaying = false;
	private static boolean isWakeupAlarmPlaying = false;
	private static boolean isFeedingAlarmPlaying = false;
	private static boolean isBatteryLowAlarmPlaying = false;

	private String connectedBtMac = null;

	private int mMatVersion = 0;

	public static int PREF_SOUND_VOLUME_DEFAULT_VALUE = 8;
	public static int PREF_ALARM_TYPE_DEFAULT_VALUE = 3;

	private boolean isAlarmDialogShown = false;
	private boolean isAlarmClearedByUser = false;

	private AlarmType lastAlarmType = AlarmType.NONE_ALARM;

	private int sendingAlarmIntent = 0;
	private int queueingAlarmIntent = 0;

	public static enum AlarmType {
		ABNORMAL_ALARM,
		ABSENSE_ALARM,
		WAKEUP_ALARM,
		TOGGLE_ALARM,
		APNEA_ALARM,
		FEEDING_ALARM,
		LINKLOST_ALARM,
		APPS_ABNORMAL_TERMINATED_ALARM,
		ERROR_ALARM,
		BATTERYLOW_ALARM,
		BATTERYLOW_ALARM_NOTIFICATION,
		NONE_ALARM,
	}

	/* database */
	RuntimeExceptionDao<SleepLog, Long> sleepLogDao;
	RuntimeExceptionDao<AppSettings, Long> appSettinggDao = null;

	public void getAppSettings() {
		List<AppSettings> appSettingList = appSettinggDao.queryForAll();
		// Only the first stored row is used; extra rows are ignored.
		if (appSettingList.size() > 0) {
			appSettings = appSettingList.get(0);
		} else {
			// createDefault already inserts the row, so the following update rewrites the same
			// row.
			appSettings = createDefault();
			updateAppSettings();
		}
		Log.e("appSettings", "-----------------------------");
		Log.e("appSettings.lastConnectedDeviceMac",
				"" + appSettings.lastConnectedDeviceMac);
		Log.e("appSettings.activeTimestamp", "" + appSettings.activeTimestamp);
		Log.e("appSettings.babyInfoName", "" + appSettings.babyInfoName);
		Log.e("appSettings.babyBirthday", "" + appSettings.babyBirthday);
		Log.e("appSettings.dayStartMin", "" + appSettings.dayStartMin);
		Log.e("appSettings.dayEndMin", "" + appSettings.dayEndMin);
		Log.e("appSettings.lastConnectDeviceVersion", ""
				+ appSettings.lastConnectDeviceVersion);
		Log.e("appSettings.feedingSwitch", "" + appSettings.feedingSwitch);
		Log.e("appSettings.alarmRingtoneType", "" + appSettings.alarmRingtoneType);
		Log.e("appSettings.soundValue", "" + appSettings.soundValue);
		Log.e("appSettings.ringtone", "" + appSettings.ringtone);
		Log.e("appSettings.feedingReminderInterval", ""
				+ appSettings.feedingReminderInterval);
		Log.e("appSettings.absenseAlarmSwitch", "" + appSettings.absenseAlarmSwitch);
		Log.e("appSettings.wakeupAlarmSwitch", "" + appSettings.wakeupAlarmSwitch);
		Log.e("appSettings.slowAlarmSwitch", "" + appSettings.slowAlarmSwitch);
		Log.e("appSettings.rapidAlarmSwitch", "" + appSettings.rapidAlarmSwitch);
		Log.e("appSettings.matSensitivityLevel", "" + appSettings.matSensitivityLevel);
		Log.e("appSettings.MatVolumeLevel", "" + appSettings.MatVolumeLevel);
		Log.e("appSettings.temperatureFormat", "" + appSettings.temperatureFormat);
		Log.e("appSettings.patched", "" + appSettings.patched);
		Log.e("appSettings.appShouldRunning", "" + appSettings.appShouldRunning);
		Log.e("appSettings.dbversion", "" + appSettings.dbversion);
	}

	/**
	 * Each call inserts a new row; calling it while a row exists leaves getAppSettings still
	 * reading the first one.
	 */
	public AppSettings createDefault() {

		AppSettings appSettings = new AppSettings();
		appSettings.lastConnectedDeviceMac = null;
		appSettings.activeTimestamp = new Date().getTime();
		appSettings.babyInfoName = (String) getText(R.string.setting_list_babyinfo_name_long);
		appSettings.babyBirthday = 0L;
		// Minutes past midnight: 8 * 60 = 480 (08:00) and 20 * 60 = 1200 (20:00).
		appSettings.dayStartMin = 8 * 60;
		appSettings.dayEndMin = 20 * 60;

		appSettings.lastConnectDeviceVersion = 0;
		appSettings.feedingSwitch = false;
		// Stored as text, so the default type 3 becomes "3".
		appSettings.alarmRingtoneType = ""+PREF_ALARM_TYPE_DEFAULT_VALUE;
		appSettings.soundValue = PREF_SOUND_VOLUME_DEFAULT_VALUE;
		appSettings.ringtone = null;
		appSettings.feedingReminderInterval = null;
		appSettings.absenseAlarmSwitch = false;
		appSettings.wakeupAlarmSwitch = false;
		appSettings.slowAlarmSwitch = false;
		appSettings.rapidAlarmSwitch = false;
		appSettings.matSensitivityLevel = null;
		appSettings.MatVolumeLevel = null;
		appSettings.temperatureFormat = null;
		appSettings.patched = false;
		appSettings.appShouldRunning = true;

		appSettings.dbversion = 1;
		appSettings.sleepTimerInterval = -1L;
		appSettings.sleepTimerSwitch = false;

		appSettinggDao.create(appSettings);

		return appSettings;
	}

	public void updateAppSettings() {
		appSettinggDao.update(appSettings);
	}

	private boolean validateSaveLogParam(Date sleepStartTime, Date sleepEndTime) {
		if (null == sleepStartTime || null == sleepEndTime
				|| sleepStartTime.after(sleepEndTime)) {
			Log.e("AppContext", "param invalid");
			return false;
		}
		return true;
	}

	public void saveLogDataToDB(Date sleepStartTime, Date sleepEndTime,
			int status, boolean fromMat) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(sleepStartTime);

		SleepLog sl = new SleepLog();
		// Both ends are rounded to the minute before storing, so the range query compares
		// minute-aligned times.
		sl.startTime = CalUtil.getCalendarRoundToMinute(sleepStartTime)
				.getTimeInMillis();
		sl.endTime = CalUtil.getCalendarRoundToMinute(sleepEndTime)
				.getTimeInMillis();
		sl.babyStatus = status;
		sl.matRecord = fromMat;

		// Class-wide lock shared with getDataFromDbByRange.
		synchronized (AppContext.class) {
			sleepLogDao.create(sl);
		}
		return;
	}

	public List<SleepLog> getDataFromDbByRange(Date startDate, Date endDate) {
		List<SleepLog> list = null;
		try {
			CalUtil.getCalendar(startDate);
			CalUtil.getCalendar(endDate);
			Calendar dateStart = CalUtil.getDateStart(startDate);
			Calendar dateEnd = CalUtil.getDateEnd(endDate);
			QueryBuilder<SleepLog, Long> queryBuilder = sleepLogDao
					.queryBuilder();
			Where<SleepLog, Long> where = queryBuilder.where();

			SelectArg arg1 = new SelectArg();
			arg1.setValue(dateStart.getTimeInMillis());
			SelectArg arg2 = new SelectArg();
			arg2.setValue(dateEnd.getTimeInMillis());
			where.and(where.ge("startTime", arg1), where.le("endTime", arg2));
			queryBuilder.orderBy("startTime", true);
			PreparedQuery<SleepLog> preparedQuery = queryBuilder.prepare();
			// Same class-wide lock as saveLogDataToDB, so a read never interleaves with an insert.
			synchronized (AppContext.class) {
				list = sleepLogDao.query(preparedQuery);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null, not an empty list, when the query throws SQLException; callers must check.
		return list;
	}

	public synchronized void reconnectLinkWithProgressBar() {
		Intent intent = new Intent();
		// A receiver must register this exact action string to see the request.
		intent.setAction("com.WelveRel.BabyMat.action.RECONNECT_WITH_PROGRESSBAR");
		sendBroadcast(intent);
	}

	public synchronized void reconnectLinkBackground() {
		Intent intent = new Intent();
		intent.setAction("com.WelveRel.BabyMat.action.RECONNECT_BACKGROUND");
		sendBroadcast(intent);
	}

	/**
	 * All lookup and invocation failures are only logged; nothing is thrown to the caller.
	 */
	public void startFetchUuids(BluetoothDevice bluetoothDevice) {
		Log.d("AppContext", "startFetchUuids");
		// fetchUuidsWithSdp is looked up by reflection
		Class cl = null;
		try {
			cl = Class.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException ee) {
			Log.e("AppContext", "android.bluetooth.BluetoothDevice not found.");
		}

		if (cl != null) {
			Method getUuidsMethod = null;
			Class[] param = {};

			try {
				getUuidsMethod = cl.getMethod("fetchUuidsWithSdp", param);
			} catch (NoSuchMethodException ee) {
				Log.e("AppContext", "fetchUuidsWithSdp not found.");
			}

			if (getUuidsMethod != null) {
				Object[] args = {};
				try {
					getUuidsMethod.invoke(bluetoothDevice, args);
				} catch (Exception inve) {
					Log.e("AppContext", "Failed to invoke fetchUuidsWithSdp method.");
				}
			}
		}
	}

	/*
	 * true if the device has cached UUIDs; sets mat version 11 when the mat UUID is among them
	 */
	public boolean getUuidFromCache(BluetoothDevice bluetoothDevice) {
		Log.d("AppContext", "getUuidFromCache");
		if (bluetoothDevice == null)
			return false;
		// getUuids is looked up by reflection
		Class cl = null;
		try {
			cl = Class.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException ee) {
			Log.e("AppContext", "android.bluetooth.BluetoothDevice not found.");
			return false;
		}

		if (cl != null) {
			Method getUuidsMethod = null;
			Class[] param = {};
	
			try {
				getUuidsMethod = cl.getMethod("getUuids", param);
			} catch (NoSuchMethodException ee) {
				Log.e("AppContext", "method getUuids not found.");
				return false;
			}
	
			if (getUuidsMethod != null) {
				Object[] args = {};
				try {
					ParcelUuid[] phoneUuids = (ParcelUuid[]) getUuidsMethod
							.invoke(bluetoothDevice, args);
					if (phoneUuids == null) {
						return false;
					}
					for (int i = 0; i < phoneUuids.length; i++) {
						if (phoneUuids[i].getUuid().equals(DeviceController.MAT_UUID_VERSION_1)) {
							setMatVersion(11);
							return true;
						}
					}
					// No entry matched: still true, because the cache exists and a fresh SDP fetch
					// is not needed.
					return true;
				} catch (Exception inve) {
					Log.e("AppContext", "Failed to invoke getUuids method.");
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Until setDeviceController is called, checkA2dpConnected returns false and connectSpp and
	 * closeDevice do nothing.
	 */
	DeviceController deviceController = null;

	public void setDeviceController(DeviceController control) {
		this.deviceController = control;
	}

	public boolean checkA2dpConnected(String deviceMac) {
		if (this.deviceController != null)
			return this.deviceController.checkA2dpConnected(deviceMac);

		return false;
	}

	public void connectSpp(String deviceMac, int retryTimes) {
		if (this.deviceController != null)
			this.deviceController.connectToServer(deviceMac, 1, retryTimes);
	}

	public boolean connectA2dp(String deviceMac, int retryTimes) {
		if (this.deviceController != null) {
			if (this.deviceController.checkA2dpConnected(deviceMac) == true) {
				SystemStatus temp = this.getSystemState();
				temp.isA2dpConnected = true;
				this.setSystemState(temp);
				Log.d("AppContext", "A2DP connected before!");
				// False means nothing was sent because A2DP was already up; the system state is
				// flagged connected first.
				return false;
			}
		}

		// A version-11 mat, or any mat on API 11 and above, is asked by command; older platforms
		// connect through the controller.
		if (mMatVersion == 11) {
			sendCommandA2dpConnectRequest();
		} else {
			if (Build.VERSION.SDK_INT < 11) {
				if (this.deviceController != null && deviceMac != null) {
					this.deviceController.connectToServer(deviceMac,
							2, retryTimes);
				}
			} else {
				sendCommandA2dpConnectRequest();
			}
		}

		// True even when no request could be made, e.g. API below 11 with no controller or a null
		// address.
		return true;
	}

	public void disConnectA2dp() {
		if (mMatVersion == 11) {
			sendCommandA2dpDisconnectRequest();
		} else {
			// Older mats are disconnected through the controller and, on API 11 and above, also by
			// command.
			if (this.deviceController != null && connectedBtMac != null) {
				this.deviceController.disconnectA2dpFromServer(connectedBtMac);
			}
			if (Build.VERSION.SDK_INT >= 11) {
				sendCommandA2dpDisconnectRequest();
			}
		}

	}

	public void closeDevice() {
		if (this.deviceController != null)
			this.deviceController.stop();
	}

	public void setConnectedBluetoothAddress(String address) {
		connectedBtMac = address;
	}

	public String getConnectedBluetoothAddress() {
		return connectedBtMac;
	}

	public synchronized boolean isApplicationSentToBackground(
			final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is read; the result is true only when its top activity belongs to
		// another package, and false when no task is returned.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public void setLastAlarmType(AlarmType alarmtype) {
		// Null is stored as NONE_ALARM, so getLastAlarmType never returns null.
		if (null != alarmtype) {
			lastAlarmType = alarmtype;
		} else {
			lastAlarmType = AlarmType.NONE_ALARM;
		}
	}

	public AlarmType getLastAlarmType() {
		return lastAlarmType;
	}

	/*
	 * map intent alarm type to alarm type
	 */
	public AlarmType getAlarmType(int intentAlarmType) {
		AlarmType type = AlarmType.NONE_ALARM;
		switch (intentAlarmType) {
		case 5:
			type = AlarmType.ABNORMAL_ALARM;
			break;
		case 2:
			type = AlarmType.ABSENSE_ALARM;
			break;
		case 3:
			type = AlarmType.WAKEUP_ALARM;
			break;
		case 6:
			type = AlarmType.TOGGLE_ALARM;
			break;
		case 4:
			type = AlarmType.APNEA_ALARM;
			break;
		case 1:
			type = AlarmType.FEEDING_ALARM;
			break;
		case 7:
			type = AlarmType.LINKLOST_ALARM;
			break;
		case 9:
			type = AlarmType.ERROR_ALARM;
			break;
		case 10:
			type = AlarmType.BATTERYLOW_ALARM;
			break;
		// Code 0, 8 and any unknown code map to NONE_ALARM.
		default:
			type = AlarmType.NONE_ALARM;
			break;
		}
		return type;
	}

	/*
	 * map alarm type to intent alarm type
	 */
	public int getIntentAlarmType(AlarmType alarmType) {
		// Inverse of getAlarmType for the nine mapped types; APPS_ABNORMAL_TERMINATED_ALARM and
		// BATTERYLOW_ALARM_NOTIFICATION fall to 0, and a null argument throws
		// NullPointerException.
		int intentAlarmType;
		switch (alarmType) {
		case ABNORMAL_ALARM:
			intentAlarmType = 5;
			break;
		case ABSENSE_ALARM:
			intentAlarmType = 2;
			break;
		case WAKEUP_ALARM:
			intentAlarmType = 3;
			break;
		case TOGGLE_ALARM:
			intentAlarmType = 6;
			break;
		case APNEA_ALARM:
			intentAlarmType = 4;
			break;
		case FEEDING_ALARM:
			intentAlarmType = 1;
			break;
		case LINKLOST_ALARM:
			intentAlarmType = 7;
			break;
		case BATTERYLOW_ALARM:
			intentAlarmType = 10;
			break;
		case ERROR_ALARM:
			intentAlarmType = 9;
			break;
		case NONE_ALARM:
			intentAlarmType = 0;
			break;
		default:
			intentAlarmType = 0;
			break;
		}
		return intentAlarmType;
	}

	public void setQueueingAlarmIntentType(int alarmIntentType) {
		if (alarmIntentType == 0) {
			queueingAlarmIntent = 0;
		} else {
			queueingAlarmIntent = alarmIntentType;
		}
	}

	public int getQueueingAlarmIntentType() {
		return queueingAlarmIntent;
	}

	public void setSendingAlarmIntentType(int alarmIntentType) {
		if (alarmIntentType == 0) {
			sendingAlarmIntent = 0;
		} else {
			sendingAlarmIntent = alarmIntentType;
		}
	}

	public int getSendingAlarmIntentType() {
		return sendingAlarmIntent;
	}

	public boolean isToggleStatus() {
		return ((lastAlarmType != null) && (lastAlarmType == AlarmType.TOGGLE_ALARM)) ? true
				: false;
	}

	/*
	 * reopen mat alarm if condition is true
	 */
	public boolean isNeedReCreateAlarm(CommandProcessor.ParameterBabyStatus babyStatus) {
		boolean ret = false;
		// A status that is not a status report never triggers anything; a null babyStatus throws.
		if (babyStatus.isStatus == false)
			return ret;

		if (isAlarmDialogShown == false
				&& isAlarmClearedByUser == false
				&& (babyStatus.isApnea || babyStatus.isWakeup || babyStatus.isAbsence || babyStatus.isBearthRateAbnormal))
		{
			// Any of the four mat alarm sounds is stopped before deciding, even when the result is
			// false.
			if(isApneaAlarmPlaying || isWakeupAlarmPlaying || isAbsenceAlarmPlaying || isAbnormalAlarmPlaying) {
				stopAlarm();
			}
			// A pending sent intent suppresses one re-creation and is consumed here, so the next
			// status with the same condition returns true.
			if (sendingAlarmIntent == 0) {
				ret = true;
			} else {
				ret = false;
				sendingAlarmIntent = 0;
				return ret;
			}
		}
		return ret;
	}
	
	public boolean isNeedReClearMatAlarm(CommandProcessor.ParameterBabyStatus babyStatus) {
		boolean ret = false;
		if (babyStatus.isStatus == false)
			return ret;
		// True only when the user cleared the alarm, the condition behind the last alarm type is
		// still reported, and its sound is not playing; the first matching branch wins.
		if (isAlarmClearedByUser == true) {
			if (true == babyStatus.isApnea
					&& lastAlarmType == AlarmType.APNEA_ALARM
					&& isApneaAlarmPlaying != true) {
				ret = true;
			} else if (true == babyStatus.isWakeup
					&& lastAlarmType == AlarmType.WAKEUP_ALARM
					&& isWakeupAlarmPlaying != true) {
				ret = true;
			} else if (true == babyStatus.isAbsence
					&& lastAlarmType == AlarmType.ABSENSE_ALARM
					&& isAbsenceAlarmPlaying != true) {
				ret = true;
			} else if (true == babyStatus.isBearthRateAbnormal
					&& lastAlarmType == AlarmType.ABNORMAL_ALARM
					&& isAbnormalAlarmPlaying != true) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean isFeedingAlarmPlaying() {
		return AppContext.isFeedingAlarmPlaying;
	}

	public boolean isBatteryLowAlarmPlaying() {
		return AppContext.isBatteryLowAlarmPlaying;
	}
}
