/*
 * Holds one chat message (sender, receiver, times, state fields and an optional Body with text
 * content and an extension string) and carries it across processes through Parcelable or Java
 * serialization. The Parcel constructor and writeToParcel walk the same twenty-three values in the
 * same order, with the Body nested as its own Parcelable, so the two must change together. FtsMsg
 * builds search rows from this class's getters: ids, type, names, times, cindex, pt and the body
 * content.
 */
package com.evtanix.imsdk.msg.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * IM-消息(Message)
 */

public class Message implements Parcelable, Serializable {
    /**
     * The no-arg constructor sets content and ext to ""; parceling writes content before ext.
     */
    public static class Body implements Parcelable, Serializable {
        private String content;
        private String ext;

        public Body() {
            content = "";
            ext = "";
        }

        /**
         * Reads content and then ext, matching writeToParcel; a null written there comes back as
         * null.
         */
        protected Body(Parcel in) {
            content = in.readString();
            ext = in.readString();
        }

        /**
         * readParcelable in Message's Parcel constructor rebuilds Body through this CREATOR.
         */
        public static final Creator<Body> CREATOR = new Creator<Body>() {
            @Override
            public Body createFromParcel(Parcel in) {
                return new Body(in);
            }

            @Override
            public Body[] newArray(int size) {
                return new Body[size];
            }
        };

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        @Override
        public String toString() {
            return "Body{" +
                    "content='" + content + '\'' +
                    ", ext='" + ext + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(content);
            dest.writeString(ext);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * 消息本地ID
     */
    private long id = 0;

    /**
     * 用户ID
     */
    private String uid = "";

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
     * 发送者显示名字
     */
    private String sname = "";

    /**
     * 发送时间
     */
    private long stime = 0;

    /**
     * 接收者ID
     */
    private String rid = "";

    /**
     * 接收消息类型
     */
    private String rtype = "";

    /**
     * 接收时间
     */
    private long rtime = 0;
    /**
     * 消息数据
     */
    private Body body = null;

    /**
     * 消息序号
     */
    private String cindex = "";

    /**
     * 是否未读
     */
    private boolean unread = true;
    /**
     * 是否接收的消息
     */
    private boolean received = false;

    /**
     * 消息状态
     */
    private int status = 0;

    /**
     * 消息附录信息
     */
    private String extra;
    /**
     * 接收方name
     */
    private String rname = "";
    /**
     * user action
     */
    private int ua = 3;
    /**
     * at信息
     */
    private String at         = "";
    /**
     * 消息的文本描述
     */
    private String pt = "msg";

    /**
     * 等级
     */
    private int level = 0;

    /**
     * 已读列表
     */
    private String readlist = "";

    /**
     * Defaults leave body and extra null while the other strings start as "", so callers of
     * getBody must handle null, as FtsMsg does.
     */
    public Message() {
    }

    /**
     * Reads must follow writeToParcel's order exactly, because one mismatch shifts every later
     * field. Example: reading flag before status would put the flag value into status and the
     * status value into flag.
     */
    protected Message(Parcel in) {
        id = in.readLong();
        uid = in.readString();
        mid = in.readString();
        mtype = in.readString();
        sid = in.readString();
        sname = in.readString();
        stime = in.readLong();
        rid = in.readString();
        rtype = in.readString();
        rtime = in.readLong();
        // readParcelable finds Body's CREATOR through Body's class loader; a body written as null
        // comes back as null.
        body = in.readParcelable(Body.class.getClassLoader());
        cindex = in.readString();
        unread = in.readByte() != 0;
        received = in.readByte() != 0;
        status = in.readInt();
        // flag is declared at the end of the class but sits between status and extra in the
        // parcel. Only its position in the parcel matters.
        flag = in.readInt();
        // extra may be null; writeString and readString carry a null through unchanged.
        extra = in.readString();
        rname = in.readString();
        ua = in.readInt();
        at = in.readString();
        pt = in.readString();
        level = in.readInt();
        readlist = in.readString();
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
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

    public long getRtime() {
        return rtime;
    }

    public void setRtime(long rtime) {
        this.rtime = rtime;
    }

    /**
     * Returns null unless a body was set or came in through a parcel or stream.
     */
    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public String getCindex() {
        return cindex;
    }

    public void setCindex(String cindex) {
        this.cindex = cindex;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRname() {
        return rname;
    }

    public void setRname(String rname) {
        this.rname = rname;
    }

    public int getUa() {
        return ua;
    }

    public void setUa(int ua) {
        this.ua = ua;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getPt() {
        return pt;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getReadlist() {
        return readlist;
    }

    public void setReadlist(String readlist) {
        this.readlist = readlist;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the wire order shared with the Parcel constructor, so a new field must be added
        // at the same position in both.
        dest.writeLong(id);
        dest.writeString(uid);
        dest.writeString(mid);
        dest.writeString(mtype);
        dest.writeString(sid);
        dest.writeString(sname);
        dest.writeLong(stime);
        dest.writeString(rid);
        dest.writeString(rtype);
        dest.writeLong(rtime);
        // Writes Body's class name and then its fields, or a null marker when body is null.
        dest.writeParcelable(body, flags);
        dest.writeString(cindex);
        // unread and received are written as bytes, 1 for true and 0 for false.
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeByte((byte) (received ? 1 : 0));
        dest.writeInt(status);
        dest.writeInt(flag);
        dest.writeString(extra);
        dest.writeString(rname);
        dest.writeInt(ua);
        dest.writeString(at);
        dest.writeString(pt);
        dest.writeInt(level);
        dest.writeString(readlist);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Only the fields up to status appear; flag, extra, rname, ua, at, pt, level and readlist
        // are left out of the text.
        return "Message{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", mid='" + mid + '\'' +
                ", mtype='" + mtype + '\'' +
                ", sid='" + sid + '\'' +
                ", sname='" + sname + '\'' +
                ", stime=" + stime +
                ", rid='" + rid + '\'' +
                ", rtype='" + rtype + '\'' +
                ", rtime=" + rtime +
                ", body=" + body +
                ", cindex='" + cindex + '\'' +
                ", unread=" + unread +
                ", received=" + received +
                ", status=" + status +
                '}';
    }

    /**
     * 消息标记
     */
    private int flag = 0;
}
