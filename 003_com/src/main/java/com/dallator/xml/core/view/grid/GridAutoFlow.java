/*
 * Grid auto-placement flow: each constant pairs an axis (row or column) with a packing (sparse or
 * dense), and toString gives its text form such as "column dense".
 */
package com.dallator.xml.core.view.grid;

enum GridAutoFlow {

    /**
     * The two flags are independent, so isRow and isSparse are just their negations.
     */
    ROW("row", false, false), ROW_DENSE("row dense", false, true), COLUMN("column", true, false), COLUMN_DENSE("column dense", true, true);

    private final String label;

    private final boolean column;

    private final boolean dense;

    GridAutoFlow(String label, boolean column, boolean dense) {
        this.label = label;
        this.column = column;
        this.dense = dense;
    }

    public boolean isColumn() {
        return column;
    }

    public boolean isRow() {
        return !column;
    }

    public boolean isSparse() {
        return !dense;
    }

    public boolean isDense() {
        return dense;
    }

    @Override
    public String toString() {
        return label;
    }

}
