/*
 * Turns an input document into PDF bytes, either streamed to the caller's output or first buffered
 * in memory so the finished PDF can be merged with other PDFs, encrypted, signed and validated.
 * convert prepares merging and conformance validation, then calls renderSource. renderSource
 * checks the license and either runs renderLayout or writes a one-page error PDF. renderLayout
 * adjusts the settings to the chosen PDF conformance, builds the layout, paints every page through
 * startPage and renderPage, and adds extra pages via renderExtraDocument. Fields such as
 * firstPage, colorSpace, structureTagger and pageOrder carry state between these steps, so
 * renderLayout resets the ones that must not leak from an earlier run.
 */
package com.dallator.pdfreactor.conversion;

import static com.dallator.util.TextUtils.isEmpty;

import com.dallator.context.Application;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.lowagie.text.DocWriter;
import com.dallator.lowagie.text.Document;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.PageSize;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAction;
import com.dallator.lowagie.text.pdf.PdfBoolean;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDestination;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.RotatingPdfWriter;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfStructureElement;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.lowagie.text.pdf.extensions.DefaultProfile;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.EnvironmentException;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.InvalidResourceException;
import com.dallator.pdfreactor.Exceptions.MissingResourceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.Exceptions.PdfMergeException;
import com.dallator.pdfreactor.Exceptions.PdfSignException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.XmpValidator;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.pdfreactor.color.ColorConversionContext;
import com.dallator.pdfreactor.color.ColorSettings;
import com.dallator.pdfreactor.color.PdfColorConverter;
import com.dallator.pdfreactor.conformance.ConformanceSink;
import com.dallator.pdfreactor.contentobserver.ExceedingContentObserver;
import com.dallator.pdfreactor.conversion2.HeaderFooterBox;
import com.dallator.pdfreactor.conversion.output.ColorPageMark;
import com.dallator.pdfreactor.conversion2.InspectDataWriter;
import com.dallator.pdfreactor.conversion2.Painter;
import com.dallator.pdfreactor.conversion.output.TextPageMark;
import com.dallator.pdfreactor.feature.Feature;
import com.dallator.pdfreactor.feature.License;
import com.dallator.pdfreactor.image.ImageBox;
import com.dallator.pdfreactor.image.ImageDataLoader;
import com.dallator.pdfreactor.image.PdfResourceFactory;
import com.dallator.pdfreactor.paint.BlendModePainter;
import com.dallator.pdfreactor.paint.ConformanceExceptionHandler;
import com.dallator.pdfreactor.paint.ImageResampler;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ConstantNames;
import com.dallator.util.FloatTolerance;
import com.dallator.util.LanguageUtils;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.NumberFormatter;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.AwtSupport;
import com.dallator.util.config.LayoutOptions;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.jclclone.ThreadLogger;
import com.dallator.util.logging.IcuVersionChecker;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.PageStyleResolver;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.AwtDecoder;
import com.dallator.xml.core.view.image.BitmapImage;
import com.dallator.xml.core.view.image.ImageDecoder;
import com.dallator.xml.core.view.image.ImageIoDecoder;
import com.dallator.xml.core.view.image.SvgLoader;
import com.dallator.xml.core.view.table.FastTableRenderer;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.htmlmodel.SourceLoader;
import com.dallator.xml.htmlmodel.XhtmlSerializer;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Converts an input document into PDF.
 */
public final class PdfDocumentRenderer extends AbstractConverter {

  /**
   * Created by renderLayout only when tagging is enabled, then shared with renderPage's license
   * marks and with renderExtraDocument, so error, evaluation and log pages join the same structure
   * tree; renderLayout clears and drops it just before the document is closed.
   */
  private StructureTagger structureTagger = null;
  /**
   * Scale from CSS pixels to PDF points.
   */
  public static final float PX_TO_PT_SCALE = 0.75f;


  // pdf boxes
  private static final String MEDIA_BOX = "media";
  /**
   * Keys given to getBox to choose which rectangle of a PageBox is read; applyPageBoxes also uses
   * the bleed, trim and art keys as writer box names, and renderLayout reads the trim box back
   * with the literal "trim".
   */
  private static final String CROP_BOX = "crop";
  private static final String BLEED_BOX = "bleed";
  private static final String TRIM_BOX = "trim";
  private static final String ART_BOX = "art";

  /**
   * A message that is used if we try to validate a Document that is not
   * supported by our validation library.
   */
  private static final String VALIDATION_UNSUPPORTED_MESSAGE = "Validating "
          + "%s documents is not supported";


  /**
   * The message that is used if conformance validation is unavailable.
   */
  private static final String VALIDATION_UNAVAILABLE_MESSAGE = "PDF "
          + "conformance validation is unavailable";

  /**
   * True until the first page has been started; renderLayout resets it at the start of every run,
   * and while it is set startPage applies the page boxes once more before the first new page.
   */
  private boolean firstPage = true;
  /**
   * Starts from the settings' default color space and may be switched to sRGB or CMYK by the
   * output intent profile or the conformance; it then decides transparency blending, the error
   * page logo, the evaluation style sheet and the color license mark.
   */
  private ColorSpaces2.ColorSpaceType colorSpace = ColorSpaces2.ColorSpaceType.SRGB;
  /** The font of the licence marks, made again only when the scale changes. */
  private RenderableFont fontCache;
  /**
   * Page order segments produced by PageOrder; convert passes them to DocumentMerger.merge for the
   * append, prepend and arrange modes, and they stay null unless a page order was set.
   */
  private PdfDocumentRange[] pageOrder = null;

  /**
   * Converts the given input source into PDF.
   *
   * @param inputSource input source that is converted into PDF.
   * @param settings    settings that affect the conversion.
   * @param output      destination of this conversion.
   */
  @Override
  public void convert(
          final InputSource inputSource,
          final ConversionSettings settings,
          final ImageOutput output)
          throws SAXException,
          IOException,
          TransformerException,
          PDFreactorException {
    // Stays null unless validation is requested, the conformance is not regular PDF, the
    // validation library is available and the conformance is supported; the finally block closes
    // it whichever path is taken.
    ConformanceSink conformance = null;
    // Records whether ThreadLogger.init ran, for merging or for encryption, so that the finally
    // block releases the thread logger exactly once and the encryption step does not initialize it
    // a second time.
    boolean needThreadLogRelease = false;
    try {
      // Conversion setup runs on the caller's settings; rendering then works on a clone, while the
      // merge, encryption and signing steps further down read the original settings object.
      startConversion(settings, inputSource, false);
      final ConversionSettings settingsClone = (ConversionSettings) settings.clone();
      connectionObserver = setUpContentObserver(
              settingsClone,
              log,
              conversionContext.getHandlers());

      DocumentMerger merger = null;

      List<?> documentsToMerge = null;

      // A merger is only built when documents are listed and the license has no error; its base
      // URL is the configured base URL or, when that is empty, the input's system id.
      if (settingsClone.getMergeSettings() != null) {
        documentsToMerge = settingsClone.getMergeSettings().getDocuments();

        if (!CollectionUtils.isNullOrEmpty(documentsToMerge)) {
          if (!licenseInfo.hasLicenseError()) {
            needThreadLogRelease = true;
            ThreadLogger.init(log.getLogger(), "merging");

            merger = new DocumentMerger(
                    settingsClone.getMergeSettings(),
                    settingsClone,
                    log,
                    conversionContext.getApiHandler(),
                    !isEmpty(settingsClone.getBaseUrl())
                            ? settingsClone.getBaseUrl()
                            : inputSource.getSystemId());

            // In append mode the rendered pages follow the merged ones, so numbering starts after
            // them: a 3-page merged document makes the first rendered page number 4.
            if (settingsClone.getMergeSettings().getMode() == Configuration.MergeMode.
                    APPEND) {
              pageNumber = merger.getPageCount() + 1;
            }
          } else {
            getLog().warn("Could not merge documents due to license error.");
          }
        }
      }

      // Determine, if an intermediate output stream is required.
      final boolean needIntermediateResults =
              (output instanceof ImageOutput.SimpleOutput
                      && ((ImageOutput.SimpleOutput) output).getOutput() == null)
                      || (!licenseInfo.hasLicenseError()
                      && !CollectionUtils
                      .isNullOrEmpty(documentsToMerge))
                      || settingsClone.isSignPdf()
                      || (settingsClone.getEncryptionSettings() != null
                      && settingsClone.getEncryptionSettings().getType() != Configuration.Encryption.NONE);

      // Merging, encryption and signing all work on a complete PDF, so in those cases, or when the
      // output has no stream, the whole PDF is rendered into this buffer first and written out at
      // the end.
      ByteArrayOutputStream baos = null;

      if (needIntermediateResults) {
        baos = new ByteArrayOutputStream();
      }

      // The caller's stream; when validation runs without buffering it is replaced by the
      // conformance sink's wrapped stream, so the PDF is validated while it is written.
      OutputStream intOut = ((ImageOutput.SimpleOutput) output).getOutput();

      // Validation is skipped while a debug dump is active; the fail flag decides whether a
      // missing library or unsupported conformance throws or only logs a warning, and a
      // conformance of zero or less means regular PDF.
      if (settingsClone.isValidateConformance() && debugDump == null) {
        boolean fail = settingsClone.isFailOnConformanceValidationUnavailable();
        if (fail && settingsClone.getConformance() <= 0) {
          throw new PDFreactorPDFConformanceException(String.format(
                  VALIDATION_UNSUPPORTED_MESSAGE, "regular PDF"));
        }
        // Regular PDF does not need further validation.
        if (settingsClone.getConformance() > 0) {

          if (!LibraryToolkit.isAvailable(LibraryToolkit.Lib.VERA_PDF)) {
            if (fail) {
              throw new PDFreactorPDFConformanceException(
                      VALIDATION_UNAVAILABLE_MESSAGE);
            } else {
              log.warn(VALIDATION_UNAVAILABLE_MESSAGE);
            }
          } else if (!ConformanceSink.isSupported(settingsClone.getConformance())) {
            String message = String.format(VALIDATION_UNSUPPORTED_MESSAGE,
                    new PdfConformance(settingsClone.getConformance(), null)
                            .toString()
            );
            if (fail) {
              throw new PDFreactorPDFConformanceException(
                      message
              );
            } else {
              log.warn(message);
            }
          } else {

            conformance = ConformanceSink.newBuilder()
                    .setFlavour(settingsClone.getConformance())
                    .build();

            // When the PDF is buffered the sink is not connected here; it gets the final bytes
            // after encryption and signing instead, so it validates exactly what the caller
            // receives.
            if (!needIntermediateResults) {
              intOut = conformance.connect(intOut);
            }
          }
        }
      }
      // Renders into the buffer when post-processing is needed, otherwise straight into the
      // (possibly wrapped) output stream; error and initial start as false for a normal
      // conversion.
      renderSource(
              inputSource,
              settingsClone,
              merger,
              needIntermediateResults ? baos : intOut, false, false, output);

      if (needIntermediateResults) {
        // The merge condition is checked again on the original settings; the license check matches
        // the one that decided whether a merger was built, so the merger is not null here.
        if (!licenseInfo.hasLicenseError()
                && settings.getMergeSettings() != null
                && settings.getMergeSettings().getDocuments().size() > 0) {
          merger.setSource(settingsClone, baos);

          // Append, prepend and arrange rebuild the document from the page order segments and the
          // rendered page count; the overlay modes use the page sizes that applyOverlayPages gave
          // the merger; any other mode leaves the buffer unchanged.
          switch (settings.getMergeSettings().getMode()) {
            case APPEND:
            case PREPEND:
            case ARRANGE:
              progressModel.startPhase(9);
              log.debug(
                      "Merging PDFs, merge mode: " + (settings.getMergeSettings().
                              getMode()
                              == Configuration.MergeMode.APPEND
                              ? "append"
                              : (settings.getMergeSettings().getMode()
                              == Configuration.MergeMode.PREPEND
                              ? "prepend"
                              : "arrange")));
              baos = merger.merge(pageOrder, getTotalPages());
              break;
            case OVERLAY:
            case OVERLAY_BELOW:
              progressModel.startPhase(9);
              log.debug("Merging PDFs, merge mode: " + (settings.getMergeSettings().getMode()
                      == Configuration.MergeMode.OVERLAY ? "overlay above" :
                      "overlay below") + ((settings.getMergeSettings().getOverlayRepeat()
                      == Configuration.OverlayRepeat.TRIM) ?
                      " - trimming overlay" : ""));
              baos = merger.overlay();
              break;
            default:
              break;
          }

          // After merging, the total page count is the merged document's count rather than the
          // rendered one.
          totalPages = merger.getPageCount();
        }

        // Encryption rewrites the buffered PDF into a new buffer, which then replaces the old one,
        // so signing below reads the encrypted bytes.
        if (settings.getEncryptionSettings() != null
                && settings.getEncryptionSettings().getType() != Configuration.Encryption.NONE) {
          log.debug("Setting encryption & restrictions.");
          if (!needThreadLogRelease) {
            needThreadLogRelease = true;
            ThreadLogger.init(log.getLogger(), "encryption");
          }

          PdfEncryptor pe = new PdfEncryptor(settings);
          ByteArrayOutputStream encryptedOS = pe.encrypt(baos);
          baos.close();
          baos = encryptedOS;
        }

        byte signed[] = null;
        if (settings.isSignPdf()) {
          final byte pdf[] = baos.toByteArray();
          // Signing has to reopen the encrypted PDF, which needs the owner password, so an
          // encrypted document without a non-empty owner password stops the conversion before any
          // signing work starts.
          final byte[] ownerPassword = ownerPasswordBytes(settings);
          if (settings.getEncryptionSettings() != null
                  && settings.getEncryptionSettings().getType() != Configuration.Encryption.NONE
                  && (ownerPassword == null || ownerPassword.length == 0)) {
            throw new PdfSignException("When signing an encrypted PDF, "
                    + "the owner password must be specified.");
          }
          try {
            // The keystore location is resolved against the base URL, or the input's system id
            // when no base URL is set.
            String keystoreUrl = settings.getKeystoreUrl();
            try {
              SecurityContext.InertSecurityContext sc = SecurityContext.inert();
              keystoreUrl = sc.newURL(
                      !isEmpty(settings.getBaseUrl())
                              ? settings.getBaseUrl() : inputSource.getSystemId(),
                      keystoreUrl).toExternalForm();
            } catch (Exception e) {
              // Keep the unresolved keystore URL.
            }
            // The buffered PDF is reopened with the owner password so the signer can work on its
            // contents.
            PdfReader reader = new PdfReader(pdf, ownerPassword);
            PdfSigner signer = new PdfSigner(
                    keystoreUrl,
                    settings.getKeyAlias(),
                    settings.getKeyPassword(),
                    settings.getKeystorePassword(),
                    settings.getKeystoreType(),
                    settings.getSigningMode(),
                    reader,
                    conversionContext.getApiHandler(),
                    log);
            signed = signer.sign();
          } catch (PdfSignException e) {
            log.error("Unable to sign PDF: " + e.getMessage());
            throw e;
          } catch (LinkageError e) {
            throw new PdfSignException("PDF could not be signed due to "
                    + "missing library.");
          }
        }
        // The signed bytes replace the buffer when signing ran; otherwise the merged or encrypted
        // buffer is what the caller receives.
        final byte[] finalPdf = signed != null ? signed : baos.toByteArray();
        if (signed != null) {
          intOut.write(signed);
        } else {
          intOut.write(finalPdf);
        }

        // In the buffered path the sink validates the final bytes here, because it was not
        // connected to the output stream.
        if (conformance != null) {
          conformance.process(finalPdf);
        }
      }

      // The report and compliance check run for both the streaming and the buffered path, and a
      // failed check throws after the PDF has already been written to the output.
      if (conformance != null) {
        log.info("Validating document...");
        conformance.report(log);
        if (!conformance.isCompliant()) {
          throw new PDFreactorPDFConformanceException(
                  "PDF did not validate successfully"
          );
        }
      }

    } catch (DocumentException e) {
      // DocumentException from the PDF library is passed on wrapped in InternalException.
      throw new InternalException(e);
    } finally {
      // Release and close happen even when rendering or post-processing throws, so the thread
      // logger and the sink are not left open.
      if (needThreadLogRelease) {
        ThreadLogger.release();
      }

      if (conformance != null) {
        conformance.close();
      }
    }
  }

  private void renderSource(InputSource inputSource,
                            final ConversionSettings settings,
                            final DocumentMerger merger,
                            final OutputStream pdfOutputStream,
                            boolean error,
                            boolean initial,
                            final ImageOutput output)
          throws SAXException,
          IOException,
          DocumentException,
          TransformerException,
          PDFreactorException {

    // Without a class loader the converter stops with an environment error before any logging or
    // license work is done.
    if (PdfDocumentRenderer.class.getClassLoader() == null) {
      log.error("PDFreactor cannot access a class loader");
      throw new EnvironmentException("PDFreactor cannot access a class loader");
    }

    initConversionLog(settings);

    // The progress phase weights depend on the license state, log appending and the error and
    // initial flags, so they are set before the first phase starts.
    progressModel.setPhaseWeights(getPhaseWeights(
            licenseInfo.isValid(),
            licenseInfo.isEvaluation(),
            licenseInfo.hasLicenseError(),
            settings.isAppendLogs(),
            error,
            initial));

    progressModel.startPhase(1);

    logSystemInfo(log);
    checkLicense(log, licenseInfo, settings.isAllowPrint());

    IcuVersionChecker.checkVersion(log);

    // A valid license runs the full layout; otherwise a single A5 document containing only the
    // error page is written, with no conformance, and the output is finished directly.
    if (licenseInfo.isValid()) {
      renderLayout(
              inputSource,
              settings,
              merger,
              pdfOutputStream,
              output
      );
    } else {
      log.error("Cannot render document due to license error: " + licenseInfo
              .getLicenseErrorMessage());
      // The error page is painted through extension's color factory and converter, so a plain
      // color context is created here because renderLayout, which normally creates it, is skipped.
      extension = new ColorConversionContext(
              log.getLogger());
      Document errorDoc = new Document(PageSize.A5);
      PdfWriter writer = PdfWriter.getInstance(errorDoc,
              pdfOutputStream);
      errorDoc.open();
      addErrorPage(errorDoc, writer, settings, PdfConformance.NONE);
      // Here the initial flag is passed as the empty-producer argument of setProducer.
      setProducer(writer, licenseInfo, settings.getApplication(), initial, settings);
      errorDoc.close();
      output.finish();
    }
  }

  private void renderLayout(
          InputSource inputSource,
          final ConversionSettings settings,
          final DocumentMerger merger,
          final OutputStream pdfOutputStream,
          final ImageOutput output)
          throws
          SAXException,
          IOException,
          TransformerException,
          FileNotFoundException,
          DocumentException,
          PDFreactorException {

    ViewRoot viewRoot = null;
    Document document = null;

    try {
      // The system id, public id and base URL are validated and replaced before any of them is
      // used to load the document or resources.
      inputSource.setSystemId(validateUri(
              inputSource.getSystemId(), log,
              "Input document URL"));
      inputSource.setPublicId(validateUri(
              inputSource.getPublicId(), log,
              "Input document URL"));
      settings.setBaseUrl(validateUri(
              settings.getBaseUrl(), log,
              "Base URL"));

      // Per-run state is reset so a renderer used more than once does not carry the previous run's
      // first-page flag or color space.
      firstPage = true;
      colorSpace = ColorSpaces2.ColorSpaceType
              .fromInteger(settings.getDefaultColorSpace());

      // In pages-per-sheet mode links, bookmarks, tagging and comments are switched off; the
      // TreeSet keeps the labels sorted and unique, and turning off tagging or comments raises the
      // log level to WARN, for example "Configuration adjusted for pages-per-sheet mode: disabled
      // links, disabled pdf tagging".
      if (hasSourceMap()) {
        final TreeSet<String> disabledFeatures = new TreeSet<String>();
        boolean isError = false;
        if (settings.isAddLinks()) {
          disabledFeatures.add("disabled links");
          settings.setAddLinks(false);
        }
        if (settings.isAddBookmarks()) {
          disabledFeatures.add("disabled bookmarks");
          settings.setAddBookmarks(false);
        }
        if (settings.isAddTags()) {
          disabledFeatures.add("disabled pdf tagging");
          settings.setAddTags(false);
          isError = true;
        }
        if (settings.isAddComments()) {
          disabledFeatures.add("disabled comments");
          settings.setAddComments(false);
          isError = true;
        }
        if (!disabledFeatures.isEmpty()) {
          log.log(
                  isError ? LogLevel.WARN : LogLevel.INFO,
                  "Configuration adjusted for pages-per-sheet mode: "
                          + disabledFeatures.stream().collect(
                          Collectors.joining(", ")));
        }
      }

      // The output intent profile comes from inline data if present, otherwise from the URL; a
      // profile that cannot be loaded from either source stops the conversion with
      // MissingResourceException.
      String outputIntentIdentifier = settings.getOutputIntentIdentifier();
      String outputIntentURL = null;
      ICC_Profile iccProfile = null;
      if (settings.getOutputIntentData() != null) {
        try {
          iccProfile = ICC_Profile.getInstance(settings.getOutputIntentData());
        } catch (Exception e) {
          log.error("ICC profile could not be loaded from data : " + e);
          throw new MissingResourceException(
                  "ICC profile could not be loaded from data: " +
                          TextUtils
                                  .describeExceptionWith(
                                          e,
                                          false,
                                          ": "));
        }
      } else if (!isEmpty(settings.getOutputIntentUrl())) {
        URL iccURL = null;
        try {
          SecurityContext.UntrustedSecurityContext ic = SecurityContext.untrusted();

          iccURL = ic
                  .withResourceType(ResourceType.ICC_PROFILE)
                  .newURL(
                          conversionContext.getApiHandler(),
                          settings.getBaseUrl(),
                          inputSource.getSystemId(),
                          settings.getOutputIntentUrl());
          iccProfile = ICC_Profile.getInstance(iccURL.openStream());
        } catch (Exception e) {
          // The message shows the resolved URL followed by the configured one in parentheses
          // whenever resolution changed it.
          String resolved = settings.getOutputIntentUrl();
          if (iccURL != null
                  && !iccURL.toString().equals(resolved)) {
            resolved = iccURL + "  ( " + resolved + " )";
          }
          log.error("ICC profile could not be loaded from " + resolved + " : " + e);
          throw new MissingResourceException(
                  "ICC profile could not be loaded from " + "\"" +
                          resolved + "\": " +
                          TextUtils
                                  .describeExceptionWith(
                                          e,
                                          false,
                                          ": "));
        }
      }

      PdfConformance conformance = new PdfConformance(
              settings.getConformance(),
              iccProfile);

      // For a non-regular conformance each setting that conflicts with it is forced to a
      // compatible value, and every change is collected into one log message at the end.
      if (!conformance.isRegularPdf()) {
        final TreeSet<String> disabledFeatures = new TreeSet<String>();
        boolean isError = false;

        // A conformance that requires font embedding turns off word wrapping; the change is logged
        // as "enabled font embedding".
        if (conformance.requiresFontEmbedding()) {
          if (settings.isWrapWords()) {
            disabledFeatures
                    .add("enabled font embedding");
            settings.setWrapWords(false);
            isError = true;
          }
        }

        // Forbidden encryption sets the encryption type to NONE, which also skips the encryption
        // step in convert when the settings objects share it; otherwise a conformance that needs
        // screen reader access only turns on that permission.
        if (conformance.forbidsEncryption()) {
          if (settings.getEncryptionSettings() != null
                  && settings.getEncryptionSettings().getType() != Configuration.Encryption.NONE) {
            disabledFeatures.add("disabled encryption");
            settings.getEncryptionSettings().setType(Configuration.Encryption.NONE);
            isError = true;
          }
        } else if (conformance.requiresScreenReaderAccess()) {
          if (settings.getEncryptionSettings() != null
                  && !settings.getEncryptionSettings().isAllowScreenReaders()
                  && settings.getEncryptionSettings().getType()
                  != Configuration.Encryption.NONE) {
            disabledFeatures.add("enabled screen reader permission");
            settings.getEncryptionSettings().setAllowScreenReaders(true);
          }
        }

        // A conformance that forbids JavaScript drops the print dialog prompt and all PDF scripts,
        // so setOpenActions later finds neither.
        if (conformance.forbidsJavaScript()) {
          if (settings.isPrintDialogPrompt()) {
            disabledFeatures
                    .add("disabled print dialog prompt");
            settings.setPrintDialogPrompt(false);
            isError = true;
          }

          if (settings.getPdfScripts() != null) {
            disabledFeatures.add("disabled pdf script");
            settings.setPdfScripts((TreeMap<Integer, String>) null);
            isError = true;
          }
        }

        if (conformance.requiresOverprint() && !settings.isAddOverprint()) {
          disabledFeatures
                  .add("enabled overprinting");
          settings.setAddOverprint(true);
        }

        // Tagging-based conformance turns on tags, links and bookmarks and stops the merger from
        // copying overlay annotations.
        if (conformance.requiresTagging()) {
          if (!settings.isAddTags()) {
            disabledFeatures.add("enabled pdf tagging");
            settings.setAddTags(true);
          }

          if (!settings.isAddLinks()) {
            disabledFeatures.add("enabled links");
            settings.setAddLinks(true);
            isError = true;
          }

          if (!settings.isAddBookmarks()) {
            disabledFeatures.add("enabled bookmarks");
            settings.setAddBookmarks(true);
            isError = true;
          }

          if (merger != null && !settings.getMergeSettings()
                  .isDisableOverlayAnnotations()) {
            merger.setDisableOverlayAnnotations(true);
            disabledFeatures
                    .add("disabled overlay annotations");
          }
        }

        if (conformance.forbidsAttachments()) {
          if (settings.isAddAttachments()) {
            disabledFeatures.add("disabled attachments");
            settings.setAddAttachments(false);
            isError = true;
          }
        }

        // This block runs after the tagging block, so for a conformance that both requires tagging
        // and forbids annotations, links switched on there are switched off again here.
        if (conformance.forbidsAnnotations()) {
          if (settings.isAddLinks()) {
            disabledFeatures.add("disabled links");
            settings.setAddLinks(false);
          }

          if (settings.isAddComments()) {
            disabledFeatures
                    .add("disabled comments");
            settings.setAddComments(false);
            isError = true;
          }

          if (merger != null && !settings.getMergeSettings()
                  .isDisableOverlayAnnotations()) {
            merger.setDisableOverlayAnnotations(true);
            disabledFeatures
                    .add("disabled overlay annotations");
          }
        }

        // Conformances that forbid full compression keep the PDF structure uncompressed even when
        // the settings ask for it.
        if (conformance.forbidsFullCompression()) {
          if (settings.isFullCompression()) {
            settings.setFullCompression(false);
            disabledFeatures
                    .add("disabled pdf structure optimization");
          }
        }

        if (!disabledFeatures.isEmpty()) {
          log.log(
                  isError ? LogLevel.DEBUG : LogLevel.INFO,
                  "Configuration adjusted for "
                          + conformance
                          + ": "
                          + disabledFeatures.stream().collect(
                          Collectors.joining(", "))
          );
        }

        // Marks that the output intent fell back to the default sRGB profile, which changes the
        // color space log message below.
        boolean useFallbackProfile = false;

        // A conformance that needs an output condition only checks whether a usable output intent
        // was given; the other branch checks the color space and picks or completes the output
        // intent.
        if (conformance.requiresOutputCondition()) {
          conformance
                  .checkOutputIntent(
                          isEmpty(settings.getOutputIntentUrl())
                                  && !DefaultProfile
                                  .isDefaultProfile(settings.getOutputIntentIdentifier()),
                          log);
        } else {

          // Flags CMYK output under a conformance that needs an output intent when there is no
          // identifier, no profile or a profile that is not CMYK.
          conformance.checkColorSpace(
                  colorSpace == ColorSpaces2.ColorSpaceType.CMYK
                          && conformance.requiresOutputIntent()
                          && (isEmpty(outputIntentIdentifier)
                          || iccProfile == null
                          || iccProfile.getColorSpaceType()
                          != ColorSpace.TYPE_CMYK),
                  log, true);

          // Without an identifier the output intent becomes the built-in sRGB profile or is
          // dropped entirely, and the conformance is rebuilt around that profile.
          if (isEmpty(outputIntentIdentifier)) {
            conformance.checkOutputIntent(
                    iccProfile != null || conformance.definesColorSpace(),
                    log);

            if (conformance.usesDefaultRgbProfile()) {
              outputIntentIdentifier = "sRGB";
              iccProfile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
            } else {
              outputIntentIdentifier = null;
              iccProfile = null;
            }

            conformance = new PdfConformance(
                    settings.getConformance(),
                    iccProfile);
            useFallbackProfile = true;
          } else if (iccProfile == null) {
            conformance.checkOutputIntent(conformance.requiresOutputIntent(), log);
            outputIntentURL =
                    "http://www.color"
                            + ".org";
          } else {
            conformance
                    .checkOutputIntent(
                            conformance.definesColorSpace()
                                    && iccProfile.getColorSpaceType()
                                    != ColorSpace.TYPE_CMYK,
                            log);
          }
        }

        // Integer.MIN_VALUE matches no ColorSpace type, so without a profile only the conformance
        // can force CMYK; an RGB profile gives sRGB, a CMYK profile gives CMYK, and otherwise
        // colorSpace keeps its value.
        final int colorSpaceType = iccProfile != null
                ? iccProfile.getColorSpaceType()
                : Integer.MIN_VALUE;
        if (colorSpaceType == ColorSpace.TYPE_RGB) {
          colorSpace = ColorSpaces2.ColorSpaceType.SRGB;
        } else if (colorSpaceType == ColorSpace.TYPE_CMYK
                || conformance.requiresCmyk()) {
          colorSpace = ColorSpaces2.ColorSpaceType.CMYK;
        }
        // Transparency blending is turned off whenever the resulting color space is not sRGB.
        if (colorSpace != ColorSpaces2.ColorSpaceType.SRGB)
          settings.setTransparencyBlending(false);

        if (useFallbackProfile) {
          log.info("Colorspace is RGB, using the default RGB ICC profile "
                  + "\"sRGB\".");
        } else {
          log.info("Colorspace is "
                  + ((colorSpace == ColorSpaces2.ColorSpaceType.CMYK)
                  ? "CMYK" : "RGB")
                  + ((conformance.definesColorSpace() || iccProfile != null)
                  ? ", according to "
                  : "")
                  + (conformance.definesColorSpace() ? conformance + " conformance" : "")
                  + ((conformance.definesColorSpace() && iccProfile != null)
                  ? " and " : "")
                  + (iccProfile != null ? "ICC profile" : "")
                  + ". Output intent identifier is "
                  + "\""
                  + outputIntentIdentifier
                  + "\"."
          );
        }
      }

      // XMP is loaded from the URI only when no XMP content is set and either the conformance does
      // not require XMP or the XMP priority is 1; a load failure stops the conversion.
      if ((!conformance.requiresXmpMetadata() || settings
              .getXmpPriority() == 1) &&
              isEmpty(settings.getXmpContent())
              && !isEmpty(settings.getXmpUri())) {

        try {

          settings.setXmpContent(TextDecoder.newDecoder()
                  .withScope(DocumentDecoder2.SniffMode.DOCUMENT)
                  .fromConnection(SecurityContext.untrusted()
                          .withResourceType(ResourceType.UNKNOWN)
                          .newURL(settings.getXmpUri(), conversionContext.getApiHandler())
                          .openConnection())
                  .getText());

        } catch (Exception e) {
          final String errorMessage = "Could not load XMP from URL: " + e
                  .toString();
          log.error(errorMessage);
          throw new MissingResourceException(errorMessage);
        }
      }

      // Any XMP content, given or loaded, must pass XmpValidator, whose non-null message stops the
      // conversion with InvalidResourceException.
      if (!isEmpty(settings.getXmpContent())) {
        String errorMessage = XmpValidator.validate(
                settings.getXmpContent());

        if (errorMessage != null) {
          log.error(errorMessage);
          throw new InvalidResourceException(errorMessage);
        }
      }

      log.debug("Loading input document.");

      // JavaScript is enabled only when the setting is a non-null Boolean true; null counts as
      // disabled.
      documentModel = parseDocument(
              inputSource,
              settings.getDoctype(),
              settings.getDoctypeFallback(),
              settings.isLogEnabled(),
              settings.getImageQuality(),
              settings.getBaseUrl(),
              settings.getSources(),
              true,
              settings.getFeatures(),
              settings,
              false,
              settings.getJavaScriptEnabled() != null
                      && settings.getJavaScriptEnabled().booleanValue());

      // Multi-pass mode is active whenever a render state exists; the same condition later
      // switches the writer to linear page mode and defers extra pages.
      documentModel.setMultiPass(renderState != null);
      documentModel.setDocumentMediaType(settings.getDefaultLanguage());

      configurePageMedia(
              documentModel,
              output,
              settings);

      log.debug("Adding external style sheets.");

      applyStyleSheets(
              documentModel,
              settings);

      progressModel.startPhase(2);
      // Bit 0 of the render mode (save memory on images) also selects image box reuse in installImageBoxImpls.
      pageWidthFactor = (settings.getRenderMode() & 1) != 0
              ? 1
              : 4;
      log.info("Initializing layout.");

      // Apply CMYK settings from the color space settings
      ICC_Profile cmykProfile = loadCmykProfile(
              settings.getColorSpaceSettings(), log);
      ColorSettings colorSettings = new ColorSettings(
              colorSpace,
              conformance.getColorMode(),
              cmykProfile,
              settings.getColorSpaceSettings()
                      != null
                      && settings.getColorSpaceSettings()
                      .isConversionEnabled(),
              conformance,
              settings.getColorSpaceSettings()
                      != null
                      ? settings.getColorSpaceSettings()
                      .getColorConversionIntent()
                      : null
      );

      // extension is replaced with a color context bound to this view root; renderPage and the
      // graphics factory read their color factory and converter from it.
      viewRoot = createViewRoot();

      extension = new ColorConversionContext(
              colorSettings,
              log.getLogger(),
              viewRoot);

      if (settings.isLayoutDebug()) {
        viewRoot.setOption(ViewRoot.Option.DEBUG, true);
      }

      viewRoot.getCommentListHolder().setEnabled(
              settings.isAddComments());

      // The error reporter, clip cache, drawer and replaced-element painter are installed before
      // the document is attached to the view root.
      viewRoot.getNotifiers().setErrorReporter(
              new ConformanceExceptionHandler());
      viewRoot.getNotifiers().setClipCache(
              new BlendModePainter(viewRoot.getNotifiers()));
      viewRoot.getNotifiers()
              .setDrawer(new ImageResampler(viewRoot));
      viewRoot.getNotifiers()
              .setReplacedPainter(
                      new FastTableRenderer(
                              true));

      viewRoot.getNotifiers().setHighlightEnabled(true);
      viewRoot.setLayoutOptions(
              new LayoutOptions(
                      true,
                      true));

      // The CMYK feature flag comes from the license feature set and is false when no feature set
      // is loaded.
      final boolean enableCmyk = null != featureSet
              && featureSet.hasFeature(Feature.CMYK);
      final FontRegistry fr = setUpRendering(
              viewRoot,
              documentModel,
              settings,
              false,
              new ImageBox.ImageBoxFactory(
                      false,
                      !conformance.forbidsTransparency(),
                      !enableCmyk,
                      enableCmyk, viewRoot));

      // The A5 size only lasts until startPage sets each page's own media box before it calls
      // newPage.
      document = new Document(PageSize.A5);
      PdfWriter writer = RotatingPdfWriter.getInstance(document,
              pdfOutputStream);

      // Image decoders are installed after the writer exists because PdfResourceFactory is built
      // on the writer.
      installImageBoxImpls(viewRoot, settings, writer, enableCmyk);

      // The DPI is only changed for positive values other than 96.
      if (settings.getDpi() > 0 && settings.getDpi() != 96) {
        log.debug("Setting pixels per inch to " + settings
                .getDpi() + "ppi");
        viewRoot.setDpi(settings.getDpi());
      }
      viewRoot.setDocument(documentModel);

      // An abort check follows each expensive stage, in this order: attaching the document, the
      // multi-pass element processing, scripts, view root preparation and shrink-to-fit.
      checkAbortReason(viewRoot, settings);

      if (renderState != null) {
        renderState.processElement(viewRoot, settings, this);
        checkAbortReason(viewRoot, settings);
        writer.setLinearPageMode();
      }
      runScripts(viewRoot, settings);
      checkAbortReason(viewRoot, settings);
      prepareViewRoot(viewRoot, settings);
      checkAbortReason(viewRoot, settings);
      // The scale returned here replaces the fixed pixel-to-point factor for page boxes, page
      // painting, comments and form fields in the main document.
      float scale = applyShrinkToFit(viewRoot, settings, PX_TO_PT_SCALE);
      checkAbortReason(viewRoot, settings);

      progressModel.startPhase(5);

      // currentPage holds the laid-out page count; it bounds PageOrder and sets the length of the
      // render progress phase.
      currentPage = viewRoot.getPageCount();

      LayoutBox currentPageBox = null;
      int[] pages = null;
      int[] pagesPP = null;
      // A page order gives either explicit page numbers or segments; pagesPP keeps the numbers for
      // the inspection data, and segments are left to the merger, so rendering then proceeds in
      // layout order.
      if (TextUtils.isNotEmpty(settings.getPageOrder())) {

        log.debug("Setting page order.");
        final PageOrder po = new PageOrder(
                settings,
                merger,
                currentPage,
                log);

        pages = po.getPageNumbers();
        pagesPP = pages;
        pageOrder = po.getSegments();

        // An empty page list is treated the same as no list.
        if (pages == null || pages.length == 0) {
          pages = null;
          pagesPP = null;
        }

        if (pageOrder == null) {
          // With explicit numbers the total equals their count and rendering starts at the first
          // listed page; for [3, 1, 2] the total is 3 and the first page box is layout index 2.
          if (pages != null) {
            totalPages = pages.length;
            final int firstPageNumber = pages[0];
            // A first number below 1 leaves no page box, so startPage uses an A4 page and
            // renderPage is skipped for it.
            if (firstPageNumber > 0) {
              currentPageBox = viewRoot.getPageAt(firstPageNumber
                      - 1);
            }
          } else {
            settings.setPageOrder((String) null);
            currentPageBox = viewRoot.getFirstPage();
          }
        } else {
          settings.setPageOrder((String) null);
          pages = null;
          currentPageBox = viewRoot.getFirstPage();
        }
      } else {
        settings.setPageOrder((String) null);
        currentPageBox = viewRoot.getFirstPage();
      }

      // Conformance settings go to the writer before the document is opened.
      conformance.apply(writer);

      // RGB transparency blending is only allowed in sRGB and when the conformance does not forbid
      // it.
      if (!conformance
              .forbidsRgbTransparencyBlending() && colorSpace == ColorSpaces2.ColorSpaceType.SRGB) {
        writer.setRgbTransparencyBlending(true);
      }

      String language = LanguageUtils.getLanguage(
              documentModel);

      // When tagging, the language is chosen from the document language, the configured default,
      // an empty string and "en", with the conformance's refusal of an empty language as the first
      // argument.
      if (settings.isAddTags()) {
        language = TextUtils.firstNonEmpty(
                !conformance.allowsEmptyLanguage(),
                new String[]{language,
                        settings.getDefaultLanguage(),
                        "",
                        "en"});
      }

      // A non-null language is written as the catalog's Lang entry.
      if (language != null) {
        writer.getExtraCatalog().put(
                PdfName.LANG,
                new PdfString(language));
      }

      // The first page's boxes are applied before metadata and open so they are in place when the
      // first page begins; a license error or pages-per-sheet mode skips this.
      if (!licenseInfo.hasLicenseError() && currentPageBox != null && !hasSourceMap()) {

        applyPageBoxes((PageBox) currentPageBox, writer, conformance, scale);
      }

      log.debug("Adding Metadata.");
      // fillConformanceInfo runs first because it may fill in the creator that
      // applyDocumentSettings then writes into the document info.
      fillConformanceInfo(settings, documentModel,
              licenseInfo, conformance);
      applyDocumentSettings(document, writer, settings,
              licenseInfo, log, documentModel
                      .getMediaContext(), conformance);

      if (settings.isAddTags()) {
        writer.setTagged();
      }

      // The document is opened only after metadata, writer settings and tagging are configured;
      // output intents and attachments are added after opening.
      log.debug("Opening PDF output document.");
      document.open();

      // A null identifier, for example after the fallback dropped the profile, means no output
      // intent is written; any failure becomes a conformance exception.
      if (outputIntentIdentifier != null) {
        log.debug("Adding output intent");
        try {
          // The library gives the intent the PDF/A subtype for the condition "PDFA/1".
          writer.setOutputIntents(
                  outputIntentIdentifier, conformance.isPdfA() ? "PDFA/1" : null,
                  outputIntentURL, null,
                  iccProfile);
        } catch (Exception e) {
          log.error(e.getMessage());
          throw new PDFreactorPDFConformanceException(e.getMessage());
        }
      }

      // The final-document dump items are serialized from the view root's document, the indented
      // variant from a rendering clone; every enabled item is then attached to the writer.
      if (debugDump != null) {
        for (DebugDump.DumpItem dump : debugDump.getEnabledItems()) {
          if (dump == DebugDump.DumpItem.FinalDocument
                  || dump == DebugDump.DumpItem.FinalDocumentPP) {
            XhtmlSerializer xs = new XhtmlSerializer();
            xs.setProlog(false);
            xs.setWellFormed(true);
            xs.setEncoding("UTF-8");

            Node documentNode = viewRoot.getDocument();
            if (dump == DebugDump.DumpItem.FinalDocumentPP) {
              try {
                documentNode = NodeUtils
                        .cloneForRendering(documentNode);
              } catch (RuntimeException e) {
                getLog()
                        .throwable(e, "Error while serializing debug output - FinalDocumentPP");
              }
              xs.setIndent(true);
            } else {
              xs.setIndent(false);
            }
            debugDump.putText(dump, xs.serialize(documentNode));
          }

          if (dump != null) {
            debugDump.attachItem(writer, dump);
          }
        }
      }

      // Attachments are handled only when the conformance allows them; the lists returned by
      // getAuthorStylesheets and getUserStylesheets are embedded through the same
      // AttachmentHandler.
      AttachmentHandler ah = null;

      if (!conformance.forbidsAttachments()) {
        ah = new AttachmentHandler(
                conformance);
        List<AttachmentHandler.Attachment> parentAttachments = settings.getAuthorStylesheets();
        List<AttachmentHandler.Attachment> attachments = settings.getUserStylesheets();
        if (parentAttachments != null || attachments != null) {
          log.debug("Adding attachments.");
          addAttachments(
                  parentAttachments, writer, ah, conformance,
                  viewRoot.getUrlStreamHandler());
          addAttachments(
                  attachments, writer, ah, conformance,
                  viewRoot.getUrlStreamHandler());
        }
      }

      PdfContentByte dc = writer.getDirectContent();
      // Paint listeners are added as bubbles on the view root's notifiers, each only when its
      // setting is on; they receive the page painting done in renderPage.
      if (settings.isAddOverprint()) {
        viewRoot.getNotifiers().addBubble(
                new OverprintPainter());
      }

      if (settings.isAddAttachments() && ah != null) {
        viewRoot.getNotifiers().addBubble(ah);
      }

      HyperlinkAnnotator ha = null;
      // The StructureTagger knows whether the root element is html and whether multi-pass mode is
      // on; the hyperlink annotator reports to it so link annotations are tagged too.
      if (settings.isAddTags() || settings.isAddLinks()) {
        if (settings.isAddTags()) {
          structureTagger =
                  new StructureTagger(
                          viewRoot,
                          dc, language,
                          viewRoot.getDocument()
                                  .getDocumentElement()
                                  .getNodeName()
                                  .equalsIgnoreCase("html"),
                          conformance,
                          renderState != null);

          viewRoot.getNotifiers()
                  .addBubble(structureTagger);
          viewRoot.setStructureListener(structureTagger);
          checkAbortReason(viewRoot, settings);
        }

        if (settings.isAddLinks()) {
          ha = new HyperlinkAnnotator(
                  log.getLogger(),
                  viewRoot,
                  dc,
                  renderState != null);
          viewRoot.getNotifiers().addBubble(ha);
          if (structureTagger != null) {
            ha.addListener(structureTagger);
          }
        }
      }

      BookmarkBuilder graphic = null;
      if (settings.isAddBookmarks()) {
        graphic = new BookmarkBuilder(dc);
        viewRoot.getNotifiers().addBubble(
                graphic);
      }

      if (settings.isAddMarks()) {
        viewRoot.getNotifiers().addBubble(
                new PrintMarkNotifier());
      }

      if (settings.isAddComments()) {
        viewRoot.getNotifiers().addBubble(
                new CommentAnnotator(
                        viewRoot,
                        log.getLogger(),
                        dc, scale));
      }

      viewRoot.getNotifiers().addBubble(
              new EmbeddedObjectPainter(
                      log.getLogger(),
                      viewRoot
              )
      );

      // Both settings must be positive; higher values switch on more output, for example against=2
      // and analyze=3 give info and eval-code messages and suppressed messages, but no resource
      // items.
      if (settings.getExceedingContentAnalyze() > 0
              && settings.getExceedingContentAgainst() > 0) {
        final boolean infoMessages = settings.getExceedingContentAgainst() > 1;
        final boolean resourceItems =
                settings.getExceedingContentAgainst() > 2;
        final boolean evalCodeMessage =
                settings.getExceedingContentAnalyze() > 1;
        final boolean suppressedMessages = settings.getExceedingContentAnalyze() > 2;

        exceedingContent = new ExceedingContentObserver(infoMessages, resourceItems, evalCodeMessage,
                suppressedMessages
        );

        viewRoot.getNotifiers().addBubble(exceedingContent);
      }

      // In evaluation mode this stays true until the evaluation page has been added after the
      // first page or the first sheet.
      boolean keepStructure = licenseInfo.isEvaluation();

      // Form fields need both a permitting conformance and no pages-per-sheet mode; the builder
      // listens to paint events and is wired to the structure tagger when tagging is on.
      if (!conformance.forbidsFormFields() && !hasSourceMap()) {

        final FormFieldBuilder formFieldHandler =
                new FormFieldBuilder(log.getLogger(), scale);

        xhtmlModule.addPaintListener(formFieldHandler);

        viewRoot.getNotifiers()
                .addBubble(formFieldHandler);

        formFieldHandler.setContext(writer, fr);

        // A license error takes precedence over evaluation mode for form fields. The error page
        // comes first and shifts every page; the evaluation page follows the first page.
        if (licenseInfo.hasLicenseError()) {
          formFieldHandler.setLastIndexOffset(true);
        } else if (keepStructure) {
          formFieldHandler.setFirstIndexOffset(true);
        }

        formFieldHandler.createFormFields(xhtmlModule, writer);

        if (structureTagger != null) {
          formFieldHandler
                  .addListener(structureTagger);
          structureTagger.setFormResolver(formFieldHandler);
        }
      }

      // In multi-pass mode the error and evaluation pages are appended at the end and moved into
      // place by reordering, because pages cannot be inserted while segments are still being
      // rendered.
      boolean deferEvaluationPage = false;
      boolean deferErrorPage = false;

      if (licenseInfo.hasLicenseError()) {
        log.debug("Adding error page.");

        if (renderState != null) {
          deferErrorPage = true;
        } else {
          try {
            addErrorPage(document, writer, settings,
                    conformance);
          } catch (Exception e) {
            log.warn("Error page creation failed.");
          }
        }
      }

      runPrepaintPlugin(viewRoot);
      checkAbortReason(viewRoot, settings);

      log.info("Rendering the document to " + conformance
              + ". ");

      progressModel.startPhase(0, 5, currentPage);

      if (sourceMap != null) {
        sourceMap.resolveDimensions(viewRoot.getFirstPage());
      }

      // Without a render state the loop runs once; in multi-pass mode each pass renders one
      // segment until the state reports the last one, and a deferred segment skips painting.
      boolean renderComplete = true;

      LinkedList<Integer> pageOrderList = null;
      do {
        if (renderState != null) {
          // The state takes the current page list and returns the next one; rendering restarts at
          // its first page, or at layout page 0 when the list is empty.
          ElementHandler.ElementState state = new ElementHandler.ElementState(viewRoot);
          state.pages = pages;
          renderState.process2(state);
          pages = state.pages;
          renderComplete = state.lastSegment;
          if (pages != null && pages.length > 0) {
            currentPageBox = viewRoot.getPageAt(pages[0] - 1);
          } else {
            currentPageBox = viewRoot.getPageAt(0);
          }

          checkAbortReason(viewRoot, settings);
          pageOrderList = state.pageOrder;

          if (state.deferred) {
            continue;
          }
        }

        // A new graphics factory is built for each pass, using the color converter, shape
        // optimization setting and CMYK flag of this run.
        final PdfGraphics2D.Settings graphicsFactory = new PdfGraphics2D.Settings(
                dc,
                fr,
                conformance
                        .forbidsTransparency());
        graphicsFactory.setCurves(documentModel.getMediaContext()
                .useShapeOptimization(), false);
        graphicsFactory.setGraphicsNode(
                extension.getColorConverter());
        graphicsFactory.setFontDetails(
                new ImageBox.ImageBoxFactory(
                        false,
                        true,
                        false,
                        enableCmyk,
                        viewRoot));
        Graphics2D currentPageGraphics = null;
        Graphics2D currentPreviewGraphics = null;

        int pageCount = pages == null ? viewRoot.getPageCount()
                : pages.length;

        for (int i = 0; i < pageCount; i++) {
          Rectangle mediaBox = null;
          Rectangle trimBox = null;

          // startPage sizes and opens the PDF page first; the trim box falls back to the media box
          // so the license marks always have a rectangle.
          mediaBox = startPage(currentPageBox, document, writer,
                  settings, i, conformance, dc, scale);
          trimBox = writer.getBoxSize("trim");
          if (trimBox == null)
            trimBox = mediaBox;

          // In pages-per-sheet mode one sheet graphics serves several pages: with 4 per sheet and
          // 6 pages it is created at i=0 and i=4 and disposed at i=3 and i=5, while each page
          // draws into its own child graphics.
          if (!(hasSourceMap())
                  || i % sourceMap.getPagesPerSheet() == 0) {
            currentPageGraphics = graphicsFactory.createGraphics(
                    mediaBox.getWidth(),
                    mediaBox.getHeight());
          }
          if (hasSourceMap()) {
            currentPreviewGraphics = currentPageGraphics;
            currentPageGraphics = (Graphics2D) currentPageGraphics.create();
          }

          if (currentPageBox != null) {
            log.debug("Rendering page " + documentModel.toPageIndex(
                    ((PageBox) currentPageBox).getPageNumber()) + " of "
                    + NumberFormatter.formatFixed(pageCount, 2));
            renderPage(currentPageBox, viewRoot, settings, i, mediaBox, trimBox, currentPageGraphics, true,
                    scale);
          }
          if (hasSourceMap()) {
            currentPageGraphics.dispose();
            currentPageGraphics = currentPreviewGraphics;
          }

          if (!(hasSourceMap())
                  || (i + 1) % sourceMap.getPagesPerSheet()
                  == 0 || i + 1 >= pageCount) {
            currentPageGraphics.dispose();
          }

          // Without a page list the next sibling follows; with one, the next listed number is used
          // and numbers below 1 give a null box, which renders as a blank A4 page.
          if (pages == null) {
            currentPageBox = currentPageBox.getNextSibling();
          } else if (i + 1 < pages.length) {
            int nextPage = pages[i + 1];
            if (nextPage < 1) {
              currentPageBox = null;
            } else {
              currentPageBox = viewRoot.getPageAt(nextPage - 1);
            }
          }

          firstPage = false;
          // The evaluation page follows the first page, or the first full sheet in pages-per-sheet
          // mode, and only once the renderer is initialized; in multi-pass mode it is deferred
          // instead.
          if (keepStructure
                  && (!(hasSourceMap())
                  || (i + 1) == sourceMap.getPagesPerSheet())
                  && initialized) {
            if (renderState != null) {
              deferEvaluationPage = true;
            } else {
              addEvaluationPage(document, writer, settings,
                      conformance);
            }
            keepStructure = false;
          }
          progressModel.setProgress(i + 1);
        }
      } while (!renderComplete);

      // Unresolved anchors are reported only after all pages, since a link may point to a later
      // page.
      if (ha != null) {
        ha.reportUnresolvedAnchors();
      }

      // The writer's current page number serves as the page count that bounds the open
      // destination.
      setOpenActions(writer, settings, licenseInfo, documentModel
              .getMediaContext(), conformance, writer
              .getPageNumber(), viewRoot);

      // Attach PDF inspection data.
      if (settings.getInspectSettings() != null && settings.getInspectSettings()
              .isEnabled()) {
        // Inspection data needs a license with no error and no evaluation mode; it is written from
        // the view root into a buffer starting at 1 MiB and embedded as an attachment, and any
        // failure stops the conversion.
        if (!licenseInfo.isEvaluation() && !licenseInfo.hasLicenseError()) {
          try {
            getLog().info("Creating inspectable PDF");
            final byte[] data;
            final ByteArrayOutputStream baos =
                    new ByteArrayOutputStream(1048576);

            final InspectDataWriter inspectionWriter = new InspectDataWriter(
                    inputSource.getSystemId(),
                    settings,
                    conformance,
                    language,
                    colorSettings,
                    outputIntentIdentifier,
                    iccProfile,
                    exceedingContent != null ? exceedingContent
                            .getExceedingContents() : null
            );

            if (settings.getInspectSettings()
                    .getStartPageAsInt() > 0) {
              inspectionWriter
                      .setPageStart(settings.getInspectSettings()
                              .getStartPageAsInt());
            }
            if (settings.getInspectSettings()
                    .getEndPageAsInt() > 0) {
              inspectionWriter
                      .setPageEnd(settings.getInspectSettings()
                              .getEndPageAsInt());
            }

            inspectionWriter
                    .setPageOrder(pagesPP);
            inspectionWriter
                    .write(viewRoot, baos);

            checkAbortReason(viewRoot, settings);

            data = baos.toByteArray();

            final String inspectionFilename = "inspect" + ".dat";

            writer.addFileAttachment(
                    inspectionFilename,
                    PdfFileSpecification.fileEmbedded(
                            writer,
                            inspectionFilename,
                            inspectionFilename,
                            data));

          } catch (Exception e) {
            getLog().throwable(e,
                    "Failed to create inspectable PDF");
            throw new MissingResourceException("Failed to create "
                    + "inspectable PDF: " +
                    TextUtils.describeExceptionWith(
                            e,
                            false,
                            ": "));
          }
        } else {
          getLog().warn(
                  "Inspectable PDFs can only be created with a valid license key");
        }
      }

      // The overlay modes need the size of every rendered page, which must be read before the
      // layout is released below.
      if (merger != null && (settings.getMergeSettings().getMode()
              == Configuration.MergeMode.OVERLAY
              || settings.getMergeSettings().getMode()
              == Configuration.MergeMode.OVERLAY_BELOW)) {

        applyOverlayPages(merger, viewRoot);
      }

      // The layout is released as soon as painting is done; the finally block releases it again
      // only if it is still active.
      log.debug("Releasing layout.");
      viewRoot.release();
      viewRoot.getImagePool().flush();
      viewRoot.getFontContext().clearCaches();

      if (debugDump != null) {
        log.debug("Attaching debug files.");
      }

      // The job log, extended with exceeding content, missing resources and connections, is
      // rendered as extra pages; a failure only logs a warning.
      if (settings.isAppendLogs()) {
        if (jobLog != null) {
          progressModel.startPhase(8);
          log.debug("Adding log file.");

          jobLog.attach(getExceedingContent());
          jobLog.attach(getMissingResources());
          jobLog.attach(getConnections());

          try {
            addJobLog(jobLog, document, writer,
                    settings, conformance);
          } catch (Exception e) {
            log.warn("Log file creation failed.");
          }
        }
      }

      if (deferErrorPage) {
        try {
          addErrorPage(document, writer, settings, conformance);
        } catch (Exception e) {
          log.warn("Error page creation failed.");
        }
      }

      if (deferEvaluationPage) {
        addEvaluationPage(document, writer, settings, conformance);
      }

      // Pages are reordered when a render state supplied an order or pages were deferred; with two
      // content pages, an error page 3 and an evaluation page 4, [1,2,3,4] becomes [1,4,2,3] and
      // then [3,1,4,2].
      if (pageOrderList != null || deferErrorPage || deferEvaluationPage) {
        document.newPage();
        // Ending the current page first makes the count returned by reorderPages(null) include the
        // last appended page.
        final int pageCount = writer.reorderPages(null);
        if (pageOrderList == null) {
          pageOrderList = new LinkedList<Integer>();
        }
        // Pages the supplied order does not mention keep their current position at the end of the
        // list.
        while (pageOrderList.size() < pageCount) {
          pageOrderList.add(pageOrderList.size() + 1);
        }

        // Move the deferred pages from the end to their positions.
        if (deferEvaluationPage) {
          pageOrderList.add(1, pageOrderList.removeLast());
        }

        if (deferErrorPage) {
          pageOrderList.add(0, pageOrderList.removeLast());
        }

        final int[] pageOrderArray = new int[pageCount];
        final Iterator<Integer> iterator = pageOrderList.iterator();
        for (int i = 0; i < pageCount; i++) {
          pageOrderArray[i] = iterator.next();
        }
        writer.reorderPages(pageOrderArray);
      }

      // Conformance-generated XMP wins unless the priority is 1; otherwise custom XMP is written
      // only for priority 0 or 1, so priority 2 without required XMP writes none.
      if (conformance.requiresXmpMetadata() && settings
              .getXmpPriority() != 1) {
        writer.setXmpMetadata(conformance.createXmpMetadata(writer));
      } else if (settings.getXmpContent() != null
              && (settings.getXmpPriority() == 0 || settings.getXmpPriority() == 1)) {
        writer.setXmpMetadata(
                new PdfString(settings.getXmpContent(), "UnicodeBig").getBytes());
      }

      attachDebugContent();

      attachDebugFiles(writer);

      if (debugDump != null) {
        log.debug("Done attaching debug files.");
      }

      log.debug("Closing PDF output document.");

      // Bookmarks are flushed and the tagger cleared before closing, so their output is written
      // while the document is still open.
      if (graphic != null) {
        graphic.flushBookmarks();
      }

      if (structureTagger != null) {
        structureTagger.clearState();
        structureTagger = null;
      }
      document.close();

      ((ImageOutput.SimpleOutput) output).finish();
    } finally {
      // On any failure the layout is released and an open document closed; a close error is
      // ignored so it does not hide the original exception.
      if (viewRoot != null && viewRoot.isActive()) {
        log.debug("Releasing layout.");
        viewRoot.release();
        viewRoot.getImagePool().flush();
        viewRoot.getFontContext().clearCaches();
      }

      if (document != null && document.isOpen()) {
        try {
          document.close();
        } catch (Exception e) {
          // document may already be closed and throw an exception
        }
      }
    }
  }

  private void applyOverlayPages(final DocumentMerger merger, final ViewRoot viewRoot)
          throws PdfMergeException, IOException {
    // Overlay pages start after the merged document's pages minus the page offset of the document
    // model (the pages of earlier segments), never below 0.
    // For example, 5 merged pages and an offset of 2 start at layout index 3.
    final int runningPty = Math.max(
            0,
            merger.getPageCount()
                    - documentModel.toPageIndex(0)
    );
    // Each page from the starting index onwards is laid out before its page area is read, giving
    // the merger one rectangle per overlay page.
    List<FloatRect> mergedDocument = new ArrayList<FloatRect>();

    ArrayList boxes = new ArrayList();
    for (int p = runningPty; p < viewRoot.getPageCount(); p++) {
      boxes.add(viewRoot.getPageAt(p));
    }
    if (boxes != null) {
      Iterator iterator = boxes.iterator();
      while (iterator.hasNext()) {
        PageBox currentBox = (PageBox) iterator.next();
        currentBox.layoutBox();
        mergedDocument.add(currentBox.getPageArea2());
      }
    }

    merger.setPageSizes(mergedDocument);
  }

  private ICC_Profile loadCmykProfile(final Configuration.ColorSpaceSettings csSettings, final Log log)
          throws InvalidResourceException {

    // Inline data takes precedence over the URI, which is resolved against the document's base
    // URI; an IOException only logs a resource warning and leaves the profile null.
    if (null != csSettings && null != csSettings.getCmykIccProfile()
            ) {
      ICC_Profile iccProfile = null;
      try {
        if (csSettings.getCmykIccProfile().getData() != null) {
          iccProfile = ICC_Profile.getInstance(csSettings.getCmykIccProfile().getData());
        } else if (csSettings.getCmykIccProfile().getUri() != null) {
          SecurityContext.UntrustedSecurityContext ic = SecurityContext.untrusted();
          iccProfile = ICC_Profile.getInstance(ic
                  .withResourceType(ResourceType.ICC_PROFILE)
                  .newURL(
                          documentModel.getDocument()
                                  .getBaseURI(),
                          csSettings.getCmykIccProfile()
                                  .getUri(),
                          conversionContext.getApiHandler())
                  .openStream());
        }
      } catch (IOException ex) {
        log.resourceWarning(
                ResourceType.ICC_PROFILE,
                "ICC profile %%url%% "
                        + "could not be loaded",
                csSettings.getCmykIccProfile()
                        .getUri(), ex);
      }

      // A loaded profile must be CMYK with 4 components; otherwise the error names the profile's
      // color space type, with "GRAY" written as "gray", or ends with a period when no name is
      // found.
      if (null != iccProfile && (iccProfile.getColorSpaceType() != ColorSpace
              .TYPE_CMYK
              || iccProfile.getNumComponents() != 4)) {
        String errorMessage = "Profile specified for "
                + "\"cmykIccProfile\" is not "
                + "CMYK";

        String colorSpaceString = ConstantNames.getName(
                ColorSpace.class,
                "TYPE_",
                iccProfile.getColorSpaceType());

        if (colorSpaceString != null) {
          errorMessage += (": " + colorSpaceString.replace("GRAY",
                  "gray"));
        } else {
          errorMessage += ".";
        }

        throw new InvalidResourceException(errorMessage);
      }
      return iccProfile;
    } else {
      return null;
    }
  }

  private Rectangle startPage(
          LayoutBox lc,
          Document document,
          PdfWriter writer,
          ConversionSettings settings,
          int currentPage,
          PdfConformance conformance,
          PdfContentByte dc,
          float scale) {
    // required rotation for page
    int rotation = 0;
    // In pages-per-sheet mode the first page of each sheet sets the sheet size; otherwise the
    // page's media box is used, and without a page box the page becomes A4.
    if (settings != null && hasSourceMap()
            && currentPage % sourceMap.getPagesPerSheet() == 0) {
      int width = (int) sourceMap.getSheetWidth();
      int height = (int) sourceMap.getSheetHeight();
      document.setPageSize(new Rectangle(
              0,
              0,
              width,
              height));
    } else if (lc != null) {
      document.setPageSize(getMediaBox(lc, scale));
      // Rotation is only computed for the main document, where dc is given, with landscape meaning
      // wider than high.
      if (dc != null) {
        rotation = getPageRotation((PageBox) lc, document.getPageSize()
                .getWidth() > document.getPageSize()
                .getHeight());
      }
    } else {
      document.setPageSize(new Rectangle(
              PageSize.A4));
    }

    // While no page has been started yet, the boxes are set here as well, so the writer holds them
    // before the first newPage.
    if (firstPage && (settings == null || !(hasSourceMap()))) {
      applyPageBoxes((PageBox) lc, writer,
              conformance, scale);
    }

    // In pages-per-sheet mode only the first page of each sheet starts a PDF page: 5 pages with 2
    // per sheet give 3 PDF pages, and only these increment both counters.
    if (settings == null || !(hasSourceMap())
            || currentPage % sourceMap.getPagesPerSheet() == 0) {
      if (lc != null && (settings == null || !(hasSourceMap()))) {
        applyPageBoxes((PageBox) lc, writer, conformance, scale);
      }
      document.newPage();
      totalPages++;
      layoutedPages++;
      // A non-null dc only comes from renderLayout, whose writer is a RotatingPdfWriter, so the
      // cast holds there; renderExtraDocument passes null and skips it.
      if (dc != null) {
        ((RotatingPdfWriter) writer).setPageRotation(rotation);
      }
    }
    return document.getPageSize();
  }

  @Override
  public License.OutputKind getLicenseMode() {
    return License.OutputKind.PDF;
  }

  private void renderPage(LayoutBox lc,
                          ViewRoot viewRoot,
                          ConversionSettings settings,
                          int currentPage,
                          Rectangle mediaBox,
                          Rectangle trimBox,
                          Graphics2D gc,
                          boolean bodyPass,
                          float scale)
          throws PDFreactorException {

    try {
      final ColorFactory colorFactory = extension.getColorFactory();
      final PdfColorConverter colorCtx = extension.getColorConverter();
      // Black and white go through the color factory and converter so the default colors match the
      // current color space.
      final SpotColor2 _black = colorFactory.parseString("black");
      final SpotColor2 _white = colorFactory.parseString("white");

      gc.setColor(colorCtx.cachedColor(_black));
      gc.setBackground(
              colorCtx.cachedColor(_white));

      // In pages-per-sheet mode the page is scaled to fit one cell of the sheet and moved to the
      // cell for this page index before the pixel-to-point scale is applied.
      if (bodyPass && hasSourceMap()) {
        double scalePP = sourceMap.fitScale(
                lc.getOuterWidth2(),
                lc.getOuterHeight(), PX_TO_PT_SCALE);
        double tryOffsetX = sourceMap.getCellX(
                currentPage,
                lc.getOuterWidth2(), PX_TO_PT_SCALE,
                scalePP);
        double tryOffsetY = sourceMap.getCellY(
                currentPage,
                lc.getOuterHeight(), PX_TO_PT_SCALE,
                scalePP);
        gc.translate(tryOffsetX, tryOffsetY);
        gc.scale(scalePP, scalePP);
      }

      // The final scale lets the notifiers paint in CSS pixels while the PDF receives points.
      gc.scale(scale, scale);

      viewRoot.getNotifiers()
              .paint((PageBox) lc, gc);

      Painter paintContext = null;

      // At most one license mark is painted, chosen in the order text, application, color, and
      // only once the renderer is initialized.
      if (initialized) {
        if (licenseInfo.isTextMarked()) {
          paintContext = new TextPageMark(
                  gc, scale, trimBox,
                  getMarkFont(viewRoot, scale),
                  extension, structureTagger
          );
        } else if (licenseInfo.isApplicationMarked()) {
          paintContext = new HeaderFooterBox(
                  gc, scale, trimBox,
                  getMarkFont(viewRoot, scale),
                  extension, structureTagger,
                  settings != null
                          ? settings.getApplication() : null);
        } else if (licenseInfo.isColorMarked()) {
          paintContext = new ColorPageMark(
                  gc,
                  scale,
                  trimBox,
                  colorSpace,
                  viewRoot,
                  structureTagger);
        }

      }

      if (paintContext != null) {
        paintContext.paint();
      }
    } catch (PdfXConformanceException e) {
      recordAbort(
              new PDFreactorPDFConformanceException(
                      e));
    }

    checkAbortReason(viewRoot, settings);
  }

  private RenderableFont getMarkFont(final ViewRoot viewRoot, final float scale) {
    // The mark font is 8 divided by the scale, so after scaling it prints at 8 points: at 0.75 it
    // is about 10.67; it is rebuilt only when that size changes beyond the tolerance.
    if (fontCache == null
            || !FloatTolerance.isEqual(8f / scale, fontCache.getSize())) {
      fontCache = viewRoot.getFontContext()
              .findFont("sans-serif", 8f / scale);
      // The font is then replaced by one the text metrics find for a fixed code point, starting
      // from the sans-serif font.
      fontCache = viewRoot.getTextMetricsOrCreate().findFontForCodePoint(
              82,
              fontCache
      );
    }
    return fontCache;
  }

  private void renderExtraDocument(
          final InputSource inputSource,
          final ConversionSettings settings,
          final CSSStyleSheetImpl cssOverride,
          final Document document,
          final PdfWriter writer,
          final PdfConformance conformance)
          throws
          SAXException,
          IOException,
          TransformerException,
          DocumentException,
          PDFreactorException {

    // Extra documents are parsed with autodetected type, no base URL and no JavaScript, and use
    // the legacy default media type regardless of the main document's settings.
    final CSSStyledDocument doc = parseDocument(
            inputSource,
            SourceLoader.DocumentType2.AUTODETECT,
            SourceLoader.DocumentType2.AUTODETECT,
            false,
            2,
            null,
            null,
            false,
            null,
            settings,
            true, false);

    configurePageMedia(
            doc,
            null,
            settings);

    doc.setDocumentMediaType(
            PDFreactorLegacy.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT);

    // An override sheet is added as important so its rules beat the page's own styles.
    if (cssOverride != null) {
      doc.addImportantSheet(cssOverride);
    }

    // Each extra document gets its own view root with the trusting URL handler and no CMYK image
    // handling, so the main layout is not touched.
    final ViewRoot vr = createViewRoot();

    vr.getNotifiers()
            .setErrorReporter(
                    new ConformanceExceptionHandler());

    installImageBoxImpls(
            vr,
            settings,
            writer,
            false
    );

    vr.getNotifiers().setReplacedPainter(
            new FastTableRenderer(
                    true));

    vr.setLayoutOptions(
            new LayoutOptions(
                    true,
                    true));

    setUpRendering(
            vr,
            doc,
            settings,
            true, null
    );

    vr.setUrlStreamHandler(SecurityContext.TRUSTING_URL_HANDLER);
    vr.setDocument(doc);

    checkAbortReason(
            vr,
            settings);

    vr.reset();

    checkAbortReason(
            vr,
            settings);

    LayoutBox lc = vr.getFirstPage();
    final PdfContentByte dc = writer.getDirectContent();

    // Links are only added when annotations are allowed, but the tagger is always connected when
    // one exists, so extra pages are tagged within the same structure.
    final HyperlinkAnnotator pdfLinkHandler =
            new HyperlinkAnnotator(
                    null, vr, dc, false);
    if (structureTagger != null) {
      pdfLinkHandler
              .addListener(structureTagger);
      vr.setStructureListener(structureTagger);
      vr.getNotifiers().addBubble(structureTagger);
    }
    if (!conformance.forbidsAnnotations()) {
      vr.getNotifiers()
              .addBubble(pdfLinkHandler);
    }

    PdfGraphics2D.Settings graphicsFactory = new PdfGraphics2D.Settings(
            dc,
            ((FontMapper2) vr
                    .getFontContext().getFontSource())
                    .getDelegate(),
            conformance
                    .forbidsTransparency()
    );
    graphicsFactory
            .setGraphicsNode(
                    extension.getColorConverter());
    if (documentModel != null) {
      graphicsFactory
              .setCurves(documentModel.getMediaContext()
                      .useShapeOptimization(), false);
    }

    // Pages are painted at the fixed pixel-to-point scale; startPage gets null settings, so every
    // page starts its own PDF page with boxes applied, and null dc means no rotation.
    int i = 0;
    while (lc != null) {
      Rectangle mediaBox = null;
      Rectangle trimBox = null;

      mediaBox = startPage(lc, document, writer, null, i,
              conformance, null, PX_TO_PT_SCALE);
      trimBox = writer.getBoxSize("trim");
      if (trimBox == null)
        trimBox = mediaBox;

      Graphics2D gc = graphicsFactory.createGraphics(
              mediaBox.getWidth(),
              mediaBox.getHeight());

      renderPage(
              lc,
              vr,
              settings,
              i, mediaBox, trimBox, gc,
              false, PX_TO_PT_SCALE);

      gc.dispose();
      lc = lc.getNextSibling();
      i++;
      firstPage = false;
    }
    // Extra pages are taken back out of layoutedPages; totalPages still includes them.
    layoutedPages -= i;
    // The extra view root is released and its style sheets cleared once its pages are written.
    vr.release();
    doc.clearAllSheets();
  }

  /**
   * Registers the image box implementations with the view root.
   */
  private void installImageBoxImpls(
          final ViewRoot viewRoot,
          final ConversionSettings settings,
          final PdfWriter writer,
          final boolean error) {

    // Bit 0 of the render mode (save memory on images) selects separate image box implementations for background images.
    final boolean reuse = (settings.getRenderMode() & 1) != 0;
    // The render mode bit decides whether background images get separate decoders; renderLayout
    // passes its CMYK flag as the last argument and renderExtraDocument passes false.
    ImageDecoder[] imageBoxImpls =
            createImageBoxImpls(
                    reuse,
                    error,
                    writer,
                    viewRoot);
    if (imageBoxImpls == null) {
      viewRoot.getImagePool().setDecoders(
              createImageBoxImpls(
                      false,
                      error,
                      writer,
                      viewRoot));
    } else {
      viewRoot.getImagePool().setDecoders(
              imageBoxImpls);
    }
  }

  private void addJobLog(
          final SourceText cp,
          final Document document,
          final PdfWriter destination,
          final ConversionSettings settings,
          final PdfConformance conformance)
          throws
          SAXException,
          IOException,
          TransformerException,
          DocumentException,
          PDFreactorException {
    // The log's HTML form is rendered as extra pages at the end of the PDF.
    renderExtraDocument(
            new InputSource(new StringReader(cp.toHtml())),
            settings, null, document, destination,
            conformance);
  }

  private void addErrorPage(Document document, PdfWriter pdfWriter, ConversionSettings settings,
                            PdfConformance pdfConformance)
          throws
          SAXException,
          IOException,
          TransformerException,
          DocumentException,
          PDFreactorException {
    CSSStyleSheetImpl cssStyleSheetImpl = null;
    // In CMYK output the error page's logo is replaced by a CMYK image through an important style
    // rule.
    if (colorSpace == ColorSpaces2.ColorSpaceType.CMYK) {
      cssStyleSheetImpl = new CSSStyleSheetImpl();
      cssStyleSheetImpl
              .setCssText(
                      "#logo { -ro-source: \"pdfreactorcmyk.tif\" !important; -ro-priority: 9 }");
    }

    renderExtraDocument(
            createInvalidLicensePage(),
            settings, cssStyleSheetImpl, document,
            pdfWriter, pdfConformance);
  }

  private void addEvaluationPage(
          final Document document,
          final PdfWriter pdfWriter,
          final ConversionSettings settings,
          final PdfConformance conformance)
          throws
          PDFreactorException,
          SAXException,
          IOException,
          TransformerException,
          DocumentException {
    // The tagger's heading map is swapped for an empty one while the evaluation page renders and
    // restored afterwards, so its headings stay apart from the document's.
    final HashMap<PdfStructureElement, Integer> parents = structureTagger == null
            ? null : structureTagger.swapHeadingMap(new HashMap<PdfStructureElement, Integer>());
    final CSSStyleSheetImpl doc = EvalPage
            .createEvalStyleSheet(
                    colorSpace,
                    getProcessorCount(),
                    isPreviewMode(),
                    isInlineMode(),
                    settings.isAddLinks()
            );
    renderExtraDocument(
            EvalPage.createEvalPageSource(),
            settings,
            doc,
            document,
            pdfWriter,
            conformance
    );

    if (structureTagger != null) {
      structureTagger.swapHeadingMap(parents);
    }
  }

  /**
   * Returns the owner password as ISO bytes, or null when there are no settings, no encryption
   * settings or no owner password.
   */
  private static byte[] ownerPasswordBytes(final ConversionSettings settings) {
    byte[] ownerBytes = null;
    if (null != settings) {
      if (null != settings.getEncryptionSettings() && null != settings
              .getEncryptionSettings().getOwnerPassword()) {
        ownerBytes = DocWriter.getISOBytes(settings
                .getEncryptionSettings()
                .getOwnerPassword());
      }
    }
    return ownerBytes;
  }

  @Override
  protected void fillConformanceInfo(final ConversionSettings settings,
                                     final CSSStyledDocument styledDocument,
                                     final License license,
                                     final PdfConformance pdfConformance)
          throws PDFreactorPDFConformanceException {
    super.fillConformanceInfo(settings, styledDocument, license, pdfConformance);

    // Without an explicit creator, the producer text is used as creator.
    if (null == settings.getCreator()) {
      settings.setCreator(
              getProducer(license,
                      settings.getApplication(),
                      settings));
    }

    // Title-requiring conformances stop before rendering when the title is null or empty.
    if (pdfConformance.requiresTitle() && isEmpty(settings.getTitle())) {
      throw new PDFreactorPDFConformanceException(
              pdfConformance + " documents require a non-empty title.");
    }
  }

  /**
   * Applies the settings of <code>ConversionSettings</code> to the given
   * <code>Document</code> and writer.<br>
   *
   * @param document              document to which the format settings are applied.
   * @param pdfWriter             writer to which the format settings are applied.
   * @param seg                   settings whose values are applied to the
   *                              <code>Document</code> and <code>Writer</code>.
   * @param license               terms and conditions using which this software may be
   *                              used.
   * @param log                   log into which warnings and errors are written.
   * @param documentStyleResolver document-level style resolver.
   * @param pdfConformance        conformance of the output.
   */
  static void applyDocumentSettings(final Document document, final PdfWriter pdfWriter,
                                    final ConversionSettings seg, final License license,
                                    final Log log, final PageStyleResolver documentStyleResolver
          , final PdfConformance pdfConformance) {
    applyDocumentInfo(document, seg, pdfWriter);
    applyWriterSettings(pdfWriter, seg, license, log, documentStyleResolver,
            pdfConformance);
  }

  /**
   * Applies the settings of <code>ConversionSettings</code> to the given
   * <code>Document</code>.<br>
   *
   * @param document  document to which the format settings are applied.
   * @param seg       settings whose values are applied to the <code>Document</code>
   *                  .
   * @param pdfWriter writer that receives the custom metadata.
   */
  private static void applyDocumentInfo(final Document document, final ConversionSettings seg,
                                        final PdfWriter pdfWriter) {
    if (document == null || seg == null) {
      return;
    }

    String author = seg.getAuthor();
    if (author != null) {
      document.addAuthor(author);
    }

    String title = seg.getTitle();
    if (title != null) {
      document.addTitle(title);
    }

    String subject = seg.getSubject();
    if (subject != null) {
      document.addSubject(subject);
    }

    // The keywords entry is taken from getOutputFileName.
    String keywords = seg.getOutputFileName();
    if (keywords != null) {
      document.addKeywords(keywords);
    }

    String creator = seg.getCreator();
    if (creator != null) {
      document.addCreator(creator);
    }

    // Each custom property becomes its own document info entry, with the value encoded as
    // UnicodeBig.
    final Map<String, String> customMetadata = seg
            .getDocumentProperties();
    if (customMetadata != null) {
      for (String key : customMetadata.keySet()) {
        pdfWriter.getInfo().put(
                new PdfName(key, false),
                new PdfString(customMetadata
                        .get(key),
                        "UnicodeBig"));
      }
    }
  }

  /**
   * Applies the settings of <code>ConversionSettings</code> to the given
   * writer.<br>
   *
   * @param pdfWriter             writer to which the format settings are applied.
   * @param seg                   settings whose values are applied to the <code>Writer</code>
   *                              .
   * @param license               terms and conditions using which this software may be
   *                              used.
   * @param log                   log into which warnings and errors are written.
   * @param documentStyleResolver document-level style resolver.
   * @param pdfConformance        conformance of the output.
   */
  private static void applyWriterSettings(final PdfWriter pdfWriter, final ConversionSettings seg,
                                          final License license, final Log log,
                                          final PageStyleResolver documentStyleResolver
          , final PdfConformance pdfConformance) {
    if (pdfWriter == null || seg == null) {
      return;
    }

    // Whether a hidden producer is written as an empty entry depends on the conformance requiring
    // a producer.
    setProducer(
            pdfWriter, license, seg.getApplication(), pdfConformance.requiresProducer(),
            seg);

    if (seg.isFullCompression()) {
      pdfWriter.setFullCompression();
    }

    applyViewerPreferences(
            pdfWriter, seg, documentStyleResolver, license,
            pdfConformance);
  }

  /**
   * Apply open action for pdf
   *
   * @param writer                writer that receives the actions.
   * @param seg                   settings that contain the PDF scripts.
   * @param license               terms and conditions using which this software may be
   *                              used.
   * @param documentStyleResolver document-level style resolver.
   * @param pdfConformance        conformance of the output.
   * @param pages                 total number of pages contained in the PDF.
   * @param viewRoot              view root of the rendered document.
   */
  static void setOpenActions(PdfWriter writer, ConversionSettings seg,
                             License license, PageStyleResolver documentStyleResolver,
                             PdfConformance pdfConformance, int pages,
                             ViewRoot viewRoot) {
    // All open actions are skipped when the conformance forbids them.
    if (!pdfConformance.forbidsOpenActions()) {
      ArrayList<PdfAction> siblings = new ArrayList<PdfAction>();

      PdfAction pdfOpenAction = createOpenDestination(
              documentStyleResolver, writer, pages,
              license.isEvaluation(), viewRoot);
      if (pdfOpenAction != null) {
        siblings.add(pdfOpenAction);
      }

      String pdfScript = null;
      TreeMap<Integer, String> additionalActions = seg.getPdfScripts();
      if (additionalActions != null) {
        // Script key 0 becomes the open script; keys 1 to 5 set document close, will save, did
        // save, will print and did print actions; other keys are ignored, and a failing entry is
        // skipped.
        for (Integer eventType : additionalActions.keySet()) {
          String script = additionalActions.get(eventType);
          try {
            switch (eventType) {
              case 0:
                pdfScript = script;
                break;
              case 1:
                writer.setAdditionalAction(
                        PdfWriter.DOCUMENT_CLOSE,
                        PdfAction.javaScript(script,
                                writer, true));
                break;
              case 2:
                writer.setAdditionalAction(
                        PdfWriter.WILL_SAVE,
                        PdfAction.javaScript(script,
                                writer, true));
                break;
              case 3:
                writer.setAdditionalAction(
                        PdfWriter.DID_SAVE,
                        PdfAction.javaScript(script,
                                writer, true));
                break;
              case 4:
                writer.setAdditionalAction(
                        PdfWriter.WILL_PRINT,
                        PdfAction.javaScript(script,
                                writer, true));
                break;
              case 5:
                writer.setAdditionalAction(
                        PdfWriter.DID_PRINT,
                        PdfAction.javaScript(script,
                                writer, true));
                break;
              default:
                break;
            }
          } catch (DocumentException ignored) {
          }
        }
      }
      if (pdfScript != null) {
        siblings.add(PdfAction.javaScript(
                pdfScript, writer, true));
      }
      // With the print dialog prompt enabled, a named action is appended after the other open
      // actions.
      PdfAction printOpenAction = seg.isPrintDialogPrompt()
              ?
              new PdfAction(
                      5)
              : null;
      if (printOpenAction != null) {
        siblings.add(printOpenAction);
      }
      // The actions are chained through next in the order destination, open script, print action,
      // and the first one becomes the open action.
      if (siblings.size() > 0) {
        for (int i = 1; i < siblings.size(); i++) {
          siblings.get(i - 1).next(
                  siblings.get(i));
        }
        writer.setOpenAction(siblings.get(0));
      }
    }
  }

  /**
   * Returns the action that opens the document at the configured page and
   * zoom.
   *
   * @param documentStyle document-level style resolver.
   * @param writer        destination of this conversion.
   * @param pages         total number of pages contained in the PDF.
   * @param evaluation    whether the evaluation mode is used or not.
   * @param viewRoot      view root of the rendered document.
   * @return the action to open at or null, if the open action should not
   *       be set.
   */
  private static PdfAction createOpenDestination(
          final PageStyleResolver documentStyle,
          final PdfWriter writer, final int pages,
          final boolean evaluation,
          final ViewRoot viewRoot) {
    PdfDestination destination = null;

    // The page is at least 1; in evaluation mode pages after the first move by one because the
    // evaluation page follows page 1, and the result is capped at the page count: page 3 of 10
    // becomes 4, page 20 becomes 10.
    int pageDestination = Math.max(documentStyle.getInitialPage(), 1);

    if (evaluation && pageDestination > 1) {
      pageDestination++;
    }

    // In case the given target page number lies above the
    // total page number we jump to the last page.
    pageDestination = Math.min(pageDestination, pages);

    // Each zoom keyword picks a destination type; the width variants use the top of the target
    // page and the height variants a fixed 0, while other keywords fall back to the numeric zoom
    // below.
    final CssKeyword zoom = documentStyle.getInitialZoomKeyword();
    if (zoom != null) {
      switch (zoom) {
        case FIT_PAGE:
          destination = new PdfDestination(1);
          break;
        case FIT_CONTENT:
          destination = new PdfDestination(5);
          break;
        case FIT_PAGE_WIDTH:
          destination = new PdfDestination(
                  2,
                  viewRoot.getPageAt(
                          pageDestination - 1).getTop());
          break;
        case FIT_CONTENT_WIDTH:
          destination = new PdfDestination(
                  6,
                  viewRoot.getPageAt(
                          pageDestination - 1).getTop());
          break;
        case FIT_PAGE_HEIGHT:
          destination = new PdfDestination(
                  3, 0);
          break;
        case FIT_CONTENT_HEIGHT:
          destination = new PdfDestination(
                  7, 0);
          break;
        default:
          destination = null;
          break;
      }
    }

    // A numeric zoom destination is built only when the page is past the first or the zoom is
    // positive; negative zoom counts as 0.
    if (destination == null) {
      float zoomValue = Math.max(
              documentStyle.getInitialZoom(),
              0);
      if (pageDestination > 1 || zoomValue > 0) {
        // no open action for first page and zoom level 0
        destination = new PdfDestination(
                0, -1, -1,
                zoomValue);
      }
    }

    if (destination != null) {
      return PdfAction.gotoLocalPage(pageDestination,
              destination, writer);
    }
    return null;
  }

  /**
   * Sends the viewer preferences of the settings and the document style to
   * the given writer.
   *
   * @param docWriter      writer that receives the viewer preferences.
   * @param seg            settings that are used for configuring the PDF output.
   * @param documentStyle  document-level style resolver.
   * @param license        terms and conditions using which this software may be
   *                       used.
   * @param pdfConformance conformance of the output.
   */
  private static void applyViewerPreferences(final PdfWriter docWriter,
                                             final ConversionSettings seg,
                                             final PageStyleResolver documentStyle, final License license
          , final PdfConformance pdfConformance) {

    // Bits above the low 24 carry print preferences: print scaling none or app default, simplex or
    // duplex by short or long edge, and picking the tray by PDF size as true or false.
    int permissions = seg.getViewerPreferences();
    if (permissions != 0) {
      int print = (permissions & ~0xFFFFFF);
      if ((print & 0x1000000) != 0) {
        docWriter.addViewerPreference(
                PdfName.PRINTSCALING,
                PdfName.NONE);
      }
      if ((print & 0x2000000) != 0) {
        docWriter.addViewerPreference(
                PdfName.PRINTSCALING,
                PdfName.APPDEFAULT);
      }
      if ((print & 0x4000000) != 0) {
        docWriter.addViewerPreference(
                PdfName.DUPLEX,
                PdfName.SIMPLEX);
      }
      if ((print & 0x8000000) !=
              0) {
        docWriter.addViewerPreference(
                PdfName.DUPLEX,
                PdfName.DUPLEXFLIPSHORTEDGE);
      }
      if ((print & 0x10000000) !=
              0) {
        docWriter.addViewerPreference(
                PdfName.DUPLEX,
                PdfName.DUPLEXFLIPLONGEDGE);
      }
      if ((print & 0x40000000) != 0) {
        docWriter.addViewerPreference(
                PdfName.PICKTRAYBYPDFSIZE,
                PdfBoolean.PDFTRUE);
      }
      if ((print & 0x20000000) != 0) {
        docWriter.addViewerPreference(
                PdfName.PICKTRAYBYPDFSIZE,
                PdfBoolean.PDFFALSE);
      }
    }
    // Only the low 24 bits remain as viewer preference flags for the layout logic below.
    permissions = permissions & 0xFFFFFF;

    boolean rightToLeft = documentStyle.isTwoPage();
    boolean rightToLeftDefined = documentStyle.isPageLayoutSet();
    boolean htb = documentStyle.isPagesLayout();
    boolean htbDefined = documentStyle.isColumnsLayout();
    boolean stacking = documentStyle.isViewLeft();

    // When neither direction bit is set, the direction comes from the document style, 0x800000 for
    // right-to-left and 0x400000 otherwise.
    if ((permissions & 0xC00000) == 0) {
      permissions |= documentStyle.isRtl()
              ?
              0x800000
              :
              0x400000;
    }
    // If the style leaves either layout property undefined, the legacy layout bits fill it in,
    // checked in the order 2, 1, 0xC, 0x30; for 0x10 both legacy values are true and
    // pickByPageSide gets (true, false).
    if ((!rightToLeftDefined || !htbDefined)) {
      int pageLayout = permissions & 0x3F;
      if (pageLayout != 0) {
        // At least one of the page layout flags is
        // set.
        boolean legacyRtl = false;
        boolean legacyHtb = false;
        if ((pageLayout & 2) != 0) {
          legacyRtl = false;
          legacyHtb = false;
        } else if ((pageLayout & 1) != 0) {
          legacyRtl = false;
          legacyHtb = true;
        } else if ((pageLayout & 0xC) != 0) {
          legacyRtl = true;
          legacyHtb = false;
        } else if ((pageLayout & 0x30) != 0) {
          legacyRtl = true;
          legacyHtb = true;
        }
        if (!htbDefined) {
          htb = legacyHtb;
          htbDefined = true;
        }
        if (!rightToLeftDefined) {
          rightToLeft = legacyRtl;
          rightToLeftDefined = true;
        }
        boolean smartStacking = documentStyle.pickByPageSide(
                (pageLayout & 0x14)
                        != 0,
                (pageLayout & 0x28)
                        != 0);
        if (smartStacking != stacking) {
          stacking = smartStacking;
        }
      }
    }
    // The legacy layout bits are cleared and rebuilt from the resolved values, so the style's
    // layout wins over the flags it defined.
    permissions &= ~0x3F;
    if (rightToLeftDefined || htbDefined) {
      if (!rightToLeftDefined) {
        rightToLeft = false;
      }
      if (!htbDefined) {
        htb = false;
      }
      // In the first branch stacking is flipped once for evaluation mode and once more for the
      // 0x800000 direction bit, so both together leave it unchanged; it then selects 0x10 or 0x20,
      // or 4 or 8.
      if (rightToLeft) {
        if (license.isEvaluation()) {
          stacking = !stacking;
        }
        if ((permissions & 0x800000) != 0) {
          stacking = !stacking;
        }

        if (htb) {
          if (stacking) {
            permissions |= 0x10;
          } else {
            permissions |= 0x20;
          }
        } else {
          if (stacking) {
            permissions |= 4;
          } else {
            permissions |= 8;
          }
        }
      } else {
        if (htb) {
          permissions |= 1;
        } else {
          permissions |= 2;
        }
      }
    }

    docWriter.setViewerPreferences(permissions);

    // Conformances that require it make viewers show the document title.
    if (pdfConformance.requiresDisplayDocTitle()) {
      docWriter.addViewerPreference(
              PdfName.DISPLAYDOCTITLE,
              PdfBoolean.PDFTRUE);
    }
  }

  /**
   * Sets the producer entry of the document information of the rendered
   * PDF.
   *
   * @param writer        writer that receives the producer.
   * @param license       terms and conditions using which this software may be
   *                      used.
   * @param application   version and name of that application whose API is used
   *                      for this conversion.
   * @param emptyProducer whether a hidden producer is written as empty entry.
   * @param settings      settings that are used to determine the producer text.
   */
  private static void setProducer(final PdfWriter writer,
                                  final License license,
                                  final Application application,
                                  final boolean emptyProducer,
                                  final ConversionSettings settings) {

    // A hidden producer is written as an empty string or removed, depending on the flag; otherwise
    // the producer text is written as UnicodeBig.
    if (license != null && license.isProducerHidden()) {
      if (emptyProducer) {
        writer.getInfo().put(
                PdfName.PRODUCER, new PdfString(""));
      } else {
        writer.getInfo().remove(PdfName.PRODUCER);
      }
    } else {
      writer.getInfo().put(PdfName.PRODUCER,
              new PdfString(
                      getProducer(
                              license, application, settings),
                      "UnicodeBig"));
    }
  }

  /**
   * Returns the producer text that is narrowed to the given product.
   *
   * @param license     terms and conditions using which this software may be
   *                    used.
   * @param application version and name of that application whose API is used
   *                    for this conversion.
   * @param seg         settings that are used to determine whether to return
   *                    producer information for the rendering process.
   * @return the modified producer text.
   */
  private static String getProducer(final License license,
                                    final Application application,
                                    final ConversionSettings seg) {

    // The license decides first: text-marked licenses give the long versioned text, short-producer
    // licenses the short one, then any explicit producer text.
    if (license != null) {
      if (license.isTextMarked()) {
        return VERSIONED_TEXT_LONG;
      }

      if (license.isShortProducer()) {
        return VERSIONED_TEXT;
      }

      String producer = license.getProducer();

      if (producer != null) {
        return producer;
      }
    }

    // Otherwise the text is built from the application's family name or the base text, with or
    // without version, and the license edition name is appended when a license exists.
    StringBuilder producer = new StringBuilder();

    if (application != null) {
      if (seg.isSimpleProducer()) {
        producer.append(application.getFamilyName());
      } else {
        producer.append(
                String.format(
                        VERSION_FORMAT,
                        application.getFamilyName()
                )
        );
      }
    } else {
      if (seg.isSimpleProducer()) {
        producer.append(BASE_TEXT);
      } else {
        producer.append(BASE_TEXT_WITH_VERSION);
      }
    }

    if (license != null) {
      producer.append(" ");
      producer.append(license.getEditionName());
    }

    return producer.toString();
  }

  private Rectangle getMediaBox(final LayoutBox lc, final float scale) {
    Rectangle mediaBox = null;
    if (lc != null) {
      mediaBox = getBox(
              (PageBox) lc, MEDIA_BOX, scale);
    }

    return mediaBox;
  }

  private Rectangle getBox(final PageBox pageBox, final String type, final float scale) {
    Rectangle result = null;
    if (pageBox != null) {
      java.awt.geom.Rectangle2D.Float rectPointsF = null;
      // Each key selects one rectangle of the page box; an unknown key or a missing rectangle
      // gives null.
      if (type.equals(CROP_BOX)) {
        rectPointsF = pageBox.getCropBox();
      }

      if (type.equals(MEDIA_BOX)) {
        rectPointsF = pageBox.getPageArea2();
      } else if (type.equals(BLEED_BOX)) {
        rectPointsF = pageBox.getBleedArea();
      } else if (type.equals(TRIM_BOX)) {
        rectPointsF = pageBox.getTrimArea();
      } else if (type.equals(ART_BOX)) {
        rectPointsF = pageBox.getArtBox();
      }

      // Every coordinate is multiplied by the scale: (0, 0, 800, 600) at 0.75 becomes a rectangle
      // from (0, 0) to (600, 450).
      if (rectPointsF != null) {
        final float llx = rectPointsF.x * scale;
        final float lly = rectPointsF.y * scale;
        final float urx = (rectPointsF.x
                + rectPointsF.width) * scale;
        final float ury = (rectPointsF.y
                + rectPointsF.height) * scale;
        result = new Rectangle(llx, lly, urx, ury);
      }
    }
    return result;
  }


  /**
   * Returns the page rotation that the page box requests via CSS.
   *
   * @param pageBox   page box
   * @param landscape whether the page is wider than high
   * @return page rotation as degree number
   */
  private static final int getPageRotation(final PageBox pageBox,
                                           final boolean landscape) {

    ComputedValue prop = pageBox.getCssValue(
            CssProperty.RO_PDF_PAGE_ROTATION);

    // No value or none means no rotation; a value list holds the landscape choice first and the
    // portrait choice second.
    if (!CssValues.isNotNone(prop)) {
      return 0;
    }

    CssKeyword symbol = null;

    if (!prop.isValueList()) {
      symbol = prop.getIdentValue();
    } else {
      if (landscape)
        symbol = prop.getItemAt(0).getIdentValue();
      else
        symbol = prop.getItemAt(1).getIdentValue();
    }

    if (symbol == null)
      return 0;
    // rotation clockwise
    switch (symbol) {
      // individual sides
      case RIGHT:
        // Rotation is clockwise; START and END depend on the page direction and INSIDE and OUTSIDE
        // on the page side, so START on a left-to-right page gives 90 and END gives 270.
        return 90;
      case BOTTOM:
        return 180;
      case LEFT:
        return 270;
      // page direction
      case START:
        return pageBox.isDirectionLtr() ? 90 : 270;
      case END:
        return !pageBox.isDirectionLtr() ? 90 : 270;
      // page location
      case INSIDE:
        return pageBox.isRightPage() ? 90 : 270;
      case OUTSIDE:
        return !pageBox.isRightPage() ? 90 : 270;
      default:
        return 0;
    }
  }

  /**
   * Applies the media, crop, bleed, trim and art boxes of the given page box
   * to the writer.
   *
   * @param lc          page box that contains layout information.
   * @param docWriter   writer to which the boxes are applied.
   * @param conformance conformance of the output.
   * @param scale       scale from CSS pixels to PDF points.
   */
  private void applyPageBoxes(
          final PageBox lc,
          final PdfWriter docWriter,
          final PdfConformance conformance,
          final float scale) {

    final Rectangle mediaBox = getBox(lc, MEDIA_BOX, scale);
    final Rectangle cropBox = getBox(lc, CROP_BOX, scale);
    final Rectangle bleedBox = getBox(lc, BLEED_BOX, scale);
    final Rectangle trimBox = getBox(lc, TRIM_BOX, scale);

    // The media box sets the page size; the crop box is set unless forbidden, bleed and trim only
    // when present, and the art box is cleared when a trim box exists and art boxes are forbidden.
    if (mediaBox != null) {
      docWriter.setPageSize(mediaBox);
    }

    if (!conformance.forbidsCropBox()) {
      docWriter.setCropBoxSize(cropBox);
    }

    if (bleedBox != null) {
      docWriter.setBoxSize(BLEED_BOX, bleedBox);
    }

    if (trimBox != null) {
      docWriter.setBoxSize(TRIM_BOX, trimBox);
    }

    if (trimBox != null && conformance.forbidsArtBox()) {
      docWriter.setBoxSize(ART_BOX, null);
    } else {
      docWriter.setBoxSize(ART_BOX, getBox(lc, ART_BOX, scale));
    }
  }

  private static ImageDecoder[] createImageBoxImpls(
          final boolean isBackgroundImage,
          final boolean isErrorMode,
          final PdfWriter writer,
          final ViewRoot viewRoot) {

    // Background images get their own factory only when requested; otherwise both names refer to
    // the same factory and the same inline list.
    ImageBox.ImageBoxFactory imageBoxFactory =
            new ImageBox.ImageBoxFactory(false, false, false, isErrorMode, viewRoot);

    ImageBox.ImageBoxFactory backgroundImageBoxFactory =
            isBackgroundImage
                    ?
                    new ImageBox.ImageBoxFactory(true, false, false, isErrorMode, viewRoot)
                    :
                    imageBoxFactory;

    // Four decoder lists are built: inline, background inline, embedded, and background embedded,
    // the last one using the default bitmap factory.
    ImageDecoder[] inlineImpls =
            createImageBoxImplList(
                    false, true, isErrorMode, imageBoxFactory, writer, viewRoot);

    ImageDecoder[] backgroundInlineImpls =
            isBackgroundImage
                    ?
                    createImageBoxImplList(
                            true, true, isErrorMode, backgroundImageBoxFactory, writer, viewRoot)
                    :
                    inlineImpls;

    ImageDecoder[] embeddedImpls =
            createImageBoxImplList(false, false, isErrorMode, imageBoxFactory, writer, viewRoot);

    ImageDecoder[] backgroundEmbeddedImpls =
            createImageBoxImplList(false, false, isErrorMode, BitmapImage.Factory.DEFAULT,
                    writer, viewRoot);

    imageBoxFactory.setRenderers(
            inlineImpls,
            embeddedImpls, backgroundEmbeddedImpls);

    if (isBackgroundImage) {
      backgroundImageBoxFactory
              .setRenderers(
                      inlineImpls, embeddedImpls,
                      backgroundEmbeddedImpls);


      linkImageBoxImpls(
              backgroundInlineImpls,
              inlineImpls, embeddedImpls,
              backgroundEmbeddedImpls);
    }

    // Each ImageDataLoader in the lists is linked to the inline, embedded and background embedded
    // lists so it can hand work to those decoders.
    linkImageBoxImpls(inlineImpls, inlineImpls,
            embeddedImpls, backgroundEmbeddedImpls);
    linkImageBoxImpls(embeddedImpls,
            inlineImpls, embeddedImpls, backgroundEmbeddedImpls);

    return backgroundInlineImpls;
  }

  private static void linkImageBoxImpls(
          ImageDecoder[] impls,
          ImageDecoder[] backgroundImageImpls,
          ImageDecoder[] embeddedImpls,
          ImageDecoder[] backgroundEmbeddedImpls) {
    // Only ImageDataLoader entries receive the linked lists; other decoders are left unchanged.
    for (ImageDecoder lc : impls) {
      if (lc instanceof ImageDataLoader) {
        ((ImageDataLoader) lc)
                .setLoaders(
                        backgroundImageImpls,
                        embeddedImpls, backgroundEmbeddedImpls);
      }
    }
  }

  private static ImageDecoder[] createImageBoxImplList(
          final boolean background,
          final boolean inline,
          final boolean error,
          final BitmapImage.Factory strategy,
          final PdfWriter writer,
          final ViewRoot viewRoot) {
    final List<ImageDecoder> imageBoxImpls =
            new ArrayList<ImageDecoder>();

    // Optional implementations are skipped silently when construction fails or their classes are
    // missing. DefaultImageDecoder is always added, so the list is never empty.
    if (inline && strategy instanceof ImageBox.ImageBoxFactory) {
      try {
        imageBoxImpls.add(new ImageDataLoader(
                background, true, error));
      } catch (Exception e) {
      } catch (LinkageError e) {
      }
    }

    // The decoders are added in a fixed order: inline data loader, AWT decoder when AWT is
    // available, non-inline data loader, SVG loader, ImageIO decoder and PDF resource factory.
    if (AwtSupport.isAvailable()) {
      try {
        imageBoxImpls.add(
                new AwtDecoder(
                        strategy instanceof ImageBox.ImageBoxFactory
                                ?
                                AwtDecoder.Mode.PDF
                                :
                                AwtDecoder.Mode.IMAGE,
                        strategy));
      } catch (Exception e) {
      } catch (LinkageError e) {
      }
    }

    if (strategy instanceof ImageBox.ImageBoxFactory) {
      try {
        imageBoxImpls.add(new ImageDataLoader(
                background, false, error));
      } catch (Exception e) {
      } catch (LinkageError e) {
      }
    }

    try {
      imageBoxImpls.add(
              new SvgLoader(InvalidResourceException::new));
    } catch (Exception e) {
    } catch (LinkageError e) {
    }

    imageBoxImpls.add(new ImageIoDecoder(strategy));

    try {
      imageBoxImpls
              .add(new PdfResourceFactory(writer));
    } catch (Exception ignored) {
    } catch (LinkageError ignored) {
    }

    return imageBoxImpls.toArray(
            new ImageDecoder[
                    imageBoxImpls
                            .size()]);
  }

  private void attachDebugFiles(final PdfWriter pdfWriter)
          throws IOException {
    // A fixed set of dump items is attached, and each one is attempted even if an earlier one
    // failed.
    if (debugDump != null) {
      attachDebugFile(pdfWriter, DebugDump.DumpItem.Resources);
      attachDebugFile(pdfWriter, DebugDump.DumpItem.MissingResources);
      attachDebugFile(pdfWriter, DebugDump.DumpItem.Connections);
      attachDebugFile(pdfWriter, DebugDump.DumpItem.Log);
      attachDebugFile(pdfWriter, DebugDump.DumpItem.LogCss);
      attachDebugFile(pdfWriter, DebugDump.DumpItem.LogJavaScript);
      attachDebugFile(pdfWriter, DebugDump.DumpItem.Configuration);
    }
  }

  private void attachDebugFile(
          final PdfWriter pdfWriter,
          final DebugDump.DumpItem dumpItem)
          throws IOException {
    try {
      // A runtime failure while attaching one item is logged and does not stop the remaining
      // attachments.
      debugDump.attachItem(pdfWriter, dumpItem);
    } catch (RuntimeException e) {
      getLog()
              .throwable(e, "Error while attaching debug content - " + dumpItem
                      .name());
    }
  }

  private void addAttachments(
          final List<AttachmentHandler.Attachment> attachments,
          final PdfWriter writer,
          final AttachmentHandler ah,
          final PdfConformance conformance,
          final URLStreamHandler spec)
          throws IOException {
    if (attachments != null) {
      // Each attachment is embedded relative to the document element's base URI, knowing the
      // handler's existing attachments, and only a non-null file specification is added to the
      // writer.
      for (AttachmentHandler.Attachment recordSpec : attachments) {
        PdfFileSpecification recordFs = recordSpec
                .embed(
                        writer, documentModel.getDocument()
                                .getDocumentElement()
                                .getBaseURI(),
                        ah.getAttachments(), conformance, spec, log, null);
        if (recordFs != null) {
          writer.addFileAttachment(recordSpec
                  .getName(), recordFs);
        }
      }
    }
  }
}
