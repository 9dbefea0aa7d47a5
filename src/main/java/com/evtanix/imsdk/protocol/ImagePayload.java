/*
 * Describes an image message of type "img": content text plus the image's address, size, pixel
 * dimensions and optional local file path. getExt turns these into the JSON ext object and then
 * merges the base class's extra pairs over it.
 */
package com.evtanix.imsdk.protocol;

import android.text.TextUtils;

import com.evtanix.imsdk.utils.HXIMLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePayload extends AbstractBaseMessageExtPayload {

    private String content = "";
    private String url = "";
    private long size = 0;
    private int width = 0;
    private int height = 0;
    private String fullImageUrl = "";
    private String localPath;

    public ImagePayload(String content,String url,long size,int width,int height,String localPath){
        super();
        this.content = content;
        this.url = url;
        this.size = size;
        this.width = width;
        this.height = height;
        this.localPath = localPath;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getMtype() {
        return "img";
    }

    @Override
    public JSONObject getExt() {
        JSONObject jObj = new JSONObject();
        try{
            if(url != null) {
                jObj.put("fileUrl", url);
            }else{
                HXIMLogger.get().debug(TAG+" ------->getExt:fileUrl is null>error!",null);
            }
            // The numeric fields are written unconditionally, unlike url and fullImageUrl, which
            // are logged and left out when null.
            jObj.put("size",size);
            jObj.put("width",width);
            jObj.put("height",height);

            if(fullImageUrl != null) {
                jObj.put("fullImageUrl", fullImageUrl);
            }else{
                HXIMLogger.get().debug(TAG+" ------->getExt:fullImageUrl is null>error!",null);
            }

            // Skipped for both null and "", so an empty path never reaches the JSON.
            if(!TextUtils.isEmpty(localPath)){
                jObj.put("localPath",localPath);
            }
            addExtDataToJsonObj(jObj);
        }catch(JSONException jsonException){
            // On failure, the object built so far is still returned rather than null.
            jsonException.printStackTrace();
        }
        return jObj;
    }

    public void setUrl(String url){
        this.url = url;
    }
}
