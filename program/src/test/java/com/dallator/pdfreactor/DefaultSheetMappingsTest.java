package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.dallator.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.dallator.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.dallator.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The default XHTML style sheet maps plain HTML onto the engine's own properties. */
class DefaultSheetMappingsTest {

  private static final String HTML = "<html><head><title>Sheet Doc</title><meta name=\"author\" content=\"Jane Roe\"></head><body>"
      + "<h1>Chapter</h1><p><a href=\"#plain\">to plain</a> <a href=\"#named\">to named</a></p><h2>Section</h2>"
      + "<table><tr><td colspan=\"2\">Wide spanning cell here</td></tr><tr><td>x1</td><td>x2</td></tr></table>"
      + "<table><tr><td rowspan=\"2\">Tall</td><td>r1</td></tr><tr><td>r2</td></tr></table>"
      + "<ol><li>Outer one<ol><li>Inner one</li></ol></li><li>Outer two</li></ol>"
      + "<ol start=\"4\"><li>Four</li></ol><ol><li value=\"10\">Ten</li><li>Eleven</li></ol>"
      + "<ol reversed start=\"3\"><li>Three</li><li>Two</li></ol><ol reversed><li>Rthree</li><li>Rtwo</li><li>Rone</li></ol>"
      + "<p id=\"plain\">Plain target</p><p><a name=\"named\">Named target</a></p></body></html>";

  /** The glyphs of the pages in the order drawn. */
  private static final class Glyphs extends PDFTextStripper {
    final List<TextPosition> glyphs = new ArrayList<>();

    @Override
    protected void processTextPosition(TextPosition text) {
      glyphs.add(text);
    }

    /** x of the word's first glyph and of its last glyph's end. */
    float[] find(String word) {
      for (int i = 0; i + word.length() <= glyphs.size(); i++) {
        StringBuilder found = new StringBuilder();
        for (int j = 0; j < word.length(); j++) {
          found.append(glyphs.get(i + j).getUnicode());
        }
        if (found.toString().equals(word)) {
          TextPosition last = glyphs.get(i + word.length() - 1);
          return new float[] { glyphs.get(i).getX(), last.getX() + last.getWidth() };
        }
      }
      throw new AssertionError(word + " not drawn");
    }
  }

  @Test
  void mapsHtmlOntoEngineProperties() throws Exception {
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(HTML)))) {
      assertEquals("Sheet Doc", document.getDocumentInformation().getTitle());
      assertEquals("Jane Roe", document.getDocumentInformation().getAuthor());

      PDOutlineItem chapter = document.getDocumentCatalog().getDocumentOutline().getFirstChild();
      assertEquals("Chapter", chapter.getTitle());
      assertEquals("Section", chapter.getFirstChild().getTitle());

      PDFTextStripper stripper = new PDFTextStripper();
      stripper.setEndPage(1);
      String text = stripper.getText(document).replaceAll("\\s", "");
      for (String item : new String[] { "1.Innerone", "2.Outertwo", "4.Four", "10.Ten", "11.Eleven", "3.Three", "2.Two", "3.Rthree", "2.Rtwo", "1.Rone" }) {
        assertTrue(text.contains(item), item + " in " + text);
      }

      Glyphs glyphs = new Glyphs();
      glyphs.setEndPage(1);
      glyphs.getText(document);
      // the spanning cell is wider than the first column, the spanned cell keeps the second column
      assertTrue(glyphs.find("x2")[0] < glyphs.find("here")[1]);
      assertEquals(glyphs.find("r1")[0], glyphs.find("r2")[0], 0.5);

      // both internal links go to the first page, which holds their targets
      assertEquals(List.of(0, 0), linkTargets(document));
    }
  }

  @Test
  void linksToTargetOnLaterPage() throws Exception {
    String html = "<html><body><p><a href=\"#far\">to far</a></p><p id=\"far\" style=\"page-break-before: always\">Far target</p></body></html>";
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      assertEquals(List.of(pageOf(document, "Far target")), linkTargets(document));
    }
  }

  /** The page index of each internal link's destination on the first page. */
  private static List<Integer> linkTargets(PDDocument document) throws Exception {
    List<Integer> targets = new ArrayList<>();
    for (PDAnnotation annotation : document.getPage(0).getAnnotations()) {
      if (annotation instanceof PDAnnotationLink && ((PDAnnotationLink) annotation).getAction() instanceof PDActionGoTo) {
        targets.add(((PDPageDestination) ((PDActionGoTo) ((PDAnnotationLink) annotation).getAction()).getDestination()).retrievePageNumber());
      }
    }
    return targets;
  }

  private static int pageOf(PDDocument document, String text) throws Exception {
    PDFTextStripper stripper = new PDFTextStripper();
    for (int page = 1; page <= document.getNumberOfPages(); page++) {
      stripper.setStartPage(page);
      stripper.setEndPage(page);
      if (stripper.getText(document).contains(text)) {
        return page - 1;
      }
    }
    return -1;
  }

  @Test
  void drawsInlineSvg() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"50\">"
            + "<rect width=\"100\" height=\"50\" fill=\"#800080\"/></svg></body></html>")
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
    assertNotNull(image);
    int purple = 0;
    for (int y = 0; y < 120; y++) {
      for (int x = 0; x < 200; x++) {
        if ((image.getRGB(x, y) & 0xffffff) == 0x800080) {
          purple++;
        }
      }
    }
    // 100 x 50 CSS pixels at 96 dpi
    assertTrue(purple > 4000, "purple pixels: " + purple);
  }
}
