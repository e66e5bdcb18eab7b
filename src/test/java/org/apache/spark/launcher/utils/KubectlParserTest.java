package org.apache.spark.launcher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.apache.spark.launcher.models.ServerlessSparkApplication;
import org.junit.jupiter.api.Test;

class KubectlParserTest {

    private static ServerlessSparkApplication parse(String... args) {
        return KubectlParser.parse(Arrays.asList(args));
    }

    @Test
    void jrValueIsAnIdAndAnythingElseAName() {
        ServerlessSparkApplication byId = parse("get", "sparkapplication", "jr-123");
        assertEquals("GET", byId.getAction());
        assertEquals("jr-123", byId.getTargetJrId());
        assertNull(byId.getTargetJrName());

        ServerlessSparkApplication byName = parse("delete", "sparkapplication", "my-app", "--region-id", "r1");
        assertEquals("DELETE", byName.getAction());
        assertEquals("my-app", byName.getTargetJrName());
        assertEquals("r1", byName.getRegionId());
    }

    @Test
    void logsTakesItsTargetWithoutTheKind() {
        ServerlessSparkApplication logs = parse("logs", "--unknown", "my-app", "extra");
        assertEquals("LOGS", logs.getAction());
        assertEquals("my-app", logs.getTargetJrName());
        assertEquals("jr-9", parse("logs", "jr-9").getTargetJrId());
        // Outside logs a plain word is still skipped.
        assertNull(parse("get", "my-app").getTargetJrName());
    }

    @Test
    void applyReadsTheFileAndNeedsItsValue() {
        ServerlessSparkApplication apply = parse("apply", "-f", "app.yaml");
        assertEquals("APPLY", apply.getAction());
        assertEquals("app.yaml", apply.getFileName());
        assertEquals("Missing argument for option '--filename'.",
                assertThrows(IllegalArgumentException.class, () -> parse("apply", "--filename")).getMessage());
    }
}
