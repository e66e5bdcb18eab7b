/*
 * Integration tests that run the built tool as separate processes, or through SparkLauncher, and
 * check what it prints and submits. Each test writes its inputs with Tool.file and reads the exit
 * code, stdout and stderr from Tool.run. SPARK_CONF_DIR is set empty where the connection must
 * come only from the test's own file or environment. The launcher test collects callback states
 * from another thread under a lock and waits on a latch until a final state arrives.
 */
package org.apache.spark.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Role credentials, a SparkLauncher parent, the EMR_CACL_CONNECTION connection and the duration
 * samples.
 */
class AcrossCommandsIT {

    @Test
    void ramRoleCredentialsComeFromTheMetadataService() throws Exception {
        // The file has no access keys, so the run can only succeed if credentials are obtained for
        // the role named by --ram-role-name.
        String connection = Tool.file("connection.properties", "regionId=cn-hangzhou\nendpoint=localhost:18443\nworkspaceId=w-standin\n");
        String app = Tool.file("role.py", "print('ran with a role')\n");
        Tool.Result result = Tool.run(Map.of("SPARK_CONF_DIR", ""), null,
                "spark-submit", "--connection-file", connection, "--ram-role-name", "standin-role", app);
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("ran with a role"), result.out());
    }

    @Test
    void sparkLauncherSeesTheRunsIdAndStates() throws Exception {
        // Each sleeps past the tool's first poll, so the run is seen running.
        List<String> succeeded = launch("import time\ntime.sleep(7)\nprint('launched')\n");
        List<String> failed = launch("import time\ntime.sleep(7)\nraise SystemExit(2)\n");
        // Index 0 holds the app id, which must look like a job run id.
        assertTrue(succeeded.get(0).startsWith("jr-"), succeeded.toString());
        // A script that ends normally must map to FINISHED and one raising SystemExit(2) to
        // FAILED; subList drops the id at index 0.
        assertEquals(Arrays.asList("CONNECTED", "SUBMITTED", "RUNNING", "FINISHED"), succeeded.subList(1, succeeded.size()));
        assertEquals(Arrays.asList("CONNECTED", "SUBMITTED", "RUNNING", "FAILED"), failed.subList(1, failed.size()));
    }

    /** The app id, then each state the handle reports, repeats left out. */
    private static List<String> launch(String script) throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put("JAVA_OPTS", Tool.JAVA_OPTS);
        env.put("SPARK_CONF_DIR", Tool.HOME.resolve("stubs").toString());
        List<String> seen = new ArrayList<>();
        // Reserves index 0 for the app id, so states start at index 1 and the first state is
        // compared against the id, not against an earlier state.
        seen.add(null);
        CountDownLatch done = new CountDownLatch(1);
        new SparkLauncher(env).setSparkHome(Tool.HOME.toString()).setAppResource(Tool.file("launched.py", script))
                .startApplication(new SparkAppHandle.Listener() {
                    @Override
                    public void stateChanged(SparkAppHandle handle) {
                        // Callbacks may come from another thread, so each update of the list is
                        // done under its lock.
                        synchronized (seen) {
                            seen.set(0, handle.getAppId());
                            String state = handle.getState().name();
                            // Only changes are kept and UNKNOWN is skipped, so repeated callbacks
                            // for the same state add a single entry.
                            if (!state.equals(seen.get(seen.size() - 1)) && !state.equals("UNKNOWN")) {
                                seen.add(state);
                            }
                        }
                        if (handle.getState().isFinal()) {
                            done.countDown();
                        }
                    }

                    @Override
                    public void infoChanged(SparkAppHandle handle) {
                    }
                });
        // Waits up to three minutes for a final state; on timeout the failure message lists the
        // states seen so far.
        assertTrue(done.await(3, TimeUnit.MINUTES), seen.toString());
        return seen;
    }

    @Test
    void connectionFromTheEnvironmentUploadsUnderTheDataworksPrefix() throws Exception {
        String connection = "{\"regionId\":\"cn-hangzhou\",\"endpoint\":\"localhost:18443\",\"workspaceId\":\"w-standin\","
                + "\"accessKeyId\":\"standin-ak\",\"accessKeySecret\":\"standin-sk\"}";
        String app = Tool.file("dw.py", "print('dw run')\n");
        // With SPARK_CONF_DIR empty, the connection JSON can only come from EMR_CACL_CONNECTION;
        // stderr must then log an upload key under .dataworks/<workspaceId>/tmp/.
        Tool.Result result = Tool.run(Map.of("SPARK_CONF_DIR", "", "EMR_CACL_CONNECTION", connection), null, "spark-submit", app);
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("dw run"), result.out());
        assertTrue(result.err().contains("key: .dataworks/w-standin/tmp/"), result.err());
    }

    @Test
    void durationFormatterPrintsItsSamples() throws Exception {
        // Runs the DurationFormatter main class from the built jar and compares the whole of
        // stdout, so any changed, missing or extra line fails.
        Process process = new ProcessBuilder("java", "-cp", Tool.HOME.resolve("target/serverless-spark-tool.jar").toString(),
                "org.apache.spark.launcher.models.DurationFormatter").start();
        assertEquals("15s\n12m2s\n1d6h\n2d\n1s\n0s\n1y2d\n", new String(process.getInputStream().readAllBytes()));
    }
}
