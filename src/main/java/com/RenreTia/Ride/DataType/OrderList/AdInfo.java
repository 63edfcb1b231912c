/*
 * Ad entry for the order list, made of five string arrays for title, date text, link, image and
 * setting, plus a validity flag.
 */
package com.RenreTia.Ride.DataType.OrderList;

public class AdInfo {
    public String[] title; //[la_to_ta]
    public String[] date; //最後方的點圖示上方斜體文字
    public String[] link; //外部連結
    public String[] img; //圖片連結
    public String[] setting; //動態廣告路線
    public boolean valid;
}
