/*
 * Splits a table row group into a next twin and repeats the table's header and footer groups
 * around that twin. SplittableLayout.performLayout finds or creates the twin, then calls
 * attachFragment. attachFragment detaches the groups reached from findFirstSpacer and
 * findFirstSpecialCell, clones the header and footer groups of the source's parent into the twin's
 * parent, and invalidates the table grid when a clone was added. It then optionally runs a
 * RowRemovalLayout, hands rows from the insertion node onward to a SplitTailLayout with the twin,
 * and resolves collapsed borders for the cells of the source's last remaining row.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;

class HeaderFooterRepeater extends SplittableLayout {

  /**
   * When true, a RowRemovalLayout runs on the insertion row, or on the twin's first row, before
   * the split.
   */
  private boolean repeatHeaders = true;

  public HeaderFooterRepeater(ViewRoot root) {
    super(root);
  }

  @Override
  protected void attachFragment(Box source, Box node, Box twin) {
    // With no twin there is nothing to copy into or split toward.
    if (twin == null) {
      return;
    }
    TableRowGroupBox rowGrp = (TableRowGroupBox) source;
    if ((twin != null) && copyHeaderFooterGroups(source, twin.getParent(), twin)) {
      rowGrp.getParentTable().getTableData().getGrid().invalidate();
    }
    // When the twin is the source itself, only the header and footer copy happens.
    if (source != twin) {
      assert(node == null || node.getParent() == source);
      assert (source.getParent() != null);

      if (repeatHeaders) {
        RowRemovalLayout remover = new RowRemovalLayout(getViewRoot());
        remover.setContext(context);
        // The insertion node is used when it is a row; otherwise the twin's first child is used
        // and must be a row.
        if ((node != null) && node.isTableRow()) {
          remover.setRow((TableRowBoxView)node);
        } else {
          remover.setRow((TableRowBoxView) twin.getFirstChild());
        }
        remover.execute();
      }
      splitBefore(source, node, twin);

      // The split may leave the source with no rows, so only a non-empty group's last row is
      // visited. Cells that are null or have no view root are skipped.
      if (rowGrp.hasChildren()) {
        TableRowBoxView row = (TableRowBoxView) rowGrp.getLastChild();
        for(int i = 0; i < row.getCellCount(); i++) {
          TableCellBox cell = (TableCellBox)row.getCell(i);
          if (cell != null) {
            ViewRoot viewRoot = cell.getViewRoot();
            if (viewRoot != null) {
              cell.resolveCollapsedBorders();
            }
          }
        }
      }
    }
  }

  /**
   * First detaches each group on the chain from findFirstSpacer; the next group is read before
   * each detach. If that chain had at least one group, the chain from findFirstSpecialCell is
   * detached after it, and preCase makes that switch happen once. Then header and footer groups
   * that come before the source are cloned before the twin, and those after it are appended to
   * target. Returns true when at least one clone was added. For example, with header, body
   * (source) and footer groups, the header clone goes before the twin and the footer clone at the
   * end.
   */
  private final boolean copyHeaderFooterGroups(Box source, Box target, Box twin) {
    TableLayout table = target.getTableData();
    TableRowGroupBox group = table.findFirstSpacer();
    boolean preCase = true;
    boolean insertBefore = true;
    boolean result = false;
    while (group != null) {
      TableRowGroupBox spacer = group;
      group = spacer.findNextGroup();
      spacer.detachSingle();
      if (preCase && (group == null)) {
        preCase = false;
        group = table.findFirstSpecialCell();
      }
    }

    Box child = source.getParent().getFirstChild();
    while (child != null) {
      if (child.isTableRowGroupBoxView()) {
        TableRowGroupBox rowGrp = (TableRowGroupBox) child;
        if (rowGrp.isTableHeaderGroup() || rowGrp.isTableFooterGroup()) {
          TableRowGroupBox rowClone = (TableRowGroupBox) cloneSubtree(rowGrp);
          if (insertBefore) {
            target.insertBefore(rowClone, twin);
            result = true;
          } else {
            target.appendChild(rowClone);
            result = true;
          }
        } else if (rowGrp == source) {
          insertBefore = false;
        }
      }
      child = child.getNextSibling();
    }
    return result;
  }

  /**
   * Deep copy: clones the node, then recursively appends a clone of each child in order. The
   * finally step advances to the next sibling even if appendChild throws, but the exception still
   * propagates.
   */
  private Box cloneSubtree(Box tree) {
    Box result = null;
    if (tree != null) {
      result = tree.cloneBoxViewNode();
      if (tree.hasChildren()) {
        Box next = tree.getFirstChild();
        while(next != null) {
          try {
            result.appendChild(cloneSubtree(next));
          } finally {
            next = next.getNextSibling();
          }
        }
      }
    }
    return result;
  }

  public TableRowBoxView getInsertionNode() {
    return (TableRowBoxView) insertionNode;
  }

  public void setInsertionNode(TableRowBoxView insertionNode) {
    this.insertionNode = insertionNode;
  }

  public TableRowGroupBox getNode() {
    return (TableRowGroupBox) node;
  }

  public void setNode(TableRowGroupBox node) {
    this.node = node;
  }

  public boolean isRepeatHeaders() {
    return repeatHeaders;
  }

  public void setRepeatHeaders(boolean repeatHeaders) {
    this.repeatHeaders = repeatHeaders;
  }
}
