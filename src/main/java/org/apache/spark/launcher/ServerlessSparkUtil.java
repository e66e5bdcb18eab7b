/*
 * Submits and manages Spark job runs and SQL session clusters on a serverless Spark service from a
 * spark-submit style command line, uploading local resources to the workspace's OSS bucket first.
 * Connection settings come from a JSON environment variable, a properties file or the classpath,
 * then command-line overrides, and only then does initClients build the service and OSS clients,
 * so a loadConnection overload taking a SparkSubmit or ServerlessSparkApplication must run before
 * any remote call. For jobs, buildStartJobRunRequest rewrites resources and maps options into a
 * StartJobRunRequest; submitAndPoll or submit starts it, and submitAndPoll polls every 5 s and
 * prints driver logs at the end. When started by a Spark launcher, state changes go back over a
 * local socket. For SQL, getOrCreateSessionCluster finds, starts or creates a cluster,
 * createSqlStatement and pollSqlStatement run statements, and stopAndDeleteSessionCluster removes
 * the cluster.
 */
package org.apache.spark.launcher;

import com.aliyun.emr_serverless_spark20230808.Client;
import com.aliyun.emr_serverless_spark20230808.models.CancelJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.CancelJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.CreateSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.CreateSessionClusterResponse;
import com.aliyun.emr_serverless_spark20230808.models.CreateSqlStatementRequest;
import com.aliyun.emr_serverless_spark20230808.models.CreateSqlStatementResponse;
import com.aliyun.emr_serverless_spark20230808.models.GetJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.GetSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetSessionClusterResponse;
import com.aliyun.emr_serverless_spark20230808.models.GetSqlStatementRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetSqlStatementResponse;
import com.aliyun.emr_serverless_spark20230808.models.GetSqlStatementResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.GetTemplateRequest;
import com.aliyun.emr_serverless_spark20230808.models.GetTemplateResponse;
import com.aliyun.emr_serverless_spark20230808.models.JobDriver;
import com.aliyun.emr_serverless_spark20230808.models.ListExecutorLogsRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListExecutorLogsResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListExecutorLogsResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListJobRunsResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.ListLogContentsRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListLogContentsResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListLogContentsResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.ListSessionClustersRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListSessionClustersResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListSessionClustersResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.ListTemplateRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListTemplateResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspaceQueuesRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspaceQueuesResponse;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspacesRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListWorkspacesResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunRequest;
import com.aliyun.emr_serverless_spark20230808.models.StartJobRunResponse;
import com.aliyun.emr_serverless_spark20230808.models.StartSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.StopSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.Tag;
import com.aliyun.emr_serverless_spark20230808.models.Template;
import com.aliyun.emr_serverless_spark20230808.models.TerminateSqlStatementRequest;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.tea.TeaConverter;
import com.aliyun.tea.TeaPair;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teaopenapi.models.OpenApiRequest;
import com.aliyun.teaopenapi.models.Params;
import com.aliyun.teautil.models.RuntimeOptions;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.gson.Gson;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.launcher.log.Logger;
import org.apache.spark.launcher.log.LoggerFactory;
import org.apache.spark.launcher.models.Conf;
import org.apache.spark.launcher.models.Connection;
import org.apache.spark.launcher.models.DurationFormatter;
import org.apache.spark.launcher.models.ObjectMeta;
import org.apache.spark.launcher.models.ServerlessSparkApplication;
import org.apache.spark.launcher.models.SparkApplication;
import org.apache.spark.launcher.models.SparkSubmit;
import org.apache.spark.launcher.models.Spec;
import org.apache.spark.launcher.models.TableBuilder;
import org.apache.spark.launcher.utils.EcsRamRoleCredentialsProvider;
import org.apache.spark.launcher.utils.NetworkUtil;
import org.apache.spark.launcher.utils.StringsUtil;

/**
 * All state is static, so one process holds one connection, one service client, one OSS client,
 * one last-started run id and one terminal flag, and every public method works against that shared
 * state.
 */
public class ServerlessSparkUtil {
    private static final Logger LOGGER = LoggerFactory.get(ServerlessSparkUtil.class);

    /**
     * Set by loadConnection and then patched by applyConnectionOverrides; every remote call reads
     * the workspace id and region from here at call time.
     */
    public static Connection serverlessSparkConnection;
    /**
     * Built only by initClients, so it stays null until a loadConnection overload taking a
     * SparkSubmit or ServerlessSparkApplication has run with a non-null argument.
     */
    private static Client client;
    /**
     * Built by initClients, but OSS setup failures there are only logged, so this can stay null or
     * keep an earlier instance.
     */
    private static OSSClient ossClient;

    /**
     * Within this class it is changed only by the poll loop in submitAndPoll, which sets 127 when
     * a run ends in any final state other than Success.
     */
    public static int returnCode = 0;
    /**
     * Passed as --class for runs with no application resource, so the -e or -f arguments built
     * later go to the Spark SQL CLI driver.
     */
    private static final String SPARK_SQL_MAIN_CLASS = "org.apache.spark.sql.hive.thriftserver.SparkSQLCLIDriver";
    /**
     * truncateJobName cuts longer names to their first 128 characters.
     */
    private static final int MAX_JOB_NAME_LENGTH = 128;
    /**
     * The three %s slots take region id, workspace id and job run id, in that order.
     */
    private static final String JOB_RUN_CONSOLE_URL_TEMPLATE =
            "https://emr-next.console.aliyun.com/spark/#/region/%s/workspace/%s/jobRuns/%s/overview";

    /**
     * True only after loadConnection saw both launcher variables and opened the socket;
     * sendLauncherMessage does nothing while it is false.
     */
    public static Boolean fromSparkLauncher = false;
    /**
     * Connection to the launcher on localhost; out carries serialized LauncherProtocol messages
     * over it and is written only by sendLauncherMessage.
     */
    public static Socket socket;
    public static ObjectOutputStream out;
    /**
     * Set when the connection comes from the EMR_CACL_CONNECTION variable; uploadLocalFile then
     * puts .dataworks/ in front of every object key.
     */
    public static Boolean isDw = false;

    /**
     * Loads with no explicit file, so lookup falls to SPARK_CONF_DIR and then the classpath; this
     * overload applies no overrides and so builds no clients.
     */
    public static void loadConnection() throws Exception {
        loadConnection((String) null);
    }

    /**
     * Two independent steps. First the launcher handshake: with both launcher variables set it
     * connects to the given local port and sends Hello with the secret before anything else is
     * written. Then the connection source: the JSON variable wins outright; otherwise properties
     * are read, and an explicit endpoint beats the one probed from regionId. Clients are not built
     * here.
     */
    public static void loadConnection(String connectionFile) throws Exception {
        if (Objects.nonNull(System.getenv("_SPARK_LAUNCHER_PORT"))
                && Objects.nonNull(System.getenv("_SPARK_LAUNCHER_SECRET"))) {
            LOGGER.info("launch from spark launcher port: " + System.getenv("_SPARK_LAUNCHER_PORT"));
            fromSparkLauncher = true;
            // Integer.parseInt throws NumberFormatException for a non-numeric port, which ends the
            // load before any connection is read.
            socket = new Socket("localhost", Integer.parseInt(System.getenv("_SPARK_LAUNCHER_PORT")));
            out = new ObjectOutputStream(socket.getOutputStream());
            sendLauncherMessage(new LauncherProtocol.Hello(System.getenv("_SPARK_LAUNCHER_SECRET"), "3.5.5"));
        }

        String dwConnection = System.getenv("EMR_CACL_CONNECTION");
        if (dwConnection != null) {
            isDw = true;
            // Fields the JSON lacks stay null, and no endpoint is derived from the region on this
            // path.
            serverlessSparkConnection = new Gson().fromJson(dwConnection, Connection.class);
        } else {
            // prop is null only when no explicit file, no SPARK_CONF_DIR file and no classpath
            // resource exist; every connection field then stays null.
            Properties prop = loadConnectionProperties(connectionFile);
            String regionId = prop != null ? prop.getProperty("regionId") : null;

            serverlessSparkConnection = new Connection();
            if (prop != null) {
                serverlessSparkConnection.setAccessKeyId(prop.getProperty("accessKeyId"));
                serverlessSparkConnection.setAccessKeySecret(prop.getProperty("accessKeySecret"));
                serverlessSparkConnection.setSecurityToken(prop.getProperty("securityToken"));
                serverlessSparkConnection.setWorkspaceId(prop.getProperty("workspaceId"));
                if (regionId != null) {
                    // resolveEndpoint runs its reachability probe even when an endpoint is set,
                    // but the explicit value still wins.
                    serverlessSparkConnection.setEndpoint(resolveEndpoint(regionId, prop.getProperty("endpoint")));
                } else {
                    serverlessSparkConnection.setEndpoint(prop.getProperty("endpoint"));
                }
                serverlessSparkConnection.setRegionId(regionId);
                serverlessSparkConnection.setResourceQueueId(prop.getProperty("resourceQueueId"));
                serverlessSparkConnection.setReleaseVersion(prop.getProperty("releaseVersion"));
                serverlessSparkConnection.setNetworkServiceId(prop.getProperty("networkServiceId"));
                serverlessSparkConnection.setRamRoleName(prop.getProperty("ramRoleName"));
            }
        }
    }

    /**
     * Search order: the given file (a missing one throws rather than falling back), then
     * connection.properties under SPARK_CONF_DIR taken from the environment or, if unset, the
     * system property, then /connection.properties on the classpath. The first source found is
     * returned, and a missing file in the conf dir moves on silently. Readers use the platform
     * default charset. Returns null only when every source is absent.
     */
    private static Properties loadConnectionProperties(String connectionFile) throws Exception {
        Properties prop = new Properties();
        if (StringUtils.isNotBlank(connectionFile)) {
            File file = new File(connectionFile);
            if (!file.exists()) {
                throw new FileNotFoundException("Connection file not found: " + connectionFile);
            }
            try (FileReader reader = new FileReader(file)) {
                prop.load(reader);
                return prop;
            }
        }

        String sparkConfDir = System.getenv("SPARK_CONF_DIR");
        if (sparkConfDir == null) {
            sparkConfDir = System.getProperty("SPARK_CONF_DIR");
        }
        if (sparkConfDir != null) {
            File file = new File(sparkConfDir, "connection.properties");
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    prop.load(reader);
                    return prop;
                }
            }
        }

        try (InputStream is = ServerlessSparkUtil.class.getResourceAsStream("/connection.properties")) {
            if (is == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(is)) {
                prop.load(reader);
                return prop;
            }
        }
    }

    /**
     * Loads the base connection, then lays the command-line values on top: each null field in
     * overrides keeps the loaded value, and applyConnectionOverrides then builds the clients. With
     * a null sparkSubmit only the base is loaded and no client exists afterwards.
     */
    public static void loadConnection(SparkSubmit sparkSubmit) throws Exception {
        loadConnection(sparkSubmit != null ? sparkSubmit.getConnectionFile() : null);
        if (sparkSubmit != null) {
            Connection overrides = new Connection();
            overrides.setAccessKeyId(sparkSubmit.getAccessKeyId());
            overrides.setAccessKeySecret(sparkSubmit.getAccessKeySecret());
            overrides.setSecurityToken(sparkSubmit.getSecurityToken());
            overrides.setWorkspaceId(sparkSubmit.getWorkspaceId());
            overrides.setRegionId(sparkSubmit.getRegionId());
            overrides.setEndpoint(sparkSubmit.getEndpoint());
            overrides.setRamRoleName(sparkSubmit.getRamRoleName());
            applyConnectionOverrides(overrides);
        }
    }

    /**
     * Same layering as the SparkSubmit overload, with the values taken from the application
     * description instead.
     */
    public static void loadConnection(ServerlessSparkApplication sparkApplication) throws Exception {
        loadConnection(sparkApplication != null ? sparkApplication.getConnectionFile() : null);
        if (sparkApplication != null) {
            Connection overrides = new Connection();
            overrides.setAccessKeyId(sparkApplication.getAccessKeyId());
            overrides.setAccessKeySecret(sparkApplication.getAccessKeySecret());
            overrides.setSecurityToken(sparkApplication.getSecurityToken());
            overrides.setWorkspaceId(sparkApplication.getWorkspaceId());
            overrides.setRegionId(sparkApplication.getRegionId());
            overrides.setEndpoint(sparkApplication.getEndpoint());
            overrides.setRamRoleName(sparkApplication.getRamRoleName());
            applyConnectionOverrides(overrides);
        }
    }

    /**
     * Picks the VPC host for the region when an HTTPS probe of it succeeds, else the public host,
     * and a non-null explicitEndpoint replaces either result. The probe runs first in every case,
     * so this can wait on NetworkUtil even when the explicit value is returned.
     */
    private static String resolveEndpoint(String regionId, String explicitEndpoint) throws Exception {
        String vpcEndpoint = "emr-serverless-spark-vpc." + regionId + ".aliyuncs.com";
        String endpoint = "emr-serverless-spark." + regionId + ".aliyuncs.com";
        String resolvedEndpoint = NetworkUtil.isReachable("https://" + vpcEndpoint) ? vpcEndpoint : endpoint;
        if (explicitEndpoint != null) {
            resolvedEndpoint = explicitEndpoint;
        }
        return resolvedEndpoint;
    }

    /**
     * Non-null fields replace the loaded ones. A new region without a new endpoint re-resolves the
     * endpoint for that region, so the old region's host is not kept; an explicit endpoint wins
     * over both. Clients are rebuilt at the end even when every override is null, which is how a
     * plain load gets its clients.
     */
    private static void applyConnectionOverrides(Connection overrides) throws Exception {
        if (overrides == null || serverlessSparkConnection == null) {
            return;
        }
        boolean regionChanged = false;
        if (overrides.getAccessKeyId() != null) {
            serverlessSparkConnection.setAccessKeyId(overrides.getAccessKeyId());
        }
        if (overrides.getAccessKeySecret() != null) {
            serverlessSparkConnection.setAccessKeySecret(overrides.getAccessKeySecret());
        }
        if (overrides.getSecurityToken() != null) {
            serverlessSparkConnection.setSecurityToken(overrides.getSecurityToken());
        }
        if (overrides.getWorkspaceId() != null) {
            serverlessSparkConnection.setWorkspaceId(overrides.getWorkspaceId());
        }
        if (overrides.getRegionId() != null) {
            serverlessSparkConnection.setRegionId(overrides.getRegionId());
            regionChanged = true;
        }
        if (overrides.getEndpoint() != null) {
            serverlessSparkConnection.setEndpoint(overrides.getEndpoint());
        } else if (regionChanged) {
            serverlessSparkConnection.setEndpoint(resolveEndpoint(serverlessSparkConnection.getRegionId(), null));
        }
        if (overrides.getRamRoleName() != null) {
            serverlessSparkConnection.setRamRoleName(overrides.getRamRoleName());
        }
        initClients();
    }
    /**
     * Order matters: RAM role credentials are fetched first because the Config below reads key id,
     * secret and token from the connection, so a role replaces any keys from files or flags. The
     * OSS host is the internal one when reachable, else the public one, and the token form of the
     * OSS client is used only when a token exists. OSS failures are logged and swallowed; a
     * failure creating the service client propagates.
     */
    private static void initClients() throws Exception {
        if (StringUtils.isNotBlank(serverlessSparkConnection.getRamRoleName())) {
            refreshEcsRamRoleCredentials();
        }
        Config config = new Config();
        config.setAccessKeyId(serverlessSparkConnection.getAccessKeyId());
        config.setAccessKeySecret(serverlessSparkConnection.getAccessKeySecret());
        config.setSecurityToken(serverlessSparkConnection.getSecurityToken());
        config.setRegionId(serverlessSparkConnection.getRegionId());
        config.setEndpoint(serverlessSparkConnection.getEndpoint());

        try {
            String ossInternalEndpoint = "oss-" + serverlessSparkConnection.getRegionId() + "-internal.aliyuncs.com";
            String ossEndpoint = "oss-" + serverlessSparkConnection.getRegionId() + ".aliyuncs.com";
            if (NetworkUtil.isReachable("https://" + ossInternalEndpoint)) {
                serverlessSparkConnection.setOssEndpoint(ossInternalEndpoint);
            } else {
                serverlessSparkConnection.setOssEndpoint(ossEndpoint);
            }
            if (serverlessSparkConnection.getSecurityToken() != null) {
                ossClient = new OSSClient(serverlessSparkConnection.getOssEndpoint(),
                        serverlessSparkConnection.getAccessKeyId(),
                        serverlessSparkConnection.getAccessKeySecret(),
                        serverlessSparkConnection.getSecurityToken());
            } else {
                ossClient = new OSSClient(serverlessSparkConnection.getOssEndpoint(),
                        serverlessSparkConnection.getAccessKeyId(),
                        serverlessSparkConnection.getAccessKeySecret());
            }
        } catch (Exception exception) {
            LOGGER.warning("initialize oss client error: " + exception.getMessage());
        }

        client = new Client(config);
    }

    /**
     * Overwrites all three credential fields with what the provider returns for the role; a key
     * missing from the returned map leaves that field null.
     */
    private static void refreshEcsRamRoleCredentials() throws Exception {
        String roleName = serverlessSparkConnection.getRamRoleName();
        Map<String, String> credentials = EcsRamRoleCredentialsProvider.fetchCredentials(roleName);
        serverlessSparkConnection.setAccessKeyId(credentials.get("AccessKeyId"));
        serverlessSparkConnection.setAccessKeySecret(credentials.get("AccessKeySecret"));
        serverlessSparkConnection.setSecurityToken(credentials.get("SecurityToken"));
    }

    private static String rewriteResourceConf(String confValue, String clientToken) throws Exception {
        if (confValue == null) {
            return null;
        }
        List<String> finalResource = new ArrayList<>();
        for (String resource : confValue.split(",")) {
            String alias = null;
            if (resource.contains("#")) {
                int idx = resource.lastIndexOf("#");
                if (idx != resource.length() - 1) {
                    alias = resource.substring(idx + 1);
                }
                resource = resource.substring(0, idx);
            }
            if (!resource.startsWith("oss://")) {
                resource = uploadLocalFile(resource, clientToken);
            }
            if (alias != null) {
                resource += "#" + alias;
            }
            finalResource.add(resource);
        }
        LOGGER.info("rewrite resource conf: " + finalResource);
        return String.join(",", finalResource);
    }

    /**
     * Sixteen lowercase hex characters: the first 16 of a random UUID with dashes removed. One
     * token per request serves as the start request's client token, the default job name suffix
     * and the folder of every file uploaded for that request.
     */
    private static String generateClientToken() {
        return UUID.randomUUID().toString().replace("-", "").toLowerCase().substring(0, 16);
    }

    /**
     * Returns null when any part is blank, and callers then skip printing the console link.
     */
    static String buildJobRunConsoleUrl(String regionId, String workspaceId, String jobRunId) {
        if (StringUtils.isAnyBlank(regionId, workspaceId, jobRunId)) {
            return null;
        }
        return String.format(JOB_RUN_CONSOLE_URL_TEMPLATE, regionId, workspaceId, jobRunId);
    }

    /**
     * A null name passes through; an over-long one is logged and cut, e.g. 200 characters become
     * the first 128.
     */
    private static String truncateJobName(String name) {
        if (name != null && name.length() > MAX_JOB_NAME_LENGTH) {
            LOGGER.warning("job name exceeds " + MAX_JOB_NAME_LENGTH + " characters, truncating: " + name);
            return name.substring(0, MAX_JOB_NAME_LENGTH);
        }
        return name;
    }

    private static boolean containsConfKey(String confKey, List<Conf> sparkConfs) {
        return sparkConfs.stream().filter(conf -> conf.getKey().equals(confKey)).findFirst().map(Conf::getValue).isPresent();
    }
    
    /**
     * Turns the parsed command line into a StartJobRunRequest and mutates sparkSubmit along the
     * way: resource lists become OSS URIs, SQL arguments replace extraArgs, and extra conf entries
     * are appended. Local files are uploaded here, before the request is sent, so a later start
     * failure leaves them in OSS until removeUserFiles runs. Code type comes from the resource
     * suffix, or SQL when there is none; Spark settings become spark-defaults.conf items and
     * spark.tags.* confs become tags.
     */
    public static StartJobRunRequest buildStartJobRunRequest(SparkSubmit sparkSubmit) throws Exception {
        String clientToken = generateClientToken();
        if (sparkSubmit.getSparkJars() != null) {
            sparkSubmit.setSparkJars(rewriteResourceConf(sparkSubmit.getSparkJars(), clientToken));
        }
        // The keytab goes in front of spark.files so it is uploaded and shipped with the other
        // files; its conf entry later refers to it by base name only.
        if (sparkSubmit.getKeytab() != null) {
            if (sparkSubmit.getSparkFiles() == null) {
                sparkSubmit.setSparkFiles(sparkSubmit.getKeytab());
            } else {
                sparkSubmit.setSparkFiles(sparkSubmit.getKeytab() + "," + sparkSubmit.getSparkFiles());
            }
        }
        if (sparkSubmit.getSparkFiles() != null) {
            sparkSubmit.setSparkFiles(rewriteResourceConf(sparkSubmit.getSparkFiles(), clientToken));
        }
        if (sparkSubmit.getSparkPyFiles() != null) {
            sparkSubmit.setSparkPyFiles(rewriteResourceConf(sparkSubmit.getSparkPyFiles(), clientToken));
        }
        if (sparkSubmit.getSparkArchives() != null) {
            sparkSubmit.setSparkArchives(rewriteResourceConf(sparkSubmit.getSparkArchives(), clientToken));
        }

        StartJobRunRequest startJobRunRequest = new StartJobRunRequest();
        startJobRunRequest.setClientToken(clientToken);

        // The connection's release version is the default, and the command line's value replaces
        // it when given.
        if (serverlessSparkConnection.getReleaseVersion() != null) {
            startJobRunRequest.setReleaseVersion(serverlessSparkConnection.getReleaseVersion());
        }
        if (sparkSubmit.getReleaseVersion() != null) {
            startJobRunRequest.setReleaseVersion(sparkSubmit.getReleaseVersion());
        }
        if (sparkSubmit.getDisplayVersion() != null) {
            startJobRunRequest.setDisplayReleaseVersion(sparkSubmit.getDisplayVersion());
        }
        if (sparkSubmit.getFusion() != null) {
            startJobRunRequest.setFusion(sparkSubmit.getFusion());
        }

        // Unlike the lists above, the driver class path is treated as one path, not split on
        // commas, and is handed over through the service's user-defined jars conf.
        if (sparkSubmit.getDriverClassPath() != null) {
            String driverClassPath = sparkSubmit.getDriverClassPath();
            if (!driverClassPath.startsWith("oss://")) {
                driverClassPath = uploadLocalFile(driverClassPath, clientToken);
            }
            sparkSubmit.getConf().add(Conf.builder().key("spark.emr.serverless.user.defined.jars").value(driverClassPath).build());
        }
        if (sparkSubmit.getSparkJarsRepository() != null) {
            sparkSubmit.getConf().add(Conf.builder().key("spark.jars.repositories").value(sparkSubmit.getSparkJarsRepository()).build());
        }
        if (sparkSubmit.getSparkJarsPackages() != null) {
            sparkSubmit.getConf().add(Conf.builder().key("spark.jars.packages").value(sparkSubmit.getSparkJarsPackages()).build());
        }

        // Default name, kept only when neither dwNodeName nor a name is given.
        String jobName = "spark-submit-tool-job-" + clientToken;

        startJobRunRequest.setRegionId(serverlessSparkConnection.getRegionId());

        JobDriver jobDriver = new JobDriver();
        JobDriver.JobDriverSparkSubmit jobDriverSparkSubmit = new JobDriver.JobDriverSparkSubmit();
        jobDriver.setSparkSubmit(jobDriverSparkSubmit);
        startJobRunRequest.setJobDriver(jobDriver);

        String appResource = sparkSubmit.getAppResource();
        List<String> sparkSubmitParameters = new ArrayList<>();

        // Must run before the SQL branch: it fills internalVariableMapping, which
        // replaceInternalVariable reads when substituting ${...} in the -e expression.
        loadSqlDefines(sparkSubmit);

        // No application resource means a SQL run through the Spark SQL CLI driver. An expression
        // is substituted locally and passed with -e; a file is uploaded if local and passed with
        // -f, its variables left to the driver as one --hivevar per define. Either way extraArgs
        // is replaced, and with neither input the build fails.
        if (appResource == null) {
            startJobRunRequest.setCodeType("SQL");
            sparkSubmitParameters.add("--class");
            sparkSubmitParameters.add(SPARK_SQL_MAIN_CLASS);
            if (sparkSubmit.getSqlExpression() != null) {
                String content = replaceInternalVariable(sparkSubmit.getSqlExpression());
                sparkSubmit.setExtraArgs(Arrays.asList("-e", content));
            } else if (sparkSubmit.getSqlFile() != null) {
                if (!sparkSubmit.getSqlFile().startsWith("oss://")) {
                    String ossSqlFile = uploadLocalFile(sparkSubmit.getSqlFile(), clientToken);
                    sparkSubmit.setSqlFile(ossSqlFile);
                }
                List<String> extraArgs = new ArrayList<>(Arrays.asList("-f", sparkSubmit.getSqlFile()));
                // Every define is passed, including ones loadSqlDefines skipped for not splitting
                // into exactly two parts.
                if (!sparkSubmit.getSqlDefines().isEmpty()) {
                    for (String sqlDefine : sparkSubmit.getSqlDefines()) {
                        extraArgs.addAll(Arrays.asList("--hivevar", sqlDefine));
                    }
                }
                sparkSubmit.setExtraArgs(extraArgs);
            } else {
                throw new Exception("no sql file or expression");
            }
        } else {
            // Suffix checks are case-sensitive except for notebooks, which accept .ipynb and
            // .IPYNB; e.g. app.PY is rejected.
            if (appResource.endsWith(".py")) {
                startJobRunRequest.setCodeType("PYTHON");
            } else if (appResource.endsWith(".jar")) {
                startJobRunRequest.setCodeType("JAR");
            } else if (appResource.endsWith(".ipynb") || appResource.endsWith(".IPYNB")) {
                startJobRunRequest.setCodeType("NOTEBOOK");
            } else {
                throw new Exception("not supported main application file suffix: " + appResource);
            }

            if (!appResource.startsWith("oss://")) {
                appResource = uploadLocalFile(appResource, clientToken);
            }
        }

        // dwNodeName outranks name, which outranks the token-based default; the chosen name is
        // then cut to 128 characters.
        if (sparkSubmit.getDwNodeName() != null) {
            jobName = sparkSubmit.getDwNodeName();
        } else if (sparkSubmit.getName() != null) {
            jobName = sparkSubmit.getName();
        }

        startJobRunRequest.setName(truncateJobName(jobName));
        startJobRunRequest.setResourceQueueId(resolveQueueName(sparkSubmit));

        jobDriverSparkSubmit.setEntryPoint(appResource);
        jobDriverSparkSubmit.setEntryPointArguments(sparkSubmit.getExtraArgs());

        // Each option becomes "key value" and all are joined with spaces after any --class pair;
        // e.g. key --foo with value bar gives "--foo bar".
        for (Map.Entry<String, String> opt : sparkSubmit.getParams().entrySet()) {
            sparkSubmitParameters.add(opt.getKey() + " " + opt.getValue());
        }
        jobDriverSparkSubmit.setSparkSubmitParameters(StringsUtil.join(sparkSubmitParameters, " "));

        StartJobRunRequest.StartJobRunRequestConfigurationOverrides configurationOverrides = new StartJobRunRequest.StartJobRunRequestConfigurationOverrides();
        startJobRunRequest.setConfigurationOverrides(configurationOverrides);
        List<StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations> configurations = new ArrayList<>();
        configurationOverrides.setConfigurations(configurations);

        // These defaults apply only when neither a flag nor a template set the value: 1 core and
        // 4g for both driver and executors.
        int driverCores = sparkSubmit.getSparkDriverCores() != null ? sparkSubmit.getSparkDriverCores() : 1;
        int executorCores = sparkSubmit.getSparkExecutorCores() != null ? sparkSubmit.getSparkExecutorCores() : 1;
        String driverMemory = sparkSubmit.getSparkDriverMemory() != null ? sparkSubmit.getSparkDriverMemory() : "4g";
        String executorMemory = sparkSubmit.getSparkExecutorMemory() != null ? sparkSubmit.getSparkExecutorMemory() : "4g";
        // Kerberos confs are added only when the user has not set them; the keytab conf gets the
        // file name after the last '/', e.g. /etc/u.keytab gives u.keytab, matching the copy
        // shipped through spark.files.
        if (sparkSubmit.getKeytab() != null) {
            if (sparkSubmit.getConf().stream().noneMatch(conf -> conf.getKey().equals("spark.kerberos.keytab"))) {
                String fileName = sparkSubmit.getKeytab().substring(sparkSubmit.getKeytab().lastIndexOf("/") + 1);
                sparkSubmit.getConf().add(Conf.builder().key("spark.kerberos.keytab").value(fileName).build());
            }
        }
        if (sparkSubmit.getPrincipal() != null) {
            if (sparkSubmit.getConf().stream().noneMatch(conf -> conf.getKey().equals("spark.kerberos.principal"))) {
                sparkSubmit.getConf().add(Conf.builder().key("spark.kerberos.principal").value(sparkSubmit.getPrincipal()).build());
            }
        }

        // LinkedHashMap keeps first-insertion order, and a later put for the same key replaces the
        // value in place. User confs go in first (template confs ahead of them), so the size and
        // resource puts below replace any user conf with the same key; e.g. --conf
        // spark.driver.memory=8g with no driver memory flag or template value ends up as 4g.
        Map<String, String> configMap = new LinkedHashMap<>();
        for (Conf conf : sparkSubmit.getConf()) {
            configMap.put(conf.getKey(), conf.getValue());
        }
        // Tags start with workflow=false and the tool version, then each spark.tags.<name> conf
        // adds tag <name>; e.g. spark.tags.team=etl gives tag team=etl. Those confs also stay in
        // configMap, and replace removes every occurrence of the prefix, not just the leading one.
        Map<String, String> tagMap = new LinkedHashMap<>();
        tagMap.put("workflow", "false");
        tagMap.put("toolVersion", sparkSubmit.getToolVersion());
        for (Conf conf : sparkSubmit.getConf()) {
            if (conf.getKey().startsWith("spark.tags.")) {
                tagMap.put(conf.getKey().replace("spark.tags.", ""), conf.getValue());
            }
        }

        configMap.put("spark.driver.cores", Integer.toString(driverCores));
        configMap.put("spark.driver.memory", driverMemory);
        configMap.put("spark.executor.cores", Integer.toString(executorCores));
        configMap.put("spark.executor.memory", executorMemory);
        if (sparkSubmit.getSparkNumExecutors() != null) {
            configMap.put("spark.executor.instances", sparkSubmit.getSparkNumExecutors().toString());
        }
        if (sparkSubmit.getSparkArchives() != null) {
            configMap.put("spark.archives", sparkSubmit.getSparkArchives());
        }
        if (sparkSubmit.getSparkPyFiles() != null) {
            configMap.put("spark.submit.pyFiles", sparkSubmit.getSparkPyFiles());
        }
        if (sparkSubmit.getSparkFiles() != null) {
            configMap.put("spark.files", sparkSubmit.getSparkFiles());
        }
        if (sparkSubmit.getSparkJars() != null) {
            configMap.put("spark.jars", sparkSubmit.getSparkJars());
        }
        // When set, the connection's network service id is sent as the serverless network conf for
        // the run.
        if (serverlessSparkConnection.getNetworkServiceId() != null) {
            configMap.put("spark.emr.serverless.network.service.name", serverlessSparkConnection.getNetworkServiceId());
        }
        // A proxy user is applied as HADOOP_USER_NAME in both the driver and executor
        // environments.
        if (sparkSubmit.getProxyUser() != null) {
            configMap.put("spark.kubernetes.driverEnv.HADOOP_USER_NAME", sparkSubmit.getProxyUser());
            configMap.put("spark.executorEnv.HADOOP_USER_NAME", sparkSubmit.getProxyUser());
        }
        // Each entry targets spark-defaults.conf, in map order.
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            configurations.add(new StartJobRunRequest.StartJobRunRequestConfigurationOverridesConfigurations().setConfigFileName("spark-defaults.conf").setConfigItemKey(entry.getKey()).setConfigItemValue(entry.getValue()));
        }

        List<Tag> tags = new ArrayList<>();
        for (Map.Entry<String, String> entry : tagMap.entrySet()) {
            tags.add(new Tag().setKey(entry.getKey()).setValue(entry.getValue()));
        }
        startJobRunRequest.setTags(tags);
        // The timeout passes through unchanged as the run's execution timeout in seconds.
        if (sparkSubmit.getTimeout() != null) {
            startJobRunRequest.setExecutionTimeoutSeconds(sparkSubmit.getTimeout());
        }
        return startJobRunRequest;
    }

    /**
     * Job run states treated as final by polling and by the cancel pre-checks; matching is exact
     * and case-sensitive.
     */
    private static final Set<String> needTermStates = new HashSet<>(Arrays.asList("Success", "Failed", "Cancelled", "CancelFailed"));
    /**
     * States that make the poll loop print progress and links; a state in neither set is polled
     * again without output.
     */
    private static final Set<String> needPollStates = new HashSet<>(Arrays.asList("Running", "Submitted", "Cancelling"));
    /**
     * Shared by most remote calls. It allows up to 20 retries after the first attempt, waiting 1 s
     * and doubling up to a 600 s cap. The waits are 1, 2, 4 … 512 s (1023 s over the first ten
     * retries), then ten more waits of 600 s. A call that keeps failing therefore gives up after
     * about 7023 s, close to two hours. A run looked up by name and not found
     * (NoSuchElementException) fails at once.
     */
    private static final RetryPolicy<Object> retryPolicy = RetryPolicy.builder()
            .handle(Exception.class)
            .abortOn(NoSuchElementException.class)
            .withMaxRetries(20)
            .withBackoff(1, 600, ChronoUnit.SECONDS)
            .onRetry(e -> LOGGER.warning("retryPolicy retry attempt #" + e.getAttemptCount() + ", exception: " + e.getLastException().getMessage()))
            .build();
    /**
     * Used only for starting runs: up to 3 retries with waits of 1, 2 and 4 s (the 10 s cap is not
     * reached), so four attempts with about 7 s of waiting. The request is built once, so every
     * attempt sends the same client token.
     */
    private static final RetryPolicy<Object> startJobRunRetryPolicy = RetryPolicy.builder()
            .handle(Exception.class)
            .withMaxRetries(3)
            .withBackoff(1, 10, ChronoUnit.SECONDS)
            .onRetry(e -> LOGGER.warning("startJobRunRetryPolicy retry attempt #" + e.getAttemptCount() + ", exception: " + e.getLastException().getMessage()))
            .build();
    /**
     * Id of the most recently started run, written inside the start retry block by submitAndPoll
     * and submit and read by the poll loop.
     */
    private static String jobRunId;
    /**
     * Set once a final state is seen; the do-while in submitAndPoll ends on it.
     */
    private static boolean needTerm = false;

    /**
     * Prints name, type, state and web UI as four lines. Printing is inside the retried block, so
     * a failure after the call repeats the call too.
     */
    public static void getJobRun(SparkSubmit sparkSubmit) {
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            List<String> items = Arrays.asList(
                    "Name: " + getJobRunResponse.getBody().getJobRun().getName(),
                    "Type: " + getJobRunResponse.getBody().getJobRun().getCodeType(),
                    "State: " + getJobRunResponse.getBody().getJobRun().getState(),
                    "WebUI: " + getJobRunResponse.getBody().getJobRun().getWebUI()
            );
            System.out.println(StringUtils.join(items, "\n"));
        });
    }

    /**
     * Prints only the raw state string on one line, with the lookup retried by retryPolicy.
     */
    public static void getJobRunState(SparkSubmit sparkSubmit) {
        LOGGER.info("start get job run: " + sparkSubmit.getTargetJrId());
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            System.out.println(getJobRunResponse.getBody().getJobRun().getState());
        });
    }

    /**
     * Before cancelling it checks the run: a final run is left alone, and a run submitted less
     * than 30 s ago is held until it is 30 s old, e.g. submitted 12 s ago means an 18 s sleep. Any
     * failure of this check, including an interrupted sleep, is ignored and the cancel still runs
     * under the retry policy.
     */
    public static void cancelJobRun(SparkSubmit sparkSubmit) {
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        try {
            GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), getJobRunRequest);
            if (needTermStates.contains(getJobRunResponse.getBody().getJobRun().getState())) {
                LOGGER.info("job run is already in term state: " + getJobRunResponse.getBody().getJobRun().getState());
                return;
            }
            long runTime = System.currentTimeMillis() - getJobRunResponse.getBody().getJobRun().getSubmitTime();
            long minRunTime = 30000;
            if (runTime <= minRunTime) {
                LOGGER.info("waiting for job run start up to\ufffd\ufffd\ufffd " + minRunTime + " ms");
                Thread.sleep(minRunTime - runTime);
            }
        } catch (Exception e) {
            // ignore exception
        }

        CancelJobRunRequest cancelJobRunRequest = new CancelJobRunRequest();
        Failsafe.with(retryPolicy).run(() -> {
            LOGGER.info("start cancel job run: " + sparkSubmit.getTargetJrId());
            CancelJobRunResponse cancelJobRunResponse = client.cancelJobRun(serverlessSparkConnection.getWorkspaceId(), sparkSubmit.getTargetJrId(), cancelJobRunRequest);
            LOGGER.info("cancel job run success: " + new Gson().toJson(cancelJobRunResponse.getBody()));
        });
    }

    /**
     * Prints driver stdout to standard output and driver stderr through the logger;
     * writeLogContent catches its own errors, so fetch failures are logged rather than retried
     * here.
     */
    public static void logJobRun(SparkSubmit sparkSubmit) {
        Failsafe.with(retryPolicy).run(() -> {
            LOGGER.info("=======================stdout=======================\n");
            writeLogContent(sparkSubmit.getTargetJrId(), "stdout", true);
            LOGGER.info("=======================stderr=======================\n");
            writeLogContent(sparkSubmit.getTargetJrId(), "stderr", false);
        });
    }

    /**
     * Without listAll only Running and Submitted runs are requested. maxResults and nextToken pass
     * straight through and one page is printed as tab-separated rows under a header.
     */
    public static void listJobRuns(SparkSubmit sparkSubmit) {
        ListJobRunsRequest listJobRunsRequest = new ListJobRunsRequest();

        if (sparkSubmit.getMaxResults() != null) {
            listJobRunsRequest.setMaxResults(sparkSubmit.getMaxResults());
        }
        if (sparkSubmit.getNextToken() != null) {
            listJobRunsRequest.setNextToken(sparkSubmit.getNextToken());
        }
        if (!sparkSubmit.isListAll()) {
            listJobRunsRequest.setStates(Arrays.asList("Running", "Submitted"));
        }

        // The list call comes before the header, so a failed attempt prints nothing and a retry
        // does not repeat the header.
        Failsafe.with(retryPolicy).run(() -> {
            List<String> headers = Arrays.asList("ApplicationId", "Name", "Type", "State", "Queue");
            ListJobRunsResponse listJobRunsResponse = client.listJobRuns(serverlessSparkConnection.getWorkspaceId(), listJobRunsRequest);
            System.out.println(StringUtils.join(headers, "\t"));
            listJobRunsResponse.getBody().getJobRuns().forEach(jobRun -> {
                List<String> items = Arrays.asList(
                        jobRun.getJobRunId(),
                        jobRun.getName(),
                        jobRun.getCodeType(),
                        jobRun.getState(),
                        jobRun.getResourceQueueId()
                );
                System.out.println(StringUtils.join(items, "\t"));
            });
        });
    }

    /**
     * Full submit-and-wait flow. Launcher states go CONNECTED, then SUBMITTED with the app id,
     * RUNNING when seen, and on a final state FAILED for anything but Success, followed by
     * FINISHED. In detach mode it returns right after the start and sends nothing more to the
     * launcher.
     */
    public static void submitAndPoll(SparkSubmit sparkSubmit) throws Exception {
        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.CONNECTED));

        // The template applies when enabled or when a template biz id is given, and it must come
        // before the build so it can fill unset sizes, versions and confs.
        if (sparkSubmit.getEnableTemplate() || sparkSubmit.getTemplateBizId() != null) {
            applyTemplate(sparkSubmit);
        }

        StartJobRunRequest startJobRunRequest = buildStartJobRunRequest(sparkSubmit);

        // The service call's exception is rethrown as a RuntimeException carrying only its
        // message, which the retry policy handles like any other failure.
        Failsafe.with(startJobRunRetryPolicy).run(() -> {
            LOGGER.info("start run request is: " + new Gson().toJson(startJobRunRequest));
            StartJobRunResponse startJobRunResponse;
            try {
                startJobRunResponse = client.startJobRun(serverlessSparkConnection.getWorkspaceId(), startJobRunRequest);
            } catch (Exception e) {
                LOGGER.info("start job run failed: " + e.getMessage());
                throw new RuntimeException(e.getMessage());
            }
            // Storing the id on sparkSubmit lets later calls in the same process address the new
            // run.
            jobRunId = startJobRunResponse.getBody().getJobRunId();
            sparkSubmit.setTargetJrId(jobRunId);
        });

        if (sparkSubmit.getDetach()) {
            System.out.println(jobRunId + " is running in detach mode");
            return;
        }

        sendLauncherMessage(new LauncherProtocol.SetAppId(jobRunId));
        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.SUBMITTED));

        String jobRunConsoleUrl = buildJobRunConsoleUrl(
                serverlessSparkConnection.getRegionId(),
                serverlessSparkConnection.getWorkspaceId(),
                jobRunId);

        // One status request per pass, with a 5 s sleep at the end of every pass, including the
        // one that finds the final state. Each pass runs under retryPolicy, so a failing status
        // call uses its whole retry budget before the exception leaves the loop.
        do {
            Failsafe.with(retryPolicy).run(() -> {
                GetJobRunRequest getJobRunRequest = new GetJobRunRequest().setRegionId(serverlessSparkConnection.getRegionId());
                GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), jobRunId, getJobRunRequest);
                String state = getJobRunResponse.getBody().getJobRun().getState();
                if (needPollStates.contains(state)) {
                    // Case-insensitive match on running; Submitted and Cancelling are only logged,
                    // and RUNNING is re-sent on each running pass.
                    if (fromSparkLauncher && state.equalsIgnoreCase("running")) {
                        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.RUNNING));
                    }
                    LOGGER.info("job run id is : " + jobRunId + ", state is: " + state);
                    if (getJobRunResponse.getBody().getJobRun().getWebUI() != null) {
                        LOGGER.info("click this link to view spark runtime ui: " + getJobRunResponse.getBody().getJobRun().getWebUI());
                    }
                    if (jobRunConsoleUrl != null) {
                        LOGGER.info("click this link to view job run console ui: " + jobRunConsoleUrl);
                    }
                }
                // On a final state a non-success sets exit code 127, then the temporary SQL file
                // is deleted and driver logs are printed when the run reports a log location.
                if (needTermStates.contains(state)) {
                    needTerm = true;
                    if (!state.equalsIgnoreCase("success")) {
                        sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.FAILED));
                        returnCode = 127;
                    }
                    sendLauncherMessage(new LauncherProtocol.SetState(SparkAppHandle.State.FINISHED));
                    LOGGER.info("job run id is : " + jobRunId + ", final state is: " + state + ", stop polling");
                    if (getJobRunResponse.getBody().getJobRun().getWebUI() != null) {
                        LOGGER.info("click this link to view spark history ui: " + getJobRunResponse.getBody().getJobRun().getWebUI());
                    }
                    if (jobRunConsoleUrl != null) {
                        LOGGER.info("click this link to view job run console ui: " + jobRunConsoleUrl);
                    }
                    if (sparkSubmit.getSqlTmpFile() != null) {
                        String bucket = sparkSubmit.getSqlTmpFile().replace("oss://", "").split("/")[0];
                        String key = sparkSubmit.getSqlTmpFile().replace("oss://" + bucket + "/", "");
                        try {
                            ossClient.deleteObject(bucket, key);
                        } catch (Exception e) {
                            LOGGER.info("error delete object: " + e.getMessage());
                        }
                    }
                    if (getJobRunResponse.getBody().getJobRun().getLog() != null) {
                        LOGGER.info("=======================stdout=======================\n");
                        writeLogContent(jobRunId, "stdout", true);
                        LOGGER.info("=======================stderr=======================\n");
                        writeLogContent(jobRunId, "stderr", false);
                    }
                }
                Thread.sleep(5000);
            });
        } while (!needTerm);
    }

    /**
     * Fills unset submit options from a template. The workspace default template, or the one given
     * by biz id, is fetched first; if it has no biz id nothing is applied, even when templateName
     * is set. A template matched by exact name then replaces those values, and with no match the
     * default's values stay. Any exception is logged and the submit goes on without template
     * values.
     */
    private static void applyTemplate(SparkSubmit sparkSubmit) {
        try {
            GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
            if (sparkSubmit.getTemplateBizId() != null) {
                getTemplateRequest.setTemplateBizId(sparkSubmit.getTemplateBizId());
            }
            GetTemplateResponse getTemplateResponse = Failsafe.with(retryPolicy).get(() -> client.getTemplate(serverlessSparkConnection.getWorkspaceId(), getTemplateRequest));
            Boolean templateFusion;
            String templateDisplayVersion;
            Integer templateDriverCores;
            Integer templateExecutorCores;
            String templateDriverMemory;
            String templateExecutorMemory;
            List<Conf> templateConf;

            if (getTemplateResponse.getBody().getData().getBizId() == null) {
                LOGGER.info("no default template, apply nothing");
                return;
            } else {
                templateFusion = getTemplateResponse.getBody().getData().getFusion();
                templateDisplayVersion = getTemplateResponse.getBody().getData().getDisplaySparkVersion();
                templateDriverCores = getTemplateResponse.getBody().getData().getSparkDriverCores();
                templateExecutorCores = getTemplateResponse.getBody().getData().getSparkExecutorCores();
                // Template memory is in bytes and becomes whole gigabytes by integer division,
                // e.g. 4294967296 gives 4g and 3758096384 (3.5 GiB) gives 3g.
                templateDriverMemory = getTemplateResponse.getBody().getData().getSparkDriverMemory() / 1024 / 1024 / 1024 + "g";
                templateExecutorMemory = getTemplateResponse.getBody().getData().getSparkExecutorMemory() / 1024 / 1024 / 1024 + "g";
                templateConf = getTemplateResponse.getBody().getData().getSparkConf().stream().map(item -> Conf.builder().key(item.getKey()).value(item.getValue()).build()).collect(Collectors.toList());
            }

            if (sparkSubmit.getTemplateName() != null) {
                ListTemplateRequest listTemplateRequest = new ListTemplateRequest();
                listTemplateRequest.setRegionId(serverlessSparkConnection.getRegionId());
                ListTemplateResponse listTemplateResponse = Failsafe.with(retryPolicy).get(() -> client.listTemplate(serverlessSparkConnection.getWorkspaceId(), listTemplateRequest));
                Optional<Template> template = listTemplateResponse.getBody().getData().stream().filter(item -> item.getName().equals(sparkSubmit.getTemplateName())).findFirst();
                if (template.isPresent()) {
                    Template namedTemplate = template.get();
                    templateFusion = namedTemplate.getFusion();
                    templateDisplayVersion = namedTemplate.getDisplaySparkVersion();
                    templateDriverCores = namedTemplate.getSparkDriverCores();
                    templateExecutorCores = namedTemplate.getSparkExecutorCores();
                    templateDriverMemory = namedTemplate.getSparkDriverMemory() / 1024 / 1024 / 1024 + "g";
                    templateExecutorMemory = namedTemplate.getSparkExecutorMemory() / 1024 / 1024 / 1024 + "g";
                    templateConf = namedTemplate.getSparkConf().stream().map(item -> Conf.builder().key(item.getKey()).value(item.getValue()).build()).collect(Collectors.toList());
                }
            }

            // Entries with an empty key are dropped before merging.
            templateConf = templateConf.stream().filter(item -> !item.getKey().isEmpty()).collect(Collectors.toList());

            // Version settings come from the template only when no release version was given;
            // fusion is kept if already set, but the display version is taken from the template in
            // that case.
            if (sparkSubmit.getReleaseVersion() == null) {
                if (sparkSubmit.getFusion() == null) {
                    sparkSubmit.setFusion(templateFusion);
                }
                sparkSubmit.setDisplayVersion(templateDisplayVersion);
            }
            if (sparkSubmit.getSparkDriverCores() == null) {
                sparkSubmit.setSparkDriverCores(templateDriverCores);
            }
            if (sparkSubmit.getSparkExecutorCores() == null) {
                sparkSubmit.setSparkExecutorCores(templateExecutorCores);
            }
            if (sparkSubmit.getSparkDriverMemory() == null) {
                sparkSubmit.setSparkDriverMemory(templateDriverMemory);
            }
            if (sparkSubmit.getSparkExecutorMemory() == null) {
                sparkSubmit.setSparkExecutorMemory(templateExecutorMemory);
            }
            // Merge order: template confs first, then the user's, so when both set a key the
            // user's later entry wins in buildStartJobRunRequest's ordered map. Template resource
            // lists and executor count are dropped when the matching command-line option is set,
            // since those options are written into the same keys later.
            if (sparkSubmit.getConf() == null) {
                sparkSubmit.setConf(templateConf);
            } else {
                List<Conf> tmpConf = new ArrayList<>();
                templateConf.forEach(conf -> {
                    switch (conf.getKey()) {
                        case "spark.files":
                            if (sparkSubmit.getSparkFiles() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        case "spark.jars":
                            if (sparkSubmit.getSparkJars() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        case "spark.archives":
                            if (sparkSubmit.getSparkArchives() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        case "spark.submit.pyFiles":
                            if (sparkSubmit.getSparkPyFiles() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        case "spark.executor.instances":
                            if (sparkSubmit.getSparkNumExecutors() == null) {
                                tmpConf.add(conf);
                            }
                            break;
                        default:
                            tmpConf.add(conf);
                            break;
                    }
                });
                tmpConf.addAll(sparkSubmit.getConf());
                sparkSubmit.setConf(tmpConf);
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }
    
    /**
     * Waits 10 s before the first request on every call, then pages through the driver's log file
     * list, 100 per page with 100 ms between pages, until the next token is null or empty. Each
     * file is read in 1 MiB windows and printed whole, to standard output when stdout is true,
     * else through the logger. Every failure is logged and swallowed, so callers' retry policies
     * do not see it.
     */
    private static void writeLogContent(String runId, String type, boolean stdout) {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            LOGGER.warning("sleep error: " +  e.getMessage());
        }
        try {
            List<ListExecutorLogsResponseBody.ListExecutorLogsResponseBodyLogs> logs = new ArrayList<>();
            String logNextToken = null;
            do {
                ListExecutorLogsRequest listExecutorLogsRequest = new ListExecutorLogsRequest()
                        .setRegionId(serverlessSparkConnection.getRegionId())
                        .setLogType(type)
                        .setMaxResults(100)
                        .setNextToken(logNextToken);
                ListExecutorLogsResponse listExecutorLogsResponse = client.listExecutorLogs(serverlessSparkConnection.getWorkspaceId(), runId, "driver", listExecutorLogsRequest);
                ListExecutorLogsResponseBody logBody = listExecutorLogsResponse.getBody();
                if (logBody.getLogs() != null) {
                    logs.addAll(logBody.getLogs());
                }
                logNextToken = logBody.getNextToken();
                Thread.sleep(100);
            } while (logNextToken != null && !logNextToken.isEmpty());

            final int chunkLength = 1024 * 1024;
            for (ListExecutorLogsResponseBody.ListExecutorLogsResponseBodyLogs log : logs) {
                String fileName = log.getFileName();
                StringBuilder content = new StringBuilder();
                int offset = 0;
                while (true) {
                    ListLogContentsRequest listLogContentsRequest = new ListLogContentsRequest()
                            .setRegionId(serverlessSparkConnection.getRegionId())
                            .setFileName(fileName)
                            .setOffset(offset)
                            .setLength(chunkLength);
                    ListLogContentsResponse listLogContentsResponse = client.listLogContents(serverlessSparkConnection.getWorkspaceId(), listLogContentsRequest);
                    ListLogContentsResponseBody.ListLogContentsResponseBodyListLogContent listLogContent = listLogContentsResponse.getBody().getListLogContent();
                    // Reading stops on a missing content block, on a chunk with no bytes, or once
                    // the offset reaches the reported total; a missing total counts as 0, so then
                    // only one chunk is read.
                    if (listLogContent == null) {
                        break;
                    }
                    long chunkBytes = 0;
                    if (listLogContent.getContents() != null) {
                        for (ListLogContentsResponseBody.ListLogContentsResponseBodyListLogContentContents line : listLogContent.getContents()) {
                            String lineContent = line.getLineContent();
                            content.append(lineContent);
                            chunkBytes += lineContent.getBytes(StandardCharsets.UTF_8).length;
                        }
                    }
                    long totalLength = listLogContent.getTotalLength() == null ? 0 : listLogContent.getTotalLength();
                    if (chunkBytes == 0) {
                        break;
                    }
                    // The offset advances by the UTF-8 byte length of the lines received, not by
                    // the requested window; e.g. with a total of 2.5 MiB and full windows, reads
                    // start at 0, 1 MiB and 2 MiB, then stop.
                    offset += (int) chunkBytes;
                    Thread.sleep(100);
                    if (offset >= totalLength) {
                        break;
                    }
                }
                if (stdout) {
                    System.out.println(content.toString());
                } else {
                    LOGGER.info(content.toString());
                }
            }
        } catch (Exception exception) {
            LOGGER.warning("fetch log content error: " + exception.getMessage());
        }
    }

    /**
     * OSS URIs of the files uploadLocalFile has put in the bucket, kept for removeUserFiles.
     */
    private static List<String> userFiles = new ArrayList<>();

    private static String uploadLocalFile(String appResource, String clientToken) {
        // upload local file to oss
        String bucket = getWorkspaceBucket();
        String[] appResourceFileName = appResource.split("/");
        if (bucket != null) {
            String key = serverlessSparkConnection.getWorkspaceId() + "/tmp/" + clientToken + "/" + appResourceFileName[appResourceFileName.length - 1];
            if (isDw) {
                key = ".dataworks/" + key;
            }
            LOGGER.info("start putting object to : " + bucket + ", key: " + key);
            ossClient.putObject(bucket, key, new File(appResource));
            LOGGER.info("success putting object to : " + bucket + ", key: " + key);
            appResource = "oss://" + bucket + "/" + key;
            userFiles.add(appResource);
        }
        return appResource;
    }

    public static void removeUserFiles() {
        String bucket = getWorkspaceBucket();
        for (String fileName : userFiles) {
            String key = fileName.replace("oss://" + bucket + "/", "");
            LOGGER.info("remove object from : " + bucket + ", key: " + key);
            try {
                ossClient.deleteObject(bucket, key);
            } catch (Exception e) {
                LOGGER.info("delete object error: " + e.getMessage());
            }
        }
    }

    public static String getUserFilesContent(String url) {
        String pattern = "^oss://([^/]+)/(.+)$";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(url);
        if (m.matches()) {
            String bucket = m.group(1);
            String fileName = m.group(2);
            try (OSSObject ossObject = ossClient.getObject(bucket, fileName)) {
                InputStream inputStream = ossObject.getObjectContent();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] readBuffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(readBuffer)) != -1) {
                    byteArrayOutputStream.write(readBuffer, 0, bytesRead);
                }
                byte[] fileBytes = byteArrayOutputStream.toByteArray();
                inputStream.close();
                byteArrayOutputStream.close();
                return new String(fileBytes, StandardCharsets.UTF_8);
            } catch (Throwable ce) {
                LOGGER.warning("Caught an ClientException, which means the client encountered a serious internal problem while trying to communicate with OSS, such as not being able to access the network.");
                LOGGER.warning("Error Message:" + ce.getMessage());
            }
        }
        return "";
    }

    /**
     * Reads the whole local file as UTF-8 and returns an empty string on any error after logging
     * it.
     */
    public static String getLocalUserFilesContent(String fileName) {
        try (InputStream inputStream = Files.newInputStream(Paths.get(fileName));
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] readBuffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(readBuffer)) != -1) {
                byteArrayOutputStream.write(readBuffer, 0, bytesRead);
            }
            byte[] fileBytes = byteArrayOutputStream.toByteArray();
            return new String(fileBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warning("Error reading local file: " + fileName + ", message: " + e.getMessage());
            return "";
        }
    }

    /**
     * Asks for the workspace's dev-environment queues and returns the first name; null when there
     * are none or the retried call finally fails.
     */
    public static String getDefaultQueue() {
        ListWorkspaceQueuesRequest listWorkspaceQueuesRequest = new ListWorkspaceQueuesRequest();
        listWorkspaceQueuesRequest.setEnvironment("dev");

        try {
            ListWorkspaceQueuesResponse listWorkspaceQueuesResponse = Failsafe.with(retryPolicy).get(() -> client.listWorkspaceQueues(serverlessSparkConnection.getWorkspaceId(), listWorkspaceQueuesRequest));

            if (listWorkspaceQueuesResponse.getBody().getQueues().isEmpty()) {
                return null;
            }
            return listWorkspaceQueuesResponse.getBody().getQueues().get(0).getQueueName();
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
            return null;
        }
    }

    private static String getWorkspaceBucket() {
        ListWorkspacesRequest listWorkspacesRequest = new ListWorkspacesRequest();
        listWorkspacesRequest.setState("RUNNING");
        listWorkspacesRequest.setMaxResults(1000);

        try {
            List<String> storageList = Failsafe.with(retryPolicy).get(() -> client.listWorkspaces(listWorkspacesRequest))
                    .getBody()
                    .getWorkspaces()
                    .stream()
                    .filter(item -> item.getWorkspaceId().equals(serverlessSparkConnection.getWorkspaceId()))
                    .map(ListWorkspacesResponseBody.ListWorkspacesResponseBodyWorkspaces::getStorage).collect(Collectors.toList());
            if (storageList.isEmpty()) {
                return null;
            }
            String storage = storageList.get(0);
            if (!storage.startsWith("oss://")) {
                return null;
            }
            storage = storage.replace("oss://", "");
            String bucket = storage.split("/")[0];
            return bucket.split("\\.")[0];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces each ${key} placeholder, allowing spaces inside the braces, with its define value;
     * e.g. with dt=x1, "select ${ dt }" becomes "select x1". Values are quoted for the
     * replacement, so $ or \ in them stay literal, and placeholders with no define are left as
     * they are.
     */
    public static String replaceInternalVariable(String sql) {
        for (Map.Entry<String, String> entry : internalVariableMapping.entrySet()) {
            Pattern p = Pattern.compile("\\$\\{\\s*" + entry.getKey() + "\\s*}");
            sql = p.matcher(sql).replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }
        return sql;
    }

    /**
     * Filled by loadSqlDefines and read by replaceInternalVariable; being static, defines from
     * earlier calls in the same process stay in it.
     */
    private static final Map<String, String> internalVariableMapping = new HashMap<>();

    /**
     * Sends only when launched from a Spark launcher. Hello is logged by class name alone, so the
     * secret it carries does not reach the log; other messages are logged as JSON. Write errors
     * are logged and do not stop the caller.
     */
    private static void sendLauncherMessage(LauncherProtocol.Message message) {
        if (fromSparkLauncher) {
            LOGGER.info("writing message to launcher: " + (message instanceof LauncherProtocol.Hello
                    ? message.getClass().getSimpleName() : new Gson().toJson(message)));
            try {
                out.writeObject(message);
                out.flush();
            } catch (IOException e) {
                LOGGER.info("error writing message to launcher: " + e.getMessage());
            }
        }
    }

    /**
     * Start-only flow for the application-style command, with no polling and no launcher messages.
     * It prints a resource-style line; e.g. kind SparkApplication, apiVersion
     * sparkoperator.k8s.io/v1beta2 and name pi give "sparkapplication.sparkoperator.k8s.io/pi
     * created, jobRunId: ...".
     */
    public static void submit(SparkSubmit sparkSubmit, ServerlessSparkApplication sparkApplication) throws Exception {
        StartJobRunRequest startJobRunRequest = buildStartJobRunRequest(sparkSubmit);

        Failsafe.with(startJobRunRetryPolicy).run(() -> {
            StartJobRunResponse startJobRunResponse;
            try {
                startJobRunResponse = client.startJobRun(serverlessSparkConnection.getWorkspaceId(), startJobRunRequest);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
            jobRunId = startJobRunResponse.getBody().getJobRunId();
            sparkSubmit.setTargetJrId(jobRunId);
            sparkApplication.setTargetJrId(jobRunId);
            sparkApplication.setTargetJrName(sparkSubmit.getName());
        });

        // The API group keeps its trailing slash; an apiVersion without '/' gives an empty group,
        // e.g. "sparkapplication.pi created".
        System.out.println(sparkApplication.getSparkApplication().getKind().toLowerCase() + "." +
                sparkApplication.getSparkApplication().getApiVersion().substring(0, sparkApplication.getSparkApplication().getApiVersion().indexOf("/") + 1) +
                sparkApplication.getSparkApplication().getMetadata().getName() + " created, jobRunId: " + jobRunId);
    }

    /**
     * Prints one table row found by run id, or by name when no id is given; with neither, nothing
     * happens. ATTEMPTS is fixed at 1, missing times print <no value>, and AGE runs from submit
     * time to now.
     */
    public static void getSparkApplication(ServerlessSparkApplication sparkApplication) {
        String jrId = sparkApplication.getTargetJrId();
        String jrName = sparkApplication.getTargetJrName();
        if (StringUtils.isNotBlank(jrId)) {
            GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
            getJobRunRequest.setRegionId(serverlessSparkConnection.getRegionId());
            Failsafe.with(retryPolicy).run(() -> {
                GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), jrId, getJobRunRequest);
                Long startTime = getJobRunResponse.getBody().getJobRun().getSubmitTime();
                Long endTime = getJobRunResponse.getBody().getJobRun().getEndTime();
                String startTimeStr = startTime==null ? "<no value>" : Instant.ofEpochMilli(startTime).toString();
                String endTimeStr = endTime==null ? "<no value>" : Instant.ofEpochMilli(endTime).toString();
                String ageStr = startTime==null ? "<no value>" : DurationFormatter.formatDuration(System.currentTimeMillis() - startTime);
                String stateStr = ServerlessSparkApplication.stateMap.getOrDefault(getJobRunResponse.getBody().getJobRun().getState(),"UNKNOWN");
                new TableBuilder("NAME", "STATUS", "ATTEMPTS", "START", "FINISH", "AGE", "JOBRUNID", "UI")
                        .addRow(getJobRunResponse.getBody().getJobRun().getName(), stateStr, "1", startTimeStr, endTimeStr, ageStr, getJobRunResponse.getBody().getJobRun().getJobRunId(), getJobRunResponse.getBody().getJobRun().getWebUI())
                        .print();

            });
        } else if (StringUtils.isNotBlank(jrName)) {
            // Name lookup covers runs started in the last 30 days (30*24*60*60*1000 ms =
            // 2,592,000,000 ms) and takes the first result; an empty result makes get() throw
            // NoSuchElementException.
            ListJobRunsRequest listJobRunsRequest = new ListJobRunsRequest();
            listJobRunsRequest.setName(jrName);
            ListJobRunsRequest.ListJobRunsRequestStartTime startTimeRange = new ListJobRunsRequest.ListJobRunsRequestStartTime();
            startTimeRange.setStartTime(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L);
            startTimeRange.setEndTime(System.currentTimeMillis());
            listJobRunsRequest.setStartTime(startTimeRange);
            Failsafe.with(retryPolicy).run(() -> {
                ListJobRunsResponse listJobRunResponse = client.listJobRuns(serverlessSparkConnection.getWorkspaceId(), listJobRunsRequest);
                ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns item = listJobRunResponse.getBody().getJobRuns().stream().findFirst().get();
                Long startTime = item.getSubmitTime();
                Long endTime = item.getEndTime();
                String startTimeStr = startTime==null ? "<no value>" : Instant.ofEpochMilli(startTime).toString();
                String endTimeStr = endTime==null ? "<no value>" : Instant.ofEpochMilli(endTime).toString();
                String ageStr = startTime==null ? "<no value>" : DurationFormatter.formatDuration(System.currentTimeMillis() - startTime);
                String stateStr = ServerlessSparkApplication.stateMap.getOrDefault(item.getState(),"UNKNOWN");
                new TableBuilder("NAME", "STATUS", "ATTEMPTS", "START", "FINISH", "AGE", "JOBRUNID", "UI")
                        .addRow(item.getName(), stateStr, "1", startTimeStr, endTimeStr, ageStr, item.getJobRunId(), item.getWebUI())
                        .print();
            });
        }

    }

    /**
     * Rebuilds a minimal SparkApplication from the run (kind, apiVersion, name, release version as
     * sparkVersion, fusion), replacing whatever the description held, prints it as YAML with null
     * fields left out, then a one-row event table with the Spark UI link.
     */
    public static void describeSparkApplication(ServerlessSparkApplication sparkApplication) throws Exception {
        String jrId = sparkApplication.getTargetJrId();
        String jrName = sparkApplication.getTargetJrName();
        if (StringUtils.isNotBlank(jrId)) {
            GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
            getJobRunRequest.setRegionId(serverlessSparkConnection.getRegionId());
            Failsafe.with(retryPolicy).run(() -> {
                GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), jrId, getJobRunRequest);
                sparkApplication.setSparkApplication(SparkApplication.builder().build());
                sparkApplication.getSparkApplication().setKind("SparkApplication");
                sparkApplication.getSparkApplication().setApiVersion("sparkoperator.k8s.io/v1beta2");
                sparkApplication.getSparkApplication().setMetadata(ObjectMeta.builder().name(getJobRunResponse.getBody().getJobRun().getName()).build());
                sparkApplication.getSparkApplication().setSpec(Spec.builder().sparkVersion(getJobRunResponse.getBody().getJobRun().getReleaseVersion()).fusion(getJobRunResponse.getBody().getJobRun().getFusion()).build());
                ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
                yamlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                System.out.println(yamlMapper.writeValueAsString(sparkApplication.getSparkApplication()));
                new TableBuilder("Type", "Reason", "Message")
                        .addRow("Normal", "Spark UI", getJobRunResponse.getBody().getJobRun().getWebUI())
                        .print();
            });
        } else if (StringUtils.isNotBlank(jrName)) {
            // Same 30-day name lookup as getSparkApplication, taking the first run returned.
            ListJobRunsRequest listJobRunsRequest = new ListJobRunsRequest();
            listJobRunsRequest.setName(jrName);
            ListJobRunsRequest.ListJobRunsRequestStartTime startTimeRange = new ListJobRunsRequest.ListJobRunsRequestStartTime();
            startTimeRange.setStartTime(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L);
            startTimeRange.setEndTime(System.currentTimeMillis());
            listJobRunsRequest.setStartTime(startTimeRange);
            Failsafe.with(retryPolicy).run(() -> {
                ListJobRunsResponse listJobRunResponse = client.listJobRuns(serverlessSparkConnection.getWorkspaceId(), listJobRunsRequest);
                ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns item = listJobRunResponse.getBody().getJobRuns().stream().findFirst().get();
                sparkApplication.setSparkApplication(SparkApplication.builder().build());
                sparkApplication.getSparkApplication().setKind("SparkApplication");
                sparkApplication.getSparkApplication().setApiVersion("sparkoperator.k8s.io/v1beta2");
                sparkApplication.getSparkApplication().setMetadata(ObjectMeta.builder().name(item.getName()).build());
                sparkApplication.getSparkApplication().setSpec(Spec.builder().sparkVersion(item.getReleaseVersion()).fusion(item.getFusion()).build());
                ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
                yamlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                System.out.println(yamlMapper.writeValueAsString(sparkApplication.getSparkApplication()));
                new TableBuilder("Type", "Reason", "Message")
                        .addRow("Normal", "Spark UI", item.getWebUI())
                        .print();
            });
        }

    }

    /**
     * Resolves the run by id or name, skips runs already final, and holds runs younger than 30 s
     * until that age before cancelling with retries. The id path swallows lookup errors; the name
     * path has no retry and lets them propagate, including NoSuchElementException when no run has
     * that exact name. It prints "deleted" once the cancel call returns.
     */
    public static void cancelSparkApplication(ServerlessSparkApplication sparkApplication) throws Exception {
        String jrId = sparkApplication.getTargetJrId();
        String jrName = sparkApplication.getTargetJrName();
        GetJobRunRequest getJobRunRequest = new GetJobRunRequest();
        if (StringUtils.isNotBlank(jrId)) {
            try {
                GetJobRunResponse getJobRunResponse = client.getJobRun(serverlessSparkConnection.getWorkspaceId(), jrId, getJobRunRequest);
                jrName = getJobRunResponse.getBody().getJobRun().getName();
                if (needTermStates.contains(getJobRunResponse.getBody().getJobRun().getState())) {
                    System.out.println(jrName + " finished, jobRunId: " + jrId);
                    return;
                }
                long runTime = System.currentTimeMillis() - getJobRunResponse.getBody().getJobRun().getSubmitTime();
                long minRunTime = 30000;
                if (runTime <= minRunTime) {
                    Thread.sleep(minRunTime - runTime);
                }
            } catch (Exception e) {
                // ignore exception
            }
        } else if (StringUtils.isNotBlank(jrName)) {
            ListJobRunsRequest listJobRunsRequest = new ListJobRunsRequest();
            listJobRunsRequest.setName(jrName);
            ListJobRunsRequest.ListJobRunsRequestStartTime startTimeRange = new ListJobRunsRequest.ListJobRunsRequestStartTime();
            startTimeRange.setStartTime(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L);
            startTimeRange.setEndTime(System.currentTimeMillis());
            listJobRunsRequest.setStartTime(startTimeRange);
            ListJobRunsResponse listJobRunResponse = client.listJobRuns(serverlessSparkConnection.getWorkspaceId(), listJobRunsRequest);
            String finalJrName = jrName;
            // Besides the server-side name filter, runs are filtered again for an exact name match
            // before the first is taken.
            ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns item = listJobRunResponse.getBody().getJobRuns().stream().filter(i -> i.getName().equals(finalJrName)).findFirst().get();

            jrId = item.getJobRunId();
            if (needTermStates.contains(item.getState())) {
                System.out.println(jrName + " finished, jobRunId: " + jrId);
                return;
            }
            long runTime = System.currentTimeMillis() - item.getSubmitTime();
            long minRunTime = 30000;
            if (runTime <= minRunTime) {
                Thread.sleep(minRunTime - runTime);
            }
        }
        CancelJobRunRequest cancelJobRunRequest = new CancelJobRunRequest();
        String finalJrId = jrId;
        Failsafe.with(retryPolicy).run(() -> client.cancelJobRun(serverlessSparkConnection.getWorkspaceId(), finalJrId, cancelJobRunRequest));
        System.out.println(jrName + " deleted, jobRunId: " + jrId);
    }

    /**
     * Unlike logJobRun, both stdout and stderr go to standard output here; writeLogContent waits
     * 10 s per call, so each log type adds at least that delay.
     */
    public static void logSparkApplication(ServerlessSparkApplication sparkApplication) throws Exception {
        String jrId = sparkApplication.getTargetJrId();
        String jrName = sparkApplication.getTargetJrName();
        if (StringUtils.isNotBlank(jrId)) {
            Failsafe.with(retryPolicy).run(() -> {
                writeLogContent(jrId, "stdout", true);
                writeLogContent(jrId, "stderr", true);
            });
        } else if (StringUtils.isNotBlank(jrName)) {
            ListJobRunsRequest listJobRunsRequest = new ListJobRunsRequest();
            listJobRunsRequest.setName(jrName);
            ListJobRunsRequest.ListJobRunsRequestStartTime startTimeRange = new ListJobRunsRequest.ListJobRunsRequestStartTime();
            startTimeRange.setStartTime(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L);
            startTimeRange.setEndTime(System.currentTimeMillis());
            listJobRunsRequest.setStartTime(startTimeRange);
            ListJobRunsResponse listJobRunResponse = client.listJobRuns(serverlessSparkConnection.getWorkspaceId(), listJobRunsRequest);
            ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns item = listJobRunResponse.getBody().getJobRuns().stream().findFirst().get();
            String finalJrId = item.getJobRunId();
            Failsafe.with(retryPolicy).run(() -> {
                writeLogContent(finalJrId, "stdout", true);
                writeLogContent(finalJrId, "stderr", true);
            });
        }
    }

    // Session-related constants
    private static final Set<String> sessionTermStates = new HashSet<>(Arrays.asList(
            "Stopped", "Error"));
    /**
     * Statement states are matched after lowercasing, so Available or ERROR count as final too.
     */
    private static final Set<String> statementTermStates = new HashSet<>(Arrays.asList(
            "available", "cancelled", "error"));
    /**
     * Poll gaps for session cluster state (5 s) and statement state (1 s), and the 120 s ceiling
     * stopAndDeleteSessionCluster waits for a stop.
     */
    private static long sessionPollIntervalMs = 5000;
    private static long statementPollIntervalMs = 1000;
    private static long sessionStopTimeoutMs = 120000;

    /**
     * Stores each define that splits on '=' into exactly two parts; e.g. a=b is stored, while
     * a=b=c (three parts) and a= (one part, as split drops trailing empties) are skipped. A later
     * define with the same key wins.
     */
    public static void loadSqlDefines(SparkSubmit sparkSubmit) {
        for (String item : sparkSubmit.getSqlDefines()) {
            String[] items = item.split("=");
            if (items.length == 2) {
                internalVariableMapping.put(items[0], items[1]);
            }
        }
    }

    /**
     * First match wins: yarn queue flag, queue flag, the connection's resourceQueueId, the
     * workspace's first dev queue, then the literal dev_queue. The last two steps make a remote
     * call each time this runs, and callers may run it more than once per command.
     */
    public static String resolveQueueName(SparkSubmit sparkSubmit) {
        if (sparkSubmit.getYarnQueueName() != null) {
            return sparkSubmit.getYarnQueueName();
        } else if (sparkSubmit.getQueue() != null) {
            return sparkSubmit.getQueue();
        } else if (serverlessSparkConnection.getResourceQueueId() != null) {
            return serverlessSparkConnection.getResourceQueueId();
        } else {
            String defaultQueue = getDefaultQueue();
            if (defaultQueue == null) {
                LOGGER.info("no dev queue found in workspace, trying dev_queue...");
                defaultQueue = "dev_queue";
            }
            return defaultQueue;
        }
    }

    /**
     * Returns the id of a Running SQL session cluster. An explicit id is used as is; otherwise SQL
     * clusters in the resolved queue are scanned: a Running or Starting one is reused, else a
     * Stopped or NotStarted one is started, else a new one is created. Each path ends in
     * waitSessionClusterReady, which waits with no deadline.
     */
    public static String getOrCreateSessionCluster(SparkSubmit sparkSubmit) throws Exception {
        // If a specific session cluster ID is provided, wait for it to be ready and return it
        if (sparkSubmit.getSessionClusterId() != null) {
            return waitSessionClusterReady(sparkSubmit.getSessionClusterId(), sparkSubmit);
        }

        // Try to reuse existing session cluster
        String queueName = resolveQueueName(sparkSubmit);
        ListSessionClustersRequest listSessionClustersRequest =
                new ListSessionClustersRequest();
        listSessionClustersRequest.setKind("SQL");
        listSessionClustersRequest.setQueueName(queueName);
        listSessionClustersRequest.setRegionId(serverlessSparkConnection.getRegionId());

        ListSessionClustersResponse listSessionClustersResponse =
                Failsafe.with(retryPolicy).get(() -> client.listSessionClusters(serverlessSparkConnection.getWorkspaceId(), listSessionClustersRequest));

        Optional<ListSessionClustersResponseBody.ListSessionClustersResponseBodySessionClusters> reusable =
                listSessionClustersResponse.getBody().getSessionClusters() == null
                        ? Optional.empty()
                        : listSessionClustersResponse.getBody().getSessionClusters().stream()
                                .filter(item -> "Running".equals(item.getState()) || "Starting".equals(item.getState()))
                                .findFirst();

        if (reusable.isPresent()) {
            LOGGER.info("reusing session cluster: " + reusable.get().getSessionClusterId() + ", state: " + reusable.get().getState());
            return waitSessionClusterReady(reusable.get().getSessionClusterId(), sparkSubmit);
        }

        // Check for stopped clusters that can be restarted
        Optional<ListSessionClustersResponseBody.ListSessionClustersResponseBodySessionClusters> stopped =
                listSessionClustersResponse.getBody().getSessionClusters() == null
                        ? Optional.empty()
                        : listSessionClustersResponse.getBody().getSessionClusters().stream()
                                .filter(item -> "Stopped".equals(item.getState()) || "NotStarted".equals(item.getState()))
                                .findFirst();

        if (stopped.isPresent()) {
            LOGGER.info("starting stopped session cluster: " + stopped.get().getSessionClusterId());
            return waitSessionClusterReady(stopped.get().getSessionClusterId(), sparkSubmit);
        }

        // Create new session cluster
        applyTemplate(sparkSubmit);

        // The template is applied unconditionally before creating, so unset sizes and confs come
        // from the workspace template. Name and client token get separate random UUIDs set once,
        // so a retried create sends the same token.
        CreateSessionClusterRequest createSessionClusterRequest =
                new CreateSessionClusterRequest();
        createSessionClusterRequest.setName("spark-sql-tool-session-" + UUID.randomUUID());
        createSessionClusterRequest.setKind("SQL");
        createSessionClusterRequest.setQueueName(queueName);
        createSessionClusterRequest.setClientToken(UUID.randomUUID().toString());
        createSessionClusterRequest.setRegionId(serverlessSparkConnection.getRegionId());

        if (serverlessSparkConnection.getReleaseVersion() != null) {
            createSessionClusterRequest.setReleaseVersion(serverlessSparkConnection.getReleaseVersion());
        }
        if (sparkSubmit.getReleaseVersion() != null) {
            createSessionClusterRequest.setReleaseVersion(sparkSubmit.getReleaseVersion());
        }
        if (sparkSubmit.getDisplayVersion() != null) {
            createSessionClusterRequest.setDisplayReleaseVersion(sparkSubmit.getDisplayVersion());
        }
        if (sparkSubmit.getFusion() != null) {
            createSessionClusterRequest.setFusion(sparkSubmit.getFusion());
        }

        // Set application configs
        List<CreateSessionClusterRequest.CreateSessionClusterRequestApplicationConfigs> applicationConfigs =
                new ArrayList<>();
        // Only values that are set become spark-defaults.conf items, sizes first and user confs
        // after; no 1-core or 4g defaults are added here.
        if (sparkSubmit.getSparkDriverCores() != null) {
            applicationConfigs.add(new CreateSessionClusterRequest.CreateSessionClusterRequestApplicationConfigs()
                    .setConfigFileName("spark-defaults.conf")
                    .setConfigItemKey("spark.driver.cores")
                    .setConfigItemValue(sparkSubmit.getSparkDriverCores().toString()));
        }
        if (sparkSubmit.getSparkDriverMemory() != null) {
            applicationConfigs.add(new CreateSessionClusterRequest.CreateSessionClusterRequestApplicationConfigs()
                    .setConfigFileName("spark-defaults.conf")
                    .setConfigItemKey("spark.driver.memory")
                    .setConfigItemValue(sparkSubmit.getSparkDriverMemory()));
        }
        if (sparkSubmit.getSparkExecutorCores() != null) {
            applicationConfigs.add(new CreateSessionClusterRequest.CreateSessionClusterRequestApplicationConfigs()
                    .setConfigFileName("spark-defaults.conf")
                    .setConfigItemKey("spark.executor.cores")
                    .setConfigItemValue(sparkSubmit.getSparkExecutorCores().toString()));
        }
        if (sparkSubmit.getSparkExecutorMemory() != null) {
            applicationConfigs.add(new CreateSessionClusterRequest.CreateSessionClusterRequestApplicationConfigs()
                    .setConfigFileName("spark-defaults.conf")
                    .setConfigItemKey("spark.executor.memory")
                    .setConfigItemValue(sparkSubmit.getSparkExecutorMemory()));
        }
        if (sparkSubmit.getConf() != null) {
            for (Conf conf : sparkSubmit.getConf()) {
                applicationConfigs.add(new CreateSessionClusterRequest.CreateSessionClusterRequestApplicationConfigs()
                        .setConfigFileName("spark-defaults.conf")
                        .setConfigItemKey(conf.getKey())
                        .setConfigItemValue(conf.getValue()));
            }
        }
        if (!applicationConfigs.isEmpty()) {
            createSessionClusterRequest.setApplicationConfigs(applicationConfigs);
        }

        // Auto start and auto stop configuration
        CreateSessionClusterRequest.CreateSessionClusterRequestAutoStartConfiguration autoStartConfiguration =
                new CreateSessionClusterRequest.CreateSessionClusterRequestAutoStartConfiguration();
        // The cluster starts automatically when needed and stops after 30 idle minutes.
        autoStartConfiguration.setEnable(true);
        createSessionClusterRequest.setAutoStartConfiguration(autoStartConfiguration);

        CreateSessionClusterRequest.CreateSessionClusterRequestAutoStopConfiguration autoStopConfiguration =
                new CreateSessionClusterRequest.CreateSessionClusterRequestAutoStopConfiguration();
        autoStopConfiguration.setEnable(true);
        autoStopConfiguration.setIdleTimeoutMinutes(30);
        createSessionClusterRequest.setAutoStopConfiguration(autoStopConfiguration);

        CreateSessionClusterResponse createSessionClusterResponse =
                Failsafe.with(retryPolicy).get(() -> client.createSessionCluster(serverlessSparkConnection.getWorkspaceId(), createSessionClusterRequest));

        String sessionClusterId = createSessionClusterResponse.getBody().getSessionClusterId();
        LOGGER.info("created session cluster: " + sessionClusterId);
        return waitSessionClusterReady(sessionClusterId, sparkSubmit);
    }

    /**
     * Polls every 5 s with no overall deadline. Stopped and NotStarted are checked before the
     * terminal set, so a Stopped cluster is started rather than treated as failed; a failed start
     * request is logged and tried again on the next pass. Error throws, and any other state just
     * waits.
     */
    private static String waitSessionClusterReady(String sessionClusterId, SparkSubmit sparkSubmit) throws Exception {
        while (true) {
            GetSessionClusterRequest getSessionClusterRequest = new GetSessionClusterRequest();
            getSessionClusterRequest.setRegionId(serverlessSparkConnection.getRegionId());

            GetSessionClusterResponse getSessionClusterResponse =
                    Failsafe.with(retryPolicy).get(() -> client.getSessionCluster(serverlessSparkConnection.getWorkspaceId(), sessionClusterId, getSessionClusterRequest));

            String state = getSessionClusterResponse.getBody().getSessionCluster().getState();

            if ("Running".equals(state)) {
                LOGGER.info("session cluster is ready: " + sessionClusterId);
                return sessionClusterId;
            }

            if ("Stopped".equals(state) || "NotStarted".equals(state)) {
                LOGGER.info("session cluster is not started, starting: " + sessionClusterId);
                StartSessionClusterRequest startSessionClusterRequest = new StartSessionClusterRequest();
                startSessionClusterRequest.setSessionClusterId(sessionClusterId);
                startSessionClusterRequest.setQueueName(resolveQueueName(sparkSubmit));
                startSessionClusterRequest.setRegionId(serverlessSparkConnection.getRegionId());
                try {
                    client.startSessionCluster(serverlessSparkConnection.getWorkspaceId(), startSessionClusterRequest);
                } catch (Exception e) {
                    LOGGER.warning("error starting session cluster: " + sessionClusterId + ", message: " + e.getMessage());
                }
            } else if (sessionTermStates.contains(state)) {
                throw new Exception("session cluster " + sessionClusterId + " is in state: " + state);
            } else {
                LOGGER.info("session cluster: " + sessionClusterId + ", state: " + state + ", waiting...");
            }

            Thread.sleep(sessionPollIntervalMs);
        }
    }

    /**
     * Sends one SQL text with ${...} placeholders substituted, plus optional default database and
     * row limit, and returns the statement id for pollSqlStatement.
     */
    public static String createSqlStatement(SparkSubmit sparkSubmit, String sessionClusterId, String sql) {
        CreateSqlStatementRequest createSqlStatementRequest =
                new CreateSqlStatementRequest();
        createSqlStatementRequest.setSqlComputeId(sessionClusterId);
        createSqlStatementRequest.setCodeContent(replaceInternalVariable(sql));
        createSqlStatementRequest.setRegionId(serverlessSparkConnection.getRegionId());

        if (sparkSubmit.getDatabase() != null) {
            createSqlStatementRequest.setDefaultDatabase(sparkSubmit.getDatabase());
        }
        if (sparkSubmit.getSqlLimit() != null) {
            createSqlStatementRequest.setLimit(sparkSubmit.getSqlLimit());
        }

        CreateSqlStatementResponse createSqlStatementResponse =
                Failsafe.with(retryPolicy).get(() -> client.createSqlStatement(serverlessSparkConnection.getWorkspaceId(), createSqlStatementRequest));

        return createSqlStatementResponse.getBody().getData().getStatementId();
    }

    /**
     * Polls every second with no deadline until the state, lowercased, is available, cancelled or
     * error, and returns that data whatever the outcome, so callers must check the state. A null
     * state keeps polling.
     */
    public static GetSqlStatementResponseBody.GetSqlStatementResponseBodyData pollSqlStatement(String statementId) throws Exception {
        while (true) {
            GetSqlStatementRequest getSqlStatementRequest =
                    new GetSqlStatementRequest();
            getSqlStatementRequest.setRegionId(serverlessSparkConnection.getRegionId());

            GetSqlStatementResponse getSqlStatementResponse =
                    Failsafe.with(retryPolicy).get(() -> client.getSqlStatement(serverlessSparkConnection.getWorkspaceId(), statementId, getSqlStatementRequest));

            GetSqlStatementResponseBody.GetSqlStatementResponseBodyData data =
                    getSqlStatementResponse.getBody().getData();

            if (data.getState() != null && statementTermStates.contains(data.getState().toLowerCase())) {
                return data;
            }

            Thread.sleep(statementPollIntervalMs);
        }
    }

    /**
     * Single attempt with no retry; errors are only logged.
     */
    public static void terminateSqlStatement(String statementId) {
        try {
            TerminateSqlStatementRequest terminateSqlStatementRequest =
                    new TerminateSqlStatementRequest();
            terminateSqlStatementRequest.setRegionId(serverlessSparkConnection.getRegionId());
            client.terminateSqlStatement(serverlessSparkConnection.getWorkspaceId(), statementId, terminateSqlStatementRequest);
        } catch (Exception e) {
            LOGGER.warning("error terminating sql statement: " + statementId + ", message: " + e.getMessage());
        }
    }

    /**
     * Single attempt with no retry; a failure is logged and the caller continues.
     */
    public static void stopSessionCluster(String sessionClusterId) {
        try {
            StopSessionClusterRequest stopSessionClusterRequest = new StopSessionClusterRequest();
            stopSessionClusterRequest.setSessionClusterId(sessionClusterId);
            stopSessionClusterRequest.setRegionId(serverlessSparkConnection.getRegionId());
            client.stopSessionCluster(serverlessSparkConnection.getWorkspaceId(), stopSessionClusterRequest);
            LOGGER.info("stopped session cluster: " + sessionClusterId);
        } catch (Exception e) {
            LOGGER.warning("error stopping session cluster: " + sessionClusterId + ", message: " + e.getMessage());
        }
    }

    /**
     * Stops, waits up to 120 s for Stopped or Error while polling every 5 s, then deletes in any
     * case: after a timeout, or when a status call fails and ends the wait early, the delete is
     * still attempted.
     */
    public static void stopAndDeleteSessionCluster(String sessionClusterId) {
        stopSessionCluster(sessionClusterId);

        try {
            long deadline = System.currentTimeMillis() + sessionStopTimeoutMs;
            while (System.currentTimeMillis() < deadline) {
                GetSessionClusterRequest getSessionClusterRequest = new GetSessionClusterRequest();
                getSessionClusterRequest.setRegionId(serverlessSparkConnection.getRegionId());
                GetSessionClusterResponse getSessionClusterResponse =
                        client.getSessionCluster(serverlessSparkConnection.getWorkspaceId(), sessionClusterId, getSessionClusterRequest);
                String state = getSessionClusterResponse.getBody().getSessionCluster().getState();
                if ("Stopped".equals(state) || sessionTermStates.contains(state)) {
                    break;
                }
                LOGGER.info("session cluster: " + sessionClusterId + ", state: " + state + ", waiting to stop...");
                Thread.sleep(sessionPollIntervalMs);
            }
        } catch (Exception e) {
            LOGGER.warning("error waiting for session cluster to stop: " + sessionClusterId + ", message: " + e.getMessage());
        }

        deleteSessionCluster(sessionClusterId);
    }

    /**
     * Sent through the generic callApi as a signed DELETE on the workspace's session-cluster path,
     * with region and cluster id as query parameters; errors are only logged.
     */
    public static void deleteSessionCluster(String sessionClusterId) {
        try {
            Map<String, Object> queryMap = new HashMap<>();
            queryMap.put("regionId", serverlessSparkConnection.getRegionId());
            queryMap.put("sessionClusterId", sessionClusterId);
            Params params = Params.build(TeaConverter.buildMap(
                    new TeaPair("action", "DeleteSessionCluster"),
                    new TeaPair("version", "2023-08-08"),
                    new TeaPair("protocol", "HTTPS"),
                    new TeaPair("pathname", "/api/v1/workspaces/" + serverlessSparkConnection.getWorkspaceId() + "/sessionClusters/" + sessionClusterId),
                    new TeaPair("method", "DELETE"),
                    new TeaPair("authType", "AK"),
                    new TeaPair("style", "ROA"),
                    new TeaPair("reqBodyType", "json"),
                    new TeaPair("bodyType", "json")));
            OpenApiRequest openApiRequest = OpenApiRequest.build(TeaConverter.buildMap(
                    new TeaPair("query", com.aliyun.openapiutil.Client.query(queryMap))));
            client.callApi(params, openApiRequest, new RuntimeOptions());
            LOGGER.info("deleted session cluster: " + sessionClusterId);
        } catch (Exception e) {
            LOGGER.warning("error deleting session cluster: " + sessionClusterId + ", message: " + e.getMessage());
        }
    }
}
