/*
 * Describes one driver session to the bot agent. The constructor fixes the name, type,
 * capabilities and start flags, while the session id, the error text and the close flag are filled
 * in later. toString renders every non-null field as JSON.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import com.workfusion.utils.gson.GsonUtils;

import java.util.Map;

/** What the bot agent is told about a driver session. */
public class DriverInfo {
    private final String name;
    private final String type;
    private Boolean closeOnCompletion;
    private final Map<String, ?> capabilities;
    private final Boolean startInPrivate;
    private final Boolean blockImages;
    private final Boolean maximizeOnStartup;
    private String sessionId;
    private String error;

    public DriverInfo(String name, String type, Boolean closeOnCompletion, Map<String, ?> capabilities,
                      Boolean startInPrivate, Boolean blockImages, Boolean maximizeOnStartup) {
        this.name = name;
        this.type = type;
        this.closeOnCompletion = closeOnCompletion;
        this.capabilities = capabilities;
        this.startInPrivate = startInPrivate;
        this.blockImages = blockImages;
        this.maximizeOnStartup = maximizeOnStartup;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isCloseOnCompletion() {
        // Unboxes the field, so closeOnCompletion must be set before this is called; if it is
        // null, this throws NullPointerException.
        return closeOnCompletion;
    }

    public void setCloseOnCompletion(Boolean closeOnCompletion) {
        this.closeOnCompletion = closeOnCompletion;
    }

    public void setError(Throwable error) {
        // Stores text rather than the throwable: a null error gives the string null, and any other
        // error gives its class name and message.
        this.error = String.valueOf(error);
    }

    @Override
    public String toString() {
        return GsonUtils.GSON.toJson(this);
    }
}
