/*
 * Builds request URLs for the main web server and passes them to HttpHandler. JSON posts go to the
 * configured SDK web server URL and file posts to the configured upload URL. The old file post
 * takes a complete URL exactly as the caller gives it.
 */
package com.evtanix.imsdk.http.mainweb;

import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.HttpFile;
import com.evtanix.imsdk.http.HttpHandler;
import com.evtanix.imsdk.http.OnHttpListener;

import java.util.Map;

public class MainHttpUtil {

    public static void postRequestByJsonParam(String urlSuffix, String jsonParam, Map<String, String> headers, OnHttpListener listener){
        // The host is read from HXIMConfigure on every call, so a change to the configured server
        // URL applies to the next request.
        String urlString = getUrlString(urlSuffix);
        HttpHandler.postWithBodyFormat(urlString,jsonParam,null, headers, listener);
    }

    public static void postFileRequest(String urlSuffix, Map<String, String> headers, Map<String, String> postParams, Map<String, HttpFile> files, OnHttpListener listener){
        String urlString = getFileUploadUrlString(urlSuffix);
        HttpHandler.post(urlString,headers,postParams,files, listener);
    }

    /**
     * Unlike postFileRequest, no upload host is put in front of the URL, so the caller must pass
     * the full address.
     */
    public static void postFileRequestOld(String url, Map<String, String> headers, Map<String, String> postParams, Map<String, HttpFile> files, OnHttpListener listener){
        HttpHandler.post(url,headers,postParams,files, listener);
    }

    private static  String getUrlString(String urlSuffix){
        return getUrlStringWithHost(HXIMConfigure.get().getSdkWebServerUrl(),urlSuffix);
    }

    private static  String getFileUploadUrlString(String urlSuffix){
        return getUrlStringWithHost(HXIMConfigure.get().getUploadUrl(),urlSuffix);
    }

    /**
     * The two strings are simply joined, with no separator added. A host ending without "/" needs
     * a suffix that starts with "/", and a null value becomes the text "null".
     */
    private static  String getUrlStringWithHost(String host, String urlSuffix){
        return host + urlSuffix;
    }


}
