/*
 * Turns a node's computed CSS style into cached box properties, then into pixel geometry, painting
 * and caret boundaries for one box of the view tree. updateBoxStyle and refreshCachedTypes read
 * the style into the margin, border and padding edges, the width and height lengths, and the
 * border, outline and background fields. computeUsedValues resolves these against the rectangle
 * from getBoxRectangle, layoutBox hands the content width to the Formatter, and afterLayout sizes
 * boxRectangle. computeAbsolutePosition later places the box from its container's box rectangle,
 * which fills borderBounds, the Border and the repaint rectangle that paint reads. changeFormatter
 * swaps the formatter when the style needs another class and drops the per-formatter data through
 * resetCachedState, while the caret methods map boxes to DOM boundary points and walk neighbouring
 * boxes.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.ROCSSProperties;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.Log;
import com.dallator.util.StringToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.awt.Painter;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.image.Image;
import com.dallator.xml.core.util.CursorMatcher;
import com.dallator.xml.core.util.ImageWrapper;
import com.dallator.xml.core.util.TagCreator;
import com.dallator.xml.core.view.css.border.Background;
import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Radii;
import com.dallator.xml.core.view.css.border.Styles;
import com.dallator.xml.core.view.css.boxData.BoxData;
import com.dallator.xml.core.view.css.boxData.GeneratedTextData;
import com.dallator.xml.core.view.css.boxData.InlineData;
import com.dallator.xml.core.view.css.boxData.MultiColumnData;
import com.dallator.xml.core.view.css.boxData.ReplacedElementData;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.boxData.TextData;
import com.dallator.xml.core.view.css.boxData.ViewRootData;
import com.dallator.xml.core.view.css.table.TableMatrix;
import com.dallator.xml.formatters.InnerXHTMLFormatter;
import com.dallator.xml.formatters.InnerXHTMLURLFormatter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * BoxView specific functionality not in {@link BoxViewNode}
 */
public abstract class BoxView extends BoxViewNode implements ROCSSProperties {

	/**
	 * Constant true, so in paintTableRowAndBlockSelection the trailing-background branch depends
	 * only on its other conditions: a block with an inline formatter, no next twin, and a paint
	 * rectangle inside the clip.
	 */
	public static final boolean VISUALISE_PARAGRAPH_SELECTED = true;

	/**
	 * Constant true, so every table row box with a selection colour from the style range manager
	 * paints its row background in that colour.
	 */
	public static final boolean VISUALISE_TABLE_ROW_SELECTED = true;

	/**
	 * Values for captionType: STYLE_NONE marks an ordinary box, STYLE_FIRST an anonymous caption
	 * container, and STYLE_SECOND the captioned content inside such a container, as
	 * computeCaptionType assigns them.
	 */
	static final short STYLE_NONE = 0;

	static final short STYLE_FIRST = 1;

	static final short STYLE_SECOND = 2;

	static final short STYLE_THIRD = 3;

	/**
	 * Powers of two, so these layout constants can be combined as bit flags without overlapping.
	 */
	static final short LAYOUT_FIRST = 1;

	static final short LAYOUT_SECOND = 2;

	static final short LAYOUT_FOURTH = 4;

	static final short LAYOUT_EIGHTH = 8;

	/**
	 * Equals 256, the same value textDecorationFlags starts with to mark it as not yet computed.
	 */
	static final short LAYOUT_FLAG = 1 << 8;

	/**
	 * Used for {@link Formatter#computeMinMaxWidth}
	 */
	public static final int WIDTH_POS_WRAPPED_MIN = 0;
	/**
	 * Used for {@link Formatter#computeMinMaxWidth}
	 */
	public static final int WIDTH_POS_MIN = 1;
	/**
	 * Used for {@link Formatter#computeMinMaxWidth}
	 */
	public static final int WIDTH_POS_MAX = 2;
	/**
	 * Used for {@link Formatter#computeMinMaxWidth}
	 */
	public static final int WIDTH_POS_MAX_VALUE = 3;
	/**
	 * Used for {@link BoxView#computeMinMaxWidthInternal}
	 */
	public static final int WIDTH_TYPE_WRAPPED_MIN = 1;
	/**
	 * Used for {@link BoxView#computeMinMaxWidthInternal}
	 */
	public static final int WIDTH_TYPE_MIN = 2;
	/**
	 * Used for {@link BoxView#computeMinMaxWidthInternal}
	 */
	public static final int WIDTH_TYPE_MAX = 4;

	/**
	 * Scope passed to the style range manager when the trailing colour after the last inline child
	 * of a block is painted.
	 */
	private static final short[] TRAILING_SCOPE = { 4 };

	/**
	 * Scope that isVisuallyStyled passes to the style range manager to learn whether any
	 * background colour applies to this box.
	 */
	private static final short[] BACKGROUND_SCOPE = { 3, 4, 5 };

	/**
	 * Scope behind styleRangeSelectedBackgroundColor, which is used for table rows, table cells
	 * and boxes with an inline formatter.
	 */
	private static final short[] SELECTION_SCOPE = { 1, 2 };

	static final short[] CONTENT_SCOPE = { 1, 2, 5 };

	/**
	 * Pseudo element this view renders, or null for the node itself; it is passed with the node to
	 * getStyleFor, and isAnonymousReplacedElement requires it to be null.
	 */
	PseudoClassCombination pseudoElement;

	// formatter
	Formatter formatter;

	// box data
	private BoxData formatterData;

	// inline data
	private InlineData inlineData;

	// multi column data
	private MultiColumnData multiColumnData;

	// replaced element data
	private ReplacedElementData replacedElementData;

	// table data
	private TableData tableData;

	// text data
	private TextData textData;
	
	/**
	 * Created on first access by getGeneratedTextData, like the other data holders, and cleared by
	 * resetCachedState.
	 */
	private GeneratedTextData generatedTextData;

	// view root data
	private ViewRootData viewRootData;

	/**
	 * Border widths per side in pixels, loaded by updateBoxStyle and overwritten side by side by
	 * the setUsedBorder*Style methods.
	 */
	Edge borderEdge = new Edge((short) 0);

	/**
	 * Length - based border width
	 */
	private LengthProperty borderLength;

	/**
	 * Stores the border styles for each side
	 */
	private Styles borderStyles = new Styles();

	/**
	 * Stores the colors of the four sides
	 */
	private Colors borderColors = new Colors();

	/**
	 * Stores the border radii
	 */
	private Radii borderRadii = new Radii();

	/**
	 * The computed border used for rendering
	 */
	private Border border;

	// border-box
	Rectangle borderBounds = new Rectangle();

	/**
	 * A PaddingEdge rather than a plain Edge, so a start padding can replace a physical padding
	 * that is still at its default value; see the inner class at the end.
	 */
	Edge paddingEdge = new PaddingEdge((short) 5);

	/**
	 * Margins per side; auto sides are turned into pixels by computeWidth, computeHeight and the
	 * absolute positioning methods.
	 */
	Edge marginEdge = new Edge((short) 4);

	// content-box
	LengthProperty widthProperty = new LengthProperty();

	/**
	 * Null means no lower width bound: it is cleared when min-width matches numerical string value
	 * 1 or resolves to exactly 0 pixels.
	 */
	private LengthProperty minWidth;

	/**
	 * Null means no upper width bound: it is cleared when max-width matches numerical string value
	 * 1 or is not a length or percentage, and computeReplacedSize then uses Integer.MAX_VALUE.
	 */
	private LengthProperty maxWidth;

	/**
	 * Forced to auto for non-replaced inline boxes; otherwise loaded by updateHeightProperties,
	 * which falls back to auto when isUnresolvedLength rejects the value.
	 */
	LengthProperty heightProperty = new LengthProperty();

	/**
	 * Null means no lower height bound; cleared when isUnresolvedLength rejects the value or it is
	 * exactly 0 pixels.
	 */
	LengthProperty minHeight;

	/**
	 * Null means no upper height bound; cleared when isUnresolvedLength rejects the value.
	 */
	LengthProperty maxHeight;

	/**
	 * 161 is the default and also the value restored when there is no background image;
	 * computeBackgroundImagePosition only positions the image for 161, while 162 makes
	 * paintBackgroundLayers use the page viewport rectangle.
	 */
	private short backgroundAttachment = 161;

	/**
	 * Colour found for background-color by findColorProperty; getUsedBackgroundColor may put a
	 * selection colour in its place when painting.
	 */
	private Color backgroundColor;

	/**
	 * Non-null only while a background image has loaded; updateBoxStyle reads the other background
	 * fields only when it is set.
	 */
	private ImageWrapper backgroundImageWrapper;

	/**
	 * Background position per axis, present only when background-position has exactly two items;
	 * computeBackgroundPosition resolves it against the free space left by the image.
	 */
	private LengthProperty backgroundPosX;

	private LengthProperty backgroundPosY;

	/**
	 * Background size per axis; both are null when both axes are auto, otherwise both exist, and
	 * an auto axis follows the image aspect ratio in computeBackgroundPosition.
	 */
	private LengthProperty backgroundSizeX;

	private LengthProperty backgroundSizeY;

	/**
	 * 163 is the default and the reset value; paintBackgroundImage passes true as its first repeat
	 * flag for 163 or 164 and as its second for 163 or 165.
	 */
	private short backgroundRepeat = 163;

	/**
	 * Numerical string value of outline-style; for 1 no outline is painted and both outlineWidth
	 * and outlineColor are cleared.
	 */
	private short outlineStyle = 1;

	private Color outlineColor;

	/**
	 * Non-null exactly when an outline will be painted, that is when the style is not 1 and a
	 * colour was found; computePaintRectangle and paintBoxDecorations test it.
	 */
	private LengthProperty outlineWidth;

	/**
	 * Never null, since updateBoxStyle falls back to the default cursor when the CSS value matches
	 * no cursor.
	 */
	private Cursor cursor = CursorMatcher.DEFAULT_CURSOR;

	/**
	 * Cached display value, refreshed by refreshCachedTypes and updateBoxStyle; 203 is used
	 * whenever the property yields 0.
	 */
	private short displayValue = 203;

	/**
	 * Cached position value: 299 counts as relative, 300 and 162 as absolute, 162 alone as fixed,
	 * and 298 is the fallback when the property yields 0.
	 */
	private short positionValue = 298;

	/**
	 * Formatter class for replaced content, or null when this box is not replaced; see
	 * computeReplacedClass.
	 */
	private Class replacedElementClass;

	/**
	 * Content value for generated content; it must be set through setCssContent before
	 * computeReplacedClass runs, because that method reads it.
	 */
	private CSSValueImpl cssContent;

	/**
	 * "auto" unless the view root uses paged media and the page value has primitive type 21.
	 */
	private String pageName;

	/**
	 * 202 makes isLeftToRightDirection false; every other value, including 0 before the style is
	 * read, counts as left to right.
	 */
	private short directionValue;

	/**
	 * 293 and 295 make isVisible false; every other value, including the initial 0, counts as
	 * visible.
	 */
	private short visibilityValue;

	/**
	 * Summarizes the text decorations of this box view and its ancestors. A value of 256 marks it as not yet computed.
	 */
	private short textDecorationFlags = 1 << 8;

	/**
	 * Offsets per side for positioned boxes and null for all others; updateBoxStyle creates or
	 * clears it, so readers check isPositioned or null first.
	 */
	Edge positionOffsets;

	/**
	 * Refreshed only in paged media; otherwise it keeps its initial or last value.
	 */
	short pageBreakInside;

	// margin-box
	final Rectangle boxRectangle = new Rectangle();

	// position relative to the parent
	final Point contentOrigin = new Point();

	/**
	 * Area marked dirty by repaint; computePaintRectangle rebuilds it from the border bounds plus
	 * list marker, outline, bubble and break painter areas.
	 */
	final Rectangle repaintRectangle = new Rectangle();

	/**
	 * One of STYLE_NONE, STYLE_FIRST or STYLE_SECOND as computeCaptionType returns; isAnonymous,
	 * isReplacedElement and determineComputedStyle all depend on it.
	 */
	short captionType = STYLE_NONE;

	/**
	 * Vertical size of margin, border and padding above the content.
	 */
	int surroundTop;

	/**
	 * Horizontal size of margin, border and padding right of the content.
	 */
	int surroundRight;

	/**
	 * Vertical size of margin, border and padding below the content.
	 */
	int surroundBottom;

	/**
	 * Horizontal size of margin, border and padding left of the content.
	 */
	int surroundLeft;

	/**
	 * surroundLeft plus surroundRight, kept in step by computeSurroundingAreas.
	 */
	int surroundWidth;

	/**
	 * surroundTop plus surroundBottom, kept in step by computeSurroundingAreas.
	 */
	int surroundHeight;

	/**
	 * Set when the horizontal offsets of an absolute box came from its static position;
	 * computeUsedValues clears it at the start of each pass.
	 */
	boolean horizontalAutoAdjusted;

	/**
	 * Set when the top offset of an absolute box came from its static position; computeUsedValues
	 * clears it at the start of each pass.
	 */
	boolean verticalAutoAdjusted;

	/**
	 * Stores the width requested by the last layout
	 */
	int lastRequestedWidth = -1;

	/**
	 * Stores the available height of the last layout
	 */
	int lastAvailableHeight;

	// Caches the containing block of this node.
	private BoxViewNode cachedContainingBlock;

	/**
	 * Cleared whenever the origin or the layout changes; computeAbsolutePosition sets it before
	 * placing the box, so the container recursion does not revisit this box.
	 */
	private boolean positionValid;

	/**
	 * Created on demand by getFloatFormatter, only while this box is a block formatting context,
	 * and released in releaseResources.
	 */
	private FloatFormatter floatFormatter;

	/**
	 * Never assigned on the view root, because setGroups ignores that case.
	 */
	private HashSet groups;

	/**
	 * The pseudo element is stored before initializeView is called, so an override of that hook
	 * can read it.
	 */
	public BoxView(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
		super(node, viewRoot);
		this.pseudoElement = pseudoElement;
		initializeView();
	}

	/**
	 * Override to make BoxViewNodes selectable.
	 */
	public final boolean isBoxView() {
		return true;
	}

	/**
	 * Refreshes all types used in {@link #getDisplayValue()}, {@link #getPositionValue()},
	 * {@link #getReplacedElementClass()}, {@link #getPageName()} in one single run.
	 */
	void refreshCachedTypes() {
		// Runs the same four computations that updateBoxStyle performs for non-anonymous boxes,
		// without loading edges, borders or backgrounds.
		displayValue = computeDisplayValue();
		positionValue = computePositionValue();
		replacedElementClass = computeReplacedClass();
		pageName = computePageNameValue();
	}

	final void createFormatter() {
		// Asks the view root's factory for the formatter matching the current style;
		// changeFormatter uses the same factory to detect when the class has to change.
		formatter = viewRoot.getFormatterFactory().create(this);
	}

	public final PseudoClassCombination getPseudoElement() {
		return pseudoElement;
	}

	public final short getDisplayValue() {
		return displayValue;
	}

	public final boolean isTableHeaderGroup() {
		// Compares the cached display value, so the answer is only current after
		// refreshCachedTypes or updateBoxStyle has run.
		return displayValue == 210;
	}

	public final boolean isTableFooterGroup() {
		return displayValue == 211;
	}

	public final boolean isTableCaption() {
		return displayValue == 217;
	}

	private final short computeDisplayValue() {
		// 0 is what getCSSNumericalStringValue returns for a missing value, so the box then falls
		// back to 203.
		short numericalStringValue = getCSSNumericalStringValue("display");
		if (numericalStringValue != 0) {
			return numericalStringValue;
		}
		return 203;
	}

	public final short getPositionValue() {
		return positionValue;
	}

	public final boolean isRelativePositioned() {
		return positionValue == 299;
	}

	public final boolean isAbsolutePositioned() {
		// 162 counts as absolute too, so fixed boxes take every absolute layout path unless a
		// caller tests isFixedPositioned first.
		return positionValue == 300 || positionValue == 162;
	}

	public final boolean isFixedPositioned() {
		return positionValue == 162;
	}

	private final short computePositionValue() {
		// As for display, a result of 0 falls back to the default 298.
		short numericalStringValue = getCSSNumericalStringValue("position");
		if (numericalStringValue != 0) {
			return numericalStringValue;
		}
		return 298;
	}

	public final Class getReplacedElementClass() {
		return replacedElementClass;
	}

	/**
	 * Determines the formatter class of a replaced element from the content value or from the replaced element
	 * property, or null if this is no replaced element.
	 */
	private final Class computeReplacedClass() {

		// Only a single content value qualifies: a value that is not a list, or a list of exactly
		// one item.
		if (cssContent != null && (!cssContent.isValueList() || cssContent.getLength() == 1)) {
			// A URI as content makes a generated image.
			if (cssContent.isURI()) {
				return GeneratedImageFormatter.class;
			}
			// For primitive type 32767 the string is compared case-insensitively, so content
			// "XHTML" selects the inner XHTML formatter and "htmlurl" the URL variant.
			if (cssContent.getPrimitiveType() == 32767) {
				String identName = cssContent.getStringValue();
				if (identName.equalsIgnoreCase("html") || identName.equalsIgnoreCase("xhtml")) {
					return InnerXHTMLFormatter.class;
				}
				if (identName.equalsIgnoreCase("htmlurl") || identName.equalsIgnoreCase("xhtmlurl")) {
					return InnerXHTMLURLFormatter.class;
				}
			}
		}

		// Without a matching content value, the replaced element property of the computed style
		// may name a formatter class.
		String className = ReplacedElementProperty.getClassString(getComputedStyle());
		if (className != null) {
			try {
				// Class.forName loads the named class; any Throwable, such as a missing class or a
				// linkage error, is swallowed.
				Class classFromClassName = Class.forName(className);
				// Only a ReplacedElementFormatter subclass is returned as is.
				if (ReplacedElementFormatter.class.isAssignableFrom(classFromClassName)) {
					return classFromClassName;
				}
			} catch (Throwable throwable) {
				// ignore
			}

			// A named class that cannot be loaded or is no ReplacedElementFormatter still makes
			// this a replaced element, handled by ReplacedElementObjectFormatter.
			return ReplacedElementObjectFormatter.class;
		}

		// Neither content nor property apply, so this box is not replaced.
		return null;
	}

	final void setCssContent(CSSValueImpl cssContent) {
		this.cssContent = cssContent;
	}

	/**
	 * Returns the concrete "content" value for generated content.
	 */
	public final CSSValueImpl getCSSContent() {
		return cssContent;
	}

	public final String getPageName() {
		return pageName;
	}

	private final String computePageNameValue() {
		// Pages are named only in paged media and only for primitive type 21; a missing page value
		// or any other type gives "auto".
		if (viewRoot.isPagedMedia()) {
			CSSValueImpl value = getCSSValue("page");
			if (value != null && value.getPrimitiveType() == 21) {
				return value.getStringValue();
			}
		}
		return "auto";
	}

	// Layout

	Rectangle getLayoutBounds() {
		// Returns the formatter's own content bounds object; getContentRectangle wraps it in a new
		// Rectangle for callers that need a copy.
		return formatter.getContentBounds();
	}

	/**
	 * Method to retrieve the logical page box rectangle, which is important for fixed positioned boxes on the page
	 * media.
	 * 
	 * @return the area of the page inside its margins, or the viewport
	 */
	Rectangle getPageViewportRectangle() {
		// Shrinks the page box rectangle by its margins; e.g. a 600x800 page with margins of 50 on
		// every side gives x+50, y+50 and 500x700.
		if (viewRoot.pagedMedia) {
			PageBox pageBox = getPageBox();
			Edge pageMargin = pageBox.getMarginEdge();
			int left = pageMargin.left.getPixel();
			int right = pageMargin.right.getPixel();
			int top = pageMargin.top.getPixel();
			int bottom = pageMargin.bottom.getPixel();
			return new Rectangle(pageBox.boxRectangle.x + left, pageBox.boxRectangle.y + top,
					pageBox.boxRectangle.width - left - right, pageBox.boxRectangle.height - top - bottom);
		}
		// Outside paged media the viewport is returned unchanged.
		return viewRoot.getViewport();
	}

	Rectangle getBoxRectangle() {
		// Picks the rectangle that percentages and absolute offsets of this box resolve against,
		// testing position value and parent kind in a fixed order.
		short positionValue = getPositionValue();
		// 162 is tested before any parent kind, so a fixed box ignores all of its ancestors.
		if (positionValue == 162) {
			// for fixed we look on viewports and for paged media on page viewport
			return getPageViewportRectangle();

		} else if (getParent().isViewRoot()) {
			// A child of the view root uses the root's own rectangle.
			return getParent().getBoxRectangle();

		} else if (getParent().isPageBox()) {
			// Page margin boxes get a copy of the page box margin rectangle; other children of a
			// page box get its layout bounds.
			if (isPageMarginBox()) {
				return new Rectangle(((BoxView) getParent()).boxRectangle);
			} else {
				return getParent().getLayoutBounds();
			}

		} else if (getParent().isColumnBox()) {
			// A column box supplies only a size: its own layout width and the layout height of its
			// parent, with x and y left at 0.
			Rectangle rectangle = new Rectangle();
			rectangle.width = getParent().getLayoutBounds().width;
			rectangle.height = getParent().getParent().getLayoutBounds().height;
			return rectangle;

		} else if (positionValue == 298 || positionValue == 299) {

			// For 298 and 299 the nearest block-like ancestor supplies its layout bounds; the walk
			// stops without result at the view root or a page box and then falls through to the
			// defaults at the end.
			BoxViewNode containingBlock = getParent();
			while (containingBlock != null && !containingBlock.isViewRoot() && !containingBlock.isPageBox()) {
				if (containingBlock.isBlock() || //
						containingBlock.isTableCell() || //
						containingBlock.isPageMarginBox() || //
						containingBlock.isColumnBox() || //
						containingBlock.isPageNoteBox() || //
						containingBlock.isInline() && ((BoxView) containingBlock).formatter.isBlockFormatter()) {
					return containingBlock.getLayoutBounds();
				}

				containingBlock = containingBlock.getParent();
			}

		} else if (positionValue == 300) {

			// For 300 the nearest page box, page margin box, page note box or positioned ancestor
			// is the containing block; every other box on the way is cast to BoxView.
			BoxView containingBlock = null;
			BoxViewNode estimatedContainingBlock = getParent();

			while (estimatedContainingBlock != null && !estimatedContainingBlock.isViewRoot()) {
				if (estimatedContainingBlock.isPageBox() || //
						estimatedContainingBlock.isPageMarginBox() || //
						estimatedContainingBlock.isPageNoteBox() || //
						((BoxView) estimatedContainingBlock).isPositioned()) {
					containingBlock = (BoxView) estimatedContainingBlock;
					break;
				}
				estimatedContainingBlock = estimatedContainingBlock.getParent();
			}

			if (containingBlock != null) {
				if (containingBlock.isInline()) {

					// An inline containing block spans from its first child's layout top to its
					// last child's bottom, and horizontally between the start of one end child and
					// the right of the other, swapped for right-to-left.
					int topBoundary = containingBlock.getFirstChild().getLayoutBounds().y;
					int bottomBoundary = containingBlock.getLastChild().getBottom();

					int left;
					int right;

					if (containingBlock.isLeftToRightDirection()) {
						left = containingBlock.getFirstChild().getLayoutBounds().x;
						right = containingBlock.getLastChild().getRight();
					} else {
						right = containingBlock.getFirstChild().getRight();
						left = containingBlock.getLastChild().getLayoutBounds().x;
					}

					// E.g. a first child at layout x 10 and a last child whose right is 90 give
					// left 10 and width 80.
					return new Rectangle(left, topBoundary, right - left, bottomBoundary - topBoundary);
				} else {

					// A block containing block yields its content rectangle, built from its layout
					// origin and its used width and height, grown by its padding edge.
					Rectangle contentRectangle = new Rectangle(containingBlock.getLayoutBounds().x,
							containingBlock.getLayoutBounds().y, containingBlock.widthProperty.pixel,
							containingBlock.heightProperty.pixel);
					return containingBlock.getPaddingEdge().getSurroundingRectangle(contentRectangle);
				}
			}
		}

		// Fallback when no case returned: in paged media this box's boxRectangle shrunk by the
		// page box border edge, otherwise the view root's rectangle.
		if (viewRoot.isPagedMedia()) {
			return getPageBox().getBorderEdge().getContentRectangle(boxRectangle);
		} else {
			return viewRoot.getBoxRectangle();
		}
	}

	/**
	 * Convenience method which returns the containing block of this box view.
	 */
	public BoxViewNode getContainingBlockBox() {

		// Mirrors the search of getBoxRectangle but returns the box itself and caches it; fixed
		// boxes always get the view root and bypass the cache.
		short positionValue = getPositionValue();
		if (positionValue == 162) {
			return viewRoot;

		} else {
			// The cache is kept only while this box is still a descendant of it, so moving the box
			// in the tree drops the cached block.
			if (cachedContainingBlock != null) {
				if (isDescendantOf(cachedContainingBlock)) {
					return cachedContainingBlock;
				} else {
					cachedContainingBlock = null;
				}
			}

			if (getParent().isViewRoot()) {
				cachedContainingBlock = getParent();

			} else if ((positionValue == 298 || //
					positionValue == 299) && viewRoot != null) {

				// For 298 and 299 the first block, table cell, inline with block formatter, page
				// margin box, column box or page note box found upwards is cached.
				BoxViewNode containingBlock = getParent();
				while (containingBlock != null && !containingBlock.isViewRoot()) {
					if (containingBlock.isBlock() || //
							containingBlock.isTableCell() || //
							containingBlock.isInline() && ((BoxView) containingBlock).formatter.isBlockFormatter() || //
							containingBlock.isPageMarginBox() || //
							containingBlock.isColumnBox() || //
							containingBlock.isPageNoteBox()) {
						cachedContainingBlock = containingBlock;
						break;
					}

					containingBlock = containingBlock.getParent();
				}

			} else if (positionValue == 300) {

				// For 300 the first page box, page margin box, page note box or positioned
				// ancestor is cached; the walk stops at the view root without caching anything.
				BoxViewNode containingBlock = null;
				BoxViewNode estimatedContainingBlock = getParent();

				while (estimatedContainingBlock != null && !estimatedContainingBlock.isViewRoot()) {
					if (estimatedContainingBlock.isPageBox() || //
							estimatedContainingBlock.isPageMarginBox() || //
							estimatedContainingBlock.isPageNoteBox() || //
							((BoxView) estimatedContainingBlock).isPositioned()) {
						containingBlock = estimatedContainingBlock;
						break;
					}
					estimatedContainingBlock = estimatedContainingBlock.getParent();
				}

				if (containingBlock != null) {
					cachedContainingBlock = containingBlock;
				}
			}
		}

		// When no ancestor qualified, the page box in paged media, otherwise the view root's first
		// child, becomes the cached containing block.
		if (cachedContainingBlock == null) {
			if (viewRoot.pagedMedia) {
				cachedContainingBlock = getPageBox();
			} else {
				cachedContainingBlock = viewRoot.getFirstChild();
			}
		}
		return cachedContainingBlock;
	}

	/**
	 * Utility flag to distinguish between real document content and composites auto generated to display CSS
	 * attributes.
	 * 
	 * @return if this view uses document content
	 */
	public boolean isAnonymous() {
		// A box with a node is anonymous when the node is not an element, e.g. a text node, or
		// when the box is an anonymous caption container; a box without a node is anonymous unless
		// it is captioned content.
		if (node != null) {
			return node.getNodeType() != Node.ELEMENT_NODE || isAnonymousCaptionContainer();
		} else {
			return !isCaptionedContent();
		}
	}

	/**
	 * @return if this BoxView is an anonymous caption container
	 */
	public final boolean isAnonymousCaptionContainer() {
		return captionType == STYLE_FIRST;
	}

	/**
	 * @return if this BoxView is a captioned content of an anonymous caption container
	 */
	public final boolean isCaptionedContent() {
		return captionType == STYLE_SECOND;
	}

	/**
	 * Computes the caption type from the current style and children.
	 */
	final short computeCaptionType() {
		// A replaced element keeps its current caption type, and a table caption is never a
		// container or captioned content itself.
		if (replacedElementClass != null) {
			return captionType;
		} else if (isTableCaption()) {
			return STYLE_NONE;
		} else {
			// A nodeless block box directly inside an anonymous caption container is that
			// container's captioned content.
			if (node == null && isBlock() && !getParent().isViewRoot() && getParent().isAnonymousCaptionContainer()) {
				return STYLE_SECOND;
			} else {
				// A box with a block formatter becomes an anonymous caption container as soon as
				// any child is a table caption.
				if (formatter != null && formatter.isBlockFormatter()) {
					for (BoxViewNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.isTableCaption()) {
							return STYLE_FIRST; // found
						}
					}
				}
				return STYLE_NONE;
			}
		}
	}

	/**
	 * Utility to test if borders, outline or background are set by CSS attributes.
	 * 
	 * @return existence of some CSS styles
	 */
	final boolean isVisuallyStyled() {
		// Anonymous boxes count as styled only when hasExtraBorderPainting says so.
		if (isAnonymous()) {
			return hasExtraBorderPainting();
		} else if (!borderStyles.hasAnyStyle() && !hasExtraBorderPainting()) {

			// Reached only without any border style or extra painting: then a background image, an
			// outline, a visible used background colour or a visible style-range colour for
			// BACKGROUND_SCOPE makes the box styled.
			if (backgroundImageWrapper != null) {
				return true;

			} else if (outlineWidth != null) {
				return true;

			} else if (Painter.isVisibleColor(getUsedBackgroundColor())) {
				return true;

			} else if (Painter.isVisibleColor(getBackgroundColorFor(BACKGROUND_SCOPE))) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Used for subclasses to indicate extra paintings for painting the box, e.g. for bullets, form buttons or fields.
	 * 
	 * @return if painting the box has extra painting besides borders and background.
	 */
	boolean hasExtraBorderPainting() {
		return false;
	}

	public final Formatter getFormatter() {
		return formatter;
	}

	public boolean isMultiColumnElement() {
		// False while no formatter has been created yet.
		if (formatter != null) {
			return formatter.isMultiColumnFormatter();
		}
		return false;
	}

	/**
	 * Returns the next sibling with the given display value or null if there is no such node.
	 * 
	 * @param display
	 * @return next sibling with the given display value or null
	 */
	BoxView findNextSiblingWithDisplay(short display) {
		// Starts at this box, so it returns itself when its own display value already matches.
		BoxView sibling = this;
		while (sibling != null && sibling.displayValue != display) {
			// Reads the nextSibling field directly and casts each sibling to BoxView.
			sibling = (BoxView) sibling.nextSibling;
		}
		return sibling;
	}

	/**
	 * Returns the previous sibling with the given display value or null if there is no such node.
	 * 
	 * @param display
	 * @return previous sibling with the given display value or null
	 */
	BoxView findPreviousSiblingWithDisplay(short display) {
		// Starts at this box as well and walks through getPreviousSibling.
		BoxView sibling = this;
		while (sibling != null && sibling.displayValue != display) {
			sibling = (BoxView) sibling.getPreviousSibling();
		}
		return sibling;
	}

	public final BoxView insertNodeAndAdjustFormatter(Node node) {
		// Inserts the view for the node, then lets the new view's parent reconsider its formatter,
		// refreshing list markers from the following sibling on.
		BoxViewNode insertedNode = insertBoxViewNode(node, true);
		if (insertedNode != null) {
			((BoxView) insertedNode.getParent()).changeFormatter(insertedNode.getNextSibling());

			// The new view is returned only if it still has a view root after its parent's
			// formatter change.
			if (insertedNode.viewRoot != null) {
				return (BoxView) insertedNode;
			}
		}
		return null;
	}

	/**
	 * Creates the BoxView for the node, or for its topmost ancestor without a BoxView, and inserts it in the view tree.
	 * 
	 * @param node
	 *            the node to insert
	 * @param backward
	 *            passed on to the insertion in DOM order
	 * @return the inserted box view node or null
	 */
	final BoxViewNode insertBoxViewNode(Node node, boolean backward) {
		if (node != null) {
			// body is this view's own node or anonymous node; asking to insert it into itself
			// yields null.
			Node body = getNodeOrAnonymousNode();
			Node ourNode = node;
			if (body == ourNode) {
				return null;
			}
			Node parent = ourNode.getParentNode();
			// Climbs until the parent is this view's node or already has a box view, so the whole
			// chain of missing ancestors is built at once; e.g. for a new text node inside a new
			// span, the span is created together with its text.
			while (parent != body && findBoxViewNode(parent) == null) {
				ourNode = ourNode.getParentNode();
				// Reaching the top of the DOM without such a parent yields null.
				if (ourNode == null) {
					return null;
				}
				parent = ourNode.getParentNode();
			}
			// Builds views for ourNode and its descendants, with this view passed to the factory,
			// and inserts the result in DOM order.
			BoxView newNode = viewRoot.getViewFactory().createBoxViewForNodeDeep(ourNode, this);
			if (newNode != null) {

				insertInDomOrder(newNode, backward);
				return newNode;
			}
		}
		return null;
	}

	/**
	 * Removes this BoxView node from the view tree and adjusts the parent formatter.
	 * 
	 * @param removeNodeOnly
	 *            if true, only this node is detached, otherwise all twins are detached as well.
	 */
	public void removeAndAdjustParentFormatter(boolean removeNodeOnly) {

		// Next sibling, parent and the fallback container are read before detaching, because
		// detaching changes the tree links.
		BoxViewNode newNextSibling = getNextSibling();
		BoxViewNode parent = getParent();
		BoxViewNode relevantContainer = getNonFillerWithSingleChildParent();

		if (removeNodeOnly) {
			detachSingle();
		} else {
			detachAllTwins();
		}

		// If the parent has no view root any more after the detach, the container found beforehand
		// takes its place.
		if (parent.getViewRoot() == null) {
			parent = relevantContainer;
		}

		// View roots and parents with a multi-column formatter are left unchanged.
		if (!parent.isViewRoot() && !parent.getFormatter().isMultiColumnFormatter()) {
			// Table cells, rows and row groups mark themselves and every ancestor with layout
			// state 1 instead of changing their formatter.
			if (parent.isTableCellBoxView() || //
					parent.isTableRowBoxView() || //
					parent.isTableRowGroupBoxView()) {
				while (parent != null) {
					parent.setLayoutState((short) 1);
					parent = parent.getParent();
				}
			} else {
				((BoxView) parent).changeFormatter(newNextSibling);
			}
		}
	}

	/**
	 * Changes the formatter if the style demands another one and invalidates the layout.
	 * 
	 * @param newParentFormatter
	 *            the sibling from which list item markers are refreshed.
	 */
	public void changeFormatter(BoxViewNode newParentFormatter) {
		// invalid is the state later passed to invalidate: 1 normally, 2 when the caption type
		// changed.
		boolean newFormatter = false;
		short invalid = 1;

		// The computed style is reset first so the factory decides on the current style.
		resetComputedStyle();

		Formatter newFormatterInstance = viewRoot.getFormatterFactory().create(this);

		// Only a change of formatter class replaces the formatter; otherwise the new instance is
		// discarded.
		if (!formatter.getClass().equals(newFormatterInstance.getClass())) {
			newFormatter = true;

			Formatter oldFormatter = formatter;

			// The old formatter is unregistered before the swap, and resetCachedState drops the
			// per-formatter data so the new formatter starts empty.
			formatter.unregister();
			formatter = newFormatterInstance;

			resetCachedState();

			// A text formatter replaced by an inline or inline delegate formatter needs a view for
			// its text node again, unless the old view has a previous twin.
			if (oldFormatter.isTextFormatter() && (formatter.isInlineFormatter() || formatter.isInlineDelegateFormatter())) {
				if (!oldFormatter.getView().hasPreviousTwin()) {
					insertBoxViewNode(((TextFormatter) oldFormatter).getTextNode(), true);
				}
			}

			// A different caption type is stored and raises the invalidation to 2.
			short newCaptionType = computeCaptionType();
			if (newCaptionType != captionType) {
				captionType = newCaptionType;
				invalid = 2;
			}
		}

		// Children are normalized even when the formatter class stayed the same.
		formatter.normalizeChildren();

		if (getParent() == null) {
			// normalizeChildren() can detach this view
			return;
		}

		if (newFormatter) {
			// List item markers are updated only for a new formatter and only when no cached
			// container without list marker applies; pending block views are then relocated.
			if (!hasCachedContainerWithoutListMarker()) {
				formatter.updateListItemMarker();
			}

			viewRoot.relocatePendingBlockViews();
		}

		// invalidate runs with the formatter in place, followed by the marker refresh from the
		// given sibling and the style range manager update.
		invalidate(invalid);
		refreshListItemMarkers(newParentFormatter);
		viewRoot.getStyleRangeManager().updateFormatter(this);
	}

	/**
	 * Refreshes the first list item marker found at or after the given sibling.
	 * 
	 * @param newParentFormatter
	 *            the sibling to start searching from
	 */
	final void refreshListItemMarkers(BoxViewNode newParentFormatter) {
		// Skips siblings whose formatter has no list item marker; only a marker on a sibling with
		// layout state 0 is refreshed.
		BoxViewNode referencedNode = newParentFormatter;
		while (referencedNode != null && referencedNode.getFormatter().getListItemMarker() == null) {
			referencedNode = referencedNode.getNextSibling();
		}

		if (referencedNode != null && referencedNode.getLayoutState() == 0) {
			referencedNode.getFormatter().getListItemMarker().refresh();
		}
	}

	/**
	 * Fully releases all resources of this view and, recursively, of its children.
	 */
	final void releaseResources() {
		// Children release first, so the whole subtree is freed before this node.
		for (BoxViewNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.releaseResources();
		}

		// The float formatter's listener and the background image registration are dropped and
		// their fields cleared.
		if (floatFormatter != null) {
			floatFormatter.unregisterListener();
			floatFormatter = null;
		}

		if (backgroundImageWrapper != null) {
			backgroundImageWrapper.unregister();
			backgroundImageWrapper = null;
		}

		releaseLayoutCache();

		resetCachedState();

		// The view root learns of the removal before the formatter is unregistered as the last
		// step.
		viewRoot.notifyBoxRemoved(this);

		formatter.unregister();
	}

	/**
	 * Empty hook called from the constructor; an override runs before the field initializers of
	 * its own subclass, as Java constructs objects.
	 */
	void initializeView() {
	}

	/**
	 * Empty hook for subclasses.
	 */
	void clearLayoutCache() {
	}

	/**
	 * @return the height of the content rectangle, 0 while the box has no border bounds
	 */
	int getContentHeight2() {
		// Based on getContentBounds, so border and padding are both subtracted.
		Rectangle r = getContentBounds();
		return r != null ? r.height : 0;
	}

	/**
	 * Empty hook called by releaseResources.
	 */
	void releaseLayoutCache() {
	}

	public final boolean isReplacedElement() {
		// An anonymous caption container wraps a replaced element but does not count as replaced
		// itself.
		return replacedElementClass != null && !isAnonymousCaptionContainer();
	}

	// Layouting

	public final int getMarginLeftValue() {
		// The margin getters return pixels from the last computeUsedValues or from the auto margin
		// resolution in computeWidth and computeHeight.
		return marginEdge.left.getPixel();
	}

	public final int getMarginRightValue() {
		return marginEdge.right.getPixel();
	}

	public final int getMarginTopValue() {
		return marginEdge.top.getPixel();
	}

	public final int getMarginBottomValue() {
		return marginEdge.bottom.getPixel();
	}

	public final Edge getMarginEdge() {
		return marginEdge;
	}

	public final Edge getBorderEdge() {
		return borderEdge;
	}

	public final Edge getPaddingEdge() {
		return paddingEdge;
	}

	public final Rectangle getPaddingRectangle() {
		Edge borderEdge = getBorderEdge();
		return borderEdge != null ? borderEdge.getContentRectangle(borderBounds) : null;
	}

	final Rectangle getBorderRectangleInternal() {
		return getBorderEdge().getContentRectangle(getBorderBounds());
	}

	/**
	 * Note the returned rectangle is a new instance.
	 * 
	 * @return the border bounds of this view
	 */
	public Rectangle getBorderRectangle() {
		Rectangle rect = getBorderBounds();
		// A copy, so callers may change it without moving the box.
		return rect != null ? new Rectangle(rect) : null;
	}

	/**
	 * Note that the returned rectangle is used internally, so it must not be modified.
	 * 
	 * @return border bounds - the bounds including border, padding and content
	 */
	public Rectangle getBorderBounds() {
		return borderBounds;
	}

	/**
	 * Note the returned rectangle is a new instance.
	 * 
	 * @return the margin rectangle of this view
	 */
	public final Rectangle getMarginRectangle() {
		Rectangle rect = getMarginBounds();
		return rect != null ? new Rectangle(rect) : null;
	}

	/**
	 * Note that the returned rectangle is used internally, so it must not be modified.
	 * 
	 * @return the border rectangle enlarged with margin in all directions
	 */
	public Rectangle getMarginBounds() {
		return boxRectangle;
	}

	/**
	 * Returns a new rectangle with the content bounds of the formatter.
	 * 
	 * @return content boundaries
	 */
	public final Rectangle getContentRectangle() {
		// A copy of the formatter's content bounds, which getLayoutBounds returns directly.
		return new Rectangle(getLayoutBounds());
	}

	/**
	 * Note the returned rectangle is a new instance.
	 * 
	 * @return the padding rectangle reduced by the padding
	 */
	public Rectangle getContentBounds() {
		Rectangle r = getPaddingRectangle();
		if (r != null) {
			// Each side subtracts its padding; e.g. padding 5 left and 7 right on a 100 wide
			// padding box give x+5 and width 88.
			r.x += paddingEdge.left.pixel;
			r.y += paddingEdge.top.pixel;
			r.width -= paddingEdge.left.pixel + paddingEdge.right.pixel;
			r.height -= paddingEdge.top.pixel + paddingEdge.bottom.pixel;
		}
		return r;
	}

	public short getPageBreakInside() {
		return pageBreakInside;
	}

	/**
	 * The area this box paints and is hit in: its border bounds, as contains and intersects use.
	 */
	Rectangle getPaintRectangle() {
		return getBorderBounds();
	}

	boolean isRenderable() {
		// Only visibility decides here; subclasses may override.
		return isVisible();
	}

	public boolean contains(int x, int y) {
		return AWTToolkit.contains(getBorderBounds(), x, y);
	}

	public boolean intersects(int x, int y, int width, int height) {
		return AWTToolkit.intersects(getBorderBounds(), x, y, width, height);
	}

	public Rectangle getRepaintRectangle() {
		return repaintRectangle;
	}

	/**
	 * Returns the overflow mode of this box; the default is 294.
	 */
	short getOverflowMode() {
		// Fixed 294 here; any other value makes the box a block formatting context and selects
		// other margin handling in computeHeight.
		return 294;
	}

	/**
	 * Returns true for "absolute" and "relative".
	 * 
	 * @return true, if this Node is positioned either as absolute or relative.
	 */
	public final boolean isPositioned() {
		return isRelativePositioned() || isAbsolutePositioned();
	}

	/**
	 * Get the float type. The default is no float.
	 */
	public short getFloatType(boolean leftToRight) {
		// 0 means no float in this class; the layout code tests for 1, and
		// isBlockFormattingContext for any value other than 0.
		return 0;
	}

	/**
	 * @return false for absolute and fixed positioned boxes
	 */
	public boolean isNormalFlow() {
		// Relative boxes stay in normal flow; only absolute and fixed ones leave it.
		return !isAbsolutePositioned();
	}

	final boolean hasBubbleData() {
		return getBubbleData() != null;
	}

	BlockBoxView.BubbleData getBubbleData() {
		// No bubble data here; block boxes may supply it, and placement and paint rectangles then
		// use it.
		return null;
	}

	boolean isFloatedBeforeContent() {
		return false;
	}

	public final boolean isLeftToRightDirection() {
		return directionValue != 202;
	}

	final boolean isContainingBlockLeftToRight() {
		// A containing block that is the view root or missing falls back to this box's own
		// direction.
		BoxViewNode containingBlockBox = getContainingBlockBox();
		if (containingBlockBox != null && !containingBlockBox.isViewRoot()) {
			return ((BoxView) containingBlockBox).isLeftToRightDirection();
		} else {
			return isLeftToRightDirection();
		}
	}

	public final boolean isVisible() {
		return visibilityValue != 295 && visibilityValue != 293;
	}

	public void setHeight(int height) {
		// Sets the margin box height directly; updateBoxSize replaces it after the next layout.
		boxRectangle.height = height;
	}

	public final int getHeight() {
		return boxRectangle.height;
	}

	public void setWidth(int width) {
		boxRectangle.width = width;
	}

	public final int getWidth() {
		return boxRectangle.width;
	}

	public final LengthProperty getHeightComputedValue() {
		return heightProperty;
	}

	public final LengthProperty getWidthComputedValue() {
		return widthProperty;
	}

	/**
	 * Returns the used/computed width of the box view.
	 * 
	 * @return the used/computed width of the box view property value
	 */
	public LengthProperty getWidthValue() {
		return widthProperty;
	}

	public final int getX() {
		return boxRectangle.x;
	}

	public final int getY() {
		return boxRectangle.y;
	}

	/**
	 * Returns the left or right surrounding area depending on the direction.
	 * 
	 * @return start surrounding size
	 */
	int getSurroundingStart(boolean always) {
		// XOR with !always: with always true a left-to-right box gets surroundLeft and a
		// right-to-left box surroundRight; with always false the choice flips, so a left-to-right
		// box gets surroundRight.
		return isLeftToRightDirection() ^ !always ? surroundLeft : surroundRight;
	}

	/**
	 * Returns true if this BoxView will be treated as a out of flow element by the layouting process.
	 * 
	 * @return whether this node is treated as out of flow by layouting
	 */
	final boolean isOutOfFlow() {
		// Tables count as out of flow here along with absolute and floated boxes.
		return isAbsolutePositioned() || isFloatedBoxView() || formatter.isTableFormatter();
	}

	/**
	 * Returns the current horizontal offsets including margin, border and padding. The base length is given for
	 * percentage values.
	 * 
	 * @param base
	 *            - the base length for percentage values
	 * @return the sum of horizontal margin, border and padding
	 */
	private final int computeHorizontalSurround(int base) {
		// Every side resolves against the same base; e.g. base 200 with 10% margins and borders
		// and padding of 2 on each side gives 20+2+2+2+2+20 = 48.
		return marginEdge.left.resolveAbsolute(base) + borderEdge.left.resolveAbsolute(base) + //
				paddingEdge.left.resolveAbsolute(base) + paddingEdge.right.resolveAbsolute(base) + //
				borderEdge.right.resolveAbsolute(base) + marginEdge.right.resolveAbsolute(base);
	}

	int getHorizontalOffset(int horizontal) {
		// The argument is the percentage base for the horizontal surroundings.
		return computeHorizontalSurround(horizontal);
	}

	int getVerticalOffset(int vertical) {
		// Vertical sum of all six sides, each resolved against the given base.
		return marginEdge.top.resolveAbsolute(vertical) + borderEdge.top.resolveAbsolute(vertical) + //
				paddingEdge.top.resolveAbsolute(vertical) + paddingEdge.bottom.resolveAbsolute(vertical) + //
				borderEdge.bottom.resolveAbsolute(vertical) + marginEdge.bottom.resolveAbsolute(vertical);
	}

	public final boolean permitBreakInsideFirstWord() {
		// Always true, so computeFormatterWidth always asks the formatter for the wrapped minimum.
		return true;
	}

	/**
	 * Returns the minimum width of this box.
	 * 
	 * @return the minimum width
	 */
	final int computeMinWidth(int containerWidth) {

		if (isViewRoot()) {
			// The view root delegates to its first child with the same container width.
			return firstChild.computeMinWidth(containerWidth);
		} else {
			// An array of three slots, indexed by the WIDTH_POS constants, filled by
			// computeMinMaxWidthInternal.
			int[] widths = new int[3];
			computeMinMaxWidthInternal(widths, containerWidth, WIDTH_TYPE_MIN);
			return widths[WIDTH_POS_MIN];
		}
	}

	/**
	 * Returns the maximum width of this box.
	 * 
	 * @return the maximum width
	 */
	final int computeMaxWidth(int containerWidth) {

		if (isViewRoot()) {
			// For the view root the container width is replaced by the root's content width.
			return firstChild.computeMaxWidth(((ViewRoot) this).getContentSize().width);
		} else {
			int[] widths = new int[3];
			computeMinMaxWidthInternal(widths, containerWidth, WIDTH_TYPE_MAX);
			return widths[WIDTH_POS_MAX];
		}
	}

	private int resolveLength(int baseLength, LengthProperty length, boolean onlyOnNotEmptyBases) {
		// Pixel lengths are used as is; a percentage resolves only when the flag is true, this is
		// no table cell and the base is positive; anything else gives -1, e.g. 50% of 300 gives
		// 150 with the flag and -1 without.
		if (length.isPixel()) {
			return length.pixel;
		} else if (onlyOnNotEmptyBases && !isTableCell() && length.isPercentage() && baseLength > 0) {
			return length.resolveAbsolute(baseLength);
		} else {
			return -1;
		}
	}

	/**
	 * Computes the wrapped minimum, minimum and maximum widths including margin, border and padding.
	 * 
	 * @param result
	 *            the result array, indexed by the WIDTH_POS constants
	 * @param containerWidth
	 *            the container width for percentage values
	 * @param widthTypeFlags
	 *            a combination of WIDTH_TYPE_WRAPPED_MIN, WIDTH_TYPE_MIN, and WIDTH_TYPE_MAX
	 */
	public final void computeMinMaxWidthInternal(int[] result, int containerWidth, int widthTypeFlags) {
		// Each flag bit selects one result; e.g. WIDTH_TYPE_MIN | WIDTH_TYPE_MAX, that is 6, asks
		// for the plain minimum and the maximum.
		boolean computeMinWrappedWidth = (widthTypeFlags & WIDTH_TYPE_WRAPPED_MIN) > 0;
		boolean computeMinWidth = (widthTypeFlags & WIDTH_TYPE_MIN) > 0;
		boolean computeMaxWidth = (widthTypeFlags & WIDTH_TYPE_MAX) > 0;

		// The style is refreshed first so the edges and the width properties are current.
		updateStyle();

		int surroundingHorizontal = computeHorizontalSurround(containerWidth);
		int availableSurrounding = surroundingHorizontal;
		int minWrappedValue = 0;
		int minValue = 0;
		int maxValue = -1;
		int availableWidth = containerWidth;
		// An auto width inside a block formatting context parent measures its minimum against an
		// available width of 0, so percentage surroundings count as 0 for the minimum.
		if (widthProperty.isAuto() && !getParent().isViewRoot() && ((BoxView) getParent()).isBlockFormattingContext()) {
			availableWidth = 0;
			availableSurrounding = computeHorizontalSurround(availableWidth);
		}

		// Only boxes with an own width, not non-replaced inlines, rows or row groups, may take min
		// and max straight from their width properties.
		if ((!isInline() || isReplacedElement()) && !isTableRow() && !isTableRowGroup()) {

			if (computeMinWidth || computeMinWrappedWidth) {
				// With the flag false only a pixel width counts here; percentages leave -1 for the
				// formatter, and min-width can only raise the result.
				minValue = resolveLength(availableWidth - availableSurrounding, widthProperty, false);
				if (minWidth != null) {
					minValue = Math.max(minValue, resolveLength(availableWidth - availableSurrounding, minWidth, false));
				}
			}

			if (computeMaxWidth) {
				// For the maximum a percentage width resolves against the container minus
				// surroundings when that base is positive; e.g. 50% in a 400 container with 40 of
				// surroundings gives 180.
				maxValue = resolveLength(containerWidth - surroundingHorizontal, widthProperty, true);
				if (maxWidth != null) {
					int absMax = resolveLength(containerWidth - surroundingHorizontal, maxWidth, false);
					// max-width replaces a missing or larger width; e.g. width 500 with max-width
					// 300 gives 300.
					if (maxValue <= 0 || maxValue > absMax) {
						maxValue = absMax;
					}
				}
			}

		}

		// Results that are still unknown, 0 or -1, are asked from the formatter.
		if (minWrappedValue <= 0 || minValue <= 0 || maxValue <= 0) {
			boolean computeMinWrapped = computeMinWrappedWidth && minWrappedValue <= 0;
			boolean computeMin = computeMinWidth && minValue <= 0;
			boolean computeAnyMin = computeMin || computeMinWrapped;
			boolean computeMax = computeMaxWidth && maxValue <= 0;
			// one formatter call serves all widths if the available width was not reduced
			boolean computeTogether = computeAnyMin && computeMax && availableWidth == containerWidth;

			if (computeAnyMin) {
				// When the maximum needs its own pass, only the min bits are passed here; e.g.
				// flags 7 with a reduced available width pass 3.
				formatter.computeMinMaxWidth(result, availableWidth,
						computeTogether ? widthTypeFlags : widthTypeFlags & (WIDTH_TYPE_WRAPPED_MIN | WIDTH_TYPE_MIN));
				if (computeMinWrapped) {
					minWrappedValue = result[WIDTH_POS_WRAPPED_MIN];
				}
				if (computeMin) {
					minValue = result[WIDTH_POS_MIN];
				}
			}

			if (computeMax) {
				// A second call against the full container width computes the maximum when the
				// first call did not include it.
				if (!computeTogether) {
					formatter.computeMinMaxWidth(result, containerWidth, WIDTH_TYPE_MAX);
				}
				maxValue = result[WIDTH_POS_MAX];
			}
		}

		// With the max flag set the maximum must have resolved to a non-negative value.
		assert ((widthTypeFlags & WIDTH_TYPE_MAX) == 0) || maxValue >= 0;

		// Minima add the surroundings resolved against the possibly reduced width, the maximum
		// those of the full container; e.g. a content minimum of 80 with 20 of surroundings gives
		// 100.
		result[WIDTH_POS_WRAPPED_MIN] = minWrappedValue + availableSurrounding;
		result[WIDTH_POS_MIN] = minValue + availableSurrounding;
		result[WIDTH_POS_MAX] = maxValue + surroundingHorizontal;
	}

	public final float getXHeight() {
		// Approximates the x-height as 40% of the font size; e.g. a font size of 10 gives 4.0.
		return formatter.getFontSize() * 0.4F;
	}

	public int getBaseline() {
		return formatter.getBaseline();
	}

	int getTopOffsetAdjustment() {
		return 0;
	}

	/**
	 * The available width of the last layout. This can differ from the current box width.
	 * 
	 * @return the last requested width
	 */
	public int getLastRequestedWidth() {
		return lastRequestedWidth;
	}

	private final int getLineBaselineOffset() {
		// Only for boxes out of normal flow: walks up past every formatter that supports line
		// splitting to the first one that does not.
		assert !isNormalFlow();
		BoxViewNode parent = this;
		Formatter parentFormatter;
		do {
			parent = parent.getParent();
			parentFormatter = parent.getFormatter();
		} while (parentFormatter != null && parentFormatter.supportsLineSplitting());

		// If that formatter is inline and has a first line box, the offset is the line's baseline
		// offset minus this box's baseline, truncated; e.g. 14.7 and 10 give 4; otherwise 0.
		if (parentFormatter != null && parentFormatter.isInlineFormatter()) {
			LineBox lineBox = ((InlineFormatter) parentFormatter).getFirstLineBox();
			if (lineBox != null) {
				return (int) lineBox.getBaselineOffset() - getBaseline();
			}
		}
		return 0;
	}

	void adjustReplacedWidth(boolean widthExceedsAvailableSpace) {

		// Auto horizontal margins of a replaced element become 0.
		if (marginEdge.left.isAuto()) {
			marginEdge.left.setPixelValue(0);
		}

		if (marginEdge.right.isAuto()) {
			marginEdge.right.setPixelValue(0);
		}

		// The flag is true when the width is auto, as computeWidth passes it on; only then is the
		// width derived from the content.
		if (widthExceedsAvailableSpace) {
			ReplacedElementFormatter replica = (ReplacedElementFormatter) formatter;

			boolean heightIsAuto = heightProperty.isAuto();

			// With auto height an intrinsic width wins; otherwise an intrinsic ratio derives the
			// width from the height; failing both, 300 CSS pixels converted to core pixels are
			// used.
			if (heightIsAuto && replica.hasIntrinsicWidth()) {
				widthProperty.setPixelValue(replica.getIntrinsicWidthInCorePixels());
			} else if (!heightIsAuto && replica.hasIntrinsicRatio() || //
					heightIsAuto && !replica.hasIntrinsicWidth() && //
							replica.hasIntrinsicHeight() && replica.hasIntrinsicRatio()) {
				// resolve width from height using the intrinsic ratio
				widthProperty.setPixelValue(replica.calculateWidthFromHeight(heightProperty.pixel));
			} else {
				widthProperty.setPixelValue(Math.round(viewRoot.getCorePixel(300.0F)));
			}
		}
	}

	void computeBlockWidth(int availableWidth, boolean containerWidthExceedsAvailableSpace, //
			boolean leftMarginAuto, boolean rightMarginAuto) {

		// With a fixed width, auto margins become 0 when borders, padding, width and the fixed
		// margins already exceed the available width; e.g. width 500 plus 10 of borders in 400
		// clears both.
		if (!containerWidthExceedsAvailableSpace) {
			int projectedLength = borderEdge.left.pixel + paddingEdge.left.pixel + //
					widthProperty.pixel + paddingEdge.right.pixel + borderEdge.right.pixel;
			if (!leftMarginAuto) {
				projectedLength += marginEdge.left.pixel;
			}
			if (!rightMarginAuto) {
				projectedLength += marginEdge.right.pixel;
			}

			if (projectedLength > availableWidth) {
				if (leftMarginAuto) {
					marginEdge.left.setPixelValue(0);
					leftMarginAuto = false;
				}
				if (rightMarginAuto) {
					marginEdge.right.setPixelValue(0);
					rightMarginAuto = false;
				}
			}
		}

		// Sum of horizontal borders and padding, shared by all cases below.
		int fixedDimensions = borderEdge.left.pixel + borderEdge.right.pixel + paddingEdge.left.pixel + paddingEdge.right.pixel;

		// No auto margin and a fixed width: the end margin in the containing block's direction
		// takes the rest, clamped at 0; e.g. available 400, left margin 20, width 300 and fixed 20
		// give a right margin of 60.
		if (!leftMarginAuto && !containerWidthExceedsAvailableSpace && !rightMarginAuto) {
			if (isContainingBlockLeftToRight()) {
				marginEdge.right.setPixelValue(availableWidth - marginEdge.left.pixel - widthProperty.pixel - fixedDimensions);
				if (marginEdge.right.pixel < 0) {
					marginEdge.right.setPixelValue(0);
				}
			} else {
				marginEdge.left.setPixelValue(availableWidth - widthProperty.pixel - marginEdge.right.pixel - fixedDimensions);
				if (marginEdge.left.pixel < 0) {
					marginEdge.left.setPixelValue(0);
				}
			}

		} else if (containerWidthExceedsAvailableSpace && !leftMarginAuto && !rightMarginAuto) {
			// Auto width with fixed margins takes all remaining space; e.g. available 400, margins
			// 10 and 10 and fixed 20 give width 360.
			widthProperty.setPixelValue(availableWidth - marginEdge.left.pixel - marginEdge.right.pixel - fixedDimensions);

		} else if (leftMarginAuto && !containerWidthExceedsAvailableSpace && !rightMarginAuto) {
			// One auto margin absorbs the rest, and unlike the case above the result is not
			// clamped.
			marginEdge.left.setPixelValue(availableWidth - widthProperty.pixel - marginEdge.right.pixel - fixedDimensions);

		} else if (rightMarginAuto && !containerWidthExceedsAvailableSpace && !leftMarginAuto) {
			marginEdge.right.setPixelValue(availableWidth - widthProperty.pixel - marginEdge.left.pixel - fixedDimensions);

		} else if (containerWidthExceedsAvailableSpace) {
			if (leftMarginAuto) {
				marginEdge.left.setPixelValue(0);
			}
			if (rightMarginAuto) {
				marginEdge.right.setPixelValue(0);
			}

			widthProperty.setPixelValue(availableWidth - marginEdge.left.pixel - marginEdge.right.pixel - fixedDimensions);

		} else {
			// both margins auto: center the box
			int delta = availableWidth - widthProperty.pixel - fixedDimensions;

			// An odd remainder goes to the right margin; e.g. delta 101 gives left 50 and right
			// 51.
			marginEdge.left.setPixelValue(delta / 2);
			marginEdge.right.setPixelValue(delta - marginEdge.left.pixel);
		}
	}

	/**
	 * Returns the available width by asking the formatter.
	 * 
	 * @param containerWidth
	 *            the container width
	 * @return the shrink-to-fit width of the content
	 */
	final int computeAvailableWidth(int containerWidth) {
		return computeFormatterWidth(containerWidth, 0);
	}

	final int computeAbsoluteWidth(int containerWidth, boolean fromLeft) {
		assert isAbsolutePositioned();
		assert widthProperty.isAuto();
		// The start offset is subtracted as well, taken from the left or the right offset as
		// fromLeft chooses.
		return computeFormatterWidth(containerWidth, fromLeft ? positionOffsets.left.pixel : positionOffsets.right.pixel);
	}

	private int computeFormatterWidth(int containerWidth, int compensated) {

		// Shrink-to-fit: the larger of the minimum content width and the room left after margins,
		// borders, padding and the compensation, capped by the maximum content width.
		boolean permitBreakInsideWord = permitBreakInsideFirstWord();

		int[] widths = new int[3];
		formatter.computeMinMaxWidth(//
				widths, containerWidth, //
				WIDTH_TYPE_MAX | (permitBreakInsideWord ? WIDTH_TYPE_WRAPPED_MIN : WIDTH_TYPE_MIN));

		int min = permitBreakInsideWord ? WIDTH_POS_WRAPPED_MIN : WIDTH_POS_MIN;
		int minPreferredWidth = widths[min];
		int maxPreferredWidth = widths[WIDTH_POS_MAX];

		// E.g. container 500, surroundings 40, minimum 100 and maximum 300 give min(max(100, 460),
		// 300) = 300.
		int preferredWidth = Math.max(minPreferredWidth, //
				containerWidth - //
						marginEdge.left.pixel - borderEdge.left.pixel - paddingEdge.left.pixel - //
						marginEdge.right.pixel - borderEdge.right.pixel - paddingEdge.right.pixel - //
						compensated);

		return Math.min(preferredWidth, maxPreferredWidth);
	}

	/**
	 * Computes the horizontal position, margins and width of absolutely positioned elements.
	 */
	void computeAbsoluteHorizontal(final int containerWidth, final boolean containerWidthExceedsAvailableSpace) {

		// True when the width is auto, as both callers pass widthProperty.isAuto() or
		// computeWidth's flag, except for tables and anonymous caption containers.
		final boolean considerScrollBars = containerWidthExceedsAvailableSpace && !formatter.isTableFormatter() && !isAnonymousCaptionContainer();

		assert isAbsolutePositioned();

		// Non-replaced boxes: the branch depends on which of width, left and right are auto.
		if (!isReplacedElement()) {

			// All three auto: auto margins become 0, the start offset takes the static position,
			// the width shrinks to fit and the end offset takes the rest.
			if (considerScrollBars && //
					positionOffsets.left.isAuto() && //
					positionOffsets.right.isAuto()) {

				if (marginEdge.left.isAuto()) {
					marginEdge.left.setPixelValue(0);
				}

				if (marginEdge.right.isAuto()) {
					marginEdge.right.setPixelValue(0);
				}

				horizontalAutoAdjusted = true;

				// E.g. container 600, static left 40 and fitted width 200 with no margins, borders
				// or padding give right 360.
				if (isContainingBlockLeftToRight()) {
					positionOffsets.left.setPixelValue(getAbsoluteLeftOffset());

					widthProperty.setPixelValue(computeAbsoluteWidth(containerWidth, true));
					positionOffsets.right.setPixelValue(//
							containerWidth - //
									positionOffsets.left.pixel - marginEdge.left.pixel - borderEdge.left.pixel - paddingEdge.left.pixel - //
									widthProperty.pixel - //
									paddingEdge.right.pixel - borderEdge.right.pixel - marginEdge.right.pixel);
				} else {
					positionOffsets.right.setPixelValue(getAbsoluteRightOffset());

					widthProperty.setPixelValue(computeAbsoluteWidth(containerWidth, false));
					positionOffsets.left.setPixelValue(//
							containerWidth - //
									marginEdge.left.pixel - borderEdge.left.pixel - paddingEdge.left.pixel - //
									widthProperty.pixel - //
									paddingEdge.right.pixel - borderEdge.right.pixel - marginEdge.right.pixel - //
									positionOffsets.right.pixel);
				}

			} else if (!considerScrollBars && //
					!positionOffsets.left.isAuto() && //
					!positionOffsets.right.isAuto()) {

				// Fixed width and both offsets set: the margins absorb the remainder.
				boolean marginLeftIsAuto = marginEdge.left.isAuto();
				boolean marginRightIsAuto = marginEdge.right.isAuto();

				// Room left for the two margins; e.g. 600 - 50 - 300 - 50 with no borders or
				// padding leaves 200.
				int totalWidth = containerWidth - positionOffsets.left.pixel - widthProperty.pixel - positionOffsets.right.pixel - borderEdge.left.pixel - borderEdge.right.pixel - paddingEdge.left.pixel - paddingEdge.right.pixel;
				// Two auto margins split it, the left one taking the odd pixel; when it is
				// negative, only the start margin is set to 0.
				if (marginLeftIsAuto && marginRightIsAuto) {
					if (totalWidth >= 0) {
						marginEdge.right.pixel = totalWidth / 2;
						marginEdge.left.pixel = totalWidth - marginEdge.right.pixel;
					} else {
						if (isContainingBlockLeftToRight()) {
							marginEdge.left.pixel = 0;
							marginRightIsAuto = false;
						} else {
							marginEdge.right.pixel = 0;
							marginLeftIsAuto = false;
						}
					}
				} else if (marginLeftIsAuto) {
					marginEdge.left.pixel = totalWidth - marginEdge.right.pixel;
				} else if (marginRightIsAuto) {
					marginEdge.right.pixel = totalWidth - marginEdge.left.pixel;
				} else if (isContainingBlockLeftToRight()) {
					marginEdge.right.pixel = totalWidth - marginEdge.left.pixel;
					if (marginEdge.right.pixel < 0) {
						marginEdge.right.pixel = 0;
					}
				} else {
					marginEdge.left.pixel = totalWidth - marginEdge.right.pixel;
					if (marginEdge.left.pixel < 0) {
						marginEdge.left.pixel = 0;
					}
				}

			} else {

				// Other combinations: auto margins become 0 first, and totalWidth is the room for
				// offsets and width.
				if (marginEdge.left.isAuto()) {
					marginEdge.left.pixel = 0;
				}

				if (marginEdge.right.isAuto()) {
					marginEdge.right.pixel = 0;
				}

				int totalWidth = containerWidth - marginEdge.left.pixel - borderEdge.left.pixel - paddingEdge.left.pixel - paddingEdge.right.pixel - borderEdge.right.pixel - marginEdge.right.pixel;

				// Auto width with only the right offset set: the width shrinks to fit and left
				// takes the rest.
				if (considerScrollBars && //
						positionOffsets.left.isAuto() && //
						!positionOffsets.right.isAuto()) {
					widthProperty.pixel = computeAbsoluteWidth(containerWidth, false);
					positionOffsets.left.pixel = totalWidth - widthProperty.pixel - positionOffsets.right.pixel;
				} else if (!considerScrollBars && //
						positionOffsets.left.isAuto() && //
						positionOffsets.right.isAuto()) {

					// Fixed width with both offsets auto: the static position fills the start side
					// and the other offset takes the rest.
					horizontalAutoAdjusted = true;

					if (isContainingBlockLeftToRight()) {
						positionOffsets.left.pixel = getAbsoluteLeftOffset();
						positionOffsets.right.pixel = totalWidth - positionOffsets.left.pixel - widthProperty.pixel;
					} else {
						positionOffsets.right.pixel = getAbsoluteRightOffset();
						positionOffsets.left.pixel = totalWidth - widthProperty.pixel - positionOffsets.right.pixel;
					}
				} else if (considerScrollBars && //
						positionOffsets.right.isAuto() && !positionOffsets.left.isAuto()) {
					// Auto width with only the left offset set: the width shrinks to fit and right
					// takes the rest.
					widthProperty.pixel = computeAbsoluteWidth(containerWidth, true);
					positionOffsets.right.pixel = totalWidth - positionOffsets.left.pixel - widthProperty.pixel;
				} else if (!considerScrollBars && //
						positionOffsets.left.isAuto() && //
						!positionOffsets.right.isAuto()) {
					// Fixed width with only the right offset set: left takes the rest.
					positionOffsets.left.pixel = totalWidth - widthProperty.pixel - positionOffsets.right.pixel;
				} else if (considerScrollBars && //
						!positionOffsets.left.isAuto() && !positionOffsets.right.isAuto()) {
					// Auto width with both offsets set: the width fills what the offsets leave.
					widthProperty.pixel = totalWidth - positionOffsets.left.pixel - positionOffsets.right.pixel;
				} else {
					// Remaining case: fixed width, left set and right auto.
					assert positionOffsets.right.isAuto() && !positionOffsets.left.isAuto() && !considerScrollBars;
					positionOffsets.right.pixel = totalWidth - positionOffsets.left.pixel - widthProperty.pixel;
				}
			}

		} else {
			// Replaced boxes: the auto flags are captured first, because the steps below clear
			// them as values get fixed.
			boolean leftOffsetAuto = positionOffsets.left.isAuto();
			boolean rightOffsetAuto = positionOffsets.right.isAuto();
			boolean leftMarginAuto = marginEdge.left.isAuto();
			boolean rightMarginAuto = marginEdge.right.isAuto();

			// An auto width comes from the intrinsic width, or from the set height through the
			// intrinsic ratio.
			if (considerScrollBars) {
				if (heightProperty.isAuto()) {
					widthProperty.pixel = ((ReplacedElementFormatter) formatter).getIntrinsicWidthInCorePixels();
				} else {
					widthProperty.pixel = ((ReplacedElementFormatter) formatter).calculateWidthFromHeight(heightProperty.pixel);
				}
			}

			// Both offsets auto: the start offset in the containing block's direction takes the
			// static position.
			if (leftOffsetAuto && //
					rightOffsetAuto) {

				horizontalAutoAdjusted = true;

				if (isContainingBlockLeftToRight()) {
					positionOffsets.left.pixel = getAbsoluteLeftOffset();
					leftOffsetAuto = false;
				} else {
					positionOffsets.right.pixel = getAbsoluteRightOffset();
					rightOffsetAuto = false;
				}
			}

			// While an offset is still auto, auto margins become 0.
			if (leftOffsetAuto || rightOffsetAuto) {

				if (leftMarginAuto) {
					marginEdge.left.pixel = 0;
					leftMarginAuto = false;
				}

				if (rightMarginAuto) {
					marginEdge.right.pixel = 0;
					rightMarginAuto = false;
				}
			}

			// Width plus horizontal borders and padding.
			int occupiedSpace = borderEdge.left.pixel + borderEdge.right.pixel + paddingEdge.left.pixel + paddingEdge.right.pixel + widthProperty.pixel;
			if (leftMarginAuto && //
					rightMarginAuto) {
				// Two auto margins split the rest as for non-replaced boxes; when it is negative
				// only the start margin is set to 0.
				int totalWidth = containerWidth - positionOffsets.left.pixel - positionOffsets.right.pixel - occupiedSpace;
				if (totalWidth >= 0) {
					marginEdge.right.pixel = totalWidth / 2;
					marginEdge.left.pixel = totalWidth - marginEdge.right.pixel;
				} else {
					if (isContainingBlockLeftToRight()) {
						marginEdge.left.pixel = 0;
						leftMarginAuto = false;
					} else {
						marginEdge.right.pixel = 0;
						rightMarginAuto = false;
					}
				}
			} else if (leftOffsetAuto) {
				positionOffsets.left.pixel = containerWidth - positionOffsets.right.pixel - marginEdge.left.pixel - marginEdge.right.pixel - occupiedSpace;
			} else if (rightOffsetAuto) {
				positionOffsets.right.pixel = containerWidth - positionOffsets.left.pixel - marginEdge.left.pixel - marginEdge.right.pixel - occupiedSpace;
			} else if (leftMarginAuto) {
				marginEdge.left.pixel = containerWidth - positionOffsets.left.pixel - positionOffsets.right.pixel - marginEdge.right.pixel - occupiedSpace;
			} else if (rightMarginAuto) {
				marginEdge.right.pixel = containerWidth - positionOffsets.left.pixel - positionOffsets.right.pixel - marginEdge.left.pixel - occupiedSpace;
			} else if (isContainingBlockLeftToRight()) {
				positionOffsets.right.pixel = containerWidth - positionOffsets.left.pixel - marginEdge.left.pixel - marginEdge.right.pixel - occupiedSpace;
				if (positionOffsets.right.pixel < 0) {
					positionOffsets.right.pixel = 0;
				}
			} else {
				positionOffsets.left.pixel = containerWidth - positionOffsets.right.pixel - marginEdge.left.pixel - marginEdge.right.pixel - occupiedSpace;
				if (positionOffsets.left.pixel < 0) {
					positionOffsets.left.pixel = 0;
				}
			}
		}
	}

	void computeWidth(int availableWidth, boolean width //
			) {
		// width is true for an auto width; a table first takes its own computed width and then
		// clears the flag so the steps below keep that width.
		if (width) {
			TableFormatter tableFormatter = null;
			if (formatter.isTableFormatter()) {
				if (!isCaptionedContent()) {
					tableFormatter = (TableFormatter) formatter;
				}
			} else if (isAnonymousCaptionContainer() && getLastChild() != null) {
				Formatter childFormatter = getLastChild().getFormatter();
				if (childFormatter.isTableFormatter()) {
					tableFormatter = (TableFormatter) childFormatter;
				}
			}
			if (tableFormatter != null) {
				// we must compute the cell matrix to get a valid min/max width
				tableFormatter.getMatrix().computeCellMatrix();
				// The cell matrix must exist first; the table width comes from the available width
				// minus this box's surroundings.
				widthProperty.setPixelValue(tableFormatter.computeFormatterWidthForTable(availableWidth - surroundWidth));
				width = false;
			}
		}

		// Non-replaced inline boxes without a block formatter only get auto offsets and margins
		// set to 0; their width comes from line layout.
		if (isInline() && !isReplacedElement() && !formatter.isBlockFormatter()) {

			if (isPositioned()) {
				if (positionOffsets.left.isAuto()) {
					positionOffsets.left.setPixelValue(0);
				}
				if (positionOffsets.right.isAuto()) {
					positionOffsets.right.setPixelValue(0);
				}
			}

			if (marginEdge.left.isAuto()) {
				marginEdge.left.setPixelValue(0);
			}

			if (marginEdge.right.isAuto()) {
				marginEdge.right.setPixelValue(0);
			}

		} else if (isInline() && isReplacedElement()) {

			adjustReplacedWidth(width);

		} else if (isBlock() && !isReplacedElement() && isNormalFlow()) {

			// Normal-flow blocks resolve margins and width together.
			computeBlockWidth(availableWidth, width, //
					marginEdge.left.isAuto(), marginEdge.right.isAuto());

		} else if (isBlock() && isReplacedElement() && isNormalFlow()) {

			// Replaced blocks fix their width first, then resolve margins as for a fixed width.
			adjustReplacedWidth(width);

			computeBlockWidth(availableWidth, false, //
					marginEdge.left.isAuto(), marginEdge.right.isAuto());

		} else if (getFloatType(true) == 1 && !isReplacedElement()) {

			// Non-replaced boxes of float type 1: auto margins become 0 and an auto width shrinks
			// to fit.
			if (marginEdge.left.isAuto()) {
				marginEdge.left.setPixelValue(0);
			}

			if (marginEdge.right.isAuto()) {
				marginEdge.right.setPixelValue(0);
			}

			if (width) {
				widthProperty.pixel = computeAvailableWidth(availableWidth);
			}

		} else if (getFloatType(true) == 1 && isReplacedElement()) {

			adjustReplacedWidth(width);

		} else if (isAbsolutePositioned()) {

			// Absolute boxes take the full horizontal resolution above.
			computeAbsoluteHorizontal(availableWidth, width);

		} else if (isInline() && formatter.isBlockFormatter() && !isReplacedElement() && isNormalFlow()) {

			// Inline boxes with a block formatter in normal flow shrink an auto width to fit and
			// zero their auto margins.
			if (width) {
				widthProperty.pixel = computeAvailableWidth(availableWidth);
			}

			if (marginEdge.left.isAuto()) {
				marginEdge.left.pixel = 0;
			}

			if (marginEdge.right.isAuto()) {
				marginEdge.right.pixel = 0;
			}

		} else if (isInline() && formatter.isBlockFormatter() && isReplacedElement() && isNormalFlow()) {

			adjustReplacedWidth(width);

		}
	}

	/**
	 * Computes the vertical position, margins and height of absolutely positioned elements.
	 */
	void computeAbsoluteVertical(final int containerHeight, final boolean containerHeightExceedsAvailableSpace) {
		assert isAbsolutePositioned();

		if (!isReplacedElement()) {

			// Both offsets auto with auto height: top takes the static position and bottom the
			// rest.
			if (positionOffsets.top.isAuto() && //
					containerHeightExceedsAvailableSpace && //
					positionOffsets.bottom.isAuto()) {

				positionOffsets.top.pixel = getAbsoluteTopOffset();

				verticalAutoAdjusted = true;

				// The assertions expect auto margins to hold 0 pixels already.
				assert !marginEdge.top.isAuto() || marginEdge.top.pixel == 0;
				if (marginEdge.top.isAuto()) {
					marginEdge.top.pixel = 0;
				}

				assert !marginEdge.bottom.isAuto() || marginEdge.bottom.pixel == 0;
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.pixel = 0;
				}

				// E.g. container 800, static top 100 and height 200 with no margins, borders or
				// padding give bottom 500.
				positionOffsets.bottom.pixel = containerHeight - positionOffsets.top.pixel - //
						marginEdge.top.pixel - borderEdge.top.pixel - paddingEdge.top.pixel - heightProperty.pixel - //
						paddingEdge.bottom.pixel - borderEdge.bottom.pixel - marginEdge.bottom.pixel;

			} else if (!positionOffsets.top.isAuto() && //
					!containerHeightExceedsAvailableSpace && //
					!positionOffsets.bottom.isAuto()) {

				// Fixed height with both offsets set: two auto margins split the room, bottom
				// rounded down and top taking the rest; a fixed top margin leaves bottom to take
				// the rest, clamped at 0.
				int totalHeight = containerHeight - //
						positionOffsets.top.pixel - borderEdge.top.pixel - paddingEdge.top.pixel - heightProperty.pixel - //
						paddingEdge.bottom.pixel - borderEdge.bottom.pixel - positionOffsets.bottom.pixel;

				if (marginEdge.top.isAuto()) {

					if (marginEdge.bottom.isAuto()) {
						marginEdge.bottom.pixel = totalHeight / 2;
					}

					marginEdge.top.pixel = totalHeight - marginEdge.bottom.pixel;

				} else {

					marginEdge.bottom.pixel = totalHeight - marginEdge.top.pixel;

					if (marginEdge.bottom.pixel < 0) {
						marginEdge.bottom.pixel = 0;
					}
				}

			} else {

				assert !marginEdge.top.isAuto() || marginEdge.top.pixel == 0;
				if (marginEdge.top.isAuto()) {
					marginEdge.top.pixel = 0;
				}

				assert !marginEdge.bottom.isAuto() || marginEdge.bottom.pixel == 0;
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.pixel = 0;
				}

				// Other cases: auto margins become 0 and totalHeight is the room for offsets and
				// height.
				int totalHeight = containerHeight - //
						marginEdge.top.pixel - borderEdge.top.pixel - paddingEdge.top.pixel - //
						paddingEdge.bottom.pixel - borderEdge.bottom.pixel - marginEdge.bottom.pixel;

				if (positionOffsets.top.isAuto() && //
						containerHeightExceedsAvailableSpace && //
						!positionOffsets.bottom.isAuto()) {

					// Auto height with only bottom set: the current margin box height stands in
					// for the height property.
					positionOffsets.top.pixel = totalHeight - boxRectangle.height - positionOffsets.bottom.pixel;

				} else if (positionOffsets.top.isAuto() && //
						positionOffsets.bottom.isAuto() && //
						!containerHeightExceedsAvailableSpace) {

					positionOffsets.top.pixel = getAbsoluteTopOffset();

					verticalAutoAdjusted = true;

					positionOffsets.bottom.pixel = totalHeight - positionOffsets.top.pixel - heightProperty.pixel;
				} else if (containerHeightExceedsAvailableSpace && //
						positionOffsets.bottom.isAuto() && !positionOffsets.top.isAuto()) {

					positionOffsets.bottom.pixel = totalHeight - positionOffsets.top.pixel - boxRectangle.height;
				} else if (positionOffsets.top.isAuto() && //
						!containerHeightExceedsAvailableSpace && //
						!positionOffsets.bottom.isAuto()) {

					positionOffsets.top.pixel = totalHeight - heightProperty.pixel - positionOffsets.bottom.pixel;
				} else if (containerHeightExceedsAvailableSpace && //
						!positionOffsets.top.isAuto() && !positionOffsets.bottom.isAuto()) {

					// Auto height with both offsets set: the height fills the rest.
					heightProperty.pixel = totalHeight - positionOffsets.top.pixel - positionOffsets.bottom.pixel;
				} else {

					assert positionOffsets.bottom.isAuto() && !positionOffsets.top.isAuto() && !containerHeightExceedsAvailableSpace;
					positionOffsets.bottom.pixel = totalHeight - positionOffsets.top.pixel - heightProperty.pixel;
				}
			}

		} else {
			boolean topOffsetAuto = positionOffsets.top.isAuto();
			boolean bottomOffsetAuto = positionOffsets.bottom.isAuto();
			boolean topMarginAuto = marginEdge.top.isAuto();
			boolean bottomMarginAuto = marginEdge.bottom.isAuto();

			// An auto height comes from the intrinsic height when the width is auto, otherwise
			// from the width through the ratio.
			if (containerHeightExceedsAvailableSpace && widthProperty.isAuto()) {
				heightProperty.pixel = ((ReplacedElementFormatter) formatter).getIntrinsicHeightInCorePixels();
			} else if (containerHeightExceedsAvailableSpace && !widthProperty.isAuto()) {
				heightProperty.pixel = ((ReplacedElementFormatter) formatter).calculateHeightFromWidth(widthProperty.pixel);
			}

			// Both offsets auto: top takes the static position.
			if (topOffsetAuto && bottomOffsetAuto) {

				positionOffsets.top.pixel = getAbsoluteTopOffset();

				topOffsetAuto = false;
				verticalAutoAdjusted = true;

			}

			// While bottom is auto, auto margins become 0.
			if (bottomOffsetAuto) {

				if (topMarginAuto) {
					marginEdge.top.pixel = 0;
					topMarginAuto = false;
				}

				if (bottomMarginAuto) {
					marginEdge.bottom.pixel = 0;
					bottomMarginAuto = false;
				}
			}

			int occupiedSpace = borderEdge.top.pixel + borderEdge.bottom.pixel + paddingEdge.top.pixel + paddingEdge.bottom.pixel + heightProperty.pixel;
			if (topMarginAuto && bottomMarginAuto) {
				int totalHeight = containerHeight - positionOffsets.top.pixel - positionOffsets.bottom.pixel - occupiedSpace;
				// Two auto margins split the rest, the top one taking the odd pixel.
				marginEdge.bottom.pixel = totalHeight / 2;
				marginEdge.top.pixel = totalHeight - marginEdge.bottom.pixel;
			} else if (topOffsetAuto) {
				positionOffsets.top.pixel = containerHeight - //
						marginEdge.top.pixel - marginEdge.bottom.pixel - //
						positionOffsets.bottom.pixel - occupiedSpace;
			} else if (bottomOffsetAuto) {
				positionOffsets.bottom.pixel = containerHeight - //
						marginEdge.top.pixel - marginEdge.bottom.pixel - //
						positionOffsets.top.pixel - occupiedSpace;
			} else if (topMarginAuto) {
				marginEdge.top.pixel = containerHeight - //
						marginEdge.bottom.pixel - positionOffsets.top.pixel - positionOffsets.bottom.pixel - occupiedSpace;
			} else if (bottomMarginAuto) {
				marginEdge.bottom.pixel = containerHeight - //
						marginEdge.top.pixel - positionOffsets.top.pixel - positionOffsets.bottom.pixel - occupiedSpace;
			} else {
				// Overconstrained: the bottom offset gives way and is clamped at 0.
				positionOffsets.bottom.pixel = containerHeight - marginEdge.top.pixel - //
						marginEdge.bottom.pixel - positionOffsets.top.pixel - occupiedSpace;
				if (positionOffsets.bottom.pixel < 0) {
					positionOffsets.bottom.pixel = 0;
				}
			}
		}
	}

	void computeHeight(final int containerHeight, boolean containerHeightExceedsAvailableSpace) {

		// Non-replaced inline boxes without block formatter are skipped, since their height comes
		// from their lines.
		if (!isInline() || isReplacedElement() || formatter.isBlockFormatter()) {

			// Replaced inline, normal-flow block or float type 1 boxes: auto vertical margins
			// become 0 and an auto height is derived like the width in adjustReplacedWidth.
			if (isReplacedElement() && (isInline() || //
					isBlock() && isNormalFlow() || getFloatType(true) == 1)) {
				if (marginEdge.top.isAuto()) {
					marginEdge.top.setPixelValue(0);
				}
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.setPixelValue(0);
				}
				if (containerHeightExceedsAvailableSpace) {
					ReplacedElementFormatter replica = (ReplacedElementFormatter) formatter;
					// Intrinsic height first, then the ratio from the width, then 150 CSS pixels
					// converted to core pixels.
					if (widthProperty.isAuto() && replica.hasIntrinsicHeight()) {
						heightProperty.setPixelValue(replica.getIntrinsicHeightInCorePixels());
					} else if (replica.hasIntrinsicRatio() && //
							(!widthProperty.isAuto() || !replica.hasIntrinsicHeight() && replica.hasIntrinsicWidth())) {
						// resolve the height from the width using the intrinsic ratio
						heightProperty.setPixelValue(replica.calculateHeightFromWidth(widthProperty.pixel));
					} else {
						heightProperty.pixel = Math.round(viewRoot.getCorePixel(150.0F));
					}
				}
			} else if (isBlock() && !isReplacedElement() && isNormalFlow() && getOverflowMode() == 294) {

				// Normal-flow blocks with overflow 294 only zero their auto margins; their height
				// comes from the formatter.
				if (marginEdge.top.isAuto()) {
					marginEdge.top.pixel = 0;
				}

				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.pixel = 0;
				}

			} else if (isAbsolutePositioned()) {

				// Absolute boxes take the full vertical resolution.
				computeAbsoluteVertical(containerHeight, containerHeightExceedsAvailableSpace);

			} else if (!isReplacedElement() && (isBlock() && isNormalFlow() && getOverflowMode() != 294 || //
					isInline() && formatter.isBlockFormatter() || //
					getFloatType(true) == 1)) {

				// Other non-replaced block formatting boxes also only zero their auto margins.
				if (marginEdge.top.isAuto()) {
					marginEdge.top.pixel = 0;
				}

				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.pixel = 0;
				}
			}
		}
	}

	/**
	 * Computes width and height of a replaced element from its intrinsic size, respecting min/max constraints.
	 */
	void computeReplacedSize() {

		// Fits the intrinsic size into the min and max bounds, keeping the aspect ratio where the
		// bounds allow.
		ReplacedElementFormatter replacedElementFormatter = (ReplacedElementFormatter) formatter;
		int intrinsicWidth = replacedElementFormatter.getIntrinsicWidthInCorePixels();
		int intrinsicHeight = replacedElementFormatter.getIntrinsicHeightInCorePixels();

		// Missing bounds become 0 and Integer.MAX_VALUE.
		int minW = minWidth != null ? minWidth.pixel : 0;
		int maxW = maxWidth != null ? maxWidth.pixel : Integer.MAX_VALUE;
		int minH = minHeight != null ? minHeight.pixel : 0;
		int maxH = maxHeight != null ? maxHeight.pixel : Integer.MAX_VALUE;

		// ensure that the max values are not below the min values
		maxW = Math.max(minW, maxW);
		// E.g. min-height 100 with max-height 80 turns maxH into 100.
		maxH = Math.max(minH, maxH);

		// Both dimensions too large: the smaller scale factor wins; e.g. intrinsic 400x200 into
		// 200x200 gives factors 0.5 and 1.0, so width 200 and height 100.
		if (intrinsicWidth > maxW && intrinsicHeight > maxH) {
			float factorW = (float) maxW / intrinsicWidth;
			float factorH = (float) maxH / intrinsicHeight;
			if (factorW <= factorH) {
				widthProperty.pixel = maxW;
				heightProperty.pixel = Math.max(minH, Math.round(factorW * intrinsicHeight));
			} else {
				widthProperty.pixel = Math.max(minW, Math.round(factorH * intrinsicWidth));
				heightProperty.pixel = maxH;
			}
		} else if (intrinsicWidth < minW && intrinsicHeight < minH) {
			float factorW = (float) minW / intrinsicWidth;
			float factorH = (float) minH / intrinsicHeight;
			if (factorW <= factorH) {
				widthProperty.pixel = Math.min(maxW, Math.round(factorH * intrinsicWidth));
				heightProperty.pixel = minH;
			} else {
				widthProperty.pixel = minW;
				heightProperty.pixel = Math.min(maxH, Math.round(factorW * intrinsicHeight));
			}
		} else {
			// Only one bound violated: that dimension is clamped and the other follows the ratio
			// within its own bounds; e.g. intrinsic 50x40 with min-width 100 gives 100x80.
			if (intrinsicWidth < minW) {
				widthProperty.pixel = minW;
				if (intrinsicHeight > maxH) {
					heightProperty.pixel = maxH;
				} else {
					// Multiplying before dividing keeps the ratio up to a single rounding.
					int temp = minW * intrinsicHeight;
					heightProperty.pixel = Math.min(Math.round((float) temp / intrinsicWidth), maxH);
				}
			} else if (intrinsicWidth > maxW) {
				widthProperty.pixel = maxW;
				if (intrinsicHeight < minH) {
					heightProperty.pixel = minH;
				} else {
					int temp = maxW * intrinsicHeight;
					heightProperty.pixel = Math.max(Math.round((float) temp / intrinsicWidth), minH);
				}
			} else if (intrinsicHeight > maxH) {
				widthProperty.pixel = Math.max(Math.round((float) (maxH * intrinsicWidth) / intrinsicHeight), minW);
				heightProperty.pixel = maxH;
			} else if (intrinsicHeight < minH) {
				widthProperty.pixel = Math.min(Math.round((float) (minH * intrinsicWidth) / intrinsicHeight), maxW);
				heightProperty.pixel = minH;
			} else {
				// Within all bounds the intrinsic size is used unchanged.
				widthProperty.pixel = intrinsicWidth;
				heightProperty.pixel = intrinsicHeight;
			}
		}
	}

	void computeUsedDimensions(int containerWidth, int containerHeight) {

		// Percentages of min and max resolve against the container minus surroundings, never below
		// 0; e.g. container 500 with 40 of surroundings gives 460.
		int contentWidth = Math.max(0, containerWidth - surroundWidth);
		int contentHeight = Math.max(0, containerHeight - surroundHeight);

		if (minWidth != null) {
			minWidth.computeAbsolute(contentWidth);
		}

		if (maxWidth != null) {
			maxWidth.computeAbsolute(contentWidth);
		}

		if (minHeight != null) {
			minHeight.computeAbsolute(contentHeight);
		}

		if (maxHeight != null) {
			maxHeight.computeAbsolute(contentHeight);
		}

		boolean heightIsAuto = heightProperty.isAuto();

		// Replaced elements with both dimensions auto size through computeReplacedSize, then only
		// resolve margins and offsets with the auto flags false.
		if (isReplacedElement() && widthProperty.isAuto() && heightIsAuto) {

			computeReplacedSize();

			computeWidth(containerWidth, false);
			computeHeight(containerHeight, false);

		} else {
			int percentageBase = contentWidth;
			// Captioned content resolves its percentage width against the rectangle its parent's
			// getBoxRectangle returns, minus its own surroundings.
			if (isCaptionedContent()) {
				percentageBase = Math.max(0, getParent().getBoxRectangle().width - surroundWidth);
			}

			widthProperty.computeAbsolute(percentageBase);
			heightProperty.computeAbsolute(contentHeight);

			// The auto flag lets computeWidth derive the width.
			computeWidth(containerWidth, widthProperty.isAuto());

			// normalize
			if (maxWidth != null && //
					widthProperty.pixel > maxWidth.pixel) {

				// max-width clamps and margins are recomputed with the width now fixed; min-width
				// is applied afterwards, so it wins on conflict.
				widthProperty.setPixelValue(maxWidth.pixel);
				computeWidth(containerWidth, false);
			}

			if (minWidth != null && //
					widthProperty.pixel < minWidth.pixel) {

				widthProperty.setPixelValue(minWidth.pixel);
				computeWidth(containerWidth, false);
			}

			// Gets the auto flag captured before computeAbsolute ran, so the auto state is from
			// the style.
			computeHeight(containerHeight, heightIsAuto);

			// normalize
			if (maxHeight != null && //
					heightProperty.pixel > maxHeight.pixel) {

				// max-height clamps first and min-height afterwards, so min wins on conflict.
				heightProperty.setPixelValue(maxHeight.pixel);
				computeHeight(containerHeight, false);
			}

			if (minHeight != null && //
					heightProperty.pixel < minHeight.pixel) {

				heightProperty.setPixelValue(minHeight.pixel);
				computeHeight(containerHeight, false);
			}
		}
	}

	/**
	 * Compute the margin, padding and border values.
	 */
	protected void computeSurroundingAreas() {
		// E.g. margin 10, border 2 and padding 5 on each side give surroundLeft 17 and
		// surroundWidth 34.
		surroundLeft = marginEdge.left.pixel + borderEdge.left.pixel + paddingEdge.left.pixel;
		surroundRight = marginEdge.right.pixel + borderEdge.right.pixel + paddingEdge.right.pixel;
		surroundWidth = surroundLeft + surroundRight;

		surroundTop = marginEdge.top.pixel + borderEdge.top.pixel + paddingEdge.top.pixel;
		surroundBottom = marginEdge.bottom.pixel + borderEdge.bottom.pixel + paddingEdge.bottom.pixel;
		surroundHeight = surroundTop + surroundBottom;
	}

	/**
	 * @return margin + border + padding size above the content
	 */
	public int getSurroundingAreaTop() {
		return surroundTop;
	}

	/**
	 * @return margin + border + padding size below the content
	 */
	public int getSurroundingAreaBottom() {
		return surroundBottom;
	}

	/**
	 * @return margin + border + padding size left of the content
	 */
	public int getSurroundingAreaLeft() {
		return surroundLeft;
	}

	/**
	 * @return margin + border + padding size right of the content
	 */
	public int getSurroundingAreaRight() {
		return surroundRight;
	}

	/**
	 * @return the horizontal surrounding area, including margin, border and padding
	 */
	public int getSurroundingAreaWidth() {
		return surroundWidth;
	}

	/**
	 * @return the vertical surrounding area, including margin, border and padding
	 */
	public int getSurroundingAreaHeight() {
		return surroundHeight;
	}

	void updateSurroundings() {
		computeSurroundingAreas();
		// The content offset is the left and top surroundings plus the top adjustment; when the
		// formatter reports a change, the children's cached positions are invalidated.
		if (formatter.setContentOffset(surroundLeft, surroundTop + getTopOffsetAdjustment())) {
			invalidateComputedPositionChildren();
		}
	}

	/**
	 * Updates the style and computes the used dimensions, margins, borders and paddings.
	 */
	public void computeUsedValues() {

		// Cleared so only this pass's static position choices are recorded.
		horizontalAutoAdjusted = false;
		verticalAutoAdjusted = false;

		updateStyle();

		// Offsets, margins, padding and sizes all resolve their percentages against this
		// rectangle.
		Rectangle rectangle = getBoxRectangle();

		int rectangleWidth = rectangle.width;
		int rectangleHeight = rectangle.height;

		if (isPositioned()) {
			positionOffsets.computeAbsoluteLengths(rectangleWidth, rectangleHeight);
		}

		// Margins and padding use the width as base on all four sides.
		marginEdge.computeAbsoluteUniform(rectangleWidth);

		paddingEdge.computeAbsoluteUniform(rectangleWidth);

		// Computed before computeUsedDimensions, which reads surroundWidth and surroundHeight;
		// margins changed there are picked up again by updateSurroundings at the end.
		computeSurroundingAreas();

		computeUsedDimensions(rectangleWidth, rectangleHeight);

		if (borderLength != null) {
			// Resolves against the border box width: borders, padding and content width.
			borderLength.computeAbsolute(borderEdge.left.pixel + paddingEdge.left.pixel + widthProperty.pixel
					+ paddingEdge.right.pixel + borderEdge.right.pixel);
		}

		updateSurroundings();
	}

	final boolean isVisibleInClip() {
		// Tests the repaint rectangle, which includes outline and markers, against the clip port.
		return isVisible() && intersectsRepaintRectangle(viewRoot.getClipportRectangle());
	}

	public final boolean paintContent(Rectangle rectangle) {
		// A null rectangle counts as painting everything.
		if (rectangle == null) {
			return true;
		} else {
			return intersectsClip(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
		}
	}

	final boolean intersectsClip(int x, int y, int width, int height) {
		if (!isVisible()) {
			return false;
		} else {
			Rectangle clipPort = viewRoot.getClipportRectangle();
			// A null clip port counts as intersecting.
			return clipPort == null || AWTToolkit.intersects(clipPort, x, y, width, height);
		}
	}

	final boolean isClipVisible() {
		// Only page boxes are culled here; all other boxes always paint their content.
		if (isPageBox()) {
			return isVisibleInClip();
		} else {
			return true;
		}
	}

	boolean intersectsRepaintRectangle(Rectangle rectangle) {
		return rectangle == null || AWTToolkit.intersects(rectangle, repaintRectangle);
	}

	public int getTop() {
		return contentOrigin.y;
	}

	public int getBottom() {
		// Bottom of the margin box relative to the parent, as contentOrigin is parent-relative.
		return contentOrigin.y + boxRectangle.height;
	}

	int getRight() {
		return contentOrigin.x + boxRectangle.width;
	}

	public final boolean isAnonymousReplacedElement() {
		// True for a view that shares its node with its parent and has no pseudo element.
		return node != null && getParent() != null && getParent().node == node && pseudoElement == null;
	}

	final ComputedCSSStyleDeclaration getNodeStyle() {
		// Nodeless boxes use the inherited style of the parent's computed style.
		if (node == null) {
			return getParent().getComputedStyle().getInheritedStyle();
		} else {
			return viewRoot.getCSSStyledDocument().getStyleFor(node, pseudoElement);
		}
	}

	ComputedCSSStyleDeclaration determineComputedStyle() {
		// Anonymous boxes inherit from the parent; an anonymous caption container takes the node
		// style when replaced, else a caption container style built from the node style and
		// "-ro-replacedelement".
		if (isAnonymous()) {

			ComputedCSSStyleDeclaration baseStyle = getParent().getComputedStyle().getInheritedStyle();
			if (isAnonymousCaptionContainer()) {
				if (replacedElementClass != null) {
					return viewRoot.getCSSStyledDocument().getStyleFor(node, pseudoElement);
				} else {
					return baseStyle.getAnonymousCaptionContainerStyle(
							viewRoot.getCSSStyledDocument().getStyleFor(node, pseudoElement),
							"-ro-replacedelement");
				}
			} else {
				return baseStyle;
			}
		} else if (isCaptionedContent()) {
			// Captioned content takes the captioned-content style of its parent's node style.
			return ((BoxView) getParent()).getNodeStyle().getCaptionedContentStyle();

		} else {
			return viewRoot.getCSSStyledDocument().getStyleFor(node, pseudoElement);
		}
	}

	/**
	 * Utility to retrieve a property CSS value from property name.
	 * 
	 * @param propertyName
	 * @return the associated value or ""
	 */
	public final String getPropertyValue(String propertyName) {
		CSSValueImpl value = getCSSValue(propertyName);
		if (value != null) {
			return value.getCssText();
		} else {
			return "";
		}
	}

	/**
	 * Utility to retrieve the CSS value for a propertyName.
	 * 
	 * @param propertyName
	 *            the name of the requested CSS property, e.g. "background-color"
	 * @return the computed CSS value from property name
	 * @see #getComputedStyle()
	 */
	public final CSSValueImpl getCSSValue(String propertyName) {
		ComputedCSSStyleDeclaration style = getComputedStyle();
		// The declaration is cast to NonOMProperty; a missing declaration gives null.
		NonOMProperty property = (NonOMProperty) style.getPropertyDeclarationSimple(propertyName);
		return property != null ? property.getValue() : null;
	}

	/**
	 * Utility to retrieve the CSS numerical value for a propertyName.
	 * 
	 * @param propertyName
	 *            the name of the requested CSS property, e.g. "background-color"
	 * @return the computed CSS value from property name
	 * @see #getComputedStyle()
	 */
	public final short getCSSNumericalStringValue(String propertyName) {
		CSSValueImpl value = getCSSValue(propertyName);
		// 0 stands for a missing value, which computeDisplayValue and computePositionValue replace
		// with their defaults.
		return value != null ? value.getNumericalStringValue() : (short) 0;
	}

	/**
	 * Utility to access color properties. For inherited properties the ancestors are searched if the current style
	 * defines no color.
	 * 
	 * @param colorProperty
	 *            the color CSS attribute
	 * @return the final Color
	 */
	final Color findColorProperty(final String colorProperty) {
		// Walks up from this box: the first colour found wins, but a missing colour leads to the
		// parent only for inherited properties; otherwise the property's initial value is parsed.
		BoxView view = this;
		boolean inheritFound = false;
		Color color;
		do {
			CSSValueImpl value = view.getCSSValue(colorProperty);
			color = parseColorValue(value);
			// A box directly under the view root ends the walk.
			if (view.getParent().isViewRoot()) {
				break;
			} else {
				if (!inheritFound && color == null && //
						ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES.contains(colorProperty)) {
					inheritFound = true;
				}
				view = (BoxView) view.getParent();
				// The walk goes on only while no colour was found and the property is inherited; a
				// non-inherited property stops after this box.
				if (color != null || !inheritFound) {
					break;
				}
			}
		} while (true);
		if (color != null) {
			return color;
		} else {
			// Fallback: the initial value from the default initial style.
			CSSValueImpl initialValue = (CSSValueImpl) ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE
					.getPropertyCSSValue(colorProperty);
			return parseColorValue(initialValue);
		}
	}

	/**
	 * Parses a Color, which returns null in case of an illegal color token.
	 * 
	 * @param value
	 *            the color value
	 * @return a Color instance or null
	 */
	final Color parseColorValue(CSSValueImpl value) {
		try {
			return viewRoot.getColorConverter().parseCssValue(value);
		} catch (DallaTorException e) {
			// A parse failure is recorded on the root as its terminating exception, and null is returned in
			// place of a color.
			viewRoot.setTerminatingException(e);
		}
		return null;
	}

	final Color findColorWithFallback(String colorProperty) {
		// A null result falls back to the "color" property.
		Color borderColor = findColorProperty(colorProperty);
		if (borderColor == null) {
			borderColor = findColorProperty("color");
		}
		return borderColor;
	}

	/**
	 * See {@link #updateImage(ImageWrapper, CSSValueImpl, boolean, boolean)}, without concatenation.
	 */
	public ImageWrapper updateImage(ImageWrapper imageWrapper, CSSValueImpl cssValue, boolean forceBackground) {
		return updateImage(imageWrapper, cssValue, forceBackground, false);
	}

	/**
	 * Loads the image of the CSS value into the given or a new wrapper.
	 * 
	 * @param imageWrapper
	 *            the optional wrapper. If it is null a new one is created, otherwise it is reused. If the value has no
	 *            loadable destination, the wrapper is unregistered and null is returned.
	 * @param cssValue
	 *            the CSS token to load
	 * @param forceBackground
	 *            passed on to the loading of the image
	 * @param concatenate
	 *            if true, the concatenated loadable destination of the value is used
	 * @return an image wrapper or null
	 */
	public ImageWrapper updateImage(ImageWrapper imageWrapper, CSSValueImpl cssValue, boolean forceBackground, boolean concatenate) {
		// With concatenate the toolkit joins the value's loadable destinations; otherwise only a
		// loadable value's string is used.
		String location = null;
		if (concatenate) {
			location = CSSToolkit.getConcatenatedLoadableDestination(cssValue);
		} else if (cssValue.isLoadableDestination()) {
			location = cssValue.getStringValue();
		}

		// An empty or missing location skips loading: any given wrapper is unregistered and null
		// returned.
		if (StringToolkit.hasContent(location)) {
			try {
				if (imageWrapper == null) {
					imageWrapper = new ImageWrapper(this);
				} else {
					// A reused wrapper is unregistered before it loads the new location.
					imageWrapper.unregister();
				}

				imageWrapper.load(location, forceBackground);
				Image image = imageWrapper.getImage();
				// A wrapper that produced no image is returned as null.
				if (image == null) {
					imageWrapper = null;
				}
				return imageWrapper;

			} catch (Throwable throwable) {
				// Failures are logged as resource warnings when a log exists, then fall through to
				// unregister the wrapper.
				Log log = getViewRoot().getLog();
				if (log != null) {
					log.resourceWarning("Image URL %%url%% is invalid", location, throwable);
				}
			}
		}
		if (imageWrapper != null) {
			imageWrapper.unregister();
		}
		return null;
	}

	void updateBoxStyle() {
		// Caption type, direction and visibility are read for every box, anonymous or not.
		captionType = computeCaptionType();
		directionValue = getCSSNumericalStringValue("direction");

		visibilityValue = getCSSNumericalStringValue("visibility");

		// Anonymous boxes other than caption containers get only their border colours cleared;
		// their edges, sizes and background keep their previous values.
		if (isAnonymous() && !isAnonymousCaptionContainer()) {

			borderColors.setTopColor(null);
			borderColors.setRightColor(null);
			borderColors.setBottomColor(null);
			borderColors.setLeftColor(null);

		} else {
			// The resolution and the conversion factor are shared by every length loaded below.
			int dpi = (int) viewRoot.getCssPixelResolution();
			float correctionFactor = viewRoot.getPixelConversionFactor();

			// The cached types are refreshed before isPositioned, isReplacedElement and the
			// containing block are used below.
			displayValue = computeDisplayValue();
			positionValue = computePositionValue();
			replacedElementClass = computeReplacedClass();
			pageName = computePageNameValue();

			// Positioned boxes load their offsets, all others drop them.
			if (isPositioned()) {
				if (positionOffsets == null) {
					positionOffsets = new Edge((short) 3);
				}
				positionOffsets.loadFromStyle(getComputedStyle(), dpi, correctionFactor);
			} else {
				positionOffsets = null;
			}

			// Non-replaced inline boxes, rows and row groups get an auto width and no min or max.
			if (isInline() && !isReplacedElement() || isTableRow() || isTableRowGroup()) {
				widthProperty.setFromCSSValue(CSSStyleDeclarationImplStatics.VALUE_AUTO, dpi, correctionFactor);
				minWidth = null;
				maxWidth = null;
			} else {
				updateWidthProperties(getContainingBlockBox(), correctionFactor, dpi);
			}

			if (isInline() && !isReplacedElement()) {
				heightProperty.setFromCSSValue(CSSStyleDeclarationImplStatics.VALUE_AUTO, dpi, correctionFactor);
				minHeight = null;
				maxHeight = null;
			} else {
				updateHeightProperties(getContainingBlockBox(), correctionFactor, dpi);
			}

			// borders, paddings and margins
			marginEdge.loadFromStyle(getComputedStyle(), dpi, correctionFactor);
			borderEdge.loadFromStyle(getComputedStyle(), dpi, correctionFactor);
			paddingEdge.loadFromStyle(getComputedStyle(), dpi, correctionFactor);
			// Surroundings are refreshed from the new edges before any layout reads them.
			computeSurroundingAreas();

			// border styles
			borderStyles.setTopStyle(getCSSNumericalStringValue("border-top-style"));
			borderStyles.setRightStyle(getCSSNumericalStringValue("border-right-style"));
			borderStyles.setBottomStyle(getCSSNumericalStringValue("border-bottom-style"));
			borderStyles.setLeftStyle(getCSSNumericalStringValue("border-left-style"));

			// border-colors
			borderColors.setTopColor(findColorWithFallback("border-top-color"));
			// Each side's colour falls back to "color" through findColorWithFallback.
			borderColors.setRightColor(findColorWithFallback("border-right-color"));
			borderColors.setBottomColor(findColorWithFallback("border-bottom-color"));
			borderColors.setLeftColor(findColorWithFallback("border-left-color"));

			// border-radii
			borderRadii.setTopLeft(getCSSValue("border-top-left-radius"), dpi, correctionFactor);
			// Radii are loaded here but resolved against the border box only in placeBox.
			borderRadii.setTopRight(getCSSValue("border-top-right-radius"), dpi, correctionFactor);
			borderRadii.setBottomRight(getCSSValue("border-bottom-right-radius"), dpi, correctionFactor);
			borderRadii.setBottomLeft(getCSSValue("border-bottom-left-radius"), dpi, correctionFactor);

			// A border length is kept only for a length or percentage that is not exactly 0
			// pixels; any other value leaves it null.
			CSSValueImpl borderLengthValue = getCSSValue("-ro-border-length");
			if (borderLengthValue != null && borderLengthValue.isLengthOrPercentage()) {
				if (borderLength == null) {
					borderLength = new LengthProperty();
				}
				borderLength.setFromCSSValue(borderLengthValue, dpi, correctionFactor);
				if (borderLength.isPixel() && borderLength.pixel == 0) {
					borderLength = null;
				}
			} else {
				borderLength = null;
			}

			// outline
			outlineStyle = getCSSValue("outline-style").getNumericalStringValue();
			// An outline is kept only when its style is not 1 and a colour is found; without
			// colour only the width is cleared, for style 1 both are.
			if (outlineStyle != 1) {
				outlineColor = findColorProperty("outline-color");
				if (outlineColor != null) {
					if (outlineWidth == null) {
						outlineWidth = new LengthProperty();
					}
					outlineWidth.setFromDeclaration(getComputedStyle(), "outline-width", dpi, correctionFactor);
				} else {
					outlineWidth = null;
				}
			} else {
				outlineWidth = null;
				outlineColor = null;
			}

			// background
			backgroundColor = findColorProperty("background-color");

			// Size defaults to auto per axis; a background-size list of two sets both axes, a
			// non-list value (length 0) only the x axis.
			CSSValueImpl imageValue = getCSSValue("background-image");
			CSSValueImpl sizeXValue = CSSStyleDeclarationImplStatics.VALUE_AUTO;
			CSSValueImpl sizeYValue = CSSStyleDeclarationImplStatics.VALUE_AUTO;

			if (imageValue.isLoadableDestination()) {
				CSSValueImpl backgroundSizeValue = getCSSValue("background-size");
				if (backgroundSizeValue != null) {
					if (backgroundSizeValue.getLength() >= 2) {
						sizeXValue = (CSSValueImpl) backgroundSizeValue.item(0);
						sizeYValue = (CSSValueImpl) backgroundSizeValue.item(1);
					} else if (backgroundSizeValue.getLength() == 0) {
						sizeXValue = backgroundSizeValue;
					}
				}
				// a zero background size paints no image
				if (sizeXValue.isLengthOrPercentage() //
						&& sizeXValue.getFloatValue(sizeXValue.getPrimitiveType()) == 0.0F || //
						sizeYValue.isLengthOrPercentage() //
								&& sizeYValue.getFloatValue(sizeYValue.getPrimitiveType()) == 0.0F) {
					backgroundImageWrapper = null;
				} else {
					// Otherwise the image is loaded, reusing the existing wrapper.
					backgroundImageWrapper = updateImage(
							backgroundImageWrapper,
							getCSSValue("background-image"),
							false);
				}
			} else {
				backgroundImageWrapper = null;
			}

			if (backgroundImageWrapper != null) {

				// Attachment, repeat, position and size are read only with a loaded image;
				// otherwise all are reset to their defaults below.
				backgroundAttachment = getCSSNumericalStringValue("background-attachment");
				backgroundRepeat = getCSSNumericalStringValue("background-repeat");

				// image position
				CSSValueImpl backgroundPositionValue = getCSSValue("background-position");

				// Position needs exactly two items; any other shape leaves both axes null.
				if (backgroundPositionValue.getLength() == 2) {
					if (backgroundPosX == null) {
						backgroundPosX = new LengthProperty();
						backgroundPosY = new LengthProperty();
					}
					backgroundPosX.setFromCSSValue((CSSValueImpl) backgroundPositionValue.item(0), dpi, correctionFactor);
					backgroundPosY.setFromCSSValue((CSSValueImpl) backgroundPositionValue.item(1), dpi, correctionFactor);
				} else {
					backgroundPosX = null;
					backgroundPosY = null;
				}

				// An auto axis is normalized to the shared auto value before the lengths are
				// loaded.
				boolean xAuto = sizeXValue.isAutoBackgroundSize();
				boolean yAuto = sizeYValue.isAutoBackgroundSize();

				if (xAuto && yAuto) {
					backgroundSizeX = null;
					backgroundSizeY = null;
				} else {
					if (backgroundSizeX == null) {
						backgroundSizeX = new LengthProperty();
						backgroundSizeY = new LengthProperty();
					}
					if (xAuto) {
						sizeXValue = CSSStyleDeclarationImplStatics.VALUE_AUTO;
					}
					if (yAuto) {
						sizeYValue = CSSStyleDeclarationImplStatics.VALUE_AUTO;
					}
					backgroundSizeX.setFromCSSValue(sizeXValue, dpi, correctionFactor);
					backgroundSizeY.setFromCSSValue(sizeYValue, dpi, correctionFactor);
				}
			} else {
				backgroundAttachment = 161;
				backgroundRepeat = 163;
				backgroundPosX = null;
				backgroundPosY = null;
				backgroundSizeX = null;
				backgroundSizeY = null;
			}
		}

		// Text decoration and cursor are refreshed for all boxes, anonymous ones included.
		updateTextDecoration();

		if (viewRoot.pagedMedia) {
			// Read only in paged media.
			pageBreakInside = getCSSNumericalStringValue("page-break-inside");
		}

		cursor = CursorMatcher.getAWTCursor(getCSSValue("cursor"));
		if (cursor == null) {
			cursor = CursorMatcher.DEFAULT_CURSOR;
		}
	}

	private void updateWidthProperties(BoxViewNode containingBlockBox, float correctionFactor, int dpi) {
		CSSValueImpl widthValue = getCSSValue("width");
		// A missing or non-length width becomes auto.
		if (widthValue == null || !widthValue.isLengthOrPercentage()) {
			widthValue = CSSStyleDeclarationImplStatics.VALUE_AUTO;
		}
		widthProperty.setFromCSSValue(widthValue, dpi, correctionFactor);

		CSSValueImpl minimalWidthValue = getCSSValue("min-width");
		// Numerical string value 1 means no min-width, and an exact 0 pixel min-width is dropped
		// too.
		if (minimalWidthValue.isNumericalStringValue((short) 1)) {
			minWidth = null;
		} else {
			if (minWidth == null) {
				minWidth = new LengthProperty();
			}
			minWidth.setFromCSSValue(minimalWidthValue, dpi, correctionFactor);

			if (minWidth.isPixel() && minWidth.pixel == 0) {
				minWidth = null;
			}
		}

		CSSValueImpl maximalWidthValue = getCSSValue("max-width");
		// max-width is kept only as a length or percentage.
		if (maximalWidthValue.isNumericalStringValue((short) 1) //
				|| !maximalWidthValue.isLengthOrPercentage()) {
			maxWidth = null;
		} else {
			if (maxWidth == null) {
				maxWidth = new LengthProperty();
			}
			maxWidth.setFromCSSValue(maximalWidthValue, dpi, correctionFactor);
		}
	}

	private void updateHeightProperties(BoxViewNode containingBlockBox, float correctionFactor, int dpi) {
		CSSValueImpl heightValue = getCSSValue("height");
		// Heights that isUnresolvedLength rejects become auto, and such min and max heights become
		// null.
		if (isUnresolvedLength(heightValue, containingBlockBox)) {
			heightValue = CSSStyleDeclarationImplStatics.VALUE_AUTO;
		}
		heightProperty.setFromCSSValue(heightValue, dpi, correctionFactor);

		CSSValueImpl minimalHeightValue = getCSSValue("min-height");
		if (isUnresolvedLength(minimalHeightValue, containingBlockBox)) {
			minHeight = null;
		} else {
			if (minHeight == null) {
				minHeight = new LengthProperty();
			}
			minHeight.setFromCSSValue(minimalHeightValue, dpi, correctionFactor);

			if (minHeight.isPixel() && minHeight.pixel == 0) {
				minHeight = null;
			}
		}

		CSSValueImpl maximalHeightValue = getCSSValue("max-height");
		if (isUnresolvedLength(maximalHeightValue, containingBlockBox)) {
			maxHeight = null;
		} else {
			if (maxHeight == null) {
				maxHeight = new LengthProperty();
			}
			maxHeight.setFromCSSValue(maximalHeightValue, dpi, correctionFactor);
		}
	}

	/**
	 * Returns false for absolute lengths and for percentages which can be resolved against the containing block;
	 * true otherwise.
	 * 
	 * @param cssValue
	 * @param containingBlockBox
	 * @return whether the value cannot be resolved
	 */
	private boolean isUnresolvedLength(CSSValueImpl cssValue, BoxViewNode containingBlockBox) {
		// Absolute lengths always resolve; any primitive type other than 2 never does.
		if (cssValue.isAbsoluteLength()) {
			return false;
		} else if (cssValue.getPrimitiveType() != 2) {
			return true;
		}

		// For type 2, absolute boxes always resolve.
		if (isAbsolutePositioned()) {
			return false;
		}

		if (containingBlockBox != null && !containingBlockBox.isViewRoot()) {
			// In a column box the column box's parent height decides; page and continuous boxes
			// always resolve; any other containing block resolves only when its own height is not
			// auto.
			if (containingBlockBox.isColumnBox()) {
				return ((BoxView) containingBlockBox.getParent()).heightProperty.isAuto();

			} else if (containingBlockBox.isPageBox() || containingBlockBox.isContinuousBox()) {
				return false;
			} else {
				return ((BoxView) containingBlockBox).heightProperty.isAuto();
			}
		}
		// No containing block, or the view root: treated as resolved.
		return false;
	}

	private void updateTextDecoration() {
		// Views without parent keep their previous flags, which may still be 256.
		if (getParent() == null) {
			return;
		}

		// The flags are rebuilt from 0 on each call.
		textDecorationFlags = 0;
		// Non-inline normal-flow boxes not directly in a page or continuous box start from the
		// parent's flags.
		if (!isInline() && isNormalFlow() //
				&& !getParent().isPageBox() //
				&& !getParent().isContinuousBox()) {
			// inherit the text decoration of the parent block
			textDecorationFlags = ((BoxView) getParent()).textDecorationFlags;

			// 256 in the parent means not yet computed, so the parent updates itself first; this
			// may recurse up the ancestors.
			if (textDecorationFlags == 256) {
				((BoxView) getParent()).updateTextDecoration();
				textDecorationFlags = ((BoxView) getParent()).textDecorationFlags;
			}
		}

		// Only real boxes and caption containers add their own text-decoration values.
		if (!isAnonymous() || isAnonymousCaptionContainer()) {
			CSSValueImpl textDecoration = getCSSValue("text-decoration");
			int length = textDecoration.getLength();
			// Runs at least once, so a non-list value (length 0) is handled as its own single
			// item; values 343 to 346 set bits 1, 2, 4 and 8.
			for (int i = 0; i < length || i < 1; ++i) {
				CSSValueImpl value = length == 0 ? textDecoration : (CSSValueImpl) textDecoration.item(i);
				switch (value.getNumericalStringValue()) {
				case 343:
					textDecorationFlags |= 1;
					break;
				case 344:
					textDecorationFlags |= 2;
					break;
				case 345:
					textDecorationFlags |= 4;
					break;
				case 346:
					textDecorationFlags |= 8;
					break;

				default:
					break;
				}
			}
		}
	}

	final short resolveTextDecoration(final short mask, short flags) {
		// Flags of 256 or more are computed here on demand.
		if (textDecorationFlags >= 256) {
			this.updateTextDecoration();
		}
		// Only masked bits of this box are added to the flags so far; e.g. mask 3, flags 1 and own
		// flags 6 give 1 | (6 & 3) = 3.
		short resolved = (short) (flags | textDecorationFlags & mask);
		// Inline boxes keep asking their parents until every masked bit is found, stopping at
		// display values 209 and 207 and at children of the view root.
		if (resolved != mask && //
				isInline() && //
				displayValue != 209 && //
				displayValue != 207 && //
				!getParent().isViewRoot()) {
			// not all flags found, ask the parent
			return ((BoxView) getParent()).resolveTextDecoration(mask, resolved);
		}
		return resolved;
	}

	/**
	 * Overwrites the used top border.
	 * 
	 * @param width
	 *            the new border width (specify -1 to ignore)
	 * @param borderStyle
	 *            the new border style
	 * @param color
	 *            the border color or null
	 */
	public void setUsedBorderTopStyle(int width, short borderStyle, Color color) {
		// A negative width keeps the current width and a non-border style the current style, but
		// the colour is always replaced, even by null; the other three sides follow the same
		// rules.
		if (width >= 0) {
			borderEdge.top.setPixel(width);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setTopStyle(borderStyle);
		}
		borderColors.setTopColor(color);
	}

	/**
	 * Overwrites the used right border.
	 * 
	 * @param width
	 *            the new border width (specify -1 to ignore)
	 * @param borderStyle
	 *            the new border style
	 * @param color
	 *            the border color or null
	 */
	public void setUsedBorderRightStyle(int width, short borderStyle, Color color) {
		if (width >= 0) {
			borderEdge.right.setPixel(width);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setRightStyle(borderStyle);
		}
		borderColors.setRightColor(color);
	}

	/**
	 * Overwrites the used bottom border.
	 * 
	 * @param width
	 *            the new border width (specify -1 to ignore)
	 * @param borderStyle
	 *            the new border style
	 * @param color
	 *            the border color or null
	 */
	public void setUsedBorderBottomStyle(int width, short borderStyle, Color color) {
		if (width >= 0) {
			borderEdge.bottom.setPixel(width);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setBottomStyle(borderStyle);
		}
		borderColors.setBottomColor(color);
	}

	/**
	 * Overwrites the used left border.
	 * 
	 * @param width
	 *            the new border width (specify -1 to ignore)
	 * @param borderStyle
	 *            the new border style
	 * @param color
	 *            the border color or null
	 */
	public void setUsedBorderLeftStyle(int width, short borderStyle, Color color) {
		if (width >= 0) {
			borderEdge.left.setPixel(width);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setLeftStyle(borderStyle);
		}
		borderColors.setLeftColor(color);
	}

	/**
	 * Returns the box whose position this box is placed relative to.
	 * 
	 * @return the parent node or null
	 */
	BoxViewNode getContainerBox() {
		return getParent();
	}

	final boolean isPositionComputed() {
		return positionValid;
	}

	/**
	 * Resets the position flag for this box view only.
	 */
	public final void invalidateComputedPosition() {
		positionValid = false;
	}

	/**
	 * Resets the position flag for the children of this box view.
	 */
	final void invalidateComputedPositionChildren() {
		// Only direct children are reset, not deeper descendants; the overload taking a node
		// resets a whole subtree.
		for (BoxView child = (BoxView) getFirstChild(); child != null; child = (BoxView) child.getNextSibling()) {
			child.invalidateComputedPosition();
		}
	}

	/**
	 * Resets the position flag for the given box view and all descendants.
	 * 
	 * @param node
	 *            the node of which the subtree will be invalidated, which must be a box view
	 */
	public final void invalidateComputedPosition(BoxViewNode node) {
		((BoxView) node).invalidateComputedPosition();
		// Recursive, so every descendant of node is reset; each one is cast to BoxView.
		for (BoxViewNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			invalidateComputedPosition(child);
		}
	}

	/**
	 * Sets the position of this box relative to its parent and invalidates the layout if floats overlap it.
	 * 
	 * @param xOffset
	 *            the x offset relative to the parent
	 * @param yOffset
	 *            the y offset relative to the parent
	 */
	void setPositionAndCheck(int xOffset, int yOffset) {
		// The position flag is cleared only when the origin really moves.
		if (contentOrigin.x != xOffset || contentOrigin.y != yOffset) {
			contentOrigin.x = xOffset;
			contentOrigin.y = yOffset;
			positionValid = false;
		}

		// Even an unchanged origin marks the box with layout state 1 when lines are short or
		// floats overlap.
		if (checkFloatOverlap(xOffset, yOffset)) {
			setLayoutState((short) 1);
		}
	}

	/**
	 * Checks whether line boxes are narrower than the available width or floats overlap this box.
	 * 
	 * @return if a relayout is needed
	 */
	private boolean checkFloatOverlap(final int xOffset, final int yOffset) {
		// Absolute boxes and boxes without an inline formatter never ask for this relayout.
		if (isAbsolutePositioned()) {
			return false;
		} else if (formatter != null && formatter.isInlineFormatter()) {
			final InlineFormatter inlineFormatter = (InlineFormatter) formatter;
			// Any line box narrower than the inline formatter's available width asks for relayout.
			for (LineBox line = inlineFormatter.getFirstLineBox(); line != null; line = line.getNextLine()) {
				if (line.getWidth() < inlineFormatter.availableWidth) {
					return true;
				}
			}

			// Otherwise floats of the containing block beside this box's vertical range decide;
			// any positive total of left and right float widths asks for relayout.
			FloatFormatter f = this.getFloatFormatter();
			if (f != null) {
				BoxViewNode parent = getContainingBlockBox();
				if (parent.isBoxView() && !parent.isViewRoot()) {
					final FloatFormatter.FloatedWidths floatedWidths = f.computeFloatWidths((BoxView) parent, this, yOffset, getHeight());
					return (floatedWidths.getLeftWidth() + floatedWidths.getRightWidth()) > 0;
				}
			}
		}
		return false;
	}

	/**
	 * Updates the repaint rectangle from the bounds, list item marker, outline, bubble and break painter.
	 */
	void computePaintRectangle() {
		// Page boxes start from their margin box, all others from their border box.
		if (isPageBox()) {
			repaintRectangle.setBounds(boxRectangle);
		} else {
			repaintRectangle.setBounds(borderBounds);
		}

		if (formatter.getListItemMarker() != null) {
			Rectangle r = formatter.getListItemMarker().bounds;
			if (r != null) {
				repaintRectangle.add(r);
			}
		}

		// The outline widens every side; e.g. width 3 around 100x50 gives 106x56 moved by -3,-3.
		if (outlineWidth != null) {
			int outline = outlineWidth.pixel;
			repaintRectangle.x -= outline;
			repaintRectangle.y -= outline;
			repaintRectangle.width += outline * 2;
			repaintRectangle.height += outline * 2;
		}

		BlockBoxView.BubbleData data = getBubbleData();
		if (data != null) {
			// Rectangle2D.union writes the union into repaintRectangle itself.
			Rectangle2D.union(data.getBounds(), repaintRectangle, repaintRectangle);
		}

		if (isBlockBoxView()) {
			BreakPainter breakPainter = ((BlockBoxView) this).getBreakPainter();
			if (breakPainter != null) {
				// The break painter computes its area from the border bounds before it is added.
				breakPainter.computePaintRectangle(borderBounds);
				repaintRectangle.add(breakPainter.getPaintRectangle());
			}
		}
	}

	/**
	 * Finalizes the box position.
	 * 
	 * @param xOffset
	 *            the final x position
	 * @param yOffset
	 *            the final y position
	 */
	void placeBox(int xOffset, int yOffset) {
		// Order matters: margin box origin, then border bounds, formatter positions, radii, border
		// and finally the paint rectangle, each step reading the previous result.
		boxRectangle.x = xOffset;
		boxRectangle.y = yOffset;

		computeBorderBoundsFromMargin();
		formatter.computeAbsolutePosition();

		// Radii resolve against the border box size.
		borderRadii.computeAbsolute(borderBounds.width, borderBounds.height);

		border = computeBorder();

		BlockBoxView.BubbleData data = getBubbleData();
		if (data != null) {
			data.computePosition();
		}
		computePaintRectangle();
	}

	/**
	 * Computes the border to be used for painting background and borders.
	 * 
	 * @return the new border for rendering or null
	 */
	protected Border computeBorder() {
		// The last argument is true for right-to-left boxes.
		return getViewRoot().getBorderFactory().create(new BorderDescriptor(borderBounds, //
				borderEdge, //
				borderStyles, //
				borderColors, //
				borderRadii, //
				borderLength, //
				!isLeftToRightDirection()));
	}

	/**
	 * Calculates the border bounds from the margin box and the margin edge.
	 */
	void computeBorderBoundsFromMargin() {
		// Writes the margin box shrunk by the margins into borderBounds.
		marginEdge.getContentRectangle(boxRectangle, borderBounds);
	}

	private final boolean needsPositionUpdate() {
		// Nothing is updated without a view root; otherwise an invalid position, and outside paged
		// media every fixed box and every 300 box anchored by right or bottom, is recomputed on
		// each call.
		return viewRoot != null && (!isPositionComputed() //
				|| !viewRoot.pagedMedia && (isFixedPositioned() //
						|| getPositionValue() == 300 //
								&& (!positionOffsets.right.isAuto() || !positionOffsets.bottom.isAuto())));
	}

	/**
	 * Computes the absolute position of this box, computing the position of its container first if needed.
	 */
	public final void computeAbsolutePosition() {
		if (!needsPositionUpdate()) {
			return;
		}
		// Except for fixed boxes, the container is placed first because this position builds on
		// its box rectangle.
		if (!isFixedPositioned()) {
			BoxViewNode containerBox = getContainerBox();
			if (containerBox != null && !containerBox.isPositionComputed()) {
				containerBox.computeAbsolutePosition();
			}
		}

		// Set before computing, so recursion through containers does not come back to this box.
		positionValid = true;
		computeAbsolutePositionInternal();

		updateBubbles();
	}

	/**
	 * Calculates the boxes absolute position.
	 */
	void computeAbsolutePositionInternal() {
		int horizontal = 0;
		int vertical = 0;

		// Flow boxes start at the container's box rectangle plus its content offset, then add
		// their own parent-relative origin.
		if (!isAbsolutePositioned()) {
			BoxViewNode containerBox = getContainerBox();
			if (containerBox != null && containerBox.isBoxView()) {
				BoxView containerView = (BoxView) containerBox;
				Point offset = containerView.formatter.getContentOffset();
				horizontal = containerView.boxRectangle.x + offset.x;
				vertical = containerView.boxRectangle.y + offset.y;
			}

			// Floats of type 1 placed before content take the first line's baseline offset instead
			// of their origin's y.
			if (getFloatType(true) == 1 && isFloatedBeforeContent()) {
				vertical += getLineBaselineOffset();
			} else {
				vertical += contentOrigin.y;
			}
			horizontal += contentOrigin.x;
		}

		if (isPositioned()) {

			// Absolute boxes start from their containing rectangle and resolve offsets and margins
			// against its size on every placement.
			if (isAbsolutePositioned()) {
				Rectangle rectangle = getBoxRectangle();
				horizontal = rectangle.x;
				vertical = rectangle.y;

				computeAbsoluteHorizontal(rectangle.width, widthProperty.isAuto());
				computeAbsoluteVertical(rectangle.height, heightProperty.isAuto());

				if (isFloatedBeforeContent()) {
					vertical += getLineBaselineOffset();
				}
			}
			// Offsets apply to relative and absolute boxes; e.g. a relative box at 100,50 with
			// left 10 and top 5 lands at 110,55.
			if (positionOffsets != null) {
				horizontal += positionOffsets.left.pixel;
				vertical += positionOffsets.top.pixel;
			}
		}

		BlockBoxView.BubbleData data = getBubbleData();
		if (data != null) {
			// Bubble data shifts the box down by its offset.
			vertical += data.offset;
		}

		placeBox(horizontal, vertical);
	}

	int getEffectiveWidth(int availableWidth) {
		// Without a positive width the available width minus surroundings is used; e.g. 500 with
		// surroundWidth 40 gives 460.
		return widthProperty.pixel > 0 ? widthProperty.pixel : availableWidth - surroundWidth;
	}

	int getEffectiveHeight() {
		// A height that is not positive counts as 0.
		if (this.heightProperty.pixel > 0) {
			return this.heightProperty.pixel;
		} else {
			return 0;
		}
	}

	public void computeBackgroundImagePosition() {
		// Only for attachment 161: the image area is the margin box without margins and borders;
		// e.g. 300x200 with margins 10 and borders 2 per side gives 276x176.
		if (backgroundAttachment == 161) {
			final int bgWidth = boxRectangle.width - //
					borderEdge.left.pixel - borderEdge.right.pixel - //
					marginEdge.left.pixel - marginEdge.right.pixel;

			final int bgHeight = boxRectangle.height - //
					borderEdge.top.pixel - borderEdge.bottom.pixel - //
					marginEdge.top.pixel - marginEdge.bottom.pixel;

			computeBackgroundPosition(bgWidth, bgHeight);
		}
	}

	void computeBackgroundPosition(final int width, final int height) {
		// The image size is either both given sizes, one given size with the other from the image
		// aspect ratio, or the image's core size.
		if (backgroundImageWrapper != null) {
			int sizeX;
			int sizeY;
			if (backgroundSizeX != null) {
				if (!backgroundSizeX.isAuto() && !backgroundSizeY.isAuto()) {
					sizeX = backgroundSizeX.computeAbsolute(width);
					sizeY = backgroundSizeY.computeAbsolute(height);
				} else if (!backgroundSizeX.isAuto() && backgroundSizeY.isAuto()) {
					sizeX = backgroundSizeX.computeAbsolute(width);
					// E.g. a 200x100 image sized to width 100 gets height round(100 * 0.5) = 50,
					// which is written back into the y size.
					sizeY = Math.round(sizeX * ((float) backgroundImageWrapper.getCoreHeight() / backgroundImageWrapper.getCoreWidth()));
					backgroundSizeY.setPixelValue(sizeY);
				} else if (backgroundSizeX.isAuto() && !backgroundSizeY.isAuto()) {
					sizeY = backgroundSizeY.computeAbsolute(height);
					sizeX = Math.round(sizeY * ((float) backgroundImageWrapper.getCoreWidth() / backgroundImageWrapper.getCoreHeight()));
					backgroundSizeX.setPixelValue(sizeX);
				} else {
					sizeX = backgroundImageWrapper.getCoreWidth();
					sizeY = backgroundImageWrapper.getCoreHeight();
				}
			} else {
				sizeX = backgroundImageWrapper.getCoreWidth();
				sizeY = backgroundImageWrapper.getCoreHeight();
			}
			// Positions resolve against the free space; e.g. 50% in a 300 wide area with a 100
			// wide image gives 100, centering it.
			backgroundPosX.computeAbsolute(width - sizeX);
			backgroundPosY.computeAbsolute(height - sizeY);
		}
	}

	/**
	 * Updates the box size from the used values and the formatter size.
	 */
	private void updateBoxSize() {
		// A block formatting context stretches its content height down to the lowest float bottom.
		if (isBlockFormattingContext()) {
			final Rectangle bounds = formatter.getContentBounds();
			bounds.height = Math.max(bounds.height, getFloatFormatter().getFloatBottom(this));
		}

		// Non-replaced inline boxes take the formatter size as is.
		if (isInline() && !isReplacedElement()) {
			boxRectangle.width = formatter.getWidth();
			boxRectangle.height = formatter.getHeight();
		} else if (!isTableRow() && //
				!isTableRowGroup() && //
				!formatter.isTableFormatter()) {

			// Other non-table boxes use their set width and height, else the formatter's, then
			// apply min before max, so max wins on conflict.
			boxRectangle.width = !widthProperty.isAuto() ? widthProperty.pixel : formatter.getWidth();
			boxRectangle.height = !heightProperty.isAuto() ? heightProperty.pixel : formatter.getHeight();
			
			// ensure min constraints
			if (minWidth != null && minWidth.pixel > boxRectangle.width) {
				boxRectangle.width = minWidth.pixel;
			}
			
			if (minHeight != null && minHeight.pixel > boxRectangle.height) {
				boxRectangle.height = minHeight.pixel;
			}
			
			// ensure max constraints 
			if (maxWidth != null && maxWidth.pixel < boxRectangle.width) {
				boxRectangle.width = maxWidth.pixel;
			}
			
			if (maxHeight != null && maxHeight.pixel < boxRectangle.height) {
				boxRectangle.height = maxHeight.pixel;
			}
		} else {
			// Rows, row groups and tables take the larger of their set size and the formatter
			// size.
			boxRectangle.width = Math.max(widthProperty.pixel, formatter.getWidth());
			boxRectangle.height = Math.max(heightProperty.pixel, formatter.getHeight());
		}

		// Surroundings turn the content size into the margin box; e.g. 200x100 with surroundings
		// 34 and 20 gives 234x120.
		boxRectangle.width += surroundWidth;
		boxRectangle.height += surroundHeight;
	}

	boolean needsRelayout(int availableWidth) {
		// Relayout when the state is 1 or the width differs, but never once the view root was
		// aborted.
		return (getLayoutState() == 1 || //
				availableWidth != lastRequestedWidth) //
				&& !viewRoot.isAborted();
	}

	/**
	 * Reformat layout with last available size info.
	 */
	public void relayout() {
		relayout(lastRequestedWidth);
	}

	/**
	 * Reformat layout with new available width and last available height.
	 * 
	 * @param availableWidth
	 *            the new available width
	 */
	public void relayout(int availableWidth) {
		relayout(availableWidth, lastAvailableHeight);
	}

	/**
	 * Reformat layout with new available width/height.
	 * 
	 * @param availableWidth
	 *            the new available width
	 * @param availableHeight
	 *            the new available height
	 */
	public void relayout(int availableWidth, int availableHeight) {
		relayoutBounds(contentOrigin.x, contentOrigin.y, availableWidth, availableHeight);
	}

	/**
	 * Positions this view and lays it out again if needed.
	 * 
	 * @param xOffset
	 *            the x offset
	 * @param yOffset
	 *            the y offset
	 * @param availableWidth
	 *            the available width
	 * @param availableHeight
	 *            the available height
	 */
	void relayoutBounds(int xOffset, int yOffset, int availableWidth, int availableHeight) {
		assert !isInline() || !((InlineBoxView) this).isLineSplitted();

		// The style is refreshed first and the cached containing block dropped, so the lookup
		// reflects the current tree.
		updateStyle();

		cachedContainingBlock = null;

		invalidateComputedPosition();

		// The position is set before the relayout test because its float check may mark the box
		// dirty.
		setPositionAndCheck(xOffset, yOffset);

		if (needsRelayout(availableWidth)) {
			layoutBox(availableWidth, availableHeight);
		}
	}

	/**
	 * Main layouting method. Computes the used values and lays out the formatter.
	 */
	private void layoutBox(int availableWidth, int availableHeight) {

		// The box stays marked dirty during layout, and the margin box width holds the available
		// width until updateBoxSize replaces it.
		setLayoutState((short) 1);

		boxRectangle.width = availableWidth;
		// Remembered so relayout() can repeat the layout with the same sizes.
		lastRequestedWidth = availableWidth;
		lastAvailableHeight = availableHeight;

		computeUsedValues();

		Rectangle contentBounds = formatter.getContentBounds();
		// The formatter's content bounds receive the effective width and height before layout.
		contentBounds.width = getEffectiveWidth(availableWidth);
		contentBounds.height = getEffectiveHeight();

		// The formatter gets the content width and the available height plus the vertical
		// surroundings.
		formatter.layout(contentBounds.width, availableHeight + surroundHeight);

		// afterLayout runs only when the formatter finished and nothing raised the state above 1
		// meanwhile.
		if (viewRoot != null && formatter.isLayoutComplete() && getLayoutState() <= 1) {
			afterLayout();
		}
	}

	/**
	 * Updates the box size and background position after the formatter has been laid out.
	 */
	void afterLayout() {
		updateBoxSize();

		computeBackgroundImagePosition();

		// The size has changed, so the position is computed again on the next
		// computeAbsolutePosition.
		invalidateComputedPosition();

		invalidateLayoutInfo((short) 0);
	}

	final int getAbsoluteLeftOffset() {
		return computeAbsoluteOffset(true);
	}

	private final int getAbsoluteRightOffset() {
		return computeAbsoluteOffset(false);
	}

	/**
	 * Computes the horizontal offset of the static position of this absolute box relative to its containing block.
	 * 
	 * @param fromLeft
	 *            whether the offset is measured from the left side
	 * @return the horizontal offset
	 */
	private int computeAbsoluteOffset(boolean fromLeft) {
		assert isAbsolutePositioned();

		// The static position is summed from content offsets and origins up to the containing
		// block.
		int referencePoint = 0;
		BoxViewNode containingBlockBox = getContainingBlockBox();
		BoxViewNode parent = getParent();

		// select the appropriate neighbor as offset reference
		boolean startBeforeEndMark = true;
		// An inline next sibling in normal flow is the reference, measured from its start; failing
		// that an inline previous sibling, measured from its end.
		BoxViewNode normalFlowSibling = getNextNormalFlowSibling();
		if (normalFlowSibling != null && normalFlowSibling.isInline()) {
			parent = normalFlowSibling;
		} else {
			normalFlowSibling = getPreviousNormalFlowSibling();
			if (normalFlowSibling != null && normalFlowSibling.isInline()) {
				parent = normalFlowSibling;
				startBeforeEndMark = false;
			}
		}

		if (parent != getParent()) {
			// A sibling reference is no ancestor, so its own content offset, added in the first
			// loop step, is cancelled here.
			referencePoint -= parent.getFormatter().getContentOffset().x;
		}

		while (parent != null && parent != containingBlockBox) {
			referencePoint += parent.getFormatter().getContentOffset().x;
			// Split inline boxes use their first or last fragment's x; at the end mark the
			// reference width is added once, later steps measure from starts.
			if (parent.isInline() && ((InlineBoxView) parent).isLineSplitted()) {
				InlineBoxViewFragment fragment = startBeforeEndMark //
						? ((InlineBoxView) parent).getFirstInlineBoxViewFragment() //
						: ((InlineBoxView) parent).getLastInlineBoxViewFragment();
				referencePoint += fragment.getXPos();

				if (!startBeforeEndMark) {
					referencePoint += fragment.getWidth();
					startBeforeEndMark = true;
				}
			} else {
				referencePoint += ((BoxView) parent).contentOrigin.x;
				if (!startBeforeEndMark) {
					referencePoint += parent.getWidth();
					startBeforeEndMark = true;
				}
			}
			parent = ((BoxView) parent).getContainerBox();
		}

		// A right offset is the containing block's margin box width minus the reference point and
		// this box's width; e.g. 600 - (100 + 200) = 300.
		return fromLeft ? referencePoint : ((BoxView) containingBlockBox).boxRectangle.width - (referencePoint + boxRectangle.width);
	}

	/**
	 * Computes the vertical offset of the static position of this absolute box relative to its containing block.
	 * 
	 * @return the vertical offset
	 */
	int getAbsoluteTopOffset() {
		assert isAbsolutePositioned();
		// Same walk vertically; the end mark adds no height, so a previous sibling is measured
		// from its top.
		int referencePoint = 0;
		BoxViewNode containingBlockBox = getContainingBlockBox();
		BoxViewNode parent = getParent();

		// select the appropriate neighbor as offset reference
		boolean startBeforeEndMark = true;
		BoxViewNode normalFlowSibling = getNextNormalFlowSibling();
		if (normalFlowSibling != null && normalFlowSibling.isInline()) {
			parent = normalFlowSibling;
		} else {
			normalFlowSibling = getPreviousNormalFlowSibling();
			if (normalFlowSibling != null && normalFlowSibling.isInline()) {
				parent = normalFlowSibling;
				startBeforeEndMark = false;
			}
		}

		if (parent != getParent()) {
			referencePoint -= parent.getFormatter().getContentOffset().y;
		}

		while (parent != null && parent != containingBlockBox) {
			referencePoint += parent.getFormatter().getContentOffset().y;
			if (parent.isInline() && ((InlineBoxView) parent).isLineSplitted()) {
				InlineBoxViewFragment fragment = startBeforeEndMark //
						? ((InlineBoxView) parent).getFirstInlineBoxViewFragment() : ((InlineBoxView) parent).getLastInlineBoxViewFragment();
				referencePoint += fragment.getYPos();
			} else {
				referencePoint += ((BoxView) parent).contentOrigin.y;
			}
			parent = ((BoxView) parent).getContainerBox();
		}
		return referencePoint;
	}

	/**
	 * Enlarges the given rectangle by the margin boxes of this view and its non-inline descendants.
	 * 
	 * @param unionBounds
	 *            the rectangle to enlarge
	 */
	void unionDescendantBounds(Rectangle unionBounds) {
		// Positions are computed first so boxRectangle is current.
		computeAbsolutePosition();

		// Inline boxes are not added themselves, but their children are still visited.
		if (!isInline()) {
			// E.g. a box at 0,0 with 100x50 and a union at 50,20 with 100x100 give 0,0 with
			// 150x120.
			int r1 = Math.min(boxRectangle.x, unionBounds.x);
			int r2 = Math.max(boxRectangle.x + boxRectangle.width, unionBounds.x + unionBounds.width);
			int t1 = Math.min(boxRectangle.y, unionBounds.y);
			int t2 = Math.max(boxRectangle.y + boxRectangle.height, unionBounds.y + unionBounds.height);

			unionBounds.x = r1;
			unionBounds.y = t1;
			unionBounds.width = r2 - r1;
			unionBounds.height = t2 - t1;
		}

		BoxView child = (BoxView) firstChild;
		while (child != null) {
			child.unionDescendantBounds(unionBounds);
			child = (BoxView) child.getNextSibling();
		}
	}

	/**
	 * Enlarges the given rectangle by the border boxes of this view and its non-inline descendants.
	 * 
	 * @param unionBounds
	 *            the rectangle to enlarge
	 */
	void unionBorderBounds(Rectangle unionBounds) {
		computeAbsolutePosition();

		if (!isInline()) {
			// Same as unionDescendantBounds but with the border box instead of the margin box.
			int r1 = Math.min(borderBounds.x, unionBounds.x);
			int r2 = Math.max(borderBounds.x + borderBounds.width, unionBounds.x + unionBounds.width);
			int t1 = Math.min(borderBounds.y, unionBounds.y);
			int t2 = Math.max(borderBounds.y + borderBounds.height, unionBounds.y + unionBounds.height);

			unionBounds.x = r1;
			unionBounds.y = t1;
			unionBounds.width = r2 - r1;
			unionBounds.height = t2 - t1;
		}

		for (BoxViewNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
			((BoxView) child).unionBorderBounds(unionBounds);
		}
	}

	public void paintBackgroundColor(final Graphics2D g, final Shape contentShape, final Color backgroundColor) {
		// Fills the shape only for a colour that Painter.isVisibleColor accepts.
		if (Painter.isVisibleColor(backgroundColor)) {
			g.setColor(backgroundColor);
			g.fill(contentShape);
		}
	}

	final void paintBackgroundImage(Graphics2D g, Rectangle contentRectangle, Rectangle paintRectangle) {

		// Called only when the wrapper is set, as paintBackgroundLayers checks.
		Image image = this.backgroundImageWrapper.getImage();

		// Invalid images and images without core size are skipped.
		if (image != null && //
				image.isValidImage() && //
				backgroundImageWrapper.getCoreWidth() > 0 && //
				backgroundImageWrapper.getCoreHeight() > 0) {

			// The image box is the paint rectangle origin plus the resolved position, sized by the
			// background size or the image's core size.
			int imageBoundsX = paintRectangle.x + backgroundPosX.pixel;
			int imageBoundsY = paintRectangle.y + backgroundPosY.pixel;
			int imageBoundsWidth = backgroundSizeX != null ?//
					backgroundSizeX.pixel : backgroundImageWrapper.getCoreWidth();
			int imageBoundsHeight = backgroundSizeY != null ? //
					backgroundSizeY.pixel : backgroundImageWrapper.getCoreHeight();

			// Clipped to the border's inner shape when it is opaque, else to its outer shape, and
			// to the content rectangle when there is no border.
			Shape clippingShape = border != null ? (border.isOpaque() ? border.getInnerShape() : border.getOuterShape()) : contentRectangle;

			Background.paintImageBlock(g, clippingShape, image, //
					backgroundRepeat == 163 || //
							backgroundRepeat == 164, //
					backgroundRepeat == 163 || //
							backgroundRepeat == 165, //
					imageBoundsX, imageBoundsY, imageBoundsWidth, imageBoundsHeight);
		}
	}

	void paintBackground(Graphics2D g, Rectangle contentRectangle, Rectangle paintRectangle) {
		paintBackgroundImage(g, contentRectangle, paintRectangle);
	}

	final void paintBackgroundLayers(Graphics2D g, Shape contentShape, Rectangle paintRectangle, Color color) {
		// Colour and image are each wrapped as a "Background" artifact when a tag creator exists.
		if (Painter.isVisibleColor(color)) {
			TagCreator tagCreator = viewRoot.getTagCreator();
			if (tagCreator != null) {
				tagCreator.beginArtifact("Background", this, g);
			}
			paintBackgroundColor(g, contentShape, color);
			if (tagCreator != null) {
				tagCreator.endContentOrArtifact(g);
			}
		}
		
		if (backgroundImageWrapper != null) {
			TagCreator tagCreator = viewRoot.getTagCreator();
			if (tagCreator != null) {
				tagCreator.beginArtifact("Background", this, g);
			}

			Rectangle fixededPaintRectangle = null;
			// Attachment 162 positions and paints the image against the page viewport rectangle
			// instead of the box.
			if (backgroundAttachment == 162) {
				fixededPaintRectangle = getPageViewportRectangle(); 
			}

			if (fixededPaintRectangle != null) {
				computeBackgroundPosition(fixededPaintRectangle.width,  fixededPaintRectangle.height);
			}
			
			if (fixededPaintRectangle != null) {
				paintBackground(g, contentShape.getBounds(), fixededPaintRectangle);
			} else {
				paintBackground(g, contentShape.getBounds(), paintRectangle);
			}
			if (tagCreator != null) {
				tagCreator.endContentOrArtifact(g);
			}
		}
	}

	private void paintBorder(final Graphics2D g, Border bdr) {
		// Painted only when a border exists and some border style or extra painting applies,
		// wrapped as a "Layout" artifact.
		if (bdr != null && //
				(borderStyles.hasAnyStyle() || hasExtraBorderPainting())) {

			TagCreator tagCreator = viewRoot.getTagCreator();
			if (tagCreator != null) {
				tagCreator.beginArtifact("Layout", null, g);
			}
			bdr.paint(g);
			if (tagCreator != null) {
				tagCreator.endContentOrArtifact(g);
			}
		}
	}

	/**
	 * Draws the outline around the paint rectangle.
	 * 
	 * @param g
	 *            Graphics2D
	 * @param paintRectangle
	 *            the given paint rectangle
	 */
	private void paintOutline(final Graphics2D g, Rectangle paintRectangle) {
		// the rectangle is enlarged on each side by the outline width
		final int outline = outlineWidth.pixel;
		Rectangle outlineRect = new Rectangle( //
				paintRectangle.x - outline, paintRectangle.y - outline, //
				paintRectangle.width + outline * 2, paintRectangle.height + outline * 2);
		// Skipped when the enlarged rectangle misses the clip.
		if (paintContent(outlineRect)) {

			TagCreator tagCreator = viewRoot.getTagCreator();
			if (tagCreator != null) {
				tagCreator.beginArtifact("Layout", null, g);
			}

			ViewRoot stylable = getViewRoot();

			// all four sides have the same outline width
			Edge outlineEdge = new Edge((short) -1);
			outlineEdge.setPixel(outlineWidth.getPixel());

			Styles styles = new Styles();
			// The outline style and colour apply to all four sides; no radii and no border length
			// are passed.
			styles.setStyles(outlineStyle);

			Colors colors = new Colors();
			colors.setColors(outlineColor);

			Border outlineBorder = stylable.getBorderFactory()
					.create(new BorderDescriptor(outlineRect, outlineEdge, styles, colors, null, null, false));
			if (outlineBorder != null) {
				outlineBorder.paint(g);
			}
			if (tagCreator != null) {
				tagCreator.endContentOrArtifact(g);
			}
		}
	}

	void paintBoxDecorations(final Graphics2D g, final Rectangle clipRect, final Shape contentShape, final Rectangle paintRect, Border bdr) {
		// Background and border paint only within the clip, while outline and selection colours
		// are tried regardless.
		if (paintContent(clipRect)) {

			final Color backgroundColor = getUsedBackgroundColor();

			// The current continuous view paints no background layers here.
			if (viewRoot.currentContinuousView != this) {
				paintBackgroundLayers(g, contentShape, paintRect, backgroundColor);
			}
			paintBorder(g, bdr);
		}

		if (outlineWidth != null) {
			paintOutline(g, clipRect);
		}

		paintTableRowAndBlockSelection(g, clipRect);
	}

	Shape getBorderShape() {
		// The current continuous view uses the whole canvas rectangle.
		if (viewRoot.currentContinuousView == this) {
			return viewRoot.getCanvasRectangle();
		} else {
			if (border != null) {
				return border.isOpaque() ? border.getInnerShape() : border.getOuterShape();
			} else {
				return getBorderRectangle();
			}
		}
	}

	private void paintTableRowAndBlockSelection(Graphics2D g, Rectangle paintRect) {

		// paint pseudo selection row background color
		if (VISUALISE_TABLE_ROW_SELECTED && //
				isTableRow()) {
			// Rows paint their row background in the selection colour when one is set.
			Color backgroundColor = styleRangeSelectedBackgroundColor();
			if (backgroundColor != null) {
				((TableRowBoxView) this).paintRowBackground(g, backgroundColor);
			}
		}

		// paint pseudo selection trailing white space color
		if (VISUALISE_PARAGRAPH_SELECTED && //
				isBlock() && //
				getFormatter().isInlineFormatter() && //
				getNextAnyTwin() == null && //
				paintContent(paintRect)) {

			// The last twin of a block with an inline formatter paints the trailing colour after
			// its last inline child.
			Color backgroundColor = getBackgroundColorFor(TRAILING_SCOPE);
			paintInlineTrailingBackground(g, backgroundColor);
		}
	}

	/*
	 * Paints the trailing color space after the last inline child. If the inline child is split, the last fragment
	 * determines the position of the color space.
	 */
	private void paintInlineTrailingBackground(Graphics2D g, Color backgroundColor) {
		BoxView lastChild = (BoxView) getLastChild();
		// Only a non-generated inline last child with a visible colour gets the trailing area.
		if (lastChild != null && //
				lastChild.isInline() && //
				!lastChild.isGeneratedContent()//
				&& Painter.isVisibleColor(backgroundColor)) {

			InlineBoxView lastInlineBox = (InlineBoxView) lastChild;

			int xPos = 0;
			int yPos = 0;
			int height = 0;
			int width = 0;
			int padding = getPaddingEdge().left.pixel;
			LineBox lineBox = null;

			// For a split child the last fragment's right end starts the area, which runs to this
			// box's right.
			if (lastInlineBox.isLineSplitted()) {
				InlineBoxViewFragment lastFragment = lastInlineBox.getLastInlineBoxViewFragment();
				xPos = getX() + getMarginLeftValue() + (lastFragment.getXPos() + lastFragment.getWidth()) + padding;
				width = getRight() - (lastFragment.getXPos() + lastFragment.getWidth()) - padding;

				lineBox = lastFragment.getLineBox();

				// Without a line box the fragment's own position and height are used.
				if (lineBox == null) {
					yPos = (getY() + getMarginTopValue() + lastInlineBox.getY() + lastFragment.getYPos());
					height = lastFragment.getFragmentHeight();
				}
			} else {
				// An unsplit child: the area starts after its right edge inside the border box.
				xPos = getBorderBounds().x + lastInlineBox.getRight() + padding;
				width = getBorderBounds().width - lastInlineBox.getRight() - padding;

				lineBox = lastInlineBox.getLineBox();

				if (lineBox == null) {
					yPos = (lastInlineBox.getY());
					height = lastInlineBox.getHeight();

					// A child of zero height uses the padding box height.
					if (height == 0) {
						height = getPaddingRectangle().height;
					}

				}
			}

			// A line box overrides y and height, and the height grows to baseline plus descent
			// when that is taller; e.g. line height 14, baseline 12 and descent 4 give 16.
			if (lineBox != null) {
				yPos = (getBorderBounds().y + (int) lineBox.getYPos() + getPaddingEdge().top.pixel);
				height = (int) lineBox.getHeight();
				
				final Formatter formatter = lastInlineBox.getFormatter();
				if (formatter != null) {
					int lineHeight = formatter.getBaseline() + formatter.getFontDescent();
					int fontGap = lineHeight - height;
					if (fontGap > 0) {
						height += fontGap;
					}
				}
			}

			// always draw a minimum range
			if (width >= 0) {
				// A negative width paints nothing; otherwise each side is at least 2 pixels.
				height = Math.max(2, height);
				width = Math.max(2, width);
				g.setColor(backgroundColor);
				g.fillRect(xPos, yPos, width, height);
			}
		}
	}

	void paintBackgroundAndBorders(Graphics2D g) {
		// Unstyled boxes skip all decorations; empty blocks also let the style range manager paint
		// them.
		if (isVisuallyStyled()) {
			paintBoxDecorations(g, getBorderBounds(), getBorderShape(), getBorderRectangleInternal(), border);

			if (isEmptyBlock()) {
				viewRoot.getStyleRangeManager().paintEmptyBlock(this, g);
			}
		}
	}

	public void paint(Graphics2D g) {
		// Pre and post paint listeners bracket every call, even when nothing of the box is
		// painted.
		viewRoot.firePrePaintListeners(this, g);

		// Background and borders need visibility in the clip, while content painting is governed
		// by isClipVisible alone.
		if (isVisibleInClip()) {
			paintBackgroundAndBorders(g);
		}

		if (isClipVisible()) {
			paintClippedContent(g);
		}

		viewRoot.firePostPaintListeners(this, g);
	}

	private final void paintClippedContent(Graphics2D g) {
		Graphics2D origG = null;
		// Overflow-clipping blocks paint on a copy of the graphics clipped to the content box, and
		// to the border's inner shape when any radius is set.
		if (isBlockBoxView() && ((BlockBoxView) this).clipOverflow()) {
			origG = g;
			g = (Graphics2D) g.create();

			viewRoot.clipToShape(g, getContentBounds());
			if (borderRadii.hasAnyRadius()) {
				viewRoot.clipToShape(g, border.getInnerShape());
			}
		}

		formatter.paint(g);

		// The copy is disposed and the original's clip bounds are captured afterwards.
		if (origG != null) {
			g.dispose();
			viewRoot.captureClipBounds(origG);
		}
	}

	public void repaint() {
		// Marks the repaint rectangle that computePaintRectangle keeps current.
		viewRoot.getRepaintManager().markForRepaint(getRepaintRectangle());
	}

	// Caret position

	/**
	 * Retrieves the corresponding DOM range for this box view.
	 * 
	 * @return a range with boundaries represented by this box view or null.
	 */
	public BoundaryContainer getBoxViewRange() {
		// Generated content spans its own boundary points, text views their text range, anonymous
		// editable views widen by one step on both sides, and all others use their element node.
		if (isGeneratedContent()) {
			return new BoundaryContainer(getStartBoundaryPoint(), getEndBoundaryPoint());

		} else if (getFormatter().isTextFormatter()) {
			return (((TextFormatter) getFormatter()).getTextRange());

		} else if (isAnonymous() && !isAnonymousCaptionContainer() && hasEditableContent()) {
			return new BoundaryContainer(this.getStartBoundaryPoint().getPrevious(), getEndBoundaryPoint().getNext());
		}

		Element element = getElementNode();
		if (element != null) {
			return new BoundaryContainer(element);
		}

		return null;
	}

	/**
	 * Default behavior treats the box direction as text direction.
	 */
	boolean isLeftToRightTextDirection() {
		assert !isInline();

		return isLeftToRightDirection();
	}

	final Point caretPointFor(BoundaryPoint p) {
		return caretPositionFor(p.getContainer(), p.getOffset());
	}

	/**
	 * Retrieves the pixel position for a boundary node and offset.
	 * 
	 * @param n
	 *            the boundary container
	 * @param offset
	 *            the offset in the container
	 */
	Point caretPositionFor(Node n, int offset) {
		// A container equal to this node's parent maps offset index to the start caret and index
		// plus one to the end caret; e.g. index 3 gives start for 3 and end for 4; anything else
		// goes to the formatter.
		if (n == null) {
			return null;
		} else if (node != null && n == node.getParentNode()) {
			int i = DOMToolkit.indexOf(node);

			if (i == offset) {
				return getStartCaretPosition();
			} else if (i + 1 == offset) {
				return getEndCaretPosition();
			}
		}

		return formatter.getCaretPosition(n, offset);
	}

	/**
	 * Retrieves the pixel position for the start or end of this box.
	 * 
	 * @param leftSide
	 *            if true the left side of the content is used, otherwise the right side
	 */
	Point getCaretPosition(boolean leftSide) {
		// x is the border box's left or right edge and y the bottom of the content; e.g. margin
		// box 0,0 100x40 with margins 5 and surroundBottom 8 gives left 5, right 95 and y 32.
		int x = boxRectangle.x;
		if (!leftSide) {
			x += boxRectangle.width - marginEdge.right.pixel;
		} else {
			x += marginEdge.left.pixel;
		}
		int y = boxRectangle.y + boxRectangle.height - surroundBottom;
		return new Point(x, y);
	}

	private final Point getCaretPositionOf(boolean startPosition) {
		// The start maps to the left side only for left-to-right text.
		return getCaretPosition(isTextDirectionMatch(startPosition));
	}

	public final Point getStartCaretPosition() {
		return getCaretPositionOf(true);
	}

	public final Point getEndCaretPosition() {
		return getCaretPositionOf(false);
	}

	private final BoundaryPoint boundaryPointOfNode(Node node, boolean start) {
		// E.g. the node at index 2 gives (parent, 2) for the start and (parent, 3) for the end.
		int i = DOMToolkit.indexOf(node);

		if (!start) {
			i++;
		}

		return new BoundaryPoint(node.getParentNode(), i);
	}

	private final BoundaryPoint boundaryPointOfNodeOrAnon(boolean start) {
		return boundaryPointOfNode(getNodeOrAnonymousNode(), start);
	}

	private final BoundaryPoint generatedBoundaryPoint(boolean start) {
		// The boundary refers to the generating box's node; the flags passed to
		// BoundaryPoint.create depend on before or after content, other normal-flow children and a
		// replaced generator.
		BoxViewNode bvn = getGeneratingBox();
		if (bvn != null) {
			Node node = bvn.getNode();
			if (isDOMBeforeGeneratedContent()) {
				if (hasOtherNormalFlowChild(bvn, this)) {
					return BoundaryPoint.create(node, true, !start);
				} else if (isReplacedBoundary(bvn)) {
					return BoundaryPoint.create(node, false);
				}
			} else if (isDOMAfterGeneratedContent()) {
				if (hasOtherNormalFlowChild(bvn, this)) {
					return BoundaryPoint.create(node, false, start);
				} else if (isReplacedBoundary(bvn)) {
					return BoundaryPoint.create(node, true);
				}
			}
			return BoundaryPoint.create(node, !start);
		} else {
			return null;
		}
	}

	private final boolean hasOtherNormalFlowChild(BoxViewNode parent, BoxViewNode child) {
		// True as soon as any normal-flow child other than child exists.
		BoxViewNode c = parent.getFirstNormalFlowChild();
		while (c != null) {
			if (c != child) {
				return true;
			}
			c = c.getNextNormalFlowSibling();
		}
		return false;
	}

	/**
	 * @return true if the node is a replaced element
	 */
	private boolean isReplacedBoundary(BoxViewNode node) {
		if (node.isReplacedElement()) {
			return true;
		} else {
			return false;
		}
	}

	private final BoundaryPoint textBoundaryPoint(boolean start) {
		Node n = null;
		int offset = 0;

		// Nodeless views with children delegate to their first or last child.
		if (node == null && hasChildren()) {
			return getBoundaryChild(start).boundaryPoint(start);
		}

		// Laid-out inline text uses the first or last fragment's text offset, adds the end caret
		// offset at the end unless the text is a zero-width nbsp, then converts to a DOM offset.
		if (isInline() && formatter.isTextFormatter() && getLayoutState() == 0) {
			TextFormatter textFormatter = (TextFormatter) formatter;
			LineFragment fragment = (InlineBoxView) this;
			if (((InlineBoxView) this).isLineSplitted()) {
				fragment = start ? ((InlineBoxView) this).getFirstInlineBoxViewFragment()
						: ((InlineBoxView) this).getLastInlineBoxViewFragment();
			}

			n = textFormatter.getTextNode();
			offset = fragment.getFragmentTextOffset();

			if (!start && //
					!textFormatter.isZeroWidthNbsp()) {
				offset += fragment.getEndCaretPositionOffset();
			}

			offset = textFormatter.convertViewToDomTextOffset(offset);
		} else {
			// Inline views whose boundary child is DOM generated content use this node's position
			// in its parent.
			if (isInline()) {
				BoxView bv = getBoundaryNormalFlowChild(start);
				if (bv != null && bv.isDOMGeneratedContent()) {
					return boundaryPointOfNodeOrAnon(start);
				}
			}

			n = getNodeOrAnonymousNode();
			// Non-empty boxes span offset 0 to their node's maximum offset; an empty block is
			// referenced by its index in its parent instead.
			if (!isEmptyBlock()) {
				offset = start ? 0 : BoundaryPoint.getMaxOffset(n);
			} else {
				// reference the node within its parent
				offset = DOMToolkit.indexOf(n);
				if (!start) {
					offset++;
				}
				n = n.getParentNode();
			}
		}

		return n != null ? new BoundaryPoint(n, offset, start) : null;
	}

	private final BoundaryPoint boundaryPoint(boolean start) {
		// Replaced elements are referenced as nodes; page boxes and paged generated content have
		// no boundary.
		if (isReplacedElement()) {
			return boundaryPointOfNodeOrAnon(start);
		} else if (isDOMGeneratedContent()) {
			return generatedBoundaryPoint(start);
		} else if (isPageBox() || //
				isPagedGeneratedContent()) {
			return null;
		} else {
			return textBoundaryPoint(start);
		}
	}

	public final BoundaryPoint getStartBoundaryPoint() {
		return boundaryPoint(true);
	}

	public final BoundaryPoint getEndBoundaryPoint() {
		return boundaryPoint(false);
	}

	/**
	 * Returns the boundary point of this box together with a caret position.
	 */
	private final BoxViewBoundary boxViewBoundary(boolean getStart, boolean getGoodWritingDirection) {
		BoundaryPoint boundaryPoint = boundaryPoint(getStart);
		if (boundaryPoint == null) {
			return null;
		} else {
			// Pairs the boundary point with the caret position on the requested side.
			return new BoxViewBoundary(this, //
					boundaryPoint.getContainer(), boundaryPoint.getOffset(), boundaryPoint.isForwards(), //
					getCaretPosition(getGoodWritingDirection));
		}
	}

	/**
	 * Returns true if the request matches the text direction of this box.
	 */
	private final boolean isTextDirectionMatch(boolean getLeftToRight) {
		return getLeftToRight == isLeftToRightTextDirection();
	}

	/**
	 * Returns the left or right boundary point of this box, depending on the writing direction.
	 */
	public final BoundaryPoint getBoundaryPointVisual(boolean goodWritingDirection, boolean getGoodWritingDirection) {
		// Left is the logical start only for left-to-right text; e.g. right-to-left text asked for
		// its left side returns the end.
		boolean getLeft = isTextDirectionMatch(goodWritingDirection);
		if (!getGoodWritingDirection) {
			return boundaryPoint(getLeft);
		} else {
			return boxViewBoundary(getLeft, goodWritingDirection);
		}
	}

	/**
	 * Returns the logical start or end boundary point of this box.
	 */
	public final BoundaryPoint getBoundaryPointLogical(boolean goodWritingDirection, boolean getGoodWritingDirection) {
		if (!getGoodWritingDirection) {
			return boundaryPoint(goodWritingDirection);
		} else {
			// The caret side follows the text direction, while the boundary point stays logical.
			return boxViewBoundary(goodWritingDirection, isTextDirectionMatch(goodWritingDirection));
		}
	}

	public final BoundaryPoint getStartBoundary(boolean getGoodWritingDirection) {
		return getBoundaryPointLogical(true, getGoodWritingDirection);
	}

	public final BoxViewBoundary getStartCaret() {
		// With true the boundary comes from boxViewBoundary, which returns a BoxViewBoundary or
		// null, so the cast holds.
		return (BoxViewBoundary) getStartBoundary(true);
	}

	public final BoundaryPoint getLeftBoundary(boolean getGoodWritingDirection) {
		return getBoundaryPointVisual(true, getGoodWritingDirection);
	}

	public final BoxViewBoundary getLeftCaret() {
		return (BoxViewBoundary) getLeftBoundary(true);
	}

	public final BoundaryPoint getEndBoundary(boolean getGoodWritingDirection) {
		return getBoundaryPointLogical(false, getGoodWritingDirection);
	}

	public final BoxViewBoundary getEndCaret() {
		return (BoxViewBoundary) getEndBoundary(true);
	}

	public final BoundaryPoint getRightBoundary(boolean getGoodWritingDirection) {
		return getBoundaryPointVisual(false, getGoodWritingDirection);
	}

	public final BoxViewBoundary getRightCaret() {
		return (BoxViewBoundary) getRightBoundary(true);
	}

	/**
	 * Retrieves the boundary for a pixel position from the child at that position or from this formatter.
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 */
	BoxViewBoundary getBoxViewBoundary(int x, int y) {
		// Inline-level content resolves within itself; others ask the child at the point, falling
		// back to their own formatter.
		BoxViewNode child = isInlineLevelContent() ? //
				this : //
				getBoxViewNodeAt(x, y);
		if (child != null) {
			return child.getFormatter().getBoxViewBoundary(x, y);
		}
		return formatter.getBoxViewBoundary(x, y);
	}

	/**
	 * Moves the given boundary forward within or after this box.
	 * 
	 * @param arrow
	 *            the current boundary
	 */
	public BoxViewBoundary moveBoundaryForward(BoxViewBoundary arrow) {
		// From the start of a box with children the caret enters the first child; any other
		// position before the end jumps to the end.
		if (getStartBoundaryPoint().equals(arrow) && //
				hasChildren()) {
			return ((BoxView) getFirstChild()).getStartCaret();
		} else if (!getEndBoundaryPoint().equals(arrow)) {

			return getEndCaret();

		} else {
			// the caret has reached the end of the range
			BoxViewNode bvn = iterateNextBoxViewNodeSkipSubtree();
			// Skips boxes with children and boxes with empty formatters, so the caret lands on a
			// leaf.
			while (bvn != null && (bvn.hasChildren() || bvn.getFormatter().isEmptyFormatter())) {
				bvn = bvn.iterateNextBoxViewNode();
			}

			return bvn != null ? ((BoxView) bvn).getStartCaret() : null;
		}
	}

	private BoxView findBoxViewForCaret(boolean goodWritingDirection, int absoluteCaretPosition) {
		// Non-generated boxes with an inline formatter take the caret themselves.
		if (formatter.isInlineFormatter() && //
				!isGeneratedContent()) {
			return this;
		} else {
			return findBoundaryView(goodWritingDirection, absoluteCaretPosition);
		}
	}

	BoxView findBoundaryView(boolean goodWritingDirection, int pageScopeX) {
		// Boxes with children descend: table rows pick the cell under the x position, searching
		// adjacent rows for spanning cells; other boxes enter a boundary child.
		if (hasChildren()) {
			if (isTableRow()) {
				final TableRowBoxView rowView = (TableRowBoxView) this;

				TableFormatter tableFormatter = rowView.getTableFormatter();

				TableMatrix.Column column = tableFormatter.findColumn(pageScopeX, true);

				if (column != null) {

					TableRowBoxView neighbouringRowView = rowView;
					while (neighbouringRowView != null) {
						BoxView cellView = neighbouringRowView.getCell(column.getColumnNumber());
						if (cellView != null) {
							// The cell found must span the row in the direction of travel.
							assert goodWritingDirection && ((TableCellBoxView) cellView).getNextRowNumber() - 1 <= rowView.getRowNumber() || //
									!goodWritingDirection && ((TableCellBoxView) cellView).getRowNumber() >= rowView.getRowNumber();

							return cellView.findBoxViewForCaret(goodWritingDirection, pageScopeX);
						}

						neighbouringRowView = neighbouringRowView.getAdjacentRow(goodWritingDirection);
					}
				}
				// we've reached the table start or end
				return tableFormatter.getView().findBoundaryViewInternal(goodWritingDirection, pageScopeX);

			} else {
				return getBoundaryBoxView(!goodWritingDirection).findBoxViewForCaret(goodWritingDirection, pageScopeX);
			}
		} else {
			return findBoundaryViewInternal(goodWritingDirection, pageScopeX);
		}
	}

	private BoxView findBoundaryViewInternal(boolean goodWritingDirection, int pageScopeX) {
		// Leaf cells move to the adjacent row in the given direction; leaving the table continues
		// from the table view.
		if (isTableCell()) {
			TableCellBoxView cell = (TableCellBoxView) this;
			TableRowBoxView row = cell.getTableFormatter().getRow(cell.getAdjacentRowNumber(goodWritingDirection));

			if (row != null) {
				return row.findBoundaryView(goodWritingDirection, pageScopeX);
			} else {
				// we've reached the table start or end
				return cell.getTableFormatter().getView().findBoundaryViewInternal(goodWritingDirection, pageScopeX);
			}

		} else {
			// Other leaves go to the adjacent box, then climb to the parent; nothing below the
			// view root gives null.
			BoxView adjacentBox = getAdjacentBoxView(goodWritingDirection);
			if (adjacentBox != null) {
				return adjacentBox.findBoxViewForCaret(goodWritingDirection, pageScopeX);

			} else if (getParent() != null && !getParent().isViewRoot()) {
				final BoxView parentView = (BoxView) getParent();
				return parentView.findBoundaryViewInternal(goodWritingDirection, pageScopeX);
			} else {
				return null;
			}
		}
	}

	/**
	 * Invalidates the layout of this box view, either directly or through the view root.
	 * 
	 * @param layoutState
	 *            the new layout state (0 to 2)
	 */
	public void invalidate(short layoutState) {
		assert layoutState >= 0;
		assert layoutState <= 2;

		if (viewRoot != null) {
			// Inline views tell their formatter about states 1 and 2 first, even when the state
			// does not rise.
			if (formatter != null && isInline() && layoutState >= 1) {
				formatter.handleLayoutResult(layoutState);
			}
			// Nothing more happens unless the state rises.
			if (getLayoutState() < layoutState) {
				boolean invalidateViewRoot = false;
				// During event dispatch, or in layout when the current undividable page box
				// compares 0 or more against this box's page box, the invalidation goes through
				// the view root; otherwise it propagates directly.
				if (viewRoot.viewEventManager.isDispatching()) {
					invalidateViewRoot = true;
				} else if (viewRoot.inLayout) {
					BoxView undividedContainer = viewRoot.getCurrentLayoutedUndividableContainer((short) 2);
					if (undividedContainer != null && undividedContainer.isPageBox()) {
						PageBox pageBox = getPageBox();
						// A box without page box is not invalidated at all in that case.
						if (pageBox == null) {
							return;
						}
						if (undividedContainer.compareTo(pageBox) >= 0) {
							invalidateViewRoot = true;
						}
					}
				}

				if (invalidateViewRoot) {
					invalidateThroughViewRoot(layoutState);
				} else {
					invalidateInternal(layoutState);
				}
			}
		}
	}

	/**
	 * Sets the layout state and propagates the invalidation to the ancestors.
	 * 
	 * @param layoutState
	 *            the value of the child state
	 */
	void invalidateInternal(short layoutState) {
		// Detached views stop the propagation.
		if (getParent() == null) {
			return;
		}

		assert !viewRoot.inLayout || viewRoot.getCurrentLayoutedUndividableContainer((short) 2) == null
				|| !viewRoot.getCurrentLayoutedUndividableContainer((short) 2).isPageBox()
				|| viewRoot.getCurrentLayoutedUndividableContainer((short) 2).compareTo(getPageBox()) <= 0;

		if (getLayoutState() < layoutState) {
			setLayoutState(layoutState);

			// State 1 passes up unchanged; state 2 marks the whole subtree but passes only 1 to
			// the ancestors; any other state stops after setting this box.
			switch (layoutState) {
			case 1:
				break;
			case 2:
				setLayoutStateInSubtree((short) 2);
				layoutState = 1;
				break;
			default:
				return;
			}
			getParent().invalidateInternal(layoutState);
		}
	}

	final void invalidateThroughViewRoot(short layoutState) {
		// Hands the request to the view root's recordLayoutInvalidation.
		viewRoot.recordLayoutInvalidation(this, layoutState);
	}

	public void validate() {
		viewRoot.validate();
	}

	int getPageOffset(boolean withTopMargin) {
		return getOffsetWithin(getPageBox(), withTopMargin);
	}

	/**
	 * Accumulates the vertical offsets from this view up to the given ancestor.
	 * 
	 * @param parent
	 *            the end delimiter - the direct or indirect parent.
	 * @param startTop
	 *            whether the top surrounding area of this box is included
	 * @return the accumulated vertical offset
	 */
	int getOffsetWithin(BoxViewNode parent, //
			boolean startTop) {
		// Sums origins and top surroundings up to, not including, parent; this box's own
		// surrounding only with startTop; e.g. y 10 and surroundTop 5 inside y 20 and surroundTop
		// 3 give 38, or 33 without.
		int vertical = 0;

		for (BoxViewNode aux = this; //
				aux != null && aux != parent; aux = aux.getParent()) {

			if (aux != viewRoot) {
				BoxView auxView = (BoxView) aux;
				if (auxView.contentOrigin != null) {
					if (startTop || //
							aux != this) {
						vertical += auxView.surroundTop;
					}
					vertical += auxView.contentOrigin.y;
				}
			}
		}
		return vertical;
	}

	/**
	 * Accumulates the horizontal offsets of the ancestors up to the given ancestor.
	 * 
	 * @param parent
	 *            the end delimiter - the direct or indirect parent.
	 */
	int getHorizontalOffsetTo(BoxViewNode parent) {
		// Starts from the parent, so this box's own origin is excluded; each ancestor adds its
		// origin and left surrounding.
		int horizontal = 0;
		BoxViewNode ancestor = getParent();
		while (ancestor != null && ancestor != parent && ancestor != viewRoot) {
			if (((BoxView) ancestor).contentOrigin != null) {
				horizontal += ((BoxView) ancestor).contentOrigin.x + //
						((BoxView) ancestor).surroundLeft;
			}
			ancestor = ancestor.getParent();
		}
		return horizontal;
	}

	/**
	 * Accumulates the vertical offsets of the ancestors up to the given ancestor.
	 * 
	 * @param parent
	 *            the end delimiter - the direct or indirect parent.
	 */
	int getVerticalOffsetTo(BoxViewNode parent) {
		// Same as getHorizontalOffsetTo but with y origins and top surroundings.
		int vertical = 0;
		BoxViewNode ancestor = getParent();
		while (ancestor != null && ancestor != parent && ancestor != viewRoot) {
			if (((BoxView) ancestor).contentOrigin != null) {
				vertical += ((BoxView) ancestor).contentOrigin.y + //
						((BoxView) ancestor).surroundTop;
			}
			ancestor = ancestor.getParent();
		}
		return vertical;
	}

	public int getBottomRelativeTo(BoxViewNode node) {
		// Margin box height minus vertical margins, plus the offset within node including the top
		// surroundings.
		return getHeight() - marginEdge.top.pixel - marginEdge.bottom.pixel + getOffsetWithin(node, true);
	}

	int accumulateBottomInsets(BoxViewNode node) {
		// Adds bottom border and padding, surroundBottom minus the bottom margin, of this box and
		// its ancestors up to node, skipping the view root and page boxes.
		int bottom = 0;
		for (BoxViewNode aux = this; aux != null && aux != node; aux = aux.getParent()) {
			if (aux != viewRoot && !aux.isPageBox()) {
				BoxView auxView = (BoxView) aux;
				assert auxView.surroundBottom - auxView.marginEdge.bottom.pixel >= 0;
				bottom += auxView.surroundBottom - auxView.marginEdge.bottom.pixel;
			}
		}
		return bottom;
	}

	public final BoxView getBlockFormattingContext() {
		// The nearest ancestor, never this box, that is a block formatting context.
		for (BoxViewNode parent = getParent(); parent != null && parent.isBoxView(); parent = parent.getParent()) {
			BoxView boxView = (BoxView) parent;
			if (boxView.isBlockFormattingContext()) {
				return boxView;
			}
		}
		return null;
	}

	public final boolean isBlockFormattingContext() {
		// Needs a parent and a formatter; children of page boxes or multi-column formatters,
		// continuous boxes, display values 216, 217 and 207, floats, absolute boxes and overflow
		// other than 294 qualify.
		return getParent() != null && formatter != null && //
				(getParent().isPageBox() || //
						getParent().getFormatter() != null //
								&& getParent().getFormatter().isMultiColumnFormatter() //
						|| isContinuousBox() || //
						displayValue == 216 || //
						displayValue == 217 || //
						displayValue == 207 || //
						getFloatType(false) != 0 || isAbsolutePositioned() || //
						getOverflowMode() != 294);
	}

	public final boolean isInlineFormattingContext() {
		return formatter != null && formatter.isInlineFormatter();
	}

	/**
	 * @return the nearest ancestor which is an inline formatting context.
	 */
	public final BoxView getInlineFormattingContext() {
		// Starts from the parent and casts each ancestor to BoxView.
		BoxViewNode parent = getParent();
		while (parent != null) {
			BoxView boxView = (BoxView) parent;
			if (boxView.isInlineFormattingContext()) {
				return boxView;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Finds an inline formatting context in this subtree.
	 * 
	 * @param reverse
	 *            the direction in which the children are searched
	 * @return an inline formatting context or null
	 */
	public final BoxView findInlineFormattingContext(boolean reverse, boolean withSelf) {
		return findInlineFormattingContextInternal(this, reverse, withSelf);
	}

	/**
	 * @return an inline formatting context or null
	 * @see #findInlineFormattingContext(boolean, boolean)
	 */
	private BoxView findInlineFormattingContextInternal(BoxView currentNode, boolean reverse, boolean withSelf) {
		// Depth first: the current node when withSelf allows, then children in the chosen
		// direction, each checked including itself.
		if (withSelf && currentNode.isInlineFormattingContext()) {
			return currentNode;
		}

		BoxViewNode child = currentNode.getBoundaryChild(!reverse);
		while (child != null) {
			BoxView search = findInlineFormattingContextInternal((BoxView) child, reverse, true);
			if (search != null) {
				return search;
			}

			child = child.getAdjacentSibling(reverse);
		}
		return null;
	}

	public final FloatFormatter getFloatFormatter() {
		// Block formatting contexts own a lazily created float formatter; other boxes use the one
		// of their nearest context, or get null.
		if (isBlockFormattingContext()) {
			if (floatFormatter == null) {
				floatFormatter = new FloatFormatter(this);
			}
			return floatFormatter;
		} else {
			final BoxView bfc = getBlockFormattingContext();
			if (bfc != null) {
				return bfc.getFloatFormatter();
			}
		}
		return null;
	}

	/**
	 * Accumulates the horizontal offset from this node up to the given ancestor.
	 */
	int getLeftOffsetTo(BoxViewNode parent) {
		// Unlike getHorizontalOffsetTo this includes this box's origin and the limit's left
		// surrounding; e.g. x 10 inside a parent with surroundLeft 4 gives 14.
		BoxViewNode parentView = this;
		int horizontal = 0;

		while (parentView != null && parentView != parent) {
			if (parentView != viewRoot && ((BoxView) parentView).contentOrigin != null) {
				horizontal += ((BoxView) parentView).contentOrigin.x;
			}
			parentView = parentView.getParent();
			if (parentView != null && !parentView.isViewRoot()) {
				horizontal += ((BoxView) parentView).surroundLeft;
			}
		}
		return horizontal;
	}

	public void reset() {
		// Clears origin and size but keeps the margin box position.
		contentOrigin.x = 0;
		contentOrigin.y = 0;
		boxRectangle.width = 0;
		boxRectangle.height = 0;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color color) {
		this.backgroundColor = color;
	}

	/**
	 * Returns the background color of a style range selection for this view.
	 * 
	 * @return the selection color or null
	 */
	public final Color styleRangeSelectedBackgroundColor() {
		return getBackgroundColorFor(SELECTION_SCOPE);
	}

	private final Color getBackgroundColorFor(short[] backgroundScope) {
		return viewRoot.getStyleRangeManager().getBackgroundColor(this, backgroundScope);
	}

	private final boolean hasSelectedBackground() {
		return (isTableCell() || isTableRow() || formatter.isInlineFormatter()) //
				&& Painter.isVisibleColor(styleRangeSelectedBackgroundColor());
	}

	public final Color getUsedBackgroundColor() {
		// Table cells, rows and boxes with an inline formatter use a visible selection colour
		// instead of their CSS background.
		if (hasSelectedBackground()) {
			return styleRangeSelectedBackgroundColor();
		} else {
			return backgroundColor;
		}
	}

	public final Image getBackgroundImage() {
		return backgroundImageWrapper != null ? backgroundImageWrapper.getImage() : null;
	}

	public final short getBackgroundAttachment() {
		return backgroundAttachment;
	}

	public final short getBackgroundRepeat() {
		return backgroundRepeat;
	}

	public final LengthProperty getBackgroundPosX() {
		return backgroundPosX;
	}

	public final LengthProperty getBackgroundPosY() {
		return backgroundPosY;
	}

	public final Cursor getCursor() {
		return cursor;
	}

	public final Styles getBorderStyles() {
		return borderStyles;
	}

	public final Colors getBorderColors() {
		return borderColors;
	}

	public final Radii getBorderRadii() {
		return borderRadii;
	}

	public final Border getBorder() {
		return border;
	}

	public final void setGroups(HashSet groups) {
		// Ignored on the view root.
		if (!isViewRoot()) {
			this.groups = groups;
		}
	}

	public final HashSet getGroups() {
		return groups;
	}

	/**
	 * Clones this box view without its subtree.
	 */
	public BoxViewNode cloneBoxViewNode() {
		// Copies the cached style results and gives the clone a formatter cloned for it; children
		// are not copied.
		BoxView newBoxView = (BoxView) createClone();
		newBoxView.displayValue = this.displayValue;
		newBoxView.positionValue = this.positionValue;
		newBoxView.cssContent = this.cssContent;
		newBoxView.replacedElementClass = this.replacedElementClass;
		newBoxView.pageName = this.pageName;
		newBoxView.captionType = this.captionType;

		newBoxView.formatter = formatter.cloneFormatter(newBoxView);

		return newBoxView;
	}

	/**
	 * Replaces the formatter of this box view.
	 */
	final void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public boolean hasFormatterData() {
		return formatterData != null;
	}

	public boolean hasInlineData() {
		return inlineData != null;
	}

	public boolean hasMultiColumnData() {
		return multiColumnData != null;
	}

	public boolean hasReplacedElementData() {
		return replacedElementData != null;
	}

	public boolean hasTableData() {
		return tableData != null;
	}

	public boolean hasTextData() {
		return textData != null;
	}

	public boolean hasGeneratedTextData() {
		return generatedTextData != null;
	}
	
	public boolean hasViewRootData() {
		return viewRootData != null;
	}

	public BoxData getBoxData() {
		// Each data holder is created on first access and lives until resetCachedState.
		if (formatterData == null) {
			formatterData = new BoxData();
		}
		return formatterData;
	}

	public InlineData getInlineData() {
		if (inlineData == null) {
			inlineData = new InlineData();
		}
		return inlineData;
	}

	public MultiColumnData getMultiColumnData() {
		if (multiColumnData == null) {
			multiColumnData = new MultiColumnData();
		}
		return multiColumnData;
	}

	public ReplacedElementData getReplacedElementData() {
		if (replacedElementData == null) {
			replacedElementData = new ReplacedElementData();
		}
		return replacedElementData;
	}

	public TableData getTableData() {
		if (tableData == null) {
			tableData = new TableData();
		}
		return tableData;
	}

	public TextData getTextData() {
		if (textData == null) {
			textData = new TextData();
		}
		return textData;
	}
	
	public GeneratedTextData getGeneratedTextData() {
		if (generatedTextData == null) {
			generatedTextData = new GeneratedTextData();
		}
		return generatedTextData;
	}

	public ViewRootData getViewRootData() {
		if (viewRootData == null) {
			viewRootData = new ViewRootData();
		}
		return viewRootData;
	}

	/**
	 * Drops the data that the formatter kept in this view, so that a new formatter starts from its own.
	 */
	void resetCachedState() {
		formatterData = null;
		inlineData = null;
		multiColumnData = null;
		replacedElementData = null;
		tableData = null;
		textData = null;
		generatedTextData = null;
		viewRootData = null;
	}

	/**
	 * @return whether this is a block box without child boxes, which has no content offsets of its own
	 */
	boolean isEmptyBlock() {
		return isBlockBoxView() && !hasChildren();
	}

	/**
	 * Loads padding like Edge, except that a start padding can stand in for the physical side at
	 * the start of the box's direction.
	 */
	final class PaddingEdge extends Edge {
		public PaddingEdge(short boxIndex) {
			super(boxIndex);
		}

		/**
		 * Uses the logical start padding for the start side when the physical padding has its default value.
		 */
		void loadProperty(LengthProperty length, CSSStyleDeclarationImpl decl, String[] names, short index, int dpi, float cf) {
			// For index 1 in a right-to-left box or index 3 in a left-to-right box, a padding
			// still at its default is replaced by -ro-padding-start when present.
			if (index == 1 && !BoxView.this.isLeftToRightDirection() || //
					index == 3 && BoxView.this.isLeftToRightDirection()) {

				String propertyName = names[index];
				CSSValueImpl defaultValue = ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(propertyName).getValue();

				// Identity comparison with the shared default value detects a padding that was not
				// declared.
				if (decl.getPropertyCSSValueSimple(propertyName) == defaultValue) {
					PropertyInterface logicalPadding = decl.getPropertyDeclarationRaw("-ro-padding-start");
					if (logicalPadding != null) {
						CSSValueImpl logicalValue = logicalPadding.getValue();
						if (logicalValue != null) {
							// A start value rejected with a DOMException falls back to the default
							// value.
							try {
								length.setFromCSSValue(logicalValue, dpi, cf);
								return;
							} catch (DOMException domEx) {
							}
						}
					}

					length.setFromCSSValue(defaultValue, dpi, cf);
					return;
				}
			}
			// All other sides and declared paddings load through Edge.
			super.loadProperty(length, decl, names, index, dpi, cf);
		}

	}

}
