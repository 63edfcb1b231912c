/*
 * Password-reset request screen. It checks the typed address, builds a ForgotReq and sends it
 * through DataManager while a loading dialog shows. The reply comes back to update() as a
 * ForgotRes and is handled on the main thread. There the loading dialog closes, and either the
 * confirmation or the server's first error is shown.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.RenreTia.Ride.DataType.Forgot.ForgotReq;
import com.RenreTia.Ride.DataType.Forgot.ForgotRes;
import com.RenreTia.Ride.DataType.Forgot.Phone;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

import java.util.Observable;

/**
 * Asks the server to start a password reset for the typed e-mail address (argument kind 2, as
 * LoginWithEmailFragment opens it). On success a message says where the mail went, and its OK
 * button returns to the sign-in screen.
 */
public class ForgetFragment extends ObserverFragment {

    private View rootView;
    private EditText account_number;
    private FrameLayout next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forget, container, false);
        setActionBar();
        findView();
        setListen();
        // The sign-in screen's remembered address is offered as the default.
        account_number.setText(DataManager.getInstance().getAccount().first);
        return rootView;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.forget_password));
        mActivity.setBack(true);
    }

    private void findView() {
        account_number = rootView.findViewById(R.id.account_number);
        next = rootView.findViewById(R.id.next);
    }

    private void setListen() {
        next.setOnClickListener(view -> {
            mActivity.hideKeyboard();
            // An empty field is caught before the pattern test, so each case gets its own message.
            if (account_number.length() < 1) {
                Toast.makeText(mActivity, getString(R.string.email_enter), Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(account_number.getText().toString()).matches()) {
                Toast.makeText(mActivity, getString(R.string.email_correct_enter), Toast.LENGTH_SHORT).show();
            } else {
                doForgot();
            }
        });
    }

    private void doForgot() {
        ForgotReq forgotReq = new ForgotReq();
        // The reset kind must be in the arguments; without arguments this line throws.
        forgotReq.kind = getArguments().getInt("kind");
        forgotReq.email = account_number.getText().toString();
        // The phone part is sent empty for an e-mail reset.
        forgotReq.phone = new Phone();
        forgotReq.phone.number = "";
        // The loading dialog stays up until update() receives the reply.
        DialogManager.getInstance().showLoading(mActivity);
        DataManager.getInstance().updateForgotData(forgotReq);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof ForgotRes) {
            // The reply is handled on the main thread because it touches dialogs and the fragment
            // stack.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                ForgotRes forgotRes = (ForgotRes) arg;
                if (forgotRes.status == 0) {
                    // The message reads the address from the field again.
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.letter_send_to) + " " + account_number.getText().toString(), false)
                            .setOnClickListener(v -> {
                                DialogManager.getInstance().cancelDialog();
                                // Removes this screen and returns to the one that opened it.
                                mActivity.getSupportFragmentManager().popBackStack();
                            });
                } else {
                    // Only the first server error message is shown.
                    DialogManager.getInstance().showMessage(mActivity, forgotRes.errMsgs[0], false);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when leaving, so it does not stay over the next screen.
        mActivity.hideKeyboard();
    }
}
