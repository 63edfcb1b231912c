/*
 * Unhide response that adds no fields to BaseRespond.
 */
package com.RenreTia.Ride.DataType.SocialUserUnhide;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SocialUserUnhideRes extends BaseRespond {
}
