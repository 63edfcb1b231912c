/*
 * Loads and shows cues in a ListFragment, either the single cue named by the "cueID" argument or
 * the cues for the "hashTags" argument, and reacts to the result objects DataManager broadcasts to
 * its observers. onStart() registers the fragment and sends a CueListReq. update() later receives
 * each result, checks its type and applies it on the UI thread. For list results, update() refills
 * cueListArray, the list handed to the adapter, and then notifies the adapter. Successful delete,
 * block and hide results leave the screen, and a successful like sends a fresh list request.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.RenreTia.Ride.Activity.BaseActivity;
import com.RenreTia.Ride.Adapter.FirendCue.CueListAdapter;
import com.RenreTia.Ride.DataType.FriendCue.CueHide.CueHideRes;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListReq;
import com.RenreTia.Ride.DataType.FriendCue.CueList.CueListRes;
import com.RenreTia.Ride.DataType.FriendCue.DeleteCue.DeleteCueRes;
import com.RenreTia.Ride.DataType.FriendCue.LikeCue.LikeCueRes;
import com.RenreTia.Ride.DataType.UserBlock.UserBlockRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

public class FriendCueSubFragment extends ListFragment implements Observer {

    private BaseActivity mActivity;

    private View rootView;
    private ListView listView;

    private ArrayList<CueListRes.Result> cueListArray = new ArrayList<>();
    private CueListAdapter cueListAdapter;

    public FriendCueSubFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate(). The cast needs the host to be a BaseActivity, since
        // setBack() and every other activity call in this class go through mActivity.
        mActivity = (BaseActivity) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friend_cue_sub, container, false);

        setActionBar();
        findView();
        ListCreate();

        return rootView;
    }

    private void setActionBar() {
        // The title is empty when "hashTags" is absent, as when the screen is opened by cue ID.
        // Like doCueList(), this needs a non-null arguments Bundle.
        mActivity.setTitle(getArguments().getString("hashTags",""));
        mActivity.setBack(true);
    }

    private void findView() {
        // ListFragment expects its list under android.R.id.list, so the layout's ListView must use
        // that ID.
        listView = rootView.findViewById(android.R.id.list);
    }

    //List Create
    private void ListCreate() {

        cueListAdapter = new CueListAdapter(mActivity, cueListArray, true);
        listView.setAdapter(cueListAdapter);

        // Like callbacks do nothing here; the reload after a like comes from the LikeCueRes branch
        // of update().
        cueListAdapter.setAdapterListener((position, isLike) -> {});

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered again in onStart() and onResume(); onPause() removes it, and onResume()
        // re-registers it when the fragment resumes.
        DataManager.getInstance().addObserver(this);
        // Dismissed in update() as soon as a CueListRes with fromSub set arrives, whatever its
        // status.
        DialogManager.getInstance().showLoading(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before doCueList() matters after a stop. onPause() removed the observer and
        // onResume() only runs after onStart(), so without this the response could arrive with no
        // observer.
        DataManager.getInstance().addObserver(this);
        doCueList();
    }

    /**
     * A non-empty "cueID" wins over "hashTags" and drops the limit from 20 to 1. For example,
     * cueID "a1" with hashTags "#x" sends cueID "a1" with limit 1 and no hashTag, while an empty
     * cueID with "#x" sends hashTag "#x" with limit 20.
     */
    private void doCueList() {
        CueListReq req = new CueListReq();
        // update() ignores any CueListRes whose fromSub is false.
        req.fromSub = true;
        req.limit = 20;

        if(!getArguments().getString("cueID","").equals("")){
            req.cueID = getArguments().getString("cueID");
            req.limit = 1;
        }else if(!getArguments().getString("hashTags","").equals("")){
            req.hashTag = getArguments().getString("hashTags");
        }


        DataManager.getInstance().updateCueListData(req);

    }

    /**
     * Branches that touch views, toasts or the activity go through runOnUiThread(), as this call
     * may come from another thread. Result types not checked here are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof DeleteCueRes) {
            DeleteCueRes res = (DeleteCueRes) arg;
            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    Toast.makeText(mActivity, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCueDelete",true);
                    intent.putExtras(bundle);
                    // Result code 150 with isCueDelete=true lets the calling activity know the cue
                    // is gone. A delete with a non-zero status shows nothing.
                    mActivity.setResult(150,intent);
                    mActivity.onBackPressed();
                });
            }
        } else if (arg instanceof LikeCueRes) {
            LikeCueRes res = (LikeCueRes) arg;
            if (res.status == 0) {
                // Reloads the list with the same arguments; sending the request needs no UI
                // thread.
                doCueList();
            }
        } else if (arg instanceof UserBlockRes) {
            UserBlockRes res = (UserBlockRes) arg;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.blocking_success), Toast.LENGTH_SHORT).show();
                    mActivity.onBackPressed();
                } else {
                    Toast.makeText(mActivity, getString(R.string.blocking_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (arg instanceof CueHideRes) {
            CueHideRes res = (CueHideRes) arg;
            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.hidden_success), Toast.LENGTH_SHORT).show();
                    mActivity.onBackPressed();
                } else {
                    Toast.makeText(mActivity, getString(R.string.hidden_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (arg instanceof CueListRes) {
            CueListRes res = (CueListRes) arg;
            if (res.fromSub) {

                mActivity.runOnUiThread(() -> {
                    DialogManager.getInstance().cancelLoading();
                    if (res.status == 0) {
                        // An empty result opens a dialog whose button finishes the activity, but
                        // the code below still runs and leaves the list empty.
                        if(res.results.length < 1){
                            DialogManager.getInstance().showMessage(mActivity,getString(R.string.cue_cannot_be_found), Boolean.FALSE).setOnClickListener(v -> {
                                DialogManager.getInstance().cancelDialog();
                                mActivity.finish();
                            });
                        }
                        /**
                         * 1、每次更新都要把陣列清空再重新做一次。
                         * 2、如果有從某個cue過來的話也是要執一次這個陣列去做刷新
                         */
                        cueListArray.clear();
                        if(!getArguments().getString("cueID","").equals("")){

                            // Only the first result is checked, and it is kept only if it is the
                            // requested cue. Asking for "a1" and getting "b2" leaves the list
                            // empty.
                            if(res.results.length>0 && res.results[0].cueID.equals(getArguments().getString("cueID"))){
                                cueListArray.add(res.results[0]);
                            }

                        }else{
                            // This getString() has no default and may return null. With neither
                            // argument set, nothing is added.
                            if(getArguments().getString("hashTags") != null && !getArguments().getString("hashTags").equals("")){
                                Collections.addAll(cueListArray, res.results);
                            }
                        }
                        cueListAdapter.notifyDataSetChanged();
                        listView.setVisibility(View.VISIBLE);
                    }else if(res.status == 6000){
                        DialogManager.getInstance().showMessage(mActivity,getString(R.string.author_already_delete), Boolean.FALSE).setOnClickListener(v -> {
                            DialogManager.getInstance().cancelDialog();
                            mActivity.finish();
                        });
                    }

                });

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DataManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, results broadcast by DataManager are not applied to this fragment.
        DataManager.getInstance().deleteObserver(this);
    }
}
