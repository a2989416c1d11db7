/*
 * Lets the user pick a daytime window as a start and an end time, each on three wheels (12-hour
 * label, minute 00–59, AM/PM), seeded from minutes-since-midnight values kept in AppContext.
 * onCreateView inflates the layout, turns each stored minute count into wheel positions and
 * attaches change, click and scroll listeners to all six wheels. Each position change re-renders
 * the heading through updateTime, which reschedules itself while a wheel is still scrolling. The
 * back button turns the positions back into minutes, checks that the end comes after the start,
 * then saves both and pops the back stack, or shows an error text and stays. Both wheel groups
 * share the timeScrolled flag.
 */
package com.WelveRel.BabyMat;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.SimpleDateFormat;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SettingDetails2TimePickerFragment extends SherlockFragment {

	private static final String TAG = "SettingDetails2TimePickerFragment";
	private SimpleDateFormat formatter = new SimpleDateFormat("KK:mm a");
	private View mView = null;
	private Button backBtn = null;
	private TextView titlebarTextView = null;
	private TextView descriptionTextView = null;
	private TextView descriptionHeadingTextView = null;
	private TextView msgTextView = null;

	private boolean timeChanged = false;
	/**
	 * True from onScrollingStarted to onScrollingFinished of any of the six wheels. While it is
	 * set, updateTime defers itself and the change listeners that log stay quiet.
	 */
	private boolean timeScrolled = false;
	private WheelView startHoursWheel = null;
	private WheelView startMinsWheel = null;
	private WheelView startAmPmWheel = null;
	private WheelView endHoursWheel = null;
	private WheelView endMinsWheel = null;
	private WheelView endAmPmWheel = null;
	
	/**
	 * Minutes since midnight. Loaded from preferences in onCreateView and overwritten only when
	 * onBackClicked accepts a start and end pair.
	 */
	private int mStartTimeMins = 0;
	private int mEndTimeMins = 0;
	private String title = null;
	
	
	/**
	 * Index i is hour i on a 12-hour clock, and index 0 is labelled "12". Adding 12 for PM
	 * therefore gives the 24-hour hour: position 0 with AM is midnight and position 0 with PM is
	 * noon.
	 */
	private String hourArray[] = { "12", "01", "02", "03", "04", "05", "06",
			"07", "08", "09", "10", "11" };
	/**
	 * Index 0 is AM and index 1 is PM. It is built from localised strings when the start AM/PM
	 * wheel is found, and it is shared with the end wheel and updateTime.
	 */
	private String amPmArray[] = null;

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

		mView = inflater.inflate(R.layout.settings_second_fragment_2timepicker,
				container, false);

		// Stored values count minutes from midnight, so 450 means 07:30.
		mStartTimeMins = AppContext.getInstance().getPreferenceDaytimeStartMins();
		mEndTimeMins = AppContext.getInstance().getPreferenceDaytimeEndMins();
		title = getActivity().getString(R.string.setting_general_settings_daytime_title); 

		backBtn = (Button)mView.findViewById(R.id.buttonBack);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClicked();
			}
		});
		
		
		descriptionHeadingTextView = (TextView) mView.findViewById(R.id.textDescHeading);
		descriptionTextView = (TextView) mView.findViewById(R.id.textDesc);
		if (descriptionTextView != null) {
			descriptionTextView.setText(getActivity().getString(R.string.setting_daytime_des));
		}
		msgTextView = (TextView) mView.findViewById(R.id.textMsg);
		if (msgTextView != null) {
			msgTextView.setText(" ");
		}
		
		titlebarTextView = (TextView) mView.findViewById(R.id.textTitleBar);
		titlebarTextView.setSelected(true);
		titlebarTextView.setEnabled(false);
		if (titlebarTextView != null) {
			titlebarTextView.setText(title);
		}


		// start time
		startHoursWheel = (WheelView) mView.findViewById(R.id.daystarthour);
		if (startHoursWheel != null)
			startHoursWheel.setViewAdapter(new ArrayWheelAdapter<String>(
					getActivity(), hourArray));
		startHoursWheel.setCyclic(true);

		startMinsWheel = (WheelView) mView.findViewById(R.id.daystartmins);
		startMinsWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0,
				59, "%02d"));
		startMinsWheel.setCyclic(true);

		startAmPmWheel = (WheelView) mView.findViewById(R.id.daystartampm);
		if (startAmPmWheel != null) {
			amPmArray = new String[] {(String) getActivity().getText(R.string.historyview_am), 
					(String) getActivity().getText(R.string.historyview_pm)};
			startAmPmWheel.setViewAdapter(new ArrayWheelAdapter<String>(
					getActivity(), amPmArray));
		}
		
		
		// A stored 0, a negative value or a value of 24 hours or more takes the outer else and
		// shows 12:00 AM. Example: 1050 gives hr 17, which sets hour position 5 ("05"), PM and
		// minute 1050 % 60 = 30, shown as 05:30 PM.
		if (mStartTimeMins > 0 && mStartTimeMins / 60 < 24) {
			int hr = (mStartTimeMins / 60);
			
			if (hr >= 0 && hr < 12) { // AM
				startHoursWheel.setCurrentItem(hr);
				startAmPmWheel.setCurrentItem(0); 
			} else if (hr >= 12) {
				startHoursWheel.setCurrentItem(hr-12);
				startAmPmWheel.setCurrentItem(1); // PM
			} else {
				startHoursWheel.setCurrentItem(0);
				startAmPmWheel.setCurrentItem(0); 
			}
			
			startMinsWheel.setCurrentItem(mStartTimeMins % 60);
		} else {
			startHoursWheel.setCurrentItem(0);
			startMinsWheel.setCurrentItem(0);
			startAmPmWheel.setCurrentItem(0); 
		}

		// Each wheel gets its own listener that re-renders the heading on every position change,
		// including changes made in code.
		addChangingListener(startMinsWheel, "startmin");
		addChangingListener(startHoursWheel, "starthour");
		addChangingListener(startAmPmWheel, "startampm");

		// This listener only logs, and only when no scroll is in progress. timeChanged is reset
		// before it returns.
		OnWheelChangedListener startwheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled) {
					timeChanged = true;
					Log.d(TAG,"onChanged:" + String.valueOf(startHoursWheel.getCurrentItem()));
					Log.d(TAG,String.valueOf(startMinsWheel.getCurrentItem()));
					Log.d(TAG,String.valueOf(startAmPmWheel.getCurrentItem()));
					timeChanged = false;
				}
			}
		};
		startHoursWheel.addChangingListener(startwheelListener);
		startMinsWheel.addChangingListener(startwheelListener);
		startAmPmWheel.addChangingListener(startwheelListener);

		// A tap on an item scrolls the tapped wheel to that item with animation.
		OnWheelClickedListener startclick = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		startHoursWheel.addClickingListener(startclick);
		startMinsWheel.addClickingListener(startclick);
		startAmPmWheel.addClickingListener(startclick);

		// These callbacks bracket a drag so that updateTime's delayed retries find timeScrolled
		// cleared when the wheel settles.
		OnWheelScrollListener startscrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				timeChanged = true;
				Log.d(TAG,"onScrollingFinished:" + String.valueOf(startHoursWheel.getCurrentItem()));
				Log.d(TAG,String.valueOf(startMinsWheel.getCurrentItem()));
				Log.d(TAG,String.valueOf(startAmPmWheel.getCurrentItem()));
				timeChanged = false;

			}
		};
		startHoursWheel.addScrollingListener(startscrollListener);
		startMinsWheel.addScrollingListener(startscrollListener);
		startAmPmWheel.addScrollingListener(startscrollListener);

		// end time
		endHoursWheel = (WheelView) mView.findViewById(R.id.dayendhour);
		if (endHoursWheel != null)
			endHoursWheel.setViewAdapter(new ArrayWheelAdapter<String>(
					getActivity(), hourArray));
		endHoursWheel.setCyclic(true);

		endMinsWheel = (WheelView) mView.findViewById(R.id.dayendmins);
		endMinsWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0,
				59, "%02d"));
		endMinsWheel.setCyclic(true);

		endAmPmWheel = (WheelView) mView.findViewById(R.id.dayendampm);
		if (endAmPmWheel != null) {
			endAmPmWheel.setViewAdapter(new ArrayWheelAdapter<String>(
					getActivity(), amPmArray));
		}

		// The end time is decoded the same way, with the same fallback to 12:00 AM.
		if (mEndTimeMins > 0 && mEndTimeMins / 60 < 24) {
			int hr = (mEndTimeMins / 60);
			
			if (hr >= 0 && hr < 12) { // AM
				endHoursWheel.setCurrentItem(hr);
				endAmPmWheel.setCurrentItem(0); 
			} else if (hr >= 12) {
				endHoursWheel.setCurrentItem(hr-12);
				endAmPmWheel.setCurrentItem(1); // PM
			} else {
				endHoursWheel.setCurrentItem(0);
				endAmPmWheel.setCurrentItem(0); 
			}
			
			endMinsWheel.setCurrentItem(mEndTimeMins % 60);
		} else {
			endHoursWheel.setCurrentItem(0);
			endMinsWheel.setCurrentItem(0);
			endAmPmWheel.setCurrentItem(0); 
		}

		addChangingListener(endMinsWheel, "endmin");
		addChangingListener(endHoursWheel, "endhour");
		addChangingListener(endAmPmWheel, "endampm");

		// This listener logs only the end hour and minute positions, not AM/PM.
		OnWheelChangedListener endwheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled) {
					timeChanged = true;
					Log.d(TAG,"endwheelListener onChanged:" + String.valueOf(endHoursWheel.getCurrentItem()));
					Log.d(TAG,String.valueOf(endMinsWheel.getCurrentItem()));
					timeChanged = false;
				}
			}
		};
		endHoursWheel.addChangingListener(endwheelListener);
		endMinsWheel.addChangingListener(endwheelListener);
		endAmPmWheel.addChangingListener(endwheelListener);

		OnWheelClickedListener endclick = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		endHoursWheel.addClickingListener(endclick);
		endMinsWheel.addClickingListener(endclick);
		endAmPmWheel.addClickingListener(endclick);

		OnWheelScrollListener endscrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				timeChanged = true;
				Log.d(TAG,"endscrollListener onScrollingFinished:" + String.valueOf(endHoursWheel.getCurrentItem()));
				Log.d(TAG,String.valueOf(endMinsWheel.getCurrentItem()));
				Log.d(TAG,String.valueOf(endAmPmWheel.getCurrentItem()));
				timeChanged = false;
			}
		};
		endHoursWheel.addScrollingListener(endscrollListener);
		endMinsWheel.addScrollingListener(endscrollListener);
		endAmPmWheel.addScrollingListener(endscrollListener);

		// The heading is filled once here if the layout has one. After this, the per-wheel
		// listeners keep it current.
		if (descriptionHeadingTextView != null)
			updateTime();
		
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
	 * Converts both wheel triples to minutes since midnight. Example: 07:30 AM is 7*60+30 = 450
	 * and 05:30 PM is (5+12)*60+30 = 1050. The index reset on the next line happens before
	 * validation, so it also runs when the pair is rejected and the fragment stays.
	 */
	private void onBackClicked(){
		AppContext.getInstance().settingIndex = -1;
		int startTime = 0;
		int endTime = 0;
		
		
		// If any wheel is missing, nothing is computed, saved or popped.
		if (startHoursWheel != null && startMinsWheel != null && startAmPmWheel != null && 
				endHoursWheel != null && endMinsWheel != null && endAmPmWheel != null) {
			if (startAmPmWheel.getCurrentItem() == 1) {// PM
				startTime = ((startHoursWheel.getCurrentItem() + 12) * 60);
				startTime = startTime + startMinsWheel.getCurrentItem();
			}
			else {
				startTime = startHoursWheel.getCurrentItem() * 60;
				startTime = startTime + startMinsWheel.getCurrentItem();
			}
			
			if (endAmPmWheel.getCurrentItem() == 1) {// PM
				endTime = ((endHoursWheel.getCurrentItem() + 12) * 60);
				endTime = endTime + endMinsWheel.getCurrentItem();
			}
			else {
				endTime = endHoursWheel.getCurrentItem() * 60;
				endTime = endTime + endMinsWheel.getCurrentItem();
			}
			
			// From wheel positions the largest value is 23*60+59 = 1439, so the rule that actually
			// binds is end minus start greater than zero. Equal times and windows that cross
			// midnight are rejected: 10:00 PM to 06:00 AM gives 1320 and 360.
			if (startTime < 0 || endTime < 0 || endTime > 1440 || (endTime - startTime <= 0)) {
				Log.e(TAG, "param invalid");
				if (msgTextView != null) {
					msgTextView.setText(getActivity().getString(R.string.setting_daytime_error));
				}
				
			} else {
				mStartTimeMins = startTime;
				mEndTimeMins = endTime;
				
				AppContext.getInstance().setPreferenceDaytimeStart(mStartTimeMins);
				AppContext.getInstance().setPreferenceDaytimeEnd(mEndTimeMins);

				Log.d(TAG, "Saved successful");
				
				// Popping happens only after both preferences are written, so the previous screen
				// sees the new values.
				FragmentManager transaction = getActivity()
						.getSupportFragmentManager();
				transaction.popBackStack();
			}
		}
	}
	
	public void updateView(boolean enabled) {
		if (mView == null) {
			return;
		}
	}

	/**
	 * Builds display strings from positions: hour position 0, minute 5 and AM/PM position 1 give
	 * "12:05 PM". While a scroll is active it posts itself again after 1000 ms on a Handler bound
	 * to the calling thread's looper, and it keeps doing so until scrolling stops. Every change
	 * during a drag posts another retry, so several retries can be pending at once.
	 */
	private void updateTime() {
	      
		String startScrollTime = hourArray[startHoursWheel.getCurrentItem()] + ":" +
				String.format("%02d", startMinsWheel.getCurrentItem()) + " " +
				amPmArray[startAmPmWheel.getCurrentItem()];
				
		String endScrollTime = hourArray[endHoursWheel.getCurrentItem()] + ":" +
				String.format("%02d", endMinsWheel.getCurrentItem()) + " " +
				amPmArray[endAmPmWheel.getCurrentItem()];
		
		if (timeScrolled) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					updateTime();
				}
			}, 1000);
		} else {
				// A delayed retry can run after the fragment has been detached. In that case
				// getActivity is null and the heading is left as it is.
				if (getActivity() != null) {
						
						String textDiscrip = getActivity()
										.getResources()
										.getString(
														R.string.setting_daytime_heading,startScrollTime,endScrollTime);
				
						descriptionHeadingTextView.setText(textDiscrip);
			}
		}
	}


	/**
	 * The old and new values are ignored because updateTime reads all six current positions
	 * itself. The label is not used by the listener.
	 */
	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateTime();
			}
		});
	}
}
