/*
 * Exposes native methods to React Native JavaScript under the module name returned by getName. The
 * working pair is saveDatatoApp and getDatafromApp, which share one store name and the key prefix
 * "sp_key_voice_assistant_" through SPUtils, so a value written under a key is read back by the
 * same key. Saving under the "configuration" key first passes its data through preOperation. Each
 * of these two methods settles its Promise exactly once.
 */
package com.evtanix.financial.assistant;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evtanix.financial.assistant.util.SPUtils;

public class DetailModule extends ReactContextBaseJavaModule {

    public static final String TAG ="VoiceAssistant";

    public DetailModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The returned string is the name JavaScript uses to reach these methods.
     */
    @Override
    public String getName() {
        return "HexinHost";
    }

    @ReactMethod
    public void sendCbas(String clickInfo) {
    }

    @ReactMethod
    public void sendHalfCbas(String clickInfo, String showInfo) {
    }

    @ReactMethod
    public void sendHalfJumpCbas(String jumpUrl, String showInfo, String targetUrl, String targetData,
                                 String inhibitExcute) {
    }

    @ReactMethod
    public void sendJumpCbas(String clickUrl, String targetUrl, String targetData, String inhibitExcute) {
    }

    @ReactMethod
    public void sendCbasWithTargId(String pageId, String clickInfo) {
    }

    @ReactMethod
    public void sendSpecialCbas(String clickType) {

    }

    @ReactMethod
    public void handleClient(String action, Promise promise){

    }

    // 半屏滑动 & 曝光
    @ReactMethod
    public void sendHalfCbasBySlide(String showType, String showInfo) {
    }

    // 全屏滑动
    @ReactMethod
    public void sendCbasBySlide(String clickInfo) {
    }

    @ReactMethod
    public void handleAppAction(String action, Promise promise) {
    }

    @ReactMethod
    public void collectBaseInfo(final Promise promise) {
    }


    @ReactMethod
    public void saveDatatoApp(String saveKey, String saveData, final Promise promise) {
        Log.d(TAG, "***saveDatatoApp_saveKey = " + "sp_key_voice_assistant_" + saveKey + ",saveData=" + saveData);
        // Rejects only when both key and data are empty; with one empty the call still stores,
        // e.g. key "a" with empty data stores "" under "sp_key_voice_assistant_a".
        if (TextUtils.isEmpty(saveData) && TextUtils.isEmpty(saveKey)) {
            promise.reject("err", "key or data is empty !");
        } else {
            // preOperation runs before the write, so the configuration handler sees the new data
            // before it is persisted.
            preOperation(saveKey, saveData);
            SPUtils.saveStringSPValue("sp_name_voice_assistant_info", "sp_key_voice_assistant_" + saveKey, saveData);
            promise.resolve("success");
        }
    }

    // 保存数据前，需要进行相关的判断
    private void preOperation(String saveKey, String saveData) {
        if ("configuration".equals(saveKey)) {
            handleShake(saveData);
        }
    }

    // 震动
    private void handleShake(String hapticShakhandImmediately) {
    }

    private boolean isVaild(String data) {
       return !TextUtils.isEmpty(data) && !"undefined".equals(data);
    }

    @ReactMethod
    public void getDatafromApp(String saveKey, final Promise promise) {
        if (TextUtils.isEmpty(saveKey)) {
            promise.reject("err", "data is empty !");
            return;
        }
        String saveData = SPUtils.getStringSPValue("sp_name_voice_assistant_info", "sp_key_voice_assistant_" + saveKey);
        Log.d(TAG, "***getDatafromApp_key = " + "sp_key_voice_assistant_" + saveKey + " ;saveData = " + saveData);
        // Only a null read counts as missing; a stored empty string resolves as "".
        if (saveData == null) {
            promise.reject("err", "data is empty !");
        } else {
            promise.resolve(saveData);
        }
    }

}
