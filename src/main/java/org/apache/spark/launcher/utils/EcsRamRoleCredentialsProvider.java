/*
 * Fetches credentials through HTTP GET requests to an instance metadata host and parses the JSON
 * reply into a map. fetchCredentials first resolves the role name, calling discoverRoleName when
 * none is given, then requests the credentials path with that role appended. Both requests go
 * through fetchMetadata, which reads the body as UTF-8 from the host held in one static field
 * shared by all calls.
 */
package org.apache.spark.launcher.utils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Fetches temporary STS credentials from the ECS instance metadata service
 * for an attached RAM role.
 */
public class EcsRamRoleCredentialsProvider {
    private static final String DEFAULT_ECS_METADATA_HOST = "100.100.100.200";
    private static final String ECS_SECURITY_CREDENTIALS_PATH = "/latest/meta-data/ram/security-credentials/";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    /**
     * Read once when the class loads, so a later change to the ecs.metadata.host property has no
     * effect unless setEcsMetadataHost is called.
     */
    private static String ecsMetadataHost = System.getProperty("ecs.metadata.host", DEFAULT_ECS_METADATA_HOST);

    static void setEcsMetadataHost(String host) {
        ecsMetadataHost = host == null ? DEFAULT_ECS_METADATA_HOST : host;
    }

    public static Map<String, String> fetchCredentials(String roleName) throws Exception {
        if (roleName == null || roleName.trim().isEmpty()) {
            // A null, empty or whitespace-only role name triggers discovery, which costs one extra
            // metadata request before the credentials request.
            roleName = discoverRoleName();
        }

        String response = fetchMetadata(ECS_SECURITY_CREDENTIALS_PATH + roleName);
        return new Gson().fromJson(response, Map.class);
    }

    public static String discoverRoleName() throws Exception {
        String response = fetchMetadata(ECS_SECURITY_CREDENTIALS_PATH);
        if (response == null || response.trim().isEmpty()) {
            throw new IllegalStateException("No ECS RAM role found on this instance");
        }
        return response.trim().split("\n")[0];
    }

    private static String fetchMetadata(String path) throws Exception {
        URL url = new URL("http://" + ecsMetadataHost + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("GET");

        int responseCode = connection.getResponseCode();
        // Any status other than 200, redirects included, raises a RuntimeException naming the path
        // and status, so an error body is never returned as data.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException(String.format("Failed to fetch ECS metadata from %s, status: %d", path, responseCode));
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so the returned string holds all lines joined
                // with no separator.
                response.append(line);
            }
            return response.toString();
        }
    }
}
