/*
 * Full-screen dialog activity started when the watchdog finds the app's process gone. It turns the
 * screen on, shows over the lock screen, and then either sounds an alarm or relaunches the app. On
 * each onStart it compares the intent's timestamp with the current time: a start within 3000 ms
 * plays the alarm, and a later one relaunches MainActivity and finishes. isShortCut records which
 * path ran, so onStop stops the alarm only when one was played. The OK button clears the
 * should-run preference, turns off the watchdog, cancels a notification and kills this process.
 */
package com.WelveRel.BabyMat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class AppsNeedReStartDialog extends Activity {
    private static final String TAG = "AppsNeedReStartDialog";
    private int alarmTypeVal = AppContext.INTENT_TYPE_NONE_VALUE;
    private long timeStamp = 0;
    /**
     * Set only on the relaunch path and read by onStop to skip stopping an alarm that never
     * started.
     */
    private boolean isShortCut = false;

    private NotificationManager mNotificationManager = null;
    private Button btnOk = null;
    private Button btnCancel= null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These window flags keep the dialog over the keyguard and the screen on after the
        // watchdog has released its brief wake lock.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.apps_need_restart_dialog);
        Intent intent = this.getIntent();
        String stringTest = intent.getStringExtra("alarm_type");
        Log.e("Dialog", stringTest);

        btnOk=(Button) this.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                Log.e("CLICK","click");

                // The preference and the watchdog are switched off before killProcess, since
                // nothing after that call runs.
                AppContext.getInstance().setPreferenceAppShouldbeRunning(false);
                AppContext.getInstance().turnOffApplicationWatchDog();
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel( 65280 );
                finish();
                Log.e("KILL",getPackageName());
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        Intent intent = getIntent();
        alarmTypeVal = intent.getIntExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_NONE_VALUE);
        // A missing timestamp defaults to 0, so the elapsed time becomes the whole epoch and the
        // relaunch path is taken.
        timeStamp=intent.getLongExtra(AppContext.INTENT_TIMESTAMP_KEY, 0);

        Log.e("alarmTypeVal", alarmTypeVal+"");
        Log.e("timeStamp", timeStamp+"");

        // Example: timestamp 10000 and now 14000 gives 4000 > 3000, so the app is relaunched with
        // no sound; now 12000 gives 2000 and the alarm plays. getIntent returns the same intent on
        // every onStart, so a return to this screen after 3000 ms also takes the relaunch path.
        if(System.currentTimeMillis() - timeStamp > 3000){
            Log.e("true", (System.currentTimeMillis() - timeStamp > 3000)+"");
            isShortCut = true;
            restartApps(getApplicationContext());
            finish();
        }else{
            Log.e("false", (System.currentTimeMillis() - timeStamp > 3000)+"");
            AppContext.getInstance().playAlarm(AppContext.AlarmType.APPS_ABNORMAL_TERMINATED_ALARM);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }
    @Override
    public void onStop() {
        Log.e(TAG, "onStop isShortCut " + isShortCut);

        // Only the alarm path started a sound, so only that path stops one.
        if(!isShortCut){
            AppContext.getInstance().stopAlarm();
        }
        super.onStop();
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
    }

    /**
     * Starts MainActivity as a launcher entry in a new task, which a non-Activity context
     * requires. With the screen off, the start is wrapped in a full wake lock that also wakes the
     * screen, and only that branch catches and logs a failed start.
     */
    private void restartApps(Context context) {
        Log.d(TAG, "Need restart Apps");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            Log.d(TAG, "Screen is Off, set FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP");
            PowerManager.WakeLock mWakeLock = 
                pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            mWakeLock.acquire();
            try{
                Intent intentNotification = new Intent(context, MainActivity.class);
                intentNotification.setAction(Intent.ACTION_MAIN);
                intentNotification.addCategory(Intent.CATEGORY_LAUNCHER);
                intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentNotification);

            }catch(Exception e){
                Log.e(TAG, "restartApps: " + e.toString());
            }
            mWakeLock.release();

        } else {
            Intent intentNotification = new Intent(context, MainActivity.class);
            intentNotification.setAction(Intent.ACTION_MAIN);
            intentNotification.addCategory(Intent.CATEGORY_LAUNCHER);
            intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentNotification);
        }
    }
}
