package org.apache.spark.launcher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.launcher.models.SparkSubmit;
import org.junit.jupiter.api.Test;

class SparkSubmitOptionParserTest {

    private static SparkSubmit parse(String... args) {
        return SparkSubmitOptionParser.parse(Arrays.asList(args));
    }

    private static List<String> confs(SparkSubmit sparkSubmit) {
        return sparkSubmit.getConf().stream().map(c -> c.getKey() + "=" + c.getValue()).collect(Collectors.toList());
    }

    @Test
    void confFormsAndTypedKeys() {
        SparkSubmit s = parse("--conf=spark.a=1", "-c", "spark.b=\"x\\ty\"", "--conf", "spark.driver.cores=3",
                "--conf", "spark.executor.memory=8g", "--conf", "noequals", "--conf", "spark.c=",
                "--conf", "spark.yarn.queue=q1", "--conf", "spark.emr.JR_TIMEOUT=60", "--conf", "spark.files=a.txt",
                "--files", "b.txt", "--conf", "spark.files=c.txt");
        assertEquals(Arrays.asList("spark.a=1", "spark.b=x\ty", "spark.yarn.queue=q1", "spark.emr.JR_TIMEOUT=60",
                "spark.files=c.txt"), confs(s));
        assertEquals(3, s.getSparkDriverCores());
        assertEquals("8g", s.getSparkExecutorMemory());
        assertEquals("q1", s.getQueue());
        assertEquals(60, s.getTimeout());
        // --files replaces the first spark.files; a later spark.files is only a conf entry.
        assertEquals("b.txt", s.getSparkFiles());
    }

    @Test
    void applicationResourceEndsTheOptions() {
        SparkSubmit s = parse("--class", "com.x.Main", "--driver-library-path", "/lib", "app.jar", "--name", "n", "1");
        assertEquals("app.jar", s.getAppResource());
        assertEquals("com_x_Main", s.getName());
        assertEquals("com.x.Main", s.getParams().get("--class"));
        assertEquals("/lib", s.getParams().get("--driver-library-path"));
        assertEquals(Arrays.asList("--name", "n", "1"), s.getExtraArgs());

        SparkSubmit sql = parse("-e", "select 1; select 2", "-d", "a=1", "--hivevar", "b=2", "--limit", "5");
        assertEquals("select 1", sql.getName());
        assertEquals(Arrays.asList("a=1", "b=2"), sql.getSqlDefines());
        assertNull(sql.getAppResource());
        assertEquals("q.sql", parse("-f", "/tmp/q.sql").getName());
    }

    @Test
    void actionsTakeTheLastOne() {
        SparkSubmit s = parse("--status", "jr-1", "--kill", "jr-2", "--max-results", "5");
        assertEquals("KILL", s.getAction());
        assertEquals("jr-2", s.getTargetJrId());
        assertEquals(5, s.getMaxResults());
        assertEquals("LIST_ALL", parse("--list", "--list-all").getAction());
    }

    @Test
    void mistakesAreRejected() {
        assertEquals("Invalid numeric value for option '--driver-cores': 'x'.",
                assertThrows(IllegalArgumentException.class, () -> parse("--driver-cores", "x", "a.py")).getMessage());
        assertEquals("Invalid numeric value for option '--conf': 'spark.executor.instances=many'.",
                assertThrows(IllegalArgumentException.class, () -> parse("--conf", "spark.executor.instances=many")).getMessage());
        assertEquals("Missing argument for option '-c'.",
                assertThrows(IllegalArgumentException.class, () -> parse("-c")).getMessage());
    }

    @Test
    void validateCommandSeparatesSparkSqlFromSparkSubmit() {
        assertThrows(IllegalArgumentException.class,
                () -> SparkSubmitOptionParser.validateCommand(parse("-e", "select 1"), "spark-submit"));
        assertThrows(IllegalArgumentException.class,
                () -> SparkSubmitOptionParser.validateCommand(parse("app.py"), "spark-sql"));
        SparkSubmitOptionParser.validateCommand(parse("-f", "q.sql"), "spark-sql");
        SparkSubmitOptionParser.validateCommand(parse("app.py"), "spark-submit");
        // Only submissions are checked.
        SparkSubmitOptionParser.validateCommand(parse("-e", "x", "--status", "jr-1"), "spark-submit");
    }
}
