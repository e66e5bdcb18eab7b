/*
 * Interactive SQL shell over a session cluster. run obtains or creates a cluster, registers a
 * shutdown hook to release it, then reads lines until a line ending in ';' completes a statement.
 * executeStatement submits the statement and polls it until done, with Ctrl-C rerouted to cancel
 * it. Results are parsed from JSON schema and row strings and printed as tables.
 */
package org.apache.spark.launcher;

import com.aliyun.emr_serverless_spark20230808.models.GetSqlStatementResponseBody;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.launcher.log.Logger;
import org.apache.spark.launcher.log.LoggerFactory;
import org.apache.spark.launcher.models.SparkSubmit;
import org.apache.spark.launcher.models.TableBuilder;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

public class SparkSqlRepl {
  private static final Logger LOGGER = LoggerFactory.get(SparkSqlRepl.class);
  private static final String PROMPT = "spark-sql> ";
  /**
   * Nine spaces plus "> " give the same eleven-character width as PROMPT, so continuation lines
   * align under the first line.
   */
  private static final String CONTINUATION_PROMPT = "         > ";

  public static void run(SparkSubmit sparkSubmit) throws Exception {
    ServerlessSparkUtil.loadSqlDefines(sparkSubmit);

    LOGGER.info("acquiring session cluster...");
    // Read before getOrCreateSessionCluster so the flag reflects only whether the user supplied a
    // cluster id.
    boolean explicitSessionCluster = sparkSubmit.getSessionClusterId() != null;
    String sessionClusterId = ServerlessSparkUtil.getOrCreateSessionCluster(sparkSubmit);

    // Registered right after the cluster is obtained, so the cluster is released on any exit path,
    // including EOF, exit commands and signals.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> releaseSessionCluster(explicitSessionCluster, sessionClusterId)));

    try (Terminal terminal = TerminalBuilder.builder().system(true).build()) {
      LineReader reader = LineReaderBuilder.builder().terminal(terminal).build();
      StringBuilder buffer = new StringBuilder();
      while (true) {
        String line;
        try {
          line = reader.readLine(buffer.length() == 0 ? PROMPT : CONTINUATION_PROMPT);
        } catch (UserInterruptException e) {
          // Ctrl-C at the prompt discards any partly typed statement and shows a fresh primary
          // prompt.
          buffer.setLength(0);
          continue;
        } catch (EndOfFileException e) {
          break;
        }
        line = line.trim();
        if (line.isEmpty()) {
          continue;
        }
        // exit or quit counts only at the start of a statement. Typed inside a multi-line
        // statement, it becomes part of the SQL.
        if (buffer.length() == 0 && isExitCommand(line)) {
          break;
        }
        if (buffer.length() > 0) {
          buffer.append("\n");
        }
        buffer.append(line);
        // The terminating ';' stays in the SQL sent. For example, "SELECT 1" then "FROM t;" sends
        // "SELECT 1\nFROM t;".
        if (line.endsWith(";")) {
          String sql = buffer.toString();
          buffer.setLength(0);
          executeStatement(sparkSubmit, sessionClusterId, sql, terminal);
        }
      }
    }
  }

  /**
   * A cluster the user named is only stopped. A cluster created for this shell is also deleted.
   */
  static void releaseSessionCluster(boolean explicitSessionCluster, String sessionClusterId) {
    if (explicitSessionCluster) {
      LOGGER.info("stopping session cluster: " + sessionClusterId);
      ServerlessSparkUtil.stopSessionCluster(sessionClusterId);
    } else {
      LOGGER.info("stopping and deleting session cluster: " + sessionClusterId);
      ServerlessSparkUtil.stopAndDeleteSessionCluster(sessionClusterId);
    }
  }

  /**
   * Trailing semicolons and spaces are stripped repeatedly, so "QUIT ; ;" reduces to "QUIT" and
   * matches case-insensitively.
   */
  static boolean isExitCommand(String line) {
    String command = line.trim();
    while (command.endsWith(";")) {
      command = command.substring(0, command.length() - 1).trim();
    }
    return command.equalsIgnoreCase("exit") || command.equalsIgnoreCase("quit");
  }

  static void executeStatement(SparkSubmit sparkSubmit, String sessionClusterId, String sql, Terminal terminal) {
    try {
      // Timing starts before submission, so the reported time includes creating the statement as
      // well as polling.
      long startTime = System.currentTimeMillis();
      String statementId = ServerlessSparkUtil.createSqlStatement(sparkSubmit, sessionClusterId, sql);

      Terminal.SignalHandler previousHandler = null;
      if (terminal != null) {
        // While the statement runs, Ctrl-C terminates it on the server instead of interrupting the
        // shell. The handler that was active before is returned so it can be restored.
        previousHandler = terminal.handle(Terminal.Signal.INT, signal -> {
          System.out.println("Cancelling statement: " + statementId);
          ServerlessSparkUtil.terminateSqlStatement(statementId);
        });
      }
      try {
        GetSqlStatementResponseBody.GetSqlStatementResponseBodyData data = ServerlessSparkUtil.pollSqlStatement(statementId);
        renderStatementResult(data, System.currentTimeMillis() - startTime);
      } finally {
        // The earlier handler is put back even if polling throws, so later Ctrl-C presses at the
        // prompt behave normally.
        if (terminal != null && previousHandler != null) {
          terminal.handle(Terminal.Signal.INT, previousHandler);
        }
      }
    } catch (Exception e) {
      // Any failure is printed and swallowed, so one bad statement does not end the shell.
      System.err.println("Error: " + e.getMessage());
    }
  }

  static void renderStatementResult(GetSqlStatementResponseBody.GetSqlStatementResponseBodyData data, long elapsedMillis) {
    // Error and cancelled states are matched case-insensitively and print no timing line. An error
    // shows its message, or its code when the message is null.
    if ("error".equalsIgnoreCase(data.getState())) {
      System.err.println("Error: " + (data.getSqlErrorMessage() != null ? data.getSqlErrorMessage() : data.getSqlErrorCode()));
      return;
    }
    if ("cancelled".equalsIgnoreCase(data.getState())) {
      System.out.println("Statement cancelled.");
      return;
    }
    if (data.getSqlOutputs() != null) {
      for (GetSqlStatementResponseBody.GetSqlStatementResponseBodyDataSqlOutputs output : data.getSqlOutputs()) {
        renderOutput(output);
      }
    }
    // Milliseconds are shown as decimal seconds, for example 1534 ms prints 1.534 seconds.
    System.out.println("Time taken: " + (elapsedMillis / 1000.0) + " seconds");
  }

  static void renderOutput(GetSqlStatementResponseBody.GetSqlStatementResponseBodyDataSqlOutputs output) {
    List<String> columns = parseSchemaColumns(output.getSchema());
    List<List<String>> rows = parseRows(output.getRows());

    // An output with no columns and no rows, as from a DDL statement, prints no table at all.
    if (columns.isEmpty() && rows.isEmpty()) {
      return;
    }

    TableBuilder tableBuilder = new TableBuilder(columns.toArray(new String[0]));
    for (List<String> row : rows) {
      tableBuilder.addRow(row.toArray(new String[0]));
    }
    tableBuilder.print();
  }

  /**
   * Expects an object whose "fields" array holds objects with a "name". Malformed JSON is logged,
   * and any names read before the failure are still returned.
   */
  static List<String> parseSchemaColumns(String schemaJson) {
    List<String> columns = new ArrayList<>();
    if (schemaJson == null || schemaJson.isEmpty()) {
      return columns;
    }
    try {
      JsonObject schema = new Gson().fromJson(schemaJson, JsonObject.class);
      JsonArray fields = schema.getAsJsonArray("fields");
      if (fields != null) {
        for (JsonElement field : fields) {
          columns.add(field.getAsJsonObject().get("name").getAsString());
        }
      }
    } catch (Exception e) {
      LOGGER.warning("error parsing schema: " + e.getMessage());
    }
    return columns;
  }

  /**
   * Expects an array of objects, each with a "values" array. A row without values becomes an empty
   * row, and a parse failure returns the rows read so far.
   */
  static List<List<String>> parseRows(String rowsJson) {
    List<List<String>> rows = new ArrayList<>();
    if (rowsJson == null || rowsJson.isEmpty()) {
      return rows;
    }
    try {
      JsonArray rowArray = new Gson().fromJson(rowsJson, JsonArray.class);
      for (JsonElement rowElement : rowArray) {
        JsonArray values = rowElement.getAsJsonObject().getAsJsonArray("values");
        List<String> row = new ArrayList<>();
        if (values != null) {
          for (JsonElement value : values) {
            row.add(formatValue(value));
          }
        }
        rows.add(row);
      }
    } catch (Exception e) {
      LOGGER.warning("error parsing rows: " + e.getMessage());
    }
    return rows;
  }

  /**
   * JSON null prints as NULL and strings print without quotes. Numbers, booleans, arrays and
   * objects print as their JSON text, for example 3 or {"a":1}.
   */
  static String formatValue(JsonElement value) {
    if (value == null || value.isJsonNull()) {
      return "NULL";
    }
    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
      return value.getAsString();
    }
    return value.toString();
  }
}
