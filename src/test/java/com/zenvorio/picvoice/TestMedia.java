package com.zenvorio.picvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests' host part: real media files made with Debian's ffmpeg, Robolectric's media shadows
 * told their real lengths (ffprobe), and results handed between activities as Android does.
 */
final class TestMedia {

    private TestMedia() {
    }

    /** Runs ffmpeg with the given input arguments and writes the output file. */
    static File make(File out, String... args) throws Exception {
        out.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getAbsolutePath());
        assertEquals(0, run(command).exitValue());
        return out;
    }

    /** A picture of the given size and colour. */
    static File picture(File out, String size, String colour) throws Exception {
        return make(out, "-f", "lavfi", "-i", "color=c=" + colour + ":s=" + size, "-frames:v", "1");
    }

    /** A tone of the given seconds. */
    static File tone(File out, int seconds) throws Exception {
        return make(out, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
    }

    /** ffprobe's value of the entry (e.g. format=duration, stream=codec_type) of the file. */
    static String probe(File file, String entries) throws Exception {
        Process p = run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()));
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    static int probeMillis(File file) throws Exception {
        return (int) Math.round(Double.parseDouble(probe(file, "format=duration")) * 1000);
    }

    /**
     * The Uri under which a picker hands the file over. The content resolver opens it, and the
     * bare path that the app makes of it, as Android opens files.
     */
    static Uri picked(File file) {
        for (Uri uri : new Uri[] {Uri.parse(file.getAbsolutePath()), Uri.fromFile(file)}) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return Uri.fromFile(file);
    }

    /** Robolectric's retriever told the real length of the file behind its source (ffprobe). */
    @Implements(MediaMetadataRetriever.class)
    public static class Probe extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            path = uri.getPath();
        }

        @Implementation
        protected String extractMetadata(int key) {
            try {
                return String.valueOf(probeMillis(new File(path)));
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Media players get the real length of the file behind their source: a file Uri or path, or a
     * FileProvider Uri of the app's cache or external files; other sources (assets) last 1 s.
     */
    static void measurePlayers(final Context context) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            File file = null;
            if (name.startsWith("file://") || name.startsWith("/")) {
                file = new File(Uri.parse(name).getPath());
            } else if (name.startsWith("content://com.zenvorio.picvoice.fileprovider/")) {
                List<String> segments = Uri.parse(name).getPathSegments();
                File root = segments.get(0).equals("cache") ? context.getCacheDir()
                        : context.getExternalFilesDir(null);
                file = new File(root, String.join("/", segments.subList(1, segments.size())));
            }
            try {
                return new ShadowMediaPlayer.MediaInfo(file != null ? probeMillis(file) : 1000, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for background work, running the main looper, until it is done (two minutes at most). */
    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the launcher screen with the given permissions granted. */
    static MainActivity main(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the activity that the caller started for a result last, with the caller's intent. */
    static <T extends Activity> T startNext(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the caller that started it. */
    static void returnResult(Activity caller, Activity finished) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static Process run(List<String> command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        p.waitFor();
        return p;
    }
}
