/*
 * Wraps the main HTTP layer for business calls. Each method builds the common parameters with
 * BaseRequest, optionally adds auth headers, and hands the request to MainHttpUtil along with the
 * caller's listener. The pre-login JSON post uses the no-login parameter set and sends no headers.
 * The post-login JSON post uses the logged-in set and adds language and bearer-token headers
 * through addTokenToHeader. The file upload sends the token headers plus the no-login parameters
 * as metadata, while the old upload passes only the path and the files. Results are reported
 * through the OnHttpListener passed in.
 */
package com.evtanix.imsdk.http.business;

import android.content.Context;

import com.evtanix.imsdk.cache.ImMemoryManager;
import com.evtanix.imsdk.http.HttpFile;
import com.evtanix.imsdk.http.OnHttpListener;
import com.evtanix.imsdk.http.mainweb.MainHttpUtil;
import com.evtanix.imsdk.msg.pojo.UserInfo;
import com.evtanix.imsdk.utils.AppInfoUtils;
import com.evtanix.imsdk.utils.GsonCommonUtil;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务请求网络封装
 */

public class BusinessHttpUtil {

    /**
     * 登录之前 post json参数 请求
     * @param context 上下文
     * @param path  请求uri
     * @param paramMap post参数
     * @param httpListener 访问返回
     */
    public static void postRequestByJsonParamBeforeLogin(Context context,
                                                         String path,
                                                         Map<String, String> paramMap,
                                                         OnHttpListener httpListener) {
        // A null map is replaced so the common fields can still be added and a JSON object, not
        // the literal null, is posted.
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        BaseRequest.addBasicParamNoLogin(context, paramMap);
        // The whole map, including any operator id and name, is serialized to JSON and logged at
        // debug level before sending.
        String paramJson = GsonCommonUtil.getGson().toJson(paramMap);
        HXIMLogger.get().debug("HttpBusinessUtil postRequestByJsonParamBeforeLogin:path="+path+" param="+paramJson,null);
        // A null header map is passed, since there is no token before login.
        MainHttpUtil.postRequestByJsonParam(path, paramJson, null, httpListener);
    }


    /**
     * 登录后 post json参数 请求，请求头带token
     * 此方法必须在登录后才可以使用
     * @param context 上下文
     * @param path  请求uri
     * @param paramMap post参数
     * @param httpListener 访问返回
     */
    public static void postRequestByJsonParamAfterLogin(Context context,
                                         String path,
                                          Map<String, Object> paramMap,
                                         OnHttpListener httpListener) {
        // Same null handling as the pre-login post, so a null map sends only the common fields.
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        // Uses addBasicParam, whose map takes Object values and which leaves out empty user
        // fields.
        BaseRequest.addBasicParam(context, paramMap);
        String paramJson = GsonCommonUtil.getGson().toJson(paramMap);
        HXIMLogger.get().debug("HttpBusinessUtil postRequestByJsonParamAfterLogin:path="+path+" param="+paramJson,null);
        // If no user is cached, addTokenToHeader adds nothing and the request goes out with an
        // empty header map.
        Map<String, String> headerMap = new HashMap<>();
        addTokenToHeader(context, headerMap);
        MainHttpUtil.postRequestByJsonParam(path, paramJson, headerMap, httpListener);
    }

    /**
     * 业务层上传文件（登录后）
     * 此方法必须在登录后使用
     * @param context 上下文
     * @param path  请求uri
     * @param paramMap post参数
     * @param httpListener 访问返回
     */
    public static void uploadFile(Context context,
                                  String path,
                                  Map<String, HttpFile> paramMap,
                                  OnHttpListener httpListener) {
        Map<String, String> headerMap = new HashMap<>();
        addTokenToHeader(context, headerMap);
        Map<String, String> metaData = new HashMap<>();
        // Metadata uses the no-login variant because it needs String values; it still carries
        // operator fields when a user is cached.
        BaseRequest.addBasicParamNoLogin(context, metaData);
        MainHttpUtil.postFileRequest(path, headerMap, metaData, paramMap, httpListener);
    }


    /**
     * 请求老的上传文件接口
     */
    public static void uploadFileOld(Context context,
                                  String path,
                                  Map<String, HttpFile> paramMap,
                                  OnHttpListener httpListener) {
        // Headers and metadata are both null, so this upload carries no token and none of the
        // common parameters.
        MainHttpUtil.postFileRequestOld(path, null, null, paramMap, httpListener);
    }

    /**
     * Adds nothing when no user is cached; otherwise sets Accept-Language to the phone language
     * and Authorization to "Bearer " followed by the cached token.
     */
    private static void addTokenToHeader(Context context, Map<String, String> headerMap) {
        UserInfo userInfo = ImMemoryManager.getInstance().getUserInfo(context);
        if (userInfo == null) {
            HXIMLogger.get().debug("HttpBusinessUtil addTokenToHeader:userInfo is null>error!", null);
            return;
        }
        headerMap.put("Accept-Language", AppInfoUtils.getPhoneLanguage(context));
        headerMap.put("Authorization", "Bearer " + userInfo.getToken());
    }

}
