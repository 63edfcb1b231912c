/*
 * Lets the user edit an existing ride order. It reads the order's seat, baggage, people,
 * taken-seat, remark and share values from the fragment arguments and shows them. The user can
 * then change the counts with minus and plus buttons, switch between shared and non-shared with
 * the radio group, and build the remark from a checkbox dialog. Tapping next sends an OrderEditReq
 * through the DataManager singleton. The OrderEditRes comes back in update(), which closes the
 * screen on success or shows the error. The all_seats label is recomputed after each change:
 * seat_num plus people_num when shared, otherwise seat_num plus allseat_num.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.RenreTia.Ride.DataType.OrderEdit.OrderEditReq;
import com.RenreTia.Ride.DataType.OrderEdit.OrderEditRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.ToggleButtonGroupTableLayout;

import java.util.Observable;

public class OrderEditFragment extends ObserverFragment {

    private FrameLayout next, previous, seat_set_1, seat_set_2, baggage_set_1, baggage_set_2, people_set_1, people_set_2,
            auto_remark, clean_remark;
    private EditText remark;
    private TextView seat, baggage, people, all_seats;
    private RadioButton activity_1, activity_2;

    private View rootView;
    /**
     * seat_num starts at 1 but is overwritten from the arguments. After setup, people_num holds
     * the argument people count plus allseat_num.
     */
    private int seat_num = 1, baggage_num, people_num, allseat_num;

    /**
     * Set when a request is sent and cleared only by a failed response, so repeated taps on next
     * cannot send duplicate requests.
     */
    private boolean isPost = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes any loading dialog still showing when this screen is created.
        DialogManager.getInstance().cancelLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_edit, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBar();
        // findView must run before the argument values are written to the views and before
        // listeners are attached, because both use the fields it fills.
        findView();

        // getArguments() must not be null here. A missing int key reads as 0.
        seat_num = getArguments().getInt("seat");
        baggage_num = getArguments().getInt("baggage");
        people_num = getArguments().getInt("people");
        allseat_num = getArguments().getInt("allseats");
        remark.setText(getArguments().getString("remark"));
        seat.setText(String.valueOf(seat_num));
        baggage.setText(String.valueOf(baggage_num));
        // the shown people count includes the seats already taken
        people_num += allseat_num;
        people.setText(String.valueOf(people_num));
        if(getArguments().getBoolean("isShare")) {
            // Example: seat 2, people 1, allseats 3 gives people_num 4, so the shared label shows
            // 6 and the non-shared label shows 5.
            all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + people_num)));
        }else{
            all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + allseat_num)));
        }

        previousOnClick();
        nextOnClick();
        radioOnClick();
        seatOnClick();
        baggageOnClick();
        peopleOnClick();
        autoRemarkOnClick();
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.revise));
        mActivity.setBack(true);
    }

    private void findView() {
        next = (FrameLayout) rootView.findViewById(R.id.next);
        previous = (FrameLayout) rootView.findViewById(R.id.previous);
        seat_set_1 = (FrameLayout) rootView.findViewById(R.id.seat_set_1);
        seat_set_2 = (FrameLayout) rootView.findViewById(R.id.seat_set_2);
        baggage_set_1 = (FrameLayout) rootView.findViewById(R.id.baggage_set_1);
        baggage_set_2 = (FrameLayout) rootView.findViewById(R.id.baggage_set_2);
        people_set_1 = (FrameLayout) rootView.findViewById(R.id.people_set_1);
        people_set_2 = (FrameLayout) rootView.findViewById(R.id.people_set_2);
        auto_remark = (FrameLayout) rootView.findViewById(R.id.auto_remark);
        clean_remark = (FrameLayout) rootView.findViewById(R.id.clean_remark);
        seat = (TextView) rootView.findViewById(R.id.seat);
        baggage = (TextView) rootView.findViewById(R.id.baggage);
        people = (TextView) rootView.findViewById(R.id.people);
        all_seats = (TextView) rootView.findViewById(R.id.all_seats);
        remark = (EditText) rootView.findViewById(R.id.remarkAddress);
        activity_1 = (RadioButton) rootView.findViewById(R.id.activity_1);
        activity_2 = (RadioButton) rootView.findViewById(R.id.activity_2);
    }

    private void previousOnClick() {
        previous.setOnClickListener(v -> {
            FragmentManager manager = mActivity.getSupportFragmentManager();
            // Pops only when there is a back stack entry; otherwise the tap does nothing.
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
        });
    }

    private void nextOnClick() {
        next.setOnClickListener(v -> {
            if(!isPost) doOrderEditReq();
        });
    }

    private void autoRemarkOnClick() {
        auto_remark.setOnClickListener(v -> {
            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            // The window feature is requested before show(). The custom layout is set after show()
            // so it becomes the dialog's content.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            alertDialog.show();
            View dialog = View.inflate(mActivity, R.layout.remark_dialog, null);
            alertDialog.setContentView(dialog);

            FrameLayout btn_cancel = (FrameLayout) dialog.findViewById(R.id.btn_cancel);
            FrameLayout btn_check = (FrameLayout) dialog.findViewById(R.id.btn_check);
            btn_check.setOnClickListener(view -> {
                CheckBox[] cbs = {(CheckBox) dialog.findViewById(R.id.c1), (CheckBox) dialog.findViewById(R.id.c2),
                        (CheckBox) dialog.findViewById(R.id.c3), (CheckBox) dialog.findViewById(R.id.c4),
                        (CheckBox) dialog.findViewById(R.id.c5), (CheckBox) dialog.findViewById(R.id.c6),
                        (CheckBox) dialog.findViewById(R.id.c7)};
                // Each checked box's text is appended in order c1 to c7, joined by " , ". If the
                // remark was empty, the first checked text is used alone. Example: remark "A" with
                // c2 and c5 checked becomes "A , <c2 text> , <c5 text>".
                String original = remark.getText().toString();
                for (int i = 0; i < cbs.length; i++) {
                    if (cbs[i].isChecked()) {
                        if (original.equals("")) {
                            original = cbs[i].getText().toString();
                        } else {
                            original = original + " , " + cbs[i].getText();
                        }
                    }
                }
                remark.setText(original);
                alertDialog.cancel();
            });
            // Cancel closes the dialog and leaves the remark unchanged.
            btn_cancel.setOnClickListener(view -> alertDialog.cancel());
        });
        clean_remark.setOnClickListener(view -> {
            remark.setText("");
        });
    }

    private void radioOnClick() {
        ToggleButtonGroupTableLayout tg = (ToggleButtonGroupTableLayout) rootView.findViewById(R.id.RadioGroup);
        // The starting selection comes from the isShare argument; the label for it was already set
        // in onActivityCreated.
        if (getArguments().getBoolean("isShare")) {
            tg.setInitialRadioButton(activity_1);
        } else {
            tg.setInitialRadioButton(activity_2);
        }

        // Only activity_1 has a listener. Selecting activity_2 unchecks activity_1, which fires
        // this listener with isChecked false and switches the label to the non-shared total.
        activity_1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
               all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + people_num)));
            } else {
                all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + allseat_num)));
            }
        });
    }

    private void seatOnClick() {
        seat_set_1.setOnClickListener(v -> {
            // Seats stay within 1 to 9: minus stops at 1 and plus stops at 9.
            if (seat_num > 1)
                seat_num -= 1;
            seat.setText(String.valueOf(seat_num));
            if (activity_1.isChecked())
                all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + people_num)));
            else all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + allseat_num)));
        });
        seat_set_2.setOnClickListener(v -> {
            if (seat_num < 9)
                seat_num += 1;
            seat.setText(String.valueOf(seat_num));
            if (activity_1.isChecked())
                all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + people_num)));
            else all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + allseat_num)));
        });
    }

    private void baggageOnClick() {
        baggage_set_1.setOnClickListener(v -> {
            // Baggage cannot go below 0 and has no upper limit.
            if (baggage_num > 0)
                baggage_num -= 1;
            baggage.setText(String.valueOf(baggage_num));
        });
        baggage_set_2.setOnClickListener(v -> {
            baggage_num += 1;
            baggage.setText(String.valueOf(baggage_num));
        });
    }

    private void peopleOnClick() {
        people_set_1.setOnClickListener(v -> {
            // People cannot drop below allseat_num, the seats already taken.
            if (people_num > allseat_num)
                people_num -= 1;
            people.setText(String.valueOf(people_num));
            if (activity_1.isChecked())
                all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + people_num)));
            else all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + allseat_num)));
        });
        people_set_2.setOnClickListener(v -> {
            // The increment happens while the count is at most 9, so the highest count reachable
            // by tapping is 10.
            if (people_num <= 9)
                people_num += 1;
            people.setText(String.valueOf(people_num));
            if (activity_1.isChecked())
                all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + people_num)));
            else all_seats.setText(getString(R.string.unit_car_max_people, (seat_num + allseat_num)));
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard that the remark field may have opened before the screen goes away.
        mActivity.hideKeyboard();
    }

    private void doOrderEditReq() {
        // Built from the current field values; people_num is not sent.
        OrderEditReq req = new OrderEditReq();
        req.orderID = getArguments().getString("orderID");
        req.requireSeat = seat_num;
        req.luggage = baggage_num;
        req.isShare = activity_1.isChecked();
        req.remark = remark.getText().toString();
        req.isImmediate = false;
        // Set before the call so a second tap during the request is ignored.
        isPost = true;

        Toast.makeText(mActivity, getString(R.string.update), Toast.LENGTH_SHORT).show();
        DialogManager.getInstance().showLoading(mActivity);

        DataManager.getInstance().updateOrderEditData(req);
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Other notifications from the observable are ignored. The handling runs on the UI thread
        // because it touches dialogs, toasts and the fragment manager.
        if (data instanceof OrderEditRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                OrderEditRes res = (OrderEditRes) data;
                if (res.status == 0) {
                    // A success for a different orderID is ignored, and isPost stays true, so next
                    // remains blocked.
                    if (res.orderID.equals(getArguments().getString("orderID"))) {
                        Toast.makeText(mActivity, getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                        FragmentManager manager = mActivity.getSupportFragmentManager();
                        manager.popBackStack();
                    }
                } else {
                    // Cleared only on failure so the user can fix the values and send again; only
                    // the first errMsgs entry is shown.
                    isPost = false;
                    DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                }
            });
        }
    }
}
