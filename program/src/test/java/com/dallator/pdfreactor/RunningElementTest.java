package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A running element (position: running(name)) shown by a page margin box's content: element(name). */
class RunningElementTest {

  @Test
  void theRunningElementStandsInTheTopMarginOfEachPage() throws Exception {
    String html = "<style>@page { size: A5; margin: 2cm; @top-center { content: element(hdr) } }"
        + " .hdr { position: running(hdr) } h1 { break-before: page }</style>"
        + "<div class=\"hdr\">Running header text</div><p>Body text.</p><h1>Second page</h1>";
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      int contentPages = 0;
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        List<Float> baselines = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        PDFTextStripper stripper = new PDFTextStripper() {
          @Override
          protected void writeString(String text, List<TextPosition> positions) {
            if (text.contains("Running header text")) {
              baselines.add(positions.get(0).getYDirAdj());
            }
            body.append(text);
          }
        };
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        stripper.getText(document);
        if (body.indexOf("Body text.") < 0 && body.indexOf("Second page") < 0) {
          continue; // a page the converter adds
        }
        contentPages++;
        // once on the page, above the page area (2cm = 56.7pt): out of the flow, in the margin box
        assertEquals(1, baselines.size(), "page " + page + ": " + body);
        assertTrue(baselines.get(0) < 56.7f, "page " + page + ": baseline at " + baselines.get(0));
      }
      assertEquals(2, contentPages);
    }
  }
}
