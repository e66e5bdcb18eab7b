/*
 * Entry point for kubectl-style commands. It parses the arguments into an application object,
 * loads the connection settings into it, then dispatches on the parsed action to the matching
 * utility call. It exits with the status the utilities leave in their shared return code. A parse
 * error prints the message and usage and exits with status 1 before any connection is loaded.
 */
package org.apache.spark.launcher;

import java.util.Arrays;

import org.apache.spark.launcher.models.ServerlessSparkApplication;
import org.apache.spark.launcher.utils.KubectlParser;

public class ServerlessSparkKubectlMain {

  public static void main(String[] args) throws Exception {
    ServerlessSparkApplication sparkApplication;
    try {
      sparkApplication = KubectlParser.parse(Arrays.asList(args));
    } catch (IllegalArgumentException e) {
      System.err.println("Error: " + e.getMessage());
      System.err.println();
      System.err.println(KubectlParser.usage());
      System.exit(1);
      // System.exit does not return, but this return lets the compiler treat sparkApplication as
      // definitely assigned below.
      return;
    }

    ServerlessSparkUtil.loadConnection(sparkApplication);
    switch (sparkApplication.getAction()) {
      case "APPLY":
        // Only APPLY and DELETE parse the embedded spark-submit settings before acting on them.
        sparkApplication.parseSparkSubmit();
        // The manifest version is null when the package has no implementation version, for example
        // when run from unpacked classes, so a fixed label is used.
        String packageVersion = ServerlessSparkSubmitMain.class.getPackage().getImplementationVersion();
        sparkApplication.getSparkSubmit().setToolVersion(packageVersion == null ? "dev-version" : packageVersion);
        ServerlessSparkUtil.submit(sparkApplication.getSparkSubmit(), sparkApplication);
        break;
      case "GET":
        ServerlessSparkUtil.getSparkApplication(sparkApplication);
        break;
      case "DESCRIBE":
        ServerlessSparkUtil.describeSparkApplication(sparkApplication);
        break;
      case "DELETE":
        sparkApplication.parseSparkSubmit();
        ServerlessSparkUtil.cancelSparkApplication(sparkApplication);
        break;
      case "LOGS":
        ServerlessSparkUtil.logSparkApplication(sparkApplication);
        break;
    }
    // An action that matches no case does nothing and still exits with the current return code.
    System.exit(ServerlessSparkUtil.returnCode);
  }
}
