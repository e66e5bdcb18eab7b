/*
 * Turns a spark-submit or spark-sql style argument list into a filled SparkSubmit request, and
 * checks which options suit each command. parse walks the arguments once. It maps each recognised
 * flag to its canonical name through findCliOption and the opts table, takes the flag's value from
 * an inline equals sign or from the next argument, and passes both to handle, which sets typed
 * fields or collects Spark configuration entries. Unrecognised arguments go to handleUnknown,
 * where the first application resource ends option parsing and every argument after it becomes an
 * application argument. validateCommand is run on the finished object, and usage supplies the help
 * text.
 */
package org.apache.spark.launcher.utils;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.launcher.models.Conf;
import org.apache.spark.launcher.models.SparkSubmit;

/**
 * All members are static, and each parse call builds its own SparkSubmit, so the only things
 * shared between calls are the constant tables.
 */
public class SparkSubmitOptionParser {

    /**
     * Job-run management flags. Each string is both a key in opts and a case label in handle, so
     * changing one changes what users must type.
     */
    private static final String DETAIL = "--detail";
    private static final String KILL = "--kill";
    private static final String LIST = "--list";
    private static final String LIST_ALL = "--list-all";
    private static final String STATUS = "--status";
    private static final String MAX_RESULTS = "--max-results";
    private static final String NEXT_TOKEN = "--next-token";

    /**
     * Resource and packaging flags. In handle the memory values are stored as given, while the
     * core and executor counts are parsed as integers.
     */
    private static final String CLASS = "--class";
    private static final String CONF = "--conf";
    private static final String NUM_EXECUTORS = "--num-executors";
    private static final String DRIVER_CORES = "--driver-cores";
    private static final String DRIVER_MEMORY = "--driver-memory";
    private static final String EXECUTOR_CORES = "--executor-cores";
    private static final String EXECUTOR_MEMORY = "--executor-memory";
    private static final String FILES = "--files";
    private static final String JARS = "--jars";
    private static final String PY_FILES = "--py-files";
    private static final String ARCHIVES = "--archives";
    private static final String NAME = "--name";
    private static final String QUEUE = "--queue";
    private static final String DETACH = "--detach";

    /**
     * SQL flags. -d and --define are separate rows in opts rather than aliases, so each reaches
     * handle under its own name, and handle's case list treats all four define and hivevar
     * spellings alike.
     */
    private static final String SQLFILE = "-f";
    private static final String SQLEXPRESSION = "-e";
    private static final String SQLDEFINE = "-d";
    private static final String _SQLDEFINE = "--define";
    private static final String HIVEVAR = "--hivevar";
    private static final String _HIVEVAR = "-hivevar";

    private static final String RELEASE_VERSION = "--release-version";
    private static final String ENABLE_TEMPLATE = "--enable-template";
    private static final String TIMEOUT = "--timeout";
    private static final String PROXY_USER = "--proxy-user";
    private static final String REPOSITORIES = "--repositories";
    private static final String PACKAGES = "--packages";

    /**
     * Connection, credential and session flags, stored as given apart from --limit, which is
     * parsed as an integer.
     */
    private static final String WORKSPACE_ID = "--workspace-id";
    private static final String ACCESS_KEY_ID = "--access-key-id";
    private static final String ACCESS_KEY_SECRET = "--access-key-secret";
    private static final String SECURITY_TOKEN = "--security-token";
    private static final String REGION_ID = "--region-id";
    private static final String ENDPOINT = "--endpoint";
    private static final String RAM_ROLE_NAME = "--ram-role-name";
    private static final String CONNECTION_FILE = "--connection-file";
    private static final String LOGS = "--logs";
    private static final String PRINCIPAL = "--principal";
    private static final String KEYTAB = "--keytab";
    private static final String TEMPLATE_NAME = "--template-name";
    private static final String DRIVER_CLASS_PATH = "--driver-class-path";
    private static final String DRIVER_LIBRARY_PATH = "--driver-library-path";
    private static final String SESSION_CLUSTER_ID = "--session-cluster-id";
    private static final String DATABASE = "--database";
    private static final String LIMIT = "--limit";

    /**
     * The list of recognized options. Each entry in the array contains the
     * different aliases for the same option; the first element of each entry is the "official"
     * name of the option, passed to {@link #handle(SparkSubmit, String, String)}.
     * <p>
     * Arguments not listed here are passed to {@link #handleUnknown(SparkSubmit, String)}.
     */
    static final String[][] opts = {
            {ARCHIVES},
            {CLASS},
            {CONF, "-c"},
            {DRIVER_CORES},
            {DRIVER_MEMORY},
            {EXECUTOR_CORES},
            {EXECUTOR_MEMORY},
            {FILES},
            {JARS},
            {NUM_EXECUTORS},
            {PY_FILES},
            {NAME},
            {QUEUE},
            {DETAIL},
            {DETACH},
            {KILL},
            {LIST},
            {LIST_ALL},
            {STATUS},
            {MAX_RESULTS},
            {NEXT_TOKEN},
            {SQLFILE},
            {SQLEXPRESSION},
            {SQLDEFINE},
            {_SQLDEFINE},
            {HIVEVAR},
            {_HIVEVAR},
            {RELEASE_VERSION},
            {ENABLE_TEMPLATE},
            {TIMEOUT},
            {PROXY_USER},
            {REPOSITORIES},
            {PACKAGES},
            {WORKSPACE_ID},
            {ACCESS_KEY_ID},
            {ACCESS_KEY_SECRET},
            {SECURITY_TOKEN},
            {REGION_ID},
            {ENDPOINT},
            {RAM_ROLE_NAME},
            {CONNECTION_FILE},
            {LOGS},
            {PRINCIPAL},
            {KEYTAB},
            {TEMPLATE_NAME},
            {DRIVER_CLASS_PATH},
            {DRIVER_LIBRARY_PATH},
            {SESSION_CLUSTER_ID},
            {DATABASE},
            {LIMIT}
    };

    /**
     * List of switches (command line options that do not take parameters).
     */
    static final List<String> noValueOpts = Arrays.asList(
            LIST,
            LIST_ALL,
            DETACH,
            ENABLE_TEMPLATE
    );

    public static SparkSubmit parse(List<String> args) {
        SparkSubmit sparkSubmit = new SparkSubmit();
        // Splits the inline form only for double-dash options. --conf=spark.a=b yields group 1
        // --conf and group 2 spark.a=b, because the name part stops at the first equals sign; -c=x
        // does not match and is then looked up whole.
        Pattern eqSeparatedOpt = Pattern.compile("(--[^=]+)=(.+)");
        // idx is declared outside the loop so that afterwards it still points at the argument that
        // stopped parsing, or equals args.size() when nothing did.
        int idx = 0;
        for (idx = 0; idx < args.size(); idx++) {
            String arg = args.get(idx);
            String value = null;

            Matcher m = eqSeparatedOpt.matcher(arg);
            if (m.matches()) {
                arg = m.group(1);
                value = m.group(2);
            }

            // Look for options with a value.
            String name = findCliOption(arg);
            // A null name means the argument matches no alias in opts.
            if (name != null) {
                // Switches take no value, so the empty string is substituted. This keeps the next
                // argument from being consumed and replaces any inline value given after an equals
                // sign.
                if (noValueOpts.contains(name)) {
                    value = "";
                }

                // Without an inline value the following argument becomes the value, even if it
                // starts with dashes. A flag in last position has nothing to take and is rejected.
                if (value == null) {
                    if (idx == args.size() - 1) {
                        throw new IllegalArgumentException(
                                String.format("Missing argument for option '%s'.", arg));
                    }
                    idx++;
                    value = args.get(idx);
                }
                // Integer parsing happens inside handle, so a bad number such as --num-executors
                // two surfaces here and is reported with the flag as typed and its raw value.
                try {
                    handle(sparkSubmit, name, value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(
                            String.format("Invalid numeric value for option '%s': '%s'.", arg, value));
                }
            } else if (!handleUnknown(sparkSubmit, arg)) {
                // handleUnknown returned false, meaning this argument is an application resource,
                // so stopping here leaves idx on it.
                break;
            }
        }

        // Skip the application resource; everything after it is passed to the application.
        if (idx < args.size()) {
            // For [--name, x, app.py, a, b] the loop breaks at index 2, this step moves to 3, and
            // the extra arguments become [a, b]. When no resource was found, idx already equals
            // args.size(), the condition fails, and the extra arguments are empty.
            idx++;
        }
        // subList returns a view backed by args rather than a copy, so later changes to args show
        // through.
        sparkSubmit.setExtraArgs(args.subList(idx, args.size()));
        return sparkSubmit;
    }

    /**
     * Checks the parsed request against the command that launched it, so call it after parse. Only
     * submissions are checked: management actions such as --kill pass under any command, and
     * command names other than spark-sql and spark-submit are never rejected.
     */
    public static void validateCommand(SparkSubmit sparkSubmit, String command) {
        if (command == null
                || !"SUBMIT".equals(sparkSubmit.getAction())) {
            return;
        }

        // Either SQL source option counts here; define and hivevar values alone do not.
        boolean hasSqlOpts = sparkSubmit.getSqlExpression() != null
                || sparkSubmit.getSqlFile() != null;
        if ("spark-sql".equals(command)) {
            // spark-sql takes its SQL from -e or -f, so it refuses a .py, .jar or .ipynb argument
            // recorded by handleUnknown.
            if (sparkSubmit.getAppResource() != null) {
                throw new IllegalArgumentException(
                        String.format("spark-sql does not accept an application resource '%s', use -e or -f instead.",
                                sparkSubmit.getAppResource()));
            }
        } else if ("spark-submit".equals(command) && hasSqlOpts) {
            throw new IllegalArgumentException("Options '-e' and '-f' are only supported by spark-sql.");
        }
    }

    /**
     * Handle the given option by applying its value to the submit request.
     *
     * @param sparkSubmit The object being filled by {@link #parse(List)}
     * @param opt         The option that is recognized as a command line option name
     * @param value       The option's value
     */
    private static void handle(SparkSubmit sparkSubmit, String opt, String value) {
        // --conf has its own path because a single value carries both a property key and that
        // property's value.
        if (opt.equals(CONF)) {
            int idx = value.indexOf("=");
            // Malformed entries are skipped silently: no equals sign gives -1, a leading one gives
            // 0, and a trailing one would leave an empty value. For spark.driver.cores=4 the index
            // is 18, giving key spark.driver.cores and value 4.
            if (idx <= 0 || idx == value.length() - 1) {
                return;
            }
            // Splitting at the first equals sign lets the value contain equals signs itself, so
            // spark.x=a=b gives value a=b.
            String confKey = value.substring(0, idx);
            String confValue = value.substring(idx + 1);
            // A value wrapped in matching double or single quotes is read by Gson as a string,
            // which removes the quotes and processes escapes inside them.
            if ((confValue.startsWith("\"") && confValue.endsWith("\"")) || (confValue.startsWith("'") && confValue.endsWith("'"))) {
                confValue = new Gson().fromJson(confValue, String.class);
            }
            // These five keys set the same typed fields as the dedicated flags and are not added
            // to the conf list, so whichever of the flag or the property comes later wins.
            if (confKey.equals("spark.driver.cores")) {
                sparkSubmit.setSparkDriverCores(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.driver.memory")) {
                sparkSubmit.setSparkDriverMemory(confValue);
            } else if (confKey.equals("spark.executor.cores")) {
                sparkSubmit.setSparkExecutorCores(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.executor.memory")) {
                sparkSubmit.setSparkExecutorMemory(confValue);
            } else if (confKey.equals("spark.executor.instances")) {
                sparkSubmit.setSparkNumExecutors(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.archives") && sparkSubmit.getSparkArchives() == null) {
                sparkSubmit.setSparkArchives(confValue);
            } else if (confKey.equals("spark.files") && sparkSubmit.getSparkFiles() == null) {
                sparkSubmit.setSparkFiles(confValue);
            } else if (confKey.equals("spark.jars") && sparkSubmit.getSparkJars() == null) {
                sparkSubmit.setSparkJars(confValue);
            } else if (confKey.equals("spark.submit.pyFiles") && sparkSubmit.getSparkPyFiles() == null) {
                sparkSubmit.setSparkPyFiles(confValue);
            } else if (confKey.equals("spark.app.name") && sparkSubmit.getName() == null) {
                sparkSubmit.setName(confValue);
            } else {
                // Every other key is kept as a conf entry. This switch also copies some known keys
                // onto typed fields, so those keys appear in both places.
                switch (confKey) {
                    case "spark.yarn.queue" -> sparkSubmit.setQueue(confValue);
                    case "spark.emr.SKYNET_NODENAME" -> sparkSubmit.setDwNodeName(confValue);
                    // Parsed like --timeout; a non-number raises NumberFormatException, which
                    // parse turns into IllegalArgumentException.
                    case "spark.emr.JR_TIMEOUT" -> sparkSubmit.setTimeout(Integer.parseInt(confValue));
                    case "spark.emr.serverless.fusion.enabled" ->
                            sparkSubmit.setFusion("true".equalsIgnoreCase(confValue));
                    case "spark.emr.serverless.templateId" -> sparkSubmit.setTemplateBizId(confValue);
                    case "spark.emr.serverless.templateName" -> sparkSubmit.setTemplateName(confValue);
                    default -> {
                    }
                }
                // Entries are appended, so a repeated key appears more than once, in the order
                // given.
                sparkSubmit.getConf().add(Conf.builder().key(confKey).value(confValue).build());
            }
        } else {
            switch (opt) {
                // The action name comes from the flag, so --kill becomes KILL and --logs becomes
                // LOGS. Each action flag overwrites the previous one, so the last action flag
                // given decides.
                case DETAIL, KILL, STATUS, LOGS -> {
                    sparkSubmit.setAction(opt.replace("--", "").toUpperCase());
                    sparkSubmit.setTargetJrId(value);
                }
                // The list actions are switches, so the value here is the empty string and is not
                // used.
                case LIST -> sparkSubmit.setAction("LIST");
                case LIST_ALL -> sparkSubmit.setAction("LIST_ALL");
                case DETACH -> sparkSubmit.setDetach(true);
                case MAX_RESULTS -> sparkSubmit.setMaxResults(Integer.parseInt(value));
                case NEXT_TOKEN -> sparkSubmit.setNextToken(value);

                case DRIVER_CORES -> sparkSubmit.setSparkDriverCores(Integer.parseInt(value));
                case DRIVER_MEMORY -> sparkSubmit.setSparkDriverMemory(value);
                case EXECUTOR_CORES -> sparkSubmit.setSparkExecutorCores(Integer.parseInt(value));
                case EXECUTOR_MEMORY -> sparkSubmit.setSparkExecutorMemory(value);
                case NUM_EXECUTORS -> sparkSubmit.setSparkNumExecutors(Integer.parseInt(value));

                case NAME -> sparkSubmit.setName(value);
                case QUEUE -> sparkSubmit.setQueue(value);
                case ARCHIVES -> sparkSubmit.setSparkArchives(value);
                case FILES -> sparkSubmit.setSparkFiles(value);
                case PY_FILES -> sparkSubmit.setSparkPyFiles(value);
                case JARS -> sparkSubmit.setSparkJars(value);

                case SQLFILE -> {
                    sparkSubmit.setSqlFile(value);
                    // -f, --class and -e only supply a default name when none is set yet. An
                    // explicit --name wins in either order because its setter is unconditional,
                    // whereas spark.app.name loses if one of these defaults came first.
                    if (sparkSubmit.getName() == null) {
                        // Takes the last path segment, so /tmp/q/report.sql gives report.sql. With
                        // no slash, lastIndexOf returns -1 and the whole value is used.
                        String fileName = value.substring(value.lastIndexOf("/") + 1);
                        sparkSubmit.setName(fileName);
                    }
                }
                case CLASS -> {
                    if (sparkSubmit.getName() == null) {
                        // com.example.Main becomes com_example_Main as the default name.
                        sparkSubmit.setName(value.replace(".", "_"));
                    }
                    // The class is also kept in params under the key --class.
                    sparkSubmit.getParams().put(opt, value);
                }
                case SQLEXPRESSION -> {
                    sparkSubmit.setSqlExpression(value);
                    if (sparkSubmit.getName() == null) {
                        // The default name is the text before the first semicolon, so select 1;
                        // select 2 gives select 1.
                        sparkSubmit.setName(value.split(";")[0]);
                    }
                }
                // Defines accumulate rather than overwrite, so each -d, --define, --hivevar or
                // -hivevar adds one entry in order.
                case SQLDEFINE, _SQLDEFINE, HIVEVAR, _HIVEVAR -> sparkSubmit.getSqlDefines().add(value);

                case RELEASE_VERSION -> sparkSubmit.setReleaseVersion(value);
                // A switch whose empty value is ignored.
                case ENABLE_TEMPLATE -> sparkSubmit.setEnableTemplate(true);
                case TIMEOUT -> sparkSubmit.setTimeout(Integer.parseInt(value));
                case PROXY_USER -> sparkSubmit.setProxyUser(value);

                // Repositories and packages are stored on the request and also mirrored as
                // spark.jars.repositories and spark.jars.packages conf entries.
                case REPOSITORIES -> {
                    sparkSubmit.setSparkJarsRepository(value);
                    sparkSubmit.getConf().add(Conf.builder().key("spark.jars.repositories").value(value).build());
                }
                case PACKAGES -> {
                    sparkSubmit.setSparkJarsPackages(value);
                    sparkSubmit.getConf().add(Conf.builder().key("spark.jars.packages").value(value).build());
                }
                case WORKSPACE_ID -> sparkSubmit.setWorkspaceId(value);
                case ACCESS_KEY_ID -> sparkSubmit.setAccessKeyId(value);
                case ACCESS_KEY_SECRET -> sparkSubmit.setAccessKeySecret(value);
                case SECURITY_TOKEN -> sparkSubmit.setSecurityToken(value);
                case REGION_ID -> sparkSubmit.setRegionId(value);
                case ENDPOINT -> sparkSubmit.setEndpoint(value);
                case RAM_ROLE_NAME -> sparkSubmit.setRamRoleName(value);
                case CONNECTION_FILE -> sparkSubmit.setConnectionFile(value);
                case KEYTAB -> sparkSubmit.setKeytab(value);
                case PRINCIPAL -> sparkSubmit.setPrincipal(value);
                case TEMPLATE_NAME -> sparkSubmit.setTemplateName(value);
                case DRIVER_CLASS_PATH -> sparkSubmit.setDriverClassPath(value);
                case SESSION_CLUSTER_ID -> sparkSubmit.setSessionClusterId(value);
                case DATABASE -> sparkSubmit.setDatabase(value);
                case LIMIT -> sparkSubmit.setSqlLimit(Integer.parseInt(value));

                // Reached by recognised options with no case above, such as --driver-library-path,
                // which are kept in params under their canonical name.
                default -> sparkSubmit.getParams().put(opt, value);
            }

        }
    }

    /**
     * Handle unknown arguments, returning whether to continue processing the arguments.
     * An application resource (.py, .jar or .ipynb) is recorded and stops the parsing.
     *
     * @param sparkSubmit The object being filled by {@link #parse(List)}
     * @param opt         One of the unrecognized options
     * @return Whether to continue parsing the argument list.
     */
    private static boolean handleUnknown(SparkSubmit sparkSubmit, String opt) {
        // Matching is case-sensitive except for the notebook extension, which is accepted in both
        // lower and upper case, so an argument such as app.PY is not treated as a resource.
        if (opt.endsWith(".py") || opt.endsWith(".jar") || opt.endsWith(".ipynb") || opt.endsWith(".IPYNB")) {
            sparkSubmit.setAppResource(opt);
            return false;
        }
        // Any other unknown argument, such as a misspelled flag, is not recorded anywhere, and
        // parsing continues.
        return true;
    }

    /**
     * Searches every alias of every row with an exact, case-sensitive match and returns that row's
     * first element, so -c maps to --conf. Returns null when nothing matches.
     */
    private static String findCliOption(String name) {
        for (String[] candidates : opts) {
            for (String candidate : candidates) {
                if (candidate.equals(name)) {
                    return candidates[0];
                }
            }
        }
        return null;
    }

    /**
     * The help text is static and written by hand, so adding a flag to opts does not add it here.
     */
    public static String usage() {
        return String.join("\n",
                "Usage: spark-submit [options] <app jar | python file> [app arguments]",
                "Usage: spark-submit --kill | --status | --detail | --logs <job run id>",
                "Usage: spark-submit --list | --list-all",
                "Usage: spark-sql [options] [-e <quoted-query-string> | -f <sql file>]",
                "Usage: spark-sql [options]              Start an interactive SQL shell on a session cluster.",
                "",
                "Options:",
                "  --class CLASS_NAME          Your application's main class (for Java / Scala apps).",
                "  --name NAME                 A name of your application.",
                "  --jars JARS                 Comma-separated list of jars to include on the driver and executor classpaths.",
                "  --packages COORDINATES      Comma-separated list of maven coordinates of jars to include.",
                "  --repositories REPOS        Comma-separated list of additional remote repositories.",
                "  --py-files PY_FILES         Comma-separated list of .zip, .egg, or .py files to place on PYTHONPATH.",
                "  --files FILES               Comma-separated list of files to be placed in the working directory.",
                "  --archives ARCHIVES         Comma-separated list of archives to be extracted into the working directory.",
                "  --conf, -c PROP=VALUE       Arbitrary Spark configuration property.",
                "  --driver-cores NUM          Number of cores used by the driver.",
                "  --driver-memory MEM         Memory for driver (e.g. 1000M, 2G).",
                "  --executor-cores NUM        Number of cores used by each executor.",
                "  --executor-memory MEM       Memory per executor (e.g. 1000M, 2G).",
                "  --num-executors NUM         Number of executors to launch.",
                "  --queue QUEUE_NAME          The resource queue to submit to.",
                "  --proxy-user NAME           User to impersonate when submitting the application.",
                "  --release-version VERSION   EMR Serverless Spark engine release version.",
                "  --enable-template           Apply the workspace default template.",
                "  --template-name NAME        The name of the template to apply.",
                "  --timeout SECONDS           Job run timeout in seconds.",
                "  --detach                    Submit the job and exit without polling its status.",
                "",
                "  --kill JOB_RUN_ID           Cancel the specified job run.",
                "  --status JOB_RUN_ID         Print the state of the specified job run.",
                "  --detail JOB_RUN_ID         Print the detail of the specified job run.",
                "  --logs JOB_RUN_ID           Print the logs of the specified job run.",
                "  --list                      List job runs submitted by this tool.",
                "  --list-all                  List all job runs.",
                "  --max-results NUM           Max results for --list/--list-all.",
                "  --next-token TOKEN          Next token for --list/--list-all.",
                "",
                " Connection options:",
                "  --connection-file FILE      Path to a connection.properties file.",
                "  --workspace-id ID           EMR Serverless Spark workspace id.",
                "  --region-id REGION          Region id, e.g. cn-hangzhou.",
                "  --endpoint ENDPOINT         EMR Serverless Spark endpoint.",
                "  --access-key-id AK          Alibaba Cloud access key id.",
                "  --access-key-secret SK      Alibaba Cloud access key secret.",
                "  --security-token TOKEN      STS security token.",
                "  --ram-role-name NAME        ECS RAM role name used to obtain credentials.",
                "",
                " Spark SQL only:",
                "  -e QUOTED_QUERY_STRING      SQL from command line.",
                "  -f FILENAME                 SQL from file.",
                "  -d, --define KEY=VALUE      Variable substitution to apply to SQL commands.",
                "  --hivevar KEY=VALUE         Variable substitution to apply to SQL commands.",
                "  --session-cluster-id ID     Session cluster to use in interactive mode (default: reuse or create one).",
                "  --database NAME             Default database for interactive SQL statements.",
                "  --limit NUM                 Max number of rows returned by each interactive SQL statement."
        );
    }

}
