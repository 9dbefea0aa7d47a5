package com.evtanix.imsdk.http.business;

import com.evtanix.imsdk.http.HttpError;
import com.evtanix.imsdk.http.OnHttpListener;
import com.evtanix.imsdk.http.module.LoginModule;
import com.evtanix.imsdk.utils.HXIMLogger;

import org.json.JSONObject;

/**
 * 业务请求返回结果
 */

public abstract class BusinessOnHttpListener implements OnHttpListener {

    /**
     * 请求成功
     *
     * @param responseBody
     */
    @Override
    public void success(byte[] responseBody, String url, String headerMsg) {
        // Stays -1 if the body cannot be read or has no "code", so parse failures reach
        // onServerError with -1.
        int code = -1;
        try {
            String rsp = new String(responseBody, "utf-8");
            JSONObject jsonObject = new JSONObject(rsp);
            code = jsonObject.getInt("code");

            boolean isDebug = HXIMLogger.get().isDebug();
            if (isDebug) {
                HXIMLogger.get().debug("HttpBusinessUtil ------->success:"
                        + "back code="+code+" msg="+jsonObject.toString(), null);
            }
            // On a non-zero code the payload is never read. onServerError runs before the 401
            // token refresh is triggered; an exception it throws is printed here, so it is neither
            // reported to it a second time nor skips the refresh.
            if (0 != code) { //code not 0(error)
                String msg = "";
                // A missing "msg" is passed on as an empty string.
                if (jsonObject.has("msg")) {
                    msg = jsonObject.getString("msg");
                }

                try {
                    onServerError(code, msg);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (401 == code) {//token 过期则重新要token
                    LoginModule.callTokenError();
                }
                return;
            }
            // With code 0 a missing "payload" throws, so onServerError is called with code 0.
            onPayloadSuccess(jsonObject.get("payload"));

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown inside onPayloadSuccess or the token error callback also end up
            // here.
            onServerError(code, e.getMessage());
        }
    }

    /**
     * 请求网络出错
     */
    @Override
    public void error(HttpError error) {
        // Transport failures reach only onNetError; success is not called for them.
        onNetError(error);
    }

    /**
     * code=0 时 请求成功，同时返回了payload内容
     *
     * @param payload
     */
    public abstract void onPayloadSuccess(Object payload);

    /**
     * code 非0
     */
    public abstract void onServerError(int code, String msg);

    /**
     * 网络出错
     */
    public abstract void onNetError(HttpError error);

}
