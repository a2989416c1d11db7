/*
 * Covers the Log tab: fetching the mat's log and merging it with manual sleep, retrying a failed
 * fetch, the day chart's pixels and totals, the week and month tables, date navigation, the
 * calendar picker and the legend. It also covers the periodic refetch, adding and deleting manual
 * sleep, and button layout on a phone-sized screen. Records are placed relative to today through
 * at(), so the tests hold whatever day they run on.
 */
package com.WelveRel.BabyMat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.WelveRel.BabyMat.ormDatabase.SleepLog;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.magot.vetch.widgets.DateWidget;

public class LogJobsTest extends MatAppTest {

	/** That time of the day so many days before today. */
	private static Date at(int daysBack, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Seconds and milliseconds are zeroed, so two calls for the same minute give equal dates.
		c.add(Calendar.DAY_OF_MONTH, -daysBack);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private List<SleepLog> rowsOf(int daysBack) {
		return app.getDataFromDbByRange(at(daysBack, 0, 0), at(daysBack, 0, 0));
	}

	/** The chart or table now shown on the Log tab. */
	private View shown() {
		return ((ViewGroup) view(R.id.historyactivitychart)).getChildAt(0);
	}

	private Bitmap drawn() {
		View chart = shown();
		// The bitmap takes the view's laid-out size, and draw() paints the chart into it so that
		// its pixels can be read.
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		return bitmap;
	}

	private int colour(int id) {
		return activity.getResources().getColor(id);
	}

	/** The rows of the table now shown. */
	private List<View> tableRows() {
		ListView table = (ListView) shown();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < table.getAdapter().getCount(); i++) {
			// Rows are built through the adapter with no view to reuse, so every row exists even
			// when the ListView has not laid it out.
			rows.add(table.getAdapter().getView(i, null, table));
		}
		return rows;
	}

	private static String titleOf(View row) {
		TextView title = (TextView) row.findViewById(R.id.title);
		// A row without a title view reads as empty text.
		return title == null ? "" : title.getText().toString();
	}

	@Test
	public void theMatsLogIsFetchedAndMergedAroundManualSleep() {
		start();
		mat.logRecord(at(1, 1, 0), 0x00, 40);
		mat.logRecord(at(1, 1, 30), 0x00, 40);
		mat.logRecord(at(1, 2, 0), 0x00, 0x7F);
		app.SaveManualSleepLogDataToDB(at(1, 1, 45), at(1, 3, 0));
		mat.run(30000);
		assertTrue(mat.received().contains("5002FF"));
		List<String> rows = new ArrayList<String>();
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		for (SleepLog row : rowsOf(1)) {
			// babyStatus holds an index into LOGTYPE, so values() turns it back into a name.
			rows.add((row.matRecord ? "mat " : "manual ") + AppContext.LOGTYPE.values()[row.babyStatus] + " " + hm.format(new Date(row.startTime)) + "-" + hm.format(new Date(row.endTime)));
		}
		// The mat's sleep from 01:00 would run to the next change at 02:00, but it is cut at
		// 01:45, where the manual sleep begins. The manual span keeps its own 01:45-03:00.
		assertTrue(rows.toString(), rows.contains("mat LOGTYPE_SLEEPING 01:00-01:45"));
		assertTrue(rows.toString(), rows.contains("manual LOGTYPE_SLEEPING 01:45-03:00"));
	}

	@Test
	public void aFailedFetchIsRetriedOnceThenReported() {
		startConnected();
		openTab(LOG);
		assertTrue(mat.received().contains("5001FF"));
		mat.clearReceived();
		// what DataRedirector hands on when a log frame cannot be parsed
		app.receiveCommandActivityLog(null);
		mat.run(500);
		// The first null makes the app ask for the same log once more, so exactly one 5001FF
		// appears.
		assertEquals("[5001FF]", mat.received().toString());
		app.receiveCommandActivityLog(null);
		mat.run(500);
		// After the second null nothing new is sent, so the list still holds the one request, and
		// a toast reports the failure.
		assertEquals("[5001FF]", mat.received().toString());
		assertEquals("Fetching history log failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDayChartDrawsTheSpansAndTheTotals() {
		start();
		mat.logRecord(at(1, 2, 0), 0x00, 40);
		mat.logRecord(at(1, 4, 0), 0x01, 40);
		mat.logRecord(at(1, 4, 30), 0x00, 40);
		mat.logRecord(at(1, 10, 0), 0x00, 0x7F);
		mat.run(30000);
		openTab(LOG);
		// The tab opens on today, and one step back shows yesterday, where the records lie.
		click(R.id.btnSelectViewItemPrev);
		// sleep 02:00-04:00 and 04:30-10:00, moving 04:00-04:30; daytime is 08:00-20:00
		assertEquals("07", text(R.id.textSleeptimeHour));
		assertEquals("30", text(R.id.textSleeptimeMins));
		assertEquals("02", text(R.id.textDaySleeptimeHour));
		assertEquals("05", text(R.id.textNightSleeptimeHour));
		Bitmap chart = drawn();
		// The plot is taken to span the width less 50 px on each side, with 1440 minutes across,
		// and it is read at three fifths of the height below a 20 px top. So minute 180 (03:00) is
		// night sleep, 255 (04:15) is moving, 540 (09:00) is day sleep and 900 (15:00) lies after
		// the last record.
		int y = 20 + (chart.getHeight() - 20) * 3 / 5;
		int width = chart.getWidth() - 100;
		assertEquals(colour(R.color.night_sleep), chart.getPixel(50 + width * 180 / 1440, y));
		assertEquals(colour(R.color.moving), chart.getPixel(50 + width * 255 / 1440, y));
		assertEquals(colour(R.color.day_sleep), chart.getPixel(50 + width * 540 / 1440, y));
		assertEquals(colour(R.color.absence), chart.getPixel(50 + width * 900 / 1440, y));
	}

	@Test
	public void weekAndMonthShowTheStoredDaysAndTheirAverages() {
		startConnected();
		app.SaveManualSleepLogDataToDB(at(1, 1, 0), at(1, 5, 0));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Calendar today = Calendar.getInstance();
		openTab(LOG);
		click(R.id.btnViewWeek);
		assertEquals("Average sleep time", text(R.id.textSleeptimeMsg));
		// Rows run Sunday first, so DAY_OF_WEEK - 1 indexes them. When yesterday was a Saturday,
		// today begins a new week, and one step back is needed to show yesterday.
		if (yesterday.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			click(R.id.btnSelectViewItemPrev);
		}
		// the average is over the days with sleep: one night of 4 hours
		assertEquals("04", text(R.id.textSleeptimeHour));
		assertEquals("00", text(R.id.textSleeptimeMins));
		click(R.id.btnIconDocument);
		List<View> week = tableRows();
		assertEquals(7, week.size());
		assertEquals("4.0", ((TextView) week.get(yesterday.get(Calendar.DAY_OF_WEEK) - 1).findViewById(R.id.nightTime)).getText().toString());

		click(R.id.btnViewMonth);
		if (yesterday.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
			click(R.id.btnSelectViewItemPrev);
		}
		List<View> month = tableRows();
		// A month table has one row per day, indexed by the day of month less one, and the same
		// step back is taken when yesterday lies in the previous month.
		assertEquals(yesterday.getActualMaximum(Calendar.DAY_OF_MONTH), month.size());
		assertEquals("4.0", ((TextView) month.get(yesterday.get(Calendar.DAY_OF_MONTH) - 1).findViewById(R.id.nightTime)).getText().toString());
	}

	@Test
	public void previousAndNextStayWithinTheLastYear() {
		startConnected();
		openTab(LOG);
		SimpleDateFormat day = new SimpleDateFormat("MMM dd,yyyy");
		assertEquals(day.format(at(0, 0, 0)), text(R.id.txtHistoryDateList));
		// Next from today stays on today, because the chart goes no later than the current day.
		click(R.id.btnSelectViewItemNext);
		assertEquals(day.format(at(0, 0, 0)), text(R.id.txtHistoryDateList));
		click(R.id.btnSelectViewItemPrev);
		click(R.id.btnSelectViewItemPrev);
		assertEquals(day.format(at(2, 0, 0)), text(R.id.txtHistoryDateList));
		click(R.id.btnViewMonth);
		// Fourteen steps back in month view pass the limit, so the shown month stops at twelve
		// months ago.
		for (int i = 0; i < 14; i++) {
			view(R.id.btnSelectViewItemPrev).performClick();
		}
		mat.run(500);
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.MONTH, -12);
		assertTrue(text(R.id.txtHistoryDateList), text(R.id.txtHistoryDateList).contains(new SimpleDateFormat("MMM yyyy").format(yearAgo.getTime())));
	}

	@Test
	public void theCalendarPicksTheShownDay() {
		startConnected();
		openTab(LOG);
		click(R.id.btnIconCalender);
		Intent open = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(AppContext.ANCAL_ACTION_SELECT_DATE, open.getAction());
		// the user taps the 3rd of last month in the calendar
		DateWidget calendar = org.robolectric.Robolectric.buildActivity(DateWidget.class, new Intent(open)).setup().get();
		tapDay(calendar, "<");
		tapDay(calendar, "3");
		// The separately built calendar's result is handed back by hand, since the
		// start-for-result call is only recorded.
		shadowOf(activity).receiveResult(open, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
		mat.run(1000);
		Calendar third = Calendar.getInstance();
		third.add(Calendar.MONTH, -1);
		third.set(Calendar.DAY_OF_MONTH, 3);
		assertEquals(new SimpleDateFormat("MMM dd,yyyy").format(third.getTime()), text(R.id.txtHistoryDateList));
	}

	/** Taps the first button in the calendar with that text. */
	private static void tapDay(Activity calendar, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any text that contains the label, ignoring case, so "3" also
		// finds "13", "23", "30" and "31". The loop taps only an exact match, and with no match
		// nothing is tapped.
		calendar.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View button : found) {
			if (((TextView) button).getText().toString().equals(label)) {
				button.performClick();
				return;
			}
		}
	}

	@Test
	public void theLegendOpensForTheDayAndForTheWeek() {
		startConnected();
		openTab(LOG);
		click(R.id.btnInfo);
		Dialog legend = latestDialog();
		// The day view shows the first legend and the week view the second.
		assertEquals(0, ((ViewSwitcher) legend.findViewById(R.id.legend_switcher)).getDisplayedChild());
		legend.dismiss();
		click(R.id.btnViewWeek);
		click(R.id.btnInfo);
		assertEquals(1, ((ViewSwitcher) latestDialog().findViewById(R.id.legend_switcher)).getDisplayedChild());
	}

	@Test
	public void theShownDayIsFetchedAgainEveryFewMinutes() {
		startConnected();
		openTab(LOG);
		mat.clearReceived();
		// Three minutes and one second of running bring a new fetch of the shown day.
		mat.run(3 * 60000 + 1000);
		assertTrue(mat.received().contains("5001FF"));

		// without the mat the shown day is rebuilt from what is stored
		mat.setOn(false);
		mat.run(1000);
		openTab(LOG);
		// A one-minute sleep is stored while the tab shows 00 minutes, and it appears only after
		// the three-minute rebuild.
		app.SaveManualSleepLogDataToDB(at(0, 0, 0), at(0, 0, 1));
		assertEquals("00", text(R.id.textSleeptimeMins));
		mat.run(3 * 60000);
		assertEquals("01", text(R.id.textSleeptimeMins));
	}

	/** Sets the hour, minute and AM/PM wheels to that hour of the morning. */
	private static void setTime(Dialog dialog, int hour, int minutes, int amPm, int morningHour) {
		((WheelView) dialog.findViewById(hour)).setCurrentItem(morningHour);
		((WheelView) dialog.findViewById(minutes)).setCurrentItem(0);
		((WheelView) dialog.findViewById(amPm)).setCurrentItem(0);
	}

	@Test
	public void aManualSleepIsAddedInAGapAndDeletedAgain() {
		startConnected();
		openTab(LOG);
		click(R.id.btnSelectViewItemPrev);
		click(R.id.btnIconDocument);
		View gap = tableRows().get(0);
		gap.findViewById(R.id.addButton).performClick();
		mat.run(500);
		Dialog add = latestDialog();
		// 03:00 AM to 01:00 AM: the end comes first
		setTime(add, R.id.starthour, R.id.startmins, R.id.startampm, 3);
		setTime(add, R.id.endhour, R.id.endmins, R.id.endampm, 1);
		// With the start after the end, the dialog refuses with an alert and nothing is stored.
		add.findViewById(R.id.buttonAdd).performClick();
		mat.run(500);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The sleep period must lie between"));
		assertEquals(0, rowsOf(1).size());

		// 01:00 AM to 03:00 AM
		setTime(add, R.id.starthour, R.id.startmins, R.id.startampm, 1);
		setTime(add, R.id.endhour, R.id.endmins, R.id.endampm, 3);
		// Once the times are swapped so that the start comes before the end, the same dialog
		// accepts, closes and stores one row.
		add.findViewById(R.id.buttonAdd).performClick();
		mat.run(1000);
		assertFalse(add.isShowing());
		assertEquals(1, rowsOf(1).size());
		View sleep = null;
		// Only a row for a stored sleep has a delete button, so the last such row is the new
		// sleep.
		for (View row : tableRows()) {
			if (row.findViewById(R.id.deleteButton) != null) {
				sleep = row;
			}
		}
		assertTrue(titleOf(sleep), titleOf(sleep).startsWith("01:00 AM ~ 03:00 AM"));

		sleep.findViewById(R.id.deleteButton).performClick();
		mat.run(1000);
		// Deleting removes both the stored row and every delete button from the table.
		assertEquals(0, rowsOf(1).size());
		for (View row : tableRows()) {
			assertEquals(null, row.findViewById(R.id.deleteButton));
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theSixButtonsShowWholeOnAPhone() {
		start();
		openTab(LOG);
		int screen = activity.getWindow().getDecorView().getWidth();
		for (int id : new int[] { R.id.btnViewDay, R.id.btnViewWeek, R.id.btnViewMonth, R.id.btnInfo, R.id.btnIconCalender, R.id.btnIconDocument }) {
			TextView button = view(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			// At 360 dp wide, each button must lie wholly inside the screen width and keep its
			// label on one line.
			assertTrue(button.getText() + " at " + at[0], at[0] >= 0 && at[0] + button.getWidth() <= screen);
			assertEquals(1, button.getLayout().getLineCount());
		}
	}
}
