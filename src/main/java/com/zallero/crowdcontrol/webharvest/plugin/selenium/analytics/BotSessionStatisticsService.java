/*
 * Sends one driver session's report to the bot agent on this machine. saveStatistics wraps the
 * DriverInfo and DriverTimeStatistic into a JSON object with the keys driverInfo and
 * timeStatistic, and POSTs it to /statistics on the agent port taken from RobotLocation.
 */
package com.zallero.crowdcontrol.webharvest.plugin.selenium.analytics;

import com.zallero.crowdcontrol.webharvest.plugin.selenium.DriverInfo;
import com.zallero.crowdcontrol.webharvest.plugin.selenium.DriverTimeStatistic;
import com.zallero.crowdcontrol.webharvest.selenium.RobotLocation;
import com.workfusion.utils.gson.GsonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reports a driver session's statistics to the bot agent. */
public class BotSessionStatisticsService {
    private static final Logger logger = LoggerFactory.getLogger(BotSessionStatisticsService.class);

    private final RobotLocation robotLocation;

    public BotSessionStatisticsService(RobotLocation robotLocation) {
        this.robotLocation = robotLocation;
    }

    /** A failure is logged, never thrown. */
    public void saveStatistics(DriverInfo driverInfo, DriverTimeStatistic timeStatistic) {
        // LinkedHashMap keeps driverInfo before timeStatistic in the JSON; Gson serializes the
        // objects' fields directly, not through DriverInfo.toString.
        Map<String, Object> statistics = new LinkedHashMap<>();
        statistics.put("driverInfo", driverInfo);
        statistics.put("timeStatistic", timeStatistic);
        try {
            // The host is always localhost; a null or non-numeric agent port makes the URL or the
            // connection fail, and that exception is caught below.
            URL url = new URL("http://localhost:" + robotLocation.getAgentPort() + "/statistics");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GsonUtils.GSON.toJson(statistics).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, even another 2xx status, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
        } catch (Exception e) {
            // Logs only the message, with no stack trace, and returns normally, so a failed report
            // never reaches the caller.
            logger.error("Failed to save the statistics of {}: {}", robotLocation, e.getMessage());
        }
    }
}
