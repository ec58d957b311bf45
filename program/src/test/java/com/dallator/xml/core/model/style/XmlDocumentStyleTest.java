package com.dallator.xml.core.model.style;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The styles that the preview GUI's style engine computes for a plain XML document. */
class XmlDocumentStyleTest {

  @Test
  void anXmlDocumentsElementsTakeTheSheetsStyle() throws Exception {
    PSVIDocumentImplExt document = new PSVIDocumentImplExt();
    Element title = document.createElement("title");
    document.appendChild(document.createElement("book")).appendChild(title);
    // the XML document's own attribute configuration, as the preview's engine takes it
    StyleResolver styles = new StyleResolver();
    styles.attach(document);
    styles.addAuthorSheet(styles.parseStyleSheet(new InputSource(new StringReader("title { color: navy }"))));

    ComputedCSSStyleDeclaration style = styles.getStyle(title);
    assertTrue(style.getCssText().contains("color: navy"), style.getCssText());
  }
}
