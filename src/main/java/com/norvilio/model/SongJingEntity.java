package com.norvilio.model;

/**
 * One chanting plan; counts are kept as text, as the tables store them. leftCiShu is filled from
 * today's record, not from the plan table.
 */
public class SongJingEntity {
    public String id;
    public String content;
    public String beginTime;
    public String endTime;
    public String nianduCiShu;
    public String meiriCiShu;
    public String alarmTime;
    public String leftCiShu;
}
