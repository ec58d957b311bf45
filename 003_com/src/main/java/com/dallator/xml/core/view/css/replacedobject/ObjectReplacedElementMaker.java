/*
 * Builds a SpecReplacedElement for a box whose replaced-element class name is not empty and has
 * settings in its view root's replaced-element toolkit; otherwise returns null.
 */
package com.dallator.xml.core.view.css.replacedobject;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementFactory;
import com.dallator.xml.replacedElements.ReplacedElement;

public class ObjectReplacedElementMaker implements ReplacedElementFactory
{
	@Override
	public ReplacedElement createReplacedElement(BlockBox boxView)
	{
		if (!StringUtils.isEmpty(boxView.getReplacedElementClass()))
		{
			final ReplacedElementSpec spec = boxView.getViewRoot().getReplacedElementToolkit().getClassSettings(boxView.getReplacedElementClass());
			if (spec != null)
			{
				return new SpecReplacedElement(spec);
			}
		}
		return null;
	}
}
