/*
 * Collects the email and password for registration, checks them, confirms the address in a dialog
 * and then opens RegisterCheckFragment. The checks run in order: email present, email pattern,
 * password present, password rules, confirmation present and equal. Only the first failing check
 * shows its message. Confirming the dialog passes kind, email and password on in a bundle and adds
 * a back-stack entry, so Back returns here.
 */
package com.RenreTia.Ride.Fragment;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;

public class RegisterSetPasswordFragment extends BaseFragment {
    //Layout
    private View v, dailog_view;
    private EditText account_number, password, password_again;
    //dailog
    private FrameLayout next;
    private AlertDialog nextDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_register_set_password, container, false);
        setActionBar();
        findView();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.set_account_pwd));
        mActivity.setBack(true);
    }

    private void findView() {
        next = v.findViewById(R.id.next);
        account_number = v.findViewById(R.id.account_number);
        password = v.findViewById(R.id.password);
        password_again = v.findViewById(R.id.password_again);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Masks both password fields as dots.
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password_again.setTransformationMethod(PasswordTransformationMethod.getInstance());
        nextOnClick();
    }

    private void nextOnClick() {
        next.setOnClickListener(v -> {

            if (account_number.getText().length() != 0) {
                if (Patterns.EMAIL_ADDRESS.matcher(account_number.getText().toString()).matches()) {
                    // isError starts false and every failing password branch sets it. The dialog
                    // opens only if it is still false.
                    Boolean isError = false;
                    if (password.getText().length() != 0) {
                        int letter = 0, number = 0;

                        // Counts ASCII letters and digits. Other characters count toward length
                        // but toward neither count, so "abc12!" has 3 letters, 2 digits and length
                        // 6, and passes.
                        for (int i = 0; i < password.getText().length(); i++) {
                            char password_check_a_z = password.getText().charAt(i);
                            if (password_check_a_z >= 'A' && password_check_a_z <= 'Z' || password_check_a_z >= 'a' && password_check_a_z <= 'z') {
                                letter++;
                            } else if (password_check_a_z >= '0' && password_check_a_z <= '9') {
                                number++;
                            }
                        }
                        // A leading or trailing space is rejected. The length is already known to
                        // be non-zero, so both charAt calls are in range.
                        isError = password.getText().charAt(0) == ' ' || password.getText().charAt(password.getText().length() - 1) == ' ';
                        // At least 6 characters with at least one letter and one digit are
                        // required. For example, "abcdef" fails because it has no digit.
                        if (isError || password.getText().length() < 6 || letter == 0 || number == 0) {
                            isError = true;
                            Boolean error = false;
                            DialogManager.getInstance().showMessage(mActivity, getString(R.string.password_correct_enter), error);

                        } else {
                            if (password_again.getText().length() != 0) {
                                // The confirmation must match exactly, case included.
                                if (!password_again.getText().toString().equals(password.getText().toString())) {
                                    isError = true;
                                    Boolean error = false;
                                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.password_inconsistent), error);

                                }
                            } else {
                                isError = true;
                                Boolean error = false;
                                DialogManager.getInstance().showMessage(mActivity, getString(R.string.password_enter_again), error);
                            }
                        }

                    } else {
                        isError = true;
                        Boolean error = false;
                        DialogManager.getInstance().showMessage(mActivity, getString(R.string.password_enter), error);
                    }

                    if (!isError) {
                        showDialog(account_number.getText().toString(), password.getText().toString());

                    }
                } else {

                    Boolean error = false;
                    DialogManager.getInstance().showMessage(mActivity, getString(R.string.email_correct_enter), error);
                }
            } else {

                Boolean error = false;
                DialogManager.getInstance().showMessage(mActivity, getString(R.string.email_enter), error);
            }
        });
    }

    public void showDialog(final String email, final String password) {
        nextDialog = new AlertDialog.Builder(mActivity).create();
        // The title feature has to be requested before show, which is when the window's content is
        // first installed.
        nextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nextDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        nextDialog.show();
        dailog_view = View.inflate(mActivity, R.layout.sign_in_mail_check_dialog, null);
        // The custom layout is set after show because AlertDialog installs its own content when it
        // is first shown, which would replace a view set earlier.
        nextDialog.setContentView(dailog_view);
        ((TextView) dailog_view.findViewById(R.id.myemail)).setText(email);
        //cancel OnClick
        ((FrameLayout) dailog_view.findViewById(R.id.cancel)).setOnClickListener(v -> {
            nextDialog.cancel();
        });


        //send email OnClick
        ((FrameLayout) dailog_view.findViewById(R.id.ok)).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The kind is copied from this fragment's arguments. The email is added only for kind
            // 2, but the password is always passed.
            bundle.putInt("kind", getArguments().getInt("kind"));
            if (getArguments().getInt("kind") == 2) {//email
                bundle.putString("email", email);
            }
            bundle.putString("password", password);
            switchToRegisterCheckFragment(bundle);
            mActivity.hideKeyboard();
            nextDialog.cancel();
        });
    }

    /**
     * Unlike the verify screen's switch, this one keeps the existing back stack, so Back from
     * verification returns to this form.
     */
    private void switchToRegisterCheckFragment(Bundle bundle) {
        RegisterCheckFragment fragment = new RegisterCheckFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        ft.replace(R.id.simple_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }
}
