/*
 * Lets the user move people between two lists for the pocket given by the "pocketID" argument: an
 * upper list of members and a lower, searchable list of friends. onActivityCreated() sends a
 * PocketMemberReq through DataManager. update() then sorts a successful response by state, sending
 * state 4 to the lower list and every other state to the upper one, and builds both adapters on
 * the UI thread. Each adapter's callback moves the entry at a position to the other list and sets
 * its state to 4 or 3, the same rule update() sorts by. The search box filters only the lower
 * list.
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

import com.RenreTia.Ride.Adapter.FirendCue.PocketMemberAdapter;
import com.RenreTia.Ride.Adapter.FirendCue.PocketMemberAdapter2;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketMember.PocketMemberRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

/**
 * Pocket
 */
public class PocketMemberFragment extends ObserverFragment {

    private View rootView;

    private ListView listView, listView2;
    private EditText ed_search;
    private ImageView img_delete;

    /**
     * Null when the fragment has no arguments; passed as-is to the request and to both adapters.
     */
    private String pocketID;

    //Pocket Member
    private PocketMemberAdapter pocketMemberAdapter;
    private PocketMemberAdapter2 pocketMemberAdapter2;
    /**
     * Upper list: every entry with a state other than 4.
     */
    private ArrayList<PocketMemberRes.Result> members = new ArrayList<>();
    /**
     * Lower list: entries with state 4. This is the only list the search box filters.
     */
    private ArrayList<PocketMemberRes.Result> friends = new ArrayList<>();   //option

    public PocketMemberFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trip_member, container, false);

        if(getArguments() != null) {
            pocketID = getArguments().getString("pocketID");  //For Load Pocket Member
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
            // Clearing the text fires the TextWatcher, which hides this icon and, once the
            // adapters exist, refilters the lower list with an empty string.
            ed_search.setText("");
        });

    }

    /**
     * Builds new adapters over the shared members and friends lists on every successful response,
     * replacing the earlier adapters and their callbacks.
     */
    private void initList() {

        //Pocket Member(上方)
        pocketMemberAdapter = new PocketMemberAdapter(mActivity, members, pocketID);
        listView.setAdapter(pocketMemberAdapter);

        //Pocket Member(下方)
        pocketMemberAdapter2 = new PocketMemberAdapter2(mActivity, friends, pocketID);
        listView2.setAdapter(pocketMemberAdapter2);

        pocketMemberAdapter.setAdapterListener(position -> {  //上方的成員必定選中狀態
            // State 4 puts the entry in the lower list under update()'s rule.
            members.get(position).state = 4;
            pocketMemberAdapter2.comparisonAdd(members.get(position));
            // Removed only after comparisonAdd() has taken the entry; removing first would shift
            // the next entry into this position.
            members.remove(position);
            pocketMemberAdapter.notifyDataSetChanged();
            // Refilters the lower list with the current search text after the added entry.
            pocketMemberAdapter2.filter(ed_search.getText().toString());
        });

        pocketMemberAdapter2.setAdapterListener(position -> {  //判斷下方的成員是否為選中狀態
            // State 3 is not 4, so update() would place this entry in the upper list.
            friends.get(position).state = 3;
            members.add(friends.get(position));
            pocketMemberAdapter2.comparisonRemove(friends.get(position));
            friends.remove(position);
            pocketMemberAdapter.notifyDataSetChanged();
            pocketMemberAdapter2.filter(ed_search.getText().toString());
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request goes out before the TextWatcher is attached, but the adapters are only built
        // in initList() when the response arrives. Typing before that skips the filter.
        doPocketMember();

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
                if (pocketMemberAdapter2 != null) {
                    // Lowercased with the default locale before filtering.
                    pocketMemberAdapter2.filter(ed_search.getText().toString().toLowerCase(Locale.getDefault()));
                }
            }
        });
    }

    private void doPocketMember() {
        PocketMemberReq req = new PocketMemberReq();
        // Nothing is returned here; the result arrives later in update().
        req.pocketID = pocketID;
        DataManager.getInstance().updatePocketMemberData(req);
    }

    @Override
    public void update(Observable o, Object arg) {
        if(arg instanceof PocketMemberRes){
            PocketMemberRes res = (PocketMemberRes)arg;
            // A non-zero status leaves both lists and adapters untouched.
            if(res.status == 0) {

                //歸類friend與member
                friends.clear();
                members.clear();
                for(PocketMemberRes.Result model : res.results){
                    // For example, results with states 4, 3 and 4 put the first and third in
                    // friends and the second in members.
                    if(model.state == 4){
                        // Both lists are cleared before the results are sorted into them.
                        friends.add(model);
                    }else{
                        members.add(model);
                    }
                }

                // Adapter creation and notification run on the UI thread; the lists were already
                // refilled before this runs.
                mActivity.runOnUiThread(() -> {
                    initList();
                    pocketMemberAdapter.notifyDataSetChanged();
                    pocketMemberAdapter2.notifyDataSetChanged();
                });
            }

        }
    }
}
