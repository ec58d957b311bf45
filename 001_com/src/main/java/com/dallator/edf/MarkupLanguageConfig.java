/*
 * Default configuration of element names for a markup language: every name and list getter returns
 * null here, and getDocumentRoot returns the document element, or null for a null document.
 * Subclasses can override these getters to supply real names.
 */
package com.dallator.edf;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MarkupLanguageConfig {

  public String getRootElement() {
    return null;
  }

  public Node getDocumentRoot(Document document) {
    if (document != null) {
      return document.getDocumentElement();
    }
    else {
      return null;
    }
  }

  public String getDefaultInlineElement() {
    return null;
  }

  public String[] getLineBreakElements() {
    return null;
  }

  public String getDefaultLineBreakElement() {
    return null;
  }

  public String[] getBlockElements() {
    return null;
  }

  public String getDefaultBlockElement() {
    return null;
  }

  public String[] getParagraphElements() {
    return null;
  }

  public String getDefaultParagraphElement() {
    return null;
  }

}
