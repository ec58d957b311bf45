package com.dallator.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.dom.CSSMarginOrDeclarationImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRuleList;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** @page rules as the parser builds them: their text and the pages they match. */
class CssPageRuleTest {

  @Test
  void pageRulesSerialiseAndMatchTheirPseudoClasses() throws Exception {
    CSSRuleList rules = new CssParser().parseStyleSheet(new InputSource(new StringReader(
        "@page { margin: 1cm } @page :first:left { margin: 2cm } @page name:right { size: A4 }"))).getCssRules();
    assertEquals("@page { margin: 1cm; }", rules.item(0).getCssText());
    assertEquals("", ((CSSPageRuleImpl) rules.item(0)).getSelectorText());
    assertEquals(":first:left", ((CSSPageRuleImpl) rules.item(1)).getSelectorText());
    assertEquals("@page name:right { size: A4; }", rules.item(2).getCssText());
    CSSPageRuleImpl firstLeft = (CSSPageRuleImpl) rules.item(1);
    assertTrue(firstLeft.checkPseudoClasses(1, true, false, false, null));
    assertFalse(firstLeft.checkPseudoClasses(1, false, false, false, null));
    assertFalse(firstLeft.checkPseudoClasses(3, true, false, false, null));
  }

  @Test
  void aMarginRuleLeadsToTheMarginRuleAfterIt() throws Exception {
    CSSPageRuleImpl rule = (CSSPageRuleImpl) new CssParser().parseStyleSheet(new InputSource(new StringReader(
        "@page { margin: 1cm; @top-left { content: 'a' } @top-right { content: 'b' } }"))).getCssRules().item(0);
    CSSMarginOrDeclarationImpl style = (CSSMarginOrDeclarationImpl) rule.getStyle();
    int last = style.getLength() - 1;
    assertSame(style.getChild(last), style.getChild(last - 1).getNextSibling());
  }

  @Test
  void aPageRuleGivenNewTextStillReportsLaterStyleChangesToItsSheet() throws Exception {
    CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) new CssParser().parseStyleSheet(new InputSource(new StringReader("@page { margin: 1cm }")));
    CSSPageRuleImpl rule = (CSSPageRuleImpl) sheet.getCssRules().item(0);
    rule.setCssText("@page { margin: 2cm }");
    List<Object> changes = new ArrayList<>();
    sheet.addStyleChangeListener(changes::add);
    rule.getStyle().setProperty("margin", "3cm", "");
    assertEquals("@page { margin: 3cm; }", rule.getCssText());
    assertFalse(changes.isEmpty());
  }
}
