/*
 * Response for a block request; it carries only the base response fields.
 */
package com.RenreTia.Ride.DataType.TaxiBlock;

import com.RenreTia.Ride.DataType.BaseRespond;

public class TaxiBlockRes extends BaseRespond { 
}
