// Stands in for the session clusters (kind SQL) and SQL statements of the serverless Spark service
// (API 2023-08-08): each cluster is an in-memory H2 database on which its statements run; state in memory.
package standin;

import com.aliyun.emr_serverless_spark20230808.models.CreateSessionClusterRequest;
import com.aliyun.emr_serverless_spark20230808.models.CreateSessionClusterResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.CreateSqlStatementRequest;
import com.aliyun.emr_serverless_spark20230808.models.CreateSqlStatementResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.GetSessionClusterResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.GetSqlStatementResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.ListSessionClustersRequest;
import com.aliyun.emr_serverless_spark20230808.models.ListSessionClustersResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.StartSessionClusterResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.StopSessionClusterResponseBody;
import com.aliyun.emr_serverless_spark20230808.models.TerminateSqlStatementResponseBody;
import org.h2.util.ScriptReader;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static standin.StandIn.hex;

/**
 * Keeps session clusters and SQL statements in process memory and runs each statement's text on an
 * in-memory H2 database named after its cluster, so statements use H2's SQL dialect and column
 * types, not Spark SQL as on the hosted service. State changes from Starting to Running and from
 * Stopping to Stopped come after a fixed 1.5 second delay. Only clusters of kind SQL can be
 * created here; any other kind gets a 400 InvalidParameter.
 */
public final class Sessions {
    private static final String WS = "/api/v1/workspaces/[^/]+";
    private static final Map<String, Cluster> CLUSTERS = new ConcurrentHashMap<>();
    private static final Map<String, Stmt> STATEMENTS = new ConcurrentHashMap<>();

    private static final class Cluster {
        final String id = "sc-" + hex(16);
        final CreateSessionClusterRequest spec;
        volatile String state = "Starting";

        Cluster(CreateSessionClusterRequest spec) { this.spec = spec; }

        String url() { return "jdbc:h2:mem:" + id + ";DB_CLOSE_DELAY=-1"; }
    }

    private static final class Stmt {
        final String id = "st-" + hex(16), clusterId;
        volatile String state = "running", error;
        volatile List<GetSqlStatementResponseBody.GetSqlStatementResponseBodyDataSqlOutputs> outputs;
        volatile Statement jdbc;
        volatile boolean cancelled;

        Stmt(String clusterId) { this.clusterId = clusterId; }

        void cancel() {
            if (!state.equals("running")) return;
            cancelled = true;
            try { if (jdbc != null) jdbc.cancel(); } catch (SQLException ignored) { }
        }
    }

    public static void register() {
        StandIn.route("GET", WS + "/sessionClusters", r -> {
            ListSessionClustersRequest q = r.query(ListSessionClustersRequest.class);
            return new ListSessionClustersResponseBody().setSessionClusters(CLUSTERS.values().stream()
                    .filter(c -> q.getKind() == null || q.getKind().equals(c.spec.getKind()))
                    .filter(c -> q.getQueueName() == null || q.getQueueName().equals(c.spec.getQueueName()))
                    .map(c -> new ListSessionClustersResponseBody.ListSessionClustersResponseBodySessionClusters()
                            .setSessionClusterId(c.id).setState(c.state))
                    .toList());
        });
        StandIn.route("POST", WS + "/sessionClusters", r -> {
            CreateSessionClusterRequest spec = r.body(CreateSessionClusterRequest.class);
            if (!"SQL".equals(spec.getKind())) throw new StandIn.ApiError(400, "InvalidParameter", "Only session clusters of kind SQL are supported, not " + spec.getKind());
            Cluster cluster = CLUSTERS.values().stream()  // a retried request carries the same client token
                    .filter(c -> spec.getClientToken() != null && spec.getClientToken().equals(c.spec.getClientToken()))
                    .findFirst().orElse(null);
            if (cluster == null) {
                cluster = new Cluster(spec);
                CLUSTERS.put(cluster.id, cluster);
                later(cluster, "Starting", "Running");
            }
            return new CreateSessionClusterResponseBody().setSessionClusterId(cluster.id);
        });
        StandIn.route("GET", WS + "/sessionClusters/([^/]+)", r -> new GetSessionClusterResponseBody().setSessionCluster(
                new GetSessionClusterResponseBody.GetSessionClusterResponseBodySessionCluster()
                        .setSessionClusterId(r.path.group(1)).setState(cluster(r.path.group(1)).state)));
        StandIn.route("POST", WS + "/sessionClusters/([^/]+)/start", r -> {
            Cluster c = cluster(r.path.group(1));
            synchronized (c) {
                if (!c.state.equals("Running") && !c.state.equals("Starting")) {
                    c.state = "Starting";
                    later(c, "Starting", "Running");
                }
            }
            return new StartSessionClusterResponseBody().setRequestId(hex(32));
        });
        StandIn.route("POST", WS + "/sessionClusters/([^/]+)/stop", r -> {
            Cluster c = cluster(r.path.group(1));
            synchronized (c) {
                if (c.state.equals("Running") || c.state.equals("Starting")) {
                    c.state = "Stopping";
                    cancelStatements(c.id);
                    later(c, "Stopping", "Stopped");
                }
            }
            return new StopSessionClusterResponseBody().setRequestId(hex(32));
        });
        StandIn.route("DELETE", WS + "/sessionClusters/([^/]+)", r -> {
            Cluster c = cluster(r.path.group(1));
            CLUSTERS.remove(c.id);
            cancelStatements(c.id);
            try (Connection conn = DriverManager.getConnection(c.url()); Statement s = conn.createStatement()) {
                s.execute("SHUTDOWN");  // drops the in-memory database
            }
            return Map.of("requestId", hex(32));
        });
        StandIn.route("POST", WS + "/statements", r -> {
            CreateSqlStatementRequest req = r.body(CreateSqlStatementRequest.class);
            Cluster c = cluster(req.getSqlComputeId());
            if (!c.state.equals("Running")) {
                throw new StandIn.ApiError(400, "InvalidSessionClusterState", "Session cluster " + c.id + " is " + c.state + ", not Running");
            }
            Stmt s = new Stmt(c.id);
            STATEMENTS.put(s.id, s);
            new Thread(() -> execute(c, s, req), "statement-" + s.id).start();
            return new CreateSqlStatementResponseBody().setData(new CreateSqlStatementResponseBody.CreateSqlStatementResponseBodyData().setStatementId(s.id));
        });
        StandIn.route("GET", WS + "/statements/([^/]+)", r -> {
            Stmt s = statement(r.path.group(1));
            return new GetSqlStatementResponseBody().setData(new GetSqlStatementResponseBody.GetSqlStatementResponseBodyData()
                    .setStatementId(s.id).setState(s.state).setSqlErrorMessage(s.error).setSqlOutputs(s.outputs));
        });
        StandIn.route("POST", WS + "/statements/([^/]+)/terminate", r -> {
            statement(r.path.group(1)).cancel();
            return new TerminateSqlStatementResponseBody().setRequestId(hex(32));
        });
    }

    /** Runs the text statement by statement on the cluster's database; each result set becomes one output. */
    private static void execute(Cluster c, Stmt s, CreateSqlStatementRequest req) {
        List<GetSqlStatementResponseBody.GetSqlStatementResponseBodyDataSqlOutputs> outputs = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(c.url()); Statement jdbc = conn.createStatement()) {
            s.jdbc = jdbc;
            String db = req.getDefaultDatabase();
            // The default database "default" maps to H2's PUBLIC schema, and other names are
            // upper-cased to match H2's folding of unquoted names; a name with no such schema in
            // the cluster's H2 database fails the statement with an error.
            if (db != null) conn.setSchema(db.equalsIgnoreCase("default") ? "PUBLIC" : db.toUpperCase(Locale.ROOT));
            if (req.getLimit() != null) jdbc.setMaxRows(req.getLimit());
            ScriptReader script = new ScriptReader(new StringReader(req.getCodeContent() == null ? "" : req.getCodeContent()));
            for (String sql; (sql = script.readStatement()) != null; ) {
                if (s.cancelled) throw new SQLException("Statement cancelled");
                if (sql.isBlank()) continue;
                if (jdbc.execute(sql)) {
                    // Each result set is built from H2 metadata, so the type names in the schema
                    // are H2's, lower-cased, rather than Spark's.
                    try (ResultSet rs = jdbc.getResultSet()) { outputs.add(output(rs)); }
                }
            }
            s.outputs = outputs;
            s.state = "available";
        } catch (Exception e) {
            s.error = e.getMessage() != null ? e.getMessage() : e.toString();
            s.state = s.cancelled ? "cancelled" : "error";
        }
    }

    /** Schema {"fields":[{"name","type"}]} and rows [{"values":[...]}] as JSON text; numbers and booleans stay JSON values. */
    private static GetSqlStatementResponseBody.GetSqlStatementResponseBodyDataSqlOutputs output(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Map<String, String>> fields = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            fields.add(Map.of("name", md.getColumnLabel(i), "type", md.getColumnTypeName(i).toLowerCase(Locale.ROOT)));
        }
        List<Map<String, List<Object>>> rows = new ArrayList<>();
        while (rs.next()) {
            List<Object> values = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                values.add(v == null || v instanceof Number || v instanceof Boolean ? v : rs.getString(i));
            }
            rows.add(Map.of("values", values));
        }
        return new GetSqlStatementResponseBody.GetSqlStatementResponseBodyDataSqlOutputs()
                .setSchema(StandIn.GSON.toJson(Map.of("fields", fields))).setRows(StandIn.GSON.toJson(rows));
    }

    private static void later(Cluster c, String from, String to) {
        CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> {
            synchronized (c) { if (c.state.equals(from)) c.state = to; }
        });
    }

    private static void cancelStatements(String clusterId) {
        STATEMENTS.values().stream().filter(s -> s.clusterId.equals(clusterId)).forEach(Stmt::cancel);
    }

    private static Cluster cluster(String id) {
        Cluster c = id == null ? null : CLUSTERS.get(id);
        if (c == null) throw new StandIn.ApiError(404, "SessionClusterNotFound", "No session cluster " + id);
        return c;
    }

    private static Stmt statement(String id) {
        Stmt s = STATEMENTS.get(id);
        if (s == null) throw new StandIn.ApiError(404, "StatementNotFound", "No statement " + id);
        return s;
    }
}
