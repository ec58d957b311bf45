/*
 * Converts an input document into raster pages written to an ImageSink. convert prepares the
 * conversion, then renderDocument checks the environment and license and either renders the real
 * pages or, without a valid license, only an error page. renderPages parses and styles the
 * document, builds and initializes a ViewRoot layout, and paints each page or sheet into graphics
 * from the sink. Extra pages such as the error page, info page and log markup go through
 * renderWithStyles, which lays out a separate document and paints every page in order. The scale
 * field and inherited state such as documentModel, xmlDocument and fontLoader are shared by these
 * steps and read during painting.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.conversion.LicenseManager;
import com.dallator.pdfreactor.contentobserver.ExceedingContentObserver;
import com.dallator.pdfreactor.overlay.Painter;
import com.dallator.pdfreactor.overlay.WatermarkRenderer;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.ImageUtilities;
import com.dallator.util.bidi.DefaultBidiProcessor;
import com.dallator.util.logging.LogConfigurator;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.MediaConfiguration;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageDecoder;
import com.dallator.xml.core.view.css.image.ImageIOLoader;
import com.dallator.xml.core.view.css.image.RasterImage;
import com.dallator.xml.core.view.css.image.StandardImageDecoder;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class PdfRenderer extends ConversionBase {
  public static final float DEFAULT_SCALE = 1f;

  /**
   * Starts at DEFAULT_SCALE and is replaced by applyPageScale during renderPages; pageRectangle,
   * renderPage and the watermark font size all read the current value.
   */
  float scale = DEFAULT_SCALE;

  @Override
  public void convert(InputSource input, ConversionSettings settings, ImageSink sink) throws SAXException, IOException, TransformerException, PDFreactorException {
    // Preparation must happen before rendering, because renderDocument relies on the license, log
    // and resource loader it sets up.
    prepareConversion(settings, input, true);
    renderDocument(input, settings, sink);
  }

  private void renderDocument(InputSource input, ConversionSettings settings, ImageSink sink) throws SAXException, IOException, TransformerException, PDFreactorException {
    // getClassLoader returns null only for classes loaded by the bootstrap loader; the conversion
    // stops with an IOException in that case.
    if (PdfConverter.class.getClassLoader() == null) {
      log.severe("PDFreactor cannot access a class loader");
      throw new IOException("PDFreactor cannot access a class loader");
    }
    setupDebugLogging(settings);
    progressModel.setWeights(computeProgressWeights(license.isValid(), license.isInfoPageEnabled(), license.isErrorPageEnabled(), settings.isTagged(), false, false));
    progressModel.setStep(1);
    logSystemInfo(log);
    logLicenseInfo(log, license, settings.isLogEnabled());
    LogConfigurator.configure(log);
    // The handler is assigned before any document parsing below, so input and resources are loaded
    // through it.
    urlStreamHandler = configureUrlHandlers(settings, this.log, resourceLoader.getStreamHandler());
    // Without a valid license only the error page is rendered, and the sink is finished here
    // because renderPages, which otherwise finishes it, is skipped.
    if (license.isValid()) {
      renderPages(input, settings, sink);
    } else {
      log.severe("Cannot render document due to license error: " + license.getErrorMessage());
      renderErrorPage(settings, sink);
      sink.finish();
    }
  }

  private void renderPages(InputSource input, ConversionSettings settings, ImageSink sink) throws
      SAXException, IOException, TransformerException, FileNotFoundException, PDFreactorException {
    //check and correct input urls
    input.setSystemId(resolveUrl(input.getSystemId(), this.log, "Input document URL"));
    input.setPublicId(resolveUrl(input.getPublicId(), this.log, "Input document URL"));
    settings.setMediaType(resolveUrl(settings.getMediaType(), this.log, "Base URL"));
    boolean expires = false;
    log.finer("Loading input document.");
    // A null font hinting setting is treated as false.
    documentModel = parseDocument(input, settings.getMarginBottom(), settings.getMarginRight(), settings.isEncrypted(), settings.getCompressionLevel(), settings.getMediaType(), settings.getSources(), true, settings.getFlags(), settings, false, settings.getFontHinting() != null && settings.getFontHinting());
    documentModel.setLanguage(settings.getLanguage());
    // A timeout setting below 1 selects paged layout; a positive value selects continuous layout.
    configureDocument(documentModel, settings.getTimeoutSeconds() < 1, settings);
    log.finer("Adding external style sheets.");
    applyStyleSheets(documentModel, settings);
    progressModel.setStep(2);
    // An odd resolution value gives an image pool of 1, an even one 4; for example 3 gives 1 and 4
    // gives 4.
    if ((settings.getResolution() & 1) != 0) {
      imagePoolSize = 1;
    } else {
      imagePoolSize = 4;
    }
    log.info("Initializing layout.");
    final ViewRoot viewRoot = createViewRoot();
    attachViewRoot(viewRoot);
    loadFonts(viewRoot, settings, false);
    // In continuous mode the timeout value serves as the layout width and the id as the height,
    // both divided by scale. With scale 1, value 800 and id 0, layout starts at 800 by 1 and
    // expires is set, so the page height later comes from the laid-out margin box.
    if (settings.getTimeoutSeconds() > 0) {
      float width = settings.getTimeoutSeconds() / scale;
      float requestedHeight = settings.getId();
      float height;
      if (requestedHeight < 1.0F) {
        // no height given: lay out with a minimal height and use the resulting margin box later
        expires = true;
        height = 1.0F;
      } else {
        height = requestedHeight / scale;
      }
      viewRoot.setLayoutSize(width, height);
      viewRoot.setViewport(new BoxRect(width, height));
    }
    viewRoot.getTreePainter().setGroupRenderer(new PaintGroupRenderer(viewRoot.getTreePainter(), true));
    viewRoot.setBidiProcessor(new DefaultBidiProcessor(true));
    // Zero, negative or 96 leave the CSS pixel resolution at its default.
    if (settings.getRenderDpi() > 0 && settings.getRenderDpi() != 96) {
      log.finer("Setting pixels per inch to " + settings.getRenderDpi() + "ppi");
      // scale all px values to match the target dpi
      viewRoot.setCssPixelResolution(settings.getRenderDpi());
    }

    // Standard and ImageIO decoders are swapped in place for prescaling versions; other decoders
    // are kept. The array is written back so the pool uses the new entries.
    if (ImageUtilities.isNativeAvailable()) {
      try {// guard access to optional extension
        ImageDecoder[] decoders = viewRoot.getImagePool().getDecoders();
        for (int i = 0; i < decoders.length; i++) {
          if (decoders[i] instanceof StandardImageDecoder) {
            decoders[i] = new StandardImageDecoder(
                StandardImageDecoder.OutputMode.IMAGE,
                RasterImage.RasterImageFactory.PRESCALING);
          } else if (decoders[i] instanceof ImageIOLoader) {
            decoders[i] = new ImageIOLoader(
                RasterImage.RasterImageFactory.PRESCALING);
          }
        }
        viewRoot.getImagePool().setDecoders(decoders);
      } catch (Exception | LinkageError e) {
        // doesn't exist - keep defaults
      }
    }
    // View settings are reapplied after each stage that can change the view: script processing,
    // initialization and page scaling.
    viewRoot.setCSSStyledDocument(documentModel);
    applyViewSettings(viewRoot, settings);
    processScripts(viewRoot, settings);
    applyViewSettings(viewRoot, settings);
    // Attaching the managers and init run only on a view that is not yet initialized, so they are
    // never repeated.
    if (!viewRoot.isInitialized()) {
      final Document htmlDocument = ((Document)documentModel.getDocument());
      viewRoot.getCommentManager().attach(htmlDocument);
      viewRoot.getChangesManager().attach(htmlDocument);
      applyViewSettings(viewRoot, settings);
      if (htmlDocument instanceof HTMLDocumentImpl && ((HTMLDocumentImpl)htmlDocument).getDefaultView() == null) {
        // give HTML documents a browsing context
        (WindowImpl.createBrowsingContent((HTMLDocumentImpl)htmlDocument))
          .setViewRoot(viewRoot);
      }
      viewRoot.init();
    }
    applyViewSettings(viewRoot, settings);
    // page scaling
    scale = applyPageScale(viewRoot, settings, scale);
    applyViewSettings(viewRoot, settings);
    progressModel.setStep(5);
    // The page boxes are the children of viewRoot, so this is the number of laid-out pages.
    currentPage = viewRoot.getChildCount();
    Rectangle pageRect;
    BlockBox renderNode = null;
    int[] pageOrder = new int[0];
    // A non-empty file name setting enables an explicit page order of 1-based numbers. An entry
    // below 1 leaves renderNode null, so that slot is skipped. An empty order clears the setting,
    // and a null file name is used below as the flag for plain sequential traversal.
    if (StringUtils.isNotEmpty(settings.getFileName())) {
      log.finer("Setting page order.");
      PageOrder order = new PageOrder(settings, null, currentPage, log);
      pageOrder = order.getPageOrder();
      if (pageOrder.length > 0) {
        final int firstPage = order.getPageOrder()[0];
        if (firstPage > 0) {
          renderNode = viewRoot.getChild(firstPage - 1);
        }
      } else {
        settings.setFileName(null);
        renderNode = viewRoot.getFirstChild();
      }
    } else {
      settings.setFileName(null);
      renderNode = viewRoot.getFirstChild();
    }

    // The observer is added only when both start and end page are positive; each flag compares one
    // of them with 1 or 2, so start 2 and end 3 give true, true, true, false.
    if (settings.getStartPage() > 0 && settings.getEndPage() > 0) {
      boolean twoMoreThanStart = settings.getEndPage() > 1;
      boolean threeMoreThanStart = settings.getEndPage() > 2;
      boolean twoLessThanEnd = settings.getStartPage() > 1;
      boolean threeLessThanEnd = settings.getStartPage() > 2;
      exceedingContentObserver = new ExceedingContentObserver(twoMoreThanStart, threeMoreThanStart, twoLessThanEnd, threeLessThanEnd);
      viewRoot.getTreePainter().addContentObserver(exceedingContentObserver);
    }

    // The info page is rendered at most once, after the first page or sheet.
    boolean showLogFile = license.isInfoPageEnabled();
    // The size is divided by scale because painting later multiplies by scale; with scale 2 the
    // font is requested at 4 and appears at 8.
    fontLoader = viewRoot.getFontMatcher().findFont("sans-serif", 8 / scale);
    fontLoader = viewRoot.getFontData().resolveFont(82, fontLoader, new String[0]);

    // When enabled, the error page goes to the sink before any document page, even with a valid
    // license; any exception from it only produces a warning.
    if (license.isErrorPageEnabled()) {
      log.finer("Adding error page.");
      // errors while rendering the error page are ignored
      try {
        renderErrorPage(settings, sink);
      } catch (Exception ex) {
        log.warning("Error page creation failed.");
      }
    }
    runPrepaintPlugin(viewRoot);
    applyViewSettings(viewRoot, settings);
    log.info("Rendering the document to " + sink.getFormatName() + ". ");
    progressModel.setRange(0, 5, currentPage);
    if (xmlDocument != null) {
      xmlDocument.setFirstPage((PageBox)viewRoot.getFirstChild());
    }
    Graphics2D contextGraphics = null;
    Graphics2D graphics = null;
    // With an explicit order, the number of entries sets how many pages are rendered, so pages can
    // be repeated or left out.
    int pageCount = settings.getFileName() == null ? viewRoot.getChildCount() : pageOrder.length;

    // The loop also stops as soon as the sink is closed.
    for (int i = 0; i < pageCount && sink.isOpen(); i++) {
      // Paged mode takes the size from the page box or sheet; continuous mode uses the viewport
      // scaled by scale.
      if (settings.getTimeoutSeconds() < 1) {
        pageRect = pageRectangle(renderNode != null ? renderNode : viewRoot.getFirstChild(), settings, i);
      } else {
        pageRect = new Rectangle((int)Math.round(viewRoot.getViewport().getWidth() * scale), (int)Math.round((expires ? viewRoot.getMarginBox().getHeight() : viewRoot.getViewport().getHeight()) * scale));
        // When no height was given, the layout is resized to the content's margin-box height and
        // invalidated, so the following layout fills the real height.
        if (expires) {
          float width = (float)viewRoot.getViewport().getWidth();
          float height = (float)viewRoot.getMarginBox().getHeight();
          viewRoot.setLayoutSize(width, height);
          viewRoot.setViewport(new BoxRect(width, height));
          viewRoot.invalidate(UpdateLevel.NEED_LAYOUT);// re-layout
        }
      }
      // With a document model several pages share one sheet, and new sheet graphics are created
      // only at the first page of each sheet; with 2 pages per sheet, pages 0 and 1 draw into the
      // same graphics.
      if (!hasDocumentModel() ||
        (i % xmlDocument.getPagesPerSheet() == 0)) {
        float pageWidth = (float)pageRect.getWidth();
        float pageHeight = (float)pageRect.getHeight();
        // Without a document model a page box supplies its own unscaled size for the sink
        // graphics.
        if (!hasDocumentModel() && renderNode != null && renderNode.isPageBox()) {
          pageWidth = ((PageBox)renderNode).getPageWidth();
          pageHeight = ((PageBox)renderNode).getPageHeight();
        }
        contextGraphics = sink.createGraphics(pageWidth,
          pageHeight);
      }
      // Each page paints into a child graphics so the translation and scaling done in renderPage
      // do not build up on the shared sheet; the parent is restored afterwards.
      if (hasDocumentModel()) {
        graphics = contextGraphics;
        contextGraphics = (Graphics2D)graphics.create();
      }
      if (renderNode != null) {
        log.finer(new StringBuffer()
          .append("Rendering page ")
          .append(i + 1)
          .append(" of ")
          .append(pageCount)
          .toString());

        renderPage(renderNode, viewRoot, settings, i, pageRect, pageRect, contextGraphics, true);
      }
      if (hasDocumentModel()) {
        contextGraphics.dispose();
        contextGraphics = graphics;
      }
      // The sheet graphics is disposed after its last page, or after the final page even if the
      // sheet is not full.
      if (!hasDocumentModel() ||
        (i + 1) % xmlDocument.getPagesPerSheet() == 0 ||
        (i + 1) >= pageCount) {
        contextGraphics.dispose();
      }

      if (settings.getFileName() == null) {
        // If no specific order is requested work the layout tree
        renderNode = renderNode.getNextSibling();
      } else {
        if (i + 1 < pageOrder.length) {
          // Fetch next page to be rendered
          int pageNumber = pageOrder[i + 1]; // 1 based index
          if (pageNumber < 1) {
            renderNode = null;
          } else {
            renderNode = viewRoot.getChild(pageNumber - 1); // Adjust to 0 based index
          }
        }
      }
      // Fires once: after the first page without a document model, or when the page index reaches
      // the pages per sheet, and only if fonts are enabled.
      if (showLogFile && sink.isOpen() && (!hasDocumentModel() || (1 + i) == xmlDocument.getPagesPerSheet()) && fontsEnabled) {
        renderLogFile(settings, sink);
        showLogFile = false;
      }
      progressModel.setProgress(i + 1);
    }
    // Layout, managers and document model are released only after every page has been painted.
    log.finer("Releasing layout.");
    viewRoot.release();
    viewRoot.getChangesManager().detach();
    viewRoot.getCommentManager().detach();
    documentModel.dispose();
    // For tagged output the collected exceeding content, missing resources and connections are
    // rendered as additional pages; failures only produce a warning.
    if (settings.isTagged() && auxiliaryLogHolder != null && sink.isOpen()) {
      progressModel.setStep(8);
      log.finer("Adding log file.");
      auxiliaryLogHolder.add(getExceedingContent());
      auxiliaryLogHolder.add(getMissingResources());
      auxiliaryLogHolder.add(getConnections());
      try {

        renderMarkup(auxiliaryLogHolder, settings, sink);

      } catch (Exception ex) {
        log.warning("Log file creation failed.");
      }
    }

    attachDebugContent();
    sink.finish();
    // Taken from the sink, so it also counts error, info and log pages.
    this.pageCount = sink.getPageCount();
  }

  /**
   * With a document model, the first page of each sheet gets the full sheet size. Otherwise a page
   * box gives its page size, and any other box its margin box, both multiplied by scale and
   * rounded. A null settings value, as used for auxiliary pages, always gives per-page sizes.
   */
  private Rectangle pageRectangle(BlockBox renderNode, ConversionSettings settings, int page) {
    Rectangle pageRect;
    if (settings != null && hasDocumentModel() && (page % xmlDocument.getPagesPerSheet() == 0)) {
      pageRect = new Rectangle(Math.round(xmlDocument.getSheetWidth()), Math.round(xmlDocument.getSheetHeight()));
    } else {
      if (renderNode != null && renderNode.isPageBox()) {
        pageRect = new Rectangle(Math.round(((PageBox)renderNode).getPageWidth() * scale), Math.round(((PageBox)renderNode).getPageHeight() * scale));
      } else {
        pageRect = new Rectangle((int)Math.round(renderNode.getMarginBox().getWidth() * scale), (int)Math.round(renderNode.getMarginBox().getHeight() * scale));
      }
    }
    return pageRect;
  }

  @Override
  public LicenseManager.ProductType createLicenseFactory() {
    // Identifies this renderer's conversions as the image product type for license checks.
    return LicenseManager.ProductType.IMAGES;
  }


  /**
   * Colors are reset on every call. The sheet transform is applied only when renderWatermark is
   * set and a document model exists: it translates to the page's offset on the sheet, then scales
   * by the factor that fits the margin box into its slot. Continuous mode paints the whole tree;
   * otherwise only the page with this node's index is painted. The watermark is drawn last, on top
   * of the page content.
   */
  private void renderPage(BlockBox renderNode, ViewRoot viewRoot, ConversionSettings settings, int page, Rectangle pageRect, Rectangle paintRect, Graphics2D graphics, boolean renderWatermark) throws PDFreactorException {
    graphics.setColor(Color.BLACK);
    graphics.setBackground(Color.WHITE);
    if (renderWatermark &&
      hasDocumentModel()) {
      double factor = xmlDocument.getScale(renderNode.getMarginBoxWidth(),
        renderNode.getMarginBoxHeight());
      graphics.translate(
        xmlDocument.getOffsetX(page),
        xmlDocument.getOffsetY(page));
      graphics.scale(factor, factor);
    }
    graphics.scale(scale, scale);
    if (settings != null && settings.getTimeoutSeconds() >= 1) {
      viewRoot.getTreePainter().paint(graphics);
    } else {
      viewRoot.getTreePainter().paintPage(renderNode.getIndex(), graphics); // render the tree node
    }
    Painter watermarkRenderer = null;

    if (license.isWatermarkEnabled() && this.fontsEnabled) {
      watermarkRenderer = new WatermarkRenderer(graphics,
        scale, pageRect, fontLoader);
    }
    if (watermarkRenderer != null) {
      watermarkRenderer.paint();
    }
    applyViewSettings(viewRoot, settings);
  }

  /**
   * Lays out a separate paged document with fixed parse options and the default language,
   * optionally forcing one style sheet as important. It paints each page into its own sink
   * graphics without watermark or sheet transform, and stops early if the sink closes.
   */
  private void renderWithStyles(InputSource in, ConversionSettings settings, CSSStyleSheetImpl completeStyle, ImageSink sink) throws
      SAXException, IOException, TransformerException, PDFreactorException {
    int pageNumber = 0;
    StyleResolver styledDocument =
      parseDocument(in, 0, 0, false, 2, null, null, false, null, settings, true, false);

    configureDocument(styledDocument, true, settings);
    styledDocument.setLanguage(PDFreactorLegacy.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT);
    if (completeStyle != null) {
      styledDocument.addImportantSheet(completeStyle);
    }
    final ViewRoot viewRoot = createViewRoot();
    loadFonts(viewRoot, settings, true);
    final Document htmlDocument = ((Document)styledDocument.getDocument());
    viewRoot.getCommentManager().attach(htmlDocument);
    viewRoot.getChangesManager().attach(htmlDocument);
    viewRoot.setCSSStyledDocument(styledDocument);
    applyViewSettings(viewRoot, settings);
    viewRoot.init();
    applyViewSettings(viewRoot, settings);
    BlockBox page = viewRoot.getFirstChild();
    Rectangle pageRect;
    Graphics2D graphics = null;
    // Null settings makes pageRectangle and renderPage take their per-page, paged path.
    while (page != null && sink.isOpen()) {
      pageRect = pageRectangle(page, null, pageNumber);
      graphics = sink.createGraphics((float)pageRect.getWidth(), (float)pageRect.getHeight());
      renderPage(page, viewRoot, null, pageNumber, pageRect, pageRect, graphics, false);
      graphics.dispose();
      page = page.getNextSibling();
      pageNumber++;
    }
    viewRoot.release();
    styledDocument.dispose();
  }

  /**
   * The paged flag selects page mode and a media list for image output, or continuous mode with a
   * screen media list. Configured mappings and plugins are then added. Date, time and version are
   * stored as application properties, formatted with the default locale in medium style.
   */
  private void configureDocument(StyleResolver styledDocument, boolean paged, ConversionSettings settings) {
    if (paged) {
      styledDocument.setPageMode(StyleResolver.PageMode.PAGED);
      styledDocument.setMediaList(new MediaConfiguration("print, paged, visual, bitmap, static, -ro-pdfreactor", MediaFeature.OutputFormat.IMAGE));
    } else {
      styledDocument.setPageMode(StyleResolver.PageMode.CONTINUOUS);
      styledDocument.setMediaList(new MediaConfiguration("screen, continuous, visual, audio, bitmap, interactive, static, -ro-pdfreactor"));
    }
    styledDocument.getMediaList().add(settings.getMappings());
    styledDocument.getMediaList().add(settings.getPlugins());
    // date / time
    Date now = new Date();
    Locale locale = Locale.getDefault();
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    styledDocument.putApplicationProperty("com/dallator/pdfreactor/date", dateFormat.format(now));
    styledDocument.putApplicationProperty("com/dallator/pdfreactor/time", timeFormat.format(now));
    styledDocument.putApplicationProperty("com/dallator/pdfreactor/version", PDFreactorLegacy.BUILD_VERSION.toString());
  }

  /**
   * Serializes the report to a string and renders it through renderWithStyles.
   */
  private void renderMarkup(HtmlReport report, ConversionSettings settings, ImageSink sink) throws
      SAXException, IOException, TransformerException, PDFreactorException {
    final InputSource in = new InputSource(new StringReader(report.getContent()));
    renderWithStyles(in, settings, null, sink);
  }

  private void renderErrorPage(ConversionSettings settings, ImageSink sink) throws SAXException, IOException, TransformerException, PDFreactorException {
    InputSource in = errorPageSource();
    renderWithStyles(in, settings, null, sink);
  }

  /**
   * The info page style sheet carries engine details such as processor count and font modes, and
   * is passed as an important sheet so it overrides the page's own styles.
   */
  private void renderLogFile(ConversionSettings settings, ImageSink sink) throws
      PDFreactorException, SAXException, IOException, TransformerException {
    final CSSStyleSheetImpl engineStyle = InfoPage.createStyleSheet(0, getProcessorCount(), isFontEmbeddingDisabled(), isJavaFontMode(), false);
    InputSource in = InfoPage.createInputSource();
    renderWithStyles(in, settings, engineStyle, sink);
  }
}
