/*
 * Rewrites the size settings of tables in an editor DOM as one edit operation, targeting either
 * percent or absolute column widths. A caller first fills the table list through setTableList,
 * setBlock, setBlocks or setDocument, then picks the target with setConversionTyp and
 * setValuesAsStyle. performEditOperation builds a TableMatrix for each table and stores it in
 * matrixByNode. It then rewrites column widths when needsWidthConversion allows, strips every
 * height setting and removes non-percent min/max sizes. The width helper objects are shared by all
 * tables and refilled for each one, so needsWidthConversion must run before applyColumnWidths, and
 * wasSuccessful only reflects the tables handled by the last performEditOperation.
 */
package com.dallator.edf.tables;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

/**
 * Holds the conversion settings and per-run state; the toolkit fields are filled only while
 * performEditOperation or canBePerformed runs.
 */
public class TableDimensionConversion extends EditOperation {

  /**
   * Table nodes to convert. Each setter replaces the whole list rather than adding to it;
   * performEditOperation, canBePerformed and wasSuccessful read it.
   */
  private List tableList;
  /**
   * True targets percent widths; false targets absolute values in pixels.
   */
  private boolean percentConversion = true;
  /**
   * True writes inline CSS, with "px" added for absolute values; false writes width/height
   * attributes, with no unit for absolute values.
   */
  private boolean valuesAsStyle = true;

  /**
   * Set at the start of performEditOperation and canBePerformed and reset to null by
   * releaseToolkits in their finally blocks, so the private conversion helpers may only be reached
   * from inside those calls.
   */
  private XMLEditorKit editorKit;
  private TableToolkit tableToolkit;

  /**
   * Created once in the constructor and reused for every table. Each readSpecifiedWidth or
   * determineColumnWidths call overwrites their state, so they only ever hold the data of the
   * table being converted.
   */
  private TableWidthConversionData tableWidthData = null;
  private ColumnWidthConversionData columnWidthData = null;
  private TableHeightConversionData tableHeightData = null;
  private RowHeightConversionData rowHeightData = null;

  /**
   * Maps each table node converted in the last run to its TableMatrix; tables skipped as null or
   * restricted get no entry, which makes canConvertTable report them as not converted.
   */
  private HashMap matrixByNode = new HashMap();

  public TableDimensionConversion(XMLEditorKit editorKit) {
    super(editorKit, "Table Dimension Conversion");

    tableWidthData = new TableWidthConversionData();
    columnWidthData = new ColumnWidthConversionData();
    tableHeightData = new TableHeightConversionData();
    rowHeightData = new RowHeightConversionData();
  }

  /**
   * Sets an explicit list of tables to convert.
   *
   * @param tableList the tables to convert
   */
  public void setTableList(List tableList) {
    this.tableList = tableList;
  }

  /**
   * Returns the currently set list of tables to convert.
   *
   * @return the list of table nodes to convert
   */
  public List getTableList() {
    return tableList;
  }

  /**
   * Determines if the conversion is targeting percent or absolute values within the given editor
   * document.
   *
   * @param perc {@code true} for percent conversion, {@code false} for absolute value conversion
   */
  public void setConversionTyp(boolean perc) {
    this.percentConversion = perc;
  }

  /**
   * Specifies if absolute values are to be written as CSS style values or as obsolete attribute
   * values.
   *
   * @param valuesAsStyle {@code true} if values are to be written as CSS style, {@code false} if
   * they are to be written as obsolete attribute values
   */
  public void setValuesAsStyle(boolean valuesAsStyle) {
    this.valuesAsStyle = valuesAsStyle;
  }

  /**
   * Sets a block of the document to analyze for tables to convert. The tables are collected using
   * the TableToolkit.
   *
   * @param block the block containing nodes to analyzed for tables
   */
  public void setBlock(Block block) {
    // A fresh list replaces any earlier one, so tables from a previous setBlock or setBlocks call
    // are dropped.
    List list = new ArrayList();
    getTableToolkit().collectTables(block, list);
    setTableList(list);
  }

  /**
   * Sets some fragment of the document to analyze for tables to convert. The tables are collected
   * using the TableToolkit.
   */
  public void setBlocks(BoundaryContainer boundaryContainer) {
    List list = new ArrayList();
    getTableToolkit().collectTables(boundaryContainer, list);
    setTableList(list);
  }

  /**
   * Sets some fragment of the document to analyze for tables to convert. The tables are collected
   * using the TableToolkit.
   */
  public void setBlocks(BoundaryContainer[] boundaryContainerArray) {
    List list = new ArrayList();
    getTableToolkit().collectTables(boundaryContainerArray, list);
    setTableList(list);
  }

  /**
   * Sets the complete document to analyze for tables to convert. Table rows, groups and cells
   * found outside a table lose their absolute size settings.
   */
  public void setDocument(Document newDoc) {
    List list = new ArrayList();
    // Unlike the block setters, this walks the whole tree from the root and also strips
    // non-percent sizes from table rows, groups and cells found outside a table, so the document
    // is changed here, before performEditOperation runs.
    collectTablesFromNode(list, getEditorKit().getDocumentRoot(newDoc), false, getTableToolkit());
    setTableList(list);
  }

  /**
   * Depth-first walk. isInTable is true only when the parent is a table, or a row or group inside
   * one. Example: in table > tbody > tr > td > tr, the inner tr sees isInTable false because td
   * passes false, so it is treated as outside a table and cleared.
   */
  private void collectTablesFromNode(List tableList, Node node, boolean isInTable,
      TableToolkit tableTools) {
    if (node != null) {

      boolean isInTableChild = false;
      boolean clearTableSettings = false;
      // Tables are collected at any depth, including tables nested inside cells, and their
      // children are visited with isInTable true.
      if (tableTools.isTable(node)) {
        tableList.add(node);
        isInTableChild = true;
      } else if (isInTable && (tableTools.isTableRow(node) || tableTools.isTableGroup(node))) {
        isInTableChild = true;
      } else if (isInTable && (tableTools.isTableCell(node))) {
        // A cell resets the flag, so only a table, not a stray row, is expected below it. Any
        // other element, such as a div, also leaves the flag false for its children.
        isInTableChild = false;
      } else if (!isInTable
          && (tableTools.isTableCell(node) || tableTools.isTableRow(node) || tableTools
          .isTableGroup(node))) {
        // found table child outside a table
        clearTableSettings = true;
        isInTableChild = false;
      }
      // Children are visited before this node is cleared, so nested tables below a stray table
      // part are still collected.
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        collectTablesFromNode(tableList, child, isInTableChild, tableTools);
      }
      if (clearTableSettings) {
        // remove absolute size settings of a table child outside a table
        clearNonRelativeSizes(node);
      }
    }
  }

  /**
   * Performs the table dimension conversion on the previously set tableList or block for the
   * previously set conversion type.
   */
  public void performEditOperation() {

    // Starts each run with an empty map so wasSuccessful only sees matrices from this run.
    clearMatrices();

    try {
      editorKit = getEditorKit();
      tableToolkit = getTableToolkit();

      // An empty or null list makes the operation do nothing; tables are converted in list order.
      if (tableList != null && !tableList.isEmpty()) {
        int l = tableList.size();
        for (int n = 0; n < l; ++n) {
          Node tableAsNode = (Node) tableList.get(n);
          convertTable(tableAsNode);
        }
      }
    } finally {
      releaseToolkits();
    }
  }

  /**
   * Checks if the conversion of any node of the set table list is possible. This includes user
   * restrictions.
   *
   * @return true if any node set for the table could be converted, false if non of the set nodes
   * can be converted.
   */
  public boolean canBePerformed() {
    try {
      editorKit = getEditorKit();
      tableToolkit = getTableToolkit();

      // Stops at the first convertible table; no document change is made here.
      if (tableList != null && !tableList.isEmpty()) {
        int l = tableList.size();
        for (int n = 0; n < l; ++n) {
          Node element = (Node) tableList.get(n);
          if (canConvertNode(element)) {
            return true;
          }
        }
      }
      return false;
    } finally {
      releaseToolkits();
    }
  }

  private void convertTable(Node tableNode) {

    // Restricted tables are skipped unless read-only restrictions are ignored; a skipped table
    // gets no matrix entry.
    if (tableNode == null
        || (!getIgnoreReadOnly() && editorKit
        .isRestrictedNode(tableNode, false, RestrictionSet.NO_FORMATTING))) {
      return;
    }
    TableMatrix tableMatrix = new TableMatrix(tableToolkit, tableNode);
    // Stored before conversion so wasSuccessful can find the matrix even when no width change is
    // made.
    matrixByNode.put(tableNode, tableMatrix);

    // When no width conversion is needed, the existing width settings of the table and its cells
    // stay as they are.
    if (needsWidthConversion(tableMatrix)) {
      applyColumnWidths(tableMatrix);
    }

    // remove all height settings of the table, its rows and cells
    applyHeights(tableMatrix, -1f, null, null);

    // Runs after the width and height writes and removes only non-percent min/max inline CSS
    // values.
    clearTableSizes(tableMatrix);
  }

  private boolean canConvertNode(Node tableNode) {
    return tableNode != null
        && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(tableNode, false,
        RestrictionSet.NO_FORMATTING));
  }

  /**
   * Reads the table width and per-column original widths into the shared helpers;
   * applyColumnWidths relies on this state being filled for the same matrix.
   */
  private boolean needsWidthConversion(TableMatrix matrix) {
    tableWidthData.readSpecifiedWidth(matrix);
    columnWidthData.determineColumnWidths(matrix);
    // In percent mode a table with neither an absolute table width nor any absolute column width
    // is skipped. Example: width="50%" gives explicit width 0 and, with no absolute cell widths, a
    // sum of 0, so nothing is rewritten.
    if (percentConversion) {
      if (isWidthUnspecified()) {
        //skip invalid setting
        return false;
      }
    } else {
      // In absolute mode a table is left alone when every column already carries an absolute
      // width.
      if (allAbsoluteColumnWidthsSet()) {
        // skip ambiguous setting
        return false;
      }
    }
    return true;
  }

  private void applyColumnWidths(TableMatrix matrix) {
    // Resolves width and percent first: a missing value is derived from the parent, or from the
    // default container width. computeColumnWidths then splits the table width across the columns.
    tableWidthData.resolveWidths();
    float width = tableWidthData.getWidth();
    float percent = tableWidthData.getPercent();
    columnWidthData.computeColumnWidths(width, percent);

    String unit;
    if (percentConversion) {
      // Percent mode writes the table's percent, not its pixel width, as the table value, with "%"
      // as unit for the table and for every cell.
      applyWidths(matrix, percent, columnWidthData.getColumnWidthsRelative(), "%");
    } else {
      float[] columnWidths = columnWidthData.getColumnWidthsAbsolute();
      // Attributes get a bare number; only CSS values get the "px" suffix.
      unit = "";
      if (valuesAsStyle) {
        unit = "px";
      }
      applyWidths(matrix, width, columnWidths, unit);
    }
  }

  /**
   * Returns false for a null array or as soon as one column is 0. A column with no absolute width
   * computes to 0, so true means every column had at least one absolute cell width.
   */
  private boolean allAbsoluteColumnWidthsSet() {
    float[] originalColumnWidthsAbsolute = columnWidthData.getOriginalColumnWidthsAbsolute();
    if (originalColumnWidthsAbsolute != null) {
      for (int i = 0; i < originalColumnWidthsAbsolute.length; i++) {
        float f = originalColumnWidthsAbsolute[i];
        if (f == 0) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private boolean isWidthUnspecified() {
    // Both thresholds are 1, so values below one pixel count as unspecified.
    if (tableWidthData.getExplicitWidth() < 1.0f
        && sumOf(columnWidthData.getOriginalColumnWidthsAbsolute()) < 1.0f) {
      return true;
    }

    return false;
  }

  private boolean needsHeightConversion(TableMatrix matrix) {
    tableHeightData.determineTableHeight(matrix);
    rowHeightData.determineRowHeights(matrix);
    if (percentConversion) {
      if (isHeightUnspecified()) {
        //skip invalid setting
        return false;
      }
    } else {
      if (allAbsoluteRowHeightsSet()) {
        // skip ambiguous setting
        return false;
      }
    }
    return true;
  }

  private void applyHeightConversion(TableMatrix matrix) throws CloneNotSupportedException {
    tableHeightData.resolveHeights();
    float height = tableHeightData.getHeight();
    float percent = tableHeightData.getPercent();
    rowHeightData.computeRowHeights(height, percent);

    String unit;
    if (percentConversion) {
      float[] relativeRowHeights = rowHeightData.getRelativeHeights();
      applyHeights(matrix, percent, relativeRowHeights, "%");
    } else {
      float[] rowHeights = rowHeightData.getAbsoluteHeights();
      unit = "";
      if (valuesAsStyle) {
        unit = "px";
      }
      applyHeights(matrix, height, rowHeights, unit);
    }
  }

  private boolean allAbsoluteRowHeightsSet() {
    float[] originalAbsoluteHeights = rowHeightData.getOriginalAbsoluteHeights();
    if (originalAbsoluteHeights != null) {
      for (int i = 0; i < originalAbsoluteHeights.length; i++) {
        float f = originalAbsoluteHeights[i];
        if (f == 0) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private boolean isHeightUnspecified() {
    if (tableHeightData.getExplicitHeight() < 1.0f
        && sumOf(rowHeightData.getOriginalAbsoluteHeights()) < 1.0f) {
      return true;
    }

    return false;
  }

  /**
   * Fills columns that are 0 with equal shares of the remainder. If none is 0, the remainder is
   * added evenly to all of them. Works in place and returns the same array. Example: [30,0,0] with
   * 70 gives [30,35,35]; [40,40] with 20 gives [50,50].
   */
  private float[] distributeRemainder(float[] values, float valueToDistribute) {
    int numberNotDefined = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i] == 0) {
        ++numberNotDefined;
      }
    }
    if (numberNotDefined > 0) {
      float valueEach = valueToDistribute / numberNotDefined;
      for (int i = 0; i < values.length; i++) {
        if (values[i] == 0) {
          values[i] = valueEach;
        }
      }
    } else {
      float valueEach = valueToDistribute / values.length;
      for (int i = 0; i < values.length; i++) {
        values[i] += valueEach;
      }
    }

    return values;
  }

  /**
   * max is the excess over the target total, not the total itself. Each pass subtracts a threshold
   * of excess/length + length from every value above it and leaves smaller values unchanged. Only
   * the amount actually removed is taken off what is left to reduce. Example: [60,60] with excess
   * 20 gives threshold 12, so both become 48 and 24 counts as removed; what is left is -4, so the
   * loop ends with [48,48].
   */
  private float[] reduceToTotal(float[] values, float max) {
    float maxValueToReduce = max / values.length + values.length;

    float lastSum = 0f;
    float currentSum = -1f;
    float toReduce = max;

    // currentSum starts at -1 so the first pass always runs when max is positive. The loop also
    // ends when two passes in a row find the same shortfall sum for the values left untouched.
    while (toReduce > 0f && currentSum != lastSum) {
      currentSum = lastSum;
      lastSum = 0;
      for (int i = 0; i < values.length; i++) {
        float f = values[i];
        if (f <= maxValueToReduce) {
          lastSum += maxValueToReduce - f;
        }
        else {
          values[i] = f - maxValueToReduce;
        }
      }

      float reduced = lastSum;
      // Every value above the threshold lost the full threshold, and values below it lost nothing;
      // subtracting their shortfall from length times threshold gives the amount actually removed.
      float currentReductionSum = values.length * maxValueToReduce - reduced;
      toReduce -= currentReductionSum;
      if (toReduce > 0f) {
        maxValueToReduce = toReduce / values.length + values.length;
      }
    }

    return values;
  }

  /**
   * Returns 0 for an empty array; a null array is not handled.
   */
  private float sumOf(float[] values) {
    float sum = 0;
    for (int i = 0; i < values.length; i++) {
      sum += values[i];
    }
    return sum;
  }

  /**
   * Null or empty gives 0. A value containing "%" yields its bare number, and anything else is
   * converted to pixels, e.g. "120" gives 120 and "50%" gives 50.
   */
  private float parseSize(String size) {
    float result = 0;

    if (size != null && size.length() > 0) {
      if (isPercent(size)) {
        result = parsePercent(size);
      } else {
        result = parseAbsoluteLength(size);
      }
    }
    return result;
  }

  private float parsePercent(String percent) {
    // Removes every "%" sign; text that still fails to parse is printed and yields 0.
    String s = percent.replaceAll("%", "");
    try {
      return Float.parseFloat(s);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return 0;
  }

  private float parseAbsoluteLength(String absLength) {
    // A bare number counts as pixels and is returned unchanged.
    short type = CSSPrimitiveValue.CSS_PX;

    String s = absLength;
    String[] cssUnits = new String[]{
        "%", "em", "ex", "px", "cm", "mm", "in", "pt", "pc"
    };
    // The first unit in list order that the text ends with sets the unit type, and two characters
    // are cut off the number text.
    for (int i = 0; i < cssUnits.length; i++) {
      String unit = cssUnits[i];
      if (absLength.endsWith(unit)) {
        s = s.substring(0, s.length() - 2);
        type = CSSToolkit.getUnitShort(unit);
        break;
      }
    }

    try {
      float f = Float.parseFloat(s);
      if (type != CSSPrimitiveValue.CSS_PX) {
        // convert to pixels
        XMLEditorKit editorKit = getEditorKit();
        // Conversion uses the view root's CSS pixel resolution, so results for physical units such
        // as "in" or "cm" depend on the current view.
        f = CSSUnitConversion.convertUnit(f, type, CSSPrimitiveValue.CSS_PX,
            editorKit.getComponent().getViewRoot().getCssPixelResolution());
      }
      return f;
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return 0;
  }

  private boolean isPercent(String size) {
    // True for a "%" anywhere in the text, not only at its end.
    if (size.indexOf("%") >= 0) {
      return true;
    } else {
      return false;
    }
  }

  private String getWidthValue(Node node) {
    String w = null;
    if (node != null) {
      // An inline CSS width takes precedence over the width attribute; a null node yields null.
      w = DOMToolkit.getCSSInlinePropertyValue(node, "width");
      if (w == null) {
        w = DOMToolkit.getAttribute(node, "width", null, true);
      }
    }
    return w;
  }

  private String getHeightValue(Node node) {
    String w = null;
    if (node != null) {
      w = DOMToolkit.getCSSInlinePropertyValue(node, "height");
      if (w == null) {
        w = DOMToolkit.getAttribute(node, "height", null, true);
      }
    }
    return w;
  }

  private void applyWidths(TableMatrix matrix, float tableWidth, float[] columnWidths,
      String unit) {

    Node tableNode = matrix.getTableNode();
    // When a width is written, the other form is removed, so the table keeps one width setting
    // only. A non-positive width removes both forms.
    if (tableWidth > 0) {
      if (valuesAsStyle) {
        // Float concatenation writes values such as "425.0px" or "50.0%".
        DOMToolkit.setCSSInlineProperty(tableNode, "width", "" + tableWidth + unit, null);
        DOMToolkit.removeAttribute(tableNode, "width", true);
      } else {
        float width;
        if (unit != CSSToolkit.getUnitString(CSSPrimitiveValue.CSS_PERCENTAGE)) {
          width = Math.round(tableWidth);
        } else {
          width = tableWidth;
        }
        DOMToolkit.setAttribute(tableNode, "width", "" + width + unit, true);
        DOMToolkit.removeCSSInlineProperty(tableNode, "width");
      }
    } else {
      DOMToolkit.removeCSSInlineProperty(tableNode, "width");
      DOMToolkit.removeAttribute(tableNode, "width", true);
    }

    // Cells are addressed by grid column j. A cell node that fills several grid positions is
    // written once per position, and the value for its last column remains.
    Cell[][] cells = matrix.getGrid();
    for (int i = 0; i < cells.length; i++) {
      for (int j = 0; j < cells[i].length; j++) {
        Cell cell = cells[i][j];
        Node cellNode = cell.getCellNode();
        // A null array or a column width of 0 removes the cell's width in both forms instead of
        // writing one.
        if (columnWidths != null && columnWidths[j] > 0) {
          if (valuesAsStyle) {
            DOMToolkit.setCSSInlineProperty(cellNode, "width", "" + columnWidths[j] + unit, null);
            DOMToolkit.removeAttribute(cellNode, "width", true);
          } else {
            if (unit != CSSToolkit.getUnitString(CSSPrimitiveValue.CSS_PERCENTAGE)) {
              // This rounding changes the caller's array in place.
              columnWidths[j] = Math.round(columnWidths[j]);
            }

            DOMToolkit.setAttribute(cellNode, "width", "" + columnWidths[j] + unit, true);
            DOMToolkit.removeCSSInlineProperty(cellNode, "width");
          }

        } else {
          DOMToolkit.removeCSSInlineProperty(cellNode, "width");
          DOMToolkit.removeAttribute(cellNode, "width", true);
        }

      }
    }
  }

  /**
   * Mirrors applyWidths for heights, keyed by grid row, and every cell in a row gets that row's
   * height.
   */
  private void applyHeights(TableMatrix matrix, float tableHeight, float[] rowHeights,
      String unit) {

    Node tableNode = matrix.getTableNode();
    if (tableHeight > 0) {
      if (valuesAsStyle) {
        DOMToolkit.setCSSInlineProperty(tableNode, "height", "" + tableHeight + unit, null);
        DOMToolkit.removeAttribute(tableNode, "height", true);
      } else {
        DOMToolkit.setAttribute(tableNode, "height", "" + tableHeight + unit, true);
        DOMToolkit.removeCSSInlineProperty(tableNode, "height");
      }
    } else {
      DOMToolkit.removeCSSInlineProperty(tableNode, "height");
      DOMToolkit.removeAttribute(tableNode, "height", true);
    }
    // Row nodes are indexed by grid row, so the list must hold at least one node per grid row.
    List rows = matrix.getRowNodes();

    // apply row height
    Cell[][] cells = matrix.getGrid();
    for (int i = 0; i < cells.length; i++) {
      Node rowNode = (Node) rows.get(i);
      if (rowHeights != null && rowHeights[i] > 0) {
        if (valuesAsStyle) {
          DOMToolkit.setCSSInlineProperty(rowNode, "height", "" + rowHeights[i] + unit, null);
          DOMToolkit.removeAttribute(rowNode, "height", true);
        } else {
          DOMToolkit.setAttribute(rowNode, "height", "" + rowHeights[i] + unit, true);
          DOMToolkit.removeCSSInlineProperty(rowNode, "height");
        }
      } else {
        DOMToolkit.removeCSSInlineProperty(rowNode, "height");
        DOMToolkit.removeAttribute(rowNode, "height", true);
      }

      // apply cell height
      for (int j = 0; j < cells[i].length; j++) {
        Cell cell = cells[i][j];
        Node cellNode = cell.getCellNode();
        if (rowHeights != null && rowHeights[i] > 0) {
          if (valuesAsStyle) {
            DOMToolkit.setCSSInlineProperty(cellNode, "height", "" + rowHeights[i] + unit, null);
            DOMToolkit.removeAttribute(cellNode, "height", true);
          } else {
            DOMToolkit.setAttribute(cellNode, "height", "" + rowHeights[i] + unit, true);
            DOMToolkit.removeCSSInlineProperty(cellNode, "height");
          }

        } else {
          DOMToolkit.removeCSSInlineProperty(cellNode, "height");
          DOMToolkit.removeAttribute(cellNode, "height", true);
        }
      }
    }
  }

  private void clearTableSizes(TableMatrix matrix) {

    Node tableNode = matrix.getTableNode();

    // The parameter name notwithstanding, removeMinMaxSizes is applied to the table, each row node
    // and each grid cell below.
    removeMinMaxSizes(tableNode);

    List rows = matrix.getRowNodes();

    // clear row sizes
    Cell[][] cells = matrix.getGrid();
    for (int i = 0; i < cells.length; i++) {
      Node rowNode = (Node) rows.get(i);
      removeMinMaxSizes(rowNode);

      // clear cell sizes
      for (int j = 0; j < cells[i].length; j++) {
        Cell cell = cells[i][j];
        Node cellNode = cell.getCellNode();
        removeMinMaxSizes(cellNode);
      }
    }
  }

  /**
   * Percent values are kept; any other height or width, as attribute or inline CSS, is removed,
   * along with non-percent min/max values.
   */
  private void clearNonRelativeSizes(Node node) {
    // remove width and height assignments that are not percent values
    String attribute = DOMToolkit.getAttribute(node, "height", "", true);
    if (attribute != null && !isPercent(attribute)) {
      DOMToolkit.removeAttribute(node, "height", true);
    }
    String attribute2 = DOMToolkit.getAttribute(node, "width", "", true);
    if (attribute2 != null && !isPercent(attribute2)) {
      DOMToolkit.removeAttribute(node, "width", true);
    }

    String cssHeight = DOMToolkit.getCSSInlinePropertyValue(node, "height");
    if (cssHeight != null && !isPercent(cssHeight)) {
      DOMToolkit.removeCSSInlineProperty(node, "height");
    }
    String cssWidth = DOMToolkit.getCSSInlinePropertyValue(node, "width");
    if (cssWidth != null && !isPercent(cssWidth)) {
      DOMToolkit.removeCSSInlineProperty(node, "width");
    }

    // remove min/max settings
    removeMinMaxSizes(node);
  }

  /**
   * Only inline CSS min/max properties are touched; the node may be a table, row or cell despite
   * the parameter name.
   */
  private void removeMinMaxSizes(Node tableNode) {
    String cssMinHeight = DOMToolkit.getCSSInlinePropertyValue(tableNode, "min-height");
    if (cssMinHeight != null && !isPercent(cssMinHeight)) {
      DOMToolkit.removeCSSInlineProperty(tableNode, "min-height");
    }
    String cssMinWidth = DOMToolkit.getCSSInlinePropertyValue(tableNode, "min-width");
    if (cssMinWidth != null && !isPercent(cssMinWidth)) {
      DOMToolkit.removeCSSInlineProperty(tableNode, "min-width");
    }
    String cssMaxHeight = DOMToolkit.getCSSInlinePropertyValue(tableNode, "max-height");
    if (cssMaxHeight != null && !isPercent(cssMaxHeight)) {
      DOMToolkit.removeCSSInlineProperty(tableNode, "max-height");
    }
    String cssMaxWidth = DOMToolkit.getCSSInlinePropertyValue(tableNode, "max-width");
    if (cssMaxWidth != null && !isPercent(cssMaxWidth)) {
      DOMToolkit.removeCSSInlineProperty(tableNode, "max-width");
    }
  }

  public boolean wasSuccessful() {
    try {
      boolean successful = true;

      // A null table list raises an exception here, which the catch turns into false.
      int l = tableList.size();
      // Tables are checked from last to first, and the loop stops at the first one that fails.
      for (int n = l - 1; n >= 0 && successful; --n) {
        final Node tableNode = (Node) tableList.get(n);
        successful = successful && canConvertTable(tableNode, percentConversion, valuesAsStyle);
      }
      return successful;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Checks if the given converted table and its rows and cells only hold sizes of the target
   * kind.
   *
   * @return true if the table was converted, false if it was not converted.
   */
  private boolean canConvertTable(Node tableNode, boolean target,
      boolean tableValoesAsStyle) {
    boolean successful = true;

    // A missing matrix means the table was not handled by the last performEditOperation, so it
    // counts as not converted.
    TableMatrix matrix = (TableMatrix) matrixByNode.get(tableNode);
    if (matrix == null || !isNodeConvertible(tableNode, target, tableValoesAsStyle)) {
      return false;
    }

    // check other table elements for consistency with settings

    List rows = matrix.getRowNodes();
    Cell[][] cells = matrix.getGrid();

    Node lastCellNode = null;
    // Rows and cells are checked from the end backwards. lastCellNode is not reset per row, so
    // only grid positions that hold the same node one after another in this scan are checked once.
    for (int i = cells.length-1; i >= 0 && successful; i--) {
      Node rowNode = (Node) rows.get(i);
      successful = successful && isNodeConvertible(rowNode, target, tableValoesAsStyle);

      // check cells, spanning cells only once
      for (int j = cells[i].length-1; j >= 0 && successful; j--) {
        Cell cell = cells[i][j];
        Node cellNode = cell.getCellNode();
        if (cellNode == lastCellNode) {
          continue;
        }

        successful = successful && isNodeConvertible(cellNode, target, tableValoesAsStyle);
        lastCellNode = cellNode;
      }
    }

    return successful;
  }

  private boolean isNodeConvertible(Node node, boolean percent, boolean inline) {

    // With inline true, each of the six inline size properties must be absent, or hold a percent
    // value while percent is true. With percent false, any inline size present makes the result
    // false.
    if (inline) {
      String width = DOMToolkit.getCSSInlinePropertyValue(node, "width");
      String minWidth = DOMToolkit.getCSSInlinePropertyValue(node, "min-width");
      String maxWidth = DOMToolkit.getCSSInlinePropertyValue(node, "max-width");

      String height = DOMToolkit.getCSSInlinePropertyValue(node, "height");
      String minHeight = DOMToolkit.getCSSInlinePropertyValue(node, "min-height");
      String maxHeight = DOMToolkit.getCSSInlinePropertyValue(node, "max-height");

      return (width == null || (percent && isPercent(width)))
          && (minWidth == null || (percent && isPercent(minWidth)))
          && (maxWidth == null || (percent && isPercent(maxWidth)))
          && (height == null || (percent && isPercent(height)))
          && (minHeight == null || (percent && isPercent(minHeight)))
          && (maxHeight == null || (percent && isPercent(maxHeight)));
    }
    else {
      // In attribute mode only the width and height attributes count, under the same rule as the
      // inline case.
      Attr widthAttribute = DOMToolkit.getAttribute(node, "width", true);
      Attr heightAttribute = DOMToolkit.getAttribute(node, "height", true);

      return (widthAttribute == null || (percent && isPercent(widthAttribute.getValue())))
          && (heightAttribute == null || (percent && isPercent(heightAttribute.getValue())));
    }
  }

  /**
   * Creates a default caret update that handles the new caret position after the edit operation has
   * been applied the first time.
   *
   * @return the caret update to handle the new caret position after the edit operation has been
   * applied.
   */
  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  private final void clearMatrices() {
    matrixByNode.clear();
  }

  private final void releaseToolkits() {
    // Drops the references so the operation keeps no editor kit or toolkit between runs.
    editorKit = null;
    tableToolkit = null;
  }

  /**
   * Reads a table's own width and resolves it into both a pixel width and a percent of its parent,
   * falling back to a default container width.
   */
  private class TableWidthConversionData {

    /**
     * Used as the container width whenever the parent has no absolute width.
     */
    private final static float DEFAULT_WIDTH = 850;

    private TableMatrix matrix = null;
    private float containerWidth = DEFAULT_WIDTH;

    /**
     * -1 marks "not yet read"; resolveWidths reads the table first only when both are still -1.
     */
    private float explicitWidth = -1;
    private float explicitPercent = -1;

    /**
     * Results of resolveWidths, read by applyColumnWidths through getWidth and getPercent.
     */
    private float width = -1;
    private float percent = -1;

    public TableWidthConversionData() {
    }

    /**
     * A missing width sets both explicit values to 0. Otherwise one of them is set, and the other
     * is set to 0.
     */
    void readSpecifiedWidth(TableMatrix matrix) {
      setMatrix(matrix);
      // Example: width="300" gives explicit width 300 and percent 0; "50%" gives percent 50 and
      // width 0.
      String w = getWidthValue(matrix.getTableNode());
      if (w == null) {
        explicitWidth = 0;
        explicitPercent = 0;
      } else if (w != null && !isPercent(w)) {
        explicitWidth = parseSize(w);
        explicitPercent = 0;
      } else {
        explicitPercent = parseSize(w);
        explicitWidth = 0;
      }
    }

    private void resolveWidths() {
      if (matrix != null) {
        Node tableNode = matrix.getTableNode();

        // Once any table has been read the fields are no longer -1, so this reread only happens
        // before the first readSpecifiedWidth call.
        if (explicitWidth == -1 && explicitPercent == -1) {
          readSpecifiedWidth(matrix);
        }

        width = explicitWidth;
        percent = explicitPercent;
        // With only one of the two explicit values set, the other is derived from the parent. With
        // neither set, the table takes the parent width, and its percent comes out as 100.
        if (width < 1.0f && percent < 1.0f) {
          // nothing specified for width at all
          // check parent width and limit if smaller
          width = getParentWidth(tableNode);
          percent = getParentPercent(tableNode, width);
        } else if (width > 0f && percent < 1.0f) {
          // calculate percent from the width in relation to parent width (if set or standard)
          percent = getParentPercent(tableNode, width);

        } else if (width < 1.0f && percent > 0.0f) {
          // only percent given: compute width from parent width
          width = getParentWidth(tableNode) * percent / 100f;
        }
      }
    }

    private float getParentWidth(Node tableNode) {
      Node parent = tableNode.getParentNode();
      String style = getWidthValue(parent);
      // A parent whose width is missing or given in percent cannot supply pixels, so the default
      // container width is used.
      if (style == null || isPercent(style)) {
        // no absolute parent width: use standard container width instead
        return containerWidth;
      } else {
        return parseSize(style);
      }
    }

    private float getParentPercent(Node tableNode, float tableWidth) {
      Node parent = tableNode.getParentNode();
      String style = getWidthValue(parent);
      if (style == null || isPercent(style)) {
        // no absolute parent width: use 100 percent
        return 100f;
      } else {
        float parentWidth = parseSize(style);
        // The ratio is capped at 100. Example: a 500 pixel table in a 400 pixel parent gives 100,
        // and a 200 pixel table gives 50.
        if (parentWidth > tableWidth) {
          return tableWidth / parentWidth * 100f;
        } else {
          // if table is bigger, give percent 100
          return 100f;
        }
      }
    }

    public void setMatrix(TableMatrix matrix) {
      this.matrix = matrix;
    }

    void setContainerWidth(float targetDocumentWidth) {
      this.containerWidth = targetDocumentWidth;
    }

    float getExplicitWidth() {
      return explicitWidth;
    }

    float getExplicitPercent() {
      return explicitPercent;
    }

    float getWidth() {
      return width;
    }

    float getPercent() {
      return percent;
    }

  }

  /**
   * Holds per-column widths for one table: originals read from the cells, and the converted
   * absolute and percent arrays.
   */
  private class ColumnWidthConversionData {

    private TableMatrix matrix = null;
    private float[] originalAbsoluteWidths = null;
    private float[] originalRelativeWidths = null;
    private float[] absoluteWidths = null;
    private float[] relativeWidths = null;

    public ColumnWidthConversionData() {
    }

    /**
     * Must run before computeColumnWidths for the same matrix; needsWidthConversion calls it.
     */
    public void determineColumnWidths(TableMatrix matrix) {
      setMatrix(matrix);
      originalAbsoluteWidths = computeOriginalWidths(false);
      originalRelativeWidths = computeOriginalWidths(true);
    }

    /**
     * Each absolute original becomes a percent of tableWidth, and the larger of that and the
     * cell's own percent wins. The total is then brought to 100, and absolute widths are derived
     * back from it. Example: tableWidth 400, absolute [100,0,0], percent [0,0,0] gives [25,0,0],
     * then [25,37.5,37.5], then [100,150,150]. tablePercent only gates whether anything is
     * computed.
     */
    public void computeColumnWidths(float tableWidth, float tablePercent) {
      // A width or percent of 0 leaves the computed arrays null.
      absoluteWidths = null;
      relativeWidths = null;
      if (matrix != null && tableWidth != 0 && tablePercent != 0) {

        if (originalAbsoluteWidths == null || originalRelativeWidths == null) {
          determineColumnWidths(matrix);
        }

        // Clones keep the originals unchanged, so later reads of the original arrays still see the
        // values taken from the cells.
        absoluteWidths = originalAbsoluteWidths.clone();
        relativeWidths = originalRelativeWidths.clone();

        for (int i = 0; i < absoluteWidths.length; i++) {
          absoluteWidths[i] = absoluteWidths[i] / tableWidth * 100.0f;
          if (absoluteWidths[i] > relativeWidths[i]) {
            relativeWidths[i] = absoluteWidths[i];
          }
        }

        // now set remaining/calculated values if any -> else all is fine
        float sum = sumOf(relativeWidths);
        float missing = 100f - sum;
        if (sum < 100f) {
          relativeWidths = distributeRemainder(relativeWidths, missing);
        } else  if (sum > 100f) {
          relativeWidths = reduceToTotal(relativeWidths, sum - 100f);
        }

        // calculate absolute widths to match relative percent
        for (int i = 0; i < absoluteWidths.length; i++) {
          absoluteWidths[i] = (relativeWidths[i] * tableWidth / 100f);
        }
      }
    }

    /**
     * Scans column by column and keeps, for each column, the largest width of the requested kind,
     * or 0 when no cell has one. Example: cells "100", "150px" and "20%" give 150 as absolute and
     * 20 as percent. The first row's length sets the column count, so the grid must have at least
     * one row and be rectangular.
     */
    private float[] computeOriginalWidths(boolean percent) {
      Cell[][] cells = matrix.getGrid();
      float[] widths = new float[cells[0].length];
      float currentMax = 0;
      for (int i = 0; i < cells[0].length; i++) {
        for (int j = 0; j < cells.length; j++) {
          Cell cell = cells[j][i];
          Node cellNode = cell.getCellNode();
          String style = getWidthValue(cellNode);
          if (style != null) {
            // Only values of the requested kind count; percent values never feed the absolute
            // array, and absolute values never feed the percent array.
            if ((percent && isPercent(style)) || (!percent && !isPercent(style))) {
              float cellWidth = parseSize(style);
              currentMax = Math.max(currentMax, cellWidth);
            }
          }
        }

        widths[i] = currentMax;
        currentMax = 0;
      }

      return widths;
    }

    public void setMatrix(TableMatrix matrix) {
      this.matrix = matrix;
    }

    public void setMinimumWidth() {
    }

    public float[] getOriginalColumnWidthsAbsolute() {
      return originalAbsoluteWidths;
    }

    public float[] getOriginalColumnWidthsRelative() {
      return originalRelativeWidths;
    }

    public float[] getColumnWidthsAbsolute() {
      return absoluteWidths;
    }

    public float[] getColumnWidthsRelative() {
      return relativeWidths;
    }

  }

  private class TableHeightConversionData {

    private final static float DEFAULT_HEIGHT = 638;

    private TableMatrix matrix = null;
    private float containerHeight = DEFAULT_HEIGHT;

    private float explicitHeight = -1;
    private float explicitPercent = -1;

    private float height = -1;
    private float percent = -1;

    public TableHeightConversionData() {
    }

    /**
     * Like readSpecifiedWidth, a missing height sets both explicit values to 0. Otherwise only one
     * of them is updated.
     */
    public void determineTableHeight(TableMatrix matrix) {
      setMatrix(matrix);
      String h = getHeightValue(matrix.getTableNode());
      if (h == null) {
        explicitHeight = 0;
        explicitPercent = 0;
      } else if (h != null && !isPercent(h)) {
        explicitHeight = parseSize(h);
      } else {
        explicitPercent = parseSize(h);
      }
    }

    private void resolveHeights() {
      if (matrix != null) {
        Node tableNode = matrix.getTableNode();

        if (explicitHeight == -1 && explicitPercent == -1) {
          determineTableHeight(matrix);
        }

        height = explicitHeight;
        percent = explicitPercent;
        if (height < 1.0f && percent < 1.0f) {
          height = getParentHeight(tableNode);
          percent = getParentPercentHeight(tableNode, height);
        } else if (height > 0f && percent < 1.0f) {
          // calculate percent from the height in relation to parent height (if set or standard)
          percent = getParentPercentHeight(tableNode, height);
        } else if (height < 1.0f && percent > 0.0f) {
          // only percent given: compute height from parent height
          height = getParentHeight(tableNode) * percent / 100f;
        }
      }
    }

    private float getParentHeight(Node tableNode) {
      Node parent = tableNode.getParentNode();
      String style = getHeightValue(parent);
      if (style == null || isPercent(style)) {
        // no absolute parent height: use standard container height instead
        return containerHeight;
      } else {
        return parseSize(style);
      }
    }

    private float getParentPercentHeight(Node tableNode, float newTableHeight) {
      Node parent = tableNode.getParentNode();
      String style = getHeightValue(parent);
      if (style == null || isPercent(style)) {
        // no absolute parent height: use 100 percent
        return 100f;
      } else {
        float parentHeight = parseSize(style);
        if (parentHeight > newTableHeight) {
          return newTableHeight / parentHeight * 100f;
        } else {
          // if table is bigger, give percent 100
          return 100f;
        }
      }
    }

    public void setMatrix(TableMatrix matrix) {
      this.matrix = matrix;
    }

    void setContainerHeight(float targetDocumentHeight) {
      this.containerHeight = targetDocumentHeight;
    }

    float getExplicitHeight() {
      return explicitHeight;
    }

    float getExplicitPercent() {
      return explicitPercent;
    }

    float getHeight() {
      return height;
    }

    float getPercent() {
      return percent;
    }

  }

  private class RowHeightConversionData {

    private TableMatrix matrix = null;
    private float[] originalAbsoluteHeights = null;
    private float[] originalRelativeHeights = null;
    private float[] absoluteHeights = null;
    private float[] relativeHeights = null;

    public RowHeightConversionData() {
    }

    public void determineRowHeights(TableMatrix matrix) {
      setMatrix(matrix);
      originalAbsoluteHeights = computeOriginalHeights(false);
      originalRelativeHeights = computeOriginalHeights(true);
    }

    public void computeRowHeights(float tableHeight, float p) throws CloneNotSupportedException {
      if (matrix != null && tableHeight != 0 && p != 0) {

        if (originalAbsoluteHeights == null || originalRelativeHeights == null) {
          determineRowHeights(matrix);
        }

        absoluteHeights = originalAbsoluteHeights.clone();
        relativeHeights = originalRelativeHeights.clone();

        for (int i = 0; i < absoluteHeights.length; i++) {
          absoluteHeights[i] =  absoluteHeights[i] / tableHeight * 100.0f;
          if (absoluteHeights[i] > relativeHeights[i]) {
            relativeHeights[i] = absoluteHeights[i];
          }
        }

        // now set remaining/calculated values if any -> else all is fine
        float sum = sumOf(relativeHeights);
        float missing = 100f - sum;
        if (sum < 100f) {
          relativeHeights = distributeRemainder(relativeHeights, missing);
        } else  if (sum > 100f) {
          relativeHeights = reduceToTotal(relativeHeights, sum - 100f);
        }

        // calculate absolute heights to match relative percent
        for (int i = 0; i < absoluteHeights.length; i++) {
          absoluteHeights[i] = (relativeHeights[i] * tableHeight / 100f);
        }
      }
    }

    private float[] computeOriginalHeights(boolean percent) {
      Cell[][] cells = matrix.getGrid();
      float[] heights = new float[cells.length];
      float currentMax = 0;
      for (int i = 0; i < cells.length; i++) {
        Cell[] rowCells = cells[i];
        for (int j = 0; j < rowCells.length; j++) {
          Cell cell = rowCells[j];
          Node cellNode = cell.getCellNode();
          String style = getHeightValue(cellNode);
          if (style != null) {
            if ((percent && isPercent(style)) || (!percent && !isPercent(style))) {
              float cellHeight = parseSize(style);
              currentMax = Math.max(currentMax, cellHeight);
            }
          }
        }

        heights[i] = currentMax;
        currentMax = 0;
      }

      return heights;
    }

    public void setMatrix(TableMatrix matrix) {
      this.matrix = matrix;
    }

    public void setMinimumWidth() {
    }

    float[] getOriginalAbsoluteHeights() {
      return originalAbsoluteHeights;
    }

    float[] getOriginalRelativeHeights() {
      return originalRelativeHeights;
    }

    float[] getAbsoluteHeights() {
      return absoluteHeights;
    }

    float[] getRelativeHeights() {
      return relativeHeights;
    }

  }

}
