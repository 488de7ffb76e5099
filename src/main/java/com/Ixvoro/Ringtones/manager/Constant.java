package com.Ixvoro.Ringtones.manager;

import java.util.Locale;

public class Constant {

    /**
     * The backend's base URL. It points at this machine; the start command and the tests set it to
     * the port of the stub server they start, through setBaseUrl.
     */
    public static String BASE_URL = "http://127.0.0.1:8080/";
    public static String image_url = BASE_URL + "images/";

    public static final String admob_banner_ad_id = "ca-app-pub-0000000000000000/0000000000";
    public static final String admob_interstital_ad_id = "ca-app-pub-0000000000000000/0000000000";
    public static final String admob_native_ad_id = "ca-app-pub-0000000000000000/0000000000";
    public static final String admob_reward_ad_id = "ca-app-pub-0000000000000000/0000000000";

    public static final String appFolderName = "RingtonesWallpapers";
    public static final String ringtoneFolderName = "Ringtones";
    public static final String wallpaperFolderName = "Wallpapers";
    public static final String makerFolderName = "Maker";

    public static void setBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
        image_url = baseUrl + "images/";
    }

    /**
     * Download counts for display: 950 stays "950", 1200 gives "1.2K", 3400000 gives "3.4M".
     */
    public static String format(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format(Locale.US, "%.1f%c", count / Math.pow(1000, exp), "KMGTPE".charAt(exp - 1));
    }
}
