package com.dallator.css;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.PDPage;
import com.dallator.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.properties.CssPropertyValidator.ValidationMode;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.util.CssFontUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CSS values as the parser, the cascade and the fonts take them, through the library API where it joins them. */
class CssValuesTest {

  @Test
  void unitlessZeroIsALength() {
    assertTrue(CssPropertyValidator.isValidDeclaration("margin", "1.12em 0", ValidationMode.RO, null));
    assertTrue(CssPropertyValidator.isValidDeclaration("padding", "0 4px", ValidationMode.RO, null));
    assertFalse(CssPropertyValidator.isValidDeclaration("margin", "1 0", ValidationMode.RO, null));
  }

  @Test
  void anglesAreTakenByTheirUnit() throws IOException {
    assertTrue(CssPropertyValidator.isValidDeclaration("transform", "rotate(10deg)", ValidationMode.RO, null));
    assertFalse(CssPropertyValidator.isValidDeclaration("transform", "rotate(10s)", ValidationMode.RO, null));
    assertTrue(firstUnit("10deg").isAngle());
    assertTrue(firstUnit("1turn").isAngle());
    assertFalse(firstUnit("10ms").isAngle());
    assertTrue(firstUnit("10ms").isTime());
  }

  private static LexicalUnitImpl firstUnit(String value) throws IOException {
    return (LexicalUnitImpl) ((CSSValueImpl) new CssParser().parsePropertyValue(new InputSource(new StringReader(value)))).getFirstLexicalUnit();
  }

  @Test
  void aContentListWithAttrInsideAFunctionIsValid() {
    // attr() resolves later, so a list holding it inside target-counter() is taken as it is
    assertTrue(CssPropertyValidator.isValidDeclaration("content", "\" (page \" target-counter(attr(href), page) \")\"", ValidationMode.RO, null));
    assertTrue(CssPropertyValidator.isValidDeclaration("content", "leader(\".\") target-counter(attr(href), page)", ValidationMode.RO, null));
  }

  @Test
  void computedListsKeepTheirCommas() {
    assertArrayEquals(new String[] {"Open Sans", "serif"},
        CssFontUtil.getFamilyNames(ValueFactoryImpl.plainFactory.parseValue("\"Open Sans\", serif", CssProperty.FONT_FAMILY), null));
  }

  @Test
  void theFontShorthandSetsTheLineHeightAfterItsSlashAndTheFamily() {
    CSSStyleDeclarationImpl style = new CSSStyleDeclarationImpl();
    style.setCssText("font: 12px/30px sans-serif");
    assertEquals("30px", style.getPropertyValue("line-height"));
    assertEquals("sans-serif", style.getPropertyValue("font-family"));
  }

  @Test
  void aNumberAfterTheFlexBasisIsTheGrowFactor() {
    CSSStyleDeclarationImpl style = new CSSStyleDeclarationImpl();
    style.setCssText("flex: 10px 2");
    assertEquals("2", style.getPropertyValue("flex-grow"));
    assertEquals("1", style.getPropertyValue("flex-shrink"));
  }

  @Test
  void autoFlowTrackSizesGoToTheSideOfTheirKeyword() {
    CSSStyleDeclarationImpl style = new CSSStyleDeclarationImpl();
    style.setCssText("grid: 30px / auto-flow 100px");
    assertEquals("100px", style.getPropertyValue("grid-auto-columns"));
    assertEquals("auto", style.getPropertyValue("grid-auto-rows"));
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
  void aFailedVarInAShorthandKeepsAMoreSpecificLonghand() throws Exception {
    String html = "<html><head><style>p { margin: 0 } div { margin: var(--missing) } div.x { margin-left: 200px }</style></head>"
        + "<body><p>Start</p><div class='x'>Indented</div></body></html>";
    Map<String, TextPosition> first = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          first.putIfAbsent(text.trim(), positions.get(0));
        }
      };
      stripper.setEndPage(1);
      stripper.getText(document);
    }
    // the failed shorthand unsets its other longhands; 200px are 150pt
    assertEquals(150, first.get("Indented").getXDirAdj() - first.get("Start").getXDirAdj(), 1);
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

  @Test
  void linksImagesAndMarginBoxesTakeFunctionsAndUrls(@TempDir Path dir) throws Exception {
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("dot.png").toFile());
    byte[] png = Files.readAllBytes(dir.resolve("dot.png"));
    // attr() in the default sheet gives the links and the image sources; relative ones resolve against the base URL
    String html = "<html><head><style>@page { margin: 2cm; @bottom-right { content: \"P \" counter(page) } }</style></head><body>"
        + "<p><a href='https://example.com/a'>a</a> <a href='rel.html'>r</a> <span style='-ro-link: \"https://example.com/x\"'>x</span></p>"
        + "<p><img src='dot.png'/><img src='data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "'/></p>"
        + "<p style='font-family: serif'>serif</p><p style='font-family: monospace'>mono</p></body></html>";
    List<String> uris = new ArrayList<>();
    Map<String, String> fonts = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html).setBaseUrl(dir.toUri().toString())))) {
      PDPage page = document.getPage(0);
      for (PDAnnotation annotation : page.getAnnotations()) {
        uris.add(((PDActionURI) ((PDAnnotationLink) annotation).getAction()).getURI());
      }
      List<Object> images = new ArrayList<>();
      page.getResources().getXObjectNames().forEach(images::add);
      assertEquals(2, images.size(), "images");
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          fonts.putIfAbsent(text.trim(), positions.get(0).getFont().getName());
        }
      };
      stripper.setEndPage(1);
      stripper.getText(document);
    }
    assertTrue(fonts.keySet().stream().anyMatch(text -> text.matches("P \\d+")), "margin box: " + fonts.keySet());
    assertEquals(List.of("https://example.com/a", dir.toUri().resolve("rel.html").toString().replace("file:///", "file:/"), "https://example.com/x"), uris);
    assertTrue(fonts.get("serif").contains("Serif"), fonts.get("serif"));
    assertTrue(fonts.get("mono").contains("Mono"), fonts.get("mono"));
  }
}
