package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementListAdjuster;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;

import java.util.LinkedHashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * DOM Fragment node determiner for inline elements.
 */
public class InlineNodeAdjuster implements ElementListAdjuster {

    /** Mode for undefined operation */
    public static final int MODE_UNDEFINED = 0;

    /** Mode for first element */
    public static final int MODE_FIRST_ELEMENT = 1;

    /** Mode for single block */
    public static final int MODE_SINGLE_BLOCK = 2;

    /** Mode for all Blocks */
    public static final int MODE_ALL = 3;

    private InlineToolkit inlineToolkit;
    private FormatDescriptor formatDescriptor;
    private int mode = MODE_SINGLE_BLOCK;
    private boolean collapsedFragment = true;
    private boolean inlineContainers = true;
    private boolean inlineElements = true;

    private LinkedHashSet nodes;

    /**
     * Constructs a new InlineNodeAdjuster.
     */
    public InlineNodeAdjuster() {
    }

    /**
     * Constructs a new InlineNodeAdjuster with the specified inline toolkit.
     *
     * @param inlineToolkit
     *            The <code>InlineToolkit</code>.
     */
    public InlineNodeAdjuster(InlineToolkit inlineToolkit) {
        setInlineToolkit(inlineToolkit);
    }

    /**
     * Sets the inline toolkit for this node determiner.
     *
     * @param inlineToolkit
     *            The inline toolkit.
     */
    public void setInlineToolkit(InlineToolkit inlineToolkit) {
        this.inlineToolkit = inlineToolkit;
    }

    /**
     * Returns the inline toolkit for this node determiner.
     *
     * @return The inline toolkit.
     */
    public InlineToolkit getInlineToolkit() {
        return inlineToolkit;
    }

    /**
     * Sets the format descriptor for this node determiner.<br>
     * Selected nodes will only be added if the descriptor describes them.<br>
     * Setting the format descriptor to <code>null</code> disables this test and
     * all nodes will be selected regardless of their type.
     *
     * @param formatDescriptor
     *            The format descriptor.
     */
    public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
        this.formatDescriptor = formatDescriptor;
    }

    /**
     * Returns the format descriptor for this node determiner if defined.<br>
     * If <code>null</code>, no test for node type is performed and all
     * possible nodes are selected.
     *
     * @return The format descriptor.
     */
    public FormatDescriptor getFormatDescriptor() {
        return formatDescriptor;
    }

    /**
     * Sets the selection mode for this node determiner.
     *
     * @param mode
     *            The selection mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the selection mode for this node determiner.
     *
     * @return The selection mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Specifies if a collapsed BoundaryContainer has an associated node
     * taken from the editable elements before or after it.<br>
     * The default value is <code>true</code>.
     *
     * @param collapsedFragment Whether associates nodes for collapsed fragments or not.
     */
    public void setCollapsedFragment(boolean collapsedFragment) {
        this.collapsedFragment = collapsedFragment;
    }

    /**
     * Returns <code>true</code> if a collapsed BoundaryContainer has an
     * associated node taken from the editable elements before or after it.
     *
     * @return If associates nodes for collapsed fragments to be returned or not.
     */
    public boolean getUseCollapsedFragment() {
        return collapsedFragment;
    }

    /**
     * Specifies whether inline containers should be used
     * for determining the result, or not.<br>
     * By default, the result is determined by checking boundary containers
     * for inline containers.
     *
     * @param inlineContainers
     *          If <code>true</code>, inline containers will be used.
     */
    public void setInlineContainers(boolean inlineContainers) {
        this.inlineContainers = inlineContainers;
    }

    /**
     * Returns whether inline containers will be used for determining
     * the result, or not.
     *
     * @return <code>true</code> if inline containers will be used,
     *          <code>false</code>otherwise.
     */
    public boolean getUseInlineContainers() {
        return inlineContainers;
    }

    /**
     * Specifies whether inline elements should be used
     * for determining the result, or not.
     *
     * @param inlineElements
     *          If <code>true</code>, inline elements will be used.
     */
    public void setInlineElements(boolean inlineElements) {
        this.inlineElements = inlineElements;
    }

    /**
     * Returns whether inline elements will be used for determining
     * the result, or not.
     *
     * @return <code>true</code> if inline elements will be used,
     *          <code>false</code>otherwise.
     */
    public boolean getUseInlineElements() {
        return inlineElements;
    }

    /**
     * Creates adjusted ElementList with DOM fragment nodes,
     * if any can be found.
     */
    public ElementList adjustList(ElementList list) {
        // Returns null when there is no list, no toolkit, an empty list or no node was found.
        // Callers must treat null as "no fragment nodes".
        if(list != null && inlineToolkit != null) {
            try {
                int elementCount = list.getSize();
                if(elementCount > 0) {
                    switch(mode) {
                        case MODE_FIRST_ELEMENT:
                            // Only the first fragment of the first block is examined. The list
                            // entries are assumed to be BlockFragmentList instances.
                            BlockFragmentList blockFragmentList =
                                (BlockFragmentList)list.getElementAt(0);
                            if(!blockFragmentList.isEmpty()) {
                                Node node = findNodeForRange((BoundaryContainer)
                                    blockFragmentList.get(0), blockFragmentList.getBlock());
                                if(node != null) {
                                    addNode(node);
                                }
                            }
                            break;
                        case MODE_SINGLE_BLOCK:
                            // A selection that spans several blocks yields no node in this mode.
                            if(elementCount == 1) {
                                blockFragmentList = (BlockFragmentList)list.getElementAt(0);
                                Block block = blockFragmentList.getBlock();
                                int fragmentCount = blockFragmentList.size();
                                for(int j=0; j<fragmentCount; j++) {
                                    Node node = findNodeForRange((BoundaryContainer)
                                        blockFragmentList.get(j), block);
                                    if(node != null) {
                                        // A second node means the selection is not a single node,
                                        // so the set is cleared and null is returned.
                                        if(nodes != null && !nodes.isEmpty()) {
                                            // Selection contains more than one node
                                            // List must be cleared if single node mode is active!
                                            nodes.clear();
                                            break;
                                        } else {
                                            addNode(node);
                                        }
                                    }
                                }
                            }
                            break;
                        case MODE_ALL:
                            for(int i=0; i<elementCount; i++) {
                                blockFragmentList = (BlockFragmentList)list.getElementAt(i);
                                Block block = blockFragmentList.getBlock();
                                int fragmentCount = blockFragmentList.size();
                                for(int j=0; j<fragmentCount; j++) {
                                    Node node = findNodeForRange((BoundaryContainer)
                                        blockFragmentList.get(j), block);
                                    if(node != null) {
                                        addNode(node);
                                    }
                                }
                            }
                            break;
                    }
                    // The LinkedHashSet drops duplicate nodes and keeps them in the order they
                    // were found.
                    if(nodes != null && !nodes.isEmpty()) {
                        return new DefaultElementList(nodes, list.getSelectionDescriptor());
                    }
                }
            } finally {
                if(nodes != null) {
                    nodes.clear();
                }
            }
        }
        return null;
    }

    private Node findNodeForRange(Range range, Block block) {
        if(collapsedFragment && range.getCollapsed()) {
            // Range is collapsed, check the adjacent editable elements
            Node container = range.getStartContainer();
            int offset = range.getStartOffset();
            // For a caret, the element before it is preferred and the element after it is used
            // only when nothing precedes it.
            Node node = findNodeInBlock(block, block.getPreviousEditableElement(container, offset));
            if(node != null) {
                return node;
            } else {
                return findNodeInBlock(block, block.getNextEditableElement(container, offset));
            }
        } else {
            return findNodeInBlock(block, range);
        }
    }

    private final Node findNodeInBlock(Block block, Range range) {
        if(block != null && range != null) {
            if(inlineElements) {
                Node fragmentNode = inlineToolkit.getFragmentNode(range);
                // Comment nodes are excluded, and when a descriptor is set the element must match
                // its format.
                if(DOMToolkit.isElementNode(fragmentNode) &&
                        !inlineToolkit.getEditorKit().getCommentToolkit().isCommentNode(fragmentNode) &&
                        (formatDescriptor == null || formatDescriptor.isSameFormat(fragmentNode))) {
                    return fragmentNode;
                }
            }
            // Inline containers are consulted only when no directly covered element qualified.
            if(inlineContainers) {
                return inlineToolkit.getNodeWithSameFormat(range, block, formatDescriptor);
            }
        }
        return null;
    }

    private final void addNode(Node fragmentNode) {
        if(nodes == null) {
            nodes = new LinkedHashSet();
        }
        nodes.add(fragmentNode);
    }

}
