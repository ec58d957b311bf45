/*
 * Groups the five anchor-marker properties into one struct. The list below is handed to the base
 * class at construction and returned again by iterateProperties. During computation only the
 * marker font size needs work, and it is resolved against the parent style.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.stylestruct.ComputedStyleData.SharedComputationData;
import com.dallator.css.dom.stylestruct.StyleStructToolkit.StyleStructType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * The <em>struct</em> of the Anchor Marker property class containing all Anchor Marker
 * properties.
 * 
 */
public class StructAnchorMarker extends AbstractStyleStruct {

	/**
	 * The order of this list is the order in which iterateProperties yields the properties. The
	 * same list is given to the base class as this struct's property set.
	 */
	private static final List<CssProperty> anchorMarkerProperties = Arrays
			.asList(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE,

					CssProperty.RO_ANCHOR_MARKER_COLOR,
					CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY,
					CssProperty.RO_ANCHOR_MARKER_POSITION,
					CssProperty.RO_ANCHOR_MARKER_SYMBOL);

	/**
	 * Creates a new Anchor Marker property <em>struct</em> associated with the given
	 * style data.
	 * 
	 * @param ownerStyleData
	 *            the style data container owning this struct
	 */
	public StructAnchorMarker(ComputedStyleData ownerStyleData) {
		super(ownerStyleData, anchorMarkerProperties);
	}

	@Override
	public StyleStructType getType() {
		return StyleStructType.ANCHOR_MARKER;
	}

	@Override
	protected Iterator<CssProperty> iterateProperties() {
		return anchorMarkerProperties.iterator();
	}

	@Override
	public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct newStruct) {
		return null;
	}

	@Override
	protected void computeProperty(CssProperty property, SharedComputationData sharedData,
			ComputedCSSStyleDeclaration parentStyleSheet) {
		// Only the font size is computed here. Color, family, position and symbol reach the
		// default branch and are not changed by this method.
		switch(property) {
			case RO_ANCHOR_MARKER_FONT_SIZE:
				this.computeFontSize(sharedData, parentStyleSheet);
	
			default:
				break;
		}
	}

	private void computeFontSize(SharedComputationData sharedData,
			ComputedCSSStyleDeclaration parentStyleSheet) {
		// Hands the current font-size property, the parent style and the shared data to the base
		// class helper, which does the actual absolute-value resolution.
		this.computeAbsoluteValue(this
				.getProperty(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE),
				parentStyleSheet, sharedData);
	}
}
