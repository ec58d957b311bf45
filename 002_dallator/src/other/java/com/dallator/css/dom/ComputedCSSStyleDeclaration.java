/*
 * Builds and holds the computed style of one styled node, on top of the raw declaration map it
 * inherits. Rule declarations come in through addStyleFromSpecificity or addProperty, which expand
 * shorthands, map -ro- alias names and column-break names to their standard forms, and keep the
 * winner by importance and specificity. makeComputed then links the style to its computed parent,
 * resolves keywords, relative lengths and layout fix-ups, caches a few hot properties, and marks
 * the object read-only. Lookups walk the parentStyle chain to find inherited values and fall back
 * to the statics' defaults. Derived styles such as inherited, caption and pseudo styles are made
 * by cloning, editing the copy and computing it against a read-only parent.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.shorthands.DefaultShortHandProcessor;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * A style declaration that is filled while editable and frozen by makeComputed. After that point
 * every mutator returns without effect, so all resolution must happen inside makeComputed before
 * markReadOnly runs.
 */
public class ComputedCSSStyleDeclaration extends CSSStyleDeclarationImpl
{
    public final static boolean TREAT_ROOT_FLOAT_AS_BLOCK = false;

    /**
     * Positioning, margin and transform properties. getAnonymousCaptionContainerStyle copies them
     * from the standard table style into the caption container. getCaptionedContentStyle removes
     * them from the wrapped content, so they are not applied to both boxes.
     */
    private final static String captionResetProperties[] =
    { "position", "float", "display", "-ro-display", "margin-top",
            "margin-right", "margin-bottom", "margin-left", "top", "right",
            "bottom", "left",
            // transformations //
            "-ro-transform", "transform", };

    /**
     * Set only by markReadOnly at the end of makeComputed. isReadOnly reports it, and addProperty,
     * removeProperty, addStyle and the cascade methods check it before changing anything.
     */
    boolean readOnly = false;

    /**
     * Computed style of the enclosing box, assigned by makeComputed. Every inheritance walk
     * follows this chain upward, so a parent must be computed (read-only) before it is linked
     * here.
     */
    private ComputedCSSStyleDeclaration parentStyle;

    /**
     * Lazily built style that keeps only the inherited properties. On that derived style this
     * field points to the style itself, which lets getInheritedStyle recognise it and return it
     * unchanged.
     */
    private ComputedCSSStyleDeclaration inheritedStyleCache = null;

    // cached 'display' property //
    private PropertyInterface displayProperty = null;

    private PropertyInterface roDisplayProperty = null;

    // cached 'float' property //
    private PropertyInterface floatProperty = null;

    // cached 'position' property //
    private PropertyInterface positionProperty = null;

    // cached 'content' property //
    private PropertyInterface contentProperty = null;

    // cached 'white-space' property //
    private PropertyInterface whiteSpaceProperty = null;

    // cached replaced element property //
    private PropertyInterface replacedElementProperty = null;

    /**
     * Flag stored and returned for callers; no other method in this class reads it.
     */
    private boolean firstLetterStyle;

    /**
     * Maps each -ro- prefixed name to its standard name. It is used both when storing declarations
     * and when reading them, so both spellings reach the same map entry.
     */
    private static final HashMap<String, String> roPropertyAliases = createAliasMap();

    public ComputedCSSStyleDeclaration(AbstractCSSRule parentRule)
    {
        super(parentRule);
    }

    /**
     * Copy constructor used by clone. Only the superclass copy runs, so the new object is editable
     * and its property caches start out null.
     */
    public ComputedCSSStyleDeclaration(CSSStyleDeclarationImpl s)
    {
        super(s);
    }

    public ComputedCSSStyleDeclaration()
    {
        super();
    }

    /**
     * A capacity of 16 with load factor 0.76 gives a resize threshold of (int)(16 × 0.76) = 12, so
     * the 13th entry makes the map grow.
     */
    @Override
    HashMap createPropertyMap()
    {
        return new HashMap<>(16, 0.76f);
    }

    private void markReadOnly()
    {
        this.readOnly = true;
    }

    @Override
    @HideFromJs
    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    @HideFromJs
    final void setFirstLetterStyle(boolean b)
    {
        this.firstLetterStyle = b;
    }

    @HideFromJs
    public final boolean isFirstLetterStyle()
    {
        return this.firstLetterStyle;
    }

    @HideFromJs
    public ComputedCSSStyleDeclaration getParentComputedStyle()
    {
        return this.parentStyle;
    }

    /**
     * True only when the node's parent is the Document, that is for the root element. A null node
     * or a node without a parent gives false.
     */
    private static final boolean isChildOfDocument(Node n)
    {
        Node p = (n == null) ? null : n.getParentNode();
        return p == null ? false : p.getNodeType() == Node.DOCUMENT_NODE;
    }

    /**
     * 0: explicit, 1: absent or inherit value type, 2: value 414 (stops inheritance)
     * 
     * @param pd ... null is ok
     */
    private static final short classifyInheritance(final PropertyInterface pd)
    {
        if (pd == null)
        {
            return 1;
        }
        // Expects a declaration with a non-null value, because the value is read without a null
        // check.
        final CSSValueImpl v = pd.getValue();
        if (v.getCssValueType() == CSSPrimitiveValue.CSS_INHERIT)
        {
            return 1;
        } else
        {
            if (414 == v.getNumericalStringValue())
            {
                return 2;
            } else
            {
                return 0;
            }
        }
    }

    /**
     * Walks from this style toward the root, reading only raw declarations. An absent entry stops
     * the walk: for a name listed as inherited the search continues through findInheritedProperty
     * on the parent, and for any other name the result is null. An explicit non-inherit value is
     * returned at once. With canDefault set, the first level's own value is skipped even if
     * explicit, so the caller receives the parent's cascaded value.
     */
    private PropertyInterface findCascadedProperty(String propName,
            boolean canDefault)
    {
        ComputedCSSStyleDeclaration st = this;
        PropertyInterface pd;

        do
        {
            pd = st.getPropertyDeclarationRaw(propName);
            if (pd == null)
            {
                // Properties that are not inherited stop here with null, which resolveProperty
                // then turns into the default declaration.
                return st.parentStyle != null
                        && ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES.contains(propName) ? st.parentStyle
                        .findInheritedProperty(propName) : null;
            } else if (pd.getValue().getCssValueType() != CSSPrimitiveValue.CSS_INHERIT && !canDefault)
            {
                return pd;
            }
            // canDefault applies only to the starting style, so from the parent onward explicit
            // values are returned normally.
            st = st.parentStyle;
            canDefault = false;
        } while (st != null);
        return null;
    }

    /**
     * Answers from the fields filled by makeComputed when the name is one of the cached ones.
     * Otherwise it resolves through the parent chain on every call, with no memoisation.
     */
    @Override
    public final PropertyInterface getPropertyDeclarationSimple(
            final String propertyName)
    {
        PropertyInterface p;
        p = this.getCachedProperty(propertyName);
        if (p != null)
        {
            return p;
        }
        p = resolveProperty(propertyName);

        return p;
    }

    private final PropertyInterface resolveProperty(String propertyName)
    {
        return resolvePropertyOrDefault(propertyName, false);
    }

    /**
     * Any declaration that classifies as absent, inherit or the inheritance stopper is replaced by
     * the default from the statics. A caller therefore gets either an explicit declaration or the
     * default, and gets null only if the statics have no default for that name.
     */
    private final PropertyInterface resolvePropertyOrDefault(
            String propertyName, boolean showDefault)
    {
        PropertyInterface pd = findCascadedProperty(propertyName, showDefault);
        return classifyInheritance(pd) != 0 ? ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(propertyName)
                : pd;
    }

    /**
     * Names are compared by reference with ==, so only the interned literal instances reach a
     * cache field. An equal name built at run time falls through to null, and the caller then
     * resolves it the slow way. Before makeComputed has run, every field here is null.
     */
    private PropertyInterface getCachedProperty(String propName)
    {
        if (propName == "display")
        {
            return this.displayProperty;
        } else if (propName == "-ro-display")
        {
            return this.roDisplayProperty;
        } else if (propName == "float")
        {
            return this.floatProperty;
        } else if (propName == "position")
        {
            return this.positionProperty;
        } else if (propName == "content")
        {
            return this.contentProperty;
        } else if (propName == "white-space")
        {
            return this.whiteSpaceProperty;
        } else if (propName == "-ro-replacedelement")
        {
            return this.replacedElementProperty;
        } else
        {
            return null;
        }
    }

    /**
     * Climbs the parent chain until it finds an explicit declaration (class 0), returns null at a
     * stopper value (class 2), and keeps climbing past absent or inherit entries (class 1). It
     * also returns null when the chain ends.
     */
    private PropertyInterface findInheritedProperty(String propName)
    {
        ComputedCSSStyleDeclaration st = this;
        PropertyInterface pd;

        for (;;)
        {
            pd = st.getPropertyDeclarationRaw(propName);
            switch (classifyInheritance(pd))
            {
                case 2:
                {
                    return null;
                }
                case 0:
                {
                    return pd;
                }
                default:
                {
                    st = st.parentStyle;
                    if (st == null)
                    {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Same walk as findInheritedProperty, starting at this style, but a null result is replaced by
     * the default declaration.
     */
    @HideFromJs
    public final PropertyInterface getPropertyDeclarationInherited(
            final String propertyName)
    {
        final PropertyInterface prop;
        if ((prop = this.findInheritedProperty(propertyName)) == null)
        {
            return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(propertyName);
        } else
        {
            return prop;
        }
    }

    /**
     * Starts with this style's raw declaration. While that is absent or inherit it moves to each
     * ancestor, but reads the ancestor's cached field rather than its map, so only names that
     * getCachedProperty knows resolve this way. Hitting the root or a stopper value yields the
     * default. makeComputed uses it for white-space, which each computed ancestor has already
     * cached.
     */
    private final PropertyInterface findFallbackProperty(String propName)
    {
        ComputedCSSStyleDeclaration st = this.parentStyle;
        PropertyInterface pd = getPropertyDeclarationRaw(propName);
        short c;

        for (;;)
        {
            c = classifyInheritance(pd);
            if (c == 1)
            {
                if (st != null)
                {
                    // getCachedProperty returns null for uncached names. Null classifies as 1, so
                    // the loop keeps climbing until the chain ends and the default is returned.
                    pd = st.getCachedProperty(propName);
                    st = st.parentStyle;
                    continue;
                } else
                {
                    return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(propName);
                }
            } else if (c == 0)
            {
                return pd;
            } else
            {
                return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(propName);
            }
        }

    }

    /**
     * Every raw lookup maps -ro- aliases first. For example, "-ro-column-gap" reads the entry
     * stored under "column-gap".
     */
    @Override
    public PropertyInterface getPropertyDeclarationRaw(String propName)
    {
        return super.getPropertyDeclarationRaw(resolveAlias(propName));
    }

    /**
     * @param propName a property name string
     * @return true if the property has no explicit value (it is absent, inherits or is
     *         default), false if it is explicit.
     */
    @HideFromJs
    public final boolean hasDefaultValue(String propName)
    {
        final PropertyInterface pd;
        return classifyInheritance(pd = findCascadedProperty(propName, false)) != 0;
    }

    @HideFromJs
    public ComputedCSSStyleDeclaration getInheritedStyle()
    {
        return this.getInheritedStyle(null);
    }

    /**
     * Returns a cached style that keeps only inheritable properties, computed against this style
     * when this style is read-only. The deduper, if given, is passed on to makeComputed for the
     * new map.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration getInheritedStyle(Deduper d)
    {
        // This style is itself its parent's inherited style, so it is already restricted and is
        // returned as is.
        if (this.parentStyle != null
                && this.parentStyle.inheritedStyleCache == this)
        {
            return this;
        }
        // The cache is rebuilt when it is missing or when its read-only state differs from this
        // one. That covers a cache built while this style was editable and never computed, after
        // this style has been computed.
        if (this.inheritedStyleCache == null
                || this.isReadOnly() != this.inheritedStyleCache.isReadOnly())
        {
            this.inheritedStyleCache = this.determineInheritedStyle(d);
            // The derived style caches itself, so a later getInheritedStyle call on it returns it
            // without deriving again.
            this.inheritedStyleCache.inheritedStyleCache = this.inheritedStyleCache;
        }
        return this.inheritedStyleCache;
    }

    /**
     * Clones this style, drops everything not listed in INHERITEDPROPERTIES and, only if this
     * style is computed, computes the copy with this style as its parent. When this style is still
     * editable, the copy stays editable and unlinked.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration determineInheritedStyle(Deduper d)
    {
        final ComputedCSSStyleDeclaration ret;
        ret = (ComputedCSSStyleDeclaration) this.clone();
        ret.restrict(ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES);
        if (this.isReadOnly())
        {
            ret.makeComputed(null, this, d);
        }
        return ret;
    }

    /**
     * Builds the wrapper box style for a captioned table. It starts from the inherited properties,
     * takes the positioning, margin and transform declarations (plus the optional tableCaption
     * name) from standardTable, and computes the result against this style when this style is
     * computed.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration getAnonymousCaptionContainerStyle(
            ComputedCSSStyleDeclaration standardTable, String tableCaption)
    {
        ComputedCSSStyleDeclaration ret = (ComputedCSSStyleDeclaration) getInheritedStyle()
                .clone();
        for (int i = 0; i < captionResetProperties.length; i++)
        {
            ret.addProperty(standardTable
                    .getPropertyDeclarationRaw(captionResetProperties[i]));
        }
        if(tableCaption != null)
        {
            ret.addProperty(standardTable.getPropertyDeclarationRaw(tableCaption));
        }
        if (this.isReadOnly())
        {
            ret.makeComputed(null, this, null);
        }
        return ret;
    }

    /**
     * Copy of this style without the caption reset properties, because those now belong to the
     * caption container. It is computed against this style's own parent, so the content sits at
     * the same inheritance level as the original.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration getCaptionedContentStyle()
    {
        ComputedCSSStyleDeclaration ret;
        ret = (ComputedCSSStyleDeclaration) this.clone();
        ret.removeProperties(captionResetProperties);
        if (this.isReadOnly())
        {
            ret.makeComputed(null, this.parentStyle, null);
        }
        return ret;
    }

    /**
     * Builds a child style from the inherited properties plus the named raw declarations copied
     * from source, then always computes it with this style as parent. makeComputed asserts that
     * the parent is read-only, so this style must already be computed.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration deriveStyle(Node node,
            ComputedCSSStyleDeclaration source, String[] propertyNames)
    {

        ComputedCSSStyleDeclaration ret;

        // prefill from inherited style //
        ret = (ComputedCSSStyleDeclaration) this.getInheritedStyle().clone();

        for (int i = 0; i < propertyNames.length; i++)
        {
            ret.addProperty(source.getPropertyDeclarationRaw(propertyNames[i]));
        }

        ret.makeComputed(node, this, null);
        return ret;

    }

    /**
     * Each pair holds a property name at index 0 and a value text at index 1. Values go in through
     * setPropertyValue, which normalises names but does no shorthand expansion and no specificity
     * check. The result is computed with this style as parent, so this style must be read-only.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration deriveStyle(Node node,
            String[][] propertyPairs)
    {

        ComputedCSSStyleDeclaration ret;

        // prefill from inherited style //
        ret = (ComputedCSSStyleDeclaration) this.getInheritedStyle().clone();

        for (int i = 0; i < propertyPairs.length; i++)
        {
            CSSValueImpl v = new CSSValueImpl(propertyPairs[i][1]);
            ret.setPropertyValue(propertyPairs[i][0], v);
        }

        ret.makeComputed(node, this, null);
        return ret;

    }

    /**
     * Keys are lowercased before removal. A read-only style is left untouched, and "" is returned
     * in either case.
     */
    @Override
    public String removeProperty(String propertyName) throws DOMException
    {
        if (!this.isReadOnly())
        {
            this.properties.remove(propertyName.toLowerCase());
        }
        return "";
    }

    /**
     * Writes directly into the map after normalisation and skips the read-only check. A null from
     * normalisation, meaning a suppressed column break, leaves the map unchanged.
     */
    private void putNonOMProperty(String propertyName, CSSValueImpl value,
            boolean important)
    {
        NonOMProperty p = normalizeProperty(new NonOMProperty(propertyName,
                value, important), this.properties);
        if (p != null)
        {
            this.properties.put(p.getName(), p);
        }
    }

    /**
     * Used inside makeComputed to overwrite resolved values before the style is frozen. Such
     * entries are stored as not important.
     */
    protected void setPropertyValue(String propertyName, CSSValueImpl value)
    {
        putNonOMProperty(propertyName, value, false);
    }

    @HideFromJs
    public void addStyleFromSpecificity(CSSStyleDeclarationImpl toAdd,
            SpecificityImpl spec, Node node)
    {
        addStyleFromSpecificity(toAdd, spec, null, node);
    }

    /**
     * Feeds every declaration of a matched rule into the cascade with that rule's specificity. A
     * baseUri or a node may be given for resolving relative URIs, but not both (asserted). Plain
     * Property objects are wrapped as NonOMProperty first.
     */
    @HideFromJs
    public void addStyleFromSpecificity(CSSStyleDeclarationImpl toAdd,
            SpecificityImpl spec, String baseUri, Node node)
    {
        assert baseUri == null || node == null;
        for (final Iterator it = toAdd.getPropertyIterator(); it.hasNext();)
        {
            final Object prop = it.next();
            this.addSpecifiedProperty(
                    prop instanceof NonOMProperty ? (NonOMProperty) prop
                            : new NonOMProperty((Property) prop), spec, baseUri,
                    node);
        }
    }

    /**
     * Adds every declaration of s without specificity or importance checks, so later entries
     * overwrite earlier ones with the same name. A read-only target or a null source is ignored.
     */
    @Override
    @HideFromJs
    public void addStyle(CSSStyleDeclarationImpl s)
    {
        if (this.isReadOnly() || s == null)
        {
            return;
        }
        for (Property p : (Collection<Property>) s.properties.values())
        {
            this.addProperty(p);
        }
    }

    @HideFromJs
    public void addProperty(Property p)
    {
        this.addProperty(new NonOMProperty(p));
    }

    /**
     * Unconditional insertion: shorthands are split into longhands and each one overwrites any
     * existing entry. This is unlike addSpecifiedProperty, which applies the cascade comparison.
     */
    @HideFromJs
    public void addProperty(NonOMProperty property)
    {
        if (this.isReadOnly())
        {
            return;
        }

        NonOMProperty[] shorthandExpanded = expandShorthand(property);
        if (shorthandExpanded != null)
        {
            // The longhands are stored from last to first. If two longhands share a name, the one
            // at the lower index is written last and wins.
            for (int i = shorthandExpanded.length - 1; i >= 0; i--)
            {
                if (shorthandExpanded[i] != null)
                {
                    addPropertyInternal(shorthandExpanded[i]);
                }
            }
        } else
        {
            addPropertyInternal(property);
        }
    }

    /**
     * Normalises the entry and puts it under its normalised name. No read-only check is done here,
     * so callers check it themselves, and makeComputed relies on this while it is still editable.
     */
    @HideFromJs
    public final void addPropertyInternal(NonOMProperty property)
    {
        NonOMProperty normalized = normalizeProperty(property, this.properties);
        if (normalized != null)
        {
            this.properties.put(normalized.getName(), normalized);
        }
    }

    /**
     * Sixteen aliases; an initial capacity of 24 gives a threshold of 18 at the default 0.75 load
     * factor, so the map never resizes.
     */
    private static HashMap<String, String> createAliasMap()
    {
        HashMap<String, String> aliases = new HashMap<String, String>(24);
        aliases.put("-ro-transform", "transform");
        aliases.put("-ro-transform-origin", "transform-origin");
        aliases.put("-ro-transform-style", "transform-style");
        aliases.put("-ro-backface-visibility", "backface-visibility");
        aliases.put("-ro-perspective", "perspective");
        aliases.put("-ro-perspective-origin", "perspective-origin");
        aliases.put("-ro-columns", "columns");
        aliases.put("-ro-column-width", "column-width");
        aliases.put("-ro-column-count", "column-count");
        aliases.put("-ro-column-gap", "column-gap");
        aliases.put("-ro-column-rule-color", "column-rule-color");
        aliases.put("-ro-column-rule", "column-rule");
        aliases.put("-ro-column-rule-style", "column-rule-style");
        aliases.put("-ro-column-rule-width", "column-rule-width");
        aliases.put("-ro-column-span", "column-span");
        aliases.put("-ro-column-fill", "column-fill");
        return aliases;
    }

    /**
     * The prefix test avoids a map lookup for most names. When no alias applies, the same String
     * instance is returned, which normalizeProperty relies on.
     */
    private String resolveAlias(String propertyName)
    {
        if (propertyName.startsWith("-ro-"))
        {
            String alias = roPropertyAliases.get(propertyName);
            if (alias != null)
            {
                return alias;
            }
        }
        return propertyName;
    }

    /**
     * The two -ro-column-break names are merged into break-before and break-after by looking at
     * what the map already holds. Other aliased names are renamed through copy, which keeps the
     * value and the importance. Any other property is returned unchanged.
     */
    private NonOMProperty normalizeProperty(NonOMProperty property, Map values)
    {
        String n = property.getName();
        if (n.equals("-ro-column-break-before"))
        {
            return resolveColumnBreak(property, true, values);
        }
        if (n.equals("-ro-column-break-after"))
        {
            return resolveColumnBreak(property, false, values);
        }
        String resolved = resolveAlias(property.getName());
        // Reference comparison is enough because resolveAlias returns the input instance when no
        // alias applies.
        if (resolved != property.getName())
        {
            return property.copy(resolved, property.getValue());
        }
        return property;
    }

    /**
     * Turns a -ro-column-break declaration into a break-before or break-after declaration,
     * depending on the current entry under that name in values. A null return means the existing
     * break entry stays as it is.
     */
    private NonOMProperty resolveColumnBreak(NonOMProperty property,
            boolean before, Map values)
    {
        String propName = before ? "break-before" : "break-after";
        // A map entry that is not a NonOMProperty is treated as absent.
        Object valueObj = values.get(propName);
        NonOMProperty currentValue = null;
        if (valueObj != null && valueObj instanceof NonOMProperty)
        {
            currentValue = (NonOMProperty) valueObj;
        }

        // If there is no current value or its code is 2, the new value decides: code 306 gives
        // "column", 307 gives "avoid", and any other code gives null.
        if (currentValue == null || currentValue.getNumericalStringValue() == 2)
        {
            // no break-before/break-after defined yet //
            short value = property.getNumericalStringValue();
            if (value == 2)
            {
                return null;
            } else if (value == 306)
            {
                return new NonOMProperty(propName, "column");
            } else if (value == 307)
            {
                return new NonOMProperty(propName, "avoid");
            }
            return null; // other values are ignored //
        } else if (currentValue.getNumericalStringValue() == 306)
        {
            // When the current value has code 306, any column break yields "page", whatever its
            // own value.
            return new NonOMProperty(propName, "page");
        } else if (currentValue.getNumericalStringValue() == 307)
        {
            // With a current code of 307, only a new code of 306 changes the entry, to "column".
            // Codes 2 and 307 and any other code keep the existing value.
            short value = property.getNumericalStringValue();
            if (value == 2)
            {
                return null;
            } else if (value == 306)
            {
                return new NonOMProperty(propName, "column");
            } else if (value == 307)
            {
                return null;
            } // other values are ignored //
        } else if (currentValue.getNumericalStringValue() == 162
                || currentValue.getNumericalStringValue() == 160)
        {
            // Current codes 160 and 162 take no column break at all.
            return null; // no further breaks //
        }
        return null; // ignore anything //
    }

    // ---------------------------
    // methods for adding a property to a CSS style
    // ---------------------------

    private static NonOMProperty[] expandShorthand(NonOMProperty property)
    {
        return DefaultShortHandProcessor.SHORTHAND_PROCESSOR.resolveShortHandProperty(property);
    }

    /**
     * Entry point of the cascade. Shorthands are split into longhands, each longhand is compared
     * with what the map holds, and a null property or a read-only style is ignored.
     */
    void addSpecifiedProperty(NonOMProperty property,
            SpecificityImpl currentSpec, String baseUri, Node node)
    {
        assert baseUri == null || node == null;
        if (property == null || this.isReadOnly())
        {
            return;
        }

        NonOMProperty[] shorthandExpanded = expandShorthand(property);

        if (shorthandExpanded != null)
        {
            for (int i = shorthandExpanded.length - 1; i >= 0; i--)
            {
                NonOMProperty p = shorthandExpanded[i];
                if (p != null)
                {
                    cascadeProperty(p, currentSpec, baseUri, node);
                }
            }
        } else
        {
            cascadeProperty(property, currentSpec, baseUri, node);
        }
    }

    /**
     * Stores the declaration only if it wins against the current entry under the same normalised
     * name. Winning means there is no entry yet; or the same importance with no specificity given
     * or one at least equal to the existing one; or a greater result from compareTo. With equal
     * specificity the later call therefore replaces the earlier one.
     */
    private void cascadeProperty(NonOMProperty property,
            SpecificityImpl currentSpec, String baseUri, Node node)
    {
        assert property != null;
        assert baseUri == null || node == null;
        // Normalisation first, so "-ro-transform" and "transform" compete for the same map entry.
        NonOMProperty p = normalizeProperty(property, this.properties);
        if (p == null)
        {
            /* This is the case if a column break property is suppressed */
            return;
        }
        PropertyInterface currentDec = this
                .getPropertyDeclarationRaw(p.getName());

        // A declaration that already carries its own specificity supplies it when the caller
        // passed none.
        if (currentSpec == null && p instanceof PropertyContainer)
        {
            currentSpec = ((PropertyContainer) p).getSpecificity();
        }

        // a new property is only set if //
        // - it does not exist yet
        // - or it has the same "importance" flag and an equal or higher specificity
        // - or it compares higher than the existing one
        if ((currentDec == null
                || (p.isImportant() == currentDec.isImportant() && (currentSpec == null || currentSpec
                        .compareTo(((PropertyContainer) currentDec)
                                .getSpecificity()) >= 0)) || p
                    .compareTo(currentDec) > 0))
        {
            // create a PropertyContainer for specificity values if not already existing //
            if (currentSpec != null && !(p instanceof PropertyContainer))
            {
                // Wrapping keeps the specificity with the stored entry, so later cascade calls can
                // compare against it.
                p = new PropertyContainer(p, currentSpec);
            }
            // URI values are resolved when they are stored, because the rule's base URI or the
            // node's base URI is only known at this point.
            if ((baseUri != null || node != null)
                    && p.getValue().containsURI())
            {
                if (baseUri == null && node != null)
                {
                    try
                    {
                        // The base URI is read by reflection from the node's getBaseURI method.
                        // Any exception, such as the method being absent, leaves the base URI
                        // null.
                        baseUri = (String) node.getClass()
                                .getMethod("getBaseURI", null)
                                .invoke(node, null);
                    } catch (Exception e)
                    {
                        baseUri = null;
                    }
                }
                p.setValue(p.getValue().resolveUriString(baseUri));
            }

            this.addPropertyInternal(p);
        }
    }

    /**
     * Script-facing setter: the value text is trimmed and goes through addProperty. It is subject
     * to the read-only check and shorthand expansion, but not to specificity.
     */
    @Override
    public void setProperty(final java.lang.String propertyName,
            final java.lang.String value,
            final java.lang.String priority)
            throws org.w3c.dom.DOMException
    {
        this.addProperty(new NonOMProperty(propertyName, value.trim(), priority));
        
    }

    /**
     * Fills in only the names this style lacks, so values already present always stay. Shorthands
     * in st are expanded and each missing longhand is added. Other entries are keyed by their
     * alias-resolved name.
     */
    @Override
    @HideFromJs
    public void addMissingProperties(CSSStyleDeclarationImpl st)
    {
        if (this.isReadOnly() || st == null || st == this)
        {
            return;
        }
        String prev = null;
        for (Iterator it = st.getPropertyEntryIterator(); it.hasNext();)
        {
            final Map.Entry e = (Map.Entry) it.next();
            final String name = resolveAlias((String) e.getKey());
            // Shorthand entries are split first, so a longhand this style already has is kept,
            // while its missing siblings are still added.
            if (DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET.contains(name))
            {
                NonOMProperty[] shorties = expandShorthand(new NonOMProperty((Property) e.getValue())); 
                if (shorties != null)
                {
                    for (int i = shorties.length-1; i >= 0; i--)
                    {
                        NonOMProperty shorty = normalizeProperty(shorties[i], properties);
                        if (shorty != null)
                        {
                            String shortyName = shorty.getName();
                            if (!properties.containsKey(shortyName))
                            {
                                properties.put(shortyName, shorty);
                            }
                        }
                    }
                }
            } else if (!this.properties.containsKey(name))
            {
                // Entries that are not shorthands are cast to NonOMProperty here, so the source
                // map must hold that type for them.
                final NonOMProperty p = normalizeProperty((NonOMProperty) e.getValue(), this.properties);
                this.properties.put(name, p);
            }
        }
    }

    /**
     * Resolves relative and keyword values against the parent style, fills in defaults for the
     * cached properties, removes shorthand properties and marks this declaration read-only.
     * 
     * @param node the styled node, may be null
     * @param parent the computed parent style, may be null
     * @param d optional deduper for the resulting property map
     */
    @HideFromJs
    public void makeComputed(final Node node, final ComputedCSSStyleDeclaration parent, Deduper d)
    {
        // Computing twice has no effect. A style becomes read-only exactly once, here at the end.
        if (this.readOnly)
        {
            return;
        }
        assert parent != this;
        assert parent == null || parent.isReadOnly();
        // The parent must be linked before any resolveProperty call, since inheritance walks
        // follow parentStyle.
        this.parentStyle = parent;
        short position = 308;
        boolean fontProcessingOmitted = false;

        // No node, a parent, and no parent rule: the whole font-to-column-rule block below is then
        // skipped, shorthands included. Only the cached fields and -ro-display are set.
        if (node == null && parent != null && this.getParentRule() == null)
        {
            fontProcessingOmitted = true; // in case of anonymous table role
        }
        assert this.getParentRule() == null
                || this.getParentRule().getType() == 106;

        /* ==========================================
         *        CACHED PROPERTIES RESOLVER
         * ======================================== */
        this.displayProperty = this.resolveProperty("display");
        this.floatProperty = this.resolveProperty("float");
        this.positionProperty = this.resolveProperty("position");
        this.contentProperty = this.resolveProperty("content");
        // white-space is looked up through the ancestors' cached fields, which their own
        // makeComputed calls filled.
        this.whiteSpaceProperty = this.findFallbackProperty("white-space");
        // Kept as the raw entry: absence stays null and no default or inherited value is used.
        this.replacedElementProperty = this.getPropertyDeclarationRaw("-ro-replacedelement");

        /* ==========================================
         *            CONTENT PROCESSING
         * ======================================== */
        if (node != null || this.getParentRule() == null
                || this.getParentRule().getType() == 106)
        {
            PropertyInterface pd = this.contentProperty;
            CSSValueImpl v = pd.getValue();
            // A content value with code 4 that is an identifier becomes VALUE_NONE, keeping its
            // importance. addProperty still writes because the style is not yet read-only.
            if (v.isNumericalStringValue((short) 4)
                    && v.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
            {
                this.contentProperty = new NonOMProperty("content",
                        ComputedCSSStyleDeclarationStatics.VALUE_NONE, pd.isImportant());
                this.addProperty(this.contentProperty);
            }
        }

        /* ==========================================
         *            FONTSIZE PROCESSING
         * ======================================== */
        if (!fontProcessingOmitted)
        {
            NonOMProperty property;
            CSSValueImpl v, r;
            // The color is resolved once here and reused later as the fallback for the border,
            // outline and column rule colours.
            final NonOMProperty colorCssValue = (NonOMProperty) this.resolveProperty
                    ("color");
            final NonOMProperty fontSize =
                    (NonOMProperty) this.resolveProperty("font-size");

            v = fontSize.getValue();
            r = null;

            // - convert relative font-size values to absolute font-sizes //
            if (!v.isAbsoluteLength())
            {
                // Relative lengths and percentages resolve against the parent's resolved font
                // size, or against the default font size when there is no parent.
                if (v.isRelativeLengthOrPercentage())
                {
                    // Without a parent style the default font size is used as the base.
                    final PropertyInterface parentFontSize = parent != null ? parent
                            .resolveProperty("font-size")
                            : ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration("font-size");
                    r = v.resolveRelativeValue(parentFontSize.getValue());
                } else
                {
                    // Keyword codes map to fixed table sizes. The default branch sits in the
                    // middle of the cases, but any code not listed gives medium.
                    switch (v.getNumericalStringValue())
                    {
                        case 231:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_LARGE;
                            break;
                        }
                        case 230:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_LARGE;
                            break;
                        }
                        case 229:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_LARGE;
                            break;
                        }
                        default:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
                            break;
                        }
                        case 226:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_SMALL;
                            break;
                        }
                        case 228:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_SMALL;
                            break;
                        }
                        case 227:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_SMALL;
                            break;
                        }
                        case 232:
                        case 233:
                        {
                            float parentFontsize;
                            // 232 steps one table entry down and 233 one up, measured from the
                            // parent's size in points. This branch reads the parent without a null
                            // check, so it needs a parent.
                            boolean isSmaller = v.getNumericalStringValue() == 232;
                            final CSSValueImpl parentFontSize = parent.resolveProperty(
                                    "font-size").getValue();
                            parentFontsize = parent.resolveProperty("font-size").getValue()
                                    .getFloatValue(CSSPrimitiveValue.CSS_PT);
                            final float[] sizes = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM;
                            // The empty loop leaves idx at the largest table size not above the
                            // parent size, or at -1 when the parent is smaller than every entry.
                            int idx = sizes.length - 1;
                            for (; idx >= 0 && sizes[idx] > parentFontsize; idx--)
                            { // linear search for the largest size not above the parent size //
                            }
                            int targetIdx = idx + (isSmaller ? -1 : 1);
                            // The scaling fallback is used when the step leaves the table or the
                            // parent lies outside it. For example, with a parent at 40pt above the
                            // last entry, larger gives 40 × 1.2 = 48pt and smaller gives 40 × 0.85
                            // = 34pt.
                            if (targetIdx < 0 || targetIdx >= sizes.length
                                    || targetIdx >= sizes.length - 1
                                    && sizes[sizes.length - 1] != parentFontsize
                                    || idx < 0
                                    || idx >= sizes.length - 1
                                    && sizes[sizes.length - 1] != parentFontsize)
                            {
                                r = parentFontSize.scaleValue(isSmaller ? 0.85f : 1.2f);
                            } else if (sizes[idx] == parentFontsize)
                            {
                                // An exact table match takes the neighbouring table value
                                // directly.
                                r = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE[targetIdx];
                            } else
                            {
                                // interpolate between the neighbouring table sizes //
                                float upper = sizes[targetIdx];
                                float lower = sizes[targetIdx + 1];
                                float thisLower = sizes[idx];
                                // The parent's relative position in its interval is carried into
                                // the next interval. For example, with table entries 10, 12 and 14
                                // and a parent of 11, larger gives factor (11−10)/(12−10) = 0.5
                                // and a value of 12 + (14−12) × 0.5 = 13pt.
                                float factor = (parentFontsize - thisLower)
                                        / (sizes[idx + 1] - thisLower);
                                float value = upper + (lower - upper) * factor;
                                r = new CSSValueImpl(LexicalUnitImpl.createPoint(null, value));
                            }

                            break;
                        }
                    }
                }
                if (r != null)
                {
                    v = r;
                    assert v.isAbsoluteLength();
                }
            }

            // - convert font-size below min-font-size to non-0 value the font-size value is now an //
            // absolute length due to our above processing: //
            float floatValue = v.getFloatValue(CSSPrimitiveValue.CSS_PT);
            // v is now absolute. Sizes above 0 and below 1pt become the minimum size, and zero or
            // negative sizes become medium.
            if (floatValue < 1.0f)
            {
                if (floatValue > 0)
                {
                    r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MIN;
                } else
                {
                    r = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
                }
            }

            // - store resolved and checked font-size if it was changed //
            if (r != null)
            {
                v = r;
                // A changed size is stored with its original importance. v stays the final
                // absolute size, and every font-relative length below is resolved against it.
                if (!fontProcessingOmitted)
                {
                    this.addProperty(fontSize.copy("font-size", v));
                }
            }

            /* ==========================================
             *            FONT-WEIGHT PROCESSING
             * ======================================== */
            this.resolveProperty("font-weight");

            // Keyword codes for font-weight: 4 gives the normal weight and 238 gives bold. Other
            // non-zero codes are taken relative to the parent weight, which is 550 when there is
            // no parent.
            PropertyInterface fontWeightPdBase = this
                    .resolveProperty("font-weight");

            final CSSValueImpl fontWeight = ((NonOMProperty) fontWeightPdBase).getValue();
            {
                short noval;
                noval = fontWeight.getNumericalStringValue();
                if (noval != 0)
                {
                    if (noval == 4)
                    {
                        r = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_NORMAL;
                    } else if (noval == 238)
                    {
                        r = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_BOLD;
                    } else
                    {
                        float parentFontWeight = 550;

                        if (parent != null)
                        {
                            final PropertyInterface parentFontWeightPd = parent
                                    .resolveProperty("font-weight");
                            final CSSPrimitiveValue value = parentFontWeightPd.getValue();
                            assert value.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER;
                            parentFontWeight = value
                                    .getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
                        }

                        switch (noval)
                        {
                            // Code 239 adds 200, capped at 900. For example, a parent of 400 gives
                            // 600, and a parent of 800 gives 900.
                            case 239:
                            {
                                parentFontWeight = Math.min(parentFontWeight + 200f,
                                        900f);
                                break;
                            }
                            // Code 237 subtracts 200, floored at 100. For example, a parent of 250
                            // gives 100. Any other code keeps the parent weight unchanged.
                            case 237:
                            {
                                parentFontWeight = Math.max(parentFontWeight - 200f,
                                        100f);
                                break;
                            }
                            default:
                            {
                            }
                        }
                        r = new CSSValueImpl(LexicalUnitImpl.createNumber(null,
                                parentFontWeight));
                    }
                    setPropertyValue("font-weight", r);
                } else if (noval == 0
                        && fontWeight.getPrimitiveType() != CSSPrimitiveValue.CSS_NUMBER)
                { // - set inherited value as numeric value if it was not numeric //
                    // canDefault is true, so this style's own entry is skipped and the parent's
                    // cascaded weight, or the default, is stored in its place.
                    CSSValueImpl inheritedWeight = ((NonOMProperty) this
                            .resolvePropertyOrDefault("font-weight", true))
                            .getValue();
                    inheritedWeight.getNumericalStringValue();
                    setPropertyValue("font-weight", inheritedWeight);
                }
            }

            /* ==========================================
             *   BACKGROUND-POSITION PROCESSING
             * ======================================== */
            {
                final CSSValueImpl v1 = ((NonOMProperty) this
                        .resolveProperty("background-position")).getValue();
                boolean posChange = false;
                CSSValueImpl vHorizontal, vVertical;
                // A list supplies horizontal and vertical at items 0 and 1. A single value is
                // horizontal, with VALUE_CENTER as the vertical part.
                if (v1.getCssValueType() == CSSPrimitiveValue.CSS_VALUE_LIST)
                {
                    vHorizontal = (CSSValueImpl) v1.item(0);
                    vVertical = (CSSValueImpl) v1.item(1);
                } else
                {
                    vHorizontal = v1;
                    vVertical = ComputedCSSStyleDeclarationStatics.VALUE_CENTER;
                }
                short h, vert;
                short noval;

                // swap if the values are given in vertical-horizontal order //
                noval = vHorizontal.getNumericalStringValue();
                vert = vVertical.getNumericalStringValue();
                // If the first value holds a code that only the vertical switch handles, or the
                // second holds a code that only the horizontal switch handles, the pair is swapped
                // so that each switch sees its own axis.
                if (noval == 159 || noval == 161
                        || vert == 162 || vert == 160)
                {
                    r = vVertical;
                    vVertical = vHorizontal;
                    vHorizontal = r;
                    h = noval;
                    noval = vert;
                    vert = h;
                }

                scope_bgpos:
                {
                    r = null;
                    // Horizontal codes 160, 162 and 163 become 100%, 0% and 50%. Vertical codes
                    // 159, 161 and 163 below become 0%, 100% and 50%. Other values pass through
                    // unchanged.
                    switch (noval)
                    {
                        case 160:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
                            posChange = true;
                            break;
                        }
                        case 162:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
                            posChange = true;
                            break;
                        }
                        case 163:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
                            posChange = true;
                            break;
                        }
                    }
                    if (r != null)
                    {
                        vHorizontal = r;
                    }
                }
                scope_bgpos:
                {
                    r = null;
                    switch (vert)
                    {
                        case 159:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
                            posChange = true;
                            break;
                        }
                        case 161:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
                            posChange = true;
                            break;
                        }
                        case 163:
                        {
                            r = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
                            posChange = true;
                            break;
                        }
                    }
                    if (r != null)
                    {
                        vVertical = r;
                    }
                }

                // The property is rewritten as a two-item value only when a keyword was mapped.
                // Unmapped lengths keep their original form.
                if (posChange)
                {
                    final CSSValueImpl cominatedPosRepresentation = new CSSValueImpl(
                            vHorizontal,
                            vVertical);
                    this.setPropertyValue("background-position",
                            cominatedPosRepresentation);
                }
            }

            /* ==========================================
             *   BORDER AND OUTLINE COLOR PROCESSING
             * ======================================== */
            {
                // For each of the five color names: when the value is absent or not a color,
                // transparent or the "rodefault" text, it is replaced by the element color. The
                // name at index 4 is also replaced when its value has code 158.
                for (int idx = 0; idx < 5; idx++)
                {
                    final String propertyName = ComputedCSSStyleDeclarationStatics.COMPUTION_COLOR_NAMES[idx];
                    property = (NonOMProperty) this.resolveProperty(propertyName);
                    final CSSValueImpl cssValue;
                    if (property != null)
                    {
                        cssValue = property.getValue();
                    } else
                    {
                        cssValue = null;
                    }
                    // Testing for null first keeps the later method calls from running on a
                    // missing value.
                    if (cssValue == null
                            || idx == 4
                            && cssValue
                                    .isNumericalStringValue((short) 158)
                            || !(cssValue.isColorOrTransparent()
                            || cssValue.getCssText().equalsIgnoreCase(
                                    "rodefault")))
                    {
                        this.addProperty(colorCssValue.copy(propertyName,
                                colorCssValue.getValue()));
                    }
                }
            }

            /* ==========================================
             *        BORDER/OUTLINE WIDTH PROCESSING
             * ======================================== */
            // the width is treated as zero when the style value is 1
            {
                short noval;

                for (int idx = 0; idx < 5; idx++)
                {
                    String borderStylePropName = ComputedCSSStyleDeclarationStatics.COMPUTION_STYLE_NAMES[idx];
                    String borderWidthPropName = ComputedCSSStyleDeclarationStatics.COMPUTION_WIDTH_NAMES[idx];
                    PropertyInterface styleProperty = this
                            .resolveProperty(borderStylePropName);
                    noval = styleProperty.getValue().getNumericalStringValue();
                    property = (NonOMProperty) this.resolveProperty(borderWidthPropName);
                    // A style code of 1 forces code 1 into applyBorderWidth, which turns it into a
                    // zero width whatever width was declared.
                    if (noval == 1)
                    {
                        noval = 1;
                    } else
                    {
                        noval = property.getValue().getNumericalStringValue();
                    }
                    // v, the final font size, is the base used for font-relative widths.
                    applyBorderWidth(property, noval, v);
                }
            }

            /* ==========================================
             *           BORDERSPACING PROCESSING
             * ======================================== */
            {
                final CSSValueImpl bsv = ((NonOMProperty) this
                        .resolveProperty("border-spacing")).getValue();
                boolean posChange = false;
                CSSValueImpl vHorizontal, vVertical;
                if (bsv.getCssValueType() == CSSPrimitiveValue.CSS_VALUE_LIST)
                {
                    vVertical = (CSSValueImpl) bsv.item(1);
                    vHorizontal = (CSSValueImpl) bsv.item(0);
                } else
                {
                    // A single spacing value is used for both axes and always rewritten as a pair,
                    // so after computing the property always holds a two-item value.
                    vHorizontal = bsv;
                    vVertical = bsv;
                    posChange = true;
                }

                // Only font-relative lengths are resolved here, against the computed font size.
                // Other units stay as declared.
                if (vHorizontal.isFontRelativeLength())
                {
                    vHorizontal = vHorizontal.resolveRelativeValue(v);
                    posChange = true;
                }

                if (vVertical.isFontRelativeLength())
                {
                    vVertical = vVertical.resolveRelativeValue(v);
                    posChange = true;
                }

                if (posChange)
                {
                    final CSSValueImpl cominatedPosRepresentation = new CSSValueImpl(
                            vHorizontal,
                            vVertical);
                    this.setPropertyValue("border-spacing",
                            cominatedPosRepresentation);
                }
            }

            /* ==========================================
             *         CLIP LENGTH UNIT PROCESSING
             * ======================================== */
            {
                final String clip = "clip";
                final CSSValueImpl cv = (r = ((NonOMProperty) this
                        .resolveProperty(clip)).getValue());
                // Only rect values are resolved. Other clip values are left alone.
                if (cv.getPrimitiveType() == CSSPrimitiveValue.CSS_RECT)
                {
                    r = cv.resolveRelativeValue(v);
                    this.setPropertyValue(clip, r);
                }
            }

            /* ==========================================
             *      RELATIVE COORDINATES PROCESSING
             * ======================================== */
            {
                // A custom primitive value (type 32767) counts as 311 when its text is "running",
                // and as 308 otherwise.
                if (this.positionProperty.getValue().getPrimitiveType() == 32767)
                {
                    if (this.positionProperty.getValue().getStringValue().equals("running"))
                    {
                        position = 311;
                    } else
                    {
                        position = 308;
                    }
                } else
                {
                    position = this.positionProperty.getNumericalStringValue();
                }
                // Coordinates are processed only for position codes other than 308 and 311.
                if ((position != 308) && (position != 311))
                {
                    // the separated coordinates are kept for position value 309 //
                    final CSSValueImpl[] relativeProperties = position == 309
                            ? new CSSValueImpl[ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.length]
                            : null;

                    for (int idx = 0; idx < ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.length; idx++)
                    {
                        final String s = ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS[idx];
                        CSSValueImpl coordinate = this.resolveProperty(s).getValue();
                        // Values of primitive type 2 or code 2 are kept. Other non-lengths become
                        // auto, and font-relative lengths are resolved against the font size.
                        if (coordinate.getPrimitiveType() != 2
                                && coordinate.getNumericalStringValue() != 2)
                        { // replace non-length values with auto //
                            if (!coordinate.isLength())
                            {
                                this.setPropertyValue(s, coordinate = CSSStyleDeclarationImplStatics.VALUE_AUTO);
                            } else if (coordinate.isFontRelativeLength())
                            {
                                 { // resolve font relative positions //
                                    coordinate = coordinate.resolveRelativeValue(v);
                                    this.setPropertyValue(s, coordinate);
                                }
                            }
                        }

                        if (position == 309)
                        {
                            relativeProperties[idx] = coordinate;
                        }
                    }

                    // For code 309, the horizontal and vertical pairs are reduced to one offset
                    // each. When both entries of a pair have code 2, both sides become 0.
                    // Otherwise the opposite side is set to the negated value, for example 10pt
                    // becoming −10pt.
                    if (position == 309)
                    {
                        // Entry 3 takes precedence unless the direction property has code 208. In
                        // that case, or when entry 3 has code 2, entry 1 is used instead.
                        short noval = relativeProperties[3].getNumericalStringValue();
                        final short noval2 = relativeProperties[1].getNumericalStringValue();
                        if (noval == 2 && noval2 == 2)
                        {
                            this.setPropertyValue("left", ComputedCSSStyleDeclarationStatics.VALUE_0);
                            this.setPropertyValue("right", ComputedCSSStyleDeclarationStatics.VALUE_0);
                        } else if (noval != 2
                                && !this.resolveProperty("direction")
                                        .isNumericalStringValue((short) 208))
                        {
                            this.setPropertyValue("right",
                                    relativeProperties[3].scaleValue(-1f));
                        } else
                        {
                            this.setPropertyValue("left",
                                    relativeProperties[1].scaleValue(-1f));
                        }
                        // Entry 0 decides. If it has code 2, entry 2 drives top; otherwise bottom
                        // becomes entry 0 negated.
                        noval = relativeProperties[0].getNumericalStringValue();
                        final short noval3 = relativeProperties[2].getNumericalStringValue();
                        if (noval == 2)
                        {
                            if (noval3 == 2)
                            {
                                this.setPropertyValue("top", ComputedCSSStyleDeclarationStatics.VALUE_0);
                                this.setPropertyValue("bottom", ComputedCSSStyleDeclarationStatics.VALUE_0);
                            } else
                            {
                                this.setPropertyValue("top",
                                        relativeProperties[2].scaleValue(-1f));
                            }
                        } else
                        {
                            this.setPropertyValue("bottom",
                                    relativeProperties[0].scaleValue(-1f));
                        }
                    }
                }

            }

            /* ==========================================
             *        DISPLAY TYPE ADJUSTMENT
             * ======================================== */
            {
                // Display code 1 skips every adjustment below except the later position 311 check.
                final short display = this.displayProperty.getValue()
                        .getNumericalStringValue();
                if (1 != display)
                {
                    boolean fixNecessary = false;
                    // Position codes 310 and 165 clear float to none and force the display fix.
                    // Otherwise the fix applies to floated boxes and to the root element.
                    if (position == 310 || position == 165)
                    { // float is reset for these position values //
                        this.floatProperty = new NonOMProperty("float",
                                ComputedCSSStyleDeclarationStatics.VALUE_NONE,
                                this.floatProperty.isImportant());
                        this.addProperty(this.floatProperty);
                        fixNecessary = true;
                    } else
                    {
                        if (this.floatProperty.getValue().isFloated())
                        {
                            fixNecessary = true;
                        } else if (isChildOfDocument(node))
                        {
                            fixNecessary = true;
                        }
                    }
                    if (fixNecessary)
                    {
                        // When the fix applies, the listed display codes become block and code 215
                        // becomes table. Any other display code stays as it is.
                        switch (display)
                        {
                            default:
                            {
                                break;
                            }
                            case 209:
                            case 212:
                            case 213:
                            case 216:
                            case 217:
                            case 218:
                            case 219:
                            case 220:
                            case 221:
                            case 222:
                            case 223:
                            {
                                this.displayProperty = new NonOMProperty("display",
                                        ComputedCSSStyleDeclarationStatics.VALUE_BLOCK,
                                        this.displayProperty.isImportant());
                                this.addProperty(this.displayProperty);
                                break;
                            }
                            case 215:
                            {
                                this.displayProperty = new NonOMProperty("display",
                                        ComputedCSSStyleDeclarationStatics.VALUE_TABLE,
                                        this.displayProperty.isImportant());
                                this.addProperty(this.displayProperty);
                                break;
                            }
                        }
                    }
                }

                // For position 311 with display codes 216–223, the local code returns to 308 and
                // only the cached positionProperty field is replaced. As a result, -ro-display is
                // then resolved normally below instead of being set to none.
                if (position == 311)
                {
                    switch (display)
                    {
                        case 216:
                        case 217:
                        case 218:
                        case 219:
                        case 220:
                        case 221:
                        case 222:
                        case 223:
                        {
                            position = 308;
                            this.positionProperty = new NonOMProperty("position",
                                    "static",
                                    this.positionProperty.isImportant());
                        }
                    }
                }
            }

            resetCoordinatesForTag: 
            {
                // Length properties listed in SIZE_NAMES and RELATIVE_PROPERTYNAMES have
                // font-relative values resolved against the computed font size. The second list
                // tolerates names that resolve to null.
                for (int i = 0; i < ComputedCSSStyleDeclarationStatics.SIZE_NAMES.length; i++)
                {
                    final String tagName = ComputedCSSStyleDeclarationStatics.SIZE_NAMES[i];
                    r = ((NonOMProperty) this.resolveProperty(tagName)).getValue();

                    if (r.isFontRelativeLength())
                    {
                        this.setPropertyValue(tagName, r.resolveRelativeValue(v));
                    }
                }

                for (int i = 0; i < ComputedCSSStyleDeclarationStatics.RELATIVE_PROPERTYNAMES.length; i++)
                {
                    final String tagName = ComputedCSSStyleDeclarationStatics.RELATIVE_PROPERTYNAMES[i];
                    final NonOMProperty p = (NonOMProperty) this.resolveProperty(tagName);
                    if (p != null)
                    {
                        r = p.getValue();
                        if (r.isFontRelativeLength())
                        {
                            this.setPropertyValue(tagName, r.resolveRelativeValue(v));
                        }
                    }
                }
            }

            /* ==========================================
             *                 LINE HEIGHT
             * ======================================== */
            {
                // A relative or percentage line-height is resolved against the font size. A
                // relative vertical-align is then resolved against that line height, but only when
                // the line height is itself a length or percentage.
                CSSValueImpl lineHeightValue = ((NonOMProperty) this
                        .resolveProperty("line-height")).getValue();
                if (lineHeightValue.isRelativeLengthOrPercentage())
                {
                    lineHeightValue = lineHeightValue.resolveRelativeValue(v);
                    this.setPropertyValue("line-height", lineHeightValue);
                }
                final CSSValueImpl verticalAlignValue = ((NonOMProperty) this
                        .resolveProperty("vertical-align")).getValue();
                if (verticalAlignValue.isRelativeLengthOrPercentage())
                {
                    if (lineHeightValue.isLengthOrPercentage())
                    {
                        this.setPropertyValue("vertical-align",
                                verticalAlignValue.resolveRelativeValue(lineHeightValue));
                    }
                }
            }
            
            /*===========================================
             *               WORD SPACING
             *==========================================*/
            
            {
                final CSSValueImpl wordSpacingValue = ((NonOMProperty) this.resolveProperty("word-spacing")).getValue();
                r = null;
                // Code 4 sets word-spacing to 0; font-relative values are resolved against the
                // font size.
                if(wordSpacingValue.isNumericalStringValue((short) 4))
                { this.setPropertyValue("word-spacing", ComputedCSSStyleDeclarationStatics.VALUE_0);
                }else if(wordSpacingValue.isFontRelativeLength())
                { this.setPropertyValue("word-spacing", wordSpacingValue.resolveRelativeValue(v));
                }
            }

            /*===========================================
             *            column rule width
             *==========================================*/
            {
                final NonOMProperty ccv = (NonOMProperty) this
                        .resolveProperty("column-rule-width");
                // The column rule width uses the same keyword and unit mapping as the border
                // widths, from its own code.
                final short noval = ccv.getValue().getNumericalStringValue();
                applyBorderWidth(ccv, noval, v);
            }

            /*===========================================
             *            column-rule-color
             *==========================================*/
            {
                final NonOMProperty ccv = (NonOMProperty) this
                        .resolveProperty("column-rule-color");
                // A missing or non-color column rule color falls back to the element color, as the
                // border colors do.
                if (ccv == null || !ccv.getValue().isColorOrTransparent())
                {
                    this.addProperty(colorCssValue.copy("column-rule-color",
                            colorCssValue.getValue()));
                }
            }
            
            // Shorthand names are dropped once their longhands are resolved, so a computed map
            // holds only longhands.
            this.properties.keySet().removeAll(DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET);
        }
        
        // Position 311 always gets -ro-display none. Otherwise the value is resolved normally, and
        // when nothing is found a copy of the display value is used.
        if(position == 311)
        {   this.roDisplayProperty = new NonOMProperty("-ro-display", new CSSValueImpl("none"));
        } else
        { this.roDisplayProperty = this.resolveProperty("-ro-display");
          if(this.roDisplayProperty == null)
          {    this.roDisplayProperty = new NonOMProperty("-ro-display", new CSSValueImpl(this.displayProperty.getValue()));
          }
        }
        // Freezing comes after every write above; from here on addProperty and removeProperty have
        // no effect.
        this.markReadOnly();
        // The deduper may hand back a different map instance, which replaces this style's map.
        if (d != null)
        { this.properties = d.dedupe(this.properties);
        }
    }

    /**
     * Maps a border-width code to an absolute width and stores it under the property's own name.
     * Nothing is written when no case applies.
     */
    private void applyBorderWidth(final NonOMProperty property,
            short noval, CSSValueImpl fontSize)
    {
        CSSValueImpl r = null;
        switch (noval)
        {
            // Codes 1 and 305 give zero. Codes 183, 182 and 181 give the thick, medium and thin
            // widths.
            case 1:
            case 305:
            {
                r = ComputedCSSStyleDeclarationStatics.VALUE_0;
                break;
            }
            case 183:
            {
                r = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THICK;
                break;
            }
            case 182:
            {
                r = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
                break;
            }
            case 181:
            {
                r = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THIN;
                break;
            }
            default:
            {
                // Other values: font-relative lengths are resolved against fontSize. Values that
                // are neither absolute nor the "rodefault" text become medium. Absolute lengths
                // stay as written.
                CSSValueImpl v2 = property.getValue();
                if (v2.isFontRelativeLength())
                {
                    r = v2.resolveRelativeValue(fontSize);
                } else if (!v2.isAbsoluteLength()
                        && !v2.getCssText().equalsIgnoreCase("rodefault"))
                { // fall back to a medium width
                    r = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
                }
            }
        }
        if (r != null)
        {
            setPropertyValue(property.getName(), r);
        }
    }

    /**
     * A property that carries the specificity of the rule it came from.
     */
    public static class PropertyContainer extends NonOMProperty implements Comparable
    {
        private static final long serialVersionUID = -2344172903263270946L;

        /**
         * Specificity of the rule that supplied the declaration. Cascade comparisons read it. It
         * is never null after construction through the NonOMProperty constructors, as long as
         * SPECIFICITY_NULL is set.
         */
        private SpecificityImpl specificity;

        public PropertyContainer(
                final String propertyName,
                final CSSValueImpl value,
                final boolean important,
                final SpecificityImpl specificity)
        {
            super(propertyName, value, important);
            this.specificity = specificity;
        }

        public PropertyContainer(final NonOMProperty property,
                final SpecificityImpl specificity)
        {
            this(property.getName(), property.getValue(),
                    property.isImportant(), specificity);
            // A null specificity is taken from the source when that is itself a PropertyContainer,
            // and set to SPECIFICITY_NULL otherwise.
            if (specificity == null)
            {
                this.specificity = (property instanceof PropertyContainer)
                        ? ((PropertyContainer) property).getSpecificity()
                        : SpecificityImpl.SPECIFICITY_NULL;
            }
        }

        public PropertyContainer(final NonOMProperty property)
        {
            this(property, null);
        }

        /**
         * Renamed copies keep importance and specificity, so an alias rename does not lose its
         * cascade rank.
         */
        @Override
        public NonOMProperty copy(String newName, CSSValueImpl v)
        {
            return new PropertyContainer(newName, new CSSValueImpl(v),
                    this.isImportant(), specificity);
        }

        /**
         * Ties from the base comparison are broken by specificity. A plain NonOMProperty counts as
         * specificity compareTo(0, 0), so any container with a higher specificity ranks above it.
         */
        @Override
        public int compareTo(final Object o)
        {
            final int i = super.compareTo(o);
            if (i == 0)
            {
                if (!(o instanceof PropertyContainer))
                {
                    return specificity.compareTo(0, (short) 0);
                } else
                {
                    return specificity
                            .compareTo(((PropertyContainer) o).specificity);
                }
            } else
            {
                return i;
            }
        }

        public SpecificityImpl getSpecificity()
        {
            return specificity;
        }

        protected void setSpecificity(SpecificityImpl spec)
        {
            this.specificity = spec;
        }

        /**
         * The tree navigation methods return null: a container does not sit in the CSS node tree.
         */
        @Override
        public AbstractCSSNode getParent()
        {
            return null;
        }

        @Override
        public AbstractCSSNode getFirstChild()
        {
            return null;
        }

        @Override
        public AbstractCSSNode getNextSibling()
        {
            return null;
        }

        @Override
        public AbstractCSSNode getPreviousSibling()
        {
            return null;
        }
    }

    /**
     * The copy is a new editable style with empty property caches. Derived-style methods edit it
     * and then compute it.
     */
    @Override
    public Object clone()
    {
        return new ComputedCSSStyleDeclaration(this);
    }

    /**
     * Empty override: changes to a computed style raise no style change events.
     */
    @Override
    protected void fireEvent(StyleChangeEvent ev)
    {
    }

    /**
     * Like PropertyContainer, a computed style is detached from the CSS node tree, so each
     * navigation method returns null.
     */
    @Override
    public AbstractCSSNode getParent()
    {
        return null;
    }

    @Override
    public AbstractCSSNode getFirstChild()
    {
        return null;
    }

    @Override
    public AbstractCSSNode getLastChild()
    {
        return getFirstChild();
    }

    @Override
    public AbstractCSSNode getNextSibling()
    {
        return null;
    }

    @Override
    public AbstractCSSNode getPreviousSibling()
    {
        return null;
    }
    
    /**
     * Returns −1 for the CSSOM type.
     */
    @Override
    public int getCSSOMType()
    {   return -1;
    }
}
