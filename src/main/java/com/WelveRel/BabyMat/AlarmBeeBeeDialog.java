/*
 * Shows a full-screen alarm over the lock screen. onCreate maps the intent's alarm-type extra to
 * an AlarmType and sets the image and message, and onStart starts the alarm sound. The OK button,
 * a close broadcast or leaving the screen all end the alarm. Every close goes through
 * onFinishThisActivity, which posts an empty message from a new thread to handler; the handler
 * broadcasts that the alarm was missed and finishes. isExitItent records a close broadcast so that
 * onStart and onStop do not play or close again.
 */
package com.WelveRel.BabyMat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.WelveRel.BabyMat.AppContext.AlarmType;
import com.fenrotra.Utility.CommandProcessor;

public class AlarmBeeBeeDialog extends Activity {

	
	private static final String TAG = "AlarmBeeBeeDialog";

	// set when the dialog is closed by the close broadcast
	private boolean isExitItent = false;
	
	/**
	 * Null means the intent had no known alarm type; the screen then closes itself right away and
	 * nothing is played.
	 */
	private AppContext.AlarmType mAlarmType = null;
	
	private Button btnOk = null;
	private TextView beebeeMsg = null;
	private ImageView beebeeImageView = null;

	private Handler handler = null;

	/** A keyguard lock that was disabled to show this alarm; it is enabled again at destroy. */
	static KeyguardManager.KeyguardLock keyguardLock = null;
	
	public static final String ACTION_CLOSE_BEEBEE_ALARM = "com.WelveRel.BabyMat.Alarm.action.CloseBeebeeAlarm";
	public static final int MESSAGE_ALARMING_TIMEOUT = 1;
	
	private boolean useFullscreen = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lets the alarm wake the screen, appear above the keyguard and keep the display on while
		// it rings.
		getWindow().addFlags( LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				LayoutParams.FLAG_TURN_SCREEN_ON |
				LayoutParams.FLAG_DISMISS_KEYGUARD |
				LayoutParams.FLAG_KEEP_SCREEN_ON
				);
		
		setContentView(R.layout.alarmbeebee_dialog);

		if(useFullscreen) {
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

        getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		btnOk = (Button) this.findViewById(R.id.btnOk);
		AppContext.getInstance().clearError = false;

		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("CLEAR", "Click");
				AppContext.getInstance().sendCommandMuteSpeaker(false);
				// Feeding reminders, low-battery warnings and a missing type are cleared only
				// locally, and the low-battery warning is marked as shown. Monitoring alarms are
				// marked as cleared by the user, and a clear command is sent to the mat.
				if( mAlarmType==null || (mAlarmType == AlarmType.FEEDING_ALARM) || (mAlarmType == AlarmType.BATTERYLOW_ALARM) ){
					if( mAlarmType == AlarmType.BATTERYLOW_ALARM ){
						AppContext.getInstance().setBatteryLowAlarmShown(true);
					}
				} else {
					// update our alarm status
					AppContext.getInstance().setAlarmClearedByUser(true);
					// tell babymat to cancel alarm
					AppContext.getInstance().sendCommandClearAlarm();
				}
				isExitItent = false;

				onFinishThisActivity();
			}
		});
		
		beebeeMsg = (TextView)this.findViewById(R.id.messageText);
		beebeeImageView = (ImageView)this.findViewById(R.id.beebeeImageView);
		
		// Created on the main thread, so finish() runs there even though onFinishThisActivity
		// sends from a worker thread. It must exist before the first onFinishThisActivity call
		// below, or that thread hits a null handler. Any message, whatever its what, ends the
		// alarm and broadcasts it as missed, including after an OK click.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.d(TAG, "handleMessage ALARM finish();") ;
				AppContext.getInstance().broadcastAlarmBeeBeeMiss();
				AlarmBeeBeeDialog.this.finish();

			}    	
	    };

	    // A missing extra falls back to INTENT_TYPE_NONE_VALUE, which, like any unknown value,
	    // leaves mAlarmType null.
	    int alarmType = AppContext.INTENT_TYPE_NONE_VALUE;
		alarmType= this.getIntent().getIntExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_NONE_VALUE);
		switch( alarmType ){
		case AppContext.INTENT_TYPE_NONE_VALUE:
			mAlarmType = null;
			break;
		case AppContext.INTENT_TYPE_FEEDING_ALARM_VALUE:
			mAlarmType = AlarmType.FEEDING_ALARM;
			break;
		case AppContext.INTENT_TYPE_ABSENSE_ALARM_VALUE:
			mAlarmType = AlarmType.ABSENSE_ALARM;
			break;
		case AppContext.INTENT_TYPE_WAKEUP_ALARM_VALUE:
			mAlarmType = AlarmType.WAKEUP_ALARM;
			break;
		case AppContext.INTENT_TYPE_APNEA_ALARM_VALUE:
			mAlarmType = AlarmType.APNEA_ALARM;
			break;
		case AppContext.INTENT_TYPE_ABNORMAL_ALARM_VALUE:
			mAlarmType = AlarmType.ABNORMAL_ALARM;
			break;
		case AppContext.INTENT_TYPE_TOGGLE_ALARM_VALUE:
			mAlarmType = AlarmType.TOGGLE_ALARM;
			break;
		case AppContext.INTENT_TYPE_LINKLOST_ALARM_VALUE:
			mAlarmType = AlarmType.LINKLOST_ALARM;
			break;
		case AppContext.INTENT_TYPE_ERROR_ALARM_VALUE:
			mAlarmType = AlarmType.ERROR_ALARM;
			break;
		case AppContext.INTENT_TYPE_BATTERYLOW_ALARM_VALUE:
			mAlarmType = AlarmType.BATTERYLOW_ALARM;
			break;
		default:
			mAlarmType = null;
			break;
		}
		
		if( mAlarmType == null ){
			Log.e(TAG, "mAlarmType == null" );
			// close ourself
			onFinishThisActivity();
		} else {
			// update our ui
			setAlarmType(mAlarmType);
		}

        // Only senders holding APP_BROADCAST_PERMISSION can deliver the close action; this
        // registration runs on every path, including the self-closing one, and is undone in
        // onDestroy.
        registerReceiver(intentReceiver, new IntentFilter(ACTION_CLOSE_BEEBEE_ALARM), MainActivity.APP_BROADCAST_PERMISSION, null);
	}
	
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		
		AppContext.getInstance().broadcastAlarmBeeBeeShown();
		// Reset on every start; in this class only the OK button sets it true again, and only for
		// monitoring alarms.
		AppContext.getInstance().setAlarmClearedByUser(false);//reset to false 

		if( mAlarmType != null ){
			// A close broadcast that arrived while the screen was stopped makes the restarted
			// screen close instead of ringing again.
			if(isExitItent ){
				onFinishThisActivity();
			} else {
				AppContext.getInstance().playAlarm(mAlarmType);
			}
		}
	}
	
	@Override
	protected void onResume() {
	Log.d(TAG, "onResume");
	super.onResume();

	}
	
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

		// Leaving the screen closes the alarm, unless a close broadcast or a finish has already
		// started closing it.
		if( !isExitItent && !isFinishing() ){
			onFinishThisActivity();
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(intentReceiver);
		// keyguardLock is static, so a lock stored by any instance is re-enabled when this one is
		// destroyed, and is then cleared.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	
	@Override
	public void onBackPressed() {
		// super is not called, so the back key does not dismiss the alarm; only OK, a close
		// broadcast or leaving the screen does.
		Log.d(TAG, "onBackPressed");
	}
	
	
	/*finish in a thread*/
	public void onFinishThisActivity(){
		
		// The thread only queues the message, and finishing happens later on the main thread, so
		// code after this call still runs and the activity is not yet finishing.
		Thread t = new Thread(){

			@Override
			public void run() {
				handler.sendMessage(new Message());
			}
			
		};
		t.start();
	}
	
	
	private void setAlarmType(AppContext.AlarmType alarmType){
		AppContext.AlarmType myAlarmType = alarmType;

		// Only the image and message change per type: all monitoring alarms share the cancel
		// image, while feeding and low battery have their own.
		switch( myAlarmType ){
		case ABNORMAL_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.cancel_alram);
			beebeeImageView.invalidate();
		}
		if(this.beebeeMsg!=null){
			// The slow alarm's limit (isIgnoreAlarm): 30 or below shows slow, above it rapid.
			if(AppContext.getInstance().getBabyState().breathRate <= AppContext.BREATH_SLOW_ALART_VALUE_DEFAULT){
				this.beebeeMsg.setText(getText(R.string.mat_status_slow_breathing));
			}
			else{
				this.beebeeMsg.setText(getText(R.string.mat_status_rapid_breathing));
			}
		}
		break;
		case ABSENSE_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.cancel_alram);
			beebeeImageView.invalidate();
		}
		if(this.beebeeMsg!=null){
			this.beebeeMsg.setText(getText(R.string.mat_status_baby_off_mat));
		}
		break;
		case WAKEUP_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.cancel_alram);
			beebeeImageView.invalidate();
		}
		if(this.beebeeMsg!=null){
			this.beebeeMsg.setText(getText(R.string.mat_status_baby_awake));
		}
		break;
		case APNEA_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.cancel_alram);
			beebeeImageView.invalidate();
		}
		if(this.beebeeMsg!=null){
			this.beebeeMsg.setText(getText(R.string.mat_status_no_breathing));
		}
		break;
		case TOGGLE_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.cancel_alram);
			beebeeImageView.invalidate();
		}
		if(this.beebeeMsg!=null){
			this.beebeeMsg.setText(this.getText(R.string.mat_status_toggle));
		}
		break;
		case LINKLOST_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.cancel_alram);
			beebeeImageView.invalidate();
		}
		if(beebeeMsg!=null){
			beebeeMsg.setText(this.getText(R.string.mat_status_disconnect));
   		}
		break;
		case ERROR_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.cancel_alram);
			beebeeImageView.invalidate();
		}
		if(beebeeMsg!=null){
			CommandProcessor.ParameterBabyStatus babyStatus = AppContext.getInstance().getBabyState();

			// 8: weight limit exceeded, 1: sensor broken
			if( babyStatus.errorCode == 8 ){
				beebeeMsg.setText(this.getString(R.string.mat_status_weight_limit_exceeded));
			} else if( babyStatus.errorCode == 1 ) {
				beebeeMsg.setText(this.getString(R.string.mat_status_sensor_broken));
			} else {
				beebeeMsg.setText(this.getText(R.string.mat_status_error));
			}
	    }
		break;
		case FEEDING_ALARM:
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.feeding_reminder_big);
			beebeeImageView.invalidate();
		}
		if(this.beebeeMsg!=null){
			this.beebeeMsg.setText(this.getText(R.string.mat_status_feeding_reminder));
		}
		break;
		case BATTERYLOW_ALARM : 
		if(beebeeImageView!=null){
			beebeeImageView.setImageResource(R.drawable.low_battery_for_mat);
			beebeeImageView.invalidate();
		}
		if(this.beebeeMsg!=null){
			this.beebeeMsg.setText(this.getText(R.string.mat_status_battery_low));
		}
		break;
		}
	}

    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "action is null");
            } else if (ACTION_CLOSE_BEEBEE_ALARM.equals(action)) {
                Log.d(TAG, "ACTION_CLOSE_BEEBEE_ALARM");
                isExitItent = true;
                onFinishThisActivity();
            } else {
                Log.e(TAG, "received action is not matchable:" + action);
            }
        }
    };

}
