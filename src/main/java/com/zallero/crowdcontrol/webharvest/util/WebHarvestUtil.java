/*
 * Reads scraper context variables as text, and builds the proxy and web service settings from
 * them.
 */
package com.zallero.crowdcontrol.webharvest.util;

import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;

import org.apache.commons.lang3.math.NumberUtils;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;

public class WebHarvestUtil {

    /** The context variable as text, or null. */
    public static String getPropertyValue(ScraperContext context, String name) {
        Object value = context.get(name);
        // Any object is turned into its toString, so the number 8080 comes back as the text 8080.
        return value == null ? null : value.toString();
    }

    /** Null when no proxyHost is set. */
    public static ProxyInfo getProxyInfo(Scraper scraper) {
        ScraperContext context = scraper.getContext();
        String host = getPropertyValue(context, "proxyHost");
        if (host == null) {
            return null;
        }
        // NumberUtils.toInt gives 0 when proxyPort is missing or not a number; the user and
        // password may stay null.
        return new ProxyInfo(host, NumberUtils.toInt(getPropertyValue(context, "proxyPort")),
                getPropertyValue(context, "proxyUser"), getPropertyValue(context, "proxyPassword"));
    }

    public static WebServiceConnectionProperties createBaseConnectionProperties(ScraperContext context) {
        // webServiceUrl may be null here, and CachedWebServiceFactory rejects a null URL when it
        // caches the client.
        return new WebServiceConnectionProperties(getPropertyValue(context, "webServiceUrl"));
    }
}
