/*
 * Gives the current wall-clock time used for trace start times.
 */
package com.ai.aif.log4x.common.datetime;

public final class SysDate {

    private SysDate() {
    }

    /**
     * Epoch milliseconds.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
