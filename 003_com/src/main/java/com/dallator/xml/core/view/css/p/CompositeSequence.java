/*
 * Builds one text sequence over a block box's children. On first use after a reset, buildSegments
 * walks the children, and the later twins of a split table cell. It takes each child's own
 * sequence, skips continued table rows and page float areas, and joins the sequences in a
 * CompositeBox with NewlineSequence separators. Most accessors call ensureBuilt first and then
 * delegate to that CompositeBox; visibleLength subtracts the separators counted during the build.
 * reset marks the sequence dirty and clears the containment state, then lets Segment.reset
 * invalidate the parent box's sequence.
 */
package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;

import java.util.ArrayList;

/**
 * {@link Segment} composed of the sequences of the children of a
 * {@link BlockBox}, with {@link NewlineSequence} separators between them.
 * Rebuilt lazily after {@link #reset()}.
 */
public class CompositeSequence extends Segment {

    /**
     * The child sequences in order.
     */
    CompositeBox segments = new CompositeBox();

    /**
     * Starts true so the first access builds; reset does nothing more while it stays true.
     */
    private boolean dirty = true;

    /**
     * The number of {@link NewlineSequence} separators inserted by the last build.
     */
    private int extraCount = 0;

    /**
     * Null until ensureBuilt sets it to NONE or CONTAINS; reset clears it again.
     */
    protected Containment containmentState = null;

    /**
     * Creates a sequence over the children of the given box.
     */
    public CompositeSequence(BlockBox liveBox) {
        super(liveBox);
    }

    private void buildSegments() {
        BlockBox startingBox = liveBox();
        // A box that is gone or detached counts as childless, so the build ends with an empty
        // composite.
        final int size = startingBox != null ? startingBox.getChildCount() : 0;
        // The capacity allows about one separator per child.
        final ArrayList list = new ArrayList(size * 2);

        // Cleared because both separatorBetween and the last-child branch below increment it
        // during this build.
        extraCount = 0;
        if (size > 0) {
            boolean anyContributed = false;
            BlockBox b = startingBox;
            while (b != null) {
                BlockBox cand = b.getFirstChild();
                while (cand != null) {
                    if (skipsTableRow(cand)) {
                        cand = cand.getNextSibling();
                        continue;
                    }
                    if (cand.isPageFloatArea()) {
                        cand = cand.getNextSibling();
                        continue;
                    }
                    // A child without a sequence adds nothing and does not set anyContributed, so
                    // it cannot cause a separator.
                    Fragment b2 = (Fragment) cand.getViewCharSequence();
                    if (b2 != null) {
                        if (anyContributed) {
                            // A separator only goes between contributed sequences. The
                            // pendingBreak field of this composite forces one even before an
                            // inline child.
                            Fragment nl = separatorBetween(cand, (Fragment) list.get(list.size() - 1), b2, pendingBreak);
                            if (nl != null) {
                                list.add(nl);
                                // The owed break is consumed only when a separator was actually
                                // added.
                                pendingBreak = false;
                            }
                        }
                        list.add(b2);
                        // A break is owed when the child flagged one, or when the child is an
                        // absolutely positioned block formatting context root.
                        if (b2.pendingBreak || (cand.isBlockFormattingContextRoot() && cand.isAbsolutelyPositioned())) {
                            /* A break is owed after this child: add it now for the
                             * last child, otherwise before the next sequence. */
                            if (cand.isLastChild()) {
                                extraCount++;
                                list.add(new NewlineSequence(b2, cand.getParent()));
                                pendingBreak = false;
                            } else {
                                pendingBreak = true;
                            }
                        }
                        anyContributed = true;
                    }
                    cand = cand.getNextSibling();
                }

                /* Continue with the next twin of a split table cell; separators
                 * carry on only if that twin starts a new line. */
                if (b.isTableCell() && b.hasNextTwin()) {
                    b = b.getNextAnyTwin();
                    // If the next twin continues the current line, its first sequence joins the
                    // previous one without a separator.
                    anyContributed = anyContributed && startsNewLine(b);
                } else {
                    b = null;
                }
            }
        }
        // The array and the count both come from the same list, so they always agree.
        segments.setChildren((Fragment[]) list.toArray(new Fragment[list.size()]), list.size());
    }

    /**
     * Reports true when start, or the box reached by descending through it, is a table row
     * continued from a previous twin. The descent goes through a one-child row group, a table's
     * only body group, or a wrapper's captioned content. Every box on that path must itself have a
     * previous twin, or the loop ends with false.
     */
    private boolean skipsTableRow(BlockBox start) {
        BlockBox candidate = start;
        while (candidate != null && candidate.hasPreviousTwin()) {
            if (candidate.isTableRow()) {
                return true;
            }
            if (candidate.isTableRowGroup() && candidate.getChildCount() == 1) {
                candidate = ((RowGroupBox) candidate).getFirstRow();
                continue;
            }
            if (candidate.isTable()) {
                RowGroupBox body = ((TableBox) candidate).getFirstBody();
                if (body != null && body.isOnlyBodyGroup()) {
                    candidate = body;
                    continue;
                }
                return false;
            }
            if (candidate.isTableWrapper()) {
                candidate = candidate.getCaptionedContent();
                continue;
            }
            return false;
        }
        return false;
    }

    /**
     * Descends through first normal-flow children. An inline formatting context starts a new line
     * only if it is not a continuation. A box with no such descendants counts as starting one.
     */
    private boolean startsNewLine(BlockBox next) {
        BlockBox candidate = next.getFirstNormalFlowChild();
        while (candidate != null) {
            if (candidate.isInlineFormattingContext()) {
                return !candidate.hasPreviousTwin();
            }
            // A continued row starts a new line only if something follows it: a sibling, or a
            // normal-flow sibling of an ancestor below next.
            if (candidate.isTableRow() && candidate.hasPreviousTwin()) {
                if (candidate.getNextSibling() != null) {
                    return true;
                }

                BlockBox sibling = null;
                while (sibling == null) {
                    candidate = candidate.getParent();
                    if (candidate == next) {
                        return false;
                    }
                    sibling = candidate.getNextNormalFlowSibling();
                }
                return true;
            }
            candidate = candidate.getFirstNormalFlowChild();
        }
        return true;
    }

    /**
     * Returns null, so no separator, for an inline next box without a pending break, and for a
     * page box whose content continues a line. Otherwise it counts the separator and creates it
     * between the two sequences.
     */
    private Fragment separatorBetween(BlockBox nextBox, Fragment previousSeq, Fragment nextSeq, boolean pendingFallbackNeeded) {
        if (!pendingFallbackNeeded && nextBox.isInline()) {
            return null;
        }
        if (nextBox.isPageBox() && !startsNewLine(nextBox)) {
            return null;
        }
        extraCount++;
        return new NewlineSequence(previousSeq, nextSeq);
    }

    void ensureBuilt() {
        if (!dirty) {
            return;
        }
        buildSegments();
        // Becomes CONTAINS if any child reports SELF or CONTAINS; a child reporting SELF still
        // yields CONTAINS here.
        containmentState = Containment.NONE;
        for (Fragment seq : segments.children) {
            if (seq == null) {
                continue;
            }
            if (seq.containment() == Containment.SELF || seq.containment() == Containment.CONTAINS) {
                containmentState = Containment.CONTAINS;
                break;
            }
        }
        // Cleared only after the containment scan, so the whole build finishes before the sequence
        // counts as clean.
        dirty = false;
    }

    @Override
    public void reset() {
        // Already dirty means nothing was built since the last reset, so the parent is not
        // invalidated again.
        if (dirty) {
            return;
        }
        dirty = true;
        containmentState = null;
        super.reset();
    }

    @Override
    DomPosition startBoundary(int offset, boolean path) {
        ensureBuilt();
        // An empty composite has no offset for the delegate to resolve, so the start point is
        // taken from the first child or from the box.
        if (offset == 0 && length() == 0) {
            /* An empty sequence takes its start from the first child,
             * else from the box's own start point. */
            segments.ensureLayout();
            if (segments.childCount > 0) {
                DomPosition seg = segments.children[0].startBoundary(0, path);
                if (seg != null) {
                    return seg;
                }
            }
            // caretPoint yields null for the view root or a detached box.
            return caretPoint(true, path);
        }
        DomPosition r = segments.startBoundary(offset, path);
        if (r != null) {
            return r;
        }
        return caretPoint(true, path);
    }

    @Override
    DomPosition endBoundary(int off, boolean isLastGhost) {
        ensureBuilt();
        DomPosition r = segments.endBoundary(off, isLastGhost);
        return r != null ? r : caretPoint(false, isLastGhost);
    }

    @Override
    public int indexOfPoint(DomPosition point) {
        if (point == null) {
            // -32768 is the unmappable result defined by TextModel.
            return -32768;
        }
        BlockBox liveBox = liveBox();
        if (liveBox == null) {
            return -32768;
        }
        ensureBuilt();
        return segments.indexOfPoint(point);
    }

    @Override
    public void replaceRange(Object o, int start, int end) {
        ensureBuilt();
        segments.replaceRange(o, start, end);
    }

    @Override
    public void insertRange(Object ref, int start, int end) {
        ensureBuilt();
        segments.insertRange(ref, start, end);
    }

    @Override
    public void invalidate() {
        ensureBuilt();
        segments.invalidate();
    }

    @Override
    char charAtInternal(int pos, int end) {
        ensureBuilt();
        return segments.charAtInternal(pos, end);
    }

    @Override
    public int length() {
        ensureBuilt();
        return segments.length();
    }

    @Override
    public int visibleLength() {
        ensureBuilt();
        // Separators take part in the length but are not visible text. With children of 5 and 3
        // characters and one separator, a composite visible length of 9 gives 8.
        return segments.visibleLength() - extraCount;
    }

    @Override
    CSSStyleDeclaration styleOf(int min, int max) {
        ensureBuilt();
        return segments.styleOf(min, max);
    }

    @Override
    public void appendTo(StringBuilder buf) {
        ensureBuilt();
        segments.appendTo(buf);
    }

    @Override
    public void appendWithBreaks(StringBuilder buf, ArrayList<Integer> breaks) {
        ensureBuilt();
        segments.appendWithBreaks(buf, breaks);
    }

    @Override
    void appendRangeTo(StringBuilder buf, int start, int end) {
        ensureBuilt();
        if (start < end) {
            // The full range takes the appendTo path instead of a ranged copy.
            if (start == 0 && end == length()) {
                segments.appendTo(buf);
            } else {
                segments.appendRangeTo(buf, start, end);
            }
        }
    }

    @Override
    public String toString() {
        ensureBuilt();
        return segments.toString();
    }

    @Override
    public Fragment childAt(int index) {
        // The only child is the CompositeBox itself. No build happens here, so its children may be
        // stale.
        return index == 0 ? segments : null;
    }

    @Override
    public int childCount() {
        return segments == null ? 0 : 1;
    }

    /**
     * Whether the sequence needs rebuilding.
     */
    boolean isDirty() {
        return dirty;
    }

    /**
     * Number of NewlineSequence separators inserted by the last build.
     */
    int getExtraCount() {
        return extraCount;
    }

    @Override
    public int[] breakPositions(int selfLength) {
        ensureBuilt();
        int[] accumulated = segments.breakPositions(selfLength);
        // A block box view with no break positions reports its whole visible text as one span from
        // 0 to visibleLength.
        if (accumulated == null && isBlockBox()) {
            return new int[] { 0, visibleLength() };
        }
        return accumulated;
    }

    @Override
    public boolean isInlineContext() {
        BlockBox liveBox = contentBox();
        // contentBox is null for the view root, so the view root never reports an inline context
        // here.
        return liveBox != null ? liveBox.isInlineFormattingContext() : false;
    }

    @Override
    public Containment containment() {
        ensureBuilt();
        // After ensureBuilt this is NONE or CONTAINS, never null.
        return containmentState;
    }

    @Override
    public boolean containsOffsets(int startOffset, int endOffset) {
        ensureBuilt();
        return segments.containsOffsets(startOffset, endOffset);
    }

    @Override
    public void addHighlight(Object tag, int start, int end) {
        ensureBuilt();
        segments.addHighlight(tag, start, end);
    }

    @Override
    public void removeHighlight(Object tag, int start, int end) {
        ensureBuilt();
        segments.removeHighlight(tag, start, end);
    }

    @Override
    public void clearHighlights() {
        ensureBuilt();
        segments.clearHighlights();
    }

    @Override
    public int getSegmentCount() {
        ensureBuilt();
        return segments.getSegmentCount();
    }
}
