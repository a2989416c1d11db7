package com.WelveRel.BabyMat;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.WelveRel.BabyMat.util.CalUtil;
import com.fenrotra.Utility.CommandProcessor;
import com.fenrotra.Utility.StringUtility;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.AchartEngineContext;

public class AppContext extends Application {

    private DataRedirector dataRedirector = null;
    private CommandProcessor cp = new CommandProcessor();
    private float soundMonitorNotActiveTime = 0;
    private CommandProcessor.ParameterBabyStatus babyState = null;
    private SystemStatus systemStatus = null;
    private boolean isAlarmDialogShown = false;
    private boolean isAlarmClearedByUser = false;
    private boolean isWaveActive = false;
    private boolean isSoundMonitorActive = false;
    private boolean isWaveDataReceived = false;
    private boolean isMatShutDown = false;
    
    private HISTORYLOGDATE historyLogSelectDate = HISTORYLOGDATE.NONE;

    /**
     * diff is the number of days back from today. NONE (-1) means no day is selected.
     */
    public static enum HISTORYLOGDATE {
        NONE(-1), TODAY(0), YESTERDAY(1), PAST2DAY(2), PAST3DAY(3), PAST4DAY(4), PAST5DAY(5), PAST6DAY(6);
        private int diff;

        HISTORYLOGDATE(int diff) {
            this.diff = diff;
        }

        public int getDiff() {
            return diff;
        }
    }

    /**
     * The ordinal is written as babyState for gap entries, so reordering the constants changes
     * those stored values.
     */
    public static enum LOGTYPE {
        LOGTYPE_SLEEPING,
        LOGTYPE_MOVING,
        LOGTYPE_NOTSLEEPING,
    }

    public ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS> getSleepingActivityDetailsDaily(Date selectedDay)
    {
        ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS> retList = null;

        // A null day returns null, not an empty list.
        if(selectedDay == null)
            return retList;
        retList = new ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS>();
        List<SleepLog> slList = getDataFromDbByRange(selectedDay,selectedDay);
        // Absence gaps are computed from the filtered list, so records and gaps cover the same
        // data.
        slList = removeFutureRecord(slList);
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
        for(int[] startEndTime : absenseList)
        {
            HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS details = new HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS();
            // Gap bounds are minute offsets turned into times on the selected day.
            details.startTime = CalUtil.getDateFromMinutes(selectedDay, startEndTime[0]);
            details.endTime = CalUtil.getDateFromMinutes(selectedDay, startEndTime[1]);
            details.isLogFromMat = false;
            // An id of -1 marks a gap entry that has no database row.
            details.idInDatebase = -1;
            details.babyState = LOGTYPE.LOGTYPE_NOTSLEEPING.ordinal();
            retList.add(details);
        }

        //sort
        Collections.sort(retList);
        return retList;
    }

    public int getAverageSleepingTimeMinsMonthly()
    {
        int ret = 0;
        int sleepingTimeMins = 0;
        int sleepingDayNo = 0;
        if(AchartEngineContext.getInstance().getActivityLogMonthlyData() == null)
            return ret;
        List<Double[]> sleepinglog = AchartEngineContext.getInstance().getActivityLogMonthlyData();
        // Only the first series is averaged, and only when at least two series exist.
        if(sleepinglog.size() > 1)
        {
            Double[] temp = sleepinglog.get(0);
            if(temp != null)
            {
                for(int i=0;i<temp.length;i++)
                {
                    // Days with zero or negative minutes do not count as days.
                    if(temp[i] > 0) {
                        sleepingDayNo += 1;
                        // The compound assignment truncates the running total to int each time,
                        // e.g. 400.7 then 380.2 gives 780, so the result is 390 over 2 days.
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
        AchartEngineContext.getInstance().setSleepingLogData(notSleepingLogDataList);
    }

    public CommandProcessor.ParameterBabyStatus getBabyState()
    {
        return babyState;
    }

    public String getBabyStateString()
    {
        // These states show a blank instead of a rate. Apnea shows "00" even though it is checked
        // after them.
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

    public void setBabyState(CommandProcessor.ParameterBabyStatus state)
    {
        boolean isBreathRateUpdate = false;
        boolean isBabyStateUpdate = false;
        boolean isSystemStateUpdate = false;
        // A null state is ignored completely and does not clear the data-received timer.
        if(state != null) {
            dataReceivedTimerClear();
            // The first state ever received forces the baby, breath-rate and system updates.
            if (babyState == null) {
                isBreathRateUpdate = true;
                isBabyStateUpdate = true;
                isSystemStateUpdate = true;
                synchronized (this) {
                    babyState = state;
                }
            } else if (!babyState.commandStr.equals(state.commandStr)) {
                Log.d("AppContext", "setBabyState() - babyState.commandStr:" + babyState.commandStr + ", not equal state.commandStr:" + state.commandStr + ".");
                if (babyState.breathRate != state.breathRate) {
                    isBreathRateUpdate = true;
                }
                if (babyState.rssiVal != state.rssiVal) {
                    isSystemStateUpdate = true;
                }
                // The battery flag is compared only when isStateChanged reports a change.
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
                Log.d("AppContext", "setBabyState() - babyState.commandStr:" + babyState.commandStr + ", equal state.commandStr:" + state.commandStr + ".");
                if(isNeedReCreateAlarm(babyState))
                {
                    isBabyStateUpdate = true;
                    Log.d("AppContext", "Need recreate Alarm!");
                }
                else if(isNeedReClearMatAlarm(babyState)){
                    Log.d("AppContext", "Reclear Mat Alarm!");
                    Log.e("CLEAR", "Auto");
                    AppContext.getInstance().sendCommandClearAlarm();
                }
            }
            if(isBabyStateUpdate) {
                updateBabyState();
            }
            if(isSystemStateUpdate) {
                // getSystemState returns a new object, so the changed fields must be stored back
                // through setSystemState.
                SystemStatus statusTemp = getSystemState();
                // babyState has already been replaced here, so the new values are read.
                statusTemp.isMatBatteryLow = babyState.isBetteryLow;
                statusTemp.setRssiValue(babyState.rssiVal);
                setSystemState(statusTemp);
            }
            if (isBreathRateUpdate) {
                // The BR string goes to the chart even for the null marker; it then reads " ".
                AchartEngineContext.getInstance().setBabyBR(getBabyBRString());
                // A rate of 0 or the null marker leaves the status text and image unchanged. A
                // negative rate clears them.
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

                Intent updateIntent = new Intent("com.WelveRel.BabyMat.action.BREATHRATE_UPDATE");
                sendBroadcast(updateIntent);
            }
        }
    }

    public void clearBabyState()
    {
        babyState = null;
        AchartEngineContext.getInstance().setBabyStateStr(" ");
        AchartEngineContext.getInstance().setBabyStateImage(BitmapFactory.decodeResource(getResources(),R.drawable.link_loss_small));
    }

    public synchronized void updateBabyState()
    {
        Log.d("AppContext", "updateBabyState()");
        if (babyState == null) {
            Log.e("AppContext", "updateBabyState() babyState == null");
        }else {
            // The first matching flag wins, so this order sets the status priority: apnea over
            // toggle over abnormal rate, and so on.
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
            Log.d("AppContext", "updateBabyState() send ACTION_BABY_STATUS_UPDATE");
            Intent updateIntent = new Intent("com.WelveRel.BabyMat.action.BABY_STATUS_UPDATE");
            sendBroadcast(updateIntent);
        }
    }

    public void setSystemState(SystemStatus status)
    {
        if(status != null) {
            Log.d("AppContext", "setSystemState:"+status.toString());
            boolean isSystemStateUpdate = false;
            // A state with SPP disconnected is always broadcast, even if equal to the stored one.
            // A connected state clears the shut-down flag.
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
                Intent updateIntent = new Intent("com.WelveRel.BabyMat.action.SYSTEM_STATUS_UPDATE");
                sendBroadcast(updateIntent);
                Log.d("AppContext", "send ACTION_SYSTEM_STATUS_UPDATE");
            }
            else
                Log.e("TIMER","no isSystemStateUpdate");
        }
    }

    public SystemStatus getSystemState()
    {
        // This always returns a new instance, never the stored one, so edits to it do not take
        // effect by themselves.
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

    public void breathscopeNotInActiveMode()
    {
        // The turn-off timer starts only while the wave is on.
        if(isWaveActive)
            startTurnoffwavetimer();
    }

    public void breathscopeInActiveMode()
    {
        stopTurnoffwavetimer();
    }

    public void turnOffBreathscopeWave()
    {
        Log.e("OFF","turnOffBreathscopeWave");
        stopTurnoffwavetimer();
        isWaveActive = false;
        sendCommandBreathScopeRequest(false);
    }

    public void turnOnBreathscopeWave()
    {
        Log.e("ON","turnOnBreathscopeWave");
        breathscopeInActiveMode();
        isWaveActive = true;
        // This resets the flag so the next wave data is seen as the first since switching on.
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

    private void startTurnoffSoundmonitorTimer()
    {
        // A nonzero value (1.0) marks the turn-off countdown as started, and 0 marks it stopped.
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

    public void turnOffSoundmonitor()
    {
        stopTurnoffSoundmonitorTimer();
        isSoundMonitorActive = false;
        sendCommandSwitchSoundMonitor(false);
    }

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
        Intent updateIntent = new Intent("com.WelveRel.BabyMat.action.ACTION_SWITCH_TO_HOME_TAB");
        sendBroadcast(updateIntent);
    }

    public boolean isBreathscopeInActiveMode()
    {
        return isWaveActive;
    }

    public synchronized void broadcastAlarmBeeBeeShown()
    {
        Intent updateIntent = new Intent("com.WelveRel.BabyMat.action.ALARM_BEEBEE_SHOWN");
        sendBroadcast(updateIntent);
        setAlarmBeeBeeDialogShown(true);
    }

    public synchronized void broadcastAlarmBeeBeeMiss()
    {
        // The miss broadcast is sent only once per shown dialog, because it clears the flag.
        if(isAlarmDialogShown) {
            Intent updateIntent = new Intent("com.WelveRel.BabyMat.action.ALARM_BEEBEE_MISS");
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

    public synchronized void closeAlarmBeeBee()
    {
        // This does not reset isAlarmDialogShown. That happens only through
        // broadcastAlarmBeeBeeMiss.
        if(isAlarmDialogShown) {
            Intent closeAlarmIntent = new Intent("com.WelveRel.BabyMat.Alarm.action.CloseBeebeeAlarm");
            sendBroadcast(closeAlarmIntent);
            Log.d("AppContext", "sent ACTION_CLOSE_BEEBEE_ALARM");
        }
    }

    public void sendCommandStopMonitoring(){
        // Every send method uses this guard. With no redirector or no SPP link, the command is
        // dropped and only logged; nothing is queued or retried.
        if(dataRedirector == null){
            Log.d("AppContext","dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d("AppContext","writing failed - PROFILE_SPP not connected");
        }else {
            byte[] command = cp.composeStopMonitoringRequest();
            dataRedirector.write(command);
        }
    }

    private void sendCommandBreathScopeRequest(boolean on){
        if(dataRedirector == null){
            Log.d("AppContext","dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d("AppContext","writing failed - PROFILE_SPP not connected");
        }else {
            byte[] command = cp.composeBreathScopeRequest(on);
            dataRedirector.write(command);
        }
    }

    public boolean sendCommandActivityLogRequest(HISTORYLOGDATE date){
        Log.e("requesting",""+date);
        boolean ret = false;
        if(dataRedirector == null){
            Log.d("AppContext","dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d("AppContext","writing failed - PROFILE_SPP not connected");
        }else {
            // the requested day is sent as a single bit
            byte durationDays;
            // Each case sends 1 shifted left by the day's diff, e.g. TODAY (0) gives 1 and
            // PAST4DAY (4) gives 16. PAST6DAY gives 64, the highest one-hot value a signed byte
            // can hold.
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
                // NONE writes nothing, keeps the previous historyLogSelectDate and returns false,
                // as does a missing redirector or SPP link.
                default:
                    return ret;
            }
            // The selected day is recorded only for a valid day and before the write, so it is
            // already set when the reply arrives.
            historyLogSelectDate = date;
            byte[] command = cp.composeActivityLogRequest(durationDays);
            dataRedirector.write(command);
        }
        return ret;
    }

    public void sendCommandSyncTime(){
        Log.e("sendCommandSyncTime","sendCommandSyncTime");
        if(dataRedirector == null){
            Log.d("AppContext","dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d("AppContext","writing failed - PROFILE_SPP not connected");
        }else {
            // The time is sent as 14 digits, day first, on a 24-hour clock, in the phone's default
            // time zone.
            SimpleDateFormat dateformat1 = new SimpleDateFormat("ddMMyyyyHHmmss");
            String now = dateformat1.format(new Date());
            byte[] command = cp.composeSyncTime(now);
            dataRedirector.write(command);
        }
    }

    public void sendCommandPatch(){
        if(dataRedirector == null){
            Log.d("AppContext","dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d("AppContext","writing failed - PROFILE_SPP not connected");
        }else {
            String commandStr = "A00001001206005B07005B08005B09005A0A005A0B005AFF";
            // The fixed frame is converted two hex digits per byte and written unchanged.
            byte[] command = StringUtility.hexStr2Bytes(commandStr);
            dataRedirector.write(command);
        }
    }

    public void sendCommandSyncAlarmType(boolean wakeupAlarmTypeVal, boolean absenseAlarmTypeVal,boolean rapidBR, boolean slowBR){
        if(dataRedirector == null){
            Log.d("AppContext","dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d("AppContext","writing failed - PROFILE_SPP not connected");
        }else {
            // Bit 64 (0x40) is always set. Wakeup adds 1, absence 2, rapid BR 4 and slow BR 8, so
            // absence plus slow gives 0x4A, logged as "4a".
            short param = 64;
            // This branch assigns 64|2 instead of OR-ing into param, so it must stay the first
            // flag checked or earlier bits would be lost.
            if(absenseAlarmTypeVal){
                // The most this can reach is 0x4F, under 128, so the byte casts never turn the
                // value negative.
                param = (byte)(64 | 2);
            }
            if(wakeupAlarmTypeVal){
                param = (byte)(param | 1);
            }
            if(rapidBR){
                param = (byte)(param | 4);
            }
            if(slowBR){
                param = (byte)(param | 8);
            }

            Log.e("ALARMSET", String.format("%02x", param));

            byte[] command = cp.composeSyncAlarmStatus(param);
            dataRedirector.write(command);
        }
    }

    public void sendCommandSyncDeviceInfo(){
        if(dataRedirector == null){
            Log.d("AppContext","dataReirector not been set");
        }else if(!getSystemState().isSppConnected){
            Log.d("AppContext","writing failed - PROFILE_SPP not connected");
        }else {
            String phoneName = "01";
            // The OS type sent is the Android API level number.
            int osType = Build.VERSION.SDK_INT;
            byte[] command = cp.composeSyncDeviceInfo(phoneName, osType);
            dataRedirector.write(command);
        }
    }
}
