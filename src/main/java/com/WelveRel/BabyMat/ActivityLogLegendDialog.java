/*
 * Shows a chart legend in a dialog without a title bar, choosing one of two panels in a
 * ViewSwitcher by chart type. setLegendType records a daily, weekly or monthly type, and onCreate
 * applies it through initLegend. Android runs onCreate when the dialog is first shown, so
 * setLegendType must be called before show for the choice to take effect.
 */
package com.WelveRel.BabyMat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ViewSwitcher;

/**
 * Activity log legend dialog
 */
public class ActivityLogLegendDialog extends Dialog {
	private static final String TAG = "ActivityLogLegendDialog";
	
	ViewSwitcher viewSwitcher;
	
	/**
	 * Starts as the none value, for which initLegend selects no panel and the switcher keeps
	 * showing its first child.
	 */
	private int mLegendType = INTENT_ACTIVITYLOG_LEGEND_TYPE_NONE_VALUE;
	public static final int INTENT_ACTIVITYLOG_LEGEND_TYPE_NONE_VALUE = 0;
	public static final int INTENT_ACTIVITYLOG_LEGEND_TYPE_DAILYCHART = 1;
	public static final int INTENT_ACTIVITYLOG_LEGEND_TYPE_WEEKLYCHART = 2;
	public static final int INTENT_ACTIVITYLOG_LEGEND_TYPE_MONTHLYCHART = 3;
	
	public static final String INTENT_ACTIVITYLOG_LEGEND_TYPE_KEY = "BABYMAT_INTENT_ACTIVITYLOG_LEGEND_TYPE";
    
    public ActivityLogLegendDialog(Context context) {
		super(context);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.historyview_info_legend_dialog);
        viewSwitcher = (ViewSwitcher)findViewById(R.id.legend_switcher);
        
        initLegend();
    }
    
    /**
	 * Set the legend type to display; unknown types are ignored
	 * @param type legend type of the chart
	 */
    public void setLegendType(int type) {
		switch(type) {
			case INTENT_ACTIVITYLOG_LEGEND_TYPE_DAILYCHART :
			case INTENT_ACTIVITYLOG_LEGEND_TYPE_WEEKLYCHART : 
			case INTENT_ACTIVITYLOG_LEGEND_TYPE_MONTHLYCHART: {
				mLegendType = type;
				break;
			}
		}
    }
    
    private void initLegend(){    	
    	// Daily uses panel 0, while weekly and monthly share panel 1.
    	switch(mLegendType) {
			case INTENT_ACTIVITYLOG_LEGEND_TYPE_DAILYCHART : {				
				viewSwitcher.setDisplayedChild(0);		
				break;
			}
			case INTENT_ACTIVITYLOG_LEGEND_TYPE_WEEKLYCHART : {				
				viewSwitcher.setDisplayedChild(1);
				break;				
			}
			case INTENT_ACTIVITYLOG_LEGEND_TYPE_MONTHLYCHART: {				
				viewSwitcher.setDisplayedChild(1);
				break;
			}
		}   	
    }    

}
