package org.webharvest.exception;

/** Stand-in for the Web-Harvest engine that loads the plugins: a plugin's failure. */
public class PluginException extends RuntimeException {
    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
