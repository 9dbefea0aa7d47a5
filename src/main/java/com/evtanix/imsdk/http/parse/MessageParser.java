/*
 * Builds a Message from the payload string under the "jsonStr" key and tags it with the self code
 * as its uid.
 */
package com.evtanix.imsdk.http.parse;

import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser extends BaseParser<Message> {
    public MessageParser(String selfCode) {
        super(selfCode);
    }

    public Message parse(JSONObject jsonObject) throws JSONException {
        // Any failure, such as a missing key or a payload that does not parse, returns null
        // instead of throwing, so callers must check for null.
        Message msg = null;
        try {
            String jsonStr = jsonObject.getString("jsonStr");
            msg = PayloadBuilder.toMessage(jsonStr);
            msg.setUid(mSelfCode);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return msg;
    }
}
