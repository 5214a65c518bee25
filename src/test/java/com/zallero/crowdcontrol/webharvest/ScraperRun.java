/*
 * Test helper that runs a web-harvest config in-process and reports what the RPA services
 * received. The first run starts RpaServicesStub once per JVM on a free port and points both the
 * web service URL and the bot agent port at it. Each run clears the stub's recorded statistics
 * first, so statistics and sessionIds describe only the latest run.
 */
package com.zallero.crowdcontrol.webharvest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import stubs.RpaServicesStub;

/** Runs a config as Scraper.main does, against the grid stand-in and RpaServicesStub. */
public final class ScraperRun {
    private static int stubPort;

    public static ScraperContext run(String config, String... variables) throws Exception {
        ScraperContext context = new ScraperContext();
        context.put("webServiceUrl", "http://localhost:" + stubPort());
        context.put("rpaBotAgentPort", String.valueOf(stubPort()));
        for (String variable : variables) {
            // Splits at the first equals sign only, so a=b=c sets a to b=c; an entry without an
            // equals sign throws ArrayIndexOutOfBoundsException.
            String[] pair = variable.split("=", 2);
            context.put(pair[0], pair[1]);
        }
        RpaServicesStub.STATISTICS.clear();
        new Scraper(context).execute(ScraperConfiguration.load(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))));
        return context;
    }

    public static String example(String name) throws Exception {
        // Resolved against the working directory, so robot.xml is read from examples/robot.xml.
        return Files.readString(Paths.get("examples", name));
    }

    /** The driverInfo of each statistics POST the stub received in the last run. */
    public static List<JsonObject> statistics() {
        return RpaServicesStub.STATISTICS.stream()
                .map(json -> JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("driverInfo"))
                .collect(Collectors.toList());
    }

    public static List<String> sessionIds() {
        // Distinct ids in first-seen order, so two reports from one session count once.
        return statistics().stream().map(info -> info.get("sessionId").getAsString()).distinct().collect(Collectors.toList());
    }

    private static synchronized int stubPort() throws Exception {
        if (stubPort == 0) {
            // Port 0 lets the OS choose a free port; the socket is closed before the stub binds to
            // that port number.
            try (ServerSocket socket = new ServerSocket(0)) {
                stubPort = socket.getLocalPort();
            }
            RpaServicesStub.main(new String[] { String.valueOf(stubPort), "examples/scripts" });
        }
        return stubPort;
    }
}
