/*
 * Integration tests that drive the tool's kubectl command with SparkApplication manifests. They
 * check stdout, stderr, exit codes and the job run record kept by the service at localhost:18443.
 * manifest builds one YAML document per test, and applied checks the apply output and extracts the
 * jobRunId. Later commands address the run either by that id or by the manifest name. Names carry
 * a random UUID, so a lookup by name does not hit another test's run.
 */
package org.apache.spark.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSSClient;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * kubectl through bin/kubectl against the stand-in service.
 */
class KubectlIT {

    /**
     * Sets one value in each spec block, so each mapping shows up as a distinct record field or
     * conf key; the trailing empty string ends the document with a newline.
     */
    private static String manifest(String name, String app) {
        return String.join("\n",
                "apiVersion: sparkoperator.k8s.io/v1beta2",
                "kind: SparkApplication",
                "metadata:",
                "  name: " + name,
                "spec:",
                "  type: Python",
                "  mainApplicationFile: " + app,
                "  arguments: [from-manifest]",
                "  sparkVersion: standin-1",
                "  timeToLiveSeconds: 300",
                "  sparkConf: {spark.sql.shuffle.partitions: '5'}",
                "  driver: {cores: 2, memory: 2g, javaOptions: -Dd=1, env: [{name: FOO, value: bar}]}",
                "  executor: {cores: 1, memory: 3g, instances: 2, env: [{name: BAZ, value: qux}]}",
                "  batchSchedulerOptions: {queue: kube_queue}",
                "  dynamicAllocation: {enabled: true, maxExecutors: 4}",
                "");
    }

    /**
     * Apply must exit 0 and print the created line. The id is whatever follows the prefix, with
     * the trailing newline trimmed; for example, "...kube-1 created, jobRunId: jr-ab12\n" gives
     * "jr-ab12".
     */
    private static String applied(Tool.Result result, String name) {
        assertEquals(0, result.code(), result.err());
        String prefix = "sparkapplication.sparkoperator.k8s.io/" + name + " created, jobRunId: ";
        assertTrue(result.out().startsWith(prefix), result.out());
        return result.out().trim().substring(prefix.length());
    }

    @Test
    void appliedManifestIsFollowedByGetDescribeLogsAndDelete() throws Exception {
        String name = "kube-" + UUID.randomUUID();
        String app = Tool.file("app.py", "import os, sys\nprint('kube says', sys.argv[1])\n");
        String id = applied(Tool.run("kubectl", "apply", "-f", Tool.file("app.yaml", manifest(name, app))), name);

        // The recorded request shows the spec mapping: sparkVersion to releaseVersion,
        // batchSchedulerOptions.queue to resourceQueueId, and timeToLiveSeconds to
        // executionTimeoutSeconds.
        JsonObject record = Tool.record(id);
        assertEquals(name, record.get("name").getAsString());
        assertEquals("standin-1", record.get("releaseVersion").getAsString());
        assertEquals("kube_queue", record.get("resourceQueueId").getAsString());
        assertEquals(300, record.get("executionTimeoutSeconds").getAsInt());
        Map<String, String> confs = Tool.confs(record);
        // Driver and executor env entries, driver javaOptions, dynamic allocation, and the driver
        // and executor sizes all become Spark conf keys.
        assertEquals("bar", confs.get("spark.kubernetes.driverEnv.FOO"));
        assertEquals("qux", confs.get("spark.executorEnv.BAZ"));
        assertEquals("-Dd=1", confs.get("spark.driver.extraJavaOptions"));
        assertEquals("4", confs.get("spark.dynamicAllocation.maxExecutors"));
        assertEquals("2", confs.get("spark.driver.cores"));
        assertEquals("3g", confs.get("spark.executor.memory"));

        String table = "";
        // Polls get once a second, up to 60 tries, until the run shows SUCCEEDING; if it never
        // does, the asserts below report the last table.
        for (int i = 0; i < 60 && !table.contains("SUCCEEDING"); i++) {
            Thread.sleep(1000);
            table = Tool.run("kubectl", "get", "sparkapplication", id).out();
        }
        assertTrue(table.startsWith("NAME"), table);
        assertTrue(table.contains(name + "   SUCCEEDING   1"), table);
        // get also accepts the manifest name in place of the id.
        assertTrue(Tool.run("kubectl", "get", "sparkapplication", name).out().contains(id));
        String described = Tool.run("kubectl", "describe", "sparkapplication", name).out();
        // describe writes the manifest back as YAML; both quoted and plain scalar styles are
        // accepted.
        assertTrue(described.contains("kind: \"SparkApplication\"") || described.contains("kind: SparkApplication"), described);
        assertTrue(described.contains("sparkVersion: \"standin-1\"") || described.contains("sparkVersion: standin-1"), described);
        // The events section must include the Spark UI link built from the endpoint and the run
        // id.
        assertTrue(described.contains("Normal   Spark UI   https://localhost:18443/webui/jobRuns/" + id), described);
        assertTrue(Tool.run("kubectl", "logs", name).out().contains("kube says from-manifest"));
        // Deleting a run that has already ended reports finished rather than deleted.
        assertEquals(name + " finished, jobRunId: " + id, Tool.run("kubectl", "delete", "sparkapplication", name).out().trim());
    }

    @Test
    void manifestsFromOssAndInlineYamlAreApplied() throws Exception {
        StandIn.start();
        String name = "kube-oss-" + UUID.randomUUID();
        // The app sleeps 300 seconds, so the run is still active when it is deleted.
        String app = Tool.file("long.py", "import time\ntime.sleep(300)\n");
        new OSSClient("localhost", "standin-ak", "standin-sk")
                .putObject("standin-bucket", "manifests/" + name + ".yaml", new File(Tool.file("m.yaml", manifest(name, app))));
        String id = applied(Tool.run("kubectl", "apply", "--filename", "oss://standin-bucket/manifests/" + name + ".yaml"), name);
        // Deleting an active run prints deleted and leaves the record in the Cancelled state.
        assertEquals(name + " deleted, jobRunId: " + id, Tool.run("kubectl", "delete", "sparkapplication", id).out().trim());
        assertEquals("Cancelled", Tool.record(id).get("state").getAsString());

        String inline = "inline-" + UUID.randomUUID();
        // The YAML text itself, not a file path, is passed to -f and must be applied the same way.
        applied(Tool.run("kubectl", "apply", "-f", manifest(inline, Tool.file("quick.py", "print(1)\n"))), inline);
    }

    @Test
    void missingTargetFailsInsteadOfPassingOrRetryingForHours() throws Exception {
        String name = "missing-" + UUID.randomUUID();
        // Each command targets a name that no run has; every one must exit 1 with
        // NoSuchElementException on stderr and empty stdout instead of retrying.
        for (String[] command : new String[][] {{"kubectl", "get", "sparkapplication", name},
                {"kubectl", "describe", "sparkapplication", name}, {"kubectl", "delete", "sparkapplication", name},
                {"kubectl", "logs", name}}) {
            Tool.Result result = Tool.run(command);
            assertEquals(1, result.code(), result.err());
            assertTrue(result.err().contains("java.util.NoSuchElementException"), result.err());
            assertEquals("", result.out());
        }
        // A failed describe by id is retried like any other call, not dropped.
        Tool.Running describe = Tool.start(Map.of(), null, "kubectl", "describe", "sparkapplication", "jr-missing");
        for (int i = 0; i < 30 && !describe.err().contains("retry attempt #1"); i++) {
            Thread.sleep(500);
        }
        describe.process().destroyForcibly();
        assertTrue(describe.err().contains("retry attempt #1, exception: JobRunNotFound"), describe.err());
    }

    @Test
    void commandLineMistakePrintsTheErrorAndUsage() throws Exception {
        // --filename is given with no value, so the command must exit 1, print the parser's
        // message first, and then show the apply usage.
        Tool.Result result = Tool.run("kubectl", "apply", "--filename");
        assertEquals(1, result.code());
        assertTrue(result.err().startsWith("Error: Missing argument for option '--filename'."), result.err());
        assertTrue(result.err().contains("Usage: kubectl apply -f <yaml file>"), result.err());
    }
}
