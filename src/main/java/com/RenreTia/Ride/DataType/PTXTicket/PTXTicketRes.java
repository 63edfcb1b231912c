/*
 * Response type extending BaseRespond with a results array of strings.
 */
package com.RenreTia.Ride.DataType.PTXTicket;

import com.RenreTia.Ride.DataType.BaseRespond;

public class PTXTicketRes extends BaseRespond {
    public String[] results;
}
