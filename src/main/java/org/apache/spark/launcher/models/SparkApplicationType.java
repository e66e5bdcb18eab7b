package org.apache.spark.launcher.models;

/**
 * Language type of a SparkApplication.
 */
enum SparkApplicationType {
  /**
   * Constant names are mixed case, so name() and valueOf() use these exact spellings.
   */
  Java,
  Python,
  R,
  Scala
}
