/*
 * Finds the layout boxes under a point, or overlapping a rectangle, by a depth-first walk of the
 * box tree from the view root, and picks one winner for a point. Both collectors add each hit box
 * before its children, so results come out in pre-order. hitTest scans that list and keeps the
 * best candidate by z-index, tree index and positioned ancestry.
 */
package com.dallator.xml.core.view.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hit testing of boxes
 */
public final class HitTester extends BoxContextHolder {

    public HitTester(ViewRoot context) {
        super(context);
    }

    /**
     * Falls mehrere qualifizierende Blöcke vorhanden sind
     * -> Wenn bisheriges Ziel hat einen geringeren z-Index -> neues Ziel ist besser
     */
    public LayoutBox hitTest(final int x, final int y) {
        // The raw cast works because collectBoxesFrom creates an ArrayList on the first hit; null
        // means nothing lies at (x, y).
        final List<LayoutBox> boxes = (List) collectBoxesAt(x, y, null);
        if (boxes != null) {
            LayoutBox result = null;
            int resultIndex = -1;
            LayoutBox positionedAncestor = null;
            for (int i = 0, cnt = boxes.size(); i < cnt; i++) {
                LayoutBox test = boxes.get(i);
                int testIndex = test.getTreeIndex();
                if (isBetterHit(result, resultIndex, test, testIndex, positionedAncestor)) {
                    result = test;
                    resultIndex = testIndex;
                    // Remember the latest positioned or floated winner, because a later
                    // non-positioned box must lie inside it to take over.
                    if (isPositioned(result)) {
                        positionedAncestor = result;
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * A higher z-index wins and a lower one loses; at equal z-index an earlier tree index loses.
     * After a positioned winner, a non-positioned box2 wins only if the walk up from its parent
     * reaches that winner before it meets a box whose tree index is at or below the winner's.
     * Example: equal z-index, winner index 5, no positioned winner and box2 index 8 gives true.
     */
    private boolean isBetterHit(final LayoutBox box1, final int index1,
                                final LayoutBox box2, final int index2,
                                final LayoutBox positionedAncestor1) {
        if (box1 == null) return true;
        if (box2.getZIndex() > box1.getZIndex()) return true;
        if (box2.getZIndex() < box1.getZIndex()) return false;
        if (index2 < index1) return false;
        if (positionedAncestor1 != null && !isPositioned(box2)) {
            int sourceIndex = positionedAncestor1.getTreeIndex();
            LayoutBox ancestor = box2.getParent();
            while (ancestor != null && ancestor != positionedAncestor1 && sourceIndex < ancestor.getTreeIndex()) {
                ancestor = ancestor.getParent();
            }
            return ancestor == positionedAncestor1;
        }
        return true;
    }

    /**
     * Floated boxes count as positioned for hit ranking.
     */
    private final boolean isPositioned(final LayoutBox box) {
        return box.isPositioned() || box.isFloated();
    }

    public Collection<LayoutBox> collectBoxesAt(final int x, final int y, Collection<LayoutBox> coll) {
        return collectBoxesFrom(getContext(), x, y, coll);
    }

    private Collection<LayoutBox> collectBoxesFrom(final LayoutBox context, final int x, final int y, Collection<LayoutBox> coll) {
        final boolean hit = context.hitTest(x, y);
        if (hit) {
            if (coll == null) coll = new ArrayList<LayoutBox>();
            coll.add(context);
        }
        // Non-page boxes are searched through even when missed, so children lying outside their
        // parent are still found; a page box that misses prunes its whole subtree.
        if (!context.isPage2() || hit) {
            for (LayoutBox child = context.getFirstChild(); child != null; child = child.getNextSibling()) {
                coll = collectBoxesFrom(child, x, y, coll);
            }
        }
        return coll;
    }

    public Collection<LayoutBox> collectBoxesInRect(final int x, final int y, final int width, final int height, Collection<LayoutBox> coll) {
        return collectBoxesInRectFrom(getContext(), x, y, width, height, coll);
    }

    /**
     * The int coordinates from collectBoxesInRect widen to float here.
     */
    private Collection<LayoutBox> collectBoxesInRectFrom(final LayoutBox context, final float x, final float y, final float width, final float height, Collection<LayoutBox> coll) {
        final boolean hit = context.intersectsRect(x, y, width, height);
        if (hit) {
            if (coll == null) coll = new ArrayList<>();
            coll.add(context);
        }
        if (!context.isPage2() || hit) {
            for (LayoutBox child = context.getFirstChild(); child != null; child = child.getNextSibling()) {
                coll = collectBoxesInRectFrom(child, x, y, width, height, coll);
            }
        }
        return coll;
    }
}
