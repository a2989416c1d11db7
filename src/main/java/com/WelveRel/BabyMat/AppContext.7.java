package com.WelveRel.BabyMat;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import com.WelveRel.BabyMat.util.CalUtil;
import com.fenrotra.Utility.CommandProcessor;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the alarm playback state. The per-type playing flags are static, so every instance sees
 * the same set. isIgnoreAlarm reads them and prvPlayAlarm sets them.
 */
public class AppContext extends Application{
    public static int PREF_SOUND_VOLUME_MAX_VALUE = 10;

    private static boolean isAbnormalAlarmPlaying = false;
    private static boolean isAbsenceAlarmPlaying = false;
    private static boolean isApneaAlarmPlaying = false;
    private static boolean isWakeupAlarmPlaying = false;
    private static boolean isFeedingAlarmPlaying = false;
    private static boolean isToggleAlarmPlaying = false;
    private static boolean isBatteryLowAlarmPlaying = false;
    private static boolean isLinkLostAlarmPlaying = false;
    private static boolean isErrorAlarmPlaying = false;
    
    private static boolean isBatteryLowAlarmShown = false;
    
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000. Used to turn a date difference
     * into whole days.
     */
    private static long milliSecinDay = 24 * 60 * 60 * 1000;

    private Context currentContext = null;
    private MediaPlayer mMediaPlayer = null;
    private Vibrator vt = null;
    private String babyInfoName = null;
    private Date babyInfoBirthday = null;
    private boolean isAlarmDialogShown = false;
    private AlarmType lastAlarmType = AlarmType.NONE_ALARM;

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
        NONE_ALARM
    }
    
    /************************************************************************
    * Check if a new alarm is ignorable by active alarm status. true means
    * the alarm should be ignore.
    *************************************************************************/   
    public boolean isIgnoreAlarm(AlarmType newAlarm) {
        boolean ret = false;
        switch (newAlarm) {
            // A feeding reminder gives way to any active monitoring, link or error alarm. It is
            // not held back by another feeding alarm or by a battery-low alarm.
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
                // && binds tighter than ||, so this reads (rapid enabled and rate >= 60) or (slow
                // enabled and rate <= 30). A rate of 45 is ignored even with both options on.
                if (getSystemState().isAbnomalRapidAlarmEnable && 
                    (getBabyState().breathRate >= 60) || 
                    getSystemState().isAbnomalSlowAlarmEnable && 
                    (getBabyState().breathRate <= 30)) {
                    // play alarm
                    ret = false;
                } else {
                    // ignore
                    ret = true;
                    Log.d("AppContext", "IgnoreAlarm: isAbnomalRapidAlarmEnable:" + getSystemState().isAbnomalRapidAlarmEnable + " getSystemState().isAbnomalSlowAlarmEnable: " + getSystemState().isAbnomalSlowAlarmEnable + " Br:" + (int) getBabyState().breathRate);
                }
                if (isAbnormalAlarmPlaying == true) {
                    ret = true;
                    Log.d("AppContext", "IgnoreAlarm: isAbnormalAlarmPlaying");
                }
                break;

            case ABSENSE_ALARM:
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

            case WAKEUP_ALARM:
                // if (alarm condition is not turned on)
                if (getSystemState().isWakeupAlarmEnable == false) {
                    ret = true; // ignore when the alarm is turned off
                }
                if (isWakeupAlarmPlaying == true) {
                    ret = true; // ignore while the wakeup alarm
                                // is playing.
                }
                // While music streams the wake-up alarm stays silent. prvPlayAlarm clears
                // isMusicStreaming over A2DP, which lifts this block for later wake-up alarms.
                if (getSystemState().isMusicStreaming == true) {
                    ret = true; // stop when music is playing.
                }
                break;
            case LINKLOST_ALARM:
                if (isLinkLostAlarmPlaying == true || isWakeupAlarmPlaying == true || isAbsenceAlarmPlaying == true || isAbnormalAlarmPlaying == true || isApneaAlarmPlaying == true || isToggleAlarmPlaying == true || isErrorAlarmPlaying == true) {
                    ret = true;
                }
                // Checked after the playing flags, so with monitoring stopped a link-lost alarm is
                // ignored even when nothing else is playing.
                if (getSystemState().isStopMonitoring == true) {
                    ret = true;// stop when monitoring is turned off
                }
                
                break;
            case ERROR_ALARM:
                if (isErrorAlarmPlaying == true) {
                    ret = true;
                }
                
                break;
            case BATTERYLOW_ALARM:         
                // When nothing is playing, control falls into the notification case below. That
                // case repeats the same test, so ret stays false and the alarm plays.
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
            case APPS_ABNORMAL_TERMINATED_ALARM:
                break;
            default:
                break;
        }
        
        return ret;
    }

    private boolean stopingAlarm = false;
    private boolean openingAlarm = false;
    /**
     * A call made while another play or stop is in progress is logged and dropped, not queued.
     */
    public void playAlarm(AlarmType alarmTypeIn) {
        if ((stopingAlarm == false) && (openingAlarm == false)) {
            // continue our work
            synchronized(this) {
                openingAlarm = true;
            }
        }
        else {
            Log.i("AppContext", "stoppingAlarm "+stopingAlarm+" openingAlarm "+openingAlarm);
            return;
        }
        
        prvPlayAlarm(alarmTypeIn);
        
        synchronized(this) {
            openingAlarm = false;
        }
    }
  
    
    /**
     * Shares the busy flags with playAlarm. A stop that arrives during a play is dropped and
     * logged.
     */
    public void stopAlarm() {
        if ((stopingAlarm == false) && (openingAlarm == false)) {
            // continue our work
            synchronized(this) {
                stopingAlarm = true;
            }
        }
        else {
            Log.i("AppContext", "stoppingAlarm "+stopingAlarm+" openingAlarm "+openingAlarm);
            return;
        }
        
        stopViberator();
        stopRingtone();
        
        synchronized(this) {
            stopingAlarm = false;
        }
    }
    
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
    
    private void prvPlayAlarm(AlarmType alarmTypeIn) {
        Uri alert = null;
        // Output mode: 1 vibrates only, 2 plays the ringtone only, 3 does both. Any other value
        // sets the playing flag below but produces no sound or vibration.
        int alarmRingtoneWay = getPreferenceAlarmRingtoneType();
        // Default auto-stop after 60 * 60 * 1000 = 3,600,000 ms, one hour. The stop is scheduled
        // on the handler.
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
                // Apnea always vibrates and rings, whatever the preference.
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
                // Feeding, battery-low, notification and abnormal-terminated alarms leave
                // lastAlarmType unchanged.
                alert = getPreferenceRongtone();
                isFeedingAlarmPlaying = true;
                Log.i("AppContext", "prvPlayAlarm isFeedingAlarmPlaying = true;");
                break;
                
            case BATTERYLOW_ALARM:         
                alert = Uri.parse("android.resource://"
                        + getPackageName() +"/"+ R.raw.batterylow);
                isBatteryLowAlarmPlaying = true;
                alarmRingtoneWay = 2;
                break;
                
            case BATTERYLOW_ALARM_NOTIFICATION:
                alert = Uri.parse("android.resource://"
                        + getPackageName() +"/"+ R.raw.batterylow);
                alarmRingtoneWay = 2;
                // The battery notification plays once for a short span: 2400 ms, then the ringtone
                // is stopped.
                alarmTimeDuration = 2400L;                
                break;
                
            case APPS_ABNORMAL_TERMINATED_ALARM:
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                break;

            default:
                return;
        }
        // Tries the alarm, then notification, then ringtone default in turn. Only the feeding
        // preference sound can be null here.
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if(alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        
        // Feeding, link-lost and both battery alarms leave the streaming state untouched.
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

        if (alarmTypeIn != AlarmType.APNEA_ALARM) {
        sendCommandMuteSpeaker(true);     
        }
        else {
            sendCommandMuteSpeaker(false); // unmute when play apnea alarm
        }
        switch(alarmRingtoneWay) {
            case 1:
                // vibration:
                playVibrator();
                // Each scheduled stop runs whether or not a newer alarm has started since. It
                // stops whatever vibrator or player is current at that moment.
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

    private Handler handler = new Handler();
    private void playVibrator()
    {
        if (vt != null) {
            stopViberator();
        }
        vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator pattern in milliseconds: wait 1000, buzz 2000, wait 2000, buzz 1000, wait 2000,
        // buzz 3000. A repeat index of 1 loops from the second entry, so the first 1000 ms wait
        // happens only once.
        long[] patter ={1000,2000,2000,1000,2000,3000};
        if (vt != null)
            vt.vibrate(patter,1);
    }
    
    private void playRingtones(Uri alert, AlarmType alarmType){
        // mMediaPlayer is assigned before any failure return. On an error stopRingtone still finds
        // it, releases it and clears the flags.
        mMediaPlayer = new MediaPlayer();
        try{          
            mMediaPlayer.setDataSource(AppContext.this, alert);
        }catch (IllegalArgumentException e){
            Log.e("AppContext", e.toString());
            e.printStackTrace();
            return;
        }catch (SecurityException e){
            Log.e("AppContext", e.toString());
            e.printStackTrace();
            return;
        }catch (IllegalStateException e){
            Log.e("AppContext", e.toString());
            e.printStackTrace();
            return;
        }catch (IOException e){
            Log.e("AppContext", e.toString());
            e.printStackTrace();
            return;
        }        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With the alarm stream at zero, the player is never prepared or started. It stays held
        // until stopRingtone.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
        {
            float volume = AppContext.getInstance().getPreferenceSoundValue();
            if (alarmType == AlarmType.APNEA_ALARM) {
                // Apnea ignores the user's sound preference and uses the maximum value.
                volume = PREF_SOUND_VOLUME_MAX_VALUE;
            }
            mMediaPlayer.setVolume(volume, volume);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // Loops until stopRingtone, either from stopAlarm or from the delayed stop in
            // prvPlayAlarm.
            mMediaPlayer.setLooping(true);
            try{
                mMediaPlayer.prepare();
            }catch (IllegalStateException e) {
                Log.e("AppContext", e.toString());
                e.printStackTrace();
                return;
            }catch (IOException e) {
                Log.e("AppContext", e.toString());
                e.printStackTrace();
                return;
            }
            mMediaPlayer.start();
        } 
    }
    
    /**
     * Clears every type's flag, not only the one that was playing. One stop therefore releases all
     * isIgnoreAlarm blocks.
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
    private void stopViberator(){
        if (vt!=null){          
            vt.cancel();
            //initial to null to safe
            vt = null;
            // Flags are cleared only when a vibrator was active. The same holds for the player in
            // stopRingtone.
            clearAlarm();
        }
    }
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
     * A value of zero or less uses the stored interval. The first alert comes one interval from
     * now and then repeats every interval. For example, 10,800,000 ms (3 h) first fires at now + 3
     * h.
     */
    public void turnOnFeedingReminder(long milliSecond) {
        if ((turnningOnReminder == false) && (turnningOffReminder == false)) {
            synchronized(this) {
                turnningOnReminder = true;
            }            
        }
        else {
            Log.e("AppContext", "turnningOnReminder || turnningOffReminder");
            return;
        }
        
        AlarmManager alarms = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        //Intent to the alarm receiver class
        Intent mIntent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
        mIntent.putExtra("BABYMAT_INTENT_TYPE", 1);
        mIntent.putExtra("BABYMAT_INTENT_FLAG", 161);
        
        // Request code 0 and this component must match in turnOffFeedingReminder. PendingIntent
        // matching ignores extras, so cancel finds this alarm by component and request code.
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
        // Stores the time of the first alert, not the time the reminder was switched on.
        getInstance().setPreferenceFeedingReminderStartTime(firstTime + milliSecond);
        
        SystemStatus statusTemp = getInstance().getSystemState();
        statusTemp.isFeedingAlarmEnable = true;
        getInstance().setSystemState(statusTemp);
        
        synchronized(this) {
            turnningOnReminder = false;
        }
    }
    public void turnOffFeedingReminder() {        
        if ((turnningOnReminder == false) && (turnningOffReminder == false)) {
            synchronized(this) {
                turnningOffReminder = true;
            }            
        }
        else {
            Log.e("AppContext", "turnningOnReminder || turnningOffReminder");
            return;
        }
        
        AlarmManager alarms = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        //Intent to the alarm receiver class
        Intent mIntent = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
        mIntent.putExtra("BABYMAT_INTENT_TYPE", 1);
        mIntent.putExtra("BABYMAT_INTENT_FLAG", 161);
        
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
    
    private boolean turnningOnReminder = false;
    private boolean turnningOffReminder = false;
    
    
    public String getTemperatureStr() {
        SystemStatus status = getSystemState();
        String ret = "";
        // NULL_VALUE means no reading, which gives an empty string. A temperatureFormat other than
        // 1 or 2 also gives an empty string.
        if (status.matTemperature != CommandProcessor.ParameterMatTemperature.NULL_VALUE) {
            // 1: Celsius, 2: Fahrenheit
            if (status.temperatureFormat == 1) {
                // Rounds half away from zero: 36.5 gives 37, -2.5 gives -3.
                if (status.matTemperature >= 0) {
                    ret = (int)(status.matTemperature + 0.5) + " \u2103";
                }
                else {
                    ret = (int)(status.matTemperature - 0.5) + " \u2103";
                }
            } else if (status.temperatureFormat == 2) {
                ret = "" + convertTemperatureToF(status.matTemperature) + " \u00B0F";
            }
        } else {
            ret = "";
        }


        return ret;
    }
  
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
     * Reads the babyInfoBirthday field, not the stored preference, and returns an empty string
     * when it is null. currentContext must be set to load the plural strings.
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
            
            // Both calendars are rounded to the date first, so the difference is in whole days.
            day = (int)((now.getTimeInMillis() - babyBd.getTimeInMillis()) / milliSecinDay);
            
            if(day <= 100) { //less than 100day
                // A birthday in the future, giving zero or negative days, shows as "0" with the
                // singular day word.
                if(day <= 0) {
                    // less than 1 day
                    ret = 0 + " "  + this.currentContext.getResources().getQuantityString(R.plurals.setting_text_day,1);
                }
                else if(day <= 100) { //1-100 days
                    ret = day + " "  + this.currentContext.getResources().getQuantityString(R.plurals.setting_text_day,day);
                }
            }
            else if (day > 100 && day <= 365) { //months and days
                // Months counted as year * 12 + month, so their difference spans year boundaries.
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
                    Calendar previouseMonth = CalUtil.getCalendarRoundToDate(babyBd.getTime());
                    previouseMonth.add(Calendar.MONTH, -1);
                    int totalDayPreviousMonth = CalUtil.getDayInMonth(previouseMonth.get(Calendar.YEAR), 
                            previouseMonth.get(Calendar.MONTH) + 1);
                    // Borrowed days use the length of the month before the birth month. Born Jan
                    // 31, on May 15: 4 months becomes 3, then 31 - 31 + 15 = 15, giving "3 months
                    // 15 days".
                    dayBr = totalDayPreviousMonth - babyDay + nowDay;
                }
                
                // Exactly twelve months with no days left shows as one year instead of "12
                // months".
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
                
                int babyTot = babyBd.get(Calendar.YEAR) * 12 + babyBd.get(Calendar.MONTH);
                int nowTot = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
                
                int monthBr = nowTot - babyTot;
                
                int babyDay = babyBd.get(Calendar.DAY_OF_MONTH);
                int nowDay = now.get(Calendar.DAY_OF_MONTH);
                if (nowDay < babyDay) {
                    //minus one month
                    monthBr --;
                }

                // Born 2022-03-20, on 2024-01-10: 22 months drop to 21 because 10 < 20. That gives
                // 1 year 9 months.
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

    public int convertTemperatureToF(double temperatureC) {
        // F = C * 9 / 5 + 32, rounded half away from zero: 37.0 gives 98.6, then 99. -18 gives
        // -0.4, then 0.
        double temp = ((9.0 * temperatureC) / 5.0) + 32;
        int temperatureF;
        if (temp >= 0) {
            temperatureF = (int)(temp + 0.5);
        } else {
            temperatureF = (int)(temp - 0.5);
        }
        return temperatureF;
    }
}
