package com.zenvorio.picvoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.synnapps.carouselview.CarouselView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void twoPhotosGoThroughTheCropperIntoTheCarousel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.choosePictureRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choosePhotos).performClick();

        File red = TestMedia.picture(folder.newFile("red.png"), "640x480", "red");
        File blue = TestMedia.picture(folder.newFile("blue.jpg"), "800x600", "blue");
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("photos", TestMedia.picked(red));
        clip.addItem(new ClipData.Item(TestMedia.picked(blue)));
        picked.setClipData(clip);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked);

        for (int i = 0; i < 2; i++) {
            CropImageActivity crop = TestMedia.startNext(main, CropImageActivity.class);
            shadowOf(crop).clickMenuItem(CropImageActivity.CROP_MENU_ID);
            TestMedia.returnResult(main, crop);
        }
        CarouselView carousel = main.findViewById(R.id.carouselView);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        ViewPager pager = carousel.getContainerViewPager();
        assertEquals(2, pager.getAdapter().getCount());
    }
}
