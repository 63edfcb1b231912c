/*
 * Shows the details of one place whose ID comes in the "placeID" argument: its name, rating,
 * address, phone number, weekly opening hours, reviews and a horizontal strip of photos. When the
 * network is available, onActivityCreated requests the details through Places.detail, parses the
 * JSON reply with Gson into PlacesDetailRes, then fills the views and attaches click handlers.
 * getPhotos is called right after the details request is issued and uses a Places SDK client of
 * its own, first to get the photo metadata and then one bitmap per photo. Tapping the address
 * opens DetailMapActivity, tapping the phone number opens the dialer, and tapping the hours text
 * shows or hides the weekly table.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RenreTia.Ride.Activity.DetailMapActivity;
import com.RenreTia.Ride.Adapter.FirendCue.CueEvaluationPhotoRecyclerAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.ReViewAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.WeekdayAdapter;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.PlacesDetailRes;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.ReView;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.Weekday;
import com.RenreTia.Ride.Fragment.BaseFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.RenreTia.Ride.Tools.Method;
import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FriendCueEvaluationFragment extends BaseFragment {

    private View v;
    private TextView tv_name, tv_evaluation, tv_address, tv_weekday, tv_telephone;
    private ListView listView, weekday_listview;
    private ReViewAdapter reViewAdapter;
    private ArrayList<ReView> reViews;
    private WeekdayAdapter weekdayAdapter;
    private ArrayList<Weekday> weekdays;
    /**
     * Scratch entry for building the weekday list; a new instance is made after each add, so every
     * list entry is a separate object.
     */
    private Weekday Weekday_data = new Weekday();
    private RecyclerView photo_recyclerview;
    private CueEvaluationPhotoRecyclerAdapter cueEvaluationPhotoRecyclerAdapter;
    private ArrayList<Bitmap> photoArray;

    /**
     * True while the weekly hours table is shown; starts false and flips on each tap of tv_weekday
     * that has hours to show.
     */
    private boolean isClick;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_friend_cue_evaluation, container, false);

        setActionBar();
        findView();

        // The photo strip scrolls sideways; its adapter is attached later in getPhotos.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photo_recyclerview.setLayoutManager(layoutManager);

        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.store_info));
        mActivity.setBack(true);
    }

    private void findView() {
        tv_name = v.findViewById(R.id.tv_name);
        tv_evaluation = v.findViewById(R.id.tv_evaluation);
        tv_address = v.findViewById(R.id.tv_address);
        tv_weekday = v.findViewById(R.id.tv_weekday);
        tv_telephone = v.findViewById(R.id.tv_telephone);
        listView = v.findViewById(R.id.listView);
        weekday_listview = v.findViewById(R.id.weekday_listview);
        photo_recyclerview = v.findViewById(R.id.photo_recyclerview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a network connection neither request is made and only a toast is shown.
        if (DataManager.getInstance().isNetworkAvailable()) {
            if (getArguments() != null)
                Places.detail(getArguments().getString("placeID"), response -> {
                    PlacesDetailRes placesDetailRes = new Gson().fromJson(response, PlacesDetailRes.class);
                    // Nothing is filled in when the reply has no result or the fragment no longer
                    // has a context, since getString and the adapters need one.
                    if (placesDetailRes.result != null)
                        if (getContext() != null) {
                            reViews = new ArrayList<>();
                            // With no reviews the adapter still gets an empty list.
                            if (placesDetailRes.result.reviews != null) Collections.addAll(reViews, placesDetailRes.result.reviews);
                            reViewAdapter = new ReViewAdapter(mActivity, reViews);
                            listView.setAdapter(reViewAdapter);

                            if (placesDetailRes.result.name != null) tv_name.setText(placesDetailRes.result.name);
                            // A rating of 0.0 is treated as no rating, and the text keeps its
                            // layout value.
                            if (placesDetailRes.result.rating != 0.0) tv_evaluation.setText(String.valueOf(placesDetailRes.result.rating));
                            tv_address.setText(placesDetailRes.result.formatted_address);
                            if (placesDetailRes.result.opening_hours != null) {
                                weekdays = new ArrayList<>();

                                Weekday_data.week = getString(R.string.Monday_Long);
                                // indexOf finds the first colon, the one after the day name, and
                                // +2 skips it and the following space, so "Monday: 9:00 AM - 5:00
                                // PM" becomes "9:00 AM - 5:00 PM" and the colons inside the times
                                // stay. This and the six blocks below read weekday_text[0] to [6]
                                // as Monday through Sunday.
                                Weekday_data.period = placesDetailRes.result.opening_hours.weekday_text[0].substring(placesDetailRes.result.opening_hours.weekday_text[0].indexOf(":") + 2, placesDetailRes.result.opening_hours.weekday_text[0].length());
                                weekdays.add(Weekday_data);
                                Weekday_data = new Weekday();
                                Weekday_data.week = getString(R.string.Tuesday_Long);
                                Weekday_data.period = placesDetailRes.result.opening_hours.weekday_text[1].substring(placesDetailRes.result.opening_hours.weekday_text[1].indexOf(":") + 2, placesDetailRes.result.opening_hours.weekday_text[1].length());
                                weekdays.add(Weekday_data);
                                Weekday_data = new Weekday();
                                Weekday_data.week = getString(R.string.Wednesday_Long);
                                Weekday_data.period = placesDetailRes.result.opening_hours.weekday_text[2].substring(placesDetailRes.result.opening_hours.weekday_text[2].indexOf(":") + 2, placesDetailRes.result.opening_hours.weekday_text[2].length());
                                weekdays.add(Weekday_data);
                                Weekday_data = new Weekday();
                                Weekday_data.week = getString(R.string.Thursday_Long);
                                Weekday_data.period = placesDetailRes.result.opening_hours.weekday_text[3].substring(placesDetailRes.result.opening_hours.weekday_text[3].indexOf(":") + 2, placesDetailRes.result.opening_hours.weekday_text[3].length());
                                weekdays.add(Weekday_data);
                                Weekday_data = new Weekday();
                                Weekday_data.week = getString(R.string.Friday_Long);
                                Weekday_data.period = placesDetailRes.result.opening_hours.weekday_text[4].substring(placesDetailRes.result.opening_hours.weekday_text[4].indexOf(":") + 2, placesDetailRes.result.opening_hours.weekday_text[4].length());
                                weekdays.add(Weekday_data);
                                Weekday_data = new Weekday();
                                Weekday_data.week = getString(R.string.Saturday_Long);
                                Weekday_data.period = placesDetailRes.result.opening_hours.weekday_text[5].substring(placesDetailRes.result.opening_hours.weekday_text[5].indexOf(":") + 2, placesDetailRes.result.opening_hours.weekday_text[5].length());
                                weekdays.add(Weekday_data);
                                Weekday_data = new Weekday();
                                Weekday_data.week = getString(R.string.Sunday_Long);
                                Weekday_data.period = placesDetailRes.result.opening_hours.weekday_text[6].substring(placesDetailRes.result.opening_hours.weekday_text[6].indexOf(":") + 2, placesDetailRes.result.opening_hours.weekday_text[6].length());
                                weekdays.add(Weekday_data);

                                // The table is filled here, but tv_weekday's click handler decides
                                // whether it is visible.
                                weekdayAdapter = new WeekdayAdapter(mActivity, weekdays);
                                weekday_listview.setAdapter(weekdayAdapter);
                            }
                            // Picks one of three labels: hours unknown, open now, or closed now.
                            if (placesDetailRes.result.opening_hours == null) {
                                tv_weekday.setText(getString(R.string.store_open_time_not_available));
                            }
                            else if (placesDetailRes.result.opening_hours.open_now) {
                                tv_weekday.setText(getString(R.string.store_open_view_time));
                            }
                            else {
                                tv_weekday.setText(getString(R.string.store_rest_view_time));
                            }
                            // The handler is attached even without hours but then does nothing.
                            // The first tap shows the short open or closed label and the table;
                            // the next restores the "view time" label and hides the table.
                            tv_weekday.setOnClickListener(view -> {
                                if (placesDetailRes.result.opening_hours != null) {
                                    if (isClick) {
                                        if (placesDetailRes.result.opening_hours.open_now) {
                                            tv_weekday.setText(getString(R.string.store_open_view_time));
                                        } else {
                                            tv_weekday.setText(getString(R.string.store_rest_view_time));
                                        }
                                        weekday_listview.setVisibility(View.GONE);
                                    } else {
                                        if (placesDetailRes.result.opening_hours.open_now) {
                                            tv_weekday.setText(getString(R.string.store_open));
                                        } else {
                                            tv_weekday.setText(getString(R.string.store_rest));
                                        }
                                        weekday_listview.setVisibility(View.VISIBLE);
                                    }
                                    isClick = !isClick;
                                }
                            });
                            // The placeholder text set here is the one the dial handler below
                            // checks for.
                            if (placesDetailRes.result.formatted_phone_number != null) {
                                tv_telephone.setText(placesDetailRes.result.formatted_phone_number);
                            }
                            else {
                                tv_telephone.setText(getString(R.string.not_available_yet));
                            }
                            tv_address.setOnClickListener(view -> {
                                // If Method.hasLocationPermission returns false, the map is not
                                // opened.
                                if (!Method.hasLocationPermission(mActivity, view)) return;

                                changeToDetailMapActivity(placesDetailRes);
                            });
                            tv_telephone.setOnClickListener(view -> {
                                // Compares against the placeholder text so it is never passed to
                                // the dialer.
                                if (!tv_telephone.getText().toString().contains(getString(R.string.not_available_yet))) {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                // ACTION_DIAL opens the dialer with the number filled in; the user
                                // still places the call.
                                intent.setData(Uri.parse("tel:" + tv_telephone.getText().toString()));
                                mActivity.startActivity(intent);
                                }
                            });
                        }
                });
            // Runs after the details request is issued, whether or not its reply has arrived.
            getPhotos();
        }
        else Toast.makeText(mActivity, getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * The empty list and adapter are attached first so that bitmaps can be appended as they come
     * in. The Places SDK is initialized with the API key only if it is not already, and the place
     * request asks only for photo metadata. Each photo is then fetched separately, so photos
     * appear in the order their fetches finish.
     */
    private void getPhotos() {
        photoArray = new ArrayList<>();
        cueEvaluationPhotoRecyclerAdapter = new CueEvaluationPhotoRecyclerAdapter(photoArray);
        photo_recyclerview.setAdapter(cueEvaluationPhotoRecyclerAdapter);

        // Initialize the SDK
        if (!com.google.android.libraries.places.api.Places.isInitialized())
            com.google.android.libraries.places.api.Places.initialize(mActivity.getApplicationContext(), getString(R.string.GOOGLE_API_KEY));

        //Create a new Places client instance.
        PlacesClient placesClient = com.google.android.libraries.places.api.Places.createClient(mActivity);

        // Specify the fields to return.
        // Construct a request object, passing the place ID and fields array.
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(getArguments().getString("placeID", ""), Arrays.asList(Place.Field.PHOTO_METADATAS));

        // Add a listener to handle the response.
        placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
            Place place = response.getPlace();

            // Get the Photo metadata.
            final List<PhotoMetadata> metada = place.getPhotoMetadatas();
            // With no photo metadata nothing is fetched and the strip keeps its current
            // visibility.
            if (metada == null) {
                return; // Return early if no photos
            }

            for (PhotoMetadata photoMetadata : metada) {
                // Caps each bitmap at 500 by 300 pixels.
                FetchPhotoRequest photoRequest = FetchPhotoRequest.builder(photoMetadata).setMaxWidth(500).setMaxHeight(300).build();

                placesClient.fetchPhoto(photoRequest).addOnSuccessListener((fetchPhotoResponse) -> {
                    Bitmap bitmap = fetchPhotoResponse.getBitmap();
                    // Any successful fetch shows the strip and appends its bitmap to the list the
                    // adapter holds.
                    photo_recyclerview.setVisibility(View.VISIBLE);
                    photoArray.add(bitmap);
                    cueEvaluationPhotoRecyclerAdapter.notifyDataSetChanged();
                }).addOnFailureListener((exception) -> {
                    // A failure for any one photo hides the whole strip; a later success shows it
                    // again.
                    photo_recyclerview.setVisibility(View.GONE);
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        int statusCode = apiException.getStatusCode();
                        // Only ApiException failures are logged, with their status code; other
                        // failures are not logged.
                        Method.logE("Place", "Not found: " + exception.getMessage() + " Code: " + statusCode);
                    }
                });
            }
        });
    }

    /**
     * Bundles the name, address and coordinates from the details reply along with an empty "mode".
     * The category comes from the fragment arguments and defaults to 4 when absent. The activity
     * is started through mActivity with request code 99, so its result goes to the activity rather
     * than this fragment.
     */
    private void changeToDetailMapActivity(PlacesDetailRes placesDetailRes) {
        Intent intent = new Intent(getContext(), DetailMapActivity.class);
        //0x00020000
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "");
        bundle.putString("name", placesDetailRes.result.name);
        bundle.putString("address", placesDetailRes.result.formatted_address);
        bundle.putDouble("lat", placesDetailRes.result.geometry.location.lat);
        bundle.putDouble("lng", placesDetailRes.result.geometry.location.lng);
        bundle.putInt("category", getArguments().getInt("category", 4));
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 99);
    }
}
