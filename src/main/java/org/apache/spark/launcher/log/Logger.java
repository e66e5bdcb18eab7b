package org.apache.spark.launcher.log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes one line a message to standard error, so standard output holds only what a command
 * prints.
 */
public class Logger {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public void info(String message) {
        log("INFO", message);
    }

    public void warning(String message) {
        log("WARNING", message);
    }

    private void log(String level, String message) {
        System.err.println(LocalDateTime.now().format(TIME_FORMAT) + " " + level + " " + name + ": " + message);
    }
}
