/*
 * Turns a past Date into a relative phrase such as minutes or weeks ago, using plural resources so
 * that the wording fits the count.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;
import android.content.res.Resources;

import com.pritatix.mediaplay.R;

import java.util.Calendar;
import java.util.Date;

public class FuzzyDateTimeFormatter {

	/**
	 * All units are in seconds; a month is taken as 4 weeks (28 days) and a year as 12 such months
	 * (336 days).
	 */
	private static final int    SECONDS = 1;
	private static final int    MINUTES = 60;
	private static final int      HOURS = 60 * 60;
	private static final int       DAYS = 24 * 60 * 60;
	private static final int     WEEKS  = 7 * 24 * 60 * 60;
	private static final int     MONTHS = 4 * 7 * 24 * 60 * 60;
	private static final int      YEARS = 12 * 4 * 7 * 24 * 60 * 60;

	public static String getTimeAgo(Context context, Date date) {
		int beforeTime = (int) (date.getTime() / 1000);
		int nowTime    = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

		// Both times are whole seconds, so a difference under one second counts as 0.
		int diff       = nowTime - beforeTime;
		Resources res  = context.getResources();

		// Picks the first unit that the difference is below and divides with truncation. For 7,200
		// seconds the hours branch gives 2; for 90 seconds the minutes branch gives 1. The same
		// count chooses the plural form and fills the format argument.
		if      (diff < MINUTES) return res.getQuantityString(R.plurals.fuzzydatetime__seconds_ago, diff, diff);
		else if (diff < HOURS)   return res.getQuantityString(R.plurals.fuzzydatetime__minutes_ago, diff / MINUTES, diff / MINUTES);
		else if (diff < DAYS)    return res.getQuantityString(R.plurals.fuzzydatetime__hours_ago, diff / HOURS, diff / HOURS);
		else if (diff < WEEKS)   return res.getQuantityString(R.plurals.fuzzydatetime__days_ago, diff / DAYS, diff / DAYS);
		else if (diff < MONTHS)  return res.getQuantityString(R.plurals.fuzzydatetime__weeks_ago, diff / WEEKS, diff / WEEKS);
		else if (diff < YEARS)   return res.getQuantityString(R.plurals.fuzzydatetime__months_ago, diff / MONTHS, diff / MONTHS);
		else                     return res.getQuantityString(R.plurals.fuzzydatetime__years_ago, diff / YEARS, diff / YEARS);
	}
}
