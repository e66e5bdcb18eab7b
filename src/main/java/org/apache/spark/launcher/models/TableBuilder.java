/*
 * Keeps every row in memory with the header row first, and prints only when print() is called.
 * Each column is as wide as its longest cell across all rows.
 */
package org.apache.spark.launcher.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints rows as left-aligned columns on standard output, the way kubectl prints a table.
 */
public class TableBuilder {
    private static final String COLUMN_GAP = "   ";

    private final List<String[]> rows = new ArrayList<>();

    public TableBuilder(String... headers) {
        rows.add(headers);
    }

    public TableBuilder addRow(String... cells) {
        rows.add(cells);
        return this;
    }

    public void print() {
        // Rows may differ in length, so the widest row sets the array size; shorter rows leave the
        // later widths alone.
        int columns = rows.stream().mapToInt(row -> row.length).max().orElse(0);
        int[] widths = new int[columns];
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                // String.valueOf turns a null cell into "null", both for measuring the width and
                // for printing.
                widths[i] = Math.max(widths[i], String.valueOf(row[i]).length());
            }
        }
        for (String[] row : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                String cell = String.valueOf(row[i]);
                line.append(cell);
                // The last cell gets no padding and no gap, so lines never end in spaces; with
                // widths 6 and 10, the header NAME gets 2 pad spaces plus the 3-space gap before
                // the next cell.
                if (i < row.length - 1) {
                    line.append(" ".repeat(widths[i] - cell.length())).append(COLUMN_GAP);
                }
            }
            System.out.println(line);
        }
    }
}
