package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.support.AttributeValueFormatter;
import com.dallator.css.dom.support.AttributeValueParser;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.ProcessingException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves substitution-type values (var(), the attribute functions, initial/inherit/unset,
 * match-parent, calc) against a stack of cascaded styles that can be walked up to ancestors and
 * reset.
 */
public class CssValueSubstituter {

  public static final CssValueSubstituter GLOBAL_INSTANCE = new CssValueSubstituter(ValueFactoryImpl.plainFactory);

  /**
   * Sentinel returned when substitution was required but produced no value, so callers can tell it
   * apart from null, which means nothing needed substituting.
   */
  public static final ComputedValue NO_RESULT_SUBSTITUTION = ValueFactoryImpl.plainFactory.newComputedValue();
  public static final ComputedValue SUBSTITUTABLE_CONSTRAINT_EXCEEDED = ValueFactoryImpl.plainFactory.newComputedValue();

  private final AttributeValueParser valueResolver;
  private final ValueFactoryImpl valueFactory;
  private final AttributeValueFormatter attrResolver;
  /**
   * Upper bound on the item count of a list after substitution; exceeding it throws a
   * ProcessingException, which substituteValue turns into null.
   */
  private static final int MAX_VALUE_LENGTH = 1024;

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
    /**
     * Container types are not substitutable themselves; they get flagged only when a nested part
     * requires substitution.
     */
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

  public ComputedValue substituteValue(CssProperty property, String customProperty, ComputedValue value, CascadedStyle styles, Node node, NodeDependencyCache styleDependencyManager) {
    return substituteValue(property, customProperty, value, new StyleStackImpl(styles), node, styleDependencyManager);
  }

  /**
   * Returns null when nothing needs substituting or a ProcessingException occurs, otherwise the
   * substituted value or NO_RESULT_SUBSTITUTION.
   */
  public ComputedValue substituteValue(CssProperty property, String customProperty, ComputedValue value, StyleStack stack, Node node, NodeDependencyCache styleDependencyManager) {

    if(isTrivialValue(property, value)) {
      return null; // no substitution required
    }
    try {
      SubstitutionData data = new SubstitutionData(property, customProperty, value, stack, styleDependencyManager, node instanceof Element ? (Element) node : null, valueFactory);

      try {
        resolveValue(data);
      }
      catch(DOMExceptionImpl e) {
        // A DOMExceptionImpl raised anywhere during resolution is handled like an invalid var().
        data.flagVarInvalid();
      }
      // An invalid var() makes the declaration behave as 'unset'. The stack is reset first because
      // the var() lookup may have moved it to an ancestor.
      if(data.isInvalidVar()) {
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
   * True when the value contains nothing that resolveValue would replace; null and plain values
   * count as trivial.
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
      // Section descriptions are left as they are, so they never trigger substitution here.
      case RO_SECTION_DESCRIPTION_FUNCTION:
        return true;
      case FUNCTION_LIKE:
        // A function without parameters is trivial, because isTrivialValue(null) returns true.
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
    // Reached only if a SubstitutionType constant has no case above.
    throw new IllegalArgumentException("Unknown Subsitution type '" + substitutionType + "'");
  }

  /**
   * Keywords are checked before lists, and lists before functions. Returns null for a value that
   * can never need substitution.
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
      // Functions of any other known type are scanned through their parameters.
      return SubstitutionType.FUNCTION_LIKE;
    }
    if(value.isFunction()) {
      return SubstitutionType.FUNCTION_LIKE;
    }
    return null;
  }

  /**
   * Keywords and match-parent can be resolved at once; every other function type (attr, var,
   * application values and section descriptions) must wait.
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

  void resolveValue(SubstitutionData data) {

    final SubstitutionType substitutionType = getSubstitutionType(data.property, data.value);
    if(substitutionType == null) {
      return;
    }
    if(substitutionType.isSubstitutable()) {
      data.flagSubstitutable();
    }

    // The attribute-based results are resolved again through resolveSubValue, so a var() or
    // keyword returned by them is substituted too.
    switch(substitutionType) {
      case RO_ATTR_ANCESTOR:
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
   * Replaces each item that produced a substitution and leaves the other items as they are. Items
   * carrying an operator, such as comma separators, are never resolved.
   */
  private void resolveList(SubstitutionData data) {
    List<ComputedValue> valuesToBeSubsituted = null;
    List<ComputedValue> substitutions = null;
    final ComputedValue value = data.value;
    final int itemCount = value.getItemCount();
    for(int i = 0; i < itemCount; i++) {
      final ComputedValue item = value.getItemAt(i);
      if(item.getOperator() == null) {
        final SubstitutionData itemData = new SubstitutionData(item, data);
        resolveValue(itemData);
        if(itemData.isInvalidVar()) {
          data.flagVarInvalid();
          // One invalid var() invalidates the whole list.
          return;
        }
        if(itemData.isSubstitionRequired()) {
          data.flagSubstitutable();
        }
        if(itemData.cycleStartName != null) {
          data.cycleStartName = itemData.cycleStartName;
          // A cycle aborts the list and is passed up to the enclosing var().
          return;
        }
        final ComputedValue subsitutionValue = itemData.getSubsitutionSourceValue();

        if(subsitutionValue != null) {
          // Both lists grow together, so index i of substitutions replaces index i of
          // valuesToBeSubsituted.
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
      if(replaced.getItemCount() > MAX_VALUE_LENGTH) {
        throw new ProcessingException("The resolution of \"" + data.property + ": " + data.getOriginalValue() + "\" resulted in a value that was too long.");
      }
      data.setSubstitutionSource(replaced);
    }

  }

  /**
   * The function is rebuilt with the same type, or the same name when it has no known type, only
   * when its parameters changed.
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
    calcTree = calcTree.substituteValues(this, data);
    // A tree that is invalid after substitution yields no substitution source, so the value stays
    // unsubstituted.
    if(calcTree == null || calcTree.isInvalid()) {
      return;
    }
    data.setSubstitutionSource(data.factory.createCalc(calcTree));
  }

  /**
   * Returns null when the parameters are unchanged or a cycle was hit; the cycle name, possibly
   * null, is copied to data either way.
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
   * 'unset' behaves as inherit for inherited properties and as initial otherwise. For custom
   * properties (property is null) resolveFromDefaults gives no value.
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
   * Returns the substituted value, the input itself when nothing was replaced, or null after
   * flagging data when a var() inside is invalid.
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
   * Reads the value from the parent of the current styles; at the root there is no parent and no
   * source is set.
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
    // Shorthands and custom properties have no single initial value here.
    if(data.property == null || CssPropertyValidator.isShorthand(data.property)) {
      return;
    }
    final ComputedValue initialValue = InitialValues2.getInitialValue(data.property);
    if(initialValue != null) {
      data.setSubstitutionSource(initialValue);
    }
  }

  /**
   * trial counts the stages: 0 is the custom property's own value, 2 is the fallback after var()'s
   * comma, and 3 or more means invalid.
   */
  private void resolveVarFunction(SubstitutionData data) {
    ComputedValue params = data.value.getFunctionParams();
    final ComputedValue firstParamValue = params != null ? params.getItemAt(0) : null;
    final String customName = firstParamValue != null && firstParamValue.isIdent() ? firstParamValue.getStringValue() : null;
    ComputedValue substitution = null;
    int trial = 0;
    HashSet<String> cycleSet = null;
    if(CssPropertyValidator.isCustomProperty(customName)) {
      // A copy keeps names seen inside this var() from leaking into sibling values.
      cycleSet = new HashSet<String>(data.getCycleSet());
      substitution = lookupCycleAware(customName, cycleSet, data);
    }
    if(substitution == null) {
      trial = 1;
    }
    for(; trial < 3; trial++) {
      // Entering the fallback stage sets trial to 2, so a fallback that fails is moved to 3 by the
      // loop increment.
      if(trial == 1) {
        trial = 2;
        substitution = getFallbackValue(data);
        if(substitution == null) {
          trial = 3;
          break;
        }
        cycleSet.clear();
        data.resetStyles();
        // A fallback of 'initial' makes the var() invalid.
        if(substitution.isIdentValue(CssKeyword.INITIAL)) {
          trial = 3;
          break;
        }
      }
      final SubstitutionData subData = new SubstitutionData(substitution, data, cycleSet);
      resolveValue(subData);
      if(subData.cycleStartName != null) {
        // A cycle that started at this var()'s own name is settled here by the fallback; a cycle
        // that started elsewhere is passed outward.
        if(!subData.cycleStartName.equals(customName)) {
          data.cycleStartName = subData.cycleStartName;
        }
      }
      else if(!subData.isInvalidVar()) {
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
    data.resetStyles();
  }

  /**
   * Looks up the name on the current styles, then on ancestors. The stack stays on the level where
   * the name was found, so nested var() references resolve there.
   */
  private ComputedValue lookupCycleAware(String customPropertyName, HashSet<String> cycleSet, SubstitutionData data) {
    ComputedValue computedDeclaration = data.getStyles().getLocalCustomValue(customPropertyName);
    // A name already on the cycle set means this var() is part of a reference cycle.
    if(cycleSet.contains(customPropertyName)) {
      data.cycleStartName = customPropertyName;
      return null;
    }
    while(computedDeclaration == null) {
      // A value found on an ancestor is resolved in that ancestor's context, so names collected
      // below it are dropped.
      cycleSet.clear();
      final CascadedStyle styles = data.gotoParentStyles();
      if(styles == null) {
        data.resetStyles();
        break;
      }

      computedDeclaration = styles.getLocalCustomValue(customPropertyName);
    }
    cycleSet.add(customPropertyName);
    // A declared value of 'initial' counts as undefined.
    return computedDeclaration != null && !computedDeclaration.isIdentValue(CssKeyword.INITIAL) ? data.factory.ensureValue(computedDeclaration) : null;
  }

  /**
   * The parameters are laid out as name, comma, fallback items. var(--a) has 1 item and gives
   * null; var(--a,) has 2 and gives an empty value; var(--a, 1px) gives 1px; var(--a, 1px 2px) has
   * 4 items and gives a list of the last two.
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

  /**
   * Parameters are resolved first, so they may contain var() or other substitutions. The attribute
   * named in the result is registered as a dependency of the element.
   */
  private ComputedValue resolveComputed(SubstitutionData data) {
    final ComputedValue params = resolveSubValue(data.value.getFunctionParams(), data);
    if(params == null) {
      return null;
    }
    final AttributeValueParser.NamedValue namedValue = valueResolver.parseDeclaration(params, data.element);
    final ComputedValue computedValue = namedValue != null ? namedValue.getValue() : null;
    if(computedValue != null && data.styleDependencyManager != null) {
      data.styleDependencyManager.registerElement(data.element, namedValue.getName(), data.element);
    }
    return computedValue;

  }

  /**
   * With attrFn null the attribute text is returned as a string. Otherwise it is parsed as a
   * number, and an empty or unparsable attribute gives null.
   */
  private ComputedValue resolveAttrFunction(SubstitutionData data, CssFunction attrFn) {
    final ComputedValue params = resolveSubValue(data.value.getFunctionParams(), data);
    if(params == null) {
      return null;
    }
    final ComputedValue first = params.getItemAt(0);

    final String attrName = first != null && first.isStringOrIdent() ? first.getStringValue() : null;
    if(attrName != null) {
      // The optional second argument, after an optional comma, names an ancestor element to read
      // the attribute from.
      ComputedValue second = params.getItemCount() > 1 ? params.getItemAt(1) : null;
      if(second != null && second.getOperator() == CssValueExt.OperatorType.COMMA && params.getItemCount() > 2) {
        second = params.getItemAt(2);
      }
      final String nodeName = second != null && second.isStringOrIdent() ? second.getStringValue() : null;
      // Each backslash is doubled, for example a\b becomes a\\b, so that later CSS parsing keeps a
      // literal backslash.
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
          // ATTRBYUNIT turns a unitless number into pixels; for example "12" becomes 12px.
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
   * Returns "" without an attribute name or an element. The search starts at node itself and
   * compares local names ignoring case; when no element matches, the attribute is read from node.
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
      // The dependency is recorded on the styled node and on the element actually read.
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
   * Resolves match-parent from the parent's value: start and end are mapped to a physical side by
   * the parent's direction (rtl start becomes right, ltr start becomes left), and other keywords
   * are kept.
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

  private void resolveStyleDependency(SubstitutionData data) {
    if(data.styleDependencyManager == null)
      return;

    // instrument element to dependency pool...
    final ComputedValue params = data.value.getFunctionParams();
    if(params == null || !params.isString())
      return;

    final String styleName = params.getStringValue();
    // The element joins the named set even when no value is stored yet, so it can be tracked when
    // the value is set later.
    data.styleDependencyManager.addToNamedSet(styleName, data.element);
    Object style = data.styleDependencyManager.getProperty(styleName);
    if(style != null) {
      data.setSubstitutionSource(data.factory.parseValue(style.toString(), data.property));
    }

  }

  /**
   * clone() makes the current level the new reset point, so a nested reset returns to where the
   * clone was taken, not to the element's own styles.
   */
  private final static class StyleStackImpl implements StyleStack {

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

  public static interface StyleStack {
    CascadedStyle getStyles();

    CascadedStyle gotoParentStyles();

    CascadedStyle resetStyles();

    StyleStack clone();
  }

  /**
   * Carries the state of one resolution step. A child copies its parent's flags when it is
   * created, but results are passed back to the parent only by the callers.
   */
  static class SubstitutionData {
    private final StyleStack styleStack;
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
    public String cycleStartName = null;
    private ComputedValue substitutionSource = null;

    public SubstitutionData(CssProperty property, String customProperty, ComputedValue value, StyleStack styleStack, NodeDependencyCache styleDependencyManager, Element element, ValueFactoryImpl factory) {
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
      // Shares the parent's cycle set by reference.
      this(value, original, original.cycleSet);
    }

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

    public StyleStack getStyleStack() {
      return styleStack;
    }

    public HashSet<String> getCycleSet() {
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
      // Once the var() is invalid, any source set earlier is hidden.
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
}
