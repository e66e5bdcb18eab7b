/*
 * Lists application lifecycle states, from submission through completion, failure or cancellation.
 */
package org.apache.spark.launcher.models;

enum ApplicationStateType {
  COMPLETED,
  FAILED,
  SUBMISSION_FAILED,
  RUNNING,
  SUBMITTED,
  SUCCEEDING,
  CANCELLED,
  UNKNOWN
}
