/*
 * Entry point for spark-submit-style commands. It parses and validates the arguments against the
 * launch.command system property, stamps the tool version, loads the connection and dispatches on
 * the action. For spark-sql with neither an expression nor a file, SUBMIT opens the interactive
 * SQL shell instead of a job run. Invalid arguments print usage and exit with status 1. Otherwise
 * the process exits with the utilities' shared return code.
 */
package org.apache.spark.launcher;

import java.util.Arrays;

import org.apache.spark.launcher.models.SparkSubmit;
import org.apache.spark.launcher.utils.SparkSubmitOptionParser;

public class ServerlessSparkSubmitMain {

  public static void main(String[] args) throws Exception {
    SparkSubmit sparkSubmit;
    try {
      sparkSubmit = SparkSubmitOptionParser.parse(Arrays.asList(args));
      // Validation uses the launcher's command name, so the same options can be accepted or
      // rejected depending on which front-end script started the JVM.
      SparkSubmitOptionParser.validateCommand(sparkSubmit, System.getProperty("launch.command"));
    } catch (IllegalArgumentException e) {
      System.err.println("Error: " + e.getMessage());
      System.err.println();
      System.err.println(SparkSubmitOptionParser.usage());
      System.exit(1);
      return;
    }
    String packageVersion = ServerlessSparkSubmitMain.class.getPackage().getImplementationVersion();
    sparkSubmit.setToolVersion(packageVersion == null ? "dev-version" : packageVersion);

    ServerlessSparkUtil.loadConnection(sparkSubmit);
    switch (sparkSubmit.getAction()) {
      case "SUBMIT":
        // A spark-sql launch with no -e style expression and no SQL file has nothing to submit, so
        // it becomes an interactive session.
        if ("spark-sql".equals(System.getProperty("launch.command")) &&
            sparkSubmit.getSqlExpression() == null && sparkSubmit.getSqlFile() == null) {
          SparkSqlRepl.run(sparkSubmit);
        } else {
          // The hook runs on any JVM exit, including Ctrl-C and the System.exit below. It cancels
          // the run and removes uploaded user files only when a job run id was assigned and the
          // submit was not detached.
          Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (sparkSubmit.getTargetJrId() != null && !sparkSubmit.getDetach()) {
              ServerlessSparkUtil.cancelJobRun(sparkSubmit);
              ServerlessSparkUtil.removeUserFiles();
            }
          }));
          ServerlessSparkUtil.submitAndPoll(sparkSubmit);
        }
        break;
      case "DETAIL":
        ServerlessSparkUtil.getJobRun(sparkSubmit);
        break;
      case "STATUS":
        ServerlessSparkUtil.getJobRunState(sparkSubmit);
        break;
      case "KILL":
        ServerlessSparkUtil.cancelJobRun(sparkSubmit);
        break;
      case "LIST":
        ServerlessSparkUtil.listJobRuns(sparkSubmit);
        break;
      case "LIST_ALL":
        // LIST_ALL is LIST with the listAll flag set before the same listing call.
        sparkSubmit.setListAll(true);
        ServerlessSparkUtil.listJobRuns(sparkSubmit);
        break;
      case "LOGS":
        ServerlessSparkUtil.logJobRun(sparkSubmit);
        break;
    }
    System.exit(ServerlessSparkUtil.returnCode);
  }
}
