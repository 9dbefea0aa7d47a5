/*
 * Receives a raw message payload together with the destination it was addressed to.
 */
package com.evtanix.imsdk.msg.listener;

public interface OnPayloadListener {
    void onMessagePayload(String destination, byte[] payload);
}
