/*
 * Resolves values that depend on something outside their own text, in two parallel forms.
 * substituteValue classifies a ComputedValue and descends through lists, function parameters and
 * calc trees. It builds a replacement value against cascaded styles. computeSubstitutedCssText
 * does the same walk over CSSValueImpl values against computed styles and writes CSS text into a
 * shared buffer. Each path carries a state object per step (SubstitutionData or
 * TextSubstitutionData) holding a cursor over ancestor styles, the set of custom property names
 * seen, and an invalid flag. Child states copy the parent's flags when created and the caller
 * copies results back by hand. A var() that cannot be resolved makes both entry points redo the
 * whole property as "unset".
 */
package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.CssUnit;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.support.AttributeValueFormatter;
import com.dallator.css.dom.support.AttributeValueParser;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.dom.util.CSSParserToolkit;
import com.dallator.css.dom.util.RoAttrDateFunctionResolver;
import com.dallator.css.dom.util.RoAttrFunctionResolver;
import com.dallator.css.dom.util.StyleDependencyManager;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.ConstraintViolationException;
import com.dallator.util.ProcessingException;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves substitution-type values (var(), the attribute functions, initial/inherit/unset,
 * match-parent, calc) against a stack of cascaded styles that can be walked up to ancestors and
 * reset. The static computeSubstitutedCssText methods resolve var(), attr(), -ro-attr, -ro-attr-date, attr-value,
 * attr-by-unit, currentColor and the inherit/initial/unset keywords in a property value into plain CSS text against
 * computed styles. Output is only written once a substitution is known to be needed, so values without any return null.
 */
public class CssValueSubstituter {

  /**
   * Shared instance built on the plain value factory; it keeps no per-call state, since everything
   * for one resolution lives in SubstitutionData.
   */
  public static final CssValueSubstituter GLOBAL_INSTANCE = new CssValueSubstituter(ValueFactoryImpl.plainFactory);

  /**
   * Sentinel returned by substituteValue when the value needed substitution but nothing could be
   * produced; callers can tell it apart from null, which means no substitution was needed.
   */
  public static final ComputedValue NO_RESULT_SUBSTITUTION = ValueFactoryImpl.plainFactory.newComputedValue();
  public static final ComputedValue SUBSTITUTABLE_CONSTRAINT_EXCEEDED = ValueFactoryImpl.plainFactory.newComputedValue();

  private final AttributeValueParser valueResolver;
  private final ValueFactoryImpl valueFactory;
  private final AttributeValueFormatter attrResolver;
  /**
   * Cap on the number of items a list may have after resolveList replaces its items; exceeding it
   * throws ProcessingException, which substituteValue turns into a null result.
   */
  private static final int MAX_VALUE_LENGTH = 1024;

  /**
   * Classification produced by getSubstitutionType. The container kinds FUNCTION_LIKE, VALUE_LIST
   * and CALC are not substitutable themselves, so resolveValue marks them as needing substitution
   * only when a nested part does.
   */
  private enum SubstitutionType {
    RO_ATTR_ANCESTOR,
    ATTR,
    RO_ATTR_DATE,
    RO_ATTR_VALUE,
    APPLICATION_FUNCTION,
    RO_SECTION_DESCRIPTION_FUNCTION,
    VAR,
    INITIAL,
    INHERIT,
    UNSET,
    FUNCTION_LIKE(false),
    VALUE_LIST(false),
    CALC(false),
    MATCH_PARENT;
    private final boolean substitutable;

    SubstitutionType() {
      this(true);
    }
    SubstitutionType(boolean substitutable) {
      this.substitutable = substitutable;
    }
    public boolean isSubstitutable() {
      return substitutable;
    }

  }

  public CssValueSubstituter(ValueFactoryImpl valueFactory) {
    valueResolver = new AttributeValueParser(valueFactory);
    attrResolver = new AttributeValueFormatter(valueFactory);
    this.valueFactory = valueFactory;
  }

  /**
   * Starts a new cursor whose start and current level are both the given styles.
   */
  public ComputedValue substituteValue(CssProperty property, String customProperty, ComputedValue value, CascadedStyle styles, Node node, NodeDependencyCache styleDependencyManager) {
    return substituteValue(property, customProperty, value, new StyleStackImpl(styles), node, styleDependencyManager);
  }

  /**
   * Returns null when the value is trivial, when processing fails, or when no substitution was
   * needed. It returns NO_RESULT_SUBSTITUTION when substitution was needed but produced nothing,
   * and the replacement value otherwise. Example: "inherit" with a parent value gives that parent
   * value; with no parent it gives NO_RESULT_SUBSTITUTION.
   */
  public ComputedValue substituteValue(CssProperty property, String customProperty, ComputedValue value, StyleStack<CascadedStyle> stack, Node node, NodeDependencyCache styleDependencyManager) {

    if(isTrivialValue(property, value)) {
      return null; // no substitution required
    }
    try {
      // A non-Element node is passed as a null element, so the attribute functions find no
      // attribute for it.
      SubstitutionData data = new SubstitutionData(property, customProperty, value, stack, styleDependencyManager, node instanceof Element ? (Element) node : null, valueFactory);

      try {
        resolveValue(data);
      }
      catch(DOMExceptionImpl e) {
        // A DOMExceptionImpl raised anywhere during resolution is handled the same way as an
        // unresolvable var().
        data.flagVarInvalid();
      }
      if(data.isInvalidVar()) {
        // The var() lookups may have moved the cursor to an ancestor, so it is put back at the
        // start before the property is resolved again as "unset". That gives the parent value for
        // inherited properties and the initial value for others, with no element.
        stack.resetStyles();
        data = new SubstitutionData(property, customProperty, valueFactory.createIdent(CssKeyword.UNSET), stack, styleDependencyManager, null, valueFactory);
        resolveCustomOrStyle(data);
      }
      final ComputedValue subsitutionSourceValue = data.getSubsitutionSourceValue();
      return data.isSubstitionRequired() ?
        (subsitutionSourceValue != null ? subsitutionSourceValue : NO_RESULT_SUBSTITUTION) :
        subsitutionSourceValue;
    }
    catch(ProcessingException e) {
      return null;
    }

  }


  /**
   * Returns true when nothing needs resolving, recursing into function parameters and list items;
   * a list is non-trivial as soon as one item is. The section description function counts as
   * trivial here, so at top level it is never resolved.
   */
  private boolean isTrivialValue(CssProperty property, ComputedValue value) {
    if(value == null) {
      return true;
    }
    final SubstitutionType substitutionType = getSubstitutionType(property, value);
    if(substitutionType == null) {
      return true;
    }
    switch(substitutionType) {
      case RO_ATTR_ANCESTOR:
      case ATTR:
      case RO_ATTR_DATE:
      case RO_ATTR_VALUE:
      case APPLICATION_FUNCTION:
      case VAR:
      case INITIAL:
      case INHERIT:
      case UNSET:
      case MATCH_PARENT:
        return false;
      case RO_SECTION_DESCRIPTION_FUNCTION:
        return true;
      case FUNCTION_LIKE:
        // A function without parameters reaches the null check at the top and counts as trivial.
        return isTrivialValue(property, value.getFunctionParams());
      case VALUE_LIST:
        for(int i = 0; i < value.getItemCount(); i++) {
          if(!isTrivialValue(property, value.getItemAt(i))) {
            return false;
          }
        }
        return true;
      case CALC:
        return !value.getCalcTree().isSubsitutionRequired();
    }
    throw new IllegalArgumentException("Unknown Subsitution type '" + substitutionType + "'");
  }

  /**
   * Checks in a fixed order: global keywords first, then value lists, then known function types,
   * then any other function, and returns null for everything else. match-parent is recognised only
   * for text-align-all; for any other property it falls through to the checks below.
   */
  private static SubstitutionType getSubstitutionType(CssProperty property, CssValueExt value) {
    final CssKeyword identValue = value.getIdentValue();
    if(identValue != null) {
      switch(identValue) {
        case INITIAL:
          return SubstitutionType.INITIAL;
        case INHERIT:
          return SubstitutionType.INHERIT;
        case UNSET:
          return SubstitutionType.UNSET;
        case MATCH_PARENT:
          // do not allow for other properties than "text-align-all"
          if(CssProperty.TEXT_ALIGN_ALL == property) {
            return SubstitutionType.MATCH_PARENT;
          }
          break;
      }
    }
    if(value.isValueList()) {
      return SubstitutionType.VALUE_LIST;
    }
    final CssFunction functionType = value.getFunctionType();
    if(functionType != null) {
      switch(functionType) {
        case RO_ATTR_ANCESTOR:
          return SubstitutionType.RO_ATTR_ANCESTOR;
        case RO_ATTR:
          return SubstitutionType.ATTR;
        case RO_ATTR_DATE:
          return SubstitutionType.RO_ATTR_DATE;
        case VAR:
          return SubstitutionType.VAR;
        case RO_SECTION_DESCRIPTION:
          return SubstitutionType.RO_SECTION_DESCRIPTION_FUNCTION;
        case APPLICATIONVALUE:
          return SubstitutionType.APPLICATION_FUNCTION;
        case ATTRVALUE:
        case ATTRBYUNIT:
          return SubstitutionType.RO_ATTR_VALUE;
        case ATTR:
          return SubstitutionType.ATTR;
        case CALC:
          return SubstitutionType.CALC;
      }
      // Functions not listed above are still classified, so that their parameters are scanned for
      // nested substitutions.
      return SubstitutionType.FUNCTION_LIKE;
    }
    if(value.isFunction()) {
      return SubstitutionType.FUNCTION_LIKE;
    }
    return null;
  }

  /**
   * Reports whether the value holds something that cannot be settled from the cascade keywords
   * alone. The keywords give false, containers answer for their contents, calc asks its tree, and
   * every remaining type gives true. Example: a list "1px var(--a)" gives true through its second
   * item.
   */
  public static boolean requiresPendingSubstitution(CssProperty property, CssValueExt value) {
    final SubstitutionType substitutionType = getSubstitutionType(property, value);
    if(substitutionType == null) {
      return false;
    }
    switch(substitutionType) {
      case INITIAL:
      case INHERIT:
      case UNSET:
      case MATCH_PARENT:
        return false;
      case FUNCTION_LIKE:
        final CssValueExt functionParams = value.getFunctionParams();
        return functionParams != null && requiresPendingSubstitution(property, functionParams);
      case VALUE_LIST:
        for(int i = 0; i < value.getItemCount(); i++) {
          if(requiresPendingSubstitution(property, value.getItemAt(i))) {
            return true;
          }
        }
        return false;
      case CALC:
        return value.getCalcTree().isSubsitutionRequired();
    }
    return true;
  }

  /**
   * Flags leaf types as substitutable before resolving them, so a failed resolution is still known
   * to have needed substitution. Results land in data's substitution source, and container cases
   * set their flags from their children.
   */
  void resolveValue(SubstitutionData data) {

    final SubstitutionType substitutionType = getSubstitutionType(data.property, data.value);
    if(substitutionType == null) {
      return;
    }
    if(substitutionType.isSubstitutable()) {
      data.flagSubstitutable();
    }

    switch(substitutionType) {
      case RO_ATTR_ANCESTOR:
        // Attribute results go through resolveSubValue, so a value that itself contains var() or
        // other functions is resolved in turn.
        data.setSubstitutionSource(resolveSubValue(resolveAttrFunction(data, null), data));
        break;
      case ATTR:
        data.setSubstitutionSource(resolveSubValue(resolveComputed(data), data));
        break;
      case RO_ATTR_DATE:
        data.setSubstitutionSource(resolveSubValue(resolveElementValue(data), data));
        break;
      case RO_ATTR_VALUE:
        data.setSubstitutionSource(resolveSubValue(resolveAttrFunction(data, data.value.getFunctionType()), data));
        break;
      // Marked substitutable by the flag above but given no source here.
      case RO_SECTION_DESCRIPTION_FUNCTION:
        break;
      case APPLICATION_FUNCTION:
        resolveStyleDependency(data);
        break;
      case VAR:
        resolveVarFunction(data);
        break;
      case FUNCTION_LIKE:
        resolveFunction(data);
        break;
      case VALUE_LIST:
        resolveList(data);
        break;
      case CALC:
        resolveCalc(data);
        break;
      case INITIAL:
        resolveFromDefaults(data);
        break;
      case INHERIT:
        resolveFromStyles(data);
        break;
      case UNSET:
        resolveCustomOrStyle(data);
        break;
      case MATCH_PARENT:
        resolveLogicalSide(data);
        break;
    }
  }

  /**
   * Resolves each non-operator item in its own SubstitutionData on a cloned cursor and records the
   * original and the replacement in parallel lists. A new list is built through replaceItems only
   * when at least one item changed. An invalid var() or a cycle in any item stops the list and
   * leaves it without a source.
   */
  private void resolveList(SubstitutionData data) {
    List<ComputedValue> valuesToBeSubsituted = null;
    List<ComputedValue> substitutions = null;
    final ComputedValue value = data.value;
    final int itemCount = value.getItemCount();
    for(int i = 0; i < itemCount; i++) {
      final ComputedValue item = value.getItemAt(i);
      // Items that carry an operator, such as commas, are separators and are not resolved.
      if(item.getOperator() == null) {
        final SubstitutionData itemData = new SubstitutionData(item, data);
        resolveValue(itemData);
        if(itemData.isInvalidVar()) {
          data.flagVarInvalid();
          return;
        }
        if(itemData.isSubstitionRequired()) {
          data.flagSubstitutable();
        }
        if(itemData.cycleStartName != null) {
          data.cycleStartName = itemData.cycleStartName;
          return;
        }
        final ComputedValue subsitutionValue = itemData.getSubsitutionSourceValue();

        if(subsitutionValue != null) {
          if(valuesToBeSubsituted == null) {
            valuesToBeSubsituted = new ArrayList<>();
            substitutions = new ArrayList<>();
          }
          valuesToBeSubsituted.add(item);
          substitutions.add(subsitutionValue);

        }
      }
    }
    if(substitutions != null) {
      final ComputedValue replaced = data.factory.replaceItems(value, valuesToBeSubsituted, substitutions);
      // Guards against expansion blow-up: a list that grows to 1025 items after replacement makes
      // the whole property fail.
      if(replaced.getItemCount() > MAX_VALUE_LENGTH) {
        throw new ProcessingException("The resolution of \"" + data.property + ": " + data.getOriginalValue() + "\" resulted in a value that was too long.");
      }
      data.setSubstitutionSource(replaced);
    }

  }

  /**
   * Rebuilds the function around resolved parameters, keeping the known function type when there
   * is one and the name otherwise. If the parameters yield no replacement, or a cycle, no source
   * is set and the original function stays.
   */
  private void resolveFunction(SubstitutionData data) {
    ComputedValue params = data.value.getFunctionParams();
    if(params != null) {
      params = resolveNested(data, params);
      if(params == null) {
        return;
      }
      if(data.value.getFunctionType() != null) {
        data.setSubstitutionSource(data.factory.createFunction(data.value.getFunctionType(), params));
      }
      else {
        data.setSubstitutionSource(data.factory.createNamedFunction(data.value.getFunctionName(), params));
      }
    }
  }

  private void resolveCalc(SubstitutionData data) {
    CalcTree calcTree = data.value.getCalcTree();
    if(calcTree == null) {
      return;
    }
    // The tree resolves its own operands and gets this substituter and data so it can call back
    // into resolveValue; a null or invalid result leaves no source.
    calcTree = calcTree.substituteValues(this, data);
    if(calcTree == null || calcTree.isInvalid()) {
      return;
    }
    data.setSubstitutionSource(data.factory.createCalc(calcTree));
  }

  /**
   * Returns the replacement parameters, or null when they produced none or hit a cycle; the
   * substitution flag and any cycle name are copied onto the outer data.
   */
  private ComputedValue resolveNested(SubstitutionData data, ComputedValue params) {
    final SubstitutionData paramsData = new SubstitutionData(params, data);
    resolveValue(paramsData);
    if(paramsData.isSubstitionRequired()) {
      data.flagSubstitutable();
    }
    final ComputedValue subsitutionParams = paramsData.getSubsitutionSourceValue();
    if(subsitutionParams == null || paramsData.cycleStartName != null) {
      data.cycleStartName = paramsData.cycleStartName;
      return null;
    }
    else {
      return subsitutionParams;
    }
  }


  /**
   * Implements "unset". A null property, as for a custom property, goes to resolveFromDefaults and
   * gets no value.
   */
  private void resolveCustomOrStyle(SubstitutionData data) {
    if(data.property != null && data.property.getInherited()) {
      resolveFromStyles(data);
    }
    else {
      resolveFromDefaults(data);
    }
  }

  /**
   * Returns the further-resolved value, the input unchanged when nothing inside it needed
   * resolving, or null after marking the caller invalid when a nested var() failed.
   */
  private ComputedValue resolveSubValue(ComputedValue unresolvedValue, SubstitutionData data) {
    if(unresolvedValue == null) {
      return null;
    }
    final SubstitutionData resolvedData = new SubstitutionData(unresolvedValue, data);
    resolveValue(resolvedData);
    if(resolvedData.isInvalidVar()) {
      data.flagVarInvalid();
      return null;
    }
    else if(resolvedData.getSubsitutionSourceValue() != null) {
      final ComputedValue subsitutionValue = resolvedData.getSubsitutionSourceValue();
      return subsitutionValue;
    }
    else {
      return unresolvedValue;
    }
  }

  /**
   * Reads from the parent of the cursor's current level, not of the starting level, using the
   * property when there is one and the custom property name otherwise. At the root no source is
   * set.
   */
  private void resolveFromStyles(SubstitutionData data) {
    final CascadedStyle styles = data.getStyles().getParent();
    if(styles != null) {
      final ComputedValue resolvedValue;
      if(data.property != null) {
        resolvedValue = styles.getValue(data.property);
      }
      else if(data.customProperty != null) {
        resolvedValue = styles.getCustomValue(data.customProperty);
      }
      else {
        return;
      }
      if(resolvedValue != null) {
        data.setSubstitutionSource(resolvedValue);
      }

    }
  }

  private void resolveFromDefaults(SubstitutionData data) {
    // Shorthands and custom properties have no single initial value here, so no source is set.
    if(data.property == null || CssPropertyValidator.isShorthand(data.property)) {
      return;
    }
    final ComputedValue initialValue = InitialValues2.getInitialValue(data.property);
    if(initialValue != null) {
      data.setSubstitutionSource(initialValue);
    }
  }

  /**
   * Works as a small state machine on trial: 0 means trying the looked-up custom value, the step
   * to 1 switches to the fallback and becomes 2, and 3 means invalid. The lookup result is tried
   * first; a null result, an invalid one or a cycle moves on to the fallback. Example: var(--a,
   * 10px) with --a undefined leaves substitution null, so trial starts at 1, loads 10px, resolves
   * it and breaks at trial 2, and the source becomes 10px.
   */
  private void resolveVarFunction(SubstitutionData data) {
    ComputedValue params = data.value.getFunctionParams();
    final ComputedValue firstParamValue = params != null ? params.getItemAt(0) : null;
    final String customName = firstParamValue != null && firstParamValue.isIdent() ? firstParamValue.getStringValue() : null;
    ComputedValue substitution = null;
    int trial = 0;
    HashSet<String> cycleSet = null;
    if(CssPropertyValidator.isCustomProperty(customName)) {
      // Copies the caller's cycle set, so names added during this lookup are seen only by the
      // values resolved beneath it, not by siblings.
      cycleSet = new HashSet<String>(data.getCycleSet());
      substitution = lookupCycleAware(customName, cycleSet, data);
    }
    if(substitution == null) {
      trial = 1;
    }
    for(; trial < 3; trial++) {
      if(trial == 1) {
        trial = 2;
        substitution = getFallbackValue(data);
        if(substitution == null) {
          trial = 3;
          break;
        }
        cycleSet.clear();
        // The lookup may have walked up the ancestors, so the set is emptied and the cursor reset,
        // and the fallback is resolved against the starting level.
        data.resetStyles();
        // A fallback of "initial" is treated like having no fallback, which makes the var()
        // invalid.
        if(substitution.isIdentValue(CssKeyword.INITIAL)) {
          trial = 3;
          break;
        }
      }
      final SubstitutionData subData = new SubstitutionData(substitution, data, cycleSet);
      resolveValue(subData);
      // A cycle that comes back to this same name is absorbed here and the fallback is tried next;
      // a cycle on another name is passed up to the var() that owns it.
      if(subData.cycleStartName != null) {
        if(!subData.cycleStartName.equals(customName)) {
          data.cycleStartName = subData.cycleStartName;
        }
      }
      else if(!subData.isInvalidVar()) {
        // Uses the nested result when the substituted value itself contained substitutions, and
        // the raw value otherwise.
        if(subData.getSubsitutionSourceValue() != null) {
          substitution = subData.getSubsitutionSourceValue();
        }
        break; // sub value is good
      }
    }
    if(trial >= 3) {
      data.flagVarInvalid();
    }
    else {
      if(substitution != null) {
        data.setSubstitutionSource(substitution);
      }
    }
    // Puts this data's cursor back at its starting level after any walk up the ancestors.
    data.resetStyles();
  }

  /**
   * If the name is already in the cycle set it marks a cycle and returns null. Otherwise it walks
   * up the ancestors until some level declares the name, emptying the set at each step, since
   * names gathered below do not cycle with an ancestor's declaration. At the root it resets the
   * cursor. A declaration of "initial" counts as undefined so that the fallback applies.
   */
  private ComputedValue lookupCycleAware(String customPropertyName, HashSet<String> cycleSet, SubstitutionData data) {
    ComputedValue computedDeclaration = data.getStyles().getLocalCustomValue(customPropertyName);
    if(cycleSet.contains(customPropertyName)) {
      data.cycleStartName = customPropertyName;
      return null;
    }
    while(computedDeclaration == null) {
      cycleSet.clear();
      final CascadedStyle styles = data.gotoParentStyles();
      if(styles == null) {
        data.resetStyles();
        break;
      }

      computedDeclaration = styles.getLocalCustomValue(customPropertyName);
    }
    cycleSet.add(customPropertyName);
    return computedDeclaration != null && !computedDeclaration.isIdentValue(CssKeyword.INITIAL) ? data.factory.ensureValue(computedDeclaration) : null;
  }

  /**
   * Expects the parameters laid out as name, comma, then fallback items. One item, or no comma
   * second, means no fallback. Exactly two items, as in var(--x,), gives an empty value, and three
   * gives the single item. More gives a new list: var(--x, 1px solid red) has five items and
   * yields the list 1px solid red.
   */
  private ComputedValue getFallbackValue(SubstitutionData data) {
    ComputedValue fallbackValue = null;
    final ComputedValue params = data.value.getFunctionParams();
    final int itemCount = params.getItemCount();
    if(itemCount == 1) {
      return null;
    }
    int index = 1;
    if(params.getItemAt(index).getOperator() != CssValueExt.OperatorType.COMMA) {
      return null;
    }
    if(itemCount == 2) {
      fallbackValue = data.factory.createEmptyValue();
    }
    else if(itemCount == 3) {
      fallbackValue = params.getItemAt(2);
    }
    else {
      final ComputedValue[] items = new ComputedValue[itemCount - 2];
      for(int i = 2; i < itemCount; i++) {
        items[i - 2] = params.getItemAt(i);
      }
      return data.factory.createValueList(items);
    }
    return fallbackValue;
  }

  private ComputedValue resolveComputed(SubstitutionData data) {
    // Parameters are resolved first, so names built from var() inside the function also work.
    final ComputedValue params = resolveSubValue(data.value.getFunctionParams(), data);
    if(params == null) {
      return null;
    }
    final AttributeValueParser.NamedValue namedValue = valueResolver.parseDeclaration(params, data.element);
    final ComputedValue computedValue = namedValue != null ? namedValue.getValue() : null;
    if(computedValue != null && data.styleDependencyManager != null) {
      // The element is recorded as depending on the attribute the parser used, and only when a
      // value came back.
      data.styleDependencyManager.registerElement(data.element, namedValue.getName(), data.element);
    }
    return computedValue;

  }

  /**
   * Takes the attribute name from the first parameter and an optional ancestor local name from the
   * next one, skipping a comma between them. With no function type the raw text comes back as a
   * string, even when empty. Otherwise empty text gives null and the text is parsed as a number.
   * Example: attr-by-unit with "12" gives 12px, while "12pt" comes back as parsed.
   */
  private ComputedValue resolveAttrFunction(SubstitutionData data, CssFunction attrFn) {
    final ComputedValue params = resolveSubValue(data.value.getFunctionParams(), data);
    if(params == null) {
      return null;
    }
    final ComputedValue first = params.getItemAt(0);

    final String attrName = first != null && first.isStringOrIdent() ? first.getStringValue() : null;
    if(attrName != null) {
      ComputedValue second = params.getItemCount() > 1 ? params.getItemAt(1) : null;
      if(second != null && second.getOperator() == CssValueExt.OperatorType.COMMA && params.getItemCount() > 2) {
        second = params.getItemAt(2);
      }
      final String nodeName = second != null && second.isStringOrIdent() ? second.getStringValue() : null;
      // The regex matches one backslash and the replacement writes two, so a\b becomes a\\b and
      // the backslash stays literal when the text is read again as CSS.
      final String value = getAttributeValue(data.element, attrName, nodeName, data.styleDependencyManager).replaceAll("\\\\", "\\\\\\\\");
      if(attrFn == null) {
        return data.factory.createString(value);
      }
      else {
        if(!value.isEmpty()) {
          ComputedValue number = null;
          try {
            number = data.factory.parseNumeric(value);
          }
          catch(DOMException e) {
            // don't care
          }
          if(number != null && attrFn == CssFunction.ATTRBYUNIT && number.isNumber()) {
            return data.factory.createDimension(number.getRawFloatValue(), CssUnit.PX);
          }
          else {
            return number;
          }
        }
      }
    }
    return null;
  }

  /**
   * With a node name, reads the attribute from the nearest node or ancestor whose local name
   * matches it ignoring case, and from the node itself when none matches. The dependency is
   * recorded against the element whose attribute was actually read. Null input gives "", and so
   * does a missing attribute, since Element.getAttribute returns an empty string.
   */
  private final String getAttributeValue(Element node, String attribute, String nodeName, NodeDependencyCache styleDependencyManager) {
    if(attribute == null || node == null) {
      return "";
    }
    Element pageElement = node;
    if(nodeName != null) {
      Node pageParent = node;
      while(pageParent != null) {
        if(nodeName.equalsIgnoreCase(pageParent.getLocalName())) {
          break;
        }
        pageParent = pageParent.getParentNode();
      }
      if(pageParent != null && pageParent.getNodeType() == Node.ELEMENT_NODE) {
        pageElement = (Element) pageParent;
      }
    }
    if(styleDependencyManager != null) {
      styleDependencyManager.registerElement(node, attribute, pageElement);
    }
    return pageElement.getAttribute(attribute);
  }

  private ComputedValue resolveElementValue(SubstitutionData data) {
    final ComputedValue params = resolveSubValue(data.value.getFunctionParams(), data);
    if(params == null) {
      return null;
    }
    final AttributeValueFormatter.ParseResult value = attrResolver.formatAttribute(params, data.element);
    final ComputedValue computedValue = value != null ? value.getValue() : null;
    if(computedValue != null && data.styleDependencyManager != null) {
      data.styleDependencyManager.registerElement(data.element, value.getName(), data.element);
    }
    return computedValue;
  }

  /**
   * Implements match-parent: the parent's start becomes right under an rtl direction and left
   * otherwise, end is mirrored, and any other keyword is copied. No parent or no parent value
   * leaves no source.
   */
  private void resolveLogicalSide(SubstitutionData data) {
    final CascadedStyle styles = data.getStyles().getParent();
    if(styles != null && data.property != null) {
      ComputedValue unresolvedValue = styles.getValue(data.property);
      if(unresolvedValue != null) {
        CssKeyword value = unresolvedValue.getIdentValue();
        if(value == CssKeyword.START) {
          if(styles.getValue(CssProperty.DIRECTION).isIdentValue(CssKeyword.RTL)) {
            value = CssKeyword.RIGHT;
          }
          else {
            value = CssKeyword.LEFT;
          }

        }
        else if(value == CssKeyword.END) {
          if(styles.getValue(CssProperty.DIRECTION).isIdentValue(CssKeyword.RTL)) {
            value = CssKeyword.LEFT;
          }
          else {
            value = CssKeyword.RIGHT;
          }
        }
        else {
          value = unresolvedValue.getIdentValue();
        }
        data.setSubstitutionSource(data.factory.createIdent(value));
      }
    }
  }

  /**
   * Needs a dependency manager and a single string parameter. It adds the element to the named
   * set, then parses the manager's property of that name, if set, as a value for the current
   * property.
   */
  private void resolveStyleDependency(SubstitutionData data) {
    if(data.styleDependencyManager == null)
      return;

    // instrument element to dependency pool...
    final ComputedValue params = data.value.getFunctionParams();
    if(params == null || !params.isString())
      return;

    final String styleName = params.getStringValue();
    data.styleDependencyManager.addToNamedSet(styleName, data.element);
    Object style = data.styleDependencyManager.getProperty(styleName);
    if(style != null) {
      data.setSubstitutionSource(data.factory.parseValue(style.toString(), data.property));
    }

  }

  /**
   * Cursor with a fixed start: gotoParentStyles moves up one level, resetStyles returns to the
   * start, and getParent on the root leaves the cursor null until the next reset.
   */
  private final static class StyleStackImpl implements StyleStack<CascadedStyle> {

    private final CascadedStyle initialStyles;
    private CascadedStyle currentStyles;

    public StyleStackImpl(CascadedStyle styles) {
      initialStyles = styles;
      currentStyles = styles;
    }

    @Override
    public CascadedStyle getStyles() {
      return currentStyles;
    }

    @Override
    public CascadedStyle gotoParentStyles() {

      currentStyles = currentStyles.getParent();
      return currentStyles;
    }

    @Override
    public CascadedStyle resetStyles() {
      currentStyles = initialStyles;
      return currentStyles;
    }

    @Override
    public StyleStackImpl clone() {
      // intentionally clone current state
      return new StyleStackImpl(currentStyles);
    }

  }

  /**
   * Cursor over a chain of styles (cascaded or computed). var() lookups move it to ancestors, and clone() starts
   * a new cursor at the current level so that nested lookups do not move the caller's position.
   */
  public static interface StyleStack<S> {
    S getStyles();

    S gotoParentStyles();

    S resetStyles();

    StyleStack<S> clone();
  }

  /**
   * State for one resolution step. Child instances copy the parent's flags when created but never
   * write them back, so callers such as resolveList, resolveNested and resolveSubValue copy the
   * invalid flag, the substitution flag and cycleStartName upward themselves.
   */
  static class SubstitutionData {
    private final StyleStack<CascadedStyle> styleStack;
    private HashSet<String> cycleSet = null;
    public final NodeDependencyCache styleDependencyManager;
    public final ComputedValue value;
    public final ComputedValue originalValue;
    public final CssProperty property;
    public final String customProperty;
    public final Element element;
    public final ValueFactoryImpl factory;
    private boolean invalidVar = false;
    private boolean substitutionRequired = false;
    /**
     * Name of the custom property at which a reference cycle was detected; non-null aborts list
     * and function resolution until the var() with that name handles it.
     */
    public String cycleStartName = null;
    private ComputedValue substitutionSource = null;

    public SubstitutionData(CssProperty property, String customProperty, ComputedValue value, StyleStack<CascadedStyle> styleStack, NodeDependencyCache styleDependencyManager, Element element, ValueFactoryImpl factory) {
      this.property = property;
      this.customProperty = customProperty;
      this.value = value;
      this.styleDependencyManager = styleDependencyManager;
      this.styleStack = styleStack;
      this.element = element;
      this.originalValue = value;
      this.factory = factory;
    }

    public SubstitutionData(ComputedValue value, SubstitutionData original) {
      this(value, original, original.cycleSet);
    }

    /**
     * Clones the parent's cursor at its current level, so nested walks up the ancestors do not
     * move the parent. The cycle set is shared by reference, so names added here are visible to
     * whoever holds the same set.
     */
    public SubstitutionData(ComputedValue value, SubstitutionData original, HashSet<String> cycleSet) {
      this.value = value;
      this.styleStack = original.getStyleStack().clone();
      this.styleDependencyManager = original.styleDependencyManager;
      this.originalValue = original.getOriginalValue();
      this.invalidVar = original.invalidVar;
      this.substitutionRequired = original.substitutionRequired;
      this.property = original.property;
      this.customProperty = original.customProperty;
      this.element = original.element;
      this.factory = original.factory;
      this.cycleSet = cycleSet;
    }

    public CascadedStyle getStyles() {
      return styleStack.getStyles();
    }

    public CascadedStyle gotoParentStyles() {
      return styleStack.gotoParentStyles();
    }

    public CascadedStyle resetStyles() {
      return styleStack.resetStyles();
    }

    public StyleStack<CascadedStyle> getStyleStack() {
      return styleStack;
    }

    public HashSet<String> getCycleSet() {
      // Created lazily, and only for the instance that asks for it; children made by the
      // two-argument constructor before this call get null.
      if(cycleSet == null) {
        cycleSet = new HashSet<String>();
      }
      return cycleSet;
    }

    public void flagSubstitutable() {
      this.substitutionRequired = true;
    }

    public void flagVarInvalid() {
      this.invalidVar = true;
    }

    public boolean isSubstitionRequired() {
      return substitutionRequired;
    }

    public boolean isInvalidVar() {
      return invalidVar;
    }

    public ComputedValue getSubsitutionSourceValue() {
      // An invalid var() hides any source that was set earlier.
      return isInvalidVar() ? null : substitutionSource;
    }

    void setSubstitutionSource(ComputedValue substitutionSource) {
      this.substitutionSource = substitutionSource;
    }

    public ComputedValue getOriginalValue() {
      return this.value;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("[").append(getClass().getSimpleName());
      sb.append(" | Property: \"").append(property).append(": ").append(value.toString()).append("\"");
      if(cycleStartName != null) {
        sb.append(" | Found cycle at property \"").append(cycleStartName).append("\"");
      }
      if(invalidVar) {
        sb.append(" | Substitution failed => INVALID");
      }
      if(getSubsitutionSourceValue() != null) {
        sb.append(" | Substitution: \"").append(getSubsitutionSourceValue()).append("\"");
      }
      else if(substitutionRequired) {
        sb.append(" | requires substitution");
      }
      sb.append("]");
      return sb.toString();
    }

  }

  /**
   * 1 * 1024 * 1024 = 1,048,576 characters. append and insert enforce this only once a var() has
   * tainted the data, and the resulting ConstraintViolationException makes
   * computeSubstitutedCssText return null.
   */
  private static final int MAX_LENGTH = 1 * 1024 * 1024;

  /**
   * Lower-cased once, giving "attrvalue" and "attrbyunit", for comparison through isFunction.
   */
  private static final String attrValueFunctionName = "AttrValue".toLowerCase();
  private static final String attrByUnitFunctionName = "AttrByUnit".toLowerCase();

  public static String computeSubstitutedCssText(PropertyInterface propertyInterface, ComputedCSSStyleDeclaration styles, Node node, StyleDependencyManager styleDependencyManager) {
    return CssValueSubstituter.computeSubstitutedCssText(propertyInterface, new ComputedStyleStackImpl(styles), node, styleDependencyManager);
  }

  /**
   * Output text is written only once a substitution is known. The result is the trimmed buffer, or
   * null when nothing was written. An invalid var() discards the first attempt and substitutes the
   * property as "unset".
   */
  public static String computeSubstitutedCssText(PropertyInterface propertyInterface, StyleStack<ComputedCSSStyleDeclaration> styles, Node node, StyleDependencyManager styleDependencyManager) {

    try {

      TextSubstitutionData substitutionData = new TextSubstitutionData(propertyInterface, styles, styleDependencyManager);
      if (node instanceof Element) {
        substitutionData.element = (Element) node;
      }
      substituteValue(substitutionData);

      if (substitutionData.isInvalidVar()) {
        // Invalid variable: substitute property using "unset" value instead
        NonOMProperty property = new NonOMProperty(propertyInterface.getName(), "unset");
        // A fresh TextSubstitutionData is needed because the first one is in the INVALID state and may
        // hold partial output.
        substitutionData = new TextSubstitutionData(property, styles, styleDependencyManager);
        CssValueSubstituter.substituteProperty(substitutionData);
      }

      return substitutionData.getSubstitutedString();

    } catch (ConstraintViolationException ex) {

      // Substitution length exeeded
      return null;
    }
  }

  /**
   * Handles the specific functions first, then keyword cases compared by numeric code, then any
   * other function, value lists and finally plain values. A plain value is written only when the
   * inherited state is already FOUND and a buffer is attached, which is how unchanged neighbours
   * of a substituted item end up in the output.
   */
  private static void substituteValue(final TextSubstitutionData data) {

    if (data.value.getPrimitiveType() == CSSPrimitiveValue.CSS_ATTR) {

      // Resolve attr function
      CssValueSubstituter.substituteImpl(CssValueSubstituter.resolveAttr(data.value, data.element, data.styleDependencyManager, null), data);

    } else if (data.value.isFunction("-ro-attr")) {

      // Resolve RO attr function
      CssValueSubstituter.substituteImpl(CssValueSubstituter.resolveRoAttrValue(data.value, data.element, data.styleDependencyManager), data);

    } else if (data.value.isFunction("-ro-attr-date")) {

      // Resolve RO attr-date function
      CssValueSubstituter.substituteImpl(CssValueSubstituter.resolveRoAttrDate(data.value, data.element, data.styleDependencyManager), data);

    } else if (data.value.isFunction(CssValueSubstituter.attrValueFunctionName) || data.value.isFunction(CssValueSubstituter.attrByUnitFunctionName)) {

      // Resolve attr-value/attr-by-unit function
      CssValueSubstituter.substituteImpl(CssValueSubstituter.resolveAttr(data.value, data.element, data.styleDependencyManager, data.value.getFunctionName()), data);

    } else if (data.value.isFunction("var")) {

      // Substitute value of variable
      CssValueSubstituter.substituteVar(data);

    } else if (data.value.getNumericalStringValue() == 162) {

      // Substitute value of color
      CssValueSubstituter.substituteColor(data);

    } else if (data.value.getNumericalStringValue() == 4) {

      // Substitute initial value
      CssValueSubstituter.substituteInitial(data);

    } else if (data.value.getNumericalStringValue() == 3) {

      // Substitute value from parent
      CssValueSubstituter.substituteFromParent(data);

    } else if (data.value.getNumericalStringValue() == 5) {

      // Substitute property
      CssValueSubstituter.substituteProperty(data);

    } else if (data.value.isFunction()) {

      CSSValueImpl paramaters = data.value.getFunctionParams();
      // Buffer position before the parameters are written, where the function name is later
      // inserted.
      int stringLength = data.length();

      // Substitute function parameters
      if (paramaters != null) {

        // The parameters share this buffer (detachBuffer false), so their text lands right after
        // the saved position.
        TextSubstitutionData paramsData = new TextSubstitutionData(paramaters, data.getStyleStack().clone(), data, false);
        CssValueSubstituter.substituteValue(paramsData);

        // Only a FOUND state without a cycle lets the function be written; in every other case the
        // cycle name, possibly null, is passed up and nothing more is written.
        if (paramsData.hasSubsitution() && paramsData.cycleStartName == null) {

          // Found substitution => Pass state up
          if (paramsData.isInvalidVar()) {
            data.flagVarInvalid();
          } else if (paramsData.hasSubsitution()) {
            data.flagSubsitutionFound();
          }
        } else {

          // No substitution or cycle found => Pass cycle up
          data.cycleStartName = paramsData.cycleStartName;
          return;
        }
      }

      if (!data.isReadOnly()) {

        // Write function name again, if substituition was found
        String functionName = data.value.getFunctionName();

        // Check for plain parentheses
        if (functionName == null) {
          LexicalUnit firstLexicalUnit = data.value.getFirstLexicalUnit();
          // A parenthesised sub-expression with neighbours gets an empty name so that its
          // parentheses are written back; a lone one gets none.
          if (firstLexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_SUB_EXPRESSION && (firstLexicalUnit.getPreviousLexicalUnit() != null || firstLexicalUnit.getNextLexicalUnit() != null)) {
            functionName = "";
          }
        }

        if (functionName != null) {
          // Example: with the saved position 0 and parameters that wrote "1,2,3", inserting "rgb("
          // at 0 and appending ")" gives "rgb(1,2,3)".
          data.insert(stringLength, functionName + "(");
          data.append(")");
        }
      }

    } else if (data.value.isValueList()) {

      // Go through value list from start
      for (int index = 0; index < data.value.getLength(); index++) {

        CSSValueImpl current = (CSSValueImpl) data.value.item(index);

        if (index == 0 && data.hasSubsitution()) {

          // Found delimiter
          CSSValueImpl.DelimiterType delimiter = data.value.getDelimiter(-1);
          if (delimiter != null) {
            data.append(delimiter.toString());
          }
        }

        // Substitute current parameter list value
        TextSubstitutionData currentSubstitutionData = new TextSubstitutionData(current, data.getStyleStack().clone(), data, !data.hasSubsitution());
        CssValueSubstituter.substituteValue(currentSubstitutionData);

        if (currentSubstitutionData.isInvalidVar()) {

          // Mark variable as invalid, if one of the parameters need substitution and this could not be performed
          data.flagVarInvalid();
          return;
        }

        if (currentSubstitutionData.isTainted()) {

          // Mark data as tainted, if any of the parameters was tainted
          data.taint();
        }

        if (data.hasSubsitution()) {

          // Found delimiter
          CSSValueImpl.DelimiterType delimiter = data.value.getDelimiter(index);
          if (delimiter != null) {
            data.append(delimiter.toString());
          }

        }

        if (currentSubstitutionData.cycleStartName != null) {

          // Found cycle
          data.cycleStartName = currentSubstitutionData.cycleStartName;
          return;
        }

        if (currentSubstitutionData.hasSubsitution() && !data.hasSubsitution()) {

          // Found subsitution that wasn't known before => Reset index
          index = -1;
          data.flagSubsitutionFound();

          // Return, if just state is asked for and doesn't change no more after a substitution was found
          if (data.isReadOnly()) {
            // A read-only caller needs only the state, which cannot change back once found, so the
            // rewrite pass is skipped.
            return;
          }
        }
      }

    } else {

      if (data.hasSubsitution() && !data.isReadOnly()) {
        
        // No substituition needed: Write value
        data.append(data.value.getCssText());
        
      } else if ("text-align-all".equals(data.propertyName) && data.value.isNumericalStringValue((short) 382)) {
          substituteTextAlignAll(data);
      }

    }
  }

  /**
   * Implements "unset" on the text path: inherited properties take the parent value and others the
   * initial value.
   */
  private static void substituteProperty(final TextSubstitutionData data) {

    if (CssData.isInherited(data.propertyName)) {

      // Substitute value from parent
      CssValueSubstituter.substituteFromParent(data);

    } else {

      // Substitute initial property value
      CssValueSubstituter.substituteInitial(data);
    }
  }

  /**
   * A null result writes the original text, and only when earlier items already switched the
   * output on. Otherwise the state is flagged before the child is created, because the child
   * copies the state at construction. Without that, a plain resolved value would not be written.
   * The resolved value is processed again into the shared buffer, so var() inside an attribute
   * value is expanded too.
   */
  private static void substituteImpl(final CSSValueImpl substituted, final TextSubstitutionData data) {

    if (substituted == null) {

      // Substitution failed
      // => If a substitution was already found and the buffer is writable => Write value
      if (data.hasSubsitution() && !data.isReadOnly()) {
        data.append(data.value.getCssText());
      }

    } else {

      // Value could be resolved => Write result (and resolve substitutions it might contain)
      data.flagSubsitutionFound();
      TextSubstitutionData substitutedData = new TextSubstitutionData(substituted, data.getStyleStack().clone(), data, false);
      CssValueSubstituter.substituteValue(substitutedData);

      // Mark data as tainted, if substituted value was tainted (e.g. comes from custom property)
      if (substitutedData.isTainted()) {
        data.taint();
      }
    }
  }

  /**
   * Reads from the parent of the cursor's current level; at the root nothing is written and the
   * state stays as it was.
   */
  private static void substituteFromParent(final TextSubstitutionData data) {

    // Get value from parent
    ComputedCSSStyleDeclaration parentStyles = data.getStyles().getParentComputedStyle();
    if (parentStyles != null) {

      CSSValueImpl parentValue = (CSSValueImpl) parentStyles.getPropertyCSSValueSimple(data.propertyName);
      if (parentValue != null) {

        // Substitute value
        data.flagSubsitutionFound();
        data.append(parentValue.getCssText());

      }
    }

  }

  private static void substituteInitial(final TextSubstitutionData data) {

    // Get initial value
    String initialValue = CssData.getInitialValue(CssPropertyToolkit.parse(data.propertyName));
    if (initialValue != null) {

      // Substitute value
      data.flagSubsitutionFound();
      data.append(initialValue);

    }
  }

  /**
   * Writes the color of the current level. If the property is color itself and holds the same
   * keyword code, the parent value is used instead, to avoid referring to itself. Without any
   * color value the initial color is written.
   */
  private static void substituteColor(final TextSubstitutionData data) {

    String color = null;

    // Check for "current" color
    CSSValueImpl value = (CSSValueImpl) data.getStyles().getPropertyCSSValueSimple("color");
    if (value != null) {

      // Color property itself refers to the current color => Use parent value
      if ("color".equals(data.propertyName) && value.getNumericalStringValue() == 162) {
        CssValueSubstituter.substituteFromParent(data);
        return;
      }

      // Get color value 
      color = value.getCssText();
    }

    if (color == null) {

      // Use initial color value
      color = CssData.getInitialValue(CssProperty.COLOR);
    }

    if (color != null) {

      // Substitute value
      data.flagSubsitutionFound();
      data.append(color);
    }
  }

  /**
   * Mirrors resolveVarFunction for text: it looks the name up through the ancestors with cycle
   * detection, uses the fallback when undefined, and marks the var() invalid when neither exists.
   * The loop then writes the value. When the nested resolution cycles back to this name, the
   * written text is removed and the fallback is tried once more.
   */
  private static void substituteVar(final TextSubstitutionData data) {

    // Get variable name
    String propertyName = data.value.getParameterString(0);
    // Tainting first puts all output produced under this var() under the length limit.
    data.taint();

    // Resolve variable
    CSSValueImpl varValue = null;
    HashSet<String> cycleSet = null;

    // Get variable value
    ComputedCSSStyleDeclaration styles = data.getStyles();
    if (CssData.isCustomProperty(propertyName)) {

      // Walk up hierarchy untill variable is found as long as it's not already in transitive cycle set
      PropertyInterface properyInterface = styles.getPropertyDeclarationRaw(propertyName);
      cycleSet = new HashSet<>(data.getCycleSet());
      if (cycleSet.contains(propertyName)) {

        // Found cycle
        data.cycleStartName = propertyName;
        return;
      }

      while (properyInterface == null) {

        // Nothing found in this styles => Try parent style
        cycleSet.clear();
        styles = data.gotoParentStyles();
        if (styles == null) {

          // Final parent style reached: Reset data
          styles = data.resetStyles();
          break;
        }

        // Look up variable in parent styles
        properyInterface = styles.getPropertyDeclarationRaw(propertyName);
      }

      // Add current property name to cycle set
      cycleSet.add(propertyName);

      // Check, if a whatever value has been found
      if (properyInterface != null) {
        varValue = properyInterface.getValue();
      }
    }

    if (varValue == null) {

      // Variable does not exists or is unset => Replace by fallback value
      String fallbackValue = data.value.getParameterString(1);

      if (fallbackValue != null) {

        // Use set fallback value
        varValue = new CSSValueImpl(fallbackValue);
        // The fallback is resolved with an emptied cycle set, so names seen during the failed
        // lookup do not count against it.
        cycleSet.clear();
      }
    }

    if (varValue == null) {

      // Variable could not be resolved and has no fallback => Invalid
      data.flagVarInvalid();
      return;
    }

    // Substitute value
    boolean substitutionFound = true;
    // Saved before writing so the output of a cycling attempt can be cut off again; -1 in
    // read-only mode skips the cut.
    int substitutedLength = data.isReadOnly() ? -1 : data.length();
    A : while (varValue != null && substitutionFound) {

      substitutionFound = false;
      data.flagSubsitutionFound();

      TextSubstitutionData varSubstitutionData = new TextSubstitutionData(varValue, data.getStyleStack().clone(), data, cycleSet);
      CssValueSubstituter.substituteValue(varSubstitutionData);

      if (varSubstitutionData.cycleStartName != null) {

        // Check if cycle is back in this variable
        if (varSubstitutionData.cycleStartName.equals(propertyName)) {

          // Correct substitution length, if not in read only mode
          if (substitutedLength >= 0) {
            // Example: with a saved length of 4 and a current length of 10, delete(6) removes
            // exactly the six characters this attempt wrote.
            data.delete(data.length() - substitutedLength);
          }

          // Cycle back to this variable => Replace by fallback value
          String fallbackValue = data.value.getParameterString(1);

          if (CSSParserToolkit.isEmpty(fallbackValue)) {

            // No fallback value set => Do nothing more on this variable
            continue A;
          } else {

            // Use set fallback value and try substitution again
            varValue = new CSSValueImpl(fallbackValue);
            substitutionFound = true;
            cycleSet.clear();
          }

        } else {

          // Found a different cycle => Pass it up
          data.cycleStartName = varSubstitutionData.cycleStartName;
          continue A;
        }

      }

    }

    // Reset styles stack
    data.resetStyles();

  }

  /**
   * Parameter 0 names the attribute and parameter 1 an optional ancestor local name. Without a
   * function name the text comes back as a string, even when empty. With one, empty text gives
   * null and the text is parsed as a CSS value, with unparseable text giving null. For
   * attr-by-unit a plain number is converted to pixels.
   */
  private static CSSValueImpl resolveAttr(final CSSValueImpl value, Element element, StyleDependencyManager styleDependencyManager, String functionName) {

    // Parse first parameter (Attribute name)
    LexicalUnit attributeParameter = value.getParameter(0);
    String attributeName = attributeParameter != null ? attributeParameter.getStringValue() : null;

    if (attributeName == null) {

      // Attribute cannot be resolved
      return null;
    }

    // Parse second parameter (Substitution class name)
    LexicalUnit typeParameter = value.getParameter(1);
    String substitutionClassName = typeParameter != null ? typeParameter.getStringValue() : null;

    // Get attribute value
    String attributeValue = getAttributeValue(element, attributeName, substitutionClassName, styleDependencyManager);

    // Mask backslash
    attributeValue = attributeValue.replaceAll("\\\\", "\\\\\\\\");

    if (functionName == null) {

      // Return attribute content as string
      return new CSSValueImpl(LexicalUnitImpl.createString(null, attributeValue));

    } else {

      if (attributeValue.equals("")) {

        // Nothing found
        return null;
      }

      // Parse attribute value
      CSSValueImpl parsedValue = null;
      try {
        parsedValue = new CSSValueImpl(attributeValue);
      } catch (DOMException ex) {
        // Not parseable as CSS value
      }

      // Convert numbers to pixels for attr-by-unit
      if (parsedValue != null && CssValueSubstituter.attrByUnitFunctionName.equals(functionName) && parsedValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {

        // Cast to pixel dimension return result
        return parsedValue.getPixelConvertedValue();
      }

      return parsedValue;
    }
  }

  /**
   * Returns the attribute text without recording any dependency; the cast of null selects the
   * StyleDependencyManager overload over the NodeDependencyCache one.
   */
  public static final String computeAttrContent(Element element, String attributeName, String substituitionClassName) {
    return getAttributeValue(element, attributeName, substituitionClassName, (StyleDependencyManager) null);
  }

  /**
   * Same ancestor search as the NodeDependencyCache overload, matching local names ignoring case
   * and falling back to the element itself, but it records the dependency through setAttr.
   */
  private static final String getAttributeValue(Element element, String attributeName, String substituitionClassName, StyleDependencyManager styleDependencyManager) {

    if (attributeName == null || element == null) {

      // No attribute to find
      return "";
    }

    // Walk up hierarchy to find substitution class
    Element searchNode = element;
    if (substituitionClassName != null) {
      Node currentNode = element;
      while (currentNode != null && !substituitionClassName.equalsIgnoreCase(currentNode.getLocalName())) {
        currentNode = currentNode.getParentNode();
      }

      if (currentNode != null && currentNode.getNodeType() == Node.ELEMENT_NODE) {

        // Set substitution target to found ancestor
        searchNode = (Element) currentNode;
      }

    }

    if (styleDependencyManager != null) {
      styleDependencyManager.setAttr(element, attributeName, searchNode);
    }

    // Get attribute value
    return searchNode.getAttribute(attributeName);
  }

  /**
   * Delegates to RoAttrFunctionResolver. A resolved value records a dependency of the element on
   * the attribute name the resolver reports.
   */
  private static CSSValueImpl resolveRoAttrValue(CSSValueImpl value, Element element, StyleDependencyManager styleDependencyManager) {

    RoAttrFunctionResolver.Result result = RoAttrFunctionResolver.resolve(null, value, element, true);
    CSSValueImpl resolvedValue = result != null ? result.getValue() : null;

    if (resolvedValue != null && styleDependencyManager != null) {

      // -ro-attr was resolved => Set corresponding dependency
      styleDependencyManager.setAttr(element, result.getAttributeName(), element);
    }

    return resolvedValue;
  }

  /**
   * Accepts only a function lexical unit named -ro-attr and returns the resolved string, or null
   * for anything else or when nothing resolves.
   */
  public static String resolveRoAttr(LexicalUnit value, Element element) {

    if ((value.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION)
            && (value.getFunctionName().equals("-ro-attr"))) {

      RoAttrFunctionResolver.Result result = RoAttrFunctionResolver.resolve(null, new CSSValueImpl(value, true), element, true);
      CSSValueImpl resolvedValue = result != null ? result.getValue() : null;

      if (resolvedValue != null) {
        return resolvedValue.getStringValue();
      }
    }
    return null;
  }

  /**
   * Delegates to RoAttrDateFunctionResolver and records the reported attribute as a dependency
   * only when a value was produced.
   */
  private static CSSValueImpl resolveRoAttrDate(CSSValueImpl value, Element element, StyleDependencyManager styleDependencyManager) {

    RoAttrDateFunctionResolver.Result result = RoAttrDateFunctionResolver.resolve(value, element);
    CSSValueImpl resolvedValue = result != null ? result.getValue() : null;

    if (resolvedValue != null && styleDependencyManager != null) {

      // -ro-attr-date was resolved => Set corresponding dependency
      styleDependencyManager.setAttr(element, result.getAttributeName(), element);
    }

    return resolvedValue;
  }

  /**
   * Writes the parent's text-align-all value after flagging FOUND; with no parent, or no parent
   * value, nothing is written and the state is unchanged.
   */
  private static void substituteTextAlignAll(TextSubstitutionData substitutionData) {
    ComputedCSSStyleDeclaration parentStyles = substitutionData.getStyles().getParentComputedStyle();
    if (parentStyles != null) {

      CSSValueImpl parentValue = (CSSValueImpl) parentStyles.getPropertyCSSValueSimple(substitutionData.propertyName);
      if (parentValue != null) {

        // Substitute value
        substitutionData.flagSubsitutionFound();
        String text;
        
        // Resolve start/end against the parent's direction
        switch(parentValue.getNumericalStringValue()){
          case 378:
            switch(((CSSValueImpl) parentStyles.getPropertyCSSValueSimple("direction")).getNumericalStringValue()){
              case 226:
                text = "right";
                break;
              default:
                text = "left";
            }
            break;
          case 379:
            switch(((CSSValueImpl) parentStyles.getPropertyCSSValueSimple("direction")).getNumericalStringValue()){
              case 226:
                text = "left";
                break;
              default:
                text = "right";
            }
            break;
          default:
            // Any other parent keyword is copied as its CSS text.
            text = parentValue.getCssText();
        }
        
        substitutionData.append(text);

      }
    }
  }

  /**
   * State for one step of the text path. State moves from NONE to FOUND, and INVALID sticks
   * because flagSubsitutionFound does not override it. The buffer is shared with children unless
   * detached, and a null buffer means read-only detection. State and taint are copied from the
   * parent when created and never written back, so callers copy them up explicitly.
   */
  private static class TextSubstitutionData {

    private static enum State {

      NONE,
      FOUND,
      INVALID;
    }

    public final StyleDependencyManager styleDependencyManager;
    private final StyleStack<ComputedCSSStyleDeclaration> styleStack;
    public final CSSValueImpl value;
    public String cycleStartName = null;
    private StringBuilder buffer = null;
    private HashSet<String> cycleSet = null;
    private State state = State.NONE;
    public String propertyName = null;
    public Element element = null;
    private boolean tainted = false;

    public TextSubstitutionData(PropertyInterface propertyInterface, StyleStack<ComputedCSSStyleDeclaration> styleStack, StyleDependencyManager styleDependencyManager) {
      this.value = propertyInterface.getValue();
      this.propertyName = propertyInterface.getName();
      this.styleDependencyManager = styleDependencyManager;
      this.styleStack = styleStack;

      this.buffer = new StringBuilder();
    }

    /**
     * Always shares the parent's buffer and takes the given cycle set, used by substituteVar to
     * pass its own copy down.
     */
    public TextSubstitutionData(CSSValueImpl value, StyleStack<ComputedCSSStyleDeclaration> styleStack, TextSubstitutionData parentData, HashSet<String> cycleSet) {
      this.value = value;
      this.styleStack = styleStack;
      this.styleDependencyManager = parentData.styleDependencyManager;
      this.state = parentData.state;
      this.propertyName = parentData.propertyName;
      this.element = parentData.element;
      this.buffer = parentData.buffer;
      this.cycleSet = cycleSet;
      this.tainted = parentData.tainted;
    }

    /**
     * Detaching leaves buffer null, which makes the child read-only; the cycle set is shared with
     * the parent.
     */
    public TextSubstitutionData(CSSValueImpl value, StyleStack<ComputedCSSStyleDeclaration> styleStack, TextSubstitutionData parentData, boolean detachBuffer) {
      this.value = value;
      this.styleStack = styleStack;
      this.styleDependencyManager = parentData.styleDependencyManager;
      this.state = parentData.state;
      this.propertyName = parentData.propertyName;
      this.element = parentData.element;
      this.cycleSet = parentData.cycleSet;
      this.tainted = parentData.tainted;
      if (!detachBuffer) {
        this.buffer = parentData.buffer;
      }
    }

    public void taint() {
      this.tainted = true;
    }

    public boolean isTainted() {
      return this.tainted;
    }

    public ComputedCSSStyleDeclaration getStyles() {
      return this.styleStack.getStyles();
    }

    public ComputedCSSStyleDeclaration gotoParentStyles() {
      return this.styleStack.gotoParentStyles();
    }

    public ComputedCSSStyleDeclaration resetStyles() {
      return this.styleStack.resetStyles();
    }

    public StyleStack<ComputedCSSStyleDeclaration> getStyleStack() {
      return this.styleStack;
    }

    public HashSet<String> getCycleSet() {
      if (this.cycleSet == null) {
        this.cycleSet = new HashSet<>();
      }
      return this.cycleSet;
    }

    public void append(String string) {
      // Checked before writing and also in read-only mode, where only the incoming string counts.
      // Example: when tainted, a 1,048,570-character buffer plus 10 characters gives 1,048,580 and
      // throws.
      if (this.tainted && (((this.buffer != null) ? this.buffer.length() : 0) + ((string != null) ? string.length() : 0)) > CssValueSubstituter.MAX_LENGTH) {
        throw new ConstraintViolationException("Custom property \"" + this.propertyName + "\" resolved to 1,000,000+ characters.");
      }

      if (this.buffer != null) {

        // Append string
        this.buffer.append(string);
      }
    }

    public void insert(int position, String string) {
      if (this.tainted && (((this.buffer != null) ? this.buffer.length() : 0) + ((string != null) ? string.length() : 0)) > CssValueSubstituter.MAX_LENGTH) {
        throw new ConstraintViolationException("Custom property resolved to 1,000,000+ characters.");
      }

      if (this.buffer != null) {

        // Inserting at the end is done as an append.
        if (position == this.buffer.length()) {

          // Append string
          this.buffer.append(string);
        } else {

          // Insert string
          this.buffer.insert(position, string);
        }
      }
    }

    public void delete(int length) {
      if (this.buffer != null && length > 0) {
        // Removes the last length characters; zero, a negative length or a read-only buffer does
        // nothing.
        this.buffer.delete((this.buffer.length() - length), this.buffer.length());
      }
    }

    public int length() {
      return (this.buffer == null) ? 0 : this.buffer.length();
    }

    public boolean isReadOnly() {
      return this.buffer == null;
    }

    public String getSubstitutedString() {
      // An empty or missing buffer gives null; otherwise surrounding whitespace is trimmed.
      return CSSParserToolkit.isEmpty(this.buffer) ? null : this.buffer.toString().trim();
    }

    public void flagSubsitutionFound() {
      if (this.state != State.INVALID) {
        this.state = State.FOUND;
      }
    }

    public void flagVarInvalid() {
      this.state = State.INVALID;
    }

    public boolean hasSubsitution() {
      return this.state == State.FOUND;
    }

    public boolean isInvalidVar() {
      return this.state == State.INVALID;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("[");
      builder.append(getClass().getSimpleName());
      builder.append(" / Property: \"");
      builder.append(this.propertyName);
      builder.append("\" / Value: \"");
      builder.append(this.value.toString());
      if (cycleStartName != null) {
        builder.append("\" / Found cycle at: ");
        builder.append(this.cycleStartName);
      } else {
        builder.append("\" / Substitution state: ");
        builder.append(this.state);
      }
      builder.append(" / Current string: \"");
      builder.append(this.buffer);
      builder.append("\"]");
      return builder.toString();
    }

  }

  /**
   * The same cursor semantics as StyleStackImpl, over computed declarations, moving up through
   * getParentComputedStyle.
   */
  private static final class ComputedStyleStackImpl implements StyleStack<ComputedCSSStyleDeclaration> {

    private final ComputedCSSStyleDeclaration initialStyles;
    private ComputedCSSStyleDeclaration currentStyles;

    public ComputedStyleStackImpl(ComputedCSSStyleDeclaration styles) {
      this.initialStyles = styles;
      this.currentStyles = styles;
    }

    @Override
    public ComputedCSSStyleDeclaration getStyles() {
      return this.currentStyles;
    }

    @Override
    public ComputedCSSStyleDeclaration gotoParentStyles() {
      this.currentStyles = this.currentStyles.getParentComputedStyle();
      return this.currentStyles;
    }

    @Override
    public ComputedCSSStyleDeclaration resetStyles() {
      this.currentStyles = this.initialStyles;
      return this.currentStyles;
    }

    @Override
    public ComputedStyleStackImpl clone() {
      return new ComputedStyleStackImpl(this.currentStyles);
    }
  }

}
