package com.WelveRel.BabyMat;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.WelveRel.BabyMat.util.CalUtil;
import com.fenrotra.Utility.CommandProcessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.achartengine.AchartEngineContext;

/**
 * Application-wide state for the mat. Commands are built by CommandProcessor and written through
 * DataRedirector, and the receiveCommand methods apply the mat's replies.
 */
public class AppContext extends Application {
	
	private Handler handler = new Handler();
	private DataRedirector dataRedirector = null;
	private CommandProcessor cp = new CommandProcessor();
	// history log refetch attempts, one retry at most
	private int refetchHistoryLogTimes = 0;
	
	// wave on/off
	private boolean isWaveActive = false;
	// data received on/off
	private boolean isWaveDataReceived = false;
	
	// the date which user selected to be fetched 
	private HISTORYLOGDATE historyLogSelectDate = HISTORYLOGDATE.NONE;
	
	// LOGTYPE
	public enum LOGTYPE {
		LOGTYPE_SLEEPING,
		LOGTYPE_MOVING,
		LOGTYPE_NOTSLEEPING		
	}
		
	// HISTORYLOGDATE
	public enum HISTORYLOGDATE {
		NONE(-1), 
		TODAY(0), 
		YESTERDAY(1), 
		PAST2DAY(2), 
		PAST3DAY(3), 
		PAST4DAY(4), 
		PAST5DAY(5), 
		PAST6DAY(6);

		HISTORYLOGDATE(int diff) {
			this.diff = diff;
		}

		private int diff;

		public int getDiff() {
			return this.diff;
		}		
	}
	
	/**
	 * Like every send here, this drops the command with only a log line when no redirector is set
	 * or SPP is not connected.
	 */
	public void sendCommandSetSensitivityLevel(int level){
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		// Levels outside 1-3 fall back to 2. For example, 0 or 5 sends level 2.
		int lvl = 2;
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
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		byte[] command = cp.composeFactoryResetRequest();
		dataRedirector.write(command);
	}
	
	public void sendCommandSetMatVolume(int value) {
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeSetMatVolume(value);
		dataRedirector.write(command);
	}
	
	public void sendCommandMuteSpeaker(boolean isMuted) {
		// Mats with a Bluetooth version below 16 never get the mute command, and no log is written
		// for them.
		if (this.getMatBluetoothVersion() < 16) {
			return;
		}
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataRedirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeMuteSpeaker(isMuted);
		dataRedirector.write(command);
	}
	
	public void sendCommandClearAlarm() {
		Log.e("CLEAR", "dataReirector not been set");
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
		byte[] command = cp.composeClearAlarm();
		dataRedirector.write(command);
	}
	
	public void sendCommandA2dpConnectRequest() {
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}		
		byte[] command = cp.composeA2dpRequest(true);
		Log.d("AppContext", "sendCommandA2dpConnectRequest");
		dataRedirector.write(command);
	}
	
	public void sendCommandA2dpDisconnectRequest() {
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeA2dpRequest(false);
		dataRedirector.write(command);
	}
	
	private void sendCommandSwitchSoundMonitor(boolean isOn) {
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
				
		byte[] command = cp.composeSwitchSoundMonitor(isOn);
		dataRedirector.write(command);
	}
	
	// Receive command - baby status
	public void receiveCommandBabyStatus(CommandProcessor.ParameterBabyStatus babyState){
		Log.e("receiveCommandBabyStatus", "receiveCommandBabyStatus");
		this.setBabyState(babyState);
		
		// Each baby status acts as a check. While the wave is on and no BreathScope sample has
		// arrived, the request is sent again.
		if (isWaveDataReceived == false && isWaveActive) {
			Log.d("AppContext",  "not received BreathScope data, resend BreathScope data request");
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
			// A base time of 0 means no sample has been charted yet. The first sample becomes x =
			// 0. Later samples use milliseconds since then, for example base 1000 and now 1500
			// gives x = 500.
			if (baseTimemillseconds == 0) {
				AchartEngineContext.getInstance().setInitTimemillseconds(fncTimemillseconds);
				x = 0;
			}else
				x = fncTimemillseconds - baseTimemillseconds;
			double y =  param.breathScope;
			AchartEngineContext.getInstance().addSeriesValue(x,y);
		}else{
			Log.d("AppContext", "chart not created yet");
		}
		
		// Once set, this flag stops the resend in receiveCommandBabyStatus.
		if (isWaveDataReceived == false) {
			Log.d("AppContext", "received BreathScope Data");
			isWaveDataReceived = true;
		}
	}

	public void receiveCommandTemperatureResponse(CommandProcessor.ParameterMatTemperature param) {
		// The system state is read, changed and written back as a whole, and the other receive
		// handlers do the same.
		SystemStatus statusTemp = this.getSystemState();
		statusTemp.matTemperature = param.temperatureC;
		this.setSystemState(statusTemp);
	}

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

	public void receiveCommandSyncMatInfo(CommandProcessor.ParameterMatInfo param) {
		SystemStatus statusTemp = this.getSystemState();
		statusTemp.matType = param.matType;
		statusTemp.matVersion = param.matVersion;
		this.setSystemState(statusTemp);		
	}	

	public void sendMatMcuVersionRequest() {
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		Log.e("REQUEST", "request MCU");
		
		byte[] command = cp.composeMatMcuVersionRequest();
		dataRedirector.write(command);
	}
	
	public void sendMatBluetoothVersionRequest() {
		if (this.dataRedirector == null) {
			Log.d("AppContext", "dataReirector not been set");
			return;
		}
		if (this.getSystemState().isSppConnected == false) {
			Log.d("AppContext", "writing failed - PROFILE_SPP not connected");
			return;
		}
		
		byte[] command = cp.composeMatBluetoothVersionRequest();
		dataRedirector.write(command);
		
		Log.e("BTverRequest", "request");
	}


	/**
	 * The mat asks for the time, and the reply is a time sync command.
	 */
	public void receiveCommandSyncTimeRequest() {
		this.sendCommandSyncTime();		
	}

	public void receiveCommandPatchResponse() {
		Log.d("AppContext", "receiveCommandPatchResponse!!!");
		this.setPreferenceIsPatched(true);
	}	
	
	public void receiveCommandMatShutdown() {
		Log.d("AppContext", "receiveCommandMatShutdown!!!");
		this.setMatShutDown(true);	
	}
	
	public void receiveCommandSoundLevel(CommandProcessor.ParameterSoundLevel sound) {
		SystemStatus statusTemp = this.getSystemState();		
		
		statusTemp.setSoundLevelValue(sound.soundLevel);
		
		this.setSystemState(statusTemp);
	}
	
	public void receiveCommandActivityLog(CommandProcessor.ParameterSleepingLog log){
		Log.e("-----","receiveCommandActivityLog");
		// fetchHistoryLog turns the wave off. It is turned back on here only if the breath view is
		// showing.
		if(isBreathscopeInActiveMode() == false){	
			if(this.currentView == CurrentView.BREATH)
				this.turnOnBreathscopeWave();
		}
		
		Date currentDate = new Date();
		if(log == null){
			// A null log is retried only once, with the same selected date. A second null shows a
			// toast and resets the counter, so the next failure gets one retry again.
			if(refetchHistoryLogTimes < 1) {
				Log.e("AppContext", "activity fetching error, retry 1 more times");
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
			Log.e("AppContext", "log.startDateTime == null or log.endDateTime == null");
			return;
		}
		
		if (setHistoryLogDate(log.startDateTime) == false) {
			Log.e("AppContext", "invalid date");
		} else {
		
			// Only logs with a positive duration are merged. A log whose start equals its end is
			// dropped silently.
			if (log.endDateTime.getTime() > log.startDateTime.getTime()) {
				// The merge and chart update run through the handler created with this
				// Application, so they run on the main thread.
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
	 * Rebuilds all three series from scratch and always ends with the HISTORYLOG_RECEIVED
	 * broadcast, even when the date is invalid.
	 */
	public void updateDailyChartArray(List<SleepLog> slList, Calendar reference) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.WelveRel.BabyMat.action.HISTORYLOG_RECEIVED");
		clearSleepingLogData();
		clearMovingLogData();
		clearNotSleepingLogData();
		
		// mat date invalid
		if (setHistoryLogDate(reference.getTime()) == false) {
			Log.e("AppContext", "invalid date");
			// An invalid date shows the whole day, minutes 0 to 1439, as not sleeping.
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
				// For today, records starting after now are skipped and their ends are clipped to
				// now. With now at 600, 550-700 becomes 550-600.
				if (startMin > now)
					continue;// no process
				// endMin greater than now
				if (endMin > now)
					endMin = now;
			}
			
			// babyStatus is used as an index into LOGTYPE.values(), so the enum order must stay
			// sleeping, moving, not sleeping (0, 1, 2). A status of 3 or more throws
			// ArrayIndexOutOfBoundsException.
			addLogData(LOGTYPE.values()[sl.babyStatus], startMin, endMin);
		}
		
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
	 * Returns the gaps between records as {startMin, endMin} pairs in minutes of the day (0-1439).
	 * The records must be sorted by start time and fall on the reference day.
	 */
	private List<int[]> getAbsenseListOfDay(List<SleepLog> slList, Calendar reference, boolean threeMinConditions) {
		int now = CalUtil.getMinuteOfDay(new Date().getTime());// Get current minute from midnight (000-1439)		
			
		List<int[]> absenceList = new ArrayList<int[]>();
		
		// no logs: the whole day (or the day up to now) is absence
		if (slList.size() == 0) {
			if (CalUtil.isToday(reference.getTime())) {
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
			
			// Adds a leading gap from midnight, unless the first record starts at 00:00.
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
					
					// Touching records add no gap. 100-200 followed by 200-300 adds nothing, while
					// 100-200 followed by 250-300 adds 200-250.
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
	 * NONE leaves the date as today, the same as TODAY. Other values step back by their day count.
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
	
	public static Date addDay(Date date) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, + 1);
	    return cal.getTime();
	}
	public static Date prvDay(Date date, int prvDays) {
		// The long cast keeps the product from overflowing int. For example, 86,400,000 ms times
		// 25 days is past 2,147,483,647. This subtracts fixed 24-hour spans, not calendar days as
		// addDay does.
		Date retdate = new Date(date.getTime() - ( ( long )24 * 60 * 60 * 1000 * prvDays ));
	    return retdate;
	}
	
	private boolean setHistoryLogDate(Date date) {
		
		boolean isValidDate = true;
		
		if (date == null)
			isValidDate = false;		
		else {
			// getYear() counts from 1900. The mat date and the phone clock must both fall in
			// 2001-2199, or a time sync is sent to the mat. A null date returns false without a
			// sync.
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
				Log.d("AppContext", "mat date invalid, sync time");
				
				this.sendCommandSyncTime();
			}else {
				// When both years pass, the chart context makes the final decision on validity.
				isValidDate = AchartEngineContext.getInstance().setHistoryLogDate(date);
			}
			
		}	
		
		return isValidDate;
	}
	
	private void addLogData(LOGTYPE logType, double startTime, double endTime) {
		// A reversed range is logged and dropped. Equal start and end are kept as a zero-length
		// span.
		if (endTime < startTime) {
			Log.e("AppContext", "add Log Data error - startTime > endTime");
			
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
		i.setAction("com.WelveRel.BabyMat.action.HISTORYLOG_RECEIVED");
		this.sendBroadcast(i);		
	}	
	
	public void sendBroadcastToInvalidateHistoryLogView() {
		Log.e("SLEEP","sendBroadcastToInvalidateHistoryLogView");
		Intent i = new Intent();
		i.setAction("com.WelveRel.BabyMat.action.HISTORYLOG_INVALIDATEVIEW");
		this.sendBroadcast(i);
	}	
	
	public CurrentView currentView = CurrentView.HOME;
	
	public HISTORYLOGDATE getHistoryLogSelectDate() {
		return this.historyLogSelectDate;
	}
	
	public void setHistoryLogSelectDate(HISTORYLOGDATE date) {
		this.historyLogSelectDate = date;
	}
	
	// turns off the breathscope and sound monitor and requests the log of the given day; false for NONE
	public boolean fetchHistoryLog(HISTORYLOGDATE date) {
		boolean fReturn = false;
		// NONE (-1) sends nothing and returns false. The breathscope and sound monitor are left as
		// they are.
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
			// Records are changed in place. Clipping writes the new endTime into the caller's
			// objects as well.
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
}
