/*
 * Shows a second-level settings page with a title, description, tips and one action button, set up
 * for either stopping monitoring or a factory reset depending on the setting type. onCreate picks
 * the texts for the type, and onCreateView inflates the layout once and keeps it in mView so later
 * calls reuse it. onResume enables the button only while AppContext reports an SPP connection. For
 * factory reset, a click opens a confirmation dialog held in the static alertReset; confirming
 * runs onFactoryReset, which sends the reset command, wipes stored data and preferences, rewrites
 * the shared system state and messages the handler given to the constructor.
 */
package com.WelveRel.BabyMat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Date;

/**
 * 设置按钮类型的子界面
 * 用户点击按钮可以触发相应的功能
 */
@SuppressLint("ValidFragment")
public class SettingDetailsButtonFragment extends SherlockFragment {
	private final static String TAG = "SettingDetailsButtonFragment";

	View mView = null;

	Button backBtn = null;

	/**
	 * Filled once in onCreateView from the texts chosen in onCreate; the tips views are hidden for
	 * the factory reset type.
	 */
	private TextView titlebarTextView = null, titleTextView = null, tipsTitleTextView = null, 
					 descriptionTextView = null, tipsTextView = null;

	private Button controlBtn = null;

	/**
	 * The texts start empty, so a type with no case in onCreate shows blank views rather than null
	 * text.
	 */
	private String title = "";
	private String buttonTitle = "";
	private String tipsTitle = "";
	private String description = "";
	private String tips = "";

	//Input parameters for this class.
	private int settingType = -1;

	/**
	 * Gets one empty message after a factory reset; it is null when the fragment was built through
	 * the no-argument constructor.
	 */
	Handler handler;

	/**
	 * Static so that closeAlert can dismiss the confirmation dialog without a reference to the
	 * fragment; it holds whichever dialog was created last.
	 */
	public static AlertDialog alertReset;

	/** Constructor func*/
	public SettingDetailsButtonFragment() {

	}

	/** Constructor func*/
	public SettingDetailsButtonFragment(int type, Handler passedHandler) {
		// The type is also kept in the fragment arguments, so a fragment the system recreates
		// through the no-argument constructor finds it again. The handler is kept only here; a
		// recreated fragment has none.
		this.settingType = type;
		this.handler = passedHandler;
		Bundle args = new Bundle();
		args.putInt("settingType", type);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The arguments override the field, and the default of -1 applies only when the key is
			// absent; -1 matches no case below.
			this.settingType = getArguments().getInt("settingType", -1);
		}

		// getActivity() is attached by the time onCreate runs, so the strings can be resolved
		// here, before any view exists.
		switch (this.settingType) {
		case SettingFragment.SETTINGLIST_ID_MONITOR_MONITOR:
			title = this.getActivity().getString(
					R.string.setting_disconnect_monitor_title);
			buttonTitle = this.getActivity().getString(
					R.string.setting_disconnect_monitor_button_title);
			tipsTitle = this.getActivity().getString(
					R.string.setting_tips_title);
			description = this.getActivity().getString(
					R.string.setting_disconnect_monitor_description);
			tips = this.getActivity().getString(
					R.string.setting_disconnect_monitor_tips);
			
			break;

		// tips stays empty for this type, and its views are hidden in onCreateView.
		case SettingFragment.SETTINGLIST_ID_GENERAL_FACTORYRESET:
			title = this.getActivity().getString(
					R.string.setting_factory_reset_title);
			buttonTitle = this.getActivity().getString(
					R.string.setting_factory_reset_button_title);
			tipsTitle = this.getActivity().getString(
					R.string.setting_tips_title);
			description = this.getActivity().getString(
					R.string.setting_factory_reset_description);
			//no tips for this one.
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.i(TAG, "onActivityCreated");

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i(TAG, "onCreateView");

		// The inflated view is cached across calls. A view can have only one parent, so it is
		// detached from an old parent before it is returned for a new container.
		if (this.mView != null) {
			View parent = (View) this.mView.getParent();
			if (parent != null && parent != container) {
				((ViewGroup) parent).removeView(this.mView);
			}
		} else {
			this.mView = inflater.inflate(
					R.layout.settings_second_fragment_button, container, false);

			backBtn = (Button) mView.findViewById(R.id.buttonBack);

			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reset before popping, so the first-level menu sees that no second-level page
					// is open.
					AppContext.getInstance().settingIndex = -1;// Back to
																// first-level
																// menu.

					FragmentManager fm = getActivity()
							.getSupportFragmentManager();
					fm.popBackStack();
				}
			});

			// Init all the views inside the 2nd fragment.
			this.controlBtn = (Button) this.mView
					.findViewById(R.id.buttonStopMonitoring);

			this.titlebarTextView = (TextView) this.mView
					.findViewById(R.id.textTitleBar);
			titlebarTextView.setSelected(true);// used for marquee text to get
												// focus.
			titlebarTextView.setEnabled(false);

			this.titleTextView = (TextView) this.mView
					.findViewById(R.id.textTitle);
			this.tipsTitleTextView = (TextView) this.mView
					.findViewById(R.id.textTipsTitle);
			this.descriptionTextView = (TextView) this.mView
					.findViewById(R.id.textDesc);
			this.tipsTextView = (TextView) this.mView
					.findViewById(R.id.textTipsDesc);

			// Set text for all the fields
			titlebarTextView.setText(this.title);
			// titleTextView shows the button title; the page title goes to the title bar.
			titleTextView.setText(this.buttonTitle);
			tipsTitleTextView.setText(this.tipsTitle);
			descriptionTextView.setText(this.description);
			tipsTextView.setText(this.tips);

			// Set up the control button for the setting type.
			switch (this.settingType) {
			case SettingFragment.SETTINGLIST_ID_MONITOR_MONITOR:
				// Button refresh is handled inside it's own onResume method.
				this.controlBtn
						.setText(R.string.stop_monitoring_button_text);
				// The click only sends the broadcast; whether the button is enabled is decided in
				// onResume.
				this.controlBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.e("onClick", "onClick");
								AppContext.getInstance()
										.sendBroadcastToStopMonitoring();
							}
						});

				break;

			case SettingFragment.SETTINGLIST_ID_GENERAL_FACTORYRESET:
				// Button refresh is handled inside it's own onResume method.
				this.controlBtn
						.setText(R.string.stop_factory_reset_button_text);
				this.controlBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {// Factory reset

						// With no SPP connection the click does nothing. onResume disables the
						// button in that state, but the connection can drop while the page is
						// showing.
						if (AppContext.getInstance().getSystemState().isSppConnected) {
							// First hit, show a alert dialog and ask for
							// confirmation.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							// Not cancelable, so the back key or a touch outside cannot close the
							// dialog; only OK or Cancel can.
							builder.setMessage(
									getString(R.string.alarm_factoryreset_msg))
									.setCancelable(false)
									.setPositiveButton(
											getText(R.string.button_text_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// OK
													// button
													// pressed

													Handler factoryResetHandler = new Handler();

													// The reset is posted to a new Handler on the thread
													// running this click, so it runs after the dialog
													// callback returns rather than inside it.
													factoryResetHandler
															.post(new Runnable() {
																@Override
																public void run() {
																	onFactoryReset();
																}
															});

												}
											})
									.setNegativeButton(
											getActivity().getText(
													R.string.button_text_cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// Cancel
													// button
													// pressed
													dialog.cancel();
												}
											});
							// Each click builds a new dialog and replaces the static reference, so
							// isShowing is false right after create and show runs.
							alertReset = builder.create();
							if (!alertReset.isShowing()) {
								alertReset.show();
							}
						}
					}
				});

				this.tipsTitleTextView.setVisibility(View.INVISIBLE);// Not
																		// show
																		// tips
																		// on
																		// this
																		// setting.
				this.tipsTextView.setVisibility(View.INVISIBLE);

				break;

			default:
				break;
			}
		}

		return this.mView;
	}

	/**
	 * Close current alert window.
	 */
	public static void closeAlert() {
		// Does nothing when no dialog was ever built or when the last one is already closed.
		if(alertReset != null && alertReset.isShowing()) {
			alertReset.dismiss();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Business specific functions.

	/**
	 * Reset all UI and backend data to factory default value.
	 * */
	private void onFactoryReset() {
		Log.d(TAG, "onFactoryReset");

		this.getActivity().getResources();

		// The reset command is sent first. Then local data is cleared: the database rows, the
		// cached history log, and each user preference back to its AppContext default.
		AppContext.getInstance().sendCommandFactoryReset();
		
		AppContext.getInstance().deleteDataFromDbAll();
		
		AppContext.getInstance().clearHistoryLogCache();

		// Clear user defined data set to factory default.
		AppContext.getInstance().setPreferenceAlarmRingtoneType(
				AppContext.PREF_ALARM_TYPE_DEFAULT_VALUE);

		AppContext
				.getInstance()
				.setPreferenceSoundValue(
						AppContext.PREF_SOUND_VOLUME_DEFAULT_VALUE);

		AppContext.getInstance().setPreferenceFeedingSwitch(
				AppContext.PREF_FEEDING_ALARM_DEFAULT_VALUE);

		AppContext.getInstance().setPreferenceFeedingReminderInterval(AppContext.FEEDING_REMINDER_INTERVAL_DEFAULT);

		AppContext.getInstance().setPreferenceDaytimeStart(AppContext.PREF_DAYTIME_STARTMINS_SETTING_DEFAULT_VALUE);

		AppContext.getInstance().setPreferenceDaytimeEnd(AppContext.PREF_DAYTIME_ENDMINS_SETTING_DEFAULT_VALUE);

		// getText returns a CharSequence, and the cast holds only while this resource is plain,
		// unstyled text.
		AppContext.getInstance().setBabyInfoName(
				(String) this.getActivity().getText(
						R.string.setting_list_babyinfo_name_long));

		// The birthday resets to the moment of the reset, not to a fixed default.
		AppContext.getInstance().setBabyInfoBirthday(new Date());

		// The shared system state is read, edited and written back through setSystemState, so any
		// fields not touched here keep their values.
		AppContext.SystemStatus tempStatus = AppContext.getInstance()
				.getSystemState();

		tempStatus.alarmType = AppContext.PREF_ALARM_TYPE_DEFAULT_VALUE;// Set
																		// alarm
																		// type
																		// to
																		// default.

		tempStatus.temperatureFormat = AppContext.PREF_TEMPERATURE_FORMAT_DEFAULT_VALUE;

		// This check must come before the flag is overwritten below. The reminder is turned off
		// only when it is on now and the default is off: enabled true with default false calls
		// turnOffFeedingReminder, while enabled false skips it.
		if (tempStatus.isFeedingAlarmEnable == true
				&& AppContext.PREF_FEEDING_ALARM_DEFAULT_VALUE == false) {
			AppContext.getInstance().turnOffFeedingReminder();
		}

		tempStatus.isFeedingAlarmEnable = AppContext.PREF_FEEDING_ALARM_DEFAULT_VALUE;

		AppContext.getInstance().setSystemState(tempStatus);

		// Notify the owner that the factory reset is done.
		if (this.handler != null) {
			// The message's what value is the factory-reset setting id, so the owner can tell
			// which setting finished.
			this.handler.sendEmptyMessage(SettingFragment.SETTINGLIST_ID_GENERAL_FACTORYRESET);
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle methods. Might require to implement.

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");

	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");

		// Refresh views when returned.
		// Refresh alarm on button, depends on different settings.
		switch (this.settingType) {
		// Runs on every resume because the SPP connection can change while the page is away; both
		// types follow the same rule.
		case SettingFragment.SETTINGLIST_ID_MONITOR_MONITOR:

			if (AppContext.getInstance().getSystemState().isSppConnected) {
				this.controlBtn.setEnabled(true);
				// The colors are ARGB: opaque red when enabled, and red at alpha 0x66 (about 40
				// percent) when disabled.
				this.controlBtn.setBackgroundColor(0xffff0000);
			} else {
				this.controlBtn.setEnabled(false);
				this.controlBtn.setBackgroundColor(0x66ff0000);
			}

			break;
		case SettingFragment.SETTINGLIST_ID_GENERAL_FACTORYRESET:

			if (AppContext.getInstance().getSystemState().isSppConnected) {
				this.controlBtn.setEnabled(true);
				this.controlBtn.setBackgroundColor(0xffff0000);
			} else {
				this.controlBtn.setEnabled(false);
				this.controlBtn.setBackgroundColor(0x66ff0000);
			}

			break;

		default:
			break;
		}

		super.onResume();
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
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		super.onDestroy();
	}

	public void updateView(boolean isHidden) {

		if (this.mView == null) {
			// nothing
		} else {

		}

	}

}
