/*
 * Carries a guest key read from stored settings, falling back to an empty string on any exception.
 */
package com.RenreTia.Ride.DataType;

import com.RenreTia.Ride.Manager.DataManager;

public class GuestRequest {

    public GuestRequest(){
        try {
            this.guestKey = DataManager.getInstance().getSP().getGuestKey();
        }catch (Exception e){
            this.guestKey = "";
        }
    }

    public String guestKey;
}
