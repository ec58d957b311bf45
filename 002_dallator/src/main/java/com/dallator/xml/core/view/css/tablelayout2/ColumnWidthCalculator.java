/*
 * Base for column width strategies: it holds the table layout they work on and declares
 * distribute, which sets column widths within an assigned width and returns a width.
 */
package com.dallator.xml.core.view.css.tablelayout2;

import com.dallator.xml.core.view.css.tablelayout.TableLayout;

import java.util.ArrayList;

public abstract class ColumnWidthCalculator {

	protected TableLayout context;

	public ColumnWidthCalculator(TableLayout context) {
		this.context = context;
	}

	public abstract int distribute(int assignedWidth, ArrayList columns, boolean layoutMode);

	protected final TableLayout getContext() {
		return context;
	}

	protected ColumnGrid getGrid() {
		return this.context.getGrid();
	}

}
