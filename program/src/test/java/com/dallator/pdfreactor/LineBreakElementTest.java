package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A br element ends its line, read back from the PDF. */
class LineBreakElementTest {

  @Test
  void aBrBreaksTheLineWhetherTheNextWordFitsBeforeItOrNot() throws Exception {
    // in the 150pt box "Springfield" does not fit after "Street address": the br was lost and the words glued
    String address = "Street address<br>Springfield 12345</div>";
    String html = "<div style=\"width:150pt\">" + address + "<div style=\"width:300pt\">" + address;
    String text;
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(new Configuration().setDocument(html)).getDocument())) {
      text = new PDFTextStripper().getText(document);
    }
    List<String> lines = Arrays.asList(text.split("\\R")).subList(0, 4);
    assertEquals(List.of("Street address", "Springfield 12345", "Street address", "Springfield 12345"), lines, text);
  }
}
