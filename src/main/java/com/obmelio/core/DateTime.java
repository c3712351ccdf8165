/*
 * Mutable value with public fields; the Date constructor fills all seven fields from a Calendar,
 * while the six-argument one leaves millisecond at 0. equals and hashCode use the same seven
 * fields, so equal values hash alike.
 */
package com.obmelio.core;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar fields of a point in time, read in the default time zone. Month runs from 1 to 12.
 * Two values are equal when every field is.
 */
public class DateTime {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    public DateTime() {
    }

    public DateTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January, 0, becomes 1.
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        millisecond = cal.get(Calendar.MILLISECOND);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateTime)) {
            return false;
        }
        DateTime other = (DateTime) o;
        return year == other.year && month == other.month && day == other.day && hour == other.hour
                && minute == other.minute && second == other.second && millisecond == other.millisecond;
    }

    @Override
    public int hashCode() {
        // Packs the fields one after another by multiplying and adding; for ordinary years the
        // product leaves int range and wraps, which still gives equal codes for equal values.
        return ((((((year * 13 + month) * 32 + day) * 24 + hour) * 60 + minute) * 60 + second) * 1000) + millisecond;
    }
}
