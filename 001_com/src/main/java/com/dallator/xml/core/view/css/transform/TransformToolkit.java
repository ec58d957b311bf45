/*
 * Decides whether a box may carry a transform. Paged generated content, block-level and atomic
 * inline-level boxes, a fixed set of display values, and SVG-namespace elements with a transform,
 * patternTransform or gradientTransform attribute qualify. A null box, or anything else, does not.
 */
package com.dallator.xml.core.view.css.transform;

import com.dallator.util.StringToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class TransformToolkit
{

	private final ViewRoot viewRoot;

	public TransformToolkit(ViewRoot viewRoot)
	{
		this.viewRoot = viewRoot;
	}

	public final boolean isTransformableElement(BoxView element)
	{
		if (element != null)
		{
			if (element.isPagedGeneratedContent())
			{
				return true;
			}

			if (element.isBlockLevel() || element.isAtomicInlineLevel())
			{
				return true;
			}

			switch (element.getDisplayValue())
			{
				case 213:
				case 214:
				case 215:
				case 216:
				case 219:
				case 220:
					return true;
			}

			final Node node = element.getNode();
			// The namespace test runs only on nodes that have attributes; an SVG element with none
			// of the three attributes returns false here.
			if (node != null && node.hasAttributes() && StringToolkit.stringEquals(node.getNamespaceURI(), "http://www.w3.org/2000/svg", false))
			{
				final NamedNodeMap attributes = node.getAttributes();
				return attributes.getNamedItem("transform") != null //
						|| attributes.getNamedItem("patternTransform") != null //
						|| attributes.getNamedItem("gradientTransform") != null //
						;
			}
		}
		return false;
	}
}
