/*
 * Builds and refreshes the list shown under the monthly activity log, one row per sleeping-details
 * entry. getView inflates the list layout, detaches its ListView and fills the row list. It then
 * attaches a row adapter that reports button clicks to listAdapterHandler. repaint later refills
 * the same row list and tells the adapter to redraw.
 */
package com.WelveRel.BabyMat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class ActivityLogMonthlyDetailsTable {	
	private static final String TAG = "ActivityLogMonthlyDetailsTable";
	
	public static final String ACTIVITYLOG_LISTVIEW_PARAM_KEY_DEFAULT = "ACTIVITYLOG_LISTVIEW_PARAM_KEY_";
	
	/**
	 * Message codes that listAdapterHandler matches against msg.what.
	 */
	public static final int ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD = 1;
	public static final int ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_DELETE = 2;
	
	private LayoutInflater mInflater;
	private LinearLayout mView = null;    
	private Context mContext = null;
	private ListView contentView = null;
	
	private ActivityLogWeeklyListViewLazyAdapter listViewAdapter;
	/**
	 * Created on the first getView or repaint and then reused, because later calls clear and
	 * refill this same instance, which is the list handed to the adapter.
	 */
	ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM> paramDataAdapter = null;
	
	public ListView getView(Context context, ArrayList<AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> logList) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = (LinearLayout) mInflater.inflate(R.layout.historyview_listview, null);
				
		contentView = (ListView)mView.findViewById(R.id.hisotrylog_details_Listview);
		// The ListView is taken out of the inflated LinearLayout so the caller can add it to its
		// own parent, since Android rejects adding a view that already has a parent.
		mView.removeView(contentView);
		
		if (paramDataAdapter == null) {
			paramDataAdapter = new ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM>();
		} else {
			paramDataAdapter.clear();
		}
	
		// A null or empty log gives rows 0 to 29, each with type ACTIVITYLOG_LISTVIEW_ID_MONTHLY
		// and null details, while a log of 5 entries gives exactly 5 rows.
		if(logList == null || logList.size() < 1) {		
			/*no log data: fill the table with empty rows*/
			for(int idx = 0; idx < 30; idx++ ) {
				paramDataAdapter.add(idx, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_MONTHLY, null));
			}
		} else {			
			for(int idx = 0; idx < logList.size(); idx++ ) {
				paramDataAdapter.add(idx, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_MONTHLY, logList.get(idx)));
			}		
		}			
		// getView builds a new adapter on every call, and repaint only notifies the one built
		// last.
		listViewAdapter = new ActivityLogWeeklyListViewLazyAdapter(context, listAdapterHandler, paramDataAdapter);  
		
		if((listViewAdapter != null) && (contentView != null)) {
			contentView.setAdapter(listViewAdapter);
			contentView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		return contentView;
	}
	
	public void repaint(ArrayList<AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> logList) {		
		if (paramDataAdapter == null) {
			paramDataAdapter = new ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM>();
		} else {
			paramDataAdapter.clear();
		}
		
		if(logList == null || logList.size() < 1) {		
			/*no log data: fill the table with empty rows*/
			for(int idx = 0; idx < 30; idx++ ) {
				paramDataAdapter.add(idx, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_MONTHLY, null));
			}
		} else {			
			for(int idx = 0; idx < logList.size(); idx++ ) {
				paramDataAdapter.add(idx, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_MONTHLY, logList.get(idx)));
			}		
		}
	
		// Before any getView call there is no adapter, so repaint only fills the row list.
		if (listViewAdapter != null) {
			listViewAdapter.notifyDataSetChanged();
		}			
	}

	/*handles button clicks reported by the list adapter*/
	private final Handler listAdapterHandler = new Handler() {
		// The handler is created without a Looper argument, so it binds to the looper of the
		// thread that constructs this table, and that thread must have one.
		@Override
		public void handleMessage(Message msg) {			
			switch (msg.what) {
				case ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD: {					
					OnAddClicked();
					break;
				}
				case ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_DELETE: {
					Bundle dataPakage = msg.getData();
					if(dataPakage != null) {
						OnDeleteClicked();
					}					
					break;
				}
				default: {					
					break;
				}
			}//switch
		}//handleMessage
	};
	
	private void OnAddClicked() {
		Log.d("ActivityView", "OnAddClicked");
	}
	
	private void OnDeleteClicked() {
		Log.d("ActivityView", "OnDeleteClicked");
	}

}
