/*
 * Wakes on a broadcast and, while the app's should-run preference is set, looks for a running
 * process named after the package. When none is found it starts AppsNeedReStartDialog as a new
 * task. onReceive drives the check, isNamedProcessRunning scans the system's running-process list,
 * and openAppsNeedRestartDlg builds the intent. If the screen is off, openAppsNeedRestartDlg also
 * wakes it and lifts the keyguard just around the start call. The intent carries a timestamp that
 * the dialog compares with the current time to choose between sounding an alarm and relaunching
 * the app.
 */
package com.WelveRel.BabyMat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import java.util.List;

public class AppWatchdogBroadcastReceiver extends BroadcastReceiver{
	private static final String TAG = "AppWatchdogBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e(TAG, "receive");
		boolean processExist;

		Log.e("-1", ""+AppContext.getInstance().getPreferenceAppShouldRunning() );
		// Only when the app is expected to be running is a missing process treated as an abnormal
		// end.
		if(AppContext.getInstance().getPreferenceAppShouldRunning()){
			// The package name serves as the process name, which matches an app's default process
			// when no separate process name is declared for it.
			processExist = isNamedProcessRunning(context,context.getPackageName() );
			Log.e("--processExist", " "+processExist );
			if(!processExist){
				// Starting an activity from this non-Activity context needs
				// FLAG_ACTIVITY_NEW_TASK, which is added when the intent is built.
				Context tempContext= context.getApplicationContext();
				openAppsNeedRestartDlg(tempContext);
			}
		}
	}

	private void openAppsNeedRestartDlg(Context context) {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		Intent intentNotification = new Intent(context,AppsNeedReStartDialog.class);
		intentNotification.putExtra("alarm_type", "test");
		intentNotification.putExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_APPS_ABNORMAL_TERMINATED_ALARM_VALUE);
		// The dialog plays its alarm only if it starts within 3000 ms of this value; a later start
		// relaunches the app instead.
		intentNotification.putExtra(AppContext.INTENT_TIMESTAMP_KEY, System.currentTimeMillis());
		intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// With the screen off, the keyguard is disabled and an ACQUIRE_CAUSES_WAKEUP wake lock
		// turns the screen on while the dialog starts.
		if (!pm.isScreenOn()) {
			Log.d(TAG, "Screen is Off, set FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP");
			KeyguardManager.KeyguardLock keyguardLocker;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {

				// Window flags can only be set when an Activity context is passed in
				if (context instanceof Activity) {
					((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				}
				KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
				keyguardLocker = keyguardManager.newKeyguardLock("Alert");
				keyguardLocker.disableKeyguard();
			} else {

				KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
				keyguardLocker = keyguardManager.newKeyguardLock("TAG");
				if (context instanceof Activity) {
					((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				}
				keyguardLocker.disableKeyguard();
			}

			PowerManager.WakeLock mWakeLock =
					pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);

			// The locks are held only around startActivity. The dialog's own window flags keep the
			// screen on and show it over the lock screen after that.
			mWakeLock.acquire();
			context.startActivity(intentNotification);
			mWakeLock.release();
			keyguardLocker.reenableKeyguard();

		}else{
			context.startActivity(intentNotification);
		}
	}

	/**
	 * Returns true when any entry in the running-app-process list has exactly this process name,
	 * stopping at the first match. A null name or context gives false without querying the system.
	 */
	private boolean isNamedProcessRunning(Context context, String processName)
	{
		boolean bool=false;
		if ((processName != null) && (context != null))
		{
			ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningAppProcessInfo> services = am.getRunningAppProcesses();

			for(ActivityManager.RunningAppProcessInfo re: services)
			{
				if (processName.equals(re.processName))
				{
					Log.e("PROCESS...", "true");
					bool=true;
					break;
				}
			}

		}

		return bool;
	}
}
