package com.norvilio.model;

/**
 * One day's progress on one chanting plan, keyed by the plan id and the day.
 */
public class SongJingRecordEntity {
    public String id;
    public String currentTime;
    public String nianduCiShu;
    public String meiriCiShu;
    public String leftCiShu;
}
