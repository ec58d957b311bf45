package com.dallator.edf;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.util.StringToolkit;
import com.dallator.util.awt.StringPainter;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.model.style.MediaAcceptorImpl;
import com.dallator.xml.core.ui.xhtml.FormController;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PaintListener;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;
import java.util.Map;

/**
 * A <code>Pageable</code> implementation that prints a <code>EditorComponent</code>'s contents.
 *
 * @see EditorComponent
 */
public class JXMLComponentPageable implements Pageable {

  /**
   * CSS property, read inherited from the box's style, that picks the string painter's draw
   * method.
   */
  public static final String RO_DRAWSTRING_METHOD_PROPERTY = "-ro-drawstring-method";
  public static final String RO_POSITION_CHARACTERS_PROPERTY = "-ro-position-characters";

  public static final String NORMAL = "normal";
  public static final String STRING = "string";
  public static final String ATTRIBUTED_STRING = "attributedString";
  public static final String GLYPH = "glyph";

  final ViewRoot viewRoot = new ViewRoot();

  private Printable printable;

  /**
   * Builds a separate print layout: the XML container is cloned and styled for "print" media, so
   * paginating never changes the component's own view.
   */
  public JXMLComponentPageable(EditorComponent component) {
    ViewRoot componentViewRoot = component.getViewRoot();
    StyleResolver componentCSSStyledDocument = componentViewRoot.getCSSStyledDocument();

    XMLContainer container = (XMLContainer) component.getXMLContainer().clone();
    StyleResolver cssStyledDocument = StyledDocumentSupport.create(container.getDocument());
    StyledDocumentSupport.shareStyledDocumentProperties(cssStyledDocument, componentCSSStyledDocument, container, true);
    Map applicationProperties = cssStyledDocument.copyProperties();
    if (applicationProperties != null && !applicationProperties.isEmpty()) {
      // The application properties are copied so print-side changes do not reach the shared map.
      applicationProperties = new HashMap(applicationProperties);
      cssStyledDocument.setProperties((HashMap) applicationProperties);
    }
    cssStyledDocument.setMediaAcceptor(new MediaAcceptorImpl("print"));
    // Page 1 takes the document's side, as in the component's view (see EditorComponent).
    cssStyledDocument.setLeftFirst(cssStyledDocument.getPageLayout().isFirstPageRight());

    viewRoot.shareViewRootProperties(componentViewRoot, false);
    FormController xhtmlModule = new FormController(false);
    viewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", xhtmlModule);

    // Antialiasing and fractional metrics are fixed here, and the string painter is forced to this
    // context so text measurement does not depend on the printer graphics.
    viewRoot.setFontRenderContext(new FontRenderContext(null, true, true));

    StringPainter stringPainter = viewRoot.getStringPainter();
    stringPainter.setOverwriteFRC(viewRoot.getFontRenderContext());
    viewRoot.addPaintListener(new StringPainterPaintListener(stringPainter));

    viewRoot.setAnimateImages(false);

    viewRoot.setFontSizeMultiplier(1f);

    // Images load synchronously so every page is complete when painted.
    viewRoot.setSynchronousImageLoading(true);

    viewRoot.setCSSStyledDocument(cssStyledDocument);
  }

  ViewRoot getViewRoot() {
    return viewRoot;
  }

  /**
   * Returns the number of pages.
   *
   * @return The number of pages
   */
  public int getNumberOfPages() {
    // Creating the printable first runs viewRoot.init() when needed, so the page count exists
    // before it is read.
    if (printable == null) {
      printable = new ViewRootPrintable();
    }
    return viewRoot.getPageCount();
  }

  /**
   * Returns the page format for the page specified by the pageIndex parameter.
   * <P>
   * The paper size is taken from the page box; pages wider than tall are
   * returned in landscape orientation.
   *
   * @param pageIndex The zero based index of the page whose PageFormat is being
   * requested.
   * @return The specified page's PageFormat object.
   * @throws IndexOutOfBoundsException The pageIndex specified is outside the
   * document's page range.
   */
  public PageFormat getPageFormat(int pageIndex)
      throws IndexOutOfBoundsException {
    validatePageIndex(pageIndex);

    PageFormat pageFormat = new PageFormat();
    Paper paper = new Paper();

    // Converts device units to points. At 96 dpi the factor is 0.75, so a 794 by 1123 page gives
    // 595.5 by 842.25 points.
    double scaleDpi = 72f / viewRoot.getOutputDeviceResolution();
    BlockBox boxView = viewRoot.getPage(pageIndex);

    double width = boxView.getMarginBoxWidth() * scaleDpi;
    double height = boxView.getMarginBoxHeight() * scaleDpi;
    boolean landscape = width > height;

    // Paper is always stored portrait and orientation marks it landscape. A 842 by 595 box gives a
    // 595 by 842 paper in LANDSCAPE.
    if (landscape) {
        // flip for landscape
      double temp = width;
      width = height;
      height = temp;
    }

    paper.setSize(width, height);
    paper.setImageableArea(0, 0, width, height);
    pageFormat.setPaper(paper);

    if (landscape) {
      pageFormat.setOrientation(PageFormat.LANDSCAPE);
    }
    else {
      pageFormat.setOrientation(PageFormat.PORTRAIT);
    }

    return pageFormat;
  }

  /**
   * Returns a <CODE>Printable</CODE>that can print component's content on
   * the page specified byindex.
   *
   * @param pageIndex The zero-based index of the page that the returned
   * <CODE>Printable</CODE> prints.
   * @return A <CODE>Printable</CODE> that can print component's content on
   * pageIndex of this <CODE>Pageable</CODE>.
   * @throws IndexOutOfBoundsException The pageIndex specified is outside the
   * document's page range.
   */
  public Printable getPrintable(int pageIndex)
      throws IndexOutOfBoundsException {
    validatePageIndex(pageIndex);
    // Every page index returns the same printable, which picks the page from the index given to
    // print.
    return printable;
  }

  private void validatePageIndex(int index)
      throws IndexOutOfBoundsException {
    if (printable == null) {
      printable = new ViewRootPrintable();
    }
    if ((index < 0) || (index >= getNumberOfPages())) {
      throw new IndexOutOfBoundsException("Page index " + index + " of " + getNumberOfPages());
    }
  }

  private final class ViewRootPrintable implements Printable {

    public ViewRootPrintable() {
      if (!viewRoot.isInitialized()) {
        viewRoot.init();
      }
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
      try {
        // Indexes at or past the page count return NO_SUCH_PAGE, which ends the print job.
        if (pageIndex < getNumberOfPages()) {
          Graphics2D g2 = (Graphics2D) g;

          double scaleDpi = 72f / viewRoot.getOutputDeviceResolution();
          g2.scale(scaleDpi, scaleDpi);

          BlockBox boxView = viewRoot.getPage(pageIndex);
          // Shifts the page's origin to the top-left of the imageable area.
          g2.translate(-boxView.getMarginBoxX(), -boxView.getMarginBoxY());
          viewRoot.getTreePainter().paintPage(pageIndex, g2);

          // This disposes the Graphics passed in by the print system.
          g2.dispose();

          return PAGE_EXISTS;
        }
        else {
          return NO_SUCH_PAGE;
        }
      }
      catch (Throwable t) {
        PrinterException pe = new PrinterException("Could not print page " + pageIndex);
        pe.initCause(t);
        throw pe;
      }
    }
  }

  private static final class StringPainterPaintListener implements PaintListener {

    private StringPainter stringPainter;

    public StringPainterPaintListener(StringPainter stringPainter) {
      this.stringPainter = stringPainter;
    }

    public void prePaint(BlockBox box, Graphics2D g2) {
      // The painter settings change only for boxes that draw text: text, replaced elements and
      // list markers.
      if (box.isTextFormattingContext()
          || box.isReplacedElement()
          || box.getListItemMarker() != null) {
        stringPainter.setMethod(getDrawStringMethod(box));
        stringPainter.setCharPositioning(shouldPositionCharacters(box));
      }
    }

    public void postPaint(BlockBox box, Graphics2D g2) {
    }

    public boolean isPassedDown() {
      return true;
    }

    /**
     * Inspects the CSS property.
     * @see #RO_DRAWSTRING_METHOD_PROPERTY
     * @see StringPainter
     * @param box The current box
     * @return The drawing method passed to the string painter
     */
    private int getDrawStringMethod(BlockBox box) {
      PropertyInterface propertyDeclaration = box.getComputedStyle().getPropertyDeclarationInherited(RO_DRAWSTRING_METHOD_PROPERTY);
      if (propertyDeclaration != null) {
        CSSValueImpl propertyValue = propertyDeclaration.getValue();
        if (propertyValue != null && propertyValue.isString()) {
          String drawStringMethod = propertyValue.getStringValue();
          if (StringToolkit.hasContent(drawStringMethod)) {
            // Matching ignores case. Empty or unknown values fall back to method 0, the same as
            // "normal".
            if (drawStringMethod.equalsIgnoreCase(STRING)) {
              return 1;
            }
            else if (drawStringMethod.equalsIgnoreCase(ATTRIBUTED_STRING)) {
              return 2;
            }
            else if (drawStringMethod.equalsIgnoreCase(GLYPH)) {
              return 3;
            }
            else if (drawStringMethod.equalsIgnoreCase(NORMAL)) {
              return 0;
            }
          }
        }
      }
      // default;
      return 0;
    }

    /**
     * Inspects the CSS property.
     * @see #RO_POSITION_CHARACTERS_PROPERTY
     * @see StringPainter
     * @param box The current box
     * @return true if the property is set to glyph
     */
    private boolean shouldPositionCharacters(BlockBox box) {
      PropertyInterface propertyDeclaration = box.getComputedStyle().getPropertyDeclarationInherited(RO_POSITION_CHARACTERS_PROPERTY);
      if (propertyDeclaration != null) {
        CSSValueImpl propertyValue = propertyDeclaration.getValue();
        if (propertyValue != null && propertyValue.isString()) {
          String positionCharacters = propertyValue.getStringValue();
          if (StringToolkit.hasContent(positionCharacters)) {
            // Only "glyph", in any case, turns on character positioning. Everything else leaves it
            // off.
            if (positionCharacters.equalsIgnoreCase(GLYPH)) {
              return true;
            }
            else if (positionCharacters.equalsIgnoreCase(NORMAL)) {
              return false;
            }
          }
        }
      }
      // default;
      return false;
    }
  }
}
