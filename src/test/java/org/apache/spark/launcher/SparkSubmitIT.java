/*
 * Integration tests that run the tool's spark-submit command for Python, jar and notebook apps, in
 * attached and detached modes. They check exit codes, forwarded output and the job run record.
 * jobRunId pulls the first run id out of printed text and is also used by SparkSqlIT. Detached
 * runs are then followed with --status, --detail, --logs, --list and --kill. The SIGTERM test
 * checks that stopping the tool cancels its run and removes its uploads.
 */
package org.apache.spark.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * spark-submit through bin/spark-submit against the stand-in service.
 */
class SparkSubmitIT {
    /**
     * A run id is jr- followed by lower-case hex, for example jr-3f9a.
     */
    private static final Pattern JOB_RUN_ID = Pattern.compile("jr-[0-9a-f]+");

    /**
     * Returns the first match and fails, showing the whole text, if there is none.
     */
    static String jobRunId(String text) {
        Matcher m = JOB_RUN_ID.matcher(text);
        assertTrue(m.find(), text);
        return m.group();
    }

    @Test
    void pythonApplicationRunsWithItsFilesAndPrintsItsLogs() throws Exception {
        String data = Tool.file("data.txt", "from-files\n");
        // The app reads data.txt by its bare name, so the --files copy must sit in the run's
        // working directory; the warning goes to stderr to check it is forwarded there.
        String app = Tool.file("app.py", "import sys\nprint('hello', sys.argv[1], open('data.txt').read().strip())\n"
                + "print('a warning', file=sys.stderr)\n");
        String name = "py-" + UUID.randomUUID();
        Tool.Result result = Tool.run("spark-submit", "--name", name, "--files", data,
                "--conf", "spark.sql.shuffle.partitions=3", "--num-executors", "2", app, "world");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("hello world from-files"), result.out());
        assertTrue(result.err().contains("a warning"), result.err());

        JsonObject record = Tool.record(jobRunId(result.err()));
        assertEquals(name, record.get("name").getAsString());
        assertEquals("PYTHON", record.get("codeType").getAsString());
        // No queue option is given, so the workspace's dev_queue is recorded.
        assertEquals("dev_queue", record.get("resourceQueueId").getAsString());
        Map<String, String> confs = Tool.confs(record);
        // The user's conf beats the default template's.
        assertEquals("3", confs.get("spark.sql.shuffle.partitions"));
        // --num-executors 2 becomes spark.executor.instances.
        assertEquals("2", confs.get("spark.executor.instances"));
        // Uploads go into a directory named by 16 hex digits under the workspace tmp folder.
        assertTrue(confs.get("spark.files").matches("oss://standin-bucket/w-standin/tmp/[0-9a-f]{16}/data.txt"));
    }

    @Test
    void jarApplicationRunsItsMainClass() throws Exception {
        Path src = Path.of(Tool.file("Hello.java",
                "package demo; public class Hello { public static void main(String[] a) {"
                        + " System.out.println(\"jar says \" + String.join(\" \", a)); } }"));
        // Compiles Hello.java into its own directory with the system compiler, which returns 0 on
        // success, then packs demo/Hello.class into hello.jar.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getParent().toString(), src.toString()));
        Path jar = src.resolveSibling("hello.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            out.putNextEntry(new JarEntry("demo/Hello.class"));
            out.write(Files.readAllBytes(src.resolveSibling("demo/Hello.class")));
        }
        // --class names the main class; a and b follow the jar as the app's arguments.
        Tool.Result result = Tool.run("spark-submit", "--class", "demo.Hello", jar.toString(), "a", "b");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("jar says a b"), result.out());
    }

    @Test
    void failedRunExits127() throws Exception {
        String app = Tool.file("fail.py", "import sys\nprint('boom', file=sys.stderr)\nsys.exit(3)\n");
        Tool.Result result = Tool.run("spark-submit", app);
        // The script exits with 3 but the tool must exit 127; its stderr must carry the final
        // state and the script's own stderr line.
        assertEquals(127, result.code(), result.err());
        assertTrue(result.err().contains("final state is: Failed"), result.err());
        assertTrue(result.err().contains("boom"), result.err());
    }

    @Test
    void detachedNotebookIsFollowedByStatusDetailLogsAndList() throws Exception {
        String notebook = Tool.file("nb.ipynb", "{\"cells\": [{\"cell_type\": \"markdown\", \"source\": [\"# title\"]},"
                + " {\"cell_type\": \"code\", \"source\": [\"x = 6 * 7\\n\", \"print('from notebook', x)\"]}],"
                + " \"metadata\": {}, \"nbformat\": 4, \"nbformat_minor\": 5}");
        // --detach returns right after submitting and prints the id and the detach message on
        // stdout.
        Tool.Result submitted = Tool.run("spark-submit", "--detach", notebook);
        assertEquals(0, submitted.code(), submitted.err());
        String id = jobRunId(submitted.out());
        assertEquals(id + " is running in detach mode", submitted.out().trim());

        String state = "";
        // Polls --status once a second, up to 60 tries, until it reports Success.
        for (int i = 0; i < 60 && !state.equals("Success"); i++) {
            Thread.sleep(1000);
            state = Tool.run("spark-submit", "--status", id).out().trim();
        }
        assertEquals("Success", state);
        String detail = Tool.run("spark-submit", "--detail", id).out();
        // --detail prints the type, the state and the web UI link on consecutive lines.
        assertTrue(detail.contains("Type: NOTEBOOK\nState: Success\nWebUI: https://localhost:18443/webui/jobRuns/" + id), detail);
        assertTrue(Tool.run("spark-submit", "--logs", id).out().contains("from notebook 42"));
        // --max-results 1 gives the tab-separated header plus exactly one row, so two lines.
        String[] listed = Tool.run("spark-submit", "--list-all", "--max-results", "1").out().split("\n");
        assertEquals(2, listed.length);
        assertEquals("ApplicationId\tName\tType\tState\tQueue", listed[0]);
    }

    @Test
    void killCancelsARunningRun() throws Exception {
        String app = Tool.file("long.py", "import time\ntime.sleep(300)\n");
        String id = jobRunId(Tool.run("spark-submit", "--detach", app).out());
        // A running detached run appears in --list; after --kill its status is Cancelled and it
        // drops out of the list.
        assertTrue(Tool.run("spark-submit", "--list").out().contains(id));
        assertEquals(0, Tool.run("spark-submit", "--kill", id).code());
        assertEquals("Cancelled", Tool.run("spark-submit", "--status", id).out().trim());
        assertTrue(!Tool.run("spark-submit", "--list").out().contains(id));
    }

    @Test
    void sigtermCancelsThePolledRunAndRemovesItsUploads() throws Exception {
        String app = Tool.file("long.py", "import time\ntime.sleep(300)\n");
        // Started in the background so it can be signalled mid-run; the loop waits up to 60
        // seconds for the Running line on stderr.
        Tool.Running running = Tool.start(Map.of(), null, "spark-submit", app);
        String err = "";
        for (int i = 0; i < 60 && !err.contains("state is: Running"); i++) {
            Thread.sleep(1000);
            err = running.err();
        }
        // On Unix-like systems, destroy sends SIGTERM; await waits for the process to end before
        // the record and the bucket are checked.
        running.process().destroy();
        running.await();
        // The search starts at the "job run id is" line, so any earlier jr- match in stderr is
        // skipped.
        String id = jobRunId(err.substring(err.indexOf("job run id is")));
        assertEquals("Cancelled", Tool.record(id).get("state").getAsString());
        // The upload path printed on stderr gives the object key, and that object must be gone
        // from the bucket.
        Matcher upload = Pattern.compile("oss://standin-bucket/(w-standin/tmp/[0-9a-f]+/long.py)").matcher(err);
        assertTrue(upload.find(), err);
        assertNull(StandIn.getObject("standin-bucket", upload.group(1)));
    }

    @Test
    void commandLineMistakePrintsTheErrorAndUsage() throws Exception {
        // A non-numeric --driver-cores fails parsing with exit code 1, printing the message first
        // and then the usage.
        Tool.Result result = Tool.run("spark-submit", "--driver-cores", "x", "app.py");
        assertEquals(1, result.code());
        assertTrue(result.err().startsWith("Error: Invalid numeric value for option '--driver-cores': 'x'."), result.err());
        assertTrue(result.err().contains("Usage: spark-submit [options]"), result.err());
    }
}
