package com.zallero.crowdcontrol.webharvest.plugin.selenium;

import static com.zallero.crowdcontrol.webharvest.ScraperRun.example;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.run;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.sessionIds;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.statistics;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.workfusion.rpa.helpers.utils.ApiUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.webharvest.runtime.ScraperContext;

class RobotPluginTest {

    @Test
    void robotOpensSessionWithCapabilitiesAndClosesIt() throws Exception {
        ScraperContext context = run(example("robot.xml"));

        List<JsonObject> statistics = statistics();
        assertEquals(2, statistics.size());
        assertEquals(1, sessionIds().size());
        JsonObject capabilities = statistics.get(0).getAsJsonObject("capabilities");
        assertEquals("1280x1024", capabilities.get("rpa:screenResolution").getAsString());
        assertFalse(capabilities.get("rpa:recordVideo").getAsBoolean());
        assertFalse(context.containsKey("seleniumDriver"));
        assertNull(ApiUtils.getDriver());
    }
}
