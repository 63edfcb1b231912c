/*
 * Shows the user's pocket list and lets them open, add, reorder, copy or delete pockets. The
 * activity observes DataManager: onStart requests the list from the server and from local data,
 * and update applies each response on the UI thread. A long press builds a menu whose entries
 * depend on position and ownership. The chosen action sends a request through DataManager and the
 * reply returns through update, which mostly triggers another list fetch. The observer is
 * registered in onCreate and onStart and removed in onStop and onDestroy, so responses are only
 * handled while the activity is started.
 */
package com.RenreTia.Ride.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.Adapter.FirendCue.PocketListAdapter;
import com.RenreTia.Ride.DataType.FriendCue.PocketDelete.PocketDeleteReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketDelete.PocketDeleteRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListOrderReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListOrderRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketList.PocketListRes;
import com.RenreTia.Ride.DataType.FriendCue.PocketPost.PocketPostReq;
import com.RenreTia.Ride.DataType.FriendCue.PocketPost.PocketPostRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

public class PocketListActivity extends BaseActivity implements Observer {

    private TextView tv_new;
    private ListView lv_pocket;
    /**
     * Handed to the adapter in initList. Rows are changed in place and followed by
     * notifyDataSetChanged, and menu positions index straight into this list.
     */
    private ArrayList<PocketListRes.Result> pocketList;
    private PocketListAdapter pocketListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pocket_list);

        DataManager.getInstance().addObserver(this);
        setActionBar();

        findView();
        initList();
        setListen();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added again here because onStop removes the observer, so returning to the foreground
        // would otherwise leave no listener.
        DataManager.getInstance().addObserver(this);

        // Both the server request and the local read report back as PocketListRes, and whichever
        // arrives last fills the list.
        doPocketList();
        DataManager.getInstance().getLocalData(PocketListRes.class);

    }


    private void setActionBar() {
        setTitle(getString(R.string.pocket_list));
        setBack(true);
    }

    private void findView() {
        tv_new = findViewById(R.id.tv_new);
        lv_pocket = findViewById(R.id.lv_pocket);
    }

    private void initList() {
        pocketList = new ArrayList<>();
        pocketListAdapter = new PocketListAdapter(this, pocketList);
        lv_pocket.setAdapter(pocketListAdapter);

        lv_pocket.setOnItemClickListener((parent, view, position, id) -> {
            // Opening a pocket needs location permission. The map screen opens read-only (editAble
            // false) with the pocket's title, id, places, member state and share flag.
            if(!Method.hasLocationPermission(this, view)) return;
            if(position < 0) return;
            Bundle mBundle = new Bundle();
            mBundle.putBoolean("editAble", false);
            mBundle.putString("title", pocketList.get(position).title);
            mBundle.putString("pocketID", pocketList.get(position).pocketID);
            mBundle.putSerializable("places", pocketList.get(position).places);
            mBundle.putInt("state", pocketList.get(position).memberState);
            mBundle.putInt("category", 4);
            mBundle.putBoolean("isShare", pocketList.get(position).share);
            changeToPocketMapActivity(mBundle);
        });


        lv_pocket.setOnItemLongClickListener((parent, view, position, id) -> {
            Method.logE("iii", "" + position);

            // The removals assume the array lists move up, move down, copy and delete in that
            // order. Index 1 is removed before index 0 so each index still refers to the original
            // order. Example: a single pocket owned by the user starts as [up, down, copy,
            // delete], becomes [up, copy, delete], then becomes [copy, delete].
            String[] options = getResources().getStringArray(R.array.pocket_list_option_list);
            ArrayList<String> optionList = new ArrayList<>(Arrays.asList(options));
            // Only the host keeps the delete entry.
            if (!pocketList.get(position).hostID.equals(DataManager.getInstance().getSP().getUserID())) {
                optionList.remove(3);
            }
            // The last item cannot move down and the first cannot move up. With a single item,
            // both move options are removed.
            if (position == pocketList.size() - 1) {
                optionList.remove(1);
            }
            if (position == 0) {
                optionList.remove(0);
            }
            options = optionList.toArray(new String[0]);

            // Effectively final copy so the click lambda can read the trimmed list.
            String[] finalOptions = options;
            DialogManager.getInstance().showList(this, options).setOnItemClickListener((parent1, view1, position1, id1) -> {
                DialogManager.getInstance().cancelDialog();
                // The shown entries shift with position and ownership, so each slot is resolved by
                // comparing its label text. Example: for a middle pocket owned by someone else the
                // list is [up, down, copy], so slot 2 is copy.
                switch (position1) {
                    case 0:
                        if (finalOptions[0].equals(getString(R.string.move_up))) {
                            setMovePocket(position, true);
                        } else if (finalOptions[0].equals(getString(R.string.move_down))) {
                            setMovePocket(position, false);
                        } else if (finalOptions[0].equals(getString(R.string.copy_pocket))) {
                            doPocketPost(position);
                        }
                        break;
                    case 1:
                        if (finalOptions[1].equals(getString(R.string.move_down))) {
                            setMovePocket(position, false);
                        } else if (finalOptions[1].equals(getString(R.string.copy_pocket))) {
                            doPocketPost(position);
                        } else if (finalOptions[1].equals(getString(R.string.delete_pocket))) {
                            showDeletePocketDialog(position);
                        }
                        break;
                    case 2:
                        if (finalOptions[2].equals(getString(R.string.copy_pocket))) {
                            doPocketPost(position);
                        } else if (finalOptions[2].equals(getString(R.string.delete_pocket))) {
                            showDeletePocketDialog(position);
                        }
                        break;
                    case 3:
                        if (finalOptions[3].equals(getString(R.string.delete_pocket))) {
                            // The ownership check is repeated, and showDeletePocketDialog checks
                            // it a third time.
                            if (pocketList.get(position).hostID.equals(DataManager.getInstance().getSP().getUserID())) {
                                showDeletePocketDialog(position);
                            }
                        }
                        break;
                }
            });
            return true;
        });
    }

    private void setMovePocket(int position, boolean moveUp) {
        // Moving up swaps the row with the one above and moving down swaps it with the one below.
        // Example: position 2 moving up swaps indexes 1 and 2.
        Collections.swap(pocketList,
                moveUp ? position - 1 : position,
                !moveUp ? position + 1 : position
        );
        pocketListAdapter.notifyDataSetChanged();
        // Sends the full new order of pocket ids, not just the pair that moved.
        String pocketIDs[] = new String[pocketList.size()];
        for (int i = 0; i < pocketList.size(); i++) {
            pocketIDs[i] = pocketList.get(i).pocketID;
        }
        doPocketListOrder(pocketIDs);
    }

    private void showDeletePocketDialog(int position) {
        // Non-hosts get no dialog at all.
        if (!pocketList.get(position).hostID.equals(DataManager.getInstance().getSP().getUserID())) {
            return;
        }
        DialogManager.getInstance().showMessage(this, getString(R.string.delete_the_pocket_msg)
        ).setOnClickListener(v -> {
            DialogManager.getInstance().cancelDialog();
            // Uses the position captured when the menu opened, so it refers to the row that was
            // long-pressed.
            doPocketDelete(pocketList.get(position).pocketID);
            // The row is removed locally right away. If the delete fails, the list is fetched
            // again from the server.
            pocketList.remove(position);
            pocketListAdapter.notifyDataSetChanged();
        });

    }


    private void setListen() {
        tv_new.setOnClickListener(v -> {
            if(!Method.hasLocationPermission(this, v)) return;
            Intent mIntent = new Intent(PocketListActivity.this, PocketMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mIntent);
        });
    }

    private void changeToPocketMapActivity(Bundle mBundle) {
        Intent mIntent = new Intent(PocketListActivity.this, PocketMapActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
    }


    /**
     * DataManager api請求
     */

    private void doPocketList() {
        DataManager.getInstance().updatePocketListData(new PocketListReq());
    }

    private void doPocketListOrder(String[] pocketIDs) {
        PocketListOrderReq req = new PocketListOrderReq();
        req.pocketIDs = pocketIDs;
        DataManager.getInstance().updatePocketListOrderData(req);
    }

    private void doPocketPost(int position) {
        PocketPostReq req = new PocketPostReq();
        // The copy keeps the original title with the localized copy word in parentheses, plus the
        // same places.
        req.title = pocketList.get(position).title + "(" + getString(R.string.copy) + ")";
        req.places = pocketList.get(position).places;
        DataManager.getInstance().updatePocketPostData(req);
    }

    private void doPocketDelete(String pocketID) {
        PocketDeleteReq req = new PocketDeleteReq();
        req.pocketID = pocketID;
        DataManager.getInstance().updatePocketDeleteData(req);
    }


    @Override
    public void update(Observable o, Object obj) {
        // DataManager may notify from another thread, so every branch touches views only inside
        // runOnUiThread. A status of 0 counts as success.
        if (obj instanceof PocketListRes) {
            runOnUiThread(() -> {
                PocketListRes res = (PocketListRes) obj;
                if (res.status == 0) {
                    pocketList.clear();
                    // Replaces the whole list, scrolls back to the top, and hides the ListView
                    // when there are no pockets.
                    Collections.addAll(pocketList, res.results);
                    pocketListAdapter.notifyDataSetChanged();
                    lv_pocket.setSelection(0);
                    lv_pocket.setVisibility(pocketList.size() > 0 ? View.VISIBLE : View.GONE);           // 判斷當前數據是否為 0
                }
            });
        } else if (obj instanceof PocketDeleteRes) {
            PocketDeleteRes res = (PocketDeleteRes) obj;
            runOnUiThread(() -> {
                if (res.status == 0) {
                    // The row was already removed in the delete dialog, so success only refreshes
                    // the view and failure refetches to restore the row.
                    pocketListAdapter.notifyDataSetChanged();
                    Toast.makeText(this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                } else {
                    doPocketList();
                    Toast.makeText(this, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (obj instanceof PocketListOrderRes) {
            PocketListOrderRes res = (PocketListOrderRes) obj;
            runOnUiThread(() -> {
                // Success and failure both refetch, so a failed move drops the local swap in
                // favour of the server's order.
                if (res.status == 0) {
                    doPocketList();
                    Toast.makeText(this, getString(R.string.move_success), Toast.LENGTH_SHORT).show();
                } else {
                    doPocketList();
                    Toast.makeText(this, getString(R.string.move_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (obj instanceof PocketPostRes) {
            PocketPostRes res = (PocketPostRes) obj;
            runOnUiThread(() -> {
                if (res.status == 0) {
                    // A successful copy refetches so the new pocket appears. A failure leaves the
                    // list unchanged.
                    doPocketList();
                    Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.copy_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed on both stop and destroy, so any later response is ignored until onStart
        // registers the observer again.
        DataManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager.getInstance().deleteObserver(this);
    }
}
