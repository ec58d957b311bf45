package com.dallator.css;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.properties.CssPropertyValidator.ValidationMode;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.xml.core.util.CssFontUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** CSS values as the parser, the cascade and the fonts take them, through the library API where it joins them. */
class CssValuesTest {

  @Test
  void unitlessZeroIsALength() {
    assertTrue(CssPropertyValidator.isValidDeclaration("margin", "1.12em 0", ValidationMode.RO, null));
    assertTrue(CssPropertyValidator.isValidDeclaration("padding", "0 4px", ValidationMode.RO, null));
    assertFalse(CssPropertyValidator.isValidDeclaration("margin", "1 0", ValidationMode.RO, null));
  }

  @Test
  void anglesAreTakenByTheirUnit() {
    assertTrue(CssPropertyValidator.isValidDeclaration("transform", "rotate(10deg)", ValidationMode.RO, null));
    assertFalse(CssPropertyValidator.isValidDeclaration("transform", "rotate(10s)", ValidationMode.RO, null));
  }

  @Test
  void computedListsKeepTheirCommas() {
    assertArrayEquals(new String[] {"Open Sans", "serif"},
        CssFontUtil.getFamilyNames(ValueFactoryImpl.plainFactory.parseValue("\"Open Sans\", serif", CssProperty.FONT_FAMILY), null));
  }

  @Test
  void customPropertiesAndColourFunctionsReachThePage() throws Exception {
    String html = "<html><head><style>:root { --c: rgb(255, 0, 0) } h1 { color: var(--c) }"
        + " p { color: hsl(240, 100%, 50%) } h2 { color: oklch(70% 0.1 140) }</style></head>"
        + "<body><h1>Red</h1><p>Blue</p><h2>Green</h2></body></html>";
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      String content;
      try (InputStream in = document.getPage(0).getContents()) {
        content = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      }
      assertTrue(content.contains("1 0 0 rg"), content);
      assertTrue(content.contains("0 0 1 rg"), content);
      // an oklch() hue of 140 degrees is a green
      assertTrue(Pattern.compile("(?m)^([0-9.]+) ([0-9.]+) ([0-9.]+) rg$").matcher(content).results()
          .anyMatch(m -> Float.parseFloat(m.group(2)) > Float.parseFloat(m.group(1)) + 0.1f
              && Float.parseFloat(m.group(2)) > Float.parseFloat(m.group(3)) + 0.1f), content);
    }
  }

  @Test
  void textTakesTheSpecifiedSizeAndWeight() throws Exception {
    String html = "<html><body><p>plain</p><p style='font-weight: bold; font-size: 20px'>heavy</p></body></html>";
    Map<String, TextPosition> first = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) throws IOException {
          first.putIfAbsent(text.trim(), positions.get(0));
        }
      };
      stripper.setEndPage(1);
      stripper.getText(document);
    }
    // 16px and 20px in points; drawn upright, in a bold face only where asked for
    assertEquals(12, first.get("plain").getFontSizeInPt(), 0.01);
    assertEquals(15, first.get("heavy").getFontSizeInPt(), 0.01);
    assertFalse(first.get("plain").getFont().getName().contains("Oblique"), first.get("plain").getFont().getName());
    assertFalse(first.get("plain").getFont().getName().contains("Bold"), first.get("plain").getFont().getName());
    assertTrue(first.get("heavy").getFont().getName().contains("Bold"), first.get("heavy").getFont().getName());
  }
}
