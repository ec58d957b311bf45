/*
 * Moves a box by running a ColumnLayoutPass under the box's parent with the box itself as next
 * sibling. performLayout picks a path from the kind of node. A table cell is handled by a nested
 * relocator on its parent. A table row may be swapped for the parent of its row group when it
 * follows a header group. A float is moved unless its clear side is 2. Node, break mode and
 * PageBreakInfo context must be set before execute, and every nested pass or relocator gets the
 * same break mode and context.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class BoxRelocator extends ConfigurableLayout {

  /**
   * Break mode kept here and served by the overridden accessors, so ConfigurableLayout's own break
   * mode field is not used by this class.
   */
  private short breakMode3;


  public BoxRelocator(ViewRoot root) {
    super(root);
  }

  @Override
  public void performLayout() {
    if (node.isTableCell()) {
      // A cell is not relocated alone: a nested relocator runs on the cell's parent, which takes
      // the row branch when that parent is a table row.
      relocateCell((TableCellBox) node, breakMode3);

    } else if (node.isTableRow()) {
      relocateRow((TableRowBoxView) node, breakMode3);

    } else if (node.isFloatedBoxView()) {
      relocateFloat((FloatBox) node, breakMode3);

    } else {
      // Any other box gets a pass inserted under its parent, placed before the box.
      ColumnLayoutPass pass = new ColumnLayoutPass(getViewRoot());
      pass.setParent(node.getParent());
      pass.setNextSibling(node);
      pass.setBreakMode(breakMode3);
      pass.setContext(context);
      pass.execute();
    }
  }

  private void relocateCell(TableCellBox node, short breakMode) {
    BoxRelocator breaker = new BoxRelocator(getViewRoot());
    breaker.setNode(node.getParent());
    breaker.setBreakMode(breakMode);
    breaker.setContext(context);
    breaker.execute();
  }

  private void relocateRow(TableRowBoxView node, short breakMode) {
    // breakNode starts as the row. When the row is the first row of a non-header group that
    // directly follows a header group, it becomes the row group's parent, so the pass is placed
    // before that box instead of before the row.
    Box breakNode = node;
    if (startsAfterHeader(node)) {
      Box rowGrp = getRowGroup(node);
      if (rowGrp != null) {
        rowGrp = rowGrp.getParent();
      }
      if (rowGrp != null) {
        breakNode = rowGrp;
      }
    }
    Box before = breakNode.getPreviousSibling();
    ColumnLayoutPass layout = new ColumnLayoutPass(getViewRoot());
    layout.setParent(breakNode.getParent());
    layout.setNextSibling(breakNode);
    layout.setBreakMode(breakMode);
    layout.setContext(context);
    layout.execute();
    // The layout state is set on breakNode, which may not be the row: 2 for a collapsed-border
    // table, 1 otherwise.
    if (node.getTable().getTableData().isBorderCollapsed()) {
      breakNode.setLayoutState((short) 2);
    } else {
      breakNode.setLayoutState((short) 1);
    }
  }

  /**
   * True only when the row is its group's first child, the group is not a header group, and the
   * previous row group from findPreviousRowGroup(false) is a header group. For example, the first
   * row of a body group right after a header group gives true, while the second row, or the
   * header's own first row, gives false.
   */
  private boolean startsAfterHeader(TableRowBoxView node) {
    if (!node.isFirstChild()) {
      return false;
    }
    TableRowGroupBox grp = getRowGroup(node);
    if (grp == null) {
      return false;
    }

    TableRowGroupBox prev = grp.findPreviousRowGroup(false);
    if (grp.isTableHeaderGroup()) {
      // A header group is expected to have no previous row group.
      assert(prev == null);
      return false;
    }
    if (prev == null) {
      return false;
    }
    return prev.isTableHeaderGroup();
  }

  /**
   * Returns null when the row's parent is not a row group box; the parent itself must not be null.
   */
  private static TableRowGroupBox getRowGroup(TableRowBoxView node) {
    Box grp = node.getParent();
    return grp.isTableRowGroupBoxView() ? (TableRowGroupBox) grp : null;
  }

  private void relocateFloat(FloatBox node, short breakMode) {
    // Floats whose clear side is 2 are left where they are. Others are moved, and afterwards their
    // content style is reset to null.
    if (node.getClearSide() != 2) {
      ColumnLayoutPass layout = new ColumnLayoutPass(getViewRoot());
      layout.setParent(node.getParent());
      layout.setNextSibling(node);
      layout.setBreakMode(breakMode);
      layout.setContext(context);
      layout.execute();
      node.setContentStyle(null);
    }
  }


  public void setNode(Box node) {
    this.node = node;
  }

  public Box getNode() {
    return node;
  }

  @Override
  public void setBreakMode(short breakMode) {
    this.breakMode3 = breakMode;
  }

  @Override
  public short getBreakMode() {
    return breakMode3;
  }
}
