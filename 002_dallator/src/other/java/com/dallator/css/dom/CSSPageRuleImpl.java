/*
 * Models a CSS @page rule: an optional page name, an optional pseudo page and one owned
 * declaration that holds both properties and margin rules. Text flows out through writeRuleBlock,
 * which builds "@page", the selector and the declaration block. Text flows in through parseRule,
 * which parses a whole rule and copies its name and pseudo page into this one. Changes to the
 * name, pseudo page, text or margin rules fire StyleChangeEvents. When page styles are collected,
 * getPageStyles merges the declaration into a map keyed by page name and pseudo page, weighted by
 * computeSpecificity. The static page size values are shared length instances, and each alias
 * field points at one of them.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Implementation of the {@link org.w3c.dom.css.CSSPageRule} interface.
 */
public class CSSPageRuleImpl extends AbstractCSSRule implements CSSObject, CSSPageRule, Serializable {

  /**
   * The first page class
   */
  public static final String FIRST_PAGE_CLASS = "first";

  /**
   * The left page class
   */
  public static final String LEFT_PAGE_CLASS  = "left";

  /**
   * The right page class
   */
  public static final String RIGHT_PAGE_CLASS = "right";

  /**
   * Fixed serialization version; changing it makes previously serialized instances of this class
   * fail to deserialize.
   */
  private static final long serialVersionUID = -3069297578928630875L;

  /**
   * The default page identifier
   */
  public static final String DEFAULT_PAGE_NAME    = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyValueSimple("page");

  /**
   * Each size constant is one millimeter length unit, created once when the class loads and then
   * shared by reference through the alias fields below.
   */
  private static final CSSValueImpl PAGE_SIZE_26MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 26));
  private static final CSSValueImpl PAGE_SIZE_28MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 28));
  private static final CSSValueImpl PAGE_SIZE_31MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 31));
  private static final CSSValueImpl PAGE_SIZE_37MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 37));
  private static final CSSValueImpl PAGE_SIZE_40MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 40));
  private static final CSSValueImpl PAGE_SIZE_44MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 44));
  private static final CSSValueImpl PAGE_SIZE_52MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 52));
  private static final CSSValueImpl PAGE_SIZE_53MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 53));
  private static final CSSValueImpl PAGE_SIZE_56MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 56));
  private static final CSSValueImpl PAGE_SIZE_57MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 57));
  private static final CSSValueImpl PAGE_SIZE_62MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 62));
  private static final CSSValueImpl PAGE_SIZE_74MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 74));
  private static final CSSValueImpl PAGE_SIZE_76MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 76));
  private static final CSSValueImpl PAGE_SIZE_80MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 80));
  private static final CSSValueImpl PAGE_SIZE_81MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 81));
  private static final CSSValueImpl PAGE_SIZE_88MM    = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 88));
  private static final CSSValueImpl PAGE_SIZE_105MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 105));
  private static final CSSValueImpl PAGE_SIZE_107MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 107));
  private static final CSSValueImpl PAGE_SIZE_112MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 112));
  private static final CSSValueImpl PAGE_SIZE_114MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 114));
  private static final CSSValueImpl PAGE_SIZE_125MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 125));
  private static final CSSValueImpl PAGE_SIZE_148MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 148));
  private static final CSSValueImpl PAGE_SIZE_152MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 152));
  private static final CSSValueImpl PAGE_SIZE_160MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 160));
  private static final CSSValueImpl PAGE_SIZE_162MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 162));
  private static final CSSValueImpl PAGE_SIZE_176MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 176));
  private static final CSSValueImpl PAGE_SIZE_210MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 210));
  private static final CSSValueImpl PAGE_SIZE_215MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 215));
  private static final CSSValueImpl PAGE_SIZE_225MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 225));
  private static final CSSValueImpl PAGE_SIZE_229MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 229));
  private static final CSSValueImpl PAGE_SIZE_250MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 250));
  private static final CSSValueImpl PAGE_SIZE_297MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 297));
  private static final CSSValueImpl PAGE_SIZE_305MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 305));
  private static final CSSValueImpl PAGE_SIZE_320MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 320));
  private static final CSSValueImpl PAGE_SIZE_324MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 324));
  private static final CSSValueImpl PAGE_SIZE_353MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 353));
  private static final CSSValueImpl PAGE_SIZE_420MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 420));
  private static final CSSValueImpl PAGE_SIZE_430MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 430));
  private static final CSSValueImpl PAGE_SIZE_450MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 450));
  private static final CSSValueImpl PAGE_SIZE_458MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 458));
  private static final CSSValueImpl PAGE_SIZE_500MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 500));
  private static final CSSValueImpl PAGE_SIZE_594MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 594));
  private static final CSSValueImpl PAGE_SIZE_610MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 610));
  private static final CSSValueImpl PAGE_SIZE_640MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 640));
  private static final CSSValueImpl PAGE_SIZE_648MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 648));
  private static final CSSValueImpl PAGE_SIZE_707MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 707));
  private static final CSSValueImpl PAGE_SIZE_841MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 841));
  private static final CSSValueImpl PAGE_SIZE_860MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 860));
  private static final CSSValueImpl PAGE_SIZE_900MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 900));
  private static final CSSValueImpl PAGE_SIZE_917MM   = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 917));
  private static final CSSValueImpl PAGE_SIZE_1000MM  = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1000));
  private static final CSSValueImpl PAGE_SIZE_1189MM  = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1189));
  private static final CSSValueImpl PAGE_SIZE_1220MM  = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1220));
  private static final CSSValueImpl PAGE_SIZE_1280MM  = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1280));
  /**
   * Inch lengths use the same pattern; fractional sizes such as 5.5 are passed as float literals.
   */
  private static final CSSValueImpl PAGE_SIZE_5_5IN   = new CSSValueImpl(LexicalUnitImpl.createInch(null, 5.5f));
  private static final CSSValueImpl PAGE_SIZE_7_25IN  = new CSSValueImpl(LexicalUnitImpl.createInch(null, 7.25f));
  private static final CSSValueImpl PAGE_SIZE_8_5IN   = new CSSValueImpl(LexicalUnitImpl.createInch(null, 8.5f));
  private static final CSSValueImpl PAGE_SIZE_10_5IN  = new CSSValueImpl(LexicalUnitImpl.createInch(null, 10.5f));
  private static final CSSValueImpl PAGE_SIZE_11IN    = new CSSValueImpl(LexicalUnitImpl.createInch(null, 11));
  private static final CSSValueImpl PAGE_SIZE_14IN    = new CSSValueImpl(LexicalUnitImpl.createInch(null, 14));
  private static final CSSValueImpl PAGE_SIZE_17IN    = new CSSValueImpl(LexicalUnitImpl.createInch(null, 17));
  private static final CSSValueImpl PAGE_SIZE_22IN    = new CSSValueImpl(LexicalUnitImpl.createInch(null, 22));

  /**
   * Every alias is assigned the same object as its base constant, not a copy, so an alias and its
   * base are identical references and any change made through one is seen through all of them.
   */
  static final CSSValueImpl PAGE_SIZE_26MM_ALIAS_1  = PAGE_SIZE_26MM;

  static final CSSValueImpl PAGE_SIZE_37MM_ALIAS_1  = PAGE_SIZE_37MM;
  static final CSSValueImpl PAGE_SIZE_37MM_ALIAS_2  = PAGE_SIZE_37MM;

  static final CSSValueImpl PAGE_SIZE_52MM_ALIAS_1  = PAGE_SIZE_52MM;
  static final CSSValueImpl PAGE_SIZE_52MM_ALIAS_2  = PAGE_SIZE_52MM;

  static final CSSValueImpl PAGE_SIZE_74MM_ALIAS_1  = PAGE_SIZE_74MM;
  static final CSSValueImpl PAGE_SIZE_74MM_ALIAS_2  = PAGE_SIZE_74MM;

  static final CSSValueImpl PAGE_SIZE_105MM_ALIAS_1 = PAGE_SIZE_105MM;
  static final CSSValueImpl PAGE_SIZE_105MM_ALIAS_2 = PAGE_SIZE_105MM;

  static final CSSValueImpl PAGE_SIZE_148MM_ALIAS_1 = PAGE_SIZE_148MM;
  static final CSSValueImpl PAGE_SIZE_148MM_ALIAS_2 = PAGE_SIZE_148MM;

  static final CSSValueImpl PAGE_SIZE_210MM_ALIAS_1 = PAGE_SIZE_210MM;
  static final CSSValueImpl PAGE_SIZE_210MM_ALIAS_2 = PAGE_SIZE_210MM;

  static final CSSValueImpl PAGE_SIZE_297MM_ALIAS_1 = PAGE_SIZE_297MM;
  static final CSSValueImpl PAGE_SIZE_297MM_ALIAS_2 = PAGE_SIZE_297MM;

  static final CSSValueImpl PAGE_SIZE_420MM_ALIAS_1 = PAGE_SIZE_420MM;
  static final CSSValueImpl PAGE_SIZE_420MM_ALIAS_2 = PAGE_SIZE_420MM;

  static final CSSValueImpl PAGE_SIZE_594MM_ALIAS_1 = PAGE_SIZE_594MM;
  static final CSSValueImpl PAGE_SIZE_594MM_ALIAS_2 = PAGE_SIZE_594MM;

  static final CSSValueImpl PAGE_SIZE_841MM_ALIAS_1 = PAGE_SIZE_841MM;
  static final CSSValueImpl PAGE_SIZE_841MM_ALIAS_2 = PAGE_SIZE_841MM;

  static final CSSValueImpl PAGE_SIZE_1189MM_ALIAS_1  = PAGE_SIZE_1189MM;

  static final CSSValueImpl PAGE_SIZE_31MM_ALIAS_1 = PAGE_SIZE_31MM;

  static final CSSValueImpl PAGE_SIZE_44MM_ALIAS_1 = PAGE_SIZE_44MM;
  static final CSSValueImpl PAGE_SIZE_44MM_ALIAS_2 = PAGE_SIZE_44MM;

  static final CSSValueImpl PAGE_SIZE_62MM_ALIAS_1 = PAGE_SIZE_62MM;
  static final CSSValueImpl PAGE_SIZE_62MM_ALIAS_2 = PAGE_SIZE_62MM;

  static final CSSValueImpl PAGE_SIZE_88MM_ALIAS_1 = PAGE_SIZE_88MM;
  static final CSSValueImpl PAGE_SIZE_88MM_ALIAS_2 = PAGE_SIZE_88MM;

  static final CSSValueImpl PAGE_SIZE_125MM_ALIAS_1 = PAGE_SIZE_125MM;
  static final CSSValueImpl PAGE_SIZE_125MM_ALIAS_2 = PAGE_SIZE_125MM;

  static final CSSValueImpl PAGE_SIZE_176MM_ALIAS_1 = PAGE_SIZE_176MM;
  static final CSSValueImpl PAGE_SIZE_176MM_ALIAS_2 = PAGE_SIZE_176MM;

  static final CSSValueImpl PAGE_SIZE_250MM_ALIAS_1 = PAGE_SIZE_250MM;
  static final CSSValueImpl PAGE_SIZE_250MM_ALIAS_2 = PAGE_SIZE_250MM;

  static final CSSValueImpl PAGE_SIZE_353MM_ALIAS_1 = PAGE_SIZE_353MM;
  static final CSSValueImpl PAGE_SIZE_353MM_ALIAS_2 = PAGE_SIZE_353MM;

  static final CSSValueImpl PAGE_SIZE_500MM_ALIAS_1 = PAGE_SIZE_500MM;
  static final CSSValueImpl PAGE_SIZE_500MM_ALIAS_2 = PAGE_SIZE_500MM;

  static final CSSValueImpl PAGE_SIZE_707MM_ALIAS_1 = PAGE_SIZE_707MM;
  static final CSSValueImpl PAGE_SIZE_707MM_ALIAS_2 = PAGE_SIZE_707MM;

  static final CSSValueImpl PAGE_SIZE_1000MM_ALIAS_1  = PAGE_SIZE_1000MM;


  static final CSSValueImpl PAGE_SIZE_28MM_ALIAS_1 = PAGE_SIZE_28MM;

  static final CSSValueImpl PAGE_SIZE_40MM_ALIAS_1 = PAGE_SIZE_40MM;
  static final CSSValueImpl PAGE_SIZE_40MM_ALIAS_2 = PAGE_SIZE_40MM;

  static final CSSValueImpl PAGE_SIZE_57MM_ALIAS_1 = PAGE_SIZE_57MM;
  static final CSSValueImpl PAGE_SIZE_57MM_ALIAS_2 = PAGE_SIZE_57MM;

  static final CSSValueImpl PAGE_SIZE_81MM_ALIAS_1 = PAGE_SIZE_81MM;
  static final CSSValueImpl PAGE_SIZE_81MM_ALIAS_2 = PAGE_SIZE_81MM;

  static final CSSValueImpl PAGE_SIZE_114MM_ALIAS_1 = PAGE_SIZE_114MM;
  static final CSSValueImpl PAGE_SIZE_114MM_ALIAS_2 = PAGE_SIZE_114MM;

  static final CSSValueImpl PAGE_SIZE_162MM_ALIAS_1 = PAGE_SIZE_162MM;
  static final CSSValueImpl PAGE_SIZE_162MM_ALIAS_2 = PAGE_SIZE_162MM;

  static final CSSValueImpl PAGE_SIZE_229MM_ALIAS_1 = PAGE_SIZE_229MM;
  static final CSSValueImpl PAGE_SIZE_229MM_ALIAS_2 = PAGE_SIZE_229MM;

  static final CSSValueImpl PAGE_SIZE_324MM_ALIAS_1 = PAGE_SIZE_324MM;
  static final CSSValueImpl PAGE_SIZE_324MM_ALIAS_2 = PAGE_SIZE_324MM;

  static final CSSValueImpl PAGE_SIZE_458MM_ALIAS_1 = PAGE_SIZE_458MM;
  static final CSSValueImpl PAGE_SIZE_458MM_ALIAS_2 = PAGE_SIZE_458MM;

  static final CSSValueImpl PAGE_SIZE_648MM_ALIAS_1 = PAGE_SIZE_648MM;
  static final CSSValueImpl PAGE_SIZE_648MM_ALIAS_2 = PAGE_SIZE_648MM;

  static final CSSValueImpl PAGE_SIZE_917MM_ALIAS_1 = PAGE_SIZE_917MM;


  static final CSSValueImpl PAGE_SIZE_53MM_ALIAS_1 = PAGE_SIZE_53MM;

  static final CSSValueImpl PAGE_SIZE_76MM_ALIAS_1 = PAGE_SIZE_76MM;
  static final CSSValueImpl PAGE_SIZE_76MM_ALIAS_2 = PAGE_SIZE_76MM;

  static final CSSValueImpl PAGE_SIZE_107MM_ALIAS_1 = PAGE_SIZE_107MM;
  static final CSSValueImpl PAGE_SIZE_107MM_ALIAS_2 = PAGE_SIZE_107MM;

  static final CSSValueImpl PAGE_SIZE_152MM_ALIAS_1 = PAGE_SIZE_152MM;
  static final CSSValueImpl PAGE_SIZE_152MM_ALIAS_2 = PAGE_SIZE_152MM;

  static final CSSValueImpl PAGE_SIZE_215MM_ALIAS_1 = PAGE_SIZE_215MM;
  static final CSSValueImpl PAGE_SIZE_215MM_ALIAS_2 = PAGE_SIZE_215MM;

  static final CSSValueImpl PAGE_SIZE_305MM_ALIAS_1 = PAGE_SIZE_305MM;
  static final CSSValueImpl PAGE_SIZE_305MM_ALIAS_2 = PAGE_SIZE_305MM;

  static final CSSValueImpl PAGE_SIZE_430MM_ALIAS_1 = PAGE_SIZE_430MM;
  static final CSSValueImpl PAGE_SIZE_430MM_ALIAS_2 = PAGE_SIZE_430MM;

  static final CSSValueImpl PAGE_SIZE_610MM_ALIAS_1 = PAGE_SIZE_610MM;
  static final CSSValueImpl PAGE_SIZE_610MM_ALIAS_2 = PAGE_SIZE_610MM;

  static final CSSValueImpl PAGE_SIZE_860MM_ALIAS_1 = PAGE_SIZE_860MM;
  static final CSSValueImpl PAGE_SIZE_860MM_ALIAS_2 = PAGE_SIZE_860MM;

  static final CSSValueImpl PAGE_SIZE_1220MM_ALIAS_1 = PAGE_SIZE_1220MM;


  static final CSSValueImpl PAGE_SIZE_56MM_ALIAS_1 = PAGE_SIZE_56MM;

  static final CSSValueImpl PAGE_SIZE_80MM_ALIAS_1 = PAGE_SIZE_80MM;
  static final CSSValueImpl PAGE_SIZE_80MM_ALIAS_2 = PAGE_SIZE_80MM;

  static final CSSValueImpl PAGE_SIZE_112MM_ALIAS_1 = PAGE_SIZE_112MM;
  static final CSSValueImpl PAGE_SIZE_112MM_ALIAS_2 = PAGE_SIZE_112MM;

  static final CSSValueImpl PAGE_SIZE_160MM_ALIAS_1 = PAGE_SIZE_160MM;
  static final CSSValueImpl PAGE_SIZE_160MM_ALIAS_2 = PAGE_SIZE_160MM;

  static final CSSValueImpl PAGE_SIZE_225MM_ALIAS_1 = PAGE_SIZE_225MM;
  static final CSSValueImpl PAGE_SIZE_225MM_ALIAS_2 = PAGE_SIZE_225MM;

  static final CSSValueImpl PAGE_SIZE_320MM_ALIAS_1 = PAGE_SIZE_320MM;
  static final CSSValueImpl PAGE_SIZE_320MM_ALIAS_2 = PAGE_SIZE_320MM;

  static final CSSValueImpl PAGE_SIZE_450MM_ALIAS_1 = PAGE_SIZE_450MM;
  static final CSSValueImpl PAGE_SIZE_450MM_ALIAS_2 = PAGE_SIZE_450MM;

  static final CSSValueImpl PAGE_SIZE_640MM_ALIAS_1 = PAGE_SIZE_640MM;
  static final CSSValueImpl PAGE_SIZE_640MM_ALIAS_2 = PAGE_SIZE_640MM;

  static final CSSValueImpl PAGE_SIZE_900MM_ALIAS_1 = PAGE_SIZE_900MM;
  static final CSSValueImpl PAGE_SIZE_900MM_ALIAS_2 = PAGE_SIZE_900MM;

  static final CSSValueImpl PAGE_SIZE_1280MM_ALIAS_1  = PAGE_SIZE_1280MM;


  /**
   * From here the inch aliases come in pairs of two values, and SIZE_LETTER below is built from
   * the first pair, 8.5in and 11in.
   */
  static final CSSValueImpl PAGE_SIZE_8_5IN_ALIAS_1 = PAGE_SIZE_8_5IN;
  static final CSSValueImpl PAGE_SIZE_11IN_ALIAS_1 = PAGE_SIZE_11IN;

  static final CSSValueImpl PAGE_SIZE_8_5IN_ALIAS_2 = PAGE_SIZE_8_5IN;
  static final CSSValueImpl PAGE_SIZE_14IN_ALIAS_1 = PAGE_SIZE_14IN;

  static final CSSValueImpl PAGE_SIZE_11IN_ALIAS_2 = PAGE_SIZE_11IN;
  static final CSSValueImpl PAGE_SIZE_17IN_ALIAS_1 = PAGE_SIZE_17IN;

  static final CSSValueImpl PAGE_SIZE_5_5IN_ALIAS_1 = PAGE_SIZE_5_5IN;
  static final CSSValueImpl PAGE_SIZE_8_5IN_ALIAS_3 = PAGE_SIZE_8_5IN;

  static final CSSValueImpl PAGE_SIZE_7_25IN_ALIAS_1  = PAGE_SIZE_7_25IN;
  static final CSSValueImpl PAGE_SIZE_10_5IN_ALIAS_1  = PAGE_SIZE_10_5IN;

  static final CSSValueImpl PAGE_SIZE_17IN_ALIAS_2  = PAGE_SIZE_17IN;
  static final CSSValueImpl PAGE_SIZE_22IN_ALIAS_1  = PAGE_SIZE_22IN;

  /**
   * The DIN Format A4
   */
  public static final CSSValueImpl SIZE_A4 = new CSSValueImpl(PAGE_SIZE_210MM_ALIAS_2, PAGE_SIZE_297MM_ALIAS_1);

  /**
   * The Paper Format Letter
   */
  public static final CSSValueImpl SIZE_LETTER = new CSSValueImpl(PAGE_SIZE_8_5IN_ALIAS_1, PAGE_SIZE_11IN_ALIAS_1);

  /**
   * Property name carried by the change event that setIdentifier fires.
   */
  private static final String IDENT_PROPERTY            = "_ident";

  /**
   * Property name carried by the change event that setPseudoPage fires.
   */
  private static final String PSEUDO_PAGE_PROPERTY      = "_pseudoPage";

  /**
   * Property name carried by the change event that setSelectorText fires, with the old and new
   * selector text.
   */
  private static final String SELECTOR_TEXT_PROPERTY    = "selectorText";

  /**
   * Null means an unnamed page; getSelectorText then writes no name and getPageStyles files the
   * rule under DEFAULT_PAGE_NAME.
   */
  private String              identifier                = null;

  /**
   * Null means no pseudo page; it is then left out of the selector, adds no specificity and
   * becomes the null key in the inner page style map.
   */
  private String              pseudoPage                = null;

  /**
   * The declaration is owned by this rule and receives it as its parent. setCssText replaces it
   * with the declaration of a newly parsed rule, which then takes this rule as its parent.
   */
  private CSSMarginOrDeclarationImpl declaration = new CSSMarginOrDeclarationImpl(this);

  /**
   * Constructs a new CSS Page Rule
   *
   * @param parentStyleSheet The parent stylesheet
   * @param parentRule The parent rule
   * @param identifier The page identifier
   * @param pseudoPage The page pseudo identifier
   */
  public CSSPageRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String identifier, String pseudoPage) {
    // Either identifier or pseudoPage may be null; neither is checked here, and no change event is
    // fired while the rule is being built.
    super(parentStyleSheet, parentRule);
    this.identifier = identifier;
    this.pseudoPage = pseudoPage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getType() {
    // Tells DOM callers that this rule is a page rule.
    return CSSRule.PAGE_RULE;
  }

  private StringBuffer writeRuleBlock(StringBuffer buffer, String selectorText) {
    buffer.append("@page");
    if (selectorText.length() > 0) {
      if (selectorText.charAt(0) != ':') {
        buffer.append(' ');
      }
      buffer.append(selectorText);
    }
    buffer.append(" { ");
    declaration.appendCssText(buffer);
    buffer.append(" }");
    return buffer;
  }

  /**
   * Parses the text as a full rule and copies only its name and pseudo page into this rule,
   * without firing events; the parsed rule is returned so the caller can decide whether to take
   * its declaration. The result must be a page rule, or the cast throws ClassCastException. The
   * fields are assigned only after parseCssText returns, so if parsing throws they keep their old
   * values.
   */
  private CSSPageRuleImpl parseRule(String text) {
    CSSPageRuleImpl rule = (CSSPageRuleImpl) parseCssText(text, 9);
    identifier = rule.identifier;
    pseudoPage = rule.pseudoPage;
    return rule;
  }

  @Override
  void appendCssText(StringBuffer buffer) {
    // Serializes with the current selector, so the output always reflects the present name and
    // pseudo page.
    writeRuleBlock(buffer, getSelectorText());
  }

  @Override
  public void setCssText(String cssText) throws DOMException {
    // The parsed rule's declaration, margin rules included, replaces this one and takes this rule
    // as its parent. The identifier and pseudo page are also updated inside parseRule.
    declaration = parseRule(cssText).declaration;
    declaration.setParentRule(this);
    // One event is fired only after both the selector fields and the declaration have been
    // replaced, so listeners never see a half-updated rule.
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  @Override
  public String getSelectorText() {
    // Four cases: both null gives "", name only gives "narrow", pseudo page only gives ":first",
    // and both give "narrow:first".
    if (pseudoPage == null) {
      return (identifier != null) ? identifier : "";
    }
    StringBuffer buffer = new StringBuffer();
    if (identifier != null) {
      buffer.append(identifier);
    }
    buffer.append(':').append(pseudoPage);
    return buffer.toString();

  }

  @Override
  public void setSelectorText(String selectorText) throws DOMException {
    // The old text is read before parsing so that the event can carry both the old and new
    // selectors.
    String oldSelectorText = getSelectorText();
    // Builds full rule text from the new selector and the current declaration and then parses it.
    // The declaration returned by parseRule is dropped, so only the name and pseudo page change
    // and the existing declaration object stays in place.
    parseRule(writeRuleBlock(new StringBuffer(), selectorText).toString());
    fireEvent(new StyleChangeEvent(this, SELECTOR_TEXT_PROPERTY, oldSelectorText, getSelectorText()));
  }

  @Override
  public CSSStyleDeclaration getStyle() {
    // Returns the live declaration, not a copy; after setCssText, a reference obtained earlier
    // still points at the old, replaced declaration.
    return declaration;
  }

  /**
   * Fires an event carrying the old and new name, even when the value did not change.
   */
  protected void setIdentifier(String identifier) {
    String old = this.identifier;
    this.identifier = identifier;
    fireEvent(new StyleChangeEvent(this, IDENT_PROPERTY, old, this.identifier));
  }

  /**
   * Same as setIdentifier, but for the pseudo page.
   */
  protected void setPseudoPage(String pseudoPage) {
    String old = this.pseudoPage;
    this.pseudoPage = pseudoPage;
    fireEvent(new StyleChangeEvent(this, PSEUDO_PAGE_PROPERTY, old, this.pseudoPage));
  }

  /**
   * Adds a margin rule to the page rule
   *
   * @param rule the margin rule to add
   */
  public void addMarginRule(CSSMarginRuleImpl rule) {
    // The margin rule is stored first and the event fired afterwards, so listeners already find
    // the rule in the declaration.
    declaration.addMarginRule(rule);
    fireEvent(new StyleChangeEvent(rule, (short) 4, declaration));
  }

  /**
   * Removes a margin rule from the page rule
   *
   * @param rule the margin rule to remove
   */
  public void removeMarginRule(CSSMarginRuleImpl rule) {
    // Does nothing and fires nothing when the rule is not present. Otherwise one event goes out
    // while the rule is still attached and a second one after it is removed.
    if (declaration.hasMarginRule(rule)) {
      fireEvent(new StyleChangeEvent(rule, (short) 8, declaration));
      declaration.removeMarginRule(rule);
      fireEvent(new StyleChangeEvent(rule, (short) 9, declaration));
    }
  }

  /**
   * Returns the margin rule associated with the name, or <code>null</code>
   *
   * @param name the name of the margin
   * @return the margin rule
   */
  public CSSMarginRuleImpl getMarginRule(String name) {
    // Lookup is left entirely to the declaration.
    return declaration.getMarginRule(name);
  }

  @Override
  public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration style, Element element, PseudoClassCombination pseudoClasses, CSSConfiguration configuration, MediaAcceptor acceptor, String pseudoElement) {
    // Page rules add nothing to element styles, so the style passed in comes back unchanged,
    // whether or not it is null.
    return style;
  }

  @Override
  public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl rules, CSSConfiguration configuration, MediaAcceptor acceptor) {
    // A disabled rule adds nothing and returns the list as it was given, including null.
    if (getDisabled()) {
      return rules;
    }
    // A null list means this is the first applying rule, so a new list holding only this rule is
    // returned; otherwise this rule is appended to the list given.
    if (rules == null) {
      return new CSSNonOMRuleListImpl(this);
    }
    rules.add(this);
    return rules;
  }

  /**
   * Adds F for a page name, G for the first pseudo page, and H for the left or right pseudo page,
   * with case ignored. Any other pseudo page adds nothing. Example: "narrow:first" gives F plus G,
   * ":LEFT" gives H alone, and an unnamed rule with no pseudo page gives an empty specificity.
   */
  private SpecificityImpl computeSpecificity() {
    SpecificityImpl spec = new SpecificityImpl();
    if (identifier != null) {
      spec.add(SpecificityImpl.SPECIFICITY_F);
    }
    if (pseudoPage != null) {
      if (FIRST_PAGE_CLASS.equalsIgnoreCase(pseudoPage)) {
        spec.add(SpecificityImpl.SPECIFICITY_G);
      }
      else if (LEFT_PAGE_CLASS.equalsIgnoreCase(pseudoPage) || RIGHT_PAGE_CLASS.equalsIgnoreCase(pseudoPage)) {
        spec.add(SpecificityImpl.SPECIFICITY_H);
      }
    }
    return spec;
  }

  @Override
  public Map getPageStyles(Map pageStyles, CSSConfiguration configuration, MediaAcceptor acceptor) {
    // A disabled rule leaves the map as it was given, which may be null.
    if (getDisabled()) {
      return pageStyles;
    }

    // A local variable that hides the field; unnamed rules share one entry under DEFAULT_PAGE_NAME
    // with every other unnamed rule.
    String identifier = (this.identifier != null) ? this.identifier : DEFAULT_PAGE_NAME;
    Map pseudoPageMap;
    // The outer map goes from page name to an inner map, and the inner map goes from pseudo page
    // to a computed style. When null is passed, a new outer map is made, so callers must keep the
    // returned map.
    if (pageStyles == null) {
      pageStyles = new HashMap(2);
      pseudoPageMap = null;
    }
    else {
      pseudoPageMap = (Map) pageStyles.get(identifier);
    }
    // The inner map is created when this page name is met for the first time. Example: "@page
    // :first" and a plain "@page" both land under DEFAULT_PAGE_NAME, with the keys "first" and
    // null.
    if (pseudoPageMap == null) {
      pseudoPageMap = new HashMap(2);
      pageStyles.put(identifier, pseudoPageMap);
    }
    // The pseudo page is used as written, so a null pseudo page is stored under the null key,
    // which HashMap accepts. Keys keep their case, while specificity ignores it.
    ComputedCSSMarginOrDeclarationImpl style = (ComputedCSSMarginOrDeclarationImpl)pseudoPageMap.get(pseudoPage);
    // Rules with the same name and pseudo page merge into one shared computed style instead of
    // replacing each other.
    if (style == null) {
      style = new ComputedCSSMarginOrDeclarationImpl();
      pseudoPageMap.put(pseudoPage, style);
    }

      // Merges the properties and margin rules with this rule's specificity and the style sheet
      // href. The style sheet is reached through the declaration's parent rule, so that rule must
      // have a parent style sheet when this runs.
      style.mergePropertiesAndMargins(declaration, computeSpecificity(), declaration.getParentRule().getParentStyleSheet().getHref());

    return pageStyles;
  }

  @Override
  public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(Map<String, ComputedCSSStyleDeclaration> declarations, CSSConfiguration configuration, MediaAcceptor acceptor) {
    // Page rules contribute no font faces, so the map comes back unchanged.
    return declarations;
  }

  @Override
  public AbstractCSSNode getFirstChild() {
    // The declaration is the only child node this rule exposes.
    return declaration;
  }
}
