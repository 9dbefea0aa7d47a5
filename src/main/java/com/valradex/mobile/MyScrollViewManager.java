/*
 * Overrides the contentOffset prop of React Native's vertical scroll view so that the offset is
 * converted from density-independent pixels to pixels and scrolled to 200 ms later.
 */
package com.valradex.mobile;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactScrollView;
import com.facebook.react.views.scroll.ReactScrollViewManager;

public class MyScrollViewManager  extends ReactScrollViewManager{

    public static final String TAG = "MyScrollViewManager";
    public MyScrollViewManager() {
    }

    public MyScrollViewManager(FpsListener fpsListener) {
        super(fpsListener);
    }

    @ReactProp(name = "contentOffset")
    public void setContentOffset(final ReactScrollView view, ReadableMap offset) {
        // A removed (null) offset leaves the view where it is.
        if (offset == null) {
            return;
        }
        // Rounded after conversion: 7.4 dp at density 3 is 22.2 px, which becomes 22.
        int x = Math.round(PixelUtil.toPixelFromDIP(offset.getDouble("x")));
        int y = Math.round(PixelUtil.toPixelFromDIP(offset.getDouble("y")));

        final int finalX = x;
        final int finalY = y;
       // Queued on the view, so several offsets set in quick succession scroll in the order they
       // were set.
       view.postDelayed(new Runnable() {
           @Override
           public void run() {
               view.scrollTo(finalX, finalY);
           }
       }, 200);

    }
}
