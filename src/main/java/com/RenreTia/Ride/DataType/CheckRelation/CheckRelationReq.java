/*
 * Request naming the target user whose relation is checked.
 */
package com.RenreTia.Ride.DataType.CheckRelation;

import com.RenreTia.Ride.DataType.BaseRequest;

public class CheckRelationReq extends BaseRequest {
    public String targetID;
}
