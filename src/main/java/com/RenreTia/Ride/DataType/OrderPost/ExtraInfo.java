/*
 * Ad data whose arrays each start with one empty or zero entry, so a fresh instance holds no null
 * arrays.
 */
package com.RenreTia.Ride.DataType.OrderPost;

public class ExtraInfo {
    public String[] title=new String[]{""};
    public long[] date=new long[]{0};
    public String[] link=new String[]{""};
    public String[] img=new String[]{""};
    public String[] setting=new String[]{""};
}
