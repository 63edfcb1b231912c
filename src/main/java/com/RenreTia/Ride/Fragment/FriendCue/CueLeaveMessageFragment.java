/*
 * Shows the message thread of one cue, chosen by the cueID argument, in a pull-down list with a
 * text box for posting. Each network call goes through DataManager as a request object. Replies
 * arrive later in update(), the observer callback, where the shared getMessageList is rewritten on
 * the UI thread and the adapter is notified. The first load is requested in onActivityCreated and
 * a full reload runs on each later onStart. Pulling down prepends a batch fetched relative to the
 * first loaded message, and posting or deleting a message causes a reload or a local removal once
 * its reply comes back.
 */
package com.RenreTia.Ride.Fragment.FriendCue;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Adapter.ListCueLeaveMessageAdapter;
import com.RenreTia.Ride.DataType.FriendCue.CueLeaveMessage.CueLeaveMessageReq;
import com.RenreTia.Ride.DataType.FriendCue.CueLeaveMessage.CueLeaveMessageRes;
import com.RenreTia.Ride.DataType.FriendCue.CueMessageDel.CueMessageDelReq;
import com.RenreTia.Ride.DataType.FriendCue.CueMessageDel.CueMessageDelRes;
import com.RenreTia.Ride.DataType.GetCueMessage.GetCueMessageReq;
import com.RenreTia.Ride.DataType.GetCueMessage.GetCueMessageRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;
import com.RenreTia.Ride.Tools.listView.PullDownRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

public class CueLeaveMessageFragment extends ObserverFragment {

    private View v;

    private EditText ed_text;
    private Button tv_ok;
    private PullDownRefreshListView listView;
    private ListCueLeaveMessageAdapter myArrayAdapter;
    private ArrayList<GetCueMessageRes.Results.Message> getMessageList;
    private String cueID;
    private String hostID;

    /**
     * Index in getMessageList of the message whose delete request is pending, or -1 when none is
     * pending; it is set before the request is sent so the CueMessageDelRes handler knows which
     * row to remove.
     */
    private int deletePosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_cue_leave_message, container, false);

        // Missing keys default to empty strings; with no arguments at all both IDs stay null, so
        // no reply's cueID can match in update().
        if (getArguments() != null) {
            cueID = getArguments().getString("cueID", "");
            hostID = getArguments().getString("hostID", "");
        }


        setActionBar();
        findView();
        initList();
        setListen();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.message_leave));
        mActivity.setBack(true);
    }

    private void findView() {
        ed_text = v.findViewById(R.id.ed_text);
        tv_ok = v.findViewById(R.id.tv_ok);
        listView = v.findViewById(R.id.list);
    }

    private void initList() {
        getMessageList = new ArrayList<>();
        myArrayAdapter = new ListCueLeaveMessageAdapter(mActivity, getMessageList);
        listView.setAdapter(myArrayAdapter);

        // List positions are one greater than getMessageList indices because row 0 is not a
        // message, so position - 1 picks the tapped message and opens its sender's profile.
        listView.setOnItemClickListener((parent, view, position, id) -> changeToPersonalInfoFragment(getMessageList.get(position - 1).userID));

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Only the cue's host or the message's own author gets the option list, and option 0
            // leads to the delete confirmation; returning true consumes the long press in every
            // case.
            if (DataManager.getInstance().getSP().getUserID().equals(hostID) ||
                    DataManager.getInstance().getSP().getUserID().equals(getMessageList.get(position - 1).userID))
                DialogManager.getInstance().showList(mActivity, getResources().getStringArray(R.array.cue_message_option_list))
                        .setOnItemClickListener((parent1, view1, position1, id1) -> {
                            DialogManager.getInstance().cancelDialog();
                            if (position1 == 0) showDeleteMessageDialog(position - 1);
                        });

            return true;
        });

        listView.setonRefreshListener(() -> {
            // getCount() includes the extra row, so > 1 means at least one message is loaded; mode
            // 2 needs that because it reads getMessageList.get(0), and otherwise the refresh
            // indicator is just stopped.
            if (listView.getCount() > 1) doGetCueMessage(2);
            else listView.onRefreshComplete();
        });

        listView.setOnResizeListener((sizeNew, sizeOld) -> {
            // When the list is resized, for instance by the keyboard, it is pinned to the bottom
            // only if the last row was already visible.
            if (listView.getLastVisiblePosition() >= listView.getAdapter().getCount() - 1)
                listView.setSelection(listView.getAdapter().getCount());
        });
    }

    private void setListen() {
        tv_ok.setOnClickListener(view -> {
            // Empty input sends nothing, and the box is cleared only after doCueLeaveMessage has
            // read its text.
            if (ed_text.length() > 0) {
                doCueLeaveMessage();
                ed_text.setText("");
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        doGetCueMessage(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on each return to the fragment but is skipped while the list is empty, leaving
        // the first load to the mode 0 request from onActivityCreated.
        if (getMessageList.size() != 0) doGetCueMessage(1);
    }

    /**
     * msgID is a getMessageList index, not a message ID; the server is sent that message's uid.
     */
    private void showDeleteMessageDialog(int msgID) {
        DialogManager.getInstance()
                .showMessage(mActivity, getString(R.string.cue_message_delete), true)
                .setOnClickListener(view -> {
                    DialogManager.getInstance().cancelDialog();
                    deletePosition = msgID;
                    doCueMessageDel(getMessageList.get(msgID).uid);
                });
    }

    private void changeToPersonalInfoFragment(String senderID) {
        Bundle bundle = new Bundle();
        bundle.putString("visitedID", senderID);
        bundle.putSerializable("FragmentType", BNFragmentEnum.PersonalInfoFragment);
        Intent intent = new Intent(mActivity, BNContentActivity.class);
        intent.putExtra("Bundle", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
    }

    private void doCueMessageDel(String uid) {
        CueMessageDelReq cueMessageDelReq = new CueMessageDelReq();
        cueMessageDelReq.cueID = cueID;
        cueMessageDelReq.msgUID = uid;
        DataManager.getInstance().updateCueMessageDelData(cueMessageDelReq);
    }

    /**
     * Mode 0 asks for 20 messages with no base. Mode 2 asks for 10 relative to the first loaded
     * uid, which update() inserts at the front. Mode 1 with messages loaded asks for up to 999
     * from that same uid so the loaded range is refetched and replaced; with an empty list it
     * keeps the limit of 20 and no base.
     */
    private void doGetCueMessage(int mode) {
        GetCueMessageReq getCueMessageReq = new GetCueMessageReq();
        getCueMessageReq.mode = mode;
        getCueMessageReq.cueID = cueID;
        getCueMessageReq.limit = 20;

        if (mode == 2) {
            getCueMessageReq.limit = 10;
            getCueMessageReq.base = getMessageList.get(0).uid;
        } else if (mode == 1 && (getMessageList != null && getMessageList.size() != 0)) {
            getCueMessageReq.limit = 999;
            getCueMessageReq.base = getMessageList.get(0).uid;
        }

        DataManager.getInstance().updateGetCueMessageData(getCueMessageReq);
    }

    private void doCueLeaveMessage() {
        CueLeaveMessageReq cueLeaveMessageReq = new CueLeaveMessageReq();
        cueLeaveMessageReq.cueID = cueID;
        cueLeaveMessageReq.message = ed_text.getText().toString();
        DataManager.getInstance().updateCueLeaveMessageData(cueLeaveMessageReq);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof CueLeaveMessageRes) {
            CueLeaveMessageRes cueLeaveMessageRes = (CueLeaveMessageRes) arg;
            // A successful post to this cue triggers a reload, mode 1 when messages are loaded and
            // mode 0 otherwise.
            if (cueLeaveMessageRes.status == 0 && cueLeaveMessageRes.cueID.equals(cueID)) {
                doGetCueMessage(getMessageList.size() != 0 ? 1 : 0);
            }

        } else if (arg instanceof GetCueMessageRes) {
            GetCueMessageRes res = (GetCueMessageRes) arg;

            if (res.status == 0) {
                mActivity.runOnUiThread(() -> {
                    int length = 0;
                    // Replies for another cue change no data, yet the adapter is still notified
                    // and the selection still moved below.
                    if (res.results.cueID.equals(cueID)) {
                        length = res.results.message.length;

                        if (res.results.mode == 0 || res.results.mode == 1) {
                            getMessageList.clear();
                            Collections.addAll(getMessageList, res.results.message);
                        } else if (res.results.mode == 2) {
                            for (int i = 0; i < length; i++) {
                                getMessageList.add(i, res.results.message[i]);
                            }
                        }

                        listView.onRefreshComplete();
                    }
                    myArrayAdapter.notifyDataSetChanged();
                    // Modes 0 and 1 scroll to the end, while mode 2 selects row length so the view
                    // stays near the messages that were on top before the insert.
                    if (res.results.mode == 0) listView.setSelection(listView.getAdapter().getCount());
                    else if (res.results.mode == 1) listView.setSelection(listView.getAdapter().getCount());
                    else if (res.results.mode == 2) listView.setSelection(length);

                });
            }

        } else if (arg instanceof CueMessageDelRes) {
            CueMessageDelRes res = (CueMessageDelRes) arg;

            mActivity.runOnUiThread(() -> {
                if (res.status == 0) {
                    // A reply with no pending delete is ignored, and resetting to -1 afterwards
                    // keeps a later reply from removing another row.
                    if (deletePosition != -1) {
                        getMessageList.remove(deletePosition);
                        myArrayAdapter.notifyDataSetChanged();
                        deletePosition = -1;

                        Toast.makeText(mActivity, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    }
                } else Toast.makeText(mActivity, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mActivity.hideKeyboard();
    }
}
