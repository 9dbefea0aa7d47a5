/*
 * Holds the four parts of a client id and converts between them and the slash-joined form
 * deviceType/appId/appExt/username.
 */
package com.evtanix.imsdk.protocol.clientid;

public class ClientId {
    private String deviceType = "2";
    private String appId = "";
    private String appExt = "";
    private String username = "";

    public String getUsername() {
        return username;
    }

    public ClientId(String deviceType, String appId, String appExt, String username) {
        this.deviceType = deviceType;
        this.appId = appId;
        this.appExt = appExt;
        this.username = username;
    }

    public String createClientIdStr() {
        return this.deviceType + "/" + this.appId + "/" + this.appExt + "/" + this.username;
    }

    public static ClientId parseClientId(String clientIdStr) {
        // String.split drops trailing empty strings, so "2/app/ext/" gives three parts and null is
        // returned; segments beyond the fourth are ignored.
        String[] idStrs = clientIdStr.split("/");
        if (idStrs.length < 4) {
            return null;
        }
        return new ClientId(idStrs[0], idStrs[1], idStrs[2], idStrs[3]);
    }


}
