/*
 * Shows one image full screen with pinch zoom and saves it to the device gallery. The image URL
 * arrives in the "PhotoID" argument, and a missing or empty value pops the fragment. Saving checks
 * the storage permission and guards with isSave. It then has Glide load a bitmap and writes it as
 * JPEG, through MediaStore on Android Q and later or as a file plus media scan before that. Every
 * outcome ends in saveState, which toasts the result and dismisses the loading dialog that the tap
 * opened.
 */
package com.RenreTia.Ride.Fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.RenreTia.Ride.DataType.Reference;
import com.RenreTia.Ride.Manager.DialogManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.AsyncImageLoader;
import com.RenreTia.Ride.Tools.GestureZoomView;
import com.RenreTia.Ride.Tools.Method;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//圖片大圖顯示
public class PictureAlbumFragment extends BaseFragment {

    private View rootView;
    /**
     * Used both for display and as the source Glide loads again when saving.
     */
    private String photoURL;

    private ImageView img_photo;
    private TextView tv_save;

    /**
     * Set before saving starts, so repeated taps only show the "saved" toast instead of writing
     * duplicate copies. It is cleared only when loading or writing the image fails.
     */
    private boolean isSave = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_picture_album, container, false);

        setActionBar();
        findView();
        setZoomView();

        if (getArguments() != null) {
            photoURL = getArguments().getString("PhotoID");
        }

        if (photoURL == null || photoURL.length() < 1) {
            // popBackStack is asynchronous, so execution continues and loadImage below still runs
            // with the null or empty URL.
            mActivity.getSupportFragmentManager().popBackStack();
        }

        AsyncImageLoader.loadImage(img_photo, photoURL, 2);  //loadimg()
        tv_save.setOnClickListener(v -> {
            // When permission is missing, the tap only requests it. The user must tap again after
            // granting.
            if (!hasPermission(v)) {     // 要求  hasper() 權限
                return;
            }
            if (!isSave) {
                DialogManager.getInstance().showLoading(mActivity);
                // Set before the asynchronous save starts, so taps during the save go to the
                // "saved" toast branch instead of starting a second write.
                isSave = true;
                savePhoto(); //執行savephoto()
            } else {
                Toast.makeText(mActivity, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    private void setActionBar() {
        mActivity.setTitle(getString(R.string.photo_viewer));
        mActivity.setBack(true);
    }

    private void findView() {
        img_photo = rootView.findViewById(R.id.img_photo);
        tv_save = rootView.findViewById(R.id.tv_save);
    }

    //縮放功能 照片放大縮小
    private void setZoomView() {
        // Zoom gestures are handled on the fl_photo container and applied to img_photo.
        GestureZoomView.bind(mActivity, (ViewGroup) rootView.findViewById(R.id.fl_photo), img_photo).setFullGroup(true);
    }

    //檢查權限
    private boolean hasPermission(View v) {
        final String[] saveMap = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!Method.hasPermissions(mActivity, saveMap)) {
            // The permission result is not handled in this class; the next tap re-checks it.
            ActivityCompat.requestPermissions(mActivity, saveMap, Reference.Request_PERMISSION);
            Snackbar.make(v, R.string.open_save_permission, Snackbar.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    //分版本儲存 Q更嚴格
    private void savePhoto() {
        // The bitmap is requested for a 1000x1000 target, so Glide may scale the image rather than
        // save it at its original size.
        Glide.with(mActivity).asBitmap().load(photoURL).into(new CustomTarget<Bitmap>(1000, 1000) {
            @Override
            public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {      // 判斷是否為Q以上
                        final ContentResolver resolver = mActivity.getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");   //檔名
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");    //類型
                        // On Q and later, MediaStore places the file under DCIM/RenreTia by
                        // relative path, with no direct file access or storage permission needed
                        // for this insert.
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/RenreTia");    //路徑

                        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);    //create多媒體case
                        OutputStream out = resolver.openOutputStream(uri);
                        // Quality 100 is the maximum JPEG quality. The stream is flushed and
                        // closed before success is reported, so the entry holds the complete
                        // image.
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                        resolver.update(uri, contentValues, null, null);
                        // Success is reported directly from Glide's callback, so saveState posts
                        // to the UI thread itself.
                        saveState(true);
                    } else {
                        // Before Q the file goes straight into the DCIM/RenreTia directory. This
                        // needs the storage permission checked above.
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/RenreTia");    //檔案路徑 function
                        // The return value of mkdirs is ignored. If the directory cannot be
                        // created, the FileOutputStream below throws and the catch reports
                        // failure.
                        file.mkdirs();       //建立路徑
                        File imageFile = new File(file.getAbsolutePath(), System.currentTimeMillis() + ".jpg");     //再加時間及固定副檔名

                        OutputStream out = new FileOutputStream(imageFile.getAbsolutePath());
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);    //壓縮成JPEG
                        out.flush();
                        out.close();

                        // Success is reported only after the media scanner has indexed the file,
                        // from the scanner's callback, which need not be on the UI thread.
                        MediaScannerConnection.scanFile(mActivity, new String[]{imageFile.getAbsolutePath()}, null, (path, uri) -> saveState(true));
                    }
                } catch (IOException e) {
                    // The assignment clears isSave so a later tap can retry, and its false value
                    // is passed as the failure result. Only IOException is caught here.
                    saveState(isSave = false);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // A failed image load clears isSave the same way as a write failure, so the user
                // can tap save again.
                saveState(isSave = false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    /**
     * This is the single exit for every save path: it picks the saved or failed message and closes
     * the loading dialog on the UI thread.
     */
    private void saveState(boolean isSuccess) {     //顯示儲存結果
        mActivity.runOnUiThread(() -> {
            Toast.makeText(mActivity, mActivity.getString(isSuccess ? R.string.saved : R.string.save_fail), Toast.LENGTH_SHORT).show();
            DialogManager.getInstance().cancelLoading();
        });
    }
}
