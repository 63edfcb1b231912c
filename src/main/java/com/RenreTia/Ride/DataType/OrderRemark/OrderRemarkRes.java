package com.RenreTia.Ride.DataType.OrderRemark;

import com.RenreTia.Ride.DataType.BaseRespond;

/**
 * Response listing remark categories; each entry groups the remarks of one mode.
 */
public class OrderRemarkRes extends BaseRespond {

    /**
     * Null or empty when the server returns no categories.
     */
    public RemarkClass[] results;

    /**
     * Non-static inner class, so a deserializer must build it with an outer instance.
     */
    public class RemarkClass {

        /** 選項模式 0:單選 1:多選 **/
        public int choice;

        /** 備註分類模式 0:車主系統備註 1:車主手動備註 2:乘客系統備註 3:乘客手動備註 4:訂單備註 **/
        public int remarkMode;

        /** 備註分類內容 **/
        public Remark[] remark;

    }

    /**
     * Non-static inner class, same construction rule as RemarkClass.
     */
    public class Remark {

        /** 內容 **/
        public String content;

        /** 索引 **/
        public int index;

        /** 是否為選取的備註 **/
        public boolean select;

    }


}
