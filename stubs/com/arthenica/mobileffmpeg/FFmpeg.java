/*
 * Small stand-in for FFmpeg of mobile-ffmpeg (com.arthenica:mobile-ffmpeg), which is not served
 * and whose native library can't run on the JVM; written from the app's callers. It hands each
 * command on to the system's ffmpeg program.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one command at a time with the ffmpeg found on the PATH, blocking until it ends.
 */
public final class FFmpeg {

    // Returned when the ffmpeg program could not be started at all.
    private static final int RETURN_CODE_NOT_STARTED = 1;
    private static final long CANCEL_WAIT_SECONDS = 10;

    private static final Object EXECUTE_LOCK = new Object();
    private static volatile Process sProcess;
    private static volatile boolean sCancelled;

    private FFmpeg() {
    }

    /**
     * Runs the command and returns ffmpeg's exit code, or Config.RETURN_CODE_CANCEL when cancel
     * stopped it. Progress goes to the statistics callback; everything ffmpeg printed becomes the
     * last command output.
     */
    public static int execute(String command) {
        synchronized (EXECUTE_LOCK) {
            List<String> args = new ArrayList<>();
            args.add("ffmpeg");
            // No keyboard commands; progress comes as key=value blocks on stdout.
            args.add("-nostdin");
            args.add("-progress");
            args.add("pipe:1");
            args.add("-nostats");
            args.addAll(splitCommand(command));
            Log.d(Config.TAG, "Running " + args);

            StringBuffer output = new StringBuffer();
            sCancelled = false;
            Process process = start(args, output);
            if (process == null) {
                Config.setLastCommandOutput(output.toString());
                return RETURN_CODE_NOT_STARTED;
            }
            sProcess = process;
            try {
                Thread logReader = new Thread(() -> readLog(process.getErrorStream(), output),
                        "ffmpeg-log");
                logReader.start();
                readProgress(process.getInputStream(), output);
                int exitCode = waitFor(process, logReader);
                Config.setLastCommandOutput(output.toString());
                return sCancelled ? Config.RETURN_CODE_CANCEL : exitCode;
            } finally {
                sProcess = null;
            }
        }
    }

    /**
     * Stops the running command, if any, and waits a while for ffmpeg to exit.
     */
    public static void cancel() {
        Process process = sProcess;
        if (process == null) {
            return;
        }
        sCancelled = true;
        process.destroy();
        try {
            if (!process.waitFor(CANCEL_WAIT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Splits a command the way FfmpegUtils joins it: arguments are separated by spaces, and one
     * that starts with a double quote runs to the next quote followed by a space or the end and is
     * kept whole without those two quotes.
     */
    static List<String> splitCommand(String command) {
        List<String> args = new ArrayList<>();
        int length = command.length();
        int i = 0;
        while (i < length) {
            if (command.charAt(i) == ' ') {
                i++;
            } else if (command.charAt(i) == '"') {
                int end = i + 1;
                while (end < length && !(command.charAt(end) == '"'
                        && (end + 1 == length || command.charAt(end + 1) == ' '))) {
                    end++;
                }
                args.add(command.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = command.indexOf(' ', i);
                if (end < 0) {
                    end = length;
                }
                args.add(command.substring(i, end));
                i = end;
            }
        }
        return args;
    }

    private static Process start(List<String> args, StringBuffer output) {
        try {
            Process process = new ProcessBuilder(args).start();
            process.getOutputStream().close();
            return process;
        } catch (IOException e) {
            Log.e(Config.TAG, "Cannot start ffmpeg", e);
            output.append(e + "\n");
            return null;
        }
    }

    /**
     * Reads the -progress blocks. ffmpeg's out_time_us and out_time_ms both hold microseconds;
     * each block ends with a progress= line, which is when the callback is told.
     */
    private static void readProgress(InputStream in, StringBuffer output) {
        long timeMs = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line + '\n');
                if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                    try {
                        timeMs = Math.max(0, Long.parseLong(line.substring(12).trim()) / 1000);
                    } catch (NumberFormatException e) {
                        // "N/A" before the first frame is encoded.
                    }
                } else if (line.startsWith("progress=")) {
                    StatisticsCallback callback = Config.getStatisticsCallback();
                    if (callback != null) {
                        try {
                            callback.apply(new Statistics(timeMs));
                        } catch (RuntimeException e) {
                            // ffmpeg must go on being read whatever the callback does.
                            Log.e(Config.TAG, "Statistics callback failed", e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // cancel closes the streams while they are read.
            if (!sCancelled) {
                Log.w(Config.TAG, "Progress stream closed", e);
            }
        }
    }

    private static void readLog(InputStream in, StringBuffer output) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line + '\n');
            }
        } catch (IOException e) {
            // cancel closes the streams while they are read.
            if (!sCancelled) {
                Log.w(Config.TAG, "Log stream closed", e);
            }
        }
    }

    /**
     * Waits for the log reader and ffmpeg to end. Like the library's blocking call it is not cut
     * short by an interrupt, which is passed on afterwards.
     */
    private static int waitFor(Process process, Thread logReader) {
        boolean interrupted = false;
        while (true) {
            try {
                logReader.join();
                int exitCode = process.waitFor();
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return exitCode;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
    }
}
