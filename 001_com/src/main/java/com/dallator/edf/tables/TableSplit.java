/*
 * Splits one table into two at a block position between rows. findSplitPoint maps the requested
 * position to a split point and records the row there. performEditOperation then checks that row's
 * table against insertion restrictions and runs a TableRowSpanSplit on the row. If the point lies
 * inside a row group, a NodeSplit splits that group first, and the same NodeSplit then splits the
 * table itself. After a successful split, copies of the first table's groups of type 2 and 3 can
 * be placed at the top of the second table. The editor kit and table toolkit are held in fields
 * only while a call is running.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Node;

/**
 * This operation performs a vertical and optionally horizontal spanning cell splits and then a table split.
 */
public class TableSplit extends AbstractSplit {

  /**
   * When true (the default), performEditOperation calls cloneHeaderAndFooterRows after a
   * successful table split.
   */
  private boolean cloneHeaderAndFooter = true;

  /**
   * The first table resulting from the split.
   */
  private Node firstTable;

  /**
   * The second table resulting from the split.
   */
  private Node secondTable;

  /**
   * Set only after the table-level NodeSplit reports that it ran; resetState clears it at the
   * start of every performEditOperation.
   */
  private boolean performed;

  /**
   * Boundary between the two resulting tables, taken from the table-level NodeSplit.
   */
  private BoundaryPoint splitBoundary;

  /**
   * Holds a value only while performEditOperation or canBePerformed runs, because releaseToolkits
   * sets it back to null in their finally blocks. The helper and ensure methods read it, so they
   * only work inside those calls.
   */
  private XMLEditorKit editorKit;

  private TableToolkit tableToolkit;

  /**
   * The sub-operations are created lazily by the ensure methods and reused across calls.
   */
  private NodeSplit nodeSplit;

  private TableRowSpanSplit rowSpanSplit;

  private ChildInsertion childInsertion;

  /**
   * The table row at the split position.
   */
  private Node row;

  /**
   * Constructs an uninitialized TableSplit instance. No execution is possible
   * unless an EditorKit has been set (setEditorKit( EditorKit )).
   */
  public TableSplit()
  {
    this(null);
  }

  /**
   * Constructs an initialized TableSplit instance for row-wise table splits.
   */
  public TableSplit(XMLEditorKit editorKit)
  {
    super(editorKit, "Table Split");
  }

  /**
   * When setting this to <code>true</code>, the header and footer groups of the first table
   * are cloned into the second table.
   */
  public void setCloneHeaderAndFooter(boolean flag)
  {
    this.cloneHeaderAndFooter = flag;
  }

  public boolean getCloneHeaderAndFooter()
  {
    return cloneHeaderAndFooter;
  }

  /**
   * @see com.dallator.edf.editop.AbstractSplit#setEditorKit(com.dallator.edf.XMLEditorKit)
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    // Sub-operations that already exist are reused, so they are given the new kit here as well.
    super.setEditorKit(editorKit);
    if (nodeSplit != null) {
      nodeSplit.setEditorKit(editorKit);
    }
    if (rowSpanSplit != null) {
      rowSpanSplit.setEditorKit(editorKit);
    }
    if (childInsertion != null) {
      childInsertion.setEditorKit(editorKit);
    }
  }

  public Node getFirstTable()
  {
    return firstTable;
  }

  public Node getSecondTable() {
    return secondTable;
  }

  public BoundaryPoint getSplitBoundary() {
    if (splitBoundary != null) {
      // Builds a new BoundaryPoint from the stored one on each call; returns null until a split
      // has been performed.
      return new BoundaryPoint(splitBoundary);
    }
    return null;
  }

  public boolean hasBeenPerformed()
  {
    return performed;
  }

  public void performEditOperation()
  {
    // Results of an earlier run are cleared first, so a run that stops early reports that nothing
    // was performed.
    resetState();
    try {
      // Both fields must be set before findSplitPoint, which uses them and also sets row.
      editorKit = getEditorKit();
      tableToolkit = getTableToolkit();
      boolean insertAfter = isInsertAfter();
      BoundaryPoint position = findSplitPoint(getPosition(), insertAfter);
      if (position != null) {
        if (row != null) {
          Node table = tableToolkit.getTableForRow(row);
          // The restriction check is made once here, on the whole table. The sub-operations are
          // created with ignoreReadOnly set, so they do not check again.
          if ((table != null) && ((getIgnoreReadOnly()) || (!editorKit.isRestrictedNode(table, false, RestrictionSet.NO_INSERTION)))) {
            ensureRowSpanSplit();
            rowSpanSplit.setRow(row);
            rowSpanSplit.setBoundaryContainerList(getBoundaryContainerList());
            rowSpanSplit.setVirtualMode(true);
            // Cells spanning at the split row are handled by the TableRowSpanSplit before any DOM
            // node is split.
            rowSpanSplit.performEditOperation();
            // When the point lies inside a row group, that group is split first. Its split
            // boundary replaces position, so the next test sees the container one level up. A null
            // boundary ends the operation.
            if (tableToolkit.isTableRowGroup(position.getContainer())) {
              ensureNodeSplit();
              nodeSplit.setPosition(position);
              nodeSplit.setInsertAfter(insertAfter);
              nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
              nodeSplit.performEditOperation();
              position = nodeSplit.getSplitBoundary();
            }
            if (position != null) {
              // The same NodeSplit instance is reused, and each of its settings is overwritten
              // before this second run.
              if (tableToolkit.isTable(position.getContainer())) {
                ensureNodeSplit();
                nodeSplit.setPosition(position);
                nodeSplit.setInsertAfter(insertAfter);
                nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
                nodeSplit.performEditOperation();
                // When the NodeSplit did not run, performed stays false and the table getters keep
                // returning null.
                if (nodeSplit.hasBeenPerformed()) {
                  firstTable = nodeSplit.getFirstNode();
                  secondTable = nodeSplit.getSecondNode();
                  splitBoundary = nodeSplit.getSplitBoundary();
                  if (cloneHeaderAndFooter) {
                    cloneHeaderAndFooterRows();
                  }
                  performed = true;
                }
              }
            }
          }
        }
      }
    }
    finally {
      // Runs on every exit, including exceptions, so the kit and toolkit are not kept between
      // calls.
      releaseToolkits();
    }
  }

  /**
   * Repeats the checks of performEditOperation without changing the document. As a side effect,
   * findSplitPoint overwrites row.
   */
  public boolean canBePerformed() {
    try {
      editorKit = getEditorKit();
      tableToolkit = getTableToolkit();
      boolean insertAfter = isInsertAfter();
      BoundaryPoint position = findSplitPoint(getPosition(), insertAfter);
      if (position != null) {
        if (row != null) {
          Node table = tableToolkit.getTableForRow(row);
          if ((table != null) && ((getIgnoreReadOnly()) || (!editorKit.isRestrictedNode(table, false, RestrictionSet.NO_INSERTION)))) {
            return true;
          }
        }
      }
      return false;
    } finally {
      releaseToolkits();
    }
  }

  /**
   * Returns the split point for position, or null, and sets row. The block-level iterator is asked
   * for the element at position with the flag false (sibling0) and then true (sibling1). When they
   * differ, position already lies between two blocks and is returned unchanged. When they are the
   * same block and position normalization is on, a boundary point of that block is returned: with
   * the true flag if the block has a previous sibling, otherwise with the false flag if it has a
   * next sibling.
   */
  private BoundaryPoint findSplitPoint(BoundaryPoint position, boolean insertAfter) {
    row = null;
    BoundaryContainer sibling0 = editorKit.getBlockLevelIterator().getElement(position, false, false);
    if (sibling0 != null) {
      BoundaryContainer sibling1 = editorKit.getBlockLevelIterator().getElement(position, true, false);
      if (sibling1 != null) {
        // The row is taken from the block after the position, but only when the block before it
        // is a table row.
        if (tableToolkit.isTableRow(sibling1) ) {
          row = RangeToolkit.getSingleNodeFragmentNode(sibling0);
        }
        if (!sibling1.equals(sibling0)) {
          return position;
        }
        if (isNormalizePosition()) {
          BoundaryContainer sibling = editorKit.getBlockLevelIterator().getPreviousSibling(sibling0);
          if (sibling != null) {
            return editorKit.getBoundaryPoint(sibling0, true, false);
          }
          sibling = editorKit.getBlockLevelIterator().getNextSibling(sibling0);
          if (sibling != null) {
            return editorKit.getBoundaryPoint(sibling0, false, false);
          }
        }
      }
    }
    return null;
  }

  /**
   * The groups are deep-cloned, clone rules are applied, and each copy is inserted at child index
   * 0 of the second table. The group stored in footer (type 3) goes in first and the one stored in
   * header (type 2) second. The header therefore ends up in front, followed by the footer and then
   * the second table's existing children.
   */
  private void cloneHeaderAndFooterRows() {
    if ((firstTable != null) && (secondTable != null)) {
      Node footer = tableToolkit.getFirstTableGroup(firstTable, (short) 3);
      if (footer != null) {
        ensureChildInsertion();
        childInsertion.setBoundaryContainerList(getBoundaryContainerList());
        childInsertion.setPosition(secondTable, 0);
        Node cloned = footer.cloneNode(true);
        editorKit.applyCloneRules(cloned);
        childInsertion.setNode(cloned);
        childInsertion.performEditOperation();
      }
      Node header = tableToolkit.getFirstTableGroup(firstTable, (short) 2);
      if (header != null) {
        ensureChildInsertion();
        childInsertion.setBoundaryContainerList(getBoundaryContainerList());
        childInsertion.setPosition(secondTable, 0);
        Node cloned = header.cloneNode(true);
        editorKit.applyCloneRules(cloned);
        childInsertion.setNode(cloned);
        childInsertion.performEditOperation();
      }
    }
  }

  private void resetState() {
    firstTable = null;
    secondTable = null;
    performed = false;
    splitBoundary = null;
  }

  private void releaseToolkits()
  {
    editorKit = null;
    tableToolkit = null;
  }

  private void ensureNodeSplit() {
    if (nodeSplit == null) {
      nodeSplit = new NodeSplit(editorKit);
      nodeSplit.setIgnoreReadOnly(true);
    }
  }

  private void ensureRowSpanSplit() {
    if (rowSpanSplit == null) {
      rowSpanSplit = new TableRowSpanSplit(editorKit);
      rowSpanSplit.setIgnoreReadOnly(true);
    }
  }

  private void ensureChildInsertion() {
    if (childInsertion == null) {
      childInsertion = new ChildInsertion(editorKit);
      childInsertion.setIgnoreReadOnly(true);
    }
  }
}
