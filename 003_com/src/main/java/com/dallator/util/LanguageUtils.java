package com.dallator.util;

import com.dallator.xml.core.model.style.CSSStyledDocument;

import org.w3c.dom.Element;

/**
 * Languages of documents.
 */
public final class LanguageUtils {

  private LanguageUtils() {
  }

  /**
   * The language of the document's root element (its lang or xml:lang, as the style engine
   * determines it), or null if it has none.
   */
  public static String getLanguage(CSSStyledDocument document) {
    if (document == null || document.getDocument() == null) {
      return null;
    }
    Element root = document.getDocument().getDocumentElement();
    return root == null ? null : document.getLanguage(root);
  }

}
