/*
 * Lets the signed-in user edit a profile: name, email, two privacy check boxes and a cropped
 * photo, plus links to phone verification and account deletion. onActivityCreated asks DataManager
 * for the profile setting page, and the Observer callback update() receives each reply. That reply
 * fills the fields, attaches the change watchers and then requests personal info, whose reply
 * loads the stored photo. Saving validates the email, sends an update and finishes the activity on
 * success. The unsaved-change flag and the loaded name and email are static, so the activity can
 * call checkChangeDialog or saveChangeDialog without holding this instance.
 */
package com.RenreTia.Ride.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoReq;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoRes;
import com.RenreTia.Ride.DataType.GetProfileSettingPage.GetProfileSettingPageRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.UpdatePersonalInfo.UpdatePersonalInfoReq;
import com.RenreTia.Ride.DataType.UpdatePersonalInfo.UpdatePersonalInfoRes;
import com.RenreTia.Ride.DataType.UserAccountDelete.UserAccountDeleteReq;
import com.RenreTia.Ride.DataType.UserAccountDelete.UserAccountDeleteRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AWSUpload.AWSUploader;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.Objects;
import java.util.Observable;

public class PersonalInfoEditFragment extends ObserverFragment {

    /**
     * view and listener
     */
    private View v, dialog_view;
    /**
     * Photo view, and two icons of which at most one is shown, chosen by the login mode in
     * onActivityCreated.
     */
    private ImageView img_photo, img_facebook, img_email;
    private EditText ed_name, ed_email;
    private Button btn_photo;
    private TextView tv_phone, tv_delete_account;
    /**
     * A checked box means the item is hidden: both save and showCheckBox invert the public flags.
     */
    private CheckBox cb_email, cb_phone;
    /**
     * Comes from the photo upload listener and is unregistered in onDestroy when set.
     */
    private BroadcastReceiver receiver;

    /**
     * data
     */
    private String photo = null;
    private String userName = "";
    private GetProfileSettingPageRes getProfileSettingPageRes;
    /**
     * Written on the update() thread and read inside the runnable posted to the UI thread.
     */
    private GetPersonalInfoRes getPersonalInfoRes;
    /**
     * Rebuilt on each tap of the delete-account text.
     */
    private AlertDialog deleteAccountDialog;
    private FrameLayout fl_verify;
    private LinearLayout ll_phoneVerified, ll_phoneUnverified;
    /**
     * Values from the last profile-setting reply, compared against by the text watchers and by the
     * delete confirmation.
     */
    private static String initMailField;
    private static String initNameField;
    /**
     * Shared unsaved-change flag: set by edits or a finished upload, cleared by save or by giving
     * up in saveChangeDialog.
     */
    private static boolean isChange;
    /**
     * Per-field results that let each watcher recompute isChange without re-reading the other
     * field.
     */
    private boolean nameChanged, mailChanged;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the crop request is handled; a cancelled crop (any result other than RESULT_OK) is
        // ignored.
        if (requestCode == Reference.PersonalInfoEditFragment_PHOTO) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                File file = new File(result.getUri().getPath());
                // The cropped file must be non-empty and below 15728640 bytes (15 × 1024 × 1024);
                // for example a 20,000,000-byte file gets the oversize toast instead of an upload.
                if (file.length() > 0 && file.length() < 15728640) {
                    setPhotoUpload(result.getUri());
                } else {
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 上傳圖片
     *
     * @param uri 裁切後的圖片uri
     */
    private void setPhotoUpload(Uri uri) {
        try {
            double imageSize;
            // A null uri is skipped silently, and any exception from reading the file or starting
            // the upload is only printed.
            if (uri != null) {
                File file = new File(uri.getPath());
                imageSize = file.length();
                if (imageSize != 0 && imageSize < 15728640) {
                    AWSUploader.beginUpload(mActivity, uri, new PhotoUploadListener(mActivity));
                } else {
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upload callback that turns a finished transfer into the new photo URL for the next save.
     */
    private class PhotoUploadListener extends AWSUploader.UploadListener implements TransferListener {

        PhotoUploadListener(Context context) {
            // The true flag and getReceiver come from AWSUploader.UploadListener; the receiver is
            // kept so onDestroy can unregister it.
            super(context, true);
            receiver = getReceiver();
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            switch (newState) {
                case COMPLETED:
                    super.onStateChanged(id, newState);
                    // The base handling runs first, then getURL() is shown and stored so
                    // save_information sends it as the photo; storing it also makes later watcher
                    // runs keep isChange true.
                    AsyncImageLoader.loadImage(img_photo, getURL(), 2);
                    photo = getURL();
                    isChange = true;
                    break;
                // A failed or waiting transfer only shows a toast and leaves photo and isChange
                // unchanged; any other state is ignored.
                case FAILED:
                    Toast.makeText(mActivity, getString(R.string.image_upload_fail_msg), Toast.LENGTH_SHORT).show();
                    break;
                case WAITING_FOR_NETWORK:
                    Toast.makeText(mActivity, getString(R.string.image_upload_wait_for_network_msg), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This loading dialog stays up until the first profile-setting reply reaches update().
        DialogManager.getInstance().showLoading(mActivity);
        // Pan mode moves the window so the focused field stays visible above the keyboard.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_personal_info_edit, container, false);
        setActionBar();
        findView();
        setListen();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getResources().getString(R.string.settings));
        mActivity.setBack(true);
        // Action-bar button 1 becomes Save.
        mActivity.setButtonText(1, getString(R.string.save)).setOnClickListener(v -> save_information());
    }

    private void save_information() {
        //必須填寫欄位
        if (ed_email.getText().toString().length() == 0)
            DialogManager.getInstance().showMessage(mActivity, getString(R.string.email_empty_msg), false);
            //信箱
        else if (ed_email.getText().toString().contains(" "))
            DialogManager.getInstance().showMessage(mActivity, getString(R.string.use_blank_symbols_msg), false);
        else if (!Patterns.EMAIL_ADDRESS.matcher(ed_email.getText().toString()).matches())
            DialogManager.getInstance().showMessage(mActivity, getString(R.string.email_correct_enter), false);
        else {
            UpdatePersonalInfoReq updatePersonalInfoReq = new UpdatePersonalInfoReq();
            // A photo of null means no new upload was made in this session.
            updatePersonalInfoReq.name = ed_name.getText().toString();
            updatePersonalInfoReq.isEmailPublic = !cb_email.isChecked();
            updatePersonalInfoReq.isPhonePublic = !cb_phone.isChecked();
            updatePersonalInfoReq.email = ed_email.getText().toString();
            updatePersonalInfoReq.photo = photo;
            // The email and phone are written to local preferences as soon as the request is sent,
            // before the server answers.
            DataManager.getInstance().getSP().setUserEmail(updatePersonalInfoReq.email);
            DataManager.getInstance().getSP().setUserPhone(tv_phone.getText().toString());
            DataManager.getInstance().updateUpdatePersonalInfoData(updatePersonalInfoReq);
            DialogManager.getInstance().showLoading(mActivity);
            // The flag is cleared right away, so leaving while the request is still pending does
            // not prompt about unsaved changes.
            isChange = false;
        }
    }

    private void findView() {
        ed_name = v.findViewById(R.id.ed_name);
        img_photo = v.findViewById(R.id.img_photo);
        img_facebook = v.findViewById(R.id.img_facebook);
        img_email = v.findViewById(R.id.img_email);
        btn_photo = v.findViewById(R.id.btn_photo);
        tv_phone = v.findViewById(R.id.tv_phone);
        tv_delete_account = v.findViewById(R.id.tv_delete_account);
        ed_email = v.findViewById(R.id.ed_email);
        cb_email = v.findViewById(R.id.cb_email);
        cb_phone = v.findViewById(R.id.cb_phone);
        fl_verify = v.findViewById(R.id.fl_verify);
        ll_phoneVerified = v.findViewById(R.id.ll_phoneVerified);
        ll_phoneUnverified = v.findViewById(R.id.ll_phoneUnverified);
    }

    private void setListen() {
        //點選頭像變化
        btn_photo.setOnClickListener(v -> {
            Activity activity = mActivity;

            // start picker to get image for cropping and then use the image in cropping activity
            startActivityForResult(CropImage.activity()
                    .setInitialCropWindowPaddingRatio(0f)
                    .setFixAspectRatio(true)
                    .setRequestedSize(300, 300, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                    .setGuidelines(CropImageView.Guidelines.ON).getIntent(activity), Reference.PersonalInfoEditFragment_PHOTO);

        });

        //更改電話號碼
        tv_phone.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // PhoneCheckFragment gets the current phone only when one is shown, plus whether the
            // verified layout is visible.
            if (tv_phone.getText().toString().length() > 0) {
                bundle.putString("phone", tv_phone.getText().toString());
            }
            if (ll_phoneVerified.getVisibility() == View.VISIBLE) {
                bundle.putBoolean("isVerify", true);
            } else {
                bundle.putBoolean("isVerify", false);
            }
            mActivity.hideKeyboard();
            mActivity.switchTo(new PhoneCheckFragment(), bundle);
        });

        // Tapping the verify area passes the same bundle as tapping the phone number.
        fl_verify.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            if (tv_phone.getText().toString().length() > 0) {
                bundle.putString("phone", tv_phone.getText().toString());
            }
            if (ll_phoneVerified.getVisibility() == View.VISIBLE) {
                bundle.putBoolean("isVerify", true);
            } else {
                bundle.putBoolean("isVerify", false);
            }
            mActivity.hideKeyboard();
            mActivity.switchTo(new PhoneCheckFragment(), bundle);
        });


        //刪除帳號
        tv_delete_account.setOnClickListener(v -> {
            deleteAccountDialog = new AlertDialog.Builder(mActivity).create();
            // The content view is set only after show(). Clearing the two focus flags lets the
            // name field inside the dialog receive keyboard input.
            deleteAccountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteAccountDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            deleteAccountDialog.show();
            dialog_view = View.inflate(mActivity, R.layout.dialog_delete_account, null);
            deleteAccountDialog.setContentView(dialog_view);
            Objects.requireNonNull(deleteAccountDialog.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            TextView tv_delete = dialog_view.findViewById(R.id.tv_delete);
            TextView tv_cancel = dialog_view.findViewById(R.id.tv_cancel);
            TextView tv_content = dialog_view.findViewById(R.id.tv_content);
            // This local field shadows the fragment's ed_name; the prompt text uses this.ed_name,
            // the name currently in the edit form.
            EditText ed_name = dialog_view.findViewById(R.id.ed_name);
            ed_name.requestFocus();
            ed_name.hasFocus();
            mActivity.showKeyboard(ed_name);
            tv_content.setText(getString(R.string.delete_rule) + "\n" + getString(R.string.delete_check) + "(" + this.ed_name.getText().toString() + ")");
            tv_delete.setOnClickListener(view -> {
                // The typed text must exactly match initNameField, the name from the last profile
                // reply, rather than the edited field. A match sends the delete request, whose
                // reply comes back through update().
                if (!ed_name.getText().toString().equals(initNameField)) {
                    Toast.makeText(mActivity, R.string.verify_failed, Toast.LENGTH_SHORT).show();
                } else {
                    DialogManager.getInstance().showLoading(mActivity);
                    DataManager.getInstance().userAccountDelete(new UserAccountDeleteReq());
                }
            });
            tv_cancel.setOnClickListener(view -> deleteAccountDialog.cancel());

        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Mode 0 shows the Facebook icon and mode 2 the email icon; any other mode leaves both as
        // the layout defines them.
        if (DataManager.getInstance().getSP().getLoginMode() == 0) {
            img_facebook.setVisibility(View.VISIBLE);
            img_email.setVisibility(View.GONE);
        } else if (DataManager.getInstance().getSP().getLoginMode() == 2) {
            img_facebook.setVisibility(View.GONE);
            img_email.setVisibility(View.VISIBLE);
        }

        doGetProfileSettingPage();

    }

    //顯示手機
    private void showPhone(String phone) {

        // An empty phone shows a hint; update() maps the server's "-1" to empty before calling
        // this.
        if (phone.equals("")) {
            tv_phone.setHint(getResources().getString(R.string.contact_phone_edit));
        } else {
            tv_phone.setText(phone);
        }
    }

    //顯示Email
    private void showMail(String mailField) {
        initMailField = mailField;
        // The literal string "null" is treated as no email and shows a hint, but it is still
        // stored as initMailField, so typing any address marks the mail as changed.
        if (mailField.equals("null")) {
            ed_email.setHint(getResources().getString(R.string.email_edit));
        } else {
            ed_email.setText(initMailField);
        }
    }

    //顯示姓名
    private void showName(String nameField) {
        initNameField = nameField;
        ed_name.setText(initNameField);
    }

    //是否完成手機驗證
    private void showPhoneVerify(boolean isVerify) {
        // Exactly one of the two phone layouts is visible, and the phone click handlers read that
        // visibility as the verify state.
        if (isVerify) {
            ll_phoneUnverified.setVisibility(View.GONE);
            ll_phoneVerified.setVisibility(View.VISIBLE);
        } else {
            ll_phoneUnverified.setVisibility(View.VISIBLE);
            ll_phoneVerified.setVisibility(View.GONE);
        }
    }

    private void showCheckBox() {
        cb_email.setChecked(!getProfileSettingPageRes.isEmailPublic);
        cb_phone.setChecked(!getProfileSettingPageRes.isPhonePublic);
    }

    private void setEditTextChangedListener() {
        // Added only after the fields are filled from the reply, so those initial setText calls
        // never count as user changes.
        ed_name.addTextChangedListener(new TextWatcher() {
            String afterNameField;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The new text is captured here and compared in afterTextChanged; for example
                // editing "abc" to "abcd" and back to "abc" ends with nameChanged false.
                afterNameField = s.toString();

            }

            @Override
            public void afterTextChanged(Editable s) {
                // isChange combines this field with the other field and the photo upload.
                nameChanged = !initNameField.equals(afterNameField);
                isChange = nameChanged || mailChanged || photo != null;

            }
        });

        ed_email.addTextChangedListener(new TextWatcher() {
            String afterMailField;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Captured for the comparison with initMailField in afterTextChanged.
                afterMailField = s.toString();

            }

            @Override
            public void afterTextChanged(Editable s) {

                // As with the name, isChange also reflects the other field and the photo.
                mailChanged = !initMailField.equals(afterMailField);
                isChange = nameChanged || mailChanged || photo != null;
            }
        });
    }

    private void doGetProfileSettingPage() {
        // The reply arrives in update() as a GetProfileSettingPageRes.
        DataManager.getInstance().updateGetProfileSettingPageData();
    }

    @Override
    public void update(Observable o, Object data) {
        // update() may be called off the UI thread, so each branch posts its view work through
        // runOnUiThread.
        if (data instanceof UpdatePersonalInfoRes) {
            if (((UpdatePersonalInfoRes) data).status == 0) {
                mActivity.runOnUiThread(() -> {
                    DialogManager.getInstance().cancelLoading();
                    // On success the saved name is stored locally and the activity is closed; on
                    // failure only the first server error message, if any, is shown.
                    DataManager.getInstance().getSP().setUserName(ed_name.getText().toString());
                    Toast.makeText(mActivity, getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                });
            } else {
                mActivity.runOnUiThread(() -> {
                    DialogManager.getInstance().cancelLoading();
                    UpdatePersonalInfoRes res = (UpdatePersonalInfoRes) data;
                    if (res.errMsgs != null && res.errMsgs.length > 0)
                        DialogManager.getInstance().showMessage(mActivity, res.errMsgs[0], false);
                });
            }
        } else if (data instanceof GetPersonalInfoRes) {

            getPersonalInfoRes = (GetPersonalInfoRes) data;
            // A non-zero status here leaves the loading state and photo unchanged.
            if (getPersonalInfoRes.status == 0) {
                mActivity.runOnUiThread(() -> {
                    DialogManager.getInstance().cancelLoading();

                    // Stores the phone and its verify state locally and loads the stored photo URL
                    // into the avatar.
                    DataManager.getInstance().getSP().setUserPhone(getPersonalInfoRes.phone);
                    DataManager.getInstance().getSP().setPhoneVerify(getPersonalInfoRes.phoneVerify.isVerify);
                    AsyncImageLoader.loadImage(img_photo, getPersonalInfoRes.userPhoto);

                });
            }
        } else if (data instanceof GetProfileSettingPageRes) {
            getProfileSettingPageRes = (GetProfileSettingPageRes) data;
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // The loading dialog is dismissed whatever the status, but the fields, watchers
                // and follow-up request are set up only when the status is 0.
                if (getProfileSettingPageRes.status == 0) {
                    // The order matters: fields are filled before setEditTextChangedListener, and
                    // the personal-info request runs last so its photo shows in views that already
                    // exist.
                    showPhone(getProfileSettingPageRes.phone.equals("-1") ? "" : getProfileSettingPageRes.phone);
                    showMail(getProfileSettingPageRes.email);
                    showName(getProfileSettingPageRes.name);
                    showPhoneVerify(getProfileSettingPageRes.phoneVerify.isVerify);
                    showCheckBox();
                    setEditTextChangedListener();
                    GetPersonalInfoReq getPersonalInfoReq = new GetPersonalInfoReq();
                    DataManager.getInstance().updateGetPersonalInfoData(getPersonalInfoReq);
                }

            });
        } else if (data instanceof UserAccountDeleteRes) {
            // A non-zero delete status only dismisses the loading dialog, with no message.
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();
                // After a successful deletion the local session is logged out; a toast appears
                // only if that fails.
                if (((UserAccountDeleteRes) data).status == 0 && !DataManager.getInstance().updateLogoutData()) {
                    Toast.makeText(mActivity, getString(R.string.logout_fail_msg), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the keyboard, possibly opened by the delete dialog, from staying open after
        // leaving.
        mActivity.hideKeyboard();
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // Unregisters the receiver before the base teardown; nothing is unregistered when no
            // upload was started.
            mActivity.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Lets the host activity ask, without an instance, whether there are unsaved edits.
     */
    public static boolean checkChangeDialog() {

        return isChange;

    }

    /**
     * When there are unsaved edits, shows the not-saved message and relabels its button to give
     * up. That button clears the flag, finishes the given activity and closes the dialog. With no
     * unsaved edits nothing happens, so the caller must handle leaving itself.
     */
    public static void saveChangeDialog(Activity activity) {
        if (isChange) {
            TextView tv = DialogManager.getInstance().showMessage(activity, activity.getString(R.string.no_save), true);
            tv.setText(activity.getString(R.string.give_up));
            tv.setOnClickListener(view -> {
                isChange = false;
                activity.finish();
                DialogManager.getInstance().cancelDialog();
            });
        }
    }
}
