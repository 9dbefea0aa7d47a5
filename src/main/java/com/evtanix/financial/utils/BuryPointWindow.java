/*
 * Floating panel that lists tracking entries and can be dragged, resized and closed by touch. One
 * onTouch serves the panel, the clear text and the delete and scale icons. A press records the
 * start point, and each move applies the offset from it to the shared WindowManager.LayoutParams
 * and reports them through the listener. A release either counts as a tap or sets the base for the
 * next gesture. setWindowManagerParams and setBuryPointListener must be called before the first
 * touch, since the handlers use both.
 */
package com.evtanix.financial.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtanix.imsdk.R;

/**
 * 埋点控件
 *
 */
public class BuryPointWindow extends FrameLayout implements View.OnTouchListener {
    /**
     * 信息展示区域
     */
    private ListView contentLv;
    /**
     * 清除按钮
     */
    private TextView clearTv;
    /**
     * 边框删除图标
     */
    private ImageView deleteIv;
    /**
     * 边框放大图标
     */
    private ImageView scaleIv;

    /**
     * 按下时的x坐标
     */
    private float mRawX;
    /**
     * 按下时的y坐标
     */
    private float mRawY;

    /**
     *手指滑动前的宽度
     */
    private int mWindowWidth;

    /**
     * 屏幕的最小宽度
     */
    private int mScreenWidth;
    /**
     * 屏幕的高度(较长边)
     */
    private int mScreenHeight;
    /**
     * 最小宽度
     */
    private int mMinWidth;
    /**
     * true为缩放操作，false为位移操作
     */
    private boolean isScale;

    /**
     * 窗口起始位置的X坐标
     */
    private int mPositionX;

    /**
     * 窗口起始位置的Y坐标
     */
    private int mPositionY;
    /**
     * 界面跟随手势动作
     */
    private WindowManager.LayoutParams mParams;
    /**
     * 总数据信息监听
     */
    private BuryPointViewClickListener mListener;

    private BuryPointListAdapter mBuryPointListAdapter;

    /**
     * 设置界面点击事件的监听
     */
    public interface BuryPointViewClickListener {
        /**
         * 刷新界面参数
         */
        void updateWindowParams(WindowManager.LayoutParams params);

        /**
         * 退出界面
         */
        void exitWindow();

        /**
         * 清除所有数据
         */
        void cleanListViewData();
    }

    public BuryPointWindow(Context context) {
        this(context, null);
    }

    public BuryPointWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuryPointWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        // The layout is inflated into this view first, because initView looks up its children and
        // initData needs contentLv for the adapter.
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_bury_window_layout, this);
        initView();
        initData();
    }

    /**
     * 初始化相关的数据
     */
    private void initData() {
        int[] screenDispaly = CommonUtils.getScreenDispaly(getContext());
        // Width is the shorter screen side and height the longer, whatever the orientation; the
        // minimum width is half the shorter side.
        mScreenWidth = Math.min(screenDispaly[0], screenDispaly[1]);
        mScreenHeight = Math.max(screenDispaly[0], screenDispaly[1]);
        mMinWidth = mScreenWidth/2;
        mBuryPointListAdapter = new BuryPointListAdapter(getContext());
        contentLv.setAdapter(mBuryPointListAdapter);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        setOnTouchListener(this);
        clearTv = findViewById(R.id.text_bury_clear_text);
        clearTv.setOnTouchListener(this);
        deleteIv = findViewById(R.id.image_bury_delete);
        deleteIv.setOnTouchListener(this);
        scaleIv = findViewById(R.id.image_bury_scale);
        scaleIv.setOnTouchListener(this);
        contentLv = findViewById(R.id.listview_bury_content);
        contentLv.setDividerHeight(0);
    }

    /**
     * 刷新窗口大小
     * @param dx
     * @param dy
     */
    private void refreshWindowSize(int dx, int dy) {
        int deltaX;
        // The larger of the two offsets drives the size, and height stays at 0.7 of width.
        // Example: start width 540, minimum 540, shorter side 1080, drag by dx 100 and dy -30:
        // delta 100 gives width 640 and height 448.
        deltaX = Math.max(dx, dy);
        mParams.width = mWindowWidth + deltaX;
        if (mParams.width < mMinWidth) {
            mParams.width = mMinWidth;
        } else if (mParams.width > mScreenWidth) {
            mParams.width = mScreenWidth;
        }
        mParams.height = (int) (mParams.width * 0.7f);
        mListener.updateWindowParams(mParams);
    }

    /**
     * 跟随手势调整窗口位置
     * @param dx
     * @param dy
     */
    private void refreshWindowPosition(int dx, int dy) {
        // 横向边界
        mParams.x = mPositionX + dx;
        // x is held between 0 and the shorter screen side minus the current width; y below is held
        // between 0 and the longer side minus the current height.
        if (mParams.x < 0) {
            mParams.x = 0;
        } else if (mParams.x > mScreenWidth - mParams.width) {
            mParams.x = mScreenWidth - mParams.width;
        }

        // 纵向边界
        mParams.y = mPositionY + dy;
        if (mParams.y < 0) {
            mParams.y = 0;
        } else if (mParams.y > mScreenHeight - mParams.height) {
            mParams.y = mScreenHeight - mParams.height;
        }
        mListener.updateWindowParams(mParams);
    }

    /**
     * 设置WindowMangager params 方便更新
     * @param params
     */
    public void setWindowManagerParams(WindowManager.LayoutParams params) {
        mParams = params;
        // Start position and width come from the params, so the first gesture is measured from the
        // window's current place and size.
        setStartPosition(params.x, params.y);
        mWindowWidth = params.width;
    }

    /**
     * 初始化x,y
     * @param x x坐标位置
     * @param y y坐标位置
     */
    private void setStartPosition(int x, int y) {
        mPositionX = x;
        mPositionY = y;
    }

    /**
     * 向listview对象中添加相应的item数据
     * @param item item
     */
    public void addData2List(SpannableString item) {
        // Null or empty items are dropped; after adding, the list scrolls to the newest entry at
        // count - 1.
        if (TextUtils.isEmpty(item)) {
            return;
        }
        mBuryPointListAdapter.addData(item);
        contentLv.setSelection(mBuryPointListAdapter.getCount() - 1);
    }

    /**
     * 移除listview和list集合中所有的数据
     */
    private void removeAllData() {
        if (mBuryPointListAdapter == null) {
            return;
        }
        mBuryPointListAdapter.clearAllData();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mRawX = event.getRawX();
            mRawY = event.getRawY();
            // Only a press that starts on the scale icon resizes; any other press moves the
            // window.
            isScale = false;
            if (v.getId() == R.id.image_bury_scale) {
                isScale = true;
            }
            break;
        case MotionEvent.ACTION_UP:
            // 滑动距离很小时视为点击，触发删除或清除
            isScale = false;
            // Less than 10 pixels of travel on both axes counts as a tap, so a slight wobble still
            // closes or clears.
            if (Math.abs(event.getRawX() - mRawX) < 10 && Math.abs(event.getRawY() - mRawY) < 10) {
                if (v.getId() == R.id.image_bury_delete) {
                    mListener.exitWindow();
                } else if (v.getId() == R.id.text_bury_clear_text) {
                    removeAllData();
                    mListener.cleanListViewData();
                }
            } else {
                // After a drag, the new x, y and width become the base that the next gesture's
                // offsets are added to.
                setStartPosition(mParams.x, mParams.y);
                mWindowWidth = mParams.width;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Offsets are measured from the press point, not from the previous move, and added to
            // the position or width saved at the end of the last gesture.
            int dx = (int) (event.getRawX() - mRawX);
            int dy = (int) (event.getRawY() - mRawY);
            if (isScale) {
                refreshWindowSize(dx, dy);
            } else {
                refreshWindowPosition(dx, dy);
            }
            break;
        default:
            break;
        }
        // Returning true consumes every event, so this listener keeps receiving the move and up
        // events of the gesture.
        return true;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setBuryPointListener(BuryPointViewClickListener listener) {
        mListener = listener;
    }
}
