/*
 * Keeps the parts of a displayed date as separate strings (month, day, week and time) plus a
 * hasTime flag. The flag has a setter but no getter, so outside this class it is seen only through
 * toString, which prints all five fields.
 */
package com.lk.td.pay.beans;

public class DateBean {

    private String month;
    private String day;
    private String week;
    private String time;
    /**
     * Starts false and is set independently of time, so it may disagree with whether time is null.
     */
    private boolean hasTime;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setHasTime(boolean hasTime) {
        this.hasTime = hasTime;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "DateBean{" +
                "month='" + month + '\'' +
                ", day='" + day + '\'' +
                ", week='" + week + '\'' +
                ", time='" + time + '\'' +
                ", hasTime=" + hasTime +
                '}';
    }
}
