package org.apache.spark.launcher.models;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.launcher.ServerlessSparkUtil;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * public sparkApplication.
 */
@Data
public class ServerlessSparkApplication {
    // apply, get, describe, logs, delete
    private String action = "APPLY";
    /**
     * Maps the upper-case action verb to the request action, for example APPLY to SUBMIT and GET
     * to DETAIL, while LOGS maps to itself. The double-brace form builds an anonymous HashMap
     * subclass that stays mutable, and lookups match keys exactly as written.
     */
    public static final Map<String, String> actionMap = new HashMap<String, String>()
    {{
            put("APPLY", "SUBMIT");
            put("GET", "DETAIL");
            put("DESCRIBE", "STATUS");
            put("DELETE", "KILL");
            put("LOGS", "LOGS");
        }};

    /**
     * Folds seven service state strings into ApplicationStateType names: Submitted and Pending
     * both become SUBMITTED, Cancelled and CancelFailed both become CANCELLED, and Success becomes
     * SUCCEEDING. A state string not listed here, or written in different case, makes get return
     * null.
     */
    public static final Map<String, String> stateMap = new HashMap<String, String>()
    {{
            put("Submitted", ApplicationStateType.SUBMITTED.name());
            put("Pending", ApplicationStateType.SUBMITTED.name());
            put("Running", ApplicationStateType.RUNNING.name());
            put("Failed", ApplicationStateType.FAILED.name());
            put("Success", ApplicationStateType.SUCCEEDING.name());
            put("Cancelled", ApplicationStateType.CANCELLED.name());
            put("CancelFailed", ApplicationStateType.CANCELLED.name());
        }};

    /**
     * Copied into the built request as its target id; targetJrName is not read by
     * parseSparkSubmit.
     */
    private String targetJrId;
    private String targetJrName;
    private String fileName;

    private String connectionFile;

    // spark connection
    private String accessKeyId;

    private String accessKeySecret;

    private String securityToken;

    private String workspaceId;

    private String regionId;

    private String endpoint;
    // spark connector configuration
    private String ramRoleName;

    /**
     * Replaced with a fresh request on each parseSparkSubmit call that gets past the blank
     * fileName check.
     */
    private SparkSubmit sparkSubmit;

    /**
     * Holds the deserialized manifest, which parseSparkSubmit reads field by field to fill
     * sparkSubmit.
     */
    public SparkApplication sparkApplication;

    /**
     * Needs fileName and action set beforehand. Exceptions from the file loaders or from Jackson
     * parsing pass straight to the caller.
     */
    public void parseSparkSubmit() throws Exception {
        // On an early return, sparkApplication and sparkSubmit keep whatever values they already
        // had, which is null if nothing was ever parsed.
        if (StringUtils.isBlank(fileName)) {
            return;
        }
        String yamlString = "";
        if (fileName.startsWith("oss://")) {
            yamlString = ServerlessSparkUtil.getUserFilesContent(fileName);
        } else if (fileName.endsWith(".yaml")) {
            yamlString = ServerlessSparkUtil.getLocalUserFilesContent(fileName);
        } else {
            // Any other value is parsed as inline YAML, for example a string that starts with
            // "metadata:".
            yamlString = fileName;
        }
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Keys in the manifest that SparkApplication does not declare are ignored, so they do not
        // fail deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        sparkApplication = mapper.readValue(yamlString, SparkApplication.class);

        sparkSubmit = new SparkSubmit();
        // If action is not one of the map's keys, the request action is set to null.
        sparkSubmit.setAction(actionMap.get(action));
        sparkSubmit.setTargetJrId(targetJrId);
        // Every request built here is marked detached, whatever the manifest says.
        sparkSubmit.setDetach(true);

        // set job name
        sparkSubmit.setName(sparkApplication.getMetadata().getName());

        // set job --Conf
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getSparkConf() != null) {
            // Creates the conf list only when the new SparkSubmit has none, so entries appended
            // here and in later steps share one list.
            if (sparkSubmit.getConf() == null) {
                sparkSubmit.setConf(new ArrayList<Conf>());
            }
            // Each sparkConf entry becomes one Conf, in the map's iteration order.
            sparkApplication.getSpec().getSparkConf().forEach((k, v) -> sparkSubmit.getConf().add(new Conf(k, v)));
        }

        // set params
        sparkSubmit.setParams(new HashMap<>());
        // set driver
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getDriver() != null) {
            // --driver-cores C
            if (sparkApplication.getSpec().getDriver().getCores() != null) {
                sparkSubmit.setSparkDriverCores(sparkApplication.getSpec().getDriver().getCores());
            }
            // --driver-memory MEM
            if (sparkApplication.getSpec().getDriver().getMemory() != null) {
                sparkSubmit.setSparkDriverMemory(sparkApplication.getSpec().getDriver().getMemory());
            }
            // --driver-java-options
            if (sparkApplication.getSpec().getDriver().getJavaOptions() != null) {
                // Driver java options are sent as the spark.driver.extraJavaOptions conf entry
                // appended to the shared conf list.
                sparkSubmit.getConf().add(new Conf("spark.driver.extraJavaOptions", sparkApplication.getSpec()
                        .getDriver().getJavaOptions()));
            }
            // --driver-env
            if (sparkApplication.getSpec().getDriver().getEnv() != null) {
                // Each env item is a map read by its "name" and "value" keys. For example, {name:
                // FOO, value: bar} becomes the conf spark.kubernetes.driverEnv.FOO=bar.
                sparkApplication.getSpec().getDriver().getEnv().forEach(e-> sparkSubmit.getConf()
                    .add(new Conf("spark.kubernetes.driverEnv." + e.get("name"), e.get("value"))));
            }
        }

        // set executor
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getExecutor() != null) {
            // --executor-cores NUM
            if (sparkApplication.getSpec().getExecutor().getCores() != null) {
                sparkSubmit.setSparkExecutorCores(sparkApplication.getSpec().getExecutor().getCores());
            }
            // --executor-memory MEM
            if (sparkApplication.getSpec().getExecutor().getMemory() != null) {
                sparkSubmit.setSparkExecutorMemory(sparkApplication.getSpec().getExecutor().getMemory());
            }
            // --executor-java-options
            if (sparkApplication.getSpec().getExecutor().getJavaOptions() != null) {
                sparkSubmit.getConf().add(new Conf("spark.executor.extraJavaOptions", sparkApplication.getSpec()
                        .getExecutor().getJavaOptions()));
            }
            // --executor-env
            if (sparkApplication.getSpec().getExecutor().getEnv() != null) {
                // Executor env items use the spark.executorEnv. prefix, so {name: FOO, value: bar}
                // becomes spark.executorEnv.FOO=bar.
                sparkApplication.getSpec().getExecutor().getEnv().forEach(e-> sparkSubmit.getConf()
                                .add(new Conf("spark.executorEnv." + e.get("name"), e.get("value"))));
            }
            // --num-executors
            if (sparkApplication.getSpec().getExecutor().getInstances() != null) {
                // The manifest's executor instances count becomes the request's number of
                // executors.
                sparkSubmit.setSparkNumExecutors(sparkApplication.getSpec().getExecutor().getInstances());
            }
        }

        // set queue
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getBatchSchedulerOptions() != null) {
            // A queue is set only when batchSchedulerOptions exists. If that block has no queue,
            // the utility's default queue is used; if the block is absent, the queue is left
            // unset.
            if (sparkApplication.getSpec().getBatchSchedulerOptions().getQueue() != null) {
                sparkSubmit.setQueue(sparkApplication.getSpec().getBatchSchedulerOptions().getQueue());
            } else {
                sparkSubmit.setQueue(ServerlessSparkUtil.getDefaultQueue());
            }
        }

        // set app
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getMainApplicationFile() != null) {
            sparkSubmit.setAppResource(sparkApplication.getSpec().getMainApplicationFile());
        }

        // set classname
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getMainClass() != null) {
            if (sparkSubmit.getParams() == null) {
                sparkSubmit.setParams(new HashMap<>());
            }
            // The main class goes into params under the "--class" key, not into a dedicated field.
            sparkSubmit.getParams().put("--class", sparkApplication.getSpec().getMainClass());
        }

        // set appArgs
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getArguments() != null) {
            // The manifest arguments become extraArgs unchanged and in order.
            sparkSubmit.setExtraArgs(sparkApplication.getSpec().getArguments());
        }

        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getDeps() != null) {
            // set jars
            if (sparkApplication.getSpec().getDeps().getJars() != null) {
                // Each dependency list is joined with commas, so [a.jar, b.jar] becomes
                // "a.jar,b.jar" and an empty list becomes "". The same joining applies to files,
                // pyFiles, archives, packages and repositories below.
                sparkSubmit.setSparkJars(StringUtils.join(sparkApplication.getSpec().getDeps().getJars(), ","));
            }
            // set files
            if (sparkApplication.getSpec().getDeps().getFiles() != null) {
                sparkSubmit.setSparkFiles(StringUtils.join(sparkApplication.getSpec().getDeps().getFiles(), ","));
            }
            // set pyFiles
            if (sparkApplication.getSpec().getDeps().getPyFiles() != null) {
                sparkSubmit.setSparkPyFiles(StringUtils.join(sparkApplication.getSpec().getDeps().getPyFiles(), ","));
            }
            // set archives
            if (sparkApplication.getSpec().getDeps().getArchives() != null) {
                sparkSubmit.setSparkArchives(StringUtils.join(sparkApplication.getSpec().getDeps().getArchives(), ","));
            }
            // set packages
            if (sparkApplication.getSpec().getDeps().getPackages() != null) {
                sparkSubmit.setSparkJarsPackages(StringUtils.join(sparkApplication.getSpec().getDeps().getPackages(), ","));
            }
            // set repositories
            if (sparkApplication.getSpec().getDeps().getRepositories() != null) {
                sparkSubmit.setSparkJarsRepository(StringUtils.join(sparkApplication.getSpec().getDeps().getRepositories(), ","));
            }
        }

        // set release version
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getSparkVersion() != null) {
            // The manifest's sparkVersion is stored as the request's release version.
            sparkSubmit.setReleaseVersion(sparkApplication.getSpec().getSparkVersion());
        }
        // set fusion
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getFusion() != null) {
            sparkSubmit.setFusion(sparkApplication.getSpec().getFusion());
        }
        // set enable template
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getEnableTemplate() != null) {
            sparkSubmit.setEnableTemplate(sparkApplication.getSpec().getEnableTemplate());
        }
        // set timeout
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getTimeToLiveSeconds() != null) {
            // timeToLiveSeconds becomes the request timeout, copied as the same value.
            sparkSubmit.setTimeout(sparkApplication.getSpec().getTimeToLiveSeconds());
        }
        // set proxyUser
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getProxyUser() != null) {
            sparkSubmit.setProxyUser(sparkApplication.getSpec().getProxyUser());
        }
        // set dynamic allocation
        if (sparkApplication.getSpec() != null && sparkApplication.getSpec().getDynamicAllocation() != null) {
            // Creates the conf list here too when there is none, so dynamic allocation settings
            // can be appended even when the manifest had no sparkConf.
            if (sparkSubmit.getConf() == null) {
                sparkSubmit.setConf(new ArrayList<Conf>());
            }
            if (sparkApplication.getSpec().getDynamicAllocation().getEnabled() != null) {
                // Each dynamic allocation value is converted with toString into a conf string, for
                // example maxExecutors 10 becomes spark.dynamicAllocation.maxExecutors=10. Only
                // non-null values are added.
                sparkSubmit.getConf().add(new Conf("spark.dynamicAllocation.enabled",
                        sparkApplication.getSpec().getDynamicAllocation().getEnabled().toString()));
            }
            if (sparkApplication.getSpec().getDynamicAllocation().getInitialExecutors() != null) {
                sparkSubmit.getConf().add(new Conf("spark.dynamicAllocation.initialExecutors",
                        sparkApplication.getSpec().getDynamicAllocation().getInitialExecutors().toString()));
            }
            if (sparkApplication.getSpec().getDynamicAllocation().getMinExecutors() != null) {
                sparkSubmit.getConf().add(new Conf("spark.dynamicAllocation.minExecutors",
                        sparkApplication.getSpec().getDynamicAllocation().getMinExecutors().toString()));
            }
            if (sparkApplication.getSpec().getDynamicAllocation().getMaxExecutors() != null) {
                sparkSubmit.getConf().add(new Conf("spark.dynamicAllocation.maxExecutors",
                        sparkApplication.getSpec().getDynamicAllocation().getMaxExecutors().toString()));
            }
            if (sparkApplication.getSpec().getDynamicAllocation().getShuffleTrackingEnabled() != null) {
                sparkSubmit.getConf().add(new Conf("spark.dynamicAllocation.shuffleTracking.enabled",
                        sparkApplication.getSpec().getDynamicAllocation().getShuffleTrackingEnabled().toString()));
            }
            if (sparkApplication.getSpec().getDynamicAllocation().getShuffleTrackingTimeout() != null) {
                // The shuffle tracking timeout is passed as its toString form with no unit
                // conversion, appended after the other dynamic allocation entries.
                sparkSubmit.getConf().add(new Conf("spark.dynamicAllocation.shuffleTracking.timeout",
                        sparkApplication.getSpec().getDynamicAllocation().getShuffleTrackingTimeout().toString()));
            }
        }
    }
}
