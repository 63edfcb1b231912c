/*
 * Builds a rating form from its arguments: a driver header, three star bars and a message, then a
 * list of the other passengers with their own rating rows. Submit sends one of two requests
 * through DataManager, chosen by mode, while a loading dialog shows. The isSend flag blocks
 * repeats until a reply arrives. update() takes either reply on the main thread, clears the flag,
 * and then either replaces this screen with the ratings given or shows the server's first error.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.RenreTia.Ride.Adapter.ListOrderPassengerGradeAdapter;
import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.Grading.GradingReq;
import com.RenreTia.Ride.DataType.Grading.GradingRes;
import com.RenreTia.Ride.DataType.PassengerOrderUserGrade.Driver;
import com.RenreTia.Ride.DataType.PassengerOrderUserGrade.Passenger;
import com.RenreTia.Ride.DataType.PassengerOrderUserGrade.PassengerOrderUserGradeReq;
import com.RenreTia.Ride.DataType.PassengerOrderUserGrade.PassengerOrderUserGradeRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.listView.ResizeListView;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Rates the driver (on time, service, car, message) and the other passengers of a finished ride.
 * Arguments as the order detail screens put them: mode, RoomID, DriverID, DriverName, DriverPhoto,
 * PassengerLength and PassengerID/Name/Photo + index. Mode "Order" sends Passenger/Order/User/Grade
 * for the order RoomID; any other mode sends one Grading of the driver in the carpool room RoomID.
 * On success the screen is replaced by the ratings given (RatingIGaveFragment).
 */
public class GiveDriverGradeFragment extends ObserverFragment {

    /**
     * Root view; findView looks up every widget in it.
     */
    private View v;

    private ImageView img_driverPhoto;
    private TextView tv_driverName;
    private RatingBar rb_onTime, rb_service, rb_car;
    private EditText ed_driverMessage;
    private LinearLayout ll_passenger;
    private ResizeListView lv_passenger;
    private FrameLayout btn_submit;

    private ListOrderPassengerGradeAdapter passengerGradeAdapter;
    /**
     * The same list is shown by the adapter and sent as the passenger array of the order request.
     */
    private ArrayList<Passenger> passengerList = new ArrayList<>();

    /**
     * Set while a rating request is pending, so a second tap sends nothing.
     */
    private boolean isSend = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_give_driver_grade, container, false);
        setActionBar();
        findView();
        // Driver photo and name come straight from the arguments; nothing is fetched for them.
        showDriver();
        initList();
        setListen();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.review));
        mActivity.setBack(true);
    }

    private void findView() {
        img_driverPhoto = v.findViewById(R.id.img_driverPhoto);
        tv_driverName = v.findViewById(R.id.tv_driverName);
        rb_onTime = v.findViewById(R.id.rb_onTime);
        rb_service = v.findViewById(R.id.rb_service);
        rb_car = v.findViewById(R.id.rb_car);
        ed_driverMessage = v.findViewById(R.id.ed_driverMessage);
        ll_passenger = v.findViewById(R.id.ll_passenger);
        lv_passenger = v.findViewById(R.id.lv_passenger);
        btn_submit = v.findViewById(R.id.btn_submit);
    }

    private void showDriver() {
        AsyncImageLoader.loadImage(img_driverPhoto, getArguments().getString("DriverPhoto"));
        tv_driverName.setText(getArguments().getString("DriverName"));
    }

    /**
     * Every passenger of the order except the current user is listed for rating.
     */
    private void initList() {
        String myUserID = DataManager.getInstance().getSP().getUserID();
        // Indexes run from 0 to PassengerLength - 1; with no count argument, getInt gives 0 and
        // the list stays empty.
        for (int i = 0; i < getArguments().getInt("PassengerLength"); i++) {
            // For example, PassengerLength 3 with the user at index 1 lists only passengers 0 and
            // 2.
            if (myUserID.equals(getArguments().getString("PassengerID" + i)))
                continue;
            Passenger passenger = new Passenger();
            passenger.userID = getArguments().getString("PassengerID" + i);
            passenger.name = getArguments().getString("PassengerName" + i);
            passenger.photo = getArguments().getString("PassengerPhoto" + i);
            passengerList.add(passenger);
        }
        passengerGradeAdapter = new ListOrderPassengerGradeAdapter(mActivity, passengerList);
        lv_passenger.setAdapter(passengerGradeAdapter);
        // The passenger section is hidden when only the user rode or when no passengers were
        // passed.
        ll_passenger.setVisibility(passengerList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void setListen() {
        // A star bar set to 0 is raised to 1, as in the passenger rows.
        RatingBar.OnRatingBarChangeListener atLeastOne = (ratingBar, rating, fromUser) -> {
            // The fromUser check keeps the setRating(1) call from re-entering this rule, since
            // that change does not come from the user. A bar the user never touches keeps its
            // starting value.
            if (fromUser && rating < 1)
                ratingBar.setRating(1);
        };
        rb_onTime.setOnRatingBarChangeListener(atLeastOne);
        rb_service.setOnRatingBarChangeListener(atLeastOne);
        rb_car.setOnRatingBarChangeListener(atLeastOne);

        btn_submit.setOnClickListener(view -> {
            mActivity.hideKeyboard();
            // Ignored while a reply is pending; update() clears the flag after success and failure
            // alike.
            if (isSend) return;
            isSend = true;
            DialogManager.getInstance().showLoading(mActivity);
            // A missing mode defaults to "", which takes the Grading path.
            if (getArguments().getString("mode", "").equals("Order"))
                doPassengerOrderUserGrade();
            else
                doGrading();
        });
    }

    private void doPassengerOrderUserGrade() {
        PassengerOrderUserGradeReq req = new PassengerOrderUserGradeReq();
        req.orderID = getArguments().getString("RoomID");
        req.driver = new Driver();
        req.driver.driverID = getArguments().getString("DriverID");
        // Ratings are cast to int, which drops any fraction, e.g. 3.5 becomes 3.
        req.driver.onTime = (int) rb_onTime.getRating();
        req.driver.service = (int) rb_service.getRating();
        req.driver.car = (int) rb_car.getRating();
        req.driver.message = ed_driverMessage.getText().toString();
        // Passengers are sent with whatever fields their objects hold at submit time.
        req.passenger = passengerList.toArray(new Passenger[0]);
        DataManager.getInstance().updatePassengerOrderUserGradeData(req);
    }

    /**
     * A carpool-room rating carries one grade: the mean of the three driver bars.
     */
    private void doGrading() {
        GradingReq req = new GradingReq();
        req.cpRoomID = getArguments().getString("RoomID");
        req.targetID = getArguments().getString("DriverID");
        // For example, bars 5, 4 and 3 give 4.0, while 5, 5 and 4 give about 4.67, kept as a
        // fraction.
        req.grade = (rb_onTime.getRating() + rb_service.getRating() + rb_car.getRating()) / 3f;
        req.comment = ed_driverMessage.getText().toString();
        DataManager.getInstance().updateGradingData(req);
    }

    private void switchToRatingIGaveFragment() {
        // popBackStack is asynchronous, so this fragment's arguments can still be read below; the
        // rating screen then takes this screen's place.
        mActivity.getSupportFragmentManager().popBackStack();
        Bundle bundle = new Bundle();
        // RoomID is passed on as orderID in both modes.
        bundle.putString("orderID", getArguments().getString("RoomID"));
        mActivity.switchTo(new RatingIGaveFragment(), bundle);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof PassengerOrderUserGradeRes || arg instanceof GradingRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // Cleared before the status check, so a failed send can be tried again.
                isSend = false;
                BaseRespond res = (BaseRespond) arg;
                if (res.status == 0) {
                    switchToRatingIGaveFragment();
                } else {
                    // Only the first server error is shown, and the form stays filled for another
                    // try.
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any keyboard left open by the message field when the screen pauses.
        mActivity.hideKeyboard();
    }
}
