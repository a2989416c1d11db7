/*
 * Stand-in for AnCal's DateWidget date picker (pl.magot.vetch.widgets), which no registry serves:
 * written from this app's calls.
 */
package pl.magot.vetch.widgets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A month grid to pick a day from. The intent's extras give the shown date ("date"), the first
 * day of the week ("firstDayOfWeek"), whether a None button shows ("noneButton"), the title
 * ("selectDate") and the close button's label ("closeButton"). A picked day comes back as
 * RESULT_OK with its local midnight under "date"; None comes back as RESULT_OK with -1.
 */
public class DateWidget extends Activity {
	private static final int REQUEST_CODE = 111;
	private static final String ACTION_CLOSE = "com.ospicon.sts100.CloseCalendar";
	private static final String DATE = "date";

	private final Calendar month = Calendar.getInstance();
	private int firstDayOfWeek = Calendar.SUNDAY;
	private LinearLayout grid;
	private TextView monthTitle;

	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	public static void Open(Activity parent, Intent intent) {
		parent.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Sets out to the picked day and returns its time in milliseconds, or returns -1 when no day
	 * was picked.
	 */
	public static long GetSelectedDateOnActivityResult(int requestCode, int resultCode, Bundle extras, Calendar out) {
		if (requestCode != REQUEST_CODE || resultCode != RESULT_OK || extras == null) {
			return -1;
		}
		long date = extras.getLong(DATE, -1);
		if (date != -1) {
			out.setTimeInMillis(date);
		}
		return date;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		month.setTimeInMillis(extras.getLong(DATE, System.currentTimeMillis()));
		month.set(Calendar.DAY_OF_MONTH, 1);
		firstDayOfWeek = extras.getInt("firstDayOfWeek", Calendar.SUNDAY);
		if (extras.getString("selectDate") != null) {
			setTitle(extras.getString("selectDate"));
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout header = new LinearLayout(this);
		header.addView(button("<", new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, -1);
				fillGrid();
			}
		}));
		monthTitle = new TextView(this);
		monthTitle.setTextSize(20);
		header.addView(monthTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		header.addView(button(">", new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				fillGrid();
			}
		}));
		root.addView(header);

		grid = new LinearLayout(this);
		grid.setOrientation(LinearLayout.VERTICAL);
		root.addView(grid);

		LinearLayout footer = new LinearLayout(this);
		if (extras.getBoolean("noneButton", false)) {
			footer.addView(button("None", new View.OnClickListener() {
				public void onClick(View v) {
					finishWith(-1);
				}
			}));
		}
		String close = extras.getString("closeButton");
		footer.addView(button(close != null ? close : "Close", new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));
		root.addView(footer);

		setContentView(root);
		fillGrid();
		registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	/** Rows of seven days, the first row starting on the first day of the week. */
	private void fillGrid() {
		monthTitle.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
		grid.removeAllViews();
		Calendar day = (Calendar) month.clone();
		int lead = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		day.add(Calendar.DAY_OF_MONTH, -lead);
		LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		do {
			LinearLayout row = new LinearLayout(this);
			for (int i = 0; i < 7; i++) {
				if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
					final long picked = midnight(day);
					row.addView(button(Integer.toString(day.get(Calendar.DAY_OF_MONTH)), new View.OnClickListener() {
						public void onClick(View v) {
							finishWith(picked);
						}
					}), cell);
				} else {
					row.addView(new View(this), cell);
				}
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
			grid.addView(row);
		} while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH));
	}

	private static long midnight(Calendar day) {
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private void finishWith(long date) {
		Bundle b = new Bundle();
		b.putLong(DATE, date);
		setResult(RESULT_OK, new Intent().putExtras(b));
		finish();
	}
}
