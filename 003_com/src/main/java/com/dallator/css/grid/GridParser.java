/*
 * Turns a grid value made of quoted row strings into a NamedGrid of rectangular named areas. parse
 * runs three stages in order: collectItems gathers the row strings; toCellMatrix splits each row
 * into cell names through the shared GridTokenizer; buildGrid groups equal neighbouring names into
 * areas. If any stage finds invalid input it returns null, and parse then returns null. The item
 * list, the cell name list and the tokenizer are reused between calls, so one instance must not
 * run two parses at the same time.
 */
package com.dallator.css.grid;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses a grid definition for named areas.
 */
public final class GridParser {

    /**
     * Is created on first use and reused.
     */
    private ArrayList<String> items;
    /**
     * Filled again for each row by splitRow and copied into a new array before the next row clears
     * it.
     */
    private ArrayList<String> cellNames;

    /**
     * Is created on first use and reused.
     */
    private GridTokenizer tokenizer;

    /**
     * parse clears these buffers and sets new tokenizer input as it goes, so reset is not needed
     * between parse calls.
     */
    public void reset() {
        if (items != null) {
            items.clear();
        }
        if (cellNames != null) {
            cellNames.clear();
        }
        if (tokenizer != null) {
            tokenizer.reset();
        }
    }

    public NamedGrid parse(CssValueExt grid) {
        ArrayList<String> rows = collectItems(grid);
        if (rows == null) {
            return null;
        }
        String[][] cells = toCellMatrix(rows);
        if (cells == null) {
            return null;
        }
        NamedGrid namedGrid = buildGrid(cells);
        if (namedGrid == null) {
            return null;
        }
        return namedGrid;
    }

    private ArrayList<String> collectItems(CssValueExt grid) {
        // The keyword none describes no areas and gives null here. NamedGridValidator accepts none
        // before it ever calls parse.
        if (grid == null || grid.isIdentValue(CssKeyword.NONE)) {
            return null;
        }
        if (items != null) {
            items.clear();
        }
        for (int i = 0, itemCount = grid.getItemCount(); i < itemCount; i++) {
            CssValueExt item = grid.getItemAt(i);
            // Every item must be a string. One item that is not a string, such as an identifier
            // after a row string, rejects the whole value.
            if (!item.isString()) {
                return null;
            }

            if (items == null) {
                items = new ArrayList<String>();
            }

            items.add(item.getStringValue());
        }
        // A value with no items leaves the list missing or empty, which also gives null.
        if (items == null || items.isEmpty()) {
            return null;
        }
        return items;
    }

    /**
     * Converts array of String to array of String arrays by splitting
     * each row String into its cell names.
     */
    private String[][] toCellMatrix(ArrayList<String> items) {
        // items is never empty here, because collectItems returns null in that case.
        String[] row = splitRow(items.get(0));
        if (row == null) {
            return null;
        }
        final String[][] cells = new String[items.size()][];
        cells[0] = row;
        for (int i = 1; i < items.size(); i++) {
            row = splitRow(items.get(i));
            if (row == null) {
                return null;
            }
            // Every row must have as many cells as the first row. For rows "a a" and "b", 1 != 2,
            // so the result is null.
            if (row.length != cells[0].length) {
                return null;
            }
            cells[i] = row;
        }
        return cells;
    }

    /**
     * @return row with empty cells, a pure string array contains raw cell references
     */
    private String[] splitRow(String row) {
        // An empty row string cannot hold a cell and rejects the grid.
        if (row == null || row.isEmpty()) {
            return null;
        }
        if (tokenizer == null) {
            tokenizer = new GridTokenizer();
        }
        tokenizer.setInput(row);

        if (cellNames != null) {
            cellNames.clear();
        }
        // next never returns white space, so each token here is a name, a null cell, a trash run
        // or NONE at the end of the row.
        GridTokenizer.TokenType type = tokenizer.next();
        while (type != GridTokenizer.TokenType.NONE) {

            String name;
            if (type == GridTokenizer.TokenType.NAMED_CELL) {
                name = tokenizer.getTokenText();
            } else if (type == GridTokenizer.TokenType.NULL_CELL) {
                // The tokenizer merges neighbouring dots into one token, so "a .. b" gives the
                // three cells a, ., b.
                name = NamedArea.NULL_CELL;
            } else {
                return null;
            }

            if (cellNames == null) {
                cellNames = new ArrayList<String>();
            }
            cellNames.add(name);

            type = tokenizer.next();
        }
        // A row made only of white space gives no tokens and is rejected.
        if (cellNames == null || cellNames.isEmpty()) {
            return null;
        }
        // The array copy is needed because cellNames is cleared and refilled for the next row.
        return cellNames.toArray(new String[cellNames.size()]);
    }

    /**
     * Groups equally named adjacent cells into rectangular areas.
     */
    private NamedGrid buildGrid(String[][] cells) {
        final Map<String, NamedArea> namedGridAreas = new LinkedHashMap<String, NamedArea>();

        for (int y = 0; y < cells.length; y++) {
            String[] row = cells[y];
            for (int x = 0; x < row.length; ) {
                String cellName = row[x];
                // Null cells belong to no area and are skipped one at a time.
                if (cellName.equals(NamedArea.NULL_CELL)) {
                    x++;
                    continue;
                }
                int startX = x;
                x++;
                // The run grows while the next cell has the same name. In row "a a b", area a
                // spans columns 0 to 1.
                while (x < row.length && row[x].equals(cellName)) {
                    x++;
                }
                int endX = x - 1;

                // A name seen before must continue the same area. Rows "a a" then "a b" fail
                // because the column span changes from 0-1 to 0-0. Row "a b a" fails because the
                // second a has lastRow equal to y, not y - 1.
                NamedArea cellGroup = namedGridAreas.get(cellName);
                if (cellGroup != null) {
                    // let's validate if group allows another one.
                    if (cellGroup.getLastRow() != y - 1) {
                        return null;
                    }
                    int startX2 = cellGroup.getStartColumn();
                    int endX2 = cellGroup.getEndColumn();
                    if (startX2 != startX || endX2 != endX) {
                        return null;
                    }

                    cellGroup.extendRow();
                } else {
                    // create returns null only for a null name or startX > endX, and neither can
                    // happen here.
                    cellGroup = NamedArea.create(cellName, startX, y, endX);
                    namedGridAreas.put(cellName, cellGroup);
                }
            }
        }

        // create checks the matrix shape again and returns null for an empty or ragged matrix.
        NamedGrid namedGrid = NamedGrid.create(cells, namedGridAreas);
        if (namedGrid == null) {
            return null;
        }
        return namedGrid;
    }

}
