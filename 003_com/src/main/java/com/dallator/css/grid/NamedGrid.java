/*
 * Result of GridParser: it holds the cell name matrix in [row][column] order and the areas mapped
 * by name. create accepts only a non-empty rectangular matrix, so EMPTY is the only instance with
 * no rows. names keeps the map's key order. With the LinkedHashMap from GridParser, getName(0) is
 * the first area met when scanning rows top to bottom.
 */
package com.dallator.css.grid;

import java.util.Collections;
import java.util.Map;

/**
 * Contains the parsed content of an ASCII art grid definition.
 */
public final class NamedGrid {

    /**
     * Content array of String[][] for grid
     */
    private final String[][] cells;
    private final int columnCount;
    private final int rowCount;
    private final Map<String, NamedArea> namedCells;
    private final String[] names;

    /**
     * EMPTY calls the constructor directly, because create would reject a matrix with no rows.
     */
    public static final NamedGrid EMPTY = new NamedGrid(new String[][] {}, Collections.emptyMap());

    private NamedGrid(String[][] cells, Map<String, NamedArea> namedCells) {
        this.cells = cells;
        // The column count is taken from the first row and is 0 when there are no rows.
        columnCount = cells.length > 0 ? cells[0].length : 0;
        rowCount = cells.length;
        this.namedCells = namedCells;
        // The names are copied once here. Later changes to the map show up in getNamedCell, which
        // reads the kept map, but not in getNameCount or getName.
        names = namedCells.keySet().toArray(new String[namedCells.size()]);
    }

    public static NamedGrid create(String[][] cells, Map<String, NamedArea> namedCells) {
        if (cells == null) {
            return null;
        }
        if (cells.length == 0) {
            return null;
        }
        if (namedCells == null) {
            return null;
        }
        final int cols = cells[0].length;
        if (cols == 0) {
            return null;
        }
        for (int y = 1; y < cells.length; y++) {
            if (cells[y].length != cols) {
                return null;
            }
        }
        return new NamedGrid(cells, namedCells);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * The arguments are column then row, while the array is indexed [row][column]. An index out of
     * range throws ArrayIndexOutOfBoundsException.
     */
    public String getCell(int column, int row) {
        return cells[row][column];
    }

    public boolean isEmpty() {
        return getRowCount() == 0;
    }

    public int getNameCount() {
        return names.length;
    }

    public String getName(int index) {
        // index must be below getNameCount.
        return names[index];
    }

    public boolean hasNames() {
        return getNameCount() > 0;
    }

    public NamedArea getNamedCell(String name) {
        return namedCells.get(name);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(this.getClass().getSimpleName()).append("[");
        buf.append("columns=").append(getColumnCount()).append(", ");
        buf.append("rows=").append(getRowCount()).append(", ");
        buf.append("cellNames=[");
        appendCells(buf);
        buf.append("]");
        buf.append("]");
        return buf.toString();
    }

    /**
     * Writes each row as a quoted string, with one space between cells and one between rows. A 2x2
     * grid a a / b . gives "a a" "b ". The buffer is returned for chaining.
     */
    public StringBuilder appendCells(final StringBuilder buf) {
        for (int y = 0; y < getRowCount(); y++) {
            buf.append("\"");
            for (int x = 0; x < getColumnCount(); x++) {
                buf.append(getCell(x, y));
                if (x < getColumnCount() - 1) {
                    buf.append(" ");
                }
            }
            buf.append("\"");
            if (y < getRowCount() - 1) {
                buf.append(" ");
            }
        }
        return buf;
    }
}
