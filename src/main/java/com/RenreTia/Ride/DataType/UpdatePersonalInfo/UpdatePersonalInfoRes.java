/*
 * Profile update response that adds no fields beyond BaseRespond.
 */
package com.RenreTia.Ride.DataType.UpdatePersonalInfo;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UpdatePersonalInfoRes extends BaseRespond {
}
