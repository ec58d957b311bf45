package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.RectImpl;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.styles.properties.ReplacedElementProperty;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.util.CursorFactory;
import com.dallator.xml.core.view.css.border.Background;
import com.dallator.xml.core.view.css.border.BackgroundImageData;
import com.dallator.xml.core.view.css.border.BorderBoxSpec;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.border.BorderWidths;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.floating.BoxLayouter2;
import com.dallator.xml.core.view.css.floating.FloatFormatter;
import com.dallator.xml.core.view.css.floating.FormatterFactory;
import com.dallator.xml.core.view.css.floating.MinMaxWidths;
import com.dallator.xml.core.view.css.font.FontData;
import com.dallator.xml.core.view.css.replaced.ReplacedElementBoxAdapter;
import com.dallator.xml.core.view.css.replaced.ReplacedElementFactoryChain;
import com.dallator.xml.core.view.css.tablelayout.BoxLinks;
import com.dallator.xml.core.view.css.tablelayout.BoxList;
import com.dallator.xml.core.view.css.tablelayout.ColumnStyle;
import com.dallator.xml.core.view.css.tablelayout.GeneratedContentStyle;
import com.dallator.xml.core.view.css.tablelayout.Placement;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout.TextBlockStyle;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;
import com.dallator.xml.core.view.css.transform.ElementTransform;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSValue;

/**
 * <code>BoxView</code> is the abstract
 * base class for all boxes that are assigned specific layout properties
 * and rendered according to CSS parameterization.
 */
public abstract class BoxView extends Box {

//--- Fields ---------------------------------------------------------------

	//--------------------
	// formatter types
	//--------------------

	final static short KIND_ZERO		= 0;
	final static short KIND_ONE			= 1;
	final static short KIND_TWO			= 2;
	/**
	 * Formatter kind codes; KIND_ZERO is stored when the factory returns no formatter, and
	 * changeFormatter treats KIND_TWO and KIND_THREE as the kinds that need the text node box
	 * re-created.
	 */
	final static short KIND_THREE		= 3;

	/** Index of the wrapped minimum width of a box */
	public final static int WIDTH_POS_WRAPPED_MIN = 0;
	/** Index of the minimum width of a box */
	public final static int WIDTH_POS_MIN = 1;
	/** Index of the maximum width of a box */
	public final static int WIDTH_POS_MAX = 2;
	/**
	 * Size of a full width result array; computeMinWidth and computeMaxWidth allocate only three
	 * slots, so no shown code writes this index.
	 */
	public final static int WIDTH_POS_MAX_VALUE = 3;


	/**
	 * Bit flags for the mode argument of computeMinMaxWidthInternal; they may be combined, so
	 * WIDTH_TYPE_MIN | WIDTH_TYPE_MAX asks for both values in one call.
	 */
	public final static int WIDTH_TYPE_WRAPPED_MIN = 1;
	public final static int WIDTH_TYPE_MIN = 2;
	public final static int WIDTH_TYPE_MAX = 4;

	/**
	 * Selection state sets passed to the style range manager; needsBoxPainting uses the partial
	 * set and styleRangeSelectedBackgroundColor() uses the full set.
	 */
	public static final short[] ENDS_WITH_STATES = {4};

	public static final short[] PARTIALLY_SELECTED_STATES = {3, 4, 5};

	public static final short[] FULLY_SELECTED_STATES = {1, 2};

	public static final short[] START_SELECTED_STATE = {1, 2, 5};

	private final static boolean DEBUG_CHECKS = false;

//-------------------------------------
// Style data
//-------------------------------------

	/** The pseudo element of this box, if any. */
	PseudoClassCombination pseudoElement;

	/** first-letter style, if any */
	private ComputedCSSStyleDeclaration firstLetterStyle;

	/** context for pseudo element construction */
	private BoxLinks firstLetterContext;

	/** The range of this box view, updated on request. */
	private final CaretRange boxViewRange = new CaretRange();

//-------------------------------------
// Layout data
//-------------------------------------

	/** the formatter that is responsible for this box */
	private BoxLayouter2 formatter;

	/** The type of the formatter currently used by this box. */
	private short formatterType;

	/** lazily created internal box data related to coordinates/content bounds */
	private Placement boxData;

	/** lazily created internal box data related to fonts */
	private FontData fontData;

	/** lazily created internal box data related to inline formatting */
	private TextBlockStyle inlineData;

	/** lazily created internal box data related to multi-column formatting */
	private ColumnStyle multiColumnData;

	/** lazily created internal box data related to table specific layout */
	private TableLayout tableData;

	/** lazily created internal box data related to text */
	private TextStyle textData;

	/** lazily created internal box data related to generated text */
	private GeneratedContentStyle generatedTextData;

	/** lazily created internal box data related to transformation */
	private ElementTransform transformData;

	/** the list item marker, if this box represents an item in a list */
	private ListItemMarker listItemMarker;


	/**
	 * Created lazily by getChangeBarData; computeAbsolutePosition only updates change bars when
	 * this is non-null, so a box that never asked for it is skipped.
	 */
	private BoxList changeBarData;

//--- Border/style fields ------------------------------

	/** the box dimensions describing the surrounding area of the border edge */
	Edge borderEdge = new Edge((short) 0);

	/** all border styles */
	private BorderStyles borderStyles = new BorderStyles();

	/** all border colors */
	private BorderColors borderColors = new BorderColors();

	/** all border radius settings */
	private BorderWidths borderRadii;

	/** length config over multiple fragments **/
	private CssLength borderLength;
	/** the rectangle of the border edge */
	Rectangle borderBounds = new Rectangle();

	/** the border decorator, if any */
	private BorderRenderer border;

//--- Background ----------------------------------------------

	/** CSS background-color */
	private Color backgroundColor;

	/** CSS background-image */
	private BackgroundImageData backgroundImageData;

	/** CSS background-clip */
	private short backgroundClip;

	/** the box dimensions describing the surrounding area of the padding edge */
	Edge paddingEdge = new PaddingStartEdge((short) 5);

	/** the box dimensions describing the surrounding area of the margin edge */
	Edge marginEdge = new Edge((short) 4);

//--- Box size fields -----------------------------------------

	/** the computed width according to CSS, exclusive of
	padding/border/margin surrounding areas. */
	final CssLength widthComputedValue;

	/** the min-width value for this box, if any. */
	private CssLength minWidthValue;

	/** the max-width value of this box, if any. */
	private CssLength maxWidthValue;

	/** the computed height according to CSS, exclusive of
	padding/border/margin surrounding areas. */
	final CssLength heightComputedValue = new CssLength();

	/** the min-height value of this box, if any. */
	private CssLength minHeightValue;

	/** the max-height value of this box, if any. */
	private CssLength maxHeightValue;


//--- Other CSS fields ------------------------------------

	/** the value of the CSS property 'overflow' */
	private short overflowValue = 304;

	/** cached 'clip' values */
	private Edge clip = null;

	/** CSS outline style */
	private short outlineStyle = 1;

	/** CSS outline color, <tt>null</tt> if no outline should be rendered */
	private Color outlineColor;

	/** CSS outline width, <tt>null</tt> if no outline should be rendered */
	private CssLength outlineWidth;

	/** the computed display value */
	private short displayValue = 209;

	/** the computed position value */
	private short positionValue = 308;

	/** the class to use for instantiation, if this is a replaced element */
	private String replacedElementClass;


	/** the replaced element for this box */
	private ReplacedElement replacedElement;

	/**
	 * The CSS content value; readReplacedElementClass inspects it, so it has to be set before the
	 * computed fields are loaded.
	 */
	private CSSValueImpl cssContent;

	private String pageName;

	/** For multi-column elements: the number of columns */
	private int multiColumnCount;

	private String flowFromName;

	/**
	 * Parsed by the regions manager from '-ro-flow-into'; a non-null value marks a named flow
	 * element unless the box is generated content.
	 */
	private String[] flowIntoDefinition;

	/** For multi-column elements: the width of the columns */
	private CssLength multiColumnWidth;

	/**
	 * Column span read by readColumnSpan: -1 spans all columns, 1 spans one, and 0 is kept for
	 * boxes where column-span does not apply.
	 */
	private short multiColumnSpan;

	/** the directionality of the element */
	private short direction;

	/** The visibility of this box */
	private short visibility;

//-------------------------------------
// Computed box and position data.
//-------------------------------------

	/** the relative positions of this box if it is positioned */
	Edge positionValues;

	/**
	 * Raw break-inside keyword; getBreakInside resolves it against the current media and context
	 * before it is used.
	 */
	private short breakInside;

	/**
	 * Raw z-index keyword code; a value other than 2 makes the box establish a stacking context.
	 */
	private short zIndex;

	/** the stack level derived from the z-index */
	private int stackLevel;

	private Cursor cursor;

	/** the current layout width */
	private int layoutWidth;

	/** the x/y/width/height for this box, including padding, borders, margins */
	final Rectangle boxSize = new Rectangle();

	/** the relative x/y offsets for the box */
	final Point boxOffset = new Point();

	/** the repaint rectangle of this box */
	private final Rectangle repaintRectangle = new Rectangle();

	/** marks this box as an anonymous caption container or as captioned content. */
	private short captionType = ANONYMOUS_BOX;
	/**
	 * Caption kinds for captionType; determineCaptionType chooses among them and changeFormatter
	 * promotes the invalidation when the kind changes.
	 */
	private final static short ANONYMOUS_BOX = 0;
	private final static short CAPTION_CONTAINER_BOX = 1;
	private final static short CAPTIONED_CONTENT_BOX = 2;


	/** indicates whether the horizontal position has been set from the static position */
	boolean usesStaticLeft;

	/** indicates whether the vertical position has been set from the static position */
	boolean usesStaticTop;

	/** the height last consumed by this box. */
	private int lastConsumedHeight;

	/**
	 * Cleared by invalidateComputedPosition and by setRelativePosition when the offset moves; set
	 * by computeAbsolutePosition.
	 */
	private boolean positionComputed;

	/** the float formatter for this element */
	private FloatFormatter floatFormatter;

	/**
	 * Never assigned on the view root, because setGroups ignores it there.
	 */
	private HashSet groups;

	private boolean generatedNbsp = false;

//--- Constructor --------------------------------------------------------------

	/**
	 * Creates a new <code>BoxView</code> associated with a given DOM node.
	 *
	 * @param node the DOM node for this box.
	 * @param viewRoot the ViewRoot of this box.
	 * @param pseudoElement the pseudo class combination associated with this box.
	 */
	public BoxView(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
		// The width length needs the view root's rounding mode, so it is created here rather than
		// in a field initializer; a box without a view root falls back to the default.
		super(node, viewRoot);
		widthComputedValue = viewRoot != null ? new CssLength(viewRoot.getRoundingMode()) : new CssLength();
		this.pseudoElement = pseudoElement;
		// Subclass hook; it runs before any subclass field initializers, so overrides must not
		// depend on their own fields.
		initialize();
	}


//--- DOM-related methods --------------------------------------

	@Override
	public final boolean isBoxView() {
		return true;
	}


//--- Style-related methods ------------------------------------------------

	/**
	 * Refreshes the computed style fields.
	 */
	void refreshComputedFields() {
		loadComputedFields();
	}

	/**
	 * Loads the computed style fields.
	 */
	private final void loadComputedFields() {
		// Display and position are read first because readColumnSpan depends on isBlock, isFloat
		// and isAbsolutePositioned, which read them.
		displayValue = readDisplayValue();
		positionValue = readPositionValue();
		// Must run after setCssContent, because the class is chosen from the CSS content before
		// the style property is consulted.
		replacedElementClass = readReplacedElementClass();
		pageName = readPageName();
		multiColumnCount = readMultiColumnCount();
		multiColumnWidth = readMultiColumnWidth();
		multiColumnSpan = readColumnSpan();
		flowFromName = readFlowFromName();
		flowIntoDefinition = readFlowIntoDefinition();
	}

	/**
	 * Creates the formatter, and ensures that the box
	 * also has a replaced element object.
	 */
	public final void createFormatter() {
		// The type is determined first and then passed to the factory; a null formatter resets the
		// type so that the type never claims a formatter the box does not have.
		formatterType = viewRoot.getFormatterFactory().determineFormatterType(this);
		formatter = viewRoot.getFormatterFactory().createFormatter(this, formatterType);

		if (formatter == null) {
			formatterType = KIND_ZERO;
		}
		// Replaced elements are created only after the formatter exists, so their initialization
		// can rely on it.
		loadReplacedElement();
	}


//---- Style-derived data -------------------------------------------------

	/**
	 * Returns the pseudo element of the style associated with this box.
	 * @return the pseudo element of the style associated with this box.
	 */
	@Override
	public final PseudoClassCombination getPseudoElement() {
		return pseudoElement;
	}

	/**
	 * Returns the computed <code>display</code> value for this box.
	 * @return the display value.
	 */
	public final short getDisplayValue() {
		return displayValue;
	}

	/**
	 * Returns whether this box is a table header group.
	 * @return <tt>true</tt>, if this box is a table header group, <tt>false</tt> otherwise.
	 */
	public final boolean isTableHeaderGroup() {
		return displayValue == 216;
	}

	/**
	 * Returns whether this box is a table footer group.
	 * @return <tt>true</tt>, if this box is a table footer group, <tt>false</tt> otherwise.
	 */
	public final boolean isTableFooterGroup() {
		return displayValue == 217;
	}

	/**
	 * Returns whether this box is a table caption.
	 * @return <tt>true</tt>, if this box is a table caption, <tt>false</tt> otherwise.
	 */
	@Override
	public final boolean isTableCaption() {
		return displayValue == 223;
	}

	private final short readDisplayValue() {
		// 0 means the property has no value and is mapped to the default display code 209.
		short displayValue = getCSSNumericalStringValue("-ro-display");
		return (displayValue != 0) ? displayValue : 209;
	}

	/**
	 * Returns the computed <code>position</code> of this box.
	 * @return the computed positioning of this box.
	 */
	public final short getPositionValue() {
		return positionValue;
	}

	/**
	 * Returns whether the position of this box is relative
	 */
	public final boolean isRelativePositioned() {
		return positionValue == 309;
	}

	@Override
	public final boolean isAbsolutePositioned() {
		// Fixed positioning counts as absolute positioning, so code that checks
		// isAbsolutePositioned also covers fixed boxes.
		return positionValue == 310
			|| positionValue == 165;
	}

	public final boolean isFixedPositioned() {
		return positionValue == 165;
	}

	public final boolean isPositioned() {
		return isRelativePositioned() || isAbsolutePositioned();
	}

	private final short readPositionValue() {
		 // 0 means the property has no value and is mapped to the default code 308.
		 short positionValue = getCSSNumericalStringValue("position");
		 return (positionValue != 0) ? positionValue : 308;
	}

	/**
	 * Returns the replaced element class.
	 * @return the replaced element class.
	 */
	public final String getReplacedElementClass() {
		return replacedElementClass;
	}

	/*
	 * Reads the replaced element class.
	 * @return the class name to use, or <tt>null</tt>.
	 */
	private String readReplacedElementClass() {
		// Only a single content value selects a built-in formatter; a longer value list falls
		// through to the replaced element property.
		if (this.cssContent != null && (!cssContent.isValueList() || cssContent.getLength()==1)) {
			if (cssContent.isURI()) {
				return "com.dallator.xml.formatters.ImageFormatter";
			} else if (cssContent.getPrimitiveType() == 32767) {
				String value = cssContent.getStringValue();
				if (value.equalsIgnoreCase("html")
					|| value.equalsIgnoreCase("xhtml")) {
					return "com.dallator.xml.formatters.InnerXHTMLFormatter";
				} else if (value.equalsIgnoreCase("htmlurl")
					|| value.equalsIgnoreCase("xhtmlurl")) {
					return "com.dallator.xml.formatters.InnerXHTMLURLFormatter";
				}
			}
		}

		String replacedElementClass = ReplacedElementProperty.getReplacedElementType(this.getComputedStyle());
		// An empty class name is treated like no class, so the box stays a normal box.
		if (replacedElementClass != null && !replacedElementClass.isEmpty()) {
			return replacedElementClass;
		}

		return null;
	}

	/**
	 * Returns whether this box is a replaced element.
	 */
	@Override
	public final boolean isReplacedElement() {
		// An anonymous caption container keeps the class but never acts as the replaced element
		// itself; the captioned content inside it does.
		return !(replacedElementClass == null || isAnonymousCaptionContainer());
	}

	/**
	 * Returns the replaced element for this box, loading it if needed.
	 * @return the replaced element for this box, or <tt>null</tt> if this box does not need one.
	 */
	public ReplacedElement getReplacedElement() {
		loadReplacedElement();
		return replacedElement;
	}

	/**
	 * Loads the replaced element for this box.
	 */
	private void loadReplacedElement() {
		// Creation happens at most once while the reference is held; releaseReplacedElement clears
		// it so that a formatter change can build a new one.
		if (replacedElement == null && replacedElementClass != null) {
			replacedElement = getViewRoot().getReplacedElementToolkit().createReplacedElement(this);
			if (replacedElement != null) {
				// The adapter is attached before init, so init can already reach this box through
				// it.
				replacedElement.setReplacedElementView(new ReplacedElementBoxAdapter(this));
				replacedElement.init();
			}
		}
	}

	/**
	 * Frees the replaced element resources.
	 */
	private void releaseReplacedElement() {
		if (replacedElement != null) {
			replacedElement.release();
			replacedElement = null;
		}
	}

	/**
	 * Sets the CSS content.
	 * @param content The CSS content.
	 */
	final void setCssContent(CSSValueImpl content) {
		this.cssContent = content;
	}

	/**
	 * Returns the CSS content.
	 * @return the CSS content.
	 */
	public final CSSValueImpl getCSSContent() {
		return cssContent;
	}

	public final String getPageName() {
		// An "auto" page name inside a region flow takes the page name of the region's parent.
		if ("auto".equals(pageName)) {
			FlowRegionBox flowRegionBox = getRegionFlowContentBox();
			if (flowRegionBox != null) {
				return ((BoxView) flowRegionBox.getParent()).getPageName();
			}
		}
		return pageName;
	}

	/*
	 * Reads the page name; only for paged media.
	 */
	private final String readPageName() {
		// Outside paged media the page property is ignored and the name is always "auto".
		if (viewRoot.isPagedMedia()) {
			CSSValueImpl cssValue = getCSSValue("page");
			if (cssValue != null && cssValue.getPrimitiveType() == 21) {
				return cssValue.getStringValue();
			}
		}
		return "auto";
	}

	public final boolean isPageNameGiving() {
		return isContentInline() || isRegionBoxSemantic();
	}

	public final int getMultiColumnCount() {
		return multiColumnCount;
	}

	/**
	 * Returns <tt>true</tt>, if the column count is at most one, <tt>false</tt> otherwise.
	 */
	public final boolean isMultiColumnCountAuto() {
		return multiColumnCount <= 1;
	}

	/*
	 * Reads the column count style; uses 1 if the style does not exist.
	 */
	private final int readMultiColumnCount() {
		CSSValueImpl cssValue = getCSSValue("column-count");
		int res = 1;
		// Non-numeric values such as auto keep the count at 1; fractions are truncated and values
		// below 1 are raised to 1, so 0 or -3 become 1.
		if (cssValue != null && cssValue.getPrimitiveType() == 1) {
			res = (int) cssValue.getFloatValue((short) 1);
			res = (res < 1) ? 1 : res;
		}
		return res;
	}

	public final CssLength getMultiColumnWidth() {
		return multiColumnWidth;
	}

	/**
	 * Reads the column-width style; the cached CssLength object is reused.
	 */
	private final CssLength readMultiColumnWidth() {
		CSSValueImpl cssValue = getCSSValue("column-width");
		// Numerical string value 2 is treated like a missing value and clears the width, so
		// getMultiColumnWidth returns null.
		if (cssValue == null || cssValue.getNumericalStringValue() == 2) {
			multiColumnWidth = null;
		} else if (multiColumnWidth == null) {
			multiColumnWidth = new CssLength(cssValue, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
		} else {
			// The existing CssLength is reused, so earlier callers holding it see the new value;
			// clones share the same object.
			multiColumnWidth.reset();
			multiColumnWidth.set(cssValue, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
		}
		return multiColumnWidth;
	}

	/**
	 * Returns the column span of this box; -1 stands for <code>all</code>.
	 */
	public final short getMultiColumnSpan() {
		// On continuous media a column box may suppress spanning, and every box then reports a
		// span of 1.
		if (viewRoot != null && !viewRoot.isPagedMedia()) {
			ColumnBox columnBox = getColumnBox();
			if (columnBox != null && columnBox.ignoresColumnSpan()) {
				return 1;
			}
		}
		return multiColumnSpan;
	}

	private final short readColumnSpan() {
		int result = 0;
		// Only in-flow block boxes may span; floats, absolutely positioned boxes and inlines get
		// 0.
		if (isBlock() && !isFloat() && !isAbsolutePositioned()) {
			CSSValueImpl cssValue = getCSSValue("column-span");
			// Default keyword used when the value is missing or not a string; every keyword except
			// 448 maps to a span of 1.
			short columnSpan = 442;
			if (cssValue != null && cssValue.isString()) {
				columnSpan = CSSPropertyConstantsUtil.getCSSNumericalValue(cssValue.getStringValue());
			}
			switch (columnSpan) {
			case 448:
				result = -1;
				break;
			default:
				result = 1;
				break;
			}
		}
		return (short) result;
	}

	/**
	 * Returns whether this element is a multi-column element.
	 * @return whether this element is a multi-column element.
	 */
	public boolean isMultiColumnElement() {
		if (getMultiColumnCount() > 1 || getMultiColumnWidth() != null) {
			Node node = getNode();
			if (node != null && node.hasChildNodes()) {
				// Only elements with child nodes become multi-column; block display 214 is
				// excluded, while table cells and display 213 qualify.
				return (isBlock() && displayValue != 214)
						|| isTableCell() || (displayValue == 213);
			}
		}
		return false;
	}


	/**
	 * Returns the flow name flowing through this element.
	 * @return the flow name flowing through this element.
	 */
	public String getFlowFromName() {
		return flowFromName;
	}

	/**
	 * Reads the flow name that flows through this element.
	 * @return the flow name that flows through this element.
	 */
	private final String readFlowFromName() {
		return viewRoot.getRegionsManager().getFlowFrom(this);
	}

	/**
	 * Returns the flow definition this element flows into.
	 * @return the flow definition this element flows into.
	 */
	public String[] getFlowIntoDefinition() {
		return flowIntoDefinition;
	}

	/**
	 * Reads the flow definition this element flows into.
	 * @return the flow definition this element flows into.
	 */
	private final String[] readFlowIntoDefinition() {
		return viewRoot.getRegionsManager().parseFlowInto(getCSSValue("-ro-flow-into"));
	}

	public boolean isNamedFlowElement() {
		if ((getFlowIntoDefinition() != null) && !isGeneratedContent()) {
			return true;
		}
		return false;
	}

	public boolean isRegionElement() {
		// Replaced elements never act as region elements, even with a flow-from name.
		if ((getFlowFromName() != null) && !isReplacedElement()) {
			if ((isBlock() && displayValue != 214)
					|| isTableCell() || (displayValue == 213)) {
				return true;
			}
		}
		return false;
	}

//---- Display classification ---------------------------------------------

	/**
	 * Returns whether this box is inline-level.
	 * @return whether this box is inline-level.
	 */
	public final boolean isInlineLevel() {
		switch (displayValue) {
		case 209:
		case 213:
		case 215:
			// Being inline also requires the outer side to be inline, so a block with one of these
			// display codes is not inline-level.
			return isInline();
		}
		return false;
	}

	public final boolean isInlineBox() {
		// Non-replaced boxes with the default display only; replaced and other inline-level boxes
		// count as atomic.
		return ( displayValue == 209
			&& !isReplacedElement() && isInline());
	}

	/**
	 * Returns whether this box is an atomic inline-level box.
	 * @return whether this box is an atomic inline-level box.
	 */
	public final boolean isAtomicInlineLevel() {
		return isInlineLevel() && !isInlineBox();
	}

	public final boolean isInlineBlock()  {
		return (isInline() && isContentBlock());
	}

	public final boolean isInlineTable() {
		return (isInline() && displayValue == 215);
	}

	public final boolean isBlockLevel() {
		switch (displayValue) {
			// Block-level display codes; the box also has to be block on the outer side.
			case 210:
			case 211:
			case 214:
				return isBlock();
		}
		return false;
	}

	public final boolean isBlockContainerBox() {
		return isContentBlock() || isInlineFormattingContext();
	}

	public final boolean isBlockBox() {
		return isBlockLevel() && isBlockContainerBox();
	}

	public final boolean isCanvasElement() {
		return viewRoot != null && viewRoot.getCanvasElement() == this;
	}

//--- Tree related methods --------------------------------------------------

	/**
	 * Returns the rectangle of this box's containing block.
	 * @return the rectangle of this box's containing block.
	 */
	public Rectangle getContainingBlock() {
		// Captioned content is sized against the caption container's containing block, not its own
		// parent.
		if (isCaptionedContent()) {
			return getCaptionContainer().getContainingBlock();
		}
		switch (getBoxViewType()) {
		// Page boxes act as their own containing block.
		case 7:
			return boxSize;
		default: {
			BoxView parentView = (BoxView) getParent();
			if (parentView == null) {
				return viewRoot.getInitialContainingBlock();
			}
			switch (parentView.getBoxViewType()) {
			case 0:
				return viewRoot.getInitialContainingBlock();
			case 7:
				// Page margin boxes use a copy of the whole page rectangle; other children get the
				// page content area. The copy keeps callers from changing the page's boxSize.
				return isPageMarginBox() ? new Rectangle(((PageBox) parentView).boxSize) : ((PageBox) parentView).getContentRect();
			case 11:
				return  ((ColumnBox)parentView).getColumnRectangle();
			case 12:
				return viewRoot.getInitialContainingBlock();
			default:
			}

			// Fixed boxes resolve against a transformed ancestor or the viewport; static and
			// relative ones against the nearest block container; absolute ones against the nearest
			// positioned ancestor.
			switch (positionValue) {
			case 165: {
				BoxView ancestor = findTransformOrPageAncestor(parentView);
				return ancestor != null ? ancestor.getContent() : viewRoot.getViewport();
			}
			case 308:
			case 309: {
				BoxView ancestor = findBlockLevelAncestor(parentView);
				if (ancestor != null) {
					return ancestor.getContent();
				}
				break;
			}
			case 310: {
				BoxView ancestor = findPositionedAncestor(parentView);
				if (ancestor != null) {
					return containingRectangleOf(ancestor);
				}
				break;
			}
			default: // Fall through if there is no ancestor
			}
			// If no suitable ancestor exists, the page content area is used on paged media and the
			// initial containing block otherwise.
			return viewRoot.isPagedMedia() ? getPageBox().getContentRect() : viewRoot.getInitialContainingBlock();
		}
		}
	}

	/**
	 * Returns the ancestor box of this box which determines its containing block.
	 * @return the containing block box.
	 */
	public final BoxView getContainingBlockBox() {
		// Must pick the same ancestors as getContainingBlock, so the two switches have to change
		// together.
		switch (getBoxViewType()) {
		case 0:
			return null;
		case 7:
		case 12:
			return (BoxView) getParent();
		default:
			BoxView containingBlockBox;
			switch (positionValue) {
			case 165:
				containingBlockBox = findTransformOrPageAncestor((BoxView) getParent());
				if (containingBlockBox != null) {
					return containingBlockBox;
				}
				break;
			case 308:
			case 309:
				containingBlockBox = findBlockLevelAncestor((BoxView) getParent());
				if (containingBlockBox != null) {
					return containingBlockBox;
				}
				break;
			case 310:
				containingBlockBox = findPositionedAncestor((BoxView) getParent());
				if (containingBlockBox != null) {
					return containingBlockBox;
				}
				break;
			default: // Fall through if there is no ancestor
			}
			// Fallback when no ancestor matches: the page box on paged media, or the first child
			// of the view root.
			return viewRoot.isPagedMedia() ? getPageBox() : (BoxView) viewRoot.getFirstChild();
		}
	}

	/**
	 * Returns the ancestor that is either a transformed element or a page box.
	 * @param start The box to start with.
	 * @return the ancestor that is either a transformed element or a page box, or <tt>null</tt>.
	 */
	private BoxView findTransformOrPageAncestor(BoxView start) {
		for (BoxView current = start; current != null; current = (BoxView) current.getParent()) {
			if (current.isTransformedElement() || current.isPageBox()) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Returns the ancestor that establishes a block-level containing block.
	 * @param start The box to start with.
	 * @return the ancestor, or <tt>null</tt>.
	 */
	private BoxView findBlockLevelAncestor(BoxView start) {
		for (BoxView current = start; current != null; current = (BoxView) current.getParent()) {
			if (current.isBlock() || current.isTableCell()
					|| current.isPageMarginBox() || current.isColumnBox()
					|| current.isPageNoteBox() || current.isInlineBlock()
					|| current.isTransformedElement()) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Returns the ancestor that is either a positioned element or a page box.
	 * @param start The box to start with.
	 * @return  the ancestor that is either a positioned element or a page box, or <tt>null</tt>.
	 */
	private BoxView findPositionedAncestor(BoxView start) {
		for (BoxView current = start; current != null; current = (BoxView) current.getParent()) {
			if (current.isPageBox()
					|| current.isPageMarginBox() || current.isPageNoteBox()
					|| current.isPositioned() || current.isTransformedElement()) {
				return current;
			}
		}
		return null;
	}

	private Rectangle containingRectangleOf(BoxView box) {
		if (box != null) {
			// Inline ancestors span their first to last child; in right-to-left text the
			// horizontal ends are taken from the opposite children. It expects at least one child.
			if (box.isInline()) {
				int y = box.getFirstChild().getContent().y;
				int height = ((BoxView) box.getLastChild()).getBottom();
				int x, width;
				if (box.isLeftToRightDirection()) {
					x = box.getFirstChild().getContent().x;
					width = ((BoxView) box.getLastChild()).getRight();
				} else {
					width = ((BoxView) box.getFirstChild()).getRight();
					x = box.getLastChild().getContent().x;
				}
				return new Rectangle(x, y, width, height);
			}
			// Once positioned, the actual padding rectangle is used; before that it is estimated
			// from the content origin and the computed width and height.
			if (box.isPositionComputed()) {
				return box.getPaddingRectangle();
			}

			Rectangle b = box.getPaddingEdge().expand(new Rectangle(box.getContent().x,
					box.getContent().y, box.widthComputedValue.value,
					box.heightComputedValue.value));

			return b;
		}
		return null;
	}

	/**
	 * Returns the common block-level content ancestor with <code>other</code>.
	 * @param other the other box.
	 * @return  the common block-level content ancestor of this and <code>other</code>.
	 */
	public final BoxView getCommonBlockContentAncestor(Box other) {
		Box commonAncestorView = getCommonAncestorView(other);
		// Returns null when the only common ancestor is the view root.
		if (commonAncestorView.isViewRoot()) {
			return null;
		}

		for (Box current = commonAncestorView; current != null; current = current.getParent()) {
			if (current.isContentBlock()) {
				return (BoxView) current;
			}
		}
		return null;
	}

	/**
	 * Returns <tt>true</tt> if this box has no element node or is an anonymous caption container;
	 * a box without node is anonymous unless it is captioned content.
	 */
	@Override
	public boolean isAnonymous() {
		// A node box is anonymous when its node is not an element, for example a text node. A box
		// without a node is anonymous unless it is captioned content.
		return node != null ? node.getNodeType() != Node.ELEMENT_NODE || isAnonymousCaptionContainer() : ! isCaptionedContent();
	}

	/**
	 * Returns <tt>true</tt> if this box is an artificially introduced anonymous block
	 * to hold captioned contents.
	 */
	@Override
	public final boolean isAnonymousCaptionContainer() {
		return captionType == CAPTION_CONTAINER_BOX;
	}

	/**
	 * Returns <tt>true</tt> if this box is a block box holding the captioned content
	 * inside a caption container.
	 */
	@Override
	public final boolean isCaptionedContent() {
		return captionType == CAPTIONED_CONTENT_BOX;
	}

	/**
	 * Returns the nearest caption container of this box.
	 * @return the nearest caption container of this box.
	 */
	public final BoxView getCaptionContainer() {
		BoxView parent = this;
		// Starts at the parent, so a caption container never returns itself; returns null when no
		// ancestor is a caption container.
		do {
			parent = (BoxView) parent.getParent();
		} while (parent != null && !parent.isAnonymousCaptionContainer());
		return parent;
	}

	final short determineCaptionType() {
		// Replaced elements keep whatever caption kind they already have.
		if (replacedElementClass != null) {
			return captionType;
		}
		if (isTableCaption()) {
			return ANONYMOUS_BOX;
		}
		if (node == null
				&& isBlock() && !getParent().isViewRoot()
				&& getParent().isAnonymousCaptionContainer()) {
			return CAPTIONED_CONTENT_BOX;
		}
		if (formatter != null && isContentBlock()) {
			// Starts from the first twin so that captions in every fragment of a split box are
			// found.
			for (Box current = getFirstTwin().getFirstChild(); current != null; current = current.getNextSibling()) {
				if (current.isTableCaption()) {
					return CAPTION_CONTAINER_BOX;
				}
			}
		}
		return ANONYMOUS_BOX;
	}

	void setCaptionType(short captionType) {
		this.captionType = captionType;
	}

	/**
	 * Returns <tt>true</tt> if this box shows a generated non-breaking space.
	 */
	public boolean isGeneratedNbsp() {
		return generatedNbsp;
	}

	void setGeneratedNbsp(boolean aGeneratedNbsp) {
		generatedNbsp = aGeneratedNbsp;
	}

//---- Formatter ------------------------------------------------------------

	@Override
	public final BoxLayouter2 getFormatter() {
		return formatter;
	}

	public final void setFormatter(BoxLayouter2 formatter) {
		this.formatter = formatter;
	}

	@Override
	public short getFormatterType() {
		return formatterType;
	}

	public void setFormatterType(short formatterType) {
		this.formatterType = formatterType;
	}

//--- Tree access --------------------------------------------------------

	public BoxView findNextBoxType(short displayValue) {
		// Searches forward starting with this box itself.
		for (BoxView view = this; view != null; view = (BoxView) view.nextSibling) {
			if (view.displayValue == displayValue) {
				return view;
			}
		}
		return null;
	}

	public BoxView findPreviousBoxType(short displayValue) {
		for (BoxView view = this; view != null; view = (BoxView) view.getPreviousSibling()) {
			if (view.displayValue == displayValue) {
				return view;
			}
		}
		return null;
	}

//--- Tree manipulation methods -------------------------------------------------------------------

	public final BoxView insertNodeAndAdjustFormatter(Node node) {
		int cNr = getChildCount();
		// Child counts are compared before and after, because the insertion can change the
		// children without returning a box; the formatter is then adjusted on this box.
		Box inserted = insertNodeBox(node, true);
		int cNr2 = getChildCount();
		if (inserted != null) {
			((BoxView) inserted.getParent()).changeFormatter(inserted.getNextSibling());
		} else if (cNr != cNr2) {
			changeFormatter(null);
		}
		if (inserted != null || cNr != cNr2) {
			viewRoot.processPendingBoxes();
		}
		// Returns null if the inserted box was already disposed while pending boxes were
		// processed, which is why its view root is checked.
		return (inserted != null && inserted.viewRoot != null) ? (BoxView) inserted : null;
	}

	/**
	 * Inserts a box for a node below this box.
	 * @param node the node to insert
	 * @param before passed on to the DOM order insertion.
	 * @return the new child, or <tt>null</tt>.
	 */
	final Box insertNodeBox(Node node, boolean before) {
		if (node == null) {
			return null;
		}

		Node nodeOfThis = getNodeOrAnonymousNode();
		// No box is created for this box's own node.
		if (nodeOfThis == node) {
			return null;
		}

		// Find the topmost ancestor of the node below this node
		// which has no box yet.
		Node parentOfNode = node.getParentNode();
		Node previousChildOfThis = node;
		// Walks up to the topmost ancestor of the node that still has no box, so one box is
		// created for that whole subtree. Returns null if the node is not below this box.
		while (parentOfNode != nodeOfThis && findBoxForNode(parentOfNode) == null) {
			previousChildOfThis = previousChildOfThis.getParentNode();
			if (previousChildOfThis == null) {
				return null;
			}
			parentOfNode = previousChildOfThis.getParentNode();
		}

		BoxView inserted = viewRoot.getViewFactory().createBox(previousChildOfThis, this);
		if (inserted != null) {
			insertInDomOrder(inserted, before);
			return inserted;
		}
		return null;
	}

	private Box findBoxForNode(Node node) {
		if (node == null) {
			return null;
		}
		// A text node can belong to this box itself when it is an inline text box.
		if (node == this.node
				|| ((isInlineBoxView()
						&& DomUtil.isTextNode(node)
						&& isContentText()
						&& node == getTextData().getTextNode()))) {
			return this;
		}
		return findBoxForNodeIn(this, node);
	}

	/**
	 * Returns the box for a given node in a box's subtree.
	 * @param node the DOM node to test for.
	 * @return the box for <code>node</code>, or <code>null</code>;
	 */
	private Box findBoxForNodeIn(Box parent, Node node) {
		// Depth-first search of the whole subtree, so its cost grows with the subtree size.
		for (Box current = parent.firstChild; current != null; current = current.nextSibling) {
			if (current.node == node) {
				return current;
			}
			Box box;
			if ((box = findBoxForNodeIn(current, node)) != null) {
				return box;
			}
		}
		return null;
	}

	public final void removeAndAdjustParentFormatter(boolean single) {
		Box next = getNextSibling();
		// The parent and the grandparent are captured before detaching, because detaching may
		// remove the parent as well.
		Box parent = getParent();
		Box grandParent = getNonFillerWithSingleChildParent();
		if (single) {
			detachSingle();
		} else {
			detach();
		}

		// If the parent has been removed too, use the remaining ancestor.
		if (parent.getViewRoot() == null) {
			parent = grandParent;
		}
		if (!parent.isViewRoot() && !parent.isMultiColumnBoxSemantic()) {
			// Boxes within tables only mark their ancestors as changed.
			if (parent.isTableCellBoxView()
					|| parent.isTableRowBoxView()
					|| parent.isTableRowGroupBoxView()) {
				// Inside tables only the ancestors are marked for layout, with no formatter
				// change, and the method returns early.
				while (parent != null) {
					parent.setLayoutState((short) 1);
					parent = parent.getParent();
				}
				return;
			}
			((BoxView) parent).changeFormatter(next);
		}
	}

	/**
	 * Notifies this box to switch its formatter, in case some properties which affect this box
	 * have changed.
	 * @param next the box following the changed box, used to update list items.
 	 */
	public void changeFormatter(Box next) {
		if (viewRoot == null) {
			return;
		}
		// 1 requests relayout; it is raised to 2 when the caption kind changes, which also
		// rebuilds the subtree.
		int newState = 1;
		// The cached style is dropped first, so the formatter type is determined from fresh style
		// values.
		resetComputedStyle();
		FormatterFactory formatterFactory = viewRoot.getFormatterFactory();
		short fType = formatterFactory.determineFormatterType(this);
		BoxLayouter2  newFormatter = formatterFactory.createFormatter(this, fType);

		if (newFormatter == null) {
			fType = KIND_ZERO;
		}
		// Only the formatter class is compared; the same class keeps the old formatter and drops
		// the new instance. A missing formatter on either side counts as a change unless both are missing.
		boolean changeFormatter = (this.formatter == null || newFormatter == null)
				? this.formatter != newFormatter
				: !this.formatter.getClass().equals(newFormatter.getClass());

		if (changeFormatter) {
			BoxLayouter2  oldFormatter = formatter;
			short oldFormatterType = formatterType;

			// The replaced element is released before the new formatter is set, so
			// loadReplacedElement builds it again under the new formatter.
			releaseReplacedElement();
			formatter = newFormatter;
			formatterType = fType;
			loadReplacedElement();
			layoutReset();

			// Re-create the text node box
			if (oldFormatterType == 6 || oldFormatterType == 15) {
				// Switching from one of these text kinds to KIND_TWO or KIND_THREE re-creates the
				// text node box, but only on the first fragment, so it is not duplicated.
				if (formatterType == KIND_TWO || formatterType == KIND_THREE) {
					BoxView boxView = oldFormatter.getBox();
					if (!boxView.hasPreviousTwin()) {
						insertNodeBox(boxView.getTextData().getSourceNode(false), true);
					}
				}
			}

			if (formatterType == 6) {
				getTextData().clearLayout();
			}

			short newType = determineCaptionType();
			if (newType != captionType) {
				captionType = newType;
				newState = 2;
			}
		} else if (getViewRoot().getBoxSequenceProvider().needsReset(this)) {
			layoutReset();
		}
		viewRoot.getViewFactory().updateBox(this);

		// A detached box stops after updateBox; restyling and invalidation need a parent.
		if (getParent() == null) {
			return;
		}

		if (changeFormatter) {
			if (! needsStyle()) {
				restyle();
			}
			viewRoot.processPendingBoxes();
		}
		invalidate((short) newState);
		updateFollowingListItem(next);
		viewRoot.getStyleRangeManager().update(this);
	}

	public final ListItemMarker getListItemMarker() {
		return listItemMarker;
	}

	private void releaseListItemMarker() {
		if (listItemMarker != null) {
			listItemMarker.release();
			listItemMarker = null;
		}
	}

	public final void updateFollowingListItem(Box start) {
		BoxView l = (BoxView) start;
		while (l != null) {
			// Skips siblings without a marker and refreshes only the first list item found; a
			// marker whose box still needs layout is left to that layout.
			if (l.getListItemMarker() == null) {
				l = (BoxView) l.getNextSibling();
				continue;
			}

			if (l.getLayoutState() == 0) {
				l.getListItemMarker().refresh();
			}
			break;
		}
	}

	/**
	 * Returns the list item marker associated with this box,
	 * or with an ancestor of which this box is the first normal flow child.
	 * @return the list item marker, or <tt>null</tt>, if no such
	 * marker can be found.
	 */
	public final ListItemMarker getLocalListItem() {
		if (listItemMarker != null) {
			return listItemMarker;
		}

		BoxView b = this;
		// Climbs while the box is the first normal flow child, so content at the very start of a
		// list item finds that item's marker.
		while (b != null && !b.isViewRoot() && (b.isFirstNormalFlowChild() && b.getListItemMarker() == null)) {
			b = (BoxView) b.getParent();
		}
		return b != null ? b.getListItemMarker() : null;
	}

//--- Release related methods --------------------------------------------

	@Override
	final void dispose() {
		// Children are disposed first, then this box's own resources.
		for (Box current = getFirstChild(); current != null; current = current.getNextSibling()) {
			current.dispose();
		}
		if (floatFormatter != null) {
			floatFormatter.release();
			floatFormatter = null;
		}
		if (backgroundImageData != null) {
			backgroundImageData.release();
			backgroundImageData = null;
		}

		releaseListItemMarker();

		releaseResources();
		layoutReset();

		// The box is released from the view root before the replaced element is freed.
		viewRoot.releaseBox(this);

		releaseReplacedElement();
	}

	@Override
	void initialize() {}

	@Override
	void releaseResources() {}

	@Override
	public final Edge getMarginEdge() {
		return marginEdge;
	}

	public final int getMarginLeftValue() {
		return marginEdge.left.intValue();
	}

	public final int getMarginRightValue() {
		return marginEdge.right.intValue();
	}

	public final int getMarginTopValue() {
		return marginEdge.top.intValue();
	}

	public final int getMarginBottomValue() {
		return marginEdge.bottom.intValue();
	}

	public final int getMarginBoxWidth() {
		return boxSize.width;
	}

	public final int getMarginBoxHeight() {
		return boxSize.height;
	}

	/**
	 * Returns the width of this box's margin box.
	 * @return the width of this box's margin box.
	 */
	public final int getWidth() {
		return boxSize.width;
	}

	/**
	 * Returns the height of this box's margin box.
	 * @return the height of this box's margin box.
	 */
	public final int getHeight() {
		return boxSize.height;
	}

	/**
	 * Returns a copy of the rectangle of the margin edge of this box.
	 * @return the rectangle of the margin edge of this box.
	 */
	public final Rectangle getMarginRectangle() {
		Rectangle marginSize = getMarginBounds();
		return marginSize != null ? new Rectangle(marginSize) : null;
	}

	public Rectangle getMarginBounds() {
			return boxSize;
	}

	/**
	 * Returns this box's border edge.
	 * @return this box's border edge.
	 */
	@Override
	public final Edge getBorderEdge() {
		return borderEdge;
	}

	public void setBorderEdge(Edge edge) {
		borderEdge = edge;
	}

	/**
	 * Returns the width of this box's border box.
	 * @return the width of this box's border box.
	 */
	public final int getBorderBoxWidth() {
		// Example: a margin box 100 wide with margins of 10 and 5 gives a border box width of 85.
		return boxSize.width - marginEdge.left.value - marginEdge.right.value;
	}

	/**
	 * Returns the height of this box's border box.
	 * @return the height of this box's border box.
	 */
	public final int getBorderBoxHeight() {
		return boxSize.height - marginEdge.top.value - marginEdge.bottom.value;
	}

	public Rectangle getBorderRectangle() {
		Rectangle borderSize = getBorderBounds();
		return borderSize != null ? new Rectangle(borderSize) : null;
	}

	public Rectangle getBorderBounds() {
			return borderBounds;
	}

	/**
	 * Returns this box's padding edge.
	 * @return this box's padding edge.
	 */
	@Override
	public final Edge getPaddingEdge() {
		return paddingEdge;
	}

	/**
	 * Returns the width of this box's padding box.
	 * @return the width of this box's padding box.
	 */
	public final int getPaddingBoxWidth() {
		// Example: width 100, margins 10 and 5, borders 2 and 2 give a padding box width of 81.
		return boxSize.width - marginEdge.left.value - marginEdge.right.value - borderEdge.left.value - borderEdge.right.value;
	}

	/**
	 * Returns the height of this box's padding box.
	 * @return the height of this box's padding box.
	 */
	public final int getPaddingBoxHeight() {
		return boxSize.height - marginEdge.top.value - marginEdge.bottom.value - borderEdge.top.value - borderEdge.bottom.value;
	}

	/**
	 * Returns the rectangle of the padding edge of this box.
	 * @return the rectangle of the padding edge of this box.
	 */
	public final Rectangle getPaddingRectangle() {
		// Contracting the border bounds by the border widths gives the padding rectangle; the
		// local variable holds the border edge despite its name.
		Edge paddingEdge = getBorderEdge();
		return paddingEdge != null ? paddingEdge.contract(borderBounds) : null;
	}

	public final Rectangle getPaddingBounds() {
			return getBorderEdge().contract(getBorderBounds());
	}

	public final Rectangle getContentRectangle() {
		return new Rectangle(getContent());
	}

	public final Rectangle getContentBounds() {
		Rectangle paddingBounds = getPaddingRectangle();
		if (paddingBounds != null) {
			// The padding rectangle is a new rectangle, so contracting it here by the padding
			// leaves borderBounds unchanged.
			paddingBounds.x += paddingEdge.left.value;
			paddingBounds.y += paddingEdge.top.value;
			paddingBounds.width -= paddingEdge.left.value + paddingEdge.right.value;
			paddingBounds.height -= paddingEdge.top.value + paddingEdge.bottom.value;
		}
		return paddingBounds;
	}

	/**
	 * @return this box's content rectangle.
	 */
	@Override
	public final Rectangle getContent() {
		 return getBoxData().getBounds();
	}

	/**
	 * Returns whether this box's border rectangle contains
	 * the given point.
	 * @param x horizontal point coordinate.
	 * @param y vertical point coordinate.
	 * @return <tt>true</tt>, if this box contains the point.
	 */
	public boolean contains(int x, int y) {
		return AwtUtils.rectangleContainsPoint(getBorderBounds(), x, y);
	}

	/**
	 * Returns whether this box's border rectangle overlaps a
	 * given rectangle.
	 * @param x horizontal coordinate.
	 * @param y vertical coordinate.
	 * @param width rectangle width.
	 * @param height rectangle height.
	 * @return <tt>true</tt>, if the rectangles intersect.
	 */
	public boolean intersects(int x, int y, int width, int height) {
		return AwtUtils.rectangleIntersects(getBorderBounds(), x, y, width, height);
	}

	/**
	 * Returns the float type of this box; this box is not floated.
	 */
	@Override
	public short getFloatType(boolean invert) {
		return 0;
	}

	/**
	 * Returns the closest floated ancestor with a given float type.
	 * @param type the float type.
	 * @return the floated ancestor, or <tt>null</tt>.
	 */
	public final FloatBoxRef getFloatAncestor(short type) {
		for (Box parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent.isFloatedBoxView() && ((FloatBoxRef) parent).getFloatType(true) == type) {
				return (FloatBoxRef) parent;
			}
		}
		return null;
	}

	public short getPageBreakInside() {
		// Only codes 410 and 307 are reported as 307; every other value maps to 2.
		return (short) (breakInside != 410 && breakInside != 307 ? 2 : 307);
	}

	public short getBreakInside() {
		return resolveBreakInside(breakInside);
	}

	protected final short resolveBreakInside(short firstFlag) {
		switch(firstFlag) {
			case 306:
			case 307:
				// This case falls through: when no page break inside is possible, the code is
				// still kept on paged media.
				if (getViewRoot().getPaginationToolkit().hasPageBreaksInside(this)) {
					return firstFlag;
				}
			case 160:
			case 162:
			case 377:
			case 410:
				if (getViewRoot().isPagedMedia()) {
					return(firstFlag);
				}
				break;
			case 408:
			case 411:
				// Applies only inside a multi-column container.
				if (getColumnBox() != null) {
					return firstFlag;
				}
				break;
			case 409:
			case 412:
				// Applies only inside a region container.
				FlowRegionBox regionFlowContentBox = getRegionFlowContentBox();
				if (regionFlowContentBox != null && !regionFlowContentBox.isRegionless()) {
					return firstFlag;
				}
				break;
		}
		// 2 is the neutral result when the break value does not apply to the current context.
		return 2;
	}

	@Override
	public boolean isNormalFlow() {
		return ! isAbsolutePositioned();
	}

	public final boolean isBubble() {
       return getBubbleData() != null;
    }

    public final boolean isInsideBubble() {
    	return getContainingBubble() != null;
    }

    /**
     * Returns the bubble this box is contained within, including this box.
     * @return the bubble box, or <tt>null</tt>.
     */
    public final BoxView getContainingBubble() {
    	if (isBubble()) {
    		return this;
    	}

    	BoxView current = (BoxView) getParent();
    	while (current != null) {
    		if (current.isBubble()) {
    			return current;
    		}
            current = (BoxView) current.getParent();
        }
        return null;
    }

    /**
    * Returns the bubble data of this box, if any.
    * @return the bubble data, or <tt>null</tt>.
    */
    public BubbleData getBubbleData() {
    	return null;
    }

	boolean needsFloatOffset() {
		return false;
	}

	/**
	 * Returns whether this box's direction is not "rtl".
	 * @return whether this box's direction is left-to-right.
	 */
	public final boolean isLeftToRightDirection() {
		return direction != 208;
	}

	/**
	 * Returns <tt>true</tt> if this box is left-to-right; may be overridden by subclasses.
	 */
	boolean isLeftToRight() {
		return isLeftToRightDirection();
	}

	/**
	 * Returns whether the inline formatting context of this element is right-to-left.
	 * @return whether this element requires RTL layout.
	 */
	public final boolean isRTLContext() {
		if (isInline()) {
			BoxView context = getInlineFormattingContext();
			if (context != null) {
				return !context.isLeftToRightDirection();
			}
		}
		return !isLeftToRightDirection();
	}

	/**
	 * Returns whether the containing block of this box is left-to-right.
	 * @return <tt>true</tt>, if the containing block is left-to-right; <tt>false</tt> otherwise.
	 */
	private boolean isContainingBlockLtr() {
		BoxView containingBlockBox = getContainingBlockBox();
		if (containingBlockBox != null && !containingBlockBox.isViewRoot()) {
			return containingBlockBox.isLeftToRightDirection();
		}
		return isLeftToRightDirection();
	}

	final boolean matchesLeftToRight(boolean leftToRight) {
		return leftToRight == isLeftToRight();
	}

	/**
	 * Returns whether this box is visible.
	 * @return whether the visibility is neither 'hidden' nor 'collapse'.
	 */
	public final boolean isVisible() {
		return visibility != 305 && visibility != 303;
	}

	/**
	 * Returns the computed height of the content, exclusive of padding, border and margins.
	 * @return the computed height of the content.
	 */
	public final CssLength getHeightComputedValue() {
		return heightComputedValue;
	}

	/**
	 * Returns the computed width of the content, exclusive of padding, border and margins.
	 * @return the computed width of the content.
	 */
	public final CssLength getWidthComputedValue() {
		return widthComputedValue;
	}

	/**
	 * Returns the min-width value for this box.
	 */
	public final CssLength getMinWidthValue() {
		return minWidthValue;
	}

	/**
	 * Returns the max-width value for this box.
	 */
	public final CssLength getMaxWidthValue() {
		return maxWidthValue;
	}

	/**
	 * Returns the min-height value for this box.
	 */
	public final CssLength getMinHeightValue() {
		return minHeightValue;
	}

	/**
	 * Returns the max-height value for this box; bubbles may define their own.
	 */
	public final CssLength getMaxHeightValue() {
		if (isBubble() && getBubbleData().getPositionValue() != null) {
			return getBubbleData().getPositionValue();
		}
		return maxHeightValue;
	}

//--- Access to properly adjusted dimensions -------------------------------

	/**
	 * Returns the X position of this box.
	 */
	public final int getX() {
		return boxSize.x;
	}

	/**
	 * Returns the Y position of this box.
	 */
	public final int getY() {
		return boxSize.y;
	}

	/**
	 * Returns the horizontal surrounding area at this box's start side.
	 * @param leftToRight Indicates whether layout proceeds from left to right.
	 * @return the horizontal surrounding area at this box's start side.
	 */
	public final int getSurroundingAreaStart(boolean leftToRight) {
		// The start side is the left side when this box's direction agrees with the layout
		// direction; for example, an LTR box in RTL layout takes its right side.
		return isLeftToRightDirection() ^ !leftToRight ? getSurroundingAreaLeft() : getSurroundingAreaRight();
	}

	/**
	 * Indicates whether the width of this box is copied to all fragment boxes after splitting.
	 */
	public final boolean isWidthPropagatingToSplittedBoxes() {
		return isAbsolutePositioned() || isFloatedBoxView() || isTableBoxSemantic();
	}

	/**
	 * Returns the sum of horizontal surrounding areas, given a containing block width.
	 * @param containerWidth The width of the containing block.
	 * @return the sum of horizontal surrounding areas.
	 */
	private final int computePercentSurrounding(int containerWidth) {
		// Percentages in margins, borders and padding resolve against the container width; for
		// example, 10% margins in a 200 px container add 40 px in total.
		return marginEdge.left.toPixels((float) containerWidth)
				+ borderEdge.left.toPixels((float) containerWidth)
				+ paddingEdge.left.toPixels((float) containerWidth)
				+ paddingEdge.right.toPixels((float) containerWidth)
				+ borderEdge.right.toPixels((float) containerWidth)
				+ marginEdge.right.toPixels((float) containerWidth);
	}

	public final boolean permitBreakInsideFirstWord() {
		return true;
	}

//--- Layout related methods ------------------------------------------------------

	/** Returns the minimum width that this box requires. */
	public final int computeMinWidth(int containerWidth) {
		if (isViewRoot()) {
			// The view root delegates to its first child; for the maximum width it uses its own
			// root size instead of the given width.
			return ((BoxView) firstChild).computeMinWidth(containerWidth);
		}
		int[] widths = new int[3];
		computeMinMaxWidthInternal(widths, containerWidth, WIDTH_TYPE_MIN);
		return widths[WIDTH_POS_MIN];
	}

	/** Returns the maximum width that this box requires. */
	public final int computeMaxWidth(int containerWidth) {
		if (isViewRoot()) {
			return ((BoxView) firstChild).computeMaxWidth(((ViewRoot) this).getRootSize().width);
		}
		int[] widths = new int[3];
		computeMinMaxWidthInternal(widths, containerWidth, WIDTH_TYPE_MAX);
		return widths[WIDTH_POS_MAX];
	}

	/** Resolves an optional width limit against an available parent width; -1 if undefined. */
	private int resolveWidthLimit(int parentWidth, CssLength limit, boolean allowPercent) {
		if (limit != null) {
			if (limit.isAbsolute()) {
				return limit.value;
			}
			if (allowPercent && !isTableCell() && limit.isPercentage()) {
				if (parentWidth > 0) {
					return limit.toPixels((float) parentWidth);
				}
			}
		}
		return -1;
	}

	public final void computeMinMaxWidthInternal(int[] results, int containerWidth, int mode) {
		boolean computeWrappedMin = (mode & WIDTH_TYPE_WRAPPED_MIN) > 0;
		boolean computeMin = (mode & WIDTH_TYPE_MIN) > 0;
		boolean computeMax = (mode & WIDTH_TYPE_MAX) > 0;
		updateStyle();
		int marginBoxSurrounding = computePercentSurrounding(containerWidth);
		int minSurrounding = marginBoxSurrounding;
		int wrappedMinWidth = 0;
		int width = 0;
		int maxWidth = -1;
		int containingBloxWidth = containerWidth;

		// Percentages are not passed down for auto-width boxes in a block formatting context.
		if (widthComputedValue.isAuto() && !getParent().isViewRoot() && ((BoxView)getParent()).isBlockFormattingContext() ) {
			containingBloxWidth = 0;
			minSurrounding = computePercentSurrounding(containingBloxWidth);
		}

		if (isBlockBox() && widthComputedValue != null && !widthComputedValue.isAuto()) {
			// A block with a fixed width uses that width directly as its wrapped minimum.
			wrappedMinWidth = widthComputedValue.value;
		}

		int minLimit = -1;
		int maxLimit = -1;
		// Width limits are ignored for non-replaced inlines, table rows and row groups.
		if (((!isInline()) || (isReplacedElement())) && (!isTableRow() && !isTableRowGroup())) {
			minLimit = resolveWidthLimit(containingBloxWidth - minSurrounding, minWidthValue, false);
			maxLimit = resolveWidthLimit(containerWidth - marginBoxSurrounding, maxWidthValue, false);

			if (computeMin || computeWrappedMin) {
				width = resolveWidthLimit(containingBloxWidth - minSurrounding, widthComputedValue, false);
				if (minLimit > -1 && width < minLimit) {
					width = minLimit;
				}
			}

			if (computeMax) {
				maxWidth = resolveWidthLimit(containerWidth - marginBoxSurrounding, widthComputedValue, true);
				// A max-width caps the width when the width is unknown (0 or less) or larger than
				// the limit.
				if (maxLimit > -1 && (maxWidth <= 0 || maxWidth > maxLimit)) {
					maxWidth = maxLimit;
				}
			}
		}

		// Compute the still undefined values from the content.
		if (wrappedMinWidth <= 0 || width <= 0 || maxWidth <= 0) {
			boolean ownUndefinedWrappedMin = computeWrappedMin && wrappedMinWidth <= 0;
			boolean ownUndefinedMinWidth = computeMin && width <= 0;
			boolean ownUndefinedAnyMin = ownUndefinedMinWidth || ownUndefinedWrappedMin;
			boolean ownUndefinedMaxWidth = computeMax && maxWidth <= 0;
			boolean computeAllAtOnce = ownUndefinedAnyMin && ownUndefinedMaxWidth && containingBloxWidth == containerWidth;

			if (ownUndefinedAnyMin) {
				MinMaxWidths.compute(this, results, containingBloxWidth, computeAllAtOnce ? mode : mode & (WIDTH_TYPE_WRAPPED_MIN | WIDTH_TYPE_MIN));
				if (ownUndefinedWrappedMin) {
					wrappedMinWidth = results[WIDTH_POS_WRAPPED_MIN];
				}
				if (ownUndefinedMinWidth) {
					width = results[WIDTH_POS_MIN];
				}
			}
			if (ownUndefinedMaxWidth) {
				if (!computeAllAtOnce) {
					MinMaxWidths.compute(this, results, containerWidth, 4);
				}
				maxWidth = results[WIDTH_POS_MAX];
			}
		}

		// Apply min-width and max-width.
		if (minLimit > -1 || maxLimit > -1) {
			// min-width wins over max-width because it is applied last; -1 results stay unclamped.
			wrappedMinWidth = clampWidth(wrappedMinWidth, minLimit, maxLimit);
			width = clampWidth(width, minLimit, maxLimit);
			maxWidth = clampWidth(maxWidth, minLimit, maxLimit);
		}

		// The surrounding areas are added back so the results are margin-box widths; the minimum
		// uses the possibly zero-based surrounding.
		results[WIDTH_POS_WRAPPED_MIN] = wrappedMinWidth + minSurrounding;
		results[WIDTH_POS_MIN] = width + minSurrounding;
		results[WIDTH_POS_MAX] = maxWidth + marginBoxSurrounding;
	}

	private int clampWidth(int value, int minWidth, int maxWidth) {
		if (value > -1) {
			if (maxWidth > -1) {
				value = value > maxWidth ? maxWidth : value;
			}
			if (minWidth > -1) {
				value = value < minWidth ? minWidth : value;
			}
		}
		return value;
	}

	/**
	 * Returns the baseline of this box, relative to the top edge
	 * of the box.
	 * @return the baseline of this box.
	 */
	@Override
	public final int getBaseline() {
		if (isReplacedElement()) {
			// The baseline of a replaced element is measured from the bottom of its border box;
			// the element must have been loaded.
			return getMarginBoxHeight() - getMarginEdge().bottom.value - getReplacedElement().getBaseline();
		}
		if (!isViewRoot()) {
			if (isTableRowBoxView()) {
				// Use the maximum baseline of the baseline-aligned cells
				int maxBaseline = 0;

				TableRowBoxView row = (TableRowBoxView) this;
				for (TableCellBox current = row.getFirstCell(); current != null; current = row.getNextCell(current)) {
					current.updateStyle();
					// Only cells that belong to this row and are baseline aligned count; cells
					// spanning in from other rows are skipped.
					if (current.getRowView() == this && current.isBaselineAligned()) {
						maxBaseline = Math.max(maxBaseline, current.getBaseline());
					}
				}
				return maxBaseline;
			}
			if (isInlineBoxView()) {
				InlineBoxView current = (InlineBoxView) this;
				if (current.font != null) {
					return getFontData().getBaseline(current.font);
				}
			}
			return getFontData().getBaseline();
		}
		return 0;
	}

	//--- Baseline offset ---------------------------------------------------

	/** Returns a vertical offset used for baseline shifting. To be overridden by subclasses. */
	int getBaselineShift() {
		return 0;
	}

	/** Returns a vertical offset used for vertical alignments. To be overridden by subclasses. */
	int getVerticalAnchorOffset() {
		return 0;
	}

	/** Returns the offset of the nearest inline context's drop cap line baseline relative to this box's baseline. */
	private int computeBaselineOffset() {
		BoxLayouter2 formatter;
		Box pos = this;
		// Skips delegating formatters to reach the box that actually holds the line boxes. This
		// assumes every ancestor up to the view root has a formatter.
		do {
			pos = pos.getParent();
			formatter = pos.getFormatter();
		} while (formatter != null && formatter.isDelegating());
		if (pos.isContentInline()) {
			LineBox lineBox = pos.getInlineData().getDropCap();
			if (lineBox != null) {
				return lineBox.getBaseline() - getBaseline();
			}
		}

		return 0;
	}

//--- Fonts -----------------------------------------------------------------

	/**
	 * Tests if font data are available for this box view.
	 * @return <tt>true</tt>, if font data are available, <tt>false</tt> otherwise.
	 */
	public final boolean hasFontData() {
		return fontData != null;
	}

	/**
	 * Returns the font data for this box, creating them if needed.
	 */
	public final FontData getFontData() {
		if (fontData == null) {
			fontData = new FontData(this);
		}
		return fontData;
	}

	public final Font getFont() {
		return fontData != null ? fontData.getFont() : null;
	}

//--- Size computation ------------------------------------------------------

	/**
	 * Resolves auto horizontal margins and, if requested, the width of a replaced element.
	 */
	final void updateReplacedElementSize(boolean reference) {
		if (marginEdge.left.isAuto()) {
			marginEdge.left.setValue(0);
		}
		if (marginEdge.right.isAuto()) {
			marginEdge.right.setValue(0);
		}
		if (reference) {
			ReplacedElementFactoryChain toolkit = viewRoot.getReplacedElementToolkit();
			ReplacedElement replacedElement = getReplacedElement();
			boolean heightAuto = heightComputedValue.isAuto();
			// Follows the replaced-element width rules: use the intrinsic width if the height is
			// auto, derive from the ratio otherwise, and fall back to 300 px.
			if (heightAuto
					&& replacedElement.hasIntrinsicWidth()) {
				// Use the intrinsic width.
				widthComputedValue.setValue(toolkit.getIntrinsicWidth(this));
			} else if ((!heightAuto && toolkit.hasIntrinsicRatio(replacedElement))
					|| (heightAuto
							&& (!replacedElement.hasIntrinsicWidth()
									&& replacedElement.hasIntrinsicHeight()
									&& toolkit.hasIntrinsicRatio(replacedElement)))) {
				// Width is computed using the intrinsic ratio.
				widthComputedValue.setValue(toolkit.getWidthForHeight(replacedElement, heightComputedValue.value));
			} else {
				widthComputedValue.setValue(Math.round(viewRoot.getCorePixel(300.0F)));
			}
		}
	}

	/**
	 * Resolves the width and horizontal margins of a block box in normal flow,
	 * as defined in section 10.3.3 of the CSS specification.
	 * @param parentWidth the width available in the current context.
	 */
	final void layoutBlockWidth(int parentWidth, boolean reference, boolean autoLeftMargin, boolean autoRightMargin) {
		// If the box is too wide, auto margins are treated as 0.
		if (!reference) {
			// Checks whether the box overflows with its non-auto margins; if so, auto margins
			// become 0.
			int l = borderEdge.left.value + paddingEdge.left.value + widthComputedValue.value + paddingEdge.right.value + borderEdge.right.value;
			if (! autoLeftMargin) {
				l += marginEdge.left.value;
			}
			if (! autoRightMargin) {
				l += marginEdge.right.value;
			}
			if (l > parentWidth) {
				if (autoLeftMargin) {
					marginEdge.left.setValue(0);
					autoLeftMargin = false;
				}
				if (autoRightMargin) {
					marginEdge.right.setValue(0);
					autoRightMargin = false;
				}
			}
		}

		int padding = borderEdge.left.value + borderEdge.right.value + paddingEdge.left.value + paddingEdge.right.value;
		if (!autoLeftMargin && !reference && !autoRightMargin) {
			// Over-constrained: the end margin is adjusted.
			if (isContainingBlockLtr()) {
				// Over-constrained in LTR: the right margin absorbs the remainder and is clamped
				// at 0; RTL adjusts the left margin instead.
				marginEdge.right.setValue(parentWidth - marginEdge.left.value - widthComputedValue.value - padding);
				if (marginEdge.right.value < 0) {
					marginEdge.right.setValue(0);
				}
			} else {
				marginEdge.left.setValue(parentWidth - widthComputedValue.value - marginEdge.right.value - padding);
				if (marginEdge.left.value < 0) {
					marginEdge.left.setValue(0);
				}
			}
		} else {
			if (reference && !autoLeftMargin && !autoRightMargin) {
				widthComputedValue.setValue(parentWidth - marginEdge.left.value	- marginEdge.right.value - padding);
			} else {
				if (autoLeftMargin && !reference && !autoRightMargin) {
					marginEdge.left.setValue(parentWidth - widthComputedValue.value	- marginEdge.right.value - padding);
				} else {
					if (autoRightMargin && !reference && !autoLeftMargin) {
						marginEdge.right.setValue(parentWidth - widthComputedValue.value - marginEdge.left.value - padding);
					} else {
						if (reference) {
							if (autoLeftMargin) {
								marginEdge.left.setValue(0);
							}
							if (autoRightMargin) {
								marginEdge.right.setValue(0);
							}
							// Auto width: auto margins become 0 and the width fills the rest. For
							// example, parent 500, margins 0, padding 20 gives width 480.
							widthComputedValue.setValue(parentWidth - marginEdge.left.value	- marginEdge.right.value - padding);
						} else {
							// Center the box when both margins are auto
							int space = parentWidth - widthComputedValue.value - padding;
							marginEdge.left.setValue(space / 2);
							marginEdge.right.setValue(space - marginEdge.left.value);
						}
					}
				}
			}
		}
	}

	final int computeAvailableWidth(int contextWidth) {
		return computeShrinkWidth(contextWidth, 0);
	}

	final int computeShrinkToFitWidth(int contextWidth, boolean placeLeft) {
		assert isAbsolutePositioned();
		assert widthComputedValue.isAuto();
		return computeShrinkWidth(contextWidth, placeLeft ? positionValues.left.value : positionValues.right.value);
	}

	private int computeShrinkWidth(int contextWidth, int spareWidth) {
		boolean breakInside = permitBreakInsideFirstWord();

		int[] widths = new int[3];
		MinMaxWidths.compute(this, widths, contextWidth, WIDTH_TYPE_MAX | (breakInside ? WIDTH_TYPE_WRAPPED_MIN : WIDTH_TYPE_MIN));

		int minWidth = widths[breakInside ? WIDTH_POS_WRAPPED_MIN : WIDTH_POS_MIN];
		int maxWidth = widths[WIDTH_POS_MAX];

		// Shrink-to-fit is min(max(minimum, available), maximum). With a wrapped minimum of 50,
		// available 300 and a maximum of 200, the result is 200.
		return Math.min(Math.max(minWidth, contextWidth - marginEdge.left.value - borderEdge.left.value - paddingEdge.left.value
				- marginEdge.right.value - borderEdge.right.value - paddingEdge.right.value - spareWidth), maxWidth);
	}

	/**
	 * Resolves the horizontal position, width and margins of an absolutely positioned box,
	 * as defined in sections 10.3.7 and 10.3.8 of the CSS specification.
	 */
	final void layoutAbsoluteHorizontal(int parentWidth, boolean reference) {
		// Auto width is not used for tables and caption containers; their width comes from the
		// table layout.
		boolean autoWidth = reference && ! isTableBoxSemantic() && !isAnonymousCaptionContainer();
		assert isAbsolutePositioned();

		if (!isReplacedElement()) {
			// 10.3.7: Absolutely positioned, non-replaced elements
			if (autoWidth && positionValues.left.isAuto() && positionValues.right.isAuto()) {
				if (marginEdge.left.isAuto()) {
					marginEdge.left.setValue(0);
				}
				if (marginEdge.right.isAuto()) {
					marginEdge.right.setValue(0);
				}
				usesStaticLeft = true;
				if (isContainingBlockLtr()) {
					positionValues.left.setValue(computeStaticPositionLeft());
					widthComputedValue.setValue(computeShrinkToFitWidth(parentWidth, true));
					positionValues.right.setValue(parentWidth - positionValues.left.value - marginEdge.left.value - borderEdge.left.value
							- paddingEdge.left.value - widthComputedValue.value - paddingEdge.right.value - borderEdge.right.value
							- marginEdge.right.value);
				} else {
					positionValues.right.setValue(computeStaticPositionRight());
					widthComputedValue.setValue(computeShrinkToFitWidth(parentWidth, false));
					positionValues.left.setValue(parentWidth - marginEdge.left.value - borderEdge.left.value - paddingEdge.left.value
							- widthComputedValue.value - paddingEdge.right.value - borderEdge.right.value - marginEdge.right.value
							- positionValues.right.value);
				}
			} else if (!autoWidth && !positionValues.left.isAuto() && !positionValues.right.isAuto()) {
				boolean autoLeftMargin = marginEdge.left.isAuto();
				boolean autoRightMargin = marginEdge.right.isAuto();
				int space = parentWidth - positionValues.left.value - widthComputedValue.value - positionValues.right.value
						- borderEdge.left.value - borderEdge.right.value - paddingEdge.left.value - paddingEdge.right.value;
				if (autoLeftMargin && autoRightMargin) {
					if (space >= 0) {
						// Both margins auto and space left: the box is centred with the extra
						// pixel on the left. Negative space sets the start margin to 0.
						marginEdge.right.value = space / 2;
						marginEdge.left.value = space - marginEdge.right.value;
					} else if (isContainingBlockLtr()) {
						marginEdge.left.value = 0;
					} else {
						marginEdge.right.value = 0;
					}
				} else if (autoLeftMargin) {
					marginEdge.left.value = space - marginEdge.right.value;
				} else if (autoRightMargin) {
					marginEdge.right.value = space - marginEdge.left.value;
				} else if (isContainingBlockLtr()) {
					// Over-constrained: the end margin is adjusted.
					marginEdge.right.value = space - marginEdge.left.value;
					if (marginEdge.right.value < 0) {
						marginEdge.right.value = 0;
					}
				} else {
					marginEdge.left.value = space - marginEdge.right.value;
					if (marginEdge.left.value < 0) {
						marginEdge.left.value = 0;
					}
				}
			} else {
				if (marginEdge.left.isAuto()) {
					marginEdge.left.value = 0;
				}
				if (marginEdge.right.isAuto()) {
					marginEdge.right.value = 0;
				}
				// Auto margins become 0 in this branch, and space is what remains after margins,
				// borders and padding.
				int space = parentWidth - marginEdge.left.value - borderEdge.left.value - paddingEdge.left.value
						- paddingEdge.right.value - borderEdge.right.value - marginEdge.right.value;
				if (autoWidth && positionValues.left.isAuto() && !positionValues.right.isAuto()) {
					widthComputedValue.value = computeShrinkToFitWidth(parentWidth, false);
					positionValues.left.value = space - widthComputedValue.value - positionValues.right.value;
				} else if (!autoWidth && positionValues.left.isAuto() && positionValues.right.isAuto()) {
					usesStaticLeft = true;
					if (isContainingBlockLtr()) {
						positionValues.left.value = computeStaticPositionLeft();
						positionValues.right.value = space - positionValues.left.value - widthComputedValue.value;
					} else {
						positionValues.right.value = computeStaticPositionRight();
						positionValues.left.value = space - widthComputedValue.value - positionValues.right.value;
					}
				} else if (autoWidth && positionValues.right.isAuto() && !positionValues.left.isAuto()) {
					widthComputedValue.value = computeShrinkToFitWidth(parentWidth, true);
					positionValues.right.value = space - positionValues.left.value - widthComputedValue.value;
				} else if (!autoWidth && positionValues.left.isAuto() && !positionValues.right.isAuto()) {
					positionValues.left.value = space - widthComputedValue.value - positionValues.right.value;
				} else if (autoWidth && !positionValues.left.isAuto() && !positionValues.right.isAuto()) {
					widthComputedValue.value = space - positionValues.left.value - positionValues.right.value;
				} else {
					assert positionValues.right.isAuto() && !positionValues.left.isAuto() && !autoWidth;
					positionValues.right.value = space - positionValues.left.value - widthComputedValue.value;
				}
			}
		} else {
			// 10.3.8: Absolutely positioned, replaced elements
			boolean autoLeftPos = positionValues.left.isAuto();
			boolean autoRightPos = positionValues.right.isAuto();
			boolean autoLeftMargin = marginEdge.left.isAuto();
			boolean autoRightMargin = marginEdge.right.isAuto();

			// An auto-width replaced element takes its intrinsic width, or the width derived from
			// its height by the intrinsic ratio.
			if (autoWidth) {
				if (heightComputedValue.isAuto()) {
					widthComputedValue.value = viewRoot.getReplacedElementToolkit().getIntrinsicWidth(this);
				} else {
					widthComputedValue.value = viewRoot.getReplacedElementToolkit().getWidthForHeight(getReplacedElement(), heightComputedValue.value);
				}
			}

			// With both offsets auto, the start side gets its static position, so only the other
			// side stays auto.
			if (autoLeftPos && autoRightPos) {
				// Use the static position.
				usesStaticLeft = true;
				if (isContainingBlockLtr()) {
					positionValues.left.value = computeStaticPositionLeft();
					autoLeftPos = false;
				} else {
					positionValues.right.value = computeStaticPositionRight();
					autoRightPos = false;
				}
			}
			// Any remaining auto offset forces auto margins to 0, so only that offset absorbs the
			// free space.
			if (autoLeftPos || autoRightPos) {
				if (autoLeftMargin) {
					marginEdge.left.value = 0;
					autoLeftMargin = false;
				}
				if (autoRightMargin) {
					marginEdge.right.value = 0;
					autoRightMargin = false;
				}
			}
			// Despite its name, this sum also includes the content width.
			int padding = borderEdge.left.value + borderEdge.right.value + paddingEdge.left.value + paddingEdge.right.value + widthComputedValue.value;
			if (autoLeftMargin && autoRightMargin) {
				int space = parentWidth - positionValues.left.value - positionValues.right.value - padding;
				if (space >= 0) {
					marginEdge.right.value = space / 2;
					marginEdge.left.value = space - marginEdge.right.value;
				} else if (isContainingBlockLtr()) {
					marginEdge.left.value = 0;
				} else {
					marginEdge.right.value = 0;
				}
			} else if (autoLeftPos) {
				positionValues.left.value = parentWidth - positionValues.right.value
						- marginEdge.left.value - marginEdge.right.value - padding;
			} else if (autoRightPos) {
				positionValues.right.value = parentWidth - positionValues.left.value
						- marginEdge.left.value - marginEdge.right.value - padding;
			} else if (autoLeftMargin) {
				marginEdge.left.value = parentWidth - positionValues.left.value
						- positionValues.right.value - marginEdge.right.value - padding;
			} else if (autoRightMargin) {
				marginEdge.right.value = parentWidth - positionValues.left.value
						- positionValues.right.value - marginEdge.left.value - padding;
			} else if (isContainingBlockLtr()) {
				// Over-constrained: 'right' is ignored.
				positionValues.right.value = parentWidth - positionValues.left.value
						- marginEdge.left.value - marginEdge.right.value - padding;
				if (positionValues.right.value < 0) {
					positionValues.right.value = 0;
				}
			} else {
				positionValues.left.value = parentWidth - positionValues.right.value
						- marginEdge.left.value - marginEdge.right.value - padding;
				if (positionValues.left.value < 0) {
					positionValues.left.value = 0;
				}
			}
		}
	}

	/**
	 * Computes the width and horizontal margins of this box from the given parent context width.
	 * @param parentWidth parent context width.
	 */
	final void layoutHorizontal(int parentWidth, boolean widthIsFound) {
		boolean autoWidth = widthIsFound;
		if (autoWidth) {
			BoxView tableBox = null;
			if (isTableBoxSemantic()) {
				if (!isCaptionedContent()) {
					tableBox = this;
				}
			} else if (isAnonymousCaptionContainer()) {
				Box lastChild = getLastChild();
				if (lastChild != null && lastChild.isContentTableRowGroups()) {
					tableBox  = (BoxView) lastChild;
				}
			}
			// The table layout decides the width, and afterwards the box is handled as having a
			// fixed width.
			if (tableBox != null) {
				TableLayout tableData = tableBox.getTableData();
				tableData.getColumnLayout().reset();
				int surroundingAreaWidth;
				if (isAnonymousCaptionContainer()) {
					// For a caption container the width is computed from the table's own
					// containing block, and the table's surrounding area is added back.
					parentWidth = tableBox.getContainingBlock().width;
					surroundingAreaWidth = tableBox.getSurroundingAreaWidth();
				} else {
					surroundingAreaWidth = getSurroundingAreaWidth();
				}
				int tableWidth = tableData.computeWidth(parentWidth - surroundingAreaWidth);
				int width;
				if (isAnonymousCaptionContainer()) {
					width = tableWidth + surroundingAreaWidth;
				} else {
					width = tableWidth;
				}
				widthComputedValue.setValue(width);
				autoWidth = false;
			}
		}

		// Non-replaced inlines treat auto margins and auto offsets as 0; their width comes from
		// the line layout.
		if (isInline() && !isReplacedElement() && !isContentBlock()) {
			if (isPositioned()) {
				if (positionValues.left.isAuto()) {
					positionValues.left.setValue(0);
				}
				if (positionValues.right.isAuto()) {
					positionValues.right.setValue(0);
				}
			}
			if (marginEdge.left.isAuto()) {
				marginEdge.left.setValue(0);
			}
			if (marginEdge.right.isAuto()) {
				marginEdge.right.setValue(0);
			}

		} else if (isInline() && isReplacedElement()) {
			updateReplacedElementSize(autoWidth);
		} else if (isBlock() && !isReplacedElement() && isNormalFlow()) {
			// Captioned content takes no horizontal margins and skips the block width rules.
			if (isCaptionedContent()) {
				marginEdge.left.setValue(0);
				marginEdge.right.setValue(0);
				return;
			}
			layoutBlockWidth(parentWidth, autoWidth, marginEdge.left.isAuto(), marginEdge.right.isAuto());
		} else if (isBlock() && isReplacedElement() && isNormalFlow()) {
			updateReplacedElementSize(autoWidth);
			layoutBlockWidth(parentWidth, false, marginEdge.left.isAuto(), marginEdge.right.isAuto());
		} else if (getFloatType(true) == 1 && !isReplacedElement()) {
			if (marginEdge.left.isAuto()) {
				marginEdge.left.setValue(0);
			}
			if (marginEdge.right.isAuto()) {
				marginEdge.right.setValue(0);
			}
			if (autoWidth) {
				widthComputedValue.value = computeAvailableWidth(parentWidth);
			}
		} else if (getFloatType(true) == 1 && isReplacedElement()) {
			updateReplacedElementSize(autoWidth);
		} else if (isAbsolutePositioned()) {
			layoutAbsoluteHorizontal(parentWidth, autoWidth);
		} else if (isInlineBlock() && !isReplacedElement() && isNormalFlow()) {
			if (autoWidth) {
				widthComputedValue.value = computeAvailableWidth(parentWidth);
			}
			if (marginEdge.left.isAuto()) {
				marginEdge.left.value = 0;
			}
			if (marginEdge.right.isAuto()) {
				marginEdge.right.value = 0;
			}
		} else if (isInlineBlock() && isReplacedElement() && isNormalFlow()) {
			updateReplacedElementSize(autoWidth);
		} else if (isPageMarginBox()) {
			// Page margin boxes resolve against their layout width, not the width passed in.
			layoutBlockWidth(getLayoutWidth(), autoWidth, marginEdge.left.isAuto(), marginEdge.right.isAuto());
		}
	}

	/**
	 * Resolves the vertical position, height and margins of an absolutely positioned box,
	 * as defined in sections 10.6.4 and 10.6.5 of the CSS specification.
	 * @param parentHeight parent context height.
	 */
	final void layoutAbsoluteVertical(int parentHeight, boolean heightIsFound) {
		if (!isReplacedElement()) {
			if (positionValues.top.isAuto() && heightIsFound && positionValues.bottom.isAuto()) {
				positionValues.top.value = computeStaticPositionTop();
				usesStaticTop = true;
				assert !marginEdge.top.isAuto() || marginEdge.top.value == 0;
				if (marginEdge.top.isAuto()) {
					marginEdge.top.value = 0;
				}
				assert !marginEdge.bottom.isAuto() || marginEdge.bottom.value == 0;
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.value = 0;
				}
				// Static top: bottom gets the rest of the parent height after all vertical areas.
				positionValues.bottom.value = parentHeight
						- positionValues.top.value
						- marginEdge.top.value
						- borderEdge.top.value
						- paddingEdge.top.value
						- heightComputedValue.value
						- paddingEdge.bottom.value
						- borderEdge.bottom.value
						- marginEdge.bottom.value;
			} else if (!positionValues.top.isAuto() && !heightIsFound && !positionValues.bottom.isAuto()) {
				int space = parentHeight - positionValues.top.value - borderEdge.top.value - paddingEdge.top.value
						- heightComputedValue.value - paddingEdge.bottom.value - borderEdge.bottom.value - positionValues.bottom.value;
				if (marginEdge.top.isAuto()) {
					if (marginEdge.bottom.isAuto()) {
						// Both vertical margins auto: the top margin gets the extra pixel when the
						// space is odd.
						marginEdge.bottom.value = space / 2;
					}
					marginEdge.top.value = space - marginEdge.bottom.value;
				} else {
					marginEdge.bottom.value = space - marginEdge.top.value;
					if (marginEdge.bottom.value < 0) {
						marginEdge.bottom.value = 0;
					}
				}
			} else {
				assert !marginEdge.top.isAuto() || marginEdge.top.value == 0;
				if (marginEdge.top.isAuto()) {
					marginEdge.top.value = 0;
				}
				assert !marginEdge.bottom.isAuto() || marginEdge.bottom.value == 0;
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.value = 0;
				}
				int surroundSpace = parentHeight - marginEdge.top.value - borderEdge.top.value - paddingEdge.top.value
						- paddingEdge.bottom.value - borderEdge.bottom.value - marginEdge.bottom.value;
				if (positionValues.top.isAuto() && heightIsFound && !positionValues.bottom.isAuto()) {
					// Bottom anchored with auto height: top is derived from the laid-out box
					// height minus its surrounding areas.
					positionValues.top.value = surroundSpace - (boxSize.height - marginEdge.top.value - borderEdge.top.value
							- paddingEdge.top.value - paddingEdge.bottom.value - borderEdge.bottom.value - marginEdge.bottom.value)
							- positionValues.bottom.value;
				} else if (positionValues.top.isAuto() && positionValues.bottom.isAuto() && !heightIsFound) {
					positionValues.top.value = computeStaticPositionTop();
					usesStaticTop = true;
					positionValues.bottom.value = surroundSpace - positionValues.top.value - heightComputedValue.value;
				} else if (heightIsFound && positionValues.bottom.isAuto() && !positionValues.top.isAuto()) {
					positionValues.bottom.value = surroundSpace - positionValues.top.value - boxSize.height;
				} else if (positionValues.top.isAuto() && !heightIsFound && !positionValues.bottom.isAuto()) {
					positionValues.top.value = surroundSpace - heightComputedValue.value - positionValues.bottom.value;
				} else if (heightIsFound && !positionValues.top.isAuto() && !positionValues.bottom.isAuto()) {
					heightComputedValue.value = surroundSpace - positionValues.top.value - positionValues.bottom.value;
				} else {
					assert positionValues.bottom.isAuto() && !positionValues.top.isAuto() && !heightIsFound;
					positionValues.bottom.value = surroundSpace - positionValues.top.value
							- heightComputedValue.value;
				}
			}
		} else {
			boolean autoTopPos = positionValues.top.isAuto();
			boolean autoBottomPos = positionValues.bottom.isAuto();
			boolean autoTopMargin = marginEdge.top.isAuto();
			boolean autoBottomMargin = marginEdge.bottom.isAuto();

			// An auto height follows the intrinsic height, or the height derived from a fixed
			// width by the ratio.
			if (heightIsFound && widthComputedValue.isAuto()) {
				heightComputedValue.value = viewRoot.getReplacedElementToolkit().getIntrinsicHeight(this);
			} else if (heightIsFound && !widthComputedValue.isAuto()) {
				heightComputedValue.value = viewRoot.getReplacedElementToolkit().getHeightForWidth(getReplacedElement(), widthComputedValue.value);
			}

			if (autoTopPos && autoBottomPos) {
				// Use the static position for 'top'.
				positionValues.top.value = computeStaticPositionTop();
				autoTopPos = false;
				usesStaticTop = true;
			}
			if (autoBottomPos) {
				if (autoTopMargin) {
					marginEdge.top.value = 0;
					autoTopMargin = false;
				}
				if (autoBottomMargin) {
					marginEdge.bottom.value = 0;
					autoBottomMargin = false;
				}
			}
			int contentOffset = borderEdge.top.value + borderEdge.bottom.value + paddingEdge.top.value + paddingEdge.bottom.value + heightComputedValue.value;

			if (autoTopMargin && autoBottomMargin) {
				int surroundSpace = parentHeight - positionValues.top.value - positionValues.bottom.value - contentOffset;
				// The top margin takes the extra pixel; no clamping is applied, so the margins can
				// go negative.
				marginEdge.bottom.value = surroundSpace / 2;
				marginEdge.top.value = surroundSpace - marginEdge.bottom.value;
			} else if (autoTopPos) {
				positionValues.top.value = parentHeight - marginEdge.top.value - marginEdge.bottom.value - positionValues.bottom.value - contentOffset;
			} else if (autoBottomPos) {
				positionValues.bottom.value = parentHeight - marginEdge.top.value - marginEdge.bottom.value - positionValues.top.value - contentOffset;
			} else if (autoTopMargin) {
				marginEdge.top.value = parentHeight - marginEdge.bottom.value - positionValues.top.value - positionValues.bottom.value - contentOffset;
			} else if (autoBottomMargin) {
				marginEdge.bottom.value = parentHeight - marginEdge.top.value - positionValues.top.value - positionValues.bottom.value - contentOffset;
			} else {
				// Over-constrained: bottom is recomputed and clamped at 0.
				positionValues.bottom.value = parentHeight	- marginEdge.top.value - marginEdge.bottom.value - positionValues.top.value - contentOffset;
				if (positionValues.bottom.value < 0) {
					positionValues.bottom.value = 0;
				}
			}
		}
	}

	/**
	 * Computes the height and vertical margins of this box from the given parent context height.
	 * @param parentHeight parent context height.
	 */
	final void layoutVertical(int parentHeight, boolean heightIsFound) {
		if ((!isInline() || isReplacedElement() || isContentBlock()) && !isPageMarginBox()) {
			if (isReplacedElement() && (isInline() || isBlock() && isNormalFlow() || getFloatType(true) == 1)) {
				if (marginEdge.top.isAuto()) {
					marginEdge.top.setValue(0);
				}
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.setValue(0);
				}
				if (heightIsFound) {
					ReplacedElementFactoryChain toolkit = viewRoot.getReplacedElementToolkit();
					ReplacedElement replacedElement = getReplacedElement();
					if (widthComputedValue.isAuto() && replacedElement.hasIntrinsicHeight()) {
						heightComputedValue.setValue(toolkit.getIntrinsicHeight(this));
					} else if (toolkit.hasIntrinsicRatio(replacedElement)
							&& (!widthComputedValue.isAuto() || !replacedElement.hasIntrinsicHeight() && replacedElement.hasIntrinsicWidth())) {
						heightComputedValue.setValue(toolkit.getHeightForWidth(replacedElement, widthComputedValue.value));
					} else {
						// Fallback height when there is neither an intrinsic height nor a usable
						// ratio: 150 px.
						heightComputedValue.value = Math.round(viewRoot.getCorePixel(150.0F));
					}
				}
			} else if (isBlock() && !isReplacedElement() && isNormalFlow() && getOverflowValue() == 304) {
				if (marginEdge.top.isAuto()) {
					marginEdge.top.value = 0;
				}
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.value = 0;
				}
			} else if (isAbsolutePositioned()) {
				layoutAbsoluteVertical(parentHeight, heightIsFound);
			} else if (!isReplacedElement() && (isBlock() && isNormalFlow() && getOverflowValue() != 304
					|| isInlineBlock() || getFloatType(true) == 1)) {
				if (marginEdge.top.isAuto()) {
					marginEdge.top.value = 0;
				}
				if (marginEdge.bottom.isAuto()) {
					marginEdge.bottom.value = 0;
				}
			}
		}
	}

	/** Resolves the width and the height of a replaced element with auto size under min/max constraints (CSS 2, 10.4). */
	final void fitReplacedElementSize() {
		ReplacedElementFactoryChain toolkit = viewRoot.getReplacedElementToolkit();
		int w  = toolkit.getIntrinsicWidth(this);
        int h  = toolkit.getIntrinsicHeight(this);
		int minW = minWidthValue != null ? minWidthValue.value : 0;
		int maxW = maxWidthValue != null ? maxWidthValue.value : Integer.MAX_VALUE;
		int minH = minHeightValue != null ? minHeightValue.value : 0;
		int maxH = getMaxHeightValue() != null ? getMaxHeightValue().value : Integer.MAX_VALUE;

		// max is raised to min when they conflict, because min-width and min-height take
		// precedence.
		maxW = Math.max(minW, maxW);
		maxH = Math.max(minH, maxH);
		// Both dimensions too large: the tighter ratio wins, so a 400x200 image with a 200x200
		// maximum becomes 200x100.
		if (w > maxW && h > maxH) {
			float cw = (float) maxW / w;
			float ch = (float) maxH / h;
			if (cw <= ch) {
				widthComputedValue.value  = maxW;
				heightComputedValue.value = Math.max(minH, Math.round(cw * h));
			} else {
				widthComputedValue.value  = Math.max(minW, Math.round(ch * w));
				heightComputedValue.value = maxH;
			}
		}
		else if (w < minW && h < minH) {
			float cw = (float) minW / w;
			float ch = (float) minH / h;
			if (cw <= ch) {
				widthComputedValue.value = Math.min(maxW, Math.round(ch * w));
				heightComputedValue.value = minH;
			} else {
				widthComputedValue.value = minW;
				heightComputedValue.value = Math.min(maxH, Math.round(cw * h));
			}
		}
		else if (w < minW) {
			widthComputedValue.value = minW;
			if (h > maxH) {
				heightComputedValue.value = maxH;
			} else {
				// Example: intrinsic 50x100 with a minimum width of 100 gives height 200, capped
				// at maxH.
				heightComputedValue.value = Math.min(Math.round((float) (minW * h) / w), maxH);
			}
		} else if (w > maxW) {
			widthComputedValue.value = maxW;
			if (h < minH) {
				heightComputedValue.value = minH;
			} else {
				heightComputedValue.value = Math.max(Math.round((float) (maxW * h) / w), minH);
			}
		}
		else if (h > maxH) {
			widthComputedValue.value = Math.max(Math.round((float) (maxH * w) / h), minW);
			heightComputedValue.value = maxH;
		} else if (h < minH) {
			widthComputedValue.value = Math.min(Math.round((float) (minH * w) / h), maxW);
			heightComputedValue.value = minH;
		}
		else {
			widthComputedValue.value = w;
			heightComputedValue.value = h;
		}
	}

	/**
	 * Resolves width, height and the auto margins of this box, including min/max constraints.
	 * @param containerWidth the width of the containing block.
	 * @param containerHeight the height of the containing block.
	 */
	final void layoutBoxSize(int containerWidth, int containerHeight) {
		if (isPageBox() || isPageMarginBox() || isPageNoteBox()) {
			// Page, margin and note boxes resolve their limits against the area inside their own
			// surrounding area.
			containerWidth -= getSurroundingAreaWidth();
			containerHeight -= getSurroundingAreaHeight();
		}
		if (minWidthValue != null) {
			// Limits are resolved before the width and height, because the clamping below compares
			// against them.
			minWidthValue.resolveAgainst((float) containerWidth);
		}
		if (maxWidthValue != null) {
			maxWidthValue.resolveAgainst((float) containerWidth);
		}
		if (minHeightValue != null) {
			minHeightValue.resolveAgainst((float) containerHeight);
		}
		if (getMaxHeightValue() != null) {
			getMaxHeightValue().resolveAgainst((float) containerHeight);
		}
		boolean autoHeight = heightComputedValue.isAuto();
		// Auto width and height on a replaced element: both are fitted together by ratio, so
		// neither is clamped separately.
		if (isReplacedElement() && widthComputedValue.isAuto() && autoHeight) {
			fitReplacedElementSize();
			layoutHorizontal(containerWidth, false);
			layoutVertical(containerHeight, false);
		} else {
			int widthBase = containerWidth;
			if (isCaptionedContent()) {
				// Captioned content resolves its width against its caption container's containing
				// block, never below 0.
				widthBase = Math.max(0, ((BoxView) getParent()).getContainingBlock().width - getSurroundingAreaWidth());
			}
			widthComputedValue.resolveAgainst((float) widthBase);
			heightComputedValue.resolveAgainst((float) containerHeight);
			layoutHorizontal(containerWidth, widthComputedValue.isAuto());
			// max-width then min-width: each re-runs the horizontal layout with a fixed width, and
			// min wins because it is applied last.
			if (maxWidthValue != null && widthComputedValue.value > maxWidthValue.value) {
				widthComputedValue.setValue(maxWidthValue.value);
				layoutHorizontal(containerWidth, false);
			}
			if (minWidthValue != null && widthComputedValue.value < minWidthValue.value) {
				widthComputedValue.setValue(minWidthValue.value);
				layoutHorizontal(containerWidth, false);
			}
			layoutVertical(containerHeight, autoHeight);
			// The same order for heights; getMaxHeightValue may return a bubble's own limit.
			if (getMaxHeightValue() != null && heightComputedValue.value > getMaxHeightValue().value) {
				heightComputedValue.setValue(getMaxHeightValue().value);
				layoutVertical(containerHeight, false);
			}
			if (minHeightValue != null && heightComputedValue.value < minHeightValue.value) {
				heightComputedValue.setValue(minHeightValue.value);
				layoutVertical(containerHeight, false);
			}
		}
	}

	public int getSurroundingAreaTop() {
		return marginEdge.top.value + borderEdge.top.value + paddingEdge.top.value;
	}

	public int getSurroundingAreaBottom() {
		return marginEdge.bottom.value + borderEdge.bottom.value + paddingEdge.bottom.value;
	}

	public int getSurroundingAreaLeft() {
		return marginEdge.left.value + borderEdge.left.value + paddingEdge.left.value;
	}

	public int getSurroundingAreaRight() {
		return marginEdge.right.value + borderEdge.right.value + paddingEdge.right.value;
	}

	public int getSurroundingAreaWidth() {
		return getSurroundingAreaLeft() + getSurroundingAreaRight();
	}

	public int getSurroundingAreaHeight() {
		return getSurroundingAreaTop() + getSurroundingAreaBottom();
	}

	/**
	 * Computes the position of the content relative to this box.
	 */
	public void computeRelativePosition() {
		// The content origin is moved only when it changed, and the children's positions are
		// invalidated only then.
		if (getBoxData().moveTo(getSurroundingAreaLeft(),
									getSurroundingAreaTop()
											+ getBaselineShift() + getVerticalAnchorOffset())) {
			invalidateComputedPositionInChildren();
		}
	}

	/**
	 * Computes the used values of the width, height, margins, paddings and
	 * positions of this box with respect to its containing block.
	 */
	public void computeUsedValues() {
	   // The static-position flags are reset each pass; the layout below sets them again when it
	   // uses the static position.
	   usesStaticLeft = false;
	   usesStaticTop = false;

		updateStyle();
		Rectangle containingBlock = getContainingBlock();
		int containingWidth = containingBlock.width;
		int parentHeight = containingBlock.height;
		// Offsets are resolved first, because the absolute layout reads them.
		if (isPositioned()) {
			positionValues.setMargins(containingWidth, parentHeight);
		}

		// Percentage margins and paddings refer to the width of the containing block.
		marginEdge.setUniform(containingWidth);
		paddingEdge.setUniform(containingWidth);
		layoutBoxSize(containingWidth, parentHeight);
		computeRelativePosition();
	}

	public int getTop() {
		return boxOffset.y;
	}

	public int getBottom() {
		return boxOffset.y + boxSize.height;
	}

	public int getRight() {
		return boxOffset.x + boxSize.width;
	}

	public final boolean isAnonymousReplacedElement() {
		return node != null && getParent() != null && getParent().node == node && pseudoElement == null;
	}

	/*
	 * Returns the inherited computed style of this box.
	 * @return the inherited computed style of this box.
	 */
	final ComputedCSSStyleDeclaration getInheritedComputedStyle() {
		if (node == null) {
			// Boxes without a node inherit from their parent's style.
			return getParent().getComputedStyle().getInheritedStyle();
		} else {
			return viewRoot.getCSSStyledDocument().getComputedStyle(node, pseudoElement);
		}
	}

	@Override
	ComputedCSSStyleDeclaration computeStyle() {
		if (isAnonymous()) {
			// An anonymous first-letter box uses its own style, and falls back to the inherited
			// one if none is created.
			if (isFirstLetterPseudoElement()) {
				ComputedCSSStyleDeclaration s = viewRoot.getPseudoElementToolkit().createFirstLetterStyle(this);
				if (s != null) {
					return s;
				}
			}
			ComputedCSSStyleDeclaration defaultAnonymousStyle = getParent().getComputedStyle().getInheritedStyle();
			if (isAnonymousCaptionContainer()) {
				if (replacedElementClass != null) {
					return viewRoot.getCSSStyledDocument().getComputedStyle(node, pseudoElement);
				} else {
					// A caption container without a replaced element gets a derived style in which
					// the named property is reset.
					return defaultAnonymousStyle.getAnonymousCaptionContainerStyle(viewRoot.getCSSStyledDocument().getComputedStyle(node, pseudoElement), "-ro-replacedelement");
				}
			} else {
				return defaultAnonymousStyle;
			}
		} else if (isGeneratedNbsp()) {
			// A generated non-breaking space is built by setting its content to a non-breaking
			// space.
			String[][] styles = {{ "content", "\\00a0" }};
			return viewRoot.getCSSStyledDocument().getComputedStyle(node, pseudoElement).deriveStyle(node, styles);
		} else if (isCaptionedContent()) {
			return ((BoxView) getParent()).getInheritedComputedStyle().getCaptionedContentStyle();
		} else {
			return viewRoot.getCSSStyledDocument().getComputedStyle(node, pseudoElement);
		}
	}

	public final String getPropertyValue(String propertyName) {
		CSSValue cssValue = getCSSValue(propertyName);
		return cssValue != null ? cssValue.getCssText() : "";
	}

	public final CSSValueImpl getCSSValue(String propertyName) {
		NonOMProperty property = (NonOMProperty) getComputedStyle().getPropertyDeclarationSimple(propertyName);
		return property != null ? property.getValue() : null;
	}

	/**
	 * Returns the numerical string value for a CSS property.
	 * @param propertyName the CSS property name.
	 * @return the numerical string value, or 0 if the property has no value.
	 */
	@Override
	public final short getCSSNumericalStringValue(String propertyName) {
		CSSValueImpl value = getCSSValue(propertyName);
		// 0 stands for a missing value; the read methods depend on this to choose defaults.
		return value != null ? value.getNumericalStringValue() : 0;
	}

	public BoxList getChangeBarData() {
		if (changeBarData == null) {
			changeBarData = new BoxList();
		}
		return changeBarData;
	}

	/**
	 * Returns the color to draw with: the override color of the view root, if set,
	 * otherwise the text color of this box.
	 */
	public Color getColor() {
		Color color = getViewRoot().getOverrideColor();
		if (color == null) {
			color = getTextData().getColor();
		}
		return color;
	}

	/**
	 * Returns <tt>java.awt.Color</tt> associated with a given CSS property name.
	 * @param propertyName the name of the CSS color property to read.
	 * @return the Color object associated with the value for this color property.
	 */
	public final Color parseColor(String propertyName) {
		int level = 0;
		Color color = null;
		BoxView parent = this;
		do {
			color = parseColor(parent.getCSSValue(propertyName));
			// Stops below the view root; the parent chain is walked only once the property is
			// known to be inherited and this box had no color.
			if (parent.getParent().isViewRoot()) {
				break;
			}
			if (level == 0 && color == null) {
				if (ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES.contains(propertyName)) {
					level = 1;
				}
			}
			parent = (BoxView) parent.getParent();
		} while (color == null && level != 0);
		if (color == null) {
			// If no ancestor gives a color, the initial value from the default style is used.
			color = parseColor((CSSValueImpl)
					ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyCSSValue(propertyName));
		}
		return color;
	}

	/** Returns the <tt>java.awt.Color</tt> associated with a given CSS color value. */
	public final Color parseColor(CSSValueImpl value) {
		try {
			return viewRoot.getColorConverter().convert(value, this);
		} catch (DallaTorException e) {
			// Conversion errors are reported and give null, so callers fall back to another color.
			viewRoot.getColorConverter().reportError(this, e);
		}
		return null;
	}

	/** Returns the color of a given CSS property, falling back to the 'color' property. */
	final Color parseColorOrDefault(String propertyName) {
		Color color = parseColor(propertyName);
		if (color == null) {
			color = parseColor("color");
		}
		return color;
	}

	@Override
	void updateBoxStyle() {
		// The caption kind is set first, because isAnonymous, used below, depends on it.
		captionType = determineCaptionType();
		direction = getCSSNumericalStringValue("direction");
		visibility = getCSSNumericalStringValue("visibility");

		getFontData().load(this);

		// Plain anonymous boxes keep no border colors and skip all property loading below.
		if (isAnonymous()
				&& !isAnonymousCaptionContainer()
				&& !isFirstLetterPseudoElement()) {
			// Clear border colors of anonymous boxes.
			borderColors.setTopColor(null);
			borderColors.setRightColor(null);
			borderColors.setBottomColor(null);
			borderColors.setLeftColor((Color) null);
		} else {
			int cssPixelResolution = viewRoot.getCssPixelResolution();
			float pixelConversionFactor = viewRoot.getPixelConversionFactor();
			// Computed fields are loaded before the isPositioned and isInline checks, which read
			// them.
			loadComputedFields();
			if (isPositioned()) {
				// The offset edge exists only while the box is positioned and is dropped
				// otherwise, so callers must check for null.
				if (positionValues == null) {
					positionValues = new Edge((short) 3);
				}
				positionValues.loadStyle(getComputedStyle(), cssPixelResolution, pixelConversionFactor);
			} else {
				positionValues = null;
			}

			// Width properties apply only to non-inline, replaced or inline-block boxes, and not
			// to table rows or row groups; other boxes get an auto width and no limits.
			if ((!isInline() || isReplacedElement() || isInlineBlock())
					&& !isTableRow() && !isTableRowGroup()) {
				applyWidthStyles(pixelConversionFactor, cssPixelResolution);
			} else {
				widthComputedValue.set(CSSStyleDeclarationImplStatics.VALUE_AUTO, cssPixelResolution,
								pixelConversionFactor);
				minWidthValue = null;
				maxWidthValue = null;
			}

			if (! isInline() || isReplacedElement()) {
				applyHeightStyles(pixelConversionFactor, cssPixelResolution);
			} else {
				// The height of non-replaced inlines is auto.
				heightComputedValue.set(CSSStyleDeclarationImplStatics.VALUE_AUTO, cssPixelResolution, pixelConversionFactor);
				minHeightValue = null;
				maxHeightValue = null;
			}

			// Read the margins, borders and paddings.
			marginEdge.loadStyle(getComputedStyle(), cssPixelResolution, pixelConversionFactor);
			borderEdge.loadStyle(getComputedStyle(), cssPixelResolution, pixelConversionFactor);
			paddingEdge.loadStyle(getComputedStyle(), cssPixelResolution, pixelConversionFactor);

			backgroundColor = parseColor("background-color");
			// The image data is dropped when nothing loads, so hasBackgroundImage is false;
			// getBackgroundImageData creates it before the check.
			if (! getBackgroundImageData().load()) {
				backgroundImageData.release();
				backgroundImageData = null;
			}
			backgroundClip = getCSSNumericalStringValue("background-clip");

			borderStyles.setTopStyle(getCSSNumericalStringValue("border-top-style"));
			borderStyles.setRightStyle(getCSSNumericalStringValue("border-right-style"));
			borderStyles.setBottomStyle(getCSSNumericalStringValue("border-bottom-style"));
			borderStyles.setLeftStyle(getCSSNumericalStringValue("border-left-style"));


			borderColors.setTopColor(parseColorOrDefault("border-top-color"));
			borderColors.setRightColor(parseColorOrDefault("border-right-color"));
			borderColors.setBottomColor(parseColorOrDefault("border-bottom-color"));
			borderColors.setLeftColor(parseColorOrDefault("border-left-color"));

			borderRadii = BorderWidths.create(getCSSValue("border-top-left-radius"),
					getCSSValue("border-top-right-radius"),
					getCSSValue("border-bottom-right-radius"),
					getCSSValue("border-bottom-left-radius"),
					cssPixelResolution, pixelConversionFactor);

			CSSValueImpl borderLengthCSS = getCSSValue("-ro-border-length");
			if (borderLengthCSS != null  && borderLengthCSS.isLengthOrPercentage()) {
				if (borderLength == null) {
					borderLength = new CssLength();
				}
				borderLength.set(borderLengthCSS, cssPixelResolution, pixelConversionFactor);
			} else {
				borderLength = null;
			}

			// Outline properties:
			outlineStyle = getCSSValue("outline-style").getNumericalStringValue();
			// A width is kept only when the outline has both a style and a color, so
			// needsBoxPainting and the repaint rectangle treat a null width as no outline.
			if (outlineStyle != 1) {
				outlineColor = parseColor("outline-color");
				if (outlineColor != null) {
					if (outlineWidth == null) {
						outlineWidth = new CssLength();
					}
					outlineWidth.setFromProperty(getComputedStyle(), "outline-width", cssPixelResolution, pixelConversionFactor);
				} else {
					outlineWidth = null;
				}
			} else {
				outlineWidth = null;
				outlineColor = null;
			}

			setFirstLetterStyle(viewRoot.getPseudoElementToolkit().getFirstLetterStyle(this));

			// The transform data are dropped when the box cannot be transformed or the update
			// reports no transform; isTransformedElement then returns false.
			if ((!viewRoot.getTransformToolkit().isTransformable(this) || !getTransformData().update(this, getComputedStyle()))
					&& transformData != null) {
				transformData.release();
				transformData = null;
			}
		}
		// Display 211 with a node gets a list marker; all other boxes release theirs.
		if (getDisplayValue() == 211
				&& getNode() != null ) {
			if (listItemMarker == null) {
				listItemMarker = new ListItemMarker(this);
			}
			listItemMarker.update();
		} else {
			releaseListItemMarker();
		}

		if (isInlineFormattingContext()) {
			TextBlockStyle inlineData = getInlineData();
			inlineData.applyTextAlign(this);
			inlineData.applyTextAlignLast(this);
			inlineData.applyTextIndent(this);
			inlineData.applyLineHeight(this);
			inlineData.applyOrphansAndWidows(this);
			inlineData.applyUnicodeBidi(this);
		}
		if (isInline() || isReplacedElement()) {
			TextStyle textData = getTextData();
			textData.loadColor();
			textData.loadTextTransform();
			textData.applyPositionCharacters();
			textData.loadHyphenation();
			textData.loadOverflowWrap();
		}

		breakInside = getCSSNumericalStringValue("break-inside");

		readZIndex();
		cursor = CursorFactory.getCursor(getCSSValue("cursor"));

		// Read the overflow settings
		clip = null;
		// The overflow value is reset every pass and read only for block containers, multi-column
		// boxes and region boxes.
		overflowValue = 304;
		// Overflow applies to block containers, multi-column and region boxes
		if (isBlockContainerBox() || isMultiColumnBoxSemantic() || isRegionBoxSemantic()) {
			overflowValue = getCSSNumericalStringValue("overflow");
			// Unsupported values are treated as 'visible'.
			if (isReplacedElement()
					|| (overflowValue != 304 && overflowValue != 305 &&
					((overflowValue != 164) || viewRoot.printMode)
					&& (overflowValue != 2))) {
				overflowValue = 304;
			}

			// The 'clip' property applies to absolutely positioned elements
			if (isAbsolutePositioned()) {
				CSSValueImpl value = getCSSValue("clip");

				// Only a rect value creates clip offsets; other values leave clip null.
				if (value.getPrimitiveType() == 24) {
					int cssPixelResolution = viewRoot.getCssPixelResolution();
					float pixelConversionFactor = viewRoot.getPixelConversionFactor();
					RectImpl rect = (RectImpl) value.getRectValue();
					clip = new Edge((short) -1);
					clip.top.set((CSSValueImpl) rect.getTop(),
									 cssPixelResolution, pixelConversionFactor);
					clip.right.set((CSSValueImpl) rect.getRight(),
								   cssPixelResolution, pixelConversionFactor);
					clip.bottom.set((CSSValueImpl) rect.getBottom(),
									  cssPixelResolution, pixelConversionFactor);
					clip.left.set((CSSValueImpl) rect.getLeft(),
									cssPixelResolution, pixelConversionFactor);
				}
			}
		}
	}

	private void applyWidthStyles(float pixelConversionFactor, int cssPixelResolution) {
		CSSValueImpl w = getCSSValue("width");
		if (w == null || ! w.isLengthOrPercentage()) {
			w = CSSStyleDeclarationImplStatics.VALUE_AUTO;
		}
		widthComputedValue.set(w, cssPixelResolution, pixelConversionFactor);

		CSSValueImpl minW = getCSSValue("min-width");
		// Numerical string value 1 means no min-width; an absolute 0 is also dropped, so null
		// means the limit has no effect.
		if (!minW.isNumericalStringValue((short) 1)) {
			if (minWidthValue == null) {
				minWidthValue = new CssLength();
			}
			minWidthValue.set(minW, cssPixelResolution, pixelConversionFactor);
			if (minWidthValue.isAbsolute() && minWidthValue.value == 0) {
				minWidthValue = null;
			}
		} else {
			minWidthValue = null;
		}

		CSSValueImpl maxW = getCSSValue("max-width");
		// max-width needs a length or percentage; anything else removes the limit.
		if (!maxW.isNumericalStringValue((short) 1)
				&& maxW.isLengthOrPercentage()) {
			if (maxWidthValue == null) {
				maxWidthValue = new CssLength();
			}
			maxWidthValue.set(maxW, cssPixelResolution, pixelConversionFactor);
		} else {
			maxWidthValue = null;
		}
	}

	private void applyHeightStyles(float pixelConversionFactor, int cssPixelResolution) {
		// Percentage heights compute to 'auto' if the height of the
		// containing block is not specified explicitly.

		CSSValueImpl h = getCSSValue("height");

		BoxView containingBlockBox = getContainingBlockBox();

		// Captioned content uses the containing block of its caption container.
		if (isCaptionedContent()) {
			containingBlockBox = getCaptionContainer().getContainingBlockBox();
		}

		// Percentage heights against an auto-height containing block become auto.
		if (isUnresolvedPercentage(h, containingBlockBox)) {
			h = CSSStyleDeclarationImplStatics.VALUE_AUTO;
		}
		heightComputedValue.set(h, cssPixelResolution, pixelConversionFactor);
		CSSValueImpl minH = getCSSValue("min-height");
		// The same applies to the limits: an unresolved percentage drops the min or max height.
		if (isUnresolvedPercentage(minH, containingBlockBox)) {
			minHeightValue = null;
		} else {
			if (minHeightValue == null) {
				minHeightValue = new CssLength();
			}
			minHeightValue.set(minH, cssPixelResolution, pixelConversionFactor);
			if (minHeightValue.isAbsolute() && minHeightValue.value == 0) {
				minHeightValue = null;
			}
		}

		CSSValueImpl maxH = getCSSValue("max-height");
		if (isUnresolvedPercentage(maxH, containingBlockBox)) {
			maxHeightValue = null;
		} else {
			if (maxHeightValue == null) {
				maxHeightValue = new CssLength();
			}
			maxHeightValue.set(maxH, cssPixelResolution, pixelConversionFactor);
		}
	}

	/**
	 * Returns <tt>true</tt> if the CSS value is neither an absolute length nor a percentage
	 * that can be resolved within a given containing box.
	 * @param value the value to test.
	 * @param containingBox the containing box of this box.
	 */
	private boolean isUnresolvedPercentage(CSSValueImpl value, Box containingBox) {
		if (!value.isAbsoluteLength()) {
			// Non-absolute values that are not percentages (primitive type 2) always count as
			// unresolved.
			if (value.getPrimitiveType() != 2) {
				return true;
			}
			// Absolutely positioned boxes, boxes at the root, pages and continuous boxes can
			// always resolve percentages. A column box defers to its multi-column parent.
			if (!isAbsolutePositioned() && containingBox != null && !containingBox.isViewRoot()) {
				if (containingBox.isColumnBox()) {
					return ((BoxView) containingBox.getParent()).heightComputedValue.isAuto();
				}
				if (!containingBox.isPageBox() && !containingBox.isContinuousBox()) {
					return ((BoxView) containingBox).heightComputedValue.isAuto();
				}
			}
		}
		return false;
	}

	/**
	 * Sets the first-letter style.
	 * @param firstLetterStyle the style.
	 */
	private void setFirstLetterStyle(ComputedCSSStyleDeclaration firstLetterStyle) {
		if (firstLetterStyle != this.firstLetterStyle) {
			// A new style invalidates the context built from the old one, which is released.
			setFirstLetterContext(null);
			this.firstLetterStyle = firstLetterStyle;
		}
	}

	/**
	 * Returns the first-letter style.
	 */
	public final ComputedCSSStyleDeclaration getFirstLetterStyle() {
		return firstLetterStyle;
	}

	/**
	 * Sets the first-letter context, releasing the previous one.
	 * @param firstLetterContext the firstLetterContext to set
	 */
	public final void setFirstLetterContext(BoxLinks firstLetterContext) {
		if (firstLetterContext != this.firstLetterContext) {
			// The old context is released only when it is replaced by a different object.
			if (this.firstLetterContext != null) {
				this.firstLetterContext.release();
			}
			this.firstLetterContext = firstLetterContext;
		}
	}

	/**
	 * Returns the first-letter context of this box, if any.
	 */
	public final BoxLinks getFirstLetterContext() {
		return firstLetterContext;
	}

	/**
	 * Reads the z-index and derives the stack level.
	 */
	private void readZIndex() {
		CSSValueImpl value = getCSSValue("z-index");
		zIndex = value.getNumericalStringValue();
		stackLevel = toIntValue(value);
	}

	/**
	 * Returns the rounded integer value of a CSS number, or 0.
	 * @param value the CSS value.
	 * @return the integer value.
	 */
	private int toIntValue (CSSValueImpl value) {
		if (value.getPrimitiveType() == 1) {
			// Rounded to the nearest integer, so a z-index of 2.6 gives stack level 3; keywords
			// give 0.
			return Math.round(value.getFloatValue((short) 1));
		} else {
			return 0;
		}
	}

	/**
	 * Returns the stack level of this box.
	 */
	public final int getStackLevel() {
		return stackLevel;
	}

	/**
	 * Returns whether this box establishes a stacking context.
	 */
	public final boolean getEstablishesStackingContext() {
		switch (getBoxViewType()) {
		case 0:
			return false;
		case 7:
		case 12:
			return true;
		default:
			Node node = getNode();
			// The document element always establishes a stacking context.
			if (node != null && node == node.getOwnerDocument().getDocumentElement()) {
				return true;
			}
			// Other boxes establish one when z-index is not the keyword code 2.
			return zIndex != 2;
		}
	}


//--- Border --------------------------------------------------------

	/**
	 * Applies a top border.
	 * @param borderWidth Width of the border; ignored if negative.
	 * @param borderStyle Style of the border; ignored if no border style.
	 * @param borderColor Color of the border.
	 */
	void applyTopBorder(int borderWidth, short borderStyle, Color borderColor) {
		// The width is applied only when it is 0 or more; the color is always replaced, even with
		// null.
		if (borderWidth >= 0) {
			borderEdge.top.setAbsolute(borderWidth);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setTopStyle(borderStyle);
		}
		borderColors.setTopColor(borderColor);
	}

	/**
	 * Applies a right border.
	 * @param borderWidth Width of the border; ignored if negative.
	 * @param borderStyle Style of the border; ignored if no border style.
	 * @param borderColor Color of the border.
	 */
	void applyRightBorder(int borderWidth, short borderStyle, Color borderColor) {
		if (borderWidth >= 0) {
			borderEdge.right.setAbsolute(borderWidth);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setRightStyle(borderStyle);
		}
		borderColors.setRightColor(borderColor);
	}

	/**
	 * Applies a bottom border.
	 * @param borderWidth Width of the border; ignored if negative.
	 * @param borderStyle Style of the border; ignored if no border style.
	 * @param borderColor Color of the border.
	 */
	void applyBottomBorder(int borderWidth, short borderStyle, Color borderColor) {
		if (borderWidth >= 0) {
			borderEdge.bottom.setAbsolute(borderWidth);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setBottomStyle(borderStyle);
		}
		borderColors.setBottomColor(borderColor);
	}

	/**
	 * Applies a left border.
	 * @param borderWidth Width of the border; ignored if negative.
	 * @param borderStyle Style of the border; ignored if no border style.
	 * @param borderColor Color of the border.
	 */
	void applyLeftBorder(int borderWidth, short borderStyle, Color borderColor) {
		if (borderWidth >= 0) {
			borderEdge.left.setAbsolute(borderWidth);
		}
		if (CSSValueImpl.isBorderStyle(borderStyle)) {
			borderStyles.setLeftStyle(borderStyle);
		}
		borderColors.setLeftColor(borderColor);
	}

//--- Context specific methods ---------------------------------------------

	/** Returns the parent box. */
	Box getParentBox() {
		return getParent();
	}

	/**
	 * Tests if this box's position has been computed.
	 */
	@Override
	final boolean isPositionComputed() {
		return positionComputed;
	}

	/**
	 * Marks the position of this box as not computed.
	 */
	public final void invalidateComputedPosition() {
	   positionComputed = false;
	   // Line layout caches and change bar positions depend on the position, so they are reset
	   // too.
	   if (inlineData != null) {
	      inlineData.resetLayoutCache();
      }

		if (changeBarData != null) {
			changeBarData.reset();
		}
	}

	public final void invalidateComputedPositionInChildren() {
		BoxView child = (BoxView) getFirstChild();
		while (child != null) {
			child.invalidateComputedPosition();
			child = (BoxView) child.getNextSibling();
		}
	}

	public final void invalidateComputedPosition(Box start) {
		((BoxView) start).invalidateComputedPosition();
		Box child = start.getFirstChild();
		while (child != null) {
			invalidateComputedPosition(child);
			child = child.getNextSibling();
		}
	}

	/**
	 * Sets the relative position of this box and marks it as changed if floats block the new position.
	 * @param x the x position of this box, relative to its parent.
	 * @param y the y position of this box, relative to its parent.
	 */
	public void setRelativePosition(int x, int y) {
		if (boxOffset.x != x || boxOffset.y != y) {
			boxOffset.x = x;
			boxOffset.y = y;
			positionComputed = false;
		}
		FloatFormatter b = getFloatFormatter();
		if (b != null) {
			// Moving into space blocked by floats marks the box as needing layout.
			if (b.isBlockedByFloats(this, x, y)) {
				setLayoutState((short) 1);
			}
		}
	}

	/**
	 * Sets the absolute position of this box and updates the dependent data.
	 */
	void setBoxPosition(int x, int y) {
		boxSize.x = x;
		boxSize.y = y;

		// Order matters: the border box comes from the margin box, the content from that, and the
		// radii, border renderer and repaint area from the new bounds.
		computeAbsolutePositionBox();
		computeAbsolutePositionFromContent();
		if (borderRadii != null) {
			borderRadii.resize(borderBounds.width, borderBounds.height);
		}
		border = createBorderRenderer();
		if (transformData != null) {
			transformData.applyTo(this);
		}

		BubbleData bubbleData = getBubbleData();
        if (bubbleData != null) {
        	bubbleData.update();
        }
		updateRepaintRectangle();
	}

	/**
	 * Updates the border rectangle from the margin box.
	 */
	void computeAbsolutePositionBox() {
		marginEdge.setBoxAreaFrom(boxSize, borderBounds);
	}

	private final boolean isAbsolutePositionable() {
	   // Once computed, only fixed boxes and absolute boxes anchored right or bottom are
	   // recomputed, and only on screen, because they track the viewport or a container size.
	   return (viewRoot != null && (!isPositionComputed()
				|| (!viewRoot.printMode && ((isFixedPositioned()
					|| (getPositionValue() == 310
							&& (!positionValues.right.isAuto() || ! positionValues.bottom.isAuto())))))));
	}

	/**
	 * Computes the absolute position of this box.
	 */
	@Override
	public final void computeAbsolutePosition() {
		if (!isAbsolutePositionable()) {
			return;
		}

		if (!isFixedPositioned()) {
			Box parent = getParentBox();
			// The parent is positioned first, because the child's position is relative to it;
			// fixed boxes skip this.
			if (parent != null && !parent.isPositionComputed()) {
				parent.computeAbsolutePosition();
			}
		}

		// Set before computing, so recursion back into this box returns early.
		positionComputed = true;

		int ox = getX();
		int oy = getY();
		computeAbsoluteBorder();
		if (ox != getX() || oy != getY() ||
				(isInlineBoxView() && ((InlineBoxView) this ).isFragmented())) {
			viewRoot.boxMoved(this);
		}

		if (changeBarData != null) {
			viewRoot.getChangeBarManager().update(this);
		}

		if (isInline()) {
			getTextData().getLayoutCache().invalidate();
		}
	}

	void computeAbsoluteBorder() {
		int x = 0;
		int y = 0;

		// In-flow boxes start at the parent's content origin plus their own offset; absolute boxes
		// are placed from their containing block below.
		if (!isAbsolutePositioned()) {
		   Box parent = getParentBox();

			if (parent != null && parent.isBoxView()) {
				BoxView parentView = (BoxView) parent;
				Point parentOrigin = parentView.getBoxData().getPosition();
				x = parentView.boxSize.x + parentOrigin.x;
				y = parentView.boxSize.y + parentOrigin.y;
			}
			// Floats that need an offset align with a drop cap baseline instead of using the
			// vertical offset.
			if (getFloatType(true) == 1 && needsFloatOffset()) {
				y += computeBaselineOffset();
			} else {
				y += boxOffset.y;
			}
			x += boxOffset.x;
		}

		if (isPositioned()) {
			if (isAbsolutePositioned()) {
				Rectangle containingBlock = getContainingBlock();
				x = containingBlock.x;
				y = containingBlock.y;
				// The horizontal and vertical layouts rerun here, since offsets that depend on the
				// containing block can only be resolved once the block is known.
				layoutAbsoluteHorizontal(containingBlock.width, widthComputedValue.isAuto());
				layoutAbsoluteVertical(containingBlock.height, heightComputedValue.isAuto());
				if (needsFloatOffset()) {
					y += computeBaselineOffset();
				}
			}

			if (positionValues != null) {
				x += positionValues.left.value;
				y += positionValues.top.value;
			}
		}

		BubbleData bubbleData = getBubbleData();
        if (bubbleData != null) {
			x += bubbleData.getOffset();
			y += bubbleData.getLength();
        }
        setBoxPosition(x, y);
	}



	/**
	 * Updates the position of the content of this box.
	 */
	public final void computeAbsolutePositionFromContent() {
		if (isContentInlineDelegate()) {
			// A fragmented inline has no single origin, so only its children are invalidated.
			if (((InlineBoxView) this).isFragmented()) {
				invalidateComputedPositionInChildren();
			} else {
				syncLinePosition();
			}
		} else if (isContentReplacedElementContent()) {
			syncLinePosition();
			try {
			    getReplacedElement().computeAbsolute();
			} catch (Exception e) {
				logException(e);
			}
		} else {
			syncLinePosition();
		}
	}

	private void syncLinePosition() {
		Point parentPos = getBoxData().getPosition();
		int x = getBoxSize().x + parentPos.x;
		int y = getBoxSize().y + parentPos.y;
		Rectangle bound = getBoxData().getBounds();
		if (x != bound.x || y != bound.y) {
			bound.x = x;
			bound.y = y;
			invalidateComputedPositionInChildren();
		}
		if (isContentInline()) {
			LineBox lineBox = getInlineData().getDropCap();
			// Walks the line boxes backwards from the drop cap line, updating each.
			while (lineBox != null) {
				lineBox.updatePosition();
				lineBox = lineBox.getPreviousLine();
			}
		}
		ListItemMarker marker = getListItemMarker();
		if (marker != null) {
			marker.updatePosition();
		}
	}

	public int computeContentWidth(int availableWidth) {
		// Example: an auto width (value 0) with 300 available and a 20 surrounding area gives 280.
		return widthComputedValue.value > 0 ? widthComputedValue.value : availableWidth - getSurroundingAreaWidth();
	}

	public int computeContentHeight() {
		if (heightComputedValue.value > 0) {
			return heightComputedValue.value;
		}
		return 0;
	}

	/**
	 * Sets the current layout width.
	 */
	public void setLayoutWidth(int w) {
		this.layoutWidth = w;
	}

	public int getLayoutWidth() {
		return layoutWidth;
	}

	/**
	 * Returns <tt>true</tt> if a layout pass is required,
	 * given the available width.
	 * @param width the width available to this box
	 * @return <tt>true</tt> if layout is required; <tt>false</tt> otherwise.
	 */
	public boolean needsLayout(int width) {
		// A different available width always forces layout, even when the box is valid.
		return getLayoutState() != 0 || width !=  getLayoutWidth();
	}

	/**
	 * Returns the static position of this box, relative to the left edge
	 * of the containing block.
	 */
	public final int computeStaticPositionLeft() {
		return computeStaticPosition(true);
	}

	/**
	 * Returns the static position of this box, relative to the right edge
	 * of the containing block.
	 */
	private final int computeStaticPositionRight() {
		return computeStaticPosition(false);
	}

	private int computeStaticPosition(boolean left) {
		assert isAbsolutePositioned();
		int position = 0;
		BoxView containingBlockBox = getContainingBlockBox();
		Object[] result = findStaticPositionAnchor(this, true);
		Box prevBox = (BoxView) result[0];
		boolean prevBoxUsed = (Boolean) result[1];
		// When the anchor is a sibling, its own offset is subtracted first, because the loop adds
		// it again.
		if (prevBox != getParent()) {
			position -= prevBox.getBoxData().getPosition().x;
		}
		for (; prevBox != null && prevBox != containingBlockBox; prevBox = ((BoxView) prevBox).getParentBox()) {
			// For fragmented inlines, the first or last fragment is used.
			int offset = position + prevBox.getBoxData().getPosition().x;
			if (prevBox.isInline()
					&& ((InlineBoxView) prevBox).isFragmented()) {
				InlineFragment fragment = prevBoxUsed
						? ((InlineBoxView) prevBox).getFirstFragment()
						: ((InlineBoxView) prevBox).findLastFragment();
				position = offset + fragment.getOffsetX();
				if (! prevBoxUsed) {
					position += fragment.getWidth();
					prevBoxUsed = true;
				}
			} else {
				position = offset + ((BoxView) prevBox).boxOffset.x;
				// A preceding anchor contributes its full width, so the static position starts
				// after it; later ancestors add only their offsets.
				if (!prevBoxUsed) {
					position += ((BoxView) prevBox).getMarginBoxWidth();
					prevBoxUsed = true;
				}
			}
		}
		// The right-side value is measured from the containing block's right edge, inward to this
		// box's right edge.
		return left ? position : containingBlockBox.boxSize.width - (position + boxSize.width);
	}

	/**
	 * Returns the static top position of this box, relative to the containing block.
	 */
	public int computeStaticPositionTop() {
		assert isAbsolutePositioned();
		int position = 0;
		Object[] result = findStaticPositionAnchor(this, false);
		Box prevBox = (BoxView) result[0];
		boolean prevBoxUsed = (Boolean) result[1];
		if (prevBox != getParent()) {
			if (isBubble()) {
				position = getBubbleData().computeOffset((BoxView) prevBox, position, prevBoxUsed);
			} else if (prevBox.isBlockBoxView()) {
			    if (prevBoxUsed) {
			        position -= prevBox.getBoxData().getPosition().y;
			    } else {
			        // A block anchor that follows this box is measured from its top; a preceding
			        // one from its bottom, by adding its margin height.
			        position -= prevBox.getBoxData().getPosition().y - ((BlockBox) prevBox).getMarginRectangle().height;
			    }
			} else {
				position -= prevBox.getBoxData().getPosition().y;
			}
		}
		for (; prevBox != null && prevBox != getContainingBlockBox(); prevBox = ((BoxView) prevBox).getParentBox()) {
			int offset = position + prevBox.getBoxData().getPosition().y;
			if (prevBox.isInline()
					&& ((InlineBoxView) prevBox).isFragmented()) {
				position = offset + (prevBoxUsed
						? ((InlineBoxView) prevBox).getFirstFragment()
						: ((InlineBoxView) prevBox).findLastFragment()).getOffsetY();
			} else {
				position = offset + ((BoxView) prevBox).boxOffset.y;
			}
		}

		return position;
	}


	/**
	 * Finds the anchor box for the static position of this box: a normal flow sibling
	 * or the parent.
	 * @param startBox the starting box.
	 * @param isHorizontal <tt>true</tt>, for a horizontal direction; <tt>false</tt> for
	 * a vertical direction.
	 * @return the anchor box and whether it is a following sibling.
	 */
	private Object[] findStaticPositionAnchor(BoxView startBox, boolean isHorizontal) {
		boolean usePreviousSibling = true;
		// The next sibling is tried first; the previous sibling is used only if there is none. The
		// Boolean reports whether the following sibling was used.
		BoxView box = findNormalFlowSibling(this, true, isHorizontal);
		if (box == null) {
			box = findNormalFlowSibling(this, false, isHorizontal);
			if (box != null) {
				usePreviousSibling = false;
			}
		}
		if (box == null) {
			BoxView parent = (BoxView) getParent();
			// Generated content without a usable sibling searches around its parent instead,
			// before falling back to the parent.
			if (isDOMROGeneratedContent()) {
				usePreviousSibling = true;
				box = findNormalFlowSibling(parent, true, isHorizontal);
				if (box == null) {
					box = findNormalFlowSibling(parent, false, isHorizontal);
					if (box != null) {
						usePreviousSibling = false;
					}
				}
			}
			if (box == null) {
				box = parent;
			}
		}

		return new Object[] {box, new Boolean(usePreviousSibling)};
	}

	/**
	 * Returns the next or previous non-empty normal flow sibling of a given box.
	 * @param startBox the starting box.
	 * @param forward <tt>true</tt>, if searching for the next sibling; <tt>false</tt> for the
	 * previous sibling.
	 * @param isHorizontal <tt>true</tt>, if only inline siblings are accepted.
	 * @return the sibling, or <code>null</code>.
	 */
	private BoxView findNormalFlowSibling(BoxView startBox, boolean forward,
			boolean isHorizontal) {
		Box sibling;
		if (forward) {
			sibling = startBox.getNextNormalFlowSibling();
		} else {
			sibling = startBox.getPreviousNormalFlowSibling();
		}
		if (sibling == null
				|| sibling.isContentEmpty()
				|| (isHorizontal && !sibling.isInline())) {
			return null;
		} else {
			return (BoxView) sibling;
		}
	}

	void unionWithMarginRectangle(Rectangle r) {
		// Positions are computed first so that the union uses current bounds; inline boxes add
		// only their children.
		computeAbsolutePosition();

		if (!isInline()) {
			int minX = Math.min(boxSize.x, r.x);
			int maxX = Math.max(boxSize.x + boxSize.width, r.x + r.width);
			int minY = Math.min(boxSize.y, r.y);
			int maxY = Math.max(boxSize.y + boxSize.height, r.y + r.height);

			r.x = minX;
			r.y = minY;
			r.width = maxX - minX;
			r.height = maxY - minY;
		}

		BoxView b = (BoxView) firstChild;
		while (b != null) {
			b.unionWithMarginRectangle(r);
			b = (BoxView) b.getNextSibling();
		}
	}

	void unionWithBorderRectangle(Rectangle r) {
		computeAbsolutePosition();

		if (!isInline()) {
			int minX = Math.min(borderBounds.x, r.x);
			int maxX = Math.max(borderBounds.x + borderBounds.width, r.x + r.width);
			int minY = Math.min(borderBounds.y, r.y);
			int maxY = Math.max(borderBounds.y + borderBounds.height, r.y + r.height);

			r.x = minX;
			r.y = minY;
			r.width = maxX - minX;
			r.height = maxY - minY;
		}

		Box b = getFirstChild();
		while (b != null) {
			((BoxView) b).unionWithBorderRectangle(r);
			b = b.getNextSibling();
		}
	}

	/**
	 * Tests if this box is an anchor.
	 */
	public boolean isAnchor() {
		return getViewRoot().getRunningElementManager().isAnchor(this);
	}

//--- Repainting -------------------------------------------

	/**
	 * Returns <tt>true</tt> if this box needs box painting.
	 */
	public final boolean needsBoxPainting() {
		// Fragmented inlines may need painting for their borders even without a single border
		// renderer.
		if ((border != null && border.needsPainting())
				|| isInline()
						&& ((InlineBoxView) this).isFragmented()
						&& hasVisibleBorderStyles()) {
			return true;
		}
		if (hasBackgroundPaint() || isContentInline() || isTableCell() || isTableRow()) {
			return true;
		}
		Color outlineColor = getUsedOutlineColor();
		CssLength outlineWidth = getUsedOutlineWidth();
		if (ArrowPainter.isVisible(outlineColor)
				&& outlineWidth != null
				&& outlineWidth.intValue() > 0) {
			return true;
		}
		if (ArrowPainter.isVisible(getUsedBackgroundColor())) {
			return true;
		}
		// Boxes with nothing else to paint still paint when partially selected in a style range.
		return ArrowPainter.isVisible(styleRangeSelectedBackgroundColor(PARTIALLY_SELECTED_STATES));
	}

	/**
	 * Repaints the repaint rectangle of this box.
	 */
	public void repaint() {
		viewRoot.getRepaintManager().repaint(repaintRectangle);
	}

	/**
	 * Returns the repaint area for this box.
	 * @return the repaint area for this box.
	 */
	public final Rectangle getRepaintRectangle() {
		return repaintRectangle;
	}

	/**
	 * Updates the repaint rectangle of this box.
	 */
	private void updateRepaintRectangle() {
		if (isPageBox()) {
			// Page boxes repaint their whole margin box; other boxes their border box plus marker,
			// outline and decorations.
			repaintRectangle.setBounds(boxSize);
		} else {
			repaintRectangle.setBounds(borderBounds);
		}
		if (listItemMarker != null) {
			Rectangle r = listItemMarker.getBounds();
			if (r != null) {
				repaintRectangle.add(r);
			}
		}
		if (outlineWidth != null) {
			int outlineWidthValue = outlineWidth.value;
			// The outline extends by its width on every side; for example, a 3 px outline grows
			// the width and height by 6.
			repaintRectangle.x -= outlineWidthValue;
			repaintRectangle.y -= outlineWidthValue;
			outlineWidthValue *= 2;
			repaintRectangle.width += outlineWidthValue;
			repaintRectangle.height += outlineWidthValue;
		}
		BubbleData bubbleData = getBubbleData();
        if (bubbleData != null) {
        	Rectangle2D.union(bubbleData.getBubbleBounds(), repaintRectangle, repaintRectangle);
        }
        if (isBlockBoxView()) {
			DecorationPainter decorationPainter = ((BlockBox) this).getDecorationPainter();
			if (decorationPainter != null) {
				decorationPainter.setBounds(borderBounds);
				repaintRectangle.add(decorationPainter.getBounds());
			}
		}
	}

	public final BoundaryPoint getStartBoundaryPoint() {
		return getBoundaryPoint(true);
	}

	public final BoundaryPoint getEndBoundaryPoint() {
		return getBoundaryPoint(false);
	}

	final BoundaryPoint getBoundaryPoint(boolean atStart) {
		if (isReplacedElement()) {
			// Never descend below a replaced element
			return getSurroundingBoundaryPoint(atStart);
		} else if (isDOMGeneratedContent()) {
			return getGeneratedBoundaryPoint(atStart);
		} else if (isPageBox() || isPagedGeneratedContent()) {
			return null;
		} else {
			return getBoundaryPointForRange(atStart);
		}
	}

	/**
	 * Returns the boundary point before or after this box's DOM node.
	 */
	public BoundaryPoint getSurroundingBoundaryPoint(boolean start) {
		if (isDOMGeneratedContent()) {
			return getGeneratedBoundaryPoint(start);
		} else {
			Node node = getNodeOrAnonymousNode();
			// The start point is the node's index in its parent; the end is one past it.
			int offset = DomUtil.indexOf(node);
			if (! start) {
				++offset;
			}
			return new BoundaryPoint(node.getParentNode(), offset);
		}
	}

	private BoundaryPoint getGeneratedBoundaryPoint(boolean start) {
		Box gb = getGeneratingBox();
		Node node = gb != null ? gb.getNode() : getElementNode();
		if (node != null) {
			if (isDOMBeforeGeneratedContent()) {
				// Before-content sits at the start of its generating node unless it is the only
				// flow child of a replaced node, which uses the outer position.
				if (gb == null || hasOtherFlowChild(gb, this)) {
					return BoundaryPoint.create(node, true, !start);
				} else if (isReplacedNode(gb) ) {
					return BoundaryPoint.create(node, false);
				}
			} else if (isDOMAfterGeneratedContent()) {
				if (gb == null || hasOtherFlowChild(gb, this)) {
					return BoundaryPoint.create(node, false, start);
				} else if (isReplacedNode(gb)) {
					return BoundaryPoint.create(node, true);
				}
			}
			return BoundaryPoint.create(node, !start);
		}
		return null;
	}

	/**
	 * Whether the parent has a normal flow child other than the given child.
	 */
	private boolean hasOtherFlowChild(Box parent, Box child) {
		Box current = parent.getFirstNormalFlowChild();
		while (current != null) {
			if (current != child) {
				return true;
			}
			current = current.getNextNormalFlowSibling();
		}
		return false;
	}

	private boolean isReplacedNode(Box child) {
		if (child.isReplacedElement()) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns the start or end boundary point of the content of this box. */
	private BoundaryPoint getBoundaryPointForRange(boolean start) {
		// Split boxes and boxes without a node take their boundary from the first or last child.
		if (hasChildren() && (node == null || hasTwinInDirection(start))) {
			return getChild(start).getSurroundingBoundaryPoint(start);
		}
		Node boundaryNode;
		int offset;
		// Text boxes use the DOM text offset of their first or last fragment, but only when the
		// layout is valid.
		if (isInline()
				&& isContentText()
				&& getLayoutState() == 0) {
			// Use the DOM text node
			InlineBoxView inlineView = (InlineBoxView) this;
			InlineSegment segment;
			if (((InlineBoxView) this).isFragmented()) {
				segment = start
						   ? inlineView.getFirstFragment()
						   : inlineView.findLastFragment();
			} else {
				segment = inlineView;
			}

			boundaryNode = getTextData().getTextNode();
			int offsetStart = segment.getTextOffset();
			// In edit mode the end offset is the segment start, with no text length added.
			if (! start && ! inlineView.isInEditMode()) {
				offsetStart += getViewRoot().getCaretToolkit().getTextLength(segment);
			}

			offset = getTextData().getOffsetMapper().toDomOffset(offsetStart);
		} else {
			if (isInline()) {
				// Inline content inside generated content uses the surrounding boundary point
				BoxView generatedAncestor = getGeneratedAncestor(start);
				if (generatedAncestor != null && generatedAncestor.isDOMGeneratedContent()) {
					return getSurroundingBoundaryPoint(start);
				}
			}

			boundaryNode = getNodeOrAnonymousNode();
			// Empty caret block elements are addressed by their index in the parent, since they
			// have no inner offsets.
			if (!isEmptyCaretBlockElement()) {
				if (isContentText() && hasTwinInDirection(start)) {
					if (start) {
						offset = getTextData().getStartOffset();
					} else {
						offset = getTextData().getEndOffset();
					}
				} else {
					offset = start ? 0 : BoundaryPoint.getMaxOffset(boundaryNode);
				}
			} else {
				// Empty elements are addressed by their position in the parent.
				offset = DomUtil.indexOf(boundaryNode);
				if (!start) {
					++offset;
				}
				boundaryNode = boundaryNode.getParentNode();
			}
		}
		return boundaryNode != null ? new BoundaryPoint(boundaryNode, offset, start) : null;
	}

	private boolean hasTwinInDirection(boolean forward) {
		return (forward && hasPreviousTwin()) || (!forward && hasNextTwin());
	}

	//--- Ranges -----------------------------------------------------------------

	/**
	 * Returns the range which is covered by this box.
	 * @return the range covered by this box, or <tt>null</tt>.
	 */
	public final CaretRange getBoxViewRange() {
		if (isGeneratedContent()) {
			boxViewRange.setStart(getStartBoundaryPoint());
			boxViewRange.setEnd(getEndBoundaryPoint());
			return boxViewRange;
		} else if (isContentText()) {
			// This inner check is always true, because generated content has been handled above.
			if (! isGeneratedContent()) {
				boxViewRange.selectNodeContents(getTextData().getTextNode());
				return boxViewRange;
			} else {
				return null;
			}
		} else if (isAnonymous()
				&& !isAnonymousCaptionContainer()
				&& hasEditableContent()) {
			// Anonymous boxes have no node; the range is extended to the adjacent positions.
			boxViewRange.setStart(getStartBoundaryPoint().expandBackward());
			boxViewRange.setEnd(getEndBoundaryPoint().expandForward());
			return boxViewRange;
		}
		Element element = getElementNode();
		if (element != null) {
			boxViewRange.selectNode(element);
			return boxViewRange;
		}
		return null;
	}

//--- Invalidation code ---------------------------------------------

	/**
	 * Invalidates the layout of this box and its ancestors; the invalidation is deferred
	 * while a single-pass layout is active.
	 * @param layoutState the new layout state.
	 */
	@Override
	public void invalidate(short layoutState) {
		// The layout state is 0 (valid), 1 (needs layout) or 2 (needs the subtree rebuilt).
		assert layoutState >= 0;
		assert layoutState <= 2;
		if (viewRoot != null) {
			if (isInline()
					&& isContentText()
					&& (layoutState >= 1)) {
				getTextData().invalidateLayout();
			}

			// Only a higher state is applied; lower or equal requests are ignored.
			if (getLayoutState() < layoutState) {
				boolean singlePass = false;
				if (viewRoot.singlePassLayout.isActive()) {
					singlePass = true;
				} else if (viewRoot.getCSSLayouter().isFencing()) {
					BoxView page = viewRoot.getCSSLayouter().getCurrentBox((short) 2);
					if (page != null && page.isPageBox()) {
						PageBox fence = getPageBox();
						// While fencing, a box not yet on any page is not invalidated at all.
						if (fence == null) {
							return;
						}
						// Changes on or after the current page are deferred while single-pass
						// layout is active or a fence is set.
						if (page.compareTo(fence) >= 0) {
							singlePass = true;
						}
					}
				}

				if (singlePass) {
					deferInvalidation(layoutState);
				} else {
					propagateInvalidation(layoutState);
				}
			}
		}
	}

	@Override
	void propagateInvalidation(short layoutState) {
		if (getParent() == null) {
			return;
		}

		assert !(viewRoot.getCSSLayouter().isFencing()
			&& viewRoot.getCSSLayouter().getCurrentBox((short) 2) != null
			&& viewRoot.getCSSLayouter().getCurrentBox((short) 2).isPageBox()
			&& viewRoot.getCSSLayouter().getCurrentBox((short) 2).compareTo(getPageBox()) > 0);

		if (getLayoutState() < layoutState) {
			setLayoutState(layoutState);
			switch (layoutState) {
				case 1:
					break;
				case 2:
					// The subtree has to be recomputed; ancestors only need a new layout.
					setLayoutStateInSubtree((short) 2);
					layoutState = 1;
					break;
				default:
					return;
			}
			getParent().propagateInvalidation(layoutState);
		}
	}

	final void deferInvalidation(short layoutState) {
		viewRoot.deferInvalidate(this, layoutState);
	}

	@Override
	public void validate() {
		viewRoot.validate();
	}

	/**
	 * Returns the vertical offset of this box relative to its page box.
	 */
	int getYOffsetToPage(boolean surroundingArea) {
		return getYOffsetRelativeTo(getPageBox(), surroundingArea);
	}

	/**
	 * Returns the vertical offset of this box relative to a given ancestor box.
	 * @param upwardView the ancestor box to resolve the offset to.
	 * @param negativeSide if <tt>true</tt>, the top surrounding area of this box is included.
	 * @return the vertical offset.
	 */
	public int getYOffsetRelativeTo(Box upwardView, boolean negativeSide) {
		int offset = 0;
		BoxView subject = this;
		for (Box parent = this;
				parent != null && parent != upwardView;
				parent = parent.getParent()) {
			if (parent != viewRoot) {
				BoxView subjectParent = (BoxView) parent;
				if (subjectParent.boxOffset != null) {
					// The box's own top area is included only when the negative side is requested;
					// ancestors always add theirs.
					if (negativeSide || parent != subject) {
						offset += subjectParent.getSurroundingAreaTop();
					}
					offset += subjectParent.boxOffset.y;
				}
			}
		}
		return offset;
	}

	/**
	 * Returns the horizontal distance of this box's parent chain up to a given box.
	 * @param upwardView the ancestor box to resolve the offset to.
	 */
	public int getXDistanceTo(Box upwardView) {
		int offset = 0;
		for (Box parent = getParent();
				parent != null && parent != upwardView && parent != viewRoot;
				parent = parent.getParent()) {
				BoxView b = (BoxView) parent;
			if (b.boxOffset != null) {
				offset += b.boxOffset.x + b.getSurroundingAreaLeft();
			}
		}
		return offset;
	}

	/**
	* Returns the vertical distance of this box's parent chain up to a given box.
	* @param upwardView the ancestor box to resolve the offset to.
	*/
	public int getYDistanceTo(Box upwardView) {
		int offset = 0;
		for (Box parent = getParent();
				parent != null && parent != upwardView && parent != viewRoot;
				parent = parent.getParent()) {
				BoxView b = (BoxView) parent;
			if (b.boxOffset != null) {
				offset += b.boxOffset.y + b.getSurroundingAreaTop();
			}
		}
		return offset;
	}

	/**
	 * Returns the bottom of the border box relative to a given box.
	 * @param upwardView The ancestor box to resolve the offset to.
	 */
	public final int getBottomRelativeTo(Box upwardView) {
		return getBorderBoxHeight() + getYOffsetRelativeTo(upwardView, true);
	}

	/** Returns the vertical offset of the bottom border of this box. */
	int computeBottomOffset(Box root) {
		int offset = 0;
		Box parent = this;
		while (parent != null && parent != root) {
			if (parent != viewRoot && ! parent.isPageBox()) {
				// This uses this box's own bottom border and padding at every level, not the
				// ancestor's, so the result scales with the depth.
				offset += getSurroundingAreaBottom() - marginEdge.bottom.value;
			}
			parent = parent.getParent();
		}
		return offset;
	}

	public final BoxView getBlockFormattingContext() {
		Box parent = getParent();
		while (parent != null && parent.isBoxView()) {
			BoxView boxView = (BoxView) parent;
			if (boxView.isBlockFormattingContext()) {
				return boxView;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Returns whether this box establishes a block formatting context.
	 * @return whether this box is a block formatting context.
	 */
	public final boolean isBlockFormattingContext() {
		// A box spanning all columns always establishes a block formatting context, even without a
		// parent.
		return (getParent() != null && (getParent().isPageBox()
				|| getParent().isMultiColumnBoxSemantic()
				|| isContinuousBox()
				|| displayValue == 222
				|| displayValue == 223
				|| displayValue == 213
				|| getFloatType(false) != 0
				|| isAbsolutePositioned()
				|| getOverflowValue() != 304))
				|| getMultiColumnSpan() == -1;
	}

	/**
	 * Returns whether this box establishes an inline formatting context.
	 */
	public final boolean isInlineFormattingContext() {
		return isContentInline();
	}

	/**
	 * Returns the innermost ancestor box which is an inline formatting context.
	 */
	public final BoxView getInlineFormattingContext() {
		return getInlineFormattingContext(false);
	}

	/**
	 * Returns the innermost box which is an inline formatting context.
	 * @param checkSelf if <tt>true</tt>, this box itself is a candidate.
	 */
   public final BoxView getInlineFormattingContext(boolean checkSelf) {
      if (checkSelf && isInlineFormattingContext()) {
         return this;
      }
      BoxView boxView = (BoxView) getParent();
      while (boxView != null) {
         if (boxView.isInlineFormattingContext()) {
            return boxView;
         }
         boxView = (BoxView) boxView.getParent();
      }
      return null;
   }

   public final BoxView findInlineFormattingContext(boolean forward, boolean self) {
      return findInlineFormattingDescendant(this, forward, self);
   }

   private BoxView findInlineFormattingDescendant(BoxView boxView, boolean forward, boolean self) {
	   if (self && boxView.isInlineFormattingContext()) {
		   return boxView;
	   }

	   // Starts at the first child when searching forward and at the last child otherwise, depth
	   // first.
	   Box childView = boxView.getChild(!forward);

	   while (childView != null) {
		   BoxView form = findInlineFormattingDescendant((BoxView) childView, forward, true);
		   if (form != null) {
			   return form;
		   }
		   childView = childView.getSibling(forward);
	   }
	   return null;
   }

	/**
	 * Returns the float formatter of the block formatting context of this box.
	 */
	public final FloatFormatter getFloatFormatter() {
		if (isBlockFormattingContext()) {
			// The float formatter is created lazily on the box that establishes the context and
			// shared with its descendants.
			if (floatFormatter == null) {
				floatFormatter = new FloatFormatter(this);
			}
			return floatFormatter;
		} else {
			BoxView context = getBlockFormattingContext();
			return context != null ? context.getFloatFormatter() : null;
		}
	}

	/**
	 * Returns the horizontal offset of this box relative to a given ancestor box.
	 * @param subject the ancestor box to resolve the offset to.
	 */
	public int getXOffsetRelativeTo(Box subject) {
		Box parent = this;
		int offset = 0;
		while (parent != null && parent != subject) {
			if (parent != viewRoot && ((BoxView) parent).boxOffset != null) {
				// Offsets are added while moving up, and each ancestor's left surrounding area as
				// well, except the view root's.
				offset += ((BoxView) parent).boxOffset.x;
			}
			parent = parent.getParent();
			if (parent != null && !parent.isViewRoot()) {
				BoxView subjectParent = (BoxView) parent;
				offset += subjectParent.getSurroundingAreaLeft();
			}
		}
		return offset;
	}

	/** Returns the style range background color for fully selected states, or <tt>null</tt>. */
	public final Color styleRangeSelectedBackgroundColor() {
		return styleRangeSelectedBackgroundColor(FULLY_SELECTED_STATES);
	}

	/**
	 * Returns the style range background color for the given states.
	 * @param states the selection states.
	 * @return the highlighting color.
	 */
	public Color styleRangeSelectedBackgroundColor(short[] states) {
		return viewRoot.getStyleRangeManager().getSelectedBackgroundColor(this, states);
	}

//--- BorderStyle methods --------------------------------------------------

	/**
	 * Returns the border styles of this box.
	 */
	public final BorderStyles getBorderStyles() {
		return borderStyles;
	}

	/**
	 * Returns the border colors of this box.
	 */
	public final BorderColors getBorderColors() {
	   return borderColors;
	}

	/**
	 * Returns the border radii of this box.
	 */
	public final BorderWidths getBorderRadii() {
		return borderRadii;
	}

	/**
	 * Returns <tt>true</tt> if this box has a visible border.
	 */
	public boolean hasVisibleBorderStyles() {
		return borderStyles != null
				&& borderStyles.hasVisibleStyle()
				&& borderColors != null
				&& borderColors.hasVisibleColor()
				&& borderEdge != null
				&& !borderEdge.isZero();
	}

	/**
	 * Returns the border decorator of this box.
	 */
	public final BorderRenderer getBorder() {
		return border;
	}

	/**
	 * Creates a border renderer for this box, or <tt>null</tt> if nothing is to be painted.
	 */
	protected BorderRenderer createBorderRenderer() {
		if (!hasVisibleBorderStyles()
				&& !hasBackgroundPaint()
				&& (borderRadii == null || !borderRadii.isRounded())) {
			return null;
		}

		return getViewRoot().getBorderFactory().create(new BorderBoxSpec(
					borderBounds,
					borderEdge,
			        paddingEdge,
			        borderStyles,
			        borderColors,
					borderRadii,
			        borderLength,
					!isLeftToRightDirection()));
	}

//--- Background methods -----------------------------------------------------------

	public final void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Returns this box's background color.
	 */
	public final Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Returns the background color used for painting: a style range background color
	 * for table cells and inline content, if visible, otherwise the background color.
	 */
	public final Color getUsedBackgroundColor() {
		if (isTableCell() || isContentInline()) {
			Color result = styleRangeSelectedBackgroundColor();
			// Style range selection colors override the background only for table cells and inline
			// content.
			if (ArrowPainter.isVisible(result)) {
				return result;
			}
		}
		return backgroundColor;
	}

	public final BackgroundImageData getBackgroundImageData() {
		if (backgroundImageData == null) {
			backgroundImageData = new BackgroundImageData(this);
		}
		return backgroundImageData;
	}

	/**
	 * Returns whether this box has a background image.
	 */
	public final boolean hasBackgroundImage() {
		return (backgroundImageData != null) ? backgroundImageData.getFirstLayer() != null : false;
	}

	public final short getBackgroundClip() {
		return backgroundClip;
	}

	/**
	 * Returns whether this box has a background color or image to paint.
	 */
	private boolean hasBackgroundPaint() {
		// getUsedBackgroundColor returns the background color itself when there is no override, so
		// any non-null background color counts as paint here.
		return ArrowPainter.isVisible(backgroundColor)
				|| getUsedBackgroundColor() != null
				|| (backgroundImageData != null
						&& backgroundImageData.getFirstLayer() != null
						&& backgroundImageData.getFirstLayer().getImage() != null);
	}

	/**
	 * Returns a Background object for this box, or <tt>null</tt>.
	 */
	public Background createBackground() {
		if (hasBackgroundPaint() && isBackgroundPaintable()) {
			return getViewRoot().getBackgroundFactory().create(this, getUsedBackgroundColor(), border, this, null);
		}
		return null;
	}

	/** Tests whether the box type of this box allows a background. */
	private boolean isBackgroundPaintable() {
		switch (getBoxViewType()) {
		// These box view types never paint a background.
		case 4:
		case 5:
			return false;
		default:
			return true;
		}
	}

//--- Outline methods -------------------------------------------

	/**
	 * Returns whether there is an outline to paint.
	 */
	public boolean hasOutline() {
		return getUsedOutlineWidth() != null
					&& getUsedOutlineStyle() != 1
					&& getUsedOutlineColor() != null;
	}

	/**
	 * Returns the outline width.
	 */
	public CssLength getOutlineWidth() {
		return outlineWidth;
	}

	/**
	 * Returns the computed outline style.
	 */
	public short getOutlineStyle() {
		return outlineStyle;
	}

	/**
	 * Returns the computed outline color.
	 */
	public Color getOutlineColor() {
		return outlineColor;
	}

	/**
	 * Returns the outline width painted for this box.
	 */
	public CssLength getUsedOutlineWidth() {
	 	if (isOutlineApplicable()) {
	 	   // Style range outline overrides apply only to absolutely positioned boxes that are not
	 	   // bubbles.
	 	   float outlineValue = viewRoot.getStyleRangeManager().getOutlineWidth(this);
			if (outlineValue > 0.0F) {
				// A fresh length is built for each call from the override width.
				CssLength result = new CssLength();
				result.setAbsolute(getViewRoot().getCorePixel(outlineValue));
				return result;
			}
		}
		return outlineWidth;
	}

	/**
	 * Returns the outline style painted for this box.
	 */
	public short getUsedOutlineStyle() {
	 	if (isOutlineApplicable()) {
			short overriddenStyle = viewRoot.getStyleRangeManager().getOutlineStyle(this);
			if (overriddenStyle != 1) {
				return overriddenStyle;
			}
		}
		return outlineStyle;
	}

	/**
	 * Returns the outline color painted for this box.
	 */
	public Color getUsedOutlineColor() {
		if (isOutlineApplicable()) {
		   Color overriddenColor = viewRoot.getStyleRangeManager().getOutlineColor(this);
			if (ArrowPainter.isVisible(overriddenColor)) {
				return overriddenColor;
			}
		}
		return outlineColor;
	}

	/**
	 * Returns whether style range outlines apply to this box.
	 */
	private boolean isOutlineApplicable() {
		// Limits all outline overrides to absolutely positioned boxes other than bubbles.
		return isAbsolutePositioned() && ! isBubble();
	}

	/**
	 * Returns the cursor of this box; may be <tt>null</tt>.
	 */
	public final Cursor getCursor() {
		return cursor;
	}

	/**
	 * Sets the groups this box belongs to.
	 * @param aGroups the groups.
	 */
	@Override
	public final void setGroups(HashSet aGroups) {
		if (! isViewRoot()) {
			groups = aGroups;
		}
	}

	/**
	 * Gets the groups this box belongs to.
	 */
	@Override
	public final HashSet getGroups() {
		return groups;
	}

//--- Cloning code -----------------------------------------------------------------

	/**
	 * Clones this box, but not its children.
	 * @return the clone.
	 */
	@Override
	public Box cloneBoxViewNode() {
		BoxView nodeClone = (BoxView) copy();
		nodeClone.displayValue = displayValue;

		nodeClone.positionValue = positionValue;
		nodeClone.cssContent = cssContent;
		nodeClone.replacedElementClass = replacedElementClass;

		nodeClone.pageName = pageName;
		nodeClone.captionType = captionType;

		nodeClone.formatterType = formatterType;
		// The clone gets its own formatter copy but shares the content value and the column width
		// length with this box.
		nodeClone.formatter = formatter.copyFor(nodeClone);

		nodeClone.multiColumnCount = multiColumnCount;
		nodeClone.multiColumnWidth = multiColumnWidth;
		nodeClone.multiColumnSpan = multiColumnSpan;
		return nodeClone;
	}

//--- Layout data -------------------------------------------------------------

	/** Tests if a box data object is available. */
	public boolean hasFormatterData() {
		return boxData != null;
	}

	/** Tests if an inline data object is available. */
	public boolean hasInlineData() {
		return inlineData != null;
	}

	/** Tests if a multi-column data object is available. */
	public boolean hasMultiColumnData() {
		return multiColumnData != null;
	}

	/** Tests if a table data object is available. */
	public boolean hasTableData() {
		return tableData != null;
	}

	/** Tests if a text data object is available. */
	public boolean hasTextData() {
		return textData != null;
	}

	/** Tests if a generated text data object is available. */
	public boolean hasGeneratedTextData() {
		return generatedTextData != null;
	}

	/** Tests if a change bar data object is available. */
	public boolean hasChangeBarData() {
		return changeBarData != null;
	}

	/** Removes the associated change bar data. */
	public void clearChangeBarData() {
		changeBarData = null;
	}

	/**
	 * Returns the box data for this box, creating them if needed.
	 */
	@Override
	public Placement getBoxData() {
		if (boxData == null) {
			boxData = new Placement();
		}
		return boxData;
	}

	/**
	 * Returns the inline formatting data, creating them if needed.
	 */
	@Override
	public TextBlockStyle getInlineData() {
		if (inlineData == null) {
			inlineData = new TextBlockStyle(this);
		}
		return inlineData;
	}

	/**
	 * Returns the multi-column data, creating them if needed.
	 */
	@Override
	public ColumnStyle getMultiColumnData() {
		if (multiColumnData == null) {
			multiColumnData = new ColumnStyle();
		}
		return multiColumnData;
	}

	/**
	 * Returns the table data; they are created only for table boxes.
	 */
	@Override
	public TableLayout getTableData() {
		// Non-table boxes always get null here.
		if (tableData == null && isTableBoxSemantic()) {
			tableData = new TableLayout(this);
		}
		return tableData;
	}

	/**
	 * Returns the text data, creating them if needed.
	 */
	@Override
	public TextStyle getTextData() {
		if (textData == null) {
			textData = new TextStyle(this);
		}
		return textData;
	}

	/**
	 * Returns the generated text data, creating them if needed.
	 */
	@Override
	public GeneratedContentStyle getGeneratedTextData() {
		if (generatedTextData == null) {
			generatedTextData = new GeneratedContentStyle();
		}
		return generatedTextData;
	}

	/**
	 * Returns whether CSS transformations are applicable to this element.
	 */
	public final boolean isTransformableElement() {
		return viewRoot != null && viewRoot.getTransformToolkit().isTransformable(this);
	}

	/**
	 * Returns the transformation data for this element box, creating them if needed.
	 */
	public final ElementTransform getTransformData() {
		if (transformData == null) {
			transformData = new ElementTransform();
		}
		return transformData;
	}

	/**
	 * Returns whether a transformation applies to this element box.
	 */
	public final boolean isTransformedElement() {
		return transformData != null ? transformData.isTransformed() : false;
	}

	/**
	 * Returns the transformation matrix of this box, or <tt>null</tt>.
	 */
	public AffineTransform getTransformationMatrix() {
		return transformData != null ? transformData.getMatrix() : null;
	}

//--- Others -----------------------------------------------------------------------------

	/**
	 * Returns the position values of this box if it is positioned.
	 */
	public Edge getPositionValues() {
		return positionValues;
	}

	/**
	 * @return the x/y/width/height for this box, including padding, borders, margins.
	 */
	public final Rectangle getBoxSize() {
		return boxSize;
	}

	/**
	 * @return the relative x/y offsets for this box
	 */
	public Point getBoxOffset() {
		return boxOffset;
	}

	/**
	 * Returns the height last consumed by this box.
	 */
	public final int getLastConsumedHeight() {
		return lastConsumedHeight;
	}

	/**
	 * Sets the height last consumed by this box.
	 * @param lastConsumedHeight the last consumed height to set.
	 */
	public final void setLastConsumedHeight(int lastConsumedHeight) {
		this.lastConsumedHeight = lastConsumedHeight;
	}

	/**
	 * Returns the 'overflow' value for this box.
	 */
	public final short getOverflowValue() {
		return overflowValue;
	}

	/**
	 * Returns the cached 'clip' values.
	 */
	public Edge getClip() {
		return clip;
	}

	/**
	 * Returns whether the overflow of this box is clipped.
	 */
	public final boolean clipOverflow() {
		return overflowValue == 305
				|| overflowValue == 164
				|| overflowValue == 2;
	}

	/**
	 * Computes the content clip shape of this box, or <tt>null</tt> if the content is not clipped.
	 */
	public Shape determineContentClip() {
		if (clipOverflow()) {
			Rectangle r = getPaddingBounds();
			BorderRenderer br = getBorder();
			if (br != null) {
				return AwtUtils.intersectShapes(br.getOuterShape(), r);
			} else {
				return r;
			}
		}
		return null;
	}

	/**
	 * Returns the clip rectangle derived from the 'clip' property, or <tt>null</tt>.
	 */
	public Rectangle determineBoxClip() {
		if (clip != null) {
			return new Rectangle(
					borderBounds.x + clip.left.value,
					borderBounds.y + clip.top.value,
					borderBounds.width - clip.left.value - (borderBounds.width - clip.right.value),
					borderBounds.height - clip.top.value - (borderBounds.height - clip.bottom.value));
		}
		return null;
	}

//--- Paint code --------------------------------------------------------------

	/**
	 * Releases cached data of this box.
	 */
	@Override
	protected void releaseCaches() {
		if (hasTableData()) {
			getTableData().releaseCache();
		}
	}

	/**
	 * Marks boxes with pending changes as changed.
	 */
	protected void refreshChangedBoxes() {
		// Valid boxes skip the subtree; otherwise children are checked before this box.
		if (getLayoutState() == 0) {
			return;
		}

		if (hasChildren()) {
			BoxView child = (BoxView) getFirstChild();
			while (child != null) {
				child.refreshChangedBoxes();
				child = (BoxView) child.getNextSibling();
			}
		}

		if (viewRoot == null) {
			return;
		}

		CSSRenderer renderer = viewRoot.getCSSRenderer();
		if (renderer == null) {
			return;
		}

		// Boxes with pending changes are reset and marked for a full rebuild.
		if (renderer.getChangesManager().hasChanges(this)) {
			setLayoutState((short) 2);
			layoutReset();
		}
	}

	/**
	 * Padding edge which uses '-ro-padding-start' for the start side if the side has its default value.
	 */
	final class PaddingStartEdge extends Edge {

		/**
		 * Creates the edge.
		 * @param type The edge type.
		 */
		public PaddingStartEdge(short type) {
			super(type);
		}

		@Override
		void applySide(CssLength length, CSSStyleDeclarationImpl style,  String properties[], short side, int cssPixelResolution, float pixelConversionFactor) {
			// Only the start side is affected: right for RTL, left for LTR.
			if ((side == 1 && !BoxView.this.isLeftToRightDirection())
					|| (side == 3 && BoxView.this.isLeftToRightDirection())) {
				String propertyName = properties[side];
				CSSValueImpl defaultProperty = ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(propertyName).getValue();
				// Only a side still holding the default object is replaced; explicit padding
				// always wins.
				if (style.getPropertyCSSValueSimple(propertyName) == defaultProperty) {
					CSSValueImpl value;
					PropertyInterface property = style.getPropertyDeclarationRaw("-ro-padding-start");
					if (property != null
							&& (value = property.getValue()) != null) {
						try {
							length.set(value, cssPixelResolution, pixelConversionFactor);
							return;
						} catch (DOMException e) {
						}
					}
					length.set(defaultProperty, cssPixelResolution, pixelConversionFactor);
					return;
				}
			}
			super.applySide(length, style, properties, side, cssPixelResolution, pixelConversionFactor);
		}
	}

}
