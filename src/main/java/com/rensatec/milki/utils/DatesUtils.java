/*
 * Turns epoch timestamps into short relative labels and builds day, week and month ranges in the
 * device's default time zone and locale. Every range starts from startOfToday, a Calendar cut to
 * local midnight. That Calendar is shifted by days or months, or back to the week's first day, and
 * range() turns it into a TimeInfo whose end is one millisecond before the next period starts.
 */
package com.rensatec.milki.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day, week and month ranges of the device clock, and short relative times.
 */
public class DatesUtils {

    /**
     * "just now", "5m ago", "3h ago", "yesterday", "4d ago", then the date.
     */
    public static String getTimeAgo(long timeMillis, Context context) {
        // A future timestamp gives a negative diff, which falls into the first branch and reads as
        // just now.
        long diff = System.currentTimeMillis() - timeMillis;
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return "just now";
        } else if (diff < DateUtils.HOUR_IN_MILLIS) {
            // Integer division floors the count: a diff of 150000 ms gives 150000 / 60000 = 2, so
            // "2m ago".
            return diff / DateUtils.MINUTE_IN_MILLIS + "m ago";
        } else if (diff < DateUtils.DAY_IN_MILLIS) {
            return diff / DateUtils.HOUR_IN_MILLIS + "h ago";
        } else if (diff < 2 * DateUtils.DAY_IN_MILLIS) {
            return "yesterday";
        } else if (diff < DateUtils.WEEK_IN_MILLIS) {
            return diff / DateUtils.DAY_IN_MILLIS + "d ago";
        }
        // Anything a week old or older falls back to the locale's short date format.
        return DateFormat.getDateFormat(context).format(new Date(timeMillis));
    }

    /**
     * Messages sent within a minute of each other share one time label.
     */
    public static boolean isCloseEnough(long timeMillis, long previousTimeMillis) {
        return Math.abs(timeMillis - previousTimeMillis) < DateUtils.MINUTE_IN_MILLIS;
    }

    public static TimeInfo getTodayStartAndEndTime() {
        return days(0);
    }

    public static TimeInfo getYesterdayStartAndEndTime() {
        return days(-1);
    }

    public static TimeInfo getBeforeYesterdayStartAndEndTime() {
        return days(-2);
    }

    public static TimeInfo getThisWeek() {
        Calendar start = startOfToday();
        // Steps back to the locale's first weekday: on a Wednesday (4) with Sunday (1) first, (4 -
        // 1 + 7) % 7 = 3 days back.
        start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7));
        return range(start, Calendar.WEEK_OF_YEAR);
    }

    public static TimeInfo getCurrentMonthStartAndEndTime() {
        return months(0);
    }

    public static TimeInfo getLastMonthStartAndEndTime() {
        return months(-1);
    }

    private static TimeInfo days(int offset) {
        Calendar start = startOfToday();
        start.add(Calendar.DAY_OF_MONTH, offset);
        return range(start, Calendar.DAY_OF_MONTH);
    }

    private static TimeInfo months(int offset) {
        Calendar start = startOfToday();
        // Day 1 is set before the month shift, so March 31 minus one month lands on February 1
        // instead of being clamped to the end of February.
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, offset);
        return range(start, Calendar.MONTH);
    }

    private static Calendar startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static TimeInfo range(Calendar start, int field) {
        Calendar end = (Calendar) start.clone();
        end.add(field, 1);
        // Subtracting 1 makes the end the period's last millisecond, so a timestamp exactly at the
        // next midnight falls outside the range.
        return new TimeInfo(start.getTimeInMillis(), end.getTimeInMillis() - 1);
    }
}
