/*
 * Builds chat message payloads in both directions. An instance starts from a MessagePayload's
 * type, content and ext plus defaults, and takes further fields through chained setters. It then
 * either serializes them as compact JSON with short keys (id, tp, sn, ts, ct, ex, tn and others)
 * or maps them into a Message. The static toMessage overloads do the reverse: they parse that JSON
 * back into a Message, deriving receiver type, receiver id and session id from the topic when one
 * is present.
 */
package com.evtanix.imsdk.protocol.payload;

import android.text.TextUtils;

import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.protocol.message.MessagePayload;

import org.json.JSONObject;

public class PayloadBuilder {
    private String topic;
    private String mid;
    private String mtype;
    private String sname;
    private long stime;
    private String rid;
    private String rname;
    private String rtype;
    private String content;
    private String sid;
    private JSONObject ext;
    private int ua;
    private String pt;
    private int level;
    private String readlist;
    private String atString;

    /**
     * Every string field starts empty and ext starts as an empty object, so toPayloadString can
     * skip unset values. ua defaults to 3, pt to "msg" and level to 0, and the MessagePayload's
     * content, ext and mtype then replace the defaults.
     */
    public PayloadBuilder(MessagePayload messagePayload) {
        topic = "";
        mid = "";
        mtype = "";
        sname = "";
        stime = 0;
        rid = "";
        rname = "";
        rtype = "";
        content = "";
        sid = "";
        ext = new JSONObject();
        ua = 3;
        pt = "msg";
        level = 0;
        setContent(messagePayload.getContent()).setExt(messagePayload.getExt()).setContent(messagePayload.getContent()).setMtype(messagePayload.getMtype());
    }

    public PayloadBuilder setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public PayloadBuilder setMid(String mid) {
        this.mid = mid;
        return this;
    }

    public PayloadBuilder setMtype(String mtype) {
        this.mtype = mtype;
        return this;
    }

    public PayloadBuilder setSname(String sname) {
        this.sname = sname;
        return this;
    }

    public PayloadBuilder setStime(long stime) {
        this.stime = stime;
        return this;
    }

    public PayloadBuilder setRid(String rid) {
        this.rid = rid;
        return this;
    }

    public PayloadBuilder setRtype(String rtype) {
        this.rtype = rtype;
        return this;
    }

    public PayloadBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public PayloadBuilder setExt(JSONObject ext) {
        this.ext = ext;
        return this;
    }

    public PayloadBuilder setRname(String rname) {
        this.rname = rname;
        return this;
    }

    public PayloadBuilder setAtList(String str) {
        atString = str;
        return this;
    }

    public PayloadBuilder setPt(String value) {
        pt = value;
        return this;
    }

    public PayloadBuilder setLevel(int value) {
        level = value;
        return this;
    }

    public PayloadBuilder setReadList(String value) {
        readlist = value;
        return this;
    }

    /**
     * getBytes encodes with the platform default charset.
     */
    public byte[] toPayload() {
        return toPayloadString().getBytes();
    }

    /**
     * Null or empty strings are left out, while ts, ua and level are always written and ex is
     * written whenever ext is not null. An exception from put is only printed, so the JSON built
     * up to that point is returned.
     */
    public String toPayloadString() {
        JSONObject payloadJson = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mid)) {
                payloadJson.put("id", mid);
            }
            if (!TextUtils.isEmpty(mtype)) {
                payloadJson.put("tp", mtype);

            }
            if (!TextUtils.isEmpty(sname)) {
                payloadJson.put("sn", sname);
            }
            payloadJson.put("ts", stime);
            if (!TextUtils.isEmpty(content)) {
                payloadJson.put("ct", content);
            }
            if (!TextUtils.isEmpty(rid)) {
                payloadJson.put("rid", rid);
            }
            if (!TextUtils.isEmpty(sid)) {
                payloadJson.put("sid", sid);
            }
            if (ext != null) {
                payloadJson.put("ex", ext);
            }
            if (!TextUtils.isEmpty(topic)) {
                payloadJson.put("tn", topic);
            }
            payloadJson.put("ua", ua);
            if (!TextUtils.isEmpty(rname)) {
                payloadJson.put("rn", rname);
            }
            if (!TextUtils.isEmpty(atString)) {
                payloadJson.put("at", atString);
            }
            if (!TextUtils.isEmpty(pt)) {
                payloadJson.put("pt", pt);
            }
            payloadJson.put("level", level);
            if (!TextUtils.isEmpty(readlist)) {
                payloadJson.put("readlist", readlist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payloadJson.toString();
    }

    /**
     * A non-empty topic overrides rtype and rid and supplies the sid, and it needs at least three
     * segments; without a topic, the set rtype and rid are used and sid is empty. Example: topic
     * "a/b/c/d/e" gives rtype "c", rid "d", sid "e".
     */
    public Message toMessage() {
        String rtype = this.rtype;
        String rid = this.rid;
        String sid = "";
        if (!TextUtils.isEmpty(topic)) {
            String[] topicStrs = topic.split("/");
            rtype = topicStrs[2];
            rid = topicStrs[topicStrs.length - 2];
            sid = topicStrs[topicStrs.length - 1];
        }

        Message msg = new Message();
        msg.setSid(sid);
        msg.setRid(rid);
        msg.setRtype(rtype);

        msg.setMid(mid);
        msg.setMtype(mtype);
        msg.setSname(sname);
        msg.setStime(stime);
        msg.setRname(rname);
        msg.setUa(ua);
        msg.setAt(atString);
        msg.setPt(pt);
        msg.setLevel(level);
        msg.setReadlist(readlist);
        Message.Body body = new Message.Body();
        body.setContent(content);
        // The body keeps ext as its JSON text, the same string form the static parser stores from
        // "ex".
        body.setExt(ext.toString());
        msg.setBody(body);
        return msg;
    }

    /**
     * Decodes with the platform default charset; malformed JSON surfaces as the declared
     * exception.
     */
    public static Message toMessage(byte[] payloadBytes) throws Exception {
        return toMessage(new String(payloadBytes));
    }

    public static Message toMessage(String payloadString) throws Exception {
        JSONObject json = new JSONObject(payloadString);
        String rtype = "";
        String rid = "";
        String sid = "";
        // "tn" takes precedence: when it is present but empty, rid and sid stay empty even if
        // "rid" and "sid" keys exist. rtype is only ever filled from a topic.
        if (json.has("tn")) {
            String topic = json.getString("tn");
            if (!TextUtils.isEmpty(topic)) {
                String[] topicStrs = topic.split("/");
                rtype = topicStrs[2];
                rid = topicStrs[topicStrs.length - 2];
                sid = topicStrs[topicStrs.length - 1];
            }
        } else {
            if (json.has("rid")) {
                rid = json.getString("rid");
            }
            if (json.has("sid")) {
                sid = json.getString("sid");
            }
        }

        Message msg = new Message();
        msg.setSid(sid);
        msg.setRid(rid);
        msg.setRtype(rtype);
        // optString, optLong and optInt give "", 0 and 0 for missing keys, whereas ua is set only
        // when present so the Message keeps its own value otherwise.
        msg.setMid(json.optString("id"));
        msg.setMtype(json.optString("tp"));
        msg.setSname(json.optString("sn"));
        msg.setRname(json.optString("rn"));
        msg.setStime(json.optLong("ts"));
        if (json.has("ua")) {
            msg.setUa(json.getInt("ua"));
        }
        msg.setAt(json.optString("at"));
        msg.setLevel(json.optInt("level"));
        msg.setReadlist(json.optString("readlist"));
        msg.setPt(json.optString("pt"));
        Message.Body body = new Message.Body();
        body.setContent(json.optString("ct"));
        body.setExt(json.optString("ex"));
        msg.setBody(body);
        return msg;
    }
}
