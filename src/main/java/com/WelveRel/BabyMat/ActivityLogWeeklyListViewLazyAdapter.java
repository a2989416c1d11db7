/*
 * Turns each list item into a history row: getView reads the item's day and night sleep minutes
 * and formats them as hours. It then inflates either a weekly row labelled by weekday or a monthly
 * row labelled by day number, depending on the item's typeId. listData is the caller's list
 * itself, so both the caller's changes and removeAt act on it directly, and getCount follows its
 * size.
 */
package com.WelveRel.BabyMat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityLogWeeklyListViewLazyAdapter extends BaseAdapter {
	private static final String TAG = "ActivityLogListViewLazyAdapter";

	/**
	 * Static, so every adapter shares one inflater and each new adapter replaces it.
	 */
	private static LayoutInflater inflater = null;
	ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM> listData = null;
	Resources r = null;

	private View vi=null;

	Context context;
	private Handler msgHandler;

	public ActivityLogWeeklyListViewLazyAdapter(Context c, Handler handler , ArrayList<AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM> dataAdapter ){
		context=c;

		this.msgHandler = handler;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if( dataAdapter != null ) {
			listData = dataAdapter;
		}

}

@Override
public int getCount() {
	return listData != null ? listData.size() : 0;
}

@Override
public Object getItem(int position) {
	// Returns the position, not the list item.
	return position;
}

@Override
public long getItemId(int position) {
	return position;
}

public void removeAt(int position) {
	Log.i(TAG, "removeAt() position "+position);
	// Removes from the shared list without calling notifyDataSetChanged, so the list redraws only
	// when something else notifies it.
	listData.remove(position);
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	Log.d(TAG, "getView() position "+position);

	int listItemTypeId;
	String dayTitleStr="";
	String nightTitleStr="";

	// Used when the position is past the end or the item is null; both time strings then stay
	// empty.
	listItemTypeId = 1;
	if( listData != null && position < getCount() ){

		AppContext.ACTIVITYLOG_WEEKLY_DETAILS_LISTITEM item = listData.get(position);
		if( item != null ){

			if( item.mDetails != null ) {

				// Minutes become hours: 90 day minutes give 1.5 and show as "1.5"; the width of 2
				// is narrower than any such result, so it adds no padding.
				double hours = (double)item.mDetails.daySleepingLogMins/60d;

				// display hours with one decimal place
				dayTitleStr = String.format("%2.1f", hours);
				// update night time
				hours = (double)item.mDetails.nightSleepingLogMins/60d;

				nightTitleStr = String.format("%2.1f", hours);

			}
			listItemTypeId = item.typeId;
		}
	}

	switch( listItemTypeId ){
	case AppContext.ACTIVITYLOG_LISTVIEW_ID_WEEKLY:
		// A new row is inflated on every call, and convertView is never reused.
		vi = inflater.inflate(R.layout.historyview_list_row_weekly, null);

		TextView title;

		title = (TextView)vi.findViewById(R.id.dayTime);
		title.setText(dayTitleStr);

		title = (TextView)vi.findViewById(R.id.nightTime);
		title.setText(nightTitleStr);

		TextView weeklyIconText = (TextView)vi.findViewById(R.id.iconTxt);
		if( weeklyIconText != null ){
			// Positions 0 to 6 map to Sunday through Saturday; any later position keeps the
			// layout's own icon text.
			switch( position ){
			case 0:
				weeklyIconText.setText(context.getString(R.string.weekday_sun));
				break;
			case 1:
				weeklyIconText.setText(context.getString(R.string.weekday_mon));
				break;
			case 2:
				weeklyIconText.setText(context.getString(R.string.weekday_tue));
				break;
			case 3:
				weeklyIconText.setText(context.getString(R.string.weekday_wed));
				break;
			case 4:
				weeklyIconText.setText(context.getString(R.string.weekday_thu));
				break;
			case 5:
				weeklyIconText.setText(context.getString(R.string.weekday_fri));
				break;
			case 6:
				weeklyIconText.setText(context.getString(R.string.weekday_sat));
				break;
			}
		}
		break;
	case AppContext.ACTIVITYLOG_LISTVIEW_ID_MONTHLY:
		vi = inflater.inflate(R.layout.historyview_list_row_monthly, null);

		TextView titleTmp;

		titleTmp = (TextView)vi.findViewById(R.id.dayTime);
		titleTmp.setText(dayTitleStr);

		titleTmp = (TextView)vi.findViewById(R.id.nightTime);
		titleTmp.setText(nightTitleStr);

		TextView iconTextView = (TextView)vi.findViewById(R.id.iconTxt);
		int indexTmp = position + 1; // display date start from 1
		if( iconTextView != null ){
			iconTextView.setText(Integer.toString(indexTmp));	// display 1 .. 31
		}
		break;
	}

// vi is a field: if the type matches neither case, this returns the view inflated by an earlier
// call, or null on the first call.
return vi;
}
}
