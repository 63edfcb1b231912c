/*
 * Response that returns the account and user profile details in one result object.
 */
package com.RenreTia.Ride.DataType.SupplyInfo;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SupplyInfoRes extends BaseRespond {
    // 查詢結果
    public Results results;
}
