/*
 * Sends one monitor report as a form-encoded POST through HttpURLConnection and turns every
 * outcome into a boolean, logging failures instead of throwing them.
 */
package com.evtanix.performancemonitor.utils;

import com.evtanix.performancemonitor.PMLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 监控信息上报
 */
public class HttpUtil {

    /**
     * Posts the body as a form to url; true when the server answers HTTP 200.
     */
    public static boolean postInfo(String body, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading each time out after 10 seconds; a timeout ends in the catch
            // and yields false.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Codes of 400 and above come with the error stream instead; either stream is closed
            // unread.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            // Only 200 counts as success: any other code the server returns gives false.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Throwable e) {
            PMLog.e("NETWORK", "post monitor info error", e);
            return false;
        } finally {
            // disconnect runs on every path, failures included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
