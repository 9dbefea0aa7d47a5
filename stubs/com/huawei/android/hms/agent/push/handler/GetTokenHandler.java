/*
 * Stand-in for Huawei HMSAgent's token request callback (a phone vendor's push service, not
 * served here): 0 when the request is taken; the token itself comes to the app's PushReceiver.
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
