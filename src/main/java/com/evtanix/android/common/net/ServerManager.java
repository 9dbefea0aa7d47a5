package com.evtanix.android.common.net;

public class ServerManager {

    /**
     * Defaults, used only when setServerAddress gave no ip or a port of 0 or less. The ip is the
     * setting "push.server.ip" (a system property), 203.0.113.1 when unset.
     */
    public static String getServerIp() {
        return System.getProperty("push.server.ip", "203.0.113.1");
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
