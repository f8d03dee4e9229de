package com.norvilio.model;

/**
 * One day's copying: meiriCiShu holds the pieces still left today, totalCiShu the pieces copied,
 * content the copied texts joined by "<>".
 */
public class ChaoJingRecordEntity {
    public String currentTime;
    public String currentTimeWithWeek;
    public String meiriCiShu;
    public String totalCiShu;
    public String content;
}
