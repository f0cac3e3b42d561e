/*
 * Sends three kinds of share intents, one PNG image, one MP4 video and three WAV audios, and for
 * each checks that MainActivity is the only receiving activity and shows the matching views. Each
 * share builds a new MainActivity, so one share's checks do not see the state left by another.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resolves the intent against the manifest before starting anything, so a missing or second
     * matching intent filter fails on the count or the class name.
     */
    private static MainActivity share(Intent intent) {
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        assertEquals(1, receivers.size());
        assertEquals(MainActivity.class.getName(), receivers.get(0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent send(String type, File file) {
        // The stream is a file Uri whose input stream picked has registered with the content
        // resolver.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, TestMedia.picked(file));
    }

    @Test
    public void sharedImageVideoAndAudiosAreReceived() throws Exception {
        // Granted on the application once, before the first build, so every MainActivity built
        // below has them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = share(send("image/png", TestMedia.picture(folder.newFile("a.png"), "640x480", "red")));
        // A shared image first goes through cropping; after the crop result comes back the
        // carousel shows the cropped picture as its single page.
        CropImageActivity crop = TestMedia.startNext(main, CropImageActivity.class);
        shadowOf(crop).clickMenuItem(CropImageActivity.CROP_MENU_ID);
        TestMedia.returnResult(main, crop);
        CarouselView carousel = main.findViewById(R.id.carouselView);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        assertEquals(1, carousel.getContainerViewPager().getAdapter().getCount());

        // A one-second 320x240 test pattern with a one-second sine track; -shortest ends the file
        // at the shorter stream and yuv420p sets the pixel format.
        File mp4 = TestMedia.make(folder.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=s=320x240:d=1",
                "-f", "lavfi", "-i", "sine=d=1", "-pix_fmt", "yuv420p", "-shortest");
        main = share(send("video/mp4", mp4));
        assertEquals(View.VISIBLE, main.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.keepVideoSound).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.closePicture).getVisibility());

        ArrayList<Uri> tones = new ArrayList<>();
        // Tones of 1, 2 and 3 seconds in files 1.wav to 3.wav.
        for (int i = 1; i <= 3; i++) {
            tones.add(TestMedia.picked(TestMedia.tone(folder.newFile(i + ".wav"), i)));
        }
        main = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/x-wav")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, tones));
        CarouselView audios = main.findViewById(R.id.carouselViewAudio);
        assertEquals(View.VISIBLE, audios.getVisibility());
        // One carousel page per shared Uri.
        assertEquals(3, audios.getContainerViewPager().getAdapter().getCount());
    }
}
