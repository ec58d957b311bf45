/*
 * Places a ColumnLayoutPass under a box's parent with the box's next sibling as insertion point,
 * so the pass follows the box rather than preceding it as in BoxRelocator. A table cell is handled
 * by a nested BreakLayout on its parent. A table row additionally gets a layout state that depends
 * on whether its table collapses borders.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

public class BreakLayout extends ConfigurableLayout {

  /**
   * Break mode kept here and served by the overridden accessors.
   */
  private short breakMode2;


  public BreakLayout(ViewRoot root) {
    super(root);
  }


  @Override
  public void performLayout() {
    // An inline node has its parent box reference cleared before any break is placed.
    if (node.isInline()) {
      ((InlineBoxView)node).setParentBox(null);
    }
    if (node.isTableCell()) {
      breakTableCell((TableCellBox) node, breakMode2);
      return;
    }

    if (node.isTableRow()) {
      breakTableRow((TableRowBoxView) node, breakMode2);
    } else {
      ColumnLayoutPass pass = new ColumnLayoutPass(getViewRoot());
      pass.setParent(node.getParent());
      pass.setNextSibling(node.getNextSibling());
      pass.setBreakMode(breakMode2);
      pass.setContext(context);
      pass.execute();
    }
  }

  private void breakTableCell(TableCellBox node, short breakMode2) {
    BreakLayout breaker = new BreakLayout(getViewRoot());
    breaker.setNode(node.getParent());
    breaker.setBreakMode(breakMode2);
    breaker.setContext(context);
    breaker.execute();
  }

  private void breakTableRow(TableRowBoxView node, short breakMode) {
    ColumnLayoutPass layout = new ColumnLayoutPass(getViewRoot());
    layout.setParent(node.getParent());
    layout.setNextSibling(node.getNextSibling());
    layout.setBreakMode(breakMode);
    layout.setContext(context);
    layout.execute();
    // State 2 for collapsed borders and 1 otherwise, set on the row itself.
    if (node.getTable().getTableData().isBorderCollapsed()) {
      node.setLayoutState((short) 2);
    } else {
      node.setLayoutState((short) 1);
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
    this.breakMode2 = breakMode;
  }

  @Override
  public short getBreakMode() {
    return breakMode2;
  }
}
