// Stand-in for the Places SDK's PlacesClient (places), whose served versions don't fit the calls in
// this app: fetches a place and its photos (the working client is made by Places.createClient).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    /**
     * Only two fetches, unlike the SDK's PlacesClient, which also finds autocomplete predictions
     * and the current place.
     */
    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request);
}
