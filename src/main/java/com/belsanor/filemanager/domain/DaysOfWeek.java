package com.belsanor.filemanager.domain;

/**
 * The days a task repeats on, one bit per day in the low seven bits. 0 means the task does not
 * repeat.
 */
public class DaysOfWeek {

    private final int coded;

    public DaysOfWeek(int coded) {
        this.coded = coded;
    }

    public int getCoded() {
        return coded;
    }

    /**
     * True when the two masks share at least one day.
     */
    public boolean isSameDay(int otherCoded) {
        return (coded & otherCoded) != 0;
    }

    public boolean isRepeatSet() {
        return coded != 0;
    }
}
