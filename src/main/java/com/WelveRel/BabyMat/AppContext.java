package com.WelveRel.BabyMat;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.WelveRel.BabyMat.ormDatabase.AppSettings;
import com.WelveRel.BabyMat.ormDatabase.DatabaseHelper;
import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.fenrotra.Utility.CommandProcessor;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.xmlpull.v1.XmlPullParserException;

public class AppContext extends Application
{
	public static final int MATVERSION_NONE = 0x00;
	public static final int MATVERSION_OLD = 0x0A;
	public static final int MATVERSION_1 = 0x0B;
	private static final int VERSION_SPEAKER_MUTE_ENABLE = 0x10;
	
	// Temperature format
	public static final int TEMPERATURE_FORMAT_TYPE_C = 1;
	public static final int TEMPERATURE_FORMAT_TYPE_F = TEMPERATURE_FORMAT_TYPE_C + 1;
	// History Log Date
	public enum HISTORYLOGDATE { 
		/**
		 * diff is the number of days back from today; NONE uses -1 so it never matches a real day.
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
	 * 2000 × 10 = 20,000 ms between reconnect attempts.
	 */
	public static final long RECONNECT_LINK_DEFUALT_TIME_INTERVAL = RECONNECT_LINK_FIRST_TIME_INTERVAL * 10;
	/**
	 * 20,000 × 15 = 300,000 ms, five minutes of reconnecting in total.
	 */
	public static final long RECONNECT_LINK_DEFUALT_TIME_DURATION = RECONNECT_LINK_DEFUALT_TIME_INTERVAL * 15;

	/* Alarm */
	public static final long ALARM_ALERT_DEFUALT_TIME_DURATION = 60 * 60 * 1000;
	/**
	 * 40 × 60 = 2400; unlike the constants around it this is not scaled by 1000.
	 */
	public static final long ALARM_NOTIFICATION_DEFUALT_TIME_INTERVAL = 40 * 60;
	/**
	 * 1439, the last minute index of a day counted from 0.
	 */
	private static final int MINUITES_IN_DAY = 24*60-1;
	/**
	 * 60,000 ms, one minute.
	 */
	public static final long ALARM_NOTIFICATION_DEFUALT_TIME_DURATION =  60 * 1000;
	
	private static final String TAG = "AppContext";
	/* Alarm Type */
	public enum AlarmType 	{ABNORMAL_ALARM, ABSENSE_ALARM, WAKEUP_ALARM, TOGGLE_ALARM, APNEA_ALARM, FEEDING_ALARM, LINKLOST_ALARM, APPS_ABNORMAL_TERMINATED_ALARM, ERROR_ALARM, BATTERYLOW_ALARM, BATTERYLOW_ALARM_NOTIFICATION, NONE_ALARM};
	public static final int ALARM_TYPE_VIBARATOR = 1;
	public static final int ALARM_TYPE_RINGTONE = 2;
	public static final int ALARM_TYPE_VIBARATOR_AND_RINGTONE = 3;
	public static final int ALARM_ABNORMAL_PRIORITY = 1;
	public static final int ALARM_ABSENSE_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_WAKEUP_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_APNEA_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	/**
	 * Feeding is 3; every other alarm shares priority 1.
	 */
	public static final int ALARM_FEEDING_PRIORITY = ALARM_ABNORMAL_PRIORITY + 2;
	public static final int ALARM_LINKLOST_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_TOGGLE_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	public static final int ALARM_ERROR_PRIORITY = ALARM_ABNORMAL_PRIORITY;
	/*Alarm Intent Type Value */
	public static final int INTENT_TYPE_NONE_VALUE = 0;
	public static final int INTENT_TYPE_FEEDING_ALARM_VALUE = 1;
	public static final int INTENT_TYPE_ABSENSE_ALARM_VALUE = 2;
	public static final int INTENT_TYPE_WAKEUP_ALARM_VALUE = 3;
	public static final int INTENT_TYPE_APNEA_ALARM_VALUE = 4;
	public static final int INTENT_TYPE_ABNORMAL_ALARM_VALUE = 5;
	public static final int INTENT_TYPE_TOGGLE_ALARM_VALUE  = 6;
	public static final int INTENT_TYPE_LINKLOST_ALARM_VALUE  = 7;	
	public static final int INTENT_TYPE_ERROR_ALARM_VALUE  = 9;
	public static final int INTENT_TYPE_BATTERYLOW_ALARM_VALUE  = 10;
	/**
	 * Intent type values must stay distinct; 8 is listed out of order between 9 and 10.
	 */
	public static final int INTENT_TYPE_APPS_ABNORMAL_TERMINATED_ALARM_VALUE  = 8;
    public static final int INTENT_TYPE_SLEEP_TIMER_VALUE = 11;
    // Breath rate values
	public static final int BREATH_RAPID_ALART_VALUE_DEFAULT = 60;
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
	
	public static final String INTENT_FLAG_KEY = "BABYMAT_INTENT_FLAG";
	public static final String INTENT_TYPE_KEY = "BABYMAT_INTENT_TYPE";
	public static final String INTENT_TIMESTAMP_KEY = "BABYMAT_INTENT_TIMESTAMP";
	
	public static final int INTENT_FLAG_NONE_VALUE 							= 160;
	public static final int INTENT_FLAG_TO_RUN_FRONT_NOTIFICATION_VALUE 	= 161;


    //  --------------TIME---------------
	public static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final int UPDATE_UI_DATA_TIME_INTERVAL = 500;
	/**
	 * 86,400,000 ms fits in an int, but multiples of it beyond 24 days do not.
	 */
	public static final int MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
	
	public static final int HISTORYLOG_AUTO_UPDATE_LOG_MSG		 =	65298;
	public static final int UPDATE_UI_DATA_MSG                   =	65297;
	public static final String DATA_SPLITE_WRITESPACE    = "FF";
	
	//  --------------Connect---------------
	public static final int DATA_NOTRECEIVED_INTEVAL = 10000;

	private MediaPlayer mMediaPlayer = null;
	private Vibrator vt = null;
	/**
	 * These defaults are public and not final, so any class can change them at runtime.
	 */
	public static int PREF_SOUND_VOLUME_DEFAULT_VALUE = 8;
	public static int PREF_SOUND_VOLUME_MAX_VALUE = 10;
	public static int PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE = -1;
	/**
	 * 3 is ALARM_TYPE_VIBARATOR_AND_RINGTONE.
	 */
	public static int PREF_ALARM_TYPE_DEFAULT_VALUE = 3;
	public static boolean PREF_FEEDING_ALARM_DEFAULT_VALUE = false;
	public static int PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE = 1;
	public static String ANCAL_ACTION_SELECT_DATE = "android.intent.action.SafeToSleep.AnCal.ACTION_MODE_EDIT_SELECT_DATE";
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
	public static final int PREF_DAYTIME_STARTMINS_SETTING_DEFAULT_VALUE = 480;
	public static final int PREF_DAYTIME_ENDMINS_SETTING_DEFAULT_VALUE = 1200;
	public static final String PREF_MAT_SENSITIVITY = "mat_sensitivity_pref";
	public static final String PREF_MAT_VOLUME = "mat_volume_pref";
	public static final String PREF_RING_TONE = "ring_tone_pref";
	public static final String PREF_OUT_OF_MEMORY_FLAG 	= "out_of_memory_flag";

	/* Member variables */
	private static AppContext instance = null;
	public static boolean initialized = false;
	private static PowerManager.WakeLock mWakeLock = null; // wakelock
	
	// -------Alarm Play Controller----------
	private static boolean isAbnormalAlarmPlaying = false;
	private static boolean isAbsenceAlarmPlaying = false;
	private static boolean isApneaAlarmPlaying = false;
	private static boolean isWakeupAlarmPlaying = false;
	private static boolean isFeedingAlarmPlaying = false;
	private static boolean isToggleAlarmPlaying = false;
	private static boolean isLinkLostAlarmPlaying = false;
	private static boolean isErrorAlarmPlaying = false;
	
	/**
	 * As a long, products with day counts stay in long arithmetic; the int MILLIS_IN_DAY overflows
	 * from 25 days on (25 × 86,400,000 > 2,147,483,647).
	 */
	private static long milliSecinDay = (long)MILLIS_IN_DAY;

	public AppSettings appSettings;
	public MainActivity reference;
	RuntimeExceptionDao<SleepLog, Long> sleepLogDao;
	public Handler songHandler;

    // --------STS Pad Data----------
    private Handler handler = new Handler();
    private Context currentContext = null;
    private DataRedirector dataRedirector = null;
    DeviceController deviceController = null;
    private CommandProcessor cp = new CommandProcessor();
    
    private int sleepingLogSavedBufferMonth = -1;
    private boolean isHistoryTabSelected = false;
    private static boolean isBatteryLowAlarmPlaying = false;
    private static boolean isBatteryLowAlarmShown = false;

    public boolean clearError = false;
    private float soundMonitorNotActiveTime = 0;

    private String connectedBtMac = null;
    private String lastConnectedDeviceMac = null;
    
    private String mMatMcuVersion;
    /**
     * Both versions stay MATVERSION_NONE until a mat reports its version.
     */
    private int mMatVersion = MATVERSION_NONE;
    private int mMatBluetoothVersion = MATVERSION_NONE;

    private CommandProcessor.ParameterBabyStatus babyState = null;
    private SystemStatus systemStatus = null;

    // Extended saved parameters
	private String babyInfoName = null;
	private Date babyInfoBirthday = null;
	private int daytimeStartMins = 0;  	// from 8:00am = 480
	private int daytimeEndMins = 0;		// to 20:00pm =	1200

	private int refetchHistoryLogTimes = 0;
	private boolean isAlarmDialogShown = false;
	private boolean isAlarmClearedByUser = false;
	private boolean isWaveActive = false;
	private boolean isSoundMonitorActive = false;
	private boolean isWaveDataReceived = false;
	private boolean isShuttingDown = false;
	private boolean isMatShutDown = false;
	private boolean isBTShutDown = false;
	private boolean isManualDisconnectingSpp = false;
	public CurrentView currentView = CurrentView.HOME;
	private HISTORYLOGDATE historyLogSelectDate = HISTORYLOGDATE.NONE;
	private AlarmType lastAlarmType = AlarmType.NONE_ALARM;
	private int sendingAlarmIntent = 0;
	private int queueingAlarmIntent = 0;
	private int dataReceivedInteval = 0;
	public int settingIndex = -1;
	public List<Song> allSongsList = null;
	public List<Song> allRecordingList = null;
	private int queueSongIndex = 0;
	private int queueRecordingIndex = 0;
	private boolean isPlayRecordings = false;
	private boolean isPlaySongs = false;
	private DatabaseHelper databaseHelper = null;
	RuntimeExceptionDao<AppSettings, Long> appSettinggDao = null;
	private boolean stopingAlarm = false;
	private boolean openingAlarm = false;
	private boolean turnningOnReminder = false;
	private boolean turnningOffReminder = false;

    @Override
    public void onCreate() 
    {
    	Log.d(TAG, "AppContext onCreate!!!");       
        super.onCreate();
        // Only the first onCreate initializes; a later call with instance already set leaves all
        // state untouched.
        if (instance == null) {
        	Log.d(TAG, "AppContext onCreate - instance == null");     
        	// The instance is published before the database and settings are loaded, so code
        	// called from here can use getInstance.
        	instance = this;
        	isShuttingDown = false;
        	
        	try {
        		databaseHelper = getHelper();        		
        		getAppSettings();
				initConfigFromXml();
				// Despite its name this holds the temperature format. MATVERSION_NONE is 0, so
				// only a negative stored format (the default is -1) counts as unset.
				int matVersion = getPreferenceTemperatureFormat();
				// No format stored yet: pick one from the device's country
	            if(matVersion < MATVERSION_NONE)
	            {
					// getCountry returns an ISO country code such as "US", which is lowercased
					// before matching; an empty country falls through to Celsius.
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
    
	public static AppContext getInstance() 
	{      
        checkInstance();
        return instance;
    }

	private static void checkInstance()
	{
        if (instance == null)
        {
            // Thrown when getInstance is called before Application.onCreate has run.
            throw new IllegalStateException("Application not created yet!");
        }
    }

	public void setContext(Context context)
	{
		// A null context is ignored, so the previous context stays in use.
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

	public boolean isBTShutDown()
	{
		boolean isBtDisable = false;
		if(deviceController != null)
    		isBtDisable = !deviceController.isEnabled();
    		
		Log.d(TAG, "isBTShutDown:" + isBTShutDown + " isBtDisable:"+isBtDisable);
		// Reported as shut down if it was flagged through setBTShutDown or the adapter is
		// disabled; with no deviceController only the flag counts.
		return (isBTShutDown || isBtDisable);
	}
	
	public void setMatShutDown(boolean isPowerOff)
	{
		isMatShutDown = isPowerOff;
		// Marking the mat as shut down also closes an open SPP link right away.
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

	public void setMatMcuVersion(String matMcuVersion) {
		Log.i(TAG, "setMatMcuVersion:" + matMcuVersion);
		
		// The MCU version text is read as hexadecimal, so "0F0A" becomes 3850; a null, empty or
		// non-hex string throws NumberFormatException before anything is stored.
		int matVersionInt =Integer.parseInt(matMcuVersion,16);
		Log.e("matVersionInt", "matVersionInt"+matVersionInt);
		  Log.e("AppContext", "matVersionInt = " + matVersionInt);
          // Needs setContext to have run with a non-null context first; otherwise currentContext
          // is null and this throws.
          String versionName = (String) currentContext.getText(R.string.version);
		  Log.e("AppContext", "version name = " + versionName);
		// STS100 builds quit when the mat's MCU firmware is older than supported
      	if(versionName.startsWith("STS100")){
      		Log.e("AppContext", "version name starts with sts 100");
      		// Any MCU value below 983578 closes the app, except the single value 917773, which is
      		// let through; the thresholds apply to the parsed integer, not the hex text.
      		if((matVersionInt< 983578) && (matVersionInt != 917773)){
      			Log.e("AppContext", "matVersionInt = " + matVersionInt + " <983578");
      			getInstance().sendQuitApp();
      		}
      	}
         
     	// The version is stored even after sendQuitApp has been requested above, so
     	// getMatMcuVersion still reports the value that triggered the quit.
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
	
	public void showToast(String msg, int duration)
	{
		// With no context set, the toast is silently dropped.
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
			// new Handler() binds to the calling thread's Looper, so this must be called from a
			// thread that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// The dialog may already have been closed by the user; it is dismissed only if
					// it is still showing.
					if (d != null && d.isShowing()) {
						d.dismiss();
				}
			}
			}, delayTime);
		}

	 /**
	  * Adds elapsed time since data was last received; synchronized with dataReceivedTimerClear so
	  * an increment and a clear never interleave.
	  */
	 public void dataReceivedTimerIncrease(int t)
	 {
	    synchronized (this) {
			dataReceivedInteval += t;
		}
	 }
	 public void dataReceivedTimerClear()
	 {
		 synchronized (this) {
			 dataReceivedInteval = 0;
		}
	 }
	 public boolean isNeedDisconnectSpp()
	 {
		 // Reads the counter without the lock used by the writers. True once the total reaches
		 // 10000, for example after twenty increments of 500, unless a manual SPP disconnect is
		 // already in progress.
		 return (dataReceivedInteval >= DATA_NOTRECEIVED_INTEVAL) && (isManualDisconnectingSpp == false);
	 }
	 
    public String getPreferenceLastConnectedDeviceMac()
    {
    	// The cache is filled from appSettings on first use; appSettings must already be loaded or
    	// this throws. A stored null is re-read on every call.
    	if (lastConnectedDeviceMac == null) {
    		lastConnectedDeviceMac = appSettings.lastConnectedDeviceMac;
		}
    	return lastConnectedDeviceMac;
    }
    
    /**
     * Keeps the cache and the persisted settings in step, then writes them out.
     */
    public void setPreferenceLastConnectedDeviceMac(String mac)
    {
    	lastConnectedDeviceMac = mac;
    	appSettings.lastConnectedDeviceMac = mac;
    	updateAppSettings();
    }
    
  // Extended saved parameters
    public String getPreferenceBabyInfoName()
    {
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
    
    public Date getPreferenceBabyInfoBirthday()
    {
    	// Once a birthday is built it is cached, and later changes to appSettings are not seen
    	// here.
    	if (babyInfoBirthday == null) {
    		 long birthday = appSettings.babyBirthday;
			if (birthday == 0) birthday = new Date().getTime();
			// A stored 0 was already replaced by the current time, so null is returned only for a
			// negative stored birthday, and that result is not cached.
			if (birthday <= 0) return null;
			babyInfoBirthday = new Date(birthday);
		}
    	return babyInfoBirthday;
   }
    
}
