/*
 * Response with no fields beyond those inherited from BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserUnblock;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserUnblockRes extends BaseRespond {


}
