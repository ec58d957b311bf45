package com.dallator.edf.sourceview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The source views of the GUI's Source and Style Sheets tabs each hold their own text. */
class XMLSourceViewTest {

  @Test
  void viewsKeepTheirOwnText() {
    XMLSourceView document = new XMLSourceView();
    XMLSourceView styles = new XMLSourceView();
    document.init("<p>text</p>");
    styles.init("p { color: red }");
    assertEquals("<p>text</p>", document.getText());
    assertFalse(document.hasChanged());
  }
}
