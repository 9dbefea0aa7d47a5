/*
 * Uploads one local file and reports either the returned string or an error to an
 * UploadFileCallback. The route is picked on each call from the configured SDK version. With no
 * version set, the older upload request is used and its raw response body is parsed as JSON for a
 * "url" field. Otherwise the business upload is used, and its payload must itself be a String. On
 * both routes, every result reaches the same onUploadSuccess/onError pair, and each call checks
 * that the callback is not null first.
 */
package com.evtanix.imsdk.http.module;

import android.content.Context;
import android.text.TextUtils;

import com.evtanix.imsdk.config.HXIMConfigure;
import com.evtanix.imsdk.http.HttpError;
import com.evtanix.imsdk.http.HttpFile;
import com.evtanix.imsdk.http.OnHttpListener;
import com.evtanix.imsdk.http.business.BusinessRequest;
import com.evtanix.imsdk.http.module.callback.BaseRequestCallback;
import com.evtanix.imsdk.http.module.callback.ModuleBusinessOnHttpListener;
import com.evtanix.imsdk.http.module.callback.UploadFileCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileUploadModule {
    
    //上传文件
    public static void uploadFile(Context context, String key, String filePath, final UploadFileCallback uploadFileCallback) {
        Map<String, HttpFile> httpFileMap = new HashMap<>();
        // The file is put under the form field name "data", and the caller's key is stored in the
        // HttpFile along with the path.
        httpFileMap.put("data", new HttpFile(key,filePath));
        // A null or empty SDK version picks the older upload route.
        if (TextUtils.isEmpty(HXIMConfigure.get().getSdkVersion())){
            uploadFileOld(context,httpFileMap,uploadFileCallback);
        }else{
            uploadFileNew(context,httpFileMap,uploadFileCallback);
        }
    }
    
    private static void uploadFileNew(Context context,Map<String, HttpFile> httpFileMap,final UploadFileCallback uploadFileCallback){
        BusinessRequest.uploadFiles(context, httpFileMap, new ModuleBusinessOnHttpListener(new BaseRequestCallback() {
            @Override
            public void onNetError(int errorCode, Exception e) {
                if (uploadFileCallback != null) {
                    uploadFileCallback.onError(errorCode, e);
                }
            }
    
            @Override
            public void onServerError(int errorCode, String errorMsg) {
                // Server errors are wrapped in a new Exception that carries the server message, so
                // network and server failures both come out through onError.
                if (uploadFileCallback != null) {
                    uploadFileCallback.onError(errorCode, new Exception(errorMsg));
                }
            }
        }) {
            
            @Override
            public void onPayloadSuccess(Object payload) {
                // Any payload that is not a String, including null, is reported as error code -1
                // with "data error!" instead of as a success.
                if (payload != null && payload instanceof String) {
                    if (uploadFileCallback != null) {
                        uploadFileCallback.onUploadSuccess((String) payload);
                    }
                } else {
                    if (uploadFileCallback != null) {
                        uploadFileCallback.onError(-1, new Exception("data error!"));
                    }
                }
            }
            
        });
    }
    private static void uploadFileOld(Context context,Map<String, HttpFile> httpFileMap,final UploadFileCallback uploadFileCallback){
        BusinessRequest.uploadFilesOld(context, httpFileMap, new OnHttpListener() {
            @Override
            public void success(byte[] responseBody, String requestUrl, String headerMsg) {
                try {
                    // A decoding failure, invalid JSON or a missing "url" field each throws here
                    // and goes to the catch, which reports code -1 with "data error!".
                    String bodyString = new String(responseBody, "utf-8");
                    String url = new JSONObject(bodyString).getString("url");
    
                    if (uploadFileCallback != null) {
                        uploadFileCallback.onUploadSuccess(url);
                    }
                } catch (Exception e) {
                    if (uploadFileCallback != null) {
                        uploadFileCallback.onError(-1, new Exception("data error!"));
                    }
                }
            }
            
            @Override
            public void error(HttpError error) {
                if (uploadFileCallback != null) {
                    // A null HttpError still produces a callback, using code -1 and an empty
                    // message.
                    uploadFileCallback.onError(error != null ? error.getErrorCode() : -1, new Exception(error != null ? error.getErrorMessage() : ""));
                }
            }
        });
    }
    
}
