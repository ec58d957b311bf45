/*
 * Base for the table column-width strategies: it holds the table's formatter and gives subclasses
 * its main formatter and matrix, while each subclass implements computeColumnWidths.
 */
package com.dallator.xml.core.view.css.table;

import com.dallator.xml.core.view.css.TableFormatter;

import java.util.ArrayList;

public abstract class ColumnWidthComputer {

    protected TableSuperFormatter formatter;

    public ColumnWidthComputer(TableSuperFormatter formatter) {
        this.formatter = formatter;
    }

    public abstract int computeColumnWidths(int w, ArrayList rows, boolean recompute);

    protected TableFormatter getMainFormatter() {
        return formatter.getMainFormatter();
    }

    protected TableMatrix getMatrix() {
       return formatter.getMatrix();
    }

}
