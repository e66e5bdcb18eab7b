/*
 * Joins list items with the separator by delegating to String.join.
 */
package org.apache.spark.launcher.utils;

import java.util.List;

public class StringsUtil {

    public static String join(List<String> items, String separator) {
        return String.join(separator, items);
    }
}
