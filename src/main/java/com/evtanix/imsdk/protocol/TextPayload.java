/*
 * Describes a plain text message of type "txt" whose ext JSON carries a sensitivity flag plus any
 * extra pairs from the base class.
 */
package com.evtanix.imsdk.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class TextPayload extends AbstractBaseMessageExtPayload {

    private String content = "";
    private boolean isSensitive = false;

    public TextPayload(String content,boolean isSensitive){
        super();
        this.content = content;
        this.isSensitive = isSensitive;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getMtype() {
        return "txt";
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    @Override
    public JSONObject getExt() {
        JSONObject jObj = new JSONObject();
        try {
            // Sent as the text "1" or "0" rather than a JSON boolean; for example, new
            // TextPayload("hi", true) yields {"isSensitive":"1"} when no extra pairs are set.
            jObj.put("isSensitive", isSensitive() ? "1" : "0");
            addExtDataToJsonObj(jObj);
        }catch(JSONException jsonException){
            jsonException.printStackTrace();
        }
        return jObj;
    }

}
