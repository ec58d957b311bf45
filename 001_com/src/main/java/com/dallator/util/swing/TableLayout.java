package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.WeakHashMap;

/**
 * Places components row by row into a fixed number of columns; the constraint string given at add
 * time can widen a column, fill the row height, or both.
 */
public class TableLayout implements LayoutManager {

  public static final int COLUMNS_DEFAULT_VALUE = 2;
  public static final int HGAP_DEFAULT_VALUE = 4;
  public static final int VGAP_DEFAULT_VALUE = 4;
  
  /**
   * Constraint strings: X_MAX widens the whole column with spare width, Y_MAX fills the row
   * height, and MAX does both.
   */
  public static final String X_MAX = "xmax";
  public static final String Y_MAX = "ymax";
  public static final String MAX = "max";
  
  private final int hgap;
  private final int vgap;
  private final int columns;

  /**
   * Weak keys keep a removed component from being held alive through its constraint.
   */
  private final WeakHashMap constraints = new WeakHashMap();
  private int[] preferredColumnWidths;
  private int[] rowHeights;
  private boolean[] maxColumns;
  private int[] columnWidths;

  /**
   * Creates a new table layout with the default number of columns and gaps.
   */
  public TableLayout() {
    this(COLUMNS_DEFAULT_VALUE, HGAP_DEFAULT_VALUE, VGAP_DEFAULT_VALUE);
  }

  /**
   * Creates a new table layout with the default number of columns.
   * @param hgap the gap between columns
   * @param vgap the gap between rows
   */
  public TableLayout(final int hgap, final int vgap) {
    this(COLUMNS_DEFAULT_VALUE, hgap, vgap);
  }

  /**
   * Creates a new table layout with the specified number of columns and gaps.
   * @param columns the number of columns to use
   * @param hgap the gap between columns
   * @param vgap the gap between rows
   */
  public TableLayout(final int columns, final int hgap, final int vgap) {
    this.columns = columns;
    this.hgap = hgap;
    this.vgap = vgap;
    // The column count also sets the length of maxColumns, so a count of zero or less breaks the
    // index and division arithmetic below.
    maxColumns = new boolean[columns];
  }

  public void addLayoutComponent(final String name, final Component component) {
    constraints.put(component, name);
  }

  public void removeLayoutComponent(final Component component) {
    constraints.remove(component);
  }

  public Dimension preferredLayoutSize(final Container parent) {
    // Column flags, widths and row heights are computed again on every call, since components may
    // have changed since the last layout.
    computeMaxColumns(parent);
    computeColumnWidths(parent);
    computeRowHeights(parent);
    Insets insets = parent.getInsets();
    int rows = rowCount(parent.getComponentCount());
    // There are gaps only between columns and rows, not at the edges; for example, 2 columns of
    // 100 with hgap 4 give 204 plus the insets.
    int width = sumSizes(preferredColumnWidths) + (columns - 1) * hgap + insets.left + insets.right;
    int height = sumSizes(rowHeights) + (rows - 1) * vgap + insets.top + insets.bottom;
    return new Dimension(width, height);
  }

  public Dimension minimumLayoutSize(final Container parent) {
    // The minimum size is the same as the preferred size, so the container never asks for less
    // than full preferred sizes.
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(final Container parent) {
    Insets insets = parent.getInsets();
    computeMaxColumns(parent);
    computeColumnWidths(parent);
    computeRowHeights(parent);
    // Must run after computeMaxColumns and computeColumnWidths, because it reads the flags and the
    // preferred widths they fill in.
    distributeExtraWidth(parent, preferredColumnWidths, insets);
    int numComps = parent.getComponentCount();
    // yPos starts one gap above the top, so adding h + vgap for the first row (where h is 0) lands
    // exactly on insets.top.
    int xPos = insets.left, yPos = insets.top - vgap, xIndex = 0, yIndex = 0, h = 0;
    for (int i = 0; i < numComps; i++) {
      Component c = parent.getComponent(i);
      Dimension d = c.getPreferredSize();
      yIndex = i / columns;
      xIndex = i % columns;
      // Index 0 of each row moves down by the previous row height plus the gap, then loads the new
      // row's height.
      if (xIndex == 0) {
        yPos += (h + vgap);
        h = rowHeights[yIndex];
        xPos = 0;
      }
      Dimension cellSize = new Dimension();
      if (isXMax(xIndex, c)) {
        cellSize.width = columnWidths[xIndex];
      } else {
        cellSize.width = d.width;
      }
      if (isYMax(xIndex, c)) {
        cellSize.height = rowHeights[yIndex];
      } else {
        cellSize.height = d.height;
      }
      c.setSize(cellSize);
      // A cell shorter than its row is centered vertically; for example, row 30 and cell 20 gives
      // an offset of 5.
      c.setLocation(insets.left + xPos, yPos + (h - cellSize.height) / 2);
      xPos += (columnWidths[xIndex] + hgap);
    }
  }
  
  /**
   * Sums up the specified sizes.
   * @param sizes the sizes to add
   * @return the summarized value
   */
  private int sumSizes(final int[] sizes) {
    if (sizes != null) {
      int result = 0;
      for (int i = 0; i < sizes.length; i++) {
        result += sizes[i];
      }
      return result;
    }
    return 0;
  }
  
  private void computeMaxColumns(final Container parent) {
    // reset maxColumns
    for (int i = 0; i < columns; i++) {
      maxColumns[i] = false;
    }
    int comps = parent.getComponentCount();
    // set maxColumns to true for every column that should be expanded
    for (int i = 0; i < comps; i++) {
      Object constraint = constraints.get(parent.getComponent(i));
      if (constraint != null &&
          (((String)constraint).equalsIgnoreCase(X_MAX) || ((String)constraint).equalsIgnoreCase(MAX))) {
        // A single X_MAX or MAX constraint in any row marks the whole column as expandable; this
        // check ignores letter case.
        maxColumns[i % columns] = true;
      }
    }
  }
  
  private void computeColumnWidths(final Container parent) {
    if (preferredColumnWidths == null || preferredColumnWidths.length != columns) {
      preferredColumnWidths = new int[columns];
    }
    Arrays.fill(preferredColumnWidths, 0);
    int comps = parent.getComponentCount();
    for (int i = 0; i < comps; i++) {
      int column = i % columns;
      // Each column takes the widest preferred width of the components in it.
      preferredColumnWidths[column] = Math.max(preferredColumnWidths[column], parent.getComponent(i).getPreferredSize().width);
    }
  }

  private void computeRowHeights(final Container parent) {
    int comps = parent.getComponentCount();
    // rowCount rounds up, so a partly filled last row still counts; for example, 5 components in 2
    // columns give 3 rows.
    int rows = rowCount(comps);
    if (rowHeights == null || rowHeights.length != rows) {
      rowHeights = new int[rows];
    }
    Arrays.fill(rowHeights, 0);
    for (int i = 0; i < comps; i++) {
      int row = i / columns;
      int height = parent.getComponent(i).getPreferredSize().height;
      rowHeights[row] = Math.max(rowHeights[row], height);
    }
  }
  
  private void distributeExtraWidth(final Container parent, final int[] preferredWidths, final Insets insets) {
    if (columnWidths == null || columnWidths.length != columns) {
      columnWidths = new int[columns];
    }
    int totalPreferredWidth = 0;
    int maxColumnCount = 0;
    int maxColumnWidth = 0;
    for (int i = 0; i < columns; i++) {
      if (maxColumns[i]) {
        maxColumnCount++;
        totalPreferredWidth += preferredWidths[i];
      } else {
        columnWidths[i] = preferredWidths[i];
        maxColumnWidth += columnWidths[i];
      }
    }
    int width = parent.getWidth();
    // Only width beyond all preferred widths and gaps is shared out; when the container is too
    // narrow, rest is 0 and no column shrinks.
    int rest = Math.max(width - insets.left - insets.right - (columns - 1) * hgap - maxColumnWidth - totalPreferredWidth, 0);
    int restMaxColumns = maxColumnCount;
    for (int i = 0; i < columns; i++) {
      if (maxColumns[i]) {
        // Each expandable column takes a rounded share of what remains, and the last one takes the
        // remainder; for example, 10 over 3 columns gives 3, 4, 3, so the pixels add up exactly.
        int add = Math.round((float)rest / restMaxColumns);
        rest -= add;
        restMaxColumns--;
        columnWidths[i] = preferredWidths[i] + add;
      }
    }
  }
  
  /**
   * Returns <CODE>true</CODE> if <CODE>component</CODE> has an attribute that
   * defines it to be maximized in x direction.
   * @param index the number of the column
   * @param component the component in this cell
   * @return <CODE>true</CODE> if the column should be expanded
   */
  private boolean isXMax(final int index, final Component component) {
    if (component != null) {
      Object cons = constraints.get(component);
      if (cons != null &&
          (((String)cons).equals(X_MAX) || ((String)cons).equals(MAX))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns <CODE>true</CODE> if <CODE>component</CODE> has an attribute that
   * defines it to be maximized in y direction.
   * @param index the number of the column
   * @param component the component in this cell
   * @return <CODE>true</CODE> if the row should be expanded
   */
  private boolean isYMax(final int index, final Component component) {
    if (component != null) {
      Object cons = constraints.get(component);
      if (cons != null &&
          (((String)cons).equals(Y_MAX) || ((String)cons).equals(MAX))) {
        return true;
      }
    }
    return false;
  }

  private int rowCount(final int compCount) {
    // Integer ceiling division; 0 components give 0 rows.
    return (compCount + columns - 1) / columns;
  }

}
