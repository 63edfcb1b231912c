/*
 * Block response adding no fields beyond those inherited from BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserBlock;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserBlockRes extends BaseRespond {


}
