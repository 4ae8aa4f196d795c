/*
 * Date helpers: a same-day test, plus time and date text in the device's chosen formats for a
 * given time zone.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Compares year and day of year in the device's default time zone, not in a zone passed by the
     * caller; two instants on the same date elsewhere can count as different days.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /** The time of day in the device's time format. */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
    }

    /** The date in the device's date format. */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getDateFormat(context), date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        // The zone is set on the formatter before formatting, so the text shows the time as it is
        // in timeZone.
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
