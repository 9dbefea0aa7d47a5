/*
 * Turns push-service requests into JSON text bodies for ConnectionManager. Each builder first
 * checks its required fields and returns null when one is missing, and also returns null if
 * org.json throws, so callers treat null as nothing to send. Optional TAGS and EXTR values are
 * written as empty strings rather than left out.
 */
package com.evtanix.android.common.net;

import android.text.TextUtils;

import com.evtanix.android.pushservice.Client;
import com.evtanix.android.pushservice.util.PushUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建请求体
 */
public class RequestTextBuilder {

    /***
     * 认证请求
     *
     * @param devId
     * @param cert
     * @param sdkVersion
     * @param extraInfo
     * @return
     */
    public static String buildAuthRequestText(String devId, String cert, String sdkVersion, String extraInfo) {
        // devId, cert and sdkVersion are required; extraInfo may be null and then becomes an empty
        // EXTR value.
        if (PushUtils.isNullObject(devId)
                || PushUtils.isNullObject(cert)
                || PushUtils.isNullObject(sdkVersion)) {
            return null;
        }

        String retValue = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DEVID", devId);
            jsonObject.put("CERT", cert);
            jsonObject.put("SDKV", sdkVersion);
            jsonObject.put("EXTR", extraInfo == null ? "" : extraInfo);
            retValue = jsonObject.toString();
        } catch (JSONException e) {
        }
        return retValue;
    }

    /***
     * 绑定请求
     *
     * @param client
     * @return
     */
    public static String buildBindRequestText(Client client) {
        // TextUtils.isEmpty rejects both null and empty appId or uid. cert is not checked, and
        // because JSONObject.put with a null value stores nothing, a null cert leaves out the CERT
        // key.
        if (PushUtils.isNullObject(client) || TextUtils.isEmpty(client.getAppId()) || TextUtils.isEmpty(client.getUid())) {
            return null;
        }
        String retValue = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("CERT", client.getCert());
            jsonObject.put("APPID", client.getAppId());
            jsonObject.put("UID", client.getUid());
            jsonObject.put("TAGS", client.getTags() == null ? "" : client.getTags());
            jsonObject.put("EXTR", client.getExtra() == null ? "" : client.getExtra());
            retValue = jsonObject.toString();
        } catch (JSONException e) {
        }
        return retValue;
    }

    /***
     * 绑定所有请求
     *
     * @param clientManager
     * @return
     */
    public static String buildBindAllRequestText(ClientManager clientManager) {
        String retValue = null;

        try {
            JSONArray jsonArray = new JSONArray();
            // Neither clientManager nor its list is checked here; sendBindAllAppRequest checks
            // both before calling. Clients missing an appId or uid are skipped, so the result can
            // be an empty array "[]".
            for (Client client : clientManager.getClients()) {
                if (PushUtils.isNullObject(client.getAppId()) || PushUtils.isNullObject(client.getUid())) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("CERT", client.getCert());
                jsonObject.put("APPID", client.getAppId());
                jsonObject.put("UID", client.getUid());
                jsonObject.put("TAGS", client.getTags() == null ? "" : client.getTags());
                jsonObject.put("EXTR", client.getExtra() == null ? "" : client.getExtra());
                jsonArray.put(jsonObject);
            }
            // All bindings go into one array, so many clients are bound by a single request.
            retValue = jsonArray.toString();
        } catch (JSONException e) {
        }
        return retValue;
    }

    /**
     * <b>描述：</b> 解绑某个appId的app信息
     * <p/>
     *
     * @param appId
     * @return
     */
    public static String buildUNBindRequestText(String appId) {

        // Only APPID is sent; the caller's value is required.
        if (PushUtils.isNullObject(appId)) {
            return null;
        }
        String retValue = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APPID", appId);
            retValue = jsonObject.toString();
        } catch (JSONException e) {
        }
        return retValue;
    }

    /**
     * <b>描述：</b> 添加标签
     * <p/>
     *
     * @param appId
     * @param tags
     * @return
     */
    public static String buildAddTagRequestText(String appId, String tags) {
        if (PushUtils.isNullObject(appId) || PushUtils.isNullObject(tags)) {
            return null;
        }
        String retValue = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APPID", appId);
            jsonObject.put("TAGS", tags);
            retValue = jsonObject.toString();
        } catch (JSONException e) {
        }
        return retValue;
    }

    /**
     * Same shape and rules as buildAddTagRequestText: APPID and TAGS, both required.
     */
    public static String buildDelTagRequestText(String appId, String tags) {
        if (PushUtils.isNullObject(appId) || PushUtils.isNullObject(tags)) {
            return null;
        }
        String retValue = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APPID", appId);
            jsonObject.put("TAGS", tags);
            retValue = jsonObject.toString();
        } catch (JSONException e) {
        }
        return retValue;
    }

    /**
     * 反馈信息
     *
     * @param appId
     * @param pushId
     * @param uid
     * @param status
     * @return
     */
    public static String buildFeedBackRequestText(String appId, String pushId, String uid, String status) {
        // uid is not checked, and a null uid leaves out the UID key because JSONObject.put with
        // null stores nothing. status is sent under the TYPE key.
        if (PushUtils.isNullObject(appId) || PushUtils.isNullObject(pushId) || PushUtils.isNullObject(status)) {
            return null;
        }
        String retValue = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("APPID", appId);
            jsonObject.put("PUSHID", pushId);
            jsonObject.put("TYPE", status);
            jsonObject.put("UID", uid);
            retValue = jsonObject.toString();
        } catch (JSONException e) {
        }
        return retValue;
    }




}
