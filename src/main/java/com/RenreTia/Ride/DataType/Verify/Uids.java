/*
 * Pair of identifiers, id and appId, used in the uids array of VerifyReq.
 */
package com.RenreTia.Ride.DataType.Verify;

public class Uids {
    public String id;
    public String appId;
}
