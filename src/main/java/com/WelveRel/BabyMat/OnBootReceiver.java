/*
 * Re-arms the repeating feeding reminder when a broadcast arrives, using the on/off switch, start
 * time and interval stored in app preferences. When the switch is on, it builds an intent aimed at
 * AlarmBroadcastReceiver and tags it as a feeding alarm. It then moves the start time forward by
 * whole intervals and hands it to AlarmManager as a repeating wakeup alarm.
 */
package com.WelveRel.BabyMat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class OnBootReceiver extends BroadcastReceiver {

	private static final int PERIOD = 5000;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.e("VALUE..onReceive", "onReceive");
		
		boolean switchFlag = AppContext.getInstance().getPreferenceFeedingSwitch();
		long startTime = AppContext.getInstance().getPreferenceFeedingReminderStartTime();
		long interval = AppContext.getInstance().getPreferenceFeedingReminderInterval();
		
		Log.e("VALUE..interval", interval+"");
		Log.e("VALUE..start time", startTime+"");
		Log.e("VALUE..switch", switchFlag+"");
		
		if(switchFlag){
			
			Log.e("VALUE","ScheduledService"+switchFlag);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent4AlarmManager = new Intent(context,
					AlarmBroadcastReceiver.class);
			intent4AlarmManager.putExtra(
					AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_FEEDING_ALARM_VALUE);
			intent4AlarmManager.putExtra(
					AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_TO_RUN_FRONT_NOTIFICATION_VALUE);
			PendingIntent intentScheduledService = PendingIntent.getService(
					context, 0, intent4AlarmManager, 0);

			// start the feeding reminder alarm from next time
			Date startTimeAlarm = new Date(startTime + interval);

			// next alarm
			Date now = new Date();

			// AlarmManager should start from the first alarm time but not
			// quick time, so we recalculate the startTime...
			while (!(startTime + interval > now.getTime())) {
				// Advances by whole intervals until the next step would pass now. For example,
				// start 1000, interval 500 and now 2200 give 1500, then 2000, and the loop stops
				// because 2500 > 2200. A start that is later than now minus one interval is kept
				// as it is.
				startTime = startTime + interval;
			}
			
			// RTC_WAKEUP takes wall-clock milliseconds, matching the stored start time, and wakes
			// the device to fire.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, interval,
					intentScheduledService);
		}
	}

	

}
