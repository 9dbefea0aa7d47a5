/*
 * Stand-in for Xiaomi MiPush's pushed message (a phone vendor's push service, not served here).
 * The setters are where the push service (a stand-in server or a test) fills one in.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String topic;
    private String alias;
    private String content;
    private String description;
    private String title;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "topic={" + topic + "}, alias={" + alias + "}, title={" + title + "}, description={"
                + description + "}, content={" + content + "}";
    }
}
