/*
 * Inserts a node or text into a block at a boundary point, then tidies the surrounding inline
 * content. performEditOperation caches the editor kit, inline toolkit and position in fields,
 * checks that the position lies in the block, and decides between a text insertion and a node
 * insertion. A fixed chain of cleanups then runs on the resulting nodeRange: NBSP removal, element
 * and text cleanup, line-break cleanup, inline formats, symbol conversion and word-separator
 * adjustment. The sub-operations are created lazily and kept between calls. They all share one
 * boundaryContainers list, which is refilled before each sub-operation runs.
 */
package com.dallator.edf.inline;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.dom.PathSplit;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.edf.dom.TextInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

/**
 * This class provides functionality to insert a node at a specific position in a
 * block.<br>
 * For text nodes, <code>TextInsertion</code> is used.<br>
 * For the other node types, <code>PathSplit</code> and <code>NodeInsertion</code>
 * are used.
 */
public class InlineInsertion extends AbstractInsertion {

    /** The block to insert the node into. */
    private Block block;

    /** Flag determining if the hierarchy above the fragment parent must be split */
    private boolean splitRequired;

    /** Flag determining if symbol characters are converted */
    private boolean convertSymbolCharacters;

    /** Flag determining if the word separators are adjusted */
    private boolean adjustWordSeparators;

    /**
     * Range covered by the inserted content. It is null until a call inserts something, or a
     * collapsed range at the position when the node has no content.
     */
    private BoundaryContainer nodeRange;

    /**
     * Set only when the restriction check in insertContent passes, even if the sub-operation
     * returned no node range.
     */
    private boolean performed;

    /**
     * Per-call state: filled at the start of performEditOperation and set back to null by
     * releaseState, so the helpers can only be used during a call.
     */
    private XMLEditorKit editorKit31;
    private InlineToolkit inlineToolkit;
    private BoundaryPoint position2;
    /**
     * True when NBSP cleanup should run around the new content; computed by needsSpaceAdjustment
     * before the position is normalized.
     */
    private boolean spaceAdjacent;
    private BoundaryContainer singleNBSPRange;
    private BoundaryContainer lineBreakNBSPRange;

    /**
     * Sub-operations, created on first use by the ensure methods and reused by later calls.
     */
    private TextInsertion textInsertion;
    private PathSplit pathSplit;
    private NodeInsertion nodeInsertion;
    private NodeCutting nodeCutting;
    private InlineElementCleanup inlineElementCleanup;
    private TextCleanup textCleanup;
    private LineBreakCleanup lineBreakCleanup;
    private NBSPCleanup nbspCleanup;
    private RangeDeletion rangeDeletion;
    private InlineFormatting inlineFormatting;
    private CharacterConversion characterConversion;
    private WhitespaceAdjustment whitespaceAdjustment;

    /**
     * Reused to join the text children of a fragment; releaseState empties it, so each call starts
     * with an empty buffer.
     */
    private StringBuffer textBuffer;
    /**
     * One list object that every sub-operation holds from creation; prepareContainers clears and
     * refills it instead of replacing it.
     */
    private ArrayList boundaryContainers;

    /**
     * Constructs a new editor operation.
     */
    public InlineInsertion() {
        this(null);
    }

    /**
     * Constructs a new editor operation with the specified EditorKit.
     *
     * @param editorKit
     *            The EditorKit.
     */
    public InlineInsertion(XMLEditorKit editorKit) {
        super(editorKit, "Inline Insertion");
    }

    /**
     * Sets the block to insert the node into.
     *
     * @param block
     *            The block to insert the node into.
     */
    public void setBlock(Block block) {
        this.block = block;
    }

    /**
     * Returns the block to insert the node into.
     *
     * @return The block to insert the node into.
     */
    public Block getBlock() {
        return block;
    }

    /**
     * Specifies if symbol characters in the inserted content will be
     * converted.
     */
    public void setConvertSymbolCharacters(boolean value) {
        convertSymbolCharacters = value;
    }

    /**
     * Returns <code>true</code> if symbol characters in the inserted content
     * will be converted.
     */
    public boolean getConvertSymbolCharacters() {
        return convertSymbolCharacters;
    }

    /**
     * Specifies if the word separators around the new content will be
     * automatically adjusted.
     */
    public void setAdjustWordSeparators(boolean value) {
        adjustWordSeparators = value;
    }

    /**
     * Returns <code>true</code> if the word separators around the new content
     * will be automatically adjusted.
     */
    public boolean getAdjustWordSeparators() {
        return adjustWordSeparators;
    }

    /**
     * Sets the EditorKit for this edit operation.
     *
     * @param editorKit
     *            The EditorKit.
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        // Only sub-operations created so far are updated here; ones created later take
        // editorKit31, which is read from getEditorKit on each call.
        super.setEditorKit(editorKit);
        if(textInsertion != null) {
            textInsertion.setEditorKit(editorKit);
        }
        if(pathSplit != null) {
            pathSplit.setEditorKit(editorKit);
        }
        if(nodeInsertion != null) {
            nodeInsertion.setEditorKit(editorKit);
        }
        if(nodeCutting != null) {
            nodeCutting.setEditorKit(editorKit);
        }
        if(inlineElementCleanup != null) {
            inlineElementCleanup.setEditorKit(editorKit);
        }
        if(textCleanup != null) {
            textCleanup.setEditorKit(editorKit);
        }
        if(lineBreakCleanup != null) {
            lineBreakCleanup.setEditorKit(editorKit);
        }
        if(nbspCleanup != null) {
            nbspCleanup.setEditorKit(editorKit);
        }
        if(rangeDeletion != null) {
            rangeDeletion.setEditorKit(editorKit);
        }
        if(inlineFormatting != null) {
            inlineFormatting.setEditorKit(editorKit);
        }
        if(characterConversion != null) {
            characterConversion.setEditorKit(editorKit);
        }
        if(whitespaceAdjustment != null) {
            whitespaceAdjustment.setEditorKit(editorKit);
        }
    }

    /**
     * Returns the node range related to the editor operation.<br>
     * This property is only valid after the editor operation has been performed.
     *
     * @return The node range related to the editor operation.
     */
    public BoundaryContainer getNodeRange() {
        // Hands out a new BoundaryContainer built from nodeRange, not the field itself; returns
        // null before any insertion or after a rejected call.
        if(nodeRange != null) {
            return new BoundaryContainer(nodeRange);
        }
        return null;
    }

    /**
     * Returns the result of the last edit operation.
     *
     * @return True if the operation was performed, false otherwise.
     */
    public boolean hasBeenPerformed() {
        return performed;
    }

    /**
     * Performs the edit operation using the specified element and position.
     */
    public void performEditOperation() {
        // Clears the results of a previous call, so a call that exits early reports false and a
        // null range.
        resetState();
        try {
            editorKit31 = getEditorKit();
            inlineToolkit = getInlineToolkit();
            position2 = getPosition();
            Block block2 = resolveBlock();
            Node node = getNode();
            // The position must be valid and inside the resolved block; otherwise nothing changes
            // and performed stays false.
            if(position2 != null && block2 != null && position2.isValid() && block2.contains(position2)) {
                if(hasContent(node)) {
                    String nodeText = getNodeText(node);
                    // Computed before normalizePosition, because needsSpaceAdjustment looks at the
                    // neighbours of the position as the caller gave it.
                    spaceAdjacent = needsSpaceAdjustment(block2, nodeText);
                    if(getNormalizePosition()) {
                        // Normalize position
                        inlineToolkit.normalizePosition(position2, block2, false);
                    }
                    // Remember the single and line break NBSP ranges of the block
                    captureNBSP(block2, nodeText);
                    // Insert content
                    insertContent(block2, node, nodeText);
                } else {
                    // An empty node leaves the document unchanged but still reports a collapsed
                    // range at the position, while performed stays false.
                    nodeRange = new BoundaryContainer(position2, position2);
                }
            }
        } finally {
            // Runs even when a sub-operation throws, so the cached kit, toolkit, position and NBSP
            // ranges are not kept.
            releaseState();
        }
    }

    /**
     * The block's NBSP ranges are captured only when single-NBSP handling is on and the new text
     * is not itself a space or NBSP. Otherwise both stay null and removeEdgeWhitespace skips them.
     */
    private void captureNBSP(Block block2, String nodeText) {
        if(getConsiderSingleNBSP() && !StringToolkit.isSpace(nodeText) && !StringToolkit.isNBSP(nodeText)) {
            singleNBSPRange = block2.getSingleNBSP();
            lineBreakNBSPRange = block2.getLineBreakNBSP();
        }
    }

    /**
     * Unless read-only is ignored, insertion needs an unrestricted position container and
     * unrestricted captured NBSP ranges; if any of these is restricted, nothing is inserted and
     * performed stays false.
     */
    private void insertContent(Block block2, Node node, String nodeText) {
        if(getIgnoreReadOnly() ||
                !editorKit31.isRestrictedNode(position2.getContainer(), true, RestrictionSet.NO_INSERTION)
                && !inlineToolkit.isRestrictedElement(singleNBSPRange, RestrictionSet.NO_INSERTION)
                && !inlineToolkit.isRestrictedElement(lineBreakNBSPRange, RestrictionSet.NO_INSERTION)) {
            // Insert node
            if(DOMToolkit.isTextOrCDATANode(position2.getContainer()) && nodeText != null) {
                // Text goes straight into the existing text or CDATA node. The block is locked
                // only while the DOM is changed, and unlocked before any other block query.
                block2.lock(false);
                prepareContainers();
                ensureTextInsertion();
                // A new BoundaryPoint is passed so the sub-operation does not share position2,
                // which also sits in the boundary container list.
                textInsertion.setPosition(new BoundaryPoint(position2));
                textInsertion.setText(nodeText);
                textInsertion.setAdjustmentDirection(getAdjustmentDirection());
                textInsertion.performEditOperation();
                block2.unlock();
                nodeRange = textInsertion.getNodeRange();
            } else {
                block2.lock(false);
                prepareContainers();
                // Works on a new point, so position2 keeps the caller's position while the split
                // can replace position3 with the split boundary.
                BoundaryPoint position3 = new BoundaryPoint(position2);
                // When set, the path from the position up to the block container is split first
                // and the node is inserted at the split boundary.
                if(splitRequired) {
                    // Split path up to the block container
                    ensurePathSplit();
                    pathSplit.setPosition(position3);
                    pathSplit.setAncestor(block2.getBlockContainer());
                    pathSplit.setAdjustmentDirection(getAdjustmentDirection());
                    pathSplit.performEditOperation();
                    position3 = pathSplit.getSplitBoundary();
                }
                ensureNodeInsertion();
                nodeInsertion.setPosition(position3);
                nodeInsertion.setNode(node);
                nodeInsertion.setAdjustmentDirection(getAdjustmentDirection());
                nodeInsertion.performEditOperation();
                block2.unlock();
                nodeRange = nodeInsertion.getNodeRange();
                // Redundant nodes are removed under a separate lock, after nodeRange has been read
                // from the insertion.
                block2.lock(false);
                removeRedundantNodes(block2);
                block2.unlock();
            }
            // Cleanups run in a fixed order, all on nodeRange. NBSP edges go first, while the NBSP
            // ranges captured before insertion still mark the original spaces.
            if(nodeRange != null) {
                removeEdgeWhitespace(block2);
                cleanupElements(block2);
                cleanupNBSP(block2);
                cleanupLineBreaks(block2);
                applyInlineFormats(block2);
                convertSymbols(block2);
                adjustSeparators(block2);
            }
            performed = true;
        }
    }

    /**
     * Each redundant node is cut with nodeRange in the container list, so the range still covers
     * the content after the nodes are removed.
     */
    private void removeRedundantNodes(Block block2) {
        ArrayList arrayList = findRedundantNodes(block2);
        if(arrayList != null) {
            prepareContainers();
            boundaryContainers.add(nodeRange);
            int nodeCount = arrayList.size();
            for(int i=0; i<nodeCount; i++) {
                ensureNodeCutting();
                nodeCutting.setNode((Node)arrayList.get(i));
                nodeCutting.performEditOperation();
            }
        }
    }

    /**
     * Collects the inserted inline nodes that are redundant: default inline
     * elements without inline style and elements that repeat an ancestor
     * element inside the block container.
     */
    private ArrayList findRedundantNodes(Block block2) {
        // Only a fragment range is examined. Its first child is the node at the start offset and
        // its last is the node before the end offset. For example, offsets 2 to 5 give children 2
        // through 4.
        if(nodeRange != null && nodeRange.isFragment()) {
            Node fragmentStart = DOMToolkit.getChild(
                nodeRange.getStartContainer(), nodeRange.getStartOffset());
            Node fragmentEnd = DOMToolkit.getChild(
                nodeRange.getEndContainer(), nodeRange.getEndOffset()-1);
            // Both ends must exist and the comparison of end against start must not be negative
            // before the sibling run is walked.
            if(fragmentStart != null && fragmentEnd != null &&
                    DOMToolkit.compareSiblings(fragmentEnd, fragmentStart) >= 0) {
                Node container = block2.getBlockContainer();
                String defaultInlineName = getDefaultInlineName();
                if(container != null) {
                    return collectRedundantNodes(fragmentStart, fragmentEnd,
                        container, defaultInlineName, null);
                }
            }
        }
        return null;
    }

    /**
     * Walks siblings from fragmentStart through fragmentEnd inclusive, recursing into each child
     * list, so whole subtrees are visited in document order. Replaced elements and everything
     * inside them are skipped. The result list is created on the first hit and stays null when
     * nothing is found.
     */
    private ArrayList collectRedundantNodes(Node fragmentStart, Node fragmentEnd, Node container,
            String defaultInlineName, ArrayList toRemove) {
        Node child = fragmentStart;
        while(child != null) {
            if(!editorKit31.isReplacedElement(child)) {
                if(defaultInlineName != null) {
                    // Styles are stripped before the redundancy test, so a default inline element
                    // whose every property repeats an ancestor ends up with an empty style and is
                    // then collected.
                    removeInheritedStyles(child, container, defaultInlineName);
                }
                if(isRedundantNode(child, container, defaultInlineName)) {
                    if(toRemove == null) {
                        toRemove = new ArrayList();
                    }
                    toRemove.add(child);
                }
                if(child.hasChildNodes()) {
                    toRemove = collectRedundantNodes(child.getFirstChild(),
                        child.getLastChild(), container, defaultInlineName, toRemove);
                }
            }
            if(child == fragmentEnd) {
                break;
            }
            child = child.getNextSibling();
        }
        return toRemove;
    }

    /**
     * Only default inline elements with an inline style are changed. Ancestors are checked up to,
     * but not including, the block container, and the walk stops early once the style is empty.
     */
    private void removeInheritedStyles(Node start, Node container, String defaultInlineName) {
        if(DOMToolkit.getLocalName(start).equals(defaultInlineName)) {
            CSSStyleDeclaration style = DOMToolkit.getCSSInlineStyle(start);
            if(style != null) {
                // Remove properties already set on the ancestors
                Node child = start.getParentNode();
                while(child != null && child != container && style.getLength() > 0) {
                    CSSStyleDeclaration parent = DOMToolkit.getCSSInlineStyle(child);
                    if(parent != null && parent.getLength() > 0) {
                        removeOverriddenProperties(style, parent);
                    }
                    child = child.getParentNode();
                }
            }
        }
    }

    /**
     * Removes every property of style whose name also appears in parent, ignoring case; values are
     * not compared. For example, "color:red; font-weight:bold" under a parent with "COLOR:blue"
     * keeps only font-weight.
     */
    private void removeOverriddenProperties(CSSStyleDeclaration style,
                                                   CSSStyleDeclaration parent) {
        int styleCount = style.getLength();
        int parentCount = parent.getLength();
        // Walks backwards, so removing item i only shifts indices that were already checked.
        for(int i=styleCount-1; i>=0; i--) {
            String name1 = style.item(i);
            for(int j=parentCount-1; j>=0; j--) {
                String name2 = parent.item(j);
                if(name2.equalsIgnoreCase(name1)) {
                    style.removeProperty(name1);
                    break;
                }
            }
        }
    }

    /**
     * A default inline element is redundant when it has no inline style left. Any other node is
     * redundant when an ancestor below the container has the same local name and namespace, for
     * example a b element nested inside another b.
     */
    private boolean isRedundantNode(Node node, Node container, String defaultInlineName) {
        String localName = DOMToolkit.getLocalName(node);
        if(localName.equals(defaultInlineName)) {
            CSSStyleDeclaration style = DOMToolkit.getCSSInlineStyle(node);
            return (style == null || style.getLength() == 0);
        } else {
            String namespaceURI = node.getNamespaceURI();
            return hasAncestorElement(localName, namespaceURI, node.getParentNode(), container);
        }
    }

    /**
     * Starts at the given node and stops before the container. An ancestor with a null local name
     * or namespace never matches.
     */
    private boolean hasAncestorElement(String localName, String namespaceURI, Node start, Node container) {
        Node parent = start;
        while(parent != null && parent != container) {
            String localName1 = DOMToolkit.getLocalName(parent);
            String namespaceURI1 = parent.getNamespaceURI();
            if(localName1 != null && namespaceURI1 != null &&
                    localName1.equals(localName) && namespaceURI1.equals(namespaceURI)) {
                return true;
            }
            parent = parent.getParentNode();
        }
        return false;
    }

    /**
     * The NBSP ranges were captured before insertion. A single NBSP is deleted once editable
     * inline content exists on either side of it within the block.
     */
    private void removeEdgeWhitespace(Block block2) {
        if(singleNBSPRange != null) {
            // Remove the single NBSP if other inline content exists before or after it
            if(hasEditableBetween(block2.getStartContainer(), block2.getStartOffset(),
                    singleNBSPRange.getStartContainer(), singleNBSPRange.getStartOffset()) ||
                    hasEditableBetween(singleNBSPRange.getEndContainer(), singleNBSPRange.getEndOffset(),
                            block2.getEndContainer(), block2.getEndOffset())) {
                deleteRange(block2, singleNBSPRange);
            }
        }
        // A line-break NBSP is deleted when content follows it up to the block end, or when the
        // element before it is not a line break.
        if(lineBreakNBSPRange != null) {
            // Remove the line break NBSP if inline content follows it or it does not follow a line break
            if(hasEditableBetween(lineBreakNBSPRange.getEndContainer(), lineBreakNBSPRange.getEndOffset(),
                    block2.getEndContainer(), block2.getEndOffset()) ||
                    !editorKit31.isLineBreakElement(block2.getPreviousEditableElement(
                            lineBreakNBSPRange.getStartContainer(), lineBreakNBSPRange.getStartOffset()))) {
                deleteRange(block2, lineBreakNBSPRange);
            }
        }
    }

    /**
     * Widens the range to inline boundaries and deletes it under a block lock. nodeRange is
     * tracked in the container list so the deletion keeps it aligned.
     */
    private void deleteRange(Block block, Range range) {
        block.lock(false);
        prepareContainers();
        boundaryContainers.add(nodeRange);
        inlineToolkit.adjustRangeToInline(block, range);
        ensureRangeDeletion();
        rangeDeletion.setRange(range);
        rangeDeletion.performEditOperation();
        block.unlock();
    }

    /**
     * Element cleanup runs before text cleanup, both limited to nodeRange and both given the
     * caller's read-only setting.
     */
    private void cleanupElements(Block block2) {
        prepareContainers();
        boundaryContainers.add(nodeRange);
        ensureInlineElementCleanup();
        inlineElementCleanup.setBlock(block2);
        inlineElementCleanup.setRange(nodeRange);
        inlineElementCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
        inlineElementCleanup.performEditOperation();
        ensureTextCleanup();
        textCleanup.setBlock(block2);
        textCleanup.setRange(nodeRange);
        textCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
        textCleanup.performEditOperation();
    }

    /**
     * Runs only when spaceAdjacent is set and nodeRange does not already contain content for the
     * NBSP handler. The end of the range is cleaned first, then the start.
     */
    private void cleanupNBSP(Block block2) {
        if(spaceAdjacent && !inlineToolkit.contains(
                block2, nodeRange, InlineToolkit.NBSP_HANDLER, true)) {
            prepareContainers();
            boundaryContainers.add(nodeRange);
            ensureNBSPCleanup();
            nbspCleanup.setBlock(block2);
            nbspCleanup.setPosition(nodeRange.getEndBoundaryPoint());
            nbspCleanup.performEditOperation();
            // The start point is read after the first run, so it reflects nodeRange after any
            // change the end cleanup made.
            nbspCleanup.setPosition(nodeRange.getStartBoundaryPoint());
            nbspCleanup.performEditOperation();
        }
    }

    /**
     * Unlike the other cleanups, no range is set here; the sub-operation gets the whole block.
     */
    private void cleanupLineBreaks(Block block2) {
        prepareContainers();
        boundaryContainers.add(nodeRange);
        ensureLineBreakCleanup();
        lineBreakCleanup.setBlock(block2);
        lineBreakCleanup.performEditOperation();
    }

    /**
     * Applies each format the inline toolkit holds, in index order, to nodeRange; nothing runs
     * when formats are disabled or the count is zero.
     */
    private void applyInlineFormats(Block block2) {
        if(getApplyInlineFormats()) {
            int formatCount = inlineToolkit.getInlineFormatCount();
            if(formatCount > 0) {
                prepareContainers();
                ensureInlineFormatting();
                inlineFormatting.setBlock(block2);
                inlineFormatting.setRange(nodeRange);
                inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
                for(int i=0; i<formatCount; i++) {
                    inlineFormatting.setFormat(inlineToolkit.getInlineFormat(i));
                    inlineFormatting.performEditOperation();
                }
            }
        }
    }

    private void convertSymbols(Block block2) {
        if(convertSymbolCharacters) {
            prepareContainers();
            ensureCharacterConversion();
            characterConversion.setBlock(block2);
            characterConversion.setRange(nodeRange);
            // The ignore-read-only setting is passed on to the conversion.
            characterConversion.setIgnoreReadOnly(getIgnoreReadOnly());
            characterConversion.performEditOperation();
        }
    }

    /**
     * Requires both this operation's flag and the inline toolkit's own setting; either one set to
     * false skips the adjustment.
     */
    private void adjustSeparators(Block block2) {
        if(adjustWordSeparators &&
                editorKit31.getInlineToolkit().getAdjustWordSeparators()) {
            prepareContainers();
            ensureWhitespaceAdjustment();
            whitespaceAdjustment.setBlock(block2);
            whitespaceAdjustment.setRange(nodeRange);
            whitespaceAdjustment.setIgnoreReadOnly(getIgnoreReadOnly());
            whitespaceAdjustment.performEditOperation();
        }
    }

    /**
     * An explicitly set block wins; otherwise the editor kit finds the block holding the position.
     */
    private Block resolveBlock() {
        if(block != null) {
            return block;
        }
        return editorKit31.getBlock(position2);
    }

    /**
     * Null gives false and text or CDATA depends on its value. A fragment is true as soon as it
     * has a non-text child or a text child with content, so an empty fragment is false. Every
     * other node type counts as content.
     */
    private boolean hasContent(Node node) {
        if(node != null) {
            switch(node.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    return StringToolkit.hasContent(node.getNodeValue());
                // The block ends with break, not return, so a fragment without content falls
                // through to the final false.
                case Node.DOCUMENT_FRAGMENT_NODE: {
                    Node child = node.getFirstChild();
                    while(child != null) {
                        // Non-text child?
                        if(!DOMToolkit.isTextOrCDATANode(child)) {
                            return true;
                        }
                        // Text child with content?
                        if(StringToolkit.hasContent(child.getNodeValue())) {
                            return true;
                        }
                        child = child.getNextSibling();
                    }
                } break;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of a text or CDATA node. For a fragment made only of text and CDATA
     * children it returns their values joined, for example "ab" and "c" give "abc". Any other
     * node, or a fragment with an element child, gives null.
     */
    private String getNodeText(Node node) {
        if(node != null) {
            short type = node.getNodeType();
            if(type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                return node.getNodeValue();
            } else if(type == Node.DOCUMENT_FRAGMENT_NODE && node.hasChildNodes()) {
                Node child = node.getFirstChild();
                // Skips leading text children; child ends as null only when every child is text or
                // CDATA.
                while(DOMToolkit.isTextOrCDATANode(child)) {
                    child = child.getNextSibling();
                }
                if(child == null) {
                    // No other node than text nodes inside
                    ensureTextBuffer();
                    child = node.getFirstChild();
                    while(child != null) {
                        textBuffer.append(child.getNodeValue());
                        child = child.getNextSibling();
                    }
                    return textBuffer.toString();
                }
            }
        }
        return null;
    }

    /**
     * Decides whether NBSP cleanup runs after insertion. All-space text gives true and all-NBSP
     * text gives false. Null text, or text longer than one character, also gives true.
     */
    private boolean needsSpaceAdjustment(Block block2, String nodeText) {
        if(nodeText != null) {
            if(StringToolkit.isOfType(nodeText, StringToolkit.SPACE_FILTER)) {
                return true;
            } else if(StringToolkit.isOfType(nodeText, StringToolkit.NBSP_FILTER)) {
                return false;
            } else if(nodeText.length() == 1 && block2 != null) {
                BoundaryContainer left = block2.getPreviousEditableElement(position2);
                BoundaryContainer right = block2.getNextEditableElement(position2);
                boolean hasLeftSpace = inlineToolkit.isSpaceOrNBSP(left);
                boolean hasRightSpace = inlineToolkit.isSpaceOrNBSP(right);
                return hasRightSpace && (hasLeftSpace || (left == null || editorKit31.isLineBreakElement(left)));
            }
        }
        return true;
    }

    /**
     * True when the inline-only editable element iterator finds an element after the start point,
     * bounded by the end point.
     */
    private boolean hasEditableBetween(Node startNode, int startOffset,
                                       Node endNode, int endOffset) {
        return editorKit31.getEditableElementIterator().next(startNode, startOffset,
            EditableElementConfig.INLINE_ONLY, null, endNode, endOffset) != null;
    }

    /**
     * Null when the kit has no markup configuration, which turns off style stripping and makes no
     * default inline element redundant.
     */
    private String getDefaultInlineName() {
        MarkupLanguageConfig config = editorKit31.getMarkupLanguageConfig();
        if(config != null) {
            return config.getDefaultInlineElement();
        }
        return null;
    }

    /**
     * Resets the state of this edit operation.
     */
    private void resetState() {
        // nodeRange and performed are the only results; they survive releaseState so the getters
        // work after the call.
        nodeRange = null;
        performed = false;
    }

    /**
     * Releases the temporary state used while performing this edit operation.
     */
    private void releaseState() {
        // The sub-operations and the cleared buffer and list are kept for the next call; only
        // references to the call's data are dropped.
        editorKit31 = null;
        inlineToolkit = null;
        position2 = null;
        singleNBSPRange = null;
        lineBreakNBSPRange = null;
        if(textBuffer != null) {
            textBuffer.setLength(0);
        }
        if(boundaryContainers != null) {
            boundaryContainers.clear();
        }
    }

    /**
     * Must run before each ensure method, because a sub-operation created while the list is still
     * null would get no container list. The list holds the external list, then the captured NBSP
     * ranges, then the position; callers add nodeRange after this.
     */
    private void prepareContainers() {
        if(boundaryContainers == null) {
            boundaryContainers = new ArrayList();
        } else {
            boundaryContainers.clear();
        }
        // External containers
        List list = getBoundaryContainerList();
        if(list != null) {
            boundaryContainers.add(list);
        }
        // Internal containers
        if(singleNBSPRange != null) {
            boundaryContainers.add(singleNBSPRange);
        }
        if(lineBreakNBSPRange != null) {
            boundaryContainers.add(lineBreakNBSPRange);
        }
        if(position2 != null) {
            boundaryContainers.add(position2);
        }
    }

    /**
     * Most sub-operations ignore read-only, because insertContent already checked the restriction
     * before any of them runs.
     */
    private void ensureTextInsertion() {
        if(textInsertion == null) {
            textInsertion = new TextInsertion(editorKit31);
            textInsertion.setBoundaryContainerList(boundaryContainers);
            textInsertion.setIgnoreReadOnly(true);
        }
    }

    /**
     * Position normalization is turned off, since performEditOperation has already normalized the
     * position when asked to.
     */
    private void ensurePathSplit() {
        if(pathSplit == null) {
            pathSplit = new PathSplit(editorKit31);
            pathSplit.setBoundaryContainerList(boundaryContainers);
            pathSplit.setIgnoreReadOnly(true);
            pathSplit.setNormalizePosition(false);
        }
    }

    private void ensureNodeInsertion() {
        if(nodeInsertion == null) {
            nodeInsertion = new NodeInsertion(editorKit31);
            nodeInsertion.setBoundaryContainerList(boundaryContainers);
            nodeInsertion.setIgnoreReadOnly(true);
        }
    }

    private void ensureNodeCutting() {
        if(nodeCutting == null) {
            nodeCutting = new NodeCutting(editorKit31);
            nodeCutting.setBoundaryContainerList(boundaryContainers);
            nodeCutting.setIgnoreReadOnly(true);
        }
    }

    /**
     * No read-only setting is fixed here; cleanupElements passes the caller's setting on each run.
     */
    private void ensureInlineElementCleanup() {
        if(inlineElementCleanup == null) {
            inlineElementCleanup = new InlineElementCleanup(editorKit31);
            inlineElementCleanup.setBoundaryContainerList(boundaryContainers);
        }
    }

    private void ensureTextCleanup() {
        if(textCleanup == null) {
            textCleanup = new TextCleanup(editorKit31);
            textCleanup.setBoundaryContainerList(boundaryContainers);
        }
    }

    private void ensureLineBreakCleanup() {
        if(lineBreakCleanup == null) {
            lineBreakCleanup = new LineBreakCleanup(editorKit31);
            lineBreakCleanup.setBoundaryContainerList(boundaryContainers);
            lineBreakCleanup.setIgnoreReadOnly(true);
        }
    }

    private void ensureNBSPCleanup() {
        if(nbspCleanup == null) {
            nbspCleanup = new NBSPCleanup(editorKit31);
            nbspCleanup.setBoundaryContainerList(boundaryContainers);
            nbspCleanup.setIgnoreReadOnly(true);
        }
    }

    private void ensureRangeDeletion() {
        if(rangeDeletion == null) {
            rangeDeletion = new RangeDeletion(editorKit31);
            rangeDeletion.setBoundaryContainerList(boundaryContainers);
            rangeDeletion.setIgnoreReadOnly(true);
        }
    }

    private void ensureInlineFormatting() {
        if(inlineFormatting == null) {
            inlineFormatting = new InlineFormatting(editorKit31);
            inlineFormatting.setBoundaryContainerList(boundaryContainers);
        }
    }

    private void ensureCharacterConversion() {
        if(characterConversion == null) {
            characterConversion = new CharacterConversion(editorKit31);
            characterConversion.setBoundaryContainerList(boundaryContainers);
            characterConversion.setType(6);
        }
    }

    private void ensureWhitespaceAdjustment() {
        if(whitespaceAdjustment == null) {
            whitespaceAdjustment = new WhitespaceAdjustment(editorKit31);
            whitespaceAdjustment.setBoundaryContainerList(boundaryContainers);
        }
    }

    private void ensureTextBuffer() {
        if(textBuffer == null) {
            textBuffer = new StringBuffer();
        }
    }

}
