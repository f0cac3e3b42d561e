/*
 * Small stand-in for StatisticsCallback of mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is
 * not served and whose native library can't run on the JVM; written from the app's callers.
 */
package com.arthenica.mobileffmpeg;

/**
 * Receives progress reports; it is called on the thread running FFmpeg.execute.
 */
public interface StatisticsCallback {

    void apply(Statistics statistics);
}
