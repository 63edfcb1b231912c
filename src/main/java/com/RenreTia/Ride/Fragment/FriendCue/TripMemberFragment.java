/*
 * Lets the user move people between two lists for the trip given by the "tripID" argument: members
 * above and a searchable list of friends below. onActivityCreated() sends a TripMemberReq through
 * DataManager. update() splits a successful response so that state 4 goes to the lower list and
 * any other state to the upper one, then builds both adapters on the UI thread. The adapter
 * callbacks move one entry across and set its state to 4 or 3, keeping it in line with that split,
 * then refilter the lower list with the search text.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.RenreTia.Ride.Adapter.FirendCue.TripMemberAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.TripMemberAdapter2;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberReq;
import com.RenreTia.Ride.DataType.FriendCue.TripMember.TripMemberRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

/**
 * Trip Friend
 */
public class TripMemberFragment extends ObserverFragment {

    private View rootView;

    private ListView listView, listView2;
    private EditText ed_search;
    private ImageView img_delete;

    /**
     * Null if the fragment was created without arguments; used for the request and for both
     * adapters.
     */
    private String tripID;

    //Trip Member
    private TripMemberAdapter tripMemberAdapter;
    private TripMemberAdapter2 tripMemberAdapter2;

    private ArrayList<TripMemberRes.Result> members = new ArrayList<>();
    /**
     * Holds only state-4 entries; this is the list the search box filters.
     */
    private ArrayList<TripMemberRes.Result> friends = new ArrayList<>();   //option

    public TripMemberFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trip_member, container, false);

        if(getArguments() != null) {
            tripID = getArguments().getString("tripID");  //For Load Trip Member
        }

        //Action Bar
        setActionBar();

        //find View
        findView();

        //SetListen
        setListen();

        return rootView;
    }

    //Action Bar塞入內容
    private void setActionBar() {
        mActivity.setTitle(getString(R.string.invite_friend));
        mActivity.setBack(true);
    }

    //find View
    private void findView() {
        listView = rootView.findViewById(R.id.listView);
        listView2 = rootView.findViewById(R.id.listView2);

        ed_search = rootView.findViewById(R.id.ed_search);
        img_delete = rootView.findViewById(R.id.img_delete);
    }

    //SetListen
    private void setListen(){

        img_delete.setOnClickListener(v -> {  //刪除搜尋欄
            // Triggers the TextWatcher below, which hides the icon and refilters with an empty
            // string if the lower adapter exists.
            ed_search.setText("");
        });

    }

    /**
     * Called on each successful response, so every call makes new adapters and callbacks over the
     * same members and friends lists.
     */
    private void initList() {

        //Trip Member(上方)
        tripMemberAdapter = new TripMemberAdapter(mActivity, members, tripID);
        listView.setAdapter(tripMemberAdapter);

        //Trip Member(下方)
        tripMemberAdapter2 = new TripMemberAdapter2(mActivity, friends, tripID);
        listView2.setAdapter(tripMemberAdapter2);

        tripMemberAdapter.setAdapterListener(position -> {  //上方的成員必定顯示選中狀態
            // Marked 4 so that, by update()'s rule, the entry belongs in the lower list.
            members.get(position).state = 4;
            tripMemberAdapter2.comparisonAdd(members.get(position));
            // Must follow the two calls above; removing earlier would make position point at the
            // next entry.
            members.remove(position);
            tripMemberAdapter.notifyDataSetChanged();
            tripMemberAdapter2.filter(ed_search.getText().toString());
        });

        tripMemberAdapter2.setAdapterListener(position -> {  //判斷下方陣列狀態
            // Any state other than 4 sorts into the upper list, so 3 keeps the entry there.
            friends.get(position).state = 3;
            members.add(friends.get(position));
            tripMemberAdapter2.comparisonRemove(friends.get(position));
            friends.remove(position);
            tripMemberAdapter.notifyDataSetChanged();
            tripMemberAdapter2.filter(ed_search.getText().toString());
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sent before the TextWatcher is attached. Until the response builds tripMemberAdapter2 in
        // initList(), the watcher skips filtering.
        doTripMember();

        //EditText搜尋
        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                img_delete.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);  //刪除搜尋欄
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //listView2 Filter
                if(tripMemberAdapter2 != null) {
                    // Filters on the text lowercased with the default locale.
                    tripMemberAdapter2.filter(ed_search.getText().toString().toLowerCase(Locale.getDefault()));
                }
            }
        });
    }

    private void doTripMember() {
        TripMemberReq req = new TripMemberReq();
        req.tripID = tripID;
        // The response is handled in update(), not returned here.
        DataManager.getInstance().updateTripMemberData(req);
    }

    @Override
    public void update(Observable o, Object arg) {
        if(arg instanceof TripMemberRes){
            TripMemberRes res = (TripMemberRes)arg;
            // Other statuses are ignored, leaving the current lists on screen.
            if(res.status == 0) {

                //歸類friend與member
                members.clear();
                friends.clear();
                for(TripMemberRes.Result model : res.results){
                    // For example, states 3, 4 and 4 give one member and two friends.
                    if(model.state == 4){
                        // The lists are cleared before sorting, so a repeated successful response
                        // replaces the earlier entries.
                        friends.add(model);
                    }else{
                        members.add(model);
                    }
                }

                // initList() replaces the adapters and listeners, so the notify calls act on the
                // fresh adapters.
                mActivity.runOnUiThread(() -> {
                    initList();
                    tripMemberAdapter.notifyDataSetChanged();
                    tripMemberAdapter2.notifyDataSetChanged();
                });
            }

        }
    }
}
