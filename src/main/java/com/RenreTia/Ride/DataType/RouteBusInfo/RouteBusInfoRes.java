package com.RenreTia.Ride.DataType.RouteBusInfo;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;

/**
 * {
 *     "status": 0,
 *     "routeID": "4934",
 *     "result": {
 *         "routeID": "4934",
 *         "name": {
 *             "zh": "桃園客運LSG",
 *             "en": "MaOK Taoyuan lgs bus"
 *         },
 *         "operators": [
 *             {
 *                 "name": {
 *                     "zh": "桃園客運",
 *                     "en": "BUS ALL"
 *                 },
 *                 "phone": "string"
 *             },
 *             {
 *                 "name": {
 *                     "zh": "調衡客運",
 *                     "en": "Wan Juan"
 *                 },
 *                 "phone": "string"
 *             }
 *         ],
 *         "fareBuffer": "依里程",
 *         "priceDescription": "360元",
 *         "holidayTime": [
 *             "08:00",
 *             "10:00",
 *             "12:00",
 *             "14:00",
 *             "16:00",
 *             "18:00"
 *         ],
 *         "weekdayTime": [
 *             "08:00",
 *             "10:00",
 *             "12:00",
 *             "14:00",
 *             "16:00",
 *             "18:00"
 *         ],
 *         "stops": [
 *             "淡江大學LSG基地正門",
 *             "貨櫃場",
 *             "義捷汽車旅館",
 *             "佛光寺收費站",
 *             "郵儲桃園分公司",
 *             "A5賣場",
 *             "元智大學",
 *             "雙龍國小",
 *             "自由廣場",
 *             "正隆台茂",
 *             "仁德公園",
 *             "內壢火車站"
 *         ]
 *     }
 * }
 */
public class RouteBusInfoRes extends BaseRespond {
    /**
     * A route can have several operators, each with a bilingual name and a phone number.
     */
    public class Operator {
        public NameType name;
        public String phone;
    }

    public class Result {
        public String routeID;
        public NameType name;
        public Operator[] operators;
        /**
         * Both fare fields are free text, for example "360元". They are not numbers.
         */
        public String fareBuffer;
        public String priceDescription;
        public String[] holidayTime;
        public String[] weekdayTime;
        public String[] stops;
    }

    /**
     * The route ID appears at top level and again inside result, as in the sample.
     */
    public String routeID;
    public Result result;
}
