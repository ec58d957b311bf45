package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.RectImpl;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.util.CssCursors;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderRadius;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.changebar.ChangeBarData;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.layout.OutlineData;
import com.dallator.xml.core.view.css.layout.OutlineShapes;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.transform.ElementTransform;

import java.awt.Color;
import java.awt.Cursor;
import org.w3c.dom.Node;

public abstract class BlockBox implements Comparable<BlockBox>
{
	Node node;
	private int cachedIndex = -1;
	private ViewRoot viewRoot;
	private BlockBox firstChild;

	private UpdateLevel styleState = UpdateLevel.NEED_STYLE;

	private short unicodeBidi;
	private int flowIndex;

	// computed overflow value, visible by default
	private short overflowValue = 330;

	private short primaryCode = -1;
	private short secondaryCode = -1;

	private float primaryMeasure;
	private float secondaryMeasure;

	private short visibility;

	private TextStyle textData;

	private Cursor cursor;

	/**
	 * Returns the requested box area size.
	 *
	 * @param area the box area
	 * @param vertical {@code true} for vertical size, {@code false} for
	 *                               horizontal size
	 * @param refSize the reference axis size
	 * @return the requested box size
	 */
	public final float getSurroundingAreaSize(BoxArea area, boolean vertical, float refSize)
	{
		if (vertical)
		{
			switch (area)
			{
				case MARGIN_BOX:
				{
					return getSurroundingAreaHeight(refSize);
				}
				case BORDER_BOX:
				{
					// Border widths use their absolute number as is, while padding is resolved
					// against refSize. Example: padding 10% top and bottom, refSize 200 and
					// borders of 2 each give 20+20+2+2 = 44.
					return getPaddingTopLength().resolve(refSize) + getPaddingBottomLength().resolve(refSize)
							+ getBorderTopLength().number + getBorderBottomLength().number;
				}
				case PADDING_BOX:
				{
					return getPaddingTopLength().resolve(refSize) + getPaddingBottomLength().resolve(refSize);
				}
				case CONTENT_BOX:
				{
					// The content box has no surrounding area, so it adds nothing.
					return 0;
				}
				default:
				{
					throw new IllegalArgumentException("unknown edge type: " + area);
				}
			}
		}
		else
		{
			// Horizontal sizes come from getSurroundingAreaWidth and use the same area rules.
			return getSurroundingAreaWidth(area, refSize);
		}
	}

	public final float getSurroundingAreaWidth(BoxArea area, float refSize)
	{
		switch (area)
		{
			case MARGIN_BOX:
			{
				return getSurroundingAreaWidth(refSize);
			}
			case BORDER_BOX:
			{
				return getPaddingLeftLength().resolve(refSize) + getPaddingRightLength().resolve(refSize)
						+ getBorderLeftLength().number + getBorderRightLength().number;
			}
			case PADDING_BOX:
			{
				return getPaddingLeftLength().resolve(refSize) + getPaddingRightLength().resolve(refSize);
			}
			case CONTENT_BOX:
			{
				return 0;
			}
			default:
			{
				throw new IllegalArgumentException("unknown edge type: " + area);
			}
		}
	}

	public float getSurroundingAreaRefSize(float refSize, boolean useRefSize, float pageRefSize, boolean usePageRefSize, boolean pagedMedia)
	{
		// Page boxes in paged media measure against the page reference size. A false use flag
		// gives 0 instead of the size.
		boolean pageReference = (isPageBox() && pagedMedia);
		return pageReference ? (usePageRefSize ? pageRefSize : 0) : (useRefSize ? refSize : 0);
	}

	public float getSurroundingAreaRefWidth(float refSize, boolean useRefSize)
	{
		return useRefSize ? refSize : 0;
	}

	public final boolean isAnonymousReplacedElement()
	{
		// The box shares its node with its parent and is not a pseudo-element, so it belongs to
		// the parent's element without being that element's own box.
		return node != null && getParent() != null && getParent().node == node && getPseudoElement() == null;
	}

	final ComputedCSSStyleDeclaration resolveComputedStyle()
	{
		if (node == null)
		{
			// A box with no node has no style of its own and takes the parent's inherited style,
			// so it needs a parent.
			return getParent().getComputedStyle().getInheritedStyle();
		}

		return viewRoot.getCSSStyledDocument().getStyleFor(this.node, getPseudoElement());
	}

	/**
	 * Finds the {@link ComputedCSSStyleDeclaration} of this box.
	 *
	 */
	ComputedCSSStyleDeclaration resolveStyle()
	{

		// Order matters: the first-letter style is used only when the toolkit returns one;
		// otherwise the box falls through to the parent's inherited style.
		if (isAnonymous())
		{
			ComputedCSSStyleDeclaration anonymousStyle;

			// special handling for first-letter
			if (isFirstLetterPseudoElement())
			{
				anonymousStyle = viewRoot.getPseudoElementToolkit().getFirstLetterStyle(this);

				if (anonymousStyle != null)
				{
					return anonymousStyle;
				}
			}

			// anonymous = inherited from parent
			anonymousStyle = getParent().getComputedStyle().getInheritedStyle(getViewRoot().getCSSStyledDocument().getDeduper());

			if (isAnonymousCaptionContainer())
			{
				return anonymousStyle.getAnonymousCaptionContainerStyle(viewRoot.getCSSStyledDocument().getStyleFor(node, getPseudoElement()), isReplacedElement());
			}

			return anonymousStyle;

		}
		else if (isGeneratedNbsp())
		{
			// The generated box takes the node's style with content overridden by a CSS-escaped
			// non-breaking space.
			String[][] nbsp = {{"content", "\\00a0"}};
			return viewRoot.getCSSStyledDocument().getStyleFor(node, getPseudoElement()).deriveStyle(node, nbsp, null);
		}
		else if (isCaptionedContent())
		{
			// Captioned content derives its style from the caption container's computed style, not
			// from the style of its own node.
			return getCaptionContainer().resolveComputedStyle().getCaptionedContentStyle(isReplacedElement());
		}

		return viewRoot.getCSSStyledDocument().getStyleFor(node, getPseudoElement());
	}

	public final CSSValueImpl getCSSValue(String cssPropertyName)
	{
		// Returns null when the computed style has no declaration for the property.
		NonOMProperty resolvedStyle = (NonOMProperty) getComputedStyle().getPropertyDeclarationSimple(cssPropertyName);
		return (resolvedStyle != null) ? resolvedStyle.getValue() : null;
	}

	public final CSSValueImpl getCSSValue(CssProperty cssProperty)
	{
		NonOMProperty resolvedStyle = (NonOMProperty) getComputedStyle().getPropertyDeclarationSimple(cssProperty);
		return (resolvedStyle != null) ? resolvedStyle.getValue() : null;
	}

	/**
	 * Retrieves the II-value of a CSS property.
	 *
	 * @param cssPropertyName the CSS property name
	 * @return an II-value constant or {@code 0}
	 */
	public final short getCSSNumericalStringValue(String cssPropertyName)
	{
		CSSValueImpl cssValue = getCSSValue(cssPropertyName);

		if (cssValue != null)
		{
			return cssValue.getNumericalStringValue();
		}
		// A missing value reads as 0, so hasCSSValue(name, 0) is also true for an absent property.
		return 0;
	}

	/**
	 * Retrieves the II-value of a CSS property.
	 *
	 * @param cssProperty the CSS property name
	 * @return an II-value constant or {@code 0}
	 */
	public final short getCSSNumericalStringValue(CssProperty cssProperty)
	{
		CSSValueImpl cssValue = getCSSValue(cssProperty);

		if (cssValue != null)
		{
			return cssValue.getNumericalStringValue();
		}
		return 0;
	}

	/**
	 * Checks whether the II-value of a CSS property has a certain value.
	 *
	 * @param cssPropertyName the CSS property name
	 * @param identifier      an II-value constant
	 */
	public final boolean hasCSSValue(String cssPropertyName, short identifier)
	{
		return getCSSNumericalStringValue(cssPropertyName) == identifier;
	}

	/**
	 * Checks whether the II-value of a CSS property has a certain value.
	 *
	 * @param cssProperty the CSS property name
	 * @param identifier  an II-value constant
	 */
	public final boolean hasCSSValue(CssProperty cssProperty, short identifier)
	{
		return getCSSNumericalStringValue(cssProperty) == identifier;
	}

	/**
	 * Returns this box's color.
	 *
	 * @return the {@code color} CSS property of this box
	 */
	public Color getColor()
	{
		Color override = getViewRoot().getOverrideColor();
		// The view root's override color, when set, replaces every box's own color.
		return (override != null) ? override : getTextData().getColor();
	}

	/**
	 * Parses a CSS property's value and returns a {@code Color}.
	 *
	 * @param cssPropertyName the name of the color declaration
	 * @return a {@code Color} or {@code null}
	 */
	public final Color parseColor(String cssPropertyName)
	{
		// check ancestors' color values if inherited
		boolean checkAncestors = false;

		BlockBox box = this;
		Color color;

		// The loop body always runs at least once. For a property that is not inherited, only this
		// box is read. For an inherited property, the loop walks up the ancestors until a color
		// parses, or until it has read the box whose parent is the view root. The box must have a
		// parent, because getParent() is dereferenced without a check.
		do
		{
			color = parseColor(box.getCSSValue(cssPropertyName));

			if (box.getParent().isViewRoot())
			{
				break;
			}

			if (!checkAncestors && color == null && CssData.isInherited(cssPropertyName))
			{
				checkAncestors = true;
			}

			box = box.getParent();

		}
		while (color == null && checkAncestors);

		// default to initial color if not found otherwise
		return (color != null) ? color : parseColor((CSSValueImpl) ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyCSSValue(cssPropertyName));
	}

	/**
	 * Parses a CSS property's value and returns a {@code Color}.
	 *
	 * @param cssProperty the name of the color declaration
	 * @return a {@code Color} or {@code null}
	 */
	public final Color parseColor(CssProperty cssProperty)
	{
		return parseColor(cssProperty.toString());
	}

	/**
	 * Parses a CSS color value and returns a {@code Color}.
	 *
	 * @param cssValueImpl the CSS color value
	 * @return a {@code Color} or {@code null}
	 */
	public final Color parseColor(CSSValueImpl cssValueImpl)
	{
		try
		{
			// A conversion failure is reported and turned into null, so parseColor(String) moves
			// on to the next ancestor or to the initial value instead of failing.
			return viewRoot.getColorConverter().toColor(cssValueImpl, this);
		}
		catch (DallaTorException e)
		{
			viewRoot.getColorConverter().reportError(this, e);
			return null;
		}
	}

	/**
	 * Updates the box style for this box.
	 *
	 */
	protected void updateBoxStyle()
	{
		/*
		 * Don't do any style computations for
		 * anonymous boxes
		 * (except anonymous caption containers
		 * and special handling for :first-letter
		 * anonymous pseudo boxes).
		 */
		preInitStyles();

		setFlagValue(BoxFlag.DIRECTION_VALUE_IS_RTL, getCSSNumericalStringValue(CssProperty.DIRECTION) == 226);

		unicodeBidi = getCSSNumericalStringValue(CssProperty.UNICODE_BIDI);
		visibility = getCSSNumericalStringValue(CssProperty.VISIBILITY);

		getFontData().refresh();

		CssLengthResolver cssLengthResolver = viewRoot.getLengthFactory();

		// Lengths, outline, transform, alignment and paint-reordering are resolved only for real
		// boxes, anonymous caption containers and first-letter boxes. Other anonymous boxes are
		// not touched here.
		if (!isAnonymous() || isAnonymousCaptionContainer() || isFirstLetterPseudoElement())
		{
			ComputedCSSStyleDeclaration computedStyle = getComputedStyle();

			if (isPositioned())
			{
				setTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.TOP));
				setBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BOTTOM));
				setLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.LEFT));
				setRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.RIGHT));
			}

			// width, height *

			if (supportsWidth())
			{
				setWidthLengths();
			}
			else
			{
				// Boxes without width support get auto plus the default limits, whatever the style
				// declares.
				setWidthLength(Length.AUTO);
				setMinWidthLength(Length.DEFAULT_MIN_WIDTH);
				setMaxWidthLength(Length.DEFAULT_MAX_WIDTH);
			}

			// Boxes that fail isNotSimpleInline skip the height properties and get the default
			// height and limits.
			if (isNotSimpleInline())
			{
				resolveHeightLengths();
			}
			else
			{
				setHeightLength(Length.DEFAULT_HEIGHT);
				setMinHeightLength(Length.DEFAULT_MIN_HEIGHT);
				setMaxHeightLength(Length.DEFAULT_MAX_HEIGHT);
			}

			// box-sizing *

			setBoxSizingBox(getCSSNumericalStringValue(CssProperty.BOX_SIZING) == 185);

			// margin *

			if (supportsMargin())
			{
				setMarginTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_TOP));
				setMarginBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_BOTTOM));
				setMarginLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_LEFT));
				setMarginRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_RIGHT));
			}

			// border width *

			if (requiresBorderProperties())
			{
				setBorderTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_TOP_WIDTH));
				setBorderBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_BOTTOM_WIDTH));
				setBorderLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_LEFT_WIDTH));
				setBorderRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_RIGHT_WIDTH));
			}

			// padding

			if (supportsPadding())
			{
				setPaddingTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_TOP));
				setPaddingBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_BOTTOM));
				setPaddingLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_LEFT));
				setPaddingRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_RIGHT));
			}

			// box-decoration-break

			setFlagValue(BoxFlag.DECORATION_BREAK_CLONE, getCSSNumericalStringValue(CssProperty.BOX_DECORATION_BREAK) == 450);

			// -ro-border-length

			CSSValueImpl roBorderLength = getCSSValue(CssProperty.RO_BORDER_LENGTH);

			// Only a length, percentage or calc value is cached. Anything else clears the cached
			// border length.
			if (roBorderLength != null && (roBorderLength.isLengthOrPercentage() || roBorderLength.isCalcFunction()))
			{
				setCachedValue(LayoutDataKey.BORDER_LENGTH, viewRoot.getLengthFactory().resolveValue(roBorderLength));
			}
			else
			{
				setCachedValue(LayoutDataKey.BORDER_LENGTH, null);
			}

			// outline-style, outline-width, outline-color **

			setCachedValue(LayoutDataKey.OUTLINE_DATA, null);
			short outlineStyle = getCSSValue(CssProperty.OUTLINE_STYLE).getNumericalStringValue();

			if (outlineStyle != 1)
			{
				Color outlineColor = parseColor(CssProperty.OUTLINE_COLOR);
				if (outlineColor != null)
				{
					OutlineData outlineData = setCachedValue(LayoutDataKey.OUTLINE_DATA, new OutlineData());
					outlineData.style = outlineStyle;
					outlineData.color = outlineColor;
					outlineData.width = viewRoot.getLengthFactory().resolveProperty(getComputedStyle(), CssProperty.OUTLINE_WIDTH);
					outlineData.offset = viewRoot.getLengthFactory().resolveProperty(getComputedStyle(), CssProperty.OUTLINE_OFFSET);
				}
			}

			setFirstLetterStyle(viewRoot.getPseudoElementToolkit().resolveFirstLetterStyle(this));

			// transform-style

			ElementTransform transformData = null;

			if (isTransformableElement())
			{
				transformData = new ElementTransform(this);

				// A transform whose update fails is reset and dropped, so TRANSFORM_DATA is either
				// null or a successfully updated transform.
				if (!transformData.update(this, getComputedStyle()))
				{
					transformData.reset();
					transformData = null;
				}
			}

			setCachedValue(LayoutDataKey.TRANSFORM_DATA, transformData);

			// apply alignment values
			applyAlignmentValues();

			// paint-reordering

			CSSValueImpl roPaintReordering = getCSSValue(CssProperty.RO_PAINT_REORDERING);
			boolean avoidPaintReordering = roPaintReordering != null && roPaintReordering.getNumericalStringValue() == 334;

			setFlagValue(BoxFlag.PAINT_REORDERING_AVOID, avoidPaintReordering);
		}

		// border-style

		CSSValueImpl cssValue;
		BorderStyles borderStyles = requiresBorderProperties()
				? BorderStyles.of(getCSSNumericalStringValue(CssProperty.BORDER_TOP_STYLE),
				getCSSNumericalStringValue(CssProperty.BORDER_BOTTOM_STYLE),
				getCSSNumericalStringValue(CssProperty.BORDER_LEFT_STYLE),
				getCSSNumericalStringValue(CssProperty.BORDER_RIGHT_STYLE))
				: null;

		// Tables, table cells and replaced elements always get border styles, even when border
		// properties are not required. Border colors are parsed only when styles exist.
		if (borderStyles == null && (isTable() || isTableCell() || isReplacedElement()))
		{
			borderStyles = new BorderStyles();
		}

		setCachedValue(LayoutDataKey.BORDER_STYLES, borderStyles);

		// border-color

		setCachedValue(LayoutDataKey.BORDER_COLORS, (borderStyles == null) ? null : new BorderColors(
				parseColor(CssProperty.BORDER_TOP_COLOR),
				parseColor(CssProperty.BORDER_BOTTOM_COLOR),
				parseColor(CssProperty.BORDER_LEFT_COLOR),
				parseColor(CssProperty.BORDER_RIGHT_COLOR))
		);

		// border-radius

		setCachedValue(LayoutDataKey.BORDER_RADII, BorderRadius.parseLonghands(
				getCSSValue(CssProperty.BORDER_TOP_LEFT_RADIUS),
				getCSSValue(CssProperty.BORDER_TOP_RIGHT_RADIUS),
				getCSSValue(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS),
				getCSSValue(CssProperty.BORDER_BOTTOM_LEFT_RADIUS),
				viewRoot
		));

		// box-decoration-break

		applyDecorationBreakSlice();

		// list-item markers *

		if (getCSSNumericalStringValue(CssProperty.RO_DISPLAY) == 232 && getNode() != null)
		{
			ListItemMarker lbm = getListItemMarker();
			if (lbm == null)
			{
				lbm = setCachedValue(LayoutDataKey.LIST_ITEM_MARKER, new ListItemMarker(this));
			}
			lbm.refresh();
		}
		else
		{
			clearListItemMarker();
		}

		// anchor markers

		if (getNode() != null)
		{
			cssValue = getCSSValue(CssProperty.RO_ANCHOR_MARKER_SYMBOL);

			if (CssValueUtil.isNotNone((CSSValue) cssValue))
			{
				AnchorMarkerData amData = getAnchorMarkerData();
				if (amData == null)
				{
					amData = setCachedValue(LayoutDataKey.ANCHOR_MARKER_DATA, new AnchorMarkerData(this));
				}

				// Anchor marker data whose load fails is cleared, not left half-loaded.
				if (!amData.load(cssValue))
				{
					clearAnchorMarkerData();
				}
			}
		}
		else
		{
			clearAnchorMarkerData();
		}

		// inline formatting context *

		if (isInlineFormattingContext())
		{
			InlineFormattingData inlineData = getInlineFormattingData();
			inlineData.loadTextAlignAll();
			inlineData.loadTextAlignLast();
			inlineData.loadTextIndent();
			inlineData.loadLetterSpacing();
			inlineData.loadOrphansAndWidows();
			inlineData.loadUnicodeBidi();
			inlineData.loadEllipsisEnabled();
		}

		// grid

		updateGridItem();

		// text *

		if (isInline() || isReplacedElement())
		{
			TextStyle textData = getTextData();
			textData.loadTextTransform();
			textData.loadWhiteSpace();
			textData.loadTextDecoration();
			textData.loadHyphenation();
			textData.loadWordBreak();
			textData.loadReplacements();
		}

		// paint group **

		setCachedValue(LayoutDataKey.PAINT_GROUP_DATA, null);

		// paint ordering *

		flowIndex = computeOrder();

		// z-index **

		updateStackingLevel();

		// opacity **

		updateOpacity();

		// filter value *

		if (!hasPaintGroupData() && (CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.FILTER))
				|| CssValueUtil.isNot((CSSValue) getCSSValue(CssProperty.MIX_BLEND_MODE), (short) 6)))
		{
			getPaintGroupData().setHasFilter(true);
		}

		// box-shadow *

		if (CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.BOX_SHADOW)))
		{
			getPaintGroupData().setHasBoxShadow(true);
		}

		// cursor *

		cursor = CssCursors.cursorFor(getCSSValue(CssProperty.CURSOR));

		// overflow

		overflowValue = 330;

		// overflow values are only evaluated for block containers, tables, flex, grid, multi-column and region
		// containers, and for replaced elements whose toolkit supports overflow

		if (((isBlockContainer() || isTable() || isMultiColumnFormattingContext() || isRegionFormattingContext() || isFlexContainer() || isGridContainer()) && !isReplacedElement())
				|| (isReplacedElement() && getViewRoot().getReplacedElementToolkit().supportsOverflow(getReplacedElement())))
		{
			short overflowX = getCSSNumericalStringValue(CssProperty.OVERFLOW_X);
			short overflowY = getCSSNumericalStringValue(CssProperty.OVERFLOW_Y);

			// Whitelist: any overflow-x other than 2, 178, 331 or 332, including the 0 returned
			// for a missing value, is treated as the default 330. The overflow-y switch below
			// follows the same rule.
			switch (overflowX)
			{
				case 2:
				case 178:
				case 331:
				case 332:
				{
					// NOP
				}
				break;
				default:
				{
					// use default value
					overflowX = 330;
				}
				break;
			}

			switch (overflowY)
			{
				case 2:
				case 178:
				case 331:
				case 332:
				{
					// NOP
				}
				break;
				default:
				{
					// use default value
					overflowY = 330;
				}
				break;
			}

			// When exactly one axis is left at the default 330, that axis becomes 2 so that both
			// axes are non-default. Example: X=330 and Y=331 become X=2 and Y=331; they still
			// differ, so overflowValue ends up as 2.
			if ((overflowX == 330) != (overflowY == 330))
			{
				if (overflowX == 330)
				{
					overflowX = 2;
				}
				else
				{
					overflowY = 2;
				}
			}

			// Tables and anonymous caption containers keep only 331 on an axis and reset any other
			// value to 330. If the axes then disagree, both fall back to 330. Example: X=331 and
			// Y=2 give X=331 and Y=330, so both become 330.
			if (isTable() || isAnonymousCaptionContainer())
			{
				// restrict table overflow policies
				if (overflowX != 331)
				{
					overflowX = 330;
				}

				if (overflowY != 331)
				{
					overflowY = 330;
				}

				if (overflowX != overflowY)
				{
					overflowX = 330;
					overflowY = 330;
				}
			}

			// A single short stores both axes. Equal axes keep their shared value, and any
			// mismatch that is left collapses to 2.
			if (overflowX == overflowY)
			{
				// uniform overflow value
				overflowValue = overflowX;
			}
			else
			{
				// clip on both axes
				overflowValue = 2;
			}
		}
		// else: keep default value

		// clip

		setCachedValue(LayoutDataKey.CLIP_TOP_LENGTH, null);
		setCachedValue(LayoutDataKey.CLIP_BOTTOM_LENGTH, null);
		setCachedValue(LayoutDataKey.CLIP_LEFT_LENGTH, null);
		setCachedValue(LayoutDataKey.CLIP_RIGHT_LENGTH, null);

		if (isAbsolutelyPositioned())
		{
			cssValue = getCSSValue(CssProperty.CLIP);

			if (cssValue.getPrimitiveType() == 24)
			{
				RectImpl rect = (RectImpl) cssValue.getRectValue();
				if (rect.isValid())
				{
					setClipTopLength(cssLengthResolver.resolveValue((CSSValueImpl) rect.getTop()));
					setClipBottomLength(cssLengthResolver.resolveValue((CSSValueImpl) rect.getBottom()));
					setClipLeftLength(cssLengthResolver.resolveValue((CSSValueImpl) rect.getLeft()));
					setClipRightLength(cssLengthResolver.resolveValue((CSSValueImpl) rect.getRight()));
				}
			}
		}

		if (isInlineFormattingContext())
		{
			getInlineFormattingData().loadOverflowClipped();
		}

		// baseline grid data *

		setBaselineGridCreatorComputed(false);
		setCachedValue(LayoutDataKey.BASELINE_GRID, null);

		// box shape

		if (isShape())
		{
			// setup shape data
			OutlineShapes shapeData = (OutlineShapes) getCachedValue(LayoutDataKey.SHAPE_DATA);

			if (shapeData == null)
			{
				shapeData = setCachedValue(LayoutDataKey.SHAPE_DATA, new OutlineShapes(this));
			}
		}
		else
		{
			setCachedValue(LayoutDataKey.SHAPE_DATA, null);
		}

		// box-shadow *

		setFlagValue(BoxFlag.HAS_BOX_SHADOW_STYLE, CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.BOX_SHADOW)));

		// text-shadow *

		setFlagValue(BoxFlag.HAS_TEXT_SHADOW_STYLE, CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.TEXT_SHADOW)));

		// breaking

		loadBreakStyles();

		// change bars *

		ChangeBarData changeBarData = null;
		cssValue = getCSSValue(CssProperty.RO_CHANGE_BAR_COLOR);

		if (CssValueUtil.isNotNone((CSSValue) cssValue))
		{
			changeBarData = new ChangeBarData(this, cssValue);
		}

		setCachedValue(LayoutDataKey.CHANGE_BAR_DATA, changeBarData);

		// -ro-position-origin
		Short positionOriginValue = null;

		// Used only for absolutely positioned boxes in paged media. Any value outside the five
		// accepted identifiers caches null.
		if (isAbsolutelyPositioned() && getViewRoot().isPagedMedia())
		{
			cssValue = getCSSValue(CssProperty.RO_POSITION_ORIGIN);

			if (cssValue != null && cssValue.isIdentifier())
			{
				positionOriginValue = cssValue.getNumericalStringValue();
				switch (positionOriginValue)
				{
					case 185:
					case 186:
					case 187:
					case 575:
					case 576:
					{
						// NOP
					}
					break;
					default:
					{
						positionOriginValue = null;
					}
				}
			}
		}

		setCachedValue(LayoutDataKey.POSITION_ORIGIN, positionOriginValue);
	}

	private void setWidthLengths()
	{
		CSSValueImpl width = getCSSValue(CssProperty.WIDTH);
		// An invalid width falls back to auto. Min and max use their defaults when invalid or when
		// the box ignores them.
		if (!isSizeValueOrKeyword(width))
		{
			width = CSSStyleDeclarationImplStatics.VALUE_AUTO;
		}
		setWidthLength(viewRoot.getLengthFactory().resolveValue(width));

		// min-width
		CSSValueImpl minWidth = getCSSValue(CssProperty.MIN_WIDTH);
		if (isSizeValueOrKeyword(minWidth) && !ignoresMinMaxWidth())
		{
			setMinWidthLength(viewRoot.getLengthFactory().resolveValue(minWidth));
		}
		else
		{
			setMinWidthLength(Length.DEFAULT_MIN_WIDTH);
		}

		// max-width
		CSSValueImpl maxWidth = getCSSValue(CssProperty.MAX_WIDTH);
		if (isSizeValueOrKeyword(maxWidth) && !ignoresMinMaxWidth())
		{
			setMaxWidthLength(viewRoot.getLengthFactory().resolveValue(maxWidth));
		}
		else
		{
			setMaxWidthLength(Length.DEFAULT_MAX_WIDTH);
		}
	}

	public enum BoxArea
	{
		MARGIN_BOX,
		BORDER_BOX,
		PADDING_BOX,
		CONTENT_BOX
	}

}
