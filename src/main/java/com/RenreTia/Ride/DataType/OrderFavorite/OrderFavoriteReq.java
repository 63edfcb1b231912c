/*
 * Favorites request that adds an order ID and a mode flag to the fields of BaseRequest.
 */
package com.RenreTia.Ride.DataType.OrderFavorite;

import com.RenreTia.Ride.DataType.BaseRequest;

public class OrderFavoriteReq extends BaseRequest {
    public String orderID;
    public int mode;//1:收藏，0:取消
}
