/*
 * Account deletion response that adds nothing to the fields of BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserAccountDelete;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserAccountDeleteRes extends BaseRespond {}
