/*
 * Collects the settings of one RPA grid session through chained setters, each returning the same
 * builder, and turns them into Selenium DesiredCapabilities in build. Each setting goes under its
 * own rpa: key and is skipped while null. A proxy becomes a Selenium Proxy plus rpa:proxyUser and
 * rpa:proxyPassword entries. The custom map is copied in after everything else, so a custom entry
 * with the same key replaces the built value.
 */
package com.workfusion.rpa.driver;

import com.zallero.crowdcontrol.webharvest.util.ProxyInfoRpaInternal;

import java.util.Map;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;

/** Builds the capabilities the RPA grid reads; null values are left out, custom ones go last. */
public class CapabilityBuilder {
    private String browserType;
    private ProxyInfoRpaInternal proxyInfo;
    /**
     * Boxed so that null means unset: an unset flag adds no capability at all, which differs from
     * false.
     */
    private Boolean startInPrivate;
    private Boolean blockImages;
    private Boolean maximizeOnStartup;
    private Map<String, Object> customCapabilities;
    private String executorId;
    private Map<String, Object> parentCapabilities;

    public CapabilityBuilder setBrowserType(String browserType) {
        this.browserType = browserType;
        return this;
    }

    public CapabilityBuilder setProxyInfo(ProxyInfoRpaInternal proxyInfo) {
        this.proxyInfo = proxyInfo;
        return this;
    }

    public CapabilityBuilder setStartInPrivate(Boolean startInPrivate) {
        this.startInPrivate = startInPrivate;
        return this;
    }

    public CapabilityBuilder setBlockImages(Boolean blockImages) {
        this.blockImages = blockImages;
        return this;
    }

    public CapabilityBuilder setMaximizeOnStartup(Boolean maximizeOnStartup) {
        this.maximizeOnStartup = maximizeOnStartup;
        return this;
    }

    public CapabilityBuilder setCustomCapabilities(Map<String, Object> customCapabilities) {
        this.customCapabilities = customCapabilities;
        return this;
    }

    public CapabilityBuilder setExecutorId(String executorId) {
        this.executorId = executorId;
        return this;
    }

    public CapabilityBuilder setParentCapabilities(Map<String, Object> parentCapabilities) {
        this.parentCapabilities = parentCapabilities;
        return this;
    }

    /**
     * Creates a new capabilities object on every call from the field values as they stand at that
     * moment, so the builder can be changed and built again.
     */
    public DesiredCapabilities build() {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        put(capabilities, "rpa:browserType", browserType);
        put(capabilities, "rpa:startInPrivate", startInPrivate);
        put(capabilities, "rpa:blockImages", blockImages);
        put(capabilities, "rpa:maximizeOnStartup", maximizeOnStartup);
        put(capabilities, "rpa:executorId", executorId);
        put(capabilities, "rpa:parentCapabilities", parentCapabilities);
        if (proxyInfo != null) {
            // Host and port joined by a colon serve for both HTTP and SSL; for example, host proxy
            // and port 8080 give proxy:8080, and a null host reads null:8080.
            String address = proxyInfo.getHost() + ":" + proxyInfo.getPort();
            capabilities.setCapability(CapabilityType.PROXY, new Proxy().setHttpProxy(address).setSslProxy(address));
            put(capabilities, "rpa:proxyUser", proxyInfo.getUsername());
            put(capabilities, "rpa:proxyPassword", proxyInfo.getPassword());
        }
        if (customCapabilities != null) {
            // Runs last, so a custom capability named rpa:browserType overrides the setter's
            // value, while a custom entry whose value is null is skipped and leaves the earlier
            // one in place.
            customCapabilities.forEach((name, value) -> put(capabilities, name, value));
        }
        return capabilities;
    }

    private static void put(DesiredCapabilities capabilities, String name, Object value) {
        if (value != null) {
            capabilities.setCapability(name, value);
        }
    }
}
