/*
 * Singleton that manages a floating overlay window of tracking entries. showBuryPointWindow lazily
 * creates the WindowManager, the BuryPointWindow view and its layout params, then adds the view
 * and registers itself as the view's listener. The view calls back exitWindow and
 * updateWindowParams as the user drags, resizes or closes it. addItemData keeps the last 20 kind-0
 * entries in memory at all times, but formats and forwards entries to the view only while
 * currentStatus is 1.
 */
package com.evtanix.financial.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.WindowManager;

import java.util.LinkedList;

/**
 * 埋点工具类
 *
 */
public final class BuryPointMgr implements BuryPointWindow.BuryPointViewClickListener {
    /**
     * 单例模式
     */
    private static BuryPointMgr mgr = null;

    private WindowManager mWindowManager;
    private BuryPointWindow mBuryPointWindowView;
    /**
     * 记录waterfallView状态(0:隐藏; 1:显示)
     */
    private int currentStatus = 0;
    private WindowManager.LayoutParams mBuryPointParams;

    private LinkedList<String> leastUserActions = new LinkedList<>(); // 内存中保存最近的20条数据信息

    /**
     * 获取WindowManager参数
     * @param context
     */
    private void initWindowManagerParams(Context context) {
        // Width is half the shorter screen side and height 0.7 of that: a 1080x1920 screen gives
        // 540 by 378. BuryPointWindow uses the same half as its minimum width, so the window opens
        // at its smallest size.
        int[] screenDispaly = CommonUtils.getScreenDispaly(context);
        int screenWidth = Math.min(screenDispaly[0], screenDispaly[1]);

        int windowWidth = screenWidth/2;
        int windowHeight = (int) (windowWidth * 0.7f);

        mBuryPointParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuryPointParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mBuryPointParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mBuryPointParams.gravity = Gravity.LEFT | Gravity.TOP;
        // NOT_TOUCH_MODAL passes touches outside the window to what lies below, and NOT_FOCUSABLE
        // keeps key input with the app underneath.
        mBuryPointParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mBuryPointParams.x = 0;
        mBuryPointParams.y = 0;
        mBuryPointParams.alpha = 0.8f;
        mBuryPointParams.width = windowWidth;
        mBuryPointParams.height = windowHeight;
    }

    /**
     * 初始化采用懒汉模式和双重校验锁解决单例模式，保证线程安全
     *
     */
    private BuryPointMgr() {

    }

    /**
     * 返回单例模式
     * @return
     */
    public static BuryPointMgr getInstance() {
        if (mgr == null) {
            synchronized (BuryPointMgr.class) {
                if (mgr == null) {
                    mgr = new BuryPointMgr();
                }
            }
        }
        return mgr;
    }

    /**
     * 展开埋点界面
     * @param context 上下文
     */
    public void showBuryPointWindow(Context context) {
        // The status guard stops a second addView of the same view while it is shown.
        if (currentStatus == 1) {
            return;
        }
        currentStatus = 1;
        // The manager, view and params are built once and reused after exitWindow, so a reopened
        // window keeps its last position, size and entries.
        if (mWindowManager == null) {
            Context appContext = context.getApplicationContext();
            mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            mBuryPointWindowView = new BuryPointWindow(appContext);
            initWindowManagerParams(appContext);
        }
        mWindowManager.addView(mBuryPointWindowView, mBuryPointParams);
        // The view gets the same params object that was added, so its drags edit these params
        // directly before passing them to updateWindowParams.
        mBuryPointWindowView.setWindowManagerParams(mBuryPointParams);
        mBuryPointWindowView.setBuryPointListener(this);
    }

    /**
     * 向waterfall布局里面添加一条数据
     * @param kind 数据的属于哪类(0:APP; 1:H5; 2:渠道号; 3:数据)
     * @param content 相关的信息
     */

    public void addItemData(int kind, String content) {
        // 最多记录20条
        if (kind == 0) {
            // Recorded before the visibility check, so APP entries are kept even while hidden; the
            // 21st entry pushes out the oldest.
            leastUserActions.addLast(content);
            if (leastUserActions.size() > 20) {
                leastUserActions.removeFirst();
            }
        }
        if (currentStatus != 1) { // 状态不是显示状态则直接返回
            return;
        }
        SpannableString item = null;
        // An unknown kind leaves item null, which addData2List ignores as empty.
        switch (kind) {
            case 0:
                item = new SpannableString("APP：" + content);
                item.setSpan(new ForegroundColorSpan(Color.parseColor("#008000")), 0,
                        item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            case 1:
                item = new SpannableString("H5：" + content);
                item.setSpan(new ForegroundColorSpan(Color.parseColor("#f9752b")), 0,
                        item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            case 2:
                item = new SpannableString("渠：" + content);
                item.setSpan(new ForegroundColorSpan(Color.parseColor("#d7d7d7")), 0,
                        item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            case 3:
                item = new SpannableString("数据：" + content);
                item.setSpan(new ForegroundColorSpan(Color.parseColor("#d7d7d7")), 0,
                        item.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            default:
                break;
        }
        mBuryPointWindowView.addData2List(item);
    }

    @Override
    public void exitWindow() {
        // Only a shown window is removed, so repeated exit calls do nothing.
        if (currentStatus == 1) {
            currentStatus = 0;
            mWindowManager.removeView(mBuryPointWindowView);
        }
    }

    @Override
    public void updateWindowParams(WindowManager.LayoutParams params) {
        if (currentStatus == 1) {
            mWindowManager.updateViewLayout(mBuryPointWindowView, params);
        }
    }

    @Override
    public void cleanListViewData() {
    }
}
