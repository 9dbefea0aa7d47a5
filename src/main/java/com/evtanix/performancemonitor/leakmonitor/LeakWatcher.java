/*
 * Finds objects that stay reachable after being watched. Each watched object is wrapped in a
 * KeyPhantomReference keyed by a random UUID. A runnable on a background HandlerThread named leak
 * runs every 10 seconds while references remain. Each run forces a collection, drops references
 * whose objects were enqueued, and reports those still held over 30 seconds after watch. A report
 * is a LeakInfo, passed to the LeakCatchListener if one is set and saved through InfoWriter. mKeys
 * is written from the caller's thread and read on the leak thread.
 */
package com.evtanix.performancemonitor.leakmonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.evtanix.performancemonitor.CommonInfo;
import com.evtanix.performancemonitor.InfoWriter;
import com.evtanix.performancemonitor.LeakCatchListener;
import com.evtanix.performancemonitor.PMLog;
import com.evtanix.performancemonitor.PerformanceMonitor;
import com.evtanix.performancemonitor.utils.MonitorUtil;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LeakWatcher {

    private static LeakWatcher watch;
    private ConcurrentHashMap<String, KeyPhantomReference> mKeys;    //判断对象是否被回收的虚引用
    /**
     * Holds full class names, compared with getClass().getName().
     */
    private Set<String> mIgnoreClass;    //忽略加入检测的类名
    /**
     * Cleared at the end of each check, so it holds only names found in the current pass.
     */
    private Set<String> mLeakList;   //本轮检测中发现泄漏的对象名
    private ReferenceQueue<KeyPhantomReference> mQueue; //判断虚引用对象是否被回收的队列
    private HandlerThread mHandlerThread;
    private Handler mLeakHandler;
    private Handler mUIHandler;
    private Runnable mCheckRunnable;

    void loadIgonreConfig() {

        // Must be non-null, since isIgnore calls contains on it for every non-null object.
        mIgnoreClass = PerformanceMonitor.getPMContext().provideLeakWhiteList();
    }

    private LeakWatcher() {
        loadIgonreConfig();
        mQueue = new ReferenceQueue<>();
        mLeakList = new HashSet<>();
        mHandlerThread = new HandlerThread("leak");
        mHandlerThread.start();
        // Runs check and its forced collection on the leak thread instead of the main thread.
        mLeakHandler = new Handler(mHandlerThread.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());

        mKeys = new ConcurrentHashMap<>();
        mCheckRunnable = new Runnable() {
            @Override
            public void run() {
                pollAllObjects();
                check();

                // Reschedules itself every 10 s only while monitoring is on and references remain.
                // An empty map ends the loop until watch adds a first reference again.
                if (LeakMonitor.getLeakStatus() && mKeys.size() != 0) {
                    mLeakHandler.postDelayed(this, 10000);
                }
            }
        };
    }

    public static LeakWatcher getInstance() {
        if (watch == null) {
            watch = new LeakWatcher();
        }
        return watch;
    }

    boolean isIgnore(Object watchedReference) {
        // Null counts as ignored, so watch never wraps null.
        if (watchedReference == null) {
            return true;
        }
        return mIgnoreClass.contains(watchedReference.getClass().getName());
    }

    public void watch(Object object) {
        if (!LeakMonitor.getLeakStatus() || isIgnore(object)) {
            return;
        }

        // A fresh UUID per call means watching the same object twice gives two separate
        // references.
        String key = UUID.randomUUID().toString();
        KeyPhantomReference reference = new KeyPhantomReference(object, mQueue, key, System.currentTimeMillis());
        mKeys.put(key, reference);
        PMLog.v("LEAK_MONITOR", "addwatch:" + reference.name);

        // Size 1 right after the put means the map was empty and the loop had stopped. Later
        // additions are picked up by the running loop.
        if (mKeys.size() == 1) {
            startCheck();
        }
    }

    private void gc() {
        // Both calls are requests to the VM; an object not yet reclaimed stays in mKeys and is
        // checked again on the next pass.
        System.gc();
        System.runFinalization();
    }

    private void pollAllObjects() {
        Reference<?> ref;
        // Each enqueued reference means its object was reclaimed, so its key is dropped. The cast
        // holds because watch registers only KeyPhantomReference instances with mQueue.
        while ( (ref = mQueue.poll()) != null) {

            KeyPhantomReference keyPhantomReference = (KeyPhantomReference) ref;
            mKeys.remove(keyPhantomReference.key);
        }
    }

    public void startCheck() {
        if (LeakMonitor.getLeakStatus()) {
            // Removing first keeps at most one check pending and restarts the 10 s delay.
            mLeakHandler.removeCallbacks(mCheckRunnable);
            mLeakHandler.postDelayed(mCheckRunnable, 10000);
        }
    }

    private void check() {
        // Objects reclaimed by this collection are removed before the ages are checked.
        gc();
        pollAllObjects();
        //check all phantomreference
        for (Map.Entry<String, KeyPhantomReference> entry : mKeys.entrySet()) {
            KeyPhantomReference reference = entry.getValue();
            handler(reference);
        }

        if (mLeakList.size() != 0) {
            mLeakList.clear();
        }
    }

    private void handler(KeyPhantomReference reference) {
        // Age is counted from watch time. With checks at 10, 20, 30 and 40 s, an object watched at
        // 0 is reported at 40 s, because 30000 is not greater than 30000.
        if (System.currentTimeMillis() - reference.time > 30000) {
            PMLog.v("LEAK_MONITOR", "findleak:" + reference.name);

            mLeakList.add(reference.name);
            // Removal from mKeys means each object is reported at most once.
            mKeys.remove(reference.key);

            LeakInfo info = new LeakInfo();
            info.setLeakTime(MonitorUtil.getTimeString());
            info.setLeakObject(reference.name);
            info.setTotalMemory(CommonInfo.TOTLE_MEMORY);
            info.setFreeMemory(MonitorUtil.getFreeMemory());
            info.setUsedMemory(MonitorUtil.getUsedMemory(LeakMonitor.getContext()));
            info.setCbasInfo(PerformanceMonitor.getPMContext().provideCBASInfo());

            LeakCatchListener catchListener = PerformanceMonitor.getLeakCatchListener();
            if (catchListener != null) {
                catchListener.catchLeak(info);
            }

            InfoWriter.saveInfo(info);
        }
    }
}
