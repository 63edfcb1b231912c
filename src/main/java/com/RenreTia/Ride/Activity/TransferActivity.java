/*
 * Forwards chat messages received through the intent extras to chat rooms the user picks on two
 * tabs. The group and friend tab fragments report each pick or unpick through the OnDataPass
 * callbacks, which keep a separate ID list per tab. The confirm button merges the two lists and
 * builds one transit request for the shared DataManager. The activity is registered as a
 * DataManager observer while resumed, and its update callback handles the transit response: on
 * status 0 it returns to BNActivity, otherwise it shows a failure toast.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.RenreTia.Ride.Adapter.TabsAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit.ChatroomMessageTransitReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit.ChatroomMessageTransitRes;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomMessageTransit.Message;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomFriendTransferFragment;
import com.RenreTia.Ride.Fragment.ChatRoom.ChatRoomGroupTransferFragment;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TransferActivity extends BaseActivity implements
        Observer,
        ChatRoomGroupTransferFragment.OnDataPass,
        ChatRoomFriendTransferFragment.OnDataPass {
    private TabHost mTabHost;
    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    private Button btn_confirm;

    private Fragment[] fragmentArray;

    /**
     * Parallel arrays from the intent: doChatroomMessageTransit reads messageType[i] for each
     * message[i], so messageType must be at least as long as message.
     */
    private String[] message;
    private int[] messageType;

    /**
     * Picks from each tab are kept apart, so a deselect on one tab only removes the ID from that
     * tab's list.
     */
    private ArrayList<String> groupRoomIDs = new ArrayList<String>();
    private ArrayList<String> friendRoomIDs = new ArrayList<String>();

    /**
     * When the caller sets isBlock, roomID is handed to the group fragment's removeBlockRoom after
     * the tabs are built.
     */
    private boolean isBlock = false;
    private String roomID;

    @Override
    protected void onStart() {
        super.onStart();
        DataManager.getInstance().addObserver(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        // Registration also happens in onStart and onResume; onPause and onDestroy remove it.
        DataManager.getInstance().addObserver(this);
        setActionBar();
        findView();
        setListen();
        // Without extras, message and messageType stay null, isBlock stays false and roomID stays
        // null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            message = getIntent().getExtras().getStringArray("message");
            messageType = getIntent().getExtras().getIntArray("messageType");
            isBlock = getIntent().getExtras().getBoolean("isBlock", false);
            roomID = getIntent().getExtras().getString("roomID", "");
        }

        mTabHost.setup();
        // On a first creation fragmentArray is always null, so both fragments are built here.
        if(fragmentArray == null){
            fragmentArray = new Fragment[] {
                    new ChatRoomGroupTransferFragment(),
                    new ChatRoomFriendTransferFragment(),
            };
        }


        // Tab order follows fragmentArray: index 0 is the group fragment under the chat title,
        // index 1 is the friend fragment.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager, fragmentArray);
        mTabsAdapter.addTab(mTabHost.newTabSpec(getString(R.string.chat)));
        mTabsAdapter.addTab(mTabHost.newTabSpec(getString(R.string.friend)));

        if (isBlock) {
            // The cast relies on index 0 holding the group fragment, as built above.
            ChatRoomGroupTransferFragment fragment = (ChatRoomGroupTransferFragment) fragmentArray[0];
            fragment.removeBlockRoom(roomID);
        }
    }

    /**
     * 設置ACTIONBAR
     */
    private void setActionBar() {
        setTitle(getString(R.string.message_transfer));
    }

    /**
     * 找元件
     */
    private void findView() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void setListen() {
        btn_confirm.setOnClickListener((View v) -> {
            // Friend picks are merged into groupRoomIDs, skipping IDs already present, so each
            // room is sent once. The merged IDs are taken out of groupRoomIDs after the tap.
            ArrayList<String> merged = new ArrayList<String>();
            for (int i = 0; i < friendRoomIDs.size(); i++) {
                if (!groupRoomIDs.contains(friendRoomIDs.get(i))) {
                    groupRoomIDs.add(friendRoomIDs.get(i));
                    merged.add(friendRoomIDs.get(i));
                }
            }
            if (groupRoomIDs.size() > 0) {
                doChatroomMessageTransit();
            } else {
                Toast.makeText(TransferActivity.this, getString(R.string.select_one_chat_room), Toast.LENGTH_SHORT).show();
            }
            groupRoomIDs.removeAll(merged);
        });
    }

    /**
     * 檢查使用者是否點到輸入區域外
     *
     * @param v     目前焦點元件
     * @param event 事件
     * @return 是否點到輸入區域外
     */
    private boolean isHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText counts, so a null focus returns false. The comparisons are
        // strict, so a touch exactly on an edge counts as outside. Example: an EditText at
        // (10,100) of size 200x50 spans x 10..210 and y 100..150; a touch at (50,120) returns
        // false, and one at (50,200) returns true.
        if (v instanceof EditText) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void doChatroomMessageTransit() {
        ChatroomMessageTransitReq getInfo = new ChatroomMessageTransitReq();
        // Runs while the merged friend IDs are still in groupRoomIDs, so they are included in
        // roomIDs.
        getInfo.roomIDs = new String[groupRoomIDs.size()];
        for (int i = 0; i < groupRoomIDs.size(); i++) {
            getInfo.roomIDs[i] = groupRoomIDs.get(i);
        }
        getInfo.messages = new Message[message.length];
        for (int i = 0; i < message.length; i++) {
            Message msg = new Message();
            // Each message becomes its own Message entry with a single asset.
            msg.asset = new String[]{message[i]};
            // The hash is the current time in milliseconds as a decimal string, so messages built
            // within the same millisecond get the same hash.
            msg.hash = System.currentTimeMillis() + "";
            msg.type = messageType[i];
            getInfo.messages[i] = msg;
        }
        DataManager.getInstance().updateChatroomMessageTransitData(getInfo);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof ChatroomMessageTransitRes) {
            // Status 0 is treated as success.
            if (((ChatroomMessageTransitRes) arg).status == 0) {
                Intent intent = new Intent(TransferActivity.this, BNActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            } else {
                // runOnUiThread posts the toast to the main thread, whatever thread calls update.
                runOnUiThread(() -> {
                    Toast.makeText(TransferActivity.this, getString(R.string.transfer_fail), Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    @Override
    public void onGroupDataPass(String str, int isOnClick) {
        // 0 adds and 1 removes; any other value is ignored. add does not check for duplicates, and
        // remove drops only the first match, so two adds of "r1" followed by one remove still
        // leave one "r1".
        if (isOnClick == 0) {
            groupRoomIDs.add(str);
        } else if (isOnClick == 1) {
            groupRoomIDs.remove(str);
        }
    }

    @Override
    public void onFriendDataPass(String str, int isOnClick) {
        if (isOnClick == 0) {
            friendRoomIDs.add(str);
        } else if (isOnClick == 1) {
            friendRoomIDs.remove(str);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so the keyboard is hidden once, when a touch starts outside
        // the focused EditText.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isHideKeyboard(getCurrentFocus(), ev)) {
                hideKeyboard();
            }
        }
        // The event is always passed on, so hiding the keyboard never blocks the touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Responses that arrive while paused are not delivered here; onResume registers again.
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataManager.getInstance().deleteObserver(this);
    }
}
