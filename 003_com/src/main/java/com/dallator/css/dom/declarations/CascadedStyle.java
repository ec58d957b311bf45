/*
 * Keeps the declared CSS values of one style block, each with its specificity, importance and
 * source, and answers lookups by falling back to the parent chain for inherited properties and to
 * initial values otherwise. Rule-driven input (cascadeFrom, cascadeFromStyle) goes through
 * cascadeValue, which expands shorthands and stores a value only when the storage's shouldReplace
 * test passes. Direct input (putProperty, putValue, setProperty) expands shorthands, maps
 * column-break properties and resolves aliases in putBuffered and putResolved, then overwrites.
 * Known properties live in a storage map that starts as a small ArrayDeclarationMap and becomes an
 * IndexedStyleMap once a put reports it is full. The single scratchBuffer field is reused and
 * cleared by each put path, so calls on one instance must not overlap.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.RuleIdentifier;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Cascaded (non-computed) CSS value set - {@link CSSStyleDeclaration} that maintains the declared
 * values and specificities of CSS properties. {@link InitialValues2} provides
 * initial values for undeclared properties.
 * <p>
 * {@link #clone()} yields a copy of this instance.
 * Instances can be frozen to ensure no updates happen by calling {@link #freeze()}.
 */
public class CascadedStyle implements CSSStyleDeclaration {

    /**
     * Pseudo-class combination this style was built for; fixed at construction and handed
     * unchanged to every copy made by the copy constructor.
     */
    @HideFromJs
    public final PseudoClassCombination pseudoClasses;
    /**
     * <code>true</code> iff this instances is frozen.
     */
    boolean frozen = false;
    /**
     * The parent style used for inherited lookups.
     */
    CascadedStyle parent = null;
    @HideFromJs
    public CascadedStyle sibling = null;
    /**
     * Rule keyword for this block, returned by getRuleType and carried into copies by the copy
     * constructor.
     */
    @HideFromJs
    public CssKeyword ruleType = null;
    /**
     * <code>true</code> iff this instance represents an inherited style block.
     */
    private boolean inherited;
    /**
     * The set of rule ids that provided the cascaded styles.
     */
    private HashSet<RuleIdentifier> ruleIds = new HashSet<>();
    /**
     * Flag set only by markLocked and read by isLocked; copies made by the copy constructor start
     * with the same value.
     */
    private boolean locked = false;
    /**
     * Named map for handled CSS properties.
     */
    private DeclarationBlock propertyValues = null;
    /**
     * Named map for custom values that are not backed by a {@link CssProperty}.
     */
    private StringKeyedDeclarations customValues = null;
    /**
     * Pending shorthand substitutions by property.
     */
    @HideFromJs
    public HashMap<CssProperty, PendingSubstitution> pendingSubstitutions;
    /**
     * Factory used to build every stored value; copies share the same instance with their source.
     */
    private final ValueFactoryImpl valueFactory;

    /**
     * Copies every known property of the parent, and its custom values too, because no property is
     * omitted.
     */
    public CascadedStyle(CascadedStyle parent) {
        this(parent, null);
    }

    /**
     * Initializes a new copy of the given {@code parent}.
     *
     * @param parent The parent style.
     */
    public CascadedStyle(CascadedStyle parent, Set<CssProperty> omitted) {
        // The copy takes its factory and pseudo-classes from the source, while frozen, inherited
        // and pendingSubstitutions keep their defaults rather than the source's values.
        valueFactory = parent.valueFactory;
        pseudoClasses = parent.pseudoClasses;
        // createSubset receives the omitted set so the copy's storage can leave those properties
        // out; with a null set the whole storage is passed on.
        propertyValues = parent.propertyValues != null ? parent.propertyValues.createSubset(omitted) : null;
        // Custom values survive only an unrestricted copy: any non-null omitted set, even an empty
        // one, leaves the copy without custom values.
        if (parent.customValues != null && omitted == null) {
            customValues = new StringKeyedDeclarations(parent.customValues);
        } else {
            customValues = null;
        }
        // The source becomes the parent, so a property that is missing or omitted in the copy is
        // still found through the inherited lookup when the property is inherited.
        this.parent = parent;
        // A fresh set, so rule ids added to the copy do not appear in the source.
        ruleIds = new HashSet<RuleIdentifier>(parent.getRuleIds());
        locked = parent.locked;
        ruleType = parent.ruleType;
    }

    /**
     * Constructs a new instance of an empty style declaration.
     */
    public CascadedStyle(ValueFactoryImpl valueFactory) {
        // Creates a block with no pseudo-classes; both value maps stay null until the first write
        // creates them.
        this(valueFactory, null);
    }

    public CascadedStyle(ValueFactoryImpl valueFactory, PseudoClassCombination pseudoClasses) {
        this.pseudoClasses = pseudoClasses;
        this.valueFactory = valueFactory;
    }


    // Map management
    public void chooseStorage(int size) {
        // Creates or grows storage for an expected number of declarations. With no storage, up to
        // 5 entries get an ArrayDeclarationMap of capacity 5 and more get an IndexedStyleMap, so
        // size 3 gives an array map and size 8 an indexed map. Existing storage is kept for size 0
        // or 1; for larger sizes only an array map whose capacity is below the size is upgraded,
        // so capacity 5 with size 8 upgrades while size 4 keeps it.
        if (propertyValues != null) {
            if (size <= 1) {
                // do nothing
            } else {
                if (propertyValues instanceof ArrayDeclarationMap) {
                    if (((ArrayDeclarationMap) propertyValues).capacity() < size) {
                        upgradeStorage(true);
                    }
                }
                // keep what's there
            }
        } else {
            if (size <= 5) {
                propertyValues = new ArrayDeclarationMap(valueFactory, 5);
            } else {
                propertyValues = new IndexedStyleMap(valueFactory);
            }
        }
    }

    /**
     * Simple class name of the current storage, or the text "null" before any storage exists.
     */
    String storageName() {
        if (propertyValues == null) {
            return "null";
        }
        return propertyValues.getClass().getSimpleName();
    }

    /**
     * Replaces any storage that is not yet an IndexedStyleMap by one holding the same entries
     * through merge; an existing indexed map is left alone, so repeated calls cost nothing.
     */
    private void upgradeStorage(boolean force) {
        if (propertyValues == null) {
            propertyValues = new IndexedStyleMap(valueFactory);
        } else {
            if (!(propertyValues instanceof IndexedStyleMap)) {
                IndexedStyleMap upgraded = new IndexedStyleMap(valueFactory);
                upgraded.merge(propertyValues);
                propertyValues = upgraded;
            }
        }
    }

    /**
     * Creates the custom-value map on first need so blocks without custom properties never
     * allocate it.
     */
    private void ensureCustomValues() {
        if (customValues == null) {
            customValues = new StringKeyedDeclarations(valueFactory);
        }
    }

    /**
     * Stores a known property directly, with no shorthand expansion, alias resolution or
     * specificity comparison; ignored once frozen.
     */
    public void cascadeDeclaration(CssProperty property, ComputedValue value) {
        if (isFrozen()) {
            return;
        }
        if (ValueStatistics.enabled) {
            ValueStatistics.INSTANCE.recordPropertyValue(property, value);
        }
        // With size 1 this only creates storage when none exists.
        chooseStorage(1);
        // A false result means the compact storage had no room; after upgrading to indexed storage
        // the same put is repeated.
        if (!propertyValues.putValue(property, value)) {
            upgradeStorage(true);
            propertyValues.putValue(property, value);
        }
    }

    /**
     * Stores a custom property by name, overwriting any earlier value for that name; ignored once
     * frozen.
     */
    public void cascadeCustomDeclaration(String property, ComputedValue value) {
        if (isFrozen()) {
            return;
        }
        ensureCustomValues();
        this.customValues.putValue(property, value);
    }

    /**
     * Removes all values other than the provided ones.
     *
     * @param includedProperties properties not to be removed.
     */
    public void removeExcept(Set<CssProperty> includedProperties) {
        // Only known properties are filtered; custom values are left as they are.
        if (propertyValues != null) {
            propertyValues.retainIf(p -> includedProperties.contains(p));
        }
    }

    /**
     * Drops every known property for which the predicate is true and keeps the rest.
     */
    public void removeMatching(Predicate<CssProperty> disabled) {
        if (propertyValues != null) {
            propertyValues.retainIf(disabled.negate());
        }
    }

    /**
     * Discards the whole custom map; a later custom write creates a new empty one.
     */
    public void clearCustomValues() {
        customValues = null;
    }

    /**
     * Overwrites with no source, no specificity and no importance.
     */
    public void putDeclaration(CssProperty property, ComputedValue value) {
        cascadeWithSource(property, value, null, null, false);
    }

    public void putDeclarationWithSource(CssProperty property, ComputedValue value, SourceInfo sourceInfo,
                                         SpecificityImpl specificity, boolean important) {
        cascadeWithSource(property, value, sourceInfo, specificity, important);
    }

    /**
     * Shared write path for known properties: records statistics when enabled, ensures storage,
     * then stores with putComputed and retries once after upgrading storage when the first attempt
     * is refused.
     */
    private void cascadeWithSource(CssProperty property, ComputedValue value, SourceInfo sourceInfo,
                                   SpecificityImpl specificity, boolean important) {
        if (isFrozen()) {
            return;
        }

        if (ValueStatistics.enabled) {
            ValueStatistics.INSTANCE.recordPropertyValue(property, value);
        }
        chooseStorage(1);
        if (!propertyValues.putComputed(property, value,
                sourceInfo, specificity, important)) {
            upgradeStorage(true);
            propertyValues.putComputed(property, value,
                    sourceInfo, specificity, important);
        }
    }

    /**
     * Custom counterpart of cascadeWithSource; the custom map is created when needed and is not
     * limited by size here.
     */
    private void cascadeCustomWithSource(String property, ComputedValue value, SourceInfo sourceInfo, SpecificityImpl specificity,
                                         boolean important) {
        if (isFrozen()) {
            return;
        }
        ensureCustomValues();
        this.customValues.putComputed(property, value, sourceInfo, specificity, important);
    }


    /**
     * Writes each local declaration as "name: value;" with " !important" before the semicolon when
     * flagged, known properties first and custom ones after, for example "color: red;margin: 0
     * !important;". Parent values are not included.
     */
    protected void appendDeclarations(StringBuilder sb) {
        if (propertyValues != null) {
            for (Iterator<Map.Entry<CssProperty, DeclaredValue>> i = propertyValues.entries(); i.hasNext(); ) {
                Map.Entry<CssProperty, DeclaredValue> entry = i.next();
                sb.append(entry.getKey())
                        .append(": ")
                        .append(entry.getValue().getValue());
                if (entry.getValue().isImportant()) {
                    sb.append(" !important");
                }
                sb.append(";");
            }
        }
        if (customValues != null) {
            for (Iterator<Map.Entry<String, DeclaredValue>> i = customValues.entries(); i.hasNext(); ) {
                Map.Entry<String, DeclaredValue> entry = i.next();
                sb.append(entry.getKey())
                        .append(": ")
                        .append(entry.getValue().getValue());
                if (entry.getValue().isImportant()) {
                    sb.append(" !important");
                }
                sb.append(";");
            }
        }
    }


    /**
     * Gets the value factory instance.
     *
     * @return the value factory instance.
     */
    public final ValueFactoryImpl getValueFactory() {
        return valueFactory;
    }

    /**
     * Freezes this instance and clears its values; no values will be accepted anymore.
     */
    @HideFromJs
    public void freeze() {
        // The flag is set before clearing so that every write path, which checks isFrozen first,
        // ignores later input; the maps stay allocated but empty, so non-local lookups then answer
        // from the parent or initial values.
        this.frozen = true;
        if (propertyValues != null) {
            propertyValues.clear();
        }
        if (customValues != null) {
            customValues.clear();
        }
    }

    /**
     * Returns the frozen state of this instance.
     *
     * @return <code>true</code> iff this instance is frozen.
     */
    @HideFromJs
    public boolean isFrozen() {
        return this.frozen;
    }

    @HideFromJs
    public boolean isPseudoRoot() {
        // This class never acts as a pseudo root.
        return false;
    }

    /**
     * Sets whether this instance represents an inherited style block.
     */
    @HideFromJs
    public final void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    /**
     * Returns <code>true</code> iff this instance represents an inherited style block.
     *
     * @return <code>true</code> iff this instance represents an inherited style block.
     */
    @HideFromJs
    public final boolean isInherited() {
        return inherited;
    }

    @HideFromJs
    public CssKeyword getRuleType() {
        return ruleType;
    }

    /**
     * A missing value counts the same as the inherit keyword.
     */
    private static final boolean isInheritValue(ComputedValue value) {
        return value == null || value.isInherit();
    }


    @HideFromJs
    public ComputedValue getValue(CssProperty property) {
        // Full lookup that can fall back to the parent chain or to initial values.
        return lookupValue(property, false);
    }

    /**
     * Gets the value from this block.
     */
    @HideFromJs
    public ComputedValue getValueOrNull(CssProperty property) {
        // Local lookup only: null when this block has no own value, with no parent or initial
        // fallback.
        return lookupValue(property, true);
    }

    @HideFromJs
    private ComputedValue lookupValue(CssProperty property, boolean localOnly) {
        // The local value wins whenever present, even when it is the inherit keyword, which is
        // returned as it stands.
        ComputedValue result = null;

        if (propertyValues != null) {
            result = propertyValues.getValue(property);
        }

        if (localOnly) {
            return result;
        }

        if (result == null) {
            // An inherited property with a parent is looked up recursively up the chain; otherwise
            // the initial value is used. So an inherited property missing everywhere ends as the
            // root's initial value, while a non-inherited property missing locally gets its
            // initial value even when the parent declares it.
            if (property.getInherited() && getParent() != null) {
                result = getParent().lookupValue(property, false);
            } else {
                result = InitialValues2.getInitialValue(property);
            }
        }

        return result;
    }

    @HideFromJs
    public ComputedValue getCustomValue(String property) {
        return lookupCustomValue(property, false);
    }

    @HideFromJs
    public ComputedValue getLocalCustomValue(String property) {
        return lookupCustomValue(property, true);
    }

    /**
     * Custom properties inherit along the whole parent chain no matter what they are named and
     * have no initial value, so the result is null when no block in the chain declares the name.
     */
    private ComputedValue lookupCustomValue(String propertyName, boolean local) {
        ComputedValue result = null;
        if (customValues != null) {
            result = customValues.getValue(propertyName);
        }
        if (!local) {
            if (result == null && getParent() != null) {
                result = getParent().lookupCustomValue(propertyName, false);
            }
        }
        return result;
    }

    @HideFromJs
    public ComputedValue findValue(String property) {
        // Names that do not resolve to a known property, after alias resolution, are treated as
        // custom property names.
        CssProperty cssProperty = PropertyAliases.findPropertyResolved(property, false, true);
        if (cssProperty != null) {
            return getValue(cssProperty);
        }
        return getCustomValue(property);
    }

    public ComputedValue getResolvedValue(CssProperty property) {
        // Maps an alias to its target property before the full lookup.
        return getValue(PropertyAliases.resolveAlias(property));
    }

    public DeclaredValue getCascadedValue(CssProperty property) {
        return lookupCascadedValue(property, false);
    }

    /**
     * Gets the cascaded value from this style.
     */
    @HideFromJs
    public DeclaredValue getLocalCascadedValue(CssProperty property) {
        return lookupCascadedValue(property, true);
    }

    /**
     * Unlike lookupValue this never falls back to initial values: a missing non-inherited
     * property, or one missing along the whole chain, gives null.
     */
    private DeclaredValue lookupCascadedValue(CssProperty property, boolean local) {
        DeclaredValue result = propertyValues != null ? propertyValues.get(property) : null;
        if (result == null && !local && property.getInherited()) {
            CascadedStyle parentStyle = getParent();
            // local is false on this branch, so the recursion keeps walking the chain.
            return parentStyle != null ? parentStyle.lookupCascadedValue(property, local) : null;
        }
        return result;
    }

    @HideFromJs
    public DeclaredValue findCascadedValue(String property) {
        // Same name resolution as findValue, but returns the declared value with its specificity
        // instead of the bare value.
        CssProperty cssProperty = PropertyAliases.findPropertyResolved(property, false, true);
        if (cssProperty != null) {
            return getCascadedValue(cssProperty);
        }
        return getCustomCascadedValue(property);
    }

    /**
     * Gets a flag indicating that a specific property has a value in this block.
     * Note: Only explicitly set values are considered, inherited values are ignored.
     *
     * @return a value indicating that this block contains a value for the specified
     * property.
     */
    @HideFromJs
    public boolean hasValue(CssProperty property) {
        // Asks the storage whether the property is enabled; with no storage nothing is declared.
        return propertyValues != null ? propertyValues.isEnabled(property) : false;
    }

    @HideFromJs
    public DeclaredValue getCustomCascadedValue(String property) {
        // Local only: custom declarations of the parent chain are not consulted here.
        if (customValues == null) {
            return null;
        }
        DeclaredValue value = customValues.get(property);
        return value;
    }

    /**
     * Gets a flag indicating that this block has no own value for the input property
     * or that its own value is <code>inherit</code>.
     *
     * @param property the property.
     * @return <code>true</code> if the own value is missing or <code>inherit</code>.
     */
    @HideFromJs
    public final boolean isMissingOrInherit(CssProperty property) {
        // True when getValueOrNull gives null or a value whose isInherit is true, so the effective
        // value must come from elsewhere.
        return isInheritValue(getValueOrNull(property));
    }


    @HideFromJs
    public void cascadeFrom(CSSStyleDeclarationImpl style, SpecificityImpl specificity, Node context) {
        // Cascades without a pseudo selector.
        cascadeFromWithSelector(style, specificity, null, context);
    }

    /**
     * Transfers all declaration values from the input style into this block.
     */
    @HideFromJs
    public void cascadeFromWithSelector(CSSStyleDeclarationImpl style, SpecificityImpl specificity, String pseudoSelector, Node context) {
        // A rule id is recorded only when the declaration's parent rule is an AbstractCSSRule, and
        // only when RuleIdentifier.create returns one.
        if (style.getParentRule() instanceof AbstractCSSRule) {
            RuleIdentifier ri = RuleIdentifier.create(
                    ((AbstractCSSRule) style.getParentRule()).getGlobalRuleId(), specificity);
            if (ri != null) {
                ruleIds.add(ri);
            }
        }

        for (Iterator<PropertyInterface> i = style.getPropertyIterator(); i.hasNext(); ) {
            PropertyInterface property = i.next();
            // resolvedLonghands maps a declared property to a resolved one; when
            // specifiedShorthands marks that resolved property TRUE, the declaration is skipped
            // because its value already arrives with the shorthand.
            if (style.resolvedLonghands != null && style.specifiedShorthands != null) {
                CssProperty resolved = style.resolvedLonghands.get(property.getProperty());
                if (resolved != null && style.specifiedShorthands.get(resolved) == Boolean.TRUE) {
                    // detected a shortcut longhand that is already delivered by the real shorthand
                    continue;
                }
            }
            // Parses the declaration into the shared buffer, replacing whatever it held.
            scratchBuffer.loadProperty(property, valueFactory);
            // A null result comes from resolveBreak, which drops some column-break declarations;
            // for every other property the buffer comes back with its name normalised.
            if (resolveBreakProperty(scratchBuffer) == null) {
                // skipped property
                continue;
            }
            
            // A specificity passed in replaces the one loaded from the declaration, its origin
            // reversed for an important one. The source falls back to the style's own source info.
            if (specificity != null) {
                scratchBuffer.specificity = scratchBuffer.important ? SpecificityImpl.important(specificity) : specificity;
            }
            if (scratchBuffer.sourceInfo == null && style.hasSourceInfo()) {
                scratchBuffer.sourceInfo = style.getSourceInfo();
            }
            // Known properties go through cascadeValue for shorthand expansion and specificity
            // comparison; custom ones are stored only when shouldReplaceComputed accepts the
            // buffer's specificity and importance.
            if (scratchBuffer.property != null) {
                cascadeValue(scratchBuffer.property, scratchBuffer.toCascaded(valueFactory), pseudoSelector, context);
            } else {
                ensureCustomValues();
                if(customValues.shouldReplaceComputed(scratchBuffer.name, scratchBuffer.specificity, scratchBuffer.important)) {
                    customValues.put(scratchBuffer.name, scratchBuffer.toCascadedWithSelector(valueFactory, pseudoSelector, context));
                }
            }
        }
        // Clearing drops references to the last parsed value and source.
        scratchBuffer.clear();
    }

    /**
     * Transfers all declaration values from the input block into this block.
     * <p>
     * Use {@link #cascadeFrom(CSSStyleDeclarationImpl,SpecificityImpl,Node)} instead, if possible.
     *
     * @param otherStyle the input cascaded style.
     */
    @HideFromJs
    public void cascadeFromStyle(CascadedStyle otherStyle, SpecificityImpl specificity, String pseudoSelector, Node context) {
        // Merges another cascaded block into this one, unioning rule ids, copying pending
        // substitutions and letting the storage decide per property through mergeCascaded.
        if (isFrozen()) {
            return;
        }
        ruleIds.addAll(otherStyle.getRuleIds());

        copyCustomValues(otherStyle);
        if (otherStyle.propertyValues != null) {
            // Forces indexed storage, creating it when absent, before the merge, so the merge
            // never meets a full compact map.
            upgradeStorage(true);
            propertyValues.mergeCascaded(otherStyle.propertyValues, specificity, pseudoSelector, context);
        }
        if (otherStyle.customValues != null) {
            for (Iterator<Map.Entry<String, DeclaredValue>> entryIterator = otherStyle.customValues.entries(); entryIterator.hasNext(); ) {
                Map.Entry<String, DeclaredValue> entry = entryIterator.next();
                DeclaredValue declaredValue = entry.getValue();
                // Custom values declared without a specificity take the one passed in, so they can
                // be compared against values already here.
                if (!declaredValue.hasSpecificity()) {
                    declaredValue = valueFactory.createSpecified(declaredValue.getValue(), specificity, declaredValue.isImportant(), declaredValue.getSourceInfo());
                }
                cascadeCustomValue(entry.getKey(), declaredValue, pseudoSelector, context);
            }
        }
    }

    /**
     * Copies the pending shorthand substitutions of otherStyle, overwriting entries for the same
     * shorthand; the map is created on first need. Entries are shared, which works because
     * PendingSubstitution has only final fields.
     */
    protected void copyCustomValues(CascadedStyle otherStyle) {
        final HashMap<CssProperty, PendingSubstitution> pending = otherStyle.pendingSubstitutions;
        if (pending == null) {
            return;
        }
        // copy shorthand substitutions
        if (pendingSubstitutions == null) {
            pendingSubstitutions = new HashMap<>();
        }
        pendingSubstitutions.putAll(pending);
    }

    @HideFromJs
    public HashSet<RuleIdentifier> getRuleIds() {
        // Returns the live set, so changes made by a caller alter this block's rule ids.
        return ruleIds;
    }

    @HideFromJs
    public void markLocked() {
        locked = true;
    }

    @HideFromJs
    public boolean isLocked() {
        return locked;
    }

    /**
     * Overwrites all conflicting declarations in this block by the input declarations.
     *
     * @param source the input declaration source.
     */
    @HideFromJs
    public void putAllFrom(CSSStyleDeclarationImpl source) {
        // Presizes storage from the source's declaration count, so 3 declarations give an array
        // map of capacity 5, then writes each declaration with overwrite semantics through
        // putProperty.
        if (isFrozen() || source == null) {
            return;
        }
        chooseStorage(source.getLength());
        for (Iterator<PropertyInterface> i = source.getPropertyIterator(); i.hasNext(); ) {
            putProperty(i.next());
        }
    }

    /**
     * Overwrites all conflicting declarations in this block by the input declarations.
     *
     * @param source the input style source.
     */
    public void copyFrom(CascadedStyle source) {
        // Copies pending substitutions, then merges known properties after sizing storage for the
        // source's count, then re-puts each custom value keeping its specificity, importance and
        // source.
        if (isFrozen() || source == null) {
            return;
        }
        copyCustomValues(source);
        if (source.propertyValues != null) {
            chooseStorage(source.propertyValues.size());
            propertyValues.merge(source.propertyValues);
        }
        if (source.customValues != null) {
            ensureCustomValues();
            for (Iterator<Map.Entry<String, DeclaredValue>> entryIterator = source.customValues.entries(); entryIterator.hasNext(); ) {
                Map.Entry<String, DeclaredValue> entry = entryIterator.next();
                DeclaredValue declaredValue = entry.getValue();
                customValues.putComputed(entry.getKey(), declaredValue.getValue(),
                        declaredValue.getSourceInfo(),
                        declaredValue.getSpecificity(),
                        declaredValue.isImportant()
                );
            }
        }
    }


    /**
     * Mutable holder for one declaration between parsing and storing; property is null for custom
     * declarations, in which case name is the raw custom name.
     */
    private static final class DeclarationBuffer {

        CssProperty property;
        String name;
        ComputedValue value;
        SpecificityImpl specificity = null;
        boolean important = false;
        SourceInfo sourceInfo = null;

        /**
         * Known names are replaced by the canonical name of their property; unknown names leave
         * property null and keep the name as given.
         */
        public void setNamed(String property, ComputedValue value, boolean important) {
            clear();
            this.property = PropertyAliases.propertyByName(property);
            this.name = this.property != null ? this.property.toString() : property;
            this.value = value;
            this.important = important;
        }

        /**
         * Clears first so no specificity or source from an earlier declaration leaks into this
         * one.
         */
        public void loadProperty(PropertyInterface property, ValueFactoryImpl valueFactory) {
            clear();
            this.property = property.getProperty();
            this.name = property.getName();
            this.value = valueFactory.createValue(property.getValue(), this.property);
            this.important = property.isImportant();
            this.sourceInfo = property.hasSourceInfo() ? property.getSourceInfo() : null;
        }

        public void setValue(ComputedValue cssValue) {
            this.value = cssValue;
        }

        /**
         * The name is recomputed only when a different property object is set, keeping name and
         * property in step.
         */
        public void setPropertyName(CssProperty property) {
            if (this.property != property) {
                this.property = property;
                this.name = property.toString();
            }
        }
        public void clear() {
            property = null;
            name = null;
            value = null;
            important = false;
            specificity = null;
            sourceInfo = null;
        }

        /**
         * The specificity may still be null here when none was loaded or passed in.
         */
        public DeclaredValue toCascaded(ValueFactoryImpl valueFactory) {
            return valueFactory.createSpecified(value, specificity, important, sourceInfo);
        }

        /**
         * Same as toCascaded, but lets the factory resolve the value against a pseudo selector and
         * a DOM context node.
         */
        public DeclaredValue toCascadedWithSelector(ValueFactoryImpl valueFactory, String pseudoName, Node context) {
            return valueFactory.createSpecifiedResolved(value, specificity, important, sourceInfo, pseudoName, context);
        }
    }


    /**
     * Reused by every put path to avoid allocating a holder per declaration; each path clears it
     * when done.
     */
    private final DeclarationBuffer scratchBuffer = new DeclarationBuffer();

    /**
     * Cascades a declaration, resolving pending or new shorthand declarations.
     *
     * @param property the declaration to cascade.
     */
    @HideFromJs
    public void putProperty(PropertyInterface property) {
        // Null declarations are ignored.
        if (property == null) {
            return;
        }
        scratchBuffer.loadProperty(property, valueFactory);
        putBuffered(scratchBuffer);
        scratchBuffer.clear();
    }

    /**
     * Cascades a declaration, resolving pending or new shorthand declarations.
     */
    @HideFromJs
    public void putValue(CssProperty property, ComputedValue value) {
        // A null property or value is ignored; the buffer carries no specificity, source or
        // importance, so the value is stored as a plain overwrite.
        if (property == null || value == null) {
            return;
        }
        scratchBuffer.clear();
        scratchBuffer.setPropertyName(property);
        scratchBuffer.setValue(value);
        putBuffered(scratchBuffer);
        scratchBuffer.clear();
    }



    /**
     * Shorthands are expanded into longhands, or into pending-substitution markers when their
     * value cannot be expanded yet, and each longhand is stored with the buffer's source,
     * specificity and importance.
     */
    @HideFromJs
    private void putBuffered(DeclarationBuffer buffer) {
        if (isFrozen() || buffer == null) {
            return;
        }

        final CssProperty property = buffer.property;
        if (property != null) {
            final CssProperty[] longhands = CssPropertyValidator.getShorthandLonghands(property);
            if (longhands != null) {
                // Missing parts of a shorthand are filled with initial values by resolvePending.
                ComputedValue[] expanded = resolvePending(property, valueFactory.createValue(buffer.value), longhands, null);
                if (expanded != null) {
                    // set specified values
                    for (int i = expanded.length - 1; i >= 0; i--) {
                        ComputedValue longhandValue = expanded[i];
                        // A null slot means expansion produced nothing for that longhand, which is
                        // then left untouched.
                        if (longhandValue != null) {
                            cascadeWithSource(longhands[i], longhandValue, buffer.sourceInfo, buffer.specificity, buffer.important);
                        }
                    }
                    // After expansion the shorthand itself is not stored; only when expansion
                    // gives null does it fall through to the regular path.
                    return;
                }
            }
        }
        // regular property

        putResolved(buffer);
    }

    /**
     * Applies break mapping and alias resolution, then stores the value under a known property or,
     * when property is null, under the custom name; a null from resolveBreakProperty drops the
     * declaration.
     */
    @HideFromJs
    private final void putResolved(DeclarationBuffer buffer) {
        DeclarationBuffer resolved = resolveBreakProperty(buffer);
        if (resolved != null) {
            if (resolved.property != null) {
                cascadeWithSource(resolved.property, valueFactory.createValue(resolved.value), resolved.sourceInfo,
                        resolved.specificity, resolved.important);
            } else {
                cascadeCustomWithSource(resolved.name, valueFactory.createValue(resolved.value), resolved.sourceInfo,
                        resolved.specificity, resolved.important);
            }
        }
    }


    /**
     * Normalizes a property name starting with "-ro-" or "grid-" to the name of the resolved property.
     *
     * @param property the property name
     * @return the normalized name
     */
    private String normalizeName(String property) {
        // Only names with these two prefixes are looked up; a name with no match, and every other
        // name, is returned unchanged.
        if (property.startsWith("-ro-") || property.startsWith("grid-")) {
            CssProperty test = PropertyAliases.findPropertyResolved(property, true, true);
            if (test != null) {
                return test.toString();
            }
        }
        return property;
    }

    /**
     * The two column-break properties are rewritten by resolveBreak; any other known property is
     * replaced by its alias target, and a custom name is normalised.
     */
    private DeclarationBuffer resolveBreakProperty(DeclarationBuffer buffer) {
        // resolve break-... properties
        final CssProperty property = buffer.property;
        if (CssProperty.RO_COLUMN_BREAK_BEFORE.equals(property)) {
            return resolveBreak(buffer, true);
        }
        if (CssProperty.RO_COLUMN_BREAK_AFTER.equals(property)) {
            return resolveBreak(buffer, false);
        }
        if (property == null) {
            buffer.name = normalizeName(buffer.name);
        } else {
            buffer.setPropertyName(PropertyAliases.resolveAlias(property));
        }

        return buffer;
    }

    /**
     * Maps a column break value onto break-before or break-after, depending on the value that
     * property already has. For example, with no explicit break, always becomes column and avoid
     * stays avoid; an existing always turns the declaration into page; an existing avoid keeps
     * only always, as column.
     */
    private DeclarationBuffer resolveBreak(DeclarationBuffer buffer, boolean before) {
        CssProperty breakProperty = before ? CssProperty.BREAK_BEFORE : CssProperty.BREAK_AFTER;
        // getValue includes the parent and initial-value fallback, so the existing mode is not
        // only this block's own declaration.
        ComputedValue mustMode = getValue(breakProperty);
        CssKeyword mustValue = mustMode != null ? mustMode.getIdentValue() : null;
        CssKeyword value = buffer.value.getIdentValue();
        if (mustValue == null || mustValue == CssKeyword.AUTO) {
            // no explicit break: column break values are mapped onto the break property
            if (value == CssKeyword.AUTO) {
                // drop auto
                return null;
            } else if (value == CssKeyword.ALWAYS) {
                // hard break is forced
                buffer.setPropertyName(breakProperty);
                buffer.setValue(getValueFactory().createIdent(CssKeyword.COLUMN));
                return buffer;
            } else if (value == CssKeyword.AVOID) {
                // keep soft break avoidance
                buffer.setPropertyName(breakProperty);
                buffer.setValue(getValueFactory().createIdent(CssKeyword.AVOID));
                return buffer;
            }
        } else if (mustValue == CssKeyword.ALWAYS) {
            // explicit mandatory break: converted to a page break
            buffer.setPropertyName(breakProperty);
            buffer.setValue(getValueFactory().createIdent(CssKeyword.PAGE));
            return buffer;
        } else if (mustValue == CssKeyword.AVOID) {
            // explicit break avoidance
            if (value == CssKeyword.AUTO) {
                // auto is ignored
                return null;
            } else if (value == CssKeyword.ALWAYS) {
                // hard break is forced
                buffer.setPropertyName(breakProperty);
                buffer.setValue(getValueFactory().createIdent(CssKeyword.COLUMN));
                return buffer;
            } else if (value == CssKeyword.AVOID) {
                return null;
            }
        } else if (mustValue == CssKeyword.LEFT || mustValue == CssKeyword.RIGHT) {
            // ignore
            return null;
        }
        // Any combination not handled above, such as an unrecognised column value, drops the
        // declaration.
        return null;
    }

    /**
     * Returns null for a non-shorthand; otherwise gives one value per longhand, either
     * pending-substitution markers when the value needs a later substitution or the expansion from
     * ShorthandRegistry, where fallbackResolver supplies values for longhands the shorthand leaves
     * out.
     */
    @HideFromJs
    public ComputedValue[] resolveSubstitutions(CssProperty property, ComputedValue value, CssProperty[] longhands, SpecificityImpl specificity, Function<CssProperty, CssValueExt> fallbackResolver) {
        if (longhands == null) {
            return null;
        }

        // if we cannot yet evaluate, create the -ro-pending-substitution function
        if (CssValueSubstituter.requiresPendingSubstitution(property, value)) {
            // need pending substitution
            return deferSubstitution(property, value, longhands, specificity);
        }

        // no substituting declaration: expand
        ComputedValue[] expanded = ShorthandRegistry.expandValues(property, value, getValueFactory(), fallbackResolver);
        // valid shorthand - cascade properties
        return expanded;
    }

    private ComputedValue[] resolvePending(CssProperty property, ComputedValue value, CssProperty[] longhands, SpecificityImpl specificity) {
        // Fills omitted longhands with their initial values.
        return resolveSubstitutions(property, value, longhands, specificity, InitialValues2::getInitialValue);
    }

    /**
     * Records the shorthand's raw value in pendingSubstitutions so it can be expanded later, and
     * fills each longhand slot with a marker function naming the shorthand.
     */
    private ComputedValue[] deferSubstitution(CssProperty property, ComputedValue value, CssProperty[] longhands, SpecificityImpl specificity) {
        // value cannot be expanded yet: every longhand gets a '-ro-pending-substitution()' marker
        if (pendingSubstitutions == null) {
            pendingSubstitutions = new HashMap<>();
        }
        PendingSubstitution pendingSubstitution = pendingSubstitutions.get(property);
        // An already recorded substitution with higher specificity is kept and the new value is
        // not recorded; otherwise the new one replaces it. With equal specificity isNewerThan is
        // false, so the later declaration wins.
        if (pendingSubstitution != null && pendingSubstitution.isNewerThan(specificity)) {
            property = pendingSubstitution.getSubstitutedProperty();
        } else {
            pendingSubstitutions.put(property, new PendingSubstitution(property, value, specificity));
        }
        ComputedValue[] expanded = new ComputedValue[longhands.length];
        // One marker value is created and shared by all slots, its single string argument being
        // the shorthand's name.
        ComputedValue marker = getValueFactory().createNamedFunction(PendingSubstitution.PENDING_SUBSTITUTION_VALUE, getValueFactory().createString(property.toString()));
        for (int i = 0; i < expanded.length; i++) {
            expanded[i] = marker;
        }
        return expanded;
    }

    /**
     * Immutable record of a shorthand value whose expansion is postponed, with the specificity
     * used to decide which of two such values is kept.
     */
    public static final class PendingSubstitution {
        public static final String PENDING_SUBSTITUTION_VALUE = "-ro-pending-substitution";
        private final SpecificityImpl specificity;
        private final ComputedValue value;
        private final CssProperty property;

        public PendingSubstitution(CssProperty property, ComputedValue value, SpecificityImpl specificity) {
            this.property = property;
            this.value = value;
            this.specificity = specificity;
        }

        /**
         * A record with no specificity is never newer; one with a specificity is newer than a null
         * argument; otherwise compareTo decides, and equal specificities give false.
         */
        public boolean isNewerThan(SpecificityImpl specificity) {
            if (this.specificity == null) {
                return false;
            }
            if (specificity == null) {
                return true;
            }
            return this.specificity.compareTo(specificity) > 0;
        }

        public ComputedValue getSubstitutedValue() {
            return this.value;
        }

        public CssProperty getSubstitutedProperty() {
            return this.property;
        }
    }

    /**
     * Returns true when at least one value was stored. Shorthands expand into longhands and each
     * longhand is compared against the existing value using the shorthand's declared value; other
     * properties are compared directly.
     */
    boolean cascadeValue(CssProperty property, DeclaredValue value, String pseudoSelector, Node context) {
        if (property == null || value == null) {
            return false;
        }
        if (isFrozen()) {
            return false;
        }
        // Ensures storage exists before shouldReplace is called.
        chooseStorage(1);
        CssProperty[] longhands = CssPropertyValidator.getShorthandLonghands(property);
        if (longhands != null) {
            ComputedValue[] expanded = resolvePending(property, value.getValue(), longhands, value.getSpecificity());
            if (expanded != null) {
                // set specified values
                boolean success = false;

                for (int i = expanded.length - 1; i >= 0; i--) {
                    ComputedValue longhandValue = expanded[i];
                    if (longhandValue != null) {
                        // Each longhand is checked on its own, so a shorthand can replace some
                        // longhands and leave others whose existing values win.
                        if (propertyValues.shouldReplace(longhands[i], value)) {
                            // The longhand value is wrapped with the specificity, importance and
                            // source of the shorthand's declared value.
                            DeclaredValue target = valueFactory.createSpecifiedWithBaseFrom(longhandValue, value, pseudoSelector, context);
                            if (!propertyValues.put(longhands[i], target)) {
                                upgradeStorage(true);
                                propertyValues.put(longhands[i], target);
                            }
                            success = true;
                        }
                    }
                }
                // False when every longhand slot was null or lost the comparison.
                return success;
            }
        }

        // Non-shorthands, and shorthands whose expansion gave null, are stored whole if they win
        // the comparison; a refused put is retried once after upgrading storage.
        if (propertyValues.shouldReplace(property, value)) {
            DeclaredValue target = valueFactory.createSpecifiedWithBase(value, pseudoSelector, context);
            if (!propertyValues.put(property, target)) {
                upgradeStorage(true);
                propertyValues.put(property, target);
            }
            return true;
        }
        return false;
    }

    /**
     * Custom counterpart of cascadeValue: stores only when shouldReplace accepts the declared
     * value and returns whether it did.
     */
    boolean cascadeCustomValue(String name, DeclaredValue value, String pseudoSelector, Node context) {
        if (name == null || value == null) {
            return false;
        }
        if (isFrozen()) {
            return false;
        }
        ensureCustomValues();
        if (customValues.shouldReplace(name, value)) {
            customValues.put(name, valueFactory.createSpecifiedWithBase(value, pseudoSelector, context));
            return true;
        }
        return false;
    }


    @Override
    public void setProperty(String property, String value, String priority) throws DOMException {
        // The value text is trimmed and parsed for the named property, the priority string sets
        // importance, and the result goes through putBuffered, so shorthands are expanded and
        // existing values are overwritten without a specificity check.
        scratchBuffer.setNamed(property, getValueFactory().parseValue(value.trim(), PropertyAliases.propertyByName(property)),
                CssValueUtils.isImportant(priority));
        putBuffered(scratchBuffer);
        scratchBuffer.clear();
    }

    @Override
    public void setCssText(String cssText) throws DOMException {
    }

    @Override
    public String getPropertyValue(String name) {
        // An empty string is returned when findValue yields null, as for a custom name declared
        // nowhere in the parent chain.
        ComputedValue value = findValue(name);
        if (value == null) {
            return "";
        }
        return value != null ? value.getCssText() : "";
    }

    @Override
    public CSSValue getPropertyCSSValue(String propertyName) {
        return findValue(propertyName);
    }

    @Override
    public String removeProperty(String propertyName) throws DOMException {
        return null;
    }

    @Override
    public String getPropertyPriority(String propertyName) {
        // Only this block's own declarations are consulted; parents are not.
        CssProperty property = PropertyAliases.findPropertyResolved(propertyName, false, true);
        DeclaredValue value = null;
        if (property != null && propertyValues != null) {
            value = propertyValues.get(property);
        } else if (customValues != null) {
            value = customValues.get(propertyName);
        }
        return CssValueUtils.importantKeyword(value != null ? value.isImportant() : false);
    }

    /**
     * Gets an iterator to iterate all declared property names.
     *
     * @return an entry iterator for all declaration properties
     */
    public Iterator<Map.Entry<CssProperty, DeclaredValue>> getPropertyEntries() {
        // With no storage an empty iterator is returned instead of null.
        return propertyValues != null ? propertyValues.entries() : Collections.emptyIterator();
    }

    public Iterator<Map.Entry<String, DeclaredValue>> getCustomEntries() {
        return customValues != null ? customValues.entries() : Collections.emptyIterator();
    }

    @Override
    public String getCssText() {
        return "";
    }


    @Override
    public int getLength() {
        // Counts only local entries, known and custom together.
        int size = 0;
        if (this.propertyValues != null) {
            size += this.propertyValues.size();
        }
        if (this.customValues != null) {
            size += this.customValues.size();
        }
        return size;
    }

    @Override
    public String item(int index) {
        return null;
    }

    @Override
    public CSSRule getParentRule() {
        return null;
    }

    @Override
    public String toString() {
        // Serialises local declarations without skipping truncated values.
        return toCssString(false);
    }

    /**
     * Known properties are written before custom ones, each map formatting itself through
     * appendTo.
     */
    public String toCssString(boolean skipTruncated) {
        StringBuilder sb = new StringBuilder();
        if (this.propertyValues != null) {
            this.propertyValues.appendTo(sb, skipTruncated);
        }
        if (this.customValues != null) {
            this.customValues.appendTo(sb, skipTruncated);
        }
        return sb.toString();
    }


    @Override
    public CascadedStyle clone() {
        // Built by the copy constructor, so the clone's parent is this instance rather than this
        // instance's parent, and frozen, inherited and pending substitutions are not carried over.
        return new CascadedStyle(this);
    }

    public CascadedStyle getParent() {
        return parent;
    }

    /**
     * Changes where inherited and custom lookups continue once this block has no own value.
     */
    public void setParent(CascadedStyle parent) {
        this.parent = parent;
    }

}
