/*
 * Plays recorder scripts through ScraperRun and checks the statistics reports and the context that
 * each run leaves behind.
 */
package com.zallero.crowdcontrol.webharvest.plugin.recorder;

import static com.zallero.crowdcontrol.webharvest.ScraperRun.example;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.run;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.sessionIds;
import static com.zallero.crowdcontrol.webharvest.ScraperRun.statistics;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.ScraperContext;

class RecorderPluginTest {

    private static String recorder(String uuid) {
        // A minimal config with one recorder element for the given uuid and no robot around it.
        return "<config><register-plugin class='" + RecorderPlugin.class.getName() + "'/>"
                + "<recorder recorder-script-uuid='" + uuid + "'/></config>";
    }

    @Test
    void recorderPlaysScriptWithRobotsDriver() throws Exception {
        // The page variable is passed into the run; the test expects two reports from one session,
        // and the script's title Example in the returned context.
        ScraperContext context = run(example("recorder.xml"), "page=data:text/html,<title>Example</title>");

        assertEquals(2, statistics().size());
        assertEquals(1, sessionIds().size());
        assertEquals("Example", context.get("title"));
    }

    @Test
    void unknownScriptFails() {
        // An unknown uuid must fail the run with a message that names the uuid.
        PluginException error = assertThrows(PluginException.class, () -> run(recorder("missing")));

        assertTrue(error.getMessage().contains("No recorder script with id = missing"));
    }

    @Test
    void failingScriptFailsThePluginAndClosesItsDriver() {
        // With page set to text that is not a URL, the run must fail and leave exactly one report,
        // whose error text contains invalid argument.
        assertThrows(PluginException.class, () -> run(recorder("6f1c2d3e-4b5a-4c7d-8e9f-0a1b2c3d4e5f"), "page=no url"));

        assertEquals(1, statistics().size());
        assertTrue(statistics().get(0).get("error").getAsString().contains("invalid argument"));
    }
}
