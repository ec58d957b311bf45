/*
 * Groups boxes other than the view root by their anchor property value. matches and computeKeys
 * both take their single key from getAnchor; the inherited MappedBoxGroup map files each box under
 * it, and getKeys returns the anchor values in use.
 */
package com.dallator.xml.core.view.css.boxgroup;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.Set;

public class AnchorBoxGroup extends MappedBoxGroup
{
	public static final String GROUP_KEY = AnchorBoxGroup.class.getName();

	public AnchorBoxGroup(BoxGroupManager manager)
	{
		super(manager);
	}

	@Override
	protected Object getKey()
	{
		return GROUP_KEY;
	}

	@Override
	public boolean matches(BlockBox box)
	{
		if (!box.isViewRoot())
		{
			Object[] keys = computeKeys(box);
			return keys != null && keys.length > 0;
		}		
		return false;
	}

	@Override
	public Object[] computeKeys(BlockBox box)
	{
		final Object key = getAnchor(box);
		if (key != null)
		{
			return new Object[] {key};	
		}
		else
		{
			return null;
		}
	}

	public Object getAnchor(BlockBox box)
	{
		// String values give their string and other non-number values give their CSS text;
		// anything else gives null, so the box has no key and does not match.
		CSSValueImpl compStyle = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_ANCHOR);
		if (CssValueUtil.isNotNumber(compStyle))
		{
			if (compStyle.isString())
			{
				return compStyle.getStringValue();
			}
			else
			{
				return compStyle.getCssText();
			}
		}
		return null;	
	}

	public Set<String> getKeys()
	{
		return (Set<String>)boxesByKey.keySet();
	}	
}
