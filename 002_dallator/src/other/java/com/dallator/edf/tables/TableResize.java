/*
 * Sets width and height on table nodes, either as CSS style properties or as attributes. Callers
 * pick targets through the select methods, which store final targets, or through setTargets.
 * setTargets stores raw nodes plus a mode, and doEdit expands them to tables, rows or column
 * cells. doEdit fills in missing units from the kit's table config, or PIXEL_UNIT without one, and
 * then writes both dimensions on every target. Writing a dimension removes its other form, and a
 * value that is not positive clears both forms. Widths are never written in row mode.
 */
package com.dallator.edf.tables;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

class TableResize extends EditOperation {

    private static final short PIXEL_UNIT = 5;

    private static final String WIDTH = "width";

    private static final String HEIGHT = "height";

    private TableToolkit toolkit;

    /**
     * Holds the current targets. The select methods and setTargets replace its contents in place,
     * and getTargetNodes returns this same list.
     */
    private ArrayList targetNodes = new ArrayList<Node>();

    /**
     * One of the mode codes commented in the constructor and in expandTargets: whole table, rows,
     * columns or cells.
     */
    private short selectionMode;

    private float widthValue;

    /**
     * -1 means unset; resolveUnit replaces any code below 2.
     */
    private short widthUnit = -1;

    private float heightValue;

    private short heightUnit = -1;

    private boolean useCss;

    /**
     * True while the list holds raw nodes that still have to be expanded for the mode; the select
     * methods clear it because they store final targets.
     */
    private boolean expandPending;

    public TableResize(final XMLEditorKit kit) {
        super(kit, "Table Resize");

        // The toolkit is read from the kit once, so a kit must be present at construction.
        toolkit = getEditorKit().getTableToolkit();
        widthValue = 0F;
        heightValue = 0F;
        widthUnit = -1;
        heightUnit = -1;
        useCss = true;
        selectionMode = 214; // whole table
        expandPending = true;
    }

    @Override
    public void doEdit() {
        if(targetNodes != null &&
           !targetNodes.isEmpty() &&
           expandPending) {
            // Raw targets from setTargets are expanded to the nodes the mode describes before any
            // size is written.
            expandTargets();
        }

        if(targetNodes != null &&
           !targetNodes.isEmpty()) {
            // Units are resolved once per run and written back into the fields, so the unit
            // getters report the resolved unit afterwards.
            resolveUnit(WIDTH);
            resolveUnit(HEIGHT);

            final Iterator it = targetNodes.iterator();

            while(it.hasNext()) {
                final Node next = (Node)it.next();

                applyDimension(next, WIDTH);
                applyDimension(next, HEIGHT);
            }
        }
    }

    private void resolveUnit(final String dimension) {
        short unit;

        if(WIDTH.equals(dimension)) {
            unit = widthUnit;
        } else {
            unit = heightUnit;
        }

        // Codes below 2, including the initial -1, count as unset.
        if(unit < 2) {
            if(getEditorKit().getTableConfig() != null) {
                unit = getEditorKit().getTableConfig().defaultUnit();
            } else {
                unit = PIXEL_UNIT;
            }
        }

        if(WIDTH.equals(dimension)) {
            widthUnit = unit;
        } else {
            heightUnit = unit;
        }
    }

    private void applyDimension(final Node target,
                                final String dimension) {
        // get the current resolution, for cases where
        // attributes are used...
        final int resolution =
            getEditorKit().getComponent().getViewRoot().getCssPixelResolution();
        float value;
        short unit;

        if(WIDTH.equals(dimension)) {
            if(selectionMode == 218) { // row selection
                return; // don't set any widths
            }

            // A unit of code 2 is kept even in attribute mode; any other unit is converted to
            // pixels at the view's resolution for the attribute.
            if(useCss ||
               widthUnit == 2) {
                value = widthValue;
                unit = widthUnit;
            } else { // convert to pixels...
                unit = PIXEL_UNIT;
                value = CSSUnitConversion.convertUnit(widthValue,
                                                      widthUnit,
                                                      unit,
                                                      resolution);
            }
        } else { // height
            if(useCss ||
               heightUnit == 2) {
                value = heightValue;
                unit = heightUnit;
            } else {
                unit = PIXEL_UNIT;
                value = CSSUnitConversion.convertUnit(heightValue,
                                                      heightUnit,
                                                      unit,
                                                      resolution);
            }
        }

        // A value of zero or less removes the dimension instead. In CSS mode or with unit 2 the
        // float is written with its unit suffix, so 50 is written as 50.0 plus the suffix;
        // otherwise the pixel value is rounded and written bare, so 119.6 becomes 120.
        if(value > 0F) {
            String valueString = "";

            if(useCss || unit == 2) {
                valueString += value;
            } else {
                valueString += Math.round(value);
            }

            if(useCss || unit == 2) {
                valueString += CssUtil.unitSuffix(unit);
            }

            writeDimension(target, dimension, valueString);
        } else {
            clearDimension(target, dimension);
        }
    }

    private void writeDimension(final Node target,
                                final String dimension,
                                final String valueString) {
        // Style and attribute are kept apart: writing one form removes the other for the same
        // dimension.
        if(useCss) {
            DomUtil.setStyle(target,
                             dimension,
                             valueString,
                             null); // unit is part of the value here...

            DomUtil.removeAttribute(target, dimension);
        } else {
            DomUtil.setAttribute(target,
                                 dimension,
                                 valueString,
                                 true);

            DomUtil.clearStyle(target, dimension, true);
        }
    }

    private void clearDimension(final Node target,
                                final String dimension) {
        DomUtil.clearStyle(target, dimension, true);
        DomUtil.removeAttribute(target, dimension);
    }

    /**
     * Builds a new list from the current targets according to the mode and swaps it in; cell mode
     * keeps the list as it is. In whole-table mode each node is mapped to its table, and
     * duplicates and nodes without a table are dropped.
     */
    private void expandTargets() {
        final ArrayList newTargets = new ArrayList();

        if(targetNodes != null &&
           !targetNodes.isEmpty()) {
            switch(selectionMode) {
            case 220: // columns
                final Iterator it = targetNodes.iterator();

                while(it.hasNext()) {
                    final Node cell = (Node)it.next();

                    if(!newTargets.contains(cell)) {
                        final List column =
                            toolkit.getColumnForCell(cell);

                        if(column != null &&
                           !column.isEmpty()) {
                            final Iterator colIt = column.iterator();

                            while(colIt.hasNext()) {
                                final Node columnCell = (Node)colIt.next();

                                if(!newTargets.contains(cell)) {
                                    newTargets.add(columnCell);
                                }
                            }
                        }
                    }
                }

                targetNodes.clear();
                targetNodes.addAll(newTargets);
                break;
            case 222: // cells
                // do nothing. we are done.
                break;
            case 218: // rows
                // In row mode each cell is replaced by its row; cells without a row are dropped.
                final Iterator rowIt = targetNodes.iterator();

                while(rowIt.hasNext()) {
                    final Node cell = (Node)rowIt.next();
                    final Node row = toolkit.getRowForCell(cell);

                    if(row != null &&
                       !targetNodes.contains(row)) {
                        newTargets.add(row);
                    }
                }

                targetNodes.clear();
                targetNodes.addAll(newTargets);
                break;
            default: // whole tables
                final Iterator tableIt = targetNodes.iterator();

                while(tableIt.hasNext()) {
                    final Node tableCell = (Node)tableIt.next();
                    final Node table = toolkit.getTableForCell(tableCell);

                    if(table != null &&
                       !newTargets.contains(table)) {
                        newTargets.add(table);
                    }
                }

                targetNodes.clear();
                targetNodes.addAll(newTargets);
            }
        }
    }

    public void selectTable(final Node table) {
        Node target = table;

        // Accepts a cell, row, group or table and climbs to the table, taking the parent in the
        // case of a group. If the result is not a table, the selection stays as it was.
        if(toolkit.isTableCell(table)) {
            target = toolkit.getTableForCell(table);
        } else if(toolkit.isTableRow(table)) {
            target = toolkit.getTableForRow(table);
        } else if(toolkit.isTableGroup(table)) {
            target = table.getParentNode();
        }

        if(target != null &&
           toolkit.isTable(target)) {
            selectionMode = 214;
            selectSingle(target);
        } // otherwise, do nothing
    }

    public void selectCell(final Node cell) {
        if(toolkit.isTableCell(cell)) {
            selectionMode = 222;
            selectSingle(cell);
        } // otherwise, nothing will happen
    }

    public void selectColumn(final Node cell) {
        if(toolkit.isTableCell(cell)) {
            targetNodes.clear();
            expandPending = false;
            selectionMode = 220;
            targetNodes.addAll(toolkit.getColumnForCell(cell));
        }
    }

    public void selectRowOfCell(final Node cell, final boolean isPercent) {
        if(toolkit.isTableCell(cell)) {
            final Node row = toolkit.getRowForCell(cell);

            selectRow(row, isPercent);
        }
    }

    public void selectRow(final Node row, final boolean isPercent) {
        if(toolkit.isTableRow(row)) {
            targetNodes.clear();
            expandPending = false;

            // With isPercent the row's cells are targeted in cell mode, so widths can be set on
            // them; otherwise the row itself is targeted in row mode, where applyDimension skips
            // widths.
            if(isPercent) {
                selectionMode = 222;
                targetNodes.addAll(toolkit.getCellsOfRow(row));
            } else {
                selectionMode = 218;
                selectSingle(row);
            }
        }
    }

    private void selectSingle(final Node node) {
        targetNodes.clear();
        expandPending = false;
        targetNodes.add(node);
    }

    /**
     * A null list is ignored. Otherwise the nodes are copied into the existing list and marked for
     * expansion at the next doEdit.
     */
    public void setTargets(final ArrayList targetNodes,
                           final short selectionMode) {
        if(targetNodes != null) {
            this.targetNodes.clear();
            this.selectionMode = selectionMode;
            expandPending = true;
            this.targetNodes.addAll(targetNodes);
        } // otherwise, do nothing
    }

    public void setWidth(final float width,
                         final short unit) {
        widthValue = width;
        widthUnit = unit;
    }

    public void setWidthInt(final int width,
                            final short unit) {
        setWidth((float)width, unit);
    }

    public void setHeight(final float height,
                          final short unit) {
        heightValue = height;
        heightUnit = unit;
    }

    public void setHeightInt(final int height,
                             final short unit) {
        setHeight((float)height, unit);
    }

    public void setUseCss(final boolean useCss) {
        this.useCss = useCss;
    }

    public ArrayList getTargetNodes() {
        return targetNodes;
    }

    public boolean isUseCss() {
        return useCss;
    }

    public short getSelectionMode() {
        return selectionMode;
    }

    public float getWidthValue() {
        return widthValue;
    }

    public float getHeightValue() {
        return heightValue;
    }

    /**
     * Reports the pixel unit while the stored unit is negative; once doEdit has resolved it, the
     * resolved unit is returned.
     */
    public short getWidthUnit() {
        final short retValue;

        if(widthUnit < 0) {
            retValue = PIXEL_UNIT;
        } else {
            retValue = widthUnit;
        }

        return retValue;
    }

    public short getHeightUnit() {
        final short retValue;

        if(heightUnit < 0) {
            retValue = PIXEL_UNIT;
        } else {
            retValue = heightUnit;
        }
        return retValue;
    }
}
