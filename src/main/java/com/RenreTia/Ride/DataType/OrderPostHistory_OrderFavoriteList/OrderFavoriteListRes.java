/*
 * Favorite-list response that reuses the post-history shape unchanged.
 */
package com.RenreTia.Ride.DataType.OrderPostHistory_OrderFavoriteList;

public class OrderFavoriteListRes extends OrderPostHistoryRes {
}
