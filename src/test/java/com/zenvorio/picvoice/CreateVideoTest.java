/*
 * Robolectric tests of CreatePicVoiceActivity that run the real FFmpeg command on generated media
 * and inspect the resulting MP4. start() builds the launch Intent from pictures, voices and a
 * length. made() waits for the run to end and returns the output file. premium() sets both the
 * static premium flag and the store's test purchase. The tests cover lite watermarking against
 * premium, playback, saving and sharing, a purchase during a run, a failing command and a cancel.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.arthenica.mobileffmpeg.Config;
import com.zenvorio.picvoice.utils.SelectedItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import store.Store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateVideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<CreatePicVoiceActivity> controller;

    /**
     * Wraps one picture and one voice. image is passed to both boolean SelectedItem arguments, and
     * the voice's duration is set to seconds.
     */
    private CreatePicVoiceActivity start(File picture, boolean image, File voice, int seconds, boolean sound) throws Exception {
        ArrayList<SelectedItem> pictures = new ArrayList<>();
        pictures.add(new SelectedItem(Uri.fromFile(picture), image, image));
        ArrayList<SelectedItem> voices = new ArrayList<>();
        SelectedItem audio = new SelectedItem(Uri.fromFile(voice), false);
        audio.setDuration(seconds);
        voices.add(audio);
        return start(pictures, voices, seconds, sound);
    }

    private CreatePicVoiceActivity start(ArrayList<SelectedItem> pictures, ArrayList<SelectedItem> voices,
                                         int seconds, boolean sound) {
        // voice_duration is seconds + 1, so a 3 s voice gives a 4 s video, as the length checks
        // below expect.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePicVoiceActivity.class)
                .putExtra("picture", pictures).putExtra("voice", voices)
                .putExtra("voice_duration", seconds + 1).putExtra("video_sound", sound);
        controller = Robolectric.buildActivity(CreatePicVoiceActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void lite() {
        premium(false);
    }

    private static void premium(boolean bought) {
        AppCompatCustomActivity.isPremium = bought;
        Store.setPurchasedForTest("premium", bought);
    }


    private File made(CreatePicVoiceActivity a) throws Exception {
        // Waits for either outcome so that a failed run also ends the wait; the assert below then
        // reports the shown error box.
        TestMedia.await(() -> a.findViewById(R.id.parentLayout).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.errorBox).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.parentLayout).getVisibility());
        // The output file is a private field, read by reflection. Its streams must be a video
        // stream followed by an audio stream.
        File out = ReflectionHelpers.getField(a, "mVideoTemporalFile");
        assertEquals("video\naudio", TestMedia.probe(out, "stream=codec_type"));
        return out;
    }

    @Test
    public void pictureAndVoiceMakeVideoThatPlaysSavesAndShares() throws Exception {
        File voice = TestMedia.tone(folder.newFile("voice.wav"), 3);
        CreatePicVoiceActivity a = start(TestMedia.picture(folder.newFile("p.png"), "640x480", "red"), true, voice, 3, false);
        File out = made(a);
        assertTrue(((ProgressBar) a.findViewById(R.id.progressBarHorizontal)).getProgress() > 0);
        // Lite videos carry the watermark, so the FFmpeg output must name overlay.png in the
        // PicVoice cache folder.
        assertTrue(Config.getLastCommandOutput().contains("/cache/PicVoice/overlay.png"));
        // The container lasts voice_duration, 4 s, while the second probed duration, the audio
        // stream's, stays at the voice's 3 s.
        assertEquals(4000, TestMedia.probeMillis(out), 300);
        assertEquals(3000, Math.round(1000 * Double.parseDouble(TestMedia.probe(out, "stream=duration").split("\n")[1])), 100);

        ImageButton play = a.findViewById(R.id.playButton);
        MediaPlayer player = ReflectionHelpers.getField(a, "mMediaPlayer");
        // After 1 s the player has started by itself and the button shows pause; the end label
        // 00:04 matches the 4 s video.
        TestMedia.idle(1000);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("00:04", ((TextView) a.findViewById(R.id.textMaxPosition)).getText().toString());
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seek = a.findViewById(R.id.seekBar);
        long t = SystemClock.uptimeMillis();
        // Actions 0 and 1 are ACTION_DOWN and ACTION_UP at the bar's middle, a tap that seeks to
        // 50 % and restarts playback. 50 % of 4000 ms is 2000 ms, plus about the 100 ms idled
        // afterwards, hence 2100 ± 150.
        for (int action = 0; action < 2; action++) {
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, action, seek.getWidth() / 2f, seek.getHeight() / 2f, 0));
        }
        TestMedia.idle(100);
        assertTrue(player.isPlaying());
        assertEquals(50, seek.getProgress(), 2);
        assertEquals(2100, player.getCurrentPosition(), 150);
        // The surface comes again after the screen was hidden: the old player is let go.
        SurfaceView surface = a.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Registers a test provider under the media authority. insert records the target Uri and
        // relative_path and hands back a fixed download Uri, whose output stream is captured in
        // copy.
        Uri download = Uri.parse("content://media/external/downloads/1");
        String[] path = new String[1];
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { path[0] = u + " " + v.get("relative_path"); return download; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
        });
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(download, copy);
        ImageButton save = a.findViewById(R.id.savePicvoice);
        save.performClick();
        assertEquals(R.drawable.ic_check_white_24dp, shadowOf(save.getDrawable()).getCreatedFromResId());
        String saved = a.getString(R.string.picvoice_saved, "Downloads/PicVoice");
        TestMedia.await(() -> a.findViewById(R.id.snackbar_text) != null
                && saved.equals(((TextView) a.findViewById(R.id.snackbar_text)).getText().toString()));
        // The save goes to the Downloads collection under Download/PicVoice and writes every byte
        // of the video.
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI + " Download/PicVoice", path[0]);
        assertEquals(out.length(), copy.size());

        assertEquals(View.GONE, a.findViewById(R.id.whatsApp).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.instagram).getVisibility());
        // Running AsyncTasks inline makes the share finish before the chooser is read. The
        // unchanged copy size shows that sharing wrote nothing more to the download.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a.findViewById(R.id.share).performClick();
        assertEquals(out.length(), copy.size());
        ShadowPausedAsyncTask.overrideExecutor(null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(FileProvider.getUriForFile(a, "com.zenvorio.picvoice.fileprovider", out), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // After a save, back returns RESULT_OK and the file survives the screen's destruction; the
        // next test shows the opposite case, without a save.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        controller.pause().stop().destroy();
        assertTrue(out.exists());
    }

    @Test
    public void gifForPremiumAndVideoForLiteEachMakeAnMp4ThatDeleteAndBackRemove() throws Exception {
        File voice = TestMedia.tone(folder.newFile("voice.wav"), 3);
        // A 2 s, 10 fps test-pattern GIF; as premium, the FFmpeg output must not name overlay.png.
        File gif = TestMedia.make(folder.newFile("a.gif"), "-f", "lavfi", "-i", "testsrc=d=2:s=320x240:r=10");
        premium(true);
        CreatePicVoiceActivity a = start(gif, false, voice, 3, false);
        File out = made(a);
        assertEquals(4000, TestMedia.probeMillis(out), 300);
        assertFalse(Config.getLastCommandOutput().contains("overlay.png"));
        // Delete closes the screen and removes the output file.
        a.findViewById(R.id.deletePicvoice).performClick();
        assertTrue(a.isFinishing());
        assertFalse(out.exists());

        premium(false);
        File mp4 = TestMedia.make(folder.newFile("v.mp4"), "-f", "lavfi", "-i", "testsrc=d=2:s=320x240",
                "-f", "lavfi", "-i", "sine=d=2", "-pix_fmt", "yuv420p");
        // Lite again, with an MP4 that has its own sine track and video_sound true. The 4 s voice
        // gives a 5 s video that carries the watermark.
        a = start(mp4, false, TestMedia.tone(folder.newFile("long.wav"), 4), 4, true);
        out = made(a);
        assertEquals(5000, TestMedia.probeMillis(out), 300);
        assertTrue(Config.getLastCommandOutput().contains("overlay.png"));
        // Back without saving gives RESULT_CANCELED and deletes the output.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(out.exists());
    }

    @Test
    public void premiumPicturesCrossfadeUnderTheWave() throws Exception {
        premium(true);
        // The wave setting is stored in the default shared preferences, where the settings screen
        // keeps its values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("wave", true).apply();
        ArrayList<SelectedItem> pictures = new ArrayList<>();
        ArrayList<SelectedItem> voices = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            SelectedItem picture = new SelectedItem(Uri.fromFile(TestMedia.picture(
                    folder.newFile(i + ".png"), "640x480", i == 0 ? "red" : "blue")), true, true);
            // Picture i covers seconds 2i to 2i + 2, so the first ends at 2 s where the second
            // starts, and each has a 2 s voice.
            picture.setStart(2 * i);
            picture.setEnd(2 * i + 2);
            pictures.add(picture);
            SelectedItem voice = new SelectedItem(Uri.fromFile(TestMedia.tone(folder.newFile(i + ".wav"), 2)), false);
            voice.setDuration(2);
            voices.add(voice);
        }
        File out = made(start(pictures, voices, 3, false));
        // The first log line under the FFmpeg tag must hold the command. It has to contain a 1 s
        // fade starting 1 s in and the wave.gif from the cache folder, and no watermark for
        // premium.
        String command = ShadowLog.getLogsForTag(Config.TAG).get(0).msg;
        assertTrue(command.contains("xfade=transition=fade:duration=1:offset=1"));
        assertTrue(command.contains("/cache/PicVoice/wave.gif"));
        assertFalse(command.contains("overlay.png"));
        assertEquals(4000, TestMedia.probeMillis(out), 300);
    }

    /**
     * Runs the task off the test thread and waits for it, so it behaves like a background run that
     * has already finished.
     */
    private static void runOnOwnThread(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
    }

    @Test
    public void purchaseDuringRunMakesTheVideoAgainWithoutWatermark() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the test decides when each one runs. Index 0
        // is the first run; after the purchase, index 1 stops it and index 2 is the new run.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        CreatePicVoiceActivity a = start(TestMedia.picture(folder.newFile("p.png"), "640x480", "red"), true,
                TestMedia.tone(folder.newFile("voice.wav"), 2), 5, false);
        // The first run ends before its result reaches the screen, which still counts it as running.
        runOnOwnThread(queued.get(0));
        premium(true);
        // The purchase callback has to notice the lite video that still counts as running and make
        // it again without the watermark.
        a.onPurchaseResult();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The new run starts before the stop of the first one gets to run.
        new Thread(queued.get(2)).start();
        // Polls every 20 ms for up to 2 s until an ffmpeg child process is live, so the old run's
        // stop below lands while the new command runs.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && ProcessHandle.current().children()
                .noneMatch(p -> p.info().command().orElse("").endsWith("ffmpeg"))) {
            Thread.sleep(20);
        }
        // The stop must not end the new run: made() still needs a finished video, and its FFmpeg
        // output must lack overlay.png.
        runOnOwnThread(queued.get(1));
        made(a);
        assertFalse(Config.getLastCommandOutput().contains("overlay.png"));
    }

    @Test
    public void failingCommandShowsErrorBoxAfterRetryInCache() throws Exception {
        // An empty PNG makes the command fail, so the error box replaces the result layout.
        CreatePicVoiceActivity a = start(folder.newFile("empty.png"), true, TestMedia.tone(folder.newFile("voice.wav"), 1), 1, false);
        TestMedia.await(() -> a.findViewById(R.id.errorBox).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.parentLayout).getVisibility());
        a.findViewById(R.id.sendErrorButton).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The error report is the EXTRA_TEXT of the Intent wrapped in the chooser. It starts with
        // return code 1 and names a PICVOICE_ path inside the app cache folder.
        String error = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(error.startsWith("Command execution failed with rc=1"));
        assertTrue(error.contains(a.getCacheDir().getCanonicalPath() + "/PICVOICE_"));
    }

    @Test
    public void cancelDuringRunStopsFfmpegAndRemovesOutput() throws Exception {
        // 298 s gives a 299 s video, long enough that back is pressed while FFmpeg still runs; the
        // output file already exists once progress is reported.
        CreatePicVoiceActivity a = start(TestMedia.picture(folder.newFile("p.png"), "640x480", "red"), true,
                TestMedia.tone(folder.newFile("voice.wav"), 1), 298, false);
        ProgressBar progress = a.findViewById(R.id.progressBarHorizontal);
        TestMedia.await(() -> progress.getProgress() > 0);
        File out = ReflectionHelpers.getField(a, "mVideoTemporalFile");
        assertTrue(out.exists());
        a.onBackPressed();
        TestMedia.await(() -> a.isFinishing() && Config.getLastCommandOutput() != null
                && Config.getLastCommandOutput().contains(out.getName()));
        // No progress=end in the last output shows the command was stopped before finishing, and
        // the partial file is deleted.
        assertFalse(Config.getLastCommandOutput().contains("progress=end"));
        assertFalse(out.exists());
    }
}
