package com.dallator.edf.tables;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Converts the width and height specifications of tables, their rows and
 * cells either to percentages or to fixed dimensions.
 */
public class TableDimensionConverter extends EditOperation {

    private XMLEditorKit editorKit40;

    private TableToolkit toolkit;

    private List tables;

    private boolean usePercent = true;

    private boolean usePixels = true;

    private TableWidthResolver tableWidth = null;

    private ColumnWidthResolver columnWidths = null;

    private TableHeightResolver tableHeight = null;

    private RowHeightResolver rowHeights = null;

    private HashMap tableInfos = new HashMap();

    /**
     * @param xmlEditorKit
     *                the editor kit the operation works on
     */
    public TableDimensionConverter(XMLEditorKit xmlEditorKit) {
        super(xmlEditorKit, "Table Dimension Conversion");
        this.tableWidth = new TableWidthResolver();
        this.columnWidths = new ColumnWidthResolver();
        this.tableHeight = new TableHeightResolver();
        this.rowHeights = new RowHeightResolver();
    }

    /**
     * Sets the tables.
     * 
     * @param tables
     *                table nodes
     */
    public void setTables(List tables) {
        this.tables = tables;
    }

    /**
     * Returns the list of tables.
     * 
     * @return a list of nodes
     */
    public List getTables() {
        return this.tables;
    }

    /**
     * Sets which dimension units are applied.
     * 
     * @param usePercent
     *                <code>true</code> -> percentage, <code>false</code> ->
     *                fixed widths
     */
    public void setUsePercent(boolean usePercent) {
        this.usePercent = usePercent;
    }

    /**
     * Controls whether dimensions are written to the style, with a pixel unit
     * for fixed dimensions, or as plain attributes.
     * 
     * @param usePixels
     *                <code>true</code> -> style with pixels,
     *                <code>false</code> -> attributes
     */
    public void setUsePixels(boolean usePixels) {
        this.usePixels = usePixels;
    }

    /**
     * Collects all top-level tables in the given range adding them to the
     * internal list of tables replacing any previously set content.
     * 
     * @param blockRange
     *                the selected range
     */
    public void collectTablesInBlock(BlockRange blockRange) {
        // Replaces any previously collected tables.
        List list = new ArrayList();
        getTableToolkit3().collectTables(blockRange, list);
        this.setTables(list);
    }

    /**
     * Collects all tables in the given range adding them to the internal list
     * of tables replacing any previously set content.
     * 
     * @param range
     *                the selected range
     */
    public void collectTablesInElement(CaretRange range) {
        List list = new ArrayList();
        getTableToolkit3().collectTables(range, list);
        this.setTables(list);
    }

    /**
     * Collects all tables in the given range adding them to the internal list
     * of tables replacing any previously set content.
     * 
     * @param elements
     *                the selected elements
     */
    public void collectTablesInElements(CaretRange[] elements) {
        List list = new ArrayList();
        getTableToolkit3().collectTables(elements, list);
        this.setTables(list);
    }

    /**
     * Collects all tables in the given document adding them to the internal
     * list of tables replacing any previously set content.
     * 
     * @param document
     *                the document
     */
    public void collectTablesInDocument(Document document) {
        List list = new ArrayList();
        collectTableNodes(
                list,
                this.getEditorKit().getDocumentRoot(document),
                false,
                this.getTableToolkit3());
        this.setTables(list);
    }

    /**
     * Recursively collects all tables in a node tree. Table parts found
     * outside a table get their non-percent sizes cleared.
     * 
     * @param result
     *                where to add the found tables
     * @param node
     *                the current node
     * @param inTable
     *                <code>true</code> if the current node is already inside
     *                a table.
     * @param toolkit
     *                the table toolkit used to decide whether a node is a table
     */
    private void collectTableNodes(List result, Node node, boolean inTable,
            TableToolkit toolkit) {
        if (node != null) {
            boolean childrenInTable = false;
            boolean inspectForSizes = false;

            // Children of a table, or of a table row or table group inside a
            // table, are inside the table; all other children are not.
            if (toolkit.isTable(node)) {
                result.add(node);
                childrenInTable = true;
            } else if (inTable
                    && (toolkit.isTableRow(node) || toolkit
                            .isTableGroup(node))) {
                childrenInTable = true;
            } else if (inTable && toolkit.isTableCell(node)) {
                childrenInTable = false;
            } else if (!inTable
                    && (toolkit.isTableCell(node)
                            || toolkit.isTableRow(node) || toolkit
                            .isTableGroup(node))) {
                inspectForSizes = true;
            }

            Node child = node.getFirstChild();
            while (child != null) {
                collectTableNodes(result, child, childrenInTable, toolkit);
                child = child.getNextSibling();
            }

            // Runs after the children, so nested parts are cleaned up first.
            if (inspectForSizes) {
                this.clearRedundantSizes(node);
            }
        }
    }

    /**
     * Carries out the operation on the current slection and contents.
     *  
     */
    @Override
    public void doEdit() {
        // Results from earlier runs are dropped, so verifyConversion only sees this run's tables.
        this.clearTableInfos();
        try {
            this.editorKit40 = this.getEditorKit();
            this.toolkit = this.getTableToolkit3();

            // Convert the collected tables if any.
            if (this.tables != null && !this.tables.isEmpty()) {
                int tableCount = this.tables.size();
                for (int index = 0; index < tableCount; index++) {
                    Node tableNode = (Node) this.tables.get(index);
                    this.convertTable(tableNode);
                }
            }
        } finally {
            // The kit and toolkit are only held for the duration of one call.
            this.releaseContext();
        }
    }

    /**
     * Tells whether at least one of the collected tables can be converted.
     * 
     * @return whether the the operation is applicable
     */
    public boolean isApplicable() {
        try {
            this.editorKit40 = this.getEditorKit();
            this.toolkit = this.getTableToolkit3();

            // Check the collected tables if any.
            if (this.tables != null && !this.tables.isEmpty()) {
                int tableCount = this.tables.size();
                for (int index = 0; index < tableCount; index++) {
                    Node tableNode = (Node) this.tables.get(index);
                    if (this.isConvertible(tableNode)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            this.releaseContext();
        }
    }

    /**
     * Converts a single table.
     * 
     * @param tableNode
     *                the table node
     */
    private void convertTable(Node tableNode) {
        // Restricted tables are skipped unless the operation runs silently.
        if (tableNode != null
                && (this.isSilent() || !this.editorKit40.isRestrictedNode(
                        tableNode, false, CssFlagMatcher.RESTRICTED))) {

            VirtualTable table = new VirtualTable(this.toolkit, tableNode);
            // Kept so that verifyConversion can check the same cell grid after the edit; cleared
            // at the start of each doEdit.
            this.tableInfos.put(tableNode, table);

            // When conversion is not needed the existing widths are left untouched; heights and
            // min/max sizes are still cleared.
            if (this.needsWidthConversion(table)) {
                this.convertWidths(table);
            }

            // Passing -1 and no heights removes every height from the table, its rows and cells;
            // heights are never converted, only cleared.
            this.applyHeights(table, -1, null, null);

            // Runs after the widths are written, so non-percent min and max limits cannot
            // contradict the new sizes.
            this.clearMinMaxSizes(table);
        }
    }

    /**
     * Returns whether the input table is applicable for conversion.
     * 
     * @param tableNode
     *                the table node
     * @return <code>true</code> if the node can be converted
     */
    private boolean isConvertible(Node tableNode) {
        return tableNode != null
                && (this.isSilent() || !this.editorKit40.isRestrictedNode(
                        tableNode, false, CssFlagMatcher.RESTRICTED));
    }

    /**
     * Returns whether the given table should be converted.
     * 
     * @param table
     *                the virtual table
     * @return <code>true</code> if conversion is deemed to be necessary
     */
    private boolean needsWidthConversion(VirtualTable table) {
        this.tableWidth.loadTable(table);
        this.columnWidths.loadTable(table);

        // Percent mode needs some fixed width to derive proportions from. Fixed mode skips tables
        // whose columns all already have a fixed width.
        if (this.usePercent) {
            if (this.hasNoWidth()) {
                return false;
            }
        } else {
            if (this.allColumnWidthsKnown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the column width specifications in a virtual table
     * 
     * @param table
     *                the virtual table
     */
    private void convertWidths(VirtualTable table) {
        // Load the effective table width
        this.tableWidth.resolve();
        float tablePx = this.tableWidth.getResolvedPx();
        float tablePercent = this.tableWidth.getResolvedPercent();

        // Create result widths Px & percent
        this.columnWidths.computeWidths(tablePx, tablePercent);
        if (this.usePercent) {
            this.applyWidths(table, tablePercent, this.columnWidths
                    .getAdjustedWidths(), "%");
        } else {
            float[] resultWidths = this.columnWidths.getResultWidths();
            String unit = "";
            if (this.usePixels) {
                unit = "px";
            }
            this.applyWidths(table, tablePx, resultWidths, unit);
        }
    }

    /**
     * Returns whether all columns widths are fixed. If a table has all columns
     * specified with constant dimesions then no further processing is
     * necessary.
     * 
     * @return <code>true</code> if all column widths are fixed.
     */
    private boolean allColumnWidthsKnown() {
        float[] fixedCells = this.columnWidths.getFixedWidths();
        if (fixedCells != null) {
            for (int col = 0; col < fixedCells.length; col++) {
                // A zero entry means no cell in that column has a fixed width.
                if (fixedCells[col] == 0) {
                    return false;
                }
            }
            return true;
        } 

        return false;
    }

    /**
     * Returns whether neither the table nor its columns have a fixed width of
     * at least one.
     * @return <code>true</code> if no witdh could be determined for the table.
     */
    private boolean hasNoWidth() {
        // Width values below one pixel count as no width.
        if (this.tableWidth.getFixedWidth() < 1
                && this.sumValues(this.columnWidths.getFixedWidths()) < 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether neither the table nor its rows have a fixed height of
     * at least one.
     * @return <code>true</code> if no height could be determined for the table.
     */
    private boolean hasNoHeight() {
        if (this.tableHeight.getFixedHeight() < 1
                && this.sumValues(this.rowHeights.getFixedHeights()) < 1) {
            return true;
        }
        return false;
    }


    /**
     * Returns whether the given table should be converted.
     * 
     * @param table
     *                the virtual table
     * @return <code>true</code> if conversion is deemed to be necessary
     */
    private boolean needsHeightConversion(VirtualTable table) {
        this.tableHeight.loadTable(table);
        this.rowHeights.loadTable(table);

        if (this.usePercent) {
            if (this.hasNoHeight()) {
                return false;
            }
        } else {
            if (this.allRowHeightsKnown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the row height specifications in a virtual table
     * 
     * @param table
     *                the virtual table
     */
    private void convertHeights(VirtualTable table) {
        // Load the effective table height
        this.tableHeight.resolve();
        float tablePx = this.tableHeight.getResolvedPx();
        float tablePercent = this.tableHeight.getResolvedPercent();

        // Create result heights Px & percent
        this.rowHeights.computeHeights(tablePx, tablePercent);
        if (this.usePercent) {
            this.applyHeights(table, tablePercent, this.rowHeights
                    .getAdjustedHeights(), "%");
        } else {
            float[] resultHeights = this.rowHeights.getResultHeights();
            String unit = "";
            if (this.usePixels) {
                unit = "px";
            }
            this.applyHeights(table, tablePx, resultHeights, unit);
        }
    }

    /**
     * Returns whether all rows heights are fixed. If a table has all row heights
     * specified with constant dimesions then no further processing is necessary.
     * 
     * @return <code>true</code> if all row heights are fixed.
     */
    private boolean allRowHeightsKnown() {
        float[] rowHeights = this.rowHeights.getFixedHeights();
        if (rowHeights != null) {
            for (int row = 0; row < rowHeights.length; row++) {
                if (rowHeights[row] == 0) {
                    return false;
                }
            }
            return true;
        } 
        return false;
    }

    /**
     * Spreads the given space available showing on top of the given column
     * widths. The array <code>widths</code> is modifed in plce and returned.
     * If a table contains cells with zero length these cells already get all
     * available space. Otherwise all cells get even shares.
     * 
     * @param widths
     *                the column widhts (fixed or percent)
     * @param space
     *                the available space to distribute to all cells
     * @return the widths with the spare distributed evenly across the columns.
     */
    private float[] distributeSpace(float[] widths, float space) {
        // First count the number of columns that have no width.
        int changeables = 0;
        for (int col = 0; col < widths.length; col++) {
            if (widths[col] == 0) {
                changeables++;
            }
        }

        // Evenly distribute the remainder between the cells without widths
        // or between all cells if every cell has a width specified.
        if (changeables > 0) {
            float share = space / changeables;
            for (int col = 0; col < widths.length; col++) {
                if (widths[col] == 0) {
                    widths[col] = share;
                }
            }
        } else {
            float share = space / widths.length;
            for (int col = 0; col < widths.length; col++) {
                widths[col] += share;
            }
        }
        return widths;
    }

    /**
     * Removes the given overflow from the given column widths. The array
     * <code>widths</code> is modifed in plce and returned. Columns wider than
     * the current share are reduced by it until the overflow is used up or no
     * longer changes.
     * 
     * @param widths
     *                the column widhts (fixed or percent)
     * @param slack
     *                amount to remove
     * @return the widths with the overflow distributed evenly across the
     *         columns.
     */
    private float[] shrinkToTotal(float[] widths, float slack) {
        // Per-column cut: an even share of the slack. Example: widths {60, 60} and
        // slack 20 give a limit of 20 / 2 = 10, so both become 50 and the remaining slack
        // drops to 20 - 2 * 10 + 0 = 0, which ends the loop.
        float newLimit = slack / widths.length;

        float slackShare = 0;
        float oldShare = -1;
        float totalSlack = 0f;

        // Stops once no slack remains or once the amount that could not be removed equals that of
        // the previous pass.
        while (slack > 0 && slackShare != oldShare) {
            oldShare = slackShare;
            slackShare = 0;

            // Reduce the widths by the new overhang share if possible
            // or collect the share that could not be removed.
            for (int col = 0; col < widths.length; col++) {
                float width = widths[col];
                // A column too narrow to give up the whole limit is left as it is; the part it
                // could not give is added back to the slack for the next pass.
                if (width <= newLimit) {
                    slackShare = slackShare + newLimit - width;
                } else {
                    widths[col] = width - newLimit;
                }
            }

            // Calculate the new limit and amount of overhang uncompensated.
            slack = slack - widths.length * newLimit + slackShare;
            newLimit = slack / widths.length;
        }
        return widths;
    }

    /**
     * Calculates the sum of a set of dimension values in a float array.
     * 
     * @param values
     *                the float values
     * @return their sum
     */
    private float sumValues(float[] values) {
        float sum = 0;
        for (int index = 0; index < values.length; index++) {
            sum = sum + values[index];
        }
        return sum;
    }

    /**
     * Parses a length. Percentages are returned as the percent number, other
     * lengths in pixels; an empty or missing value gives zero.
     * 
     * @param length
     *                a numeric string - may contain % or unit suffix
     * @return this length as a float
     */
    private float parseLength(String length) {
        float result = 0;
        if (length != null && length.length() > 0) {
            if (this.isPercent(length)) {
                result = this.parsePercent(length);
            } else {
                result = this.parseUnitLength(length);
            }
        }
        return result;
    }

    /**
     * Parses a CSS percentage value string
     * 
     * @param percent
     * @return percent
     */
    private float parsePercent(String percent) {
        // Every "%" is removed before parsing; a value that still does not parse yields 0.
        String value = percent.replaceAll("%", "");
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return 0;
    }

    /**
     * Parses a CSS length with unit and returns it in pixels.
     * 
     * @param length
     *                the string in CSS-format
     * @return the length in pixels
     */
    private float parseUnitLength(String length) {
        short unit = CSSPrimitiveValue.CSS_PX;
        // Only the first matching suffix is used; a value with no known suffix is parsed as a
        // plain pixel number.
        String units[] = { "%", "em", "ex", "px", "cm", "mm", "in", "pt",
                "pc" };
        for (int index = 0; index < units.length; index++) {
            String suffix = units[index];
            if (length.endsWith(suffix)) {
                length = length.substring(0, length.length() - 2);
                unit = CssUtil.unitCode(suffix);
                break;
            }
        }
        try {
            float rawResult = Float.parseFloat(length);
            // Non-pixel units are converted with the view's CSS pixel resolution, so results
            // depend on the current display.
            if (unit != CSSPrimitiveValue.CSS_PX) {
                rawResult = CSSUnitConversion.convertUnit(rawResult, unit,
                        CSSPrimitiveValue.CSS_PX, this.getEditorKit()
                                .getComponent().getViewRoot()
                                .getCssPixelResolution());
            }
            return rawResult;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns whether a sizing attribute value is percent spec or no
     * 
     * @param dimensionValue
     *                the attribute value
     * @return <code>true</code> if the value is percent
     */
    private boolean isPercent(String dimensionValue) {
        // Any "%" anywhere in the value makes it a percentage.
        if (dimensionValue.indexOf("%") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the width spec from a node, checking for a style and
     * attribute.
     * 
     * @param node
     *                the cell,table etc node
     * @return the width attribute if set
     */
    private String getWidthAttribute(Node node) {
        if (node != null) {
            // A style value takes precedence over the attribute of the same name.
            String width = DomUtil.getStyleProperty(node, "width");
            if (width == null) {
                width = DomUtil.getAttribute(node, "width", null, true);
            }
            return width;
        }
        return null;
    }

    /**
     * Retrieves the height spec from a node, checking for a style and
     * attribute.
     * 
     * @param node
     *                the cell,table etc node
     * @return the height attribute if set
     */
    private String getHeightAttribute(Node node) {
        if (node != null) {
            String height = DomUtil.getStyleProperty(node, "height");
            if (height == null) {
                height = DomUtil.getAttribute(node, "height", null, true);
            }
            return height;
        }
        return null;
    }

    /**
     * Writes the table width and the column widths to the table and its cells.
     * 
     * @param table
     * @param tablePx
     * @param resultWidths
     * @param unit
     */
    private void applyWidths(VirtualTable table, float tablePx,
            float[] resultWidths, String unit) {
        Node tableNode = table.getTableNode();
        // A non-positive table size removes both the style and the attribute.
        if (tablePx > 0) {
            if (this.usePixels) {
                DomUtil.setStyleProperty(tableNode, "width", tablePx + unit, null);
                DomUtil.removeAttribute(tableNode, "width", true);
            } else {
                // Attribute values other than percentages are rounded to whole numbers.
                if (unit != CssUtil
                        .unitSuffix(CSSPrimitiveValue.CSS_PERCENTAGE)) {
                    tablePx = Math.round(tablePx);
                }
                DomUtil.setAttribute(tableNode, "width", tablePx + unit, true);
                DomUtil.removeStyleProperty(tableNode, "width");
            }
        } else {
            DomUtil.removeStyleProperty(tableNode, "width");
            DomUtil.removeAttribute(tableNode, "width", true);
        }

        // Apply the column widhts to the cells
        VirtualCell[][] cells = table.getCells();
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                VirtualCell cell = cells[row][col];
                Node node = cell.getNode();
                // A column with no positive result width loses its width, so such cells are sized
                // by the layout.
                if (resultWidths != null && resultWidths[col] > 0) {
                    if (this.usePixels) {
                        DomUtil.setStyleProperty(node, "width", resultWidths[col] + unit,
                                null);
                        DomUtil.removeAttribute(node, "width", true);
                    } else {
                        if (unit != CssUtil
                                .unitSuffix(CSSPrimitiveValue.CSS_PERCENTAGE)) {
                            resultWidths[col] = Math.round(resultWidths[col]);
                        }
                        DomUtil.setAttribute(node, "width", resultWidths[col] + unit,
                                true);
                        DomUtil.removeStyleProperty(node, "width");
                    }
                } else {
                    DomUtil.removeStyleProperty(node, "width");
                    DomUtil.removeAttribute(node, "width", true);
                }
            }
        }
    }

    /**
     * Writes the table height and the row heights to the table, its rows and
     * cells.
     * 
     * @param table
     * @param tablePx
     * @param resultHeights
     * @param unit
     */
    private void applyHeights(VirtualTable table, float tablePx,
            float[] resultHeights, String unit) {
        Node tableNode = table.getTableNode();
        if (tablePx > 0) {
            if (this.usePixels) {
                DomUtil.setStyleProperty(tableNode, "height", tablePx + unit, null);
                DomUtil.removeAttribute(tableNode, "height", true);
            } else {
                DomUtil.setAttribute(tableNode, "height", tablePx + unit, true);
                DomUtil.removeStyleProperty(tableNode, "height");
            }
        } else {
            DomUtil.removeStyleProperty(tableNode, "height");
            DomUtil.removeAttribute(tableNode, "height", true);
        }

        // Apply the row heights to the cells
        List rows = table.getRowNodes();
        VirtualCell[][] cells = table.getCells();
        for (int row = 0; row < cells.length; row++) {
            Node rowNode = (Node) rows.get(row);
            // The row and each of its cells get the same height.
            if (resultHeights != null && resultHeights[row] > 0) {
                if (this.usePixels) {
                    DomUtil.setStyleProperty(rowNode, "height", resultHeights[row] + unit,
                            null);
                    DomUtil.removeAttribute(rowNode, "height", true);
                } else {
                    DomUtil.setAttribute(rowNode, "height", resultHeights[row] + unit,
                            true);
                    DomUtil.removeStyleProperty(rowNode, "height");
                }
            } else {
                DomUtil.removeStyleProperty(rowNode, "height");
                DomUtil.removeAttribute(rowNode, "height", true);
            }

            for (int col = 0; col < cells[row].length; col++) {
                VirtualCell cell = cells[row][col];
                Node node = cell.getNode();
                if (resultHeights != null && resultHeights[row] > 0) {
                    if (this.usePixels) {
                        DomUtil.setStyleProperty(node, "height", resultHeights[row] + unit,
                                null);
                        DomUtil.removeAttribute(node, "height", true);
                    } else {
                        DomUtil.setAttribute(node, "height", resultHeights[row] + unit,
                                true);
                        DomUtil.removeStyleProperty(node, "height");
                    }
                } else {
                    DomUtil.removeStyleProperty(node, "height");
                    DomUtil.removeAttribute(node, "height", true);
                }
            }
        }
    }

    /**
     * Clears the non-percent minimum and maximum sizes of the table, its rows
     * and cells.
     * 
     * @param table
     */
    private void clearMinMaxSizes(VirtualTable table) {
        this.clearMinMaxAttributes(table.getTableNode());

        List rows = table.getRowNodes();
        VirtualCell[][] cells = table.getCells();
        for (int row = 0; row < cells.length; row++) {
            this.clearMinMaxAttributes((Node) rows.get(row));
            for (int col = 0; col < cells[row].length; col++) {
                this.clearMinMaxAttributes(cells[row][col].getNode());
            }
        }
    }

    /**
     * Removes all non-percent sizes of the given node.
     * 
     * @param node
     */
    private void clearRedundantSizes(Node node) {
        // Remove height and width attributes if they are not percent.
        String height = null;

        // Each non-percent size is removed, both in the attributes and in the style; percentages
        // stay.
        height = DomUtil.getAttribute(node, "height", "", true);
        if (height != null && !this.isPercent(height)) {
            DomUtil.removeAttribute(node, "height", true);
        }
        String width = null;

        width = DomUtil.getAttribute(node, "width", "", true);
        if (width != null && !this.isPercent(width)) {
            DomUtil.removeAttribute(node, "width", true);
        }

        // Look for non-percent definitions in style and remove them.
        height = DomUtil.getStyleProperty(node, "height");
        if (height != null && !this.isPercent(height)) {
            DomUtil.removeStyleProperty(node, "height");
        }

        width = DomUtil.getStyleProperty(node, "width");
        if (width != null && !this.isPercent(width)) {
            DomUtil.removeStyleProperty(node, "width");
        }

        this.clearMinMaxAttributes(node);
    }

    /**
     * Removes the non-percent minimum and maximum sizes from the style of the
     * given node.
     * 
     * @param node
     */
    private void clearMinMaxAttributes(Node node) {
        String value;
        value = DomUtil.getStyleProperty(node, "min-height");
        if (value != null && !this.isPercent(value)) {
            DomUtil.removeStyleProperty(node, "min-height");
        }
        value = DomUtil.getStyleProperty(node, "min-width");
        if (value != null && !this.isPercent(value)) {
            DomUtil.removeStyleProperty(node, "min-width");
        }
        value = DomUtil.getStyleProperty(node, "max-height");
        if (value != null && !this.isPercent(value)) {
            DomUtil.removeStyleProperty(node, "max-height");
        }
        value = DomUtil.getStyleProperty(node, "max-width");
        if (value != null && !this.isPercent(value)) {
            DomUtil.removeStyleProperty(node, "max-width");
        }
    }

    /**
     * Tells whether all converted tables carry only sizes that match the
     * current settings. The tables are checked from last to first and the
     * check stops at the first table that does not match.
     * 
     * @return <code>true</code> if all tables match, <code>false</code> if
     *         one does not or an error occurred
     */
    public boolean verifyConversion() {
        boolean result = true;
        try {
            // Stops at the first table that does not match.
            for (int index = this.tables.size() - 1; index >= 0 && result; index--) {
                Node table = (Node) this.tables.get(index);
                result &= this.canConvertBack(table, this.usePercent,
                        this.usePixels);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Tells whether given table uses the given combination of dimension unit
     * and place of the dimensions.
     * 
     * @param tableNode
     *                the table
     * @param percent
     *                <code>true</code> -> percentage, <code>false</code> ->
     *                fixed widths
     * @param pixels
     *                <code>true</code> -> style, <code>false</code> ->
     *                attributes
     * @return whether the table can be converted back to the combination
     */
    private boolean canConvertBack(Node tableNode, boolean percent, boolean pixels) {
        // Only tables converted by the last doEdit can match; any other table gives false.
        VirtualTable table = (VirtualTable) this.tableInfos.get(tableNode);

        if (table != null) {
            if (this.hasConvertibleSizes(tableNode, percent, pixels)) {
                Node lastCell = null;

                // Check the rows and their cells from last to first; cells
                // spanning several columns are checked once.
                boolean result = true;
                boolean rowsOk = true;
                boolean cellsOk = true;
                List rows = table.getRowNodes();
                VirtualCell[][] cells = table.getCells();
                for (int row = cells.length - 1; row >= 0 && cellsOk
                        && rowsOk; row--) {
                    Node rowNode = (Node) rows.get(row);
                    rowsOk &= this.hasConvertibleSizes(rowNode, percent,
                            pixels);
                    for (int col = cells[row].length - 1; col >= 0 && cellsOk; col--) {
                        VirtualCell cell = cells[row][col];
                        Node node = cell.getNode();
                        // A cell spanning several columns appears several times in a row of the
                        // grid; consecutive repeats are checked once.
                        if (node != lastCell) {
                            cellsOk &= this.hasConvertibleSizes(node, percent,
                                    pixels);
                        }
                        lastCell = node;
                    }
                }
                result = rowsOk && cellsOk;
                return result;
            }
        }
        return false;
    }

    /**
     * Returns whether the given node has dimesions that satisfy the given
     * conditions. Any size that is not a percentage, or any size at all when
     * <code>percent</code> is <code>false</code>, causes the method to
     * return <code>false</code>.
     * 
     * @param node
     *                the xhtml node
     * @param percent
     *                <code>true</code> -> percentage, <code>false</code> ->
     *                fixed widths
     * @param pixels
     *                <code>true</code> -> check the style,
     *                <code>false</code> -> check the attributes
     * @return <code>true</code> if the node dimensions satisfy the given
     *         conditions.
     */
    private boolean hasConvertibleSizes(Node node, boolean percent, boolean pixels) {
        boolean result = false;
        if (pixels) {
            String originalWidth = DomUtil.getStyleProperty(node, "width");
            String minWidth = DomUtil.getStyleProperty(node, "min-width");
            String maxWidth = DomUtil.getStyleProperty(node, "max-width");

            String originalHeight = DomUtil.getStyleProperty(node, "height");
            String minHeight = DomUtil.getStyleProperty(node, "min-height");
            String maxHeight = DomUtil.getStyleProperty(node, "max-height");

            // A style size is acceptable only if it is missing or if it is
            // a percentage while percentages are requested.
            result = (originalWidth == null || (percent && this
                    .isPercent(originalWidth)))
                    && (minWidth == null || (percent && this
                            .isPercent(minWidth)))
                    && (maxWidth == null || (percent && this
                            .isPercent(maxWidth)));

            result &= (originalHeight == null || (percent && this
                    .isPercent(originalHeight)))
                    && (minHeight == null || (percent && this
                            .isPercent(minHeight)))
                    && (maxHeight == null || (percent && this
                            .isPercent(maxHeight)));
        } else {
            // Fetch the attributes, these are of interest only.
            Attr attrWidth = DomUtil.getAttributeNode(node, "width", true);
            Attr attrHeight = DomUtil.getAttributeNode(node, "height", true);

            // Only the width and height attributes are checked in attribute mode; min and max
            // sizes live in the style only.
            result = (attrWidth == null || (percent && this
                    .isPercent(attrWidth.getValue())));

            result &= (attrHeight == null || (percent && this
                    .isPercent(attrHeight.getValue())));
        }
        return result;
    }

    @Override
    protected CaretEditObserver createCaretLink() {
        return new CaretSelectionOperation();
    }

    private final void clearTableInfos() {
        this.tableInfos.clear();
    }

    private final void releaseContext() {
        this.editorKit40 = null;
        this.toolkit = null;
    }

    /**
     * Resolves the fixed and percent widths of the columns of a table.
     */
    private class ColumnWidthResolver {

        private VirtualTable table = null;

        private float[] fixedWidths = null;

        private float[] percentWidths = null;

        private float[] resultWidths = null;

        private float[] adjustedWidths = null;

        public ColumnWidthResolver() {

        }

        /**
         * Reads the fixed and percent widths of the columns of the table.
         * 
         * @param table
         *                the virtual table
         */
        public void loadTable(VirtualTable table) {
            this.setTable(table);
            this.fixedWidths = this.readWidths(false);
            this.percentWidths = this.readWidths(true);
        }

        /**
         * Computes the adjusted percent widths, summing up to 100, and the
         * resulting fixed widths of the columns.
         * 
         * @param tablePx
         *                the table width
         * @param tablePercent
         *                the table width in percent
         */
        public void computeWidths(float tablePx, float tablePercent) {
            // Nothing is computed unless the table and both resolved table sizes are non-zero; the
            // result arrays then keep their earlier contents.
            if (this.table != null && tablePx != 0 && tablePercent != 0) {
                if (this.fixedWidths == null || this.percentWidths == null) {
                    this.loadTable(this.table);
                }
                this.resultWidths = (float[]) this.fixedWidths.clone();
                this.adjustedWidths = (float[]) this.percentWidths.clone();
                for (int col = 0; col < this.resultWidths.length; col++) {
                    // Turns each fixed column width into a percentage of the table width, so it
                    // can be compared with the percent widths.
                    this.resultWidths[col] = (this.resultWidths[col]
                            / tablePx * 100);
                    // For each column, the larger of the fixed-derived and the declared percentage
                    // is kept.
                    if (this.resultWidths[col] > this.adjustedWidths[col]) {
                        this.adjustedWidths[col] = this.resultWidths[col];
                    }
                }

                float sum = TableDimensionConverter.this.sumValues(this.adjustedWidths);
                // The adjusted percentages are forced to add up to 100, spread over columns when
                // short, and shrunk when over.
                if (sum < 100) {
                    this.adjustedWidths = TableDimensionConverter.this
                            .distributeSpace(this.adjustedWidths, 100 - sum);
                } else if (sum > 100) {
                    this.adjustedWidths = TableDimensionConverter.this
                            .shrinkToTotal(this.adjustedWidths, sum - 100);
                }
                // Now use the proportions in the percent widths to
                // convert to pixels.
                for (int col = 0; col < this.resultWidths.length; col++) {
                    this.resultWidths[col] = this.adjustedWidths[col]
                            * tablePx / 100;
                }
            }
        }

        /**
         * @param percent
         * @return the largest width of the given kind in each column
         */
        private float[] readWidths(boolean percent) {
            VirtualCell[][] cells = this.table.getCells();
            // The column count comes from the first row, so every row of the grid is expected to
            // be as wide as the first.
            float widths[] = new float[cells[0].length];

            float width = 0f;
            for (int col = 0; col < cells[0].length; col++) {
                for (int row = 0; row < cells.length; row++) {
                    Node node = cells[row][col].getNode();
                    String dimension = TableDimensionConverter.this
                            .getWidthAttribute(node);
                    // Only values of the requested kind count, and the largest per column wins.
                    // Example: cells "100px" and "30%" give fixed 100 and percent 30.
                    if (dimension != null
                            && ((percent && TableDimensionConverter.this
                                    .isPercent(dimension))
                            || (!percent && !TableDimensionConverter.this
                                    .isPercent(dimension)))) {
                        width = Math.max(width,
                                TableDimensionConverter.this
                                        .parseLength(dimension));
                    }
                }
                widths[col] = width;
                // Reset per column, so one column's maximum cannot carry into the next.
                width = 0f;
            }
            return widths;
        }

        /**
         * Sets the table.
         * 
         * @param table
         *                The table to set.
         */
        public void setTable(VirtualTable table) {
            this.table = table;
        }

        public void reset() {

        }

        /**
         * @return fixedWidths
         */
        public float[] getFixedWidths() {
            return this.fixedWidths;
        }

        /**
         * @return percentWidths
         */
        public float[] getPercentWidths() {
            return this.percentWidths;
        }

        /**
         * @return resultWidths
         */
        public float[] getResultWidths() {
            return this.resultWidths;
        }

        /**
         * @return adjustedWidths
         */
        public float[] getAdjustedWidths() {
            return this.adjustedWidths;
        }

    }

    /**
     * Resolves the fixed and percent width of a table.
     */
    private class TableWidthResolver {

        /**
         * Pixel width assumed for a parent whose width is unknown or given in percent.
         */
        private final static float defaultWidth = 850;

        private VirtualTable table = null;

        private float parentWidth = defaultWidth;

        private float fixedWidth = -1;

        private float percentWidth = -1;

        private float resolvedPx = -1;

        private float resolvedPercent = -1;

        public TableWidthResolver() {
        }

        /**
         * @param table
         *                the virtual table
         */
        void loadTable(VirtualTable table) {
            this.setTable(table);
            String width = TableDimensionConverter.this
                    .getWidthAttribute(table.getTableNode());
            if (width == null) {
                this.fixedWidth = 0;
                this.percentWidth = 0;
            } else if (width != null
                    && !TableDimensionConverter.this.isPercent(width)) {
                this.fixedWidth = TableDimensionConverter.this
                        .parseLength(width);
                this.percentWidth = 0;
            } else {
                this.fixedWidth = 0;
                this.percentWidth = TableDimensionConverter.this
                        .parseLength(width);
            }
        }

        private void resolve() {
            if (this.table != null) {
                Node table = this.table.getTableNode();
                // Both fields are -1 only before the first load; loadTable sets the other field
                // to zero when only one of them is present.
                if (this.fixedWidth == -1 && this.percentWidth == -1) {
                    this.loadTable(this.table);
                }
                this.resolvedPx = this.fixedWidth;
                this.resolvedPercent = this.percentWidth;

                // If no width at all try to compute the relative width to the
                // parent container.
                if (this.resolvedPx < 1 && this.resolvedPercent < 1) {
                    this.resolvedPx = this.getParentWidth(table);
                    this.resolvedPercent = this
                            .getPercentOfParent(table, this.resolvedPx);

                } else if (this.resolvedPx > 0 && this.resolvedPercent < 1) {
                    this.resolvedPercent = this
                            .getPercentOfParent(table, this.resolvedPx);

                } else if (this.resolvedPx < 1 && this.resolvedPercent > 0) {
                    // Example: 50% inside a parent with no fixed width gives 850 * 50 / 100 =
                    // 425px.
                    this.resolvedPx = this.getParentWidth(table)
                            * this.resolvedPercent / 100;

                }
            }
        }

        /**
         * Determines the width of the container of the table being considered.
         * 
         * @param node
         * @return px of parent
         */
        private float getParentWidth(Node node) {
            Node containerNode = node.getParentNode();
            String width = TableDimensionConverter.this
                    .getWidthAttribute(containerNode);
            if (width != null
                    && !TableDimensionConverter.this.isPercent(width)) {
                return TableDimensionConverter.this.parseLength(width);
            }
            return this.parentWidth;
        }

        /**
         * @param node
         * @param resolvedPx
         * @return percent
         */
        private float getPercentOfParent(Node node, float resolvedPx) {
            Node containerNode = node.getParentNode();
            String width = TableDimensionConverter.this
                    .getWidthAttribute(containerNode);
            if (width != null
                    && !TableDimensionConverter.this.isPercent(width)) {
                float tableWidth = TableDimensionConverter.this
                        .parseLength(width);
                // A table at least as wide as its parent, or a parent without a fixed width,
                // counts as 100%.
                if (tableWidth > resolvedPx) {
                    return (resolvedPx / tableWidth) * 100;
                }
            }
            return 100;
        }

        /**
         * Sets the table.
         * 
         * @param table
         *                The table to set.
         */
        public void setTable(VirtualTable table) {
            this.table = table;
        }

        /**
         * @param parentWidth
         *                The parentWidth to set.
         */
        void setParentWidth(float parentWidth) {
            this.parentWidth = parentWidth;
        }

        /**
         * @return fixedWidth
         */
        float getFixedWidth() {
            return this.fixedWidth;
        }

        /**
         * @return percentWidth
         */
        float getPercentWidth() {
            return this.percentWidth;
        }

        /**
         * @return px
         */
        float getResolvedPx() {
            return this.resolvedPx;
        }

        /**
         * @return percent
         */
        float getResolvedPercent() {
            return this.resolvedPercent;
        }

    }

    /**
     * Resolves the fixed and percent heights of the rows of a table.
     */
    private class RowHeightResolver {

        private VirtualTable table = null;

        private float[] fixedHeights = null;

        private float[] percentHeights = null;

        private float[] resultHeights = null;

        private float[] adjustedHeights = null;

        public RowHeightResolver() {

        }

        /**
         * Reads the fixed and percent heights of the rows of the table.
         * 
         * @param table
         *                the virtual table
         */
        public void loadTable(final VirtualTable table) {
            this.setTable(table);
            this.fixedHeights = this.readHeights(false);
            this.percentHeights = this.readHeights(true);
        }

        /**
         * Computes the adjusted percent heights, summing up to 100, and the
         * resulting fixed heights of the rows.
         * 
         * @param tablePx
         *                the table height
         * @param tablePercent
         *                the table height in percent
         */
        public void computeHeights(final float tablePx,
                final float tablePercent) {
            if (this.table != null && tablePx != 0 && tablePercent != 0) {
                if (this.fixedHeights == null || this.percentHeights == null) {
                    this.loadTable(this.table);
                }
                this.resultHeights = (float[]) this.fixedHeights.clone();
                this.adjustedHeights = (float[]) this.percentHeights.clone();
                for (int col = 0; col < this.resultHeights.length; col++) {
                    // Like the columns: each fixed row height becomes a percentage of the table
                    // height, and the larger value per row is kept.
                    this.resultHeights[col] = (this.resultHeights[col]
                            / tablePx * 100);
                    if (this.resultHeights[col] > this.adjustedHeights[col]) {
                        this.adjustedHeights[col] = this.resultHeights[col];
                    }
                }

                final float sum = TableDimensionConverter.this.sumValues(this.adjustedHeights);
                if (sum < 100) {
                    this.adjustedHeights = TableDimensionConverter.this
                            .distributeSpace(this.adjustedHeights, 100 - sum);
                } else if (sum > 100) {
                    this.adjustedHeights = TableDimensionConverter.this
                            .shrinkToTotal(this.adjustedHeights, sum - 100);
                }
                // Now use the proportions in the percent heights to
                // convert to pixels.
                for (int col = 0; col < this.resultHeights.length; col++) {
                    this.resultHeights[col] = this.adjustedHeights[col]
                            * tablePx / 100;
                }
            }
        }

        /**
         * @param percent
         * @return the largest height of the given kind in each row
         */
        private float[] readHeights(boolean percent) {
            VirtualCell[][] cells = this.table.getCells();
            float[] heights = new float[cells.length];
            float height = 0;
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    Node node = cells[row][col].getNode();
                    String dimension = TableDimensionConverter.this
                            .getHeightAttribute(node);
                    if (dimension != null
                            && ((percent && TableDimensionConverter.this
                                    .isPercent(dimension)) || (!percent && !TableDimensionConverter.this
                                    .isPercent(dimension)))) {
                        height = Math.max(height,
                                TableDimensionConverter.this
                                        .parseLength(dimension));
                    }
                }
                heights[row] = height;
                // Reset per row, so one row's maximum cannot carry into the next.
                height = 0f;
            }
            return heights;
        }

        /**
         * Sets the table.
         * 
         * @param table
         *                The table to set.
         */
        public void setTable(final VirtualTable table) {
            this.table = table;
        }

        public void reset() {

        }

        /**
         * @return fixedHeights
         */
        float[] getFixedHeights() {
            return this.fixedHeights;
        }

        /**
         * @return percentHeights
         */
        float[] getPercentHeights() {
            return this.percentHeights;
        }

        /**
         * @return resultHeights
         */
        float[] getResultHeights() {
            return this.resultHeights;
        }

        /**
         * @return adjustedHeights
         */
        float[] getAdjustedHeights() {
            return this.adjustedHeights;
        }

    }

    /**
     * Resolves the fixed and percent height of a table.
     */
    private class TableHeightResolver {
        /**
         * Pixel height assumed for a parent whose height is unknown or given in percent.
         */
        private final static float defaultHeight = 638;

        private VirtualTable table = null;

        private float parentHeight = defaultHeight;

        private float fixedHeight = -1;

        private float percentHeight = -1;

        private float resolvedPx = -1;

        private float resolvedPercent = -1;

        public TableHeightResolver() {
        }

        /**
         * @param table
         *                the virtual table
         */
        public void loadTable(final VirtualTable table) {
            this.setTable(table);
            final String height = TableDimensionConverter.this
                    .getHeightAttribute(table.getTableNode());
            if (height == null) {
                this.fixedHeight = 0;
                this.percentHeight = 0;
            } else if (height != null
                    && !TableDimensionConverter.this.isPercent(height)) {
                this.fixedHeight = TableDimensionConverter.this
                        .parseLength(height);
            } else {
                this.percentHeight = TableDimensionConverter.this
                        .parseLength(height);
            }
        }

        private void resolve() {
            if (this.table != null) {
                Node table = this.table.getTableNode();
                if (this.fixedHeight == -1 && this.percentHeight == -1) {
                    this.loadTable(this.table);
                }
                this.resolvedPx = this.fixedHeight;
                this.resolvedPercent = this.percentHeight;

                // If no height at all try to compute the relative height to the
                // parent container.
                if (this.resolvedPx < 1 && this.resolvedPercent < 1) {
                    this.resolvedPx = this.getParentHeight(table);
                    this.resolvedPercent = this.getPercentOfParent(table,
                            this.resolvedPx);
                } else if (this.resolvedPx > 0 && this.resolvedPercent < 1) {
                    this.resolvedPercent = this.getPercentOfParent(table,
                            this.resolvedPx);
                } else if (this.resolvedPx < 1 && this.resolvedPercent > 0) {
                    // Example: 50% with no fixed parent height gives 638 * 50 / 100 = 319px.
                    this.resolvedPx = this.getParentHeight(table)
                            * this.resolvedPercent / 100;
                }
            }
        }

        /**
         * @param node
         * @return parentHeight
         */
        private float getParentHeight(Node node) {
            final Node containerNode = node.getParentNode();
            final String height = TableDimensionConverter.this
                    .getHeightAttribute(containerNode);
            if (height != null
                    && !TableDimensionConverter.this.isPercent(height)) {
                return TableDimensionConverter.this.parseLength(height);
            }
            return this.parentHeight;
        }

        /**
         * @param node
         * @param height
         * @return percent
         */
        private float getPercentOfParent(Node node, float height) {
            final Node containerNode = node.getParentNode();
            final String parentHeight = TableDimensionConverter.this
                    .getHeightAttribute(containerNode);
            if (parentHeight != null
                    && !TableDimensionConverter.this.isPercent(parentHeight)) {
                final float tableHeight = TableDimensionConverter.this
                        .parseLength(parentHeight);
                // A table at least as tall as its parent, or a parent without a fixed height,
                // counts as 100%.
                if (tableHeight > height) {
                    return (height / tableHeight) * 100;
                }
            }
            return 100;
        }

        /**
         * @param table
         *                The table to set.
         */
        public void setTable(final VirtualTable table) {
            this.table = table;
        }

        /**
         * @param parentHeight
         *                The parentHeight to set.
         */
        void setParentHeight(final float parentHeight) {
            this.parentHeight = parentHeight;
        }

        /**
         * @return fixedHeight
         */
        float getFixedHeight() {
            return this.fixedHeight;
        }

        /**
         * @return percentHeight
         */
        float getPercentHeight() {
            return this.percentHeight;
        }

        /**
         * @return px
         */
        float getResolvedPx() {
            return this.resolvedPx;
        }

        /**
         * @return percent
         */
        float getResolvedPercent() {
            return this.resolvedPercent;
        }

    }
}
