/*
 * Shows a paged list of friend cues filtered by a visibility mode and a category, and starts the
 * flow to post a new cue at a picked place. Requests go out through doCueList to the DataManager
 * singleton, and results arrive in update, which merges them into cueListArray and refreshes the
 * adapter on the UI thread. The fields mSkip, isAddPost, SeeTopFlag, isRefresh, isCuePost and
 * isVisibleToUser are shared flags. Click handlers, lifecycle callbacks and list listeners set
 * them just before calling doCueList, and update reads them again when the reply arrives. The host
 * activity's toolbar buttons are rebound each time the fragment becomes visible.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Activity.CueSaveMapActivity;
import com.RenreTia.Ride.Activity.PocketListActivity;
import com.RenreTia.Ride.Adapter.FirendCue.CueListAdapter;
import com.RenreTia.Ride.DataType.FriendCue.CueHide.CueHideRes;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListReq;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListRes;
import com.RenreTia.Ride.DataType.FriendCue.DeleteCue.DeleteCueRes;
import com.RenreTia.Ride.DataType.FriendCue.LikeCue.LikeCueRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.ControlBarManager;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.XListView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.libraries.places.api.model.Place;
import com.rtchagas.pingplacepicker.PingPlacePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Observable;

/**
 * Registered as the list's XListViewListener in onActivityCreated, so it receives onRefresh and
 * onLoadMore; both end in doCueList.
 */
public class FriendCueModeFragment extends ObserverFragment implements XListView.IXListViewListener {
    private View v;
    private LinearLayout ll_post;
    private TextView tv_all,tv_viewpoint,tv_restaurant,tv_activity,tv_traffic,tv_restrict;
    private XListView listView;

    /**
     * Backing list shared with the adapter built in ListCreate; it is only cleared or appended in
     * place, so the adapter keeps referring to the same list.
     */
    private ArrayList<CueListRes.Result> cueListArray = new ArrayList<>();
    private CueListAdapter cueListAdapter;

    /**
     * Selected category filter: 0 all, 1 viewpoint, 2 restaurant, 3 activity, 4 traffic, as set in
     * mOnClick. It is sent with each request and compared against each response.
     */
    private int category = 0;
    /**
     * Zero means the next accepted response replaces the list; nonzero means it is a later page
     * anchored on the last cue's ID. onLoadMore sets it to the list size, and every other path
     * resets it to 0.
     */
    private int mSkip = 0;
    /**
     * Visibility mode taken from the list position in showDialog: 0 public, 1 friends, 2 private.
     * It also drives the toolbar label and icon.
     */
    private int mode;
    /**
     * When set, the next accepted list response scrolls back to the first row and then clears the
     * flag.
     */
    private boolean SeeTopFlag = false;
    /**
     * Set once the post screen is launched from a picked place. onStart then reloads if the
     * fragment is visible, and setUserVisibleHint resets category to 0.
     */
    private boolean isCuePost = false;
    /**
     * True resets every cue's photoPosition to 0 on the next response. False lets doCueList
     * request the whole current length, so the list keeps its size and photo positions are kept.
     */
    private boolean isAddPost = true;
    private boolean isVisibleToUser = false;
    /**
     * Gates the reload in setUserVisibleHint. It is set false before opening the place picker or
     * the pocket list, and set back to true after each visible pass.
     */
    private boolean isRefresh = true;

    /**
     * Category tab handler: it picks the category from the tapped view, restyles the tabs, then
     * requests the first page and scrolls to the top when it arrives. An unmatched id leaves
     * category unchanged but still reloads.
     */
    private View.OnClickListener mOnClick = (view) -> {
        switch (view.getId()){
            case R.id.tv_all:
                category = 0;
                break;
            case R.id.tv_viewpoint:
                category = 1;
                break;
            case R.id.tv_restaurant:
                category=2;
                break;
            case R.id.tv_activity:
                category=3;
                break;
            case R.id.tv_traffic:
                category=4;
                break;
        }
        setCategory();
        mSkip=0;
        SeeTopFlag=true;
        isAddPost=true;
        doCueList();
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful place pick goes on; other request codes or a cancelled picker do
        // nothing here.
        if (requestCode == Reference.REQUEST_GET_PLACE && resultCode == Activity.RESULT_OK) {
            Place place = PingPlacePicker.getPlace(data);
            if (place != null) {
                Intent intent = new Intent(mActivity, BNContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("FragmentType", BNFragmentEnum.FriendCuePostFragment);
                bundle.putString("address", place.getAddress());
                // A missing name, or one containing a degree sign, apostrophe or double quote, is
                // replaced by the address.
                if (place.getName() == null || place.getName().contains("°") || place.getName().contains("'") || place.getName().contains("\""))
                    bundle.putString("name", place.getAddress());
                else
                    bundle.putString("name", place.getName());
                bundle.putString("placeID", place.getId());
                // Missing coordinates or rating are sent as 0 instead of being left out, so these
                // keys are always present in the bundle.
                bundle.putDouble("lat", place.getLatLng() == null ? 0 : place.getLatLng().latitude);
                bundle.putDouble("lng", place.getLatLng() == null ? 0 : place.getLatLng().longitude);
                bundle.putFloat("rating", place.getRating() == null ? 0 : place.getRating().floatValue());
                bundle.putInt("category",category);
                intent.putExtra("Bundle", bundle);
                startActivity(intent);
                // Clearing isVisibleToUser keeps onStart from reloading until setUserVisibleHint
                // reports the fragment visible again. isCuePost stays set, so that visible pass
                // resets category to 0.
                isCuePost=true;
                isVisibleToUser=false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_friend_cue_mode, container, false);
        findView();
        return v;
    }

    /**
     * Finds only the tabs and the post button. The list view is found later in onActivityCreated,
     * and tv_restrict comes from the host toolbar.
     */
    private void findView(){
        tv_all = v.findViewById(R.id.tv_all);
        tv_viewpoint = v.findViewById(R.id.tv_viewpoint);
        tv_restaurant = v.findViewById(R.id.tv_restaurant);
        tv_activity = v.findViewById(R.id.tv_activity);
        tv_traffic = v.findViewById(R.id.tv_traffic);
        ll_post = v.findViewById(R.id.ll_post);
    }

    /**
     * Called once from onActivityCreated, after findView has run in onCreateView.
     */
    private void setListen(){
        tv_all.setOnClickListener(mOnClick);
        tv_viewpoint.setOnClickListener(mOnClick);
        tv_restaurant.setOnClickListener(mOnClick);
        tv_activity.setOnClickListener(mOnClick);
        tv_traffic.setOnClickListener(mOnClick);
        ll_post.setOnClickListener((view) -> {
            // Stops here when Method.hasLocationPermission reports no location permission.
            if (!Method.hasLocationPermission(mActivity, view))
                return;

            if (DataManager.getInstance().isNetworkAvailable()) {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    PingPlacePicker.IntentBuilder builder = new PingPlacePicker.IntentBuilder();
                    builder.setAndroidApiKey("YOUR_GOOGLE_MAPS_API_KEY")
                            .setMapsApiKey("YOUR_GOOGLE_MAPS_API_KEY");
                    try {
                        // Cleared before the picker opens, so the visibility callback on return
                        // skips its reload; the picked place is handled in onActivityResult.
                        isRefresh = false;
                        startActivityForResult(builder.build(mActivity), Reference.REQUEST_GET_PLACE);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                }
            } else
                Toast.makeText(getContext(), getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Gives all five tabs the outlined style, then gives only the current category's tab its own
     * filled background and white text. The null checks let it run before the views exist, for
     * example from setUserVisibleHint.
     */
    private void setCategory(){
        BNActivity activity = BNActivity.getActivity();
        if(tv_all!=null){
            tv_all.setBackgroundResource(R.drawable.btn_rectangle_blue);
            tv_all.setTextColor(activity.getResources().getColor(R.color.transport_blue));
        }
        if(tv_viewpoint!=null){
            tv_viewpoint.setBackgroundResource(R.drawable.btn_rectangle_blue);
            tv_viewpoint.setTextColor(activity.getResources().getColor(R.color.transport_blue));
        }
        if(tv_restaurant!=null){
            tv_restaurant.setBackgroundResource(R.drawable.btn_rectangle_blue);
            tv_restaurant.setTextColor(activity.getResources().getColor(R.color.transport_blue));
        }
        if(tv_activity!=null){
            tv_activity.setBackgroundResource(R.drawable.btn_rectangle_blue);
            tv_activity.setTextColor(activity.getResources().getColor(R.color.transport_blue));
        }
        if(tv_traffic!=null){
            tv_traffic.setBackgroundResource(R.drawable.btn_rectangle_blue);
            tv_traffic.setTextColor(activity.getResources().getColor(R.color.transport_blue));
        }

        // A category outside 0 to 4 leaves every tab outlined.
        switch (category){
            case 0:
                if(tv_all!=null){
                    tv_all.setBackgroundResource(R.drawable.rectangle_shadow_blue3);
                    tv_all.setTextColor(activity.getResources().getColor(android.R.color.white));
                }
                break;
            case 1:
                if(tv_viewpoint!=null){
                    tv_viewpoint.setBackgroundResource(R.drawable.rectangle_green5);
                    tv_viewpoint.setTextColor(activity.getResources().getColor(android.R.color.white));
                }
                break;
            case 2:
                if(tv_restaurant!=null){
                    tv_restaurant.setBackgroundResource(R.drawable.rectangle_orange4);
                    tv_restaurant.setTextColor(activity.getResources().getColor(android.R.color.white));
                }
                break;
            case 3:
                if(tv_activity!=null){
                    tv_activity.setBackgroundResource(R.drawable.rectangle_red4);
                    tv_activity.setTextColor(activity.getResources().getColor(android.R.color.white));
                }
                break;
            case 4:
                if(tv_traffic!=null){
                    tv_traffic.setBackgroundResource(R.drawable.rectangle_blue7);
                    tv_traffic.setTextColor(activity.getResources().getColor(android.R.color.white));
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be found before ListCreate, which attaches the adapter to this list.
        listView=v.findViewById(android.R.id.list);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        mSkip=0;
        ListCreate();
        setListen();
        // Asks for locally stored CueListRes data; with mSkip at 0, a CueListRes that reaches
        // update replaces the list.
        DataManager.getInstance().getLocalData(CueListRes.class);
    }

    /**
     * The adapter callback lets row actions set isRefresh directly. A scroll request resets mSkip,
     * so the next response replaces the list instead of appending to it.
     */
    private void ListCreate(){
        cueListAdapter=new CueListAdapter(mActivity, cueListArray, false);
        listView.setAdapter(cueListAdapter);
        cueListAdapter.setAdapterListener((refresh,scroll)->{
            isRefresh=refresh;
            if (scroll)
                mSkip=0;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mSkip=0;
        // Reloads only after a post started here and only while visible. With isAddPost false,
        // holding 25 cues makes doCueList ask for 25, so the list keeps its length.
        if(isVisibleToUser&&isCuePost){
            SeeTopFlag=true;
            isCuePost=false;
            isAddPost=false;
            doCueList();
        }
    }

    /**
     * Opens the login screen in the shared content activity, started from the static BNActivity
     * instance.
     */
    private void switchToLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);

        Intent intent = new Intent(BNActivity.getActivity(), BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        BNActivity.getActivity().startActivity(intent);
    }

    /**
     * Builds a request from shared state. If mSkip is nonzero and the list is not empty, the last
     * cue's ID anchors a page of 20. Otherwise, if more than 10 cues are held and isAddPost is
     * false, limit becomes the list size. For example, 15 cues give limit 15, while 8 cues keep
     * the default 20.
     */
    private void doCueList(){
        CueListReq cueListReq = new CueListReq();
        cueListReq.fromSub=false;
        cueListReq.limit=20;
        if (mSkip != 0 && cueListArray.size() >= 1) {
            cueListReq.cueID = cueListArray.get(cueListArray.size() - 1).cueID;
        } else if(cueListArray.size() > 10&&!isAddPost){
            cueListReq.limit=cueListArray.size();
        }
        cueListReq.mode=mode;
        cueListReq.category=category;
        DataManager.getInstance().updateCueListData(cueListReq);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof DeleteCueRes) {
            DeleteCueRes deleteCueRes = (DeleteCueRes) data;
            if (deleteCueRes.status == 0) {
                mActivity.runOnUiThread(() -> {
                    Toast.makeText(mActivity, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                });
                mSkip = 0;
                isAddPost=false;
                // With isAddPost false, a list of more than 10 cues is reloaded at its current
                // length, and photo positions are kept.
                doCueList();
            }
        } else if (data instanceof LikeCueRes) {
            LikeCueRes likeCueRes = (LikeCueRes) data;
            if (likeCueRes.status == 0) {
                for (CueListRes.Result result : cueListArray) {
                    if (likeCueRes.cueID.equals(result.cueID)) {
                        result.likes = likeCueRes.likes;
                        mActivity.runOnUiThread(() -> {
                            cueListAdapter.notifyDataSetChanged();
                        });
                        // Stops at the first cue with a matching ID; a like for a cue not in the
                        // list changes nothing.
                        return;
                    }
                }
            }
        } else if (data instanceof UserBlockRes) {
            UserBlockRes userBlockRes = (UserBlockRes) data;
            mActivity.runOnUiThread(() -> {
                if (userBlockRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.blocking_success), Toast.LENGTH_SHORT).show();
                    mSkip = 0;
                    SeeTopFlag=true;
                    isAddPost=true;
                    doCueList();
                } else {
                    Toast.makeText(mActivity, getString(R.string.blocking_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (data instanceof CueHideRes) {
            CueHideRes cueHideRes = (CueHideRes) data;
            mActivity.runOnUiThread(() -> {
                if (cueHideRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.hidden_success), Toast.LENGTH_SHORT).show();
                    mSkip = 0;
                    SeeTopFlag=true;
                    isAddPost=true;
                    doCueList();
                } else {
                    Toast.makeText(mActivity, getString(R.string.hidden_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (data instanceof CueListRes) {
            CueListRes cueListRes = (CueListRes) data;
            mActivity.runOnUiThread(()->{
                onLoad();
                // Drops responses whose mode or category no longer match the current selection, or
                // that have fromSub set. This keeps a late reply from an earlier selection from
                // overwriting the list.
                if (cueListRes.status == 0 && cueListRes.mode==mode && cueListRes.category==category && !cueListRes.fromSub) {
                    // mSkip is read when the response arrives, not when the request was sent.
                    if (mSkip == 0){
                        cueListArray.clear();
                        Collections.addAll(cueListArray, cueListRes.results);
                    } else {
                        // On a later page the server's first result repeats the last cue already
                        // held, because the request anchors on that cueID, so it is dropped; an
                        // empty results array here adds nothing.
                        cueListArray.addAll(Arrays.asList(cueListRes.results).subList(Math.min(1, cueListRes.results.length), cueListRes.results.length));
                    }
                    // isClick is reset on every cue. activityPeriod is in minutes and computed
                    // only when both times are nonzero; for example, start 1000000 and end 4600000
                    // give 3600000/1000/60 = 60.
                    for(int i=0;i<cueListArray.size();i++) {
                        cueListArray.get(i).isClick = false;
                        if(isAddPost)
                            cueListArray.get(i).photoPosition = 0;
                        if(cueListArray.get(i).activityTime!=0&&cueListArray.get(i).activityEndTime!=0)
                            cueListArray.get(i).activityPeriod=(cueListArray.get(i).activityEndTime-cueListArray.get(i).activityTime)/1000/60;
                    }
                    // A filled list gets a grey backdrop; an empty list has its background
                    // cleared.
                    if (cueListArray.size() > 0) {
                        listView.setBackgroundColor(0xffaaaaaa);
                    } else {
                        listView.setBackgroundResource(0);
                    }
                    cueListAdapter.notifyDataSetChanged();
                    if(SeeTopFlag){
                        SeeTopFlag=false;
                        listView.setSelection(0);
                    }
                } else if (cueListRes.status == 2) {
                    if(!DialogManager.getInstance().isShow()){
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.accesskey_expired_msg),false).setOnClickListener(view -> {
                            DialogManager.getInstance().cancelDialog();
                            if(!DataManager.getInstance().updateLogoutData()){
                                Toast.makeText(mActivity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }
    /**
     * Stops both the refresh and load-more indicators on every list response, accepted or not. The
     * null check covers a list view not yet found.
     */
    private void onLoad() {
        if(listView!=null) {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }
    @Override
    public void onRefresh() {
        // Pull-refresh always requests the first page, and isAddPost true resets photo positions.
        mSkip = 0;
        isAddPost=true;
        doCueList();
    }
    @Override
    public void onLoadMore() {
        // With cues held, mSkip becomes nonzero, so doCueList anchors on the last cue and update
        // appends the page minus its repeated first entry. With an empty list mSkip stays 0 and
        // the reply replaces the list.
        mSkip = cueListArray!=null?cueListArray.size():0;
        cueListAdapter.notifyDataSetChanged();
        isAddPost=false;
        doCueList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser=isVisibleToUser;
        if (isVisibleToUser) {
            final BNActivity activity = BNActivity.getActivity();
            activity.setTitle(activity.getString(R.string.post));
            tv_restrict=activity.setButtonText(0,mode==0?activity.getString(R.string.public_option):(mode==1?activity.getString(R.string.friend_option):activity.getString(R.string.private_option)));
            tv_restrict.setBackgroundResource(R.drawable.btn_rectangle_white);
            Drawable drawable=mode==0?activity.getResources().getDrawable(R.drawable.ic_public):(mode==1?activity.getResources().getDrawable(R.drawable.ic_friend):activity.getResources().getDrawable(R.drawable.ic_self));
            // The icon is bounded to a square half its intrinsic height on each side.
            drawable.setBounds(0,0,drawable.getIntrinsicHeight()/2,drawable.getIntrinsicHeight()/2);
            tv_restrict.setCompoundDrawables(drawable,null,null,null);
            tv_restrict.setOnClickListener((view) -> {
                if(!DataManager.getInstance().getSP().getIsLogin())
                    switchToLoginFragment();
                else
                    showDialog();
            });
            // After a post, the view returns to the all category.
            if(isCuePost)
                category=0;
            setCategory();
            activity.setButton(2,R.drawable.ic_cue_save).setOnClickListener((view) -> {
                if (!Method.hasLocationPermission(mActivity, view))
                    return;

                if (DataManager.getInstance().isNetworkAvailable()) {
                    if (!DataManager.getInstance().getSP().getIsLogin()) {
                        switchToLoginFragment();
                    } else {
                        // Resets paging before opening the save-map screen. With isAddPost false,
                        // a later reload keeps the current list length.
                        mSkip = 0;
                        isAddPost=false;
                        isRefresh = true;
                        Intent intent = new Intent(activity, CueSaveMapActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);
                    }
                } else
                    Toast.makeText(activity, activity.getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            });
            TextView button=activity.setButtonText(1,activity.getString(R.string.pocket_list_for_button));
            button.setBackgroundResource(R.drawable.btn_rectangle_white);
            Drawable drawable2 =activity.getResources().getDrawable(R.drawable.ic_route);
            drawable2.setBounds(0,0,drawable.getIntrinsicWidth()/2,drawable.getIntrinsicHeight()/2);
            button.setCompoundDrawables(drawable2,null,null,null);
            button.setOnClickListener((view) -> {
                if (!DataManager.getInstance().getSP().getIsLogin()) {
                    switchToLoginFragment();
                } else {
                    isRefresh = false;
                    Intent intent = new Intent(activity, PocketListActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
            });
            // Reloads only when the host's tab position is 1 and no screen opened from here has
            // cleared isRefresh.
            if(ControlBarManager.getInstance(activity).getTabposition()==1 && isRefresh)
                doCueList();
            isRefresh = true;
        }
    }

    /**
     * List positions 0, 1 and 2 map directly to mode, and picking the current mode only closes the
     * dialog. A new mode updates the toolbar label and icon, requests the first page and scrolls
     * to the top.
     */
    private void showDialog(){
        final BNActivity activity = BNActivity.getActivity();
        final String[] array = {activity.getString(R.string._public),activity.getString(R.string.friend_for_cue),activity.getString(R.string._private)};
        DialogManager.getInstance().showList(activity, array).setOnItemClickListener((parent,view,position,id)->{
            DialogManager.getInstance().cancelDialog();
            if(mode==position)
                return;
            mode=position;
            Drawable drawable=mode==0?activity.getResources().getDrawable(R.drawable.ic_public):(mode==1?activity.getResources().getDrawable(R.drawable.ic_friend):activity.getResources().getDrawable(R.drawable.ic_self));
            drawable.setBounds(0,0,drawable.getIntrinsicHeight()/2,drawable.getIntrinsicHeight()/2);
            tv_restrict.setCompoundDrawables(drawable,null,null,null);
            tv_restrict.setText(mode==0?activity.getString(R.string.public_option):(mode==1?activity.getString(R.string.friend_option):activity.getString(R.string.private_option)));
            mSkip=0;
            SeeTopFlag=true;
            isAddPost=true;
            doCueList();
        });
    }
    /**
     * Scrolls toward the top and refreshes; does nothing when the list is empty. If the first
     * visible row is not yet 0, the refresh waits 1000 ms; otherwise it runs at once. Lists longer
     * than 10 also jump straight to row 0.
     */
    public void reNew(){
        if(cueListArray!=null&&cueListArray.size()!=0){
            listView.smoothScrollBy(30,100);
            listView.smoothScrollToPosition(0);
            isCuePost=false;
            if(listView.getFirstVisiblePosition()!=0)
                new Handler().postDelayed(this::onRefresh,1000);
            else
                onRefresh();
            if(cueListArray.size()>10)
                listView.setSelection(0);
        }
    }
}
