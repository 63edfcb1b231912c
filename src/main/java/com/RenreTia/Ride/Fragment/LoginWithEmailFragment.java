/*
 * Collects an email and password, checks them locally, fetches a Firebase instance token, and only
 * then sends a sign-in request through DataManager. The reply comes back through update(). On
 * success it stores the returned account fields and the login flag in preferences and saves or
 * clears the remembered credentials according to the checkbox. It then subscribes to a messaging
 * topic and switches to fragment 4. Saved credentials, if present, prefill the fields when the
 * view is created.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenreTia.Ride.DataType.SignIn.SignInReq;
import com.RenreTia.Ride.DataType.SignIn.SignInRes;
import com.RenreTia.Ride.DataType.Verify.Platform;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.SwitchFragmentManager;
import com.RenreTia.Ride.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Observable;

public class LoginWithEmailFragment extends ObserverFragment {

    private View rootView;
    private FrameLayout next;
    private TextView forget;
    private EditText account_number, password;
    private CheckBox cb_remember_pwd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_with_email, container, false);
        setActionBar();
        findView();
        setListen();
        Pair<String, String> account = DataManager.getInstance().getAccount();
        // Fields are prefilled only when both the stored account and password are non-empty. If
        // either is empty, the fields stay blank and the box stays unchecked.
        if (!(account.first.isEmpty() || account.second.isEmpty())) {
            cb_remember_pwd.setChecked(true);
            account_number.setText(account.first);
            password.setText(account.second);
        }
        return rootView;
    }

    private void setActionBar(){
        mActivity.setTitle(getString(R.string.sign_in));
        mActivity.setBack(true);
    }

    private void findView(){
        next = rootView.findViewById(R.id.next);
        cb_remember_pwd = rootView.findViewById(R.id.cb_remember_pwd);
        forget = rootView.findViewById(R.id.forget);
        account_number = rootView.findViewById(R.id.account_number);
        password = rootView.findViewById(R.id.password);
    }

    private void setListen(){
        next.setOnClickListener(view -> checkEdittext());

        forget.setOnClickListener(view -> {
            mActivity.hideKeyboard();
            Bundle bundle = new Bundle();
            // kind 2 is the same value this fragment puts in signInReq.kind.
            bundle.putInt("kind", 2);
            mActivity.switchTo(new ForgetFragment(), bundle);
        });
    }

    /**
     * Checks run in order and the first failure shows a toast and stops: empty email, email not
     * matching the pattern, empty password, a space in the password, then length and content.
     * Example: "abc123" passes; "abcdef" fails with no digit; "ab12" fails as shorter than 6.
     * Characters that are neither ASCII letters nor digits are allowed but counted in neither
     * group.
     */
    private void checkEdittext(){
        if(account_number.length() < 1){
            Toast.makeText(mActivity, getString(R.string.email_enter), Toast.LENGTH_SHORT).show();
        }else if(!Patterns.EMAIL_ADDRESS.matcher(account_number.getText().toString()).matches()){
            Toast.makeText(mActivity, getString(R.string.email_correct_enter), Toast.LENGTH_SHORT).show();
        }else if(password.length() < 1){
            Toast.makeText(mActivity, getString(R.string.password_enter), Toast.LENGTH_SHORT).show();
        }else if(password.getText().toString().contains(" ")) {
            Toast.makeText(mActivity, getString(R.string.password_format_error_empty_sign), Toast.LENGTH_SHORT).show();
        }else {
            int n_alpha = 0, n_num = 0;
            for (int i = 0; i < password.length(); i++) {
                if ((password.getText().charAt(i) >= 'A' && password.getText().charAt(i) <= 'Z') || (password.getText().charAt(i) >= 'a' && password.getText().charAt(i) <= 'z')) {
                    n_alpha++;
                } else if (password.getText().charAt(i) >= '0' && password.getText().charAt(i) <= '9') {
                    n_num++;
                }
            }
            if(password.getText().length() < 6 || n_alpha == 0 || n_num == 0){
                Toast.makeText(mActivity, getString(R.string.password_format_error), Toast.LENGTH_SHORT).show();
            }else {
                doSignIn();
            }
        }
    }

    private void doSignIn(){
        // The request is built only inside the success listener, so fcmDeviceID is always filled
        // in. If the token fetch fails, a toast is shown and no sign-in is sent.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> {

                    SignInReq signInReq = new SignInReq();
                    signInReq.kind = 2;
                    signInReq.uid = "";
                    signInReq.phone = "";
                    signInReq.email = account_number.getText().toString();
                    signInReq.password = password.getText().toString();
                    signInReq.platform = new Platform();
                    signInReq.platform.type = 2;
                    // The device field is the Settings.Secure ANDROID_ID read through the
                    // activity's content resolver.
                    signInReq.platform.device = android.provider.Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    signInReq.platform.fcmDeviceID = instanceIdResult.getToken();

                    DialogManager.getInstance().showLoading(mActivity);
                    DataManager.getInstance().updateSignInData(signInReq);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public void update(Observable observable, Object o) {
        if(o instanceof SignInRes){
            mActivity.runOnUiThread(() -> {
                // The loading dialog shown in doSignIn is cancelled first, whatever the status.
                DialogManager.getInstance().cancelLoading();
                SignInRes signInRes = (SignInRes) o;
                try {
                    if(signInRes.status == 0){

                        DataManager.getInstance().updateUpdateInfoData();

                        DataManager.getInstance().updateOrderRemark();

                        DataManager.getInstance().updateOrderCountData();

                        DataManager.getInstance().getSP().setAccessKey(signInRes.results.accessKey);

                        DataManager.getInstance().getSP().setUserID(signInRes.results.userID);

                        DataManager.getInstance().getSP().setUserName(signInRes.results.userName);

                        DataManager.getInstance().getSP().setUserPhoto(signInRes.results.userPhoto);

                        DataManager.getInstance().getSP().setPhoneVerify(signInRes.results.userPhoneVerify);

                        DataManager.getInstance().getSP().setUserEmail(signInRes.results.userEmail);

                        DataManager.getInstance().getSP().setUserPhone(signInRes.results.userPhone);

                        DataManager.getInstance().getSP().setLoginMode(signInRes.results.currentAccount);

                        DataManager.getInstance().getSP().setIsLogin(true);

                        // A ticked box stores the email returned by the server, not the typed
                        // text. An unticked box stores empty strings, which onCreateView treats as
                        // nothing saved.
                        boolean isChecked = cb_remember_pwd.isChecked();
                        String pwd = password.getText().toString();
                        String accountNumber = isChecked ? signInRes.results.userEmail : "";
                        String passwordLocal = isChecked ? pwd : "";
                        DataManager.getInstance().setAccount(accountNumber, passwordLocal);

                        FirebaseMessaging.getInstance().subscribeToTopic("PassengerOrder");

                        Toast.makeText(mActivity, getString(R.string.sign_in_success), Toast.LENGTH_SHORT).show();

                        SwitchFragmentManager.adapterFragment(4);

                        mActivity.hideKeyboard();
                    }else{
                        // Status 1 also requests a guest key. Every non-zero status shows the same
                        // account-not-found toast.
                        if (signInRes.status == 1)
                            DataManager.getInstance().updateGetGuestKeyData();
                        Toast.makeText(mActivity, getString(R.string.not_search_account), Toast.LENGTH_SHORT).show();

                    }
                }catch (Exception e){

                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the fragment pauses, so it does not stay open over the
        // next screen.
        mActivity.hideKeyboard();
    }
}
