/*
 * Logs and records three kinds of request trouble through FLog and CommonUtils.recordErrorMessage,
 * while passing every request and response through unchanged. A method missing from
 * NetworkingModule.supportMethods is reported before the call is sent, a 405 reply after it, and a
 * JSON POST body that begins with "POST" last. Each report carries the method and url, or the url
 * alone for the body check.
 */
package com.evtanix.financial.utils;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.evtanix.financial.nativeModule.NetworkingModule;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Reports unsupported methods, 405 responses and malformed json post bodies.
 */
public class NetworkErrorReportInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        String method = request.method();
        // supportMethods is compared in lower case, so "GET" and "get" are treated alike.
        if (!NetworkingModule.supportMethods.contains(method.toLowerCase())){
            String methodNotSupport = String.format("method:%s; url:%s", method, url);
            FLog.d("NetworkError", methodNotSupport);
            CommonUtils.recordErrorMessage(new NetworkErrorException(methodNotSupport));
        }
        // Reported methods are still sent; the check only records them.
        Response response = chain.proceed(request);
        if (response.code() == 405){
            String noPermissionErrorMsg = String.format("method:%s; url:%s", method, url);
            FLog.d("NetworkError", noPermissionErrorMsg);

            CommonUtils.recordErrorMessage(new NetworkErrorException(noPermissionErrorMsg));
        }
        String contentTypeRequest = request.header("Content-Type");
        // Only POSTs whose Content-Type mentions application/json are inspected; a missing header
        // skips the check.
        if ("post".equalsIgnoreCase(method)
                && !TextUtils.isEmpty(contentTypeRequest)
                && contentTypeRequest.contains("application/json")){
            Request newRequest = request.newBuilder().build();
            Buffer buffer = new Buffer();
            // The body is written again into a local buffer, after the call, just to read it as
            // UTF-8 text.
            newRequest.body().writeTo(buffer);
            String bodyJson = buffer.readUtf8();
            // A JSON body is expected to start with "{" or "[", so one starting with "POST" is
            // recorded as malformed.
            if (bodyJson.startsWith("POST")){
                String errorMsg = "post data json format error; url: " + url;
                FLog.d("NetworkError", errorMsg);

                CommonUtils.recordErrorMessage(new NetworkErrorException(errorMsg));
            }
        }
        return response;
    }
}
