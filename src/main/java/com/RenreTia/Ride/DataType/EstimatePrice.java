/*
 * Estimates a fare from two per-area tariff tables. A caller first maps an area string to a row
 * index with getIndex. It then passes that index, a distance and a time string to getPrice.
 * getPrice chooses the daytime or night table from the hour and applies that row's tariff.
 */
package com.RenreTia.Ride.DataType;

public class EstimatePrice {
    /*
    Columns: area name, base distance (m), base fare, step distance (m), fare per step, English area name.
    fare = base fare + fare per step * ((distance - base distance) / step distance)
    The daytime table applies from 06:00 to 22:59, the night table otherwise.
     */
    public String[][] daytime = {{"台北", "1250", "70", "200", "5", "Taipei"}, {"新北", "1250", "70", "200", "5", "New Taipei"}, {"基隆", "1250", "70", "200", "5", "Keelung"},
            {"宜蘭", "1250", "120", "300", "5", "Yilan"}, {"桃園", "1250", "95", "250", "5", "Taoyuan"}, {"新竹", "1250", "100", "250", "5", "Hsinchu"},
            {"苗栗", "1250", "100", "250", "5", "Miaoli"}, {"台中", "1500", "85", "200", "5", "Taichung"}, {"彰化", "1500", "100", "250", "5", "Changhua"},
            {"南投", "1500", "75", "250", "5", "Nantou"}, {"嘉義", "1250", "100", "250", "5", "Chiayi"}, {"台南", "1500", "85", "250", "5", "Tainan"},
            {"高雄", "1500", "85", "250", "5", "Kaohsiung"}, {"屏東", "1500", "100", "250", "5", "Pingtung"}, {"花蓮", "1000", "100", "230", "5", "Hualien"},
            {"台東", "1000", "100", "230", "5", "Taitung"}, {"雲林", "1500", "100", "300", "5", "Yunlin"}};
    /**
     * Rows follow the same area order as daytime, because getIndex searches only daytime and its
     * index is reused for this table.
     */
    public String[][] night = {{"台北", "1250", "90", "200", "5", "Taipei"}, {"新北", "1250", "90", "200", "5", "New Taipei"}, {"基隆", "1250", "70", "200", "5", "Keelung"},
            {"宜蘭", "1250", "120", "250", "5", "Yilan"}, {"桃園", "1250", "95", "250", "5", "Taoyuan"}, {"新竹", "1250", "120", "250", "5", "Hsinchu"},
            {"苗栗", "1250", "120", "250", "5", "Miaoli"}, {"台中", "1500", "105", "200", "5", "Taichung"}, {"彰化", "1250", "100", "200", "5", "Changhua"},
            {"南投", "1500", "75", "250", "5", "Nantou"}, {"嘉義", "1250", "100", "250", "5", "Chiayi"}, {"台南", "1250", "85", "200", "5", "Tainan"},
            {"高雄", "1250", "85", "200", "5", "Kaohsiung"}, {"屏東", "1250", "100", "200", "5", "Pingtung"}, {"花蓮", "834", "100", "192", "5", "Hualien"},
            {"台東", "834", "100", "192", "5", "Taitung"}, {"雲林", "1200", "100", "250", "5", "Yunlin"}};

    /**
     * Returns the first row whose area name is contained in area, using Chinese column 0 when isCN
     * is true and English column 5 otherwise; scanning stops at the first hit in table order, and
     * with no hit it returns 0, the Taipei row.
     */
    public int getIndex(String area, boolean isCN) {
        for (int i = 0; i < daytime.length; i++) {
            if (area.contains(isCN ? daytime[i][0] : daytime[i][5])) {
                return i;
            }
        }
        return 0;
    }

    public int getPrice(int distance, int index, String time) {
        // The time must start with a two-digit hour, such as "14:30"; a shorter string or a
        // non-numeric prefix throws.
        String timePrefix = time.substring(0, 2);
        if ((Integer.parseInt(timePrefix) < 23) && Integer.parseInt(timePrefix) > 5) {
            // Integer division drops partial steps: Taipei by day at 2000 m gives (2000 - 1250) /
            // 200 = 3 steps, so 70 + 5 * 3 = 85; at or below 1250 m the base fare 70 is returned.
            if (distance - Integer.parseInt(daytime[index][1]) <= 0) {
                return Integer.parseInt(daytime[index][2]);
            } else
                return Integer.parseInt(daytime[index][2]) + (Integer.parseInt(daytime[index][4]) * ((distance - Integer.parseInt(daytime[index][1])) / Integer.parseInt(daytime[index][3])));
        } else {
            if (distance - Integer.parseInt(night[index][1]) <= 0) {
                return Integer.parseInt(night[index][2]);
            } else
                return Integer.parseInt(night[index][2]) + (Integer.parseInt(night[index][4]) * ((distance - Integer.parseInt(night[index][1])) / Integer.parseInt(night[index][3])));
        }
    }
}
