package com.WelveRel.BabyMat;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import com.fenrotra.Utility.CommandProcessor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.AchartEngineContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppContext extends Application {

	/**
	 * This stays empty until the config XML supplies a non-empty name.
	 */
	public static String MAT_BLUETOOTH_NAME = "";
	
	private static AppContext instance = null;
	private static PowerManager.WakeLock mWakeLock = null;
	
	public enum AlarmType {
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
		NONE_ALARM;
	}
	
	public enum LOGTYPE {
		LOGTYPE_SLEEPING,
		LOGTYPE_MOVING,
		LOGTYPE_NOTSLEEPING;
	}
	
	public enum HISTORYLOGDATE {
		/**
		 * diff is the number of days before today; NONE uses -1 to mean no day is selected.
		 */
		NONE(-1),
		TODAY(0),
		YESTERDAY(1),
		PAST2DAY(2),
		PAST3DAY(3),
		PAST4DAY(4),
		PAST5DAY(5),
		PAST6DAY(6);
		private int diff;
		private HISTORYLOGDATE(int diff){
			this.diff = diff;
		}
		public int getDiff(){
			return diff;
		}
	}
	
	
	public static int PREF_SOUND_VOLUME_DEFAULT_VALUE = 8;
	public static int PREF_SOUND_VOLUME_MAX_VALUE = 10;
	public static int PREF_ALARM_TYPE_DEFAULT_VALUE = 3;	//1=vibrate only, 2=sound only, 3=both vibrate & sound
	public static boolean PREF_FEEDING_ALARM_DEFAULT_VALUE = false;
	public static int PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE = 1;

	public static String ANCAL_ACTION_SELECT_DATE = "android.intent.action.SafeToSleep.AnCal.ACTION_MODE_EDIT_SELECT_DATE";
	
	public class HISTORYLOG_VIEWMODE
	{
		public static final int NONE = 0;
		public static final int DAY = 1;
		public static final int WEEK = 2;
		public static final int MONTH = 3;
	}
	
	public int getTextSizePixels(double dip){
		float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 11 dip at
		// density 1.5 gives 16.5 + 0.5, which is 17 px.
		int pixels = (int) (dip * scale + 0.5);  		
		return pixels;
	}
	
	public void sendBroadcastToStopMonitoring(){
		Intent intent = new Intent();
		intent.setAction("com.WelveRel.BabyMat.action.STOP_MONITORING");
		sendBroadcast(intent);
	}
	
	public void sendQuitApp(){
		Intent intent = new Intent();
		intent.setAction("com.WelveRel.BabyMat.action.QUIT_APP");
		sendBroadcast(intent);
	}
	
	/***
	 * 
	 * DEVICE CONTROLLER
	 * 
	 */
	DeviceController deviceController=null;
	
	/**************************
	 * base parameters
	 **************************/
	private CommandProcessor.ParameterBabyStatus babyState = null;	
	
	private SystemStatus systemStatus=null;
	
	public class HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS implements Comparable{
		public long idInDatebase = -1;
		public int babyState = LOGTYPE.LOGTYPE_NOTSLEEPING.ordinal();
		public Date startTime;
		public Date endTime;
		public boolean isLogFromMat = false;
		
		public void setData(HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS obj){
			idInDatebase = obj.idInDatebase;
			// The dates are cloned so later edits to obj don't change this copy. Both obj dates
			// must be non-null.
			startTime = (Date)obj.startTime.clone();
			endTime = (Date)obj.endTime.clone();
			babyState = obj.babyState;
			isLogFromMat = obj.isLogFromMat;
		}
		
		@Override
		public int compareTo(Object another) {
			// Ordering is by startTime alone. Any argument of another type throws
			// ClassCastException, and a null startTime throws NullPointerException.
			HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS temp = (HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS)another;
			return startTime.compareTo(temp.startTime);
			
		}
	}
	
	public class HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS{
		public double daySleepingLogMins = 0;
		public double nightSleepingLogMins = 0;
	}
	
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
	
	public static class ACTIVITYLOG_DAILY_DETAILS_LISTITEM extends ACTIVITYLOG_DETAILS_LISTITEM{
		private SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
		public HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS mDetails = null;
		public ACTIVITYLOG_DAILY_DETAILS_LISTITEM(int typeId, HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS details){
			super(typeId, "");
			if(details != null){
				mDetails = details;
				
				// Cases 0, 1 and 2 match the LOGTYPE ordinals. Any other state, or null details,
				// leaves the title "".
				switch(details.babyState){
				case 0:
					// This uses the static instance, so the Application must already be created.
					// The "hh:mm a" format gives 12-hour times.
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
	
	public static class ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM extends ACTIVITYLOG_DETAILS_LISTITEM{
		public HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS mDetails = null;
		public ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(int typeId, HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS details){
			super(typeId, "");
			if(details != null){
				mDetails = details;
			}
		}
	}
			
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
		
		public SystemStatus(SystemStatus object){
			if(deviceController!=null && deviceController.getState() == 2){
				
			}
			
			// copy only while the device controller reports the connected state
			if(deviceController!=null && deviceController.getState() == 3){
				// If the state check fails or object is null, the new status keeps the field
				// defaults above rather than the source values.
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
		}
		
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
					
					// matVersion is compared separately so null is handled: two nulls count as
					// equal, and null never equals a non-null version.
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
		
		public void setRssiValue(short rssiVal){
			// Zero or negative readings leave rssiLever unchanged. Positive readings map upward by
			// threshold; for example, 178 gives level 2 and anything above 192 gives level 5.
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
		
		public void setSoundLevelValue(int soundLevelVal){
			if(soundLevelVal >= 0){
				// Integer division buckets the raw value in steps of 280, so 1000 gives level 3,
				// and only raw values from 0 to 4199 are stored (levels 0 to 14). A raw value of
				// 4200 or more, or any negative value, leaves soundLevel unchanged.
				int level = soundLevelVal/280;
				if((level>=0)&&(level<=14)){
		            Log.d("AppContext","setSoundLevelValue : " + level + " soundLevelVal=" + soundLevelVal);
					soundLevel = level;
				}				
			}			
		}		
	}
	
	public void turnOnApplicationWatchDog(){
        AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AppWatchdogBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        // Trigger time 0 on the elapsed clock is already past, so the first broadcast fires at
        // once and then repeats every 20 s, waking the device if needed.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 20000, pi);
	}
	
	public void turnOffApplicationWatchDog(){
        AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AppWatchdogBroadcastReceiver.class);
        // This must use the same receiver, request code 0 and flags as turnOnApplicationWatchDog,
        // so the PendingIntent matches and cancel stops the repeating alarm.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        am.cancel(pi);
	}
	
	public void screenWakelockOn(){
		PowerManager pm = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		long timeout = SystemClock.uptimeMillis();
		
		// This pokes user activity on every call, even when the wake lock is already held.
		pm.userActivity(timeout, true);
		
		// The lock is created and acquired only once, so repeated calls don't stack acquires. A
		// single screenWakelockRelease call is enough to free it.
		if(mWakeLock == null){
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
			        PowerManager.ACQUIRE_CAUSES_WAKEUP, "AppContext");
			mWakeLock.acquire();
		}
	}
	public void screenWakelockRelease(){
		if(mWakeLock != null){
			mWakeLock.release();
			// Clearing the field lets the next screenWakelockOn call create and acquire a fresh
			// lock.
			mWakeLock = null;
		}
	}
	
	/**
	 * Returns "error" on bad input, a missing file, no '.' or '/', or a failed rename. Returns
	 * "exist" if the target name is taken, and "" on success.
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
				// The new name keeps the old extension from the last '.'. For example,
				// "/sdcard/Xylophone.mp3" with "new" becomes "/sdcard/new.mp3" in the same
				// directory.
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
						
						// Rescanning the new path refreshes its metadata after the direct row
						// update.
						AppContext.getInstance().updateFileInMediaStore(newFile);
					}
				}
			}
		}
		return retStr;
	}
	
	public void updateFileInMediaStore(File file){
		if(file != null){
			new SingleMediaScanner(this, file);
		}
	}
		
	
	public void applicationFinalization(){
		
		// Alerts are stopped before the links are torn down. The wave is turned off only while SPP
		// is still connected, and A2DP is disconnected only if connected.
		stopViberator();
		stopRingtone();
	
		if(systemStatus!=null){
			if(systemStatus.isSppConnected==true){
				turnOffBreathscopeWave();
			}
	
			if(systemStatus.isA2dpConnected==true){
	            Log.d("AppContext","disConnectA2dp");
				disConnectA2dp();
			}
		}
		
		// Marking the app as not running comes before the watchdog alarm is cancelled.
		AppContext.getInstance().setPreferenceAppShouldbeRunning(false);
		Log.e("finalize", "set to false");
		turnOffApplicationWatchDog();
		
	}
	
	public void applicationInitialize(){
		if(systemStatus==null){
			// The status is created only once; later calls reuse it and just refresh the
			// preference-backed fields below.
			systemStatus = getSystemState();
		}
		
		systemStatus.isFeedingAlarmEnable = getPreferenceFeedingSwitch();
		systemStatus.alarmType = getPreferenceAlarmRingtoneType();
		systemStatus.isWakeupAlarmEnable = getPreferenceWakeupAlarmSwitch();
		// Each initialization clears any earlier stop-monitoring request.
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
	
	
	
	
	public void initConfigFromXml() throws XmlPullParserException, IOException{
		XmlResourceParser xpp = null;
		int eventType = 0;

		xpp = getInstance().getResources().getXml(R.xml.config);
		// This skips past the START_DOCUMENT event, so parsing begins at the first real event.
		// Only START_TAG events are acted on.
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
	}
	
	private void configXmlParseTag(String tagName, XmlResourceParser xpp){
		
		if((tagName == null) || (xpp == null)){
			return;
		}
	    
		
		if(tagName.equalsIgnoreCase("intent")){
			// The id attribute selects which setting a tag applies to. Tags with no id are
			// ignored.
			String idAttr = xpp.getIdAttribute();
			if(idAttr != null){
				if(idAttr.equalsIgnoreCase("DateWidget_ACTION_SELECT_DATE")){
					String valueStr = xpp.getAttributeValue(null, "value");
					Log.i("AppContext", "DateWidget_ACTION_SELECT_DATE:" + valueStr);
					// This is assigned even when the value attribute is missing, unlike the
					// Bluetooth name, which keeps its old value on null or empty.
					ANCAL_ACTION_SELECT_DATE = valueStr;
				}
			}
		}
		else if(tagName.equalsIgnoreCase("config")){
			String idAttr = xpp.getIdAttribute();
			if(idAttr != null){
				if(idAttr.equalsIgnoreCase("Mat_BluetoothName")){
					String valueStr = xpp.getAttributeValue(null, "value");
					Log.i("AppContext", "Mat_BluetoothName:" + valueStr);
					if((valueStr != null) && (!valueStr.equals(""))){
						MAT_BLUETOOTH_NAME = valueStr;
					}
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_SOUND_VOLUME_DEFAULT_VALUE")){
					// A missing value attribute reads as 0.
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i("AppContext", "AppSetting_PREF_SOUND_VOLUME_DEFAULT_VALUE:" + valueInt);
					PREF_SOUND_VOLUME_DEFAULT_VALUE = valueInt;
					// Every parse also writes this default into the stored sound preference.
					setPreferenceSoundValue(PREF_SOUND_VOLUME_DEFAULT_VALUE);
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_SOUND_VOLUME_MAX_VALUE")){
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i("AppContext", "AppSetting_PREF_SOUND_VOLUME_MAX_VALUE:" + valueInt);
					PREF_SOUND_VOLUME_MAX_VALUE = valueInt;
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE")){
					// temperature format default is not taken from the config
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_ALARM_TYPE_DEFAULT_VALUE")){
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i("AppContext", "AppSetting_PREF_ALARM_TYPE_DEFAULT_VALUE:" + valueInt);
					PREF_ALARM_TYPE_DEFAULT_VALUE = valueInt;
					// Every parse also writes this default into the stored alarm-type preference.
					setPreferenceAlarmRingtoneType(PREF_ALARM_TYPE_DEFAULT_VALUE);
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_FEEDING_ALARM_DEFAULT_VALUE")){
					// A missing value attribute reads as true, although the field's own initial
					// value is false.
					boolean valueBool = xpp.getAttributeBooleanValue(null, "value", true);
					Log.i("AppContext", "AppSetting_PREF_FEEDING_ALARM_DEFAULT_VALUE:" + valueBool);
					PREF_FEEDING_ALARM_DEFAULT_VALUE = valueBool;
				}
				else if(idAttr.equalsIgnoreCase("AppSetting_PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE")){
					int valueInt = xpp.getAttributeIntValue(null, "value", 0);
					Log.i("AppContext", "AppSetting_PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE:" + valueInt);
					PREF_FEEDING_REMINDER_INTERVAL_DEFAULT_VALUE = valueInt;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	} 
	
	@Override
	public void onTrimMemory(int level) { 
	} 
	
	private class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient{
		private MediaScannerConnection mMs;
		private File mFile;
		/**
		 * The connection is opened at construction. The scan starts only once it connects, and the
		 * connection is closed when the scan completes.
		 */
		public SingleMediaScanner( Context context, File f){
			Log.d("AppContext", "new SingleMediaScanner()");
			mFile = f;
			mMs = new MediaScannerConnection( context,this);
			mMs.connect();
		}
		public void onMediaScannerConnected(){
			Log.d("AppContext", "onMediaScannerConnected");
			mMs.scanFile(mFile.getAbsolutePath(), null);
			Log.d("AppContext", "scan File");
		}
		public void onScanCompleted(String path, Uri uri){
			Log.d("AppContext", "onScanCompleted");
			mMs.disconnect();
			
			Intent intent = new Intent();
			intent.setAction("com.WelveRel.BabyMat.action.MEDIASTORE_SCAN_COMPLETED");
			// Completion is announced by broadcast, because renameFile returns before the scan
			// finishes.
			sendBroadcast(intent);
		}
	}
	
}
