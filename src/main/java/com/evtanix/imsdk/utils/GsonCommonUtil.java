/*
 * Lazily creates one default Gson and caches it in a concurrent map under a fixed key, so all
 * threads share the same instance.
 */
package com.evtanix.imsdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GsonCommonUtil {
    private final static String ORDINARY_GSON="ordinary_gson";
    private static Map<String, Gson> mGsonMap = new ConcurrentHashMap<>();

    public static Gson getGson(){
        Gson mCurrentGson = mGsonMap.get(ORDINARY_GSON);
        if (null == mCurrentGson) {
            // The second lookup inside the lock keeps two threads that race on the first call from
            // creating two instances.
            synchronized ((GsonCommonUtil.class)){
                mCurrentGson = mGsonMap.get(ORDINARY_GSON);
                if (null == mCurrentGson) {
                    mCurrentGson = new GsonBuilder().create();
                    mGsonMap.put(ORDINARY_GSON,mCurrentGson);
                }
            }
        }
        return mCurrentGson;
    }
}
