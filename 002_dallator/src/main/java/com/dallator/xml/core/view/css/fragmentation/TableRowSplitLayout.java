/*
 * Splits a table cell into a next twin. findSplitNode returns no split node for trailing span
 * parts or for cells spanning several rows that already have a twin. A cell whose row group size
 * exceeds 1 runs a HeaderFooterRepeater that splits the enclosing row group at the next row of the
 * same group kind, and returns that twin's first row. Otherwise RowWrapLayout wraps the cell's row
 * and supplies the twin. attachFragment moves from the insertion node onward into the twin, runs
 * RowRemovalLayout on the twin's row unless the repeater already did so, and invalidates the table
 * grid.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

class TableRowSplitLayout extends SplittableLayout {

  /**
   * Set when findSplitNode delegated to HeaderFooterRepeater, which runs its own row removal.
   */
  private boolean handled = false;

  public TableRowSplitLayout(ViewRoot root) {
    super(root);
  }

  @Override
  protected Box findSplitNode(Box source) {
    TableCellBox cell = (TableCellBox) source;
    if (cell.isTrailingSpanPart() || ((cell.getRowSpan() > 1) && cell.hasNextTwin())) {
      return null;
    }
    if (cell.getRowGroupSize() > 1) {
      TableRowBoxView nextRow = findRowSpanStart(cell);
      if (nextRow != null) {

        TableRowGroupBox rowGroup = (TableRowGroupBox) cell.getRowView().getParent();
        HeaderFooterRepeater repeater = new HeaderFooterRepeater(getViewRoot());
        repeater.setNode(rowGroup);
        repeater.setInsertionNode(nextRow);
        repeater.setRepeatHeaders(true);
        repeater.setBreakMode(getBreakMode());
        repeater.setContext(context);
        repeater.execute();
        // The repeater must have placed nextRow first in its twin.
        assert((nextRow == null) || (repeater.getTwin().getFirstChild() == nextRow));
        handled = true;
        return repeater.getTwin().getFirstChild();
      } else {
        return null;
      }
    } else {
      RowWrapLayout layout = new RowWrapLayout(getViewRoot());
      layout.setRow((TableRowBoxView) source.getParent());
      layout.setBreakMode(getBreakMode());
      layout.setContext(context);
      layout.execute();
      return layout.getTwin();
    }
  }

  @Override
  protected void attachFragment(Box source, Box node, Box twin) {
    if (twin == null) {
      return;
    }
    if (source != twin) {
      splitBefore(source, node, twin);
      if (!handled) {
        RowRemovalLayout remover = new RowRemovalLayout(getViewRoot());
        remover.setRow((TableRowBoxView) twin.getParent());
        remover.setContext(context);
        remover.execute();
        handled = false;
      }
    }
    ((TableCellBox) source).getTableView().getTableData().getGrid().invalidate();
  }


  /**
   * Walks forward with getNextRow, passing over rows whose group is of another kind. skip starts
   * at 1, so the first row in a group of the same kind brings it to 0 and ends the walk. Returns
   * null when the rows run out.
   */
  private TableRowBoxView findRowSpanStart(TableCellBox cell) {
    TableRowBoxView next = cell.getRowView();
    TableRowGroupBox group = (TableRowGroupBox) cell.getRowView().getParent();
    int skip = 1;
    do {
      next = next.getNextRow();
      if (next == null) {
        break;
      }
      TableRowGroupBox nextGroup = (TableRowGroupBox) next.getParent();
      if (nextGroup.isSameKind(group)) {
        skip--;
      }
    } while (skip > 0);
    assert(next != null);
    if (next.getParent() != cell.getRowView().getParent()) {
    }
    return next;
  }

  public TableCellBox getNode() {
    return (TableCellBox) node;
  }

  public void setNode(TableCellBox node) {
    this.node = node;
  }

  public Box getInsertionNode() {
    return insertionNode;
  }

  public void setInsertionNode(Box insertionNode) {
    this.insertionNode = insertionNode;
  }
}
