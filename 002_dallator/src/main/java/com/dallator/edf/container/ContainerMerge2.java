/*
 * Merges neighbouring containers pairwise through one reused ContainerMerge, walking forward from
 * the first target or backward from the last. The targets are a node list, a single range or a
 * range array; each setter clears the other two, so at most one is set. doEdit performs the merges
 * and records in modified whether any pair merged. canMerge runs the same walk with the merger's
 * canMerge and stops at the first pair that can merge. Both methods set activeKit only for the
 * call and clear it in finally.
 */
package com.dallator.edf.container;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Merges all containers identified by a list of nodes into the first or last
 * of them. You can define whether to merge forward or backward.
 * <p>
 * A merger is a {@link ContainerMerge} operation.
 * @see ContainerMerge
 */
public class ContainerMerge2 extends EditOperation {

  private List nodes;
  private Range range;

  private Range[] ranges;

  private boolean forward = true;

  /**
   * Passed on to the merger to skip its container name check.
   * @see ContainerMerge#setSkipNameCheck(boolean)
   */
  private boolean preserveSpacing;

  private boolean modified;

  private XMLEditorKit activeKit;
  private ContainerMerge merger;
  /**
   * Reused buffer that range targets are collected into; it is created lazily on the first call
   * that works from a range.
   */
  private ArrayList containers;

  public ContainerMerge2() {
    this(null);
  }

  public ContainerMerge2(XMLEditorKit kit) {
    super(kit, "Container Merge");
  }

  public void setNodes(List nodes) {
    range = null;
    ranges = null;
    this.nodes = nodes;
  }

  public List getNodes() {
    return nodes;
  }

  public void setRange(Range range) {
    nodes = null;
    ranges = null;
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

  public void setRanges(Range[] ranges) {
    nodes = null;
    range = null;
    this.ranges = ranges;
  }

  public Range[] getRanges() {
    return ranges;
  }

  public void setForward(boolean forward) {
    this.forward = forward;
  }

  public boolean isForward() {
    return forward;
  }

  public void setPreserveSpacing(boolean preserveSpacing) {
    this.preserveSpacing = preserveSpacing;
  }

  public boolean isPreserveSpacing() {
    return preserveSpacing;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEditorKit(XMLEditorKit kit) {
    // Keeps a merger that already exists in step with the new kit. A merger not yet created takes
    // activeKit when ensureMerger builds it.
    super.setEditorKit(kit);
    if (merger != null) {
      merger.setEditorKit(kit);
    }
  }

  public boolean isModified() {
    return modified;
  }

  @Override
  public void doEdit() {
    // modified reports only this call, so it stays false when there is no kit or no target.
    resetModified();
    try {
      activeKit = getEditorKit();
      if (activeKit != null) {
        if (nodes != null) {
          mergeNodes(nodes);
        } else if (range != null) {
          ensureContainers();
          getContainerToolkit().collectContainer(range, containers, true);
          mergeNodes(containers);
        } else if (ranges != null) {
          ensureContainers();
          getContainerToolkit().collectContainer(ranges, containers, true);
          mergeNodes(containers);
        }
      }
    } finally {
      clearKit();
    }
  }

  /**
   * This also resets modified to false, so isModified reads false after this call even if an
   * earlier doEdit merged.
   */
  public boolean canMerge() {
    resetModified();
    try {
      activeKit = getEditorKit();
      if (activeKit == null) {
        return false;
      } else if (nodes != null) {
        return hasMergeable(nodes);
      } else if (range != null) {
        ensureContainers();
        getContainerToolkit().collectContainer(range, containers, true);
        return hasMergeable(containers);
      } else if (ranges != null) {
        ensureContainers();
        getContainerToolkit().collectContainer(ranges, containers, true);
        return hasMergeable(containers);
      } else {
        return false;
      }
    } finally {
      clearKit();
    }
  }

  private void mergeNodes(List nodes) {
    // Check if there are target nodes.
    if (nodes == null || nodes.isEmpty()) {
      return;
    }

    ensureMerger();
    merger.setEditorKit(readItems());
    merger.setSilent(isSilent());
    merger.setSkipNameCheck(preserveSpacing);
    merger.setForward(forward);

    // Forward trace for A, B, C: if A and B merge, A stays the first node and C is tried against
    // A. If they do not merge, B becomes the first node and C is tried against B. A single node
    // runs no iteration and changes nothing.
    int cnt = nodes.size();
    if (forward) {
      merger.setFirstNode((Node) nodes.get(0));
      for (int i = 1; i < cnt; i++) {
        merger.setSecondNode((Node) nodes.get(i));
        merger.doEdit();
        if (merger.isMerged()) {
          modified = true;
        } else {
          merger.setFirstNode(merger.getSecondNode());
        }
      }
    } else {
      // Mirrors the forward walk. For A, B, C, C starts as the second node and B is tried into it.
      // A is then tried against whichever node is still second.
      merger.setSecondNode((Node) nodes.get(cnt - 1));
      for (int i = cnt - 2; i >= 0; i--) {
        merger.setFirstNode((Node) nodes.get(i));
        merger.doEdit();
        if (merger.isMerged()) {
          modified = true;
        } else {
          merger.setSecondNode(merger.getFirstNode());
        }
      }
    }
  }

  /**
   * Determines if any pair of neighbouring target containers can be merged.
   */
  private boolean hasMergeable(List nodes) {
    // Check if there are target nodes.
    if (nodes == null || nodes.isEmpty()) {
      return false;
    }

    ensureMerger();
    merger.setEditorKit(readItems());
    merger.setSilent(isSilent());
    merger.setSkipNameCheck(preserveSpacing);
    merger.setForward(forward);

    int cnt = nodes.size();
    if (forward) {
      // Nothing is merged here, so after a failed pair the walk just moves its anchor on, and the
      // first true result ends it.
      merger.setFirstNode((Node) nodes.get(0));
      for (int i = 1; i < cnt; i++) {
        merger.setSecondNode((Node) nodes.get(i));
        if (merger.canMerge()) {
          return true;
        } else {
          merger.setFirstNode(merger.getSecondNode());
        }
      }
    } else {
      merger.setSecondNode((Node) nodes.get(cnt - 1));
      for (int i = cnt - 2; i >= 0; i--) {
        merger.setFirstNode((Node) nodes.get(i));
        if (merger.canMerge()) {
          return true;
        } else {
          merger.setSecondNode(merger.getFirstNode());
        }
      }
    }

    // If we reach this point then nothing is mergeable.
    return false;
  }

  private void resetModified() {
    modified = false;
  }

  private void clearKit() {
    activeKit = null;
  }

  private void ensureMerger() {
    // Built lazily with activeKit, so it is only reached while doEdit or canMerge has set that
    // field.
    if (merger == null) {
      merger = new ContainerMerge(activeKit);
    }
  }

  private void ensureContainers() {
    if (containers == null) {
      containers = new ArrayList();
    }
  }
}
