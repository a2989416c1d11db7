/*
 * Shows a music screen that lists audio from the device media store in two groups, plays the
 * chosen item with a MediaPlayer and records new clips into RECORDINGS_FILE_PATH. onCreateView
 * inflates the view once and reuses it, onStart attaches the list adapter, and a child click
 * stores the chosen index in AppContext before calling musicOnPlayPause, which checks the A2DP
 * link before it creates, toggles or restarts the player. Periodic OnUpdateUI and OnUpdateUIOff
 * callbacks refresh the breath rate, sound bar and progress bar from shared AppContext state. A
 * spinner arms a delayed runnable that pauses playback. A finished recording is renamed, pushed to
 * the media store, and the list is rebuilt through songHandler.
 */
package com.WelveRel.BabyMat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenrotra.Utility.AudioRecorder;
import com.fenrotra.Utility.CommandProcessor;
import com.fenrotra.Utility.SpriteAnimation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the receiver interface so its On... callbacks can redraw the header, sound bar and
 * progress bar from AppContext state; all of them tolerate being called before the view exists.
 */
public class MusicFragment extends SherlockFragment implements BabymatCommandReceiver {

	private static final String TAG = "MusicFragment";

	private Spinner spinner = null;
	private TextView temperatureText = null;
	TextView musicTimerLabel = null;
	private TextView breathRate = null;
	/**
	 * Set when the sleep timer fires; onResume then moves the spinner back to the off entry and
	 * clears it.
	 */
	private boolean isMusicSleepTimeOut = false;
	/**
	 * Localized label of the off entry, loaded in onCreate; spinner selections are compared
	 * against it to tell off from a real duration.
	 */
	private String musicSleepTimeOffStr = "";
	/**
	 * True while sleepTimerRunnable is posted on handler; it guards both removal and the pause in
	 * onSleepTimeout.
	 */
	private boolean isSleepTimer = false;
	private Handler handler;
	private Runnable sleepTimerRunnable;
	private ArrayAdapter<CharSequence> spinnerAdapter;
	private ViewGroup sleepTimerPanel;
	/**
	 * Cached root view; onCreateView returns it again instead of inflating, so every widget field
	 * below is bound only once.
	 */
	private View mView = null;

	private SpriteAnimation spriteAnimation = new SpriteAnimation(500);
	private TextView babyNameTv = null;

	private List<String> groupList;
	private Map<String, List<String>> songsMap;
	private ViewSwitcher contentSwitch;
	private ViewSwitcher headerSwitch;

	private Button buttPause;
	private Button buttRecord;

	/**
	 * What codes for songHandler; only 2, 3 and 5 have branches there, any other value falls to
	 * default.
	 */
	protected static final int PLAYER_UPDATE_UI_DATA_MSG = 1;
	protected static final int UPDATE_SONG_LIST_MSG = 2;
	protected static final int STOP_PLAYING_DELETED_SONG = 3;
	protected static final int STOP_PLAYING_SONG = 5;

	/**
	 * Group titles, replaced by localized text in loadLocalizedStrings; createSongsCollection
	 * tells groups apart with equals, so the two values must stay different.
	 */
	public static String MUSICGROUPNAME_RECORDINGS = "";
	public static String MUSICGROUPNAME_SONGS = " ";
	/**
	 * Cap on entries per list, checked against the AppContext counts before each row is added.
	 */
	public static int MUSIC_MAX_SONGS = 300;
	/**
	 * Serves both as the folder prefix for new recordings and as the LIKE pattern that splits
	 * media rows into recordings and songs.
	 */
	public static final String RECORDINGS_FILE_PATH = "/Music/BabyMat/files/stories/";
	private CharSequence[] songsName = null;	
	private List<String> songsNameList = null;	
	private List<String> recordingsNameList = null;
	private ExpandableListView lvSongsList;

	//songs items adapter 
	private MusicListViewLazyAdapter musicListAdapter = null;
	
	private MediaPlayer mPlayer = null;
	private ProgressDialog connectingDlg = null;

	private TextView nowTime = null;
	private TextView allTime = null;
	private TextView songName = null;
	private SeekBar pBar = null;

	/**
	 * Media store id of the loaded item, -1 before any play; STOP_PLAYING_DELETED_SONG compares it
	 * with the id of the removed entry.
	 */
	private long currentSongId = -1;
	private String currentSongName = "";
	private Dialog infoHelpDialog = null;
	private Button btnInformation;

	// recording
	private Button buttRecordStop = null;
	private Date startTime;

	private boolean isRecording = false;
	private TextView recordingTimeTv = null;
	private ImageView soundbar = null;
	/**
	 * Elapsed recording time in milliseconds, advanced by the one-second ticker in
	 * prvAudioRecordStart.
	 */
	private static long recordingTime = 0;
	private AudioRecorder audioRecorder = null;

	// rename name 
	private String fileName = "";
	/**
	 * File path of the current recording, set when recording starts and replaced after a
	 * successful rename.
	 */
	private String path = "";
	private List<String> mRecordingList = null;

	/**
	 * Last level drawn on soundbar, so OnUpdateUI swaps the image only when the level changes.
	 */
	private int mSoundLever = 0;

	/**
	 * Milliseconds the connecting dialog may stay up; the link status is rechecked one second
	 * earlier.
	 */
	public static long CONNECTING_A2DP_TIMEOUT = 6 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the handler with AppContext so other components, such as the list adapter, can
		// post messages to this fragment.
		AppContext.getInstance().songHandler = songHandler;
		handler = new Handler();
		this.loadLocalizedStrings();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "onActivityCreated");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView " + mView);
		// A View may have only one parent, so a reused view is detached from its old container
		// before the framework adds it to the new one.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null && parent != container)		// a new parent assigned to this view. Remove it from the old one first
				parent.removeView(mView);
		} else {
			mView = inflater.inflate(R.layout.musicview, container, false);
			musicTimerLabel = (TextView) mView.findViewById(R.id.musicTimerLabel);
			musicTimerLabel.setSelected(true);
			musicTimerLabel.setEnabled(false);

			sleepTimerPanel = (ViewGroup) mView.findViewById(R.id.sleep_timer_panel);
			spinner = (Spinner) mView.findViewById(R.id.sleepTimerSpinner);			
			spinner.setBackgroundColor(Color.BLUE);

			// Spinner positions line up with var_sleeptimmer_array_value, which turnOnSleepTimer
			// indexes by the same position.
			spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
					R.array.sleeptimmer_array,  android.R.layout.simple_spinner_item);
			spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_customized);
			spinner.setAdapter(spinnerAdapter);
			// A Spinner reports its initial selection through this listener once laid out, so the
			// listener runs without a user tap.
			spinner.setOnItemSelectedListener(new OnSleepTimeItemSelectedListener());
			spinner.setEnabled(true);
			if(headerSwitch == null){
				headerSwitch = (ViewSwitcher) mView.findViewById(R.id.headerSwitch);
				// Header child 0 is shown while isSppConnected is true, child 1 otherwise;
				// onResume and OnUpdateUI repeat this choice.
				if (AppContext.getInstance().getSystemState().isSppConnected) {
					headerSwitch.setDisplayedChild(0);
				} else {
					headerSwitch.setDisplayedChild(1);
				}
			}
			babyNameTv = (TextView) mView.findViewById(R.id.textBabyName);
			babyNameTv.setText(AppContext.getInstance().getBabyInfoName());

			temperatureText = (TextView) mView.findViewById(R.id.textMusicTemperature);
			temperatureText.setText(AppContext.getInstance().getTemperatureStr());
			breathRate =  (TextView) mView.findViewById(R.id.textMusicBR);
			if (!AppContext.getInstance().getSystemState().isSppConnected) {
				breathRate.setText("");
			} else {
				breathRate.setText(AppContext.getInstance().getBabyStateString());
			}
			
			if(contentSwitch == null){
				contentSwitch = (ViewSwitcher) mView.findViewById(R.id.music_fragment_container);
				contentSwitch.setDisplayedChild(0);
			}
			
			if (buttPause == null) {
				buttPause = (Button) mView.findViewById(R.id.ButtonPause);
				// isPlaying can already be true here if a player outlived an earlier view, so the
				// button starts with the matching image.
				if (isPlaying)
					buttPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_pause));
				else
					buttPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_play));

				buttPause.setOnClickListener(onButtPause);
			}


			if (buttRecord == null) {
				buttRecord = (Button) mView.findViewById(R.id.ButtonRecord);
				buttRecord.setOnClickListener(onButtRecord);
			}

			if (pBar == null) {
				pBar = (SeekBar) mView.findViewById(R.id.PBar);

				pBar.setOnSeekBarChangeListener(onSeekBar);
			}

			if (songName == null) {
				songName = (TextView) mView.findViewById(R.id.songName);
			}

			if (nowTime == null) {
				nowTime = (TextView) mView.findViewById(R.id.nowTime);
			}

			if (allTime == null) {
				allTime = (TextView) mView.findViewById(R.id.allTime);
			}

			if (lvSongsList == null) {
				lvSongsList = (ExpandableListView) mView.findViewById(R.id.musicList);
			}
			
			// creating songs array list
			createSongsGroupList();
			createSongsCollection();
			
			btnInformation = (Button) mView.findViewById(R.id.informationButton);
			btnInformation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "btnInformation onClicked!");
					showInformation();
				}
			});

			if (buttRecordStop == null) {
				buttRecordStop = (Button) mView.findViewById(R.id.btnRecordStop);
				buttRecordStop.setOnClickListener(onButtRecordStop);

			}
			if (recordingTimeTv == null) {
				recordingTimeTv = (TextView) mView.findViewById(R.id.textRecordingTime);
			}

			if (soundbar == null) {
				soundbar = (ImageView) mView.findViewById(R.id.soundBar);
			}			
		}
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");

		// Brings isPlaying back in line with the player, which may have stopped while the fragment
		// was not started.
		if (mPlayer == null)
			isPlaying = false;
		else
			isPlaying = mPlayer.isPlaying();

		// The adapter holds the same groupList and songsMap objects, so later in-place refills
		// show after a notify call.
		musicListAdapter = new MusicListViewLazyAdapter(getActivity(), groupList, songsMap, songHandler); 
			
		if (lvSongsList != null) {
			lvSongsList.setAdapter(musicListAdapter); 
			lvSongsList.setOnChildClickListener(new SongsListItemClickEvent());

			/* Mark currently playing songs */
			if (songsNameList != null) {
				int indexsong = AppContext.getInstance().playerGetPlayingSongIndex();
				// Marks the playing entry only when the stored index falls inside songsNameList.
				if (indexsong >= 0  &&  indexsong < songsNameList.size())
					lvSongsList.setItemChecked(indexsong, true);
			}

			// Both groups exist because createSongsGroupList always adds exactly two.
			lvSongsList.expandGroup(0);
			lvSongsList.expandGroup(1);
		}
	}

	@Override
	public void onResume() {
		Log.e(TAG, "onResume");
		// Hidden first and shown again below unless a recording is in progress.
		sleepTimerPanel.setVisibility(View.INVISIBLE);
		if (babyNameTv != null)
			babyNameTv.setText(AppContext.getInstance().getBabyInfoName());
		super.onResume();

		// If the timer fired while the screen was away, the spinner is moved to off; that
		// selection reaches OnSleepTimeItemSelectedListener, which clears the timer preference.
		if (isMusicSleepTimeOut) {
			if (spinner != null) {
				int spinnerPosition = spinnerAdapter.getPosition(musicSleepTimeOffStr);
				spinner.setSelection(spinnerPosition);
				spinner.invalidate();
			}
			isMusicSleepTimeOut = false;
		}
		

		headerSwitch = (ViewSwitcher) mView.findViewById(R.id.headerSwitch);
		if (AppContext.getInstance().getSystemState().isSppConnected) {
			headerSwitch.setDisplayedChild(0);
		} else {
			headerSwitch.setDisplayedChild(1);
		}
		
		
		Log.e("isRecording",""+isRecording);			
	
		// A running recording keeps the recording panel (child 1) in front; otherwise the list
		// (child 0) is shown and the play button matches the player.
		if(isRecording){
			sleepTimerPanel.setVisibility(View.INVISIBLE);	
			contentSwitch.setDisplayedChild(1);
		} else {
			sleepTimerPanel.setVisibility(View.VISIBLE);
			contentSwitch.setDisplayedChild(0);

			if(mPlayer!=null && mPlayer.isPlaying()){
				buttPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_pause));					
			} else {
				buttPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_play));	
			}
		}
		
		// Requeries the media store on every resume so files added elsewhere appear.
		createSongsCollection();
		musicListAdapter.notifyDataSetInvalidated();	
		
		if(pBar!=null && mPlayer!=null){
			// Progress and its maximum are both in milliseconds of playback.
			pBar.setProgress(mPlayer.getCurrentPosition());
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		// Closes the help dialog so it is not left attached to a window that is going away.
		if (infoHelpDialog != null)
			infoHelpDialog.dismiss();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();	
	}	

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		
		// Stop playing music hear.
		if (mPlayer != null) {
			// The player is stopped and released to free its native resources, then nulled so no
			// later call uses it.
			if (mPlayer.isPlaying())
				mPlayer.stop();
			
			mPlayer.release();
			mPlayer = null;
		}
		// A running recording ends with the screen, and an armed sleep timer is dropped.
		prvAudioRecordStop();
		// Drops a pending sleep timer so its runnable cannot run after the fragment is destroyed.
		if (handler != null) handler.removeCallbacks(sleepTimerRunnable);

		super.onDestroy();
	}	

	private void turnOnSleepTimer(String time) {
		// Minutes default from AppContext, used when no label is given or its position has no
		// value.
		long musicTimeOutMilliSeconds = AppContext.MUSIC_SLEEP_TIMEOUT_DEFAULT * 60 * 1000;

		if (time != null) {
			int[] sleepItemValArray = getResources().getIntArray(R.array.var_sleeptimmer_array_value);

			if (sleepItemValArray != null) {
				int	spinnerPosition = spinnerAdapter.getPosition(time);
				Log.d(TAG, "spinnerPosition = " + spinnerPosition);				

				// Position 0 and positions beyond the value array keep the default; for example a
				// position whose value is 30 gives 30 * 60 * 1000 = 1,800,000 ms.
				if (spinnerPosition > 0  &&  spinnerPosition < sleepItemValArray.length)
					musicTimeOutMilliSeconds = sleepItemValArray[spinnerPosition] * 60 * 1000;
			}
		}
		Log.d(TAG, "musicTimeOutMilli mins = " + (musicTimeOutMilliSeconds / 60000));

		// Kept in a field so turnOffSleepTimer and onDestroy can remove this exact runnable.
		sleepTimerRunnable = new Runnable() {
			@Override
			public void run() {
				 Log.e("sleep timer stop", " stop");
				 onSleepTimeout();
			}
		};
		// Elapsed realtime is used for the stored end time because it does not jump when the wall
		// clock is changed.
		long firstTime = SystemClock.elapsedRealtime();
		AppContext.getInstance().setPreferenceSleepTimerStartTime(firstTime + musicTimeOutMilliSeconds);			
		AppContext.getInstance().setPreferenceSleepTimerInterval(musicTimeOutMilliSeconds);
        Log.e("sleepTimerRunnable",""+musicTimeOutMilliSeconds);		    
		handler.postDelayed(sleepTimerRunnable, musicTimeOutMilliSeconds);
		


		isMusicSleepTimeOut = false;
		isSleepTimer = true;

		// The shared status is read, changed and written back so the timer flag is seen by other
		// readers.
		AppContext.SystemStatus statusTemp = AppContext.getInstance().getSystemState();
		statusTemp.isMusicTimerEnable = true;		
		AppContext.getInstance().setSystemState(statusTemp);
	}

	protected void onSleepTimeout() {
		// Pauses only if the timer was still armed, then moves the spinner to off; that selection
		// also runs turnOffSleepTimer through the listener.
		if (isSleepTimer) {
			onMessageSleepTimeout();
			isSleepTimer = false;
		}
		isMusicSleepTimeOut = true;
		if (spinner != null) {
			int spinnerPosition = spinnerAdapter.getPosition(musicSleepTimeOffStr);
			spinner.setSelection(spinnerPosition);
			spinner.invalidate();
		}
	}

	private void turnOffSleepTimer() {
		// Callbacks are removed only when armed, but the shared timer flag is cleared on every
		// call.
		if (isSleepTimer) {
			handler.removeCallbacks(sleepTimerRunnable);
			isSleepTimer = false;
		}
		AppContext.SystemStatus statusTemp = AppContext.getInstance().getSystemState();
		statusTemp.isMusicTimerEnable = false;		
		AppContext.getInstance().setSystemState(statusTemp);
	}

	public void interfaceUpdateBtConnection() {

		blutoothDeviceConnectedA2dp();
	}

	/**
	 * Fragment-side copy of the A2DP state; updateBluetoothStatus compares it with the shared
	 * status to act only on changes.
	 */
	public boolean isA2dpConnected = false;
	/**
	 * Set when play is requested while A2DP is down; the retry in musicOnPlayPause keeps calling
	 * itself while this stays true.
	 */
	public boolean isConnectingA2dp = false;

	private void blutoothDeviceConnectedA2dp() {
		this.updateBluetoothStatus();
	}

	// Message Handler interface
	@Override
	public void OnUpdateBabyBreath() {

		if(breathRate != null){

			if (!AppContext.getInstance().getSystemState().isSppConnected){
				breathRate.setText("");
			}else{
				if(AppContext.getInstance().getBabyState()!=null){
					int br = AppContext.getInstance().getBabyState().breathRate;
					// A known rate at or above the rapid threshold, or at or below the slow one,
					// is shown in red; here only the blink text is set, while OnUpdateUI also
					// starts the blink.
					if (br != CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL 
							&& (br >= AppContext.BREATH_RAPID_BLINK_VALUE_DEFAULT || br <= AppContext.BREATH_SLOW_BLINK_VALUE_DEFAULT)) {
						breathRate.setTextColor(Color.RED);
						spriteAnimation.setBlinkString(AppContext.getInstance().getBabyStateString());
					} else {
						// Normal rates are drawn in yellow with the plain text.
						breathRate.setTextColor(Color.parseColor("#EEEE00"));
						breathRate.setText(AppContext.getInstance().getBabyStateString());
						breathRate.invalidate();
					}	
				}
				Log.d(TAG, "breathRate : " + AppContext.getInstance().getBabyStateString());
			}
		}
	}

	@Override
	public void OnUpdateSystemStatus() {
		Log.e(TAG, "OnUpdateSystemStatus");
		AppContext.SystemStatus status = AppContext.getInstance().getSystemState();
		if (status != null) {
			// Status updates re-enable the spinner, re-run the A2DP edge check and clear the
			// breath text when the serial link is down.
			spinner.setEnabled(true);
			updateBluetoothStatus();
			if (!status.isSppConnected && breathRate != null) {
				breathRate.setText("");
				breathRate.invalidate();
			}
			if (temperatureText != null) {
				temperatureText.setText(AppContext.getInstance().getTemperatureStr());
				temperatureText.invalidate();
			}
		}
	}

	@Override
	public void OnUpdateBabyStatus() {
	}

	/**
	 * Called repeatedly; besides the breath rate it refreshes the header and the recording sound
	 * bar.
	 */
	public void OnUpdateUI() {
		if (breathRate != null) {
			if (!AppContext.getInstance().getSystemState().isSppConnected){
				breathRate.setText("");
			} else {
				if(AppContext.getInstance().getBabyState()!=null){
					int br = AppContext.getInstance().getBabyState().breathRate;
					if (br != CommandProcessor.ParameterBabyStatus.BREATH_RATE_NULL 
							&&	(br >= AppContext.BREATH_RAPID_BLINK_VALUE_DEFAULT || br <= AppContext.BREATH_SLOW_BLINK_VALUE_DEFAULT)) {
						breathRate.setTextColor(Color.RED);
						spriteAnimation.setBlinkString(AppContext.getInstance().getBabyStateString());
						spriteAnimation.onBlinkString(breathRate, true);
					} else {
						breathRate.setTextColor(Color.parseColor("#EEEE00"));
						breathRate.setText(AppContext.getInstance().getBabyStateString());
						breathRate.invalidate();
					}
				}
				Log.d(TAG, "breathRate : " + AppContext.getInstance().getBabyStateString());
			}
		}
		if(mView != null){
			headerSwitch = (ViewSwitcher) mView.findViewById(R.id.headerSwitch);
			if (AppContext.getInstance().getSystemState().isSppConnected) {
				headerSwitch.setDisplayedChild(0);
			} else {
				headerSwitch.setDisplayedChild(1);
			}

			if (soundbar != null) {
				// Level comes from the recorder and is 0 when none is running.
				int soundLever = prvGetSoundLever();
				if (mSoundLever != soundLever) {
					mSoundLever = soundLever;
					// Levels 0 to 14 map to matching drawables; any other value shows level 0.
					switch (mSoundLever) {
					case 0:
						soundbar.setImageResource(R.drawable.soundlevel_0);
						break;
					case 1:
						soundbar.setImageResource(R.drawable.soundlevel_1);
						break;
					case 2:
						soundbar.setImageResource(R.drawable.soundlevel_2);
						break;
					case 3:
						soundbar.setImageResource(R.drawable.soundlevel_3);
						break;
					case 4:
						soundbar.setImageResource(R.drawable.soundlevel_4);
						break;
					case 5:
						soundbar.setImageResource(R.drawable.soundlevel_5);
						break;
					case 6:
						soundbar.setImageResource(R.drawable.soundlevel_6);
						break;
					case 7:
						soundbar.setImageResource(R.drawable.soundlevel_7);
						break;
					case 8:
						soundbar.setImageResource(R.drawable.soundlevel_8);
						break;
					case 9:
						soundbar.setImageResource(R.drawable.soundlevel_9);
						break;
					case 10:
						soundbar.setImageResource(R.drawable.soundlevel_10);
						break;
					case 11:
						soundbar.setImageResource(R.drawable.soundlevel_11);
						break;
					case 12:
						soundbar.setImageResource(R.drawable.soundlevel_12);
						break;
					case 13:
						soundbar.setImageResource(R.drawable.soundlevel_13);
						break;
					case 14:
						soundbar.setImageResource(R.drawable.soundlevel_14);
						break;
					default:
						soundbar.setImageResource(R.drawable.soundlevel_0);
						break;
					}
				}
			}
		}
	}

	public void OnUpdateUIOff() {
		// Advances the progress bar while music plays.
		updateProcessBar();
	}

	public void OnUpdateSongs() {
		// Skipped before the view exists, since the adapter is created in onStart.
		if(mView != null){
			createSongsCollection();
			musicListAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Built with the no-argument constructor during field setup, so it is bound to the Looper of
	 * the thread that creates the fragment and its handleMessage runs there.
	 */
	public Handler songHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case STOP_PLAYING_DELETED_SONG:
				Bundle dataBundle = msg.getData();
				if (dataBundle != null) {
					long songId = dataBundle.getLong("songId");
					// Only the loaded item is stopped; deleting another entry leaves playback
					// alone.
					if (currentSongId == songId) {
						// Rewinds before onStopPlay releases the player, and the labels are reset
						// to an empty state.
						if (mPlayer != null) mPlayer.seekTo(0);
						onStopPlay();
						songName.setText("");
						nowTime.setText("0:00");
						allTime.setText("0:00");
					}
				}
				break;
			case UPDATE_SONG_LIST_MSG:
				// Rebuilds the lists in place, then tells the adapter the data changed.
				createSongsCollection();
				musicListAdapter.notifyDataSetChanged();
				break;
			case STOP_PLAYING_SONG:
				// Acts only while playback is marked as running.
				if (isPlaying) {
					mPlayer.seekTo(0);
					onStopPlay();
					songName.setText("");
					nowTime.setText("0:00");
					allTime.setText("0:00");
				} 

				break;
			default:
				break;
			}
		}
	};

	void selectSong(int index, boolean isSelect) {
		if (songsName == null) {
			Log.e(TAG, "songs name list is not init");
			return;
		}	
		int len = songsName.length;
		if (index >= len) {		
			Log.e(TAG, "selectSong Parameter error - out of bound, index = " + index + " len = " + len);
			return;
		}
	}

	private void createSongsGroupList() {
		// Recordings are added first so they are group 0 and songs group 1, which the click
		// handler relies on.
		if (groupList == null)
			groupList = new ArrayList<String>();
		else
			groupList.clear();		
	
		groupList.add(MUSICGROUPNAME_RECORDINGS);
		groupList.add(MUSICGROUPNAME_SONGS);
	}

	private void createSongsCollection() {
		// Fills the name lists from the media store before they are placed in the map.
		initMusicList();
		
		if (songsMap == null)
			songsMap = new LinkedHashMap<String, List<String>>();

		for (String group : groupList) {
			if (group.equals(MUSICGROUPNAME_RECORDINGS)) {
				
				// The recordings list always starts with an empty placeholder at child 0, which is
				// why clicks there subtract 1.
				if (recordingsNameList == null || recordingsNameList.isEmpty()) {
					recordingsNameList = new ArrayList<String>();
					recordingsNameList.add("");
				}
				// In a LinkedHashMap a put on an existing key keeps its old position, so remove
				// then put re-adds groups in groupList order.
				songsMap.remove(group);
				songsMap.put(group, recordingsNameList);
			} else if (group.equals(MUSICGROUPNAME_SONGS)) {
				if (songsNameList == null || songsNameList.isEmpty()) {
					songsNameList = new ArrayList<String>();
				}
				songsMap.remove(group);
				songsMap.put(group, songsNameList);
			}
		}
	}

	private void initMusicList() {
		
		// Both selections keep rows flagged as music and split them on whether the file path
		// contains RECORDINGS_FILE_PATH.
		String selectionRecording = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
                MediaStore.Audio.Media.DATA + " LIKE ? ";
        String selectionMusic = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " +
                MediaStore.Audio.Media.DATA + " NOT LIKE ? ";
		Cursor cursor;
		// Column order here matches the index-based getters below: 0 id, 1 artist, 3 path, 4
		// display name, 5 duration, 6 album id.
		String[] projectionMusic = new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA, 
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM_ID};
		// Existing lists are emptied in place, keeping the placeholder, and the AppContext lists
		// are reset with them.
		if (recordingsNameList != null) {
			AppContext.getInstance().playerInitAllRecordingsList();
			recordingsNameList.clear();
			recordingsNameList.add("");
		}
		// A failed query returns early, leaving the lists empty apart from the placeholder.
		try {
			cursor = getActivity().getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projectionMusic,
                    selectionRecording,
					new String[] {"%" + RECORDINGS_FILE_PATH + "%"},
					null);

		} catch (Exception e) {
			Log.e(TAG, "can't fetch recordings info: " + e.toString());
			return;
		}
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Song song = new Song();
				song.id = cursor.getLong(0);
				song.artist = cursor.getString(1);
				song.name = cursor.getString(4);
				song.path = cursor.getString(3);
				song.duration = cursor.getInt(5);
				song.album_id = cursor.getLong(6);
				song.album = null;

				// Checked before adding, so at most MUSIC_MAX_SONGS recordings are kept; at 300
				// the loop stops.
				if (AppContext.getInstance().playerGetAllRecordingsNumber() >= MUSIC_MAX_SONGS) {
					Log.d(TAG, "record number more then Max");
					break;
				} else {
					// Rows without a path or display name are skipped.
					if(song.path != null  &&  song.name != null) {
						if(recordingsNameList == null) {
							recordingsNameList = new ArrayList<String>();
							recordingsNameList.add("");
							AppContext.getInstance().playerInitAllRecordingsList();
						}
						Log.d(TAG, "adding.. " + song.name + " " + recordingsNameList.size());
						AppContext.getInstance().playerAddRecordToAllRecordingsList(song);
						recordingsNameList.add(song.name);
					}
				}
				Log.d(TAG, "record id:" + song.id + " song.artist:" + song.artist + " name:" + song.name + " path:" + song.path + " duration:" + song.duration);
			}// END WHILE
			cursor.close();

			// Songs get no placeholder, so child positions map directly to song indexes.
			if (songsNameList != null) {
				AppContext.getInstance().playerInitAllSongsList();
				songsNameList.clear();
			}
			try {
				cursor = getActivity().getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projectionMusic,
                        selectionMusic,
						new String[] {"%" + RECORDINGS_FILE_PATH + "%"},
						null);

			} catch (Exception e) {
				Log.e(TAG, "can't fetch songs info: " + e.toString());
				return;
			}

			if (cursor == null) {
				Log.e(TAG, "cursor from MediaStore is null");
			} else {				
				while (cursor.moveToNext()) {
					Song song = new Song();
					song.id = cursor.getLong(0);
					song.artist = cursor.getString(1);
					song.name = cursor.getString(4);
					song.path = cursor.getString(3);
					song.duration = cursor.getInt(5);
					song.album_id = cursor.getLong(6);
					song.album = null;

					if (AppContext.getInstance().playerGetAllSongsNumber() >= MUSIC_MAX_SONGS) {
						Log.d(TAG, "songs number more then Max");
						break;
					} else {
						if (song.path != null && song.name != null) {
							if (songsNameList == null) {
								songsNameList = new ArrayList<String>();
								AppContext.getInstance().playerInitAllSongsList();
							}
							AppContext.getInstance().playerAddSongToAllSongsList(song);
							songsNameList.add(song.name);
						}
					}
					Log.d(TAG, "song id:" + song.id + " song.artist:" + song.artist  + " name:" + song.name + " path:" + song.path + " duration:" + song.duration);
				}// END WHILE
				cursor.close();
			}
		} else {			
			Log.e(TAG, "cursor from MediaStore is null");
		}
	}

	/**
	 * Releasing and nulling the player makes the next musicOnPlayPause build a new one; the
	 * speaker is muted afterwards.
	 */
	public void onStopPlay() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		playerOnPause();
		AppContext.getInstance().sendCommandMuteSpeaker(true);
	}

	class SongsListItemClickEvent implements ExpandableListView.OnChildClickListener
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) 
		{			
			String child = (String) musicListAdapter.getChild(groupPosition, childPosition);

			if (groupPosition == 0) {
				// Child 0 is the placeholder, so child 3 becomes recording index 2.
				if (childPosition >= 1  &&  childPosition < recordingsNameList.size()) {
					AppContext.getInstance().setPlayerToPlayRecordings();
					AppContext.getInstance().playerSetPlayingRecordingIndex(childPosition-1);
					musicOnPlayPause(true);
				} else {
					Log.e(TAG, "Click item index is out of bound, index = " + childPosition + " len = " + recordingsNameList.size());
				}
			} else if (groupPosition == 1) {
				// Song children map one to one onto song indexes.
				if (childPosition >= 0  &&  childPosition < songsNameList.size()) {
					AppContext.getInstance().setPlayerToPlaySongs();
					AppContext.getInstance().playerSetPlayingSongIndex(childPosition);
					musicOnPlayPause(true);
				} else {
					Log.e(TAG, "Click item index is out of bound, index = " + childPosition + " len = " + songsNameList.size());
				}
			}

			// Returning true marks the click as handled.
			return true;
		}
	}

	private void onRecordClick()  {
		Log.d(TAG, "onRecordClick");
		isRecording = true;
		// Both fields now refer to the same list object.
		mRecordingList =recordingsNameList;
		sleepTimerPanel.setVisibility(View.INVISIBLE);
		// Child 1 of contentSwitch is the recording panel.
		contentSwitch.setDisplayedChild(1);
		prvAudioRecordStart();
	}
	View.OnClickListener onButtPause = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			musicOnPlayPause(false);
		}
	};


	View.OnClickListener onButtRecord = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A playing item is paused first by toggling, then recording starts.
			if (isPlaying)
				musicOnPlayPause(false);
			onRecordClick();
			Log.d(TAG, "onButtRecord click");
		}
	};

	private void connectingA2dp() {
		// A true result from connectA2dp means the link is being set up, so a waiting dialog is
		// shown.
		boolean delayPlay = AppContext.getInstance().connectA2dp(AppContext.getInstance().getConnectedBluetoothAddress(), 0);
		if (delayPlay) {
			// The dialog is built once and reused; it cannot be dismissed by back or an outside
			// touch.
			if (connectingDlg == null) {
				connectingDlg = new ProgressDialog(getActivity());

				connectingDlg.setTitle(getString(R.string.musicview_a2dp_connecting_dlg_title));
				connectingDlg.setMessage(getString(R.string.musicview_a2dp_connecting_dlg_msg));
				connectingDlg.setCanceledOnTouchOutside(false);
				connectingDlg.setCancelable(false);

				connectingDlg.setButton(getString(R.string.musicview_a2dp_connecting_dlg_close),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});		
			}			
			connectingDlg.show();
			// Rechecks the link one second before the timeout, at 5000 ms.
			handler.postDelayed(new Runnable() {		        
				@Override
				public void run() {
					updateA2dpConnectStatus();
				}
			}, CONNECTING_A2DP_TIMEOUT-1000);

			// AppContext removes the dialog when the full timeout passes.
			AppContext.getInstance().timerDelayRemoveDialog(CONNECTING_A2DP_TIMEOUT, connectingDlg, "A2dp connect time out");
		}
	}

	private void updateA2dpConnectStatus() {
		AppContext.SystemStatus temp = AppContext.getInstance().getSystemState();

		boolean currentA2dpState = AppContext.getInstance().checkA2dpConnected(AppContext.getInstance().getConnectedBluetoothAddress());
		Log.d(TAG, "updateA2dpConnectStatus currentA2dpState is " + currentA2dpState);

		// A changed state is written to the shared status; an unchanged state ends the retry loop
		// by clearing isConnectingA2dp.
		if(currentA2dpState != temp.isA2dpConnected){
			temp.isA2dpConnected = currentA2dpState;
			AppContext.getInstance().setSystemState(temp);
		}else{
			isConnectingA2dp = false;
		}
	}

	public void updateBluetoothStatus(){
		AppContext.SystemStatus status = AppContext.getInstance().getSystemState();

		// Acts only on transitions between the shared status and the local flag, so repeated
		// updates with the same state do nothing.
		if(status.isA2dpConnected){
			if(!isA2dpConnected){
				blutoothDeviceConnectedA2dp(true);
				isConnectingA2dp = false;
			}
		}else{
			if(isA2dpConnected){
				blutoothDeviceConnectedA2dp(false);
				isConnectingA2dp = false;
			}
		}
	}

	private void blutoothDeviceConnectedA2dp(boolean isConnected) {
		if(isConnected){			
			// The connecting dialog is closed and nulled, so connectingA2dp builds a new one next
			// time.
			if(connectingDlg!=null && connectingDlg.isShowing()){
				connectingDlg.cancel();
				connectingDlg = null;
			}

			// A play request that waited for the link is resumed; the caller clears
			// isConnectingA2dp after this returns.
			if(this.isConnectingA2dp)
				musicOnPlayPause(true);
			isA2dpConnected = true;						 	
		}else{			
			// not call stop , or the baby mat can not receive the sound.
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
				playerOnPause();
			}
			isA2dpConnected = false;		  
		}
	}

	public void onMessageSleepTimeout() {
		// Toggling with isNewSong false pauses the running player.
		if(isPlaying) {
			musicOnPlayPause(false);
		} 
	}

	private void musicOnPlayPause(boolean isNewSong) {
        Log.e("SOUND","001 "+isPlaying);
		// && binds tighter than ||, so this returns when the active mode (songs or recordings) has
		// an empty list, and resets the button if it showed pause.
		if (AppContext.getInstance().playerGetAllSongsNumber() <= 0  && AppContext.getInstance().playerIsSongsPlay() || AppContext.getInstance().playerGetAllRecordingsNumber() <= 0  && AppContext.getInstance().playerIsRecordingsPlay()) {
			if (isPlaying) {
				synchronized (this) {
					isPlaying = false; 
				}
				buttPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_play));
			}
			return;
		}

		AppContext.SystemStatus state = AppContext.getInstance().getSystemState();
		/* a2dp not connected, press play music, if babymat is connect then send command play */
		if (!state.isA2dpConnected  &&  state.isSppConnected) {

			// Retries every second while the link is being set up; each retry that still finds
			// A2DP down posts another retry and calls connectingA2dp again.
			isConnectingA2dp = true;
			// connect any way, as don't know the connect state
			new Handler().postDelayed(new Runnable() {		        
				@Override
				public void run() {
					if (isConnectingA2dp)
						musicOnPlayPause(true);
				}
			}, 1000); 
			// Unmutes the speaker before the link comes up so sound can pass once playback starts.
			AppContext.getInstance().sendCommandMuteSpeaker(false);
			connectingA2dp();
			return;
		} else if (state.isSppConnected) {
			AppContext.getInstance().sendCommandMuteSpeaker(false); // Enable sound for audio stream to play   
		}
        


		// A player is created lazily from the active item; MediaPlayer.create returns a prepared
		// player or null on failure.
		if (mPlayer == null) {			
			// get the path of the current item.		    
			String path = null;
			if (AppContext.getInstance().playerIsSongsPlay()) {
				Song song = AppContext.getInstance().playerGetSongFromAllSongsList(AppContext.getInstance().playerGetPlayingSongIndex());
				if (song != null) {
					path = song.path;
					currentSongId = song.id;
					currentSongName = song.name;
				}
			} else if (AppContext.getInstance().playerIsRecordingsPlay()) {
				Song song = AppContext.getInstance().playerGetRecordFromAllRecordingsList(AppContext.getInstance().playerGetPlayingRecordingIndex());
				if (song != null) {
					path = song.path;
					currentSongId = song.id;
					currentSongName = song.name;
				}
			}
			if (path == null) {
				Log.e(TAG, "music path == null");
				return;
			}
			// start a new playback of the song	
			mPlayer = MediaPlayer.create(getActivity(), Uri.parse(path));
			if (mPlayer == null) {
				Log.e(TAG, "mPlayer create failed");
				return;
			}
			// A freshly created player always takes the new-song path, which resets it and
			// prepares it again.
			isNewSong = true;
		}


		if (!isNewSong) {
			//Play- Pause function			
			Log.d(TAG, "musicOnPlayPause : play/pause");			

			// Play and pause also send the matching mute command so the speaker follows the
			// player.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				playerOnPause();

				AppContext.getInstance().sendCommandMuteSpeaker(true); // Mute it for audio stream NOT to play
			} else {
				mPlayer.start();
				playerOnPlay();
				
				AppContext.getInstance().sendCommandMuteSpeaker(false); // Enable sound for audio stream to play
			}
		} else {
			//Skip to new song
			if (isPlaying) {
				synchronized (this) {
					isPlaying = false; 
				}
			}
			Log.d(TAG, "musicOnPlayPause : skip to new song");			

			// reset returns the player to the idle state, where setDataSource is allowed.
			mPlayer.reset();

			String path = null;
			if (AppContext.getInstance().playerIsSongsPlay()) {
				Song song = AppContext.getInstance().playerGetSongFromAllSongsList(AppContext.getInstance().playerGetPlayingSongIndex());
				if (song != null) {
					path = song.path;
					currentSongId = song.id;
					currentSongName = song.name;
				}
			} else if (AppContext.getInstance().playerIsRecordingsPlay()) {
				Song song = AppContext.getInstance().playerGetRecordFromAllRecordingsList(AppContext.getInstance().playerGetPlayingRecordingIndex());
				if (song != null) {
					path = song.path;
					currentSongId = song.id;
					currentSongName = song.name;
				}
			}
			if (path == null) {				
				Log.e(TAG, "path is null!");
				onStopPlay();
			} else if (AppContext.getInstance().playerGetPlayingSongIndex() < 0  ||  AppContext.getInstance().playerGetPlayingSongIndex() > songsNameList.size()
					|| AppContext.getInstance().playerGetPlayingRecordingIndex() < 0  ||  AppContext.getInstance().playerGetPlayingRecordingIndex() > recordingsNameList.size()) {	
				Log.e(TAG, "playingSongsIndex error!");
				onStopPlay();
			} else {
				try { 
					// The extension is removed for display, so "lullaby.mp3" shows as "lullaby".
					int index = currentSongName.lastIndexOf(".");	
					String displaySongName = currentSongName;
					if (index != -1) {
						displaySongName = currentSongName.substring(0,index);
						currentSongName = displaySongName;
					}
					songName.setText(displaySongName);
					
					mPlayer.setDataSource(path);	
					// prepare runs synchronously; each exception below releases the player through
					// onStopPlay and returns.
					mPlayer.prepare();		
				} catch (IllegalArgumentException e1) { 
					e1.printStackTrace();
					Log.e(TAG, e1.toString());
					onStopPlay();
					return;
				} catch (IllegalStateException e1) { 
					e1.printStackTrace();
					Log.e(TAG, e1.toString());
					onStopPlay();
					return;
				} catch (java.io.IOException e1) { 
					e1.printStackTrace();
					Log.e(TAG, e1.toString());
					onStopPlay();
					return;
				} 
				mPlayer.start(); //For first time start/play automatically 
				playerOnPlay();

				// Get the playing song duration
				int durationTemp = 0;
				if (AppContext.getInstance().playerIsSongsPlay()) {
					Song song = AppContext.getInstance().playerGetSongFromAllSongsList(AppContext.getInstance().playerGetPlayingSongIndex());
					if (song != null)
						durationTemp = song.duration;
				} else if (AppContext.getInstance().playerIsRecordingsPlay()) {
					Song song = AppContext.getInstance().playerGetRecordFromAllRecordingsList(AppContext.getInstance().playerGetPlayingRecordingIndex());
					if (song != null)
						durationTemp = song.duration;
				}
				
				Log.e("SOUND","0009");

				// The bar ends 100 ms short of the duration, so 180000 ms gives a maximum of
				// 179900.
				if( durationTemp >= 100)
					pBar.setMax(durationTemp - 100);
				else
					pBar.setMax(durationTemp);

				// Duration in whole seconds: 185 shows "3:05", and 3725 shows "1:02:05".
				int tempDuration = durationTemp / 1000;
				String s;				
				if(tempDuration < 3600)
					s = String.format("%d:%02d", tempDuration/60, tempDuration % 60);
				else
					s = String.format("%d:%02d:%02d", tempDuration/3600, (tempDuration%3600)/60, tempDuration % 60);				
				// show information

				allTime.setText(s);
				Log.e("SOUND","002 "+mPlayer.isPlaying()+" , "+isPlaying);
			}
		}
	}// END OF FUNC



	/**
	 * Shared flag driving the button image and progress updates; it is mirrored into
	 * isMusicStreaming of the shared status on each change.
	 */
	public boolean isPlaying = false;
	private void playerOnPause() {
		Log.e("TIMER","playerOnPause");
		synchronized (this) {
			// Status is written only on a real change from playing to paused; the button image is
			// set either way.
			if (isPlaying) {
				isPlaying = false;
				AppContext.SystemStatus status = AppContext.getInstance().getSystemState();
				if(status!=null && status.isMusicStreaming != isPlaying) {
					status.isMusicStreaming = isPlaying; 
					AppContext.getInstance().setSystemState(status);
				}
			}
		}
		Log.e("SOUND","SET BUTTON PLAY");
		buttPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_play));
	}

	private void playerOnPlay() 	{
		synchronized (this) {
			// On a change to playing the speaker is unmuted and the streaming flag is published.
			if (!isPlaying) {
				isPlaying = true;
				AppContext.getInstance().sendCommandMuteSpeaker(false); // Enable sound for audio stream to play

				AppContext.SystemStatus status = AppContext.getInstance().getSystemState();
				if(status!=null && status.isMusicStreaming != isPlaying) {
					status.isMusicStreaming = isPlaying;
					AppContext.getInstance().setSystemState(status);
				}
			}
			Log.e("SOUND","SET BUTTON PAUSE");
			buttPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_pause));
		}
	}	

	private android.widget.SeekBar.OnSeekBarChangeListener onSeekBar = new android.widget.SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{
			// Progress is in milliseconds and is cut to whole seconds, so 65432 shows "1:05" and a
			// user drag seeks to 65000.
			int durationTemp = progress / 1000;

			if( mPlayer == null ) {
				Log.e(TAG, "player is not init");
				pBar.setProgress(0);
				return;
			}

			String s;
			if(durationTemp < 3600)
				s = String.format("%d:%02d", durationTemp/60, durationTemp % 60);
			else
				s = String.format("%d:%02d:%02d", durationTemp/3600, (durationTemp%3600)/60, durationTemp % 60);

			nowTime.setText(s);

			if(fromUser)
				mPlayer.seekTo(durationTemp * 1000);

			// Restores isPlaying after a drag once the player is still running.
			if( isPlaying == false && mPlayer.isPlaying() )
			{
				synchronized (this) {
					isPlaying = true;
				}
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			Log.d(TAG, "onStartTrackingTouch");
			// Clearing isPlaying during a drag stops updateProcessBar from moving the thumb under
			// the finger. The next progress change sets it back while the player plays.
			synchronized (this) {
				isPlaying = false;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "onStopTrackingTouch");
		}
	};

	private void updateProcessBar() {
		// Runs only while isPlaying is true, so pausing or dragging freezes the bar.
		if(isPlaying == true )
		{
			try {		
				int pos = mPlayer.getCurrentPosition();	

				int durationTemp  = 0;
				if (AppContext.getInstance().playerIsRecordingsPlay()) {
					Song song = AppContext.getInstance().playerGetRecordFromAllRecordingsList(AppContext.getInstance().playerGetPlayingRecordingIndex());
					if (song != null)
						durationTemp = song.duration;
				} else if (AppContext.getInstance().playerIsSongsPlay()) {
					Song song = AppContext.getInstance().playerGetSongFromAllSongsList(AppContext.getInstance().playerGetPlayingSongIndex());
					if (song != null)
						durationTemp = song.duration;
				}

				// Within the last second of the stored duration the player is rewound to 0 while
				// isPlaying stays true; with a duration of 180000 this fires at 179000, and with a
				// duration of 0 it fires on every tick.
				if(pos >= durationTemp-1000)
				{   
					Log.e("SONG","END DETECTED");
					if(isPlaying == true)
					{
						Log.e("SONG","AUTO RESTART");
						Log.d(TAG, "song play finished - pause first");	
						mPlayer.seekTo(0);
						pBar.setProgress(mPlayer.getCurrentPosition());
					}
				}
				else
				{
					pBar.setProgress(pos);
				}
				Log.e("SONG","position:"+ pos+"/"+durationTemp);
			} catch (Exception e) {
				// Any failure, such as a missing player, ends this update without changing the
				// bar.
				return;
			} 
		}
	}// END OF FUNC

	public void updateView(boolean newValue) {
		if (mView == null)
			return;
	}
	
	private void loadLocalizedStrings() {
		// Needs an attached activity, which onCreate provides; the static group names are
		// overwritten for every instance.
		musicSleepTimeOffStr = getString(R.string.musicview_sleeptimer_off);
		MusicFragment.MUSICGROUPNAME_RECORDINGS = (String) getActivity().getText(R.string.musicview_text_my_recordings);
		MusicFragment.MUSICGROUPNAME_SONGS = (String) getActivity().getText(R.string.musicview_text_songs);
	}
	
	private class OnSleepTimeItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			String time = parent.getItemAtPosition(pos).toString();
			Log.e("TIMER",""+time);
			if (time == null) { 
				Log.e("TIMER","no time" );
				Log.e(TAG, "OnSleepTimeItemSelectedListener get null item");
			}
			else if (time.equals(musicSleepTimeOffStr)) {
				Log.e("TIMER","off" );
				AppContext.getInstance().setPreferenceSleepTimerSwitch(false);
				turnOffSleepTimer();
			}
			else { 
				Log.e("TIMER","diff time" );
				turnOffSleepTimer();
				turnOnSleepTimer(time);
				AppContext.getInstance().setPreferenceSleepTimerSwitch(true);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}	
	}

	private void showInformation() {		
		// Built lazily once and reused; onPause dismisses it.
		if (infoHelpDialog == null) {
			infoHelpDialog = new Dialog(getActivity());
			infoHelpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			infoHelpDialog.setContentView(R.layout.musicview_dialog);			
			infoHelpDialog.setCancelable(true);	
			infoHelpDialog.setCanceledOnTouchOutside(true);			
			infoHelpDialog.show();
		}
		infoHelpDialog.show();
	}

	// recording
	View.OnClickListener onButtRecordStop = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Stops the recorder, ends the recording state, then asks for a file name.
		    prvAudioRecordStop();
				Log.d(TAG, "onButtRecordStop click");
				isRecording = false;
				showRenameDialog(false);
		}
	};

	private void showRenameDialog(boolean retry) {
		final EditText filenameEdit = new EditText(getActivity());
		// Suggestions are turned off for the name field.
		filenameEdit.setInputType(filenameEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				InputFilter characterFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// At the first inserted character that is not a letter, digit or space the input
				// is cut before it, so pasting "ab-c" keeps "ab"; null keeps the input unchanged.
				for (int i = start; i < end; i++)
				{
					if (!Character.isLetterOrDigit(source.charAt(i))
							&&  !Character.isSpaceChar(source.charAt(i)))
					{
						return source.subSequence(0, i); // 0-> if i=0, sub to empty
					}
				}
				return null; //keep original
			}
		};
		filenameEdit.setFilters(new InputFilter[]{characterFilter});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		builder.setTitle(R.string.musicview_add_recording);
		// Not cancelable, so the dialog closes only through OK, which always calls rename.
		builder.setCancelable(false);		
		if (retry) {
			builder.setMessage(R.string.musicview_add_recording_detail_rename);
		} else {
			builder.setMessage(R.string.musicview_add_recording_detail);
		}
		builder.setView(filenameEdit);
		builder.setPositiveButton(getString(R.string.button_text_ok), 
				new DialogInterface.OnClickListener() {  

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {  
			    rename(filenameEdit);								
			}  
		}).show();  
		// The keyboard is requested after 500 ms, once the dialog is on screen.
		Handler handler = new Handler();  
		handler.postDelayed(new Runnable() {  
			@Override
			public void run() {  
				InputMethodManager inputManager = (InputMethodManager) getActivity().
		                getSystemService(Context.INPUT_METHOD_SERVICE);  
		        inputManager.showSoftInput(filenameEdit,1);  
			}  
		}, 500);  
	}

	private void rename(EditText filenameEdit) {
	    Log.e("RENAME01",""+filenameEdit.getText());
	    // A blank name keeps the timestamp file name, updates the media store and returns to the
	    // list.
	    if(filenameEdit.getText().toString().trim().length()!=0){
		File oldFile=new File(path);
		Log.e("RENAME02",""+oldFile.exists());
		if(oldFile.exists()) {			
		    String oldFilenamePath = oldFile.getAbsolutePath();
		    String oldFilename = oldFile.getName();	
		    // String.replace swaps the file name in the absolute path, so "/x/stories/a.amr" with
		    // "Night" becomes "/x/stories/Night.amr".
		    String newFilenamePath = oldFilenamePath.replace(oldFilename, filenameEdit.getText()+".amr");
		    File newFile = new File(newFilenamePath);
		    Log.e("newFile",newFile.getAbsolutePath());
		    // A taken name shows a toast and reopens the dialog with the retry message.
		    if(!newFile.exists()) {
			Log.e("exist", "file not " +" exist..");
			oldFile.renameTo(newFile);
			path = newFile.getAbsolutePath();
			onRecordStopClick(); 
			contentSwitch.setDisplayedChild(0);
			sleepTimerPanel.setVisibility(View.VISIBLE);
		    } else {
			Log.e("exist", "file " +" exist..");
			Toast.makeText(getActivity(),"File with same name already exist",0).show();
			showRenameDialog(true);
		    }  
		}		
	    } else {
		onRecordStopClick(); 			
		contentSwitch.setDisplayedChild(0);
		sleepTimerPanel.setVisibility(View.VISIBLE);		
	    }
	}

	protected void onRecordStopClick(){

		// Only a known path is pushed to the media store.
		if (path != null) {
			prvUpdateMediaStore(path);
		}
	}

	private void prvUpdateMediaStore(String filePath) {
		if (filePath != null) {
			File f = new File(filePath);
			// After the file is registered, the list rebuild is posted to songHandler.
			AppContext.getInstance().updateFileInMediaStore(f);
			songHandler.sendEmptyMessage(UPDATE_SONG_LIST_MSG);
		}
	}	

	private void prvAudioRecordStart() {
		// Starts only when no recorder is active, so repeated taps do not open a second file.
		if (audioRecorder == null) {
			// Names are a timestamp plus ".amr", so recordings sort by time.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HHmmss"); 
			String str = formatter.format(new Date(System.currentTimeMillis()));
			fileName = str + ".amr";
			audioRecorder = new AudioRecorder(RECORDINGS_FILE_PATH + fileName);
			// The recorder's own path is kept for later rename and media store update.
			path = audioRecorder.path;

			try {
				Log.d(TAG, "isRecording = true");	 
				audioRecorder.start();
				startTime = new Date();
				isRecording = true;

				// Ticks each second while isRecording is true, so 75000 ms shows "01:15"; once
				// recording stops, the next tick resets the count and stops rescheduling.
				recordingTime = 0;
				final Handler handler = new Handler();  
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isRecording) {
							recordingTime += 1000;  
							handler.postDelayed(this, 1000);  
							if (recordingTimeTv != null) {
								int min = (int) ((recordingTime/1000)/60);
								int sec = (int) ((recordingTime/1000)%60);
								String time = String.format("%02d:%02d", min,sec);
								recordingTimeTv.setText(time);
								recordingTimeTv.invalidate();
							}
						} else {
							recordingTime = 0;
						}
					}
				}, 1000 );
			} catch (java.io.IOException e) {
				if (e != null)
					e.printStackTrace();
				// No recording runs, so a later start may try again.
				isRecording = false;
				audioRecorder = null;
			}			
		}
	}

	/**
	 * Returns true only when a recorder existed and stopped without IOException; on failure the
	 * recorder is kept.
	 */
	private boolean prvAudioRecordStop() {
		boolean isSuccess = false;
		if (audioRecorder != null) {
		    isRecording = false; // so that we can close recordingTimer as well
		    try {
			audioRecorder.stop();		    		
			audioRecorder = null;	
			isSuccess = true;
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}		
		return isSuccess;
	}

	private int prvGetSoundLever() {
		// Reports 0 when no recording runs, which makes OnUpdateUI draw the empty level.
		return audioRecorder != null ? audioRecorder.getSoundLever()	: 0;		
	}
}
