/*
 * The service base URL, which CachedWebServiceFactory uses both as its cache key and as the prefix
 * of each request.
 */
package com.zallero.crowdcontrol.webharvest.web;

public class WebServiceConnectionProperties {
    private final String url;

    public WebServiceConnectionProperties(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
