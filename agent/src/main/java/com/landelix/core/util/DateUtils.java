package com.landelix.core.util;

import java.util.Date;

public class DateUtils {

    public static Date minutesFrom(Date date, int minutes) {
        // 60000L makes the product a long, so large minute counts do not overflow int.
        return new Date(date.getTime() + minutes * 60000L);
    }

    public static Date minutesFromNow(int minutes) {
        return minutesFrom(new Date(), minutes);
    }

    /**
     * Whole minutes from now until the date, rounded up; 0 for a date in the past.
     */
    public static long numMinutesUntil(Date date) {
        long ms = date.getTime() - System.currentTimeMillis();
        // 61000 ms left gives 2 and 60000 ms gives 1; any remaining part of a minute counts as a
        // whole minute.
        return ms <= 0 ? 0 : (ms + 59999) / 60000;
    }
}
