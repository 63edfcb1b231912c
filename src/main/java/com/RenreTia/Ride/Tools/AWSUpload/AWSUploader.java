/*
 * Uploads local files to an S3 bucket through the AWS TransferUtility, and downloads files from
 * the bucket into a folder on external storage. An upload starts from either a content Uri, which
 * getPath turns into a filesystem path, or from a direct path. beginUpload then builds an object
 * key from a random UUID and the file's extension, and starts the transfer. It hands the resulting
 * public URL to the UploadListener before attaching that listener to the observer. UploadListener
 * shows a progress dialog, and its transfer callbacks update and close it. beginDownload maps a
 * URL's last segment to a key under the file folder, writes the object below the renretia folder,
 * and refuses destinations that escape that folder.
 */
package com.RenreTia.Ride.Tools.AWSUpload;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.UUID;

public class AWSUploader
{
    private static String TAG = AWSUploader.class.getSimpleName();

    /**
     * Resolves the Uri to a path and delegates to the path overload. When resolution fails or
     * throws URISyntaxException, the path stays null, so the delegate shows a toast and returns
     * null.
     */
    public static String beginUpload(Context context, Uri contentUri, UploadListener uploadListener)
    {
        String filePath = null;
        try {
            filePath = getPath(context, contentUri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return beginUpload(context, filePath, uploadListener);
    }

    /**
     * Returns the object's public URL at once, before the transfer finishes; progress and
     * completion arrive later through uploadListener. Returns null when filePath is null.
     */
    public static String beginUpload (Context context, String filePath, UploadListener uploadListener)
    {
        String resultURL = "";
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();
        // Dashes are stripped, so the key name is the 32 hex digits of the UUID.
        uuidString = uuidString.replace("-", "");
        File file = null;
        TransferUtility transferUtility = Util.getTransferUtility(context);
        TransferObserver observer = null;

        if (filePath == null)
        {
            Toast.makeText(context, "Could not find the filepath of the selected file",
                    Toast.LENGTH_LONG).show();
            return null;
        }

        Method.logE(TAG, "onActivityResult:" + filePath);

        // Key name example: for /sdcard/a.png this gives the UUID hex followed by ".png".
        uuidString = uuidString + getMimeType(filePath);
        file = new File(filePath);
        String fileuri="";

        // The extension picks the top-level folder: images go under pic, 3gpp and mp3 under voice,
        // mp4 under video, and everything else under file. Outside production each gets a dev
        // subfolder, so a.png becomes pic/<hex>.png or pic/dev/<hex>.png.
        switch (getMimeType(filePath)){
            case ".jpg":
            case ".jpeg":
            case ".png":
            case ".gif":
            case ".bmp":
                fileuri = com.RenreTia.Constants.isProduction() ? "pic/" + uuidString : "pic/dev/" + uuidString;
                break;

            case ".3gpp":
            case ".mp3":
                fileuri = com.RenreTia.Constants.isProduction() ? "voice/" + uuidString : "voice/dev/" + uuidString;
                break;

            case ".mp4":
                fileuri = com.RenreTia.Constants.isProduction() ? "video/" + uuidString : "video/dev/" + uuidString;
                break;


            default:
                fileuri = com.RenreTia.Constants.isProduction() ? "file/" + uuidString : "file/dev/" + uuidString;
        }

        // Uploads with a public-read ACL, so anyone can read the object at the URL built below.
        observer = transferUtility.upload(
                //bucket name (bucketname must exist on AWS)
                Constants.BUCKET_NAME,
                //desired file path
                fileuri,
                file, CannedAccessControlList.PublicRead);
        Method.logE(TAG, com.RenreTia.Constants.getS3URL() + Constants.BUCKET_NAME + "/" + observer.getKey());
        // The URL is the S3 base URL, then the bucket name, a slash and the observer's key.
        resultURL = com.RenreTia.Constants.getS3URL() + Constants.BUCKET_NAME + "/" + observer.getKey();
        // The URL is stored on the listener before the listener is attached, so getURL already
        // holds it when callbacks arrive.
        uploadListener.setURL(resultURL);
        observer.setTransferListener(uploadListener);
        return resultURL;
    }

    /**
     * Returns the file's extension with a leading dot, such as ".mp4", not a MIME type. The result
     * is used both in the key name and to choose the folder.
     */
    private static String getMimeType(String path) {
        String mimeType = MimeTypeMap.getFileExtensionFromUrl(path);
        if (mimeType != null) {
            return "." + mimeType;
        } else {
            return "";
        }
    }

    /**
     * Turns a content or file Uri into a filesystem path, or returns null when it cannot. Document
     * Uris from the external storage, downloads and media providers are first rewritten, either
     * into a direct path or into a query Uri with a selection. Any query failure is swallowed and
     * also yields null.
     */
    private static String getPath(Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // External storage document ids take the form volume:relative/path, and the part
                // after the colon is appended to the external storage root.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Downloads documents are re-pointed at the public downloads table by their
                // numeric id, then read through the content query below.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // Media documents carry type:id, and the id after the colon selects one row in the
                // chosen MediaStore table.
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        if ("Content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // Only the DATA column is read. An empty cursor falls through to return null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String FilePech(String key)
    {
        // The key is appended unchanged to the "renretia" folder on external storage.
        return Environment.getExternalStorageDirectory()+"/renretia/"+key;
    }

    /**
     * Downloads the object named by the URL's last path segment from the file folder (file/dev
     * outside production) into renretia/<key>. The URL is stored on the listener before any check.
     * A destination outside the folder is logged, and nothing is downloaded.
     */
    public static void beginDownload(Context context, String url, String key, DownloadListener downloadListener)
    {
        downloadListener.setURL(url);
        File file = new File(FilePech(key));
        // Example: key "../x" resolves to a path beside the renretia folder, so it fails the check
        // and the method returns without a transfer.
        if (!isInsideFolder(new File(FilePech("")), file)) {
            Method.logE(TAG, "Download destination outside folder: " + key);
            return;
        }
        TransferUtility transferUtility = Util.getTransferUtility(context);
        TransferObserver btnObserver = com.RenreTia.Constants.isProduction() ?
        transferUtility.download(Constants.BUCKET_NAME, "file/" + getkey(url), file):
                transferUtility.download(Constants.BUCKET_NAME, "file/dev/" + getkey(url), file);
        btnObserver.setTransferListener(downloadListener);
    }

    private static boolean isInsideFolder(File base, File file)
    {
        try {
            // The trailing separator stops a sibling such as "renretia2" from passing the prefix
            // test. If canonicalisation fails, the file counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text after the last slash; for .../file/abc.pdf this is abc.pdf.
     */
    private static String getkey(String url)
    {
        String[] split = url.split("/");
        return split[split.length-1];
    }

    /**
     * Base listener that only logs state changes and keeps the URL it was given; progress and
     * errors are ignored.
     */
    public static class DownloadListener implements TransferListener {
        private String url;
        @Override
        public void onStateChanged(int id, TransferState state) {
            Method.logE(TAG, "onStateChanged: " + id + ", " + state);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
        }

        public void setURL(String url)
        {
            this.url = url;
        }


        public String getURL()
        {
            return url;
        }
    }

    /**
     * Upload listener that drives a loading dialog. Progress updates the bar and the percentage
     * text, and the dialog closes on error or on a completed, canceled or failed state. It keeps
     * its own url field, so setURL and getURL here do not touch the parent's field.
     */
    public static class UploadListener extends DownloadListener {
        private final AlertDialog dialog;
        private final View view;
        private final ProgressBar progress;
        private final TextView tv_progress;
        private String url;
        private BroadcastReceiver receiver;

        /**
         * Registers the SDK's network-loss receiver for connectivity broadcasts, then builds and
         * shows the dialog. With need false the dialog is shown and cancelled at once, so no
         * progress is visible while the callbacks still run.
         */
        public UploadListener(Context context, boolean need)
        {
            receiver = TransferNetworkLossHandler.getInstance(context);
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            dialog = new AlertDialog.Builder(context).create();
            // The title feature has to be removed before the dialog is shown.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
            view = View.inflate(context, R.layout.dialog_loading2, null);
            // The custom layout is set after show(), once the dialog has built its window, and the
            // progress views are looked up from it.
            dialog.setContentView(view);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            tv_progress = (TextView) view.findViewById(R.id.tv_progress);

             if (!need) {
                dialog.cancel();
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            Method.logE(TAG, "Error during upload: " + id);
            dialog.cancel();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Method.logE(TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal,
                    bytesCurrent));
            // Example: 512 of 2048 bytes gives 25.0, shown as 25 on the bar and as "25%" in the
            // text. A report of zero bytes leaves the display unchanged.
            double progressPercentage = bytesCurrent*100.0/bytesTotal;
            if (bytesCurrent != 0) {
                Method.logE(TAG, String.valueOf((int) progressPercentage));
                progress.setProgress((int) progressPercentage);
                tv_progress.setText((int) progressPercentage + "%");
            }
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            Method.logE(TAG, "onStateChanged: " + id + ", " + state);
            // Any of these three terminal states closes the dialog; other states are only logged.
            if (state.equals(TransferState.COMPLETED) ||
                state.equals(TransferState.CANCELED) ||
                state.equals(TransferState.FAILED))
            {
                Method.logE(TAG, "COMPLETED");
                dialog.cancel();
            }
        }

        @Override
        public void setURL(String url)
        {
            this.url = url;
        }


        @Override
        public String getURL()
        {
            return url;
        }

        /**
         * Exposes the receiver registered in the constructor to subclasses and to code in this
         * package.
         */
        protected BroadcastReceiver getReceiver()
        {
            return receiver;
        }
    }
}
