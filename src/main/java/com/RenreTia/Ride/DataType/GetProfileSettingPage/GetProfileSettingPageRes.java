/*
 * Response for the profile settings page, with phone verification state, email, phone, name and
 * public-visibility flags for email and phone.
 */
package com.RenreTia.Ride.DataType.GetProfileSettingPage;

import com.RenreTia.Ride.DataType.BaseRespond;

public class GetProfileSettingPageRes extends BaseRespond {
    public PhoneVerify_pCilent phoneVerify;
    public String email;
    public String phone;

    public String name;

    public boolean isEmailPublic;
    public boolean isPhonePublic;

    /**
     * Not a static class, so creating one needs an enclosing instance; it holds only the
     * verification flag.
     */
    public class PhoneVerify_pCilent {
        public boolean isVerify;
    }
}
