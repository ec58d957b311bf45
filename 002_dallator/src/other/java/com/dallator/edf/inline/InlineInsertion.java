package com.dallator.edf.inline;

import com.dallator.editor.DefaultProvider;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.editop.RestrictionSets;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.edf.nodeedit.NodeInsertion;
import com.dallator.edf.nodeedit.PathSearch;
import com.dallator.edf.nodeedit.RangeDeletion;
import com.dallator.edf.nodeedit.TextInsertion;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.ClassList;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation that inserts a text or node fragment into a block and
 * cleans up the inline markup around the inserted content.
 */
public class InlineInsertion extends PositionedEditOperation {

    private BlockRange block;
    private boolean splitFirst;
    private boolean formatOnInsert;
    private boolean adjustWordSeparators;

    private CaretRange insertedRange;
    private boolean inserted;

    private XMLEditorKit editorKit;
    private InlineToolkit toolkit;
    private BoundaryPoint selection;
    private boolean changesNode;
    private CaretRange startRange;
    private CaretRange endRange;
    private TextInsertion insertOp;
    private PathSearch splitOp;
    private NodeInsertion replaceOp;
    private NodeCutting moveOp;
    private InlineElementCleanup cleanupOp;
    private TextCleanup unwrapOp;
    private LineBreakCleanup formatOp;
    private NbspCleanup borderOp;
    private RangeDeletion spanOp;
    private InlineFormatter postFormatOp;
    private CharacterConversion wrapOp;
    private WhitespaceAdjustment separatorOp;
    private StringBuilder buffer;
    private ArrayList targets;

    /**
     * Constructor. Use {@link #setEditorKit(XMLEditorKit)} to associate
     * the operation with a particular editor kit.
     */
    public InlineInsertion() {
        this(null);
    }

    /**
     * Constructor
     * @param editorKit default editor associated with the operation
     */
    public InlineInsertion(XMLEditorKit editorKit) {
        super(editorKit, "Inline Insertion");
    }

    /**
     * Sets a fixed insertion block. If you set this to null (the default)
     * then the insertion position will be resolved to an insertion block.
     *
     * @param block insertion block, or null for automatic block detection
     */
    public void setBlock(BlockRange block) {
        this.block = block;
    }

    /**
     * Returns the fixed insertion block.
     * @return insertion block, or null for automatic block detection
     * @see #setBlock(BlockRange)
     */
    public BlockRange getBlock() {
        return block;
    }

    /**
     * Controls whether a character conversion is run on the inserted
     * content after the insertion.
     *
     * @param formatOnInsert true to run the conversion, false to skip it
     */
    public void setFormatOnInsert(boolean formatOnInsert) {
        this.formatOnInsert = formatOnInsert;
    }

    /**
     * Returns whether a character conversion is run on the inserted content.
     *
     * @return true if the conversion is run, false otherwise
     */
    public boolean getFormatOnInsert() {
        return formatOnInsert;
    }

    /**
     * Controls whether word separators around the inserted content are
     * adjusted via a {@link WhitespaceAdjustment} operation. The adjustment
     * also has to be enabled in the inline toolkit.
     *
     * @param adjustWordSeparators  new adjustment mode
     */
    public void setAdjustWordSeparators(boolean adjustWordSeparators) {
        this.adjustWordSeparators = adjustWordSeparators;
    }

    /**
     * Getter of {@link #setAdjustWordSeparators(boolean)}.
     *
     * @return  true to enable the option to adjust whitespace at word breaks.
     */
    public boolean getAdjustWordSeparators() {
        return adjustWordSeparators;
    }

    /**
     * Associates an editor kit with this operation and with all helper
     * operations created so far.
     *
     * @param editor  new editor kit
     */
    @Override
    public void setEditorKit(XMLEditorKit editor) {
        super.setEditorKit(editor);
        if (insertOp != null) {
            insertOp.setEditorKit(editor);
        }
        if (splitOp != null) {
            splitOp.setEditorKit(editor);
        }
        if (replaceOp != null) {
            replaceOp.setEditorKit(editor);
        }
        if (moveOp != null) {
            moveOp.setEditorKit(editor);
        }
        if (cleanupOp != null) {
            cleanupOp.setEditorKit(editor);
        }
        if (unwrapOp != null) {
            unwrapOp.setEditorKit(editor);
        }
        if (formatOp != null) {
            formatOp.setEditorKit(editor);
        }
        if (borderOp != null) {
            borderOp.setEditorKit(editor);
        }
        if (spanOp != null) {
            spanOp.setEditorKit(editor);
        }
        if (postFormatOp != null) {
            postFormatOp.setEditorKit(editor);
        }
        if (wrapOp != null) {
            wrapOp.setEditorKit(editor);
        }
        if (separatorOp != null) {
            separatorOp.setEditorKit(editor);
        }
    }

    /**
     * Returns a copy of the range of the inserted content after the last
     * execution, or null if there is none.
     */
    @Override
    public CaretRange computeBlockRange() {
        if (insertedRange != null) {
            return new CaretRange(insertedRange);
        } else {
            return null;
        }
    }

    /**
     * Checks if the last call to {@link #doEdit()} inserted content into
     * the DOM.
     */
    public boolean getInserted() {
        return inserted;
    }

    /**
     * Inserts the fragment at the insertion position. If the operation
     * succeeds (check using {@link #getInserted()}) call
     * {@link #computeBlockRange} to obtain the range of the inserted content.
     */
    @Override
    public void doEdit() {
        // a new editing cycle begins
        reset();

        try {
            editorKit = getEditorKit();
            // All per-edit state below is cleared again in the finally block, so these fields are
            // only valid while doEdit runs.
            toolkit = getInlineToolkit();
            selection = getPositionValue();
            // Resolved after the position is read, because automatic block detection looks up the
            // block of that position.
            BlockRange range = resolveBlock();
            Node node = getTextNode();

            if (selection != null && range != null) {
                // A position outside the resolved block is ignored silently; inserted stays false
                // and no range is stored.
                if (selection.isValid() && range.contains(selection)) {
                    if (hasContent(node)) {
                        if (getNormalizePosition()) {
                            // The position is normalized in place, so every later step works on
                            // the moved position.
                            toolkit.normalizePosition(selection, range, false);

                            // move the position across content that is not editable
                            extendSelection(selection, range);
                        }

                        // Null for element content or mixed fragments, which selects the node
                        // insertion path below.
                        String text = extractText(node);

                        // decides whether the borders of the inserted range get a space cleanup
                        changesNode = needsSpacing(range, text);

                        // compute space ranges next to the position that may be merged
                        captureBoundaries(range, text);

                        // now edit
                        insertInline(range, node, text);
                    } else {
                        // nothing to insert: the result collapses to the position
                        insertedRange = new CaretRange(selection, selection);
                    }
                }
            }
        } finally {
            // Runs on exceptions too, so a failed edit does not keep the editor kit, toolkit or
            // ranges alive between calls.
            release();
        }
    }

    /*
     * Moves the position to the end of an editable stretch that lies between it and the
     * following range of the block (or the block end if there is no following range).
     */
    private void extendSelection(BoundaryPoint sel, BlockRange block) {
        // A following range means the position jumps to that range's end; without one, it moves to
        // the end of the editable range found back from the block end.
        final CaretRange edit = block.getRangeForwardBy(sel.getContainer(), sel.getOffset(), ResizeFlags.TABLE_KIND);
        if (edit != null) {
            // The search runs backward from the following range down to the position; any hit
            // means there is editable content to cross.
            CaretRange insertRange = editorKit.getEditableElementIterator().findBackward(
                    edit.getStartContainer(), edit.getStartOffset(),
                    ResizeFlags.STANDARD, null,
                    sel.getContainer(),  sel.getOffset());
            if (insertRange != null) {
                sel.setPosition(edit.getEndPoint());
            }
        } else {
            CaretRange insertRange = editorKit.getEditableElementIterator().findBackward(
                    block.getEndContainer(), block.getEndOffset(),
                    ResizeFlags.STANDARD, null,
                    sel.getContainer(),  sel.getOffset());
            if (insertRange != null) {
                sel.setPosition(insertRange.getEndContainer(), insertRange.getEndOffset());
            }
        }
    }

    /*
     * Captures the space ranges around the position unless the inserted text is a single
     * space or only non-breaking spaces.
     */
    private void captureBoundaries(BlockRange block, String text) {
        // A single space or a pure non-breaking space string is itself spacing, so the
        // neighbouring space ranges are left alone.
        if (getAdjustSpaces() && !StringUtils.isSingleSpace(text) &&
                !StringUtils.isNbspString(text)) {
            startRange = block.getSingleNBSP();
            endRange = block.getLineBreakNBSP();
        }
    }

    /*
     * Actual insertion into the DOM. Inserts text into a text node or the node fragment at the
     * position, runs all post-processing and stores the inserted range.
     */
    private void insertInline(BlockRange block, Node node, String text) {
        // do not insert into restricted content unless restrictions are ignored
        if (getIgnoreRestrictions() ||
                !editorKit.isRestrictedNode(selection.getContainer(), true,
                        RestrictionSets.INSERT) &&
                        !toolkit.isRestrictedElement(startRange, RestrictionSets.INSERT) &&
                        !toolkit.isRestrictedElement(endRange, RestrictionSets.INSERT)) {
            // remember whether the position was formatted before the insertion
            boolean formatted = toolkit.isFragmentFormatted(
                    new CaretRange(selection, selection), block,
                    InlineToolkit.nbspFormat.getValue());

            // Text only goes into an existing text node; fragments with elements, or a position
            // between nodes, take the node path.
            if (DomUtil.isTextNode(selection.getContainer()) &&
                    text != null) {
                // The block is invalidated before each DOM change and revalidated after it, so its
                // cached ranges match the new DOM.
                block.setValid(false);
                // Rebuilt before each helper runs, so the shared tracked list holds the current
                // ranges and the position and they move with the DOM change.
                buildTargets();

                initInsertOp();
                insertOp.setPositionValue(new BoundaryPoint(selection));
                insertOp.setInsertedText(text);
                insertOp.setContentRestrictions(getContentRestrictions());
                insertOp.doEdit();
                block.revalidate();

                insertedRange = insertOp.computeBlockRange();

            } else {
                block.setValid(false);
                buildTargets();

                BoundaryPoint low = new BoundaryPoint(selection);
                // splitFirst has no setter here, so it stays false unless set elsewhere.
                if (splitFirst) {
                    initSplitOp();
                    splitOp.setSplitPoint(low);
                    splitOp.setContainer(block.getParagraphContainer());
                    splitOp.setSearchRestrictions(getContentRestrictions());
                    splitOp.doEdit();

                    // The split may move the insertion point, so the node is inserted at the point
                    // the split returns.
                    low = splitOp.getSplitPoint();
                }

                // low is now the actual insertion point
                initReplaceOp();
                replaceOp.setPositionValue(low);
                replaceOp.setNode(node);
                replaceOp.setContentRestrictions(getContentRestrictions());
                replaceOp.doEdit();

                block.revalidate();
                insertedRange = replaceOp.computeBlockRange();

                // Cutting redundant nodes changes the DOM again and needs its own invalidate and
                // revalidate pair.
                block.setValid(false);
                relocateNodes(block);
                block.revalidate();
            }

            // Post-processing needs the inserted range; if an insertion returned none, inserted is
            // still set but no cleanup runs.
            if (insertedRange != null) {
                if (formatted) {
                    // Only when the position already had the non-breaking space format, so the
                    // inserted text keeps that format.
                    applyFormatters(block);
                }

                // The order matters: space ranges are deleted first, then the markup is cleaned,
                // then the borders and line breaks, and formatting comes last.
                extendBoundaries(block);

                applyCleanup(block);
                applyBorders(block);
                applyFormatting(block);
                restoreOriginal(block);
                applyPostFormatters(block);
                applyClassFormatting(block);
                adjustSeparators(block);
            }

            // Set even when insertedRange is null, as long as the restriction check passed.
            inserted = true;
        }
    }

    /*
     * Cuts nodes in the inserted range that add no markup of their own.
     */
    private void relocateNodes(BlockRange block) {
        ArrayList list = collectNodes(block);
        if (list != null) {
            buildTargets();

            // The inserted range is tracked too, so it stays right after each cut.
            targets.add(insertedRange);

            for (int loop = 0, max = list.size(); loop < max; loop++) {
                // Each cut runs on its own, and the shared tracked list keeps later ranges up to
                // date between cuts.
                initMoveOp();
                moveOp.setCutNode((Node) list.get(loop));
                moveOp.doEdit();
            }
        }
    }

    /*
     * Collects the redundant nodes of the inserted range.
     */
    private ArrayList collectNodes(BlockRange block) {
        if (insertedRange != null && insertedRange.isExpanded()) {
            Node start = DomUtil.getNodeAt(insertedRange.getStartContainer(),
                    insertedRange.getStartOffset());
            // The end offset is exclusive, so the last inserted node is at end offset minus one.
            Node end = DomUtil.getNodeAt(insertedRange.getEndContainer(),
                    insertedRange.getEndOffset() - 1);

            if (!(start == null || end == null) &&
                    DomUtil.compareOrder(end, start) >= 0) {
                Node scope = block.getParagraphContainer();
                String markupSeparator = getMarkupSeparator();
                if (scope != null) {
                    return collectMatching(start, end, scope, markupSeparator,
                            null);
                }
            }
        }
        return null;
    }

    /*
     * Walks the siblings from node to endNode and their descendants and collects plain nodes
     */
    private ArrayList collectMatching(Node node, Node endNode, Node scope,
                                      String markupSeparator, ArrayList np) {
        while (node != null) {
            // Replaced elements and their subtrees are neither collected nor stripped.
            if (!(editorKit.isReplacedElement(node))) {
                if (markupSeparator != null) {
                    // Styles are stripped before the plain check, so a separator whose styles all
                    // repeat an ancestor's becomes plain and gets collected.
                    stripStyles(node, scope, markupSeparator);
                }

                if (isPlainNode(node, scope, markupSeparator)) {
                    if (np == null) {
                        np = new ArrayList();
                    }
                    np.add(node);
                }

                if (node.hasChildNodes()) {
                    // The list is passed on and returned, so one list gathers the nodes of the
                    // whole subtree.
                    np = collectMatching(node.getFirstChild(),
                            node.getLastChild(), scope, markupSeparator,
                            np);
                }
            }

            // Checked after processing, so endNode itself is included; a null sibling before
            // endNode ends the walk as well.
            if (node == endNode) {
                break;
            } else {
                node = node.getNextSibling();
            }
        }
        return np;
    }

    /*
     * Removes style properties of a separator element that an ancestor inside the scope already sets
     */
    private void stripStyles(Node node, Node scope, String markupSeparator) {
        if (DomUtil.getLocalName(node).equals(markupSeparator)) {
            CSSStyleDeclaration parentstyle = DomUtil.getStyle(node);
            if (parentstyle != null) {
                Node parentnode = node.getParentNode();
                // Stops at the scope or as soon as every property has been removed.
                while (parentnode != null &&
                        parentnode != scope &&
                        parentstyle.getLength() > 0) {
                    CSSStyleDeclaration childstyle = DomUtil.getStyle(parentnode);
                    if (childstyle != null &&
                            childstyle.getLength() > 0) {
                        removeOverriddenStyles(parentstyle, childstyle);
                    }
                    parentnode = parentnode.getParentNode();
                }
            }
        }
    }

    /*
     * Removes from the first declaration all properties that the second one also contains
     */
    private void removeOverriddenStyles(CSSStyleDeclaration parentstyle,
                                        CSSStyleDeclaration childstyle) {
        String pvalue;
        String cvalue;
        int plen = parentstyle.getLength();
        int clen = childstyle.getLength();
        // Runs backwards because removeProperty changes the indexes; forward, the next property
        // would be skipped.
        for (int i = plen - 1; i >= 0; i--) {
            cvalue = parentstyle.item(i);
            for (int j = clen - 1; j >= 0; j--) {
                pvalue = childstyle.item(j);
                // Only property names are compared, not values, and case does not matter.
                if (pvalue.equalsIgnoreCase(cvalue)) {
                    parentstyle.removeProperty(cvalue);
                    break;
                }
            }
        }
    }

    /*
     * plain node: a separator element without style and class attributes, or an element
     * whose name and namespace are repeated by an ancestor inside the scope.
     */
    private boolean isPlainNode(Node node, Node scope, String markupSeparator) {
        String tag = DomUtil.getLocalName(node);
        // With a null markup separator this test never matches, and only the ancestor check
        // applies.
        if (tag.equals(markupSeparator)) {
            CSSStyleDeclaration style = DomUtil.getStyle(node);
            if ((style != null) && style.getLength() != 0) {
                return false;
            }

            ClassList classlist = DomUtil.getClassList(node);
            if (classlist != null && classlist.getSize() != 0) {
                return false;
            }

            return true;
        }

        // here we check if an ancestor has the same tag
        String tagns = node.getNamespaceURI();
        Node p = node.getParentNode();
        return hasAncestor(tag, tagns, p, scope);
    }

    /*
     * Check if a fully matching tag is somewhere in the scope.
     */
    private boolean hasAncestor(String tag, String tagns, Node p, Node scope) {
        while (p != null) {
            // The scope and anything above it are not checked.
            if (p == scope) {
                return false;
            } else {
                String htag = DomUtil.getLocalName(p);
                String htagns = p.getNamespaceURI();
                // Elements without a namespace never match, because htagns must be non-null.
                if (htag != null && htagns != null && htag.equals(tag)
                        && htagns.equals(tagns)) {
                    return true;
                } else {
                    p = p.getParentNode();
                }
            }
        }
        return false;
    }

    /*
     * Applies the toolkit's non-breaking space format to the inserted range
     */
    private void applyFormatters(BlockRange block) {
        buildTargets();

        initPostFormatOp();
        postFormatOp.setBlock(block);
        postFormatOp.setRange(insertedRange);
        postFormatOp.setIgnoreRestrictions(getIgnoreRestrictions());
        postFormatOp.setFormat(
                InlineToolkit.nbspFormat.getFormat());
        // Forced so the format is applied even where the range partly has it already.
        postFormatOp.setForceFormat(true);
        postFormatOp.doEdit();
    }

    /*
     * Grow boundaries
     */
    private void extendBoundaries(BlockRange block) {
        // The space range before the position is deleted if editable content lies between it and
        // either end of the block.
        if (startRange != null &&
                (isEditableBetween(block.getStartContainer(), block.getStartOffset(),
                        startRange.getStartContainer(), startRange.getStartOffset())
                        || isEditableBetween(startRange.getEndContainer(), startRange.getEndOffset(),
                        block.getEndContainer(), block.getEndOffset()))) {
            extendTo(block, startRange);
        }

        // The line break space range is deleted if editable content follows it or the range before
        // it is not a line break.
        if (endRange != null && (isEditableBetween(endRange.getEndContainer(),
                endRange.getEndOffset(),
                block.getEndContainer(),
                block.getEndOffset()) ||
                !(editorKit.isLineBreakElement(
                        block.getRangeBackward(
                                endRange.getStartContainer(),
                                endRange.getStartOffset()))))) {
            extendTo(block, endRange);
        }
    }

    /*
     * Expands the range to the inline level and deletes it
     */
    private void extendTo(BlockRange block, Range range) {
        block.setValid(false);
        buildTargets();

        targets.add(insertedRange);
        // Expands the captured range itself, so the deletion below covers the whole inline range.
        toolkit.expandRangeToInline(block, range, false);

        initSpanOp();
        spanOp.setRange(range);
        spanOp.doEdit();

        block.revalidate();
    }

    /*
     * Cleans up inline elements and text around the inserted content.
     */
    private void applyCleanup(BlockRange block) {
        buildTargets();

        initCleanupOp();
        cleanupOp.setBlock(block);
        cleanupOp.setRange(insertedRange);
        cleanupOp.setIgnoreRestrictions(getIgnoreRestrictions());
        cleanupOp.doEdit();

        initUnwrapOp();
        unwrapOp.setBlock(block);
        unwrapOp.setRange(insertedRange);
        unwrapOp.setIgnoreRestrictions(getIgnoreRestrictions());
        unwrapOp.doEdit();
    }

    /*
     * Cleans up spaces at both borders of the inserted range.
     */
    private void applyBorders(BlockRange block) {
        if (changesNode &&
                !toolkit.contains(block, insertedRange,
                        InlineToolkit.matchingFragmentChecker, true)) {
            buildTargets();
            targets.add(insertedRange);

            initBorderOp();
            borderOp.setBlock(block);
            borderOp.setPoint(insertedRange.getStartPoint());
            borderOp.doEdit();
            // The start is cleaned first; the end point is read after that, because the tracked
            // range has moved.
            borderOp.setPoint(insertedRange.getEndPoint());
            borderOp.doEdit();
        }
    }

    /*
     * Executes the line break cleanup on the block.
     */
    private void applyFormatting(BlockRange block) {
        buildTargets();
        targets.add(insertedRange);

        initFormatOp();
        formatOp.setBlock(block);
        formatOp.doEdit();
    }

    /*
     * Inserts a non-breaking space at the position if the block has no visible content
     */
    private void restoreOriginal(BlockRange block) {
        // A block left with no visible content gets a non-breaking space, so it keeps its height
        // and stays editable.
        if (!block.hasVisibleContent()) {
            block.setValid(false);
            buildTargets();

            targets.add(insertedRange);

            initReplaceOp();
            // The position is tracked, so after the earlier steps it points into the cleaned
            // block.
            replaceOp.setPositionValue(selection);
            replaceOp.setText(StringUtils.NBSP);
            replaceOp.setContentRestrictions(getContentRestrictions());
            replaceOp.doEdit();

            block.revalidate();
        }
    }

    /*
     * Applies the format lists of the toolkit's post formatter
     */
    private void applyPostFormatters(BlockRange block) {
        if (getApplyPostFormatters()) {
            InlinePostFormatter formatter = toolkit.getInlinePostFormatter();
            if (formatter.hasFormats()) {
                buildTargets();

                initPostFormatOp();
                postFormatOp.setBlock(block);
                postFormatOp.setRange(insertedRange);
                postFormatOp.setIgnoreRestrictions(getIgnoreRestrictions());
                // Set once here; applyFormatList only changes the format between runs.
                postFormatOp.setForceFormat(false);

                for (int loop = 0, max = formatter.getFormatListCount();
                     loop < max;
                     loop++) {
                    applyFormatList(formatter.getFormatList(loop));
                }
            }
        }
    }

    /*
     * Applies the formats of a format list one after the other
     */
    private void applyFormatList(FormatManager formatList) {
        for (int loop = 0, max = formatList.getFormatCount();
             loop < max;
             loop++) {
            postFormatOp.setFormat(formatList.getFormat(loop));
            postFormatOp.doEdit();
        }
    }

    /*
     * Runs the character conversion on the inserted range
     */
    private void applyClassFormatting(BlockRange block) {
        if (formatOnInsert) {
            buildTargets();

            initWrapOp();
            wrapOp.setBlock(block);
            wrapOp.setRange(insertedRange);
            wrapOp.setSkipRestrictionChecks(getIgnoreRestrictions());
            wrapOp.doEdit();
        }
    }

    /**
     * Adjusts the word separators around the newly inserted text.
     */
    private void adjustSeparators(BlockRange block) {
        if (adjustWordSeparators &&
                editorKit.getInlineToolkit().getAdjustWordSeparators()) {
            buildTargets();

            initSeparatorOp();
            separatorOp.setBlock(block);
            separatorOp.setRange(insertedRange);
            separatorOp.setIgnoreRestrictions(getIgnoreRestrictions());
            separatorOp.doEdit();
        }
    }


    /*
     * Resolves the block for the operation.
     */
    private BlockRange resolveBlock() {
        if (block != null) {
            return block;
        } else {
            return editorKit.getBlock(selection);
        }
    }

    /*
     * Checks that content to insert exists.
     */
    private boolean hasContent(Node node) {
        if (node != null) {
            switch (node.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // Empty or null text counts as no content.
                    return StringUtils.isNotEmpty(node.getNodeValue());
                case Node.DOCUMENT_FRAGMENT_NODE:
                    for (Node child = node.getFirstChild();
                         child != null;
                         child = child.getNextSibling()) {
                        if (DomUtil.isTextNode(child)) {
                            if (StringUtils.isNotEmpty(child.getNodeValue())) {
                                // found text
                                return true;
                            }
                        } else {
                            // any other node counts as content
                            return true;
                        }
                    }
                    return false;
                default:
                    // Elements and other node types always count as content, even if empty.
                    return true;
            }

        } else {
            return false;
        }
    }

    /*
     * Determine insertion text; null unless the node is text or a fragment of text nodes only
     */
    private String extractText(Node node) {
        String text;

        if (node != null) {
            short nodetype = node.getNodeType();
            if (nodetype == Node.TEXT_NODE ||
                    nodetype == Node.CDATA_SECTION_NODE) {
                text = node.getNodeValue();
            } else if (nodetype == Node.DOCUMENT_FRAGMENT_NODE &&
                    node.hasChildNodes()) {
                Node child = node.getFirstChild();

                // DomUtil.isTextNode is expected to return false for null, which ends the loop at
                // the last child.
                while (DomUtil.isTextNode(child)) {
                    child = child.getNextSibling();
                }

                // Only fragments made of text nodes alone get here; their values are joined in
                // order.
                if (child == null) {
                    // copy strings
                    initBuffer();
                    for (child = node.getFirstChild();
                         child != null;
                         child = child.getNextSibling()) {
                        buffer.append(child.getNodeValue());
                    }

                    text = buffer.toString();
                } else {
                    text = null;
                }
            } else {
                text = null;
            }
        } else {
            text = null;
        }

        return text;
    }

    /*
     * Spacing
     * Decides whether the inserted text needs a space cleanup at its borders.
     */
    private boolean needsSpacing(BlockRange b, String t) {
        if (t != null) {
            // Also true for an empty string, since every character matches.
            if (StringUtils.allMatch(t, StringUtils.SPACE_MATCHER)) {
                return true;
            }
            if (StringUtils.allMatch(t, StringUtils.NBSP_MATCHER)) {
                return false;
            }
            // One character gets no border cleanup unless it goes before a space and after a
            // space, a line break or the block start.
            if (t.length() == 1) {
                if (b != null) {
                    CaretRange leftside = b.getRangeEndingAt(selection);
                    CaretRange rightside = b.getRangeStartingAt(selection);
                    boolean aw = toolkit.isSpaceOrNBSP(leftside, true);
                    boolean bw = toolkit.isSpaceOrNBSP(rightside, true);
                    return bw && (aw ||
                            leftside == null ||
                            editorKit.isLineBreakElement(leftside));
                }
            }
        }

        // Null text, meaning a node insertion, and other text always get the border cleanup.
        return true;
    }

    /*
     * Convenience RangeIterator invoker
     */
    private boolean isEditableBetween(final Node start, final int startOff,
                                      final Node end, final int endOff) {
        CaretRange r = editorKit.getEditableElementIterator().findForward(start,
                startOff, ResizeFlags.NO_LEFT, null, end, endOff);
        return r != null;
    }

    /*
     * Query for the markup separator element name.
     */
    private String getMarkupSeparator() {
        String result = null;
        DefaultProvider provider = editorKit.getMarkupLanguageConfig();
        if (provider != null) {
            // The provider id serves as the name of the separator element.
            result = provider.getId();
        }
        return result;
    }

    /*
     * Resets this operation on each new edit command.
     */
    private void reset() {
        insertedRange = null;
        inserted = false;
    }

    /*
     * Frees references after the edit
     */
    private void release() {
        editorKit = null;
        toolkit = null;
        selection = null;
        startRange = null;
        endRange = null;

        if (buffer != null) {
            buffer.setLength(0);
        }
        if (targets != null) {
            targets.clear();
        }
    }

    /*
     * Registers all tracked reference points
     */
    private void buildTargets() {
        if (targets == null) {
            // The same list is handed to every helper when it is created, so it must be cleared
            // here and never replaced.
            targets = new ArrayList();
        } else {
            targets.clear();
        }

        // The caller's tracked ranges go in as a single list entry, not one by one.
        List range = getTrackedRanges();
        if (range != null) {
            targets.add(range);
        }
        if (startRange != null) {
            targets.add(startRange);
        }
        if (endRange != null) {
            targets.add(endRange);
        }
        if (selection != null) {
            targets.add(selection);
        }
    }

    private void initInsertOp() {
        if (insertOp == null) {
            insertOp = new TextInsertion(editorKit);
            insertOp.setTrackedRanges(targets);
            // The helpers do not check restrictions themselves, because insertInline already
            // checked them once.
            insertOp.setIgnoreRestrictions(true);
        }
    }

    private void initSplitOp() {
        if (splitOp == null) {
            splitOp = new PathSearch(editorKit);
            splitOp.setTrackedRanges(targets);
            splitOp.setIgnoreRestrictions(true);
            splitOp.setTrimEmpty(false);
        }
    }

    private void initReplaceOp() {
        if (replaceOp == null) {
            replaceOp = new NodeInsertion(editorKit);
            replaceOp.setTrackedRanges(targets);
            replaceOp.setIgnoreRestrictions(true);
        }
    }

    private void initMoveOp() {
        if (moveOp == null) {
            moveOp = new NodeCutting(editorKit);
            moveOp.setTrackedRanges(targets);
            moveOp.setIgnoreRestrictions(true);
        }
    }

    private void initCleanupOp() {
        if (cleanupOp == null) {
            cleanupOp = new InlineElementCleanup(editorKit);
            cleanupOp.setTrackedRanges(targets);
        }
    }

    private void initUnwrapOp() {
        if (unwrapOp == null) {
            unwrapOp = new TextCleanup(editorKit);
            unwrapOp.setTrackedRanges(targets);
        }
    }

    private void initFormatOp() {
        if (formatOp == null) {
            formatOp = new LineBreakCleanup(editorKit);
            formatOp.setTrackedRanges(targets);
            formatOp.setIgnoreRestrictions(true);
        }
    }

    private void initBorderOp() {
        if (borderOp == null) {
            borderOp = new NbspCleanup(editorKit);
            borderOp.setTrackedRanges(targets);
            borderOp.setIgnoreRestrictions(true);
        }
    }

    private void initSpanOp() {
        if (spanOp == null) {
            spanOp = new RangeDeletion(editorKit);
            spanOp.setTrackedRanges(targets);
            spanOp.setIgnoreRestrictions(true);
        }
    }

    private void initPostFormatOp() {
        if (postFormatOp == null) {
            postFormatOp = new InlineFormatter(editorKit);
            postFormatOp.setTrackedRanges(targets);
        }
    }

    private void initWrapOp() {
        if (wrapOp == null) {
            wrapOp = new CharacterConversion(editorKit);
            wrapOp.setTrackedRanges(targets);
            // Mode 6 is passed through unchanged.
            wrapOp.setConversionMode(6);
        }
    }

    private void initSeparatorOp() {
        if (separatorOp == null) {
            separatorOp = new WhitespaceAdjustment(editorKit);
            separatorOp.setTrackedRanges(targets);
        }
    }

    private void initBuffer() {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
    }
}
