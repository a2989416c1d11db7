/*
 * Shows one day's activity log as a list and lets the user add a manual sleep period inside a gap
 * through a wheel-based time picker dialog. getView turns each log entry into a list row whose
 * kind (normal, add, delete) depends on the entry's source and state, and repaint refills the same
 * row list later. The row adapter reports button presses to listAdapterHandler, which routes add
 * presses through setDate to showDialog and delete presses to the database. The dialog is built
 * once on first use and reused; mStartTime and mEndTime hold the gap being filled and bound what
 * the add button will save. getView must run first, since it sets mContext and amPmArray, which
 * the dialog uses.
 */
package com.WelveRel.BabyMat;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.WelveRel.BabyMat.AppContext.ACTIVITYLOG_DAILY_DETAILS_LISTITEM;
import com.WelveRel.BabyMat.AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS;
import com.WelveRel.BabyMat.AppContext.LOGTYPE;
import com.WelveRel.BabyMat.util.AlertUtil;
import com.WelveRel.BabyMat.util.CalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class ActivityLogDayDetailsTable {
	
	private static final String TAG = "ActivityLogDayDetailsTable";
	
	/**
	 * Message codes the row adapter puts in Message.what; DELETE is defined as ADD + 1, so the two
	 * always differ.
	 */
	public static final int ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD = 1;
	public static final int ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_DELETE= ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD + 1;
	
	public static final String  ACTIVITYLOG_LISTVIEW_PARAM_KEY_DEFAULT = "ACTIVITYLOG_LISTVIEW_PARAM_KEY_";

	
	/**
	 * Localised AM and PM labels, index 0 for AM and 1 for PM, matching the values the AM/PM
	 * wheels report; filled in getView.
	 */
	private String[] amPmArray = null;
	
	private LinearLayout mView = null;
	private LinearLayout dialogView = null;
	
	private Context				mContext = null;
	private ListView  			contentView = null;
	private ActivityLogDailyListViewLazyAdapter listViewAdapter;	
	/**
	 * Row models backing listViewAdapter; getView and repaint clear and refill this same list
	 * object so the adapter keeps seeing current data.
	 */
	ArrayList<ACTIVITYLOG_DAILY_DETAILS_LISTITEM> paramDataAdapter = null;
	private LayoutInflater mInflater;
	
	
	/**
	 * Receives button presses from the row adapter: arg1 carries the row position and obj the log
	 * entry behind the row.
	 */
	private final Handler listAdapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_ADD:

				OnAddClicked(msg.arg1, (HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS)msg.obj);
				break;
			case ACTIVITYLOG_LISTVIEW_BUTTONCLICKED_DELETE:

				OnDeleteClicked(msg.arg1, (HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS)msg.obj);
				break;

			default:
				break;
			}
		}

	};
	
	/**
	 * Twelve-hour "hh:mm" pattern with no AM/PM marker; callers append the localised AM or PM
	 * label themselves.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("hh:mm");

	private Button cancelBtm = null;
	private Button addBtn = null;
	private TextView descriptionTextView = null;

	/**
	 * Both flags are only read and written by the wheel listeners in showDialog; timeScrolled is
	 * true while any wheel is scrolling and keeps the change listeners from logging mid-scroll.
	 */
	private boolean timeChanged = false;
	private boolean timeScrolled = false;

	private WheelView startHoursWheel = null;
	private WheelView startMinsWheel = null;
	private WheelView startAmPmWheel = null;
	
	private WheelView endHoursWheel = null;
	private WheelView endMinsWheel = null;
	private WheelView endAmPmWheel = null;
	
	/**
	 * Bounds of the gap the user is filling, copied in setDate; they seed the wheels and limit the
	 * period OnAddClick accepts.
	 */
	private Date mStartTime = null;
	private Date mEndTime = null;

	/**
	 * Index equals hour modulo 12, so index 0 shows "12" and stands for hour 0 in the AM half and
	 * hour 12 in the PM half.
	 */
	private String[] hourArray = { 
			"12", "01", "02", "03", "04",
			"05", "06", "07", "08", "09",
			"10", "11"};
	
	
	/**
	 * Built lazily by the first showDialog call and reused after that.
	 */
	Dialog addSleepTimeDialog;


	
	/**
	 * Builds the list from scratch and returns it; the context is kept for the dialog and string
	 * lookups later.
	 */
	public ListView getView(Context context, FragmentManager fm, 
			ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS> logList) {
		
		mContext = context;

		amPmArray = new String[2];
		amPmArray[0] = (String) mContext.getText(R.string.historyview_am);
		amPmArray[1] = (String) mContext.getText(R.string.historyview_pm);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated only to obtain the ListView defined in it.
		mView = (LinearLayout) mInflater.inflate(R.layout.historyview_listview, null);
		
		contentView = (ListView) mView.findViewById(R.id.hisotrylog_details_Listview);
		
		// Detaching the ListView from its inflated parent lets the caller attach it elsewhere;
		// Android refuses to add a view that still has a parent.
		mView.removeView(contentView);
		
		// construct view adapter and copy data
		if (paramDataAdapter == null) {
			paramDataAdapter = new ArrayList<ACTIVITYLOG_DAILY_DETAILS_LISTITEM>();
		} else {
			paramDataAdapter.clear();
		}
		
		if (logList != null && logList.size() >= 1) {
			for (int i = 0; i < logList.size(); i++) {
				HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS tmp = logList.get(i);
				
				// Entries from the mat always become normal rows; manual entries pick their row
				// kind from babyState: not sleeping gives an add row, moving a normal row,
				// sleeping a delete row.
				if (tmp.isLogFromMat) {
					paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_NORMAL, tmp));
				} else {
					// human added cell
		            if (tmp.babyState == LOGTYPE.LOGTYPE_NOTSLEEPING.ordinal()) {
						paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_ADD, tmp));
		            } else if (tmp.babyState == LOGTYPE.LOGTYPE_MOVING.ordinal()) {
						paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_NORMAL, tmp));
		            } else if (tmp.babyState == LOGTYPE.LOGTYPE_SLEEPING.ordinal()) {
						paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_DELETE, tmp));
		            }
				}
			}
		} else {
			// no sleeping logged, add an empty cell
			paramDataAdapter.add(0, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_NORMAL, null));
		}
		
		listViewAdapter = new ActivityLogDailyListViewLazyAdapter(context , listAdapterHandler, paramDataAdapter);
		
		if (listViewAdapter != null && contentView != null) {
			contentView.setAdapter(listViewAdapter);
			contentView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		return contentView;

	}
	
	/**
	 * Rebuilds the rows with the same mapping as getView and notifies the adapter; it does nothing
	 * until getView has created paramDataAdapter.
	 */
	public void repaint(ArrayList<HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS> logList) {
		// construct view adapter and copy data
		if (paramDataAdapter != null) {
			paramDataAdapter.clear();
			
			if (logList != null && logList.size() >= 1) {
				for (int i = 0; i < logList.size(); i++) {
					HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS tmp = logList.get(i);
					
					if (tmp.isLogFromMat) {
						paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_NORMAL, tmp));
					} else {
						// human added cell
						
						
			            if (tmp.babyState == LOGTYPE.LOGTYPE_NOTSLEEPING.ordinal()) {
							paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_ADD, tmp));
			            } else if (tmp.babyState == LOGTYPE.LOGTYPE_MOVING.ordinal()) {
							paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_NORMAL, tmp));
			            } else if (tmp.babyState == LOGTYPE.LOGTYPE_SLEEPING.ordinal()) {
							paramDataAdapter.add(i, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_DELETE, tmp));
			            }
					}
				}
			} else {
				// no sleeping logged, add an empty cell
				paramDataAdapter.add(0, new ACTIVITYLOG_DAILY_DETAILS_LISTITEM(AppContext.ACTIVITYLOG_LISTVIEW_ID_NORMAL, null));
			}
			
			if (listViewAdapter != null) {
				listViewAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Despite its name, this only stores the times and opens the dialog through setDate.
	 */
	private void OpenSleepingTimePickerFragment(Date startTime, Date endTime) {
		
		setDate(startTime, endTime);

	}	
	
	/**
	 * Handles an add-row press: the entry's start and end become the window the new sleep period
	 * must fit in.
	 */
	private void OnAddClicked(int position, HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS details) {
		
		Log.d(TAG, "OnAddClicked, position-" + position);
		
		if (position >= 0 && details != null) {
			OpenSleepingTimePickerFragment(details.startTime, details.endTime);


		} else {
			Log.e(TAG, "OnDeleteClicked invalid param");
			
		}
	}
	
	/**
	 * Removes the entry by its database id; the list is not refreshed here, so the caller must
	 * call repaint to drop the row.
	 */
	private void OnDeleteClicked(int position, HISTORYLOG_TABLEVIEW_PARAMETER_DAY_ACTIVITY_DETAILS details) {
		
		Log.d(TAG, "OnDeleteClicked, position-" + position);
		if (position < 0 || details == null) {
			Log.e(TAG, "OnDeleteClicked invalid param");
			return;
		}
		
		AppContext.getInstance().deleteDataFromDbById(details.idInDatebase);
	}
	
	
	/**
	 * The first call inflates the dialog layout, wires the buttons and the six wheels, and keeps
	 * them in fields; every call then sets the wheels from mStartTime and mEndTime before showing
	 * the dialog.
	 */
	public void showDialog() {
	    if (addSleepTimeDialog == null) {
	    	addSleepTimeDialog = new Dialog(mContext);
	    	addSleepTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogView = (LinearLayout) mInflater.inflate(R.layout.historylog_sleeping_timepicker_fragment, null);

			TextView sleepTimerTitle = (TextView) dialogView.findViewById(R.id.sleep_time_title);
			sleepTimerTitle.setSelected(true);
			sleepTimerTitle.setEnabled(false);

			cancelBtm = (Button) dialogView.findViewById(R.id.buttonCancel);
			cancelBtm.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	addSleepTimeDialog.dismiss();
	            }
			});

			addBtn = (Button) dialogView.findViewById(R.id.buttonAdd);
			addBtn.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {

		        	// The wheels are fields assigned later in this same method, so the add button
		        	// checks them before reading any of them.
		        	if (startHoursWheel == null || startMinsWheel == null || startAmPmWheel == null
		        			|| endHoursWheel == null || endMinsWheel == null || endAmPmWheel == null ) {
		        		return;
		        	}
		        	Date sleepStartTime = null;
		        	Date sleepEndTime = null;
		        	// Copying the gap's dates keeps their calendar day; only hour and minute are
		        	// replaced from the wheels.
		        	if (mStartTime != null && mEndTime != null) {
		        		sleepStartTime = new Date(mStartTime.getTime());
		        		sleepEndTime = new Date(mEndTime.getTime());
		        		
		        		// PM adds 12 to the wheel index. For example PM with hour item 3 ("03")
		        		// and minute item 15 gives 15:15, while AM with item 0 ("12") gives 00:15.
		        		if (startAmPmWheel.getCurrentItem() == 1) {
			        		sleepStartTime.setHours(startHoursWheel.getCurrentItem() + 12);
			        		sleepStartTime.setMinutes(startMinsWheel.getCurrentItem());	        			        			
		        		} else {
			        		sleepStartTime.setHours(startHoursWheel.getCurrentItem());
			        		sleepStartTime.setMinutes(startMinsWheel.getCurrentItem());	        			        			        			
		        		}
		        		
		        		if (endAmPmWheel.getCurrentItem() == 1) {
			        		sleepEndTime.setHours(endHoursWheel.getCurrentItem() + 12);
			        		sleepEndTime.setMinutes(endMinsWheel.getCurrentItem());	        			        			
		        		} else {
			        		sleepEndTime.setHours(endHoursWheel.getCurrentItem());
			        		sleepEndTime.setMinutes(endMinsWheel.getCurrentItem());	        			        			        			
		        		}
		        	} else {
		        		// With no stored gap, today's date is used and the hour wheel index is
		        		// applied as the hour directly.
		        		sleepStartTime = new Date(System.currentTimeMillis());
		        		sleepEndTime = new Date(System.currentTimeMillis());
		        		
		        		sleepStartTime.setHours(startHoursWheel.getCurrentItem());
		        		sleepStartTime.setMinutes(startMinsWheel.getCurrentItem());			        		
		        		
		        		sleepEndTime.setHours(endHoursWheel.getCurrentItem());
		        		sleepEndTime.setMinutes(endMinsWheel.getCurrentItem());
		        	}

		        	OnAddClick(sleepStartTime, sleepEndTime);
		        }
		    });

			// The description reads mStartTime and mEndTime, so it reflects the gap passed to
			// setDate before this first call; setDate refreshes it on later calls.
			descriptionTextView = (TextView) dialogView.findViewById(R.id.sleep_time_message2);
			if (descriptionTextView != null) {
				String startTime = formatter.format(mStartTime);
				// The AM/PM label comes from the 24-hour field: 14:05 formats as "02:05" followed
				// by the PM label.
				if (CalUtil.getCalendar(mStartTime).get(Calendar.HOUR_OF_DAY) < 12) {
					startTime +=  mContext.getText(R.string.historyview_am);
				} else {
					startTime +=  mContext.getText(R.string.historyview_pm);
				}
				
				
				String endTime = formatter.format(mEndTime);
				if (CalUtil.getCalendar(mEndTime).get(Calendar.HOUR_OF_DAY) < 12) {
					endTime +=  mContext.getText(R.string.historyview_am);
				} else {
					endTime +=  mContext.getText(R.string.historyview_pm);
				}
				
				String text = mContext.getResources().getString(R.string.historyview_add_time_message2,startTime, endTime);
				
				descriptionTextView.setText(text);
			}

			
			startHoursWheel = (WheelView) dialogView.findViewById(R.id.starthour);
			if (startHoursWheel != null) {
				startHoursWheel.setViewAdapter(new ArrayWheelAdapter<String>(mContext, hourArray));
			}
			// Cyclic hour and minute wheels wrap from the last item back to the first, for example
			// minute 59 to 00.
			startHoursWheel.setCyclic(true);
			
			startMinsWheel = (WheelView) dialogView.findViewById(R.id.startmins);
			// Minute wheel items are 0 to 59 and are shown with two digits, so the selected index
			// equals the minute.
			startMinsWheel.setViewAdapter(new NumericWheelAdapter(mContext, 0, 59, "%02d"));
			startMinsWheel.setCyclic(true);
			
			startAmPmWheel = (WheelView) dialogView.findViewById(R.id.startampm);
			if (startAmPmWheel != null) {
				startAmPmWheel.setViewAdapter(new ArrayWheelAdapter<String>(mContext, amPmArray));
			}
			
			// These helper calls attach listeners whose bodies do nothing; the listeners that log
			// are added next.
			addChangingListener(startMinsWheel, "startmin");
			addChangingListener(startHoursWheel, "starthour");
			addChangingListener(startAmPmWheel, "startampm");
			
			

			// Shared by the three start wheels; it logs the selected start items only when no
			// scroll is in progress, since onScrollingFinished logs the final values after a
			// scroll.
			OnWheelChangedListener startwheelListener = new OnWheelChangedListener() {
		        @Override
		        public void onChanged(WheelView wheel, int oldValue, int newValue) {
		        	if (!timeScrolled) {
		                timeChanged = true;
		                Log.d(TAG, "onChanged:" + String.valueOf(startHoursWheel.getCurrentItem())); 
		                Log.d(TAG, String.valueOf(startMinsWheel.getCurrentItem()));
		                Log.d(TAG, String.valueOf(startAmPmWheel.getCurrentItem()));
		                timeChanged = false;        		
		        	}
		        }
		    };
		    
		    startHoursWheel.addChangingListener(startwheelListener);
		    startMinsWheel.addChangingListener(startwheelListener);
		    startAmPmWheel.addChangingListener(startwheelListener);

		    // Tapping an item scrolls its wheel to that item with animation.
		    OnWheelClickedListener startclick = new OnWheelClickedListener() {
	            @Override
	            public void onItemClicked(WheelView wheel, int itemIndex) {
	                wheel.setCurrentItem(itemIndex, true);
	            }
	        };
	        startHoursWheel.addClickingListener(startclick);
	        startMinsWheel.addClickingListener(startclick);
	        startAmPmWheel.addClickingListener(startclick);

	        // Brackets a scroll with timeScrolled so change events during the scroll are skipped;
	        // the end of the scroll logs the final selection once.
	        OnWheelScrollListener startscrollListener = new OnWheelScrollListener() {
	            @Override
	            public void onScrollingStarted(WheelView wheel) {
	            	timeScrolled = true;
	            }
	            @Override
	            public void onScrollingFinished(WheelView wheel) {
	            	timeScrolled = false;
	            	timeChanged = true;
	                Log.d(TAG, "onScrollingFinished:" + String.valueOf(startHoursWheel.getCurrentItem())); 
	                Log.d(TAG, String.valueOf(startMinsWheel.getCurrentItem()));
	                Log.d(TAG, String.valueOf(startAmPmWheel.getCurrentItem()));
	            	timeChanged = false;        	
	            }
	        };
	        startHoursWheel.addScrollingListener(startscrollListener);
	        startMinsWheel.addScrollingListener(startscrollListener);
	        startAmPmWheel.addScrollingListener(startscrollListener);

	        
	        // The end wheels use the same adapters, wrapping and listener setup as the start
	        // wheels, with their own listener objects.
	        endHoursWheel = (WheelView) dialogView.findViewById(R.id.endhour);
			if (endHoursWheel != null) {
				endHoursWheel.setViewAdapter(new ArrayWheelAdapter<String>(mContext, hourArray));
			}
			endHoursWheel.setCyclic(true);
			
			endMinsWheel = (WheelView) dialogView.findViewById(R.id.endmins);
			endMinsWheel.setViewAdapter(new NumericWheelAdapter(mContext, 0, 59, "%02d"));
			endMinsWheel.setCyclic(true);
			
			endAmPmWheel = (WheelView) dialogView.findViewById(R.id.endampm);
			if (endAmPmWheel != null) {
				endAmPmWheel.setViewAdapter(new ArrayWheelAdapter<String>(mContext, amPmArray));
			}
			
			addChangingListener(endMinsWheel, "endmin");
			addChangingListener(endHoursWheel, "endhour");
			addChangingListener(endAmPmWheel, "endampm");

			// Logs the end hour and minute after a change outside of a scroll.
			OnWheelChangedListener endwheelListener = new OnWheelChangedListener() {
		        @Override
		        public void onChanged(WheelView wheel, int oldValue, int newValue) {
		        	if (!timeScrolled) {
		                timeChanged = true;
		                Log.d(TAG, "endwheelListener onChanged:" + String.valueOf(endHoursWheel.getCurrentItem())); 
		                Log.d(TAG, String.valueOf(endMinsWheel.getCurrentItem()));
		                timeChanged = false;        		
		        	}
		        }
		    };		    
			endHoursWheel.addChangingListener(endwheelListener);
			endMinsWheel.addChangingListener(endwheelListener);
			endAmPmWheel.addChangingListener(endwheelListener);

		    OnWheelClickedListener endclick = new OnWheelClickedListener() {
	            @Override
	            public void onItemClicked(WheelView wheel, int itemIndex) {
	                wheel.setCurrentItem(itemIndex, true);
	            }
	        };
	        endHoursWheel.addClickingListener(endclick);
	        endMinsWheel.addClickingListener(endclick);
	        endAmPmWheel.addClickingListener(endclick);

	        OnWheelScrollListener endscrollListener = new OnWheelScrollListener() {
	            @Override
	            public void onScrollingStarted(WheelView wheel) {
	            	timeScrolled = true;
	            }
	            @Override
	            public void onScrollingFinished(WheelView wheel) {
	            	timeScrolled = false;
	            	timeChanged = true;
	                Log.d(TAG, "endscrollListener onScrollingFinished:" + String.valueOf(endHoursWheel.getCurrentItem())); 
	                Log.d(TAG, String.valueOf(endMinsWheel.getCurrentItem()));
	                Log.d(TAG, String.valueOf(endAmPmWheel.getCurrentItem()));
	            	timeChanged = false;        	
	            }
	        };
	        endHoursWheel.addScrollingListener(endscrollListener);
	        endMinsWheel.addScrollingListener(endscrollListener);
	        endAmPmWheel.addScrollingListener(endscrollListener);

			// The dialog can be closed with the back key or by touching outside it, as well as
			// with the cancel button.
			addSleepTimeDialog.setContentView(dialogView);
			addSleepTimeDialog.setCancelable(true);
			addSleepTimeDialog.setCanceledOnTouchOutside(true);

	    }
	    
	    // set date
	    if (mStartTime != null) {
            // getHours returns 0 to 23; hours 0 to 11 map to the AM half and 12 to 23 to the PM
            // half with 12 subtracted. For example 13 selects item 1 ("01") with PM, and 0 selects
            // item 0 ("12") with AM.
            int h = mStartTime.getHours();
            if (h >= 0 && h < 12) {
            	startHoursWheel.setCurrentItem(h);
            	startAmPmWheel.setCurrentItem(0);
            } else if (h >= 12) {
            	startHoursWheel.setCurrentItem(h - 12);
            	startAmPmWheel.setCurrentItem(1);
            } else {
            	startHoursWheel.setCurrentItem(0);
            	startAmPmWheel.setCurrentItem(0);
            }		    	
	    	startMinsWheel.setCurrentItem(mStartTime.getMinutes());
	    } else {
	    	// Without a stored start the wheels open at "12", "00", AM, which is midnight.
	    	startHoursWheel.setCurrentItem(0);
	    	startMinsWheel.setCurrentItem(0);
	    	startAmPmWheel.setCurrentItem(0);
	    }
	    
	    // end time
	    if (mEndTime != null && mStartTime != null) {
            int h = mEndTime.getHours();
            if (h >= 0 && h < 12) {
            	endHoursWheel.setCurrentItem(h);
            	endAmPmWheel.setCurrentItem(0);
            } else if (h >= 12) {
            	endHoursWheel.setCurrentItem(h - 12);
            	endAmPmWheel.setCurrentItem(1);
            } else {
            	endHoursWheel.setCurrentItem(0);
            	endAmPmWheel.setCurrentItem(0);
            }		    	
	    	endMinsWheel.setCurrentItem(mEndTime.getMinutes());
	    } else {
	    	endHoursWheel.setCurrentItem(0);
	    	endMinsWheel.setCurrentItem(0);
	    	endAmPmWheel.setCurrentItem(0);	    	
	    }

	    addSleepTimeDialog.show();
	}
	
	/**
	 * Saves the picked period only if it is non-empty, start before end, and lies inside the gap.
	 * For a gap of 13:00 to 15:00, 13:30 to 14:00 is saved, while 12:45 to 14:00 or 14:00 to 14:00
	 * is rejected.
	 */
	private void OnAddClick(Date sleepStartTime, Date sleepEndTime) {
		Log.d(TAG, "OnAddClick:" + sleepStartTime.toString() + "|" + sleepEndTime.toString());
		
		boolean bSleepTimeSaveSuccess = false;
		if (sleepStartTime != null && sleepEndTime != null 
				&& !sleepStartTime.after(sleepEndTime) 
            	&& sleepStartTime.getTime() != sleepEndTime.getTime() 
            	&& !sleepStartTime.before(mStartTime) 
            	&& !sleepEndTime.after(mEndTime)) {
			// The dialog closes only when the save succeeds; after a failure or a rejected period
			// it stays open with the user's selection so they can correct it.
			bSleepTimeSaveSuccess = AppContext.getInstance().SaveManualSleepLogDataToDB(sleepStartTime, sleepEndTime);
			
			if (bSleepTimeSaveSuccess) {
            	Log.d(TAG, "Saved successful");
            	addSleepTimeDialog.dismiss();
            } else {
            	Log.d(TAG, "Saved failed");
            	// The error text quotes the allowed gap bounds in "hh:mm" form, without AM/PM
            	// labels.
            	String startTime = formatter.format(mStartTime);
				String endTime = formatter.format(mEndTime);
				
				String text = mContext.getResources().getString(R.string.historyview_error_message, startTime, endTime);
				AlertUtil.showDialog(mContext,"", text);
            	return;
            }
			
		} else {
			Log.e(TAG, "param invalid");

			String startTime = formatter.format(mStartTime);
			String endTime = formatter.format(mEndTime);
			
			String text = mContext.getResources().getString(R.string.historyview_error_message, startTime, endTime);
			AlertUtil.showDialog(mContext,"", text);
			return;
		}	
	}
	
	
	/**
	 * Copies the bounds so later changes to the caller's Date objects do not move the window; both
	 * arguments must be non-null, since clone is called on each.
	 */
	public void setDate(Date startTime, Date endTime) {
		mStartTime = (Date) startTime.clone();
    	mEndTime = (Date) endTime.clone();
		// On the first call the dialog does not exist yet, so this view is null and showDialog
		// writes the description while building the dialog.
		if (descriptionTextView != null) {		
			String startTimeText = formatter.format(mStartTime);
			if (CalUtil.getCalendar(mStartTime).get(Calendar.HOUR_OF_DAY) < 12) {
				startTimeText +=  mContext.getText(R.string.historyview_am);
			} else {
				startTimeText +=  mContext.getText(R.string.historyview_pm);
			}	

			String endTimeText = formatter.format(mEndTime);
			if (CalUtil.getCalendar(mEndTime).get(Calendar.HOUR_OF_DAY) < 12) {
				endTimeText +=  mContext.getText(R.string.historyview_am);
			} else {
				endTimeText +=  mContext.getText(R.string.historyview_pm);
			}

			String text = mContext.getResources().getString(R.string.historyview_add_time_message2,
					startTimeText, endTimeText);

			descriptionTextView.setText(text);
		}
		
		showDialog();
	}

	/**
	 * Registers a listener with an empty body on the wheel.
	 */
	private void addChangingListener(final WheelView wheel, final String label) {
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });
    }
	
}
