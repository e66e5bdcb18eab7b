/*
 * Builds a Logger tagged with the given class's simple name.
 */
package org.apache.spark.launcher.log;

public class LoggerFactory {

    public static Logger get(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }
}
