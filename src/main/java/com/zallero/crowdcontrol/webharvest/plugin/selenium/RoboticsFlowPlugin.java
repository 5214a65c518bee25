/*
 * Scopes shared driver sessions to one robotics-flow body. Drivers added here by name can be
 * looked up again while the body runs, and capabilities set at flow level collect in a map that
 * other plugins read. When the body ends, whether it returns or throws, each driver still
 * registered is quit and the registry is emptied.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import com.workfusion.rpa.driver.Driver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ws.security.util.UUIDGenerator;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.Variable;

/** Shares drivers by name and common capabilities among the robots of its body. */
public class RoboticsFlowPlugin extends WebHarvestPlugin {
    public static final String PLUGIN_NAME = "robotics-flow";

    /**
     * Insertion order is kept, so cleanup quits drivers in the order they were added; a later
     * driver with the same name replaces the earlier entry.
     */
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Object> commonCapabilities = new HashMap<>();
    private final String pluginUUID = UUIDGenerator.getUUID();

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        try {
            return executeBody(scraper, context);
        } finally {
            drivers.values().forEach(SeleniumUtils::closeDriverQuietly);
            drivers.clear();
        }
    }

    public Driver getDriverByName(String name) {
        return drivers.get(name);
    }

    public void addDriver(Driver driver) {
        drivers.put(driver.getDriverInfo().getName(), driver);
    }

    public void removeDriver(Driver driver) {
        // Removes the entry only if the name still maps to this exact driver, so a newer driver
        // registered under that name stays.
        drivers.remove(driver.getDriverInfo().getName(), driver);
    }

    public int getDriversSize() {
        return drivers.size();
    }

    public Map<String, Object> getCommonCapabilities() {
        return commonCapabilities;
    }

    public String getPluginUUID() {
        return pluginUUID;
    }
}
