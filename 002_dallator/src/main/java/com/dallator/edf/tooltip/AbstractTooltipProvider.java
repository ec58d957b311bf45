/*
 * Base for tooltip providers. provideTooltip takes the node, or the anonymous node, behind the box
 * under the pointer and asks the subclass for markup. Non-null markup is wrapped in a
 * ChangeDescription; a missing box, node or text gives null.
 */
package com.dallator.edf.tooltip;

import com.dallator.editor.XMLDocumentView;
import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.Node;

public abstract class AbstractTooltipProvider implements ChangeDescriber
{
	private final XMLDocumentView component;

	public AbstractTooltipProvider(XMLDocumentView component)
	{
		this.component = component;
	}

	public final XMLDocumentView getComponent()
	{
		return component;
	}

	public ChangeDescription provideTooltip(ChangeDescribeRequest request)
	{
		BoxView box = request.getBoxView();
		if (box != null)
		{
			Node xnode = box.getNodeOrAnonymousNode();
			if (xnode != null)
			{
				String text = createText(xnode);
				if (text != null)
				{
					return new ChangeDescription(text);
				}
			}

		}
		return null;
	}

	protected abstract String createText(Node xnode);
}
