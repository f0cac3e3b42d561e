/*
 * Checks how MainActivity takes media from the gallery, a multi-photo pick and the camera, and how
 * previews, the carousel and their close buttons respond. choose opens the picture chooser dialog,
 * taps one option and returns the intent main started for a result. pick and pickPhotos answer
 * that intent the way a gallery would. Photos pass through CropImageActivity, which crop drives
 * through its crop menu item and whose result it hands back to main. The carousel's page views
 * come from a ViewPager, so the page helpers idle the main looper around every change.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.synnapps.carouselview.CarouselView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.nio.file.Files;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity start() {
        return TestMedia.main(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent choose(MainActivity main, int item) {
        main.findViewById(R.id.choosePictureRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        // getNextStartedActivityForResult removes the recorded start, so each call yields the
        // activity just launched by this click.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private void pick(MainActivity main, File file) {
        Intent request = choose(main, R.id.chooseGallery);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(TestMedia.picked(file)));
    }

    private void pickPhotos(MainActivity main, String... colours) throws Exception {
        Intent request = choose(main, R.id.choosePhotos);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        ClipData clip = null;
        // The first item creates the ClipData with a PNG MIME type and later items are appended.
        // With no colours, clip stays null.
        for (int i = 0; i < colours.length; i++) {
            ClipData.Item item = new ClipData.Item(TestMedia.picked(
                    TestMedia.picture(folder.newFile(i + ".png"), "64x48", colours[i])));
            if (clip == null) {
                clip = new ClipData("photos", new String[] {"image/png"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked);
    }

    private static void closePage(ViewPager pager, int index) {
        // Idling first lets the pager create its page views; idling after lets the removal and any
        // page rebuild finish before assertions.
        shadowOf(Looper.getMainLooper()).idle();
        pager.getChildAt(index).findViewById(R.id.closePicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shownColour(View page) throws Exception {
        ImageView view = page.findViewById(R.id.image_slider);
        // Waits up to 200 rounds of 50 ms, about 10 s, for the image to load, idling the main
        // looper each round so posted work runs.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private Uri crop(MainActivity main) {
        // Takes the cropper main just launched, confirms the crop and returns the cropped image's
        // Uri as delivered to main.
        CropImageActivity crop = TestMedia.startNext(main, CropImageActivity.class);
        shadowOf(crop).clickMenuItem(CropImageActivity.CROP_MENU_ID);
        TestMedia.returnResult(main, crop);
        return shadowOf(crop).getResultIntent().getData();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void gifOrVideoFromTheGalleryIsPreviewedAndClosed() throws Exception {
        MainActivity main = start();
        // Arguments are in ffmpeg's lavfi form: a 320x240 test pattern at 5 frames per second for
        // 1 second, saved as GIF.
        File gif = TestMedia.make(folder.newFile("anim.gif"), "-f", "lavfi", "-i", "testsrc=s=320x240:r=5:d=1");
        pick(main, gif);
        ImageView gifView = main.findViewById(R.id.gifImageView);
        assertEquals(View.VISIBLE, gifView.getVisibility());
        assertEquals(320, ((GifDrawable) gifView.getDrawable()).getBitmap().getWidth());
        // The keep-sound switch is hidden for a GIF and appears only for the video below.
        assertEquals(View.GONE, visibility(main, R.id.keepVideoSound));
        assertEquals(View.VISIBLE, visibility(main, R.id.closePicture));
        // Closing must hide the GIF view and the close button and restore the prompt text.
        main.findViewById(R.id.closePicture).performClick();
        assertEquals(View.GONE, gifView.getVisibility());
        assertEquals(View.VISIBLE, visibility(main, R.id.pictureText));
        assertEquals(View.GONE, visibility(main, R.id.closePicture));

        File mp4 = TestMedia.make(folder.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=s=320x240:d=1",
                "-f", "lavfi", "-i", "sine=d=1", "-pix_fmt", "yuv420p", "-shortest");
        pick(main, mp4);
        assertEquals(View.VISIBLE, visibility(main, R.id.surfaceView));
        assertEquals(View.VISIBLE, visibility(main, R.id.keepVideoSound));
        assertEquals(View.VISIBLE, visibility(main, R.id.closePicture));
        main.findViewById(R.id.closePicture).performClick();
        assertEquals(View.GONE, visibility(main, R.id.surfaceView));
        assertEquals(View.GONE, visibility(main, R.id.keepVideoSound));
    }

    @Test
    public void photosGoThroughTheCropperIntoTheCarousel() throws Exception {
        MainActivity main = start();
        pickPhotos(main, "red", "blue", "green");
        File first = new File(crop(main).getPath());
        File second = new File(crop(main).getPath());
        // The third photo's crop is cancelled with back, so only two pages reach the carousel.
        CropImageActivity cancelled = TestMedia.startNext(main, CropImageActivity.class);
        cancelled.onBackPressed();
        TestMedia.returnResult(main, cancelled);

        CarouselView carousel = main.findViewById(R.id.carouselView);
        ViewPager pager = carousel.getContainerViewPager();
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, visibility(main, R.id.addMore));

        closePage(pager, 0);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, pager.getChildCount());
        // Closing page 0 removes its cropped file from disk but keeps the other one.
        assertFalse(first.exists());
        assertTrue(second.exists());
        // The remaining page shows the second photo, blue, within 8 of full intensity.
        assertEquals(255, Color.blue(shownColour(pager.getChildAt(0))), 8);
        closePage(pager, 0);
        assertFalse(second.exists());
        // Closing the last page hides the carousel and shows the prompt again.
        assertEquals(View.GONE, carousel.getVisibility());
        assertEquals(View.VISIBLE, visibility(main, R.id.pictureText));
    }

    @Test
    public void cameraPhotoIsResizedCroppedAndShown() throws Exception {
        MainActivity main = start();
        // Registers a camera activity with an ACTION_IMAGE_CAPTURE filter so main's capture intent
        // resolves to an activity.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);

        Intent request = choose(main, R.id.chooseCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenvorio.picvoice.fileprovider", output.getAuthority());
        File photo = TestMedia.picture(folder.newFile("photo.jpg"), "2560x1080", "yellow");
        // Maps the FileProvider Uri's /external_files/ path onto the external files folder and
        // writes the photo there, where the camera would have saved it.
        File target = new File(main.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        Files.copy(photo.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Robolectric's content resolver serves this stream for the output Uri, so main can read
        // the photo through it.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(target);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // A camera result carries no data; main must read the image from the EXTRA_OUTPUT Uri.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);

        File cropped = new File(crop(main).getPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size of the cropped file without decoding pixels.
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(cropped)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // 2560x1080 becomes 1280x540, each side halved with the aspect ratio kept.
        assertEquals(1280, bounds.outWidth);
        assertEquals(540, bounds.outHeight);
        CarouselView carousel = main.findViewById(R.id.carouselView);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertEquals(1, carousel.getContainerViewPager().getAdapter().getCount());
    }

    @Test
    public void unsupportedFilesAreRefusedAndAddMoreStopsAtTheLiteLimit() throws Exception {
        MainActivity main = start();
        // A WebM clip is rejected with the incompatible_files toast and the empty state stays.
        pick(main, TestMedia.make(folder.newFile("clip.webm"), "-f", "lavfi", "-i", "testsrc=d=1"));
        assertEquals(main.getString(R.string.incompatible_files), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(main, R.id.pictureText));

        // Fills the carousel with ten photos, each confirmed in the cropper. At ten pages Add more
        // is hidden; removing one brings it back.
        String[] ten = new String[10];
        java.util.Arrays.fill(ten, "gray");
        pickPhotos(main, ten);
        for (int i = 0; i < 10; i++) {
            crop(main);
        }
        ViewPager pager = ((CarouselView) main.findViewById(R.id.carouselView)).getContainerViewPager();
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(View.GONE, visibility(main, R.id.addMore));
        closePage(pager, 9);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, visibility(main, R.id.addMore));
    }
}
