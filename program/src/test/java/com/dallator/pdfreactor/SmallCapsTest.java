package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** font-variant: small-caps, read back from the PDF's glyphs. */
class SmallCapsTest {

  @Test
  void aLetterThatUppercasesToTwoKeepsTheLaterLettersOnTheirSizes() throws Exception {
    // "ß" became "SS", so every later letter took the size of the letter before it: "ENDE" came
    // out as small "END" and a full-size "E"
    String html = "<p style='font-variant: small-caps'>Fuß Ende</p>";
    List<String> glyphs = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          for (TextPosition p : positions) {
            if (!p.getUnicode().isBlank()) {
              glyphs.add(p.getUnicode() + Math.round(p.getFontSizeInPt()));
            }
          }
        }
      };
      stripper.setEndPage(1);
      stripper.getText(document);
    }
    assertEquals(List.of("E12", "N8", "D8", "E8"), glyphs.subList(3, 7), glyphs.toString());
  }
}
