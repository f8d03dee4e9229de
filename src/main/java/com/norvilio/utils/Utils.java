package com.norvilio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Day strings as the practice tables store them: yyyy-M-d without zero padding, in GMT+8.
 */
public class Utils {

    private static final String[] WEEK_DAYS = {"天", "一", "二", "三", "四", "五", "六"};

    private static Calendar today() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
    }

    /**
     * Today as yyyy-M-d, e.g. "2026-3-5".
     */
    public static String getCurrentDate() {
        Calendar c = today();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Today as "2026年3月5日 星期四".
     */
    public static String getCurrentDateWithWeek() {
        Calendar c = today();
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH)
                + "日 星期" + WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * True when day time is on or after day currentTime, both parsed as yyyy-M-d. A string that
     * fails to parse counts as 0.
     */
    public static boolean compareTimeWithCurrentTime(String time, String currentTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        long millionTimeSeconds = 0;
        long millionCurrentSeconds = 0;
        try {
            millionTimeSeconds = sdf.parse(time).getTime();
            millionCurrentSeconds = sdf.parse(currentTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millionTimeSeconds >= millionCurrentSeconds;
    }
}
