/*
 * Renders an input document to image pages through an ImageOutput. convert starts the conversion
 * and calls prepareAndRender, which sets progress weights, checks system, license and ICU, may
 * switch the output to a CMYK color space, then either lays out and paints the document through
 * renderDocument or writes only a license error page. renderDocument parses and styles the
 * document, lays it out in a ViewRoot and paints it slot by slot in page order, possibly several
 * slots per sheet, adding evaluation, error and log pages through renderSource. The fields scale
 * and fontMetrics are set in renderDocument and read by pageRectangle and paintPage.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.IncompatibleOutputFormatException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.contentobserver.ExceedingContentObserver;
import com.dallator.pdfreactor.overlay.EvaluationWatermark;
import com.dallator.pdfreactor.overlay.Overlay;
import com.dallator.util.font.RenderableFont;
import com.dallator.pdfreactor.feature.License;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.ImageCodecs;
import com.dallator.util.bidi.BidiHelper;
import com.dallator.util.logging.IcuVersionChecker;
import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.effect.EffectRenderer;
import com.dallator.xml.core.view.image.AwtDecoder;
import com.dallator.xml.core.view.image.BitmapImage;
import com.dallator.xml.core.view.image.ImageDecoder;
import com.dallator.xml.core.view.image.ImageIoDecoder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.htmlmodel.SourceLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Converts documents to image output.
 */
public final class DocumentRenderer extends AbstractConverter {

  /**
   * Passed to output.beginPage to say what a page holds: the document, an evaluation page, an
   * error page or the job log.
   */
  public enum RenderTarget {
    DOCUMENT,
    EVAL,
    ERROR,
    LOG;
  }

  public static final float DEFAULT_SCALE = 1;

  /**
   * Output pixels per layout unit: multiplied into page rectangles and graphics, divided out of
   * the continuous width and height, and replaced by the result of applyShrinkToFit during
   * renderDocument.
   */
  float scale = DEFAULT_SCALE;

  /** The font of the watermark, at 8 units after the graphics' scaling. */
  private RenderableFont fontMetrics;

  /**
   * startConversion runs first; prepareAndRender then does all parsing, layout and painting and
   * finishes the output.
   */
  @Override
  public void convert(InputSource input, ConversionSettings settings, ImageOutput output) throws SAXException, IOException, TransformerException, PDFreactorException {
    startConversion(settings, input, true);

    prepareAndRender(input, settings, output);
  }

  private void prepareAndRender(InputSource input, ConversionSettings settings, ImageOutput output) throws SAXException, IOException, TransformerException, PDFreactorException {

    // getClassLoader returns null for classes loaded by the bootstrap loader; in that case the
    // conversion stops with an IOException before any work.
    if (PdfDocumentRenderer.class.getClassLoader()==null) {
      log.error("PDFreactor cannot access a class loader");
      throw new IOException("PDFreactor cannot access a class loader");
    }

    initConversionLog(settings);

    // Weights are set before the first startPhase call and vary with the watermark, offline and
    // time-limited license flags and with strict mode; the last two arguments are fixed to false
    // here.
    progressModel.setPhaseWeights(getPhaseWeights(licenseInfo.isWatermarked(),
                                                  licenseInfo.isOffline(),
                                                  licenseInfo.isTimeLimited(),
                                                  settings.isStrictMode(),
                                                  false,
                                                  false));

    progressModel.startPhase(1);
    logSystemInfo(log);
    checkLicense(log, licenseInfo, settings.isAllowPrint());
    IcuVersionChecker.checkVersion(log);
    connectionObserver = setUpContentObserver(settings, log, conversionContext.getHandlers());

    // check colorspace settings
    if (settings.getColorSpaceSettings() != null
        && settings.getColorSpaceSettings().isConversionEnabled()
        && settings.getColorSpaceSettings().getTargetColorSpace() == Configuration.ColorSpace.CMYK){
      // CMYK conversion needs an opaque output format; otherwise the conversion fails with
      // IncompatibleOutputFormatException before any page is rendered.
      if(!output.isOpaque()){
        throw new IncompatibleOutputFormatException("CMYK output is not supported by the format "+output.getFormatName());
      }

      // CUSTOM_SPACE stays in effect when no profile is configured or none can be loaded; a loaded
      // profile replaces it below.
      output.setColorSpace(ColorSpaces2.CUSTOM_SPACE);
      Configuration.Resource cmykProfile = settings.getColorSpaceSettings().getCmykIccProfile();
      if (cmykProfile != null) {
        ICC_Profile iccProfile = null;
        // Inline profile data is tried first; if it is absent or ICC_Profile rejects it, the
        // profile is fetched from its URI through an untrusted security context with the ICC
        // profile resource type. Both failures are logged, not thrown.
        if (cmykProfile.getData() != null) {
          try {
            iccProfile = ICC_Profile.getInstance(cmykProfile.getData());
          } catch(Exception e) {
            log.error("ICC profile could not be loaded from data : "+e);
          }
        }
        if (iccProfile == null) {
          try {
            iccProfile = ICC_Profile.getInstance(SecurityContext.untrusted()
                                                         .withResourceType(ResourceType.ICC_PROFILE)
                                                         .newURL(cmykProfile.getUri(), conversionContext.getApiHandler()).openStream());
          } catch(Exception e) {
            log.resourceWarning(ResourceType.ICC_PROFILE, "ICC profile %%url%% could not be loaded", cmykProfile.getUri(), e);
          }

        }
        // we only use valid profiles
        if (iccProfile != null) {
          output.setColorSpace(new ICC_ColorSpace(iccProfile));
        }
      }
    }

    // When isWatermarked holds the document is rendered; otherwise the license error is logged and
    // one error page, with a page count of 1, is written and the output finished.
    if (licenseInfo.isWatermarked()) {
      renderDocument(input, settings, output);
    } else {
      log.error("Cannot render document due to license error: " + licenseInfo.getOwnerContact());

      renderErrorPage(settings, output, 1);
      output.finish();
    }
  }

  private void renderDocument(InputSource input, ConversionSettings settings, ImageOutput output) throws SAXException, IOException, TransformerException, FileNotFoundException, PDFreactorException {
    // The validated values replace the originals so parseDocument and later steps see them.
    input.setSystemId(validateUri(input.getSystemId(), log, "Input document URL"));
    input.setPublicId(validateUri(input.getPublicId(), log, "Input document URL"));
    settings.setLocale(validateUri(settings.getLocale(), log, "Base URL"));

    log.debug("Loading input document.");
    // A null tagged-PDF setting counts as false, so debug content is only requested when it is set
    // and true.
    final boolean createDebugContent = settings.getTaggedPdf() != null && settings.getTaggedPdf();
    documentModel = parseDocument(input, settings.getDoctype(), settings.getDoctypeFallback(), settings.isLogEnabled(), settings.getImageQuality(),
                             settings.getLocale(), settings.getSources(), true, settings.getFeatures(), settings, false, createDebugContent);

    documentModel.setDocumentMediaType(settings.getDefaultLanguage());

    // Runs before style sheets and layout; documentModel.isPrintMedia() later decides whether the
    // view is paged.
    configurePageMedia(documentModel, output, settings);

    log.debug("Adding external style sheets.");
    applyStyleSheets(documentModel, settings);

    progressModel.startPhase(2);
    // Bit 0 of the render mode picks the factor: set gives 1, clear gives 4, e.g. render mode 3
    // gives 1 and render mode 2 gives 4.
    pageWidthFactor = (settings.getRenderMode() & 1) != 0 ? 1 : 4;
    log.info("Initializing layout.");
    ViewRoot view = createViewRoot();

    setProgressViewRoot(view);

    setUpRendering(view, documentModel, settings, false, null);

    boolean setSize = false;
    // A positive getContinuousWidth is the view width in output pixels, and getSessionCount is the
    // height. Both are divided by scale, e.g. 800 at scale 2 gives 400. A height below 1 is set to
    // 1 and marked for later sizing from the content.
    if (settings.getContinuousWidth() > 0) {
      float width = settings.getContinuousWidth() / scale;
      float height = settings.getSessionCount();
      if (height < 1) {
        height = 1;
        setSize = true;
      } else {
        height /= scale;
      }
      view.setPageSize(width, height);
      view.setBounds(new FloatRect(width, height));
    }

    // Register effect effectRenderer
    view.getSectionManager().setClipCache(new EffectRenderer(view.getSectionManager(), true));

    view.setBidiHelper(new BidiHelper(true));
    // A DPI of 96, or one not above 0, leaves the view's DPI untouched.
    if (settings.getDpi() > 0 && settings.getDpi() != 96) {
      log.debug("Setting pixels per inch to " + settings.getDpi() + "ppi");
      view.setDpi(settings.getDpi());
    }

    // Each AWT and ImageIO decoder is replaced in its array slot by one using the SMOOTH bitmap
    // factory; other decoders stay. Any Exception or LinkageError is ignored and rendering goes on
    // with the decoders the pool then has.
    if (ImageCodecs.isAvailable()) {
      try {
        ImageDecoder[] decoders = view.getImagePool().getDecoders();
        for (int i = 0;i < decoders.length;++i) {
          if (decoders[i] instanceof AwtDecoder) {
            decoders[i] = new AwtDecoder(AwtDecoder.Mode.IMAGE,
                                   BitmapImage.Factory.SMOOTH);
          } else if (decoders[i] instanceof ImageIoDecoder){
            decoders[i] = new ImageIoDecoder(BitmapImage.Factory.SMOOTH);
          }
        }
        view.getImagePool().setDecoders(decoders);
      } catch (Exception e) {
      } catch (LinkageError e) {
      }
    }

    LayoutBox child;
    int count;

    // The finally block disposes the view and clears the changes, comments and style sheets even
    // when scripts, layout, painting or an abort check throws.
    try {
      // Pages for print media (the page mode that configurePageMedia set), else one continuous container.
      view.setPaged(documentModel.isPrintMedia());
      view.setModel(documentModel);

      // checkAbortReason runs before scripts, view preparation, shrink-to-fit, page selection and
      // painting, and again after the prepaint plugin.
      checkAbortReason(view, settings);
      runScripts(view, settings);

      checkAbortReason(view, settings);
      prepareViewRoot(view, settings);

      checkAbortReason(view, settings);
      // The returned scale is what pageRectangle, paintPage and the watermark font size use from
      // here on.
      scale = applyShrinkToFit(view, settings, scale);

      checkAbortReason(view, settings);

      progressModel.startPhase(5);

      // Starts as the number of top-level view children; it is the total handed to PageOrder and
      // to progressModel.setRange.
      currentPage = view.getChildCount();
      child = null;
      int[] pageNumbers = new int[0];
      // Without a page order the pages go in view order; one that selects no page is cleared.
      // A first page number below 1 leaves child null, so that slot is not painted.
      if ( TextUtils.isNotEmpty(settings.getPageOrder()) ) {
        log.debug("Setting page order.");
        PageOrder pageOrder = new PageOrder(settings, null, currentPage, log);
        pageNumbers = pageOrder.getPageNumbers();
        if (pageNumbers.length > 0) {
          int page = pageOrder.getPageNumbers()[0];
          if (page > 0) {
            child = view.getChildAt(page - 1);
          }
        } else {
          settings.setPageOrder((String)null);
          child = view.getFirstChild();
        }
      } else {
        settings.setPageOrder((String)null);
        child = view.getFirstChild();
      }

      // Added only when both start and end page are positive; the flags say whether each exceeds 1
      // and 2, e.g. start 1 and end 3 give true, true, false, false.
      if ((settings.getStartPage() > 0) && ( settings.getEndPage() > 0) ) {
        boolean endExceeds1 = settings.getEndPage() > 1;
        boolean endExceeds2 = settings.getEndPage() > 2;
        boolean startExceeds1 = settings.getStartPage() > 1;
        boolean startExceeds2 = settings.getStartPage() > 2;
        exceedingContent = new ExceedingContentObserver(endExceeds1, endExceeds2, startExceeds1, startExceeds2);
        view.getSectionManager().addBubble(exceedingContent);
      }

      boolean offline = licenseInfo.isOffline();
      boolean timeLimited = licenseInfo.isTimeLimited();

      // Sized 8 divided by scale, e.g. 4 at scale 2; the second lookup swaps in a font that can
      // show code point 82.
      fontMetrics = view.getFontContext().findFont("sans-serif", 8.0f / scale);
      fontMetrics = view.getTextMetricsOrCreate().findFontForCodePoint(82, fontMetrics);

      int pages = ((settings.getPageOrder() == null) ? view.getChildCount() : pageNumbers.length);

      // count is the total passed to every beginPage: with a source map, pages divided by pages
      // per sheet rounded up, e.g. 7 pages at 4 per sheet give 2; otherwise the pages plus one for
      // an offline evaluation page and one for a time-limited error page.
      count = hasSourceMap() ? (pages + sourceMap.getPagesPerSheet() - 1) / sourceMap.getPagesPerSheet() : pages + ((offline) ? 1 : 0) + ((timeLimited) ? 1 : 0);

      // For a time-limited license the error page comes before any document page; its failure is
      // only logged, not thrown.
      if (timeLimited) {
        log.debug("Adding error page.");
        try {
          renderErrorPage(settings, output, count);
        } catch(Exception e) {
          log.warn("Error page creation failed.");
        }
      }

      runPrepaintPlugin(view);

      checkAbortReason(view, settings);

      log.info("Rendering the document to " + output.getFormatName() + ((settings.getColorSpaceSettings() != null && settings.getColorSpaceSettings().isConversionEnabled() && settings.getColorSpaceSettings().getTargetColorSpace() == Configuration.ColorSpace.CMYK) ? " [CMYK]" : "") + ". ");

      progressModel.setRange(0, 5, currentPage);

      // Sheet dimensions are resolved from the first view child, cast to PageBox, before
      // pageRectangle reads them.
      if (sourceMap != null) sourceMap.resolveDimensions((PageBox)view.getFirstChild());

      Graphics2D graphics = null;
      Graphics2D wrapper = null;

      // i counts painted slots, not view children, and the loop also stops as soon as the output
      // needs no more pages; i is advanced at the bottom so the evaluation page check sees how
      // many slots are done.
      for (int i = 0; i < pages && output.needsPage(); ) {
        Rectangle view2Bounds = null;
        // Below 1 the bounds come from the current child, or the first child for an empty slot;
        // otherwise from the view's default bounds times scale, taking the laid-out height when
        // setSize was marked and then resizing the page to that height and requesting a relayout.
        if (settings.getContinuousWidth() < 1) {
          view2Bounds = pageRectangle(child != null ? child : view.getFirstChild(), settings, i);
        } else {
          view2Bounds = new Rectangle((int)Math.round(view.getDefaultBounds().getWidth() * scale), (int)Math.round((setSize ? view.getRectangle().getHeight() : view.getDefaultBounds().getHeight()) * scale));
          if (setSize) {
            float width = (float)view.getDefaultBounds().getWidth();
            float height = (float)view.getRectangle().getHeight();
            view.setPageSize(width, height);
            view.setBounds(new FloatRect(width, height));
            view.invalidateLayoutSelf();
            view.requestRelayout();
          }
        }

        // A new output page begins only at the first slot of a sheet, e.g. slots 0 and 4 at 4 per
        // sheet; without a source map every slot begins one, sized by the page box's own page
        // width and height when the child is a page.
        if (!hasSourceMap() || (i % sourceMap.getPagesPerSheet() == 0)) {
          float width = (float)view2Bounds.getWidth();
          float height = (float)view2Bounds.getHeight();
          if (!hasSourceMap() && child != null && child.isPage2()) {
            width = ((PageBox)child).getPageWidth();
            height = ((PageBox)child).getPageHeight();
          }
          // An output failure is reported to the view and aborts it before being rethrown.
          try {
            graphics = output.beginPage(width, height, count, RenderTarget.DOCUMENT);
          } catch(PDFreactorException e) {
            view.reportError(e);
            view.abort();
            throw e;
          }
        }

        // Each slot on a sheet paints into its own copy of the sheet graphics, so its translate
        // and scale do not carry into the next cell; the copy is disposed and the sheet graphics
        // restored after painting.
        if (hasSourceMap()) {
          wrapper = graphics;
          graphics = (Graphics2D)wrapper.create();
        }

        if (child != null) {
          log.debug(new StringBuffer("Rendering page ").append(i + 1).append(" of ").append(pages).toString());
          paintPage(child, view, settings, i, view2Bounds, view2Bounds, graphics, true);
        }

        if (hasSourceMap()) {
          graphics.dispose();
          graphics = wrapper;
        }

        // The sheet graphics is disposed after a sheet's last slot or the last page overall, e.g.
        // with 4 per sheet and 6 pages after slots 3 and 5.
        if (!hasSourceMap() || ((i + 1) % sourceMap.getPagesPerSheet() == 0) || (i + 1 >= pages)) {
          graphics.dispose();
        }

        // With a page order the next slot's child comes from the next entry, a number below 1
        // leaving it null, and after the last entry child stays as it is; without one the next
        // sibling is taken.
        if ( settings.getPageOrder() != null ) {
          if (i + 1 < pageNumbers.length) {
            int page = pageNumbers[i + 1];
            if (page < 1) {
              child = null;
            } else {
              child = view.getChildAt(page - 1);
            }
          }
        } else {
          child = child.getNextSibling();
        }

        i++;
        // The evaluation page is inserted once, after the first document page or, with a source
        // map, after the first full sheet, and only when initialized holds and the output still
        // needs pages.
        if (offline && output.needsPage() && (!hasSourceMap() || (i == sourceMap.getPagesPerSheet())) && initialized) {
          renderEvalPage(settings, output, count);
          offline = false;
        }
        progressModel.pageDone(i);
      }
    } finally {
      log.debug("Releasing layout.");
      view.dispose();
      view.getChangesModel().clearDocument();
      view.getCommentsModel().clearDocument();
      documentModel.clearAllSheets();
    }

    // In strict mode, with a job log and an output that still needs pages, the exceeding content,
    // missing resources and connections are attached to the log and it is rendered as extra pages;
    // failure is only logged.
    if (settings.isStrictMode()) {
      if (jobLog != null && output.needsPage()) {
        progressModel.startPhase(8);
        log.debug("Adding log file.");
        jobLog.attach(getExceedingContent());
        jobLog.attach(getMissingResources());
        jobLog.attach(getConnections());
        try {
          renderSourceText(jobLog, settings, output, view.getRenderPageCount(), RenderTarget.LOG);
        } catch (Exception e) {
          log.warn("Log file creation failed.");
        }
      }
    }

    attachDebugContent();

    output.finish();

    // Read from the output after finish, not counted by this class.
    totalPages = output.getPageCount();
  }

  /**
   * At a sheet's first slot, with settings and a source map, returns the rounded sheet size;
   * otherwise the page box's page size times scale, or a non-page box's rectangle times scale,
   * e.g. a 595 by 842 page at scale 2 gives 1190 by 1684. renderSource passes null settings, so
   * its pages never take the sheet size.
   */
  private Rectangle pageRectangle(LayoutBox child, ConversionSettings settings, int pageCount) {
    if (settings != null && (hasSourceMap() && pageCount % sourceMap.getPagesPerSheet() == 0)) {
      return new Rectangle(Math.round(sourceMap.getSheetWidth()), Math.round(sourceMap.getSheetHeight()));
    }
    return child != null && child.isPage2() ? new Rectangle(Math.round(((PageBox)child).getPageWidth() * scale), Math.round(((PageBox)child).getPageHeight() * scale))
                                            : new Rectangle((int)Math.round(child.getRectangle().getWidth() * scale),(int)Math.round(child.getRectangle().getHeight() * scale));
  }

  @Override
  public License.OutputKind getLicenseMode() {
    return License.OutputKind.IMAGES;
  }

  /**
   * Paints one top-level box. When updateProgressBar is true and a source map exists, the graphics
   * is moved to the slot's cell and scaled by fitScale, then the instance scale is applied on top;
   * the whole root is painted for a continuous width of at least 1, else only the page at the
   * child's sibling index. The watermark is drawn after the content, and checkAbortReason runs
   * last.
   */
  private void paintPage(LayoutBox child, ViewRoot context, ConversionSettings settings, int pageIndex, Rectangle bounds, Rectangle clip, Graphics2D graphics, boolean updateProgressBar) throws PDFreactorException {
    // reset defaults
    graphics.setColor(Color.BLACK);
    graphics.setBackground(Color.WHITE);

    if (updateProgressBar && hasSourceMap()) {

      // This local scale shadows the field; the field is applied separately through this.scale.
      double scale = sourceMap.fitScale(child.getOuterWidth2(), child.getOuterHeight(), 1);
      double offsetX = sourceMap.getCellX(pageIndex, child.getOuterWidth2(), 1, scale);
      double offsetY = sourceMap.getCellY(pageIndex, child.getOuterHeight(), 1, scale);

      graphics.translate(offsetX, offsetY);
      graphics.scale(scale, scale);
    }

    graphics.scale(this.scale, this.scale);

    // settings is null for renderSource pages, so they are always painted page by page.
    if (settings != null && settings.getContinuousWidth() >= 1) {
      context.getSectionManager().paintRoot(graphics);
    } else {
      context.getSectionManager().paintPageAt(child.getSiblingIndex(), graphics);
    }

    // add overlay after everything else is rendered.
    Overlay watermarkPainter = null;
    // The overlay uses the fontMetrics set in renderDocument and is made only when isPerpetual and
    // initialized both hold.
    if (licenseInfo.isPerpetual() && initialized) {
      watermarkPainter = new EvaluationWatermark(graphics, this.scale, bounds, fontMetrics.getFont());
    }

    if(watermarkPainter != null) {
      watermarkPainter.draw();
    }

    checkAbortReason(context, settings);
  }

  /**
   * Lays out and paints a separate small document, such as the error, evaluation or log page, with
   * autodetected type, logging off, the default document language and an optional important style
   * sheet. A count of 0 becomes the view's own render page count. Every top-level child is painted
   * while the output needs pages, with null settings so neither the source map sheet nor the
   * continuous width applies.
   */
  private void renderSource(InputSource input, ConversionSettings settings, CSSStyleSheetImpl styleSheet, ImageOutput output, int count, RenderTarget target) throws SAXException, IOException, TransformerException, PDFreactorException {


    CSSStyledDocument document = parseDocument(input, SourceLoader.DocumentType2.AUTODETECT,
        SourceLoader.DocumentType2.AUTODETECT, false, 2, null, null, false, null, settings,
        true,
        false);
    configurePageMedia(document, output, settings);

    document.setDocumentMediaType(PDFreactorLegacy.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT);

    if (styleSheet != null) {
      document.addImportantSheet(styleSheet);
    }
    ViewRoot view = createViewRoot();
    setUpRendering(view, document, settings, true, null);

    PSVIDocumentImplExt model = document.getDocument();
    view.getCommentsModel().applyDocument(model);
    view.getChangesModel().setDocument(model);
    view.setPaged(document.isPrintMedia());
    view.setModel(document);
    checkAbortReason(view, settings);
    view.reset();
    checkAbortReason(view, settings);
    LayoutBox child = view.getFirstChild();
    Graphics2D graphics;

    if (count == 0){
      count = view.getRenderPageCount();
    }

    for (int i = 0; child != null && output.needsPage(); i++) {
      Rectangle dim = pageRectangle(child, null, i);
      graphics = output.beginPage((float)dim.getWidth(), (float)dim.getHeight(), count, target);
      paintPage(child, view, null, i, dim, dim,  graphics, false);
      graphics.dispose();
      child = child.getNextSibling();
    }

    view.dispose();
    document.clearAllSheets();
  }

  private void renderSourceText(SourceText text, ConversionSettings settings, ImageOutput output, int count, RenderTarget target) throws SAXException, IOException, TransformerException, PDFreactorException {
    renderSource(new InputSource(new StringReader(text.getText())), settings, null, output, count, target);
  }

  private void renderErrorPage(ConversionSettings settings, ImageOutput output, int count) throws SAXException, IOException, TransformerException, PDFreactorException {
    renderSource(createInvalidLicensePage(), settings, null, output, count, RenderTarget.ERROR);
  }

  private void renderEvalPage(ConversionSettings settings, ImageOutput output, int count) throws PDFreactorException, SAXException, IOException, TransformerException {
    // The evaluation style sheet is built for sRGB from the processor count and the preview and
    // inline modes, and renderSource adds it as an important sheet.
    CSSStyleSheetImpl styleSheet = EvalPage.createEvalStyleSheet(ColorSpaces2.ColorSpaceType.SRGB, getProcessorCount(), isPreviewMode(), isInlineMode(), false);
    renderSource(EvalPage.createEvalPageSource(), settings, styleSheet, output, count, RenderTarget.EVAL);
  }
}
