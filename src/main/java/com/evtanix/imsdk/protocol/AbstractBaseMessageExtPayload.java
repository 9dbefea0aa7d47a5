/*
 * Base for message payloads that lets callers attach extra key/value pairs, which subclasses merge
 * into the JSON they return from getExt.
 */
package com.evtanix.imsdk.protocol;

import com.evtanix.imsdk.protocol.message.MessagePayload;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class AbstractBaseMessageExtPayload implements MessagePayload {

    protected String TAG = "";

    public AbstractBaseMessageExtPayload(){
        super();
        // Taken from the runtime class, so log lines name the concrete subclass, such as
        // ImagePayload.
        TAG = getClass().getSimpleName();
    }

    private Map<String,Object> extPairs;

    public void setExtPairs(Map<String, Object> extPairs) {
        this.extPairs = extPairs;
    }

    protected void addExtDataToJsonObj(JSONObject obj)throws JSONException{
        if(obj == null){
            return;
        }
        if(extPairs == null || extPairs.size() == 0){
            return ;
        }

        for(Map.Entry<String,Object> entry:extPairs.entrySet()){
            if(entry.getValue() != null){
                // put replaces an existing key, and subclasses call this last, so a pair
                // "width"=10 overrides ImagePayload's own width.
                obj.put(entry.getKey(),entry.getValue());
            }else{
                HXIMLogger.get().debug(TAG+" ------->addExtDataToJsonObj:"+entry.getKey()+" is null>error!",null);
            }
        }

    }
}
