// Stand-in for the Places SDK's FetchPhotoResponse (places), whose served versions don't fit the
// calls in this app: the fetched photo.
package com.google.android.libraries.places.api.net;

import android.graphics.Bitmap;

public final class FetchPhotoResponse {
    private final Bitmap bitmap;

    private FetchPhotoResponse(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FetchPhotoResponse newInstance(Bitmap bitmap) {
        return new FetchPhotoResponse(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
