// Stand-in for PingPlacePicker (com.rtchagas:pingplacepicker), which is not served: builds the
// intent for the stand-in PlacePickerActivity and reads the picked place back from its result.
package com.rtchagas.pingplacepicker;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

public final class PingPlacePicker {
    static final String EXTRA_API_KEY = "ping.apiKey";
    static final String EXTRA_LAT = "ping.lat";
    static final String EXTRA_LNG = "ping.lng";
    static final String EXTRA_PLACE_ID = "ping.place.id";
    static final String EXTRA_PLACE_NAME = "ping.place.name";
    static final String EXTRA_PLACE_ADDRESS = "ping.place.address";
    static final String EXTRA_PLACE_LAT = "ping.place.lat";
    static final String EXTRA_PLACE_LNG = "ping.place.lng";
    static final String EXTRA_PLACE_RATING = "ping.place.rating";

    private PingPlacePicker() {
    }

    /** The place picked in the activity started from IntentBuilder.build, or null. */
    public static Place getPlace(Intent data) {
        // Reads the extras that PlacePickerActivity.pick writes; a cancelled or empty result has
        // no place ID and gives null.
        if (data == null || !data.hasExtra(EXTRA_PLACE_ID)) return null;
        Place.Builder place = Place.builder()
                .setId(data.getStringExtra(EXTRA_PLACE_ID))
                .setName(data.getStringExtra(EXTRA_PLACE_NAME))
                .setAddress(data.getStringExtra(EXTRA_PLACE_ADDRESS));
        if (data.hasExtra(EXTRA_PLACE_LAT)) {
            place.setLatLng(new LatLng(data.getDoubleExtra(EXTRA_PLACE_LAT, 0), data.getDoubleExtra(EXTRA_PLACE_LNG, 0)));
        }
        if (data.hasExtra(EXTRA_PLACE_RATING)) place.setRating(data.getDoubleExtra(EXTRA_PLACE_RATING, 0));
        return place.build();
    }

    public static final class IntentBuilder {
        private String mapsApiKey;
        private LatLng latLng;

        public IntentBuilder() {
        }

        /** Not needed: the picker asks the web API with the maps key alone. */
        public IntentBuilder setAndroidApiKey(String androidApiKey) {
            return this;
        }

        public IntentBuilder setMapsApiKey(String mapsApiKey) {
            this.mapsApiKey = mapsApiKey;
            return this;
        }

        /** Where the picker starts looking. */
        public IntentBuilder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        /**
         * Never checks Play services or throws, unlike the library; it starts this package's
         * PlacePickerActivity with the maps key and, if set, the start point.
         */
        public Intent build(Activity activity) throws GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(activity, PlacePickerActivity.class);
            intent.putExtra(EXTRA_API_KEY, mapsApiKey);
            if (latLng != null) {
                intent.putExtra(EXTRA_LAT, latLng.latitude);
                intent.putExtra(EXTRA_LNG, latLng.longitude);
            }
            return intent;
        }
    }
}
