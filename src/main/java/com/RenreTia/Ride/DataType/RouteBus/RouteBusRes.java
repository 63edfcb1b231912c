package com.RenreTia.Ride.DataType.RouteBus;

import com.RenreTia.Ride.DataType.BaseRespond;

/**
 * {
 *     "status": 0,
 *     "results": [
 *         {
 *             "region": 0,
 *             "routes": [
 *                 {
 *                     "region": 0,
 *                     "routeID": "4934",
 *                     "name": {
 *                         "zh": "LSG球-桃園客運",
 *                         "en": "LSG BUS Taoyuan"
 *                     },
 *                     "description": "最後一班車:22:00",
 *                     "operators": "桃園客運"
 *                 }
 *             ]
 *         },
 *         {
 *             "region": 1,
 *             "routes": [
 *                 {
 *                     "region": 1,
 *                     "routeID": "4562",
 *                     "name": {
 *                         "zh": "LSG球-桃園客運2",
 *                         "en": "LSG BUS Taoyuan2"
 *                     },
 *                     "description": "最後一班車:22:00",
 *                     "operators": "桃園客運2"
 *                 }
 *             ]
 *         }
 *     ]
 * }
 */

public class RouteBusRes extends BaseRespond {
    /**
     * Groups routes by region. Each contained Route also repeats its own region value, as in the
     * sample.
     */
    public class Result {
        public int region;
        public Route[] routes;
    }

    /**
     * One entry per region, for example region 0 and region 1 in the sample.
     */
    public Result[] results;
}
