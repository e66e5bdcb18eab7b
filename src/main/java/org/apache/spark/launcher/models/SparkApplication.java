package org.apache.spark.launcher.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A SparkApplication manifest: read from YAML by kubectl apply, written as YAML by describe.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SparkApplication {
    private String apiVersion;
    private String kind;
    private ObjectMeta metadata;
    private Spec spec;
    private SparkApplicationStatus status;
}
