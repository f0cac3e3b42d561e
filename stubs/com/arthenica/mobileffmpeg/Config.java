/*
 * Small stand-in for Config of mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served
 * and whose native library can't run on the JVM; written from the app's callers.
 */
package com.arthenica.mobileffmpeg;

/**
 * Return codes, the log tag, the statistics callback and the output of the last command.
 */
public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;
    public static final String TAG = "mobile-ffmpeg";

    private static volatile StatisticsCallback sStatisticsCallback;
    private static volatile String sLastCommandOutput;

    private Config() {
    }

    /**
     * Replaces the callback that receives progress of the commands run from now on.
     */
    public static void enableStatisticsCallback(StatisticsCallback statisticsCallback) {
        sStatisticsCallback = statisticsCallback;
    }

    /**
     * Returns what the last finished command printed, or null before any command finished.
     */
    public static String getLastCommandOutput() {
        return sLastCommandOutput;
    }

    static StatisticsCallback getStatisticsCallback() {
        return sStatisticsCallback;
    }

    static void setLastCommandOutput(String output) {
        sLastCommandOutput = output;
    }
}
