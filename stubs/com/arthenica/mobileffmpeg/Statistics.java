/*
 * Small stand-in for Statistics of mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served
 * and whose native library can't run on the JVM; written from the app's callers.
 */
package com.arthenica.mobileffmpeg;

/**
 * One progress report of a running command.
 */
public class Statistics {

    private final long mTime;

    Statistics(long time) {
        mTime = time;
    }

    /**
     * Returns how much of the output has been encoded so far, in milliseconds.
     */
    public long getTime() {
        return mTime;
    }
}
