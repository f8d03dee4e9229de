package com.norvilio.model;

/**
 * One day's sitting: the planned minutes and the minutes left.
 */
public class DaZuoRecordEntity {
    public String currentTime;
    public String nianduCiShu;
    public String meiriCiShu;
    public String leftCiShu;
}
