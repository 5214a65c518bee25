package org.webharvest.utils;

/** Stand-in for the Web-Harvest engine that loads the plugins: its utilities. */
public class CommonUtil {
    public static String nvl(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}
