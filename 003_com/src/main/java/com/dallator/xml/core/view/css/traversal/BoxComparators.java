/*
 * Four orderings of BlockBox. orderComparator sorts by order value, with ties broken by DOM order.
 * treeComparator sorts by position in the box tree. boundaryComparator compares boundary points of
 * element boxes and otherwise falls back to the boxes' own compareTo. viewRootComparator lifts
 * boxes from nested view roots to a shared view root and then applies boundaryComparator.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.Comparator;

import org.w3c.dom.Node;

public class BoxComparators {



    public static final Comparator<BlockBox> orderComparator = new Comparator<BlockBox>() {

        @Override
        public int compare(BlockBox box1, BlockBox box2) {
            // A lower order value sorts first; equal order values fall back to the DOM order of
            // the boxes.
            int diff = box1.getOrder() - box2.getOrder();
            if (diff == 0) {

                return box1.compareBoxDomOrder(box2);
            } else {


                return diff;
            }


        }
    };


    /**
     * Tree order: an ancestor sorts before its descendants. Otherwise the two boxes are compared
     * by sibling index at the level where their ancestor paths meet.
     */
    public static final Comparator<BlockBox> treeComparator = new Comparator<BlockBox>() {


        @Override
        public int compare(BlockBox box1, BlockBox box2) {
            if (box2 == box1) {

                return 0;
            } else {

                BlockBox parent1 = box1.getParent();
                BlockBox parent2 = box2.getParent();
                if (parent1 != parent2) {


                    // Computes box2's ancestor count minus box1's. Example: box1 with 3 ancestors
                    // and box2 with 2 gives -1, so box1 climbs one level below. Both loops also
                    // detect when one box is an ancestor of the other.
                    int depth1 = 0;


                    for (BlockBox parent = parent2; parent != null; parent = parent.getParent()) {
                        if (parent == box1) {
                            // An ancestor sorts before its descendants
                            return -1;
                        }
                        ++depth1;
                    }
                    for (BlockBox parent = parent1; parent != null; parent = parent.getParent()) {
                        if (parent == box2) {
                            return 1;
                        }
                        --depth1;
                    }

                    while (depth1 < 0) {
                        box1 = box1.getParent();
                        ++depth1;
                    }
                    while (depth1 > 0) {
                        box2 = box2.getParent();
                        --depth1;
                    }


                    // Climbs both boxes in step until they share a parent; box1 and box2 end as
                    // the two sibling ancestors whose indices decide the order.
                    for (
                            parent1 = box1.getParent(),
                            parent2 = box2.getParent();
                            parent1 != parent2;
                            box1 = parent1,
                            box2 = parent2,
                            parent1 = parent1.getParent(),
                            parent2 = parent2.getParent()) {
                    }
                }


                // Also reached directly when both boxes have the same parent.
                return box1.getIndex() - box2.getIndex();
            }
        }
    };


    public static final Comparator<BlockBox> viewRootComparator = new Comparator<BlockBox>() {
        // Counts the wrapper levels above a view root; a view root with no wrapper gives 0.
        private int countDepth(final ViewRoot vr) {
            int r = 0;
            for (
                    InnerXHTMLReplacedElement wrapper = vr.getViewRootWrapper();
                    wrapper != null;
                    wrapper = wrapper.getViewRoot().getViewRootWrapper()) {

                ++r;
            }
            return r;
        }


        @Override
        public int compare(BlockBox box1, BlockBox box2) {
            ViewRoot vr1 = box1.getViewRoot();
            ViewRoot vr2 = box2.getViewRoot();


            if (vr1 == vr2) {

                return boundaryComparator.compare(box1, box2);
            } else {
                // Positive when box1's view root is nested more deeply. Example: depths 2 and 0
                // give an offset of 2, so box1 is lifted twice to its wrapper's box before the
                // roots can match. At equal depth with different roots, both boxes are lifted
                // together.
                int offset = countDepth(vr1) - countDepth(vr2);

                // Climb to the wrapper boxes until both boxes share a view root
                while (vr1 != vr2) {
                    if (offset > 0) {
                        --offset;

                        box1 = vr1.getViewRootWrapper().getBoxView();
                        vr1 = box1.getViewRoot();

                    } else if (offset < 0) {


                        ++offset;
                        box2 = vr2.getViewRootWrapper().getBoxView();
                        vr2 = box2.getViewRoot();

                    } else {


                        box1 = vr1.getViewRootWrapper().getBoxView();
                        vr1 = box1.getViewRoot();
                        box2 = vr2.getViewRootWrapper().getBoxView();
                        vr2 = box2.getViewRoot();

                    }
                }

                return boundaryComparator.compare(box1, box2);
            }
        }
    };


    /**
     * Uses boundary points only for two element boxes, and only when the view has no running
     * elements or neither box is page margin content.
     */
    public static final Comparator<BlockBox> boundaryComparator = new Comparator<BlockBox>() {


        @Override
        public int compare(BlockBox box1, BlockBox box2) {
            ViewRoot vr = box1.getViewRoot();

            if (vr == null || !vr.hasRunningElements() || (!box1.isPageMarginContent() && !box2.isPageMarginContent())) {


                Node node1 = box1.getNode();
                Node node2 = box2.getNode();
                if (node1 != null && node2 != null && node1.getNodeType() == Node.ELEMENT_NODE && node2.getNodeType() == Node.ELEMENT_NODE) {

                    int r = box1.getSurroundingBoundaryPoint(true).compareTo(box2.getSurroundingBoundaryPoint(true));
                    // A result of zero or Short.MIN_VALUE is treated as undecided and falls back
                    // to compareTo.
                    if (r != 0 && r != Short.MIN_VALUE) {

                        return r;
                    } else {

                        return box1.compareTo(box2);
                    }
                } else {
                    return box1.compareTo(box2);
                }
            } else {
                return box1.compareTo(box2);
            }
        }
    };
}
