/*
 * Base state and helper steps for document converters: the log, resource loader, license, parsed
 * document and a segmented progress model. The stage indices below select both a description and a
 * weight. getStageWeights zeroes the weights of stages a run skips. reset must run before
 * configureLoader and parseDocument, because it installs the ResourceLoader they use, and release
 * sets it back to null. Every progress model change reaches ProgressChangeListener, which refills
 * one shared ProgressEventData and hands it to each registered ProgressEventListener.
 * LayoutStateListener moves that model through the view and layout stages from layout callbacks.
 */
package com.dallator.pdfreactor.render;

import com.dallator.pdfreactor.conversion.DebugDump.DumpItem;
import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.pdfreactor.Exceptions.LicenseException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.auth.AuthConnectionHandler;
import com.dallator.pdfreactor.auth.CookieConnectionHandler;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.exceedingcontent.ExceedingContent;
import com.dallator.pdfreactor.exceedingcontent.ExceedingContentDetector;
import com.dallator.pdfreactor.license.LicensedPDFreactor;
import com.dallator.pdfreactor.resources.ResourceAnchor;
import com.dallator.util.CollectionUtil;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Log;
import com.dallator.util.SegmentedRangeModel;
import com.dallator.util.StreamUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.VersionInfo2;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.net.ResourceLoader;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.ui.xhtml.FormSubmitter;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.changes.ChangeManager;
import com.dallator.xml.core.view.changes.CoreChangeList;
import com.dallator.xml.core.view.changes.CoreChangeListStyleRange;
import com.dallator.xml.core.view.comments.CommentManager;
import com.dallator.xml.core.view.comments.CoreCommentList;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;
import com.dallator.xml.core.view.css.SizeAdjustable;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlSerializer;
import com.dallator.xml.load.XhtmlUtils;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses supply setupConfiguration and convertDocument and build the actual conversion from
 * the helpers below.
 */
public abstract class ConversionBase {
    public static final String VENDOR_NAME = "DallaTor";
    public static final String PRODUCT_NAME = "PDFreactor(R)";
    public static final String EDITOR_NAME = "Nimbudocs(R) Editor";
    public static final String PDFREACTOR_FULL_NAME = VENDOR_NAME + ' ' + PRODUCT_NAME;
    public static final String EDITOR_FULL_NAME = VENDOR_NAME + ' ' + EDITOR_NAME;

    /**
     * Version details are read once, when the class loads, from the build.info resource, which is
     * looked up without an anchor class. Each versioned name below and USER_AGENT embeds its
     * string form.
     */
    public static final VersionInfo2 buildInfo = new VersionInfo2(UrlUtil.findResource(null, "build.info"));
    public static final String PDFREACTOR_VERSION_STRING = PRODUCT_NAME + ' ' + buildInfo;
    public static final String FULL_NAME_WITH_VERSION = VENDOR_NAME + ' ' + PDFREACTOR_VERSION_STRING;
    public static final String EDITOR_NAME_WITH_VERSION = VENDOR_NAME + ' ' + PRODUCT_NAME + ", " + EDITOR_NAME + ' ' + buildInfo;

    /**
     * configureLoader sets this as the User-Agent header on the resource loader.
     */
    public static final String USER_AGENT =
            "DallaTorPDFreactor/" + buildInfo + " DallaTorMartha";

    /**
     * Indices of the conversion stages.
     */
    protected static final int STAGE_INITIALIZING = 0;
    /**
     * Stage indices count up by one from 0, so initializing is 0, layout 4 and overlaying 10. They
     * index both STAGE_DESCRIPTIONS and STAGE_WEIGHTS, so any reordering here needs the same
     * change in both arrays. The descriptions array has one more entry than the weights array: the
     * finished message.
     */
    protected static final int STAGE_LOADING = STAGE_INITIALIZING + 1;
    protected static final int STAGE_COMPUTING_STYLES = STAGE_LOADING + 1;
    protected static final int STAGE_CREATING_VIEW = STAGE_COMPUTING_STYLES + 1;
    protected static final int STAGE_LAYOUT = STAGE_CREATING_VIEW + 1;
    protected static final int STAGE_RENDERING = STAGE_LAYOUT + 1;
    protected static final int STAGE_PAGE_DATA = STAGE_RENDERING + 1;
    protected static final int STAGE_ERROR_MESSAGE = STAGE_PAGE_DATA + 1;
    protected static final int STAGE_APPENDING_LOG = STAGE_ERROR_MESSAGE + 1;
    protected static final int STAGE_MERGING = STAGE_APPENDING_LOG + 1;
    /**
     * Page merging shares index 9 with merging, so it has no description or weight of its own.
     */
    protected static final int STAGE_MERGING_PAGES = STAGE_MERGING;
    protected static final int STAGE_OVERLAYING = STAGE_MERGING + 1;

    /**
     * Some default messages.
     */
    protected static final String INITIALIZING_MESSAGE = "Initializing PDFreactor";
    protected static final String LOADING_MESSAGE = "Loading Document";
    protected static final String COMPUTING_STYLES_MESSAGE = "Computing Styles";
    protected static final String CREATING_VIEW_MESSAGE = "Creating View";
    protected static final String LAYOUTING_MESSAGE = "Layouting Document";
    protected static final String RENDERING_MESSAGE = "Rendering Pages";
    protected static final String PAGE_DATA_MESSAGE = "Inserting additional Page Data";
    protected static final String ERROR_MESSAGE_MESSAGE = "Adding Error Message";
    protected static final String APPENDING_LOG_MESSAGE = "Appending Log";
    protected static final String MERGING_MESSAGE = "Merging Documents";
    protected static final String OVERLAYING_MESSAGE = "Overlaying Documents";
    protected static final String FINISHED_MESSAGE = "Finished";

    /**
     * The messages for stage descriptions.
     */
    static final String[] STAGE_DESCRIPTIONS = {// Initializing
            INITIALIZING_MESSAGE,
            // Loading
            LOADING_MESSAGE,
            // ComputingStyles
            COMPUTING_STYLES_MESSAGE,
            // CreatingView
            CREATING_VIEW_MESSAGE,
            // Layouting
            LAYOUTING_MESSAGE,
            // Painting
            RENDERING_MESSAGE,
            // PageData
            PAGE_DATA_MESSAGE,
            // ErrorMessage
            ERROR_MESSAGE_MESSAGE,
            // AppendingLog
            APPENDING_LOG_MESSAGE,
            // Merge
            MERGING_MESSAGE,
            // Overlay
            OVERLAYING_MESSAGE,
            // Finished
            FINISHED_MESSAGE};

    /**
     * Weights for the different stages.
     */
    protected static final int[] STAGE_WEIGHTS = {// Initializing
            2,
            // Loading
            5,
            // ComputingStyles
            10,
            // CreatingView
            5,
            // Layouting
            40,
            // Painting 
            30,
            // PageData
            5,
            // ErrorMessage
            10,
            // AppendingLog
            10,
            // Merge
            10,
            // Overlay
            10};
    /**
     * Used for the start time in the system-info log and for the {date} placeholder of the
     * license-invalid page. A new SimpleDateFormat is built for each use.
     */
    protected static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TIME_FORMAT = "HH:mm:ss.SSS";

    /**
     * configureRenderer passes this to every view root it prepares as the output device
     * resolution.
     */
    public static final int RESOLUTION_DPI = 2400;

    // Document keys
    protected static final String START_PAGE_NUMBER_KEY = "com/dallator/pdfreactor/start-page-number";
    protected static final String VERSION_KEY = "com/dallator/pdfreactor/version";
    protected static final String DATE_KEY = "com/dallator/pdfreactor/date";
    protected static final String TIME_KEY = "com/dallator/pdfreactor/time";

    /**
     * addProgressListener creates this lazily. null means no listeners, and the progress change
     * listener sets it back to null whenever it finds the list empty.
     */
    List<ProgressEventListener> progressListeners = null;

    /**
     * The current page.
     */
    protected int currentPage = 0;

    /**
     * The total number of pages.
     */
    protected int totalPages = 0;

    /**
     * A licensed PDFreactor instance.
     */
    protected LicensedPDFreactor license = null;

    /**
     * If true the layout stage will be performed.
     */
    protected boolean layoutEnabled = true;

    /**
     * Used for loading/transfering resources.
     */
    protected ResourceLoader resourceLoader = null;

    /**
     * The start page number. Reset to 1.
     */
    protected int startPageNumber = 1;

    /**
     * Integrator defined XHTML defaults.
     */
    protected FormSubmitter xhtmlDefaults = new FormSubmitter(false);

    /**
     * The default font used for the renderer.
     */
    protected Font font = null;

    /**
     * The document which should be converted.
     */
    protected ComputedStyleView document = null;

    /**
     * Info about elements exceeding the page size.
     */
    protected ExceedingContentDetector exceedingContentInfo = null;

    /**
     * The progress model.
     */
    SegmentedRangeModel progressModel = new SegmentedRangeModel();

    /**
     * The size of the image pool.
     */
    protected int imagePoolSize;

    /**
     * The log.
     */
    protected Log log = new Log();

    /**
     * Available intermediate documents.
     */
    public static enum DocumentStage {
        OriginalSource,
        FinalSource,
        OriginalDocument,
        FinalDocument,
        OriginalDocumentPP,
        FinalDocumentPP
    }

    /**
     * Display String information for debugging purposes.
     */
    protected EnumMap<DumpItem, String> documentSources = null;

    /**
     * Constructor.
     */
    public ConversionBase() {
        // Routes changes of the progress model to the registered progress listeners.
        progressModel.addChangeListener(new ProgressChangeListener());
    }

    /**
     * The renderer creates its own default author group map, which is set back on it before it is
     * returned, so callers get a renderer that already has one.
     */
    protected final CSSRenderer createCssRenderer () {
        CSSRenderer renderer = new CSSRenderer();
        renderer.setAuthorGroupMap(renderer.createDefaultAuthorGroupMap());
        return renderer;
    }

    void configureRenderer(ViewRoot renderRoot, RenderConfiguration configuration) {
        // The pool size is never below one. An unset or negative imagePoolSize, for example 0 or
        // -5, becomes 1, while 8 stays 8.
        if (imagePoolSize < 1) {
            renderRoot.getImagePool().setPoolSize(1);
        } else {
            renderRoot.getImagePool().setPoolSize(imagePoolSize);
        }

        /*
           * Set the mandatory stuff in the view.
           */
        renderRoot.setOutputDeviceResolution(RESOLUTION_DPI);
        renderRoot.setSynchronousImageLoading(true);
        // Requests made by the view use the same ResourceLoader that configureLoader prepared,
        // with whatever headers and connection handlers it added.
        renderRoot.setURLStreamHandler(resourceLoader);

        CSSRenderer stylesheetManager = renderRoot.getCSSRenderer();
        // Without a CSS renderer, neither the main user-agent sheet nor the comment and change
        // styles are installed.
        if (stylesheetManager != null) {
            try {
                // The main user-agent sheet comes from the header source URI, resolved through the
                // loader. An IOException is only logged, so the comment and change styles below
                // are still added.
                stylesheetManager.getBubbleManager().setUserAgentStyleSheet(new UserAgentStyleSheet(stylesheetManager,
                        UrlUtil.parseUrl(configuration.getHeaderSource().getURI(), resourceLoader)));
            } catch (IOException e) {
                log.throwable(e);
            }

            addCommentStyles(stylesheetManager, configuration);
            addChangeStyles(stylesheetManager, configuration);
        }
    }

    /**
     * Puts a fresh comment list and style range into the renderer's comment manager. Section
     * settings come from getCommentSettings, the display mode from getDepth, and the range's sheet
     * from the watermark source. If that sheet fails to load, the error is logged and the range
     * keeps working without it.
     */
    private void addCommentStyles(CSSRenderer stylesheetManager, RenderConfiguration configuration) {
        CommentManager commentManager = stylesheetManager.getCommentManager();
        CoreCommentList commentList = new CoreCommentList();
        commentList.setSectionConfig(configuration.getCommentSettings());
        CoreCommentListStyleRange commentRange = new CoreCommentListStyleRange(commentManager);
        commentManager.setCommentRange(commentRange);
        commentRange.setCommentList(commentList);
        commentRange.setDisplayMode(configuration.getDepth());
        try {
            commentRange.setUserAgentStyleSheet(new UserAgentStyleSheet(stylesheetManager,
                    UrlUtil.parseUrl(configuration.getWatermarkSource().getURI(), resourceLoader)));
        } catch (IOException e) {
            log.throwable(e);
        }
    }

    /**
     * Mirrors addCommentStyles for tracked changes. Section settings come from getChangeTracker,
     * the display mode combination from getThreshold, and the range's sheet from the footer
     * source; a load failure is only logged.
     */
    private void addChangeStyles(CSSRenderer stylesheetManager, RenderConfiguration configuration) {
        ChangeManager changesManager = stylesheetManager.getChangesManager();
        CoreChangeList changeList = new CoreChangeList();
        changeList.setSectionConfig(configuration.getChangeTracker());
        CoreChangeListStyleRange changeRange = new CoreChangeListStyleRange(changesManager);
        changesManager.setChangeRange(changeRange);
        changeRange.setChangeList(changeList);
        changeRange.setDisplayModeCombination(configuration.getThreshold());
        try {
            changeRange.setUserAgentStyleSheet(new UserAgentStyleSheet(stylesheetManager,
                    UrlUtil.parseUrl(configuration.getFooterSource().getURI(), resourceLoader)));
        } catch (IOException e) {
            log.throwable(e);
        }
    }

    /**
     * Returns the log of the converter instance.
     *
     * @return the log.
     */
    public final Log getLog() {
        return log;
    }

    /**
     * Resets the converter state for a new conversion.
     */
    protected final void reset() {
        // Only these per-run fields are reset. totalPages, the document, listeners and the log
        // keep their values, and a new ResourceLoader replaces the old one, so headers and
        // handlers from an earlier run are not carried over.
        currentPage = 0;
        license = null;
        startPageNumber = 1;
        progressModel.deactivate();
        resourceLoader = new ResourceLoader();
    }

    /**
     * Clean up and release all objects and memory.
     */
    public void release() {
        // Unlike reset, this leaves currentPage as it is and sets resourceLoader to null, so reset
        // has to run before the converter is used again.
        license = null;
        startPageNumber = 1;
        // Moves the model to STAGE_OVERLAYING, the highest stage index, before deactivating it.
        progressModel.moveTo(STAGE_OVERLAYING);
        progressModel.deactivate();
        resourceLoader = null;
    }

    /**
     * Returns a copy of STAGE_WEIGHTS in which each skipped stage has weight 0. With renderPages
     * false and all other flags true, the result is 2,0,0,0,0,0,5,10,10,10,10, which sums to 47
     * instead of the full 137.
     */
    protected final int[] getStageWeights(final boolean renderPages,
                                          final boolean insertPageData,
                                          final boolean insertErrorMessage,
                                          final boolean appendLog,
                                          final boolean merge,
                                          final boolean overlay) {
        // The clone matters because STAGE_WEIGHTS is a shared static array, and writing into it
        // would change the weights of every later conversion.
        int[] stageWeights = STAGE_WEIGHTS.clone();

        // Without page rendering, loading, styles, view, layout and rendering all drop out;
        // initializing keeps its weight of 2.
        if (!renderPages) {
            stageWeights[STAGE_LOADING] = 0;
            stageWeights[STAGE_COMPUTING_STYLES] = 0;
            stageWeights[STAGE_CREATING_VIEW] = 0;
            stageWeights[STAGE_LAYOUT] = 0;
            stageWeights[STAGE_RENDERING] = 0;
        }
        if (!insertPageData) {
            stageWeights[STAGE_PAGE_DATA] = 0;
        }
        if (!insertErrorMessage) {
            stageWeights[STAGE_ERROR_MESSAGE] = 0;
        }
        if (!appendLog) {
            stageWeights[STAGE_APPENDING_LOG] = 0;
        }
        if (!merge) {
            stageWeights[STAGE_MERGING] = 0;
        }
        if (!overlay) {
            stageWeights[STAGE_OVERLAYING] = 0;
        }

        return stageWeights;
    }

    protected abstract void setupConfiguration(RenderConfiguration configuration);

    /**
     * Does the actual rendering.
     *
     * @param source        the desired converted {@link InputSource}
     * @param configuration the used configuration for rendering
     * @param writer        the writer for the output
     * @throws SAXException
     * @throws IOException
     * @throws TransformerException
     * @throws PDFreactorException
     */
    public abstract void convertDocument(InputSource source, RenderConfiguration configuration, PageImageWriter writer)
            throws SAXException, IOException, TransformerException, PDFreactorException;

    // ---------------------------------------------- helper methods

    protected final void initLicense(RenderConfiguration configuration, LicensedPDFreactor.Product product) {
        // A null configuration leaves license unchanged, which after reset means null.
        if (configuration != null) {
            license = new LicensedPDFreactor(configuration.getInputSource(), product, configuration.isAllowNetwork());
            // Job priorities 3 and 4 switch off the license object's logging; any other value
            // leaves its default.
            if ((configuration.getJobPriority() == 3) ||
                    (configuration.getJobPriority() == 4)) {
                license.setLoggingEnabled(false);
            }
        }
    }

    /**
     * Logs the license details, then reports a message. The message is the license ID text, or,
     * when that is empty and the license is a trial or evaluation, a fixed evaluation notice
     * marked as informational. A non-empty message is logged only when isLicensed is true: as info
     * if it is informational, otherwise as a warning. It raises LicenseException whenever
     * exception is true, even for the evaluation notice. license must not be null.
     */
    protected final void checkLicense(Log log, LicensedPDFreactor license, boolean exception) throws PDFreactorException {
        log.finer("Getting License Info.");

        // This pair is logged only when getDocumentLimit is -1 or above and the licensee is
        // non-empty.
        if ((license.getDocumentLimit() > -1) && !StringUtils.isEmpty(license.getLicensee())) {
            log.info("License serial number: " + license.getDocumentLimit() + " (" + license.getLicensee() + ')');
        }

        if (!StringUtils.isEmpty(license.getLicenseEdition())) {
            log.info("License expiration date: " + license.getLicenseEdition());
        }

        if (!StringUtils.isEmpty(license.getLicenseSerial())) {
            log.info("Maintenance expiration date: " + license.getLicenseSerial());
        }

        boolean infoItem = false;
        String message = license.getLicenseId();
        if (StringUtils.isEmpty(message)) {
            if (license.isTrial() || license.isEvaluation()) {
                message = "PDFreactor is in evaluation mode.";
                infoItem = true;
            }
        }
        if (!StringUtils.isEmpty(message)) {
            if (license.isLicensed()) {
                if (infoItem) {
                    log.info("License message: " + message);
                } else {
                    log.warning("License error: " + message);
                }
            }
            // With exception false the method returns normally after logging, so the caller can go
            // on.
            if (exception) throw new LicenseException(message);
        }
    }

    /**
     * Builds the license-invalid page by filling the bundled template's {optionalinformation},
     * {errormsg} and {date} placeholders from license and the current time. The system ID is the
     * template URL, so relative references in the template resolve against its location. license
     * must be set. On any exception the error is logged and the source is returned only partly set
     * up, normally with no stream.
     */
    protected final InputSource createLicenseInvalidSource() {
        InputSource source = new InputSource();
        try {
            String date = new SimpleDateFormat(LOG_DATE_FORMAT).format(new Date());
            URL url = UrlUtil.findResource(ResourceAnchor.class, "licenseinvalidtemplate.xhtml");
            // InputStreamReader without a charset decodes the template with the platform default
            // charset.
            String template = StreamUtils.readFully(new InputStreamReader(url.openStream()));
            String out = template.replace("{optionalinformation}", license.getSerial());
            out = out.replace("{errormsg}", license.getLicenseId());
            out = out.replace("{date}", date);
            source.setCharacterStream(new StringReader(out));
            source.setSystemId(url.toString());
            return source;
        } catch (Exception e) {
            log.throwable(e);
        }
        return source;
    }

    /**
     * Log some information about the system.
     *
     * @param log to be used for logging.
     */
    protected final void logSystemInfo(Log log) {
        // When info logging is off, nothing is gathered, so the host lookup and the other system
        // queries are skipped.
        if (log.isLogInfo()) {
            log.finer("Getting System Info.");
            log.info(PDFreactor.DALLATOR_PDFREACTOR_NAME_WITH_VERSION);
            log.info("Started on: " + new SimpleDateFormat(LOG_DATE_FORMAT).format(new Date()));
            log.info("Client: " + GeneralUtils.getHostName() + " (" + GeneralUtils.getLocalHost() + ')');
            log.info("Running on: " + GeneralUtils.getOsName());
            log.info("Java Version: " + GeneralUtils.getJavaDescription());
            log.info("Number of processors: " + GeneralUtils.getProcessorCount());
            // Max memory in bytes is divided twice by 1024 in integer arithmetic, so 4294967296
            // gives 4096 MB; any remainder below one megabyte is dropped.
            log.info("Memory: " + GeneralUtils.getMaxMemory() / 1024 / 1024 + " MB");
            log.info("Java font directory: " + new File(GeneralUtils.getJavaHome()).getAbsolutePath() + File.separator +
                    "lib" + File.separator + "fonts");
        }
    }

    /**
     * Loads the source and processes it into a new ComputedStyleView. A null source returns an
     * empty view that only shares this converter's logger. Otherwise the XML is loaded with
     * charset detection and run through DocumentLoader2 with the given parse, transform, cleanup,
     * XSL and stylesheet settings. The result may be snapshotted for debugging, then becomes the
     * styled document with the start page offset and, for document types 1 and 2, the bundled
     * XHTML style sheet.
     */
    protected final ComputedStyleView parseDocument(InputSource source,
                                                    final int parseMode,
                                                    final int transformMode,
                                                    final boolean xslEnabled,
                                                    final int cleanupLevel,
                                                    final String base,
                                                    final ArrayList<Source> stylesheets,
                                                    final boolean debug,
                                                    EnumSet<DumpItem> recordStages)
            throws SAXException, IOException, TransformerException {
        // The view logs through the converter's logger, so its messages reach the same output.
        ComputedStyleView document = new ComputedStyleView();
        document.getLog().setLogger(getLog().getLogger());
        if (source != null) {

            // Load the XML input stream
            final XMLSourceLoader sourceLoader = new XMLSourceLoader();
            sourceLoader.setCharsetDetection(true);
            // The source loader's and document loader's logs go to the converter's logger only in
            // debug mode.
            if (debug) {
                sourceLoader.getLog().setLogger(log.getLogger());
            }
            // The input document is fetched through the same ResourceLoader that configureLoader
            // prepared.
            sourceLoader.setUrlStreamHandler(resourceLoader);
            
            XMLSource xmlSource = sourceLoader.loadXml(source);

            DocumentLoader2 loader = new DocumentLoader2();
            if (debug) {
                loader.getLog().setLogger(log.getLogger());
            }
            loader.setCleanupLevel(cleanupLevel);
            loader.setParseMode(parseMode);
            loader.setTransformMode(transformMode);
            // Parse mode 2 keeps the loader's default HTML handling; every other mode sets it to
            // 3.
            if (parseMode != 2) {
                loader.setHtmlHandling(3);
            }
            loader.setXslEnabled(xslEnabled);
            loader.addStylesheets(stylesheets);
            loader.setOverrideBaseUri(base);
            loader.setUrlStreamHandler(resourceLoader);

            ProcessingResult result = loader.process(xmlSource);

            // The referer can only be derived here, after processing, once the document and its
            // base URI exist; later requests through the loader can then use it.
            setReferer(result.getDocument());

            /*
                 * Pull out intermediate transformation stage. This should be used only for debugging purposes.
                 */
            if (recordStages != null) {
                // A null recordStages skips snapshots and leaves documentSources from an earlier
                // call in place. A non-null set replaces the map, even when the set is empty.
                documentSources = new EnumMap<DumpItem, String>(DumpItem.class);
                // Only four items are recorded: the first and last source snapshots, and the
                // processed document serialized either plain or normalized and indented. Other
                // items in the set add nothing.
                if (recordStages.contains(DumpItem.OriginalSource)) {
                    documentSources.put(DumpItem.OriginalSource, result.getFirstSnapshot().asString());
                }
                if (recordStages.contains(DumpItem.FinalSource)) {
                    documentSources.put(DumpItem.FinalSource, result.getLastSnapshot().asString());
                }
                if (recordStages.contains(DumpItem.OriginalDocument)) {
                    // Both serializations omit the XML declaration and use UTF-8. They differ only
                    // in indenting and in normalizing the document before the pretty-printed form.
                    XhtmlSerializer out = new XhtmlSerializer();
                    out.setXmlDeclarationEnabled(false);
                    out.setEncoding("UTF-8");
                    out.setIndenting(false);
                    documentSources.put(DumpItem.OriginalDocument, out.serializeToString(result.getDocument()));
                }
                if (recordStages.contains(DumpItem.OriginalDocumentPP)) {
                    XhtmlSerializer out = new XhtmlSerializer();
                    out.setXmlDeclarationEnabled(false);
                    out.setEncoding("UTF-8");
                    out.setIndenting(true);
                    documentSources.put(DumpItem.OriginalDocumentPP, out.serializeToString(DomUtil.normalize(result.getDocument())));
                }
            }

            // After this, document holds the processed content. The start page offset is then
            // stored as startPageNumber minus one, so 1 gives 0 and 5 gives 4.
            XhtmlUtils.prepareDocument(document, result, null);

            // Store the start page number offset in the document
            document.setProperty(START_PAGE_NUMBER_KEY, new Integer(startPageNumber - 1));

            /*
            * If this is an xhtml document, add the official xhtml stylesheet.
            */
            if ((result.getDocumentType() == 1) ||
                    (result.getDocumentType() == 2)) {
                // Document types 1 and 2 get the bundled XHTML style sheet as an author sheet; any
                // other type gets none.
                URL url = UrlUtil.findResource(ResourceAnchor.class, "pdfreactor-xhtml.css");
                document.addAuthorSheet(document.parseStyleSheet3(url.toExternalForm()));
            }
        }
        return document;
    }

    /**
     * User sheets are loaded before author sheets. A null document or configuration does nothing.
     */
    protected final void applyStyleSheets(ComputedStyleView document, RenderConfiguration configuration) {
        if ((document != null) && (configuration != null)) {
            loadStyleSheets(document, configuration.getUserSheets(), false);
            loadStyleSheets(document, configuration.getAuthorSheets(), true);
        }
    }

    /**
     * Parses each source in order. With authorSheet true it adds the sheet as an agent sheet and
     * logs it under the label user; otherwise it adds it as an author sheet labeled integrator. A
     * sheet that fails to parse is logged as a warning and skipped, so the rest still load. The
     * log becomes the parser's error handler only when there is at least one sheet.
     */
    private void loadStyleSheets(ComputedStyleView document, ArrayList<com.dallator.w3c.css.sac.InputSource> inputSources,
                                 boolean authorSheet) {
        int sheetCount = inputSources.size();
        if (sheetCount > 0) {
            document.getParser().setErrorHandler(log);
            String styleIdentifier = authorSheet ? "user" : "integrator";
            for (int iIdx = 0; iIdx < sheetCount; iIdx++) {
                com.dallator.w3c.css.sac.InputSource inputSource = inputSources.get(iIdx);
                try {
                    CSSStyleSheetImpl css = document.parseStyleSheet4(inputSource);
                    if (authorSheet) {
                        document.addAgentSheet(css);
                    } else {
                        document.addAuthorSheet(css);
                    }
                    // A source without a URI is logged without a location.
                    if (inputSource.getURI() != null) {
                        log.finer("Using " + styleIdentifier + " style sheet: " + inputSource.getURI());
                    } else {
                        log.finer("Using " + styleIdentifier + " style.");
                    }
                } catch (final Exception ex) {
                    if (inputSource.getURI() != null) {
                        log.warning("Error parsing external " + styleIdentifier + " style sheet: " +
                                inputSource.getURI());
                    } else {
                        log.warning("Error parsing external " + styleIdentifier + " style.");
                    }
                }
            }
        }
    }

    /**
     * Configurates the {@link #resourceLoader} based on the given {@link RenderConfiguration}. It sets the used
     * user-agent, meta-tags, cookies, authentication, minimum page number and protocol handlers.
     *
     * @param configuration
     */
    protected final void configureLoader(final RenderConfiguration configuration) {

        // Set user-agent
        resourceLoader.setHeader("User-Agent", USER_AGENT);


        // Set exported meta-tags
        resourceLoader.setMetaTags(configuration.getMetaTags());

        // Set cookies
        final Map<String, String> cookies = configuration.getAttributes();
        // Requires reset to have installed resourceLoader. Cookies come from the configuration's
        // attributes map, and a null or empty map adds no cookie handler.
        if ((cookies != null) && !cookies.isEmpty()) {
            resourceLoader.addConnectionHandler(new CookieConnectionHandler(cookies));
        }

        // Set authentication
        String username = configuration.getSubject();
        // Credentials come from the subject and keywords values. The authentication handler is
        // added only when both are non-empty, so a user name with an empty password adds none.
        String password = configuration.getKeywords();
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            resourceLoader.addConnectionHandler(new AuthConnectionHandler(username, password, log));
        }

        // Set minimum page number
        resourceLoader.setMinPages(configuration.getMinPages());

        // Each protocol handler is registered on its own. A failure for one scheme is swallowed
        // and the remaining entries are still tried.
        final Map<String, URLStreamHandler> protocolHandlers = configuration.getProtocolHandlers();
        if (!CollectionUtil.isMapEmpty(protocolHandlers)) {
            for (final Map.Entry<String, URLStreamHandler> entry : protocolHandlers.entrySet()) {
                try {
                    resourceLoader.registerProtocolHandler(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    // nop
                }
            }
        } 
        
    }

    //
    // Public methods
    //
    public final int getCurrentPage() {
        return currentPage;
    }

    public final int getTotalPages() {
        return totalPages;
    }

    /**
     * Adds a registered <code>ProgressEventListener</code> if not already registered.
     *
     * @param listener
     */
    public final void addProgressListener(ProgressEventListener listener) {
        // A null listener is ignored, and a listener already registered, as judged by equals, is
        // not added again.
        if (listener != null) {
            if (progressListeners == null) progressListeners = new ArrayList<ProgressEventListener>();

            if (!progressListeners.contains(listener)) progressListeners.add(listener);
        }
    }

    /**
     * Removes a registered <code>ProgressEventListener</code> if registered.
     *
     * @param listener
     */
    public final void removeProgressListener(ProgressEventListener listener) {
        // Removal may leave an empty list, which the progress change listener sets to null on the
        // next model change.
        if ((listener != null) && (progressListeners != null)) {
            progressListeners.remove(listener);
        }
    }

    public final ExceedingContent[] getExceedingContent() {
        // Returns null when no detector has been set, as distinct from whatever the detector
        // returns when nothing exceeds the page.
        if (exceedingContentInfo == null) return null;
        return exceedingContentInfo.getExceedingContents();
    }

    /**
     * Inserts the Referer header into the resource loader, if there is none and if the base URI is provided.
     *
     * @param document
     */
    private void setReferer(final CoreDocumentImpl document) {

        // Check if a value for Referer has been provided already.
        Object referer = resourceLoader.getHeader("referer");
        // A referer that is already set is kept. The document's base URI is used only when there
        // is none and the base URI is non-empty.
        if (referer == null) {
            // Provide the base URI of the resource as referer if not set.
            String baseUrl = document.getBaseURI();
            if (StringUtils.isNotEmpty(baseUrl)) {
                resourceLoader.setHeader("referer", baseUrl);
            }
        }
    } 

    /**
     * ChangeListener for calculating progress events.
     */
    private class ProgressChangeListener implements ChangeListener {

        /**
         * Event data instance, reused each event.
         */
        private ProgressEventData eventData = new ProgressEventData();

        /**
         * Constructor.
         */
        public ProgressChangeListener() {
            progressModel.addChangeListener(this);
        }

        /*
           * (non-Javadoc)
           * 
           * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
           */
        @Override
        public void stateChanged(ChangeEvent e) {
            // With no listener list, nothing is computed. An empty list is set to null so later
            // changes skip the work, and addProgressListener recreates it when needed.
            if (progressListeners != null) {
                if (!progressListeners.isEmpty()) {
                    // The description is chosen by the model's current segment index, so index 4
                    // gives the layouting message. The same eventData object is refilled on every
                    // change, so listeners must copy any values they want to keep.
                    eventData.setProgress(progressModel.getValue(), progressModel.getMaximum(),
                            STAGE_DESCRIPTIONS[progressModel.getCurrentIndex()]);
                    // Looping over an array copy lets a listener add or remove listeners during
                    // its callback without disturbing this loop.
                    Object[] listenerList = progressListeners.toArray();
                    for (int iIdx = 0; iIdx < listenerList.length; iIdx++) {
                        ((ProgressEventListener) listenerList[iIdx]).progress(eventData);
                    }
                } else {
                    // To avoid unnecessary recreation of an array.
                    progressListeners = null;
                }
            }
        }
    }

    /**
     * Provides progress info while layouting.
     */
    protected class LayoutStateListener implements SizeAdjustable {

        /**
         * Constructor.
         */
        public LayoutStateListener() {
        }

        /*
           * (non-Javadoc)
           * 
           * @see com.dallator.xml.core.view.css.SizeAdjustable#resize(int, int)
           */
        @Override
        public void resize(int newSize, int oldSize) {
            // Layout state 1 moves progress to the view-creation stage. State 2 starts the layout
            // segment with a fresh bounded range model, which move then updates. Any other state
            // is only logged.
            log.finer("Layoutstate: " + newSize + " of " + oldSize + " reached.");
            switch (newSize) {
                case 1:
                    progressModel.moveTo(STAGE_CREATING_VIEW);
                    break;
                case 2:
                    BoundedRangeModel model = new DefaultBoundedRangeModel();
                    progressModel.activateSegment(STAGE_LAYOUT, model);
                    break;
                default:
                    break;
            }

        }

        /*
           *  (non-Javadoc)
           * @see com.dallator.xml.core.view.css.SizeAdjustable#move(int, int)
           */
        @Override
        public void move(int newSize, int oldSize) {
            // Each page update sets the active segment's bounds from the two values, so page 3 of
            // about 10 passes 3 and 10.
            log.finer("Layouting page " + newSize + " of ~" + oldSize);
            progressModel.setSegmentBounds(newSize, oldSize);
        }
    } 
}
