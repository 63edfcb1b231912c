/*
 * Builds the profile-completion screen where the user sets a photo, nickname, email and gender. It
 * then sends them as a SupplyInfoReq and waits for the SupplyInfoRes. onCreateView binds the
 * views, and onActivityCreated then pre-fills them from the stored profile and wires the photo and
 * next buttons, so the view fields are only usable after that order. Pressing next opens a
 * confirmation dialog; its ok button validates and calls doSupplyInfo. The reply comes back
 * through update(), which saves the returned profile and replaces the back stack with
 * StartUseFragment. encodedImage and photoUri are shared between the photo picker, the pre-fill
 * step, the dialog and the request.
 */
package com.RenreTia.Ride.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.DataType.SupplyInfo.SupplyInfoReq;
import com.RenreTia.Ride.DataType.SupplyInfo.SupplyInfoRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.InputStream;
import java.util.Locale;
import java.util.Observable;

public class RegisterSupplyinfoFragment extends ObserverFragment{
    private View v, dailog_view;
    private FrameLayout next;
    private AlertDialog nextDialog;

    private ImageView circleImageView;
    private EditText username, userEmail;
    private RadioButton secrect, male, female;

    /**
     * Photo payload for the request; it stays empty unless a cropped image or the stored photo has
     * been encoded, and doSupplyInfo then sends an empty photo.
     */
    private String encodedImage = "";
    private Bitmap mPhoto = null;
    private Uri photoUri = null;

    /**
     * Handles only the crop screen launched by photoOnClick; other request codes and cancelled
     * crops leave the current photo untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == Reference.RegisterSupplyInfoFragment_PHOTO && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            photoUri = result.getUri();

            circleImageView.setImageURI(result.getUri());
            // The crop result is read back from its file path, so the request carries the cropped
            // image rather than the original.
            encodedImage = AsyncImageLoader.imageToBase64(result.getUri().getPath());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_register_supply_info, container, false);
        setActionBar();
        findView();
        return v;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.edit_profile));
    }

    private void findView(){
        next =  v.findViewById(R.id.next);
        username = v.findViewById(R.id.username);
        userEmail = v.findViewById(R.id.userEmail);
        circleImageView = v.findViewById(R.id.circleImageView);
        secrect = v.findViewById(R.id.secrect);
        male = v.findViewById(R.id.male);
        female = v.findViewById(R.id.female);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showInformation();
        photoOnClick();
        nextOnClick();
    }

    /**
     * Pre-fills the form from the shared preferences; the fragment must have been given arguments
     * containing an int "kind", or getArguments() yields null here.
     */
    private void showInformation(){
        if (DataManager.getInstance().getSP().getUserName().equals("") || DataManager.getInstance().getSP().getUserName().equals("")) {
            username.setText("");
        } else {
            username.setText(DataManager.getInstance().getSP().getUserName());
        }

        // Only kind 2 pre-fills the email and only kind 0 pre-fills the photo; any other kind
        // leaves both empty.
        if (getArguments().getInt("kind") == 2) {
            userEmail.setText(DataManager.getInstance().getSP().getUserEmail());
        } else if (getArguments().getInt("kind") == 0) {
            // The asynchronous load only shows the stored photo; the block below separately
            // decodes it so it can be re-sent as encodedImage.
            AsyncImageLoader.loadImage(circleImageView, DataManager.getInstance().getSP().getUserPhoto());
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;

                InputStream in = mActivity.getContentResolver().openInputStream(Uri.parse(DataManager.getInstance().getSP().getUserPhoto()));
                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                in.close();

                // Width and height are each scaled to 1000 on their own, so the result is always
                // 1000x1000; for example, a 2000x500 image gets factors 0.5 and 2.0.
                float max = 1000;
                float width = (float)bmp.getWidth();
                float height = (float)bmp.getHeight();
                float scaleWidth = (max / width);
                float scaleHeight = (max / height);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizedBitmap = Bitmap.createBitmap(
                        bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                circleImageView.setImageBitmap(resizedBitmap);
                // Unlike the crop path, this payload carries a data URI prefix.
                encodedImage = "data:image/jpg;base64," + Base64.encodeToString(AsyncImageLoader.getBitmapByteAray(resizedBitmap),0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void photoOnClick(){
        circleImageView.setOnClickListener(view -> {
            // Opens the cropper with a fixed square frame and output resized exactly to 1000x1000;
            // the result returns to onActivityResult under the same request code.
            startActivityForResult(CropImage.activity()
                    .setInitialCropWindowPaddingRatio(0)
                    .setFixAspectRatio(true)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .getIntent(mActivity),Reference.RegisterSupplyInfoFragment_PHOTO);
        });
    }

    private void nextOnClick(){
        next.setOnClickListener(view -> {
            showDialog();
            mActivity.hideKeyboard();
        });
    }

    /**
     * Pops every back-stack entry, including the first, before adding StartUseFragment, so back
     * from there cannot return to this form; commitAllowingStateLoss lets this run even after
     * state has been saved.
     */
    private void switchToStartUseFragment(){
        FragmentManager manager = mActivity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry firstEntry = manager.getBackStackEntryAt(0);
            manager.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        StartUseFragment startUseFragment = new StartUseFragment();
        FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();

        trans.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);

        trans.replace(R.id.simple_fragment, startUseFragment);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.addToBackStack("startUseFragment");
        trans.commitAllowingStateLoss();
    }

    /**
     * Shows a summary of the entered values for confirmation; nothing is sent until ok passes
     * validation.
     */
    public void showDialog() {
        nextDialog = new AlertDialog.Builder(mActivity).create();
        nextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nextDialog.show();

        dailog_view = View.inflate(mActivity, R.layout.sign_in_personalinfo_dialog, null);
        nextDialog.setContentView(dailog_view);

        TextView imgnotset = dailog_view.findViewById(R.id.imgnotset);

        ImageView personalimg = dailog_view.findViewById(R.id.personalimg);
        if(mPhoto!=null) {
            personalimg.setImageBitmap(mPhoto);
            imgnotset.setVisibility(View.GONE);
        }else{
            imgnotset.setVisibility(View.VISIBLE);
        }
        // A picked crop overrides the bitmap preview set just above.
        if(photoUri!=null) {
            personalimg.setImageURI(photoUri);
        }

        TextView nickname = dailog_view.findViewById(R.id.nickname);
        if (!username.getText().toString().equals("")) {
            String nick = username.getText().toString();
            // Strips only leading and trailing space characters, for example "  Amy " becomes
            // "Amy"; if nothing remains, nickname keeps its layout text.
            while (!nick.equals("") && nick.charAt(0) == ' '){
                nick = nick.substring(1);
            }
            while (!nick.equals("") && nick.charAt(nick.length()-1) == ' '){
                nick = nick.substring(0,nick.length()-1);
            }

            if (!nick.equals("")){
                nickname.setText(nick);
            }
        }

        TextView Email = dailog_view.findViewById(R.id.Email);
        if (!userEmail.getText().toString().equals("")) {
            Email.setText(userEmail.getText().toString());
        }
        
        TextView gender = dailog_view.findViewById(R.id.gender);
        if (secrect.isChecked()) {
            gender.setText(getString(R.string.gender_secret));
        } else if (male.isChecked()) {
            gender.setText(getString(R.string.gender_male));
        } else if (female.isChecked()) {
            gender.setText(getString(R.string.gender_female));
        }

        FrameLayout cancel = dailog_view.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> nextDialog.cancel());

        FrameLayout ok = dailog_view.findViewById(R.id.ok);
        ok.setOnClickListener(view -> {
            Boolean hasError = false;

            // The check runs on the dialog's trimmed nickname, so a name made only of spaces fails
            // here when that text is empty; a non-empty email must also match the platform email
            // pattern.
            if (nickname.getText().toString().equals("")) {
                Toast.makeText(mActivity, getString(R.string.nickname_enter), Toast.LENGTH_SHORT).show();
                hasError = true;

            } else if (!userEmail.getText().toString().equals("") && !Patterns.EMAIL_ADDRESS.matcher(userEmail.getText().toString()).matches()) {
                Toast.makeText(mActivity, getString(R.string.email_correct_enter), Toast.LENGTH_SHORT).show();
                hasError = true;
            }

            if (!hasError) {
                doSupplyInfo();
                nextDialog.cancel();
            }
        });
    }

    /**
     * Fills the request from the form and sends it unless the raw name is made only of spaces; the
     * result arrives later through update().
     */
    private void doSupplyInfo() {
        SupplyInfoReq req = new SupplyInfoReq();
        if (!encodedImage.equals("")){
            req.photo = encodedImage;
        }
        else{
            req.photo = "";
        }

        // As in the dialog, the name is trimmed; if trimming leaves nothing, req.name is not
        // assigned at all.
        if (!username.getText().toString().equals("")) {
            String name = username.getText().toString();
            while (!name.equals("") && name.charAt(0) == ' '){
                name = name.substring(1);
            }
            while (!name.equals("") && name.charAt(name.length()-1) == ' '){
                name = name.substring(0,name.length()-1);
            }

            if (!name.equals("")){
                req.name = name;
            }

        }else{
            req.name = "";
        }

        //判斷是不是名字全空格
        Boolean CheckIsBlank = false;
        String name = username.getText().toString();
        int count = 0, length = name.length();
        // Counts spaces by repeated indexOf. For "  " the hits are at 0 and 1, so count 2 equals
        // length 2 and the name is blank. An empty name also gives count 0 equal to length 0.
        for(int offset = 0; name.indexOf(" ", offset) >= 0; ) {
            int index = name.indexOf(" ", offset);
            offset = index + 1;
            if(index >= length) break;
            ++count;
        }
        if(length == count) {CheckIsBlank = true;}


        if (!userEmail.getText().toString().equals("")) {
            req.email = userEmail.getText().toString();
        }else{
            req.email = "";
        }

        req.phone = "";

        // If no gender button is checked, req.gender keeps its default.
        if (secrect.isChecked()) {
            req.gender = 0;
        } else if (male.isChecked()) {
            req.gender = 1;
        } else if (female.isChecked()) {
            req.gender = 2;
        }

        // Any language tag containing "zh" maps to "zh", and everything else is sent as "en".
        req.systemLanguage = Locale.getDefault().getLanguage().contains("zh") ? "zh" : "en";

        if(!CheckIsBlank) {
            // The loading dialog shown here is dismissed in update() when the response arrives.
            DataManager.getInstance().updateSupplyInfoData(req);
            DialogManager.getInstance().showLoading(mActivity);
        }else{
            DialogManager.getInstance().showMessage(mActivity, getString(R.string.not_use_blank_symbol_as_name), false);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof SupplyInfoRes) {
            mActivity.runOnUiThread(() -> {
                DialogManager.getInstance().cancelLoading();

                SupplyInfoRes res = (SupplyInfoRes) data;
                // Only status 0 saves the returned profile and moves on; any other status just
                // closes the loading dialog, leaving the form in place.
                if (res.status == 0) {
                    DataManager.getInstance().getSP().setAccessKey(res.results.accessKey);
                    DataManager.getInstance().getSP().setUserID(res.results.userID);
                    DataManager.getInstance().getSP().setUserName(res.results.userName);
                    DataManager.getInstance().getSP().setUserPhoto(res.results.userPhoto);
                    DataManager.getInstance().getSP().setUserEmail(res.results.userEmail);
                    DataManager.getInstance().getSP().setUserPhone(res.results.userPhone);
                    DataManager.getInstance().getSP().setLoginMode(res.results.currentAccount);
                    String lan = Locale.getDefault().getLanguage();
                    DataManager.getInstance().getSP().setLanguage(lan.contains("zh") ? "zh" : "en");
                    Toast.makeText(mActivity,getString(R.string.update_success),Toast.LENGTH_SHORT).show();
                    switchToStartUseFragment();
                    mActivity.hideKeyboard();
                }
            });
        }
    }
}
