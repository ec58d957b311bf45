package com.dallator.xml.core.view.css.boxgroup;

import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Box Set that collects layout elements with a specific property set to
 * a specific value, or set to any value when no value is given.
 */
public class PropertyValueBoxGroup extends BoxGroup
{
	private String propertyName = null;
	private String propertyValue = null;

	public PropertyValueBoxGroup(ViewRoot ctx, String propertyName, String propertyValue)
	{
		super(ctx);
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public PropertyValueBoxGroup(String propertyName, String propertyValue)
	{
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public String getPropertyValue()
	{
		return propertyValue;
	}

	@Override
	public boolean matches(BlockBox box)
	{
		// The property is read from the computed style, so inherited and default values count
		// toward a match.
		final CSSValue compStyle = box.getComputedStyle().getPropertyCSSValueSimple(propertyName);
		if (propertyValue == null)
		{
			// With no value given, any box where the property resolves to a value matches.
			return (compStyle != null);
		}
		else
		{
			return (compStyle != null) && (propertyValue.equals(compStyle.getCssText()));
		}
	}
}
