package com.zallero.crowdcontrol.webharvest.plugin.selenium;

/** When a driver's session was opened and when the work with it ran, in epoch milliseconds. */
public class DriverTimeStatistic {
    private long initTimeStart;
    private long initTimeEnd;
    private long execTimeStart;
    private long execTimeEnd;

    public void markInitTimeStart() {
        initTimeStart = System.currentTimeMillis();
    }

    public void markInitTimeEnd() {
        initTimeEnd = System.currentTimeMillis();
    }

    public void markExecTimeStart() {
        execTimeStart = System.currentTimeMillis();
    }

    public void markExecTimeEnd() {
        execTimeEnd = System.currentTimeMillis();
    }
}
