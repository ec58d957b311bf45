/*
 * Coordinates CSS regions for one ViewRoot. It owns an index of the elements flowing into each
 * named flow and an index of the region elements reading from each flow, in document order. It
 * turns computed flow-into and flow-from values into the names and targets those indexes store. It
 * walks the region index to find the previous, next and adjacent region boxes that
 * RegionFlowContent uses as pages. A listener on the tree structure manager invalidates the styles
 * of a flow's region elements whenever a region formatting context box is added or removed, and
 * attach must run for the indexes and the listener to be active.
 */
package com.dallator.xml.core.view.css.regions;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.StringUtil;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.NodeListener;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RegionsManager {

    private ViewRoot viewRoot;

    private FlowContentIndex flowContentIndex;
    private FlowElementIndex flowElementIndex;

    private NodeListener listener;

    public RegionsManager(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
        this.flowContentIndex = new FlowContentIndex(this);
        this.flowElementIndex = new FlowElementIndex(this);
        listener = new FlowListener();
    }

    public void attach() {
        // Detaching first means that calling attach again does not leave the previous registration
        // in place.
        detach();
        flowContentIndex.attach();
        flowElementIndex.attach();
        viewRoot.getTreeStructureManager().addListener(listener);
    }

    public void detach() {
        // Unregisters in the reverse order of attach.
        viewRoot.getTreeStructureManager().removeListener(listener);
        flowElementIndex.detach();
        flowContentIndex.detach();
    }

    /**
     * Marks every box view of every region element in the flow as needing style; a flow with no
     * entries, or an element without views, is skipped.
     */
    final void invalidateFlow(String flowName) {
        List<Element> values = getFlowElementIndex().getEntries(flowName);
        if (values != null) {
            for (Element element : values) {
                List<BlockBox> boxViews = viewRoot.findBoxViews(element);
                if (boxViews != null) {
                    for (BlockBox box : boxViews) {
                        box.invalidate(UpdateLevel.NEED_STYLE);
                    }
                }
            }
        }
    }

    public final String flowNameOf(BlockBox box) {
        return flowNameFrom(box.getComputedStyle());
    }

    public final String flowNameFor(Element element, String pseudoElement) {
        return flowNameFrom((CSSStyleDeclarationImpl) viewRoot
                                    .getComputedStyle(element, pseudoElement));
    }

    public final String flowNameFrom(CSSStyleDeclarationImpl computedStyle) {
        CSSValueImpl content = computedStyle
                .getPropertyCSSValueSimple(CssProperty.CONTENT);
        // Only two specific numerical codes of the content property let the flow-from value be
        // read; any other content yields null.
        if (content.isNumericalStringValue((short) 1)
                || content
                .isNumericalStringValue((short) 6)) {
            return flowNameValue(computedStyle
                    .getPropertyCSSValueSimple(CssProperty.RO_FLOW_FROM));
        } else {
            return null;
        }
    }

    private final String flowNameValue(CSSValueImpl value) {
        // Accepts only a value of primitive type 21 whose numerical code is not 1, and returns its
        // string; anything else gives null.
        if (value != null && value.getPrimitiveType() == 21) {
            if (value.getNumericalStringValue() != 1) {
                return value.getStringValue();
            }
        }
        return null;
    }

    public final String[] flowIntoOf(Element element) {
        return flowIntoFrom((CSSStyleDeclarationImpl) viewRoot
                .getComputedStyle(element, null));
    }

    public final String[] flowIntoFrom(CSSStyleDeclarationImpl computedStyle) {
        return parseFlowInto(computedStyle
                .getPropertyCSSValueSimple(CssProperty.RO_FLOW_INTO));
    }

    public final String[] parseFlowInto(CSSValueImpl value) {
        // A numeric value gives null. Every non-null result has exactly two items, the flow name
        // and a kind, and the content index reads the second one.
        if (!CssValueUtil.isNotNumber((CSSValue) value)) {
            return null;
        }
        // For a list, the second item becomes the kind only when it is also of type 21; otherwise
        // the kind defaults to "element". A single type 21 value such as article gives {article,
        // element}.
        if (value.isValueList() && value.getLength() >= 2) {
            CSSValueImpl first = (CSSValueImpl)value.item(0);
            if (first.getPrimitiveType() == 21 && first.getNumericalStringValue() != 1) {
                CSSValueImpl second = (CSSValueImpl)value.item(1);
                if(second.getPrimitiveType() == 21) {
                    return new String[]{first.getStringValue(), second.getStringValue()};
                } else {
                    return new String[]{first.getStringValue(), "element"};
                }
            }
        } else if (value.getPrimitiveType() == 21) {
            return new String[]{value.getStringValue(), "element"};
        }
        return null;
    }

    public boolean isElementFlow(String[] target) {
        return target != null && target.length == 2 && target[1].equals("element");
    }

    public boolean isFirstInFlow(String flowName, Node node) {
        final List<Element> entries = getFlowElementIndex().getEntries(flowName);
        // True when the flow has no region elements, or when the node is the first of them in
        // document order.
        return entries == null || entries.size() == 0 || entries.get(0) == node;
    }

    // true if no earlier node of the flow is accepted by the view factory
    public boolean canPlaceRegion(String flow, Node target) {
        Node current = target;
        boolean canPlaceRegion = true;
        // Each step moves back one region element; the loop ends at the first element flagged for
        // box generation, or when no earlier element is left.
        do {
            current = previousNode(flow, current);
            if (current != null) {
                if (viewRoot.getViewFactory().shouldGenerateBoxFlagged(current, viewRoot.getCSSStyledDocument(), false)) {
                    canPlaceRegion = false;
                }
            } else {
                break;
            }
        } while (canPlaceRegion);
        return canPlaceRegion;
    }

    public BlockBox previousFlowBox(RegionFlowContent contentBox) {
        BlockBox parent = contentBox.getParent();
        Node node = parent.getNode();
        String flowName = parent.getFlowFromName();
        List<BlockBox> viewsOfNode = null;
        // Skips earlier region elements that have no box views. A node missing from the index has
        // index -1, so previousNode returns null and the walk ends.
        do {
            node = previousNode(flowName, node);
            viewsOfNode = viewRoot.findBoxViews(node);
        } while (viewsOfNode == null && node != null);
        if (viewsOfNode != null) {
            int size = viewsOfNode.size();
            // Takes the last box of that element that is not generated content.
            for (int i = size - 1; i >= 0; i--) {
                BlockBox previous = viewsOfNode.get(i);
                if (!previous.isGeneratedContent()) {
                    return previous;
                }
            }
        }
        return null;
    }


    private Node previousNode(String flowName, Node node) {
        List<Element> list = flowElementIndex.getEntries(flowName);
        Node previous = null;
        if (list != null) {
            int index = list.indexOf(node);
            // An index of 0, or a missing node at -1, gives no previous element.
            if ((index - 1) >= 0) {
                previous = list.get(index - 1);
            }
        }
        return previous;
    }

    public BlockBox nextFlowBox(RegionFlowContent contentBox) {
        BlockBox parent = contentBox.getParent();
        Node node = parent.getNode();
        String flowName = parent.getFlowFromName();
        List<BlockBox> viewsOfNode = null;
        // Skips later region elements without box views, until one has them or the flow ends.
        do {
            node = nextNode(flowName, node);
            viewsOfNode = viewRoot.findBoxViews(node);
        } while (viewsOfNode == null && node != null);
        if (viewsOfNode != null) {
            for (int i = 0; i < viewsOfNode.size(); i++) {
                BlockBox next = viewsOfNode.get(i);
                if (!next.isGeneratedContent()) {
                    return next;
                }
            }
        }
        return null;
    }

    private Node nextNode(String flowName, Node node) {
        List<Element> list = flowElementIndex.getEntries(flowName);
        Node next = null;
        if (list != null) {
            final int index = list.indexOf(node);
            // A node missing from the list has index -1, so the first entry of the flow is
            // returned.
            if ((index + 1) < list.size()) {
                next = list.get(index + 1);
            }
        }
        return next;
    }

    public BlockBox adjacentFlowBox(RegionFlowContent contentBox) {
        BlockBox parent = contentBox.getParent();
        Node node = parent.getNode();
        String flowName = parent.getFlowFromName();
        // Unlike nextFlowBox, this checks only the immediately following region element and does
        // not skip elements that have no box view.
        Node adjacent = nextNode(flowName, node);
        return viewRoot.findBoxView(adjacent);
    }

    public RegionFlowContent firstRegionContent(BlockBox box) {
        if (box != null) {
            // Returns the first RegionFlowContent child, or null for a null box or a box without
            // such a child.
            BlockBox child = box.getFirstChild();
            while (child != null) {
                if (child.isRegionFlowContentBox()) {
                    return (RegionFlowContent) child;
                }
                child = child.getNextSibling();
            }
        }
        return null;
    }

    public BlockBox firstContentChild(BlockBox box) {
        BlockBox child = box.getFirstChild();
        // Skips before-generated content boxes and anonymous boxes whose first child is one; the
        // box itself must not be null.
        while (child != null && isGeneratedBefore(child)) {
            child = child.getNextSibling();
        }
        return child;
    }

    private boolean isGeneratedBefore(BlockBox box) {
        return box.isDOMBeforeGeneratedContent() || (box.isAnonymous() && box.getFirstChild() != null && box.getFirstChild().isDOMBeforeGeneratedContent());
    }


    public List<FlowTarget> flowElements(String flow) {
        // An empty flow name yields null instead of a lookup.
        if (!StringUtil.isEmpty((CharSequence) flow)) {
            return this.flowContentIndex.getEntries(flow);
        }
        return null;
    }

    public ViewRoot getViewRoot() {
        return viewRoot;
    }

    /**
     * Reacts only to region formatting context boxes, and invalidates the flow named by their
     * flow-from.
     */
    final class FlowListener implements NodeListener {

        @Override
        public void onAdded(BlockBox box) {
            if (box.isRegionFormattingContext()) {
                invalidateFlow(box.getFlowFromName());
            }
        }

        @Override
        public void onRemoved(BlockBox box) {
            if (box.isRegionFormattingContext()) {
                invalidateFlow(box.getFlowFromName());
            }
        }
    }

    FlowContentIndex getFlowContentIndex() {
        return flowContentIndex;
    }

    FlowElementIndex getFlowElementIndex() {
        return flowElementIndex;
    }

}
