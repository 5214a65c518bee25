/*
 * Runs robot and robotics-flow configs through ScraperRun and uses the statistics reports to check
 * how many sessions opened, which capabilities reached the grid and how a flow reuses a driver by
 * name. The helpers build configs that register both plugins and contain a robot named a whose
 * single capability element has the value robot.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import static com.zallero.crowdcontrol.webharvest.ScraperRun.example;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.run;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.sessionIds;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.statistics;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.workfusion.mfw.bridge.NativeTimeoutException;
import com.workfusion.rpa.helpers.utils.ApiUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.ScraperContext;

class RobotPluginTest {

    private static String config(String body) {
        return "<config><register-plugin class='" + RoboticsFlowPlugin.class.getName() + "'/>"
                + "<register-plugin class='" + RobotPlugin.class.getName() + "'/>" + body + "</config>";
    }

    private static String robot(String driver, String attributes, String capability) {
        // The fixed name a makes two robots in one flow refer to the same registered driver name.
        return "<robot driver='" + driver + "' name='a' " + attributes + "><capability name='" + capability + "' value='robot'/></robot>";
    }

    @Test
    void robotOpensSessionWithCapabilitiesAndClosesIt() throws Exception {
        ScraperContext context = run(example("robot.xml"));

        List<JsonObject> statistics = statistics();
        // Two reports share one session id; the first report's capabilities must hold the screen
        // resolution as text and recordVideo as a Boolean false.
        assertEquals(2, statistics.size());
        assertEquals(1, sessionIds().size());
        JsonObject capabilities = statistics.get(0).getAsJsonObject("capabilities");
        assertEquals("1280x1024", capabilities.get("rpa:screenResolution").getAsString());
        assertFalse(capabilities.get("rpa:recordVideo").getAsBoolean());
        // After the run, no seleniumDriver variable may remain in the context and no driver may be
        // left in ApiUtils.
        assertFalse(context.containsKey("seleniumDriver"));
        assertNull(ApiUtils.getDriver());
    }

    @Test
    void unsupportedDriverFailsBeforeAnySession() {
        PluginException error = assertThrows(PluginException.class, () -> run(config(robot("opera", "", "rpa:x"))));

        assertTrue(error.getMessage().contains("opera"));
        // No report at all means the type check fails before any session is opened.
        assertTrue(statistics().isEmpty());
    }

    @Test
    void isMFWExceptionLooksThroughTheCauseChain() {
        RobotPlugin plugin = new RobotPlugin();
        Exception looped = new Exception();
        // initCause closes a loop from looped to its cause and back, so the check must stop at a
        // repeated cause instead of walking the chain forever.
        looped.initCause(new Exception(looped));

        // A NativeTimeoutException two causes deep still counts; a chain without one does not.
        assertTrue(plugin.isMFWException(new RuntimeException(new IllegalStateException(new NativeTimeoutException()))));
        assertFalse(plugin.isMFWException(new RuntimeException(new IllegalStateException())));
        assertFalse(plugin.isMFWException(looped));
    }

    @Test
    void flowSharesCapabilitiesAndReusesAnOpenDriverByName() throws Exception {
        // The flow sets rpa:shared to flow and rpa:flow to true; the first robot keeps its driver
        // open and sets rpa:shared to robot, and the second robot, googlechrome, must reuse that
        // driver.
        run(config("<robotics-flow><capability name='rpa:shared' value='flow'/><capability name='rpa:flow' value='true'/>"
                + robot("chrome", "close-on-completion='false'", "rpa:shared")
                + robot("googlechrome", "", "rpa:second") + "</robotics-flow>"));

        // Three reports come from one session; in the first report the robot's value beats the
        // flow's, and the flow's true arrives as a Boolean.
        assertEquals(3, statistics().size());
        assertEquals(1, sessionIds().size());
        JsonObject capabilities = statistics().get(0).getAsJsonObject("capabilities");
        assertEquals("robot", capabilities.get("rpa:shared").getAsString());
        assertTrue(capabilities.get("rpa:flow").getAsBoolean());
    }

    @Test
    void flowRefusesAnOpenDriverOfAnotherTypeOrSession() {
        // A kept-open chrome driver named a, followed by a universal robot with that name, must be
        // refused.
        PluginException error = assertThrows(PluginException.class, () -> run(config("<robotics-flow>"
                + robot("chrome", "close-on-completion='false'", "rpa:x") + robot("universal", "", "rpa:x") + "</robotics-flow>")));
        assertTrue(error.getMessage().contains("Driver's browser type is not equal to cached driver type"));

        // The session-id attribute must be accepted, and a sessionId other than the open driver's
        // must be refused.
        assertTrue(Arrays.asList(new RobotPlugin().getValidAttributes()).contains(RobotPlugin.ATTRIBUTE_SESSION_ID));
        error = assertThrows(PluginException.class, () -> run(config("<robotics-flow>"
                + robot("chrome", "close-on-completion='false'", "rpa:x") + robot("chrome", "session-id='other'", "rpa:x") + "</robotics-flow>")));
        assertTrue(error.getMessage().contains("Driver's sessionId is not equal to cached driver sessionId"));
    }
}
