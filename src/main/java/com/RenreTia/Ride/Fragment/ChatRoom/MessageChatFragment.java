/*
 * Shows the user's chat rooms as a four-section expandable list and turns taps, long presses and
 * server responses into room actions. Results from DataManager arrive in update, which acts on
 * each response type and posts to the UI thread before touching views or showing toasts.
 * showGetChatList rebuilds the listHeader and roomChild collections that the adapter is built
 * over. Taps open a chat screen in BNContentActivity chosen by each row's mode, long presses offer
 * notify, delete, hide or order-detail actions, and group invites are answered through the
 * adapter's callback. Request methods keep the target room in fields (roomID, notifyRoomID,
 * isNotify) so the matching response handler can find it later.
 */
package com.RenreTia.Ride.Fragment.ChatRoom;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.RenreTia.Ride.Activity.BNActivity;
import com.RenreTia.Ride.Activity.BNContentActivity;
import com.RenreTia.Ride.Adapter.ListMessageChatAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomDeleteRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatRoomDelete_Hidden_MessageWithdraw.ChatRoomHiddenRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomInviteReply.ChatroomInviteReplyReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomInviteReply.ChatroomInviteReplyRes;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.ChatList;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListReq;
import com.RenreTia.Ride.DataType.ChatRoom.GetChatList.GetChatListRes;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetReq;
import com.RenreTia.Ride.DataType.NotificationSet.NotificationSetRes;
import com.RenreTia.Ride.DataType.UserNotifyUnReadNum.UserNotifyUnReadNumRes;
import com.RenreTia.Ride.Fragment.ObserverFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.BNFragmentEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class MessageChatFragment extends ObserverFragment {
    
    private View rootView;
    private ListMessageChatAdapter listMessageChatAdapter;
    private ExpandableListView expandableListView;
    /**
     * Section keys in display order; showGetChatList always adds 0 to 3 in order, so a group
     * position and its key are the same number.
     */
    private List<Integer> listHeader = new ArrayList<>();
    /**
     * Rows per section key: 0 trip rooms, 1 taxi/order rooms, 2 group rooms, 3 personal rooms;
     * cleared and refilled by each showGetChatList call.
     */
    private SparseArray<List<ChatList>> roomChild = new SparseArray<>();
    /**
     * Latest chat list response; while it is null every section is shown empty.
     */
    private GetChatListRes getChatListRes;
    /**
     * Notification state requested by the pending notify request, written to the row when the
     * reply succeeds.
     */
    private boolean isNotify;
    private int groupPosition, childPosition;
    /**
     * Room of the latest delete, hide or notify request; the delete response uses it to drop local
     * messages and then blanks it.
     */
    private String roomID;
    /**
     * Room of the pending notification request, kept apart from roomID so a later delete or hide
     * does not change which row the notify reply updates.
     */
    private String notifyRoomID;
    /**
     * Makes showGetChatList expand the four sections only on its first call, so later refreshes
     * keep the user's collapse choices.
     */
    private boolean first = true;
    /**
     * False while an invite reply is in flight; blocks further accept or decline taps until a
     * ChatroomInviteReplyRes arrives.
     */
    private boolean chatroomInviteFlag = true;
    
    //region Override Method

    @Override
    public void update(Observable o, Object arg) {
        // Dispatches on the response type; branches that touch views or toasts post to
        // runOnUiThread, the others only store state or send follow-up requests.
        if(arg instanceof GetChatListRes) {
            // Stored before posting, so the showGetChatList run on the UI thread reads the newest
            // response.
            getChatListRes = (GetChatListRes) arg;
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // Status 0 rebuilds the sections and refreshes the adapter. Status 2 shows the
                // expired-access-key message unless a dialog is already open, so repeated
                // responses do not stack dialogs; confirming it logs out, and a toast reports a
                // failed logout.
                if (getChatListRes.status == 0) {
                    showGetChatList();
                    listMessageChatAdapter.notifyDataSetChanged();
                }else if(getChatListRes.status == 2 && !DialogManager.getInstance().isShow()){
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.accesskey_expired_msg), false)
                            .setOnClickListener(v -> {
                                DialogManager.getInstance().cancelDialog();
                                if(!DataManager.getInstance().updateLogoutData())
                                    Toast.makeText(mActivity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                            });
                }
            });
        }else if(arg instanceof NotificationSetRes){
            // Only a successful reply changes the row; otherwise the row and its isNotify stay as
            // they were and no toast is shown.
            if(((NotificationSetRes)arg).status == 0) {
                mActivity.runOnUiThread(() -> {
                    // The room is found again by the ID saved when the request was sent, so a
                    // rebuilt or shortened list does not affect which row is updated.
                    for (int i = 0; i < roomChild.size(); i++) {
                        for (ChatList room : roomChild.valueAt(i)) {
                            if (notifyRoomID != null && notifyRoomID.equals(room.chatRoomID))
                                room.isNotify = isNotify;
                        }
                    }
                    listMessageChatAdapter.notifyDataSetChanged();
                    if(isNotify)
                        Toast.makeText(mActivity, getString(R.string.notify_on), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(mActivity, getString(R.string.notify_off), Toast.LENGTH_SHORT).show();
                });
            }
        }else if(arg instanceof ChatRoomHiddenRes){
            // Status 0 refetches so the list matches the server; status 6000 shows the
            // room-not-found toast. The row was already removed locally when the request was sent.
            ChatRoomHiddenRes hiddenRes = (ChatRoomHiddenRes) arg;
            if (hiddenRes.status == 0) {
                doGetChatList();
            }else if(hiddenRes.status == 6000){
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, getString(R.string.chat_room_can_not_find), Toast.LENGTH_SHORT).show());
            }
        }else if(arg instanceof ChatRoomDeleteRes){
            // No status is checked here: messages stored for roomID are removed and roomID is
            // blanked before the refetch.
            DataManager.getInstance().deleteChatRoomMessage(roomID);
            roomID = "";
            doGetChatList();
        }else if(arg instanceof UserNotifyUnReadNumRes){
            // An unread-count change triggers a full list refetch plus an adapter refresh.
            mActivity.runOnUiThread(this::updateNotifyNumber);
        }else if(arg instanceof ChatroomInviteReplyRes){
            // The flag is re-armed on every reply, so a failed reply does not leave the invite
            // buttons inert.
            chatroomInviteFlag = true;
            // Only a successful reply refetches; a row's isFirst, cleared when the user answered,
            // becomes true again only when showGetChatList rebuilds the group section.
            if(((ChatroomInviteReplyRes)arg).status == 0){
                doGetChatList();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list layout and assigns expandableListView before initList and setListen,
        // which both use it.
        rootView = inflater.inflate(R.layout.list_layout, container, false);
        expandableListView = rootView.findViewById(R.id.expandableListView);
        expandableListView.setVisibility(View.VISIBLE);
        initList();
        setListen();
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the locally stored chat list response so cached rooms can be shown before a
        // network fetch.
        DataManager.getInstance().getLocalData(GetChatListRes.class);
    }
    //endregion

    //region List | Item Setting
    private void initList(){
        // Built over listHeader and roomChild; after each rebuild the code calls
        // notifyDataSetChanged instead of creating a new adapter.
        listMessageChatAdapter = new ListMessageChatAdapter(listHeader, roomChild);
        expandableListView.setAdapter(listMessageChatAdapter);
        // Run once here so the four sections exist, empty if no response yet, and get expanded
        // before any data arrives.
        showGetChatList();

        // Invite callback from the adapter. It indexes roomChild by group position directly, which
        // matches the key because keys 0 to 3 are added in order. Only rows with isFirst still set
        // are answered, and only while no other reply is pending.
        listMessageChatAdapter.setAdapterListener((groupPosition, childPosition, isAccept) -> {
            if(roomChild.get(groupPosition).get(childPosition).isFirst && chatroomInviteFlag) {
                // Accepting sends at once; declining first asks for confirmation, and isFirst is
                // cleared only when the user confirms, so dismissing the dialog leaves the invite
                // open.
                if (isAccept) {
                    roomChild.get(groupPosition).get(childPosition).isFirst = false;
                    doChatroomInviteReply(groupPosition, childPosition, true);
                } else {
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.skip_the_group_invitation))
                            .setOnClickListener(v -> {
                                DialogManager.getInstance().cancelDialog();
                                roomChild.get(groupPosition).get(childPosition).isFirst = false;
                                doChatroomInviteReply(groupPosition, childPosition, false);
                            });
                }
            }
        });
    }

    private void setListen() {
        // Each tap opens a screen chosen by the row's mode: 7 and 6 open the group room screen
        // with roomType 9 and 8, 3 the personal chat screen, 4 the order chat screen keyed by
        // orderID, 5 the group screen, 0 only rebuilds the list, and any other mode opens the
        // group screen passing the mode itself. For example, a trip row (mode 6) with chatRoomID
        // r1 opens ChatRoomGroupFragment with cpRoomID r1 and roomType 8.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if(roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode == 7) {
                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID);
                bundle.putInt("roomType", 9);
                bundle.putInt("unreadNum", roomChild.get(listHeader.get(groupPosition)).get(childPosition).unReadNum);
                switchToChatRoomGroupFragment(bundle);
            }else if(roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode == 6) {
                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID);
                bundle.putInt("roomType", 8);
                bundle.putInt("unreadNum", roomChild.get(listHeader.get(groupPosition)).get(childPosition).unReadNum);
                switchToChatRoomGroupFragment(bundle);
            }else if(roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode == 3) {
                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID);
                bundle.putInt("unreadNum", roomChild.get(listHeader.get(groupPosition)).get(childPosition).unReadNum);
                switchToChatRoomFragment(bundle);
            }else if(roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode == 4) {
                Bundle bundle = new Bundle();
                bundle.putString("orderID", roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID);
                bundle.putInt("unreadNum", roomChild.get(listHeader.get(groupPosition)).get(childPosition).unReadNum);
                switchToChatRoomOrderFragment(bundle);
            }else if(roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode == 5) {
                // A group whose invitedMembers contains the current user ID is not opened; the
                // listener returns before building the bundle.
                for (int i = 0; i < roomChild.get(listHeader.get(groupPosition)).get(childPosition).invitedMembers.length; i++) {
                    if (roomChild.get(listHeader.get(groupPosition)).get(childPosition).invitedMembers[i].equals(DataManager.getInstance().getSP().getUserID()))
                        return false;
                }

                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID);
                bundle.putInt("unreadNum", roomChild.get(listHeader.get(groupPosition)).get(childPosition).unReadNum);
                switchToChatRoomGroupFragment(bundle);
            }else if(roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode == 0) {
                showGetChatList();
                listMessageChatAdapter.notifyDataSetChanged();
            }else {
                Bundle bundle = new Bundle();
                bundle.putString("cpRoomID", roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID);
                bundle.putInt("mode", roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode);
                switchToChatRoomGroupFragment(bundle);
            }
            // Returning false leaves the click unconsumed, the same value as the early return
            // above.
            return false;
        });

        // Handles long presses on child rows: the id is read as a packed position and split into
        // group and child. Group 2 rows where the current user is still in invitedMembers get no
        // dialog.
        expandableListView.setOnItemLongClickListener((parent, view, position, id) -> {
            // 判斷是否為子項目
            if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD && position > 0){
                int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                int childPosition = ExpandableListView.getPackedPositionChild(id);
                if(groupPosition == 2){
                    for (int i = 0; i < roomChild.get(listHeader.get(groupPosition)).get(childPosition).invitedMembers.length; i++) {
                        if (roomChild.get(listHeader.get(groupPosition)).get(childPosition).invitedMembers[i].equals(DataManager.getInstance().getSP().getUserID()))
                            return false;
                    }
                }
                showItemDialog(groupPosition, childPosition);

                return true; // 表示事件已被消耗(不會繼續向上層傳遞
            } else {
                return false;
            }
        });
    }

    /**
     * Rebuilds all four sections from getChatListRes, writing each room's mode as it goes: trip 6,
     * taxi 4, group 5, friend 3. With no response or a logged-out user, every section is added
     * empty, so the list always has four groups.
     */
    private void showGetChatList(){
        listHeader.clear();
        roomChild.clear();

        // Trip Room
        List<ChatList> tripRoom = new ArrayList<>();
        if(getChatListRes != null && DataManager.getInstance().getSP().getIsLogin()) {
            for(int i = 0; i < getChatListRes.results.trip.length; i++){
                getChatListRes.results.trip[i].mode = 6;
                tripRoom.add(getChatListRes.results.trip[i]);
            }
        }
        listHeader.add(0);
        roomChild.put(0, tripRoom);

        // Order Room
        List<ChatList> orderRoom = new ArrayList<>();
        if(getChatListRes != null && DataManager.getInstance().getSP().getIsLogin()) {
            for(int i = 0; i < getChatListRes.results.taxi.length; i++){
                getChatListRes.results.taxi[i].mode = 4;
                orderRoom.add(getChatListRes.results.taxi[i]);
            }
        }
        listHeader.add(1);
        roomChild.put(1, orderRoom);

        // Group Room
        List<ChatList> groupRoom = new ArrayList<>();
        if(getChatListRes != null && DataManager.getInstance().getSP().getIsLogin()) {
            for(int i = 0; i < getChatListRes.results.group.length; i++){
                getChatListRes.results.group[i].mode = 5;
                // Each rebuild resets isFirst on every group row, re-enabling the invite callback
                // for rows answered earlier.
                getChatListRes.results.group[i].isFirst = true;
                groupRoom.add(getChatListRes.results.group[i]);
            }
        }
        listHeader.add(2);
        roomChild.put(2, groupRoom);

        // Personal Room
        List<ChatList> personalRoom = new ArrayList<>();
        if(getChatListRes != null && DataManager.getInstance().getSP().getIsLogin()) {
            for(int i = 0; i < getChatListRes.results.friend.length; i++){
                getChatListRes.results.friend[i].mode = 3;
                personalRoom.add(getChatListRes.results.friend[i]);
            }
        }
        listHeader.add(3);
        roomChild.put(3, personalRoom);

        if(first){
            first = false;
            expandableListView.expandGroup(0);
            expandableListView.expandGroup(1);
            expandableListView.expandGroup(2);
            expandableListView.expandGroup(3);
        }
    }
    
    private void showItemDialog(final int groupPosition, final int childPosition){
        // Group and personal rows get a menu whose first item toggles notification, with the array
        // picked by the row's current isNotify; the other sections get delete, hide and an
        // order-details item.
        if(groupPosition == 2 || groupPosition == 3) {
            DialogManager.getInstance().showList(
                    mActivity, getResources().getStringArray((roomChild.get(listHeader.get(groupPosition)).get(childPosition).isNotify) ?
                            R.array.chat_room_close_option_list : R.array.chat_room_open_option_list))
                    .setOnItemClickListener((parent, view, position, id) -> {
                        DialogManager.getInstance().cancelDialog(); // 關閉 Dialog
                        // Saves the room and the inverted isNotify before sending, since the reply
                        // handler only has these fields to go on. For example, a row with isNotify
                        // true sends setNotification false and, on success, shows the notify_off
                        // toast.
                        if (position == 0) {
                            roomID = roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID;
                            isNotify = !roomChild.get(listHeader.get(groupPosition)).get(childPosition).isNotify;
                            this.groupPosition = groupPosition;
                            this.childPosition = childPosition;
                            notifyRoomID = roomID;
                            doNotificationSet();
                        } else if (position == 1) {
                            showDeleteRoomDialog(groupPosition, childPosition);
                        } else if (position == 2) {
                            showHiddenRoomDialog(groupPosition, childPosition);
                        }
                    });
        }else{
            DialogManager.getInstance().showList(
                    mActivity, getResources().getStringArray(R.array.chat_room_option_list))
                    .setOnItemClickListener((parent, view, position, id) -> {
                        DialogManager.getInstance().cancelDialog(); // 關閉 Dialog
                        if (position == 0) {
                            showDeleteRoomDialog(groupPosition, childPosition);
                        } else if (position == 1) {
                            showHiddenRoomDialog(groupPosition, childPosition);
                        } else if(position == 2){
                            Bundle bundle = new Bundle();
                            // Order details open only for mode 4 rows; for a trip row this item
                            // does nothing.
                            if (roomChild.get(listHeader.get(groupPosition)).get(childPosition).mode == 4) {
                                    bundle.putString("orderID", roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID);
                                    switchToOrderDetailFragment(bundle);
                            }
                        }
                    });
        }
    }

    /**
     * listMessageChatAdapter stays null until initList runs, so the refresh is skipped before then
     * while the refetch is still sent.
     */
    private void updateNotifyNumber(){
        doGetChatList();
        if(listMessageChatAdapter != null)
            listMessageChatAdapter.notifyDataSetChanged();
    }

    private void showDeleteRoomDialog(int groupPosition, int childPosition) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_room_delete_msg), true)
                .setOnClickListener(v -> {
                    DialogManager.getInstance().cancelDialog();
                    // The room ID is read before the row is removed, since removal shifts later
                    // rows down; the delete response then clears local messages for this ID.
                    roomID = roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID;
                    doChatRoomDelete();
                    roomChild.get(listHeader.get(groupPosition)).remove(childPosition);
                    listMessageChatAdapter.notifyDataSetChanged();
                });
    }

    private void showHiddenRoomDialog(final int groupPosition, final int childPosition) {
        DialogManager.getInstance().showMessage(mActivity, getString(R.string.chat_room_hide_msg), true)
                .setOnClickListener(v -> {
                    DialogManager.getInstance().cancelDialog();
                    // Same order as the delete dialog, followed by an immediate refetch; the
                    // hidden response refetches again on success.
                    roomID = roomChild.get(listHeader.get(groupPosition)).get(childPosition).chatRoomID;
                    doChatRoomHidden();
                    roomChild.get(listHeader.get(groupPosition)).remove(childPosition);
                    listMessageChatAdapter.notifyDataSetChanged();
                    doGetChatList();
                });
    }
    //endregion

    //region Api
    private void doGetChatList(){
        // Logged-out users send nothing, so the list keeps whatever sections it already shows.
        if(!DataManager.getInstance().getSP().getIsLogin())
            return;

        GetChatListReq req = new GetChatListReq();
        req.mode = 0;
        DataManager.getInstance().updateGetChatListData(req);
    }

    private void doNotificationSet(){
        NotificationSetReq req = new NotificationSetReq();
        // Reads roomID and isNotify set by the menu handler, so both must be assigned before this
        // call.
        req.chatRoomID = roomID;
        req.setNotification = isNotify;
        DataManager.getInstance().updateNotificationSetData(req);
    }

    private void doChatRoomDelete(){
        ChatRoomDeleteReq req = new ChatRoomDeleteReq();
        // Uses roomID, which showDeleteRoomDialog sets just before calling this.
        req.roomID = roomID;
        req.hash = "";
        req.type = 0;
        DataManager.getInstance().updateChatRoomDeleteData(req);
    }

    private void doChatRoomHidden(){
        // Sends a ChatRoomDeleteReq carrying only the room and type; the hidden request is told
        // apart by going through updateChatRoomHiddenData.
        ChatRoomDeleteReq req = new ChatRoomDeleteReq();
        req.roomID = roomID;
        req.type = 0;
        DataManager.getInstance().updateChatRoomHiddenData(req);
    }

    private void doChatroomInviteReply(int groupPosition, int childPosition, boolean isAccept) {
        // Cleared before sending; update sets it back when any ChatroomInviteReplyRes arrives.
        chatroomInviteFlag = false;
        ChatroomInviteReplyReq req = new ChatroomInviteReplyReq();
        // groupPosition is used as the roomChild key directly, which works because keys equal
        // group positions.
        req.roomID = roomChild.get(groupPosition).get(childPosition).chatRoomID;
        req.reply = isAccept;
        DataManager.getInstance().updateChatroomInviteReplyData(req);
    }
    //endregion

    //region Switch
    
    private void switchToLoginFragment(){
        // Opens LoginFragment inside BNContentActivity, started through BNActivity.getActivity()
        // rather than mActivity.
        Bundle loginBundle = new Bundle();
        loginBundle.putSerializable("FragmentType", BNFragmentEnum.LoginFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class)
                .putExtra("Bundle", loginBundle));
    }

    private void switchToInviteFriendGroupFragment() {
        Bundle createGroupBundle = new Bundle();
        createGroupBundle.putSerializable("FragmentType", BNFragmentEnum.InviteFriendGroupFragment);
        BNActivity.getActivity().startActivity(new Intent(BNActivity.getActivity(), BNContentActivity.class)
                .putExtra("Bundle", createGroupBundle));
    }

    /**
     * Public entry point that makes this list the visible tab: sets the title, binds toolbar
     * button 2 to group creation, then requests the cached list and a fresh one.
     */
    public void setSwitch(){
        BNActivity.getActivity().setTitle(BNActivity.getActivity().getString(R.string.chat));

        // Logged-out users go to login first; with no network a toast is shown instead of opening
        // the invite screen.
        BNActivity.getActivity().setButton(2, R.drawable.ic_create_group2).setOnClickListener(v -> {
            if (!DataManager.getInstance().getSP().getIsLogin()) {
                switchToLoginFragment();
            } else if (DataManager.getInstance().isNetworkAvailable()){
                switchToInviteFriendGroupFragment();
            }else{
                Toast.makeText(BNActivity.getActivity(), BNActivity.getActivity().getString(R.string.info_get_fail_msg), Toast.LENGTH_SHORT).show();
            }
        });

        DataManager.getInstance().getLocalData(GetChatListRes.class);

        doGetChatList();
    }

    /**
     * Each switch method adds the FragmentType to the given bundle and starts BNContentActivity
     * with it under the key Bundle.
     */
    private void switchToChatRoomFragment(Bundle data){
        data.putSerializable("FragmentType", BNFragmentEnum.ChatRoomFragment);
        mActivity.startActivity(new Intent(mActivity, BNContentActivity.class)
                .putExtra("Bundle", data));
    }

    private void switchToChatRoomOrderFragment(Bundle data){
        data.putSerializable("FragmentType", BNFragmentEnum.ChatRoomOrderFragment);
        mActivity.startActivity(new Intent(mActivity, BNContentActivity.class)
                .putExtra("Bundle", data));
    }

    private void switchToChatRoomGroupFragment(Bundle data){
        data.putSerializable("FragmentType", BNFragmentEnum.ChatRoomGroupFragment);
        mActivity.startActivity(new Intent(mActivity, BNContentActivity.class)
                .putExtra("Bundle", data));
    }

    private void switchToOrderDetailFragment(Bundle data){
        data.putSerializable("FragmentType", BNFragmentEnum.OrderDetailFragment);
        mActivity.startActivity(new Intent(mActivity, BNContentActivity.class)
                .putExtra("Bundle", data));
    }
    //endregion
}
