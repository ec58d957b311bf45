package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Composite sequence for the {@link ViewRoot}. In paged media, points are
 * mapped to offsets through the sequence of the page box that holds them.
 * The composed text is cached until {@link #reset()}.
 */
public class PagedRootSequence extends CompositeSequence {

    /** Cached composed text; null when not yet built or reset. */
    private String cachedText;

    public PagedRootSequence(ViewRoot liveBox) {
        super(liveBox);
    }

    /**
     * Validates the view root before building the child sequences.
     */
    @Override
    void ensureBuilt() {
        ((ViewRoot) liveBox()).validateInternal();
        // The view root is validated before the children are composed. If the order were swapped,
        // the children would be composed from the state before validation.
        super.ensureBuilt();
    }

    /**
     * Maps a point to an offset in the composed text by finding the box that
     * holds it, then that box's page box, and adding the offset of the point
     * within the page's sequence.
     *
     * <p>Returns -32768 if the point cannot be attributed to a box.
     */
    private int pageOffsetOf(DomPosition point) {
        ViewRoot vr = (ViewRoot) liveBox();
        BlockBox owner = null;
        if (point instanceof CaretPosition) {
            owner = ((CaretPosition) point).getBox();
        }
        // A caret position's own box is used only while it is still attached to a view root.
        // Otherwise the owner is found by walking up the DOM.
        if (owner == null || owner.getViewRoot() == null) {
            owner = null;
            // Walk up the DOM from the point's container. Where a node has
            // several boxes, take the first one whose content ends at or after
            // the point (or the last one if the point lies beyond all of them).
            Node n = point.getContainer();
            while (n != null) {
                List views = vr.findBoxViews(n);
                if (views != null) {
                    // With several boxes for one node, the first box whose last descendant ends at
                    // or after the point wins. The last box also takes points beyond every box.
                    if (views.size() > 1) {
                        for (int i = 0; i < views.size(); i++) {
                            BlockBox b = (BlockBox) views.get(i);
                            short pre = DomPosition.compare(point, b.getLastDescendant().getEndBoundaryPoint());
                            if ((pre < 1)
                                    || (i == (views.size() - 1) && pre == 1)) {
                                owner = b;
                                break;
                            }
                        }
                    }
                    // A node with a single box always maps to it. This is also the fallback when
                    // no box in the loop matched.
                    if (owner == null) {
                        owner = (BlockBox) views.get(0);
                    }
                }
                // The walk stops at the nearest node that has boxes, so inner boxes take
                // precedence over their ancestors.
                if (owner != null) {
                    break;
                }
                n = n.getParentNode();
            }
        }
        // The view root has no page box of its own. This returns the same -32768 sentinel that
        // TextModel.indexOfPoint uses.
        if (owner == null || owner.isViewRoot()) {
            return -32768;
        }
        PageBox page = pageBoxOf(owner);
        return offsetInPage(point, page);
    }

    /**
     * Resolves the page box that holds the given box by walking up its
     * parents (moving to the first twin of split table cells). Returns null
     * outside paged media.
     */
    private PageBox pageBoxOf(BlockBox owner) {
        if (owner.getViewRoot() == null || !owner.getViewRoot().isPagedMedia()) {
            return null;
        }
        if (owner.isPageBox()) {
            return (PageBox) owner;
        }
        BlockBox probe = owner.getParent();
        while (probe != null && !probe.isPageBox()) {
            // A split table cell continues from its first twin, so the page found is the one where
            // the cell starts rather than a later part.
            if (probe.isTableCell() && probe.hasPreviousAnyTwin()) {
                probe = probe.getFirstAnyTwin();
            }
            probe = probe.getParent();
        }
        // This is null when the walk reaches the top without meeting a page box.
        return (PageBox) probe;
    }

    /**
     * Maps a point to a composed-text offset using the page's own sequence
     * and that sequence's offset among the children.
     */
    private int offsetInPage(DomPosition point, PageBox page) {
        if (page == null || page.getViewRoot() == null) {
            return -32768;
        }
        if (point == null) {
            return -32768;
        }
        TextModel pageSeq = page.getViewCharSequence();
        int seqIdx = indexOfSequence(pageSeq);
        if (seqIdx < 0) {
            return -32768;
        }
        // The composed offset is the page sequence's start plus the local index. For example, a
        // page sequence starting at 40 with the point at local index 5 gives 45. A -32768 from the
        // page sequence is passed through.
        int index = pageSeq.indexOfPoint(point);
        return index != -32768 ? this.segments.offsetOf(seqIdx) + index : -32768;
    }

    @Override
    public int indexOfPoint(DomPosition point) {
        if (point == null) {
            return -32768;
        }
        BlockBox owner = liveBox();
        // Only paged media map through page boxes. Other media use the plain composite mapping.
        if (owner != null && ((ViewRoot) owner).isPagedMedia()) {
            ensureBuilt();
            return pageOffsetOf(point);
        }
        return super.indexOfPoint(point);
    }

    /**
     * Linear search for a child sequence's index among the composed
     * children.
     */
    private int indexOfSequence(TextModel seq) {
        ensureBuilt();
        segments.ensureLayout();
        // Children are matched by identity, not equality.
        for (int i = 0; i < this.segments.childCount; i++) {
            if (this.segments.children[i] == seq) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void reset() {
        // The cached text is always cleared, even when the composite reset returns early because
        // it is already dirty.
        cachedText = null;
        super.reset();
    }

    @Override
    char charAtInternal(int start, int end) {
        if (cachedText != null) {
            // The cache is only filled by toString(), so until then characters come from the
            // composed children.
            return cachedText.charAt(start);
        }
        return super.charAtInternal(start, end);
    }

    @Override
    public String toString() {
        if (cachedText == null) {
            cachedText = super.toString();
        }
        return cachedText;
    }

    @Override
    public boolean isInlineContext() {
        return false;
    }
}
