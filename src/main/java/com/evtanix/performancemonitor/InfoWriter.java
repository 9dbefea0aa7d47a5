/*
 * Appends a MonitorInfo record to a file under CommonInfo.ROOT_PATH joined with the record's own
 * path, and creates the directories if they are missing. After a successful write it queues the
 * file with InfoSender, unless the record's type is excluded. saveInfo starts a new thread for
 * each call, while save runs on the caller's thread and reports whether the write succeeded.
 */
package com.evtanix.performancemonitor;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 写数据文件
 */

public class InfoWriter {
    /**
     * Records of monitor types 1, 2 and 6 are written to disk but never added to InfoSender's
     * list.
     */
    private static List<Integer> noSenderList = new ArrayList<>();

    static {
        noSenderList.add(1);
        noSenderList.add(2);
        noSenderList.add(6);
    }


    /**
     * @param info 含有写文件的相关信息
     */
    public static void saveInfo(final MonitorInfo info) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                save(info);
            }
        }).start();
    }

    public static boolean save(MonitorInfo info) {
        StringBuilder sbBuilder = new StringBuilder();
        boolean savelog = false;
        String filename = info.getFilename();

        Gson gson = new Gson();
        // Records of type 2 get a dashed separator line before them, so consecutive entries stay
        // apart in the file.
        if (info.getMonitorType() == 2) {
            sbBuilder.append("----------");
            sbBuilder.append("\r\n");
        }
        // Each record is the info's flushString output, then its Gson JSON form, then a CRLF.
        sbBuilder.append(info.flushString())
                .append(gson.toJson(info))
                .append("\r\n");
        File path = detectedBlockDirectory(CommonInfo.ROOT_PATH + info.getFilepath());
        BufferedWriter bos = null;

        try {
            // Opens the file in append mode with UTF-8, so repeated saves to the same file name
            // add to it.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path
                    .getAbsolutePath() + "/" + filename, true), "UTF-8");
            bos = new BufferedWriter(writer);
            bos.write(sbBuilder.toString());
            bos.flush();
            bos.close();
            // savelog is set before the file is queued, so if InfoSender.addList throws, the error
            // is logged but save still returns true.
            savelog = true;
            if (!noSenderList.contains(info.getMonitorType()))
                InfoSender.addList(path.getAbsolutePath() + "/" + filename);
        } catch (Throwable ex) {
            PMLog.e("SAVE_FILE", "InfoWriter save file error", ex);
        } finally {
            // After a successful write the writer is already closed and closing it again has no
            // effect; after a failure, this close releases the stream.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return savelog;
    }

    /**
     * 监测目标文件夹是否存在，如果没有创建文件夹
     *
     * @param blockPath 监测的路径
     * @return 文件夹
     */

    public static File detectedBlockDirectory(String blockPath) {
        File directory = new File(blockPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

}
