/*
 * Social-list response wrapping one List of invite, recommend and block entries.
 */
package com.RenreTia.Ride.DataType.SocialList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class SocialListRes extends BaseRespond {
    /**
     * Initialized so a new response never starts with a null list, though the three arrays inside
     * it start null.
     */
    public List list=new List();
}
