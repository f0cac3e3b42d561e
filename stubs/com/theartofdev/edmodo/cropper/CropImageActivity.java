/*
 * Small stand-in for CropImageActivity of the Android Image Cropper library
 * (com.theartofdev.edmodo:android-image-cropper), which is not served; written from the app's
 * callers. Its view is built in code because the stand-ins carry no resources.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picture given as the Intent's data. The crop window is the picture inset by the padding
 * ratio on each side; the crop menu item writes that part as a JPEG into the cache folder and
 * returns its file Uri with RESULT_OK. Leaving any other way returns RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    private static final String TAG = "CropImageActivity";

    static final String EXTRA_TITLE = "com.theartofdev.edmodo.cropper.TITLE";
    static final String EXTRA_PADDING_RATIO = "com.theartofdev.edmodo.cropper.PADDING_RATIO";
    static final String EXTRA_CROP_ICON = "com.theartofdev.edmodo.cropper.CROP_ICON";

    public static final int CROP_MENU_ID = 1;

    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mBitmap = decode(intent.getData());
        if (mBitmap == null) {
            Log.e(TAG, "Cannot decode " + intent.getData());
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(mBitmap);
        setContentView(imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem crop = menu.add(Menu.NONE, CROP_MENU_ID, Menu.NONE, "Crop");
        int icon = getIntent().getIntExtra(EXTRA_CROP_ICON, 0);
        if (icon != 0) {
            crop.setIcon(icon);
        }
        crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == CROP_MENU_ID) {
            cropAndFinish();
            return true;
        } else if (id == android.R.id.home) {
            cancel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void cropAndFinish() {
        float ratio = getIntent().getFloatExtra(EXTRA_PADDING_RATIO, 0);
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int left = Math.round(width * ratio);
        int top = Math.round(height * ratio);
        int cropWidth = Math.max(1, width - 2 * left);
        int cropHeight = Math.max(1, height - 2 * top);
        Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, cropWidth, cropHeight);

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG compression failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            file.delete();
            cancel();
            return;
        }
        Intent result = new Intent();
        result.setData(Uri.fromFile(file));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Reads file Uris and plain paths directly, anything else through the ContentResolver.
     */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open " + uri, e);
            return null;
        }
    }
}
