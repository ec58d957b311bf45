/*
 * Computes the change bar part of an element's computed style. Of its four properties, only the
 * width is resolved, by passing its own keyword code and the shared data to the inherited
 * computeBorderWidth; align, color and offset keep their stored values.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.stylestruct.ComputedStyleData.SharedComputationData;
import com.dallator.css.dom.stylestruct.StyleStructToolkit.StyleStructType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Everything concerning change bars.
 *
 */
public class StructChangeBar extends AbstractStyleStruct {
	
	/**
	 * The four change bar properties; iterateProperties returns this same list.
	 */
	private static final List<CssProperty> changeBarProperties = Arrays.asList(
			CssProperty.RO_CHANGE_BAR_ALIGN,
			CssProperty.RO_CHANGE_BAR_COLOR,
			CssProperty.RO_CHANGE_BAR_OFFSET,
			CssProperty.RO_CHANGE_BAR_WIDTH);

	
	/**
	 * Creates a new instance of <code>StructChangeBar</code>
	 * @param ownerStyleData the style data, this structure belongs to
	 */
	public StructChangeBar(ComputedStyleData ownerStyleData) {
		super(ownerStyleData, changeBarProperties);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StyleStructType getType() {
		return StyleStructToolkit.StyleStructType.CHANGE_BAR;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EnumSet<ChangeHint> changeStyles(final AbstractStyleStruct newData) {
		return null;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Iterator<CssProperty> iterateProperties() {
		return changeBarProperties.iterator();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void computeProperty(final CssProperty name, final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		switch (name) {
		case RO_CHANGE_BAR_WIDTH:
			computeWidth(sharedData);
			break;
			
		default:
			break;
		}
	}

	
	/**
	 * Resolves the change bar width.
	 * @param sharedData the shared style data
	 */
	private void computeWidth(final SharedComputationData sharedData) {
		NonOMProperty widthProp = getProperty(CssProperty.RO_CHANGE_BAR_WIDTH);
		// Unlike border widths, no style property is checked first, so the width's own code is
		// always passed. The width property must be present, since it is dereferenced without a
		// check.
		computeBorderWidth(widthProp, widthProp.getValue().getNumericalStringValue(), sharedData);
	}
}
