/*
 * An abstract depth-first walk over a table element. visitTable calls onTable and then recurses
 * through element children, calling onRow or onGroup before descending into them and onCell for
 * cells, whose contents are never entered. Subclasses supply the four callbacks and can stop all
 * descent by overriding shouldSkipChildren, which is checked at every node, the table itself
 * included.
 */
package com.dallator.edf.tables;

import org.w3c.dom.Node;

abstract class TableWalker {

    private TableToolkit toolkit;

    public TableWalker(final TableToolkit toolkit) {
        this.toolkit = toolkit;
    }

    /**
     * Nothing happens when the toolkit or the node is null, or when the node is not named as a
     * table.
     */
    public void visitTable(final Node node) {
        if(toolkit != null &&
           node != null &&
           toolkit.hasTableName(node)) {
            onTable(node);
            visitNode(node);
        }
    }

    private void visitNode(final Node node) {
        if(!shouldSkipChildren() &&
           node.getNodeType() == Node.ELEMENT_NODE) {
            if(toolkit.hasTableCellName(node)) {
                onCell(node);
            } else {
                if(toolkit.hasTableRowName(node)) {
                    onRow(node);
                } else if(toolkit.hasTableGroupName(node)) {
                    onGroup(node);
                }

                // Elements that are neither rows nor groups are still descended into, so cells and
                // rows under other wrappers are reached.
                Node child = node.getFirstChild();

                while(child != null) {
                    visitNode(child);
                    child = child.getNextSibling();
                }
            }
        }
    }

    protected TableToolkit getToolkit() {
        return toolkit;
    }

    protected abstract void onCell(final Node cell);

    protected abstract void onRow(final Node row);

    protected abstract void onGroup(final Node group);

    protected abstract void onTable(final Node table);

    // extension point.
    protected boolean shouldSkipChildren() {
        return false;
    }
}
