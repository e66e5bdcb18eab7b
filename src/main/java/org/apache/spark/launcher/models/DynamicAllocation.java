/*
 * Holds dynamic executor allocation settings: an enabled flag, initial, minimum and maximum
 * executor counts, and shuffle tracking options.
 */
package org.apache.spark.launcher.models;

import lombok.Data;

@Data
class DynamicAllocation {
    private Boolean enabled;
    private Integer initialExecutors;
    private Integer minExecutors;
    private Integer maxExecutors;
    private Boolean shuffleTrackingEnabled;
    private Integer shuffleTrackingTimeout;
}
