/*
 * Holds one conversation's partner id and type, display fields, draft, extras, flags, counters and
 * last time, and carries them across processes through Parcelable or Java serialization. Parceling
 * writes and reads the sixteen data fields in one fixed order, so the Parcel constructor and
 * writeToParcel must change together. obtain() reuses instances from a static singly linked pool
 * guarded by one lock, and falls back to a new object. The last message is looked up by cid in the
 * persistence store chosen by uid.
 */
package com.evtanix.imsdk.msg.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evtanix.imsdk.msg.persistence.MessagePersistence;

import java.io.Serializable;

/**
 * IM-会话(Conversation)
 */

public class Conversation implements Parcelable, Serializable {
    // 复用池
    static Conversation sPool;
    /**
     * Number of objects chained in the pool; obtain lowers it by one each time it takes an object.
     */
    private static int sPoolSize;
    /**
     * One lock guards sPool, sPoolSize and the next links, so two threads cannot pop the same
     * object.
     */
    private static final Object sPoolSync = new Object();
    /**
     * Link to the next pooled object. obtain clears it so a handed-out object holds no reference
     * into the pool.
     */
    private Conversation next;

    /**
     * Local row id. It has a setter but is read back only through parceling and toString.
     */
    private long id = 0;
    private String uid = "";
    /**
     * 对话ID
     */
    private String cid = "";
    /**
     * 会话对象ID（用户或群）
     */
    private String rid = "";
    /**
     * 会话类型
     */
    private String rtype = "";
    /**
     * 昵称
     */
    private String rname = "";
    /**
     * 头像
     */
    private String ravatar = "";
    /**
     * 当前设备id实体对象
     */
    private String rdevice = "";
    /**
     * 会话草稿
     */
    private String draft = "";
    /**
     * 会话附属信息，用于扩展
     */
    private String extras = "";
    /**
     * 是否置顶
     */
    private boolean top = false;
    /**
     * 是否不提醒
     */
    private boolean unremind = false;
    /**
     * 未读消息数
     */
    private int unread = 0;
    /**
     * 最后一条消息时间
     */
    private long lasttime = 0;
    /**
     * 会话状态
     */
    private int status = 1;
    /**
     * 提及数
     */
    private int mentionCount = 0;

    public Conversation() {

    }

    /**
     * Reads in exactly the order writeToParcel writes; a field read out of place takes another
     * field's bytes and shifts every later one. Booleans come back from single bytes, where any
     * nonzero byte means true.
     */
    protected Conversation(Parcel in) {
        id = in.readLong();
        uid = in.readString();
        cid = in.readString();
        rid = in.readString();
        rtype = in.readString();
        rname = in.readString();
        ravatar = in.readString();
        rdevice = in.readString();
        draft = in.readString();
        extras = in.readString();
        top = in.readByte() != 0;
        unremind = in.readByte() != 0;
        unread = in.readInt();
        lasttime = in.readLong();
        status = in.readInt();
        mentionCount = in.readInt();
    }

    /**
     * Android calls this static CREATOR to rebuild instances from a Parcel; newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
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

    public String getRname() {
        return rname;
    }

    public void setRname(String rname) {
        this.rname = rname;
    }

    public String getRavatar() {
        return ravatar;
    }

    public void setRavatar(String ravatar) {
        this.ravatar = ravatar;
    }

    public String getRdevice() {
        return rdevice;
    }

    public void setRdevice(String rdevice) {
        this.rdevice = rdevice;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isUnremind() {
        return unremind;
    }

    public void setUnremind(boolean unremind) {
        this.unremind = unremind;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public long getLasttime() {
        return lasttime;
    }

    public void setLasttime(long lasttime) {
        this.lasttime = lasttime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMentionCount() {
        return mentionCount;
    }

    public void setMentionCount(int mentionCount) {
        this.mentionCount = mentionCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format shared with the Parcel constructor, so a new field must go
        // at the same position in both.
        dest.writeLong(id);
        dest.writeString(uid);
        dest.writeString(cid);
        dest.writeString(rid);
        dest.writeString(rtype);
        dest.writeString(rname);
        dest.writeString(ravatar);
        dest.writeString(rdevice);
        dest.writeString(draft);
        dest.writeString(extras);
        // Booleans are written as bytes, 1 for true and 0 for false.
        dest.writeByte((byte) (top ? 1 : 0));
        dest.writeByte((byte) (unremind ? 1 : 0));
        dest.writeInt(unread);
        dest.writeLong(lasttime);
        dest.writeInt(status);
        dest.writeInt(mentionCount);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * The store is picked by uid, so uid must be set before this method or getLastMessage is
     * called.
     */
    public MessagePersistence getPersistence() {
        return MessagePersistence.get(getUid());
    }

    /**
     * Queries the uid's store by cid; the Context is passed through unchanged.
     */
    public Message getLastMessage(Context context) {
        return getPersistence().getLastMessage(context, getCid());
    }

    @Override
    public String toString() {
        return "Conversation{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", cid='" + cid + '\'' +
                ", rid='" + rid + '\'' +
                ", rtype='" + rtype + '\'' +
                ", rname='" + rname + '\'' +
                ", ravatar='" + ravatar + '\'' +
                ", rdevice='" + rdevice + '\'' +
                ", draft='" + draft + '\'' +
                ", extras='" + extras + '\'' +
                ", top=" + top +
                ", unremind=" + unremind +
                ", unread=" + unread +
                ", lasttime=" + lasttime +
                ", status=" + status +
                '}';
    }

    /**
     * 从复用池获取对象，池为空时新建
     */
    public static Conversation obtain() {
        // Pops the head under the lock; when the pool is empty, a new object is built after the
        // lock is released. Example: with A then B pooled, a call returns A, leaves B as head and
        // lowers sPoolSize by one.
        synchronized (sPoolSync) {
            if (sPool != null) {
                Conversation m = sPool;
                sPool = m.next;
                m.next = null;
                sPoolSize--;
                return m;
            }
        }
        return new Conversation();
    }
}
