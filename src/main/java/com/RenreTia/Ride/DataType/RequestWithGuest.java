/*
 * Combines the fields of BaseRequest and GuestRequest in one object. The constructor reads the
 * guest key, access key and user ID from stored settings, each in its own try block, so one
 * failure blanks only that field.
 */
package com.RenreTia.Ride.DataType;

import com.RenreTia.Ride.Manager.DataManager;

public class RequestWithGuest {

    public String userID;
    public String guestKey;
    public String accessKey;

    public RequestWithGuest(){
        try {
            this.guestKey = DataManager.getInstance().getSP().getGuestKey();
        }catch (Exception e){
            this.guestKey = "";
        }
        try {
            this.accessKey = DataManager.getInstance().getSP().getAccessKey();
        }catch (Exception e){
            this.accessKey = "";
        }
        try {
            this.userID = DataManager.getInstance().getSP().getUserID();
        }catch (Exception e){
            this.userID = "";
        }
    }
}
