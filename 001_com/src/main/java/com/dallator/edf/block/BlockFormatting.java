/*
 * Applies or removes one block-level format on a single Block of an XML document and records the
 * change afterwards. performEditOperation stores the editor kit in the editorKit field for the
 * length of the call and clears it in a finally block; every private helper reads that field, so
 * they only work while it runs. A valid format wraps an anonymous block in a new element through
 * NodeInjection, or renames the block element through NodeRenaming and then adds the format to it.
 * An empty format is stripped from the block element, which NodeCutting may then unwrap.
 * canBePerformed runs the same restriction checks without changing the document.
 */
package com.dallator.edf.block;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.editop.AbstractFormatting;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BlockFormatting extends AbstractFormatting {

  /**
   * Passed only to the block-level iterator in canUnwrapParagraph, to find the parent of a default
   * paragraph.
   */
  private static final BlockLevelConfig DEFAULT_CONFIG = new BlockLevelConfig(false, false, false, false, false, true, false, false, false, true, false, false, false);

  private Block                         block;

  /**
   * Reset at the start of each performEditOperation and set by applyFormat or removeFormat once
   * they change the document; recordChange runs only when it is true.
   */
  private boolean                       performed;

  /**
   * Non-null only inside performEditOperation or canBePerformed.
   */
  private XMLEditorKit                  editorKit;

  /**
   * The helper operations are created on first use and reused by later calls.
   */
  private NodeInjection                 nodeInjection;

  private NodeRenaming                  nodeRenaming;

  private NodeCutting                   nodeCutting;

  private ChangeInsertion               changeInsertion;

  public BlockFormatting() {
    this(null);
  }

  public BlockFormatting(XMLEditorKit kit) {
    super(kit, "Block Formatting");
  }

  /**
   * Sets the block to perform the operation on.
   */
  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  @Override
  public void setEditorKit(XMLEditorKit kit) {
    // Passes the kit to helpers that already exist; helpers created later take their kit from the
    // editorKit field instead.
    super.setEditorKit(kit);
    if (nodeInjection != null) {
      nodeInjection.setEditorKit(kit);
    }
    if (nodeRenaming != null) {
      nodeRenaming.setEditorKit(kit);
    }
    if (nodeCutting != null) {
      nodeCutting.setEditorKit(kit);
    }
    if (changeInsertion != null) {
      changeInsertion.setEditorKit(kit);
    }
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    // Cleared first so that a result left by an earlier run cannot trigger recording.
    resetPerformed();

    try {
      editorKit = getEditorKit();

      Format format = getFormat();

      // Sanity check
      if (block != null && format != null && hasDifferentFormat(format, block) && !isInTableCaption(block)) {
        // A format that is neither valid nor empty changes nothing and sets no flag.
        if (format.isValid()) {
          applyFormat(format);
        } else
          if (format.isEmpty()) {
            removeFormat(format);
          }
        if (performed) {
          recordChange();
        }
      }
    } finally {
      // Runs even when a helper throws, so the field never keeps a kit between calls.
      clearEditorKit();
    }
  }

  public boolean canBePerformed() {
    try {
      editorKit = getEditorKit();

      Format format = getFormat();

      // Sanity check
      if (block != null && format != null && !isInTableCaption(block)) {
        if (format.isValid()) {
          return canApplyFormat();
        } else if (format.isEmpty()) {
          return canRemoveFormat(format);
        }
      }
    } finally {
      clearEditorKit();
    }
    return false;
  }

  private void applyFormat(Format format) {
    // An anonymous block has no element of its own, so its content is wrapped in a newly created
    // element instead.
    if (block.isAnonymous()) {
      Node blockContainer = block.getBlockContainer();
      if ((blockContainer != null) &&
          (getIgnoreReadOnly() ||
              !editorKit.isRestrictedNode(blockContainer, true, RestrictionSet.NO_FORMATTING))) {
        Element parent = editorKit.createElement(blockContainer, resolveNodeName(format));
        if (parent != null) {
          // The format goes onto the new element before injection, so the wrapper already carries
          // it when it enters the document.
          format.addFormat(parent);
          ensureNodeInjection();
          nodeInjection.setNewParent(parent);
          nodeInjection.setParent(block.getBlockContainer());
          // The nodes from the first node after the start boundary to the last node before the end
          // boundary are moved under the new parent.
          nodeInjection.setStartChild(BoundaryPoint.getFirstNodeAfter(block.getStartContainer(), block.getStartOffset()));
          nodeInjection.setEndChild(BoundaryPoint.getFirstNodeBefore(block.getEndContainer(), block.getEndOffset()));
          nodeInjection.setBoundaryContainerList(getBoundaryContainerList());
          nodeInjection.performEditOperation();
          // The block is reselected onto the wrapper's contents, so recordChange later covers the
          // new element.
          block.selectNodeContents(parent);
          performed = true;
        }
      }
    } else {
      Node node = block.getBlockElement();
      if ((node != null) &&
          (getIgnoreReadOnly() ||
              !editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING))) {
        // Renaming replaces the node, so the format must be added to the node returned by
        // getRenamedNode, not the original.
        if (format.getFormatDescriptor().usesNodeName()) {
          ensureNodeRenaming();
          nodeRenaming.setNode(node);
          nodeRenaming.setNodeName(resolveNodeName(format));
          nodeRenaming.setBoundaryContainerList(getBoundaryContainerList());
          nodeRenaming.performEditOperation();
          node = nodeRenaming.getRenamedNode();
          block.selectNodeContents(node);
        }
        format.addFormat(node);
        performed = true;
      }
    }
  }

  private boolean canApplyFormat() {
    if (block.isAnonymous()) {
      Node blockContainer = block.getBlockContainer();
      if ((blockContainer != null) &&
          (getIgnoreReadOnly() ||
              !editorKit.isRestrictedNode(blockContainer, true, RestrictionSet.NO_FORMATTING))) {
        return true;
      }
    } else {
      Element node = block.getBlockElement();
      if ((node != null) &&
          (getIgnoreReadOnly() ||
              !editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING))) {
        return true;
      }
    }
    return false;
  }

  private void removeFormat(Format format) {
    if (!block.isAnonymous()) {
      Node node = block.getBlockElement();
      if (node != null) {
        Node parent = node.getParentNode();
        boolean usesAttributesOnly = format.getFormatDescriptor().usesAttributesOnly();

        // Unless read-only is ignored, the node must be unrestricted, and so must its parent
        // unless the format uses attributes only, because cutting the node changes the parent.
        if ((parent != null) &&
            (getIgnoreReadOnly() ||
                (
                    !editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING) &&
                    (usesAttributesOnly ||
                      !editorKit.isRestrictedNode(parent, true, RestrictionSet.NO_FORMATTING))))) {
          format.removeFormat(node);
          // For example, an attributes-only format on a default paragraph that is the only child
          // of a table cell removes the attributes and still cuts the element; a format that is
          // not attributes-only always cuts it.
          if (!usesAttributesOnly || canUnwrapParagraph(node)) {
            // The block is selected onto the node and locked for the cut, then unlocked once it is
            // done.
            block.selectNode(node);
            block.lock(false);
            ensureNodeCutting();
            nodeCutting.setNode(node);
            nodeCutting.setBoundaryContainerList(getBoundaryContainerList());
            nodeCutting.performEditOperation();
            block.unlock();
          }
          // Set even when only attributes were removed and no element was cut.
          performed = true;
        }
      }
    }
  }

  private boolean canRemoveFormat(Format format) {
    if (!block.isAnonymous()) {
      Node node = block.getBlockElement();
      if (node != null) {
        Node parent = node.getParentNode();
        boolean usesAttributesOnly = format.getFormatDescriptor().usesAttributesOnly();

        if ((parent != null) &&
            (getIgnoreReadOnly() ||
                (
                    !editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING) &&
                    (usesAttributesOnly ||
                      !editorKit.isRestrictedNode(parent, true, RestrictionSet.NO_FORMATTING))))) {
          return true;
        }
      }
    }
    return false;
  }

  private void recordChange() {
    // Without a recorder the change goes unrecorded, though the document is already changed.
    Recorder recorder = determineRecorder();
    if (recorder != null) {
      block.lock(false);
      ensureChangeInsertion();
      changeInsertion.setBoundaryContainerList(getBoundaryContainerList());
      changeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      // The range reflects the selection that applyFormat or removeFormat made.
      changeInsertion.setRange(block.getBlockRange());
      changeInsertion.setRecorder(recorder);
      changeInsertion.performEditOperation();
      block.unlock();
    }
  }

  private boolean hasDifferentFormat(Format format, Block block) {
    Format formatForBlock = editorKit.getBlockToolkit().getFormatForBlock(block, format.getFormatDescriptor());
    return ((formatForBlock != null) && !formatForBlock.equals(format));
  }

  private boolean isInTableCaption(Block block) {
    return (block.getContainingTableCaption() != null);
  }

  private String resolveNodeName(Format format) {
    // The format's own node name wins; otherwise the markup language's default paragraph element
    // is used, and null when there is no markup config.
    String nodeName = format.getNodeName();
    if (nodeName != null) {
      return nodeName;
    } else {
      MarkupLanguageConfig markupLanguageConfig = editorKit.getMarkupLanguageConfig();
      if (markupLanguageConfig != null) {
        return markupLanguageConfig.getDefaultParagraphElement();
      } else {
        return null;
      }
    }
  }

  private boolean canUnwrapParagraph(Node node) {
    // Only a default paragraph can be unwrapped: inside a list item it must be the only child as
    // counted with LIST_ITEMS and NO_LISTS, inside a table cell the only child; any other parent
    // gives false.
    if (editorKit.getBlockToolkit().isDefaultParagraph(node, true)) {
      BlockLevelIterator iterator = editorKit.getBlockLevelIterator();
      Node parentNode = iterator.getParentNode(node, DEFAULT_CONFIG);
      if (parentNode != null) {
        if (editorKit.getListToolkit().isListItem(parentNode)) {
          return iterator.isOnlyChild(block, BlockLevelConfig.LIST_ITEMS, BlockLevelConfig.NO_LISTS);
        } else if (editorKit.getTableToolkit().isTableCell(parentNode)) {
          return iterator.isOnlyChild(block);
        }
      }
    }
    return false;
  }

  private void resetPerformed() {
    performed = false;
  }

  private void clearEditorKit() {
    editorKit = null;
  }

  private void ensureNodeInjection() {
    if (nodeInjection == null) {
      nodeInjection = new NodeInjection(editorKit);
      // Restrictions were already checked in this class against getIgnoreReadOnly, so the helper
      // skips its own checks.
      nodeInjection.setIgnoreReadOnly(true);
    }
  }

  private void ensureNodeRenaming() {
    if (nodeRenaming == null) {
      nodeRenaming = new NodeRenaming(editorKit);
      nodeRenaming.setIgnoreReadOnly(true);
    }
  }

  private void ensureNodeCutting() {
    if (nodeCutting == null) {
      nodeCutting = new NodeCutting(editorKit);
      nodeCutting.setIgnoreReadOnly(true);
    }
  }

  private void ensureChangeInsertion() {
    if (changeInsertion == null) {
      changeInsertion = new ChangeInsertion(editorKit);
      // Every change this class records is inserted with this fixed type.
      changeInsertion.setType("ro-edf-change");
      changeInsertion.setIgnoreReadOnly(true);
    }
  }
}
