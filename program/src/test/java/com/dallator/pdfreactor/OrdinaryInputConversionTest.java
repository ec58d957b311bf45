package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Ordinary input that made conversions fail: each converts with all its content. */
class OrdinaryInputConversionTest {

  private static final String SVG = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(
      ("<svg xmlns='http://www.w3.org/2000/svg' width='80' height='80'>"
          + "<rect width='80' height='80' fill='rgb(255,128,0)'/></svg>").getBytes(StandardCharsets.UTF_8));

  private static String text(byte[] pdf, int page) throws Exception {
    try (PDDocument document = Loader.loadPDF(pdf)) {
      PDFTextStripper stripper = new PDFTextStripper();
      stripper.setSortByPosition(true);
      stripper.setStartPage(page);
      stripper.setEndPage(page);
      return stripper.getText(document);
    }
  }

  private static byte[] convert(String body) throws Exception {
    return new PDFreactor().convertAsBinary(new Configuration().setDocument("<html><body>" + body + "</body></html>"));
  }

  @Test
  void listStylesOfTheCounterStyleSheet() throws Exception {
    // the sheet's additive styles (armenian, hebrew, ...) must parse, or no style of the sheet is found
    String text = text(convert("<ol style='list-style-type: lower-greek'><li>ga</li><li>gb</li></ol>"), 1);
    assertTrue(text.contains("α. ga") && text.contains("β. gb"), text);
  }

  @Test
  void captionsColumnsAndBlocksInInlines() throws Exception {
    StringBuilder columns = new StringBuilder("<div style='column-count: 3'>");
    for (int i = 1; i <= 9; i++) {
      columns.append("<p>Column paragraph ").append(i).append(" with words.</p>");
    }
    String text = text(convert("<table><caption>Cap text</caption><tr><td>Cell text</td></tr></table>"
        + columns + "</div><p>After columns</p>"
        + "<div>Outer <span>before <div>inner div</div> after</span> tail</div>"), 1);
    for (String part : new String[] {"Cap text", "Cell text", "After columns", "before", "inner div", "after", "tail"}) {
      assertTrue(text.contains(part), part + " in " + text);
    }
    for (int i = 1; i <= 9; i++) {
      assertTrue(text.contains("paragraph " + i), i + " in " + text);
    }
    // no part of a paragraph is lost where the columns break
    assertEquals(10, text.split("words\\.", -1).length, text);
    // the columns stand side by side
    assertTrue(text.lines().anyMatch(line -> line.split("Column paragraph", -1).length > 2), text);
  }

  @Test
  void svgImageInPagesAndInContinuousOutput() throws Exception {
    String doc = "<html><body style='margin: 0'><p style='margin: 0'><img src=\"" + SVG + "\"></p><p>Text after</p></body></html>";
    assertTrue(text(new PDFreactor().convertAsBinary(new Configuration().setDocument(doc)), 1).contains("Text after"));

    Configuration config = new Configuration().setDocument(doc)
        .setContinuousOutput(new Configuration.ContinuousOutput().setWidth(800))
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
    // one image as wide as the viewport (times the pixel density), as high as the content
    assertEquals(0, image.getWidth() % 800);
    int scale = image.getWidth() / 800;
    assertTrue(image.getHeight() > 80 * scale && image.getHeight() < 400 * scale, "height " + image.getHeight());
    assertEquals(0xff8000, image.getRGB(40 * scale, 40 * scale) & 0xffffff);
  }

  @Test
  void boldSvgTextInAFamilyThatIsNotInstalled() throws Exception {
    String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='100' font-family='Verdana' font-size='40'>"
        + "<text y='40'>Word</text><text y='90' font-weight='bold'>Word</text></svg>";
    String src = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    Configuration config = new Configuration().setDocument("<html><body style='margin: 0'><img src=\"" + src + "\"></body></html>")
        .setContinuousOutput(new Configuration.ContinuousOutput().setWidth(400))
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
    int scale = image.getWidth() / 400;
    int[] dark = new int[2];
    for (int y = 0; y < 100 * scale; y++) {
      for (int x = 0; x < 200 * scale; x++) {
        dark[y < 50 * scale ? 0 : 1] += (image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
      }
    }
    // the fallback face keeps the weight: the bold word is darker than the normal one
    assertTrue(dark[1] > dark[0] * 1.2, dark[0] + " normal, " + dark[1] + " bold");
  }

  @Test
  void imageWhoseAddressCleansToNothing() throws Exception {
    // the image pool gives no image for url('http:'); the box goes on without its background
    String text = text(convert("<div style=\"background-image: url('http:')\">Box text</div><p>Text after</p>"), 1);
    assertTrue(text.contains("Box text") && text.contains("Text after"), text);
  }

  @Test
  void scriptFromAnEmptyDataUrl() throws Exception {
    // a data URL may carry no data at all; the script is empty, not an error of the conversion
    Result result = new PDFreactor().convert(new Configuration().setDocument(
        "<html><head><script src='data:text/javascript,'></script></head><body><p>Body text</p></body></html>"));
    String log = result.getLog().getRecords() == null ? "" : Arrays.toString(result.getLog().getRecords());
    assertFalse(log.contains("unexpected error") || log.contains("NullPointerException"), log);
    assertTrue(text(result.getDocument(), 1).contains("Body text"));
  }

  @Test
  void xmlStyleSheetInstructionWithSingleQuotes() throws Exception {
    // the instruction's pseudo-attributes may be quoted with apostrophes as well
    String xml = "<?xml version='1.0'?><?xml-stylesheet type='text/css' href='data:text/css,chapter::before{content:\"Styled \"}'?>"
        + "<book><chapter>Chapter text</chapter></book>";
    String text = text(new PDFreactor().convertAsBinary(new Configuration().setDocument(xml)), 1);
    assertTrue(text.contains("Styled Chapter text"), text);
  }

  @Test
  void styleSheetWhoseMediaHoldsTwoSpacesInARow() throws Exception {
    // the empty word between the two spaces was read as a second media type: the sheet was left out
    String html = "<html><head><style media='print  and (color)'>p::after { content: \" from the sheet\" }</style></head>"
        + "<body><p>Body text</p></body></html>";
    String text = text(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)), 1);
    assertTrue(text.contains("Body text from the sheet"), text);
  }

  @Test
  void refusedLicenseKeyGoesOnInEvaluationMode() throws Exception {
    byte[] pdf = new PDFreactor().convertAsBinary(new Configuration()
        .setDocument("<html><body><p>Document text</p></body></html>").setLicenseKey("<license>bogus</license>"));
    try (PDDocument document = Loader.loadPDF(pdf)) {
      // the invalid-key page, the document and the evaluation page
      assertEquals(3, document.getNumberOfPages());
    }
    assertTrue(text(pdf, 1).contains("The license key is invalid"));
    assertTrue(text(pdf, 2).contains("Document text"));
  }

  @Test
  void inlineElementWhoseFirstTextIsWhiteSpaceShowsItsText() throws Exception {
    // a comment splits the element's text: its first text node is white space only, the second holds the words
    String text = text(convert("<p>Start <b> <!--c-->Hello world</b> end</p>"), 1);
    assertTrue(text.contains("Hello world"), text);
  }
}
