package com.RenreTia.Ride.DataType.OrderList;

/**
 * valid false marks an entry that cannot be chosen, such as a withdrawn ad.
 */
public class ExtraInfo { //新版廣告採用
    public String[] title; //[la_to_ta]
    public String[] date; //最後方的點圖示上方斜體文字
    public String[] link; //外部連結
    public String[] img; //圖片連結
    public String[] setting; //動態廣告其他設定
    public boolean valid; //是否可以使用(通常下架的廣告不可以選)
}
