package com.dallator.css.dom;

import com.dallator.css.data.CssData;
import com.dallator.css.dom.util.CSSParserToolkit;
import com.dallator.css.dom.util.RoAttrDateFunctionResolver;
import com.dallator.css.dom.util.RoAttrFunctionResolver;
import com.dallator.css.dom.util.StyleDependencyManager;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.ConstraintViolationException;

import java.util.HashSet;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Resolves var(), attr(), -ro-attr, -ro-attr-date, attr-value, attr-by-unit, currentColor and the
 * inherit/initial/unset keywords in a property value into plain CSS text. Output is only written
 * once a substitution is known to be needed, so values without any return null.
 */
public class CssValueSubstituter {

  /**
   * Cursor over a chain of computed styles. var() lookups move it to ancestors, and clone() starts
   * a new cursor at the current level so that nested lookups do not move the caller's position.
   */
  public interface StyleStack {

    ComputedCSSStyleDeclaration getStyles();

    ComputedCSSStyleDeclaration gotoParentStyles();

    ComputedCSSStyleDeclaration resetStyles();

    StyleStack clone();
  }

  /**
   * Limit of 1,048,576 characters for text that passed through a custom property. Beyond it a
   * ConstraintViolationException is thrown, which makes the public method return null.
   */
  private static final int MAX_LENGTH = 1 * 1024 * 1024;

  /**
   * Lower-cased once, because isFunction compares against these names in lower case.
   */
  private static final String attrValueFunctionName = "AttrValue".toLowerCase();
  private static final String attrByUnitFunctionName = "AttrByUnit".toLowerCase();

  public static String computeSubstitutedCssText(PropertyInterface propertyInterface, ComputedCSSStyleDeclaration styles, Node node, StyleDependencyManager styleDependencyManager) {
    return CssValueSubstituter.computeSubstitutedCssText(propertyInterface, new StyleStackImpl(styles), node, styleDependencyManager);
  }

  /**
   * Returns null when nothing needed substitution, when the result is empty, or when the length
   * limit is exceeded. A var() that cannot be resolved makes the whole property behave as "unset":
   * inherited properties take the parent value, others the initial value.
   */
  public static String computeSubstitutedCssText(PropertyInterface propertyInterface, StyleStack styles, Node node, StyleDependencyManager styleDependencyManager) {

    try {

      SubstitutionData substitutionData = new SubstitutionData(propertyInterface, styles, styleDependencyManager);
      if (node instanceof Element) {
        substitutionData.element = (Element) node;
      }
      substituteValue(substitutionData);

      if (substitutionData.isInvalidVar()) {
        // Invalid variable: substitute property using "unset" value instead
        NonOMProperty property = new NonOMProperty(propertyInterface.getName(), "unset");
        // A fresh SubstitutionData is needed because the first one is in the INVALID state and may
        // hold partial output.
        substitutionData = new SubstitutionData(property, styles, styleDependencyManager);
        CssValueSubstituter.substituteProperty(substitutionData);
      }

      return substitutionData.getSubstitutedString();

    } catch (ConstraintViolationException ex) {

      // Substitution length exeeded
      return null;
    }
  }

  /**
   * Walks the value tree. Until a substitution is found, only the state is tracked and nothing is
   * written. Once the state is FOUND, the remaining parts are copied as plain CSS text, so the
   * caller re-runs list items from the start.
   */
  private static void substituteValue(final SubstitutionData data) {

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

      // Parameters are first checked with a detached buffer (read-only). If nothing inside them
      // needs substitution, the whole function is returned unchanged, because the caller copies it
      // as text.
      CSSValueImpl paramaters = data.value.getFunctionParams();
      // Buffer position before the parameters are written, so the function name can be inserted in
      // front of them afterwards.
      int stringLength = data.length();

      // Substitute function parameters
      if (paramaters != null) {

        // Detaching the buffer (true) would hide any writes from the caller. Passing false shares
        // the buffer, so the substituted parameters land directly in the output.
        SubstitutionData paramsData = new SubstitutionData(paramaters, data.getStyleStack().clone(), data, false);
        CssValueSubstituter.substituteValue(paramsData);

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
          // A lone sub-expression holds no parentheses of its own. Parentheses are rewritten only
          // when the group has siblings, as in "a (b)", where leaving them out would change the
          // grouping.
          if (firstLexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_SUB_EXPRESSION && (firstLexicalUnit.getPreviousLexicalUnit() != null || firstLexicalUnit.getNextLexicalUnit() != null)) {
            functionName = "";
          }
        }

        if (functionName != null) {
          data.insert(stringLength, functionName + "(");
          data.append(")");
        }
      }

    } else if (data.value.isValueList()) {

      // Go through value list from start
      for (int index = 0; index < data.value.getLength(); index++) {

        // A list item is written through the shared buffer only when the list already has a
        // substitution. Before that, each item is checked read-only.
        CSSValueImpl current = (CSSValueImpl) data.value.item(index);

        // Re-entering at index 0 after a substitution was found: a leading delimiter stored at
        // index -1 must be written first.
        if (index == 0 && data.hasSubsitution()) {

          // Found delimiter
          CSSValueImpl.DelimiterType delimiter = data.value.getDelimiter(-1);
          if (delimiter != null) {
            data.append(delimiter.toString());
          }
        }

        // Substitute current parameter list value
        SubstitutionData currentSubstitutionData = new SubstitutionData(current, data.getStyleStack().clone(), data, !data.hasSubsitution());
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

        // The first substitution found anywhere in the list restarts the loop at 0, so that
        // earlier items, which were only checked read-only, are now written out with their
        // delimiters.
        if (currentSubstitutionData.hasSubsitution() && !data.hasSubsitution()) {

          // Found subsitution that wasn't known before => Reset index
          index = -1;
          data.flagSubsitutionFound();

          // Return, if just state is asked for and doesn't change no more after a substitution was found
          if (data.isReadOnly()) {
            return;
          }
        }
      }

    } else {

      if (data.hasSubsitution() && !data.isReadOnly()) {
        
        // No substituition needed: Write value
        data.append(data.value.getCssText());
        
      } else if ("text-align-all".equals(data.propertyName) && data.value.isNumericalStringValue((short) 375)) {
          substituteTextAlignAll(data);
      }

    }
  }

  private static void substituteProperty(final SubstitutionData data) {

    if (CssData.isInherited(data.propertyName)) {

      // Substitute value from parent
      CssValueSubstituter.substituteFromParent(data);

    } else {

      // Substitute initial property value
      CssValueSubstituter.substituteInitial(data);
    }
  }

  /**
   * A null argument means the function could not be resolved. The original text is kept only if
   * output is already being produced. Otherwise the value is left untouched, and its state stays
   * unchanged.
   */
  private static void substituteImpl(final CSSValueImpl substituted, final SubstitutionData data) {

    if (substituted == null) {

      // Substitution failed
      // => If a substitution was already found and the buffer is writable => Write value
      if (data.hasSubsitution() && !data.isReadOnly()) {
        data.append(data.value.getCssText());
      }

    } else {

      // Value could be resolved => Write result (and resolve substitutions it might contain)
      data.flagSubsitutionFound();
      // The resolved value may itself contain var() or attr(), so it is substituted recursively
      // into the same buffer.
      SubstitutionData substitutedData = new SubstitutionData(substituted, data.getStyleStack().clone(), data, false);
      CssValueSubstituter.substituteValue(substitutedData);

      // Mark data as tainted, if substituted value was tainted (e.g. comes from custom property)
      if (substitutedData.isTainted()) {
        data.taint();
      }
    }
  }

  private static void substituteFromParent(final SubstitutionData data) {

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

  private static void substituteInitial(final SubstitutionData data) {

    // Get initial value
    String initialValue = CssData.getInitialValue(data.propertyName);
    if (initialValue != null) {

      // Substitute value
      data.flagSubsitutionFound();
      data.append(initialValue);

    }
  }

  /**
   * currentColor takes the element's computed color. For the color property itself this would
   * refer to itself, so the parent's value is used instead.
   */
  private static void substituteColor(final SubstitutionData data) {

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
      color = CssData.getInitialValue("color");
    }

    if (color != null) {

      // Substitute value
      data.flagSubsitutionFound();
      data.append(color);
    }
  }

  /**
   * Resolves var(name, fallback). The cycle set holds the custom property names currently being
   * expanded, so a cycle such as --a: var(--b) together with --b: var(--a) is reported through
   * cycleStartName instead of recursing forever. Marking the data tainted turns on the MAX_LENGTH
   * check.
   */
  private static void substituteVar(final SubstitutionData data) {

    // Get variable name
    String propertyName = data.value.getParameterString(0);
    data.taint();

    // Resolve variable
    CSSValueImpl varValue = null;
    HashSet<String> cycleSet = null;

    // Get variable value
    ComputedCSSStyleDeclaration styles = data.getStyles();
    if (CssData.isCustomProperty(propertyName)) {

      // Walk up hierarchy untill variable is found as long as it's not already in transitive cycle set
      PropertyInterface properyInterface = styles.getPropertyDeclarationRaw(propertyName);
      // A copy is taken so that names added here do not leak into sibling branches that share the
      // parent's set.
      cycleSet = new HashSet<>(data.getCycleSet());
      if (cycleSet.contains(propertyName)) {

        // Found cycle
        data.cycleStartName = propertyName;
        return;
      }

      // When the name is not declared on this level, the walk goes to ancestors. The set is
      // cleared because a declaration inherited from an ancestor is a different property instance,
      // so earlier names cannot form a cycle with it.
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
        // The fallback is written in this value's own context, so no earlier names can create a
        // cycle through it.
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
    // -1 marks read-only mode. Otherwise this is the buffer length before the variable's text,
    // used to cut out partial output when a cycle is detected.
    int substitutedLength = data.isReadOnly() ? -1 : data.length();
    // This runs at most twice: once with the variable and once with the fallback after a cycle
    // back to this variable. Both continue statements end the loop, because substitutionFound is
    // false at that point.
    A : while (varValue != null && substitutionFound) {

      substitutionFound = false;
      data.flagSubsitutionFound();

      SubstitutionData varSubstitutionData = new SubstitutionData(varValue, data.getStyleStack().clone(), data, cycleSet);
      CssValueSubstituter.substituteValue(varSubstitutionData);

      if (varSubstitutionData.cycleStartName != null) {

        // Check if cycle is back in this variable
        if (varSubstitutionData.cycleStartName.equals(propertyName)) {

          // Correct substitution length, if not in read only mode
          if (substitutedLength >= 0) {
            // Removes what this variable wrote, e.g. a length of 40 before and 55 after gives
            // delete(15).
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
   * With a null functionName (plain attr()) the result is always a string value, even when empty.
   * attr-value and attr-by-unit parse the text as CSS and return null when it is empty or cannot
   * be parsed. The optional second parameter names an ancestor element whose attribute is read.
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

  public static final String computeAttrContent(Element element, String attributeName, String substituitionClassName) {
    return getAttributeValue(element, attributeName, substituitionClassName, null);
  }

  /**
   * Returns "" for a null element or attribute name. When no ancestor with the given local name is
   * found (compared ignoring case), the element itself is used. The dependency is recorded so that
   * changing the attribute causes the style to be recomputed.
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

  private static CSSValueImpl resolveRoAttrValue(CSSValueImpl value, Element element, StyleDependencyManager styleDependencyManager) {

    RoAttrFunctionResolver.Result result = RoAttrFunctionResolver.resolve(null, value, element, true);
    CSSValueImpl resolvedValue = result != null ? result.getValue() : null;

    if (resolvedValue != null && styleDependencyManager != null) {

      // -ro-attr was resolved => Set corresponding dependency
      styleDependencyManager.setAttr(element, result.getAttributeName(), element);
    }

    return resolvedValue;
  }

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
   * text-align-all inherits from the parent with start and end turned into left or right according
   * to the parent's direction.
   */
  private static void substituteTextAlignAll(SubstitutionData substitutionData) {
    ComputedCSSStyleDeclaration parentStyles = substitutionData.getStyles().getParentComputedStyle();
    if (parentStyles != null) {

      CSSValueImpl parentValue = (CSSValueImpl) parentStyles.getPropertyCSSValueSimple(substitutionData.propertyName);
      if (parentValue != null) {

        // Substitute value
        substitutionData.flagSubsitutionFound();
        String text;
        
        // Resolve start/end against the parent's direction
        switch(parentValue.getNumericalStringValue()){
          case 371:
            switch(((CSSValueImpl) parentStyles.getPropertyCSSValueSimple("direction")).getNumericalStringValue()){
              case 224:
                text = "right";
                break;
              default:
                text = "left";
            }
            break;
          case 372:
            switch(((CSSValueImpl) parentStyles.getPropertyCSSValueSimple("direction")).getNumericalStringValue()){
              case 224:
                text = "left";
                break;
              default:
                text = "right";
            }
            break;
          default:
            text = parentValue.getCssText();
        }
        
        substitutionData.append(text);

      }
    }
  }

  /**
   * State of one step of substitution. Child instances share the parent's buffer, or have none
   * (read-only checks), but keep their own state, which the caller copies up explicitly.
   */
  private static class SubstitutionData {

    private static enum State {

      NONE,
      FOUND,
      INVALID;
    }

    public final StyleDependencyManager styleDependencyManager;
    private final StyleStack styleStack;
    public final CSSValueImpl value;
    public String cycleStartName = null;
    private StringBuilder buffer = null;
    private HashSet<String> cycleSet = null;
    private State state = State.NONE;
    public String propertyName = null;
    public Element element = null;
    private boolean tainted = false;

    public SubstitutionData(PropertyInterface propertyInterface, StyleStack styleStack, StyleDependencyManager styleDependencyManager) {
      this.value = propertyInterface.getValue();
      this.propertyName = propertyInterface.getName();
      this.styleDependencyManager = styleDependencyManager;
      this.styleStack = styleStack;

      this.buffer = new StringBuilder();
    }

    public SubstitutionData(CSSValueImpl value, StyleStack styleStack, SubstitutionData parentData, HashSet<String> cycleSet) {
      this.value = value;
      this.styleStack = styleStack;
      this.styleDependencyManager = parentData.styleDependencyManager;
      // Child instances start from the parent's state, so once FOUND they write out plain parts
      // directly.
      this.state = parentData.state;
      this.propertyName = parentData.propertyName;
      this.element = parentData.element;
      this.buffer = parentData.buffer;
      this.cycleSet = cycleSet;
      this.tainted = parentData.tainted;
    }

    public SubstitutionData(CSSValueImpl value, StyleStack styleStack, SubstitutionData parentData, boolean detachBuffer) {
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

    public StyleStack getStyleStack() {
      return this.styleStack;
    }

    public HashSet<String> getCycleSet() {
      if (this.cycleSet == null) {
        this.cycleSet = new HashSet<>();
      }
      return this.cycleSet;
    }

    public void append(String string) {
      // The limit applies only to tainted data, meaning text that has passed through var(). attr()
      // and keyword results alone are never limited.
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
      return CSSParserToolkit.isEmpty(this.buffer) ? null : this.buffer.toString().trim();
    }

    /**
     * INVALID is final, so later substitutions cannot undo an unresolved variable.
     */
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
   * Cursor over the parent chain of computed styles. resetStyles returns to the styles the cursor
   * was created with, not to the styles of a clone's source.
   */
  private static final class StyleStackImpl implements StyleStack {

    private final ComputedCSSStyleDeclaration initialStyles;
    private ComputedCSSStyleDeclaration currentStyles;

    public StyleStackImpl(ComputedCSSStyleDeclaration styles) {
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
    public StyleStackImpl clone() {
      return new StyleStackImpl(this.currentStyles);
    }
  }

}
