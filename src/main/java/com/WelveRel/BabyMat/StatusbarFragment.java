/*
 * Shows a row of status icons inflated from the custom_title_bar layout and keeps the battery-low
 * and antenna icons in step with the shared AppContext system status. onCreateView inflates the
 * layout once, caches the root in mView and binds the image view fields. init then blanks six
 * alarm and setting icons and applies the current status. Later OnUpdateSystemStatus calls from
 * the BabymatCommandReceiver side reread the status singleton and swap drawables. The other
 * receiver callbacks and the lifecycle overrides only log or do nothing.
 */
package com.WelveRel.BabyMat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Of the BabymatCommandReceiver callbacks, only OnUpdateSystemStatus changes anything on screen.
 */
public class StatusbarFragment extends SherlockFragment implements BabymatCommandReceiver {

	private static final String TAG = "statusbarFragment";
	
	// views for title bar
	private ImageView matBatteryLowImageView = null;
	private ImageView wakeupAlarmImageView = null;
	private ImageView absenseAlarmImageView = null;
	private ImageView musictimerEnableImageView = null;
	private ImageView sensitivityImageView = null;
	private ImageView alarmTypeImageView = null;

	
	private ImageView feedingalarmEnableImageView = null;	
	private ImageView antennaImageView = null;
	
    /**
     * Cached root view, kept across onCreateView calls so the image view fields stay bound to the
     * one hierarchy that is shown.
     */
    View mView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
        if (mView != null) {
            // reuse the cached view, detaching it from its previous parent
            View parent = (View) mView.getParent();
            // A view can have only one parent, so a cached view still attached elsewhere must be
            // detached before the framework adds it to the new container.
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(mView);
            }
        } else {

            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            mView = inflater.inflate(R.layout.custom_title_bar, container, false);

			matBatteryLowImageView = (ImageView)mView.findViewById(R.id.titilebar_mat_battery_low); 
			musictimerEnableImageView= (ImageView)mView.findViewById(R.id.titilebar_musictimer_enable); 
			sensitivityImageView= (ImageView)mView.findViewById(R.id.titilebar_sensitivity); 
			alarmTypeImageView= (ImageView)mView.findViewById(R.id.titilebar_alarm_type); 
			feedingalarmEnableImageView= (ImageView)mView.findViewById(R.id.titilebar_feedingalarm_enable); 
			wakeupAlarmImageView= (ImageView)mView.findViewById(R.id.titilebar_wakeup_alarm); 
			absenseAlarmImageView= (ImageView)mView.findViewById(R.id.titilebar_absense_alarm);
			antennaImageView = (ImageView)mView.findViewById(R.id.titilebar_antenna);
			
			// Runs only on first inflation; a reused view keeps whatever icons it last showed.
			init();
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
	 * Sets six icons to the blank bg_statusbar drawable; the battery and antenna icons are set by
	 * the OnUpdateSystemStatus call at the end instead.
	 */
	private void init(){

		if(feedingalarmEnableImageView !=null){
	    	feedingalarmEnableImageView.setImageResource(R.drawable.bg_statusbar);
	    	feedingalarmEnableImageView.invalidate();			
		}
		if(wakeupAlarmImageView !=null){
	    	wakeupAlarmImageView.setImageResource(R.drawable.bg_statusbar);
	    	wakeupAlarmImageView.invalidate();			
		}
		if(absenseAlarmImageView !=null){
	    	absenseAlarmImageView.setImageResource(R.drawable.bg_statusbar);
	    	absenseAlarmImageView.invalidate();			
		}

		if(alarmTypeImageView !=null){
	    	alarmTypeImageView.setImageResource(R.drawable.bg_statusbar);
	    	alarmTypeImageView.invalidate();			
		}
		
		if(sensitivityImageView !=null){
	    	sensitivityImageView.setImageResource(R.drawable.bg_statusbar);
	    	sensitivityImageView.invalidate();			
		}

		if(musictimerEnableImageView!=null)	{
	    	musictimerEnableImageView.setImageResource(R.drawable.bg_statusbar);
	    	musictimerEnableImageView.invalidate();			
			
		}
	
		
		
		// Applies the current status at once so battery and antenna icons are correct before the
		// first external update arrives.
		OnUpdateSystemStatus();
		
	}
	
	@Override
	public void OnUpdateBabyBreath(){
		
	}
	
	@Override
	public void OnUpdateBabyStatus(){
	}


	/**
	 * Reads the status from the AppContext singleton; a null status leaves every icon as it was,
	 * and each view is null-checked, so a call before onCreateView touches no views.
	 */
	@Override
	public void OnUpdateSystemStatus(){
		// update statusbar
		
		AppContext.SystemStatus systemStatus = AppContext.getInstance().getSystemState();
		if(systemStatus != null){
		
		Log.e("ALARMB", "StatusbarFragment:"+systemStatus.isMatBatteryLow);
		Log.e("ALARMB-status", (AppContext.getInstance().isBatteryLowAlarmShown()+""));
		Log.e("ALARMB-isMatBatteryLow", (systemStatus.isMatBatteryLow+""));
		
		// Battery flag true shows the low-battery icon, false restores the blank drawable, so the
		// icon clears once the condition ends.
		if (systemStatus.isMatBatteryLow){
			Log.d(TAG, "isMatBatteryLow");
			if(matBatteryLowImageView != null){
				matBatteryLowImageView.setImageResource(R.drawable.titilebar_low_battery_for_mat_small);
				matBatteryLowImageView.invalidate();
			}
		}
		else{
			if(matBatteryLowImageView != null){
				matBatteryLowImageView.setImageResource(R.drawable.bg_statusbar);
				matBatteryLowImageView.invalidate();
			}
			
		}
    	
    	// signal strength
    	if (systemStatus.rssiLever != AppContext.SystemStatus.RSSILEVER_0 && systemStatus.isSppConnected ) {
			// Signal levels 1 to 5 map to antenna_2 through antenna_6, one step up so antenna_1
			// stays for no signal; for example RSSILEVER_3 shows titilebar_antenna_4. A connected
			// nonzero value matching none of the five constants leaves the icon unchanged.
			if (systemStatus.rssiLever == AppContext.SystemStatus.RSSILEVER_1) {
				if(antennaImageView != null){
					antennaImageView.setImageResource(R.drawable.titilebar_antenna_2);
					antennaImageView.invalidate();
				}
			} else if (systemStatus.rssiLever == AppContext.SystemStatus.RSSILEVER_2) {
				if(antennaImageView != null){
					antennaImageView.setImageResource(R.drawable.titilebar_antenna_3);
					antennaImageView.invalidate();
				}
			} else if (systemStatus.rssiLever == AppContext.SystemStatus.RSSILEVER_3) {
				if(antennaImageView != null){
					antennaImageView.setImageResource(R.drawable.titilebar_antenna_4);
					antennaImageView.invalidate();
				}
			} else if (systemStatus.rssiLever == AppContext.SystemStatus.RSSILEVER_4) {
				if(antennaImageView != null){
					antennaImageView.setImageResource(R.drawable.titilebar_antenna_5);
					antennaImageView.invalidate();
				}
			} else if (systemStatus.rssiLever == AppContext.SystemStatus.RSSILEVER_5) {
				if(antennaImageView != null){
					antennaImageView.setImageResource(R.drawable.titilebar_antenna_6);
					antennaImageView.invalidate();
				}
			}
    	} else {
			// no signal level or spp channel not connected
			if(antennaImageView != null){
				// Reached when the level is RSSILEVER_0 or the SPP link is down, whatever the
				// level.
				antennaImageView.setImageResource(R.drawable.titilebar_antenna_1);
				antennaImageView.invalidate();
			}
    	}
		}
	}

}
