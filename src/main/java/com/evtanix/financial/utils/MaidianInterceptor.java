/*
 * Watches successful responses from two tracking hosts and turns each request into a short record
 * for BuryPointMgr. For the event host it reads the request body as JSON and builds
 * "id=...;logmap=..."; for the page host it cuts the "id=" parameter out of the url. Each record
 * is handed over through GlobalHandler, so addItemData runs on the main looper, not on the network
 * thread. The response itself is always returned unchanged.
 */
package com.evtanix.financial.utils;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors successful tracking requests into BuryPointMgr.
 */
public class MaidianInterceptor implements Interceptor{

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String host = request.url().host();
        if (200 == response.code()){
            // Only a 200 reply counts; other codes and hosts pass through with nothing recorded.
            if ("event-stat.example".equals(host)) {
                Request copy = request.newBuilder().build();
                Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                // Every "content=" in the body is removed before parsing, e.g.
                // content={"event_identifier":"e1","logmap":"m"} gives "id=e1;logmap=m".
                String bodyJson = buffer.readUtf8().replace("content=", "");
                try {
                    JSONObject jsonObject = new JSONObject(bodyJson);
                    String event_identifier = jsonObject.optString("event_identifier");
                    String logmap = jsonObject.optString("logmap");
                    StringBuilder backUp = new StringBuilder();
                    backUp.append("id=");
                    backUp.append(event_identifier);
                    // An empty or absent logmap leaves just "id=e1".
                    if (!TextUtils.isEmpty(logmap)){
                        backUp.append(";logmap=");
                        backUp.append(logmap);
                    }
                    String content = backUp.toString();
                    GlobalHandler.post(() -> BuryPointMgr.getInstance().addItemData(0, content));
                } catch (JSONException e) {
                    // A body that is not valid JSON is logged and skipped; the response still goes
                    // back.
                    e.printStackTrace();
                }
            }else if ("page-stat.example".equals(host)){
                String url = request.url().toString();
                // "&id=" is tried first so a parameter merely ending in "id" is not matched;
                // "?id=" covers id as the first parameter.
                int index = url.indexOf("&id=");
                if (index == -1)
                    index = url.indexOf("?id=");
                if (index != -1){
                    // take "id=..." up to the next parameter or the end of the url
                    int endIndex = url.indexOf("&",index + 3);
                    if (endIndex == -1)
                        endIndex = url.length();
                    // index points at the separator, so +1 keeps "id=...": for "...?a=1&id=42&b=2"
                    // this yields "id=42".
                    String itemId = url.substring(index + 1, endIndex);
                    GlobalHandler.post(() -> BuryPointMgr.getInstance().addItemData(0, itemId));
                }
            }
        }
        return response;
    }
}
