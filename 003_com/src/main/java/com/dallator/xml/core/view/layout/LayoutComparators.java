/*
 * Supplies shared comparators for ordering layout boxes by order value, by place in the box tree,
 * by document position, or across nested view roots. The tree comparators lift both boxes to the
 * children of their nearest common parent and compare those siblings. documentOrder compares
 * element positions and falls back to the boxes' own compareTo. treeDepthOrder first lifts both
 * boxes out of nested view roots into a shared one, then delegates to documentOrder.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.util.Comparator;

import org.w3c.dom.Element;

public class LayoutComparators {
    /**
     * Compares by the boxes' order value, falling back to their layout comparison.
     */
    public static final Comparator<LayoutBox> defaultOrder = new Comparator<LayoutBox>() {
        public int compare(LayoutBox o1, LayoutBox o2) {
            // A lower order sorts first; for example, orders 1 and 3 give -2, and equal orders
            // defer to compareToByLayout.
            int order = o1.getOrder() - o2.getOrder();
            return order != 0 ? order : o1.compareToByLayout(o2);
        }
    };

    /**
     * Compare in tree order; an ancestor sorts before its descendants
     */
    public static final Comparator<LayoutBox> forwardOrder = new TreeOrderComparator(true, false);
    /**
     * Compare in tree order; an ancestor sorts after its descendants
     */
    public static final Comparator<LayoutBox> reverseOrder = new TreeOrderComparator(false, false);

    /**
     * Like forwardOrder, but table row groups are compared by their group type first
     */
    public static final Comparator<LayoutBox> forwardOrderNamed = new TreeOrderComparator(true, true);
    /**
     * Like reverseOrder, but table row groups are compared by their group type first
     */
    public static final Comparator<LayoutBox> reverseOrderNamed = new TreeOrderComparator(false, true);

    /**
     * Compare boxes of possibly different view roots: both are lifted to a common view root, then compared in document order
     */
    public static final Comparator<LayoutBox> treeDepthOrder = new Comparator<LayoutBox>() {
        public int compare(LayoutBox box1, LayoutBox box2) {
            ViewRoot rc1 = box1.getLayoutContext();
            ViewRoot rc2 = box2.getLayoutContext();

            if (rc1 == rc2)
                return documentOrder.compare(box1, box2);

            // c is the nesting-depth difference: the deeper side is lifted one level per step
            // until the depths match, then both sides are lifted together until they share a view
            // root.
            int c = depth(rc1) - depth(rc2);

            while (rc1 != rc2) {
                if (c > 0) {
                    c--;
                    // Lifting replaces the box with the page box of the element that hosts its
                    // view root.
                    box1 = rc1.getHostElement().getPageContext();
                    rc1 = box1.getLayoutContext();
                } else if (c < 0) {
                    c++;
                    box2 = rc2.getHostElement().getPageContext();
                    rc2 = box2.getLayoutContext();
                } else {
                    box1 = rc1.getHostElement().getPageContext();
                    rc1 = box1.getLayoutContext();
                    box2 = rc2.getHostElement().getPageContext();
                    rc2 = box2.getLayoutContext();
                }
            }

            return documentOrder.compare(box1, box2);
        }

        // Counts hosting elements outward from this root; a root without a host element has depth
        // 0, and a root hosted in a top-level page has depth 1.
        private int depth(ViewRoot rc) {
            int cnt = 0;
            for (InnerXhtmlElement de = rc.getHostElement(); de != null; de = de.getOwnerPage().getHostElement())
                cnt++;
            return cnt;
        }
    };

    /**
     * Compare boxes by the position of their elements, falling back to the boxes' own comparison
     */
    public static final Comparator<LayoutBox> documentOrder = new Comparator<>() {
        public int compare(LayoutBox box1, LayoutBox box2) {
            // Page margin content skips the element-position test and goes straight to compareTo.
            if (!box1.isPageMarginContent() && !box2.isPageMarginContent()) {
                Element e1 = box1.getElement();
                Element e2 = box2.getElement();
                if ((e1 != null) && (e2 != null)) {
                    int c = box1.getPositionDirect(true).compareTo(box2.getPositionDirect(true));
                    // A result of 0 or -32768 is treated as undecided and falls through to
                    // box1.compareTo.
                    if ((c != 0) && (c != -32768)) return c;
                }
            }
            return box1.compareTo(box2);
        }
    };

    /**
     * before and after are the results when box1 is an ancestor or a descendant of box2; the
     * forward flag decides their signs.
     */
    static final class TreeOrderComparator implements Comparator<LayoutBox> {
        private final int before;
        private final int after;
        private final boolean compareNames;

        public TreeOrderComparator(boolean forward, boolean compareNames) {
            if (forward) {
                before = -1;
                after = 1;
            } else {
                before = 1;
                after = -1;
            }
            this.compareNames = compareNames;
        }

        public int compare(LayoutBox box1, LayoutBox box2) {
            if (box2 == box1) return 0;
            LayoutBox p1 = box1.getParent();
            LayoutBox p2 = box2.getParent();

            // The first two loops detect direct ancestry and leave cnt as box2's depth minus
            // box1's. Example: box1 at depth 3 and box2 at depth 5 give cnt 2, so box2 is lifted
            // twice before both climb together until their parents match.
            if (p1 != p2) {
                int cnt = 0;
                for (; p2 != null; cnt++, p2 = p2.getParent()) {
                    if (p2 == box1) return before;
                }
                for (; p1 != null; cnt--, p1 = p1.getParent()) {
                    if (p1 == box2) return after;
                }
                for (; cnt < 0; cnt++) box1 = box1.getParent();
                for (; cnt > 0; cnt--) box2 = box2.getParent();
                for (p1 = box1.getParent(), p2 = box2.getParent(); p1 != p2; p1 = p1.getParent(), p2 = p2.getParent()) {
                    box1 = p1;
                    box2 = p2;
                }
            }

            // p1 is now the common parent; null means the boxes have no shared parent, and they
            // are reported as equal.
            if (p1 == null) {
                return 0;
            }
            // Only the Named variants order sibling row groups by group type first, using the enum
            // order.
            if (compareNames && box1.isTableRowGroup2() && box2.isTableRowGroup2()) {
                RowGroupBox rgb1 = (RowGroupBox) box1;
                RowGroupBox rgb2 = (RowGroupBox) box2;
                int c = rgb1.getGroupType().compareTo(rgb2.getGroupType());
                if (c != 0) return c;
            }
            // compareOrder decides between two distinct siblings of the common parent.
            return box1.compareOrder(box2);
        }
    }
}
