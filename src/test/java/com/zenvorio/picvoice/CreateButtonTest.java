/*
 * Robolectric test of MainActivity's create button. One test walks through its checks in order,
 * changing the chosen pictures and voices between clicks. The cases are a voice longer than the
 * lite limit, pictures without voices, one picture with two voices, one picture with one voice,
 * and finally no voice. Each refusal is read from the snackbar, and each acceptance from the next
 * activity started for result, checked by type and extras. Media files are made with TestMedia and
 * picked through VoicesTest and the app's own dialogs.
 */
package com.zenvorio.picvoice;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateButtonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the snackbar text after letting the main looper run 1 s, then runs 5 s more before
     * returning; gives null when no snackbar view is found.
     */
    private static String snack(View view) {
        TestMedia.idle(1000);
        TextView text = view.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        TestMedia.idle(5000);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Takes the next activity started for result and checks its class, the sizes of its picture
     * and voice lists, and that voice_duration is one more than seconds, so started(..., 3)
     * expects 4.
     */
    private static void started(Activity main, Class<?> type, int pictures, int voices, int seconds) {
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertEquals(pictures, ((List<?>) next.getSerializableExtra("picture")).size());
        assertEquals(voices, ((List<?>) next.getSerializableExtra("voice")).size());
        assertEquals(seconds + 1, next.getIntExtra("voice_duration", 0));
    }

    @Test
    public void createChecksThenOpensEditorOrCreateScreen() throws Exception {
        MainActivity main = TestMedia.main(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        View create = main.findViewById(R.id.createPicVoiceRelativeLayout);
        View voices = main.findViewById(R.id.chooseVoiceRelativeLayout);
        // A 301 s sine is one second over the 5 min that lite allows, so create must refuse with
        // max_length_lite.
        File longVoice = TestMedia.make(folder.newFile("long.mp3"), "-f", "lavfi", "-i", "sine=duration=301");
        VoicesTest.pickAudios(main, voices, longVoice);
        create.performClick();
        assertEquals(main.getString(R.string.max_length_lite), snack(create));
        // The long voice is removed so that only the pictures chosen below decide the next result.
        VoicesTest.page(main, R.id.carouselViewAudio, 0).findViewById(R.id.closeVoice).performClick();

        main.findViewById(R.id.choosePictureRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choosePhotos).performClick();
        ClipData clip = ClipData.newRawUri("photos", TestMedia.picked(
                TestMedia.picture(folder.newFile("red.png"), "640x480", "red")));
        clip.addItem(new ClipData.Item(TestMedia.picked(
                TestMedia.picture(folder.newFile("blue.jpg"), "800x600", "blue"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked);
        // Each of the two picked pictures opens its own crop screen in turn, and confirming the
        // crop returns the result to MainActivity.
        for (int i = 0; i < 2; i++) {
            CropImageActivity crop = TestMedia.startNext(main, CropImageActivity.class);
            shadowOf(crop).clickMenuItem(CropImageActivity.CROP_MENU_ID);
            TestMedia.returnResult(main, crop);
        }
        create.performClick();
        // Two pictures with no voice get min_length, not the missing-arguments message that one
        // picture with no voice gets further down.
        assertEquals(main.getString(R.string.min_length), snack(create));

        VoicesTest.pickAudios(main, voices, TestMedia.tone(folder.newFile("a.wav"), 1),
                TestMedia.tone(folder.newFile("b.wav"), 2));
        TestMedia.idle(100);
        VoicesTest.page(main, R.id.carouselView, 0).findViewById(R.id.closePicture).performClick();
        create.performClick();
        // One picture with two voices opens ImagesEditorActivity; once one voice is removed,
        // create goes straight to CreatePicVoiceActivity.
        started(main, ImagesEditorActivity.class, 1, 2, 3);

        VoicesTest.page(main, R.id.carouselViewAudio, 0).findViewById(R.id.closeVoice).performClick();
        create.performClick();
        started(main, CreatePicVoiceActivity.class, 1, 1, 1);

        VoicesTest.page(main, R.id.carouselViewAudio, 0).findViewById(R.id.closeVoice).performClick();
        String missing = main.getString(R.string.create_picvoice_arguments);
        create.performClick();
        assertEquals(missing, snack(create));

        VoicesTest.chooseVoice(main, voices, R.id.chooseAudioGallery);
        // An empty file picked from the gallery is not taken as a voice. The snackbar keeps the
        // missing-arguments message, the audio carousel stays visible, and create starts nothing.
        Intent empty = new Intent().setData(TestMedia.picked(folder.newFile("empty.mp3")));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, empty);
        assertEquals(missing, snack(create));
        assertEquals(View.VISIBLE, main.findViewById(R.id.carouselViewAudio).getVisibility());
        create.performClick();
        assertEquals(missing, snack(create));
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }
}
