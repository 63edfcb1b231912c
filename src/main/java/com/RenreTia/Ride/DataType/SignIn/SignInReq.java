package com.RenreTia.Ride.DataType.SignIn;

import com.RenreTia.Ride.DataType.RequestWithGuest;
import com.RenreTia.Ride.DataType.Verify.Platform;
import com.RenreTia.Ride.DataType.Verify.Uids;

public class SignInReq extends RequestWithGuest {
    /**
     * Private and never reassigned in this class, so each sign-in sends client type 1 unless
     * something outside this class sets it.
     */
    private int clientType = 1;  //登入者類別 1:facebook用戶, 2:google用戶, 3:email用戶, 4:customer service, 5:IoT , 6:music and sport, 7:blue net user, 9:company user
    public String phone;
    public String email;
    public String password;
    public String uid;
    public int kind;
    public Platform platform;
    /**
     * Default version string, sent as is unless the caller replaces it.
     */
    public String version = "1.10.100";
    public Uids[] uids;
    public String accessToken;
}
