/*
 * One Spark configuration key and value; Lombok generates accessors, a builder and both
 * constructors.
 */
package org.apache.spark.launcher.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Conf {
    private String key;
    private String value;
}
