/*
 * Acts as the process-wide hub of the baby-mat app. onCreate publishes the instance through
 * getInstance, opens the ORMLite helper and its two DAOs, loads or creates the AppSettings row,
 * and then applies overrides from R.xml.config. Live mat state is split between babyState and
 * systemStatus. getSystemState hands out copies, so a change only takes effect once it is passed
 * back to setSystemState, which compares it with the stored copy and broadcasts
 * ACTION_SYSTEM_STATUS_UPDATE when something differs. History screens are fed in two steps:
 * records from the mat or the database become minute-of-day ranges, and addLogData turns those
 * ranges into chart series, with each refresh ending in a broadcast.
 */
package com.WelveRel.BabyMat;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.WelveRel.BabyMat.ormDatabase.AppSettings;
import com.WelveRel.BabyMat.ormDatabase.DatabaseHelper;
import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.WelveRel.BabyMat.util.CalUtil;
import com.fenrotra.Utility.CommandProcessor;
import com.fenrotra.Utility.StringUtility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.achartengine.AchartEngineContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The application-wide holder of settings and player state. Each preference setter writes into
 * appSettings and then calls updateAppSettings. Chart and recording data are kept in
 * AchartEngineContext.
 * <p>
 * Application-wide state for the mat. Commands are built by CommandProcessor and written through
 * DataRedirector, and the receiveCommand methods apply the mat's replies.
 * <p>
 * It caches the DB access objects and rebuilds each day's sleep log by merging records at
 * one-minute resolution.
 * <p>
 * Holds the alarm playback state. The per-type playing flags are static, so every instance sees
 * the same set. isIgnoreAlarm reads them and prvPlayAlarm sets them.
 */
public class AppContext extends Application
{
	/**
	 * Codes held in mMatVersion and mMatBluetoothVersion. MATVERSION_1 equals 11, the literal that
	 * getUuidFromCache stores and that connectA2dp and disConnectA2dp test. MATVERSION_NONE (0) is
	 * also the floor onCreate compares the stored temperature format against.
	 */
	public static final int MATVERSION_NONE = 0x00;
	public static final int MATVERSION_OLD = 0x0A;
	public static final int MATVERSION_1 = 0x0B;
	/**
	 * sendCommandMuteSpeaker returns before sending anything while the mat's Bluetooth version is
	 * below this value, 16.
	 */
	private static final int VERSION_SPEAKER_MUTE_ENABLE = 0x10;
	
	// Temperature format
	public static final int TEMPERATURE_FORMAT_TYPE_C = 1;
	/**
	 * Equals 2. getTemperatureStr shows Celsius for 1, Fahrenheit for 2 and an empty string for
	 * any other format value.
	 */
	public static final int TEMPERATURE_FORMAT_TYPE_F = TEMPERATURE_FORMAT_TYPE_C + 1;
	// History Log Date
	public enum HISTORYLOGDATE { 
		/**
		 * diff counts days back from today. NONE's -1 is the value fetchHistoryLog(HISTORYLOGDATE)
		 * refuses. For the other six, sendCommandActivityLogRequest sends the byte 1 << diff, so
		 * TODAY sends 1 and PAST6DAY sends 64.
		 */
		NONE(-1),TODAY(0),YESTERDAY(1),
		PAST2DAY(2),PAST3DAY(3),PAST4DAY(4),PAST5DAY(5),PAST6DAY(6);
		private int diff;
		
		HISTORYLOGDATE(int diff)
		{
			this.diff = diff;
		}
		public int getDiff()
		{
			return diff;
		}
		};
	// Activity Log List View ID
	public static final int ACTIVITYLOG_LISTVIEW_ID_NORMAL		= 0;
	public static final int ACTIVITYLOG_LISTVIEW_ID_WEEKLY		= 1;
	public static final int ACTIVITYLOG_LISTVIEW_ID_MONTHLY		= 2;
	public static final int ACTIVITYLOG_LISTVIEW_ID_DELETE		= 3;
	public static final int ACTIVITYLOG_LISTVIEW_ID_ADD			= 4;
	
	/* Reconnect Link */
	public static final long RECONNECT_LINK_FIRST_TIME_INTERVAL = 2000;
	/**
	 * Worked out, the first retry interval is 2000 ms, the default interval is 2000 * 10 = 20000
	 * ms, and the default duration is 20000 * 15 = 300000 ms, five minutes.
	 */
	public static final long RECONNECT_LINK_DEFUALT_TIME_INTERVAL = RECONNECT_LINK_FIRST_TIME_INTERVAL * 10;
	public static final long RECONNECT_LINK_DEFUALT_TIME_DURATION = RECONNECT_LINK_DEFUALT_TIME_INTERVAL * 15;

	/* Alarm */
	public static final long ALARM_ALERT_DEFUALT_TIME_DURATION = 60 * 60 * 1000;
	/**
	 * The alert duration above is 3,600,000 ms, the same hour prvPlayAlarm uses by default. This
	 * interval is 40 * 60 = 2400, the number prvPlayAlarm writes as a literal for the battery-low
	 * notification length in milliseconds.
	 */
	public static final long ALARM_NOTIFICATION_DEFUALT_TIME_INTERVAL = 40 * 60;
	/**
	 * 1439 is the index of the last minute of a day. The history code writes it as a literal when
	 * a range runs to the end of the day, and a day holds 1440 minute slots in the merge arrays.
	 */
	private static final int MINUITES_IN_DAY = 24*60-1;
	public static final long ALARM_NOTIFICATION_DEFUALT_TIME_DURATION =  60 * 1000;
	
	private static final String TAG = "AppContext";
	/* Alarm Type */
	public enum AlarmType 	{ABNORMAL_ALARM, ABSENSE_ALARM, WAKEUP_ALARM, TOGGLE_ALARM, APNEA_ALARM, FEEDING_ALARM, LINKLOST_ALARM, APPS_ABNORMAL_TERMINATED_ALARM, ERROR_ALARM, BATTERYLOW_ALARM, BATTERYLOW_ALARM_NOTIFICATION, NONE_ALARM};
	/**
	 * These match the switch in prvPlayAlarm: 1 vibrates only, 2 plays the ringtone only and 3
	 * does both. getPreferenceAlarmRingtoneType returns 3 when nothing is stored.
	 */
	public static final int ALARM_TYPE_VIBARATOR = 1;
	public static final int ALARM_TYPE_RINGTONE = 2;
	public static final int ALARM_TYPE_VIBARATOR_AND_RINGTONE = 3;
	/**
	 * Every priority works out to 1 except feeding, which is 1 + 2 = 3.
	 */
	public static final int ALARM_ABNORMAL_PRIORITY = 1;
	public static final int ALARM_ABSENSE_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_WAKEUP_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_APNEA_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_FEEDING_PRIORITY = ALARM_ABNORMAL_PRIORITY + 2;
	public static final int ALARM_LINKLOST_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_TOGGLE_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_ERROR_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	/*Alarm Intent Type Value */
	public static final int INTENT_TYPE_NONE_VALUE = 0;
	/**
	 * Values stored under INTENT_TYPE_KEY. getAlarmType and getIntentAlarmType translate both ways
	 * for nine of them. The apps-terminated value 8 and the sleep-timer value 11 have no case in
	 * getAlarmType and come back as NONE_ALARM.
	 */
	public static final int INTENT_TYPE_FEEDING_ALARM_VALUE = 1;
	public static final int INTENT_TYPE_ABSENSE_ALARM_VALUE = 2;
	public static final int INTENT_TYPE_WAKEUP_ALARM_VALUE = 3;
	public static final int INTENT_TYPE_APNEA_ALARM_VALUE = 4;
	public static final int INTENT_TYPE_ABNORMAL_ALARM_VALUE = 5;
	public static final int INTENT_TYPE_TOGGLE_ALARM_VALUE  = 6;
	public static final int INTENT_TYPE_LINKLOST_ALARM_VALUE  = 7;	
	public static final int INTENT_TYPE_ERROR_ALARM_VALUE  = 9;
	public static final int INTENT_TYPE_BATTERYLOW_ALARM_VALUE  = 10;
	public static final int INTENT_TYPE_APPS_ABNORMAL_TERMINATED_ALARM_VALUE  = 8;
    public static final int INTENT_TYPE_SLEEP_TIMER_VALUE = 11;
    // Breath rate values
	public static final int BREATH_RAPID_ALART_VALUE_DEFAULT = 60;
	/**
	 * isIgnoreAlarm takes the rapid value 60 and the slow value 30 as the breath-rate limits that
	 * decide whether an abnormal alarm plays.
	 */
	public static final int BREATH_RAPID_BLINK_VALUE_DEFAULT = 80;
	public static final int BREATH_SLOW_ALART_VALUE_DEFAULT = 30;
	public static final int BREATH_SLOW_BLINK_VALUE_DEFAULT = 10;
	
	/* Feeding Reminder Interval */
	public static final int FEEDING_REMINDER_INTERVAL_DEFAULT = 2 * 60;

	// Delay after Bluetooth on
	public static final int DELAY_AFTER_BT_ON = 4000;
	
	/* Music */
	public static final int MUSIC_SLEEP_TIMEOUT_DEFAULT = 30;
	
	/* Broadcast actions */
	public static final String ACTION_ALARM_BEEBEE_MISS = "com.WelveRel.BabyMat.action.ALARM_BEEBEE_MISS";
	/**
	 * Action strings given to sendBroadcast by the methods below. A receiver must register the
	 * identical string, so renaming one changes which receivers a broadcast reaches.
	 */
	public static final String ACTION_RECONNECT_WITH_PROGRESSBAR = "com.WelveRel.BabyMat.action.RECONNECT_WITH_PROGRESSBAR";
	public static final String ACTION_RECONNECT_BACKGROUND = "com.WelveRel.BabyMat.action.RECONNECT_BACKGROUND";
	public static final String ACTION_STOP_MONITORING = "com.WelveRel.BabyMat.action.STOP_MONITORING";
	public static final String ACTION_SHOW_ALARM_BEEBEE_DIALOG = "com.WelveRel.BabyMat.action.SHOW_ALARM_BEEBEE_DIALOG";
	public static final String ACTION_UPDATE_HISTORYLOG = "com.WelveRel.BabyMat.action.UPDATE_HISTORYLOG";
	public static final String ACTION_BREATHRATE_UPDATE = "com.WelveRel.BabyMat.action.BREATHRATE_UPDATE";
	public static final String ACTION_SYSTEM_STATUS_UPDATE = "com.WelveRel.BabyMat.action.SYSTEM_STATUS_UPDATE";
	public static final String ACTION_HISTORYLOG_INVALIDATEVIEW = "com.WelveRel.BabyMat.action.HISTORYLOG_INVALIDATEVIEW";
	public static final String ACTION_ALARM_BEEBEE_SHOWN = "com.WelveRel.BabyMat.action.ALARM_BEEBEE_SHOWN";
	public static final String ACTION_BABY_STATUS_UPDATE = "com.WelveRel.BabyMat.action.BABY_STATUS_UPDATE";
	public static final String ACTION_PLAYER_PLAY = "com.WelveRel.BabyMat.action.PLAYER_PLAY";
	public static final String ACTION_HISTORYLOG_RECEIVED = "com.WelveRel.BabyMat.action.HISTORYLOG_RECEIVED";
	public static final String ACTION_SWITCH_TO_HOME_TAB = "com.WelveRel.BabyMat.action.ACTION_SWITCH_TO_HOME_TAB";
	public static final String ACTION_MEDIASTORE_SCAN_COMPLETED = "com.WelveRel.BabyMat.action.MEDIASTORE_SCAN_COMPLETED";
	public static final String QUIT_APP = "com.WelveRel.BabyMat.action.QUIT_APP";
	
	/**
	 * Extra keys on the feeding-reminder intent. turnOffFeedingReminder rebuilds the same intent
	 * with request code 0, so its PendingIntent matches the one turnOnFeedingReminder scheduled.
	 */
	public static final String INTENT_FLAG_KEY = "BABYMAT_INTENT_FLAG";
	public static final String INTENT_TYPE_KEY = "BABYMAT_INTENT_TYPE";
	public static final String INTENT_TIMESTAMP_KEY = "BABYMAT_INTENT_TIMESTAMP";
	
	/**
	 * Values stored under INTENT_FLAG_KEY. The feeding reminder puts 161 there.
	 */
	public static final int INTENT_FLAG_NONE_VALUE 							= 160;
	public static final int INTENT_FLAG_TO_RUN_FRONT_NOTIFICATION_VALUE 	= 161;


    //  --------------TIME---------------
	public static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final int UPDATE_UI_DATA_TIME_INTERVAL = 500;
	/**
	 * 86,400,000 fits in an int. The long copy milliSecinDay is what prvDay and
	 * getBabyInfoBirthdayStr multiply or divide with.
	 */
	public static final int MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
	
	public static final int HISTORYLOG_AUTO_UPDATE_LOG_MSG		 =	65298;
	public static final int UPDATE_UI_DATA_MSG                   =	65297;
	public static final String DATA_SPLITE_WRITESPACE    = "FF";
	
	//  --------------Connect---------------
	public static final int DATA_NOTRECEIVED_INTEVAL = 10000;

	/**
	 * Player of the current ringtone alarm. stopRingtone stops it, releases it and sets it back to
	 * null, and playRingtones releases any previous one before creating a new one.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Holds the vibrator service only between playVibrator and the next stopViberator, which
	 * cancels the pattern and nulls it.
	 */
	private Vibrator vt = null;
	/**
	 * These defaults are not final because configXmlParseTag overwrites them from R.xml.config.
	 * onCreate loads settings before it parses the config, so a settings row created on first run
	 * takes the compiled sound-volume and alarm-type values, not the configured ones.
	 */
	public static int PREF_SOUND_VOLUME_DEFAULT_VALUE = 8;
	public static int PREF_SOUND_VOLUME_MAX_VALUE = 10;
	/**
	 * -1 is the "nothing stored" result of getPreferenceTemperatureFormat that makes onCreate pick
	 * a format from the locale.
	 */
	public static int PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE = -1;
	public static int PREF_ALARM_TYPE_DEFAULT_VALUE = 3;
	public static boolean PREF_FEEDING_ALARM_DEFAULT_VALUE = false;
	public static int PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE = 1;
	/**
	 * Replaced by the value attribute of the config tag whose id is DateWidget_ACTION_SELECT_DATE.
	 * When that attribute is absent, getAttributeValue yields null and null is stored.
	 */
	public static String ANCAL_ACTION_SELECT_DATE = "android.intent.action.SafeToSleep.AnCal.ACTION_MODE_EDIT_SELECT_DATE";
	/**
	 * Stays empty unless R.xml.config supplies a non-empty Mat_BluetoothName value.
	 */
	public static String MAT_BLUETOOTH_NAME = "";
	
	/* PREFEENCE Key */
	public static final String PREF_SOUND_VOLUME = "sound_volume_pref";
	public static final String PREF_TEMPERATURE_FORMAT = "temperature_format_pref";
	public static final String PREF_ALARM_TYPE = "alarm_type_pref";
	public static final String PREF_BREATH_ABNOMAL_SLOW_ALARM_SWITCH = "breath_abnomal_slow_alarm_switch_pref";
	public static final String PREF_BREATH_ABNOMAL_RAPID_ALARM_SWITCH = "breath_abnomal_rapid_alarm_switch_pref";
	public static final String PREF_WAKEUP_ALARM_SWITCH = "wakeup_alarm_switch_pref";
	public static final String PREF_ABSENCE_ALARM_SWITCH = "absence_alarm_switch_pref";
    public static final String PREF_APPLICATION_ISPATCHED = "application_ispatched_pref";
    public static final String PREF_APPLICATION_SHOULD_RUNNING = "application_should_running_pref";
	public static final String PREF_FEEDING_SWITCH = "feeding_switch_pref";
	public static final String PREF_FEEDING_REMINDER_INTERVAL = "feeding_reminder_interval_pref";
	public static final String PREF_FACTORY_RESET_PREF = "factory_reset_pref";
	public static final String PREF_BT_LAST_CONNECTED_DEVICE_MAC = "bt_last_connected_device_mac";
	public static final String PREF_BT_LAST_CONNECT_DEVICE_VERSION = "bt_last_connect_device_version";
	public static final String PREF_ACTIVE_TIME = "active_time";
	public static final String PREF_BABYINFO_NAME = "babyinfo_name";
	public static final String PREF_BABYINFO_BIRTHDAY = "babyinfo_birthday";
	public static final String PREF_DAYTIME_STARTMINS_SETTING_PREF = "daytime_startmins_setting_pref";
	public static final String PREF_DAYTIME_ENDMINS_SETTING_PREF = "daytime_endmins_setting_pref";
	/**
	 * 480 and 1200 are minutes from midnight, 8:00 and 20:00. createDefault writes the same
	 * numbers as 8 * 60 and 20 * 60.
	 */
	public static final int PREF_DAYTIME_STARTMINS_SETTING_DEFAULT_VALUE = 480;
	public static final int PREF_DAYTIME_ENDMINS_SETTING_DEFAULT_VALUE = 1200;
	public static final String PREF_MAT_SENSITIVITY = "mat_sensitivity_pref";
	public static final String PREF_MAT_VOLUME = "mat_volume_pref";
	public static final String PREF_RING_TONE = "ring_tone_pref";
	public static final String PREF_OUT_OF_MEMORY_FLAG 	= "out_of_memory_flag";

	/* Member variables */
	private static AppContext instance = null;
	public static boolean initialized = false;
	/**
	 * Static, so the process holds at most one wake lock from here. screenWakelockOn creates it
	 * only when it is null, and screenWakelockRelease releases it and clears the reference.
	 */
	private static PowerManager.WakeLock mWakeLock = null; // wakelock
	
	// -------Alarm Play Controller----------
	private static boolean isAbnormalAlarmPlaying = false;
	/**
	 * Static flags read by isIgnoreAlarm, isNeedReCreateAlarm and isNeedReClearMatAlarm.
	 * prvPlayAlarm sets one per alarm type. clearAlarm resets all of them together, and it runs
	 * only when stopViberator or stopRingtone had something to stop.
	 */
	private static boolean isAbsenceAlarmPlaying = false;
	private static boolean isApneaAlarmPlaying = false;
	private static boolean isWakeupAlarmPlaying = false;
	private static boolean isFeedingAlarmPlaying = false;
	private static boolean isToggleAlarmPlaying = false;
	private static boolean isLinkLostAlarmPlaying = false;
	private static boolean isErrorAlarmPlaying = false;
	
	private static long milliSecinDay = MILLIS_IN_DAY;

	/**
	 * The single persisted settings row. It is null until getAppSettings runs in onCreate, and the
	 * getters read it without a null check.
	 */
	public AppSettings appSettings;
	public MainActivity reference;
	/**
	 * Assigned in getHelper together with appSettinggDao. Each query, insert and delete on it
	 * holds the AppContext class lock, so database work from the handler and from callers does not
	 * interleave.
	 */
	RuntimeExceptionDao<SleepLog, Long> sleepLogDao;
	public Handler songHandler;

    // --------STS Pad Data----------
    private Handler handler = new Handler();
    /**
     * The last non-null context given to setContext. showToast, setMatMcuVersion and
     * getBabyInfoBirthdayStr read resources through it.
     */
    private Context currentContext = null;
    /**
     * Null until setDataRedirector is called. Every sendCommand method checks it before composing
     * a command.
     */
    private DataRedirector dataRedirector = null;
    /**
     * Set through setDeviceController. The Bluetooth helpers do nothing when it is null, and
     * isBTShutDown then relies only on its own flag.
     */
    DeviceController deviceController = null;
    private CommandProcessor cp = new CommandProcessor();
    
    private int sleepingLogSavedBufferMonth = -1;
    private boolean isHistoryTabSelected = false;
    /**
     * Static like the other playing flags. isBatteryLowAlarmShown is separate from the playing
     * flag, and clearAlarm leaves it unchanged.
     */
    private static boolean isBatteryLowAlarmPlaying = false;
    private static boolean isBatteryLowAlarmShown = false;

    public boolean clearError = false;
    /**
     * Set to 1.0 by startTurnoffSoundmonitorTimer and to 0 by stopTurnoffSoundmonitorTimer, or
     * directly through setSoundmonitorNotActiveTime.
     */
    private float soundMonitorNotActiveTime = 0;

    /**
     * The address disConnectA2dp hands to the device controller for mats whose version is not 11.
     */
    private String connectedBtMac = null;
    /**
     * Cache filled on first read from appSettings. A null stored value is read again on every
     * call, because null also means "not cached".
     */
    private String lastConnectedDeviceMac = null;
    
    /**
     * Kept as the string the mat reported. setMatMcuVersion parses it as hexadecimal before
     * storing it.
     */
    private String mMatMcuVersion;
    private int mMatVersion = MATVERSION_NONE;
    private int mMatBluetoothVersion = MATVERSION_NONE;

    /**
     * The mat's last baby status. setBabyState replaces the reference under the instance lock
     * rather than changing it in place. It is null before the first status and after
     * clearBabyState.
     */
    private CommandProcessor.ParameterBabyStatus babyState = null;
    /**
     * The stored status. Readers get copies from getSystemState. Only setSystemState replaces the
     * reference, and only applicationInitialize writes its fields directly.
     */
    private SystemStatus systemStatus = null;

    // Extended saved parameters
	private String babyInfoName = null;
	/**
	 * Caches for the settings getters. For daytimeStartMins and daytimeEndMins, 0 means not yet
	 * loaded. getSleepingTimeMinsDetailsDaily and fetchHistoryLog read these two fields directly,
	 * so they depend on the getters having run first, as applicationInitialize does.
	 */
	private Date babyInfoBirthday = null;
	private int daytimeStartMins = 0;  	// from 8:00am = 480
	private int daytimeEndMins = 0;		// to 20:00pm =	1200

	// history log refetch attempts, one retry at most
	private int refetchHistoryLogTimes = 0;
	/**
	 * Set by broadcastAlarmBeeBeeShown and cleared by broadcastAlarmBeeBeeMiss. While it is true,
	 * isNeedReCreateAlarm does not re-raise an alarm.
	 */
	private boolean isAlarmDialogShown = false;
	/**
	 * Set through setAlarmClearedByUser. While it is true, isNeedReCreateAlarm does not re-raise
	 * an alarm, and isNeedReClearMatAlarm may ask the mat to clear the same alarm again.
	 */
	private boolean isAlarmClearedByUser = false;
	// wave on/off
	private boolean isWaveActive = false;
	/**
	 * isWaveActive above and this flag record whether the breathscope stream and the sound monitor
	 * were switched on here. The turnOff methods clear them even when the command could not be
	 * sent.
	 */
	private boolean isSoundMonitorActive = false;
	// data received on/off
	private boolean isWaveDataReceived = false;
	private boolean isShuttingDown = false;
	/**
	 * Set by receiveCommandMatShutdown. setSystemState clears it again whenever a status with SPP
	 * connected is stored.
	 */
	private boolean isMatShutDown = false;
	private boolean isBTShutDown = false;
	/**
	 * While true, isNeedDisconnectSpp answers false however long no data has arrived.
	 */
	private boolean isManualDisconnectingSpp = false;
	/**
	 * Compared with CurrentView.BREATH in receiveCommandActivityLog and with CurrentView.HISTORY
	 * in getIsHistoryTabSelected.
	 */
	public CurrentView currentView = CurrentView.HOME;
	// the date which user selected to be fetched
	private HISTORYLOGDATE historyLogSelectDate = HISTORYLOGDATE.NONE;
	/**
	 * historyLogSelectDate above changes only when sendCommandActivityLogRequest actually writes a
	 * request, so the single retry in receiveCommandActivityLog asks for the same day.
	 * lastAlarmType is written by prvPlayAlarm for most alarm types and read by isToggleStatus and
	 * isNeedReClearMatAlarm.
	 */
	private AlarmType lastAlarmType = AlarmType.NONE_ALARM;
	/**
	 * 0 means nothing pending. When isNeedReCreateAlarm meets a non-zero value, it resets it to 0
	 * and declines to re-raise, so one pending send suppresses exactly one re-raise.
	 */
	private int sendingAlarmIntent = INTENT_TYPE_NONE_VALUE;
	private int queueingAlarmIntent = INTENT_TYPE_NONE_VALUE;
	/**
	 * Milliseconds added by dataReceivedTimerIncrease since the last baby status. Both changes
	 * hold the instance lock.
	 */
	private int dataReceivedInteval = 0;
	public int settingIndex = -1;
	/**
	 * Public, so other classes may hold the list objects. The playerInit methods clear the old
	 * list before replacing it.
	 */
	public List<Song> allSongsList = null;
	public List<Song> allRecordingList = null;
	/**
	 * Changed under the instance lock. The setters accept only indexes inside the current list.
	 */
	private int queueSongIndex = 0;
	private int queueRecordingIndex = 0;
	/**
	 * setPlayerToPlaySongs and setPlayerToPlayRecordings always set exactly one of these two to
	 * true. Both start false.
	 */
	private boolean isPlayRecordings = false;
	private boolean isPlaySongs = false;
	private DatabaseHelper databaseHelper = null;
	RuntimeExceptionDao<AppSettings, Long> appSettinggDao = null;
	/**
	 * Guard flags. playAlarm and stopAlarm return at once while either of the first two is set,
	 * and the two feeding-reminder methods do the same with the last two.
	 */
	private boolean stopingAlarm = false;
	private boolean openingAlarm = false;
	private boolean turnningOnReminder = false;
	private boolean turnningOffReminder = false;

    /**
     * Does the one-time setup on the first onCreate only. If the config XML fails to parse, the
     * locale-based temperature default is skipped as well, because it sits in the same try block.
     */
    @Override
    public void onCreate() 
    {
    	Log.d(TAG, "AppContext onCreate!!!");       
        super.onCreate();
        // instance must be assigned before getHelper runs, because getHelper passes it to
        // OpenHelperManager.
        if (instance == null) {
        	Log.d(TAG, "AppContext onCreate - instance == null");     
        	instance = this;
        	isShuttingDown = false;
        	
        	try {
        		// getHelper fills appSettinggDao, which getAppSettings needs, and getAppSettings
        		// must finish before any preference getter reads appSettings.
        		databaseHelper = getHelper();        		
        		getAppSettings();
				initConfigFromXml();
				// Holds the stored temperature format. When none is stored it is -1, which is
				// below MATVERSION_NONE (0).
				int matVersion = getPreferenceTemperatureFormat();
				// No format stored yet: pick one from the device's country
	            if(matVersion < MATVERSION_NONE)
	            {
					// Country code of the current locale. Any code that starts with "us" after
					// lowercasing gets Fahrenheit; every other code, an empty one included, gets
					// Celsius.
					String strRegin = getResources().getConfiguration().locale.getCountry();

					Log.e("TEMPERATURE", ""+strRegin);
					 if (strRegin.toLowerCase().startsWith("us"))
					 {
						 setPreferenceTemperatureFormat(TEMPERATURE_FORMAT_TYPE_F);
					 }
					 else
					 {
						 setPreferenceTemperatureFormat(TEMPERATURE_FORMAT_TYPE_C);
					 }
	            }
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}          
        }
    }
    
	/**
	 * Throws IllegalStateException if called before the first onCreate has stored the instance.
	 */
	public static AppContext getInstance() 
	{      
        checkInstance();
        return instance;
    }

	private static void checkInstance()
	{
        if (instance == null)
        {
            throw new IllegalStateException("Application not created yet!");
        }
    }

	/**
	 * A null argument is ignored, so the last non-null context stays in place.
	 */
	public void setContext(Context context)
	{
		if (context != null) {
			currentContext = context;
		}
	}

	public Context getContext()
	{
		return currentContext;
	}

	public void setDataRedirector(DataRedirector dataRedirector)
	{
		this.dataRedirector = dataRedirector;
	}
		
	public boolean isShuttingDown() {
		return isShuttingDown;
	}

	public void setShuttingDown(boolean isPowerOff) {
		this.isShuttingDown = isPowerOff;
	}
	
	public boolean isMatShutDown()
	{
		return isMatShutDown;
	}
	
	public void setBTShutDown(boolean isPowerOff)
	{
		Log.d(TAG, "setBTShutDown:" +isPowerOff );
		isBTShutDown = isPowerOff;
	}

	/**
	 * True when the flag was set through setBTShutDown or when the device controller reports the
	 * adapter disabled. With no controller set, only the flag counts.
	 */
	public boolean isBTShutDown()
	{
		boolean isBtDisable = false;
		if(deviceController != null)
    		isBtDisable = !deviceController.isEnabled();
    		
		Log.d(TAG, "isBTShutDown:" + isBTShutDown + " isBtDisable:"+isBtDisable);
		return (isBTShutDown || isBtDisable);
	}
	
	/**
	 * Closes the device only when the stored status says SPP is connected. The flag stays set
	 * until setSystemState stores a connected status.
	 */
	public void setMatShutDown(boolean isPowerOff)
	{
		isMatShutDown = isPowerOff;
		if (getSystemState().isSppConnected) { 
			getInstance().closeDevice();
		}
	}

	public int getMatVersion() {
		return mMatVersion;
	}

	public void setMatVersion(int matVersion) {
		Log.i(TAG, "setMatVersion:" + matVersion);
		mMatVersion = matVersion;
	}
	
	public String getMatMcuVersion() {
		return mMatMcuVersion;
	}

	/**
	 * Parses the version as hexadecimal, so a non-hex string throws NumberFormatException before
	 * anything is stored. When the app's version resource starts with the prefix tested below, a
	 * value under the first limit that is not the one exempt value triggers the QUIT_APP
	 * broadcast. The version is stored either way. For example, "0F0000" parses to 983040, which
	 * is under the limit.
	 */
	public void setMatMcuVersion(String matMcuVersion) {
		Log.i(TAG, "setMatMcuVersion:" + matMcuVersion);
		
		int matVersionInt =Integer.parseInt(matMcuVersion,16);
		Log.e("matVersionInt", "matVersionInt"+matVersionInt);
		  Log.e(TAG, "matVersionInt = " + matVersionInt);
          String versionName = (String) currentContext.getText(R.string.version);
		  Log.e(TAG, "version name = " + versionName);
		// STS100 builds quit when the mat's MCU firmware is older than supported
      	if(versionName.startsWith("STS100")){
      		Log.e(TAG, "version name starts with sts 100");
      		if((matVersionInt< 983578) && (matVersionInt != 917773)){
      			Log.e(TAG, "matVersionInt = " + matVersionInt + " <983578");
      			getInstance().sendQuitApp();
      		}
      	}
         
     	mMatMcuVersion = matMcuVersion;
	}
	
	public int getMatBluetoothVersion() {
		return mMatBluetoothVersion;
	}

	public void setMatBluetoothVersion(int matBluetoothVersion) {
		Log.i(TAG, "setMatBluetoothVersion:" + matBluetoothVersion);
		mMatBluetoothVersion = matBluetoothVersion;
	}

	public boolean isManualDisconnectingSpp() {
		return isManualDisconnectingSpp;
	}

	public void setManualDisconnectingSpp(boolean isManual) {
		this.isManualDisconnectingSpp = isManual;
	}
	
	/**
	 * Does nothing without a context. A duration of 0 is replaced with Toast.LENGTH_SHORT, which
	 * itself has the value 0.
	 */
	public void showToast(String msg, int duration)
	{
		if (currentContext != null)
		{
			if (duration == 0) duration = Toast.LENGTH_SHORT;
			Toast.makeText(currentContext, msg, duration).show();
		}
	}
	
	/**
	 * Dismisses the dialog, if it is still showing, after the given delay.
	 * @param delayTime -- delay in milliseconds
	 * @param d -- the involved dialog
	 * @param msg -- not used
	 */
	 public void timerDelayRemoveDialog(long delayTime, final Dialog d, final String msg) {
			// new Handler() binds to the calling thread's looper, so this must be called from a
			// thread that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (d != null && d.isShowing()) {
						d.dismiss();
				}
			}
			}, delayTime);
		}

	 /**
	  * Adds t under the instance lock. isNeedDisconnectSpp compares the running total with
	  * DATA_NOTRECEIVED_INTEVAL.
	  */
	 public void dataReceivedTimerIncrease(int t)
	 {
	    synchronized (this) {
			dataReceivedInteval += t;
		}
	 }
	 /**
	  * setBabyState calls this for every non-null status, so any status from the mat restarts the
	  * count.
	  */
	 public void dataReceivedTimerClear()
	 {
		 synchronized (this) {
			 dataReceivedInteval = 0;
		}
	 }
	 /**
	  * True once the accumulated time reaches 10000 and no manual SPP disconnect is in progress.
	  * For example, twenty additions of 500 reach it exactly.
	  */
	 public boolean isNeedDisconnectSpp()
	 {
		 return (dataReceivedInteval >= DATA_NOTRECEIVED_INTEVAL) && (isManualDisconnectingSpp == false);
	 }
	 
    public String getPreferenceLastConnectedDeviceMac()
    {
    	if (lastConnectedDeviceMac == null) {
    		lastConnectedDeviceMac = appSettings.lastConnectedDeviceMac;
		}
    	return lastConnectedDeviceMac;
    }
    
    public void setPreferenceLastConnectedDeviceMac(String mac)
    {
    	lastConnectedDeviceMac = mac;
    	appSettings.lastConnectedDeviceMac = mac;
    	updateAppSettings();
    }
    
  // Extended saved parameters
    public String getPreferenceBabyInfoName()
    {
    	// Returns the cached name. A null in appSettings leaves the cache null, so the row is read
    	// again on the next call.
    	if (babyInfoName == null) {
    		babyInfoName = appSettings.babyInfoName;
    	}
    	return babyInfoName;
    }
    
    public void setPreferenceBabyInfoName(String name)
    {
    	babyInfoName = name;
    	appSettings.babyInfoName = name;
    	updateAppSettings();
    }
    
    /**
     * A stored 0 means no birthday was set, so the current time stands in for it and is then
     * cached. A fresh install therefore shows the day of first use. A negative stored value
     * returns null and leaves the cache empty.
     */
    public Date getPreferenceBabyInfoBirthday()
    {
    	if (babyInfoBirthday == null) {
    		 long birthday = appSettings.babyBirthday;
			if (birthday == 0) birthday = new Date().getTime();
			if (birthday <= 0) return null;
			babyInfoBirthday = new Date(birthday);
		}
    	return babyInfoBirthday;
   }
    




	/**
	 * Null is ignored. When a cached Date already exists it is updated in place, so a Date
	 * returned earlier by the getter changes too.
	 */
	public void setPreferenceBabyInfoBirthday(Date birthday) {
		if (birthday != null) {
			Log.i(TAG, "setPreferenceBabyInfoBirthday:" + birthday);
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
		// Negative minutes are ignored. 0 is stored, but the getter then treats it as not loaded.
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
		return appSettings.lastConnectDeviceVersion;
	}

	public void setPreferenceLastConnectDeviceVersion(int matVersion) {
		appSettings.lastConnectDeviceVersion = matVersion;
		updateAppSettings();
	}

	/**
	 * The type is stored as a string. null gives 3, vibrate and ringtone, and a non-numeric string
	 * throws NumberFormatException from Integer.parseInt.
	 */
	public int getPreferenceAlarmRingtoneType() {
		String alarmType = appSettings.alarmRingtoneType;

		int alarmTypeVal = ALARM_TYPE_VIBARATOR_AND_RINGTONE;

		if (alarmType != null) {
			alarmTypeVal = Integer.parseInt(alarmType);
		}

		return alarmTypeVal;
	}

	public void setPreferenceAlarmRingtoneType(int alarmType) {
		appSettings.alarmRingtoneType = Integer.toString(alarmType);
		updateAppSettings();
	}

	/**
	 * Scales the stored integer by a tenth. The default 8 gives 0.8, which playRingtones passes to
	 * MediaPlayer.setVolume.
	 */
	public float getPreferenceSoundValue() {
		Integer soundVal = appSettings.soundValue;
		return soundVal.floatValue() / 10.0f;
	}


	public void setPreferenceSoundValue(int soundValue) {
		appSettings.soundValue = soundValue;
		updateAppSettings();
	}

	/**
	 * Returns null when no ringtone is stored. prvPlayAlarm then falls back to the default alarm,
	 * notification or ringtone sound.
	 */
	public Uri getPreferenceRongtone() {
		String ringtone = appSettings.ringtone;
		Uri uri = null;

		if (ringtone != null) {
			uri = Uri.parse(ringtone);
		}

		return uri;
	}

	public void setPreferenceRongtone(String uri) {
		appSettings.ringtone = uri;
		updateAppSettings();
	}

	/**
	 * The Boolean field is unboxed here, so a null stored value would throw NullPointerException.
	 * createDefault writes false.
	 */
	public boolean getPreferenceFeedingSwitch() {
		Boolean feedingReminderSwitch = appSettings.feedingSwitch;
		return feedingReminderSwitch;
	}

	public void setPreferenceFeedingSwitch(boolean isOn) {
		Log.e("SAVE..switch", "" + isOn);

		appSettings.feedingSwitch = isOn;
		updateAppSettings();
	}

	/**
	 * The interval is stored as minutes in a string. null gives 120 minutes, 120 * 60 * 1000 =
	 * 7,200,000 ms. A stored "90" gives 5,400,000 ms.
	 */
	public long getPreferenceFeedingReminderInterval() {
		String feedingAlarmIntervalMins = appSettings.feedingReminderInterval;

		// 120 minutes by default
		int feedingAlarmIntervalMinsVal = FEEDING_REMINDER_INTERVAL_DEFAULT;

		if (feedingAlarmIntervalMins != null) {
			feedingAlarmIntervalMinsVal = Integer
					.parseInt(feedingAlarmIntervalMins);
		}

		return feedingAlarmIntervalMinsVal * 60 * 1000;
	}

	public void setPreferenceFeedingReminderInterval(int intervalMins) {

		Log.e("SAVE..interval", "" + intervalMins);
		appSettings.feedingReminderInterval = Integer.toString(intervalMins);
		updateAppSettings();
	}

	/**
	 * Epoch milliseconds of the first firing, written by turnOnFeedingReminder as the current time
	 * plus the interval.
	 */
	public long getPreferenceFeedingReminderStartTime() {
		return appSettings.feedingReminderStartTime;
	}

	public void setPreferenceFeedingReminderStartTime(long startTime) {
		Log.e("SAVE..starttime", "" + startTime);

		appSettings.feedingReminderStartTime = startTime;
		updateAppSettings();
	}

	/**
	 * createDefault stores -1 here. The value is returned exactly as stored.
	 */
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
		return appSettings.absenseAlarmSwitch;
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

	/**
	 * isRapid selects which of the two stored switches is written; the other is left unchanged.
	 */
	public void setPreferenceAbnomalAlarmSwitch(boolean isOn, boolean isRapid) {
		if (isRapid) {
			appSettings.rapidAlarmSwitch = isOn;
			updateAppSettings();
		} else {
			appSettings.slowAlarmSwitch = isOn;
			updateAppSettings();
		}
	}

	public boolean getPreferenceAbnomalAlarmSwitch(boolean isRapid) {
		return isRapid ? appSettings.rapidAlarmSwitch
				: appSettings.slowAlarmSwitch;
	}

	/**
	 * null gives SENSITIVITY_MIDDLE, 2. A non-numeric string throws NumberFormatException.
	 */
	public int getPreferenceMatSensitivityLevel() {
		String sensitivityLevelStr = appSettings.matSensitivityLevel;

		int sensitivityLevelVal = SystemStatus.SENSITIVITY_MIDDLE;

		if (sensitivityLevelStr != null) {
			sensitivityLevelVal = Integer.parseInt(sensitivityLevelStr);
		}

		return sensitivityLevelVal;
	}

	public void setPreferenceMatSensitivityLevel(int level) {
		appSettings.matSensitivityLevel = Integer.toString(level);
		updateAppSettings();
	}

	/**
	 * null gives MAT_VOLUME_MIDDLE, 2. A non-numeric string throws NumberFormatException.
	 */
	public int getPreferenceMatVolumeLevel() {
		String matVolumeLevelStr = appSettings.MatVolumeLevel;

		int matVolumeLevelVal = SystemStatus.MAT_VOLUME_MIDDLE;

		if (matVolumeLevelStr != null) {
			matVolumeLevelVal = Integer.parseInt(matVolumeLevelStr);
		}
		return matVolumeLevelVal;
	}

	public void setPreferenceMatVolumeLevel(int level) {
		appSettings.MatVolumeLevel = Integer.toString(level);
		updateAppSettings();
	}


	/**
	 * null gives -1. onCreate treats that as "choose a format from the locale" and stores the
	 * choice.
	 */
	public int getPreferenceTemperatureFormat() {
		String temperatureFormat = appSettings.temperatureFormat;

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

	/**
	 * Written as true by receiveCommandPatchResponse.
	 */
	public boolean getPreferenceIsPatched() {
		return appSettings.patched;
	}

	public void setPreferenceIsPatched(boolean isPatched) {
		appSettings.patched = isPatched;
		updateAppSettings();
	}

	/**
	 * createDefault stores true and applicationFinalization stores false.
	 */
	public boolean getPreferenceAppShouldRunning() {
		return appSettings.appShouldRunning;
	}

	public void setPreferenceAppShouldbeRunning(boolean shouldRunning) {
		appSettings.appShouldRunning = shouldRunning;
		updateAppSettings();
	}


	public boolean playerIsSongsPlay() {
		return isPlaySongs;
	}

	public boolean playerIsRecordingsPlay() {
		return isPlayRecordings;
	}

	public void setPlayerToPlaySongs() {
		isPlaySongs = true;
		isPlayRecordings = false;
	}

	public void setPlayerToPlayRecordings() {
		isPlaySongs = false;
		isPlayRecordings = true;
	}


	/**
	 * Clears the old list before dropping it, so any holder of the old public reference sees it
	 * empty.
	 */
	public void playerInitAllSongsList() {
		if (allSongsList != null) {
			allSongsList.clear();
			allSongsList = null;
		}

		allSongsList = new ArrayList<Song>();
	}

	/**
	 * Creates the list on first use, so adding works without an earlier playerInitAllSongsList
	 * call.
	 */
	public void playerAddSongToAllSongsList(Song song) {
		if (allSongsList == null) {
			playerInitAllSongsList();
		}

		allSongsList.add(song);
	}

	/**
	 * An index outside 0 to size - 1, or a null list, logs an error and returns null.
	 */
	public Song playerGetSongFromAllSongsList(int index) {

		if (allSongsList != null && index >= 0
				&& index < playerGetAllSongsNumber()) {
			return allSongsList.get(index);
		}

		Log.e(TAG, "playerGetSong invalid parameter");
		return null;
	}

	public int playerGetAllSongsNumber() {
		return ((allSongsList == null) ? 0 : allSongsList.size());
	}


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
	 * Looks the position up in allRecordingList. Any position outside the list returns null.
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
	 * Deletes the file if it exists and removes the MediaStore row whose _id is the recording's
	 * id. The Song entry stays in allRecordingList, so callers rebuild or adjust the list
	 * themselves.
	 */
	public void deleteRecordFromDiskAndList(int position) {

		if (allRecordingList == null || position < 0) {
			return;
		} else if (position < allRecordingList.size()) {
			Song rcd = allRecordingList.get(position);

			if (rcd != null) {
				File file = new File(rcd.path);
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

		Log.e(TAG, "playerGetRecordFromAllRecordingsList invalid parameter");
		return null;
	}

	public int playerGetAllRecordingsNumber() {

		return ((allRecordingList == null) ? 0 : allRecordingList.size());
	}

	/**
	 * Returns null both for a null list and for an empty one. Callers must check before building a
	 * chooser from it.
	 */
	public CharSequence[] playerGetSongsNameSequence() {

		CharSequence[] items = null;

		if (allSongsList == null) {
			Log.e(TAG, "playerGetSongsNameSequence() - allSongsList is null");
		} else {

			int len = allSongsList.size();

			if (len <= 0) {
				Log.e(TAG, "playerGetSongsNameSequence() - allSongsList is null");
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
		Intent intent = new Intent(ACTION_PLAYER_PLAY);
		sendBroadcast(intent);
	}


	public int playerGetPlayingSongIndex() {
		return queueSongIndex;
	}

	/**
	 * An index outside the current song list is ignored and the old index is kept.
	 */
	public void playerSetPlayingSongIndex(int index) {

		if (index >= 0 && allSongsList != null && index < allSongsList.size()) {
			synchronized (this) {
				queueSongIndex = index;
			}
		}

	}

	/**
	 * Wraps to 0 after the last song. With 3 songs, index 2 becomes 3 and then 0. The list must be
	 * non-null.
	 */
	public void playerSkipToNextSong() {

		synchronized (this) {
			queueSongIndex++;
		}

		if (queueSongIndex >= allSongsList.size()) {
			synchronized (this) {
				queueSongIndex = 0;
			}
		}
	}

	/**
	 * Wraps from the first song to the last. With 3 songs, index 0 becomes 2. The list must be
	 * non-null.
	 */
	public void playerSkipToPrevSong() {

		if (queueSongIndex > 0) {
			synchronized (this) {
				queueSongIndex--;
			}
		} else {
			synchronized (this) {
				queueSongIndex = allSongsList.size() - 1;
			}
		}

	}

	public int playerGetPlayingRecordingIndex() {
		return queueRecordingIndex;
	}

	/**
	 * Same rule as the song index: only positions inside allRecordingList are accepted.
	 */
	public void playerSetPlayingRecordingIndex(int index) {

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
		return AchartEngineContext.getInstance().getRecordingStatus();
	}

	/**
	 * Synchronized on this AppContext, which only orders callers that go through here. The status
	 * itself lives in AchartEngineContext.
	 */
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

	/**
	 * Takes minutes from midnight, the way addLogData passes them. The chart context owns the
	 * series.
	 */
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
	
	/**
	 * The sleeping series is a flat list of start and stop pairs, and this sums stop minus start.
	 * The compound += truncates each pair to an int. An odd trailing element is skipped. For
	 * example, [60, 120, 300, 330] gives 60 + 30 = 90.
	 */
	public int getTotalSleepingTimeMinsDaily() {
		
		int mins = 0;

		if (AchartEngineContext.getInstance().getSleepingLogData() != null) {
			Double[] sleepinglog = AchartEngineContext.getInstance()
					.getSleepingLogData();

			for (int i = 0; i < sleepinglog.length; i += 2) {

				if ((i + 1) < sleepinglog.length) {
					mins += (sleepinglog[i + 1] - sleepinglog[i]);
				}
			}
		}

		return mins;
	}

	/**
	 * Averages over days with a positive value in row 0 of the weekly data, which
	 * getSleepingTimeMinsDetailsWeekly treats as a total that includes row 1. It needs at least
	 * two rows. For example, row 0 = [0, 600, 540, 0, 0, 0, 0] gives 1140 / 2 = 570. It returns 0
	 * when no day has sleep.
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
	 * Non-static inner class, so each instance keeps a reference to this AppContext.
	 */
	public class HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS {
		public double daySleepingLogMins = 0;
		public double nightSleepingLogMins = 0;
	}

	/**
	 * Returns null when the chart context has no weekly data, and an empty list when there are
	 * fewer than two rows. Entries start at index 1, so the result has one entry fewer than row 0.
	 * Night minutes come from row 1 and day minutes are row 0 minus row 1; for example, 600 and
	 * 420 give 180 day and 420 night.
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
				details.daySleepingLogMins = logDay[i] - details.nightSleepingLogMins;
				
				retList.add(details);
			}
			
		}

		return retList;
	}

	
	
	/**
	 * Same as the weekly version but over the monthly rows: one entry per index from 1 on, with
	 * day minutes taken as row 0 minus row 1.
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
	

	/**
	 * Splits each sleeping record of the chosen day into daytime and nighttime with
	 * CalUtil.getDayNightinMin. The day window comes from the daytimeStartMins and daytimeEndMins
	 * fields, so it is only correct once those fields are loaded. Future parts of today are
	 * removed first by removeFutureRecord.
	 */
	public HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS getSleepingTimeMinsDetailsDaily(Date selectedDay) {
		HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS dayNightTimeRecord = new HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS();
		double totalSleepDayTime = 0;
		double totalSleepNightTime = 0;

		List<SleepLog> slList = getDataFromDbByRange(selectedDay, selectedDay);
		slList = removeFutureRecord(slList);
		for (SleepLog sl : slList) {
			// babyStatus must be an ordinal of LOGTYPE, 0 to 2. Any other stored value throws
			// ArrayIndexOutOfBoundsException.
			if (LOGTYPE.values()[sl.babyStatus] == LOGTYPE.LOGTYPE_SLEEPING) {
				Calendar dayStart = CalUtil.getCalendarByMinute(sl.startTime,
						daytimeStartMins);
				Calendar dayEnd = CalUtil.getCalendarByMinute(sl.startTime,
						daytimeEndMins);
				long[] dayNight = CalUtil.getDayNightinMin(sl.startTime,
						sl.endTime, dayStart, dayEnd);
				// The cast applies to the milliseconds before dividing, so each record is
				// truncated to whole minutes separately. For example, 5,430,000 ms adds 90, not
				// 90.5.
				totalSleepDayTime += (int) dayNight[0] / 60000;
				totalSleepNightTime += (int) dayNight[1] / 60000;
			}
		}
		dayNightTimeRecord.daySleepingLogMins = totalSleepDayTime;
		dayNightTimeRecord.nightSleepingLogMins = totalSleepNightTime;

		return dayNightTimeRecord;
	}

	/**
	 * Ordinals are what SleepLog.babyStatus stores and what ACTIVITYLOG_DAILY_DETAILS_LISTITEM
	 * switches on as 0, 1 and 2. Reordering the constants would change the meaning of rows already
	 * in the database.
	 */
	public enum LOGTYPE {
		LOGTYPE_SLEEPING, LOGTYPE_MOVING, LOGTYPE_NOTSLEEPING
	}

    



    /**
     * Returns null for a null day. Otherwise it returns database rows and computed gaps together,
     * sorted by start time through compareTo.
     */
    public ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS> getSleepingActivityDetailsDaily(Date selectedDay)
    {
        ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS> retList = null;

        if(selectedDay == null)
            return retList;
        retList = new ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS>();
        List<SleepLog> slList = getDataFromDbByRange(selectedDay,selectedDay);
        slList = removeFutureRecord(slList);
        // The gaps are minute ranges between the stored records. They are turned into Dates on the
        // selected day below.
        List<int[]> absenseList = getAbsenseListOfDay(slList,CalUtil.getCalendar(selectedDay),true);
        for(SleepLog sl : slList)
        {
            HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS details = new HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS();
            details.startTime = new Date(sl.startTime);
            details.endTime = new Date(sl.endTime);
            details.isLogFromMat = sl.matRecord;
            details.idInDatebase = sl.id;
            details.babyState = sl.babyStatus;
            retList.add(details);
        }
        // Gap rows get id -1, isLogFromMat false and the not-sleeping state. The id -1 is how they
        // can be told apart from database rows.
        for(int[] startEndTime : absenseList)
        {
            HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS details = new HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS();
            details.startTime = CalUtil.getDateFromMinutes(selectedDay, startEndTime[0]);
            details.endTime = CalUtil.getDateFromMinutes(selectedDay, startEndTime[1]);
            details.isLogFromMat = false;
            details.idInDatebase = -1;
            details.babyState = LOGTYPE.LOGTYPE_NOTSLEEPING.ordinal();
            retList.add(details);
        }

        //sort
        Collections.sort(retList);
        return retList;
    }

    /**
     * Same averaging as the weekly method, over row 0 of the monthly data. It returns 0 when there
     * is no data, fewer than two rows, or no day with sleep.
     */
    public int getAverageSleepingTimeMinsMonthly()
    {
        int ret = 0;
        int sleepingTimeMins = 0;
        int sleepingDayNo = 0;
        if(AchartEngineContext.getInstance().getActivityLogMonthlyData() == null)
            return ret;
        List<Double[]> sleepinglog = AchartEngineContext.getInstance().getActivityLogMonthlyData();
        if(sleepinglog.size() > 1)
        {
            Double[] temp = sleepinglog.get(0);
            if(temp != null)
            {
                for(int i=0;i<temp.length;i++)
                {
                    if(temp[i] > 0) {
                        sleepingDayNo += 1;
                        sleepingTimeMins += temp[i];
                    }
                }
            }
        }
        if(sleepingTimeMins == 0 || sleepingDayNo == 0)
            return ret;
        ret = sleepingTimeMins / sleepingDayNo;
        return ret;
    }

    public void setSleepingLogData(
            ArrayList<Double> sleepingLogDataList) {
        AchartEngineContext.getInstance().setSleepingLogData(sleepingLogDataList);
    }

    public void setNotSleepingLogData(
            ArrayList<Double> notSleepingLogDataList) {
        AchartEngineContext.getInstance().setNotSleepingLogData(notSleepingLogDataList);
    }

    public CommandProcessor.ParameterBabyStatus getBabyState()
    {
        return babyState;
    }

    /**
     * Blank for no status and for absence, moving, no baby, mat init or toggle. Apnea shows "00 "
     * plus the unit text. A null breath rate is blank. Otherwise the rate is joined to the unit
     * text with no space between them.
     */
    public String getBabyStateString()
    {
        if(babyState==null)
            return " ";
        else if(babyState.isAbsence
                || babyState.isMoving
                || babyState.isNoBabyOnMat
                || babyState.isMatInit
                ||babyState.isToggle
                )
            return " ";
        else if(babyState.isApnea)
            return "00 "+getText(R.string.setting_text_bpm);
        else if(babyState.breathRate==CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL)
            return " ";
        else
            return String.valueOf(babyState.breathRate)+getText(R.string.setting_text_bpm);
    }

    /**
     * Same rules as getBabyStateString but without the unit text. setBabyState pushes this to the
     * chart context as the breath-rate label.
     */
    public String getBabyBRString(){
        if(babyState==null)
            return " ";
        else if(babyState.isAbsence
                || babyState.isMoving
                || babyState.isNoBabyOnMat
                || babyState.isMatInit
                ||babyState.isToggle
                )
            return " ";
        else if(babyState.isApnea)
            return "00";
        else if(babyState.breathRate==CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL)
            return " ";
        else
            return String.valueOf(babyState.breathRate);
    }

    /**
     * Treats each non-null status as a heartbeat. The raw command string decides what changed: a
     * first status updates everything, a different string sets one flag per changed field, and an
     * identical string is not stored again but may re-raise the app alarm or re-clear the mat's
     * alarm. A null status is ignored.
     */
    public void setBabyState(CommandProcessor.ParameterBabyStatus state)
    {
        boolean isBreathRateUpdate = false;
        boolean isBabyStateUpdate = false;
        boolean isSystemStateUpdate = false;
        if(state != null) {
            // Restarts the no-data count, so isNeedDisconnectSpp stays false while statuses keep
            // arriving.
            dataReceivedTimerClear();
            if (babyState == null) {
                isBreathRateUpdate = true;
                isBabyStateUpdate = true;
                isSystemStateUpdate = true;
                synchronized (this) {
                    babyState = state;
                }
            } else if (!babyState.commandStr.equals(state.commandStr)) {
                Log.d(TAG, "setBabyState() - babyState.commandStr:" + babyState.commandStr + ", not equal state.commandStr:" + state.commandStr + ".");
                // Breath rate and signal strength are compared on their own. A battery-low change
                // only reaches the system status when isStateChanged also reports a change.
                if (babyState.breathRate != state.breathRate) {
                    isBreathRateUpdate = true;
                }
                if (babyState.rssiVal != state.rssiVal) {
                    isSystemStateUpdate = true;
                }
                if (babyState.isStateChanged(state)) {
                    if (babyState.isBetteryLow != state.isBetteryLow) {
                        isSystemStateUpdate = true;
                    }
                    isBabyStateUpdate = true;
                }
                synchronized (this) {
                    babyState = state;
                }
            } else {
                Log.d(TAG, "setBabyState() - babyState.commandStr:" + babyState.commandStr + ", equal state.commandStr:" + state.commandStr + ".");
                // An identical status string means the mat still reports the same condition.
                // isNeedReCreateAlarm may ask for the UI to be refreshed again, or
                // isNeedReClearMatAlarm may send another clear-alarm command.
                if(isNeedReCreateAlarm(babyState))
                {
                    isBabyStateUpdate = true;
                    Log.d(TAG, "Need recreate Alarm!");
                }
                else if(isNeedReClearMatAlarm(babyState)){
                    Log.d(TAG, "Reclear Mat Alarm!");
                    Log.e("CLEAR", "Auto");
                    AppContext.getInstance().sendCommandClearAlarm();
                }
            }
            // Runs after the assignment above, so updateBabyState reads the new status.
            if(isBabyStateUpdate) {
                updateBabyState();
            }
            // Edits a copy and writes it back, so setSystemState can compare it with the stored
            // status and broadcast only on a change.
            if(isSystemStateUpdate) {
                SystemStatus statusTemp = getSystemState();
                statusTemp.isMatBatteryLow = babyState.isBetteryLow;
                statusTemp.setRssiValue(babyState.rssiVal);
                setSystemState(statusTemp);
            }
            if (isBreathRateUpdate) {
                AchartEngineContext.getInstance().setBabyBR(getBabyBRString());
                // A positive rate shows the sleeping picture. A negative rate clears the text and
                // image. A rate of 0 or BREATH_RATE_NULL leaves them as they were, though the
                // broadcast below is still sent.
                if(babyState.breathRate!=CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL && babyState.breathRate!=0) {
                    if(babyState.breathRate >0) {
                        AchartEngineContext.getInstance().setBabyStateStr("Sleeping");
                        AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_sleeping_small));
                    }
                    else {
                        AchartEngineContext.getInstance().setBabyStateStr(" ");
                        AchartEngineContext.getInstance().setBabyStateImage(null);
                    }
                }

                Intent updateIntent = new Intent(ACTION_BREATHRATE_UPDATE);
                sendBroadcast(updateIntent);
            }
        }
    }

    /**
     * After this, getBabyStateString is blank, and the next setBabyState treats every field as
     * changed because babyState is null.
     */
    public void clearBabyState()
    {
        babyState = null;
        AchartEngineContext.getInstance().setBabyStateStr(" ");
        AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(),R.drawable.link_loss_small));
    }

    /**
     * The first matching condition wins, in this order: apnea, toggle, abnormal rate, absence, no
     * baby, moving, wakeup, error, then breath rate. When none matches, the previous text and
     * image stay but ACTION_BABY_STATUS_UPDATE is still broadcast.
     */
    public synchronized void updateBabyState()
    {
        Log.d(TAG, "updateBabyState()");
        if (babyState == null) {
            Log.e(TAG, "updateBabyState() babyState == null");
        }else {
            if (babyState.isApnea) {
                AchartEngineContext.getInstance().setBabyStateStr("Apnea");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_apnea_small));
            } else if (babyState.isToggle) {
                AchartEngineContext.getInstance().setBabyStateStr("Toggle");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_toggle_small));
            } else if (babyState.isBearthRateAbnormal) {
                AchartEngineContext.getInstance().setBabyStateStr("BearthRateAbnormal");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_sleeping_small));
            } else if (babyState.isAbsence) {
                AchartEngineContext.getInstance().setBabyStateStr("Absence");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_absence_small));
            }else if (babyState.isNoBabyOnMat) {
                AchartEngineContext.getInstance().setBabyStateStr("NoBabyOnMat");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_absence_small));
            }else if (babyState.isMoving) {
                AchartEngineContext.getInstance().setBabyStateStr("Moving");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_moving_small));
            }else if (babyState.isWakeup) {
                AchartEngineContext.getInstance().setBabyStateStr("Wakeup");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_moving_small));
            }else if (babyState.isErrorCode) {
                AchartEngineContext.getInstance().setBabyStateStr("Error");
                AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.warning_small));
            }else if (babyState.breathRate != CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL && babyState.breathRate != 0) {
                if (babyState.breathRate > 0) {
                    AchartEngineContext.getInstance().setBabyStateStr("Sleeping");
                    AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.baby_status_sleeping_small));
                } else {
                    AchartEngineContext.getInstance().setBabyStateStr(" ");
                    AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(), R.drawable.link_loss_small));
                }
            }
            Log.d(TAG, "updateBabyState() send ACTION_BABY_STATUS_UPDATE");
            Intent updateIntent = new Intent(ACTION_BABY_STATUS_UPDATE);
            sendBroadcast(updateIntent);
        }
    }

    /**
     * Stores the given object itself, not a copy, so callers hand over the copy they got from
     * getSystemState. A disconnected status is always broadcast. A connected one clears
     * isMatShutDown and is broadcast only when isEqual finds a difference. A null status is
     * ignored.
     */
    public void setSystemState(SystemStatus status)
    {
        if(status != null) {
            Log.d(TAG, "setSystemState:"+status.toString());
            boolean isSystemStateUpdate = false;
            if(!status.isSppConnected) {
                isSystemStateUpdate = true;
            }
            else
                isMatShutDown=false;

            if (systemStatus ==  null) {
                isSystemStateUpdate = true;
                synchronized (this) {
                    systemStatus = status;
                }
            } else if(!systemStatus.isEqual(status)){
                isSystemStateUpdate = true;
                synchronized (this) {
                    systemStatus = status;
                }
            }

            if(isSystemStateUpdate) {
                Log.e("TIMER","isSystemStateUpdate");
                Intent updateIntent = new Intent(ACTION_SYSTEM_STATUS_UPDATE);
                sendBroadcast(updateIntent);
                Log.d(TAG, "send ACTION_SYSTEM_STATUS_UPDATE");
            }
            else
                Log.e("TIMER","no isSystemStateUpdate");
        }
    }

    /**
     * Returns a new copy every time, or a default status when none is stored. The default has
     * isSppConnected false, so every sendCommand method stays silent until a connected status is
     * stored.
     */
    public SystemStatus getSystemState()
    {
        if(systemStatus == null)
            return new SystemStatus();
        else
            return new SystemStatus(systemStatus);
    }

    private void startTurnoffwavetimer()
    {
        AchartEngineContext.getInstance().startTurnoffwavetimer();
    }

    private void stopTurnoffwavetimer()
    {
        AchartEngineContext.getInstance().stopTurnoffwavetimer();
    }

    /**
     * Starts the chart context's turn-off timer only while the wave is on.
     */
    public void breathscopeNotInActiveMode()
    {
        if(isWaveActive)
            startTurnoffwavetimer();
    }

    public void breathscopeInActiveMode()
    {
        stopTurnoffwavetimer();
    }

    /**
     * Order: stop the timer, clear the flag, then ask the mat to stop. When SPP is down the
     * command is dropped, but the flag is cleared anyway.
     */
    public void turnOffBreathscopeWave()
    {
        Log.e("OFF","turnOffBreathscopeWave");
        stopTurnoffwavetimer();
        isWaveActive = false;
        sendCommandBreathScopeRequest(false);
    }

    /**
     * Resets isWaveDataReceived, so receiveCommandBabyStatus repeats the request until the first
     * sample arrives.
     */
    public void turnOnBreathscopeWave()
    {
        Log.e("ON","turnOnBreathscopeWave");
        breathscopeInActiveMode();
        isWaveActive = true;
        isWaveDataReceived = false;
        sendCommandBreathScopeRequest(true);
    }

    public synchronized void setSoundmonitorNotActiveTime(float ms)
    {
        soundMonitorNotActiveTime = ms;
    }

    public float getSoundmonitorNotActiveTime()
    {
        return soundMonitorNotActiveTime;
    }

    /**
     * Sets the inactive time to 1.0. The stop method sets it back to 0, and
     * getSoundmonitorNotActiveTime reports the current value.
     */
    private void startTurnoffSoundmonitorTimer()
    {
        soundMonitorNotActiveTime = (float)(0.5+0.5);
    }

    private void stopTurnoffSoundmonitorTimer()
    {
        soundMonitorNotActiveTime = 0;
    }

    public void soundmonitorNotInActiveMode()
    {
        if(isSoundMonitorActive)
            startTurnoffSoundmonitorTimer();
    }

    public void soundmonitorInActiveMode()
    {
        stopTurnoffSoundmonitorTimer();
    }

    /**
     * Clears the flag even when the switch-off command cannot be sent because SPP is down.
     */
    public void turnOffSoundmonitor()
    {
        stopTurnoffSoundmonitorTimer();
        isSoundMonitorActive = false;
        sendCommandSwitchSoundMonitor(false);
    }

    /**
     * Resets the inactive time before switching on, then records the monitor as active.
     */
    public void turnOnSoundmonitor()
    {
        soundmonitorInActiveMode();
        isSoundMonitorActive = true;
        sendCommandSwitchSoundMonitor(true);
    }

    public boolean isSoundmonitorInActiveMode()
    {
        return isSoundMonitorActive;
    }

    public void broadcastSwitchToHomeTab()
    {
        Intent updateIntent = new Intent(ACTION_SWITCH_TO_HOME_TAB);
        sendBroadcast(updateIntent);
    }

    public boolean isBreathscopeInActiveMode()
    {
        return isWaveActive;
    }

    /**
     * Besides broadcasting, it marks the dialog as shown. That stops isNeedReCreateAlarm from
     * re-raising and lets broadcastAlarmBeeBeeMiss and closeAlarmBeeBee act.
     */
    public synchronized void broadcastAlarmBeeBeeShown()
    {
        Intent updateIntent = new Intent(ACTION_ALARM_BEEBEE_SHOWN);
        sendBroadcast(updateIntent);
        setAlarmBeeBeeDialogShown(true);
    }

    /**
     * Acts only while the dialog is marked shown, and clears the mark after broadcasting.
     */
    public synchronized void broadcastAlarmBeeBeeMiss()
    {
        if(isAlarmDialogShown) {
            Intent updateIntent = new Intent(ACTION_ALARM_BEEBEE_MISS);
            sendBroadcast(updateIntent);
            setAlarmBeeBeeDialogShown(false);
        }
    }

    public void setAlarmClearedByUser(boolean isCleared)
    {
        synchronized (this) {
            isAlarmClearedByUser = isCleared;
        }
    }
    public boolean isAlarmClearedByUser()
    {
        return isAlarmClearedByUser;
    }

    /**
     * Only broadcasts the close action. The shown flag is left for broadcastAlarmBeeBeeMiss to
     * clear.
     */
    public synchronized void closeAlarmBeeBee()
    {
        if(isAlarmDialogShown) {
            Intent closeAlarmIntent = new Intent(AlarmBeeBeeDialog.ACTION_CLOSE_BEEBEE_ALARM);
            sendBroadcast(closeAlarmIntent);
            Log.d(TAG, "sent ACTION_CLOSE_BEEBEE_ALARM");
        }
    }

    /**
     * Follows the pattern every sender below uses: with no redirector or no SPP connection, the
     * command is only logged and dropped, never queued.
     */
    public void sendCommandStopMonitoring(){
        if(dataRedirector == null){
            Log.d(TAG,"dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d(TAG,"writing failed - PROFILE_SPP not connected");
        }else {
            byte[] command = cp.composeStopMonitoringRequest();
            dataRedirector.write(command);
        }
    }

    private void sendCommandBreathScopeRequest(boolean on){
        if(dataRedirector == null){
            Log.d(TAG,"dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d(TAG,"writing failed - PROFILE_SPP not connected");
        }else {
            byte[] command = cp.composeBreathScopeRequest(on);
            dataRedirector.write(command);
        }
    }

    /**
     * Returns false when nothing was written: no redirector, no SPP connection, or NONE. PAST2DAY,
     * for instance, sends the byte 4, which is 1 << 2.
     */
    public boolean sendCommandActivityLogRequest(HISTORYLOGDATE date){
        Log.e("requesting",""+date);
        boolean ret = false;
        if(dataRedirector == null){
            Log.d(TAG,"dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d(TAG,"writing failed - PROFILE_SPP not connected");
        }else {
            // the requested day is sent as a single bit
            byte durationDays;
            switch (date){
                case TODAY:{
                    ret = true;
                    durationDays = 1;
                }break;
                case YESTERDAY:{
                    ret = true;
                    durationDays = 2;
                }break;
                case PAST2DAY:{
                    ret = true;
                    durationDays = 4;
                }break;
                case PAST3DAY:{
                    ret = true;
                    durationDays = 8;
                }break;
                case PAST4DAY:{
                    ret = true;
                    durationDays = 16;
                }break;
                case PAST5DAY:{
                    ret = true;
                    durationDays = 32;
                }break;
                case PAST6DAY:{
                    ret = true;
                    durationDays = 64;
                }break;
                default:
                    return ret;
            }
            // Stored only once a day has been chosen and just before the write, so a retry asks
            // for the same day.
            historyLogSelectDate = date;
            byte[] command = cp.composeActivityLogRequest(durationDays);
            dataRedirector.write(command);
        }
        return ret;
    }

    public void sendCommandSyncTime(){
        Log.e("sendCommandSyncTime","sendCommandSyncTime");
        if(dataRedirector == null){
            Log.d(TAG,"dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d(TAG,"writing failed - PROFILE_SPP not connected");
        }else {
            // Fourteen digits in the device's default time zone: two-digit day, two-digit month,
            // four-digit year, then hour 00 to 23, minutes and seconds.
            SimpleDateFormat dateformat1 = new SimpleDateFormat("ddMMyyyyHHmmss");
            String now = dateformat1.format(new Date());
            byte[] command = cp.composeSyncTime(now);
            dataRedirector.write(command);
        }
    }

    /**
     * Sends a fixed byte sequence converted from the hex string by StringUtility.hexStr2Bytes, not
     * a command composed by CommandProcessor. receiveCommandPatchResponse is where the patched
     * setting gets recorded.
     */
    public void sendCommandPatch(){
        if(dataRedirector == null){
            Log.d(TAG,"dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d(TAG,"writing failed - PROFILE_SPP not connected");
        }else {
            String commandStr = "A00001001206005B07005B08005B09005A0A005A0B005AFF";
            byte[] command = StringUtility.hexStr2Bytes(commandStr);
            dataRedirector.write(command);
        }
    }

    public void sendCommandSyncAlarmType(boolean wakeupAlarmTypeVal, boolean absenseAlarmTypeVal,boolean rapidBR, boolean slowBR){
        if(dataRedirector == null){
            Log.d(TAG,"dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d(TAG,"writing failed - PROFILE_SPP not connected");
        }else {
            // The value starts at 64 and each enabled switch ORs in its CommandProcessor flag. The
            // byte casts keep only the low eight bits of each result. The mat answers through
            // receiveCommandSyncAlarmStatus, which copies its view into the system status.
            short param = 64;
            if(absenseAlarmTypeVal){
                param = (byte)(64 | CommandProcessor.COMMAND_ALARM_STATUS_ABSENSE_ENABLE);
            }
            if(wakeupAlarmTypeVal){
                param = (byte)(param | CommandProcessor.COMMAND_ALARM_STATUS_WAKEUP_ENABLE);
            }
            if(rapidBR){
                param = (byte)(param | CommandProcessor.COMMAND_ALARM_STATUS_RAPIDBR_ENABLE);
            }
            if(slowBR){
                param = (byte)(param | CommandProcessor.COMMAND_ALARM_STATUS_SLOWBR_ENABLE);
            }

            Log.e("ALARMSET", String.format("%02x", param));

            byte[] command = cp.composeSyncAlarmStatus(param);
            dataRedirector.write(command);
        }
    }

    public void sendCommandSyncDeviceInfo(){
        if(dataRedirector == null){
            Log.d(TAG,"dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d(TAG,"writing failed - PROFILE_SPP not connected");
        }else {
            // The platform API level is sent together with the Android device-type string.
            int osType = Build.VERSION.SDK_INT;
            byte[] command = cp.composeSyncDeviceInfo(CommandProcessor.COMMAND_DEVICE_TYPE_ANDROID_STR, osType);
            dataRedirector.write(command);
        }
    }
	
	
	
	
		
	
	public void sendCommandSetSensitivityLevel(int level){
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		int lvl = 2;
		// Only 1, 2 and 3 pass through unchanged; any other level is sent as 2. For example, 0 or
		// 5 both send 2.
		switch (level){
			case 1:lvl = 1;break;
			case 2:lvl = 2;break;
			case 3:lvl = 3;break;
		}
		byte[] command = cp.composeSetSensitivityLevel(lvl);
		dataRedirector.write(command);
	}
	
	public void sendCommandFactoryReset() {
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		byte[] command = cp.composeFactoryResetRequest();
		dataRedirector.write(command);
	}
	
	public void sendCommandSetMatVolume(int value) {
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeSetMatVolume(value);
		dataRedirector.write(command);
	}
	
	public void sendCommandMuteSpeaker(boolean isMuted) {
		// This version check comes before the other checks. mMatBluetoothVersion starts at
		// MATVERSION_NONE, so nothing is sent until setMatBluetoothVersion reports 16 or more.
		if (this.getMatBluetoothVersion() < VERSION_SPEAKER_MUTE_ENABLE) {
			return;
		}
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataRedirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeMuteSpeaker(isMuted);
		dataRedirector.write(command);
	}
	
	public void sendCommandClearAlarm() {
		// setBabyState calls this on its own when isNeedReClearMatAlarm agrees, besides any direct
		// calls.
		Log.e("CLEAR", "dataReirector not been set");
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
		byte[] command = cp.composeClearAlarm();
		dataRedirector.write(command);
	}
	
	public void sendCommandA2dpConnectRequest() {
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}		
		byte[] command = cp.composeA2dpRequest(true);
		Log.d(TAG, "sendCommandA2dpConnectRequest");
		dataRedirector.write(command);
	}
	
	public void sendCommandA2dpDisconnectRequest() {
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeA2dpRequest(false);
		dataRedirector.write(command);
	}
	
	private void sendCommandSwitchSoundMonitor(boolean isOn) {
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeSwitchSoundMonitor(isOn);
		dataRedirector.write(command);
	}
	
	// Receive command - baby status
	public void receiveCommandBabyStatus(CommandProcessor.ParameterBabyStatus babyState){
		Log.e("receiveCommandBabyStatus", "receiveCommandBabyStatus");
		this.setBabyState(babyState);
		
		// isWaveDataReceived is reset by turnOnBreathscopeWave and set by the first breathscope
		// sample. So while the wave is on, each baby status repeats the request until a sample
		// arrives.
		if (isWaveDataReceived == false && isWaveActive) {
			Log.d(TAG,  "not received BreathScope data, resend BreathScope data request");
			this.sendCommandBreathScopeRequest(true);
		}
	}
	
	// Receive command - breath scope sample
	public void receiveCommandBreathScope(CommandProcessor.ParameterBreathScope param){
		// Add the sample to the chart, x is the time since the first sample
		if (AchartEngineContext.getInstance().isChartCreated()) {					
			long fncTimemillseconds =  System.currentTimeMillis();
			double x = 0;
			double baseTimemillseconds =  AchartEngineContext.getInstance().getInitTimemillseconds();
			// A base of 0 means no sample yet. The first sample stores the current time as the
			// base and plots at x 0; a sample 250 ms later plots at x 250. Samples are dropped
			// while the chart is not created, but the received flag is still set.
			if (baseTimemillseconds == 0) {
				AchartEngineContext.getInstance().setInitTimemillseconds(fncTimemillseconds);
				x = 0;
			}else
				x = fncTimemillseconds - baseTimemillseconds;
			double y =  param.breathScope;
			AchartEngineContext.getInstance().addSeriesValue(x,y);
		}else{
			Log.d(TAG, "chart not created yet");
		}
		
		if (isWaveDataReceived == false) {
			Log.d(TAG, "received BreathScope Data");
			isWaveDataReceived = true;
		}
	}

	/**
	 * Follows the copy, edit and write-back pattern, so ACTION_SYSTEM_STATUS_UPDATE goes out only
	 * when the temperature actually differs.
	 */
	public void receiveCommandTemperatureResponse(CommandProcessor.ParameterMatTemperature param) {
		SystemStatus statusTemp = this.getSystemState();
		statusTemp.matTemperature = param.temperatureC;
		this.setSystemState(statusTemp);
	}

	/**
	 * The mat's reply overwrites the enable flags isIgnoreAlarm consults, so the mat's own
	 * settings decide which alarms play.
	 */
	public void receiveCommandSyncAlarmStatus(CommandProcessor.ParameterMatStatus param) {
		SystemStatus statusTemp = this.getSystemState();
		statusTemp.isAbsenseAlarmEnable = param.isAbsenseAlarmEnable;
		statusTemp.isWakeupAlarmEnable = param.isWakeupAlarmEnable;
		statusTemp.isAbnomalRapidAlarmEnable = param.isRapidBREnable;
		statusTemp.isAbnomalSlowAlarmEnable = param.isSlowBREnable;
		statusTemp.sensitivity = param.sensitivityLevel;
		statusTemp.matVolume = param.matVolume;
		this.setSystemState(statusTemp);
		
	}

	/**
	 * Stores the mat type and version string. isEqual compares the version string as a whole, and
	 * null equals null.
	 */
	public void receiveCommandSyncMatInfo(CommandProcessor.ParameterMatInfo param) {
		SystemStatus statusTemp = this.getSystemState();
		statusTemp.matType = param.matType;
		statusTemp.matVersion = param.matVersion;
		this.setSystemState(statusTemp);		
	}	

	public void sendMatMcuVersionRequest() {
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		Log.e("REQUEST", "request MCU");
		
		byte[] command = cp.composeMatMcuVersionRequest();
		dataRedirector.write(command);
	}
	
	public void sendMatBluetoothVersionRequest() {
		if (this.dataRedirector == null) {
			Log.d(TAG, "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d(TAG, "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		byte[] command = cp.composeMatBluetoothVersionRequest();
		dataRedirector.write(command);
		
		Log.e("BTverRequest", "request");
	}


	/**
	 * The mat asks for the time, and the answer is the current phone time in the
	 * sendCommandSyncTime format.
	 */
	public void receiveCommandSyncTimeRequest() {
		this.sendCommandSyncTime();		
	}

	public void receiveCommandPatchResponse() {
		Log.d(TAG, "receiveCommandPatchResponse!!!");
		this.setPreferenceIsPatched(true);
	}	
	
	/**
	 * Through setMatShutDown, this also closes the device if SPP is connected.
	 */
	public void receiveCommandMatShutdown() {
		Log.d(TAG, "receiveCommandMatShutdown!!!");
		this.setMatShutDown(true);	
	}
	
	/**
	 * setSoundLevelValue scales and range-checks the raw value before the copy is written back.
	 */
	public void receiveCommandSoundLevel(CommandProcessor.ParameterSoundLevel sound) {
		SystemStatus statusTemp = this.getSystemState();		
		
		statusTemp.setSoundLevelValue(sound.soundLevel);
		
		this.setSystemState(statusTemp);
	}
	
	/**
	 * Handles one day of activity log from the mat. A null log is retried once for
	 * historyLogSelectDate, then reported with a toast and the counter reset. A valid log with a
	 * later end than start is merged into the database on the handler's thread. The daily chart is
	 * then redrawn only if HistoryFragment has the same day selected.
	 */
	public void receiveCommandActivityLog(CommandProcessor.ParameterSleepingLog log){
		Log.e("-----","receiveCommandActivityLog");
		// fetchHistoryLog switches the breathscope off before requesting. This turns it back on
		// when the breath view is showing.
		if(isBreathscopeInActiveMode() == false){	
			if(this.currentView == CurrentView.BREATH)
				this.turnOnBreathscopeWave();
		}
		
		Date currentDate = new Date();
		if(log == null){
			if(refetchHistoryLogTimes < 1) {
				Log.e(TAG, "activity fetching error, retry 1 more times");
				this.sendCommandActivityLogRequest(this.historyLogSelectDate);
				refetchHistoryLogTimes++;				
			}
			else {				
				Toast.makeText(AppContext.this, "Fetching history log failed", Toast.LENGTH_SHORT).show();
				refetchHistoryLogTimes = 0;
			}
			return;
		}
		refetchHistoryLogTimes = 0;
		if(log.startDateTime == null || log.endDateTime == null){
			Log.e(TAG, "log.startDateTime == null or log.endDateTime == null");
			return;
		}
		
		// setHistoryLogDate rejects years outside 2001 to 2199, sending a time sync instead. In
		// that case the log is neither merged nor charted.
		if (setHistoryLogDate(log.startDateTime) == false) {
			Log.e(TAG, "invalid date");
		} else {
		
			if (log.endDateTime.getTime() > log.startDateTime.getTime()) {
				// handler was created on the thread that built this Application, so the merge and
				// database writes run there, one after another, with other posted database work.
				handler.post(new Runnable() {
					public void run() {					
						mergeLogs(log);
						if (HistoryFragment.selectedDate == null)
							return;
							
						if (CalUtil.isSameDay(log.startDateTime, HistoryFragment.selectedDate.getTime())) {
							List<SleepLog> slList = getDataFromDbByRange(log.startDateTime,log.startDateTime);
							Calendar cal = Calendar.getInstance();
							cal.setTime(log.startDateTime);
							updateDailyChartArray(slList, cal);
						}					
					}
				});
			}
		}
		
	}

	/**
	 * Rebuilds the three daily series from minute ranges and then broadcasts
	 * ACTION_HISTORYLOG_RECEIVED. For today, ranges starting after the current minute are skipped
	 * and ends are clipped to it; for example, with now at 600 a record from 540 to 660 is drawn
	 * as 540 to 600.
	 */
	public void updateDailyChartArray(List<SleepLog> slList, Calendar reference) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_HISTORYLOG_RECEIVED);
		clearSleepingLogData();
		clearMovingLogData();
		clearNotSleepingLogData();
		
		// mat date invalid
		if (setHistoryLogDate(reference.getTime()) == false) {
			Log.e(TAG, "invalid date");
			addLogData(LOGTYPE.LOGTYPE_NOTSLEEPING, 0, 1439);
			sendBroadcast(broadcast);
			return;
		}
		
		int now = CalUtil.getMinuteOfDay(new Date().getTime());
		
		for (SleepLog sl : slList) {
			int startMin = CalUtil.getMinuteOfDay(sl.startTime);// Get start minute from midnight (000-1439)
			int endMin = CalUtil.getMinuteOfDay(sl.endTime);// Get end minute from midnight (000-1439)
						
			// startMin greater than now
			if (CalUtil.isToday(reference)) {
				if (startMin > now)
					continue;// no process
				// endMin greater than now
				if (endMin > now)
					endMin = now;
			}
			
			addLogData(LOGTYPE.values()[sl.babyStatus], startMin, endMin);
		}
		
		// Gaps between records are added last, as not-sleeping ranges, with the same today
		// clipping.
		List<int[]> absenseList = getAbsenseListOfDay(slList, reference, false);
		for (int[] time : absenseList) {
			int startMin = time[0];// Get start minute from midnight (000-1439)
			int endMin = time[1];// Get end minute from midnight (000-1439)
			
			// startMin greater than now
			if (CalUtil.isToday(reference)) {
				if (startMin > now)
					continue;// no process
				// endMin greater than now				
				if (endMin > now)
					endMin = now;				
			}
			addLogData(LOGTYPE.LOGTYPE_NOTSLEEPING, startMin, endMin);
		}
		
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the uncovered minute ranges of the day. The records must be ordered by start, as
	 * getDataFromDbByRange returns them. For a past day with records 60–120 and 180–240 the result
	 * is [0,60], [120,180], [240,1439]. The last argument does not change the result.
	 */
	private List<int[]> getAbsenseListOfDay(List<SleepLog> slList, Calendar reference, boolean threeMinConditions) {
		int now = CalUtil.getMinuteOfDay(new Date().getTime());// Get current minute from midnight (000-1439)		
			
		List<int[]> absenceList = new ArrayList<int[]>();
		
		// no logs: the whole day (or the day up to now) is absence
		if (slList.size() == 0) {
			if (CalUtil.isToday(reference.getTime())) {
				// For today an empty day is absence only up to the current minute; for any other
				// day it is 0 to 1439.
				int[] time = {0, now}; 
				absenceList.add(time);
			}
			else {
				absenceList.add(new int[]{0, 1439});
			}
		}		
		
		if (slList.size() > 0) {	
			
			SleepLog firstSL = slList.get(0);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(firstSL.startTime);	
			
			// A leading gap is added unless the first record starts exactly at 00:00 in the
			// default time zone.
			if (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0) {
				int startMin = CalUtil.getMinuteOfDay(firstSL.startTime);// Get start minute from midnight (000-1439)
				int[] time = {0, startMin}; 
				absenceList.add(time);
			}
			
			for (int i = 0; i < slList.size(); i++) {				
				if (i + 1 == slList.size()) { // to end of day 					
					SleepLog sl = slList.get(i);
					
					Calendar tempCal = Calendar.getInstance();
					tempCal.setTimeInMillis(sl.endTime);			
					
					// for SleepingLogs not ended at midnight					
					if (tempCal.get(Calendar.HOUR_OF_DAY) != 23 || tempCal.get(Calendar.MINUTE) != 59) {
						Calendar calendar = Calendar.getInstance();
						int endMin = CalUtil.getMinuteOfDay(sl.endTime);// Get end minute from midnight (000-1439)
							
						if (CalUtil.isToday(reference.getTime())) {	
							// Today's trailing gap needs more than one minute before now. With now
							// at 600, a record ending at 598 gives [598,600], and one ending at
							// 599 gives none.
							if ((now - endMin) > 1) {
								int[] time = {endMin, CalUtil.getMinuteOfDay(calendar)}; 
								absenceList.add(time);
							}
						}
						else {
							int[] time = {endMin, 1439}; 
							absenceList.add(time);
						}
					} 				
				}
				else {					
					SleepLog sl1 = slList.get(i);				
					int endMin = CalUtil.getMinuteOfDay(sl1.endTime);// Get end minute from midnight (000-1439)
					SleepLog sl2 = slList.get(i+1);					
					int startMin = CalUtil.getMinuteOfDay(sl2.startTime);// Get start minute from midnight (000-1439)
					
					// Adjacent records with matching end and start minutes leave no gap.
					// Overlapping ones give a range whose end is before its start, which
					// addLogData later drops.
					if (startMin != endMin) {
						int[] time = {endMin, startMin}; 
						absenceList.add(time);	
					}
				}
			}
		}
		
		return absenceList;		
	}
	
	/**
	 * True when the log's start falls on the day historyLogSelectDate names, counted back in
	 * 24-hour steps through prvDay. NONE leaves the date at today, and a null log gives false.
	 */
	private boolean isHistoryLogResponseInValidDate(CommandProcessor.ParameterSleepingLog log) {
		boolean fRet = false;
		if (log != null) {
			Date currentdate = new Date(System.currentTimeMillis());
			Date date = new Date(System.currentTimeMillis());
			switch(this.historyLogSelectDate) {			
				case TODAY: date = currentdate; break;
				case YESTERDAY: date = AppContext.prvDay(currentdate, 1); break;
				case PAST2DAY: date = AppContext.prvDay(currentdate, 2); break;
				case PAST3DAY: date = AppContext.prvDay(currentdate, 3); break;
				case PAST4DAY: date = AppContext.prvDay(currentdate, 4); break;
				case PAST5DAY: date = AppContext.prvDay(currentdate, 5); break;   	    	
				case PAST6DAY: date = AppContext.prvDay(currentdate, 6); break;				
			}
			if (CalUtil.isSameDay(log.startDateTime, date))
				fRet = true;			
		}
		
		return fRet;		
	}
	
	/**
	 * Adds one calendar day, so the wall-clock time is kept across a daylight-saving change,
	 * unlike prvDay.
	 */
	public static Date addDay(Date date) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, + 1);
	    return cal.getTime();
	}
	public static Date prvDay(Date date, int prvDays) {
		// The long milliSecinDay keeps the product from overflowing int. For example, 86,400,000
		// ms times 25 days is past 2,147,483,647. This subtracts fixed 24-hour spans, not calendar
		// days as addDay does.
		return new Date(date.getTime() - milliSecinDay * prvDays);
	}
	
	/**
	 * Accepts a date only when both its year and the phone's current year lie between 2001 and
	 * 2199. A rejection sends a time-sync command and returns false. Otherwise the chart context
	 * gets the final say. For example, a log dated 1970 fails the first test. A null date returns
	 * false without syncing.
	 */
	private boolean setHistoryLogDate(Date date) {
		
		boolean isValidDate = true;
		
		if (date == null)
			isValidDate = false;		
		else {
			if( date.getYear() + 1900 > 2000 && date.getYear() + 1900 < 2200){
				int xYear = 0;
				int xMonth = 0;
				int xDay = 0;
				Calendar cal = new GregorianCalendar();
				xYear = cal.get(Calendar.YEAR);
				xMonth = cal.get(Calendar.MONTH) + 1;
				xDay = cal.get(Calendar.DATE);	
				

				if(xYear <= 2000 || xYear >= 2200){
					Log.e("dateB", date + "");
					isValidDate = false;
				}
				

			} 
			else {
				Log.e("dateA", date + "");
				isValidDate = false;
			}
			
			if (isValidDate == false) {
				Log.d(TAG, "mat date invalid, sync time");
				
				this.sendCommandSyncTime();
			}else {
				isValidDate = AchartEngineContext.getInstance().setHistoryLogDate(date);
			}
			
		}	
		
		return isValidDate;
	}
	
	/**
	 * A range whose end is before its start is logged and dropped. Equal start and end are
	 * accepted as an empty range.
	 */
	private void addLogData(LOGTYPE logType, double startTime, double endTime) {
		if (endTime < startTime) {
			Log.e(TAG, "add Log Data error - startTime > endTime");
			
			return;
		}
		switch(logType) {
			case LOGTYPE_SLEEPING: addSleepingLogData(startTime, endTime); break;
			case LOGTYPE_MOVING: addMovingLogData(startTime, endTime); break;
			case LOGTYPE_NOTSLEEPING: addNotSleepingLogData(startTime, endTime); break;			
		}
	}
		
	public void sendBroadcastToUpdateHistoryLog() {
		Intent i = new Intent();
		i.setAction(ACTION_HISTORYLOG_RECEIVED);
		this.sendBroadcast(i);		
	}	
	
	public void sendBroadcastToInvalidateHistoryLogView() {
		Log.e("SLEEP","sendBroadcastToInvalidateHistoryLogView");
		Intent i = new Intent();
		i.setAction(ACTION_HISTORYLOG_INVALIDATEVIEW);
		this.sendBroadcast(i);
	}	
	
	
	public HISTORYLOGDATE getHistoryLogSelectDate() {
		return this.historyLogSelectDate;
	}
	
	public void setHistoryLogSelectDate(HISTORYLOGDATE date) {
		this.historyLogSelectDate = date;
	}
	
	// turns off the breathscope and sound monitor and requests the log of the given day; false for NONE
	public boolean fetchHistoryLog(HISTORYLOGDATE date) {
		boolean fReturn = false;
		// Returns true even when the request was dropped because SPP is down. Only NONE, with diff
		// -1, is refused.
		if(date.getDiff() != -1) {
			if (this.isBreathscopeInActiveMode()) {
				this.turnOffBreathscopeWave();				
			}
			if (this.isSoundmonitorInActiveMode()) {
				this.turnOffSoundmonitor();				
			}
			
			this.sendCommandActivityLogRequest(date);
			fReturn = true;
		}	
		return fReturn;
	}
	
	// drops records of today that start after now and cuts those that end after now
	public List<SleepLog> removeFutureRecord(List<SleepLog> slList) {
		List<SleepLog> updatedList = new ArrayList<SleepLog>();
		int now = CalUtil.getMinuteOfDay(new Date().getTime());
		for (SleepLog sl : slList) {
			int startMin = CalUtil.getMinuteOfDay(sl.startTime);
			int endMin = CalUtil.getMinuteOfDay(sl.endTime);
			// Only records starting on the current day are changed, and the cut writes endTime on
			// the caller's SleepLog objects themselves. For example, with now at minute 600 a
			// record from 550 to 700 becomes 550 to 600, and one starting at 610 is left out.
			if (CalUtil.isToday(new Date(sl.startTime))) {
				if (startMin > now)
					continue;
				if (endMin > now)
					sl.endTime = CalUtil.getCalendarByMinute(sl.startTime, now).getTimeInMillis();
			}
			updatedList.add(sl);
		}
		return updatedList;
	}









	/**
	 * Redraws the day, week or month view for viewType 1, 2 or 3, matching HISTORYLOG_VIEWMODE.
	 * Any other value does nothing but still returns true. The week and month views are built only
	 * from the database; the day view may also ask the mat for yesterday's log.
	 */
	public boolean fetchHistoryLog(Date date, int viewType){
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");

		String str = formatter.format(date.getTime());
		Log.d(TAG, "fetchHistoryLog date:" + str );

		if ( viewType == 1 )
		{

			clearSleepingLogData();
			clearMovingLogData();
			clearNotSleepingLogData();

			// A difference of 1 is treated as yesterday and requested from the mat. The chart is
			// still drawn at once from the database, and receiveCommandActivityLog redraws it when
			// the reply has been merged.
			int dayDiff = CalUtil.dayDifferent( date );
			Log.e("request", dayDiff + "" );

			switch ( dayDiff )
			{
				case 0:
				case -1:
					break;
				default:
				{
					Log.e("request-", dayDiff + "" );
					if ( dayDiff == 1 )
					{
						setHistoryLogSelectDate( AppContext.HISTORYLOGDATE.YESTERDAY );
						fetchHistoryLog( getHistoryLogSelectDate() );
					}
				}
			}

			List<SleepLog> slList = this.getDataFromDbByRange(date, date);
			slList = removeFutureRecord(slList);
			Calendar cal = Calendar.getInstance();
			cal.setTime( date );
			updateDailyChartArray(slList, cal );

		}
		else if ( viewType == 2 )
		{
			clearWeeklySleepingLogData();

			// Find the Sunday of the week
			Calendar beginOnSunday = CalUtil.getCalendarRoundToDate(date);
			// Calendar numbers Sunday as 1, so stepping back DAY_OF_WEEK - 1 days reaches Sunday.
			// For a Wednesday, which is 4, that is 3 days back.
			beginOnSunday.add(Calendar.DATE, -(beginOnSunday.get(Calendar.DAY_OF_WEEK)-1) );

			for ( int i = 0; i < 7; i++ )
			{
				int totalSleepDayTimeDay = 0;
				int totalSleepNightTimeDay = 0;
				// Days that are not before CalUtil.getToday() get a 0,0 entry, so the week always
				// has seven entries.
				if ( beginOnSunday.before(CalUtil.getToday()))
				{
					List<SleepLog> slList = this.getDataFromDbByRange(beginOnSunday.getTime(), beginOnSunday.getTime());
					for (SleepLog sl : removeFutureRecord(slList))
					{
						if (LOGTYPE.values()[sl.babyStatus] == AppContext.LOGTYPE.LOGTYPE_SLEEPING)
						{
							Calendar dayStart = CalUtil.getCalendarByMinute(sl.startTime, daytimeStartMins);
							Calendar dayEnd = CalUtil.getCalendarByMinute(sl.startTime, daytimeEndMins);

							long[] dayNight = CalUtil.getDayNightinMin(sl.startTime, sl.endTime, dayStart, dayEnd);
							totalSleepDayTimeDay += (int) dayNight[0] / 60000;
							totalSleepNightTimeDay += (int) dayNight[1] / 60000;
						}
					}
					addWeeklySleepingLogData(totalSleepDayTimeDay, totalSleepNightTimeDay);
				}
				else
				{
					addWeeklySleepingLogData( 0, 0 );
				}
				beginOnSunday.add(Calendar.DATE, 1 );
			}

			sendBroadcastToUpdateHistoryLog();
		}
		else if ( viewType == 3 )
		{
			clearMonthlySleepingLogData();

			// get the first day of the month
			Calendar beginOnFirst = CalUtil.getCalendarRoundToDate(date);
			beginOnFirst.set(Calendar.DAY_OF_MONTH, 1     );
			// getDayInMonth takes a 1-based month, hence the + 1. A 30-day month gets 30 entries,
			// days not before today getting 0,0.
			int dayInMonth = CalUtil.getDayInMonth(beginOnFirst.get(Calendar.YEAR), beginOnFirst.get(Calendar.MONTH) + 1);

			for ( int i = 0; i < dayInMonth; i++ )
			{
				int totalSleepDayTimeDay = 0;
				int totalSleepNightTimeDay = 0;
				if ( beginOnFirst.before(CalUtil.getToday()))
				{
					List<SleepLog> slList = this.getDataFromDbByRange(beginOnFirst.getTime(), beginOnFirst.getTime());
					for (SleepLog sl : removeFutureRecord(slList))
					{
						if (LOGTYPE.values()[sl.babyStatus] == AppContext.LOGTYPE.LOGTYPE_SLEEPING)
						{
							Calendar dayStart = CalUtil.getCalendarByMinute(sl.startTime, daytimeStartMins);
							Calendar dayEnd = CalUtil.getCalendarByMinute(sl.startTime, daytimeEndMins);

							long[] dayNight = CalUtil.getDayNightinMin(sl.startTime, sl.endTime, dayStart, dayEnd);
							totalSleepDayTimeDay += (int) dayNight[0] / 60000;
							totalSleepNightTimeDay += (int) dayNight[1] / 60000;
						}
					}
					addMonthlySleepingLogData(totalSleepDayTimeDay, totalSleepNightTimeDay);
				}
				else
				{
					addMonthlySleepingLogData( 0, 0 );
				}
				beginOnFirst.add(Calendar.DATE, 1 );
			}

			sendBroadcastToUpdateHistoryLog();
		}

		return true;
	}

	public void clearHistoryLogCache()
	{
		this.clearWeeklySleepingLogData();
		this.clearMonthlySleepingLogData();
		this.clearSleepingLogData();
		this.clearMovingLogData();
		this.clearNotSleepingLogData();
	}

	/**
	 * Read from currentView, not from the isHistoryTabSelected field.
	 */
	public boolean getIsHistoryTabSelected()
	{
		return getInstance().currentView == CurrentView.HISTORY;
	}

	/**
	 * Creates the helper once, through OpenHelperManager with the stored instance, and fills both
	 * DAOs. Every database method dereferences those DAOs without a check, so this must run first,
	 * as onCreate does.
	 */
	private DatabaseHelper getHelper() {

		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(instance, DatabaseHelper.class);

			sleepLogDao = databaseHelper.getSleepLogDao();
			appSettinggDao = databaseHelper.getAppSettingsDao();
		}
		return databaseHelper;
	}

	/**
	 * Merges one day of mat data into the database at one-minute resolution. Minutes are filled in
	 * a fixed order: existing rows, then the mat's moving ranges, then its sleeping ranges. Mat
	 * ranges may overwrite empty or mat-owned minutes but never manual ones, so sleeping wins over
	 * moving and manual entries win over both. The day's rows are then deleted and replaced with
	 * one row per run of equal type and source.
	 */
	public void  mergeLogs( CommandProcessor.ParameterSleepingLog newLog )
	{
		if ( newLog != null )
		{
			Log.e("receive ", "----------------------------- " + newLog.startDateTime );

			if  ( newLog.movingLogDataList != null ) {

				for (int i = 0; i < newLog.movingLogDataList.size(); i++) {
					Log.e("receive ", "mov1" + " -- " + sdf2.format(newLog.movingLogDataList.get(i).startTime) + "::" + sdf2.format(newLog.movingLogDataList.get(i).endTime));
					FileLog.appendLog(sdf2.format(newLog.movingLogDataList.get(i).startTime) + " to " + sdf2.format(newLog.movingLogDataList.get(i).endTime));
				}
			}

			if  ( newLog.sleepingLogDataList != null ) {

				for (int i = 0; i < newLog.sleepingLogDataList.size(); i++) {
					Log.e("receive ", "slp1" + " -- " + sdf2.format(newLog.sleepingLogDataList.get(i).startTime) + "::" + sdf2.format(newLog.sleepingLogDataList.get(i).endTime));
					FileLog.appendLog(sdf2.format(newLog.sleepingLogDataList.get(i).startTime) + " to " + sdf2.format(newLog.sleepingLogDataList.get(i).endTime));
				}
			}

			// Rows are ordered by start, so where stored rows overlap, the later one owns the
			// shared minutes.
			List<SleepLog> existingLog = getDataFromDbByRange(newLog.startDateTime, newLog.startDateTime);

			class MinuteMerge
			{
				public LOGTYPE logType;
				public boolean matRecord;
			}

			// One slot per minute of the day, indexed by minute from midnight. A null slot is a
			// minute that no record covers.
			MinuteMerge [] minMergeArray = new MinuteMerge[1440];

			// put the log data to the array
			for (SleepLog  existingSleepLog : existingLog )
			{
				int recordStartMin = CalUtil.getMinuteOfDay(existingSleepLog.startTime);
				// End minutes are exclusive: a record from 60 to 120 fills slots 60 to 119. A
				// range whose end minute is not after its start, such as one ending on the next
				// day, fills nothing.
				int recordEndMin = CalUtil.getMinuteOfDay(existingSleepLog.endTime) - 1;
				LOGTYPE logType = LOGTYPE.values()[ existingSleepLog.babyStatus ];
				boolean fromMat = existingSleepLog.matRecord;

				for ( int i = recordStartMin; i <= recordEndMin; i++ )
				{
					MinuteMerge mm = new MinuteMerge();
					mm.logType = logType;
					mm.matRecord = fromMat;
					minMergeArray[ i ] = mm;
				}
			}

			if  ( newLog.movingLogDataList != null ) {
				for ( int i = 0; i < newLog.movingLogDataList.size(); i++  )
				{
					CommandProcessor.BabyMovingLogData bm1 = newLog.movingLogDataList.get(i);
					int recordStartMin = CalUtil.getMinuteOfDay(bm1.startTime.getTime());

					int recordEndMin = CalUtil.getMinuteOfDay(bm1.endTime.getTime()) - 1;
					LOGTYPE logType = LOGTYPE.LOGTYPE_MOVING;
					boolean fromMat = true;

					for ( int j = recordStartMin; j <= recordEndMin; j++ )
					{
						// A slot holding a manual record (matRecord false) is kept. This is what
						// stops the mat from overwriting entries the user added.
						if (minMergeArray[ j ] == null || minMergeArray[ j ].matRecord == true  )
						{
							MinuteMerge mm = new MinuteMerge();
							mm.logType = logType;
							mm.matRecord = fromMat;
							minMergeArray[ j ] = mm;
						}
					}
				}
			}

			// Painted after the moving ranges, so a minute the mat reports both ways ends up
			// sleeping.
			if  ( newLog.sleepingLogDataList != null ) {

				for ( int i = 0; i < newLog.sleepingLogDataList.size(); i++  )
				{
					CommandProcessor.BabySleepingLogData bs1 = newLog.sleepingLogDataList.get(i);
					int recordStartMin = CalUtil.getMinuteOfDay(bs1.startTime.getTime());
					int recordEndMin = CalUtil.getMinuteOfDay(bs1.endTime.getTime()) - 1;
					LOGTYPE logType = LOGTYPE.LOGTYPE_SLEEPING;
					boolean fromMat = true;

					for ( int j = recordStartMin; j <= recordEndMin; j++ )
					{
						if (minMergeArray[ j ] == null || minMergeArray[ j ].matRecord == true  )
						{
							MinuteMerge mm = new MinuteMerge();
							mm.logType = logType;
							mm.matRecord = fromMat;
							minMergeArray[ j ] = mm;
						}
					}
				}
			}

			// merge the data into array
			List<SleepLog> mergedSLs = new ArrayList<>();

			boolean recording = false;
			int recordStartTime = 0 ;
			int recordEndTime = 0 ;
			LOGTYPE recordLogType = null;
			boolean recordFromMat = false;

			// Scans for runs of slots with the same type and source. A run closes either at the
			// first slot that differs or at the first empty slot, and that slot's index becomes
			// the exclusive end.
			for ( int i = 0; i < minMergeArray.length; i++ )
			{
				if ( minMergeArray[i] != null )
				{
					if (!recording )
					{
						recordStartTime = i;
						recordLogType = minMergeArray[i].logType;
						recordFromMat = minMergeArray[i].matRecord;
						recording = true;
					}
					else
					{
						recordEndTime = i;

						boolean sameRecord = true;

						if (    minMergeArray[i].logType != recordLogType
								||
								minMergeArray[i].matRecord != recordFromMat
								)
							sameRecord =  false;


						// A change of run closes the old record at minute i and starts the new one
						// at i. For example, sleeping 60–119 followed by moving 120–149 gives rows
						// 60–120 and 120–150.
						if ( sameRecord == false || i == minMergeArray.length - 1 )
						{
							SleepLog mergedSL = new SleepLog();
							mergedSL.startTime = CalUtil.getDateFromMinutes(newLog.startDateTime, recordStartTime).getTime();
							mergedSL.endTime = CalUtil.getDateFromMinutes(newLog.startDateTime, recordEndTime).getTime();
							mergedSL.babyStatus = recordLogType.ordinal();
							mergedSL.matRecord = recordFromMat;
							mergedSLs.add(mergedSL);

							if ( i == minMergeArray.length - 1 )
							{
								recording = false;
								recordStartTime = 0 ;
								recordLogType = null;
								recordFromMat = false;

							}
							else
							{
								recordStartTime = i;
								recordLogType = minMergeArray[i].logType;
								recordFromMat = minMergeArray[i].matRecord;
							}
						}

					}
				}
				else
				{
					// An empty slot ends the open run with that slot's minute as its end.
					recordEndTime = i;
					if ( recording )
					{
						SleepLog mergedSL = new SleepLog();
						mergedSL.startTime = CalUtil.getDateFromMinutes(newLog.startDateTime, recordStartTime).getTime();
						mergedSL.endTime = CalUtil.getDateFromMinutes(newLog.startDateTime, recordEndTime).getTime();
						mergedSL.babyStatus = recordLogType.ordinal();
						mergedSL.matRecord = recordFromMat;

						mergedSLs.add( mergedSL );

						recording = false;
					}

				}
			}

			// The delete also removes manual rows of the day. They survive because they were
			// painted into the array first and are written back with the merged runs. Worked
			// through: a manual sleep 60–120 with mat sleep 30–90 and moving 100–150 becomes mat
			// sleep 30–60, manual sleep 60–120 and mat moving 120–150.
			deleteDataFromDbByDay( newLog.startDateTime );
			for ( SleepLog record : mergedSLs )
			{
				if ( validateSaveLogParam(new Date(record.startTime), new Date(record.endTime)) )
				{
					saveLogDataToDB(new Date(record.startTime), new Date(record.endTime), record.babyStatus, record.matRecord);
				}
			}
		}
		else
		{
			Log.e(TAG, "param == null");
		}
	}

	/**
	 * Runs the same minute array and scan as mergeLogs over the stored rows alone. Overlapping or
	 * touching rows of the same type and source become one row; for example, manual 60–120 and
	 * manual 100–180 become 60–180. A manual and a mat record of the same type stay separate,
	 * because matRecord differs.
	 */
	public void mergeExistingLogs(Date date)
	{

		Log.e("mergeExistingLogs", "mergeExistingLogs");

		List<SleepLog> existingLog = getDataFromDbByRange(date, date);

		class MinuteMerge
		{
			public LOGTYPE logType;
			public boolean matRecord;
		}

		// Same layout as in mergeLogs: index is the minute of the day, null means not covered.
		MinuteMerge [] minMergeArray = new MinuteMerge[1440];

		// put the log data to the array
		for (SleepLog  existingSleepLog : existingLog )
		{
			int recordStartMin = CalUtil.getMinuteOfDay(existingSleepLog.startTime);
			int recordEndMin = CalUtil.getMinuteOfDay(existingSleepLog.endTime) - 1;
			LOGTYPE logType = LOGTYPE.values()[ existingSleepLog.babyStatus ];
			boolean fromMat = existingSleepLog.matRecord;

			for ( int i = recordStartMin; i <= recordEndMin; i++ )
			{
				MinuteMerge mm = new MinuteMerge();
				mm.logType = logType;
				mm.matRecord = fromMat;
				minMergeArray[ i ] = mm;
			}
		}


		// merge the data into array
		List<SleepLog> mergedSLs = new ArrayList<>();

		boolean recording = false;
		int recordStartTime = 0 ;
		int recordEndTime = 0 ;
		LOGTYPE recordLogType = null;
		boolean recordFromMat = false;

		for ( int i = 0; i < minMergeArray.length; i++ )
		{
			if ( minMergeArray[i] != null )
			{
				if (!recording )
				{
					recordStartTime = i;
					recordLogType = minMergeArray[i].logType;
					recordFromMat = minMergeArray[i].matRecord;
					recording = true;
				}
				else
				{
					recordEndTime = i;

					boolean sameRecord = true;

					if (    minMergeArray[i].logType != recordLogType
							||
							minMergeArray[i].matRecord != recordFromMat
							)
						sameRecord =  false;


					if ( sameRecord == false || i == minMergeArray.length - 1 )
					{
						SleepLog mergedSL = new SleepLog();
						mergedSL.startTime = CalUtil.getDateFromMinutes(date, recordStartTime).getTime();
						mergedSL.endTime = CalUtil.getDateFromMinutes(date, recordEndTime).getTime();
						mergedSL.babyStatus = recordLogType.ordinal();
						mergedSL.matRecord = recordFromMat;
						mergedSLs.add(mergedSL);

						if ( i == minMergeArray.length - 1 )
						{
							recording = false;
							recordStartTime = 0 ;
							recordLogType = null;
							recordFromMat = false;

						}
						else
						{
							recordStartTime = i;
							recordLogType = minMergeArray[i].logType;
							recordFromMat = minMergeArray[i].matRecord;
						}
					}

				}
			}
			else
			{
				recordEndTime = i;
				if ( recording )
				{
					SleepLog mergedSL = new SleepLog();
					mergedSL.startTime = CalUtil.getDateFromMinutes( date, recordStartTime).getTime();
					mergedSL.endTime = CalUtil.getDateFromMinutes(date, recordEndTime).getTime();
					mergedSL.babyStatus = recordLogType.ordinal();
					mergedSL.matRecord = recordFromMat;

					mergedSLs.add( mergedSL );

					recording = false;
				}

			}
		}

		// Deletes every row lying wholly inside the day, then writes back the merged runs.
		deleteDataFromDbByDay( date );
		for ( SleepLog record : mergedSLs )
		{
			if ( validateSaveLogParam(new Date(record.startTime), new Date(record.endTime)) )
			{
				saveLogDataToDB(new Date(record.startTime), new Date(record.endTime), record.babyStatus, record.matRecord);
			}
		}
	}

	/**
	 * Validates at once and returns true before anything is written. The save, the merge of the
	 * start day and the invalidate broadcast then run in order on the handler's thread. Only the
	 * day of the start time is re-merged.
	 */
	public boolean SaveManualSleepLogDataToDB(final Date sleepStartTime, final Date sleepEndTime){

		if(validateSaveLogParam(sleepStartTime, sleepEndTime)){
			Log.e("validateSaveLogParam", "true");
			handler.post(new Runnable() {
				@Override
				public void run() {
					saveLogDataToDB(sleepStartTime, sleepEndTime, LOGTYPE.LOGTYPE_SLEEPING.ordinal(), false);

					getInstance().mergeExistingLogs( sleepStartTime );


					sendBroadcastToInvalidateHistoryLogView();


				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Deletes by primary key on the handler's thread. The invalidate broadcast is sent even when
	 * the delete throws.
	 */
	public void deleteDataFromDbById(final long id){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					DeleteBuilder<SleepLog, Long> deleteBuilder = sleepLogDao.deleteBuilder();
					SelectArg idArg = new SelectArg();
					idArg.setValue(id);
					SelectArg matArg = new SelectArg();
					matArg.setValue(false);

					Where<SleepLog, Long> where = deleteBuilder.where();
					where.eq("id", idArg);

					synchronized (AppContext.class) {
						deleteBuilder.delete();
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}

				sendBroadcastToInvalidateHistoryLogView();
			}
		});
	}

	/**
	 * Runs on the caller's thread. It deletes every row whose start and end both lie inside the
	 * day, whatever its type or source; rows crossing midnight are left alone.
	 */
	public void deleteDataFromDbByDay(Date date )
	{
		try {
			Calendar dateStart = CalUtil.getDateStart( date );
			Calendar dateEnd = CalUtil.getDateEnd(date);

			DeleteBuilder<SleepLog, Long> deleteBuilder = sleepLogDao.deleteBuilder();
			SelectArg startArg = new SelectArg();
			startArg.setValue(dateStart.getTimeInMillis());

			SelectArg endArg = new SelectArg();
			endArg.setValue(dateEnd.getTimeInMillis());

			SelectArg matArg = new SelectArg();
			matArg.setValue(true);
			SelectArg statusArg = new SelectArg();
			statusArg.setValue(LOGTYPE.LOGTYPE_SLEEPING.ordinal());

			Where<SleepLog, Long> where = deleteBuilder.where();
			where.and(where.ge("startTime", startArg), where.le("endTime", endArg));


			synchronized (AppContext.class) {
				deleteBuilder.delete();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every sleep-log row, on the handler's thread, under the class lock.
	 */
	public void deleteDataFromDbAll(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					DeleteBuilder<SleepLog, Long> deleteBuilder = sleepLogDao.deleteBuilder();
					synchronized (AppContext.class) {
						deleteBuilder.delete();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}












	/**
	 * Only the first row is used. With no rows, createDefault inserts one and updateAppSettings
	 * writes it again. This needs appSettinggDao from getHelper.
	 */
	public void getAppSettings() {
		List<AppSettings> appSettingList = appSettinggDao.queryForAll();
		if (appSettingList.size() > 0) {
			appSettings = appSettingList.get(0);
		} else {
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
	 * Inserts the row through the DAO before returning it. A birthday of 0 makes the getter show
	 * the current date, and a null temperature format makes onCreate choose one from the locale.
	 * The alarm type and sound defaults are read from the static fields as they stand when this
	 * runs.
	 */
	public AppSettings createDefault() {

		AppSettings appSettings = new AppSettings();
		appSettings.lastConnectedDeviceMac = null;
		appSettings.activeTimestamp = new Date().getTime();
		appSettings.babyInfoName = (String) getText(R.string.setting_list_babyinfo_name_long);
		appSettings.babyBirthday = 0L;
		appSettings.dayStartMin = 8 * 60;
		appSettings.dayEndMin = 20 * 60;

		appSettings.lastConnectDeviceVersion = 0;
		appSettings.feedingSwitch = false;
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

	/**
	 * Writes the whole row on the caller's thread. Every preference setter ends here.
	 */
	public void updateAppSettings() {
		appSettinggDao.update(appSettings);
	}

	/**
	 * Rejects null times or a start after the end. Equal times pass.
	 */
	private boolean validateSaveLogParam(Date sleepStartTime, Date sleepEndTime) {
		if (null == sleepStartTime || null == sleepEndTime
				|| sleepStartTime.after(sleepEndTime)) {
			Log.e(TAG, "param invalid");
			return false;
		}
		return true;
	}

	/**
	 * Both times are rounded to the minute by CalUtil before saving. The row is inserted under the
	 * class lock shared with the other database calls.
	 */
	public void saveLogDataToDB(Date sleepStartTime, Date sleepEndTime,
			int status, boolean fromMat) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(sleepStartTime);

		SleepLog sl = new SleepLog();
		sl.startTime = CalUtil.getCalendarRoundToMinute(sleepStartTime)
				.getTimeInMillis();
		sl.endTime = CalUtil.getCalendarRoundToMinute(sleepEndTime)
				.getTimeInMillis();
		sl.babyStatus = status;
		sl.matRecord = fromMat;

		synchronized (AppContext.class) {
			sleepLogDao.create(sl);
		}
		return;
	}

	/**
	 * Returns rows lying wholly between the start of startDate and the end of endDate, ordered by
	 * start time. A row that crosses midnight belongs to neither day. Returns null when the query
	 * throws SQLException.
	 */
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
			synchronized (AppContext.class) {
				list = sleepLogDao.query(preparedQuery);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public synchronized void reconnectLinkWithProgressBar() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RECONNECT_WITH_PROGRESSBAR);
		sendBroadcast(intent);
	}

	public synchronized void reconnectLinkBackground() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RECONNECT_BACKGROUND);
		sendBroadcast(intent);
	}

	/**
	 * Looks up fetchUuidsWithSdp by reflection and calls it. Any failure is only logged. The
	 * platform reports the fetched UUIDs later, in an ACTION_UUID broadcast.
	 */
	public void startFetchUuids(BluetoothDevice bluetoothDevice) {
		Log.d(TAG, "startFetchUuids");
		// fetchUuidsWithSdp is looked up by reflection
		Class cl = null;
		try {
			cl = Class.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException ee) {
			Log.e(TAG, "android.bluetooth.BluetoothDevice not found.");
		}

		if (cl != null) {
			Method getUuidsMethod = null;
			Class[] param = {};

			try {
				getUuidsMethod = cl.getMethod("fetchUuidsWithSdp", param);
			} catch (NoSuchMethodException ee) {
				Log.e(TAG, "fetchUuidsWithSdp not found.");
			}

			if (getUuidsMethod != null) {
				Object[] args = {};
				try {
					getUuidsMethod.invoke(bluetoothDevice, args);
				} catch (Exception inve) {
					Log.e(TAG, "Failed to invoke fetchUuidsWithSdp method.");
				}
			}
		}
	}

	/*
	 * true if the device has cached UUIDs; sets mat version 11 when the mat UUID is among them
	 */
	public boolean getUuidFromCache(BluetoothDevice bluetoothDevice) {
		Log.d(TAG, "getUuidFromCache");
		if (bluetoothDevice == null)
			return false;
		// getUuids is looked up by reflection
		Class cl = null;
		try {
			cl = Class.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException ee) {
			Log.e(TAG, "android.bluetooth.BluetoothDevice not found.");
			return false;
		}

		if (cl != null) {
			Method getUuidsMethod = null;
			Class[] param = {};
	
			try {
				getUuidsMethod = cl.getMethod("getUuids", param);
			} catch (NoSuchMethodException ee) {
				Log.e(TAG, "method getUuids not found.");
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
					// Reached when the cache holds UUIDs but none is the mat's. So true does not
					// by itself mean a version-11 mat, and mMatVersion keeps its old value.
					return true;
				} catch (Exception inve) {
					Log.e(TAG, "Failed to invoke getUuids method.");
					return false;
				}
			}
		}
		return false;
	}


	public void setDeviceController(DeviceController control) {
		this.deviceController = control;
	}

	/**
	 * Returns false when no device controller is set.
	 */
	public boolean checkA2dpConnected(String deviceMac) {
		if (this.deviceController != null)
			return this.deviceController.checkA2dpConnected(deviceMac);

		return false;
	}

	/**
	 * Does nothing when no device controller is set.
	 */
	public void connectSpp(String deviceMac, int retryTimes) {
		if (this.deviceController != null)
			this.deviceController.connectToServer(deviceMac, 1, retryTimes);
	}

	/**
	 * Returns false only when the controller already reports A2DP connected; the status is then
	 * marked connected. Otherwise a version-11 mat, or any mat on API level 11 and above, is asked
	 * by command, and below level 11 the controller connects directly. It returns true even if the
	 * command was dropped.
	 */
	public boolean connectA2dp(String deviceMac, int retryTimes) {
		if (this.deviceController != null) {
			if (this.deviceController.checkA2dpConnected(deviceMac) == true) {
				SystemStatus temp = this.getSystemState();
				temp.isA2dpConnected = true;
				this.setSystemState(temp);
				Log.d(TAG, "A2DP connected before!");
				return false;
			}
		}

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

		return true;
	}

	/**
	 * For mats whose version is not 11, the controller disconnects the stored address, and on API
	 * level 11 and above the mat is also told by command.
	 */
	public void disConnectA2dp() {
		if (mMatVersion == 11) {
			sendCommandA2dpDisconnectRequest();
		} else {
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

	/**
	 * True when the top activity of the most recent task belongs to another package. An empty task
	 * list gives false.
	 */
	public synchronized boolean isApplicationSentToBackground(
			final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * null is stored as NONE_ALARM, so lastAlarmType is never null from here.
	 */
	public void setLastAlarmType(AlarmType alarmtype) {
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
		case INTENT_TYPE_ABNORMAL_ALARM_VALUE:
			type = AlarmType.ABNORMAL_ALARM;
			break;
		case INTENT_TYPE_ABSENSE_ALARM_VALUE:
			type = AlarmType.ABSENSE_ALARM;
			break;
		case INTENT_TYPE_WAKEUP_ALARM_VALUE:
			type = AlarmType.WAKEUP_ALARM;
			break;
		case INTENT_TYPE_TOGGLE_ALARM_VALUE:
			type = AlarmType.TOGGLE_ALARM;
			break;
		case INTENT_TYPE_APNEA_ALARM_VALUE:
			type = AlarmType.APNEA_ALARM;
			break;
		case INTENT_TYPE_FEEDING_ALARM_VALUE:
			type = AlarmType.FEEDING_ALARM;
			break;
		case INTENT_TYPE_LINKLOST_ALARM_VALUE:
			type = AlarmType.LINKLOST_ALARM;
			break;
		case INTENT_TYPE_ERROR_ALARM_VALUE:
			type = AlarmType.ERROR_ALARM;
			break;
		case INTENT_TYPE_BATTERYLOW_ALARM_VALUE:
			type = AlarmType.BATTERYLOW_ALARM;
			break;
		// Values without a case here, among them 0, 8 and 11, map to NONE_ALARM.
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
		int intentAlarmType;
		switch (alarmType) {
		case ABNORMAL_ALARM:
			intentAlarmType = INTENT_TYPE_ABNORMAL_ALARM_VALUE;
			break;
		case ABSENSE_ALARM:
			intentAlarmType = INTENT_TYPE_ABSENSE_ALARM_VALUE;
			break;
		case WAKEUP_ALARM:
			intentAlarmType = INTENT_TYPE_WAKEUP_ALARM_VALUE;
			break;
		case TOGGLE_ALARM:
			intentAlarmType = INTENT_TYPE_TOGGLE_ALARM_VALUE;
			break;
		case APNEA_ALARM:
			intentAlarmType = INTENT_TYPE_APNEA_ALARM_VALUE;
			break;
		case FEEDING_ALARM:
			intentAlarmType = INTENT_TYPE_FEEDING_ALARM_VALUE;
			break;
		case LINKLOST_ALARM:
			intentAlarmType = INTENT_TYPE_LINKLOST_ALARM_VALUE;
			break;
		case BATTERYLOW_ALARM:
			intentAlarmType = INTENT_TYPE_BATTERYLOW_ALARM_VALUE;
			break;
		case ERROR_ALARM:
			intentAlarmType = INTENT_TYPE_ERROR_ALARM_VALUE;
			break;
		case NONE_ALARM:
			intentAlarmType = INTENT_TYPE_NONE_VALUE;
			break;
		// APPS_ABNORMAL_TERMINATED_ALARM and BATTERYLOW_ALARM_NOTIFICATION end up here as 0. So
		// only nine alarm types survive a round trip through both methods.
		default:
			intentAlarmType = INTENT_TYPE_NONE_VALUE;
			break;
		}
		return intentAlarmType;
	}

	public void setQueueingAlarmIntentType(int alarmIntentType) {
		if (alarmIntentType == INTENT_TYPE_NONE_VALUE) {
			queueingAlarmIntent = INTENT_TYPE_NONE_VALUE;
		} else {
			queueingAlarmIntent = alarmIntentType;
		}
	}

	public int getQueueingAlarmIntentType() {
		return queueingAlarmIntent;
	}

	public void setSendingAlarmIntentType(int alarmIntentType) {
		if (alarmIntentType == INTENT_TYPE_NONE_VALUE) {
			sendingAlarmIntent = INTENT_TYPE_NONE_VALUE;
		} else {
			sendingAlarmIntent = alarmIntentType;
		}
	}

	public int getSendingAlarmIntentType() {
		return sendingAlarmIntent;
	}

	/**
	 * True only when the last played alarm was a toggle alarm.
	 */
	public boolean isToggleStatus() {
		return ((lastAlarmType != null) && (lastAlarmType == AlarmType.TOGGLE_ALARM)) ? true
				: false;
	}

	/*
	 * reopen mat alarm if condition is true
	 */
	public boolean isNeedReCreateAlarm(CommandProcessor.ParameterBabyStatus babyStatus) {
		// Called by setBabyState when the same status string repeats. It answers true when the mat
		// still reports apnea, wakeup, absence or an abnormal rate, no dialog is showing and the
		// user has not cleared the alarm. One of those four alarms still playing is stopped first.
		// A pending sendingAlarmIntent is consumed instead: it is reset to 0 and false is
		// returned.
		boolean ret = false;
		if (babyStatus.isStatus == false)
			return ret;

		if (isAlarmDialogShown == false
				&& isAlarmClearedByUser == false
				&& (babyStatus.isApnea || babyStatus.isWakeup || babyStatus.isAbsence || babyStatus.isBearthRateAbnormal))
		{
			if(isApneaAlarmPlaying || isWakeupAlarmPlaying || isAbsenceAlarmPlaying || isAbnormalAlarmPlaying) {
				stopAlarm();
			}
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
		// True when the user already cleared an alarm, the mat still reports that same condition
		// as lastAlarmType, and the matching sound is no longer playing. setBabyState then sends
		// the clear command again.
		boolean ret = false;
		if (babyStatus.isStatus == false)
			return ret;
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

    
    


    
    /************************************************************************
    * Check if a new alarm is ignorable by active alarm status. true means
    * the alarm should be ignore.
    *************************************************************************/   
    public boolean isIgnoreAlarm(AlarmType newAlarm) {
        boolean ret = false;
        switch (newAlarm) {
            // A feeding reminder is dropped while any of the seven other alarms is playing:
            // wakeup, apnea, absence, abnormal, toggle, link lost or error.
            case FEEDING_ALARM:
                if (isWakeupAlarmPlaying == true) {
                    ret = true;
                }
                if (isApneaAlarmPlaying == true) {
                    ret = true;
                }
                if (isAbsenceAlarmPlaying == true) {
                    ret = true;
                }
                if (isAbnormalAlarmPlaying == true) {
                    ret = true;
                }
                if (isToggleAlarmPlaying == true) {
                    ret = true;
                }
                if (isLinkLostAlarmPlaying == true) {
                    ret = true;
                }
                 if (isErrorAlarmPlaying == true) {
                    ret = true;
                 } 
                    
                break;

            case ABNORMAL_ALARM:
                // && binds tighter than ||, so the alarm plays when (rapid is enabled and rate >=
                // 60) or (slow is enabled and rate <= 30). With only rapid enabled, 64 plays and
                // 45 is ignored. An abnormal alarm that is already playing wins over both.
                if (getSystemState().isAbnomalRapidAlarmEnable && 
                    (getBabyState().breathRate >= BREATH_RAPID_ALART_VALUE_DEFAULT) || 
                    getSystemState().isAbnomalSlowAlarmEnable && 
                    (getBabyState().breathRate <= BREATH_SLOW_ALART_VALUE_DEFAULT)) {
                    // play alarm
                    ret = false;
                } else {
                    // ignore
                    ret = true;
                    Log.d(TAG, "IgnoreAlarm: isAbnomalRapidAlarmEnable:" + getSystemState().isAbnomalRapidAlarmEnable + " getSystemState().isAbnomalSlowAlarmEnable: " + getSystemState().isAbnomalSlowAlarmEnable + " Br:" + (int) getBabyState().breathRate);
                }
                if (isAbnormalAlarmPlaying == true) {
                    ret = true;
                    Log.d(TAG, "IgnoreAlarm: isAbnormalAlarmPlaying");
                }
                break;

            case ABSENSE_ALARM:
                // Ignored when the mat's absence alarm is disabled or one is already playing.
                if (getSystemState().isAbsenseAlarmEnable == false) {
                    ret = true; // ignore when the alarm is turned off
                }
                if (isAbsenceAlarmPlaying == true) {
                    ret = true;
                }
                break;

            case APNEA_ALARM:
                if (isApneaAlarmPlaying == true) {
                    ret = true;
                }
                break;

            case TOGGLE_ALARM:
                if (isToggleAlarmPlaying == true) {
                    ret = true;
                }
                break;

            // Ignored when disabled, already playing, or while music is streaming.
            case WAKEUP_ALARM:
                // if (alarm condition is not turned on)
                if (getSystemState().isWakeupAlarmEnable == false) {
                    ret = true; // ignore when the alarm is turned off
                }
                if (isWakeupAlarmPlaying == true) {
                    ret = true; // ignore while the wakeup alarm
                                // is playing.
                }
                if (getSystemState().isMusicStreaming == true) {
                    ret = true; // stop when music is playing.
                }
                break;
            // Ignored while any alarm other than feeding or battery is playing, or while
            // monitoring is stopped.
            case LINKLOST_ALARM:
                if (isLinkLostAlarmPlaying == true || isWakeupAlarmPlaying == true || isAbsenceAlarmPlaying == true || isAbnormalAlarmPlaying == true || isApneaAlarmPlaying == true || isToggleAlarmPlaying == true || isErrorAlarmPlaying == true) {
                    ret = true;
                }
                if (getSystemState().isStopMonitoring == true) {
                    ret = true;// stop when monitoring is turned off
                }
                
                break;
            case ERROR_ALARM:
                if (isErrorAlarmPlaying == true) {
                    ret = true;
                }
                
                break;
            // Checks all nine playing flags. When none is set it falls into the notification case,
            // which repeats the same test and leaves the result false.
            case BATTERYLOW_ALARM:         
                if ( (isWakeupAlarmPlaying == true) || 
                      (isApneaAlarmPlaying == true) || 
                      (isAbsenceAlarmPlaying == true) || 
                      (isAbnormalAlarmPlaying == true) || 
                      (isToggleAlarmPlaying == true) ||                       
                      (isFeedingAlarmPlaying == true) || 
                      (isLinkLostAlarmPlaying == true) ||
                      (isErrorAlarmPlaying == true) ||
                      (isBatteryLowAlarmPlaying == true) ) {
                    ret = true;
                    break;
                }
                //no break here
            case BATTERYLOW_ALARM_NOTIFICATION:
                if ( (isWakeupAlarmPlaying == true) || 
                       (isApneaAlarmPlaying == true) || 
                       (isAbsenceAlarmPlaying == true) || 
                       (isAbnormalAlarmPlaying == true) ||                        
                       (isToggleAlarmPlaying == true) ||                       
                       (isFeedingAlarmPlaying == true) || 
                       (isLinkLostAlarmPlaying == true) ||
                       (isErrorAlarmPlaying == true) ||
                       (isBatteryLowAlarmPlaying == true) ) {
                    ret = true;
                }
                break;
            // These two have no conditions and are never ignored.
            case APPS_ABNORMAL_TERMINATED_ALARM:
                break;
            default:
                break;
        }
        
        return ret;
    }

    /**
     * Returns without playing while another playAlarm or stopAlarm is in progress; the dropped
     * request is only logged. prvPlayAlarm runs on the calling thread before the guard is cleared.
     */
    public void playAlarm(AlarmType alarmTypeIn) {
        if ((stopingAlarm == false) && (openingAlarm == false)) {
            // continue our work
            synchronized(this) {
                openingAlarm = true;
            }
        }
        else {
            Log.i(TAG, "stoppingAlarm "+stopingAlarm+" openingAlarm "+openingAlarm);
            return;
        }
        
        prvPlayAlarm(alarmTypeIn);
        
        synchronized(this) {
            openingAlarm = false;
        }
    }
  
    
    /**
     * Stops vibration first, then the ringtone. Each stop clears all playing flags, but only if it
     * had something to stop.
     */
    public void stopAlarm() {
        if ((stopingAlarm == false) && (openingAlarm == false)) {
            // continue our work
            synchronized(this) {
                stopingAlarm = true;
            }
        }
        else {
            Log.i(TAG, "stoppingAlarm "+stopingAlarm+" openingAlarm "+openingAlarm);
            return;
        }
        
        stopViberator();
        stopRingtone();
        
        synchronized(this) {
            stopingAlarm = false;
        }
    }
    
    /**
     * Static, and separate from isBatteryLowAlarmPlaying. clearAlarm does not reset it.
     */
    public void setBatteryLowAlarmShown(boolean flag) {
        isBatteryLowAlarmShown = flag;
        Log.e("ALARMB-set","isBatteryLowAlarmShown:"+isBatteryLowAlarmShown);
    }
    
    public boolean isBatteryLowAlarmShown()
    {
        Log.e("ALARMB-get","isBatteryLowAlarmShown:"+isBatteryLowAlarmShown);
        return isBatteryLowAlarmShown;        
    }
    
    public boolean isAlarmBeeBeeDialogShown() {
        return isAlarmDialogShown;
    }
    
    public void setAlarmBeeBeeDialogShown(boolean flag) {
        synchronized(this) {
            isAlarmDialogShown = flag;
        }
    }
    
    /**
     * Picks the sound, playing flag and lastAlarmType for the alarm type, then plays it in the
     * user's mode for an hour unless stopped sooner. Feeding and battery alarms do not change
     * lastAlarmType. Unknown types, NONE_ALARM included, return before anything happens.
     */
    private void prvPlayAlarm(AlarmType alarmTypeIn) {
        Uri alert = null;
        int alarmRingtoneWay = getPreferenceAlarmRingtoneType();
        long alarmTimeDuration = 60*60*1000;
        
        switch (alarmTypeIn) {
            case LINKLOST_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                isLinkLostAlarmPlaying = true;
                lastAlarmType = AlarmType.LINKLOST_ALARM;
                break;
            case WAKEUP_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                isWakeupAlarmPlaying = true;
                lastAlarmType = AlarmType.WAKEUP_ALARM;
                break;

            case ABSENSE_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                isAbsenceAlarmPlaying = true;
                lastAlarmType = AlarmType.ABSENSE_ALARM;
                break;

            case ABNORMAL_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                isAbnormalAlarmPlaying = true;
                lastAlarmType = AlarmType.ABNORMAL_ALARM;
                break;

            case APNEA_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // Apnea always uses mode 3, vibration and sound, whatever the preference says.
                alarmRingtoneWay = 3;
                isApneaAlarmPlaying = true;
                lastAlarmType = AlarmType.APNEA_ALARM;
                break;
                
            case ERROR_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                isErrorAlarmPlaying = true;
                lastAlarmType = AlarmType.ERROR_ALARM;
                break;
                
            case TOGGLE_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                isToggleAlarmPlaying = true;
                lastAlarmType = AlarmType.TOGGLE_ALARM;
                break;

            case FEEDING_ALARM:
                // The user's chosen ringtone, or null when none is stored. null falls through to
                // the default-sound chain below.
                alert = getPreferenceRongtone();
                isFeedingAlarmPlaying = true;
                Log.i(TAG, "prvPlayAlarm isFeedingAlarmPlaying = true;");
                break;
                
            case BATTERYLOW_ALARM:         
                alert = Uri.parse("android.resource://"
                        + getPackageName() +"/"+ R.raw.batterylow);
                isBatteryLowAlarmPlaying = true;
                // Battery alarms use mode 2, sound only. The notification variant stops after 2400
                // ms and sets no playing flag.
                alarmRingtoneWay = 2;
                break;
                
            case BATTERYLOW_ALARM_NOTIFICATION:
                alert = Uri.parse("android.resource://"
                        + getPackageName() +"/"+ R.raw.batterylow);
                alarmRingtoneWay = 2;
                alarmTimeDuration = 2400L;                
                break;
                
            case APPS_ABNORMAL_TERMINATED_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                break;

            default:
                return;
        }
        // Tries the default alarm sound, then the notification sound, then the ringtone.
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if(alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        
        // For alarms other than feeding, link-lost and the two battery ones, music streaming is
        // marked off while A2DP is connected. That keeps the wakeup rule in isIgnoreAlarm from
        // seeing music.
        if(alarmTypeIn != AlarmType.FEEDING_ALARM && alarmTypeIn != AlarmType.LINKLOST_ALARM 
                && alarmTypeIn != AlarmType.BATTERYLOW_ALARM 
                && alarmTypeIn != AlarmType.BATTERYLOW_ALARM_NOTIFICATION) {
            SystemStatus statusTemp = getInstance().getSystemState();
            // clear the music streaming state while the alarm plays over a2dp
            if (statusTemp != null) {
                if (statusTemp.isA2dpConnected == true) {
                    if (statusTemp.isMusicStreaming == true) {
                        statusTemp.isMusicStreaming = false;
                        setSystemState(statusTemp);
                    }
                }
            }
        }

        // Every alarm except apnea mutes the mat's speaker. Apnea unmutes it. Both are subject to
        // the version check in sendCommandMuteSpeaker.
        if (alarmTypeIn != AlarmType.APNEA_ALARM) {
        sendCommandMuteSpeaker(true);     
        }
        else {
            sendCommandMuteSpeaker(false); // unmute when play apnea alarm
        }
        // The scheduled stop runs on handler after alarmTimeDuration, 3,600,000 ms by default. A
        // mode value other than 1, 2 or 3 plays nothing.
        switch(alarmRingtoneWay) {
            case 1:
                // vibration:
                playVibrator();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopViberator();
                    }
                }, alarmTimeDuration);  
                break;
            case 2:
                // ringtone.
                playRingtones(alert, alarmTypeIn);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRingtone();
                    }
                }, alarmTimeDuration);
                break;
            case 3:
                // both
                playVibrator();
                playRingtones(alert, alarmTypeIn);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopViberator();
                        stopRingtone();
                    }
                }, alarmTimeDuration);     
                break;
        }
    }

    private void playVibrator()
    {
        if (vt != null) {
            stopViberator();
        }
        vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate(pattern, 1) starts with a 1000 ms pause, then runs 2000 on, 2000 off, 1000 on,
        // 2000 off and 3000 on. It then loops from index 1, so the opening pause is not repeated.
        long[] patter ={1000,2000,2000,1000,2000,3000};
        if (vt != null)
            vt.vibrate(patter,1);
    }
    
    private void playRingtones(Uri alert, AlarmType alarmType){
        // mMediaPlayer is assigned before any failure return. On an error stopRingtone still finds
        // it, releases it and clears the flags. An earlier alarm's player is released first, so
        // it does not keep sounding out of reach.
        if (mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        try{          
            mMediaPlayer.setDataSource(AppContext.this, alert);
        }catch (IllegalArgumentException e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return;
        }catch (SecurityException e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return;
        }catch (IllegalStateException e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return;
        }catch (IOException e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return;
        }        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With the alarm stream at volume 0 the player stays created but unprepared until
        // stopRingtone releases it. Apnea passes PREF_SOUND_VOLUME_MAX_VALUE instead of the stored
        // preference. The sound loops until stopped.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
        {
            float volume = AppContext.getInstance().getPreferenceSoundValue();
            if (alarmType == AlarmType.APNEA_ALARM) {
                volume = PREF_SOUND_VOLUME_MAX_VALUE;
            }
            mMediaPlayer.setVolume(volume, volume);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.setLooping(true);
            try{
                mMediaPlayer.prepare();
            }catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
                return;
            }catch (IOException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
                return;
            }
            mMediaPlayer.start();
        } 
    }
    
    /**
     * Resets all nine playing flags at once, whichever alarm caused the stop.
     */
    private void clearAlarm() {
        isAbnormalAlarmPlaying = false;
        isAbsenceAlarmPlaying = false;
        isApneaAlarmPlaying = false;
        isWakeupAlarmPlaying = false;
        isFeedingAlarmPlaying = false;
        isToggleAlarmPlaying = false;
        isBatteryLowAlarmPlaying = false;
        isLinkLostAlarmPlaying = false;
        isErrorAlarmPlaying = false;
    }
    /**
     * Flags are cleared only when a vibrator was active.
     */
    private void stopViberator(){
        if (vt!=null){          
            vt.cancel();
            //initial to null to safe
            vt = null;
            clearAlarm();
        }
    }
    /**
     * Stops only a playing player, but always releases it. Flags are cleared whenever a player
     * existed.
     */
    private void stopRingtone(){
        if (mMediaPlayer != null){         
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            clearAlarm();
        }
    }

    /**
     * Schedules a repeating RTC_WAKEUP alarm. A non-positive argument uses the stored interval, so
     * the default 7,200,000 ms fires two hours from now and every two hours after. The same intent
     * with request code 0 means a second call replaces the earlier schedule. The first firing time
     * is saved and the status is marked enabled.
     */
    public void turnOnFeedingReminder(long milliSecond) {
        if ((turnningOnReminder == false) && (turnningOffReminder == false)) {
            synchronized(this) {
                turnningOnReminder = true;
            }            
        }
        else {
            Log.e(TAG, "turnningOnReminder || turnningOffReminder");
            return;
        }
        
        AlarmManager alarms = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        //Intent to the alarm receiver class
        Intent mIntent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
        mIntent.putExtra(INTENT_TYPE_KEY, INTENT_TYPE_FEEDING_ALARM_VALUE);
        mIntent.putExtra(INTENT_FLAG_KEY, INTENT_FLAG_TO_RUN_FRONT_NOTIFICATION_VALUE);
        
        PendingIntent sender = PendingIntent.getService(
                getApplicationContext(), 
                        0, 
                        mIntent, 
                        0);
        
        long firstTime = 0;
        if (milliSecond <= 0) {
            milliSecond = getInstance().getPreferenceFeedingReminderInterval();
        }
        
        firstTime = System.currentTimeMillis();
        // Schedule the alarm!
        alarms.setRepeating(AlarmManager.RTC_WAKEUP,
                firstTime+ milliSecond, milliSecond, sender);
        getInstance().setPreferenceFeedingReminderStartTime(firstTime + milliSecond);
        
        SystemStatus statusTemp = getInstance().getSystemState();
        statusTemp.isFeedingAlarmEnable = true;
        getInstance().setSystemState(statusTemp);
        
        synchronized(this) {
            turnningOnReminder = false;
        }
    }
    /**
     * Rebuilds the same PendingIntent so AlarmManager.cancel finds the one scheduled by
     * turnOnFeedingReminder, then marks the status disabled.
     */
    public void turnOffFeedingReminder() {        
        if ((turnningOnReminder == false) && (turnningOffReminder == false)) {
            synchronized(this) {
                turnningOffReminder = true;
            }            
        }
        else {
            Log.e(TAG, "turnningOnReminder || turnningOffReminder");
            return;
        }
        
        AlarmManager alarms = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        //Intent to the alarm receiver class
        Intent mIntent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
        mIntent.putExtra(INTENT_TYPE_KEY, INTENT_TYPE_FEEDING_ALARM_VALUE);
        mIntent.putExtra(INTENT_FLAG_KEY, INTENT_FLAG_TO_RUN_FRONT_NOTIFICATION_VALUE);
        
        PendingIntent sender = PendingIntent.getService(
                getApplicationContext(), 
                0, 
                mIntent, 
                0);
        alarms.cancel(sender);
        
        Log.e("turnOffFeedingReminder","turnOffFeedingReminder");
      
        SystemStatus statusTemp = getInstance().getSystemState();
        statusTemp.isFeedingAlarmEnable = false;
        getInstance().setSystemState(statusTemp);
        
        synchronized(this) {
            turnningOffReminder = false;
        }
    }
    
    
    
    /**
     * Celsius rounds half away from zero: 36.5 shows 37, -2.5 shows -3 and 36.4 shows 36. The
     * format comes from the status that applicationInitialize filled from the preference, and a
     * format that is neither 1 nor 2 gives "". NULL_VALUE also gives "".
     */
    public String getTemperatureStr() {
        SystemStatus status = getSystemState();
        String ret = "";
        if (status.matTemperature != CommandProcessor.ParameterMatTemperature.NULL_VALUE) {
            // 1: Celsius, 2: Fahrenheit
            if (status.temperatureFormat == TEMPERATURE_FORMAT_TYPE_C) {
                if (status.matTemperature >= 0) {
                    ret = (int)(status.matTemperature + 0.5) + " \u2103";
                }
                else {
                    ret = (int)(status.matTemperature - 0.5) + " \u2103";
                }
            } else if (status.temperatureFormat == TEMPERATURE_FORMAT_TYPE_F) {
                ret = "" + convertTemperatureToF(status.matTemperature) + " \u00B0F";
            }
        } else {
            ret = "";
        }


        return ret;
    }
  
    /**
     * Returns the cache without loading it. It is null until getPreferenceBabyInfoName has run, as
     * applicationInitialize does.
     */
    public String getBabyInfoName() {
        return babyInfoName;
    }
    
    public void setBabyInfoName(String name) {
        setPreferenceBabyInfoName(name);          
    }
    
    public Date getBabyInfoBirthday() {
        return getPreferenceBabyInfoBirthday();
    }
    

    /**
     * Reads the cached birthday field directly, so it returns "" until
     * getPreferenceBabyInfoBirthday has filled it. It also needs currentContext for the plural
     * strings.
     */
    public String getBabyInfoBirthdayStr() {
        //1. up to 100 days: "x days"
        //2. 100 days - 365 days: "xx month xx day"
        //3. > 365 days: "xx year xx month"
        String ret = "";
        if(babyInfoBirthday != null) {
            int day, month, year;
            Calendar babyBd = CalUtil.getCalendarRoundToDate(babyInfoBirthday);
            Calendar now = CalUtil.getCalendarRoundToDate(new Date());
            
            // Both calendars are rounded to the date first, so the difference is in whole days,
            // give or take a daylight-saving hour, which the rounding takes out.
            day = (int)Math.round((double)(now.getTimeInMillis() - babyBd.getTimeInMillis()) / milliSecinDay);
            
            // Zero or negative day counts show "0" with the singular day word.
            if(day <= 100) { //less than 100day
                if(day <= 0) {
                    // less than 1 day
                    ret = 0 + " "  + this.currentContext.getResources().getQuantityString(R.plurals.setting_text_day,1);
                }
                else if(day <= 100) { //1-100 days
                    ret = day + " "  + this.currentContext.getResources().getQuantityString(R.plurals.setting_text_day,day);
                }
            }
            else if (day > 100 && day <= 365) { //months and days
                // Counts calendar months as year * 12 + month, then borrows a month when today's
                // day of the month is earlier than the birth day.
                int babyTot = babyBd.get(Calendar.YEAR) * 12 + babyBd.get(Calendar.MONTH);
                int nowTot = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
                
                int monthBr = nowTot - babyTot;
                int dayBr = 0;
                
                int babyDay = babyBd.get(Calendar.DAY_OF_MONTH);
                int nowDay = now.get(Calendar.DAY_OF_MONTH);
                if (nowDay >= babyDay) {
                    dayBr = nowDay - babyDay;
                }
                else {
                    //minus one month
                    monthBr --;
                    //days = pre months days + now days
                    Calendar previouseMonth = CalUtil.getCalendarRoundToDate(now.getTime());
                    previouseMonth.add(Calendar.MONTH, -1);
                    int totalDayPreviousMonth = CalUtil.getDayInMonth(previouseMonth.get(Calendar.YEAR), 
                            previouseMonth.get(Calendar.MONTH) + 1);
                    // Borrowed days use the length of the month before this one. Born Mar 20, on
                    // Jul 10: 4 months becomes 3, then 30 - 20 + 10 = 20, giving "3 months 20
                    // days".
                    dayBr = totalDayPreviousMonth - babyDay + nowDay;
                }
                
                // A span of exactly 365 days from one day of the month to the same day twelve
                // months later shows "1 year" rather than "12 months".
                if (monthBr == 12 && dayBr == 0) {
                    // make it 1 year 
                    ret = "1"  + " " + this.currentContext.getResources().getQuantityString(R.plurals.setting_text_year,1);
                }
                else {
                    ret = monthBr + " ";
                    if(monthBr <= 0) {
                        ret +=  this.currentContext.getResources().getQuantityString(R.plurals.setting_text_month,1);
                    }else {
                        ret +=  this.currentContext.getResources().getQuantityString(R.plurals.setting_text_month,monthBr);
                    }
                    if(dayBr > 0) {
                        ret = ret + " " + dayBr + " ";
                        ret +=  this.currentContext.getResources().getQuantityString(R.plurals.setting_text_day,dayBr);
                    }
                }
            }
            else {//> 365; year and months
                
                // Over 365 days, only years and months are shown. Born on the 20th with today the
                // 10th and 26 calendar months between them, the borrow gives 25, shown as 2 years
                // 1 month.
                int babyTot = babyBd.get(Calendar.YEAR) * 12 + babyBd.get(Calendar.MONTH);
                int nowTot = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
                
                int monthBr = nowTot - babyTot;
                
                int babyDay = babyBd.get(Calendar.DAY_OF_MONTH);
                int nowDay = now.get(Calendar.DAY_OF_MONTH);
                if (nowDay < babyDay) {
                    //minus one month
                    monthBr --;
                }

                year = monthBr / 12;
                month = monthBr % 12;
                
                ret = year + " ";
                if(year <= 0) {
                    ret +=  this.currentContext.getResources().getQuantityString(R.plurals.setting_text_year,1);
                }
                else {
                    ret +=  this.currentContext.getResources().getQuantityString(R.plurals.setting_text_year,year);
                }
                if(month > 0) {
                    ret = ret + " " + month + " ";
                    ret +=  this.currentContext.getResources().getQuantityString(R.plurals.setting_text_month,month);
                }
            }
        }
        return ret;
        
    }
  
    
    public void setBabyInfoBirthday(Date in_date) {
         if (in_date != null) {
             setPreferenceBabyInfoBirthday(in_date);
         }
    }

    /**
     * Rounds half away from zero. 37 °C is 98.6 and shows 99; -41 °C is -41.8 and shows -42.
     */
    public int convertTemperatureToF(double temperatureC) {
        double temp = ((9.0 * temperatureC) / 5.0) + 32;
        int temperatureF;
        if (temp >= 0) {
            temperatureF = (int)(temp + 0.5);
        } else {
            temperatureF = (int)(temp - 0.5);
        }
        return temperatureF;
    }

	
	
	
	
	
	

	
	/**
	 * Values match the viewType argument of fetchHistoryLog(Date, int): 1 day, 2 week, 3 month.
	 */
	public class HISTORYLOG_VIEWMODE
	{
		public static final int NONE = 0;
		public static final int DAY = 1;
		public static final int WEEK = 2;
		public static final int MONTH = 3;
	}
	
	/**
	 * Multiplies by the display density and rounds to the nearest pixel. 15 dip at density 1.5 is
	 * 22.5 and becomes 23.
	 */
	public int getTextSizePixels(double dip){
		float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5);
	}
	
	public void sendBroadcastToStopMonitoring(){
		Intent intent = new Intent();
		intent.setAction(ACTION_STOP_MONITORING);
		sendBroadcast(intent);
	}
	
	/**
	 * setMatMcuVersion sends this when the mat's firmware fails its check.
	 */
	public void sendQuitApp(){
		Intent intent = new Intent();
		intent.setAction(QUIT_APP);
		sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Sorted by start time through a raw Comparable. compareTo casts its argument, so comparing
	 * with any other type throws ClassCastException. idInDatebase -1 marks gap rows computed in
	 * getSleepingActivityDetailsDaily.
	 */
	public class HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS implements Comparable{
		public long idInDatebase = -1;
		public int babyState = LOGTYPE.LOGTYPE_NOTSLEEPING.ordinal();
		public Date startTime;
		public Date endTime;
		public boolean isLogFromMat = false;
		
		/**
		 * Clones both dates, so the copy and the source do not share Date objects. obj and both of
		 * its dates must be non-null.
		 */
		public void setData(HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS obj){
			idInDatebase = obj.idInDatebase;
			startTime = (Date)obj.startTime.clone();
			endTime = (Date)obj.endTime.clone();
			babyState = obj.babyState;
			isLogFromMat = obj.isLogFromMat;
		}
		
		@Override
		public int compareTo(Object another) {
			HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS temp = (HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS)another;
			return startTime.compareTo(temp.startTime);
			
		}
	}
	
	
	/**
	 * typeId defaults to 0 and titleStr to "" when the empty constructor is used.
	 */
	public static class ACTIVITYLOG_DETAILS_LISTITEM{
		public int typeId = 0;
		public String titleStr = "";
		public ACTIVITYLOG_DETAILS_LISTITEM(int typeId, String titleStr){
			this.typeId = typeId;
			this.titleStr = titleStr;
		}
		public ACTIVITYLOG_DETAILS_LISTITEM(){
			this.titleStr = "";
		}
	}
	
	/**
	 * Builds a 12-hour "hh:mm a" range title. It uses the static instance, so AppContext must
	 * already be created.
	 */
	public static class ACTIVITYLOG_DAILY_DETAILS_LISTITEM extends ACTIVITYLOG_DETAILS_LISTITEM{
		private SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
		public HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS mDetails = null;
		public ACTIVITYLOG_DAILY_DETAILS_LISTITEM(int typeId, HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS details){
			super(typeId, "");
			if(details != null){
				mDetails = details;
				
				// Cases are LOGTYPE ordinals. State 2, not sleeping, is labeled with the absence
				// text, and any other value leaves the title "".
				switch(details.babyState){
				case 0:
					titleStr = formatter.format(details.startTime) + " ~ " + formatter.format(details.endTime) + ", " + instance.getText(R.string.historylog_baby_status_sleeping);	
					break;
				case 1:
					titleStr = formatter.format(details.startTime) + " ~ " + formatter.format(details.endTime) + ", " + instance.getText(R.string.historylog_baby_status_moving);	
					break;
				case 2:
					titleStr = formatter.format(details.startTime) + " ~ " + formatter.format(details.endTime) + ", " + instance.getText(R.string.historylog_baby_status_absence);	
					break;
				}				
			}
		}
	}
	
	/**
	 * Holds the day and night minutes for one row. A null details argument leaves mDetails null.
	 */
	public static class ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM extends ACTIVITYLOG_DETAILS_LISTITEM{
		public HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS mDetails = null;
		public ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(int typeId, HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS details){
			super(typeId, "");
			if(details != null){
				mDetails = details;
			}
		}
	}
			
	/**
	 * Inner, non-static class, so each instance belongs to an AppContext and its copy constructor
	 * can read deviceController.
	 */
	public class SystemStatus {
		
		public static final int SENSITIVITY_LOW = 1;
		public static final int SENSITIVITY_MIDDLE = 2;
		public static final int SENSITIVITY_HIGH = 3;
		
		public static final int MAT_VOLUME_LOW = 1;
		public static final int MAT_VOLUME_MIDDLE = 2;
		public static final int MAT_VOLUME_HIGH = 3;
		
		public static final int ALARMTYPE_VIBRATE = 1;
		public static final int ALARMTYPE_SOUND = 2;
		public static final int ALARMTYPE_VIBRATE_AND_SOUND = 3;
		
		public static final int RSSILEVER_0 = 0;
		public static final int RSSILEVER_1 = 1;
		public static final int RSSILEVER_2 = 2;
		public static final int RSSILEVER_3 = 3;
		public static final int RSSILEVER_4 = 4;
		public static final int RSSILEVER_5 = 5;
		
		public boolean isSppConnected = false;
		public boolean isA2dpConnected = false;
		public boolean isMatBatteryLow = false;
		public boolean isMusicTimerEnable = false;
		public boolean isMusicStreaming = false;
		/**
		 * A fresh status starts at sensitivity 3, while getPreferenceMatSensitivityLevel defaults
		 * to 2.
		 */
		public int sensitivity = 3;
		public int matVolume = MAT_VOLUME_MIDDLE;
		public int soundLevel = 0;		//real time sound level
		public int alarmType = ALARMTYPE_VIBRATE;
		public double matTemperature = CommandProcessor.ParameterMatTemperature.NULL_VALUE;
		public int temperatureFormat = 2;
		public boolean isFeedingAlarmEnable = false;
		public boolean isAbsenseAlarmEnable = false;
		public boolean isWakeupAlarmEnable = false;
		public boolean isAbnomalRapidAlarmEnable = false;
		public boolean isAbnomalSlowAlarmEnable = false;
		public boolean isStopMonitoring = false;
		public CommandProcessor.MATTYPE matType = CommandProcessor.MATTYPE.MAT_TYPE_STANDARD;
		public String matVersion = null;
		public int rssiLever = RSSILEVER_0;
		
		public SystemStatus(){
			
		}
		
		/**
		 * Copies all twenty fields. A null source leaves every field at its default.
		 */
		public SystemStatus(SystemStatus object){
			if(deviceController!=null && deviceController.getState() == 2){
				
			}
			
				if(object!=null){
					isSppConnected = object.isSppConnected;
					isA2dpConnected = object.isA2dpConnected;
					isMatBatteryLow = object.isMatBatteryLow;
					isMusicTimerEnable = object.isMusicTimerEnable;
					isMusicStreaming = object.isMusicStreaming;
					sensitivity = object.sensitivity;
					alarmType = object.alarmType;
					isFeedingAlarmEnable = object.isFeedingAlarmEnable;
					isAbsenseAlarmEnable = object.isAbsenseAlarmEnable;
					isWakeupAlarmEnable = object.isWakeupAlarmEnable;
					isAbnomalRapidAlarmEnable = object.isAbnomalRapidAlarmEnable;
					isAbnomalSlowAlarmEnable = object.isAbnomalSlowAlarmEnable;
					isStopMonitoring = object.isStopMonitoring;
					rssiLever = object.rssiLever;
					matVolume = object.matVolume;
					soundLevel = object.soundLevel;
					matType = object.matType;
					matVersion = object.matVersion;
					matTemperature = object.matTemperature;
					temperatureFormat = object.temperatureFormat;
				}
		}
		
		/**
		 * Compares the same twenty fields the copy constructor copies, with matVersion compared
		 * null-safely. A null argument gives false.
		 */
		public boolean isEqual(SystemStatus object){
			boolean bEqual = false;
			
			if(object!=null){
				if(isSppConnected == object.isSppConnected &&
					isA2dpConnected == object.isA2dpConnected &&
					isMatBatteryLow == object.isMatBatteryLow &&
					isMusicTimerEnable == object.isMusicTimerEnable &&
					isMusicStreaming == object.isMusicStreaming &&
					sensitivity == object.sensitivity &&
					alarmType == object.alarmType &&
					isFeedingAlarmEnable == object.isFeedingAlarmEnable &&
					isAbsenseAlarmEnable == object.isAbsenseAlarmEnable &&
					isWakeupAlarmEnable == object.isWakeupAlarmEnable &&
					isStopMonitoring == object.isStopMonitoring &&
					isAbnomalRapidAlarmEnable == object.isAbnomalRapidAlarmEnable &&
					isAbnomalSlowAlarmEnable == object.isAbnomalSlowAlarmEnable &&
					rssiLever == object.rssiLever &&
					matVolume == object.matVolume &&
					soundLevel == object.soundLevel &&
					matType == object.matType && 
					matTemperature == object.matTemperature && 
					temperatureFormat == object.temperatureFormat){
					
					if(matVersion == null){
						if(object.matVersion == null){
							bEqual = true;
						}
						else{
							bEqual = false;
						}
					}
					else{
						if(matVersion.equals(object.matVersion)){
							bEqual = true;
						}
						else{
							bEqual = false;
						}
					}
				}
			}
			else{
				bEqual = false;
			}
			
	        return bEqual;
	    }
		
		/**
		 * Maps raw values to levels: 1 to 176 gives 1, 177 to 179 gives 2, 180 and 181 give 3, 182
		 * to 192 gives 4, and above 192 gives 5. A value of 0 or less leaves the level unchanged.
		 */
		public void setRssiValue(short rssiVal){
			if(rssiVal > 0){
				if(rssiVal <= 176){
					rssiLever = RSSILEVER_1;
				}
				else if(rssiVal <= 179){
					rssiLever = RSSILEVER_2;
				}
				else if(rssiVal <= 181){
					rssiLever = RSSILEVER_3;
				}
				else if(rssiVal <= 192){
					rssiLever = RSSILEVER_4;
				}
				else{
					rssiLever = RSSILEVER_5;
				}
			}			
		}
		
		/**
		 * Divides by 280 and keeps the result only from 0 to 14. 1000 gives 3, 4199 gives 14, and
		 * 4200 would give 15 and is ignored.
		 */
		public void setSoundLevelValue(int soundLevelVal){
			if(soundLevelVal >= 0){
				int level = soundLevelVal/280;
				if((level>=0)&&(level<=14)){
		            Log.d(TAG,"setSoundLevelValue : " + level + " soundLevelVal=" + soundLevelVal);
					soundLevel = level;
				}				
			}			
		}		
	}
	
	/**
	 * Fires a broadcast every 20,000 ms on the elapsed-realtime clock. A trigger time of 0 is
	 * already past, so the first firing is immediate. turnOffApplicationWatchDog rebuilds the same
	 * intent and request code to cancel it.
	 */
	public void turnOnApplicationWatchDog(){
        AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AppWatchdogBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 20000, pi);
	}
	
	public void turnOffApplicationWatchDog(){
        AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AppWatchdogBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        am.cancel(pi);
	}
	
	/**
	 * Reports user activity each call, but creates and acquires the full wake lock only when none
	 * is held. Repeated calls therefore do not stack, and one release undoes them.
	 */
	public void screenWakelockOn(){
		PowerManager pm = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		long timeout = SystemClock.uptimeMillis();
		
		pm.userActivity(timeout, true);
		
		if(mWakeLock == null){
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
			        PowerManager.ACQUIRE_CAUSES_WAKEUP, "AppContext");
			mWakeLock.acquire();
		}
	}
	/**
	 * Releases and forgets the lock. Calling it with no lock held does nothing.
	 */
	public void screenWakelockRelease(){
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * Returns "error" for empty names, a missing file, a name without an extension or a failed
	 * rename; "exist" when the target already exists; and "" on success. Both names are trimmed
	 * first. On success the MediaStore row with songId gets the new path and display name, and the
	 * file is rescanned.
	 */
	public String renameFile(String oldFilenameWithPath, String newFileNameWithoutPath, long songId){
		String retStr = "error";
		int index = 0;
		if((oldFilenameWithPath!=null)&&(!oldFilenameWithPath.equals(""))&&(newFileNameWithoutPath!=null)&&(!newFileNameWithoutPath.equals(""))){
			
			newFileNameWithoutPath = newFileNameWithoutPath.trim();
			oldFilenameWithPath = oldFilenameWithPath.trim();
			File f = new File(oldFilenameWithPath);		//"/sdcard/Xylophone.mp3"
			Log.e("renameFile", oldFilenameWithPath + " " + newFileNameWithoutPath + " " + f.exists());
			if((f != null)&&(f.exists())){
				
				String oldFullFilenameStr = f.getAbsolutePath();	//"/sdcard/Xylophone.mp3"
				if(oldFullFilenameStr == null){
					return "error";	
				}
				
				index = oldFullFilenameStr.lastIndexOf('.');
				if(index<0){
					return "error";
				}
				// The old extension is kept. "/sdcard/song.mp3" renamed to "lullaby" becomes
				// "/sdcard/lullaby.mp3".
				String newFullFilenameStr = newFileNameWithoutPath + oldFullFilenameStr.substring(index); //"new.mp3"
				index = oldFullFilenameStr.lastIndexOf('/');
				if(index<0){
					return "error";
				}
				String currentPath = oldFullFilenameStr.substring(0, index); //"/sdcard/"
				File newFile = new File(currentPath, newFullFilenameStr);
				
				if(newFile.exists()){
					retStr = "exist";
					return retStr;
				}
				
				if(f.renameTo(newFile)){
					
					retStr = "";
					if(newFile != null){
						
						ContentResolver resolver = this.getContentResolver();

						
						ContentValues values = new ContentValues();
						
						//set new file path and file name to DB
						values.put(MediaStore.Audio.Media.DATA, newFile.getAbsolutePath());
						values.put(MediaStore.Audio.Media.DISPLAY_NAME, newFile.getName());
						
						//update by ID
						resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + "=?", new String[]{Long.toString(songId)});
						
						AppContext.getInstance().updateFileInMediaStore(newFile);
					}
				}
			}
		}
		return retStr;
	}
	
	/**
	 * The scanner connects in its constructor and stays reachable through the connection's
	 * callbacks until the scan completes.
	 */
	public void updateFileInMediaStore(File file){
		if(file != null){
			new SingleMediaScanner(this, file);
		}
	}
		
	
	/**
	 * Order: silence alarms, switch the wave off if SPP is connected, disconnect A2DP if
	 * connected, record that the app should not run, then cancel the watchdog. It reads the stored
	 * systemStatus directly, so with no status only the first and last steps happen.
	 */
	public void applicationFinalization(){
		
		stopViberator();
		stopRingtone();
	
		if(systemStatus!=null){
			if(systemStatus.isSppConnected==true){
				turnOffBreathscopeWave();
			}
	
			if(systemStatus.isA2dpConnected==true){
	            Log.d(TAG,"disConnectA2dp");
				disConnectA2dp();
			}
		}
		
		AppContext.getInstance().setPreferenceAppShouldbeRunning(false);
		Log.e("finalize", "set to false");
		turnOffApplicationWatchDog();
		
	}
	
	/**
	 * Copies the stored preferences into the live status by writing its fields directly, so no
	 * status broadcast is sent. It also loads the cached name, birthday and day window that the
	 * history and chart code read, and gives the chart context its context.
	 */
	public void applicationInitialize(){
		if(systemStatus==null){
			systemStatus = getSystemState();
		}
		
		systemStatus.isFeedingAlarmEnable = getPreferenceFeedingSwitch();
		systemStatus.alarmType = getPreferenceAlarmRingtoneType();
		systemStatus.isWakeupAlarmEnable = getPreferenceWakeupAlarmSwitch();
		systemStatus.isStopMonitoring = false;
		
		systemStatus.isAbnomalRapidAlarmEnable = getPreferenceAbnomalAlarmSwitch(true);
		systemStatus.isAbnomalSlowAlarmEnable = getPreferenceAbnomalAlarmSwitch(false);
		systemStatus.isAbsenseAlarmEnable = getPreferenceAbsenseAlarmSwitch();
		systemStatus.temperatureFormat = getPreferenceTemperatureFormat();
		getPreferenceBabyInfoName();
		getPreferenceBabyInfoBirthday();
		getPreferenceDaytimeStartMins();
		getPreferenceDaytimeEndMins();
		
		//setting context
		AchartEngineContext.getInstance().setContext(getApplicationContext());
	}
	
	
	
	
	/**
	 * Walks R.xml.config from its first event to END_DOCUMENT and hands each start tag to
	 * configXmlParseTag. Parser errors propagate to onCreate.
	 */
	public void initConfigFromXml() throws XmlPullParserException, IOException{
		XmlResourceParser xpp = null;
		int eventType = 0;

		xpp = getInstance().getResources().getXml(R.xml.config);
		xpp.next();
		eventType = xpp.getEventType();
		
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagStr = xpp.getName();
					configXmlParseTag(tagStr, xpp);
					break;
				case XmlPullParser.END_TAG:
					break;
			}
			eventType = xpp.next();
		}
		xpp.close();
	}
	
	/**
	 * Recognizes "intent" and "config" tags by their id attribute, ignoring case, and ignores
	 * anything else. Integer values fall back to 0 and the feeding flag to true when the value
	 * attribute is absent or unreadable.
	 */
	private void configXmlParseTag(String tagName, XmlResourceParser xpp){
		
		if((tagName == null) || (xpp == null)){
			return;
		}
	    
		
		if(tagName.equalsIgnoreCase("intent")){
			String idAttr = xpp.getIdAttribute();
			if(idAttr != null){
				if(idAttr.equalsIgnoreCase("DateWidget_ACTION_SELECT_DATE")){
					String valueStr = xpp.getAttributeValue(null, "value");
					Log.i(TAG, "DateWidget_ACTION_SELECT_DATE:" + valueStr);
					ANCAL_ACTION_SELECT_DATE = valueStr;
				}
			}
		}
		else if(tagName.equalsIgnoreCase("config")){
			String idAttr = xpp.getIdAttribute();
			if(idAttr != null){
				if(idAttr.equalsIgnoreCase("Mat_BluetoothName")){
					String valueStr = xpp.getAttributeValue(null, "value");
					Log.i(TAG, "Mat_BluetoothName:" + valueStr);
					if((valueStr != null) && (!valueStr.equals(""))){
						MAT_BLUETOOTH_NAME = valueStr;
					}
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_SOUND_VOLUME_DEFAULT_VALUE")){
					// A missing or non-integer value stores 0, not the compiled default.
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i(TAG, "AppSetting_PREF_SOUND_VOLUME_DEFAULT_VALUE:" + valueInt);
					PREF_SOUND_VOLUME_DEFAULT_VALUE = valueInt;
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_SOUND_VOLUME_MAX_VALUE")){
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i(TAG, "AppSetting_PREF_SOUND_VOLUME_MAX_VALUE:" + valueInt);
					PREF_SOUND_VOLUME_MAX_VALUE = valueInt;
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE")){
					// temperature format default is not taken from the config
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_ALARM_TYPE_DEFAULT_VALUE")){
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i(TAG, "AppSetting_PREF_ALARM_TYPE_DEFAULT_VALUE:" + valueInt);
					PREF_ALARM_TYPE_DEFAULT_VALUE = valueInt;
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_FEEDING_ALARM_DEFAULT_VALUE")){
					boolean valueBool = xpp.getAttributeBooleanValue(null, "value", true);
					Log.i(TAG, "AppSetting_PREF_FEEDING_ALARM_DEFAULT_VALUE:" + valueBool);
					PREF_FEEDING_ALARM_DEFAULT_VALUE = valueBool;
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE")){
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i(TAG, "AppSetting_PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE:" + valueInt);
					PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE = valueInt;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	} 
	
	/**
	 * Empty, so memory-trim callbacks have no effect here.
	 */
	@Override
	public void onTrimMemory(int level) { 
	} 
	
	/**
	 * Connects on construction, scans the single file once connected, then disconnects and
	 * broadcasts ACTION_MEDIASTORE_SCAN_COMPLETED when the scan ends.
	 */
	private class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient{
		private MediaScannerConnection mMs;
		private File mFile;
		public SingleMediaScanner( Context context, File f){
			Log.d(TAG, "new SingleMediaScanner()");
			mFile = f;
			mMs = new MediaScannerConnection( context,this);
			mMs.connect();
		}
		public void onMediaScannerConnected(){
			Log.d(TAG, "onMediaScannerConnected");
			mMs.scanFile(mFile.getAbsolutePath(), null);
			Log.d(TAG, "scan File");
		}
		public void onScanCompleted(String path, Uri uri){
			Log.d(TAG, "onScanCompleted");
			mMs.disconnect();
			
			Intent intent = new Intent();
			intent.setAction(ACTION_MEDIASTORE_SCAN_COMPLETED);
			sendBroadcast(intent);
		}
	}
	
}
