/*
 * Hide response that adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.SocialUserHide;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SocialUserHideRes extends BaseRespond {
}
