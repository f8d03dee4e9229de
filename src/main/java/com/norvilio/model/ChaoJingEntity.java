package com.norvilio.model;

/**
 * The copying plan: pieces a day (meiriCiShu) and the total over the plan (nianduCiShu).
 */
public class ChaoJingEntity {
    public String beginTime;
    public String endTime;
    public String nianduCiShu;
    public String meiriCiShu;
    public String alarmTime;
}
