/*
 * Holds the eight background properties and rewrites two of them in place while computing. For
 * background-position, each comma-separated layer has its relative lengths resolved to absolute
 * ones, and the property is rewritten only when something changed. For background-repeat,
 * single-keyword layers are expanded to two items, and the layers are stored back as one comma
 * list.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CSSValueImpl.CSSValueSubList;
import com.dallator.css.dom.CSSValueImpl.DelimiterType;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.stylestruct.ComputedStyleData.SharedComputationData;
import com.dallator.css.dom.stylestruct.StyleStructToolkit.StyleStructType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * The <em>struct</em> of the Background property class containing all 
 * background properties.
 *
 */
public class StructBackground extends AbstractStyleStruct {

	/**
	 * Iteration and the base class both use this order.
	 */
	private static final List<CssProperty> backgroundProperties = Arrays
			.asList(CssProperty.BACKGROUND_IMAGE,
					CssProperty.BACKGROUND_POSITION,
					CssProperty.BACKGROUND_REPEAT,
					CssProperty.BACKGROUND_ATTACHMENT,
					CssProperty.BACKGROUND_CLIP, 
					CssProperty.BACKGROUND_COLOR,
					CssProperty.BACKGROUND_ORIGIN,
					CssProperty.BACKGROUND_SIZE);

    
	public StructBackground(ComputedStyleData ownerStyle) {
		super(ownerStyle, backgroundProperties);
	}

	@Override
	public StyleStructType getType() {
		return StyleStructType.BACKGROUND;
	}

	@Override
	public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct compareAgainst) {
		return null;
	}

	@Override
	protected Iterator<CssProperty> iterateProperties() {
		return backgroundProperties.iterator();
	}

	@Override
	protected void computeProperty(
			CssProperty property,
			SharedComputationData sharedData,
			ComputedCSSStyleDeclaration parentStyleSheet) {
		switch(property){
			case BACKGROUND_IMAGE:
				computeImage(sharedData, parentStyleSheet);
			break;
			case BACKGROUND_POSITION:
				computePosition(sharedData, parentStyleSheet);
				break;
			case BACKGROUND_REPEAT:
				computeRepeat(sharedData, parentStyleSheet);
				break;
			default:
		}
	}

	private void computeImage(SharedComputationData sharedData,
			ComputedCSSStyleDeclaration parentStyleSheet) {
	}

	private void computePosition(SharedComputationData sharedData, ComputedCSSStyleDeclaration parentStyleSheet) {
		CSSValueImpl value = getProperty(CssProperty.BACKGROUND_POSITION)
				.getValue();
		boolean changed = false;
		// background layers can be specified
		// with several value pairs
		int valueCount = Math.max(value.getSubListCount(DelimiterType.COMMA), 1);
		// A count below one is raised to one, so a value without commas still counts as one layer.
		// For example, "0 0, 1em 2em" gives two layers.
		CSSValueImpl[] values = new CSSValueImpl[valueCount];
		for(int index = 0; index < valueCount; index++) {
			CSSValueImpl valueAt;
			// With several layers, each one is copied into a new value built from its items. A
			// single layer is used as is.
			if(valueCount > 1) {
				CSSValueSubList valueSubList = value.getSubList(index, DelimiterType.COMMA);
				valueAt = new CSSValueImpl(valueSubList.toArray(), false);
			} else {
				valueAt = value;
			}
			boolean changedValue = false;
			int valueLength = valueAt.getItemCount();
			CSSValueImpl[] itemValues = new CSSValueImpl[valueLength];
			for(int valueIndex = 0; valueIndex < valueLength; valueIndex++) {
				CSSValueImpl itemValue = valueAt.getItemAt(valueIndex);
				// For "1em 20px", the first item is relative and is replaced by its absolute
				// length, while the second item is kept. The layer is then rebuilt from
				// itemValues.
				if(itemValue.isRelativeLength()) {
					// resolve relative lengths
					itemValue = itemValue
							.getAbsoluteLengthValue(createRelativeResolver(sharedData
									));
					changedValue = true;
				}
				itemValues[valueIndex] = itemValue;
			}
			if(changedValue) {
				valueAt = new CSSValueImpl(itemValues, false);
				changed = true;
			}
			values[index] = valueAt;
		}
		// The value is written back only when at least one relative length was resolved.
		if(changed) {
			if(valueCount == 1) {
				setProperty(CssProperty.BACKGROUND_POSITION, values[0]);
			} else {
				CSSValueImpl computedValue = new CSSValueImpl(values, true);
				setProperty(CssProperty.BACKGROUND_POSITION, computedValue);
			}
		}
	}
	
	private void computeRepeat(SharedComputationData sharedData, ComputedCSSStyleDeclaration parentStyleSheet) {
		CSSValueImpl value = getProperty(CssProperty.BACKGROUND_REPEAT)
				.getValue();
		boolean changed = false;
		List<CSSValueImpl> repeatValues = new ArrayList<CSSValueImpl>();
		// background layers can be specified
		// with several value pairs
		int valueCount = Math.max(value.getSubListCount(DelimiterType.COMMA), 1);
		for(int index = 0; index < valueCount; index++) {
			CSSValueSubList valueSubList = value.getSubList(index, DelimiterType.COMMA);
			if(valueSubList == null) {
				// no ',' list: the value itself is the only layer
				repeatValues.add(repeatShorthand(value));
				changed = true;
			} else if(valueSubList.length() > 1) {
				// A layer that already has two or more items is copied unchanged and does not set
				// changed.
				repeatValues.add(new CSSValueImpl(valueSubList.toArray(), false));
			} else {
				repeatValues.add(repeatShorthand(valueSubList.get(0)));
				changed = true;
			}
			
		}
		// If every layer already had several items, the property stays as it was. Otherwise all
		// layers, copied ones included, are written back together.
		if(changed) {
			CSSValueImpl newValue = new CSSValueImpl(repeatValues
				.toArray(new CSSValueImpl[repeatValues.size()]), true);
			setProperty(CssProperty.BACKGROUND_REPEAT, newValue);
		}
	}
	
	/**
	 * Codes 181 and 182 each map to a fixed two-keyword value. Any other single keyword K is
	 * doubled into the two-item value "K K".
	 */
	private CSSValueImpl repeatShorthand(CSSValueImpl value) {
		CSSValueImpl current;
		switch(value.getNumericalStringValue()){
			case 181:
				current = new CSSValueImpl("repeat no-repeat");
				break;
			case 182:
				current = new CSSValueImpl("no-repeat repeat");
				break;
			default:
				current = new CSSValueImpl(new CSSValueImpl[]{
						new CSSValueImpl(value), new CSSValueImpl(value)}, false);
		}
		return current;
	}


}
