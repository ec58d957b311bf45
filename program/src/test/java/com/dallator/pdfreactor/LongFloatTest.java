package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A left float longer than the rest of its page (a CV's sidebar) beside paragraphs, read back from the PDF. */
class LongFloatTest {

  @Test
  void aLongFloatBelowAHeadingStartsOnItsPageBesideTheText() throws Exception {
    Map<String, float[]> at = firstLines("<h1>CV</h1>" + sidebar() + text());
    // it was laid out as if at the top of the body, so it passed the page end and moved whole to the next page
    assertEquals(1, at.get("Side item 1")[0], "Side item 1 on page " + at.get("Side item 1")[0]);
    assertEquals(1, at.get("Main paragraph 1")[0]);
  }

  @Test
  void aSplitFloatMovedToTheNextPageIsPlacedThere() throws Exception {
    // the float, split at the page end, in a box with a bottom border
    Map<String, float[]> at = firstLines("<h1>CV</h1><div style='border: 1px solid'>" + sidebar() + text() + "</div>");
    assertTrue(at.containsKey("Side item 60") && at.containsKey("Main paragraph 20"), at.keySet().toString());
  }

  @Test
  void aLongFloatInABoxWithBottomPaddingStartsOnItsPage() throws Exception {
    Map<String, float[]> at = firstLines("<h1>CV</h1><div style='padding-bottom: 40px'>" + sidebar() + "<p>Main.</p></div>");
    // split at the page end, the float passed it by the padding and was moved, box and all, to the next page
    assertEquals(1, at.get("Side item 1")[0], "Side item 1 on page " + at.get("Side item 1")[0]);
    assertEquals(1, at.get("Main.")[0]);
  }

  @Test
  void theTextAfterALongFloatGoesOnBesideItsContinuation() throws Exception {
    Map<String, float[]> at = firstLines("<h1>CV</h1>" + sidebar() + text());
    float[] last = at.get("Main paragraph 20");
    assertTrue(last[0] > 1, "Main paragraph 20 on page " + last[0]);
    // right of the float (30% of 583pt); it stood at the left margin above the float's continuation
    assertTrue(last[1] > 175, "Main paragraph 20 at x " + last[1]);
  }

  @Test
  void aClearedBlockAfterALongFloatGoesUnderItsLastPart() throws Exception {
    Map<String, float[]> at = firstLines(sidebar() + "<p style='clear: both'>Cleared paragraph.</p>");
    float[] last = at.get("Side item 60");
    float[] cleared = at.get("Cleared paragraph.");
    // the clearance did not move it on with the float's continuation: it was lost past the first page's end
    assertTrue(cleared != null && cleared[0] == last[0], "Cleared paragraph " + (cleared == null ? "missing" : "on page " + cleared[0]));
    assertTrue(cleared[2] > last[2], "Cleared paragraph at y " + cleared[2]);
  }

  @Test
  void aCardEndedUnderItsTextIsClosedThereThoughItsFloatGoesOn() throws Exception {
    String card = "<div style='border: 2px solid; padding: 6pt'>%s<p>Card text.</p></div><p>After the card.</p>";
    float[] after = firstLines(String.format(card, sidebar())).get("After the card.");
    float[] besideShortFloat = firstLines(String.format(card, "<div style='float: left; width: 30%'><p>Side item 1</p></div>")).get("After the card.");
    // it went to the next page with the float's continuation, the card's bottom border drawn through it
    assertEquals(1, after[0], "After the card. on page " + after[0]);
    // under the card's bottom padding and border, as beside a float that ends on the page
    assertEquals(besideShortFloat[2], after[2], 0.5, "After the card. at y " + after[2]);
  }

  @Test
  void theContentAfterABoxWhoseClearedBlockFollowsItsLongFloatComesAfterThatBlock() throws Exception {
    String html = "<div style='border: 2px solid; padding: 6pt'>" + sidebar() + "<p>Beside.</p><p style='clear: left'>Cleared.</p></div><p>After the box.</p>";
    Map<String, float[]> at = firstLines(html);
    float[] cleared = at.get("Cleared."), after = at.get("After the box.");
    // it stayed beside the float's part on an earlier page than the cleared block (over it in a box)
    assertTrue(after[0] == cleared[0] && after[2] > cleared[2], "After the box. on page " + after[0] + " at y " + after[2]);
    int i = 60;
    while (at.get("Side item " + i)[0] > 1) {
      i--;
    }
    float[] item = at.get("Side item " + i);
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      BufferedImage page = new PDFRenderer(document).renderImage(0, 1f);
      boolean border = false;
      for (int x = (int) item[1] - 10; x < item[1] - 3; x++) {
        border |= (page.getRGB(x, (int) item[2] - 3) & 0xff) < 128;
      }
      // the box's side borders stopped under "Beside." as if the box ended there
      assertTrue(border, "no left border beside Side item " + i);
    }
  }

  private static String sidebar() {
    StringBuilder html = new StringBuilder("<div style='float: left; width: 30%'>");
    for (int i = 1; i <= 60; i++) {
      html.append("<p>Side item ").append(i).append("</p>");
    }
    return html.append("</div>").toString();
  }

  private static String text() {
    StringBuilder html = new StringBuilder();
    for (int i = 1; i <= 20; i++) {
      html.append("<p>Main paragraph ").append(i).append(": text text text text text text text text text text text text.</p>");
    }
    return html.toString();
  }

  /** Page, x and y of each sidebar item and of the first line of each paragraph. */
  private static Map<String, float[]> firstLines(String html) throws Exception {
    Map<String, float[]> at = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          String key = text.replaceAll("^(Side item \\d+|Main paragraph \\d+).*", "$1");
          at.putIfAbsent(key, new float[] {getCurrentPageNo(), positions.get(0).getXDirAdj(), positions.get(0).getYDirAdj()});
        }
      }.getText(document);
    }
    return at;
  }
}
