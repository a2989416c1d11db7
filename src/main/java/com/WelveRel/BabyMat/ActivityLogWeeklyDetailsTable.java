/*
 * Builds the weekly sleep-history list: getView inflates a layout, detaches its ListView and binds
 * it to an ActivityLogWeeklyListViewLazyAdapter over paramDataAdapter, with one row per
 * sleeping-details entry or seven blank rows when there are none. repaint refills that same list
 * in place and asks the adapter to redraw, so it only shows on screen after getView has created
 * the adapter. Row buttons report through listAdapterHandler, whose add and delete handlers only
 * log.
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

public class ActivityLogWeeklyDetailsTable {
	// Message ids sent by the list adapter
	public final static int ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD = 0x01;
	public final static int ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_DELETE = 0x02;

	private LinearLayout mView = null;
	private ListView contentView = null;
	private LayoutInflater mInflater;

	private ActivityLogWeeklyListViewLazyAdapter listViewAdapter;
	/**
	 * Shared with the adapter by reference, so clearing and refilling it here changes what the
	 * adapter shows without building a new adapter.
	 */
	ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM> paramDataAdapter = null;

	public ListView getView( Context context, ArrayList<AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> logList){
		mInflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mView = (LinearLayout)mInflater.inflate(R.layout.historyview_listview, null);
		contentView = (ListView)mView.findViewById(R.id.hisotrylog_details_Listview);
		// Detached from its inflated parent so the caller can add the ListView to its own layout;
		// Android throws if a view that still has a parent is added elsewhere.
		mView.removeView(contentView);

		if( paramDataAdapter == null ) {
			paramDataAdapter = new ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM>();
		} else {
			paramDataAdapter.clear();
		}

		if( logList != null && logList.size() >= 1) {
			for(int i=0;i<logList.size();i++){
				paramDataAdapter.add(i, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_WEEKLY, logList.get(i)));
			}
		} else {
			// no data: show an empty row for each day of the week
			for(int i=0;i<7;i++){
				// Null details make the adapter leave the day and night times blank while still
				// labelling the rows Sunday to Saturday by position.
				paramDataAdapter.add(i, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_WEEKLY, null));
			}
		}

		listViewAdapter = new ActivityLogWeeklyListViewLazyAdapter( context, listAdapterHandler , paramDataAdapter);

		if( listViewAdapter != null && contentView != null) {
			contentView.setAdapter(listViewAdapter);
			contentView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		return contentView;
	}

	public void repaint(ArrayList<AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> logList){
		if( paramDataAdapter == null ) {
			paramDataAdapter = new ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM>();
		} else {
			paramDataAdapter.clear();
		}

		if( logList != null && logList.size() >= 1) {
			for(int i=0;i<logList.size();i++){
				paramDataAdapter.add(i, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_WEEKLY, logList.get(i)));
			}
		} else {
			// no data: show an empty row for each day of the week
			for(int i=0;i<7;i++){
				paramDataAdapter.add(i, new AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_WEEKLY, null));
			}
		}

		// If getView has not run yet there is no adapter, and the refilled list stays undrawn
		// until one is created.
		if( listViewAdapter != null ){
			listViewAdapter.notifyDataSetChanged();
		}
	}

	private final Handler listAdapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what ){
			case ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD:
				OnAddClicked();
				break;
			case ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_DELETE:
				// The delete handler is reached only when the message carries no data bundle; any
				// other delete message is ignored.
				Bundle bundleVibrate = msg.getData();
				if( bundleVibrate == null ){
					OnDeleteClicked();
				}
				break;
			}
		}
	};

	private void OnAddClicked() {
		Log.d("ActivityView", "OnAddClicked");
	}

	private void OnDeleteClicked() {
		Log.d("ActivityView", "OnDeleteClicked");
	}
}
