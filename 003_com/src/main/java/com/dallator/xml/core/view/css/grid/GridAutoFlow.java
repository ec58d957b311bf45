/*
 * Lists the four grid-auto-flow values, each pairing its keyword with a column-direction flag and
 * a dense flag. toString returns the keyword, and isRow and isSparse simply negate the stored
 * flags.
 */
package com.dallator.xml.core.view.css.grid;

enum GridAutoFlow {

	ROW("row", false, false),
	ROW_DENSE("row dense", false, true),
	COLUMN("column", true, false),
	COLUMN_DENSE("column dense", true, true),
	;

	private final String value;
	private final boolean column, dense;

	private GridAutoFlow(final String value, final boolean column, final boolean dense) {
		this.value = value;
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
		return value;
	}

}
