package com.dallator.xml.core.model.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.w3c.css.sac.InputSource;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** The page styles that the preview GUI's page view (view.css) resolves from @page rules. */
class PageStyleTest {

  @Test
  void pageRulesMergeIntoPageStylesWithTheirMarginBoxes() throws Exception {
    StyleResolver styles = new StyleResolver();
    styles.addAuthorSheet(styles.parseStyleSheet(new InputSource(new StringReader(
        "@page { size: A5; margin: 2cm; @top-center { content: \"Head\" } } @page :first { margin-top: 3cm }"))));

    ComputedCSSStyleDeclaration first = styles.getPageStyle(1, null);
    ComputedCSSStyleDeclaration second = styles.getPageStyle(2, null);

    // the first page takes the rules for all pages, its margin box included
    CSSMarginRuleImpl head = ((ComputedCSSMarginOrDeclarationImpl) first).getMarginRule("top-center");
    assertNotNull(head, first.getCssText());
    assertTrue(head.getStyle().getCssText().contains("Head"), head.getStyle().getCssText());
    assertTrue(first.getCssText().contains("3cm"), first.getCssText());
    // the other pages have the style for all pages
    assertNotNull(((ComputedCSSMarginOrDeclarationImpl) second).getMarginRule("top-center"), second.getCssText());
    assertTrue(second.getCssText().contains("2cm") && !second.getCssText().contains("3cm"), second.getCssText());
  }

  @Test
  void largerAndSmallerFontSizesResolveForPagesAndTheirMarginBoxes() throws Exception {
    StyleResolver styles = new StyleResolver();
    styles.addAuthorSheet(styles.parseStyleSheet(new InputSource(new StringReader(
        "@page { font-size: smaller } @page :first { font-size: 24pt; @top-center { content: \"Head\"; font-size: larger } }"))));

    // a page has no parent style: smaller steps down from the initial medium size
    assertEquals("9.75pt", styles.getPageStyle(2, null).getPropertyValue("font-size"));
    // larger than the largest size of the table scales it
    CSSMarginRuleImpl head = ((ComputedCSSMarginOrDeclarationImpl) styles.getPageStyle(1, null)).getMarginRule("top-center");
    assertEquals("28.8pt", head.getStyle().getPropertyValue("font-size"));
  }
}
