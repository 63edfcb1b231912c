// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper),
// which is not served: only the option types the app passes to CropImage's builder.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** Whether the crop screen draws the rule-of-thirds lines over the crop. */
    public enum Guidelines {
        /**
         * The library's enum also has OFF and ON_TOUCH, its default.
         */
        ON
    }

    /** How the cropped image is brought to the requested size. */
    public enum RequestSizeOptions {
        /** Scaled down, keeping its shape, to fit inside the size (the default). */
        RESIZE_INSIDE,
        /** Scaled to exactly the size. */
        RESIZE_EXACT
    }
}
