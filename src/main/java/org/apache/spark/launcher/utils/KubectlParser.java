/*
 * Turns a kubectl-like argument list into a ServerlessSparkApplication in one left-to-right pass.
 * Each argument is looked up by findCliOption, which maps a name or alias to its canonical name;
 * action words take no value, every other option consumes the following argument, and handle
 * stores the pair on the application. Arguments that match nothing go to handleUnknown, which
 * reads the action set so far to decide whether a bare word is the logs target. Because setters
 * overwrite, a repeated option or a second action word replaces the earlier one.
 */
package org.apache.spark.launcher.utils;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.launcher.log.Logger;
import org.apache.spark.launcher.log.LoggerFactory;
import org.apache.spark.launcher.models.ServerlessSparkApplication;

/**
 * Parses kubectl-style arguments into a ServerlessSparkApplication, including
 * the requested action (APPLY / GET / LOGS / ...).
 */
public class KubectlParser {

    private static final Logger LOGGER = LoggerFactory.get(KubectlParser.class);

    private static final String APPLY = "apply";
    private static final String GET = "get";
    private static final String LOGS = "logs";
    private static final String DESCRIBE = "describe";
    private static final String DELETE = "delete";
    private static final String FILENAME = "--filename";
    /**
     * Not in noValueOpts, so it always consumes the next argument, which handle routes to the job
     * run id or the job run name.
     */
    private static final String SPARKAPPLICATION = "sparkapplication";

    private static final String ACCESS_KEY_ID = "--access-key-id";
    private static final String ACCESS_KEY_SECRET = "--access-key-secret";
    private static final String SECURITY_TOKEN = "--security-token";
    private static final String WORKSPACE_ID = "--workspace-id";
    private static final String REGION_ID = "--region-id";
    private static final String ENDPOINT = "--endpoint";
    private static final String RAM_ROLE_NAME = "--ram-role-name";
    private static final String CONNECTION_FILE = "--connection-file";

    // accepted CLI options (name + optional short alias); name at opts[i][0]
    static final String[][] opts = {
        {SPARKAPPLICATION},
        {FILENAME, "-f"},
        {LOGS},
        {APPLY},
        {GET},
        {DESCRIBE},
        {DELETE},
        {ACCESS_KEY_ID},
        {ACCESS_KEY_SECRET},
        {SECURITY_TOKEN},
        {WORKSPACE_ID},
        {REGION_ID},
        {ENDPOINT},
        {RAM_ROLE_NAME},
        {CONNECTION_FILE}
    };

    // options that take no trailing value
    static final List<String> noValueOpts = Arrays.asList(APPLY, GET, DESCRIBE, DELETE, LOGS);

    /**
     * Parse argv into a ServerlessSparkApplication.
     */
    public static ServerlessSparkApplication parse(List<String> args) {
        ServerlessSparkApplication sparkApplication = new ServerlessSparkApplication();

        // For [apply, -f, app.yaml]: apply maps to itself and takes no value, so the action
        // becomes APPLY; -f maps to --filename, idx moves to 2 and app.yaml becomes the file name;
        // the loop then ends.
        for (int idx = 0; idx < args.size(); idx++) {
            String arg = args.get(idx);
            String value = null;
            String name = findCliOption(arg);
            if (name != null) {
                if (noValueOpts.contains(name)) {
                    // An empty string marks the value as already supplied, so the next-argument
                    // branch below is skipped.
                    value = "";
                }
                if (value == null) {
                    // An option that needs a value but comes last throws, so [get,
                    // sparkapplication] fails with Missing argument for option 'sparkapplication'.
                    if (idx == args.size() - 1) {
                        throw new IllegalArgumentException(String.format("Missing argument for option '%s'.", arg));
                    }
                    // Advancing idx here makes the loop's own increment skip the consumed value;
                    // the value is taken verbatim even if it looks like an option, so [--endpoint,
                    // --region-id] sets the endpoint to --region-id.
                    idx++;
                    value = args.get(idx);
                }
                handle(sparkApplication, name, value);
            } else {
                // handleUnknown always returns true, so arguments that match no option, other than
                // the target of logs, are logged and skipped, and the loop never stops early.
                if (!handleUnknown(sparkApplication, arg)) {
                    break;
                }
            }
        }
        return sparkApplication;
    }

    private static void handle(ServerlessSparkApplication sparkApplication, String opt, String value) {
        if (opt.equals(FILENAME) || opt.equals("-f")) {
            sparkApplication.setFileName(value);
        } else if (opt.equals(APPLY)) {
            // Action names are stored upper-case, and handleUnknown compares against LOGS, so that
            // spelling must match here.
            sparkApplication.setAction("APPLY");
        } else if (opt.equals(GET)) {
            sparkApplication.setAction("GET");
        } else if (opt.equals(DESCRIBE)) {
            sparkApplication.setAction("DESCRIBE");
        } else if (opt.equals(DELETE)) {
            sparkApplication.setAction("DELETE");
        } else if (opt.equals(LOGS)) {
            sparkApplication.setAction("LOGS");
        } else if (opt.equals(SPARKAPPLICATION)) {
            // value may be a job run id or a job run name
            if (value.startsWith("jr-")) {
                // The prefix check is case-sensitive: jr-abc sets the id, while JR-abc or my-job
                // set the name.
                sparkApplication.setTargetJrId(value);
            } else {
                sparkApplication.setTargetJrName(value);
            }
        } else if (opt.equals(ACCESS_KEY_ID)) {
            sparkApplication.setAccessKeyId(value);
        } else if (opt.equals(ACCESS_KEY_SECRET)) {
            sparkApplication.setAccessKeySecret(value);
        } else if (opt.equals(SECURITY_TOKEN)) {
            sparkApplication.setSecurityToken(value);
        } else if (opt.equals(WORKSPACE_ID)) {
            sparkApplication.setWorkspaceId(value);
        } else if (opt.equals(REGION_ID)) {
            sparkApplication.setRegionId(value);
        } else if (opt.equals(ENDPOINT)) {
            sparkApplication.setEndpoint(value);
        } else if (opt.equals(RAM_ROLE_NAME)) {
            sparkApplication.setRamRoleName(value);
        } else if (opt.equals(CONNECTION_FILE)) {
            sparkApplication.setConnectionFile(value);
        } else {
            LOGGER.info(String.format("unknown opt: %s, will be ignored", opt));
        }
    }

    /**
     * Returning false would end parsing at this argument. The first plain word after logs is its
     * target, as in "kubectl logs <name>".
     */
    private static boolean handleUnknown(ServerlessSparkApplication sparkApplication, String opt) {
        // All three checks must pass: the action is already LOGS, the word does not start with a
        // dash, and no target is set yet. For [logs, my-job] the word becomes the target name, but
        // for [my-job, logs] the action is still unset when my-job is seen, so it is only logged.
        if ("LOGS".equals(sparkApplication.getAction()) && !opt.startsWith("-")
                && sparkApplication.getTargetJrId() == null && sparkApplication.getTargetJrName() == null) {
            handle(sparkApplication, SPARKAPPLICATION, opt);
            return true;
        }
        // Reached for every other unmatched argument, including a second bare word after logs, as
        // in [logs, a, b] where b is dropped.
        LOGGER.info(String.format("unknown opt: %s, will be ignored", opt));
        return true;
    }

    private static String findCliOption(String name) {
        // Linear scan with exact, case-sensitive matching, so -F, APPLY or --filename=x match
        // nothing and go to handleUnknown.
        for (String[] set : opts) {
            for (String alias : set) {
                if (alias.equals(name)) {
                    // Returns the canonical name at index 0, so callers see --filename even when
                    // -f was typed.
                    return set[0];
                }
            }
        }
        return null;
    }

    /** Multi-line usage text. */
    public static String usage() {
        // Lines are joined with single newlines and no trailing newline.
        return String.join("\n",
                "Usage: kubectl apply -f <yaml file>",
                "Usage: kubectl get sparkapplication [<name> | <job run id>]",
                "Usage: kubectl describe sparkapplication <name> | <job run id>",
                "Usage: kubectl delete sparkapplication <name> | <job run id>",
                "Usage: kubectl logs <name> | <job run id>",
                "",
                "Options:",
                "  -f, --filename FILE         SparkApplication yaml (local path, oss:// path, or inline yaml).",
                "",
                " Connection options:",
                "  --connection-file FILE      Path to a connection.properties file.",
                "  --workspace-id ID           EMR Serverless Spark workspace id.",
                "  --region-id REGION          Region id, e.g. cn-hangzhou.",
                "  --endpoint ENDPOINT         EMR Serverless Spark endpoint.",
                "  --access-key-id AK          Alibaba Cloud access key id.",
                "  --access-key-secret SK      Alibaba Cloud access key secret.",
                "  --security-token TOKEN      STS security token.",
                "  --ram-role-name NAME        ECS RAM role name used to obtain credentials.");
    }
}
