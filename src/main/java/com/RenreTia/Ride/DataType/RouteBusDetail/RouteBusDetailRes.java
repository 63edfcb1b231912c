/*
 * Route detail response: results holds Result entries, each with a route ID, region, names,
 * direction, start and end stops, weekday and holiday departure times, stop names and stop
 * positions. Names use NameType, which the sample shows as zh and en text. Times stay as strings
 * and are not parsed here.
 */
package com.RenreTia.Ride.DataType.RouteBusDetail;

import com.RenreTia.Ride.DataType.BaseRespond;
import com.RenreTia.Ride.DataType.NameType;
import com.RenreTia.Ride.DataType.Position;

/**
 * {
 *     "status": 0,
 *     "results": [
 *         {
 *             "routeID": "3275",
 *             "region": 2,
 *             "name": {
 *                 "zh": "大汽快線(台北-大鵬-內湖)",
 *                 "en": "Bus"
 *             },
 *             "direction": 0,
 *             "startStop": {
 *                 "zh": "臺北華山",
 *                 "en": "TaipeiTrainStationHuaShan"
 *             },
 *             "endStop": {
 *                 "zh": "內湖南大路",
 *                 "en": "NeiHuNanDaRoad"
 *             },
 *             "weekdayTime": [
 *                 "07:30",
 *                 "08:30",
 *                 "09:30",
 *                 "10:30",
 *                 "11:30",
 *                 "12:30",
 *                 "13:30",
 *                 "14:30",
 *                 "15:30",
 *                 "16:30",
 *                 "17:30",
 *                 "18:30",
 *                 "19:30",
 *                 "20:30"
 *             ],
 *             "holidayTime": [
 *                 "07:30",
 *                 "08:30",
 *                 "09:30",
 *                 "10:30",
 *                 "11:30",
 *                 "12:30",
 *                 "13:30",
 *                 "14:30",
 *                 "15:30",
 *                 "16:30",
 *                 "17:30",
 *                 "18:30",
 *                 "19:30",
 *                 "20:30"
 *             ],
 *             "stops": [
 *                 "台北華山",
 *                 "台北忠孝復興",
 *                 "台北信義國小",
 *                 "台北松山",
 *                 "台北中崙",
 *                 "內湖文德",
 *                 "內湖瑞光",
 *                 "內湖新湖",
 *                 "內湖東湖",
 *                 "內湖文湖",
 *                 "內湖港墘",
 *                 "內湖大湖公園",
 *                 "內湖舊宗路",
 *                 "內湖六福街",
 *                 "內湖南京東路",
 *                 "內湖民權東路東湖站",
 *                 "內湖金龍寺",
 *                 "內湖內湖國小",
 *                 "內湖新明路",
 *                 "內湖麥亭國小",
 *                 "內湖碧湖公園",
 *                 "內湖美商亞培",
 *                 "內湖麗山公園",
 *                 "內湖南大路"
 *             ],
 *             "stopsLocation": [
 *                 {
 *                     "lat": 25.04397405,
 *                     "lng": 121.5102916
 *                 },
 *                 {
 *                     "lat": 25.04253605,
 *                     "lng": 121.5448417
 *                 },
 *             ]
 *         },
 *     ]
 * }
 */
public class RouteBusDetailRes extends BaseRespond {
    /**
     * One route's detail; nested fields are filled from the matching JSON keys.
     */
    public class Result {
        public String routeID;
        public int region;
        /**
         * name, startStop and endStop share NameType, so each holds zh and en text as in the
         * sample.
         */
        public NameType name;
        /**
         * direction is a plain int; no constants for its values are defined here.
         */
        public int direction;
        public NameType startStop;
        public NameType endStop;
        /**
         * Departure times are kept as "HH:mm" strings such as "07:30", so any comparison needs
         * parsing first.
         */
        public String[] weekdayTime;
        public String[] holidayTime;
        /**
         * stops and stopsLocation are separate arrays; in the sample stops lists 24 names but
         * stopsLocation only 2 points, so code pairing them by index cannot assume equal length.
         */
        public String[] stops;
        public Position[] stopsLocation;
    }

    /**
     * Array of route details.
     */
    public Result[] results;
}
