/*
 * Shows one device or reminder setting as a detail screen with a drop-down list, chosen by the
 * setting type passed to the constructor. onCreate loads the screen texts and the current value
 * from the shared AppContext singleton. onCreateView inflates the layout once, preselects the
 * spinner entry that matches the current value and attaches one of three selection listeners;
 * later calls reuse the cached view. Each listener turns the chosen display entry into a number
 * through a parallel resource array and passes changes to AppContext, either as a command to the
 * mat or as a stored preference. Mat volume and sensitivity spinners are enabled only while
 * AppContext reports an SPP connection, and updateView lets outside code move the selection and
 * refresh that state.
 */
package com.WelveRel.BabyMat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

@SuppressLint("ValidFragment")
/**
 * This fragment is used to display device settint in detailed level.
 */
public class SettingDetailsSpinnerFragment extends SherlockFragment {

    private static final String TAG = "SettingFragment";
    /**
     * Built in onCreateView from the display array; the listeners call getPosition on it to turn
     * the chosen text back into an index into the matching value array, so each display array and
     * its value array must have the same order and length.
     */
    private ArrayAdapter<CharSequence> spinnerAdapter;

    /**
     * Kept after the first inflate and returned by later onCreateView calls, so the widget fields
     * and the spinner selection live as long as the fragment instance rather than its view.
     */
    private View mView = null;
    private Button backBtn = null;
    private TextView titlebarTextView = null;
    private TextView titleTextView = null;
    private TextView tipsTitleTextView = null;
    private TextView descriptionTextView = null;
    private TextView tipsTextView = null;
    private Spinner spinner = null;
    private String title = "";
    private String textTitle = "";
    private String tipsTitle = "";
    private String description = "";
    private String tips = "";
    /**
     * Chooses which of the three screens is shown; the -1 left by the no-arg constructor matches
     * no case, so every switch falls to default, leaving the texts empty and the spinner with no
     * adapter or listener.
     */
    private int settingType = -1;
    /**
     * Set in onCreate to the current value of the chosen setting; for the feeding interval it is
     * the stored interval divided by 60*1000, so 5400000 becomes 90.
     */
    private int settingDefaultValue = 0;

    public SettingDetailsSpinnerFragment() {

    }
    /**
     * The id is kept only in a field and not in the fragment arguments, so an instance rebuilt
     * through the no-arg constructor has settingType -1.
     */
    public SettingDetailsSpinnerFragment( int styleId) {
        settingType = styleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Runs after the fragment is attached, so getActivity is available here; the strings are
        // read once and only copied into the views on the first onCreateView.
        switch(settingType)
        {
        case SettingFragment.SETTINGLIST_ID_WELVEREL_VOLUME: // mat volume
            title = getActivity().getString(R.string.setting_mat_volume_title);
            textTitle = getActivity().getString(R.string.setting_mat_volume_text_title);
            tipsTitle = getActivity().getString(R.string.setting_tips_title);
            description = getActivity().getString(R.string.setting_mat_volume_description);
            tips = getActivity().getString(R.string.setting_mat_volume_tips);
            // Volume and sensitivity come from the live system state, while the feeding interval
            // below comes from the stored preference.
            settingDefaultValue = AppContext.getInstance().getSystemState().matVolume;
            break;

        case SettingFragment.SETTINGLIST_ID_WELVEREL_SENSITIVITY: // mat sensitivity
            title = getActivity().getString(R.string.setting_mat_sensitivity_title);
            textTitle = getActivity().getString(R.string.setting_mat_sensitivity_text_title);
            tipsTitle = getActivity().getString(R.string.setting_tips_title);
            description = getActivity().getString(R.string.setting_mat_sensitivity_description);
            tips = getActivity().getString(R.string.setting_mat_sensitivity_tips);
            settingDefaultValue = AppContext.getInstance().getSystemState().sensitivity;
            break;

        case SettingFragment.SETTINGLIST_ID_FEEDING_INTERVAL: // feeding reminder interval
            title = getActivity().getString(R.string.setting_feedingreminder_interval_title);
            textTitle = title;
            tipsTitle = getActivity().getString(R.string.setting_tips_title);
            description = getActivity().getString(R.string.setting_feedingreminder_interval_description);
            tips = getActivity().getString(R.string.setting_feedingreminder_interval_tips);
            // Integer division drops any partial minute: 5430000 / 60000 gives 90.
            settingDefaultValue = (int)(AppContext.getInstance().getPreferenceFeedingReminderInterval()/(60*1000));
            break;

        default:
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        android.util.Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Do nothing here

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        android.util.Log.i(TAG, "onCreateView");

        View rootmView;
        // Reuse path: the texts and selection are already in the cached view, so only the
        // connection-based enabled state is refreshed.
        if (mView != null) {
            View parent = (View) mView.getParent();
            // A view still attached to an earlier container is detached first, because Android
            // refuses to add a view that already has a parent.
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(mView);
            }

            /* Enable or disable the spinner */
            switch(settingType)
            {
            case SettingFragment.SETTINGLIST_ID_WELVEREL_VOLUME:

                /* MAT: enable the spinner only while connected */
                if(!AppContext.getInstance().getSystemState().isSppConnected)
                {
                    if(spinner.isEnabled())
                    {
                        spinner.setEnabled(false);
                    }
                    break;
                }
                else
                {
                    if(!spinner.isEnabled())
                    {
                        spinner.setEnabled(true);
                    }
                }

                break;

            case SettingFragment.SETTINGLIST_ID_WELVEREL_SENSITIVITY:

                /* MAT: enable the spinner only while connected */
                if(!AppContext.getInstance().getSystemState().isSppConnected)
                {
                    if(spinner.isEnabled())
                    {
                        spinner.setEnabled(false);
                    }
                    break;
                }
                else
                {
                    if(!spinner.isEnabled())
                    {
                        spinner.setEnabled(true);
                    }
                }

                break;

            default:
                break;
            }

            rootmView =  mView;
        } else {
            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            mView = inflater.inflate(R.layout.settings_second_fragment_spinner, container, false);

            backBtn = (Button)mView.findViewById(R.id.buttonBack);
            backBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Go back to the first settings layout
                    AppContext.getInstance().settingIndex = -1;
                    // The back stack pop is queued and not run at once, so the activity must still
                    // be attached when the button is pressed.
                    FragmentManager transaction = getActivity().getSupportFragmentManager();
                    transaction.popBackStack();
                }
            });

            titlebarTextView = (TextView)mView.findViewById(R.id.textTitleBar);
            titlebarTextView.setSelected(true);
            titlebarTextView.setEnabled(false);

            titleTextView = (TextView)mView.findViewById(R.id.textTitle);
            tipsTitleTextView = (TextView)mView.findViewById(R.id.textTipsTitle);
            descriptionTextView = (TextView)mView.findViewById(R.id.textDesc);
            tipsTextView = (TextView)mView.findViewById(R.id.textTipsDesc);

            titlebarTextView.setText(title);
            titleTextView.setText(textTitle);
            tipsTitleTextView.setText(tipsTitle);
            descriptionTextView.setText(description);
            tipsTextView.setText(tips);

            spinner = (Spinner) mView.findViewById(R.id.spinner);
            switch(settingType)
            {
            case SettingFragment.SETTINGLIST_ID_WELVEREL_VOLUME:
            {
                // Searches the value array for the current volume as a string: if matVolume is 3
                // and "3" is at index 2, spinnerPosition becomes 2; if nothing matches, the first
                // entry stays selected.
                int spinnerPosition = 0;
                String[] stringArray = getActivity().getResources().getStringArray(R.array.var_mat_volume_array_value);
                String tmpString = Integer.toString(AppContext.getInstance().getSystemState().matVolume);

                if(stringArray != null){
                    for (int i=0; i<stringArray.length; i++)
                    {
                      // find match
                      if (tmpString.equals(stringArray[i]))
                      {
                          spinnerPosition = i;
                          break;
                      }
                    }
                }
                // Display texts come from mat_volume_array and values from
                // var_mat_volume_array_value, so entry i in one must stand for entry i in the
                // other.
                spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.mat_volume_array, android.R.layout.simple_spinner_item);

                // Specify the layout to use when the list of choices appears
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);
                // The listener is attached before setSelection, so the initial selection can reach
                // it; its check against the current state and the preference keeps it from sending
                // a command for the value already in effect.
                spinner.setOnItemSelectedListener(new OnMatVolumeItemSelectedListener());
                spinner.setSelection(spinnerPosition);

                /* MAT: enable the spinner only while connected */
                if(!AppContext.getInstance().getSystemState().isSppConnected)
                {
                    if(spinner.isEnabled())
                    {
                        spinner.setEnabled(false);
                    }
                }
                else
                {
                    if(!spinner.isEnabled())
                    {
                        spinner.setEnabled(true);
                    }
                }

                // Tips are hidden for volume and for the feeding interval, while the sensitivity
                // case leaves them visible.
                tipsTitleTextView.setVisibility(View.INVISIBLE);
                tipsTextView.setVisibility(View.INVISIBLE);

                break;
            }
            case SettingFragment.SETTINGLIST_ID_WELVEREL_SENSITIVITY:
            {
                int spinnerPosition = 0;
                // Same lookup as for volume, matched against the live sensitivity level.
                String[] stringArray = getActivity().getResources().getStringArray(R.array.var_mat_sensitivity_array_value);
                String tmpString = Integer.toString(AppContext.getInstance().getSystemState().sensitivity);

                if(stringArray != null){
                    for (int i=0; i<stringArray.length; i++)
                    {
                      // find match
                      if (tmpString.equals(stringArray[i]))
                      {
                          spinnerPosition = i;
                          break;
                      }
                    }
                }
                spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.mat_sensitivity_array, android.R.layout.simple_spinner_item);

                // Specify the layout to use when the list of choices appears
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new OnMatSensitivityItemSelectedListener());
                spinner.setSelection(spinnerPosition);

                /* MAT: enable the spinner only while connected */
                if(!AppContext.getInstance().getSystemState().isSppConnected)
                {
                    if(spinner.isEnabled())
                    {
                        spinner.setEnabled(false);
                    }
                }
                else
                {
                    if(!spinner.isEnabled())
                    {
                        spinner.setEnabled(true);
                    }
                }

                break;
            }
            case SettingFragment.SETTINGLIST_ID_FEEDING_INTERVAL:
            {
                String[] stringArray = getActivity().getResources().getStringArray(R.array.var_feedingremindertimmer_array_value);

                int spinnerPosition = 0;
                // Unlike the mat cases, this compares integers after parseInt, so each entry of
                // the value array must be numeric; for example, a stored 7200000 gives 120, which
                // selects the entry "120".
                int SystemStatusTimmer = (int)(AppContext.getInstance().getPreferenceFeedingReminderInterval()/(60*1000));
                for (int i=0; i<stringArray.length; i++)
                {
                    if (SystemStatusTimmer == Integer.parseInt(stringArray[i]))
                    {
                        spinnerPosition = i;
                        break;
                    }
                 }

                spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.feedingremindertimmer_array, android.R.layout.simple_spinner_item);

                // Specify the layout to use when the list of choices appears
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Here the listener is set before the adapter; the selection is still applied
                // after both, so the initial position can reach the listener.
                spinner.setOnItemSelectedListener(new OnRemindIntervalItemSelectedListener());
                spinner.setAdapter(spinnerAdapter);
                spinner.setSelection(spinnerPosition);

                // The feeding interval spinner is not enabled or disabled by connection state,
                // neither here nor in updateView.
                tipsTitleTextView.setVisibility(View.INVISIBLE);
                tipsTextView.setVisibility(View.INVISIBLE);
                break;
            }
            default:
                break;
            }

            rootmView =  mView;
        }


        return rootmView;
    }

    /**
     * Only sends the command; unlike the sensitivity listener, no preference is written on this
     * path.
     */
    private void onMatVolumeChanged(int value)
    {
        AppContext.getInstance().sendCommandSetMatVolume(value);
    }

    private void onMatSensitivityChanged(int value)
    {
        AppContext.getInstance().sendCommandSetSensitivityLevel(value);
    }

    @Override
    public void onStart() {
        super.onStart();
        android.util.Log.i(TAG, "onStart");
    }

    @Override
    public void onResume() {
        android.util.Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        android.util.Log.i(TAG, "onPause");
     super.onPause();
    }

    @Override
    public void onStop() {
        android.util.Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        android.util.Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * The value is a spinner position, not a setting value; -1 or any index at or past getCount()
     * is ignored without error. If this is called before the first onCreateView, nothing happens.
     * A programmatic selection may reach the listener, which sends a command only if the new value
     * differs.
     */
    public void updateView( int value)
    {
        if (mView != null) {
            if (spinner != null) {

                if (value >= 0  && value < spinner.getCount())
                {
                    spinner.setSelection(value);
                }

                /* MAT: enable the spinner only while connected */
                if((settingType == SettingFragment.SETTINGLIST_ID_WELVEREL_VOLUME)
                        || (settingType == SettingFragment.SETTINGLIST_ID_WELVEREL_SENSITIVITY))
                {
                    if(!AppContext.getInstance().getSystemState().isSppConnected)
                    {
                        if(spinner.isEnabled())
                        {
                            spinner.setEnabled(false);
                        }
                    }
                    else
                    {
                        if(!spinner.isEnabled())
                        {
                            spinner.setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a chosen volume entry into its numeric value and sends it to the mat when it differs
     * from the known value.
     */
    private class OnMatVolumeItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
       @Override
       public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

          // parent.getItemAtPosition(pos) will return the selected entry as an Object; need to make it a String type
          String tmpString = parent.getItemAtPosition(pos).toString();

          if(tmpString != null){
              String[] stringArray = getActivity().getResources().getStringArray(R.array.var_mat_volume_array_value);

              if(stringArray != null){
                  // The index is recovered from the adapter by matching text rather than taken
                  // from pos, so it points to the first entry with that text.
                  int spinnerPosition = spinnerAdapter.getPosition(tmpString);
                  android.util.Log.d(TAG, "OnMatVolumeItemSelectedListener");
                  if(spinnerPosition >= 0 && spinnerPosition < stringArray.length)
                  {
                      int mat_volume = Integer.parseInt(stringArray[spinnerPosition]);
                      // Sends only when the choice differs from both the live state and the stored
                      // preference: with state 3 and preference 5, choosing 5 sends nothing.
                      if((mat_volume != AppContext.getInstance().getSystemState().matVolume) &&
                              (mat_volume != AppContext.getInstance().getPreferenceMatVolumeLevel()))
                      {
                          android.util.Log.d(TAG, "matVolume spinnerPosition = " + spinnerPosition);
                          onMatVolumeChanged(mat_volume);
                      }
                  }
              }
          }
       }

       @Override
       public void onNothingSelected(AdapterView<?> parent) {
         // Do nothing for now.
       }
    }

    /**
     * Same flow as the volume listener, but it also stores the chosen level as a preference.
     */
    private class OnMatSensitivityItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
       @Override
       public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

          // parent.getItemAtPosition(pos) will return the selected entry as an Object; need to make it a String type
          String tmpString = parent.getItemAtPosition(pos).toString();

          if(tmpString != null){
              String[] stringArray = getActivity().getResources().getStringArray(R.array.var_mat_sensitivity_array_value);
              if(stringArray != null){

                  int spinnerPosition = spinnerAdapter.getPosition(tmpString);
                  android.util.Log.d(TAG, "OnMatSensitivityItemSelectedListener");

                  if(spinnerPosition >= 0 && spinnerPosition < stringArray.length)
                  {
                      int mat_sensitivity = Integer.parseInt(stringArray[spinnerPosition]);
                      // Both checks must differ; after a send, the preference already equals the
                      // new level, so selecting the same entry again sends nothing.
                      if((mat_sensitivity != AppContext.getInstance().getSystemState().sensitivity) &&
                              (mat_sensitivity != AppContext.getInstance().getPreferenceMatSensitivityLevel()) )
                      {
                          android.util.Log.d(TAG, "matSensitivity spinnerPosition = " + spinnerPosition);
                          // The preference is written before the command is sent.
                          AppContext.getInstance().setPreferenceMatSensitivityLevel(mat_sensitivity);
                          onMatSensitivityChanged(mat_sensitivity);
                      }
                  }
              }
          }
       }

       @Override
       public void onNothingSelected(AdapterView<?> parent) {
         // Do nothing for now.
       }
    }

    /**
     * Stores the chosen feeding reminder interval and restarts an active reminder when the
     * interval changed.
     */
    private class OnRemindIntervalItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
       @Override
       public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

          // parent.getItemAtPosition(pos) will return the selected entry as an Object; need to make it a String type
          String tmpString = parent.getItemAtPosition(pos).toString();
          if(tmpString != null){
              String[] stringArray = getActivity().getResources().getStringArray(R.array.var_feedingremindertimmer_array_value);
              if(stringArray != null){

                  int spinnerPosition = spinnerAdapter.getPosition(tmpString);
                  Log.e("spinnerPosition", spinnerPosition+"");
                  if(spinnerPosition >= 0 && spinnerPosition < stringArray.length)
                  {
                      int remindInterval = Integer.parseInt(stringArray[spinnerPosition]);
                      // The old interval is read before the new one is saved, so the comparison
                      // below sees the previous value: stored 7200000 gives 120, and choosing "90"
                      // counts as a change.
                      int SystemStatusTimmer = (int)(AppContext.getInstance().getPreferenceFeedingReminderInterval()/(60*1000));
                      Log.e("selection", remindInterval+"");
                      // Written on every selection, even an unchanged one, with the parsed array
                      // number passed as is.
                      AppContext.getInstance().setPreferenceFeedingReminderInterval(remindInterval);

                      if (SystemStatusTimmer != remindInterval)
                      {
                          android.util.Log.d(TAG, "remindInterval spinnerPosition = " + spinnerPosition );
                          // When the feeding alarm is disabled, only the preference changes and no
                          // reminder is started.
                          if (AppContext.getInstance().getSystemState().isFeedingAlarmEnable)
                          {
                              // Turning the reminder off and then on with 0L restarts it after the
                              // interval changed; the order matters because the reminder must be
                              // stopped before it is turned on again.
                              AppContext.getInstance().turnOffFeedingReminder();
                              AppContext.getInstance().turnOnFeedingReminder(0L);
                          }
                      }

                  }
              }
          }
       }

       @Override
       public void onNothingSelected(AdapterView<?> parent) {
         // Do nothing for now.
       }
    }
}
