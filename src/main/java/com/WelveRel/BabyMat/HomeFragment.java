/*
 * Shows the monitored baby's state on the home screen and raises alarms for it. View references
 * are looked up once, then each BabymatCommandReceiver callback reads the shared AppContext
 * singleton, picks a displayed state, swaps the sprite frames and may raise an alarm through
 * sendIntentWithBringAppsToFront. The field babyStatesShown remembers what is drawn, so most
 * branches redraw or alarm only on a change of state or when the status's isStatus flag is set.
 * Two Timers run off the UI thread and only post messages to mUIHandler, which does the work: one
 * retries a lost link in the background, the other repeats the battery-low notification every
 * minute.
 */
package com.WelveRel.BabyMat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenrotra.Utility.CommandProcessor;
import com.fenrotra.Utility.CommandProcessor.BabyStates;
import com.fenrotra.Utility.CommandProcessor.ParameterBabyStatus;
import com.fenrotra.Utility.SpriteAnimation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Callbacks may arrive before onCreateView has run, so most view work is guarded by null checks.
 * OnUpdateSystemStatus touches btnReconnect directly when connected, so it expects the view to
 * exist already.
 */
public class HomeFragment extends SherlockFragment implements BabymatCommandReceiver{
	private static final String TAG = "HomeFragment";
	
	/**
	 * Last snapshot of AppContext's baby state, refreshed by updateBabyStatus and
	 * updateBreathRate; OnUpdateUI reads this cached copy for the error line, so that line is only
	 * as fresh as the last of those calls.
	 */
	private CommandProcessor.ParameterBabyStatus babyStatus = null;
	private ImageView babyStatusImageView = null;
	private TextView breathRate = null;
	private TextView babyNameTv = null;
	private TextView temperatureText = null;
	private TextView errorMsg = null;
	private Timer notificationTimer = null;
	private Timer reconnectLinkTimer = null;
	private Button btnReconnect = null;
	private Button btnInAppPairingInstruction = null;
	/**
	 * State currently drawn. It gates animation restarts and alarms, and its NONE value lets
	 * OnUpdateSystemStatus tell "never had a status since the view was built" (connect failed)
	 * from "had one and lost the link".
	 */
	private CommandProcessor.BabyStates babyStatesShown = CommandProcessor.BabyStates.BABYSTATES_NONE;
	/**
	 * One animation object is shared by every state: each state change clears it and refills its
	 * frames, and it also blinks the breath-rate text when the rate is out of range.
	 */
	private SpriteAnimation spriteAnimation = new SpriteAnimation(500);
	/**
	 * The task is kept alongside its Timer so both can be cancelled together when the link returns
	 * or the retries run out.
	 */
	private ReconnectLinkTimerTask reconnectLinkTask = null;
	private NotificationTask notificationTask = null;
	/**
	 * Button labels for idle and in-progress reconnects; loaded in onCreateView, so they stay
	 * empty until the view has been built once.
	 */
	private  String reconnectBtnReconnect = "";
	private  String reconnectBtnReconnecting = "";
	/**
	 * Retained across onCreateView calls so the same view tree, with its cached children and click
	 * listeners, is handed back when the fragment returns from the back stack.
	 */
	private View mView = null;
	private ViewSwitcher headerSwitch;
	private int lastSoundLevel = 0;
	private InAppPairingInstructionFragment inAppPairingInstructionFragment;
	
	/**
	 * Message codes posted by the timer tasks. Handling them in mUIHandler moves the work from the
	 * Timer thread onto the thread whose Looper the Handler was created on, where views may be
	 * touched.
	 */
	protected static final int HOME_UPDATE_NOTIFICATION_MSG = 1;
	protected static final int HOME_RECONNECT_LINK_MSG = 2;
	protected static final int HOME_RECONNECT_LINK_TIMEUP_MSG = 3;
	/**
	 * A Handler built without a Looper argument binds to the Looper of the thread that constructs
	 * the fragment.
	 */
	private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HOME_UPDATE_NOTIFICATION_MSG:
            	Log.e("ALARM","HOME_UPDATE_NOTIFICATION_MSG");
            	Log.e("ALARM",""+AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.BATTERYLOW_ALARM));
            	// The ignore setting is checked on every tick, so turning battery-low alarms off
            	// silences the following ticks without stopping the timer.
            	if (!AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.BATTERYLOW_ALARM)) {
            		AppContext.getInstance().playAlarm(AppContext.AlarmType.BATTERYLOW_ALARM_NOTIFICATION);
				}
            	break;
            case HOME_RECONNECT_LINK_MSG:
            	reconnectLinkBackground();
            	break;
            case HOME_RECONNECT_LINK_TIMEUP_MSG:
            	// A time-up message can still arrive after OnUpdateSystemStatus has already torn
            	// the timer down on reconnect, hence the null check. Nulling the field lets
            	// onLinkLost start a fresh timer on the next link loss.
            	if (reconnectLinkTimer != null) {
        			reconnectLinkTask.cancel();
        			reconnectLinkTimer.cancel();
        			reconnectLinkTimer.purge();
        			reconnectLinkTimer = null;
        		}
            	break;
            }
        }
    };
	
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.i(TAG, "onCreateView");
		View mView;
		// Reuse path: a View may have only one parent, so it is detached from the container it was
		// last in before being returned for the new one. The reused view keeps its old labels and
		// drawn state; nothing is reset here.
		if(this.mView != null){
			View oldParent = (View) this.mView.getParent();
			if(oldParent != container){
				Log.d(TAG, "onCreateView removeView()");
				((ViewGroup)oldParent).removeView(this.mView); 
			}
			mView = this.mView;
		}
		else{
			// Inflated without attaching; the fragment manager adds the returned view to the
			// container itself.
			this.mView = inflater.inflate(R.layout.homeview, container, false);
			
			if (babyStatusImageView == null) {
				babyStatusImageView = (ImageView) this.mView.findViewById(R.id.babyStatusimageView);
			}
			if(headerSwitch == null){
				headerSwitch = (ViewSwitcher) this.mView.findViewById(R.id.headerSwitch);
				
				// Initial header page is 0 when the serial link is up and 1 otherwise; OnUpdateUI
				// keeps it in sync from then on.
				if (AppContext.getInstance().getSystemState().isSppConnected) {
					headerSwitch.setDisplayedChild(0);
				} else {
					headerSwitch.setDisplayedChild(1);
                }
			}
			if(breathRate == null){
				breathRate = (TextView) this.mView.findViewById(R.id.textHomeBR);
			}
			if (babyNameTv == null) {
				babyNameTv = (TextView) this.mView.findViewById(R.id.textBabyName);
			}
			if(errorMsg == null){
				errorMsg = (TextView) this.mView.findViewById(R.id.textHomeError);
			}
			if (temperatureText == null) {
				temperatureText = (TextView) this.mView.findViewById(R.id.textHomeTemperature);
			}
			// The click listener is attached only when the button is first found, so reusing mView
			// never stacks a second listener.
			if (btnReconnect == null) {
				btnReconnect = (Button)this.mView.findViewById(R.id.btnReconnectLink);
				btnReconnect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reconnectLinkWithProgressBar();
					}
				});
			}
			if (btnInAppPairingInstruction == null) {
				btnInAppPairingInstruction = (Button)this.mView.findViewById(R.id.inAppGuideButton);
				btnInAppPairingInstruction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPairingInstruction();
					}
				});
			}
			
			// Resetting to NONE makes the next status update redraw from scratch, and makes a
			// disconnect reported before any status count as a connect failure rather than a link
			// loss.
			babyStatesShown = BabyStates.BABYSTATES_NONE;	
			reconnectBtnReconnect = getString(R.string.homeview_reconnect_btn_text);
			reconnectBtnReconnecting = getString(R.string.homeview_reconnect_btn_reconnecting_text);
			// Draws the initial breath text and, for a positive rate, starts the sleeping
			// animation from whatever state AppContext already holds.
			updateBreathRate();
			mView = this.mView;
		}
	    return mView;
	}


	@Override
	public void onStart() {
	    super.onStart();
	    Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
	    Log.i(TAG, "onResume");
	    super.onResume();
	    if (breathRate != null) {
	    	// Forces the breath text to redraw when the fragment comes back to the foreground.
	    	breathRate.invalidate();
	    }
	}

	@Override
	public void onPause() {
	    Log.i(TAG, "onPause");
	    super.onPause();
	}

	@Override
	public void onStop() {
	    Log.i(TAG, "onStop");
	    super.onStop();
	}
	
	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestroy");
		// Cancelling both timers stops further ticks from posting to mUIHandler once the fragment
		// is gone.
		if (reconnectLinkTimer != null) {
			reconnectLinkTimer.cancel();
			reconnectLinkTimer = null;
		}
		if (notificationTimer != null) {
			notificationTimer.cancel();
			notificationTimer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Replays an alarm carried by an intent. The type extra defaults to NONE when absent. An
	 * ignored type only clears the sending type in AppContext; otherwise the current alarm sound
	 * is stopped and the alarm is sent again.
	 */
	public void sendAlarmIntent(Intent intent) {
		if (intent != null) {
			Log.d(TAG,"sendAlarmIntent()");
			int intentAlarmType = intent.getIntExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_NONE_VALUE);
			if (AppContext.getInstance().isIgnoreAlarm(AppContext.getInstance().getAlarmType(intentAlarmType))) {
				Log.d(TAG,"Ignore, not alarm");
				AppContext.getInstance().setSendingAlarmIntentType(AppContext.INTENT_TYPE_NONE_VALUE);
			} else {
				// Shutting Down this alarm beebee
				AppContext.getInstance().closeAlarmBeeBee();
				// Send intent to ask present or not
				sendIntentWithBringAppsToFront(intentAlarmType);
			}
		}
	}
	
	/**
	 * Does nothing when there is no baby state or the serial link is down. Otherwise the first set
	 * flag wins, in this order: isMatInit, isAbsence, isApnea, isToggle, isErrorCode,
	 * isBearthRateAbnormal, isWakeup, isNoBabyOnMat, isMoving, and finally the breath rate. For
	 * example, a status with both isApnea and isAbsence set shows absence. Alarm branches send
	 * their alarm only when isStatus is set and that alarm type is not ignored.
	 */
	private void updateBabyStatus(){
		// These record whether the previous drawn state was a lost link or a failed connect, so
		// the breath-rate branch below can stop the alarm sound or reset the image.
		boolean isRelinked = false;
		boolean isConnectedAgain = false;
		babyStatus = AppContext.getInstance().getBabyState();
		if (babyStatus != null) {
			if (!AppContext.getInstance().getSystemState().isSppConnected) {
				Log.d(TAG,"updateBabyStatus : spp not connected");
				return;
			} else {
				if (babyStatesShown == BabyStates.BABYSTATUS_LINKLOST) {
					Log.d(TAG,"updateBabyStatus : relinked");
					isRelinked = true;
				} else if (babyStatesShown == BabyStates.BABYSTATES_CONNECTFAILD) {
					Log.d(TAG,"updateBabyStatus : connected, which faild before");
					isConnectedAgain = true;
				}
			}
			
			// When any of these five alarm flags is set, the last alarm type and the user-cleared
			// flag are left alone. Only a status with none of them set resets them and may raise
			// battery-low.
			if (babyStatus.isApnea || babyStatus.isAbsence || babyStatus.isBearthRateAbnormal || babyStatus.isWakeup || babyStatus.isToggle) {
				
			} else {
				AppContext.getInstance().setLastAlarmType(AppContext.AlarmType.NONE_ALARM);
				AppContext.getInstance().setAlarmClearedByUser(false);
				if (babyStatus.isBetteryLow && babyStatusImageView != null) {
					Log.e("ALARMB", "updateBabyStatus:" + babyStatus.isBetteryLow);
					// Latch so battery-low alarms once. In this file the latch is cleared only in
					// onLinkLost, when the mat has shut down while a retry timer runs.
					if (!AppContext.getInstance().isBatteryLowAlarmShown()) {
						AppContext.getInstance().setBatteryLowAlarmShown(true);
						if (!AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.BATTERYLOW_ALARM)) {
						Log.d(TAG,"isBatteryLow");
						AppContext.getInstance().closeAlarmBeeBee();
						sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_BATTERYLOW_ALARM_VALUE);
						}
					}
				}
			}
			
			// Entering calibration stops the alarm sound unless a feeding or battery-low alarm is
			// playing, so those two keep sounding. Staying in calibration changes nothing.
			if (babyStatus.isMatInit) {
				if( babyStatusImageView != null){
					if (babyStatesShown != BabyStates.BABYSTATES_MATINIT) {
						if (!AppContext.getInstance().isFeedingAlarmPlaying()&&!AppContext.getInstance().isBatteryLowAlarmPlaying()) {
					    	AppContext.getInstance().closeAlarmBeeBee();
					    }
				    	babyStatesShown = BabyStates.BABYSTATES_MATINIT;
				    	updateSpriteAnimation();
					} 
					Log.d(TAG,"isMatInit : baby_hello");
				}
			} else if (babyStatus.isAbsence) {
				if (babyStatusImageView != null) {
					// The animation restarts when the state changes or the status carries
					// isStatus, so repeated absence updates without isStatus keep the current
					// animation and stay silent.
					if (babyStatesShown != BabyStates.BABYSTATES_ABSENCE || babyStatus.isStatus) {
					    babyStatesShown = BabyStates.BABYSTATES_ABSENCE;
					    updateSpriteAnimation();
					}
					
					if (AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.ABSENSE_ALARM)) {
						Log.d(TAG,"Ignore, not alarm");
					} else {
						if (babyStatus.isStatus) {
							// Shutting Down this alarm beebee
							AppContext.getInstance().closeAlarmBeeBee();
							// Send intent to ask present or not
							sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_ABSENSE_ALARM_VALUE);
						}
					}
					
					Log.d(TAG,"isAbsence : baby_status_absense");
				}
				
			} else if (babyStatus.isApnea){
				if (babyStatusImageView != null) {
					
					// Apnea follows the same rule as absence: restart on a change or on isStatus,
					// and alarm only on isStatus.
					if (babyStatesShown != BabyStates.BABYSTATES_APNEA || babyStatus.isStatus) {
					    babyStatesShown = BabyStates.BABYSTATES_APNEA;
					    updateSpriteAnimation();
					    Log.d(TAG,"isApnea : baby_status_apnea");
					} else {
						Log.d(TAG,"isApnea : baby_status_apnea do nothing");
					}
					// Send alarm intent
					if (!AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.APNEA_ALARM) && babyStatus.isStatus) {
						// Shutting Down this alarm beebee
						AppContext.getInstance().closeAlarmBeeBee();
						// Send intent to ask present or not
						sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_APNEA_ALARM_VALUE);
					}
				}
			} else if(babyStatus.isToggle){
				if (babyStatusImageView != null) {
					
					// The alarm sits inside the change check, but that check is already true
					// whenever isStatus is set, so the alarm still fires on every isStatus status.
					if (babyStatesShown != BabyStates.BABYSTATES_TOGGLE || babyStatus.isStatus) {
						babyStatesShown = BabyStates.BABYSTATES_TOGGLE;
					    updateSpriteAnimation();
					    
					    // Send alarm intent
						if (!AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.TOGGLE_ALARM) && babyStatus.isStatus) {
							// Shutting Down this alarm beebee
							AppContext.getInstance().closeAlarmBeeBee();
							// Send intent to ask present or not
							sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_TOGGLE_ALARM_VALUE);
						}
						
					    Log.d(TAG,"isApnea : baby_status_toggle");
					} else {
						Log.d(TAG,"isApnea : baby_status_toggle do nothing");
					}
				    
				}
			} else if(babyStatus.isErrorCode){
				if (babyStatusImageView != null) {
					
					// Unlike the other alarm states, isStatus does not re-trigger here: once the
					// warning is drawn, further error statuses neither redraw nor alarm until
					// another state is shown.
					if (babyStatesShown == BabyStates.BABYSTATUS_ERROR) {
						Log.d(TAG,"isErrorCode : warning do nothing:"+babyStatus.errorCode);
					} else {
						// Clearing the frames before setting a static drawable keeps the animation
						// from drawing over the warning image; link-loss drawing below follows the
						// same order.
						spriteAnimation.clear();
						babyStatusImageView.setImageResource(R.drawable.warning);
						babyStatusImageView.invalidate();
					    babyStatesShown = BabyStates.BABYSTATUS_ERROR;
					    Log.d(TAG,"isErrorCode : warning:"+babyStatus.errorCode);
					    if (!AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.ERROR_ALARM) && babyStatus.isStatus) {
							AppContext.getInstance().closeAlarmBeeBee();
							sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_ERROR_ALARM_VALUE);
						}
					}
					
				}
			}else if (babyStatus.isBearthRateAbnormal) {
				if (babyStatusImageView != null) {
					
					// Abnormal breathing reuses the sleeping frames in updateSpriteAnimation; the
					// difference shows only in the breath text and the alarm.
					if(babyStatesShown != BabyStates.BABYSTATES_BREATH_RATE_ABNORMAL || babyStatus.isStatus){
						babyStatesShown = BabyStates.BABYSTATES_BREATH_RATE_ABNORMAL;
						updateSpriteAnimation();
						
						
					}else{
						Log.d(TAG,"isBreathRateAbnormal: baby_status_mama do nothing");
					}
					// Send Alarm intent
					if (AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.ABNORMAL_ALARM)) {
						Log.d(TAG,"Ignore, not alarm");
					} else {
						
						if (babyStatus.isStatus) {
							AppContext.getInstance().closeAlarmBeeBee();
							sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_ABNORMAL_ALARM_VALUE);
						}
					}
					Log.d(TAG,"isBearthRateAbnormal: baby_status_abnomal");
					
				}
			} else if (babyStatus.isWakeup) {
				if (babyStatusImageView != null) {
					
					// Wakeup reuses the moving frames.
					if (babyStatesShown != BabyStates.BABYSTATES_WAKEUP || babyStatus.isStatus) {
				    	babyStatesShown = BabyStates.BABYSTATES_WAKEUP;
				    	updateSpriteAnimation();
					} 
					// Send Alarm intent
					if (!AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.WAKEUP_ALARM) && babyStatus.isStatus) {
						AppContext.getInstance().closeAlarmBeeBee();
						sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_WAKEUP_ALARM_VALUE);
					}
				    Log.d(TAG,"isWakeup : baby_status_wakeup");
				}
			} else if(babyStatus.isNoBabyOnMat){
				if( babyStatusImageView != null){
					// No baby on the mat and movement are quiet states: entering them only stops
					// the alarm sound, again sparing feeding and battery-low alarms.
					if (babyStatesShown != BabyStates.BABYSTATES_NOBABYONMAT) {
						if (!AppContext.getInstance().isFeedingAlarmPlaying()&&!AppContext.getInstance().isBatteryLowAlarmPlaying()) {
					    	AppContext.getInstance().closeAlarmBeeBee();
					    }
				    	babyStatesShown = BabyStates.BABYSTATES_NOBABYONMAT;
				    	updateSpriteAnimation();
					} 
					Log.d(TAG,"isNoBabyOnMat : baby_status_absence");
				}
			}else if(babyStatus.isMoving){
				if( babyStatusImageView != null){
					if (babyStatesShown != BabyStates.BABYSTATUS_MOVING) {
						if (!AppContext.getInstance().isFeedingAlarmPlaying()&&!AppContext.getInstance().isBatteryLowAlarmPlaying()) {
					    	AppContext.getInstance().closeAlarmBeeBee();
					    }
				    	babyStatesShown = BabyStates.BABYSTATUS_MOVING;
				    	updateSpriteAnimation();
					} 
					Log.d(TAG,"isMoving : baby_status_moving");
				}
			}else{
				// Coming back from a lost link stops the link-loss alarm sound, except for feeding
				// or battery-low alarms.
				if (isRelinked) {
					if (!AppContext.getInstance().isFeedingAlarmPlaying()&&!AppContext.getInstance().isBatteryLowAlarmPlaying()) {
				    	AppContext.getInstance().closeAlarmBeeBee();
				    }
				}
				// After a failed connect the hello image replaces the link-loss image, and the
				// state returns to NONE so the breath-rate code below can choose an animation.
				if(isConnectedAgain){
					spriteAnimation.clear();
					babyStatesShown = BabyStates.BABYSTATES_NONE;
					babyStatusImageView.setImageResource(R.drawable.baby_hello);
                    babyStatusImageView.invalidate();
					Log.d(TAG, "isMatInit : baby_hello");
				}
				// BREATH_RATE_NULL and zero leave the display unchanged. A positive rate switches
				// to sleeping only on entry; the sound is closed there only when not relinked,
				// since the relink step above already did it. A negative rate resets the toggle
				// frames on every call, with no alarm. Example: rate 30 while apnea is shown stops
				// the sound and starts the four sleeping frames.
				if (babyStatus.breathRate != ParameterBabyStatus.BREATH_RATE_NULL && babyStatus.breathRate != 0) {
					if (babyStatus.breathRate > 0 ) {
						if (babyStatusImageView != null) {
							
							if (babyStatesShown == BabyStates.BABYSTATES_SLEEPING) {
								Log.d(TAG,"updateBabyStatus - bearthRate > 0 : babyStatesShown is BABYSTATES_SLEEPING, do nothing");
							} else {
								if (!isRelinked) {
									if (!AppContext.getInstance().isFeedingAlarmPlaying()&&!AppContext.getInstance().isBatteryLowAlarmPlaying()) {
								    	AppContext.getInstance().closeAlarmBeeBee();
								    }
									Log.d(TAG,"updateBabyStatus: bearthRate > 0 : colseAlarmBeeBee");
								}
								
								babyStatesShown = BabyStates.BABYSTATES_SLEEPING;
								updateSpriteAnimation();
								Log.d(TAG,"updateBabyStatus - bearthRate > 0 : baby_status_sleeping");
							}
							
						}
					} else {
						if (babyStatusImageView != null) {
							babyStatesShown = BabyStates.BABYSTATES_TOGGLE;
							updateSpriteAnimation();
						}
					}
				}
			}
			// Cleared first so a recovered error disappears. With an error the text becomes the
			// mat-error string plus the code in lowercase hex; errorCode 26 gives a "1a" suffix.
			if (errorMsg != null) {
				errorMsg.setText("");
			}
			if(errorMsg != null && babyStatus.isErrorCode){
				errorMsg.setText(getActivity().getText(R.string.mat_status_error) + " " + String.format("%x", babyStatus.errorCode));
			}
		}
		
	}
	
	/**
	 * Skipped during shutdown or for the NONE type. The screen wakelock is turned on before
	 * anything else, even when the alarm is only queued. While the alarm dialog is already
	 * showing, both paths queue the type instead of sending it. In the background the alarm goes
	 * out through a PendingIntent; in the foreground the app switches to the home tab and starts
	 * the dialog 500 ms later.
	 */
	private void sendIntentWithBringAppsToFront(int keyValue) {
		// If is shutting down system! do nothing return
		if (AppContext.getInstance().isShuttingDown() || keyValue == AppContext.INTENT_TYPE_NONE_VALUE) {
			Log.d(TAG,"sendIntentWithBringAppsToFront - System Shutting down! not sent.");
			return;
		}
		AppContext.getInstance().screenWakelockOn();
		Log.e("isApplicationSentToBackground",""+AppContext.getInstance().isApplicationSentToBackground(getActivity()));
		// Sent intent by application status
		if (AppContext.getInstance().isApplicationSentToBackground(getActivity())) {
			// Move app to forground and show askdialog
			Log.d(TAG,"sendIntentWithBringAppsToFront Application runs in background");
			// Do not show askdialog when AlarmBeeBeeDialog is shown. Queue the action.
			if (AppContext.getInstance().isAlarmBeeBeeDialogShown()) {
				// There is a single queue slot: a different type overwrites it, so queuing apnea
				// and then absence leaves only absence.
				if (keyValue != AppContext.getInstance().getQueueingAlarmIntentType()) {
					AppContext.getInstance().setQueueingAlarmIntentType(keyValue);
					Log.d(TAG,"sendIntentWithBringAppsToFront - AlarmBeeBeeDialogShown. Queueing keyValue = " + keyValue);
				} else {
					Log.d(TAG,"sendIntentWithBringAppsToFront - in Queue already. keyValue = " + keyValue);
				}
				
				return;
			}
			
			Intent intentNotification = new Intent(getActivity(), AlarmBroadcastReceiver.class);
			intentNotification.putExtra(AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_TO_RUN_FRONT_NOTIFICATION_VALUE);
			intentNotification.putExtra(AppContext.INTENT_TYPE_KEY, keyValue);
			intentNotification.setAction(Intent.ACTION_MAIN);
			// In the background the alarm goes out as a PendingIntent service start carrying this
			// alarm's code, which replaces the extras of an earlier one. The sending type is
			// recorded only if send() succeeds.
			PendingIntent sender = PendingIntent.getService(getActivity(), 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				sender.send();
				AppContext.getInstance().setSendingAlarmIntentType(keyValue);
			} catch (CanceledException e1) {
				e1.printStackTrace();
				Log.e(TAG,"Send " + "INTENT_TYPE_TO_RUN_FRONT_NOTIFICATION_VALUE failed: " + e1.toString());
			}
			
		} else {
			Log.d(TAG,"sendIntentWithBringAppsToFront Application runs in front");
			Log.e("isAlarmBeeBeeDialogShown()",""+AppContext.getInstance().isAlarmBeeBeeDialogShown());
			if (AppContext.getInstance().isAlarmBeeBeeDialogShown()) {
				if (keyValue != AppContext.getInstance().getQueueingAlarmIntentType()) {
					AppContext.getInstance().setQueueingAlarmIntentType(keyValue);
					Log.d(TAG,"sendIntentWithBringAppsToFront - AlarmBeeBeeDialogShown. Queueing keyValue = " + keyValue);
				} else {
					Log.d(TAG,"sendIntentWithBringAppsToFront - in Queue already. keyValue = " + keyValue);
				}
				return;
			}
			// Switching to the home tab first puts this screen in front before the dialog opens
			// over it.
			AppContext.getInstance().broadcastSwitchToHomeTab();
			
			// Wakeup Screen in 0.5 sec later
			if (keyValue == AppContext.INTENT_TYPE_NONE_VALUE) {
				Log.e(TAG,"keyValue == AppContext.INTENT_TYPE_NONE_VALUE");
			} else {
				// The Handler binds to the calling thread's Looper; the runnable reads
				// getActivity() only when it runs, half a second later.
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable(){
		    		@Override
		    		public void run() {
		    			// Send intent to show askdialog
		    			Intent intent = new Intent(getActivity(), AlarmBeeBeeDialog.class);
		    			intent.putExtra(AppContext.INTENT_TYPE_KEY, keyValue);
		    			intent.putExtra(AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_NONE_VALUE);
		    			// API 8 and below also need FLAG_SHOW_WHEN_LOCKED. Both paths turn the
		    			// screen on and disable the keyguard so the dialog appears on a locked
		    			// device; the dialog enables it again when it is destroyed.
		    			if(Build.VERSION.SDK_INT <= 8){
		                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		                    KeyguardLock lock = ((KeyguardManager)getActivity().getSystemService(Activity.KEYGUARD_SERVICE)).newKeyguardLock("Alert");
		                    lock.disableKeyguard();
		                    AlarmBeeBeeDialog.keyguardLock = lock;
		                }else{
		                    KeyguardLock keyguardLock = ((KeyguardManager)getActivity().getSystemService(Activity.KEYGUARD_SERVICE)).newKeyguardLock("Alert");  
		                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		                    keyguardLock.disableKeyguard();
		                    AlarmBeeBeeDialog.keyguardLock = keyguardLock;
		                }
		    			startActivity(intent);
		    		}
		        }, 500);
		        
		        // The sending type is recorded right away, before the delayed dialog has started.
		        AppContext.getInstance().setSendingAlarmIntentType(keyValue);
			}
		}
		
	}
	
	/**
	 * Maps the drawn state to its frame set: 4 sleeping frames (also used for abnormal breathing),
	 * 2 moving (also wakeup), 2 apnea, 2 toggle, 9 calibration and 2 absence (also no baby on
	 * mat). Each case clears the old frames, sets the count, fills indices 0 to count-1 and hands
	 * the image view to onDrawAnimation. States without a case leave the frames untouched; callers
	 * that show those states clear the frames and set a static image themselves.
	 */
	private void updateSpriteAnimation() {
		switch (babyStatesShown) {
		case BABYSTATES_BREATH_RATE_ABNORMAL:
		case BABYSTATES_SLEEPING:
			spriteAnimation.clear();
			spriteAnimation.createImageResId(4);
			spriteAnimation.setImageResId(0, R.drawable.baby_status_sleeping_1);
		    spriteAnimation.setImageResId(1, R.drawable.baby_status_sleeping_2);
		    spriteAnimation.setImageResId(2, R.drawable.baby_status_sleeping_3);
		    spriteAnimation.setImageResId(3, R.drawable.baby_status_sleeping_4);
		    spriteAnimation.onDrawAnimation(babyStatusImageView);
			break;
		case BABYSTATUS_MOVING:
		case BABYSTATES_WAKEUP:
			spriteAnimation.clear();
			spriteAnimation.createImageResId(2);
			spriteAnimation.setImageResId(0, R.drawable.baby_status_moving_1);
			spriteAnimation.setImageResId(1, R.drawable.baby_status_moving_2);
		    spriteAnimation.onDrawAnimation(babyStatusImageView);
			break;
		case BABYSTATES_APNEA:
			spriteAnimation.clear();
			spriteAnimation.createImageResId(2);
			spriteAnimation.setImageResId(0, R.drawable.baby_status_apnea_1);
			spriteAnimation.setImageResId(1, R.drawable.baby_status_apnea_2);
		    spriteAnimation.onDrawAnimation(babyStatusImageView);
			break;
		case BABYSTATES_TOGGLE:
			spriteAnimation.clear();
			spriteAnimation.createImageResId(2);
			spriteAnimation.setImageResId(0, R.drawable.baby_status_toggle_1);
			spriteAnimation.setImageResId(1, R.drawable.baby_status_toggle_2);
		    spriteAnimation.onDrawAnimation(babyStatusImageView);
			break;
		case BABYSTATES_MATINIT:
			spriteAnimation.clear();
			spriteAnimation.createImageResId(9);
			spriteAnimation.setImageResId(0, R.drawable.calibration_1);
			spriteAnimation.setImageResId(1, R.drawable.calibration_2);
			spriteAnimation.setImageResId(2, R.drawable.calibration_3);
			spriteAnimation.setImageResId(3, R.drawable.calibration_4);
			spriteAnimation.setImageResId(4, R.drawable.calibration_5);
			spriteAnimation.setImageResId(5, R.drawable.calibration_6);
			spriteAnimation.setImageResId(6, R.drawable.calibration_7);
			spriteAnimation.setImageResId(7, R.drawable.calibration_8);
			spriteAnimation.setImageResId(8, R.drawable.calibration_9);
		    spriteAnimation.onDrawAnimation(babyStatusImageView);
			break;
		case BABYSTATES_ABSENCE:
		case BABYSTATES_NOBABYONMAT:
			spriteAnimation.clear();
			spriteAnimation.createImageResId(2);
			spriteAnimation.setImageResId(0, R.drawable.baby_status_absence_1);
			spriteAnimation.setImageResId(1, R.drawable.baby_status_absence_2);
		    spriteAnimation.onDrawAnimation(babyStatusImageView);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Refreshes the breath-rate text and may start the sleeping or toggle animation. A rate at or
	 * beyond either blink threshold is coloured differently and handed to the animation to blink,
	 * instead of being set directly. Any other value, BREATH_RATE_NULL included, is set as plain
	 * text. The animation rule matches updateBabyStatus, except that a positive rate does not
	 * replace the abnormal-breathing display and no alarm sound is closed here.
	 */
	private void updateBreathRate() {
		babyStatus = AppContext.getInstance().getBabyState();
		if (breathRate != null) {
			
			if (AppContext.getInstance().getBabyState() != null) {
				int br = AppContext.getInstance().getBabyState().breathRate;
				if (br != ParameterBabyStatus.BREATH_RATE_NULL && (br >= AppContext.BREATH_RAPID_BLINK_VALUE_DEFAULT || br <= AppContext.BREATH_SLOW_BLINK_VALUE_DEFAULT)) {
					breathRate.setTextColor(0xffff0000);
					spriteAnimation.setBlinkString(AppContext.getInstance().getBabyStateString());
				} else {
					breathRate.setTextColor(Color.parseColor("#EEEE00"));
					breathRate.setText(AppContext.getInstance().getBabyStateString());
					breathRate.invalidate();
				}
			}
			Log.d(TAG,"breathRate : "+AppContext.getInstance().getBabyStateString());
			
		}
		if (babyStatus != null && babyStatus.breathRate != ParameterBabyStatus.BREATH_RATE_NULL && babyStatus.breathRate!=0) {
			if (babyStatus.breathRate > 0) {
				if (babyStatusImageView != null) {
					
					if (babyStatesShown == BabyStates.BABYSTATES_SLEEPING) {
						Log.d(TAG,"updateBreathRate - bearthRate > 0 : babyStatesShown is SLEEPING, do nothing");
					} else {
						if (!babyStatus.isBearthRateAbnormal) {
							babyStatesShown = BabyStates.BABYSTATES_SLEEPING;
							updateSpriteAnimation();
							Log.d(TAG,"updateBreathRate: bearthRate > 0 : sleeping");
						}
						
					}
				}
			} else {
				if (babyStatusImageView != null) {
					babyStatesShown = BabyStates.BABYSTATES_TOGGLE;
					updateSpriteAnimation();
				}
			}
		}
	}
	
	/**
	 * Unless monitoring is stopped, shows the reconnect and pairing buttons. It then starts the
	 * retry timer if none is running and neither the mat nor Bluetooth has shut down. If the mat
	 * has shut down while a timer runs, the timer stops and the battery-low latch is re-armed. The
	 * breath text is cleared in every case.
	 */
	private void onLinkLost() {
		if (!AppContext.getInstance().getSystemState().isStopMonitoring) {
			btnInAppPairingInstruction.setVisibility(View.VISIBLE);
			btnReconnect.setVisibility(View.VISIBLE);
			btnReconnect.setEnabled(true);
			btnReconnect.setText(reconnectBtnReconnect);
			if(reconnectLinkTimer == null && !AppContext.getInstance().isMatShutDown() && !AppContext.getInstance().isBTShutDown()) {
				reconnectLinkTimer = new Timer(); 
				reconnectLinkTask = new ReconnectLinkTimerTask();
				// After the first interval, the timer repeats at the default interval. With the
				// task's counter at 15, runs 1 to 14 post a background reconnect and run 15 posts
				// the time-up message that tears the timer down.
				reconnectLinkTimer.schedule(reconnectLinkTask, AppContext.RECONNECT_LINK_FIRST_TIME_INTERVAL, AppContext.RECONNECT_LINK_DEFUALT_TIME_INTERVAL);
			} else if (reconnectLinkTimer != null && AppContext.getInstance().isMatShutDown()) {
				AppContext.getInstance().setBatteryLowAlarmShown(false);
				reconnectLinkTimer.cancel();
        		reconnectLinkTimer = null;
			}
		}
				
		if (breathRate != null) {
			breathRate.setText("");
			breathRate.invalidate();
		}
	}
	
	/**
	 * A user-started reconnect with a progress bar. The button stays disabled with the
	 * "reconnecting" label until onReconnectFailed restores it or a reconnect hides it.
	 */
	private void reconnectLinkWithProgressBar() {
		AppContext.getInstance().reconnectLinkWithProgressBar();
		btnReconnect.setEnabled(false);
		btnReconnect.setText(reconnectBtnReconnecting);
	}
	
	/**
	 * The timer-driven retry changes the button the same way as a manual reconnect.
	 */
	private void reconnectLinkBackground() {
		AppContext.getInstance().reconnectLinkBackground();
		btnReconnect.setEnabled(false);
		btnReconnect.setText(reconnectBtnReconnecting);
	}
	
	public void onReconnectFailed() {
		// Guarded because a failure report may arrive before onCreateView has found the button or
		// loaded its label.
		if(btnReconnect != null && reconnectBtnReconnect != null){
			btnReconnect.setEnabled(true);
			btnReconnect.setText(reconnectBtnReconnect);
		}
	}
	
	/*
	 * for UI updation
	 * */
	@Override
	public void OnUpdateBabyBreath() {
		updateBreathRate();
	}
	@Override
	public void OnUpdateSystemStatus() {
		AppContext.SystemStatus status = AppContext.getInstance().getSystemState();
		Log.e("status.isMatBatteryLow",""+status.isMatBatteryLow);
		if(status != null){
			// Once connected, the buttons are hidden and any retry timer is stopped, task first.
			if (status.isSppConnected) {
				Log.d(TAG,"updateSystemStatus SppConnected");
				btnReconnect.setVisibility(View.INVISIBLE);
				btnInAppPairingInstruction.setVisibility(View.INVISIBLE);
				if(reconnectLinkTimer != null) {
					reconnectLinkTask.cancel();
					reconnectLinkTimer.cancel();
					reconnectLinkTimer.purge();
					reconnectLinkTimer = null;
				}
			}
			// The battery-low repeat stops when the battery is no longer low or the link is down.
			if (!status.isMatBatteryLow || !status.isSppConnected) {
				if (notificationTimer != null) {
					Log.e("canceling notificationTimer",""+notificationTimer);
					notificationTask.cancel();
					notificationTimer.cancel();
					notificationTimer.purge();
					notificationTimer = null;
				}
				
			}
			
			
			if (!status.isSppConnected) {
				if(babyStatusImageView != null){
					// While retries are still scheduled, the button is re-enabled between attempts
					// so the user can start one by hand.
					if(reconnectLinkTimer != null && btnReconnect != null){
						btnReconnect.setEnabled(true);
						btnReconnect.setText(reconnectBtnReconnect);
					}
					
					// Only the first disconnect update is acted on; later ones find LINKLOST or
					// CONNECTFAILD and do nothing. From NONE the image only changes to
					// connect-failed, with no alarm and no retries. From any other state the
					// link-loss alarm is sent unless ignored, onLinkLost starts retries, and the
					// settings alert is closed.
					if (babyStatesShown != BabyStates.BABYSTATUS_LINKLOST && babyStatesShown != BabyStates.BABYSTATES_CONNECTFAILD) {
						if (babyStatesShown != BabyStates.BABYSTATES_NONE) {
							if (AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.LINKLOST_ALARM)) {
								Log.d(TAG,"Ignore, not alarm");
							} else {
								AppContext.getInstance().closeAlarmBeeBee();
								sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_LINKLOST_ALARM_VALUE);
							}
							onLinkLost();
							spriteAnimation.clear();
							babyStatusImageView.setImageResource(R.drawable.link_loss);
							
							babyStatesShown = BabyStates.BABYSTATUS_LINKLOST;
							babyStatusImageView.invalidate();
							SettingDetailsButtonFragment.closeAlert();
							Log.d(TAG,"Spp not Connect : link_loss");
						} else {
							spriteAnimation.clear();
							babyStatusImageView.setImageResource(R.drawable.link_loss);
							babyStatesShown = BabyStates.BABYSTATES_CONNECTFAILD;
							babyStatusImageView.invalidate();
							Log.d(TAG,"Spp not Connect : connect failed");
						}
					}
				}
			} else {
				// The first low-battery report after the latch is cleared raises the alarm unless
				// it is ignored. Later reports start a notification timer if none is running.
				if (status.isMatBatteryLow) {
					Log.e("babyStatusImageView",""+babyStatusImageView);
					if (babyStatusImageView != null && babyStatesShown != BabyStates.BABYSTATES_BETTERYLOW) {
						Log.e("ALARMB", "OnUpdateSystemStatus:" + status.isMatBatteryLow);
						if (!AppContext.getInstance().isBatteryLowAlarmShown()) {
							AppContext.getInstance().setBatteryLowAlarmShown(true);
							Log.e("ALARM","001");
							if (AppContext.getInstance().isIgnoreAlarm(AppContext.AlarmType.BATTERYLOW_ALARM)) {
								Log.e("ALARM","002 ignore");
							} else {
								Log.d(TAG,"isBatteryLow");
								AppContext.getInstance().closeAlarmBeeBee();
								sendIntentWithBringAppsToFront(AppContext.INTENT_TYPE_BATTERYLOW_ALARM_VALUE);
								
							}
						} else {
							Log.e("ALARM","003");
							Log.d(TAG, "updateSystemStatus isBetteryLow : low_battery_for_mat");
							Log.e("notificationTimer",""+notificationTimer);
							if (notificationTimer == null) {
								notificationTimer = new Timer();
								notificationTask = new NotificationTask();
								// The first tick comes 60000 ms (one minute) after scheduling and
								// then every minute, until OnUpdateSystemStatus sees the battery
								// recover or the link drop.
								notificationTimer.schedule(notificationTask, 60000, 60000);
								Log.e("init notificationTimer",""+notificationTimer);
							} 
						}
					}
					
				}
			}

			// The temperature text is refreshed on every status callback, connected or not.
			if (temperatureText != null) {
				temperatureText.setText(AppContext.getInstance().getTemperatureStr());
				temperatureText.invalidate();
			}
			
		}
	}
	@Override
	public void OnUpdateBabyStatus() {
		updateBabyStatus();
	}
	/**
	 * Periodic redraw. It draws the current frames, blinks an out-of-range breath rate, refreshes
	 * the baby name and fills the error line. With an error, that line shows the hex code while
	 * connected and not cleared; otherwise it shows the birthday string while connected. The
	 * header page follows the link state.
	 */
	public void OnUpdateUI() {
		if (spriteAnimation != null) {
			spriteAnimation.onDrawAnimation(babyStatusImageView);
			if (breathRate != null && AppContext.getInstance().getBabyState() != null) {
				int br = AppContext.getInstance().getBabyState().breathRate;
				if (br != ParameterBabyStatus.BREATH_RATE_NULL && (br >= AppContext.BREATH_RAPID_BLINK_VALUE_DEFAULT || br <= AppContext.BREATH_SLOW_BLINK_VALUE_DEFAULT)) {
					spriteAnimation.setBlinkString(AppContext.getInstance().getBabyStateString());
					spriteAnimation.onBlinkString(breathRate,true);
				} 
			}
			
			if (babyNameTv != null) {
				babyNameTv.setText(AppContext.getInstance().getBabyInfoName());
			}
			if(errorMsg != null){

				if(babyStatus != null && babyStatus.isErrorCode){
					errorMsg.setText(getActivity().getText(R.string.mat_status_error) + " " + String.format("%x", babyStatus.errorCode));
					if(!AppContext.getInstance().clearError && AppContext.getInstance().getSystemState().isSppConnected){
						errorMsg.setVisibility(View.VISIBLE);
					}else{
						errorMsg.setVisibility(View.INVISIBLE);
					}
				}else{
					errorMsg.setText(AppContext.getInstance().getBabyInfoBirthdayStr());
					if(!AppContext.getInstance().getSystemState().isSppConnected){
						errorMsg.setVisibility(View.INVISIBLE);
					}else{
						errorMsg.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		if (headerSwitch != null) {
			if (AppContext.getInstance().getSystemState().isSppConnected) {
				headerSwitch.setDisplayedChild(0);
			} else {
				headerSwitch.setDisplayedChild(1);
			}
		}
	}
	
	/**
	 * Runs on the Timer thread, so it only posts messages. The counter belongs to each task
	 * instance, and onLinkLost creates a new task for each timer, so the count of 15 restarts with
	 * every link loss.
	 */
	private class ReconnectLinkTimerTask extends TimerTask {
		private int times = 15;
		@Override
		public void run() {
			times--;
			if (times > 0) {
				Message message= new Message();  
	            message.what = HOME_RECONNECT_LINK_MSG;
	            mUIHandler.sendMessage(message);
			} else {
				Message message= new Message();  
	            message.what = HOME_RECONNECT_LINK_TIMEUP_MSG;
	            mUIHandler.sendMessage(message);
			}
            
		}
    }
	
	/**
	 * Posts one battery-low notification message per tick; the handler decides whether it sounds.
	 */
	private class NotificationTask extends TimerTask {

		@Override
		public void run() {
			Message message= new Message();  
            message.what = HOME_UPDATE_NOTIFICATION_MSG;
            mUIHandler.sendMessage(message);
		}
		
	}
	
	/**
	 * Replaces the fragment container with one cached instruction fragment and adds the change to
	 * the back stack, so Back returns here; onCreateView then takes its view-reuse path. The
	 * back-stack name is the fragment's tag, which is null before it has been added.
	 */
	private void openPairingInstruction() {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		if(inAppPairingInstructionFragment == null) {
			inAppPairingInstructionFragment = new InAppPairingInstructionFragment();
		}
		
		transaction.replace(R.id.fragment_container, inAppPairingInstructionFragment);
		transaction.addToBackStack(inAppPairingInstructionFragment.getTag());
		transaction.commit();
	}
	
}
