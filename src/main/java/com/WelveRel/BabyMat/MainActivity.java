/*
 * Runs the app's single screen: a five-tab action bar that swaps fragments in one container, plus
 * the Bluetooth logic that finds, identifies and links to the mat. System Bluetooth broadcasts
 * drive a flag-based state machine through discovery, UUID fetching and SPP connection. AppContext
 * broadcasts route status updates to the fragments, and screen and power broadcasts track screen
 * state and shutdown. Connection results arrive as messages on mAppsHandler, which retries, tears
 * down or confirms the link and then schedules sync commands and history fetches. A self-reposting
 * runnable ticks the UI, and alarm requests are delayed, shown on the home tab and tracked through
 * the AppContext singleton.
 */
package com.WelveRel.BabyMat;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenrotra.Utility.CommandProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/*
 * 
 * the main activity of the application for showing the UI of Monitoring and Setting
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener, EmptyFragmentWithCallbackOnResume.OnFragmentAttachedListener {
	private static final String TAG = "MainActivity";
	
	public static final String DEVICE_NAME = "device_name";

	/**
	 * Tab position is mapped to a BABYMAT_TAB by comparing the action bar's tab count with 5. Any
	 * other count uses the short three-position mapping in onTabSelected.
	 */
	private static final int TABS_COUNT_HAVE_CONNECTION = 5;
	private static final int TABS_COUNT_NO_CONNECTION = 3;
	/**
	 * Logical tabs, so the fragment chosen in onTabSelected does not depend on raw positions. With
	 * five tabs their order matches the addTab order in onCreate.
	 */
	enum BABYMAT_TAB{
		TAB_HOME, TAB_MUSIC, TAB_LOG, TAB_BREATHSCOPE, TAB_SETTINGS
	}
	
	/**
	 * Message code handled by mAppsHandler. arg1 carries the intent alarm type posted by
	 * startCreateAlarmDlgTimer, which is then passed on to createAlarmDlg.
	 */
	public static final int MESSAGE_CREATE_ALARM_DIALOG = 0xFF01;
	public static final String TOAST = "toast";
	public static final String STATUS = "status";
	
	/**
	 * One id for the ongoing background notification, so the notify in onStop and the cancels in
	 * onRestart and onDestroy all act on the same entry.
	 */
	public static final int ICON_STATUSBAR_NOTFICATION_ID = 0xFF00;

	public static final String HTC_POWEROFF_INTNET = "android.intent.action.QUICKBOOT_POWEROFF";
	public static final String APP_BROADCAST_PERMISSION = "com.WelveRel.BabyMat.permission.APP_BROADCAST";
	/**
	 * Used in two places, in milliseconds: an alarm intent older than 4000 ms is treated as stale,
	 * and after Bluetooth turns on the direct reconnect waits 4000 ms before it starts.
	 */
	private static final int INTENT_MAX_DELAY_TIME = 4000;
    
    // Intent Extra data
    private int mIntentFlag = AppContext.INTENT_FLAG_NONE_VALUE;
    /**
     * Extras read from the launching or new intent. An alarm type of NONE means the intent carries
     * no alarm, and the timestamp, in epoch milliseconds, is compared with
     * System.currentTimeMillis to judge freshness.
     */
    private int mIntentAlarmType = AppContext.INTENT_TYPE_NONE_VALUE;
    private long mIntentTimestamp = 0;
  
    /**
     * Progress dialog shared by every connect path, and null means none is active. Whether it is
     * present and showing also decides, in isAbortConnecting, if a failed attempt is retried.
     */
    private ProgressDialog connectingDlg = null;
    /**
     * Dialog texts start empty and are filled from resources in onCreate.
     */
    private String connectingDlgTitle = "";
    private String connectingDlgMsg = "";
    private String connectingDlgClose = "";
    private String connectingDlgSppConnected = "";
    private String connectingDlgConnecting = "";
    private String connectingDlgDiscovery = "";
    private String connectingDlgConnectFailed = "";
    private String connectingDlgNotFound = "";

	// true when screen is on
	private boolean isScreenOn = true;
	/**
	 * Becomes true only in the runnable posted from the first onPostResume, after
	 * bluetoothConnection has run. Until then switchToHome does nothing and the alarm helper does
	 * not change tabs.
	 */
	private boolean isAppsCreated = false;
	/**
	 * True while a reconnect requested by an app broadcast is running. It is reset when the SPP
	 * link goes up or down, and while it is set further reconnect requests are ignored.
	 */
	private boolean isReconnecting = false;
	/**
	 * These flags record which step the next ACTION_DISCOVERY_FINISHED or ACTION_UUID broadcast
	 * should resume. The receiver clears each one after acting on it.
	 */
	private boolean isWaitingDiscoveryFinishBeforeConnect = false;
	private boolean isFetchingUuid = false;
	private boolean isCancelingDiscoveryBeforeFetchUuid = false;

	/**
	 * Device taken from an ACTION_FOUND whose name matched. The discovery-finished branch connects
	 * to it or fetches its UUIDs, and null there means no match was seen.
	 */
	private BluetoothDevice mConnectingDevice = null;

	/**
	 * The UI tick runnable reposts itself only while this is true.
	 */
	private boolean mainTimerOn = true;
	int scheduleAtFixedRate = 0;
	int schedule = 0;
	private Handler handler;
	private Runnable runnable;
	
	/**
	 * Created once in onCreate with mAppsHandler, so connection results posted to that handler
	 * reach this activity. It is also handed to AppContext.
	 */
	private DeviceController mDeviceController = null;
	
	private BroadcastReceiver mReceiver = new ScreenReceiver();
    
    
    /**
     * Tracks screen on and off for the UI tick. It handles power-down actions by marking shutdown
     * and finishing, and after an unlock it runs a pending home switch or restores the home
     * fragment.
     */
    private class ScreenReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// With the screen off, onUpdateUI stops running on each tick. If the link is up, the
    		// breath scope is also taken out of active mode.
    		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    			Log.d(TAG, "ACTION_SCREEN_OFF");
    			isScreenOn = false;  
    			if(AppContext.getInstance().getSystemState().isSppConnected){
    				// BreathScope power saving
    				if(AppContext.getInstance().isBreathscopeInActiveMode()){
    					AppContext.getInstance().breathscopeNotInActiveMode();
    				}
    			}
    			
    		}
    		else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
    			Log.d(TAG, "ACTION_SCREEN_ON");
    			isScreenOn = true; 
    		}
    		else if(Intent.ACTION_REBOOT.equals(intent.getAction())){
    			Log.d(TAG, "ACTION_REBOOT");
    			// Each power-down action marks shutdown and closes the alarm dialog before
    			// finishing. Only ACTION_SHUTDOWN also turns off the application watchdog.
    			AppContext.getInstance().setShuttingDown(true);
    			AppContext.getInstance().closeAlarmBeeBee();
    			finish();
    		}
    		else if(Intent.ACTION_SHUTDOWN.equals(intent.getAction())){
    			Log.e(TAG, "ACTION_SHUTDOWN..........");
    			AppContext.getInstance().turnOffApplicationWatchDog();
    			AppContext.getInstance().setShuttingDown(true);
    			AppContext.getInstance().closeAlarmBeeBee();
    			finish();
    		}
    		else if(HTC_POWEROFF_INTNET.equals(intent.getAction())){
    			Log.d(TAG, "HTC_POWEROFF_INTNET");
    			AppContext.getInstance().setShuttingDown(true);
    			AppContext.getInstance().closeAlarmBeeBee();
    			finish();
    		}
    		else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
    			Log.d(TAG, "received ACTION_USER_PRESENT");
    			// Check user has unlocked his screen
    			if(!isOnPause){
    				if(isNeedSwitchToHome){
    					switchToHome();
    					isNeedSwitchToHome = false;
    				}
    				// Make sure the home tab shows the home fragment
    				else if(homeFragment != null && newTab0 != null && newTab0.equals(getSupportActionBar().getSelectedTab())){
    					// The home tab can stay selected while a fragment other than the tab
    					// fragments sits in the container. Replacing the container restores the
    					// home fragment without changing tabs.
    					currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    					if(!homeFragment.equals(currentFragment)){
    						Log.d(TAG, "currentFragment is not homeFragment");
    						FragmentManager fm = MainActivity.this.getSupportFragmentManager();
    						android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
    						ft.replace(R.id.fragment_container, homeFragment);
    						ft.commit();
    					}
    					else{
    						Log.d(TAG, "currentFragment is homeFragment");
    					}
    				}
    			}
    		}
    	}
    };
    
    /**
     * Set in onPause and cleared at the end of onPostResume. While it is true, home switches and
     * alarm tab changes are deferred.
     */
    private boolean isOnPause = false;
    /**
     * Deferred home-tab request, carried out on the next resume, unlock or tab reselect.
     */
    private boolean isNeedSwitchToHome = false;
    
    /** Broadcast receiver for Bluetooth discovery, connection and adapter state changes */
    private final BroadcastReceiver searchDevices = new BroadcastReceiver() {

    	@Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BluetoothService onReceive");


            // Every connect step is asynchronous, so each action below continues a sequence that
            // an earlier call started.
            String action = intent.getAction();
            if (action == null)
            {
            	Log.e(TAG, "action is null");
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
            	if(AppContext.getInstance().getSystemState().isSppConnected == false){
            		// Found devices are only examined while no SPP link exists. The RSSI defaults
            		// to Short.MIN_VALUE when the extra is missing.
            		BluetoothDevice tempBtDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            		short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            		BluetoothClass bs = (BluetoothClass) intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
            		if(bs == null){
            			Log.e(TAG, "BluetoothClass is null");
            		}
            		else{
            			Log.d(TAG, "BluetoothClass = " + bs.toString());
            		}
            		
            		if(tempBtDevice == null){
            			Log.e(TAG, "BluetoothDevice device = intent.getParcelableExtra is null");
            		} else{
            			String tmpname = tempBtDevice.getName();
            			if(tmpname == null) {
            				Log.e(TAG, "tmpname is null");
            				tmpname = "";
            			}
            			
            			String tmpaddress = tempBtDevice.getAddress();
            			if(tmpaddress == null)
            				Log.e(TAG, "tmpaddress is null");
            			else {
            				tmpaddress.trim();
            				tmpname.trim();
            				
            				String str = tmpname + "@" + tmpaddress;
            				// A device matches when its name contains the controller's default
            				// name as a substring. The match is remembered and discovery is
            				// cancelled, and the DISCOVERY_FINISHED handling that follows does the
            				// actual connect or UUID fetch.
            				if(tmpname.indexOf(mDeviceController.getDefaultDeviceNameToConnect()) != -1){
            					connectingAddress = tmpaddress;
            					cancelDiscovery();
            					// A new match resets the retry count, so the full attempt budget
            					// applies to this device.
            					retryTimes = 0;
            					mConnectingDevice = tempBtDevice;
            					mBluetoothRssi = rssi;
            					setStateMsg(connectingDlgConnecting + connectingAddress);
            				}
            				else{
            					Log.d(TAG, "searched - " + str);
            				}
            			}
            		}
            	}
            } 
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	// Handled only while no SPP link exists. The first pending flag wins: a deferred
            	// connect, then a deferred UUID fetch, then a deferred discovery restart, and
            	// otherwise the end of a normal search.
            	Log.d(TAG,"received ACTION_DISCOVERY_FINISHED");
            	if(AppContext.getInstance().getSystemState().isSppConnected == false){
            		// Received DISCOVERY_FINISHED so update Spp connection state 
            		if(isWaitingDiscoveryFinishBeforeConnect){
            			// connectSpp uses the current connectingAddress and retryTimes, not the
            			// values from the call that was deferred.
            			connectSpp(connectingAddress, retryTimes);
            			isWaitingDiscoveryFinishBeforeConnect = false;
            		} else if(isCancelingDiscoveryBeforeFetchUuid){
            			// Fetches UUIDs for mConnectingDevice rather than the device passed to the
            			// deferred startFetchUuids call, and arms the 15 s timeout.
            			startFetchUuids(mConnectingDevice);
            			startTimerToCheckFetchingUuidTimeout();
            			isCancelingDiscoveryBeforeFetchUuid = false;
            		} else if(isCancelingDiscoveryBeforeStartDiscovery){
            			if(mConnectingDevice == null){
            				startDiscovery();
            			} else{
	            			if(AppContext.getInstance().getUuidFromCache(mConnectingDevice)){
	            				connectingMatVersion = AppContext.getInstance().getMatVersion();
	            				connectSpp(connectingAddress, retryTimes);
            				} else{
	            				startFetchUuids(mConnectingDevice);
	            				startTimerToCheckFetchingUuidTimeout();
	            			}
            			}
            			isCancelingDiscoveryBeforeStartDiscovery = false;
            		} else {
            			// Normal end of discovery. With no matching device the search has failed
            			// and the link is marked down. Otherwise a cached UUID gives the mat
            			// version for an immediate connect, and a cache miss starts a UUID fetch.
            			if(mConnectingDevice == null){
            				setStateMsg(connectingDlgNotFound);
            				searchNotFoundDevice();
            			} else{
	            			if(AppContext.getInstance().getUuidFromCache(mConnectingDevice)){
	            				connectingMatVersion = AppContext.getInstance().getMatVersion();
	            				connectSpp(connectingAddress, retryTimes);
            				} else{
	            				startFetchUuids(mConnectingDevice);
	            				startTimerToCheckFetchingUuidTimeout();
	            			}
            			}
            		}
            		
                }
            }
            else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))   // a2dp
            {
            	Log.d(TAG,"received ACTION_CONNECTION_STATE_CHANGED");
            	// A2DP changes are applied only to the device whose address AppContext holds as
            	// the connected mat. DISCONNECTING is already treated as disconnected.
            	int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,BluetoothProfile.STATE_DISCONNECTED); 
            	BluetoothDevice conDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 
            	
            	if(AppContext.getInstance().getConnectedBluetoothAddress() != null){
                	if(AppContext.getInstance().getConnectedBluetoothAddress().equals(conDevice.getAddress())) {
                		
                		if (state == BluetoothProfile.STATE_CONNECTED)
                		{
                			Log.i(TAG,"connected A2DP!"); 
                			blutoothDeviceConnectedA2dp(true);
                		}
                		
                		if (state == BluetoothProfile.STATE_DISCONNECTING || state == BluetoothProfile.STATE_DISCONNECTED)
                		{
                			Log.i(TAG,"disconnected A2DP!"); 
                			blutoothDeviceConnectedA2dp(false);
                		}
                	}
                	else{
                		Log.i(TAG,"getParcelableExtra BluetoothDevice: "+ conDevice.getAddress());
                	}
            	}
            	else{
            		Log.i(TAG,"SPP not connecting");
            	}
            }
            else if (BluetoothDevice.ACTION_UUID.equals(action) || 
            		"android.bleutooth.device.action.UUID".equals(action)) {
            	Log.i(TAG, BluetoothDevice.ACTION_UUID + " received!");
            	BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	// UUID results are ignored unless this activity started a fetch and still has a
            	// target address. A late or unrelated broadcast therefore cannot trigger a
            	// connect.
            	if(device == null || connectingAddress == null || isFetchingUuid == false){
            		return;
            	}
            	
            	Parcelable[] parcelableUuid = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
            	if(parcelableUuid != null){
                	for (int i=0; i<parcelableUuid.length; i++) {
                		Log.i(TAG,"Device: " + device.getName() + ", " + device + ", Service: " + parcelableUuid[i].toString());
                		// Each service UUID is compared with MAT_UUID_VERSION_1. Finding it sets
                		// version 11 and ends the scan.
                		UUID uuidVersion1 = UUID.fromString(parcelableUuid[i].toString()); 
                		if(uuidVersion1.equals(DeviceController.MAT_UUID_VERSION_1)){
                			connectingMatVersion = 11;
                			break;
                		} 
                	}
                	
                	// No match falls back to 10 only when the version is still 0, so a nonzero
                	// version set by an earlier step is kept. For example, a first fetch that
                	// returns only other UUIDs gives version 10.
                	if(connectingMatVersion == 0) {
                		connectingMatVersion = 10;
                	}
                	AppContext.getInstance().setMatVersion(connectingMatVersion);
                	connectSpp(connectingAddress, retryTimes);
                	// Clearing the flag after the connect makes the pending 15 s timeout check do
                	// nothing.
                	isFetchingUuid = false;
                }
        		else {
                	// With no UUID array, isFetchingUuid stays true, so the timeout check later
                	// connects with whatever version is current.
                	Log.i(TAG,"uuidExtra is null");
                }
            } 
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            	Log.d(TAG,"received ACTION_STATE_CHANGED");
            	// EXTRA_STATE defaults to -1, which matches neither ON nor OFF, so an intent
            	// without it is ignored.
            	if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON){
            		Log.d(TAG,"BT STATE_ON");
            		AppContext.getInstance().setBTShutDown(false);
            		// Only an enable requested by this activity continues here. A reconnect
            		// retries the stored address after 4000 ms, and a first connect without a
            		// known address starts discovery.
            		if(isTurningOnBt){
            			if(isReconnecting){
            				tryConnectingDeviceDirectlyWithDelay(INTENT_MAX_DELAY_TIME);
            			}
            			else{
	            			if(connectingAddress == null){
	            				startDiscovery();
	            			} else{
	            				if(!tryConnectingDeviceDirectlyWithDelay(INTENT_MAX_DELAY_TIME)){
	            					startDiscovery();
	            				}
	            			}
            			}
            			isTurningOnBt = false;
            		}
            	} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF){
            		// Turning the adapter off clears the whole link state and closes the device,
            		// whatever step was in progress.
            		Log.d(TAG,"BT STATE_OFF");
            		AppContext.getInstance().setBTShutDown(true);
            		blutoothDeviceConnectedSpp(false);
        			AppContext.getInstance().closeDevice();
            	}
            }
        }
    };
    
    /** Broadcast receiver for the application's own state update actions */
    private final BroadcastReceiver updateBabyMatStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches AppContext broadcasts. Status changes go to the fragments, reconnect
            // requests start the reconnect paths, and alarm, stop and quit actions drive dialogs.
            String action = intent.getAction();
            Log.e("SLEEP", "onReceive " + action);
            
            if (action == null)
            {
            	Log.e(TAG, "action is null");
            }
            else if(AppContext.ACTION_SYSTEM_STATUS_UPDATE.equals(action))
            {
            	Log.d(TAG, "ACTION_SYSTEM_STATUS_UPDATE");
            	onUpdateSystemStatus();
            }
            else if(AppContext.ACTION_ALARM_BEEBEE_SHOWN.equals(action))
            {
            	Log.d(TAG, "ACTION_ALARM_BEEBEE_SHOWN");
            	onAlarmBeebeeShown();
            }
            else if(AppContext.ACTION_SWITCH_TO_HOME_TAB.equals(action))
            {
            	Log.d(TAG, "ACTION_SWITCH_TO_HOME_TAB");
            	// Broadcasts the close-calendar action before switching. The switch itself is
            	// deferred while the activity is paused or behind the keyguard.
            	sendBroadcast(new Intent ("com.ospicon.sts100.CloseCalendar"));
            	// Before the first resume completes, switch requests are dropped rather than
            	// queued.
            	if(isAppsCreated){
					if(isOnPause || isKeyguardRestricted()){
				    	isNeedSwitchToHome = true;
					}
					else{
						switchToHome();
					}
            	}
            }
            else if(AppContext.ACTION_ALARM_BEEBEE_MISS.equals(action))
            {
            	Log.d(TAG, "ACTION_ALARM_BEEBEE_MISS");
            	Log.e("CONNECTED", "ACTION_ALARM_BEEBEE_MISS");
            	onAlarmDialogBeebeeMiss();
            	
            	// A missed alarm also stops music playback when the music fragment exists.
            	if(musicFragment != null)
            	{
            		Log.e("CONNECTED", "musicFragment");
            		musicFragment.onStopPlay();
            	}
            }
            else if(AppContext.ACTION_RECONNECT_WITH_PROGRESSBAR.equals(action))
            {
            	Log.d(TAG, "ACTION_RECONNECT_WITH_PROGRESSBAR");
            	// Reconnect requests that arrive during a reconnect are dropped here. The
            	// reconnect methods also check this flag themselves.
            	if(isReconnecting == false){
            		onReconnectBluetoothWithProgressBar();
            	}
            	else{
            		Log.d(TAG, "Reconnecting now, ignore this action");
            	}
            }
            else if(AppContext.ACTION_RECONNECT_BACKGROUND.equals(action))
            {
            	Log.d(TAG, "ACTION_RECONNECT_BACKGROUND");
            	if(isReconnecting == false){
            		onReconnectBluetoothBackground();
            	}
            	else{
            		Log.d(TAG, "Reconnecting now, ignore this action");
            	}
            }
            else if("org.achartengine.action.TO_TURN_OFF_WAVE".equals(action))
            {
            	Log.d(TAG, "ACTION_TO_TURN_OFF_WAVE");
            	AppContext.getInstance().turnOffBreathscopeWave();
            }
            else if(AppContext.ACTION_BABY_STATUS_UPDATE.equals(action))
            {
            	Log.d(TAG, "ACTION_BABY_STATUS_UPDATE");
            	onUpdateBabyStatus();
            }
            else if(AppContext.ACTION_BREATHRATE_UPDATE.equals(action))
            {
            	Log.d(TAG, "ACTION_BREATHRATE_UPDATE");
            	onUpdateBabyBreath();
            }
            else if(AppContext.ACTION_HISTORYLOG_RECEIVED.equals(action))
            {
            	Log.d(TAG, "ACTION_HISTORYLOG_RECEIVED");
            	if(historyFragment != null){
            		historyFragment.OnHistorylogReceived();
            	}
            }
            else if(AppContext.ACTION_HISTORYLOG_INVALIDATEVIEW.equals(action))
            {
            	if(historyFragment != null){
            		synchronized (MainActivity.class){
            			historyFragment.invalidateView();
            		}
            	}
            }
            else if(AppContext.ACTION_UPDATE_HISTORYLOG.equals(action))
            {
            	Log.d(TAG, "ACTION_UPDATE_HISTORYLOG");
            	if(historyFragment != null){
            		historyFragment.OnUpdateHistoryLog();
            	}
            }
            else if(AppContext.ACTION_STOP_MONITORING.equals(action))
            {
            	Log.d(TAG, "ACTION_STOP_MONITORING");
            	OnStopMonitoring();
            }
            else if(AppContext.QUIT_APP.equals(action))
            {
            	Log.d(TAG, "QUIT_APP");
            	OnQuitApp();
            }
            else if(AppContext.ACTION_MEDIASTORE_SCAN_COMPLETED.equals(action))
            {
            	Log.d(TAG, "ACTION_MEDIASTORE_SCAN_COMPLETED");
            	if(musicFragment != null)
            	{
            		musicFragment.OnUpdateSongs();
            	}
            }
            else{
            	Log.e(TAG, "received action is not matchable:" + action);
            }
        }
    };
    
    /**
     * Address of the mat being connected. It is set from preferences, from a matching scan result
     * or from the connected A2DP sink, and is null when no target is known.
     */
    private String connectingAddress = null;
    /**
     * Mat version for the target. 0 means unknown and leads to a UUID fetch; 10 and 11 come from
     * the UUID check. The value is saved to preferences after a successful link.
     */
    private int connectingMatVersion = 0;
    /**
     * True when connecting to a known address without discovery. On failure,
     * connectingDeviceDirectlyFailed then either falls back to discovery or ends the reconnect.
     */
    private boolean isConnectingDeviceDirectly = false;
    /**
     * Count of failed SPP attempts for the current target. Attempts continue while it is below 3,
     * so a target gets at most four tries.
     */
    private int retryTimes = 0;

    /**
     * Milliseconds after a UUID fetch starts before checkIsFetchingUuidTimeOut connects anyway.
     */
    private static final int FETCHING_UUID_TIMEOUT = 15000;
    
    private boolean isHistoryLogInvalidating = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG , "onCreate");
    	Log.e("Main onCreate", "onCreate " + AppContext.initialized);
      	// The flag is set before super.onCreate, so anything that reads it during creation already
      	// sees true.
      	AppContext.initialized = true;
    	
        super.onCreate(savedInstanceState);
        if(isAppsCreated)
        {
        	Log.d(TAG, "isAppsCreated is true!");
        }		
        else
        {
        	Log.d(TAG, "isAppsCreated is false!");
        	
	        setContentView(R.layout.mainfragment);
	        
	        // Initialize local data
	        mDeviceController = new DeviceController(getApplicationContext(), mAppsHandler);
	        
			// Tab navigation with no title, logo or home icon leaves the bar showing only the
			// tabs.
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);

	
			// Each tab is built only while its field is null, so an existing tab object is reused.
			if(newTab0 == null) {
				newTab0 = getSupportActionBar().newTab();
				newTab0.setIcon(this.getResources().getDrawable(R.drawable.hometab_selector));
				newTab0.setText(R.string.tab_home);
				newTab0.setTabListener(this);
			}
			
			if(newTab1 == null) {
				newTab1 = getSupportActionBar().newTab();
				newTab1.setIcon(this.getResources().getDrawable(R.drawable.musictab_selector));
				newTab1.setText(R.string.tab_music);
				newTab1.setTabListener(this);
			}
			
			if(newTab2 == null) {
				newTab2 = getSupportActionBar().newTab();
				newTab2.setIcon(this.getResources().getDrawable(R.drawable.historytab_selector));
				newTab2.setText(R.string.tab_log);
				newTab2.setTabListener(this);
			}
			
			if(newTab3 == null) {
				newTab3 = getSupportActionBar().newTab();
				newTab3.setIcon(this.getResources().getDrawable(R.drawable.breathscoptab_selector));
				newTab3.setText(R.string.tab_breath);
				newTab3.setTabListener(this);
			}
			
			if(newTab4 == null) {
				newTab4 = getSupportActionBar().newTab();
				newTab4.setIcon(this.getResources().getDrawable(R.drawable.settingstab_selector));
				newTab4.setText(R.string.tab_settings);
				newTab4.setTabListener(this);
			}
			
			// The add order fixes the positions 0 to 4 that onTabSelected maps to BABYMAT_TAB
			// values in the five-tab case.
			getSupportActionBar().addTab(newTab0);
			getSupportActionBar().addTab(newTab1);
			getSupportActionBar().addTab(newTab2);
			getSupportActionBar().addTab(newTab3);
			getSupportActionBar().addTab(newTab4);
	        
			// Check Alarm Intent data
			if(!isFetchedIntentData){
		        // Reads the alarm extras only once per resume cycle. onResume clears
		        // isFetchedIntentData, so a later onRestart reads them again.
		        mIntentFlag = getIntent().getIntExtra(AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_NONE_VALUE);
		        mIntentAlarmType = getIntent().getIntExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_NONE_VALUE);
		        mIntentTimestamp = getIntent().getLongExtra(AppContext.INTENT_TIMESTAMP_KEY, 0);
		        isFetchedIntentData = true;
		        
				if(mIntentAlarmType != AppContext.INTENT_TYPE_NONE_VALUE){
					Log.d(TAG, "IntentAlarmType = " + mIntentAlarmType);
					Date currentTimeStamp = new Date(System.currentTimeMillis());
					
					// Freshness window. A difference of 1200 ms between now and the timestamp
					// counts as an alarm, 5000 ms counts as stale, and a negative difference,
					// meaning a timestamp in the future, only logs and leaves isAlarmIntent
					// unchanged.
					if(currentTimeStamp.getTime() - mIntentTimestamp > INTENT_MAX_DELAY_TIME){
						isAlarmIntent = false;
						Log.d(TAG, "It's old Alarm intent, sent before:" + (currentTimeStamp.getTime() - mIntentTimestamp) + "ms");
					} else{
						if(currentTimeStamp.getTime() - mIntentTimestamp >= 0)
						{
							isAlarmIntent = true;
							Log.d(TAG, "It's Alarm intent");
						}
						else
						{
							Log.e(TAG, "Intent Timestamp error");
						}
					}
					
				}
				else{
					isAlarmIntent = false;
					Log.d(TAG, "It's not a Alarm intent");
				}
			}
			
			if(isAlarmIntent){
			}
			// The alarm itself is raised later in onPostResume, which checks this flag.
			this.isAlarmIntentProcessed = false;
			
	        // The dialog strings are loaded before any receiver is registered, so broadcasts that
	        // update the connecting dialog find them filled.
	        connectingDlgTitle = this.getString(R.string.bluetooth_connecting_dialog_title);
	        connectingDlgMsg = this.getString(R.string.bluetooth_connecting_dialog_msg);
	        connectingDlgClose = this.getString(R.string.bluetooth_connecting_dialog_close);
	        connectingDlgSppConnected = this.getString(R.string.bluetooth_connecting_dialog_SPP_connected);
	        // The trailing space separates this text from the address appended to it.
	        connectingDlgConnecting = this.getString(R.string.bluetooth_connecting_dialog_connecting) + " ";
	        connectingDlgDiscovery = this.getString(R.string.bluetooth_connecting_dialog_discovery);
	        connectingDlgConnectFailed = this.getString(R.string.bluetooth_connecting_dialog_connect_failed);
	        connectingDlgNotFound = this.getString(R.string.bluetooth_connecting_dialog_not_found);
	        
	        // Register the BroadcastReceiver for Bluetooth actions
	        IntentFilter intent = new IntentFilter();
	        intent.addAction(BluetoothDevice.ACTION_FOUND);
	        intent.addAction(BluetoothDevice.ACTION_UUID);
	        intent.addAction("android.bleutooth.device.action.UUID");
	        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
	        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        // BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED exists only from API 11, so older
	        // systems never deliver A2DP state here.
	        if (Build.VERSION.SDK_INT >= 11)
	        {
	        	intent.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);   
	        }
	        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        registerReceiver(searchDevices, intent);
	        
	        // AppContext is initialized and bound to this activity and the controller before any
	        // broadcast can be handled. Receivers registered this way run on the main thread,
	        // which only becomes free once onCreate returns.
	        AppContext.getInstance().applicationInitialize();
	        AppContext.getInstance().setContext(this);
	        AppContext.getInstance().setDeviceController(mDeviceController);
	
	        // Register the BroadcastReceiver for application state updates
	        IntentFilter babymatActionIntent = new IntentFilter();
	        babymatActionIntent.addAction(AppContext.ACTION_SYSTEM_STATUS_UPDATE);
	        babymatActionIntent.addAction(AppContext.ACTION_SWITCH_TO_HOME_TAB);
	        babymatActionIntent.addAction(AppContext.ACTION_ALARM_BEEBEE_SHOWN);
	        babymatActionIntent.addAction(AppContext.ACTION_ALARM_BEEBEE_MISS);
	        babymatActionIntent.addAction(AppContext.ACTION_RECONNECT_WITH_PROGRESSBAR);
	        babymatActionIntent.addAction(AppContext.ACTION_RECONNECT_BACKGROUND);
	        babymatActionIntent.addAction(AppContext.ACTION_MEDIASTORE_SCAN_COMPLETED);
	        babymatActionIntent.addAction("org.achartengine.action.TO_TURN_OFF_WAVE");
	        babymatActionIntent.addAction(AppContext.ACTION_BABY_STATUS_UPDATE);
	        babymatActionIntent.addAction(AppContext.ACTION_BREATHRATE_UPDATE);
	        babymatActionIntent.addAction(AppContext.ACTION_HISTORYLOG_RECEIVED);
	        babymatActionIntent.addAction(AppContext.ACTION_HISTORYLOG_INVALIDATEVIEW);
	        babymatActionIntent.addAction(AppContext.ACTION_UPDATE_HISTORYLOG);
	        babymatActionIntent.addAction(AppContext.ACTION_STOP_MONITORING);
	        babymatActionIntent.addAction(AppContext.QUIT_APP);
	        // Only senders holding the app's own signature permission reach it.
	        registerReceiver(updateBabyMatStateReceiver, babymatActionIntent, APP_BROADCAST_PERMISSION, null);
	
	        // Register the BroadcastReceiver for screen and power actions
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        filter.addAction(Intent.ACTION_REBOOT);
	        filter.addAction(Intent.ACTION_SHUTDOWN);
	        filter.addAction(HTC_POWEROFF_INTNET);
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        registerReceiver(mReceiver, filter);
	        
	        // AppContext keeps a direct reference to this activity. onDestroy clears its context
	        // but ends the process right after.
	        AppContext.getInstance().reference = this;
	        
	        // The empty callback fragment is added only on a fresh start. After a state restore,
	        // the fragment manager recreates it.
	        if (savedInstanceState == null) {
	            FragmentManager fm = getSupportFragmentManager();
	            FragmentTransaction ft = fm.beginTransaction();
	            Fragment emptyFragmentWithCallback = new EmptyFragmentWithCallbackOnResume();
	            ft.add(emptyFragmentWithCallback, "EmptyFragmentWithCallbackOnResume");
	            ft.commit();
	        }
			// UI tick: every UPDATE_UI_DATA_TIME_INTERVAL ms the runnable sends UPDATE_UI_DATA_MSG
			// to mAppsHandler and reposts itself. onDestroy removes it.
			handler = new Handler();
			runnable= new Runnable(){
				public void run(){
					if (mainTimerOn){
						// Periodic UI update
						mAppsHandler.sendEmptyMessage(AppContext.UPDATE_UI_DATA_MSG);
						handler.postDelayed(this, AppContext.UPDATE_UI_DATA_TIME_INTERVAL);
					}
				}
			};
			handler.postDelayed(runnable, AppContext.UPDATE_UI_DATA_TIME_INTERVAL);
			
			writeSong();
        }
    }
    
    /**
     * Copies the raw lullaby resource into a folder on external storage when the file is absent,
     * then registers it with the media store. Any exception, such as missing storage, is printed
     * and otherwise ignored.
     */
    private void writeSong(){
    	File extStore = Environment.getExternalStorageDirectory();
	    File musicFile = new File(extStore.getAbsolutePath() + "/STS100Default/brahmslullaby.mp3");
	    if(!musicFile.exists()){
	    	try{
        		File dir = new File(extStore.getAbsolutePath() + "/STS100Default/");
        		dir.mkdirs();
        		// Streams the resource in 1024-byte chunks until read returns 0 or -1.
        		FileOutputStream out = new FileOutputStream(musicFile.getAbsolutePath());
        		InputStream in = this.getResources().openRawResource(R.raw.brahmslullaby); 
        		byte[] buff = new byte[1024];
        		int read = 0;
        		try {
        			while ((read = in.read(buff)) > 0) {
        				out.write(buff, 0, read);
        	        }				
        		} finally {
        			// Closes both streams and updates the media store whether or not the copy loop
        			// completed.
        			in.close();
        			out.close();
        			AppContext.getInstance().updateFileInMediaStore(musicFile);
        		}
    		}catch(Exception e){
        		e.printStackTrace();
        	}
	    }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// A relaunch delivered to the running activity. It re-reads the alarm extras from the new
    	// intent and, if the alarm is fresh and not ignored, schedules the alarm dialog here
    	// instead of waiting for onPostResume.
    	Log.i(TAG, "onNewIntent:" + intent.toString());
    	
    	// Check Alarm Intent data
    	isAlarmIntentProcessed = false;
        mIntentFlag = intent.getIntExtra(AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_NONE_VALUE);
        mIntentAlarmType = intent.getIntExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_NONE_VALUE);
        mIntentTimestamp = intent.getLongExtra(AppContext.INTENT_TIMESTAMP_KEY, 0);
        isFetchedIntentData = true;
        // setIntent makes later getIntent calls, including the arguments given to newly created
        // fragments, use this intent.
        this.setIntent(intent);
		if(mIntentAlarmType != AppContext.INTENT_TYPE_NONE_VALUE){
			Date currentTimeStamp = new Date(System.currentTimeMillis());
			
			if(currentTimeStamp.getTime() - mIntentTimestamp > INTENT_MAX_DELAY_TIME){
				Log.d(TAG, "It's old Alarm intent, delay:" + (currentTimeStamp.getTime() - mIntentTimestamp));
				isAlarmIntent = false;
			} else{
				if(currentTimeStamp.getTime() - mIntentTimestamp >= 0)
				{
					isAlarmIntent = true;
					Log.d(TAG, "It's Alarm intent");
				}
				else
				{
					Log.e(TAG, "Intent Timestamp error");
				}
			}
		}
		else{
			isAlarmIntent = false;
			Log.d(TAG, "It's not a Alarm intent");
		}
		
		// Handling the alarm here marks it processed, so the onPostResume that follows does not
		// schedule the same alarm a second time.
		if(!isAlarmIntentProcessed && isAlarmIntent){
			if(mIntentAlarmType != AppContext.INTENT_TYPE_NONE_VALUE){			
				AppContext.AlarmType alarmType = AppContext.getInstance().getAlarmType(mIntentAlarmType);
				if(AppContext.getInstance().isIgnoreAlarm(alarmType)){
					Log.d(TAG, "Ignore, not alarm:" + mIntentAlarmType);
				} else{
					// Both branches schedule the dialog after 1000 ms. An alarm already on screen
					// is closed first, so the new one replaces it.
					if(AppContext.getInstance().isAlarmBeeBeeDialogShown()){
						AppContext.getInstance().closeAlarmBeeBee();
						startCreateAlarmDlgTimer(mIntentAlarmType, 1000);
					} else{
						startCreateAlarmDlgTimer(mIntentAlarmType, 1000);
					}
				}
			}
			isAlarmIntentProcessed = true;
		}
    }
    
    /**
     * True once the current intent's extras have been read. onResume clears it so the next
     * onRestart reads getIntent() again.
     */
    private boolean isFetchedIntentData = false;
    @Override
    public void onRestart() {
    	super.onRestart();
    	Log.i(TAG, "onRestart()");
    	// When AppContext has no alarm dialog pending, the processed flag is cleared so a fresh
    	// alarm intent can be handled on the coming resume.
    	if(AppContext.getInstance().getSendingAlarmIntentType() == AppContext.INTENT_TYPE_NONE_VALUE)
    	{
    		isAlarmIntentProcessed = false;
    	}
    	
		// Check Alarm Intent data
		if(!isFetchedIntentData){
	        mIntentFlag = getIntent().getIntExtra(AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_NONE_VALUE);
	        mIntentAlarmType = getIntent().getIntExtra(AppContext.INTENT_TYPE_KEY, AppContext.INTENT_TYPE_NONE_VALUE);
	        mIntentTimestamp = getIntent().getLongExtra(AppContext.INTENT_TIMESTAMP_KEY, 0);
	        isFetchedIntentData = true;
	        
			if(mIntentAlarmType != AppContext.INTENT_TYPE_NONE_VALUE){
				Date currentTimeStamp = new Date(System.currentTimeMillis());
				
				if(currentTimeStamp.getTime() - mIntentTimestamp > INTENT_MAX_DELAY_TIME){
					isAlarmIntent = false;
					Log.d(TAG, "It's old Alarm intent, delay:" + (currentTimeStamp.getTime() - mIntentTimestamp));
				} else{
					if(currentTimeStamp.getTime() - mIntentTimestamp >= 0)
					{
						isAlarmIntent = true;
						Log.d(TAG, "It's Alarm intent");
					}
					else
					{
						Log.e(TAG, "Intent Timestamp error");
					}
				}
			}
			else{
				isAlarmIntent = false;
				Log.d(TAG, "It's not a Alarm intent");
			}
		}
		
		// With no alarm to show, the background notification is removed as the activity comes
		// back.
		if(!isAlarmIntent){
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(ICON_STATUSBAR_NOTFICATION_ID);
		}
    }
    
    @Override
	public void onStart()
	{
		super.onStart();
		Log.i(TAG , "onStart");
		
    	// Same reset as in onRestart, which also covers the very first start.
    	if(AppContext.getInstance().getSendingAlarmIntentType() == AppContext.INTENT_TYPE_NONE_VALUE)
    	{
    		isAlarmIntentProcessed = false;
    	}
		
		if(isAlarmIntent){
			Log.d(TAG, "onStart() Alarm intent");
		}
	}
	
	@Override
	public void onResume()
	{
		Log.i(TAG , "onResume");
		super.onResume();

		// Every resume with a live link resends the time sync to the mat.
		if(AppContext.getInstance().getSystemState().isSppConnected)
		{
	        AppContext.getInstance().sendCommandSyncTime();
		}
		
		// Lets onRestart read the intent extras again after the next stop.
		isFetchedIntentData = false;
	}
	
	@Override
    public void onPostResume() {
		Log.i(TAG , "onPostResume");
		super.onPostResume();
		
		// Alarm resume path. An ignored alarm type still closes an alarm on screen and re-raises
		// the last alarm type after 1000 ms; a real alarm is raised unless onNewIntent already
		// handled it. Either way the intent is then marked consumed.
		if(isAlarmIntent){
			if(mIntentAlarmType != AppContext.INTENT_TYPE_NONE_VALUE){			
				AppContext.AlarmType alarmType = AppContext.getInstance().getAlarmType(mIntentAlarmType);
				if(AppContext.getInstance().isIgnoreAlarm(alarmType)){
					Log.d(TAG, "Ignore, not alarm:" + mIntentAlarmType);
					if(AppContext.getInstance().isAlarmBeeBeeDialogShown()){
						AppContext.getInstance().closeAlarmBeeBee();
						int lastAlarmTypeIntent = AppContext.getInstance().getIntentAlarmType(AppContext.getInstance().getLastAlarmType());
						startCreateAlarmDlgTimer(lastAlarmTypeIntent, 1000);
						Log.d(TAG, "recreate previous alarm:" + lastAlarmTypeIntent);
					}
				} else{
					if(!isAlarmIntentProcessed){
						if(AppContext.getInstance().isAlarmBeeBeeDialogShown()){
							AppContext.getInstance().closeAlarmBeeBee();
							startCreateAlarmDlgTimer(mIntentAlarmType, 1000);
						} else{
							startCreateAlarmDlgTimer(mIntentAlarmType, 1000);
						}
					}
				}
			}
			isAlarmIntent = false;
			isAlarmIntentProcessed = true;
		}
		else if(isOnPause){
			// Return from a pause. Behind the keyguard nothing changes and the method returns
			// after clearing isOnPause. Otherwise a pending home switch runs, or the home tab is
			// made to show its own fragment.
			if(isAppsCreated)
			{
				if(isKeyguardRestricted()){
    				Log.d(TAG, "Keyguard Restricted");
					isOnPause = false;
	    			return;
				}				
				
				if(isNeedSwitchToHome){
					switchToHome();
					isNeedSwitchToHome = false;
				}
				// Make sure the home tab shows the home fragment
				else if(homeFragment != null && newTab0 != null && newTab0.equals(getSupportActionBar().getSelectedTab())){
					currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
					if(!homeFragment.equals(currentFragment)){
						Log.d(TAG, "currentFragment is not homeFragment");
						FragmentManager fm = MainActivity.this.getSupportFragmentManager();
						android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.fragment_container, homeFragment);
						ft.commit();
					}
					else{
						Log.d(TAG, "currentFragment is homeFragment");
					}
				}
			}
		}
		// The first resume starts the link, also when it comes with an alarm.
		if(!isAppsCreated && !isOnPause){
			// The first connect runs 1000 ms after the first resume, and isAppsCreated is set only
			// after bluetoothConnection returns, so that method's own isAppsCreated check still
			// sees false.
			handler.postDelayed(new Runnable(){
				public void run(){
					bluetoothConnection();
					Log.d(TAG, "set isAppsCreated to true");
					isAppsCreated = true;
				}
			}, 1000);
		}
		isOnPause = false;
    }

	@Override
	public void onPause()
	{
		Log.i(TAG , "onPause");
		super.onPause();
		isOnPause = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG , "onSaveInstanceState");
		// Puts one fixed entry into the outgoing bundle before the superclass saves fragment
		// state, so the bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", 
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop()
	{
        Log.i(TAG, "onStop");
		
		// The connecting dialog is cancelled on stop and its reference dropped. Unless the
		// reconnect runs in the background, isAbortConnecting then treats later SPP failures as
		// aborted.
		if (connectingDlg != null) {
            connectingDlg.cancel();
            connectingDlg = null;
        }
		
		// Any discovery still running is cancelled when the activity stops.
		cancelDiscovery();

		// The ongoing notification is posted only when the screen is on and AppContext reports the
		// app as sent to the background, so a stop caused by the screen turning off does not add
		// it.
		if(isScreenOn){
			// check if app is not in foreground move to background and apparently screen is ON
			if(AppContext.getInstance().isApplicationSentToBackground(getApplicationContext())){
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				int icon = R.drawable.icon_statusbar;
				CharSequence tickerText = getString(R.string.app_name) + " running in background";
				long when = System.currentTimeMillis();
				notifyDetails = new Notification(icon, tickerText, when);
				// FLAG_ONGOING_EVENT keeps the entry from being cleared by the user, and tapping
				// it relaunches MainActivity.
				notifyDetails.flags = Notification.FLAG_ONGOING_EVENT;
				CharSequence contentTitle = getString(R.string.app_name);
				CharSequence contentText = "Get back to Application on clicking me.";
				Intent notifyIntent = new Intent(this, MainActivity.class);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
				notifyDetails.setLatestEventInfo(this, contentTitle, contentText, intent);
				mNotificationManager.notify(ICON_STATUSBAR_NOTFICATION_ID, notifyDetails);	
			}

		}

		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		Log.e(TAG, "onDestroy");
		// Closes the device link first, then unregisters the three receivers; each was registered
		// once in onCreate.
		AppContext.getInstance().closeDevice();
		
		unregisterReceiver(updateBabyMatStateReceiver);
		unregisterReceiver(searchDevices);
		unregisterReceiver(mReceiver);

		AppContext.getInstance().setContext(null);
		
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ICON_STATUSBAR_NOTFICATION_ID);
		
		// Stops the UI tick before the activity goes away.
		handler.removeCallbacks(runnable);

		
		super.onDestroy();

		// Ends the whole process after normal destruction, so AppContext state and any pending
		// handler callbacks go with it.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Any configuration change requests portrait orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
    
    @Override
	public void onTrimMemory(int level) {
	}
    
    @Override
    public void onBackPressed()
    {
    	// Fragments other than the five tab fragments are treated as sub-screens: back pops them
    	// and resets AppContext.settingIndex to -1. On a tab fragment, or with an empty container,
    	// back asks before exiting.
    	Fragment tempCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (tempCurrentFragment != null && !tempCurrentFragment.equals(homeFragment) && !tempCurrentFragment.equals(musicFragment)
				&& !tempCurrentFragment.equals(historyFragment) && !tempCurrentFragment.equals(breathScopeFragment) 
				&& !tempCurrentFragment.equals(settingFragment))
		{
			if(AppContext.getInstance().settingIndex != -1)
			{
				AppContext.getInstance().settingIndex = -1;
			}
			super.onBackPressed();
		}
		else
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(this.getString(R.string.app_exit_msg))
		           .setCancelable(false)
		           .setPositiveButton(this.getString(R.string.button_text_yes), new DialogInterface.OnClickListener() {
		               @Override
						public void onClick(DialogInterface dialog, int id) {
		            	   	// Confirming exit finalizes AppContext, waits 500 ms on the UI thread
		            	   	// and finishes; onDestroy then ends the process.
		            	   	AppContext.getInstance().applicationFinalization();
		            	   	try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		   					finish();
		   					
		               }
		           })
		           .setNegativeButton(this.getString(R.string.button_text_no), new DialogInterface.OnClickListener() {
		               @Override
						public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
			if(alert.isShowing() == false)
		    {
		    	alert.show();
		    }
		}
    }

	@Override
    public void OnFragmentAttached() {
	}

    private NotificationManager mNotificationManager;
	private Notification notifyDetails;

	private final Handler mAppsHandler = new Handler() {
    	
		@Override
		public void handleMessage(Message msg) {
			Bundle b;
			switch (msg.what) {
			// On every UI tick, the music and history fragments always get OnUpdateUIOff, and the
			// visible fragment gets OnUpdateUI only while the screen is on. The data-received
			// timer grows by one interval while SPP is up.
			case AppContext.UPDATE_UI_DATA_MSG:
				onUpdateUIOff();
		    	if (isScreenOn) {
		    		onUpdateUI();
				}
		    	
		    	if(AppContext.getInstance().getSystemState().isSppConnected){
		    		AppContext.getInstance().dataReceivedTimerIncrease(AppContext.UPDATE_UI_DATA_TIME_INTERVAL);
		    	}
		    	
		    	// A manual disconnect request tears the link down, marks it as manual and raises
		    	// the link-lost alarm after 1000 ms. connectingDeviceDirectlyFailed later reads
		    	// that manual mark.
		    	if (AppContext.getInstance().isNeedDisconnectSpp()){
		    		Log.d(TAG, "manual disconnecting SPP");
		    		Log.e(TAG, "#####################################################manual disconnecting SPP");
					if(AppContext.getInstance().getSystemState().isSppConnected){
						AppContext.getInstance().turnOffBreathscopeWave();
					}
					AppContext.getInstance().closeDevice();
					AppContext.getInstance().dataReceivedTimerClear();
					AppContext.getInstance().setManualDisconnectingSpp(true);
					
		    		startCreateAlarmDlgTimer(AppContext.INTENT_TYPE_LINKLOST_ALARM_VALUE, 1000);
		    	}
				break;
			case 7:
				
				break;
			case MESSAGE_CREATE_ALARM_DIALOG:
				createAlarmDlg(msg.arg1);
				break;
			// Message 10 carries a connection state in arg1, and the branches log it as follows: 3
			// SPP connected, 4 A2DP connected, 1 listen, 2 connecting, 0 none.
			case 10:
				Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case 3:
                	Log.d(TAG, "received STATE_CONNECTED_PROFILE_SPP");
					blutoothDeviceConnectedSpp(true);
                	Log.d(TAG,"spp Connected");
                    break;
                case 4:
                	Log.d(TAG, "received STATE_CONNECTED_PROFILE_A2DP");
                	blutoothDeviceConnectedA2dp(true);
                	break;
                case 1:
                	Log.d(TAG, "received STATE_LISTEN");
                	break;
                case 2:
                	Log.d(TAG, "received STATE_CONNECTING");
                	
                	// When SPP is up but A2DP is not, a Timer checks every 1000 ms, starting after
                	// 1000 ms, until the controller reports A2DP connected. Any earlier timer is
                	// cancelled first, so only one runs at a time.
                	if(AppContext.getInstance().getSystemState().isA2dpConnected == false)
            		{	
                		if(AppContext.getInstance().getSystemState().isSppConnected)
                		{
    	                	if(btConnectingTimer != null) btConnectingTimer.cancel();
    	                	btConnectingTimer = new Timer();
    	                	btConnectingTimer.schedule(new TimerTask() {
    							@Override
    	                		public void run() {
    								timerBtConnectingMethod();
    	                	    }
    	            		}, 1000, 1000);
            			}	
            		}   
                	
                	break;
                case 0:
                	Log.d(TAG, "received STATE_NONE");
                	break;
                }
				break;
			case 11:
				break;
			// Message 12 carries a text under TOAST. Three fixed strings mean a lost SPP link or
			// an A2DP drop, and any other text is treated as a failed connect attempt.
			case 12:
				b = msg.getData();
				String str = b.getString(TOAST);
				if("Device connection was lost".equals(str))
				{
					blutoothDeviceConnectedSpp(false);
					AppContext.getInstance().closeDevice();
				}
				else if("A2dp disconnected".equals(str))
				{
					blutoothDeviceConnectedA2dp(false);
				}
				else if("not support this Android version".equals(str))
				{
					blutoothDeviceConnectedA2dp(false);
				}
				else
				{
					// Retry budget: at retryTimes 0, 1 and 2 another attempt follows, raising the
					// count to 1, 2 and 3. The fourth failure shows the failed text and gives up.
					// A hidden or missing dialog aborts early unless the reconnect runs in the
					// background.
					if(retryTimes < 3)
					{
						if(isAbortConnecting())
						{
							Log.d(TAG, "Aborted connecting");
							// A direct connect falls back through connectingDeviceDirectlyFailed,
							// while a connect that followed discovery just marks the link down.
							if(isConnectingDeviceDirectly){
								connectingDeviceDirectlyFailed();
							} else{
								blutoothDeviceConnectedSpp(false);
							}
						}
						else
						{
							retryTimes ++;
							connectSpp(connectingAddress, retryTimes);
							setStateMsg(connectingDlgConnecting+connectingAddress+"...");
						}
					}
					else
					{
						setStateMsg(connectingDlgConnectFailed);
						if(isConnectingDeviceDirectly){
							connectingDeviceDirectlyFailed();
						} else{
							blutoothDeviceConnectedSpp(false);
						}
					}
				}
				break;
			// Message 14 finishes the activity, and onDestroy then ends the process.
			case 14:
				finish();
				break;
			default:
				Log.d(TAG, "received " + msg);
				break;
			}
		} 
    };

    /**
     * Fragment last shown by a tab or found in the container. onUpdateUI refreshes only the
     * fragment equal to it.
     */
    private Fragment currentFragment = null;
    
    /**
     * Tab fragments are created on first selection and then reused. Null means the tab was never
     * opened, and the broadcast handlers skip null fragments.
     */
    private HomeFragment homeFragment = null;
    private MusicFragment musicFragment = null;
    private HistoryFragment historyFragment = null;
    private BreathScopeFragment breathScopeFragment = null;
    private StatusbarFragment statusbarFragment = null;
	private SettingFragment settingFragment = null;
	
    private ActionBar.Tab newTab0 = null;
	private ActionBar.Tab newTab1 = null;
	private ActionBar.Tab newTab2 = null;
	private ActionBar.Tab newTab3 = null;
	private ActionBar.Tab newTab4 = null;
	
    /**
     * True while a fresh alarm intent waits to be handled in onPostResume. It is cleared there, or
     * by a stale or non-alarm intent.
     */
    private boolean isAlarmIntent = false;
	
	/**
	 * Reselecting a tab runs a pending home switch or, on the home tab, puts the home fragment
	 * back into the container.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction ft) {
		Log.d(TAG, "onTabReselected: tab " + String.valueOf(tab.getPosition()) + " clicked");
		if(isNeedSwitchToHome){
			switchToHome();
			isNeedSwitchToHome = false;
		}
		// Make sure the home tab shows the home fragment
		else if(homeFragment != null && newTab0 != null && newTab0.equals(getSupportActionBar().getSelectedTab())){
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if(!homeFragment.equals(currentFragment)){
				Log.d(TAG, "currentFragment is not homeFragment");
				FragmentManager fm = MainActivity.this.getSupportFragmentManager();
				android.support.v4.app.FragmentTransaction ft1 = fm.beginTransaction();
				ft1.replace(R.id.fragment_container, homeFragment);
				ft1.commit();
			}
			else{
				Log.d(TAG, "currentFragment is homeFragment");
			}
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, show the tab contents in the container
			boolean isNewFragment = false;
			BABYMAT_TAB selectTab = BABYMAT_TAB.TAB_HOME;
			Log.d(TAG, "onTabSelected: tab " + String.valueOf(tab.getPosition()) + " clicked");

			FragmentManager fm = MainActivity.this.getSupportFragmentManager();
			FragmentTransaction ft1 = fm.beginTransaction();
			// The status bar fragment is added to its own container in the same transaction as the
			// first tab fragment and is not replaced afterwards.
			if(statusbarFragment == null){
				statusbarFragment = new StatusbarFragment();
				statusbarFragment.setArguments(getIntent().getExtras());
				ft1.replace(R.id.statusbar_container, statusbarFragment);
			}
			

			// Position to tab: with five tabs, positions 0 to 4 map in order; otherwise 0 is home,
			// 1 is log and 2 is settings. An unmatched position keeps the TAB_HOME default.
			if(getSupportActionBar().getTabCount() == TABS_COUNT_HAVE_CONNECTION){
				switch(tab.getPosition()){
					case 0:
						selectTab = BABYMAT_TAB.TAB_HOME;
						break;
						
					case 1:
						selectTab = BABYMAT_TAB.TAB_MUSIC;
						break;
						
					case 2:
						selectTab = BABYMAT_TAB.TAB_LOG;
						break;
						
					case 3:
						selectTab = BABYMAT_TAB.TAB_BREATHSCOPE;
						break;
						
					case 4:
						selectTab = BABYMAT_TAB.TAB_SETTINGS;
						break;
				}
			}
			else{
				switch(tab.getPosition()){
					case 0:
						selectTab = BABYMAT_TAB.TAB_HOME;
						break;
						
					case 1:
						selectTab = BABYMAT_TAB.TAB_LOG;
						break;
						
					case 2:
						selectTab = BABYMAT_TAB.TAB_SETTINGS;
						break;
				}
			}
					
					
			switch(selectTab){
			case TAB_HOME:
				if(homeFragment == null) {
					homeFragment = new HomeFragment();
					isNewFragment = true;
					homeFragment.setArguments(getIntent().getExtras());
				}
				ft1.replace(R.id.fragment_container, homeFragment);
				// Only the transaction that creates a fragment joins the back stack, so each tab
				// adds at most one entry. onBackPressed shows the exit dialog for tab fragments
				// instead of popping them.
				if(isNewFragment)
					ft1.addToBackStack(null);
				
				// If commit throws, as it does after the state has been saved, the break skips
				// updating currentFragment and currentView, so both still describe the previous
				// tab.
				try {
					ft1.commit();
				} catch(Exception e) {
					Log.e(TAG, e.toString());
					break;
				}
				
				
				currentFragment = homeFragment;
				AppContext.getInstance().currentView=CurrentView.HOME;
				break;
				
			case TAB_MUSIC:
				if(musicFragment == null) {
					musicFragment = new MusicFragment();
					isNewFragment = true;
					musicFragment.setArguments(getIntent().getExtras());
				}
				ft1.replace(R.id.fragment_container, musicFragment);
				if(isNewFragment)
					ft1.addToBackStack(null);
				
				try {
					ft1.commit();
				} catch(Exception e) {
					Log.e(TAG, e.toString());
					break;
				}
				
				currentFragment = musicFragment;
				AppContext.getInstance().currentView=CurrentView.MUSIC;
				break;
				
			case TAB_LOG:
				if(historyFragment == null) {
					historyFragment = new HistoryFragment();
					isNewFragment = true;
					historyFragment.setArguments(getIntent().getExtras());
				}
				ft1.replace(R.id.fragment_container, historyFragment);
				if(isNewFragment)
					ft1.addToBackStack(null);
				
				try {
					ft1.commit();
				} catch(Exception e) {
					Log.e(TAG, e.toString());
					break;
				}
				
				
				currentFragment = historyFragment;
				AppContext.getInstance().currentView=CurrentView.HISTORY;
				break;
				
			case TAB_BREATHSCOPE:
				if(breathScopeFragment == null) {
					breathScopeFragment = new BreathScopeFragment();
					isNewFragment = true;
					breathScopeFragment.setArguments(getIntent().getExtras());
				}
				ft1.replace(R.id.fragment_container, breathScopeFragment);
				if(isNewFragment)
					ft1.addToBackStack(null);
				
				try {
					ft1.commit();
				} catch(Exception e) {
					Log.e(TAG, e.toString());
					break;
				}
				
				
				currentFragment = breathScopeFragment;
				AppContext.getInstance().currentView=CurrentView.BREATH;
				break;
				
			case TAB_SETTINGS:
				if(settingFragment == null) {
					settingFragment = new SettingFragment();
					isNewFragment = true;
					settingFragment.setArguments(getIntent().getExtras());
				}
				ft1.replace(R.id.fragment_container, settingFragment);
				if(isNewFragment)
					ft1.addToBackStack(null);
				
				try {
					ft1.commit();
				} catch(Exception e) {
					Log.e(TAG, e.toString());
					break;
				}
				
				
				currentFragment = settingFragment;
				AppContext.getInstance().currentView=CurrentView.SETTING;
				break;
			}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
    
	/**
	 * First connect after launch; does nothing when SPP is already linked or the app is marked
	 * created. Otherwise it shows the connecting dialog after 500 ms and picks a target. With
	 * Bluetooth off it requests enabling and waits for STATE_ON. With Bluetooth on it prefers an
	 * A2DP sink already connected under the default name, else the last saved address. A known
	 * target is connected directly or has its UUIDs fetched first; with no target, discovery
	 * starts.
	 */
	private void bluetoothConnection()
	{
		Log.e("BLUETOOTH-01", "AppContext.getInstance().getSystemState().isSppConnected "+AppContext.getInstance().getSystemState().isSppConnected);
		if(AppContext.getInstance().getSystemState().isSppConnected){
			Log.d(TAG, "onStart() spp connected");
		}
		else{
			Log.e("BLUETOOTH-02", "isAppsCreated "+isAppsCreated);
			if(isAppsCreated){
				Log.d(TAG, "onStart() app created");
			} 
			else{
				if(connectingDlg == null){
	                connectingDlg = new ProgressDialog(this);
	                connectingDlg.setTitle(connectingDlgTitle);
	                connectingDlg.setMessage(connectingDlgMsg);
	                connectingDlg.setCanceledOnTouchOutside(false);
	                connectingDlg.setCancelable(false);
	                // Close stops discovery only when no direct connect is running. Pressing a
	                // dialog button dismisses the dialog, and a hidden dialog makes the next
	                // failure abort.
	                connectingDlg.setButton(connectingDlgClose, new DialogInterface.OnClickListener(){
	                    @Override
						public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                    	if(!isConnectingDeviceDirectly){
	                    		cancelDiscovery();
	                    	}
	                    }      
	                });
	        	} else{
	                connectingDlg.setTitle(connectingDlgTitle);
	                connectingDlg.setMessage(connectingDlgMsg);
	        	}
	        	
	        	Handler handler = new Handler();
	        	handler.postDelayed(new Runnable(){
	        		public void run(){
	        			if(connectingDlg != null)
	        			{
	        				connectingDlg.show();
	        			}
	        		}
	        	}, 500);
	        	
				Log.e("BLUETOOTH-03", "DeviceController.ENABLE_BLUETOOTH true");
				Log.e("BLUETOOTH-04", "mDeviceController "+mDeviceController);
				if(mDeviceController != null){
					Log.e("BLUETOOTH-05", "mDeviceController.isEnabled() "+mDeviceController.isEnabled());
					if(!mDeviceController.isEnabled())
					{
						enableBluetoothFuction();
						// With Bluetooth off, the saved address and version are loaded now, and
						// isTurningOnBt makes the STATE_ON handler continue the connect.
						connectingAddress = AppContext.getInstance().getPreferenceLastConnectedDeviceMac();
						Log.e("BLUETOOTH-06", "connectingAddress "+connectingAddress);
						if(connectingAddress != null){
							connectingMatVersion = AppContext.getInstance().getPreferenceLastConnectDeviceVersion();
							AppContext.getInstance().setMatVersion(connectingMatVersion);
							Log.e("BLUETOOTH-07", "connectingMatVersion "+connectingMatVersion);
						}
					}
					else {
						Log.e("BLUETOOTH-08", "mDeviceController.getDefaultDeviceNameToConnect() "+mDeviceController.getDefaultDeviceNameToConnect());
						BluetoothDevice connectedSink = mDeviceController.getA2dpConnectedSink(mDeviceController.getDefaultDeviceNameToConnect());
						Log.e("BLUETOOTH-08", "connectedSink "+connectedSink);
						if(connectedSink == null){
							connectingAddress = AppContext.getInstance().getPreferenceLastConnectedDeviceMac();
							Log.e("BLUETOOTH-09", "connectingAddress "+connectingAddress);
							if(connectingAddress != null){
								connectingMatVersion = AppContext.getInstance().getPreferenceLastConnectDeviceVersion();
								AppContext.getInstance().setMatVersion(connectingMatVersion);
								Log.e("BLUETOOTH-10", "connectingMatVersion "+connectingMatVersion);
							}
						} else {
						
							connectingAddress = connectedSink.getAddress();
							Log.e("BLUETOOTH-11", "connectingAddress "+connectingAddress);
							String tempSavedAddress = AppContext.getInstance().getPreferenceLastConnectedDeviceMac();
							Log.e("BLUETOOTH-12", "tempSavedAddress "+tempSavedAddress);
							// A sink at the saved address reuses the saved version. A different
							// sink takes its version from the UUID cache, or else a UUID fetch
							// starts and the version keeps its old value until the answer arrives.
							if(connectingAddress.equals(tempSavedAddress)){
								// Read from share preference
								connectingMatVersion = AppContext.getInstance().getPreferenceLastConnectDeviceVersion();
								AppContext.getInstance().setMatVersion(connectingMatVersion);
							}
							else{
								if(AppContext.getInstance().getUuidFromCache(connectedSink)){
									// Read from cached device 
									connectingMatVersion = AppContext.getInstance().getMatVersion();
									Log.e("BLUETOOTH-13", "connectingMatVersion "+connectingMatVersion);
								} else{
			            	        startFetchUuids(connectedSink);
			            	        startTimerToCheckFetchingUuidTimeout();
			            	        
			            	        Log.e("BLUETOOTH-14", "false false");
								}
							}
							
						}
					}
					
					Log.e("BLUETOOTH-15", "connectingAddress "+connectingAddress);
					// A fetch or an enable already in progress continues the connect from its own
					// broadcast, so nothing more starts here. Version 0 means unknown and needs a
					// UUID fetch first.
					if(connectingAddress != null){
						Log.e("BLUETOOTH-16", "isFetchingUuid "+isFetchingUuid);
						Log.e("BLUETOOTH-17", "isTurningOnBt "+isTurningOnBt);
						if(!isFetchingUuid && !isTurningOnBt){
							Log.e("BLUETOOTH-18", "connectingMatVersion "+connectingMatVersion);
							if(connectingMatVersion == 0)
		            		{
		            			startFetchUuids(mDeviceController.getRemoteDeviceByMac(connectingAddress));
		            			startTimerToCheckFetchingUuidTimeout();
		            		}
		            		else 
		            		{
		            			Log.e("BLUETOOTH-18", "tryConnectingDeviceDirectly");
			            		if(!tryConnectingDeviceDirectly(connectingAddress)){
									Log.e("BLUETOOTH-19", "startDiscovery");
									startDiscovery();
								}
        					}
						}
    				}
    				else{
    					Log.e("BLUETOOTH-20", "isFetchingUuid "+isFetchingUuid);
    					Log.e("BLUETOOTH-20", "isTurningOnBt "+isTurningOnBt);
    					if(!isFetchingUuid && !isTurningOnBt){
    						Log.e("BLUETOOTH-21", "startDiscovery");
    						startDiscovery();
    					}
    				}
				}
			}
		}
	}
	
	private boolean isReconnectingInBackground = false;
	/**
	 * Foreground reconnect. If a reconnect is already running or SPP is still up, it only resets
	 * the link state to down. Otherwise it marks the reconnect, prepares the dialog, loads the
	 * saved target and either enables Bluetooth or connects directly.
	 */
	private synchronized void onReconnectBluetoothWithProgressBar()
	{
		Log.d(TAG, "onConnectBluetoothWithProgressBar()");
		if(isReconnecting){
			Log.d(TAG, "Reconnecting...ignore reconnect msg");
			blutoothDeviceConnectedSpp(false);
		}
		else if(AppContext.getInstance().getSystemState().isSppConnected){
			Log.d(TAG, "Spp Connected...ignore reconnect msg");
			blutoothDeviceConnectedSpp(false);
		}
		else{
			isReconnecting = true;
			
			if(connectingDlg == null){
	            connectingDlg = new ProgressDialog(this);
	            connectingDlg.setTitle(connectingDlgTitle);
	            connectingDlg.setMessage(connectingDlgMsg);
	            connectingDlg.setCanceledOnTouchOutside(false);
	            connectingDlg.setCancelable(false);
	            connectingDlg.setButton(connectingDlgClose, new DialogInterface.OnClickListener(){
	                @Override
					public void onClick(DialogInterface dialog, int whichButton)
	                {
	                }      
	            });
	    	} else{
	            // A newly created dialog is not shown here; only an existing one is re-titled and
	            // shown after 500 ms. The later connect step shows a new one.
	            connectingDlg.setTitle(connectingDlgTitle);
	            connectingDlg.setMessage(connectingDlgMsg);
	            
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable(){
            		public void run(){
            			if(connectingDlg != null)
            			{
            				connectingDlg.show();
            			}
            		}
            	}, 500);
	    	}
			
			connectingAddress = AppContext.getInstance().getPreferenceLastConnectedDeviceMac();
			connectingMatVersion = AppContext.getInstance().getPreferenceLastConnectDeviceVersion();
			AppContext.getInstance().setMatVersion(connectingMatVersion);
			enableBluetoothFuction();
			// When Bluetooth had to be enabled, the STATE_ON handler starts the connect 4000 ms
			// later instead.
			if(connectingAddress != null && !isTurningOnBt){
				tryConnectingDeviceDirectly(connectingAddress);
			}
		}
	}
	
	/**
	 * Same as the foreground reconnect but without a dialog. isReconnectingInBackground stops
	 * isAbortConnecting from aborting retries because no dialog is visible.
	 */
	private synchronized void onReconnectBluetoothBackground()
	{
		if(isReconnecting){
			Log.d(TAG, "Reconnecting...ignore reconnect msg");
			blutoothDeviceConnectedSpp(false);
		}
		else if(AppContext.getInstance().getSystemState().isSppConnected){
			Log.d(TAG, "Spp Connected...ignore reconnect msg");
			blutoothDeviceConnectedSpp(false);
		}
		else{
			isReconnecting = true;
			isReconnectingInBackground = true;
			connectingAddress = AppContext.getInstance().getPreferenceLastConnectedDeviceMac();
			connectingMatVersion = AppContext.getInstance().getPreferenceLastConnectDeviceVersion();
			AppContext.getInstance().setMatVersion(connectingMatVersion);
			enableBluetoothFuction();
			if(connectingAddress != null && !isTurningOnBt){
				tryConnectingDeviceDirectly(connectingAddress);
			}
		}
	}
	
	/**
	 * True between an enable request made here and the STATE_ON broadcast. While it is set,
	 * starting the connect is left to that broadcast.
	 */
	private boolean isTurningOnBt = false;
	private void enableBluetoothFuction(){
		if(!mDeviceController.isEnabled()) {
			Log.d(TAG, "Send intent REQUEST_ENABLE_BT");
			mDeviceController.enableBluetooth();
			isTurningOnBt = true;
		}
	}
	
	/**
	 * Connects to a known address without discovery. A UUID cache hit connects at once with the
	 * cached version, and a miss fetches UUIDs first under the 15 s timeout. Resets the retry
	 * count and returns false only for a null address.
	 */
	private boolean tryConnectingDeviceDirectly(String mac){
		if(mac == null){
			Log.e(TAG, "connecting mac is null");
			return false;
		}
		
		if(mDeviceController != null){
			isConnectingDeviceDirectly = true;
			retryTimes = 0;
			if(AppContext.getInstance().getUuidFromCache(mDeviceController.getRemoteDeviceByMac(mac))){
				connectingMatVersion = AppContext.getInstance().getMatVersion();
				connectSpp(mac, retryTimes);
			} else{
				Log.i(TAG, "tryConnectingDeviceDirectly, fetch uuid first");
				startFetchUuids(mDeviceController.getRemoteDeviceByMac(mac));
            	startTimerToCheckFetchingUuidTimeout();
			}
			if(connectingDlg != null){
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable(){
            		public void run(){
            			if(connectingDlg != null)
            			{
            				connectingDlg.show();
            			}
            		}
            	}, 500);
			}
			
			setStateMsg(connectingDlgConnecting + mac +  "...");
		}
		return true;
	}
	
	/**
	 * Like tryConnectingDeviceDirectly, but it acts on connectingAddress after delay ms and reads
	 * the address when the runnable runs. A cache hit with version 0 still fetches UUIDs. Returns
	 * false without scheduling for a delay of zero or less or a null address.
	 */
	private boolean tryConnectingDeviceDirectlyWithDelay(int delay){
		if(delay <= 0 || connectingAddress == null){
			Log.e(TAG, "tryConnectingDeviceDirectlyWithDelay() connectingAddress is null");
			return false;
		}
		
		if(mDeviceController != null){
			isConnectingDeviceDirectly = true;
			retryTimes = 0;
			if(connectingDlg != null){
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable(){
            		public void run(){
            			if(connectingDlg != null)
            			{
            				connectingDlg.show();
            			}
            		}
            	}, 500);
			}
			
			setStateMsg(connectingDlgConnecting + connectingAddress +  "...");
        	
        	Handler handler = new Handler();
        	handler.postDelayed(new Runnable(){
        		public void run(){
        			BluetoothDevice tempBtDevice = mDeviceController.getRemoteDeviceByMac(connectingAddress);
        			if(AppContext.getInstance().getUuidFromCache(tempBtDevice)){
        				connectingMatVersion = AppContext.getInstance().getMatVersion();
        				if(connectingMatVersion == 0)
	            		{
	            			startFetchUuids(tempBtDevice);
	            			startTimerToCheckFetchingUuidTimeout();
	            		} 
	            		else 
	            		{
	            			connectSpp(connectingAddress, retryTimes);
	        			}
        			} else{
                		Log.i(TAG, "tryConnectingDeviceDirectlyWithDelay, fetch uuid first");
        				startFetchUuids(tempBtDevice);
        				startTimerToCheckFetchingUuidTimeout();
        			}
        		}
        	}, delay);
		}
		return true;
	}
	
	/**
	 * Ends a failed direct attempt and clears the target. During a reconnect it marks the link
	 * down, raises the link-lost alarm if the disconnect was manual and tells the home fragment;
	 * otherwise it falls back to discovery.
	 */
	private void connectingDeviceDirectlyFailed(){
		isConnectingDeviceDirectly = false;
		connectingAddress = null;
		retryTimes = 0;
		if(connectingDlg != null){
			if(connectingDlg.isShowing())
				connectingDlg.dismiss();
		}

		if(isReconnecting){
			blutoothDeviceConnectedSpp(false);
			if(AppContext.getInstance().isManualDisconnectingSpp()){
				AppContext.getInstance().setManualDisconnectingSpp(false);
	    		startCreateAlarmDlgTimer(AppContext.INTENT_TYPE_LINKLOST_ALARM_VALUE, 1000);
			}
			
			if(homeFragment != null){
				homeFragment.onReconnectFailed();
			}
		} else{
			startDiscovery();
		}
	}
	
	/**
	 * Returns the controller's result, or false without a controller. startFetchUuids reads true
	 * as a sign that discovery must finish first.
	 */
	public boolean cancelDiscovery() {
		return mDeviceController != null ? mDeviceController.cancelDiscovery() : false;
	}
	
	/**
	 * Starts a scan and shows an existing dialog after 500 ms with the discovery text. Results
	 * arrive as ACTION_FOUND and ACTION_DISCOVERY_FINISHED.
	 */
	public void startDiscovery()
	{
		Log.d(TAG, "startDiscovery called");
		if(mDeviceController != null){
			mDeviceController.startDiscovery();
			
			if(connectingDlg != null){
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable(){
            		public void run(){
            			if(connectingDlg != null)
            			{
            				connectingDlg.show();
            			}
            		}
            	}, 500);
			}
			setStateMsg(connectingDlgDiscovery);
		}
	}

	/**
	 * A connect requested during discovery is deferred. The flag makes the DISCOVERY_FINISHED
	 * handler call connectSpp again with the field values current at that time.
	 */
	public void connectSpp(String strConnectingAddress, int iRetryTimes)
	{
		if(mDeviceController != null && mDeviceController.isDiscovering())
		{
			Log.d(TAG, "connectSpp: wait Discovery finished first");
			isWaitingDiscoveryFinishBeforeConnect = true;
		}
		else
		{
			AppContext.getInstance().connectSpp(strConnectingAddress, iRetryTimes);
		}
	}
	
	/**
	 * A null device is ignored. If cancelDiscovery returns true, the fetch waits for
	 * DISCOVERY_FINISHED; otherwise AppContext starts it, and isFetchingUuid lets the ACTION_UUID
	 * handler accept the answer.
	 */
	public void startFetchUuids(BluetoothDevice device)
	{
		if(device != null)
		{
			if(cancelDiscovery() == true)
			{
				Log.d(TAG, "startFetchUuids: cancelDiscovery first");
				isCancelingDiscoveryBeforeFetchUuid = true;
			}
			else
			{
				AppContext.getInstance().startFetchUuids(device);
				isFetchingUuid = true;
			}
		}
	}
	
	/**
	 * The single place that marks the SPP link up or down. Going up updates the shared
	 * SystemStatus, records the address, stops song playback, schedules device commands and
	 * history fetches, and saves the target. Going down closes the dialog, clears the link fields
	 * and baby state, and ends any reconnect.
	 */
	private void blutoothDeviceConnectedSpp(boolean isConnected)
	{
		Log.e(TAG, "blutoothDeviceConnectedSpp() "+isConnected);
		AppContext.getInstance().dataReceivedTimerClear();
		if(isConnected)
		{
			AppContext.getInstance().setBTShutDown(false);
			if(connectingDlg != null){
				connectingDlg.setTitle(connectingDlgSppConnected);
			}
			AppContext.SystemStatus tempState = AppContext.getInstance().getSystemState();
			tempState.isSppConnected = true;
			AppContext.getInstance().clearError = true;
			// A2DP also counts as connected when the sink found under the default name has the
			// same address as the new SPP link.
			BluetoothDevice connectedSink = mDeviceController.getA2dpConnectedSink(mDeviceController.getDefaultDeviceNameToConnect());
			if(connectedSink != null){
				String tempSavedAddress = connectedSink.getAddress();
				if(tempSavedAddress.equals(connectingAddress)){
					tempState.isA2dpConnected = true;
				}
			}
			// The signal level starts at RSSILEVER_5 whatever RSSI the scan reported;
			// mBluetoothRssi is only logged.
			tempState.rssiLever = AppContext.SystemStatus.RSSILEVER_5;
			Log.d(TAG, "set Bluetooth RSSI to " + mBluetoothRssi);
			AppContext.getInstance().setBatteryLowAlarmShown(false);
			tempState.isMatBatteryLow = false;
            AppContext.getInstance().setSystemState(tempState);
			
			AppContext.getInstance().setConnectedBluetoothAddress(connectingAddress);

			if(AppContext.getInstance().songHandler != null){
				AppContext.getInstance().songHandler.sendEmptyMessage(MusicFragment.STOP_PLAYING_SONG);
			}
			
			isReconnecting = false;			
			isReconnectingInBackground = false;
			AppContext.getInstance().setManualDisconnectingSpp(false);
			
            // Commands are staggered 500 ms apart: device info at 500 ms together with closing the
            // dialog, time at 1000, Bluetooth version at 1500 and MCU version at 2000.
            Handler handler = new Handler();
        	handler.postDelayed(new Runnable(){
        		public void run(){
        			if(connectingDlg != null)
        			{
        				connectingDlg.cancel();
        				connectingDlg = null;
        			}
        			AppContext.getInstance().sendCommandSyncDeviceInfo();
        		}
        	}, 500);
        	
        	handler.postDelayed(new Runnable(){
        		public void run(){
        			AppContext.getInstance().sendCommandSyncTime();
        		}
        	}, 1000);
        	handler.postDelayed(new Runnable(){
        		public void run(){
        			AppContext.getInstance().sendMatBluetoothVersionRequest();
        		}
        	}, 1500);
        	
        	handler.postDelayed(new Runnable(){
        		public void run(){
        			AppContext.getInstance().sendMatMcuVersionRequest();
        		}
        	}, 2000);
        	
        	// Fetch the history log of the last 7 days, 3 seconds apart
        	Date date = new Date(System.currentTimeMillis());
        	// History fetches run 3000 ms apart after a 5500 ms lead. With i as days back the
        	// delay is i*3000+5500, so today comes at 5500 ms, yesterday at 8500 and six days back
        	// at 23500.
        	for(int i = 0; i<7; i++ ){
        		final int counterFetch = i*3000;
        		
    			switch(i){
					case 6:
	        			handler.postDelayed(new Runnable(){
	                		public void run(){
	                			AppContext.getInstance().fetchHistoryLog(AppContext.HISTORYLOGDATE.PAST6DAY);
	                			Log.e("fetch","PAST6DAY");
	                			}
	                	}, counterFetch+5500);
	                	break;
	                	
    				case 5:
	        			handler.postDelayed(new Runnable(){
	                		public void run(){
	                			AppContext.getInstance().fetchHistoryLog(AppContext.HISTORYLOGDATE.PAST5DAY);
	                			Log.e("fetch","PAST5DAY");
	                			}
	                	}, counterFetch+5500);
	                	break;
	                	
    				case 4:
	        			handler.postDelayed(new Runnable(){
	                		public void run(){
	                			AppContext.getInstance().fetchHistoryLog(AppContext.HISTORYLOGDATE.PAST4DAY);
	                			Log.e("fetch","PAST4DAY");
	                			}
	                	}, counterFetch+5500);
	                	break;
	                	
    				case 3:
	        			handler.postDelayed(new Runnable(){
	                		public void run(){
	                			AppContext.getInstance().fetchHistoryLog(AppContext.HISTORYLOGDATE.PAST3DAY);
	                			Log.e("fetch","PAST3DAY");
	                			}
	                	}, counterFetch+5500);
	                	break;
	                	
            		case 2:
    	        		handler.postDelayed(new Runnable(){
    	            		public void run(){
    	            			AppContext.getInstance().fetchHistoryLog(AppContext.HISTORYLOGDATE.PAST2DAY);
    	            			Log.e("fetch","PAST2DAY");
    	        			}
    	        		}, counterFetch+5500);
    	        		break;

                    case 1:
	            		handler.postDelayed(new Runnable(){
	                		public void run(){
	                			AppContext.getInstance().fetchHistoryLog(AppContext.HISTORYLOGDATE.YESTERDAY);
	                			Log.e("fetch","YESTERDAY");
	            			}
	            		}, counterFetch+5500);
	            		break;

            		case 0:
    	        		handler.postDelayed(new Runnable(){
    	            		public void run(){
    	            			AppContext.getInstance().fetchHistoryLog(AppContext.HISTORYLOGDATE.TODAY);
    	            			Log.e("fetch","TODAY");
    	        			}
    	        		}, counterFetch+5500);
    	        		break;
            	}
        		date = AppContext.prvDay(date, 1);
            }

        	AppContext.getInstance().setPreferenceAppShouldbeRunning(true);
        	AppContext.getInstance().turnOnApplicationWatchDog();
			
			// The address and version are saved only after a successful link, so the next launch
			// and later reconnects target this mat.
			saveConnectedDeviceToPreference();
		}
		else
		{
			// Going down cancels and drops the dialog, and RSSI, signal level and mat temperature
			// return to their empty values.
			if(connectingDlg != null){
				connectingDlg.cancel();
				connectingDlg = null;
			}
			mBluetoothRssi = Short.MIN_VALUE;
			AppContext.SystemStatus tempState = AppContext.getInstance().getSystemState();
			tempState.isSppConnected = false;
			tempState.isA2dpConnected = false;
			tempState.rssiLever = AppContext.SystemStatus.RSSILEVER_0;
			tempState.matTemperature = CommandProcessor.ParameterMatTemperature.NULL_VALUE;
            AppContext.getInstance().setSystemState(tempState);
			
			// With the connected address cleared, the A2DP receiver branch only logs instead of
			// updating state.
			AppContext.getInstance().setConnectedBluetoothAddress(null);
			AppContext.getInstance().clearBabyState();
			if(isTabOnDisabledColor != true)
			{
				isTabOnDisabledColor = true;
				
			}
			isReconnecting = false;
			isReconnectingInBackground = false;
		}
	}
	
	/**
	 * Updates only the A2DP flag in the shared SystemStatus. Connecting also clears the Bluetooth
	 * shut-down mark.
	 */
	private void blutoothDeviceConnectedA2dp(boolean isConnected)
	{
		if(isConnected)
		{
			AppContext.getInstance().setBTShutDown(false);
			AppContext.SystemStatus tempState = AppContext.getInstance().getSystemState();
			tempState.isA2dpConnected = true;
            AppContext.getInstance().setSystemState(tempState);
		}
		else
		{
			AppContext.SystemStatus tempState = AppContext.getInstance().getSystemState();
			tempState.isA2dpConnected = false;
            AppContext.getInstance().setSystemState(tempState);
		}
	}
	
	/**
	 * When discovery ends without a match, the link is marked down.
	 */
	private void searchNotFoundDevice(){
		blutoothDeviceConnectedSpp(false);
	}
	
	/**
	 * Persists the target for the next launch's bluetoothConnection and for the reconnect paths.
	 */
	private void saveConnectedDeviceToPreference(){
		AppContext.getInstance().setPreferenceLastConnectedDeviceMac(connectingAddress);
		AppContext.getInstance().setPreferenceLastConnectDeviceVersion(connectingMatVersion);
	}
	
	/**
	 * Message updates are dropped when no dialog exists.
	 */
	private void setStateMsg(String str)
	{
		if(connectingDlg != null){
			connectingDlg.setMessage(str);
		}
	}
	
	/*
	 * TimerTask: bt connecting
	 */
	private Timer btConnectingTimer = null;
	/**
	 * RSSI of the matched device from the last scan, or Short.MIN_VALUE when there is none.
	 */
	private short mBluetoothRssi = Short.MIN_VALUE;
	
	// timerBtConnecting will be called by TimerTask
	private void timerBtConnectingMethod () {
    	Log.d(TAG,"timerBtConnectingMethod() called");
		// Runs on the Timer's own thread once per second. When A2DP is up for the connected
		// address, the timer cancels itself.
		if(mDeviceController != null && mDeviceController.checkA2dpConnected(AppContext.getInstance().getConnectedBluetoothAddress()) &&
				btConnectingTimer != null){
    		btConnectingTimer.cancel();
    		btConnectingTimer = null;
		}
	}
	
	/**
	 * A foreground connect counts as aborted once its dialog is gone or hidden, for example after
	 * Close or onStop. A background reconnect never aborts.
	 */
	private boolean isAbortConnecting(){
		boolean abort = false;
		if(isReconnectingInBackground == false){
			if(connectingDlg == null)
			{
				abort = true;
			}
			else if(connectingDlg.isShowing() == false)
			{
				abort = true;
			}
		}
		return abort;
	}
	
	private boolean isKeyguardRestricted(){
		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	private boolean isAlarmIntentProcessed = false;
	/**
	 * Two-stage alarm. It switches to the home tab now, or marks the switch pending while paused
	 * or locked, and after delayms posts MESSAGE_CREATE_ALARM_DIALOG. The pending type is recorded
	 * at once, so onStart and onRestart keep the processed flag set.
	 */
	private void startCreateAlarmDlgTimer(final int intentAlarmType, long delayms){
		Log.d(TAG, "startCreateAlarmDlgTimer");
		
		if(isAppsCreated)
		{
			if(!isOnPause && !isKeyguardRestricted()){
				switchToHome();
			}
			else{
		    	isNeedSwitchToHome = true;
			}
		}
		
		Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){
    		public void run(){
				Message msg = mAppsHandler.obtainMessage(MESSAGE_CREATE_ALARM_DIALOG);
				msg.arg1 = intentAlarmType;
				mAppsHandler.sendMessage(msg);
			}
		}, delayms);
    	
    	AppContext.getInstance().setSendingAlarmIntentType(intentAlarmType);
	}
	
	/**
	 * Passes the alarm to the home fragment as an ACTION_SHOW_ALARM_BEEBEE_DIALOG intent. Without
	 * a home fragment the alarm is only logged.
	 */
	private void createAlarmDlg(int intentAlarmType){
		if(homeFragment != null){
			Intent intent = new Intent();
			intent.setAction(AppContext.ACTION_SHOW_ALARM_BEEBEE_DIALOG);
			intent.putExtra(AppContext.INTENT_TYPE_KEY, intentAlarmType);
			intent.putExtra(AppContext.INTENT_FLAG_KEY, AppContext.INTENT_FLAG_NONE_VALUE);
			homeFragment.sendAlarmIntent(intent);
			AppContext.getInstance().setSendingAlarmIntentType(intentAlarmType);
			Log.d(TAG, "send Alarm intent:" + intentAlarmType);
		}
		else{
			Log.d(TAG, "send Alarm intent error, homeFragment is null");
		}
	}
	
	/**
	 * Selects the home tab, which runs onTabSelected; if the tab is already selected, it puts the
	 * home fragment back into the container. Does nothing before the first resume or before the
	 * home fragment exists.
	 */
	public void switchToHome(){
		Log.d(TAG, "switchToHomeTab");
		if(isAppsCreated && homeFragment != null && newTab0 != null)
		{
			if(!newTab0.equals(getSupportActionBar().getSelectedTab())){
				try{
					getSupportActionBar().selectTab(newTab0);
				}
				catch(Exception e){
					Log.e(TAG, e.toString());
				}
			}
			else{
				// Make sure the home tab shows the home fragment
				currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if(!homeFragment.equals(currentFragment)){
					Log.d(TAG, "currentFragment is not homeFragment");
					FragmentManager fm = MainActivity.this.getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.fragment_container, homeFragment);
					ft.commit();
				}
				else{
					Log.d(TAG, "currentFragment is homeFragment");
				}
			}
		}
	}
	
	/**
	 * The dialog has reported being shown, so no alarm is pending anymore, and onStart and
	 * onRestart may reset the processed flag again.
	 */
	private void onAlarmBeebeeShown() {
		AppContext.getInstance().setSendingAlarmIntentType(AppContext.INTENT_TYPE_NONE_VALUE);
	}
	
	/**
	 * After a missed alarm the sound stops. A queued alarm is raised 1000 ms later and the queue
	 * is cleared; otherwise the screen wake lock is released.
	 */
	private void onAlarmDialogBeebeeMiss()
	{
		AppContext.getInstance().stopAlarm();
		
		int queueingIntentType = AppContext.getInstance().getQueueingAlarmIntentType();
		if(queueingIntentType != AppContext.INTENT_TYPE_NONE_VALUE)
		{
			// Trigger Alarm when there is any queueing data 
			startCreateAlarmDlgTimer(queueingIntentType, 1000);
			AppContext.getInstance().setQueueingAlarmIntentType(AppContext.INTENT_TYPE_NONE_VALUE);
		} else{
			AppContext.getInstance().screenWakelockRelease();
		}
	}
	
	/**
	 * Sends a status change to every created fragment that handles it; fragments never opened are
	 * skipped.
	 */
	private void onUpdateSystemStatus() {
		if(homeFragment != null)
		{
			homeFragment.OnUpdateSystemStatus();
		}
		if(musicFragment != null)
		{
			musicFragment.OnUpdateSystemStatus();
		}
		if(historyFragment != null)
		{
		}
		if(breathScopeFragment != null)
		{
		}
		if(statusbarFragment != null)
		{
			statusbarFragment.OnUpdateSystemStatus();
		}
		if(settingFragment != null)
		{
			settingFragment.OnUpdateSystemStatus();
		}
	}
	
	/**
	 * Baby status goes only to the home and breath scope fragments.
	 */
	private void onUpdateBabyStatus() {
		if(homeFragment != null)
		{
			homeFragment.OnUpdateBabyStatus();
		}
		if(musicFragment != null)
		{
		}
		if(historyFragment != null)
		{
		}
		if(breathScopeFragment != null)
		{
			breathScopeFragment.OnUpdateBabyStatus();
		}
		if(statusbarFragment != null)
		{
		}
		if(settingFragment != null)
		{
		}
	}
	
	/**
	 * Breath rate goes to the home, music and breath scope fragments.
	 */
	private void onUpdateBabyBreath() {
		if(homeFragment != null)
		{
			homeFragment.OnUpdateBabyBreath();
		}
		if(musicFragment != null)
		{
			musicFragment.OnUpdateBabyBreath();
		}
		if(historyFragment != null)
		{
		}
		if(breathScopeFragment != null)
		{
			breathScopeFragment.OnUpdateBabyBreath();
		}
		if(statusbarFragment != null)
		{
		}
		if(settingFragment != null)
		{
		}
	}
	
	/**
	 * Only the fragment equal to currentFragment is refreshed, so tabs that are not shown do no
	 * refresh work on a tick.
	 */
	private void onUpdateUI() {

		if(homeFragment != null && homeFragment.equals(currentFragment))
		{
			homeFragment.OnUpdateUI();
		}
		if(musicFragment != null && musicFragment.equals(currentFragment))
		{
			musicFragment.OnUpdateUI();
		}
		if(breathScopeFragment != null && breathScopeFragment.equals(currentFragment))
		{
			breathScopeFragment.OnUpdateUI();
		}
	}
	
	/**
	 * Runs on every tick, whatever the screen state, for the music and history fragments if they
	 * exist.
	 */
	private void onUpdateUIOff() {

		if(musicFragment != null)
		{
			musicFragment.OnUpdateUIOff();
		}
		if(historyFragment != null)
		{
			historyFragment.OnUpdateUIOff();
		}
	}
	
	private boolean isTabOnDisabledColor = false;
	/**
	 * Cancellable confirmation. Yes finalizes AppContext and finishes, and onDestroy then ends the
	 * process.
	 */
	private void OnStopMonitoring() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(this.getString(R.string.app_stop_monitoring_msg))
	           .setCancelable(true)
	           .setPositiveButton(this.getString(R.string.button_text_yes), new DialogInterface.OnClickListener() {
	               @Override
					public void onClick(DialogInterface dialog, int id) {
	            	   	AppContext.getInstance().applicationFinalization();
	            	   	try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	   					finish();
	               }
	           })
	           .setNegativeButton(this.getString(R.string.button_text_no), new DialogInterface.OnClickListener() {
	               @Override
					public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
		if(alert.isShowing() == false)
	    {
	    	alert.show();
	    }
	    
	}
	
	/**
	 * Non-cancellable notice with a single button, whose only action is finalizing and finishing.
	 */
	private void OnQuitApp() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(this.getString(R.string.app_not_supported))
	           .setCancelable(false)
	           .setPositiveButton(this.getString(R.string.button_text_ok), new DialogInterface.OnClickListener() {
	               @Override
					public void onClick(DialogInterface dialog, int id) {
	            	   	AppContext.getInstance().applicationFinalization();
	            	   	try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	   					finish();
	               }
	           });
	    AlertDialog alert = builder.create();
		if(alert.isShowing() == false)
	    {
	    	alert.show();
	    }
	    
	}
	
	/**
	 * Each call posts its own check, so every fetch gets a check 15000 ms after it started.
	 */
	private void startTimerToCheckFetchingUuidTimeout(){
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){
    		public void run(){
    			checkIsFetchingUuidTimeOut();
    		}
    	}, FETCHING_UUID_TIMEOUT);
	}
	
	/**
	 * If the answer never came, it connects anyway with the current connectingMatVersion, which
	 * may still be 0 or a stored value, and clears the fetch flag.
	 */
	private void checkIsFetchingUuidTimeOut(){
		if(isFetchingUuid == true){
			Log.e(TAG, "FetchingUuidTimeOut!");
			if(connectingAddress != null){
				connectSpp(connectingAddress, retryTimes);
			}
			else{
				Log.e(TAG, "connectingAddress is null!");
			}
			isFetchingUuid = false;
		}
		
	}
	
	private boolean isCancelingDiscoveryBeforeStartDiscovery = false;

	/**
	 * Passes results of request code 111 with RESULT_OK and extras on to the history fragment.
	 * Other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = null;
		if (data != null) {
			extras = data.getExtras();
		}
		Log.e("VENDOR", "widget3");
		if ((extras != null) && (requestCode == 111) && (resultCode == RESULT_OK))
		{
			if(this.historyFragment != null){
				this.historyFragment.onActivityCalendarResult(requestCode, resultCode, data);				
			}
		}
	}

}
