package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.w3c.b.b.t;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * An implementation of a language condition in the style of the
 * <em>lang</em> pseudo-class.
 */
public class LangConditionImpl extends ExtendedSelector
  implements t, Serializable {

  /**
   * The name of the language attribute used when no configuration is given.
   */
  public final static String DEFAULT_LANGUAGE_ATTRIBUTE_NAME = "lang";

  /**
   * The language identifier to match.
   * @serial
   */
  private String lang;


  /**
   * Creates a language condition selector.
   * @param language
   *             the identifier that shall be matched against the language
   *         of an element.
   */
  public LangConditionImpl(String language) {
    lang = language;
  }

  // t

  public short getConditionType() {
    return 6;
  }

  /**
   * Returns the language identifier of this condition.
   * @return the language identifier to match.
   */
  public String getLang() {
    return lang;
  }

  public final SpecificityImpl getSpecificity() {
    // Same weight as a class or attribute condition, between ID and type.
    return new SpecificityImpl(256);
  }

  public final boolean isAttributeSelector() {
    // Reported as an attribute selector so that changes to language attributes trigger
    // re-evaluation.
    return true;
  }

  /**
   * Converts a locale to a hyphen-separated language/country string.
   * @param inputLocale The locale to convert.
   * @return the language, followed by "-" and the country if present, or
   *         <code>null</code> if the locale has no language.
   */
  private static final String formatLocale(Locale inputLocale) {

    if (inputLocale != null) {
      String language = inputLocale.getLanguage();
      if ((language != null) && (language.length() > 0)) {
        StringBuffer buffer = new StringBuffer(language);
        String country = inputLocale.getCountry();
        if ((country != null) && (country.length() > 0)) {
          buffer.append("-").append(country);
        }
        return buffer.toString();
      }
    }

    return null;
  }

  /**
   * Determines the effective language of an element, taken from the
   * language attribute of the element or its nearest ancestor element
   * having one.
   * @param element The element to determine the language for.
   * @param configuration The configuration to be applied by the evaluation.
   * @param defaultLanguage The language to return if none is found.
   * @return A language identifier string, or <code>defaultLanguage</code>.
   */
  public final static String determineLanguage(Element element,
    CSSConfiguration configuration, String defaultLanguage) {
    if (element != null) {
      Node node = element;
      do {
          // The nearest element that has a language attribute wins, even when the value is empty.
          Attr attr = findLanguageAttribute((Element) node, configuration);
          if (attr != null) {
              return attr.getValue();
          }
          // The walk ends at the first non-element parent, such as the document, and the default
          // is used from there.
          node = node.getParentNode();
      } while ((node != null)
          && (node.getNodeType() == Node.ELEMENT_NODE));
    }
    // No language attribute found: use the default language.
    return defaultLanguage;
  }

  /**
   * Like <code>determineLanguage</code>, but returns the default language if
   * the <code>node</code> is not an element.
   * @param node The node to determine the language for.
   * @param configuration The configuration to be applied by the evaluation.
   * @param defaultLanguage The language to return if none is found.
   * @return A language identifier string, or <code>defaultLanguage</code>.
   * @see #determineLanguage
   */
  private final static String determineLanguageOf(Node node,
    CSSConfiguration configuration, String defaultLanguage) {
    // A null or non-element parent, such as the document, falls back to the default language.
    return ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE))
      ? determineLanguage((Element) node, configuration, defaultLanguage)
      : defaultLanguage;
  }

  /**
   * Finds the language attribute of an element.
   * @param element The <code>Element</code> object to find the
   *         language attribute for.
   * @param configuration The configuration to be applied by the evaluation.
   * @return The language attribute node, or <code>null</code> if the element
   *         has none.
   */
  private final static Attr findLanguageAttribute(Element element,
    CSSConfiguration configuration) {

    // Is no configuration given?
    if (configuration == null) {
      // Use the default:
      return element.getAttributeNode(
        LangConditionImpl.DEFAULT_LANGUAGE_ATTRIBUTE_NAME);
    }

    // Check the element attributes, starting with the last one.
    if (element.hasAttributes()) {
      NamedNodeMap attributes = element.getAttributes();
      // The scan runs from the last attribute back, so if several are language attributes the last
      // one listed is used.
      for (int i = attributes.getLength() - 1; i >= 0; i--) {
        Attr attribute = (Attr) attributes.item(i);
        if (configuration.isLanguageAttribute(attribute)) {
          return attribute;
        }
      }
    }

    // Element without language attribute:
    return null;
  }


  // Methods


  public final boolean coversNode(Element element,
    MutationEvent modification, CSSConfiguration configuration,
    Map namespaceMap, String defaultLanguage) {

    // Language is resolved from the live DOM, so attribute-change previews must go through
    // compareAttributeCoverage instead.
    assert (modification == null)
      || (modification.getType().hashCode() != ModificationData.ATTRIBUTE_CHANGED);

    return matchesLanguage(determineLanguage(element,
      configuration, defaultLanguage));
  }

  /**
   * Matches a language identifier against the language of this condition.
   * @param value
   *          language identifier string
   * @return <code>true</code> if the value is not <code>null</code> and
   *         matches the language of this condition.
   * @see #coversNode
   */
  private final boolean matchesLanguage(String value) {

    assert lang != null;

    // A null language never matches; a prefix match with a hyphen lets "en" cover "en-US".
    return (value != null)
    && BeginHyphenAttributeConditionImpl.matchesBeginHyphen(lang, value, false);
  }

  /**
   * Determines how a modification of a language attribute changes the
   * coverage of this condition.
   * @param modification
   *          Mutation Event, which describes the modification.
   * @param configuration
   *          The initial configuration object as it was used for parsing the
   *          containing style sheet.
   * @param namespaceMap
   *          the actual mapping of namespace prefixes to URIs valid for this
   *          selector.
   * @param defaultLanguage
   *          the default language to be used as the value of the resolved
   *          <code>xml:lang</code> attribute for this selector.
   * @return 0 if the coverage does not change, 1 if the element becomes
   *         covered, -1 if it stops being covered.
   */
  final int compareAttributeCoverage(MutationEvent modification,
    CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {

    // Without a configuration, the default language attribute name is used, as in the other
    // helpers.
    Attr value = ModificationData.changedAttribute(modification);

    // An unrelated attribute modification cannot change the coverage.
    if ((configuration == null)
      ? DEFAULT_LANGUAGE_ATTRIBUTE_NAME.equals(value.getNodeName())
      : configuration.isLanguageAttribute(value)) {

      // For an addition the old language is inherited, and for a removal the new one is.
      short changeType = modification.getAttrChange();

      // An added attribute had the inherited language before.
      String prevLang = (changeType == MutationEvent.ADDITION)
        ? determineLanguageOf(
          ModificationData.attributeOwnerElement(modification).getParentNode(),
          configuration, defaultLanguage)
        : modification.getPrevValue();

      // A removed attribute leaves the inherited language afterwards.
      String newLang = (changeType == MutationEvent.REMOVAL)
        ? determineLanguageOf(
          ModificationData.attributeOwnerElement(modification).getParentNode(),
          configuration, defaultLanguage)
        : modification.getNewValue();

      // Identical references give 0 at once, including when both are null; otherwise only a change
      // in the match result counts.
      return (prevLang == newLang) ? 0 : compareBooleans(
        matchesLanguage(prevLang), matchesLanguage(newLang));
    }

    return 0;
  }


  /**
   * {@inheritDoc}
   */
  final void appendSelectorText(StringBuffer text) {
    text.append(":lang(").append(getLang()).append(')');
  }

}
