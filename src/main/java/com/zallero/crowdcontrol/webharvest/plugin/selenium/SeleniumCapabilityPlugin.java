/*
 * Handles a capability element with a name and a value. It types the value, then stores it on the
 * running robot or, when there is no robot, in the running robotics flow's common capabilities.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

/** Adds a capability to the enclosing robot, else to the enclosing robotics flow. */
public class SeleniumCapabilityPlugin extends WebHarvestPlugin {
    public static final String PLUGIN_NAME = "capability";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[] { "name", "value" };
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String name = evaluateAttribute("name", scraper);
        String value = evaluateAttribute("value", scraper);
        // Only the exact strings true and false become Booleans; True, yes or 1 stay strings.
        Object capability = "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
        RobotPlugin robot = (RobotPlugin) scraper.getRunningProcessorOfType(RobotPlugin.class);
        RoboticsFlowPlugin flow = (RoboticsFlowPlugin) scraper.getRunningProcessorOfType(RoboticsFlowPlugin.class);
        // A robot takes precedence over a flow, so inside a robot the flow's map is left
        // untouched; when neither is running, the capability is silently dropped.
        if (robot != null) {
            robot.addCapability(name, capability);
        } else if (flow != null) {
            flow.getCommonCapabilities().put(name, capability);
        }
        return new EmptyVariable();
    }
}
