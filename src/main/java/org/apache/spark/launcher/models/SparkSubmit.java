/*
 * Holds the settings of one Spark job request as a mutable bean: action, listing and paging
 * options, driver and executor resources, SQL inputs, templates, credentials and cluster targets.
 * Lombok generates the accessors, equality and string form, so callers fill fields one by one
 * through setters.
 */
package org.apache.spark.launcher.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * With no final fields, Lombok's constructor takes no arguments, and equals and hashCode compare
 * every field.
 */
@Data
public class SparkSubmit {
    /**
     * A new instance is a submit request until another action is set.
     */
    private String action = "SUBMIT";
    private boolean listAll = false;
    private String targetJrId;
    /**
     * Boxed numeric fields start as null, which leaves them distinct from zero.
     */
    private Integer maxResults;
    private String nextToken;
    private Boolean detach = false;
    private String name;
    /**
     * These three collections start empty, so callers can add to them at once, but a setter can
     * still replace them with null.
     */
    private List<Conf> conf = new ArrayList<>();
    private Map<String, String> params = new HashMap<>();
    private Integer sparkDriverCores;
    private String sparkDriverMemory;
    private Integer sparkExecutorCores;
    private String sparkExecutorMemory;
    private Integer sparkNumExecutors;
    private String queue;
    private String yarnQueueName;
    private String appResource;
    /**
     * Unlike the other lists, this one stays null until it is set.
     */
    private List<String> extraArgs;
    private String sparkJars;
    private String sparkArchives;
    private String sparkFiles;
    private String sparkPyFiles;
    private String sqlFile;
    private String sqlExpression;
    private List<String> sqlDefines = new ArrayList<>();
    private String sqlTmpFile;
    private String releaseVersion;
    /**
     * Templates are on by default and must be turned off explicitly.
     */
    private Boolean enableTemplate = true;
    private String templateBizId;
    private Boolean fusion;
    private String displayVersion;
    private Integer timeout;
    private String dwNodeName;
    private String toolVersion;
    private String proxyUser;
    private String connectionFile;
    private String sessionClusterId;
    private String database;
    private Integer sqlLimit;
    private String workspaceId;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String ramRoleName;
    private String regionId;
    private String endpoint;
    private String keytab;
    private String principal;
    private String templateName;
    private String driverClassPath;
    private String sparkJarsRepository;
    private String sparkJarsPackages;
}
