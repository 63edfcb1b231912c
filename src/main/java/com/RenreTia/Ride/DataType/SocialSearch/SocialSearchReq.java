/*
 * Social search request carrying the single keyword to search for.
 */
package com.RenreTia.Ride.DataType.SocialSearch;

import com.RenreTia.Ride.DataType.BaseRequest;

public class SocialSearchReq extends BaseRequest {
    public String keyword;
}
