/*
 * Response that adds no fields beyond those of the base response.
 */
package com.RenreTia.Ride.DataType.Grading;

import com.RenreTia.Ride.DataType.BaseRespond;

public class GradingRes extends BaseRespond {
}
