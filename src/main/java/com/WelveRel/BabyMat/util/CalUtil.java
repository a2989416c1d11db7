/*
 * Static date and time helpers built on java.util.Calendar in the default time zone and locale.
 * Each method creates its own Calendar instances, so there is no shared state and the argument
 * Calendars are never modified. Range checks first truncate both sides to midnight with
 * getCalendarRoundToDate, then compare epoch milliseconds. Same-day tests compare YEAR and
 * DAY_OF_YEAR. getDayNightinMin splits a time span into the part inside a window and the part
 * outside it.
 */
package com.WelveRel.BabyMat.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalUtil {

	public static Calendar getToday(){
		return Calendar.getInstance();
	}
	
	/**
	 * True when the date, at day precision, is on or before today and strictly after the same day
	 * one year back. A date exactly one year ago is therefore rejected, while yesterday passes.
	 */
	public static boolean validateOneYearRange(Calendar cal){
		boolean valid = false;
		Calendar today = Calendar.getInstance();
		today = getCalendarRoundToDate(today.getTime());
		// Reassigning the parameter to a new truncated Calendar leaves the caller's object
		// untouched.
		cal = getCalendarRoundToDate(cal.getTime());

		if (cal.getTimeInMillis() <= today.getTimeInMillis()) {
			today.add(Calendar.YEAR, -1);
			if (cal.getTimeInMillis() > today.getTimeInMillis()) {
				valid = true;
			}

		}
		return valid;
	}
	
	public static boolean validateOneYearRangeForWeek(Calendar cal){
		boolean valid = false;
		Calendar today = Calendar.getInstance();
		
		today = getCalendarRoundToDate(today.getTime());
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this moves to the Saturday ending
		// the current week. For example, Wednesday (4) plus 3 days gives Saturday.
		today.add(Calendar.DATE, 7-today.get(Calendar.DAY_OF_WEEK));
		
		cal = getCalendarRoundToDate(cal.getTime());

		if (cal.getTimeInMillis() <= today.getTimeInMillis()) {
			today.add(Calendar.YEAR, -1);
			// From the date one year back, subtracting its own DAY_OF_WEEK lands on the previous
			// Saturday. For example, Tuesday (3) minus 3 days. Because the comparison below is
			// strict, the accepted range starts on the Sunday of that week.
			today.add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK));
			if (cal.getTimeInMillis() > today.getTimeInMillis()) {
				valid = true;
			}

		}
		return valid;
	}
	
	public static boolean validateOneYearRangeForMonth(Calendar cal){
		boolean valid = false;
		Calendar today = Calendar.getInstance();
		
		today = getCalendarRoundToDate(today.getTime());
		Log.e("MAX DAY", "" + today.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Moves today to the last day of the current month, so the upper bound covers the whole
		// month.
		today.set(Calendar.DATE,today.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		cal = getCalendarRoundToDate(cal.getTime());

		if (cal.getTimeInMillis() <= today.getTimeInMillis()) {
			today.add(Calendar.YEAR, -1);
			// The year is moved back before the day is set to 1. The comparison below is strict,
			// so the first day of that month is itself excluded.
			today.set(Calendar.DATE, 1);
			if (cal.getTimeInMillis() > today.getTimeInMillis()) {
				valid = true;
			}

		}
		return valid;
	}

	public static Calendar getCalendar(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Interprets the instant in the default time zone; 14:30 gives 14 * 60 + 30 = 870.
	 */
	public static int getMinuteOfDay(long timeInMilli) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilli);
		return getMinuteOfDay(cal);
	}
	
	public static int getMinuteOfDay(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}
	
	public static Date getDateFromMinutes(Date date, int minutesOfDay){
		return getCalendarByMinute(date.getTime(), minutesOfDay).getTime();
	}
	
	/**
	 * Keeps the date of timeInMilli and replaces its time of day. For example, 870 becomes
	 * 14:30:00.000. Calendar is lenient by default, so 1500 gives hour 25, which rolls over to
	 * 01:00 of the next day.
	 */
	public static Calendar getCalendarByMinute(long timeInMilli, int minutesOfDay) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilli);
		cal.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60);
		cal.set(Calendar.MINUTE, minutesOfDay % 60);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	public static boolean isSameDay(Date date1, Date date2){
		return isSameDay(getCalendar(date1), getCalendar(date2));
	}
	
	public static boolean isSameDay(Calendar cal1, Calendar cal2){
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Both sides are truncated to midnight, then today is moved back one calendar day before the
	 * same-day test.
	 */
	public static boolean isYesterday(Date cal1){
		Calendar today = getCalendarRoundToDate(new Date());
		Calendar yesterday = getCalendarRoundToDate(cal1);
		today.add(Calendar.DATE, -1);
		return isSameDay(today, yesterday);
	}
	
	public static boolean isToday(Date date){
		return isToday(getCalendar(date)); 
	}
	
	public static boolean isToday(Calendar cal1){
		Calendar cal2 = Calendar.getInstance();
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Steps back one calendar day at a time from now and returns how many days ago the date falls,
	 * from 0 to 6. Future dates and anything older than six days return -1.
	 */
	public static int dayDifferent(Date date){
		Calendar cal1 = getCalendar(date);
		Calendar cal2 = Calendar.getInstance();
		
		if(isSameDay(cal1, cal2))
			return 0;
		
		cal2.add(Calendar.DATE, -1);
		if(isSameDay(cal1, cal2))
			return 1;
		
		cal2.add(Calendar.DATE, -1);
		if(isSameDay(cal1, cal2))
			return 2;
		
		cal2.add(Calendar.DATE, -1);
		if(isSameDay(cal1, cal2))
			return 3;
		
		cal2.add(Calendar.DATE, -1);
		if(isSameDay(cal1, cal2))
			return 4;
		
		cal2.add(Calendar.DATE, -1);
		if(isSameDay(cal1, cal2))
			return 5;
		
		cal2.add(Calendar.DATE, -1);
		if(isSameDay(cal1, cal2))
			return 6;
		
		return -1;
	}
	
	/**
	 * WEEK_OF_YEAR and the first day of the week follow the default locale. The same week number
	 * less than seven days apart is the same week, also where a week spans the new year.
	 */
	public static boolean isCurrentWeek(Calendar cal1){
		Calendar cal2 = Calendar.getInstance();
		// 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms, one week.
		return Math.abs(cal1.getTimeInMillis() - cal2.getTimeInMillis()) < 7 * 24 * 60 * 60 * 1000L
				&& cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
	}
	
	public static boolean isCurrentMonth(Calendar cal1){
		Calendar cal2 = Calendar.getInstance();
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
	}
	
	public static Calendar getTodayStart(){
		return getDateStart(new Date());
	}
	
	public static Calendar getTodayEnd(){
		return getDateEnd(new Date());
	}

	public static Calendar getDateStart(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);		
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * 23:59:59.999 is the last millisecond of the day, usable as an inclusive upper bound.
	 */
	public static Calendar getDateEnd(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);		
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal;
	}
	
	public static Calendar getCalendarRoundToMinute(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	public static Calendar getCalendarRoundToDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	public static int getDayInMonth(int year, int month){
		// The month argument is 1-based; year 2024, month 2 gives 29.
		GregorianCalendar cal = new GregorianCalendar(year, month-1, 1);//month-1 because the january of java.util.Calendar is 0
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Converts the Calendars to Dates and delegates to the Date overload.
	 */
	public static long[] getDayNightinMin(long startTimeInMilli, long endTimeInMilli, Calendar dayStart, Calendar dayEnd){
		return getDayNightinMin(startTimeInMilli, endTimeInMilli, dayStart.getTime(), dayEnd.getTime());
	}
	
	/**
	 * Get day time and night time in milliseconds.
	 * @param startTimeInMilli - start in millisecond
	 * @param endTimeInMilli - end in millisecond
	 * @param dayStart - indicates the start of a day
	 * @param dayEnd - indicates the end of a day
	 * @return a long array that have 2 elements, a[0] = day time, a[1] = night time 
	 */
	public static long[] getDayNightinMin(long startTimeInMilli, long endTimeInMilli, Date dayStart, Date dayEnd){
		// Index 0 collects time inside [dayStart, dayEnd), index 1 time outside it. The split
		// assumes start is not after end and dayStart is not after dayEnd. For example, with a
		// window of 07:00–19:00 and a span of 05:00–21:00, the last branch below gives day 12 h
		// and night 2 h + 2 h.
		long[] dayNight = {0, 0};
		Date start = new Date(startTimeInMilli);
		Date end = new Date(endTimeInMilli);
		
		// A start exactly at dayStart is not before it, so it is handled by the else branch as
		// daytime.
		if(start.before(dayStart)) {
			if(end.before(dayStart)) {
				dayNight[1] += end.getTime() - start.getTime();
			}
			else {
				if(end.before(dayEnd)) {
					dayNight[1] += dayStart.getTime() - start.getTime();
					dayNight[0] += end.getTime() - dayStart.getTime();
				}
				else {
					dayNight[1] += dayStart.getTime() - start.getTime();
					dayNight[0] += dayEnd.getTime() - dayStart.getTime();
					dayNight[1] += end.getTime() - dayEnd.getTime();
				}
			}
		}
		else {
			if(start.before(dayEnd)) {
				if(end.before(dayEnd)) {
					dayNight[0] += end.getTime() - start.getTime();
				}
				else {
					dayNight[0] += dayEnd.getTime() - start.getTime();
					dayNight[1] += end.getTime() - dayEnd.getTime();
				}
			}
			else {
				// The whole span begins at or after dayEnd, so it all counts as outside the
				// window.
				dayNight[1] += end.getTime() - start.getTime();
			}
		}
		
		
		return dayNight;
	}
	
	
}
