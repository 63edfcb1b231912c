// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Json.*;

/**
 * Stands in for the backend's transport endpoints (ptx/*) and holds the small transport data set
 * the stand-in ships: Taipei metro (two TRTC lines), TRA and THSR stations with generated daily
 * timetables and fares, three bus routes (and shorter ones over their stops) with time-computed
 * arrivals, bike stations and car parks.
 * PTX (Ptx) and Google transit directions (Google) answer from the same data.
 */
final class Transport {
    static final ZoneId TPE = ZoneId.of("Asia/Taipei");

    private Transport() {
    }

    // ======================= data set =======================

    static final class Stop {
        final String id, zh, en, addr;
        final double lat, lng;
        double km;
        int region, traRegion;
        String phone = "";

        Stop(String id, String zh, String en, double lat, double lng, String addr) {
            this.id = id;
            this.zh = zh;
            this.en = en;
            this.lat = lat;
            this.lng = lng;
            this.addr = addr;
        }

        JsonObject name() {
            return o("Zh_tw", zh, "En", en);
        }
    }

    static final class MLine {
        final String id, zh, en, color, op = "TRTC";
        final String[] termZh, termEn;
        final List<Stop> st = new ArrayList<>();
        final int region = 1;

        MLine(String id, String zh, String en, String color, String[] termZh, String[] termEn) {
            this.id = id;
            this.zh = zh;
            this.en = en;
            this.color = color;
            this.termZh = termZh;
            this.termEn = termEn;
        }

        JsonObject name() {
            return o("Zh_tw", zh, "En", en);
        }
    }

    static final List<MLine> METRO = new ArrayList<>();
    static final List<Stop> TRA = new ArrayList<>(), THSR = new ArrayList<>();
    static final List<BusRoute> BUS = new ArrayList<>();
    static final List<Stop> BIKE = new ArrayList<>(), PARK = new ArrayList<>();

    static final class BusRoute {
        final String uid, name, operatorZh, operatorEn, phone, city;
        final int region, headway, first, last, fare;
        final List<Stop> stops = new ArrayList<>();
        String en;

        BusRoute(String uid, String name, int region, String city, String opZh, String opEn, String phone, int headway, int first, int last, int fare) {
            this.uid = uid;
            this.name = name;
            this.en = name;
            this.region = region;
            this.city = city;
            this.operatorZh = opZh;
            this.operatorEn = opEn;
            this.phone = phone;
            this.headway = headway;
            this.first = first;
            this.last = last;
            this.fare = fare;
        }

        List<Stop> dir(int d) {
            List<Stop> l = new ArrayList<>(stops);
            if (d == 1) java.util.Collections.reverse(l);
            return l;
        }

        String stopUID(int dir, int index) {
            return uid + "-" + dir + "-" + (index + 1);
        }

        JsonObject names() {
            return o("Zh_tw", name, "En", en);
        }

        /** A route of the same operator and timetable over stops from .. to of this one. */
        BusRoute part(String uid, String zh, String en, int from, int to) {
            BusRoute r = new BusRoute(uid, zh, region, city, operatorZh, operatorEn, phone, headway, first, last, fare);
            r.en = en;
            r.stops.addAll(stops.subList(from, to + 1));
            return r;
        }
    }

    static {
        // Only ten stations of each line are kept here: BL10 to BL19 and R02 to R11. The real
        // Bannan and Tamsui-Xinyi lines run on to the terminals named in termZh and termEn. A
        // station ID outside these ranges makes findMetro return null, so the metro fare and
        // station info endpoints fail for it, while arrivals and records skip it.
        MLine bl = new MLine("BL", "板南線", "Bannan Line", "#0070BD", new String[]{"南港展覽館", "頂埔"}, new String[]{"Nangang Exhibition Center", "Dingpu"});
        String[][] b = {{"BL10", "龍山寺", "Longshan Temple", "25.0353", "121.4999", "108台北市萬華區西園路一段153號"},
                {"BL11", "西門", "Ximen", "25.0421", "121.5082", "108台北市萬華區寶慶路32-1號"},
                {"BL12", "台北車站", "Taipei Main Station", "25.0463", "121.5174", "100台北市中正區忠孝西路一段49號"},
                {"BL13", "善導寺", "Shandao Temple", "25.0447", "121.5230", "100台北市中正區忠孝東路一段58號"},
                {"BL14", "忠孝新生", "Zhongxiao Xinsheng", "25.0424", "121.5330", "106台北市大安區新生南路一段67號"},
                {"BL15", "忠孝復興", "Zhongxiao Fuxing", "25.0416", "121.5437", "106台北市大安區忠孝東路四段47號"},
                {"BL16", "忠孝敦化", "Zhongxiao Dunhua", "25.0414", "121.5510", "106台北市大安區忠孝東路四段182號"},
                {"BL17", "國父紀念館", "Sun Yat-Sen Memorial Hall", "25.0413", "121.5577", "110台北市信義區忠孝東路四段400號"},
                {"BL18", "市政府", "Taipei City Hall", "25.0411", "121.5653", "110台北市信義區忠孝東路五段2號"},
                {"BL19", "永春", "Yongchun", "25.0408", "121.5763", "110台北市信義區忠孝東路五段455號"}};
        MLine r = new MLine("R", "淡水信義線", "Tamsui-Xinyi Line", "#E3002C", new String[]{"淡水", "象山"}, new String[]{"Tamsui", "Xiangshan"});
        String[][] rr = {{"R02", "象山", "Xiangshan", "25.0327", "121.5697", "110台北市信義區信義路五段152號"},
                {"R03", "台北101/世貿", "Taipei 101/World Trade Center", "25.0330", "121.5628", "110台北市信義區信義路五段20號"},
                {"R04", "信義安和", "Xinyi Anhe", "25.0332", "121.5530", "106台北市大安區信義路四段212號"},
                {"R05", "大安", "Daan", "25.0330", "121.5437", "106台北市大安區信義路四段2號"},
                {"R06", "大安森林公園", "Daan Park", "25.0334", "121.5353", "106台北市大安區信義路三段100號"},
                {"R07", "東門", "Dongmen", "25.0339", "121.5288", "100台北市中正區信義路二段166號"},
                {"R08", "中正紀念堂", "Chiang Kai-Shek Memorial Hall", "25.0328", "121.5180", "100台北市中正區羅斯福路一段8號"},
                {"R09", "台大醫院", "NTU Hospital", "25.0417", "121.5163", "100台北市中正區公園路52號"},
                {"R10", "台北車站", "Taipei Main Station", "25.0463", "121.5174", "100台北市中正區忠孝西路一段49號"},
                {"R11", "中山", "Zhongshan", "25.0527", "121.5204", "104台北市中山區南京西路16號"}};
        for (String[] x : b) bl.st.add(stop(x));
        for (String[] x : rr) r.st.add(stop(x));
        METRO.add(bl);
        METRO.add(r);
        for (MLine l : METRO) for (Stop s : l.st) s.region = 1;

        String[][] tra = {{"0980", "南港", "Nangang", "25.0530", "121.6070", "115台北市南港區南港路一段313號", "0", "1", "1"},
                {"0990", "松山", "Songshan", "25.0494", "121.5779", "105台北市松山區八德路四段742號", "2.7", "1", "1"},
                {"1000", "臺北", "Taipei", "25.0478", "121.5170", "100台北市中正區北平西路3號", "9.1", "1", "1"},
                {"1020", "板橋", "Banqiao", "25.0140", "121.4637", "220新北市板橋區縣民大道二段7號", "16.3", "2", "1"},
                {"1080", "桃園", "Taoyuan", "24.9890", "121.3140", "330桃園市桃園區中正路1號", "45.1", "3", "2"},
                {"1210", "新竹", "Hsinchu", "24.8016", "120.9717", "300新竹市東區中華路二段445號", "98.1", "8", "3"},
                {"3300", "臺中", "Taichung", "24.1372", "120.6868", "400台中市中區台灣大道一段1號", "187.3", "4", "5"},
                {"3360", "彰化", "Changhua", "24.0815", "120.5385", "500彰化縣彰化市三民路1號", "205.4", "11", "6"},
                {"4080", "嘉義", "Chiayi", "23.4791", "120.4411", "600嘉義市西區中山路528號", "281.7", "15", "9"},
                {"4220", "臺南", "Tainan", "22.9971", "120.2127", "701台南市東區北門路二段4號", "341.2", "5", "10"},
                {"4400", "高雄", "Kaohsiung", "22.6394", "120.3025", "807高雄市三民區建國二路318號", "386.5", "6", "11"}};
        for (String[] x : tra) {
            Stop s = stop(x);
            s.km = Double.parseDouble(x[6]);
            s.region = Integer.parseInt(x[7]);
            s.traRegion = Integer.parseInt(x[8]);
            s.phone = "(0" + (s.region == 1 || s.region == 2 ? "2" : "3") + ")" + (2000 + Integer.parseInt(x[0])) + "-" + x[0];
            TRA.add(s);
        }
        // The real THSR line also stops at Miaoli, Changhua and Yunlin, but this set has only nine
        // stations. Timetables, fares and trip plans built from list indices therefore only ever
        // run between these nine.
        String[][] hsr = {{"0990", "南港", "Nangang", "25.0532", "121.6072", "115台北市南港區南港路一段313號", "0"},
                {"1000", "台北", "Taipei", "25.0478", "121.5170", "100台北市中正區北平西路3號", "9"},
                {"1010", "板橋", "Banqiao", "25.0138", "121.4640", "220新北市板橋區縣民大道二段7號", "16"},
                {"1020", "桃園", "Taoyuan", "25.0129", "121.2152", "320桃園市中壢區高鐵北路一段6號", "42"},
                {"1030", "新竹", "Hsinchu", "24.8081", "121.0402", "302新竹縣竹北市高鐵七路6號", "72"},
                {"1040", "台中", "Taichung", "24.1121", "120.6157", "408台中市烏日區站區二路8號", "166"},
                {"1050", "嘉義", "Chiayi", "23.4593", "120.3233", "613嘉義縣太保市高鐵西路168號", "251"},
                {"1060", "台南", "Tainan", "22.9251", "120.2858", "711台南市歸仁區歸仁大道100號", "314"},
                {"1070", "左營", "Zuoying", "22.6872", "120.3075", "813高雄市左營區高鐵路105號", "345"}};
        for (String[] x : hsr) {
            Stop s = stop(x);
            s.km = Double.parseDouble(x[6]);
            s.phone = "4066-3000";
            THSR.add(s);
        }

        BusRoute b307 = new BusRoute("TPE307", "307", 1, "Taipei", "大都會客運", "Taipei Bus", "(02)2785-4400", 8, 330, 1380, 15);
        String[][] s307 = {{"BS-SONGSHAN", "松山車站", "Songshan Station", "25.0494", "121.5779", "105台北市松山區八德路四段"},
                {"BS-CITYHALL", "市政府", "Taipei City Hall", "25.0411", "121.5653", "110台北市信義區忠孝東路五段"},
                {"BS-DUNHUA", "忠孝敦化", "Zhongxiao Dunhua", "25.0416", "121.5508", "106台北市大安區忠孝東路四段"},
                {"BS-FUXING", "忠孝復興", "Zhongxiao Fuxing", "25.0418", "121.5440", "106台北市大安區忠孝東路四段"},
                {"BS-XINSHENG", "忠孝新生", "Zhongxiao Xinsheng", "25.0426", "121.5328", "106台北市大安區忠孝東路三段"},
                {"BS-TAIPEI", "臺北車站", "Taipei Main Station", "25.0460", "121.5160", "100台北市中正區忠孝西路一段"},
                {"BS-XIMEN", "西門", "Ximen", "25.0421", "121.5082", "108台北市萬華區中華路一段"}};
        BusRoute b262 = new BusRoute("TPE262", "262", 1, "Taipei", "首都客運", "Capital Bus", "(02)2785-8745", 12, 345, 1350, 15);
        String[][] s262 = {{"BS-MINSHENG", "民生社區", "Minsheng Community", "25.0590", "121.5590", "105台北市松山區民生東路五段"},
                {"BS-NJDUNHUA", "南京敦化路口", "Nanjing Dunhua Intersection", "25.0520", "121.5490", "105台北市松山區南京東路四段"},
                {"BS-NJFUXING", "南京復興", "Nanjing Fuxing", "25.0521", "121.5440", "104台北市中山區南京東路三段"},
                {"BS-SONGJIANG", "松江南京", "Songjiang Nanjing", "25.0520", "121.5330", "104台北市中山區南京東路二段"},
                {"BS-ZHONGSHAN", "中山", "Zhongshan", "25.0527", "121.5204", "104台北市中山區南京西路"},
                {"BS-TAIPEI", "臺北車站", "Taipei Main Station", "25.0460", "121.5160", "100台北市中正區忠孝西路一段"},
                {"BS-NTUH", "台大醫院", "NTU Hospital", "25.0417", "121.5163", "100台北市中正區公園路"}};
        BusRoute b1819 = new BusRoute("THB1819", "1819", 0, "InterCity", "國光客運", "Kuo-Kuang Motor", "0800-010-138", 20, 300, 1380, 140);
        String[][] s1819 = {{"BS-TAIPEI-W", "臺北車站(西三門)", "Taipei Main Station (West Gate 3)", "25.0490", "121.5150", "100台北市中正區市民大道一段"},
                {"BS-AIRPORT-T1", "桃園機場第一航廈", "Taoyuan Airport Terminal 1", "25.0797", "121.2342", "337桃園市大園區航站南路9號"},
                {"BS-AIRPORT-T2", "桃園機場第二航廈", "Taoyuan Airport Terminal 2", "25.0770", "121.2320", "337桃園市大園區航站南路9號"}};
        for (String[] x : s307) b307.stops.add(stop(x));
        for (String[] x : s262) b262.stops.add(stop(x));
        for (String[] x : s1819) b1819.stops.add(stop(x));
        BUS.add(b307);
        BUS.add(b262);
        BUS.add(b1819);
        // One route for each word key of the bus keyboard (activity_bus_map: key label + digits), over stops of the three above.
        String[][] keys = {{"TPE0001", "快速1", "Express 1", "0", "1", "5"}, {"TPE0002", "接駁1", "Shuttle 1", "1", "0", "2"},
                {"TPE0003", "通勤1", "Commuter 1", "0", "0", "3"}, {"THB0004", "機場1", "Airport 1", "2", "0", "1"},
                {"TPE0005", "觀光1", "Tourist 1", "0", "4", "6"}, {"TPE0006", "環狀1", "Loop 1", "1", "2", "6"},
                {"TPE0007", "幹線1", "Main Line 1", "0", "0", "6"}, {"TPE0008", "紅30", "Red 30", "0", "5", "6"},
                {"TPE0009", "棕9", "Brown 9", "1", "3", "5"}, {"TPE0010", "綠1", "Green 1", "1", "4", "6"},
                {"TPE0011", "小1", "Small 1", "1", "0", "1"}, {"TPE0012", "藍1", "Blue 1", "0", "2", "4"},
                {"TPE0013", "橘2", "Orange 2", "0", "3", "5"}, {"TPE0014", "市民小巴1", "Citizen Minibus 1", "1", "1", "3"},
                {"TPE0015", "夜1", "Night 1", "0", "1", "3"}, {"TPE0016", "F1", "F1", "1", "5", "6"}};
        for (String[] k : keys)
            BUS.add(BUS.get(Integer.parseInt(k[3])).part(k[0], k[1], k[2], Integer.parseInt(k[4]), Integer.parseInt(k[5])));
        for (BusRoute br : BUS) for (Stop s : br.stops) s.region = s.id.startsWith("BS-AIRPORT") ? 3 : 1;

        String[][] bikes = {{"500101001", "捷運市政府站(3號出口)", "MRT Taipei City Hall Stataion(Exit 3)", "25.0408", "121.5660", "忠孝東路/松仁路(東南側)", "40"},
                {"500101002", "台北101", "Taipei 101", "25.0338", "121.5637", "信義路五段/松智路口", "60"},
                {"500101003", "信義廣場(台北101)", "Xinyi Square(Taipei 101)", "25.0332", "121.5655", "松智路/信義路五段", "30"},
                {"500101004", "捷運台北車站(M8出口)", "MRT Taipei Main Station(Exit M8)", "25.0468", "121.5178", "忠孝西路一段/中山南路口", "52"},
                {"500101005", "捷運忠孝復興站(2號出口)", "MRT Zhongxiao Fuxing Station(Exit 2)", "25.0414", "121.5443", "忠孝東路四段/大安路一段", "36"},
                {"500101006", "大安森林公園", "Daan Forest Park", "25.0300", "121.5355", "新生南路二段/信義路三段", "44"},
                {"500101007", "捷運西門站(6號出口)", "MRT Ximen Station(Exit 6)", "25.0418", "121.5087", "漢中街/峨嵋街口", "28"}};
        for (String[] x : bikes) {
            Stop s = stop(x);
            s.km = Double.parseDouble(x[6]);
            s.region = 1;
            BIKE.add(s);
        }
        String[][] parks = {{"P001", "信義廣場地下停車場", "Xinyi Square Parking", "25.0337", "121.5651", "110台北市信義區松壽路", "400", "每小時60元"},
                {"P002", "市府轉運站停車場", "City Hall Bus Station Parking", "25.0415", "121.5660", "110台北市信義區忠孝東路五段6號", "180", "每小時50元"},
                {"P003", "臺北車站地下停車場", "Taipei Main Station Parking", "25.0472", "121.5181", "100台北市中正區市民大道一段", "520", "每小時40元"},
                {"P004", "大安森林公園地下停車場", "Daan Park Parking", "25.0310", "121.5367", "106台北市大安區新生南路二段", "600", "每小時30元"},
                {"P005", "松山車站停車場", "Songshan Station Parking", "25.0490", "121.5785", "105台北市松山區八德路四段", "150", "每小時40元"}};
        for (String[] x : parks) {
            Stop s = stop(x);
            s.km = Double.parseDouble(x[6]);
            s.phone = x[7];
            s.region = 1;
            PARK.add(s);
        }
    }

    private static Stop stop(String[] x) {
        return new Stop(x[0], x[1], x[2], Double.parseDouble(x[3]), Double.parseDouble(x[4]), x[5]);
    }

    // ======================= clock =======================

    static ZonedDateTime tpe(long ms) {
        return Instant.ofEpochMilli(ms).atZone(TPE);
    }

    static int secOfDay(long ms) {
        return tpe(ms).toLocalTime().toSecondOfDay();
    }

    /**
     * Only Saturday and Sunday count as the weekend here. A public holiday on a weekday therefore
     * gets the weekday metro headways and bus departures, whereas Taipei's operators run their
     * holiday service on national holidays.
     */
    static boolean weekend(ZonedDateTime t) {
        return t.getDayOfWeek() == DayOfWeek.SATURDAY || t.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    static String hm(int minutes) {
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    static String iso(long ms) {
        return tpe(ms).withNano(0).toOffsetDateTime().toString();
    }

    // ======================= metro timing =======================

    /** Minutes between trains at a time of day (minutes). */
    static int headway(int min, boolean weekend) {
        if (min >= 23 * 60) return 10;
        if (weekend) return 6;
        return min >= 420 && min < 540 || min >= 1020 && min < 1170 ? 4 : 7;
    }

    /** Minutes after midnight at which trains pass the first station of the direction. */
    static List<Integer> metroDepartures(boolean weekend) {
        List<Integer> r = new ArrayList<>();
        for (int t = 360; t <= 1440; t += headway(t, weekend)) r.add(t);
        return r;
    }

    /** Minutes from the direction's first station to station index k (2 minutes per hop). */
    static int metroOffset(MLine l, int k, int dir) {
        return 2 * (dir == 0 ? k : l.st.size() - 1 - k);
    }

    static List<Integer> metroArrivals(MLine l, int k, int dir, boolean weekend) {
        List<Integer> r = new ArrayList<>();
        for (int t : metroDepartures(weekend)) r.add(t + metroOffset(l, k, dir));
        return r;
    }

    /** Seconds until the next train at station k towards dir, or -1 when service has ended. */
    static int metroNext(MLine l, int k, int dir, long now) {
        ZonedDateTime t = tpe(now);
        int sec = t.toLocalTime().toSecondOfDay();
        for (int a : metroArrivals(l, k, dir, weekend(t))) if (a * 60 >= sec) return a * 60 - sec;
        return -1;
    }

    static Object[] findMetro(String stationID) {
        for (MLine l : METRO)
            for (int k = 0; k < l.st.size(); k++) if (l.st.get(k).id.equals(stationID)) return new Object[]{l, k};
        return null;
    }

    static MLine line(String id) {
        for (MLine l : METRO) if (l.id.equals(id)) return l;
        return null;
    }

    // ======================= rail timetables =======================

    static final class Train {
        String no;
        int type, dir;
        String typeZh, typeEn;
        final List<int[]> stops = new ArrayList<>(); // {station index, arrival min, departure min}
        boolean hsr;

        List<Stop> line() {
            return hsr ? THSR : TRA;
        }

        int at(int index) {
            for (int n = 0; n < stops.size(); n++) if (stops.get(n)[0] == index) return n;
            return -1;
        }
    }

    static final List<Train> TRA_TRAINS = new ArrayList<>(), THSR_TRAINS = new ArrayList<>();

    static {
        int[] all = new int[TRA.size()];
        for (int n = 0; n < all.length; n++) all[n] = n;
        int[] local = {0, 1, 2, 3, 4, 5};
        for (int dir = 0; dir < 2; dir++) {
            for (int j = 0; j < 16; j++) TRA_TRAINS.add(train(false, 6, "自強", "Tze-Chiang", 101 + 2 * j + dir, dir, 360 + 60 * j, all, 85));
            for (int j = 0; j < 5; j++) TRA_TRAINS.add(train(false, 4, "莒光", "Chu-Kuang", 501 + 2 * j + dir, dir, 450 + 180 * j, all, 70));
            for (int j = 0; j < 35; j++) TRA_TRAINS.add(train(false, 3, "區間", "Local", 1101 + 2 * j + dir, dir, 330 + 30 * j, local, 50));
            int[] hall = new int[THSR.size()];
            for (int n = 0; n < hall.length; n++) hall[n] = n;
            int[] express = {0, 1, 2, 5, 8};
            for (int j = 0; j < 32; j++)
                THSR_TRAINS.add(train(true, j % 2 == 0 ? 1 : 2, "", "", (j % 2 == 0 ? 601 : 101) + 2 * (j / 2) + dir, dir, 390 + 30 * j, j % 2 == 0 ? hall : express, 250));
        }
    }

    private static Train train(boolean hsr, int type, String zh, String en, int no, int dir, int start, int[] stations, double kmh) {
        Train t = new Train();
        t.hsr = hsr;
        t.type = type;
        t.typeZh = hsr ? "" : zh;
        t.typeEn = hsr ? "" : en;
        t.no = hsr ? String.format("%04d", no) : String.valueOf(no);
        t.dir = dir;
        List<Stop> line = t.line();
        int time = start;
        for (int n = 0; n < stations.length; n++) {
            int idx = dir == 0 ? stations[n] : stations[stations.length - 1 - n];
            if (n > 0) {
                int prev = t.stops.get(n - 1)[0];
                time += (int) Math.max(2, Math.round(Math.abs(line.get(idx).km - line.get(prev).km) / kmh * 60));
            }
            boolean end = n == 0 || n == stations.length - 1;
            t.stops.add(new int[]{idx, time, end ? time : time + 1});
            if (!end) time += 1;
        }
        return t;
    }

    static int railIndex(List<Stop> line, String id) {
        for (int n = 0; n < line.size(); n++) if (line.get(n).id.equals(id)) return n;
        return -1;
    }

    /** Trains of the line calling at from and then at to. */
    static List<Train> trainsBetween(boolean hsr, String fromID, String toID) {
        List<Stop> line = hsr ? THSR : TRA;
        int a = railIndex(line, fromID), b = railIndex(line, toID);
        List<Train> r = new ArrayList<>();
        if (a < 0 || b < 0 || a == b) return r;
        for (Train t : hsr ? THSR_TRAINS : TRA_TRAINS) {
            int x = t.at(a), y = t.at(b);
            if (x >= 0 && y > x) r.add(t);
        }
        r.sort(Comparator.comparingInt(t -> t.stops.get(t.at(a))[2]));
        return r;
    }

    static int traFare(int type, double km) {
        double perKm = type == 6 ? 2.27 : type == 4 ? 1.75 : 1.46;
        return (int) Math.max(15, Math.round(km * perKm));
    }

    /**
     * THSR publishes a fixed fare for each station pair, but here the fare is derived from
     * distance and rounded to the nearest 5. For example, 166 km gives a base of 166 × 4.3 + 20 =
     * 733.8. A standard cabin rounds 733.8 / 5 = 146.76 up to 147, so the fare is 735. A business
     * cabin takes 733.8 × 1.6 = 1174.08, which rounds to 235 × 5 = 1175.
     */
    static int thsrFare(int cabin, double km) {
        double base = Math.max(40, km * 4.3 + 20);
        double f = cabin == 2 ? 1.6 : cabin == 3 ? 0.97 : 1;
        return (int) (Math.round(base * f / 5) * 5);
    }

    // ======================= bus timing =======================

    /** Seconds from the first stop of the direction to each stop (5 m/s plus 20 s at each stop). */
    static int[] busOffsets(BusRoute r, int dir) {
        List<Stop> s = r.dir(dir);
        int[] off = new int[s.size()];
        for (int k = 1; k < off.length; k++)
            off[k] = off[k - 1] + 20 + (int) (dist(s.get(k - 1).lat, s.get(k - 1).lng, s.get(k).lat, s.get(k).lng) / (r.region == 0 ? 15 : 5));
        return off;
    }

    static List<Integer> busDepartures(BusRoute r, boolean weekend) {
        List<Integer> d = new ArrayList<>();
        for (int t = r.first; t <= r.last; t += weekend ? r.headway + 4 : r.headway) d.add(t);
        return d;
    }

    /** {EstimateTime seconds or -1, StopStatus, departure index} for stop k of the direction. */
    static int[] busEta(BusRoute r, int dir, int k, long now) {
        ZonedDateTime t = tpe(now);
        int sec = t.toLocalTime().toSecondOfDay(), off = busOffsets(r, dir)[k];
        List<Integer> deps = busDepartures(r, weekend(t));
        for (int n = 0; n < deps.size(); n++) {
            int at = deps.get(n) * 60 + off;
            if (at >= sec) return new int[]{at - sec, sec < deps.get(0) * 60 ? 1 : 0, n};
        }
        return new int[]{-1, 3, -1};
    }

    /** Buses on the road now: {departure index, lat, lng, azimuth} per bus. */
    static List<double[]> busesRunning(BusRoute r, int dir, long now) {
        ZonedDateTime t = tpe(now);
        int sec = t.toLocalTime().toSecondOfDay();
        int[] off = busOffsets(r, dir);
        List<Stop> s = r.dir(dir);
        List<double[]> out = new ArrayList<>();
        List<Integer> deps = busDepartures(r, weekend(t));
        for (int n = 0; n < deps.size(); n++) {
            int run = sec - deps.get(n) * 60;
            if (run < 0 || run >= off[off.length - 1]) continue;
            int k = 1;
            while (k < off.length - 1 && off[k] <= run) k++;
            double f = Math.min(1, Math.max(0, (run - off[k - 1]) / (double) Math.max(1, off[k] - off[k - 1])));
            Stop a = s.get(k - 1), b = s.get(k);
            double az = (Math.toDegrees(Math.atan2(b.lng - a.lng, b.lat - a.lat)) + 360) % 360;
            out.add(new double[]{n, a.lat + (b.lat - a.lat) * f, a.lng + (b.lng - a.lng) * f, az});
        }
        return out;
    }

    static String plate(BusRoute r, int dir, int departure) {
        return (r.region == 0 ? "KKA-" : dir == 0 ? "EAL-" : "EAM-") + (100 + (r.uid.hashCode() & 0xff) + departure % 25);
    }

    static BusRoute bus(String uid) {
        for (BusRoute r : BUS) if (r.uid.equals(uid)) return r;
        return null;
    }

    // ======================= bikes and parking =======================

    /** Bikes free to rent: capacity follows the hour (people ride in at 8-9 and out at 18-19). */
    static int[] bikeAvail(Stop s, long now) {
        int cap = (int) s.km;
        double h = secOfDay(now) / 3600.0;
        double f = 0.5 + 0.35 * Math.sin((h - 3 + (s.id.hashCode() % 5)) / 24 * 2 * Math.PI);
        int rent = (int) Math.round(cap * f);
        return new int[]{rent, cap - rent};
    }

    /**
     * Free spaces follow a fixed daily curve rather than the live counts PTX parking availability
     * reports. At 14:00 the sine term is sin(π/2) = 1, so busy is 0.85 and a 400-space car park
     * shows 60 free. The total comes from the km field, and the fee text that parkInfo sends is
     * kept in the phone field.
     */
    static int[] parkAvail(Stop p, long now) {
        int total = (int) p.km;
        double h = secOfDay(now) / 3600.0;
        double busy = 0.45 + 0.4 * Math.max(0, Math.sin((h - 7) / 14 * Math.PI));
        return new int[]{(int) Math.round(total * (1 - busy)), total};
    }

    static int bikePrice(double minutes) {
        int halves = (int) Math.ceil(Math.max(1, minutes) / 30.0), price = 0;
        for (int n = 1; n <= halves; n++) price += n <= 8 ? 10 : n <= 16 ? 20 : 40;
        return price;
    }

    // ======================= backend endpoints (ptx/*) =======================

    static void register(Map<String, StubServer.Api> m) {
        m.put("ptx/update/info", (w, q) -> ok("metroStation", w.started, "trainStation", w.started, "busStation", w.started, "busRoute", w.started));
        m.put("ptx/ticket", (w, q) -> ok("results", a(w.base + "/web/ticket/thsr", w.base + "/web/ticket/tra")));
        m.put("ptx/station/metro", Transport::stationMetro);
        m.put("ptx/station/train", Transport::stationTrain);
        m.put("ptx/station/bus", Transport::stationBus);
        m.put("ptx/route/bus", Transport::routeBus);
        m.put("ptx/station/bike", Transport::stationBike);
        m.put("ptx/bike/price", Transport::bikePriceApi);
        m.put("ptx/metro/price", Transport::metroPrice);
        m.put("ptx/parkInfo", Transport::parkInfo);
        m.put("ptx/route/bus/detail", Transport::routeBusDetail);
        m.put("ptx/route/bus/info", Transport::routeBusInfo);
        m.put("ptx/route/metro", Transport::routeMetro);
        m.put("ptx/route/record", Transport::routeRecord);
        m.put("ptx/route/record/update", Transport::routeRecordUpdate);
        m.put("ptx/scenicSpot/list", Transport::scenicSpots);
        m.put("ptx/station/bus/routeInfo", Transport::busRouteInfo);
        m.put("ptx/station/metro/detail", Transport::metroDetail);
        m.put("ptx/station/metro/info", Transport::metroInfo);
        m.put("ptx/station/record", Transport::stationRecord);
        m.put("ptx/station/record/update", Transport::stationRecordUpdate);
        m.put("ptx/station/record/multi/update", Transport::stationRecordMulti);
        m.put("ptx/TRA/route", Transport::traRoute);
    }

    static JsonObject metroStation(MLine l, Stop s, double dist) {
        return o("stationID", s.id, "name", metroName(s), "lineID", l.id, "lineName", l.name(), "lineColor", l.color,
                "distance", dist, "position", pos(s.lat, s.lng), "region", l.region, "address", s.addr);
    }

    static JsonObject stationMetro(World w, JsonObject q) {
        w.guest(q);
        JsonArray lines = new JsonArray();
        for (MLine l : METRO) {
            JsonArray st = new JsonArray();
            for (Stop s : l.st) st.add(metroStation(l, s, 0));
            lines.add(o("lineID", l.id, "lineName", l.name(), "lineColor", l.color, "stations", st));
        }
        return ok("results", a(o("region", 1, "line", lines)));
    }

    /** The backend (and Google's transit stops) name metro stations 西門站, 台北車站 as it is: the form the app's station lookups compare. */
    static String metroZh(Stop s) {
        return s.zh.endsWith("站") ? s.zh : s.zh + "站";
    }

    static JsonObject metroName(Stop s) {
        return o("Zh_tw", metroZh(s), "En", s.en);
    }

    /** The backend names rail stations with their kind: 臺北火車站 (TRA), 台北高鐵站 (THSR). */
    static JsonObject railStationName(Stop s, int type) {
        return o("Zh_tw", s.zh + (type == 3 ? "火車站" : "高鐵站"), "En", s.en);
    }

    static JsonObject railStation(Stop s, int type, double dist) {
        return o("stationID", s.id, "name", railStationName(s, type), "position", pos(s.lat, s.lng), "phone", s.phone, "address", s.addr,
                "regionTRA", type == 3 ? a(s.traRegion) : a(), "distance", dist, "type", type);
    }

    static JsonObject stationTrain(World w, JsonObject q) {
        w.guest(q);
        JsonArray tra = new JsonArray(), hsr = new JsonArray();
        for (Stop s : TRA) tra.add(railStation(s, 3, 0));
        for (Stop s : THSR) hsr.add(railStation(s, 4, 0));
        return ok("results", a(o("type", 3, "stations", tra), o("type", 4, "stations", hsr)));
    }

    /** Bus stations: physical stops, each with the routes calling there. */
    static JsonObject stationBus(World w, JsonObject q) {
        w.guest(q);
        Map<String, JsonObject> st = new java.util.LinkedHashMap<>();
        for (BusRoute r : BUS)
            for (int dir = 0; dir < 2; dir++)
                for (Stop s : r.dir(dir)) {
                    JsonObject e = st.computeIfAbsent(s.id, k -> o("stationID", s.id, "type", r.region == 0 ? 2 : 1, "region", s.region,
                            "position", pos(s.lat, s.lng), "name", s.name(), "routes", new JsonArray()));
                    e.getAsJsonArray("routes").add(o("RouteID", r.uid, "name", r.names(), "direction", String.valueOf(dir)));
                }
        return ok("results", list(st.values()));
    }

    static String terminals(BusRoute r, boolean en) {
        List<Stop> s = r.stops;
        return en ? s.get(0).en + " - " + s.get(s.size() - 1).en : s.get(0).zh + " - " + s.get(s.size() - 1).zh;
    }

    static JsonObject routeBus(World w, JsonObject q) {
        w.guest(q);
        Map<Integer, JsonArray> by = new java.util.TreeMap<>();
        for (BusRoute r : BUS)
            by.computeIfAbsent(r.region, k -> new JsonArray()).add(o("region", r.region, "routeID", r.uid,
                    "name", r.names(), "description", terminals(r, false), "operators", r.operatorZh));
        JsonArray res = new JsonArray();
        for (Map.Entry<Integer, JsonArray> e : by.entrySet()) res.add(o("region", e.getKey(), "routes", e.getValue()));
        return ok("results", res);
    }

    static JsonObject bikeJson(Stop s, double dist, long now) {
        int[] av = bikeAvail(s, now);
        return o("position", pos(s.lat, s.lng), "stationID", s.id, "name", s.name(), "address", s.addr, "distance", km(dist),
                "serviceType", 1, "region", s.region, "availableRent", av[0], "availableReturn", av[1]);
    }

    static JsonObject stationBike(World w, JsonObject q) {
        w.guest(q);
        int mode = i(q, "mode");
        double lat = d(q, "lat", 25.0330), lng = d(q, "lng", 121.5654);
        int range = i(q, "range");
        List<String> ids = strs(q, "stationID");
        List<Stop> pick = new ArrayList<>();
        // mode 0: the stations within range metres, every station without a range; nearest first
        for (Stop s : BIKE) {
            if (mode == 0 ? range <= 0 || dist(lat, lng, s.lat, s.lng) <= range : ids.contains(s.id)) pick.add(s);
        }
        if (mode != 0) pick.sort(Comparator.comparingInt(s -> ids.indexOf(s.id)));
        else pick.sort(Comparator.comparingDouble(s -> dist(lat, lng, s.lat, s.lng)));
        JsonArray r = new JsonArray();
        for (Stop s : pick) r.add(bikeJson(s, dist(lat, lng, s.lat, s.lng), w.now()));
        return ok("mode", mode, "time", w.now(), "results", r);
    }

    static JsonObject bikePriceApi(World w, JsonObject q) {
        w.guest(q);
        double t = d(q, "time", -1);
        String table = "前4小時：每30分鐘10元\n4至8小時：每30分鐘20元\n超過8小時：每30分鐘40元";
        String text = t < 0 ? table : "NT$" + bikePrice(t) + "\n" + table;
        return ok("result", text, "time", t);
    }

    /** Stops between two metro stations along the lines (with one change at Taipei Main Station). */
    static int metroHops(String a, String b) {
        Object[] x = findMetro(a), y = findMetro(b);
        if (x == null || y == null) return -1;
        MLine lx = (MLine) x[0], ly = (MLine) y[0];
        if (lx == ly) return Math.abs((int) x[1] - (int) y[1]);
        int tx = transferIndex(lx), ty = transferIndex(ly);
        return Math.abs((int) x[1] - tx) + Math.abs((int) y[1] - ty);
    }

    static int transferIndex(MLine l) {
        for (int k = 0; k < l.st.size(); k++) if (l.st.get(k).zh.equals("台北車站")) return k;
        return 0;
    }

    static int metroFare(int hops) {
        return Math.min(65, 20 + 5 * Math.max(0, (hops - 2 + 1) / 2));
    }

    static JsonObject metroPrice(World w, JsonObject q) {
        w.guest(q);
        List<String> st = strs(q, "stations");
        if (st.size() < 2 || metroHops(st.get(0), st.get(1)) < 0) throw new Fail(4, "No fare for these stations");
        int fare = metroFare(metroHops(st.get(0), st.get(1)));
        return ok("result", o("original", fare, "discount", (int) Math.round(fare * 0.4), "easyCard", (int) Math.round(fare * 0.8)));
    }

    static JsonObject parkInfo(World w, JsonObject q) {
        w.guest(q);
        JsonObject loc = obj(q, "location");
        double lat = d(loc, "lat", 25.0330), lng = d(loc, "lng", 121.5654);
        List<Stop> pick = new ArrayList<>(PARK);
        pick.removeIf(p -> dist(lat, lng, p.lat, p.lng) > 3000);
        pick.sort(Comparator.comparingDouble(p -> dist(lat, lng, p.lat, p.lng)));
        JsonArray r = new JsonArray();
        for (Stop p : pick) {
            int[] av = parkAvail(p, w.now());
            r.add(o("name", p.name(), "parkID", p.id, "position", pos(p.lat, p.lng), "distance", km(dist(lat, lng, p.lat, p.lng)),
                    "address", p.addr, "fee", p.phone, "region", p.region, "car", o("available", av[0], "total", av[1])));
        }
        return ok("stationName", s(q, "stationName"), "results", r);
    }

    /** First three and last three departures of the route's first stop. */
    static JsonArray firstLast(BusRoute r, boolean weekend) {
        List<Integer> d = busDepartures(r, weekend);
        JsonArray a = new JsonArray();
        for (int k : new int[]{0, 1, 2, d.size() - 3, d.size() - 2, d.size() - 1}) a.add(hm(d.get(Math.max(0, k))));
        return a;
    }

    static JsonObject routeBusDetail(World w, JsonObject q) {
        w.guest(q);
        JsonArray res = new JsonArray();
        for (String spec : strs(q, "routes")) {
            String[] p = spec.split(",");
            if (p.length < 7) continue;
            for (BusRoute r : BUS) {
                if (!r.name.equalsIgnoreCase(p[0].trim())) continue;
                double dLat = Double.parseDouble(p[3]), dLng = Double.parseDouble(p[4]), aLat = Double.parseDouble(p[5]), aLng = Double.parseDouble(p[6]);
                for (int dir = 0; dir < 2; dir++) {
                    List<Stop> s = r.dir(dir);
                    int from = nearest(s, dLat, dLng), to = nearest(s, aLat, aLng);
                    if (from >= to) continue;
                    // stops[] hold StopUIDs: the app filters PTX arrivals and opens the route map by them.
                    JsonArray names = new JsonArray(), locs = new JsonArray();
                    for (int k = from; k <= to; k++) {
                        names.add(r.stopUID(dir, k));
                        locs.add(pos(s.get(k).lat, s.get(k).lng));
                    }
                    res.add(o("routeID", r.uid, "region", r.region, "name", r.names(), "direction", dir,
                            "startStop", s.get(0).name(), "endStop", s.get(s.size() - 1).name(),
                            "weekdayTime", firstLast(r, false), "holidayTime", firstLast(r, true), "stops", names, "stopsLocation", locs));
                    break;
                }
            }
        }
        if (res.size() == 0) throw new Fail(4, "No bus information for this route");
        return ok("results", res);
    }

    static int nearest(List<Stop> s, double lat, double lng) {
        int best = 0;
        for (int k = 1; k < s.size(); k++)
            if (dist(lat, lng, s.get(k).lat, s.get(k).lng) < dist(lat, lng, s.get(best).lat, s.get(best).lng)) best = k;
        return best;
    }

    static JsonObject routeBusInfo(World w, JsonObject q) {
        w.guest(q);
        BusRoute r = bus(s(q, "routeID"));
        if (r == null) throw new Fail(4, "No such route");
        List<Stop> s = r.stops;
        return ok("routeID", r.uid, "result", o("routeID", r.uid, "name", r.names(),
                "operators", a(o("name", o("Zh_tw", r.operatorZh, "En", r.operatorEn), "phone", r.phone)),
                "fareBuffer", r.region == 0 ? "" : "兩段票：臺北車站",
                "priceDescription", r.region == 0 ? "全票" + r.fare + "元，半票" + r.fare / 2 + "元" : "一段票" + r.fare + "元",
                "weekdayTime", firstLast(r, false), "holidayTime", firstLast(r, true),
                "stops", a("往" + s.get(s.size() - 1).zh, "往" + s.get(0).zh)));
    }

    static JsonObject routeMetro(World w, JsonObject q) {
        w.guest(q);
        JsonArray r = new JsonArray();
        for (String id : s(q, "stationID").split(",")) {
            Object[] f = findMetro(id.trim());
            if (f == null) continue;
            MLine l = (MLine) f[0];
            int k = (int) f[1];
            for (int dir = 0; dir < 2; dir++) {
                int next = metroNext(l, k, dir, w.now());
                r.add(o("arrivalTime", next < 0 ? 0 : (next + 59) / 60, "lineColor", l.color, "lineID", l.id, "routeStatus", next < 0 ? 3 : 0,
                        "name", o("Zh_tw", l.termZh[dir], "En", l.termEn[dir]), "isPurpose", false));
            }
        }
        return ok("results", r);
    }

    static JsonObject scenicSpots(World w, JsonObject q) {
        w.guest(q);
        JsonObject loc = obj(q, "location");
        double lat = d(loc, "lat", 25.0330), lng = d(loc, "lng", 121.5654);
        JsonArray r = new JsonArray();
        for (Google.Place p : Google.near(lat, lng, 20000, "tourist_attraction")) {
            r.add(o("scenicSpotID", p.id, "name", o("Zh_tw", p.zh, "En", p.en), "position", pos(p.lat, p.lng), "description", p.about,
                    "gradeAvg", p.stars(), "picture", a(w.img("cue-" + p.id)), "address", p.addrZh, "commentTotal", p.reviews,
                    "distance", (double) Math.round(dist(lat, lng, p.lat, p.lng))));
        }
        return ok("results", r);
    }

    static JsonObject busRouteInfo(World w, JsonObject q) {
        String me = w.guest(q);
        String station = s(q, "stationID");
        JsonArray routes = new JsonArray();
        Stop at = null;
        for (BusRoute r : BUS)
            for (int dir = 0; dir < 2; dir++) {
                List<Stop> s = r.dir(dir);
                for (int k = 0; k < s.size(); k++) {
                    if (!s.get(k).id.equals(station) || k == s.size() - 1) continue;
                    at = s.get(k);
                    int[] eta = busEta(r, dir, k, w.now());
                    String uid = r.stopUID(dir, k);
                    boolean love = false;
                    for (JsonObject f : w.stationFavs.getOrDefault(me, new ArrayList<>()))
                        if (i(f, "type") == 5 && s(f, "stationID").equals(uid) && s(f, "routeID").equals(r.uid)) love = true;
                    routes.add(o("name", r.names(), "region", r.region, "routeID", r.uid,
                            "estimatedTimeOfArrival", eta[0], "stopStatus", eta[1], "stopID", uid, "direction", "往" + s.get(s.size() - 1).zh,
                            "isLove", love));
                }
            }
        if (at == null) throw new Fail(4, "No routes at this stop");
        return ok("results", a(o("stationID", station, "position", pos(at.lat, at.lng), "name", at.name(), "routes", routes)));
    }

    static JsonObject metroDetail(World w, JsonObject q) {
        w.auth(q);
        JsonArray res = new JsonArray();
        for (String spec : strs(q, "routes")) {
            String[] p = spec.split(",");
            if (p.length < 7) continue;
            double dLat = Double.parseDouble(p[3]), dLng = Double.parseDouble(p[4]), aLat = Double.parseDouble(p[5]), aLng = Double.parseDouble(p[6]);
            MLine best = (MLine) nearestMetro(new double[]{dLat, dLng}, null)[0];
            for (MLine l : METRO) if (p[0].contains(l.zh) || p[0].contains(l.en) || p[0].trim().equalsIgnoreCase(l.id)) best = l;
            int from = nearest(best.st, dLat, dLng), to = nearest(best.st, aLat, aLng);
            if (from == to) continue;
            int dir = to > from ? 0 : 1;
            JsonArray stops = new JsonArray();
            for (int k = from; dir == 0 ? k <= to : k >= to; k += dir == 0 ? 1 : -1) stops.add(metroName(best.st.get(k)));
            Stop a = best.st.get(from), b = best.st.get(to);
            res.add(o("region", best.region, "line", o("lineID", best.id, "lineName", best.name(), "lineColor", best.color),
                    "startStation", o("stationID", a.id, "name", metroName(a)), "endStation", o("stationID", b.id, "name", metroName(b)),
                    "direction", dir, "routeEndName", o("Zh_tw", best.termZh[dir], "En", best.termEn[dir]), "stops", stops));
        }
        return ok("results", res);
    }

    static JsonObject metroInfo(World w, JsonObject q) {
        w.guest(q);
        String id = s(q, "stationID").split(",")[0].trim();
        Object[] f = findMetro(id);
        if (f == null) throw new Fail(4, "No information for this station");
        Stop s = ((MLine) f[0]).st.get((int) f[1]);
        JsonArray exits = new JsonArray();
        double[][] off = {{0.0006, 0.0004}, {-0.0005, 0.0006}, {0.0004, -0.0007}};
        int[][] fac = {{1, 2}, {1}, {3}};
        for (int n = 0; n < 3; n++)
            exits.add(o("name", (n + 1) + "號出口", "description", (n == 0 ? "電梯，近" : n == 1 ? "近" : "手扶梯，近") + s.addr,
                    "location", pos(s.lat + off[n][0], s.lng + off[n][1]), "facility", fac[n]));
        int seed = Math.abs(s.id.hashCode());
        JsonArray lockers = a(o("size", "小", "fee", "每3小時20元", "location", "B1 大廳", "type", 1, "available", seed % 7 + 1, "num", 12),
                o("size", "大", "fee", "每3小時50元", "location", "B1 大廳", "type", 2, "available", seed % 3, "num", 6));
        return ok("stationName", s(q, "stationName"), "result", o("stationID", s.id, "infoMap", a(w.img("map-" + s.id)),
                "exits", exits, "lockers", lockers, "bike", o("fee", 80, "allow", 1)));
    }

    // ---- records and favourites ----

    static List<JsonObject> favs(World w, String uid) {
        return w.stationFavs.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    static JsonObject stationRecordUpdate(World w, JsonObject q) {
        String me = w.auth(q);
        updateFav(w, me, q);
        return ok("mode", i(q, "mode"));
    }

    private static void updateFav(World w, String me, JsonObject q) {
        int type = i(q, "type"), mode = i(q, "mode");
        String id = s(q, "stationID"), route = s(q, "routeID");
        List<JsonObject> l = favs(w, me);
        l.removeIf(f -> (i(f, "type") == type || type == 3 && i(f, "type") == 4 || type == 4 && i(f, "type") == 3)
                && s(f, "stationID").equals(id) && s(f, "routeID").equals(route));
        if (mode == 3 || mode == 1) {
            l.add(o("type", type, "stationID", id, "routeID", route, "routeName", get(q, "routeName"), "region", i(q, "region"), "time", w.now()));
        } else if (mode != 4 && mode != 0 && mode != 2) {
            throw new Fail(3, "Unknown mode " + mode);
        }
    }

    static JsonObject stationRecordMulti(World w, JsonObject q) {
        String me = w.auth(q);
        for (JsonElement e : arr(q, "stationList")) updateFav(w, me, e.getAsJsonObject());
        return ok();
    }

    /** One station record result: stationID, name, region, position, distance, address, route, line[]. */
    static JsonObject record(World w, int type, String id, String routeID, double lat0, double lng0) {
        long now = w.now();
        if (type == 1) {
            Object[] f = findMetro(id);
            if (f == null) return null;
            Stop s = ((MLine) f[0]).st.get((int) f[1]);
            JsonArray lines = new JsonArray();
            for (MLine l : METRO)
                for (int k = 0; k < l.st.size(); k++)
                    if (l.st.get(k).zh.equals(s.zh)) {
                        JsonObject ln = metroStation(l, l.st.get(k), away(lat0, lng0, s));
                        int next = metroNext(l, k, 0, now);
                        ln.addProperty("estimatedTimeOfArrival", next < 0 ? -1 : (next + 59) / 60);
                        ln.addProperty("stopStatus", 0);
                        lines.add(ln);
                    }
            MLine l0 = (MLine) f[0];
            JsonObject r = rec(s, 1, lat0, lng0, o("routeID", l0.id, "routeName", l0.name(), "lineColor", l0.color), lines);
            r.add("name", metroName(s));
            return r;
        }
        if (type == 2) {
            for (Stop s : BIKE)
                if (s.id.equals(id)) {
                    int[] av = bikeAvail(s, now);
                    JsonObject ln = o("lineID", "", "lineColor", "#F2A900", "lineName", o("Zh_tw", "YouBike", "En", "YouBike"), "stationID", s.id,
                            "name", s.name(), "availableRent", av[0], "availableReturn", av[1], "distance", away(lat0, lng0, s),
                            "position", pos(s.lat, s.lng), "region", s.region, "address", s.addr);
                    return rec(s, s.region, lat0, lng0, o("routeID", "", "routeName", o("Zh_tw", "YouBike", "En", "YouBike"), "lineColor", "#F2A900"), a(ln));
                }
            return null;
        }
        if (type == 3 || type == 4) {
            for (Stop s : type == 3 ? TRA : THSR)
                if (s.id.equals(id)) {
                    String zh = type == 3 ? "臺鐵" : "高鐵", en = type == 3 ? "TRA" : "THSR", color = type == 3 ? "#1C3F94" : "#F26722";
                    JsonObject ln = o("lineID", en, "lineColor", color, "lineName", o("Zh_tw", zh, "En", en), "stationID", s.id, "name", railStationName(s, type),
                            "distance", away(lat0, lng0, s), "position", pos(s.lat, s.lng), "region", type == 3 ? s.region : 0, "address", s.addr);
                    JsonObject r = rec(s, type == 3 ? s.region : 0, lat0, lng0, o("routeID", en, "routeName", o("Zh_tw", zh, "En", en), "lineColor", color), a(ln));
                    r.add("name", railStationName(s, type));
                    return r;
                }
            return null;
        }
        for (BusRoute r : BUS)
            for (int dir = 0; dir < 2; dir++) {
                List<Stop> st = r.dir(dir);
                for (int k = 0; k < st.size(); k++) {
                    String uid = r.stopUID(dir, k);
                    if (!(uid.equals(id) || st.get(k).id.equals(id)) || !(routeID.isEmpty() || routeID.equals(r.uid))) continue;
                    Stop s = st.get(k);
                    int[] eta = busEta(r, dir, k, now);
                    JsonObject name = r.names();
                    JsonObject ln = o("lineID", r.uid, "lineColor", "#2E8B57", "lineName", name, "stationID", uid, "name", s.name(),
                            "distance", away(lat0, lng0, s), "position", pos(s.lat, s.lng), "region", r.region, "address", s.addr,
                            "stopStatus", eta[1], "estimatedTimeOfArrival", eta[0]);
                    JsonObject res = rec(s, r.region, lat0, lng0, o("routeID", r.uid, "routeName", name, "lineColor", "#2E8B57"), a(ln));
                    res.addProperty("stationID", uid);
                    return res;
                }
            }
        return null;
    }

    private static double away(double lat, double lng, Stop s) {
        return lat == 0 && lng == 0 ? 0 : km(dist(lat, lng, s.lat, s.lng));
    }

    /** The backend gives distances in kilometres (to the metre), as the app's lists and maps read them. */
    static double km(double metres) {
        return Math.round(metres) / 1000.0;
    }

    private static JsonObject rec(Stop s, int region, double lat, double lng, JsonObject route, JsonArray lines) {
        return o("stationID", s.id, "name", s.name(), "region", region, "position", pos(s.lat, s.lng),
                "distance", away(lat, lng, s), "address", s.addr,
                "route", route, "line", lines);
    }

    static JsonObject stationRecord(World w, JsonObject q) {
        String me = w.guest(q);
        int type = i(q, "type"), mode = i(q, "mode"), limit = i(q, "limit");
        JsonObject loc = obj(q, "location");
        double lat = d(loc, "lat", 0), lng = d(loc, "lng", 0);
        List<JsonObject> out = new ArrayList<>();
        if (mode == 2) {
            if (me.isEmpty()) throw new Fail(4, "Please sign in first");
            List<JsonObject> l = new ArrayList<>(favs(w, me));
            java.util.Collections.reverse(l);
            for (JsonObject f : l) {
                int ft = i(f, "type");
                if (ft == type || type == 3 && ft == 4) {
                    JsonObject r = record(w, ft, s(f, "stationID"), s(f, "routeID"), lat, lng);
                    if (r != null) out.add(r);
                }
            }
        } else {
            List<String[]> ids = new ArrayList<>();
            if (type == 1) {
                java.util.Set<String> seen = new java.util.HashSet<>();
                for (MLine l : METRO) for (Stop s : l.st) if (seen.add(s.zh)) ids.add(new String[]{s.id, ""});
            } else if (type == 2) for (Stop s : BIKE) ids.add(new String[]{s.id, ""});
            else if (type == 3) for (Stop s : TRA) ids.add(new String[]{s.id, ""});
            else if (type == 4) for (Stop s : THSR) ids.add(new String[]{s.id, ""});
            else for (BusRoute r : BUS) for (int dir = 0; dir < 2; dir++) for (int k = 0; k < r.stops.size() - 1; k++) ids.add(new String[]{r.stopUID(dir, k), r.uid});
            for (String[] id : ids) {
                JsonObject r = record(w, type, id[0], id[1], lat, lng);
                if (r != null) out.add(r);
            }
            out.sort(Comparator.comparingDouble(x -> d(x, "distance", 0)));
            if (limit > 0 && out.size() > limit) out = out.subList(0, limit);
        }
        return ok("type", type, "mode", mode, "method", i(q, "method"), "limit", limit, "results", list(out));
    }

    static JsonObject routeRecord(World w, JsonObject q) {
        String me = w.auth(q);
        int type = i(q, "type"), mode = i(q, "mode");
        JsonArray r = new JsonArray();
        List<JsonObject> l = new ArrayList<>(w.routeRecords.getOrDefault(me, new ArrayList<>()));
        java.util.Collections.reverse(l);
        for (JsonObject x : l)
            if (i(x, "type") == type && i(x, "fav") == (mode == 2 ? 1 : 0))
                r.add(o("region", i(x, "region"), "startPoint", get(x, "startPoint"), "endPoint", get(x, "endPoint")));
        return ok("mode", mode, "type", type, "results", r);
    }

    static JsonObject routeRecordUpdate(World w, JsonObject q) {
        String me = w.auth(q);
        int mode = i(q, "mode"), type = i(q, "type");
        JsonObject a = obj(q, "startPoint"), b = obj(q, "endPoint");
        int fav = mode >= 3 ? 1 : 0;
        List<JsonObject> l = w.routeRecords.computeIfAbsent(me, k -> new ArrayList<>());
        l.removeIf(x -> i(x, "type") == type && i(x, "fav") == fav && same(obj(x, "startPoint"), a) && same(obj(x, "endPoint"), b));
        if (mode == 1 || mode == 3) {
            l.add(o("type", type, "fav", fav, "region", i(q, "region"), "startPoint", a, "endPoint", b, "time", w.now()));
            long kept = l.stream().filter(x -> i(x, "type") == type && i(x, "fav") == 0).count();
            if (fav == 0 && kept > 20) l.remove(l.stream().filter(x -> i(x, "type") == type && i(x, "fav") == 0).findFirst().get());
        } else if (mode != 2 && mode != 4) throw new Fail(3, "Unknown mode " + mode);
        return ok("mode", mode);
    }

    private static boolean same(JsonObject a, JsonObject b) {
        return Math.abs(d(a, "lat", 0) - d(b, "lat", 0)) < 1e-5 && Math.abs(d(a, "lng", 0) - d(b, "lng", 0)) < 1e-5
                && s(a, "address").equals(s(b, "address"));
    }

    /** Public train ends: the app asks for them for guests too (station timetables), so no session is needed. */
    static JsonObject traRoute(World w, JsonObject q) {
        if (!s(q, "userID").isEmpty()) w.auth(q);
        JsonArray r = new JsonArray();
        for (String no : strs(q, "trainList"))
            for (Train t : TRA_TRAINS)
                if (t.no.equals(no.trim())) {
                    Stop a = TRA.get(t.stops.get(0)[0]), b = TRA.get(t.stops.get(t.stops.size() - 1)[0]);
                    r.add(o("TrainNo", t.no, "StartingStationName", a.name(), "EndingStationName", b.name()));
                }
        return ok("results", r);
    }

    // ======================= transit planning (Google directions, mode=transit) =======================

    /** One leg of a transit plan. */
    static final class Seg {
        String mode = "WALKING", vehicle = "", line = "", agency = "", headsign = "", color = "", fromName = "", toName = "";
        double[] from, to;
        List<double[]> path = new ArrayList<>();
        int stops;
        long depart, arrive; // epoch seconds
    }

    private static Seg walk(double[] a, double[] b, long t, String fromName, String toName) {
        Seg s = new Seg();
        s.from = a;
        s.to = b;
        s.path = Json.line(a, b, 200);
        s.depart = t;
        // The walk time is the straight-line distance stretched by 1.2 and walked at 1.3 m/s, not
        // the street route that Google's walking steps follow. For example, 650 m gives 650 × 1.2
        // / 1.3 = 600 s.
        s.arrive = t + Math.round(dist(a[0], a[1], b[0], b[1]) * 1.2 / 1.3);
        s.fromName = fromName;
        s.toName = toName;
        return s;
    }

    /** Transit alternatives from a to b leaving at t (epoch seconds): each a list of legs. */
    static List<List<Seg>> plan(double[] a, double[] b, long t) {
        List<List<Seg>> out = new ArrayList<>();
        // By metro from the stations nearest the ends (changing lines if need be), then on each line alone (more walking, no change).
        List<MLine> lines = new ArrayList<>(METRO);
        lines.add(0, null);
        for (MLine l : lines) {
            List<Seg> metro = metroPlan(a, b, t, l);
            if (metro != null && out.stream().noneMatch(p -> rideKey(p).equals(rideKey(metro)))) out.add(metro);
        }
        for (boolean hsr : new boolean[]{true, false}) {
            List<Seg> rail = railPlan(hsr, a, b, t);
            if (rail != null) out.add(rail);
        }
        List<Seg> bus = busPlan(a, b, t);
        if (bus != null) out.add(bus);
        return out;
    }

    /** Whether every ride of the plan is by one of the transit modes asked for ("bus|subway", empty for any). */
    static boolean rides(List<Seg> plan, String modes) {
        if (modes.isEmpty()) return true;
        for (Seg s : plan) {
            if (!s.mode.equals("TRANSIT")) continue;
            String kind = s.vehicle.equals("BUS") ? "bus" : s.vehicle.equals("SUBWAY") ? "subway" : "train";
            boolean ok = false;
            for (String m : modes.split("\\|")) ok |= m.equals(kind) || m.equals("rail") && !kind.equals("bus");
            if (!ok) return false;
        }
        return true;
    }

    /** The rides of a plan (line, from, to), to tell plans apart. */
    private static String rideKey(List<Seg> plan) {
        StringBuilder k = new StringBuilder();
        for (Seg s : plan) if (s.mode.equals("TRANSIT")) k.append(s.line).append(s.fromName).append(s.toName).append('|');
        return k.toString();
    }

    /** {line, index, metres} of the metro station nearest p, on the line only (null: any line). */
    private static Object[] nearestMetro(double[] p, MLine only) {
        Object[] best = null;
        double bd = 1e18;
        for (MLine l : METRO)
            for (int k = 0; k < l.st.size(); k++) {
                double d = dist(p[0], p[1], l.st.get(k).lat, l.st.get(k).lng);
                if ((only == null || l == only) && d < bd) {
                    bd = d;
                    best = new Object[]{l, k, d};
                }
            }
        return best;
    }

    /** A transit leg through the given stops (first to last). */
    private static Seg transit(String vehicle, String line, String agency, String headsign, String color, List<Stop> via, long depart, long arrive) {
        Seg s = new Seg();
        s.mode = "TRANSIT";
        s.vehicle = vehicle;
        s.line = line;
        s.agency = agency;
        s.headsign = headsign;
        s.color = color;
        Stop a = via.get(0), b = via.get(via.size() - 1);
        s.from = new double[]{a.lat, a.lng};
        s.to = new double[]{b.lat, b.lng};
        s.fromName = vehicle.equals("SUBWAY") ? metroZh(a) : a.zh;
        s.toName = vehicle.equals("SUBWAY") ? metroZh(b) : b.zh;
        for (Stop p : via) s.path.add(new double[]{p.lat, p.lng});
        s.stops = via.size() - 1;
        s.depart = depart;
        s.arrive = arrive;
        return s;
    }

    private static Seg ride(MLine l, int from, int to, long t) {
        int dir = to > from ? 0 : 1;
        ZonedDateTime z = Instant.ofEpochSecond(t).atZone(TPE);
        int sec = z.toLocalTime().toSecondOfDay();
        int dep = -1;
        for (int arr : metroArrivals(l, from, dir, weekend(z)))
            if (arr * 60 >= sec) {
                dep = arr * 60;
                break;
            }
        if (dep < 0) return null;
        List<Stop> via = new ArrayList<>();
        for (int k = from; dir == 0 ? k <= to : k >= to; k += dir == 0 ? 1 : -1) via.add(l.st.get(k));
        return transit("SUBWAY", l.zh, "臺北大眾捷運股份有限公司", l.termZh[dir], l.color, via, t - sec + dep, t - sec + dep + 120L * Math.abs(to - from));
    }

    private static List<Seg> metroPlan(double[] a, double[] b, long t, MLine only) {
        Object[] x = nearestMetro(a, only), y = nearestMetro(b, only);
        if ((double) x[2] > 1500 || (double) y[2] > 1500 || dist(a[0], a[1], b[0], b[1]) < 800) return null;
        MLine lx = (MLine) x[0], ly = (MLine) y[0];
        int kx = (int) x[1], ky = (int) y[1];
        if (lx == ly && kx == ky) return null;
        List<Seg> r = new ArrayList<>();
        Stop sx = lx.st.get(kx);
        r.add(walk(a, new double[]{sx.lat, sx.lng}, t, "", sx.zh));
        long now = r.get(0).arrive;
        if (lx == ly) {
            Seg s = ride(lx, kx, ky, now);
            if (s == null) return null;
            r.add(s);
        } else {
            Seg s1 = ride(lx, kx, transferIndex(lx), now);
            if (s1 == null) return null;
            Seg s2 = ride(ly, transferIndex(ly), ky, s1.arrive + 180);
            if (s2 == null) return null;
            if (s1.stops > 0) r.add(s1);
            r.add(s2);
        }
        Seg last = r.get(r.size() - 1);
        r.add(walk(last.to, b, last.arrive, last.toName, ""));
        return r;
    }

    private static List<Seg> railPlan(boolean hsr, double[] a, double[] b, long t) {
        if (dist(a[0], a[1], b[0], b[1]) < 30000) return null;
        List<Stop> line = hsr ? THSR : TRA;
        Stop x = line.get(0), y = line.get(0);
        for (Stop s : line) {
            if (dist(a[0], a[1], s.lat, s.lng) < dist(a[0], a[1], x.lat, x.lng)) x = s;
            if (dist(b[0], b[1], s.lat, s.lng) < dist(b[0], b[1], y.lat, y.lng)) y = s;
        }
        if (x == y || dist(a[0], a[1], x.lat, x.lng) > 3000 || dist(b[0], b[1], y.lat, y.lng) > 3000) return null;
        Seg w1 = walk(a, new double[]{x.lat, x.lng}, t, "", x.zh);
        ZonedDateTime z = Instant.ofEpochSecond(w1.arrive).atZone(TPE);
        int sec = z.toLocalTime().toSecondOfDay();
        int ix = railIndex(line, x.id), iy = railIndex(line, y.id);
        for (Train tr : trainsBetween(hsr, x.id, y.id)) {
            int[] dep = tr.stops.get(tr.at(ix)), arr = tr.stops.get(tr.at(iy));
            if (dep[2] * 60 < sec) continue;
            List<Stop> via = new ArrayList<>();
            for (int n = tr.at(ix); n <= tr.at(iy); n++) via.add(line.get(tr.stops.get(n)[0]));
            long day0 = w1.arrive - sec;
            Seg s = transit(hsr ? "HIGH_SPEED_TRAIN" : "LONG_DISTANCE_TRAIN", hsr ? "高鐵" : tr.typeZh, hsr ? "台灣高鐵" : "台灣鐵路管理局",
                    line.get(tr.stops.get(tr.stops.size() - 1)[0]).zh, hsr ? "#F26722" : "#1C3F94", via,
                    day0 + dep[2] * 60L, day0 + arr[1] * 60L + (arr[1] < dep[2] ? 86400 : 0));
            List<Seg> r = new ArrayList<>();
            r.add(w1);
            r.add(s);
            r.add(walk(s.to, b, s.arrive, y.zh, ""));
            return r;
        }
        return null;
    }

    private static List<Seg> busPlan(double[] a, double[] b, long t) {
        for (BusRoute r : BUS)
            for (int dir = 0; dir < 2; dir++) {
                List<Stop> s = r.dir(dir);
                int x = nearest(s, a[0], a[1]), y = nearest(s, b[0], b[1]);
                if (x >= y || dist(a[0], a[1], s.get(x).lat, s.get(x).lng) > 800 || dist(b[0], b[1], s.get(y).lat, s.get(y).lng) > 800) continue;
                Seg w1 = walk(a, new double[]{s.get(x).lat, s.get(x).lng}, t, "", s.get(x).zh);
                int[] eta = busEta(r, dir, x, w1.arrive * 1000);
                if (eta[0] < 0) continue;
                int[] off = busOffsets(r, dir);
                long dep = w1.arrive + eta[0];
                Seg g = transit("BUS", r.name, r.operatorZh, s.get(s.size() - 1).zh, "#2E8B57", s.subList(x, y + 1), dep, dep + off[y] - off[x]);
                List<Seg> plan = new ArrayList<>();
                plan.add(w1);
                plan.add(g);
                plan.add(walk(g.to, b, g.arrive, g.toName, ""));
                return plan;
            }
        return null;
    }
}
