// Stands in for the job-run, log, template, queue and workspace APIs of the serverless Spark service:
// each run really executes on this machine (python3, java, or SQL on H2) in a temp folder of its own.
package standin;

import com.aliyun.emr_serverless_spark20230808.models.*;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import standin.StandIn.ApiError;
import standin.StandIn.ApiRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static standin.StandIn.route;

class JobRuns {
    private static final String WS = "/api/v1/workspaces/[^/]+";
    private static final Set<String> TERMINAL = Set.of("Success", "Failed", "Cancelled");
    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private static final Pattern LOG_FILE = Pattern.compile("(jr-[0-9a-f]+)/driver/(stdout|stderr)");
    private static final long GIB = 1024L * 1024 * 1024;

    static final class Run {
        final String id = "jr-" + StandIn.hex(16);
        final long seq = SEQ.incrementAndGet(), submitTime = System.currentTimeMillis();
        final StartJobRunRequest req;
        volatile String state = "Submitted";
        volatile Long endTime;
        volatile Path dir;
        Process process;

        Run(StartJobRunRequest req) { this.req = req; }

        String webUI() { return "https://localhost:" + StandIn.API_PORT + "/webui/jobRuns/" + id; }
    }

    static void register() {
        route("POST", WS + "/jobRuns", r -> {
            StartJobRunRequest req = r.body(StartJobRunRequest.class);
            for (Run old : RUNS.values()) {   // a retried start with the same client token gets the same run
                if (req.getClientToken() != null && req.getClientToken().equals(old.req.getClientToken())) return new StartJobRunResponseBody().setJobRunId(old.id);
            }
            Run run = new Run(req);
            RUNS.put(run.id, run);
            // The run starts at once on its own thread. The resource queue, release version and
            // fusion flag are only stored and echoed back, and never decide where or how it runs,
            // as they do on the real service.
            Thread t = new Thread(() -> execute(run), "run-" + run.id);
            t.setDaemon(true);
            t.start();
            return new StartJobRunResponseBody().setJobRunId(run.id);
        });
        route("GET", WS + "/jobRuns/([^/]+)", r -> {
            Run run = find(r.path.group(1));
            GetJobRunResponseBody.JobRun j = new GetJobRunResponseBody.JobRun().setJobRunId(run.id).setName(run.req.getName())
                    .setCodeType(run.req.getCodeType()).setState(run.state).setReleaseVersion(run.req.getReleaseVersion())
                    .setFusion(run.req.getFusion()).setWebUI(run.webUI()).setSubmitTime(run.submitTime).setEndTime(run.endTime);
            if (run.dir != null) j.setLog(new GetJobRunResponseBody.JobRunLog().setStdout(run.id + "/driver/stdout").setStderr(run.id + "/driver/stderr"));
            JsonObject body = StandIn.GSON.toJsonTree(new GetJobRunResponseBody().setJobRun(j)).getAsJsonObject();
            body.getAsJsonObject("jobRun").addProperty("resourceQueueId", run.req.getResourceQueueId());
            return body;
        });
        route("DELETE", WS + "/jobRuns/([^/]+)", r -> {
            Run run = find(r.path.group(1));
            synchronized (run) {
                if (!TERMINAL.contains(run.state)) {
                    finish(run, "Cancelled");
                    if (run.process != null) kill(run.process);
                }
            }
            return new CancelJobRunResponseBody().setJobRunId(run.id);
        });
        route("GET", WS + "/jobRuns", r -> {
            ListJobRunsRequest q = r.query(ListJobRunsRequest.class);
            List<Run> runs = RUNS.values().stream()
                    .filter(x -> q.getStates() == null || q.getStates().isEmpty() || q.getStates().contains(x.state))
                    .filter(x -> q.getName() == null || q.getName().equals(x.req.getName()))
                    .filter(x -> q.getStartTime() == null || ((q.getStartTime().getStartTime() == null || x.submitTime >= q.getStartTime().getStartTime())
                            && (q.getStartTime().getEndTime() == null || x.submitTime <= q.getStartTime().getEndTime())))
                    .sorted(Comparator.comparingLong((Run x) -> x.seq).reversed()).collect(Collectors.toList());
            int max = q.getMaxResults() == null || q.getMaxResults() <= 0 ? 20 : q.getMaxResults(), from = token(q.getNextToken());
            List<ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns> page = new ArrayList<>();
            for (Run x : runs.subList(Math.min(from, runs.size()), Math.min(from + max, runs.size()))) {
                page.add(new ListJobRunsResponseBody.ListJobRunsResponseBodyJobRuns().setJobRunId(x.id).setName(x.req.getName())
                        .setCodeType(x.req.getCodeType()).setState(x.state).setResourceQueueId(x.req.getResourceQueueId())
                        .setReleaseVersion(x.req.getReleaseVersion()).setFusion(x.req.getFusion()).setWebUI(x.webUI())
                        .setSubmitTime(x.submitTime).setEndTime(x.endTime));
            }
            return paged(new ListJobRunsResponseBody().setJobRuns(page), from + max, runs.size(), max);
        });
        route("GET", WS + "/jobRuns/([^/]+)/executors/([^/]+)/logs", r -> {
            Run run = find(r.path.group(1));
            ListExecutorLogsRequest q = r.query(ListExecutorLogsRequest.class);
            List<String> names = new ArrayList<>();
            for (String type : List.of("stdout", "stderr")) {
                // Only the driver's stdout and stderr are listed, and any other executor ID gets
                // an empty list, while the real service also keeps logs for executors.
                if (run.dir != null && "driver".equals(r.path.group(2)) && (q.getLogType() == null || q.getLogType().equals(type))) names.add(run.id + "/driver/" + type);
            }
            int max = q.getMaxResults() == null || q.getMaxResults() <= 0 ? 20 : q.getMaxResults(), from = token(q.getNextToken());
            List<ListExecutorLogsResponseBody.ListExecutorLogsResponseBodyLogs> page = names.subList(Math.min(from, names.size()), Math.min(from + max, names.size()))
                    .stream().map(n -> new ListExecutorLogsResponseBody.ListExecutorLogsResponseBodyLogs().setFileName(n)).collect(Collectors.toList());
            return new ListExecutorLogsResponseBody().setLogs(page).setNextToken(from + max < names.size() ? String.valueOf(from + max) : null);
        });
        route("GET", WS + "/logContents", r -> {
            ListLogContentsRequest q = r.query(ListLogContentsRequest.class);
            Matcher m = LOG_FILE.matcher(String.valueOf(q.getFileName()));
            Run run = m.matches() ? RUNS.get(m.group(1)) : null;
            if (run == null || run.dir == null) throw new ApiError(404, "LogNotFound", "No log file " + q.getFileName());
            byte[] data = Files.readAllBytes(run.dir.resolve(m.group(2)));
            int offset = q.getOffset() == null ? 0 : Math.max(0, q.getOffset()), end = offset + (q.getLength() == null ? 1 << 20 : q.getLength());
            List<ListLogContentsResponseBody.ListLogContentsResponseBodyListLogContentContents> lines = new ArrayList<>();
            for (int start = offset; start < data.length; ) {   // whole lines only, each with its newline
                int nl = start;
                while (nl < data.length && data[nl] != '\n') nl++;
                int stop = Math.min(nl + 1, data.length);
                if (stop > end && !lines.isEmpty()) break;
                lines.add(new ListLogContentsResponseBody.ListLogContentsResponseBodyListLogContentContents()
                        .setLineContent(new String(data, start, stop - start, StandardCharsets.UTF_8)));
                start = stop;
            }
            return new ListLogContentsResponseBody().setListLogContent(new ListLogContentsResponseBody.ListLogContentsResponseBodyListLogContent()
                    .setContents(lines).setTotalLength((long) data.length));
        });
        route("GET", WS + "/template", r -> {
            String bizId = r.query(GetTemplateRequest.class).getTemplateBizId();
            // Templates come from the fixed pair below, not from the workspace's own templates as
            // on the real service; an unknown bizId gives an empty Template.
            return new GetTemplateResponseBody().setData(templates().stream()
                    .filter(t -> bizId == null ? t.getName().equals("default") : t.getBizId().equals(bizId)).findFirst().orElse(new Template()));
        });
        route("GET", WS + "/templates", r -> new ListTemplateResponseBody().setData(templates()));
        route("GET", WS + "/queues", r -> {
            String env = r.query(ListWorkspaceQueuesRequest.class).getEnvironment();
            // A single fixed dev_queue is listed only for the dev environment or when none is
            // given, where the real service lists the workspace's configured queues.
            return new ListWorkspaceQueuesResponseBody().setQueues(env == null || env.equals("dev")
                    ? List.of(new ListWorkspaceQueuesResponseBody.ListWorkspaceQueuesResponseBodyQueues().setQueueName("dev_queue")) : List.of());
        });
        // There is always exactly one workspace, with a fixed ID and storage path, instead of the
        // account's actual workspaces.
        route("GET", "/api/v1/workspaces", r -> new ListWorkspacesResponseBody().setWorkspaces(List.of(new ListWorkspacesResponseBody.ListWorkspacesResponseBodyWorkspaces()
                .setWorkspaceId(StandIn.WORKSPACE_ID).setStorage("oss://" + StandIn.BUCKET + "/" + StandIn.WORKSPACE_ID))));
    }

    /** The run's full record for its web UI URL: everything StartJobRun sent, plus id, state and times. */
    static Object record(String id) {
        Run run = find(id);
        JsonObject o = StandIn.GSON.toJsonTree(run.req).getAsJsonObject();
        o.addProperty("jobRunId", run.id);
        o.addProperty("state", run.state);
        o.addProperty("submitTime", run.submitTime);
        o.addProperty("endTime", run.endTime);
        return o;
    }

    private static Run find(String id) {
        Run run = RUNS.get(id);
        if (run == null) throw new ApiError(404, "JobRunNotFound", "No job run " + id);
        return run;
    }

    private static int token(String nextToken) {
        try { return nextToken == null || nextToken.isEmpty() ? 0 : Math.max(0, Integer.parseInt(nextToken)); } catch (NumberFormatException e) {
            throw new ApiError(400, "InvalidParameter", "Bad nextToken: " + nextToken);
        }
    }

    private static JsonObject paged(Object body, int next, int total, int max) {
        JsonObject o = StandIn.GSON.toJsonTree(body).getAsJsonObject();
        if (next < total) o.addProperty("nextToken", String.valueOf(next));
        o.addProperty("maxResults", max);
        o.addProperty("totalCount", total);
        return o;
    }

    private static List<Template> templates() {
        return List.of(
                new Template().setBizId("tpl-standin-default").setName("default").setDisplaySparkVersion("standin-1.0 (Spark 3.5.5)")
                        .setFusion(false).setSparkDriverCores(1).setSparkDriverMemory(4 * GIB).setSparkExecutorCores(1).setSparkExecutorMemory(4 * GIB)
                        .setSparkConf(List.of(new Template.TemplateSparkConf().setKey("spark.sql.shuffle.partitions").setValue("8"))),
                new Template().setBizId("tpl-standin-large").setName("large").setDisplaySparkVersion("standin-1.0 (Spark 3.5.5)")
                        .setFusion(true).setSparkDriverCores(2).setSparkDriverMemory(8 * GIB).setSparkExecutorCores(4).setSparkExecutorMemory(16 * GIB)
                        .setSparkConf(List.of(new Template.TemplateSparkConf().setKey("spark.sql.shuffle.partitions").setValue("64"),
                                new Template.TemplateSparkConf().setKey("spark.executor.instances").setValue("4"))));
    }

    private static void finish(Run run, String state) {
        synchronized (run) {
            if (TERMINAL.contains(run.state)) return;
            run.state = state;
            run.endTime = System.currentTimeMillis();
        }
    }

    private static void kill(Process p) {
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    private static void execute(Run run) {
        Path stderr = null;
        try {
            Path dir = Files.createTempDirectory("standin-" + run.id + "-");
            Path stdout = Files.createFile(dir.resolve("stdout"));
            stderr = Files.createFile(dir.resolve("stderr"));
            run.dir = dir;
            JobDriver.JobDriverSparkSubmit submit = run.req.getJobDriver() == null || run.req.getJobDriver().getSparkSubmit() == null
                    ? new JobDriver.JobDriverSparkSubmit() : run.req.getJobDriver().getSparkSubmit();
            List<String> args = submit.getEntryPointArguments() == null ? List.of() : submit.getEntryPointArguments();
            Map<String, String> conf = new HashMap<>();
            if (run.req.getConfigurationOverrides() != null && run.req.getConfigurationOverrides().getConfigurations() != null) {
                run.req.getConfigurationOverrides().getConfigurations().forEach(c -> conf.put(c.getConfigItemKey(), c.getConfigItemValue()));
            }
            List<String> jars = new ArrayList<>(), pythonPath = new ArrayList<>(List.of(dir.toString()));
            for (String key : List.of("spark.files", "spark.submit.pyFiles", "spark.jars")) {
                for (String item : conf.getOrDefault(key, "").split(",")) {
                    if (!item.trim().startsWith("oss://")) continue;
                    Path p = fetch(dir, item.trim());
                    if (key.equals("spark.jars")) jars.add(p.toString());
                    if (key.equals("spark.submit.pyFiles")) pythonPath.add(p.toString());
                }
            }
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString(), code = String.valueOf(run.req.getCodeType());
            List<String> cmd = new ArrayList<>();
            if (code.equals("SQL")) {
                // The query runs on H2 instead of Spark SQL, so only H2's dialect works and
                // Spark-only syntax or functions fail.
                Files.writeString(dir.resolve("query.sql"), sql(args));
                cmd.addAll(List.of(java, "-cp", source(org.h2.Driver.class) + File.pathSeparator + source(SqlRunner.class), SqlRunner.class.getName(), "query.sql"));
            } else {
                if (submit.getEntryPoint() == null) throw new IllegalArgumentException("no entry point given");
                Path main = fetch(dir, submit.getEntryPoint());
                switch (code) {
                    // This is a plain python3 process, not spark-submit, so no Spark session or
                    // configuration is set up for the script.
                    case "PYTHON" -> cmd.addAll(List.of("python3", main.toString()));
                    // Cells run as one plain script, so notebook magic lines beginning with % are
                    // a Python syntax error here.
                    case "NOTEBOOK" -> cmd.addAll(List.of("python3", notebook(main).toString()));
                    case "JAR" -> {
                        Matcher m = Pattern.compile("--class\\s+(\\S+)").matcher(String.valueOf(submit.getSparkSubmitParameters()));
                        if (!m.find()) throw new IllegalArgumentException("no --class in the spark-submit parameters");
                        // The classpath holds only the entry jar and spark.jars, with no Spark
                        // libraries, so a main class using the Spark API fails unless those jars
                        // bring Spark. Other spark-submit parameters are ignored.
                        jars.add(0, main.toString());
                        cmd.addAll(List.of(java, "-cp", String.join(File.pathSeparator, jars), m.group(1)));
                    }
                    default -> throw new IllegalArgumentException("unsupported code type " + code);
                }
                cmd.addAll(args);
            }
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
                    .redirectOutput(stdout.toFile()).redirectError(ProcessBuilder.Redirect.appendTo(stderr.toFile()));
            pb.environment().put("PYTHONPATH", String.join(File.pathSeparator, pythonPath));
            pb.environment().put("PYTHONUNBUFFERED", "1");
            Process p;
            synchronized (run) {
                if (TERMINAL.contains(run.state)) return;
                p = run.process = pb.start();
                run.state = "Running";
            }
            Integer timeout = run.req.getExecutionTimeoutSeconds();
            if (!p.waitFor(timeout == null || timeout <= 0 ? Long.MAX_VALUE : timeout, TimeUnit.SECONDS)) {
                kill(p);
                p.waitFor();
                Files.writeString(stderr, "\nstand-in: the run passed its execution timeout of " + timeout + " s and was stopped\n", StandardOpenOption.APPEND);
                finish(run, "Failed");
            } else {
                finish(run, p.exitValue() == 0 ? "Success" : "Failed");
            }
        } catch (Exception e) {
            try {
                if (stderr != null) Files.writeString(stderr, "stand-in: the run failed: " + e.getMessage() + "\n", StandardOpenOption.APPEND);
            } catch (Exception ignored) { }
            finish(run, "Failed");
        }
    }

    /** Copies an oss:// object (a trailing #alias names the copy) from the stand-in's bucket into the run's folder. */
    private static Path fetch(Path dir, String url) throws Exception {
        int hash = url.lastIndexOf('#');
        String alias = hash >= 0 && hash < url.length() - 1 ? url.substring(hash + 1) : null, path = hash >= 0 ? url.substring(0, hash) : url;
        byte[] data = object(path);
        Path target = dir.resolve(alias != null ? alias : path.substring(path.lastIndexOf('/') + 1));
        Files.write(target, data);
        return target;
    }

    /** The bytes of an oss:// object in the stand-in's bucket. */
    private static byte[] object(String url) throws Exception {
        Matcher m = Pattern.compile("oss://([^/]+)/(.+)").matcher(url);
        byte[] data = m.matches() ? StandIn.getObject(m.group(1), m.group(2)) : null;
        if (data == null) throw new java.io.FileNotFoundException("no such object: " + url);
        return data;
    }

    /** The SQL text of `-e TEXT` or of `-f oss://...` with its `--hivevar k=v` pairs put in for `${k}`. */
    private static String sql(List<String> args) throws Exception {
        String text = null, file = null;
        Map<String, String> vars = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.size(); i += 2) {
            String v = args.get(i + 1);
            switch (args.get(i)) {
                case "-e" -> text = v;
                case "-f" -> file = v;
                case "--hivevar", "--define", "-d" -> { int eq = v.indexOf('='); if (eq > 0) vars.put(v.substring(0, eq), v.substring(eq + 1)); }
                // Any other option, such as --conf, fails the run, though the real spark-sql
                // command accepts it.
                default -> throw new IllegalArgumentException("unknown SQL argument " + args.get(i));
            }
        }
        if (text == null && file != null) {
            text = new String(object(file), StandardCharsets.UTF_8);
        }
        if (text == null) throw new IllegalArgumentException("no -e or -f given for the SQL run");
        for (Map.Entry<String, String> v : vars.entrySet()) {
            text = Pattern.compile("\\$\\{\\s*" + Pattern.quote(v.getKey()) + "\\s*}").matcher(text).replaceAll(Matcher.quoteReplacement(v.getValue()));
        }
        return text;
    }

    /** A notebook's code cells, joined as one python3 script. */
    private static Path notebook(Path ipynb) throws Exception {
        StringBuilder py = new StringBuilder();
        for (JsonElement cell : JsonParser.parseString(Files.readString(ipynb)).getAsJsonObject().getAsJsonArray("cells")) {
            JsonObject c = cell.getAsJsonObject();
            if (!"code".equals(c.get("cell_type").getAsString()) || c.get("source") == null) continue;
            JsonElement src = c.get("source");
            if (src.isJsonArray()) src.getAsJsonArray().forEach(line -> py.append(line.getAsString()));
            else py.append(src.getAsString());
            py.append('\n');
        }
        Path script = ipynb.resolveSibling(ipynb.getFileName() + ".py");
        Files.writeString(script, py);
        return script;
    }

    private static String source(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /** Runs a SQL script on a fresh in-memory H2 database, printing each result row tab-separated (child process of a SQL run). */
    public static final class SqlRunner {
        public static void main(String[] args) throws Exception {
            // Each run gets its own in-memory database, so tables never outlive the run, unlike
            // tables in the real service's catalog.
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:standin")) {
                org.h2.util.ScriptReader reader = new org.h2.util.ScriptReader(new java.io.StringReader(Files.readString(Path.of(args[0]))));
                for (String s; (s = reader.readStatement()) != null; ) {
                    if (s.isBlank()) continue;
                    try (Statement st = c.createStatement()) {
                        if (!st.execute(s)) continue;
                        ResultSet rs = st.getResultSet();
                        int n = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            StringJoiner row = new StringJoiner("\t");
                            for (int i = 1; i <= n; i++) row.add(rs.getString(i) == null ? "NULL" : rs.getString(i));
                            System.out.println(row);
                        }
                    } catch (java.sql.SQLException e) {
                        System.err.println("Error in query: " + e.getMessage());
                        System.exit(1);
                    }
                }
            }
        }
    }
}
