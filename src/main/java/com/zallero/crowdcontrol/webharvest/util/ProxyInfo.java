/*
 * Immutable proxy settings: a host, a numeric port and credentials that may be null, as
 * WebHarvestUtil reads them from the scraper context, where a missing or unreadable port becomes
 * 0.
 */
package com.zallero.crowdcontrol.webharvest.util;

public class ProxyInfo {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxyInfo(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
