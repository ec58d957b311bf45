package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.cos.COSName;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.PDPage;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tables, @font-face and PDF/A output of the converter, checked in the PDF (text positions, page pixels, metadata). */
class ConverterOutputTest {

  private static byte[] convert(Configuration config) throws Exception {
    return new PDFreactor().convertAsBinary(config);
  }

  private static byte[] convert(String html) throws Exception {
    return convert(new Configuration().setDocument(html));
  }

  /** The first position (page index, x and top in points) of each word of the text, by word. */
  private static Map<String, float[]> words(PDDocument document) throws Exception {
    Map<String, float[]> words = new HashMap<>();
    new PDFTextStripper() {
      @Override
      protected void writeString(String text, List<TextPosition> positions) {
        int start = 0;
        for (String word : text.split(" ", -1)) {
          if (!word.isEmpty() && !words.containsKey(word)) {
            TextPosition p = positions.get(start);
            words.put(word, new float[] {getCurrentPageNo() - 1, p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir()});
          }
          start += word.length() + 1;
        }
      }
    }.getText(document);
    return words;
  }

  private static BufferedImage page(PDDocument document, int index) throws Exception {
    // 1 pixel a point
    return new PDFRenderer(document).renderImage(index, 1f);
  }

  private static boolean isRed(int rgb) {
    return (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 80 && (rgb & 0xff) < 80;
  }

  private static boolean isDark(int rgb) {
    return (rgb >> 16 & 0xff) < 120 && (rgb >> 8 & 0xff) < 120 && (rgb & 0xff) < 120;
  }

  @Test
  void tableTakesItsWidthSpacingAndBorder() throws Exception {
    byte[] pdf = convert("<body style=\"margin:0\"><table style=\"width:300px; border-collapse:separate; border-spacing:10px;"
        + " border:3px solid red\"><tr><td>S1</td><td>S2</td></tr></table>"
        + "<table style=\"width:100%\"><tr><td style=\"width:25%\">Quarter</td><td>Rest</td></tr></table></body>");
    try (PDDocument document = Loader.loadPDF(pdf)) {
      BufferedImage image = page(document, 0);
      // the red border's extent along a row through its top edge
      int left = -1;
      int right = -1;
      for (int x = 0; x < image.getWidth(); x++) {
        if (isRed(image.getRGB(x, 1))) {
          right = x;
          left = left < 0 ? x : left;
        }
      }
      // 300px are 225pt
      assertTrue(left >= 0 && Math.abs(right - left + 1 - 225) <= 2, "red border from " + left + " to " + right);
      Map<String, float[]> words = words(document);
      // border (3px) and spacing (10px) come before the first cell: more than 9.75pt
      assertTrue(words.get("S1")[1] - left > 9.5, "S1 at " + words.get("S1")[1]);
      // the second table fills the page width (595pt), its first column a quarter of it
      float rest = words.get("Rest")[1];
      assertTrue(rest > 595 / 4f && rest < 595 / 4f + 6, "Rest at " + rest);
    }
  }

  @Test
  void longTableRepeatsItsHeaderAndFooterAndTheTextAfterFollowsItsRows() throws Exception {
    StringBuilder html = new StringBuilder("<table><thead><tr><th>HeadCell</th></tr></thead><tfoot><tr><td>FootCell</td></tr>"
        + "</tfoot><tbody>");
    for (int i = 1; i <= 80; i++) {
      html.append("<tr><td>Row").append(i).append("</td></tr>");
    }
    html.append("</tbody></table><p>After</p>"
        + "<table><thead><tr><th>Small</th></tr></thead><tbody><tr><td>B1</td></tr><tr><td>B2</td></tr></tbody></table><p>Below</p>");
    try (PDDocument document = Loader.loadPDF(convert(html.toString()))) {
      String text = new PDFTextStripper().getText(document);
      int pages = 0;
      for (int p = 0; p < document.getNumberOfPages(); p++) {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(p + 1);
        stripper.setEndPage(p + 1);
        String pageText = stripper.getText(document);
        if (pageText.contains("Row")) {
          pages++;
          assertTrue(pageText.contains("HeadCell") && pageText.contains("FootCell"), "page " + (p + 1) + ": " + pageText);
        }
      }
      assertTrue(pages >= 2, text);
      Map<String, float[]> words = words(document);
      float[] last = words.get("Row80");
      float[] after = words.get("After");
      assertTrue(after[0] > last[0] || after[2] > last[2] + 10, "Row80 " + last[2] + ", After " + after[2]);
      assertTrue(words.get("Below")[2] > words.get("B2")[2] + 10, "B2 " + words.get("B2")[2] + ", Below " + words.get("Below")[2]);
    }
  }

  @Test
  void collapsedTableDrawsEveryInnerBorderAndCentersItsSpanningCell() throws Exception {
    byte[] pdf = convert("<body style=\"margin:0\"><table style=\"border-collapse:collapse\">"
        + "<tr><td style=\"border:1px solid black; -ro-rowspan:3\">Tall</td><td style=\"border:1px solid black\">R1</td></tr>"
        + "<tr><td style=\"border:1px solid black\">R2</td></tr><tr><td style=\"border:1px solid black\">R3</td></tr></table></body>");
    try (PDDocument document = Loader.loadPDF(pdf)) {
      Map<String, float[]> words = words(document);
      // the default sheet's middle, inherited by the cells, centres the spanning cell on the middle row
      assertEquals(words.get("R2")[2], words.get("Tall")[2], 2f, "Tall " + words.get("Tall")[2] + ", R2 " + words.get("R2")[2]);
      // down through the second column: a border above each row and one below the last
      BufferedImage image = page(document, 0);
      int x = (int) words.get("R1")[1] + 3;
      int lines = 0;
      for (int y = 1; y < 120; y++) {
        if (isDark(image.getRGB(x, y)) && !isDark(image.getRGB(x, y - 1))) {
          lines++;
        }
      }
      assertTrue(lines >= 4, "horizontal borders crossed: " + lines);
    }
  }

  /** The pixels of the given colour along a row (vertical false) or column of the image, as [first, last, count]. */
  private static int[] run(BufferedImage image, boolean vertical, int at, int rgb) {
    int[] run = {-1, -1, 0};
    for (int i = 0; i < (vertical ? image.getHeight() : image.getWidth()); i++) {
      int pixel = (vertical ? image.getRGB(at, i) : image.getRGB(i, at)) & 0xffffff;
      if (Math.abs((pixel >> 16) - (rgb >> 16)) < 40 && Math.abs((pixel >> 8 & 0xff) - (rgb >> 8 & 0xff)) < 40
          && Math.abs((pixel & 0xff) - (rgb & 0xff)) < 40) {
        run[0] = run[0] < 0 ? i : run[0];
        run[1] = i;
        run[2]++;
      }
    }
    return run;
  }

  @Test
  void absolutelyPositionedBoxesTakeTheirRightInsetAndShrinkToFit() throws Exception {
    byte[] pdf = convert("<body style=\"margin:0\"><div style=\"position:relative; width:400px; height:100px\">"
        + "<div style=\"position:absolute; right:10px; top:0; width:80px; height:40px; background:#0000ff\"></div>"
        + "<div style=\"position:absolute; left:150px; top:60px; background:#00ff00\">Shrink</div></div></body>");
    try (PDDocument document = Loader.loadPDF(pdf)) {
      BufferedImage image = page(document, 0);
      // 310px to 390px are 232.5pt to 292.5pt
      int[] blue = run(image, false, 10, 0x0000ff);
      assertTrue(Math.abs(blue[0] - 232.5) <= 2 && Math.abs(blue[1] - 292.5) <= 2, "blue from " + blue[0] + " to " + blue[1]);
      // from 150px (112.5pt) only as wide as its text, not to the container's end (300pt)
      int[] green = run(image, false, 46, 0x00ff00);
      assertTrue(green[0] >= 111 && green[0] <= 118 && green[1] < 180, "green from " + green[0] + " to " + green[1]);
    }
  }

  @Test
  void inlineBlocksAndFlexItemsAreAsTallAsTheirContent() throws Exception {
    byte[] pdf = convert("<body style=\"margin:0\"><div style=\"display:inline-block; width:100px; background:#ff0000\">IB</div>"
        + "<div style=\"display:flex\"><div style=\"flex:1; background:#00ff00\">A<br/>B</div>"
        + "<div style=\"flex:1; background:#0000ff\">C</div></div></body>");
    try (PDDocument document = Loader.loadPDF(pdf)) {
      BufferedImage image = page(document, 0);
      // one line of text (about 14pt) for the inline-block
      int[] red = run(image, true, 60, 0xff0000);
      assertTrue(red[2] >= 10, "inline-block " + red[2] + "pt high");
      // the flex items share the width, and the one-line item is stretched to the two-line one
      int[] green = run(image, true, 150, 0x00ff00);
      int[] blue = run(image, true, 450, 0x0000ff);
      assertTrue(green[2] >= 20 && Math.abs(blue[2] - green[2]) <= 2 && blue[0] == green[0], "flex items " + green[2] + "pt and "
          + blue[2] + "pt high");
    }
  }

  @Test
  void fontFaceOfALocalTrueTypeFileIsUsed(@TempDir Path dir) throws Exception {
    Path font = Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");
    assumeTrue(Files.isRegularFile(font));
    // beside the document, so that the default security settings let it be read
    Files.copy(font, dir.resolve("mono.ttf"));
    Path html = Files.writeString(dir.resolve("doc.html"), "<html><head><style>@font-face { font-family: MyMono;"
        + " src: url(\"mono.ttf\") format(\"truetype\") }</style></head><body><p style=\"font-family: MyMono\">mono</p></body></html>");
    try (PDDocument document = Loader.loadPDF(convert(new Configuration().setDocument(html.toUri().toString())))) {
      List<String> fonts = new ArrayList<>();
      PDPage page = document.getPage(0);
      for (COSName name : page.getResources().getFontNames()) {
        fonts.add(page.getResources().getFont(name).getName());
      }
      assertTrue(fonts.stream().anyMatch(name -> name.endsWith("DejaVuSansMono")), fonts.toString());
    }
  }

  @Test
  void aRotatedRepeatingRadialGradientKeepsItsRings() throws Exception {
    byte[] pdf = convert("<body style=\"margin:0\"><div style=\"width:200px; height:200px; transform:rotate(90deg);"
        + " background:repeating-radial-gradient(circle, red 0, red 10px, blue 10px, blue 20px)\"></div></body>");
    try (PDDocument document = Loader.loadPDF(pdf)) {
      BufferedImage image = page(document, 0);
      int red = 0;
      for (int x = 0; x < 150; x++) {
        red += isRed(image.getRGB(x, 75)) ? 1 : 0;
      }
      // its radius was measured as 0, so the box was filled with one blend of the colours
      assertTrue(red > 30, red + " red pixels");
    }
  }

  @Test
  void anImageRoundedAcrossKeepsItsProportionsDown() throws Exception {
    BufferedImage tile = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = tile.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 40, 20);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(tile, "png", png);
    byte[] pdf = convert("<body style=\"margin:0\"><div style=\"width:250px; height:100px; background-image:url(data:image/png;base64,"
        + Base64.getEncoder().encodeToString(png.toByteArray()) + "); background-repeat:round no-repeat\"></div></body>");
    try (PDDocument document = Loader.loadPDF(pdf)) {
      // six tiles 41.67px wide fill the 250px, so each is 20.83px (15.6pt) high, not 83.3px
      int[] red = run(page(document, 0), true, 20, 0xff0000);
      assertTrue(red[0] <= 1 && Math.abs(red[1] - 15) <= 2, "tiles from " + red[0] + " to " + red[1]);
    }
  }

  @Test
  void pdfaConformanceIsIdentifiedInTheMetadata() throws Exception {
    String[][] cases = {{"PDFA3A", "3", "A"}, {"PDFA1B", "1", "B"}, {"PDFA2U", "2", "U"}};
    for (String[] c : cases) {
      byte[] pdf = convert(new Configuration().setDocument("<html><head><title>T</title></head><body><p>A</p></body></html>")
          .setConformance(Configuration.Conformance.valueOf(c[0])));
      try (PDDocument document = Loader.loadPDF(pdf)) {
        String xmp = new String(document.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
        assertTrue(xmp.contains("<pdfaid:part>" + c[1] + "</pdfaid:part>") && xmp.contains("<pdfaid:conformance>" + c[2]
            + "</pdfaid:conformance>"), c[0] + ": " + xmp);
        assertEquals("GTS_PDFA1", document.getDocumentCatalog().getOutputIntents().get(0).getCOSObject()
            .getNameAsString(COSName.S), c[0]);
        assertTrue(document.getDocumentInformation().getCOSObject().getItem("GTS_PDFXVersion") == null, c[0]);
      }
    }
  }
}
