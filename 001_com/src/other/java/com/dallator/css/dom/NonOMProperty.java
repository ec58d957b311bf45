/*
 * Holds one CSS declaration as a standalone node: a name stored in lower case, a CSSValueImpl
 * value and an important flag. Every constructor chains down to the three-argument one, so
 * lowercasing happens in one place. The node reports no parent, children or siblings, ignores
 * style-change events and gives -1 as its CSSOM type. Ordering compares only the important flag
 * between properties that share a name.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

public class NonOMProperty extends AbstractCSSNode implements Serializable, PropertyInterface {

    private static final long serialVersionUID = -1799197087485081860L;
    private final String name;
    private CSSValueImpl value;
    private boolean important;

    public NonOMProperty(String name, CSSValueImpl value, boolean important) {
        // Lowercasing here makes names differing only in case compare equal in compareTo; a null
        // name is kept as null.
        this.name = (name != null ? name.toLowerCase() : null);
        this.value = value;
        this.important = important;
    }

    public NonOMProperty(String name, CSSValueImpl value) {
        this(name, value, false);
    }

    public NonOMProperty(String name, String value, boolean important) {
        this(name, new CSSValueImpl(value), important);
    }

    public NonOMProperty(String name, String value, String important) {
        // The flag is true only when the text equals "important" in any case; a null string gives
        // false.
        this(name, value, important != null ? important.equalsIgnoreCase("important") : false);
    }

    public NonOMProperty(String name, String value) {
        this(name, new CSSValueImpl(value));
    }

    public NonOMProperty(PropertyInterface other) {
        this(other.getName(), other.getValue(), other.isImportant());
    }

    public NonOMProperty copy(String name, CSSValueImpl value) {
        // Only the flag comes from this instance; the name and value come from the arguments.
        return new NonOMProperty(name, new CSSValueImpl(value), isImportant());
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CSSValueImpl getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getNumericalStringValue() {
        return value.getNumericalStringValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNumericalStringValue(short stringType) {
        return value.isNumericalStringValue(stringType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isImportant() {
        return important;
    }

    @Override
    public void setValue(CSSValueImpl value) {
        this.value = value;
    }

    @Override
    public void setImportant(boolean important) {
        this.important = important;
    }

    @Override
    public int compareTo(Object o) {
        if (o == null) {
            throw new NullPointerException();
        } else {
            // Anything other than a NonOMProperty fails this cast with ClassCastException.
            final NonOMProperty that = (NonOMProperty) o;
            // Same-name properties are the only ones that can be ordered; different names are
            // rejected the same way as a wrong type.
            if (!this.name.equals(that.name)) {
                throw new ClassCastException();
            }
            // Important sorts after non-important, so a sort places an important declaration last.
            if (this.important == that.important) {
                return 0;
            } else if (this.important) {
                assert !that.isImportant();
                return 1;
            } else {
                assert !this.isImportant() && that.isImportant();
                return -1;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void appendCssText(StringBuffer buf) {
        // A property named "Color" with the flag set renders as "color: " plus the value's text,
        // then " !important".
        buf.append(name).append(": ");
        value.appendCssText(buf);
        if (important) {
            buf.append(" !important");
        }
    }

    @Override
    protected void fireEvent(StyleChangeEvent event) {
        // Do nothing deliberately
    }

    @Override
    public AbstractCSSNode getParent() {
        return null;
    }

    @Override
    public AbstractCSSNode getFirstChild() {
        return null;
    }

    @Override
    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

    @Override
    public AbstractCSSNode getNextSibling() {
        return null;
    }

    @Override
    public AbstractCSSNode getPreviousSibling() {
        return null;
    }

    @Override
    public int getCSSOMType() {
        return -1;
    }

}
