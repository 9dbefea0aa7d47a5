/*
 * Each ReactMethod wraps its JS callback in a new OnShareFinishedListener, stores it in
 * FPShareManager's static slot, and then starts the share. Only the listener set last is held when
 * a result arrives. A missing activity answers the sharePic callback at once, without a share.
 */
package com.evtanix.financial.nativeModule;

import android.app.Activity;

import com.evtanix.financial.share.FPShareManager;
import com.evtanix.financial.share.OnShareFinishedListener;
import com.evtanix.financial.share.ShareResult;
import com.evtanix.financial.utils.AppExecutor;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * WeChat sharing for JS, over FPShareManager. Each method sets a listener before the share, and
 * the callback gets the ShareResult as {shareType, shareResultCode, shareResultMessage} (codes in
 * ShareResult). Shares that download a thumbnail or an image run on an IO thread.
 */
public class NativeShareManager extends ReactContextBaseJavaModule {

    public NativeShareManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches the module as NativeModules.NativeShareManager.
        return "NativeShareManager";
    }

    @ReactMethod
    public void shareUrl(int shareType, String url, String imgUrl, String title, String desc, Callback callback) {
        // The listener is set inside the task, so it is stored on the same thread just before the
        // share call.
        AppExecutor.postIOThread(() -> {
            FPShareManager.setOnShareFinishedListener(listener(callback));
            FPShareManager.shareUrl(shareType, url, imgUrl, title, desc);
        });
    }

    @ReactMethod
    public void shareText(int shareType, String text, Callback callback) {
        // Nothing is downloaded here, so this runs on the thread React Native calls the method on.
        FPShareManager.setOnShareFinishedListener(listener(callback));
        FPShareManager.shareText(shareType, text);
    }

    /**
     * @param pathType 1 local file, 2 base64 image, 3 image URL (downloaded first)
     */
    @ReactMethod
    public void sharePic(int shareType, String text, String path, int pathType, Callback callback) {
        // Read on the calling thread and captured, since the task runs later.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            // With no activity, no share is tried and the callback gets a ShareResult built with
            // 0.
            listener(callback).onShareFinished(new ShareResult(0));
            return;
        }
        AppExecutor.postIOThread(() -> {
            FPShareManager.setOnShareFinishedListener(listener(callback));
            FPShareManager.sharePic(activity, shareType, text, path, pathType);
        });
    }

    @ReactMethod
    public void shareMiniProgram(String webpageUrl, int miniprogramType, String userName, String path,
                                 String title, String description, String imageUrl, Callback callback) {
        AppExecutor.postIOThread(() -> {
            FPShareManager.setOnShareFinishedListener(listener(callback));
            FPShareManager.shareMiniProgram(webpageUrl, miniprogramType, userName, path, title,
                    description, imageUrl);
        });
    }

    /**
     * Each call builds a new listener; when the callback is null, the listener drops the result.
     */
    private static OnShareFinishedListener listener(Callback callback) {
        return result -> {
            if (callback == null) {
                return;
            }
            WritableMap map = Arguments.createMap();
            // Values come straight from the ShareResult fields; a null shareResultMessage reaches
            // JS as null.
            map.putInt("shareType", result.shareType);
            map.putInt("shareResultCode", result.shareResultCode);
            map.putString("shareResultMessage", result.shareResultMessage);
            callback.invoke(map);
        };
    }
}
