package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.e.b_2;
import org.w3c.dom.stylesheets.MediaList;

/**
 * An embedded CSS rule is an at-rule which uses curly braces to enclose other
 * statements, e.g. a media, page or font-face statement. Those embedded rules
 * are delegated to a corresponding CSSObject.
 * 
 */
public abstract class AbstractEmbeddedCSSRule extends AbstractCSSRule
	implements CSSObject, Serializable {

  /** The <CODE>MediaList</CODE> this rule acts upon. */
  MediaListImpl mediaList;

  /**
   * Create a new <CODE>AbstractEmbeddedCSSRule</CODE> for the specified parent
   * and <CODE>MediaList</CODE>
   * 
   * @param parentStyleSheet
   *          the parent style sheet of this rule.
   * @param parentRule
   *          the parent rule of this rule.
   * @param mediaList
   *          the <CODE>MediaList</CODE> this rule applies to.
   */
  public AbstractEmbeddedCSSRule(
	  CSSStyleSheetImpl parentStyleSheet,
	  b_2 parentRule,
	  MediaListImpl mediaList) {
    // The parent links are handled by the superclass; this constructor only adds the media list
    // that gates every delegated lookup below.
    super(parentStyleSheet, parentRule);
    // Stored as given, with no copy and no null check. Every lookup method dereferences it once
    // the rule is enabled and has a CSSObject, so a rule built with a null list fails there rather
    // than here.
    this.mediaList = mediaList;
  }

  /** @return The <CODE>CSSObject</CODE> this rule manages. */
  abstract CSSObject getCSSObject();

  /**
   * Return the <CODE>MediaListImpl</CODE> object associated with this object
   * 
   * @return the <CODE>MediaListImpl</CODE> object.
   */
  public MediaList getMedia() {
    // Returns the live list held by this rule, not a copy, so changes made through the returned
    // MediaList are seen by later style lookups.
    return this.mediaList;
  };

  /**
   * Parse a new css text string into a rule and take over its media list.
   * 
   * @param cssText
   *          the string to parse.
   * @param type
   *          the type passed on to the parser.
   * @return the parsed rule
   * @throws DOMException
   *           if the text cannot be parsed into a rule.
   */
  b_2 parseRuleText(String cssText, int type) throws DOMException {
    // The superclass parses the text into a separate rule object. The cast assumes the parser
    // produced an embedded rule for the given type; any other rule kind ends in a
    // ClassCastException here.
    AbstractEmbeddedCSSRule newRule = (AbstractEmbeddedCSSRule) super.parseRuleText(cssText, type);
    // Only the media list is taken over from the parsed rule. The nested CSSObject is supplied by
    // subclasses through getCSSObject, so the parsed rule's contents are not adopted by this step.
    this.mediaList = newRule.mediaList;
    // The fresh rule is returned so that subclasses can copy their own parts from it after the
    // shared media list has been adopted.
    return newRule;
  }

  /**
   * Retrieve a list of all the rules which contribute to the local style by
   * adding them to <CODE>rules</CODE>, if this rule is enabled and its media
   * list is covered.
   * 
   * @param rules
   *          the rules which were already matched
   * @param configuration
   *          the CSS configuration to use
   * @param mediaAcceptor
   *          the <CODE>MediaAcceptor</CODE> to use
   * @return The updated rules
   */
  public CSSNonOMRuleListImpl getApplyingRules(
	  CSSNonOMRuleListImpl rules,
	  CSSConfiguration configuration,
	  MediaAcceptor mediaAcceptor) {
    CSSObject cssObject = null;
    // A disabled rule contributes nothing. The incoming list is handed back unchanged, which lets
    // callers chain this call across many rules without null checks.
    if (this.getDisabled()) return rules;
    cssObject = getCSSObject();
    // Two conditions must both hold before delegating. A rule with no CSSObject is skipped, and so
    // is a rule whose media list is not covered for the given configuration and acceptor. The null
    // check comes first so the media test is only run when there is something to delegate to.
    if ((cssObject != null)
		&& mediaList.isCoveredMediaType(configuration, mediaAcceptor)) {
      // The delegate may return a different list object, so its result replaces the local
      // reference instead of being discarded.
      rules = cssObject.getApplyingRules(rules, configuration, mediaAcceptor);
    }
    return rules;
  }

  /**
   * Retrieve the computed style for the element defined by
   * <CODE>element</CODE> and <CODE>pseudoClassCombination</CODE>
   * and add the properties to the <CODE>style</CODE> object.
   * 
   * @param style
   *          the style object to use
   * @param element
   *          the element to process
   * @param pseudoClassCombination
   *          the pseudo selectors to use
   * @param configuration
   *          the CSS configuration to use
   * @param mediaAcceptor
   *          the <CODE>MediaAcceptor</CODE> to use
   * @param mediaType
   *          the media type to use for the declaration
   * @return The new computed style declaration
   */
  public ComputedCSSStyleDeclaration getStyle(
	  ComputedCSSStyleDeclaration style,
	  Element element,
	  PseudoClassCombination pseudoClassCombination,
	  CSSConfiguration configuration,
	  MediaAcceptor mediaAcceptor,
	  String mediaType) {
    CSSObject cssObject = null;
    // Same gating as getApplyingRules: disabled rules, missing CSSObjects and uncovered media all
    // leave the style untouched. Here the steps are nested instead of returning early.
    if (!getDisabled()) {
      cssObject = getCSSObject();
      if ((cssObject != null)
		  && mediaList.isCoveredMediaType(configuration, mediaAcceptor)) {
        // mediaType is forwarded unchanged. It plays no part in the gating here, which uses only
        // configuration and mediaAcceptor.
        style =
			cssObject.getStyle(
				style,
				element,
				pseudoClassCombination,
				configuration,
				mediaAcceptor,
				mediaType);
      }
    }
    return style;
  }

  /**
   * This method retrieves the StyleDeclarations defined by page
   * blocks, as a map from page selectors to respective
   * StyleDeclarations
   * 
   * @param pageStyles
   *          the pageStyles to use
   * @param configuration
   *          the CSS configuration to use
   * @param mediaAcceptor
   *          the <CODE>MediaAcceptor</CODE> to use
   * @return The new page styles mapped to page selectors
   */
  public Map getPageStyles(
	  Map pageStyles,
	  CSSConfiguration configuration,
	  MediaAcceptor mediaAcceptor) {
    CSSObject cssObject = null;
    // Same early return as the other lookups, so a disabled rule never touches the page style map.
    if (this.getDisabled()) return pageStyles;
    cssObject = getCSSObject();
    if ((cssObject != null)
		&& mediaList.isCoveredMediaType(configuration, mediaAcceptor)) {
      // The map is raw, with page selectors as keys and style declarations as values. The
      // delegate's return value is kept because it may be a different map instance.
      pageStyles =
		  cssObject.getPageStyles(pageStyles, configuration, mediaAcceptor);
    }
    return pageStyles;
  }
}
