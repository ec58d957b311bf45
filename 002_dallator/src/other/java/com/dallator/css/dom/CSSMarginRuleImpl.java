/*
 * Represents one margin box rule of a page rule, such as @top-left, holding its margin name, a
 * style declaration it creates and owns, and a link to the declaration that contains it.
 * CSSMarginOrDeclarationImpl sets and clears that link as it adds and removes the rule, and the
 * sibling navigation here walks that declaration's property map. Static helpers convert between
 * short margin type codes and margin names, with a name lookup that dispatches on string length
 * before comparing. setCssText reparses the text and copies the result into the existing objects,
 * so references already held to this rule and its style stay valid.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;

/**
 * Default implementation of {@link CSSMarginRule}.
 */
public class CSSMarginRuleImpl extends AbstractCSSRule implements CSSPropertyConstants, Serializable, CSSMarginRule {

  private static final long SERIAL_VERSION = 899273311811390881L;

  /**
   * Created with this rule as its owner; getStyle casts it to CSSStyleDeclarationImpl, so any
   * replacement must also extend that class.
   */
  protected CSSMarginStyle marginStyle = new CSSMarginStyleImpl(this);
  protected String margin = null;
  /**
   * Stays null while the rule belongs to no declaration, and then getParent and both sibling
   * lookups return null.
   */
  private CSSMarginOrDeclarationImpl parentDeclaration = null;

  /**
   * Creates a new CSSMarginRuleImpl object.
   * 
   * @param parentStyleSheet The parent style sheet of this rule.
   * @param parentRule The parent rule that owns this rule
   * @param margin The margin.
   */
  public CSSMarginRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String margin) {
    super(parentStyleSheet, parentRule);
    this.margin = margin;
  }

  /**
   * Maps a margin type code back to its name, returning "unknown" for any code without a case,
   * such as 0.
   */
  public static String getMarginTypeString(short type) {
    switch (type) {
    case 452:
      return "bubble-area";
    case 383:
      return "top";
    case 384:
      return "top-left-corner";
    case 385:
      return "top-left";
    case 386:
      return "top-center";
    case 387:
      return "top-right";
    case 388:
      return "top-right-corner";
    case 389:
      return "left-top";
    case 390:
      return "left-middle";
    case 391:
      return "left-bottom";
    case 392:
      return "right-top";
    case 393:
      return "right-middle";
    case 394:
      return "right-bottom";
    case 395:
      return "bottom";
    case 396:
      return "bottom-left-corner";
    case 397:
      return "bottom-left";
    case 398:
      return "bottom-center";
    case 399:
      return "bottom-right";
    case 400:
      return "bottom-right-corner";
    default:
      return "unknown";
    }
  }

  public static final short getMarginType(String marginName) {
    short result = parseMarginType(marginName);
    // Checked only when assertions are enabled, this confirms that the two tables agree: "top"
    // gives 383, 383 gives "top", which parses back to 383; an unrecognized name gives 0, which
    // maps to "unknown" and back to 0.
    assert result == parseMarginType(getMarginTypeString(result));
    return result;
  }

  private static final short parseMarginType(String marginName) {
    // Switching on the length first limits each lookup to at most three equals calls;
    // "left-middle" has 11 characters and is compared only with the three 11-character names.
    // Matching is case-sensitive, and a null name throws a NullPointerException here.
    switch (marginName.length()) {
    case 3: {
      assert marginName.length() == "top".length();
      if (marginName.equals("top")) {
        return 383;
      }
      break;
    }
    case 6: {
      assert marginName.length() == "bottom".length();
      if (marginName.equals("bottom")) {
        return 395;
      }
      break;
    }
    case 8: {
      assert marginName.length() == "top-left".length();
      if (marginName.equals("top-left")) {
        return 385;
      }
      assert marginName.length() == "left-top".length();
      if (marginName.equals("left-top")) {
        return 389;
      }
      break;
    }
    case 9: {
      assert marginName.length() == "top-right".length();
      if (marginName.equals("top-right")) {
        return 387;
      }
      assert marginName.length() == "right-top".length();
      if (marginName.equals("right-top")) {
        return 392;
      }
      break;
    }
    case 10: {
      assert marginName.length() == "top-center".length();
      if (marginName.equals("top-center")) {
        return 386;
      }
      break;
    }
    case 11: {
      assert marginName.length() == "bottom-left".length();
      if (marginName.equals("bottom-left")) {
        return 397;
      }
      assert marginName.length() == "left-middle".length();
      if (marginName.equals("left-middle")) {
        return 390;
      }
      assert marginName.length() == "left-bottom".length();
      if (marginName.equals("left-bottom")) {
        return 391;
      }
      break;
    }
    case 12: {
      assert marginName.length() == "bottom-right".length();
      if (marginName.equals("bottom-right")) {
        return 399;
      }
      assert marginName.length() == "right-middle".length();
      if (marginName.equals("right-middle")) {
        return 393;
      }
      assert marginName.length() == "right-bottom".length();
      if (marginName.equals("right-bottom")) {
        return 394;
      }
      break;
    }
    case 13: {
      assert marginName.length() == "bottom-center".length();
      if (marginName.equals("bottom-center")) {
        return 398;
      }
      break;
    }
    case 15: {
      assert marginName.length() == "top-left-corner".length();
      if (marginName.equals("top-left-corner")) {
        return 384;
      }
      break;
    }
    case 16: {
      assert marginName.length() == "top-right-corner".length();
      if (marginName.equals("top-right-corner")) {
        return 388;
      }
      break;
    }
    case 18: {
      assert marginName.length() == "bottom-left-corner".length();
      if (marginName.equals("bottom-left-corner")) {
        return 396;
      }
      break;
    }
    case 19: {
      assert marginName.length() == "bottom-right-corner".length();
      if (marginName.equals("bottom-right-corner")) {
        return 400;
      }
      break;
    }
    }
    // Reached for any name whose length or text matches no case, for example "TOP" or
    // "top-middle".
    return 0;
  }

  /**
   * Returns the rule's type.
   *
   * @return the rule's type.
   * @see CSSMarginRule#MARGIN_RULE
   */
  public short getType() {
    return MARGIN_RULE;
  }

  /**
   * Returns a CSS text serialization of this object.
   *
   * @param buffer This buffer the CSS text is output to.
   */
  void appendCssText(StringBuffer buffer) {
    // Produces text such as "@top-left { " followed by the style's own declarations and " }".
    buffer.append('@').append(margin).append(" { "); //$NON-NLS-1$
    getStyle().appendCssText(buffer);
    buffer.append(" }"); //$NON-NLS-1$
  }

  //-------------------------------------------------------------------------------------------------
  // Implementation of CSSRule interface
  //-------------------------------------------------------------------------------------------------

  /**
   * This sets the CSS text for the rule.
   * 
   * @param cssText The CSS text for the rule.
   * @throws DOMException when the the CSS text is invalid.
   */
  public void setCssText(String cssText) throws DOMException {
    // The parsed rule serves only as a source; its values are copied into this object rather than
    // replacing it.
    CSSMarginRuleImpl tmp = (CSSMarginRuleImpl) parseRule(cssText, 10);
    margin = tmp.margin;
    // Copying through CSS text keeps the same style object, so callers holding the result of
    // getStyle see the new declarations.
    getStyle().setCssText(tmp.getStyle().getCssText());
    // Fired only after both the margin name and the style have been updated.
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  //-------------------------------------------------------------------------------------------------
  // Implementation of CSSMarginRule interface
  //-------------------------------------------------------------------------------------------------

  /**
   * Retrieve the style of this rule.
   * 
   * @return the style of this rule.
   */
  public CSSStyleDeclarationImpl getStyle() {
    return (CSSStyleDeclarationImpl) marginStyle;
  }

  public String getMargin() {
    return margin;
  }

  void setParentDeclaration(CSSMarginOrDeclarationImpl parentDeclaration) {
    this.parentDeclaration = parentDeclaration;
  }

  //-------------------------------------------------------------------------------------------------
  // Extensions to DOM spec
  //-------------------------------------------------------------------------------------------------

  public AbstractCSSNode getParent() {
    return parentDeclaration;
  }

  // These methods allow for a slightly more efficient traversal since we do not need the NodeList objects
  public AbstractCSSNode getFirstChild() {
    // The owned style is this rule's only child, which is why getLastChild returns the same node.
    return getStyle();
  }

  public AbstractCSSNode getLastChild() {
    return getFirstChild();
  }

  public AbstractCSSNode getNextSibling() {
    return getAdjacentSibling(true);
  }

  public AbstractCSSNode getPreviousSibling() {
    return getAdjacentSibling(false);
  }

  private AbstractCSSNode getAdjacentSibling(boolean forward) {
    if (parentDeclaration != null) {
      CSSMarginOrDeclarationImpl decl = parentDeclaration;
      // Siblings are the entries of the parent's property map in iteration order, covering
      // ordinary properties as well as other margin rules.
      int index = decl.indexOf(this);
      if (forward) {
        index++;
      } else {
        index--;
      }
      // The upper bound admits the size itself, but getChild returns null there: with three
      // entries and this rule at index 2, moving forward gives 3 and getChild(3) yields null.
      // Moving back from index 0 gives -1 and falls through to null.
      if ((index >= 0) && (index <= decl.properties.size())) {
        return decl.getChild(index);
      }
    }
    return null;
  }
}
