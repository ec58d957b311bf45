package com.dallator.edf;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementRange;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.StyleResolver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Framework to iterate over the individual blocks of the document.
 */
public final class BlockLevelIterator {

    private XMLEditorKit editorKit;
    private MarkupLanguageListener markupListener;
    private StyledDocumentListener styledListener;
    private ContainerToolkit containerToolkit;
    private ListToolkit listToolkit;
    private TableToolkit tableToolkit;
    StyleResolver styledDocument;
    String rootElementName;

    private EditableElementIterator editableIterator;
    /**
     * Scratch output buffers reused by every iterateBlockFragments call, which avoids allocating
     * per call. A handler that calls iterateBlockFragments again on this instance overwrites them
     * while the outer call is still using them.
     */
    private final BoundaryContainer scratchStart = new BoundaryContainer();
    private final BoundaryContainer scratchEnd = new BoundaryContainer();
    /**
     * Holds the state of the last determineRange call and is shared across calls of
     * iterateAncestorPath in the same way as the scratch containers.
     */
    private final ElementRange elementRange = new ElementRange();

    void setEditorKit(XMLEditorKit kit) {
        // Comparing with objectEquals avoids re-registering the listeners when the same kit is set
        // again.
        if (!SystemToolkit.objectEquals(kit, editorKit)) {
            if (editorKit != null) {
                // Listeners are detached from the old kit before the switch, so it no longer
                // updates the cached fields.
                editorKit.removePropertyChangeListener("markupLanguageConfig", markupListener);
                editorKit.removePropertyChangeListener("styledDocument", styledListener);
            }
            editorKit = kit;
            if (editorKit != null) {
                if (markupListener == null) {
                    markupListener = new MarkupLanguageListener();
                }
                editorKit.addPropertyChangeListener("markupLanguageConfig", markupListener);
                if (styledListener == null) {
                    styledListener = new StyledDocumentListener();
                }
                editorKit.addPropertyChangeListener("styledDocument", styledListener);
                containerToolkit = editorKit.getContainerToolkit();
                listToolkit = editorKit.getListToolkit();
                tableToolkit = editorKit.getTableToolkit();
                // The root name and styled document are cached here and refreshed only by the
                // property listeners below.
                styledDocument = loadStyledDocument();
                rootElementName = rootElementName();
                editableIterator = editorKit.getEditableElementIterator();
                elementRange.setEditorKit(editorKit);
            } else {
                // All cached state is dropped when the kit is cleared. New listeners are created
                // when the next kit is set.
                markupListener = null;
                styledListener = null;
                containerToolkit = null;
                listToolkit = null;
                tableToolkit = null;
                styledDocument = null;
                rootElementName = null;
                editableIterator = null;
                elementRange.setEditorKit(null);
            }
        }
    }

    //
    // Configurable sibling level iteration.
    //

    /**
     * Retrieves the next or previous sibling block to the given node.
     *
     * @param node the node whose sibling is requested
     * @param backward whether the previous (or next) sibling should be returned
     * @return the next or previous sibling block to the given node
     */
    public BoundaryContainer getSibling(Node node, boolean backward) {
        return backward ? getPreviousSibling(node) : getNextSibling(node);
    }

    /**
     * Retrieves the next or previous sibling block to the given range.
     *
     * @param range the range whose sibling is requested
     * @param backward whether the previous (or next) sibling should be returned
     * @return the next or previous sibling block to the given range
     */
    public BoundaryContainer getSibling(Range range, boolean backward) {
        return backward ? getPreviousSibling(range) : getNextSibling(range);
    }

    //
    // Sibling levels
    //

    /**
     * Retrieves the next sibling block to the given node.
     *
     * @param node the node whose sibling is requested
     * @return the next sibling block to the given node
     */
    public BoundaryContainer getNextSibling(Node node) {
        if (node != null) {
            for (Node sibling = node.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
                BoundaryContainer element = nodeElement(sibling, false, false);
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the next sibling block to the given range.
     *
     * @param range the range whose sibling is requested
     * @return the next sibling block to the given range
     */
    public BoundaryContainer getNextSibling(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                Block block = (Block) range;
                if (!block.isAnonymous()) {
                    return getNextSibling(block.getBlockElement());
                } else {
                    // For an anonymous block, the child just before the end offset is the last
                    // node inside the block, and its next sibling is searched.
                    BoundaryContainer next = getNextSibling(DOMToolkit.getChild(block.getEndContainer(), block.getEndOffset() - 1));
                    // The candidate is accepted only if it starts at or after the end of the
                    // range. A sibling that starts inside the anonymous block overlaps it and is
                    // not a next sibling, so null is returned.
                    if (next != null && BoundaryPoint.compareBoundaryPoints(next.getStartContainer(), next.getStartOffset(), range.getEndContainer(), range.getEndOffset()) >= 0) {
                        return next;
                    }
                }
            } else {
                // Any other range is reduced to the single node it covers. A range that does not
                // cover exactly one node yields whatever getSingleNodeFragmentNode returns for it.
                return getNextSibling(RangeToolkit.getSingleNodeFragmentNode(range));
            }
        }
        return null;
    }

    /**
     * Retrieves the previous sibling block to the given node.
     *
     * @param node the node whose sibling is requested
     * @return the previous sibling block to the given node
     */
    public BoundaryContainer getPreviousSibling(Node node) {
        if (node != null) {
            for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
                BoundaryContainer element = nodeElement(sibling, true, false);
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the previous sibling block to the given range.
     *
     * @param range the range whose sibling is requested
     * @return the previous sibling block to the given range
     */
    public BoundaryContainer getPreviousSibling(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                Block block = (Block) range;
                if (!block.isAnonymous()) {
                    return getPreviousSibling(block.getBlockElement());
                } else {
                    // The child at the start offset is the first node of the anonymous block, and
                    // the previous sibling is searched from there.
                    BoundaryContainer previous = getPreviousSibling(DOMToolkit.getChild(block.getStartContainer(), block.getStartOffset()));
                    // Accepted only if the previous block ends at or before the start of the
                    // range, mirroring the check in getNextSibling.
                    if (previous != null && BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), previous.getEndContainer(), previous.getEndOffset()) >= 0) {
                        return previous;
                    }
                }
            } else {
                return getPreviousSibling(RangeToolkit.getSingleNodeFragmentNode(range));
            }
        }
        return null;
    }

    /**
     * Iterates over the sibling blocks between the start and end of the given range.
     * Only elements of the requested levels are passed to the handler.
     *
     * @param blockRange the start and end of the iteration (both inclusive)
     * @param startLevel the levels of the elements passed to the handler
     * @param endLevel the levels the common parent has to match
     * @param handler the callback handler
     * @param backward whether to iterate backwards between the selected blocks
     * @return whether the iteration was halted by the callback handler
     */
    public boolean iterateSiblings(Range blockRange, BlockLevelConfig startLevel, BlockLevelConfig endLevel, ElementHandler handler, boolean backward) {
        if (blockRange == null || handler == null) {
            return false;
        }

        if (startLevel == null) {
            startLevel = BlockLevelConfig.ALL;
        }
        if (endLevel == null) {
            endLevel = BlockLevelConfig.ALL;
        }

        // Handle start.
        BoundaryContainer startSibling = getElement(new BoundaryPoint(blockRange.getStartContainer(), blockRange.getStartOffset()), false, false);
        // Handle end.
        BoundaryContainer endSibling = getElement(new BoundaryPoint(blockRange.getEndContainer(), blockRange.getEndOffset()), true, false);
        // iterateBetween receives this method's endLevel in its startLevel parameter and this
        // method's startLevel in its endLevel parameter, so the argument order here matters.
        return iterateBetween(startSibling, getParentNode(startSibling), endSibling, getParentNode(endSibling), endLevel, startLevel, handler, backward);
    }

    /**
     * Iterates over the elements between the given start/end blocks.
     * Start and end are moved up to their ancestors until they share a parent of the requested levels.
     *
     * @param start the start of the iteration (inclusive)
     * @param startParent the parent node of the start element
     * @param end the end of the iteration (inclusive)
     * @param endParent the parent node of the end element
     * @param startLevel the levels of the elements passed to the handler
     * @param endLevel the levels the common parent has to match
     * @param handler the callback handler
     * @param backward whether to iterate backwards between the selected blocks
     * @return whether the iteration was halted by the callback handler
     */
    private boolean iterateBetween(Range start, Node startParent, Range end, Node endParent, BlockLevelConfig startLevel, BlockLevelConfig endLevel, ElementHandler handler, boolean backward) {
        // Each pass lifts the deeper side one level, or both sides when they are equally deep,
        // until both share a parent of the required levels. The loop ends with false as soon as
        // any ancestor or parent lookup returns null, for example once the document root is
        // passed.
        while (start != null && startParent != null && end != null && endParent != null) {
            // The parent nodes are compared by identity, not by equals.
            if (startParent == endParent && isSpecifiedNode(startParent, endLevel)) {
                return iterateBetweenSiblings(start, end, startLevel, handler, backward);
            } else {
                int startDepth = DOMToolkit.getNodeDepth(startParent);
                int endDepth = DOMToolkit.getNodeDepth(endParent);
                // Depth is measured on the parents, so only the side that is further from the root
                // moves up. If it is the start side, end stays put.
                if (startDepth > endDepth) {
                    start = getAncestor(start, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
                    startParent = getParentNode(start);
                } else if (endDepth > startDepth) {
                    end = getAncestor(end, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
                    endParent = getParentNode(end);
                } else {
                    start = getAncestor(start, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
                    startParent = getParentNode(start);
                    end = getAncestor(end, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
                    endParent = getParentNode(end);
                }
            }
        }
        return false;
    }

    private boolean iterateBetweenSiblings(Range start, Range end, BlockLevelConfig endLevel, ElementHandler handler, boolean backward) {
        if (start == null || end == null) {
            return false;
        }
        BoundaryContainer startParent = getParent(start);
        BoundaryContainer endParent = getParent(end);
        // The walk only runs if start comes before end under the same parent; otherwise it could
        // never meet the stop block. Reversed or unrelated blocks give false without calling the
        // handler.
        if (startParent != null && startParent.equals(endParent) && editorKit.isEarlierElement(start, end, true)) {
            Range callbackBlock = backward ? start : end;
            // Backward iteration walks from end towards start; forward iteration walks from start
            // towards end. Both bounds are inclusive.
            for (Range nextBlock = backward ? end : start; nextBlock != null; nextBlock = getSibling(nextBlock, backward)) {
                // Blocks that do not match the levels are skipped but still count towards reaching
                // the stop block.
                if (isSpecifiedElement(nextBlock, endLevel) && handler.handleElement(nextBlock)) {
                    return true;
                }
                // The stop check comes after the handler call, so the boundary block is handled
                // before the loop ends.
                if (nextBlock.equals(callbackBlock)) {
                    return false;
                }
            }
        }
        return false;
    }

    //
    // Container / parent levels
    //

    public BoundaryContainer getChild(Node node, boolean backward) {
        return backward ? getLastChild(node) : getFirstChild(node);
    }

    public BoundaryContainer getChild(BoundaryContainer container, boolean backward) {
        return backward ? getLastChild(container) : getFirstChild(container);
    }

    /**
     * Retrieves the first child block of the element covered by the given range.
     *
     * @param range the range whose first child is requested
     * @return the first child block, or null for blocks and empty block elements
     */
    public BoundaryContainer getFirstChild(Range range) {
        if (range != null && !(range instanceof Block) && !editorKit.isEmptyBlockElement(range)) {
            return getFirstChild(RangeToolkit.getSingleNodeFragmentNode(range));
        }
        return null;
    }

    public BoundaryContainer getFirstChild(Node node) {
        if (node != null) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                BoundaryContainer element = nodeElement(child, false, false);
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the last child block of the element covered by the given range.
     *
     * @param range the range whose last child is requested
     * @return the last child block, or null for blocks and empty block elements
     */
    public BoundaryContainer getLastChild(Range range) {
        if (range != null && !(range instanceof Block) && !editorKit.isEmptyBlockElement(range)) {
            return getLastChild(RangeToolkit.getSingleNodeFragmentNode(range));
        }
        return null;
    }

    public BoundaryContainer getLastChild(Node node) {
        if (node != null) {
            for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling()) {
                BoundaryContainer element = nodeElement(child, true, false);
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the parent node of the given range.
     * For paragraphs the parent of the paragraph element is returned.
     * The document root has no parent.
     *
     * @param range the range whose parent is requested
     * @return the parent node of the given range
     */
    public Node getParentNode(Range range) {
        // The document root has no parent, so null is returned for it.
        if (range != null && !editorKit.isDocumentRoot(range)) {
            BlockToolkit blockToolkit = editorKit.getBlockToolkit();
            // For a paragraph, the paragraph element is treated as the block itself and its parent
            // is returned. This applies unless the paragraph element itself matches NO_PARAGRAPHS,
            // in which case the common ancestor container is used.
            if (blockToolkit.isParagraph(range)) {
                Element paragraph = blockToolkit.getParagraphElement(range);
                if (paragraph != null && !isSpecifiedNode(paragraph, BlockLevelConfig.NO_PARAGRAPHS)) {
                    return paragraph.getParentNode();
                }
            }
            return range.getCommonAncestorContainer();
        }
        return null;
    }

    /**
     * Retrieves the parent node of the given range if it is of the specified element levels.
     *
     * @param range the range whose parent is requested
     * @param config the element types to accept
     * @return the parent node of the given range
     */
    public Node getParentNode(Range range, BlockLevelConfig config) {
        Node parent = getParentNode(range);
        if (isSpecifiedNode(parent, config)) {
            return parent;
        } else {
            return null;
        }
    }

    public Node getParentNode(Node node) {
        // A node carrying the document root name has no parent for this iteration, even if the DOM
        // has one.
        if (node != null && !editorKit.hasDocumentRootName(node)) {
            return node.getParentNode();
        }
        return null;
    }

    public Node getParentNode(Node node, BlockLevelConfig config) {
        Node parent = getParentNode(node);
        if (isSpecifiedNode(parent, config)) {
            return parent;
        } else {
            return null;
        }
    }

    public BoundaryContainer getParent(Range range) {
        return wrapNode(getParentNode(range));
    }

    public BoundaryContainer getParent(Range range, BlockLevelConfig config) {
        return wrapNode(getParentNode(range, config));
    }

    /**
     * Retrieves the nearest ancestor node of the given range with the specified element levels.
     * The search stops at the document root.
     *
     * @param range the range whose ancestor is requested
     * @param config the element types to accept
     * @return the ancestor node
     */
    public Node getAncestorNode(Range range, BlockLevelConfig config) {
        if (config != null) {
            Node parent = getParentNode(range);
            // Starts at the parent, so the given range or node itself is never returned. The root
            // is returned only if it matches config; otherwise the search ends there with null.
            while (parent != null) {
                if (isSpecifiedNode(parent, config)) {
                    return parent;
                } else if (editorKit.hasDocumentRootName(parent)) {
                    return null;
                }
                parent = parent.getParentNode();
            }
        }
        return null;
    }

    public Node getAncestorNode(Node node, BlockLevelConfig config) {
        if (config != null) {
            Node parent = getParentNode(node);
            while (parent != null) {
                if (isSpecifiedNode(parent, config)) {
                    return parent;
                } else if (editorKit.hasDocumentRootName(parent)) {
                    return null;
                }
                parent = parent.getParentNode();
            }
        }
        return null;
    }

    public BoundaryContainer getAncestor(Range range, BlockLevelConfig config) {
        return wrapNode(getAncestorNode(range, config));
    }

    public BoundaryContainer getAncestor(Node node, BlockLevelConfig config) {
        return wrapNode(getAncestorNode(node, config));
    }

    /**
     * Returns the ancestor of the start element that is a direct child of the given ancestor element.
     *
     * @param start the element whose ancestors are checked
     * @param descendant the ancestor element whose child is requested
     * @param backward whether the start element itself is returned if it is a direct child
     * @return the in between element
     */
    public BoundaryContainer getAncestorChild(BoundaryContainer start, BoundaryContainer descendant, boolean backward) {
        // An element is never its own ancestor child, so equal arguments give null.
        if (start != null && descendant != null && !start.equals(descendant)) {
            BoundaryContainer startAncestor = getParent(start);
            if (startAncestor != null) {
                BoundaryContainer ancestor;
                if (startAncestor.equals(descendant)) {
                    // When start is already a direct child of the given ancestor, the backward
                    // flag alone decides between returning start and returning null.
                    return backward ? start : null;
                }
                // Walks up through getParent until the parent equals the target. It returns null
                // if the walk passes the document root without a match.
                while (startAncestor != null) {
                    ancestor = getParent(startAncestor);
                    if (ancestor != null && ancestor.equals(descendant)) {
                        return startAncestor;
                    }
                    startAncestor = ancestor;
                }
            }
        }
        return null;
    }

    /**
     * Iterates over the ancestors of the given element until the given end node is reached.
     *
     * @param block the element whose ancestors are requested
     * @param useBlock whether the element itself is passed to the handler
     * @param start the node at which the iteration stops
     * @param useStart whether the stop node is passed to the handler
     * @param elementTypes the block type to consider as valid elements
     * @param handler the handler for the individual elements
     * @param backward the direction of the iteration
     * @return whether the iteration was halted by the handler
     */
    public boolean iterateAncestors(Range block, boolean useBlock, Node start, boolean useStart, BlockLevelConfig elementTypes, ElementHandler handler, boolean backward) {
        if (block != null) {
            if (useBlock) {
                if (isSpecifiedElement(block, elementTypes)) {
                    if (handler.handleElement(block)) {
                        return true;
                    }
                }
            }
            // Only ancestors that match elementTypes are visited, from nearest to farthest. The
            // walk ends at the stop node, at the document root, or when the handler returns true.
            Node ancestor = getAncestorNode(block, elementTypes);
            if (ancestor != null) {
                // The stop node is compared by identity. useStart only decides whether it is
                // reported, since the iteration ends there either way.
                if (ancestor == start) {
                    if (useStart) {
                        return handler.handleElement(new BoundaryContainer(ancestor));
                    }
                    return false;
                }
                if (handler.handleElement(new BoundaryContainer(ancestor))) {
                    return true;
                }
                ancestor = getAncestorNode(ancestor, elementTypes);
                while (ancestor != null) {
                    if (ancestor == start) {
                        if (useStart) {
                            return handler.handleElement(new BoundaryContainer(ancestor));
                        }
                        return false;
                    }
                    if (handler.handleElement(new BoundaryContainer(ancestor))) {
                        return true;
                    }
                    ancestor = getAncestorNode(ancestor, elementTypes);
                }
            }
        }
        return false;
    }

    /**
     * Gets the block or element at the specified position.
     *
     * @param position the position for the requested block
     * @param backward the direction of the search
     * @param includeAnonymous whether empty neighbouring blocks are skipped
     * @return the block or element for the specified position
     */
    public BoundaryContainer getElement(BoundaryPoint position, boolean backward, boolean includeAnonymous) {
        if (position != null) {
            // A Block is always determined for the position. If it has no usable content in the
            // search direction, the first element just before or after the block is returned
            // instead.
            Block block = editorKit.getBlockToolkit().determineBlock(position);
            if (backward) {
                if (hasStartContent(block, position, includeAnonymous)) {
                    return block;
                }
                BoundaryPoint previousPosition = block.getStartPosition();
                // Offset minus one selects the child node just before the block's start position.
                return nodeElement(DOMToolkit.getChild(previousPosition.getContainer(), previousPosition.getOffset() - 1), true, true);
            } else {
                if (hasEndContent(block, position, includeAnonymous)) {
                    return block;
                }
                BoundaryPoint nextPosition = block.getEndPosition();
                // The child at the block's end offset is the node just after the block.
                return nodeElement(DOMToolkit.getChild(nextPosition.getContainer(), nextPosition.getOffset()), false, true);
            }
        }
        return null;
    }

    /**
     * Retrieves the block at the specified position if it is a block of the specified block levels.
     * If the block at the position does not match the requirements, the method iterates through the sibling blocks until it finds a match.
     *
     * @param position the position for the requested block
     * @param backward the direction of the search
     * @param includeAnonymous whether empty neighbouring blocks are skipped
     * @param config requirements for the element
     * @return the block for the specified position if it is of the requested block type
     */
    public BoundaryContainer getElement(BoundaryPoint position, boolean backward, boolean includeAnonymous, BlockLevelConfig config) {
        BoundaryContainer element = getElement(position, backward, includeAnonymous);
        if (isSpecifiedElement(element, config)) {
            return element;
        } else {
            // If the element at the position does not match, the search walks siblings in the
            // search direction and gives null when they run out.
            while (element != null) {
                element = getSibling(element, backward);
                if (isSpecifiedElement(element, config)) {
                    return element;
                }
            }
            return null;
        }
    }

    private boolean hasStartContent(Block block, BoundaryPoint position, boolean includeAnonymous) {
        // Empty blocks never count. Named blocks always count. An anonymous block counts unless
        // the position sits exactly on its start boundary, and in that case only when
        // includeAnonymous is set.
        if (block.isEmpty()) {
            return false;
        } else if (block.isAnonymous()) {
            if (!position.equals(block.getStartBoundaryPoint())) {
                return true;
            } else if (includeAnonymous) {
                if (position.isForwards()) {
                    return true;
                } else {
                    BoundaryContainer previous = getPreviousSibling(block);
                    // A backward-facing position at the start of an anonymous block keeps the
                    // block, unless the previous sibling is an empty block element.
                    return previous == null || !editorKit.isEmptyBlockElement(previous);
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean hasEndContent(Block block, BoundaryPoint position, boolean includeAnonymous) {
        if (block.isEmpty()) {
            return false;
        } else if (block.isAnonymous()) {
            if (!position.equals(block.getEndBoundaryPoint())) {
                return true;
            } else if (includeAnonymous) {
                if (position.isForwards()) {
                    // Mirrors hasStartContent: at the end boundary of an anonymous block, a
                    // forward-facing position keeps the block unless the next sibling is an empty
                    // block element.
                    BoundaryContainer next = getNextSibling(block);
                    return next == null || !editorKit.isEmptyBlockElement(next);
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Iterates block by block over the given range.
     *
     * @param range the range to iterate over
     * @param handler the provider of the iteration logic
     * @param backward whether the iteration is in forward or backward direction
     * @return true if the iteration stopped early by the handler, else false
     */
    public boolean iterateBlockFragments(Range range, ElementFragmentHandler handler, boolean backward) {
        if (range != null && !range.getCollapsed() && editorKit != null) {
            // Trims the range to its first and last inline editable positions within its own
            // bounds, writing them into the scratch containers. If either search finds nothing,
            // the range has no editable content and the handler is never called.
            if (editableIterator.next(range.getStartContainer(), range.getStartOffset(), EditableElementConfig.INLINE_ONLY, scratchStart, range.getEndContainer(), range.getEndOffset()) != null &&
                    editableIterator.previous(range.getEndContainer(), range.getEndOffset(), EditableElementConfig.INLINE_ONLY, scratchEnd, range.getStartContainer(), range.getStartOffset()) != null) {

                Block start = editorKit.getBlockToolkit().determineBlock(scratchStart.getStartContainer(), scratchStart.getStartOffset());
                Block end = editorKit.getBlockToolkit().determineBlock(scratchEnd.getEndContainer(), scratchEnd.getEndOffset());
                // When both trimmed ends fall in one block, that block gets a single fragment
                // spanning exactly the trimmed range.
                if (start.equals(end)) {
                    return handler.handleElementFragment(start, scratchStart.getStartContainer(), scratchStart.getStartOffset(), scratchEnd.getEndContainer(), scratchEnd.getEndOffset());
                } else if (backward) {
                    // The end block is cut at the trimmed end position, and the start block at the
                    // trimmed start position. Every block in between is passed whole.
                    if (handler.handleElementFragment(end, end.getStartContainer(), end.getStartOffset(), scratchEnd.getEndContainer(), scratchEnd.getEndOffset())) {
                        return true;
                    }
                    Block iterator = end.getPreviousBlock();
                    while (iterator != null && !iterator.equals(start)) {
                        if (handler.handleElementFragment(iterator, iterator.getStartContainer(), iterator.getStartOffset(), iterator.getEndContainer(), iterator.getEndOffset())) {
                            return true;
                        }
                        iterator = iterator.getPreviousBlock();
                    }
                    // A non-null iterator here means the walk reached the start block. If the
                    // block chain ran out first, the start fragment is not reported.
                    if (iterator != null && handler.handleElementFragment(start, scratchStart.getStartContainer(), scratchStart.getStartOffset(), start.getEndContainer(), start.getEndOffset())) {
                        return true;
                    }
                } else {
                    if (handler.handleElementFragment(start, scratchStart.getStartContainer(), scratchStart.getStartOffset(), start.getEndContainer(), start.getEndOffset())) {
                        return true;
                    }
                    Block iterator = start.getNextBlock();
                    while (iterator != null && !iterator.equals(end)) {
                        if (handler.handleElementFragment(iterator, iterator.getStartContainer(), iterator.getStartOffset(), iterator.getEndContainer(), iterator.getEndOffset())) {
                            return true;
                        }
                        iterator = iterator.getNextBlock();
                    }
                    // As in the backward case, the end fragment is only reported when the walk
                    // actually reached the end block.
                    if (iterator != null && handler.handleElementFragment(end, end.getStartContainer(), end.getStartOffset(), scratchEnd.getEndContainer(), scratchEnd.getEndOffset())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Iterates block by block over each of the given ranges.
     *
     * @param ranges the ranges to iterate over
     * @param handler the provider of the iteration logic
     * @param backward whether the iteration is in forward or backward direction
     * @return true if the iteration stopped early by the handler, else false
     */
    public boolean iterateBlockFragments(Range[] ranges, ElementFragmentHandler handler, boolean backward) {
        if (ranges != null) {
            final int total = ranges.length;
            if (backward) {
                // Ranges are visited last to first when iterating backwards, so the overall order
                // stays reversed. The first handler stop ends the whole iteration.
                for (int index = total - 1; index >= 0; index--) {
                    if (iterateBlockFragments(ranges[index], handler, backward)) {
                        return true;
                    }
                }
            } else {
                for (int index = 0; index < total; index++) {
                    if (iterateBlockFragments(ranges[index], handler, backward)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Iterates over the start block fragment, the elements between the start and end element
     * and the end block fragment of the given range.
     *
     * @param range the range to iterate over
     * @param elementTypes the block type to consider as valid elements
     * @param handler the handler of the fragments
     * @param backward whether to iterate backwards between the selected blocks
     * @return whether the iteration was halted by the handler
     */
    public boolean iterateAncestorPath(Range range, BlockLevelConfig elementTypes, ElementFragmentHandler handler, boolean backward) {
        if (range == null || handler == null) {
            return false;
        }

        if (elementTypes == null) {
            elementTypes = BlockLevelConfig.ALL;
        }

        // Fills the shared elementRange with the start and end blocks, fragments and elements of
        // this range. Everything below reads from that state.
        elementRange.determineRange(range);

        if (backward) {
            // Backward order is end fragment, then the elements in between, then the start
            // fragment; forward order is the reverse. The flags passed to the getters are
            // identical in both orders.
            Block endBlock = elementRange.getEndBlock(false);
            if (endBlock != null && isSpecifiedElement(endBlock, elementTypes)) {
                BoundaryContainer fragment = elementRange.getEndFragment(false);
                if (fragment != null && handler.handleElementFragment(endBlock, fragment.getStartContainer(), fragment.getStartOffset(), fragment.getEndContainer(), fragment.getEndOffset())) {
                    return true;
                }
            }

            if (iterateAncestorFragments(elementRange.getStartElement(true), elementRange.getEndElement(true), elementTypes, handler, backward)) {
                return true;
            }

            Block startBlock = elementRange.getStartBlock(true);
            if (startBlock != null && isSpecifiedElement(startBlock, elementTypes)) {
                BoundaryContainer fragment = elementRange.getStartFragment(true);
                if (fragment != null && handler.handleElementFragment(startBlock, fragment.getStartContainer(), fragment.getStartOffset(), fragment.getEndContainer(), fragment.getEndOffset())) {
                    return true;
                }
            }
        } else {
            Block startBlock = elementRange.getStartBlock(true);
            if (startBlock != null && isSpecifiedElement(startBlock, elementTypes)) {
                BoundaryContainer fragment = elementRange.getStartFragment(true);
                if (fragment != null && handler.handleElementFragment(startBlock, fragment.getStartContainer(), fragment.getStartOffset(), fragment.getEndContainer(), fragment.getEndOffset())) {
                    return true;
                }
            }

            if (iterateAncestorFragments(elementRange.getStartElement(true), elementRange.getEndElement(true), elementTypes, handler, backward)) {
                return true;
            }

            Block endBlock = elementRange.getEndBlock(false);
            if (endBlock != null && isSpecifiedElement(endBlock, elementTypes)) {
                BoundaryContainer fragment = elementRange.getEndFragment(false);
                if (fragment != null && handler.handleElementFragment(endBlock, fragment.getStartContainer(), fragment.getStartOffset(), fragment.getEndContainer(), fragment.getEndOffset())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean iterateAncestorFragments(BoundaryContainer start, BoundaryContainer end, BlockLevelConfig elementTypes, ElementFragmentHandler handler, boolean backward) {
        if (start == null || end == null) {
            return false;
        }

        BoundaryContainer startAncestor = getParent(start);
        BoundaryContainer endAncestor = getParent(end);
        if (startAncestor == null || endAncestor == null) {
            return false;
        } else if (startAncestor.equals(endAncestor)) {
            return iterateSiblingFragments(start, end, elementTypes, handler, backward);
        } else {
            // There are three cases. The end lies below the start's parent; the start lies below
            // the end's parent; or both meet only at a common ancestor element. In each case the
            // deeper side is handled through the start or end fragments and the rest through a
            // sibling walk.
            BoundaryContainer endChild = getAncestorChild(end, startAncestor, false);
            if (endChild != null) {
                if (backward) {
                    if (iterateStartFragments(endChild, end, elementTypes, handler, backward)) {
                        return true;
                    }
                    // The sibling walk stops before the child that contains end, because that
                    // child is covered by iterateStartFragments.
                    return iterateSiblingFragments(start, getPreviousSibling(endChild), elementTypes, handler, backward);
                } else {
                    if (iterateSiblingFragments(start, getPreviousSibling(endChild), elementTypes, handler, backward)) {
                        return true;
                    }
                    return iterateStartFragments(endChild, end, elementTypes, handler, backward);
                }
            } else {
                BoundaryContainer startChild = getAncestorChild(start, endAncestor, false);
                if (startChild != null) {
                    if (backward) {
                        // The sibling walk starts after the child that contains start, because
                        // that child is covered by iterateEndFragments.
                        if (iterateSiblingFragments(getNextSibling(startChild), end, elementTypes, handler, backward)) {
                            return true;
                        }
                        return iterateEndFragments(startChild, start, elementTypes, handler, backward);
                    } else {
                        if (iterateEndFragments(startChild, start, elementTypes, handler, backward)) {
                            return true;
                        }
                        return iterateSiblingFragments(getNextSibling(startChild), end, elementTypes, handler, backward);
                    }
                } else {
                    // Used when neither side is an ancestor of the other's parent. If there is no
                    // common ancestor element, or either side has no child directly below it,
                    // nothing is reported.
                    BoundaryContainer commonAncestor = editorKit.getCAElement(start, end);
                    if (commonAncestor != null) {
                        startAncestor = getAncestorChild(start, commonAncestor, false);
                        endAncestor = getAncestorChild(end, commonAncestor, false);
                        if (startAncestor != null && endAncestor != null) {
                            if (backward) {
                                if (iterateStartFragments(endAncestor, end, elementTypes, handler, backward)) {
                                    return true;
                                } else if (iterateSiblingFragments(getNextSibling(startAncestor), getPreviousSibling(endAncestor), elementTypes, handler, backward)) {
                                    return true;
                                }
                                return iterateEndFragments(startAncestor, start, elementTypes, handler, backward);
                            } else {
                                if (iterateEndFragments(startAncestor, start, elementTypes, handler, backward)) {
                                    return true;
                                } else if (iterateSiblingFragments(getNextSibling(startAncestor), getPreviousSibling(endAncestor), elementTypes, handler, backward)) {
                                    return true;
                                }
                                return iterateStartFragments(endAncestor, end, elementTypes, handler, backward);
                            }
                        }
                    }
                    return false;
                }
            }
        }
    }

    private boolean iterateEndFragments(BoundaryContainer start, BoundaryContainer end, BlockLevelConfig elementTypes, ElementFragmentHandler handler, boolean backward) {
        if (start == null || end == null) {
            return false;
        }
        BoundaryContainer endAncestor = getParent(end);
        if (endAncestor != null) {
            // This recursion climbs from end up to start. Forward order handles the trailing
            // siblings at the current level first and then moves up; backward order moves up first
            // and handles this level afterwards, so the output is exactly reversed.
            if (!backward && iterateSiblingFragments(end, getLastChild(endAncestor), elementTypes, handler, backward)) {
                return true;
            } else if (!endAncestor.equals(start) && iterateEndFragments(start, getNextSibling(endAncestor), elementTypes, handler, backward)) {
                return true;
            } else if (backward && iterateSiblingFragments(end, getLastChild(endAncestor), elementTypes, handler, backward)) {
                return true;
            }
        }
        return false;
    }

    private boolean iterateStartFragments(BoundaryContainer start, BoundaryContainer end, BlockLevelConfig elementTypes, ElementFragmentHandler handler, boolean backward) {
        if (start == null || end == null) {
            return false;
        }
        BoundaryContainer startAncestor = getParent(end);
        if (startAncestor != null) {
            // This mirrors iterateEndFragments. It covers the leading siblings from the first
            // child of each level down to end, climbing towards start.
            if (backward && iterateSiblingFragments(getFirstChild(startAncestor), end, elementTypes, handler, backward)) {
                return true;
            } else if (!startAncestor.equals(start) && iterateStartFragments(start, getPreviousSibling(startAncestor), elementTypes, handler, backward)) {
                return true;
            } else if (!backward && iterateSiblingFragments(getFirstChild(startAncestor), end, elementTypes, handler, backward)) {
                return true;
            }
        }
        return false;
    }

    private boolean iterateSiblingFragments(BoundaryContainer start, BoundaryContainer end, BlockLevelConfig elementTypes, ElementFragmentHandler handler, boolean backward) {
        // Nothing is reported unless start precedes end. A null bound, as produced by a missing
        // sibling, is handled by isEarlierElement.
        if (editorKit.isEarlierElement(start, end, true)) {
            BoundaryContainer callbackBlock = backward ? start : end;
            for (BoundaryContainer nextBlock = backward ? end : start; nextBlock != null; nextBlock = getSibling(nextBlock, backward)) {
                // Whole elements are reported with null containers and zero offsets. Handlers use
                // this to tell a complete element from a partial fragment.
                if (isSpecifiedElement(nextBlock, elementTypes) && handler.handleElementFragment(nextBlock, null, 0, null, 0)) {
                    return true;
                }
                if (nextBlock.equals(callbackBlock)) {
                    return false;
                }
            }
        }
        return false;
    }

    //
    // Element level & specification
    //

    /**
     * Determines whether the given range is the only child element of its parent.
     *
     * @param range the range whose parent is to be tested
     * @return whether the given range is an only child
     */
    public boolean isOnlyChild(Range range) {
        return isOnlyChild(range, BlockLevelConfig.ALL, BlockLevelConfig.ALL);
    }

    /**
     * Determines whether the given range is the only child element of its parent.
     *
     * @param range the range whose parent is to be tested
     * @param config requirements for the parent element
     * @return whether the given range is an only child
     */
    public boolean isOnlyChild(Range range, BlockLevelConfig config) {
        return isOnlyChild(range, config, BlockLevelConfig.ALL);
    }

    /**
     * Determines whether the parent of the given range has exactly one child of the specified levels.
     *
     * @param range the range whose parent is to be tested
     * @param parentLevels requirements for the parent element
     * @param siblingLevels requirements for the children of the parent
     * @return whether the given range is an only child
     */
    public boolean isOnlyChild(Range range, BlockLevelConfig parentLevels, BlockLevelConfig siblingLevels) {
        if (range != null) {
            Node parent = getParentNode(range, parentLevels);
            if (parent != null) {
                // Counts matching children of the parent and stops at the second one. A parent
                // with no matching child gives false, and so does a range whose parent fails
                // parentLevels.
                BoundaryContainer sibling = getFirstChild(parent);
                boolean found = false;
                while (sibling != null) {
                    if (isSpecifiedElement(sibling, siblingLevels)) {
                        if (found) {
                            return false;
                        } else {
                            found = true;
                        }
                    }
                    sibling = getNextSibling(sibling);
                }
                return found;
            }
        }
        return false;
    }

    public boolean isSpecifiedElement(Range range, BlockLevelConfig requirements) {
        if (range instanceof Block) {
            // A Block is only ever matched through useParagraphs, whatever its content.
            return requirements.useParagraphs;
        } else {
            Node node = RangeToolkit.getSingleNodeFragmentNode(range);
            return isSpecifiedNode(node, requirements);
        }
    }

    public boolean isSpecifiedNode(Node node, BlockLevelConfig requirements) {
        // The document root is recognised by a case-insensitive comparison of its local name, and
        // only when useDocumentRoot is set.
        if (requirements.useDocumentRoot && rootElementName != null && rootElementName.equalsIgnoreCase(DOMToolkit.getLocalName(node))) {
            // Is document root.
            return true;
        } else if (styledDocument != null) {
            // Without a styled document, only the root check above can succeed.
            CSSStyleDeclarationImpl style = styledDocument.getComputedStyle(node);
            short display = style.getPropertyDeclarationSimple("display").getNumericalStringValue();
            if (requirements.useListItems && display == 232) {
                // Is list item.
                return true;
            } else if (requirements.useLists && listToolkit.isList(node)) {
                // Is list.
                return true;
            } else if (requirements.useTableCells && display == 243) {
                // Is table cell.
                return true;
            } else if (requirements.useTableRows && display == 239) {
                // Is table row.
                return true;
            } else if (requirements.useTableRowGroups && display == 240) {
                // Is table row group.
                return true;
            } else if (requirements.useTables && display == 235) {
                // Is table.
                return true;
            } else if (requirements.useTableCaptions && display == 244) {
                // Is table caption.
                return true;
            } else {
                // Paragraph and container checks apply only to this one display value. Empty block
                // elements, floats and positioned elements are checked for every display value.
                if (display == 231) {
                    if (requirements.useParagraphs && editorKit.isParagraphElement(node)) {
                        // Is paragraph.
                        return true;
                    } else if (requirements.useContainers && containerToolkit.isContainer(node)) {
                        // Is container.
                        return true;
                    }
                }
                if (requirements.useEmptyBlockElements && editorKit.isEmptyBlockElement(node)) {
                    // Is empty block element.
                    return true;
                } else if (requirements.useFloats) {
                    short floating = style.getPropertyDeclarationSimple("float").getNumericalStringValue();
                    if (floating == 166 || floating == 164) {
                        // Is floating.
                        return true;
                    }
                }
                if (requirements.usePositionedElements) {
                    short positioning = style.getPropertyDeclarationSimple("position").getNumericalStringValue();
                    if (positioning == 337 || positioning == 179) {
                        // Is positioned.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private BoundaryContainer nodeElement(Node node, boolean backward, boolean includeAnonymous) {
        if (node != null) {
            short type = node.getNodeType();
            // Only element, text and CDATA nodes can become blocks. Comments and processing
            // instructions are skipped by the sibling and child searches.
            if (type == Node.ELEMENT_NODE || type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                // Structural nodes are returned as a whole element rather than as the block inside
                // them.
                if (isBlockContainer(node)) {
                    return wrapNode(node);
                } else {
                    short display = editorKit.getComputedNumericalPropertyValue(node, "display");
                    if (backward) {
                        if (display == 231) {
                            // The maximum offset is the last position inside the node, so this is
                            // the node's final block. That block is returned unless it is
                            // anonymous, in which case the whole node is wrapped.
                            Block last = editorKit.getBlockToolkit().determineBlock(node, BoundaryPoint.getMaxOffset(node));
                            if (!last.isAnonymous()) {
                                return last;
                            } else {
                                return wrapNode(node);
                            }
                        } else if (display == 230 || display == 234 || display == 236) {
                            // Skip empty blocks backwards.
                            Block last = editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DOMToolkit.indexOf(node) + 1);
                            if (includeAnonymous) {
                                // With includeAnonymous, empty blocks are skipped until a
                                // non-empty one is found, which may give null. Without it, an
                                // empty block means no result.
                                while (last != null && last.isEmpty()) {
                                    last = last.getPreviousBlock();
                                }
                                return last;
                            } else if (last != null && !last.isEmpty()) {
                                return last;
                            }
                        }
                    } else {
                        if (display == 231) {
                            Block first = editorKit.getBlockToolkit().determineBlock(node, 0);
                            if (first.isAnonymous()) {
                                return wrapNode(node);
                            } else {
                                return first;
                            }
                        } else if (display == 230 || display == 234 || display == 236) {
                            // Skip empty blocks forwards.
                            Block first = editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DOMToolkit.indexOf(node));
                            if (includeAnonymous) {
                                while (first != null && first.isEmpty()) {
                                    first = first.getNextBlock();
                                }
                                return first;
                            } else if (first != null && !first.isEmpty()) {
                                return first;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean isBlockContainer(Node node) {
        if (editorKit.isContainer(node)) {
            return true;
        } else if (listToolkit.isList(node)) {
            return true;
        } else if (listToolkit.isListItem(node)) {
            return true;
        } else if (tableToolkit.isTable(node)) {
            return true;
        } else if (tableToolkit.isTableCell(node)) {
            return true;
        } else if (tableToolkit.isTableRow(node)) {
            return true;
        } else if (tableToolkit.isTableGroup(node)) {
            return true;
        } else if (tableToolkit.isTableCaption(node)) {
            return true;
        } else if (editorKit.isEmptyBlockElement(node)) {
            return true;
        } else if (editorKit.hasDocumentRootName(node)) {
            return true;
        }
        return false;
    }

    private BoundaryContainer wrapNode(Node node) {
        if (node != null) {
            return new BoundaryContainer(node);
        } else {
            return null;
        }
    }

    //
    // Listeners & configuration
    //

    String rootElementName() {
        // Returns null without a kit or configuration, which disables the document root match in
        // isSpecifiedNode.
        if (editorKit != null) {
            MarkupLanguageConfig config = editorKit.getMarkupLanguageConfig();
            if (config != null) {
                return config.getRootElement();
            }
        }
        return null;
    }

    StyleResolver loadStyledDocument() {
        if (editorKit != null) {
            return editorKit.getStyledDocument();
        }
        return null;
    }

    /**
     * Refreshes the cached root element name whenever the kit's markup language configuration
     * changes.
     */
    final class MarkupLanguageListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent event) {
            rootElementName = rootElementName();
        }
    }

    /**
     * Refreshes the cached styled document whenever the kit's styled document is replaced.
     */
    final class StyledDocumentListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent event) {
            styledDocument = loadStyledDocument();
        }
    }
}
