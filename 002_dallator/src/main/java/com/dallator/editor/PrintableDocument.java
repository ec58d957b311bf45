/*
 * Wraps an editor view's loaded document as an AWT Pageable for printing. The constructor clones
 * the source view's document container and builds a second XMLDocumentView that copies the
 * source's rendering settings, with print mode on and editing aids off. Layout is deferred: the
 * first getNumberOfPages call runs init on the copy and creates the one PagePrinter that serves
 * every page. getPageFormat and PagePrinter both scale the layout's output-device units to 72 per
 * inch, so page sizes and painting agree. Callers must not use the Pageable methods after dispose,
 * because they read the fields it clears.
 */
package com.dallator.editor;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeListStyleCopier;
import com.dallator.edf.comments.CommentListCopier;
import com.dallator.xml.core.ui.xhtml.FormSubmitter;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.net.URL;

public class PrintableDocument implements Pageable {

    public static final String POSITION_CHARACTERS_PROP = "-ro-position-characters";
    public static final String NORMAL_VALUE = "normal";
    public static final String GLYPH_VALUE = "glyph";

    XMLDocumentView sourceEditor;
    XMLDocumentView layoutEditor;
    ProcessingResult documentCopy;

    private Printable printable;

    /**
     * Throws IllegalArgumentException when the source view has no document. Otherwise the layout
     * view works on a clone of the source's container rather than the source's own object.
     */
    public PrintableDocument(XMLDocumentView sourceEditor) {
        this.sourceEditor = sourceEditor;
        ProcessingResult documentContainer = sourceEditor.getXMLContainer();
        if (documentContainer == null) {
            throw new IllegalArgumentException("Source component does nothave a document loaded.");
        }
        documentCopy = (ProcessingResult) documentContainer.clone();
        layoutEditor = new XMLDocumentView();
        copySettings();
        // initialize runs only after all three fields are set, because it hands this object to the
        // change and comment copiers.
        initialize();
    }

    public final XMLDocumentView getSourceEditor() {
        return sourceEditor;
    }

    public final XMLDocumentView getLayoutEditor() {
        return layoutEditor;
    }

    public final ProcessingResult getDocumentCopy() {
        return documentCopy;
    }

    /**
     * Most values are copied from the source view. Fractional metrics, page mode 1, non-continuous
     * layout and hidden markers, grids and printer boxes are forced regardless of the source's
     * settings.
     */
    private final void copySettings() {
        layoutEditor.getLog().setLogger(sourceEditor.getLog().getLogger());
        layoutEditor.setGraphicAntialiasing(sourceEditor.getGraphicAntialiasing());
        layoutEditor.setTextAntialiasing(sourceEditor.getTextAntialiasing());
        layoutEditor.setImageAntialiasing(sourceEditor.getImageAntialiasing());
        layoutEditor.setFractionalMetrics(true);
        layoutEditor.setOutputDeviceResolution(sourceEditor.getOutputDeviceResolution());
        layoutEditor.setCSSPixelResolution(sourceEditor.getCSSPixelResolution());
        layoutEditor.setBackground(sourceEditor.getBackground());
        layoutEditor.setForeground(sourceEditor.getForeground());
        layoutEditor.setInactiveBackground(sourceEditor.getInactiveBackground());
        layoutEditor.setInactiveForeground(sourceEditor.getInactiveForeground());
        layoutEditor.setCanvasBackground(sourceEditor.getCanvasBackground());
        layoutEditor.setShowMarkers(false);
        layoutEditor.setShowTableGrid(false);
        layoutEditor.setShowContainerGrid(false);
        layoutEditor.setShowPrinterBoxes(false);
        layoutEditor.setLineHeightNormal(sourceEditor.getLineHeightNormal());
        layoutEditor.setPageMode(1);
        layoutEditor.setContinuousLayout(false);
		layoutEditor.setLocale(sourceEditor.getLocale());
        layoutEditor.setHyphenationEngine(sourceEditor.getHyphenationEngine());
        layoutEditor.setHyphenationMode(sourceEditor.getHyphenationMode());
        layoutEditor.setCrossRefErrorString(sourceEditor.getCrossRefErrorString());
        layoutEditor.setAuthorGroupMap(sourceEditor.getAuthorGroupMap());
        layoutEditor.getCSSApplicationValues().copyFrom(sourceEditor.getCSSApplicationValues());
        // The text toolkit and shape factory are put in print mode, and image animation is off so
        // each page renders a single frame.
        ViewRoot canvas = layoutEditor.getViewRoot();
        canvas.getTextToolkit().setPrintMode(true);
        canvas.getShapeFactory().setPrintMode(true);
        canvas.setAnimateImages(false);
        // Reuses the images already loaded by the source view instead of starting the layout view
        // with an empty pool.
        canvas.getImagePool().copyFrom(sourceEditor.getViewRoot().getImagePool());
        canvas.setProperty("com.dallator.xml.xhtml.xhtmlModule", new FormSubmitter(false));
        // The listener's begin callback prepares the layout view's styled document from
        // documentCopy through XhtmlUtils.
        layoutEditor.addDocumentListener(new DocumentSyncListener());
    }

    protected void initialize() {
        configureCaret();
        applyBubbleStyleSheet();
        new ChangeListStyleCopier(this);
        new CommentListCopier(this);
    }

    private void configureCaret() {
        Caret caret = layoutEditor.getCaret();
        caret.setActivePolicy(0);
        caret.setInactivePolicy(0);
    }

    /**
     * Only the URL of the source's bubble style sheet is carried over, into a new sheet bound to
     * the layout view's CSS renderer. If the source has no sheet, or its sheet has no URL, the
     * layout view keeps its own.
     */
    private void applyBubbleStyleSheet() {
        UserAgentStyleSheet sourceStyleSheet = sourceEditor.getBubbleManager().getStyleSheet();
        if (sourceStyleSheet != null) {
            URL url = sourceStyleSheet.getURL();
            if (url != null) {
                UserAgentStyleSheet styleSheet = new UserAgentStyleSheet(layoutEditor.getCSSRenderer());
                styleSheet.setURL(url);
                layoutEditor.getBubbleManager().setStyleSheet(styleSheet);
            }
        }
    }

    /**
     * Closes only the layout view this object created. The source view belongs to the caller and
     * is just dereferenced.
     */
    public void dispose() {
        sourceEditor = null;
        if (layoutEditor != null) {
            layoutEditor.close();
            layoutEditor = null;
        }
        documentCopy = null;
    }

    // Pageable

    @Override
    public int getNumberOfPages() {
        // ensurePrintable runs first, so the count comes from the laid-out copy.
        ensurePrintable();
        return layoutEditor.getPageCount();
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        // The check calls getNumberOfPages, which also ensures layout has run before getPage is
        // used.
        checkPageIndex(pageIndex);
        BoxView page = layoutEditor.getViewRoot().getPage(pageIndex);
        // Page formatting is in 72ppi resolution.
        double factor = (72.0 / layoutEditor.getOutputDeviceResolution());
        double paperWidth = page.getMarginBoxWidth() * factor;
        double paperHeight = page.getMarginBoxHeight() * factor;
        // A square page counts as portrait; only width strictly greater than height gives
        // landscape.
        int orientation = getOrientation(paperWidth, paperHeight);
        PageFormat pageFormat = new PageFormat();
        pageFormat.setPaper(createPaper(paperWidth, paperHeight, orientation));
        pageFormat.setOrientation(orientation);
        return pageFormat;
    }

    private int getOrientation(double paperWidth, double paperHeight) {
        return (paperWidth > paperHeight ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
    }

    /**
     * Paper is described in portrait terms. For landscape the two sides are swapped, and
     * PageFormat's LANDSCAPE orientation turns them back. For example, 842 x 595 becomes paper 595
     * x 842. The imageable area is the whole sheet, with no margins.
     */
    private Paper createPaper(double paperWidth, double paperHeight, int orientation) {
        if (orientation == PageFormat.LANDSCAPE) {
            double tmp = paperWidth;
            paperWidth = paperHeight;
            paperHeight = tmp;
        }
        Paper paper = new Paper();
        // Page formatting is in 72ppi resolution.
        paper.setSize(paperWidth, paperHeight);
        paper.setImageableArea(0, 0, paperWidth, paperHeight);
        return paper;
    }

    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        // The same PagePrinter is returned for every valid index, because print receives the page
        // index itself.
        checkPageIndex(pageIndex);
        return printable;
    }

    private void ensurePrintable() {
        // printable doubles as the flag that init has already run on the copy, so layout happens
        // once.
        if (printable == null) {
            layoutEditor.init(documentCopy);
            printable = new PagePrinter();
        }
    }

    private void checkPageIndex(int pageIndex) throws IndexOutOfBoundsException {
        // Valid indices are 0 to count - 1. Both a negative index and an index equal to the count
        // throw.
        if (!(pageIndex >= 0 && pageIndex < getNumberOfPages())) {
            throw new IndexOutOfBoundsException("Page index " + pageIndex + " of " + getNumberOfPages());
        }
    }

    // Nested Types

    final class PagePrinter implements Printable {

        @Override
        public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
            try {
                // An out-of-range index returns NO_SUCH_PAGE rather than throwing, as the
                // Printable contract expects.
                if (pageIndex >= 0 && pageIndex < getNumberOfPages()) {
                    // Drawing into a copy keeps the scale and translation from leaking into the
                    // caller's Graphics.
                    Graphics2D g2d = (Graphics2D) g.create();
                    // Page formatting is in 72ppi resolution.
                    double factor = (72.0 / layoutEditor.getOutputDeviceResolution());
                    g2d.scale(factor, factor);
                    ViewRoot viewRoot = layoutEditor.getViewRoot();
                    BoxView page = viewRoot.getPage(pageIndex);
                    // Pages sit at their own positions inside the view root. Shifting by the page
                    // origin puts its top-left corner at the printed page's origin.
                    g2d.translate(-page.getX(), -page.getY());
                    viewRoot.getTreePainter().paintPage(pageIndex, g2d);
                    g2d.dispose();
                    return Printable.PAGE_EXISTS;
                } else {
                    return Printable.NO_SUCH_PAGE;
                }
            } catch (Exception e) {
                // Any failure while painting is reported as a PrinterException, with the original
                // exception kept as its cause.
                PrinterException printEx = new PrinterException("Could not print page " + pageIndex);
                printEx.initCause(e);
                throw printEx;
            }
        }
    }

    /**
     * Only begin has an effect; the other lifecycle callbacks do nothing.
     */
    final class DocumentSyncListener implements Lifecycle {
        @Override
        public void begin() {
            XhtmlUtils.prepareDocument(layoutEditor.getStyledDocument(), documentCopy, null);
        }

        @Override
        public void end() {
        }

        @Override
        public void suspend() {
        }

        @Override
        public void resume() {
        }
    }
}
