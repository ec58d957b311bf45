package com.dallator.xml.core.view.css.table;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.TableData;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes table specific style values and column widths for a table formatter.
 */
public class TableSuperFormatter {


  private TableFormatter formatter;

  private TableMatrix matrix;


  public TableSuperFormatter(TableFormatter formatter) {
    this.formatter = formatter;
    matrix = new TableMatrix(formatter);
  }

  private TableData tableData() {
    return formatter.getView().getTableData();
  }

  public void updateStyle() {
    BoxView tableUnit = formatter.getView();

    // Sets the layout value to 2 in place of the table-layout property.
    if (tableUnit.isInline() && tableUnit.getWidthValue().isAuto()) {
      // Inline tables with auto width ignore the table-layout property.
      tableData().setTableLayoutVal( (short) 2);
    } else {
      tableData().setTableLayoutVal( tableUnit.getCSSNumericalStringValue( "table-layout"));
    }


  }


  /**
   * Determines effective border collapsing model  for this table.
   */
  public final boolean isCollapsingBordersModel() {
    BoxView tableUnit = formatter.getView();

    // Update BorderCollapse mode if layout state allows.
    if( tableUnit.getLayoutState() >= 2) {
      tableData().setBorderCollapseVal( tableUnit.getCSSNumericalStringValue( "border-collapse"));
    }

    return isCollapseValue( tableData().getBorderCollapseVal());
  }


  private boolean isCollapseValue( short collapseEffective) {
    return collapseEffective == 293;
  }


  public void updateBorderUncollapseStyles( BoxView viewUnit) {
    CSSValueImpl propVal = viewUnit.getCSSValue( "border-spacing");
    LengthProperty space = new LengthProperty();
    ViewRoot root = viewUnit.getViewRoot();
    int cssPixelResolution = (int) root.getCssPixelResolution();
    float pixelConversionFactor = root.getPixelConversionFactor();
    if( propVal.getCssValueType() == 1) {
      // Single value: applies to both directions.
      assert propVal.getCssValueType() == 1;
      space.setFromCSSValue( propVal, cssPixelResolution, pixelConversionFactor);
      // Negative spacing is clamped to 0.
      tableData().setBorderSpacingHorizontal( Math.max( 0, space.pixel));
      tableData().setBorderSpacingVertical( tableData().getBorderSpacingHorizontal());
    } else {
      // Value list: horizontal first, then vertical.
      assert propVal.getCssValueType() == 2;
      space.setFromCSSValue( (CSSValueImpl) propVal.item( 0), cssPixelResolution, pixelConversionFactor);
      tableData().setBorderSpacingHorizontal( Math.max( 0, space.pixel));
      space.setFromCSSValue( (CSSValueImpl) propVal.item( 1), cssPixelResolution, pixelConversionFactor);
      tableData().setBorderSpacingVertical( Math.max( 0, space.pixel));
    }
  }


  public void resetBorderSpacing() {
    tableData().setBorderSpacingHorizontal( 0);
    tableData().setBorderSpacingVertical( 0);
  }


// -----------------------------------------------------------------
// ... Table Size extremes.
// -----------------------------------------------------------------


  /**
   * Computes the three layout widths for this table unit.
   * Each is the sum of the matching column widths plus the border spacing.
   */
  public void computeContentMinMaxWidth( int[] minMaxWidth, boolean minWrappedFlag, boolean minFlag, boolean maxFlag, int pmbSpace) {

    // Always re-compute the cellMatrix when a minWidth value is needed
    // once the cell matrix was computed once.
    boolean forceCalc = (formatter.getView().getLayoutState() >= 1);
    // Works on a fresh column list, so the matrix's own columns are left unchanged by width
    // queries.
    List columns = computeColumns( pmbSpace, forceCalc);

    int size = columns.size();
    // Uses horizontal spacing times the column gaps plus the outer edges: with 3 columns and spacing
    // 4 this gives 16. Spacing of 0 or less adds nothing.
    int horSpace = tableData().getBorderSpacingHorizontal() > 0 ? tableData().getBorderSpacingHorizontal()*(size+1) : 0;
    minMaxWidth[0] = horSpace;
    minMaxWidth[1] = horSpace;
    minMaxWidth[2] = horSpace;
    // Process each column.
    for( int n = 0; n < size; n++) {
      TableMatrix.Column column = (TableMatrix.Column) columns.get( n);
      if( minWrappedFlag) {
        minMaxWidth[0] += column.getMinWrappedWidth();
      }
      if( minFlag) {
        minMaxWidth[1] += column.getMinWidth();
      }
      if( maxFlag) {
        minMaxWidth[2] += column.getMaxWidth();
      }
    } // for (n)
  }


  /**
   * Internal version of computing the minimum, preferred and maximum width values
   * for in-flow layout and table cell sizing.
   *
   * @param minMaxLayoutWidth The array of layout widths that are computed by this method.
   * @param pmbSpace Width of the parent container of this table ViewUnit.
   * @param quirkWidthExtension Bit flags selecting the widths to compute:
   * 1 min wrapped width, 2 min width, 4 max width.
   */
  public void computeMinMaxWidthInternal( int[] minMaxLayoutWidth, int pmbSpace, int quirkWidthExtension) {
    final boolean minWrappedFlag = (quirkWidthExtension & 1) > 0;
    final boolean minFlag = (quirkWidthExtension & 2) > 0;
    final boolean maxFlag = (quirkWidthExtension & 4) > 0;


    BoxView tableUnit = formatter.getView();
    computeContentMinMaxWidth( minMaxLayoutWidth, minWrappedFlag, minFlag, maxFlag, pmbSpace);

    // A pixel width on the table raises each requested width to at least that value.
    if( tableUnit.getWidthValue().isPixel()) {
      // The raw value is truncated to int when it is raised, so a fractional width is rounded
      // down.
      float colWidth = tableUnit.getWidthValue().getValue();
      if( minWrappedFlag && minMaxLayoutWidth[0] < colWidth) {
        minMaxLayoutWidth[0] = (int) colWidth;
      }
      if( minFlag && minMaxLayoutWidth[1] < colWidth) {
        minMaxLayoutWidth[1] = (int) colWidth;
      }
      if( maxFlag && minMaxLayoutWidth[2] < colWidth) {
        minMaxLayoutWidth[2] = (int) colWidth;
      }
    }
  }


  // --------------------------------------------------------------------------
  // ...Column
  // --------------------------------------------------------------------------

  private List computeColumns( int pmbSpace, boolean force) {
    BoxView tableUnit = formatter.getView();

    // force only widens this condition; computeCellMatrix is called without force, so the matrix's
    // columns are resized only when the count changed.
    if( force || tableUnit.getLayoutState() >= 1) {
      matrix.computeCellMatrix();
    }

    // Create min->max layout widths for this table and return them.
    int colCount = matrix.getColumnCount();
    ArrayList columns = new ArrayList( colCount);
    matrix.resizeColumnList( columns, colCount);
    // These colums should be fit for inquiring this table minWidth.
    computeLayoutWidths( pmbSpace, columns, false);
    return columns;
  }

  /**
   * Computes the layout widths of each column in this table, using the fixed
   * or the automatic table layout algorithm.
   *
   * @param pmbSpace Given parent paragraph width.
   * @param columns The ArrayList to hold column info.
   * @param overwriteWidth Set true if this method should overwrite all previously
   * determined column widths.
   * @return The result of the column width computation.
   */
  final int computeLayoutWidths( int pmbSpace, ArrayList columns, boolean overwriteWidth) {
    ColumnWidthComputer computer = null;
    // Value 162 selects fixed layout; every other value, including the 2 set for inline auto
    // tables, uses automatic layout.
    if( tableData().getTableLayoutVal() == 162) {
      computer = new FixedTableLayout( this);
    } else {
      computer = new AutoTableLayout( this);
    }

    return computer.computeColumnWidths( pmbSpace, columns, overwriteWidth);
  }

  /**
   * Computes the widths of the matrix columns.
   *
   * @param pmbSpace Given space width of the parent paragraph (table).
   * @return The result of the column width computation.
   */
  public final int computeColumnWidths( int pmbSpace) {
    // Works on the matrix's own columns with overwriteWidth set, unlike computeColumns, which uses
    // a copy.
    return computeLayoutWidths( pmbSpace, matrix.getColumns(), true);
  }


// --------------------------------------------------------------------------------
// ...View:
// --------------------------------------------------------------------------------


  /**
   * @return The associated Matrix object that takes care of
   * laying out the table's cells.
   */
  public TableMatrix getMatrix() {
    return matrix;
  }


  /**
   * @return The table formatter this formatter works for.
   */
  public TableFormatter getMainFormatter() {
    return formatter;
  }


  /**
   * @return The border-collapse value stored in the table data.
   */
  short getBorderCollapseValue() {
    return tableData().getBorderCollapseVal();
  }


  public int getBorderSpacingHorizontal() {
    return tableData().getBorderSpacingHorizontal();
  }


  public int getBorderSpacingVertical() {
    return tableData().getBorderSpacingVertical();
  }

  
} // End of class TableSuperFormatter
