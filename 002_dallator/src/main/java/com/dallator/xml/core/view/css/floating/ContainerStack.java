/*
 * Holds the layout context shared while formatting: page and column flags, the current page or
 * continuous box, and stacks of column and flow-region boxes. The four layout methods each wrap
 * the given box in a new BoxLayouter and call one of its entry points. isCurrentContainer and
 * getActiveContainer answer from the top of the matching stack or from the current box. This class
 * never pushes or pops; callers change the stacks through the getters.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.FlowRegionBox;
import com.dallator.xml.core.view.css.ContainerBox;

import java.util.Stack;

public final class ContainerStack {

    private boolean inPageContext;
    private boolean inColumnContext;

    private BoxView currentBox;
    /**
     * The top of each stack is the container that is currently active for its kind.
     */
    private Stack<ColumnBox> columnStack  = new Stack<ColumnBox>();
    private Stack<FlowRegionBox> regionStack = new Stack<FlowRegionBox>();


    /**
     * Each call builds a fresh BoxLayouter, so no layouter state carries over between calls.
     */
    public final void layoutContent(BoxView contentStart) {
        new BoxLayouter(contentStart).relayoutFromParent();
    }

    public final void layoutWidth(BoxView contentStart, int containerWidth) {
        new BoxLayouter(contentStart).layoutInWidth(containerWidth);
    }

    public final void layoutSize(BoxView contentStart, int containerWidth, int containerHeight) {
        new BoxLayouter(contentStart).layoutWithHeight(containerWidth, containerHeight);
    }

    public final void layoutBounds(BoxView contentStart, int availableX, int availableY, int containerWidth, int containerHeight) {
        new BoxLayouter(contentStart).layoutBox(availableX, availableY, containerWidth, containerHeight);
    }
    

    //
    // CONTAINER CONTEXT
    //

    public final boolean isInPageContext() {
        return inPageContext;
    }

    public void setInPageContext(boolean inPageContext) {
        this.inPageContext = inPageContext;
    }

    public boolean isInColumnContext() {
        return inColumnContext;
    }

    public void setInColumnContext(boolean inColumnContext) {
        this.inColumnContext = inColumnContext;
    }

    private BoxView getCurrentBox() {
        return currentBox;
    }

    public void setCurrentBox(BoxView currentBox) {
        this.currentBox = currentBox;
    }

    /**
     * Returns null for an empty stack instead of letting peek throw EmptyStackException.
     */
    private final ColumnBox peekColumn() {
        if (columnStack.isEmpty()) {
            return null;
        } else {
            return columnStack.peek();
        }
    }

    public final Stack<ColumnBox> getColumnStack() {
        return columnStack;
    }

    private final FlowRegionBox peekRegion() {
        if (regionStack.isEmpty()) {
            return null;
        } else {
            return regionStack.peek();
        }
    }

    public final Stack<FlowRegionBox> getRegionStack() {
        return regionStack;
    }

    /**
     * Compares by identity: column boxes against the top column, region flow boxes against the top
     * region, and page or continuous boxes against the current box. Null and every other kind give
     * false.
     */
    public final boolean isCurrentContainer(ContainerBox container) {
        if (container != null) {
            if (container.isColumnBox()) {
                return peekColumn() == container;
            } else if (container.isRegionFlowContentBox()) {
                return peekRegion() == container;
            } else if (container.isPageBox() || container.isContinuousBox()) {
                return getCurrentBox() == container;
            }
        }
        return false;
    }

    /**
     * Types 1 and 2 return the current box, but only when it is an undividable container; 3
     * returns the top column and 4 the top region, each null when its stack is empty. Any other
     * type returns null.
     */
    public final ContainerBox getActiveContainer(short displayType) {
        switch (displayType) {
            case 1:
            case 2:
                Box currentContainer = getCurrentBox();
                return (currentContainer != null && currentContainer.isUndividableContainerBox()) ? (ContainerBox)currentContainer : null;
            case 3:
                return peekColumn();
            case 4:
                return peekRegion();
            default:
                return null;
        }
    }
}
