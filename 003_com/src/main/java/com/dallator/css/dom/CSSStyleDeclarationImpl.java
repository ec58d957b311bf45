/*
 * Holds the declarations of one CSS block in an insertion-ordered map keyed by property name, and
 * lets them be read, set, removed, parsed from text and merged from other blocks. When shorthand
 * resolution is on, addProperty expands a shorthand through the shorthand registry and stores each
 * longhand and then the shorthand itself. It records the pair in two side maps:
 * specifiedShorthands maps a shorthand to whether a longhand came out empty, and resolvedLonghands
 * maps a longhand to its source shorthand. Counting, indexing and most iteration modes use those
 * maps to hide shorthand entries, so any change to the property map has to keep them in step.
 * Changes fire style change events unless permitEvents is false.
 */
package com.dallator.css.dom;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.serializer.StyleSerializer;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.proto.ProtoCSSStyleDeclaration;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.DOMException;

public class CSSStyleDeclarationImpl extends CSS2PropertiesImpl implements ProtoCSSStyleDeclaration, Serializable {

    private static final long serialVersionUID2 = -3964133426737956413L;

    /**
     * Starting value for shorthandResolutionEnabled in each new block; the copy constructor then
     * takes the source's setting instead.
     */
    private static final boolean RESOLVE_SHORTHANDS_BY_DEFAULT = true;

    /**
     * When false, addProperty and addMissingProperties store a shorthand as a single entry without
     * expansion, and recordSpecifiedShorthand records nothing.
     */
    private boolean shorthandResolutionEnabled = RESOLVE_SHORTHANDS_BY_DEFAULT;

    private AbstractCSSRule parentRule;

    /**
     * Keyed by the name each property reports, as given. getPropertyDeclaration lowercases the
     * name first, except for custom properties, while the Simple and Raw lookups use it unchanged.
     * Shorthand entries sit in this map next to their longhands.
     */
    @HideFromJs
    public HashMap<String, PropertyInterface> _properties;

    // the value is true when the shorthand had an empty longhand value
    @HideFromJs
    public EnumMap<CssProperty, Boolean> specifiedShorthands = null;

    // maps each longhand to the shorthand it was resolved from
    @HideFromJs
    public EnumMap<CssProperty, CssProperty> resolvedLonghands = null;

    /**
     * When false, no style change event leaves this block: the explicit checks skip building
     * events, and the fireEvent override drops any that are still raised.
     */
    public boolean permitEvents = true;

    /**
     * Created on first use by getSerializer and then reused for the life of the block.
     */
    private StyleSerializer serializer;

    /**
     * Result of resolveShorthand. longhands is null exactly when unresolvable is set.
     * hasEmptyValue says that one longhand has an empty value, which later decides whether the
     * shorthand entry counts as resolved.
     */
    private static class ShorthandResolution {

        Property[] longhands = null;

        boolean hasEmptyValue = false;

        boolean unresolvable = false;

    }

    /**
     * Selects which entries PropertyIterator yields. A shorthand recorded with false in
     * specifiedShorthands counts as resolved, and one recorded with true (an empty longhand)
     * counts as unresolved. Resolved longhands are the keys of resolvedLonghands. LONGHANDS_ONLY
     * drops both kinds of shorthand and leaves longhands and plain properties, while ALL yields
     * every entry in map order.
     */
    public enum PropertyIterationType {
        ALL(false, false, false),
        LONGHANDS_ONLY(false, true, true),
        /**
         * Keeps resolved shorthands and all longhands, and hides only shorthands that had an empty
         * longhand.
         */
        EXCLUDE_UNRESOLVED_SHORTHANDS(false, true, false),
        /**
         * The default view of getPropertyIterator(): hides resolved shorthands and keeps
         * shorthands that had an empty longhand.
         */
        EXCLUDE_RESOLVED_SHORTHANDS(false, false, true),
        /**
         * Hides longhands produced by expansion, and keeps every shorthand entry and plain
         * property.
         */
        EXCLUDE_RESOLVED_LONGHANDS(true, false, false);

        private final boolean excludeResolvedLonghands;

        private final boolean excludeUnresolvedShorthands;

        private final boolean excludeResolvedShorthands;

        PropertyIterationType(boolean excludeResolvedLonghands, boolean excludeUnresolvedShorthands, boolean excludeResolvedShorthands) {
            this.excludeResolvedLonghands = excludeResolvedLonghands;
            this.excludeUnresolvedShorthands = excludeUnresolvedShorthands;
            this.excludeResolvedShorthands = excludeResolvedShorthands;
        }

    }

    /**
     * Walks the map values in insertion order and skips filtered entries. hasNext relies on a
     * precomputed count rather than on the underlying iterator, so the count must equal the number
     * of entries isFiltered lets through; otherwise next can run past the end of the map or stop
     * early. The map must not change during iteration.
     */
    private class PropertyIterator implements Iterator<PropertyInterface> {

        private Iterator<PropertyInterface> _propertyIterator = _properties.values().iterator();

        private int _remaining;

        private final PropertyIterationType iterationType;

        public PropertyIterator(PropertyIterationType iterationType) {
            this.iterationType = iterationType;
            // Starts from the whole map and subtracts exactly what isFiltered will skip. Take a
            // block with one shorthand resolved into four longhands plus one other property: it
            // has 6 entries, EXCLUDE_RESOLVED_SHORTHANDS counts 5 of them, and
            // EXCLUDE_RESOLVED_LONGHANDS counts 2.
            _remaining = _properties.size();
            if (specifiedShorthands != null) {
                if (iterationType.excludeUnresolvedShorthands || iterationType.excludeResolvedShorthands) {
                    for (boolean hasEmptyLonghand : specifiedShorthands.values()) {
                        if (hasEmptyLonghand) {
                            if (iterationType.excludeUnresolvedShorthands) {
                                _remaining--;
                            }
                        } else {
                            if (iterationType.excludeResolvedShorthands) {
                                _remaining--;
                            }
                        }
                    }
                }
                // The longhand deduction sits inside the specifiedShorthands check to match
                // isFiltered, which also looks at resolvedLonghands only when specifiedShorthands
                // exists.
                if (iterationType.excludeResolvedLonghands && resolvedLonghands != null) {
                    _remaining -= resolvedLonghands.size();
                }
            }
        }

        @Override
        public boolean hasNext() {
            return _remaining > 0;
        }

        /**
         * Decrements the count first, then advances past filtered entries. With ALL nothing is
         * filtered, so each call returns the next map value.
         */
        @Override
        public PropertyInterface next() {
            _remaining--;
            PropertyInterface property = _propertyIterator.next();
            if (iterationType!=PropertyIterationType.ALL) {
                while (isFiltered(property.getProperty())) {
                    property = _propertyIterator.next();
                }
            }
            return property;
        }

        /**
         * Entries whose CssProperty is null are never filtered, so they are counted and returned
         * in every mode.
         */
        private boolean isFiltered(CssProperty property) {
            if (property==null) {
                return false;
            }
            if (specifiedShorthands!=null) {
                Boolean shorthandState = specifiedShorthands.get(property);
                // An entry absent from specifiedShorthands is not a recorded shorthand, so only
                // the longhand check below can hide it.
                if (shorthandState!=null) {
                    if (iterationType.excludeResolvedShorthands && !shorthandState) {
                        return true;
                    }
                    if (iterationType.excludeUnresolvedShorthands && shorthandState) {
                        return true;
                    }
                }
                if (iterationType.excludeResolvedLonghands && resolvedLonghands!=null && resolvedLonghands.containsKey(property)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * A standalone block with no parent rule, so setCssText parses with a fresh CssParser.
     */
    public CSSStyleDeclarationImpl() {
        this((AbstractCSSRule)null);
    }

    /**
     * The parent rule supplies the parser for setCssText and is what getParentRule and getParent
     * report.
     */
    public CSSStyleDeclarationImpl(AbstractCSSRule parentRule) {
        _properties = createPropertyMap();
        this.parentRule = parentRule;
    }

    /**
     * Copies every entry, shorthands included, through putProperty. This bypasses shorthand expansion and
     * events, and shares the same Property instances. resolvedLonghands is not copied. A null
     * source gives an empty block with no parent rule.
     */
    public CSSStyleDeclarationImpl(CSSStyleDeclarationImpl properties) {
        if (properties != null) {
            _properties = properties._properties != null ? createPropertyMap() : null;
            // ALL is used so that shorthand entries and longhands are both copied in the source's
            // order. putProperty stores them as they are, with no re-expansion.
            Iterator<PropertyInterface> propertyIterator = properties.getPropertyIterator(PropertyIterationType.ALL);
            while (propertyIterator.hasNext()) {
                PropertyInterface property = propertyIterator.next();
                putProperty(property.getName(), property);
            }
            // The shorthand flags are copied so that counts and filters on the copy match its
            // entries. Because resolvedLonghands is not copied, removing a copied shorthand does
            // not take its copied longhands with it.
            if (properties.specifiedShorthands != null) {
                this.specifiedShorthands = new EnumMap<>(properties.specifiedShorthands);
            }
            setShorthandResolutionEnabled(properties.shorthandResolutionEnabled);
            parentRule = (AbstractCSSRule)properties.getParentRule();
        } else {
            _properties = createPropertyMap();
            parentRule = null;
        }
    }

    /**
     * Insertion order decides item indexes and iteration order; 4 is only the initial capacity.
     */
    HashMap<String, PropertyInterface> createPropertyMap() {
        return new LinkedHashMap<String, PropertyInterface>(4);
    }

    @HideFromJs
    public void setShorthandResolutionEnabled(boolean isEnabled) {
        shorthandResolutionEnabled = isEnabled;
    }

    private StyleSerializer getSerializer() {
        if (serializer == null) {
            serializer = new StyleSerializer();
        }
        return serializer;
    }

    @Override
    protected void appendCssText(StringBuilder builder) {
        builder.append(getSerializer().serializeDeclarationBlock(this));
    }

    @Override
    public String getCssText() {
        // The count excludes shorthand entries, and a zero count yields "" without calling the
        // serializer.
        if (getPropertyCount() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        appendCssText(builder);
        return builder.toString();
    }

    protected CssParser getDeclarationParser() {
        // The parser comes from the parent rule when there is one, otherwise a default CssParser
        // is used.
        return parentRule != null ? parentRule.createParser() : new CssParser();
    }

    @Override
    public void setCssText(String cssText) throws DOMException {
        // A read-only block ignores the call silently rather than throwing.
        if (isReadOnly()) {
            return;
        }
        try {
            // Null or empty text just clears the block, and no change event is fired in that case.
            if (cssText == null || cssText.isEmpty()) {
                clearAll();
            } else {
                // parse input
                PositionedInputSource stream = new PositionedInputSource();
                stream.setText(cssText);
                // The parser is obtained before clearAll. The old declarations are then dropped so
                // the parser fills an empty block through this object's own add methods.
                CssParser parser = getDeclarationParser();
                clearAll();
                parser.parseStyleDeclaration(this, stream);

                if (permitEvents) {
                    fireEvent(new StyleChangeEvent(this, (short) 1, null));
                }
            }
        } catch (Exception ex) {
            // Any exception during parsing, whatever its type, is reported as a SYNTAX_ERR
            // DOMException carrying the original message. By then the block has already been
            // cleared.
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, ex.getMessage());
        }
    }

    @Override
    public String getPropertyValue(String name) {
        return resolvePropertyValue(name, false);
    }

    @Override
    public String getPropertyValueSimple(String name) {
        return resolvePropertyValue(name, true);
    }

    /**
     * For a shorthand whose record is missing or false, the value is rebuilt from this block by
     * ShorthandRegistry, and "" is returned when that gives null. A shorthand recorded with true
     * (an empty longhand) falls through and serializes its own stored entry. The simple flag
     * selects the lookup that skips lowercasing the name.
     */
    private String resolvePropertyValue(String name, boolean simple) {
        CssProperty p = PropertyAliases.findProperty(name, simple);
        if (p != null && CssPropertyValidator.isShorthand(p)) {
            if (specifiedShorthands == null || specifiedShorthands.get(p) != Boolean.TRUE) {
                String resolvedShorthandValue = ShorthandRegistry.shorthandValue(p, this);
                if (resolvedShorthandValue != null) {
                    return resolvedShorthandValue;
                }
                return "";
            }
        }
        CSSValue value = simple ? getPropertyCSSValueSimple(name) : getPropertyCSSValue(name);
        // A missing property gives "", not null. p is null for names PropertyAliases does not
        // know, and it is passed to the serializer unchanged.
        return value == null ? "" : getSerializer().serializeValue((CssValueExt)value, null, p).toString();
    }

    @Override
    public CSSValue getPropertyCSSValue(String name) {
        PropertyInterface p = getPropertyDeclaration(name);
        return p != null ? p.getValue() : null;
    }

    @HideFromJs
    public CSSValue getPropertyCSSValue(CssProperty identifier) {
        return getPropertyCSSValueSimple(identifier);
    }

    public CSSValue getPropertyCSSValueSimple (String name) {
        PropertyInterface p = getPropertyDeclarationSimple(name);
        return p != null ? p.getValue() : null;
    }

    @HideFromJs
    public CSSValueImpl getPropertyCSSValueSimple(CssProperty identifier) {
        PropertyInterface p = getPropertyDeclarationSimple(identifier);
        return p != null ? p.getValue() : null;
    }

    @Override
    public String removeProperty(String name) throws DOMException {
        // The name is lowercased (except for custom properties) before the exact-name removal.
        return removePropertySimple(normalizePropertyName(name));
    }

    @HideFromJs
    public String removePropertySimple(String name) throws DOMException {
        // A read-only block returns "" without touching the map.
        if (isReadOnly()) {
            return "";
        }
        PropertyInterface p = lookupProperty(name);
        if (p != null) {
            // The first event fires while the property is still stored. The second fires after it
            // has been removed and its parent link cleared.
            if (permitEvents) {
                fireEvent(new StyleChangeEvent((AbstractCSSNode) p, (short) 8, this));
            }
            // Also drops the shorthand and longhand records; removing a recorded shorthand removes
            // the longhands that came from it.
            removePropertyInternal(name);
            if (p instanceof Property) {
                setPropertiesParent((Property) p, null);
            }
            if (permitEvents) {
                fireEvent(new StyleChangeEvent((AbstractCSSNode) p, (short) 9, this));
            }
            // Returns the removed value's text, or "" when nothing was stored under that exact
            // name.
            return p.getValue().getCssText();
        }
        return "";
    }

    @Override
    public String getPropertyPriority(String name) {
        PropertyInterface p = getPropertyDeclaration(name);
        return CssValueUtils.importantKeyword(p != null && p.isImportant());
    }

    @Override
    public void setProperty(String name, String value, String priority) throws DOMException {
        // The value is trimmed and wrapped in a new Property before going through addProperty, so
        // shorthands set here are expanded too.
        addProperty(new Property(name, value.trim(), priority));
    }

    @Override
    public int getLength() {
        return getPropertyCount();
    }

    @Override
    public String item(int index) {
        PropertyInterface homeLessProperty = getProperty(index);
        return homeLessProperty != null ? homeLessProperty.getName() : "";
    }

    @Override
    public CSSRule getParentRule () {
        return parentRule;
    }

    /**
     * Indexes over LONGHANDS_ONLY, the same entries getPropertyCount counts, so item and getLength
     * agree. Say a shorthand was added and expanded into four longhands: the map holds the four
     * longhands and then the shorthand, index 0 is the first longhand, and index 4 is out of
     * range. Any out-of-range index, negative included, gives null.
     */
    public PropertyInterface getProperty(int index) {
        PropertyInterface retval = null;
        Iterator<PropertyInterface> iterator = getPropertyIterator(true);
        if ((index >= 0) && (index < getPropertyCount())) {
            while (iterator.hasNext()) {
                if (index == 0) {
                    retval = iterator.next();
                    break;
                } else {
                    index--;
                    iterator.next();
                }
            }
        }
        return retval;
    }

    @Override
    public AbstractCSSNode getFirstChild() {
        return getChild(0);
    }

    @Override
    public AbstractCSSNode getChild(int index) {
        return (AbstractCSSNode) getProperty(index);
    }

    /**
     * Uses the same order and filter as getProperty, so getChild(indexOfProperty(p)) returns p.
     * Gives -1 when p is absent or is a shorthand entry; matching uses equals.
     */
    int indexOfProperty(Property property) {
        Iterator<PropertyInterface> propertyIterator = getPropertyIterator(true);
        int i=0;
        while (propertyIterator.hasNext()) {
            if (propertyIterator.next().equals(property)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Exact-name lookup with no lowercasing. The CssProperty overload uses its toString as the
     * key.
     */
    public PropertyInterface getPropertyDeclarationRaw(String name) {
        return lookupProperty(name);
    }

    @HideFromJs
    public PropertyInterface getPropertyDeclarationRaw(CssProperty name) {
        return getPropertyDeclarationRaw(name.toString());
    }

    public PropertyInterface getPropertyDeclarationSimple(String name) {
        return getPropertyDeclarationRaw(name);
    }

    @HideFromJs
    public PropertyInterface getPropertyDeclarationSimple(CssProperty name) {
        return getPropertyDeclarationRaw(name);
    }

    public PropertyInterface getPropertyDeclaration(String name) {
        return getPropertyDeclarationSimple(normalizePropertyName(name));
    }

    /**
     * A null property is ignored. With resolution on, a shorthand the registry cannot expand is
     * dropped entirely. For an expanded one, each longhand is stored and recorded against the
     * shorthand, and then the shorthand entry itself is stored last. An existing !important
     * longhand survives a normal shorthand: with an important margin-top stored, adding a normal
     * margin leaves margin-top as it was, but margin is still recorded.
     */
    @HideFromJs
    public void addProperty(PropertyInterface property) {
        if (property == null) {
            return;
        }

        if (shorthandResolutionEnabled) {
            CssProperty cssProperty = property.getProperty();
            ShorthandResolution resolution = resolveShorthand(cssProperty, property, null);
            if (resolution != null) {
                if (resolution.unresolvable) {
                    return;
                }

                Property[] longhands = resolution.longhands;
                for (Property longhandp : longhands) {
                    if (longhandp != null) {
                        // Looks up any entry already stored under the longhand's name so its
                        // importance can be compared.
                        PropertyInterface longhand = _properties.get(longhandp.getName());
                        // an !important longhand is not replaced by a normal shorthand
                        if ((longhand == null) ||
                                (longhand.isImportant() == property.isImportant())
                                || !longhand.isImportant()) {
                            // Removing before storing moves the entry to the end of the
                            // LinkedHashMap, where a plain put would keep its old position.
                            if (longhand != null) {
                                _properties.remove(longhandp.getName());
                            }
                            storeProperty(longhandp);
                            // Overwrites any earlier source, so a longhand points at the shorthand
                            // that last set it.
                            recordResolvedLonghand(longhandp.getProperty(), cssProperty);
                        }
                    }
                }

                // A true hasEmptyValue marks the shorthand as unresolved, both for iteration and
                // for getPropertyValue.
                recordSpecifiedShorthand(cssProperty, property, resolution.hasEmptyValue);
            } else if (resolvedLonghands != null && cssProperty != null) {
                // remove if we are overriding
                if (resolvedLonghands.remove(cssProperty) != null) {
                    // A property that was a resolved longhand loses that tie and is taken out, so
                    // storeProperty re-adds it at the end. A later removal of its old shorthand
                    // then leaves it in place.
                    _properties.remove(cssProperty.toString());
                }
            }
        }
        // Every path that gets here stores the given property itself, so a resolved shorthand ends
        // up after its longhands.
        storeProperty(property);
    }

    /**
     * Puts the entry, links a Property's parent to this block and fires the add event; a null
     * property is ignored.
     */
    private void storeProperty(PropertyInterface property) {
        if (property==null) {
            return;
        }
        putProperty(property.getName(), property);
        if (property instanceof Property) {
            ((Property) property).setParent(this);
        }

        if (permitEvents) {
            fireEvent(new StyleChangeEvent((AbstractCSSNode) property, (short) 4, this));
        }
    }

    @HideFromJs
    public void removeProperties(CssProperty[] properties) {
        // Each name goes through removeProperty, so lowercasing, events and shorthand cascading
        // apply to each one.
        for (int i = 0; i < properties.length; i++) {
            removeProperty(properties[i].toString());
        }
    }

    /**
     * Keeps only the entries whose names are in the given set. The shorthand records follow, so
     * the counts stay in step with the map.
     */
    @HideFromJs
    public void restrict(Set<String> propertyNames) {
        if (!isReadOnly() && propertyNames != null) {
            // The removal goes straight through the key set, so no events fire, and a dropped
            // shorthand's longhands stay if their own names are in the set.
            _properties.keySet().retainAll(propertyNames);
            if (specifiedShorthands != null) {
                specifiedShorthands.keySet().removeIf(p -> !_properties.containsKey(p.toString()));
            }
            if (resolvedLonghands != null) {
                resolvedLonghands.keySet().removeIf(p -> !_properties.containsKey(p.toString()));
            }
        }
    }

    @HideFromJs
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Reads the number in the RO_PRIORITY entry and truncates it, so 2.7 gives 2. The int-to-short
     * cast wraps outside the short range, so 70000 gives 4464. A non-numeric value, or no entry,
     * gives 0.
     */
    public short getStylePriority() {

        PropertyInterface p = getPropertyDeclarationRaw(CssProperty.RO_PRIORITY);
        if (p != null && p.getValue().isNumber()) {
            return (short) (int) p.getValue().getFloatValue(CssUnit.NUMBER);
        }
        // Default priority is 0
        return 0;
    }

    @Override
    public Object clone() {
        return new CSSStyleDeclarationImpl(this);
    }

    @Override
    public AbstractCSSNode getParent() {
        return (AbstractCSSNode) getParentRule();
    }

    void setParentRule(AbstractCSSRule parent) {
        parentRule = parent;
    }

    /**
     * Sets the parent unconditionally; the result is always true.
     */
    @HideFromJs
    public boolean setPropertiesParent(Property p, CSSStyleDeclarationImpl properties) {
        p.setParent(properties);
        return true;
    }

    @Override
    public AbstractCSSNode getPreviousSibling() {
        return null;
    }

    @Override
    public AbstractCSSNode getNextSibling() {
        return null;
    }

    @Override
    public int getCSSOMType() {
        return 4;
    }

    @Override
    protected void fireEvent(StyleChangeEvent event) {
        // Catches calls made without checking permitEvents first.
        if (permitEvents) {
            super.fireEvent(event);
        }
    }

    protected static final String normalizePropertyName(String name) {
        // Custom property names keep their case, other names are lowercased, and null passes
        // through.
        return name != null && !CssPropertyValidator.isCustomProperty(name) ? name.toLowerCase() : name;
    }

    /**
     * Does nothing on a read-only block. Uses the default iterator, which skips resolved
     * shorthands, so their longhands arrive one by one, while shorthands with an empty longhand
     * are passed on and expanded again by addProperty. Each entry is wrapped in a new Property
     * built from the source entry. Plain entries overwrite same-named ones; only longhands
     * produced by a shorthand respect an existing !important entry.
     */
    @HideFromJs
    public void addStyle(CSSStyleDeclarationImpl style) {
        if (isReadOnly()) {
            return;
        }
        if (style != null) {
            Iterator<PropertyInterface> propertyIterator = style.getPropertyIterator();
            while (propertyIterator.hasNext()) {
                PropertyInterface property = propertyIterator.next();
                addProperty(new Property(property));
            }
        }
    }

    /**
     * Adds only names not yet stored, so existing entries always win. Expanded longhands and the
     * shorthand entry go straight into the map with no events and no parent link; only entries
     * that reach addProperty at the end fire an event. Merging a block into itself does nothing.
     */
    @HideFromJs
    public void addMissingProperties(CSSStyleDeclarationImpl style) {
        if (isReadOnly()) {
            return;
        }

        if (style != null && style != this) {
            Iterator<PropertyInterface> propertyIterator = style.getPropertyIterator();
            while (propertyIterator.hasNext()) {
                PropertyInterface property = propertyIterator.next();
                String propertyName = property.getName();

                if (shorthandResolutionEnabled) {
                    CssProperty cssProperty = property.getProperty();
                    if (cssProperty != null && CssPropertyValidator.isShorthand(cssProperty)) {
                        ShorthandResolution resolution = resolveShorthand(cssProperty, property, null);
                        if (resolution != null) {
                            // A shorthand the registry cannot expand gets no longhands here, but
                            // unlike in addProperty it is still recorded and stored.
                            if (!resolution.unresolvable) {
                                // reversed iteration over longhands
                                Property[] longhands = resolution.longhands;
                                for (int i=longhands.length-1; i>=0; i--) {
                                    Property longhandp = longhands[i];
                                    if (longhandp != null) {
                                        propertyName = longhandp.getName();
                                        // A longhand that is already stored keeps its value and
                                        // its existing record.
                                        if (!hasProperty(propertyName)) {
                                            putProperty(propertyName, longhandp);
                                            recordResolvedLonghand(longhandp.getProperty(), cssProperty);
                                        }
                                    }
                                }
                            }
                            // the shorthand is recorded even when it could not be broken down into longhands
                            recordSpecifiedShorthand(cssProperty, property, resolution.hasEmptyValue);
                            if (!hasProperty(property.getName())) {
                                putProperty(property.getName(), property);
                            }
                        }
                    } else {
                        // a property given on its own is no longer tracked as resolved from a shorthand
                        if (resolvedLonghands != null && cssProperty != null) {
                            resolvedLonghands.remove(cssProperty);
                        }
                    }
                }

                // After a successful expansion, propertyName is the first longhand's name, which
                // is now present, so the shorthand entry, already stored above, is not added again.
                if (!hasProperty(propertyName)) {
                    addProperty(property);
                }
            }
        }
    }

    /**
     * Returns null for a property that is not a shorthand, and for an expansion with a null entry;
     * callers then treat it as a plain property. The scan stops at the first empty value, so
     * entries after it are not checked for null. addProperty and addMissingProperties skip null
     * entries themselves.
     */
    private ShorthandResolution resolveShorthand(CssProperty cssProperty, PropertyInterface property, SpecificityImpl specificity) {
        if (cssProperty != null && CssPropertyValidator.isShorthand(cssProperty)) {
            ShorthandResolution resolution = new ShorthandResolution();
            resolution.longhands = ShorthandRegistry.expandProperty(property); // may be null
            // A null expansion from the registry marks the shorthand as unresolvable, with no
            // longhands.
            resolution.unresolvable = (resolution.longhands == null);

            if (resolution.longhands != null) {
                for (Property longhand : resolution.longhands) {
                    if (longhand == null) {
                        // a null longhand means we failed to resolve.
                        return null;
                    }
                    if (longhand.getValue().isEmpty()) {
                        // an empty longhand value marks the shorthand as not fully resolved
                        resolution.hasEmptyValue = true;
                        break;
                    }
                }
            }
            return resolution;
        }
        return null;
    }

    /**
     * Looks up by the CssProperty's name without normalization; false when absent.
     */
    @HideFromJs
    public boolean hasPropertyIdentifierValue(CssProperty propName, CssKeyword valIdent) {
        CSSValueImpl value = getPropertyCSSValueSimple(propName);
        return value != null && value.isIdentValue(valIdent);
    }

    /**
     * Checks raw keys, so a stored shorthand entry counts as well as longhands; a null array gives
     * false.
     */
    @HideFromJs
    public final boolean containsOneOf(CssProperty props[]) {
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                if (hasProperty(props[i].toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    @HideFromJs
    public Iterator<PropertyInterface> getPropertyIterator() {
        return getPropertyIterator(PropertyIterationType.EXCLUDE_RESOLVED_SHORTHANDS);
    }

    /**
     * true gives the view that getLength and item use, and false gives every entry.
     */
    @HideFromJs
    public Iterator<PropertyInterface> getPropertyIterator(boolean longhandsOnly) {
        return getPropertyIterator(longhandsOnly ? PropertyIterationType.LONGHANDS_ONLY : PropertyIterationType.ALL);
    }

    @HideFromJs
    public Iterator<PropertyInterface> getPropertyIterator(PropertyIterationType iterationType) {
        return new PropertyIterator(iterationType);
    }

    @HideFromJs
    protected void putProperty(String name, PropertyInterface property) {
        // A raw put with no events, parent link or shorthand bookkeeping; callers keep the side
        // maps in step.
        _properties.put(name, property);
    }

    @HideFromJs
    protected PropertyInterface lookupProperty(String name) {
        return _properties.get(name);
    }

    @HideFromJs
    protected boolean hasProperty(String key) {
        return (_properties.containsKey(key));
    }

    @HideFromJs
    protected int getPropertyCount() {
        // Assumes each recorded shorthand has an entry in the map. A shorthand stored with four
        // longhands gives 5 entries and 1 record, so the count is 4.
        return _properties.size() - (specifiedShorthands != null ? specifiedShorthands.size() : 0);
    }

    /**
     * Removing a recorded shorthand also removes, recursively, each of its longhands whose
     * recorded source is still that shorthand. A longhand later set on its own lost that record in
     * addProperty, so it stays. The removed entry's own longhand record is dropped last.
     */
    @HideFromJs
    protected void removePropertyInternal(String name) {
        PropertyInterface p = _properties.remove(name);
        if (p != null) {
            CssProperty p_prop = p.getProperty();
            // The shorthand record is removed even when resolvedLonghands is null; longhands are
            // cascaded only when both maps exist.
            if (specifiedShorthands != null && specifiedShorthands.remove(p_prop) != null && resolvedLonghands != null) {
                // remove this shorthand's contribution to resolvedLonghands
                CssProperty[] longhands = CssPropertyValidator.getShorthandLonghands(p_prop);
                for (CssProperty longhand : longhands) {
                    // Only longhands still pointing at this shorthand are removed; == is enough
                    // for enum constants.
                    if (resolvedLonghands.get(longhand) == p_prop) {
                        removePropertyInternal(longhand.toString());
                    }
                }
            }
            if (resolvedLonghands != null) {
                resolvedLonghands.remove(p_prop);
            }
        }
    }

    @HideFromJs
    protected void clearAll() {
        // Nulling both maps returns the block to the state of a new one, where the null checks
        // elsewhere mean no shorthand has been recorded.
        _properties.clear();
        specifiedShorthands = null;
        resolvedLonghands = null;
    }

    @HideFromJs
    protected void recordSpecifiedShorthand(CssProperty shorthand, PropertyInterface p, boolean hasEmptyLonghand) {
        // Ignored when resolution is off. The map is created on first use, and a repeated
        // shorthand just overwrites its flag.
        if (shorthand != null && p != null && shorthandResolutionEnabled) {
            if (specifiedShorthands == null) {
                 specifiedShorthands = new EnumMap<>(CssProperty.class);
            }
            specifiedShorthands.put(shorthand, hasEmptyLonghand);
        }
    }

    @HideFromJs
    protected void recordResolvedLonghand(CssProperty resolvedLonghand, CssProperty shorthand) {
        // Created lazily; each longhand maps to the shorthand recorded for it last.
        if (resolvedLonghands == null) {
            resolvedLonghands = new EnumMap<>(CssProperty.class);
        }
        resolvedLonghands.put(resolvedLonghand, shorthand);
    }

}
