/*
 * Hands out recorder-script clients from one shared instance, creating at most one per service URL
 * and caching it for the life of the JVM. Each client is a lambda that calls getRecorderScript
 * with its URL and the requested uuid, so a client keeps no connection between calls.
 */
package com.workfusion.service;

import com.zallero.crowdcontrol.webharvest.web.IRecorderScriptsServiceClient;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.webharvest.web.dto.RecorderScriptDTO;
import com.workfusion.utils.gson.GsonUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one web service client per URL. */
public class CachedWebServiceFactory {
    private static final CachedWebServiceFactory INSTANCE = new CachedWebServiceFactory();

    private final Map<String, IRecorderScriptsServiceClient> recorderScriptsClients = new ConcurrentHashMap<>();

    public static CachedWebServiceFactory getInstance() {
        return INSTANCE;
    }

    public IRecorderScriptsServiceClient getOrCreateRecorderScriptsServiceClient(WebServiceConnectionProperties properties) {
        // computeIfAbsent keys on the URL, so properties objects with equal URLs share one client;
        // a null URL is rejected by ConcurrentHashMap with a NullPointerException.
        return recorderScriptsClients.computeIfAbsent(properties.getUrl(), url -> uuid -> getRecorderScript(url, uuid));
    }

    private static RecorderScriptDTO getRecorderScript(String url, String uuid) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/recorder-scripts/" + uuid).openConnection();
            // A 404 means the service has no such script and becomes null; other error statuses
            // make getInputStream throw, which surfaces as UncheckedIOException.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return GsonUtils.GSON.fromJson(reader, RecorderScriptDTO.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
