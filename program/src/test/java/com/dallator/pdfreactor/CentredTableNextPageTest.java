package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A table centred with auto margins that does not fit at the bottom of a page, read back from the PDF. */
class CentredTableNextPageTest {

  @Test
  void aCentredTableMovedToTheNextPageStaysCentred() throws Exception {
    String html = "<style>@page { size: A5; margin: 2cm } table { margin: 0 auto }</style>"
        + "<div style=\"height: 440pt\">Above</div><p>Some text.</p><table border=\"1\"><tr><td>North</td></tr></table>";
    float[] north = new float[3];
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          if (text.equals("North")) {
            TextPosition last = positions.get(positions.size() - 1);
            north[0] = getCurrentPageNo();
            north[1] = positions.get(0).getXDirAdj();
            north[2] = last.getXDirAdj() + last.getWidthDirAdj();
          }
        }
      }.getText(document);
    }
    assertTrue(north[0] > 1, "the table is not on a later page: " + north[0]);
    // the middle of the A5 page (419.5pt wide); the table was drawn at the left margin (66pt)
    assertEquals(209.8f, (north[1] + north[2]) / 2, 3f, "North at " + north[1] + "-" + north[2]);
  }
}
