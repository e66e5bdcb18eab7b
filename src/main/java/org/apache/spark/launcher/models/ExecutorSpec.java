/*
 * Holds executor cores, memory, instance count, Java options and environment maps. The
 * hand-written equals and hashCode read the same five getters, so objects that are equal always
 * hash alike.
 */
package org.apache.spark.launcher.models;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
class ExecutorSpec {
    private Integer cores;
    private String memory;
    private Integer instances;
    private String javaOptions;
    private List<Map<String, String>> env;

    // Compares and hashes instances before memory, unlike the field order.
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExecutorSpec)) {
            return false;
        }
        ExecutorSpec that = (ExecutorSpec) o;
        // This symmetric check lets a subclass that narrows canEqual avoid comparing equal to a
        // plain ExecutorSpec.
        if (!that.canEqual(this)) {
            return false;
        }
        // Fields are compared null-safely, and the env lists compare element by element through
        // List.equals on the maps.
        return sameValue(getCores(), that.getCores())
                && sameValue(getInstances(), that.getInstances())
                && sameValue(getMemory(), that.getMemory())
                && sameValue(getJavaOptions(), that.getJavaOptions())
                && sameValue(getEnv(), that.getEnv());
    }

    protected boolean canEqual(Object other) {
        return other instanceof ExecutorSpec;
    }

    @Override
    public int hashCode() {
        // Each field hash is folded in with multiplier 59, and a null field adds 43.
        int result = 1;
        result = result * 59 + valueHash(getCores());
        result = result * 59 + valueHash(getInstances());
        result = result * 59 + valueHash(getMemory());
        result = result * 59 + valueHash(getJavaOptions());
        result = result * 59 + valueHash(getEnv());
        return result;
    }

    private static boolean sameValue(Object first, Object second) {
        // Two nulls count as equal, but null against a non-null value does not.
        return first == null ? second == null : first.equals(second);
    }

    private static int valueHash(Object value) {
        return value == null ? 43 : value.hashCode();
    }
}
