/*
 * Turns a raw state-change notification into a StateChangePayload. The bytes are read as JSON, and
 * the clientid and optional ts are copied over. The topic name then decides the state: a connect
 * notice gets state 1 and the username from the JSON, while any other notice gets state 2, the
 * reason from the JSON, and the username from the last segment of the parsed client id. Unreadable
 * or incomplete JSON yields null.
 */
package com.evtanix.imsdk.protocol.StateChange;

import com.evtanix.imsdk.protocol.clientid.ClientId;
import com.evtanix.imsdk.topic.CreateTopic;
import com.evtanix.imsdk.utils.HXIMLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class StateChangePayload {
    private String clientid;
    private int state;
    private String reason;
    private String username;
    private long ts;

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    @Override
    public String toString() {
        return "StateChangePayload{" +
                "clientid='" + clientid + '\'' +
                ", state=" + state +
                ", reason='" + reason + '\'' +
                ", username='" + username + '\'' +
                ", ts=" + ts +
                '}';
    }

    /**
     * A "clientid" string is required; if it is absent, getString throws JSONException, the trace
     * is printed and null is returned instead of a partial payload.
     */
    public static StateChangePayload parseStateChangeData(String topicName, byte[] data) {
        try {
            // new String(data) decodes with the platform default charset.
            JSONObject json = new JSONObject(new String(data));
            StateChangePayload payload = new StateChangePayload();
            String clientidStr = json.getString("clientid");
            payload.setClientid(clientidStr);
            if (json.has("ts")) {
                payload.setTs(json.getLong("ts"));
            }
            HXIMLogger.get().debug("parseStateChangeData ------->clientid=" + clientidStr, null);
            ClientId clientId = ClientId.parseClientId(clientidStr);
            // A malformed client id is only logged; parsing continues, and on the non-connect path
            // the username is simply left unset.
            if (clientId == null) {
                HXIMLogger.get().debug("parseStateChangeData parseClientId is null>error!", null);
            }
            if (CreateTopic.isStateChageTopicConnect(topicName)) {
                payload.setState(1);
                if (json.has("username")) {
                    payload.setUsername(json.getString("username"));
                }
            } else {
                payload.setState(2);
                if (json.has("reason")) {
                    payload.setReason(json.getString("reason"));
                }
                // Example: clientid "2/app/ext/u1" on a non-connect topic gives state 2 and
                // username "u1".
                if (clientId != null) {
                    payload.setUsername(clientId.getUsername());
                }
            }
            return payload;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
