/*
 * Lets the user pick a place near a given coordinate and hands the choice back to the host
 * activity through OnDataPass. The list is filled either by a nearby search for a type chosen in a
 * two-level category dialog, or by a text search that runs 1.5 seconds after the last edit of the
 * address box. Both searches parse the reply with Gson, replace cuePlaceListArray, record mode and
 * nextPageToken, and compute each place's distance from latLng. onRefresh reruns the current
 * search and onLoadMore appends the next page using the token. The window's soft input mode is
 * ADJUST_NOTHING while the list is set up and is set back to ADJUST_RESIZE on stop and destroy.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.Adapter.FirendCue.CuePlaceCategoryTypeListAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.CuePlaceListAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.CuePlaceTypeListAdapter;
import com.RenreTia.Ride.DataType.GoogleAPI.Places.PlacesSearchRes;
import com.RenreTia.Ride.Fragment.BaseFragment;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.GoogleAPI.Places;
import com.RenreTia.Ride.Tools.listView.XListView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CuePlaceListFragment extends BaseFragment implements XListView.IXListViewListener {

    /**
     * Host activity used as the callback target; it stays null when the activity does not
     * implement OnDataPass, because the failed cast is caught in onCreate.
     */
    private OnDataPass dataPasser;
    private View v;
    private LinearLayout ll_listNotFound;
    private EditText ed_address;
    private ImageView img_delete, img_type;
    private XListView place_list;
    private CuePlaceListAdapter cuePlaceListAdapter;
    private ArrayList<PlacesSearchRes.Result> cuePlaceListArray = new ArrayList<>();
    /**
     * type holds the Places type key last chosen in the dialog; nextPageToken is the token for the
     * following page, null or empty when no page is left.
     */
    private String type, nextPageToken;
    private int mode = 0;//0: Nearby Search, 1: Text Search
    /**
     * Search origin as {latitude, longitude}, read from the lat and lng arguments; it is the
     * nearby-search centre and the start point of every distance.
     */
    private double[] latLng = new double[2];
    private View moreView;
    /**
     * Size of the list just before a page is appended, so that page's places start at this index.
     */
    private int dataSize = 0;

    private Handler handler = new Handler();
    /**
     * Pending text search; afterTextChanged cancels it and posts a new one, so only an edit
     * followed by 1.5 seconds of quiet starts a search.
     */
    private Runnable workRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dataPasser = (OnDataPass) mActivity;
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_cue_place_list, container, false);

        setActionBar();
        findView();
        initList();
        setListen();

        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.place_classification));
        mActivity.setBack(true);
        mActivity.setButton(2, R.drawable.ic_type)
                .setOnClickListener(v -> showTypeDialog());
    }

    private void showTypeDialog() {
        AlertDialog dialog = DialogManager.getInstance().createDialog(mActivity);//弹出下拉清单
        View contentView = View.inflate(mActivity, R.layout.place_list_dialog, null);//取得List layout
        dialog.setContentView(contentView);
        ListView categoryList = contentView.findViewById(R.id.categoryType_list);
        ListView typeList = contentView.findViewById(R.id.type_list);

        // Held in a one-element array because lambdas can capture only effectively final locals;
        // the category listener writes it and the type listener reads it.
        int[] categoryID = new int[]{0};//取得被点选的类型
        String[] categoryTitleArray = getResources().getStringArray(R.array.location_type_option_list);//取得类型标题

        String[][] typeTitleArray = new String[][]
                {
                        getResources().getStringArray(R.array.location_food_type_option_list),
                        getResources().getStringArray(R.array.location_leisure_type_option_list),
                        getResources().getStringArray(R.array.location_store_type_option_list),
                        getResources().getStringArray(R.array.location_other_type_option_list)
                };//取得类型下的集合标题

        //类型下的集合种类(API显现用文字定义)
        String[][] typeKeyArray = new String[][]
                {
                        new String[]{"restaurant", "meal_takeaway", "cafe", "bakery", "bar"},
                        new String[]{"art_gallery", "department_store", "gym", "museum", "spa"
                                , "movie_theater", "library", "beauty_salon", "park"},
                        new String[]{"store", "clothing_store", "pharmacy", "shoe_store",
                                "book_store", "electronics_store", "furniture_store",
                                "jewelry_store", "bicycle_store"},
                        new String[]{"bank", "lodging", "parking"}
                };

        ArrayList<String> categoryList_array = new ArrayList<>();
        ArrayList<String> typeList_array = new ArrayList<>();
        Collections.addAll(categoryList_array, categoryTitleArray);
        CuePlaceCategoryTypeListAdapter categoryAdapter = new CuePlaceCategoryTypeListAdapter(dialog.getContext(), categoryList_array);
        categoryList.setAdapter(categoryAdapter);
        // The type list starts with the entries of category 0, matching categoryID's initial
        // value.
        Collections.addAll(typeList_array, typeTitleArray[categoryID[0]]);
        CuePlaceTypeListAdapter typeAdapter = new CuePlaceTypeListAdapter(dialog.getContext(), typeList_array);
        typeList.setAdapter(typeAdapter);

        //大类点击事件
        categoryList.setOnItemClickListener((adapterView, view, categoryPosition, l) -> {
            // Switching category refills the same typeList_array, so the existing adapter only
            // needs a notify, and the list is scrolled back to the top.
            categoryID[0] = categoryPosition;
            typeList_array.clear();
            Collections.addAll(typeList_array, typeTitleArray[categoryID[0]]);
            typeAdapter.notifyDataSetChanged();
            typeList.setSelection(0);
        });

        //类型点击事件
        typeList.setOnItemClickListener((adapterView, view, typePosition, l) -> {
            dialog.cancel();
            // Each row of typeKeyArray pairs by index with the string-array resource in the same
            // row of typeTitleArray, so those resources must keep the same order and no more
            // entries than the keys; for example category 0 and position 2 give "cafe". The title
            // is then set to the chosen type's label.
            type = typeKeyArray[categoryID[0]][typePosition];
            showNearbySearch();
            mActivity.setTitle(typeTitleArray[categoryID[0]][typePosition], false);
        });
    }

    private void findView() {
        ll_listNotFound = v.findViewById(R.id.ll_listNotFound);
        ed_address = v.findViewById(R.id.ed_address);
        img_type = v.findViewById(R.id.img_type);
        img_delete = v.findViewById(R.id.img_delete);
        place_list = v.findViewById(R.id.place_list);
    }

    private void initList() {
        cuePlaceListAdapter = new CuePlaceListAdapter(mActivity, cuePlaceListArray);
        place_list.setSelector(R.drawable.list_item_selector);
        place_list.setAdapter(cuePlaceListAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Turns on pull-to-load so onLoadMore is called, with this fragment as the listener for
        // both refresh and load-more.
        place_list.setPullLoadEnable(true);
        place_list.setXListViewListener(this);

        moreView = View.inflate(mActivity, R.layout.list_more_view, null);
        place_list.addFooterView(moreView);

        // Keeps the window from resizing when the keyboard opens over the list.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        if (getArguments() != null) {
            // Without arguments the origin stays at 0, 0.
            latLng[0] = getArguments().getDouble("lat");
            latLng[1] = getArguments().getDouble("lng");
        }

        //搜寻地址关键字监听
        ed_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(workRunnable);

                if (s.toString().length() > 0) img_delete.setVisibility(View.VISIBLE);
                else img_delete.setVisibility(View.GONE);

                workRunnable = () -> {
                    // The text is checked again when the runnable fires, so clearing the box
                    // reschedules a runnable that finds no text and leaves the old results in
                    // place.
                    if (s.toString().length() > 0) {
                        mActivity.setTitle(getString(R.string.location_search_title), false);
                        showTextSearch(s.toString());
                    }
                };
                handler.postDelayed(workRunnable, 1500);
            }
        });
    }

    private void setListen() {
        //更改类型图示
        img_type.setOnClickListener(v -> showTypeDialog());

        //删除输入文字关键字
        img_delete.setOnClickListener(v -> ed_address.setText(""));

        //列表项被点击事件
        place_list.setOnItemClickListener((adapterView, view, position, l) -> {

            // Position 0 is not a place row, so positions are shifted by one against
            // cuePlaceListArray.
            if (position <= 0) return;
            // Rounds the rating to one decimal, for example 4.26 becomes "4.3", before parsing it
            // back; Locale.ROOT keeps the decimal point so the parse works in any locale.
            DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
            // Nearby results are passed with vicinity and text results with formatted_address,
            // chosen by the mode of the search that built the list.
            dataPasser.onPlaceDataPass(mode == 0 ? cuePlaceListArray.get(position - 1).vicinity : cuePlaceListArray.get(position - 1).formatted_address
                    , new LatLng(cuePlaceListArray.get(position - 1).geometry.location.lat, cuePlaceListArray.get(position - 1).geometry.location.lng)
                    , cuePlaceListArray.get(position - 1).place_id
                    , cuePlaceListArray.get(position - 1).name
                    , Double.valueOf(decimalFormat.format(cuePlaceListArray.get(position - 1).rating))
                    , cuePlaceListArray.get(position - 1).user_ratings_total);
        });
    }

    //附近地点查询
    private void showNearbySearch() {
        // Searches within radius 3000 of the origin for the chosen type; the callback receives the
        // raw reply body.
        Places.nearbySearch(latLng[0], latLng[1], 3000, type, res -> {
            PlacesSearchRes placesSearchRes = new Gson().fromJson(res, PlacesSearchRes.class);
            // The res check comes first in the condition, so results is read only for a non-empty
            // body. An empty or zero-result reply shows the not-found view, clears the list and
            // empties nextPageToken so load-more stops.
            if (!res.equals("") && placesSearchRes.results.length > 0) {
                onLoad();
                ll_listNotFound.setVisibility(View.GONE);
                mode = 0;

                cuePlaceListArray.clear();
                Collections.addAll(cuePlaceListArray, placesSearchRes.results);
                nextPageToken = placesSearchRes.next_page_token;

                // distanceBetween writes the distance in meters into results[0]; the one array is
                // reused for every place, and each place is also tagged with the current mode.
                float results[] = new float[1];
                for (int i = 0; i < placesSearchRes.results.length; i++) {
                    cuePlaceListArray.get(i).mode = mode;
                    Location.distanceBetween(latLng[0], latLng[1]
                            , placesSearchRes.results[i].geometry.location.lat, placesSearchRes.results[i].geometry.location.lng
                            , results);
                    cuePlaceListArray.get(i).distance = results[0];
                }

                cuePlaceListAdapter.notifyDataSetChanged();
            } else {
                ll_listNotFound.setVisibility(View.VISIBLE);
                cuePlaceListArray.clear();
                nextPageToken = "";
                cuePlaceListAdapter.notifyDataSetChanged();
            }
        });
    }

    //依关键字搜寻地址
    private void showTextSearch(String place) {
        // Same handling as the nearby search, except that the list is marked as mode 1.
        Places.textSearch(place, res -> {
            PlacesSearchRes googlePlaceRes = new Gson().fromJson(res, PlacesSearchRes.class);
            if (!res.equals("") && googlePlaceRes.results.length > 0) {
                onLoad();
                ll_listNotFound.setVisibility(View.GONE);
                mode = 1;

                cuePlaceListArray.clear();
                Collections.addAll(cuePlaceListArray, googlePlaceRes.results);
                nextPageToken = googlePlaceRes.next_page_token;

                float results[] = new float[1];
                for (int i = 0; i < googlePlaceRes.results.length; i++) {
                    cuePlaceListArray.get(i).mode = mode;
                    Location.distanceBetween(latLng[0], latLng[1]
                            , googlePlaceRes.results[i].geometry.location.lat, googlePlaceRes.results[i].geometry.location.lng
                            , results);
                    cuePlaceListArray.get(i).distance = results[0];
                }

                cuePlaceListAdapter.notifyDataSetChanged();
            } else {
                ll_listNotFound.setVisibility(View.VISIBLE);
                cuePlaceListArray.clear();
                nextPageToken = "";
                cuePlaceListAdapter.notifyDataSetChanged();
            }
        });
    }

    //NextToken查询后续搜寻结果
    private void showNextPageSearch() {
        // Passes the current mode so the next page belongs to whichever kind of search built the
        // list.
        Places.nextPageSearch(mode, nextPageToken, res -> {
            PlacesSearchRes googlePlaceRes = new Gson().fromJson(res, PlacesSearchRes.class);
            if (!res.equals("") && googlePlaceRes.results.length > 0) {
                onLoad();
                // Example: with 20 places listed and a page of 20 arriving, dataSize is 20 and the
                // new places get indices 20 to 39. An empty reply leaves the list unchanged.
                dataSize = cuePlaceListArray.size();
                Collections.addAll(cuePlaceListArray, googlePlaceRes.results);
                nextPageToken = googlePlaceRes.next_page_token;

                float results[] = new float[1];
                for (int i = 0; i < googlePlaceRes.results.length; i++) {
                    cuePlaceListArray.get(dataSize + i).mode = mode;
                    Location.distanceBetween(latLng[0], latLng[1]
                            , googlePlaceRes.results[i].geometry.location.lat, googlePlaceRes.results[i].geometry.location.lng
                            , results);
                    cuePlaceListArray.get(dataSize + i).distance = results[0];
                }

                cuePlaceListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onLoad() {
        // Skips the indicator calls while place_list is not yet set.
        if (place_list != null) {
            place_list.stopRefresh();
            place_list.stopLoadMore();
        }
    }

    @Override
    public void onRefresh() {
        // Reruns only the search that built the current list, and only while its input is still
        // present; otherwise the refresh indicator is just stopped.
        if (mode == 0 && type != null && type.length() > 0) {
            showNearbySearch();
        } else if (mode == 1 && ed_address.getText().toString().length() > 0) {
            showTextSearch(ed_address.getText().toString());
        } else
            place_list.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        // Without a token no page is left; the "all loaded" toast appears only once a type or
        // search text has been given.
        if (nextPageToken != null && nextPageToken.length() > 0) {
            showNextPageSearch();
        } else {
            place_list.stopLoadMore();
            if ((type != null && type.length() > 0) || ed_address.getText().toString().length() > 0) {
                Toast.makeText(mActivity, getString(R.string.all_data_get), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    //返回选择地点的资料
    public interface OnDataPass {
        /**
         * rating arrives rounded to one decimal, and place is the vicinity or the formatted
         * address depending on the search mode.
         */
        void onPlaceDataPass(String place, LatLng latLng, String placeID, String displayName, double rating, int user_ratings_total);
    }
}
