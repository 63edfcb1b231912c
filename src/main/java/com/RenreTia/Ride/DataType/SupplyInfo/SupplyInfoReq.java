/*
 * Request that submits a user's contact and profile details, along with the system language.
 */
package com.RenreTia.Ride.DataType.SupplyInfo;

import com.RenreTia.Ride.DataType.BaseRequest;

public class SupplyInfoReq extends BaseRequest {
  // 通行證階段1填寫資料
  
    // 手機號碼
    public String phone; 
    // 姓名
    public String name; 
    // 照片
    public String photo;
    // email
    public String email; 
    // 性別
    public int gender; 
    // 系統語言
    public String systemLanguage; 

}
