package org.apache.spark.launcher.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerlessSparkApplicationTest {

    @Test
    void manifestBecomesADetachedSubmission() throws Exception {
        ServerlessSparkApplication application = new ServerlessSparkApplication();
        application.setFileName(String.join("\n",
                "apiVersion: sparkoperator.k8s.io/v1beta2",
                "kind: SparkApplication",
                "metadata: {name: pi, namespace: default}",
                "spec:",
                "  type: Scala",
                "  mainClass: org.example.Pi",
                "  mainApplicationFile: oss://b/pi.jar",
                "  arguments: ['10']",
                "  sparkVersion: v1",
                "  timeToLiveSeconds: 600",
                "  sparkConf: {spark.a: '1'}",
                "  driver: {cores: 2, memory: 2g, javaOptions: -Da=1, env: [{name: FOO, value: bar}]}",
                "  executor: {cores: 3, memory: 3g, instances: 4, javaOptions: -Db=2, env: [{name: BAZ, value: qux}]}",
                "  deps: {jars: [oss://b/a.jar, oss://b/b.jar], files: [oss://b/f.txt]}",
                "  batchSchedulerOptions: {queue: q1}",
                "  dynamicAllocation: {enabled: true, minExecutors: 1, maxExecutors: 5, shuffleTrackingEnabled: true}"));
        application.parseSparkSubmit();
        SparkSubmit s = application.getSparkSubmit();

        assertEquals("SUBMIT", s.getAction());
        assertTrue(s.getDetach());
        assertEquals("pi", s.getName());
        assertEquals("oss://b/pi.jar", s.getAppResource());
        assertEquals("org.example.Pi", s.getParams().get("--class"));
        assertEquals(Arrays.asList("10"), s.getExtraArgs());
        assertEquals("q1", s.getQueue());
        assertEquals("v1", s.getReleaseVersion());
        assertEquals(600, s.getTimeout());
        assertEquals(2, s.getSparkDriverCores());
        assertEquals("3g", s.getSparkExecutorMemory());
        assertEquals(4, s.getSparkNumExecutors());
        assertEquals("oss://b/a.jar,oss://b/b.jar", s.getSparkJars());
        Map<String, String> confs = new LinkedHashMap<>();
        s.getConf().forEach(c -> confs.put(c.getKey(), c.getValue()));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("spark.a", "1");
        expected.put("spark.driver.extraJavaOptions", "-Da=1");
        expected.put("spark.kubernetes.driverEnv.FOO", "bar");
        expected.put("spark.executor.extraJavaOptions", "-Db=2");
        expected.put("spark.executorEnv.BAZ", "qux");
        expected.put("spark.dynamicAllocation.enabled", "true");
        expected.put("spark.dynamicAllocation.minExecutors", "1");
        expected.put("spark.dynamicAllocation.maxExecutors", "5");
        expected.put("spark.dynamicAllocation.shuffleTracking.enabled", "true");
        assertEquals(expected, confs);
    }
}
