/*
 * Date helpers of the cash module: day starts and ends, shifting by days or months, month starts, and
 * formatting and parsing with a pattern.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * Static helpers only. Every calculation goes through Calendar.getInstance(), so day boundaries
 * and month steps follow the JVM's default time zone.
 */
public class DateUtils {

    public static Date getCurrentDate() {
        // Midnight of today, because truncateDate is getDataFormat with start = true.
        return truncateDate(new Date());
    }

    /** 当天零点 */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /** 当天开始 (true) 或结束 23:59:59 (false) */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The end of the day is 23:59:59.000, because the millisecond is set to 0 in both cases. A
        // moment such as 23:59:59.500 therefore lies after the returned end.
        c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        c.set(Calendar.MINUTE, start ? 0 : 59);
        c.set(Calendar.SECOND, start ? 0 : 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        return addDays(date, days);
    }

    public static Date getFrontDay(Date date, int days) {
        // This gives the same result as getLastDay. A negative count moves forward instead, for
        // example getFrontDay(d, -2) equals getNextDay(d, 2).
        return addDays(date, -days);
    }

    /** 往前推若干天 */
    public static Date getLastDay(Date date, int days) {
        return addDays(date, -days);
    }

    /** 往前推若干月 */
    public static Date getPreMonth(Date date, int months) {
        // Calendar.add clamps the day to the target month's length, so 2024-03-31 minus one month
        // gives 2024-02-29.
        return add(date, Calendar.MONTH, -months);
    }

    /** 当月第一天零点 */
    public static Date getMinMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        // The date is truncated first, so the time stays midnight. For example, 2024-01-20 15:00
        // becomes 2024-01-01 00:00.
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static String formatString(Date date, String pattern) {
        // A null date gives null rather than an exception. A new formatter is built on each call,
        // so no formatter state is shared between calls.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The checked ParseException is rethrown as a KDBizException that keeps only its
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    private static Date addDays(Date date, int days) {
        // Adding to DAY_OF_MONTH carries over into the next month, so 2024-01-31 plus 1 gives
        // 2024-02-01.
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
