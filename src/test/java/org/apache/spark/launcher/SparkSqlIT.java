/*
 * Integration tests that run the tool's spark-sql command with -e expressions, -f files, and the
 * interactive shell fed through stdin. They check printed rows, exit codes and the recorded job
 * run. The shell tests also check that a cluster created for the session is deleted at exit, while
 * a cluster passed in by id is only stopped.
 */
package org.apache.spark.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.emr_serverless_spark20230808.Client;
import com.aliyun.emr_serverless_spark20230808.models.CreateSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetSessionClusterRequest;
import com.aliyun.teaopenapi.models.Config;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * spark-sql through bin/spark-sql against the stand-in service.
 */
class SparkSqlIT {

    @Test
    void expressionWithDefinesRunsAsASqlRun() throws Exception {
        // -d and --define both set variables; ${ unit } still resolves despite the spaces, and
        // cost's value $5 is kept literally, so the row is 7*6=42, days and $5, separated by tabs.
        Tool.Result result = Tool.run("spark-sql", "-d", "day=7", "--define", "unit=days", "-d", "cost=$5",
                "-e", "select ${day} * 6 as d, '${ unit }' as u, '${cost}' as c");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("42\tdays\t$5"), result.out());
    }

    @Test
    void localFileIsUploadedAndRunWithItsHivevars() throws Exception {
        String sql = Tool.file("query.sql", "select upper('${t}') as v;\n");
        Tool.Result result = Tool.run("spark-sql", "--hivevar", "t=hello", "-f", sql);
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("HELLO"), result.out());
        // The run id is read from stderr; the entry arguments must show the file uploaded under
        // the workspace tmp folder, followed by the --hivevar pair.
        String args = Tool.record(SparkSubmitIT.jobRunId(result.err())).getAsJsonObject("jobDriver")
                .getAsJsonObject("sparkSubmit").get("entryPointArguments").toString();
        assertTrue(args.matches("\\[\"-f\",\"oss://standin-bucket/w-standin/tmp/[0-9a-f]+/query.sql\",\"--hivevar\",\"t=hello\"]"), args);
    }

    @Test
    void shellRunsStatementsOnAClusterItCreatesAndDeletesIt() throws Exception {
        // No -e or -f is given, so statements come from stdin: one spans two lines up to its
        // semicolon, one fails, and quit; ends the session.
        String input = String.join("\n", "create table t(a int, b varchar);", "insert into t values (1, 'x'), (2, null);",
                "select a, b", "from t order by a;", "select nope from t;", "select a from t where a = 2;", "quit;", "");
        Tool.Result result = Tool.run(Map.of(), input, "spark-sql", "--queue", "shell_queue");
        assertEquals(0, result.code(), result.err());
        String out = result.out();
        // Rows print with three-space column gaps and nulls as NULL; the failing statement only
        // adds an Error line on stderr, and the next query still runs.
        assertTrue(out.contains("A   B\n1   x\n2   NULL\n"), out);
        assertTrue(out.contains("A\n2\n"), out);
        assertTrue(out.contains("Time taken: "), out);
        assertTrue(result.err().contains("Error: "), result.err());
        assertTrue(result.err().contains("created session cluster"), result.err());
        assertTrue(result.err().contains("deleted session cluster"), result.err());
    }

    @Test
    void shellOnAGivenClusterOnlyStopsIt() throws Exception {
        Client client = new Client(new Config().setEndpoint("localhost:18443").setAccessKeyId("standin-ak"));
        StandIn.start();
        String id = client.createSessionCluster("w-standin", new CreateSessionClusterRequest()
                .setName("given").setKind("SQL").setQueueName("given_queue")).getBody().getSessionClusterId();
        // Runs one statement on the given cluster; stderr must not report that the cluster was
        // deleted.
        Tool.Result result = Tool.run(Map.of(), "select 1 as one;\n", "spark-sql", "--session-cluster-id", id, "--limit", "5");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("ONE\n1\n"), result.out());
        assertFalse(result.err().contains("deleted session cluster"), result.err());
        String state = client.getSessionCluster("w-standin", id, new GetSessionClusterRequest()).getBody().getSessionCluster().getState();
        // Right after exit the cluster may still be Stopping, so both states pass.
        assertTrue(Arrays.asList("Stopping", "Stopped").contains(state), state);
    }
}
