// Stand-in for the Places SDK's PhotoMetadata (places), whose served versions don't fit the calls in
// this app: names one photo of a place by its web API photo reference.
package com.google.android.libraries.places.api.model;

public final class PhotoMetadata {
    private final String photoReference;

    private PhotoMetadata(String photoReference) {
        this.photoReference = photoReference;
    }

    public static Builder builder(String photoReference) {
        return new Builder(photoReference);
    }

    /**
     * Only the reference is kept; the SDK's PhotoMetadata also has attributions, width and height.
     */
    public String getPhotoReference() {
        return photoReference;
    }

    public static final class Builder {
        private final String photoReference;

        Builder(String photoReference) {
            this.photoReference = photoReference;
        }

        public PhotoMetadata build() {
            return new PhotoMetadata(photoReference);
        }
    }
}
