/*
 * Overrides the contentOffset prop of React Native's horizontal scroll view. The offset, given in
 * density-independent pixels, is converted to pixels and applied by a scroll 200 ms later instead
 * of at once.
 */
package com.valradex.mobile;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager;

public class MyHorizontalScrollViewManager  extends ReactHorizontalScrollViewManager{

    public static final String TAG = "MyHorizontalScrollViewManager";
    public MyHorizontalScrollViewManager() {
    }

    public MyHorizontalScrollViewManager(FpsListener fpsListener) {
        super(fpsListener);
    }

    @ReactProp(name = "contentOffset")
    public void setContentOffset(final ReactHorizontalScrollView view, ReadableMap offset) {
        // A removed (null) offset leaves the view where it is.
        if (offset == null) {
            return;
        }
        // Rounds after conversion: 10.3 dp at density 2 is 20.6 px, which becomes 21.
        int x = Math.round(PixelUtil.toPixelFromDIP(offset.getDouble("x")));
        int y = Math.round(PixelUtil.toPixelFromDIP(offset.getDouble("y")));

        final int finalX = x;
        final int finalY = y;
        // Queued on the view; offsets set twice within the delay scroll twice, in the order they
        // were set.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(finalX, finalY);
            }
        }, 200);

    }
}
