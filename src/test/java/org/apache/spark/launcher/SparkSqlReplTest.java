/*
 * Unit tests for SparkSqlRepl's static helpers that recognise exit commands and turn JSON results
 * into printed text.
 */
package org.apache.spark.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SparkSqlReplTest {

    @Test
    void exitCommandIgnoresCaseAndTrailingSemicolons() {
        // Case and trailing semicolons, even when separated by spaces, are ignored; extra words
        // make the line a statement instead.
        assertTrue(SparkSqlRepl.isExitCommand("QUIT ; ;"));
        assertTrue(SparkSqlRepl.isExitCommand(" exit"));
        assertFalse(SparkSqlRepl.isExitCommand("exit now;"));
    }

    @Test
    void valuesAndRowsAreFormatted() {
        // JSON null prints as NULL, strings print without quotes, numbers print as given, and
        // arrays print as compact JSON.
        assertEquals("NULL", SparkSqlRepl.formatValue(JsonParser.parseString("null")));
        assertEquals("a b", SparkSqlRepl.formatValue(JsonParser.parseString("\"a b\"")));
        assertEquals("1.5", SparkSqlRepl.formatValue(JsonParser.parseString("1.5")));
        assertEquals("[1,2]", SparkSqlRepl.formatValue(JsonParser.parseString("[1, 2]")));
        // A row object without a values array gives an empty row rather than an error.
        assertEquals(Arrays.asList(Arrays.asList("1", "NULL"), List.of()),
                SparkSqlRepl.parseRows("[{\"values\":[1,null]},{\"other\":[]}]"));
    }

    @Test
    void malformedSchemaKeepsTheColumnsReadSoFar() {
        // Reading stops at the first field with no name and keeps the earlier columns; text that
        // is not JSON gives no columns.
        assertEquals(List.of("a"), SparkSqlRepl.parseSchemaColumns("{\"fields\":[{\"name\":\"a\"},{\"type\":\"int\"}]}"));
        assertEquals(List.of(), SparkSqlRepl.parseSchemaColumns("not json"));
    }
}
