/*
 * Gives React Native a native module that measures a remote image. getUrlImageSize loads the URL
 * with Glide and passes the decoded image's width and height to the success callback. If the load
 * fails, it calls the failure callback with no arguments. The request is built on the current
 * activity's UI thread and cached on disk, so a later load of the same URL can come from cache.
 */
package com.valradex.mobile;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNCommonViewsModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    /**
     * One fully transparent drawable (ARGB 0), shared by every request as its placeholder.
     */
    private static Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(0);

    public RNCommonViewsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module in NativeModules.
        return "RNCommonViews";
    }

    @ReactMethod
    public void getUrlImageSize(String url, Callback succ, Callback fail) {
        // Without a current activity the call fails at once.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            if (fail != null) {
                fail.invoke();
            }
            return;
        }
        // Both handlers return false, so Glide still does its default handling after the result is
        // reported.
        RequestListener listener = new RequestListener<GlideUrl, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                if (fail != null) {
                    fail.invoke();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (succ != null) {
                    // Reports the drawable's intrinsic width and height, in pixels.
                    succ.invoke(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
                }
                return false;
            }
        };
        // The Glide request is built and preloaded on the UI thread, where Glide starts its
        // requests.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final GlideUrl glideUrl = new GlideUrl(url);
                // The application context ties the request to the app's lifetime rather than the
                // activity's. DiskCacheStrategy.ALL keeps both the source and the decoded result
                // on disk.
                Glide
                        .with(activity.getApplicationContext())
                        .load(glideUrl)
                        .listener(listener)
                        .placeholder(TRANSPARENT_DRAWABLE)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .preload();
            }
        });
    }
}
