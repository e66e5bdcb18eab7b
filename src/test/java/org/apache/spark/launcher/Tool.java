package org.apache.spark.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandIn;

/**
 * Test helper: starts the stand-in service in this JVM once, and runs the tool's start scripts
 * against it as a user would, with the stand-in's JAVA_OPTS and SPARK_CONF_DIR.
 */
final class Tool {
    static final Path HOME = Paths.get(System.getProperty("user.dir"));
    static final String JAVA_OPTS = "-Djavax.net.ssl.trustStore=" + HOME.resolve("stubs/truststore.jks")
            + " -Djavax.net.ssl.trustStorePassword=changeit -Djdk.net.hosts.file=" + HOME.resolve("stubs/hosts")
            + " -Decs.metadata.host=localhost:18100";

    record Result(int code, String out, String err) {
    }

    /** A started command whose standard output and error go to files. */
    record Running(Process process, File outFile, File errFile) {
        String err() throws IOException {
            return Files.readString(errFile.toPath());
        }

        Result await() throws Exception {
            if (!process.waitFor(5, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new AssertionError("command did not end: " + err());
            }
            return new Result(process.exitValue(), Files.readString(outFile.toPath()), err());
        }
    }

    /** An env value of "" removes that variable. */
    static Running start(Map<String, String> env, String stdin, String... command) throws Exception {
        StandIn.start();
        List<String> cmd = new ArrayList<>(Arrays.asList(command));
        cmd.set(0, HOME.resolve("bin").resolve(command[0]).toString());
        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.environment().put("JAVA_OPTS", JAVA_OPTS);
        builder.environment().put("SPARK_CONF_DIR", HOME.resolve("stubs").toString());
        env.forEach((k, v) -> {
            if (v.isEmpty()) {
                builder.environment().remove(k);
            } else {
                builder.environment().put(k, v);
            }
        });
        File out = File.createTempFile("tool", ".out");
        File err = File.createTempFile("tool", ".err");
        builder.redirectOutput(out).redirectError(err);
        if (stdin != null) {
            File in = File.createTempFile("tool", ".in");
            Files.writeString(in.toPath(), stdin);
            builder.redirectInput(in);
        }
        return new Running(builder.start(), out, err);
    }

    static Result run(Map<String, String> env, String stdin, String... command) throws Exception {
        return start(env, stdin, command).await();
    }

    static Result run(String... command) throws Exception {
        return run(Map.of(), null, command);
    }

    /** Writes a file into a new temporary folder and returns its path. */
    static String file(String name, String content) throws IOException {
        Path dir = Files.createTempDirectory("tool");
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8).toString();
    }

    /** The stand-in's record of a run: what StartJobRun sent, and its state. */
    static JsonObject record(String jobRunId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:18443/webui/jobRuns/" + jobRunId)).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** The spark-defaults.conf items of a run's record, in their order. */
    static Map<String, String> confs(JsonObject record) {
        Map<String, String> confs = new LinkedHashMap<>();
        for (JsonElement item : record.getAsJsonObject("configurationOverrides").getAsJsonArray("configurations")) {
            confs.put(item.getAsJsonObject().get("configItemKey").getAsString(),
                    item.getAsJsonObject().get("configItemValue").getAsString());
        }
        return confs;
    }
}
