/*
 * Moves each conversation's messages, keyed by cid, from the old message storage into the new
 * message table for one user, and reports per-cid counts through MigrationCallback.
 * isNeedMigrationMsg decides whether a migration should run by reading a per-user "is_migrated"
 * preference and then the message count from MessageDAO. migrationDbToNewMessageTable walks the
 * DAO's cid list, migrates each cid and then sets that preference. Both share one cached SpUtil,
 * keyed by the user id.
 */
package com.evtanix.imsdk.msg.persistence;

import android.content.Context;
import android.text.TextUtils;

import com.evtanix.imsdk.msg.persistence.dao.MessageDAO;
import com.evtanix.imsdk.msg.receiver.MessageReceiver;
import com.evtanix.imsdk.utils.HXIMLogger;
import com.evtanix.imsdk.utils.SpUtil;

import java.util.List;

/*
数据迁移处理类，负责将分表的所有消息数据迁移至一张表。
数据迁移时需要告诉使用方迁移进度。
 */
public class DbMigration {

    /**
     * Holds only one user's preferences at a time; getSpUtil replaces it whenever a different uid
     * is requested.
     */
    private static SpUtil sSpUtil = null;

    // 当前 sSpUtil 对应的用户
    private static String sSpUid = null;

    public interface MigrationCallback {
        /**
         * Counts are in cids, not messages; finishCid plus failedCid equals the number of cids
         * processed so far.
         */
        void onProgress(int totalCid, int finishCid, int failedCid);

        void onFinished(int totalCid, int finishCid, int failedCid);
    }

    public static void migrationDbToNewMessageTableAsyc(final Context ctx,
                                                        final String uid,
                                                        final MigrationCallback migrationCallback) {
        // Callbacks from this path run on the MessageReceiver executor thread, not the caller's
        // thread.
        MessageReceiver.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                migrationDbToNewMessageTable(ctx, uid, migrationCallback);
            }
        });
    }

    public static void migrationDbToNewMessageTable(final Context ctx,
                                                    final String uid,
                                                    final MigrationCallback migrationCallback) {
        // Bad input still ends with onFinished(0, 0, 0), so a caller waiting on the callback is
        // always released.
        if (ctx == null || TextUtils.isEmpty(uid)) {
            HXIMLogger.get().debug(" migrationDbToNewMessageTable:input param error!", null);
            if (migrationCallback != null) {
                migrationCallback.onFinished(0, 0, 0);
            }
            return;
        }

        MessageDAO messageDAO = MessagePersistence.get(uid).getMessageDao();
        List<String> cidList = messageDAO.getCidList(ctx);
        if (cidList == null || cidList.size() == 0) {
            HXIMLogger.get().debug(" migrationDbToNewMessageTable:no cid in message table", null);
            if (migrationCallback != null) {
                migrationCallback.onFinished(0, 0, 0);
            }
            return;
        }

        int totalCount = cidList.size();
        int finishCount = 0;
        int failedCount = 0;

        // With three cids where the last fails, onProgress reports (3,1,0), (3,2,0), then (3,2,1).
        for (String cid : cidList) {
            boolean flag = messageDAO.migrationMsgFromOldTableToNew(ctx, cid);
            if (flag) {
                finishCount += 1;
            } else {
                failedCount += 1;
            }

            if (migrationCallback != null) {
                migrationCallback.onProgress(totalCount, finishCount, failedCount);
            }
        }

        // Set after the loop whatever failedCount is, so isNeedMigrationMsg returns false for this
        // uid from then on.
        getSpUtil(ctx,uid).setBooleanValue("is_migrated", true);

        if (migrationCallback != null) {
            migrationCallback.onFinished(totalCount, finishCount, failedCount);
        }
    }

    public static boolean isNeedMigrationMsg(Context ctx,String uid) {
        if (ctx == null || TextUtils.isEmpty(uid)) {
            HXIMLogger.get().debug(" isNeedMigrationMsg:input param error!", null);
            return false;
        }

        // The flag is checked before the count, so a migrated user skips the database query.
        if (getSpUtil(ctx, uid).getBooleanValue("is_migrated", false)) {
            HXIMLogger.get().debug(" isNeedMigrationMsg:migrated already!", null);
            return false;
        }

        int totalCount = MessagePersistence.get(uid).getMessageDao().getMessageCount(ctx);

        HXIMLogger.get().debug(" isNeedMigrationMsg:need migrate message count=" + totalCount, null);

        return totalCount > 0;
    }

    private static String getSpName(String uid){
        return "mig_sp_" + uid;
    }

    /**
     * Switching between two uids rebuilds the SpUtil on every switch, because only the last uid is
     * cached.
     */
    private static synchronized SpUtil getSpUtil(Context ctx,String uid) {
        if (sSpUtil == null || !uid.equals(sSpUid)) {
            synchronized (DbMigration.class) {
                if (sSpUtil == null || !uid.equals(sSpUid)) {
                    sSpUtil = new SpUtil(ctx,getSpName(uid));
                    sSpUid = uid;
                }
            }
        }
        return  sSpUtil;
    }

}
