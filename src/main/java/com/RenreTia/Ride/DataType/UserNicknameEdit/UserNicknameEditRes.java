/*
 * Response with no fields of its own beyond those of BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserNicknameEdit;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserNicknameEditRes extends BaseRespond {


}
