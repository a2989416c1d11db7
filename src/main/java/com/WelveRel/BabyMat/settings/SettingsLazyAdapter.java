/*
 * Builds the rows of the settings list by position. getView matches each position to a
 * SettingFragment constant, inflates the matching row layout, takes the title from
 * SettingFragment's labels and reads the current value from the AppContext singleton's state and
 * preferences. The volume seek bar, vibrate toggle and temperature spinner report user changes by
 * sending Message objects to the Handler passed to the constructor, with what set to a
 * SettingFragment code and the new value under "VALUE" in a Bundle. Rows are never recycled, so
 * every getView call inflates a fresh view. The supplied map only sets the row count; its entries
 * are never read.
 */
package com.WelveRel.BabyMat.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.WelveRel.BabyMat.AppContext;
import com.WelveRel.BabyMat.R;
import com.WelveRel.BabyMat.SettingFragment;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * This class is Adapter for Settings ListView items.
 */
public class SettingsLazyAdapter extends BaseAdapter {
	private Activity parentActivity = null;
	/**
	 * Static, so every adapter instance shares one inflater, and each constructor replaces it with
	 * one from its own activity.
	 */
	private static LayoutInflater inflater = null;
	
	private static final String TAG = "LazyAdapter";
	/**
	 * Only its size is used, in getCount; a null map passed to the constructor leaves this null,
	 * which gives zero rows.
	 */
	HashMap<String, Integer> listData = null;
	
	Resources r = null;
	private Handler msgHandler = null;
	
	/**
	 * These widget fields keep the most recently built instance of their row and are overwritten
	 * each time that row is inflated again.
	 */
	private ToggleButton monitorBtn = null;
	private ToggleButton vibrateBtn = null;

	private Spinner tempratureSpinner = null;
	private ArrayAdapter<CharSequence> temperatureFormatListAdapter = null;

	private SeekBar alarmVolume = null;
	
	private String strOn = "";
	private String strOff = "";
	/**
	 * Kept as a field, not a local, so a position that matches no case returns the row built by
	 * the previous call, or null if no row has been built yet.
	 */
	private View vi = null;

	public SettingsLazyAdapter(Activity a, Handler handler,
			HashMap<String, Integer> data) {
		// Must be set before loadLocalizedStrings runs, because that method reads strings through
		// this activity.
		parentActivity = a;

		loadLocalizedStrings();
		
		r = parentActivity.getResources();
		msgHandler = handler;
		inflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (data != null) {
			this.listData = data;
		}
	}

	/**
	 * With a null map there are no rows. Otherwise the count is the number of map entries, which
	 * must cover the position constants handled in getView.
	 */
	public int getCount() {
		return listData != null ? listData.size() : 0;
	}

	public Object getItem(int position) {
		// The position itself is returned, boxed as an Integer, because rows are built from
		// position constants rather than from stored items.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}



	/**
	 * convertView is ignored and each row is inflated with a null root, so layout parameters come
	 * only from the list's defaults. Each case sets vi, and the switch falls through to returning
	 * it.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		switch (position) {
		case SettingFragment.SETTINGLIST_ID_INSTRUCTIONS:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView instTitle = (TextView) vi.findViewById(R.id.title);
			instTitle.setText(SettingFragment.SETTINGLIST_INSTRUCTIONS);
			instTitle.setSelected(true);

			break;
			//  ----------------------------------------
			// GROUP 1 - Settings for Monitor
			// Monitoring 
			// Vibrate 
			// Alarm Sound
		case SettingFragment.SETTINGLIST_ID_GROUP_MONITOR:
			vi = inflater.inflate(R.layout.settings_list_row_divider, null);
			TextView title1 = (TextView) vi.findViewById(R.id.title);
			title1.setText(SettingFragment.SETTINGLIST_GROUP_MONITOR);
			title1.setSelected(true);

			break;		
			
		case SettingFragment.SETTINGLIST_ID_MONITOR_MONITOR:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView title = (TextView) vi.findViewById(R.id.title);
			title.setText(SettingFragment.SETTINGLIST_MONITOR_MONITOR);
			title.setSelected(true);
			// Shows yes or no from the SPP connection flag as read at build time. The text only
			// changes when the list is redrawn.
			TextView disconnectMonitor = (TextView) vi.findViewById(R.id.value);
			
			// Update Monitoring On/Off value
			if (AppContext.getInstance().getSystemState().isSppConnected) {
				disconnectMonitor.setText(R.string.button_text_yes);				
			} else {
				disconnectMonitor.setText(R.string.button_text_no);
			}
					
			break;
			
		case SettingFragment.SETTINGLIST_ID_MONITOR_VOLUME:
			vi = inflater.inflate(R.layout.settings_list_row_volumebar, null);

			alarmVolume = (SeekBar) vi.findViewById(R.id.seekbar);
			// The bar runs from 0 to 10. The stored preference is scaled by 10 and truncated by
			// the int cast, so 0.7 gives 7 and 0.75 also gives 7. A result outside 0..10 leaves
			// the progress as inflated.
			alarmVolume.setMax(10);
			int value = (int) ( 10 * AppContext.getInstance().getPreferenceSoundValue());
			if (value >= 0 && value <= alarmVolume.getMax() ) {
					alarmVolume.setProgress(value);
			}
			alarmVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
														
			    // Acts only when the finger is released, not on each progress step. It sends the
			    // change message first and then stores the raw 0..10 progress through AppContext.
			    public void onStopTrackingTouch(SeekBar arg0) {
					Log.d(TAG,"alarmVolume onStopTrackingTouch "+arg0.getProgress());
					OnAlarmValumeChanged(arg0.getProgress());
					AppContext.getInstance().setPreferenceSoundValue(arg0.getProgress());
			    }
			 
			    public void onStartTrackingTouch(SeekBar arg0) {
			    }	
			    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				}
			    
			});

			break;
			
		case SettingFragment.SETTINGLIST_ID_MONITOR_VIBRATE:
			vi = inflater.inflate(R.layout.settings_list_row_togglebtn, null);
			TextView vibTitle = (TextView) vi.findViewById(R.id.title);
			vibTitle.setText(SettingFragment.SETTINGLIST_MONITOR_VIBRATE);
			vibTitle.setSelected(true);

			vibrateBtn = (ToggleButton) vi.findViewById(R.id.buttonStop);
			vibrateBtn.setTextOff(parentActivity
					.getString(R.string.button_text_off));
			vibrateBtn.setTextOn(parentActivity
					.getString(R.string.button_text_on));
			// The toggle is on for every alarm type except ALARMTYPE_SOUND.
			vibrateBtn.setChecked((AppContext.getInstance().getSystemState().alarmType == AppContext.SystemStatus.ALARMTYPE_SOUND?false:true));

		
			// The listener is attached after setChecked, so setting the initial state does not
			// send a vibrate message. Only later user toggles reach onVibrateBtnClicked.
			vibrateBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
					Log.i(TAG, "getView() vibrateBtn OnClickListener");
					onVibrateBtnClicked(isChecked);
				}
			});
			break;
			
		case SettingFragment.SETTINGLIST_ID_GROUP_BABYINFO:
			vi = inflater.inflate(R.layout.settings_list_row_divider, null);
			TextView title2 = (TextView) vi.findViewById(R.id.title);
			title2.setText(SettingFragment.SETTINGLIST_GROUP_BABYINFO);
			title2.setSelected(true);

			break;
			
		case SettingFragment.SETTINGLIST_ID_BABYINFO_NAME:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView babyName = (TextView) vi.findViewById(R.id.title);
			babyName.setText(SettingFragment.SETTINGLIST_BABYINFO_NAME);
			babyName.setSelected(true);
			TextView babyNameTv = (TextView) vi.findViewById(R.id.value);
			babyNameTv.setText(AppContext.getInstance().getBabyInfoName());
			
			break;
			
		case SettingFragment.SETTINGLIST_ID_BABYINFO_BIRTHDAY:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView babyBirthday = (TextView) vi.findViewById(R.id.title);
			babyBirthday.setText(SettingFragment.SETTINGLIST_BABYINFO_BIRTHDAY);
			babyBirthday.setSelected(true);
			// Month names come from the default locale. When no birthday is stored, the value text
			// stays empty.
			SimpleDateFormat dateformatDaily = new SimpleDateFormat("MMM dd,yyyy");
			String dateStr = "";
			if (AppContext.getInstance().getBabyInfoBirthday() != null) {
				dateStr = dateformatDaily.format(AppContext.getInstance().getBabyInfoBirthday().getTime());
			}
			TextView babyBirthdayTv = (TextView) vi.findViewById(R.id.value);
			babyBirthdayTv.setText(dateStr);
			
			break;
			// ----------------------------------------
			// GROUP 3 - Configure Alert Conditions
			// Abnormal Slow Breath Check/On/Off 
			// Abnormal Rapid Breath Check/On/Off 
			// Absense Breath Check/On/Off 
			// Wake-up Time Check/On/Off Hour Minute 
		case SettingFragment.SETTINGLIST_ID_GROUP_ALERT:
			vi = inflater.inflate(R.layout.settings_list_row_divider, null);
			TextView title3 = (TextView) vi.findViewById(R.id.title);
			title3.setText(SettingFragment.SETTINGLIST_GROUP_ALERT);
			title3.setSelected(true);
			
			break;
			
		case SettingFragment.SETTINGLIST_ID_ALERT_SLOWBREATH:
			// Older mats of these models get an empty row instead
			if (AppContext.getInstance().getMatBluetoothVersion() >= AppContext.MATVERSION_OLD
					|| (!AppContext.MAT_BLUETOOTH_NAME.equals("SmartBabyMat") &&
							!AppContext.MAT_BLUETOOTH_NAME.equals("iSNOOZE") &&
							!AppContext.MAT_BLUETOOTH_NAME.equals(""))) {
				vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
				TextView slowBreathAlert = (TextView) vi.findViewById(R.id.title);
				slowBreathAlert.setText(SettingFragment.SETTINGLIST_ALERT_SLOWBREATH);
				slowBreathAlert.setSelected(true);
				TextView slowBreathTv = (TextView) vi.findViewById(R.id.value);
				// Shows the localized on or off text loaded in the constructor, so the current
				// state is read only when the row is built.
				slowBreathTv.setText((AppContext.getInstance().getSystemState().isAbnomalSlowAlarmEnable ? strOn : strOff));
			} else {
				vi = inflater.inflate(R.layout.settings_list_empty_row, null);
			}
			break;
			
		case SettingFragment.SETTINGLIST_ID_ALERT_RAPIDREATH:
			// Older mats of these models get an empty row instead
			if (AppContext.getInstance().getMatBluetoothVersion() >= AppContext.MATVERSION_OLD
					|| (!AppContext.MAT_BLUETOOTH_NAME.equals("SmartBabyMat") &&
							!AppContext.MAT_BLUETOOTH_NAME.equals("iSNOOZE") &&
							!AppContext.MAT_BLUETOOTH_NAME.equals(""))) {
				vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
				TextView rapidBreathAlert = (TextView) vi.findViewById(R.id.title);
				rapidBreathAlert.setText(SettingFragment.SETTINGLIST_ALERT_RAPIDREATH);
				rapidBreathAlert.setSelected(true);
				TextView rapidBreathTv = (TextView) vi.findViewById(R.id.value);
				rapidBreathTv.setText((AppContext.getInstance().getSystemState().isAbnomalRapidAlarmEnable ? strOn : strOff));
			} else {
				vi = inflater.inflate(R.layout.settings_list_empty_row, null);
			}
			break;
			
		case SettingFragment.SETTINGLIST_ID_ALERT_ABSENCE:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView absenceAlert = (TextView) vi.findViewById(R.id.title);
			absenceAlert.setText(SettingFragment.SETTINGLIST_ALERT_ABSENCE);
			absenceAlert.setSelected(true);
			TextView absenceTv = (TextView) vi.findViewById(R.id.value);
			absenceTv.setText((AppContext.getInstance().getSystemState().isAbsenseAlarmEnable ? strOn : strOff));
			break;
		
		case SettingFragment.SETTINGLIST_ID_ALERT_WAKEUP:
			// Wake-up Time
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView wakeupAlert = (TextView) vi.findViewById(R.id.title);
			wakeupAlert.setText(SettingFragment.SETTINGLIST_ALERT_WAKEUP);
			wakeupAlert.setSelected(true);
			TextView wakeupTv = (TextView) vi.findViewById(R.id.value);
			wakeupTv.setText((AppContext.getInstance().getSystemState().isWakeupAlarmEnable ? strOn : strOff));
			
			break;
		case SettingFragment.SETTINGLIST_ID_GROUP_WELVEREL:
			vi = inflater.inflate(R.layout.settings_list_row_divider, null);
			TextView titleMat = (TextView) vi.findViewById(R.id.title);

			titleMat.setText(SettingFragment.SETTINGLIST_GROUP_WELVEREL);
			titleMat.setSelected(true);
			
			break;
			
		case SettingFragment.SETTINGLIST_ID_WELVEREL_VOLUME:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);

			TextView matVolumeTitle = (TextView) vi.findViewById(R.id.title);
			matVolumeTitle.setText(SettingFragment.SETTINGLIST_WELVEREL_VOLUME);
			matVolumeTitle.setSelected(true);

			break;
			
		case SettingFragment.SETTINGLIST_ID_WELVEREL_SENSITIVITY:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);

			TextView matSensitivityTitle = (TextView) vi.findViewById(R.id.title);
			matSensitivityTitle.setText(SettingFragment.SETTINGLIST_WELVEREL_SENSITIVITY);
			matSensitivityTitle.setSelected(true);

			break;
			
		case SettingFragment.SETTINGLIST_ID_WELVEREL_TEMPERATURE:
			vi = inflater.inflate(R.layout.settings_list_row_spinner, null);

			TextView matTemperatureTitle = (TextView) vi.findViewById(R.id.title);
			matTemperatureTitle.setText(SettingFragment.SETTINGLIST_WELVEREL_TEMPERATURE);
			matTemperatureTitle.setSelected(true);

			tempratureSpinner = (Spinner) vi.findViewById(R.id.spinner);

			// The displayed labels come from temperature_format_array. The stored numeric codes
			// come from var_temperature_format_array_value, which is matched to it by index.
			temperatureFormatListAdapter = ArrayAdapter.createFromResource(
					parent.getContext(), R.array.temperature_format_array,
					android.R.layout.simple_spinner_item);

			temperatureFormatListAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			tempratureSpinner.setAdapter(temperatureFormatListAdapter);
            tempratureSpinner.setOnItemSelectedListener(new OnTemperatureFormatItemSelectedListener());
            
			// Maps the stored format code to a spinner index by parsing each value entry. If the
			// entries are "0" and "1" and the stored code is 1, position 1 is selected. When
			// nothing matches, position 0 is used. A non-numeric entry makes parseInt throw.
			String[] temperatureFormatValArray = parent.getResources().getStringArray(R.array.var_temperature_format_array_value);
			
			int temperatureVale = AppContext.getInstance().getSystemState().temperatureFormat;
			int temperaturePosition = 0;
			
			if (temperatureFormatValArray != null) {
				for (int i = 0; i < temperatureFormatValArray.length; i++) {
					if (temperatureVale == Integer.parseInt(temperatureFormatValArray[i])) {
						temperaturePosition = i;
						break;
					}
				}
			}
			
			tempratureSpinner.setSelection(temperaturePosition);
			
			break;

		case SettingFragment.SETTINGLIST_ID_GROUP_FEEDING:
			vi = inflater.inflate(R.layout.settings_list_row_divider, null);
			TextView titleFeeding = (TextView) vi.findViewById(R.id.title);
			titleFeeding.setText(SettingFragment.SETTINGLIST_GROUP_FEEDING);
			titleFeeding.setSelected(true);
			
			break;
		case SettingFragment.SETTINGLIST_ID_FEEDING_SWITCH:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView feedingSwitch = (TextView) vi.findViewById(R.id.title);
			feedingSwitch.setText(SettingFragment.SETTINGLIST_FEEDING_SWITCH);
			feedingSwitch.setSelected(true);
			
			break;
		case SettingFragment.SETTINGLIST_ID_FEEDING_INTERVAL:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView Feedinterval = (TextView) vi.findViewById(R.id.title);
			Feedinterval.setText(SettingFragment.SETTINGLIST_FEEDING_INTERVAL);
			Feedinterval.setSelected(true);
			
			break;
		
		case SettingFragment.SETTINGLIST_ID_GROUP_GENERAL:
			vi = inflater.inflate(R.layout.settings_list_row_divider, null);
			TextView title5 = (TextView) vi.findViewById(R.id.title);
			title5.setText(SettingFragment.SETTINGLIST_GROUP_GENERAL);
			title5.setSelected(true);
			
			break;
		case SettingFragment.SETTINGLIST_ID_GENERAL_DAYTIME:
			// Day time interval
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);
			TextView daytimeSetting = (TextView) vi.findViewById(R.id.title);
			daytimeSetting.setText(SettingFragment.SETTINGLIST_GENERAL_DAYTIME);
			daytimeSetting.setSelected(true);
			TextView dayTimeSettingTv = (TextView) vi.findViewById(R.id.value);
			
			
			// Both values are minutes since midnight, shown in 12-hour form. For example, 420
			// becomes 7 h and 0 min, giving "07:00" with the AM text, and 1230 becomes 20 h, 20 %
			// 12 = 8 and 30 min, giving "08:30" with the PM text.
			int dayStart = AppContext.getInstance().getPreferenceDaytimeStartMins();
			int dayEnd = AppContext.getInstance().getPreferenceDaytimeEndMins();
			
			String startHour = String.format("%02d", ((dayStart / 60) % 12));
			String startMin = String.format("%02d", (dayStart % 60));
			String startZ =  (dayStart / 60) >= 12 ? (String) parentActivity.getText(R.string.historyview_pm) : (String) parentActivity.getText(R.string.historyview_am);
			
			String endHour = String.format("%02d", ((dayEnd / 60) % 12));
			String endMin = String.format("%02d", (dayEnd % 60));
			String endZ =  (dayEnd / 60) >= 12 ? (String) parentActivity.getText(R.string.historyview_pm) : (String) parentActivity.getText(R.string.historyview_am);

			// Hour 0 in the 12-hour form means 12. So 0 minutes shows as "12:00" AM and 720
			// minutes shows as "12:00" PM.
			if (startHour.equals("00")) {
				startHour = "12";
			}
			
			if (endHour.equals("00")) {
				endHour = "12";
			}
			
			String displayValue = startHour + ":" + startMin + startZ
					+ "~" + endHour + ":" + endMin + endZ;
			
			dayTimeSettingTv.setText(displayValue);

			break;
		
		case SettingFragment.SETTINGLIST_ID_GENERAL_FACTORYRESET:
			vi = inflater.inflate(R.layout.settings_list_row_navigate, null);

			TextView factoryTitle = (TextView) vi.findViewById(R.id.title);
			factoryTitle.setText(SettingFragment.SETTINGLIST_GENERAL_FACTORYRESET);
			factoryTitle.setSelected(true);

			break;
			
		case SettingFragment.SETTINGLIST_ID_GENERAL_VERSION:
			vi = inflater.inflate(R.layout.settings_list_row_text, null);
			
			TextView versionTitle = (TextView) vi.findViewById(R.id.title);
			versionTitle.setText(SettingFragment.SETTINGLIST_GENERAL_VERSION);
			versionTitle.setSelected(true);

			TextView tv = (TextView) vi.findViewById(R.id.version);
			String versionName = "";
	        // If the package lookup fails, the stack trace is printed and the row shows the
	        // version label with an empty version.
	        try {
	        	versionName = parentActivity.getPackageManager().getPackageInfo(
	        					parentActivity.getPackageName(), 0).versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }

	        tv.setText( (CharSequence) parentActivity.getText(R.string.version) + versionName);
	        
	        // On a View, setting a click listener, even null, also makes the view clickable, so
	        // this row takes its own taps and does not pass them to the list's item click
	        // handling.
	        vi.setOnClickListener(null);
	       
			break;
		}
		return vi;
	}

	private void onMonitorClicked() {
		if (msgHandler != null) {
			Message message = new Message();
			message.what = SettingFragment.SETTINGLIST_CLICKED_MONITOR;
			msgHandler.sendMessage(message);
		}
	}
	
	/**
	 * Sends SETTINGLIST_CLICKED_VIBRATE with the new checked state as a boolean under "VALUE".
	 * With no handler the change is dropped silently.
	 */
	private void onVibrateBtnClicked(boolean isOn) {
		if (msgHandler != null) {
			Message message = new Message();
			message.what = SettingFragment.SETTINGLIST_CLICKED_VIBRATE;
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("VALUE", isOn);
			message.setData(bundle);
			
			msgHandler.sendMessage(message);
		}
	}
	/**
	 * Sends SETTINGLIST_CHANGED_VOLUME with the seek bar progress (0..10) as an int under "VALUE".
	 * Like the other senders, it does nothing when no handler was given.
	 */
	private void OnAlarmValumeChanged(int progress) {
		if (msgHandler != null) {
			Message message = new Message();
			message.what = SettingFragment.SETTINGLIST_CHANGED_VOLUME;
			
			Bundle bundle = new Bundle();
			bundle.putInt("VALUE", progress);
			message.setData(bundle);
			
			msgHandler.sendMessage(message);
		}
	}
	
	/**
	 * The on/off texts are cached once for the breath, absence and wake-up rows. A change in
	 * language after construction only shows once a new adapter is built.
	 */
	private void loadLocalizedStrings() {
		strOn = (String) parentActivity.getText(R.string.button_text_on);
		strOff = (String) parentActivity.getText(R.string.button_text_off);
	}
	
	
	/**
	 * An inner, non-static class, so it sends through the enclosing adapter's msgHandler.
	 */
	private class OnTemperatureFormatItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		/**
		 * Sends the spinner index, not the format code, under "VALUE". The receiver has to map it
		 * through the same value array to get the code that is stored in temperatureFormat.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (msgHandler != null) {
				Message message = new Message();
				message.what = SettingFragment.SETTINGLIST_CHANGED_TEMPERATURE;
				
				Bundle bundle = new Bundle();
				bundle.putInt("VALUE", pos);
				message.setData(bundle);
				
				msgHandler.sendMessage(message);
			}
		}

		/**
		 * When the selection is cleared, nothing is sent, so the last reported format stays in
		 * effect.
		 */
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}	
}
