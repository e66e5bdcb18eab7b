package org.apache.spark.launcher.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationFormatterTest {

    @Test
    void keepsTheLargestUnitAndTheNextNonZeroOne() {
        assertEquals("0s", DurationFormatter.formatDuration(-5));
        assertEquals("1s", DurationFormatter.formatDuration(500));
        assertEquals("12m2s", DurationFormatter.formatDuration(722000));
        assertEquals("1h", DurationFormatter.formatDuration(3600000 + 59000));
        assertEquals("1d6h", DurationFormatter.formatDuration(108000000));
        assertEquals("2d", DurationFormatter.formatDuration(172800000));
        assertEquals("1y2d", DurationFormatter.formatDuration(31708800000L + 3600000));
    }
}
