package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Elements with float: footnote go to the footnote area at the page bottom, a call in their place. */
class FootnoteTest {

  /** The text of the document and, by word, its page index and top in points. */
  private static String read(Result result, Map<String, float[]> words) throws Exception {
    String log = result.getLog().getRecords() == null ? "" : Arrays.toString(result.getLog().getRecords());
    assertFalse(log.contains("Could not layout") || log.contains("unexpected error"), log);
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      return new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) throws IOException {
          super.writeString(text, positions);
          int start = 0;
          for (String word : text.split(" ", -1)) {
            if (!word.isEmpty()) {
              TextPosition p = positions.get(start);
              words.put(word, new float[] {getCurrentPageNo() - 1, p.getYDirAdj()});
            }
            start += word.length() + 1;
          }
        }
      }.getText(document);
    }
  }

  @Test
  void footnotesLeaveACallAndGoToThePageBottom() throws Exception {
    Map<String, float[]> words = new HashMap<>();
    String text = read(new PDFreactor().convert(new Configuration().setDocument("<html><head><style>.fn{float:footnote}</style></head>"
        + "<body><p>Text with a note<span class=\"fn\">The footnote text</span> and more text.</p>"
        + "<div><p>A second<span class=\"fn\">Second note</span> one.</p></div></body></html>")), words);
    // A4 is 842 points high
    assertTrue(words.get("footnote")[1] > 800, text);

    // without call and marker styles, the default sheet numbers them
    // through the document, not in each paragraph
    assertTrue(text.contains("note1 and more text.") && text.contains("1. The footnote text")
        && text.contains("second2 one.") && text.contains("2. Second note"), text);
    // and on two pages the markers show their calls' numbers too
    text = read(new PDFreactor().convert(new Configuration().setDocument("<html><head><style>.fn{float:footnote}</style></head>"
        + "<body><p>Alpha<span class=\"fn\">First note</span> one.</p>"
        + "<p style=\"break-before: page\">Beta<span class=\"fn\">Second note</span> two.</p></body></html>")), words);
    assertTrue(text.contains("1. First note") && text.contains("2. Second note"), text);

    // with page margins, calls and markers that count, an @footnote style and notes on several pages
    StringBuilder html = new StringBuilder("<style>@page { margin: 2cm;"
        + " @footnote { background: yellow; border-top: 1px solid black; padding-top: 6pt; margin-top: 12pt } }"
        + " body { counter-reset: footnote } .fn { float: footnote; counter-increment: footnote }"
        + " .fn::footnote-call { content: '[' counter(footnote) ']' } .fn::footnote-marker { content: counter(footnote) '. ' }</style>");
    for (int i = 1; i <= 30; i++) {
      html.append("<p>Paragraph").append(i).append(" with a note<span class=\"fn\">Note").append(i)
          .append(" text.</span> and more words that go on for a while in this paragraph.</p>");
    }
    words.clear();
    Result result = new PDFreactor().convert(new Configuration().setDocument(html.toString()));
    text = read(result, words);
    for (int i = 1; i <= 30; i++) {
      assertTrue(text.contains("note[" + i + "] and") && text.contains(i + ". Note" + i + " text."), text);
      float[] call = words.get("Paragraph" + i);
      float[] note = words.get("Note" + i);
      // the note is on its call's page (or, when it does not fit under the call's line, on a later one),
      // in the lower part of it, above the bottom margin of 2cm (57 points)
      assertTrue(note[0] >= call[0], text);
      assertTrue(note[1] > 600 && note[1] < 842 - 57, text);
    }
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      BufferedImage page = new PDFRenderer(document).renderImage(0, 1f);
      int rgb = page.getRGB(300, Math.round(words.get("Note1")[1]) - 3);
      assertEquals(0xffff00, rgb & 0xffffff, "the @footnote background behind the first note");
      // its border line is drawn above the first note, its padding between them
      int line = Math.round(words.get("Note1")[1]) - 30;
      while (line < words.get("Note1")[1] && (page.getRGB(300, line) >> 8 & 0xff) > 0x80) {
        line++;
      }
      assertTrue(line < words.get("Note1")[1] - 12, "the @footnote border above the first note");
    }
  }
}
