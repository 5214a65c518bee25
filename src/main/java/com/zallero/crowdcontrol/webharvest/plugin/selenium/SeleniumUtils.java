/*
 * Helpers for robot drivers: a check of the requested type against the supported list, and two
 * ways to quit a driver that log errors instead of throwing them.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import com.zallero.crowdcontrol.webharvest.util.HelperUtil;
import com.workfusion.rpa.driver.Driver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;

public class SeleniumUtils {
    private static final Logger logger = LoggerFactory.getLogger(SeleniumUtils.class);

    public static void throwExceptionIfNotSupportedDriver(String driverType) {
        // Matching is exact and case-sensitive, so opera or Chrome fail, and the error message
        // lists the supported types.
        if (!HelperUtil.getDriversRobot().contains(driverType)) {
            throw new PluginException(String.format("Driver type '%s' is not supported, supported types are %s",
                    driverType, HelperUtil.getDriversRobot()));
        }
    }

    public static void closeDriverQuietly(Driver driver) {
        if (driver != null) {
            try {
                driver.quit();
            } catch (Exception e) {
                // Any exception from quit is logged at warn level with its stack and then
                // swallowed, so a cleanup loop carries on with the next driver.
                logger.warn("Failed to close the driver: {}", e.getMessage(), e);
            }
        }
    }

    /** Also removes the driver from the running robotics flow, so it is not reused. */
    public static void closeDriverQuietly(Scraper scraper, Driver driver) {
        RoboticsFlowPlugin flow = (RoboticsFlowPlugin) scraper.getRunningProcessorOfType(RoboticsFlowPlugin.class);
        if (flow != null && driver != null) {
            // Unregistering first keeps the flow from handing out this driver again or quitting it
            // a second time when the flow ends.
            flow.removeDriver(driver);
        }
        closeDriverQuietly(driver);
    }
}
