/*
 * Small stand-in for GifDrawable of android-gif-drawable (pl.droidsonroids.gif), whose native
 * library can't load on the JVM; written from the app's callers.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shows the GIF's first frame as decoded by BitmapFactory; it does not animate.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(File file) throws IOException {
        super((Resources) null, decodeFirstFrame(file));
    }

    private static Bitmap decodeFirstFrame(File file) throws IOException {
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode GIF " + file.getPath());
        }
        return bitmap;
    }
}
