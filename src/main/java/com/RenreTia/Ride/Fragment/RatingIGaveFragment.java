/*
 * Shows the ratings for one order, split into ratings the signed-in user gave and ratings the user
 * received. onActivityCreated binds two adapters to the two list fields, then asks DataManager for
 * the order detail, using the "orderID" argument. The answer arrives in update as an
 * OrderDetailRes. On the UI thread, each comment record is sorted into a list or into the single
 * driver card, and the visibility of each section is set. The adapters and update share the same
 * two ArrayLists, so update clears and refills them in place and then notifies the adapters.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Ride.Adapter.ListRatingIGaveAdapter;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailReq;
import com.RenreTia.Ride.DataType.OrderDetail.OrderDetailRes;
import com.RenreTia.Ride.DataType.OrderDetail.Record;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.listView.ResizeListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Observable;

public class RatingIGaveFragment extends ObserverFragment {

    private View v;

    private ListRatingIGaveAdapter myArrayAdapter_give, myArrayAdapter_get;
    /**
     * Both adapters keep these exact list instances, so the lists must be changed in place and
     * never reassigned, or the adapters would keep showing the old lists.
     */
    private ArrayList<Record> gradeList_give = new ArrayList<Record>();
    private ArrayList<Record> gradeList_get = new ArrayList<Record>();

    private ImageView photo_give, photo_get;
    private TextView name_give, name_get, punctual, service, condition, remark_give, remark_get;
    private RatingBar ratingBar_get;
    private ResizeListView list_give, list_get;

    private LinearLayout get, give, give_noGrade, give_graded, get_noGrade, get_graded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_rating_i_gave, container, false);
        setActionBar();
        findView();
        // Lets the given remark scroll by touch when its message is taller than the view.
        remark_give.setMovementMethod(new ScrollingMovementMethod());
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.check_out_evaluation));
        mActivity.setBack(true);
    }

    private void findView() {
        name_give = v.findViewById(R.id.name_give);
        name_get = v.findViewById(R.id.name_get);
        punctual = v.findViewById(R.id.punctual);
        service = v.findViewById(R.id.service);
        condition = v.findViewById(R.id.condition);
        remark_give = v.findViewById(R.id.remark_give);
        remark_get = v.findViewById(R.id.remark_get);

        ratingBar_get = v.findViewById(R.id.ratingBar_get);

        list_give = v.findViewById(R.id.list_give);
        list_get = v.findViewById(R.id.list_get);

        photo_give = v.findViewById(R.id.photo_give);
        photo_get = v.findViewById(R.id.photo_get);

        get = v.findViewById(R.id.get);
        give = v.findViewById(R.id.give);
        give_noGrade = v.findViewById(R.id.give_noGrade);
        give_graded = v.findViewById(R.id.give_graded);
        get_noGrade = v.findViewById(R.id.get_noGrade);
        get_graded = v.findViewById(R.id.get_graded);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapters are created before the request goes out because update calls setPassenger
        // and notifyDataSetChanged on both of them.
        CreateGive();
        CreateGet();

        doOrderDetail();
    }

    private void CreateGive() {
        // The third argument is 0 here and 1 for the received list, which is how the shared
        // adapter class tells the two lists apart.
        myArrayAdapter_give = new ListRatingIGaveAdapter(mActivity, gradeList_give, 0);
        list_give.setAdapter(myArrayAdapter_give);
    }

    private void CreateGet() {
        myArrayAdapter_get = new ListRatingIGaveAdapter(mActivity, gradeList_get, 1);
        list_get.setAdapter(myArrayAdapter_get);
    }

    private void doOrderDetail() {
        // Any exception, such as missing arguments, is printed and swallowed, so no request is
        // sent and the lists stay empty.
        try {
            OrderDetailReq orderDetailReq = new OrderDetailReq();
            orderDetailReq.orderID = getArguments().getString("orderID");
            DataManager.getInstance().updateOrderDetailData(orderDetailReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof OrderDetailRes) {
            // Views are touched below, so the work is posted to the UI thread.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderDetailRes orderDetailRes = (OrderDetailRes) arg;
                // The loading dialog is closed for every response, but only a successful response
                // for this fragment's own orderID changes the screen, so detail for another order
                // is ignored.
                if (orderDetailRes.status == 0 &&
                        orderDetailRes.results.orderID.equals(getArguments().getString("orderID"))) {

                    // Clearing first keeps a second response from adding duplicate rows.
                    gradeList_give.clear();
                    gradeList_get.clear();

                    String mMyUserId = DataManager.getInstance().getSP().getUserID();

                    for (int i = 0; i < orderDetailRes.results.comment.length; i++) {
                        for (int j = 0; j < orderDetailRes.results.comment[i].record.length; j++) {
                            if (orderDetailRes.results.comment[i].record[j].userID.equals(mMyUserId)) {//我給的
                                if (orderDetailRes.results.comment[i].isDriver) {//給司機的
                                    AsyncImageLoader.loadImage(photo_give, orderDetailRes.results.comment[i].userPhoto);
                                    name_give.setText(orderDetailRes.results.comment[i].userName);
                                    punctual.setText(String.valueOf(orderDetailRes.results.comment[i].record[j].onTime));
                                    service.setText(String.valueOf(orderDetailRes.results.comment[i].record[j].service));
                                    condition.setText(String.valueOf(orderDetailRes.results.comment[i].record[j].car));
                                    remark_give.setText(orderDetailRes.results.comment[i].record[j].message);

                                } else { //給乘客的
                                    // The record's user fields are overwritten with the rated
                                    // passenger's identity, so the row shows who was rated instead
                                    // of me, the rater.
                                    orderDetailRes.results.comment[i].record[j].userPhoto = orderDetailRes.results.comment[i].userPhoto;
                                    orderDetailRes.results.comment[i].record[j].userName = orderDetailRes.results.comment[i].userName;
                                    orderDetailRes.results.comment[i].record[j].userID = orderDetailRes.results.comment[i].userID;

                                    gradeList_give.add(orderDetailRes.results.comment[i].record[j]);
                                }

                            } else if (orderDetailRes.results.comment[i].userID.equals(mMyUserId)) {//給我的
                                if (orderDetailRes.results.comment[i].record[j].isDriver) {//司機給的
                                    // A driver's rating of me fills the received card with the
                                    // rater's photo, name and message.
                                    AsyncImageLoader.loadImage(photo_get, orderDetailRes.results.comment[i].record[j].userPhoto);
                                    name_get.setText(orderDetailRes.results.comment[i].record[j].userName);
                                    remark_get.setText(orderDetailRes.results.comment[i].record[j].message);

                                    // The grade is rounded half up to a whole star, for example
                                    // 3.5 becomes 4 and 3.4 becomes 3.
                                    BigDecimal b = new BigDecimal(orderDetailRes.results.comment[i].record[j].grade);
                                    int getGrade = b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                                    ratingBar_get.setRating(getGrade);

                                } else {//乘客給的
                                    gradeList_get.add(orderDetailRes.results.comment[i].record[j]);
                                }
                            }
                        }

                    }

                    // Both adapters get the order's passenger data before they are refreshed.
                    myArrayAdapter_give.setPassenger(orderDetailRes.results.passenger);
                    myArrayAdapter_get.setPassenger(orderDetailRes.results.passenger);

                    myArrayAdapter_give.notifyDataSetChanged();
                    myArrayAdapter_get.notifyDataSetChanged();

                    // The order's isGrade flag decides whether the given section shows its graded
                    // block or its not-graded placeholder.
                    if (orderDetailRes.results.isGrade) {
                        give_graded.setVisibility(View.VISIBLE);
                        give_noGrade.setVisibility(View.GONE);
                    } else {
                        give_graded.setVisibility(View.GONE);
                        give_noGrade.setVisibility(View.VISIBLE);
                    }

                    if (gradeList_give.size() == 0) {
                        give.setVisibility(View.GONE);
                    } else {
                        give.setVisibility(View.VISIBLE);
                    }

                    //get list
                    if (!name_get.getText().equals("")) {
                        // A filled-in driver name means a driver rating was received, so the
                        // graded block shows whether or not passengers also rated me. The list
                        // container shows only when the list has rows.
                        get_graded.setVisibility(View.VISIBLE);
                        get_noGrade.setVisibility(View.GONE);
                        if (gradeList_get.size() == 0) {
                            get.setVisibility(View.GONE);
                        } else {
                            get.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no driver rating, the not-graded placeholder shows only when no
                        // passenger rated me either. Otherwise the passenger list replaces it.
                        get_graded.setVisibility(View.GONE);
                        if (gradeList_get.size() == 0) {
                            get.setVisibility(View.GONE);
                            get_noGrade.setVisibility(View.VISIBLE);
                        } else {
                            get.setVisibility(View.VISIBLE);
                            get_noGrade.setVisibility(View.GONE);
                        }
                    }
                }
            });

        }
    }
}
