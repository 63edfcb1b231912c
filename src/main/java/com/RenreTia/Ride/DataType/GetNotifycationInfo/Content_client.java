/*
 * Serializable notification content holding an id, a title and subtitle, a type code, a room
 * status integer and a friend status flag.
 */
package com.RenreTia.Ride.DataType.GetNotifycationInfo;

import java.io.Serializable;

public class Content_client implements Serializable {
    public String _id;
    public String title;
    public String subTitle;
    public int type;
    public int roomStatus;
    public boolean friendStatus;
}
