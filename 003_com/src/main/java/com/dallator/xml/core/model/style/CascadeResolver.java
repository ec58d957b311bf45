/*
 * Turns a node's cascaded declarations into computed values, in place on the CascadedStyle, and
 * then freezes it. computeStyle first runs substitution (attr() and the CssValueSubstituter) and
 * copies logical properties to their physical counterparts. It then applies per-property rules in
 * a fixed order through a StyleContext that caches font and line-height values, and finally
 * resolves every remaining relative length and calc() value. Page and margin-box styles take the
 * same path, with page-size keywords expanded and margin boxes given default alignment and display
 * first. The instance keeps state across calls: the relative context and the validation mode and
 * feature manager, which are set while a top-level style's font size is resolved. The copy helpers
 * derive sibling or filtered styles and run cascadeStyle again on them when the source is already
 * frozen.
 */
package com.dallator.xml.core.model.style;

import static com.dallator.css.dom.CssPageConstants.*;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.CSSMarginRule;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.css.dom.RelativeValueResolver;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.DeclaredValue;
import com.dallator.css.dom.declarations.MarginRule;
import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.declarations.ValueStatistics;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.dom.support.SpacingLimits;
import com.dallator.css.dom2.CssFeatureManager;
import com.dallator.css.dom2.ValidationContext;
import com.dallator.css.dom2.ValueResolver;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoElementType;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves cascaded styles into computed values: applies substitutions, resolves relative
 * values and adjusts properties depending on other properties of the declaration block.
 */
public class CascadeResolver  {

    /**
     * Returns true only when the node's parent is a DOM Document node, which makes the node the
     * document element. A null node or a node without a parent gives false. applyDisplay uses this
     * test to make the root element block level.
     */
    private static final boolean isChildOfDocument(Node node) {
        final Node parent = node != null ? node.getParentNode() : null;
        return parent != null && parent.getNodeType() == Node.DOCUMENT_NODE;
    }

    /** Validation mode for CssPropertyValidator value checks */
    private CssPropertyValidator.ValidationMode pseudoState = null;
    /** CssFeatureManager instance for CssPropertyValidator value checks */
    private CssFeatureManager validationContext = null;
    /** Current relative context during style cascading which includes relative units and reference values. */
    private SpacingLimits relativeContext;
    /** Factory of all values created during style computation. */
    private final ValueFactoryImpl valueFactory;

    /** Support for substitution functions in cascade processing. */
    private final CssValueSubstituter valueSubstituter;

    /** One pixel length used as reference size for font metrics. */
    private static final ComputedValue onePixelFontSize = ValueFactoryImpl.plainFactory.createDimension(1.0F, CssUnit.PX);

    /**
     * These are copied from the parent in cascadeWith and removed from the copy in
     * copyInheritedProperties.
     */
    private static final Set<CssProperty> nonInheritedProperties = EnumSet.of(CssProperty.POSITION,
            CssProperty.FLOAT, CssProperty.DISPLAY, CssProperty.RO_DISPLAY,
            CssProperty.MARGIN_TOP, CssProperty.MARGIN_RIGHT, CssProperty.MARGIN_BOTTOM,
            CssProperty.MARGIN_LEFT,
            CssProperty.TOP, CssProperty.RIGHT, CssProperty.BOTTOM, CssProperty.LEFT,
            CssProperty.RO_TRANSFORM, CssProperty.TRANSFORM, CssProperty.COLUMN_SPAN,
            CssProperty.RO_PAINT_REORDERING, CssProperty.OVERFLOW_X, CssProperty.OVERFLOW_Y, CssProperty.OPACITY, CssProperty.FILTER, CssProperty.CLIP, CssProperty.CLIP_PATH, CssProperty.ISOLATION,
            CssProperty.MIX_BLEND_MODE, CssProperty.TRANSFORM_ORIGIN,
            CssProperty.Z_INDEX, CssProperty.BREAK_AFTER, CssProperty.BREAK_BEFORE, CssProperty.BREAK_INSIDE,
            CssProperty.FLEX_GROW, CssProperty.FLEX_SHRINK, CssProperty.FLEX_BASIS, CssProperty.JUSTIFY_SELF,
            CssProperty.RO_FLOW_INTO);

    /**
     * These are removed from the copy in copyWithoutFlexProperties and copied in
     * copyFlexProperties.
     */
    private static final Set<CssProperty> flexGridProperties = EnumSet.of(CssProperty.FLEX, CssProperty.FLEX_DIRECTION,
            CssProperty.FLEX_WRAP, CssProperty.GRID, CssProperty.GRID_AREA, CssProperty.GRID_TEMPLATE,
            CssProperty.GRID_TEMPLATE_ROWS, CssProperty.GRID_TEMPLATE_COLUMNS, CssProperty.GRID_TEMPLATE_AREAS,
            CssProperty.GRID_AUTO_ROWS, CssProperty.GRID_AUTO_COLUMNS, CssProperty.GRID_AUTO_FLOW, CssProperty.GRID_GAP,
            CssProperty.GRID_ROW_GAP, CssProperty.GRID_COLUMN_GAP, CssProperty.GAP, CssProperty.ROW_GAP, CssProperty.COLUMN_GAP, 
            CssProperty.JUSTIFY_ITEMS, CssProperty.ALIGN_ITEMS, CssProperty.JUSTIFY_CONTENT, CssProperty.ALIGN_CONTENT
    );
    
    /**
     * Constructor with a ValueFactoryImpl instance.
     *
     * @param valueFactory the ValueFactoryImpl instance providing the values
     * @param valueSubstituter the CssValueSubstituter to use for substitution
     */
    public CascadeResolver(ValueFactoryImpl valueFactory, CssValueSubstituter valueSubstituter) {
        // Both collaborators are fixed for the life of the resolver. Every replacement value
        // created during computation comes from valueFactory, and every substitution other than
        // the attr() shortcut goes through valueSubstituter.
        this.valueFactory = valueFactory;
        this.valueSubstituter = valueSubstituter;
    }

    /**
     * @return the current valueFactory
     */
    public final ValueFactoryImpl getValueFactory() {
        return valueFactory;
    }

    /**
     * @return the current valueSubstituter
     */
    public final CssValueSubstituter getValueSubstituter() {
        return valueSubstituter;
    }

    /**
     * Substitutes COLOR first, then the custom entries, then every property entry, and finally any
     * pending shorthand substitutions. The flag collects the results of substituteProperty, which
     * returns true when it stores a value. The style is marked locked when at least one value was
     * stored or pending substitutions existed. substituteProperty also marks the style locked by
     * itself when the substituter reports no result.
     */
    private void applyDeclarations(CascadedStyle style, Node node, NodeDependencyCache cache) {
        boolean locked = false;
        ComputedValue cascadedColor = style.getValue(CssProperty.COLOR);
        if (cascadedColor != null) {
            // COLOR is handled before all other entries, so its substituted value is already
            // stored when the later entries and the rules that copy the current color read it.
            locked |= substituteProperty(style, CssProperty.COLOR, CssProperty.COLOR.toString(), cascadedColor, node, cache);
        }
        Iterator<Entry<String, DeclaredValue>> customEntries = style.getCustomEntries();
        while (customEntries.hasNext()) {
            Entry<String, DeclaredValue> entry = customEntries.next();
            // A real custom property is skipped here unless its value is the inherit keyword.
            // Other custom-entry names are substituted with a null property, so they are checked
            // with isSupportedValue rather than isValidValue.
            if (CssPropertyValidator.isCustomProperty(entry.getKey()) && !entry.getValue().getValue().isIdentValue(CssKeyword.INHERIT)) {
                continue;
            }
            locked |= substituteProperty(style, null, entry.getKey(), entry.getValue().getValue(), node, cache);
        }
        Iterator<Entry<CssProperty, DeclaredValue>> entries = style.getPropertyEntries();
        while (entries.hasNext()) {
            Entry<CssProperty, DeclaredValue> entry = entries.next();
            locked |= substituteProperty(style, entry.getKey(), entry.getKey().toString(), entry.getValue().getValue(), node, cache);
        }
        // Runs after every direct entry has been substituted. Shorthand placeholders are therefore
        // filled only where a longhand did not receive its own value in the loops above.
        locked |= resolvePendingSubstitutions(style, node, cache);
        if (locked) {
            style.markLocked();
        }
    }

    /**
     * Resolve pending substitutions of a cascaded style.
     * @param style the style to process
     * @param node the current node
     * @param cache the current NodeDependencyCache
     * @return true if pending substitutions have been processed
     */
    @HideFromJs
    public boolean resolvePendingSubstitutions(CascadedStyle style, Node node, NodeDependencyCache cache) {
        // Returns true whenever the pending map holds at least one entry, whatever each
        // substitution's outcome. The map is set to null at the end, so a second call on the same
        // style finds nothing and returns false.
        if (style.pendingSubstitutions != null && !style.pendingSubstitutions.isEmpty()) {
            for (CascadedStyle.PendingSubstitution substitution : style.pendingSubstitutions.values()) {
                CssProperty substitutedProperty = substitution.getSubstitutedProperty();
                // Here locked means the reverse of substituteProperty's result: true when the
                // shorthand's substituted value could not be stored. A non-shorthand (longhands ==
                // null) is left as substituteProperty handled it.
                boolean locked = !substituteProperty(style, substitutedProperty, substitutedProperty.toString(), 
                        substitution.getSubstitutedValue(), node, cache);
                CssProperty[] longhands = CssPropertyValidator.getShorthandLonghands(substitutedProperty);
                if (!locked && longhands != null) {
                    // On success the shorthand value is split again into one value per longhand. A
                    // longhand receives its value only while it still holds a
                    // -ro-pending-substitution placeholder that names this shorthand. A null split
                    // result counts as a failure and sends the longhands to the unset fallback
                    // below.
                    ComputedValue[] substitutedValues = style.resolveSubstitutions(substitutedProperty, substitution.getSubstitutedValue(), 
                            longhands, null, DefaultStyleTables::resolve);
                    if (substitutedValues != null) {
                        for (int i = 0, length = longhands.length; i < length; i++) {
                            ComputedValue longhand = style.getValue(longhands[i]);
                            if (longhand != null && longhand.isFunction("-ro-pending-substitution")) {
                                ComputedValue functionParams = longhand.getFunctionParams();
                                if (functionParams != null && functionParams.isStringOrIdent() && substitutedProperty.toString().equals(functionParams.getStringValue())) {  
                                    style.cascadeDeclaration(longhands[i], substitutedValues[i]);
                                }
                            }
                        }
                    } else {
                        locked = true;
                    }
                } 
                // When a shorthand fails, each of its longhands that is absent or still holds this
                // shorthand's placeholder is set to unset. No longhand keeps a placeholder after this
                // step, and a longhand declared more specifically keeps its value.
                if (locked && longhands != null) {
                    for (CssProperty longhand : longhands) {
                        ComputedValue value = style.getValueOrNull(longhand);
                        if (value == null || isPendingSubstitution(value, substitutedProperty.toString())) {
                            // The return value of this unset substitution is ignored. Whether or
                            // not it stores a value, the loop goes on to the next longhand.
                            substituteProperty(style, longhand, longhand.toString(), valueFactory.createIdent(CssKeyword.UNSET), node, cache);
                        }
                    }
                }
            }
            // Clearing the map ensures each pending substitution is processed once per style, even
            // if this method is called again from applyDeclarations or from outside.
            style.pendingSubstitutions = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check and store a value after substitution: attr() and var().
     * 
     * @param style  the style that contains the value
     * @param property the property to be set (or null for custom properties)
     * @param cascadedProperty  the name of the property in the cascaded style
     * @param cascadedValue the value to be cascaded
     * @param node  the node for attr() calls
     * @param cache the dependency cache registering attribute dependencies
     * @return true if a value has been stored, false otherwise
     */
    @HideFromJs
    public boolean substituteProperty(CascadedStyle style, CssProperty property, String cascadedProperty, ComputedValue cascadedValue, Node node, NodeDependencyCache cache) {
        //-- Handle and resolve attr()
        if (cascadedValue.getItemCount() == 1 && cascadedValue.isFunction(CssFunction.ATTR) && node instanceof Element) {
            // The attr() shortcut only applies when the whole value is a single attr() call and
            // the node is an Element. Parameter 0 is the attribute name and the optional parameter
            // 1 is the type. Only no type, "string" or "url" is handled here; other types fall
            // through to the general substituter below.
            ComputedValue fValue = cascadedValue.getFunctionParams();
            ComputedValue typeValue = fValue.getItemCount() > 1 ? fValue.getItemAt(1) : null;
            if (typeValue == null || (typeValue.isIdent() && (typeValue.isIdentValue(CssKeyword.STRING) || typeValue.isIdentValue(CssKeyword.URL)))) {
                ComputedValue value = fValue.getItemAt(0);
                if (value != null && value.isStringOrIdent()) {
                    String attributeName = value.getStringValue();
                    // DOM getAttribute returns an empty string for an absent attribute. Both
                    // absent and empty attributes skip this shortcut and fall through to the
                    // general substituter.
                    String attributeValueString = ((Element) node).getAttribute(attributeName);
                    if (!attributeValueString.isEmpty()) {            
                        // With the url type the text becomes a URI resolved against the node's
                        // base. Otherwise it becomes a string value: for example, attr(title) on
                        // an element with title="Intro" yields the string Intro.
                        ComputedValue attributeValue = typeValue != null && typeValue.isIdentValue(CssKeyword.URL) ? 
                                getValueFactory().createUriWithBase(attributeValueString, node) 
                                        : getValueFactory().createString(attributeValueString);
                        // pseudoState and validationContext are passed as they stand. They stay
                        // null until applyFontSize has read them from a ValidationContext
                        // document, so early calls validate without them.
                        if ((property != null && CssPropertyValidator.isValidValue(property, attributeValue, pseudoState, validationContext))
                                || (property == null && CssPropertyValidator.isSupportedValue(cascadedProperty, attributeValue, pseudoState, validationContext))) {
                            // Records in the cache that this element's style depends on the
                            // attribute. The cache is only touched on this path, which needs an
                            // Element node; applyPageMarginStyleDefault passes both a null node
                            // and a null cache and never reaches it.
                            cache.registerElement((Element) node, attributeName, node);
                            if (property != null) {
                                style.cascadeDeclaration(property, attributeValue);
                            } else {
                                style.cascadeCustomDeclaration(cascadedProperty, attributeValue);
                            }
                            return true;
                        }
                    }
                }
            }
        }       
        // A known property is passed by enum and a custom one by name, never both. The
        // NO_RESULT_SUBSTITUTION sentinel is compared by identity; it locks the style and reports
        // that nothing was stored.
        ComputedValue resolvedValue = getValueSubstituter().substituteValue(property, property == null ? cascadedProperty : null, cascadedValue, style, node, cache);
        if (resolvedValue == CssValueSubstituter.NO_RESULT_SUBSTITUTION) {
            style.markLocked();
            return false;
        } else {
            try {
                // A null or invalid resolved value stores nothing and returns false, so the
                // declared value stays in the style unchanged.
                if (resolvedValue != null 
                        && ((property != null && CssPropertyValidator.isValidValue(property, resolvedValue, pseudoState, validationContext))
                                || (property == null && CssPropertyValidator.isSupportedValue(cascadedProperty, resolvedValue, pseudoState, validationContext)))) {
                    if (property != null) {
                        // For a shorthand, the resolved value is split into longhand values with
                        // DefaultStyleTables::resolve. A longhand is overwritten only when it is
                        // absent or holds this shorthand's placeholder, so a longhand with its own
                        // declaration keeps its value. Any exception thrown while splitting or
                        // storing is caught below and the method returns false.
                        CssProperty[] longhands = CssPropertyValidator.getShorthandLonghands(property);
                        if (longhands != null) {
                            ComputedValue[] substitutedValues = style.resolveSubstitutions(property, resolvedValue, 
                                    longhands, null, DefaultStyleTables::resolve);
                            for (int i = 0, length = longhands.length; i < length; i++) {
                                ComputedValue longhand = style.getValueOrNull(longhands[i]);
                                if (longhand == null || isPendingSubstitution(longhand, property.toString())) {  
                                    style.cascadeDeclaration(longhands[i], substitutedValues[i]);
                                }
                            }
                        } else {
                            style.cascadeDeclaration(property, resolvedValue);
                        }
                    } else {
                        style.cascadeCustomDeclaration(cascadedProperty, resolvedValue);
                    }
                    return true;
                } 
            } catch(Exception ex) {
                // Values that cannot be applied are ignored
            }
            // Reached when validation failed, the value was null, or an exception was caught while
            // applying it.
            return false;
        }
    }

    /**
     * Returns true only for a -ro-pending-substitution function whose parameter is a string equal
     * to the given property name. For example, a placeholder naming margin matches "margin" but
     * not "padding". A missing or non-string parameter gives false.
     */
    private boolean isPendingSubstitution(ComputedValue value, String property) {
        if (!value.isFunction("-ro-pending-substitution")) {
            return false;
        } else {
            ComputedValue functionParams = value.getFunctionParams();
            if (functionParams == null || !functionParams.isString()) {
                return false;
            } else {
                return property.equals(functionParams.getStringValue());
            }
        }
    }

    /**
     * @return the current RelativeContext
     */
    @HideFromJs
    public SpacingLimits getRelativeContext() {
        return relativeContext;
    }

    /**
     * Only applyFontSize replaces the relative context. Nothing in this class resets it, so it
     * stays in effect for every later style this instance computes.
     */
    private final void setRelativeContext(SpacingLimits newRelativeContext) {
        relativeContext = newRelativeContext;
    }

    /**
     * Apply a PageDeclarations object to a node.
     *
     * @param pageStyle the page style
     * @param node the node to apply the style to
     * @param parentStyle the parent style to inherit from
     * @param cache dependency cache for determining cascading
     */
    public void applyPageStyle(PageDeclarations pageStyle, Node node, CascadedStyle parentStyle, NodeDependencyCache cache) {
        // The steps run in this order: compute the page style, resolve SIZE and RO_MEDIA_SIZE,
        // normalize and resolve the art and crop sizes, freeze, then compute each margin rule with
        // the page style as its parent. A page style that is already frozen skips every step,
        // including the margin rules.
        if (pageStyle.isFrozen()) {
            // style is frozen, do nothing
            return;
        }
        computeStyle(pageStyle, node, parentStyle, cache);
        // SIZE and RO_MEDIA_SIZE are resolved directly, while RO_ART_SIZE and RO_CROP_SIZE go
        // through normalizeBoxValue first. Only for SIZE are unknown or tiny sizes replaced by A4.
        resolvePageSize(pageStyle, CssProperty.SIZE);
        resolvePageSize(pageStyle, CssProperty.RO_MEDIA_SIZE);
        normalizeBoxValue(pageStyle, CssProperty.RO_ART_SIZE);
        normalizeBoxValue(pageStyle, CssProperty.RO_CROP_SIZE);
        // The page style is frozen before its margin rules are computed, so each margin box
        // inherits from the page's final values.
        pageStyle.freeze();

        Iterator<Entry<String, MarginRule>> rules = pageStyle.ruleEntries();
        while (rules.hasNext()) {
            Entry<String, MarginRule> rule = rules.next();
            // Each margin rule is computed with no node and no dependency cache, so the attr()
            // shortcut is never taken for margin boxes.
            applyPageMarginStyleDefault(rule.getKey(), rule.getValue(), pageStyle);
        }
    }

    /**
     * Apply a margin style to a node.
     *
     * @param name  the name of the margin rule
     * @param style the cascaded style
     * @param node the node to apply the style to
     * @param parentStyle the parent style to inherit from
     * @param cache dependency cache for determining cascading
     */
    public void applyPageMarginStyle(String name, MarginRule style, Node node, CascadedStyle parentStyle, NodeDependencyCache cache) {
        // A frozen margin style is left unchanged. Otherwise defaults are applied only when the
        // name is a known margin type, and the style is then computed and frozen either way.
        if (style.isFrozen()) {
            // style is frozen, do nothing
            return;
        }
        // getMarginType gives null for a name that is not a known margin box. Such a rule gets no
        // alignment, display or sidenote defaults and goes straight to computeStyle.
        CSSMarginRuleImpl.PageMarginType marginType = CSSMarginRuleImpl.getMarginType(name);
        if (marginType != null) {
            // If text-align-all has no own value or is inherit, it is replaced with the alignment for
            // the box position: left, center or right depending on where the margin box sits.
            if (style.isMissingOrInherit(CssProperty.TEXT_ALIGN_ALL)) {
                // For example, AT_TOP_CENTER gets center, AT_TOP_RIGHT gets right, and AT_TOP_LEFT
                // gets left. A value the author gave explicitly, other than inherit, is left
                // alone.
                ComputedValue textAlign = null;
                switch (marginType) {
                  case AT_TOP_LEFT:
                  case AT_TOP:
                  case AT_TOP_RIGHT_CORNER:
                  case AT_BOTTOM_LEFT:
                  case AT_BOTTOM:
                  case AT_BOTTOM_RIGHT_CORNER: 
                      textAlign = InitialValues.leftIdent;
                      break;
                  case AT_TOP_CENTER:
                  case AT_BOTTOM_CENTER:
                  case AT_LEFT_TOP:
                  case AT_LEFT_MIDDLE:
                  case AT_LEFT_BOTTOM:
                  case AT_RIGHT_TOP:
                  case AT_RIGHT_MIDDLE: 
                  case AT_RIGHT_BOTTOM: 
                      textAlign = InitialValues.centerIdent;
                      break;
                  case AT_TOP_RIGHT:
                  case AT_TOP_LEFT_CORNER:
                  case AT_BOTTOM_RIGHT:
                  case AT_BOTTOM_LEFT_CORNER: 
                      textAlign = InitialValues.rightIdent;
                      break;
                  default:  
                      break;
                }
                if (textAlign != null) {
                    style.cascadeDeclaration(CssProperty.TEXT_ALIGN_ALL, textAlign);
                }
            }
            // Unlike text-align-all, vertical-align is filled in only when it has no value at all;
            // an inherit value is kept. The left-top and right-top boxes get top, the left-bottom
            // and right-bottom boxes get bottom, and every other listed box gets middle.
            if (style.getValueOrNull(CssProperty.VERTICAL_ALIGN) == null) {
                ComputedValue verticalAlign = null;
                switch (marginType) {
                  case AT_TOP_LEFT:
                  case AT_TOP:
                  case AT_TOP_RIGHT_CORNER:
                  case AT_BOTTOM_LEFT:
                  case AT_BOTTOM:
                  case AT_BOTTOM_RIGHT_CORNER: 
                      verticalAlign = valueFactory.createIdent(CssKeyword.MIDDLE);
                      break;
                  case AT_TOP_CENTER: 
                  case AT_BOTTOM_CENTER:
                      verticalAlign = valueFactory.createIdent(CssKeyword.MIDDLE);
                      break;
                  case AT_LEFT_TOP: 
                  case AT_RIGHT_TOP:
                      verticalAlign = valueFactory.createIdent(CssKeyword.TOP);
                      break;
                  case AT_LEFT_MIDDLE: 
                  case AT_RIGHT_MIDDLE: 
                      verticalAlign = valueFactory.createIdent(CssKeyword.MIDDLE);
                      break;
                  case AT_LEFT_BOTTOM: 
                  case AT_RIGHT_BOTTOM: 
                      verticalAlign = valueFactory.createIdent(CssKeyword.BOTTOM);
                      break;
                  case AT_TOP_RIGHT:
                  case AT_TOP_LEFT_CORNER:
                  case AT_BOTTOM_RIGHT:
                  case AT_BOTTOM_LEFT_CORNER: 
                      verticalAlign = valueFactory.createIdent(CssKeyword.MIDDLE);
                      break;
                  default:
                      break;
                }
                if (verticalAlign != null) {
                    style.cascadeDeclaration(CssProperty.VERTICAL_ALIGN, verticalAlign);
                }
            }
            // A sidenote box is set unconditionally to static position, auto height, zero minimum
            // sizes and no maximum sizes, overriding any declared values for these six properties.
            if (marginType == CSSMarginRuleImpl.PageMarginType.RO_AT_SIDENOTE) {
                style.cascadeDeclaration(CssProperty.POSITION, InitialValues.staticIdent);
                style.cascadeDeclaration(CssProperty.HEIGHT, InitialValues.autoIdent);
                style.cascadeDeclaration(CssProperty.MIN_WIDTH, InitialValues.zeroNumber);
                style.cascadeDeclaration(CssProperty.MIN_HEIGHT, InitialValues.zeroNumber);
                style.cascadeDeclaration(CssProperty.MAX_WIDTH, InitialValues.noneIdent);
                style.cascadeDeclaration(CssProperty.MAX_HEIGHT, InitialValues.noneIdent);
            }
            // Every recognized margin box gets inline for both DISPLAY and RO_DISPLAY before
            // computeStyle runs, so applyDisplay starts from inline. RO_DISPLAY is then no longer
            // auto, so the final RO_DISPLAY step leaves it alone.
            style.cascadeDeclaration(CssProperty.DISPLAY, InitialValues.inlineIdent);
            style.cascadeDeclaration(CssProperty.RO_DISPLAY, InitialValues.inlineIdent);
        }
        // Runs for recognized and unrecognized margin names alike; node and cache may be null
        // here.
        computeStyle(style, node, parentStyle, cache);
        style.freeze();
    }
    
    /**
     * Apply default values to a margin style.
     *
     * @param name  the name of the margin rule
     * @param style the cascaded style
     * @param pageStyle the page style of the document
     */
    public void applyPageMarginStyleDefault(String name, MarginRule style, PageDeclarations pageStyle) {
        // Computes a margin rule with the page style as its parent, no node and no dependency
        // cache.
        applyPageMarginStyle(name, style, null, pageStyle, null);
    }

    /**
     * A missing value is left as it is. A single value that is not none is stored again as the
     * style's own declaration, and the value is then resolved like a page size. Lists and none are
     * only passed on to resolvePageSize.
     */
    private void normalizeBoxValue(CascadedStyle style, CssProperty property) {
        ComputedValue value = style.getValue(property);
        if (value == null) {
            return;
        } else {
            if (!value.isIdentValue(CssKeyword.NONE) && !value.isValueList()) { 
                style.cascadeDeclaration(property, value);
            }
            resolvePageSize(style, property); 
        }
    }

    /**
     * Auto and none are kept. A single value stands for both width and height; a list gives width
     * from item 0 and height from item 1. Named sizes become a width/height list, relative lengths
     * are resolved, and the result is stored as a two-item list, swapped when landscape is given.
     */
    private void resolvePageSize(CascadedStyle style, CssProperty property) {
        ComputedValue value = style.getValue(property);
        if (value == null) {
            return;
        } else if (value.isIdentValue(CssKeyword.AUTO) || value.isIdentValue(CssKeyword.NONE)) {
            return; 
        } else {
            boolean resolved = true;
            boolean portrait = true;
            ComputedValue width = value;
            ComputedValue height = value;
            if (value.isValueList()) {
                height = value.getItemAt(1);
                width = value.getItemAt(0); 
            }
            // Portrait unless the height slot, or the single value, is the landscape keyword. For
            // example, "A4 landscape" gives portrait false and a width keyword of A4.
            portrait = !height.isIdentValue(CssKeyword.LANDSCAPE);
            boolean unresolved = false;
            CssKeyword identValue = width.getIdentValue();
            // A named paper size replaces both width and height with fixed constants. Any other
            // keyword, such as a lone landscape or portrait, falls to the default branch and is
            // marked unresolved.
            if (identValue != null) {
                switch (identValue) {
                  case A10:
                      width = VALUE_A10_WIDTH;  
                      height = VALUE_A10_HEIGHT;
                      break;
                  case A9:  
                      width = VALUE_A9_WIDTH; 
                      height = VALUE_A9_HEIGHT; 
                      break;
                  case A8: 
                      width = VALUE_A8_WIDTH; 
                      height = VALUE_A8_HEIGHT; 
                      break;
                  case A7:
                      width = VALUE_A7_WIDTH; 
                      height = VALUE_A7_HEIGHT; 
                      break;
                  case A6: 
                      width = VALUE_A6_WIDTH; 
                      height = VALUE_A6_HEIGHT; 
                      break;
                  case A5: 
                      width = VALUE_A5_WIDTH; 
                      height = VALUE_A5_HEIGHT; 
                      break;
                  case A4:
                      width = VALUE_A4_WIDTH; 
                      height = VALUE_A4_HEIGHT; 
                      break;
                  case A3:
                      width = VALUE_A3_WIDTH; 
                      height = VALUE_A3_HEIGHT; 
                      break;
                  case A2: 
                      width = VALUE_A2_WIDTH; 
                      height = VALUE_A2_HEIGHT; 
                      break;
                  case A1: 
                      width = VALUE_A1_WIDTH; 
                      height = VALUE_A1_HEIGHT; 
                      break;
                  case A0: 
                      width = VALUE_A0_WIDTH; 
                      height = VALUE_A0_HEIGHT; 
                      break;
                  case B10: 
                      width = VALUE_B10_WIDTH; 
                      height = VALUE_B10_HEIGHT; 
                      break;
                  case B9: 
                      width = VALUE_B9_WIDTH; 
                      height = VALUE_B9_HEIGHT; 
                      break;
                  case B8: 
                      width = VALUE_B8_WIDTH; 
                      height = VALUE_B8_HEIGHT; 
                      break;
                  case B7: 
                      width = VALUE_B7_WIDTH; 
                      height = VALUE_B7_HEIGHT; 
                      break;
                  case B6: 
                      width = VALUE_B6_WIDTH; 
                      height = VALUE_B6_HEIGHT; 
                      break;
                  case B5: 
                      width = VALUE_B5_WIDTH; 
                      height = VALUE_B5_HEIGHT; 
                      break;
                  case B4: 
                      width = VALUE_B4_WIDTH; 
                      height = VALUE_B4_HEIGHT; 
                      break;
                  case B3: 
                      width = VALUE_B3_WIDTH; 
                      height = VALUE_B3_HEIGHT; 
                      break;
                  case B2: 
                      width = VALUE_B2_WIDTH; 
                      height = VALUE_B2_HEIGHT; 
                      break;
                  case B1: 
                      width = VALUE_B1_WIDTH; 
                      height = VALUE_B1_HEIGHT; 
                      break;
                  case C10: 
                      width = VALUE_C10_WIDTH; 
                      height = VALUE_C10_HEIGHT; 
                      break;  
                  case C9: 
                      width = VALUE_C9_WIDTH; 
                      height = VALUE_C9_HEIGHT; 
                      break;  
                  case C8: 
                      width = VALUE_C8_WIDTH; 
                      height = VALUE_C8_HEIGHT; 
                      break;
                  case C7: 
                      width = VALUE_C7_WIDTH; 
                      height = VALUE_C7_HEIGHT; 
                      break;
                  case C6: 
                      width = VALUE_C6_WIDTH; 
                      height = VALUE_C6_HEIGHT; 
                      break;
                  case C5: 
                      width = VALUE_C5_WIDTH; 
                      height = VALUE_C5_HEIGHT; 
                      break;
                  case C4: 
                      width = VALUE_C4_WIDTH; 
                      height = VALUE_C4_HEIGHT; 
                      break;
                  case C3: 
                      width = VALUE_C3_WIDTH; 
                      height = VALUE_C3_HEIGHT; 
                      break;
                  case C2: 
                      width = VALUE_C2_WIDTH; 
                      height = VALUE_C2_HEIGHT;
                      break;
                  case C1:  
                      width = VALUE_C1_WIDTH; 
                      height = VALUE_C1_HEIGHT;
                      break;
                  case LETTER:
                      width = VALUE_LETTER_WIDTH; 
                      height = VALUE_LETTER_HEIGHT;
                      break;
                  case LEGAL:
                      width = VALUE_LEGAL_WIDTH; 
                      height = VALUE_LEGAL_HEIGHT;
                      break;
                  case LEDGER: 
                      width = VALUE_LEDGER_WIDTH; 
                      height = VALUE_LEDGER_HEIGHT;
                      break;
                  case INVOICE:
                      width = VALUE_INVOICE_WIDTH; 
                      height = VALUE_INVOICE_HEIGHT;
                      break;
                  case EXECUTIVE:
                      width = VALUE_EXECUTIVE_WIDTH; 
                      height = VALUE_EXECUTIVE_HEIGHT;
                      break;
                  case BROADSHEET: 
                      width = VALUE_BROADSHEET_WIDTH; 
                      height = VALUE_BROADSHEET_HEIGHT;
                      break;
                  case RA8: 
                      width = VALUE_RA8_WIDTH; 
                      height = VALUE_RA8_HEIGHT; 
                      break;
                  case RA7: 
                      width = VALUE_RA7_WIDTH;  
                      height = VALUE_RA7_HEIGHT; 
                      break;
                  case RA6: 
                      width = VALUE_RA6_WIDTH;  
                      height = VALUE_RA6_HEIGHT; 
                      break;
                  case RA5: 
                      width = VALUE_RA5_WIDTH; 
                      height = VALUE_RA5_HEIGHT; 
                      break;
                  case RA4: 
                      width = VALUE_RA4_WIDTH; 
                      height = VALUE_RA4_HEIGHT; 
                      break;
                  case RA3: 
                      width = VALUE_RA3_WIDTH; 
                      height = VALUE_RA3_HEIGHT; 
                      break;
                  case RA2: 
                      width = VALUE_RA2_WIDTH; 
                      height = VALUE_RA2_HEIGHT; 
                      break;
                  case RA1: 
                      width = VALUE_RA1_WIDTH; 
                      height = VALUE_RA1_HEIGHT; 
                      break;
                  case RA0: 
                      width = VALUE_RA0_WIDTH; 
                      height = VALUE_RA0_HEIGHT; 
                      break;
                  case SRA8: 
                      width = VALUE_SRA8_WIDTH; 
                      height = VALUE_SRA8_HEIGHT; 
                      break;
                  case SRA7: 
                      width = VALUE_SRA7_WIDTH; 
                      height = VALUE_SRA7_HEIGHT; 
                      break;
                  case SRA6: 
                      width = VALUE_SRA6_WIDTH; 
                      height = VALUE_SRA6_HEIGHT; 
                      break;
                  case SRA5: 
                      width = VALUE_SRA5_WIDTH; 
                      height = VALUE_SRA5_HEIGHT; 
                      break;
                  case SRA4: 
                      width = VALUE_SRA4_WIDTH; 
                      height = VALUE_SRA4_HEIGHT; 
                      break;
                  case SRA3: 
                      width = VALUE_SRA3_WIDTH; 
                      height = VALUE_SRA3_HEIGHT; 
                      break;
                  case SRA2:  
                      width = VALUE_SRA2_WIDTH; 
                      height = VALUE_SRA2_HEIGHT; 
                      break;
                  case SRA1: 
                      width = VALUE_SRA1_WIDTH; 
                      height = VALUE_SRA1_HEIGHT; 
                      break;
                  case SRA0: 
                      width = VALUE_SRA0_WIDTH; 
                      height = VALUE_SRA0_HEIGHT; 
                      break;
                  default: 
                      unresolved = true;
                }
            } else {
                // For lengths, only relative lengths are resolved, against the style and the
                // current relative context. If neither axis was relative, for example "210mm
                // 297mm", the value counts as unresolved and is not stored again.
                resolved = false;
                if (width.isRelativeLength()) {
                    width = width.resolveRelative(new RelativeValueResolver(style, getRelativeContext()));
                    resolved = true;
                }
                if (height.isRelativeLength()) {
                    height = height.resolveRelative(new RelativeValueResolver(style, getRelativeContext()));
                    resolved = true;
                }
                unresolved = !resolved;
            }
            // Only SIZE falls back to A4, and only when one axis is a calc-free length under 1mm
            // or is not an absolute length at all. For example, a lone "landscape" has width and
            // height both equal to that keyword; isTinyLength is true, so A4 is used, and portrait
            // is false, so A4 is stored swapped as (A4 height, A4 width). An unresolved "100mm"
            // keeps its declared value.
            if (unresolved) {
                resolved = false;
                if (property == CssProperty.SIZE && (isTinyLength(width) || isTinyLength(height))) {
                    // Unknown or tiny page sizes fall back to A4
                    width = VALUE_A4_WIDTH; 
                    height = VALUE_A4_HEIGHT; 
                    resolved = true;
                }
            }
            // Width comes first for portrait and height first for landscape. For example, "A5
            // landscape" becomes the list (VALUE_A5_HEIGHT, VALUE_A5_WIDTH).
            if (resolved) {
                if (portrait) {
                    style.cascadeDeclaration(property, valueFactory.createValueList(width, height));
                } else {
                    style.cascadeDeclaration(property, valueFactory.createValueList(height, width));
                }
            }
        }
    }

    /**
     * calc() values are never tiny, so they are not replaced. An absolute length counts as tiny
     * below 1mm, for example 0.5mm. Every other value, including keywords and relative lengths,
     * counts as tiny.
     */
    private boolean isTinyLength(ComputedValue value) {
        if (value.isCalcFunction()) {
            // Do not alter calc() values on resolution
            return false;
        } else if (value.isAbsoluteLength()) {
            return value.getFloatValue(CssUnit.MM) < 1;
        } else {
            return true;
        }
    }

    /**
     * Apply a cascaded style to a node.
     *
     * @param style the cascaded style
     * @param node the node to apply the style to
     * @param parentStyle the parent style to inherit from
     * @param cache dependency cache for determining cascading
     */
    @HideFromJs
    public void cascadeStyle(CascadedStyle style, Node node, CascadedStyle parentStyle,
            NodeDependencyCache cache) {
        // This is the public entry point for computing a style; a frozen style is left unchanged.
        // Page declarations go through applyPageStyle, which also handles their margin rules.
        // Every other style goes through computeStyle, and the style is frozen afterwards.
        if (style.isFrozen()) {
            // style is frozen, do nothing
            return;
        }
        if (style instanceof PageDeclarations) {
            applyPageStyle((PageDeclarations) style, node, parentStyle, cache);
        } else {
            computeStyle(style, node, parentStyle, cache);
        }
        style.freeze();
    }

    /**
     * The order matters: set the parent, filter pseudo-element properties, substitute, map logical
     * properties, then apply content. For non-root styles it continues with font weight,
     * font-size-adjust, font size and line height, then the rules that depend on them, and finally
     * all other relative values. The StyleContext is created before substitution, but its getters
     * read the style lazily, so they see substituted values.
     */
    private void computeStyle(CascadedStyle style, Node node, CascadedStyle parentStyle, NodeDependencyCache cache) {   
        // Statistics are recorded only while the global ValueStatistics flag is set; here and at
        // the end of the method.
        if (ValueStatistics.enabled) { ValueStatistics.INSTANCE.recordDeclarationLength(style); }
        // The parent is set first, so inherited lookups and getInheritedValue walk the right
        // parent chain during everything that follows.
        style.setParent(parentStyle);
        // Use special properties of marker and footnote-call pseudo elements
        if (style.pseudoClasses != null) {
            // Only a single pseudo-element name is examined. A marker keeps just the inherited
            // properties, a footnote call drops the positioned properties, and both lose their
            // custom values before substitution runs.
            PseudoElementType pseudoElement = PseudoElementType.forName(style.pseudoClasses.getSingleName());
            if (pseudoElement != null) {
                if (pseudoElement == PseudoElementType.MARKER) {
                    retainMarkerProperties(style);
                } else if (pseudoElement == PseudoElementType.FOOTNOTE_CALL) {
                    removeFootnoteProperties(style);
                }
            }
        }
        // A root style has no node, has a parent, has no parent rule and is not a pseudo root. For
        // such styles the whole block of property rules below is skipped, so only substitution,
        // logical mapping, content and the RO_DISPLAY step apply to them.
        boolean root = node == null && parentStyle != null && style.getParentRule() == null && !style.isPseudoRoot();
        StyleContext styleContext = new CascadeResolver.StyleContext(style, node, style.pseudoClasses, root, parentStyle);
        applyDeclarations(style, node, cache);
        // ruleType is cleared before applyDisplay, which may set it again to the display the style
        // had before it was rewritten.
        style.ruleType = null;
        // The direction is read after substitution, so a substituted direction value decides how
        // each logical property maps to its physical counterpart.
        boolean rtl = style.getValue(CssProperty.DIRECTION).isIdentValue(CssKeyword.RTL);
        for (CssProperty property : CssPropertyValidator.getLogicalProperties()) {
            // Each logical property's declaration is copied onto its physical counterpart for the
            // current direction. copyCascadedValue keeps a target declaration that wins on
            // importance or specificity.
            copyCascadedValue(style, property, CssPropertyValidator.getLogicalCounterpart(property, rtl));
        }
        // The content rule runs for root styles as well, since it sits outside the non-root block.
        applyPropertyRule(CssProperty.CONTENT, styleContext);
        if (!root) {
            // Font style, stretch and family are taken as they stand after substitution. Font
            // weight, size and line height are set in the context by their own rules below,
            // because later rules read them.
            styleContext.setFontStyle(style.getValue(CssProperty.FONT_STYLE));
            styleContext.setFontStretch(style.getValue(CssProperty.FONT_STRETCH));
            styleContext.setFontFamily(style.getValue(CssProperty.FONT_FAMILY));
            // A calc() on a number property is resolved here only when it is absolute without a
            // relative resolver. Integer properties store an int, and the cast drops any
            // fractional part of the result. A calc() that is not absolute, or gives an invalid
            // result, is left as it is.
            for (CssProperty property : CssPropertyValidator.getNumberProperties()) {
                ComputedValue value = style.getValueOrNull(property);
                if (value != null && value.isCalcFunction()) {
                    CalcValue calcValue = new CalcValue(value.getCalcTree(), null, null, 
                            CssPropertyValidator.isIntegerProperty(property) ? CalcValue.TYPE_SET_INTEGER : CalcValue.TYPE_SET_NUMBER, 
                                    96.0F, 1.0F, (byte) 2);
                    if (calcValue.isAbsolute()) {
                        CalcResult resolution = calcValue.resolve(0);
                        if (resolution.isValid()) {
                            if (resolution.getUnit() == CssUnit.INTEGER) {
                                style.cascadeDeclaration(property, valueFactory.createInteger((int) resolution.getValue()));
                            } else {
                                style.cascadeDeclaration(property, valueFactory.createDimension(resolution.getValue(), resolution.getUnit()));
                            }
                        }
                    }
                }
            }
            // Font weight and font-size-adjust come before font size, and font size comes before
            // line height. This is because resolveLengthValue and the line-height rule read the
            // context's weight and size, and most later rules build their resolvers from the
            // context's font size and line height. POSITION must also run before DISPLAY, because
            // applyDisplay reads the position to decide on blockification.
            applyPropertyRule(CssProperty.FONT_WEIGHT, styleContext);
            applyPropertyRule(CssProperty.FONT_SIZE_ADJUST, styleContext);
            applyPropertyRule(CssProperty.FONT_SIZE, styleContext);
            applyPropertyRule(CssProperty.LINE_HEIGHT, styleContext);
            applyPropertyRule(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE, styleContext);
            applyPropertyRule(CssProperty.BACKGROUND_POSITION, styleContext);
            applyPropertyRule(CssProperty.BACKGROUND_REPEAT, styleContext);
            applyPropertyRule(CssProperty.BORDER_TOP_COLOR, styleContext);
            applyPropertyRule(CssProperty.BORDER_RIGHT_COLOR, styleContext);
            applyPropertyRule(CssProperty.BORDER_BOTTOM_COLOR, styleContext);
            applyPropertyRule(CssProperty.BORDER_LEFT_COLOR, styleContext);
            applyPropertyRule(CssProperty.OUTLINE_COLOR, styleContext);
            applyPropertyRule(CssProperty.BORDER_WIDTH, styleContext);
            applyPropertyRule(CssProperty.BORDER_TOP_WIDTH, styleContext);
            applyPropertyRule(CssProperty.BORDER_RIGHT_WIDTH, styleContext);
            applyPropertyRule(CssProperty.BORDER_BOTTOM_WIDTH, styleContext);
            applyPropertyRule(CssProperty.BORDER_LEFT_WIDTH, styleContext);
            applyPropertyRule(CssProperty.OUTLINE_WIDTH, styleContext);
            applyPropertyRule(CssProperty.BORDER_SPACING, styleContext);
            applyPropertyRule(CssProperty.CLIP, styleContext);
            applyPropertyRule(CssProperty.POSITION, styleContext);
            applyPropertyRule(CssProperty.DISPLAY, styleContext);
            applyPropertyRule(CssProperty.WIDTH, styleContext);
            applyPropertyRule(CssProperty.HEIGHT, styleContext);
            applyPropertyRule(CssProperty.LETTER_SPACING, styleContext);
            applyPropertyRule(CssProperty.MAX_HEIGHT, styleContext);
            applyPropertyRule(CssProperty.MAX_WIDTH, styleContext);
            applyPropertyRule(CssProperty.MIN_HEIGHT, styleContext);
            applyPropertyRule(CssProperty.MIN_WIDTH, styleContext);
            applyPropertyRule(CssProperty.VERTICAL_ALIGN, styleContext);
            applyPropertyRule(CssProperty.WORD_SPACING, styleContext);
            applyPropertyRule(CssProperty.OVERFLOW, styleContext);
            applyPropertyRule(CssProperty.COLUMN_RULE_WIDTH, styleContext);
            applyPropertyRule(CssProperty.COLUMN_RULE_COLOR, styleContext);
            applyPropertyRule(CssProperty.RO_CHANGE_BAR_WIDTH, styleContext);
            applyLegacyJustifyItems(style, parentStyle);
            // context.display holds the display identifier read before any rewriting by
            // applyDisplay. For table cells, RO_ROWSPAN is clamped to 0..1000000000 and
            // RO_COLUMNSPAN to 1..1000.
            if (styleContext.display == CssKeyword.TABLE_CELL) {
                clampIntegerValue(style, CssProperty.RO_ROWSPAN, 0, 1000_000_000);
                clampIntegerValue(style, CssProperty.RO_COLUMNSPAN, 1, 1000);
            }
            // Runs last, so every remaining relative length and calc() is resolved with the font
            // size and line height settled above.
            resolveDeclaredValues(style, styleContext);
        }
        // A running() position hides the box from normal layout by setting RO_DISPLAY to none.
        // Otherwise a missing or auto RO_DISPLAY follows the final DISPLAY value, which may
        // already be blockified.
        if (style.getValue(CssProperty.POSITION).isFunction(CssFunction.RUNNING)) {
            style.cascadeDeclaration(CssProperty.RO_DISPLAY, valueFactory.createIdent(CssKeyword.NONE));
        } else {
            ComputedValue displayValue = style.getValue(CssProperty.RO_DISPLAY);
            if (displayValue == null || displayValue.isIdentValue(CssKeyword.AUTO)) {
                style.cascadeDeclaration(CssProperty.RO_DISPLAY, style.getValue(CssProperty.DISPLAY));
            }
        }
        if (ValueStatistics.enabled) { ValueStatistics.INSTANCE.recordRange(style); }
    }

    /**
     * Resolves every property and non-custom entry and collects the replacements in maps. The
     * replacements are applied only after iteration, so the style is not changed while its entry
     * iterators are open. The maps are created lazily, and an identity comparison skips values
     * that came back unchanged.
     */
    private void resolveDeclaredValues(CascadedStyle style, StyleContext context) {
        // Resolve all style declarations
        Iterator<Entry<CssProperty, DeclaredValue>> declarations = style.getPropertyEntries();
        Map<CssProperty, ComputedValue> replacedDeclarations = null;
        Map<String, ComputedValue> replacedCustomDeclarations = null;
        while (declarations.hasNext()) {
            Entry<CssProperty, DeclaredValue> declaration = declarations.next();
            CssProperty property = declaration.getKey();
            // ensureValue turns the declared value into a ComputedValue before it is resolved. A
            // replacement is recorded only when it is a different object from this ensured value.
            ComputedValue value = valueFactory.ensureValue(declaration.getValue().getValue());
            ComputedValue replacedValue = resolveRelativeValue(property, value, context);
            if (replacedValue != null && replacedValue != value) {
                if (replacedDeclarations == null) {
                    // Optimize for empty map by creating a map only if needed
                    replacedDeclarations = new HashMap<>();
                }
                replacedDeclarations.put(property, replacedValue);
            }
        } 
        //-- Resolve custom value declarations
        Iterator<Entry<String, DeclaredValue>> customDeclarations = style.getCustomEntries();
        while (customDeclarations.hasNext()) {
            Entry<String, DeclaredValue> declaration = customDeclarations.next();
            // Names that are real custom properties keep their values as written. Other
            // custom-entry names are resolved with a null property, which makes calc() accept both
            // pixel and number results.
            if (!CssPropertyValidator.isCustomProperty(declaration.getKey())) {
                ComputedValue replacedValue = resolveRelativeValue(null, declaration.getValue().getValue(), context);
                if (replacedValue != null && replacedValue != declaration.getValue().getValue()) {
                    if (replacedCustomDeclarations == null) {
                        // Optimize for empty map by creating a map only if needed
                        replacedCustomDeclarations = new HashMap<>();
                    }
                    replacedCustomDeclarations.put(declaration.getKey(), replacedValue);
                }
            } // else skip real custom properties for cascading
        }
        // Apply the replaced declarations
        if (replacedDeclarations != null) {
            for (Entry<CssProperty, ComputedValue> declaration : replacedDeclarations.entrySet()) {
                style.cascadeDeclaration(declaration.getKey(), declaration.getValue());
            }
        }
        if (replacedCustomDeclarations != null) {
            for (Entry<String, ComputedValue> declaration : replacedCustomDeclarations.entrySet()) {
                style.cascadeCustomDeclaration(declaration.getKey(), declaration.getValue());
            }
        }
    }

    /**
     * Maps a property to its adjustment rule. Properties that no case lists do nothing. Callers
     * fix the order of the calls; this method only dispatches.
     */
    private void applyPropertyRule(CssProperty property, StyleContext context) {
        switch (property) {
          case CONTENT:
              applyContent(context);
              break;
          case FONT_WEIGHT:
              applyFontWeight(context);
              break;
          case FONT_SIZE_ADJUST:
              applyFontSizeAdjust(context);
              break;
          case FONT_SIZE:
              applyFontSize(context);
              break;
          case LINE_HEIGHT:
              applyLineHeight(context);
              break;
          case RO_ANCHOR_MARKER_FONT_SIZE:
              applyAnchorMarkerFontSize(context);
              break;
          case BACKGROUND_POSITION:
              applyBackgroundPosition(context);
              break;
          case BACKGROUND_REPEAT:
              applyBackgroundRepeat(context);
              break;
          case BORDER_TOP_COLOR:
          case BORDER_RIGHT_COLOR:
          case BORDER_BOTTOM_COLOR:
          case BORDER_LEFT_COLOR:
          case OUTLINE_COLOR:
              applyBorderColor(property, context);
              break;
          case BORDER_TOP_WIDTH:
          case BORDER_RIGHT_WIDTH:
          case BORDER_BOTTOM_WIDTH:
          case BORDER_LEFT_WIDTH:
          case OUTLINE_WIDTH:
              applyBorderWidth(property, context);
              break;
          case BORDER_SPACING:
              applyBorderSpacing(context);
              break;
          case CLIP:
              applyClip(context);
              break;
          case POSITION:
              applyPosition(context);
              break;
          case DISPLAY:
              applyDisplay(context);
              break;
          case WIDTH:
          case HEIGHT:
              applyDimension(property, context);
              break;
          case LETTER_SPACING:
              applyLetterSpacing(context);
              break;
          case MIN_WIDTH:
          case MAX_WIDTH:
          case MIN_HEIGHT:
          case MAX_HEIGHT:
              applyMinMaxDimension(property, context);
              break;
          case VERTICAL_ALIGN:
              applyVerticalAlign(context);
              break;
          case WORD_SPACING:
              applyWordSpacing(context);
              break;
          case OVERFLOW:
              applyOverflow(context);
              break;
          case COLUMN_RULE_WIDTH:
          case RO_CHANGE_BAR_WIDTH:
              applyColumnRuleWidth(property, context);
              break;
          case COLUMN_RULE_COLOR:
              applyColumnRuleColor(context);
              break;
          default:
        }
    }

    private void applyColumnRuleColor(CascadeResolver.StyleContext context) {
        // A missing column-rule color, or one that is not a color value, takes the style's COLOR
        // value, which was already substituted in applyDeclarations.
        ComputedValue columnRuleColor = context.getStyle().getValue(CssProperty.COLUMN_RULE_COLOR);
        if (columnRuleColor == null || !columnRuleColor.isColor()) {
            context.getStyle().cascadeDeclaration(CssProperty.COLUMN_RULE_COLOR, context.style.getValue(CssProperty.COLOR));
        }   
    }

    private void applyColumnRuleWidth(CssProperty property, CascadeResolver.StyleContext context) {
        // Unlike applyBorderWidth, the keyword comes from the value itself and the rule's style is
        // not checked. resolveBorderValue maps medium, thin and thick and resolves relative
        // lengths, and a null result keeps the declared value.
        ComputedValue value = context.getStyle().getValue(property);
        CssKeyword keyword = value.getIdentValue();
        value = resolveBorderValue(context.getStyle(), property, value, keyword, context.getFontFamily(), context.getFontSize(), 
                context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), context.getLineHeight());
        if (value != null) {
            context.getStyle().cascadeDeclaration(property, value);
        }
    }

    private void applyOverflow(CascadeResolver.StyleContext context) {
        // Nothing changes when both axes are visible or clip. Once either axis is something else,
        // visible on either axis becomes auto and clip becomes hidden. For example, x: scroll with
        // y: visible gives y: auto, while x: clip with y: visible stays as it is.
        ComputedValue overflowX = context.getStyle().getValue(CssProperty.OVERFLOW_X);
        ComputedValue overflowY = context.getStyle().getValue(CssProperty.OVERFLOW_Y);
        if (!overflowX.isIdentValue(CssKeyword.VISIBLE, CssKeyword.CLIP)
                || !overflowY.isIdentValue(CssKeyword.VISIBLE, CssKeyword.CLIP)) {
            // If any is scroll or auto, process both to avoid single conversions
            if (overflowX.isIdentValue(CssKeyword.VISIBLE)) {
                context.getStyle().cascadeDeclaration(CssProperty.OVERFLOW_X, InitialValues.autoIdent);
            } else if (overflowX.isIdentValue(CssKeyword.CLIP)) {
                context.getStyle().cascadeDeclaration(CssProperty.OVERFLOW_X, valueFactory.createIdent(CssKeyword.HIDDEN));
            }
            if (overflowY.isIdentValue(CssKeyword.VISIBLE)) {
                context.getStyle().cascadeDeclaration(CssProperty.OVERFLOW_Y, InitialValues.autoIdent);
            } else if (overflowY.isIdentValue(CssKeyword.CLIP)) {
                context.getStyle().cascadeDeclaration(CssProperty.OVERFLOW_Y, valueFactory.createIdent(CssKeyword.HIDDEN));
            }
        }
    }

    private void applyWordSpacing(CascadeResolver.StyleContext context) {
        // normal becomes the zero number. Relative lengths are resolved with the context's font
        // values and the relative context, and absolute lengths are kept.
        ComputedValue value = context.getStyle().getValue(CssProperty.WORD_SPACING);
        if (value.isIdentValue(CssKeyword.NORMAL)) {
            context.getStyle().cascadeDeclaration(CssProperty.WORD_SPACING, InitialValues.zeroNumber);
        } else if (value.isRelativeLength()) {
            context.getStyle().cascadeDeclaration(CssProperty.WORD_SPACING, value.resolveRelative(createRelativeResolver(context.getStyle(), context, getRelativeContext())));
        }
    }

    private void applyVerticalAlign(CascadeResolver.StyleContext context) {
        // Applies only when the line height is itself a length or percentage, not a plain number.
        // A percentage uses the line height as its reference, passed where the resolver takes a
        // font size, while relative lengths such as em use the font size.
        ComputedValue value = context.getStyle().getValue(CssProperty.VERTICAL_ALIGN);
        if (value.isRelativeLengthOrPercentage() && context.getLineHeight().isLengthOrPercentage()) {
            // Percentages refer to the line height
            context.getStyle().cascadeDeclaration(CssProperty.VERTICAL_ALIGN, value.resolveRelative(
                    new RelativeValueResolver(context.getStyle(), context.getFontFamily(),
                            value.isPercentage() ? context.getLineHeight() : context.getFontSize(), 
                                    context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), context.getLineHeight(), getRelativeContext())));
        }
    }

    private void applyMinMaxDimension(CssProperty property, CascadeResolver.StyleContext context) {
        // Inside table rows, row groups, columns, column groups and cells, a calc() with a complex
        // percentage is replaced with auto through putDeclaration. Other values are left for
        // resolveDeclaredValues.
        ComputedValue value = context.getStyle().getValue(property);
        CssKeyword enclosingDisplay = context.getStyle().getValue(CssProperty.DISPLAY).getIdentValue();
        if (hasComplexTablePercentage(enclosingDisplay, value)) {
            // The percentage can not be resolved within table parts
            context.getStyle().putDeclaration(property, InitialValues.autoIdent);
        }
    }

    private void applyLetterSpacing(CascadeResolver.StyleContext context) {
        ComputedValue value =  context.getStyle().getValue(CssProperty.LETTER_SPACING);
        // Only calc() is handled here. It is stored as a dimension when it is absolute once
        // relative units are resolved and it gives a valid result; otherwise the calc() value
        // stays as declared.
        if (value.isCalcFunction()) {
            // Apply resolution of calc() functions
            CalcValue calcValue = new CalcValue(value.getCalcTree(), CssUnit.PX, 
                    createRelativeResolver(context.getStyle(), context, getRelativeContext()), 
                    CalcValue.TYPE_SET_PIXEL, 96.0F, 1.0F, 
                    (byte) 2);
            CalcResult resolution = calcValue.isAbsolute() ?  calcValue.resolve(0) : null;
            if (resolution != null && resolution.isValid()) {
                context.getStyle().cascadeDeclaration(CssProperty.LETTER_SPACING, valueFactory.createDimension(resolution.getValue(), resolution.getUnit()));
            }
        }            
    }

    private void applyDimension(CssProperty property, CascadeResolver.StyleContext context) {
        // Reads DISPLAY after applyDisplay has run, so the blockified value decides whether the
        // box is a table part. A complex-percentage calc() in a table part becomes auto, relative
        // lengths are resolved, and percentages, keywords and absolute lengths are kept.
        ComputedValue value = context.getStyle().getValue(property);
        CssKeyword enclosingDisplay = context.getStyle().getValue(CssProperty.DISPLAY).getIdentValue();
        if (hasComplexTablePercentage(enclosingDisplay, value)) {
            // The percentage can not be resolved within table parts
            context.getStyle().cascadeDeclaration(property, InitialValues.autoIdent);
        } else if (value.isRelativeLength()) {
            // Resolve the actual style
            context.getStyle().cascadeDeclaration(property, value.resolveRelative(
                    createRelativeResolver(context.getStyle(), context, getRelativeContext())));
        }
    }

    private void applyDisplay(CascadeResolver.StyleContext context) {
        // A display value that is not an identifier counts as inline. A none display stops here:
        // no generated-content or blockification changes apply, and context.display stays none.
        context.display = context.getStyle().getValue(CssProperty.DISPLAY).getIdentValue(CssKeyword.INLINE);
        if (context.display == CssKeyword.NONE) {
            // No further changes on none
            return;
        }
        // Generated or replaced content cannot keep a table display. table becomes block and the
        // other table kinds, including inline-table, become inline, with ruleType keeping the
        // original keyword. context.display is not updated, so the blockification switch below
        // still works from the original keyword.
        if (hasGeneratedContent(context.getStyle(), context.node)) {
            // Generated content does not keep table display values
            context.getStyle().ruleType = context.display;
            switch (context.display) {
              case TABLE:
                  context.getStyle().cascadeDeclaration(CssProperty.DISPLAY, valueFactory.createIdent(CssKeyword.BLOCK));
                  break;
              case INLINE_TABLE:
              case TABLE_ROW:
              case TABLE_ROW_GROUP:
              case TABLE_HEADER_GROUP:
              case TABLE_FOOTER_GROUP:
              case TABLE_COLUMN:
              case TABLE_COLUMN_GROUP:
              case TABLE_CELL:
              case TABLE_CAPTION:
                  context.getStyle().cascadeDeclaration(CssProperty.DISPLAY, valueFactory.createIdent(CssKeyword.INLINE));
                  break;
            }
        }
        // Blockify absolutely positioned, floated, root and flex or grid item boxes
        boolean blocklevel = false;
        // Absolute and fixed boxes lose their float and become block level. Other boxes first have
        // inline-start and inline-end resolved for float and clear, then become block level when
        // floated, when they are the root element, or when their parent is a flex or grid
        // container.
        ComputedValue position = context.getStyle().getValue(CssProperty.POSITION);
        if (position.isIdentValue(CssKeyword.ABSOLUTE) || position.isIdentValue(CssKeyword.FIXED)) {
            context.getStyle().cascadeDeclaration(CssProperty.FLOAT, InitialValues.noneIdent);
            blocklevel = true;
        } else {
            applyInlineDirection(context.getStyle(), CssProperty.FLOAT, context.isRtl());
            applyInlineDirection(context.getStyle(), CssProperty.CLEAR, context.isRtl());
            if (context.getStyle().getValue(CssProperty.FLOAT).isFloated()) {
                blocklevel = true;
            } else if (isChildOfDocument(context.node)) {
                // The root element becomes block level
                blocklevel = true;
            } else if (context.parentStyle != null) {              
                CssKeyword parentDisplay = context.parentStyle.getValue(CssProperty.DISPLAY).getIdentValue();
                if (parentDisplay != null) {
                    switch(parentDisplay) {
                      case FLEX:
                      case INLINE_FLEX:
                      case GRID:
                      case INLINE_GRID:
                          // make inline level boxes of flex and grid items block level
                          blocklevel = true;
                          break;
                      default:
                    }
                }
            }
        }
        // Uses the original display keyword. For example, generated content with table-cell and
        // float: left is first set to inline, then becomes block here. inline-table becomes table,
        // inline-flex becomes flex and inline-grid becomes grid. Block, flex, grid and other
        // displays are not in the switch and stay as they are.
        if (blocklevel) {
            context.getStyle().ruleType = context.display;
            switch (context.display) {
              case INLINE_TABLE:
                  context.getStyle().cascadeDeclaration(CssProperty.DISPLAY, InitialValues.tableIdent);
                  break;
              case INLINE:
              case INLINE_BLOCK:
              case TABLE_ROW: 
              case TABLE_ROW_GROUP: 
              case TABLE_HEADER_GROUP: 
              case TABLE_FOOTER_GROUP: 
              case TABLE_COLUMN:
              case TABLE_COLUMN_GROUP: 
              case TABLE_CELL:
              case TABLE_CAPTION: 
              case RUN_IN:
                  context.getStyle().cascadeDeclaration(CssProperty.DISPLAY, InitialValues.blockIdent);
                  break;
              case INLINE_FLEX:
                  context.getStyle().cascadeDeclaration(CssProperty.DISPLAY, InitialValues.flexIdent);
                  break;
              case INLINE_GRID:
                  context.getStyle().cascadeDeclaration(CssProperty.DISPLAY, InitialValues.gridIdent);
                  break;
            }
        }
    }

    private void applyPosition(CascadeResolver.StyleContext context) {
        ComputedValue value =  context.getStyle().getValue(CssProperty.POSITION);
        // running() gives the running position and any other function counts as static. Static and
        // running boxes skip the offset handling below, so their offsets stay as declared.
        if (value.isFunction()) {
            if (value.getFunctionType() == CssFunction.RUNNING) {
                context.position = CssKeyword.RUNNING;
            } else {
                context.position = CssKeyword.STATIC;
            }
        } else {
            context.position = value.getIdentValue();
        }
        if (context.position != CssKeyword.STATIC && context.position != CssKeyword.RUNNING) {
            // The array is filled only for relative boxes; below, index 0 is read as top, 1 as
            // right, 2 as bottom and 3 as left.
            ComputedValue[] values = context.position == CssKeyword.RELATIVE ?
                    new ComputedValue[InitialValues.borderSideProperties.length] : null;
            for(int i = 0; i < InitialValues.borderSideProperties.length; i++) {
                CssProperty property = InitialValues.borderSideProperties[i];
                ComputedValue propertyValue = context.getStyle().getValue(property);
                // Percentages, auto and calc() offsets are kept, relative lengths are resolved and
                // stored, absolute lengths are kept, and any other value becomes auto.
                if (propertyValue.isPercentage() || propertyValue.isIdentValue(CssKeyword.AUTO) || propertyValue.isCalcFunction()) {
                    // do nothing, percentages, auto and calc() are kept
                } else {
                    if (propertyValue.isLength()) {
                        if (propertyValue.isRelativeLength()) {
                            // Resolve relative lengths
                            propertyValue = propertyValue.resolveRelative(createRelativeResolver(context.getStyle(), context, getRelativeContext()));
                            context.getStyle().cascadeDeclaration(property, propertyValue);
                        }
                    } else {
                        context.getStyle().cascadeDeclaration(property, InitialValues.autoIdent);
                    }
                }
                if (context.position == CssKeyword.RELATIVE) {
                    values[i] = valueFactory.ensureValue(propertyValue);
                }
            }
            if (context.position == CssKeyword.RELATIVE) {
                // Relative boxes: the opposite offset is the negated offset
                CssKeyword left = values[3].getIdentValue();
                CssKeyword right = values[1].getIdentValue();
                if (left == CssKeyword.AUTO && right == CssKeyword.AUTO) {
                    context.getStyle().cascadeDeclaration(CssProperty.LEFT, InitialValues.zeroNumber);
                    context.getStyle().cascadeDeclaration(CssProperty.RIGHT, InitialValues.zeroNumber);
                } else if (left != CssKeyword.AUTO && (right == CssKeyword.AUTO || 
                        !context.getStyle().getValue(CssProperty.DIRECTION).isIdentValue(CssKeyword.RTL))) {
                    context.getStyle().cascadeDeclaration(CssProperty.RIGHT, 
                            resolveValue(CssProperty.LEFT, values[3], context, getRelativeContext()).scale(-1, valueFactory));
                } else {
                    context.getStyle().cascadeDeclaration(CssProperty.LEFT, 
                            resolveValue(CssProperty.RIGHT, values[1], context, getRelativeContext()).scale(-1, valueFactory));
                }
                // Vertical offsets: top wins whenever it is not auto, so bottom becomes the
                // negated top. Only when top is auto does bottom decide, giving top the negated
                // bottom, or zero for both when bottom is auto too. For example, top: auto with
                // bottom: 5px gives top: -5px.
                CssKeyword top = values[0].getIdentValue();
                CssKeyword bottom = values[2].getIdentValue();
                if (top == CssKeyword.AUTO) {                     
                    if (bottom == CssKeyword.AUTO) {
                        context.getStyle().cascadeDeclaration(CssProperty.TOP, InitialValues.zeroNumber);
                        context.getStyle().cascadeDeclaration(CssProperty.BOTTOM, InitialValues.zeroNumber);
                    } else {
                        context.getStyle().cascadeDeclaration(CssProperty.TOP, 
                                resolveValue(CssProperty.BOTTOM, values[2], context, getRelativeContext()).scale(-1, valueFactory));
                    }
                } else {
                    context.getStyle().cascadeDeclaration(CssProperty.BOTTOM, 
                            resolveValue(CssProperty.TOP, values[0], context, getRelativeContext()).scale(-1, valueFactory));
                }
            }
        }
    }

    private void applyClip(CascadeResolver.StyleContext context) {
        ComputedValue value =  context.getStyle().getValue(CssProperty.CLIP);
        // Only a rect() clip is resolved: its relative lengths are replaced and the result is
        // stored as a CLIP value. Other clip values are kept.
        if (value.isFunction(CssFunction.RECT)) {
            // Resolve final clip rect in case it will not be inherited
            context.getStyle().cascadeDeclaration(CssProperty.CLIP, valueFactory.createValue(value.resolveRelative(
                    createRelativeResolver(context.getStyle(), context, getRelativeContext())), CssProperty.CLIP));
        }
    }

    private void applyBorderSpacing(CascadeResolver.StyleContext context) {
        // A list gives the horizontal value from item 0 and the vertical value from item 1. A
        // single value is used for both and is always stored back as a two-item list, so "2px"
        // becomes "2px 2px". A list is stored again only when at least one of its items was
        // relative and had to be resolved.
        ComputedValue value =  context.getStyle().getValue(CssProperty.BORDER_SPACING);
        boolean resolved = false;
        ComputedValue horizontal;
        ComputedValue vertical;
        if (value.isValueList()) {
            vertical = value.getItemAt(1);
            horizontal = value.getItemAt(0);
        } else {
            vertical = horizontal = value;
            resolved = true;
        }
        if (horizontal.isRelativeLength()) {
            horizontal = horizontal.resolveRelative(createRelativeResolver(context.getStyle(), context, getRelativeContext()));
            resolved = true;
        }
        if (vertical.isRelativeLength()) {
            vertical = vertical.resolveRelative(createRelativeResolver(context.getStyle(), context, getRelativeContext()));
            resolved = true;
        }
        // Update referenced properties
        if (resolved) {
            context.getStyle().cascadeDeclaration(CssProperty.BORDER_SPACING, valueFactory.createValueList(horizontal, vertical));
        }
    }

    private void applyBorderWidth(CssProperty property, CascadeResolver.StyleContext context) {
        ComputedValue value = context.getStyle().getValue(property);
        CssKeyword keyword;
        // Finds the matching style property, for example the top style for the top width or the
        // outline style for the outline width. When that style is none or not an identifier, the
        // width resolves as none, which gives zero. For example, a 5px top width with a none top
        // style becomes 0.
        CssKeyword style = context.getStyle().getValue(InitialValues.borderWidthToStyle.get(property)).getIdentValue();
        if (style == null || style == CssKeyword.NONE) {
            keyword = CssKeyword.NONE;
        } else {
            keyword = value.getIdentValue();
        }
        value = resolveBorderValue(context.getStyle(), property, value, keyword, context.getFontFamily(), context.getFontSize(), 
                context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), context.getLineHeight());
        if (value != null) {
            context.getStyle().cascadeDeclaration(property, value);
        }
    }

    private void applyBorderColor(CssProperty property, CascadeResolver.StyleContext context) {
        ComputedValue value = context.getStyle().getValue(property);
        // A missing value, invert on the outline, or any non-color value other than the rodefault
        // keyword takes the style's substituted COLOR.
        if (value == null 
                || (property == CssProperty.OUTLINE_COLOR &&value.isIdentValue(CssKeyword.INVERT))         
                || (!value.isColor() && !value.isIdentValue(CssKeyword.RODEFAULT))) {
            // Use the current color
            context.getStyle().cascadeDeclaration(property, context.getStyle().getValue(CssProperty.COLOR));
        }
    }

    private void applyBackgroundRepeat(CascadeResolver.StyleContext context) {
        // A lone repeat reuses the shared initial list. Otherwise each comma-separated layer
        // becomes a two-item list, either kept as given or expanded from one keyword. The list of
        // layers built so far is stored on each pass, so after the last pass the stored value
        // holds every layer.
        ComputedValue value = context.getStyle().getValue(CssProperty.BACKGROUND_REPEAT);
        if (value.isIdentValue(CssKeyword.REPEAT)) {
            // shared initial value is re-used here
            context.getStyle().cascadeDeclaration(CssProperty.BACKGROUND_REPEAT, InitialValues.repeatValueList);
        } else {
            ArrayList<ComputedValue> values = new ArrayList<>();
            ComputedValue backgroundRepeat;
            // Math.max makes sure a value without commas still gets one pass. On that pass
            // getSubList may return null, and then the whole value is expanded.
            int repeatCount = Math.max(value.getSubListCount(CssValueExt.OperatorType.COMMA), 1);
            for (int i = 0; i < repeatCount; i++) {
                ComputedValue[] subValues = value.getSubList(i, CssValueExt.OperatorType.COMMA);
                if (subValues == null) {
                    values.add(expandBackgroundRepeat(value));
                } else if (subValues.length > 1) {
                    values.add(valueFactory.createValueList(subValues, false, CssProperty.BACKGROUND_REPEAT));
                } else {
                    values.add(expandBackgroundRepeat(subValues[0]));
                }
                backgroundRepeat = valueFactory.createValueList((CssValueExt[])values.toArray(new ComputedValue[values.size()]), true,
                        CssProperty.BACKGROUND_REPEAT);
                context.getStyle().cascadeDeclaration(CssProperty.BACKGROUND_REPEAT, backgroundRepeat);
            }                       
        }
    }

    private void applyBackgroundPosition(CascadeResolver.StyleContext context) {
        // Each comma-separated layer has its relative items resolved. The property is stored again
        // only when at least one item in some layer changed: a single layer directly, and several
        // layers as a comma list. Layers with no relative item are kept through createValue.
        boolean adjusted = false;
        ComputedValue value = context.getStyle().getValue(CssProperty.BACKGROUND_POSITION);
        ComputedValue backgroundPosition;
        int repeatCount = Math.max(value.getSubListCount(CssValueExt.OperatorType.COMMA), 1);
        ComputedValue[] backgroundPositions = new ComputedValue[repeatCount];
        for (int i = 0; i < repeatCount; i++) {
            if (repeatCount > 1) {
                backgroundPosition = valueFactory.createValueList(value.getSubList(i, CssValueExt.OperatorType.COMMA),
                        false, CssProperty.BACKGROUND_POSITION);
            } else {
                backgroundPosition = value;
            }
            boolean resolved = false;
            ComputedValue[] backgroundItems = new ComputedValue[backgroundPosition.getItemCount()];
            for (int j = 0; j < backgroundItems.length; j++) {
                ComputedValue item = backgroundPosition.getItemAt(j);
                if (item.isRelativeLength()) {                    
                    item = item.resolveRelative(
                            createRelativeResolver(context.getStyle(), context, getRelativeContext()));
                    resolved = true;
                }
                backgroundItems[j] = item;
            }
            if (resolved) {
                backgroundPositions[i] = valueFactory.createValueList(backgroundItems, false,
                        CssProperty.BACKGROUND_POSITION);
                adjusted = true;
            } else {
                backgroundPositions[i] = valueFactory.createValue(backgroundPosition, CssProperty.BACKGROUND_POSITION);
            }                
        }
        if (adjusted) {
            if (repeatCount == 1) {
                context.getStyle().cascadeDeclaration(CssProperty.BACKGROUND_POSITION, backgroundPositions[0]);
            } else {
                backgroundPosition = valueFactory.createValueList(backgroundPositions, true,
                        CssProperty.BACKGROUND_POSITION);
                context.getStyle().cascadeDeclaration(CssProperty.BACKGROUND_POSITION, backgroundPosition);
            }
        }
    }

    private void applyAnchorMarkerFontSize(CascadeResolver.StyleContext context) {
        // Resolved the same way as font size, against the parent style and the context's font
        // values. The result is not kept in the context, and for root styles it is not stored
        // either.
        ComputedValue value = context.getStyle().getValue(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE);
        resolveLengthValue(context.getStyle(), CssProperty.RO_ANCHOR_MARKER_FONT_SIZE, value, 
                context.parentStyle, context.getFontFamily(), context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), context.root);
    }

    /**
     * Finds the parent line height from the parent style or the default tables, or null when
     * neither exists. A relative or percentage value is resolved with the current font size and
     * that parent line height. A calc() is resolved with the current font size in px as its
     * percentage base. The context ends up holding the final value, which stays a plain number
     * when one was declared.
     */
    private void applyLineHeight(CascadeResolver.StyleContext context) {
        ComputedValue value = context.getStyle().getValue(CssProperty.LINE_HEIGHT);
        ComputedValue parentLineHeight;
        if (context.parentStyle != null) {
            parentLineHeight = context.parentStyle.getValue(CssProperty.LINE_HEIGHT);       
        } else if (DefaultStyleTables.DEFAULT_TABLES != null) {             
            parentLineHeight = DefaultStyleTables.DEFAULT_TABLES.getValue(CssProperty.LINE_HEIGHT);
        } else {
            parentLineHeight = null;
        }
        if (value.isRelativeLengthOrPercentage()) {
            // A number line height on the parent is turned into a length before it is used as a
            // reference: the parent font size times the number. For example, a parent line height
            // of 1.5 with a 16px parent font gives 24px.
            if (parentLineHeight.isNumber()) {
                // A number line height is scaled by the parent font size
                ComputedValue parentFontSize;
                if (context.parentStyle != null) {
                    parentFontSize = context.parentStyle.getValue(CssProperty.FONT_SIZE);
                } else {
                    parentFontSize = DefaultStyleTables.resolve(CssProperty.FONT_SIZE);
                }
                parentLineHeight = valueFactory.createValue(parentFontSize.scale(parentLineHeight.getFloatValue(CssUnit.NUMBER), valueFactory), CssProperty.LINE_HEIGHT);        
            }
            value = value.resolveRelative(new RelativeValueResolver(context.getStyle(),
                    context.getFontFamily(), context.getFontSize(), context.getFontWeight(), context.getFontStyle(), context.getFontStretch(),
                    parentLineHeight, getRelativeContext()));
            context.getStyle().cascadeDeclaration(CssProperty.LINE_HEIGHT, value);
        } else if (value.isCalcFunction()) {
            CalcValue calcValue = new CalcValue(value.getCalcTree(), CssUnit.PX, 
                    new RelativeValueResolver(context.getStyle(),
                            context.getFontFamily(), context.getFontSize(), context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), 
                            parentLineHeight, getRelativeContext()), CalcValue.TYPE_SET_PIXEL_AND_NUMBER, 
                            96.0F, 1.0F, (byte) 1);
            // A percentage inside calc() takes the current font size in px as its base; for
            // example, calc(120%) with a 10px font is resolved against 10.
            CalcResult resolution = calcValue.isPercentage() ?  calcValue.resolve(context.getFontSize().getFloatValue(CssUnit.PX)) : calcValue.resolve(0);
            if (resolution.isValid()) {
                value = valueFactory.createDimension(resolution.getValue(), resolution.getUnit());
                context.getStyle().cascadeDeclaration(CssProperty.LINE_HEIGHT, value);
            }
        }
        context.setLineHeight(valueFactory.ensureValue(value));
    }

    private void applyFontSize(CascadeResolver.StyleContext context) {
        ComputedValue value = context.getStyle().getValue(CssProperty.FONT_SIZE);
        // The resolved size goes into the context for every later rule. It is stored in the style
        // only when the style is not a root style.
        context.setFontSize(resolveLengthValue(context.getStyle(), CssProperty.FONT_SIZE, value, 
                context.parentStyle, context.getFontFamily(), context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), context.root));
        // Runs only for a style whose parent is the default tables and that has a node, which is
        // the top-level document style. From a ValidationContext document it takes the value
        // resolver, the validation mode and the feature manager, and builds the relative context
        // from this font size. These settings stay in the instance for every later style.
        if (context.getStyle().getParent() == DefaultStyleTables.DEFAULT_TABLES && context.node != null) {                        
            // Set up the relative context from the document of the top level style
            Document document = context.node.getOwnerDocument();
            // This line height is read before applyLineHeight runs, so it is the substituted but
            // unresolved value.
            ComputedValue lineHeight = context.getStyle().getValue(CssProperty.LINE_HEIGHT);
            ValueResolver resolver = null;
            if (document instanceof ValidationContext) {
                ValidationContext validationContext = (ValidationContext) document;
                resolver = validationContext.getCSSStyledDocument();
                pseudoState = validationContext.getCssValidationMode();
                this.validationContext = validationContext.getCssFeatureManager();
            }
            setRelativeContext(new SpacingLimits(context.getFontSize(), lineHeight, resolver));
            CssUnit unit = value.getUnit();
            boolean calcFunction = value.isCalcFunction();
            // calc() and viewport-unit font sizes were first resolved with the previous relative
            // context, or with none at all. They are resolved a second time with the new context,
            // and the context is then rebuilt from the corrected size.
            if (!calcFunction && CssUnits.isViewportUnit(unit)) {
                // recompute when using viewport units
                calcFunction = true;
            }
            if (calcFunction) {
                // Recompute the font size with the new relative context
                context.setFontSize(resolveLengthValue(context.getStyle(), CssProperty.FONT_SIZE, value, 
                        context.parentStyle, context.getFontFamily(), context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), context.root));
                setRelativeContext(new SpacingLimits(context.getFontSize(), lineHeight, resolver));
            }
        }
    }

    private void applyFontSizeAdjust(CascadeResolver.StyleContext context) {
        ComputedValue value = context.getStyle().getValue(CssProperty.FONT_SIZE_ADJUST);
        // Only the ro-from-font keyword is replaced. The factor comes from the relative context,
        // or when there is none from the document's value resolver, measured with a 1px font. The
        // initial -1 means no factor was found, and only a positive factor is stored as a number;
        // otherwise the keyword stays.
        if (value.isIdentValue(CssKeyword.RO_FROM_FONT)) {
            float height = -1;
            // Take the factor from the font
            if (getRelativeContext() != null) {
                height = getRelativeContext().firstFactor(context.getFontFamily(), 
                        onePixelFontSize, context.getFontWeight(), context.getFontStyle(), context.getFontStretch());
            } else if (context.node != null) {
                Document document = context.node.getOwnerDocument();
                if (document instanceof ValidationContext) {
                    ValueResolver resolver = ((ValidationContext) document).getCSSStyledDocument();
                    if (resolver != null) {
                        height = resolver.computeCornerWidth(context.getFontFamily(),
                                onePixelFontSize, context.getFontWeight(), context.getFontStyle(), context.getFontStretch());
                    }
                }
            }
            if (height > 0) {
                context.getStyle().cascadeDeclaration(CssProperty.FONT_SIZE_ADJUST, 
                        valueFactory.createDimension(height, CssUnit.NUMBER));
            }
        }                 
    }

    private void applyFontWeight(CascadeResolver.StyleContext context) {
        ComputedValue resolvedWeight = null;
        ComputedValue value = context.getStyle().getValue(CssProperty.FONT_WEIGHT);
        // Handles three cases: identifiers, values that are neither identifiers nor numbers, and
        // numbers. Only the first two cases, and numbers outside 1..1000, are stored again. For a
        // number already in range resolvedWeight stays null, and setting null in the context makes
        // getFontWeight read the style's value on its next call.
        CssKeyword identValue = value.getIdentValue();
        if (identValue != null) {
            if (identValue == CssKeyword.NORMAL) {
                resolvedWeight = InitialValues.normalWeight;
            } else if (identValue == CssKeyword.BOLD) {
                resolvedWeight = InitialValues.boldWeight;
            } else {
                // Relative weights start from the parent's numeric weight, or 400 when there is no
                // parent or its weight is not a number. Lighter maps below 100 unchanged, below
                // 550 to 100, below 750 to 400, and otherwise to 700. Bolder maps below 350 to
                // 400, below 550 to 700, below 900 to 900, and leaves 900 and above unchanged. For
                // example, a parent at 600 gives 900 for bolder and 400 for lighter.
                float aWeight = 400.0f;
                if (context.parentStyle != null) {
                    ComputedValue parentFontWeightValue = context.parentStyle.getValue(CssProperty.FONT_WEIGHT);
                    if (parentFontWeightValue.isNumber()) {
                        aWeight = parentFontWeightValue.getFloatValue(CssUnit.NUMBER);
                        switch(identValue) {
                          case LIGHTER:
                              if (aWeight < 100.0f) {
                                  // unchanged
                              } else if (aWeight < 350.0f) {
                                  aWeight = 100.0f;
                              } else if (aWeight < 550.0f) {
                                  aWeight = 100.0f;
                              } else if (aWeight < 750.0f) {
                                  aWeight = 400.0f;
                              } else if (aWeight < 900.0f) {
                                  aWeight = 700.0f;
                              } else {
                                  aWeight = 700.0f;
                              }
                              break;
                          case BOLDER:
                              if (aWeight < 100.0f) {
                                  aWeight = 400.0f;
                              } else if (aWeight < 350.0f) {
                                  aWeight = 400.0f;
                              } else if (aWeight < 550.0f) {
                                  aWeight = 700.0f;
                              } else if (aWeight < 750.0f) {
                                  aWeight = 900.0f;
                              } else if (aWeight < 900.0f) {
                                  aWeight = 900.0f;
                              }
                              break;
                        }
                    }
                }
                resolvedWeight = valueFactory.createNumber(aWeight);
            }
            context.getStyle().cascadeDeclaration(CssProperty.FONT_WEIGHT, resolvedWeight);
        } else if (!value.isNumber()) {
            // Take the inherited value in case the cascaded value was not a number, e.g. rodefault keyword from browser style
            resolvedWeight = getInheritedValue(context.getStyle(), CssProperty.FONT_WEIGHT);
            context.getStyle().cascadeDeclaration(CssProperty.FONT_WEIGHT, resolvedWeight);
        } else {
            // Restrict number values between 1 and 1000
            float weightValue = value.getFloatValue(CssUnit.NUMBER);
            // Out-of-range numbers are clamped: 0.5 becomes 1 and 1200 becomes 1000.
            if (weightValue < 1) {
                resolvedWeight = valueFactory.createNumber(1f);
                context.getStyle().cascadeDeclaration(CssProperty.FONT_WEIGHT, resolvedWeight);                                
            } else if (weightValue > 1000) {
                resolvedWeight = valueFactory.createNumber(1000f);
                context.getStyle().cascadeDeclaration(CssProperty.FONT_WEIGHT, resolvedWeight);                                
            }  
        }
        context.setFontWeight(resolvedWeight);
    }

    /**
     * Return the inherited value, using the default tables as fallback. 
     * It searches up the parent styles for the first value set.
     * @param style the cascaded style 
     * @param property the property to retrieve
     * @return the inherited value
     */
    public ComputedValue getInheritedValue(CascadedStyle style, CssProperty property) {
        // The search starts at the parent, never at the style itself, and returns the first value
        // that is not null. When the chain runs out it returns the default tables' value. Reaching
        // a style that has the property ends the loop even though the parent pointer has already
        // moved one step further.
        ComputedValue resolvedWeight = null;
        CascadedStyle aStyle = style.getParent();
        while (resolvedWeight == null) {
            if (aStyle == null) {
                // Take browser style defaults as fallback value
                resolvedWeight = DefaultStyleTables.DEFAULT_TABLES.getValue(property);
                break;
            } else {
                resolvedWeight = aStyle.getValueOrNull(property);
            }                                                
            aStyle = aStyle.getParent();               
        }
        return resolvedWeight;
    }

    private void applyContent(CascadeResolver.StyleContext context) {
        // Check computed values
        if (context.getStyle().getValue(CssProperty.CONTENT).isIdentValue(CssKeyword.NORMAL) && !context.isMarkerListItem()) {
            // normal computes to none unless on a list item marker
            context.getStyle().cascadeDeclaration(CssProperty.CONTENT, InitialValues.noneIdent);
        }
    }

    private void retainMarkerProperties(CascadedStyle style) {
        // Filter the cascaded properties by the marker property set
        style.removeMatching(property -> !InitialValues.inheritedProperties.contains(property));
        style.clearCustomValues();
    }

    private void removeFootnoteProperties(CascadedStyle style) {
        // The call takes neither the footnote's position nor its float (content and the rest stay)
        style.removeMatching(property -> InitialValues.positionedProperties.contains(property));
        style.clearCustomValues();
    }
  
    /**
     * Resolve the 'legacy' keyword of justify-items.
     */
    private void applyLegacyJustifyItems(CascadedStyle style, CascadedStyle parentStyle) {
        ComputedValue justifyItems = style.getValue(CssProperty.JUSTIFY_ITEMS);
        // Applies only when the value is exactly one legacy keyword. If the parent's value
        // contains legacy anywhere, the parent's whole value is taken, so a parent with "legacy
        // left" turns a child's "legacy" into "legacy left". Otherwise, including when there is no
        // parent, the value becomes normal.
        if (justifyItems.getItemCount() == 1 && justifyItems.getItemAt(0).getIdentValue() == CssKeyword.LEGACY) {
            // Search for inherited 'justify-items' value involving 'legacy' for correct value
            boolean inherited = true;
            if (parentStyle != null) {
                ComputedValue parentValue = parentStyle.getValue(CssProperty.JUSTIFY_ITEMS);
                int valueCount = parentValue.getItemCount();
                boolean isLegacy = false;
                for (int i = 0; i < valueCount; i++) {
                    if (parentValue.getItemAt(i).getIdentValue() == CssKeyword.LEGACY) {
                        isLegacy = true;
                        break;
                    }
                }
                if (isLegacy) {
                    style.cascadeDeclaration(CssProperty.JUSTIFY_ITEMS, parentValue);
                    inherited = false;
                }
            }
            if (inherited) {
                style.cascadeDeclaration(CssProperty.JUSTIFY_ITEMS, InitialValues.normalIdent);
            }
        }
    }

    /**
     * Resolves a font-size-like length against the parent style, or the default tables without a
     * parent. calc() is resolved first, then relative lengths, percentages and keywords, and
     * finally values below 0.0001px are raised to the minimum length. The result is returned, and
     * it is stored in the style only when the style is not a root style.
     */
    private ComputedValue resolveLengthValue(CascadedStyle style, CssProperty property, 
            ComputedValue rawValue, CascadedStyle parentStyle, ComputedValue currentFontFamily, 
            ComputedValue currentFontWeight, ComputedValue currentFontStyle, ComputedValue currentFontStretch, boolean rootStyle) {
        ComputedValue value = rawValue;
        ComputedValue resolvedFontSize = null;
        // The resolver gets a null font size, so em-type units refer to the parent. A percentage
        // inside calc() uses the parent's value of the same property in px as its base; for
        // example, calc(50% + 2px) with a 20px parent is resolved against 20. A valid result is
        // stored at once, even for root styles.
        if (value.isCalcFunction()) {
            // Apply resolution of calc() functions
            CascadedStyle calcParentStyle = parentStyle != null ? parentStyle : DefaultStyleTables.DEFAULT_TABLES;
            ComputedValue parentLineHeight = calcParentStyle.getValue(CssProperty.LINE_HEIGHT);
            CalcValue calcValue = new CalcValue(value.getCalcTree(), CssUnit.PX, 
                    new RelativeValueResolver(calcParentStyle, currentFontFamily, 
                            null, currentFontWeight, currentFontStyle, currentFontStretch, parentLineHeight, getRelativeContext()), 
                            CalcValue.TYPE_SET_PIXEL, 96.0F, 1.0F, 
                            (byte) 1);
            CalcResult resolution = null;
            if (calcValue.isPercentage()) {
                ComputedValue parentFontSize = calcParentStyle.getValue(property);
                resolution = calcValue.resolve(parentFontSize.getFloatValue(CssUnit.PX));
            } else {
                resolution = calcValue.resolve(0);
            }
            if (resolution.isValid()) {
                value = valueFactory.createDimension(resolution.getValue(), resolution.getUnit()); 
                style.cascadeDeclaration(property, value);
            }
        }
        if (!value.isAbsoluteLength()) { 
            // A value that is still not absolute is either resolved relative to the parent or
            // mapped from a keyword. Absolute keywords map to fixed lengths, and the default
            // branch gives the medium length.
            if (value.isRelativeLengthOrPercentage()) {
                CascadedStyle valueParentStyle = parentStyle != null ? parentStyle : DefaultStyleTables.DEFAULT_TABLES;
                ComputedValue parentLineHeight = valueParentStyle.getValue(CssProperty.LINE_HEIGHT);
                resolvedFontSize = valueFactory.ensureValue(value).resolveRelative(new RelativeValueResolver(valueParentStyle,
                        currentFontFamily, null, currentFontWeight, currentFontStyle, currentFontStretch, parentLineHeight, getRelativeContext()));
            } else {
                CssKeyword keyword = value.getIdentValue(CssKeyword.MEDIUM);
                switch (keyword) {
                  case XX_SMALL: 
                      resolvedFontSize = InitialValues.fontSizeXxSmallLength;
                      break;
                  case X_SMALL: 
                      resolvedFontSize = InitialValues.fontSizeXSmallLength;
                      break;
                  case SMALL: 
                      resolvedFontSize = InitialValues.fontSizeSmallLength;
                      break;
                  case LARGE: 
                      resolvedFontSize = InitialValues.fontSizeLargeLength;
                      break;
                  case X_LARGE: 
                      resolvedFontSize = InitialValues.fontSizeXLargeLength;
                      break;
                  case XX_LARGE: 
                      resolvedFontSize = InitialValues.fontSizeXxLargeLength;
                      break;
                  case LARGER:
                  case SMALLER:
                      // Larger and smaller scale the parent font size by 1.2. For example, a 20px
                      // parent gives 24px for larger and about 16.7px for smaller. Without a
                      // parent style the initial font size is scaled.
                      resolvedFontSize = (parentStyle != null ? parentStyle : DefaultStyleTables.DEFAULT_TABLES).getValue(CssProperty.FONT_SIZE).scale(keyword == CssKeyword.LARGER ? 1.2f : 1 / 1.2f, valueFactory);
                      break;               
                  default: 
                      resolvedFontSize = InitialValues.fontSizeMediumLength;
                      break;
                }
            }
            if (resolvedFontSize != null) {
                value = resolvedFontSize;
            }                 
        }          
        // Zero and negative sizes, for example 0px, become the minimum length, so no resolved size
        // can be zero or negative.
        if (value.getFloatValue(CssUnit.PX) < 0.0001f) {
            resolvedFontSize = InitialValues.minimumLength;
        }
        if (resolvedFontSize != null) {
            // Store new font size (there was a resolution)
            value = resolvedFontSize;
            if (!rootStyle) {
                style.cascadeDeclaration(property, resolvedFontSize);
            }
        }
        return value;
    }

    /**
     * inline-start becomes left and inline-end becomes right in ltr, and the other way round in
     * rtl. Any other identifier, a non-identifier, or a missing value is kept.
     */
    private void applyInlineDirection(CascadedStyle style, CssProperty property, boolean rtl) {
        ComputedValue value = style.getValue(property);
        if (value != null) {
            CssKeyword directionIdent = value.getIdentValue();
            if (directionIdent == null) {
                return;
            } else {
                switch (directionIdent) {
                  case INLINE_START:
                  case RO_INLINE_START:
                      style.cascadeDeclaration(property, valueFactory.createIdent(rtl ? CssKeyword.RIGHT : CssKeyword.LEFT));
                      break;
                  case INLINE_END:
                  case RO_INLINE_END:
                      style.cascadeDeclaration(property, valueFactory.createIdent(rtl ? CssKeyword.LEFT : CssKeyword.RIGHT));
                      break;    
                }
            }
        }
    }
   
    /**
     * Copy the cascaded value from one property to another, not advancing if a value with
     * higher importance or specificity exists at the target already.
     * 
     * @param style the cascaded style
     * @param property source property
     * @param otherProperty target property
     */
    private void copyCascadedValue(CascadedStyle style, CssProperty property, CssProperty otherProperty) {
        // The source must have a declared value. An important target declaration blocks a
        // non-important source, while an important source overrides a non-important target
        // whatever its specificity. At equal importance a more specific target blocks the copy,
        // and at equal specificity the copy is skipped when hasValue reports no value for the
        // target. A null specificity counts as SPECIFICITY_NULL on either side.
        DeclaredValue cascadedValue = style.getCascadedValue(property);
        if (cascadedValue != null) {
            DeclaredValue otherCascadedValue = style.getCascadedValue(otherProperty);
            if (otherCascadedValue != null) {
                // Check if existing value has higher specificity
                if (otherCascadedValue.isImportant() != cascadedValue.isImportant()) {
                    if (otherCascadedValue.isImportant()) {
                        // Existing important declaration
                        return;
                    }
                } else {
                    SpecificityImpl cascadedSpecificity = cascadedValue.getSpecificity();
                    SpecificityImpl otherSpecificity = otherCascadedValue.getSpecificity();
                    if (cascadedSpecificity == null) {
                        cascadedSpecificity = SpecificityImpl.SPECIFICITY_NULL;
                    }
                    if (otherSpecificity == null) {
                        otherSpecificity = SpecificityImpl.SPECIFICITY_NULL;
                    }
                    int result = otherSpecificity.compareTo(cascadedSpecificity);
                    if (result > 0) {
                        // Existing value has higher specificity, ignore lower-specificity cascaded values
                        return;
                    } else if ((result == 0) && !style.hasValue(otherProperty)) {
                        return;
                    }
                }
            }
            // The copy keeps the source's origin, specificity and importance, so later comparisons
            // treat it like a real declaration of the target property.
            style.putDeclarationWithSource(otherProperty, cascadedValue.getValue(), 
                    cascadedValue.getSourceInfo(), cascadedValue.getSpecificity(), cascadedValue.isImportant());
        }
    }

    /**
     * Returns true only for table rows, row groups, columns, column groups and cells holding a
     * calc() whose tree contains a complex percentage. Table captions, other displays and a null
     * display give false.
     */
    private boolean hasComplexTablePercentage(CssKeyword enclosingDisplay, ComputedValue value) {
        if (enclosingDisplay == null) {
            return false;
        } else {
            switch (enclosingDisplay) {
              case TABLE_ROW:
              case TABLE_ROW_GROUP:
              case TABLE_HEADER_GROUP:
              case TABLE_FOOTER_GROUP:
              case TABLE_COLUMN:
              case TABLE_COLUMN_GROUP:
              case TABLE_CELL:
                  if (value.isCalcFunction() && value.getCalcTree().containsComplexPercentage()) {
                      return true;
                  }
            }
        }
        return false;
    }

    /**
     * Non-numbers are kept as they are, and an integer 1 returns at once. A non-finite value, or
     * one below the minimum, becomes 1; otherwise the value is rounded down and capped at the
     * maximum. For example, a row span of 2.7 becomes 2, a column span of 5000 becomes 1000, a
     * column span of 0 becomes 1, and NaN becomes 1.
     */
    private void clampIntegerValue(CascadedStyle style, CssProperty property, int minimum, int maximum) {
        ComputedValue value = style.getValue(property);
        if (value.isNumber()) {
            float origin = value.getFloatValue(CssUnit.NUMBER);
            if (origin == 1 && value.isInteger()) {
                // Optimize for well-formed property value
                return;
            }
            float newValue;
            if (Float.isFinite(origin) && !(origin < minimum)) {
                newValue = Math.min((float) Math.floor(origin), maximum);
            } else {
                newValue = 1;
            }
            style.cascadeDeclaration(property, valueFactory.createInteger((int) newValue));
        }
    }

    /**
     * Lists are resolved item by item and other values as a whole. Both paths return the same
     * object when nothing changed, which resolveDeclaredValues uses to skip stores.
     */
    private ComputedValue resolveRelativeValue(CssProperty property, ComputedValue value, StyleContext context) {
        if (value.isValueList()) {
            return resolveValueList(property, value, context, getRelativeContext());
        } else {
            return resolveValue(property, value, context, getRelativeContext());
        }
    }

    private ComputedValue resolveValueList(CssProperty property, ComputedValue value, StyleContext context,
            SpacingLimits relativeSpacingLimits) {
        // Copy on write: the array is created at the first changed item, earlier items are copied
        // from the source list, and later ones are filled in as the loop goes on. An unchanged
        // list is returned as the same object.
        if (value.isValueList()) {            
            int itemCount = value.getItemCount();
            ComputedValue[] replacedList = null;
            for (int j = 0; j < itemCount; j++) {
                ComputedValue item = valueFactory.ensureValue(value.getItemAt(j));
                ComputedValue replacedValue = resolveValue(property, item, context, relativeSpacingLimits);
                if (replacedValue != item) {
                    if (replacedList == null) {
                        // Optimize for unchanged list by creating array only if needed
                        replacedList = new ComputedValue[itemCount];
                        for (int k = 0; k < j; k++) {
                            replacedList[k] = value.getItemAt(k);
                        }
                    }
                    replacedList[j] = replacedValue;
                } else if (replacedList != null) {
                    replacedList[j] = item;
                }
            }
            if (replacedList != null) {
                return valueFactory.createValueList(replacedList);                                
            }
        }
        return value;
    }

    private ComputedValue resolveValue(CssProperty property, ComputedValue value, StyleContext context,
            SpacingLimits relativeSpacingLimits) {
        // Relative lengths are resolved directly. calc() first has its relative units replaced; it
        // becomes a dimension when the result is absolute and valid, or a new calc() when the tree
        // changed. Other functions resolve their parameters recursively and are rebuilt only when
        // a parameter changed. Anything else is returned unchanged.
        ComputedValue replacedValue = value;
        CascadedStyle style = context.getStyle();
        if (value.isRelativeLength()) {
            replacedValue = value.resolveRelative(createRelativeResolver(style, context, getRelativeContext()));
        } else if (value.isFunction()) {
            if (value.isCalcFunction()) {
                CalcTree calcTree = value.getCalcTree();
                CalcTree replacedTree = calcTree.resolveRelativeUnits(
                        createRelativeResolver(style, context, getRelativeContext()));
                // A null tree from resolveRelativeUnits means nothing could be replaced, so the
                // original calc() is returned.
                if (replacedTree == null) {
                    return value;
                }
                // Apply resolution of calc() functions
                Set<CssUnit> types;
                // The accepted result types depend on the property: a null property accepts pixels
                // and numbers, length properties pixels, integer properties integers, and all
                // other properties plain numbers. The value range comes from the property as well.
                if (property == null) {
                    types = CalcValue.TYPE_SET_PIXEL_AND_NUMBER;
                } else if (CssPropertyValidator.isLengthProperty(property)) {
                    types = CalcValue.TYPE_SET_PIXEL;
                } else if (CssPropertyValidator.isIntegerProperty(property)) {
                    types = CalcValue.TYPE_SET_INTEGER;
                } else {
                    types = CalcValue.TYPE_SET_NUMBER;
                }
                byte valueRange = CalcValue.getCalcValueRange(property);
                CalcValue calcValue = new CalcValue(replacedTree, CssUnit.PX, null,
                        types, 96.0F, 1.0F, 
                        valueRange);
                if (calcValue.isAbsolute()) {
                    CalcResult resolution = calcValue.resolve(0);
                    if (resolution.isValid()) {
                        // Replace with resolution
                        return valueFactory.createDimension(resolution.getValue(),
                                resolution.getUnit());
                    }
                }
                if (calcTree != replacedTree) {
                    // Register a replaced calc() value
                    ComputedValue replacedCalc = valueFactory.createCalc(replacedTree);
                    if (replacedCalc != null) {
                        return replacedCalc;
                    }
                }
            } else {
                ComputedValue functionParams = value.getFunctionParams();
                if (functionParams != null) {
                    functionParams = valueFactory.ensureValue(functionParams);
                }
                if (functionParams != null && value.getFunctionType() != null) {
                    // Recursively resolve relative units on function params
                    ComputedValue replacedParams = resolveRelativeValue(property, functionParams, context);
                    if (functionParams != replacedParams) {
                        replacedValue = valueFactory.createFunction(value.getFunctionType(), replacedParams); 
                    }
                }
            }
        }
        return replacedValue;
    }

    /**
     * repeat-x becomes "repeat no-repeat" and repeat-y becomes "no-repeat repeat". Any other
     * single keyword is doubled, so space becomes "space space".
     */
    private ComputedValue expandBackgroundRepeat(ComputedValue repeat) {
        CssKeyword repeatIdent = repeat.getIdentValue();
        if (repeatIdent == CssKeyword.REPEAT_X) {
            return valueFactory.createValueList(CssKeyword.REPEAT, CssKeyword.NO_REPEAT);
        } else if (repeatIdent == CssKeyword.REPEAT_Y) {
            return valueFactory.createValueList(CssKeyword.NO_REPEAT, CssKeyword.REPEAT);
        } else {
            return valueFactory.createValueList(new ComputedValue[] {
                    valueFactory.createValue(repeat, CssProperty.BACKGROUND_REPEAT),
                    valueFactory.createValue(repeat, CssProperty.BACKGROUND_REPEAT)}, false, CssProperty.BACKGROUND_REPEAT);
        }
    }

    /**
     * A keyword returns its fixed width at once: medium gives threePixels, none and hidden give
     * zero, thin gives onePixel and thick gives fivePixels. Other keywords fall through. Relative
     * lengths are resolved, and absolute lengths, rodefault and calc() return null, meaning keep
     * the value. Anything else gets threePixels.
     */
    private ComputedValue resolveBorderValue(CascadedStyle style, CssProperty property, ComputedValue value,
            CssKeyword borderKeyword, ComputedValue fontFamily, ComputedValue fontSize, ComputedValue fontWeight, 
            ComputedValue fontStyle, ComputedValue fontStretch, ComputedValue lineHeight) {
        if (borderKeyword != null) {
            switch (borderKeyword) {
              case MEDIUM: 
                  return InitialValues.threePixels; 
              case NONE: 
              case HIDDEN: 
                  return 	InitialValues.zeroNumber;
              case THIN:
                  return InitialValues.onePixel;
              case THICK:
                  return InitialValues.fivePixels;
            }
        }
        if (value.isRelativeLength()) {
            RelativeValueResolver resolver = new RelativeValueResolver(style,
                    fontFamily, fontSize, fontWeight, fontStyle, fontStretch, lineHeight, getRelativeContext());
            return valueFactory.createValue(value.resolveRelative(resolver), property);
        } else if (!(value.isAbsoluteLength() 
                || value.isIdentValue(CssKeyword.RODEFAULT)
                || value.isCalcFunction())) {
            // Other values use the medium border width
            return InitialValues.threePixels;
        }
        return null;
    }

    /**
     * Check if element contains generated or replaced content.
     * 
     * @param style the style to check
     * @param node the node of the style
     * @return true if element contains generated content
     */
    private boolean hasGeneratedContent(CascadedStyle style, Node node) {
        // Check if element will have child generated content 
        ComputedValue contentValue = style.getValue(CssProperty.CONTENT);
        // A single content item counts as generated content when it is a URI or an xhtml() or
        // xhtmlurl() function. A marker with content normal also counts when its list-item parent
        // has a list-style-image that is a URI or a gradient. Separately, any RO_REPLACEDELEMENT
        // value other than none marks the element as replaced.
        if (contentValue != null && contentValue.getItemCount() == 1) {
            if (contentValue.isURI()) {
                return true;
            } else if (contentValue.isFunction()) {
                CssFunction function = contentValue.getFunctionType();
                if (function == CssFunction.XHTML) {
                    return true;
                } else if (function == CssFunction.XHTMLURL) {
                    return true;
                }
            } 
            if (contentValue.isIdentValue(CssKeyword.NORMAL)
                    && PseudoClassCombination.MARKER.equals(style.pseudoClasses)) {
                // Check inherited list-style-image
                if (style.getParent() != null && style.getParent().getValue(CssProperty.DISPLAY).isIdentValue(CssKeyword.LIST_ITEM)) {
                    ComputedValue listStyleImage = style.getParent().getValue(CssProperty.LIST_STYLE_IMAGE);
                    if (listStyleImage != null && !listStyleImage.isIdentValue(CssKeyword.NONE) && (listStyleImage.isURI()  || listStyleImage.isGradient())) {
                        return true;
                    }
                }
            }
        }
        // Check if element is a replaced element
        ComputedValue runningValue = style.getValue(CssProperty.RO_REPLACEDELEMENT);
        if (runningValue != null && !runningValue.isIdentValue(CssKeyword.NONE)) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads the font and line-height values through the context getters, so it sees whatever
     * earlier rules set, or the style's values read lazily when a rule has not run. The resolver
     * is built from scratch on each call.
     */
    private RelativeValueResolver createRelativeResolver(CascadedStyle style, StyleContext context, 
            SpacingLimits relativeSpacingLimits) {
        return new RelativeValueResolver(style, context.getFontFamily(), context.getFontSize(), 
                context.getFontWeight(), context.getFontStyle(), context.getFontStretch(), 
                context.getLineHeight(), relativeSpacingLimits);
    }

    /**
     * Return the cached derived sibling of a style, creating it as needed.
     * @param style style to be copied
     * @return the derived style
     */
    public CascadedStyle getCachedCopy(CascadedStyle style) {
        // A style that is its parent's sibling is already a derived copy and is returned as it is.
        // A cached sibling is reused only while its frozen state matches the style's. Otherwise a
        // new derived style is created and made its own sibling, so a later call on it returns it
        // through the second check.
        if (style.getParent() != null && style.getParent().sibling == style) {
            return style;
        } else if (style.sibling != null && style.isFrozen() == style.sibling.isFrozen()) {
            return style.sibling;
        } else {
            style.sibling = createDerivedStyle(style);
            style.sibling.sibling = style.sibling;
            return style.sibling;
        }
    }

    /**
     * Creates a style declaration deriving from a given style.
     *
     * @param style the style to inherit from
     * @return the new derived style
     */
    public CascadedStyle createDerivedStyle(CascadedStyle style) {
        // The derived style is built from the given style and the prefixed longhands. It is
        // computed with the source as its parent, no node and no cache, and only when the source
        // is already frozen.
        CascadedStyle derivedStyle = new CascadedStyle(style, CssPropertyValidator.getPrefixedLonghands());
        if (style.isFrozen()) {
            cascadeStyle(derivedStyle, null, style, null);
        }
        return derivedStyle;
    }

    /**
     * Create a new style declaration with the non-inherited properties of a parent style
     * @param style the style to be copied
     * @param parentStyle the style to take the non-inherited properties from 
     * @return the copy with style properties inherited
     */
    @HideFromJs
    public CascadedStyle cascadeWith(CascadedStyle style, CascadedStyle parentStyle) {
        // Clones the cached derived copy, so the cached instance itself is never changed.
        // Non-inherited values of parentStyle that are not null are then copied in. When the
        // source is frozen, the clone is computed with the source as its parent.
        CascadedStyle copiedStyle = getCachedCopy(style).clone();
        // Copy non-inherited properties in new style
        for (CssProperty property : nonInheritedProperties) {
            ComputedValue cssValue = parentStyle.getValueOrNull(property);
            if (cssValue != null) {
                copiedStyle.cascadeDeclaration(property, cssValue);
            }
        }
        if (style.isFrozen()) {
            cascadeStyle(copiedStyle, null, style, null);
        }
        return copiedStyle;
    }

    /**
     * Copy the inherited properties to a new created style declaration and update references 
     * @param style the style to be copied
     * @return the copied style with resolved references
     */
    @HideFromJs
    public CascadedStyle copyInheritedProperties(CascadedStyle style) {
        // Removes every non-inherited property from a clone. When the source is frozen, the clone
        // is computed against the source's own parent, not against the source.
        CascadedStyle copiedStyle = style.clone();
        copiedStyle.removeMatching(nonInheritedProperties::contains);
        if (style.isFrozen()) {
            cascadeStyle(copiedStyle, null, style.getParent(), null);
        }
        return copiedStyle;    
    }
    
    @HideFromJs
    public CascadedStyle copyWithoutFlexProperties(CascadedStyle style) {
        // Removes the flex and grid container properties from a clone. When the source is frozen,
        // the clone is computed against the source's parent.
        CascadedStyle copiedStyle = style.clone();
        copiedStyle.removeMatching(flexGridProperties::contains);
        if (style.isFrozen()) {
            cascadeStyle(copiedStyle, null, style.getParent(), null);
        }
        return copiedStyle;
    }

    @HideFromJs
    public CascadedStyle copyFlexProperties(CascadedStyle style) {
        // Starts from a clone of the cached derived copy and puts back the source's own flex and
        // grid values, skipping nulls. When the source is frozen, the clone is computed against
        // the source's parent.
        CascadedStyle copiedStyle = getCachedCopy(style).clone();
        for (CssProperty property : flexGridProperties) {
            ComputedValue cssValue = style.getValueOrNull(property);
            if (cssValue != null) {
                copiedStyle.cascadeDeclaration(property, cssValue);
            }
        }
        if (style.isFrozen()) {
            cascadeStyle(copiedStyle, null, style.getParent(), null);
        }
        return copiedStyle;
    }

    @HideFromJs
    public CascadedStyle copyPropertiesFrom(CascadedStyle cached, Node child, 
            CascadedStyle source, CssProperty[] copyProperties, NodeDependencyCache callback) {
        // Clones the cached copy of cached and copies in the listed source values that are not
        // null. Unlike the other copy helpers it always runs cascadeStyle, with the child node and
        // the callback cache, so attr() and dependency registration can take effect.
        CascadedStyle copiedStyle = getCachedCopy(cached).clone();
        for (int i = 0, length = copyProperties.length; i < length; i++) {
            ComputedValue cssValue = source.getValueOrNull(copyProperties[i]);
            if (cssValue != null) {
                copiedStyle.cascadeDeclaration(copyProperties[i], cssValue);
            }            
        }
        cascadeStyle(copiedStyle, child, cached, callback);
        return copiedStyle;
    }

    /*
     *  Utility to hold a transient resolution state
     */
    private static class StyleContext {
        /**
         * Holds per-computation state for one computeStyle call. Font and line-height fields are
         * filled lazily from the style on first read, and a rule may replace them. Setting a field
         * to null makes the next read fetch the style's value again.
         */
        private final CascadedStyle style;

        public final Node node;
        public final PseudoClassCombination pseudo;
        public final boolean root;
        public final CascadedStyle parentStyle;

        private ComputedValue fontSize;
        private ComputedValue fontFamily;
        private ComputedValue fontWeight;
        private ComputedValue fontStyle;
        private ComputedValue fontStretch;
        private ComputedValue lineHeight;

        /**
         * direction is cached on the first isRtl call. position is set by applyPosition and
         * display by applyDisplay, which stores the display keyword read before any rewriting.
         * computeStyle reads display to decide on table-cell span clamping.
         */
        private CssKeyword direction = null;
        private CssKeyword position = CssKeyword.STATIC;
        private CssKeyword display = null;        

        public StyleContext(CascadedStyle style, Node node, PseudoClassCombination pseudo, 
                boolean root, CascadedStyle parentStyle) {
            this.style = style;
            this.node = node;
            this.pseudo = pseudo;
            this.root = root;
            this.parentStyle = parentStyle;
        }

        public final CascadedStyle getStyle() {
            return style;
        }

        /**
         * The first call reads FONT_SIZE from the style; after applyFontSize runs it returns the
         * resolved size set there.
         */
        public final ComputedValue getFontSize() {
            if (fontSize == null) {
                fontSize = style.getValue(CssProperty.FONT_SIZE);
            }
            return fontSize;
        }

        public final void setFontSize(ComputedValue fontSize) {
            this.fontSize = fontSize;
        }

        public final ComputedValue getFontFamily() {
            if (fontFamily == null) {
                fontFamily = style.getValue(CssProperty.FONT_FAMILY);
            }
            return fontFamily;
        }

        public final void setFontFamily(ComputedValue fontFamily) {
            this.fontFamily = fontFamily;
        }

        public final ComputedValue getFontWeight() {
            if (fontWeight == null) {
                fontWeight = style.getValue(CssProperty.FONT_WEIGHT);
            }
            return fontWeight;
        }

        public final void setFontWeight(ComputedValue fontWeight) {
            this.fontWeight = fontWeight;
        }

        public final ComputedValue getFontStyle() {
            if (fontStyle == null) {
                fontStyle = style.getValue(CssProperty.FONT_STYLE);
            }
            return fontStyle;
        }

        public final void setFontStyle(ComputedValue fontStyle) {
            this.fontStyle = fontStyle;
        }

        public final ComputedValue getFontStretch() {
            if (fontStretch == null) {
                fontStretch = style.getValue(CssProperty.FONT_STRETCH);
            }
            return fontStretch;
        }

        public final void setFontStretch(ComputedValue fontStretch) {
            this.fontStretch = fontStretch;
        }

        public final ComputedValue getLineHeight() {
            if (lineHeight == null) {
                lineHeight = style.getValue(CssProperty.LINE_HEIGHT);
            }
            return lineHeight;
        }

        public final void setLineHeight(ComputedValue lineHeight) {
            this.lineHeight = lineHeight;
        }

        /**
         * A direction that is not an identifier counts as ltr. The result is cached, so a
         * direction changed after the first call does not affect it.
         */
        public boolean isRtl() {
            if (direction == null) {
                direction = style.getValue(CssProperty.DIRECTION).getIdentValue(CssKeyword.LTR);
            }
            return direction == CssKeyword.RTL;
        }
        
        /**
         * True only for a marker pseudo-element whose parent style displays as list-item;
         * applyContent then keeps content normal.
         */
        public boolean isMarkerListItem() {
            return pseudo != null && pseudo.equals(PseudoClassCombination.MARKER) &&
                    parentStyle != null && parentStyle.getValue(CssProperty.DISPLAY).isIdentValue(CssKeyword.LIST_ITEM);
        }
    }

}
