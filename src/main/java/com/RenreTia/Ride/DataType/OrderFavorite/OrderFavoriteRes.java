/*
 * Favorites response with no fields beyond those of BaseRespond.
 */
package com.RenreTia.Ride.DataType.OrderFavorite;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderFavoriteRes extends BaseRespond {
}
