package com.dallator.xml.core.styles;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.StyleSheetCache;
import com.dallator.util.css.RuleFinder;
import com.dallator.xml.core.util.BubbleStyleSheetManager;
import com.dallator.xml.core.view.changes.CoreChangeListStyleRange;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;

import java.net.URL;

import org.junit.jupiter.api.Test;

/** The engine's bubble, comment and change sheets parse and hold the rules that their style ranges switch by -ro-id. */
class StyleResourcesTest {

  @Test
  void sheetsHoldTheRulesTheirRangesSwitch() throws Exception {
    assertRules(StyleResources.bubbleStyles, BubbleStyleSheetManager.BUBBLE_MARGIN_ID);
    assertRules(StyleResources.commentStyles, CoreCommentListStyleRange.INLINE_COMMENT_CLASS,
        CoreCommentListStyleRange.BUBBLE_COMMENT_CLASS);
    assertRules(StyleResources.changeStyles, CoreChangeListStyleRange.INSERTION_BUBBLE_CLASS,
        CoreChangeListStyleRange.DELETION_BUBBLE_CLASS, CoreChangeListStyleRange.FORMATTING_BUBBLE_CLASS);
  }

  private static void assertRules(URL sheetUrl, String... ids) throws Exception {
    assertNotNull(sheetUrl);
    CSSStyleSheetImpl sheet = StyleSheetCache.load(sheetUrl);
    for (String id : ids) {
      assertNotNull(RuleFinder.findRules(sheet, CssProperty.RO_ID.toString(), id), id);
    }
  }
}
