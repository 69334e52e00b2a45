// Stands in for JediTerm's TermSize (com.jediterm, not served by any registry here): a terminal size in cells.
package com.jediterm.core.util;

public final class TermSize {
    private final int columns, rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() { return columns; }
    public int getRows() { return rows; }
}
