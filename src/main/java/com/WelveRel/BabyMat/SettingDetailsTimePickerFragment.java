/*
 * Lets the user pick the baby's birthday on three wheels for day, month and year, starting from
 * the birthday stored in AppContext. onCreateView reads the stored date into the birthday fields,
 * builds the wheels and wires their listeners. When a scroll ends, updateTimeLabel rebuilds a date
 * from the wheel positions through getTimeFromWheels, checks it with validateDate, and shows
 * either the date or an error. The back button calls onBackClicked, which repeats that check,
 * writes a changed date back to AppContext, and lets the back stack pop only when the date is
 * valid. getTimeFromWheels and validateDate turn a year index back into a year with the same range
 * rule that onCreateView uses to build the year wheel.
 */
package com.WelveRel.BabyMat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.WelveRel.BabyMat.util.CalUtil;
import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SettingDetailsTimePickerFragment extends SherlockFragment {

	private static final String TAG = "SettingDetailsTimePickerFragment";
	
	private View mView = null;
	private Button backBtn = null;
	private TextView titlebarTextView = null;
	private TextView descriptionTextView = null;
	private TextView msgTextView = null;
	private boolean timeChanged = false;
    /**
     * True between the start and end of a wheel drag, so the change listener ignores the many
     * positions a wheel passes through while moving.
     */
    private boolean timeScrolled = false;
    private WheelView dayWheel = null;
    private WheelView monthWheel = null;
    private WheelView yearWheel = null;
	private Date mTime = null;
	private String title = "";
	/**
	 * onCreateView fills curYear from the clock and the birthday fields from the stored birthday;
	 * the birthday fields stay 0 when no birthday is stored. birthdayMonth is zero-based, as
	 * Calendar.MONTH returns it, so it maps directly to a month wheel index.
	 */
	int curYear = 0;
	int birthdayYear = 0;
	int birthdayMonth = 0;
	int birthdayDay = 0;
	public SettingDetailsTimePickerFragment() {
	}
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		// The same Calendar first gives the current year and is then reset to the stored birthday
		// so its parts can be read.
		Calendar c= Calendar.getInstance();
		curYear = c.get(Calendar.YEAR);
		Date birthday = AppContext.getInstance().getBabyInfoBirthday();
		if(birthday != null)
		{
			c.setTimeInMillis(birthday.getTime());
			birthdayYear = c.get(Calendar.YEAR);
			birthdayMonth = c.get(Calendar.MONTH);
			birthdayDay = c.get(Calendar.DAY_OF_MONTH);
		}
		mView = inflater.inflate(R.layout.settings_second_fragment_timepicker, container, false);
		backBtn = (Button)mView.findViewById(R.id.buttonBack);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The fragment is popped only when onBackClicked accepts the wheel date, so an
				// invalid date keeps the user on this screen with the error shown.
				boolean result = onBackClicked();
				if(result)
				{
					FragmentManager transaction = getActivity().getSupportFragmentManager();
					transaction.popBackStack();
				}
			}
			
		});
		
		
		descriptionTextView = (TextView)mView.findViewById(R.id.textDesc);
		if(descriptionTextView != null)
		{
			// Shows the stored birthday first; the updateTimeLabel call at the end of onCreateView
			// replaces it with the date built from the wheels.
			SimpleDateFormat dateformatDaily = new SimpleDateFormat("MMM dd,yyyy");
			String text = "";
			if(AppContext.getInstance().getBabyInfoBirthday()!= null)
			 text = dateformatDaily.format(AppContext.getInstance().getBabyInfoBirthday().getTime());
			descriptionTextView.setText(text);
		}
		
		msgTextView = (TextView)mView.findViewById(R.id.textMsg);
		if(msgTextView != null)
			msgTextView.setText(" ");
		
		title = getActivity().getString(R.string.setting_babyinfo_birthday_title);
		titlebarTextView = (TextView)mView.findViewById(R.id.textTitleBar);
		titlebarTextView.setSelected(true);
		titlebarTextView.setEnabled(false);
		if(titlebarTextView != null)
			titlebarTextView.setText(title);
		
	
		
		
		
		dayWheel = (WheelView) mView.findViewById(R.id.dayWheel);
		// Wheel indexes are zero-based, so day index d means day d+1 and month index m means month
		// m+1, which equals Calendar.MONTH value m.
		NumericWheelAdapter dayadapter = new NumericWheelAdapter(getActivity(), 1, 31); 
		dayWheel.setViewAdapter(dayadapter); 
		
		monthWheel = (WheelView) mView.findViewById(R.id.monthWheel);
		NumericWheelAdapter monthadapter = new NumericWheelAdapter(getActivity(), 1, 12); 
		monthWheel.setViewAdapter(monthadapter);
		
		yearWheel = (WheelView) mView.findViewById(R.id.yearWheel);
		// The year wheel starts at the birthday year when that year is more than four years back;
		// otherwise it shows the five years ending at curYear. validateDate and getTimeFromWheels
		// repeat this same test to turn an index back into a year.
		if(curYear - birthdayYear > 4 && birthdayYear > 0 )
		{
			NumericWheelAdapter yearadapter = new NumericWheelAdapter(getActivity(), birthdayYear, curYear); 
			yearWheel.setViewAdapter(yearadapter);
		}
		else
		{
			NumericWheelAdapter yearadapter = new NumericWheelAdapter(getActivity(), curYear-4, curYear); 
			yearWheel.setViewAdapter(yearadapter);
		}
		
		//set current position:
		if(birthdayDay-1 >= 0 && dayWheel != null)
			dayWheel.setCurrentItem(birthdayDay-1);
		// Without a stored birthday, birthdayMonth is 0, which selects the first month. The day
		// wheel keeps its default position because the test above skips index -1 when birthdayDay
		// is 0.
		if(birthdayMonth >= 0 && monthWheel != null)
			monthWheel.setCurrentItem(birthdayMonth);
		// In the wide range the birthday year is at index 0. Otherwise its index is 4 minus its
		// age in years: a birthday two years back gives 4-2 = 2, the middle of five entries. With
		// no stored birthday, birthdayYear is 0, so the first branch runs, and index 0 on the
		// five-year wheel is curYear-4.
		if(curYear - birthdayYear > 4 && yearWheel != null)
			yearWheel.setCurrentItem(0);
		else
			yearWheel.setCurrentItem(4 - (curYear - birthdayYear));
		
		addChangingListener(dayWheel, "dayWheel");
		addChangingListener(monthWheel, "monthWheel");
		addChangingListener(yearWheel, "yearWheel");

		// log the wheel positions when they change without scrolling
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Changes fired during a drag are skipped here; the scroll listener handles the
				// settled value once the drag ends.
				if (!timeScrolled) {
					timeChanged = true;
					Log.d(TAG, "onChanged:"+String.valueOf(dayWheel.getCurrentItem()));
					Log.d(TAG, String.valueOf(monthWheel.getCurrentItem()));
					Log.d(TAG, String.valueOf(yearWheel.getCurrentItem()));
					timeChanged = false;
				}
			}
		};
		dayWheel.addChangingListener(wheelListener);
		monthWheel.addChangingListener(wheelListener);
		yearWheel.addChangingListener(wheelListener);

		// scroll to a clicked item
		OnWheelClickedListener whileclick = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Animates the wheel to the tapped entry instead of jumping straight to it.
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		dayWheel.addClickingListener(whileclick);
		monthWheel.addClickingListener(whileclick);
		yearWheel.addClickingListener(whileclick);
		
		
		// Marks each drag with timeScrolled and refreshes the date label only once the wheel has
		// come to rest.
		OnWheelScrollListener whilescrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				timeChanged = true;
				Date curTime = new Date(System.currentTimeMillis());
				if (dayWheel == null || monthWheel == null || yearWheel == null) {
					
				} else {
					updateTimeLabel();
					Log.d(TAG, "onScrollingFinished");
					timeChanged = false;
				}
			}
		};
		dayWheel.addScrollingListener(whilescrollListener);
		monthWheel.addScrollingListener(whilescrollListener);
		yearWheel.addScrollingListener(whilescrollListener);
		
		updateTimeLabel();
		return mView;

	}
	
	/**
	 * Rejects a date later than now. It then recomputes day, month and year from the wheel indexes
	 * instead of from selected, because the Calendar in getTimeFromWheels is lenient and turns an
	 * impossible day into a date in the next month. For example, day 31 with month 2 is larger
	 * than what CalUtil.getDayInMonth returns for that month, so the date is refused.
	 */
	private boolean validateDate(Date selected)
	{
		Date now = new Date();
		if(selected.after(now))
			return false;
		int day = dayWheel.getCurrentItem() + 1;
		int month = monthWheel.getCurrentItem() + 1;
		int year;
		if(curYear - birthdayYear > 4 && birthdayYear > 0)
			year = yearWheel.getCurrentItem() + birthdayYear;
		else
			year = yearWheel.getCurrentItem() + curYear - 4;
		int maxDay = CalUtil.getDayInMonth(year,month);
		if(day > maxDay)
		{
			return false;
		}
		return true;
	}
	
	private void updateTimeLabel()
	{
		// Shows the formatted date in white when it is valid, and the invalid-date message in red
		// otherwise. The date string is built in both cases but shown only when the date is valid.
		Date selectTime = getTimeFromWheels();
		SimpleDateFormat dateformatDaily = new SimpleDateFormat("MMM dd,yyyy");
		String error = "";
		boolean valid = validateDate(selectTime);
		Log.e("valid", ""+valid);
		if(!valid)
		{
			error = getActivity().getString(R.string.historylog_invalid_date);
		}
		String dateStr = dateformatDaily.format(selectTime.getTime());
		if(descriptionTextView != null)
		{
			if(error.length() == 0)
			{
					descriptionTextView.setText(dateStr);
					descriptionTextView.setTextColor(Color.WHITE);
			}
			else
			{
				descriptionTextView.setText(error);
				descriptionTextView.setTextColor(Color.RED);
			}
		}
		
	}

	/**
	 * Starts from the current moment, overwrites day, month and year, and sets the time to
	 * midnight. Because Calendar is lenient by default, a day past the end of the month rolls
	 * forward into the next month instead of failing.
	 */
	private Date getTimeFromWheels() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem()+1);
		cal.set(Calendar.MONTH, monthWheel.getCurrentItem());
		if(curYear - birthdayYear > 4 && birthdayYear > 0)
			cal.set(Calendar.YEAR, yearWheel.getCurrentItem()+birthdayYear);
		else
			cal.set(Calendar.YEAR, yearWheel.getCurrentItem()+curYear-4);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTime();
	}
	
	/**
	 * Clears AppContext.settingIndex even when the date is refused. An invalid wheel date returns
	 * false, so the caller keeps the screen open. A valid date is written to AppContext only when
	 * no birthday is stored or its year, month or day differ, so a different time of day alone
	 * never causes a write.
	 */
	protected boolean onBackClicked()
	{
		boolean returnValue = true;
		AppContext.getInstance().settingIndex = -1;
		Date curTime = new Date(System.currentTimeMillis());
		if (dayWheel == null || monthWheel == null || yearWheel == null) {
			
		} else {
			Date selectTime = getTimeFromWheels();
			boolean valid = validateDate(selectTime);
			if(!valid)
			{
				returnValue = false;
			}
			else
			{
				Date savedTime = AppContext.getInstance().getBabyInfoBirthday();
				if(savedTime!= null)
				{
					if( !(selectTime.getYear() == savedTime.getYear() && 
							selectTime.getMonth() == savedTime.getMonth() &&
							selectTime.getDate() == savedTime.getDate() ))
					{
						AppContext.getInstance().setBabyInfoBirthday(selectTime);
					}
				}
				else
				{
					AppContext.getInstance().setBabyInfoBirthday(selectTime);
				}
				Log.d(TAG, selectTime.toString());
			}
		}
		return returnValue;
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


	public void updateView(boolean newValue) {

		if (mView == null) {

		} 
	}
	
	/**
	 * Keeps a copy of the given date, so later changes the caller makes to its own Date do not
	 * reach mTime.
	 */
	public void setDate(Date time) {
		mTime = (Date) time.clone();
	}

	
	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
	}

}
