/*
 * Unit tests that call ServerlessSparkUtil's static methods in this JVM and check the requests and
 * choices they produce against the service started by StandIn. connect runs once before all tests
 * and loads the shared static connection from an empty SparkSubmit. Tests that change that
 * connection reset it in a finally block, so later tests see the defaults again. Inputs are parsed
 * by SparkSubmitOptionParser as on the command line, and some are edited afterwards to reach a
 * specific case.
 */
package org.apache.spark.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.emr_serverless_spark20230808.Client;
import com.aliyun.emr_serverless_spark20230808.models.CreateSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import com.aliyun.teaopenapi.models.Config;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.launcher.models.Conf;
import org.apache.spark.launcher.models.SparkSubmit;
import org.apache.spark.launcher.utils.SparkSubmitOptionParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The rules under the jobs, run in this JVM against the stand-in service.
 */
class ServerlessSparkUtilTest {

    @BeforeAll
    static void connect() throws Exception {
        StandIn.start();
        // An empty SparkSubmit carries no connection options, so the connection comes from
        // SPARK_CONF_DIR alone.
        ServerlessSparkUtil.loadConnection(new SparkSubmit());
    }

    private static SparkSubmit parse(String... args) {
        return SparkSubmitOptionParser.parse(Arrays.asList(args));
    }

    /**
     * Flattens the request's configuration overrides into a map in list order; if a key appeared
     * twice, its later value would overwrite the earlier one.
     */
    private static Map<String, String> confs(StartJobRunRequest request) {
        Map<String, String> confs = new LinkedHashMap<>();
        request.getConfigurationOverrides().getConfigurations().forEach(c -> confs.put(c.getConfigItemKey(), c.getConfigItemValue()));
        return confs;
    }

    @Test
    void startJobRunRequestUploadsResourcesAndMergesConf() throws Exception {
        String data = Tool.file("data.txt", "d");
        String keytab = Tool.file("user.keytab", "k");
        SparkSubmit s = parse("--files", data + "#alias,oss://other/x.txt", "--keytab", keytab, "--principal", "me@R",
                "--proxy-user", "bob", "--conf", "spark.tags.team=etl", "--driver-memory", "2g", Tool.file("app.py", "pass"));
        // Fixes the tool version so the toolVersion tag has a known value to compare.
        s.setToolVersion("test-version");
        // A template's entries come first in the conf list; the four size keys still win over them.
        s.getConf().add(0, new Conf("spark.executor.cores", "8"));
        StartJobRunRequest request = ServerlessSparkUtil.buildStartJobRunRequest(s);

        // Uploads land in the workspace tmp folder, in a directory named by the request's client
        // token.
        String prefix = "oss://standin-bucket/w-standin/tmp/" + request.getClientToken() + "/";
        assertEquals("PYTHON", request.getCodeType());
        assertEquals(prefix + "app.py", request.getJobDriver().getSparkSubmit().getEntryPoint());
        Map<String, String> confs = confs(request);
        assertEquals(prefix + "user.keytab," + prefix + "data.txt#alias,oss://other/x.txt", confs.get("spark.files"));
        // spark.kerberos.keytab carries only the file name, not the uploaded path.
        assertEquals("user.keytab", confs.get("spark.kerberos.keytab"));
        assertEquals("me@R", confs.get("spark.kerberos.principal"));
        // The template's 8 loses: executor cores must be 1 and executor memory 4g, while driver
        // memory takes the 2g given by --driver-memory.
        assertEquals("1", confs.get("spark.executor.cores"));
        assertEquals("2g", confs.get("spark.driver.memory"));
        assertEquals("4g", confs.get("spark.executor.memory"));
        // --proxy-user sets HADOOP_USER_NAME in both the driver and the executor environments.
        assertEquals("bob", confs.get("spark.kubernetes.driverEnv.HADOOP_USER_NAME"));
        assertEquals("bob", confs.get("spark.executorEnv.HADOOP_USER_NAME"));
        assertEquals("etl", confs.get("spark.tags.team"));
        List<String> tags = new ArrayList<>();
        request.getTags().forEach(t -> tags.add(t.getKey() + "=" + t.getValue()));
        // spark.tags.team=etl becomes the tag team=etl, placed after workflow=false and
        // toolVersion in that order.
        assertEquals(Arrays.asList("workflow=false", "toolVersion=test-version", "team=etl"), tags);
        // The local data file must now exist in the bucket under the token directory.
        assertNotNull(StandIn.getObject("standin-bucket", "w-standin/tmp/" + request.getClientToken() + "/data.txt"));
    }

    @Test
    void codeTypeComesFromTheSuffix() throws Exception {
        SparkSubmit notebook = parse("nb.IPYNB");
        notebook.setAppResource("oss://b/nb.IPYNB");
        // Suffix matching for notebooks ignores case, so nb.IPYNB is sent as NOTEBOOK.
        assertEquals("NOTEBOOK", ServerlessSparkUtil.buildStartJobRunRequest(notebook).getCodeType());
        SparkSubmit other = parse("app.py");
        other.setAppResource("oss://b/app.PY");
        // An upper-case .PY suffix is rejected, and the error message quotes the resource.
        assertEquals("not supported main application file suffix: oss://b/app.PY",
                assertThrows(Exception.class, () -> ServerlessSparkUtil.buildStartJobRunRequest(other)).getMessage());

        // With -e and no app file the run is SQL. ${ day } is replaced by 7 despite the inner
        // spaces, while ${x}, defined as x=a=b, is left as written.
        StartJobRunRequest sql = ServerlessSparkUtil.buildStartJobRunRequest(parse("-d", "day=7", "-d", "x=a=b", "-e", "select ${ day }, '${x}'"));
        assertEquals("SQL", sql.getCodeType());
        assertEquals(Arrays.asList("-e", "select 7, '${x}'"), sql.getJobDriver().getSparkSubmit().getEntryPointArguments());
        // SQL runs are submitted through the Spark SQL CLI driver class.
        assertEquals("--class org.apache.spark.sql.hive.thriftserver.SparkSQLCLIDriver", sql.getJobDriver().getSparkSubmit().getSparkSubmitParameters());
    }

    @Test
    void queueNamePrecedence() {
        SparkSubmit s = parse("--queue", "q1");
        s.setYarnQueueName("yarn");
        // The YARN queue name outranks --queue; once it is cleared, the --queue value is used.
        assertEquals("yarn", ServerlessSparkUtil.resolveQueueName(s));
        s.setYarnQueueName(null);
        assertEquals("q1", ServerlessSparkUtil.resolveQueueName(s));
        // Without a queue: the connection's resourceQueueId, else the workspace's dev queue.
        assertEquals("dev_queue", ServerlessSparkUtil.resolveQueueName(new SparkSubmit()));
        // This changes the shared static connection, so the finally block restores it for the
        // other tests.
        ServerlessSparkUtil.serverlessSparkConnection.setResourceQueueId("rq");
        try {
            assertEquals("rq", ServerlessSparkUtil.resolveQueueName(new SparkSubmit()));
        } finally {
            ServerlessSparkUtil.serverlessSparkConnection.setResourceQueueId(null);
        }
    }

    @Test
    void connectionRules() throws Exception {
        try {
            // A connection file that does not exist must make loading fail rather than be skipped.
            assertThrows(FileNotFoundException.class, () -> ServerlessSparkUtil.loadConnection(parse("--connection-file", "/no/such/file")));
            // SPARK_CONF_DIR (a system property in the tests) is read, and an option overrides it.
            ServerlessSparkUtil.loadConnection(parse("--workspace-id", "w-other"));
            // The workspace id comes from the option, while the endpoint and access key still come
            // from SPARK_CONF_DIR.
            assertEquals("w-other", ServerlessSparkUtil.serverlessSparkConnection.getWorkspaceId());
            assertEquals("localhost:18443", ServerlessSparkUtil.serverlessSparkConnection.getEndpoint());
            assertEquals("standin-ak", ServerlessSparkUtil.serverlessSparkConnection.getAccessKeyId());
        } finally {
            // Reloads the defaults so the workspace override does not leak into other tests.
            ServerlessSparkUtil.loadConnection(new SparkSubmit());
        }
    }

    @Test
    void sessionClusterChoiceReusesRunningThenStartsStoppedThenCreates() throws Exception {
        // A direct client built from only the endpoint and access key, used to create and inspect
        // clusters outside the tool.
        Client client = new Client(new Config().setEndpoint("localhost:18443").setAccessKeyId("standin-ak"));
        SparkSubmit s = parse("--queue", "choice_queue");
        // The first call creates a cluster for choice_queue; after that cluster is stopped, a
        // second call must return the same id instead of creating a new cluster.
        String created = ServerlessSparkUtil.getOrCreateSessionCluster(s);
        stop(client, created);
        assertEquals(created, ServerlessSparkUtil.getOrCreateSessionCluster(s));

        // Creates a second, running cluster on the same queue; with the first one stopped again,
        // the running cluster must be chosen.
        String running = client.createSessionCluster("w-standin", new CreateSessionClusterRequest()
                .setName("other").setKind("SQL").setQueueName("choice_queue")).getBody().getSessionClusterId();
        stop(client, created);
        assertNotEquals(created, running);
        assertEquals(running, ServerlessSparkUtil.getOrCreateSessionCluster(s));
    }

    /**
     * Stops the cluster through the tool, then polls its state every half second, up to 30 tries,
     * and fails unless the state reaches Stopped.
     */
    private static void stop(Client client, String sessionClusterId) throws Exception {
        ServerlessSparkUtil.stopSessionCluster(sessionClusterId);
        String state = "";
        for (int i = 0; i < 30 && !state.equals("Stopped"); i++) {
            Thread.sleep(500);
            state = client.getSessionCluster("w-standin", sessionClusterId, new GetSessionClusterRequest()).getBody().getSessionCluster().getState();
        }
        assertEquals("Stopped", state);
    }
}
