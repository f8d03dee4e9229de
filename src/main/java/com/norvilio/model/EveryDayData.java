package com.norvilio.model;

/**
 * One calendar day's practice: what is left of each kind, whether each kind was due, and the day
 * status (0 none, 1 done, 2 not done).
 */
public class EveryDayData {
    public String currentDay;
    public int leftSongJing;
    public int leftDaZuo;
    public int leftChaoJing;
    public boolean songJingTask;
    public boolean daZuoTask;
    public boolean chaoJingTask;
    public int isFinish;
}
