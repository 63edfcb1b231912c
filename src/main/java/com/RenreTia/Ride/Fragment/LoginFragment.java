/*
 * Drives the sign-in screen: the login and register buttons each fetch a Firebase instance ID
 * first, and only on success open a method-choice dialog (Facebook or email). Facebook launches
 * SocialLoginActivity for a result, while email swaps in an email login fragment or a
 * password-setup fragment. Server replies arrive later through update(), which moves to the UI
 * thread, stores the returned account fields in DataManager's SP store and navigates onward. A
 * registration reply with status 5 calls doSignin, which rebuilds a SignInReq from stored values
 * and passes it to DataManager. leaveDialog and dialog_view are shared by both buttons and always
 * hold the most recently opened dialog.
 */
package com.RenreTia.Ride.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Activity.SocialLoginActivity;
import com.RenreTia.Ride.DataType.FBidRes;
import com.RenreTia.Ride.DataType.SignIn.SignInReq;
import com.RenreTia.Ride.DataType.SignIn.SignInRes;
import com.RenreTia.Ride.DataType.Verify.Platform;
import com.RenreTia.Ride.DataType.Verify.Uids;
import com.RenreTia.Ride.DataType.Verify.VerifyRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.Manager.SwitchFragmentManager;
import com.RenreTia.Ride.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.Observable;

/**
 * Relies on the inherited mActivity host for titles, navigation and activity launches; update() is
 * the observer callback that receives VerifyRes and SignInRes replies.
 */
public class LoginFragment extends ObserverFragment {
    private View v;
    private FrameLayout login,register;
    /**
     * Reassigned every time either dialog opens, so the click lambdas cancel whichever dialog is
     * current.
     */
    private View dialog_view;
    private AlertDialog leaveDialog;

    /**
     * Request codes that tell a Facebook sign-in launch of SocialLoginActivity apart from a
     * Facebook registration launch.
     */
    private static final int SignInCallBack = 501;
    private static final int RegisterCallBack = 502;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        v = inflater.inflate(R.layout.fragment_login, container, false);
        setActionBar();
        findView();
        return v;
    }
    private void setActionBar() {
        // Changes the host activity's title and back button, not this fragment's views.
        mActivity.setTitle(getString(R.string.sign_in));
        mActivity.setBack(true);
    }
    private void findView() {
        login = v.findViewById(R.id.login);
        register = v.findViewById(R.id.register);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are wired here, after onCreateView has run findView, so login and register are
        // already non-null.
        setListen();
    }
    private void setListen() {
        loginOnClick();
        registerOnClick();
    }

    private void registerOnClick() {
        register.setOnClickListener(click -> {
            // The dialog opens only once the instance ID fetch succeeds; on failure the user just
            // gets a toast and no dialog.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(task -> {
                // The fetch is asynchronous, so the activity may be finishing by the time it
                // returns; showing a dialog then would fail.
                if(!mActivity.isFinishing()) {
                    leaveDialog = new AlertDialog.Builder(mActivity).create();
                    // The window feature is requested before show(), because features cannot be
                    // changed once the dialog content exists.
                    leaveDialog.requestWindowFeature((int)Window.FEATURE_NO_TITLE);
                    leaveDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // The dialog is shown first and its content replaced afterwards, so the
                    // inflated custom layout takes over the whole window.
                    leaveDialog.show();
                    dialog_view = View.inflate(mActivity, R.layout.sign_in_type_dialog, null);
                    leaveDialog.setContentView(dialog_view);

                    CheckBox cb = dialog_view.findViewById(R.id.cb_agree);
                    TextView rule = dialog_view.findViewById(R.id.tv_rule);
                    // The agreement checkbox and rule link are made visible only in the
                    // registration dialog; the login dialog leaves them as the layout defines
                    // them.
                    cb.setVisibility(View.VISIBLE);
                    rule.setVisibility(View.VISIBLE);
                    rule.setText("<<" + getString(R.string.rule) + ">>");
                    // Opens the policy URL from resources in whatever app handles ACTION_VIEW.
                    rule.setOnClickListener(policy -> mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_policy)))));

                    ((TextView)dialog_view.findViewById(R.id.name)).setText(getString(R.string.select_register_method));

                    ((LinearLayout)dialog_view.findViewById(R.id.facebook)).setOnClickListener(facebook -> {
                        // Facebook registration proceeds only after the agreement box is ticked;
                        // otherwise a toast asks the user to accept the rules.
                        if (cb.isChecked()) {
                            Intent intent = new Intent(mActivity, SocialLoginActivity.class);
                            mActivity.startActivityForResult(intent, RegisterCallBack);
                            leaveDialog.cancel();
                        } else {
                            Toast.makeText(mActivity, getString(R.string.check_rule), Toast.LENGTH_SHORT).show();
                        }
                    });

                    ((LinearLayout)dialog_view.findViewById(R.id.email)).setOnClickListener(email -> {
                        if (cb.isChecked()) {
                            leaveDialog.cancel();
                            Bundle bundle = new Bundle();
                            // The target fragment receives kind = 2 in its arguments.
                            bundle.putInt("kind", 2);
                            mActivity.switchTo(new RegisterSetPasswordFragment(), bundle);
                        } else {
                            Toast.makeText(mActivity, getString(R.string.check_rule), Toast.LENGTH_SHORT).show();
                        }
                    });

                    ((TextView)dialog_view.findViewById(R.id.help)).setOnClickListener(help -> setEditList());
                }
            }).addOnFailureListener(l -> {
                // The failure callback can arrive after the fragment is detached, when getString
                // would throw, so the toast is skipped then.
                if (this.isAdded()) {
                    Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void loginOnClick() {
        login.setOnClickListener(click -> {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(task -> {
                if(!mActivity.isFinishing()) {
                    // Same dialog setup as registration, except the background is not made
                    // transparent and the agreement controls stay untouched.
                    leaveDialog = new AlertDialog.Builder(mActivity).create();
                    leaveDialog.requestWindowFeature((int)Window.FEATURE_NO_TITLE);
                    leaveDialog.show();
                    dialog_view = View.inflate(mActivity, R.layout.sign_in_type_dialog, null);
                    leaveDialog.setContentView(dialog_view);

                    TextView name = dialog_view.findViewById(R.id.name);
                    name.setText(getString(R.string.select_login_method));

                    LinearLayout facebook = dialog_view.findViewById(R.id.facebook);
                    facebook.setOnClickListener(fb -> {
                        Intent intent = new Intent(mActivity, SocialLoginActivity.class);
                        // Unlike registration, Facebook sign-in needs no agreement check.
                        mActivity.startActivityForResult(intent, SignInCallBack);
                        leaveDialog.cancel();
                    });

                    LinearLayout email = dialog_view.findViewById(R.id.email);
                    email.setOnClickListener(emailOnclick -> {
                        LoginWithEmailFragment loginWithEmailFragment = new LoginWithEmailFragment();
                        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                        fragmentTransaction.replace(R.id.simple_fragment, loginWithEmailFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Adding to the back stack under "loginFragment" lets Back return to this
                        // screen; commitAllowingStateLoss lets the commit go through even after
                        // state has been saved.
                        fragmentTransaction.addToBackStack("loginFragment");
                        fragmentTransaction.commitAllowingStateLoss();
                        leaveDialog.cancel();
                    });

                    ((TextView)dialog_view.findViewById(R.id.help)).setOnClickListener(help -> setEditList());
                }
            }).addOnFailureListener(l -> {
                // Same detached-fragment guard as the registration failure path.
                if (this.isAdded())
                    Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Clears the whole back stack and then shows RegisterSupplyinfoFragment as the only entry. For
     * example, with entries [loginFragment, X], popping entry 0 inclusively removes both, so Back
     * from the new screen does not return to login.
     */
    private void switchToRegisterSupplyinfoFragment(Bundle bundle) {
        RegisterSupplyinfoFragment registerSupplyinfoFragment = new RegisterSupplyinfoFragment();
        FragmentTransaction fragmentTransaction =mActivity.getSupportFragmentManager().beginTransaction();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        registerSupplyinfoFragment.setArguments(bundle);
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        fragmentTransaction.replace(R.id.simple_fragment, registerSupplyinfoFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack("RegisterSupplyinfoFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Builds the sign-in request entirely from values previously saved in the SP store; the fresh
     * instance ID token is the only live input.
     */
    private void doSignin() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(task -> {
            SignInReq signInReq = new SignInReq();
            signInReq.kind = DataManager.getInstance().getSP().getLoginMode();
            signInReq.uid = DataManager.getInstance().getSP().getFBSocialID();
            signInReq.email = DataManager.getInstance().getSP().getUserEmail();
            signInReq.accessToken = DataManager.getInstance().getSP().getFBAccessToken();
            signInReq.phone = DataManager.getInstance().getSP().getUserPhone();
            signInReq.password = DataManager.getInstance().getSP().getPassword();

            signInReq.platform = new Platform();
            // The platform type is always sent as 2, with the device's ANDROID_ID as the device
            // identifier.
            signInReq.platform.type = 2;
            signInReq.platform.device = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            signInReq.platform.fcmDeviceID = task.getToken();

            // Linked Facebook IDs are sent only when the stored JSON string is non-empty. Each
            // parsed data entry becomes one Uids holding its id and its app's id, so a response
            // with 3 entries yields uids of length 3.
            if (!DataManager.getInstance().getSP().getFBUIDs().equals("")) {
                FBidRes fBidRes = new Gson().fromJson(DataManager.getInstance().getSP().getFBUIDs(), FBidRes.class);
                signInReq.uids = new Uids[fBidRes.data.length];
                for (int i = 0; i < signInReq.uids.length; i++) {
                    signInReq.uids[i] = new Uids();
                    signInReq.uids[i].id = fBidRes.data[i].id;
                    signInReq.uids[i].appId = fBidRes.data[i].app.id;
                }
            }

            // The request is handed to DataManager and nothing here waits for a reply; SignInRes
            // objects are handled in update().
            DataManager.getInstance().updateSignInData(signInReq);
        }).addOnFailureListener(l -> {
            Toast.makeText(mActivity, getString(R.string.get_key_fail), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // The notification may come from a background thread, so all UI work is posted with
        // runOnUiThread.
        if (arg instanceof VerifyRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                VerifyRes verifyRes = (VerifyRes)arg;
                // Any exception in handling, such as an absent results object or an empty errMsgs
                // array, is caught and ignored, so no toast or navigation follows.
                try {
                    // Status 0 is a completed registration: the account fields are saved, login is
                    // marked true and the device subscribes to the "PassengerOrder" topic.
                    if (verifyRes.status == 0) {
                        Toast.makeText(mActivity, getString(R.string.register_success), Toast.LENGTH_SHORT).show();
                        DataManager.getInstance().getSP().setAccessKey(verifyRes.results.accessKey);
                        DataManager.getInstance().getSP().setUserID(verifyRes.results.userID);
                        DataManager.getInstance().getSP().setUserPhoto(verifyRes.results.userPhoto);
                        DataManager.getInstance().getSP().setUserName(verifyRes.results.userName);
                        DataManager.getInstance().getSP().setUserPhoto(verifyRes.results.userPhoto);
                        DataManager.getInstance().getSP().setUserEmail(verifyRes.results.userEmail);
                        DataManager.getInstance().getSP().setLoginMode(verifyRes.results.currentAccount);
                        DataManager.getInstance().getSP().setIsLogin(true);
                        FirebaseMessaging.getInstance().subscribeToTopic("PassengerOrder");

                        // currentAccount 2 goes on to RegisterSupplyinfoFragment with kind 0; any
                        // other value is routed with adapterFragment(4).
                        if (verifyRes.results.currentAccount == 2) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("kind", 0);
                            switchToRegisterSupplyinfoFragment(bundle);
                        } else {
                            SwitchFragmentManager.adapterFragment(4);
                        }
                    } else if (verifyRes.status == 5) {
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.already_register_msg), true).setOnClickListener(l -> {
                            doSignin();
                            DialogManager.getInstance().cancelDialog();
                        });
                    } else {
                        // Any other status shows only the first server error message.
                        Toast.makeText(mActivity, verifyRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {}
            });
        } else if (arg instanceof SignInRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                SignInRes signInRes = (SignInRes)arg;
                try {
                    // On a successful sign-in, three DataManager refreshes are requested before
                    // the returned account fields are saved.
                    if (signInRes.status == 0) {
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
                        FirebaseMessaging.getInstance().subscribeToTopic("PassengerOrder");
                        Toast.makeText(mActivity, getString(R.string.sign_in_success), Toast.LENGTH_SHORT).show();
                        SwitchFragmentManager.adapterFragment(4);
                    } else {
                        // Status 1 also requests a guest key before the error toast is shown.
                        if (signInRes.status == 1) {
                            DataManager.getInstance().updateGetGuestKeyData();
                        }
                        Toast.makeText(mActivity, signInRes.errMsgs[0], Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {}
            });
        }
    }
    /**
     * Offers two choices, hotline and cancel; cancelDialog runs for every item, so choosing cancel
     * just closes the list.
     */
    private void setEditList() {
        final String[] actions = new String[2];
        actions[0] = getString(R.string.hotline);
        actions[1] = getString(R.string.cancel);

        DialogManager.getInstance().showList(mActivity,actions).setOnItemClickListener((parent, view, position, id) -> {
            DialogManager.getInstance().cancelDialog();
            // call hotline
            if (position == 0)
            {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + mActivity.getResources().getString(R.string.consumer_hotline_number)));
                mActivity.startActivity(intent);
            }
        });
    }
}
