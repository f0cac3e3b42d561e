/*
 * Drives ImagesEditorActivity's timeline with three coloured pictures and two tones of 3 and 2
 * seconds over a 6-second total. Each timeline row is a RangeSlider in seconds, and rows renders
 * them all as one string. The voice rows come first, then the picture rows, which initially split
 * the total evenly. The test changes the total length, drags row thumbs by simulated touches,
 * checks the header picture and playback along the millisecond slider, and exports the timeline to
 * CreatePicVoiceActivity. It then checks the video that activity makes with probe calls. The
 * h1000dp qualifier makes the screen tall enough for all five rows to be laid out, so each one has
 * a view holder.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.zenvorio.picvoice.utils.SelectedItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class ImagesEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    /**
     * Renders the view's drawable into a 4x4 bitmap and classifies the centre pixel at (2,2). Red
     * is tested first, green needs only a channel value above 100 while red and blue need above
     * 200, and an empty string means no drawable or no match.
     */
    private static String colour(ImageView view) {
        Drawable d = view.getDrawable();
        if (d == null) {
            return "";
        }
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 4, 4);
        d.draw(new Canvas(b));
        int c = b.getPixel(2, 2);
        return Color.red(c) > 200 ? "red" : Color.green(c) > 100 ? "green" : Color.blue(c) > 200 ? "blue" : "";
    }

    private static RangeSlider row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rangeSlider);
    }

    /**
     * Produces text such as "[[0.0, 3.0], [3.0, 5.0]]", one getValues list per row in adapter
     * order.
     */
    private static String rows(RecyclerView list) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            values.add(row(list, i).getValues());
        }
        return values.toString();
    }

    /**
     * Converts seconds to pixels as trackSidePadding + seconds * trackWidth / valueTo. For
     * example, a 700 px track with valueTo 7 gives 100 px per second, so 5.5 s lands 550 px past
     * the padding. It sends DOWN at from, then MOVE and UP at to, all at the track's vertical
     * centre, then idles so listeners run.
     */
    private static void drag(RecyclerView list, int position, float from, float to) {
        RangeSlider s = row(list, position);
        float unit = s.getTrackWidth() / s.getValueTo();
        long t = SystemClock.uptimeMillis();
        float[] xs = {from, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            s.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], s.getTrackSidePadding() + xs[i] * unit, s.getHeight() / 2f, 0));
        }
        TestMedia.idle(0);
    }

    @Test
    public void timelineKeepsRangesContiguousPlaysAndMakesOneVideo() throws Exception {
        ArrayList<SelectedItem> pictures = new ArrayList<>();
        for (String c : new String[] {"red", "green", "blue"}) {
            pictures.add(new SelectedItem(Uri.fromFile(TestMedia.picture(folder.newFile(c + ".png"), "320x240", c)), true, true));
        }
        ArrayList<SelectedItem> voices = new ArrayList<>();
        // Builds 3.wav and then 2.wav; the duration is set explicitly rather than read from the
        // file.
        for (int seconds = 3; seconds > 1; seconds--) {
            File tone = TestMedia.tone(folder.newFile(seconds + ".wav"), seconds);
            SelectedItem voice = new SelectedItem(Uri.fromFile(tone), false);
            voice.setDuration(seconds);
            voices.add(voice);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagesEditorActivity.class)
                .putExtra("picture", pictures).putExtra("voice", voices).putExtra("voice_duration", 6);
        ImagesEditorActivity editor = Robolectric.buildActivity(ImagesEditorActivity.class, intent).setup().get();
        TestMedia.idle(0);
        RecyclerView list = editor.findViewById(R.id.recyclerView);
        // Voices sit back to back at 0-3 and 3-5; the three pictures share 6 seconds as 2 each.
        assertEquals("[[0.0, 3.0], [3.0, 5.0], [0.0, 2.0], [2.0, 4.0], [4.0, 6.0]]", rows(list));
        ImageView header = editor.findViewById(R.id.pictureView);
        TestMedia.await(() -> colour(header).equals("red"));

        shadowOf(editor).clickMenuItem(R.id.action_change_time);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // plusOne raises the total to 7 seconds: the max label reads 00:07 and only the last
        // picture row grows, to 4-7.
        dialog.findViewById(R.id.plusOne).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestMedia.idle(0);
        assertEquals("00:07", ((TextView) editor.findViewById(R.id.textMaxPosition)).getText().toString());
        assertEquals("[[0.0, 3.0], [3.0, 5.0], [0.0, 2.0], [2.0, 4.0], [4.0, 7.0]]", rows(list));

        // Row 3 is the second picture, whose end is moved toward 5.5; row 1 is the second voice,
        // whose start is moved toward 4.5. The expected values show both land on whole seconds:
        // the picture boundary at 5 with the next picture following from 5, and the voice moved to
        // 4-6 with its 2-second length kept.
        drag(list, 3, 4, 5.5f);
        drag(list, 1, 3, 4.5f);
        assertEquals("[[0.0, 3.0], [4.0, 6.0], [0.0, 2.0], [2.0, 5.0], [5.0, 7.0]]", rows(list));

        Slider slider = editor.findViewById(R.id.continuousSlider);
        // The main slider is in milliseconds; 6500 falls in the third picture's 5-7 range, so the
        // header turns blue.
        slider.setValue(6500);
        TestMedia.await(() -> colour(header).equals("blue"));
        slider.setValue(0);
        ImageButton play = editor.findViewById(R.id.playVoice);
        // Playback advances the slider in real time. After about 3.5 s it is near 3500; by 6.5 s
        // it has stopped at the 7000 end and the button shows the play icon again.
        play.performClick();
        TestMedia.idle(3500);
        assertEquals(3500, slider.getValue(), 200);
        TestMedia.idle(3000);
        assertEquals(7000, slider.getValue(), 0);
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        slider.setValue(4200);
        play.performClick();
        TestMedia.idle(500);
        // The second click pauses and the third resumes from the paused position, so another 500
        // ms brings it to about 5000. The last click pauses before the export.
        play.performClick();
        assertEquals(4500, slider.getValue(), 100);
        play.performClick();
        TestMedia.idle(500);
        assertEquals(5000, slider.getValue(), 100);
        play.performClick();

        editor.findViewById(R.id.createPicVoiceRelativeLayout).performClick();
        // peek leaves the started intent in the queue, so TestMedia.startNext can still launch it
        // below.
        Intent create = shadowOf(editor).peekNextStartedActivityForResult().intent;
        assertEquals(7, create.getIntExtra("voice_duration", 0));
        StringBuilder timeline = new StringBuilder();
        for (String extra : new String[] {"picture", "voice"}) {
            for (SelectedItem item : (ArrayList<SelectedItem>) create.getSerializableExtra(extra)) {
                timeline.append(item.isSilent() ? "s" : "").append(item.getStart()).append('-').append(item.getEnd()).append(' ');
            }
        }
        // Pictures come first, then voices. The "s" entry is a silent filler covering 3-4, the gap
        // left when the second voice moved to 4-6.
        assertEquals("0-2 2-5 5-7 0-3 s3-4 4-6 ", timeline.toString());
        CreatePicVoiceActivity made = TestMedia.startNext(editor, CreatePicVoiceActivity.class);
        TestMedia.await(() -> made.findViewById(R.id.parentLayout).getVisibility() == View.VISIBLE
                || made.findViewById(R.id.errorBox).getVisibility() == View.VISIBLE);
        // The output path is read from the activity's private mVideoTemporalFile field by
        // reflection.
        File out = ReflectionHelpers.getField(made, "mVideoTemporalFile");
        assertEquals("video\naudio", TestMedia.probe(out, "stream=codec_type"));
        // The made video must hold one video and one audio stream and last 7 s within 300 ms.
        assertEquals(7000, TestMedia.probeMillis(out), 300);

        // With the slider at the old 7000 end, minusOne lowers the total to 6 seconds.
        slider.setValue(7000);
        shadowOf(editor).clickMenuItem(R.id.action_change_time);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.minusOne).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestMedia.idle(0);
        // Drawing makes the Material Slider check its value against its range, which throws if the
        // value still lies above the new maximum. The assertion then confirms the value was pulled
        // down to 6000.
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(6000, slider.getValue(), 0);

        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
    }
}
