/*
 * Builds the row that a full-text search table keeps for a message, and decides which messages
 * belong there: "txt" messages are written, and "withdraw" messages mark data to delete. Rows come
 * from a shared synchronized pool created with 100. obtainAndFillData takes a row, or builds one,
 * and copies the message's fields and body text into it. The recycle methods reset a row to its
 * defaults before releasing it. A row should not be used after it is recycled, since acquireObj
 * may hand it out again.
 */
package com.evtanix.imsdk.msg.model;

import com.evtanix.imsdk.utils.ObjectPools;

import java.io.Serializable;
import java.util.List;

/**
 * IM-全文检测表(FtsMsg)
 * 存放message消息的关键字
 */

public class FtsMsg implements Serializable {
    /**
     * 全文检索表需要保存的消息类型
     */
    private static final String[] SWriteToFtsMsgTypeArr = new String[]{
            "txt",
    };

    /**
     * 判断message类型是否需要保存到全文检测表，否则不保存
     */
    public static boolean isMessageSaveToFtsTable(Message msg) {
        // Exact, case-sensitive match against the type list, so "TXT" or a null mtype returns
        // false.
        return containInStringArray(SWriteToFtsMsgTypeArr, msg.getMtype());
    }

    /**
     * 判断message的类型是否需要删除对应的数据
     */
    public static boolean isMessageNeedDelete(Message msg) {
        // Calling equals on the literal means a null mtype gives false instead of throwing.
        return "withdraw".equals(msg.getMtype());
    }

    private static ObjectPools.SynchronizedPool<FtsMsg> objectPools = new ObjectPools.SynchronizedPool<>(100);

    /**
     * 消息ID
     */
    private String mid = "";
    /**
     * 消息类型
     */
    private String mtype = "";
    /**
     * 发送者ID
     */
    private String sid = "";
    /**
     * 发送者名字
     */
    private String sname = "";
    /**
     * 发送时间
     */
    private long stime = 0;
    /**
     * 接收方ID
     */
    private String rid = "";
    /**
     * 接收方类型
     */
    private String rtype = "";
    /**
     * 消息cindex
     */
    private String cindex = "";
    /**
     * 接收方名字
     */
    private String rname = "";
    /**
     * 消息的文本描述
     */
    private String pt = "msg";
    /**
     * 消息体文本数据
     */
    private String content = "";

    public FtsMsg() {
    }

    /**
     * 从缓存获取或创建对象，并填充数据
     */
    public static FtsMsg obtainAndFillData(Message msg) {
        FtsMsg ftsMsg = acquireObj();
        fillFtsMsgFromMessage(ftsMsg, msg);
        return ftsMsg;
    }

    private static void fillFtsMsgFromMessage(FtsMsg ftsMsg, Message msg) {
        ftsMsg.setMid(msg.getMid());
        ftsMsg.setMtype(msg.getMtype());
        ftsMsg.setSid(msg.getSid());
        ftsMsg.setSname(msg.getSname());
        ftsMsg.setStime(msg.getStime());
        ftsMsg.setRid(msg.getRid());
        ftsMsg.setRtype(msg.getRtype());
        ftsMsg.setCindex(msg.getCindex());
        ftsMsg.setRname(msg.getRname());
        ftsMsg.setPt(msg.getPt());
        // Without a body the content stays "", because new rows start with it and recycled rows
        // are reset to it.
        if (null != msg.getBody()) {
            ftsMsg.setContent(msg.getBody().getContent());
        }
    }

    /**
     * 存入缓存池前，先重置数据
     */
    void reset() {
        // Restores every field to its declared default, including pt back to "msg", so a pooled
        // row matches a newly built one.
        mid = "";
        mtype = "";
        sid = "";
        sname = "";
        stime = 0;
        rid = "";
        rtype = "";
        cindex = "";
        rname = "";
        pt = "msg";
        content = "";
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMtype() {
        return mtype;
    }

    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public long getStime() {
        return stime;
    }

    public void setStime(long stime) {
        this.stime = stime;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getRtype() {
        return rtype;
    }

    public void setRtype(String rtype) {
        this.rtype = rtype;
    }

    public String getCindex() {
        return cindex;
    }

    public void setCindex(String cindex) {
        this.cindex = cindex;
    }

    public String getRname() {
        return rname;
    }

    public void setRname(String rname) {
        this.rname = rname;
    }

    public String getPt() {
        return pt;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    private static FtsMsg acquireObj() {
        // acquire can return null, for example before any row has been released, and then a new
        // row is built.
        FtsMsg obj = objectPools.acquire();
        if (null == obj) {
            obj = new FtsMsg();
        }
        return obj;
    }

    /**
     * 用完后增加回收
     */
    public static void recyclerRObj(FtsMsg item) {
        if (null == item) {
            return;
        }
        // Reset comes before release so no message data stays in the pool.
        item.reset();
        objectPools.release(item);
    }

    /**
     * 回收所有
     */
    public static void recyclerAllRObj(List<FtsMsg> items) {
        if (null == items) {
            return;
        }
        for (FtsMsg item : items) {
            if (null != item) {
                item.reset();
            }
            objectPools.release(item);
        }
    }

    public static boolean containInStringArray(final String[] arr, String targetValue) {
        // A null or empty array returns false. Each array element must be non-null, because equals
        // is called on it.
        if (null == arr || arr.length <= 0) {
            return false;
        }

        for (String s : arr) {
            if (s.equals(targetValue))
                return true;
        }
        return false;
    }

}
