package com.dallator.xml.core.view.css.floating;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ContainerBox;
import com.dallator.xml.core.view.css.FlowRegionBox;
import com.dallator.xml.core.view.css.fragmentation.PageBreakAction;
import com.dallator.xml.core.view.css.fragmentation.PageBreakInfo;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;

/**
 * Base class of the layouters that format a single box.
 */
public abstract class BoxLayouter2 {
	
	private BoxView box;
	private boolean splittable = true;
	private boolean splitOccurred;
	
	public boolean fontFallbackEnabled = false;
	
	public BoxLayouter2(BoxView box) {
		this.box = box;
		fontFallbackEnabled = this.box.getViewRoot().isFontFallbackEnabled();
	}
	
	
	/**
	 * Returns the {@link BoxView} this layouter is working on,
	 * never returns <code>null</code>.
	 */
	final public BoxView getBox() {
		return box;
	}
	
	/**
	 * The distance left to the nearest undividable container ancestor. With no such ancestor there
	 * is no limit.
	 */
	public int getAvailableHeight(final int currentHeight) {
	    Box ancestor = box;
	    while (ancestor != null) {
	        if (ancestor.isUndividableContainerBox()) {
	            return ((ContainerBox)ancestor).getFirstChildIndex() - currentHeight;
	        }
	        ancestor = ancestor.getParent();
	    }
	    return Integer.MAX_VALUE;
	}
	
	
	/**
	 * Invokes the concrete layout
	 * @param width the available width
	 * @param height the available height
	 */
	public abstract void layout(int width, int height);
	
	/**
	 * Create the matching formatter for the given box.
	 */
	public abstract BoxLayouter2 createFormatter(BoxView box);
	
	/**
	 * Returns whether this formatter handles the delegated inline layout case.
	 */
	public boolean isInlineDelegate() {
		return false;
	}
	
	/**
	 * Sets a flag whether the formatted box can be split.
	 */
	public void setSplittable(boolean splittable) {
		this.splittable = splittable;
	}
	
	public boolean isSplittable() {
		return splittable;
	}
	
	protected void setSplitOccurred(boolean split) {
		splitOccurred = split;
	}
	
	public boolean isSplitOccurred() {
		return splitOccurred;
	}
	
	
	private short splitState = 0;
	
	public short getSplitState() {
		return splitState;
	}
	
	/**
	 * 1 is not splittable and not split, 2 is splittable and split, 3 is splittable and not split.
	 * Any other value is only stored.
	 */
	public void setSplitState(short splitState) {
		this.splitState = splitState;
		switch (splitState) {
			case 1:
				setSplittable(false);
				box.setHasBeenSplitted(false);
				break;
			case 2:
				setSplittable(true);
				box.setHasBeenSplitted(true);
				break;
			case 3:
				setSplittable(true);
				box.setHasBeenSplitted(false);
				break;
		}
	}
	
	ContainerStack getLayouter() {
		return box.getViewRoot().getCSSLayouter();
	}
	
	@Override
	public String toString() {
		return GeneralUtils.getClassSimpleName(getClass()) + ((box == null) ? "null" : " [" + box.toString() + "]");
	}
	
	/**
	 * Returns true only if a page break was executed before newChild.
	 */
	protected final boolean splitBeforeChild(Box newChild, PageBreakInfo breakInfo) {
		FlowRegionBox flowContent = newChild.getRegionFlowContentBox();
		if (flowContent != null && flowContent.isRegionless()) {
			return false;
		}
		if (breakInfo == null || PaginationToolkit.hasBubbleAncestor(breakInfo.getBreakBox())) {
		    return false;
		}

		Box pageBreakBox = breakInfo.getBreakBox();
		assert breakInfo.isAllowed();

	    // or pagebreakBox is the first child of a column or region flow content box
		if (pageBreakBox == null || (pageBreakBox.isColumnBox() || pageBreakBox.isRegionFlowContentBox()) && pageBreakBox.isFirstChild()) {
			return false;
		}
		
        PageBreakAction pageBreakAction = new PageBreakAction(box.getViewRoot());
        pageBreakAction.setContext(breakInfo);
        pageBreakAction.execute();
        
        // After the break, the break box's subtree is set back to layout state 1.
        pageBreakBox.setLayoutStateInSubtree((short) 1);
        
        // The box counts as split only if content has already been laid out before newChild inside
        // an undividable container. Otherwise it is marked unsplittable.
        if ((newChild != box.getFirstLayoutedChild()) &&
            box.isInsideLayoutedUndividableContainer((short) 0)) {
            setSplitState((short) 2);
        }
        else {
            setSplitState((short) 1);
            setSplittable(false);
        }
        
        return true;
	}
}
