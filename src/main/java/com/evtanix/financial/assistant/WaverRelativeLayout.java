/*
 * Adds a self-driven pass after every layout request: a posted Runnable measures the view with
 * EXACTLY specs built from its current getWidth() and getHeight(), then lays it out at its current
 * left, top, right and bottom.
 */
package com.evtanix.financial.assistant;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 每次 requestLayout() 后，按当前尺寸强制重新测量并重新布局自身
 */
public class WaverRelativeLayout extends RelativeLayout {
    public WaverRelativeLayout(Context context) {
        super(context);
    }

    public WaverRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaverRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Each call queues one more run, and the run happens only after this call has returned.
        post(mesureAndLayout);
    }

    private Runnable mesureAndLayout = new Runnable() {
        @Override
        public void run() {
            int width_spec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int height_spec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
            measure(width_spec, height_spec);
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };
}
