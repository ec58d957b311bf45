package com.dallator.css.dom;

import com.dallator.css.ROCSSProperties;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.e.b_2;
import org.w3c.dom.e.k;

/**
 * Declaration block whose properties are kept by name in insertion order, so text output and index
 * lookups follow the order properties were added.
 */
public class CSSStyleDeclarationImpl extends CSS2PropertiesImpl implements ROCSSProperties, Serializable {

    private static final long serialVersionUID2 = -3964133426737956413L;

    /**
     * Rule this declaration block is a node of, may be null
     */
    private AbstractCSSRule parentRule;

    /**
     * Map of properties present in this style declaration
     */
    HashMap declarations;

    /**
     * When false, fireEvent drops every change event from this declaration.
     */
    public boolean permitEvents = true;

    /**
     * Creates a new empty CSSStyleDeclarationImpl object
     */
    public CSSStyleDeclarationImpl() {
        this((AbstractCSSRule) null);
    }

    /**
     * Creates a new CSSStyleDeclarationImpl instance.
     * 
     * @param parentRule
     *            Rule this declaration block is a part of, may be null.
     */
    public CSSStyleDeclarationImpl(final AbstractCSSRule parentRule) {
        declarations = createMap();
        this.parentRule = parentRule;
    }

    /**
     * Copy constructor.
     * 
     * @param rhs
     *            Declaration to copy, may be null
     */
    public CSSStyleDeclarationImpl(final CSSStyleDeclarationImpl rhs) {
        if (rhs != null) {
            // The map is cloned shallowly: the copy holds the same Property objects as rhs, and a
            // later addProperty on either side does not affect the other map.
            declarations = (HashMap) rhs.declarations.clone();
            parentRule = (AbstractCSSRule) rhs.getParentRule();
        } else {
            declarations = createMap();
            parentRule = null;
        }
    }

    HashMap createMap() {
        // A LinkedHashMap keeps insertion order, which getProperty, item and getCssText depend on;
        // re-putting an existing name keeps its original position.
        return new LinkedHashMap(4);
    }

    /**
     * Appends the CSS text of multiple properties to the passed in StringBuffer
     * 
     * @param buf
     *            StringBuffer where the CSS text is appended to
     */
    protected void appendCssText(final StringBuffer buf) {
        // Properties are joined with "; " and no separator follows the last one, e.g. "color: red;
        // margin: 0".
        Iterator iter = declarations.values().iterator();
        if (iter.hasNext()) {
            while (true) {
                Object prop = iter.next();
                if (prop != null)
                    ((AbstractCSSNode) prop).appendCssText(buf);
                if (iter.hasNext())
                    buf.append("; ");
                else
                    break;
            }
        }
    }

    /**
     * Creates CSS text of this object and returns it
     * 
     * @return Created CSS text
     */
    public String getCssText() {
        if (declarations.isEmpty())
            return "";
        StringBuffer sb = new StringBuffer();
        appendCssText(sb);
        return sb.toString();
    }

    protected CSSOMParser getCSSOMParser() {
        return parentRule != null ? parentRule.createParser() : new CSSOMParser();
    }

    /**
     * Parses the passed in CSS text and replaces all contained properties by these taken from this passed in text.
     * 
     * @param cssText
     *            CSS text to parse
     * @throws DOMException
     *             SYNTAX_ERR: Raised if the specified CSS string value has a syntax error and is unparsable.
     */
    public void setCssText(final String cssText) throws DOMException {
        // A read-only declaration ignores new text silently instead of raising an exception.
        if (isReadOnly()) {
            return;
        }
        try {
            InputSourceExt source = new InputSourceExt();
            source.setCharacterStream(cssText);
            CSSOMParser parser = getCSSOMParser();

            // replace all existing properties with those taken from
            // parsed string
            declarations.clear();
            parser.parseStyleDeclaration(this, source);

            fireEvent(new StyleChangeEvent(this, (short) 1, null));
        } catch (Exception e) {
            // Any failure, not only a syntax error, is reported as SYNTAX_ERR.
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
        }
    }

    /**
     * @param propertyName
     *            Name of the CSS property
     * @return CSS text of the property value, or an empty string, if not contained
     */
    public String getPropertyValue(final String propertyName) {
        k v = getPropertyCSSValue(propertyName);
        return v != null ? v.getCssText() : "";
    }

    public String getPropertyValueSimple(final String propertyName) {
        k v = getPropertyCSSValueSimple(propertyName);
        return v != null ? v.getCssText() : "";
    }

    /**
     * @param property
     *            Name of the CSS property
     * @return Value of the property, or null, if not contained
     */
    public k getPropertyCSSValue(final String property) {
        PropertyInterface p = getPropertyDeclaration(property);
        return p != null ? p.getValue() : null;
    }

    public k getPropertyCSSValueSimple(final String property) {
        PropertyInterface p = getPropertyDeclarationSimple(property);
        return p != null ? p.getValue() : null;
    }

    /**
     * Removes the property with the lower-cased passed in name.
     * 
     * @param propertyName
     *            CSS property to be removed
     * @return CSS text of the deleted property's value, or an empty string
     */
    public String removeProperty(final String propertyName) throws DOMException {
        // A null name throws from toLowerCase; lookups elsewhere are case-sensitive, so only
        // lower-case keys match here.
        return removePropertySimple(propertyName.toLowerCase());
    }

    public String removePropertySimple(final String propertyName) throws DOMException {
        if (isReadOnly()) {
            return "";
        }
        Property p = (Property) declarations.get(propertyName);

        if (p != null) {
            // Events are fired before removal and after the parent link is cleared, matching the
            // two-step removal in the rule list.
            fireEvent(new StyleChangeEvent(p, (short) 8, this));
            declarations.remove(propertyName);
            setPropertiesParent(p, null);
            fireEvent(new StyleChangeEvent(p, (short) 9, this));
            return p.getValue().getCssText();
        } else {
            return "";
        }
    }

    /**
     * Determines whether the property has a "!important" flag or not.
     * 
     * @param propertyName
     *            Name of the CSS property to be checked
     * @return "important", if present on property, "" otherwise.
     */
    public String getPropertyPriority(final String propertyName) {
        PropertyInterface p = getPropertyDeclaration(propertyName);
        return p != null && p.isImportant() ? "important" : "";
    }

    public void setProperty(final String propertyName, final String value, final String priority)
                    throws DOMException {
        // The value is trimmed, so " red " is stored as "red"; a null value throws.
        Property p = new Property(propertyName, value.trim(), priority);
        addProperty(p);
    }

    /**
     * @return Number of properties in the style declaration
     */
    public int getLength() {
        return declarations.size();
    }

    /**
     * Returns the name of the CSS property at the index position of all CSS properties in this style declaration,
     * or an empty string.
     * 
     * @param index
     *            Index position of the property in the style declaration.
     */
    public String item(final int index) {
        PropertyInterface p = getProperty(index);

        return p != null ? p.getName() : "";
    }

    /**
     * @return Parent style rule of this declaration. Not necessarily set at any time, returns null, if not present
     */
    public b_2 getParentRule() {
        return parentRule;
    }

    /**
     * @param idx
     *            Index of the property, starting with 0
     * @return Property found at this position
     */
    public PropertyInterface getProperty(final int idx) {
        // Walks the insertion-ordered values, costing time linear in idx; an index outside
        // 0..length-1 returns null.
        PropertyInterface result = null;
        Iterator propIter = getPropertyIterator();
        if (idx >= 0 && idx < getLength()) {
            for (int j = 0; j <= idx; j++)
                result = (PropertyInterface) propIter.next();
        }
        return result;
    }

    public AbstractCSSNode getChild(int index) {
        Property prop = (Property) getProperty(index);
        return (Property) prop;
    }

    /**
     * Returns the number of this property in this declaration.
     * 
     * @param property
     *            Property to get index for
     * @return Index of the property in the style declaration.
     */
    int indexOfProperty(final Property property) {
        int i = 0;
        for (Iterator iter = getPropertyIterator(); iter.hasNext();) {
            Property prop = (Property) iter.next();
            if (prop.equals(property))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Keeps the properties from the passed in set and removes all other properties from this declaration.
     * 
     * @param propSet
     *            Set of properties that are allowed to be kept in this style declaration
     */
    public void restrict(final Set propSet) {
        if (isReadOnly())
            return;
        if (propSet == null)
            return;

        // With exactly one entry that is a property, that property replaces all contents; otherwise
        // retainAll compares the set against property names.
        if (propSet.size() == 1 && propSet.iterator().next() instanceof PropertyInterface) {
            PropertyInterface pi = (PropertyInterface) propSet.iterator().next();
            declarations.clear();
            addProperty(pi);
        } else {
            declarations.keySet().retainAll(propSet);
        }

    }

    public PropertyInterface getPropertyDeclarationRaw(final String prop) {
        return (PropertyInterface) declarations.get(prop);
    }

    public PropertyInterface getPropertyDeclarationSimple(final String property) {
        return getPropertyDeclarationRaw(property);
    }

    /**
     * @param propertyName
     *            Name of the CSS property to get, looked up in lower case
     * @return Property with the passed in property name, or null
     */
    public PropertyInterface getPropertyDeclaration(final String propertyName) {
        return getPropertyDeclarationSimple(propertyName.toLowerCase());
    }

    /**
     * @return Iterator which returns Property objects
     */
    public Iterator getPropertyIterator() {
        return declarations.values().iterator();
    }

    public Iterator getPropertyEntryIterator() {
        return declarations.entrySet().iterator();
    }

    public void addProperty(final PropertyInterface prop) {
        if (prop == null) {
            return;
        }
        final String propertyName = prop.getName();
        // A property with an existing name replaces the old one in place.
        declarations.put(propertyName, prop);
        // Computed styles neither take ownership of added properties nor fire events, so the same
        // Property can be shared with its source declaration.
        if (!(this instanceof ComputedCSSStyleDeclaration) && !(this instanceof ComputedCSSMarginStyleImpl)) {
            ((Property) prop).setParentDeclaration(this);
            fireEvent(new StyleChangeEvent((Property) prop, (short) 4, this));
        }
    }

    protected void removeProperties(final String[] propertyNames) {
        for (int i = 0; i < propertyNames.length; i++) {
            removeProperty(propertyNames[i]);
        }
    }

    public boolean isReadOnly() {
        return false;
    }

    public short getStylePriority() {
        // Only a value of primitive type 1 counts, and its float is cut to a short, e.g. 2.7 gives
        // 2; any other case yields 0.
        PropertyInterface p = getPropertyDeclarationRaw("-ro-priority");
        if (p != null && p.getValue().getPrimitiveType() == 1)
            return (short) p.getValue().getFloatValue((short) 1);
        else
            return 0;
    }

    /**
     * Returns a copy of this CSSStyleDeclarationImpl object.
     */
    public Object clone() {
        return new CSSStyleDeclarationImpl(this);
    }


    public AbstractCSSNode getParent() {
        return (AbstractCSSNode) getParentRule();
    }

    void setParentRule(AbstractCSSRule rule) {
        parentRule = rule;
    }


    /**
     * Sets the parent declaration of the passed in property, unless this is a computed style.
     * 
     * @param p
     *            property to update
     * @param parent
     *            new parent declaration, may be null
     * @return true if the parent was set
     */
    public boolean setPropertiesParent(final Property p, final CSSStyleDeclarationImpl parent) {

        if (!(this instanceof ComputedCSSStyleDeclaration)) {
            p.setParentDeclaration(parent);
            return true;
        }

        return false;
    }

    public AbstractCSSNode getPreviousSibling() {
        return null;
    }

    public AbstractCSSNode getNextSibling() {
        return null;
    }

    public int getCSSOMType() {
        return 4;
    }

    protected void fireEvent(StyleChangeEvent event) {
        if (permitEvents) {
            super.fireEvent(event);
        }
    }

    /**
     * Adds all properties of another declaration. Declaration to be added may be null.
     * 
     * @param rhs
     *            to modify this with
     */
    public void addStyle(CSSStyleDeclarationImpl rhs) {
        if (isReadOnly() || rhs == null)
            return;
        Iterator it = rhs.declarations.values().iterator();
        while (it.hasNext()) {
            // Each property is copied before adding, so this declaration becomes the parent of the
            // copy and rhs keeps its own instances.
            addProperty(new Property((Property) it.next()));
        }
    }

    /**
     * Adds all properties of a another declaration, which this declaration does not yet have.
     * 
     * @param rhs
     *            to modify this with
     */
    public void addMissingProperties(CSSStyleDeclarationImpl rhs) {
        // rhs == this is rejected so the map is never modified while it is being iterated.
        if (isReadOnly() || rhs == null || rhs == this)
            return;

        int i = 0;
        Iterator it = rhs.getPropertyEntryIterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            if (!declarations.containsKey(name)) {
                // Values are put directly, with no copy, no parent change and no event, so the
                // same objects are shared with rhs.
                declarations.put(name, entry.getValue());
            }
            i++;
        }
    }

    /**
     * Checks, if the value of the given property matches the passed in numerical string value and is an identifier.
     * 
     * @param property
     *            Property to check for
     * @param value
     *            Numerical string value to compare with
     * @return Property value matches and is an identifier
     */
    public boolean hasPropertyIdentifierValue(String property, short value) {
        // Throws NullPointerException when the property is not present.
        CSSValueImpl cssValue = (CSSValueImpl) getPropertyCSSValueSimple(property);
        return cssValue.isNumericalStringValue(value) && cssValue.getPrimitiveType() == 21;
    }

}
