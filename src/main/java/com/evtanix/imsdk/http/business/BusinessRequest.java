/*
 * Maps each SDK server operation to its fixed path and to the matching BusinessHttpUtil method.
 * Login token and timestamp requests go through the pre-login post. Offline messages and push
 * token registration go through the post-login post with a bearer token. File uploads use either
 * the token-carrying upload or the old upload at a configured URL. getOfflineMsg builds its
 * parameters from the sequence stored locally for the current user.
 */
package com.evtanix.imsdk.http.business;

import android.content.Context;
import android.text.TextUtils;

import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.cache.ImUserLocalCache;
import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.HttpFile;
import com.evtanix.imsdk.http.OnHttpListener;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务请求
 */

public class BusinessRequest {


    public static void getLoginToken(Context context,
                                     Map<String, String> paramMap,
                                     OnHttpListener httpListener) {
        // The caller's map is posted with the common no-login fields added; a null map sends only
        // those fields.
        String path = "/hxim-service/sdk/auth/login";
        BusinessHttpUtil.postRequestByJsonParamBeforeLogin(context, path, paramMap, httpListener);
    }

    public static void getTimeStamp(Context context, OnHttpListener httpListener) {
        String path = "/hxim-service/sdk/getTimestamp";
        // Sends no parameters of its own, so the body holds only the common fields.
        BusinessHttpUtil.postRequestByJsonParamBeforeLogin(context, path, null, httpListener);
    }
    /**
     *  获取离线消息
     *  传入本地存储的sequenceTime、sequenceKey，获取这一时间点后的离线消息
     */
    public static void getOfflineMsg(Context context, OnHttpListener httpListener) {
        String path = "/hxim-service/sdk/offline-message/getData";

        String selfCode = ImMemoryManager.getInstance().getSelfCode();
        // Without a self code there is no key for the local sequence, so nothing is sent and the
        // listener is never called.
        if (TextUtils.isEmpty(selfCode)) {
            HXIMLogger.get().error("BusinessRequest requestOfflineMsg:self is null>error!", null);
            return;
        }
        // Sequence and time are read per user from local storage and sent as strings, so a
        // sequence of 12 goes out as "12".
        int sequence = ImUserLocalCache.getSequence(context, selfCode);
        long sequenceTime = ImUserLocalCache.getSequenceTime(context, selfCode);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("sequenceTime", sequenceTime + "");
        paramMap.put("sequenceKey", sequence + "");
        paramMap.put("code", selfCode);
        BusinessHttpUtil.postRequestByJsonParamAfterLogin(context, path, paramMap, httpListener);
    }

    /**
     * 业务层上传文件
     * /hxim-service/sdk/file/singleUpload
     * @param context      上下文
     * @param paramMap     上传的文件
     * @param httpListener 上传回调
     */
    public static void uploadFiles(Context context, Map<String, HttpFile> paramMap,
                                   OnHttpListener httpListener) {
        String path = "/hxim-service/sdk/file/singleUpload";
        // Uses a fixed service path, unlike the old upload below.
        BusinessHttpUtil.uploadFile(context, path, paramMap, httpListener);
    }
    /**
     *  请求老的文件上传接口
     */
    public static void uploadFilesOld(Context context, Map<String, HttpFile> paramMap,
                                      OnHttpListener httpListener) {
        // The old upload takes its URL from configuration instead of a fixed service path.
        String uploadUrl = HXIMConfigure.get().getUploadUrl();
        BusinessHttpUtil.uploadFileOld(context, uploadUrl, paramMap, httpListener);
    }


    /**
     * 上传设备pushToken到IM服务器
     */
    public static void registerPushToken(Context context,
                                                     Map<String, Object> paramMap,
                                                     OnHttpListener httpListener) {
        String path = "/hxim-service/sdk/user/device-token/upload";
        // Common fields are put into the caller's own map, so a non-null map passed here is
        // changed in place.
        BusinessHttpUtil.postRequestByJsonParamAfterLogin(context, path, paramMap, httpListener);
    }
}
