/*
 * Takes the launcher from the package manager instead of naming a class, loads that class by name
 * and builds it with the launch intent, checks that four views are visible, then draws the
 * window's decor view into a bitmap and saves it as a PNG.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher activity of the manifest opens with its picture area, voice area and Create
 * button. It is also the README's start: it writes a screenshot of the screen that opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensMainScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenvorio.picvoice");
        // getLaunchIntentForPackage gives null when no manifest activity is a launcher, and this
        // assertion turns that into a plain failure.
        assertNotNull(launch);
        ComponentName launcher = launch.getComponent();
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.choosePictureRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chooseVoiceRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.createPicVoiceRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pictureText).getVisibility());

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's size after setup; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The screenshot system property picks the output path; without it the default is relative
        // to the working folder.
        File png = new File(System.getProperty("screenshot", "target/screenshots/start.png"));
        // getAbsoluteFile comes first because a bare relative name such as start.png has no
        // parent, and getParentFile would give null.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + launcher.getClassName() + ": " + png.getAbsolutePath());
    }
}
