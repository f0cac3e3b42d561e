/*
 * Robolectric tests of how MainActivity adds a voice: recording from the microphone, a microphone
 * that cannot start, and picking audio files. chooseVoice opens the voice chooser dialog from a
 * tapped area and clicks one option. pickAudios goes through the gallery option and answers the
 * picker with a ClipData result. page fetches one carousel page by position. Activity setup,
 * idling and the making and measuring of audio files come from TestMedia.
 */
package com.zenvorio.picvoice;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.synnapps.carouselview.CarouselView;
import com.zenvorio.picvoice.utils.ImageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void chooseVoice(Activity main, View area, int choice) {
        area.performClick();
        // The tap on the area must have opened a dialog, because the option is looked up in the
        // most recently shown dialog.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        TestMedia.idle(100);
    }

    static void pickAudios(Activity main, View area, File... files) {
        chooseVoice(main, area, R.id.chooseAudioGallery);
        // Takes the picker Intent that the gallery choice started, so at least one activity must
        // have been started for a result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", request.getType());
        // The first file builds the ClipData and the rest are added as items, so the result
        // carries a multiple selection; an empty files array fails here with an index error.
        ClipData clip = ClipData.newRawUri("audio", TestMedia.picked(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(TestMedia.picked(files[i])));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The result is delivered for the same Intent, so the activity sees its own request code.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked);
        TestMedia.idle(100);
    }

    static View page(Activity main, int carousel, int position) {
        // getChildAt(position) matches the page position only because the carousel keeps every
        // page attached and its children in page order.
        return ((CarouselView) main.findViewById(carousel)).getContainerViewPager().getChildAt(position);
    }

    @Test
    public void recordedVoiceIsWavItemWithCountedSeconds() throws Exception {
        MainActivity main = TestMedia.main();
        View voiceArea = main.findViewById(R.id.chooseVoiceRelativeLayout);
        chooseVoice(main, voiceArea, R.id.chooseMic);
        // The first microphone choice only asks for RECORD_AUDIO; the grant is then handed back by
        // hand through onRequestPermissionsResult with the recorded request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        View panel = main.findViewById(R.id.recordLayout);
        TextView timer = main.findViewById(R.id.timer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The timer text is elapsed time over the limit, both as mm:ss.
        assertEquals("00:00 / 05:00", timer.getText().toString());

        main.findViewById(R.id.cancelRecording).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.voiceText).getVisibility());

        chooseVoice(main, voiceArea, R.id.chooseMic);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View record = main.findViewById(R.id.record);
        record.performClick();
        long end = System.currentTimeMillis() + 10000;
        // Plain string order works on zero-padded mm:ss, for example "00:02 / 05:00" sorts below
        // "00:03" but "00:03 / 05:00" does not, which ends the loop; the 10 second deadline stops
        // a timer that never moves.
        while (timer.getText().toString().compareTo("00:03") < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestMedia.idle(0);
        }
        record.performClick();
        // Characters 3 to 5 are the seconds, so "00:03 / 05:00" gives 3; this holds only while the
        // recording is under a minute.
        int counted = Integer.parseInt(timer.getText().toString().substring(3, 5));
        assertTrue(counted >= 3);
        TestMedia.idle(100);
        assertEquals(View.GONE, panel.getVisibility());

        File[] wavs = ImageUtil.getDirectory(main).listFiles((d, n) -> n.startsWith("recorded_audio_"));
        assertEquals(1, wavs.length);
        byte[] bytes = Files.readAllBytes(wavs[0].toPath());
        // Checks the 44-byte WAV header: RIFF size at 4 is the file length minus 8, offset 22 is
        // one channel, 24 is 44100 Hz, 34 is 16 bits, and the data size at 40 is everything after
        // the header.
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        assertEquals(bytes.length - 8, wav.getInt(4));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(bytes.length - 44, wav.getInt(40));
        int millis = TestMedia.probeMillis(wavs[0]);
        // The probed length must fall in a window below the counted seconds: for 3 counted seconds
        // it must be above 1800 ms and at most 3000 ms.
        assertTrue(millis + " ms", millis > counted * 1000 - 1200 && millis <= counted * 1000);

        assertEquals(1, ((CarouselView) main.findViewById(R.id.carouselViewAudio))
                .getContainerViewPager().getAdapter().getCount());
        // The slider's maximum is the counted seconds in milliseconds, for example 3 gives 3000.
        assertEquals(counted * 1000, ((Slider) page(main, R.id.carouselViewAudio, 0).findViewById(R.id.wave)).getValueTo(), 0);
    }

    /** A microphone that another app holds: it can't be opened or started. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * Through the test's shadows config, this replaces AudioRecord's minimum buffer size
         * lookup with an error for every rate, channel and format.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return AudioRecord.ERROR;
        }

        @Implementation
        protected void startRecording() {
            throw new IllegalStateException("microphone busy");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordingThatCannotStartAddsNoVoice() {
        MainActivity main = TestMedia.main(RECORD_AUDIO);
        chooseVoice(main, main.findViewById(R.id.chooseVoiceRelativeLayout), R.id.chooseMic);
        ImageButton record = main.findViewById(R.id.record);
        // Clicked twice to show that a failed start leaves the record icon and the cancel button
        // in place each time, so the panel can be tried again.
        for (int i = 0; i < 2; i++) {
            record.performClick();
            assertEquals(R.drawable.aar_ic_rec, shadowOf(record.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, main.findViewById(R.id.cancelRecording).getVisibility());
        }
        main.findViewById(R.id.cancelRecording).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.voiceText).getVisibility());
    }

    @Test
    public void pickedAudiosPlayPauseAndDelete() throws Exception {
        MainActivity main = TestMedia.main(READ_EXTERNAL_STORAGE);
        // One tone is 2.5 s long and the other 4 s, so their pages can be told apart by their
        // lengths.
        File shortTone = TestMedia.make(folder.newFile("short.wav"), "-f", "lavfi", "-i", "sine=duration=2.5");
        File longTone = TestMedia.tone(folder.newFile("long.wav"), 4);
        pickAudios(main, main.findViewById(R.id.chooseVoiceRelativeLayout), shortTone, longTone);
        CarouselView carousel = main.findViewById(R.id.carouselViewAudio);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertEquals(2, carousel.getContainerViewPager().getAdapter().getCount());

        // The page at position 1 holds the 2.5 s tone, shown as a 3000 ms slider and "00:02".
        // After it is closed, the 4 s tone is left at position 0.
        View page = page(main, R.id.carouselViewAudio, 1);
        ImageButton play = page.findViewById(R.id.playVoice);
        play.performClick();
        TestMedia.idle(200);
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(3000, ((Slider) page.findViewById(R.id.wave)).getValueTo(), 0);
        assertEquals("00:02", ((TextView) page.findViewById(R.id.textMaxPosition)).getText().toString());
        play.performClick();
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Closing the page removes its audio from the carousel, so the count drops from 2 to 1.
        page.findViewById(R.id.closeVoice).performClick();
        TestMedia.idle(100);
        assertEquals(1, carousel.getContainerViewPager().getAdapter().getCount());
        assertEquals(4000, ((Slider) page(main, R.id.carouselViewAudio, 0).findViewById(R.id.wave)).getValueTo(), 0);
    }
}
