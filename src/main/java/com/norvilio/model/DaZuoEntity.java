package com.norvilio.model;

/**
 * The sitting plan: minutes a day (meiriCiShu) and the total over the plan (nianduCiShu).
 */
public class DaZuoEntity {
    public String beginTime;
    public String endTime;
    public String nianduCiShu;
    public String meiriCiShu;
    public String alarmTime;
}
