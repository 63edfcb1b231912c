package com.RenreTia;

public class Constants {
    /**
     * Base URL ends with a slash, so relative paths are appended without a leading one.
     */
    private static final String API_URL = "https://api.shuttleapp.example/v2_0/";
    private static final String RTC_URL = "https://meet.videocall.example/";
    private static final String WEB_URL = "https://www.shuttleapp.example/";
    private static final String SOCKET_URL = "https://rtc.shuttleapp.example/";
    /**
     * Unlike API_URL, this is a full endpoint on a separate host, not a base URL, so callers use
     * it as is without appending a path.
     */
    private static final String LOCATION_GET = "https://api-ts.shuttleapp.example/v2_0/location/get";

    /**
     * Fixed to true; the URLs above do not depend on it.
     */
    public static boolean isProduction() {
        return true;
    }

    public static String getWebsiteURL() {
        return WEB_URL;
    }

    public static String getSocketURL() {
        return SOCKET_URL;
    }

    public static String getAPIBaseURL() {
        return API_URL;
    }

    public static String getRTCServerURL() {
        return RTC_URL;
    }

    public static String getLocationGetURL() {
        return LOCATION_GET;
    }
}
