/*
 * Walks MainActivity through choosing a cropped picture and a tone, confirms that Create first
 * opens CreatePicVoiceActivity, then opens the settings screen and checks the five switches'
 * defaults in both the fragment and the shared preferences. It then turns advanced creation on by
 * clicking its row and confirms that Create now opens ImagesEditorActivity. The two Create checks
 * come before and after the settings change, so the switch alone accounts for the different
 * target.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Clicks the area, then the choice in the dialog that click opened, and answers the request
     * that choice started with RESULT_OK and the Uri as data; if no dialog or no request appears,
     * a null reference ends the test.
     */
    private static void pick(MainActivity main, int area, int choice, Uri uri) {
        main.findViewById(area).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The started request is consumed here, so each call reports only the activity that this
     * Create click opened.
     */
    private static String created(MainActivity main) {
        main.findViewById(R.id.createPicVoiceRelativeLayout).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    @Test
    public void settingsShowDefaultsAndAdvancedCreationOpensEditor() throws Exception {
        MainActivity main = TestMedia.main(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(main, R.id.choosePictureRelativeLayout, R.id.choosePhotos,
                TestMedia.picked(TestMedia.picture(folder.newFile("red.png"), "640x480", "red")));
        // startNext only peeks at the crop request, so it stays queued until returnResult consumes
        // it and passes the crop result back.
        CropImageActivity crop = TestMedia.startNext(main, CropImageActivity.class);
        shadowOf(crop).clickMenuItem(CropImageActivity.CROP_MENU_ID);
        TestMedia.returnResult(main, crop);
        pick(main, R.id.chooseVoiceRelativeLayout, R.id.chooseAudioGallery,
                TestMedia.picked(TestMedia.tone(folder.newFile("tone.wav"), 3)));
        assertEquals(CreatePicVoiceActivity.class.getName(), created(main));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs pending main-thread work so the settings fragment is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        String[] keys = {"advanced_creation", "full_quality", "fade", "fast", "wave"};
        boolean[] defaults = {false, true, true, false, false};
        for (int i = 0; i < keys.length; i++) {
            SwitchPreferenceCompat pref = fragment.findPreference(keys[i]);
            assertEquals(keys[i], defaults[i], pref.isChecked());
            // The fallback is the opposite of the default, so a key that was never stored fails
            // here; for fade, a missing key gives false against the expected true.
            assertEquals(keys[i], defaults[i], prefs.getBoolean(keys[i], !defaults[i]));
        }

        RecyclerView list = fragment.getListView();
        // A 600 by 1200 measure and layout makes the list bind its rows; without it no view holder
        // exists to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        // The preference's order is used as its adapter position in the list.
        int position = fragment.findPreference("advanced_creation").getOrder();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertEquals(true, prefs.getBoolean("advanced_creation", false));
        assertEquals(ImagesEditorActivity.class.getName(), created(main));
    }
}
