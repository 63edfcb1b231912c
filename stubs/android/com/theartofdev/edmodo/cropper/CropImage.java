// Stand-in for Android Image Cropper's CropImage (com.theartofdev.edmodo:android-image-cropper),
// which is not served: builds the intent for the stand-in CropImageActivity with the crop options
// and reads the cropped file's Uri back from its result.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "crop.source";
    static final String EXTRA_PADDING_RATIO = "crop.paddingRatio";
    static final String EXTRA_FIX_ASPECT_RATIO = "crop.fixAspectRatio";
    static final String EXTRA_ASPECT_X = "crop.aspectX";
    static final String EXTRA_ASPECT_Y = "crop.aspectY";
    static final String EXTRA_REQUESTED_WIDTH = "crop.requestedWidth";
    static final String EXTRA_REQUESTED_HEIGHT = "crop.requestedHeight";
    static final String EXTRA_REQUESTED_SIZE_OPTIONS = "crop.requestedSizeOptions";
    static final String EXTRA_MIN_WIDTH = "crop.minWidth";
    static final String EXTRA_MIN_HEIGHT = "crop.minHeight";
    static final String EXTRA_GUIDELINES = "crop.guidelines";
    static final String EXTRA_RESULT = "crop.result";

    private CropImage() {
    }

    /** Crop an image the user picks first. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    /** Crop the given image. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop result in the data of onActivityResult, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_RESULT)) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        ActivityBuilder(Uri source) {
            if (source != null) options.putExtra(EXTRA_SOURCE, source);
        }

        /** Part of each side left outside the first crop window (0 to 0.5). */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            options.putExtra(EXTRA_PADDING_RATIO, ratio);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            options.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        /** The shape of the crop window; also fixes it. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            options.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            options.putExtra(EXTRA_FIX_ASPECT_RATIO, true);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            return setRequestedSize(width, height, CropImageView.RequestSizeOptions.RESIZE_INSIDE);
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            this.options.putExtra(EXTRA_REQUESTED_WIDTH, width);
            this.options.putExtra(EXTRA_REQUESTED_HEIGHT, height);
            this.options.putExtra(EXTRA_REQUESTED_SIZE_OPTIONS, options.name());
            return this;
        }

        /** The smallest crop, in pixels of the source image. */
        public ActivityBuilder setMinCropResultSize(int width, int height) {
            options.putExtra(EXTRA_MIN_WIDTH, width);
            options.putExtra(EXTRA_MIN_HEIGHT, height);
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        /**
         * Unlike the library, whose getIntent validates the options and throws
         * IllegalArgumentException for a padding ratio outside 0 to just under 0.5 or an aspect
         * ratio side of 0 or less, this copy passes any values on to the crop screen unchecked.
         */
        public Intent getIntent(Context context) {
            return new Intent(options).setClass(context, CropImageActivity.class);
        }

        /** Starts the crop screen; the result comes to the fragment under CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Holds only the cropped file's Uri; the library's ActivityResult also carries the error, the
     * original Uri and the crop rectangle, with isSuccessful and getError to test them.
     */
    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped image, a JPEG file in the app's cache directory. */
        public Uri getUri() {
            return uri;
        }
    }
}
