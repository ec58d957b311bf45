/*
 * Holds a rectangular matrix of cell names indexed [row][column], plus a map from area name to
 * GridLineSpan. The factory checks the shape before construction, and the area names are copied
 * from the map's keys into an array for indexed access. toString delegates to appendCells to
 * render the rows.
 */
package com.dallator.xml.core.view.css.grid;

import java.util.Collections;
import java.util.Map;

/**
 * Represents grid cells and grid areas, as represented in the {@code grid-template-areas} property.
 */
final class GridAreas {

	/**
	 * Built directly through the private constructor because of() rejects zero rows, so this is
	 * the only instance for which isEmpty is true.
	 */
	public static final GridAreas EMPTY = new GridAreas(new String[0][], Collections.<String, GridLineSpan>emptyMap());

	private final String[][] cellNames;
	private final int columnCount, rowCount;

	private final Map<String, GridLineSpan> namedAreas;
	private final String[] areaNames;

	private GridAreas(final String[][] cellNames, final Map<String, GridLineSpan> namedAreas) {
		this.cellNames = cellNames;
		// Taking the width from the first row is enough because of() has already checked that
		// every row has that length.
		this.columnCount = cellNames.length > 0 ? cellNames[0].length : 0;
		this.rowCount = cellNames.length;

		this.namedAreas = namedAreas;
		// A snapshot in the map's iteration order; getArea still reads the map itself.
		this.areaNames = namedAreas.keySet().toArray(new String[namedAreas.size()]);
	}

	/**
	 * Returns null for null input, no rows or a zero-length first row, and also for ragged rows,
	 * e.g. rows of lengths 3 and 2.
	 */
	public static GridAreas of(final String[][] cellNames, final Map<String, GridLineSpan> namedAreas) {
		if (cellNames == null || cellNames.length == 0 || namedAreas == null) {
			return null;
		} else {
			final int columns = cellNames[0].length;
			if (columns == 0) {
				return null;
			} else {
				for (int i = 1; i < cellNames.length; i++) {
					if (cellNames[i].length != columns) {
						return null;
					}
				}
				return new GridAreas(cellNames, namedAreas);
			}
		}
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Arguments come column first, but the array is indexed row first.
	 */
	public String getCell(final int column, final int row) {
		return cellNames[row][column];
	}

	public boolean isEmpty() {
		return getRowCount() == 0;
	}

	public int getAreaNameCount() {
		return areaNames.length;
	}

	public String getAreaName(final int index) {
		return areaNames[index];
	}

	public boolean hasAreaNames() {
		return getAreaNameCount() > 0;
	}

	public GridLineSpan getArea(final String name) {
		return namedAreas.get(name);
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(getClass().getSimpleName());
		buffer.append("[columns=");
		buffer.append(getColumnCount());
		buffer.append(", rows=");
		buffer.append(getRowCount());
		buffer.append(", cellNames=[");
		appendCells(buffer);
		buffer.append("]]");
		return buffer.toString();
	}

	/**
	 * Quotes each row and separates names and rows with single spaces, e.g. a 2x2 grid gives "a b"
	 * "c d".
	 */
	public StringBuilder appendCells(final StringBuilder out) {
		for (int r = 0; r < getRowCount(); ++r) {
			out.append("\"");
			for (int c = 0; c < getColumnCount(); ++c) {
				out.append(getCell(c, r));
				if (c < getColumnCount() - 1) {
					out.append(" ");
				}
			}
			out.append("\"");
			if (r < getRowCount() - 1) {
				out.append(" ");
			}
		}
		return out;
	}

}
