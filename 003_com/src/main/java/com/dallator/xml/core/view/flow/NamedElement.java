package com.dallator.xml.core.view.flow;

import java.util.Objects;

import org.w3c.dom.Element;

/**
 * An element together with a reserved name.
 */

public final class NamedElement
{
	private final Element element;
	private final String name;
	private final boolean content;
	
	/**
	 * Constructs the {@linkplain NamedElement pair} for holding <code>name</code> and
	 * <code>element</code>.
	 *
	 * @param element the element, which must not be <code>null</code>.
	 * @param name the name of the element reserved which must not to be <code>null</code>.
	 */
	public NamedElement(Element element, String name, boolean isContent)
	{
		// Null element or name throws NullPointerException here, so the getters never return null.
		this.element = Objects.requireNonNull(element);
		this.name = Objects.requireNonNull(name);
		this.content = isContent;
	}
	
	public Element getElement()
	{
		return element;
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * This is the plain negation of isContent.
	 */
	public boolean isNotContent()
	{
		return !content;
	}
	
	public boolean isContent()
	{
		return content;
	}

	
	/**
	 * Equality stays by identity because equals and hashCode are not overridden.
	 */
	@Override
	public String toString()
	{
		// Yields for example NamedElement[element=..., name=..., isContent=true].
		StringBuilder builder = new StringBuilder();

		builder.append(getClass().getSimpleName());
		builder.append("[element=");
		builder.append(getElement());
		builder.append(", name=");
		builder.append(getName());
		builder.append(", isContent=");
		builder.append(isContent());
		builder.append("]");
		
		return builder.toString();
	}
	
	

}
