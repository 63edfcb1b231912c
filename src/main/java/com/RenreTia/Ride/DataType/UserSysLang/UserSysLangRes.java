/*
 * Response wrapping one Result, whose only field is a systemLanguage string.
 */
package com.RenreTia.Ride.DataType.UserSysLang;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserSysLangRes extends BaseRespond {
    public class Result {
        public String systemLanguage;
    }
    public Result result;
}
