/*
 * Base request that carries the user ID and access key read from stored settings; each read has
 * its own try, so a failure blanks only that field.
 */
package com.RenreTia.Ride.DataType;

import com.RenreTia.Ride.Manager.DataManager;

public class BaseRequest {

    public BaseRequest(){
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

    public String userID;
    public String accessKey;
}
