/*
 * Turns a millisecond count into a compact string of at most two adjacent units, from years down
 * to seconds; main prints sample results.
 */
package org.apache.spark.launcher.models;

public class DurationFormatter {
    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * A year is a fixed 365 days, so leap days are not counted.
     */
    private static final long YEAR = 365 * DAY;

    /**
     * Picks the largest unit that fits and appends its whole count, then appends the next smaller
     * unit only if it is nonzero; anything smaller is cut off, not rounded. For example, 722000 ms
     * is 12 minutes with 2000 ms left, giving "12m2s".
     */
    public static String formatDuration(long durationMillis) {
        // Zero and negative durations both give "0s".
        if (durationMillis <= 0) {
            return "0s";
        }

        long remaining = durationMillis;
        StringBuilder result = new StringBuilder();

        if (remaining >= YEAR) {
            long years = remaining / YEAR;
            result.append(years).append("y");
            remaining %= YEAR;

            // A zero second unit is dropped, so exactly one year gives "1y".
            if (remaining >= DAY) {
                long days = remaining / DAY;
                result.append(days).append("d");
            }
            return result.toString();
        }

        if (remaining >= DAY) {
            long days = remaining / DAY;
            result.append(days).append("d");
            remaining %= DAY;

            if (remaining >= HOUR) {
                long hours = remaining / HOUR;
                result.append(hours).append("h");
            }
            return result.toString();
        }

        if (remaining >= HOUR) {
            long hours = remaining / HOUR;
            result.append(hours).append("h");
            remaining %= HOUR;

            if (remaining >= MINUTE) {
                long minutes = remaining / MINUTE;
                result.append(minutes).append("m");
            }
            return result.toString();
        }

        if (remaining >= MINUTE) {
            long minutes = remaining / MINUTE;
            result.append(minutes).append("m");
            remaining %= MINUTE;

            if (remaining >= SECOND) {
                long seconds = remaining / SECOND;
                result.append(seconds).append("s");
            }
            return result.toString();
        }

        if (remaining >= SECOND) {
            long seconds = remaining / SECOND;
            result.append(seconds).append("s");
            return result.toString();
        }

        // Only reached for 1 to 999 ms, which give "1s" rather than "0s".
        return "1s";
    }

    /**
     * For example, 108000000 ms (30 hours) prints "1d6h", and 31708800000 ms prints "1y2d" because
     * 2 days remain after one year.
     */
    public static void main(String[] args) {
        System.out.println(formatDuration(15000));
        System.out.println(formatDuration(722000));
        System.out.println(formatDuration(108000000));
        System.out.println(formatDuration(172800000));
        System.out.println(formatDuration(500));
        System.out.println(formatDuration(0));
        System.out.println(formatDuration(31708800000L));
    }
}
