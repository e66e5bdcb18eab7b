/*
 * Lombok data holder for the scheduler queue name of a batch.
 */
package org.apache.spark.launcher.models;

import lombok.Data;

@Data
class BatchSchedulerOptions {
  private String queue;
}
