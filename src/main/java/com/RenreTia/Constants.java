/*
 * Supplies the addresses of the ride app's web, API, socket, RTC, location, Google, PTX and S3
 * hosts. Every getter except isProduction passes a short name and a built-in default to setting,
 * so a "ride."-prefixed system property can override any single host at run time.
 */
package com.RenreTia;

public class Constants {
    private static final String API_URL = "https://api.shuttleapp.example/v2_0/";
    private static final String RTC_URL = "https://meet.videocall.example/";
    private static final String WEB_URL = "https://www.shuttleapp.example/";
    private static final String SOCKET_URL = "https://rtc.shuttleapp.example/";
    /**
     * Unlike the other defaults, which are base addresses ending in "/", this is a complete
     * endpoint.
     */
    private static final String LOCATION_GET = "https://api-ts.shuttleapp.example/v2_0/location/get";
    private static final String GOOGLE_URL = "https://maps.googleapis.com/";
    private static final String PTX_URL = "https://ptx.transportdata.tw/MOTC/v2/";
    private static final String S3_URL = "https://s3.ap-northeast-1.amazonaws.com/";

    /**
     * Each host is a setting: the system property "ride.<name>" points it elsewhere (the stand-in
     * server on this machine, say); without it the value above holds.
     */
    private static String setting(String name, String value) {
        // A property such as ride.api replaces the default verbatim, so it should end in "/" as
        // the base defaults do.
        return System.getProperty("ride." + name, value);
    }

    /**
     * Fixed at true; no ride property affects it.
     */
    public static boolean isProduction() {
        return true;
    }

    public static String getWebsiteURL() {
        return setting("web", WEB_URL);
    }

    public static String getSocketURL() {
        return setting("socket", SOCKET_URL);
    }

    public static String getAPIBaseURL() {
        return setting("api", API_URL);
    }

    public static String getRTCServerURL() {
        return setting("rtc", RTC_URL);
    }

    public static String getLocationGetURL() {
        return setting("location", LOCATION_GET);
    }

    public static String getGoogleAPIURL() {
        return setting("google", GOOGLE_URL);
    }

    public static String getPTXURL() {
        return setting("ptx", PTX_URL);
    }

    public static String getS3URL() {
        return setting("s3", S3_URL);
    }
}
