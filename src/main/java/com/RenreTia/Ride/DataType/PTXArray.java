/*
 * Static lookup tables and name mappings for transit regions. City_Zh_tw, City_En and City_Text_En
 * are parallel arrays of 23 entries. getRegion turns free text such as an address into an index
 * into them. Region_TRA and Region_TRA_En form a second parallel pair of 20 entries.
 * getDirectionTranslation and getMetroLineName convert station and line names between Chinese and
 * English.
 */
package com.RenreTia.Ride.DataType;

public class PTXArray {

    public static final String[] Metro = new String[]{"TRTC", "TYMC", "KRTC", "KLRT", "TMRT", "NTDLRT"};

    /**
     * Index 0 is the intercity entry, and indices 1 to 22 line up with the values getRegion
     * returns; for example, index 9 is 新竹縣 here, HsinchuCounty in City_En and Hsinchu County in
     * City_Text_En.
     */
    public static final String[] City_Zh_tw = new String[]{"公路客運", "台北市", "新北市", "桃園市", "台中市",
            "台南市", "高雄市", "基隆市", "新竹市", "新竹縣", "苗栗縣", "彰化縣",
            "南投縣", "雲林縣", "嘉義縣", "嘉義市", "屏東縣", "宜蘭縣", "花蓮縣",
            "台東縣", "金門縣", "澎湖縣", "連江縣"};

    public static final String[] City_En = new String[]{"BUS", "Taipei", "NewTaipei", "Taoyuan", "Taichung", "Tainan", "Kaohsiung",
            "Keelung", "Hsinchu", "HsinchuCounty", "MiaoliCounty", "ChanghuaCounty", "NantouCounty", "YunlinCounty",
            "ChiayiCounty", "Chiayi", "PingtungCounty", "YilanCounty", "HualienCounty", "TaitungCounty", "KinmenCounty",
            "PenghuCounty", "LienchiangCounty"};

    public static final String[] City_Text_En = new String[]{"Intercity", "Taipei City", "New Taipei City", "Taoyuan City", "Taichung City",
            "Tainan City", "Kaohsiung City", "Keelung City", "Hsinchu City", "Hsinchu County", "Miaoli County",
            "Changhua County", "Nantou County", "Yunlin County", "Chiayi County", "Chiayi City", "Pingtung County",
            "Yilan County", "Hualien County", "Taitung County", "Kinmen County", "Penghu County", "Lienchiang County"};

    /**
     * Checks run from top to bottom and the first match wins, so order matters: New Taipei is
     * tested before Taipei because "New Taipei" also contains "Taipei". Unmatched text returns 1,
     * so 0 is never returned.
     */
    public static int getRegion(String i) {
        if (i.contains("新北市") || i.contains("New Taipei")) {
            return 2;
        } else if (i.contains("台北市") || i.contains("臺北市") || i.contains("Taipei")) {
            return 1;
        } else if (i.contains("桃園市") || i.contains("Taoyuan")) {
            return 3;
        } else if (i.contains("台中市") || i.contains("臺中市") || i.contains("Taichung")) {
            return 4;
        } else if (i.contains("台南市") || i.contains("臺南市") || i.contains("Tainan")) {
            return 5;
        } else if (i.contains("高雄市") || i.contains("Kaohsiung")) {
            return 6;
        } else if (i.contains("基隆市") || i.contains("Keelung")) {
            return 7;
        } else if (i.contains("新竹市") || (i.contains("Hsinchu") && !i.contains("Hsinchu County"))) {
            return 8;
        } else if (i.contains("新竹縣") || i.contains("Hsinchu")) {
            return 9;
        } else if (i.contains("苗栗縣") || i.contains("Miaoli")) {
            return 10;
        } else if (i.contains("彰化縣") || i.contains("Changhua")) {
            return 11;
        } else if (i.contains("南投縣") || i.contains("Nantou")) {
            return 12;
        } else if (i.contains("雲林縣") || i.contains("Yunlin")) {
            return 13;
        } else if (i.contains("嘉義縣") || (i.contains("Chiayi") && !i.contains("Chiayi City"))) {
            return 14;
        } else if (i.contains("嘉義市") || i.contains("Chiayi")) {
            return 15;
        } else if (i.contains("屏東縣") || i.contains("Pingtung")) {
            return 16;
        } else if (i.contains("宜蘭縣") || i.contains("Yilan")) {
            return 17;
        } else if (i.contains("花蓮縣") || i.contains("Hualien")) {
            return 18;
        } else if (i.contains("台東縣") || i.contains("臺東縣") || i.contains("Taitung")) {
            return 19;
        } else if (i.contains("金門縣") || i.contains("Kinmen")) {
            return 20;
        } else if (i.contains("澎湖縣") || i.contains("Penghu")) {
            return 21;
        } else if (i.contains("連江縣") || i.contains("Lienchiang")) {
            return 22;
        }
        return 1;
    }

    /**
     * Index 0 holds an empty string, so the named areas sit at 1 to 19; Region_TRA_En lines up
     * with this array entry by entry.
     */
    public static final String[] Region_TRA = new String[]{"", "臺北/基隆地區", "桃園地區", "新竹地區", "苗栗地區", "臺中地區", "彰化地區",
            "南投地區", "雲林地區", "嘉義地區", "臺南地區", "高雄地區", "屏東地區", "臺東地區",
            "花蓮地區", "宜蘭地區", "平溪/深澳線", "內灣/六家線", "集集線", "沙崙線"};

    public static final String[] Region_TRA_En = new String[]{"", "Taipei/Keelung area", "Taoyuan area", "Hsinchu area", "Miaoli area",
            "Taichung area", "Changhua area", "Nantou area", "Yunlin area", "Chiayi area",
            "Tainan area", "Kaohsiung area", "Pingtung area", "Taitung area", "Hualien area",
            "Yilan area", "Pingxi/ShenAo line", "Neiwan/Liujia line", "Jiji line", "Shalun line"};


    /**
     * Only exact matches of the twelve listed Chinese names are translated. Any other input,
     * including text that is already English, returns an empty string, and null throws in the
     * string switch.
     */
    public static String getDirectionTranslation(String s){
        switch (s){
            case "台北":
                s = "Taipei";
                break;
            case "新竹":
                s = "Hsinchu";
                break;
            case "板橋":
                s = "Banciao";
                break;
            case "左營":
                s = "Zuoying";
                break;
            case "桃園":
                s = "Taoyuan";
                break;
            case "苗栗":
                s = "Miaoli";
                break;
            case "台中":
                s = "Taichung";
                break;
            case "彰化":
                s = "Changhua";
                break;
            case "雲林":
                s = "Yunlin";
                break;
            case "嘉義":
                s = "Chiayi";
                break;
            case "台南":
                s = "Tainan";
                break;
            case "南港":
                s = "Nangang";
                break;
            default:
                s = "";
        }

        return s;
    }

    public static String getMetroLineName(String s) {

        if (s.matches("[a-zA-Z\\s\\-]+")) {
            switch (s) {
                case "Wenhu Line":
                    s = "文湖線";
                    break;
                case "Tamsui-Xinyi Line":
                    s = "淡水信義線";
                    break;
                case "Songshan-Xindian Line":
                    s = "松山新店線";
                    break;
                case "Zhonghe-Xinlu Line":
                    s = "中和新蘆線";
                    break;
                case "Bannan Line":
                    s = "板南線";
                    break;
                case "Xiaobitan Branch Line":
                    s = "小碧潭支線";
                    break;
                case "Xinbeitou Branch Line":
                    s = "新北投支線";
                    break;
                case "Airport MRT Line":
                    s = "機場線";
                    break;
                case "Circular Line":
                    s = "環狀線";
                    break;
                case "Wuriwenxin-Beitun Line":
                    s = "綠線";
                    break;
                case "DanhaiLightRail":
                    s = "淡海輕軌";
                    break;
                case "Red Line":
                    s = "紅線";
                    break;
                case "Orange Line":
                    s = "橘線";
                    break;
                case "Circular LRT":
                    s = "輕軌";
                    break;
            }
        }
        return s;
    }
}
