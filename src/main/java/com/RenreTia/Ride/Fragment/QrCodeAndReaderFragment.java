/*
 * Fetches the signed-in user's own profile to get its QR code URL, then loads that image into the
 * view when update() receives the response. The action-bar menu saves the image to DCIM/RenreTia
 * or shares the URL as text. Both actions read getPersonalInfoRes, which stays null until the
 * profile response arrives. A loading dialog opened in onCreate is closed by that response.
 */
package com.RenreTia.Ride.Fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoReq;
import com.RenreTia.Ride.DataType.GetPersonalInfo.GetPersonalInfoRes;
import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.Method;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;

/**
 * Shows the user's own QR code and lets the user scan a code, save the image to DCIM/RenreTia, or
 * share the QR value as text.
 */
public class QrCodeAndReaderFragment extends ObserverFragment {
    private LinearLayout reader_btn;
    private ImageView qrcode_layout;
    private View v;
    /**
     * Assigned from every profile response, including ones with a non-zero status.
     */
    private GetPersonalInfoRes getPersonalInfoRes;

    /**
     * The loading dialog opens before the view exists and stays until update() receives the
     * profile response.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //--- 等待回應 ---
        DialogManager.getInstance().showLoading(mActivity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_qr_code_and_reader, container, false);
        setActionBar();
        ComponentInit(v);
        setOnClick();
        return v;
    }

    private void setActionBar(){
        mActivity.setTitle(getString(R.string.qrcode));
        mActivity.setBack(true);
        mActivity.setButton(2, R.drawable.ic_profile_friendsetting)
                .setOnClickListener(v -> {
                    String[] sourceStrArray = mActivity.getResources().getStringArray(R.array.qrcode_option_list);
                    DialogManager.getInstance().showList(mActivity, sourceStrArray)
                            .setOnItemClickListener((parent, view, position, id) -> {
                                DialogManager.getInstance().cancelDialog();
                                // Saving proceeds only if storage permission is already held;
                                // otherwise permission is requested and the user has to pick save
                                // again.
                                if (position == 0) { // save photo
                                    if(hasPermission(v)){
                                        savePhoto();
                                    }
                                } else if (position == 1) { //Share to Friends
                                    shareTo(getString(R.string.qrcode_share_subject), getPersonalInfoRes.qrCode, getString(R.string.share_to_friend));
                                }
                            });
                });
    }
    /**
     * Does not wait for the permission answer. It requests permission, shows a snackbar anchored
     * to the clicked view, and returns false at once.
     */
    private Boolean hasPermission(View v){
        String[] PERMISSION = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!Method.hasPermissions(mActivity, PERMISSION)) {
            ActivityCompat.requestPermissions(
                    mActivity, PERMISSION, Reference.Request_PERMISSION);
            Snackbar.make(v, R.string.open_save_permission, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void ComponentInit(View v){
        reader_btn = v.findViewById(R.id.reader_btn);
        qrcode_layout = v.findViewById(R.id.qrcode_layout);
    }

    private void setOnClick() {
        // The scanner is started from the host activity, so the scan result is delivered to that
        // activity and not to this fragment.
        reader_btn.setOnClickListener(v ->
                new IntentIntegrator(mActivity).initiateScan());   // 啟動掃描器;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The profile request goes out here; its answer arrives asynchronously in update().
        doGetPersonalInfo();
    }

    /*
     * Share text through the system chooser  */
    private void shareTo(String subject, String content, String title) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        // The title is shown on the system chooser, and the subject and text go to whichever app
        // the user picks.
        startActivity(Intent.createChooser(shareIntent, title));
    }
    private void savePhoto(){
        // Glide fetches the QR URL as a 1000×1000 bitmap and delivers it on the main thread, where
        // the file is written.
        Glide.with(mActivity)
                .asBitmap()
                .load(getPersonalInfoRes.qrCode)
                .into(new CustomTarget<Bitmap>(1000, 1000) { // image size
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        try {
                            // On API 29 and later the image is inserted through MediaStore with a
                            // relative DCIM/RenreTia path. Older versions write the file directly
                            // and then run the media scanner so it shows in the gallery.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                ContentResolver resolver = mActivity.getContentResolver();
                                ContentValues contentValues = new ContentValues();
                                // The current time in milliseconds is used as the file name, so
                                // saves made in different milliseconds get different names.
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/RenreTia");

                                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                                OutputStream fos = resolver.openOutputStream(imageUri);

                                // JPEG at quality 100, written into the MediaStore entry's output
                                // stream.
                                resource.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();

                                resolver.update(imageUri, contentValues, null, null);

                                saveState(true);
                            } else {
                                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/RenreTia");
                                directory.mkdirs();

                                String fileName = System.currentTimeMillis() + ".jpg";
                                File file = new File(directory.getAbsolutePath(), fileName);
                                OutputStream fos = new FileOutputStream(file.getAbsolutePath());

                                resource.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                                // On older versions, success is reported only when the scanner
                                // callback fires, not when the write finishes.
                                MediaScannerConnection.scanFile(mActivity, new String[]{file.getAbsolutePath()}, null, (path, uri) -> saveState(true));
                            }
                        } catch (IOException e) {
                            // Only an IOException in either branch reports failure.
                            saveState(false);
                        }

                    }
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // this is called when imageView is disposed
                    }
                });
    }

    /**
     * Posts to the UI thread because the media-scanner callback may arrive on another thread. It
     * also closes the loading dialog.
     */
    private void saveState(boolean isSuccess) {
        mActivity.runOnUiThread(() -> {
            Toast.makeText(mActivity, mActivity.getString(isSuccess ? R.string.saved : R.string.save_fail), Toast.LENGTH_SHORT).show();
            DialogManager.getInstance().cancelLoading();
        });
    }
    /*=================================== DataBase ===========================================*/

    private void doGetPersonalInfo() {
        GetPersonalInfoReq req = new GetPersonalInfoReq();
        // The user's own id is passed as visitedID, so the profile returned is the viewer's own.
        req.visitedID = DataManager.getInstance().getSP().getUserID();

        DataManager.getInstance().updateGetPersonalInfoData(req);
    }


    @Override
    public void update(Observable observable, Object obj) {
        // --  完成個人資料 --
        if (obj instanceof GetPersonalInfoRes) {
            getPersonalInfoRes = (GetPersonalInfoRes) obj;
            // On success the dialog closes and the QR image loads. On any other status the dialog
            // only closes and the image view stays empty.
            if (getPersonalInfoRes.status == 0) {
                mActivity.runOnUiThread(() -> {
                    DialogManager.getInstance().cancelLoading();
                    AsyncImageLoader.loadImage(qrcode_layout, getPersonalInfoRes.qrCode, 2);
                });
            } else {
                mActivity.runOnUiThread(() -> DialogManager.getInstance().cancelLoading());
            }
        }
    }
}
