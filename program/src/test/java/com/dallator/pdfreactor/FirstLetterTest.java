package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** ::first-letter boxes, floated and in the line, read back from the PDF's glyphs. */
class FirstLetterTest {

  @Test
  void theFirstLetterTakesItsOwnFontSizeAndTheParagraphFollows() throws Exception {
    // the letter had the paragraph's size; once it got a box of its own, the floated box made page
    // layout fail and neither letter was shown
    String html = "<style>.f::first-letter { float: left; font-size: 3em } .i::first-letter { font-size: 2em; color: red }</style>"
        + "<p class='f'>After two years.</p><p class='i'>The first letter.</p>";
    List<String> glyphs = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          for (TextPosition p : positions) {
            glyphs.add(p.getUnicode() + Math.round(p.getFontSizeInPt()));
          }
        }
      };
      stripper.setEndPage(1);
      stripper.getText(document);
    }
    // each letter at three and two times the size of the text that follows it
    assertEquals(List.of("A36", "f12", "T24", "h12"), List.of(glyphs.get(0), glyphs.get(1), glyphs.get(16), glyphs.get(17)), glyphs.toString());
  }

  @Test
  void aListItemKeepsItsMarkerBeforeItsFirstLetter() throws Exception {
    // the letter went in before the marker: page layout failed and no bullet or number was drawn
    String html = "<style>li::first-letter { font-size: 2em }</style><ul><li>Apples</li></ul><ol><li>One</li></ol>";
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
    // the bullet and the number at the text size, each before the letter at twice that size
    assertEquals(List.of("\u202212", "A24", "p12", "p12", "l12", "e12", "s12", "112", ".12", "O24", "n12", "e12"), glyphs.subList(0, Math.min(12, glyphs.size())));
  }
}
