/*
 * Provides the shared services that concrete output converters build on: job setup and teardown,
 * input parsing, media and style-sheet setup, font and view setup, script execution, license and
 * system logging, abort checks, progress reporting and debug dumps. Subclasses implement convert
 * and getLicenseMode and combine these helpers. Most helpers dereference conversionContext without
 * a null check, so startConversion or loadLicense must first create it through initContext.
 * Per-job state lives in instance fields (conversionContext, featureSet, debugDump, jobLog,
 * sourceMap) and reset clears it, so one instance serves one job at a time. Any recorded abort,
 * view termination, missing resource or thread interrupt is turned into a thrown exception by
 * checkAbortReason, which is called between the steps.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.context.Application;
import com.dallator.util2.AppContexts;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.parser.CssParser;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.BadEventException;
import com.dallator.pdfreactor.Exceptions.EnvironmentException;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.LicenseException;
import com.dallator.pdfreactor.Exceptions.MissingDependencyException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.Exceptions.TerminationException;
import com.dallator.pdfreactor.Exceptions.TimeoutException;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.pdfreactor.color.ColorConversionContext;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.ConnectionObserver;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.contentobserver.ExceedingContentObserver;
import com.dallator.pdfreactor.contentobserver.LogRecordConverter;
import com.dallator.pdfreactor.contentobserver.MissingResource;
import com.dallator.pdfreactor.contentobserver.MissingResourceCollector;
import com.dallator.pdfreactor.conversion.DebugDump.DumpItem;
import com.dallator.pdfreactor.resources.Placeholder;
import com.dallator.pdfreactor.conversion2.BufferedLogHandler;
import com.dallator.pdfreactor.conversion2.ConfigurationJson;
import com.dallator.pdfreactor.conversion2.ConversionStep;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.pdfreactor.conversion2.UrlHandlerSet;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.feature.Feature;
import com.dallator.pdfreactor.feature.FeatureSet;
import com.dallator.pdfreactor.feature.License;
import com.dallator.pdfreactor.feature.ProprietaryFeatureFilter;
import com.dallator.pdfreactor.font.PdfFontFactory;
import com.dallator.pdfreactor.javascript.PdfReactorJavaScriptProcessor;
import com.dallator.pdfreactor.javascript.RoPDFreactorProvider;
import com.dallator.pdfreactor.javascript.graaljs.RoExt;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.SecureLogRecord;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.GroupCounter;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.NumberFormatter;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.StepRangeModel;
import com.dallator.util.StyleSheetCache;
import com.dallator.util.TextUtils;
import com.dallator.util.TimeoutManager;
import com.dallator.util.VersionInfo2;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.exceptions.MissingLibraryException;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.font.FontPaths;
import com.dallator.util.logging.ConsoleInterceptor;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.util.logging.LogHelper;
import com.dallator.util.logging.QueueLogger;
import com.dallator.util.logging.RecordQueueLogger;
import com.dallator.util.logging.SecureLogSink;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.util.url.BlobUrlHandler;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.bom.script.TerminatedByJavaScriptException;
import com.dallator.xml.core.form.FormManager;
import com.dallator.xml.core.javascript.TerminationReason;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.model.style.MediaQuery;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.changes.CoreChangeList;
import com.dallator.xml.core.view.changes.CoreChangeListStyleRange;
import com.dallator.xml.core.view.changes.EditDisplayFormatter;
import com.dallator.xml.core.view.comments.CommentListHolder;
import com.dallator.xml.core.view.comments.CoreCommentList;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;
import com.dallator.xml.core.view.layout.SizeListener;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.hyphenation.DefaultHyphenationService;
import com.dallator.xml.core.view.image.BitmapImage;
import com.dallator.xml.htmlmodel.ParseState;
import com.dallator.xml.htmlmodel.SourceLoader;
import com.dallator.xml.htmlmodel.XhtmlDocuments;
import com.dallator.xml.htmlmodel.XhtmlSerializer;

import java.awt.color.ICC_Profile;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Handler;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * provides shared services for different output formats.
 *
 */
public abstract class AbstractConverter {

	static {
		// Loads the built-in sRGB profile (ColorSpace.CS_sRGB is 1000) and reads its data once,
		// when the class is initialised; any exception is discarded and class initialisation goes
		// on.
		try {
			ICC_Profile.getInstance(1000).getData();
		} catch (Exception e) {
		}
	}

	/**
	 * Each text constant of this kind is built by an anonymous object whose toString fills a byte
	 * array and decodes it as UTF-8. Each byte is the low eight bits of an int constant shifted
	 * right, unsigned, by a fixed count. The value is computed once, during class initialisation.
	 */
	public static final String HEAD_TEXT = new Object() {
		int t;

		@Override
		public String toString() {
			byte[] buf = new byte[11];
			t = -1651168068;
			buf[0] = (byte) (t >>> 12);
			t = 368073031;
			buf[1] = (byte) (t >>> 6);
			t = 243622227;
			buf[2] = (byte) (t >>> 8);
			t = 228579621;
			buf[3] = (byte) (t >>> 21);
			t = 42570745;
			buf[4] = (byte) (t >>> 6);
			t = -742648635;
			buf[5] = (byte) (t >>> 1);
			t = 2019404094;
			buf[6] = (byte) (t >>> 10);
			t = 642834538;
			buf[7] = (byte) (t >>> 20);
			t = 1622511404;
			buf[8] = (byte) (t >>> 10);
			t = -555134669;
			buf[9] = (byte) (t >>> 17);
			t = 1786132924;
			buf[10] = (byte) (t >>> 7);
			return new String(buf, Charset.forName("UTF-8"));
		}
	}.toString();
	/**
	 * Built with the same scheme from ten bytes. The extended, build and version constants below
	 * are concatenated from it.
	 */
	public static final String BASE_TEXT = new Object() {
		int t;

		@Override
		public String toString() {
			byte[] buf = new byte[10];
			t = -1651176260;
			buf[0] = (byte) (t >>> 12);
			t = 368070919;
			buf[1] = (byte) (t >>> 6);
			t = 243615315;
			buf[2] = (byte) (t >>> 8);
			t = 241162533;
			buf[3] = (byte) (t >>> 21);
			t = 42572153;
			buf[4] = (byte) (t >>> 6);
			t = -742648637;
			buf[5] = (byte) (t >>> 1);
			t = 2019396926;
			buf[6] = (byte) (t >>> 10);
			t = 658563178;
			buf[7] = (byte) (t >>> 20);
			t = 1622523692;
			buf[8] = (byte) (t >>> 10);
			t = -555396813;
			buf[9] = (byte) (t >>> 17);
			return new String(buf, Charset.forName("UTF-8"));
		}
	}.toString();
	/**
	 * BASE_TEXT followed by three more bytes built the same way, with nothing in between.
	 */
	public static final String BASE_TEXT_EXTENDED = BASE_TEXT + new Object() {
		int t;

		@Override
		public String toString() {
			byte[] buf = new byte[3];
			t = -1651340100;
			buf[0] = (byte) (t >>> 12);
			t = 368071815;
			buf[1] = (byte) (t >>> 6);
			t = 243607891;
			buf[2] = (byte) (t >>> 8);
			return new String(buf, Charset.forName("UTF-8"));
		}
	}.toString();
	/**
	 * Thirty bytes. Its first thirteen come from the same ints and shifts as the bytes of
	 * TAIL_TEXT. checkLicense logs it, through VERSIONED_TEXT_LONG, for paid licenses.
	 */
	public static final String TAIL_TEXT_LONG = new Object() {
		int t;

		@Override
		public String toString() {
			byte[] buf = new byte[30];
			t = -1651229508;
			buf[0] = (byte) (t >>> 12);
			t = 368073479;
			buf[1] = (byte) (t >>> 6);
			t = 243625811;
			buf[2] = (byte) (t >>> 8);
			t = 247453989;
			buf[3] = (byte) (t >>> 21);
			t = 42572089;
			buf[4] = (byte) (t >>> 6);
			t = -742648767;
			buf[5] = (byte) (t >>> 1);
			t = 2019380542;
			buf[6] = (byte) (t >>> 10);
			t = 642834538;
			buf[7] = (byte) (t >>> 20);
			t = 1622526764;
			buf[8] = (byte) (t >>> 10);
			t = -554872525;
			buf[9] = (byte) (t >>> 17);
			t = 1786131644;
			buf[10] = (byte) (t >>> 7);
			t = 140756992;
			buf[11] = (byte) (t >>> 16);
			t = 1704526475;
			buf[12] = (byte) (t >>> 24);
			t = -1383071201;
			buf[13] = (byte) (t >>> 15);
			t = 1921101905;
			buf[14] = (byte) (t >>> 1);
			t = -129813656;
			buf[15] = (byte) (t >>> 11);
			t = 1661666169;
			buf[16] = (byte) (t >>> 3);
			t = -416887410;
			buf[17] = (byte) (t >>> 20);
			t = 1252269798;
			buf[18] = (byte) (t >>> 13);
			t = 1096374455;
			buf[19] = (byte) (t >>> 14);
			t = 561388077;
			buf[20] = (byte) (t >>> 16);
			t = -1037073649;
			buf[21] = (byte) (t >>> 3);
			t = 264924271;
			buf[22] = (byte) (t >>> 8);
			t = 494247705;
			buf[23] = (byte) (t >>> 22);
			t = -1738080800;
			buf[24] = (byte) (t >>> 22);
			t = -27025018;
			buf[25] = (byte) (t >>> 11);
			t = -1328772699;
			buf[26] = (byte) (t >>> 2);
			t = 1266191690;
			buf[27] = (byte) (t >>> 19);
			t = 421244323;
			buf[28] = (byte) (t >>> 14);
			t = 1716080427;
			buf[29] = (byte) (t >>> 11);
			return new String(buf, Charset.forName("UTF-8"));
		}
	}.toString();
	/**
	 * Thirteen-byte variant. checkLicense logs it, through VERSIONED_TEXT, for cloud-service
	 * licenses.
	 */
	public static final String TAIL_TEXT = new Object() {
		int t;

		@Override
		public String toString() {
			byte[] buf = new byte[13];
			t = -1651229508;
			buf[0] = (byte) (t >>> 12);
			t = 368073479;
			buf[1] = (byte) (t >>> 6);
			t = 243625811;
			buf[2] = (byte) (t >>> 8);
			t = 247453989;
			buf[3] = (byte) (t >>> 21);
			t = 42572089;
			buf[4] = (byte) (t >>> 6);
			t = -742648767;
			buf[5] = (byte) (t >>> 1);
			t = 2019380542;
			buf[6] = (byte) (t >>> 10);
			t = 642834538;
			buf[7] = (byte) (t >>> 20);
			t = 1622526764;
			buf[8] = (byte) (t >>> 10);
			t = -554872525;
			buf[9] = (byte) (t >>> 17);
			t = 1786131644;
			buf[10] = (byte) (t >>> 7);
			t = 140756992;
			buf[11] = (byte) (t >>> 16);
			t = 1704526475;
			buf[12] = (byte) (t >>> 24);
			return new String(buf, Charset.forName("UTF-8"));
		}
	}.toString();
	/**
	 * The derived texts below join their parts with a single space. The _WITH_BUILD variants embed
	 * BUILD_INFO's string form, while the _WITH_VERSION variants use only its version string.
	 */
	public static final String HEAD_WITH_BASE_TEXT = HEAD_TEXT + " " + BASE_TEXT_EXTENDED;
	public static final String HEAD_TEXT_FORMAT = HEAD_TEXT + " %s";
	/**
	 * Read from the build.info resource next to Placeholder, through the trusted security context,
	 * while the class is initialised.
	 */
	public static final VersionInfo2 BUILD_INFO = new VersionInfo2(SecurityContext.trusted().getResource(Placeholder.class, "build.info"));
	public static final String BASE_TEXT_WITH_BUILD = BASE_TEXT_EXTENDED + " " + BUILD_INFO;
	public static final String BASE_TEXT_WITH_VERSION = BASE_TEXT + " " + BUILD_INFO.getVersionString();
	public static final String HEAD_TEXT_WITH_BUILD = HEAD_TEXT + " " + BASE_TEXT_WITH_BUILD;
	public static final String VERSIONED_TEXT_LONG = BASE_TEXT_WITH_VERSION + " " + TAIL_TEXT_LONG;
	public static final String VERSIONED_TEXT = BASE_TEXT_WITH_VERSION + " " + TAIL_TEXT;
	public static final String HEAD_TEXT_FORMAT_WITH_BUILD = HEAD_TEXT_FORMAT + " " + BUILD_INFO;
	/**
	 * The %s receives the build info for USER_AGENT and the literal "1.0.0" for USER_AGENT_FIXED,
	 * so the fixed variant stays the same from build to build.
	 */
	private static final String USER_AGENT_TEMPLATE = "ExampleVendorPDFreactor/%s ExampleVendorMartha";
	public static final String USER_AGENT = String.format(USER_AGENT_TEMPLATE, BUILD_INFO);
	public static final String USER_AGENT_FIXED = String.format(USER_AGENT_TEMPLATE, "1.0.0");

	/**
	 * Meant for String.format: the %s receives a leading text, and the version string follows
	 * after one space.
	 */
	protected static final String VERSION_FORMAT = "%s " + BUILD_INFO.getVersionString();

	/**
	 * Phase indices into PROGRESS_MESSAGES and PROGRESS_WEIGHTS. LayoutListener moves the progress
	 * model to PHASE_VIEW and PHASE_LAYOUT, and getPhaseWeights zeroes entries by these indices.
	 */
	protected static final int PHASE_INIT = 0;
	protected static final int PHASE_LOAD = 1;
	protected static final int PHASE_STYLES = 2;
	protected static final int PHASE_VIEW = 3;
	protected static final int PHASE_LAYOUT = 4;
	protected static final int PHASE_RENDER = 5;
	protected static final int PHASE_PAGE_DATA = 6;
	protected static final int PHASE_ERROR = 7;
	protected static final int PHASE_LOG = 8;
	protected static final int PHASE_MERGE = 9;
	protected static final int PHASE_MERGE_SECONDARY = 9;
	protected static final int PHASE_OVERLAY = 10;

	protected static final String MSG_INIT = "Initializing PDFreactor";
	protected static final String MSG_LOADING = "Loading Document";
	protected static final String MSG_STYLES = "Computing Styles";
	protected static final String MSG_VIEW = "Creating View";
	protected static final String MSG_LAYOUT = "Layouting Document";
	protected static final String MSG_RENDER = "Rendering Pages";
	protected static final String MSG_PAGE_DATA = "Inserting additional Page Data";
	protected static final String MSG_ERROR = "Adding Error Message";
	protected static final String MSG_LOG = "Appending Log";
	protected static final String MSG_MERGE = "Merging Documents";
	protected static final String MSG_OVERLAY = "Overlaying Documents";
	protected static final String MSG_FINISHED = "Finished";

	/**
	 * Twelve entries, one more than PROGRESS_WEIGHTS; the extra last entry is "Finished".
	 * ProgressTracker picks the message by the model's current step index, so the order must match
	 * the PHASE_ constants.
	 */
	static final String[] PROGRESS_MESSAGES = new String[] {
			MSG_INIT, MSG_LOADING, MSG_STYLES, MSG_VIEW,
			MSG_LAYOUT, MSG_RENDER, MSG_PAGE_DATA, MSG_ERROR,
			MSG_LOG, MSG_MERGE, MSG_OVERLAY, MSG_FINISHED
	};

	/**
	 * Relative weights that sum to 137. Layout alone is 40, about 29 percent of a full job.
	 * getPhaseWeights works on a clone and never changes this array.
	 */
	protected static final int[] PROGRESS_WEIGHTS = {
			2, // INIT
			5, // LOADING
			10, // STYLES
			5, // VIEW
			40, // LAYOUT
			30, // RENDER
			5, // PAGE_DATA
			10, // ERROR
			10, // LOG
			10, // MERGE
			10, // OVERLAY
	};

	/**
	 * SimpleDateFormat pattern used for the "Started on" log line and for the date on the
	 * invalid-license page.
	 */
	protected static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String TIME_PATTERN = "HH:mm:ss.SSS";
	public static final String DATE_TIME_MILLIS_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Document property keys. parseDocument sets the start page number, and configurePageMedia
	 * sets the version, date and time.
	 */
	protected static final String START_PAGE_NUMBER_KEY = "com/dallator/pdfreactor/start-page-number";
	protected static final String VERSION_KEY = "com/dallator/pdfreactor/version";
	protected static final String DATE_KEY = "com/dallator/pdfreactor/date";
	protected static final String TIME_KEY = "com/dallator/pdfreactor/time";

	// context variables
	List<ProgressEventListener> progressListeners = null;
	/**
	 * startConversion sets currentPage back to zero; totalPages and layoutedPages are only read
	 * here, through their getters.
	 */
	protected int currentPage = 0;
	protected int totalPages = 0;
	protected int layoutedPages = 0;

	/**
	 * Set by setLicense or loadLicense and cleared by reset. createInvalidLicensePage dereferences
	 * it without a null check, so a license must be set before that call. getProcessorCount also
	 * switches on it.
	 */
	protected License licenseInfo = null;
	protected boolean initialized = true;

	/**
	 * The job's set of URL handlers. initContext creates it, and reset closes it and drops it.
	 * parseDocument, addStyleSheets, runScripts, addReferer and configureViewRoot all rely on it
	 * being non-null.
	 */
	protected UrlHandlerSet conversionContext = null;
	/**
	 * When non-null, initContext builds a fresh conversionContext on every call. runScripts and
	 * configureCssOptions also read it.
	 */
	protected FeatureSet featureSet = null;
	/**
	 * Set to 1 by startConversion and by reset. parseDocument stores pageNumber - 1, which is 0
	 * for a fresh job, under START_PAGE_NUMBER_KEY.
	 */
	protected int pageNumber = 1;
	protected FontMapper2 fontProvider = null;

	/**
	 * prepareViewRoot and adjustPageIndex dereference it without a null check. reset only clears
	 * its style sheets and keeps the object.
	 */
	protected CSSStyledDocument documentModel = null;
	/**
	 * These observers stay null when not set up, and their getters then return null instead of
	 * empty arrays.
	 */
	protected ExceedingContentObserver exceedingContent = null;
	protected MissingResourceCollector missingResources = null;
	protected ConnectionObserver connectionObserver = null;

	/**
	 * Step and range model for the overall progress. Each change is forwarded to the listeners by
	 * ProgressTracker, which registers itself as a change listener.
	 */
	StepRangeModel progressModel = new StepRangeModel();
	/**
	 * Used as the image pool size in configureViewRoot. Any value below 1, including the default
	 * 0, gives a pool size of 1.
	 */
	protected int pageWidthFactor;

	/**
	 * Final and shared for the whole converter. Its logger is handed to the view root, the font
	 * manager, the CSS parser and the parsing pipeline.
	 */
	protected final Log log = new Log();
	/**
	 * Created by startConversion only when the configuration defines a page size, and null
	 * otherwise; hasSourceMap reports which case applies.
	 */
	protected PagesPerSheet sourceMap = null;
	/**
	 * Non-null only when startConversion decided to create a dump. Every debug helper checks it
	 * before use.
	 */
	protected DebugDump debugDump = null;
	/**
	 * Set by initConversionLog and cleared by startConversion and reset. getConversionLog reads
	 * its text for the debug dump.
	 */
	protected SourceText jobLog = null;
	/**
	 * Only recordAbort sets this, and only while it is still null, so the first reported error is
	 * the one kept.
	 */
	private DallaTorException abortException = null;

	/**
	 * Forwards progress model changes to the listeners and holds the view that a termination
	 * request aborts.
	 */
	private ProgressTracker progressTracker = new ProgressTracker();
	private String conversionName = null;
	protected ColorConversionContext extension;
	/**
	 * Volatile. Set when parsing fails and debug items are requested, so that dumpDebugFiles can
	 * attach the raw input text.
	 */
	private volatile String originalSource = null;

	/**
	 * While non-null, parseDocument passes no logger to the text decoder, even when
	 * resetDocumentCss is set.
	 */
	protected ElementHandler renderState = null;

	/**
	 * Created lazily by runPrepaintPlugin and reused by later calls on this converter.
	 */
	private ConversionStep prepaintPlugin = null;
	private Configuration configuration;

	/**
	 * Constructed with false. configureViewRoot stores the same instance on every view root as the
	 * "com.dallator.xml.xhtml.xhtmlModule" property.
	 */
	protected FormManager  xhtmlModule = new FormManager(false);

	/**
	 * Hooks the tracker to the model so that every progress change reaches the listeners.
	 */
	public AbstractConverter() {
		progressModel.addChangeListener(progressTracker);
	}

	/**
	 * Every view root made here counts groups with a GroupCounter of 8.
	 */
	protected final ViewRoot createViewRoot() {
		ViewRoot ret = SecureObjectFactory.createViewRoot();
		ret.setGroupCounter(new GroupCounter(8));
		return ret;
	}

	/**
	 * Wires one view root to this converter's log, fonts, colour context, image pool, URL handler
	 * and style sheets. Logging, progress, warning and bubble or comment setup happen only when
	 * renderToMemory is false. The bitmapImageFactory parameter is not used in this body.
	 */
	protected void configureViewRoot(ViewRoot viewRoot, FontMapper2 fontMapper, ConversionSettings config, boolean renderToMemory, BitmapImage.Factory bitmapImageFactory) {
		if (!renderToMemory) {
			viewRoot.getLog().setLogger(log.getLogger());
			// A LayoutListener is attached only when debug logging is on or at least one progress
			// listener is registered.
			if (log.isLogDebug() || !CollectionUtils.isNullOrEmpty(progressListeners)) {
				viewRoot.setProgressListener(new LayoutListener());
			}

			SecureLogSink warnHandler = log.getWarnMessageHandler();
			if (warnHandler != null) {
				// A warning of any type other than SERVER always aborts the view with a
				// BadEventException. A SERVER warning aborts too, unless getLogEnabled() is
				// Boolean.TRUE. For example, a SERVER warning with getLogEnabled() null still
				// aborts.
				warnHandler.setConsumer(logRecord -> {
					if (logRecord.getType() != SecureLogRecord.RecordType.SERVER || config.getLogEnabled() == null || !config.getLogEnabled()) {
						viewRoot.setTerminatingException(new BadEventException("A warning occurred during the conversion: " + logRecord.getMessage()));
						viewRoot.abort();
					}
				});
			}
		}
		// Links the mapper to its delegate before the mapper becomes the font source, then
		// registers PDF font support on the same font context.
		fontMapper.getDelegate().setFontMapper(fontMapper);
		viewRoot.getFontContext().setFontSource(fontMapper);
		PdfFontFactory.register(viewRoot.getFontContext());

		// The colour context is replaced only when an extension is set; otherwise the view keeps
		// its own.
		if (extension != null) {
			viewRoot.setColorContext(extension);
		}

		viewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", xhtmlModule);
		viewRoot.getHyphenationProperties().setHyphenationService(new DefaultHyphenationService());
		viewRoot.getContextDecoratedTextLayout().setOverflowEnabled(true);

		// For example, a pageWidthFactor of 0 gives a pool of 1, and 3 gives a pool of 3.
		if (pageWidthFactor < 1) {
			viewRoot.getImagePool().setPoolSize(1);
		} else {
			viewRoot.getImagePool().setPoolSize(pageWidthFactor);
		}
		// Sharing follows bit 0 of the render mode. A render mode of 3 enables it; a render mode
		// of 2 disables it.
		viewRoot.getImagePool().setSharedEnabled((config.getRenderMode() & 1) != 0);

		viewRoot.setStrictLayout(true);
		// The layout waits for each image's size, so a loaded image must not schedule a relayout on
		// the event thread (ImageHolder): it would invalidate boxes while this thread lays them out.
		viewRoot.setOption(ViewRoot.Option.CACHE_BYPASS, true);
		// Needs conversionContext to exist, so initContext must have run for this job.
		viewRoot.setUrlStreamHandler(conversionContext.getDefaultHandler());

		// An I/O failure on the bubble sheet is logged without rethrowing, and the comment and
		// change styles are still added.
		if (!renderToMemory) {
			try {
				viewRoot.getContextBubbleStyleSheet().setUserAgentSheet(new UserAgentStyleSheet(viewRoot, SecurityContext.trusted().newURL(config.getUserCss().getURI()), true));
			} catch (IOException e) {
				log.throwable(e, "Unable to load bubble style sheet", false);
			}
			addCommentStyles(viewRoot, config);
			addChangeStyles(viewRoot, config);
		}
	}

	/**
	 * Builds a font cache manager from the settings, loads the core registry, configures the view
	 * root with a FontMapper2 over it, then installs directory-based override fonts and
	 * style-sheet-based fallback fonts. Returns the core registry to the caller. In memory mode,
	 * the directory registry gets no directories and only generic family names are mapped.
	 */
	protected FontRegistry setUpRendering(ViewRoot viewRoot, CSSStyledDocument styledDocument, ConversionSettings config, boolean renderToMemory, BitmapImage.Factory bitmapImageFactory) throws FileNotFoundException, IOException {
		if (!renderToMemory) {
			log.debug("Initializing fonts.");
		}
		FontCacheManager fontManager = new FontCacheManager(
				config.isBookmarksEnabled(),
				config.isCacheFonts(),
				config.getOutputFormat(),
				config.getScriptSecurityContext(),
				config.isKeepStructure());

		if (!renderToMemory) {
			fontManager.setLogger(log.getLogger());
		}
		// Loaded without a progress listener, so font caching does not move the progress model.
		FontRegistry coreRegistry = fontManager.loadFontCache((ProgressListener) null);
		// Embedding is the inverse of isWrapWords. With wrap words on, fonts are not embedded, and
		// a real render logs that at info level.
		coreRegistry.setEmbedFonts(!config.isWrapWords());
		if (!renderToMemory && !coreRegistry.getEmbedFonts()) {
			getLog().info("Font embedding is disabled.");
		}
		configureViewRoot(viewRoot, new FontMapper2(coreRegistry, fontManager.consumeRegistered(), config.isKeepStructure()), config, renderToMemory, bitmapImageFactory);
		viewRoot.setFontNames(config.getFontNames());

		// Null when there is no styled document or no DOM inside it; the registry and the loader
		// then work without a base URI.
		String documentUri = styledDocument == null || styledDocument.getDocument() == null ? null : styledDocument.getDocument().getBaseURI();

		DirectoryFontRegistry directoryFontRegistry = new DirectoryFontRegistry(conversionContext.getApiHandler(), documentUri, log.getLogger(), config.isCacheFonts());
		DefaultStylesheetLoader stylesheetLoader = new DefaultStylesheetLoader(conversionContext.getApiHandler(), documentUri, log.getLogger());

		// Real rendering collects system font paths, unless isKeepStructure is set, and then adds
		// the configured library paths as user directories.
		if (!renderToMemory) {
			directoryFontRegistry.setBaseDirectory(fontManager.getUsableCacheDirectory());

			List<String> standardFontDirectories = new LinkedList<String>();
			List<String> userFontDirectories = new LinkedList<String>();

			if (!config.isKeepStructure()) {
				String systemFontDirectories = FontPaths.getFontDirectories();
				log.trace("System font paths: " + systemFontDirectories, true);
				// The system list is split on the platform path separator, ":" on Unix-like
				// systems and ";" on Windows.
				standardFontDirectories.addAll(Arrays.asList(systemFontDirectories.split(File.pathSeparator)));
			}

			if (config.getLibraryPaths() != null) {
				userFontDirectories.addAll(config.getLibraryPaths());
			}

			directoryFontRegistry.setDirectoriesAndIncludes(standardFontDirectories, userFontDirectories);
			if (config.getFontConfigs() != null) {
				directoryFontRegistry.setFontDescriptions(config.getFontConfigs());
			}
		} else {
			// maps generic family names only
			viewRoot.getFontContext().setNameMapper(new FontContext.FamilyNameMapper()	{
				@Override
				public String mapFamily(String familyName) {
					// Mapping applies only when core fonts are available and the name is
					// non-empty. "sans-serif" becomes "sansserif", "monospace" becomes
					// "monospaced" and "system-ui" becomes "sans-serif"; other names pass through
					// unchanged. Every such name is then resolved through
					// CoreFontRegistry.resolveGenericFamily.
					if (CoreFontRegistry.CORE_FONTS_AVAILABLE && !TextUtils.isEmpty(familyName)) {
						if (familyName.equals("serif")) {
							familyName = "serif";
						} else if (familyName.equals("sans-serif")) {
							familyName = "sansserif";
						} else if (familyName.equals("cursive")) {
							familyName = "cursive";
						} else if (familyName.equals("fantasy")) {
							familyName = "fantasy";
						} else if (familyName.equals("monospace")) {
							familyName = "monospaced";
						} else if (familyName.equals("system-ui")) {
							familyName = "sans-serif";
						}
						familyName = CoreFontRegistry.resolveGenericFamily(familyName);
					}
					return familyName;
				}
			});

		}
		// In both branches, overrides come from the directory registry and fallbacks from the
		// style-sheet loader, and system fonts are switched off on the font context.
		viewRoot.getFontContext().setOverrideFonts(directoryFontRegistry);
		viewRoot.getFontContext().setFallbackFonts(stylesheetLoader);
		viewRoot.getFontContext().setSystemFontsEnabled(false);
		viewRoot.getFontContext().addAliases(stylesheetLoader.getStylesheetMap());

		return coreRegistry;
	}

	/**
	 * Runs the document scripts and any configured user scripts through one JavaScript processor,
	 * with hooks to poll the abort state and an optional timeout. Afterwards, the processor's view
	 * root becomes the progress view. Without JsSettings, scripting is skipped entirely.
	 */
	protected void runScripts(ViewRoot viewRoot, ConversionSettings config) throws PDFreactorException {
		JsSettings jsSettings = config.getJsSettings();
		if (jsSettings == null) {
			return;
		}
		// hideRo is true only when a feature set exists and reports PROPRIETARY_JS_EXTENSIONS as
		// enabled now. With hideRo true, no Ro object is attached below.
		jsSettings.setHideRo(featureSet != null && featureSet.isFeatureEnabledNow(Feature.PROPRIETARY_JS_EXTENSIONS));

		PdfReactorJavaScriptProcessor processor = new PdfReactorJavaScriptProcessor(viewRoot,  conversionContext.getApiHandler());
		// The termination and abort-exception suppliers let the processor ask, while running,
		// whether the job was aborted and which exception to raise.
		processor.setJsSettings(jsSettings).setUserScriptsBefore(config.getScripts())
			.setUserScriptsAfter(config.getExtraScripts())
			.setTerminationSupplier(new TerminationSupplier(viewRoot));
		processor.setTerminatingExceptionSupplier(new AbortExceptionSupplier(viewRoot, config.getLocale2()));

		// A timeout is scheduled only for a positive value; 0 or less means the scripts run
		// without a timeout task.
		if (jsSettings.getTimeout() > 0) {
			processor.setTimeoutTask(TimeoutManager.schedule(ConversionTimeouts.createScriptTask(this), jsSettings.getTimeout()));
		}

		// liveWeb is false only when getImagesEnabled is Boolean.TRUE; both null and false give
		// true.
		final boolean liveWeb = !Boolean.TRUE.equals(config.getImagesEnabled());
		if (!jsSettings.isHideRo()) {
			// A GraalJS processor gets a RoExt, and any other gets a RoPDFreactorProvider. Both
			// receive the same view, liveWeb flag and configuration.
			if (processor.isGraalJs()) {
				RoExt roPdfreactor = new RoExt(viewRoot, liveWeb);
				roPdfreactor.setConfig(config);
				processor.setRo(roPdfreactor);
			} else {
				RoPDFreactorProvider roPdfreactor = new RoPDFreactorProvider(viewRoot, liveWeb);
				roPdfreactor.setConfig(config);
				processor.setRo(roPdfreactor);
			}

		}
		try {
			processor.process();
			// The processor's view root, rather than the one passed in, becomes the progress view,
			// so a later termination request aborts the view the scripts worked on.
			setProgressViewRoot(processor.getViewRoot());
		} catch (Exception e) {
			// Product exceptions pass through unchanged. Anything else is wrapped in an
			// InternalException whose message includes a description of the cause.
			if (e instanceof PDFreactorException) {
				throw (PDFreactorException) e;
			} else {
				throw new InternalException("Unexpected exception during JavaScript processing: " + TextUtils.describeExceptionWith(e, false, ": "), e);
			}
		}
	}

	/**
	 * Does nothing when the layout is still valid. Otherwise it binds the comment and change
	 * models to documentModel's DOM, throws if an abort is pending, gives an HTML document without
	 * a default view a browsing-context Window bound to this view, and resets the view.
	 * documentModel must be set.
	 */
	protected void prepareViewRoot(ViewRoot viewRoot, ConversionSettings config) throws PDFreactorException {
		if (viewRoot.isLayoutValid()) {
			return;
		}
		// adjust comment and change model to current document
		viewRoot.getCommentsModel().applyDocument(documentModel.getDocument());
		viewRoot.getChangesModel().setDocument(documentModel.getDocument());

		// check abort reason
		checkAbortReason(viewRoot, config);

		// Only HTML documents get a Window. For other DOM types, the view is reset without one.
		if (viewRoot.getDocument() instanceof HTMLDocumentImpl) {
			if ((((HTMLDocumentImpl) viewRoot.getDocument()).getDefaultView()) == null) {
				Window window = Window.createBrowsingContent(((HTMLDocumentImpl) viewRoot.getDocument()));
				window.setViewRoot(viewRoot);
			}
		}
		viewRoot.reset();
	}

	/**
	 * Builds a fresh comment list, attaches it through a new style range on the view's comment
	 * model, and loads the comment style sheet from config.getTransformSource(). A malformed URL
	 * is logged with the flag false, while any other failure is logged with the default flag;
	 * neither is rethrown.
	 */
	private void addCommentStyles(ViewRoot viewRoot, ConversionSettings config) {
		CommentListHolder holder = viewRoot.getCommentsModel();
		CoreCommentList commentList = new CoreCommentList();
		commentList.setSectionConfig(config.getCommentHandler());
		CoreCommentListStyleRange commentListStyleRange = new CoreCommentListStyleRange(holder);
		holder.setStyleRange(commentListStyleRange);
		commentListStyleRange.setCommentList(commentList);
		// The display mode is taken from config.getDpiScale(), as the code reads it.
		commentListStyleRange.setDisplayMode(config.getDpiScale());
		try {

			commentListStyleRange.setUserAgentStyleSheet(new UserAgentStyleSheet(viewRoot, SecurityContext.trusted().newURL(config.getTransformSource().getURI()), true));
		} catch (MalformedURLException e) {
			log.throwable(e, "Could not load comment style sheet", false);
		} catch (Exception e) {
			log.throwable(e, "Could not load comment style sheet");
		}
	}

	/**
	 * Mirrors addCommentStyles for the change model. The section config comes from
	 * getChangeListener, the display mode combination from getDebugLevel, and the style sheet from
	 * getCustomStylesheet. Load failures are logged in the same two ways.
	 */
	private void addChangeStyles(ViewRoot viewRoot, ConversionSettings config) {
		EditDisplayFormatter holder = viewRoot.getChangesModel();
		CoreChangeList changeList = new CoreChangeList();
		changeList.setSectionConfig(config.getChangeListener());
		CoreChangeListStyleRange changeListStyleRange = new CoreChangeListStyleRange(holder);
		holder.setChangeRange(changeListStyleRange);
		changeListStyleRange.setChangeList(changeList);
		changeListStyleRange.setDisplayModeCombination(config.getDebugLevel());
		try {
			changeListStyleRange.setUserAgentStyleSheet(new UserAgentStyleSheet(viewRoot, SecurityContext.trusted().newURL(config.getCustomStylesheet().getURI()), true));
		} catch (MalformedURLException e) {
			log.throwable(e, "Could not load changes style sheet", false);
		} catch (Exception e) {
			log.throwable(e, "Could not load changes style sheet");
		}

	}
	public final Log getLog() {
		return log;
	}

	/**
	 * Null when initConversionLog did not create a job log for this job.
	 */
	private String getConversionLog() {
		return jobLog != null ? jobLog.getText() : null;
	}

	/**
	 * If the log has no java.util.logging logger behind it, the handler is silently dropped.
	 */
	protected void addLogHandler(Handler handler) {
		java.util.logging.Logger jlog = LogHelper.toLogger(log);
		if (jlog != null) {
			jlog.addHandler(handler);
		}
	}

	/**
	 * A job log is kept only in strict mode or when a debug dump exists, and only when a logger is
	 * set. It wraps the BufferedLogHandler found on the logger by its simple class name.
	 */
	protected void initConversionLog(ConversionSettings config) {
		if ((config.isStrictMode() || debugDump != null) && log.getLogger() != null) {
			jobLog = SourceText.forHandler((BufferedLogHandler)LogHelper.findHandlerById(LogHelper.toLogger(log), BufferedLogHandler.class.getSimpleName()));
		}
	}

	/**
	 * prepares a new conversion job
	 */
	protected final void startConversion(ConversionSettings config, InputSource input, boolean renderInline) {
		// A debug dump is created only when a debug directory or debug items are set and
		// getLogEnabled() (the untrusted-API flag) is not Boolean.TRUE.
		boolean needHandlers = !(config.getTempPath() == null && CollectionUtils.isNullOrEmpty(config.getFeatures()));
		// The == test compares references, so only the Boolean.TRUE instance counts as set. For
		// example, with a temp path set and getLogEnabled() null, a dump is created.
		boolean hasProps = config.getLogEnabled() == Boolean.TRUE;
		// Clears the per-job counters, the progress and the job log. initConversionLog must be
		// called again if a job log is wanted.
		currentPage = 0;
		pageNumber = 1;	// start pagination
		progressModel.reset();
		jobLog = null;
		debugDump = needHandlers && !hasProps ? new DebugDump(config.getTempPath(), renderInline) : null;

		// Creates the URL handlers and, when needed, the missing-resource collector before the
		// page layout is read.
		initContext(config, input);

		// With a defined size, the sheet layout is computed from width, height, their units, the
		// paper name and the rotation; otherwise it stays null.
		sourceMap = config.isSizeDefined() ? PagesPerSheet.create(config.getPageWidth(), config.getPageHeight(), config.getWidthUnit(), config.getHeightUnit(), config.getPaperName(), config.getPageRotation(), log) : null;
	}

	/**
	 * Drops per-job state so the instance can run another job. It closes the URL handler set
	 * before dropping it, keeps documentModel but clears its sheets, clears the progress view and
	 * removes the console logger for the current thread. The abort exception is left as it is.
	 */
	public void reset() {
		licenseInfo = null;
		pageNumber = 1;	// start pagination
		progressModel.gotoStep(10);
		progressModel.reset();
		if (conversionContext != null) {
			conversionContext.close();
		}
		conversionContext = null;
		jobLog = null;
		debugDump = null;
		configuration = null;
		sourceMap = null;
		featureSet = null;
		setProgressViewRoot(null);
		if (documentModel!= null) {
			documentModel.clearAllSheets();
		}
		ConsoleInterceptor.removeLoggerForCurrentThreat();
	}

	/**
	 * returns a customized set of weights for progress reporting. This
	 * will contain modified step lengths determined by the job's required
	 * treatment with the given flags.
	 */
	protected final int[] getPhaseWeights(boolean hasInputDoc, boolean hasMergeData, boolean hasErrorMessage, boolean hasLogData, boolean hasMergeSources, boolean hasOverlaySources) {
		// Works on a clone, so the shared PROGRESS_WEIGHTS stays unchanged across jobs.
		int[] weights = PROGRESS_WEIGHTS.clone();
		// For example, with no input document and every other flag true, LOAD through RENDER drop
		// to 0, and the total falls from 137 to 2+5+10+10+10+10 = 47.
		if (!hasInputDoc) {
			weights[PHASE_LOAD] = 0;
			weights[PHASE_STYLES] = 0;
			weights[PHASE_VIEW] = 0;
			weights[PHASE_LAYOUT] = 0;
			weights[PHASE_RENDER] = 0;
		}
		if (!hasMergeData) {
			weights[PHASE_PAGE_DATA] = 0;
		}
		if (!hasErrorMessage) {
			weights[PHASE_ERROR] = 0;
		}
		if (!hasLogData) {
			weights[PHASE_LOG] = 0;
		}
		if (!hasMergeSources) {
			weights[PHASE_MERGE] = 0;
		}
		if (!hasOverlaySources) {
			weights[PHASE_MERGE] = 0;
		}
		return weights;
	}

	/**
	 * performs the actual conversion
	 */
	public abstract void convert(InputSource input, ConversionSettings config, ImageOutput image) throws SAXException, IOException, TransformerException, PDFreactorException;

	/**
	 * logs the state of the given license and throws if it reports an error and failOnError is set
	 */
	protected final void checkLicense(Log log, License licenseKey, boolean failOnError) throws PDFreactorException {
		// Paid and cloud-service licenses log one line and return at once. Only the other cases
		// log details, and only they can throw.
		if (licenseKey.isPaid()) {
			log.info("Thank you for using the " + AbstractConverter.VERSIONED_TEXT_LONG);
			return;
		}
		if (licenseKey.hasCloudService()) {
			log.info("Using the " + AbstractConverter.VERSIONED_TEXT);
			return;
		}
		log.debug("Getting License Info.");
		log.debug(licenseKey.describeSource());

		// print licensee
		if (licenseKey.getConcurrencyLimit() > -1 && !TextUtils.isEmpty(licenseKey.getProductName())) {
			log.info("License serial number: " + licenseKey.getConcurrencyLimit() + " (" + licenseKey.getProductName() + ")");
		}
		// With a subscription, a deactivated license is logged as an error and always throws a
		// LicenseException, whatever failOnError is. A license in grace logs the remaining days at
		// info level instead.
		if (licenseKey.hasSubscription()) {
			log.info("Subscription end date: " + licenseKey.getOwnerName() + " (" + licenseKey.getExpirationTime() + " days left)");
			if (licenseKey.isDeactivatedOrInGrace()) {
				StringBuilder reason = new StringBuilder();
				reason.append("Subscription has expired.");
				if (licenseKey.isDeactivated()) {
					log.error(reason.toString());
					throw new LicenseException("Subscription has expired.");
				} else {
					reason.append(" There are " + licenseKey.getIssueTime() + " days of grace period left to renew and replace the license key, otherwise PDFreactor will stop functioning on " + licenseKey.getLicensee() + ".");
					log.info(reason.toString());
					}
				}
		} else {
			if (!TextUtils.isEmpty(licenseKey.getOwnerName())) {
				log.info("License expiration date: " + licenseKey.getOwnerName());
			}
			if (!TextUtils.isEmpty(licenseKey.getBuildVersion())) {
				log.info("Maintenance expiration date: " + licenseKey.getBuildVersion());
			}
		}

		// check the license message and log it
		boolean grace = false;
		// The message comes from getOwnerContact. When that is empty and the license is perpetual
		// or offline, an evaluation-mode text is used instead and marked as grace.
		String error = licenseKey.getOwnerContact();
		if (TextUtils.isEmpty(error) && (licenseKey.isPerpetual() || licenseKey.isOffline())) {
			grace = true;
			error = "PDFreactor is in evaluation mode. Use in production is prohibited! Conversions might be slower and results might be larger than in production mode.";
		}

		if (!TextUtils.isEmpty(error)) {
			// The message is logged only for watermarked licenses: grace messages at info level,
			// others as warnings. Whether it throws depends only on failOnError.
			if (licenseKey.isWatermarked()) {
				if (grace) {
					log.info("License message: " + error);
				} else {
					log.warn("License error: " + error);
				}
			}
			// For example, with an empty contact, an offline license and failOnError true, the
			// call throws a LicenseException carrying the evaluation text.
			if (failOnError) {
				throw new LicenseException(error);
			}
		}
	}

	/**
	 * logs information on the current environment
	 */
	protected final void logSystemInfo(Log log) throws PDFreactorException {
		// Aborts are checked before and after the environment details. The details themselves are
		// written only when info logging is enabled.
		checkAbortReason(null, null);
		if (log.isLogInfo()) {
			log.debug("Getting System Info.");
			log.info(PDFreactorLegacy.DALLATOR_PDFREACTOR_NAME_WITH_VERSION);
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
			log.info("Started on: " + sdf.format(new Date()));

			// The client line is built only if trace logging is active, and VersionHolder is
			// initialised on first use.
			log.logConditionally(LogLevel.TRACE, () -> "Client: " + VersionHolder.versionText, true);
			log.info("Running on: " + ClassNames.getOperatingSystem(), true);
			log.info("Java Version: " + ClassNames.getJavaVersion(), true);
			// When a license is set, getProcessorCount returns the license's max page count
			// instead of the runtime's processor count.
			log.info("Number of processors: " + getProcessorCount(), true);
			// Integer division turns bytes into whole megabytes. For example, 4294967296 bytes is
			// logged as 4096 MB.
			log.info("Memory: " + ClassNames.getMaxMemory() / 1024 / 1024 + " MB", true);
			String fontDirs = ClassNames.getFontDirectory();
			if (TextUtils.isEmpty(fontDirs)) {
				fontDirs = "none";
			}
			log.info("Java font directory: " + fontDirs, true);
			log.info("Time zone: " + ClassNames.getTimeZone(), true);
			checkAbortReason(null, null);
		}
	}

	public abstract License.OutputKind getLicenseMode();

	/**
	 * creates a default error page to be rendered
	 * @return the error page source, empty if the template could not be read
	 */
	protected final InputSource createInvalidLicensePage() {
		// Fills the internal invalid-license template with host name, contact text and current
		// date, and sets the template URL as system ID so that relative references resolve against
		// it. Any failure is logged and yields an InputSource with no stream.
		InputSource input = new InputSource();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
			URL templateUrl = SecurityContext.trusted().getResource(Placeholder.class, "licenseinvalidtemplate.xhtml");
			String template = ResourceIo.readAll(new InputStreamReader(templateUrl.openStream()));
			// String.replace throws on a null replacement. A missing host name or contact
			// therefore ends in the catch, with the same empty result.
			String invalidPageData = template
					.replace("{optionalinformation}", licenseInfo.getHostName())
					.replace("{errormsg}", licenseInfo.getOwnerContact())
					.replace("{date}", sdf.format(new Date()));
			StringReader untrustedErroredPage = new StringReader(invalidPageData);
			input.setCharacterStream(untrustedErroredPage);
			input.setSystemId(templateUrl.toString());
		} catch (Exception e) {
			log.throwable(e, "Could not get LicenseInvalidPage");
		}
		return input;
	}

	void setRenderState(ElementHandler node) {
		this.renderState = node;
	}

	/**
	 * loads and prepares the given input source
	 */
	protected final CSSStyledDocument parseDocument(InputSource input, SourceLoader.DocumentType2 mainMode, SourceLoader.DocumentType2 fallbackMode, boolean namespaceAware, int cleanup, String replaceBaseUri, ArrayList<Source> styleSheets, boolean resetDocumentCss, EnumSet<DebugDump.DumpItem> debugItems, ConversionSettings config, boolean allowTrustedResources,
						   boolean removeIds) throws SAXException, IOException, TransformerException, PDFreactorException {
		// Parses the input into a new CSSStyledDocument through the XML/HTML pipeline, with
		// optional debug captures. The result carries the start page number and, for parse levels
		// 1 and 2, the internal XHTML style sheet. A null input yields an empty styled document.
		// Abort checks run at the start, after decoding and at the end.
		checkAbortReason(null, null);

		// prepare document
		CSSStyledDocument styledDocument = new CSSStyledDocument();
		// The styled document logs to the same logger as the converter.
		styledDocument.getLog().setLogger(getLog().getLogger());
		XMLSource doc = null;

		if (input != null) {
			try {
				// Debug items are registered first. System properties are captured unless server
				// details are hidden, and a failure to capture them is logged, not thrown.
				if (debugDump != null && debugItems != null) {
					debugDump.addItems(debugItems);
					if (!log.isHideServerDetails()) {
						try {
							debugDump.collectItem(DumpItem.SystemProperties);
						} catch (RuntimeException ex) {
							getLog().throwable(ex, "Error while attaching debug content - " + DumpItem.SystemProperties.name());
						}
					}
				}
				// resolve potential character stream input into byte stream  and apply transformations
				doc = TextDecoder.readSourceWithFlag(input, ResourceType.DOCUMENT, allowTrustedResources ? SecurityContext.TRUSTING_URL_HANDLER : conversionContext.getApiHandler(), resetDocumentCss && renderState == null ? this.getLog().getLogger() : null, true);
				checkAbortReason(null, null);

				// The fallback type is always HTML5 and HTML5 is preferred. removeIds drives
				// setValidating, and namespaceAware drives setApplyStylesheets, as the code passes
				// them.
				SourceLoader xmlProcessor = SecureObjectFactory.createXmlProcessor();
				if (resetDocumentCss) {
					xmlProcessor.getLog().setLogger(this.getLog().getLogger());
				}
				xmlProcessor.setValidating(removeIds);
				xmlProcessor.setCleanupMode(cleanup);
				xmlProcessor.setInputType(mainMode);
				xmlProcessor.setOverrideType(fallbackMode);
				xmlProcessor.setFallbackType(SourceLoader.DocumentType2.HTML5);
				xmlProcessor.setHtml5Preferred(true);
				xmlProcessor.setApplyStylesheets(namespaceAware);
				xmlProcessor.addStylesheets(styleSheets);
				xmlProcessor.setOverrideBaseUri(replaceBaseUri);
				xmlProcessor.setUrlStreamHandler(allowTrustedResources ? SecurityContext.TRUSTING_URL_HANDLER : conversionContext.getDefaultHandler());
				// XInclude is enabled exactly when JavaScript settings are present.
				xmlProcessor.setXincludeEnabled(config.getJsSettings() != null);
				// CSS options and the referer header are taken from the parsed DOM right after
				// processing, before any debug serialisation.
				ParseState parseState = xmlProcessor.process(doc);
				configureCssOptions(parseState.getDocument(), config);
				addReferer(parseState.getDocument());

				// Each dump item sits in its own try block, so one failing capture does not stop
				// the others.
				if (debugItems != null && debugDump != null) {
					if (debugItems.contains(DumpItem.OriginalSource)) {
						try {
							debugDump.putText(DumpItem.OriginalSource, parseState.firstPair().getValue());
						} catch (RuntimeException ex) {
							getLog().throwable(ex, "Error while attaching debug content - " + DumpItem.OriginalSource.name());
						}
					}
					if (debugItems.contains(DumpItem.FinalSource)) {
						try {
							debugDump.putText(DumpItem.FinalSource, parseState.lastPair().getValue());
						} catch (RuntimeException ex) {
							getLog().throwable(ex, "Error while attaching debug content - " + DumpItem.FinalSource.name());
						}
					}
					if (debugItems.contains(DumpItem.OriginalDocument)) {
						// Compact serialisation: no prolog, well-formed, UTF-8 and no indentation.
						XhtmlSerializer serializer = new XhtmlSerializer();
						serializer.setProlog(false);
						serializer.setWellFormed(true);
						serializer.setEncoding("UTF-8");
						serializer.setIndent(false);
						try {
							debugDump.putText(DumpItem.OriginalDocument, serializer.serialize(parseState.getDocument()));
						} catch (RuntimeException ex) {
							getLog().throwable(ex, "Error while attaching debug content - " + DumpItem.OriginalDocument.name());
						}
					}
					if (debugItems.contains(DumpItem.OriginalDocumentPP)) {
						// Same settings with indentation. It serialises a rendering clone rather
						// than the parsed DOM itself.
						XhtmlSerializer serializer = new XhtmlSerializer();
						serializer.setProlog(false);
						serializer.setWellFormed(true);
						serializer.setEncoding("UTF-8");
						serializer.setIndent(true);
						try {
							debugDump.putText(DumpItem.OriginalDocumentPP, serializer.serialize(NodeUtils.cloneForRendering(parseState.getDocument())));
						} catch (RuntimeException ex) {
							getLog().throwable(ex, "Error while attaching debug content - " + DumpItem.OriginalDocumentPP.name());
						}
					}
				}

				// store document, remember applied filters and logs
				XhtmlDocuments.applyDocumentSettings(styledDocument, parseState, null);
				// For example, a fresh job has pageNumber 1 and stores 0.
				styledDocument.setProperty(START_PAGE_NUMBER_KEY, pageNumber - 1);
				// The internal XHTML sheet is added as a user-agent sheet only for parse levels 1
				// and 2.
				if (parseState.getLevel() == 1 || parseState.getLevel() == 2) {
					styledDocument.addUserAgentSheet(StyleSheetHolder.loadStyleSheet());
				}
			} catch (SAXException | TransformerException exception) {
				// The raw text is kept for dumpDebugFiles only when debug items were requested and
				// decoding had already produced a source; the exception is then rethrown
				// unchanged.
				if (debugItems != null && doc != null) {
					originalSource = doc.getDocument();
				}
				throw exception;
			} catch (MissingLibraryException e) {
				// A missing library turns into a MissingDependencyException.
				throw new MissingDependencyException(e);
			}
		}
		checkAbortReason(null, null);
		return styledDocument;
	}

	/**
	 * Initializes the parser and the media settings based on the
	 * given document and configuration.
	 * @param doc the document to apply the settings to.
	 * @param config the configuration.
	 */
	protected void configurePageMedia(CSSStyledDocument doc, ImageOutput imaging, ConversionSettings config) {
		// Paged means the output exists and reports itself paged. Continuous also needs a
		// continuous width above 0. A non-paged output still gets PageMode.PAGED.
		final boolean paged = imaging != null && imaging.isPaged();
		final boolean continuous = paged && config.getContinuousWidth() > 0;

		doc.setPageMode(continuous ? CSSStyledDocument.PageMode.CONTINUOUS : CSSStyledDocument.PageMode.PAGED);

		// Continuous jobs match screen-like media, others print-like media. The second argument is
		// IMAGE for paged image outputs and PDF otherwise.
		MediaQuery mediaQuery = new MediaQuery(continuous
			? "screen, continuous, visual, audio, bitmap, interactive, static, -ro-pdfreactor"
			: "print, paged, visual, bitmap, static, -ro-pdfreactor", paged
			? CssKeyword.IMAGE
			: CssKeyword.PDF);
		doc.setMediaTypesObject(mediaQuery);

		if (imaging instanceof ImageOutput.PageImageOutput) {
			ImageOutput.PageImageOutput pageOutput = (ImageOutput.PageImageOutput) imaging;
			// Grayscale sets color 0 and monochrome 8, CCITT then sets monochrome to 1, and a
			// positive colour count overrides color. For example, grayscale with 256 colours ends
			// with color 256 and monochrome 8.
			if (pageOutput.isGrayscale()) {
				mediaQuery.setFeature(MediaFeature.MediaFeatureName.COLOR, "0");
				mediaQuery.setFeature(MediaFeature.MediaFeatureName.MONOCHROME, "8");
			}
			if (pageOutput.isCcitt()) {
				mediaQuery.setFeature(MediaFeature.MediaFeatureName.MONOCHROME, "1");
			}
			int colors = pageOutput.getColorCount();
			if (colors > 0) {
				mediaQuery.setFeature(MediaFeature.MediaFeatureName.COLOR, String.valueOf(colors));
			}
		}

		// scripting media features are fixed to initial-only when scripts are enabled
		if (config.getJsSettings() != null) {
			doc.getMediaTypes().setFeature(MediaFeature.MediaFeatureName.RO_SCRIPTING, CssKeyword.INITIAL_ONLY.toString());
			doc.getMediaTypes().setFeature(MediaFeature.MediaFeatureName.SCRIPTING, CssKeyword.INITIAL_ONLY.toString());
		}

		if (continuous) {
			doc.getMediaTypes().setFeature(MediaFeature.MediaFeatureName.OVERFLOW_BLOCK, CssKeyword.NONE.toString());
			// Without a session count, the height follows a 16:9 ratio of the width. A width of
			// 1280 gives 720, and 1000 gives Math.round(562.5) = 563.
			int w = config.getContinuousWidth();
			int h = config.getSessionCount();
			if (h < 1) {
				h = Math.round(w * 720.0f / 1280.0f);
			}
			if (h < 1) {
				h = 1;
			}
			doc.getMediaTypes().setFeature(MediaFeature.MediaFeatureName.WIDTH, w + "px");
			doc.getMediaTypes().setFeature(MediaFeature.MediaFeatureName.HEIGHT, h + "px");
			doc.getMediaTypes().setFeature(MediaFeature.MediaFeatureName.DEVICE_WIDTH, w + "px");
			doc.getMediaTypes().setFeature(MediaFeature.MediaFeatureName.DEVICE_HEIGHT, h + "px");
			doc.setViewportSize(w, h);
		}
		// Extra media features and the media list come from getFontMap and getFontFamilies, as the
		// code reads them.
		doc.getMediaTypes().addFeatures(config.getFontMap());
		doc.getMediaTypes().setMedia(config.getFontFamilies());

		// Date and time use the JVM default locale in MEDIUM style and are taken once, at setup.
		Date now = new Date();
		Locale loc = Locale.getDefault();
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);
		DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM, loc);
		doc.setProperty(DATE_KEY, df.format(now));
		doc.setProperty(TIME_KEY, tf.format(now));
		doc.setProperty(VERSION_KEY, PDFreactorLegacy.BUILD_VERSION.toString());
	}

	/**
	 * Does nothing when either argument is null. Integrator sheets from getExtraInputSources are
	 * added before user sheets from getInputSources.
	 */
	protected final void applyStyleSheets(CSSStyledDocument document, ConversionSettings config) {
		if (document != null && config != null) {
			// apply user defined style sheets
			addStyleSheets(document, config.getExtraInputSources(), false);
			addStyleSheets(document, config.getInputSources(), true);
		}
	}

	private void addStyleSheets(CSSStyledDocument document, ArrayList<com.dallator.w3c.css.sac.InputSource> sources, boolean userSheet) {
		// sources must be non-null; an empty list skips the parser setup entirely.
		int sheetCount = sources.size();
		if (sheetCount > 0) {
			CssParser parser = document.getParser();
			// The parser shares this converter's log and loads imports through the API URL
			// handler.
			parser.setLog(log);
			parser.setURLStreamHandler(conversionContext.getApiHandler());
			String sourceLabel = userSheet ? "user" : "integrator";
			for (int item = 0; item < sheetCount; item++) {
				// use inputsource transformation to set proper URLs, charset, etc.
				com.dallator.w3c.css.sac.InputSource input = sources.get(item);
				try {
					// adjust URL with document BaseURI
					if (input.getURI() != null) {
						// A sheet with a URI is resolved against the document's base URI, and only
						// when a DOM exists.
						Node docNode = document.getDocument();
						if (docNode != null) {
							input.setURI(SecurityContext.inert().newURL(docNode.getBaseURI(), input.getURI()).toExternalForm());
						}
					}
					TextDecoder.resolveStylesheetSource(input, conversionContext.getApiHandler(), null);
					CSSStyleSheetImpl sheet = document.parseStyleSheetSource(input);
					// User sheets are added as important sheets, and integrator sheets as
					// user-agent sheets.
					if (userSheet) {
						document.addImportantSheet(sheet);
					} else {
						document.addUserAgentSheet(sheet);
					}
					if (input.getURI() != null) {
						log.debug("Using " + sourceLabel + " style sheet: " + input.getURI());
					} else {
						log.debug("Using " + sourceLabel + " style.");
					}
				} catch (Exception ex) {
					// A failing sheet produces a resource warning, which can feed the
					// missing-resource collector, and the loop goes on with the next sheet.
					log.resourceWarning(ResourceType.STYLESHEET, "Error loading external " + sourceLabel + " style sheet: %%url%%", input.getURI(), ex);
				}
			}
		}
	}

	
	/**
	 * Initializes the given URL handlers, setting up notification and protocols.
	 * @param config the render settings.
	 * @param log the conversion log.
	 * @return the connection observer, or null if none was set up.
	 */
	public final static ConnectionObserver setUpContentObserver(ConversionSettings config, Log log, DefaultURLHandler...handlers) {
		// Registers a connection observer on every given handler only when isHideUi is set;
		// otherwise it returns null. It also installs the configured protocol handlers and a blob
		// handler on every handler.
		final ConnectionObserver connectionObserver;
		if (config.isHideUi()) {
			connectionObserver = new ConnectionObserver(log);
			for (DefaultURLHandler handler: handlers) {
				handler.addConnectionListener(connectionObserver);
			}
		} else {
			connectionObserver = null;
		}

		// add custom URL stream handlers from the configuration
		if (!CollectionUtils.isNullOrEmptyMap(config.getUrlStreamHandlers())) {
			// One try block covers all handlers for a protocol. A failure on one handler logs a
			// warning and skips the remaining handlers for that protocol only.
			Iterator<Map.Entry<String, URLStreamHandler>> i = config.getUrlStreamHandlers().entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, URLStreamHandler> entry = i.next();
				try {
					for (DefaultURLHandler handler: handlers) {
						handler.putStreamHandler(entry.getKey(), entry.getValue());
					}
				} catch (Exception e) {
					log.warn("URLStreamHandler for protocol '" + entry.getKey() + "' could not be added (" + e.getMessage() + ")");
				}
			}
		}

		// BlobUrlHandler is always added
		BlobUrlHandler blobHandler = new BlobUrlHandler();
		for (DefaultURLHandler handler: handlers) {
			handler.addProtocolHandler(blobHandler);
		}

		return connectionObserver;
	}

	public final static UrlHandlerSet createConversionContext(RenderSettings config, InputSource source, Log appLog) {
		// Resource tracing is enabled when the feature list contains DumpItem.Resources. The
		// handlers resolve against the configured base URL and the input's system ID.
		boolean traceEnabled = config.getFeatures() != null && config.getFeatures().contains(DebugDump.DumpItem.Resources);
		return new UrlHandlerSet(traceEnabled, config.getBaseUrl(), source.getSystemId(), config, appLog);
	}

	public final int getCurrentPage() {
		return currentPage;
	}

	public final int getTotalPages() {
		return totalPages;
	}

	/**
	 * Returns the number of laid out pages.
	 */
	public final int getLayoutedPages() {
		return layoutedPages;
	}

	/**
	 * Null and duplicate listeners are ignored, and the list is created on the first add.
	 */
	public final void addProgressListener(ProgressEventListener listener) {
		if (listener != null) {
			if (progressListeners == null) {
				progressListeners = new ArrayList<ProgressEventListener>();
			}
			if (!progressListeners.contains(listener)) {
				progressListeners.add(listener);
			}
		}
	}

	/**
	 * Removing a null or unknown listener, or removing before any add, does nothing.
	 */
	public final void removeProgressListener(ProgressEventListener listener) {
		if (listener != null) {
			if (progressListeners != null) {
				progressListeners.remove(listener);
			}
		}
	}

	/**
	 * Each of these getters returns null, not an empty array, when its observer was not created.
	 */
	public final ExceedingContent[] getExceedingContent() {
		return exceedingContent == null ? null : exceedingContent.getExceedingContents();
	}

	public final MissingResource[] getMissingResources() {
		return missingResources == null ? null : missingResources.getMissingResources();
	}

	public final Connection[] getConnections() {
		return connectionObserver == null ? null : connectionObserver.getConnections();
	}

	public final String getConversionName() {
		return conversionName;
	}

	public final void setLicense(License key) {
		this.licenseInfo = key;
	}

	public final void setFeatureSet(FeatureSet feature) {
		featureSet = feature;
	}

	protected void setConversionName(String name) {
		this.conversionName = name;
	}

	/**
	 * A handler that already has a referer keeps it. Otherwise the document's base URI is used, if
	 * non-empty.
	 */
	private void addReferer(CoreDocumentImpl document) {
		for (DefaultURLHandler handler : conversionContext.getHandlers()) {
			if (handler.getRequestProperty("referer") == null) {
				String referer = document.getBaseURI();
				if (TextUtils.isNotEmpty(referer)) {
					handler.putRequestProperty("referer", referer);
				}
			}
		}
	}

	/**
	 * For example, begin with "job1" logs "Begin of Conversion: job1", and end with an empty name
	 * logs "End of Conversion.".
	 */
	public void logBeginOrEnd(boolean begin, String name) {
		StringBuilder sb = new StringBuilder();
		if (begin) {
			sb.append("Begin");
		} else {
			sb.append("End");
		}
		sb.append(" of ").append("Conversion");
		if (TextUtils.isNotEmpty(name)) {
			sb.append(": ");
			sb.append(name);
		} else {
			sb.append(".");
		}
		getLog().info(sb.toString());
	}

	public void warn2(String message) {
		getLog().warn(message);
	}

	protected void checkAbortReason(ViewRoot viewRoot, ConversionSettings config) throws PDFreactorException {
		// concatenate abort reason
		DallaTorException abort = getAbortException();
		// Precedence: the recorded abort, then the view's terminating exception, then the first
		// missing-resource exception, then interruption.
		if (abort == null && viewRoot != null) {
			abort = viewRoot.getTerminatingException();
		}

		if (abort == null && missingResources != null && missingResources.hasMissingResources()) {
			abort = missingResources.getFirstException();
		}

		// Without a view, Thread.interrupted() is consulted, which also clears the thread's
		// interrupt flag.
		if (abort instanceof com.dallator.util.exceptions.InterruptedException || (abort == null && (viewRoot != null ? viewRoot.isAborted() : Thread.interrupted()))) {
			abort = new TerminationException("Thread interrupted");
		}

		if (abort != null) {
			// concatenate abort reason
			StringBuilder buffer = new StringBuilder("Rendering aborted");
			// The log line joins every message in the cause chain, using the class name for blank
			// ones. For example, an abort "X" caused by an IOException with an empty message logs
			// "Rendering aborted: X: IOException".
			Throwable cause = abort;
			String customId = null;

			// The name attached to the thrown exception is getLocale2() trimmed, or null when that
			// is empty or there is no config.
			if (config != null && TextUtils.isNotEmpty(config.getLocale2())) {
				customId = config.getLocale2().trim();
			}

			do {
				buffer.append(": ").append((TextUtils.isEmpty(cause.getMessage()) || TextUtils.isEmpty(cause.getMessage().trim())) ? cause.getClass().getSimpleName() : cause.getMessage());
				cause = cause.getCause();
			} while (cause != null);
			getLog().error(buffer.toString());

			// Product exceptions keep their type, JavaScript terminations become
			// TerminationException, and the rest become InternalException, keeping the cause when
			// one exists.
			if (abort instanceof PDFreactorException) {
				throw ((PDFreactorException) abort).withConversionName(customId);
			} else if (abort instanceof TerminatedByJavaScriptException) {
				throw new TerminationException(abort.getMessage());
			} else if (abort.getCause() != null && (abort instanceof DallaTorException)) {
				throw new InternalException(abort.getMessage(), abort.getCause()).withConversionName(customId);
			} else {
				throw new InternalException(abort);
			}
		}
	}

	/**
	 * Returns null and strings valid both as URI and as URL unchanged. Otherwise it tries a
	 * cleaned form: if that passes both checks, it warns and returns it; if not, it warns and
	 * returns the original.
	 */
	static final String validateUri(String uriString, Log log, String name) {
		if (uriString != null) {
			try {
				new URI(uriString).toString();
				new URL(uriString).toString();
			} catch (Exception e) {
				// uri invalid; try to correct it
				String uriCorrected = null;
				try {
					uriCorrected = SecurityContext.trusted().getCleanURI(uriString).toString();
				} catch (Exception e2) {
				}
				// If cleaning failed, uriCorrected is null, the URI constructor throws, and the
				// original is kept with an "is invalid" warning.
				try {
					new URI(uriCorrected).toString();
					new URL(uriCorrected).toString();
					log.warn(name + " was invalid. Corrected \"" + uriString + "\" to \"" + uriCorrected + "\"");
					uriString = uriCorrected;
				} catch (Exception e3) {
					// still not valid, leave as is
					log.warn(name + " is invalid: \"" + uriString +  "\"");
				}
			}
		}
		return uriString;
	}

	/**
	 * Tells the progress tracking about the current page view.
	 * @param viewRoot the current page view.
	 */
	protected final void setProgressViewRoot(ViewRoot viewRoot) {
		progressTracker.setViewRoot2(viewRoot);
	}

	/**
	 * With a license set, this returns the license's max page count rather than the runtime's
	 * processor count.
	 */
	protected int getProcessorCount() {
		if (licenseInfo != null) {
			return licenseInfo.getMaxPageCount();
		}
		return AppContexts.getProcessorCount();
	}

	/**
	 * Sets up the shrink to fit for the given viewroot.
	 * @param viewRoot the viewRoot to set it up for.
	 * @param config the conversion settings.
	 */
	protected float applyShrinkToFit(ViewRoot viewRoot, ConversionSettings config, float contentScale) throws PDFreactorException {
		// For tagged output, the view is prepared for shrinking and, if its DPI is not 96, fully
		// relaid out and checked for aborts. A content scale other than 1 is then applied, and the
		// returned scale is divided by the view's scale factor.
		if (config.isTagged()) {
			// recompute factor if necessary
			log.debug("Calculating pixels per inch shrink to fit");
			viewRoot.prepareShrinkLayout();
			if (viewRoot.getDpi() != 96f) {
				log.debug("Relayouting at " + viewRoot.getDpi() + "ppi");
				viewRoot.fullRelayout();
				checkAbortReason(viewRoot, config);
			}
		}

		// For example, a factor of 1.25 is logged as 100 / 1.25 = 80 percent.
		float cssFactor = viewRoot.getContentScale();
		if (cssFactor != 1f) {
			log.debug("Scaling content to " + NumberFormatter.formatDecimals(100.0 / cssFactor, 2, false, true) + "%");
			viewRoot.setContentScale(cssFactor);
			contentScale /= viewRoot.getScaleFactor();
		}

		return contentScale;
	}

	/**
	 * Fills in missing metadata of the given conversion settings from the document.
	 * @param config the render settings.
	 * @param document the document.
	 * @param licenseKey the license key.
	 * @param conformance the specified conformance.
	 * @throws PDFreactorPDFConformanceException if there was an error during the conversion.
	 */
	protected void fillConformanceInfo(ConversionSettings config, CSSStyledDocument document,License licenseKey, PdfConformance conformance) throws PDFreactorPDFConformanceException {
		// Document titles, authors, subjects and keywords are joined with ", ". Each one is filled
		// only when the configuration left it unset and the document provides values (keywords
		// are held in the outputFileName field).
		if (config.getTitle() == null) {
			// joinStrings returns null for an empty array, so a document with no titles leaves the
			// title null.
			String[] titles = document.getTitles();
			if (titles != null) {
				config.setTitle(AbstractConverter.joinStrings(titles, ", "));
			}
		}
		if (config.getAuthor() == null) {
			String[] creators = document.getAuthors();
			if (creators != null) {
				config.setAuthor(AbstractConverter.joinStrings(creators, ", "));
			}
		}
		if (config.getSubject() == null) {
			String[] subjects = document.getSubjects();
			if (subjects != null) {
				config.setSubject(AbstractConverter.joinStrings(subjects, ", "));
			}
		}
		if (config.getOutputFileName() == null) {
			String keywords[] = document.getKeywords();
			if (keywords != null) {
				config.setOutputFileName(joinStrings(keywords, ", "));
			}
		}
	}

	public static String joinStrings(String[] data, String joiner) {
		// Null or empty input gives null, and a single element is returned as it is.
		if (data == null || data.length == 0) {
			return null;
		}
		if (data.length == 1) {
			return data[0];
		}
		// A null joiner concatenates with no separator. For example, {"a","b","c"} with ", " gives
		// "a, b, c". A null first element among several throws from the StringBuilder constructor.
		StringBuilder joined = new StringBuilder(data[0]);
		for (int i = 1; i < data.length; i++) {
			if(joiner!=null){
				joined.append(joiner);
			}
			joined.append(data[i]);
		}
		return joined.toString();
	}

	/**
	 * Runs initContext first, so that the API handler exists for fetching a key from a URL. The
	 * License is always built and stored, with a null source when no key is set or loading failed.
	 */
	public License loadLicense(RenderSettings config, InputSource input, Application app) {
		initContext(config, input);

		String keyUri = config.getLicenseKey();
		InputSource licenseKey = null;
		if (keyUri != null) {
			// A URL key is opened through the untrusted context as a LICENSEKEY resource, and a
			// failure only logs a resource warning.
			if (Diagnostics.isUrl(keyUri)) {
				try {
					URL keyUrl = SecurityContext.untrusted().withResourceType(ResourceType.LICENSEKEY).newURL(keyUri, conversionContext.getApiHandler());
					licenseKey = new InputSource(keyUrl.openStream());
				} catch (IOException e) {
					log.resourceWarning(ResourceType.LICENSEKEY, "License key could not be loaded", keyUri, e);
				}
			} else {
				// Text that is not a URL is taken as the key content itself.
				licenseKey = new InputSource(new StringReader(keyUri));
			}
		}

		licenseInfo = new License(licenseKey, getLicenseMode(), app);
		return licenseInfo;
	}

	/**
	 * The handler set is rebuilt when none exists or whenever a feature set is present. The
	 * missing-resource collector is created at most once per converter, when observation or link
	 * validation is on, and listens to resource warnings.
	 */
	private void initContext(RenderSettings config, InputSource source) {
		if (conversionContext == null || featureSet != null) {
			conversionContext = createConversionContext(config, source, log);
		}

		if (missingResources == null && (config.isObserveMissingResources() || config.isLinkValidation())) {
			missingResources = new MissingResourceCollector(log, config.isObserveMissingResources(), config.isLinkValidation());
			log.getResourceWarningHandler().addListener(missingResources);
		}
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Synchronized together with getAbortException, so threads see one value; later errors are
	 * dropped.
	 */
	public final synchronized void recordAbort(final DallaTorException error) {
		if (abortException == null) {
			abortException = error;
		}
	}

	public final synchronized DallaTorException getAbortException() {
		return abortException;
	}

	/**
	 * Dumps final contents to the debug file.
	 */
	public final void dumpDebugFiles() {
		// Attaches the remaining content and writes the archive only when the dump has a path. A
		// successful write is logged at error level, and an I/O failure is logged without
		// rethrowing.
		if (debugDump != null) {
			debugDump.putText(DumpItem.OriginalSource, originalSource);
			attachDebugContent();
			if (debugDump.getPath() != null) {
				try {
					boolean dumpped = debugDump.writeArchive();
					if (dumpped) {
						getLog().error("Dumping debug files to " + debugDump.getPath());
					}
				} catch (IOException e) {
					getLog().throwable(e, "Could not dump debug files");
				}
			}
		}
	}

	/*
	 * append input data
	 */
	public final void appendInputDump(StringBuilder b) {
		// Appends nothing unless a dump exists, holds the original source and the builder is
		// non-null.
		if (debugDump != null) {
			final String doc = (String)debugDump.getContent(DebugDump.DumpItem.OriginalSource);
			if (doc != null && b != null) {
				b.append("\n\n\n");
				b.append("INPUT DOCUMENT DUMP:");
				b.append("\n\n\n");
				b.append(doc);
			}
		}
	}

	/**
	 * Attaches additional contents to the debug dump file.
	 */
	protected void attachDebugContent() {
		// Missing resources and connections get fixed placeholder texts when there are none. The
		// resource cache is zipped only when one exists, and the configuration is serialised to
		// JSON only when Jackson is available; a serialisation error stores its description
		// instead.
		if (debugDump != null) {
			String missing = Diagnostics.describeMissingResources(getMissingResources());
			String urls = Diagnostics.describeConnections(getConnections());

			debugDump.putText(DumpItem.MissingResources, missing != null ? missing : "No resources missing");
			debugDump.putText(DumpItem.Connections, urls != null ? urls : "No URL connections attempted");
			debugDump.putText(DumpItem.Log, getConversionLog());

			if (conversionContext != null && conversionContext.getResourceCache() != null) {
				debugDump.putBytes(DumpItem.Resources, conversionContext.getResourceCache().getZipBytes());
			}
			if (log != null) {
				attachAuxiliaryLog(DebugDump.DumpItem.LogCss, ResourceType.STYLESHEET);
				attachAuxiliaryLog(DebugDump.DumpItem.LogJavaScript, ResourceType.SCRIPT);
			}
			// render configuration
			if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.JACKSON, log, "debug configuration attachment")) {
				String conf;
				try {
					conf = ConfigurationJson.toJson(getConfiguration());
				} catch (IOException e) {
					conf = "Could not serialize configuration: " + TextUtils.describeException(e);
				}
				debugDump.putText(DumpItem.Configuration, conf);
			}
		}

	}

	/**
	 * Collects auxiliary log entries and appends to the debug dump,
	 * with the given item and event type.
	 * @param dumpItem the item index to use.
	 * @param type the log event type to add.
	 */
	private void attachAuxiliaryLog(DumpItem dumpItem, ResourceType type) {
		// Only auxiliary logs that are RecordQueueLogger instances are formatted; other kinds are
		// skipped.
		QueueLogger auxiliary = log.getAuxiliaryLog(type.name());
		if (auxiliary != null && auxiliary instanceof RecordQueueLogger) {
			StringBuilder formatted = LogRecordConverter.formatRecords((RecordQueueLogger) auxiliary);
			if (formatted != null) {
				debugDump.putText(dumpItem, formatted.toString());
			}
		}
	}

	/**
	 * Forwards changes of the progress model to the registered progress listeners
	 * and aborts the current view when a listener requests termination.
	 */
	private class ProgressTracker implements ChangeListener {
		/**
		 * The progress object is reused for every event.
		 */
		private ConversionProgress progress = new ConversionProgress();
		private ViewRoot viewRoot = null;

		public ProgressTracker() {
			progressModel.addChangeListener(this);
		}

		/**
		 * A null view leaves termination requests without a view to abort.
		 */
		public void setViewRoot2(ViewRoot viewRoot) {
			this.viewRoot = viewRoot;
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// add stored model to the event and fire
			if (progressListeners != null) {
				// An empty list is replaced by null, so later changes return at the first check
				// until a listener is added again.
				if (progressListeners.isEmpty()) {
					progressListeners = null;
				} else {
					progress.update(progressModel.getValue(), progressModel.getMaximum(), PROGRESS_MESSAGES[progressModel.getCurrentStep()]);
					// Listeners are copied first, so a listener may add or remove listeners during
					// dispatch without disturbing the loop.
					Object[] listeners = progressListeners.toArray();
					for (int item = 0; item < listeners.length; item++) {
						((ProgressEventListener) listeners[item]).progress(progress);
						// After each listener, a termination message records a
						// TerminationException and aborts the view. This happens only while a view
						// is set, and recordAbort keeps only the first abort.
						if (viewRoot != null && progress.getTerminationMessage() != null) {
							recordAbort(new TerminationException(progress.getTerminationMessage()));
							viewRoot.abort();
						}
					}
				}
			}
		}
	}

	/**
	 * Reports layout passes to the log and to the progress model.
	 */
	protected class LayoutListener implements SizeListener {

		public LayoutListener() {
		}

		/**
		 * For example, pass 0 of 3 logs "Layout phase 1 of 3 reached.", and pass 3 of 3 logs that
		 * phase 3 completed. Pass 1 moves the model to the view step, and pass 2 starts the layout
		 * step with a fresh range model.
		 */
		@Override
		public void notifyUpdate(int pass, int totalPasses) {
			if (pass != totalPasses) {
				log.debug("Layout phase " + (pass+1) + " of " + totalPasses + " reached.");
			} else {
				log.debug("Layout phase " + totalPasses + " of " + totalPasses + " completed.");
			}
			switch (pass) {
			case 1:
				progressModel.gotoStep(PHASE_VIEW);
				break;
			case 2:
				progressModel.setStep(PHASE_LAYOUT, new DefaultBoundedRangeModel());
				break;
			}
		}

		/**
		 * Both the logged numbers and the progress range are shifted by adjustPageIndex.
		 */
		@Override
		public void notifyReset(int startingPage, int pageCount) {
			log.debug("Layouting page " + adjustPageIndex(startingPage, 0) + " of ~" + adjustPageIndex(pageCount, 0));
			progressModel.setRange(adjustPageIndex(startingPage, 0), adjustPageIndex(pageCount, 0));
		}
	}

	/**
	 * For example, with an offset of 2, page 5 and base 0 give 7. With an offset of 0, the page is
	 * returned unchanged and baseOffset is ignored. documentModel must be set.
	 */
	protected int adjustPageIndex(int page, int baseOffset) {
		int offset = documentModel.toPageIndex(0);
		return 	offset > 0 ? page + offset + baseOffset : page;
	}

	/**
	 * Runs the prepaint plugin named by the system property
	 * "com.dallator.pdfreactor.plugin.prepaint" on the given view, if set.
	 * The plugin instance is created once and reused.
	 * @param viewRoot the view to pass to the plugin.
	 */
	protected void runPrepaintPlugin(final ViewRoot viewRoot) {
		// Any exception, including one from execute, is recorded as an abort with the instantiate
		// message and not thrown. The next abort check then raises it.
		try {
			if (PREPAINT_PLUGIN_CLASS != null) {
				if (prepaintPlugin == null) {
					prepaintPlugin = (ConversionStep)Class.forName(PREPAINT_PLUGIN_CLASS).newInstance();
				}
				if (prepaintPlugin != null) {
					prepaintPlugin.execute(viewRoot);
				}
			}
		}  catch (Exception e) {
			recordAbort(new EnvironmentException("Could not instantiate the prepaint plugin: " + TextUtils.describeExceptionWith(e, false, ": ")));
		}
	}

	 /**
	  * Both modes depend only on whether the respective library is available at runtime.
	  */
	 protected boolean isPreviewMode() {
		 return Diagnostics.isBatikAvailable();
	 }

	 protected boolean isInlineMode() {
		 return Diagnostics.isOkapiAvailable();
	 }

	 /**
	  * Returns true if a source map has been set.
	  */
	 protected boolean hasSourceMap() {
		 return sourceMap != null;
	 }

	 /**
	  * As a holder class, its VM name and version are looked up only when versionText is first
	  * read.
	  */
	 private static final class VersionHolder {
		 public static final String versionText = ClassNames.getVmName() + " (" + ClassNames.getVmVersion() + ")";
	 }

	 /**
	  * Applies the per-job CSS settings to the parsed DOM; a null DOM is ignored. The validation
	  * mode comes from getFontMatching and the support-query mode from getFontStyle, each falling
	  * back to the defaults below.
	  */
	 private void configureCssOptions(PSVIDocumentImplExt vDoc, ConversionSettings config) {
		 if (vDoc != null) {
			 // apply css settings
			 CssPropertyValidator.ValidationMode mode = config.getFontMatching();
			 vDoc.setCssValidationMode(mode != null ? mode : DEFAULT_CSS_VALIDATION);
			 mode = config.getFontStyle();
			 vDoc.setCssSupportQueryMode(mode != null ? mode : DEFAULT_CSS_QUERY_MODE);
			 // The quirk flags come from getFontEmbedding and getFontSubsetting, as the code reads
			 // them.
			 vDoc.getQuirks().setCaseSensitiveClassSelectors(config.getFontEmbedding());
			 vDoc.getQuirks().setIfcLineHeightAsMinimum(config.getFontSubsetting());
			 // Source info is enabled only when inspect settings exist and are enabled. The
			 // feature filter wraps featureSet, which may be null.
			 vDoc.setSourceInfoEnabled(config.getInspectSettings() != null && config.getInspectSettings().isEnabled());
			 vDoc.setCssFeatureManager(new ProprietaryFeatureFilter(featureSet));
		 }
	 }

	 /**
	  * Fallbacks used by configureCssOptions when the settings give no mode.
	  */
	 public static final CssPropertyValidator.ValidationMode DEFAULT_CSS_VALIDATION = CssPropertyValidator.ValidationMode.RO_THIRD_PARTY;
	 public static final CssPropertyValidator.ValidationMode DEFAULT_CSS_QUERY_MODE = CssPropertyValidator.ValidationMode.fallbackMode;

	 /**
	  * Read once, when the class is initialised, so later changes to the system property have no
	  * effect.
	  */
	 private static final String PREPAINT_PLUGIN_CLASS = System.getProperty("com.dallator.pdfreactor.plugin.prepaint");

	 /**
	  * Reads the internal XHTML sheet's bytes once, on first use. A read failure leaves the bytes
	  * null, and they are still passed to StyleSheetCache.load.
	  */
	 private static class StyleSheetHolder {
		 private static final URL styleSheetUrl = SecurityContext.trusted().withResourceType(ResourceType.INTERNAL).getResource(Placeholder.class, "pdfreactor-xhtml.css");
		 private static final byte[] styleSheetBytes;
		 static {
			 byte[] bytes = null;
			 try {
				 bytes = ResourceIo.readUrlBytes(styleSheetUrl);
			 } catch (IOException e) {
				 // ignored
			 }
			 styleSheetBytes = bytes;
		 }

		 public static CSSStyleSheetImpl loadStyleSheet() throws IOException {
			 CSSStyleSheetImpl sheet = StyleSheetCache.load(styleSheetUrl, styleSheetBytes);
			 // The sealed check means the sheet's SourceInfo is labelled "PDF Style Sheet" only
			 // the first time a given unsealed instance is seen.
			 if (sheet.isSourceInfoEnabled()) {
				 SourceInfo info = sheet.getSourceInfo();
				 if (!info.isSealed()) {
					 info.setIdentifier("PDF Style Sheet");
					 info.seal();
				 }
			 }
			 return sheet;
		 }
	 }

	 /**
	  * Tells the script processor why to stop: TIMEOUT for a TimeoutException, INTERRUPTED for any
	  * other recorded or view exception, and null when there is none.
	  */
	 private final class TerminationSupplier implements Supplier<TerminationReason> {
		 private final ViewRoot viewRoot;
		 public TerminationSupplier(ViewRoot viewRoot) {
			 this.viewRoot = viewRoot;
		 }
		 @Override
		 public TerminationReason get() {
				 DallaTorException exception = getAbortException();
				 if (exception == null) {
					 exception = viewRoot.getTerminatingException();
				 }

				 if (exception != null) {
					 return exception instanceof TimeoutException ? TerminationReason.TIMEOUT : TerminationReason.INTERRUPTED;
			 }
			 return null;
		 }
	 }

	 /**
	  * Follows the same precedence and message building as checkAbortReason, but returns the
	  * exception instead of throwing it and logs to the view's log. The name comes from the
	  * constructor argument rather than a config.
	  */
	 private final class AbortExceptionSupplier implements Supplier<DallaTorException> {
		 private final ViewRoot viewRoot;
		 private final String conversionName;

		 public AbortExceptionSupplier(ViewRoot viewRoot, String conversionName) {
			 this.viewRoot = viewRoot;
			 this.conversionName = conversionName;
		 }

		 @Override
		 public DallaTorException get() {
			 // concatenate abort reason
			 DallaTorException abort = getAbortException();
			 if (abort == null && viewRoot != null) {
				 abort = viewRoot.getTerminatingException();
			 }

			 if (abort == null && missingResources != null && missingResources.hasMissingResources()) {
				 abort = missingResources.getFirstException();
			 }

			 if (abort instanceof com.dallator.util.exceptions.InterruptedException || (abort == null && (viewRoot != null ? viewRoot.isAborted() : Thread.interrupted()))) {
				 abort = new TerminationException("Thread interrupted");
			 }

			 if (abort != null) {
				 // concatenate abort reason
				 StringBuilder buffer = new StringBuilder("Rendering aborted");
				 Throwable cause = abort;
				 String customId = null;

				 // The name is trimmed only when non-empty; otherwise it stays null.
				 if (conversionName != null && TextUtils.isNotEmpty(conversionName)) {
					 customId = conversionName.trim();
				 }

				 do {
					 buffer.append(": ").append((TextUtils.isEmpty(cause.getMessage()) || TextUtils.isEmpty(cause.getMessage().trim())) ? cause.getClass().getSimpleName() : cause.getMessage());
					 cause = cause.getCause();
				 } while (cause != null);
				 viewRoot.getLog().error(buffer.toString());

				 if (abort instanceof PDFreactorException) {
					 return ((PDFreactorException) abort).withConversionName(customId);
				 } else if (abort instanceof TerminatedByJavaScriptException) {
					 return new TerminationException(abort.getMessage());
				 } else if (abort.getCause() != null ) {
					 return new InternalException(abort.getMessage(), abort.getCause()).withConversionName(customId);
				 } else {
					 return new InternalException(abort);
				 }
			 }
			 // no abort reason
			 return null;
		 }
	 }
}
