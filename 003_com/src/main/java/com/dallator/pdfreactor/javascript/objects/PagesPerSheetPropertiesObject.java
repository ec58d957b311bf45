/*
 * Holds the layout for placing several pages on one sheet: column and row counts, sheet size,
 * margin and spacing as strings, and a direction stored as a PagesPerSheetDirection constant name.
 * Values come from constructor arguments, a script object or setters. The direction can also be
 * read and written as an integer code from 0 to 7. getDirectionAsInt and setDirectionFromInt use
 * the same table, so each of those codes survives a round trip.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration.PagesPerSheetDirection;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public class PagesPerSheetPropertiesObject extends AbstractJavaScriptObject {

	private static final String COLS_KEY = "cols";

	private static final String ROWS_KEY = "rows";

	private static final String SHEET_SIZE_KEY = "sheetSize";

	private static final String SHEET_MARGIN_KEY = "sheetMargin";

	private static final String SPACING_KEY = "spacing";

	private static final String DIRECTION_KEY = "direction";

	/**
	 * Zero until set, and still zero when the script value cannot be parsed.
	 */
	private int cols = 0;

	private int rows = 0;

	private String sheetSize = null;

	private String sheetMargin = null;

	private String spacing = null;

	/**
	 * Holds a constant name; setDirection accepts any string, while setDirectionFromInt only ever
	 * writes a known name.
	 */
	private String direction = null;

	public PagesPerSheetPropertiesObject() {
		super();
	}

	/**
	 * The direction arrives as an integer code and goes through setDirectionFromInt, so an
	 * out-of-range code becomes RIGHT_DOWN.
	 */
	public PagesPerSheetPropertiesObject(int cols, int rows, String sheetSize, String sheetMargin, String spacing, int direction) {
		super();
		setCols(cols);
		setRows(rows);
		setSheetSize(sheetSize);
		setSheetMargin(sheetMargin);
		setSpacing(spacing);
		setDirectionFromInt(direction);
	}

	public PagesPerSheetPropertiesObject(NativeObject pagesPerSheetPropertiesObject) {
		super();
		if (pagesPerSheetPropertiesObject.containsKey(COLS_KEY)) {
			try {
				// Parsed as a float and then cast, so 2.7 becomes 2 and 3 stays 3; Java clamps
				// out-of-range floats to the int limits. Unparseable text is ignored, and cols
				// keeps its current value.
				setCols((int)Float.parseFloat(pagesPerSheetPropertiesObject.get(COLS_KEY).toString()));
			} catch (NumberFormatException ex) {}
		}
		if (pagesPerSheetPropertiesObject.containsKey(ROWS_KEY)) {
			try {
				setRows((int)Float.parseFloat(pagesPerSheetPropertiesObject.get(ROWS_KEY).toString()));
			} catch (NumberFormatException ex) {}
		}
		if (pagesPerSheetPropertiesObject.containsKey(SHEET_SIZE_KEY)) {
			setSheetSize(pagesPerSheetPropertiesObject.get(SHEET_SIZE_KEY).toString());
		}
		if (pagesPerSheetPropertiesObject.containsKey(SHEET_MARGIN_KEY)) {
			setSheetMargin(pagesPerSheetPropertiesObject.get(SHEET_MARGIN_KEY).toString());
		}
		if (pagesPerSheetPropertiesObject.containsKey(SPACING_KEY)) {
			setSpacing(pagesPerSheetPropertiesObject.get(SPACING_KEY).toString());
		}
		if (pagesPerSheetPropertiesObject.containsKey(DIRECTION_KEY)) {
			// Not checked against the enum here; an unknown name is kept as is and only maps to 0
			// in getDirectionAsInt.
			setDirection(pagesPerSheetPropertiesObject.get(DIRECTION_KEY).toString());
		}
	}

	public int getCols() {
		return cols;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public String getSheetSize() {
		return sheetSize;
	}

	public void setSheetSize(String sheetSize) {
		this.sheetSize = sheetSize;
	}

	public String getSheetMargin() {
		return sheetMargin;
	}

	public void setSheetMargin(String sheetMargin) {
		this.sheetMargin = sheetMargin;
	}

	public String getSpacing() {
		return spacing;
	}

	public void setSpacing(String spacing) {
		this.spacing = spacing;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	@HideFromJs
	public int getDirectionAsInt() {
		// Compares the stored name with each constant in turn, so LEFT_UP gives 3. A null or
		// unknown name falls through to 0, the same code as RIGHT_DOWN.
		if (PagesPerSheetDirection.DOWN_LEFT.name().equals(getDirection())) {
			return 5;
		} else if (PagesPerSheetDirection.DOWN_RIGHT.name().equals(getDirection())) {
			return 4;
		} else if (PagesPerSheetDirection.LEFT_DOWN.name().equals(getDirection())) {
			return 1;
		} else if (PagesPerSheetDirection.LEFT_UP.name().equals(getDirection())) {
			return 3;
		} else if (PagesPerSheetDirection.RIGHT_DOWN.name().equals(getDirection())) {
			return 0;
		} else if (PagesPerSheetDirection.RIGHT_UP.name().equals(getDirection())) {
			return 2;
		} else if (PagesPerSheetDirection.UP_LEFT.name().equals(getDirection())) {
			return 7;
		} else if (PagesPerSheetDirection.UP_RIGHT.name().equals(getDirection())) {
			return 6;
		}
		return 0;
	}

	@HideFromJs
	public void setDirectionFromInt(int direction) {
		switch (direction) {
			case 0:
				this.direction = PagesPerSheetDirection.RIGHT_DOWN.name();
				break;
			case 1:
				this.direction = PagesPerSheetDirection.LEFT_DOWN.name();
				break;
			case 2:
				this.direction = PagesPerSheetDirection.RIGHT_UP.name();
				break;
			case 3:
				this.direction = PagesPerSheetDirection.LEFT_UP.name();
				break;
			case 4:
				this.direction = PagesPerSheetDirection.DOWN_RIGHT.name();
				break;
			case 5:
				this.direction = PagesPerSheetDirection.DOWN_LEFT.name();
				break;
			case 6:
				this.direction = PagesPerSheetDirection.UP_RIGHT.name();
				break;
			case 7:
				this.direction = PagesPerSheetDirection.UP_LEFT.name();
				break;
			// Codes outside 0 to 7 fall back to RIGHT_DOWN, the name that code 0 and the 0 default
			// of getDirectionAsInt also stand for.
			default:
				this.direction = PagesPerSheetDirection.RIGHT_DOWN.name();
				break;
		}
	}

}
