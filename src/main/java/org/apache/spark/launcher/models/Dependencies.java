/*
 * Holds lists of jars, files, Python files, packages, excluded packages, repositories and
 * archives, with accessors generated by Lombok's @Data.
 */
package org.apache.spark.launcher.models;

import java.util.List;

import lombok.Data;

@Data
class Dependencies {
    private List<String> jars;
    private List<String> files;
    private List<String> pyFiles;
    private List<String> packages;
    private List<String> excludePackages;
    private List<String> repositories;
    private List<String> archives;
}
