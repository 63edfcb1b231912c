/*
 * Request carrying the systemLanguage value as a string.
 */
package com.RenreTia.Ride.DataType.UserSysLang;

import com.RenreTia.Ride.DataType.BaseRequest;

public class UserSysLangReq extends BaseRequest {
    public String systemLanguage;
}
