package com.evtanix.imsdk.protocol.message;

import org.json.JSONObject;

public interface MessagePayload {
    /**
     * message type
     */
    String getMtype();

    /**
     * extend json
     */
    JSONObject getExt();

    /**
     * message data
     */
    String getContent();

}
