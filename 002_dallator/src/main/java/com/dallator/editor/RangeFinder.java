/*
 * Finds the small caret range (a run of characters, a node edge or a whole element) that lies next
 * to a DOM boundary point. Results are used to grow block selections and to test whether filters
 * accept the steps across a range. Text positions are resolved directly. Element positions, and
 * text positions that run off their node, go to the inner Searcher, whose NodeWalker stops at the
 * enclosing comment body or the document root. Results go into a caller-supplied CaretRange when
 * one is given, and the matches methods share the workRange and scratchRange fields across calls.
 * Most paths use editorKit, so it must be set before searching.
 */
package com.dallator.editor;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.inline.InlineFragmentFilter;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker;
import com.dallator.util.styles.properties.ReplacedElementProperty;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.changes.ChangeCollector;
import com.dallator.xml.core.view.changes.ChangeQuery;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public final class RangeFinder {

    /**
     * Supplies the styled document, block, comment and change toolkits that the searches consult.
     * It is null until set through the constructor or setEditorKit.
     */
    XMLEditorKit editorKit;
    /**
     * A single Searcher is reused by every find call; its walker is repositioned at the start of
     * each call, so a search never resumes from an earlier one.
     */
    private final Searcher searcher = new Searcher();
    /**
     * Holds the copy of the caller's range after matchesBetween clips it to the block mask; it is
     * overwritten on every matchesBetween call.
     */
    private final CaretRange workRange = new CaretRange();
    /**
     * Receives each step in the matches loops; every step is written into this one object, so each
     * step is cloned before it goes to a filter.
     */
    private final CaretRange scratchRange = new CaretRange();

    /**
     * Leaves editorKit null; setEditorKit must be called before any find, expand or match call.
     */
    public RangeFinder() {
    }

    public RangeFinder(XMLEditorKit editorKit) {
        setEditorKit(editorKit);
    }

    public void setEditorKit(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    public XMLEditorKit getEditorKit() {
        return editorKit;
    }

    /**
     * A null point yields null; otherwise this is the forward search from the point with no edit
     * target and no limit.
     */
    public CaretRange findPrevious(BoundaryPoint point, ResizeFlags mask) {
        return point != null
                ? findPrevious(point.getNode(), point.getOffset(), mask, null, null, 0)
                : null;
    }

    /**
     * Runs the six-argument findPrevious, the search that moves forward from the point, with no
     * edit target and no limit.
     */
    public CaretRange findNext(Node node, int offset, ResizeFlags mask) {
        return findPrevious(node, offset, mask, null, null, 0);
    }

    /**
     * The result is written into edit when edit is non-null, instead of a new CaretRange.
     */
    public CaretRange findPrevious(BoundaryPoint point, ResizeFlags mask, CaretRange edit) {
        return point != null
                ? findPrevious(point.getNode(), point.getOffset(), mask, edit, null, 0)
                : null;
    }

    /**
     * Forward search: a text offset gives characters from that offset onward, and other positions
     * go to Searcher.searchPrevious. When limit is set, any candidate ending after (limit,
     * offset2) is rejected, so the limit is an upper bound. For example, with text "hello" and
     * offset 2, allowLeft gives [2,5] and otherwise [2,3]. Node types other than text, CDATA or
     * element give null, and so do text offsets below 0 or above the length that are not
     * collapsed.
     */
    public CaretRange findPrevious(Node node, int offset, ResizeFlags mask, CaretRange edit, Node limit, int offset2) {
        if (node != null) {
            short type = node.getNodeType();
            switch (type) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    {
                        // A text node counts as collapsed when the mask forbids text (allowTop
                        // false) or the node is hidden, so its characters are never returned and
                        // the search moves past it.
                        final boolean collapsed = !mask.allowTop || isDisplayNone(node, mask);
                        final int length = ((CharacterData) node).getLength();
                        // The offset must have at least one character after it, so 0 <= offset <
                        // length.
                        if (offset >= 0 && offset < length && !collapsed) {
                            if (mask.allowLeft)
                                return boundedTextRange(node, offset, length, edit, limit, offset2);
                            else
                                return boundedTextRange(node, offset, offset + 1, edit, limit, offset2);
                        } else if (offset == length || collapsed) {
                            // continue the search in the parent, right after this node
                            searcher.treeWalker.setBeforeOffset(node.getParentNode(), DomUtil.getChildIndex(node) + 1);
                            // Placing the walker after the text node makes the walk continue with
                            // whatever follows it. The walk is bounded by the enclosing comment
                            // body or the document root.
                            return searcher.searchPrevious(mask, edit, limit, offset2, findCommentOrRoot(node));
                        }
                    }
                    break;
                case Node.ELEMENT_NODE:
                    // For an element, offset is a child index, so the walker starts between
                    // children of that element.
                    searcher.treeWalker.setBeforeOffset(node, offset);
                    return searcher.searchPrevious(mask, edit, limit, offset2, findCommentOrRoot(node));
            }
        }
        return null;
    }

    public CaretRange findNext(BoundaryPoint point, ResizeFlags mask) {
        return point != null
                ? findNext(point.getNode(), point.getOffset(), mask, null, null, 0)
                : null;
    }

    /**
     * Runs the six-argument findNext, the search that moves backward from the point, with no edit
     * target and no limit.
     */
    public CaretRange findPrevious(Node node, int offset, ResizeFlags mask) {
        return findNext(node, offset, mask, null, null, 0);
    }

    public CaretRange findNext(BoundaryPoint point, ResizeFlags mask, CaretRange edit) {
        return point != null
                ? findNext(point.getNode(), point.getOffset(), mask, edit, null, 0)
                : null;
    }

    /**
     * Backward mirror of the six-argument findPrevious: a text offset gives characters before it,
     * and other positions go to Searcher.searchNext. When limit is set, a candidate starting
     * before (limit, offset2) is rejected, so the limit is a lower bound. For example, with
     * "hello" and offset 3, allowLeft gives [0,3] and otherwise [2,3].
     */
    public CaretRange findNext(Node node, int offset, ResizeFlags mask, CaretRange edit, Node limit, int offset2) {
        if (node != null) {
            switch (node.getNodeType()) {
                case Node.CDATA_SECTION_NODE:
                case Node.TEXT_NODE:
                    {
                        final boolean collapsed = !mask.allowTop || isDisplayNone(node, mask);
                        final int length = ((CharacterData) node).getLength();
                        // At least one character must precede the offset, so 0 < offset <= length.
                        if (offset > 0 && offset <= length && !collapsed) {
                            if (mask.allowLeft)
                                return textRange(node, 0, offset, edit, limit, offset2);
                            else
                                return textRange(node, offset - 1, offset, edit, limit, offset2);
                        } else if (offset == 0 || collapsed) {
                            // continue the search in the parent, right before this node
                            searcher.treeWalker.setAfterOffset(node.getParentNode(), DomUtil.getChildIndex(node));
                            // The walker is placed before the text node in its parent (its own
                            // child index), so the backward walk starts with what precedes it.
                            return searcher.searchNext(mask, edit, limit, offset2, findCommentOrRoot(node));
                        }
                    }
                    break;
                case Node.ELEMENT_NODE:
                    searcher.treeWalker.setAfterOffset(node, offset);
                    return searcher.searchNext(mask, edit, limit, offset2, findCommentOrRoot(node));
            }
        }
        return null;
    }

    /**
     * When inside is true this uses expandBlockForward, otherwise expandBlockBackward; both are
     * called with inside set to true whatever value was passed in.
     */
    public final CaretRange expandBlock(Node node, int offset, Node limit, int offset2, boolean inside) {
        return (inside
                ? expandBlockForward(node, offset, limit, offset2, true)
                : expandBlockBackward(node, offset, limit, offset2, true));
    }

    /**
     * Takes the forward-search result as the predecessor. If that is an empty block element it is
     * returned when it ends at or before the limit. Otherwise the backward-search result (the
     * successor) is also looked up, and when both are non-empty, mergeBlockGap spans the block
     * boundaries between them. That gap wins if it ends after the point, starts at or after the
     * point when inside is set, and ends within the limit; otherwise the predecessor is used under
     * the same limit test. A missing predecessor gives null.
     */
    public final CaretRange expandBlockBackward(Node node, int offset, Node limit, int offset2, boolean inside) {
        final CaretRange predecessor = findPrevious(node, offset, ResizeFlags.STANDARD, null, null, 0);
        if (predecessor != null) {
            if (editorKit.isEmptyBlockElement(predecessor)) {
                // compare(limit, end) >= 0 means the candidate ends at or before the limit.
                if (limit == null || BoundaryPoint.compare(limit, offset2, predecessor.getEndContainer(), predecessor.getEndOffset()) >= 0) {
                    return predecessor;
                } else {
                    return null;
                }
            } else {
                final CaretRange successor = findNext(node, offset, ResizeFlags.STANDARD, null, null, 0);
                if (successor != null && !editorKit.isEmptyBlockElement(successor)) {
                    final CaretRange gap = mergeBlockGap(successor, predecessor);
                    // The gap has to extend past the point and, when inside, must not begin before
                    // it; that keeps the point on the gap's start side.
                    if (gap != null
                            && BoundaryPoint.compare(gap.getEndContainer(), gap.getEndOffset(), node, offset) > 0
                            && (!inside || BoundaryPoint.compare(gap.getStartContainer(), gap.getStartOffset(), node, offset) >= 0)
                            && (limit == null || BoundaryPoint.compare(limit, offset2, gap.getEndContainer(), gap.getEndOffset()) >= 0)) {
                        return gap;
                    }
                }
                if (limit == null || BoundaryPoint.compare(limit, offset2, predecessor.getEndContainer(), predecessor.getEndOffset()) >= 0) {
                    return predecessor;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Mirror of expandBlockBackward, starting from the backward-search result. The limit is a
     * lower bound here: a candidate is kept only if it starts at or after (limit, offset2).
     */
    public final CaretRange expandBlockForward(Node node, int offset, Node limit, int offset2, boolean inside) {
        CaretRange successor = findNext(node, offset, ResizeFlags.STANDARD, null, null, 0);
        if (successor != null) {
            if (editorKit.isEmptyBlockElement(successor)) {
                // compare(start, limit) >= 0 means the candidate begins at or after the limit.
                if (limit == null || BoundaryPoint.compare(successor.getStartContainer(), successor.getStartOffset(), limit, offset2) >= 0) {
                    return successor;
                } else {
                    return null;
                }
            } else {
                final CaretRange predecessor = findPrevious(node, offset, ResizeFlags.STANDARD, null, null, 0);
                if (predecessor != null && !editorKit.isEmptyBlockElement(predecessor)) {
                    final CaretRange gap = mergeBlockGap(successor, predecessor);
                    // The gap must start before the point and, when inside, end at or before it,
                    // so the point sits at or past the gap's end.
                    if (gap != null
                            && BoundaryPoint.compare(node, offset, gap.getStartContainer(), gap.getStartOffset()) > 0
                            && (!inside || BoundaryPoint.compare(node, offset, gap.getEndContainer(), gap.getEndOffset()) >= 0)
                            && (limit == null || BoundaryPoint.compare(gap.getStartContainer(), gap.getStartOffset(), limit, offset2) >= 0)) {
                        return gap;
                    }
                }
                if (limit == null || BoundaryPoint.compare(successor.getStartContainer(), successor.getStartOffset(), limit, offset2) >= 0) {
                    return successor;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a range from the next block boundary after hi's end (toward lo's start) to the
     * previous block boundary before lo's start (toward hi's end). It returns null if either
     * argument is null or either boundary is not found.
     */
    private CaretRange mergeBlockGap(CaretRange hi, CaretRange lo) {
        if (hi != null && lo != null) {
            final BlockToolkit toolkit = editorKit.getBlockToolkit();
            final BoundaryPoint min = toolkit.getNextBlockBoundary(hi.getEndContainer(), hi.getEndOffset(), lo.getStartContainer(), lo.getStartOffset(), null);
            final BoundaryPoint max = toolkit.getPreviousBlockBoundary(lo.getStartContainer(), lo.getStartOffset(), hi.getEndContainer(), hi.getEndOffset(), null);
            if (min != null && max != null) {
                return new CaretRange(min, max);
            }
        }
        return null;
    }

    /**
     * A null range is reported as no match.
     */
    public boolean matchesInRange(BlockRange mask, Range range, ResizeFlags limit, InlineFragmentFilter filter, boolean shrink, boolean boiled) {
        return range != null ? matchesBetween(mask, range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), limit, filter, shrink, boiled) : false;
    }

    /**
     * First clips the range to the block mask; if clipping fails, or a null mask or filter is
     * passed, the result is false. It then steps through the clipped range and gives each step to
     * the filter. With boiled false it returns true on the first accepted step and false if none
     * is accepted. With boiled true it returns false on the first rejected step and true if all
     * are accepted. If no first step exists, it returns false whatever boiled is.
     */
    public boolean matchesBetween(BlockRange mask, Node startContainer, int startOffset, Node endContainer, int endOffset, ResizeFlags limit, InlineFragmentFilter filter, boolean shrink, boolean boiled) {
        if (mask != null && filter != null) {
            workRange.setRange(startContainer, startOffset, endContainer, endOffset);
            if (DomDisplayUtils.restrictToBlock(mask, workRange, workRange) != null) {
                final ResizeFlags __limit;
                // A null limit is replaced by LEFT_ALIGNED rather than being treated as no
                // restriction.
                if (limit == null)
                    __limit = ResizeFlags.LEFT_ALIGNED;
                else
                    __limit = limit;
                // shrink walks backward from the end, with the clipped start as the lower bound;
                // otherwise the walk goes forward from the start, with the clipped end as the
                // upper bound.
                if (shrink) {
                    startContainer = workRange.getStartContainer();
                    startOffset = workRange.getStartOffset();
                    if (findNext(workRange.getEndContainer(), workRange.getEndOffset(), __limit, scratchRange, startContainer, startOffset) != null) {
                        // accepts ^ boiled is true on an accepted step when boiled is false and on
                        // a rejected step when boiled is true; either way the answer is settled
                        // early.
                        if (filter.accepts(mask, (CaretRange) scratchRange.cloneRange()) ^ boiled)
                            return !boiled;
                        // Each backward step resumes from the start of the previous step, and
                        // stops when a step would begin before the lower bound.
                        while (findNext(scratchRange.getStartContainer(), scratchRange.getStartOffset(), __limit, scratchRange, startContainer, startOffset) != null) {
                            if (filter.accepts(mask, (CaretRange) scratchRange.cloneRange()) ^ boiled)
                                return !boiled;
                        }
                        return boiled;
                    }
                } else {
                    endContainer = workRange.getEndContainer();
                    endOffset = workRange.getEndOffset();
                    // Forward walk: the first step begins at the clipped start and may not end
                    // past the clipped end.
                    if (findPrevious(workRange.getStartContainer(), workRange.getStartOffset(), __limit, scratchRange, endContainer, endOffset) != null) {
                        if (filter.accepts(mask, (CaretRange) scratchRange.cloneRange()) ^ boiled)
                            return !boiled;
                        // Each forward step resumes from the end of the previous one, and stops
                        // when a step would end past the upper bound.
                        while (findPrevious(scratchRange.getEndContainer(), scratchRange.getEndOffset(), __limit, scratchRange, endContainer, endOffset) != null) {
                            if (filter.accepts(mask, (CaretRange) scratchRange.cloneRange()) ^ boiled)
                                return !boiled;
                        }
                        return boiled;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any fragment matches. With shrink the array is scanned from the last
     * entry down, otherwise from the first up; for three fragments with shrink, i goes 2, 1, 0 and
     * stops at -1. A null or empty array gives false.
     */
    public boolean matchesAnyRange(Range[] fragments, ResizeFlags limit, EditFilter filter, boolean shrink, boolean boiled) {
        if (fragments != null) {
            int length = fragments.length;
            int i, n, dir;
            if (shrink) {
                i = length - 1;
                n = -1;
                dir = -1;
            } else {
                i = 0;
                n = length;
                dir = 1;
            }
            while (i != n) {
                if (matchesRange(fragments[i], limit, filter, shrink, boiled))
                    return true;
                i += dir;
            }
        }
        return false;
    }

    /**
     * A null fragment counts as no match.
     */
    public boolean matchesRange(Range fragment, ResizeFlags limit, EditFilter filter, boolean shrink, boolean boiled) {
        return fragment != null ? matchesPoints(fragment.getStartContainer(), fragment.getStartOffset(), fragment.getEndContainer(), fragment.getEndOffset(), limit, filter, shrink, boiled) : false;
    }

    /**
     * Same stepping and boiled logic as matchesBetween, but with no block clipping and no default
     * for limit: every reference argument must be non-null, otherwise the result is false. The
     * filter sees each cloned step without a mask.
     */
    public boolean matchesPoints(Node startContainer, int startOffset, Node endContainer, int endOffset, ResizeFlags limit, EditFilter filter, boolean shrink, boolean boiled) {
        if (startContainer != null && endContainer != null && limit != null && filter != null) {
            if (shrink) {
                if (findNext(endContainer, endOffset, limit, scratchRange, startContainer, startOffset) != null) {
                    if (filter.accepts(scratchRange.cloneRange()) ^ boiled)
                        return !boiled;
                    while (findNext(scratchRange.getStartContainer(), scratchRange.getStartOffset(), limit, scratchRange, startContainer, startOffset) != null) {
                        if (filter.accepts(scratchRange.cloneRange()) ^ boiled)
                            return !boiled;
                    }
                    return boiled;
                }
            } else {
                if (findPrevious(startContainer, startOffset, limit, scratchRange, endContainer, endOffset) != null) {
                    if (filter.accepts(scratchRange.cloneRange()) ^ boiled)
                        return !boiled;
                    while (findPrevious(scratchRange.getEndContainer(), scratchRange.getEndOffset(), limit, scratchRange, endContainer, endOffset) != null) {
                        if (filter.accepts(scratchRange.cloneRange()) ^ boiled)
                            return !boiled;
                    }
                    return boiled;
                }
            }
        }
        return false;
    }

    /**
     * Builds [a,z] in node for the forward search. If the limit falls strictly inside that span in
     * the same node, z is first cut back to it. For example, with a=2, z=5 and the limit at offset
     * 4 of the same node, the range becomes [2,4]. A limit that still lies before z, such as one
     * in an earlier node, gives null.
     */
    static final CaretRange boundedTextRange(Node node, int a, int z, CaretRange edit, Node limit, int offset) {
        if (limit == node && offset > a && offset < z) {
            z = offset;
        }
        if (limit != null && BoundaryPoint.compare(limit, offset, node, z) < 0)
            return null;
        // A new CaretRange is allocated only when the caller gave none; otherwise the caller's
        // object is overwritten and returned.
        if (edit == null)
            edit = new CaretRange();
        edit.setStart(node, a);
        edit.setEnd(node, z);
        edit.setFlags(true, false);
        return edit;
    }

    /**
     * Selects the whole node as [index, index+1] in its parent. It is accepted only when that end
     * is at or before the limit, and gives null for a node without a parent.
     */
    static final CaretRange nodeRange(Node node, CaretRange edit, Node limit, int offset) {
        final Node parent = node.getParentNode();
        if (parent != null) {
            final int index = DomUtil.getChildIndex(node);
            if (limit == null || BoundaryPoint.compare(limit, offset, parent, index + 1) >= 0) {
                if (edit == null)
                    edit = new CaretRange();
                edit.setStart(parent, index);
                edit.setEnd(parent, index + 1);
                edit.setFlags(true, false);
                return edit;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Selects the node's opening edge, from just before the node to offset 0 inside it. It is
     * accepted when the limit is at or after (node, 0).
     */
    static final CaretRange nodeStartRange(Node node, CaretRange edit, Node limit, int offset) {
        if (limit != null && BoundaryPoint.compare(limit, offset, node, 0) < 0)
            return null;
        if (edit == null)
            edit = new CaretRange();
        edit.setStartBefore(node);
        edit.setEnd(node, 0);
        edit.setFlags(true, false);
        return edit;
    }

    /**
     * Selects the node's closing edge, from its last inside offset to just after it in the parent.
     * It is accepted when that end is at or before the limit, and gives null without a parent.
     */
    static final CaretRange afterNodeRange(Node node, CaretRange edit, Node limit, int offset) {
        final Node parent = node.getParentNode();
        if (parent != null) {
            final int index = DomUtil.getChildIndex(node) + 1;
            if (limit == null || BoundaryPoint.compare(limit, offset, parent, index) >= 0) {
                if (edit == null)
                    edit = new CaretRange();
                edit.setStart(node, BoundaryPoint.getMaxOffset(node));
                edit.setEnd(parent, index);
                edit.setFlags(true, false);
                return edit;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Backward counterpart of boundedTextRange. A limit strictly inside the span raises a to it,
     * and a start before the limit gives null. For example, with a=0, z=3 and the limit at offset
     * 1 of the same node, the range becomes [1,3].
     */
    static final CaretRange textRange(Node node, int a, int z, CaretRange edit, Node limit, int offset) {
        if (limit == node && offset > a && offset < z) {
            a = offset;
        }
        if (limit != null && BoundaryPoint.compare(node, a, limit, offset) < 0)
            return null;
        if (edit == null)
            edit = new CaretRange();
        edit.setStart(node, a);
        edit.setEnd(node, z);
        edit.setFlags(true, false);
        return edit;
    }

    /**
     * Same span as nodeRange, but checked against a lower bound: the node's start (parent, index)
     * must be at or after the limit.
     */
    static final CaretRange containedNodeRange(Node node, CaretRange edit, Node limit, int offset) {
        final Node parent = node.getParentNode();
        if (parent != null) {
            final int index = DomUtil.getChildIndex(node);
            if (limit == null || BoundaryPoint.compare(parent, index, limit, offset) >= 0) {
                if (edit == null)
                    edit = new CaretRange();
                edit.setStart(parent, index);
                edit.setEnd(parent, index + 1);
                edit.setFlags(true, false);
                return edit;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Same opening edge as nodeStartRange, but the test is that (parent, index) is at or after the
     * limit, so it suits the backward search.
     */
    static final CaretRange fromParentToNode(Node node, CaretRange edit, Node limit, int offset) {
        final Node parent = node.getParentNode();
        if (parent != null) {
            final int index = DomUtil.getChildIndex(node);
            if (limit == null || BoundaryPoint.compare(parent, index, limit, offset) >= 0) {
                if (edit == null)
                    edit = new CaretRange();
                edit.setStart(parent, index);
                edit.setEnd(node, 0);
                edit.setFlags(true, false);
                return edit;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Same closing edge as afterNodeRange, but the test is that the node's last inside offset is
     * at or after the limit. It still gives null when the node has no parent.
     */
    static final CaretRange nodeContentRange(Node node, CaretRange edit, Node limit, int offset) {
        final Node parent = node.getParentNode();
        if (parent != null) {
            final int index = BoundaryPoint.getMaxOffset(node);
            if (limit == null || BoundaryPoint.compare(node, index, limit, offset) >= 0) {
                if (edit == null)
                    edit = new CaretRange();
                edit.setStart(node, index);
                edit.setEndAfter(node);
                edit.setFlags(true, false);
                return edit;
            } else
                return null;
        } else
            return null;
    }

    /**
     * The searchers stop when the walker reaches the returned node, so a search starting inside a
     * comment body stays inside it, and any other search stays below the document root.
     */
    private Node findCommentOrRoot(Node node) {
        final Node body = editorKit.getCommentToolkit().getCommentBodyForNode(node);
        if (body != null)
            return body;
        else
            return editorKit.getDocumentRoot();
    }

    /**
     * True when the display property chosen by displayValue resolves to 1, the same value the
     * searchers skip in their walks.
     */
    private boolean isDisplayNone(Node node, ResizeFlags mask) {
        return editorKit.getStyledDocument().getComputedStyle(node).getPropertyDeclarationSimple(displayValue(node, mask)).
                getNumericalStringValue() == 1;
    }

    // picks the display property to consult; tracked changes may use the editor-specific one
    String displayValue(Node node, ResizeFlags mask) {
        // Kind 2 always uses "-ro-display". Kinds 3 and 4 use it only for a node covered by a
        // tracked change, and otherwise fall through to the default "display", as they also do
        // when there is no change collector.
        switch (mask.kind) {
            case 2:
                return "-ro-display";
            case 3:
            case 4:
            {
                // Kind 3 asks for insertion changes and kind 4 for deletion changes; a fresh query
                // is built on every call.
                final ChangeQuery query = new ChangeQuery();
                query.addFilter(new ChangeConfig.TypeFilter(editorKit.getChangeToolkit().getChangeConfig(),
                        mask.kind == 3 ? "ro-edf-insertion" : "ro-edf-deletion", true));
                final ChangeCollector collector = editorKit.getChangeToolkit().getChangeCollector();
                if (collector != null) {
                    // The node is wrapped in its own CaretRange so the collector is asked about a
                    // change at that node.
                    if (collector.findChange(new CaretRange(node), false, query) != null)
                        return "-ro-display";
                }
            }
            default:
                return "display";
        }
    }

    /**
     * Walks from the walker's current node until a node qualifies or the root or null is reached.
     * Hidden nodes and root-named elements are stepped with argument 1, every other node with
     * argument 0. A lazily created helper Searcher handles nested searches inside an inline
     * element, so the outer walker keeps its position.
     */
    final class Searcher {

        /**
         * Callers place this walker with setBeforeOffset or setAfterOffset before calling a
         * search; the search starts at its currentNode.
         */
        final NodeWalker treeWalker = new NodeWalker();

        /**
         * Forward walk, using next steps. Non-empty text yields its whole text or first character.
         * Elements are tested by float value, display value, replaced-element type and the mask's
         * flags, and the winners are wrapped by nodeRange, afterNodeRange or nodeStartRange. A
         * missing styled document gives null.
         */
        CaretRange searchPrevious(ResizeFlags mask, CaretRange edit, Node limit, int offset, Node root) {
            final ComputedStyleView style = editorKit.getStyledDocument();
            if (style != null) {
                Node node = treeWalker.currentNode;
                while (node != null && node != root) {
                    final short type = node.getNodeType();
                    final ComputedCSSStyleDeclaration decl = style.getComputedStyle(node);
                    final short display = decl.getPropertyDeclarationSimple(displayValue(node, mask)).
                            getNumericalStringValue();
                    // Nodes whose chosen display value is 1 are never candidates and are stepped
                    // over with next(1).
                    if (display == 1) {
                        node = treeWalker.next(1);
                        continue;
                    }
                    switch (type) {
                        case Node.TEXT_NODE:
                        case Node.CDATA_SECTION_NODE:
                            final int length = ((CharacterData) node).getLength();
                            // Empty text nodes, and all text when allowTop is false, are passed by
                            // and the walk continues.
                            if (length > 0 && mask.allowTop) {
                                if (mask.allowLeft)
                                    return boundedTextRange(node, 0, length, edit, limit, offset);
                                else
                                    return boundedTextRange(node, 0, 1, edit, limit, offset);
                            }
                            break;
                        case Node.ELEMENT_NODE:
                            // Elements carrying the document root name are stepped over with
                            // next(1) without being tested.
                            if (editorKit.hasDocumentRootName(node)) {
                                node = treeWalker.next(1);
                                continue;
                            }
                            final short floatProperty = decl.getPropertyDeclarationSimple("float").
                                    getNumericalStringValue();
                            // Elements with float value 160 or 162 are not candidates themselves;
                            // the walk just goes on with next(0).
                            if (floatProperty != 162 && floatProperty != 160) {
                                if (display != 209 && display != 213 && display != 215) {
                                    // Display value 210: an empty block element qualifies under
                                    // allowBottom, and a replaced element qualifies under
                                    // resizeHeight.
                                    if (display == 210) {
                                        if (editorKit.isEmptyBlockElement(node)) {
                                            if (mask.allowBottom)
                                                return nodeRange(node, edit, limit, offset);
                                        } else if (ReplacedElementProperty.getReplacedElementType(decl) != null && mask.resizeHeight) {
                                            return nodeRange(node, edit, limit, offset);
                                        }
                                    }
                                } else {
                                    // Display values 209, 213 and 215 come here: a replaced
                                    // element qualifies under allowRight, and other elements are
                                    // judged by their generated content only when resizeWidth is
                                    // set.
                                    if (ReplacedElementProperty.getReplacedElementType(decl) != null) {
                                        if (mask.allowRight)
                                            return nodeRange(node, edit, limit, offset);
                                    } else if (mask.resizeWidth) {
                                        final boolean beforeInline = editorKit.isGeneratedContentBeforeInline(node);
                                        final boolean afterInline = editorKit.isGeneratedContentAfterInline(node);
                                        // the kind of the walker's last step decides which side of the inline is reached
                                        final int event = treeWalker.getLastStep();
                                        // Steps 3 and 0 come to the element's end side: generated
                                        // content on both sides selects its closing edge. With
                                        // after-content only, the closing edge is used if
                                        // something selectable lies inside, otherwise the whole
                                        // element. With before-content only, the walk goes on.
                                        switch (event) {
                                            case 3:
                                            case 0:
                                                if (afterInline && beforeInline)
                                                    return afterNodeRange(node, edit, limit, offset);
                                                else if (afterInline) {
                                                    ensureHelper();
                                                    // The helper starts at child 0 of the element and
                                                    // uses the element as its root, so its search cannot
                                                    // leave the element.
                                                    helper.treeWalker.setBeforeOffset(node, 0);
                                                    // The helper writes into the same edit object; when
                                                    // it finds something, that object is overwritten
                                                    // again by afterNodeRange, so only the presence of a
                                                    // result matters here.
                                                    CaretRange innerRange = helper.searchPrevious(ResizeFlags.STANDARD, edit, limit, offset, node);
                                                    if (innerRange != null)
                                                        return afterNodeRange(node, edit, limit, offset);
                                                    else
                                                        return nodeRange(node, edit, limit, offset);
                                                }
                                                break;
                                            case 2:
                                            // Steps 2 and 1: generated content on both sides
                                            // selects the opening edge. With one side, an inner
                                            // hit gives the opening edge when the content is
                                            // before, or the inner range itself when it is after.
                                            // No inner hit gives the whole element.
                                            case 1:
                                                if (beforeInline && afterInline)
                                                    return nodeStartRange(node, edit, limit, offset);
                                                else if (beforeInline || afterInline) {
                                                    ensureHelper();
                                                    helper.treeWalker.setBeforeOffset(node, 0);
                                                    CaretRange innerRange = helper.searchPrevious(ResizeFlags.STANDARD, edit, limit, offset, node);
                                                    if (innerRange != null) {
                                                        if (beforeInline)
                                                            return nodeStartRange(node, edit, limit, offset);
                                                        else
                                                            return innerRange;
                                                    } else
                                                        return nodeRange(node, edit, limit, offset);
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // Every node that did not produce a result advances with next(0), including
                    // non-text, non-element nodes.
                    node = treeWalker.next(0);
                }
            }
            return null;
        }

        /**
         * Backward mirror of searchPrevious, using previous steps. Text yields its whole text or
         * last character through textRange, and elements are wrapped by containedNodeRange,
         * fromParentToNode or nodeContentRange, each checked against a lower bound.
         */
        CaretRange searchNext(ResizeFlags mask, CaretRange edit, Node limit, int offset, Node root) {
            final ComputedStyleView style = editorKit.getStyledDocument();
            if (style != null) {
                Node node = treeWalker.currentNode;
                while (node != null && node != root) {
                    final short type = node.getNodeType();
                    final ComputedCSSStyleDeclaration decl = style.getComputedStyle(node);
                    final short display = decl.getPropertyDeclarationSimple(displayValue(node, mask)).getNumericalStringValue();
                    // Hidden nodes are stepped over with previous(1) and are never candidates.
                    if (display == 1) {
                        node = treeWalker.previous(1);
                        continue;
                    }
                    switch (type) {
                        case Node.TEXT_NODE:
                        case Node.CDATA_SECTION_NODE:
                            final int length = ((CharacterData) node).getLength();
                            // For "hello" without allowLeft, this yields [4,5], the last
                            // character, since the walk arrives from the end.
                            if (length > 0 && mask.allowTop) {
                                if (mask.allowLeft)
                                    return textRange(node, 0, length, edit, limit, offset);
                                else
                                    return textRange(node, length - 1, length, edit, limit, offset);
                            }
                            break;
                        case Node.ELEMENT_NODE:
                            // Root-named elements are passed with previous(1), as in the forward
                            // walk.
                            if (editorKit.hasDocumentRootName(node)) {
                                node = treeWalker.previous(1);
                                continue;
                            }
                            final short floatProperty = decl.getPropertyDeclarationSimple("float").getNumericalStringValue();
                            if (floatProperty != 162 && floatProperty != 160) {
                                if (display != 209 && display != 213 && display != 215) {
                                    // Display 210 follows the same empty-block and
                                    // replaced-element rules as the forward walk, but uses the
                                    // lower-bound containedNodeRange.
                                    if (display == 210) {
                                        if (editorKit.isEmptyBlockElement(node)) {
                                            if (mask.allowBottom)
                                                return containedNodeRange(node, edit, limit, offset);
                                        } else if (ReplacedElementProperty.getReplacedElementType(decl) != null && mask.resizeHeight) {
                                            return containedNodeRange(node, edit, limit, offset);
                                        }
                                    }
                                } else {
                                    // Replaced elements of display 209, 213 or 215 qualify under
                                    // allowRight; others depend on generated content only when
                                    // resizeWidth is set.
                                    if (ReplacedElementProperty.getReplacedElementType(decl) != null) {
                                        if (mask.allowRight)
                                            return containedNodeRange(node, edit, limit, offset);
                                    } else if (mask.resizeWidth) {
                                        final boolean beforeInline = editorKit.isGeneratedContentBeforeInline(node);
                                        final boolean afterInline = editorKit.isGeneratedContentAfterInline(node);
                                        // the kind of the walker's last step decides which side of the inline is reached
                                        final int event = treeWalker.getLastStep();
                                        // Steps 6 and 0: generated content on both sides selects
                                        // the opening edge via fromParentToNode. With
                                        // before-content only, the opening edge is used if
                                        // something selectable lies inside, otherwise the whole
                                        // element. With after-content only, the walk goes on.
                                        switch (event) {
                                            case 6:
                                            case 0:
                                                if (beforeInline && afterInline)
                                                    return fromParentToNode(node, edit, limit, offset);
                                                else if (beforeInline) {
                                                    ensureHelper();
                                                    // The helper starts at the element's last inside
                                                    // offset, bounded by the element, so its backward
                                                    // search stays inside it.
                                                    helper.treeWalker.setAfterOffset(node, BoundaryPoint.getMaxOffset(node));
                                                    CaretRange innerRange = helper.searchNext(ResizeFlags.STANDARD, edit, limit, offset, node);
                                                    if (innerRange != null)
                                                        return fromParentToNode(node, edit, limit, offset);
                                                    else
                                                        return containedNodeRange(node, edit, limit, offset);
                                                }
                                                break;
                                            case 5:
                                            // Steps 5 and 4: generated content on both sides
                                            // selects the closing edge. With one side, an inner
                                            // hit gives the closing edge when the content is
                                            // after, or the inner range itself when it is before.
                                            // No inner hit gives the whole element.
                                            case 4:
                                                if (afterInline && beforeInline)
                                                    return nodeContentRange(node, edit, limit, offset);
                                                else if (beforeInline || afterInline) {
                                                    ensureHelper();
                                                    helper.treeWalker.setAfterOffset(node, BoundaryPoint.getMaxOffset(node));
                                                    final CaretRange innerRange = helper.searchNext(ResizeFlags.STANDARD, edit, limit, offset, node);
                                                    if (innerRange != null) {
                                                        if (afterInline)
                                                            return nodeContentRange(node, edit, limit, offset);
                                                        else
                                                            return innerRange;
                                                    } else
                                                        return containedNodeRange(node, edit, limit, offset);
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // Any node that did not produce a result steps back with previous(0).
                    node = treeWalker.previous(0);
                }
            }
            return null;
        }

        /**
         * Creates the helper on first use only. Each helper can create its own helper in turn, so
         * nested inline searches get one Searcher per level, each kept for reuse.
         */
        private void ensureHelper() {
            if (helper == null) {
                helper = new Searcher();
            }
        }

        /**
         * The nested Searcher is kept per instance and reused; its walker is repositioned before
         * every use.
         */
        private Searcher helper;
    }
}
