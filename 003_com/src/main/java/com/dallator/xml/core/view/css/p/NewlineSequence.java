package com.dallator.xml.core.view.css.p;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.css.BlockBox;

import org.w3c.dom.Node;

/**
 * Single-character {@link Fragment} that represents a '\n' composed between
 * two block-boxes.
 */
public final class NewlineSequence extends Fragment {

    /**
     * Fragment before the newline; provides the start boundary.
     */
    private final Fragment leading;
    /**
     * Fragment after the newline; provides the end boundary.
     */
    private final Fragment trailing;

    /**
     * Box that provides the end boundary when there is no trailing fragment.
     */
    private final BlockBox box;

    /**
     * Creates a newline between two fragments.
     */
    public NewlineSequence(Fragment leading, Fragment trailing) {
        this.leading = leading;
        this.trailing = trailing;
        // The two-fragment form never uses a box.
        this.box = null;
    }

    /**
     * Creates a newline after a fragment, ending at the given box.
     */
    public NewlineSequence(Fragment old, BlockBox leading) {
        this.leading = old;
        this.trailing = null;
        // With no trailing fragment, the end boundary comes from the box's caret end position.
        this.box = leading;
    }

    @Override
    public void replaceRange(Object o, int start, int end) {
    }

    @Override
    public void insertRange(Object o, int start, int end) {
    }

    /**
     * Does nothing since the newline carries no caching of its own.
     */
    @Override
    public void invalidate() {
    }

    /**
     * Offset 0 maps to the end of the leading fragment; later offsets to the
     * start of the trailing fragment or the box's end point.
     */
    @Override
    DomPosition startBoundary(int off, boolean path) {
        if (off <= 0) {
            // Offset 0 starts at the leading fragment's boundary one past its last character, i.e.
            // at its end.
            return leading != null
                    ? leading.startBoundary(leading.length(), path) : null;
        }
        if (trailing == null) {
            // Past the newline with no trailing fragment, the position falls back to the box's
            // end, or null without a box.
            return box != null ? box.getViewRoot().getCaretToolkit().getEndPosition(box) : null;
        }
        return trailing.startBoundary(0, path);
    }

    /**
     * The end of the character at {@code off} is the start of the next one.
     */
    @Override
    DomPosition endBoundary(int off, boolean path) {
        // The end of the character at off is the start of off + 1. So the newline spans from the
        // end of the leading fragment to the start of the trailing one.
        return startBoundary(off + 1, path);
    }

    @Override
    public int indexOfPoint(DomPosition point) {
        return indexOfPointIn(this, point);
    }

    /**
     * Shared position mapping for single-character fragments.
     * Returns 1 for points at or after the end, 0 for points at or before the
     * start, and -32768 for points that cannot be compared.
     */
    static int indexOfPointIn(Fragment host, DomPosition point) {
        if (point == null) {
            return -32768;
        }
        // The end is tested first, so a point equal to both boundaries maps to 1.
        DomPosition selEnd = host.endBoundary(0, false);
        int cmpEnd = point.compareTo(selEnd);
        if (cmpEnd == -32768) {
            return -32768;
        }
        // compareTo yields -1, 0 or 1, or -32768 when the points cannot be ordered. The sentinel
        // is passed through unchanged.
        if (cmpEnd == 0 || cmpEnd == 1) {
            return 1;
        }

        DomPosition selStart = host.startBoundary(0, false);
        int cmpStart = point.compareTo(selStart);
        if (cmpStart == -32768) {
            return -32768;
        }
        if (cmpStart == -1 || cmpStart == 0) {
            return 0;
        }

        /* Point is strictly inside the range [start, end]. Find common ancestor. */
        Node anc = com.dallator.util.dom.NodeUtils.getCommonAncestor(selStart.getContainer(), selEnd.getContainer());
        // The start lies inside the end's container, so any point strictly between them belongs
        // before the newline.
        if (anc == selEnd.getContainer()) {
            return 0;
        }
        if (anc == selStart.getContainer()) {
            return 1;
        }

        // Otherwise the split point lies just after the ancestor's child that holds the start.
        // Points before it map to 0, and points at or after it map to 1.
        DomPosition afterAnc = pointAfterNode(selStart, selEnd, anc);
        int cmp = point.compareTo(afterAnc);
        if (cmp == -1) {
            return 0;
        }
        if (cmp == 0 || cmp == 1) {
            return 1;
        }
        return -32768;
    }

    /**
     * Returns the point in {@code anc} just after its child that contains
     * the container of {@code root}.
     */
    private static DomPosition pointAfterNode(DomPosition root, DomPosition ancestor,
                                         Node anc) {
        // The ancestor at depth + 1 is the ancestor's child on the path to the container. For
        // example, if that child has index 2, the point is (anc, 3).
        int depth = com.dallator.util.dom.NodeUtils.getDepth(anc);
        Node memb = com.dallator.util.dom.NodeUtils.getAncestorAtDepth(root.getContainer(), depth + 1);
        return new DomPosition(anc, com.dallator.util.dom.NodeUtils.getIndex(memb) + 1);
    }

    @Override
    char charAtInternal(int pos, int end) {
        // Only index 0 is valid. Any other index throws.
        checkIndex(pos, end);
        return '\n';
    }

    @Override
    public final int length() {
        return 1;
    }

    @Override
    CSSStyleDeclaration styleOf(int min, int one) {
        checkIndex(min, one);
        // The newline has no style of its own.
        return null;
    }

    @Override
    public void appendTo(StringBuilder buf) {
        buf.append('\n');
    }

    @Override
    public final String toString() {
        return StringUtils.NEWLINE;
    }

    @Override
    public Fragment childAt(int index) {
        return null;
    }

    @Override
    public int childCount() {
        return 0;
    }

    /**
     * Returns the fragment before the newline.
     */
    Fragment getLeading() {
        return leading;
    }

    /**
     * Returns the fragment after the newline.
     */
    Fragment getTrailing() {
        return trailing;
    }

    @Override
    public int[] breakPositions(int selfLength) {
        return null;
    }

    @Override
    public boolean isInlineContext() {
        return false;
    }

    @Override
    public Fragment.Containment containment() {
        return Fragment.Containment.NONE;
    }

    @Override
    boolean containsOffsets(int start, int end) {
        checkIndex(start, end);
        return false;
    }
}
