package com.dallator.edf.tables;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

/**
 * Encapsulates the details of the resize operation applied to a table (element).
 */
class TableResize extends EditOperation {
    /**
     * The default measure unit for table sizes.
     */
    private static final short defaultUnit = CSSPrimitiveValue.CSS_PX;
    /**
     * These names select the dimension internally and are also the attribute and CSS property
     * names written to the nodes.
     */
    private static final String widthName = "width";
    private static final String heightName = "height";

    private TableToolkit tableToolkit;
    /**
     * Nodes to be resized.
     */
    private ArrayList resizedNodes;
    private short elementType;
    /**
     * The new width value.
     */
    private float widthValue;
    /**
     * The unit of the width value.
     */
    private short widthUnit;
    /**
     * The new height value.
     */
    private float heightValue;
    /**
     * The unit of the height value.
     */
    private short heightUnit;
    /**
     * A flag that indicates if the width and height values should be set as CSS style properties or as attributes.
     */
    private boolean valuesAsStyle;
    /**
     * When true, resizedNodes still holds the cells passed to setCells, and they must be mapped to
     * rows, columns or tables by elementType before sizing. The setters that store final nodes
     * clear this flag.
     */
    private boolean needsExpansion;

    public TableResize(XMLEditorKit editor) {
        super(editor, "Table Resize");
        resizedNodes = new ArrayList();
        tableToolkit = getEditorKit().getTableToolkit();
        widthValue = 0;
        heightValue = 0;
        // A unit of -1 means no unit has been given. getWidthUnit and getHeightUnit report
        // defaultUnit for it.
        widthUnit = -1;
        heightUnit = -1;
        valuesAsStyle = true;
        // table element type
        elementType = 208;
        needsExpansion = true;
    }


    /**
     * @see com.dallator.edf.editop.EditOperation#performEditOperation()
     */
    public void performEditOperation() {
        if (resizedNodes != null && !resizedNodes.isEmpty()) {
            // Expand the list of nodes to be resized before applying the dimensions
            if (needsExpansion) {
                expandResizedNodes();
            }
        }
        // The list is checked again because expansion can leave it empty, for example when no cell
        // has a parent row; then nothing is written.
        if (resizedNodes != null && !resizedNodes.isEmpty()) {
            // Default units are resolved once, before the loop, so every node gets the same unit.
            applyDefaultUnit(widthName);
            applyDefaultUnit(heightName);
            for (Iterator it = resizedNodes.iterator(); it.hasNext();) {
                Node node = (Node) it.next();
                applySize(node, widthName);
                applySize(node, heightName);
            }
        }
    }

    /**
     * Sets width or height measure unit to the default unit if one hasn't been specified yet.
     *
     * @param dimensionName the name of the dimension (width or height).
     */
    private void applyDefaultUnit(String dimensionName) {
        short unit;
        if (widthName.equals(dimensionName)) {
            unit = widthUnit;
        }
        else {
            unit = heightUnit;
        }

        // In CSSPrimitiveValue the codes below CSS_PERCENTAGE are CSS_UNKNOWN and CSS_NUMBER, and
        // -1 means no unit was set. All of these fall back to a default unit.
        if (unit < CSSPrimitiveValue.CSS_PERCENTAGE) {
            // Use the default unit from the table config if we have one
            if (getEditorKit().getTableConfig() != null) {
                // The table config's default width unit is used for both width and height.
                unit = getEditorKit().getTableConfig().getDefaultWidthUnit();
            }
            else {
                unit = defaultUnit;
            }
        }
        if (widthName.equals(dimensionName)) {
            widthUnit = unit;
        }
        else {
            heightUnit = unit;
        }
    }

    private void applySize(Node node, String dimensionName) {

        // first check if we have to convert the unit before setting the value
        float pixelResolution = getEditorKit().getComponent().getViewRoot().getCssPixelResolution();
        float value;
        short unit;
        if (widthName.equals(dimensionName)) {
            if (elementType == 212) {
                // Rows have no width attribute
                return;
            }
            else if (valuesAsStyle || widthUnit == CSSPrimitiveValue.CSS_PERCENTAGE) {
                value = widthValue;
                unit = widthUnit;
            }
            else {
                unit = CSSPrimitiveValue.CSS_PX;
                value = CSSUnitConversion.convertUnit(widthValue, widthUnit, unit, pixelResolution);
            }
        }
        else {
            if (valuesAsStyle || heightUnit == CSSPrimitiveValue.CSS_PERCENTAGE) {
                value = heightValue;
                unit = heightUnit;
            }
            else {
                unit = CSSPrimitiveValue.CSS_PX;
                value = CSSUnitConversion.convertUnit(heightValue, heightUnit, unit, pixelResolution);
            }
        }

        // A size of zero or less removes the size.
        if (value > 0) {
            String sizeValue = "";

            // Attribute values other than percentages are written as integers.
            if (!valuesAsStyle && unit != CSSPrimitiveValue.CSS_PERCENTAGE) {
                // Math.round gives an int, so 120.6 is written as "121", while a style value of
                // 120.5 stays "120.5".
                sizeValue += Math.round(value);
            }
            else {
                sizeValue += value;
            }
            // Pixel attributes get a bare number with no unit suffix.
            if (valuesAsStyle || unit == CSSPrimitiveValue.CSS_PERCENTAGE) {
                sizeValue += CSSToolkit.getUnitString(unit);
            }

            setDimension(node, dimensionName, sizeValue);
        }
        else {
            // Size removal
            removeDimension(node, dimensionName);
        }
    }

    private void setDimension(Node node, String dimensionName, String sizeValue) {
        // Only one form is kept on a node. Writing the style removes the attribute and writing the
        // attribute removes the style, so the two can never disagree.
        if (valuesAsStyle) {
            DOMToolkit.setCSSInlineProperty(node, dimensionName, sizeValue, null);
            DOMToolkit.removeAttribute(node, dimensionName, true);
        }
        else {
            DOMToolkit.setAttribute(node, dimensionName, sizeValue, true);
            DOMToolkit.removeCSSInlineProperty(node, dimensionName);
        }
    }

    private void removeDimension(Node node, String dimensionName) {
        DOMToolkit.removeAttribute(node, dimensionName, true);
        DOMToolkit.removeCSSInlineProperty(node, dimensionName);
    }

    /**
     * Updates the list of nodes to be resized so it contains the nodes of the current element type.
     */
    private void expandResizedNodes() {
        // Expanded nodes are collected in a separate list. The resizedNodes list is then cleared
        // and refilled in place, so the list returned by getResizedNodes stays the same object.
        ArrayList newResizedNodes = new ArrayList();
        if (resizedNodes != null && !resizedNodes.isEmpty()) {
            switch (elementType) {
                case 212:
                    // Replace the cells in the resized node list with their parent rows
                    for (Iterator cells = resizedNodes.iterator(); cells.hasNext();) {
                        Node cell = (Node) cells.next();
                        Node row = tableToolkit.getRowForCell(cell);
                        if (row != null) {
                            if (!resizedNodes.contains(row)) {
                                newResizedNodes.add(row);
                            }
                        }
                    }
                    resizedNodes.clear();
                    resizedNodes.addAll(newResizedNodes);
                    break;
                case 214:
                    // Replace the cells in the resized node list with all cells of their columns
                    for (Iterator cells = resizedNodes.iterator(); cells.hasNext();) {
                        Node cell = (Node) cells.next();
                        // A cell already added through an earlier column is skipped, so that
                        // column is not fetched again.
                        if (!newResizedNodes.contains(cell)) {
                            List cellsInColumn = tableToolkit.getColumnForCell(cell);
                            if (cellsInColumn != null && !cellsInColumn.isEmpty()) {
                                for (Iterator cells2 = cellsInColumn.iterator(); cells2.hasNext();) {
                                    Node cell2 = (Node) cells2.next();
                                    if (!newResizedNodes.contains(cell2)) {
                                        newResizedNodes.add(cell2);
                                    }
                                }
                            }
                        }
                    }
                    resizedNodes.clear();
                    resizedNodes.addAll(newResizedNodes);
                    break;
                case 216:
                    // Nothing to do here since the resized node list already contains cells
                    break;
                // Any other type, including 208, maps each node to its table. Several cells of one
                // table add that table only once.
                default:
                    // Replace all cells in the resized node list with their parent node of the type table
                    for (Iterator cellsAndRows = resizedNodes.iterator(); cellsAndRows.hasNext();) {
                        Node cell = (Node) cellsAndRows.next();
                        Node table = tableToolkit.getTableForCell(cell);
                        if (table != null && !newResizedNodes.contains(table)) {
                            newResizedNodes.add(table);
                        }
                    }
                    resizedNodes.clear();
                    resizedNodes.addAll(newResizedNodes);
                    break;
            }
        }
    }

    /**
     * Sets the table of the given node as the only node to be resized.
     *
     * @param tableNode the table node (assumed to be of the type 'table' or contained in a table.).
     */
    public void setTable(Node tableNode) {
        // Cells, rows and row groups are walked up to their table. For a row group, its direct
        // parent is taken. If the result is not a table, the node list and type stay unchanged.
        if (tableToolkit.isTableCell(tableNode)) {
            tableNode = tableToolkit.getTableForCell(tableNode);
        }
        else if (tableToolkit.isTableRow(tableNode)) {
            tableNode = tableToolkit.getTableForRow(tableNode);
        }
        else if (tableToolkit.isTableGroup(tableNode)) {
            tableNode = tableNode.getParentNode();
        }
        if (tableNode != null && tableToolkit.isTable(tableNode)) {
            elementType = 208;
            setSingleNode(tableNode);
        }
    }

    /**
     * Sets the given cell node as the only node to be resized.
     *
     * @param cellNode the cell node (assumed to be of the type 'cell').
     */
    public void setCell(Node cellNode) {
        if (tableToolkit.isTableCell(cellNode)) {
            elementType = 216;
            setSingleNode(cellNode);
        }
    }

    /**
     * Sets all cells of the column that contains the given cell node as the nodes to be resized.
     *
     * @param cellNode the cell node (assumed to be of the type 'cell').
     */
    public void setColumns(Node cellNode) {
        if (tableToolkit.isTableCell(cellNode)) {
            resizedNodes.clear();
            needsExpansion = false;
            elementType = 214;
            List cells = tableToolkit.getColumnForCell(cellNode);
            resizedNodes.addAll(cells);
        }
    }

    /**
     * Sets the row that contains given cell node as the node to be resized.
     *
     * @param cellNode     the cell node (assumed to be of the type 'cell').
     * @param resizeByCell defines whether the resize will apply to each cell in the row or the row itself.
     */
    public void setRowByCell(Node cellNode, boolean resizeByCell) {
        if (tableToolkit.isTableCell(cellNode)) {
            Node row = tableToolkit.getRowForCell(cellNode);
            setRow(row, resizeByCell);
        }
    }

    /**
     * Sets the given row node as the node to be resized.
     *
     * @param rowNode      the row node (assumed to be of the type 'row').
     * @param resizeByCell defines whether the resize will apply to each cell in the row or the row itself.
     */
    public void setRow(Node rowNode, boolean resizeByCell) {
        if (tableToolkit.isTableRow(rowNode)) {
            resizedNodes.clear();
            needsExpansion = false;
            // Per-cell resizing uses type 216, so widths are applied. The row itself (212) only
            // receives a height in applySize.
            if (resizeByCell) {
                elementType = 216;
                List cells = tableToolkit.getCellsOfRow(rowNode);
                resizedNodes.addAll(cells);
            }
            else {
                elementType = 212;
                setSingleNode(rowNode);
            }
        }
    }

    /**
     * Adds the given node as the only node in the list to be resized.
     *
     * @param node the node.
     */
    private void setSingleNode(Node node) {
        resizedNodes.clear();
        needsExpansion = false;
        resizedNodes.add(node);
    }

    /**
     * Replaces the nodes to be resized with the given list of cells.
     *
     * @param cellsToResize the list of cells.
     * @param type          the type of the elements which is to be resized within the table.
     */
    public void setCells(ArrayList cellsToResize, short type) {
        // A null list is ignored. The given cells are copied into resizedNodes, and type decides
        // how they are expanded when the operation runs.
        if (cellsToResize != null) {
            resizedNodes.clear();
            elementType = type;
            needsExpansion = true;
            resizedNodes.addAll(cellsToResize);
        }
    }

    public void setWidth(float width, short unit) {
        widthValue = width;
        widthUnit = unit;
    }

    public void setWidth(int width, short unit) {
        setWidth((float) width, unit);
    }

    public void setHeight(float height, short unit) {
        heightValue = height;
        heightUnit = unit;
    }

    public void setHeight(int height, short unit) {
        setHeight((float) height, unit);
    }

    public void setValuesAsStyleEnabled(boolean valuesAsStyle) {
        this.valuesAsStyle = valuesAsStyle;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getResizedNodes() {
        return resizedNodes;
    }

    public boolean isValuesAsStyleEnabled() {
        return valuesAsStyle;
    }

    public short getElementType() {
        return elementType;
    }

    public float getWidthValue() {
        return widthValue;
    }

    public float getHeightValue() {
        return heightValue;
    }

    /**
     * An unset unit reads as defaultUnit here, although performEditOperation may store the table
     * config's unit instead.
     */
    public short getWidthUnit() {
        return widthUnit < 0 ? defaultUnit : widthUnit;
    }

    public short getHeightUnit() {
        return heightUnit < 0 ? defaultUnit : heightUnit;
    }

}
