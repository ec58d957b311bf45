/*
 * Walks a table element depth-first and calls the subclass hooks for the table and for each row
 * group, row and cell it meets. traverse starts only when a toolkit is present and the node has
 * the table name. Cells are handled but not descended into, so content inside a cell is never
 * visited. Subclasses stop the walk by returning true from abortTraverse.
 */
package com.dallator.edf.tables;

import org.w3c.dom.Node;

/**
 * Abstract base class. Provides utility methods to traverse tables.
 */
abstract class TableTraversion {

  /**
   * Toolkit instance
   */
  private TableToolkit toolkit;

  public TableTraversion(TableToolkit toolkit)
  {
    this.toolkit = toolkit;
  }

  public void traverse(Node table)
  {
    if (toolkit != null) {
      if (table != null) {
        if (toolkit.hasTableName(table)) {
          handleTable(table);
          traverseChildren(table);
        }
      }
    }
  }

  private void traverseChildren(Node container)
  {
    // Checked on entry to every node, so once it returns true each remaining recursive call
    // returns at once.
    if (abortTraverse()) {
      return;
    }
    // Non-element children such as text are skipped.
    if (container.getNodeType() == Node.ELEMENT_NODE) {
      if (toolkit.hasTableCellName(container)) {
        handleCell(container);
      } else {
        if (toolkit.hasTableRowName(container)) {
          handleRow(container);
        } else if (toolkit.hasTableGroupName(container)) {
          handleGroup(container);
        }
        // Row groups, rows and any other elements are descended into; only cells end the descent.
        Node child = container.getFirstChild();
        while (child != null) {
          traverseChildren(child);
          child = child.getNextSibling();
        }
      }
    }
  }

  protected TableToolkit getToolkit() {
    return toolkit;
  }

  protected abstract void handleCell(Node container);

  protected abstract void handleRow(Node container);

  protected abstract void handleGroup(Node container);

  protected abstract void handleTable(Node container);

  protected boolean abortTraverse() {
    return false;
  }

}
