/*
 * Picks the SSL socket factory for the MQ connection from the global HXIMConfigure flag. With
 * self-signed mode off it returns the factory of the platform default context. With it on, each
 * call builds a fresh TLS context whose only trust manager is TRUST_SELF_SIGNED.
 */
package com.evtanix.imsdk.mq.expands;

import com.evtanix.imsdk.config.HXIMConfigure;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * ssl 连接使用的 socket 工厂
 */
public class MQSocketFactory {

    /**
     * 接受服务器的自签名证书 (HXIMConfigure.useSelfSign), HttpPost 也用它
     */
    public static final X509TrustManager TRUST_SELF_SIGNED = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        // The empty body rejects no server chain, whatever its issuer.
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * HXIMConfigure.useSelfSign 为 true 时接受服务器的自签名证书, 否则按系统证书校验
     */
    public static SocketFactory getSSLDefaultSocketFactory() throws GeneralSecurityException {
        if (!HXIMConfigure.get().isUseSelfSign()) {
            return SSLContext.getDefault().getSocketFactory();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the platform supply one.
        context.init(null, new TrustManager[]{TRUST_SELF_SIGNED}, null);
        return context.getSocketFactory();
    }
}
