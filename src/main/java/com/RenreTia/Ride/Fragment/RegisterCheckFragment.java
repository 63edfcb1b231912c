/*
 * Verifies a new account's email or phone with a code, then moves on to the profile step. A
 * sign-up request is built from the arguments: kind, then email or country and number, then
 * password. It is sent on start and again on each resend tap. The register button first fetches a
 * Firebase instance ID token, then sends a verify request with the typed code and device details.
 * update handles both response types on the UI thread. On a successful verify it stores the
 * session in preferences, subscribes to a messaging topic and replaces the back stack with
 * RegisterSupplyinfoFragment. The help and service-email links open the dialer or an email
 * chooser.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.DataType.SignUp.Phone;
import com.RenreTia.Ride.DataType.SignUp.SignUpReq;
import com.RenreTia.Ride.DataType.SignUp.SignUpRes;
import com.RenreTia.Ride.DataType.Verify.Platform;
import com.RenreTia.Ride.DataType.Verify.VerifyReq;
import com.RenreTia.Ride.DataType.Verify.VerifyRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Observable;

public class RegisterCheckFragment extends ObserverFragment {
    private View v;

    private TextView tv_userEmail, tv_resend, tv_help, tv_serviceEmail;
    private EditText ed_verificationCode;

    private FrameLayout fl_register;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_register_check, container, false);
        setActionBar();
        findView();

        // Only kind 2, email in the code's own comments, puts the address in the header. Other
        // kinds keep the layout's default text.
        if (getArguments().getInt("kind") == 2) {
            tv_userEmail.setText(getString(R.string.letter_send_to) + " " + getArguments().getString("email"));
        }
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.verify_email));
        mActivity.setBack(true);
    }

    private void findView() {
        tv_userEmail = v.findViewById(R.id.tv_userEmail);
        tv_resend = v.findViewById(R.id.tv_resend);
        tv_help = v.findViewById(R.id.tv_help);
        tv_serviceEmail = v.findViewById(R.id.tv_serviceEmail);
        ed_verificationCode = v.findViewById(R.id.ed_verificationCode);

        fl_register = v.findViewById(R.id.fl_register);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The sign-up request is sent each time onActivityCreated runs, so a recreated fragment
        // sends it again.
        doSignUp();
        setListen();

    }

    private void setListen() {
        fl_register.setOnClickListener(view -> {
            // The code is sent exactly as typed, with no empty or format check here.
            doVerify(ed_verificationCode.getText().toString());
            mActivity.hideKeyboard();
        });
        tv_resend.setOnClickListener(view -> doSignUp());
        tv_help.setOnClickListener(view -> {
            // A two-item list. Only position 0 acts, and the other item just closes the dialog
            // through cancelDialog.
            String[] a = {getString(R.string.hotline), getString(R.string.cancel)};
            DialogManager.getInstance().showList(mActivity, a).setOnItemClickListener((parent, view1, position, id) -> {
                DialogManager.getInstance().cancelDialog();
                Intent intent;
                switch (position) {
                    case 0:
                        intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        intent.setData(Uri.parse("tel:" + mActivity.getResources().getString(R.string.consumer_hotline_number)));
                        mActivity.startActivity(intent);
                        break;
                }
            });
        });
        // This lambda's parameter v hides the field v inside the listener.
        tv_serviceEmail.setOnClickListener(v -> {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("plain/text");
            String[] emailCCList = {""};
            myIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.renretia_email)});
            myIntent.putExtra(Intent.EXTRA_CC, emailCCList);
            // The subject starts with the stored user name.
            myIntent.putExtra(Intent.EXTRA_SUBJECT, DataManager.getInstance().getSP().getUserName() + getString(R.string.advice_for_renreTia));
            myIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.write_down_your_valuable_suggestions));
            startActivity(Intent.createChooser(myIntent, getResources().getString(R.string.select_app)));
        });
    }

    private void switchToRegisterSupplyinfoFragment(Bundle bundle) {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        // Popping inclusively back to the first entry clears every earlier registration screen, so
        // Back from the profile step cannot return to verification.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        RegisterSupplyinfoFragment fragment = new RegisterSupplyinfoFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        ft.replace(R.id.simple_fragment, fragment, "RegisterSupplyinfoFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("RegisterSupplyinfoFragment");
        // commitAllowingStateLoss is used because this runs from a network callback that may
        // arrive after state is saved, where a plain commit would throw IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    private void doSignUp() {
        SignUpReq signUpReq = createSignUpRequestBody();
        DataManager.getInstance().updateSignUpData(signUpReq);
    }

    /**
     * Kind 2 sends the email and kind 3 sends country and number. A Phone object is always
     * attached, so for email its fields stay at default values. Any other kind sends only kind and
     * password.
     */
    private SignUpReq createSignUpRequestBody() {
        SignUpReq signUpReq = new SignUpReq();
        signUpReq.kind = getArguments().getInt("kind");
        signUpReq.phone = new Phone();
        if (signUpReq.kind == 2) {//email
            signUpReq.email = getArguments().getString("email");
        } else if (signUpReq.kind == 3) {//text
            signUpReq.phone.country = getArguments().getInt("country");
            signUpReq.phone.number = getArguments().getString("number");
        }
        signUpReq.password = getArguments().getString("password");
        return signUpReq;
    }

    private void doVerify(String verificationCode) {
        // The token is fetched asynchronously. The loading dialog and the request start only once
        // it arrives, and a failure just shows a toast and sends nothing.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> {
                    VerifyReq verifyReq = createVerifyRequestBody(instanceIdResult);
                    verifyReq.code = verificationCode;
                    DialogManager.getInstance().showLoading(mActivity);
                    DataManager.getInstance().updateVerifyData(verifyReq);
                }).addOnFailureListener(e -> {
            Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show();
        });
    }

    private VerifyReq createVerifyRequestBody(InstanceIdResult instanceIdResult) {
        VerifyReq verifyReq = new VerifyReq();
        verifyReq.kind = getArguments().getInt("kind");
        verifyReq.phone = new com.RenreTia.Ride.DataType.Verify.Phone();
        if (verifyReq.kind == 2) {//email
            verifyReq.email = getArguments().getString("email");
        } else if (verifyReq.kind == 3) {//text
            verifyReq.phone.country = getArguments().getInt("country");
            verifyReq.phone.number = getArguments().getString("number");
        }
        verifyReq.platform = new Platform();
        verifyReq.platform.type = 2;
        // ANDROID_ID is the per-device identifier reported as the device.
        verifyReq.platform.device = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        verifyReq.platform.fcmDeviceID = instanceIdResult.getToken();
        return verifyReq;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof VerifyRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                VerifyRes verifyRes = (VerifyRes) arg;
                // Exceptions thrown while handling the response, such as an empty errMsgs array,
                // are swallowed. The loading dialog has already been closed.
                try {
                    if (verifyRes.status == 0) {
                        // The session fields are saved before the login flag is set true, so a
                        // stored logged-in state always comes with its key and user data.
                        DataManager.getInstance().getSP().setAccessKey(verifyRes.results.accessKey);
                        DataManager.getInstance().getSP().setUserID(verifyRes.results.userID);
                        DataManager.getInstance().getSP().setUserName(verifyRes.results.userName);
                        DataManager.getInstance().getSP().setUserPhoto(verifyRes.results.userPhoto);
                        DataManager.getInstance().getSP().setUserEmail(verifyRes.results.userEmail);
                        DataManager.getInstance().getSP().setUserPhone(verifyRes.results.userPhone);
                        DataManager.getInstance().getSP().setLoginMode(verifyRes.results.currentAccount);
                        DataManager.getInstance().getSP().setIsLogin(true);
                        FirebaseMessaging.getInstance().subscribeToTopic("PassengerOrder");
                        Bundle bundle = new Bundle();
                        // Only the kind is forwarded; the email, number and password are not
                        // passed to the profile step.
                        bundle.putInt("kind", getArguments().getInt("kind"));
                        switchToRegisterSupplyinfoFragment(bundle);
                        Toast.makeText(mActivity, getString(R.string.register_success), Toast.LENGTH_SHORT).show();
                    } else if (verifyRes.status == 5) {                                                                 //Verification code incorrect
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.verification_code_incorrect), false);
                    } else {
                        DialogManager.getInstance().showMessage(mActivity, verifyRes.errMsgs[0], false);
                    }

                } catch (Exception e) {
                }
            });
        } else if (arg instanceof SignUpRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                SignUpRes signUpRes = (SignUpRes) arg;
                // The loading dialog is closed even though doSignUp never opened it. A success
                // toast confirms the send, and a failure shows the first server error.
                if (signUpRes.status == 0) {
                    Toast.makeText(mActivity, getString(R.string.send_already), Toast.LENGTH_SHORT).show();
                } else {
                    DialogManager.getInstance().showMessage(mActivity, signUpRes.errMsgs[0], false);
                }
            });
        }
    }

}
