package com.dallator.xml.core.view.page;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.MarginRule;
import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.view.changebar.ChangeBarCollector;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.inline.BreakSpacing;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.pagefloat.PageFloatArea;

import java.util.function.ToIntFunction;

/**
 * This class represents an abstract container that can hold content containers, a footnote area
 * and a page float area.
 * Subclasses include {@link RegionBox} and {@link ColumnBox}.
 * The class also provides the footnote and page float height retrieval
 * and the container height computations.
 * 
 *
 */
public abstract class Container2 extends LayoutBox {
    
	/**
	 * Each kind carries its FlowType, so getBoxKind needs no switch. A new constant must also get
	 * a case in getContainerType.
	 */
	public enum ContainerKind {
		/**
		 * The continuous container
		 */
		CONTINUOUS(FlowType.CONTINUOUS),

		/**
		 * The page container
		 */
		PAGE(FlowType.PAGE),

		/**
		 * The container of a column of a multi-column-layout
		 */
		COLUMN(FlowType.COLUMN),

		/**
		 * The container for the content of a region.
		 */
		REGION_FLOW_CONTENT(FlowType.REGION_FLOW_CONTENT),
		
		/**
		 * The footnote area container
		 */
		FOOTNOTE_AREA(FlowType.FOOTNOTE_AREA),
		
		/**
		 * The containers for side notes
		 */
		SIDENOTE_AREA(FlowType.SIDENOTE_AREA);

		private final FlowType boxKind;

		private ContainerKind(FlowType boxKind) {
			this.boxKind = boxKind;
		}

		/**
		 * Returns the container kind encoded as {@link FlowType}
		 */
		public FlowType getBoxKindValue() {
			return boxKind;
		}
	}
    
	/**
	 * These caches are kept only by onChildAdded and onChildRemoved; a container holds at most one
	 * footnote area and one page float area.
	 */
	private FootnoteArea footnoteArea;
    private PageFloatArea pageFloatArea;
    private ChangeBarCollector nestedLayout;
    /** Whether a break that finds no break point in this container is refused rather than forced (none sets it: not strict). */
    private boolean strict;
    
	/**
	 * Creates a new Container.
	 */
    public Container2(ViewRoot ctx, PseudoClassCombination cssNameId) {
        super(ctx, null, cssNameId);
    }
	
    @Override
    protected void onChildAdded(LayoutBox child) {
    	
    	// The footnote area is tested first, so a child answering both checks is cached only as
    	// the footnote area. A second area of either kind throws IllegalStateException.
    	if ( child.isFootnoteArea()) {
    		if(footnoteArea != null) {
    			throw new IllegalStateException("multiple footnote areas are not supported");
    		}
    		footnoteArea = (FootnoteArea) child;
    	}
    	else if ( child.isPageFloatArea()) {
    		if(pageFloatArea != null) {
    			throw new IllegalStateException("multiple page float areas are not supported");
    		}
    		pageFloatArea = (PageFloatArea) child;
    	}
    }
    
    @Override
    protected void onChildRemoved(LayoutBox child) {
    	// This is an identity comparison, so a cache is cleared only when that exact instance is
    	// removed.
    	if( child == footnoteArea ) {
    		footnoteArea = null;
    	}
    	else if( child == pageFloatArea ) {
    		pageFloatArea = null;
    	}
    }
    
    /**
     * Returns the kind of the container as an enum identifier.
     * 
     * @return the container kind
     */
    public abstract ContainerKind getKind();

    /**
     * Returns the next container in the chain.
     * 
     * @return the following container, or null if this container has no follower
     */
	public abstract Container2 getNextContainer();
    
	/**
	 * Returns the previous container in the chain.
	 * 
	 * @return the preceding container, or null if this container has no predecessor
	 */
	public abstract Container2 getPreviousContainer();
	
	/**
	 * Adds a new child to this container.
	 * 
	 * @param newChild the child to add
	 */
	public abstract void addChild(LayoutBox newChild);
	
	/**
	 * Returns the layout width of this container.
	 * 
	 * @return the layout width
	 */
	public abstract float getWidth();
	
	/**
	 * Returns the maximum width of this container.
	 * 
	 * @return the maximum width
	 */
	public abstract float getMaxWidth2();
	
	/**
	 * Returns the minimum width of this container.
	 * 
	 * @return the minimum width
	 */
	public abstract float getMinWidth2();
    
    /**
     * Inserts the given child into an ordered child list of this container.
     * <p>
     * This method is invoked by subclasses overriding the {@link #addChild(LayoutBox)} method.
     * </p>
     * 
     * @param newChild the child to insert
     * @param firstChildKindOrdinal kinds below this ordinal are searched from the first child,
     * 		all others from the last child
     * @param childIndex a function that delivers an ordinal index for the child, in ascending
     * 		child order
     */
	protected void insertChildOrdered(LayoutBox newChild, int firstChildKindOrdinal, ToIntFunction<LayoutBox> childIndex) {
		
		// Both searches keep the list sorted by index and put the new child after existing
		// children of equal index, so children of one kind keep their insertion order. Example:
		// with kinds [0,0,1] and a new kind 0, the result is [0,0,new,1].
		int childKindIndex = childIndex.applyAsInt(newChild);
		LayoutBox insertElement;
		
		// In a list already sorted by index, both branches reach the same slot; the threshold only
		// picks which end the walk starts from.
		if( childKindIndex < firstChildKindOrdinal) {
			// find the first child of a later kind
			insertElement = getFirstChild();
			
			while( insertElement != null && childIndex.applyAsInt(insertElement) <= childKindIndex) {
				insertElement = insertElement.getNextSibling();
			}
			// insertElement is the first child with a greater index, or null when none exists.
			insertChild(newChild, insertElement);
		}
		else { // find the last child of the same or an earlier kind
			
			insertElement = getLastChild();
			
			while( insertElement != null && childIndex.applyAsInt(insertElement) > childKindIndex) {
				insertElement = insertElement.getPrevSibling();
			}
			
			// No child has an index at or below the new one, so the new child becomes the first.
			if( insertElement == null ) {			
				prependChild(newChild);
			}
	        else {
	            insertChild(newChild, insertElement.getNextSibling());
	        }
		}
	}
	
    /**
     * Returns the adjacent container of this one.
     *
     * @param advance true to return the next, or false to return the previous container
     * @return the adjacent container in the desired direction, or null if there is no adjacent
     * 		container
     */
	@Override
	public final <B extends LayoutBox> B getAdjacentContainer(boolean advance) {
		// This cast is unchecked; a caller choosing the wrong B gets a ClassCastException at its
		// own assignment, not here.
		return (B) (advance ? getNextContainer() : getPreviousContainer());
	}
    
    /** @return whether a break that finds no break point in this container is refused rather than forced */
    public final boolean isStrict() {
        return strict;
    }

    /** Whether this container takes no more content lines before a break (none sets it: not reached). */
    private boolean limitReached;

    /** @return whether this container takes no more content lines before a break */
    public final boolean isLimitReached() {
        return limitReached;
    }

    /** @return whether this container's layout is still to be done (it is not laid out yet) */
    public final boolean isLayoutPending() {
        return !isLayouted();
    }

    /**
     * Returns true if this container is in a document flow.
     * 
     * @return true if this container is in a flow
     */
    public final boolean isInFlow2() {
    	return getContextLayoutEngine().isInCurrentContainer(this);
    }
    
    /**
     * Returns true if this container is a page that is laid out.
     * 
     * @return true if this container is a laid out page
     */
    public final boolean isInContentArea() {
    	return isPage2() && PageBox.isPageLaidOut(this);
    }
    
    /**
     * Returns true if this container is the content of the first region.
     * 
     * @return true if this container is the first region's content
     */
    public final boolean isFootnoteContainer() {
    	// The && short-circuits, so the RegionBox cast runs only after isRegionFlowContent()
    	// holds.
    	return isRegionFlowContent() && ((RegionBox) this).isFirstRegion();
    }

    /**
     * Returns true if this container is a continuous container or the content of the first region.
     *  
     * @return true if this container is a footnote or content container
     */
    public final boolean isFootnoteOrContent() {
    	return isContinuous() || isFootnoteContainer();
    }

    /**
     * Returns true if footnotes of calls in this container are placed in it: pages, columns,
     * region content and continuous containers; footnote and side-note areas take none.
     *
     * @return true if this container takes footnotes
     */
    public final boolean isFlagT() {
    	ContainerKind kind = getKind();
    	return kind != ContainerKind.FOOTNOTE_AREA && kind != ContainerKind.SIDENOTE_AREA;
    }
    
	/**
	 * Returns the kind of the container in {@link FlowType} style terms.
	 * 
	 * @return the kind of the container as {@link FlowType}
	 */
	public final FlowType getBoxKind() {
		return this.getKind().getBoxKindValue();
	}
	
	/**
	 * Returns the container kind encoded as {@link TypedContainer.ContainerType}.
	 * 
	 * @return the container kind encoded as {@link TypedContainer.ContainerType}
	 */
	public final TypedContainer.ContainerType getContainerType() {
		
		switch( this.getKind() ) {
		case CONTINUOUS: return TypedContainer.ContainerType.CONTINUOUS;
		// Pages have no TypedContainer.ContainerType, so asking a page throws.
		case PAGE: throw new IllegalStateException("invalid container type");
		case COLUMN: return TypedContainer.ContainerType.MULTI_COL_COLUMN;
		case REGION_FLOW_CONTENT: return TypedContainer.ContainerType.REGION_FLOW_CONTENT;
		case FOOTNOTE_AREA: 
			// Display types other than BLOCK, FLEX and GRID fall back to FOOTNOTE_BLOCK.
			switch( ((FootnoteArea) this).getDisplayType2() ) {
			case BLOCK: return TypedContainer.ContainerType.FOOTNOTE_BLOCK;
			case FLEX: return TypedContainer.ContainerType.FOOTNOTE_FLEX;
			case GRID: return TypedContainer.ContainerType.FOOTNOTE_GRID;
			default: return TypedContainer.ContainerType.FOOTNOTE_BLOCK;
			}
		case SIDENOTE_AREA: return TypedContainer.ContainerType.SIDENOTE;
		// This is reached only for a kind added to ContainerKind without a case here.
		default: 
			throw new IllegalStateException("unknown container type");
		}
	}
	
	/**
	 * Returns the first content container child of this container.
	 * 
	 * @return the first content container, or null if there is none
	 */
	public LayoutBox getFirstChildBox() {
		// This returns the first child that is a content container, skipping any footnote, float
		// or margin boxes before it. It returns null when there is none.
		return findFirstChild( b -> b.isContentContainer() );
	}
	
	/**
	 * Returns the first child box belonging to the adjacent container.
	 * 
	 * @param nextPage true to access the next box, and false to access the previous one
	 * @return the first child of the adjacent container, or null if there is no adjacent container
	 */
	public final <B extends LayoutBox> B getAdjacentFirstChild(boolean nextPage) {
		
		if( nextPage ) {
			Container2 next = getNextContainer();
			return (B) (next != null ? next.getFirstChildBox() : null);
		}
		else {
			Container2 previous = getPreviousContainer();
			return (B) (previous != null ? previous.getFirstChildBox() : null);
		}
	}
	
	/**
	 * Tests if the first content container of this container has children.
	 * 
	 * @return true if there is visible content
	 */
	public final boolean hasVisibleContent() {
		LayoutBox child = getFirstChildBox();
		
		if( child == null ) {
			return false;
		}
		
		// getFirstChildBox can be overridden. If an override returns something other than a
		// content container, that box counts as visible content.
		if( child.isContentContainer() ) {
			return child.hasChildren();
		}
		
		return true;
	}
	
	/**
	 * Tests if this container has children with content that are not page margin containers.
	 * 
	 * @return true if this container has a content child
	 */
	public final boolean hasContentChild() {
		
		for( LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling() ) {
			// Page margin boxes never count, and neither do children without children of their
			// own.
			if( !child.isPageMargin() && child.hasChildren() ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the sum of this container's page float height and the footnote bottom space.
	 * 
	 * @return the sum of floats and footnotes bottom space
	 */
	public float getFootnoteAndFloatSpace() {
		// Each part is 0 when the matching area is absent.
		return getFootnoteFloatHeight() + getFootnoteBottomSpace();
	}
	
    /**
     * Returns the offset below the content of this container's first content container.
     * 
     * @return the top offset of this container
     */
	public final float getTopOffset() {
		
		// For pages, the offset is the outer height of the first box alone; no content is scanned.
		if( isPage2() ) {
			LayoutBox margin = getFirstChildBox();
			return margin != null ? margin.getOuterHeight() : 0;
		}
		
		LayoutBox topFlowContainer = getFirstChildBox();
		LayoutBox lastChild = topFlowContainer != null ? topFlowContainer.getLastVisibleChild() : null;
		float offset;
		
		if( lastChild == null ) {
			offset = 0f;
		}
		else if( lastChild.isInline() ) {
			// For an inline last child, the offset ends at the bottom of the line holding its edge
			// fragment, not at the box's own outer height.
			LineBox line = ((InlineTextBox) lastChild).getEdgeFragment(true).getLineBreakState();
			offset = lastChild.getVerticalOffset() + line.getYPos() + line.getHeight();
		}
		else {
			// For a block last child, the trailing break spacing after it is added to its outer
			// bottom edge.
			offset = lastChild.getVerticalOffset() + lastChild.getOuterHeight() + BreakSpacing.getTrailingOffset(this, lastChild);
		}
		
		if( topFlowContainer != null ) {
			// The container's own computed height wins when larger. Example: content ending at 120
			// in a container computed at 200 gives 200.
			offset = Math.max(offset, topFlowContainer.getComputedHeight());
		}
		
		return offset;
	}
	
	/**
	 * Computes the available width of this container.
	 * <p>
	 * The given parameters define which of the space taken by content, page floats and footnotes
	 * is subtracted from the total width.
	 * </p>
	 * 
	 * @param fromTop true to subtract the top offset
	 * @param floatTop true to subtract the total page float height
	 * @param floatBottom true to subtract the footnote bottom space
	 * @return the available width, at least 0
	 */
	public final float getAvailableWidth(boolean fromTop, boolean floatTop, boolean floatBottom) {
		
		// Example: width 500, top offset 120, float height 80 and footnote space 50 give 250. If
		// the subtractions exceed the width, the result is 0.
		float w = getWidth();
		
		if( fromTop ) {
			w -= getTopOffset();
		}
	    
		if( floatTop ) {
			w -= getFootnoteFloatHeight();
		}
	    
		if( floatBottom ) {
			w -= getFootnoteBottomSpace();
		}
	    
		return Math.max(w, 0);
	}
    
	//////////////////////////////////////////////////////////////////////////////////////////////
    // page float area
	/**
	 * Returns the page float area.
	 * 
	 * @return the page float area, or null if this container has no page float area
	 */
	public final PageFloatArea getPageFloatArea() {
		return pageFloatArea;
	}
    
	/**
	 * Retrieves the upper float height.
	 * 
	 * @return the upper float height
	 */
	public final float getFloatTop() {

		// getHeight(true) gives the upper floats and getHeight(false) gives the lower ones; the
		// result is 0 without a float area.
		return pageFloatArea != null ? pageFloatArea.getHeight(true) : 0;
	}

	/**
	 * Retrieves the lower float height.
	 * 
	 * @return the lower float height
	 */
	public final float getFloatBottom() {

		return pageFloatArea != null ? pageFloatArea.getHeight(false) : 0;
	}

	/**
	 * Returns the total height of the page float area.
	 * 
	 * @return the total height of the page float area, or 0 if there is none
	 */
	public final float getFootnoteFloatHeight() {

		return pageFloatArea != null ? pageFloatArea.getTotalHeight() : 0;
	}
	
	/**
	 * Looks up the page float area for this container in the registry of the layout context.
	 * 
	 * @return the page float area registered for this container
	 */
	public final PageFloatArea getPageFloatLayout() {
    	// Unlike getPageFloatArea, this asks the registry instead of reading the child cached by
    	// onChildAdded.
    	return getLayoutContext().getContextBoxTreeBuilder().getPageFloatArea( this );
	}
	
	public final boolean hasPageFloatContent() {
		return pageFloatArea != null && pageFloatArea.hasChildren();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// footnote area
	public final boolean hasFootnoteArea() {
		return footnoteArea != null;
	}
	
	public final FootnoteArea getFootnoteArea() {
		return footnoteArea;
	}
	
    public final FootnoteArea getAdjacentFootnoteArea(boolean next) {
    	
    	Container2 c = getAdjacentContainer(next);
    	return c != null ? c.getFootnoteArea() : null; 
    }
    
	/**
	 * Returns the minimum height of the footnote area.
	 * 
	 * @return the footnote area minimum height
	 */
	public final float getFootnoteTopSpace() {
		// This is 0 without a footnote area.
		return footnoteArea != null ? footnoteArea.getMinContentHeight() : 0;
	}
	
	/**
	 * Returns the maximum height of the footnote area.
	 * 
	 * @return the footnote area max height
	 */
	public final float getFootnoteBottomSpace() {
		return footnoteArea != null ? footnoteArea.getMaxContentHeight() : 0;
	}
	
	/**
	 * Returns the footnote style for this container.
	 * 
	 * @return the footnote style of this container, or null if there is none
	 */
	public final CascadedStyle getFootnoteStyle() {
		
		// Pages use their @footnote margin rule, or the default tables when none is declared.
		// Columns and region content compute the footnote-area pseudo style of their element
		// ancestor. Continuous containers use their own style. All other kinds get null.
		if( isPage2() ) {
			CascadedStyle pageBoxInfo = getBoxInfo();
			if( pageBoxInfo instanceof PageDeclarations ) {
				PageDeclarations pageInfo = (PageDeclarations) pageBoxInfo;
				MarginRule footnoteStyle = pageInfo.getRule(CssKeyword.FOOTNOTE.toString());
				if( footnoteStyle != null ) {
					return footnoteStyle;
				}
			}
			return DefaultStyleTables.DEFAULT_TABLES;
		}
		else if( isColumn() || isRegionFlowContent() ) {
			return getLayoutContext().getModel().getComputedStyleFor( findElementAncestor(), PseudoClassCombination.RO_FOOTNOTE_AREA);
		}

		if( isContinuous() ) {
			return getBoxInfo();
		}
		
		return null;
	}
    
	/**
	 * Tests if the footnotes of this container are not displayed as blocks.
	 * 
	 * @return true unless the footnotes of this container are displayed as blocks
	 */
	public final boolean isBlockLevel() {
		
		// Order matters: an owner box with footnote fragmentation none forces true before any
		// display type is consulted.
		LayoutBox footnoteSource = getOwnerBox2();

		if (footnoteSource != null && footnoteSource.isFootnoteFragmentationNone() ) {
			return true;
		}

		if (isFootnoteArea()) {
			return ((FootnoteArea) this).getDisplayType2() != FootnoteArea.DisplayType.BLOCK;
		}

		// Pages, columns and region content have no display type of their own, so the footnote layout
		// decides for them.
		if (isPage2() || isColumn() || isRegionFlowContent()) {
			return getLayoutContext().getContextFootnoteLayout().getDisplayType(this) != FootnoteArea.DisplayType.BLOCK;
		}

		if( isContinuous()) {
			return true;
		}

		return false;
	}
    
	public final boolean isBlockLevelContainer() {
		return isBlockLevel();
	}
	
	/**
	 * Returns the box that owns this container.
	 * 
	 * @return the owner box, or null if there is none
	 */
    public final LayoutBox getOwnerBox2() {
    	
    	// A footnote area takes the owner of its parent container, and is ownerless when detached.
    	if( isFootnoteArea() ) {
    		Container2 parent = ((FootnoteArea) this).getParentBox2();
    		return parent != null ? parent.getOwnerBox2() : null;
    	}
    	
    	if( isPage2() ) {
    		return getLayoutContext();
    	}
    	if( isColumn() ) {
    		return ((ColumnBox) this).getBox();
    	}
    	if( isRegionFlowContent() ) {
    		return getContextFlowRegionResolver().getRegionParent((RegionBox) this);
    	}
    	return null;
    }
    
	public final boolean hasFootnoteLayout() {
		return footnoteArea != null && footnoteArea.hasFootnoteChildren();
	}

	/**
	 * Tests if this container has any nested layout.
	 * 
	 * @return true if this container has a nested layout
	 */
	public final boolean hasNestedLayout() {
		return nestedLayout != null;
	}

	/**
	 * Returns the nested layout for this container. The layout is initialized upon the first call.
	 * 
	 * @return the layout of this container
	 */
	public final ChangeBarCollector getNestedLayout() {

		// The collector is created lazily on first access; hasNestedLayout reports whether this
		// has happened without creating one.
		if (nestedLayout == null) {
			nestedLayout = new ChangeBarCollector(this);
		}
		return nestedLayout;
	}
}
