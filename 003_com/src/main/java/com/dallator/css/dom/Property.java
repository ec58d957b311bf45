/*
 * One CSS declaration: a name, the CssProperty looked up for it, a CSSValueImpl value and an
 * important flag, placed in the CSSOM tree under a CSSStyleDeclarationImpl. All constructors lead
 * to the four-argument one, which lower-cases non-custom names and makes itself the parent of the
 * value. setValue and setImportant fire a StyleChangeEvent after the field is changed. Sibling
 * navigation asks the parent for this property's index. compareTo orders by importance alone.
 */
package com.dallator.css.dom;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;

/**
 * A CSS property declaration. Source info can be taken over from another node via adoptSourceInfo.
 */
public class Property extends AbstractCSSNode implements Serializable, PropertyInterface, Comparable<Property> {

    private static final long serialVersionUID = -1799197087485081860L;

    /**
     * Passed as the event name when the important flag changes, in place of a CSS property name.
     */
    private static final String IMPORTANT_NAME = "_important";

    private final String name;
    private final CssProperty property;
    
    private CSSValueImpl value;
    private boolean important;
    
    /**
     * Set by the owning declaration through setParent; copies start with none.
     */
    private CSSStyleDeclarationImpl parent = null;

    public Property(final String pName, final CssProperty pProperty, final CSSValueImpl pValue, final boolean pImportant) {
    	// With a null name the property stays null even when pProperty is given.
    	if(pName != null) {
    		name = CssPropertyValidator.isCustomProperty(pName) ? pName : pName.toLowerCase();
	        property = pProperty;
    	} else {
    		name = null;
    		property = null;
    	}
        value = pValue;
        // pValue must not be null, since it is made a child of this property right away.
        value.setParent(this);
        important = pImportant;
    }
    public Property(final String pName, final CSSValueImpl pValue, final boolean pImportant) {
        // The CssProperty is looked up through the alias table by the name as given, before any
        // lower-casing.
        this(pName, (pName != null) ? PropertyAliases.propertyByName(pName) : null, pValue, pImportant);
    }

    public Property(final String pName, final CSSValueImpl pValue) {
        this(pName, pValue, false);
    }

	public Property(final String pName, final String pValue, final boolean pImportant) {
        this(pName, new CSSValueImpl(pValue), pImportant);
    }

    public Property(final String pName, final String pValue, final String pPriority) {
       this(pName, pValue, CssValueUtils.isImportant(pPriority));
    }

    public Property(final String pName, final String pValue) {
        this(pName, new CSSValueImpl(pValue));
    }
    
    public Property(final PropertyInterface pProperty) {
        // The copy gets a new CSSValueImpl built from the source value and starts not important,
        // whatever the source's flag.
        this(pProperty.getName(), pProperty.getProperty(), new CSSValueImpl(pProperty.getValue()), false);
        parent = null;
        // Source info is taken over only when the source is a CSSOM node.
        if (pProperty instanceof AbstractCSSNode) {
            adoptSourceInfo((AbstractCSSNode) pProperty);
        }
    }

    @Override
	public Object clone() {
    	// Goes through the copy constructor, so a clone has no parent and is not important.
    	return new Property(this);
    }
    
    /**
     * Retrieve the name of the property. It is lower-cased unless it is a custom property.
     */
    @Override
    public String getName() {
        return name;
    }

	/**
	 * @return the underlying CSS property. Can be {@code null}.
	 */
	@Override
	@HideFromJs
	public CssProperty getProperty() {
        return property;
    }

    /**
     * @return the CSSValue instance of this property.
     */
    @Override
    public CSSValueImpl getValue() {
        return value;
    }
    
	/**
	 * A shorthand for <code>getValue().getIdentValue()</code>.
	 */
	@Override
	@HideFromJs
	public CssKeyword getIdentValue() {
		return value.getIdentValue();
	}

	/**
	 * A shorthand for <code>getValue().isIdentValue(pIdentValue)</code>.
	 */
	@Override
	public boolean isIdentValue(CssKeyword pIdentValue) {
		return value.isIdentValue(pIdentValue);
	}

	@Override
	public short getNumericalStringValue() {
		return value.getNumericalStringValue();
	}

	@Override
	public boolean isNumericalStringValue(short pType) {
		return value.isNumericalStringValue(pType);
	}

	/**
	 * Like the copy constructor, the copy keeps the source info and has no parent, but it keeps
	 * the important flag.
	 */
	@Override
	public Property copy(String pName, CSSValueImpl pValue) {
		// pName goes through the same lower-casing as in the main constructor.
		Property result = new Property(pName, new CSSValueImpl(pValue), important);
		result.adoptSourceInfo(this);
		return result;
	}

	@Override
	public boolean isImportant() {
        return important;
    }

    @Override
	public void setValue(CssValueExt pValue) {
        // Only CSSValueImpl is accepted, because the value must take this property as its parent.
        if (!(pValue instanceof CSSValueImpl)) {
            throw new IllegalArgumentException("The value of a CSSOM property must be a CSSOM value.");
        }
        value = (CSSValueImpl) pValue;
        value.setParent(this);
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

	@Override
	public void setImportant(boolean pImportant) {
		boolean old = important;
		important = pImportant;
		// The event carries the old and new flag even when they are equal.
		fireEvent(new StyleChangeEvent(this, IMPORTANT_NAME, old, pImportant));
	}

    @Override
    public int compareTo(Property pProperty) {
        // Not important sorts before important, and any two with equal flags compare as 0 whatever
        // their names; a stable sort of [a!important, b, c!important] gives [b, a, c].
        if (important == pProperty.important) return 0;
        if (important) return 1;
        return -1;
    }

    @Override
    void appendCssText(StringBuilder pBuilder) {
        pBuilder.append(name).append(": ");
        value.appendCssText(pBuilder);
        if (important) pBuilder.append(" !important");
    }

    @Override
	public AbstractCSSNode getParent() {
		return parent;
	}
    void setParent(CSSStyleDeclarationImpl pParent) {
    	parent = pParent;
	}

    @Override
	public AbstractCSSNode getFirstChild() {
		// The value is the only child, so the first and last child are the same node.
		return getValue();
	}

    @Override
	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}

    @Override
	public AbstractCSSNode getNextSibling() {
		return findSibling(true);
	}
    @Override
	public AbstractCSSNode getPreviousSibling() {
		return findSibling(false);
	}
	/**
	 * With a CSSMarginOrDeclarationImpl parent, the step is taken in its child list; if that
	 * leaves the range, the parent's property index is tried. Example: the last of three
	 * properties stepping forward reaches index 3, which is out of range, so null is returned
	 * unless the fallback index finds a sibling.
	 */
	private AbstractCSSNode findSibling(boolean pForward) {
    	if(parent != null) {
			if(parent instanceof CSSMarginOrDeclarationImpl) {
				CSSMarginOrDeclarationImpl parentList = (CSSMarginOrDeclarationImpl) parent;
				int myIndex = parentList.indexOf(this);
		    	if(pForward) myIndex++; else myIndex--;
		    	if(myIndex >= 0 && myIndex < parentList.getLength()) return parentList.getChild(myIndex);
			}
			int findex = parent.indexOfProperty(this);
			if (pForward) findex++; else findex--;
			if (findex >= 0 && findex < parent.getLength()) return parent.getChild(findex);
		}
		return null;
	}

	@Override
	public int getCSSOMType() {
		return 6;
	}

	@Override
	@HideFromJs
	public boolean isSourceInfoEnabled() {
		// Source info is on when this property is whitelisted or when the base class enables it.
		return SourceInfo.isWhitelisted(this) || super.isSourceInfoEnabled();
	}
}
