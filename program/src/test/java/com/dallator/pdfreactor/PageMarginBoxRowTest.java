package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Page margin boxes that share a row of the page margin, placed by the glyph positions of their text. */
class PageMarginBoxRowTest {

  /** The start x, end x and baseline in points of each word of the first page, by word (the last one of equal words). */
  private static Map<String, float[]> words(String html) throws Exception {
    Map<String, float[]> words = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          int start = 0;
          for (String word : text.split(" ", -1)) {
            if (!word.isEmpty()) {
              TextPosition first = positions.get(start);
              TextPosition last = positions.get(start + word.length() - 1);
              words.put(word, new float[] {first.getXDirAdj(), last.getXDirAdj() + last.getWidthDirAdj(), first.getYDirAdj()});
            }
            start += word.length() + 1;
          }
        }
      };
      stripper.setEndPage(1);
      stripper.getText(document);
    }
    return words;
  }

  @Test
  void boxesOfARowStandAtTheMarginEdgesAndTheCentreBoxIsCentred() throws Exception {
    Map<String, float[]> words = words("<style>@page { size: A4; margin: 2cm;"
        + " @top-left { content: \"A long report title with many short words in it to see\" } @top-right { content: \"Chapter\" }"
        + " @bottom-left { content: \"Company\" } @bottom-center { content: \"Confidential\" }"
        + " @bottom-right { content: \"Page \" counter(page) \" of \" counter(pages) } }</style><p>Body text.</p>");
    for (String word : new String[] {"A", "see", "Chapter", "Company", "Confidential", "Page"}) {
      assertTrue(words.containsKey(word), word + " is not on the page: " + words.keySet());
    }
    // the margin edges of A4 (595.3pt) with 2cm (56.7pt) margins
    assertEquals(56.7f, words.get("A")[0], 0.5f, "top left");
    assertEquals(56.7f, words.get("Company")[0], 0.5f, "bottom left");
    assertEquals(538.6f, words.get("Chapter")[1], 0.5f, "top right");
    assertEquals(538.6f, words.get("1")[1], 0.5f, "bottom right");
    assertEquals(297.6f, (words.get("Confidential")[0] + words.get("Confidential")[1]) / 2, 0.5f, "bottom centre");
    // the left box is as wide as its text on one line, which fits beside the right one
    assertEquals(words.get("A")[2], words.get("see")[2], 0.5f, "the top left text wrapped");
  }

  @Test
  void aLargerPageFontSizeScalesTheInitialSize() throws Exception {
    // the page has no parent style; its margin box inherits the scaled size
    String page = "@page { size: A6; @top-center { content: \"Head\" } }";
    float[] plain = words("<style>" + page + "</style><p>Body</p>").get("Head");
    float[] larger = words("<style>" + page + " @page { font-size: larger }</style><p>Body</p>").get("Head");
    assertEquals(1.2f, (larger[1] - larger[0]) / (plain[1] - plain[0]), 0.02f, "width of the larger text");
  }
}
