package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Interface for the application of style information on every level or unit of a (loaded) CSS style
 * sheet.
 */
public interface CSSObject {

  /**
   * Retrieve the CSS style declaration for a given underlying element and optional pseudo class.
   * 
   * @param style optional existing style declaration object for this particular element.
   * @param element The DOM {@link Element} for which to retrieve the CSS style.
   * @param pseudoClasses The dynamic pseudo classes currently present.
   * @param configuration The configuration to support various aspects of media details in the CSS.
   * @param mediaAcceptor An interface that knows what media should be accepted.
   * @param pseudoElement The pseudo element for which this style should be retrieved.
   * @return the computed CSS style declaration.
   */
  ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration style, Element element,
                                       PseudoClassCombination pseudoClasses, CSSConfiguration configuration, MediaAcceptor mediaAcceptor, String pseudoElement);

  /**
   * Retrieve the style rules which apply.
   * 
   * @param tmpRuleList a temporary list for rules that is to be reused.
   * @param configuration The configuration to support various aspects of media details in the CSS.
   * @param mediaAcceptor An interface that knows what media should be accepted.
   * @return the rules that apply to the target.
   */
  CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl tmpRuleList, CSSConfiguration configuration, MediaAcceptor mediaAcceptor);

  /**
   * Retrieve the special style definitions for the pages.
   *
   * @param result The map to which the results are to be added.
   * @param configuration The configuration to support various aspects of media details in the CSS.
   * @param mediaAcceptor An interface that knows what media should be accepted.
   * @return the map of page style definitions.
   */
  Map getPageStyles(Map result, CSSConfiguration configuration, MediaAcceptor mediaAcceptor);

  /**
   * Retrieve the font faces defined in this CSS object.
   * 
   * @param result The map to which the results are to be added.
   * @param configuration The configuration to support various aspects of media details in the CSS.
   * @param mediaAcceptor An interface that knows what media should be accepted.
   * @return the map with font family names as the key and {@link ComputedCSSStyleDeclaration} values.
   */
  Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(Map<String, ComputedCSSStyleDeclaration> result,
      CSSConfiguration configuration, MediaAcceptor mediaAcceptor);

}
