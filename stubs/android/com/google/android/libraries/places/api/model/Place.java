// Stand-in for the Places SDK's Place (places), whose served versions don't fit the calls in this
// app: the fields of a place the app reads, as filled from Google's web API.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {
    /** The fields a fetch can ask for. */
    public enum Field {
        /**
         * Only these six, unlike the SDK's Place.Field, which has many more.
         */
        ID, NAME, ADDRESS, LAT_LNG, RATING, PHOTO_METADATAS
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final Double rating;
    private final List<PhotoMetadata> photoMetadatas;

    private Place(Builder builder) {
        id = builder.id;
        name = builder.name;
        address = builder.address;
        latLng = builder.latLng;
        rating = builder.rating;
        photoMetadatas = builder.photoMetadatas;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public Double getRating() {
        return rating;
    }

    public List<PhotoMetadata> getPhotoMetadatas() {
        return photoMetadatas;
    }

    public static final class Builder {
        private String id;
        private String name;
        private String address;
        private LatLng latLng;
        private Double rating;
        private List<PhotoMetadata> photoMetadatas;

        Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Builder setRating(Double rating) {
            this.rating = rating;
            return this;
        }

        public Builder setPhotoMetadatas(List<PhotoMetadata> photoMetadatas) {
            this.photoMetadatas = photoMetadatas;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
