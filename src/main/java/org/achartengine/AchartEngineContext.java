/*
 * Holds process-wide chart state behind a lazily created single instance, shared by the live wave
 * chart and the history bar charts. Incoming samples pass through addSeriesValue, which orders
 * their times and restarts the wave chart after a long gap, while turnOffWave clears it and
 * broadcasts once the inactivity value passes its limit. Sleep, moving and not-sleeping logs are
 * stored as flat start/end pairs in minutes, split into day and night parts against the daytime
 * bounds, and handed to the stacked, weekly and monthly charts as lists of series arrays.
 * Recording status, log file naming, the current Context and the history date are kept here too.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.WelveRel.BabyMat.AppContext;
import com.WelveRel.BabyMat.DataRecorder;
import com.WelveRel.BabyMat.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.ActivityLogBarChart;
import org.achartengine.chart.ActivityLogStackedBarChart;
import org.achartengine.chart.XYAnimationChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYWavePathDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.Pan;

/**
 * AchartEngine context
 */
//TODO: Too much functionalities, this class should be divided.
public class AchartEngineContext {
	
	private static final String TAG = "AchartEngineContext";
	/**
	 * Created on first getInstance call and kept for the life of the process; the constructor is
	 * private so this is the only instance.
	 */
	private static AchartEngineContext instance  = null ;
	
	/* Constants */
	public static final int DATA_RECEIVED_RATE = 10; // 10 HZ
	
	public static final int STATUS_RECORDING_OFF = 0;
	public static final int STATUS_RECORDING_ERROR = 1;
	public static final int STATUS_RECORDING_ON = 2;
	
	/**
	 * Gap, in chart x units, above which addSeriesValue discards the wave and starts again from x
	 * = 0.
	 */
	public static final double TIMEINTERVAL_ANIMATECHART_MAX_NODATA = 3000.0;
	public static final int TIMEINTERVAL_REFRESH_UI = 50;
	/**
	 * turnOffWave compares waveNotActiveTime against this value and acts only when it is strictly
	 * greater.
	 */
	public static final int TIMEINTERVAL_TURN_OFF_WAVE = 10000; // 10 seconds
	public static final int X_DEFAULT_MAX_RANGE = 10000; // 1000 ms * 10 times
	public static final int Y_DEFAULT_MAX_RANGE = 70000; 
	public static final int Y_RANGE_BEYOND_SIZE = 400;
	public static final int Y_RANGE_ROOMAGE_SIZE = 800;
	public static final int TIMEINTERVAL_UPATE_DATA = 200;
	
	public final static String ACTION_TO_TURN_OFF_WAVE = "org.achartengine.action.TO_TURN_OFF_WAVE";
	public static String LOGFILE_PATH = "/Android/data/com.example.monitor/files";
	
	public static boolean ANIMATEVIEW_SCROLL_ENABLE = false;
	public static boolean ANIMATEVIEW_ZOOM_BUTTON_ENABLE = false;
	
 	/* pixels / units */
	private double yPixelsPerUnit = 0;
	private double xPixelsPerUnit = 0;
	  
 	/* max number of stored data */
	private int maxStoredDataNum = 1000;
 
 	/* initial time */
	private long initTimemillseconds = 0;
	
	/**
	 * Current per-frame x shift; oldMovingXpreOnce holds a value to restore after a one-shot
	 * shift, with Double.MAX_VALUE meaning nothing is saved.
	 */
	private double movingXpreOnce = 0;
	private double oldMovingXpreOnce = Double.MAX_VALUE;
	
	private String[] activityLogDayChartTitles = null;
	
	private String[] activityLogWeeklyChartTitles = null;
	
	private String[] activityLogMonthlyChartTitles = null;
	
    private XYAnimationChart mAnimationChart = null;
    
    private ActivityLogStackedBarChart mActivityLogStackedBarChart = null;
    private ActivityLogBarChart mActivityLogWeeklyChart = null;
    private ActivityLogBarChart mActivityLogMonthlyChart = null;
    
    private Pan activityStackedBarChartPan = null;
    
	/**
	 * Set to true once and never cleared by any method here.
	 */
	private boolean isXYChartScreenDrew = false;
	
	private boolean isChartCreated = false;
	
	/**
	 * Only ever holds one of the three STATUS_RECORDING_* values, because setRecordingStatus
	 * ignores anything else.
	 */
	private int recordingStatus = STATUS_RECORDING_OFF;
	private long recordingStartTime = 0;
	
	/**
	 * May be null, empty or a trimmed name; createLogfilename handles all three.
	 */
	private String logfilename = "";

	public enum ACTIVITYLOG_CHART_TYPE
	{
		ACTIVITYLOG_CHART_TYPE_DAILY,
		ACTIVITYLOG_CHART_TYPE_WEEKLY,
		ACTIVITYLOG_CHART_TYPE_MONTHLY;
	}
	
	DataRecorder dataRecorder = null;    
	
	boolean chartStart = false;
	
	private String babyStateStr = " ";
	private String babyBR = " ";
	private Bitmap babyStateImage = null;
	
	private Context currentContext = null;
	
	private Date historyLogDateTime = null;

	/**
	 * Daytime window bounds in minutes; the day/night split methods compare log times against
	 * these two values.
	 */
	private int daytimeStartMins = 0;
	private int daytimeEndMins = 0;
	/**
	 * Each of these lists is flat: even indexes hold start times and odd indexes hold end times,
	 * so a list of size 2n holds n intervals.
	 */
	private ArrayList<Double> sleepingLogData = null;
	private ArrayList<Double> notSleepingLogData = null;
	private ArrayList<Double> movingLogData = null;
	private List<Double []> activityLogData = null;
	
	/**
	 * Each weekly and monthly list begins with a seeded 0 entry followed by one value per added
	 * day.
	 */
	private ArrayList<Double> weeklyDaySleepingData = null;
	private ArrayList<Double> weeklyNightSleepingData = null;
	private List<Double []> activityLogWeeklyData = null;	
	
	private ArrayList<Double> monthlyDaySleepingData = null;
	private ArrayList<Double> monthlyNightSleepingData = null;
	private List<Double []> activityLogMonthlyData = null;	
	
	/**
	 * A value of 0 means the turn-off timer is stopped; startTurnoffwavetimer sets 1 and any
	 * larger value must come from setWaveNotActiveTime.
	 */
	private float waveNotActiveTime = 0;
	private AchartEngineContext() {
		
	}
	
	/**
	 * The null check and creation are not synchronized, so the first call is expected before
	 * several threads use the instance.
	 */
	public static AchartEngineContext getInstance() {
		if (instance == null) {
			instance = new AchartEngineContext();
		}
		return instance;
	}
	
	
	/**
	 * Built once and cached; localized strings are used only if a Context was set before the first
	 * call, and a later setContext does not rebuild the array.
	 */
	public String[] getActivityLogDayChartTitles()
	{
		if( activityLogDayChartTitles == null )
		{
			if( currentContext != null )
			{
				activityLogDayChartTitles = new String[] {
	    				currentContext.getString(R.string.historyview_chart_series_day_sleep_title),
	    				currentContext.getString(R.string.historyview_chart_series_night_sleep_title),
	    				currentContext.getString(R.string.historyview_chart_series_not_sleep_title),
	    				currentContext.getString(R.string.historyview_chart_series_moving_title)
	    			};
			}
			else
			{
				activityLogDayChartTitles = new String[] {"day sleeping", "night sleeping", "absence/mat off", "moving"};
			}
		}

		return activityLogDayChartTitles;
	}
	
	public String[] getActivityLogWeeklyChartTitles()
	{
		if(  activityLogWeeklyChartTitles == null ){
			activityLogWeeklyChartTitles = new String[] {"Day", "Night"};		
		}
		return activityLogWeeklyChartTitles;
	}

	public String[] getActivityLogMonthlyChartTitles()
	{
		if(  activityLogMonthlyChartTitles == null ){
			activityLogMonthlyChartTitles = new String[] {"Day", "Night"};		
		}
		return activityLogMonthlyChartTitles;
	}
	
	public void setChart(XYAnimationChart chart){
		mAnimationChart = chart;
	}
	
	/**
	 * Get the wave not active time
	 * @return wave not active time
	 */
	public float getWaveNotActiveTime(){
		return waveNotActiveTime;
    }
	
	/**
	 * Set the wave not active time
	 * @param ms not active time period
	 */
    public synchronized void setWaveNotActiveTime(float ms)
    {
      waveNotActiveTime = ms;
    }
    
    /**
     * Marks the timer as running by making the value nonzero; it does not itself count time.
     */
    public void startTurnoffwavetimer(){
    	waveNotActiveTime = 1;
    }
    
    public void stopTurnoffwavetimer(){
    	waveNotActiveTime = 0;
    }
    
 
    /**
     * Acts only when the inactivity value exceeds 10000: it empties the wave chart, broadcasts
     * ACTION_TO_TURN_OFF_WAVE through the stored Context, and resets the value to 0 so the
     * broadcast is not repeated on the next call.
     */
    public void turnOffWave(){
		
		if (getWaveNotActiveTime() > TIMEINTERVAL_TURN_OFF_WAVE){
			
			if(mAnimationChart != null){
				mAnimationChart.clearDataset();
			}
			
			/* Send broadcast notice, start turn off wave */
			Intent updateIntent = new Intent(ACTION_TO_TURN_OFF_WAVE);
            currentContext.sendBroadcast(updateIntent);
		    
            stopTurnoffwavetimer();
		}
		
	}
	
	public void setXYChartScreenDrew(){
		isXYChartScreenDrew = true;
	}
	
	public boolean isXYChartScreenDrew(){
		return isXYChartScreenDrew;
	}
	
	public void setChartCreated(boolean b)
	{
		isChartCreated = b;
	}
	
	public boolean isChartCreated()
	{
		return isChartCreated;
	}

	public void setDataset(XYWavePathDataset dataset) {
		if (mAnimationChart != null) {
			mAnimationChart.setDataset(dataset);
		}

	}

	public void setRenderer(XYMultipleSeriesRenderer renderer) {
		if (mAnimationChart != null) {
			mAnimationChart.setRenderer(renderer);
		}
	}

	/**
	 * Forces x to advance monotonically: a time earlier than the last one, or less than 50 after
	 * it, becomes last + 100. For example, last 1000 and x 1020 gives 1100. A real gap above 3000,
	 * such as last 1000 and x 5000, instead resets the start time to now, clears the chart and
	 * restarts at x = 0.
	 */
	public void addSeriesValue(double x, double y) {
		if (mAnimationChart != null) {
			double lastDataTime = mAnimationChart.getLastSeriesTime();

			if (lastDataTime > x) {
				x = lastDataTime + 100.0;
			} else if ((x - lastDataTime) < 50.0) {
				x = lastDataTime + 100.0;
			}
			// An adjusted x is always exactly 100 past the last time, so only a genuine gap in
			// incoming data can reach this reset.
			if ((x - lastDataTime) > TIMEINTERVAL_ANIMATECHART_MAX_NODATA) { // more than 3 seconds without data
				Log.d(TAG, "mAnimationChart.getLastSeriesTime() > TIMEINTERVAL_ANIMATECHART_MAX_NODATA");
				long now = System.currentTimeMillis();
				setInitTimemillseconds(now);
				mAnimationChart.clearDataset();

				
				x = .0;
			}
			

			mAnimationChart.addSeriesValue(x, y);
			// Nothing in this class clears chartStart again.
			chartStart = true;

		}
	}
	
	public void setActivityLogWeeklyChart(ActivityLogBarChart chart){
		if(chart != null){
			mActivityLogWeeklyChart = chart;
		}else{
			mActivityLogWeeklyChart = null;
		}
	}
	
	public void setActivityLogMonthlyChart(ActivityLogBarChart chart){
		if(chart != null){
			mActivityLogMonthlyChart = chart;
		}else{
			mActivityLogMonthlyChart = null;
		}
	}
	
	/**
	 * A Pan is bound to the chart so drags can be applied later; passing null drops both the chart
	 * and its Pan.
	 */
	public void setActivityStackedBarChart(ActivityLogStackedBarChart chart){
		if(chart != null){
			mActivityLogStackedBarChart = chart;
			activityStackedBarChartPan = new Pan(mActivityLogStackedBarChart);
		}else{
			mActivityLogStackedBarChart = null;
			activityStackedBarChartPan = null;
		}
	}
	
	/**
	 * Applies a drag from the old to the new point to the stacked chart and asks the history view
	 * to redraw. If the Pan is missing but a chart is set, a Pan is created first; with neither,
	 * the call does nothing.
	 */
	public void activityStatckedBarChartMove(double oldX, double oldY, double newX, double newY){
			if ( activityStackedBarChartPan != null ) {
			activityStackedBarChartPan.apply((float)oldX, (float)oldY, (float)newX, (float)newY);
			AppContext.getInstance().sendBroadcastToInvalidateHistoryLogView();
			Log.d(TAG, "Pan != null, old("+oldX+","+oldY+") -> new("+newX+","+newY+")");
		} else if(mActivityLogStackedBarChart != null) {
			activityStackedBarChartPan = new Pan(mActivityLogStackedBarChart);
			activityStackedBarChartPan.apply((float)oldX, (float)oldY, (float)newX, (float)newY);
			AppContext.getInstance().sendBroadcastToInvalidateHistoryLogView();
			Log.d(TAG, "Chart != null, old("+oldX+","+oldY+") -> new("+newX+","+newY+")");
		}
	}
	
	public void setActivityLogWeeklyChartDataset(XYMultipleSeriesDataset dataset){
		if(mActivityLogWeeklyChart != null){
			mActivityLogWeeklyChart.setDataset(dataset);
		}
	}
	
	public void clearActivityLogWeeklyChartDataset(){
		if(mActivityLogWeeklyChart != null){
			mActivityLogWeeklyChart.clearDataset();
		}
	}
	
	public void setActivityLogMonthlyChartDataset(XYMultipleSeriesDataset dataset){
		if(mActivityLogMonthlyChart != null){
			mActivityLogMonthlyChart.setDataset(dataset);
		}
	}
	
	public void clearActivityLogMonthlyChartDataset(){
		if(mActivityLogMonthlyChart != null){
			mActivityLogMonthlyChart.clearDataset();
		}
	}
	
	public void setActivityStackedBarChartDataset(XYMultipleSeriesDataset dataset){
		if(mActivityLogStackedBarChart != null){
			mActivityLogStackedBarChart.setDataset(dataset);
		}
	}
	
	public void clearActivityStackedBarChartDataset(){
		if(mActivityLogStackedBarChart != null){
			mActivityLogStackedBarChart.clearDataset();
		}
	}
	
	/**
	 * Forwards the base Y and height, spelled hight, unchanged to the chart's addSeries.
	 */
	public void addActivityStackedBarChartSeriesValue(String[] titles,List<Double[]> values, double baseY, double hight){
		if(mActivityLogStackedBarChart != null){
			mActivityLogStackedBarChart.addSeries(titles,values, baseY, hight);
		}
	}
	
	public void addActivityLogWeeklyChartSeriesValue(String[] titles,List<Double[]> values){
		if(mActivityLogWeeklyChart != null){
			mActivityLogWeeklyChart.addSeries(titles,values);
		}
	}
	
	public void addActivityLogMonthlyChartSeriesValue(String[] titles,List<Double[]> values){
		if(mActivityLogMonthlyChart != null){
			mActivityLogMonthlyChart.addSeries(titles,values);
		}
	}

	/**
	 * The date string is written as the renderer's Y-axis title rather than as a chart title.
	 */
	public void setActivityStackedBarChartDate(String date){
		if(mActivityLogStackedBarChart != null){
			mActivityLogStackedBarChart.getRenderer().setYTitle(date);
		}
	}
	
	/**
	 * Zero or negative times are ignored, keeping the previous start time.
	 */
	public void setInitTimemillseconds(long time){
		if(time > 0 ){
			this.initTimemillseconds = time;
		}
	}

	public double getInitTimemillseconds(){
		return this.initTimemillseconds;
	}
	
	public int getMaxStoredDataNumber(){
		return this.maxStoredDataNum; 
	}
	
	public void setXPixelsPerUnit(double x){
		this.xPixelsPerUnit = x;
	}
    
	public void setYPixelsPerUnit(double y){
		this.yPixelsPerUnit = y;
	}
    
	public double getYPixelsPerUnit(){
		return this.yPixelsPerUnit;
	}
    
	public double getXPixelsPerUnit(){
		return this.xPixelsPerUnit;
	}

    /**
     * Returns the current shift and, when a one-shot value was set, restores the saved shift so
     * the next call returns it. For example, with a shift of 5, calling setMovingXpreOnce(20,
     * true) makes this return 20 once and then 5.
     */
    public double getMovingXpreOnce()
    {     
    	double ret = this.movingXpreOnce;
    	if ( this.oldMovingXpreOnce != Double.MAX_VALUE) {
	    	synchronized (this) {
		    	this.movingXpreOnce = this.oldMovingXpreOnce;
		    	this.oldMovingXpreOnce = Double.MAX_VALUE;
	    	}
    	}
    	return ret;
    }

    /**
     * In one-shot mode the current shift is saved only when nothing is saved yet, so two one-shot
     * calls before a read still restore the first saved value. A persistent call drops any saved
     * value so x stays.
     */
    public void setMovingXpreOnce(double x, boolean justonce){
    	if ( justonce ) {
    		if (this.oldMovingXpreOnce == Double.MAX_VALUE) {
		    	synchronized (this) {
		    		this.oldMovingXpreOnce = this.movingXpreOnce;
		    	}
    		}
    	}
    	else {
	    	synchronized (this) {
	    		this.oldMovingXpreOnce = Double.MAX_VALUE;
	    	}
    	}
    	
    	synchronized (this) {	    	
    		this.movingXpreOnce = x;
    	}
    }
    
    public String getBabyStateStr(){
    	return babyStateStr;
    }
    
    public void setBabyStateImage(Bitmap state){
    	babyStateImage = state;
    }
    
    public Bitmap getBabyStateImage(){
    	return babyStateImage ;
    }
    
    public void setBabyStateStr(String state){
    	babyStateStr = state;
    }
    
    public String getBabyBR(){
    	return babyBR;
    }
    
    public void setBabyBR(String state){
    	babyBR = state;
    }

	public int getRecordingStatus() {
		return recordingStatus;
	}

	/**
	 * Values other than the three STATUS_RECORDING_* constants leave the status unchanged.
	 */
	public synchronized void setRecordingStatus(int status) {
		
		switch(status) {
			case STATUS_RECORDING_OFF:
				recordingStatus = STATUS_RECORDING_OFF;
				break;
			case STATUS_RECORDING_ERROR:
				recordingStatus = STATUS_RECORDING_ERROR;
				break;
			case STATUS_RECORDING_ON:
				recordingStatus = STATUS_RECORDING_ON;
				break;
		}
	}
	
	/**
	 * Null and empty names are kept as they are, and any other name is trimmed; a name of only
	 * spaces therefore becomes empty.
	 */
	public void setLogfilename(String name) {
		if (name == null) {
			logfilename = null;
		}
		else if (name.equals("")) {
			logfilename = "";
		}
		else {
			logfilename = name;
			logfilename = logfilename.trim();
		}
	}

	/**
	 * Builds name_yyyyMMdd_HHmmss.log, or just yyyyMMdd_HHmmss.log when no name is set, from the
	 * current time. As a side effect it records that same time as the recording start, so it
	 * should be called when recording actually begins.
	 */
	public String createLogfilename() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String extention = ".log";
		long now = System.currentTimeMillis();
		String time = df.format(new Date(now));	
		
		this.setRecordingStartTime(now);

		if (logfilename == null) {
			return time + extention;
		}
		else if (logfilename.equals("")) {
			return time + extention;
		}
		else {
			return logfilename + "_" + time + extention;
		}
	}

	public void setRecordingStartTime(long time) {
		if (time > 0) {
			this.recordingStartTime = time;
		}
	}

	public long getRecordingStartTime() {
		return recordingStartTime;
	}
	
	public void setDataRecorder(DataRecorder recorder) {
		dataRecorder = recorder;
	}
	
	public DataRecorder getDataRecorder() {
		return dataRecorder;
	}
	
	/**
	 * Synchronized so that close runs once and the field is nulled in the same step.
	 */
	public synchronized void closeDataRecorder() {
		if (dataRecorder != null) {
			dataRecorder.close();
			dataRecorder = null;
		}
	}
	
	/**
	 * A null Context is ignored, so the last non-null one stays in use.
	 */
	public void setContext(Context context){
		if(context != null){
			currentContext = context;
		}
	}
	
	public Context getContext( ){
		return currentContext;
	}
	
	public void showToast(String msg, int duration ){
		
		if(currentContext != null){
			Toast.makeText(currentContext, msg, duration).show();
		}
	}

	/**
	 * Returns a fresh array copied from the list, so callers can change it without touching the
	 * stored log.
	 */
	public Double[] getSleepingLogData() {
		
		if (sleepingLogData == null) {
			return null;
		} else {
			return (Double[])sleepingLogData.toArray(new Double[0]);
		}
	}
	
	public void setDaytimeStartMins(int dayStartMins) {
		if(dayStartMins >= 0) {
			this.daytimeStartMins = dayStartMins;
		}
	}
	
	public void setDaytimeEndMins(int dayEndMins) {
		if(dayEndMins >= 0) {
			this.daytimeEndMins = dayEndMins;
		}
	}
	
	/**
	 * Clips each start/end pair to the daytime window [daytimeStartMins, daytimeEndMins]. Pairs
	 * starting inside the window keep their start and have their end capped at the window end.
	 * Pairs starting at or before the window start but ending after it are moved to start at the
	 * window start. With a window of 420 to 1200, (400,500) becomes (420,500), (1100,1300) becomes
	 * (1100,1200) and (300,1300) becomes (420,1200). Returns null when no pair overlaps the
	 * window.
	 */
	public Double[] getDaySleepingLogData() {
		
		ArrayList<Double> daySleepingLogDataListTmp = null;
		
		if (sleepingLogData == null) {
			return null;
		}
		
		// Steps two at a time and stops before an unpaired last value, which is ignored.
		for (int i = 0; (i+1) < sleepingLogData.size(); i = i+2) {
			if ( ( sleepingLogData.get(i).doubleValue() > daytimeStartMins ) 
					&&( sleepingLogData.get(i).doubleValue() < daytimeEndMins ) ) {
				if ( ( sleepingLogData.get(i+1).doubleValue() < daytimeEndMins ) ) {
					if (daySleepingLogDataListTmp == null) {
						daySleepingLogDataListTmp = new ArrayList<Double>();
					}
					daySleepingLogDataListTmp.add(sleepingLogData.get(i));
					daySleepingLogDataListTmp.add(sleepingLogData.get(i+1));
				} else {
					if (daySleepingLogDataListTmp == null) {
						daySleepingLogDataListTmp = new ArrayList<Double>();
					}
					daySleepingLogDataListTmp.add(sleepingLogData.get(i));
					daySleepingLogDataListTmp.add(Double.valueOf(daytimeEndMins));
				}
			} else if ( ( sleepingLogData.get(i).doubleValue() <= daytimeStartMins ) 
					&& ( sleepingLogData.get(i+1).doubleValue() > daytimeStartMins ) ) {
				if ( ( sleepingLogData.get(i+1).doubleValue() >= daytimeEndMins ) ) {
					if (daySleepingLogDataListTmp == null) {
						daySleepingLogDataListTmp = new ArrayList<Double>();
					}
					daySleepingLogDataListTmp.add(Double.valueOf(daytimeStartMins));
					daySleepingLogDataListTmp.add(Double.valueOf(daytimeEndMins));	
				} else {
					if (daySleepingLogDataListTmp == null) {
						daySleepingLogDataListTmp = new ArrayList<Double>();
					}
					daySleepingLogDataListTmp.add(Double.valueOf(daytimeStartMins));
					daySleepingLogDataListTmp.add(sleepingLogData.get(i+1));
				}
			}
		}
		
		if (daySleepingLogDataListTmp == null) {
			return null;
		} else {
			return (Double[])daySleepingLogDataListTmp.toArray(new Double[0]);
		}
	}
	
	/**
	 * Keeps the parts of each pair outside the daytime window. With a window of 420 to 1200,
	 * (300,400) stays whole, (400,500) becomes (400,420), (300,1300) yields both (300,420) and
	 * (1200,1300), (1100,1300) becomes (1200,1300), and (1250,1400) stays whole. Returns null when
	 * nothing falls outside the window.
	 */
	public Double[] getNightSleepingLogData() {
		ArrayList<Double> nightSleepingLogDataListTmp = null;
		
		if (sleepingLogData == null) {
			return null;
		}
		
		for (int i = 0; (i+1) < sleepingLogData.size(); i = i+2) {
			if ( sleepingLogData.get(i).doubleValue() < daytimeStartMins ) {
				if ( sleepingLogData.get(i+1).doubleValue() < daytimeStartMins ) {
					if (nightSleepingLogDataListTmp == null) {
						nightSleepingLogDataListTmp = new ArrayList<Double>();
					}
					nightSleepingLogDataListTmp.add(sleepingLogData.get(i));
					nightSleepingLogDataListTmp.add(sleepingLogData.get(i+1));
				} else {
					if (nightSleepingLogDataListTmp == null) {
						nightSleepingLogDataListTmp = new ArrayList<Double>();
					}
					nightSleepingLogDataListTmp.add(sleepingLogData.get(i));
					nightSleepingLogDataListTmp.add(Double.valueOf(daytimeStartMins));
					
					if ( sleepingLogData.get(i+1).doubleValue() > daytimeEndMins ) {
						nightSleepingLogDataListTmp.add(Double.valueOf(daytimeEndMins));
						nightSleepingLogDataListTmp.add(sleepingLogData.get(i+1));
					}
				}
			} else if ( sleepingLogData.get(i).doubleValue() >= daytimeEndMins ) {
				if (nightSleepingLogDataListTmp == null) {
					nightSleepingLogDataListTmp = new ArrayList<Double>();
				}
				nightSleepingLogDataListTmp.add(sleepingLogData.get(i));
				nightSleepingLogDataListTmp.add(sleepingLogData.get(i+1));
			} else if ( ( sleepingLogData.get(i+1).doubleValue() > daytimeEndMins ) ) {
				if (nightSleepingLogDataListTmp == null) {
					nightSleepingLogDataListTmp = new ArrayList<Double>();
				}
				nightSleepingLogDataListTmp.add(Double.valueOf(daytimeEndMins));
				nightSleepingLogDataListTmp.add(sleepingLogData.get(i+1));
			}
		}
		
		if (nightSleepingLogDataListTmp == null) {
			return null;
		} else {
			return (Double[])nightSleepingLogDataListTmp.toArray(new Double[0]);
		}
	}	

	public Double[] getMovingLogData() {
		
		if (movingLogData == null) {
			return null;
		} else {
			return (Double[])movingLogData.toArray(new Double[0]);
		}
	}
	
	public Double[] getNotSleepingLogData() {
		
		if (notSleepingLogData == null) {
			return null;
		} else {
			return (Double[])notSleepingLogData.toArray(new Double[0]);
		}
	}
	
	/**
	 * Rebuilds the shared list on every call and always returns four entries in this order:
	 * not-sleeping, day sleeping, night sleeping, moving. A list returned by an earlier call is
	 * cleared here, so callers must not keep it across calls. An entry can be null when that log
	 * has no data.
	 */
	public List<Double []> getActivityLogData() {

		if (activityLogData == null) {
			activityLogData = new ArrayList<Double []>();
		}
		else {
			activityLogData.clear();
			activityLogData = null;
			activityLogData = new ArrayList<Double []>();
		}
		
		// With no logs at all, four empty arrays are returned instead of nulls.
		if (sleepingLogData == null 
			&& notSleepingLogData == null 
			&& movingLogData == null) {
			activityLogData.add(new Double[]{});	
			activityLogData.add(new Double[]{});
			activityLogData.add(new Double[]{});
			activityLogData.add(new Double[]{});
			return activityLogData;
		}
		
		Double[] notSleepingLogData = this.getNotSleepingLogData();
		// With two or more values, the not-sleeping entry becomes a single span from the first to
		// the last stored value; otherwise the raw array, which may be null or hold one value, is
		// passed on.
		if(notSleepingLogData == null || notSleepingLogData.length < 2 ){
			activityLogData.add(this.getNotSleepingLogData());
		}else{
			activityLogData.add(new Double[] {
					notSleepingLogData[0],
					notSleepingLogData[notSleepingLogData.length - 1]
			});
		}
		
		// Each odd index is an interval end and is pushed one unit later, so (420,500) becomes
		// (420,501). The stored logs are unaffected because these arrays are fresh copies.
		Double[] daySLeep = this.getDaySleepingLogData();
		if (daySLeep != null) {
			for (int i = 0; i < daySLeep.length; i++) {
				if ((i%2) == 1) {
					daySLeep[i] = Double.valueOf(daySLeep[i]) + 1;
				}
			}
		}
		
		Double [] nightSLeep = this.getNightSleepingLogData();
		if (nightSLeep != null) {
			for (int i = 0; i < nightSLeep.length; i++) {
				if ((i%2) == 1) {
					nightSLeep[i] = Double.valueOf(nightSLeep[i]) + 1;
				}
			}
		}
		
		Double[] move= this.getMovingLogData();
		if (move != null) {
			for (int i = 0; i < move.length; i++) {
				if ((i%2) == 1) {
					move[i] = Double.valueOf(move[i]) + 1;
				}
			}
		}
		
		activityLogData.add(daySLeep);
		activityLogData.add(nightSLeep);
		activityLogData.add(move);
		
		return activityLogData;
	}	
	
	/**
	 * Appends one start/end pair, creating the list on first use; the values are not checked or
	 * ordered.
	 */
	public void addSleepingLogData(double x, double y) {
		
		if (sleepingLogData == null) {
			sleepingLogData = new ArrayList<Double>();
		}
		sleepingLogData.add(x);
		sleepingLogData.add(y);
	}
	
	public void addMovingLogData(double x, double y) {
		
		if (movingLogData == null) {
			movingLogData = new ArrayList<Double>();
		}
		movingLogData.add(x);
		movingLogData.add(y);
	}
	
	public void addNotSleepingLogData(double x, double y) {
		
		if (notSleepingLogData == null) {
			notSleepingLogData = new ArrayList<Double>();
		}
		notSleepingLogData.add(x);
		notSleepingLogData.add(y);
	}
	
	/**
	 * Setting the field to null makes the getters return null and lets getActivityLogData treat
	 * this log as absent.
	 */
	public void clearSleepingLogData () {
		if (sleepingLogData != null) {
			sleepingLogData.clear();
			sleepingLogData = null;	
		}
	}
	
	public void clearMovingLogData () {
		if (movingLogData != null) {
			movingLogData.clear();
			movingLogData = null;	
		}
	}
	
	public void clearNotSleepingLogData () {
		if (notSleepingLogData != null) {
			notSleepingLogData.clear();
			notSleepingLogData = null;			
		}
	}
	
	/**
	 * The old list is emptied before the new list is stored by reference; later changes the caller
	 * makes to that list show up here.
	 */
	public void setSleepingLogData(ArrayList<Double> sleepingLogDataList) {
		if (sleepingLogData != null) {
			sleepingLogData.clear();
			sleepingLogData = null;			
		}
		sleepingLogData = sleepingLogDataList;
	}
	
	public void setNotSleepingLogData(ArrayList<Double> notSleepingLogDataList) {
		if (notSleepingLogData != null) {
			notSleepingLogData.clear();
			notSleepingLogData = null;			
		}
		notSleepingLogData = notSleepingLogDataList;
	}
	

	
	public Double[] getMonthlyDaySleepingData(){
		
		if (monthlyDaySleepingData == null) {
			return null;
		} else {
			return (Double[])monthlyDaySleepingData.toArray(new Double[0]);
		}
	}
	
	public Double[] getMonthlyNightSleepingData(){
		
		if ( monthlyNightSleepingData == null ){
			return null;
		} else {
			return (Double[])monthlyNightSleepingData.toArray(new Double[0]);
		}
	}
	
	/**
	 * Rebuilds the shared list each call and returns two entries, day then night. When neither
	 * monthly list exists, each entry is {0}; otherwise either entry can be null if only one list
	 * exists.
	 */
	public List<Double[]> getActivityLogMonthlyData(){
		if (activityLogMonthlyData == null) {
			activityLogMonthlyData = new ArrayList<Double []>();
		}
		else {
			activityLogMonthlyData.clear();
			activityLogMonthlyData = null;
			activityLogMonthlyData = new ArrayList<Double []>();
		}
		
		if(monthlyDaySleepingData == null && monthlyNightSleepingData == null){
			activityLogMonthlyData.add(new Double[]{0d});	
			activityLogMonthlyData.add(new Double[]{0d});	
		}else{
			activityLogMonthlyData.add(this.getMonthlyDaySleepingData());
			activityLogMonthlyData.add(this.getMonthlyNightSleepingData());
		}
		
		
		return activityLogMonthlyData;
	}
	
	/**
	 * A total of 1439 minutes is bumped to 1440 by adding the minute to the night value. The day
	 * series then stores the combined day plus night total and the night series stores the night
	 * value alone; for example, 600 and 839 add 1440 to the day list and 840 to the night list.
	 * Both lists start with a 0 entry.
	 */
	public void addMonthlySleepingLogData(double totalDaySleepTimeMin, double totalNightSleepTimeMin ) {
		
		// 1439 minutes: a full day minus one minute
		if ((totalDaySleepTimeMin + totalNightSleepTimeMin) == 1439.0 ) {
			totalNightSleepTimeMin = totalNightSleepTimeMin + 1;
		}
		
		if (monthlyDaySleepingData == null) {
			monthlyDaySleepingData = new ArrayList<Double>();
			monthlyDaySleepingData.add(0d);		
		}
		
		if (monthlyNightSleepingData == null) {		
			monthlyNightSleepingData = new ArrayList<Double>();
			monthlyNightSleepingData.add(0d);		
		}
		
		monthlyDaySleepingData.add(Double.valueOf(totalDaySleepTimeMin) + totalNightSleepTimeMin);
		monthlyNightSleepingData.add(Double.valueOf(totalNightSleepTimeMin));
	}
	
	public void clearMonthlySleepingLogData () {
		if (monthlyDaySleepingData != null) {
			monthlyDaySleepingData.clear();
			monthlyDaySleepingData = null;	
		}
		
		if (monthlyNightSleepingData != null) {
			monthlyNightSleepingData.clear();
			monthlyNightSleepingData = null;			
		}
	}
	
	/**
	 * The previous list is emptied and the new one kept by reference; unlike
	 * addMonthlySleepingLogData, no leading 0 is added.
	 */
	public void setMonthlyDaySleepingLogData(ArrayList<Double> MonthlyDaySleepingLogDataList) {
		if (monthlyDaySleepingData != null) {
			monthlyDaySleepingData.clear();
			monthlyDaySleepingData = null;			
		}
		monthlyDaySleepingData = MonthlyDaySleepingLogDataList;
	}
	
	public void setMonthlyNightSleepingLogData(ArrayList<Double> monthlyNightSleepingLogDataList) {
		if (monthlyNightSleepingData != null) {
			monthlyNightSleepingData.clear();
			monthlyNightSleepingData = null;			
		}
		monthlyNightSleepingData = monthlyNightSleepingLogDataList;
	}
	
	public Double[] getWeeklyDaySleepingData(){
		
		if (weeklyDaySleepingData == null) {
			return null;
		} else {
			return (Double[])weeklyDaySleepingData.toArray(new Double[0]);
		}
	}
	
	public Double[] getWeeklyNightSleepingData(){
		
		if ( weeklyNightSleepingData == null ){
			return null;
		} else {
			return (Double[])weeklyNightSleepingData.toArray(new Double[0]);
		}
	}
	
	/**
	 * Same shape as the monthly version: two entries, day then night, with {0} placeholders when
	 * no weekly data exists.
	 */
	public List<Double[]> getActivityLogWeeklyData(){
		if (activityLogWeeklyData == null) {
			activityLogWeeklyData = new ArrayList<Double []>();
		}
		else {
			activityLogWeeklyData.clear();
			activityLogWeeklyData = null;
			activityLogWeeklyData = new ArrayList<Double []>();
		}
		
		if(weeklyDaySleepingData == null && weeklyNightSleepingData == null){
			activityLogWeeklyData.add(new Double[]{0d});	
			activityLogWeeklyData.add(new Double[]{0d});	
		}else{
			activityLogWeeklyData.add(this.getWeeklyDaySleepingData());
			activityLogWeeklyData.add(this.getWeeklyNightSleepingData());
		}
		
		return activityLogWeeklyData;
	}
	
	/**
	 * Same rule as the monthly version: a 1439-minute total gains a minute on the night side, and
	 * the day series stores the combined total.
	 */
	public void addWeeklySleepingLogData(double totalDaySleepTimeMin, double totalNightSleepTimeMin ) {
		
		// 1439 minutes: a full day minus one minute
		if ((totalDaySleepTimeMin + totalNightSleepTimeMin) == 1439.0 ) {
			totalNightSleepTimeMin = totalNightSleepTimeMin + 1;
		}
		
		if (weeklyDaySleepingData == null) {
			weeklyDaySleepingData = new ArrayList<Double>();
			weeklyDaySleepingData.add(0d);
		}
		
		if (weeklyNightSleepingData == null) {					
			weeklyNightSleepingData = new ArrayList<Double>();
			weeklyNightSleepingData.add(0d);
		}
		
		weeklyDaySleepingData.add(Double.valueOf(totalDaySleepTimeMin) + totalNightSleepTimeMin);
		weeklyNightSleepingData.add(Double.valueOf(totalNightSleepTimeMin));
	}
	
	public void clearWeeklySleepingLogData () {
		if (weeklyDaySleepingData != null) {
			weeklyDaySleepingData.clear();
			weeklyDaySleepingData = null;	
		}
		
		if (weeklyNightSleepingData != null) {
			weeklyNightSleepingData.clear();
			weeklyNightSleepingData = null;			
		}
	}
	
	/**
	 * Formats with the default locale's date style and shows today when no history date has been
	 * set.
	 */
	public String getHistoryLogDateStr() {
		DateFormat dateFormatter = DateFormat.getDateInstance();
		
		if (historyLogDateTime == null) {

			return dateFormatter.format(new Date(System.currentTimeMillis()));
		}
		else {
			return dateFormatter.format(historyLogDateTime);
		}
		
	}

	public Date getHistoryLogDate() {
		return historyLogDateTime;
	}
	
	/**
	 * Copies the time into a Date owned by this object, so later changes to the caller's Date have
	 * no effect. Null is rejected with false and leaves the stored date unchanged.
	 */
	public boolean setHistoryLogDate(Date historyDate) {
		if (historyDate == null) {
			return false;
		}
		else {
			
			if (historyLogDateTime == null) {				
				historyLogDateTime = new Date();
			}
			historyLogDateTime.setTime(historyDate.getTime());
		}
		
		return true;
	}
	  /** 
	    * Converts a dip size, scaled by 0.8, to pixels using the display density.
	    * @param dip size in dip
	    * @return size in pixels
	    */  
	   public int getTextSizePixels(int dip) {  
	       // Scales by 0.8 and the display density, then adds 0.5 before truncating to round; for
	       // example, 20 dip at density 2.0 gives 16 * 2 + 0.5, which truncates to 32 pixels.
	       double ddip =(dip * 0.8);
	       final float scale = AppContext.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
	       return (int) (scale * ddip + 0.5);
	   }
}
