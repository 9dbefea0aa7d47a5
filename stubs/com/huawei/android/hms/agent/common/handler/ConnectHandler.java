/*
 * Stand-in for Huawei HMSAgent's connect callback (a phone vendor's push service, not served
 * here): 0 when connected.
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
