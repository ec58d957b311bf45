/*
 * Models one page of the paginated layout as a container whose children are kept sorted by kind:
 * top, left and right margin boxes, the bubble area, side notes, content, page floats, footnotes,
 * then bottom margin boxes. applyStyles drives each style pass. It records a snapshot of name,
 * emptiness and page number, resolves the page margins, rebuilds the margin boxes and page marks,
 * sizes and positions the six page rectangles in layoutAreas, and then sets up the side-note areas
 * and their free space. hasStateChanged compares the current page against that snapshot, and
 * PageBoxState keeps the page name and per-name page counts, derived from the content and the
 * previous page. The outer-size overrides add the trim offset and side-note space so content
 * starts inside the trim area.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.css.dom2.Parameterized;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.inline.BreakSpacing;
import com.dallator.xml.core.view.layout.BoxFlag;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthFactory;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.PageLayout;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.sidenote.SidenoteArea;
import com.dallator.xml.core.view.sidenote.SidenoteBox;
import com.dallator.util.awt.GraphicsUtil;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A top-level container of content, rendered on a single page.
 */
public final class PageBox extends Container2
{
	private static final boolean enabled = true;

	/**
	 * String form of the auto keyword; used as the default page name by PageBoxState, NameResult
	 * and updatePageName.
	 */
	public static final String autoName = CssKeyword.AUTO.toString();

	/**
	 * Width of the bubble area including its margins; a negative value means not yet computed. It
	 * is private and only computeMarginBoxWidth assigns it, so the first computed width is kept
	 * for the life of the page.
	 */
	private float cachedWidth = -1;
	/**
	 * Horizontal room beside the page margins and paddings that side-note areas may take; set at
	 * the end of applyStyles, halved when both sides have a side note, and used as the cap in
	 * getSideNoteSpace.
	 */
	private float freeSpace = 0;

	/**
	 * Value stored by updatePageIndex and returned unchanged by getPageIndex until the next
	 * update.
	 */
	private int pageIndex;
	private SidenoteArea leftSideNote = null;
	private SidenoteArea rightSideNote = null;

	/**
	 * The page (media) area; a root area with no parent, so positionArea places it at this box's
	 * position.
	 */
	private final AreaBox pageArea = new AreaBox();
	private final AreaBox cropArea = new AreaBox();
	private final AreaBox trimArea = new AreaBox();
	/**
	 * The margin area is a child of the trim area and the bleed area a child of the margin area;
	 * positionArea copies a parent's rectangle origin, so parents must be positioned before their
	 * children.
	 */
	private final AreaBox marginArea = new AreaBox(trimArea);
	private final AreaBox bleedArea = new AreaBox(marginArea);
	private final AreaBox artArea = new AreaBox();

	/**
	 * Crop, bleed and other page marks; kept null when buildMarks produces none, which is why
	 * hasBleedOrCrop, hasFloats and paintMarks test for null.
	 */
	private PageMarks pageFloats;
	private final PageBoxState state = new PageBoxState(this);
	/**
	 * Set by markLayoutDone; once true, updatePageName and resolveNameCounts leave the name and
	 * counts untouched, and isPageLaidOut reports the page as laid out.
	 */
	private boolean layoutDone;
	/**
	 * Snapshot of whether the page had no content box when styles were last applied;
	 * hasStateChanged compares it with the current state.
	 */
	private boolean wasEmpty = false;
	/**
	 * One-based page number recorded in applyStyles; a mismatch means pages were inserted or
	 * removed before this one.
	 */
	private int previousPageNumber = 0;
	/**
	 * The single bubble-area margin box, registered by onChildAdded and cleared by onChildRemoved;
	 * null when the page has none.
	 */
	private PageMarginBox bubbleArea;
	/**
	 * True when the page's RO_PAGE_CLIP value is the MEDIA keyword; recomputed on every
	 * applyStyles.
	 */
	private boolean clipped = false;

	public PageBox(ViewRoot layoutContext)
	{
		super(layoutContext, null);
	}

	/**
	 * Types of the areas within a page.
	 */
	public enum PageAreaType
	{
		/**
		 * Within this class the order of these constants is not used for sorting; children are
		 * ordered by the ordinals of MarginBoxKind, which map onto these values.
		 */
		MARGIN_BOX_TOP_RIGHT_CORNER,
		MARGIN_BOX_TOP_RIGHT,
		MARGIN_BOX_TOP_CENTER,
		MARGIN_BOX_TOP_LEFT,
		MARGIN_BOX_TOP_LEFT_CORNER,
		MARGIN_BOX_TOP_LEGACY,
		MARGIN_BOX_RIGHT_TOP,
		MARGIN_BOX_RIGHT_MIDDLE,
		MARGIN_BOX_RIGHT_BOTTOM,
		MARGIN_BOX_LEFT_TOP,
		MARGIN_BOX_LEFT_MIDDLE,
		MARGIN_BOX_LEFT_BOTTOM,
		BUBBLE_AREA,
		SIDE_NOTE_AREA_RIGHT,
		SIDE_NOTE_AREA_LEFT,
		PAGE_CONTENT_CHILD,
		PAGE_FLOAT_AREA,
		FOOTNOTE_AREA,
		MARGIN_BOX_BOTTOM_RIGHT_CORNER,
		MARGIN_BOX_BOTTOM_RIGHT,
		MARGIN_BOX_BOTTOM_CENTER,
		MARGIN_BOX_BOTTOM_LEFT,
		MARGIN_BOX_BOTTOM_LEFT_CORNER,
		MARGIN_BOX_BOTTOM_LEGACY
	}

	/**
	 * Enumeration of box kinds to control the sort order of page children.
	 */
	public enum MarginBoxKind
	{
		/**
		 * The ordinal of each constant is the child sort key used by addChild, so the declaration
		 * order is the on-page child order: top boxes 0 to 5, left 6 to 8, right 9 to 11, bubble
		 * 12, side notes 13 and 14, content 15, page floats 16, footnotes 17, bottom boxes 18 to
		 * 23. Reordering the constants reorders children.
		 */
		MARGIN_BOX_TOP_LEFT_CORNER(PageAreaType.MARGIN_BOX_TOP_LEFT_CORNER),
		MARGIN_BOX_TOP_LEFT(PageAreaType.MARGIN_BOX_TOP_LEFT),
		MARGIN_BOX_TOP_CENTER(PageAreaType.MARGIN_BOX_TOP_CENTER),
		MARGIN_BOX_TOP_RIGHT(PageAreaType.MARGIN_BOX_TOP_RIGHT),
		MARGIN_BOX_TOP_RIGHT_CORNER(PageAreaType.MARGIN_BOX_TOP_RIGHT_CORNER),
		MARGIN_BOX_TOP_LEGACY(PageAreaType.MARGIN_BOX_TOP_LEGACY),
		MARGIN_BOX_LEFT_TOP(PageAreaType.MARGIN_BOX_LEFT_TOP),
		MARGIN_BOX_LEFT_MIDDLE(PageAreaType.MARGIN_BOX_LEFT_MIDDLE),
		MARGIN_BOX_LEFT_BOTTOM(PageAreaType.MARGIN_BOX_LEFT_BOTTOM),
		MARGIN_BOX_RIGHT_TOP(PageAreaType.MARGIN_BOX_RIGHT_TOP),
		MARGIN_BOX_RIGHT_MIDDLE(PageAreaType.MARGIN_BOX_RIGHT_MIDDLE),
		MARGIN_BOX_RIGHT_BOTTOM(PageAreaType.MARGIN_BOX_RIGHT_BOTTOM),
		BUBBLE_AREA(PageAreaType.BUBBLE_AREA),
		SIDE_NOTE_AREA_LEFT(PageAreaType.SIDE_NOTE_AREA_LEFT),
		SIDE_NOTE_AREA_RIGHT(PageAreaType.SIDE_NOTE_AREA_RIGHT),
		PAGE_CONTENT_CHILD(PageAreaType.PAGE_CONTENT_CHILD),
		PAGE_FLOAT_AREA(PageAreaType.PAGE_FLOAT_AREA),
		FOOTNOTE_AREA(PageAreaType.FOOTNOTE_AREA),
		MARGIN_BOX_BOTTOM_LEFT_CORNER(PageAreaType.MARGIN_BOX_BOTTOM_LEFT_CORNER),
		MARGIN_BOX_BOTTOM_LEFT(PageAreaType.MARGIN_BOX_BOTTOM_LEFT),
		MARGIN_BOX_BOTTOM_CENTER(PageAreaType.MARGIN_BOX_BOTTOM_CENTER),
		MARGIN_BOX_BOTTOM_RIGHT(PageAreaType.MARGIN_BOX_BOTTOM_RIGHT),
		MARGIN_BOX_BOTTOM_RIGHT_CORNER(PageAreaType.MARGIN_BOX_BOTTOM_RIGHT_CORNER),
		MARGIN_BOX_BOTTOM_LEGACY(PageAreaType.MARGIN_BOX_BOTTOM_LEGACY);

		private final PageAreaType pageAreaType;

		/**
		 * Each kind must name a page area type; a null argument fails at enum initialisation.
		 */
		MarginBoxKind(final PageAreaType pageAreaType) { this.pageAreaType = Objects.requireNonNull(pageAreaType); }

		public PageAreaType getPageAreaType() { return (pageAreaType); }
	}

	@Override
	protected void onChildAdded(final LayoutBox child)
	{
		super.onChildAdded(child);

		// Only one bubble area is allowed per page; adding a second throws, so the old one must be
		// removed first, which clears the field in onChildRemoved.
		if (child.isBubbleArea())
		{
			if (bubbleArea != null)
			{
				throw new IllegalStateException("multiple bubble areas are not supported");
			}
			bubbleArea = (PageMarginBox) child;
		}
	}

	@Override
	protected void onChildRemoved(final LayoutBox node)
	{
		super.onChildRemoved(node);

		// Clearing the reference makes hasBubbleArea false, so computeMarginBoxWidth returns 0 on
		// later passes.
		if (node == bubbleArea)
		{
			bubbleArea = null;
		}
	}

	public PageMarginBox findMarginBox(CSSMarginRuleImpl.PageMarginType marginType)
	{
		// Linear scan over every child; returns the first child whose margin type matches, or null
		// when the page has none of that type.
		LayoutBox child = getFirstChild();
		while (child != null)
		{
			if (child.isPageMarginType(marginType))
			{
				return (PageMarginBox) child;
			}
			child = child.getNextSibling();
		}
		return null;
	}

	public boolean isClipped() { return (clipped); }

	private boolean hasBubbleArea() { return (bubbleArea != null); }

	public PageMarginBox getBubbleArea() { return (bubbleArea); }

	@Override
	public BoxType2 getBoxType() { return (BoxType2.PAGE); }

	/**
	 * Derived from the sibling position among pages, so it changes whenever a page is inserted or
	 * removed before this one.
	 */
	public int getPageNumber() { return (getSiblingIndex() + 1); }

	/**
	 * Left and right are decided by the model from the page number alone; every page that is not
	 * right counts as left.
	 */
	public boolean isRightPage() { return (getLayoutContext().getModel().isRightPage(getPageNumber())); }

	public boolean isLeftPage() { return (!isRightPage()); }

	public boolean isPageBox() { return (true); }

	/**
	 * Returns the name of this page.
	 */
	public String getPageName2() { return (getState().getName()); }

	/**
	 * Returns the names counted for this page, or null if there are none.
	 */
	public Set<String> getPageNames()
	{
		// Returns the key view of the current counts map, or null when no name is counted;
		// resolveNameCounts replaces the map, so a view taken earlier does not see the new map.
		Map<String, Integer> params = getState().getParameters();
		return (params != null ? params.keySet() : null);
	}

	@Override
	public void addChild(final LayoutBox child)
	{
		// Children are inserted by their getChildSortKey value, so a margin box added after
		// content still lands in its MarginBoxKind position.
		insertChildOrdered(child, MarginBoxKind.PAGE_CONTENT_CHILD.ordinal(), PageBox::getChildSortKey);
	}

	/**
	 * Returns the sort key of a given child box within a page.
	 * 
	 * @param child The child in question
	 * @return The ordinal of the kind of page child
	 */
	public static int getChildSortKey(final LayoutBox child) { return (getMarginBoxKind(child).ordinal()); }

	public static MarginBoxKind getMarginBoxKind(final LayoutBox child)
	{
		// Margin boxes map by margin type, including the bubble area; an unlisted margin type
		// throws. Other children are tested in order as page float area, footnote area and
		// side-note area, and anything left counts as page content.
		if (child.isPageMargin())
		{
			switch (((PageMarginBox)child).getPageMarginType())
			{
				case AT_TOP_LEFT_CORNER:
					return (MarginBoxKind.MARGIN_BOX_TOP_LEFT_CORNER);
				case AT_TOP_LEFT:
					return (MarginBoxKind.MARGIN_BOX_TOP_LEFT);
				case AT_TOP_CENTER:
					return (MarginBoxKind.MARGIN_BOX_TOP_CENTER);
				case AT_TOP_RIGHT:
					return (MarginBoxKind.MARGIN_BOX_TOP_RIGHT);
				case AT_TOP_RIGHT_CORNER:
					return (MarginBoxKind.MARGIN_BOX_TOP_RIGHT_CORNER);
				case AT_TOP:
					return (MarginBoxKind.MARGIN_BOX_TOP_LEGACY);
				case AT_LEFT_TOP:
					return (MarginBoxKind.MARGIN_BOX_LEFT_TOP);
				case AT_LEFT_MIDDLE:
					return (MarginBoxKind.MARGIN_BOX_LEFT_MIDDLE);
				case AT_LEFT_BOTTOM:
					return (MarginBoxKind.MARGIN_BOX_LEFT_BOTTOM);
				case AT_RIGHT_TOP:
					return (MarginBoxKind.MARGIN_BOX_RIGHT_TOP);
				case AT_RIGHT_MIDDLE:
					return (MarginBoxKind.MARGIN_BOX_RIGHT_MIDDLE);
				case AT_RIGHT_BOTTOM:
					return (MarginBoxKind.MARGIN_BOX_RIGHT_BOTTOM);
				case AT_BOTTOM_LEFT_CORNER:
					return (MarginBoxKind.MARGIN_BOX_BOTTOM_LEFT_CORNER);
				case AT_BOTTOM_LEFT:
					return (MarginBoxKind.MARGIN_BOX_BOTTOM_LEFT);
				case AT_BOTTOM_CENTER:
					return (MarginBoxKind.MARGIN_BOX_BOTTOM_CENTER);
				case AT_BOTTOM_RIGHT:
					return (MarginBoxKind.MARGIN_BOX_BOTTOM_RIGHT);
				case AT_BOTTOM_RIGHT_CORNER:
					return (MarginBoxKind.MARGIN_BOX_BOTTOM_RIGHT_CORNER);
				case AT_BOTTOM:
					return (MarginBoxKind.MARGIN_BOX_BOTTOM_LEGACY);
				case RO_AT_BUBBLE_AREA:
					return (MarginBoxKind.BUBBLE_AREA);
				default:
					throw new IllegalStateException("unknown margin box type");
			}
		}
		else if (child.isPageFloatArea())
		{
			return (MarginBoxKind.PAGE_FLOAT_AREA);
		}
		else if (child.isFootnoteArea())
		{
			return (MarginBoxKind.FOOTNOTE_AREA);
		}
		else if (child.isSidenoteArea())
		{
			// A side-note area sorts before content on either side; left precedes right because of
			// the MarginBoxKind ordinals 13 and 14.
			return (((SidenoteArea)child).isLeft() ? MarginBoxKind.SIDE_NOTE_AREA_LEFT : MarginBoxKind.SIDE_NOTE_AREA_RIGHT);
		}
		return (MarginBoxKind.PAGE_CONTENT_CHILD);
	}

	@Override
	public LayoutBox getFirstChildBox()
	{
		// ignores the margin boxes and the page float, footnote and side-note areas
		LayoutBox result = findFirstChild(child -> getMarginBoxKind(child) == MarginBoxKind.PAGE_CONTENT_CHILD);
		return (result);
	}

	/**
	 * Removes all page margin boxes.
	 */
	private void removeMarginBoxes()
	{
		// The next sibling is read before detachChain so the walk can continue once the current
		// child leaves the list.
		LayoutBox child = getFirstChild();
		while (child != null)
		{
			LayoutBox nextChild = child.getNextSibling();
			if (child.isPageMargin())
			{
				child.detachChain();
			}
			child = nextChild;
		}
	}

	/**
	 * Removes the margin boxes that are running element containers.
	 */
	void removeUnusedMarginBoxes()
	{
		LayoutBox child = getFirstChild();
		while (child != null)
		{
			LayoutBox nextChild = child.getNextSibling();
			// Only margin boxes that are running element containers are detached; other margin
			// boxes stay. The same read-ahead of the next sibling keeps the walk valid.
			if (child.isPageMargin() && ((PageMarginBox)child).isRunningElementContainer())
			{
				child.detachChain();
			}
			child = nextChild;
		}
	}

	/**
	 * Returns whether this instance is the last in the chain of generated page boxes.
	 */
	public boolean isLastPage() { return (getState().lastPage); }

	/**
	 * Marks this page as the last in the chain of generated page boxes.
	 */
	public void setLastPage(boolean lastPage) { getState().lastPage = lastPage; }

	public boolean isLayoutDone() { return (layoutDone); }

	public void markLayoutDone() { this.layoutDone = true; }

	/**
	 * Returns if the state stored when the styles of this page were last applied has changed.
	 */
	public boolean hasStateChanged()
	{
		// The checks below compare against the snapshot taken at the start of applyStyles. Before
		// the first applyStyles pageNameTarget is null, so the name test reports a change.
		PageBoxState state = getState();
		if (!state.getName().equals(state.pageNameTarget))
		{
			return (true); // page name changed
		}
		if (!state.isNameCountsMatching())
		{
			return (true);
		}
		// A change between empty and non-empty counts even when the name is the same.
		if (wasEmpty != (getFirstChildBox() == null))
		{
			return (true);
		}
		if (previousPageNumber != getPageNumber())
		{
			return (true);
		}
		return (false);
	}

	/**
	 * Returns whether the page of <b>leaderBox</b> has been laid out. Returns <b>false</b>
	 * if page information is not available.
	 */
	public static boolean isPageLaidOut(LayoutBox leaderBox)
	{
		// Returns false whenever PageLayout.initialLayoutPageEnabled is off, leaderBox is null, or
		// the box has no page, regardless of layout state.
		if (PageLayout.initialLayoutPageEnabled)
		{
			if (leaderBox != null)
			{
				PageBox page = leaderBox.getPageArea();
				return (page != null && page.isLayoutDone());
			}
		}
		return (false);
	}

	/**
	 * Evaluates if the page name of <b>node</b> differs from the name of page <b>page</b>.
	 */
	public static boolean isNameChanged(PageBox page, LayoutBox node)
	{
		String nodeName = node.getPageName();
		// Only a block whose own name is auto, on a page with a non-auto name, looks further: it
		// descends through findNamedAncestor while the found box is a page break candidate, and
		// keeps the name of the last box visited. Example: a page named cover, an auto block whose
		// first start-of-flow child is a named body box that ends the descent; the result compares
		// body with cover and returns true.
		if (node.isBlock2() && CssKeyword.AUTO.toString().equals(nodeName) && !page.getPageName2().equals(CssKeyword.AUTO.toString()))
		{
			LayoutBox ancestor = findNamedAncestor(node);
			while (ancestor != null && ancestor.isPageBreakCandidate())
			{
				nodeName = ancestor.getPageName();
				if (ancestor.isBlock2() || CssKeyword.AUTO.toString().equals(nodeName))
				{
					ancestor = findNamedAncestor(ancestor);
				}
				else
				{
					break;
				}
			}
		}
		// A null name never counts as a change.
		return (nodeName != null && !page.getPageName2().equals(nodeName));
	}

	/*
	 * Finds the first trailing blank child of <b>node</b>, or of its nearest next twin that has children.
	 */
	private static LayoutBox findNamedAncestor(LayoutBox node)
	{
		// Steps on through next twins until one has children. Returns null when none has
		// any.
		while (!node.hasChildren())
		{
			node = node.getNextTwin();
			if (node == null)
			{
				return (null);
			}
		}
		// Returns the first child accepted by FragmentBreaker.isAtStartOfFlow with true as its
		// second argument, or null when no child is accepted.
		return (node.findFirstChild(child -> FragmentBreaker.isAtStartOfFlow(child, true)));
	}

	// The page area: the page's computed height is the sheet's (FlowLayout.finishLine), so its outer height is taken off as in getContentWidth.
	public FloatRect getPaddingBox() { FloatRect box = getContentRectangle(); box.height -= getOuterHeight2(); return (box); }

	/**
	 * Default page size from the model; layoutAreas uses it when no SIZE value applies and
	 * getMinWidth2 uses its height when SIZE is not a list.
	 */
	private Dimension getPageSize() { return (getLayoutContext().getModel().getPageSize()); }

	public FloatRect getPageArea2() { return (pageArea.getRect()); }

	public FloatRect getCropOrTrimArea()
	{
		// With no keyword, the crop area's own rectangle is used. CROP and NONE give no area,
		// TRIM, BLEED and MEDIA-like keywords pick the matching rectangle, and any unlisted
		// keyword gives the page area.
		if (cropArea.getCssValue() == null)
		{
			return (cropArea.getRect());
		}
		switch (cropArea.getCssValue())
		{
			case CROP:
			case NONE:
				return (null);
			case TRIM:
				return (getTrimArea());
			case BLEED:
				return (getBleedArea());
			case ART:
				// ART uses the art area unless the art keyword is itself CROP; then it falls
				// through to the page area, which keeps getArtArea from calling back here.
				if (artArea.getCssValue() != CssKeyword.CROP)
				{
					return (getArtArea());
				}
				// fall thru
			default:
				return (getPageArea2());
			}
	}

	public Rectangle2D.Float getCropBox()
	{
		// Same keyword rules as getCropOrTrimArea, except ART goes through getArtBox. The two
		// methods cannot loop: with crop set to ART, getArtBox returns the page area before
		// calling getCropBox.
		if (cropArea.getCssValue() == null)
		{
			return (cropArea.getRect());
		}
		switch (cropArea.getCssValue())
		{
			case CROP:
			case NONE:
				return (null);
			case TRIM:
				return (getTrimArea());
			case BLEED:
				return (getBleedArea());
			case ART:
				if (artArea.getCssValue() != CssKeyword.CROP)
				{
					return (getArtBox());
				}
				// fall thru
			default:
				return (getPageArea2());
		}
	}

	public FloatRect getBleedArea() { return (bleedArea.getRect()); }

	public FloatRect getTrimArea() { return (trimArea.getRect()); }

	public FloatRect getMarginArea() { return (marginArea.getRect()); }

	public FloatRect getArtArea()
	{
		// With no keyword the art area's own rectangle is used; NONE and ART give null; TRIM,
		// BLEED and MEDIA pick those rectangles.
		if (artArea.getCssValue() == null)
		{
			return (artArea.getRect());
		}
		switch (artArea.getCssValue())
		{
			case NONE:
			case ART:
				return (null);
			case TRIM:
				return (getTrimArea());
			case BLEED:
				return (getBleedArea());
			case MEDIA:
				return (getPageArea2());
		}
		// Any other keyword, CROP included, falls back to the crop resolution, except when crop
		// names ART; the page area is returned then so the two lookups do not call each other.
		if (cropArea.getCssValue() == CssKeyword.ART)
		{
			return (getPageArea2());
		}
		return (getCropOrTrimArea());
	}

	public Rectangle2D.Float getArtBox()
	{
		// Mirrors getArtArea, ending in getCropBox instead of getCropOrTrimArea.
		if (artArea.getCssValue() == null)
		{
			return (artArea.getRect());
		}
		switch (artArea.getCssValue())
		{
			case NONE:
			case ART:
				return (null);
			case TRIM:
				return (getTrimArea());
			case BLEED:
				return (getBleedArea());
			case MEDIA:
				return (getPageArea2());
		}
		if (cropArea.getCssValue() == CssKeyword.ART)
		{
			return (getPageArea2());
		}
		return (getCropBox());
	}

	/**
	 * Gets the full width of the page.
	 */
	public float getPageWidth() { return (pageArea.getWidth()); }

	public float getMarginWidth()
	{
		return (marginArea.getWidth());
	}

	private float computeMarginBoxWidth()
	{
		// A page without a bubble area reserves no extra width, and the cache is not filled in
		// that case.
		if (!hasBubbleArea())
		{
			return(0);
		}

		if (cachedWidth < 0)
		{
			// Every length is resolved against the trim width and clamped at 0, so negative values
			// in the bubble style do not shrink the page.
			LengthFactory counters = getContextLengthFactory();
			PageMarginBox bubbleArea = getBubbleArea();
			LengthValue widthLength =  counters.resolveValue (bubbleArea.getCssValue (CssProperty.WIDTH));
			LengthValue marginLeft = counters.resolveValue (bubbleArea.getCssValue (CssProperty.MARGIN_LEFT));
			LengthValue marginRight = counters.resolveValue(bubbleArea.getCssValue(CssProperty.MARGIN_RIGHT));
			LengthValue borderLeft = counters.resolveValue (bubbleArea.getCssValue (CssProperty.BORDER_LEFT_WIDTH));
			LengthValue borderRight = counters.resolveValue (bubbleArea.getCssValue (CssProperty.BORDER_RIGHT_WIDTH));
			LengthValue paddingLeft = counters.resolveValue (bubbleArea.getCssValue (CssProperty.PADDING_LEFT));
			LengthValue paddingRight = counters.resolveValue (bubbleArea.getCssValue (CssProperty.PADDING_RIGHT));

			float containerWidth = getTrimWidth();
			float widthPx = Math.max (0, widthLength.resolve (containerWidth));
			float marginLeftPx   = Math.max (0, marginLeft.resolve (containerWidth));
			float marginRightPx  = Math.max (0, marginRight.resolve (containerWidth));
			float paddingAndBorder = Math.max (0, borderLeft.resolve (containerWidth))
			                       + Math.max (0, borderRight.resolve (containerWidth))
			                       + Math.max (0, paddingLeft.resolve (containerWidth))
			                       + Math.max (0, paddingRight.resolve (containerWidth));
			// With border-box the declared width already holds padding and border, so it is only
			// raised to at least their sum; otherwise they are added. Example: width 100, padding
			// 10 plus 10, border 1 plus 1, margins 5 plus 5 give 100 + 22 + 10 = 132 for
			// content-box and max(100, 22) + 10 = 110 for border-box.
			if (bubbleArea.hasIdentValue(CssProperty.BOX_SIZING, CssKeyword.BORDER_BOX))
			{
				cachedWidth = Math.max (widthPx, paddingAndBorder);
			}
			else
			{
				cachedWidth = widthPx + paddingAndBorder;
			}

			cachedWidth += marginLeftPx + marginRightPx;
			cachedWidth = Math.max (0, cachedWidth);
		}
		return (cachedWidth);
	}

	public float getPageHeight() { return (pageArea.getHeight()); }

	public float getTrimWidth() { return (trimArea.getWidth()); }

	public float getTrimHeight() { return (trimArea.getHeight()); }

	public AreaBox getTrimAreaRef() { return (trimArea); }

	/**
	 * Compares the bleed and trim edges picked by getRight(start) or getBottom(start) along one
	 * axis; the absolute value keeps the gap non-negative whichever edge lies further out.
	 * Example: edges at 10 and 4 give 6.
	 */
	public float getBleedGapX(boolean forX, boolean start)
	{
		return (forX ? Math.abs(getBleedArea().getRight(start) - getTrimArea().getRight(start)) : Math.abs(getBleedArea().getBottom(start) - getTrimArea().getBottom(start)));
	}

	/**
	 * Same edge comparison between the page area and the trim area.
	 */
	public float getTrimGapX(boolean forX, boolean start)
	{
		return (forX ? Math.abs(getPageArea2().getRight(start) - getTrimArea().getRight(start)) : Math.abs(getPageArea2().getBottom(start) - getTrimArea().getBottom(start)));
	}

	/**
	 * Same edge comparison between the page area and the bleed area.
	 */
	public float getBleedToPageGap(boolean forX, boolean start)
	{
		return (forX ? Math.abs(getPageArea2().getRight(start) - getBleedArea().getRight(start)) : Math.abs(getPageArea2().getBottom(start) - getBleedArea().getBottom(start)));
	}

	/**
	 * Same edge comparison between the page area and this box's margin rectangle.
	 */
	public float getPageToBoxGap(boolean forX, boolean start)
	{
		return (forX ? Math.abs(getPageArea2().getRight(start) - getMarginRectangle().getRight(start)) : Math.abs(getPageArea2().getBottom(start) - getMarginRectangle().getBottom(start)));
	}

	/**
	 * Measures from the page area to this box's padding rectangle.
	 */
	public float getPageToCropGap(boolean forX, boolean start)
	{
		return (forX ? Math.abs(getPageArea2().getRight(start) - getPaddingRectangle().getRight(start)) : Math.abs(getPageArea2().getBottom(start) - getPaddingRectangle().getBottom(start)));
	}

	/**
	 * Measures from the page area to this box's content rectangle.
	 */
	public float getPageToPaddingGap(boolean forX, boolean start)
	{
		return (forX ? Math.abs(getPageArea2().getRight(start) - getContentRectangle().getRight(start)) : Math.abs(getPageArea2().getBottom(start) - getContentRectangle().getBottom(start)));
	}

	@Override
	public Container2.ContainerKind getKind() { return (Container2.ContainerKind.PAGE); }

	/**
	 * Both answers are false when the page has no marks, since pageFloats is null then.
	 */
	public boolean hasBleedOrCrop() { return (pageFloats != null && pageFloats.hasCropMarks()); }

	public boolean hasFloats() { return (pageFloats != null && pageFloats.hasDrawableMarks()); }

	@Override
	protected void applyStyles()
	{
		// keep name data to see if this page is still valid on return
		state.pageNameTarget = getPageName2();
		// Counts other than 1 are realigned with the previous page before the snapshot is
		// complete, so isNameCountsMatching sees the same rule later.
		state.adjustNameCounts();
		// These snapshots must be taken before styles change, because hasStateChanged compares
		// later state with them.
		wasEmpty = getFirstChildBox() == null;
		previousPageNumber = getPageNumber();

		computeDerivedFlags();

		super.applyStyles();

		// Margins are resolved with the content DPI, and with a scale that folds the view's scale
		// factor into the window DPI; layoutAreas gets the window DPI alone as its scale.
		float windowDpi = getLayoutContext().getWindowDpi();
		float contentDpi = getLayoutContext().getDpi();
		float contentScale = getLayoutContext().getScaleFactor() * windowDpi;
		// The page box has no declared width or height; its extent comes from the page areas
		// computed below.
		setWidthLength(LengthValue.autoValue);
		setHeightLength(LengthValue.autoValue);

		CascadedStyle style = getBoxInfo();
		LengthFactory counters = getContextLengthFactory();
		setMarginTop(counters.resolveDeclaredWith(style, CssProperty.MARGIN_TOP, contentDpi, contentScale));
		setMarginBottom(counters.resolveDeclaredWith(style, CssProperty.MARGIN_BOTTOM, contentDpi, contentScale));
		setMarginLeft(counters.resolveDeclaredWith(style, CssProperty.MARGIN_LEFT, contentDpi, contentScale));
		setMarginRight(counters.resolveDeclaredWith(style, CssProperty.MARGIN_RIGHT, contentDpi, contentScale));

		clipped = hasIdentValue(CssProperty.RO_PAGE_CLIP, CssKeyword.MEDIA);

		// Layout the page
		removeMarginBoxes();
		getContextBoxTreeBuilder().preparePage(this, false);
		// Marks are built before the areas because layoutAreas asks hasBleedOrCrop, which reads
		// pageFloats, to decide an auto bleed.
		updateFloats(contentDpi, contentScale);
		layoutAreas(windowDpi);

		FootnoteArea footnotes = getFootnoteArea();
		if (footnotes != null)
		{
			footnotes.invalidateStyleTree();
		}

		// Both sides are updated in separate statements, so neither call is skipped when the other
		// side already needs an area.
		boolean sideNote1 = updateSideNote(true);
		boolean sideNote2 = updateSideNote(false);
		if (!sideNote1 && !sideNote2)
		{
			freeSpace = 0;
		}
		else
		{
			// The free space is taken after layoutAreas because it needs the trim offset and the
			// bubble inset. Example: page width 800, trim offset 50, inset 0, margins 40 and 40,
			// no padding or extra margins gives 630, or 315 per side when both sides have notes.
			freeSpace = pageArea.getWidth() - trimArea.getOffsetX() - marginArea.getLeftInset() - getMarginLeftValue() - getBeforeMargin() - getPaddingLeft() - getMarginRightValue() - getAfterMargin() - getPaddingRight();
			if (sideNote1 && sideNote2)
			{
				// both sides share the free space
				freeSpace *= 0.5;
			}
		}
	}

	public boolean hasNoteArea()
	{
		// Only an existing area with a content child counts; an empty side-note area does not.
		return ((leftSideNote != null && leftSideNote.hasContentChild()) || (rightSideNote != null && rightSideNote.hasContentChild()));
	}

	/**
	 * Returns true if this page has a side-note area on the left or right side.
	 */
	public boolean hasSideNote(boolean left) { return (left ? leftSideNote != null : rightSideNote != null); }

	public SidenoteArea getSideNote(boolean left)
	{
		// Unlike hasSideNote, this creates an area through the box tree builder when the side has
		// none, so calling it can add to the page.
		SidenoteArea result = left ? leftSideNote : rightSideNote;
		if (result != null)
		{
			return (result);
		}
		return (getContextBoxTreeBuilder().createSideNoteArea(this, left));
	}

	public SidenoteArea[] getSideNotes()
	{
		// Left comes first when both exist; null, not an empty array, when neither exists.
		if (leftSideNote != null && rightSideNote != null)
		{
			return (new SidenoteArea[]{leftSideNote, rightSideNote});
		}
		if (leftSideNote != null)
		{
			return (new SidenoteArea[]{leftSideNote});
		}
		if (rightSideNote != null)
		{
			return (new SidenoteArea[]{rightSideNote});
		}
		return (null);
	}

	public void setSideNote(SidenoteArea area, boolean left)
	{
		if (left)
		{
			leftSideNote = area;
		}
		else
		{
			rightSideNote = area;
		}
	}

	public void removeSideNote(SidenoteArea area)
	{
		// Notes held in the area's first content box are released first: their owner records lose
		// their parent and the owning boxes are marked for relayout, so they can be placed again
		// elsewhere.
		LayoutBox areaChild = area.getFirstChildBox();

		if (areaChild != null)
		{
			LayoutBox child = areaChild.getFirstChild();
			while (child != null)
			{
				SidenoteBox owner = child.getSidenoteOwnerData();
				if (owner != null)
				{
					owner.setParent((LayoutBox) null);
					owner.getBox().invalidateLayoutSelf();
				}
				child = child.getNextSibling();
			}
		}

		area.detachFromParent();
		// The field to clear is chosen from the area's own side, not from a parameter.
		if (area.isLeft())
		{
			leftSideNote = null;
		}
		else
		{
			rightSideNote = null;
		}
	}

	/**
	 * Creates, updates or removes the side-note area on the given side.
	 * Returns <b>true</b> if the page needs a side-note area on that side.
	 */
	private boolean updateSideNote(boolean left)
	{
		// When the page needs an area on this side, any existing one is removed and a fresh one is
		// obtained from getSideNote, then marked detached; the return reports only the need.
		if (getContextBoxTreeBuilder().needsSideNoteArea(this, left))
		{
			if (hasSideNote(left))
			{
				removeSideNote(getSideNote(left));
			}
			SidenoteArea result = getSideNote(left);
			result.setDetached(true);
			return (true);
		}

		if (hasSideNote(left))
		{
			// When no area is needed, an existing one is kept attached only if it has been laid
			// out and its reversed state matches the page side; otherwise it is removed.
			SidenoteArea result = getSideNote(left);
			result.setDetached(false);
			if (!result.isLayouted() || result.isReversed() != isRightPage())
			{
				removeSideNote(result);
			}
		}
		return (false);
	}

	/*
	 * Returns the space taken by the side-note area on the given side, limited to the free space.
	 */
	public float getSideNoteSpace(boolean left)
	{
		// Only a detached area reserves space. Its outer width is reduced by the page margin on
		// that side, floored at 0, and capped by freeSpace. Example: outer width 120, left margin
		// 40 gives 80; with freeSpace 60 the result is 60.
		if (hasSideNote(left))
		{
			SidenoteArea result = getSideNote(left);
			if (result.isDetached2())
			{
				float width = result.getOuterWidth2();
				if (left)
				{
					width = Math.max(width - getMarginLeftValue(), 0);
				}
				else
				{
					width = Math.max(width - getMarginRightValue(), 0);
				}
				return (Math.min(width, freeSpace));
			}
		}
		return (0);
	}

	/**
	 * Updates the page marks of this page, dropping them if there are none.
	 */
	private void updateFloats(float dpi, float scale)
	{
		// An existing PageMarks object is reused for the rebuild; it is dropped to null afterwards
		// if it produced no marks.
		if (pageFloats == null)
		{
			pageFloats = new PageMarks(this);
		}
		pageFloats.buildMarks(dpi, scale);
		if (!pageFloats.hasMarks())
		{
			pageFloats = null;
		}
	}

	/**
	 * Computes the page, trim, margin, bleed, crop and art areas from the page style.
	 */
	private void layoutAreas(float scale)
	{
		// Each applyCssValue reports whether its property gave that area a size; the flags choose
		// which sizing path runs below.
		ComputedValue sizeValue = getCssValue(CssProperty.RO_MEDIA_SIZE);
		boolean hasMediaSize = pageArea.applyCssValue(sizeValue, getLayoutContext(), scale);

		sizeValue = getCssValue(CssProperty.SIZE);
		boolean hasPageSize = trimArea.applyCssValue(sizeValue, getLayoutContext(), scale);
		// Without a usable SIZE value the trim area falls back to the model's default page size
		// multiplied by the scale, and is then treated as sized.
		if (!hasPageSize)
		{
			// fall back to the default page size
			Dimension size = getPageSize();
			trimArea.setRootRightInset(getContextLengthFactory().ofPixels(size.width * scale));
			trimArea.setRootTopInset(getContextLengthFactory().ofPixels(size.height * scale));
			hasPageSize = true;
		}
		ComputedValue bleedValue = getCssValue(CssProperty.BLEED);
		if (bleedValue != null)
		{
			// An auto bleed becomes 6pt when the page has crop or bleed marks; otherwise a value
			// whose raw number is at most 1e-07 is replaced by none, so a zero bleed adds no area.
			if (bleedValue.getIdentValue() == CssKeyword.AUTO && hasBleedOrCrop())
			{
				bleedValue = getLayoutContext().getModel().getValueContext().createDimension(6.0f, CssUnit.PT);
			}
			else
				if (bleedValue.getRawFloatValue() <= 1e-07f)
				{
					bleedValue = InitialValues.noneIdent;
				}
		}
		boolean hasBleedSize = bleedArea.applyCssValue(bleedValue, getLayoutContext(), scale);
		ComputedValue cropValue = getCssValue(CssProperty.RO_CROP_SIZE);
		boolean hasCropSize = cropArea.applyCssValue(cropValue, getLayoutContext(), scale);

		// The bubble width must sit in the margin area's left inset before the sizing paths run,
		// because they read the margin area and the bubble width.
		if (hasBubbleArea())
		{
			updateMarginWidth();
		}

		// Exactly one path runs: a media size fits the other areas into the page area, a page size
		// builds the page area outward from the margin area, and a crop size alone derives trim
		// and page from the crop area.
		if (hasMediaSize)
		{
			layoutCropBoxes(hasCropSize, hasPageSize, hasBleedSize);
		}
		else
			if (hasPageSize)
			{
				marginArea.updateSize();
				sizePageArea(hasCropSize, hasBleedSize);
			}
			else
				if (hasCropSize)
				{
					sizeTrimFromCrop(hasBleedSize);
				}

		ComputedValue artValue = getCssValue(CssProperty.RO_ART_SIZE);
		// Without an art size the art area takes the trim area's width and height.
		if (!artArea.applyCssValue(artValue, getLayoutContext(), scale))
		{
			artArea.setRootRightInset(getContextLengthFactory().ofPixels(trimArea.getWidth()));
			artArea.setRootTopInset(getContextLengthFactory().ofPixels(trimArea.getHeight()));
		}

		// The trim area is centred in the page width left after the bubble area, and vertically in
		// the full height. Example: page 800, trim 600, bubble 100 gives an x offset of 50. Crop
		// and art are centred in the full page.
		trimArea.setOffsetX(((pageArea.getWidth() - trimArea.getWidth() - computeMarginBoxWidth()) / 2.0f));
		trimArea.setOffsetY(((pageArea.getHeight() - trimArea.getHeight()) / 2.0f));
		cropArea.setOffsetX((pageArea.getWidth() - cropArea.getWidth()) / 2.0f);
		cropArea.setOffsetY((pageArea.getHeight() - cropArea.getHeight()) / 2.0f);
		artArea.setOffsetX((pageArea.getWidth() - artArea.getWidth()) / 2.0f);
		artArea.setOffsetY((pageArea.getHeight() - artArea.getHeight()) / 2.0f);
		bleedArea.setOffsetX(-bleedArea.getRightInset());
		bleedArea.setOffsetY(-bleedArea.getTopInset());

		// Positions are assigned only after every size and offset is set, because positionArea
		// reads parent rectangles.
		positionAreas();
	}

	private void updateMarginWidth()
	{
		// The bubble width becomes the margin area's left inset; getOuterWidthEnd and the
		// free-space formula read it back.
		marginArea.setLeftInset(getContextLengthFactory().ofPixels(computeMarginBoxWidth()));
	}

	/**
	 * Limits the crop, trim and bleed areas to the given media size.
	 */
	private void layoutCropBoxes(boolean hasCropSize, boolean hasPageSize, boolean hasBleedSize)
	{
		// The page area is widened by the bubble width, and this widened width is the limit used
		// for crop, trim and bleed below.
		float width = (pageArea.getWidth() + computeMarginBoxWidth());
		pageArea.setRootRightInset(getContextLengthFactory().ofPixels(width));
		marginArea.setLeftInset(getContextLengthFactory().ofPixels(computeMarginBoxWidth()));
		float cropWidth;
		float cropHeight;
		// A declared crop size is clamped to the page width and height; without one the crop area
		// equals the page area.
		if (hasCropSize)
		{
			cropWidth = cropArea.getWidth();
			if (cropWidth > width)
			{
				cropArea.setRootRightInset(getContextLengthFactory().ofPixels(width));
				cropWidth = cropArea.getWidth();
			}

			cropHeight = cropArea.getHeight();
			if (cropHeight > pageArea.getHeight())
			{
				cropArea.setRootTopInset(getContextLengthFactory().ofPixels(pageArea.getHeight()));
				cropHeight = cropArea.getHeight();
			}
		}
		else
		{
			// set crop area equal page area
			cropArea.setRootRightInset(getContextLengthFactory().ofPixels(width));
			cropArea.setRootTopInset(getContextLengthFactory().ofPixels(pageArea.getHeight()));
			cropWidth = cropArea.getWidth();
			cropHeight = cropArea.getHeight();
		}

		// Size Trim Area relative to Page or Crop Area
		if (hasPageSize)
		{
			// A trim area wider than the page is clamped, and the bleed and margin horizontal
			// insets are zeroed, which also drops the bubble inset.
			if (trimArea.getWidth() > width)
			{
				trimArea.setRootRightInset(getContextLengthFactory().ofPixels(width));
				bleedArea.setChildRightInset(LengthValue.zeroValue);
				bleedArea.setLeftInset(LengthValue.zeroValue);
				marginArea.setChildRightInset(LengthValue.zeroValue);
				marginArea.setLeftInset(LengthValue.zeroValue);
			}

			float height= pageArea.getHeight();
			if (trimArea.getHeight() > height)
			{
				trimArea.setRootTopInset(getContextLengthFactory().ofPixels(height));
				bleedArea.setChildTopInset(LengthValue.zeroValue);
				bleedArea.setBottomInset(LengthValue.zeroValue);
			}
			
			// Size Bleed Area relative to Page Area
			if (hasBleedSize)
			{
				float bleedRight = bleedArea.getRightInset();
				float bleedLeft = bleedArea.getLeftInset();
				float bleedWidth = bleedRight + bleedLeft + trimArea.getWidth() + computeMarginBoxWidth();
				// When bleed, trim and bubble exceed the page width, the excess is taken equally
				// from both sides, and a side pushed below 0 hands its deficit to the other.
				// Example: width 600, trim 570, right 2, left 48 gives 620; excess 20, 10 each
				// side, so right -8 and left 38, then left 30 and right 0, totalling 600.
				if (bleedWidth > width)
				{
					float inset = (bleedWidth - width) / 2;
					bleedRight = bleedRight - inset;
					bleedLeft = bleedLeft - inset;
					if (bleedRight < 0)
					{
						bleedLeft = bleedLeft + bleedRight;
						bleedRight = 0;
					}
					if (bleedLeft < 0)
					{
						// If the other side cannot absorb the deficit either, both bleed insets
						// become 0.
						if (bleedRight >= -bleedLeft)
						{
							bleedRight = bleedRight + bleedLeft;
							bleedLeft = 0;
						}
						else
						{
							bleedRight = 0;
							bleedLeft = 0;
						}
					}
					bleedArea.setChildRightInset(getContextLengthFactory().ofPixels(bleedRight));
					bleedArea.setLeftInset(getContextLengthFactory().ofPixels(bleedLeft));
				}
				else
				{
					bleedArea.setLeftInset(getContextLengthFactory().ofPixels(bleedLeft));
				}

				float bleedTop = bleedArea.getTopInset();
				float bleedBottom = bleedArea.getBottomInset();
				float bleedHeight = bleedTop + bleedBottom + trimArea.getHeight();
				// The vertical bleed is fitted to the page height with the same equal split and
				// deficit transfer, using top and bottom insets.
				if (bleedHeight > height)
				{
					float inset = (bleedHeight - height) / 2;
					bleedTop     = bleedTop    - inset;
					bleedBottom = bleedBottom - inset;
					if (bleedTop < 0)
					{
						bleedBottom = bleedBottom + bleedTop;
						bleedTop = 0;
					}
					if (bleedBottom < 0)
					{
						if (bleedTop >= -bleedBottom)
						{
							bleedTop = bleedTop + bleedBottom;
							bleedBottom = 0;
						}
						else
						{
							bleedTop = 0;
							bleedBottom = 0;
						}
					}
					bleedArea.setChildTopInset(getContextLengthFactory().ofPixels(bleedTop));
					bleedArea.setBottomInset(getContextLengthFactory().ofPixels(bleedBottom));
				}
			}
			else
			{
				// Without a bleed size all four bleed insets are zeroed so no bleed area extends
				// past the trim area.
				bleedArea.setChildRightInset(LengthValue.zeroValue);
				bleedArea.setLeftInset(LengthValue.zeroValue);
				bleedArea.setChildTopInset(LengthValue.zeroValue);
				bleedArea.setBottomInset(LengthValue.zeroValue);
			}
		}
		else
		{
			// Without a page size the trim area takes the crop area's size and the bleed is
			// zeroed.
			trimArea.setRootRightInset(getContextLengthFactory().ofPixels(cropWidth));
			trimArea.setRootTopInset(getContextLengthFactory().ofPixels(cropHeight));
			bleedArea.setChildRightInset(LengthValue.zeroValue);
			bleedArea.setLeftInset(LengthValue.zeroValue);
			bleedArea.setChildTopInset(LengthValue.zeroValue);
			bleedArea.setBottomInset(LengthValue.zeroValue);
		}
	}

	/**
	 * Updates page size based on margin area and inset values.
	 */
	private void sizePageArea(boolean hasCustomCrop, boolean hasCustomBleed)
	{
		// The page area is built outward from the margin area plus any bleed insets, and grows to
		// a larger crop area on each axis. Example: margin 600 by 800 with 10 of bleed on each
		// side gives 620 by 820; a crop of 650 by 820 makes the page 650 by 820.
		float pageWidth = marginArea.getWidth();
		float pageHeight = marginArea.getHeight();
		if (hasCustomBleed)
		{
			pageWidth = bleedArea.getRightInset() + bleedArea.getLeftInset() + pageWidth;
			pageHeight = bleedArea.getTopInset() + bleedArea.getBottomInset() + pageHeight;
		}
		if (hasCustomCrop)
		{
			float cropWidth = cropArea.getWidth();
			if (cropWidth > pageWidth)
			{
				pageArea.setRootRightInset(getContextLengthFactory().ofPixels(cropWidth));
			}
			else
			{
				pageArea.setRootRightInset(getContextLengthFactory().ofPixels(pageWidth));
			}
			float cropHeight = cropArea.getHeight();
			if (cropHeight > pageHeight)
			{
				pageArea.setRootTopInset(getContextLengthFactory().ofPixels(cropHeight));
			}
			else
			{
				pageArea.setRootTopInset(getContextLengthFactory().ofPixels(pageHeight));
			}
		}
		else
		{
			// Without a crop size the crop area is set equal to the page area.
			pageArea.setRootRightInset(getContextLengthFactory().ofPixels(pageWidth));
			pageArea.setRootTopInset(getContextLengthFactory().ofPixels(pageHeight));
			cropArea.setRootRightInset(getContextLengthFactory().ofPixels(pageWidth));
			cropArea.setRootTopInset(getContextLengthFactory().ofPixels(pageHeight));
		}
	}

	// sizes the trim and page areas from the crop area
	private void sizeTrimFromCrop(boolean hasCustomBleed)
	{
		// The trim area copies the crop size; the page area adds bleed insets and the bubble width
		// to it only when a bleed size is given.
		trimArea.setRootRightInset(getContextLengthFactory().ofPixels(cropArea.getWidth()));
		trimArea.setRootTopInset(getContextLengthFactory().ofPixels(cropArea.getHeight()));

		float pageWidth;
		float pageHeight;
		if (hasCustomBleed)
		{
			pageWidth = cropArea.getWidth() + bleedArea.getRightInset() + bleedArea.getLeftInset() + computeMarginBoxWidth();
			pageHeight = cropArea.getHeight() + bleedArea.getTopInset() + bleedArea.getBottomInset();
		}
		else
		{
			pageWidth  = cropArea.getWidth();
			pageHeight = cropArea.getHeight();
		}
		pageArea.setRootRightInset(getContextLengthFactory().ofPixels(pageWidth));
		pageArea.setRootTopInset(getContextLengthFactory().ofPixels(pageHeight));
	}

	/**
	 * Updates the sizes of all areas of this page.
	 */
	public void resetAreas()
	{
		// Each area recomputes its size from its current insets; the rectangle positions are not
		// changed here.
		pageArea.updateSize();
		trimArea.updateSize();
		marginArea.updateSize();
		cropArea.updateSize();
		bleedArea.updateSize();
		artArea.updateSize();
	}

	/**
	 * Returns true if the margin area of this page contains the point <b>(x, y)</b>.
	 */
	@Override
	public boolean containsPoint(float x, float y) { return (GraphicsUtil.containsPoint(marginArea.getRect(), x, y)); }

	/**
	 * Page area width minus this box's outer width.
	 */
	public float getContentWidth() { return (pageArea.getWidth() - getOuterWidth()); }

	/**
	 * The width-axis methods of a page measure along the page area's height: this one is page
	 * height minus the outer height, and getMaxWidth2 and getMinWidth2 use heights too.
	 */
	@Override
	public float getWidth() { return (pageArea.getHeight() - getOuterHeight2()); }

	@Override
	public float getMaxWidth2() { return (pageArea.getHeight() - getFullOuterHeight()); }

	/**
	 * The space that footnotes and page floats take at the end of the page, as a region's maximum
	 * width leaves it out. The page's own margins, borders and paddings are not in it: the layout
	 * starts the page's content at the page's outer height (LayoutEngine.getBoxSize), so the
	 * offsets measured against the maximum already hold them.
	 */
	private float getFullOuterHeight()
	{
		return (getFootnoteAndFloatSpace());
	}

	@Override
	public float getMinWidth2()
	{
		// A following page that is not yet laid out gives its own extent; otherwise the extent is
		// predicted from the style of the next page number.
		PageBox nextPage = getNextContainer();
		if (nextPage != null && !nextPage.isLayoutDone())
		{
			return (nextPage.getWidth());
		}
		float result;
		CascadedStyle style = getLayoutContext().getModel().computePageStyle(getPageNumber() + 1, getState(), false, false);
		ComputedValue size = style.getValue(CssProperty.SIZE);
		LengthFactory counters = getLayoutContext().getContextLengthFactory();
		LengthValue paddingTop = counters.resolveDeclared(style, CssProperty.PADDING_TOP);
		LengthValue paddingBottom = counters.resolveDeclared(style, CssProperty.PADDING_BOTTOM);
		LengthValue borderTop = counters.resolveDeclared(style, CssProperty.BORDER_TOP_WIDTH);
		LengthValue borderBottom = counters.resolveDeclared(style, CssProperty.BORDER_BOTTOM_WIDTH);
		LengthValue marginTop = counters.resolveDeclared(style, CssProperty.MARGIN_TOP);
		LengthValue marginBottom = counters.resolveDeclared(style, CssProperty.MARGIN_BOTTOM);
		// A list SIZE value gives its second item as the height; otherwise the default page height
		// is used. Padding, border and margin on the top and bottom are resolved against that
		// height and subtracted.
		if (size.isValueList())
		{
			result = counters.resolveValue(size.getItemAt(1)).value;
		}
		else
		{
			result = getPageSize().height;
		}
		return (result - paddingTop.resolve(result) - paddingBottom.resolve(result) - borderTop.resolve(result) - borderBottom.resolve(result) - marginTop.resolve(result) - marginBottom.resolve(result));
	}

	public LayoutBox getLastPageInChain()
	{
		// Walks back from this page over pages without content and returns the first content box
		// of the nearest page that has one, or null when none before or including this page has
		// content.
		LayoutBox node = null;
		PageBox page = this;
		while (page != null)
		{
			node = page.getFirstChildBox();
			if (node == null)
			{
				page = (PageBox) page.getPrevSibling();
			}
			else
			{
				page = null;
			}
		}
		return (node);
	}

	/**
	 * Updates the page name from the first content box, or from the previous page if this
	 * page is empty, and recomputes the name counts when the name changed.
	 */
	public void updatePageName()
	{
		if (isLayoutDone())
		{
			// A page that is already laid out keeps its name, and its name counts are left
			// unchanged.
			return;
		}

		// A page with content takes its name from resolvePageName; an empty page inherits the
		// previous page's name, and the first page stays auto.
		String name = autoName;
		LayoutBox childBox = getFirstChildBox();
		if (childBox != null)
		{
			name = resolvePageName(childBox, new NameResult()).name;
		}
		else
		{
			PageBox prevPage = getPreviousContainer();
			if (prevPage != null)
			{
				name = prevPage.getPageName2();
			}
		}

		// Counts are recomputed only when the stored name actually changes.
		if (getState().setPageName(name))
		{
			getState().resolveNameCounts();
		}
	}

	/**
	 * Finds the page name of <b>node</b>, taking the name of the first page break candidate
	 * child whose name is not auto.
	 */
	private NameResult resolvePageName(LayoutBox node, NameResult result)
	{
		// A node without a name resolves to auto. Otherwise a page break candidate child with a
		// non-auto resolved name wins; failing that, the node's own name is used.
		String name = node.getPageName();
		if (name == null)
		{
			result.name = autoName;
		}
		else
		{
			boolean doInherit = true;
			for (LayoutBox child = node.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.isPageBreakCandidate())
				{
					resolvePageName(child, result);
					if (!result.name.equals(autoName))
					{
						return (result); // the child's name is used
					}
					// Scanning stops, and the result is marked not inherited, at the first
					// candidate child that is not both inherited and an empty block.
					if (!result.inherited || !BreakSpacing.isEmptyBlock(child))
					{
						doInherit = false;
						break;
					}
					// A forced break after an empty child, or before its next visible sibling,
					// ends the scan with inheritance still possible.
					if (child.getNextVisibleSibling() != null && (isBreakValue(child.getResolvedBreakAfter()) || isBreakValue(child.getNextVisibleSibling().getResolvedBreakBefore())))
					{
						break;
					}
				}
				else if (result.inherited && !BreakSpacing.isAdjoiningEmpty(child))
				{
					doInherit = false;
				}
			}
			// The shared result object carries the child's inherited flag back to the caller's
			// loop, so it must be written last.
			result.name = name;
			result.inherited = doInherit;
		}
		return (result);
	}

	/**
	 * Returns true if <b>breakValue</b> is a forced break value.
	 */
	private boolean isBreakValue(CssKeyword breakValue)
	{
		// Any keyword not listed, such as AUTO or AVOID, is not a forced break.
		switch (breakValue)
		{
			case ALWAYS:
			case PAGE:
			case LEFT:
			case RIGHT:
			case REGION:
			case COLUMN:
				return (true);
		}
		return (false);
	}

	@Override
	public String toString()
	{
		// Example output: PageBox (cover) [-ro-last] [id: 7]; the name part is left out for auto
		// pages.
		StringBuilder buf = new StringBuilder();
		buf.append("PageBox ");
		String name = getState().getName();
		if (name != null && !name.equals(autoName))
		{
			buf.append("(");
			buf.append(name);
			buf.append(") ");
		}
		if (isLastPage())
		{
			buf.append("[");
			buf.append("-ro-last");
			buf.append("] ");
		}
		buf.append("[id: ");
		buf.append(getBoxId());
		buf.append("]");
		return (buf.toString());
	}

	/**
	 * The height-axis outer sizes add the trim area's vertical offset, matching getWidth, which
	 * uses the page height.
	 */
	@Override
	public float getOuterHeightStart()
	{
		// Both height-axis ends add the trim area's y offset, so content starts below the centred
		// trim area.
		return (super.getOuterHeightStart() + trimArea.getOffsetY());
	}

	public float getBaseOuterHeightStart()
	{
		// The inherited start offset without the trim area's y offset.
		return (super.getOuterHeightStart());
	}

	@Override
	public float getOuterHeightEnd()
	{
		return (super.getOuterHeightEnd() + trimArea.getOffsetY());
	}

	public float getBaseOuterWidthStart()
	{
		// The inherited start offset without the trim offset or side-note space.
		return (super.getOuterWidthStart());
	}

	/**
	 * The horizontal distance from the page area to the content origin, without the side-note
	 * space (callers subtract that on their own).
	 */
	public float getLeftOrigin()
	{
		return (getBaseOuterWidthStart() + trimArea.getOffsetX());
	}

	/**
	 * The vertical distance from the page area to the content origin.
	 */
	public float getTopOrigin()
	{
		// Includes the trim area's y offset, because it goes through the overridden
		// getOuterHeightStart.
		return (getOuterHeightStart());
	}

	/**
	 * The width-axis outer sizes add the trim area's horizontal offset and the side-note space.
	 * The end side also adds the bubble-area inset.
	 */
	@Override
	public float getOuterWidthStart()
	{
		// The start side adds the left side-note space, which is 0 unless a detached left area
		// exists.
		return (super.getOuterWidthStart() + trimArea.getOffsetX() + getSideNoteSpace(true));
	}

	@Override
	public float getOuterWidthEnd()
	{
		return (super.getOuterWidthEnd() + trimArea.getOffsetX() + marginArea.getLeftInset() + getSideNoteSpace(false));
	}

	///////////////////////////  Page State Definitions  ///////////////////////////

	public static class PageBoxState implements Parameterized
	{
		/**
		 * The page this state belongs to; its content boxes and previous page supply the name and
		 * the counts.
		 */
		private final PageBox page;
		/**
		 * Starts as autoName and is changed only through setPageName.
		 */
		private String pageName = PageBox.autoName;
		/**
		 * Name recorded in applyStyles; null until the first style pass.
		 */
		public String pageNameTarget = null;
		/**
		 * Set through PageBox.setLastPage; drives the -ro-last marker and isRepeatable.
		 */
		public boolean lastPage = false;
		/**
		 * Insertion-ordered name-to-count map, or null when nothing is counted; a count tells how
		 * many consecutive pages, ending with this one, carry that name.
		 */
		private Map<String, Integer> pageNameCounts = null;

		public PageBoxState(PageBox page) { this.page = page; }

		@Override
		public Map<String, Integer> getParameters() { return (pageNameCounts); }

		/**
		 * Recomputes the name counts from the page names of the content boxes, or from the
		 * counts of the previous page if this page has no content.
		 */
		private void resolveNameCounts()
		{
			// Laid-out pages keep their counts; the counts are rebuilt from scratch otherwise.
			if (page == null || page.isLayoutDone())
			{
				return;
			}

			pageNameCounts = null;
			if (pageName == PageBox.autoName)
			{
				return;
			}
			Set<String> scannedNames = null;
			LayoutBox fragment = page.getFirstChildBox();
			// An empty page continues every run of the previous page by one. Example: previous
			// {"a": 2} gives {"a": 3}; a previous page without counts gives an empty map rather
			// than null.
			if (fragment == null)
			{
				// when no fragment is present, use the counts of the previous page
				PageBox nbox = page.getPreviousContainer();
				if (nbox != null)
				{
					pageNameCounts = new LinkedHashMap<String, Integer>();
					Map<String, Integer> previousNames = nbox.getState().getParameters();
					if (previousNames != null)
					{
						for (Map.Entry<String, Integer> entry : previousNames.entrySet())
						{
							pageNameCounts.put(entry.getKey(), Integer.valueOf(entry.getValue() + 1));
						}
					}
				}
			}
			else
			{
				// Walks down the chain of first page break candidate children, stopping at margin
				// boxes and pages; each distinct non-auto name is counted once, at its first
				// occurrence.
				while (fragment != null && !fragment.isPageMargin() && !fragment.isPage2())
				{
					// update name count
					String nodeName = fragment.getPageName();
					if (nodeName != null && !nodeName.equals(CssKeyword.AUTO.toString()) && (scannedNames == null || !scannedNames.contains(nodeName)))
					{
						if (scannedNames == null)
						{
							scannedNames = new HashSet<String>();
						}
						scannedNames.add(nodeName);

						// The count is 1 plus the page distance to the page that owns the name.
						// Example: owner page 3 and this page 5 give 3.
						int pageCount = 1;
						PageBox nbox = findNameOwner(fragment, page);
						if (nbox != null && nbox != page)
						{
							pageCount += (page.getPageNumber() - nbox.getPageNumber());
						}
						if (pageNameCounts == null)
						{
							pageNameCounts = new LinkedHashMap<String, Integer>();
						}
						pageNameCounts.put(nodeName, pageCount);
					}
					fragment = fragment.findFirstChild(child -> child.isPageBreakCandidate());
				}
			}
		}

		/**
		 * Updates each name count other than 1 from the count of the previous page.
		 */
		private void adjustNameCounts()
		{
			if (pageNameCounts == null)
			{
				return;
			}

			PageBox nbox = page.getPreviousContainer();
			// Storing a new value under an existing key does not structurally change the map, so
			// updating during iteration does not throw.
			for (Map.Entry<String, Integer> entry : pageNameCounts.entrySet())
			{
				// A count of 1 starts a new run and is kept as is.
				if (entry.getValue() == 1)
				{
					continue;
				}
				int lastCount = 1;
				if (nbox != null)
				{
					int nboxCount = nbox.getState().getNameCount(entry.getKey());
					if (nboxCount > 0)
					{
						lastCount = nboxCount + 1;
					}
				}
				pageNameCounts.put(entry.getKey(), lastCount);
			}
		}

		/**
		 * Returns true if the stored name counts match the counts derived from the
		 * previous page.
		 */
		public boolean isNameCountsMatching()
		{
			if (pageNameCounts != null)
			{
				PageBox nbox = page.getPreviousContainer();
				// Without a previous page every entry above 1 is expected to be 1, so it fails the
				// match.
				PageBoxState nboxState = nbox != null ? nbox.getState() : null;
				for (Map.Entry<String, Integer> entry : pageNameCounts.entrySet())
				{
					// Entries equal to 1 mark the start of a run and always match. Every other
					// entry must equal the previous page's count plus one, or 1 when the previous
					// page does not count the name. Example: previous {"a": 2} expects "a" to be
					// 3 here.
					if (entry.getValue() == 1)
					{
						continue;
					}
					int lastCount = 1;
					if (nboxState != null)
					{
						int nboxCount = nboxState.getNameCount(entry.getKey());
						if (nboxCount > 0)
						{
							lastCount = nboxCount + 1;
						}
					}
					if (entry.getValue() != lastCount)
					{
						return (false);
					}
				}
			}
			return (true);
		}

		/**
		 * Returns the count of the given name, or 0 if it is not counted.
		 */
		private int getNameCount(String name)
		{
			if (pageNameCounts != null)
			{
				Integer value = pageNameCounts.get(name);
				if (value != null)
				{
					return (value);
				}
			}
			return (0);
		}

		private PageBox findNameOwner(LayoutBox node, PageBox startPage)
		{
			// Finds the page where the run of the node's name begins; null means the run starts on
			// startPage.
			String nodeName = node.getPageName();
			if (nodeName == null || nodeName.equals(CssKeyword.AUTO.toString()))
			{
				return (null);
			}

			PageBox prevPage = startPage.getPreviousContainer();
			// The name is local when the previous page has the same name, so the run may have
			// started earlier even for a first fragment.
			boolean isLocalName = (prevPage != null && nodeName.equals(prevPage.getPageName2()));

			// A first fragment whose name differs from the previous page's starts its own run
			// here.
			if (!node.hasPrevTwin() && !isLocalName)
			{
				return (null);
			}
			LayoutBox head = node.getTwinHead();
			PageBox headPage = head.getPageArea();
			// If the head of the fragment chain is on this page and the name is not local, the run
			// starts here.
			if (startPage == headPage && !isLocalName)
			{
				return (null);
			}
			if (head.isFootnoteArea())
			{
				return (headPage);
			}
			// Footnote heads and heads on the first page are taken as the owner without further
			// search.
			if (headPage.isFirstSibling())
			{
				return (headPage);
			}
			// For a local name whose head is on this page, the search moves to the previous page.
			if (isLocalName && (startPage == headPage))
			{
				headPage = prevPage;
			}

			// Walks down the first children of the head page's content; reaching the node confirms
			// the head page, and an ancestor with the same name hands the search to that
			// ancestor's own owner, when it has one.
			LayoutBox parent = headPage.getFirstChildBox();
			while (parent != null)
			{
				if (node == parent)
				{
					return (headPage);
				}
				if (nodeName.equals(parent.getPageName()))
				{
					PageBox pageOwner = findNameOwner(parent, headPage);
					if (pageOwner != null)
					{
						headPage = pageOwner;
					}
					break;
				}
				parent = parent.getFirstChild();
			}
			return (headPage);
		}

		public boolean isLast() { return (lastPage); }

		/** The :-ro-last page selector matches the last page. */
		@Override
		public boolean isRepeatable() { return isLast(); }

		@Override
		public String getName() { return (pageName); }

		private boolean setPageName(String pageName)
		{
			// Returns true only on a real change, which is what triggers resolveNameCounts in
			// updatePageName.
			if (!pageName.equals(this.pageName))
			{
				this.pageName = pageName;
				return (true);
			}
			return (false);
		}
	}

	private static class NameResult
	{
		/**
		 * Result carried through resolvePageName's recursion; inherited stays true while only
		 * empty content has been seen.
		 */
		public String name = PageBox.autoName;
		public boolean inherited = true;
	}

	@Override
	public PageBox getNextContainer()
	{
		// Pages are siblings of one another; the cast treats every sibling as a page, and the
		// result is null at the end of the chain.
		return ((PageBox)getNextSibling());
	}

	@Override
	public PageBox getPreviousContainer()
	{
		return ((PageBox)getPrevSibling());
	}

	public int getPageIndex() { return (pageIndex); }

	public void updatePageIndex()
	{
		// Stores the count returned by countDescendantsInclusive.
		pageIndex = countDescendantsInclusive();
	}

	public void paintMarks(Graphics2D g)
	{
		// Nothing is drawn when the page has no marks.
		if (pageFloats != null)
		{
			pageFloats.drawMarks(g);
		}
	}

	public void paintPageBreaks(Graphics2D g)
	{
		ViewRoot vc = getLayoutContext();
		// Break indicators are drawn only when the view root has debugging enabled.
		if (vc != null && vc.isDebugEnabled())
		{
			vc.getBreakIndicatorPainter().paint(g, this);
		}
	}

	/**
	 * Position the areas of the current page.
	 */
	public void positionAreas()
	{
		// Parents are positioned before children, so trim comes before margin and margin before
		// bleed; changing this order would place children at stale parent origins.
		positionArea(pageArea);
		positionArea(trimArea);
		positionArea(marginArea);
		positionArea(cropArea);
		positionArea(bleedArea);
		positionArea(artArea);
	}

	private void positionArea(AreaBox area)
	{
		AreaBox parent = area.getParent();
		if (parent == null)
		{
			// A root area starts at this box's position; a child area starts at its parent's
			// rectangle origin.
			area.setPosition(getPositionX(), getPositionY());
		}
		else
		{
			Rectangle2D.Float rect = parent.getRect();
			area.setPosition(rect.x, rect.y);
		}
	}

	public final boolean isPlainPage()
	{
		// True only when the page has no visible content, page float content or footnote layout,
		// is not isolated, is not a valid blank page and is not the last page.
		return (!hasVisibleContent() && !hasPageFloatContent() && !hasFootnoteLayout() && !isIsolated() && !isValidBlankPage() && !isLastPage());
	}

	///////////////////////////  Page Content Model  ///////////////////////////

	/**
	 * Marks this page as a valid blank page.
	 */
	public void markBlankPage()
	{
		setFlag(BoxFlag.VALID_BLANK_PAGE);
	}

	private boolean isValidBlankPage()
	{
		// The flag is ignored for the final page in the chain, so a trailing page never counts as
		// a valid blank page.
		if (getNextContainer() == null)
		{
			return (false);
		}
		return (hasFlag(BoxFlag.VALID_BLANK_PAGE));
	}

	public PageBoxState getState() { return (state); }
}
