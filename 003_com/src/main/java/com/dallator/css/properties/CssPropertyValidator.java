package com.dallator.css.properties;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom2.CssFeatureManager;
import com.dallator.css.grammar.ComponentOperator;
import com.dallator.css.grammar.FunctionDefinition;
import com.dallator.css.grammar.PropertyDefinition;
import com.dallator.css.grammar.ValueTypeDetector;
import com.dallator.css.parser.CssParser;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.properties2.PropertyRegistry;
import com.dallator.w3c.css.sac.InputSource;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.DOMException;

/**
 * The <code>CssPropertyValidator</code> class gives access to information about
 * CSS properties and their values. Apart from some generic information about
 * CSS properties, it allows validation of value strings against the value
 * definitions.
 */
public class CssPropertyValidator {

  /**
   * A value containing any of these functions, at top level or in function parameters, passes
   * isValidValue in every checking mode without a grammar check.
   */
  private static final Set<CssFunction> dynamicValueTypes = setOf(CssFunction.VAR, CssFunction.APPLICATIONVALUE, CssFunction.ATTR,
                                                                  CssFunction.RO_ATTR, CssFunction.RO_ATTR_ANCESTOR,
                                                                  CssFunction.RO_ATTR_DATE, CssFunction.ATTRVALUE, CssFunction.ATTRBYUNIT,
                                                                  CssFunction.CALC, CssFunction.ELEMENT);

  /**
   * Ignored properties are left out of every derived set and lose their definition in the static
   * block.
   */
  private static final Set<CssProperty> ignoredProperties = setOf(CssProperty.QUOTES);

  private static boolean strictMode = false;

  private static Set<CssProperty> supportedProperties;
  private static final Set<CssFunction> valueTypes;
  private static Set<CssProperty> shorthandProperties;
  private static Map<CssProperty, CssProperty[]> shorthandLonghands;
  private static final Map<CssProperty, CssProperty[]> longhandShorthands;
  private static Set<CssProperty> longhandProperties;
  private static Set<CssProperty> prefixedProperties;
  private static Set<CssProperty> prefixedLonghands;
  private static Set<CssProperty> unaliasedProperties;
  private static Set<CssProperty> colorProperties;
  private static final Set<String> thirdPartyPropertyNames;
  private static Set<CssProperty> strictProperties;
  private static Set<CssProperty> lengthProperties;
  private static Set<CssProperty> numberProperties;
  private static Set<CssProperty> integerProperties;

  private static Map<PropertyGroup, Set<CssProperty>> groupMembers;
  private static Map<CssProperty, PropertyGroup> propertyGroups;
  private static Map<CssProperty, CssProperty[]> logicalPairs;
  private static Set<CssProperty> blockAxisProperties;
  private static Set<CssProperty> inlineAxisProperties;
  private static Set<CssProperty> logicalProperties;

  private static final Map<CssProperty, Set<CssKeyword>> customIdentProperties;
  private static final Map<CssFunction, Set<CssKeyword>> customIdentTypes;

  // the comparators are used while the static initializer runs
  public static final Comparator<String> propertyNameOrder = new PropertyNameComparator();
  /**
   * Static fields initialize in textual order. The comparators, the definition maps below and the
   * setOf constants above must stay declared before the static block, which uses all of them.
   */
  public static final Comparator<CssProperty> shorthandOrder = new ShorthandOrderComparator();

  private static final EnumMap<CssProperty, PropertyDefinition> propertyInfos = PropertyRegistry.buildPropertyMap();
  private static final EnumMap<CssFunction, FunctionDefinition> valueTypeInfos = PropertyRegistry.buildFunctionMap();

  static {
    Set<CssProperty> shorthandProperties = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> longhandProperties = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> prefixedProperties = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> prefixedLonghands = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> unaliasedProperties = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> colorProperties = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> lengthProperties = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> numberProperties = EnumSet.noneOf(CssProperty.class);
    Set<CssProperty> integerProperties = EnumSet.noneOf(CssProperty.class);
    final Map<CssProperty, CssProperty[]> shorthandLonghands = new EnumMap<CssProperty, CssProperty[]>(CssProperty.class);
    final Map<CssProperty, List<CssProperty>> longhandShorthandLists = new EnumMap<CssProperty, List<CssProperty>>(CssProperty.class);
    Set<CssProperty> strictProperties = EnumSet.noneOf(CssProperty.class);
    final Map<CssProperty, Set<CssKeyword>> customIdentPropertyRestrictions = new HashMap<CssProperty, Set<CssKeyword>>();
    final Map<CssFunction, Set<CssKeyword>> customIdentTypeRestrictions = new HashMap<CssFunction, Set<CssKeyword>>();

    CssProperty prop;
    PropertyDefinition propInfo;
    FunctionDefinition tvdi;
    for (Map.Entry<CssProperty, PropertyDefinition> entry : propertyInfos.entrySet()) {
      prop = entry.getKey();
      propInfo = entry.getValue();
      // Skipped before any classification, so ignored properties appear in no set or map built
      // here.
      if (ignoredProperties.contains(prop)) continue;
      // Shorthands are never strict; a longhand is strict only when its definition is not aliased.
      if (!propInfo.isShorthand()) {
        longhandProperties.add(prop);
        if (!propInfo.isAliased()) {
          strictProperties.add(prop);
        }
      } else {
        shorthandProperties.add(prop);
        final CssProperty[] longhands = propInfo.getLonghands();
        shorthandLonghands.put(prop, longhands);
        // A shorthand without longhands still gets a null entry, so getShorthandLonghands returns
        // null for it as for a non-shorthand.
        if (longhands != null) {
          List<CssProperty> list;
          for (final CssProperty longhand : longhands) {
            list = longhandShorthandLists.get(longhand);
            if (list == null) {
              list = new ArrayList<CssProperty>();
              longhandShorthandLists.put(longhand, list);
            }
            list.add(prop);
          }
        }
      }
      // Membership in the prefixed sets follows getInherited() alone; prefixedLonghands is the
      // subset without shorthands. isPrefixedName applies the same test by name.
      if (prop.getInherited()) {
        prefixedProperties.add(prop);
        if (!propInfo.isShorthand()) {
          prefixedLonghands.add(prop);
        }
      }
      // A null or empty getInitialValue(), the value getPropertyAlias returns, puts the property
      // in the unaliased set.
      if (prop.getInitialValue() == null || prop.getInitialValue().equals("")) {
        unaliasedProperties.add(prop);
      }
      final EnumSet<ComponentOperator.ValueKind> components = EnumSet.noneOf(ComponentOperator.ValueKind.class);
      propInfo.getOperator().collectValueKinds(components);
      // A LENGTH kind takes precedence, so such a property never enters the number or integer sets
      // even if its grammar also accepts numbers. E.g. {LENGTH, NUMBER} gives length only,
      // {INTEGER} gives number and integer, and {NUMBER, INTEGER} gives number only.
      if (components.contains(ComponentOperator.ValueKind.LENGTH)) {
        lengthProperties.add(prop);
      } else {
        if (components.contains(ComponentOperator.ValueKind.NUMBER) || components.contains(ComponentOperator.ValueKind.INTEGER)) {
          numberProperties.add(prop);
        }
        if (!components.contains(ComponentOperator.ValueKind.NUMBER) && components.contains(ComponentOperator.ValueKind.INTEGER)) {
          integerProperties.add(prop);
        }
      }
      if (components.contains(ComponentOperator.ValueKind.COLOR)) {
        colorProperties.add(prop);
      }
      if (components.contains(ComponentOperator.ValueKind.CUSTOM_IDENT)) {
        // The keyword set is stored as returned. hasCustomIdentValue tests only the key, so the
        // property counts whatever the set holds.
        customIdentPropertyRestrictions.put(prop, propInfo.getCustomIdentKeywords());
      }
    }

    for (Map.Entry<CssFunction, FunctionDefinition> entry : valueTypeInfos.entrySet()) {
      final CssFunction valueType = entry.getKey();
      tvdi = entry.getValue();
      EnumSet<ComponentOperator.ValueKind> components = EnumSet.noneOf(ComponentOperator.ValueKind.class);
      tvdi.getOperator().collectValueKinds(components);
      // var() never gets custom-ident restrictions, so hasCustomIdentType is false and
      // getTypeRestrictions returns null for it.
      if (components.contains(ComponentOperator.ValueKind.CUSTOM_IDENT) && valueType != CssFunction.VAR) {
        customIdentTypeRestrictions.put(valueType, tvdi.getCustomIdentKeywords());
      }
    }

    Set<CssProperty> supportedProperties = propertyInfos.keySet();
    // Removing from the key-set view of the EnumMap also removes those mappings from propertyInfos
    // itself. After this line an ignored property such as QUOTES has no definition, so
    // isValidValue returns false for it in every checking mode unless the value is a CSS-wide
    // keyword or dynamic.
    supportedProperties.removeAll(ignoredProperties);
    CssPropertyValidator.supportedProperties = Collections.unmodifiableSet(supportedProperties);
    // This is a read-only view over valueTypeInfos' keys. getValueTypeInfos returns that same map,
    // so the two always agree.
    valueTypes = Collections.unmodifiableSet(valueTypeInfos.keySet());
    CssPropertyValidator.shorthandProperties = Collections.unmodifiableSet(shorthandProperties);
    CssPropertyValidator.longhandProperties = Collections.unmodifiableSet(longhandProperties);
    CssPropertyValidator.prefixedProperties = Collections.unmodifiableSet(prefixedProperties);
    CssPropertyValidator.prefixedLonghands = Collections.unmodifiableSet(prefixedLonghands);
    CssPropertyValidator.unaliasedProperties = Collections.unmodifiableSet(unaliasedProperties);
    CssPropertyValidator.colorProperties = Collections.unmodifiableSet(colorProperties);
    // Third-party names iterate with unprefixed names first and names starting with "-" last, each
    // part in String order.
    thirdPartyPropertyNames = toSortedSet(readEngineNames());
    CssPropertyValidator.shorthandLonghands = Collections.unmodifiableMap(shorthandLonghands);
    CssPropertyValidator.strictProperties = Collections.unmodifiableSet(strictProperties);
    CssPropertyValidator.lengthProperties = Collections.unmodifiableSet(lengthProperties);
    CssPropertyValidator.numberProperties = Collections.unmodifiableSet(numberProperties);
    CssPropertyValidator.integerProperties = Collections.unmodifiableSet(integerProperties);
    customIdentProperties = Collections.unmodifiableMap(customIdentPropertyRestrictions);
    customIdentTypes = Collections.unmodifiableMap(customIdentTypeRestrictions);

    List<CssProperty> list;
    final EnumMap<CssProperty, CssProperty[]> shorthands = new EnumMap<CssProperty, CssProperty[]>(CssProperty.class);
    for (final Map.Entry<CssProperty, List<CssProperty>> entry : longhandShorthandLists.entrySet()) {
      list = entry.getValue();
      // ShorthandOrderComparator reads the static shorthandProperties and shorthandLonghands
      // fields, so this sort must stay after both are assigned above; moved earlier, it would
      // dereference null fields. Resulting order is more longhands first, then unprefixed names,
      // then other "-" names, then "-webkit-" names, then toString() order. Lists are filled only
      // in the shorthand branch, so the comparator's IllegalArgumentException cannot occur here.
      Collections.sort(list, CssPropertyValidator.shorthandOrder);
      shorthands.put(entry.getKey(), list.toArray(new CssProperty[list.size()]));
    }
    longhandShorthands = Collections.unmodifiableMap(shorthands);

    // Property Groups
    final EnumMap<PropertyGroup, Set<CssProperty>> groupMembers = new EnumMap<PropertyGroup, Set<CssProperty>>(PropertyGroup.class);
    // Each registerProperty call below stores a counterpart array ordered LTR, RTL. For block-axis
    // entries only the first element is ever returned by getLogicalCounterpart. Changing the
    // element order changes which physical property a logical one maps to.
    final EnumMap<CssProperty, PropertyGroup> propertyGroups = new EnumMap<CssProperty, PropertyGroup>(CssProperty.class);
    final EnumMap<CssProperty, CssProperty[]> logicalPairs = new EnumMap<CssProperty, CssProperty[]>(CssProperty.class);
    final EnumSet<CssProperty> blockAxisProperties = EnumSet.noneOf(CssProperty.class);
    final EnumSet<CssProperty> inlineAxisProperties = EnumSet.noneOf(CssProperty.class);
    // !!! entries in the logical pairs are ordered fix !!!
    // LTR, RTL
    // position
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.POSITION, CssProperty.INSET_BLOCK_START, true, new CssProperty[]{CssProperty.TOP, CssProperty.BOTTOM});
    // Block axis, so INSET_BLOCK_END always maps to BOTTOM whatever the direction; the second
    // entry is not read for block-axis properties.
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.POSITION, CssProperty.INSET_BLOCK_END, true, new CssProperty[]{CssProperty.BOTTOM, CssProperty.TOP});
    // Inline axis, so INSET_INLINE_START maps to LEFT for LTR and RIGHT for RTL.
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.POSITION, CssProperty.INSET_INLINE_START, false, new CssProperty[]{CssProperty.LEFT, CssProperty.RIGHT});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.POSITION, CssProperty.INSET_INLINE_END, false, new CssProperty[]{CssProperty.RIGHT, CssProperty.LEFT});
    // margin
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.MARGIN, CssProperty.MARGIN_BLOCK_START, true, new CssProperty[]{CssProperty.MARGIN_TOP, CssProperty.MARGIN_BOTTOM});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.MARGIN, CssProperty.MARGIN_BLOCK_END, true, new CssProperty[]{CssProperty.MARGIN_BOTTOM, CssProperty.MARGIN_TOP});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.MARGIN, CssProperty.MARGIN_INLINE_START, false, new CssProperty[]{CssProperty.MARGIN_LEFT, CssProperty.MARGIN_RIGHT});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.MARGIN, CssProperty.MARGIN_INLINE_END, false, new CssProperty[]{CssProperty.MARGIN_RIGHT, CssProperty.MARGIN_LEFT});
    // padding
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.PADDING, CssProperty.PADDING_BLOCK_START, true, new CssProperty[]{CssProperty.PADDING_TOP, CssProperty.PADDING_BOTTOM});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.PADDING, CssProperty.PADDING_BLOCK_END, true, new CssProperty[]{CssProperty.PADDING_BOTTOM, CssProperty.PADDING_TOP});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.PADDING, CssProperty.PADDING_INLINE_START, false, new CssProperty[]{CssProperty.PADDING_LEFT, CssProperty.PADDING_RIGHT});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.PADDING, CssProperty.PADDING_INLINE_END, false, new CssProperty[]{CssProperty.PADDING_RIGHT, CssProperty.PADDING_LEFT});
    // border color
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_COLOR, CssProperty.BORDER_BLOCK_START_COLOR, true, new CssProperty[]{CssProperty.BORDER_TOP_COLOR, CssProperty.BORDER_BOTTOM_COLOR});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_COLOR, CssProperty.BORDER_BLOCK_END_COLOR, true, new CssProperty[]{CssProperty.BORDER_BOTTOM_COLOR, CssProperty.BORDER_TOP_COLOR});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_COLOR, CssProperty.BORDER_INLINE_START_COLOR, false, new CssProperty[]{CssProperty.BORDER_LEFT_COLOR, CssProperty.BORDER_RIGHT_COLOR});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_COLOR, CssProperty.BORDER_INLINE_END_COLOR, false, new CssProperty[]{CssProperty.BORDER_RIGHT_COLOR, CssProperty.BORDER_LEFT_COLOR});
    // border style
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_STYLE, CssProperty.BORDER_BLOCK_START_STYLE, true, new CssProperty[]{CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_BOTTOM_STYLE});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_STYLE, CssProperty.BORDER_BLOCK_END_STYLE, true, new CssProperty[]{CssProperty.BORDER_BOTTOM_STYLE, CssProperty.BORDER_TOP_STYLE});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_STYLE, CssProperty.BORDER_INLINE_START_STYLE, false, new CssProperty[]{CssProperty.BORDER_LEFT_STYLE, CssProperty.BORDER_RIGHT_STYLE});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_STYLE, CssProperty.BORDER_INLINE_END_STYLE, false, new CssProperty[]{CssProperty.BORDER_RIGHT_STYLE, CssProperty.BORDER_LEFT_STYLE});
    // border width
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_WIDTH, CssProperty.BORDER_BLOCK_START_WIDTH, true, new CssProperty[]{CssProperty.BORDER_TOP_WIDTH, CssProperty.BORDER_BOTTOM_WIDTH});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_WIDTH, CssProperty.BORDER_BLOCK_END_WIDTH, true, new CssProperty[]{CssProperty.BORDER_BOTTOM_WIDTH, CssProperty.BORDER_TOP_WIDTH});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_WIDTH, CssProperty.BORDER_INLINE_START_WIDTH, false, new CssProperty[]{CssProperty.BORDER_LEFT_WIDTH, CssProperty.BORDER_RIGHT_WIDTH});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_WIDTH, CssProperty.BORDER_INLINE_END_WIDTH, false, new CssProperty[]{CssProperty.BORDER_RIGHT_WIDTH, CssProperty.BORDER_LEFT_WIDTH});
    // border radius
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_RADIUS, CssProperty.BORDER_START_START_RADIUS, false, new CssProperty[]{CssProperty.BORDER_TOP_LEFT_RADIUS, CssProperty.BORDER_TOP_RIGHT_RADIUS});
    // All radius entries are inline axis, so rtl selects the second entry. BORDER_START_END_RADIUS
    // gives BORDER_TOP_RIGHT_RADIUS for LTR and BORDER_TOP_LEFT_RADIUS for RTL.
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_RADIUS, CssProperty.BORDER_START_END_RADIUS, false, new CssProperty[]{CssProperty.BORDER_TOP_RIGHT_RADIUS, CssProperty.BORDER_TOP_LEFT_RADIUS});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_RADIUS, CssProperty.BORDER_END_START_RADIUS, false, new CssProperty[]{CssProperty.BORDER_BOTTOM_LEFT_RADIUS, CssProperty.BORDER_BOTTOM_RIGHT_RADIUS});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.BORDER_RADIUS, CssProperty.BORDER_END_END_RADIUS, false, new CssProperty[]{CssProperty.BORDER_BOTTOM_RIGHT_RADIUS, CssProperty.BORDER_BOTTOM_LEFT_RADIUS});
    // size
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.SIZE, CssProperty.BLOCK_SIZE, true, new CssProperty[]{CssProperty.HEIGHT, CssProperty.WIDTH});
    // Every SIZE entry is registered as block axis with the other dimension second, so
    // getLogicalCounterpart ignores rtl for them. E.g. INLINE_SIZE gives WIDTH and MIN_BLOCK_SIZE
    // gives MIN_HEIGHT.
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.SIZE, CssProperty.INLINE_SIZE, true, new CssProperty[]{CssProperty.WIDTH, CssProperty.HEIGHT});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.SIZE, CssProperty.MIN_BLOCK_SIZE, true, new CssProperty[]{CssProperty.MIN_HEIGHT, CssProperty.MIN_WIDTH});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.SIZE, CssProperty.MIN_INLINE_SIZE, true, new CssProperty[]{CssProperty.MIN_WIDTH, CssProperty.MIN_HEIGHT});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.SIZE, CssProperty.MAX_BLOCK_SIZE, true, new CssProperty[]{CssProperty.MAX_HEIGHT, CssProperty.MAX_WIDTH});
    registerProperty(groupMembers, propertyGroups, logicalPairs, blockAxisProperties, inlineAxisProperties, PropertyGroup.SIZE, CssProperty.MAX_INLINE_SIZE, true, new CssProperty[]{CssProperty.MAX_WIDTH, CssProperty.MAX_HEIGHT});

    CssPropertyValidator.groupMembers = Collections.unmodifiableMap(groupMembers);
    CssPropertyValidator.propertyGroups = Collections.unmodifiableMap(propertyGroups);
    CssPropertyValidator.logicalPairs = Collections.unmodifiableMap(logicalPairs);
    CssPropertyValidator.blockAxisProperties = Collections.unmodifiableSet(blockAxisProperties);
    CssPropertyValidator.inlineAxisProperties = Collections.unmodifiableSet(inlineAxisProperties);
    // copyOf is given the EnumSet itself, which works even when it is empty; copyOf on an empty
    // collection that is not an EnumSet throws IllegalArgumentException.
    final EnumSet<CssProperty> logicalProperties = EnumSet.copyOf(blockAxisProperties);
    logicalProperties.addAll(inlineAxisProperties);
    CssPropertyValidator.logicalProperties = Collections.unmodifiableSet(logicalProperties);
  }

  private static Set<String> toSortedSet(Set<String> stringSet) {
    final TreeSet<String> temp = new TreeSet<String>(CssPropertyValidator.propertyNameOrder);
    temp.addAll(stringSet);

    // ensure stable iteration order over Set in other places
    return Collections.unmodifiableSet(new LinkedHashSet<String>(temp));
  }

  /**
   * The <code>PropertyGroup</code> enum provides constants to identify groups
   * of properties together.
   */
  public enum PropertyGroup {
    POSITION, // top left bottom right, logical start/end
    MARGIN,   // margin-*
    PADDING,  // padding-*
    BORDER_COLOR, // border-*-color
    BORDER_STYLE, // border-*-style
    BORDER_WIDTH, // border-*-width
    BORDER_RADIUS, // border-*-radius
    SIZE,     //width, height, min-width, max-width, min-height, max-height
    MIN_SIZE, // min-width, min-height
    MAX_SIZE // max-width, max-height
  }

  /**
   * Adds the logical property and every physical counterpart to the group, so TOP, LEFT and the
   * rest also map to POSITION. Repeated counterparts are simply re-put with the same group. The
   * array is stored as passed, not copied, which is why getLogicalPair returns the same instance
   * each time.
   */
  private static void registerProperty(final Map<PropertyGroup, Set<CssProperty>> groupMembers, final Map<CssProperty, PropertyGroup> propertyGroups, final Map<CssProperty, CssProperty[]> logicalPairs, final Set<CssProperty> blockAxisProperties, final Set<CssProperty> inlineAxisProperties, final PropertyGroup group, final CssProperty property, final boolean isBlockAxis, final CssProperty... groupAndLogicalCounterparts) {
    Set<CssProperty> members = groupMembers.get(group);
    if (members == null) {
      members = EnumSet.noneOf(CssProperty.class);
      groupMembers.put(group, members);
    }
    members.add(property);
    propertyGroups.put(property, group);
    for (final CssProperty member : groupAndLogicalCounterparts) {
      propertyGroups.put(member, group);
      members.add(member);

    }
    logicalPairs.put(property, groupAndLogicalCounterparts);
    if (isBlockAxis) {
      blockAxisProperties.add(property);
    } else {
      inlineAxisProperties.add(property);
    }
  }

  /**
   * The <code>ValidationMode</code> enum determines which properties and
   * values are validated.
   */
  public enum ValidationMode {
    /** No validation, all properties and values are accepted */
    ALL,
    /** Validation of <code>RO</code> supported (and aliased) properties and values */
    RO,
    /** Validation of <code>RO</code> and third party SVG supported properties and values */
    RO_THIRD_PARTY,
    /** Similar to <code>RO_THIRD_PARTY</code>, but values are accepted as valid for third party properties */
    RO_THIRD_PARTY_LOOSE;

    public static ValidationMode defaultMode = ValidationMode.ALL;
    public static ValidationMode fallbackMode = RO;
  }

  /**
   * Checks whether a property and value is supported on this platform. See
   * {@link #isKnownProperty(String, ValidationMode)} and
   * {@link #isValidValue(CssProperty, CssValueExt, ValidationMode, CssFeatureManager)}
   * for more details.
   *
   * @param propertyName the name of the property
   * @param value the property's value
   * @param validation the validation mode to use
   * @return true, if the value is valid
   */
  public static boolean isSupportedValue(final String propertyName, final CssValueExt value, final ValidationMode validation, final CssFeatureManager featureManager) {
    // The null and empty checks come before the mode check, so even ALL rejects a missing name or
    // value.
    if (propertyName == null || propertyName.isEmpty() || value == null) {
      return false;
    }
    if (validation == null || validation == ValidationMode.ALL) {
      return true;
    }
    // Custom properties are accepted in every checking mode without looking at the value.
    if (isCustomProperty(propertyName)) {
      return true;
    }
    // For names PropertyAliases does not know, RO rejects them. The third-party modes accept such
    // a name only if an SVG engine reported it, again without checking the value.
    if (!isKnownProperty(propertyName, ValidationMode.RO)) {
      if (validation == ValidationMode.RO) {
        return false; // only RO handled properties/values
      }
      return thirdPartyPropertyNames.contains(propertyName);
    }
    // In the loose mode a name known both here and to an SVG engine skips the value check.
    if (validation == ValidationMode.RO_THIRD_PARTY_LOOSE
            && thirdPartyPropertyNames.contains(propertyName)) {
      return true;
    }
    return isValidValue(PropertyAliases.propertyByName(propertyName), value, validation, featureManager);
  }

  /**
   * Checks whether a property and value is valid on this platform. See
   * {@link #hasDynamicValue(CssValueExt)} for more details. This method does
   * <code>NOT</code> support third party properties and their special values.
   *
   * @param property to retrieve the definition to
   * @param value the property's value
   * @param validation the validation mode to use
   * @return true, if the value is valid
   */
  public static boolean isValidValue(final CssProperty property, final CssValueExt value, final ValidationMode validation, final CssFeatureManager featureManager) {
    if (featureManager != null && featureManager.isEnabled()
            && featureManager.supportsValue(property, value)) {
      return false;
    }
    if (validation != null && validation != ValidationMode.ALL) {
      // CSS-wide keywords and values using var(), calc(), attr() and the other dynamic functions
      // resolve only later, so they are accepted before the property is looked up. As a result
      // they pass even when property is null.
      if (value.isCssWideKeyword()) {
        return true;
      }
      if (hasDynamicValue(value)) {
        return true;
      }

      if (property == null) {
        return false;
      }

      PropertyDefinition propDef = propertyInfos.get(property);
      if (propDef != null && propDef.getOperator() != null) {
        // Runtime failures inside the grammar check surface as a DOMException with VALIDATION_ERR
        // naming the property and the value, not as the original exception.
        try {
          return propDef.isValid(value);

        } catch (RuntimeException ex) {
          throw new DOMException(DOMException.VALIDATION_ERR,
                                 "Internal error when validating CSS property \"" + property + "\" with value \"" + value
                                 + "\" caused by: " + ex);
        }
      }
    } else {
      return true;
    }

    // Reached for a known property whose definition or operator is missing; such a value is
    // invalid.
    return false;
  }

  /**
   * Checks whether a property and value string is supported on this platform. See
   * {@link #isKnownProperty(String, ValidationMode)} and
   * {@link #isSupportedValue(String, CssValueExt, ValidationMode, CssFeatureManager)}
   * for more details.
   *
   * @param propertyName the name of the property
   * @param value the property's value
   * @param validation the validation mode to use
   * @return true, if the property and value is valid
   */
  public static boolean isValidDeclaration(final String propertyName, final String value, final ValidationMode validation, final CssFeatureManager featureManager) {
    // A null value and a whitespace-only value are treated alike and rejected without parsing.
    final String trimmedValue = value == null ? "" : value.trim();
    if (propertyName == null || propertyName.isEmpty() || trimmedValue.isEmpty()) {
      return false;
    }
    final CssValueExt cssValue = parseValue(trimmedValue);
    return cssValue == null ? false : isSupportedValue(propertyName, cssValue, validation, featureManager);
  }

  /**
   * Checks whether the value of a property is valid on this platform. See
   * {@link #isValidValue(CssProperty, CssValueExt, ValidationMode, CssFeatureManager)} and
   * {@link #parseValue(String)} for details. This method does
   * <code>NOT</code> support third party properties and their special values.
   *
   * @param property the property
   * @param value the property's value
   * @param validation the validation mode to use
   * @return true, if the value is supported
   */
  public static boolean isValidValueString(final CssProperty property, final String value, final ValidationMode validation, final CssFeatureManager featureManager) {
    // Unlike isValidDeclaration, an empty value is not rejected up front; it is handed to the
    // parser and fails only if parsing yields null.
    final String trimmedValue = value == null ? "" : value.trim();
    if (property == null) {
      return false;
    }
    final CssValueExt cssValue = parseValue(trimmedValue);
    return cssValue == null
                   ? false
                   : isValidValue(property, cssValue, validation, featureManager);
  }

  /**
   * Parses a string into a value.
   * <p>
   * The function may return <code>null</code> if no value could be parsed.
   *
   * @param text the value string to parse
   * @return the <code>CssValueExt</code> instance parsed, or <code>null</code>
   */
  private static CssValueExt parseValue(final String text) {
    // The parser runs with ALL so that parsing itself accepts any value; the caller applies the
    // requested mode afterwards. Any parse exception becomes null.
    final CssParser parser = new CssParser().setValidationMode(ValidationMode.ALL);
    try {
      return (CssValueExt)parser.parsePropertyValue(new InputSource(new StringReader(text)));
    } catch (final Exception e) {
      return null;
    }
  }

  /**
   * Checks, whether the complete css text is supported or not.<br>
   * Note that this method uses the actual parser engine. If no css text is
   * parseable, the method returns false.<br>
   * If the css text contains more than one property-value-pair, the method
   * returns false.
   *
   * @param cssText The CSS text to parse.
   * @param validation The validation mode to use
   * @return true, if the css text is supported; false if not
   */
  public static boolean isValidCssText(final String cssText, final ValidationMode validation, final CssFeatureManager featureManager) {
    if (cssText == null || cssText.isEmpty() || cssText.trim().endsWith(";")) { // a trailing semicolon is an empty declaration, parseable, but not applicable via style
      return false;
    }
    // Parsed with ALL for the same reason as in parseValue; the mode is applied by
    // isSupportedValue.
    final CssParser parser = new CssParser().setValidationMode(ValidationMode.ALL);
    CSSStyleDeclarationImpl style;
    try {
      style = (CSSStyleDeclarationImpl)parser.parseStyleDeclaration(new InputSource(new StringReader(cssText)));
      if (style.getLength() != 1) { // only a single declaration is applicable
        return false;
      }
      final String propertyName = style.getProperty(0).getName();
      final CssValueExt value = (CssValueExt)style.getPropertyCSSValue(propertyName);
      return isSupportedValue(propertyName, value, validation, featureManager);
    } catch (final Exception e) {
      // Parse errors, failed casts and failures from isSupportedValue all end as false here. This
      // includes the DOMException thrown by isValidValue, which is a RuntimeException.
      return false;
    }
  }

  /**
   * Recursive search for predefined value types.
   *
   * @param value the value to traverse through
   * @param valueTypes the set of value types to search for
   * @return true, if one of the specified value types were found, false
   * otherwise
   */
  private static final boolean hasValueType(final CssValueExt value, final Set<CssFunction> valueTypes) {
    // A null parameter list ends the recursion.
    if (value == null) {
      return false;
    }
    // An item counts when its detected type is in the set, or when the function parameters contain
    // such a type. Items whose type is not detected are neither matched nor descended into.
    for (int i = 0; i < value.getItemCount(); i++) {
      final CssFunction valueType = ValueTypeDetector.getValueType(value.getItemAt(i));
      if (valueType != null && (valueTypes.contains(valueType) || hasValueType(value.getItemAt(i).getFunctionParams(), valueTypes))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether a property value has dynamic values. These may
   * <code>var()</code>, <code>applicationValue()</code> and <code>attr()</code>
   * values so far.
   *
   * @param value the value of a property
   * @return true, if the property has a dynamic value
   */
  public static final boolean hasDynamicValue(final CssValueExt value) {
    return hasValueType(value, dynamicValueTypes);
  }

  /**
   * Retrieves whether the strict mode is enabled, e.g. no aliasing is
   * applied.
   *
   * @return true, if strict mode is enabled; false, if not
   */
  public static boolean isStrictMode() {
    return strictMode;
  }

  /**
   * Checks whether a property name is supported.
   *
   * @param propertyName the name of the property to check
   * @param mode the validation mode to use
   * @return true, if the property is supported; false, if not
   */
  public static boolean isKnownProperty(final String propertyName, final ValidationMode mode) {
    // && binds tighter than ||, so third-party names count only outside RO. ALL accepts every
    // name, even null.
    return mode == ValidationMode.ALL
           || PropertyAliases.hasProperty(propertyName)
           || mode != ValidationMode.RO && thirdPartyPropertyNames.contains(propertyName);
  }

  /** @return the set of supported properties */
  public static final Set<CssProperty> getSupportedProperties() {
    return supportedProperties;
  }

  /** @return the set of supported longhand properties */
  public static final Set<CssProperty> getLonghandProperties() {
    return longhandProperties;
  }

  /**
   * @return the set of supported shorthand properties
   */
  public static final Set<CssProperty> getShorthandProperties() {
    return shorthandProperties;
  }

  /**
   * Retrieves all strict properties, e.g. only those without an alias.
   *
   * @return a set of strict properties that are supported
   */
  public static final Set<CssProperty> getStrictProperties() {
    return strictProperties;
  }

  /** @return A set of property keys that can have vendor prefixes */
  public static final Set<CssProperty> getPrefixedProperties() {
    return prefixedProperties;
  }

  /** @return A set of longhand property keys that can have vendor prefixes */
  public static final Set<CssProperty> getPrefixedLonghands() {
    return prefixedLonghands;
  }

  /** @return the set of properties that can contain a color value */
  public static final Set<CssProperty> getColorProperties() {
    return colorProperties;
  }

  /** @return the set of properties that can contain length values */
  public static final Set<CssProperty> getLengthProperties() {
    return lengthProperties;
  }

  /**
   * Checks whether a property can contain length values.
   *
   * @param propertyName
   * @return true, if the property can contain length values
   */
  public static final boolean isLengthPropertyName(final String propertyName) {
    final CssProperty prop = PropertyAliases.propertyByName(propertyName);
    // Unknown names give false instead of failing.
    return prop != null ? lengthProperties.contains(prop) : false;
  }

  /**
   * Checks whether a property can contain length values.
   *
   * @param property
   * @return true, if the property can contain length values
   */
  public static final boolean isLengthProperty(final CssProperty property) {
    return property != null ? lengthProperties.contains(property) : false;
  }

  /** @return a set of properties that can contain a number value */
  public static final Set<CssProperty> getNumberProperties() {
    return numberProperties;
  }

  public static final Set<CssProperty> getUnaliasedProperties() {
    return unaliasedProperties;
  }

  /**
   * Retrieves all property names aside for the actual properties of this
   * platform. This is a helper method to support third party property names
   * of the SVG engines.
   *
   * @return a set of third party property names
   */
  public static final Set<String> getThirdPartyPropertyNames() {
    return thirdPartyPropertyNames;
  }

  /** @return the set of supported value types */
  public static final Set<CssFunction> getValueTypes() {
    return valueTypes;
  }

  /**
   * Retrieves the property's name used to access the value string of a CSS
   * property.
   * <p>
   * This method handles both longhand and shorthand constant names.
   *
   * @param property the name of the property to get the alias for
   * @return the name used to access the property value
   */
  public static String getPropertyAlias(final CssProperty property) {
    // Returns getInitialValue(); a null or empty result marks the property as unaliased.
    return property == null ? null : property.getInitialValue();
  }

  /**
   * Returns the list of longhand properties for a given shorthand property.
   * <b>Note:</b> The array is shared, so do not modify it
   *
   * @param shorthandProperty a property constant that is a shorthand property
   * @return an array of longhand properties or null (if the shorthand property
   * is not supported or if there are no longhand properties for it)
   * @see #getLonghandShorthands(CssProperty)
   */
  public static CssProperty[] getShorthandLonghands(final CssProperty shorthandProperty) {
    // Null for any property that is not a shorthand, and for shorthands registered without
    // longhands.
    return shorthandLonghands.get(shorthandProperty);
  }

  /**
   * Returns the list of shorthand properties for a given longhand property.
   * <p>
   * <b>Note:</b> The array is shared, so do not modify it
   *
   * @param longhandProperty a property constant that is a longhand property
   * @return an array of shorthand properties or null (if the longhand property
   * is not part of any shorthand property)
   * @see #getShorthandLonghands(CssProperty)
   */
  public static CssProperty[] getLonghandShorthands(final CssProperty longhandProperty) {

    // Ordered by shorthandOrder, so the shorthand with the most longhands comes first; null if the
    // longhand belongs to no shorthand.
    return longhandShorthands.get(longhandProperty);
  }

  /**
   * @return a map of all value definitions.
   */
  public static final EnumMap<CssFunction, FunctionDefinition> getValueTypeInfos() {
    return valueTypeInfos;
  }

  /**
   * Checks whether the property name is a custom property name.<br>
   * Custom property named must begin with "--" followed by a valid identifier.
   *
   * @param propertyName The name of the property to check
   * @return true, if it is a syntactically correct custom property; false, if
   * not
   */
  public static final boolean isCustomProperty(final String propertyName) {
    // Only the "--" prefix and a length of at least three are checked. "--a" is a custom property,
    // "--" alone is not.
    return propertyName != null && propertyName.startsWith("--") && propertyName.length() >= 3;
  }

  /**
   * Checks whether a property can or must have a RO prefix or not.
   *
   * @param propertyName the property name to check
   * @return true, if the property is prefixed
   */
  public static boolean isPrefixedName(final String propertyName) {
    // Custom properties always count as prefixed; unknown names give false.
    if (isCustomProperty(propertyName)) {
      return true;
    }
    final CssProperty prop = PropertyAliases.propertyByName(propertyName);
    return prop != null ? prop.getInherited() : false;
  }

  /**
   * Identifies shorthand properties.
   *
   * @param property the property to check
   * @return true, if the property is a shorthand; false if not
   */
  public static boolean isShorthand(final CssProperty property) {
    return shorthandProperties.contains(property);
  }

  /**
   * Retrieves whether the property is a strict property, e.g. a longhand
   * property without an alias.
   *
   * @param property the property to check
   * @return true, if it is strict; false, if not
   */
  public static boolean isStrictProperty(final CssProperty property) {
    return strictProperties.contains(property);
  }

  /**
   * Returns true, if the value for a property is a color.
   *
   * @param property
   * @return true, if it is a color; false, if not
   */
  public static boolean isColorProperty(final CssProperty property) {
    return colorProperties.contains(property);
  }

  /**
   * Returns true, if the property does not accept fractional number values.
   *
   * @param property
   * @return true for integer properties.
   */
  public static boolean isIntegerProperty(final CssProperty property) {
    return integerProperties.contains(property);
  }

  /**
   * Collects the property names from the <code>ValueManager</code>-based
   * SVG engines. The SVG engines must be in the classpath to do this.
   *
   * @return the property names of the loaded <code>ValueManager</code>
   * instances
   */
  private static final Set<String> readEngineNames() {
    final String prefix = "com.dallator.apache.batik.css.engine.";
    final Set<String> engineNames = new HashSet<String>();
    // The union is a set, so a name reported by both engines appears once.
    engineNames.addAll(readEngineNames(prefix + "SVGCSSEngine", "SVG_VALUE_MANAGERS", "getPropertyName"));
    engineNames.addAll(readEngineNames(prefix + "SVG12CSSEngine", "SVG_VALUE_MANAGERS", "getPropertyName"));
    return engineNames;
  }

  private static Set<String> readEngineNames(final String engineName, final String managersFieldName, final String propertyNameMethod) {
    final Set<String> engineNames = new HashSet<String>();
    try {
      // Get the engine class...
      final Class<?> clazz = Class.forName(engineName);
      // get(null) reads a static field. Everything is reached by reflection, so the SVG engine
      // classes are needed neither to compile nor to run this class.
      final Object[] managers = (Object[])clazz.getField(managersFieldName).get(null);
      for (final Object manager : managers) {
        engineNames.add((String)manager.getClass().getMethod(propertyNameMethod).invoke(manager));
      }
    } catch (ClassNotFoundException ex) {
    } catch (IllegalArgumentException ex) {
    } catch (SecurityException ex) {
    } catch (IllegalAccessException ex) {
    } catch (NoSuchFieldException ex) {
    } catch (InvocationTargetException ex) {
    } catch (NoSuchMethodException ex) {
    }
    return engineNames;
  }

  /**
   * Retrieves all members of a group.
   * <b>Note:</b> The set is shared, so do not modify it
   *
   * @param group identifies the group
   * @return all properties in this group or null, if there are no members in
   * this group
   */
  public static Set<CssProperty> getGroupMembers(final PropertyGroup group) {
    // The map is read-only but the member sets inside it are not wrapped, so callers must leave
    // them unchanged.
    return groupMembers.get(group);
  }

  /**
   * Retrieves the property group for a property.
   *
   * @param property the property constant to get the group identifier for
   * @return the group identifier as a constant
   */
  public static PropertyGroup getPropertyGroup(final CssProperty property) {
    return property == null ? null : propertyGroups.get(property);
  }

  /**
   * Returns the physical counterpart of a logical property. Block axis
   * properties always return the first entry of their logical pair, inline
   * axis properties return the entry for the text direction.
   *
   * @param property the logical property to get the counterpart for
   * @param rtl true for right-to-left text direction
   * @return the counterpart for the text direction, <code>null</code> if the
   * property argument was not found
   */
  public static CssProperty getLogicalCounterpart(final CssProperty property, final boolean rtl) {
    if (property == null) {
      return null;
    }
    if (CssPropertyValidator.blockAxisProperties.contains(property)) {
      // Block-axis properties ignore rtl and always give the first entry.
      return logicalPairs.get(property)[0];
    } else if (inlineAxisProperties.contains(property)) {
      final CssProperty[] result = logicalPairs.get(property);
      return rtl ? result[1] : result[0];
    }
    // Physical properties and properties outside the logical groups give null.
    return null;
  }

  /**
   * Returns the logical pair for a given logical property or null in case
   * there was no match. The entries are ordered LTR, RTL.
   * <p>
   * It is guaranteed that this method will return the exact same array
   * instance. Do <code>NOT</code> modify a returned pair in any way.
   *
   * @param property the property to get the logical pair for
   * @return the physical counterparts of the logical property or null if the
   * specified property has no counterpart
   */
  public static CssProperty[] getLogicalPair(final CssProperty property) {
    return logicalPairs.get(property);
  }

  /**
   * Returns properties that are defined along the document's block axis.
   *
   * @return the set of block axis properties
   */
  public static Set<CssProperty> getBlockAxisProperties() {
    return blockAxisProperties;
  }

  /**
   * Returns properties that are defined along the document's inline axis.
   *
   * @return the set of inline axis properties
   */
  public static Set<CssProperty> getInlineAxisProperties() {
    return inlineAxisProperties;
  }

  /**
   * Returns the logical properties, e.g. the block and the inline axis
   * properties together.
   *
   * @return the set of logical properties
   */
  public static Set<CssProperty> getLogicalProperties() {
    return logicalProperties;
  }

  /**
   * Retrieves whether the property is a logical property of the block or the
   * inline axis.
   *
   * @param property the property to check
   * @return true, if it is logical; false, if not
   */
  public static boolean isLogicalProperty(final CssProperty property) {
    return logicalProperties.contains(property);
  }

  /**
   * Checks whether the property accepts custom-ident values.
   */
  public static boolean hasCustomIdentValue(final CssProperty property) {
    // Only the presence of the key decides; the restriction set itself is not consulted.
    return customIdentProperties.containsKey(property);
  }

  public static boolean hasCustomIdentType(final CssFunction valueType) {
    return customIdentTypes.containsKey(valueType);
  }

  public static Set<CssKeyword> getCustomIdentRestrictions(final CssProperty property) {
    return customIdentProperties.get(property);
  }

  public static Set<CssKeyword> getTypeRestrictions(final CssFunction valueType) {
    return customIdentTypes.get(valueType);
  }

  /**
   * Duplicates collapse and the result is unmodifiable; with no arguments it is an empty set.
   */
  public static <E> Set<E> setOf(E... values) {
    final HashSet<E> result = new HashSet<E>();
    Collections.addAll(result, values);
    return Collections.unmodifiableSet(result);
  }

  private static final class PropertyNameComparator implements Comparator<String> {
    @Override
    public int compare(final String o1, final String o2) {
      // Any name starting with "-" sorts after every name without it. E.g. "fill" comes before
      // "stroke", and both come before "-x-fill".
      final boolean b1 = o1.startsWith("-");
      if (b1 != o2.startsWith("-")) {
        return b1 ? 1 : -1;
      }
      return o1.compareTo(o2);
    }
  }

  private static final class ShorthandOrderComparator implements Comparator<CssProperty> {
    @Override
    public int compare(final CssProperty prop1, final CssProperty prop2) {
      // Defined only for two shorthands; any other pair throws IllegalArgumentException.
      if (shorthandProperties.contains(prop1) && shorthandProperties.contains(prop2)) {
        final int longers1 = shorthandLonghands.get(prop1).length;
        final int longers2 = shorthandLonghands.get(prop2).length;
        if (longers1 != longers2) {
          // Descending by longhand count. With 4 and 2 longhands the result is 2 - 4 = -2, so the
          // 4-longhand shorthand sorts first. Lengths are small and non-negative, so the
          // subtraction cannot overflow.
          return longers2 - longers1;
        }
        // Among shorthands with equal counts, unprefixed names come first, then names with other
        // "-" prefixes, then "-webkit-" names. Ties within a rank fall through to toString()
        // order.
        if (prop1.toString().startsWith("-")) {
          if (!prop2.toString().startsWith("-")) {
            return 1;
          } else if (prop1.toString().startsWith("-webkit-")) {
            if (!prop2.toString().startsWith("-webkit-")) {
              return 1;
            }
          } else if (prop2.toString().startsWith("-webkit-")) {
            return -1;
          }
        } else if (prop2.toString().startsWith("-")) {
          return -1;
        }
        return prop1.toString().compareTo(prop2.toString());
      } else
        throw new IllegalArgumentException("The Comparator for preferred shorthand order may only compare two shorthand properties.");
    }
  }
}
