package com.dallator.xml.core.view.css.flow;

import org.w3c.dom.Element;

/**
 * A DOM node participating in a named flow.
 * <p>
 * A {@link FlowEntry} describes the relationship between a DOM Node and a Flow.
 * The mode is either {@link #isContent() content} or element.
 * 
 */
public class FlowEntry
{

	private Element element;

	private boolean content = false;

	public FlowEntry(Element element, String mode)
	{
		this.element = element;
		this.content = mode != null && mode.equals("content");
	}

	public Element getElement()
	{
		return element;
	}

	public boolean isContent()
	{
		return content;
	}

	/**
	 * Equal only for the same element instance and the same mode; hashCode is inherited, so equal
	 * entries can hash differently.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj != null
			&& obj instanceof FlowEntry
			&& ((FlowEntry) obj).getElement() == element
			&& ((FlowEntry) obj).isContent() == content;
	}

}
