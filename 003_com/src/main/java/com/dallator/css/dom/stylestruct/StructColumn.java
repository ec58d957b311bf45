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
 * Everything concerning columns.
 *
 */
public class StructColumn extends AbstractStyleStruct {
	
	/**
	 * Width and color each get their own resolution step below.
	 */
	private static final List<CssProperty> columnProperties = Arrays.asList(
			CssProperty.COLUMN_RULE_WIDTH,
			CssProperty.COLUMN_RULE_COLOR);

	
	/**
	 * Creates a new instance of <code>StructColumn</code>
	 * @param ownerStyleData the style data, this structure belongs to
	 */
	public StructColumn(ComputedStyleData ownerStyleData) {
		super(ownerStyleData, columnProperties);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StyleStructType getType() {
		return StyleStructToolkit.StyleStructType.COLUMN;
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
		return columnProperties.iterator();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void computeProperty(final CssProperty name, final SharedComputationData sharedData, final ComputedCSSStyleDeclaration style) {
		switch (name) {
		case COLUMN_RULE_WIDTH:
			computeRuleWidth(sharedData);
			break;
		case COLUMN_RULE_COLOR:
			computeRuleColor(sharedData);
			break;
			
		default:
			break;
		}
	}

	
	/**
	 * Resolves the column rule width.
	 * @param sharedData the shared style data
	 */
	private void computeRuleWidth(final SharedComputationData sharedData) {
		NonOMProperty widthProp = getProperty(CssProperty.COLUMN_RULE_WIDTH);
		// The width keyword is resolved by the same routine as border widths.
		computeBorderWidth(widthProp, widthProp.getValue().getNumericalStringValue(), sharedData);
	}
	
	
	/**
	 * Resolves the column rule color, falling back to the "color" property.
	 * @param sharedData the shared style data
	 */
	private void computeRuleColor(final SharedComputationData sharedData) {
		NonOMProperty colorProp = getProperty(CssProperty.COLUMN_RULE_COLOR);
		
		// A missing or non-color value falls back to the inherited "color".
		if (colorProp == null || !colorProp.getValue().isColor()) {
			// The second argument asks for the inherited value; unlike border colors, which read
			// it without inheritance.
			NonOMProperty inheritedColorProp = getOwnerStyleData().getProperty(CssProperty.COLOR, true);
			setProperty(CssProperty.COLUMN_RULE_COLOR, inheritedColorProp.getValue());
		}
	}
}
