/*
 * Reads and writes the user's profile, login state and request flags in the private "UserInfo"
 * preferences file, with one setter and getter pair per key. Setters write with apply, so later
 * reads see the value at once while the disk write runs in the background. Getters fall back to
 * defaults when a key is absent: empty strings, false, -1, or the device language for the language
 * key. The email and phone getters also filter what they return, and clear wipes every stored key.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserInfoSharedPreferences {
    /**
     * Some stored key strings differ from their constant names; for example, the user name is
     * stored under FacebookName and IsUsed under mApkTimeState. Changing any of these strings
     * leaves values already saved on devices unreachable.
     */
    private static final String UserID = "UserID";
    private static final String AccessKey = "AccessKey";
    private static final String UserName = "FacebookName";
    private static final String UserPhoto = "mUserPhoto";
    private static final String UserEmail = "mUserMail";
    private static final String UserPhone = "mUserPhone";
    private static final String Language = "mLanguage";
    private static final String Version = "mVersion";
    private static final String PhoneVerify = "mIsPhoneVerify";
    private static final String IsUsed = "mApkTimeState";
    private static final String SocialID = "FacebookID";
    private static final String FBUIDs = "FBuids";
    private static final String AccessToken = "mAccessToken";
    private static final String GuestKey = "GuestKey";
    private static final String LoginMode = "mLoginMode";
    private static final String IsLogin = "IsLogin";
    private static final String ContactListRequest = "mContactListRequest";
    private static final String LocationRequest = "mLocationRequest";
    private static final String Password = "mPassword";
    private static final String Country = "mCountry";
    private SharedPreferences sp;

    public UserInfoSharedPreferences(Context context) {
        sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /**
     * Each parameter shadows the key constant of the same name, so this.UserID names the static
     * key while UserID is the new value. Every setter uses the same pattern.
     */
    public void setUserID(String UserID) {
        sp.edit().putString(this.UserID, UserID).apply();
    }

    public void setGuestKey(String GuestKey) {
        sp.edit().putString(this.GuestKey, GuestKey).apply();
    }

    public void setAccessKey(String AccessKey) {
        sp.edit().putString(this.AccessKey, AccessKey).apply();
    }

    public void setUserName(String UserName) {
        sp.edit().putString(this.UserName, UserName).apply();
    }

    public void setUserPhoto(String UserPhoto) {
        sp.edit().putString(this.UserPhoto, UserPhoto).apply();
    }


    public void setUserEmail(String UserEmail) {
        sp.edit().putString(this.UserEmail, UserEmail).apply();
    }

    public void setUserPhone(String UserPhone) {
        sp.edit().putString(this.UserPhone, UserPhone).apply();
    }

    public void setLanguage(String Language) {
        sp.edit().putString(this.Language, Language).apply();
    }

    public void setVersion(String Version) {
        sp.edit().putString(this.Version, Version).apply();
    }

    public void setFBSocialID(String SocialID) {
        sp.edit().putString(this.SocialID, SocialID).apply();
    }

    public void setFBUIDs(String FBUIDs) {
        sp.edit().putString(this.FBUIDs, FBUIDs).apply();
    }

    public void setFBAccessToken(String AccessToken) {
        sp.edit().putString(this.AccessToken, AccessToken).apply();
    }

    public void setPassword(String Password) {
        sp.edit().putString(this.Password, Password).apply();
    }

    public void setCountry(String Country) {
        sp.edit().putString(this.Country, Country).apply();
    }

    public void setIsUsed(boolean IsUsed) {
        sp.edit().putBoolean(this.IsUsed, IsUsed).apply();
    }

    public void setPhoneVerify(boolean PhoneVerify) {
        sp.edit().putBoolean(this.PhoneVerify, PhoneVerify).apply();
    }

    public void setIsLogin(boolean IsLogin) {
        sp.edit().putBoolean(this.IsLogin, IsLogin).apply();
    }

    public void setLoginMode(int LoginMode) {
        sp.edit().putInt(this.LoginMode, LoginMode).apply();
    }

    public void setContactListRequest(int ContactListRequest) {
        sp.edit().putInt(this.ContactListRequest, ContactListRequest).apply();
    }

    public void setLocationRequest(int LocationRequest) {
        sp.edit().putInt(this.LocationRequest, LocationRequest).apply();
    }

    public String getUserID() {
        return sp.getString(UserID, "");
    }

    public String getAccessKey() {
        return sp.getString(AccessKey, "");
    }

    public String getGuestKey() {
        return sp.getString(GuestKey, "");
    }

    public String getUserName() {
        return sp.getString(UserName, "");
    }

    public String getUserPhoto() {
        return sp.getString(UserPhoto, "");
    }

    public String getUserEmail() {
        // An empty value, or one made only of spaces, comes back as an empty string; anything else
        // is returned as stored. For example, "  " gives "", but " a@b" is returned unchanged.
        String email = sp.getString(UserEmail, "");
        if (!Pattern.matches(" *", email)) {
            return email;
        } else {
            return "";
        }
    }

    public String getUserPhone() {
        String phone = sp.getString(UserPhone, "");
        // Pattern 電話號碼
        Pattern p1 = Pattern.compile("^0?1[3458]\\d{9}$");
        // Also accepts 6 to 8 digits after an optional prefix of 010, of 02 plus a digit, or of 0
        // followed by a digit from 3 to 9 and two more digits. For example, 0212345678 is 021
        // followed by seven digits.
        Pattern p2 = Pattern.compile("^(010|02\\d|0[3-9]\\d{2})?\\d{6,8}$");
        // Compare
        Matcher m1 = p1.matcher(phone);
        Matcher m2 = p2.matcher(phone);
        // A stored number with separators, such as 021-2345678, matches neither pattern, so it is
        // returned as an empty string even though it stays in storage.
        if (m1.matches() || m2.matches()) {
            return phone;
        } else {
            return "";
        }
    }

    public String getLanguage() {
        // With no saved language, the default locale's language code is returned, so the result
        // follows device settings until a value is saved.
        return sp.getString(Language, Locale.getDefault().getLanguage());
    }

    public String getVersion() {
        return sp.getString(Version, "");
    }

    public String getFBSocialID() {
        return sp.getString(SocialID, "");
    }

    public String getFBUIDs() {
        return sp.getString(FBUIDs, "");
    }

    public String getFBAccessToken() {
        return sp.getString(AccessToken, "");
    }

    public String getPassword() {
        return sp.getString(Password, "");
    }

    public String getCountry() {
        return sp.getString(Country, "");
    }

    public boolean getIsUsed() {
        return sp.getBoolean(IsUsed, false);
    }

    public boolean getPhoneVerify() {
        return sp.getBoolean(PhoneVerify, false);
    }

    public boolean getIsLogin() {
        return sp.getBoolean(IsLogin, false);
    }

    public int getLoginMode() {
        // -1 signals that no value has been saved; the two request getters below use the same
        // default.
        return sp.getInt(LoginMode, -1);
    }

    /**
     * Reads the value saved by setContactListRequest.
     */
    public int getContactList() {
        return sp.getInt(ContactListRequest, -1);
    }

    public int getLocationRequest() {
        return sp.getInt(LocationRequest, -1);
    }

    /**
     * Removes every key, including login state, password and tokens, not only the profile fields.
     */
    public void clear() {
        sp.edit().clear().apply();
    }
}
