package com.zallero.crowdcontrol.webharvest.util;

/** The proxy as the capability builder takes it. */
public class ProxyInfoRpaInternal extends ProxyInfo {
    public ProxyInfoRpaInternal(String host, int port, String username, String password) {
        super(host, port, username, password);
    }
}
