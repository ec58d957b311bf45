package com.dallator.css.dom;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;

/**
 * Object variant of a regular CSS {@link Property} that is not attached to
 * the CSS DOM. It has no parent.
 */
public class NonOMProperty extends AbstractCSSNode implements Serializable, PropertyInterface, Comparable {

	private static final long serialVersionUID = -1799197087485081860L;

	private final String			name;
	private final CssProperty	property;
	private CSSValueImpl				value;
	private boolean						important;

	/**
	 * Creates a new NonOMProperty with <code>name</code>, <code>value</code>
	 * and the given priority.
	 * 
	 * @param name
	 *            of the property
	 * @param value
	 *            of the property
	 * @param important
	 *            of the property
	 */
	public NonOMProperty(final String name, CSSValueImpl value, boolean important) {
		// The name is looked up as a known property; when none is found the name is kept as given,
		// lower-cased unless custom.
		this(name, CssPropertyToolkit.parse(name, false), value, important);
	}

	public NonOMProperty(CssProperty p, CSSValueImpl value) {
		this(p.toString(),p,value,false);
	}
	
	public NonOMProperty(CssProperty p, CSSValueImpl value, boolean important) {
		this(p.toString(),p,value,important);
	}
	
	public NonOMProperty(String name, final CssProperty p, CSSValueImpl value, boolean important) {
		this.property = p;
		// A known property's own name wins over the passed name, so case and spelling follow it.
		if (p != null) {
			// known property, take its name
			this.name = p.toString();
		} else if (name == null) {
			this.name = null;
		} else if (CssData.isCustomProperty(name)) {
			// character case is significant for custom properties
			this.name = name;
		} else {
			this.name = name.toLowerCase();
		}
		this.value = value;
		this.important = important;
	}

	public NonOMProperty(String name, CSSValueImpl value) {
		this(name, value, false);
	}

	public NonOMProperty(String name, String value, boolean important) {
		this(name, new CSSValueImpl(value), important);
	}

	public NonOMProperty(CssProperty name, String value, boolean important) {
		this(name, new CSSValueImpl(value), important);
	}
	public NonOMProperty(CssProperty name, String value) {
		this(name, new CSSValueImpl(value), false);
	}

	public NonOMProperty(String name, String value, String priority) {
		this(name, value, priority != null ? priority.equalsIgnoreCase("important") : false);
	}

	public NonOMProperty(CssProperty name, String value, String priority) {
		this(name, value, priority != null ? priority.equalsIgnoreCase("important") : false);
	}

	public NonOMProperty(String name, String value) {
		this(name, new CSSValueImpl(value));
	}

	public NonOMProperty(PropertyInterface pi) {
		// The property is resolved from the source, and source positions are copied when it is a
		// DOM node.
		this(pi.getName(),CssPropertyToolkit.parse(pi), pi.getValue(), pi.isImportant());
		if (pi instanceof AbstractCSSNode) {
			adoptSourceInfo((AbstractCSSNode) pi);
		}
	}

	/**
	 * Returns a copy of this property with the given name, a copy of the given
	 * value and the same important flag, but <b>without a parent</b>.
	 * 
	 * @param name
	 *            the name for the copied object
	 * @param value
	 *            the value to copy for the copied object
	 * @return the copied object
	 */
	@Override
	public NonOMProperty copy(String name, CSSValueImpl value) {
		// The value is copied so the new property does not share it with the caller.
		NonOMProperty result = new NonOMProperty(
				name,
				new CSSValueImpl(value),
				isImportant());
		result.adoptSourceInfo(this);
		return result;
	}

	public NonOMProperty copy(CssProperty name, CSSValueImpl value) {
		NonOMProperty result = new NonOMProperty(
				name,
				new CSSValueImpl(value),
				isImportant());
		result.adoptSourceInfo(this);
		return result;
	}

	@Override
	public String getName() {
		return name;
	}

	public CssProperty getProperty() {
		return property;
	}


	@Override
	public CSSValueImpl getValue() {
		return value;
	}

	@HideFromJs
	@Override
	public short getNumericalStringValue() {
		return value.getNumericalStringValue();
	}

	@Override
	public boolean isNumericalStringValue(short type) {
		return value.isNumericalStringValue(type);
	}

	@Override
	public CssKeyword getIdentValue() {
		return value.getIdentValue();
	}

	@Override
	public boolean isIdentValue(CssKeyword pIdentValue) {
		return value.isIdentValue(pIdentValue);
	}

	@Override
	public boolean isImportant() {
		return important;
	}

	@Override
	public void setValue(CssValueExt value) {
		this.value = (CSSValueImpl) value;
	}

	@Override
	public void setImportant(boolean important) {
		this.important = important;
	}

	/**
	 * Compares given <var>obj</var>, a {@link NonOMProperty} with the same
	 * {@link #getName() name}, with this instance by priority. IMPORTANT
	 * properties have a higher priority in a sorted set of
	 * {@link NonOMProperty properties}.
	 * 
	 * @param obj
	 *            as a NonOMProperty must hold.
	 * @return <code>0</code> if both have the same priority, <code>1</code>
	 *         if only this instance is important, <code>-1</code> otherwise.
	 * @throws ClassCastException
	 *             if given <var>obj</var> is not a NonOMProperty with the
	 *             same name as this instance.
	 */
	@Override
	public int compareTo(final Object obj) {
		// Only properties of the same name are comparable; a different name throws
		// ClassCastException.
		if (obj == null) {
			throw new NullPointerException();
		}
		final NonOMProperty other = (NonOMProperty) obj;
		if (!name.equals(other.name)) {
			throw new ClassCastException();
		} else if (important == other.important) {
			return 0;
		} else {
			return (important ? 1 : -1);
		}
	}

	@Override
	void appendCssText(StringBuilder buffer) {
		buffer.append(name).append(": "); //$NON-NLS-1$
		value.appendCssText(buffer);
		if (important)
			buffer.append(" !important"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.dallator.css.dom.AbstractCSSNode#getParent()
	 */
	@Override
	public AbstractCSSNode getParent() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.css.dom.AbstractCSSNode#getFirstChild()
	 */
	@Override
	public AbstractCSSNode getFirstChild() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.css.dom.AbstractCSSNode#getLastChild()
	 */
	@Override
	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.css.dom.AbstractCSSNode#getNextSibling()
	 */
	@Override
	public AbstractCSSNode getNextSibling() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.css.dom.AbstractCSSNode#getPreviousSibling()
	 */
	@Override
	public AbstractCSSNode getPreviousSibling() {
		return null;
	}
	/* (non-Javadoc)
	 * @see com.dallator.css.dom.AbstractCSSNode#getCSSOMType()
	 */
	@Override
	public int getCSSOMType() {
		// Not a CSS DOM node type, because this property is detached.
		return -1;
	}

	/**
	 * This property has no parent, so cannot fire events
	 */
	@Override
	protected void fireEvent(StyleChangeEvent event) {
		/* this object has no parent, so can't do anything here */
	}

}
