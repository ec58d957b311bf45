/*
 * Markup settings for plain text: root element "root", "p" as the default and only paragraph
 * element, "\n" as the line break, and null for the default list and inline elements.
 */
package com.dallator.edf.plaintext;

import com.dallator.edf.MarkupLanguageConfig;

public class PlainTextMarkupConfig extends MarkupLanguageConfig {
  
  static final String ROOT_ELEMENT = "root";
  
  static final String PARAGRAPH_ELEMENT = "p";
  
  /**
   * The same array instance is returned by every getParagraphElements call.
   */
  static final String[] PARAGRAPH_ELEMENTS = { PARAGRAPH_ELEMENT };

  
  public String getRootElement() {
    return ROOT_ELEMENT;
  }

  
  public String getDefaultListElement() {
    return null;
  }

  
  public String getLineBreak() {
    return "\n";
  }

  
  public String getDefaultParagraphElement() {
    return PARAGRAPH_ELEMENT;
  }

  
  public String getDefaultInlineElement() {
    return null;
  }

  
  public String[] getParagraphElements() {
    return PARAGRAPH_ELEMENTS;
  }

}
