/*
 * Maps metro line identifiers to the drawables used as label backgrounds. getLineID turns a line's
 * Chinese name into a short line ID. getImageBackgroundDrawable reads the leading ASCII letters of
 * a line or station ID through linePrefix and picks a drawable by them. A null ID, or letters that
 * match no line, fall back to gray.
 */
package com.RenreTia.Ride.Tools.Transport;

import com.RenreTia.Ride.R;

/**
 * Line colours of the metro systems: a station ID ("BL12", "G03A", "R10") or line ID ("BL",
 * "O") starts with its line's letters, which pick the background drawable.
 */
public class MetroBackgroundSelect {
    /**
     * Background of a line label for a line ID (or station ID).
     */
    public static int getImageBackgroundDrawable(String lineID) {
        if (lineID == null) return R.drawable.rectangle_gray;
        // The prefix is the whole letter run, uppercased. "BL12" gives "BL", "G03A" gives "G"
        // because it stops at the first digit, and "bl" also gives "BL". An ID that starts with a
        // digit gives "", which is gray.
        switch (linePrefix(lineID)) {
            case "BL":
                return R.drawable.rectangle_blue;
            case "BR":
                return R.drawable.rectangle_brown;
            case "R":
                return R.drawable.rectangle_red;
            case "G":
                return R.drawable.rectangle_green;
            case "O":
                return R.drawable.rectangle_orange;
            case "Y":
                return R.drawable.rectangle_yellow2;
            case "A":
                return R.drawable.rectangle_purple;
            case "C":
                return R.drawable.rectangle_green2;
            case "V":
                return R.drawable.rectangle_red2;
            default:
                return R.drawable.rectangle_gray;
        }
    }

    /**
     * Background of a station marker, from the station ID (or the line ID the screen was opened
     * with); the name does not change the colour.
     */
    public static int getStationBackgroundDrawable(String stationID, String stationName) {
        return getImageBackgroundDrawable(stationID);
    }

    /**
     * Line ID of a metro line's Chinese name (as PTXArray.getMetroLineName gives it); "" when
     * unknown.
     */
    public static String getLineID(String lineName) {
        if (lineName == null) return "";
        // Several names share one ID, such as branch lines and colour names. An unknown name gives
        // "", which getImageBackgroundDrawable turns into gray.
        switch (lineName) {
            case "文湖線":
                return "BR";
            case "淡水信義線":
            case "新北投支線":
            case "紅線":
                return "R";
            case "松山新店線":
            case "小碧潭支線":
            case "綠線":
                return "G";
            case "中和新蘆線":
            case "橘線":
                return "O";
            case "板南線":
                return "BL";
            case "機場線":
                return "A";
            case "環狀線":
                return "Y";
            case "淡海輕軌":
                return "V";
            case "輕軌":
                return "C";
            default:
                return "";
        }
    }

    /**
     * Expects a non-null ID. The < 128 test stops at non-ASCII letters, which Character.isLetter
     * also accepts. So a CJK name such as a line's Chinese name yields "" rather than a prefix.
     */
    private static String linePrefix(String id) {
        int i = 0;
        while (i < id.length() && Character.isLetter(id.charAt(i)) && id.charAt(i) < 128)
            i++;
        return id.substring(0, i).toUpperCase();
    }
}
