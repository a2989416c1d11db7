/*
 * Shows one on/off setting, chosen by the id passed to the constructor: one of four alarm switches
 * or the feeding reminder switch. onCreate looks up the title, description, tips and current value
 * for that id from resources and AppContext's system state. onCreateView inflates the layout once;
 * when called again on the same instance, it reattaches the kept view and only refreshes the
 * toggle. A tap goes through OnToggleBtnOnClicked to a handler for that setting, which updates
 * AppContext and stores the preference. The four alarm toggles are enabled only while AppContext
 * reports isSppConnected, both when the view is shown and when updateView pushes a new value.
 */
package com.WelveRel.BabyMat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The lint suppression covers the constructor that takes an argument. An instance made with the
 * no-argument constructor keeps settingType at -1, so every switch falls to its default, the texts
 * stay empty and the toggle starts unchecked.
 */
@SuppressLint("ValidFragment")
public class SettingDetailsToggleBtnFragment extends SherlockFragment {

	private static final String TAG = "SettingFragment";
	
	View mView = null;
	Button backBtn = null;
	private TextView titlebarTextView = null;
	private TextView titleTextView = null;
	private TextView tipsTitleTextView = null;
	private TextView descriptionTextView = null;
	private TextView tipsTextView = null;
	private ToggleButton toggleBtn = null;

	private String title = "";
	private String tipsTitle = "";
	private String description = "";
	private String tips = "";
	/**
	 * One of the SettingFragment.SETTINGLIST_ID_ constants. It selects the texts, the starting
	 * value, whether the toggle depends on the connection, and which handler a tap calls.
	 */
	private int settingType = -1;
	/**
	 * Toggle state captured in onCreate; a reused view is reset to this value, while updateView
	 * can put a newer value directly on the button.
	 */
	private boolean settingDefaultValue = false;
	
	public SettingDetailsToggleBtnFragment() {
		
	}

	public SettingDetailsToggleBtnFragment(int settingTypeId) {
		settingType = settingTypeId;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Every branch uses the same tips heading; only the strings and the SystemStatus flag for
		// each setting differ. getActivity() is called here, so the fragment must already be
		// attached, which holds in onCreate.
		switch(settingType)
		{
		case SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH:
			title = getActivity().getString(R.string.setting_alart_slowbreath_title);
			tipsTitle = getActivity().getString(R.string.setting_tips_title);
			description = getActivity().getString(R.string.setting_alart_slowbreath_description);
			tips = getActivity().getString(R.string.setting_alart_slowbreath_tips);
			settingDefaultValue = AppContext.getInstance().getSystemState().isAbnomalSlowAlarmEnable;
			break;
		case SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH:
			title = getActivity().getString(R.string.setting_alart_rapidbreath_title);
			tipsTitle = getActivity().getString(R.string.setting_tips_title);
			description = getActivity().getString(R.string.setting_alart_rapidbreath_description);
			tips = getActivity().getString(R.string.setting_alart_rapidbreath_tips);
			settingDefaultValue = AppContext.getInstance().getSystemState().isAbnomalRapidAlarmEnable;
			break;
		case SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE:
			title = getActivity().getString(R.string.setting_alart_absence_title);
			tipsTitle = getActivity().getString(R.string.setting_tips_title);
			description = getActivity().getString(R.string.setting_alart_absence_description);
			tips = getActivity().getString(R.string.setting_alart_absence_tips);
			settingDefaultValue = AppContext.getInstance().getSystemState().isAbsenseAlarmEnable;
			break;
		case SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP:
			title = getActivity().getString(R.string.setting_alart_wakeup_title);
			tipsTitle = getActivity().getString(R.string.setting_tips_title);
			description = getActivity().getString(R.string.setting_alart_wakeup_description);
			tips = getActivity().getString(R.string.setting_alart_wakeup_tips);
			settingDefaultValue = AppContext.getInstance().getSystemState().isWakeupAlarmEnable;
			break;
			
		case SettingFragment.SETTINGLIST_ID_FEEDING_SWITCH:
			title = getActivity().getString(R.string.setting_feedingreminder_title);
			tipsTitle = getActivity().getString(R.string.setting_tips_title);
			description = getActivity().getString(R.string.setting_feedingreminder_description);
			tips = getActivity().getString(R.string.setting_feedingreminder_tips);
			settingDefaultValue = AppContext.getInstance().getSystemState().isFeedingAlarmEnable;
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

		// When mView is already set from an earlier call, the kept view is reused. It must first
		// be removed from its old parent, because a view can have only one parent and adding it to
		// the new container would throw.
		if(mView!= null)
		{
			Log.e(TAG, "not null");
			// detach the reused view from its previous parent
			View parent = (View) mView.getParent(); 
            if (parent != null && parent != container) 
	            ((ViewGroup) parent).removeView(mView);   

			// Texts and visibility set at first inflation are kept; only the checked state and,
			// for alarm settings, the enabled state are refreshed.
			toggleBtn.setChecked(settingDefaultValue);
			if(settingType == SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH ||
				settingType == SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH ||
				settingType == SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE ||
				settingType == SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP)
			{
				// Alarm toggles can be changed only while AppContext reports isSppConnected; the
				// feeding switch is never disabled here.
				if(!AppContext.getInstance().getSystemState().isSppConnected)
				{
					if(toggleBtn.isEnabled())
						toggleBtn.setEnabled(false);
				}
				else
				{
					if(!toggleBtn.isEnabled())
						toggleBtn.setEnabled(true);
				}
			}
		}
		else
		{
			Log.e(TAG, "null");
			mView = inflater.inflate(R.layout.settings_second_fragment_togglebtn, container, false);
			backBtn = (Button)mView.findViewById(R.id.buttonBack);
			backBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// There is nothing to validate on this screen, so back always clears
					// settingIndex and pops the back stack.
					AppContext.getInstance().settingIndex = -1;
					FragmentManager transaction = getActivity().getSupportFragmentManager();
					transaction.popBackStack();
				}
				
			});
			
			toggleBtn = (ToggleButton)mView.findViewById(R.id.buttonStop);
			toggleBtn.setTextOff(getActivity().getString(R.string.button_text_off));
			toggleBtn.setTextOn(getActivity().getString(R.string.button_text_on));
			toggleBtn.setChecked(settingDefaultValue);
			// Uses a click listener rather than a checked-change listener, so setChecked calls
			// made by this class and by updateView do not change the setting.
			toggleBtn.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View arg0) {
					OnToggleBtnOnClicked();
				}
				
			});
	
			
			if(settingType == SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH ||
					settingType == SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH ||
					settingType == SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE ||
					settingType == SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP)
			{
				if(!AppContext.getInstance().getSystemState().isSppConnected)
				{
					if(toggleBtn.isEnabled())
						toggleBtn.setEnabled(false);
				}
				else
				{
					if(!toggleBtn.isEnabled())
						toggleBtn.setEnabled(true);
				}
			}
			
			titlebarTextView = (TextView)mView.findViewById(R.id.textTitleBar);
			titlebarTextView.setSelected(true);
			titlebarTextView.setEnabled(false);
			titleTextView = (TextView)mView.findViewById(R.id.textTitle);
			tipsTitleTextView = (TextView)mView.findViewById(R.id.textTipsTitle);
			descriptionTextView = (TextView)mView.findViewById(R.id.textDesc);
			tipsTextView = (TextView)mView.findViewById(R.id.textTipsDesc);
	
			titlebarTextView.setText(title);
			titleTextView.setText(title);
			tipsTitleTextView.setText(tipsTitle);
			descriptionTextView.setText(description);
			tipsTextView.setText(tips);
			
			// Tips stay visible only for the slow and rapid breathing alarms. The absence, wake-up
			// and feeding screens hide both tip views with INVISIBLE, which keeps their space in
			// the layout.
			switch(settingType)
			{
			case SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH:
			case SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH:
				break;
			case SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE:
			case SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP:
				tipsTitleTextView.setVisibility(View.INVISIBLE);
				tipsTextView.setVisibility(View.INVISIBLE);
				break;
			case SettingFragment.SETTINGLIST_ID_FEEDING_SWITCH:
				tipsTitleTextView.setVisibility(View.INVISIBLE);
				tipsTextView.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
		return mView;

	}
	
	
	
	/**
	 * isChecked already holds the new state, because the ToggleButton flips itself before the
	 * click listener runs. The breath, absence and wake-up alarms update SystemStatus and send the
	 * flags first, then save the preference; the feeding switch saves the preference before
	 * starting or stopping the reminder.
	 */
	protected void OnToggleBtnOnClicked() {
		boolean isChecked = toggleBtn.isChecked();
		switch(settingType)
		{
		case SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH:
			onBreathAlarmSwitch(isChecked, false);
			AppContext.getInstance().setPreferenceAbnomalAlarmSwitch(isChecked, false);
			break;
			
		case SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH:
			onBreathAlarmSwitch(isChecked, true);
			AppContext.getInstance().setPreferenceAbnomalAlarmSwitch(isChecked, true);
			break;
		case SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE:
				onAbsenseAlarmSwitch(isChecked);
				AppContext.getInstance().setPreferenceAbsenseAlarmSwitch(isChecked);
				break;
		case SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP:
				onWakeupAlarmSwitch(isChecked);
				AppContext.getInstance().setPreferenceWakeupAlarmSwitch(isChecked);
				break;
				
		case SettingFragment.SETTINGLIST_ID_FEEDING_SWITCH:
				AppContext.getInstance().setPreferenceFeedingSwitch(isChecked);
				onFeedingSwitch(isChecked);
				break;	
		default:
				break;
		}
	}
	/**
	 * Writes the new flag into the SystemStatus object, passes all four flags to
	 * sendCommandSyncAlarmType, and stores the object back. updateBabyState is called only when
	 * the absence alarm is turned on.
	 */
	private void onAbsenseAlarmSwitch(Boolean newValue) {
		
		AppContext.SystemStatus statusTemp = AppContext.getInstance().getSystemState();
		statusTemp.isAbsenseAlarmEnable = newValue;
		AppContext.getInstance().sendCommandSyncAlarmType(statusTemp.isWakeupAlarmEnable,
				statusTemp.isAbsenseAlarmEnable,
				statusTemp.isAbnomalRapidAlarmEnable, 
				statusTemp.isAbnomalSlowAlarmEnable);
		AppContext.getInstance().setSystemState(statusTemp);
		Log.d(TAG, "alarmSync not From Mat, newValue = "+ newValue);
		if(newValue == true)
			AppContext.getInstance().updateBabyState();

	}

	/**
	 * Sends newValue directly as the wake-up flag along with the other three current flags, then
	 * writes it into SystemStatus, so the command and the saved state carry the same four values.
	 */
	private void onWakeupAlarmSwitch(Boolean newValue) {
		AppContext.SystemStatus statusTemp = AppContext.getInstance().getSystemState();
		AppContext.getInstance().sendCommandSyncAlarmType(newValue,
				statusTemp.isAbsenseAlarmEnable,
				statusTemp.isAbnomalRapidAlarmEnable, 
				statusTemp.isAbnomalSlowAlarmEnable);
		statusTemp.isWakeupAlarmEnable = newValue;
		AppContext.getInstance().setSystemState(statusTemp);
	}
	/**
	 * isRapid picks which of the two breathing flags changes; the other three flags are sent with
	 * their current values.
	 */
	private void onBreathAlarmSwitch(Boolean newValue, boolean isRapid) {
		AppContext.SystemStatus statusTemp = AppContext.getInstance().getSystemState();
		if(isRapid)
		{
			statusTemp.isAbnomalRapidAlarmEnable = newValue;
		}
		else
		{
			statusTemp.isAbnomalSlowAlarmEnable = newValue;
		}
		AppContext.getInstance().sendCommandSyncAlarmType(statusTemp.isWakeupAlarmEnable,
				statusTemp.isAbsenseAlarmEnable,
				statusTemp.isAbnomalRapidAlarmEnable, 
				statusTemp.isAbnomalSlowAlarmEnable);
		AppContext.getInstance().setSystemState(statusTemp);
	}
	
	/**
	 * Only the reminder is started or stopped here; unlike the alarm handlers, no alarm flags are
	 * sent and SystemStatus is not touched.
	 */
	private void onFeedingSwitch(Boolean newValue)
	{
		if(newValue)
			AppContext.getInstance().turnOnFeedingReminder(0L);
		else
			AppContext.getInstance().turnOffFeedingReminder();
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


	/**
	 * Lets other code push a new value. It does nothing until onCreateView has created the view
	 * and toggle, and for alarm settings it repeats the enabling that depends on the connection.
	 */
	public void updateView(boolean newValue) {

		if (mView == null || toggleBtn == null) {

		} else {
			toggleBtn.setChecked(newValue);
			if(settingType == SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH ||
					settingType == SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH ||
					settingType == SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE ||
					settingType == SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP)
			{
				if(!AppContext.getInstance().getSystemState().isSppConnected)
				{
					if(toggleBtn.isEnabled())
						toggleBtn.setEnabled(false);
				}
				else
				{
					if(!toggleBtn.isEnabled())
						toggleBtn.setEnabled(true);
				}
			}
		}
	}


}
