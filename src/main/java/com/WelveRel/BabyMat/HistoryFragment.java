/*
 * Drives a sleep-history screen that shows a baby's logged sleep for one day, week or month, as a
 * bar chart or a details table. A single static selectedDate and the currentChartId value are the
 * state that everything here reads. Buttons, the date picker result, the timer tick and resume all
 * change these and then ask AppContext.fetchHistoryLog(date, mode) for data. Modes 1, 2 and 3
 * match the day, week and month views. When that call returns false, rePaint runs at once: it
 * reloads the AchartEngineContext chart dataset and fills the hour and minute labels from
 * AppContext's per-day sleep details. OnSelectView swaps the chart or table into the layout, and
 * most heavy steps are posted to a Handler so they run after the current UI callback returns.
 */
package com.WelveRel.BabyMat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.WelveRel.BabyMat.ormDatabase.SleepLog;
import com.WelveRel.BabyMat.util.CalUtil;
import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.AchartEngineContext;
import org.achartengine.GraphicalView;

import pl.magot.vetch.widgets.DateWidget;

/**
 * Builds the view once and reuses it across onCreateView calls. Its callbacks
 * (OnHistorylogReceived, OnUpdateUIOff, invalidateView, onActivityCalendarResult) are public so
 * the hosting code can call them.
 */
public class HistoryFragment extends SherlockFragment implements BabymatCommandReceiver {
	
	protected static final String TAG = "HistoryView";
	

	public static long FETCHING_HISTORYLOG_TIMEOUT =  2000;
	private static long MINIMUM_UPDATE_TIME = 40000;
	
	/**
	 * Static, so the chosen day outlives this fragment instance and is shared with any other
	 * instance. It is null only until the first onCreateView, which sets it to now; OnSelectView
	 * and OpenDateWidget dereference it without a null check.
	 */
	public static Calendar selectedDate = null;
	
	/**
	 * Header text formats: the day view shows one full date, the week view joins start and end as
	 * "start ~ end" with the year only on the end, and the month view shows month and year with a
	 * leading space.
	 */
	private SimpleDateFormat dateformatDaily  = new SimpleDateFormat("MMM dd,yyyy");
	private SimpleDateFormat dateformatWeeklyStart  = new SimpleDateFormat("MMM dd");
	private SimpleDateFormat dateformatWeeklyEnd  = new SimpleDateFormat("MMM dd,yyyy");
	private SimpleDateFormat dateformatMonthly  = new SimpleDateFormat(" MMM yyyy");
	
	/**
	 * Chart builders live as long as the fragment; OnSelectView asks the matching one for a new
	 * GraphicalView each time its view is chosen, and mChartView holds whichever was built last.
	 */
	private ActivityLogDayBarChart             logChartDay = new ActivityLogDayBarChart();
	private ActivityLogWeeklyBarChart          logChartWeek = new ActivityLogWeeklyBarChart();
	private ActivityLogMonthlyBarChart         logChartMonth = new ActivityLogMonthlyBarChart();

	private GraphicalView                      mChartView = null;
	
	/**
	 * Table builders start null and are created on first use in OnSelectView, then kept and reused
	 * on later switches to the same table view.
	 */
	private ActivityLogDayDetailsTable         historyLogDayDetailsTable = null;
	private ActivityLogWeeklyDetailsTable     historyLogWeeklyDetailsTable = null;
	private ActivityLogMonthlyDetailsTable     historyLogMonthlyDetailsTable = null;
	
	private TextView                           totalSleepTimeHourText = null;
	private TextView                           totalSleepTimeMinsText = null;
	private TextView                           daySleepTimeHourText = null;
	private TextView                           daySleepTimeMinsText = null;
	private TextView                           nightSleepTimeHourText = null;
	private TextView                           nightSleepTimeMinsText = null;
	private TextView                           sleeptimeMsgText = null;
	/**
	 * Holds the last weekly or monthly average total from AppContext, in minutes; the daily path
	 * never writes it.
	 */
	private int                                totalSleepTimeMins = 0;
	
	private TextView                           txtCalendarDate = null;
	private Button                             btnHistoryDateCalendar = null;
	private Button                             btnChartMode = null;
	private Button                             btnViewSelectorDay = null;
	private Button                             btnViewSelectorWeek = null;
	private Button                             btnViewSelectorMonth = null;
	private Button                             btnSelectViewItemNext = null;
	private Button                             btnSelectViewItemPrev = null;
	private Button                             btnInfo = null;
	
	private Date                               lastUpdateDate = null;
	private String                             fetchHistoryLogDlgTitle = "";
	private String                             fetchHistoryLogDlgMsg = "";
	private String                             fetchHistoryLogDlgClose = "";
	
	private String                             sleeptimeHours = "";
	
	private Date                              lastAutoUpdateTime = null;
	
	/**
	 * Cached root view: the early return in onCreateView hands this same object back, so every
	 * field bound below stays valid across re-creation.
	 */
	private View mView = null;
	private View mDetailsView = null;
	
	/**
	 * Three periods, each in chart form and table form. The chart-mode button toggles between the
	 * two forms of one period, and the period buttons keep the current form.
	 */
	private enum HISTORY_VIEW_ID {
		HISTORY_VIEW_DAY,
		HISTORY_VIEW_DAY_TABLE,
		HISTORY_VIEW_WEEK,
		HISTORY_VIEW_WEEK_TABLE,
		HISTORY_VIEW_MONTH,
		HISTORY_VIEW_MONTH_TABLE,
	}
	/**
	 * The one value that decides which branch rePaint, the navigation buttons, OnInfoClicked and
	 * updateViewStatus take; it is written only in OnSelectView.
	 */
	private HISTORY_VIEW_ID      currentChartId = HISTORY_VIEW_ID.HISTORY_VIEW_DAY;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; every Runnable posted here
	 * runs later on that thread, after the current callback has returned.
	 */
	private Handler         handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        Log.i(TAG, "onCreate");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);    	
    	
    	Log.i(TAG, "onActivityCreated");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
		Log.i(TAG, "onCreateView");
    	
		if (mView != null) {

			  // Remove mView from its old parent, if necessary.
			  // Note: This is necessary if the fragment is pooled and restored (so is reattached)
			  // For example, on screen rotation this will be called but our fragment and mView
			  // are still alive so will not be recreated
			  View oldParent = (View)mView.getParent();
			  if (oldParent != null && oldParent != container) {
			    ((ViewGroup)oldParent).removeView(mView);
			  }

			  return mView;
		}
		    	
    	// Inflated with attachToRoot false, so the fragment framework attaches mView itself to the
    	// container.
    	mView = inflater.inflate(R.layout.historyview, container, false);
    	mDetailsView = inflater.inflate(R.layout.historyview_listview, container, false);
    	
    	LinearLayout layout = (LinearLayout) mView.findViewById(R.id.historyactivitychart);
        // The day chart is always placed first, whatever currentChartId holds; onResume then calls
        // OnSelectView(currentChartId), which replaces it with the view that is really selected.
        mChartView = logChartDay.getView(this.getActivity().getApplicationContext(),
        		                         getString(R.string.historyview_chart_title));
        layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        txtCalendarDate = (TextView)mView.findViewById(R.id.txtHistoryDateList);
        txtCalendarDate.setText(AchartEngineContext.getInstance().getHistoryLogDateStr());
        
        // Each period button keeps the current form: in a table view it opens the same period's
        // table, otherwise that period's chart.
        btnViewSelectorDay =  (Button)mView.findViewById(R.id.btnViewDay);
        btnViewSelectorDay.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isCurrentViewTable()) {
				  OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_DAY_TABLE);
				} else {
			  	  OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_DAY);
				}
			}});
        
        btnViewSelectorWeek =  (Button)mView.findViewById(R.id.btnViewWeek);
        btnViewSelectorWeek.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isCurrentViewTable()) {
				  OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_WEEK_TABLE);
				} else {
				  OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_WEEK);
				}
			}});
        
        btnViewSelectorMonth =  (Button)mView.findViewById(R.id.btnViewMonth);
        btnViewSelectorMonth.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isCurrentViewTable()) {
				  OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_MONTH_TABLE);
				} else {
					OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_MONTH);
				}
			}});
        
        btnInfo =  (Button)mView.findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				OnInfoClicked();
			}});
        
        btnSelectViewItemNext =  (Button)mView.findViewById(R.id.btnSelectViewItemNext);
        btnSelectViewItemNext.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				OnBtnSeletctViewItemNextClicked();
			}});
        
        btnSelectViewItemPrev =  (Button)mView.findViewById(R.id.btnSelectViewItemPrev);
        btnSelectViewItemPrev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				OnBtnSeletctViewItemPrevClicked();
			}});
        
        // Toggles between the chart and table form of the current period, for example WEEK to
        // WEEK_TABLE and back; the period itself never changes here.
        btnChartMode = (Button)mView.findViewById(R.id.btnIconDocument);
        btnChartMode.setOnClickListener(new View.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		switch(currentChartId){

        			case HISTORY_VIEW_DAY:
        			{
        				OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_DAY_TABLE);
        			}
        			break;
        			case HISTORY_VIEW_DAY_TABLE:
        			{
        				OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_DAY);
        			}
        			break;
        			case HISTORY_VIEW_WEEK:
        			{
        				OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_WEEK_TABLE);
        			}
        			break;
        			case HISTORY_VIEW_WEEK_TABLE:
        			{
        				OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_WEEK);
        			}
        			break;
        			case HISTORY_VIEW_MONTH:
        			{
    					OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_MONTH_TABLE);
        			}
        			break;
        			case HISTORY_VIEW_MONTH_TABLE:
        			{
        				OnSelectView(HISTORY_VIEW_ID.HISTORY_VIEW_MONTH);
        			}
        			break;
        			default:
        				break;
        		}
        	}});
        
        btnHistoryDateCalendar = (Button)mView.findViewById(R.id.btnIconCalender);
        btnHistoryDateCalendar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {		
				OpenDateWidget();
			}
        	
        });
        
        // Dialog strings are read here and stored in fields; nothing else in this class reads
        // them.
        fetchHistoryLogDlgTitle    = getString(R.string.historyview_fetchhistorylogdlg_title); 
        fetchHistoryLogDlgMsg      = getString(R.string.historyview_fetchhistorylogdlg_msg); 
        fetchHistoryLogDlgClose    = getString(R.string.historyview_fetchhistorylogdlg_close); 
        
        sleeptimeHours            = getString(R.string.historyview_sleep_time_hours_text);
        totalSleepTimeHourText   = (TextView)mView.findViewById(R.id.textSleeptimeHour);
        totalSleepTimeMinsText   = (TextView)mView.findViewById(R.id.textSleeptimeMins);
        daySleepTimeHourText   = (TextView)mView.findViewById(R.id.textDaySleeptimeHour);
        daySleepTimeMinsText   = (TextView)mView.findViewById(R.id.textDaySleeptimeMins);
        nightSleepTimeHourText   = (TextView)mView.findViewById(R.id.textNightSleeptimeHour);
        nightSleepTimeMinsText   = (TextView)mView.findViewById(R.id.textNightSleeptimeMins);
        sleeptimeMsgText  = (TextView)mView.findViewById(R.id.textSleeptimeMsg);
        
        // Must run after every button lookup above, because updateViewStatus calls setEnabled and
        // setBackgroundResource on those buttons without null checks.
        updateViewStatus(currentChartId);
        
        // Only the first creation ever, while the static date is still null, starts at the current
        // time; later creations keep whatever date was last chosen.
        if(selectedDate == null) {
          selectedDate = Calendar.getInstance();
          selectedDate.setTimeInMillis(System.currentTimeMillis());

           // Posted so the fetch runs after onCreateView returns; a false result repaints at once
           // from what AppContext already holds.
           handler.post(
                   new Runnable()
                   {
                      public void run()
                      {
                          if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 1) == false) {
                              rePaint();
                          }
                      }
                   }
           );
         }
                 
        return mView;        
    }    
    
    @Override
    public void onStart() {
    	super.onStart();
    	Log.i(TAG, "onStart");
    	
    }   
    
    /**
     * Sets the chart container and the six hour and minute labels to INVISIBLE and then back to
     * VISIBLE within one call, so all seven end up visible; sleeptimeMsgText is not touched.
     */
    private void hideAndUpdateUI(){
        LinearLayout layout = (LinearLayout) mView.findViewById(R.id.historyactivitychart); 
        layout.setVisibility(View.INVISIBLE);
        totalSleepTimeHourText.setVisibility(View.INVISIBLE);
        totalSleepTimeMinsText.setVisibility(View.INVISIBLE);
        daySleepTimeHourText.setVisibility(View.INVISIBLE);
        daySleepTimeMinsText.setVisibility(View.INVISIBLE);
        nightSleepTimeHourText.setVisibility(View.INVISIBLE);
        nightSleepTimeMinsText.setVisibility(View.INVISIBLE);
        
        layout.setVisibility(View.VISIBLE);
        totalSleepTimeHourText.setVisibility(View.VISIBLE);
        totalSleepTimeMinsText.setVisibility(View.VISIBLE);
        daySleepTimeHourText.setVisibility(View.VISIBLE);
        daySleepTimeMinsText.setVisibility(View.VISIBLE);
        nightSleepTimeHourText.setVisibility(View.VISIBLE);
        nightSleepTimeMinsText.setVisibility(View.VISIBLE);
    }
    @Override
    public void onResume() {

    	// Today's log is requested first, if the link is connected. OnSelectView then clamps the
    	// date and rebuilds the current view, and super.onResume runs last.
    	OnUpdateHistoryLog();
    	
		OnSelectView(currentChartId);
		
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
     * Moves selectedDate forward by one day, seven days or one month, depending on the view. The
     * date is changed first and then checked with the CalUtil range test. If the test fails, the
     * same step is applied backwards, so the date never stays outside the range. Because the work
     * is posted, currentChartId is read when the Runnable runs, not when the button was tapped.
     */
    private void OnBtnSeletctViewItemNextClicked() {
    	
    	Log.d(TAG, "OnBtnSeletctViewItemNextClicked");
    	
		if(selectedDate != null) {
			handler.post(
					
					new Runnable() {
						
						@Override
						public void run() {
						
							switch(currentChartId){
								
								case HISTORY_VIEW_DAY:
								case HISTORY_VIEW_DAY_TABLE:
								{
									// Example: in the day view, tapping next on the last day
									// allowed by validateOneYearRange adds 1, fails the check, and
									// subtracts 1 again; no fetch and no repaint happen.
									selectedDate.add(Calendar.DAY_OF_YEAR, 1);
									
									if(CalUtil.validateOneYearRange(selectedDate)) {
										if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 1) == false) {
											rePaint();
										}
									} else {
										selectedDate.add(Calendar.DAY_OF_YEAR, -1);
									}
								}
								break;
								
								case HISTORY_VIEW_WEEK:
								case HISTORY_VIEW_WEEK_TABLE:
								{
									// The week moves by exactly seven days, so the day of week is
									// kept and the weekly header range shifts by one whole
									// Sunday-to-Saturday span.
									selectedDate.add(Calendar.DAY_OF_YEAR, 7);
										
									if(CalUtil.validateOneYearRangeForWeek(selectedDate)) {
										if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 2) == false) {
											rePaint();
										}
									} else {
										selectedDate.add(Calendar.DAY_OF_YEAR, -7);
									}
								}
								break;
								
								case HISTORY_VIEW_MONTH:
								case HISTORY_VIEW_MONTH_TABLE:
								{
									// Calendar.add with MONTH clamps to the end of a shorter
									// month. Going from the 31st into a 30-day month lands on the
									// 30th, and a rejected step backwards leaves the 30th, not the
									// 31st.
									selectedDate.add(Calendar.MONTH, 1);
									
									if(CalUtil.validateOneYearRangeForMonth(selectedDate)) {
										if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 3) == false) {
											rePaint();
										}
									} else {
										selectedDate.add(Calendar.MONTH, -1);
									}
								} 
								break;
							default:
								break;
							}
						}			
				}); 	   
  	    }
    } 

    /**
     * Mirror of OnBtnSeletctViewItemNextClicked with negative steps. A failed range check undoes
     * the step by adding it back.
     */
    private void OnBtnSeletctViewItemPrevClicked() {

    	Log.d(TAG, "OnBtnSeletctViewItemPrevClicked");
    	
		if(selectedDate != null) {
            CalUtil.getTodayStart();
			handler.post(
					
					new Runnable() {
						
						@Override
						public void run() {
						
							switch(currentChartId){
								
								case HISTORY_VIEW_DAY:
								case HISTORY_VIEW_DAY_TABLE:
								{
									// Example: in the day view at the earliest day accepted by
									// validateOneYearRange, this step goes one day further back,
									// the check fails, and the next branch restores the day.
									selectedDate.add(Calendar.DAY_OF_YEAR, -1);
									
									if(CalUtil.validateOneYearRange(selectedDate)) {
										if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 1) == false) {
											rePaint();
										}
									} else {
										selectedDate.add(Calendar.DAY_OF_YEAR, 1);
									}
								}
								break;
								
								case HISTORY_VIEW_WEEK:
								case HISTORY_VIEW_WEEK_TABLE:
								{
									selectedDate.add(Calendar.DAY_OF_YEAR, -7);
									
									if(CalUtil.validateOneYearRangeForWeek(selectedDate)) {
										if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 2) == false) {
											rePaint();
										}
									} else {
										selectedDate.add(Calendar.DAY_OF_YEAR, 7);
									}
								}
								break;
								
								case HISTORY_VIEW_MONTH:
								case HISTORY_VIEW_MONTH_TABLE:
								{
									selectedDate.add(Calendar.MONTH, -1);
									
									if(CalUtil.validateOneYearRangeForMonth(selectedDate)) {
										if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 3) == false) {
											rePaint();
										}
									} else {
										selectedDate.add(Calendar.MONTH, 1);
									}
								} 
								break;
							default:
								break;
							}
						}			
				}); 	   
  	    }
    } 
    
    /**
     * Requests the log for a preset choice such as TODAY, but only while AppContext reports
     * isSppConnected; otherwise nothing is requested.
     */
    private void fetchHistoryLog(AppContext.HISTORYLOGDATE date) {
        if(AppContext.getInstance().getSystemState().isSppConnected)
        {
           AppContext.getInstance().fetchHistoryLog(date);
        }
    }
    
    /**
     * Fills the day view header and labels from AppContext's day and night split for selectedDate.
     * It is posted, so the labels change after the calling rePaint has returned.
     */
    private void updateTotalSleepTimeDaily() {
    	if (selectedDate != null) {
    		handler.post(
    				new Runnable()
    				{
    					public void run()
    					{
		    				String dateStr = dateformatDaily.format(selectedDate.getTime());
		    	    
		    	            if(txtCalendarDate != null) {
		    	               txtCalendarDate.setText(dateStr);
		    	            }
		
		    	            AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS detail = AppContext.getInstance().getSleepingTimeMinsDetailsDaily(selectedDate.getTime()); 
		    	            
		    	            // Dividing by 60.0 and casting truncates, so 95 day minutes give hour
		    	            // 1 and minute 35, and 410 night minutes give hour 6 and minute 50.
		    	            int daySleepHour = (int)(detail.daySleepingLogMins / 60.0);
		    	            int daySleepMinute = (int)(detail.daySleepingLogMins % 60.0);
		    	            int nightSleepHour = (int)(detail.nightSleepingLogMins / 60.0);
		    	            int nightSleepMinute = (int)(detail.nightSleepingLogMins % 60.0);
		    	            
		    	            // The total is built from the split parts and carries minute overflow
		    	            // into the hour: with 35 and 50 minutes, (85 % 60) gives 25 and 85 /
		    	            // 60 adds 1, so 1 + 6 + 1 shows 08:25.
		    	            int totalMinute = (daySleepMinute + nightSleepMinute) %60;
		    	            int totalHour = daySleepHour+nightSleepHour + (daySleepMinute + nightSleepMinute)/60;
		    	            
		    	            if(daySleepTimeHourText != null)
		    	            {
		    	            	daySleepTimeHourText.setText(String.format("%02d", daySleepHour));
		    	            }
		    	            
		    	            if(daySleepTimeMinsText != null)
		    	            {
		    	               daySleepTimeMinsText.setText(String.format("%02d", daySleepMinute));
		    	            }
		    	            
		    	            if(nightSleepTimeHourText != null)
		    	            {
		    	            	nightSleepTimeHourText.setText(String.format("%02d", nightSleepHour));
		    	            }
		    	            
		    	            if(nightSleepTimeMinsText != null)
		    	            {
		    	               nightSleepTimeMinsText.setText(String.format("%02d", nightSleepMinute));
		    	            }
		    	            
		    	            if(totalSleepTimeHourText != null && totalSleepTimeMinsText != null)
		    	            {
		    	            	totalSleepTimeHourText.setText(String.format("%02d", totalHour));
		    	               totalSleepTimeMinsText.setText(String.format("%02d", totalMinute));
		    	            }
    					}
    				}
    		);
    	}      	   
    }
    
    /**
     * Runs synchronously, unlike the daily version. The top total comes from AppContext's weekly
     * average, while the day and night labels are averaged here from the per-day details, so the
     * total need not equal their sum.
     */
    private void updateAverageSleepTimeWeekly() {
    	
    	if (selectedDate != null) {
    		// set total sleeping mins
    	   totalSleepTimeMins = AppContext.getInstance().getAverageSleepingTimeMinsWeekly();
	       // Integer split of the average, for example 500 minutes shows as 08 hours and 20
	       // minutes.
	       int hour = totalSleepTimeMins / 60;
	       int mins = totalSleepTimeMins % 60;
	  	   if(totalSleepTimeHourText != null && totalSleepTimeMinsText != null) {
	          totalSleepTimeHourText.setText(String.format("%02d", hour));
	          totalSleepTimeMinsText.setText(String.format("%02d", mins));
	       }
		    	    
    		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so the span is the Sunday to
    		// Saturday week holding selectedDate. For a Wednesday (4), start goes back 3 days and
    		// end goes forward 3 days.
    		int dayInWeek = selectedDate.get(Calendar.DAY_OF_WEEK);
    		Calendar calStart = Calendar.getInstance();
    		calStart.setTimeInMillis(selectedDate.getTimeInMillis());
    		if(dayInWeek > 1){
    			// Uses set on DAY_OF_YEAR rather than add. A value below 1 in the first days of a
    			// year is resolved by the default lenient Calendar into the previous year.
    			calStart.set(Calendar.DAY_OF_YEAR, calStart.get(Calendar.DAY_OF_YEAR)-dayInWeek+1);
    		}
    		
    		Calendar calEnd = Calendar.getInstance();
    		calEnd.setTimeInMillis(selectedDate.getTimeInMillis());
    		if(dayInWeek < 7) {
    			calEnd.add(Calendar.DAY_OF_YEAR, 7 - dayInWeek);
    		}
    		
    		String dateStr = dateformatWeeklyStart.format(calStart.getTime());
    		dateStr += " ~ ";
    		dateStr += dateformatWeeklyEnd.format(calEnd.getTime());
    		
            if(txtCalendarDate != null) {
               txtCalendarDate.setText(dateStr);
            }
		    	   
            // Sums day and night minutes over all entries. It counts only entries with any sleep,
            // so empty days do not lower the averages.
            int total_daySleepTimeMins= 0;
            int total_nightSleepTimeMins= 0;
            int daySleepTimeMins= 0;
            int nightSleepTimeMins= 0;
            int number = 0;
            ArrayList<AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> details = AppContext.getInstance().getSleepingTimeMinsDetailsWeekly();
            if(details != null) {
            	for(int i=0; i<details.size();i++) {
            		total_daySleepTimeMins += details.get(i).daySleepingLogMins;
            		total_nightSleepTimeMins += details.get(i).nightSleepingLogMins;
            		if(details.get(i).daySleepingLogMins>0 || details.get(i).nightSleepingLogMins>0) {
            			number++;
            		}
            	}
            }
            
            // Example: three of seven entries have sleep and the day minutes total 180, so the day
            // average is 60 minutes (01:00). With no counted entry both averages stay 0.
            if(number > 0 && total_daySleepTimeMins>0) {
                daySleepTimeMins = total_daySleepTimeMins/number;
            } 
    
            if(number > 0 && total_nightSleepTimeMins>0) {
               nightSleepTimeMins = total_nightSleepTimeMins/number;
            } 
            
            if(daySleepTimeHourText != null)
            {
            	daySleepTimeHourText.setText(String.format("%02d", daySleepTimeMins/60));
            }
            
            if(daySleepTimeMinsText != null)
            {
               daySleepTimeMinsText.setText(String.format("%02d", daySleepTimeMins%60));
            }
            
            if(nightSleepTimeHourText != null)
            {
            	nightSleepTimeHourText.setText(String.format("%02d", nightSleepTimeMins/60));
            }
            
            if(nightSleepTimeMinsText != null)
            {
               nightSleepTimeMinsText.setText(String.format("%02d", nightSleepTimeMins%60));
            }
    	}
    }
    
    /**
     * Same steps as the weekly version, using the monthly average and monthly details, with the
     * month and year as the header.
     */
    private void updateAverageSleepTimeMonthly() {
    	
    	if (selectedDate != null) {
    		// set total sleeping mins
    		totalSleepTimeMins = AppContext.getInstance().getAverageSleepingTimeMinsMonthly();
    		int hour = totalSleepTimeMins / 60;
    		int mins = totalSleepTimeMins % 60;
    		if(totalSleepTimeHourText != null && totalSleepTimeMinsText != null) {
    			totalSleepTimeHourText.setText(String.format("%02d", hour));
    			totalSleepTimeMinsText.setText(String.format("%02d", mins));
    		}
    		
    		String dateStr = dateformatMonthly.format(selectedDate.getTime());
    		if(txtCalendarDate != null) {
    			txtCalendarDate.setText(dateStr);
    		}
    		
    		int total_daySleepTimeMins= 0;
    		int total_nightSleepTimeMins= 0;
    		int daySleepTimeMins= 0;
    		int nightSleepTimeMins= 0;
    		int number = 0;
    		ArrayList<AppContext.HISTORYLOG_TABLEVIEW_PARAMETER_SLEEPING_DETAILS> details = AppContext.getInstance().getSleepingTimeMinsDetailsMonthly();
    		if(details != null) {
    			for(int i=0; i<details.size();i++) {
    				total_daySleepTimeMins += details.get(i).daySleepingLogMins;
    				total_nightSleepTimeMins += details.get(i).nightSleepingLogMins;
    				if(details.get(i).daySleepingLogMins>0 || details.get(i).nightSleepingLogMins>0) {
    					number++;
    				}
    			}
    		}
    		
    		// Unlike the weekly code, when no entry is counted or the total is not positive, the
    		// raw total is shown instead of 0.
    		if(number > 0 && total_daySleepTimeMins>0) {
    			daySleepTimeMins = total_daySleepTimeMins/number;
    		} else {
    			daySleepTimeMins = total_daySleepTimeMins;
    		}
    		
    		if(number > 0 && total_nightSleepTimeMins>0) {
    			nightSleepTimeMins = total_nightSleepTimeMins/number;
    		} else {
    			nightSleepTimeMins = total_nightSleepTimeMins;
    		}
    		
    		if(daySleepTimeHourText != null)
    		{
    			daySleepTimeHourText.setText(String.format("%02d", daySleepTimeMins/60));
    		}
    		
    		if(daySleepTimeMinsText != null)
    		{
    			daySleepTimeMinsText.setText(String.format("%02d", daySleepTimeMins%60));
    		}
    		
    		if(nightSleepTimeHourText != null)
    		{
    			nightSleepTimeHourText.setText(String.format("%02d", nightSleepTimeMins/60));
    		}
    		
    		if(nightSleepTimeMinsText != null)
    		{
    			nightSleepTimeMinsText.setText(String.format("%02d", nightSleepTimeMins%60));
    		}
    	}
    }
    
    /**
     * Reloads the chart dataset for the current view and refreshes the labels. Chart views repaint
     * mChartView; table views repaint their details table from AppContext's current data.
     */
    public void rePaint() {

    	switch (currentChartId) {
    	case HISTORY_VIEW_DAY:
    	{
    		// The dataset is cleared before the new series is added, so each repaint starts from
    		// an empty dataset rather than appending to the previous day's bars.
    		AchartEngineContext.getInstance().clearActivityStackedBarChartDataset();
      	    AchartEngineContext.getInstance().addActivityStackedBarChartSeriesValue(AchartEngineContext.getInstance().getActivityLogDayChartTitles(), 
	                     																AchartEngineContext.getInstance().getActivityLogData(), 
	                     																2.0, 
	                     																2.0);
	        AchartEngineContext.getInstance().setActivityStackedBarChartDate("");
	        updateTotalSleepTimeDaily();
	        
            if(mChartView != null)
            {
            	Log.d(TAG, "HISTORY_VIEW_DAY mChartView.repaint()");
            	mChartView.repaint();
            }
    	}
    	break;
    	
    	case HISTORY_VIEW_DAY_TABLE:
    	{
    		AchartEngineContext.getInstance().clearActivityStackedBarChartDataset();
      	    AchartEngineContext.getInstance().addActivityStackedBarChartSeriesValue(AchartEngineContext.getInstance().getActivityLogDayChartTitles(), 
	                     																AchartEngineContext.getInstance().getActivityLogData(), 
	                     																2.0, 
	                     																2.0);
	        AchartEngineContext.getInstance().setActivityStackedBarChartDate("");
	        updateTotalSleepTimeDaily();
	        
            // The day table repaint is posted, so it runs after updateTotalSleepTimeDaily's own
            // posted label update, which was queued first.
            if(historyLogDayDetailsTable != null)
            {
            	Log.d(TAG, "HISTORY_VIEW_DAY historyLogDayDetailsTable.repaint()");
            	handler.post(
            			  new Runnable()
            			  {
            				  public void run()
            				  {
                                  historyLogDayDetailsTable.repaint(AppContext.getInstance().getSleepingActivityDetailsDaily(selectedDate.getTime()));
            				  }
            			  }
            	);
            }
    	}
    	break;
    	
    	// Week and month views use their own weekly and monthly datasets in AchartEngineContext,
    	// but they still reset the shared stacked-bar date string the day view uses.
    	case HISTORY_VIEW_WEEK:
    	{
    		AchartEngineContext.getInstance().clearActivityLogWeeklyChartDataset();
		    AchartEngineContext.getInstance().addActivityLogWeeklyChartSeriesValue(AchartEngineContext.getInstance().getActivityLogWeeklyChartTitles(), 
		    																			AchartEngineContext.getInstance().getActivityLogWeeklyData()
		    		                                                                                            );
		    AchartEngineContext.getInstance().setActivityStackedBarChartDate("");
		    
		    updateAverageSleepTimeWeekly();
		    
            if(mChartView != null) {
			   Log.d(TAG, "HISTORY_VIEW_WEEK mChartView.repaint()");
               mChartView.repaint();
            }
    	}
    	break;
    	
    	case HISTORY_VIEW_WEEK_TABLE:
    	{
    		AchartEngineContext.getInstance().clearActivityLogWeeklyChartDataset();
		    AchartEngineContext.getInstance().addActivityLogWeeklyChartSeriesValue(AchartEngineContext.getInstance().getActivityLogWeeklyChartTitles(), 
		    																			AchartEngineContext.getInstance().getActivityLogWeeklyData()
		    		                                                                                            );
		    AchartEngineContext.getInstance().setActivityStackedBarChartDate("");
		    
		    updateAverageSleepTimeWeekly();
		    
            if(mChartView != null) {
      			 Log.d(TAG, "HISTORY_VIEW_WEEK historyLogWeeklyDetailsTable.repaint()");
			     historyLogWeeklyDetailsTable.repaint(AppContext.getInstance().getSleepingTimeMinsDetailsWeekly());
            }
    	}
    	break;
    	
    	case HISTORY_VIEW_MONTH:
    	{
    		AchartEngineContext.getInstance().clearActivityLogMonthlyChartDataset();
		    AchartEngineContext.getInstance().addActivityLogMonthlyChartSeriesValue(AchartEngineContext.getInstance().getActivityLogMonthlyChartTitles(), 
		    																			AchartEngineContext.getInstance().getActivityLogMonthlyData()
		    		                                                                                            );
		    AchartEngineContext.getInstance().setActivityStackedBarChartDate("");
		    
		    updateAverageSleepTimeMonthly();
		    
            if(mChartView != null) {
			   Log.d(TAG, "HISTORY_VIEW_MONTH mChartView.repaint()");
               mChartView.repaint();
            }
    	}
    	break;

    	case HISTORY_VIEW_MONTH_TABLE:
    	{
    		AchartEngineContext.getInstance().clearActivityLogMonthlyChartDataset();
		    AchartEngineContext.getInstance().addActivityLogMonthlyChartSeriesValue(AchartEngineContext.getInstance().getActivityLogMonthlyChartTitles(), 
		    																			AchartEngineContext.getInstance().getActivityLogMonthlyData()
		    		                                                                                            );
		    AchartEngineContext.getInstance().setActivityStackedBarChartDate("");
		    
		    updateAverageSleepTimeMonthly();
		    
            if(mChartView != null) {
 		       Log.d(TAG, "HISTORY_VIEW_MONTH historyLogMonthlyDetailsTable.repaint()");
		       historyLogMonthlyDetailsTable.repaint(AppContext.getInstance().getSleepingTimeMinsDetailsMonthly());
            }
    	}
    	break;

    	default:
          break;
    	}
    }
    
	@Override
	public void OnUpdateBabyBreath() {
	}

	@Override
	public void OnUpdateBabyStatus() {
		
	}

	@Override
	public void OnUpdateSystemStatus() {
	}
	

	/**
	 * Public entry point for outside code to force a rebuild of the current view from data already
	 * loaded.
	 */
	public void invalidateView()
	{
		Log.e("SLEEP", "invalidateView");
		
		Log.d(TAG, "invalidateView()");
		
		rePaint();
	
	}

  /**
   * Called from OnUpdateUIOff on every 360th tick. When connected, it refreshes today's log if the
   * history tab is selected and handles a day rollover. When not connected, it rebuilds the daily
   * chart array for selectedDate from the local database. It assumes selectedDate and
   * getActivity() are non-null, because the first log line and the memory lookup dereference them.
   */
  private void autoUpdateHisotryLog() {
	  
	  Log.e("**autoUpdateHisotryLog", "autoUpdateHisotryLog  "+selectedDate.getTime()+" c:"+AppContext.getInstance().getSystemState().isSppConnected+" s:"+AppContext.getInstance().getIsHistoryTabSelected());
        FragmentActivity activity = this.getActivity();
        // The memory class is only logged; nothing below reads it.
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        Log.e("MEMORY", "memoryClass:" + Integer.toString(memoryClass));
        
        // On the first call the stamp is set to now, so the rollover test below cannot pass on
        // that first tick.
        if(lastAutoUpdateTime == null) {
        	lastAutoUpdateTime = new Date();
        }
        
        // While connected, lastAutoUpdateTime is refreshed on every pass, so it always marks the
        // most recent connected tick.
        if (AppContext.getInstance().getSystemState().isSppConnected)
        {  
           if (AppContext.getInstance().getIsHistoryTabSelected() 
        	   &&selectedDate != null) 
           {
        	    Log.e("updating current day...", "updating current day...");
        	    OnUpdateHistoryLog();
           }
           
           // Move on to the next day when the date changed shortly after the last update
           if(selectedDate != null && CalUtil.isYesterday(selectedDate.getTime())) {
        	   // Rollover example: a tick at 23:58 stamps yesterday; the next tick at 00:01 finds
        	   // selectedDate is yesterday, now is today, and 3 minutes is under the 300000 ms
        	   // limit, so a day or day-table view advances one day. A longer gap leaves the date
        	   // unchanged.
        	   Date now = new Date(); 
        	   if(CalUtil.isToday(now)) {
        		   if(CalUtil.isYesterday(lastAutoUpdateTime)) {
        			   if(now.getTime() - lastAutoUpdateTime.getTime() < 1000*5*60) {
        				   Log.e("date changed", "--");
        				   if (currentChartId == HISTORY_VIEW_ID.HISTORY_VIEW_DAY || 
        					   currentChartId == HISTORY_VIEW_ID.HISTORY_VIEW_DAY_TABLE) {
        					   Log.e("date changed", "next day");
        					   OnBtnSeletctViewItemNextClicked();
        				   }
        			   }
        		   }
        	   }
           }
           
           lastAutoUpdateTime = new Date();
        }
        else
        {
        	// Offline and on the history tab: the day's records are read for a range from
        	// selectedDate to itself and handed to AppContext to rebuild the daily chart array. No
        	// repaint is requested here.
        	if(AppContext.getInstance().getIsHistoryTabSelected()) {        	   
     	        handler.post(
         			  new Runnable()
         			  {
         				  public void run()
         				  {    
         			         List<SleepLog> slList = AppContext.getInstance().getDataFromDbByRange(selectedDate.getTime(), selectedDate.getTime());
         			        
         			         AppContext.getInstance().updateDailyChartArray(slList, selectedDate);   	        
         				  }
         			  }
         	     );
     	        
        	} 
        }
        
  }
	/**
	 * Every one of the six view ids sets isNeedUpdate, so any non-null currentChartId leads to a
	 * repaint. The result of getHistoryLogDate is not used.
	 */
	public void OnHistorylogReceived() {
		
	     boolean isNeedUpdate = false;
		
	     AchartEngineContext.getInstance().getHistoryLogDate();
		
	     switch (currentChartId){
	     
	         case HISTORY_VIEW_DAY:
	         case HISTORY_VIEW_DAY_TABLE:
	         case HISTORY_VIEW_WEEK:
	         case HISTORY_VIEW_WEEK_TABLE:
	         case HISTORY_VIEW_MONTH:
	         case HISTORY_VIEW_MONTH_TABLE:
	         {
	        	 isNeedUpdate = true;
	         }
	           break;
	         default:
	         break;
	     }
		
	
	     if(isNeedUpdate) {
	        rePaint();
	     }

	}	
 

  /**
   * Sets AppContext's history selection to TODAY, then reads it back and requests it through
   * fetchHistoryLog, which does nothing while disconnected.
   */
  public void OnUpdateHistoryLog() {
	  
	  Log.e("---OnUpdateHistoryLog", "OnUpdateHistoryLog");
	  AppContext.getInstance().setHistoryLogSelectDate(AppContext.HISTORYLOGDATE.TODAY);
	  fetchHistoryLog(AppContext.getInstance().getHistoryLogSelectDate());
  }
  
  /**
   * Opens the date picker on the current selectedDate with Sunday as the first weekday. The result
   * comes back through onActivityCalendarResult. The calendar button is shown only in day views,
   * and selectedDate is set before it can be tapped.
   */
  private void OpenDateWidget() {
	  Intent it = new Intent(AppContext.ANCAL_ACTION_SELECT_DATE);

	  Bundle data = new Bundle();
	  data.putLong("date", selectedDate.getTimeInMillis());
	  data.putInt("firstDayOfWeek", Calendar.SUNDAY);
	  data.putBoolean("noneButton", true);
	  data.putString("selectDate", (String)this.getActivity().getText(R.string.historylog_select_day));
	  data.putString("closeButton", (String)this.getActivity().getText(R.string.button_text_close));
	  it.putExtras(data);
	  DateWidget.Open(this.getActivity(), it);
  }
  
  /**
   * Only the three chart views show a legend, with type 1, 2 or 3 by period. In table views the
   * dialog is built but never shown, and btnInfo is hidden there anyway.
   */
  private void OnInfoClicked() {
	  
	 ActivityLogLegendDialog legendDlg = new ActivityLogLegendDialog(getActivity());
	  
	 switch (currentChartId) {
		case HISTORY_VIEW_DAY:
		{
		  legendDlg.setLegendType(1);
		  legendDlg.setCancelable(true);
		  legendDlg.setCanceledOnTouchOutside(true);
		  legendDlg.show();
		}
			break;

		case HISTORY_VIEW_WEEK:
		{
			legendDlg.setLegendType(2);
			legendDlg.setCancelable(true);
			legendDlg.setCanceledOnTouchOutside(true);
			legendDlg.show();
		}
			break;

		case HISTORY_VIEW_MONTH:
		{
			legendDlg.setLegendType(3);
			legendDlg.setCancelable(true);
			legendDlg.setCanceledOnTouchOutside(true);
			legendDlg.show();
		}
			break;
	 }
  }
  
  /**
   * A period's own selector button is disabled while either of its forms is showing. The calendar
   * button is available only in the two day views, and the info button only in the three chart
   * views. Chart views use one chart-mode background drawable and table views the other.
   */
  private void updateViewStatus(HISTORY_VIEW_ID id) {
      
      btnViewSelectorDay.setEnabled(id != HISTORY_VIEW_ID.HISTORY_VIEW_DAY && id != HISTORY_VIEW_ID.HISTORY_VIEW_DAY_TABLE);
      btnViewSelectorWeek.setEnabled(id != HISTORY_VIEW_ID.HISTORY_VIEW_WEEK && id != HISTORY_VIEW_ID.HISTORY_VIEW_WEEK_TABLE);
      btnViewSelectorMonth.setEnabled(id != HISTORY_VIEW_ID.HISTORY_VIEW_MONTH && id  != HISTORY_VIEW_ID.HISTORY_VIEW_MONTH_TABLE);
      
      switch(id) {
      	case HISTORY_VIEW_DAY:
      	{
          if (sleeptimeMsgText != null)
          {
        	  sleeptimeMsgText.setText(R.string.historyview_sleep_time_text);
          }
      	  btnChartMode.setBackgroundResource(R.drawable.historylog_details_btn_selected);
          btnHistoryDateCalendar.setVisibility(View.VISIBLE);
          btnHistoryDateCalendar.setEnabled(true);
          btnInfo.setVisibility(View.VISIBLE);
          btnInfo.setEnabled(true);
      	}
      	break;

         case HISTORY_VIEW_DAY_TABLE:
   	        {
   	          if (sleeptimeMsgText != null)
   	          {
   	        	  sleeptimeMsgText.setText(R.string.historyview_sleep_time_text);
   	          }
   	       	  btnChartMode.setBackgroundResource(R.drawable.historylog_chart_btn_selected);
   	          btnHistoryDateCalendar.setVisibility(View.VISIBLE);
   	          btnHistoryDateCalendar.setEnabled(true);
   	          btnInfo.setVisibility(View.INVISIBLE);
   	          btnInfo.setEnabled(false);
   	        }
   	    	break;
   	    	
      	case HISTORY_VIEW_WEEK:
      	case HISTORY_VIEW_MONTH:
      	{
            if (sleeptimeMsgText != null)
            {
        	  sleeptimeMsgText.setText(R.string.historyview_average_sleep_time_text);
            }
      	  btnChartMode.setBackgroundResource(R.drawable.historylog_details_btn_selected);
          btnHistoryDateCalendar.setVisibility(View.INVISIBLE);
          btnHistoryDateCalendar.setEnabled(false);
          btnInfo.setVisibility(View.VISIBLE);
          btnInfo.setEnabled(true);
      	}
      	break;

          case HISTORY_VIEW_WEEK_TABLE:
          case HISTORY_VIEW_MONTH_TABLE:
    	        {
    	          if (sleeptimeMsgText != null)
    	          {
    	        	  sleeptimeMsgText.setText(R.string.historyview_average_sleep_time_text);
    	          }
    	       	  btnChartMode.setBackgroundResource(R.drawable.historylog_chart_btn_selected);
    	          btnHistoryDateCalendar.setVisibility(View.INVISIBLE);
    	          btnHistoryDateCalendar.setEnabled(false);
    	          btnInfo.setVisibility(View.INVISIBLE);
    	          btnInfo.setEnabled(false);
    	        }
    	    	break;
      }
  }
		
  /**
   * Switches to the given view. It first clamps selectedDate, then updates the buttons, then
   * replaces the layout's child and requests data. It requires selectedDate to be non-null,
   * because the rounding call dereferences it before any check.
   */
  private void OnSelectView(HISTORY_VIEW_ID id) {
	  	    
	hideAndUpdateUI();

	// Keep the selected date within the last year up to today
  	Calendar now = Calendar.getInstance();
  	// The allowed range runs from one year back plus one day, up to today, both rounded to the
  	// date. Example: today minus 365 days is one day too early and is moved up to that earliest
  	// day; a date after today is pulled back to today.
  	Calendar oneyear = Calendar.getInstance();
  	now = CalUtil.getCalendarRoundToDate(now.getTime());
  	oneyear = CalUtil.getCalendarRoundToDate(oneyear.getTime());
  	selectedDate = CalUtil.getCalendarRoundToDate(selectedDate.getTime());
  	oneyear.add(Calendar.YEAR, -1);
  	oneyear.add(Calendar.DAY_OF_YEAR, 1);
  	if(selectedDate.after(now)) {
  		selectedDate.setTime(now.getTime());
  	} else if(selectedDate.before(oneyear)) {
  		selectedDate.setTime(oneyear.getTime());
  	}
    updateViewStatus(id);
    
	// Declared final so the posted Runnables in the table cases can capture it.
	final LinearLayout layout = (LinearLayout) mView.findViewById(R.id.historyactivitychart);
	
  	switch(id) {
      	case HISTORY_VIEW_DAY:
   	     		
	     	 currentChartId = id;

		     // Chart views set currentChartId and insert a freshly built chart at once. Only the
		     // fetch is posted, and a false result repaints that new chart.
		     mChartView = logChartDay.getView(this.getActivity().getApplicationContext(),
                                              getString(R.string.historyview_chart_title));
		     
		     layout.removeAllViews();
		     layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		     
		     if(selectedDate != null) {
		        handler.post(
	        			  new Runnable()
	        			  {
	        				  public void run()
	        				  { 
	        					  if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 1) == false){
	        						  rePaint();
	        					  }
	        				  }
	        			  }
	        	);  
		     }
      	    break;
      	    
        case HISTORY_VIEW_DAY_TABLE:
   	     		
		     // Table views set currentChartId at once, but the layout swap is posted. The fetch
		     // result is ignored, and the table is built from whatever details AppContext holds
		     // when the Runnable runs.
		     currentChartId = id;
		     
		     if (historyLogDayDetailsTable == null) {
		    	historyLogDayDetailsTable = new ActivityLogDayDetailsTable();
		     }
		     
		     handler.post(
       			  new Runnable()
       			  {
       				  public void run()
       				  {
       					  if(selectedDate != null) {
       						  AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 1);
       					  }			
		     
		     	          layout.removeAllViews();
					      layout.addView(historyLogDayDetailsTable.getView(getActivity(),getActivity().getSupportFragmentManager(), 
					    		                                                  AppContext.getInstance().getSleepingActivityDetailsDaily(selectedDate.getTime())), 
					  	                     new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
       				  }
       			});
   	    break;
      	    
      	case HISTORY_VIEW_WEEK:   	 		
   	    
      		currentChartId = id;
   	    
   	    	mChartView = logChartWeek.getView(this.getActivity().getApplicationContext(),
                                                   getString(R.string.historyview_chart_title));
   	    	layout.removeAllViews();
   	    	layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
   	    	
   	    	if(selectedDate != null) {
   	    		handler.post(
   	    				new Runnable()
   	    				{
   	    					public void run()
   	    					{
   	    						if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 2) == false){
     	        	               rePaint();
   	    						}
   	    					}
   	    				}
     			);  
   	        }   	    	
      	    break;
      	    
        case HISTORY_VIEW_WEEK_TABLE:
   	     		
		     currentChartId = id;
		     
		     if (historyLogWeeklyDetailsTable == null) {
		    	historyLogWeeklyDetailsTable = new ActivityLogWeeklyDetailsTable();
		     }
		     
		     handler.post(
      			  new Runnable()
      			  {
      				  public void run()
      				  {
      					  if(selectedDate != null) {
      					      AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 2);
      					  }
		     	          
		     	          layout.removeAllViews();
					      layout.addView(historyLogWeeklyDetailsTable.getView(getActivity(), AppContext.getInstance().getSleepingTimeMinsDetailsWeekly()), 
					  	                     new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      				  }
      			}); 
		     
   	    break;
      	    
      	case HISTORY_VIEW_MONTH:   	 		
   	    
   	    	currentChartId = id;
   	    
   	    	mChartView = logChartMonth.getView(this.getActivity().getApplicationContext(),
                                                   getString(R.string.historyview_chart_title));
   	    	layout.removeAllViews();
   	    	layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
   	    	
   	    	if(selectedDate != null) {
   	    		handler.post(
   	    				new Runnable()
   	    				{
   	    					public void run()
   	    					{	                      	   
		     
		     	               if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 3) == false){
		     	                  rePaint();
		     	               }
   	    					}
   	    				}
        	    );   
   	        }  	    	
      	    break;
        case HISTORY_VIEW_MONTH_TABLE:
     	     		
  		     currentChartId = id;
  		     
  		     if (historyLogMonthlyDetailsTable == null) {
  		    	historyLogMonthlyDetailsTable = new ActivityLogMonthlyDetailsTable();
  		     }
  		     
  		     handler.post(
	      			  new Runnable()
	      			  {
	      				  public void run()
	      				  {
     					     if(selectedDate != null) {
     	       	                AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 3);
     					     }
	  		     	          
	  		     	          layout.removeAllViews();
	  					      layout.addView(historyLogMonthlyDetailsTable.getView(getActivity(), AppContext.getInstance().getSleepingTimeMinsDetailsMonthly()), 
	  					  	                     new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	      				  }
	      			}); 
  		     
     	    break;

      	default:
      	break;
      }
  }
  
  /**
   * Applies a date picked in DateWidget and reloads the current view's period with the mode that
   * matches it. Results with null data or null extras are ignored.
   */
  public void onActivityCalendarResult(int requestCode, int resultCode, Intent data) {  
	    Bundle extras = null;
	    
	    if (data != null) {
	    	extras = data.getExtras();
	    }
	    
	    Log.e("OSPICON", "widget2");
	    
	    if (extras != null) {
	    	// Only request code 111 is handled; any other code leaves selectedDate untouched.
	    	if (requestCode == 111) {
	    		
	    		Calendar tempCal = Calendar.getInstance();
	    		
	    		if (DateWidget.GetSelectedDateOnActivityResult(requestCode, resultCode, extras, tempCal) != -1) {
	    			// A picked year of 2000 or earlier is discarded, as is a -1 return from
	    			// GetSelectedDateOnActivityResult. The date is not clamped here, unlike in
	    			// OnSelectView.
	    			if (tempCal.get(Calendar.YEAR) > 2000) {
	    				if (selectedDate == null) {
	    				    selectedDate = Calendar.getInstance();
	    				}
	    				selectedDate.setTimeInMillis(tempCal.getTimeInMillis());
	    				
	    				handler.post(
		    					new Runnable()
		    					{
		    						public void run()
		    						{
		    				            switch (currentChartId){	
						    	           case HISTORY_VIEW_DAY:
						    	           case HISTORY_VIEW_DAY_TABLE:
						    	           {
					            	          if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 1) == false) {
					            	             rePaint();
					            	          }
						    	           }
						                   break;
						    	           
						    	           case HISTORY_VIEW_WEEK:
							    	       case HISTORY_VIEW_WEEK_TABLE:
							    	       {
							            	  if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 2) == false) {
							            	     rePaint();
							            	  }
							    	       }
							               break;	    
							    	       
							    	       case HISTORY_VIEW_MONTH:
							    	       case HISTORY_VIEW_MONTH_TABLE:
							    	       {
							            	  if(AppContext.getInstance().fetchHistoryLog(selectedDate.getTime(), 3) == false) {
							            	     rePaint();
							            	  }
							    	       }
							               break;	    
							    	       
							    	       default:
							    	       break;		         
							    	    }
		    						}
		    					}
				        );  
	    			}
	    		}
	    	}
	    }
  }
  
  /**
   * True only for the three TABLE ids; the period buttons use it to keep the current form.
   */
  private boolean isCurrentViewTable() {
	  boolean isTable = false;
	  
	  switch(currentChartId) {
    	case HISTORY_VIEW_DAY_TABLE:
    	case HISTORY_VIEW_WEEK_TABLE:
    	case HISTORY_VIEW_MONTH_TABLE:
    	{
    		isTable = true;
    	}
    	break;
    	default:
    	  break;
	  }

	  return isTable;
  }
  
  /**
   * Package-private counter of UI ticks, incremented by OnUpdateUIOff; it is never reset.
   */
  int updateTimer = 0;
  public void OnUpdateUIOff() {
    	updateTimer++;
      	// Runs the auto update on every 360th tick, for example on ticks 360, 720 and 1080, and on
      	// no tick in between.
      	if(updateTimer % 360 == 0) {
      		autoUpdateHisotryLog();
      	}
  }
}
