/*
 * Mutable Lombok bean for the spec block of a manifest, filled from YAML keys with the same names
 * as its fields. Every field is a reference type, including the numbers and flags, so a key
 * missing from the manifest stays null instead of taking a zero or false default.
 */
package org.apache.spark.launcher.models;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The spec of a SparkApplication manifest.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Spec {
    private SparkApplicationType type;
    private String sparkVersion;
    private String mainClass;
    private String mainApplicationFile;
    private List<String> arguments;
    private Map<String, String> sparkConf;
    private Dependencies deps;
    private DriverSpec driver;
    private ExecutorSpec executor;
    private BatchSchedulerOptions batchSchedulerOptions;
    private DynamicAllocation dynamicAllocation;
    private Integer timeToLiveSeconds;
    private String proxyUser;
    private Boolean fusion;
    private Boolean enableTemplate;
}
