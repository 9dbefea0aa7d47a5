/*
 * Draws a horizontal ruler whose ticks scroll beneath a fixed center line, and turns drags and
 * flings into a selected value. The selection mValue is a tick index from 0 to mMaxValue, not a
 * real value. mBoundary splits the value range into segments, mSteps gives the value of one tick
 * in each segment, and indexBoundary holds the tick index where each segment starts; indexToValue
 * and valueToIndex convert with these three arrays. Touches build up a pixel offset in mMove,
 * whole tick widths move the index, and release snaps to a tick before a Scroller fling is fed
 * back through computeScroll.
 */
package com.valradex.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义尺子控件
 **/
public class ScaleRulerView extends View
{
    public static final String TAG = ScaleRulerView.class.getSimpleName();

    // View宽度
    private int mWidth;
    // 当前值
    private int mValue = 0;
    // 默认值
    private float mDefValue;
    // 最大值
    private int mMaxValue = 100;
    // 最小值
    private int mMinValue = 0;
    // 每个边界刻度对应的步长,即支持不同列表刻度
    private float[] mSteps = null;
    // 边界的具体大小，如{0,100,200,400}，则mSteps必须为{1,2,3}不然报错,必须按分度值递增排列 负刻度可以不增序
    private int[] mBoundary = null;
    // realValue*10，mSteps和mBoundary用于计算真正输出到外部的值，避免计算误差
    private int[] indexBoundary = null;
    // 刻度间隔
    private int mLineDivider = 12;
    // 刻度线画笔
    private Paint mLinePaint = new Paint();
    // 选中位置画笔
    private Paint mSelectPaint = new Paint();
    // 刻度值画笔
    private TextPaint textPaint = new TextPaint();
    // 刻度值宽度
    private float textWidth;
    // 像素和密度
    private float mDensity;

    // 滑动器初始位置
    private int mLastX;
    // 移动的位移
    private int mMove;
    // 速率追踪
    private VelocityTracker mVelocityTracker;
    // 最小滑动速率
    private int mMinVelocity;
    // 滑动工具类
    private Scroller mScroller;
    // change listener
    private OnValueChangeListener mListener;


    /**
     * Receives the real value, converted from the tick index and rounded to one decimal.
     */
    public interface OnValueChangeListener
    {
        void onValueChange(float value);
    }

    public ScaleRulerView(Context context)
    {
        this(context, null);
    }

    public ScaleRulerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScaleRulerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // 初始化view
        init(context);
    }

    /**
     * Sets a default scale of 0 to 100 in steps of 1, so mSteps and mBoundary are never null when
     * props arrive later. textWidth, the width of one "0", is used as the width of every label
     * character.
     */
    protected void init(Context context)
    {
        mScroller = new Scroller(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mMinVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

        // 初始化刻度虚线
        mLinePaint.setStrokeWidth(1);
        mLinePaint.setColor(Color.parseColor("#a9b1b8"));

        // 初始化中间的刻度
        mSelectPaint.setStrokeWidth(2);
        mSelectPaint.setColor(Color.parseColor("#1379ff"));

        // 初始化抗锯齿，显示文字；
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(12 * mDensity);
        textPaint.setColor(Color.parseColor("#a9b1b8"));
        textWidth = Layout.getDesiredWidth("0", textPaint);

        float[] steps = { 1 };
        int[] Boundary = { 0, 100 };
        initViewParam(0, steps, Boundary);
    }

    /**
     * 初始化数据
     * @param defValue
     * @param steps
     * @param mBoundaries
     */
    public void initViewParam(float defValue, float[] steps, int[] mBoundaries)
    {
        this.mMinValue = mBoundaries[0];
        // 根据min，max重新设置maxValue,此值用作计算
        // 各个区间刻度步长
        int value = 0;
        // mMaxValue becomes the total tick count: each segment adds its width divided by its step,
        // rounded. Example: boundaries {0,100,200} with steps {1,2} give 100 + 50 = 150 ticks.
        for (int i = 1; i < mBoundaries.length; i++) {
            value += Math.round((mBoundaries[i] - mBoundaries[i - 1]) / steps[i - 1]);
        }
        this.mMaxValue = value;
        this.mSteps = steps;
        this.mBoundary = mBoundaries;
        this.mDefValue = defValue;

        // indexBoundary must be rebuilt before valueToIndex reads it. The drag state is reset so
        // no old offset applies to the new scale.
        calcSpaces();
        this.mValue = valueToIndex(mDefValue);
        invalidate();
        this.mLastX = 0;
        this.mMove = 0;
    }

    public void setSteps(float[] steps)
    {
        // Applied only when there is one step per boundary gap; otherwise the steps are kept until
        // setBoundary supplies a matching array.
        if (mBoundary.length - 1 == steps.length) {
            initViewParam(mDefValue, steps, mBoundary);
        } else {
            this.mSteps = steps;
        }
    }

    public void setBoundary(int[] boundary)
    {
        // Mirror of setSteps: a mismatched boundary array waits for steps of length
        // boundary.length - 1.
        if (boundary.length - 1 == mSteps.length) {
            initViewParam(mDefValue, mSteps, boundary);
        } else {
            this.mBoundary = boundary;
        }
    }

    public void setValue(float value)
    {
        // Like setSteps/setBoundary: while their lengths don't match, the value waits for them.
        if (mBoundary.length - 1 == mSteps.length) {
            initViewParam(value, mSteps, mBoundary);
        } else {
            this.mDefValue = value;
        }
    }

    private void calcSpaces()
    {
        // Walks the real range in strides of ten ticks (step * 10, rounded to one decimal). Each
        // time the walk reaches the next boundary, it records tick index count * 10 and switches
        // to that segment's step. Example: {0,100,200} with steps {1,2} reaches 100 at count 10,
        // giving {0, 100}. The default single segment gives {0}.
        float step = mSteps[0];
        int min = mBoundary[0];
        int max = mBoundary[mBoundary.length - 1];
        int count = 0;
        int i = 1;

        List<Integer> indexList = new ArrayList<Integer>();
        indexList.add(0);
        for (float index = min; index <= max; index = Math.round((index + step * 10) * 10) / 10f) {
            if (index >= mBoundary[i] && i < mSteps.length) {
                step = mSteps[i];
                indexList.add(count * 10);
                i++;
            }
            count++;
        }
        indexBoundary = new int[indexList.size()];
        for (int j = 0; j < indexList.size(); j++) {
            indexBoundary[j] = indexList.get(j);
        }
    }

    public void setValueChangeListener(OnValueChangeListener listener)
    {
        mListener = listener;
    }

    public float getValue()
    {
        // Returns the tick index, not the converted value the listener receives.
        return mValue;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // 获取View的宽度，用于确定中间线的书面
        mWidth = getWidth();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawScaleLine(canvas);
        drawMiddleLine(canvas);
    }

    /**
     * 绘制刻度
     *
     * @param canvas
     */
    private void drawScaleLine(Canvas canvas)
    {
        canvas.save();
        int count = 0;
        // 左侧-开始位置地
        float startXL, startXR, startYL, startYR;
        // 顶部
        startYL = startYR = 5 * mDensity;
        // 底部
        float endYL, endYR;

        int mScreenEndSpace = mWidth * 4;

        // 显示刻度数字；
        int value = 0;

        // Each pass draws the tick count places right of center and the one count places left,
        // shifted by the unsnapped offset mMove. The loop spans about four times the ticks each
        // half needs, and ticks past the padding, index 0 or mMaxValue are skipped.
        for (int mScreenSpace = 0; mScreenSpace <= mScreenEndSpace; mScreenSpace += (mLineDivider * 2 * mDensity)) {
            startXR = (mWidth / 2) - mMove + (mLineDivider * count * mDensity);
            value = mValue + count;
            if ((startXR + getPaddingRight() < mWidth) && value <= mMaxValue) {
                endYL = 32 * mDensity;
                // Every tenth index gets a long, labeled tick, every fifth a medium one, and the
                // rest short ones.
                if (value % 10 == 0) {
                    if (value <= mMaxValue) {
                        // 画刻度数字
                        String str = String.valueOf((int) indexToValue(value, false));
                        // The label is cut to int, so fractional real values show without
                        // decimals.
                        canvas.drawText(str, countLeftStart(str, startXR, textWidth), textWidth + ( 40 * mDensity), textPaint);
                    }
                    endYL = 30 * mDensity;
                } else if (value % 5 == 0) {
                    endYL = 23 * mDensity;
                } else {
                    endYL = 18 * mDensity;
                }
                // 画刻度线
                canvas.drawLine(startXR, startYR, startXR, endYL, mLinePaint);
            }
            startXL = (mWidth / 2) - mMove - (mLineDivider * count * mDensity);
            value = mValue - count;
            if (startXL > getPaddingLeft() && value >= 0) {
                endYL = 32 * mDensity;
                if (value % 10 == 0) {
                    if (value >= 0) {
                        // 画刻度数字
                        String str = String.valueOf((int) indexToValue(value, false));
                        canvas.drawText(str, countLeftStart(str, startXL, textWidth), textWidth + (40 * mDensity), textPaint);
                    }
                    endYL = 30 * mDensity;
                } else if (value % 5 == 0) {
                    endYL = 23f * mDensity;
                } else {
                    endYL = 18f * mDensity;
                }
                // 画刻度线
                canvas.drawLine(startXL, startYL, startXL, endYL, mLinePaint);
            }
            count++;
        }
        canvas.restore();
    }

    /**
     * 换算输出的值
     *
     * @param index
     * @return
     */
    float indexToValue(int index, boolean msg)
    {
        // Finds the last segment whose start index is below the index, adds the full real width of
        // every earlier segment, then adds that segment's step times the ticks into it, rounded to
        // one decimal. Example: indexBoundary {0,100}, steps {1,2}, index 120 gives 0 + 100 + 2*20
        // = 140; an index of 0 or less returns mBoundary[0].
        float realValue = mBoundary[0];
        for (int i = indexBoundary.length - 1; i >= 0; i--) {
            if (index > indexBoundary[i]) {
                for (int j = 0; j < i; j++) {
                    realValue += mSteps[j] * (indexBoundary[j + 1] - indexBoundary[j]);
                }
                realValue = Math.round((realValue + mSteps[i] * (index - indexBoundary[i])) * 10) / 10f;
                break;
            }
        }
        return realValue;
    }

    /**
     * 换算滑动后的值变为索引值
     *
     * @param value
     * @return
     */
    int valueToIndex(float value)
    {
        float realValue = mBoundary[0];
        int index = 0;
        int min = mBoundary[0];
        int max = mBoundary[mBoundary.length - 1];
        // Clamps to the boundary range, adds whole segments while the running value stays at or
        // below the target, and converts the rest with the current step; an overshooting last
        // segment is taken back and measured within. Example with {0,100,200}, steps {1,2}: 140
        // gives 100 + 40/2 = 120, while 50 overshoots to 100 and gives 0 + 50/1 = 50.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        int diff = 0;
        int i = 0;

        for (i = 0; i < indexBoundary.length - 1 && realValue <= value; i++) {
            diff = indexBoundary[i + 1] - indexBoundary[i];
            realValue += mSteps[i] * diff;
            index += diff;
        }

        if (realValue < value) {
            index += Math.round((value - realValue) / mSteps[i]);
        } else if (realValue > value) {
            index = index - diff + Math.round((value - (realValue - mSteps[i - 1] * diff)) / mSteps[i - 1]);
        }

        return index;
    }

    /**
     * 计算左侧开始位置
     *
     * @param str    数字
     * @param startX 开始位置
     * @param len    单个字符宽度
     * @return
     */
    private float countLeftStart(String str, float startX, float len)
    {
        return startX - (len * str.length()) / 2;
    }

    /**
     * 绘制中间线
     *
     * @param canvas
     */
    private void drawMiddleLine(Canvas canvas)
    {
        canvas.save();
        // The selection line stays at the horizontal center while the ticks move beneath it.
        canvas.drawLine(mWidth / 2, 0, mWidth / 2, 35 * mDensity, mSelectPaint);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting during a gesture, so a surrounding scroll
                // view can't take horizontal drags; this is released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        int x = (int) event.getX();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // 是否结束滑动
                mScroller.forceFinished(true);
                // 取得手指按下时的初始位置
                mLastX = x;
                mMove = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // 当前滑动的屏幕的距离
                mMove += mLastX - x;
                changeMoveAndValue();
                Log.d(TAG, "ACTION_MOVE");
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // countMoveEnd sets mLastX to 0, matching the fling's start x of 0, and returning
                // here skips the mLastX update below.
                countMoveEnd();
                countVelocityTracker(event);
                return false;
            default:
                break;
        }
        mLastX = x;
        return true;
    }

    /**
     * 根据速率slop
     *
     * @param event
     */
    private void countVelocityTracker(MotionEvent event)
    {
        mVelocityTracker.computeCurrentVelocity(1000);
        float vX = mVelocityTracker.getXVelocity();
        // Velocity is in pixels per second; slower releases start no fling. The fling has no
        // bounds because changeMoveAndValue clamps the index itself.
        if (Math.abs(vX) > mMinVelocity) {
            mScroller.fling(0, 0, (int) vX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        }
    }

    /**
     * 改变滑动值并刷新页面
     */
    private void changeMoveAndValue()
    {
        //加上偏移量的刻度
        int tempValue = (int) (mMove / (mLineDivider * mDensity));
        // Only whole tick widths change the index; the remainder stays in mMove for drawing.
        // Example at density 2: a tick is 24 px, so an mMove of 50 adds 2 and leaves 2 px.
        if (Math.abs(tempValue) > 0) {
            mValue += tempValue;//偏移量大于刻度，则增加对应的刻度值；
            mMove -= tempValue * mLineDivider * mDensity;//同时，多余的偏移量也要减去，免得下次计算出现不应该有的偏移量

            // Reaching 0 or going past mMaxValue clamps the index, drops the offset, stops any
            // fling and forces an event; inside the range, events are throttled.
            if (mValue > 0 && mValue <= mMaxValue) {
                notifyValueChange(false);//通知刷新数字
            } else {
                mValue = mValue <= 0 ? 0 : mMaxValue;
                mMove = 0;
                mScroller.forceFinished(true);
                notifyValueChange(true);//通知刷新数字
            }
        }
        postInvalidate();
    }

    /**
     * 根据偏移的位移计算当前值
     */
    private void countMoveEnd()
    {
        // Rounds the leftover offset to the nearest tick (13 px at 24 px per tick adds 1), clamps
        // to 0..mMaxValue, and forces an event past the throttle.
        int n = Math.round(mMove / (mLineDivider * mDensity));
        mValue += n;
        mValue = mValue <= 0 ? 0 : mValue;
        mValue = mValue > mMaxValue ? mMaxValue : mValue;
        mLastX = 0;
        mMove = 0;
        Log.d(TAG, "countMoveEnd value " + mValue);
        notifyValueChange(true);//通知刷新数字
        postInvalidate();
    }

    /**
     * Time in milliseconds of the last event delivered to the listener.
     */
    long lastNotifyTime = 0;

    private void notifyValueChange(boolean focus)
    {
        if (mListener != null) {
            long cur = System.currentTimeMillis();
            // Unforced changes go out at most once per 500 ms; forced ones always go out and
            // restart that window.
            if(cur - lastNotifyTime > 500 || focus) {
                lastNotifyTime = cur;

                mListener.onValueChange(indexToValue(mValue, true));//传输出去真实值
            }
        }
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();
        // Each frame of a fling adds the change in scroller x to mMove like a drag, with mLastX
        // holding the previous x. Reaching the final x snaps and reports as a release does. The
        // postInvalidate in changeMoveAndValue brings the next frame.
        if (mScroller.computeScrollOffset()) {
            if (mScroller.getCurrX() == mScroller.getFinalX()) {//滚动完成
                countMoveEnd();
            } else {
                int xPosition = mScroller.getCurrX();
                mMove += (mLastX - xPosition);
                changeMoveAndValue();
                mLastX = xPosition;
            }
        }
    }
}
