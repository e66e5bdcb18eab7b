// Stand-in for the object storage client, written from its callers.
package com.aliyun.oss;

import com.aliyun.oss.model.OSSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

/** Path-style requests to http://{endpoint}/{bucket}/{key}; failures are unchecked exceptions. */
public class OSSClient {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();
    private final String endpoint;
    private final String accessKeyId;
    private final String securityToken;

    public OSSClient(String endpoint, String accessKeyId, String secretAccessKey) {
        this(endpoint, accessKeyId, secretAccessKey, null);
    }

    /**
     * The secret is ignored, so requests go unsigned, unlike the real client, which signs each
     * one.
     */
    public OSSClient(String endpoint, String accessKeyId, String secretAccessKey, String securityToken) {
        // An https scheme is stripped and http is always used, unlike the real client.
        this.endpoint = endpoint.replaceFirst("^https?://", "");
        this.accessKeyId = accessKeyId;
        this.securityToken = securityToken;
    }

    public void putObject(String bucketName, String key, File file) {
        send("PUT", bucketName, key, file.toPath());
    }

    public OSSObject getObject(String bucketName, String key) {
        // The body is fully buffered in memory, where the real client returns an open stream
        // instead.
        return new OSSObject().setBucketName(bucketName).setKey(key)
                .setObjectContent(new ByteArrayInputStream(send("GET", bucketName, key, null)));
    }

    public void deleteObject(String bucketName, String key) {
        send("DELETE", bucketName, key, null);
    }

    private byte[] send(String method, String bucketName, String key, Path file) {
        try {
            URI uri = new URI("http", endpoint, "/" + bucketName + "/" + key, null, null);
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(10))
                    .method(method, file == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofFile(file));
            if (accessKeyId != null) {
                builder.header("x-acs-accesskey-id", accessKeyId);
            }
            if (securityToken != null) {
                builder.header("x-acs-security-token", securityToken);
            }
            HttpResponse<byte[]> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException(method + " " + uri + " failed with status " + response.statusCode()
                        + ": " + new String(response.body(), StandardCharsets.UTF_8));
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
