/*
 * Lists members, either the users tagged in a post or the users who liked it, from a JSON string
 * in the fragment's arguments that Gson parses into Result_client. Both sources are converted into
 * the same tags_client list behind the adapter, and ListCreate must build that adapter before the
 * list is filled. Tapping another user's row opens a PersonalInfoFragment for that user, and an
 * AddFriendRes result is reported with a toast.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Adapter.ListCueMemberAdapter;
import com.RenreTia.Ride.DataType.AddFriend.AddFriendRes;
import com.RenreTia.Ride.DataType.FriendCue.GetCueList.Result_client;
import com.RenreTia.Ride.DataType.FriendCue.GetCueList.tags_client;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class CueMemberFragment extends ObserverFragment {

    private View v;
    private ListView listView;
    private ListCueMemberAdapter myArrayAdapter;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<tags_client> getTagsList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_cue_member, container, false);
        setActionBar();
        ComponentInit();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.member));
        mActivity.setBack(true);
    }

    private void ComponentInit() {
        listView = v.findViewById(R.id.list);
        // The input row of the layout is hidden, since this screen only shows the list.
        v.findViewById(R.id.InputLayout).setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle saved_instance_state) {
        super.onActivityCreated(saved_instance_state);
        // The adapter must exist before the list is filled and notifyDataSetChanged is called
        // below.
        ListCreate();
        // Arguments are required here; a non-empty "Tags" string selects the tag list, and
        // otherwise the "likes" string is parsed instead.
        if (getArguments().getString("Tags") != null && getArguments().getString("Tags").length() > 0) {
            mActivity.setTitle(getString(R.string.list_tag), false);
            String data = getArguments().getString("Tags");
            Result_client res_tags = new Gson().fromJson(data, Result_client.class);
            getTagsList.clear();
            Collections.addAll(getTagsList, res_tags.tags);
        } else {
            mActivity.setTitle(getString(R.string.people_who_like_it), false);
            String data = getArguments().getString("likes");
            Result_client res_likes = new Gson().fromJson(data, Result_client.class);
            getTagsList.clear();
            // Each like entry is copied field by field into a tags_client so both branches feed
            // the same row type; only the ID, name and photo carry over.
            for (int i = 0; i < res_likes.likes.length; i++) {
                tags_client tmp = new tags_client();
                tmp.userID = res_likes.likes[i].userID;
                tmp.userName = res_likes.likes[i].userName;
                tmp.userPhoto = res_likes.likes[i].userPhoto;
                getTagsList.add(tmp);
            }
        }
        myArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when this screen pauses so it doesn't stay open over the next one.
        mActivity.hideKeyboard();
    }

    private void ListCreate() {
        myArrayAdapter = new ListCueMemberAdapter(mActivity, getTagsList);
        listView = v.findViewById(R.id.list);
        listView.setSelector(R.drawable.list_item_selector);
        listView.setAdapter(myArrayAdapter);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Rows for the signed-in user, matched against the stored user ID, do nothing when
            // tapped.
            if (!getTagsList.get(position).userID.equals(DataManager.getInstance().getSP().getUserID()))
                showPersonalInfoPage(getTagsList.get(position).userID);
        });
    }

    //人員資訊
    private void showPersonalInfoPage(String ID) {
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", ID);

        Fragment fragment = new PersonalInfoFragment();
        fragment.setArguments(bundle);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The visited user's ID also serves as the fragment tag, and the transaction goes on the
        // back stack so Back returns to this list.
        fragmentTransaction.replace(R.id.simple_fragment, fragment, bundle.getString("visitedID"));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, though that change may then not be restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof AddFriendRes) {
            final AddFriendRes respond = (AddFriendRes) arg;
            // Status 0 shows the success message; any other status shows the failure message.
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, getString((respond.status == 0) ? R.string.join_success : R.string.join_fail), Toast.LENGTH_SHORT).show());
        }
    }
}
