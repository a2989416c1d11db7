package com.WelveRel.BabyMat;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.WelveRel.BabyMat.ormDatabase.AppSettings;
import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.WelveRel.BabyMat.util.CalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.AchartEngineContext;

/**
 * The application-wide holder of settings and player state. Each preference setter writes into
 * appSettings and then calls updateAppSettings. Chart and recording data are kept in
 * AchartEngineContext.
 */
public class AppContext extends Application {

	public AppSettings appSettings;

	private Date babyInfoBirthday = null;

	private int daytimeStartMins = 0;
	private int daytimeEndMins = 0;

	public void setPreferenceBabyInfoBirthday(Date birthday) {
		// A null birthday is ignored. The cache keeps its own Date, so later changes to the
		// argument do not reach it.
		if (birthday != null) {
			Log.i("AppContext", "setPreferenceBabyInfoBirthday:" + birthday);
			appSettings.babyBirthday = birthday.getTime();
			updateAppSettings();

			if (babyInfoBirthday == null) {
				babyInfoBirthday = new Date(birthday.getTime());
			} else {
				babyInfoBirthday.setTime(birthday.getTime());
			}
		}
	}

	public int getPreferenceDaytimeStartMins() {
		// not set, read from preference
		if (daytimeStartMins <= 0) {
			daytimeStartMins = appSettings.dayStartMin;
			AchartEngineContext.getInstance().setDaytimeStartMins(
					daytimeStartMins);
		}
		return daytimeStartMins;
	}

	public void setPreferenceDaytimeStart(int startMins) {
		if (startMins >= 0) {

			daytimeStartMins = startMins;
			appSettings.dayStartMin = startMins;
			updateAppSettings();
			AchartEngineContext.getInstance().setDaytimeStartMins(startMins);
		}
	}

	public int getPreferenceDaytimeEndMins() {
		// not set, read from preference
		if (daytimeEndMins <= 0) {

			daytimeEndMins = appSettings.dayEndMin;

			AchartEngineContext.getInstance()
					.setDaytimeEndMins(daytimeEndMins);
		}
		return daytimeEndMins;
	}

	public void setPreferenceDaytimeEnd(int endMins) {
		if (endMins >= 0) {
			daytimeEndMins = endMins;
			appSettings.dayEndMin = endMins;
			updateAppSettings();
			AchartEngineContext.getInstance().setDaytimeEndMins(endMins);
		}
	}

	public int getPreferenceLastConnectDeviceVersion() {
		int matVersion = appSettings.lastConnectDeviceVersion;
		return matVersion;
	}

	public void setPreferenceLastConnectDeviceVersion(int matVersion) {
		appSettings.lastConnectDeviceVersion = matVersion;
		updateAppSettings();
	}

	public int getPreferenceAlarmRingtoneType() {
		String alarmType = appSettings.alarmRingtoneType;

		int alarmTypeVal = 3;

		if (alarmType != null) {
			// A null value falls back to 3, and non-numeric text throws NumberFormatException.
			alarmTypeVal = Integer.parseInt(alarmType);
		}

		return alarmTypeVal;
	}

	public void setPreferenceAlarmRingtoneType(int alarmType) {
		appSettings.alarmRingtoneType = Integer.toString(alarmType);
		updateAppSettings();
	}

	public float getPreferenceSoundValue() {
		Integer soundVal = appSettings.soundValue;
		// The stored integer is divided by ten. For example, 7 gives 0.7f. A null soundValue
		// throws NullPointerException when it is unboxed.
		float val = soundVal.floatValue() / 10.0f;
		return val;
	}


	public void setPreferenceSoundValue(int soundValue) {
		appSettings.soundValue = soundValue;
		updateAppSettings();
	}

	public Uri getPreferenceRongtone() {
		String ringtone = appSettings.ringtone;
		Uri uri = null;

		// Returns null when no ringtone is stored.
		if (ringtone != null) {
			uri = Uri.parse(ringtone);
		}

		return uri;
	}

	public void setPreferenceRongtone(String uri) {
		appSettings.ringtone = uri;
		updateAppSettings();
	}

	public boolean getPreferenceFeedingSwitch() {
		Boolean feedingReminderSwitch = appSettings.feedingSwitch;
		// A null feedingSwitch throws NullPointerException when it is unboxed to boolean.
		return feedingReminderSwitch;
	}

	public void setPreferenceFeedingSwitch(boolean isOn) {
		Log.e("SAVE..switch", "" + isOn);

		appSettings.feedingSwitch = isOn;
		updateAppSettings();
	}

	public long getPreferenceFeedingReminderInterval() {
		String feedingAlarmIntervalMins = appSettings.feedingReminderInterval;

		// 120 minutes by default
		int feedingAlarmIntervalSecondsVal = 2 * 60;

		if (feedingAlarmIntervalMins != null) {
			// A non-numeric stored string throws NumberFormatException, which is not caught here.
			feedingAlarmIntervalSecondsVal = Integer
					.parseInt(feedingAlarmIntervalMins);
		}

		// The stored value is in minutes and the result is in milliseconds. The default of 120
		// gives 120 * 60 * 1000 = 7,200,000.
		long feedingAlarmIntervalMicroSeconds = feedingAlarmIntervalSecondsVal * 60 * 1000;

		return feedingAlarmIntervalMicroSeconds;
	}

	public void setPreferenceFeedingReminderInterval(int intervalMins) {

		Log.e("SAVE..interval", "" + intervalMins);
		appSettings.feedingReminderInterval = Integer.toString(intervalMins);
		updateAppSettings();
	}

	public long getPreferenceFeedingReminderStartTime() {
		return appSettings.feedingReminderStartTime;
	}

	public void setPreferenceFeedingReminderStartTime(long startTime) {
		Log.e("SAVE..starttime", "" + startTime);

		appSettings.feedingReminderStartTime = startTime;
		updateAppSettings();
	}

	public long getPreferenceSleepTimerInterval() {
		return appSettings.sleepTimerInterval;
	}

	public void setPreferenceSleepTimerInterval(long intervalMins) {
		appSettings.sleepTimerInterval = intervalMins;
		updateAppSettings();
	}

	public boolean getPreferenceSleepTimerSwitch() {
		return appSettings.sleepTimerSwitch;
	}

	public void setPreferenceSleepTimerSwitch(boolean isOn) {
		appSettings.sleepTimerSwitch = isOn;
		updateAppSettings();
	}

	public long getPreferenceSleepTimerStartTime() {
		return appSettings.sleepTimerStartTime;
	}

	public void setPreferenceSleepTimerStartTime(long startTime) {
		appSettings.sleepTimerStartTime = startTime;
		updateAppSettings();
	}

	public boolean getPreferenceAbsenseAlarmSwitch() {
		Boolean absenseAlarmSwitch = appSettings.absenseAlarmSwitch;
		return absenseAlarmSwitch;
	}

	public void setPreferenceAbsenseAlarmSwitch(boolean isOn) {
		appSettings.absenseAlarmSwitch = isOn;
		updateAppSettings();
	}

	public void setPreferenceWakeupAlarmSwitch(boolean isOn) {
		appSettings.wakeupAlarmSwitch = isOn;
		updateAppSettings();
	}

	public boolean getPreferenceWakeupAlarmSwitch() {
		return appSettings.wakeupAlarmSwitch;
	}

	public void setPreferenceAbnomalAlarmSwitch(boolean isOn, boolean isRapid) {

		PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		// isRapid selects which of the two switches is written. The other switch is left
		// unchanged.
		if (isRapid) {
			appSettings.rapidAlarmSwitch = isOn;
			updateAppSettings();
		} else {
			appSettings.slowAlarmSwitch = isOn;
			updateAppSettings();
		}
	}

	public boolean getPreferenceAbnomalAlarmSwitch(boolean isRapid) {
		PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());

		return isRapid ? appSettings.rapidAlarmSwitch
				: appSettings.slowAlarmSwitch;
	}

	public int getPreferenceMatSensitivityLevel() {
		String sensitivityLevelStr = appSettings.matSensitivityLevel;

		// A null level falls back to 2.
		int sensitivityLevelVal = 2;

		if (sensitivityLevelStr != null) {
			sensitivityLevelVal = Integer.parseInt(sensitivityLevelStr);
		}

		return sensitivityLevelVal;
	}

	public void setPreferenceMatSensitivityLevel(int level) {
		appSettings.matSensitivityLevel = Integer.toString(level);
		updateAppSettings();
	}

	public int getPreferenceMatVolumeLevel() {
		String matVolumeLevelStr = appSettings.MatVolumeLevel;

		// A null level falls back to 2.
		int matVolumeLevelVal = 2;

		if (matVolumeLevelStr != null) {
			matVolumeLevelVal = Integer.parseInt(matVolumeLevelStr);
		}
		return matVolumeLevelVal;
	}

	public void setPreferenceMatVolumeLevel(int level) {
		appSettings.MatVolumeLevel = Integer.toString(level);
		updateAppSettings();
	}

	public static int PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE = -1;

	public int getPreferenceTemperatureFormat() {
		String temperatureFormat = appSettings.temperatureFormat;

		// A null value falls back to -1 (PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE).
		int temperatureFormatVal = PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE;

		if (temperatureFormat != null) {
			temperatureFormatVal = Integer.parseInt(temperatureFormat);
		}

		return temperatureFormatVal;
	}

	public void setPreferenceTemperatureFormat(int format) {
		appSettings.temperatureFormat = Integer.toString(format);
		updateAppSettings();
	}

	public boolean getPreferenceIsPatched() {
		return appSettings.patched;
	}

	public void setPreferenceIsPatched(boolean isPatched) {
		appSettings.patched = isPatched;
		updateAppSettings();
	}

	public boolean getPreferenceAppShouldRunning() {
		return appSettings.appShouldRunning;
	}

	public void setPreferenceAppShouldbeRunning(boolean shouldRunning) {
		appSettings.appShouldRunning = shouldRunning;
		updateAppSettings();
	}

	private boolean isPlayRecordings = false;
	private boolean isPlaySongs = false;

	public boolean playerIsSongsPlay() {
		return isPlaySongs;
	}

	public boolean playerIsRecordingsPlay() {
		return isPlayRecordings;
	}

	public void setPlayerToPlaySongs() {
		// The two mode flags are set together so that at most one is true. Both start false.
		isPlaySongs = true;
		isPlayRecordings = false;
	}

	public void setPlayerToPlayRecordings() {
		isPlaySongs = false;
		isPlayRecordings = true;
	}

	public List<Song> allSongsList = null;

	public void playerInitAllSongsList() {
		// The old list is cleared before it is dropped, so anyone still holding it sees it empty.
		if (allSongsList != null) {
			allSongsList.clear();
			allSongsList = null;
		}

		allSongsList = new ArrayList<Song>();
	}

	/**
	 * Creates the list on first use, so callers need not call playerInitAllSongsList first.
	 */
	public void playerAddSongToAllSongsList(Song song) {
		if (allSongsList == null) {
			playerInitAllSongsList();
		}

		allSongsList.add(song);
	}

	/**
	 * Out-of-range or no list logs an error and returns null.
	 */
	public Song playerGetSongFromAllSongsList(int index) {

		if (allSongsList != null && index >= 0
				&& index < playerGetAllSongsNumber()) {
			return allSongsList.get(index);
		}

		Log.e("AppContext", "playerGetSong invalid parameter");
		return null;
	}

	public int playerGetAllSongsNumber() {
		return ((allSongsList == null) ? 0 : allSongsList.size());
	}

	public List<Song> allRecordingList = null;

	public void playerInitAllRecordingsList() {
		if (allRecordingList != null) {
			allRecordingList.clear();
			allRecordingList = null;
		}

		allRecordingList = new ArrayList<Song>();
	}

	public void playerAddRecordToAllRecordingsList(Song song) {
		if (allRecordingList == null) {
			playerInitAllRecordingsList();
		}

		allRecordingList.add(song);
	}

	/**
	 * Returns null for a negative or too-large position, or when there is no list.
	 */
	public Song getSongByPosition(int position) {

		if (allRecordingList == null || position < 0) {
			return null;
		} else if (position < allRecordingList.size()) {
			return allRecordingList.get(position);
		}

		return null;
	}

	/**
	 * Deletes the file and its MediaStore row matched by id. allRecordingList itself is not
	 * changed, so later positions keep their entries.
	 */
	public void deleteRecordFromDiskAndList(int position) {

		if (allRecordingList == null || position < 0) {
			return;
		} else if (position < allRecordingList.size()) {
			Song rcd = allRecordingList.get(position);

			if (rcd != null) {
				File file = new File(rcd.path);
				// The delete result is not checked. A missing file still has its MediaStore row
				// removed.
				if (file.exists())
					file.delete();

				ContentResolver cr = this.getContentResolver();
				cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?",
						new String[] { Long.toString(rcd.id) });
			}
		}
	}

	public Song playerGetRecordFromAllRecordingsList(int index) {

		if (allRecordingList != null && index >= 0
				&& index < playerGetAllRecordingsNumber()) {
			return allRecordingList.get(index);
		}

		Log.e("AppContext", "playerGetRecordFromAllRecordingsList invalid parameter");
		return null;
	}

	public int playerGetAllRecordingsNumber() {

		return ((allRecordingList == null) ? 0 : allRecordingList.size());
	}

	/**
	 * Returns null, not an empty array, when the list is null or empty.
	 */
	public CharSequence[] playerGetSongsNameSequence() {

		CharSequence[] items = null;

		if (allSongsList == null) {
			Log.e("AppContext", "playerGetSongsNameSequence() - allSongsList is null");
		} else {

			int len = allSongsList.size();

			if (len <= 0) {
				Log.e("AppContext", "playerGetSongsNameSequence() - allSongsList is null");
			} else {

				items = new CharSequence[len];

				for (int i = 0; i < len; i++) {
					items[i] = allSongsList.get(i).name;
				}
			}
		}

		return items;
	}

	public void playerSentBroadcastPlay() {
		Intent intent = new Intent("com.WelveRel.BabyMat.action.PLAYER_PLAY");
		sendBroadcast(intent);
	}

	/**
	 * player sound list
	 */
	private int queueSongIndex = 0;
	private int queueRecordingIndex = 0;

	public int playerGetPlayingSongIndex() {
		return queueSongIndex;
	}

	public void playerSetPlayingSongIndex(int index) {

		// Indexes outside the current list are ignored, and the previous index is kept.
		if (index >= 0 && allSongsList != null && index < allSongsList.size()) {
			synchronized (this) {
				queueSongIndex = index;
			}
		}

	}

	public void playerSkipToNextSong() {

		synchronized (this) {
			queueSongIndex++;
		}

		// Wraps to 0 after the last song. allSongsList must be non-null here.
		if (queueSongIndex >= allSongsList.size()) {
			synchronized (this) {
				queueSongIndex = 0;
			}
		}
	}

	public void playerSkipToPrevSong() {

		if (queueSongIndex > 0) {
			synchronized (this) {
				queueSongIndex--;
			}
		} else {
			synchronized (this) {
				// Wraps to the last song. With an empty list this sets -1.
				queueSongIndex = allSongsList.size() - 1;
			}
		}

	}

	public int playerGetPlayingRecordingIndex() {
		return queueRecordingIndex;
	}

	public void playerSetPlayingRecordingIndex(int index) {

		// Indexes outside the current recording list are ignored.
		if (index >= 0 && allRecordingList != null
				&& index < allRecordingList.size()) {
			synchronized (this) {
				queueRecordingIndex = index;
			}
		}

	}

	/**
	 * 
	 * recording
	 */
	public int getRecordingStatus() {
		// Recording state is held in the AchartEngineContext singleton, and this class only
		// forwards to it.
		return AchartEngineContext.getInstance().getRecordingStatus();
	}

	public synchronized void setRecordingStatus(int status) {
		AchartEngineContext.getInstance().setRecordingStatus(status);
	}

	public void setLogfilename(String name) {
		AchartEngineContext.getInstance().setLogfilename(name);
	}

	public String createLogfilename() {
		return AchartEngineContext.getInstance().createLogfilename();
	}

	public void setRecordingStartTime(long time) {
		AchartEngineContext.getInstance().setRecordingStartTime(time);
	}

	public long getRecordingStartTime() {
		return AchartEngineContext.getInstance().getRecordingStartTime();
	}

	public void setDataRecorder(DataRecorder recorder) {
		AchartEngineContext.getInstance().setDataRecorder(recorder);
	}

	public DataRecorder getDataRecorder() {
		return AchartEngineContext.getInstance().getDataRecorder();
	}

	public synchronized void closeDataRecorder() {
		AchartEngineContext.getInstance().closeDataRecorder();
	}

	public void addSleepingLogData(double startMin, double stopMin) {
		AchartEngineContext.getInstance().addSleepingLogData(startMin, stopMin);
	}

	public void clearSleepingLogData() {
		AchartEngineContext.getInstance().clearSleepingLogData();
	}

	public void addMovingLogData(double startMin, double stopMin) {
		AchartEngineContext.getInstance().addMovingLogData(startMin, stopMin);
	}

	public void clearMovingLogData() {
		AchartEngineContext.getInstance().clearMovingLogData();
	}

	public void addNotSleepingLogData(double startMin, double stopMin) {
		AchartEngineContext.getInstance().addNotSleepingLogData(startMin,
				stopMin);
	}

	public void clearNotSleepingLogData() {
		AchartEngineContext.getInstance().clearNotSleepingLogData();
	}

	public void addWeeklySleepingLogData(double totalDaySleepTimeMin,
			double totalNightSleepTimeMin) {
		AchartEngineContext.getInstance().addWeeklySleepingLogData(
				totalDaySleepTimeMin, totalNightSleepTimeMin);
	}

	public void clearWeeklySleepingLogData() {
		AchartEngineContext.getInstance().clearWeeklySleepingLogData();
	}

	public void addMonthlySleepingLogData(double totalDaySleepTimeMin,
			double totalNightSleepTimeMin) {
		AchartEngineContext.getInstance().addMonthlySleepingLogData(
				totalDaySleepTimeMin, totalNightSleepTimeMin);
	}

	public void clearMonthlySleepingLogData() {
		AchartEngineContext.getInstance().clearMonthlySleepingLogData();
	}
	
	public int getTotalSleepingTimeMinsDaily() {
		
		int mins = 0;

		if (AchartEngineContext.getInstance().getSleepingLogData() != null) {
			Double[] sleepinglog = AchartEngineContext.getInstance()
					.getSleepingLogData();

			// The log is read as start/stop pairs, and a trailing unpaired start is ignored. For
			// example, [60, 120, 300, 360] gives 60 + 60 = 120. The compound += truncates each
			// pair's double to int.
			for (int i = 0; i < sleepinglog.length; i += 2) {

				if ((i + 1) < sleepinglog.length) {
					mins += (sleepinglog[i + 1] - sleepinglog[i]);
				}
			}
		}

		return mins;
	}

	/**
	 * Averages only the days in row 0 that have sleep greater than 0, using integer division. For
	 * example, [0, 300, 0, 450] gives 750 / 2 = 375. Returns 0 unless there are at least two rows.
	 */
	public int getAverageSleepingTimeMinsWeekly() {
		
		int mins = 0;

		if (AchartEngineContext.getInstance().getActivityLogWeeklyData() != null) {
			List<Double[]> sleepinglog = AchartEngineContext.getInstance()
					.getActivityLogWeeklyData();

			if (sleepinglog.size() > 1) {
				Double[] temp = sleepinglog.get(0);

				int sleepingDayNo = 0;
				if (temp != null) {
					for (int i = 0; i < temp.length; i++) {

						if (temp[i] > 0) {
							sleepingDayNo++;
							mins += temp[i];
						}
					}
				}

				if (mins != 0 && sleepingDayNo != 0) {
					mins = mins / sleepingDayNo;
				}
			}
		}

		return mins;
	}
	
	/**
	 * All values are in minutes.
	 */
	public class HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS {
		public double daySleepingLogMins = 0;
		public double nightSleepingLogMins = 0;
	}

	/**
	 * Returns null when there is no weekly data, and an empty list when it has fewer than two
	 * rows. Otherwise there is one entry per column after the first.
	 */
	public ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> getSleepingTimeMinsDetailsWeekly() {
		
		List<Double[]> list = AchartEngineContext.getInstance().getActivityLogWeeklyData();

		ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> retList = new ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS>();

		if (list == null) {
			retList = null;
		} else if (list.size()  >= 2) {
		
			Double[] logDay = list.get(0);
			Double[] logNight = list.get(1);

			for (int i = 1; i < logDay.length; i++) {
				
				HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS details = new HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS();
				
				details.nightSleepingLogMins = logNight[i];
				// Row 0 holds each day's total and row 1 its night part, so the day part is the
				// difference. For example, a total of 600 and a night of 420 give a day of 180.
				// Index 0 is skipped.
				details.daySleepingLogMins = logDay[i] - details.nightSleepingLogMins;
				
				retList.add(details);
			}
			
		}

		return retList;
	}

	
	
	/**
	 * Same layout and return rules as the weekly version, read from the monthly data.
	 */
	public ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> getSleepingTimeMinsDetailsMonthly() {
		List<Double[]> list = AchartEngineContext.getInstance().getActivityLogMonthlyData();

		ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> retList = new ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS>();

		if (list == null) {
			retList = null;
		} else if (list.size()  >= 2) {
		
			Double[] logDay = list.get(0);
			Double[] logNight = list.get(1);

			for (int i = 1; i < logDay.length; i++) {
				
				HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS details = new HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS();
				
				details.nightSleepingLogMins = logNight[i];
				details.daySleepingLogMins = logDay[i] - details.nightSleepingLogMins;
				
				retList.add(details);
			}
			
		}

		return retList;
	}
	

	public HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS getSleepingTimeMinsDetailsDaily(Date selectedDay) {
		HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS dayNightTimeRecord = new HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS();
		double totalSleepDayTime = 0;
		double totalSleepNightTime = 0;

		List<SleepLog> slList = getDataFromDbByRange(selectedDay, selectedDay);
		slList = removeFutureRecord(slList);
		for (SleepLog sl : slList) {
			// babyStatus is used as an ordinal into LOGTYPE, so it must lie within the enum's
			// range.
			if (LOGTYPE.values()[sl.babyStatus] == LOGTYPE.LOGTYPE_SLEEPING) {
				// This reads the cached fields directly rather than the getters, so it uses
				// whatever those last stored. Both are 0 until a getter or setter runs.
				Calendar dayStart = CalUtil.getCalendarByMinute(sl.startTime,
						daytimeStartMins);
				Calendar dayEnd = CalUtil.getCalendarByMinute(sl.startTime,
						daytimeEndMins);
				long[] dayNight = CalUtil.getDayNightinMin(sl.startTime,
						sl.endTime, dayStart, dayEnd);
				// The cast applies to the millisecond value before the division, so each part
				// becomes whole minutes, rounded down. For example, 5,430,000 ms gives 90.
				totalSleepDayTime += (int) dayNight[0] / 60000;
				totalSleepNightTime += (int) dayNight[1] / 60000;
			}
		}
		dayNightTimeRecord.daySleepingLogMins = totalSleepDayTime;
		dayNightTimeRecord.nightSleepingLogMins = totalSleepNightTime;

		return dayNightTimeRecord;
	}

	/**
	 * The declaration order is the mapping from the stored babyStatus ordinal. Reordering or
	 * inserting values changes how existing logs are read.
	 */
	public enum LOGTYPE {
		LOGTYPE_SLEEPING, LOGTYPE_MOVING, LOGTYPE_NOTSLEEPING
	}
}
