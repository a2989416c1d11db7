/*
 * Feeds a ListView with one row per daily activity log entry, choosing each row's layout from the
 * entry's type. getView reads the title and type at a position and inflates a plain row, a row
 * with a delete button or a row with an add button. It tags the button with the row's position. A
 * click turns that tag back into an index and posts a Message with the entry's details to the
 * handler given at construction.
 */
package com.WelveRel.BabyMat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityLogDailyListViewLazyAdapter extends BaseAdapter {
	private static final String TAG = "ActivityLogListViewLazyAdapter";
    /**
     * Static, so every instance shares it, and each constructor call replaces it with an inflater
     * from the latest context.
     */
    private static LayoutInflater inflater = null;
    /**
     * Stays null when the constructor gets a null list, and getCount then reports 0 rows.
     */
    ArrayList<AppContext.ACTIVITYLOG_DAILY_DETAILS_LISTITEM> listData = null;
    Resources r = null;
    
    private Button deleteBtn = null;
    private Button addBtn = null;
    private Handler msgHandler;
    private View vi = null;    

    public ActivityLogDailyListViewLazyAdapter(Context context, Handler handler, ArrayList<AppContext.ACTIVITYLOG_DAILY_DETAILS_LISTITEM> dataAdapter) {
    	msgHandler = handler;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(dataAdapter != null) {
        	listData = dataAdapter;
		}
    }

    public int getCount() {
        return listData != null ? listData.size() : 0;
    }

    public Object getItem(int position) {
        // Returns the position itself, not the entry, so getItem(3) yields 3.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public void removeAt(int position) {
    	Log.i(TAG, "removeAt() position " + position);
    	// Only removes the entry, and the ListView shows the change once notifyDataSetChanged is
    	// called.
    	listData.remove(position);
    }
       
    public View getView(int position, View convertView, ViewGroup parent) {
    	Log.d(TAG, "getView() position " + position);    	
    	String titleStr = "";    	    	
		// Defaults to 0, so a missing list, an out-of-range position or a null entry reaches the
		// switch's default case with an empty title.
		int itemType = 0;	
		
		if(listData != null) {
			if(position < getCount()) {
				AppContext.ACTIVITYLOG_DETAILS_LISTITEM listItem = listData.get(position);
				if(listItem != null) {
					titleStr = listItem.titleStr;	
					itemType = listItem.typeId;
				}				
			}		
		}
		
		// set view by item's type		
		switch(itemType) {
			case AppContext.ACTIVITYLOG_LISTVIEW_ID_NORMAL: {
				// A new row is inflated on every call because convertView is never reused.
				vi = inflater.inflate(R.layout.historyview_list_row_normal, null);
				TextView title = (TextView)vi.findViewById(R.id.title);	    	
		    	title.setText(titleStr);	    	
				break;
			}
			case AppContext.ACTIVITYLOG_LISTVIEW_ID_DELETE: {
				vi = inflater.inflate(R.layout.historyview_list_row_deletebtn, null);
				TextView title = (TextView)vi.findViewById(R.id.title);	    	
		    	title.setText(titleStr);	    	
		    	deleteBtn = (Button)vi.findViewById(R.id.deleteButton);
		    	deleteBtn.setTag(position);
		    	deleteBtn.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Log.i(TAG, "getView() deleteButton OnClickListener, " + v.getTag());
		    			
		    			/*report the clicked row to the handler*/
		    			onDeleteClicked((Integer)v.getTag());    			
		    		}
		    	});
				break;
			}
			case AppContext.ACTIVITYLOG_LISTVIEW_ID_ADD: {
				vi = inflater.inflate(R.layout.historyview_list_row_addbtn, null);
				TextView title = (TextView)vi.findViewById(R.id.title);
				
				if(title != null) {
					if(titleStr != null) {
						title.setText(titleStr);
					}
				}
		    	
		    	addBtn = (Button)vi.findViewById(R.id.addButton);
		    	if(addBtn != null) {

		    		addBtn.setTag(position);
		    		addBtn.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
			    			Log.i(TAG, "getView() addButton OnClickListener, " + v.getTag());
			    			
			    			/*report the clicked row to the handler*/
			    			onAddClicked((Integer)v.getTag());    			
			    		}
			    	});		    		
		    	}
		    	
		    	break;
			}
			default: {
				break;
			}
		}

		return vi;
    }
    
    /**
     * Builds a delete message with what set to the delete code from ActivityLogDayDetailsTable,
     * arg1 set to the row index and obj set to that entry's mDetails, and sends nothing when no
     * handler was given. A click on row 2 gives arg1 2 and obj listData.get(2).mDetails.
     */
    private void onDeleteClicked(int idx) {
    	if (msgHandler != null) {
			Message msg = new Message();
			msg.what = ActivityLogDayDetailsTable.ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_DELETE;			
			msg.arg1 = idx;
			msg.obj = listData.get(idx).mDetails;
			
			msgHandler.sendMessage(msg);
		}
    }

    /**
     * Same as onDeleteClicked but with the add code, so the handler tells the two apart by
     * msg.what.
     */
    private void onAddClicked(int idx) {
    	if (msgHandler != null) {
			Message msg = new Message();
			msg.what = ActivityLogDayDetailsTable.ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD;			
			msg.arg1 = idx;
			msg.obj = listData.get(idx).mDetails;
			
			msgHandler.sendMessage(msg);
		}
    }

}
