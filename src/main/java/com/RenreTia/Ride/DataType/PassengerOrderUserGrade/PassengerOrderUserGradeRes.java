/*
 * Grading response adding no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.PassengerOrderUserGrade;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PassengerOrderUserGradeRes extends BaseRespond {
}
