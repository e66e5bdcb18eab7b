/*
 * Lombok @Data holder with getters, setters, equals and toString for one ApplicationStateType
 * field.
 */
package org.apache.spark.launcher.models;

import lombok.Data;

@Data
class ApplicationState {
  private ApplicationStateType state;
}
