package com.RenreTia.Ride.DataType.SupplyInfo;

/**
 * The account details returned after supply info is sent; accountType may list several types,
 * while currentAccount holds one.
 */
public class Results {
    // 授權金鑰
    public String accessKey;
    // 帳號類型
    public int[] accountType;
    // 當前帳號
    public int currentAccount;
    // 用戶代稱，Email或者會員ID
    public String userID; 
    // 用戶Email
    public String userEmail; 
    // 用戶名字
    public String userName; 
    // 用戶照片
    public String userPhoto;
    // 用戶手機
    public String userPhone; 
}
