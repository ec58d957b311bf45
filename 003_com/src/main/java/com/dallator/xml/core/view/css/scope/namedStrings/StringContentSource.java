/*
 * Gathers, for an inline box, the arguments of the string items in its CSS content value as the
 * holder's names. Non-inline boxes, boxes without content, and content with no string item give
 * null. A single primitive value yields a one-element array. A list yields an array parallel to
 * the list, with null at positions that are not string items.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;

public class StringContentSource extends ScopeNameHolder
{
	public StringContentSource(BlockBox box)
	{
		names = buildStrings(box);
	}
	private String[] buildStrings(BlockBox lb)
	{
		CSSValueImpl contentValue = null;
		if (lb.isInline())
		{
			contentValue = ((InlineBox)lb).getCSSContent();
		}
		String[] array = null;
		boolean containsStringValues = false;
		if (contentValue != null)
		{
			array = null;
			if (contentValue.getCssValueType() == CSSValueImpl.CSS_PRIMITIVE_VALUE)
			{
				if (isStringValue(contentValue))
				{
					array = new String[1];
					array[0] = getStringParameter(contentValue);
					containsStringValues = true;
				}
			}
			else if (contentValue.getCssValueType() == CSSValueImpl.CSS_VALUE_LIST)
			{
				int length = contentValue.getLength();
				// Position i of the array matches item i of the content list, so non-string items
				// leave gaps rather than shifting later names.
				array = new String[length];
				for (int i = 0; i < length; i++)
				{
					CSSValueImpl value = (CSSValueImpl)contentValue.item(i);
					if (isStringValue(value))
					{
						array[i] = getStringParameter(value);
						containsStringValues = true;
					}
					else
					{
						array[i] = null;
					}
				}
			}
			if (!containsStringValues)
			{
				array = null;
			}
		}
		return array;
	}
	
	private String getStringParameter(CSSValueImpl contentValue)
	{
		// The first parameter's string is the name; a string item without parameters gives null at
		// that position.
		LexicalUnit lu = contentValue.getParameter(0);
		if (lu != null)
		{
			return lu.getStringValue();
		}
		return null;
	}
	private boolean isStringValue(CSSValueImpl contentValue)
	{
		// Both the primitive type and the string value "string" (any case) must match for an item
		// to count.
		if (contentValue.getPrimitiveType() == 32767 &&
				("string".equalsIgnoreCase(contentValue.getStringValue())))
		{
			return true;
		}
		return false;
	}

}
