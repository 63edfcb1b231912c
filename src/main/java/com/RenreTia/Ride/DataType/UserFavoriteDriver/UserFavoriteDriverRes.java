/*
 * Favorite-driver response with no fields beyond those of BaseRespond.
 */
package com.RenreTia.Ride.DataType.UserFavoriteDriver;

import com.RenreTia.Ride.DataType.BaseRespond;

public class UserFavoriteDriverRes extends BaseRespond {


}
