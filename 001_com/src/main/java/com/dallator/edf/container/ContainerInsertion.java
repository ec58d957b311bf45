/*
 * Creates a container element and puts it either around a range's content or at a single position.
 * In range mode, NodeInjection moves the range's children into the new element, and then the empty
 * format of every root block format is applied to each block-level child. In position mode, the
 * container is built holding a clone of the block at the position and is inserted by
 * BlockInsertion. setRange and setPositionImpl clear each other, so whichever was set last decides
 * the mode. Toolkits are fetched per call and released in a finally block.
 */
package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.rootblock.RootBlockFormatting;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Inserts a container at the specified position or around the specified range.
 */
public class ContainerInsertion extends AbstractInsertion {

  /**
   * When non-null this selects range mode; otherwise the position is used.
   */
  private Range range;
  /**
   * Null means the container toolkit's default format is used.
   */
  private Format format;

  /**
   * Results of the last successful insertion; resetState clears them at the start of
   * performEditOperation.
   */
  private Node newContainer;
  private Range nodeRange;

  private boolean performed;

  private XMLEditorKit editorKit;
  private ContainerToolkit containerToolkit;

  private NodeInjection nodeInjection;
  private BlockInsertion blockInsertion;
  private RootBlockFormatting rootBlockFormatting;

  public ContainerInsertion() {
    this(null);
  }

  public ContainerInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Container Insertion");
  }

  protected void setPositionImpl(BoundaryPoint position) {
    range = null;
    super.setPositionImpl(position);
  }

  public void setRange(Range range) {
    super.setPositionImpl(null);
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

  public void setFormat(Format format) {
    this.format = format;
  }

  public Format getFormat() {
    return format;
  }

  public Node getNewContainer() {
    return newContainer;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeInjection != null) {
      nodeInjection.setEditorKit(editorKit);
    }
    if (blockInsertion != null) {
      blockInsertion.setEditorKit(editorKit);
    }
    if (rootBlockFormatting != null) {
      rootBlockFormatting.setEditorKit(editorKit);
    }
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * Returns a new BoundaryContainer built from the stored range each time, or null if nothing has
   * been inserted.
   */
  public BoundaryContainer getNodeRange() {
    return (nodeRange != null ? new BoundaryContainer(nodeRange) : null);
  }

  public void performEditOperation() {
    resetState();
    try {
      editorKit = getEditorKit();
      containerToolkit = getContainerToolkit();
      if (range != null) {
        insertIntoRange(normalizeRange(range));
      } else {
        insertAtPosition(getPosition());
      }
    } finally {
      releaseToolkits();
    }
  }

  /**
   * Does not reset results; in position mode it only checks that a position is set.
   */
  public boolean canBePerformed() {
    try {
      editorKit = getEditorKit();
      containerToolkit = getContainerToolkit();
      if (range != null) {
        return canInsertIntoRange(normalizeRange(range));
      } else {
        return getPosition() != null;
      }
    } finally {
      releaseToolkits();
    }
  }

  private void insertIntoRange(Range range) {
    // Only a non-collapsed range that RangeToolkit accepts as a fragment is wrapped; any other
    // range leaves performed false.
    if (RangeToolkit.isFragment(range) && !range.getCollapsed()) {
      Node parent = range.getStartContainer();
      // Proceeds when read-only is ignored or the start container, which becomes the new parent,
      // carries no NO_INSERTION restriction.
      if (!(!getIgnoreReadOnly() && editorKit.isRestrictedNode(parent, true, RestrictionSet.NO_INSERTION))) {
        Node container = createContainer(format, parent);
        if (container != null) {
          ensureNodeInjection();
          nodeInjection.setBoundaryContainerList(getBoundaryContainerList());
          // The range's children are moved under the new element, which takes their place in the
          // parent.
          nodeInjection.setParentAndChildren(range);
          nodeInjection.setNewParent(container);
          nodeInjection.performEditOperation();
          newContainer = container;
          nodeRange = new BoundaryContainer(container);
          // Each block-level child receives every root block format's empty format: with 2 formats
          // and 3 children the helper runs 6 times.
          int rootBlockFormatCount = editorKit.getRootBlockFormatCount();
          if (rootBlockFormatCount > 0) {
            ensureRootBlockFormatting();
            rootBlockFormatting.setBoundaryContainerList(getBoundaryContainerList());
            BoundaryContainer blockLevelElement = editorKit.getBlockLevelIterator().getFirstChild(container);
            while (blockLevelElement != null) {
              rootBlockFormatting.setElement(blockLevelElement);
              for (int i = 0; i < rootBlockFormatCount; i++) {
                Format format = editorKit.getRootBlockFormat(i);
                rootBlockFormatting.setFormat(format.getEmptyFormat());
                rootBlockFormatting.performEditOperation();
              }
              // Moves to the next block-level sibling; the loop ends when the iterator returns
              // null.
              blockLevelElement = editorKit.getBlockLevelIterator().getNextSibling(blockLevelElement);
            }
          }
          performed = true;
        }
      }
    }
  }

  /**
   * Applies the same fragment, collapse and restriction checks as insertIntoRange, without
   * creating anything.
   */
  private boolean canInsertIntoRange(Range range) {
    if (RangeToolkit.isFragment(range) && !range.getCollapsed()) {
      Node parent = range.getStartContainer();
      if (!(!getIgnoreReadOnly() && editorKit.isRestrictedNode(parent, true, RestrictionSet.NO_INSERTION))) {
        return true;
      }
    }
    return false;
  }

  private void insertAtPosition(BoundaryPoint position) {
    if (position != null) {
      // The new container already holds a clone of the block found at the position.
      Node container = createContainerAtPoint(format, position);
      if (container != null) {
        ensureBlockInsertion();
        blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
        blockInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
        blockInsertion.setPosition(position);
        blockInsertion.setNode(container);
        blockInsertion.setApplyInlineFormats(getApplyInlineFormats());
        blockInsertion.performEditOperation();
        // Success depends on BlockInsertion reporting a node range; without one nothing is
        // recorded and performed stays false.
        if (blockInsertion.getNodeRange() != null) {
          newContainer = container;
          nodeRange = blockInsertion.getNodeRange();
          performed = true;
        }
      }
    }
  }

  /**
   * Returns null if either the container or the cloned block could not be created.
   */
  private Node createContainerAtPoint(Format format, BoundaryPoint position) {
    Node container = createContainer(format, position.getContainer());
    if (container != null) {
      Node blockElement = editorKit.cloneParagraph(editorKit.getBlock(position), null, true);
      if (blockElement != null) {
        container.appendChild(blockElement);
        return container;
      }
    }
    return null;
  }

  /**
   * Returns the range unchanged.
   */
  private Range normalizeRange(Range range) {
    return range;
  }

  /**
   * Two fallbacks: a null format becomes the default format, and a null node name becomes the
   * default element name. The element is created with the parent as context and then receives the
   * format.
   */
  private Node createContainer(Format format, Node parent) {
    if (format == null) {
      format = containerToolkit.getDefaultContainerFormat();
    }
    String container = format.getNodeName();
    if (container == null) {
      container = containerToolkit.getDefaultContainerElement();
    }
    Element element = editorKit.createElement(parent, container);
    format.addFormat(element);
    return element;
  }

  private void resetState() {
    newContainer = null;
    nodeRange = null;
    performed = false;
  }

  private void releaseToolkits() {
    editorKit = null;
    containerToolkit = null;
  }

  private void ensureNodeInjection() {
    if (nodeInjection == null) {
      nodeInjection = new NodeInjection(editorKit);
      // Read-only is ignored here because insertIntoRange has already checked the parent's
      // insertion restriction.
      nodeInjection.setIgnoreReadOnly(true);
    }
  }

  private void ensureBlockInsertion() {
    if (blockInsertion == null) {
      // Its read-only flag is copied from this operation on each call.
      blockInsertion = new BlockInsertion(editorKit);
    }
  }

  private void ensureRootBlockFormatting() {
    if (rootBlockFormatting == null) {
      rootBlockFormatting = new RootBlockFormatting(editorKit);
      rootBlockFormatting.setIgnoreReadOnly(true);
    }
  }

}
