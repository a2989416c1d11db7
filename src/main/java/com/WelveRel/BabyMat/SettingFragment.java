/*
 * Builds the settings screen, which is a list of labelled rows, each keyed to a numeric setting
 * ID, and moves from a row to a detail fragment that replaces the shared fragment container. A row
 * click stores its position in AppContext.settingIndex and goes through goSubSetting to an
 * On*Click method. That method creates the matching detail fragment on first use, caches it and
 * shows it. onResume replays the stored index, so the last opened detail page is shown again.
 * Values the list adapter reports arrive as Handler messages. System status is read from
 * AppContext, compared with stored preferences and pushed into any cached detail fragments, which
 * the navigation methods, the status sync and the factory-reset handler all share.
 */
package com.WelveRel.BabyMat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.WelveRel.BabyMat.settings.SettingsLazyAdapter;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.HashMap;

/**
 * Receives device notifications through the BabymatCommandReceiver callbacks; only
 * OnUpdateSystemStatus does any work, and the other two have empty bodies.
 */
public class SettingFragment extends SherlockFragment implements BabymatCommandReceiver
{
	private static final String TAG = "SettingFragment";
	
	/**
	 * Layout inflated once in onCreateView and kept for the fragment's lifetime, so later
	 * onCreateView calls hand back this same view instead of inflating again.
	 */
	View mView = null;	
	/**
	 * Message codes the list adapter posts to listAdapterHandler in msg.what; every case except
	 * SETTINGLIST_CLICKED_MONITOR reads its argument from the message data under the key "VALUE".
	 */
	static public final int SETTINGLIST_CLICKED_MONITOR	 = 1;
	static public final int SETTINGLIST_CLICKED_VIBRATE  = 2;
	static public final int SETTINGLIST_CHANGED_VOLUME   = 4;
	static public final int SETTINGLIST_CHANGED_TEMPERATURE		= 5;
	
	/**
	 * Setting IDs numbered 0 to 23 in list order; onItemClick uses the clicked position directly
	 * as one of these IDs, so the row at position n opens the case for ID n, and a gap or
	 * reordering here changes which page a row opens.
	 */
	static public final int SETTINGLIST_ID_INSTRUCTIONS = 0;		//Setting_instruction
	
	static public final int SETTINGLIST_ID_GROUP_MONITOR = 1;		//Setting_group_monitor
	static public final int SETTINGLIST_ID_MONITOR_MONITOR = 2;		
	static public final int SETTINGLIST_ID_MONITOR_VOLUME = 3;		
	static public final int SETTINGLIST_ID_MONITOR_VIBRATE = 4;		
	
	static public final int SETTINGLIST_ID_GROUP_BABYINFO = 5;		//Setting_group_babyinfo
	static public final int SETTINGLIST_ID_BABYINFO_NAME = 6;		
	static public final int SETTINGLIST_ID_BABYINFO_BIRTHDAY = 7;
	
	static public final int SETTINGLIST_ID_GROUP_ALERT = 8;					//Setting_group_alert
	static public final int SETTINGLIST_ID_ALERT_SLOWBREATH = 9;		
	static public final int SETTINGLIST_ID_ALERT_RAPIDREATH = 10;		
	static public final int SETTINGLIST_ID_ALERT_ABSENCE = 11;		
	static public final int SETTINGLIST_ID_ALERT_WAKEUP = 12;		
	
	static public final int SETTINGLIST_ID_GROUP_WELVEREL = 13;				//Setting_group_welverel
	static public final int SETTINGLIST_ID_WELVEREL_VOLUME = 14;		
	static public final int SETTINGLIST_ID_WELVEREL_SENSITIVITY = 15;		
	static public final int SETTINGLIST_ID_WELVEREL_TEMPERATURE = 16;		
	
	static public final int SETTINGLIST_ID_GROUP_FEEDING = 17;				//Setting_group_feeding
	static public final int SETTINGLIST_ID_FEEDING_SWITCH = 18;			
	static public final int SETTINGLIST_ID_FEEDING_INTERVAL = 19;		
	
	static public final int SETTINGLIST_ID_GROUP_GENERAL = 20;				//Setting_group_general
	static public final int SETTINGLIST_ID_GENERAL_DAYTIME = 21;			
	static public final int SETTINGLIST_ID_GENERAL_FACTORYRESET = 22;			
	static public final int SETTINGLIST_ID_GENERAL_VERSION = 23;			
	
	
	/**
	 * Row labels, filled from string resources by loadStrings on each onCreate; being static, they
	 * are shared by every instance and hold the text of the most recent load.
	 */
	static public String SETTINGLIST_INSTRUCTIONS;				//Setting_instruction
	
	static public String SETTINGLIST_GROUP_MONITOR;				//Setting_group_monitor
	static public String SETTINGLIST_MONITOR_MONITOR;		
	static public String SETTINGLIST_MONITOR_VOLUME;		
	static public String SETTINGLIST_MONITOR_VIBRATE;
	
	static public String SETTINGLIST_GROUP_BABYINFO;			//Setting_group_babyinfo
	static public String SETTINGLIST_BABYINFO_NAME;		
	static public String SETTINGLIST_BABYINFO_BIRTHDAY;		
		
	static public String SETTINGLIST_GROUP_ALERT;				//Setting_group_alert
	static public String SETTINGLIST_ALERT_SLOWBREATH;		
	static public String SETTINGLIST_ALERT_RAPIDREATH;		
	static public String SETTINGLIST_ALERT_ABSENCE;		
	static public String SETTINGLIST_ALERT_WAKEUP;		
	
	static public String SETTINGLIST_GROUP_WELVEREL;		//Setting_group_welverel
	static public String SETTINGLIST_WELVEREL_VOLUME;		
	static public String SETTINGLIST_WELVEREL_SENSITIVITY;		
	static public String SETTINGLIST_WELVEREL_TEMPERATURE;		
	
	static public String SETTINGLIST_GROUP_FEEDING;			//Setting_group_feeding
	static public String SETTINGLIST_FEEDING_SWITCH;		
	static public String SETTINGLIST_FEEDING_INTERVAL;		
	
	static public String SETTINGLIST_GROUP_GENERAL;			//Setting_group_general
	static public String SETTINGLIST_GENERAL_DAYTIME;		
	static public String SETTINGLIST_GENERAL_FACTORYRESET;		
	static public String SETTINGLIST_GENERAL_VERSION;		
	
	ToggleButton monitorBtn = null;														
	
	/**
	 * List of setting rows; it stays null until onCreateView runs, and updateSystemStatus checks
	 * for that before syncing anything.
	 */
	ListView settingsList ;
	SettingsLazyAdapter settingsAdapter;
	/**
	 * Maps each label string to its setting ID and is handed to SettingsLazyAdapter; its keys are
	 * the label strings, so it can only be built after loadStrings has run.
	 */
	HashMap<String, Integer> settingsData = null; 
	
	/**
	 * Detail pages created on first use by the matching On*Click method and reused on later
	 * visits; a non-null field is also what lets updateSystemStatus push new values into a page
	 * that has been opened before.
	 */
	private SettingDetailsInstructionFragment instructionFragment = null;
	
	private SettingDetailsButtonFragment disconnectMonitorFragment = null;
	
	private SettingDetailsEditBoxFragment babyInfoNameFragment = null;
	private SettingDetailsTimePickerFragment babyInfoBirthdayFragment = null;
	private SettingDetails2TimePickerFragment dayTimeSettingFragment = null;

    private SettingDetailsToggleBtnFragment slowBreathAlertFragment = null;
    private SettingDetailsToggleBtnFragment rapidBreathAlertFragment = null;
	private SettingDetailsToggleBtnFragment absenceAlertFragment = null;
	private SettingDetailsToggleBtnFragment wakeupAlertFragment = null;
	
	private SettingDetailsToggleBtnFragment feedingReminderFragment = null;
	
	private SettingDetailsSpinnerFragment matVolumeFragment = null;
	private SettingDetailsSpinnerFragment matSensitivityFragment = null;
	private SettingDetailsSpinnerFragment temperatureFragment = null;
	private SettingDetailsSpinnerFragment feedingIntervalFragment = null;
	
	private SettingDetailsButtonFragment factoryResetFragment = null;

 
	/**
	 * Loads the labels before building settingsData because the map is keyed by them; built
	 * earlier, the keys would be null or labels left over from a previous load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		loadStrings();
		
		// Filled only while still null, so the map is built once per fragment instance.
		if (settingsData == null)
		{
			settingsData = new HashMap<String, Integer>(); 		
			settingsData.put(SETTINGLIST_INSTRUCTIONS , SETTINGLIST_ID_INSTRUCTIONS );			//Setting_instruction
			
			settingsData.put(SETTINGLIST_GROUP_MONITOR , SETTINGLIST_ID_GROUP_MONITOR );			//Setting_group_monitor
			settingsData.put(SETTINGLIST_MONITOR_MONITOR , SETTINGLIST_ID_MONITOR_MONITOR  );		
			settingsData.put(SETTINGLIST_MONITOR_VOLUME , SETTINGLIST_ID_MONITOR_VOLUME );		
			settingsData.put(SETTINGLIST_MONITOR_VIBRATE , SETTINGLIST_ID_MONITOR_VIBRATE  );		
			
			settingsData.put(SETTINGLIST_GROUP_BABYINFO , SETTINGLIST_ID_GROUP_BABYINFO );			//Setting_group_babyinfo
			settingsData.put(SETTINGLIST_BABYINFO_NAME , SETTINGLIST_ID_BABYINFO_NAME  );		
			settingsData.put(SETTINGLIST_BABYINFO_BIRTHDAY , SETTINGLIST_ID_BABYINFO_BIRTHDAY );		
				
			settingsData.put(SETTINGLIST_GROUP_ALERT , SETTINGLIST_ID_GROUP_ALERT );		//Setting_group_alert
			settingsData.put(SETTINGLIST_ALERT_SLOWBREATH , SETTINGLIST_ID_ALERT_SLOWBREATH  );		
			settingsData.put(SETTINGLIST_ALERT_RAPIDREATH , SETTINGLIST_ID_ALERT_RAPIDREATH  );		
			settingsData.put(SETTINGLIST_ALERT_ABSENCE , SETTINGLIST_ID_ALERT_ABSENCE  );		
			settingsData.put(SETTINGLIST_ALERT_WAKEUP , SETTINGLIST_ID_ALERT_WAKEUP  );		
			
			settingsData.put(SETTINGLIST_GROUP_WELVEREL  , SETTINGLIST_ID_GROUP_WELVEREL );					//Setting_group_welverel
			settingsData.put(SETTINGLIST_WELVEREL_VOLUME , SETTINGLIST_ID_WELVEREL_VOLUME  );		
			settingsData.put(SETTINGLIST_WELVEREL_SENSITIVITY , SETTINGLIST_ID_WELVEREL_SENSITIVITY  );		
			settingsData.put(SETTINGLIST_WELVEREL_TEMPERATURE , SETTINGLIST_ID_WELVEREL_TEMPERATURE  );		
			
			settingsData.put(SETTINGLIST_GROUP_FEEDING , SETTINGLIST_ID_GROUP_FEEDING );					//Setting_group_feeding
			settingsData.put(SETTINGLIST_FEEDING_SWITCH , SETTINGLIST_ID_FEEDING_SWITCH  );		
			settingsData.put(SETTINGLIST_FEEDING_INTERVAL , SETTINGLIST_ID_FEEDING_INTERVAL  );		
			
			settingsData.put(SETTINGLIST_GROUP_GENERAL , SETTINGLIST_ID_GROUP_GENERAL  );						//Setting_group_general
			settingsData.put(SETTINGLIST_GENERAL_DAYTIME , SETTINGLIST_ID_GENERAL_DAYTIME  );		
			settingsData.put(SETTINGLIST_GENERAL_FACTORYRESET , SETTINGLIST_ID_GENERAL_FACTORYRESET  );		
			settingsData.put(SETTINGLIST_GENERAL_VERSION , SETTINGLIST_ID_GENERAL_VERSION  );		
		}		
	}
	
	/**
	 * Reads every label through getActivity(), so it needs the fragment to be attached to its
	 * activity, which is the case during onCreate.
	 */
	private void loadStrings() {	
		SETTINGLIST_INSTRUCTIONS						= getActivity().getString(R.string.setting_list_instruction);
		SETTINGLIST_GROUP_BABYINFO  					= getActivity().getString(R.string.setting_list_group_babyinfo);
		SETTINGLIST_BABYINFO_NAME  						= getActivity().getString(R.string.setting_list_babyinfo_name);
		SETTINGLIST_BABYINFO_BIRTHDAY 					= getActivity().getString(R.string.setting_list_babyinfo_birthday);
		
		SETTINGLIST_GROUP_MONITOR 						= getActivity().getString(R.string.setting_list_group_monitor);
		SETTINGLIST_MONITOR_MONITOR  					= getActivity().getString(R.string.setting_list_monitor_monitor );
		SETTINGLIST_MONITOR_VOLUME  					= getActivity().getString(R.string.setting_list_monitor_volume );
		SETTINGLIST_MONITOR_VIBRATE 					= getActivity().getString(R.string.setting_list_monitor_vibrate);
		
		SETTINGLIST_GROUP_ALERT	 						= getActivity().getString(R.string.setting_list_group_alert);
		SETTINGLIST_ALERT_SLOWBREATH  					= getActivity().getString(R.string.setting_list_alert_slowbreath);
		SETTINGLIST_ALERT_RAPIDREATH 					= getActivity().getString(R.string.setting_list_alert_rapidbreath);
		SETTINGLIST_ALERT_ABSENCE 						= getActivity().getString(R.string.setting_list_alert_absence);
		SETTINGLIST_ALERT_WAKEUP 						= getActivity().getString(R.string.setting_list_alert_wakeup);
		
		SETTINGLIST_GROUP_WELVEREL		 				= getActivity().getString(R.string.setting_list_group_welverel);
		SETTINGLIST_WELVEREL_VOLUME  					= getActivity().getString(R.string.setting_list_welverel_volume);
		SETTINGLIST_WELVEREL_SENSITIVITY  				= getActivity().getString(R.string.setting_list_welverel_sensitivity);
		SETTINGLIST_WELVEREL_TEMPERATURE 				= getActivity().getString(R.string.setting_list_welverel_temperature);
		
		SETTINGLIST_GROUP_FEEDING 						= getActivity().getString(R.string.setting_list_group_feeding);
		SETTINGLIST_FEEDING_SWITCH  					= getActivity().getString(R.string.setting_list_feeding_switch);
		SETTINGLIST_FEEDING_INTERVAL  					= getActivity().getString(R.string.setting_list_feeding_interval);
		
		SETTINGLIST_GROUP_GENERAL 						= getActivity().getString(R.string.setting_list_group_general);
		SETTINGLIST_GENERAL_DAYTIME  					= getActivity().getString(R.string.setting_list_general_daytime);
		SETTINGLIST_GENERAL_FACTORYRESET  				= getActivity().getString(R.string.setting_list_general_factoryreset);
		SETTINGLIST_GENERAL_VERSION  					= getActivity().getString(R.string.setting_list_general_version);						
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Gives back the same view hierarchy on every call: the first call inflates the layout and
	 * wires up the list, and later calls detach the saved view from any old parent and return it,
	 * keeping the adapter and listener set the first time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        if (mView != null) {
            // if we've previously inflated our layout, then just return that.
            View parent = (View)mView.getParent();
            // A view can have only one parent, so it is taken out of its previous container before
            // the framework adds it to the new one, which would otherwise throw.
            if (parent != null && parent != container) {
                // we've changed containers, so remove ourselves from whatever
                // parent we had before.
                ((ViewGroup)parent).removeView(mView);
            }
            return mView;
        } else {
            // attachToRoot is false because the framework itself adds the returned view to the
            // container.
            mView = inflater.inflate(
                    R.layout.settings_main_fragment, container, false);						
        }        
        
        settingsList = (ListView) mView.findViewById(R.id.settings_moniter); 
        // The adapter receives listAdapterHandler so it can post the SETTINGLIST_* codes back to
        // this fragment, and settingsData for the labels and their IDs.
        settingsAdapter = new SettingsLazyAdapter(getActivity(), listAdapterHandler,settingsData);       
        settingsList.setAdapter(settingsAdapter);    
        // Row clicks go through SettingsListItemClickEvent, which turns the position into a
        // setting ID and navigates.
        settingsList.setOnItemClickListener(new SettingsListItemClickEvent());        
        return mView;        
	}


    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        	
        // initViews has an empty body, so onStart adds nothing beyond logging and the superclass
        // call.
        initViews();

    }

    @Override
    public void onResume() {   	
        Log.i(TAG, "onResume");        
        
        // An index other than -1 re-runs the navigation of the last clicked row, so coming back to
        // this fragment reopens that detail page; -1 is treated as no selection.
        if(AppContext.getInstance().settingIndex != -1)
        {
        	goSubSetting(AppContext.getInstance().settingIndex);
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
    
    private void initViews()
    {
    	
    }
  
	@Override
	public void OnUpdateBabyBreath() {
	}
	
	/**
	 * Device status changes are synced into the preferences and the visible list.
	 */
	@Override
	public void OnUpdateSystemStatus() {
		updateSystemStatus();
	}
	@Override
	public void OnUpdateBabyStatus() {
		
	}
	/**
	 * Compares each alarm switch and the mat volume and sensitivity in AppContext's system status
	 * with the stored preference. For each difference it refreshes the cached detail fragment if
	 * there is one and writes the new value to the preference, so the same difference is not
	 * handled again. It then redraws the list once if anything changed.
	 */
	private void updateSystemStatus(){
		boolean isNeedUpdate = false;
		// Nothing is synced before onCreateView has created the list, so the preferences stay as
		// they are until then.
		if (settingsList != null){
			AppContext.SystemStatus status = AppContext.getInstance().getSystemState();
			
			//breath alert 
			if (status.isAbnomalRapidAlarmEnable != AppContext.getInstance().getPreferenceAbnomalAlarmSwitch(true)){
				// The boolean argument of the preference getter and setter picks the rapid (true)
				// or slow (false) breath alarm, in line with the status fields compared here.
				if (rapidBreathAlertFragment != null) 
					rapidBreathAlertFragment.updateView(status.isAbnomalRapidAlarmEnable);
				AppContext.getInstance().setPreferenceAbnomalAlarmSwitch(status.isAbnomalRapidAlarmEnable,true);
				isNeedUpdate = true;
			}
			if (status.isAbnomalSlowAlarmEnable != AppContext.getInstance().getPreferenceAbnomalAlarmSwitch(false)){
				if (slowBreathAlertFragment != null) 
					slowBreathAlertFragment.updateView(status.isAbnomalSlowAlarmEnable);
				AppContext.getInstance().setPreferenceAbnomalAlarmSwitch(status.isAbnomalSlowAlarmEnable,false);
				isNeedUpdate = true;
			}
			
			//mat alert
			if (status.isAbsenseAlarmEnable != AppContext.getInstance().getPreferenceAbsenseAlarmSwitch()){
				// Each detail fragment is updated only if it has already been created, while the
				// preference is written in either case.
				if (absenceAlertFragment != null) 
					absenceAlertFragment.updateView(status.isAbsenseAlarmEnable);
				AppContext.getInstance().setPreferenceAbsenseAlarmSwitch(status.isAbsenseAlarmEnable);
				isNeedUpdate = true;
			}
			if (status.isWakeupAlarmEnable != AppContext.getInstance().getPreferenceWakeupAlarmSwitch()){
				if (wakeupAlertFragment != null) 
					wakeupAlertFragment.updateView(status.isWakeupAlarmEnable);
				AppContext.getInstance().setPreferenceWakeupAlarmSwitch(status.isWakeupAlarmEnable);
				isNeedUpdate = true;
			}
			
			//mat volume level
			if (status.matVolume != AppContext.getInstance().getPreferenceMatVolumeLevel()){
				// The spinner works by position, so the numeric level is turned into a string and
				// looked up in the value array; for example, with values "1","2","3" a level of 3
				// selects position 2.
				if (matVolumeFragment != null ){
				    String[] matVolumeValArray = getActivity().getResources().getStringArray(R.array.var_mat_volume_array_value);
					String matVolumeValue = Integer.toString(status.matVolume);
					// Stays at the first position when the level matches no entry in the array.
					int volumeSelection = 0;
					if (matVolumeValArray != null){
						for (int i = 0;i< matVolumeValArray.length;i++){
							if (matVolumeValue.equals(matVolumeValArray[i])){
								volumeSelection = i;
								break;
							}
						}
					}
					
					matVolumeFragment.updateView(volumeSelection);
				}					
				// Stored after the fragment refresh, so the next status update compares against
				// the new level.
				AppContext.getInstance().setPreferenceMatVolumeLevel(status.matVolume);
				isNeedUpdate = true;
			}
			
			//mat sensitivity level
			if (status.sensitivity != AppContext.getInstance().getPreferenceMatSensitivityLevel()){
				// Same position lookup as for volume, run against the sensitivity value array,
				// with position 0 when nothing matches.
				if (matSensitivityFragment != null ){
				    String[] matSensitivityValArray = getActivity().getResources().getStringArray(R.array.var_mat_sensitivity_array_value);
					String sensitivityValue = Integer.toString(status.sensitivity);
					int matSensitivitySelection = 0;
					if (matSensitivityValArray != null){
						for (int i = 0;i< matSensitivityValArray.length;i++){
							if (sensitivityValue.equals(matSensitivityValArray[i])){
								matSensitivitySelection = i;
								break;
							}
						}
					}					
					matSensitivityFragment.updateView(matSensitivitySelection);
				}					
				AppContext.getInstance().setPreferenceMatSensitivityLevel(status.sensitivity);
				isNeedUpdate = true;
			}
			
			// invalidateViews redraws the visible rows once, however many values changed above.
			if (isNeedUpdate)
				settingsList.invalidateViews();				
		}		
	}

    /**
     * Bound to the Looper of the thread that constructs the fragment; it dispatches adapter
     * messages by msg.what and ignores unknown codes.
     */
    private final Handler listAdapterHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// The monitor click carries no data and goes straight to OnMonitorClick.
				case SETTINGLIST_CLICKED_MONITOR:OnMonitorClick();					
				break;
				case SETTINGLIST_CLICKED_VIBRATE:
					// The vibrate switch state arrives as a boolean under "VALUE"; if the bundle
					// is missing, the message is logged and dropped.
					Bundle bundleVibrate = msg.getData();
					if(bundleVibrate != null)
					{
						onVibrateClick(bundleVibrate.getBoolean("VALUE"));    					
					}
					else
					{
						Log.e(TAG, "SETTINGLIST_CLICKED_VIBRATE bundle is null");
					}   					
				break;
				case SETTINGLIST_CHANGED_VOLUME:
					Bundle bundleVolume = msg.getData();
					if(bundleVolume != null)
					{
						// The volume is passed on as an int with no range check, and
						// OnAlarmValumeChanged stores it as it is.
						OnAlarmValumeChanged(bundleVolume.getInt("VALUE"));    					
					}
					else
					{
						Log.e(TAG, "SETTINGLIST_CHANGED_VOLUME bundle is null");
					}   			
				break;
				case SETTINGLIST_CHANGED_TEMPERATURE:
					Bundle bundleTemperature = msg.getData();
					if(bundleTemperature != null)
					{
						// For temperature the int is a spinner position, not a value;
						// OnTemperatureChanged maps it through the value array.
						OnTemperatureChanged(bundleTemperature.getInt("VALUE"));    					
					}
					else
					{
						Log.e(TAG, "SETTINGLIST_CHANGED_VOLUME bundle is null");
					}   			
				break;				
				default: break;
			}
		}
	};
	
    /**
     * Each On*Click method follows the same steps: it creates the detail fragment on first use
     * with the setting ID it stands for, replaces whatever fills fragment_container with it, and
     * adds the transaction to the back stack so Back returns to the previous content.
     */
    public void OnInstructionClick() 
    {
        Log.d(TAG, "OnInstructionClick");  
	  	// getActivity() must be non-null here, so these navigation methods only work while the
	  	// fragment is attached.
	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	  	if (instructionFragment == null )
	  		instructionFragment = new SettingDetailsInstructionFragment(SETTINGLIST_ID_INSTRUCTIONS);
		transaction.replace(R.id.fragment_container, instructionFragment);
		transaction.addToBackStack(instructionFragment.getTag());		
		transaction.commit();
	  
    }              
    
    /**
     * The disconnect page is built with no handler, unlike the factory-reset page, which receives
     * factoryResetHandler.
     */
    public void OnDisconnectMonitorClick() 
    {
          Log.d(TAG, "OnDisconnectMonitorClick"); 
  	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
  	  	if (disconnectMonitorFragment == null )
  	  		disconnectMonitorFragment = new SettingDetailsButtonFragment(SETTINGLIST_ID_MONITOR_MONITOR,null);
  		transaction.replace(R.id.fragment_container, disconnectMonitorFragment);
  		transaction.addToBackStack(disconnectMonitorFragment.getTag());		
  		transaction.commit();
    }
    
    public void OnSlowBreathAlertClick() 
    {
        Log.d(TAG, "OnSlowBreathAlertClick"); 
  	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
  	  	if (slowBreathAlertFragment == null )
  	  		slowBreathAlertFragment = new SettingDetailsToggleBtnFragment(SETTINGLIST_ID_ALERT_SLOWBREATH);
  		transaction.replace(R.id.fragment_container, slowBreathAlertFragment);
  		transaction.addToBackStack(slowBreathAlertFragment.getTag());		
  		transaction.commit();      
    }
    
  
    public void OnBabyInfoNameClick() 
    {
          Log.d(TAG, "OnBabyInfoNameClick");               
   	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
  	  	if (babyInfoNameFragment == null )
  	  		babyInfoNameFragment = new SettingDetailsEditBoxFragment(SETTINGLIST_ID_BABYINFO_NAME);
  		transaction.replace(R.id.fragment_container, babyInfoNameFragment);
  		transaction.addToBackStack(babyInfoNameFragment.getTag());		
  		transaction.commit();                           	
    }
    
    /**
     * The birthday and day-time pages take no setting ID in their constructors, unlike the other
     * detail pages.
     */
    public void OnBabyInfoBirthdayClick() 
    {
          Log.d(TAG, "OnBabyInfoBirthdayClick");               
   	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
  	  	if (babyInfoBirthdayFragment == null )
  	  		babyInfoBirthdayFragment = new SettingDetailsTimePickerFragment();
  		transaction.replace(R.id.fragment_container, babyInfoBirthdayFragment);
  		transaction.addToBackStack(babyInfoBirthdayFragment.getTag());		
  		transaction.commit();                           	
    }
    
    public void OnSetDayTimeClick() 
    {
          Log.d(TAG, "OnSetDayTimeClick");               
   	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
  	  	if (dayTimeSettingFragment == null )
  	  		dayTimeSettingFragment = new SettingDetails2TimePickerFragment();
  		transaction.replace(R.id.fragment_container, dayTimeSettingFragment);
  		transaction.addToBackStack(dayTimeSettingFragment.getTag());		
  		transaction.commit();                           	
    }
    

    public void OnRapidBreathAlertClick() 
    {
        Log.d(TAG, "OnRapidBreathAlertClick");   
	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	  	if (rapidBreathAlertFragment == null )
	  		rapidBreathAlertFragment = new SettingDetailsToggleBtnFragment(SETTINGLIST_ID_ALERT_RAPIDREATH);
		transaction.replace(R.id.fragment_container, rapidBreathAlertFragment);
		transaction.addToBackStack(rapidBreathAlertFragment.getTag());		
		transaction.commit();      
    }
    
    public void OnAbsenceAlertClick() 
    {
        Log.d(TAG, "OnAbsenceAlertClick");   
	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	  	if (absenceAlertFragment == null )
	  		absenceAlertFragment = new SettingDetailsToggleBtnFragment(SETTINGLIST_ID_ALERT_ABSENCE);
		transaction.replace(R.id.fragment_container, absenceAlertFragment);
		transaction.addToBackStack(absenceAlertFragment.getTag());		
		transaction.commit();      
    }
    
    public void OnWakeupAlertClick() 
    {
        Log.d(TAG, "OnWakeupAlertClick"); 
	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	  	if (wakeupAlertFragment == null )
	  		wakeupAlertFragment = new SettingDetailsToggleBtnFragment(SETTINGLIST_ID_ALERT_WAKEUP);
		transaction.replace(R.id.fragment_container, wakeupAlertFragment);
		transaction.addToBackStack(wakeupAlertFragment.getTag());		
		transaction.commit();            
    }
    
    
    public void OnFeedingReminderClick() 
    {
        Log.d(TAG, "OnFeedingReminderClick");    
  	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
  	  	if (feedingReminderFragment == null )
  	  		feedingReminderFragment = new SettingDetailsToggleBtnFragment(SETTINGLIST_ID_FEEDING_SWITCH);
  		transaction.replace(R.id.fragment_container, feedingReminderFragment);
  		transaction.addToBackStack(feedingReminderFragment.getTag());		
  		transaction.commit();       
    }
    
    public void OnMatVolumeClick() 
    {
        Log.d(TAG, "OnMatVolumeClick");  
  	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
  	  	if (matVolumeFragment == null )
  	  		matVolumeFragment = new SettingDetailsSpinnerFragment(SETTINGLIST_ID_WELVEREL_VOLUME);
  		transaction.replace(R.id.fragment_container, matVolumeFragment);
  		transaction.addToBackStack(matVolumeFragment.getTag());		
  		transaction.commit();           
    }
    
    public void OnMatSensitivityClick() 
    {
        Log.d(TAG, "OnMatSensitivityClick");   
	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	  	if (matSensitivityFragment == null )
	  		matSensitivityFragment = new SettingDetailsSpinnerFragment(SETTINGLIST_ID_WELVEREL_SENSITIVITY);
		transaction.replace(R.id.fragment_container, matSensitivityFragment);
		transaction.addToBackStack(matSensitivityFragment.getTag());		
		transaction.commit();           
    }
    
    public void OnTemperatureClick() 
    {
        Log.d(TAG, "OnTemperatureClick");   
	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	  	if (temperatureFragment == null )
	  		temperatureFragment = new SettingDetailsSpinnerFragment(SETTINGLIST_ID_WELVEREL_TEMPERATURE);
		transaction.replace(R.id.fragment_container, temperatureFragment);
		transaction.addToBackStack(temperatureFragment.getTag());		
		transaction.commit();           
    }
    
    public void OnFeedingIntervalClick() 
    {
        Log.d(TAG, "OnFeedingIntervalClick");   
	  	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	  	if (feedingIntervalFragment == null )
	  		feedingIntervalFragment = new SettingDetailsSpinnerFragment(SETTINGLIST_ID_FEEDING_INTERVAL);
		transaction.replace(R.id.fragment_container, feedingIntervalFragment);
		transaction.addToBackStack(feedingIntervalFragment.getTag());		
		transaction.commit();           
    }
    
    /**
     * Asks AppContext to broadcast a stop-monitoring request, then redraws the visible rows; no
     * monitoring state is changed in this method.
     */
    public void OnMonitorClick() 
    {
          AppContext.getInstance().sendBroadcastToStopMonitoring();		          
          settingsList.invalidateViews();
    }
    /**
     * Maps the switch to an alarm type, true to vibrate and sound and false to sound only, writes
     * it into the shared system status and then saves it as the ringtone-type preference, so the
     * live state and the stored setting match.
     */
    private void onVibrateClick(boolean newValue)
    {
    	AppContext.SystemStatus statusTemp = AppContext.getInstance().getSystemState();
    	if(newValue) 
        {
    		statusTemp.alarmType = AppContext.SystemStatus.ALARMTYPE_VIBRATE_AND_SOUND;
        } 
        else 
        {
        	statusTemp.alarmType = AppContext.SystemStatus.ALARMTYPE_SOUND;        			
        }  
        AppContext.getInstance().setSystemState(statusTemp); 
        AppContext.getInstance().setPreferenceAlarmRingtoneType(statusTemp.alarmType);         
    }
    
    /**
     * Stores the given value as the sound preference and changes nothing in the system status.
     */
    private void OnAlarmValumeChanged(int progress) 
    {
    	AppContext.getInstance().setPreferenceSoundValue(progress);
    }
    
    /**
     * Turns a spinner position into a temperature format value through the resource value array
     * and applies it only when it differs from the current format.
     */
    private void OnTemperatureChanged(int spinnerPosition) 
    {
    	String[] temperatureFormatValArray = getActivity().getResources().getStringArray(R.array.var_temperature_format_array_value);
    	if (temperatureFormatValArray != null){
        	// Positions outside the array, including -1, are ignored.
        	if ((spinnerPosition >= 0) && (spinnerPosition < temperatureFormatValArray.length)){
        		// Array entries are parsed as decimal integers; for example, position 1 in an
        		// array "0","1" gives format 1.
        		int selection = Integer.parseInt(temperatureFormatValArray[spinnerPosition]);
        		// Skipping an unchanged value avoids rewriting the preference and the system
        		// status when the spinner reports its current selection again.
        		if (selection !=  AppContext.getInstance().getSystemState().temperatureFormat){
        			Log.d(TAG,"temperatureFormat spinnerPosition = "+spinnerPosition+ " selection:"+ selection);
        			
                	// The preference is saved first, then the same value is copied into the system
                	// status read back from AppContext and stored with setSystemState.
                	AppContext.getInstance().setPreferenceTemperatureFormat(selection);
                	AppContext.SystemStatus statusTemp = AppContext.getInstance().getSystemState();
                	statusTemp.temperatureFormat = selection;            	
                	AppContext.getInstance().setSystemState(statusTemp);  
        		}               		
        	}
    	} 	    	
    }
    
    /**
     * Sends a setting ID to its detail page; IDs without a page only log their label, and IDs
     * outside 0 to 23 do nothing.
     */
    void goSubSetting(int selectindex)
    {

        switch(selectindex)
        {
            case SETTINGLIST_ID_INSTRUCTIONS:		//Setting_instruction
         	 Log.d(TAG,SETTINGLIST_INSTRUCTIONS);
        	 OnInstructionClick();
          break;

         	// Group headers only log their label and open no page.
         	case SETTINGLIST_ID_GROUP_MONITOR:		//Setting_group_monitor
          	Log.d(TAG,SETTINGLIST_GROUP_MONITOR);
          break;
          
	        case SETTINGLIST_ID_MONITOR_MONITOR:	//disconnect Mat Monitor
	        	Log.d(TAG,SETTINGLIST_MONITOR_MONITOR);
	        	OnDisconnectMonitorClick();
	        break;
	          	
	         // The monitor volume and vibrate rows open no detail page here and only log their
	         // label.
	         case SETTINGLIST_ID_MONITOR_VOLUME:	 
	           	Log.d(TAG,SETTINGLIST_MONITOR_VOLUME);
	         break;
	         
	         case SETTINGLIST_ID_MONITOR_VIBRATE:	
	          	Log.d(TAG,SETTINGLIST_MONITOR_VIBRATE);
	         break;
	          
	         case SETTINGLIST_ID_GROUP_BABYINFO:		//Setting_group_babyinfo
	          	Log.d(TAG,SETTINGLIST_GROUP_BABYINFO);
	          break;
	          
        	case SETTINGLIST_ID_BABYINFO_NAME:		
        		Log.d(TAG,SETTINGLIST_BABYINFO_NAME);
        		OnBabyInfoNameClick();
			break;
			
			case SETTINGLIST_ID_BABYINFO_BIRTHDAY:	
				Log.d(TAG,SETTINGLIST_BABYINFO_BIRTHDAY);
				OnBabyInfoBirthdayClick();
			break;
				
			case SETTINGLIST_ID_GROUP_ALERT:				//Setting_group_alert
				Log.d(TAG,SETTINGLIST_GROUP_ALERT);
				break;

			case SETTINGLIST_ID_ALERT_SLOWBREATH:
				Log.d(TAG,SETTINGLIST_ALERT_SLOWBREATH);
                OnSlowBreathAlertClick();
				break;

			case SETTINGLIST_ID_ALERT_RAPIDREATH:		
				Log.d(TAG,SETTINGLIST_ALERT_RAPIDREATH);	
                OnRapidBreathAlertClick();
				break;
			case SETTINGLIST_ID_ALERT_ABSENCE:	
				Log.d(TAG,SETTINGLIST_ALERT_ABSENCE);
				OnAbsenceAlertClick();
				break;
			case SETTINGLIST_ID_ALERT_WAKEUP:		
				Log.d(TAG,SETTINGLIST_ALERT_WAKEUP);
				OnWakeupAlertClick();
				break;  								          					    					    					    					    

			case SETTINGLIST_ID_GROUP_WELVEREL:				//Setting_group_welverel
				Log.d(TAG,SETTINGLIST_GROUP_WELVEREL);
			break;

			case SETTINGLIST_ID_WELVEREL_VOLUME:		
				Log.d(TAG,SETTINGLIST_WELVEREL_VOLUME);
				OnMatVolumeClick();
			break;
			case SETTINGLIST_ID_WELVEREL_SENSITIVITY:	
				Log.d(TAG,SETTINGLIST_WELVEREL_SENSITIVITY);
				OnMatSensitivityClick();
			break;
			case SETTINGLIST_ID_WELVEREL_TEMPERATURE:	
				Log.d(TAG,SETTINGLIST_WELVEREL_TEMPERATURE);
				OnTemperatureClick();
			break;

			case SETTINGLIST_ID_GROUP_FEEDING:				//Setting_group_feeding
				Log.d(TAG,SETTINGLIST_GROUP_FEEDING);
			break;

			case SETTINGLIST_ID_FEEDING_SWITCH:		
				Log.d(TAG,SETTINGLIST_FEEDING_SWITCH);
				OnFeedingReminderClick();
			break;
			case SETTINGLIST_ID_FEEDING_INTERVAL:	
				Log.d(TAG,SETTINGLIST_FEEDING_INTERVAL);
				OnFeedingIntervalClick();
			break;

			case SETTINGLIST_ID_GROUP_GENERAL:				//Setting_group_general
				Log.d(TAG,SETTINGLIST_GROUP_GENERAL);
			break;

			case SETTINGLIST_ID_GENERAL_DAYTIME:		
				Log.d(TAG,SETTINGLIST_GENERAL_DAYTIME);
				OnSetDayTimeClick();
			break;
			case SETTINGLIST_ID_GENERAL_FACTORYRESET:	
				Log.d(TAG,SETTINGLIST_GENERAL_FACTORYRESET);
				// Factory reset goes through its own method, which gives factoryResetHandler to
				// the page.
				onFactoryResetClick();
			break;
			// The version row only logs its label.
			case SETTINGLIST_ID_GENERAL_VERSION:		
				Log.d(TAG,SETTINGLIST_GENERAL_VERSION);
			break;	         
	         
	         default : break;  
        }
    }  
    

    // Click on a settings list item
    class SettingsListItemClickEvent implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id)
		{
			Log.e("CLICK", position+"");
			int selectindex = -1;
			
			// Rejects positions outside the map's size; settingsData holds one entry per distinct
			// label, so with 24 labels positions 0 to 23 pass.
			if(position < 0 || position >= settingsData.size()) 
			{
				Log.e(TAG, "Click item index is out of bound, index = " + position + " len = " + settingsData.size());
				return;
			}		
				
			// The position is used directly as the setting ID; for example, a click at position 9
			// reaches the SETTINGLIST_ID_ALERT_SLOWBREATH case and opens the slow-breath page.
			selectindex = position;						
			// Saving the index before navigating lets onResume reopen the same page later.
			AppContext.getInstance().settingIndex = selectindex;			
			
			goSubSetting(selectindex);
		}
	}    
    
	/**
	 * Unlike the other pages, the reset page receives factoryResetHandler, so it can send
	 * SETTINGLIST_ID_GENERAL_FACTORYRESET back to this fragment.
	 */
	public void onFactoryResetClick() 
	{
	    Log.d(TAG, "OnFactoryResetClick");  
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		if (factoryResetFragment == null )
			factoryResetFragment = new SettingDetailsButtonFragment(SETTINGLIST_ID_GENERAL_FACTORYRESET,factoryResetHandler);
		transaction.replace(R.id.fragment_container, factoryResetFragment);
		transaction.addToBackStack(factoryResetFragment.getTag());		
		transaction.commit();
	}	
	Handler factoryResetHandler = new Handler()			//drop cached detail fragments after a factory reset
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Clears the cached toggle and spinner pages and the disconnect page, so each is
				// built anew on its next visit; the instruction, name, birthday, day-time and
				// reset pages stay cached.
				case SETTINGLIST_ID_GENERAL_FACTORYRESET:	{
					Log.d(TAG, "onFactoryReset");  
					feedingReminderFragment = null;
					temperatureFragment = null;
					feedingIntervalFragment = null;	
					//monitor
                    disconnectMonitorFragment = null;
				    //breath alert
					slowBreathAlertFragment = null;
					rapidBreathAlertFragment = null;			
					//mat alert
					absenceAlertFragment = null;
					wakeupAlertFragment = null;	
					//mat control setting
					matVolumeFragment = null;	//spinner
					matSensitivityFragment = null;	//spinner		
                    // Redraws the rows afterwards; this relies on settingsList, which is set once
                    // onCreateView has run.
                    settingsList.invalidateViews();
				break;
				}
				default: break;
			}
		}
	};	
	

}
