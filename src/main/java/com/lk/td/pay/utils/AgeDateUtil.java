/*
 * Computes a whole-year age from a birth date and checks whether a yyyy-MM-dd date string falls on
 * the current day. The yyyy-MM-dd parser is kept one per thread in a ThreadLocal, because a
 * SimpleDateFormat must not be shared across threads. getDateFormat creates it lazily, and isToday
 * reaches it only through that method.
 */
package com.lk.td.pay.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AgeDateUtil {
    /**
     * Empty for each thread until getDateFormat stores a format in it, so read it only through
     * that method.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>();
    /**
     * 通过日期计算年龄.
     *  birthDate 出生日期 date类型
     * @return
     */
    public static int getAgeYears(Date birthDate) {
        int age = 0;
        try {
            Calendar now = Calendar.getInstance(); //当前时间

            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH) ;
            int nowDay = now.get(Calendar.DATE);

            // The same calendar is reused for the birth date, so today's fields must be read
            // before this call.
            now.setTime(birthDate); //设置生日

            int birthYear = now.get(Calendar.YEAR);
            int birthMonth = now.get(Calendar.MONTH) ;
            int birthDay = now.get(Calendar.DATE);

            age = nowYear - birthYear; //年之差

            // A year is taken off only if this year's birthday has not come yet. Example: the
            // years differ by 30, the months are equal, and today is day 10 while the birth day is
            // 15, so the age is 29.
            if (nowMonth <= birthMonth) {
                if (nowMonth == birthMonth) {
                    if (nowDay < birthDay) {
                        age--;//当前日期在生日之前，年龄减一
                    }
                } else {
                    age--;//当前月份在生日之前，年龄减一
                }
            }
            // A birth date in the future gives a negative difference, which is clamped to 0.
            if(age<=0){
                age=0;
            }

        } catch (Exception e) {
            // Any exception, such as the NullPointerException from a null birthDate in setTime, is
            // printed and gives an age of 0.
            e.printStackTrace();
            age = 0;
        }
        return age;
    }

    public static SimpleDateFormat getDateFormat() {
        if (null == dateFormatHolder.get()) {
            dateFormatHolder.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return dateFormatHolder.get();
    }

    /**
     * 判断生日是否是今天
     *
     * @param time
     * @return
     */
    public static boolean isToday(String time) throws ParseException {
        boolean istoday = false;//默认不是
        // Null or blank input returns false without parsing.
        if (!StringUtils.isBlank(time)) {

            Calendar now = Calendar.getInstance();
            now.setTime(new Date(System.currentTimeMillis()));

            //将下单时间字符串转化为时间,parse需要捕获异常
            Calendar birthday = Calendar.getInstance();
            // A string that does not parse as yyyy-MM-dd throws ParseException to the caller.
            birthday.setTime(getDateFormat().parse(time));//日历类


            // 比较天数
            if (birthday.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                int diffDay = birthday.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
                Logger2.printWithTag("diffDay", diffDay);
                if (diffDay == 0) {
                    istoday = true;
                }
            }
        }
        return istoday;
    }
}
