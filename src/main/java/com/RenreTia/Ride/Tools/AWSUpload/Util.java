/*
 * Lazily builds one S3 client and one TransferUtility on top of it, and keeps both in static
 * fields for the life of the process. getTransferUtility is the entry point: its first call
 * creates the client through getS3Client, points it at the configured host with path-style
 * addressing, and binds the TransferUtility to the default bucket. Later calls return the same two
 * objects.
 */
package com.RenreTia.Ride.Tools.AWSUpload;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * One S3 client and TransferUtility for uploads and downloads. The client talks to
 * com.RenreTia.Constants.getS3URL() with path-style addresses (host/bucket/key), the form the
 * URLs from AWSUploader take.
 */
public class Util {
    /**
     * Null until the first getS3Client call; every later caller shares this one instance.
     */
    private static AmazonS3Client sS3Client;
    private static TransferUtility sTransferUtility;

    /**
     * The Cognito identity pool (COGNITO_POOL_ID) would hand out temporary keys over the network;
     * a fixed key pair named after the pool stands in for them, so no sign-in call is made.
     */
    private static AmazonS3Client getS3Client() {
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(new BasicAWSCredentials(Constants.COGNITO_POOL_ID, Constants.COGNITO_POOL_ID),
                    Region.getRegion(Constants.BUCKET_REGION));
            // Set after construction so that requests go to the configured host rather than to the
            // region's default S3 host.
            sS3Client.setEndpoint(com.RenreTia.Constants.getS3URL());
            sS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return sS3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (sTransferUtility == null) {
            // Built with the application context instead of the caller's, so the shared instance
            // does not hold an activity. On later calls the context argument is ignored, because
            // the first instance is returned.
            sTransferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(getS3Client())
                    .defaultBucket(Constants.BUCKET_NAME)
                    .build();
        }
        return sTransferUtility;
    }
}
