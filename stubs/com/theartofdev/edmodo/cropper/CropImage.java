/*
 * Small stand-in for CropImage of the Android Image Cropper library
 * (com.theartofdev.edmodo:android-image-cropper), which is not served; written from the app's
 * callers.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts CropImageActivity for a result and reads that result back.
 */
public final class CropImage {

    // The app handles the crop result under this request code.
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * Returns the result carried by the crop screen's result Intent, or null when there is none.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {

        private final Uri mSource;
        private CharSequence mActivityTitle;
        private float mPaddingRatio;
        private int mCropIcon;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        /**
         * The crop screen of this stand-in has no flipping.
         */
        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence activityTitle) {
            mActivityTitle = activityTitle;
            return this;
        }

        /**
         * The crop window is the image inset by this share of its width and height on each side.
         */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float paddingRatio) {
            if (paddingRatio < 0 || paddingRatio >= 0.5f) {
                throw new IllegalArgumentException("Cannot set padding ratio to " + paddingRatio);
            }
            mPaddingRatio = paddingRatio;
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonIcon(int drawableRes) {
            mCropIcon = drawableRes;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setData(mSource);
            intent.putExtra(CropImageActivity.EXTRA_TITLE, mActivityTitle);
            intent.putExtra(CropImageActivity.EXTRA_PADDING_RATIO, mPaddingRatio);
            intent.putExtra(CropImageActivity.EXTRA_CROP_ICON, mCropIcon);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri mUri;

        private ActivityResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }
}
