/*
 * Holds driver cores, memory, Java options and a list of environment maps, with accessors
 * generated by Lombok @Data.
 */
package org.apache.spark.launcher.models;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
class DriverSpec {
    private Integer cores;
    private String memory;
    private String javaOptions;
    private List<Map<String, String>> env;
}
