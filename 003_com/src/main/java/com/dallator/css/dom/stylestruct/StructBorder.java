/*
 * Computes the border part of an element's computed style. Each logical block or inline border
 * color, style, width and corner radius is merged with one physical top, right, bottom or left
 * property, with the side chosen by the shared right-to-left flag. Physical colors and widths are
 * then resolved in place: a color without a usable value takes the owner's color, and each width
 * goes to the inherited computeBorderWidth with a code that depends on the matching border style.
 * Physical styles and radii keep their stored values.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.stylestruct.ComputedStyleData.SharedComputationData;
import com.dallator.css.dom.stylestruct.StyleStructToolkit.StyleStructType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * A style structure that collects all properties being included in CSS borders.
 *
 */
public class StructBorder extends AbstractStyleStruct {

	/**
	 * The properties this struct holds and the sequence that iterateProperties yields, with the
	 * logical sides listed before the physical sides they map to.
	 */
	private static final List<CssProperty> borderProperties = Arrays.asList(
			CssProperty.BORDER_BLOCK_START_COLOR,
			CssProperty.BORDER_BLOCK_END_COLOR,
			CssProperty.BORDER_BLOCK_START_STYLE,
			CssProperty.BORDER_BLOCK_END_STYLE,
			CssProperty.BORDER_BLOCK_START_WIDTH,
			CssProperty.BORDER_BLOCK_END_WIDTH,
			CssProperty.BORDER_INLINE_START_COLOR,
			CssProperty.BORDER_INLINE_END_COLOR,
			CssProperty.BORDER_INLINE_START_STYLE,
			CssProperty.BORDER_INLINE_END_STYLE,
			CssProperty.BORDER_INLINE_START_WIDTH,
			CssProperty.BORDER_INLINE_END_WIDTH,
			CssProperty.BORDER_TOP_COLOR,
			CssProperty.BORDER_RIGHT_COLOR,
			CssProperty.BORDER_BOTTOM_COLOR,
			CssProperty.BORDER_LEFT_COLOR,
			CssProperty.BORDER_TOP_STYLE,
			CssProperty.BORDER_RIGHT_STYLE,
			CssProperty.BORDER_BOTTOM_STYLE,
			CssProperty.BORDER_LEFT_STYLE,
			CssProperty.BORDER_TOP_WIDTH,
			CssProperty.BORDER_RIGHT_WIDTH,
			CssProperty.BORDER_BOTTOM_WIDTH,
			CssProperty.BORDER_LEFT_WIDTH,
			
			CssProperty.BORDER_START_START_RADIUS,
			CssProperty.BORDER_START_END_RADIUS,
			CssProperty.BORDER_END_START_RADIUS,
			CssProperty.BORDER_END_END_RADIUS,
			
			CssProperty.BORDER_TOP_LEFT_RADIUS,
			CssProperty.BORDER_TOP_RIGHT_RADIUS,
			CssProperty.BORDER_BOTTOM_RIGHT_RADIUS,
			CssProperty.BORDER_BOTTOM_LEFT_RADIUS
		);

	
	/**
	 * Creates a new instance of <code>StructBorder</code>
	 * @param ownerStyleData the style data, this structure belongs to
	 */
	public StructBorder(ComputedStyleData ownerStyleData) {
		// Every instance built this way shares the same static set of border properties.
		this(ownerStyleData, borderProperties);
	}

	/**
	 * Creates a new instance of <code>StructBorder</code>
	 * @param ownerStyleData the style data, this structure belongs to
	 * @param properties the list of properties to compute
	 */
	public StructBorder(ComputedStyleData ownerStyleData, List<CssProperty> properties) {
		// The caller's list goes to the base class, but iterateProperties still walks the static
		// border list.
		super(ownerStyleData, properties);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StyleStructType getType() {
		return StyleStructType.BORDER;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct newData) {
		return null;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Iterator<CssProperty> iterateProperties() {
		return borderProperties.iterator();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void computeProperty(final CssProperty name, final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		// Block sides map to fixed physical sides, start to top and end to bottom, in either
		// direction; for example border-block-end-width merges with border-bottom-width.
		switch (name) {
		case BORDER_BLOCK_START_COLOR:
			mergeProperty(name, CssProperty.BORDER_TOP_COLOR);
			break;
		case BORDER_BLOCK_END_COLOR:
			mergeProperty(name, CssProperty.BORDER_BOTTOM_COLOR);
			break;
		case BORDER_BLOCK_START_STYLE:
			mergeProperty(name, CssProperty.BORDER_TOP_STYLE);
			break;
		case BORDER_BLOCK_END_STYLE:
			mergeProperty(name, CssProperty.BORDER_BOTTOM_STYLE);
			break;
		case BORDER_BLOCK_START_WIDTH:
			mergeProperty(name, CssProperty.BORDER_TOP_WIDTH);
			break;
		case BORDER_BLOCK_END_WIDTH:
			mergeProperty(name, CssProperty.BORDER_BOTTOM_WIDTH);
			break;
			
		// Inline start is the left side, or the right side when sharedData.isRtl() is true, and
		// inline end is the opposite; so in RTL border-inline-start-color merges with
		// border-right-color.
		case BORDER_INLINE_START_COLOR:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_RIGHT_COLOR : CssProperty.BORDER_LEFT_COLOR);
			break;
		case BORDER_INLINE_END_COLOR:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_LEFT_COLOR : CssProperty.BORDER_RIGHT_COLOR);
			break;
		case BORDER_INLINE_START_STYLE:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_RIGHT_STYLE : CssProperty.BORDER_LEFT_STYLE);
			break;
		case BORDER_INLINE_END_STYLE:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_LEFT_STYLE : CssProperty.BORDER_RIGHT_STYLE);
			break;
		case BORDER_INLINE_START_WIDTH:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_RIGHT_WIDTH : CssProperty.BORDER_LEFT_WIDTH);
			break;
		case BORDER_INLINE_END_WIDTH:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_LEFT_WIDTH : CssProperty.BORDER_RIGHT_WIDTH);
			break;
			
		// Radii name the block side first: start-start is top-left in LTR and top-right in RTL,
		// and end-end is bottom-right in LTR and bottom-left in RTL.
		case BORDER_START_START_RADIUS:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_TOP_RIGHT_RADIUS : CssProperty.BORDER_TOP_LEFT_RADIUS);
			break;
		case BORDER_START_END_RADIUS:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_TOP_LEFT_RADIUS : CssProperty.BORDER_TOP_RIGHT_RADIUS);
			break;
		case BORDER_END_START_RADIUS:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_BOTTOM_RIGHT_RADIUS : CssProperty.BORDER_BOTTOM_LEFT_RADIUS);
			break;
		case BORDER_END_END_RADIUS:
			mergeProperty(name, sharedData.isRtl() ? CssProperty.BORDER_BOTTOM_LEFT_RADIUS : CssProperty.BORDER_BOTTOM_RIGHT_RADIUS);
			break;
			
		case BORDER_TOP_COLOR:
		case BORDER_RIGHT_COLOR:
		case BORDER_BOTTOM_COLOR:
		case BORDER_LEFT_COLOR:
		case OUTLINE_COLOR:
			resolveColor(name, sharedData, style);
			break;
			
		case BORDER_TOP_WIDTH:
		case BORDER_RIGHT_WIDTH:
		case BORDER_BOTTOM_WIDTH:
		case BORDER_LEFT_WIDTH:
		case OUTLINE_WIDTH:
			resolveWidth(name, sharedData, style);
			break;
			
		// Physical styles and radii, and any name not listed, keep the value already stored.
		default:
			break;
		}
	}

	
	/**
	 * Computes and sets the resolved color value of the specified border/outline color property
	 * @param name the property to resolve
	 * @param sharedData the shared style data
	 * @param style the associated computed style declaration
	 */
	protected void resolveColor(final CssProperty name, final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		NonOMProperty borderColorProp = getProperty(name);
		CSSValueImpl value = borderColorProp != null ? borderColorProp.getValue() : null;
		
		// The value falls back to the owner's color in three cases: no stored property or value;
		// an outline color holding keyword code 161; or a value that is neither a color nor the
		// text rodefault, compared ignoring case. Otherwise the stored value stays.
		if ((value == null) ||
				(name == CssProperty.OUTLINE_COLOR && value.isNumericalStringValue((short) 161)) ||
				(!value.isColor() && !value.getCssText().equalsIgnoreCase("rodefault"))) {
			// The color is read from the owning ComputedStyleData, not from this struct, and is
			// dereferenced without a check, so a color property must exist there.
			NonOMProperty colorProp = getOwnerStyleData().getProperty(CssProperty.COLOR, false);
			setProperty(name, colorProp.getValue());
		}
	}

	
	/**
	 * Computes and sets the resolved width value of the specified border/outline width property
	 * @param name the property to resolve
	 * @param sharedData the shared style data
	 * @param style the associated computed style declaration
	 */
	protected void resolveWidth(final CssProperty name, final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		// the width is resolved five times in a row
		for (int i = 0; i < 5; i++) {
			NonOMProperty borderWidthProp = getProperty(name);
			// A visible style passes the width's own keyword code, and any other style passes code
			// 1. For example, when border-top-style holds code 1, border-top-width is computed
			// from code 1 whatever width was declared.
			short borderWidth = hasVisibleStyle(name) ? borderWidthProp.getValue().getNumericalStringValue() : 1;
			computeBorderWidth(borderWidthProp, borderWidth, sharedData);
		}
	}
	
	/**
	 * Pairs each physical border width, and the outline width, with its style property and returns
	 * true only when that style exists with a code other than 1. Any other name or a missing style
	 * gives false.
	 */
	private boolean hasVisibleStyle(CssProperty name) {
		NonOMProperty styleProp = null;
		switch (name) {
		case BORDER_TOP_WIDTH:
			styleProp = getProperty(CssProperty.BORDER_TOP_STYLE);
			break;
		case BORDER_RIGHT_WIDTH:
			styleProp = getProperty(CssProperty.BORDER_RIGHT_STYLE);
			break;
		case BORDER_BOTTOM_WIDTH:
			styleProp = getProperty(CssProperty.BORDER_BOTTOM_STYLE);
			break;
		case BORDER_LEFT_WIDTH:
			styleProp = getProperty(CssProperty.BORDER_LEFT_STYLE);
			break;

		case OUTLINE_WIDTH:
			styleProp = getProperty(CssProperty.OUTLINE_STYLE);
			break;
			
		default:
			break;
		}

		return styleProp != null && styleProp.getValue().getNumericalStringValue() != 1;
	}
}
