/*
 * Holds a Spark application's runtime status as plain fields, with Lombok generating getters,
 * setters, equals, hashCode and toString.
 */
package org.apache.spark.launcher.models;

import lombok.Data;

/**
 * Runtime status fields of a SparkApplication.
 */
@Data
class SparkApplicationStatus {
  private String sparkApplicationId;
  private String submissionID;
  private Long lastSubmissionAttemptTime;
  private Long terminationTime;
  private ApplicationState applicationState;
  private String sparkUI;
}
