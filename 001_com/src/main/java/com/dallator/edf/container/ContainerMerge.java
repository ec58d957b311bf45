/*
 * Merges two distinct container nodes using NodeMerging, keeping one and dropping the other as
 * isPreserveFirst decides. When the first container ends in a list element and the second starts
 * with one, ListMerging then joins those two. Unless mergeAlways is set, the element names must
 * match, compared case-insensitively when isIgnoreCase is true. Unless read-only is ignored, the
 * dropped container must allow deletion and the kept one must allow insertion. Toolkits are
 * fetched per call and cleared in a finally block.
 */
package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeMerging;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.lists.ListMerging;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

/**
 * Merges two containers.
 */
public class ContainerMerge extends AbstractMerge {

  /**
   * When true, containers merge even if their element names differ.
   */
  private boolean mergeAlways;
  /**
   * Both nodes must be containers and must not be the same node.
   */
  private Node firstContainer;
  private Node secondContainer;

  /**
   * True only after NodeMerging reports success in the last performEditOperation.
   */
  private boolean performed;

  private XMLEditorKit editorKit;
  private ContainerToolkit containerToolkit;
  private ListToolkit listToolkit;

  private NodeMerging nodeMerging;
  private ListMerging listMerging;

  public ContainerMerge() {
    this(null);
  }

  public ContainerMerge(XMLEditorKit editorKit) {
    super(editorKit, "Container Merge");
  }

  public void setFirstContainer(Node firstContainer) {
    this.firstContainer = firstContainer;
  }

  public Node getFirstContainer() {
    return firstContainer;
  }

  public void setSecondContainer(Node secondContainer) {
    this.secondContainer = secondContainer;
  }

  public Node getSecondContainer() {
    return secondContainer;
  }

  public void setMergeAlways(boolean mergeAlways) {
    this.mergeAlways = mergeAlways;
  }

  public boolean isMergeAlways() {
    return mergeAlways;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeMerging != null) {
      nodeMerging.setEditorKit(editorKit);
    }
    if (listMerging != null) {
      listMerging.setEditorKit(editorKit);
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
      if ((containerToolkit != null) && (listToolkit != null) && canMerge()) {
        boolean preserveFirst = isPreserveFirst();
        Node preservedContainer = (preserveFirst ? firstContainer : secondContainer);
        Node deletedContainer = (preserveFirst ? secondContainer : firstContainer);
        // With preserveFirst true, the second container must not carry NO_DELETION and the first
        // must not carry NO_INSERTION.
        if (getIgnoreReadOnly() || !(editorKit.isRestrictedNode(deletedContainer, false, RestrictionSet.NO_DELETION) ||
                editorKit.isRestrictedNode(preservedContainer, true, RestrictionSet.NO_INSERTION))) {
          // The adjoining list elements, the last in the first container and the first in the
          // second, are looked up before the nodes are merged.
          Node firstRootElement = listToolkit.getLastListElement(firstContainer, true);
          Node secondRootElement = listToolkit.getFirstListElement(secondContainer, true);
          ensureNodeMerging();
          nodeMerging.setFirstNode(firstContainer);
          nodeMerging.setSecondNode(secondContainer);
          nodeMerging.setPreserveFirst(preserveFirst);
          nodeMerging.setBoundaryContainerList(getBoundaryContainerList());
          nodeMerging.performEditOperation();
          // Lists are joined, and performed is set, only if the node merge itself succeeded.
          if (nodeMerging.hasBeenPerformed()) {
            // Lists are joined only when both sides end in a list element.
            if ((firstRootElement != null) && (secondRootElement != null)) {
              ensureListMerging();
              listMerging.setFirstList(firstRootElement);
              listMerging.setSecondList(secondRootElement);
              listMerging.setBoundaryContainerList(getBoundaryContainerList());
              listMerging.setIgnoreReadOnly(getIgnoreReadOnly());
              listMerging.performEditOperation();
            }
            performed = true;
          }
        }
      }
    } finally {
      releaseToolkits();
    }
  }

  public boolean canBePerformed() {
    resetPerformed();
    try {
      editorKit = getEditorKit();
      containerToolkit = getContainerToolkit();
      listToolkit = getListToolkit();
      if (!canMerge()) {
        return false;
      }
      boolean preserveFirst = isPreserveFirst();
      Node preservedContainer = (preserveFirst ? firstContainer : secondContainer);
      Node deletedContainer = (preserveFirst ? secondContainer : firstContainer);
      // The same restriction test as in performEditOperation in negated form: it returns true when
      // read-only is ignored or neither restriction applies.
      if (!(getIgnoreReadOnly() || !editorKit.isRestrictedNode(deletedContainer, false, RestrictionSet.NO_DELETION) &&
                !editorKit.isRestrictedNode(preservedContainer, true, RestrictionSet.NO_INSERTION))) {
        return false;
      }
      return true;
    } finally {
      releaseToolkits();
    }
  }

  /**
   * For example "div" and "DIV" pass only when isIgnoreCase is true, or when mergeAlways is set;
   * passing the same node twice always fails.
   */
  private boolean canMerge() {
    return (containerToolkit.isContainer(firstContainer) && containerToolkit.isContainer(secondContainer) &&
        (firstContainer != secondContainer) && (mergeAlways || StringToolkit.stringEquals(firstContainer.getNodeName(), secondContainer.getNodeName(), isIgnoreCase())));
  }

  private void resetPerformed() {
    performed = false;
  }

  private void releaseToolkits() {
    editorKit = null;
    containerToolkit = null;
    listToolkit = null;
  }

  private void ensureNodeMerging() {
    if (nodeMerging == null) {
      // Read-only is ignored because both restrictions are checked in this class before the helper
      // runs.
      nodeMerging = new NodeMerging(getEditorKit());
      nodeMerging.setIgnoreReadOnly(true);
    }
  }

  private void ensureListMerging() {
    if (listMerging == null) {
      // Its read-only flag is copied from this operation on each call.
      listMerging = new ListMerging(getEditorKit());
    }
  }

}
