/*
 * Deletes a set of containers one at a time through one reused ContainerDeletion. The targets are
 * a node list, one range or a range array; each setter clears the other two. Range targets are
 * first collected into a reused container list. doEdit tries to delete every target and sets
 * modified if at least one deletion took effect. hasDeletable asks canDelete of each target and
 * stops at the first one that answers true. The editor kit is captured for the call and cleared in
 * finally.
 */
package com.dallator.edf.container;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ContainerMultiDelete extends EditOperation {

  private List nodes;
  private Range range;

  private Range[] ranges;

  private boolean modified;

  private XMLEditorKit activeKit;
  private ContainerDeletion editor;
  private ArrayList containers;

  public ContainerMultiDelete() {
    this(null);
  }

  public ContainerMultiDelete(XMLEditorKit kit) {
    super(kit, "Container Multi Deletion");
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

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEditorKit(XMLEditorKit kit) {
    // Passes the new kit on to a deletion editor that already exists; an editor created later
    // takes activeKit instead.
    super.setEditorKit(kit);
    if (editor != null) {
      editor.setEditorKit(kit);
    }
  }

  public boolean isModified() {
    return modified;
  }

  @Override
  public void doEdit() {
    // modified is cleared first, so it reflects only this run. The node list is checked before the
    // single range, and the range before the array.
    resetModified();
    try {
      activeKit = getEditorKit();
      if (activeKit != null) {
        if (nodes != null) {
          deleteNodes(nodes);
        } else if (range != null) {
          ensureContainers();
          getContainerToolkit().collectContainer(range, containers, true);
          deleteNodes(containers);
        } else if (ranges != null) {
          ensureContainers();
          getContainerToolkit().collectContainer(ranges, containers, true);
          deleteNodes(containers);
        }
      }
    } finally {
      clearKit();
    }
  }

  public boolean hasDeletable() {
    // This also resets modified to false, so a result from an earlier doEdit is no longer readable
    // through isModified.
    resetModified();
    try {
      activeKit = getEditorKit();
      if (activeKit == null) {
        return false;
      } else if (nodes != null) {
        return anyDeletable(nodes);
      } else if (range != null) {
        ensureContainers();
        getContainerToolkit().collectContainer(range, containers, true);
        return anyDeletable(containers);
      } else if (ranges != null) {
        ensureContainers();
        getContainerToolkit().collectContainer(ranges, containers, true);
        return anyDeletable(containers);
      } else {
        return false;
      }
    } finally {
      clearKit();
    }
  }

  /**
   * Removes all target nodes.
   */
  private void deleteNodes(List nodes) {
    // Check if there are target nodes.
    if (nodes == null || nodes.isEmpty()) {
      return;
    }

    ensureEditor();
    editor.setEditorKit(readItems());
    editor.setSilent(isSilent());

    // deletes all target nodes
    int cnt = nodes.size();
    // Every target is attempted, even after one is not deleted. For three containers of which only
    // the second can be deleted, modified still ends up true.
    for (int i = 0; i < cnt; i++) {
      editor.setContainer((Node) nodes.get(i));
      editor.doEdit();
      if (editor.isDeleted()) {
        modified = true;
      }
    }
  }

  /**
   * Determines if one of the target containers can be deleted.
   */
  private boolean anyDeletable(List nodes) {
    // Check if there are target nodes.
    if (nodes == null || nodes.isEmpty()) {
      return false;
    }

    ensureEditor();
    editor.setEditorKit(readItems());
    editor.setSilent(isSilent());

    // Check all target nodes for deletability.
    int cnt = nodes.size();
    // Nothing is deleted here, and one container that can be deleted is enough to answer true.
    for (int i = 0; i < cnt; i++) {
      editor.setContainer((Node) nodes.get(i));
      if (editor.canDelete()) {
        // One deletable container is enough.
        return true;
      }
    }

    // If we reach this point then nothing is deletable.
    return false;
  }

  private void resetModified() {
    modified = false;
  }

  private void clearKit() {
    activeKit = null;
  }

  private void ensureEditor() {
    if (editor == null) {
      // Built lazily with activeKit, so it is only reached while doEdit or hasDeletable has set
      // that field.
      editor = new ContainerDeletion(activeKit);
    }
  }

  private void ensureContainers() {
    if (containers == null) {
      containers = new ArrayList();
    }
  }
}
