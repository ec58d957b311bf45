/*
 * Deletes a container node by passing it to a lazily created NodeCutting helper. If the container
 * holds list elements at its start or end, a ListRootCleanup helper then runs once for the first
 * and once for the last of them. The editor kit and toolkits are fetched at the start of each call
 * and cleared in a finally block, so they are valid only during that call. canBePerformed repeats
 * the container and restriction checks without touching the document. The caller sets the target
 * with setContainer before calling performEditOperation.
 */
package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.lists.ListRootCleanup;
import com.dallator.edf.lists.ListToolkit;

import org.w3c.dom.Node;

/**
 * Deletes the specified container.
 * <p>
 * Preconditions:
 * <ul>
 * <li>If the container is restricted the no deletion restriction is checked.
 * </ul>
 */
public class ContainerDeletion extends EditOperation {

  /**
   * The node to delete; unless ContainerToolkit.isContainer accepts it, neither operation
   * proceeds.
   */
  private Node container;
  /**
   * True only when the last performEditOperation reached the cut; both public operations reset it
   * to false first.
   */
  private boolean performed;

  /**
   * Per-call references, assigned at the start of each public operation and nulled by
   * releaseToolkits.
   */
  private XMLEditorKit editorKit;
  private ContainerToolkit containerToolkit;
  private ListToolkit listToolkit;

  /**
   * Helpers created on first use and reused by later calls; setEditorKit passes the kit on to any
   * that already exist.
   */
  private NodeCutting nodeCutting;
  private ListRootCleanup listRootCleanup;

  public ContainerDeletion() {
    this(null);
  }

  public ContainerDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Container Deletion");
  }

  public void setContainer(Node container) {
    this.container = container;
  }

  public Node getContainer() {
    return container;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeCutting != null) {
      nodeCutting.setEditorKit(editorKit);
    }
    if (listRootCleanup != null) {
      listRootCleanup.setEditorKit(editorKit);
    }
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    resetPerformed();
    try {
      editorKit = getEditorKit();
      containerToolkit = getContainerToolkit();
      listToolkit = getListToolkit();
      if ((editorKit != null) && (containerToolkit != null) && (listToolkit != null)) {
        boolean canPerform = true;
        // A node that is not a container is rejected before any restriction lookup.
        if (!containerToolkit.isContainer(container)) {
          canPerform = false;
        } else if (!getIgnoreReadOnly()
            && editorKit.isRestrictedNode(container, false, RestrictionSet.NO_DELETION)) {
          canPerform = false;
        }
        if (canPerform) {
          // Both list ends are looked up before the cut, while the container is still in place;
          // either may be null.
          Node firstListElement = listToolkit.getFirstListElement(container, true);
          Node lastListElement = listToolkit.getLastListElement(container, true);
          ensureNodeCutting();
          // Shares this operation's boundary container list so the helper's edits are tracked in
          // the same list.
          nodeCutting.setBoundaryContainerList(getBoundaryContainerList());
          nodeCutting.setNode(container);
          nodeCutting.performEditOperation();
          // Cleanup runs when at least one end was found, and always for both ends in order, so
          // one of the calls may receive null.
          if (firstListElement != null || lastListElement != null) {
            ensureListRootCleanup();
            listRootCleanup.setBoundaryContainerList(getBoundaryContainerList());
            listRootCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
            listRootCleanup.setList(firstListElement);
            listRootCleanup.performEditOperation();
            listRootCleanup.setList(lastListElement);
            listRootCleanup.performEditOperation();
          }
          // Marked as performed once the cut has run, whether or not any list cleanup took place.
          performed = true;
        }
      }
    } finally {
      // Runs even if a helper throws, so stale toolkit references are never kept between calls.
      releaseToolkits();
    }
  }

  /**
   * Returns false when the kit or a toolkit is missing, when the node is not a container, or when
   * a deletion restriction applies; the document is left unchanged.
   */
  public boolean canBePerformed() {
    resetPerformed();
    try {
      editorKit = getEditorKit();
      containerToolkit = getContainerToolkit();
      listToolkit = getListToolkit();
      boolean canPerform = true;
      if ((editorKit == null) || (containerToolkit == null) || (listToolkit == null)) {
        canPerform = false;
      } else if (!containerToolkit.isContainer(container)) {
        canPerform = false;
      } else if (!getIgnoreReadOnly()
          && editorKit.isRestrictedNode(container, false, RestrictionSet.NO_DELETION)) {
        canPerform = false;
      }
      return canPerform;
    } finally {
      releaseToolkits();
    }
  }

  private void resetPerformed() {
    performed = false;
  }

  private void releaseToolkits() {
    editorKit = null;
    containerToolkit = null;
    listToolkit = null;
  }

  private void ensureNodeCutting() {
    if (nodeCutting == null) {
      // Uses the per-call editorKit field, so it may only be called during performEditOperation;
      // read-only is ignored because the restriction was already checked here.
      nodeCutting = new NodeCutting(editorKit);
      nodeCutting.setIgnoreReadOnly(true);
    }
  }

  private void ensureListRootCleanup() {
    if (listRootCleanup == null) {
      // Its ignore-read-only flag is not fixed here but copied from this operation on every call.
      listRootCleanup = new ListRootCleanup(editorKit);
    }
  }

}
