package com.WelveRel.BabyMat;
import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.WelveRel.BabyMat.ormDatabase.AppSettings;
import com.WelveRel.BabyMat.ormDatabase.DatabaseHelper;
import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.WelveRel.BabyMat.util.CalUtil;
import com.fenrotra.Utility.CommandProcessor;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Application subclass that caches the DB access objects and rebuilds each day's sleep log by
 * merging records at one-minute resolution.
 */
public class AppContext extends Application {

	public static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static AppContext instance = null;

	RuntimeExceptionDao<SleepLog, Long> sleepLogDao;

	private Handler handler = new Handler();

	private int daytimeStartMins = 0;
	private int daytimeEndMins = 0;

	private DatabaseHelper databaseHelper = null;
	RuntimeExceptionDao<AppSettings, Long> appSettinggDao = null;

	/**
	 * Days before today, with NONE = -1 meaning no day is selected.
	 */
	public enum HISTORYLOGDATE
	{
		NONE(-1),
		TODAY(0),
		YESTERDAY(1),
		PAST2DAY(2),
		PAST3DAY(3),
		PAST4DAY(4),
		PAST5DAY(5),
		PAST6DAY(6);

		private int diff;

		HISTORYLOGDATE(int diff)
		{
			this.diff = diff;
		}

		public int getDiff()
		{
			return diff;
		}
	}

	/**
	 * Records store the ordinal in babyStatus and read it back with values()[...], so reordering
	 * or inserting constants changes the meaning of stored rows.
	 */
	public enum LOGTYPE
	{
		LOGTYPE_SLEEPING,
		LOGTYPE_MOVING,
		LOGTYPE_NOTSLEEPING
	}

	/**
	 * viewType 1 builds the daily chart, 2 the week from Sunday, and 3 the whole month. Any other
	 * value changes nothing and still returns true.
	 */
	public boolean fetchHistoryLog(Date date, int viewType){
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");

		String str = formatter.format(date.getTime());
		Log.d("AppContext", "fetchHistoryLog date:" + str );

		if ( viewType == 1 )
		{

			clearSleepingLogData();
			clearMovingLogData();
			clearNotSleepingLogData();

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
			// DAY_OF_WEEK counts from Sunday = 1, so Wednesday (4) steps back 3 days.
			beginOnSunday.add(Calendar.DATE, -(beginOnSunday.get(Calendar.DAY_OF_WEEK)-1) );

			for ( int i = 0; i < 7; i++ )
			{
				int totalSleepDayTimeDay = 0;
				int totalSleepNightTimeDay = 0;
				// Days not before today add zeros, so the week always has 7 entries.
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
							// Milliseconds to whole minutes, truncated: 90,000 ms adds 1.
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
			// Calendar.MONTH is zero-based, hence the +1: February gives 1 + 1 = 2.
			beginOnFirst.set(Calendar.DAY_OF_MONTH, 1     );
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
					// Days not yet reached still add zeros, so the month has one entry per day.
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

	public boolean getIsHistoryTabSelected()
	{
		return getInstance().currentView == CurrentView.HISTORY;
	}

	/**
	 * sleepLogDao and appSettinggDao are assigned only here, so code that uses them relies on this
	 * having run first.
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
	 * Merges mat data for the day of newLog.startDateTime into the stored log for that day. A null
	 * newLog is only logged.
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

			List<SleepLog> existingLog = getDataFromDbByRange(newLog.startDateTime, newLog.startDateTime);

			class MinuteMerge
			{
				public LOGTYPE logType;
				public boolean matRecord;
			}

			// One slot per minute of the day (24 * 60 = 1440); a null slot means nothing is logged
			// for that minute.
			MinuteMerge [] minMergeArray = new MinuteMerge[1440];

			// put the log data to the array
			for (SleepLog  existingSleepLog : existingLog )
			{
				int recordStartMin = CalUtil.getMinuteOfDay(existingSleepLog.startTime);
				// End minute is exclusive: 08:00 to 08:30 fills slots 480..509. A record whose end
				// minute is not after its start minute fills no slots.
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
						// A mat minute only replaces an empty or mat-sourced slot, so minutes from
						// a non-mat record are never overwritten by mat data.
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

			// Sleeping data is applied after moving data, so where the two overlap, sleeping wins.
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

			// Run-length pass: consecutive slots with the same type and source become one record.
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


						// On a change at minute i, the closed record ends at i and the new run
						// starts at i, so adjacent records share that boundary minute. The last
						// slot (1439) closes any open run and ends it at 1439.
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
					// An empty slot closes the open run with its end at this empty minute.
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

			// The day's rows are deleted before the merged set is written, so the merged records
			// replace the day rather than being added to it.
			deleteDataFromDbByDay( newLog.startDateTime );
			for ( SleepLog record : mergedSLs )
			{
				// A merged record that fails validation is dropped. Its original row has already
				// been deleted.
				if ( validateSaveLogParam(new Date(record.startTime), new Date(record.endTime)) )
				{
					saveLogDataToDB(new Date(record.startTime), new Date(record.endTime), record.babyStatus, record.matRecord);
				}
			}
		}
		else
		{
			Log.e("AppContext", "param == null");
		}
	}

	/**
	 * Same minute merge as mergeLogs with no new data. It collapses the day's stored rows, and for
	 * overlapping minutes the record read later wins.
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
	 * Returns true once the range passes validation, before the save has run. The record is saved
	 * as a non-mat sleeping record and then merged with the rest of that day.
	 */
	public boolean SaveManualSleepLogDataToDB(final Date sleepStartTime, final Date sleepEndTime){

		if(validateSaveLogParam(sleepStartTime, sleepEndTime)){
			Log.e("validateSaveLogParam", "true");
			// The posted work runs later on the looper of the thread that created handler.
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
	 * Deletes the row with this id and then asks the history view to redraw.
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

					// Every delete in this class takes the same class lock, so deletes from these
					// paths do not run at once.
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
	 * Runs on the calling thread. It removes rows that start and end within the day's bounds, of
	 * every type and source.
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
	 * Clears every sleep log row. Unlike the single-row delete, it sends no broadcast.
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

}
