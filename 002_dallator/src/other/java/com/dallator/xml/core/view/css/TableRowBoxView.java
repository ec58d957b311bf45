/*
 * Represents a table row that sits inside a row group inside the table, and reaches the table's
 * layout data and TableFormatter through that grandparent. Its cells live in a list indexed by
 * column whose slots may be null; getFirstCell and getNextCell skip empty slots, and
 * hasForeignCells walks them to find cells owned by another row. Row navigation steps to siblings
 * first and crosses into neighbouring row groups when none is left. When the table collapses
 * borders, updateBoxStyle swaps the row's border edge into borderStyle before TableFormatter
 * updates the row borders.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/** 
 * Table-row box view.
 */ 
public class TableRowBoxView extends BoxView {

   //------------------------------------------------------------------------| Constants

   private static final boolean CHECKS_ENABLED = false;
   
   //------------------------------------------------------------------------| Fields
   
   private Edge borderStyle;
   
   /**
    * Set by setCells; getCellCount and getCell read it without a null check, so it must be set
    * before cells are queried.
    */
   private List cells;
   
   /**
    * Set from outside; isAtTableStart treats index 0 as the table start.
    */
   private int columnIndex;
   
   private int rowSpanIndex;
   
   private boolean flag = false;
   
   //------------------------------------------------------------------------| Construction

   public TableRowBoxView(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
      super(node, viewRoot, pseudoElement);
   }

   //------------------------------------------------------------------------| CSSViewNode implementation

   @Override
   public final boolean isTableRowBoxView() {
     return true;
   }
   
   @Override
   public short getBoxViewType() {
     return 5;
   }
   
   @Override
   public final boolean needsLayout(int mask) {
      // A pending table layout marks the row as needing layout, whatever the mask.
      return getTableFormatter().isLayoutPending() || super.needsLayout(mask);
   }

   //------------------------------------------------------------------------| Management methods

   public final BoxView getTable() {
      // The parent is the row group, and its parent is taken as the table; the cast fails if that
      // grandparent is not a BoxView.
      return (BoxView)getParent().getParent();
   }

   public final TableFormatter getTableFormatter() {
      return (TableFormatter)getTable().getFormatter();
   }
   
   public final int countCells() {
      return getCellCount();
   }

   public final int getCellCount() {
      return cells.size();
   }
   
   public void setCells(List cells) {
      this.cells = cells;
   }

   public Edge getBorderStyle() {
      return borderStyle;
   }
   
   public void setColumnIndex(int index) {
      columnIndex = index;
   }

   public final int getColumnIndex() {
      return columnIndex;
   }

   public final TableRowGroupBox getRowGroup() {
      return (TableRowGroupBox)getParent();
   }

   final boolean isAtTableStart() {
      TableLayout data = getTable().getTableData();
      // The assertion, checked only when assertions are enabled, requires the computed answer to
      // match whether this row is the table data's first row.
      assert (getColumnIndex() == 0 || ( isFirstInGroup() && (TableRowGroupBox)getParent()
            == data.findStartCell() )) == ( this == data.getFirstRow() );
      return getColumnIndex() == 0 || ( isFirstInGroup() && (TableRowGroupBox)getParent()
      == data.findStartCell() );
   }

   public final boolean isLastInRowGroup() {
      // True only when this row ends its group and the group ends its own parent.
      return isLastChild() && getRowGroup().isLastChild();
   }

   public final boolean isLastRow() {
      return this == getTable().getTableData().getLastRow();
   }

   final boolean isFirstInGroup() {
      // Only meaningful for rows whose parent is a row group, which the assertion checks.
      assert getParent().isTableRowGroup();
      return isFirstChild();
   }

   final boolean isLastInGroup() {
      assert getParent().isTableRowGroup();
      return isLastChild();
   }
   
   public final TableRowBoxView getNextRow() {
      return findNextRow(true);
   }

   public final TableRowBoxView findNextRow(boolean step) {
      // The next sibling row takes precedence; otherwise the first row of the next row group is used.
      if (getNextSibling() != null) {
         return (TableRowBoxView)getNextSibling();
      } else {
         // step is passed through to the row-group search; when no group is found, the result is
         // null.
         TableRowGroupBox group = ((TableRowGroupBox)getParent()).findNextRowGroup(step);
         return (group != null ? group.getFirstRow() : null);
      }
   }

   public final TableRowBoxView getPreviousRow() {
      return findPreviousRow(true);
   }
   
   public final TableRowBoxView findPreviousRow(boolean step) {
      if (getPreviousSibling() != null) {
         return (TableRowBoxView)getPreviousSibling();
      } else {
         // Mirrors findNextRow, taking the last row of the previous group.
         TableRowGroupBox group = ((TableRowGroupBox)getParent()).findPreviousRowGroup(step);
         return (group != null ? group.getLastRow() : null);
      }
   }

   public final TableCellBox getFirstCell() {
      TableCellBox cell = null;
      // Returns the first non-null slot, or null for a row whose slots are all empty or that has
      // no slots.
      for (int i = 0; cell == null && i < countCells(); i++) {
         cell = getCell(i);
      }
      return cell;
   }

   public final TableCellBox getNextCell(TableCellBox cell) {
      // Scanning starts at the cell's column end. Example: a cell ending at 3, with slot 3 empty
      // and slot 4 holding c, returns c; if the scan reaches the end with only empty slots, null
      // is returned.
      if (cell.isLastColumn()) {
         return null;
      }
      int next = cell.getColumnEnd();
      do {
         cell = getCell(next++);
      } while (cell == null && next < countCells());
      return cell;
   }

   public final List getCells() {
      // Returns a new list, so callers cannot change the row's cells through it.
      return new ArrayList(cells);
   }

   public final TableCellBox getCell(int index) {
      // Out-of-range indexes answer null instead of throwing, which lets getNextCell probe past
      // the last slot.
      return (0 <= index && index < cells.size() ? (TableCellBox)cells.get(index) : null);
   }

   final TableRowBoxView getAdjacentRow(boolean backwards) {
      return (backwards ? getPreviousRow() : getNextRow());
   }

   public boolean isSpanning() {
      return false;
   }
    
    public void setRowSpanIndex(final int index) {
        this.rowSpanIndex = index;
    }
    
    public int getRowSpanIndex() {
        return this.rowSpanIndex;
    }
    
    public boolean getFlag() {
        return this.flag;
    }
    
    public void setFlag(final boolean flag) {
        this.flag = flag;
    }
    
   //------------------------------------------------------------------------| Access methods

   @Override
   void updateBoxStyle() {
      super.updateBoxStyle();
      // The row's margins are reset first, so it keeps no margins of its own.
      marginEdge.reset();
      if (getTable().getTableData().isBorderCollapsed()) {
         // The spare Edge is created once and reused on every later update.
         if (borderStyle == null) {
            borderStyle = new Edge((short)0);
         }
         // swap the row's own border edge with the stored one
         final Edge t = borderStyle;
         // After the swap, borderStyle holds the edge just computed from the style and borderEdge
         // holds the spare, before TableFormatter updates the row borders.
         borderStyle = borderEdge;
         borderEdge = t;
         TableFormatter.updateRowBorders(this);
      } else {
         // Separate borders keep no style copy, so getBorderStyle answers null.
         borderStyle = null;
      }
      // In both branches, the row's own border values are cleared and its padding reset, after any
      // formatter call.
      borderEdge.clearValues();
      paddingEdge.reset();
   }

   public boolean hasForeignCells() {
      TableCellBox cell = getFirstCell();
      while (cell != null) {
         // A cell counts as foreign when its row view is not this row.
         if (cell.getRowView() != this) {
            return true;
         }
         cell = getNextCell(cell);
      }
      return false;
   }

   @Override
   Box createTwin() {
      // The twin shares node, view root and pseudo element but starts with fresh fields, so its
      // cells and indexes must be set again.
      return new TableRowBoxView(node, viewRoot, pseudoElement);
   }

   public boolean hasNoChildContent() {
      // True when no child has children of its own, including when there are no children; the loop
      // stops at the first child that has some.
      Box child = getFirstChild();
      boolean noContent = true;
      while (noContent && child != null) {
         if (child.hasChildren()) {
            noContent = false;
         }
         child = child.getNextSibling();
      }
      return noContent;
   }

}
