package com.dallator.edf.container;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

/**
 * Splits containers at a list of boundary points.
 * @see ContainerSplit
 */
public class ContainerMultiSplit extends EditOperation {

  private List nodes;
  /**
   * When true, a default block is inserted at each successful split position.
   */
  private boolean splitAtBoundary;

  private boolean modified;

  private XMLEditorKit activeKit;
  private ContainerSplit splitter;
  private BlockInsertion blockEditor;

  public ContainerMultiSplit() {
    this(null);
  }

  public ContainerMultiSplit(XMLEditorKit kit) {
    super(kit, "Container Multi Split");
  }

  /**
   * Defines the boundary points to split at.
   * @param nodes A list of split positions.
   */
  public void setNodes(List nodes) {
    this.nodes = nodes;
  }

  /**
   * Returns the boundary points to split at.
   * @return The split positions.
   */
  public List getNodes() {
    return nodes;
  }

  public void setSplitAtBoundary(boolean splitAtBoundary) {
    this.splitAtBoundary = splitAtBoundary;
  }

  public boolean isSplitAtBoundary() {
    return splitAtBoundary;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);
    if (splitter != null) {
      splitter.setEditorKit(kit);
    }
    if (blockEditor != null) {
      blockEditor.setEditorKit(kit);
    }
  }

  /**
   * Determines if this operation modified the edited document.
   * @return Will return <code>true</code> if this operation split one or more
   *      containers.
   */
  public boolean isModified() {
    return modified;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doEdit() {
    // Cleared first so isModified reflects only this run.
    resetModified();
    try {
      activeKit = getEditorKit();
      if (activeKit != null && nodes != null) {
        splitNodes(nodes);
      }
    } finally {
      clearKit();
    }
  }

  /**
   * Determines if any boundary point can be split.
   * @return <code>true</code> if there is any split able boundary point.
   */
  public boolean canSplit() {
    // Also clears the modified flag as a side effect.
    resetModified();
    try {
      activeKit = getEditorKit();
      if (activeKit == null || nodes == null) {
        return false;
      } else {
        return hasSplittable(nodes);
      }
    } finally {
      clearKit();
    }
  }

  /**
   * Splits the containers at all target boundary points.
   */
  private void splitNodes(List nodes) {
    // Check if there are target nodes.
    if (nodes == null || nodes.isEmpty()) {
      return;
    }

    ensureSplitter();
    // The splitter is reconfigured on each run since kit and silent mode can change between runs.
    splitter.setEditorKit(readItems());
    splitter.setSilent(isSilent());

    // splits at all target boundary points
    int cnt = nodes.size();
    for (int i = 0; i < cnt; i++) {
      splitter.setBoundaryPoint((BoundaryPoint) nodes.get(i));
      splitter.doEdit();
      if (splitter.isSplit()) {
        if (splitAtBoundary) {
          ensureBlockEditor();
          // The insertion uses the position the splitter reports for the split it just made, so
          // this must follow doEdit.
          blockEditor.setPosition(splitter.getSplitPosition());
          blockEditor.useDefaultBlock();
          // The block editor is reconfigured for every split point before it runs.
          blockEditor.setKeepSelection(false);
          blockEditor.setEditorKit(readItems());
          blockEditor.setSilent(isSilent());
          blockEditor.doEdit();
        }
        modified = true;
      }
    }
  }

  /**
   * Determines if one of the target boundary points is split able.
   */
  private boolean hasSplittable(List nodes) {
    // Check if there are target nodes.
    if (nodes == null || nodes.isEmpty()) {
      return false;
    }

    ensureSplitter();
    // Unlike splitNodes, the kit is not set here, so the splitter keeps the kit it was created or
    // last set with.
    splitter.setSilent(isSilent());

    // Check all target points for split ability.
    int cnt = nodes.size();
    for (int i = 0; i < cnt; i++) {
      splitter.setBoundaryPoint((BoundaryPoint) nodes.get(i));
      if (splitter.canSplit()) {
        // One split able is enough.
        return true;
      }
    }

    // If we reach this point then nothing is split able.
    return false;
  }

  private void resetModified() {
    modified = false;
  }

  private void clearKit() {
    activeKit = null;
  }

  private void ensureSplitter() {
    if (splitter == null) {
      splitter = new ContainerSplit(activeKit);
    }
  }

  private void ensureBlockEditor() {
    if (blockEditor == null) {
      blockEditor = new BlockInsertion(activeKit);
    }
  }
}
