package com.evtanix.imsdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class GsonCommonUtil {
    private final static String ORDINARY_GSON="ordinary_gson";
    private static Map<String, Gson> mGsonMap = new HashMap<>();

    public static Gson getGson(){
        Gson mCurrentGson = mGsonMap.get(ORDINARY_GSON);
        if (null == mCurrentGson) {
            synchronized ((GsonCommonUtil.class)){
                mCurrentGson = new GsonBuilder().create();
                mGsonMap.put(ORDINARY_GSON,mCurrentGson);
            }
        }
        return mCurrentGson;
    }
}
