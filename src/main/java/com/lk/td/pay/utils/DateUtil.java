/*
 * Turns compact yyyyMMddHHmmss timestamps into display strings or a DateBean with month, day,
 * weekday and time fields. It also turns a yyyy年MM月dd日 date into epoch milliseconds. The
 * conversion methods build new SimpleDateFormat objects on every call, using the default locale
 * and time zone.
 */
package com.lk.td.pay.utils;

import com.google.gson.Gson;
import com.lk.td.pay.beans.DateBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static DateUtil instance = null;
    private static Gson gson = null;


    /**
     * One yyyy-MM-dd HH:mm:ss format per thread, created by initialValue on each thread's first
     * get.
     */
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal()
    {
        protected SimpleDateFormat createDateTimeFormat()
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        @Override
        protected Object initialValue()
        {
            return createDateTimeFormat();
        }
    };

    /**
     * Same per-thread pattern as above, for yyyy-MM-dd.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal()
    {
        protected SimpleDateFormat createDateFormat()
        {
            return new SimpleDateFormat("yyyy-MM-dd");
        }

        @Override
        protected Object initialValue()
        {
            return createDateFormat();
        }
    };

    /**
     * 时间格式化(可以精确到秒)
     *
     * @param time 格式为YYYYMMDDhhmmss，如果没有日期信息则用--表示
     * @return 格式为yyyy-MM-dd hh:mm:ss
     */
    public static String formatDateTime(String time) {
        // Null input gives "--", and so does input that cannot be parsed.
        if (time == null) {
            return "--";
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowTimeStr = "--";
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field rolls over: month
            // 13 becomes January of the next year.
            Date date = sdf1.parse(time);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            nowTimeStr = sdf2.format(date);

        } catch (ParseException e) {
            return nowTimeStr;
        }
        return nowTimeStr;
    }


    public static String formatChineseDateTime(String time) {
        if (time == null) {
            return "--";
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowTimeStr = "--";
        try {
            Date date = sdf1.parse(time);
            // For example, hour 08 and minute 30 come out as 08时30分.
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM月dd日 HH时mm分");
            nowTimeStr = sdf2.format(date);
        } catch (ParseException e) {
            return nowTimeStr;
        }
        return nowTimeStr;
    }


    public static DateBean parseToDateInfo(String time) {
        DateBean endDate = new DateBean();
        // Null or unparsable input gives a bean with hasTime false and the other fields left
        // unset.
        if (time == null) {
            endDate.setHasTime(false);
            return endDate;
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date date = sdf1.parse(time);

            SimpleDateFormat foam1 = new SimpleDateFormat("MM月");
            SimpleDateFormat foam2 = new SimpleDateFormat("dd");
            // The weekday name follows the default locale.
            SimpleDateFormat foam3 = new SimpleDateFormat("E");
            SimpleDateFormat foam4 = new SimpleDateFormat("HH:mm");
            endDate.setHasTime(true);
            endDate.setDay(foam2.format(date));
            endDate.setMonth(foam1.format(date));
            endDate.setTime(foam4.format(date));
            endDate.setWeek(foam3.format(date));
        } catch (ParseException e) {
            endDate.setHasTime(false);
        }
        return endDate;
    }

    public static long parseDateMillis(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        // If parsing fails the result falls back to the current time, not an error value. A null
        // time throws NullPointerException, which is not caught.
        Date date = new Date();
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();

    }


}
