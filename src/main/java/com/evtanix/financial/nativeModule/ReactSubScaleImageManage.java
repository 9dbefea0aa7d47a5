package com.evtanix.financial.nativeModule;

import android.text.TextUtils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evtanix.financial.utils.AppExecutor;
import com.evtanix.financial.utils.Download;
import com.evtanix.financial.utils.HashUtils;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;

/**
 * A zoomable view for large images ("ReactSubScaleImage"): pinch and double tap zoom, and the
 * image is decoded in tiles, so long pictures keep their detail.
 */
public class ReactSubScaleImageManage extends SimpleViewManager<SubsamplingScaleImageView> {

    @Override
    public String getName() {
        return "ReactSubScaleImage";
    }

    @Override
    protected SubsamplingScaleImageView createViewInstance(ThemedReactContext reactContext) {
        return new SubsamplingScaleImageView(reactContext);
    }

    /**
     * A local path or file/content URI is shown at once; an http(s) URL is first downloaded on an
     * IO thread into the cache dir (named by the URL's md5, so it is fetched once).
     */
    @ReactProp(name = "src")
    public void setSrc(final SubsamplingScaleImageView view, String src) {
        if (TextUtils.isEmpty(src)) {
            return;
        }
        if (!src.startsWith("http")) {
            view.setImage(ImageSource.uri(src));
            return;
        }
        File file = new File(view.getContext().getCacheDir(), HashUtils.md5(src));
        AppExecutor.postIOThread(() -> {
            Download download = new Download(view.getContext(), src, file.getPath());
            download.setDownloadListener(new Download.SimpleDownloadListener() {
                @Override
                public void onSuccess(String path) {
                    view.post(() -> view.setImage(ImageSource.uri(path)));
                }
            });
            download.start();
        });
    }

    @Override
    public void onDropViewInstance(SubsamplingScaleImageView view) {
        super.onDropViewInstance(view);
        view.recycle();
    }
}
