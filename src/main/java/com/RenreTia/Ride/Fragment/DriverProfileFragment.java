/*
 * Shows one driver's profile for an order and lets the passenger favorite, block, call or select
 * that driver. onCreateView wires the views, registers with DataManager and asks for the driver
 * detail; every reply comes back through update, which dispatches on the reply's class. A
 * successful detail reply fills the views and attaches the click handlers that depend on it. The
 * "call" argument decides what the main button does: 0 offers video, audio or phone, while 1 and 2
 * send a decision request whose reply pops the back stack. The stored replies, RTCState,
 * blockStatus and isFavorite carry state between a click and the reply it triggers.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.Activity.CallingActivity;
import com.RenreTia.Ride.Adapter.ListDriverRatingAdapter;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetReq;
import com.RenreTia.Ride.DataType.ChatRoom.ChatroomTarget.ChatroomTargetRes;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderRequestDecide.OrderRequestDecideReq;
import com.RenreTia.Ride.DataType.OrderRequestDecide.OrderRequestDecideRes;
import com.RenreTia.Ride.DataType.OrderRequestDecideDriver.OrderRequestDecideDriverReq;
import com.RenreTia.Ride.DataType.OrderRequestDecideDriver.OrderRequestDecideDriverRes;
import com.RenreTia.Ride.DataType.OrderRequestDetail.GradeHistory;
import com.RenreTia.Ride.DataType.OrderRequestDetail.OrderRequestDetailReq;
import com.RenreTia.Ride.DataType.OrderRequestDetail.OrderRequestDetailRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.TaxiBlock.TaxiBlockReq;
import com.RenreTia.Ride.DataType.UserFavoriteDriver.UserFavoriteDriverReq;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.CustomScrollView;
import com.RenreTia.Ride.Tools.Method;
import com.RenreTia.Ride.Tools.listView.ResizeListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Observable;

/**
 * Replies reach update through the inherited observer hook, and each branch that touches views
 * posts its work with runOnUiThread.
 */
public class DriverProfileFragment extends ObserverFragment {
    private ImageView img_car, img_driver, img_favorite, img_license;
    private LinearLayout ll_favorite,ll_noPassengersReview;
    private TextView tv_name, tv_price, tv_distance, phone, guests, punctual,
            service, condition, gender, language, carnum, seats, brand, carage,
            special,remark, choose_txt,tv_favorite;
    private CustomScrollView scrollView;

    private ResizeListView listView;
    private ListDriverRatingAdapter myArrayAdapter;
    /**
     * Backing list owned by the rating adapter; update clears and refills it on each successful
     * detail reply, and the list view only reflects the change after notifyDataSetChanged.
     */
    private ArrayList<GradeHistory> gradeList = new ArrayList<GradeHistory>();
    private View v;
    private View moreView;
    /**
     * Latest detail reply, null until the first one arrives; the photo, phone and call handlers
     * that read it are attached only inside update, and the favorite click checks it for null.
     */
    private OrderRequestDetailRes orderRequestDetailRes;
    /**
     * Stored only from a status 0 chatroom reply and read by changeToCallingActivity when the call
     * is started.
     */
    private ChatroomTargetRes chatroomTargetRes;
    /**
     * The code treats 3 as the blocked state; the settings menu toggles it between 2 and 3 and
     * update overwrites it with the server value.
     */
    private int blockStatus = 2;
    /**
     * Stays 0 until a call type is picked in showCallMode; the chatroom reply reads it to choose
     * which permissions to ask for and whether the call is video.
     */
    private int RTCState = 0;
    /**
     * Mirrors the favorite control so the next click knows whether to add or remove.
     */
    private boolean isFavorite = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Called after requestPermissions in the chatroom branch of update; the stored
        // chatroomTargetRes is what the call is then started with.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, returns with no toast and no call.
        if (grantResults.length < 1) {
            return;
        }

        if (requestCode == Reference.Request_PERMISSION) {
            // A single denied permission stops the call; only when every entry is granted does it
            // continue.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(mActivity, getString(R.string.cannot_use_this_function), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            changeToCallingActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_driver_profile, container, false);
        setActionBar();
        // findView must run before ListCreate, which uses listView, scrollView and the footer
        // wiring on those references.
        findView();
        ListCreate();
        // The icon and label flip before the request is sent, with mode 0 sent when adding and
        // mode 1 when removing; clicks before the first detail reply are ignored.
        ll_favorite.setOnClickListener( view -> {
            if( orderRequestDetailRes != null) {
                if (!isFavorite) {  //No Favorite
                    img_favorite.setImageResource(R.drawable.btn_friends_love2);
                    tv_favorite.setText(getString(R.string.join_already));
                    isFavorite = true;
                    doUserFavoriteDriver(0);
                } else {    //Already Favorite
                    img_favorite.setImageResource(R.drawable.btn_friends_love1);
                    tv_favorite.setText(getString(R.string.favorite_add));
                    isFavorite = false;
                    doUserFavoriteDriver(1);
                }
            }
        });

        // Any "call" value other than 0, 1 or 2 leaves the layout's own button text.
        if (getArguments().getInt("call") == 0) {
            choose_txt.setText(getString(R.string.free_call));
        }
        if(getArguments().getInt("call") == 1 || getArguments().getInt("call") == 2){
            choose_txt.setText(getString(R.string.select));
        }

        // Posted so the reset runs after the first layout pass.
        scrollView.post(() -> scrollView.scrollTo(0, 0));

        // Dismissed in update once the detail reply arrives, whatever its status.
        DialogManager.getInstance().showLoading(mActivity);
        // Registered before the first request, whose reply can come before onActivityCreated
        // (Observable ignores the second registration there).
        DataManager.getInstance().addObserver(this);
        // The first request asks for up to 50 rating entries.
        doOrderRequestDetailReq( 50 );

        return v;
    }

    private void setActionBar(){
        mActivity.setTitle(getString(R.string.driver_info));
        mActivity.setBack(true);
    }

    private void findView() {
        scrollView = v.findViewById(R.id.scrollView);
        img_car = (ImageView) v.findViewById(R.id.img_car);
        img_driver = (ImageView) v.findViewById(R.id.img_driver);
        img_favorite = (ImageView) v.findViewById(R.id.img_favorite);
        img_license = (ImageView) v.findViewById(R.id.img_license);
        tv_name = (TextView) v.findViewById(R.id.tv_name);
        tv_favorite = (TextView) v.findViewById(R.id.tv_favorite);
        tv_price = (TextView) v.findViewById(R.id.tv_price);
        tv_distance = (TextView) v.findViewById(R.id.tv_distance);
        phone = (TextView) v.findViewById(R.id.phone);
        guests = (TextView) v.findViewById(R.id.guests);
        punctual = (TextView) v.findViewById(R.id.punctual);
        service = (TextView) v.findViewById(R.id.service);
        condition = (TextView) v.findViewById(R.id.condition);
        gender = (TextView) v.findViewById(R.id.gender);
        language = (TextView) v.findViewById(R.id.language);
        carnum = (TextView) v.findViewById(R.id.carnum);
        seats = (TextView) v.findViewById(R.id.seats);
        brand = (TextView) v.findViewById(R.id.brand);
        carage = (TextView) v.findViewById(R.id.carage);
        special = (TextView) v.findViewById(R.id.special);
        remark = (TextView) v.findViewById(R.id.remarkAddress);
        choose_txt = (TextView) v.findViewById(R.id.choose_txt);
        ll_favorite = (LinearLayout) v.findViewById(R.id.ll_favorite);
        ll_noPassengersReview = (LinearLayout) v.findViewById(R.id.ll_noPassengersReview);

        listView = (ResizeListView) v.findViewById(R.id.list);
    }

    /**
     * Sets up the rating list with a load-more footer, a tap that opens the full review text, and
     * two triggers that ask for a larger list.
     */
    private void ListCreate() {
        myArrayAdapter = new ListDriverRatingAdapter(mActivity, gradeList);

        listView.setSelector(R.drawable.list_item_selector);
        moreView = View.inflate(mActivity, R.layout.load_more, null);
        listView.addFooterView(moreView);
        listView.setAdapter(myArrayAdapter);
        myArrayAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A rating with an empty message opens no dialog.
            if(gradeList.get(position).message.length()<1){
                return;
            }

            AlertDialog b = DialogManager.getInstance().createDialog(mActivity);
            View dialogV = View.inflate(mActivity, R.layout.dialog_evaluation_board, null);
            b.setContentView(dialogV);

            TextView tv_message = (TextView) dialogV.findViewById(R.id.tv_message);
            Button btn_cancel = (Button) dialogV.findViewById(R.id.btn_cancel);

            tv_message.setText(gradeList.get(position).message);

            btn_cancel.setOnClickListener(view1 -> b.cancel());
        });

        // Asks for the whole list again with a limit 50 above the current count, e.g. 50 entries
        // loaded gives a limit of 100; update then replaces gradeList with the larger result
        // instead of appending.
        moreView.setOnClickListener(view -> {
            moreView.setVisibility(View.VISIBLE);
            doOrderRequestDetailReq(gradeList.size() + 50);
        });

        scrollView.getView();
        scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {

            @Override
            public void onTop() {
            }

            @Override
            public void onScroll() {
            }

            // Reaching the bottom of the scroll view sends the same request; the footer is hidden
            // again by update after a successful reply.
            @Override
            public void onBottom() {
                doOrderRequestDetailReq(gradeList.size() + 50);
                moreView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from update on each successful reply; each handler reads orderRequestDetailRes at
     * click time, so it uses the latest reply.
     */
    private void photoOnClick(){
        // Each photo opens PictureAlbumFragment with that photo's ID under the "PhotoID" key.
        img_driver.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("PhotoID", orderRequestDetailRes.results.facePhoto);
            mActivity.switchTo(new PictureAlbumFragment(), bundle);
        });
        img_car.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("PhotoID", orderRequestDetailRes.results.carPhoto);
            mActivity.switchTo(new PictureAlbumFragment(), bundle);
        });
        phone.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // Opens the dialer with the number filled in; ACTION_DIAL needs no call permission
            // because the user still presses call.
            intent.setData(Uri.parse("tel:" + orderRequestDetailRes.results.phone.number));
            mActivity.startActivity(intent);
        });
    }

    private void changeToCallingActivity() {
        // Starts the call as host, using the room and target from the stored chatroom reply;
        // RTCState picks video or audio.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHost", true);
        bundle.putBoolean("isVideo", RTCState == 1); // 1:video, 2:audio
        bundle.putString("roomID", chatroomTargetRes.results.roomID);
        bundle.putString("targetID",  chatroomTargetRes.results.target.userID);
        bundle.putString("photo",  chatroomTargetRes.results.target.photo);
        bundle.putString("name",  chatroomTargetRes.results.target.name);
        mActivity.startActivity(new Intent(mActivity, CallingActivity.class).putExtras(bundle));
    }

    /**
     * Driver and order come from the fragment arguments, and only the limit changes between calls;
     * the reply arrives in update as an OrderRequestDetailRes.
     */
    private void doOrderRequestDetailReq(long limit) {
        OrderRequestDetailReq req = new OrderRequestDetailReq();
        req.orderID = getArguments().getString("orderID");
        req.driverID = getArguments().getString("driverID");
        req.limit = limit;
        DataManager.getInstance().updateOrderRequestDetailData(req);
    }

    /**
     * Mode 0 is sent when adding the driver to favorites and mode 1 when removing, as the favorite
     * click shows.
     */
    private void doUserFavoriteDriver(int mode) {
        UserFavoriteDriverReq req = new UserFavoriteDriverReq();
        req.driverID = getArguments().getString("driverID");
        req.mode = mode;
        DataManager.getInstance().updateUserFavoriteDriverData(req);
    }

    /**
     * Mode 0 is sent from the block confirmation and mode 1 from the unblock confirmation.
     */
    private void doTaxiBlock(int mode) {
        TaxiBlockReq req = new TaxiBlockReq();
        req.targetID = getArguments().getString("driverID");
        req.mode = mode;
        DataManager.getInstance().updateTaxiBlockData(req);
    }

    /**
     * Used when "call" is 1; the loading dialog shown here is closed in update's
     * OrderRequestDecideRes branch.
     */
    private void doOrderRequestDecide() {
        OrderRequestDecideReq req = new OrderRequestDecideReq();
        req.orderID = getArguments().getString("orderID");
        req.driverID = getArguments().getString("driverID");
        DataManager.getInstance().updateOrderRequestDecideData(req);
        DialogManager.getInstance().showLoading(mActivity);
    }

    /**
     * Used when "call" is not 1; unlike doOrderRequestDecide it shows no loading dialog.
     */
    private void doOrderRequestDecideDriver() {
        OrderRequestDecideDriverReq req = new OrderRequestDecideDriverReq();
        req.orderID = getArguments().getString("orderID");
        req.driverID = getArguments().getString("driverID");
        req.isImmediate = getArguments().getBoolean("isInstant");
        // callmode 1 sends type 0 and callmode 2 sends type 1; any other value leaves req.type at
        // its default.
        if(getArguments().getInt("callmode") == 1) {
            req.type = 0;
        }
        else if(getArguments().getInt("callmode") == 2) {
            req.type = 1;
        }
        DataManager.getInstance().updateOrderRequestDecideDriverData(req);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof OrderRequestDetailRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // The reply is stored before its status is checked, so a failed reply still
                // replaces the previous one, though it changes no views.
                orderRequestDetailRes = (OrderRequestDetailRes) data;
                if (orderRequestDetailRes.status != 0) return;
                // Hides the load-more footer once a page has arrived.
                moreView.setVisibility(View.GONE);
                AsyncImageLoader.loadImage(img_driver, orderRequestDetailRes.results.facePhoto);
                AsyncImageLoader.loadImage(img_car, orderRequestDetailRes.results.carPhoto,3);
                if (orderRequestDetailRes.results.isFavorite) {
                    img_favorite.setImageResource(R.drawable.btn_friends_love2);
                    isFavorite = orderRequestDetailRes.results.isFavorite;
                    tv_favorite.setText(getString(R.string.join_already));
                }else {
                    img_favorite.setImageResource(R.drawable.btn_friends_love1);
                    tv_favorite.setText(getString(R.string.favorite_add));
                }
                // This array is captured by the menu handler and passed to showList on every open,
                // so changing listData[0] later changes the label the next time the menu is
                // opened.
                String[] listData = {getString(R.string.block_driver),getString(R.string.cancel)};
                blockStatus = orderRequestDetailRes.results.blockStatus;
                // A blocked driver's favorite control is hidden so it cannot be used.
                if (blockStatus == 3) { //已封鎖
                    listData[0] = getString(R.string.unblocking);
                    ll_favorite.setVisibility(View.INVISIBLE);
                } else {
                    listData[0] = getString(R.string.block_driver);
                }

                // The action bar button's listener is replaced on every successful reply, so it
                // always works on the newest listData.
                mActivity.setButton(2, R.drawable.ic_profile_friendsetting).setOnClickListener(view -> {
                    DialogManager.getInstance().showList(mActivity ,listData)
                            .setOnItemClickListener((adapterView, view1, i, l) -> {
                        DialogManager.getInstance().cancelDialog();
                        // Only the first item acts; the cancel item is handled by the cancelDialog
                        // call above.
                        if (i == 0) {
                            // On the unblock path, blockStatus and the label change as soon as the
                            // item is picked, while the request is sent only when the message is
                            // confirmed.
                            if (blockStatus == 3) {
                                blockStatus = 2;
                                listData[0] = getString(R.string.block_driver);
                                DialogManager.getInstance().showMessage(mActivity, getString(R.string.str_friend_unblock_msg, orderRequestDetailRes.results.name), true).setOnClickListener(v -> {
                                    Toast.makeText(mActivity,getString(R.string.unblocking_success),Toast.LENGTH_SHORT).show();
                                    ll_favorite.setVisibility(View.VISIBLE);
                                    doTaxiBlock(1);
                                    DialogManager.getInstance().cancelDialog();
                                });
                            }else {
                                // On the block path all state changes and the request wait for
                                // confirmation, and the favorite control is reset to its
                                // not-favorite look.
                                DialogManager.getInstance().showMessage(mActivity, getString(R.string.str_friend_block_msg, orderRequestDetailRes.results.name), true).setOnClickListener(v -> {
                                    Toast.makeText(mActivity,getString(R.string.blocking_success),Toast.LENGTH_SHORT).show();
                                    blockStatus = 3;
                                    listData[0] = getString(R.string.unblocking);
                                    ll_favorite.setVisibility(View.INVISIBLE);
                                    img_favorite.setImageResource(R.drawable.btn_friends_love1);
                                    tv_favorite.setText(getString(R.string.favorite_add));
                                    doTaxiBlock(0);
                                    DialogManager.getInstance().cancelDialog();
                                });
                            }
                        }
                    });
                });

                tv_name.setText(orderRequestDetailRes.results.name);
                phone.setText(orderRequestDetailRes.results.phone.number);
                //sex
                if (orderRequestDetailRes.results.gender == 0) {
                    gender.setText(getString(R.string.gender_secret));
                } else if (orderRequestDetailRes.results.gender == 1) {
                    gender.setText(getString(R.string.gender_male));
                } else if (orderRequestDetailRes.results.gender == 2) {
                    gender.setText(getString(R.string.gender_female));
                }
                //Ratings
                DecimalFormat df = new DecimalFormat("#.#");
                punctual.setText(df.format(orderRequestDetailRes.results.grade.onTime));
                if(orderRequestDetailRes.results.grade.onTime == 0){
                    punctual.setText(getString(R.string.no_review));
                }
                service.setText(df.format(orderRequestDetailRes.results.grade.service));
                if(orderRequestDetailRes.results.grade.service == 0){
                    service.setText(getString(R.string.no_review));
                }
                condition.setText(df.format(orderRequestDetailRes.results.grade.car));
                if(orderRequestDetailRes.results.grade.car == 0){
                    condition.setText(getString(R.string.no_review));
                }
                //distance
                if (getArguments().getInt("region") == 0) {
                    String price = "";
                    if (getArguments().getInt("call") != 0) {
                        price = "(" + getString(R.string.str_distance, df.format(orderRequestDetailRes.results.distance)) + ")";
                        tv_distance.setText(price);
                    }
                } else {
                    String distan;
                    distan = "(" + getString(R.string.one_car_fee) + ")";
                    tv_distance.setText(distan);
                }

                //Language
                String sk = "";
                // Codes 1 to 4 each append a language label and a space, e.g. {1, 2} gives two
                // labels; a 0 anywhere replaces everything with the unfilled text and stops, so
                // {2, 0} also shows unfilled.
                for (int i = 0; i < orderRequestDetailRes.results.skill.length; i++) {
                    if (orderRequestDetailRes.results.skill[i] == 0) {
                        sk = getString(R.string.unfilled);
                        break;
                    }else{
                        if ( orderRequestDetailRes.results.skill[i] == 1) {
                            sk += getString(R.string.language_zh) + " ";
                        }
                        if ( orderRequestDetailRes.results.skill[i] == 2) {
                            sk += getString(R.string.language_en) + " ";
                        }
                        if ( orderRequestDetailRes.results.skill[i] == 3) {
                            sk += getString(R.string.language_zh_tw) + " ";
                        }
                        if ( orderRequestDetailRes.results.skill[i] == 4) {
                            sk += getString(R.string.language_jp) + " ";
                        }
                    }
                }
                // An empty skill array leaves sk empty, and the view then keeps whatever text it
                // had.
                if (!sk.equals("")) {
                    language.setText(sk);
                }
                //carnum
                carnum.setText(String.valueOf(orderRequestDetailRes.results.car.licensePlate));

                //price
                tv_price.setVisibility(View.GONE);
                if (getArguments().getInt("call") == 1) {
                    if (orderRequestDetailRes.results.price > 0) {
                        tv_price.setText(getString(R.string.quote) + "  NT" + (int) orderRequestDetailRes.results.price);
                    } else if (orderRequestDetailRes.results.price == 0) {
                        tv_price.setText(getString(R.string.wait_quote));
                    } else {
                        tv_price.setText(getString(R.string.jump_meter_fee));
                    }
                    tv_price.setVisibility(View.VISIBLE);
                }

                //seats
                seats.setText(getString(R.string.unit_person, orderRequestDetailRes.results.car.seatNum));
                //brand
                brand.setText(orderRequestDetailRes.results.car.brand);
                //carage
                Calendar now = Calendar.getInstance();
                // Age in years is the current year minus releaseDate parsed as an integer, so a
                // releaseDate that is not a plain integer throws NumberFormatException here.
                int age = now.get(Calendar.YEAR) - Integer.valueOf(orderRequestDetailRes.results.car.releaseDate);
                carage.setText(getString(R.string.unit_year, age));

                special.setText(orderRequestDetailRes.results.customizedRemark);
                //remark
                if (!orderRequestDetailRes.results.remark.equals("")){
                    remark.setText(orderRequestDetailRes.results.remark);
                }else{
                    remark.setText(getString(R.string.not_edited_yet));
                }
                img_license.setImageResource(orderRequestDetailRes.results.license.isVerify ? R.drawable.license : R.drawable.ic_license);
                guests.setText(String.valueOf(orderRequestDetailRes.results.numOfService));
                //Grade list
                if( orderRequestDetailRes.results.gradeHistory.length < 1 ){
                    listView.setVisibility(View.GONE);
                    ll_noPassengersReview.setVisibility(View.VISIBLE);
                }else{
                    gradeList.clear();
                    Collections.addAll(gradeList, orderRequestDetailRes.results.gradeHistory);
                    myArrayAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    ll_noPassengersReview.setVisibility(View.GONE);
                }

                //CallBtn
                photoOnClick();
                // For "call" 0 the button offers video, audio or phone; for 1 and 2 it goes
                // through showStateDialog, which chooses between the two decision requests.
                choose_txt.setOnClickListener(view -> {
                    if(getArguments().getInt("call") == 0){
                        showCallMode(orderRequestDetailRes.results.phone.number);
                    }
                    if (getArguments().getInt("call") == 1){
                        showStateDialog();
                    }
                    if(getArguments().getInt("call") == 2){
                        showStateDialog();
                    }
                });
            });
        } else if (data instanceof OrderRequestDecideRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderRequestDecideRes res = (OrderRequestDecideRes) data;
                // Status 5 is handled the same as 0; any other status shows the first error
                // message and keeps this screen.
                if (res.status != 0 && res.status != 5) {
                    Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    return;
                }
                FragmentManager fm = mActivity.getSupportFragmentManager();
                // Pops back to the entry second from the top, inclusive, which removes the top two
                // entries, e.g. with 3 entries only the bottom one remains; with fewer than 2
                // nothing is popped.
                if (fm.getBackStackEntryCount() >= 2) {
                    fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        } else if (data instanceof OrderRequestDecideDriverRes) {
            mActivity.runOnUiThread(() -> {
                OrderRequestDecideDriverRes res = (OrderRequestDecideDriverRes) data;
                // No loading dialog is cancelled here because doOrderRequestDecideDriver never
                // showed one.
                if (res.status != 0) {
                    Toast.makeText(mActivity, res.errMsgs[0], Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-zero quoteResult means the driver could not take the order, and the screen
                // stays open.
                if (res.quoteResult != 0) {
                    Toast.makeText(mActivity, getString(R.string.designate_driver_fail_unable_carry), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.select_success), Toast.LENGTH_SHORT).show();
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    // For callmode 1 the host is finished when its toString names MapModeActivity,
                    // otherwise two entries are popped; the order detail is then requested. Any
                    // other callmode only pops two entries.
                    if ( getArguments().getInt("callmode") == 1){
                        if (mActivity.toString().contains("MapModeActivity")) {
                            mActivity.finish();
                        } else {
                            fm.popBackStack();
                            fm.popBackStack();
                        }
                        doOrderDetail();
                    }else {
                        fm.popBackStack();
                        fm.popBackStack();
                    }
                }
            });
        } else if (data instanceof ChatroomTargetRes) {
            // This branch runs on the caller's thread; only the error message is posted to the UI
            // thread.
            ChatroomTargetRes chatroomTargetRes = (ChatroomTargetRes) data;
            if (chatroomTargetRes.status == 0) {
                this.chatroomTargetRes = chatroomTargetRes;

                //图聊 && 语聊
                if (RTCState == 1) {
                    String[] MANDATORY_PERMISSIONS = {    // 取得拍攝用權限
                            "android.permission.CAMERA",
                            "android.permission.RECORD_AUDIO"
                    };
                    // With all permissions already held the call starts at once; otherwise
                    // onRequestPermissionsResult continues the flow with the same request code.
                    if (!Method.hasPermissions(mActivity , MANDATORY_PERMISSIONS)) {
                        requestPermissions(MANDATORY_PERMISSIONS, Reference.Request_PERMISSION);
                    } else {  // 已擁有拍攝權
                        changeToCallingActivity();
                    }
                }
                else if (RTCState == 2) {
                    String[] MANDATORY_PERMISSIONS = {    // 取得錄音權限
                            "android.permission.RECORD_AUDIO"
                    };
                    if (!Method.hasPermissions(mActivity , MANDATORY_PERMISSIONS)) {
                        requestPermissions(MANDATORY_PERMISSIONS, Reference.Request_PERMISSION);
                    } else {  // 已擁有錄音權
                        changeToCallingActivity();
                    }
                }
            } else {
                mActivity.runOnUiThread(() ->
                    DialogManager.getInstance().showMessage(mActivity, chatroomTargetRes.errMsgs[0], false));
            }
        }
    }

    private void doChatroomTarget(String targetID) {
        // Type is always 5 here; the reply is handled in the ChatroomTargetRes branch of update.
        ChatroomTargetReq req = new ChatroomTargetReq();
        req.targetID = targetID;
        req.type = 5;
        DataManager.getInstance().updateChatroomTargetData(req);
    }

    private void doOrderDetail() {
        // Any exception while building or sending the request is printed and otherwise dropped, so
        // the success path that calls this still finishes.
        try {
            OrderDetailReq req = new OrderDetailReq();
            req.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderDetailData(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCallMode(String number){
        // Positions 0 and 1 set RTCState before asking for the chatroom, because the reply reads
        // it; position 2 opens the dialer, and any other position does nothing.
        String[] list = getResources().getStringArray(R.array.call_option_list);
        DialogManager.getInstance().showList(mActivity, list).setOnItemClickListener((parent, view, position, id) -> {
            DialogManager.getInstance().cancelDialog();
            if(position == 0) {
                RTCState = 1;
                doChatroomTarget( orderRequestDetailRes.results.driverID );
            }else if(position == 1) {
                RTCState = 2;
                doChatroomTarget( orderRequestDetailRes.results.driverID );
            }else if(position == 2){
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + number));
                mActivity.startActivity(intent);
            }
        });
    }

    private void showStateDialog(){
        // Only reached from the select button with "call" 1 or 2, so the else branch covers "call"
        // 2.
        if(getArguments().getInt("call") == 1) {
            doOrderRequestDecide();
        } else {
            doOrderRequestDecideDriver();
        }
    }

    @Override
    public void onDestroy() {
        // Clears drawables under the root view before the view hierarchy is released, then asks
        // the runtime for a garbage collection.
        if (v != null) {
            unbindDrawables(v.findViewById(R.id.root));
        }
        System.gc();
        super.onDestroy();
    }
}
