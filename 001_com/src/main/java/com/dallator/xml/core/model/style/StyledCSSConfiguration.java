package com.dallator.xml.core.model.style;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

/**
 * Default Implementation of an {@link StyledCSSConfiguration}. <br>
 * his list of default CSS properties:
 * <ul>
 *   <li> id attribute {@code null}
 *   <li> language attribute "lang"
 *   <li> class attribute "class"
 *   <li> inline style attribute "style"
 *   <li> case sensitive selectors
 * </ul>
 */
public class StyledCSSConfiguration
    extends AbstractViewCSSConfiguration {

  //======================================================================
  // Constants

  public static final String DEFAULT_ID_ATTRIBUTE_NAME = null;
  public static final String DEFAULT_LANGUAGE_ATTRIBUTE_NAME = "lang";
  public static final String DEFAULT_CLASS_ATTRIBUTE_NAME = "class";
  public static final String DEFAULT_STYLE_ATTRIBUTE_NAME = "style";
  public static final boolean DEFAULT_USE_CASE_SENSITIVE_SELECTORS = true;


  //======================================================================
  // Member Variables

  /**
   * The attribute name used for selecting an element for a language indicator
   * selector.
   */
  private String languageAttributeName = DEFAULT_LANGUAGE_ATTRIBUTE_NAME;

  /**
   * The name used for the {@code id} attribute for a {@code #id} ID selector.
   * Can be {@code null}.
   */
  private String idAttributeName = DEFAULT_ID_ATTRIBUTE_NAME;

  /**
   * The name used for the {@code class} attribute for a {@code .class} class
   * selector.
   */
  private String classAttributeName = DEFAULT_CLASS_ATTRIBUTE_NAME;

  /**
   * The name used for {@code style} attribute which contains inline style
   * information.
   */
  private String styleAttributeName = DEFAULT_STYLE_ATTRIBUTE_NAME;

  /**
   * Use case sensitive selectors.
   */
  private boolean useCaseSensitiveSelectors = DEFAULT_USE_CASE_SENSITIVE_SELECTORS;

  //======================================================================
  // Public Methods


  public void setLanguageAttributeName(String languageAttributeName) {
    // A listener notification is sent only on a real change; objectEquals lets null values
    // compare.
    if (!SystemToolkit.objectEquals(languageAttributeName, this.languageAttributeName)) {
      this.languageAttributeName = languageAttributeName;
      notifyConfigurationChange();
    }
  }

  /**
   * Return the name of the {@code lang} attribute.
   * @return the name of the {@code lang} attribute.
   */
  public String getLanguageAttributeName() {
    return languageAttributeName;
  }

  public void setIdAttributeName(String idAttributeName) {
    if (!SystemToolkit.objectEquals(idAttributeName, this.idAttributeName)) {
      this.idAttributeName = idAttributeName;
      notifyConfigurationChange();
    }
  }

  public String getIdAttributeName() {
    return idAttributeName;
  }

  /**
   * Set the name of the {@code class} attribute. This can be {@code null}
   * if {@code .class} class selectors should not be used.
   * @param classAttributeName {@code class} attribute name.
   */
  public void setClassAttributeName(String classAttributeName) {
    if (!SystemToolkit.objectEquals(classAttributeName, this.classAttributeName)) {
      this.classAttributeName = classAttributeName;
      notifyConfigurationChange();
    }
  }

  /**
   * Return the name of the {@code class} attribute. Used for {@code .} selectors.
   * @return the name of the {@code class} attribute.
   */
  public String getClassAttributeName() {
    return classAttributeName;
  }

  /**
   * Set the name of the {@code style} attribute. This can be {@code null}
   * for no inline style rules.
   * @param styleAttributeName {@code style} attribute name.
   */
  public void setStyleAttributeName(String styleAttributeName) {
    if (!SystemToolkit.objectEquals(styleAttributeName, this.styleAttributeName)) {
      this.styleAttributeName = styleAttributeName;
      notifyConfigurationChange();
    }
  }

  /**
   * Return the name of the {@code style} attribute.
   * @return the name of the {@code style} attribute.
   */
  public String getStyleAttributeName() {
    return styleAttributeName;
  }

  public void setUseCaseSensitiveSelectors(boolean useCaseSensitiveSelectors) {
    if (useCaseSensitiveSelectors != this.useCaseSensitiveSelectors) {
      this.useCaseSensitiveSelectors = useCaseSensitiveSelectors;
      notifyConfigurationChange();
    }
  }

  /**
   * Return {@code true} if case sensitive selectors should be used.
   * @return {@code true} if case sensitive selectors should be used.
   */
  public boolean getUseCaseSensitiveSelectors() {
    return useCaseSensitiveSelectors;
  }

  /**
   * {@inheritDoc #useCaseSensitiveSelector}
   */
  public boolean useCaseSensitiveSelector(Node element) {
    // The node is ignored; a single global setting applies to every element.
    return useCaseSensitiveSelectors;
  }

}
