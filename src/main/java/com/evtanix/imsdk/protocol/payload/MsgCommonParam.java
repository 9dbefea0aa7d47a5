/*
 * Message parameters kept in a small static free list. obtain pops a pooled instance or allocates
 * a new one, and recycle restores the defaults and pushes the instance back while fewer than 10
 * are pooled. Every pool change is guarded by sPoolSync.
 */
package com.evtanix.imsdk.protocol.payload;

public class MsgCommonParam {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private String to;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    private int level = 0;

    public int getLevel() {
        return level;
    }

    private String atStr;

    public String getAtStr() {
        return atStr;
    }

    private String toName = "";

    public String getToName() {
        return toName;
    }

    public void setToName(String value) {
        toName = value;
    }

    private String readlist;

    public String getReadlist() {
        return readlist;
    }

    private String pt = "msg";

    public String getPt() {
        return pt;
    }

    /**
     * Restores the same values the field initializers give, so an instance handed out by obtain
     * looks like a freshly built one.
     */
    private void reset() {
        type = null;
        to = null;
        toName = "";
        atStr = null;
        level = 0;
        readlist = null;
        pt = "msg";
    }

    private static final Object sPoolSync = new Object();
    static MsgCommonParam sPool;
    private static int sPoolSize = 0;
    /**
     * Links pooled instances into a singly linked list headed by sPool; it is null while an
     * instance is in use.
     */
    private MsgCommonParam next;

    public static MsgCommonParam obtain() {
        synchronized (sPoolSync) {
            if (sPool != null) {
                MsgCommonParam m = sPool;
                sPool = m.next;
                m.next = null;
                sPoolSize--;
                return m;
            }
        }
        return new MsgCommonParam();
    }

    public void recycle() {
        // The reset runs even when the pool is full, and the instance is then simply dropped;
        // callers should not keep using an instance after recycle.
        reset();
        synchronized (sPoolSync) {
            if (sPoolSize < 10) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

}
