package org.apache.spark.launcher.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    private static final int TIMEOUT_MS = 2000;

    /**
     * True when a request to the URL gets any answer within the timeout, false on any failure.
     */
    public static boolean isReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
