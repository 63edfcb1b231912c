/*
 * Response with no fields beyond those inherited from BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserIgnore;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserIgnoreRes extends BaseRespond {


}
