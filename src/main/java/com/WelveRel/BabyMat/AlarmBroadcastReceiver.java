package com.WelveRel.BabyMat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Date;

/**
 * Wakes the screen and, when the flag is 161, opens MainActivity with the alarm type, the flag and
 * the time the intent was handled.
 */
public class AlarmBroadcastReceiver extends IntentService {
	private static final String TAG = "AlarmBroadcastReceiver";
	// wake lock current opened
	private static PowerManager.WakeLock mWakeLock = null;

	public AlarmBroadcastReceiver() {
		super("Feeding Alarm");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e(TAG, "onReceive");   
		// handle intent
		Date currentTimeStamp = new Date(System.currentTimeMillis());

		if( intent != null ){
			// wakeup our screen
			wakeLockOn(this);
			// check what is the intent type
			int intentType = intent.getIntExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_NONE_VALUE);
			// check what is the flag
			int intentFlag = intent.getIntExtra(AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_NONE_VALUE);
			// launch our application
			if(intentFlag == AppContext.INTENT_FLAG_TO_RUN_FRONT_NOTIFICATION_VALUE){
				Intent intentOnClick = new Intent(this, MainActivity.class);

				intentOnClick.putExtra(AppContext.INTENT_FLAG_KEY, intentFlag);
				intentOnClick.putExtra(AppContext.INTENT_TYPE_KEY, intentType);
				intentOnClick.putExtra(AppContext.INTENT_TIMESTAMP_KEY, currentTimeStamp.getTime());

				intentOnClick.setAction(Intent.ACTION_MAIN);
				// feeding alarm keeps the default flags
				if(intentType == AppContext.INTENT_TYPE_FEEDING_ALARM_VALUE){
					intentOnClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					// For alarms other than feeding, setFlags replaces any earlier flags, and an
					// existing MainActivity is brought to the front.
					intentOnClick.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentOnClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				this.startActivity(intentOnClick);
			}

			// On the main thread, since this worker's looper ends when the intent is handled.
			Handler handler = new Handler(Looper.getMainLooper());
			// Release waits 5000 ms so the screen stays on while the activity starts.
			handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					wakeLockRelease();
				}
			}, 5000L);
		}
	}

	private void wakeLockRelease(){
		Log.d(TAG, "wakeLockRelease");

		// Does nothing when no lock was taken.
		if( mWakeLock != null ){
			mWakeLock.release();

			mWakeLock = null;

			Log.d(TAG, "mWakeLock.release()");
		}
	}

	private void wakeLockOn(Context context){
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);                    

		long time = SystemClock.uptimeMillis();                    
		// Counts as user activity, so a screen that is already on is not dimmed. Only system apps
		// hold the permission for it; elsewhere the wake lock below does the work.
		try {
			pm.userActivity(time, true);
		} catch (SecurityException e) {
			Log.d(TAG, e.toString());
		}

		Log.d(TAG, "wakeLockOn");

		// A lock is taken only when the screen is off and none is held yet.
		if( pm.isScreenOn() == false && mWakeLock == null ){
			// screen is off: acquire a wake lock that turns it on
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
			mWakeLock.acquire();

			Log.d(TAG, "mWakeLock.acquire()");
		}
	}
}
