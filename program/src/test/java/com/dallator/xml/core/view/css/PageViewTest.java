package com.dallator.xml.core.view.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.JXMLComponentPageable;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.pdfreactor.resources.ResourceAnchor;
import com.dallator.util.text.XMLSource;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The page view (view.css) that the preview GUI and the editor show, built headless as the GUI's view
 * panel builds it: an editor component with the XHTML kit and the converter's user agent sheet.
 */
class PageViewTest {

  private final List<LogRecord> errors = new ArrayList<>();

  private EditorComponent view(String body, boolean paged) throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument("<html><head><style>@page { margin: 2cm; @bottom-right { content: \"Page \" counter(page) \" of \" counter(pages) } }</style></head><body>"
        + body + "</body></html>");
    DocumentLoader2 loader = new DocumentLoader2();
    loader.setParseMode(2);
    loader.setCleanupLevel(2);
    XMLContainer container = new XMLContainer();
    container.setDocument(loader.process(source).getDocument());
    container.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
    EditorComponent view = new EditorComponent();
    view.setEditorKit(new XHTMLEditorKit());
    new UserAgentStyleSheet(view, UrlUtil.findResource(ResourceAnchor.class, "pdfreactor-xhtml.css"));
    view.setSize(1000, 800);
    view.setPageMode(paged ? EditorComponent.PAGE_MODE_SINGLE_SIDED : EditorComponent.PAGE_MODE_CONTINUOUS);
    Logger logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      public void publish(LogRecord record) {
        if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
          errors.add(record);
        }
      }
      public void flush() { }
      public void close() { }
    });
    view.getViewRoot().getLog().setLogger(logger);
    view.init(container);
    return view;
  }

  /** The first box of the element whose text is the given text. */
  private static BlockBox box(BlockBox box, String element, String text) {
    Node node = box.getNode();
    if (node != null && node.getNodeName().equals(element) && node.getTextContent().equals(text)) {
      return box;
    }
    for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      BlockBox found = box(child, element, text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void assertLaidOut(BlockBox box) {
    assertEquals(com.dallator.xml.core.view.UpdateLevel.NORMAL, box.getLayoutState(), box.toString());
    for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      assertLaidOut(child);
    }
  }

  private static String text(BlockBox box) {
    StringBuilder text = new StringBuilder();
    if (box instanceof InlineBox && ((InlineBox) box).getTextData() != null) {
      text.append(box.getTextData().getLayoutText());
    }
    for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      text.append(text(child));
    }
    return text.toString();
  }

  /** The first row, from above the box to below it, drawn over the box's whole width, as an offset from its top; -99 if none. */
  private static int lineAcross(BufferedImage image, BoxRect box) {
    for (int y = Math.round(box.y) - 3; y <= Math.round(box.getBottom()) + 3; y++) {
      boolean drawn = true;
      for (int x = Math.round(box.x) + 1; drawn && x < Math.round(box.getRight()) - 1; x++) {
        drawn = (image.getRGB(x, y) & 0xff) < 240;
      }
      if (drawn) {
        return y - Math.round(box.y);
      }
    }
    return -99;
  }

  @Test
  void textDecorationsAreDrawn() throws Exception {
    EditorComponent view = view("<p>An <u>under</u> and <span style=\"text-decoration: line-through\">struck</span> and "
        + "<span style=\"text-decoration: overline\">over</span> word.</p>", false);
    ViewRoot root = view.getViewRoot();
    BufferedImage image = new BufferedImage(600, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 600, 100);
    view.paint(g);
    g.dispose();
    int under = lineAcross(image, box(root, "u", "under").getBorderBox());
    int struck = lineAcross(image, box(root, "span", "struck").getBorderBox());
    int over = lineAcross(image, box(root, "span", "over").getBorderBox());
    // each word has its line: the overline above the line-through, the line-through above the underline
    assertTrue(over > -99 && struck > over && under > struck, "overline " + over + ", line-through " + struck + ", underline " + under);
  }

  @Test
  void aBoxWithHiddenOverflowCutsItsContentAtItsPaddingEdge() throws Exception {
    EditorComponent view = view("<div style=\"width: 40px; height: 20px; overflow: hidden\">"
        + "<div style=\"width: 100px; height: 100px; background: red\"></div></div>", false);
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 200);
    view.paint(g);
    g.dispose();
    BoxRect box = box(view.getViewRoot(), "div", "").getBorderBox();
    assertEquals(0xff0000, image.getRGB(Math.round(box.x) + 20, Math.round(box.y) + 10) & 0xffffff, box.toString());
    assertEquals(0xffffff, image.getRGB(Math.round(box.x) + 20, Math.round(box.y) + 50) & 0xffffff, box.toString());
  }

  @Test
  void aBoxClippedToItsMarginBoxWithASquareCornerIsDrawn() throws Exception {
    EditorComponent view = view("<div style=\"width: 100px; height: 40px; background: red; border-radius: 0 10px; clip-path: margin-box\"></div>", false);
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 200);
    view.paint(g);
    g.dispose();
    BoxRect box = box(view.getViewRoot(), "div", "").getBorderBox();
    assertEquals(0xff0000, image.getRGB(Math.round(box.x) + 50, Math.round(box.y) + 20) & 0xffffff, box.toString());
  }

  @Test
  void tablesLayOutTheirRowsAndTheBlocksAfterThem() throws Exception {
    EditorComponent view = view("<p>Before</p><table border=\"1\"><tr><td>A1</td><td>B1</td></tr><tr><td>A2</td><td>B2</td></tr></table>"
        + "<table><tbody><tr><td>C1</td></tr></tbody><tbody><tr><td>C2</td></tr></tbody></table>"
        + "<table style=\"border-collapse: collapse\"><tr><td style=\"border: 1px solid\">D1</td></tr><tr><td>D2</td></tr></table>"
        + "<p>After</p>", true);
    ViewRoot root = view.getViewRoot();
    assertLaidOut(root);
    BoxRect a1 = box(root, "td", "A1").getBorderBox();
    BoxRect b1 = box(root, "td", "B1").getBorderBox();
    BoxRect a2 = box(root, "td", "A2").getBorderBox();
    // auto-width columns take their content's width, cells stand side by side, rows stack
    assertTrue(a1.width > 10 && b1.x >= a1.getRight() && a2.y >= a1.getBottom(), a1 + " " + b1 + " " + a2);
    // each row group, and the collapsed table, holds its rows one below the other
    assertTrue(box(root, "td", "C2").getBorderBox().y >= box(root, "td", "C1").getBorderBox().getBottom());
    assertTrue(box(root, "td", "D2").getBorderBox().y >= box(root, "td", "D1").getBorderBox().getBottom());
    assertTrue(box(root, "p", "After").getBorderBox().y > box(root, "td", "D2").getBorderBox().getBottom());
    assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
  }

  @Test
  void imagesShowAndMarginBoxesCountPages() throws Exception {
    BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    EditorComponent view = view("<p>Image <img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())
        + "\"/></p><h1 style=\"page-break-before: always\">Two</h1>", true);
    ViewRoot root = view.getViewRoot();
    BlockBox img = box(root, "img", "");
    assertNotNull(img.getReplacedElement());
    assertEquals(60, img.getReplacedElement().getIntrinsicWidth(), 0.5f);
    assertEquals(40, img.getReplacedElement().getIntrinsicHeight(), 0.5f);
    assertEquals(2, root.getPageCount());
    assertTrue(text(root.getPage(0)).contains("Page 1 of 2") && text(root.getPage(1)).contains("Page 2 of 2"), text(root));
    assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
  }

  @Test
  void selectionsArePainted() throws Exception {
    EditorComponent view = view("<p>Hello selection world.</p>", false);
    Node text = view.getDocument().getElementsByTagName("p").item(0).getFirstChild();
    view.getCaret().select(text, 6, text, 15);
    BufferedImage image = new BufferedImage(400, 80, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 80);
    view.paint(g);
    g.dispose();
    int selection = view.getCaret().getSelectionBackgroundColor().getRGB();
    int count = 0;
    for (int x = 0; x < 400; x++) {
      for (int y = 0; y < 80; y++) {
        count += image.getRGB(x, y) == selection ? 1 : 0;
      }
    }
    assertTrue(count > 100, "selection pixels: " + count);
  }

  @Test
  void printingAndEditsLayOutWholePages() throws Exception {
    EditorComponent view = view("<p>One</p><p>Two</p><h1 style=\"page-break-before: always\">Next</h1>", true);
    JXMLComponentPageable pageable = new JXMLComponentPageable(view);
    assertEquals(2, pageable.getNumberOfPages());
    PageFormat format = pageable.getPageFormat(0);
    // the sheet (A4 by default) in points, not its content area
    assertEquals(595, format.getWidth(), 1);
    BufferedImage image = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB);
    assertEquals(Printable.PAGE_EXISTS, pageable.getPrintable(0).print(image.createGraphics(), format, 0));

    // the whole content inserted again, node by node, after the first paragraph: the first page's
    // boxes pull their next twins' content back and split again
    Document document = view.getDocument();
    Node body = document.getElementsByTagName("body").item(0);
    Node after = document.getElementsByTagName("p").item(1);
    List<Node> children = new ArrayList<>();
    for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
      children.add(child);
    }
    for (Node child : children) {
      body.insertBefore(child.cloneNode(true), after);
    }
    view.getViewRoot().validate();
    assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
    assertLaidOut(view.getViewRoot());
  }

  @Test
  void theLinesOfAParagraphBrokenOverPagesGoOnOnTheNextPage() throws Exception {
    // the lines that do not fit on page 1 go into the paragraph's part on page 2, above the next paragraph
    StringBuilder words = new StringBuilder();
    for (int i = 1; i <= 40; i++) {
      words.append("word").append(i).append(' ');
    }
    EditorComponent view = view("<style>@page { size: A7; margin: 1cm }</style><p>" + words + "END.</p><p>After.</p>", true);
    ViewRoot root = view.getViewRoot();
    assertEquals(2, root.getPageCount(), text(root));
    assertTrue(text(root.getPage(1)).contains("word40 END.After."), text(root.getPage(1)));
  }

  @Test
  void aParagraphBrokenOverPagesIsBuiltAgainOnRefresh() throws Exception {
    // View › Refresh releases every box: the paragraph's part on page 2 ends the inline marker
    // registration it took when it was made, as the first part does
    StringBuilder words = new StringBuilder();
    for (int i = 1; i <= 40; i++) {
      words.append("word").append(i).append(' ');
    }
    EditorComponent view = view("<style>@page { size: A7; margin: 1cm }</style><p>" + words + "END.</p><p>After.</p>", true);
    ViewRoot root = view.getViewRoot();
    root.rebuildViewTree();
    assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
    assertTrue(text(root.getPage(1)).contains("word40 END.After."), text(root));
  }

  @Test
  void theParagraphOfATableCellGoesOnOverPagesWhenTheZoomLaysThePagesOutAgain() throws Exception {
    // page 1 laid out again takes the cell's part on page 2 back and splits the cell anew, while
    // that row's column map, laid out without it, has no cell in the first column
    StringBuilder words = new StringBuilder();
    for (int i = 1; i <= 100; i++) {
      words.append("word").append(i).append(' ');
    }
    EditorComponent view = view("<style>@page { size: A7; margin: 1cm }</style><table><tr><td><p>" + words
        + "END.</p></td><td>Side</td></tr></table><p>After.</p>", true);
    view.setZoom(1.5f);
    ViewRoot root = view.getViewRoot();
    assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
    assertTrue(text(root.getPage(root.getPageCount() - 1)).contains("word100 END.After."), text(root));
  }

  @Test
  void theFirstPageKeepsItsTopMarginWhenTheZoomLaysThePagesOutAgain() throws Exception {
    // a top margin is truncated on a page after a break, as in the PDF; page 1, which has a page
    // after it once the pages are laid out again, keeps it
    StringBuilder words = new StringBuilder();
    for (int i = 1; i <= 40; i++) {
      words.append("word").append(i).append(' ');
    }
    EditorComponent view = view("<style>@page { size: A7; margin: 1cm }</style><p>" + words + "END.</p>", true);
    ViewRoot root = view.getViewRoot();
    float top = box(root, "p", words + "END.").getBorderBox().y;
    view.setZoom(1.5f);
    assertEquals(2, root.getPageCount(), text(root));
    assertEquals(top, box(root, "p", words + "END.").getBorderBox().y, 0.5f);
  }

  @Test
  void blocksAfterAForcedBreakFillItsPage() throws Exception {
    // each page that follows the first takes in the next twin's blocks as long as they fit
    EditorComponent view = view("<h1>One</h1><p>First.</p><h1 style=\"page-break-before: always\">Two</h1><p>A.</p><p>B.</p>", true);
    ViewRoot root = view.getViewRoot();
    assertEquals(2, root.getPageCount(), text(root));
    assertTrue(text(root.getPage(1)).startsWith("TwoA.B."), text(root.getPage(1)));
  }

  @Test
  void aForcedBreakAfterHoldsWhenTheZoomLaysThePagesOutAgain() throws Exception {
    // the GUI's second document changes the fit zoom when its page size differs, and the pages are
    // laid out again: the block after the break must not be pulled back onto the first page
    EditorComponent view = view("<p>A.</p><div style=\"page-break-after: always\"></div><p>B.</p>", true);
    view.setZoom(1.5f);
    ViewRoot root = view.getViewRoot();
    assertEquals(2, root.getPageCount(), text(root));
    assertTrue(text(root.getPage(1)).startsWith("B."), text(root.getPage(1)));
  }

  @Test
  void windowHeightFitsTheSheetAndAWiderPageScrollsToItsRightEdge() throws Exception {
    // the GUI's start zoom: the view in a scroll pane fits the whole A4 sheet, @page margins included
    EditorComponent view = view("<p>One</p>", true);
    JScrollPane pane = new JScrollPane(view);
    pane.setSize(900, 660);
    pane.doLayout();
    int viewHeight = pane.getViewport().getExtentSize().height;
    view.setZoomMode(EditorComponent.ZOOM_MODE_WINDOW_HEIGHT);
    ViewRoot root = view.getViewRoot();
    PageBox page = root.getPage(0);
    float sheetHeight = root.getCssPixel(page.getMarginBoxHeight()) * view.getZoom();
    assertEquals(viewHeight - 40 * view.getZoom(), sheetHeight, 1);
    // at 200 % the page is wider than the view: the view's preferred width reaches the page's right edge
    view.setZoom(2f);
    assertTrue(view.getPreferredSize().width >= root.getCssPixel(page.getMarginBoxX() + page.getMarginBoxWidth()) * 2, view.getPreferredSize().toString());
  }

  @Test
  void anInlineInAnInlineSitsOnTheLinesBaseline() throws Exception {
    // the line's fragment of <b> is the <i>'s: its baseline and place are the <b>'s, not the <i>'s
    EditorComponent view = view("<p>Last <i><b>paragraph</b></i>.</p>", false);
    ViewRoot root = view.getViewRoot();
    BlockBox last = box(root, "#text", "Last ");
    BlockBox bold = box(root, "strong", "paragraph");
    assertEquals(last.getBorderBox().y + last.getBaseline(), bold.getBorderBox().y + bold.getBaseline(), 0.5f);
    assertEquals(bold.getBorderBox().height, box(root, "p", "Last paragraph.").getContentBoxHeight(), 0.5f);
  }

  /** The colour 5 CSS pixels below and right of the box-shadowed div, the page laid out at the given output resolution. */
  private int shadow(int resolution) throws Exception {
    return shadow(resolution, "box-shadow: 10px 10px 3px gray; border: 1px solid", true, 5);
  }

  /** The colour the given CSS pixels below and right of the bottom right corner of a div with the given style. */
  private int shadow(int resolution, String style, boolean paged, int offset) throws Exception {
    EditorComponent view = view("<div style=\"width: 100px; height: 40px; " + style + "\"></div>", paged);
    view.setOutputDeviceResolution(resolution);
    ViewRoot root = view.getViewRoot();
    root.validate();
    BoxRect div = box(root, "div", "").getBorderBox();
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 200);
    view.paint(g);
    assertTrue(errors.isEmpty(), () -> errors.get(0).getMessage());
    Point2D corner = root.getTransform().transform(new Point2D.Float(div.getRight(), div.getBottom()), null);
    return image.getRGB((int) corner.getX() + offset, (int) corner.getY() + offset) & 0xffffff;
  }

  @Test
  void boxShadowsAreDrawn() throws Exception {
    // the preview keeps the group's filtered image as a copy: Batik's filter chain lists its sources'
    // property names, which an image without properties answers with null
    assertEquals(0x808080, shadow(96));
  }

  @Test
  void boxShadowsAreDrawnInThePreviewsLayoutUnits() throws Exception {
    // the preview lays out in 2400 dpi units, 25 to a CSS pixel: the group's image takes in the
    // shadow's offset and blur, given in CSS pixels
    assertEquals(0x808080, shadow(2400));
  }

  @Test
  void theContinuousViewDrawsBoxShadowsAndOpacity() throws Exception {
    // the inspector's continuous view clips paint groups to its continuous box, as tall as the document
    assertEquals(0x808080, shadow(96, "box-shadow: 10px 10px 3px gray; border: 1px solid", false, 5));
    assertEquals(0xb2b2b2, shadow(96, "opacity: 0.3; background: black", false, -5));
  }

  @Test
  void collapsedTablesSpanCellsAndDrawTheLinesBetweenRows() throws Exception {
    EditorComponent view = view("<style>td { border: 2px solid black }</style><table style=\"border-collapse: collapse\">"
        + "<tr><td>A1</td><td>B1</td></tr><tr><td colspan=\"2\">Wide</td></tr></table>", true);
    ViewRoot root = view.getViewRoot();
    BoxRect a1 = box(root, "td", "A1").getBorderBox();
    assertEquals(box(root, "td", "B1").getBorderBox().getRight(), box(root, "td", "Wide").getBorderBox().getRight(), 1);
    BufferedImage image = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 1000, 800);
    view.paint(g);
    g.dispose();
    // the line between the rows, below the middle of A1
    int dark = 0;
    for (int y = (int) a1.getBottom() - 2; y <= (int) a1.getBottom() + 2; y++) {
      dark += (image.getRGB((int) (a1.x + a1.width / 2), y) & 0xff) < 128 ? 1 : 0;
    }
    assertTrue(dark > 0, "no line between the rows at " + a1);
  }

  @Test
  void pageOneOfALeftToRightDocumentIsARightPage() throws Exception {
    // as in the PDF: page 1 takes the :right rules, page 2 the :left ones
    EditorComponent view = view("<style>@page :right { @bottom-left { content: \"RIGHT\" } } @page :left { @bottom-left { content: \"LEFT\" } }</style>"
        + "<p>One</p><p style=\"page-break-before: always\">Two</p>", true);
    ViewRoot root = view.getViewRoot();
    assertTrue(text(root.getPage(0)).contains("RIGHT") && text(root.getPage(1)).contains("LEFT"), text(root));
  }

  @Test
  void aBreakBeforeRightGoesToARightPage() throws Exception {
    // as in the PDF: One on right page 1, a blank left page 2, Two on right page 3; the print layout too
    EditorComponent view = view("<style>h1 { break-before: right }</style><h1>One</h1><h1>Two</h1>", true);
    ViewRoot root = view.getViewRoot();
    assertEquals(3, root.getPageCount(), text(root));
    assertTrue(root.getPage(0).isRightPage() && text(root.getPage(0)).startsWith("One") && text(root.getPage(2)).startsWith("Two"), text(root));
    assertEquals(3, new JXMLComponentPageable(view).getNumberOfPages());
  }

  @Test
  void targetCountersKeepTheirPagesWhenTheViewIsBuiltAgain() throws Exception {
    // View › Refresh and a second load of the address build the boxes anew: each heading, laid out
    // on its page after the links, refreshes the page numbers of the links that point to it
    EditorComponent view = view("<style>h1 { break-before: page } a.one::after { content: target-counter(attr(href), page) }"
        + " a.two::after { content: \" (page \" target-counter(attr(href), page) \")\" }</style>"
        + "<p><a class=\"one\" href=\"#c2\">Two is on page </a></p><p><a class=\"two\" href=\"#c3\">Three</a></p>"
        + "<h1 id=\"c2\">Two</h1><h1 id=\"c3\">Three</h1>", true);
    ViewRoot root = view.getViewRoot();
    root.rebuildViewTree();
    String text = text(root.getPage(0));
    assertTrue(text.contains("on page 2") && text.contains("(page 3)"), text);
  }

  @Test
  void aLongFloatLeavesWhatFollowsItsBoxBesideItAndAClearedBlockUnderItsEnd() throws Exception {
    StringBuilder side = new StringBuilder("<div style=\"float: left; width: 30%\">");
    for (int i = 1; i <= 40; i++) {
      side.append("<p style=\"margin: 0 0 4pt\">Skill ").append(i).append("</p>");
    }
    side.insert(0, "<style>@page { size: A5 }</style><p>Intro.</p><div%s>").append("</div>");
    // a card ended under its text is closed on page 1, what follows it beside the float; it went
    // to page 2 and the card's bottom border with it, drawn over the float's continuation
    ViewRoot card = view(side.toString().replace("%s", " style=\"border: 2px solid\"") + "<p>Card.</p></div><p>After.</p>", true).getViewRoot();
    assertTrue(text(card.getPage(0)).contains("Card.After."), text(card.getPage(0)));
    assertTrue(!box(card.getPage(0), "p", "Card.").getParent().getBorderBottomLength().isZeroPixels());
    // a block cleared past the float goes on under its end, and what follows its box after it; the
    // zoom's layout pulled it back, and with it the float's continuation, drawn over page 1
    EditorComponent view = view(side.toString().replace("%s", "") + "<p>Beside.</p><p style=\"clear: left\">Cleared.</p></div><p>After.</p>", true);
    String page1 = text(view.getViewRoot().getPage(0));
    view.setZoom(1.5f);
    assertEquals(page1, text(view.getViewRoot().getPage(0)));
    assertTrue(text(view.getViewRoot()).contains("Skill 40Cleared.After."), text(view.getViewRoot()));
  }
  @Test
  void multiColumnContentIsBalancedOverItsColumns() throws Exception {
    // nine paragraphs in three columns, three to a column, and the block after the columns below them
    StringBuilder paragraphs = new StringBuilder();
    for (int i = 1; i <= 9; i++) {
      paragraphs.append("<p>Column paragraph ").append(i).append("</p>");
    }
    EditorComponent view = view("<div style=\"column-count: 3; column-gap: 20px\">" + paragraphs + "</div><p>After</p>", true);
    ViewRoot root = view.getViewRoot();
    BoxRect p1 = box(root, "p", "Column paragraph 1").getBorderBox();
    BoxRect p4 = box(root, "p", "Column paragraph 4").getBorderBox();
    BoxRect p7 = box(root, "p", "Column paragraph 7").getBorderBox();
    BoxRect p9 = box(root, "p", "Column paragraph 9").getBorderBox();
    assertTrue(p4.x >= p1.getRight() && p7.x >= p4.getRight() && p9.x == p7.x, p1 + " " + p4 + " " + p7 + " " + p9);
    assertTrue(box(root, "p", "After").getBorderBox().y >= p9.getBottom(), p9 + " " + box(root, "p", "After").getBorderBox());
  }

  @Test
  void multiColumnContentStaysBalancedWhenTheZoomLaysItOutAgain() throws Exception {
    // the zoom balances the laid-out columns again: a trial below their height moved paragraph 3 on,
    // and the higher trials never took it back, leaving paragraph 9 in a fourth column
    StringBuilder paragraphs = new StringBuilder();
    for (int i = 1; i <= 9; i++) {
      paragraphs.append("<p>Column paragraph ").append(i).append("</p>");
    }
    EditorComponent view = view("<div style=\"column-count: 3\">" + paragraphs + "</div>", true);
    view.setZoom(1.5f);
    ViewRoot root = view.getViewRoot();
    assertEquals(box(root, "p", "Column paragraph 1").getBorderBox().x, box(root, "p", "Column paragraph 3").getBorderBox().x, 0.5f);
    assertEquals(box(root, "p", "Column paragraph 7").getBorderBox().x, box(root, "p", "Column paragraph 9").getBorderBox().x, 0.5f);
  }

  @Test
  void aFirstLetterIsDrawnOnceAndKeptWhenItsTextIsSetAgain() throws Exception {
    // the text box went on showing the letter that its ::first-letter box shows; a second view of
    // the document sets its text nodes again, which dropped the letter box and left its letter out
    EditorComponent view = view("<style>li::first-letter, p::first-letter { color: red }</style><ul><li>Apples</li></ul><p>Para</p>", true);
    ViewRoot root = view.getViewRoot();
    assertEquals("Apples", text(box(root, "li", "Apples")));
    assertEquals("Para", text(box(root, "p", "Para")));
    Node apples = view.getDocument().getElementsByTagName("li").item(0).getFirstChild();
    apples.setNodeValue("Apples");
    root.validate();
    BlockBox li = box(root, "li", "Apples");
    assertTrue(li.getFirstChild().isFirstLetterPseudoElement(), text(li));
    assertEquals("Apples", text(li));
  }

  @Test
  void fourColumnsOfWrappedParagraphsStayBalancedWhenTheZoomLaysThemOutAgain() throws Exception {
    // a column's measured height leaves out the bottom margin its last paragraph needs to stay in
    // it, so the zoom's trials up to the tallest column moved paragraphs on (2/3/2/1)
    StringBuilder paragraphs = new StringBuilder();
    for (int i = 1; i <= 8; i++) {
      paragraphs.append("<p>Para ").append(i).append(" with some words to fill the column nicely and wrap.</p>");
    }
    EditorComponent view = view("<div style=\"column-count: 4\">" + paragraphs + "</div>", true);
    view.setZoom(1.5f);
    ViewRoot root = view.getViewRoot();
    for (int i = 1; i <= 8; i += 2) {
      BoxRect first = box(root, "p", "Para " + i + " with some words to fill the column nicely and wrap.").getBorderBox();
      BoxRect second = box(root, "p", "Para " + (i + 1) + " with some words to fill the column nicely and wrap.").getBorderBox();
      assertEquals(first.x, second.x, 0.5f, "Para " + i + " " + first + " Para " + (i + 1) + " " + second);
      assertTrue(i == 1 || first.x > box(root, "p", "Para " + (i - 1) + " with some words to fill the column nicely and wrap.").getBorderBox().x, "Para " + i);
    }
  }

  @Test
  void paragraphsKeepTheirBottomMarginsInEveryColumn() throws Exception {
    // the balancing trials split paragraphs over two columns and merged them again, and the merged
    // paragraph kept the bottom margin its first part had dropped at the break
    StringBuilder paragraphs = new StringBuilder();
    for (int i = 1; i <= 8; i++) {
      paragraphs.append("<p style=\"margin: 0 0 1em\">Para ").append(i).append(" with some words to fill the column nicely and wrap.</p>");
    }
    EditorComponent view = view("<div style=\"column-count: 4\">" + paragraphs + "</div>", true);
    ViewRoot root = view.getViewRoot();
    float gap = box(root, "p", "Para 2 with some words to fill the column nicely and wrap.").getBorderBox().y
        - box(root, "p", "Para 1 with some words to fill the column nicely and wrap.").getBorderBox().getBottom();
    assertTrue(gap > 10, "gap " + gap);
    for (int i = 1; i <= 8; i += 2) {
      BoxRect first = box(root, "p", "Para " + i + " with some words to fill the column nicely and wrap.").getBorderBox();
      BoxRect second = box(root, "p", "Para " + (i + 1) + " with some words to fill the column nicely and wrap.").getBorderBox();
      assertEquals(first.x, second.x, 0.5f, "Para " + i + " " + first + " Para " + (i + 1) + " " + second);
      assertEquals(gap, second.y - first.getBottom(), 0.5f, "Para " + i + " " + first + " Para " + (i + 1) + " " + second);
    }
  }

  @Test
  void flexItemsTakeTheirFlexedWidthsAndTheirHeightsAndMargins() throws Exception {
    EditorComponent view = view("<div style=\"display: flex; width: 400px\"><div style=\"flex: 1\">FA</div><div style=\"flex: 1\">FB</div></div>"
        + "<div style=\"display: flex\"><div style=\"width: 80px; height: 30px; margin: 10px\">N1</div></div>", false);
    ViewRoot root = view.getViewRoot();
    // flex: 1 shares the row between the items; the item's height and margins make the container's height
    assertEquals(200, box(root, "div", "FA").getBorderBox().width, 0.5f);
    BlockBox item = box(root, "#text", "N1").getParent();
    assertEquals(30, item.getBorderBox().height, 0.5f);
    assertEquals(50, item.getParent().getBorderBox().height, 0.5f);
  }

  @Test
  void autoPlacedGridItemsGoBesideAnItemOnAnImplicitColumnBeforeTheGrid() throws Exception {
    EditorComponent view = view("<div style=\"display: grid; grid-template-columns: 100px 100px; width: 400px\">"
        + "<div style=\"grid-column: -4 / -3\">GN</div><div>GA</div><div>GB</div></div>", false);
    ViewRoot root = view.getViewRoot();
    // the item's cell on the column before the explicit grid is taken: the others go into the next cells of the row
    BoxRect n = box(root, "div", "GN").getBorderBox();
    BoxRect a = box(root, "div", "GA").getBorderBox();
    BoxRect b = box(root, "div", "GB").getBorderBox();
    assertTrue(a.x >= n.getRight() - 0.5f && b.x >= a.getRight() - 0.5f, n + " " + a + " " + b);
  }
}
