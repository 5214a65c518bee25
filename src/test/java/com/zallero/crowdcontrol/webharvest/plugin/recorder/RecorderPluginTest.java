package com.zallero.crowdcontrol.webharvest.plugin.recorder;

import static com.zallero.crowdcontrol.webharvest.ScraperRun.example;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.run;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.sessionIds;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.statistics;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.webharvest.runtime.ScraperContext;

class RecorderPluginTest {

    @Test
    void recorderPlaysScriptWithRobotsDriver() throws Exception {
        ScraperContext context = run(example("recorder.xml"), "page=data:text/html,<title>Example</title>");

        assertEquals(2, statistics().size());
        assertEquals(1, sessionIds().size());
        assertEquals("Example", context.get("title"));
    }
}
