package com.evtanix.performancemonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 待发送文件队列：写文件的线程加入，UI 线程统一发送
 */
public class InfoSender {

    private static final List<String> infoList = new ArrayList<>();

    /**
     * Queues a file path; called from the writer threads.
     */
    public static void addList(String path) {
        synchronized (infoList) {
            infoList.add(path);
        }
    }

    /**
     * Sends each queued file on its own thread (SendRunnable deletes it once sent), then empties
     * the queue.
     */
    public static void postAndDeleteInfoList() {
        synchronized (infoList) {
            for (String path : infoList) {
                new Thread(new SendRunnable(path)).start();
            }
            infoList.clear();
        }
    }
}
