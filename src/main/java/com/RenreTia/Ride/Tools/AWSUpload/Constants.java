package com.RenreTia.Ride.Tools.AWSUpload;

/*
 * AWS bucket and Cognito settings used for uploads and downloads.
 */
public class Constants {

    /**
     * Uploads and downloads use this bucket, and returned URLs include its name.
     */
    public static final String BUCKET_NAME = "your-bucket-name";
    public static final String BUCKET_REGION = "ap-northeast-1";

    public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    public static final String COGNITO_POOL_REGION = "ap-northeast-1";
}
