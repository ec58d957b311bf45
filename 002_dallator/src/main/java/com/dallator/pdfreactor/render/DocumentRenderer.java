/*
 * Converts a document into page images. convertDocument resets state and resolves the license.
 * renderLicensed optionally captures log records as HTML, then either lays out and paints the
 * document or, when unlicensed, paints only an error page. renderPages parses and styles the
 * source, builds and configures a ViewRoot, walks its page boxes in document order or an explicit
 * page order, and paints each one onto a Graphics2D from the PageImageWriter. The scale field is
 * shared state that every sizing and painting step reads. Error, evaluation and log pages go
 * through renderSource, which lays out a separate small document onto the same writer.
 */
package com.dallator.pdfreactor.render;

import com.dallator.apache.xerces.util.URI;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.PDFreactorSoap;
import com.dallator.pdfreactor.exceedingcontent.ExceedingContentDetector;
import com.dallator.pdfreactor.license.LicensedPDFreactor;
import com.dallator.pdfreactor.overlay.EvaluationWatermark;
import com.dallator.pdfreactor.overlay.Overlay;
import com.dallator.pdfreactor.resources.ResourceAnchor;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.bidi.BidiFactory;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.model.style.MediaTypeFilter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.ab.HyphenationProviderImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DocumentRenderer renders each page of the document and draws it on the <code>Graphics2D</code> of a {@link PageImageWriter}.
 */
public final class DocumentRenderer extends ConversionBase {
  /**
   * Scaling on image output.
   */
  public static final float DEFAULT_SCALE = 0.04f;
  /**
   * Multiplies layout units to get output pixels. convertDocument restores it to DEFAULT_SCALE,
   * and renderPages divides it by the page size multiplier. Layout sizes, pageRectangle, paintPage
   * and the overlay font all read the current value.
   */
  float scale = DEFAULT_SCALE;

  /*
   * (non-Javadoc)
   * 
   * @see com.dallator.pdfreactor.render.ConversionBase#convertDocument(org.xml.sax.InputSource, com.dallator.pdfreactor.render.RenderConfiguration, com.dallator.pdfreactor.render.PageImageWriter)
   */
  @Override
  public void convertDocument(final InputSource source, final RenderConfiguration renderConfiguration, final PageImageWriter imageWriter) throws SAXException, IOException, TransformerException, PDFreactorException {
    // scale is restored after reset because an earlier run on this instance may have divided it by
    // a page size multiplier.
    reset();
    scale = DEFAULT_SCALE;
    // The license is set up only while none exists, so later conversions on the same instance
    // reuse it.
    if (license == null) {
      setupConfiguration(renderConfiguration);
    }
    renderLicensed(source, renderConfiguration, imageWriter);
  }

  /**
   * Internal rendering.
   */
  private void renderLicensed(final InputSource source, final RenderConfiguration renderConfiguration, final PageImageWriter imageWriter) throws SAXException, IOException, TransformerException, PDFreactorException {

    // Fails early with IOException when the class loader is null, which is how the JVM reports
    // classes loaded by the bootstrap loader.
    if (DocumentRenderer2.class.getClassLoader() == null) {
      log.severe("PDFreactor cannot access a class loader");
      throw new IOException("PDFreactor cannot access a class loader");
    }

    HtmlLogHandler logHandler = null;

    // A handler is attached only when linkify is set and a logger exists. renderPages later turns
    // its collected records into an appended log page.
    if (renderConfiguration.isLinkify() && log.getLogger() != null) {
      logHandler = new HtmlLogHandler();
      log.getLogger().addHandler(logHandler);
    }
    try {

    // Repeats the license setup for callers that reach this method without one, since the lines
    // below dereference license.
    if (license == null) {
      setupConfiguration(renderConfiguration);
    }

    // Weights depend on the license flags and on whether a log page will be added. renderPages
    // then advances through stages 2, 5 and 8.
    progressModel.setStageWeights(getStageWeights(license.isLicensed(), license.isEvaluation(), license.isRestricted(), renderConfiguration.isLinkify(), false, false));
    progressModel.setStage(1);

    log.finer("Begin of renderDocument.");
    logSystemInfo(log);

    checkLicense(log, license, renderConfiguration.isAutoPrint());

    configureLoader(renderConfiguration);

    // An unlicensed run writes only the error page instead of the document.
    if (license.isLicensed()) {
      renderPages(source, renderConfiguration, imageWriter, logHandler);
      log.finer("End of renderDocument.");
    } else {
      log.severe("Cannot render document due to license error: " + license.getLicenseId());
      renderErrorPage(renderConfiguration, imageWriter);
    }

    } finally {
      // Removes the handler so later runs on the same logger do not keep feeding it, even if an
      // exception escapes earlier.
      if (logHandler != null && log.getLogger() != null) {
        log.getLogger().removeHandler(logHandler);
      }
    }
  }

  private void renderPages(final InputSource source, final RenderConfiguration renderConfiguration, final PageImageWriter imageWriter, final HtmlLogHandler logHandler) throws SAXException, IOException, TransformerException, FileNotFoundException, PDFreactorException {
    // With a document set several pages share one sheet. Compression, encryption and font
    // embedding are switched off on the caller's configuration object itself, so the change stays
    // after this call.
    if (renderConfiguration.isDocumentSet()) {
      log.finer("Adjusting configuration for pages-per-sheet mode");
      renderConfiguration.setCompress(false);
      renderConfiguration.setEncrypt(false);
      renderConfiguration.setEmbedFonts(false);
    }

    log.finer("Initializing variables.");

    int pageIndex = 0;

    // The output name is checked by parsing it as both a URI and a URL. A failure only logs a
    // warning, and rendering continues with the name unchanged.
    if (renderConfiguration.getOutputName() != null) {
      try {
        new URI(renderConfiguration.getOutputName()).toString();
        new URL(renderConfiguration.getOutputName()).toString();
      } catch (Exception ex) {
        log.warning("Base URL is not valid: \""+renderConfiguration.getOutputName()+"\"");
      }
    }

    log.finer("Loading Document using SourceLoader.");
    // The parsed document is kept in the shared document field, so later steps and the base class
    // work on the same instance.
    document = parseDocument(source, renderConfiguration.getMaxPages(), renderConfiguration.getStartPage(), renderConfiguration.isPrintable(), renderConfiguration.getJpegQuality(), renderConfiguration.getOutputName(), renderConfiguration.getXmlSources(), true, null);
    ((AbstractStyleResolver) document).setLanguage(renderConfiguration.getDefaultLanguage());

    // A cache size below 1 means paged output and selects print media rules. A positive size
    // selects screen rules, which fit the continuous viewport set up below.
    setDocumentMetadata(document, renderConfiguration.getCacheSize() < 1);
    log.finer("Adding external style sheets.");
    applyStyleSheets(document, renderConfiguration);

    progressModel.setStage(2);

    // Only the lowest bit of the page offset counts: an odd offset such as 3 gives a pool of 1,
    // and an even offset such as 2 gives a pool of 4.
    if ((renderConfiguration.getPageOffset() & 0x01) != 0) {
      imagePoolSize = 1;
    } else {
      imagePoolSize = 4;
    }

    log.finer("Initializing the view.");
    final CSSRenderer renderer = createCssRenderer();
    final ViewRoot viewRoot = renderer.getViewRoot();

    viewRoot.getLog().setLogger(log.getLogger());
    applyConfiguration(viewRoot, renderConfiguration);
    boolean enforceLayoutUpddate = false;
    // A positive cache size switches to one continuous viewport. Its width is cacheSize / scale,
    // e.g. 40 / 0.04 = 1000, and maxThreads gives the height the same way. A maxThreads below 1
    // sets the height to 1 and makes the page loop resize the layout to the content height.
    if (renderConfiguration.getCacheSize() > 0) {
      int w = Math.round(renderConfiguration.getCacheSize() / scale);
      int s = renderConfiguration.getMaxThreads();
      int h;
      if (s < 1) {
        enforceLayoutUpddate = true;
        h = 1;
      } else {
        h = Math.round(s / scale);
      }
      viewRoot.setLayoutSize(new Dimension(w, h));
      viewRoot.setViewport(new Rectangle(w, h));
    }

    viewRoot.setBidiProcessor(BidiFactory.create(false, true));
    viewRoot.getTextToolkit().setEnabled(true);
    viewRoot.setProgressMonitor(new LayoutStateListener());

    viewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", xhtmlDefaults);

    viewRoot.getHyphenator().setProvider(new HyphenationProviderImpl());

    viewRoot.setFontFallbackEnabled(true);
    viewRoot.setCustomFontFallbackFamilies(renderConfiguration.getFontFiles());
    final FontCache fontCache = new FontCache(viewRoot.getURLStreamHandler(), log.getLogger(), renderConfiguration.isUseCache());
    // Slots come from the user style path unless it is empty or "default"; in those cases the
    // built-in cache file path is used.
    fontCache.getSlots(!StringUtils.isEmpty(renderConfiguration.getUserStyle()) && !renderConfiguration.getUserStyle().equals("default") ? 
            renderConfiguration.getUserStyle() : 
                PDFreactor.FONTCACHE_FILE_PATH);
    fontCache.setDefaultFonts(renderConfiguration.getFontNames());
    if (renderConfiguration.getEntries() != null) {
      fontCache.setCachedFonts(renderConfiguration.getEntries());
    }
    viewRoot.getFontMatcher().setFontCache(fontCache);
    // Font lookup is disabled whenever isLandscape is true.
    viewRoot.getFontMatcher().setFontLookupEnabled(!renderConfiguration.isLandscape());
    // Resolution changes only for a positive value other than 96, the default CSS pixel density.
    // Zero or negative values keep the default.
    if (renderConfiguration.getResolution() > 0 && renderConfiguration.getResolution() != 96) {
      log.finer("Setting pixels per inch to " + renderConfiguration.getResolution() + "ppi");
      viewRoot.setCssPixelResolution(renderConfiguration.getResolution());
    }

    viewRoot.setCSSStyledDocument(document);
    // Turns a terminating exception recorded by the view root into a thrown exception, so an
    // aborted layout is not painted.
    throwIfAborted(viewRoot);

    // Scripts run when the columns value is nonzero or any head or foot script exists. The same
    // value picks the mode: 2 runs without layout updates, 3 real-time, 4 time-lapse, and any
    // other value the plain converter mode.
    if (renderConfiguration.getColumns() != 0 || !renderConfiguration.getHeadScripts().isEmpty() || !renderConfiguration.getFootScripts().isEmpty()) {
      log.finer("Processing JavaScript"+(renderConfiguration.getColumns() == 2 ? " (no layout)" : renderConfiguration.getColumns() == 3 ? " (real-time)" : renderConfiguration.getColumns() == 4 ? " (time-lapse)"  : ""));
      if (renderConfiguration.getColumns() == 2) {
        // JavaScript runs without layout updates
        JavaScriptContext.addNonUpdateViewRoot(viewRoot);
      }
      // Any Throwable from script processing, including Errors, is logged and rethrown as
      // InternalException, which stops the conversion.
      try {
        JavaScriptContext.processJavaScript(viewRoot, renderConfiguration.getHeadScripts(), renderConfiguration.getFootScripts(), renderConfiguration.getColumns() == 3 ? JavaScriptContext.JsMode.CONVERTER_REAL_TIME : renderConfiguration.getColumns() == 4 ? JavaScriptContext.JsMode.CONVERTER_TIME_LAPSE : JavaScriptContext.JsMode.CONVERTER);
      } catch (Throwable e) {
        log.severe("Error during JavaScript processing");
        log.throwable(e);
        throw new InternalException("Error during JavaScript processing", e);
      }
      // Enable automatic view updates after script processing
      JavaScriptContext.setViewRootAutoUpdate(true, viewRoot);
    }

    // Script processing may already have initialized the view, so init runs only when it has not.
    if (!viewRoot.isInitialized()) {
      renderer.init();
    }
    throwIfAborted(viewRoot);
    
    // Shrink-to-fit picks a CSS pixel resolution. The tree is rebuilt only when the result differs
    // from 96, because otherwise the existing layout already matches.
    if (renderConfiguration.isReducedTags()) {
      log.finer("Calculating pixels per inch shrink to fit");
      viewRoot.setCssPixelResolutionShrinkToFit();
      if (viewRoot.getCssPixelResolution() != 96) {
        log.finer("Relayouting at " + viewRoot.getCssPixelResolution() + "ppi");
        viewRoot.rebuildViewTree();
        throwIfAborted(viewRoot);
      }
    }
    // A multiplier other than 1 rescales the pages, and scale is divided by it so output sizes
    // stay in step. For example, a multiplier of 0.5 turns 0.04 into 0.08.
    float ratio = viewRoot.determinePageSizeMultiplier();
    if (ratio != 1f) {
      log.finer("Scaling content to " + ratio * 100 + "%");
      viewRoot.setPageSizeMultiplier(ratio);
      scale = DEFAULT_SCALE / viewRoot.getPageSizeMultiplier();
    }
    progressModel.setStage(5);

    // currentPage holds the total page count and is used for progress ranges and log messages.
    currentPage = viewRoot.getChildCount();

    BoxView currentBox = null;
    BoxView viewport = null;
    int[] ordering = {};

    log.finer("Getting first pagebox.");
    // A PageOrder lists 1-based page numbers to emit; e.g. order {3, 1} starts at child index 2. A
    // first entry below 1 leaves currentBox null, which gives a blank page. An empty order clears
    // the base URI and falls back to document order.
    if (renderConfiguration.getBaseUri() != null) {
      log.finer("Setting new page order.");
      final PageOrder order = new PageOrder(renderConfiguration.getBaseUri(), currentPage);
      ordering = order.getPageOrder();
      if (ordering.length > 0) {
        final int firstpage = order.getPageOrder()[0];
        if (firstpage > 0) {
          currentBox = (BoxView) viewRoot.getChild(firstpage - 1);
        }
      } else {
        renderConfiguration.setBaseUri(null);
        currentBox = (BoxView) viewRoot.getFirstChild();
      }
    } else {
      currentBox = (BoxView) viewRoot.getFirstChild();
    }
    
    // Flags follow the viewport values: height above 1 and 2 sets w2 and w3, and width above 1 and
    // 2 sets h2 and h3. For example, width 2 and height 3 set w2, w3 and h2, but not h3.
    if (renderConfiguration.getViewportWidth() > 0 && renderConfiguration.getViewportHeight() > 0) {
      boolean w3 = renderConfiguration.getViewportHeight() > 2;
      boolean w2 = renderConfiguration.getViewportHeight() > 1;
      boolean h3 = renderConfiguration.getViewportWidth() > 2;
      boolean h2 = renderConfiguration.getViewportWidth() > 1;
      exceedingContentInfo = new ExceedingContentDetector(w2, w3, h2, h3);
      viewRoot.getTreePainter().addPainter(exceedingContentInfo);
    }

    boolean addEvalPage = license.isEvaluation();

    // The size is divided by scale so it draws at about 8 pixels once painting applies scale: 8 /
    // 0.04 = 200 layout units at the default scale.
    font = viewRoot.getFontMatcher().getFont("sans-serif", 8 / scale, false, false);

    // Restricted licenses get the error page ahead of the document pages. If it fails, the run
    // only logs a warning.
    if (license.isRestricted()) {
      log.finer("Adding error page.");
      try {
        renderErrorPage(renderConfiguration, imageWriter);
      } catch (Exception ex) {
        log.warning("Error page creation failed.");
      }
    }

    log.finer("Rendering the document to " + imageWriter.getFormatName() + ". ");
    progressModel.setStageRange(0, 5, currentPage);

    Graphics2D graphics = null;
    Graphics2D reuseGraphics = null;
    // The loop is bounded by the child count in document order, or by the length of the page
    // order. It also stops as soon as the writer refuses further pages.
    int maxPage = renderConfiguration.getBaseUri() == null ? viewRoot.getChildCount() : ordering.length;
    while (pageIndex < maxPage && imageWriter.canAcceptPage()) {
      final BoxView contentRepresentation = null;
      Rectangle screenBox;
      // Paged mode sizes each image from its page box. Continuous mode sizes it from the viewport,
      // using the content height when the layout is being resized.
      if (renderConfiguration.getCacheSize() < 1) {
        screenBox = pageRectangle(currentBox, renderConfiguration, pageIndex);
      } else {
        screenBox = new Rectangle((int)Math.round(viewRoot.getViewport().getWidth() * scale), (int)Math.round((enforceLayoutUpddate ? viewRoot.getMarginRectangle().getHeight() : viewRoot.getViewport().getHeight()) * scale));
        // After the image is sized from the content height, the layout and viewport are reset to
        // that height and the view is invalidated.
        if (enforceLayoutUpddate) { 
          int w = (int)Math.round(viewRoot.getViewport().getWidth());
          int h = (int)Math.round(viewRoot.getMarginRectangle().getHeight());
          viewRoot.setLayoutSize(new Dimension(w, h));
          viewRoot.setViewport(new Rectangle(w, h));
          viewRoot.invalidate((short) 1);
        }
      }
      // In document-set mode a sheet begins only at the first page of each group. With 4 pages per
      // sheet, indexes 0, 4 and 8 begin sheets, and the pages in between paint onto the same
      // graphics.
      if (!renderConfiguration.isDocumentSet() || (pageIndex % renderConfiguration.getRenderRequest().getPagesPerSheet()) == 0) {
        graphics = imageWriter.beginPage((int)Math.round(screenBox.getWidth()), (int)Math.round(screenBox.getHeight()));
      }
      // Each page paints on a child graphics, so its translation and scaling stay off the sheet
      // graphics. The sheet graphics is restored after painting.
      if (renderConfiguration.isDocumentSet()) {
        reuseGraphics = graphics;
        graphics = (Graphics2D) reuseGraphics.create();
      }
      
      if (currentBox != null) {
        paintPage(currentBox, viewRoot, renderConfiguration, pageIndex, screenBox, screenBox, graphics, true, true);
      }
      if (renderConfiguration.isDocumentSet()) {
        graphics.dispose();
        graphics = reuseGraphics;
      }
      // A sheet's graphics is disposed after the last page of its group, or after the last page
      // overall. With 4 per sheet and 6 pages, that happens after indexes 3 and 5.
      if (!renderConfiguration.isDocumentSet() || ((pageIndex + 1) % renderConfiguration.getRenderRequest().getPagesPerSheet()) == 0 || pageIndex + 1 >= maxPage) {
        graphics.dispose();
      }
      
      // Moves to the next sibling, or to the next entry of the page order, where an entry below 1
      // gives a blank page.
      if (renderConfiguration.getBaseUri() == null) {
        currentBox  = (BoxView) currentBox.getNextSibling();
      } else {
        if (pageIndex + 1 < ordering.length) {
          int currentPageNumber = ordering[pageIndex + 1];
          if (currentPageNumber < 1) {
            currentBox = null;
          } else {
            currentBox = (BoxView) viewRoot.getChild(currentPageNumber-1);
          }
        }
      }
      pageIndex++;
      // The evaluation page is inserted once, and only while layoutEnabled is set. In normal mode
      // it follows the first page; in document-set mode it follows the first full group.
      if (addEvalPage && imageWriter.canAcceptPage() && (!renderConfiguration.isDocumentSet() || pageIndex == renderConfiguration.getRenderRequest().getPagesPerSheet())) {
        if (layoutEnabled) {
          renderEvalPage(renderConfiguration, imageWriter);
          addEvalPage = false;
        }
      }
      progressModel.setProgress(pageIndex);
    }

    log.finer("Releasing view.");

    renderer.release();

    // The log page is rendered after the main view is released, so it includes records from the
    // whole render. It is added only if the writer still accepts pages, and a failure only logs a
    // warning.
    if (renderConfiguration.isLinkify() && logHandler != null) {
      if (imageWriter.canAcceptPage()) {
        progressModel.setStage(8);
        log.finer("Adding log file.");
        try {
          renderLog(logHandler, renderConfiguration, imageWriter);
        } catch (Exception ex) {
          log.warning("Log file creation failed.");
        }
      }
    }
    
    imageWriter.finish();
    // The count comes from the writer, so it includes any error, evaluation and log pages.
    totalPages = imageWriter.getPageCount();
  }
  
  /**
   * Sizes one output image. In document-set mode the first page of each group gets the whole sheet
   * size without scaling. Otherwise a page box uses its media size and any other box its margin
   * rectangle, both times scale; e.g. 595 * 0.04 rounds to 24. A null configuration skips the
   * sheet case.
   */
  private Rectangle pageRectangle(BoxView currentPage, RenderConfiguration renderConfiguration, int pageIndex) {
    if (renderConfiguration != null && renderConfiguration.isDocumentSet() && pageIndex % renderConfiguration.getRenderRequest().getPagesPerSheet() == 0) {
      return new Rectangle(Math.round(renderConfiguration.getRenderRequest().getSheetWidth()), Math.round(renderConfiguration.getRenderRequest().getSheetHeight()));
    } else {
      if (currentPage instanceof PageBox) {
        return new Rectangle(Math.round(((PageBox) currentPage).getMediaWidth() * scale), Math.round(((PageBox) currentPage).getMediaHeight() * scale));
      } else {
        return new Rectangle((int)Math.round(currentPage.getMarginRectangle().getWidth() * scale), (int)Math.round(currentPage.getMarginRectangle().getHeight() * scale));
      }
    }
  }

  @Override
  protected final void setupConfiguration(final RenderConfiguration renderConfiguration) {
    // Licenses this renderer as the image product.
    initLicense(renderConfiguration, LicensedPDFreactor.Product.IMAGES);
  }

  /**
   * Paints one page. In document-set mode it first moves to the page's slot on the sheet and
   * scales it to fit. It then applies scale, paints either the whole tree (continuous mode) or
   * only this page's index, draws a watermark for trial licenses, and checks for an abort. The
   * transforms stack on graphics, so each call needs a fresh or child graphics.
   */
  private void paintPage(BoxView pageRepresentation, ViewRoot viewRoot, RenderConfiguration renderConfiguration, int pageIndex, Rectangle screenBox, Rectangle imageBox, Graphics2D graphics, boolean paintOverlay, boolean modifyTransform) throws PDFreactorException {
    graphics.setColor(Color.BLACK);
    graphics.setBackground(Color.WHITE);

    if (modifyTransform && renderConfiguration.isDocumentSet()) {
      
      BoxView mediaBox = pageRepresentation;
      double scaleXY = renderConfiguration.getRenderRequest().getFitScale(mediaBox.getMarginBoxWidth(), mediaBox.getMarginBoxHeight());
      
      graphics.translate(renderConfiguration.getRenderRequest().getOffsetX(pageIndex), renderConfiguration.getRenderRequest().getOffsetY(pageIndex));
      graphics.scale(scaleXY, scaleXY);
    }
    graphics.scale(scale, scale);
    
    if (paintOverlay) {
      // Only document pages log here; renderSource passes paintOverlay false.
      log.finer(new StringBuffer("Rendering page nr: ").append(pageIndex + 1).append(" of ").append(currentPage).toString());
    }
    // A null configuration, as renderSource passes, always paints just this page's index.
    if (renderConfiguration != null && renderConfiguration.getCacheSize() >= 1) {
      viewRoot.getTreePainter().paint(graphics);
    } else {
      viewRoot.getTreePainter().paint(pageRepresentation.getIndex(), graphics);
    }

    Overlay overlay = null;
    if (license.isTrial() && layoutEnabled) {
      overlay = new EvaluationWatermark(graphics, scale, screenBox, font);
    }
    
    if (overlay != null) {
      overlay.draw();
    }
    throwIfAborted(viewRoot);
  }

  /**
   * Lays out a small separate document with print media, the default language and an optional
   * extra agent style sheet, then paints its pages onto the same writer. A null configuration is
   * passed, so pages are sized from their own boxes and get no sheet transform and no log line.
   */
  private void renderSource(final InputSource source, final RenderConfiguration renderConfiguration, final CSSStyleSheetImpl avatarStlyeSheet, final PageImageWriter imageWriter) throws SAXException, IOException, TransformerException, PDFreactorException {
    int pageIndex = 0;
    final ComputedStyleView doc = parseDocument(source, 0, 0, false, 2, null, null, false, null);
    setDocumentMetadata(doc, true);
    ((AbstractStyleResolver) doc).setLanguage(PDFreactorSoap.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT);
    if (avatarStlyeSheet != null) {
      doc.addAgentSheet(avatarStlyeSheet);
    }

    final CSSRenderer renderer = createCssRenderer();
    final ViewRoot viewRoot = renderer.getViewRoot();

    applyConfiguration(viewRoot, renderConfiguration);
    renderer.init(doc);
    BoxView pageRepresentation = (BoxView) viewRoot.getFirstChild();
    Rectangle imageBox = null;
    while (pageRepresentation != null && imageWriter.canAcceptPage()) {
      Rectangle screenBox = pageRectangle(pageRepresentation, null, pageIndex);
      Graphics2D graphics = imageWriter.beginPage((int)Math.round(screenBox.getWidth()), (int)Math.round(screenBox.getHeight()));
      paintPage(pageRepresentation, viewRoot, null, pageIndex, screenBox, screenBox, graphics, false, false);
      graphics.dispose();
      
      pageRepresentation = (BoxView) pageRepresentation.getNextSibling();
      
      pageIndex++;
    }
  }

  private void applyConfiguration(ViewRoot renderer, RenderConfiguration renderConfiguration) {
    configureViewRoot(renderer, renderConfiguration);
  }

  /**
   * Adds date, time and version string properties alongside the media filter. Date and time are
   * taken at the moment of the call and formatted in the JVM default locale.
   */
  private void setDocumentMetadata(ComputedStyleView doc, boolean forPrinting) {
    if (forPrinting) {
      ((AbstractStyleResolver) doc).setMediaAcceptor(MediaTypeFilter.printFilter);
    } else {
      ((AbstractStyleResolver) doc).setMediaAcceptor(MediaTypeFilter.screenFilter);
    }
    final Date now = new Date();
    final Locale locale = Locale.getDefault();
    final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    final DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    ((AbstractStyleResolver) doc).setStringProperty("com/dallator/pdfreactor/date", df.format(now));
    ((AbstractStyleResolver) doc).setStringProperty("com/dallator/pdfreactor/time", tf.format(now));
    ((AbstractStyleResolver) doc).setStringProperty("com/dallator/pdfreactor/version", PDFreactor.BUILD_VERSION.toString());
  }

  /**
   * Renders the HTML collected by the log handler as its own pages.
   */
  private void renderLog(final HtmlLogHandler htmlLogHandler, final RenderConfiguration config, final PageImageWriter input) throws SAXException, IOException, TransformerException, PDFreactorException {
    final StringReader stringReader = new StringReader(htmlLogHandler.toHtml());
    final InputSource source = new InputSource(stringReader);
    renderSource(source, config, null, input);
  }

  private void renderErrorPage(final RenderConfiguration config, final PageImageWriter input) throws SAXException, IOException, TransformerException, PDFreactorException {
    final InputSource source = createLicenseInvalidSource();
    renderSource(source, config, null, input);
  }

  /**
   * Fills the evaluation HTML resource with the processor count and the number of license packs,
   * then renders it. The pack count is one per four cores, rounded up. The resource URL becomes
   * the system id so relative references inside the page resolve.
   */
  private void renderEvalPage(final RenderConfiguration config, final PageImageWriter input) throws PDFreactorException, SAXException, IOException, TransformerException {
    CSSStyleSheetImpl avatarStyle = null;
    final URL url = UrlUtil.findResource(ResourceAnchor.class, "eval.html");
    final InputStreamReader streamReader = new InputStreamReader(url.openStream());
    final BufferedReader reader = new BufferedReader(streamReader);
    String line = null;
    final StringBuilder buffer = new StringBuilder();
    // Lines are joined without separators, so markup must not depend on line breaks.
    while ((line = reader.readLine()) != null) {
      buffer.append(line);
    }

    reader.close();
    String html = buffer.toString();
    final int cpuCores = GeneralUtils.getProcessorCount();
    final String evalCores = String.valueOf(cpuCores);
    final String placeHolder = cpuCores == 1 ? evalCores + " CPU core" : evalCores + " CPU cores";
    html = html.replaceAll("%%numberOfCores%%", placeHolder);

    // For example, 6 cores give ceil(1.5) = 2 packs and 4 cores give 1.
    final int packs = (int) Math.ceil(cpuCores / 4f);
    final String evalPacks = String.valueOf(packs);
    final String packsHolder = packs == 1 ? evalPacks + " license pack" : evalPacks + " license packs";
    html = html.replaceAll("%%numberOfPacks%%", packsHolder);

    // The link parameter asks for at least 4 cores, even on smaller machines.
    html = html.replaceAll("%%evalPageLink%%", "http://www.vendor.example/buy/?cores="+Math.max(4, cpuCores));

    final InputSource source = new InputSource(new StringReader(html));
    source.setSystemId(url.toString());

    renderSource(source, config, avatarStyle, input);
  }

  /**
   * The message joins the whole cause chain. A PDFreactorException is rethrown as it is. A
   * DallaTorException that has a cause is unwrapped one level, keeping its message. Anything
   * else is wrapped.
   */
  private void throwIfAborted(ViewRoot viewRoot) throws PDFreactorException {
    DallaTorException terminationCause = viewRoot.getTerminatingException();
    if (terminationCause != null) {
      // A wrapper with message A whose cause says B logs "Rendering aborted: A: B".
      StringBuffer buffer = new StringBuffer("Rendering aborted");
      Throwable tmp = terminationCause;
      while (tmp != null) {
        buffer.append(": ").append(tmp.getMessage());
        tmp = tmp.getCause();
      }
      log.severe(buffer.toString());
      if (terminationCause instanceof PDFreactorException) {
        throw (PDFreactorException) terminationCause;
      } else if (terminationCause.getCause() != null && terminationCause instanceof DallaTorException) {
        throw new InternalException(terminationCause.getMessage(), terminationCause.getCause());
      } else {
        throw new InternalException(terminationCause);
      }
    }
  }
}
