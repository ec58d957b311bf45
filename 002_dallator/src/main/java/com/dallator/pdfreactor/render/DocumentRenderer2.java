/*
 * Turns an input document into PDF bytes: it loads and styles the source, lays it out into page
 * boxes through a CSS view tree, and paints each page through a Graphics2D bound to the PDF
 * writer's direct content. convertDocument calls renderDocument, which runs the full pipeline in
 * renderToStream when the license allows and otherwise writes only an error page; afterwards
 * convertDocument may merge or overlay other PDFs and stamp a watermark. renderWithStyles renders
 * extra HTML (error page, evaluation page, log) into the same open document and writer. The
 * instance fields firstPage, scale, colorSpace, colorConverter, tagCreator and imageLoaders are
 * set in renderToStream and read by beginPage, getBox, paintPage and renderWithStyles, so those
 * must run after it. Static helpers turn configuration values into info entries, viewer
 * preferences, encryption and page boxes.
 */
package com.dallator.pdfreactor.render;

import com.dallator.pdfreactor.conversion.DebugDump.DumpItem;
import com.dallator.apache.xerces.util.URI;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.lowagie.text.DocWriter;
import com.dallator.lowagie.text.Document;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.PageSize;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAction;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfBoolean;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfICCBased;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.PDFreactorSoap;
import com.dallator.pdfreactor.exceedingcontent.ExceedingContentDetector;
import com.dallator.pdfreactor.graphics.ReactorGraphics;
import com.dallator.pdfreactor.image.ImageResourceFactory;
import com.dallator.pdfreactor.license.LicensedPDFreactor;
import com.dallator.pdfreactor.overlay.EvaluationNotice;
import com.dallator.pdfreactor.overlay.LogoOverlay;
import com.dallator.pdfreactor.overlay.Overlay;
import com.dallator.pdfreactor.resources.ResourceAnchor;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Log;
import com.dallator.util.LocaleUtil;
import com.dallator.util.StringUtils;
import com.dallator.util.bidi.BidiFactory;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.style.ComputedStyleImpl;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.model.style.MediaTypeFilter;
import com.dallator.xml.core.util.ColorSpaces;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.ab.HyphenationProviderImpl;
import com.dallator.xml.core.view.css.image.DefaultImageDecoder;
import com.dallator.xml.core.view.css.image.ExtendedImageDecoder;
import com.dallator.xml.core.view.css.raster.ImageDecoder;
import com.dallator.xml.core.view.css.image.OptionalImageDecoder;
import com.dallator.xml.load.XhtmlSerializer;

import java.awt.Graphics2D;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DocumentRenderer2 extends ConversionBase {

  /**
   * The one and only tag creator object.
   */
  private StructureTagger tagCreator = null;

  /**
   * Factor from layout units to PDF units, applied in getBox and to every page graphics; with it
   * 1000 layout units become 30 PDF units. renderToStream divides it by the page size multiplier
   * when that is not 1.
   */
  public static final float DEFAULT_SCALE = 0.03f;

  /**
   * Selector for getBox that maps to the page box's media box; the media rectangle becomes the
   * page size rather than a named writer box.
   */
  private static final String MEDIA_BOX = "media";

  /**
   * Selector for getBox that maps to the page box's clip box; its rectangle goes through
   * writer.setCropBoxSize, not through setBoxSize.
   */
  private static final String CROP_BOX = "crop";

  /**
   * Both a getBox selector (bleed box) and the box name handed to writer.setBoxSize.
   */
  private static final String BLEED_BOX = "bleed";

  /**
   * Both a getBox selector (size box) and the writer box name; the page loop reads it back with
   * getBoxSize to find where overlays are placed.
   */
  private static final String TRIM_BOX = "trim";

  /**
   * Both a getBox selector (art box) and the writer box name; applyPageBoxes clears it for PDF/A
   * output when a trim box exists.
   */
  private static final String ART_BOX = "art";

  /**
   * Built in renderToStream once colorSpace is final, or as a fixed CMYK factory on the unlicensed
   * path; configureViewRoot hands it to each view root and paintPage uses it for default colors
   * and overlays, so it must be set before either runs.
   */
  private ColorFactory colorConverter;

  /**
   * True until the first page loop pass ends; while true, beginPage applies page boxes one extra
   * time. renderToStream resets it, renderWithStyles only clears it.
   */
  private boolean firstPage = true;

  /**
   * Current layout-to-PDF factor; e.g. a page size multiplier of 0.5 turns 0.03 into 0.06.
   * Painters receive it by value at construction, so it must be final before they are created.
   */
  float scale = DEFAULT_SCALE;

  /**
   * Starts as the configured color space and may be replaced by the ICC profile's component count
   * in PDF/A mode; it chooses the CMYK logo style sheet, RGB transparency blending and the logo
   * overlay's color handling.
   */
  private int colorSpace = 0;

  /**
   * Decoder set chosen by renderToStream from the retries setting; configureViewRoot builds a
   * fresh non-synchronized set when this is still null, as on the unlicensed error-page path.
   */
  private ImageDecoder[] imageLoaders;

  /**
   * Renders with a clone of the configuration, then, when the license is not restricted and merge
   * sources (script args) exist, merges or overlays PDFs and finally stamps a watermark if
   * requested. The writer must be a PageImageWriter.DummyImageWriter, otherwise the cast at the
   * end throws ClassCastException; the finished bytes are handed to it with setData.
   */
  @Override
public void convertDocument( InputSource is, RenderConfiguration configuration,
                              PageImageWriter writer) throws SAXException, IOException,
                                                        TransformerException, PDFreactorException {
    byte[] result;

    try {
      reset();
      RenderConfiguration originalConfiguration = (RenderConfiguration)configuration.clone();

      // The license has to exist before license.isRestricted() below; setupConfiguration creates
      // it through initLicense.
      if (null == license) {
        setupConfiguration(originalConfiguration);
      }

      Object[] scriptArgs = configuration.getScriptArgs();
      PdfPageAssembler mergeJob = null;
      // merge mode 2: prepend
      if (!license.isRestricted() && scriptArgs != null
          && configuration.getMergeMode() == 2) {
        // For prepend the assembler is created before rendering so its source page count can shift
        // page numbering: with 3 source pages the rendered pages start at number 4.
        mergeJob = new PdfPageAssembler(scriptArgs, log);
        startPageNumber = mergeJob.getSourcePageCount() + 1;
      }

      // showEvalPage and searchFirst are false here; in renderDocument they only change the
      // progress stage weights.
      result = renderDocument(is, originalConfiguration, false, false);

      if (!license.isRestricted() && scriptArgs != null) {

        // Reuses the assembler built for prepend; for every other mode it is created now, after
        // rendering.
        if (mergeJob == null) {
          mergeJob = new PdfPageAssembler(scriptArgs, log);
        }
        mergeJob.configure(document, originalConfiguration, license, result, configuration.getMergeMode(),
                           configuration.getFallbackMode());

        // Modes 1 and 2 concatenate (append or prepend), 3 and 4 lay pages over or under each
        // other; any other mode keeps the rendered bytes but totalPages is still taken from the
        // assembler.
        if (configuration.getMergeMode() == 1
            || configuration.getMergeMode() == 2) {
          progressModel.setStage(9);
          log.finer("Merging PDFs, merge mode: "
                    + (configuration.getMergeMode() == 1 ? "append" : "prepend"));
          result = mergeJob.merge();
        } else if (configuration.getMergeMode() == 3
                   || configuration.getMergeMode() == 4) {
          progressModel.setStage(9);
          log.finer("Merging PDFs, merge mode: "
                    + (configuration.getMergeMode() == 3 ? "overlay above"
                                                         : "overlay below"));
          result = mergeJob.overlay();
        }

        totalPages = mergeJob.getOutputPageCount();
      }

      // Stamp with watermarks if necessary.
      if (configuration.isWatermark()) {
        // Re-reads the finished PDF with the user password so an encrypted result can still be
        // opened for stamping, and passes the proxy settings along.
        PageStamper s = new PageStamper(configuration.getProxyHost(), configuration.getProxyUser(),
            configuration.getProxyPassword(), configuration.getProxyRealm(), configuration.getProxyPort(), new PdfReader(
                result, getIsoUserPassword(configuration)));
        try {
          // A stamping failure is printed and the unstamped bytes are kept as the result.
          result = s.merge();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (DocumentException e) {
      // DocumentException from the PDF layer is wrapped so callers only see the declared exception
      // types.
      throw new InternalException(e);
    }
    PageImageWriter.DummyImageWriter dummyWriter = (PageImageWriter.DummyImageWriter) writer;
    dummyWriter.setData(result);
  }

  /**
   * Produces the PDF bytes for one render into an in-memory stream. A licensed run goes through
   * renderToStream; otherwise a document that holds only the error page is written. When debug
   * output is on, an HtmlLogHandler collects log records during the run so renderToStream can
   * append them as pages; it is detached again before returning.
   */
  private byte[] renderDocument(InputSource is, RenderConfiguration configuration, boolean showEvalPage,
                                boolean searchFirst) throws SAXException,
                                                     IOException, DocumentException, TransformerException,
                                                     PDFreactorException {

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // A null class loader means resources cannot be loaded, so rendering stops with an IOException
    // right away.
    if (DocumentRenderer2.class.getClassLoader() == null) {
      log.severe("PDFreactor cannot access a class loader");
      throw new IOException("PDFreactor cannot access a class loader");
    }
    // Register at the logger, too.
    HtmlLogHandler htmlHandler = null;
    if (configuration.isDebugOutput() && log.getLogger() != null) {
      htmlHandler = new HtmlLogHandler();
      log.getLogger().addHandler(htmlHandler);
    }

    if (null == license) {
      setupConfiguration(configuration);
    }

    // Stage weights depend on license kind, debug output and the two flags, so progress fractions
    // match the stages that will actually run.
    progressModel.setStageWeights(getStageWeights(
        license.isLicensed(),
        license.isEvaluation(),
        license.isRestricted(),
        configuration.isDebugOutput(),
        showEvalPage,
        searchFirst));
    progressModel.setStage(1);

    log.finer("Begin of renderDocument.");

    logSystemInfo(log);
    
    checkLicense(log, license, configuration.isAutoPrint());

    configureLoader(configuration);

    if (license.isLicensed()) {
      renderToStream(is, configuration, out, htmlHandler);
      log.finer("End of renderDocument.");
    } else { // not licensed
      log.severe("Cannot render document due to license error: " + license.getLicenseId());
      // renderToStream never ran on this path, yet renderErrorPage ends in paintPage, which needs
      // colorConverter; a fixed CMYK factory without PDF/A flags is set first.
      this.colorConverter = new ColorFactory(ColorFactory.CMYK_0_3_14_0, false, false);
      // A5 is only an initial size; beginPage sets each page's size from its page box before
      // newPage.
      Document document = new Document(PageSize.A5);
      PdfWriter writer = PdfWriter.getInstance(document, out);

      document.open();

      renderErrorPage(document, writer, configuration);

      document.close();
    }
    // Release the html handler.
    if (htmlHandler != null && log.getLogger() != null) {
      log.getLogger().removeHandler(htmlHandler);
    }

    return out.toByteArray();
  }

  /**
   * Main pipeline: adjust the configuration, load the source and style sheets, set up fonts,
   * images and the view root, run JavaScript, lay out, then open the PDF and add language,
   * metadata, attachments and output intent, register painters and paint every page (or sheet),
   * append the evaluation and log pages, and close. The order matters: writer settings go before
   * docScratch.open(), painters are added after scale is final, and tag finishing happens before
   * close.
   */
  private void renderToStream(InputSource is, RenderConfiguration configuration, OutputStream out, HtmlLogHandler htmlHandler)
    throws SAXException, IOException,
            TransformerException, FileNotFoundException, DocumentException, PDFreactorException {

    // Instance state is reset here so a renderer reused for a second document starts from defaults
    // rather than from the previous run's values.
    firstPage = true;
    scale = DEFAULT_SCALE;
    tagCreator = null;
    colorSpace = configuration.getColorSpace();

    // Pages-per-sheet mode turns off compression, caching, font embedding and tagging before
    // anything reads those settings.
    if (configuration.isSplitPages()) {
      log.finer("Adjusting configuration for pages-per-sheet mode");
      configuration.setCompress(false);
      configuration.setUseCache(false);
      configuration.setEmbedFonts(false);
      configuration.setTagged(false);
    }

    // PDF/A forces these settings whatever the caller chose; the watermark is turned off only for
    // PDF/A-1.
    if (isPdfA(configuration)) {
      log.finer("Adjusting configuration for PDF/A conformance");
      // enforce settings for full PDF/A conformance even if these had been set before
      configuration.setEmbedFonts(true);
      configuration.setTrackChanges(false);
      configuration.setDpi(0);
      configuration.setStrict(false);
      configuration.setDebug(false);
      configuration.setTagged(false);
      if (isPdfA1(configuration)) {
      configuration.setWatermark(false);
      }
      // we fail if there isn't a colorspace given when outputting CMYK PDF/A
      if (configuration.getContent() != null) {
        try {
          // The profile from getContent() takes precedence over the URL in getPdfVersion().
          // Component count minus 3 is clamped between ColorSpaces.RGB and ColorSpaces.CMYK: a
          // 3-component profile gives 0 and a 4-component profile gives 1 before clamping.
          colorSpace =
            Math.max(
              ColorSpaces.RGB, Math.min(ColorSpaces.CMYK,
                ICC_Profile.getInstance(configuration.getContent()).getNumComponents() - 3));
        } catch (Throwable e) {
          // Any failure while reading the profile, including a bad stream, becomes an
          // InternalException that ends rendering.
          throw new InternalException("ICC profile could not be loaded", e);
        }
      } else if (configuration.getPdfVersion() != null) {
        try {
          colorSpace = Math.max(ColorSpaces.RGB,
                                Math.min(ColorSpaces.CMYK,
                                  ICC_Profile.getInstance(new URL(configuration.getPdfVersion()).openStream())
                                    .getNumComponents() - 3));
        } catch (Throwable e) {
          throw new InternalException("ICC profile could not be loaded", e);
        }
      } else if (colorSpace == ColorSpaces.CMYK) {
        // CMYK PDF/A without any profile source cannot carry an output intent, so it is refused.
        throw new PDFreactorPDFConformanceException(
          "CMYK colorspace in PDF/A documents requires the output intent to be set.");
      }
      log.finer("Colorspace is " + (colorSpace == ColorSpaces.CMYK ? "CMYK" : "RGB") + ".");
    }

    // *** BASIC INITIALIZATION ***
    log.finer("Initializing variables.");
    // validate the base url parameter
    if (configuration.getOutputName() != null) {
      // Both parsers are tried only to check the base URL; a failure is logged as a warning and
      // the value is still used.
      try {
        new URI(configuration.getOutputName()).toString();
        new URL(configuration.getOutputName()).toString();
      } catch (Exception mue) {
        log.warning("Base URL is not valid: \"" + configuration.getOutputName() + "\"");
      }
    }
    // *** BASIC INITIALIZATION END ***

    // *** SOURCE LOADING ***
    log.finer("Loading Document using SourceLoader.");
    // Loads the source with the page limits, start page, JPEG quality, base URL, extra XML sources
    // and dump features; the result is kept in the shared document field.
    document = loadSource(is, configuration.getMaxPages(), configuration.getStartPage(), configuration.isPrintable(),
                          configuration.getJpegQuality(), configuration.getOutputName(), configuration.getXmlSources(),
                          true, configuration.getFeatures());

    ((ComputedStyleImpl) document).setLanguage(configuration.getDefaultLanguage());
    // Media filter and date/time/version variables have to be set before style sheets are added
    // and layout runs, since styles may refer to them.
    setMetadataVariables(document);

    // *** SOURCE LOADING END ***

    log.finer("Adding external style sheets.");

    addStyleSheets(document, configuration);

    // *** FONT REGISTRY INITIALIZATION ***
    log.finer("Initializing FontCacheHandler.");

    FontCacheManager fontCacheManager =
      new FontCacheManager(configuration.isFullPage(), configuration.isUseCache(),
        configuration.getUserStyle(), configuration.getSystemKey(),
        configuration.isLandscape());
    fontCacheManager.setLogger(log.getLogger());

    // Loads the font registry without a listener; the returned state is read-only unless change
    // tracking is enabled.
    RenderState renderState = fontCacheManager.loadFontRegistry((FontRegistryListener) null);
    renderState.setReadOnly(!configuration.isTrackChanges());
    if (!renderState.isEmbedFonts()) {
      getLog().info("Font embedding is disabled.");
    }

    // PDF/A requires embedded fonts
    if (isPdfA(configuration)) {
      // Done after the info message above, so that message can report embedding as off while PDF/A
      // turns it back on.
      renderState.setEmbedFonts(true);
    }
    // *** FONT REGISTRY INITIALIZATION END ***

    progressModel.setStage(2);

    // *** IMAGE POOL CONFIGURATION ***
    
    if ( (configuration.getRetries() & 1) != 0) {
      // The lowest bit of getRetries() selects a single-slot pool with synchronized image loaders:
      // retries 3 gives size 1, retries 2 gives size 4 with unsynchronized loaders.
      imagePoolSize = 1;
      this.imageLoaders = createImageLoaders(true);
    } else { 
      imagePoolSize = 4;
      this.imageLoaders = createImageLoaders(false);
    }
    // *** IMAGE POOL CONFIGURATION END ***

    // *** VIEW INITIALIZATION ***
    log.finer("Initializing the view.");

    // Built from the registry state and the flag from consumeRegistryChanged(); configureViewRoot
    // then hands it to the view root.
    FontMapper fontMapper =
      new FontMapper(renderState, fontCacheManager.consumeRegistryChanged());

    // Created only now, after PDF/A handling may have changed colorSpace, and before
    // configureViewRoot passes it to the view root.
    colorConverter = new ColorFactory(colorSpace, isPdfA(configuration), isPdfA1(configuration));

    final CSSRenderer renderer = createCssRenderer();
    final ViewRoot viewRoot = renderer.getViewRoot();
    viewRoot.getLog().setLogger(log.getLogger());

    configureViewRoot(viewRoot, fontMapper, configuration);
    viewRoot.setBidiProcessor(BidiFactory.create(true, true));

    viewRoot.getTextToolkit().setEnabled(true);

    if (log.isLogInfo()) {
      viewRoot.setProgressMonitor(new LayoutStateListener());
    }

    // xhtmlDefaults is the same object the form renderer is added to further down.
    viewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", xhtmlDefaults);

    viewRoot.getHyphenator().setProvider(new HyphenationProviderImpl());

    viewRoot.setFontFallbackEnabled(true);

    viewRoot.setCustomFontFallbackFamilies(configuration.getFontFiles());

    // The font cache uses the view root's URL handler to fetch fonts, the manager's cache file
    // path, and optional extra entries when configured.
    FontCache fontCache = new FontCache(viewRoot.getURLStreamHandler(), log.getLogger(), configuration.isUseCache());
    fontCache.setCacheFilePath(fontCacheManager.getCacheFilePath());
    fontCache.setFontNames(configuration.getFontNames());
    if (configuration.getEntries() != null) {
      fontCache.setEntries(configuration.getEntries());
    }
    viewRoot.getFontMatcher().setFontCache(fontCache);

    // Font substitution is turned on only when isLandscape() is false.
    viewRoot.getFontMatcher().setSubstitutionEnabled(!configuration.isLandscape());

    // CSS resolution settings
    if (configuration.getResolution() > 0 && configuration.getResolution() != 96) {
      // Only positive values other than 96 change the pixel density; 0 or 96 keep the view root's
      // own setting.
      log.finer("Setting pixels per inch to " + configuration.getResolution() + "ppi");
      viewRoot.setCssPixelResolution(configuration.getResolution());
    }

    viewRoot.setCSSStyledDocument(document);

    // Layout errors are recorded on the view root rather than thrown; each check turns a recorded
    // error into an exception before more work is done.
    checkTerminatingException(viewRoot);

    // JavaScript modes: 2 = no layout, 3 = real-time, 4 = time-lapse
    if ((configuration.getColumns() != 0) || !configuration.getHeadScripts().isEmpty()
        || !configuration.getFootScripts().isEmpty()) {

      // getColumns() is read as the JavaScript mode: 2 means no layout, 3 real-time, 4 time-lapse,
      // any other non-zero value the plain converter mode. Scripts also run when only head or foot
      // scripts are given.
      log.finer("Processing JavaScript"
          + (configuration.getColumns() == 2
            ? " (no layout)"
            : (configuration.getColumns() == 3
              ? " (real-time)"
              : (configuration.getColumns() == 4
                ? " (time-lapse)"
                : ""))));

      if (configuration.getColumns() == 2) {
        // In mode 2 the view root is registered as not updating, so scripts run without relayouts.
        JavaScriptContext.addNonUpdateViewRoot(viewRoot);
      }

      try{
         JavaScriptContext.processJavaScript(viewRoot, configuration.getHeadScripts(), 
                 configuration.getFootScripts(), configuration.getColumns() == 3
                         ? JavaScriptContext.JsMode.CONVERTER_REAL_TIME : 
                            configuration.getColumns() == 4
                         ? JavaScriptContext.JsMode.CONVERTER_TIME_LAPSE : 
                         JavaScriptContext.JsMode.CONVERTER);
      } catch(Throwable t) {
         log.severe("Error during JavaScript processing");
         log.throwable(t);
         // Any Throwable from script processing ends rendering as an InternalException after being
         // logged.
         throw new InternalException("Error during JavaScript processing", t);
      }

      log.finer("Finished processing JavaScript");

      // Automatic view updates are re-enabled so later changes trigger layout again.
      JavaScriptContext.setViewRootAutoUpdate( true, viewRoot);
    }

    if (!viewRoot.isInitialized()) {
      // Script processing may already have initialized the view, so init runs only when it has
      // not.
      renderer.init();
    }

    checkTerminatingException(viewRoot);

    // Shrink-to-fit picks a CSS pixel density; a full rebuild of the view tree runs only when that
    // density differs from 96.
    if (configuration.isReducedTags()) {
      log.finer("Calculating pixels per inch shrink to fit");
      viewRoot.setCssPixelResolutionShrinkToFit();

      if (viewRoot.getCssPixelResolution() != 96) {
        log.finer("Relayouting at " + viewRoot.getCssPixelResolution() + "ppi");
        viewRoot.rebuildViewTree();
        checkTerminatingException(viewRoot);
      }
    }
    // *** VIEW INITIALIZATION END ***

    // *** PAGE SIZE MULTIPLIER CALCULATION ***
    float pageSizeMultiplier = viewRoot.determinePageSizeMultiplier();

    // The multiplier also divides scale, so PDF boxes keep their size while content is scaled: a
    // multiplier of 0.5 gives scale 0.06.
    if (pageSizeMultiplier != 1f) {
      log.finer("Scaling content to " + (pageSizeMultiplier * 100f) + "%");
      viewRoot.setPageSizeMultiplier(pageSizeMultiplier);

      scale = DEFAULT_SCALE / viewRoot.getPageSizeMultiplier();
    }
    // *** PAGE SIZE MULTIPLIER CALCULATION END ***

    // *** LAYOUT ***
    progressModel.setStage(5);
    // currentPage holds the number of laid-out pages (view root children) and serves as the total
    // in progress and log messages.
    currentPage = viewRoot.getChildCount();

    BoxView currentPageBox = null;
    PageBox cssPageMediaBox = null;
    int[] currentPageOrder = new int[] {};

    log.finer("Getting first pagebox.");

    // A page order from getBaseUri() lists 1-based page numbers, where values below 1 stand for
    // blank pages; for the order [3, 1] the first box painted is child index 2. An empty order
    // resets the page layout and starts from the first child.
    if (configuration.getBaseUri() != null) {

      log.finer("Setting new page order.");
      PageOrder pageOrder = new PageOrder(configuration.getBaseUri(), currentPage);
      currentPageOrder = pageOrder.getPageOrder();
      if (currentPageOrder.length > 0) {
        totalPages = currentPageOrder.length;
        int firstPageNumber = pageOrder.getPageOrder()[0];
        if (firstPageNumber > 0) {
          currentPageBox = (BoxView)viewRoot.getChild((firstPageNumber - 1));
        }
      } else {
        //the pageOrder could not be parsed correctly so we need to reset the layout
        configuration.setPageLayout(null);
        currentPageBox = (BoxView)viewRoot.getFirstChild();
      }
    } else {
      currentPageBox = (BoxView)viewRoot.getFirstChild();
    }
    // *** LAYOUT END ***

    // *** STARTING THE PDF GENERATION ***

    // create the page based variables
    Document docScratch = new Document(PageSize.A5);
    // The writer streams straight into the caller's output stream, so nothing reaches the result
    // until docScratch is closed.
    PdfWriter currentPdfWriter = PdfWriter.getInstance(docScratch, out);

    if (isPdfA(configuration)) {
      // PDF/A-1 passes 3 and PDF/A-3 passes 4 to the writer's conformance setting.
      currentPdfWriter.setPDFXConformance(isPdfA1(configuration) ? 3 : 4);
    } else {
      // Transparency blending in RGB is enabled only for non-PDF/A output whose color space is
      // RGB.
      if (colorSpace == PDFreactor.COLOR_SPACE_RGB) {
        currentPdfWriter.setRgbTransparencyBlending(true);
      }
    }

    // The document language comes from the source; tagged output picks a value through
    // StringUtils.firstNonEmpty from it, the default language, an empty string and "en".
    String metaLang = LocaleUtil.extractText(document);
    if (configuration.isTagged()) {
      metaLang =
        StringUtils.firstNonEmpty(!isPdfA(configuration), metaLang, configuration.getDefaultLanguage(), "", "en");
    }
    // The catalog gets a Lang entry only when some language is known.
    if (metaLang != null) {
      currentPdfWriter.getExtraCatalog().put(PdfName.LANG, new PdfString(metaLang));
    }

    // Applying the first page's boxes before open makes the writer's first page use that page's
    // size and boxes; restricted licenses skip this step.
    if (!license.isRestricted() && currentPageBox != null) {
      cssPageMediaBox = (PageBox)currentPageBox;
      applyPageBoxes(cssPageMediaBox, currentPdfWriter, configuration);
    }

    log.finer("Adding Metadata.");

    // Fills missing configuration metadata from the document first, so applyDocumentSettings,
    // which copies configuration values into the PDF, sees the completed values.
    applyDocumentInfo(configuration, document, license);
    applyDocumentSettings(docScratch, currentPdfWriter, configuration, license, log);

    if (configuration.isTagged()) {
      currentPdfWriter.setTagged();
    }

    log.finer("Opening PDF document.");

    // Info fields, viewer preferences, encryption, tagging and page boxes set above all have to be
    // in place before the document is opened.
    docScratch.open();

    AttachmentPainter attachmentPainter = null;
    // Embedded files are not added for PDF/A-1; attachmentPainter then stays null, which the
    // painter registration below checks for.
    if (!isPdfA1(configuration)) {
      attachmentPainter = new AttachmentPainter();
      EnumSet<DumpItem> attachments = configuration.getFeatures();
      if (attachments != null) {
        for (DumpItem model : attachments) {
          // The final document dumps serialize the live view document, pretty-printed and indented
          // for FinalDocumentPP; other dump items attach the stored source text.
          if (model == DumpItem.FinalDocument || model == DumpItem.FinalDocumentPP) {
            XhtmlSerializer serializer = new XhtmlSerializer();
            serializer.setXmlDeclarationEnabled(false);
            serializer.setEncoding("UTF-8");
            Node root = (Node)viewRoot.getDocument();
            if (model == DumpItem.FinalDocumentPP) {
              root = DomUtil.prettyPrint(root);
              serializer.setIndenting(true);
            } else {
              serializer.setIndenting(false);
            }
            attachFileContent(currentPdfWriter, model, serializer.serializeToString(root));
          } else {
            attachFile(currentPdfWriter, model);
          }
        }
      }
      // Each attachment gets a file specification resolved against the root element's base URI;
      // attachments that yield no specification are skipped.
      List<AttachmentPainter.Attachment> pageBreaks = configuration.getPageBreaks();
      if (pageBreaks != null) {
        log.finer("Adding attachments.");
        for (AttachmentPainter.Attachment attachment : pageBreaks) {
          final PdfFileSpecification f;
          f =
            attachment.createFileSpecification(currentPdfWriter, ((org.w3c.dom.Document) document.getDocument())
              .getDocumentElement().getBaseURI(), attachmentPainter.getAttachments(),
              viewRoot.getURLStreamHandler(), log);
          if (f != null) {
            currentPdfWriter.addFileAttachment(attachment.getDescription(), f);
          }
        }
      }
    }
    // An output intent is written for PDF/A or as soon as any identifier or profile source is
    // given.
    if (isPdfA(configuration) || configuration.getStylesheet() != null || configuration.getPdfVersion() != null
        || configuration.getContent() != null) {
      String id = null;
      ICC_Profile p;
      log.finer("Adding output intent");
      try {
        // no alternatives here. sRGB it is
        if (configuration.getStylesheet() == null && configuration.getPdfVersion() == null && configuration.getContent() == null) {
          id = "sRGB";
          p = ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB);
        } else if ((configuration.getStylesheet() != null) != (configuration.getPdfVersion() != null || configuration.getContent() != null)) {
          throw new InternalException("One of output intent identifier and ICC profile have been set. Must be set both or none");
        } else {
          // The identifier comes from getStylesheet(); profile bytes from getContent() take
          // precedence over the URL in getPdfVersion().
          id = configuration.getStylesheet();
          if (configuration.getContent() != null) {
            p = ICC_Profile.getInstance(configuration.getContent());
          } else {
            p = ICC_Profile.getInstance(new URL(configuration.getPdfVersion()).openStream());
          }
        }
      } catch (Throwable e) {
        log.severe("ICC profile could not be loaded: " + e.toString());
        throw new InternalException(e);
      }
      PdfDictionary outputIntent = new PdfDictionary(PdfName.OUTPUTINTENT);
      outputIntent.put(PdfName.S, PdfName.GTS_PDFA1);
      outputIntent.put(PdfName.OUTPUTCONDITIONIDENTIFIER, new PdfString(id));
      // The profile is stored once as a compressed indirect object and referenced from the intent,
      // which the catalog lists in OutputIntents.
      outputIntent.put(PdfName.DESTOUTPUTPROFILE,
        currentPdfWriter.addToBody(new PdfICCBased(p, Deflater.BEST_COMPRESSION))
          .getIndirectReference());
      currentPdfWriter.getExtraCatalog().put(PdfName.OUTPUTINTENTS, new PdfArray(outputIntent));
    }



    // One direct content stream is shared by every painter and by the graphics factory, so all
    // page drawing and annotations land on the current page.
    PdfContentByte cb = currentPdfWriter.getDirectContent();

    if (configuration.isOverprint()) {
      viewRoot.getTreePainter().addPainter(new OverPrintPainter());
    }

    if (configuration.isAddAttachments() && attachmentPainter != null) {
      viewRoot.getTreePainter().addPainter(attachmentPainter);
    }

    if (configuration.isTagged() || configuration.isAddLinks()) {
      if (configuration.isTagged()) {
        // Tagging knows whether the root element is html (case-insensitive) and which conformance
        // is requested; it is registered both as painter and as the view root's tag creator.
        tagCreator =
          new StructureTagger(viewRoot, cb, metaLang,
            ((org.w3c.dom.Document) viewRoot.getDocument()).getDocumentElement().getNodeName()
              .equalsIgnoreCase("html"),
            configuration.getConformance());
        viewRoot.getTreePainter().addPainter(tagCreator);
        viewRoot.setTagCreator(tagCreator);
        checkTerminatingException(viewRoot);
      }

      if (configuration.isAddLinks()) {
        HyperlinkAnnotator hyperlinkAnnotator =
          new HyperlinkAnnotator(log.getLogger(), viewRoot, cb, scale);
        viewRoot.getTreePainter().addPainter(hyperlinkAnnotator);
        // Links are tied into the structure tree only when tagging is on.
        if (tagCreator != null) {
          hyperlinkAnnotator.setTagCreator(tagCreator);
        }
      }
    }

    if (configuration.isAddBookmarks()) {
      viewRoot.getTreePainter().addPainter(new BookmarkBuilder(cb, scale)); 
    }
    
    if (configuration.isInteractive())  {
      viewRoot.getTreePainter().addPainter(new ThumbnailPainter());
    }
    
    if (configuration.isAddComments()) {
      viewRoot.getTreePainter().addPainter(
        new CommentRenderer(viewRoot, log.getLogger(), cb, scale, isPdfA(configuration)));
    }

    // Both viewport values must be positive; per dimension a value above 1 enables notices and
    // above 2 warnings, so width 2 and height 3 give a width notice plus a height notice and
    // warning.
    if(configuration.getViewportWidth() > 0 && configuration.getViewportHeight() > 0) {
      boolean heightInfoNotice = configuration.getViewportHeight() > 1;
      boolean heightInfoWarn = configuration.getViewportHeight() > 2;
      boolean widthInfoNotice = configuration.getViewportWidth() > 1;
      boolean widthInfoWarn = configuration.getViewportWidth() > 2;
      exceedingContentInfo = new ExceedingContentDetector(heightInfoNotice, heightInfoWarn, widthInfoNotice, widthInfoWarn);
      viewRoot.getTreePainter().addPainter(exceedingContentInfo);
    }

    // Evaluation licenses get one evaluation page inserted during the page loop; the flag is
    // cleared after that.
    boolean showLayoutBoxes = license.isEvaluation();

    // Form fields are written only outside PDF/A and pages-per-sheet mode; a restricted license
    // takes precedence over evaluation marking.
    if (!isPdfA(configuration) && !configuration.isSplitPages()) {
      FormFieldRenderer formrenderer = new FormFieldRenderer();
      xhtmlDefaults.addFormRenderer(formrenderer);

      formrenderer.init(currentPdfWriter, renderState);

      if (license.isRestricted()) {
        formrenderer.setRestricted(true);
      } else if (showLayoutBoxes) {
        formrenderer.setEvaluation(true);
      }

      formrenderer.register(xhtmlDefaults, currentPdfWriter);
      if (tagCreator != null) {
        formrenderer.setTagCreator(tagCreator);
      }
    }
    // The size is given in layout units so it paints at 8 units after scaling: with scale 0.03 it
    // asks for about 266.7.
    noticeFont = viewRoot.getFontMatcher().findFont("sans-serif", 8f / scale, false, false);
    
    // Add the error page, if necessary
    if (license.isRestricted()) {
      log.finer("Adding error page.");
      try {
        // The error page goes before any content page; a failure only logs a warning and content
        // rendering continues.
        renderErrorPage(docScratch, currentPdfWriter, configuration);
      } catch (Exception e) {
        log.warning("Error page creation failed.");
      }
    }

    log.finer("Rendering the document to "
              + (isPdfA1(configuration) ? "PDF/A-1a"
                  : isPdfA(configuration) ? "PDF/A-3a" : "PDF") + ". ");
    progressModel.startPages(0, 5, currentPage);

    ReactorGraphics.GraphicsFactory graphicsFactory = new ReactorGraphics.GraphicsFactory( cb, renderState );

    Graphics2D currentGraphics = null;
    Graphics2D outerMostGraphics = null;
    
    // Without a page order every laid-out page is painted in sequence; with one, exactly the
    // listed entries are painted.
    int pageTotal = configuration.getBaseUri() == null ? viewRoot.getChildCount() : currentPageOrder.length;
    for (int p = 0; p < pageTotal; p++) {
      // beginPage sets the page size and boxes and starts a new PDF page when needed, returning
      // the page rectangle the graphics will cover.
      Rectangle visibleArea = beginPage(currentPageBox, docScratch, currentPdfWriter, configuration, p);

      // Overlays are placed inside the trim box when one was set, otherwise inside the full page
      // rectangle.
      Rectangle trimArea = currentPdfWriter.getBoxSize(TRIM_BOX);
      if (trimArea == null) {
        trimArea = visibleArea;
      }

      // In pages-per-sheet mode one graphics covers a whole sheet and is created only at its first
      // page: with 4 pages per sheet at p = 0, 4, 8.
      if (!configuration.isSplitPages() || p % configuration.getRenderRequest().getPagesPerSheet() == 0) {

        currentGraphics = graphicsFactory.create2( visibleArea.getWidth(), visibleArea.getHeight() );
      }

      // Each page paints into a child graphics, so the translate and scale in paintPage do not
      // pile up on the sheet graphics; the child is disposed and the sheet graphics restored
      // afterwards.
      if (configuration.isSplitPages()) {
        outerMostGraphics = currentGraphics;
        currentGraphics = (Graphics2D)outerMostGraphics.create();
      }

      // A null page box (a blank entry in the page order) still starts a page but paints nothing
      // on it.
      if (currentPageBox != null) {
        paintPage(currentPageBox, viewRoot, configuration, p, visibleArea,
                  trimArea, currentGraphics, true, true);
      }

      if (configuration.isSplitPages()) {
        currentGraphics.dispose();
        currentGraphics = outerMostGraphics;
      }

      // The sheet graphics is disposed after its last page or after the document's last page: with
      // 4 per sheet and 6 pages, after p = 3 and p = 5.
      if (!configuration.isSplitPages() || ((p + 1) % configuration.getRenderRequest().getPagesPerSheet() == 0)
          || p + 1 >= pageTotal) {
        currentGraphics.dispose();
      }

      // Without an order the next sibling follows; with one, the next entry is turned into a child
      // index, and values below 1 give a blank page.
      if(configuration.getBaseUri() == null) {
        currentPageBox = (BoxView)currentPageBox.getNextSibling();
      } else {
        if (p + 1 < currentPageOrder.length) {
          int next = currentPageOrder[p + 1];
          if (next < 1) {
            currentPageBox = null;
          } else {
            currentPageBox = (BoxView)viewRoot.getChild((next - 1));
          }
        }
      }

      firstPage = false;

      int pageNumber = p + 1;

      // The evaluation page follows the first page, or the first full sheet in pages-per-sheet
      // mode, and only when layoutEnabled is set.
      if (showLayoutBoxes && (!configuration.isSplitPages() || pageNumber == configuration.getRenderRequest().getPagesPerSheet())
          && this.layoutEnabled) {
        renderEvalPage(docScratch, currentPdfWriter, configuration);
        showLayoutBoxes = false;
      }

      progressModel.pageDone( p + 1 );
    }

    log.finer("Releasing view.");
    // The view is released after all pages are painted, before the log pages build their own view
    // roots.
    renderer.release();

    // Collected log records are rendered as extra pages after the content; a failure there is only
    // logged.
    if (configuration.isDebugOutput() && htmlHandler != null) {
      progressModel.setStage(8);
      log.finer("Adding log file.");
      try {
        renderLogFile(htmlHandler, docScratch, currentPdfWriter, configuration);
      } catch (Exception e) {
        log.warning("Log file creation failed.");
      }
    }

    if (isPdfA(configuration)) {
      // XMP metadata is generated for PDF/A just before the document is closed.
      currentPdfWriter.createXmpMetadata();
    }

    log.finer("Generating PDF data stream.");

    if (tagCreator != null) {
      // The structure tree has to be finished before close writes the document; clearing the field
      // keeps it from reaching later renders.
      tagCreator.finish();
      tagCreator = null;
    }

    docScratch.close();
  }

  /**
   * Sets the page size (whole sheet at a sheet start in pages-per-sheet mode, otherwise the page's
   * media box, A4 for a blank page), applies the page boxes and starts a new PDF page, counting it
   * in totalPages. A null configuration, as passed by renderWithStyles, means a new page every
   * call. Returns the current document page size.
   */
  private Rectangle beginPage(BoxView currentPageBox, Document doc, PdfWriter writer,
                              RenderConfiguration configuration, int pageNumber) {
    if (configuration != null
        && configuration.isSplitPages() && pageNumber % configuration.getRenderRequest().getPagesPerSheet() == 0) {
      int x = (int) configuration.getRenderRequest().getSheetWidth();
      int y = (int) configuration.getRenderRequest().getSheetHeight();
      Rectangle wholeArea = new Rectangle(x, y);
      doc.setPageSize(wholeArea);
    } else if (currentPageBox != null) {
      doc.setPageSize(getMediaBox(currentPageBox));
    }
    else {
      doc.setPageSize(new Rectangle(PageSize.A4));
    }

    if (firstPage) {
      // On the first page this runs even for a null box or a page that does not start a sheet;
      // getBox then gives null, so crop and art boxes are cleared.
      applyPageBoxes((PageBox)currentPageBox, writer, configuration);
    }

    if (configuration == null
        || !configuration.isSplitPages() || pageNumber % configuration.getRenderRequest().getPagesPerSheet() == 0) {
      if (currentPageBox != null) {
        applyPageBoxes((PageBox)currentPageBox, writer, configuration);
      }
      doc.newPage();
      ++totalPages;
    }

    return doc.getPageSize();
  }

  @Override
  protected final void setupConfiguration(final RenderConfiguration rc) {
    initLicense(rc, LicensedPDFreactor.Product.PDF);
  }

  /**
   * Paints one page box onto the given graphics: default colors, optional placement on a sheet,
   * conversion to PDF units, the tree painters for that page's index, then at most one overlay.
   * For trial licenses an evaluation notice is drawn, but a watermarked license replaces it with
   * the logo overlay. Errors recorded during painting are raised at the end.
   */
  private void paintPage(BoxView currentPageBox, ViewRoot viewRoot, RenderConfiguration configuration,
                         int pageNumber, Rectangle pageRectangle, Rectangle trimArea,
                         Graphics2D cdc, boolean highResInfo, boolean scalePossible) throws PDFreactorException {

    cdc.setColor( colorConverter.getColor( "black" ) );
    cdc.setBackground( colorConverter.getColor( "white" ) );

    if (scalePossible && configuration.isSplitPages()) {
      // The scale for fitting a page onto its sheet slot is computed from the page's margin box
      // size.
      double multiply = configuration.getRenderRequest().getScale( currentPageBox.getMarginBoxWidth(), currentPageBox.getMarginBoxHeight() );

      // Translation comes before both scalings, so slot offsets are in sheet units; the page fit
      // factor and then scale follow, e.g. 0.5 × 0.03 gives 0.015 overall.
      cdc.translate(configuration.getRenderRequest().getOffsetX( pageNumber ),
                    configuration.getRenderRequest().getOffsetY( pageNumber ) );

      cdc.scale( multiply, multiply );
    }

    cdc.scale( scale, scale );

    if (highResInfo) {
      log.finer( new StringBuffer( "Rendering page nr: " )
                .append( pageNumber + 1 ).append( " of " ).append( currentPage ).toString() );
    }

    // Painters address the page by its child index, so the index rather than the loop counter
    // chooses what is painted.
    viewRoot.getTreePainter().paint( currentPageBox.getIndex(), cdc );

    Overlay overlay = null;

    if (license.isTrial() && this.layoutEnabled) {
      overlay = new EvaluationNotice(cdc, scale, trimArea, noticeFont, colorConverter, tagCreator, configuration != null && configuration.isAllowNetwork());
    }

    if (license.isWatermarked() && this.layoutEnabled) {
      overlay = new LogoOverlay(cdc, scale, trimArea, colorSpace, viewRoot, tagCreator);
    }

    if (overlay != null) {
      overlay.paint();
    }

    checkTerminatingException(viewRoot);
  }

  /**
   * Renders a small extra HTML document into the already open document and writer, using its own
   * view root, font mapper and link annotator. The source is loaded with fixed settings and the
   * default language; the optional style sheet is added as a user sheet. An existing tag creator
   * is reused so these pages join the same structure tree. Pages go through beginPage with a null
   * configuration and paintPage without logging or sheet scaling.
   */
  private void renderWithStyles(InputSource is, RenderConfiguration configuration,
                                       CSSStyleSheetImpl styleSheet, Document doc, PdfWriter writer) throws SAXException,
                                                                                                    IOException,
                                                                                                    TransformerException,
                                                                                                    DocumentException, PDFreactorException {

    int p = 0;
    ComputedStyleView currentDocument =
      loadSource(is, 0, 0, false, 2, null, null, false, null);
    setMetadataVariables(currentDocument);
    ((ComputedStyleImpl) currentDocument).setLanguage(PDFreactorSoap.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT);

    if (styleSheet != null) {
      currentDocument.addUserSheet(styleSheet);
    }

    FontMapper fontMapper = createFontMapper(configuration);

    final CSSRenderer renderer = createCssRenderer();
    final ViewRoot viewRoot = renderer.getViewRoot();
    configureViewRoot(viewRoot, fontMapper, configuration);

    renderer.init( currentDocument );

    BoxView currentPageBox = (BoxView)viewRoot.getFirstChild();

    PdfContentByte cb = writer.getDirectContent();

    HyperlinkAnnotator hyperlinkAnnotator =
      new HyperlinkAnnotator(null, viewRoot, cb, scale);

    if (tagCreator != null) {
      hyperlinkAnnotator.setTagCreator(tagCreator);
      viewRoot.setTagCreator(tagCreator);
      viewRoot.getTreePainter().addPainter(tagCreator);
    }

    viewRoot.getTreePainter().addPainter(hyperlinkAnnotator);
    Graphics2D cdc;

    ReactorGraphics.GraphicsFactory graphicsFactory = new ReactorGraphics.GraphicsFactory( cb, fontMapper.getRenderState() );

    while (currentPageBox != null) {
      Rectangle visibleArea =
          beginPage(currentPageBox, doc, writer, null, p);

      Rectangle trimArea = writer.getBoxSize(TRIM_BOX);
      if (trimArea == null) {
        trimArea = visibleArea;
      }

      cdc = graphicsFactory.create2( visibleArea.getWidth(), visibleArea.getHeight() );

      paintPage(currentPageBox, viewRoot, null, p, visibleArea,
                trimArea, cdc, false, false);
      cdc.dispose();

      currentPageBox = (BoxView)currentPageBox.getNextSibling();
      ++p;

      firstPage = false;
    }
  }

  /**
   * Image decoders, font mapper, color converter and page painter must be set on each view root
   * before it lays anything out; loader settings are applied last.
   */
  private void configureViewRoot(ViewRoot viewRoot, FontMapper fontMapper,
                                 RenderConfiguration configuration) {
    if (imageLoaders == null) {
      viewRoot.getImagePool().setDecoders(createImageLoaders(false));
    } else {
      viewRoot.getImagePool().setDecoders(imageLoaders);
    }

    viewRoot.setFontMapper(fontMapper);
    viewRoot.setColorConverter(colorConverter);
    viewRoot.setPainter(new PagePainter());

    viewRoot.getShapeFactory().setHighPrecision(true);

    applyLoaderSettings(viewRoot, configuration);
  }

  /**
   * Restricts styles to print media and sets date, time and build version variables; date and time
   * use the default locale in the medium format, taken once per call.
   */
  private void setMetadataVariables(ComputedStyleView document) {
    ((ComputedStyleImpl) document).setMediaAcceptor(MediaTypeFilter.printFilter);
    Date now = new Date();
    Locale locale = Locale.getDefault();
    DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    ((ComputedStyleImpl) document).setVariable("com/dallator/pdfreactor/date",
        date.format(now));
    ((ComputedStyleImpl) document).setVariable("com/dallator/pdfreactor/time",
        time.format(now));

    ((ComputedStyleImpl) document).setVariable("com/dallator/pdfreactor/version",
        PDFreactor.BUILD_VERSION.toString());
  }

  /**
   * The handler's collected records are converted to HTML and rendered as ordinary pages.
   */
  private void renderLogFile(HtmlLogHandler handler, Document doc, PdfWriter writer,
                             RenderConfiguration originalConfiguration) throws SAXException,
                                                                       IOException,
                                                                       TransformerException,
                                                                       DocumentException, PDFreactorException {
    InputSource is = new InputSource(new StringReader(handler.toHtml()));
    renderWithStyles(is, originalConfiguration, null, doc, writer);
  }

  /**
   * In CMYK mode a high-priority user rule points the logo at a CMYK image before the bundled
   * error document is rendered.
   */
  private void renderErrorPage(Document doc, PdfWriter writer,
                               RenderConfiguration originalConfiguration) throws SAXException,
                                                                        IOException,
                                                                        TransformerException,
                                                                        DocumentException, PDFreactorException {
    CSSStyleSheetImpl styleSheet = null;
    if (colorSpace == ColorSpaces.CMYK) {
      styleSheet = new CSSStyleSheetImpl();
      styleSheet.setCssText("#logo { -ro-source: \"pdfreactorcmyk.svg\" !important; -ro-priority: 9 }");
    }
    renderWithStyles(getResourceStream(), originalConfiguration, styleSheet, doc, writer);
  }

  /**
   * Loads the bundled evaluation HTML, fills its placeholders and renders it like the error page,
   * with the same CMYK logo rule.
   */
  private void renderEvalPage(Document doc, PdfWriter writer,
                              RenderConfiguration configuration) throws PDFreactorException,
                                                                SAXException, IOException,
                                                                TransformerException,
                                                                DocumentException {
    CSSStyleSheetImpl styleSheet = null;
    if (colorSpace == ColorSpaces.CMYK) {
      styleSheet = new CSSStyleSheetImpl();
      styleSheet.setCssText("#logo { -ro-source: \"pdfreactorcmyk.svg\" !important; -ro-priority: 9 }");
    }

    // get the file resource
    URL evalResource = UrlUtil.findResource(ResourceAnchor.class, "eval.html");
    InputStreamReader in = new InputStreamReader(evalResource.openStream());
    BufferedReader bf = new BufferedReader(in);
    StringBuilder resource = new StringBuilder();
    String str = null;

    // readLine drops line breaks, so the lines are joined without separators.
    while ((str = bf.readLine()) != null) {
      resource.append(str);
    }

    bf.close();

    // get the number of cores
    String html = resource.toString();
    int numberOfCores = GeneralUtils.getProcessorCount();
    String number = String.valueOf(numberOfCores);
    // With 6 cores this gives "6 CPU cores" and ceil(6 / 4) = 2, so "2 license packs"; the
    // purchase link uses at least 4 cores.
    String numberOfCoresString = numberOfCores == 1 ? number + " CPU core" : number + " CPU cores";
    // put the cores into the html
    html = html.replaceAll("%%numberOfCores%%", numberOfCoresString);
    // get the number of license packs
    int numberOfProcessors = (int) Math.ceil(numberOfCores / 4f);
    number = String.valueOf(numberOfProcessors);
    String numberOfProcessorsString =
        numberOfProcessors == 1 ? number + " license pack" : number + " license packs";
    // put the number of license packs into the html
    html =
        html.replaceAll("%%numberOfPacks%%", numberOfProcessorsString).replaceAll(
          "%%evalPageLink%%",
          "http://www.vendor.example/buy/?cores=" + Math.max(4, numberOfCores));

    InputSource is = new InputSource(new StringReader(html));
    // The system id lets relative references inside the page resolve against the bundled resource.
    is.setSystemId(evalResource.toString());

    renderWithStyles(is, configuration, styleSheet, doc, writer);
  }

  /**
   * Same font registry setup as renderToStream but without a logger or registry-changed flag;
   * PDF/A still forces embedding.
   */
  public FontMapper createFontMapper(RenderConfiguration configuration) throws FileNotFoundException,
                                                                       IOException {
    FontCacheManager fontCacheManager = new FontCacheManager(configuration.isFullPage(), configuration.isUseCache(), configuration.getUserStyle(), configuration.getSystemKey(), configuration.isLandscape());
    RenderState state = fontCacheManager.loadFontRegistry((FontRegistryListener) null);
    state.setReadOnly(!configuration.isTrackChanges());
    if (isPdfA(configuration)) {
      state.setEmbedFonts(true);
    }
    return new FontMapper(state);
  }

  /**
   * Returns null for a null configuration, otherwise the owner password converted by
   * DocWriter.getISOBytes.
   */
  private static byte[] getIsoOwnerPassword(RenderConfiguration rc) {
    byte[] ownerPassword = null;
    if (rc != null) {
      ownerPassword = DocWriter.getISOBytes(rc.getOwnerPassword());
    }
    return ownerPassword;
  }

  /**
   * Same conversion for the user password; convertDocument also uses it to reopen an encrypted
   * result for stamping.
   */
  private static byte[] getIsoUserPassword(RenderConfiguration rc) {
    byte[] userPassword = null;
    if (rc != null) {
      userPassword = DocWriter.getISOBytes(rc.getUserPassword());
    }
    return userPassword;
  }

  /**
   * getDpi() 1 maps to mode 0 and 2 to mode 1; any other value, and a null configuration, gives
   * -1.
   */
  private static int getEncryptionMode(RenderConfiguration rc) {
    int encryptionMode = -1;
    if (rc != null) {
      switch (rc.getDpi()) {
      case 1:
        encryptionMode = 0;
        break;
      case 2:
        encryptionMode = 1;
        break;
      default:
        break;
      }
    }
    return encryptionMode;
  }

  /**
   * Each enabled option ORs its bit into the flags; printing adds 0x804, which already covers
   * degraded printing's bit 4. Hide toolbar plus printing gives 0x20 | 0x804 = 0x824.
   */
  private static int getPermissionFlags(RenderConfiguration rc) {
    int permissionFlags = 0;
    if (rc != null) {
      if (rc.isHideToolbar()) {
        permissionFlags |= 0x20;
      }
      if (rc.isAutoRotate()) {
        permissionFlags |= 0x400;
      }
      if (rc.isHideMenus()) {
        permissionFlags |= 0x10;
      }
      if (rc.isAllowDegradedPrinting()) {
        permissionFlags |= 4;
      }
      if (rc.isPrintScaling()) {
        permissionFlags |= 0x100;
      }
      if (rc.isAllowJavaScript()) {
        permissionFlags |= 8;
      }
      if (rc.isAllowPrinting()) {
        permissionFlags |= 0x804;
      }
      if (rc.isUseRuntime()) {
        permissionFlags |= 0x200;
      }
    }
    return permissionFlags;
  }

  /**
   * Fills empty configuration metadata from the document, joining several values with ", " so
   * ["A", "B"] becomes "A, B". The getter checked and the setter called differ for each field, as
   * written. When getPageLayout() is null, the output name is set to the producer string.
   */
  static void applyDocumentInfo(RenderConfiguration rc,
                                ComputedStyleView currentdocument,
                                LicensedPDFreactor license) {
    if (rc.getCreator() == null) {
      String[] values = currentdocument.getTitle();
      if (values != null) {
        rc.setTitle(joinStrings(values, ", "));
      }
    }
    if (rc.getProducer() == null) {
      String[] values = currentdocument.getAuthor();
      if (values != null) {
        rc.setAuthor(joinStrings(values, ", "));
      }
    }
    if (rc.getLocale() == null) {
      String[] values = currentdocument.getSubject();
      if (values != null) {
        rc.setLocale(joinStrings(values, ", "));
      }
    }
    if (rc.getSizeSpec() == null) {
      String[] values = currentdocument.getKeywords();
      if (values != null) {
        rc.setKeywords(joinStrings(values, ", "));
      }
    }
    if (rc.getPageLayout() == null) {
      rc.setOutputName(buildProducerString(license, rc.isAllowNetwork()));
    }
  }

  /**
   * Info fields go first, then writer settings such as compression, viewer preferences and
   * encryption.
   */
  static void applyDocumentSettings (Document doc, PdfWriter currentPdfWriter, RenderConfiguration rc, 
          LicensedPDFreactor license,final Log log) {
      applyInfoFields(doc, rc, currentPdfWriter);
      applyWriterSettings(currentPdfWriter, rc, license, log);
  }

  /**
   * Helper method to assign document information.
   * 
   * @param doc
   *          Document
   * @param rc
   *          RenderConfiguration
   */
  private static void applyInfoFields(Document doc, RenderConfiguration rc, PdfWriter currentPdfWriter) {
    // Copies producer to author, creator to title, locale to subject, size spec to keywords and
    // page layout to creator; custom headers are stored in the info dictionary as UTF-16 strings.
    if ((doc == null) || (rc == null)) {
      return;
    }
    String value;

    value = rc.getProducer();
    if (value != null) {
      doc.addAuthor(value);
    }

    value = rc.getCreator();
    if (value != null) {
      doc.addTitle(value);
    }

    value = rc.getLocale();
    if (value != null) {
      doc.addSubject(value);
    }

    value = rc.getSizeSpec();
    if (value != null) {
      doc.addKeywords(value);
    }

    value = rc.getPageLayout();
    if (value != null) {
      doc.addCreator(value);
    }
    
    Map<String, String> customMetaHeaders = rc.getHeaders();
    if (customMetaHeaders != null) {
      for (String key : customMetaHeaders.keySet()) {
        currentPdfWriter.getInfo().put(new PdfName(key, false), new PdfString(customMetaHeaders.get(key), "UnicodeBig"));
      }
    }
  }

  /**
   * Sets producer and compression, then splits getThreshold(): the low 24 bits go to
   * setViewerPreferences, and single high bits add print scaling, duplex or tray entries.
   * 0x01000001 gives preferences 1 plus PrintScaling None. A strict configuration adds an open
   * action, and a non-zero getDpi() turns on encryption.
   */
  private static void applyWriterSettings(PdfWriter currentPdfWriter,
                                   RenderConfiguration rc, LicensedPDFreactor license, final Log log) {
    if ((currentPdfWriter == null) || (rc == null)) {
      return;
    }
    int value;

    // set producer info
    setProducer(currentPdfWriter, license, rc.isAllowNetwork(), isPdfA(rc));

    // determine if compression needed
    if (rc.isCompress()) {
      currentPdfWriter.setFullCompression();
    }

    // determine if a threshold needs to be set
    if (rc.getThreshold() != 0) {
      value = rc.getThreshold();
      currentPdfWriter.setViewerPreferences(value & 0xFFFFFF);
      value &= (~0xFFFFFF);
      if ((value & 0x1000000) != 0) {
        currentPdfWriter.addViewerPreference(PdfName.PRINTSCALING,
          PdfName.NONE);
      }
      if ((value & 0x2000000) != 0) {
        currentPdfWriter.addViewerPreference(PdfName.PRINTSCALING,
          PdfName.APPDEFAULT);
      }
      if ((value & 0x4000000) != 0) {
        currentPdfWriter.addViewerPreference(PdfName.DUPLEX,
          PdfName.SIMPLEX);
      }
      if ((value & 0x8000000) != 0) {
        currentPdfWriter.addViewerPreference(PdfName.DUPLEX,
          PdfName.DUPLEXFLIPSHORTEDGE);
      }
      if ((value & 0x10000000) != 0) {
        currentPdfWriter.addViewerPreference(PdfName.DUPLEX,
          PdfName.DUPLEXFLIPLONGEDGE);
      }
      if ((value & 0x40000000) != 0) {
        currentPdfWriter.addViewerPreference(
          PdfName.PICKTRAYBYPDFSIZE, PdfBoolean.PDFTRUE);
      }
      if ((value & 0x20000000) != 0) {
        currentPdfWriter.addViewerPreference(
          PdfName.PICKTRAYBYPDFSIZE, PdfBoolean.PDFFALSE);
      }
    }

    // determine if it is strict
    if (rc.isStrict()) {
      currentPdfWriter.setOpenAction(new PdfAction(5));
    }

    // determine if we have encryption
    if (rc.getDpi() != 0) {
      log.finer("Setting encryption & restrictions.");
      try {
        applyEncryption(currentPdfWriter, rc);
      } catch (DocumentException e) {
        // the document must not be written without the requested encryption
        log.warning("Could not set encryption upon document.");
        // Encryption failure stops rendering instead of producing an unencrypted file.
        throw new IllegalStateException("Could not set encryption upon document.", e);
      }
    }
  }

  /**
   * A visible producer gets the product string; a hidden producer is written as an empty string
   * for PDF/A, where the entry stays present, and removed from the info dictionary otherwise.
   */
  private static void setProducer(PdfWriter currentPdfWriter, LicensedPDFreactor license,
    boolean pdf13, boolean pdfA) {
    if (!license.hidesProducer()) {
      currentPdfWriter.getInfo().put(PdfName.PRODUCER,
        new PdfString(buildProducerString(license, pdf13)));
    } else {
      if (pdfA) {
        currentPdfWriter.getInfo().put(PdfName.PRODUCER, new PdfString(""));
      } else {
        currentPdfWriter.getInfo().remove(PdfName.PRODUCER);
      }
    }
  }
  
  /**
   * The flag picks the full or the base product text; with a license its level is appended after
   * ", ", without one nothing is added.
   */
  private static String buildProducerString(LicensedPDFreactor license, boolean pdf13) {
    return (pdf13 ? PRODUCT_TYPES_FULL : PRODUCT_TYPES_BASE) + (license == null ? "" : ", " + license.getLicenseLevel());
  }

  /**
   * Helper method that applies the encryption settings.
   * 
   * @param currentPdfWriter
   *          PdfWriter
   * @param rc
   *          RenderConfiguration
   * @throws DocumentException
   */
  private static void applyEncryption(PdfWriter currentPdfWriter, RenderConfiguration rc)
    throws DocumentException {
    // Repeats the getDpi() check, so calling it without encryption requested does nothing.
    if (rc.getDpi() != 0) {
      currentPdfWriter.setEncryption(getIsoOwnerPassword(rc),
        getIsoUserPassword(rc), getPermissionFlags(rc), getEncryptionMode(rc));
    }
  }

  /**
   * Null or empty input gives null, a single value is returned unchanged, and a null delimiter
   * concatenates directly: ["a", "b"] with ", " gives "a, b".
   */
  private static String joinStrings(String[] values, String delimiter) {
    String result = null;
    StringBuffer buffer;
    if (values != null) {
      if (values.length == 0) {
        result = null;
      } else if (values.length == 1) {
        result = values[0];
      } else {
        buffer = new StringBuffer(values[0]);
        for (int i = 1, len = values.length; i < len; i++) {
          if (delimiter != null) {
            buffer.append(delimiter);
          }
          buffer.append(values[i]);
        }
        result = buffer.toString();
      }
    }

    return result;
  }

  /**
   * A null page box gives null here; beginPage checks for null before calling.
   */
  private Rectangle getMediaBox(BoxView bv) {
    return (bv != null)
        ? getBox((PageBox)bv, MEDIA_BOX)
        : null;
  }

  /**
   * Converts one of the page box's rectangles to PDF units by multiplying corners by scale; x 100
   * and width 1000 at 0.03 give 3 and 33. Unknown selectors or a missing rectangle give null.
   */
  private Rectangle getBox(PageBox pb, String boxType) {
    Rectangle rect = null;

    if (pb != null) {
      java.awt.Rectangle r = null;

      if (boxType.equals(CROP_BOX)) {
        r = pb.getClipBox();
      }

      if (boxType.equals(MEDIA_BOX)) {
        r = pb.getMediaBox();
      } else if (boxType.equals(BLEED_BOX)) {
        r = pb.getBleedBox();
      } else if (boxType.equals(TRIM_BOX)) {
        r = pb.getSizeBox();
      } else if (boxType.equals(ART_BOX)) {
        r = pb.getArtBox();
      }

      if (r != null) {
        // determine rect
        float ll_x = (r.x * scale);
        float ll_y = (r.y * scale);
        float ur_x = ((r.x + r.width) * scale);
        float ur_y = ((r.y + r.height) * scale);

        rect = new Rectangle(ll_x, ll_y, ur_x, ur_y);
      }
    }

    return rect;
  }

  /**
   * The crop box is always set, null included, which clears it; bleed and trim are set only when
   * present and otherwise keep earlier values. For PDF/A with a trim box the art box is cleared,
   * otherwise it follows the page box.
   */
  private void applyPageBoxes(PageBox pb, PdfWriter writer, RenderConfiguration config) {
    Rectangle media = getBox(pb, MEDIA_BOX);
    Rectangle crop = getBox(pb, CROP_BOX);
    Rectangle bleed = getBox(pb, BLEED_BOX);
    Rectangle trim = getBox(pb, TRIM_BOX);

    if (media != null) {
      writer.setPageSize(media);
    }
    writer.setCropBoxSize(crop);
    if (bleed != null) {
      writer.setBoxSize(BLEED_BOX, bleed);
    }
    if (trim != null) {
      writer.setBoxSize(TRIM_BOX, trim);
    }

    if (trim != null && config != null && isPdfA(config)) {
      writer.setBoxSize(ART_BOX, null);
    } else {
      writer.setBoxSize(ART_BOX, getBox(pb, ART_BOX));
    }
  }

  private void attachFile(PdfWriter writer,
                          DumpItem model) throws UnsupportedEncodingException,
                                              IOException {
    // Attaches the stored source text recorded for that dump item.
    attachFileContent(writer, model, documentSources.get(model));
  }

  private void attachFileContent(PdfWriter writer, DumpItem model, String content)
    throws UnsupportedEncodingException, IOException {
    // The item name serves as embedded file key, as "name.txt" file name and as description; the
    // text is stored as UTF-8.
    final PdfFileSpecification f =
      PdfFileSpecification.fileEmbedded(writer, '#' + model.name(), model.name() + ".txt",
        content.getBytes("UTF-8"));
    writer.addFileAttachment(model.name(), f);
  }

  // conformance 1: PDF/A-1a, 2: PDF/A-3a
  private static boolean isPdfA(RenderConfiguration configuration) {
    // Every other conformance value means plain PDF.
    return configuration.getConformance() == 1 ||
        configuration.getConformance() == 2;
  }

  private static boolean isPdfA1(RenderConfiguration configuration) {
    return configuration.getConformance() == 1;
  }

  /**
   * Turns an error recorded on the view root into an exception after logging the whole cause
   * chain, e.g. "Rendering aborted: outer: inner". Exceptions of the PDFreactorException type are
   * rethrown as they are; others with a cause become an InternalException with message and cause,
   * and the rest are wrapped whole. Nothing happens when no error was recorded.
   */
  static void checkTerminatingException (final ViewRoot viewRoot) throws PDFreactorException  {
    DallaTorException terminatingException = viewRoot.getTerminatingException();

    if (null != terminatingException) {
        StringBuffer messageBuffer = new StringBuffer("Rendering aborted");
        for (Throwable currentException = terminatingException; null != currentException;
                currentException = currentException.getCause()) {
            messageBuffer.append(": ").append(currentException.getMessage());
        }

        viewRoot.getLog().severe(messageBuffer.toString());

        if (terminatingException instanceof PDFreactorException) {

            throw (PDFreactorException)terminatingException;

        } else if (null != terminatingException.getCause() &&
                terminatingException instanceof DallaTorException) {

            throw new InternalException(terminatingException.getMessage(), terminatingException.getCause());

        }

        throw new InternalException(terminatingException);

    }
  }

  /**
   * Adds decoders in a fixed order and skips any optional one whose constructor throws; the
   * default decoder is always added, so the array is never empty.
   */
  private static ImageDecoder[] createImageLoaders(boolean synchronized_) {
    List<ImageDecoder> tmp = new ArrayList<ImageDecoder>();
    try {
      tmp.add(new ImageResourceFactory(synchronized_));
    } catch (Throwable t) {
      // do nothing
    }
    try {
      tmp.add(new OptionalImageDecoder());
    } catch (Throwable t) {
      // do nothing
    }
    tmp.add(new DefaultImageDecoder(true));
    try {
      tmp.add(new ExtendedImageDecoder());
    } catch (Throwable t) {
      // do nothing
    }

    return tmp.toArray(new ImageDecoder[0]);
  }



}
