/*
 * Supplies fixed connection defaults that ConnectionManager uses when no address or positive port
 * was set.
 */
package com.evtanix.android.common.net;

public class ServerManager {

    public static String getServerIp() {
        return "203.0.113.1";
    }

    /**
     * <b>描述：</b> 获取服务端口
     * <p/>
     *
     * @return 服务端口
     */
    public static int getServerPort() {
        return 8887;
    }

    public static int getUsedNetType() {
        return 1;
    }
}
