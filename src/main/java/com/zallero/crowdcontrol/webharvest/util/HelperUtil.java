/*
 * Supported robot driver types, and the mapping of alias names onto them.
 */
package com.zallero.crowdcontrol.webharvest.util;

import java.util.Arrays;
import java.util.List;

public class HelperUtil {
    private static final List<String> DRIVERS_ROBOT = Arrays.asList("chrome", "firefox", "universal", "desktop");

    public static List<String> getDriversRobot() {
        return DRIVERS_ROBOT;
    }

    public static String getDriverSynonym(String type) {
        // Lowercases first, then maps two aliases: GoogleChrome gives chrome and FF gives firefox,
        // while anything else, such as Opera, comes back lowercased as opera; a null type throws.
        String driverType = type.toLowerCase();
        switch (driverType) {
            case "googlechrome":
                return "chrome";
            case "ff":
                return "firefox";
            default:
                return driverType;
        }
    }
}
