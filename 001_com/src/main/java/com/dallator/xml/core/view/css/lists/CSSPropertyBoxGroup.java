package com.dallator.xml.core.view.css.lists;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.e.k;

/**
 * Collects boxes that have a given computed CSS property, optionally with an exact CSS text value.
 */
public class CSSPropertyBoxGroup extends AbstractCollectionBoxGroup {
	
	private String propertyName = null;
	private String propertyValue = null;
	
	/**
	 *  
	 * @param viewRoot to which this PropertyBoxGroup is added
	 * @param propertyName
	 * @param propertyValue if null value is not checked, only if property exists
	 */
	public CSSPropertyBoxGroup(ViewRoot viewRoot, String propertyName, String propertyValue) {
		super(viewRoot);
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}
	
	/**
	 * 
	 * @param propertyName
	 * @param propertyValue if null value is not checked, only if property exists
	 */
	public CSSPropertyBoxGroup(String propertyName, String propertyValue) {
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}
	
	public String getPropertyName() {
		return propertyName;
	}
	
	public String getPropertyValue() {
		return propertyValue;
	}
	
	public boolean isMember(BoxViewNode box) {
		k cssValue = ((BoxView)box).getComputedStyle().getPropertyCSSValueSimple(propertyName);
		
		if (propertyValue == null) {
			return cssValue != null;
		} else {
			// The value is compared as exact, case-sensitive CSS text.
			return cssValue != null && propertyValue.equals(cssValue.getCssText());
		}
	}
	
}
