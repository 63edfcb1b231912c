/*
 * Groups social-list entries into invite, recommend and block arrays; inside this package the
 * simple name List means this class, not java.util.List.
 */
package com.RenreTia.Ride.DataType.SocialList;

public class List{
    public GetSocialList invite[];
    public GetSocialList recommend[];
    public GetSocialList block[];

}
