/*
 * Turns a Configuration into engine settings, runs one document conversion with them and keeps the
 * results for the caller. createSettings maps the security, network, attachment, error-policy and
 * user-agent options. fillSettings adds everything else, from fonts and scripts to PDF output
 * options, plus the comment and change rendering values held in this object's fields. convert
 * checks the environment, builds logging, loads and checks the license, fills the settings, takes
 * a conversion slot, schedules a timeout and runs either a PDF or an image renderer. It then
 * stores page counts, observed content and connections in fields that the getters read. Unlicensed
 * configuration values are found by reflection and cleared on the configuration itself, after
 * which the settings are rebuilt.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.util2.AppContexts;
import com.dallator.context.Application;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.css.properties.CssPropertyValidator.ValidationMode;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Configuration.ColorSpaceSettings;
import com.dallator.pdfreactor.Configuration.ContinuousOutput;
import com.dallator.pdfreactor.Configuration.Cookie;
import com.dallator.pdfreactor.Configuration.CssPropertySupport;
import com.dallator.pdfreactor.Configuration.Doctype;
import com.dallator.pdfreactor.Configuration.ErrorPolicy;
import com.dallator.pdfreactor.Configuration.JavaScriptSettings;
import com.dallator.pdfreactor.Configuration.KeyValuePair;
import com.dallator.pdfreactor.Configuration.LogLevel;
import com.dallator.pdfreactor.Configuration.MediaFeatureValue;
import com.dallator.pdfreactor.Configuration.MergeMode;
import com.dallator.pdfreactor.Configuration.NetworkSettings;
import com.dallator.pdfreactor.Configuration.OutputFormat;
import com.dallator.pdfreactor.Configuration.OutputType;
import com.dallator.pdfreactor.Configuration.PageOrder;
import com.dallator.pdfreactor.Configuration.PdfScriptAction;
import com.dallator.pdfreactor.Configuration.QuirksMode;
import com.dallator.pdfreactor.Configuration.ResolutionUnit;
import com.dallator.pdfreactor.Configuration.SecurityDefaults;
import com.dallator.pdfreactor.Configuration.SecuritySettings;
import com.dallator.pdfreactor.Configuration.SegmentationSettings;
import com.dallator.pdfreactor.Configuration.ViewerPreferences;
import com.dallator.pdfreactor.Exceptions.EnvironmentException;
import com.dallator.pdfreactor.Exceptions.MissingDependencyException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.TerminationException;
import com.dallator.pdfreactor.Exceptions.TimeoutException;
import com.dallator.pdfreactor.JavaScriptRecord;
import com.dallator.pdfreactor.OutputItemGroup;
import com.dallator.pdfreactor.Record;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.ConsoleLogger;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.contentobserver.LogRecordConverter;
import com.dallator.pdfreactor.contentobserver.MissingResource;
import com.dallator.pdfreactor.conversion2.BufferedLogHandler;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.pdfreactor.text.logging.Slf4jBridge;
import com.dallator.pdfreactor.events.OutputStreamProvider;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.feature.ConversionSlots;
import com.dallator.pdfreactor.feature.ConversionSlots2;
import com.dallator.pdfreactor.feature.Feature;
import com.dallator.pdfreactor.feature.FeatureRegistry;
import com.dallator.pdfreactor.feature.FeatureSet;
import com.dallator.pdfreactor.feature.License;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.pdfreactor.util.verapdf.VeraPdfSupport;
import com.dallator.security.StrictSecurityManager;
import com.dallator.security.StrictSecurityManager.Rule;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.TimeoutManager;
import com.dallator.util.exceptions.MissingLibraryException;
import com.dallator.util.logging.ConsoleInterceptor;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.util.logging.MulticastLogHandler;
import com.dallator.util.logging.RecordQueueLogger;
import com.dallator.util.logging.ResourceLogger;
import com.dallator.util.logging.SecureLogSink;
import com.dallator.util.url.httpclient.HttpClientFactory;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.bom.script.JSScriptInfo;
import com.dallator.xml.core.bom.script.JSScriptInfo.JSScriptType;
import com.dallator.xml.core.bom.script.JsDebug;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.bom.script.JsSettings.JavaScriptEngine;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.model.style.MediaFeature.MediaFeatureName;
import com.dallator.xml.core.styles.StyleResources;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.comments.CommentConfig;

import java.awt.AWTError;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * Each instance is bound to one Configuration. It keeps mutable state that convert and
 * fillSettings write without synchronization: results, the error message, comment and change
 * options, and log handlers.
 */
public class ConversionController {

    static {
        // Runs once when the class is loaded. It registers an availability checker for this
        // library constant with LibraryToolkit, so later library checks can call it.
        LibraryToolkit.registerChecker(LibraryToolkit.Lib.VERA_PDF, VeraPdfSupport::isAvailable);
    }

    /**
     * Set only when convert catches an Exception, to that exception's toString(). A later
     * successful run on the same instance does not clear it.
     */
    private String errorMessage = null;
    /**
     * Filled from the converter after a successful conversion, together with the missing resources
     * and connections below. Each stays null until then.
     */
    private ExceedingContent[] exceedingContent = null;
    private MissingResource[] missingResources = null;
    private Connection[] connections = null;
    /**
     * Page count from the converter: getLayoutedPages on the segmented path, getCurrentPage
     * otherwise. getResult(false) returns it.
     */
    private int resultCount = 0;
    /**
     * getTotalPages of the converter, returned by getResult(true).
     */
    private int alternateResultCount = 0;
    /**
     * Taken from conv.getConversionName() after a successful conversion.
     */
    private String outputName = null;
    /**
     * Feature set built from the license in checkLicense and handed to the converter through
     * setFeatureSet. It is null until a conversion has loaded a license.
     */
    private FeatureSet licenseInfo = null;

    /**
     * The constructor sets this from the built-in bubble styles. fillSettings may replace it, and
     * it reaches the settings through setUserCss.
     */
    private InputSource bubbleStyleSheet;
    /**
     * Starts as the built-in comment styles and reaches the settings through setTransformSource.
     */
    private InputSource commentStyleSheet;

    /**
     * Replaced by a new CommentConfig only when engine settings carry comment settings.
     */
    private CommentConfig commentSettings = CommentConfig.ANNOTATION;

    /**
     * Comment display mode: 1 unless a configured display mode replaces it. It is passed on
     * through setDpiScale.
     */
    private int commentDisplayMode = 1;

    /**
     * Starts as the built-in change styles and reaches the settings through setCustomStylesheet.
     */
    private InputSource changeStyleSheet;

    private ChangeConfig changeSettings = ChangeConfig.DEFAULT;

    /**
     * Change display mode: 3 unless configured otherwise. It is passed on through setDebugLevel.
     */
    private int changeDisplayMode = 3;

    /**
     * Queue of stylesheet records, capped at the configured maximum number of log lines. Every
     * logger built by configureLogging gets it as a handler, and getRecords reads it back.
     */
    private RecordQueueLogger stylesheetLog;

    /**
     * Console record collector with the same line cap. It is attached to every logger built by
     * configureLogging and read by getJavaScriptRecords.
     */
    private ConsoleLogger contentObserverLog;

    /**
     * Handler attached last to every logger. Its hide-server-details flag follows the
     * untrusted-API option when top-level security settings exist; otherwise it keeps its previous
     * value.
     */
    private Log.HideServerDetailsSettings securityLogFilter = new Log.HideServerDetailsSettings();

    /**
     * Environment problem detected at construction. convert throws it before doing any other work.
     */
    private PDFreactorException initError = null;

    private final Configuration configuration;

    /**
     * Text log buffer that configureLogging attaches as an extra handler. It may be null; then
     * getTextLog returns null and a forced result carries no text log.
     */
    private final BufferedLogHandler textLogSource;

    /**
     * Both record handlers are created before the environment check, so the record getters work
     * even when initialisation failed. On an environment error the three default style sheets stay
     * null.
     */
    public ConversionController(Configuration conf, BufferedLogHandler textLog) {
        configuration = conf;
        textLogSource = textLog;
        stylesheetLog = new RecordQueueLogger(ResourceType.STYLESHEET.name(), configuration.getLogMaxLinesInt());
        contentObserverLog = new ConsoleLogger(configuration.getLogMaxLinesInt());
        initError = Diagnostics.environmentException();
        if (initError != null) {
            return;
        }
        // Default style sheets for changes, bubbles and comments
        changeStyleSheet = new InputSource(StyleResources.changeStyles.toString());
        bubbleStyleSheet = new InputSource(StyleResources.bubbleStyles.toString());
        commentStyleSheet = new InputSource(StyleResources.commentStyles.toString());
    }

    /**
     * Builds a new settings object from the security, network, attachment, debug, error-policy and
     * user-agent options. convert calls it directly before loading the license, and fillSettings
     * calls it when given null.
     */
    public ConversionSettings createSettings() {
        ConversionSettings settings = new ConversionSettings();
        if (configuration.getLicenseKey() != null) {
            settings.setLicenseKey(configuration.getLicenseKey());
        }
        if (configuration.getUrlRewriteSettings() != null) {
            settings.setUrlRewriteSettings(configuration.getUrlRewriteSettings());
        }
        SecuritySettings sSettings = null;
        // A configured user agent's own security settings take precedence. The top-level security
        // settings are used only when no user agent is set.
        if (configuration.getUserAgent() != null) {
            sSettings = configuration.getUserAgent().getConfig().getSecuritySettings();
        } else {
            sSettings = configuration.getSecuritySettings();
        }
        if (sSettings != null) {
            // The flags are copied one to one onto the setters listed here. Null security settings
            // leave every one of them at the settings defaults.
            settings.setAllowExternalXmlParserResources(sSettings.getAllowExternalXmlParserResources());
            settings.setLandscape(sSettings.getAllowRedirects());
            settings.setDebugMode(sSettings.getUntrustedApi());
            settings.setStrictMode((Boolean) sSettings.isHideVersionInfo());
            settings.setTransparent(sSettings.getAllowNonLocalFileUrls());
            settings.setAllowAuthorApiOverrides(sSettings.getAllowAuthorApiOverrides());
            {
                // Defaults are optional inside the security settings. When they are absent, none
                // of the setters in this block is called.
                SecurityDefaults sDefaults = sSettings.getDefaults();
                if (sDefaults != null) {
                    settings.setJavaScriptEnabled(sDefaults.getAllowFileSystemAccess());
                    settings.setLogEnabled(sDefaults.getAllowSameBasePath());
                    settings.setAllowedHosts(sDefaults.getAllowProtocols());
                    // Each address type is converted on its own. Null entries and values that
                    // convert to null are dropped, and if every entry is dropped the setting is
                    // left untouched. For example, [null, X] where X converts becomes a
                    // one-element list.
                    if (sDefaults.getAllowAddresses() != null) {
                        List<StrictSecurityManager.AddressType> list = new LinkedList<StrictSecurityManager.AddressType>();
                        for (Configuration.AddressType value : sDefaults.getAllowAddresses()) {
                            if (value != null) {
                                StrictSecurityManager.AddressType aType = StrictSecurityManager.AddressType.convert(value);
                                if (aType != null) {
                                    list.add(aType);
                                }
                            }
                        }
                        if (list.size() > 0) {
                            settings.setAddressTypes(list);
                        }
                    }
                }
            }
            // Each connection rule becomes a StrictSecurityManager rule, with its action and
            // resource type converted and its priority, host, port, path and case-sensitivity
            // copied. An empty rule list sets nothing.
            if (sSettings.getConnectionRules() != null) {
                List<Rule> rules = new LinkedList<Rule>();
                for (Configuration.ConnectionRule rule : sSettings.getConnectionRules()) {
                    rules.add(new StrictSecurityManager.Rule(StrictSecurityManager.Action.convert(rule.getAction()), rule.getName(),
                            rule.getPriorityAsInt(), rule.getProtocol(), rule.getHost(), rule.getPort(), rule.getPath(),
                            rule.getEntry(), rule.isCaseSensitivePath(), ResourceType.convert(rule.getResourceType())));
                }
                if (rules.size() > 0) {
                    settings.setSecurityRules(rules);
                }
            }
            settings.setTrustAllConnectionCertificates(sSettings.isTrustAllConnectionCertificates());
        }
        NetworkSettings nSettings = null;
        // As with security, a user agent supplies the network settings whole. Credentials and
        // cookies given directly on the configuration are merged in only when no user agent is
        // set.
        if (configuration.getUserAgent() != null) {
            nSettings = configuration.getUserAgent().getConfig().getNetworkSettings();
        } else {
            nSettings = configuration.getNetworkSettings();
            KeyValuePair authentication = configuration.getAuthenticationCredentials();
            if ((authentication != null)) {
                // only create authentication credentials if none exist, i.e.
                // none
                // have been provided by network settings section
                if (nSettings == null || CollectionUtils.isNullOrEmpty(nSettings.getAuthenticationCredentials())) {
                    if (nSettings == null) {
                        nSettings = new NetworkSettings();
                    }
                    nSettings.setAuthenticationCredentials(
                            new Configuration.HttpCredentials().setUsername(authentication.getKey()).setPassword(authentication.getValue()));
                }
            }
            List<KeyValuePair> cookies = configuration.getCookies();
            // Plain cookies are added only when the network settings hold no cookies yet. Each
            // key/value pair becomes a Cookie with that name and value.
            if (CollectionUtils.isNullOrEmpty(cookies) == false) {
                // only create cookies if none exist, i.e. none have been
                // provided by network settings section
                if (nSettings == null || CollectionUtils.isNullOrEmpty(nSettings.getCookies())) {
                    if (nSettings == null) {
                        nSettings = new NetworkSettings();
                    }
                    nSettings.getCookies()
                            .addAll(cookies.stream().map(item -> new Cookie().setName(item.getKey()).setValue(item.getValue())).collect(Collectors.toList()));
                }
            }
            // Raw cookies go through the same emptiness check, but the list may already hold the
            // cookies added just above. With cookies [a=1], raw cookies [b=2] and no network
            // cookies, a=1 is added first; the raw block then sees a non-empty list and adds
            // nothing.
            cookies = configuration.getRawCookies();
            if (CollectionUtils.isNullOrEmpty(cookies) == false) {
                // only create cookies if none exist, i.e. none have been
                // provided by network settings section
                if (nSettings == null || CollectionUtils.isNullOrEmpty(nSettings.getCookies())) {
                    if (nSettings == null) {
                        nSettings = new NetworkSettings();
                    }
                    nSettings.getCookies().addAll(cookies.stream().map(item -> new Cookie().setName(item.getKey()).setValue(item.getValue()))
                            .collect(Collectors.toList()));
                }
            }
        }
        // The network settings are set only when one of the branches above produced them.
        if (nSettings != null) {
            settings.setNetworkSettings(nSettings);
        }
        // convert attachments to new Attachments format
        if (CollectionUtils.isNullOrEmpty(configuration.getAttachments()) == false) {
            List<AttachmentHandler.Attachment> attachments = new LinkedList<AttachmentHandler.Attachment>();
            for (Configuration.Attachment a : configuration.getAttachments()) {
                if (a != null) {
                    attachments.add(new AttachmentHandler.Attachment(a.getData(), a.getUrl(), a.getName(), a.getDescription(), a.getMimeType()));
                }
            }
            settings.setUserStylesheets(attachments);
        }
        // add debug settings
        if (hasDebugSettings()) {
            // The items passed to setFeatures are chosen by DebugDump from the debug settings.
            settings.setFeatures(DebugDump.selectItems(configuration.getDebugSettings()));
        }
        settings.setBaseUrl(configuration.getBaseUrl());
        // This value can be overridden later: TRACE logging below and appending logs in
        // fillSettings both force it to true.
        if (configuration.getContentObserver() != null) {
            settings.setObserveMissingResources(configuration.getContentObserver().isMissingResources());
        }
        // error policies
        if (CollectionUtils.isNullOrEmpty(configuration.getErrorPolicies()) == false) {
            // Each listed policy switches on one settings flag. Null entries and policies without
            // a case here change nothing in this method. The JavaScript and warn-event policies
            // take effect in fillSettings and configureLogging instead.
            for (ErrorPolicy policy : configuration.getErrorPolicies()) {
                if (policy != null) {
                    switch (policy) {
                    case MISSING_RESOURCE:
                        settings.setLinkValidation(true);
                        break;
                    case CONFORMANCE_VALIDATION_UNAVAILABLE:
                        settings.setFailOnConformanceValidationUnavailable(true);
                        break;
                    case IGNORE_INVALID_MERGE_DOCUMENTS_EXCEPTION:
                        settings.setIgnoreInvalidMergeDocuments(true);
                        break;
                    // The LICENSE policy calls the same setter that isThrowLicenseExceptions
                    // triggers in fillSettings, so either one sets it.
                    case LICENSE:
                        settings.setAllowPrint(true);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        if (configuration.getUserAgent() != null) {
            settings.setUserAgent(configuration.getUserAgent());
        }

        // TRACE log level turns on missing-resource observation and hideUi. fillSettings may later
        // reset hideUi from the content observer's connections flag.
        if (isTraceLogLevel()) {
            settings.setObserveMissingResources(true);
            settings.setHideUi(true);
        }
        return settings;
    }

    /**
     * Adds the rest of the configuration to the given settings, or to a new one from
     * createSettings when null, and returns it. It also writes this object's comment and change
     * fields, so it changes controller state as well as the settings.
     */
    public ConversionSettings fillSettings(ConversionSettings settings, Application app) {
        if (settings == null) {
            settings = createSettings();
        }
        if (app != null) {
            settings.setApplication(app);
        }

        // general configuration
        settings.setBookmarksEnabled(configuration.isDisableFontRegistration());
        settings.setKeepStructure(configuration.isDisableSystemFonts());
        settings.setCacheFonts(configuration.isCacheFonts());
        settings.setOutputFormat(configuration.getFontCachePath());
        settings.setLibraryPaths(configuration.getFontDirectories());

        // Font Items
        if (configuration.getFontAliases() != null || configuration.getFonts() != null) {
            List<FontFace2> fontFaces = new LinkedList<FontFace2>();
            // converting font aliases into FontFace2 instances
            if (configuration.getFontAliases() != null) {
                for (Configuration.Font font : configuration.getFontAliases()) {
                    if (font != null) {
                        FontFace2 ff = new FontFace2(font.getFamily());
                        ff.setBold(font.isBold());
                        ff.setItalic(font.isItalic());
                        // An alias adds its source as an alias source. A regular font, below, adds
                        // its source with the "truetype" format and the flag true.
                        ff.addAliasSource(font.getSource());
                        fontFaces.add(ff);
                    }
                }
            }
            // Converting fonts into FontFace2
            if (configuration.getFonts() != null) {
                for (Configuration.Font font : configuration.getFonts()) {
                    if (font != null) {
                        FontFace2 ff = new FontFace2(font.getFamily());
                        ff.setBold(font.isBold());
                        ff.setItalic(font.isItalic());
                        ff.addSource(font.getSource(), "truetype", true);
                        fontFaces.add(ff);
                    }
                }
            }
            if (fontFaces.size() > 0) {
                settings.setFontConfigs(fontFaces);
            }
        }

        settings.setXsltMode(configuration.isXsltMode());

        if (configuration.getCleanupTool() != null) {
            // The cleanup tool becomes a code from 0 to 3 for setImageQuality. Any constant
            // without its own case gets 2, the same as CYBERNEKO. A null tool leaves the setting
            // untouched.
            switch (configuration.getCleanupTool()) {
            case NONE:
                settings.setImageQuality(0);
                break;
            case JTIDY:
                settings.setImageQuality(1);
                break;
            case CYBERNEKO:
                settings.setImageQuality(2);
                break;
            case TAGSOUP:
                settings.setImageQuality(3);
                break;
            default:
                settings.setImageQuality(2);
            }
        }
        if (configuration.getDocumentType() != null) {
            // Document types map to the legacy doctype constants. Unlisted types get the default
            // constant, and a null type leaves the doctype unset.
            switch (configuration.getDocumentType()) {
            case AUTODETECT:
                settings.setDoctype(PDFreactorLegacy.DOCTYPE_AUTODETECT);
                break;
            case HTML5:
                settings.setDoctype(PDFreactorLegacy.DOCTYPE_HTML5);
                break;
            case XHTML:
                settings.setDoctype(PDFreactorLegacy.DOCTYPE_XHTML);
                break;
            case XML:
                settings.setDoctype(PDFreactorLegacy.DOCTYPE_XML);
                break;
            default:
                settings.setDoctype(PDFreactorLegacy.DOCTYPE_DEFAULT);
                break;
            }
        }
        if (configuration.getPostTransformationDocumentType() != null) {
            // Same mapping as above, applied to the post-transformation type and written as the
            // doctype fallback.
            switch (configuration.getPostTransformationDocumentType()) {
            case AUTODETECT:
                settings.setDoctypeFallback(PDFreactorLegacy.DOCTYPE_AUTODETECT);
                break;
            case HTML5:
                settings.setDoctypeFallback(PDFreactorLegacy.DOCTYPE_HTML5);
                break;
            case XHTML:
                settings.setDoctypeFallback(PDFreactorLegacy.DOCTYPE_XHTML);
                break;
            case XML:
                settings.setDoctypeFallback(PDFreactorLegacy.DOCTYPE_XML);
                break;
            default:
                settings.setDoctypeFallback(PDFreactorLegacy.DOCTYPE_DEFAULT);
            }
        }
        settings.setLocale2(configuration.getConversionName());
        // User style sheets and integration style sheets are converted the same way but go into
        // different source lists. Resources that toInputSource turns into null are skipped.
        if (CollectionUtils.isNullOrEmpty(configuration.getUserStyleSheets()) == false) {
            for (Configuration.Resource resource : configuration.getUserStyleSheets()) {
                InputSource input = toInputSource(resource);
                if (input != null) {
                    settings.addInputSource(input);
                }
            }
        }
        if (CollectionUtils.isNullOrEmpty(configuration.getIntegrationStyleSheets()) == false) {
            for (Configuration.Resource resource : configuration.getIntegrationStyleSheets()) {
                InputSource input = toInputSource(resource);
                if (input != null) {
                    settings.addExtraInputSource(input);
                }
            }
        }
        // Each XSLT resource becomes a StreamSource from the first of inline content, bytes or URI
        // that is present, checked in that order. A resource with none of these is skipped through
        // continue.
        if (CollectionUtils.isNullOrEmpty(configuration.getXsltStyleSheets()) == false) {
            for (Configuration.Resource resource : configuration.getXsltStyleSheets()) {
                if (resource != null) {
                    StreamSource source = new StreamSource();
                    if (TextUtils.isNullOrEmpty((CharSequence) resource.getContent()) == false) {
                        source.setReader(new StringReader(resource.getContent()));
                    } else if (resource.getData() != null) {
                        source.setInputStream(new ByteArrayInputStream(resource.getData()));
                    } else if (TextUtils.hasText((CharSequence) resource.getUri())) {
                        source.setSystemId(resource.getUri());
                    } else {
                        continue;
                    }
                    settings.addSource(source);
                }
            }
        }
        // User scripts are split into those marked to run before the document's scripts and all
        // others. Each list keeps the configured order.
        if (CollectionUtils.isNullOrEmpty(configuration.getUserScripts()) == false) {
            List<JSScriptInfo> list = null;
            List<JSScriptInfo> listAfter = null;
            for (Configuration.Resource resource : configuration.getUserScripts()) {
                String text = null;
                // Inline content wins over bytes, and bytes are decoded with the default charset
                // of TextUtils. A script with no text but a URI is still kept, with null text.
                if (resource.getContent() != null) {
                    text = resource.getContent();
                } else if (resource.getData() != null) {
                    text = new String(resource.getData(), TextUtils.DEFAULT_CHARSET);
                }
                if ((TextUtils.isNullOrEmpty((CharSequence) text) == false) || (TextUtils.isNullOrEmpty((CharSequence) resource.getUri()) == false)) {
                    JSScriptType type;
                    // JAVASCRIPT_MODULE and JAVASCRIPT_IMPORTMAP subtypes get their own script
                    // types. Every other subtype, null included, runs as a classic script.
                    if (resource.getSubtype() == Configuration.ResourceSubtype.JAVASCRIPT_MODULE) {
                        type = JSScriptType.MODULE;
                    }
                    else if (resource.getSubtype() == Configuration.ResourceSubtype.JAVASCRIPT_IMPORTMAP) {
                        type = JSScriptType.IMPORTMAP;
                    } else {
                        type = JSScriptType.CLASSIC;
                    }
                    JSScriptInfo info = new JSScriptInfo(text, resource.getUri(), type);
                    if (resource.isBeforeDocumentScripts()) {
                        // Each list is created only when first needed, sized to the total number
                        // of scripts. Because both are ArrayLists, the casts below hold, and a
                        // list that was never created leaves its setter uncalled.
                        if (list == null) {
                            list = new ArrayList<JSScriptInfo>(configuration.getUserScripts().size());
                        }
                        list.add(info);
                    } else {
                        if (listAfter == null) {
                            listAfter = new ArrayList<JSScriptInfo>(configuration.getUserScripts().size());
                        }
                        listAfter.add(info);
                    }
                }
            }
            if (list != null) {
                settings.setScripts((ArrayList<JSScriptInfo>) list);
            }
            if (listAfter != null) {
                settings.setExtraScripts((ArrayList<JSScriptInfo>) listAfter);
            }
        }
        settings.setAuthor(configuration.getAuthor());
        settings.setCreator(configuration.getCreator());
        // The keywords value is handed to setOutputFileName as paired here.
        settings.setOutputFileName(configuration.getKeywords());
        settings.setTitle(configuration.getTitle());
        settings.setSubject(configuration.getSubject());
        List<KeyValuePair> customProperties = configuration.getCustomDocumentProperties();
        // Custom properties become a map. Collectors.toMap throws IllegalStateException when two
        // entries share a key and NullPointerException when a value is null.
        if (customProperties != null && customProperties.size() > 0) {
            settings.setDocumentProperties(customProperties.stream().collect(Collectors.toMap(KeyValuePair::getKey, KeyValuePair::getValue)));
        }

        settings.setDefaultLanguage(configuration.getDocumentDefaultLanguage());
        if (configuration.getEncryptionSettings() != null) {
            settings.setEncryptionSettings(configuration.getEncryptionSettings());
        }
        settings.setMergeSettings(configuration.getMergeSettings());
        // The disable flags are negated. For example, isDisableLinks() returning true gives
        // setAddLinks(false).
        settings.setFullCompression(!configuration.isDisablePdfStructureOptimization());
        settings.setAddLinks(!configuration.isDisableLinks());
        settings.setAddBookmarks(!configuration.isDisableBookmarks());

        settings.setAddAttachments(configuration.isAddAttachments());
        settings.setAddOverprint(configuration.isAddOverprint());
        settings.setAddTags(configuration.isAddTags());
        settings.setAddComments(configuration.isAddComments());
        settings.setAddPreviewImages(configuration.isAddPreviewImages());
        settings.setPrintDialogPrompt(configuration.isPrintDialogPrompt());

        // Add PDFScriptAction
        if (CollectionUtils.isNullOrEmpty(configuration.getPdfScriptAction()) == false) {
            // Script actions are keyed by event code in a TreeMap, so a second action for the same
            // trigger replaces the first. Actions with a null or unmapped trigger are dropped, and
            // the map is set even if that leaves it empty.
            Map<Integer, String> actionMap = new TreeMap<Integer, String>();
            for (PdfScriptAction item : configuration.getPdfScriptAction()) {
                Integer event = null;
                if (item.getTriggerEvent() != null) {
                    switch (item.getTriggerEvent()) {
                    case BEFORE_PRINT:
                        event = 4;
                        break;
                    case AFTER_PRINT:
                        event = 5;
                        break;
                    case BEFORE_SAVE:
                        event = 2;
                        break;
                    case AFTER_SAVE:
                        event = 3;
                        break;
                    case OPEN:
                        event = 0;
                        break;
                    case CLOSE:
                        event = 1;
                        break;
                    default:
                        break;
                    }
                }
                if (event != null) {
                    actionMap.put(event, item.getScript());
                }
            }
            settings.setPdfScripts(actionMap);
        }
        // ViewerPreferences
        if (CollectionUtils.isNullOrEmpty(configuration.getViewerPreferences()) == false) {
            // Each preference contributes one power-of-two bit, and the bits are ORed, so repeats
            // are harmless and order does not matter. For example, CENTER_WINDOW (65536) with
            // HIDE_TOOLBAR (4096) gives 69632. Null entries and constants without a case add 0.
            int viewPreference = 0;
            for (ViewerPreferences item : configuration.getViewerPreferences()) {
                if (item != null) {
                    int itemPreference = 0;
                    switch (item) {
                    case CENTER_WINDOW:
                        itemPreference = 65536;
                        break;
                    case DIRECTION_L2R:
                        itemPreference = 4194304;
                        break;
                    case DIRECTION_R2L:
                        itemPreference = 8388608;
                        break;
                    case DISPLAY_DOC_TITLE:
                        itemPreference = 131072;
                        break;
                    case DUPLEX_FLIP_LONG_EDGE:
                        itemPreference = 268435456;
                        break;
                    case DUPLEX_FLIP_SHORT_EDGE:
                        itemPreference = 134217728;
                        break;
                    case DUPLEX_SIMPLEX:
                        itemPreference = 67108864;
                        break;
                    case FIT_WINDOW:
                        itemPreference = 32768;
                        break;
                    case HIDE_MENUBAR:
                        itemPreference = 8192;
                        break;
                    case HIDE_TOOLBAR:
                        itemPreference = 4096;
                        break;
                    case HIDE_WINDOW_UI:
                        itemPreference = 16384;
                        break;
                    case NON_FULLSCREEN_PAGE_MODE_USE_NONE:
                        itemPreference = 262144;
                        break;
                    case NON_FULLSCREEN_PAGE_MODE_USE_OC:
                        itemPreference = 2097152;
                        break;
                    case NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES:
                        itemPreference = 524288;
                        break;
                    case NON_FULLSCREEN_PAGE_MODE_USE_THUMBS:
                        itemPreference = 1048576;
                        break;
                    case PAGE_LAYOUT_ONE_COLUMN:
                        itemPreference = 2;
                        break;
                    case PAGE_LAYOUT_SINGLE_PAGE:
                        itemPreference = 1;
                        break;
                    case PAGE_LAYOUT_TWO_COLUMN_LEFT:
                        itemPreference = 4;
                        break;
                    case PAGE_LAYOUT_TWO_COLUMN_RIGHT:
                        itemPreference = 8;
                        break;
                    case PAGE_LAYOUT_TWO_PAGE_LEFT:
                        itemPreference = 16;
                        break;
                    case PAGE_LAYOUT_TWO_PAGE_RIGHT:
                        itemPreference = 32;
                        break;
                    case PAGE_MODE_FULLSCREEN:
                        itemPreference = 512;
                        break;
                    case PAGE_MODE_USE_ATTACHMENTS:
                        itemPreference = 2048;
                        break;
                    case PAGE_MODE_USE_NONE:
                        itemPreference = 64;
                        break;
                    case PAGE_MODE_USE_OC:
                        itemPreference = 1024;
                        break;
                    case PAGE_MODE_USE_OUTLINES:
                        itemPreference = 128;
                        break;
                    case PAGE_MODE_USE_THUMBS:
                        itemPreference = 256;
                        break;
                    case PICKTRAYBYPDFSIZE_FALSE:
                        itemPreference = 536870912;
                        break;
                    case PICKTRAYBYPDFSIZE_TRUE:
                        itemPreference = 1073741824;
                        break;
                    case PRINTSCALING_APPDEFAULT:
                        itemPreference = 33554432;
                        break;
                    case PRINTSCALING_NONE:
                        itemPreference = 16777216;
                        break;
                    default:
                        break;
                    }
                    viewPreference = viewPreference | itemPreference;
                }
            }
            settings.setViewerPreferences(viewPreference);
        }
        if (configuration.getConformance() != null) {
            // Each conformance constant maps to a fixed integer code. Constants without a case get
            // 0, the same as plain PDF, and a null conformance leaves the code unset.
            switch (configuration.getConformance()) {
            case PDF:
                settings.setConformance(0);
                break;
            case PDFA1A:
                settings.setConformance(1);
                break;
            case PDFA1A_PDFUA1:
                settings.setConformance(61);
                break;
            case PDFA1B:
                settings.setConformance(4);
                break;
            case PDFA2A:
                settings.setConformance(3);
                break;
            case PDFA2A_PDFUA1:
                settings.setConformance(62);
                break;
            case PDFA2B:
                settings.setConformance(6);
                break;
            case PDFA2U:
                settings.setConformance(8);
                break;
            case PDFA3A:
                settings.setConformance(2);
                break;
            case PDFA3A_PDFUA1:
                settings.setConformance(63);
                break;
            case PDFA3B:
                settings.setConformance(5);
                break;
            case PDFA3U:
                settings.setConformance(7);
                break;
            case PDFUA1:
                settings.setConformance(41);
                break;
            case PDFX1A_2001:
                settings.setConformance(21);
                break;
            case PDFX1A_2003:
                settings.setConformance(23);
                break;
            case PDFX3_2002:
                settings.setConformance(22);
                break;
            case PDFX3_2003:
                settings.setConformance(24);
                break;
            case PDFX4:
                settings.setConformance(25);
                break;
            case PDFX4P:
                settings.setConformance(26);
                break;
            default:
                settings.setConformance(0);
                break;
            }
        }
        // The target color space is read here for the default color space and again below for the
        // full color space settings. Null settings or a null target skip this block.
        if (configuration.getColorSpaceSettings() != null && configuration.getColorSpaceSettings().getTargetColorSpace() != null) {
            switch (configuration.getColorSpaceSettings().getTargetColorSpace()) {
            case CMYK:
                settings.setDefaultColorSpace(PDFreactorLegacy.COLOR_SPACE_CMYK);
                break;
            case RGB:
                settings.setDefaultColorSpace(PDFreactorLegacy.COLOR_SPACE_RGB);
                break;
            default:
                settings.setDefaultColorSpace(PDFreactorLegacy.COLOR_SPACE_DEFAULT);
                break;
            }
        }
        if (configuration.getOutputIntent() != null) {
            // Identifier, URL and data are each copied even when null.
            settings.setOutputIntentIdentifier(configuration.getOutputIntent().getIdentifier());
            settings.setOutputIntentUrl(configuration.getOutputIntent().getUrl());
            settings.setOutputIntentData(configuration.getOutputIntent().getData());
        }
        settings.setIgnoreAlpha(configuration.isIgnoreAlpha());
        settings.setValidateConformance(configuration.isValidateConformance());
        if (CollectionUtils.isNullOrEmpty(configuration.getProcessingPreferences()) == false) {
            // Only SAVE_MEMORY_IMAGES has an effect, setting render mode 1. Other preferences
            // leave the render mode unchanged.
            for (Configuration.ProcessingPreferences pref : configuration.getProcessingPreferences()) {
                if (pref == Configuration.ProcessingPreferences.SAVE_MEMORY_IMAGES) {
                    settings.setRenderMode(1);
                }
            }
        }
        settings.setPageOrder(configuration.getPageOrder());
        // Sign PDF
        if (configuration.getSignPDF() != null) {
            // An unknown keystore type leaves the type null, and an unknown signing mode leaves
            // the mode at 0. Both are still passed to setSignPdf with the URL, alias and
            // passwords.
            String keystoreType = null;
            int signingMode = 0;
            if (configuration.getSignPDF().getKeystoreType() != null) {
                switch (configuration.getSignPDF().getKeystoreType()) {
                case JKS:
                    keystoreType = "jks";
                    break;
                case PKCS12:
                    keystoreType = "pkcs12";
                    break;
                default:
                    break;
                }
            }
            if (configuration.getSignPDF().getSigningMode() != null) {
                switch (configuration.getSignPDF().getSigningMode()) {
                case SELF_SIGNED:
                    signingMode = 1;
                    break;
                case VERISIGN_SIGNED:
                    signingMode = 2;
                    break;
                case WINCER_SIGNED:
                    signingMode = 3;
                    break;
                default:
                    break;
                }
            }
            settings.setSignPdf(configuration.getSignPDF().getKeystoreURL(), configuration.getSignPDF().getKeyAlias(),
                    configuration.getSignPDF().getKeyPassword(), configuration.getSignPDF().getKeystorePassword(), keystoreType, signingMode);
        }
        settings.setWrapWords(configuration.isDisableFontEmbedding());
        // The fallback list is turned into an array unconditionally, so a null list here would
        // throw.
        settings.setFontNames(configuration.getFontFallback().toArray(new String[] {}));
        settings.setTagged(configuration.isPixelsPerInchShrinkToFit());
        // Non-positive pixel densities fall back to 96. A configured 0 or -1 gives setDpi(96),
        // while 150 gives 150.
        if (configuration.getPixelsPerInchInt() > 0) {
            settings.setDpi(configuration.getPixelsPerInchInt());
        } else {
            settings.setDpi(96);
        }
        if (configuration.getContentObserver() != null) {
            // The analyze and against codes stay 0 when their values are null or unmapped.
            // CONTENT_AND_STATIC_BOXES gets 2 and CONTENT_AND_BOXES gets 3.
            int analyze = 0;
            int against = 0;
            if (configuration.getContentObserver().getExceedingContentAnalyze() != null) {
                switch (configuration.getContentObserver().getExceedingContentAnalyze()) {
                case CONTENT:
                    analyze = 1;
                    break;
                case CONTENT_AND_BOXES:
                    analyze = 3;
                    break;
                case CONTENT_AND_STATIC_BOXES:
                    analyze = 2;
                    break;
                case NONE:
                    analyze = 0;
                    break;
                default:
                    break;
                }
            }
            if (configuration.getContentObserver().getExceedingContentAgainst() != null) {
                switch (configuration.getContentObserver().getExceedingContentAgainst()) {
                case PAGE_BORDERS:
                    against = 1;
                    break;
                case PAGE_CONTENT:
                    against = 2;
                    break;
                case PARENT:
                    against = 3;
                    break;
                case NONE:
                    against = 0;
                    break;
                default:
                    break;
                }
            }
            settings.setExceedingContent(analyze, against);
            // This overwrites any hideUi value that createSettings set for TRACE logging. The
            // appending-logs check further down sets it back to true when needed.
            settings.setHideUi(configuration.getContentObserver().isConnections());
        }
        if (configuration.getCssSettings() != null) {
            // Both CSS modes go through toValidationMode, which returns null for null or unmapped
            // values.
            settings.setFontMatching(toValidationMode(configuration.getCssSettings().getValidationMode()));
            settings.setFontStyle(toValidationMode(configuration.getCssSettings().getSupportQueryMode()));
        }
        if (configuration.getColorSpaceSettings() != null) {
            // A new ColorSpaceSettings receives the conversion flag, CMYK profile, target space
            // and conversion intent from the configured one.
            settings.setColorSpaceSettings(new ColorSpaceSettings().setConversionEnabled(configuration.getColorSpaceSettings().getConversionEnabled())
                    .setCmykIccProfile(configuration.getColorSpaceSettings().getCmykIccProfile())
                    .setTargetColorSpace(configuration.getColorSpaceSettings().getTargetColorSpace())
                    .setColorConversionIntent(configuration.getColorSpaceSettings().getColorConversionIntent()));
        }
        if (configuration.isThrowLicenseExceptions()) {
            settings.setAllowPrint(true);
        }
        JavaScriptSettings jsSetting = configuration.getJavaScriptSettings();
        // Missing JavaScript settings are replaced by a default object, so the disabled check and
        // the default limits apply uniformly.
        if (jsSetting == null) {
            jsSetting = new JavaScriptSettings();
        }
        if (jsSetting.isDisabled() == false) {
            // Debug mode and engine are looked up by index in their enum's values(), so an index
            // outside the constants' range throws ArrayIndexOutOfBoundsException. Uncaught
            // exceptions terminate scripts only when the UNCAUGHT_JAVASCRIPT_EXCEPTION policy is
            // listed.
            JsSettings js = new JsSettings().setNoLayout(jsSetting.isNoLayout()).setTimeLapse(jsSetting.isTimeLapse())
                    .setIgnoreScriptElements(jsSetting.isIgnoreScriptElements()).setNoVirtualTime(jsSetting.isNoVirtualTime())
                    .setTerminateOnUncaught(configuration.getErrorPolicies() != null
                            && configuration.getErrorPolicies().contains(ErrorPolicy.UNCAUGHT_JAVASCRIPT_EXCEPTION))
                    .setMaxQueuedTasks(jsSetting.getMaxQueuedTasksAsInt()).setMaxScriptElements(jsSetting.getMaxScriptElementsAsInt())
                    .setMaxTasksWithoutDomChange(jsSetting.getMaxTasksWithoutDomChangeAsInt()).setMaxTasksRepeated(jsSetting.getMaxTasksRepeatedAsInt())
                    .setMaxVirtualTimeOffset(jsSetting.getMaxVirtualTimeOffsetAsInt()).setStatementLimit(jsSetting.getStatementLimitAsInt())
                    .setDebugIndentation(jsSetting.getDebugIndentationAsInt())
                    .setDebugMode(JsDebug.DebugMode.values()[jsSetting.getDebugModeAsInt()])
                    .setTimeout(jsSetting.getTimeoutAsInt()).setJavaScriptEngine(
                            JavaScriptEngine.values()[jsSetting.getJavaScriptEngineAsInt()]);
            settings.setJsSettings(js);
        }
        // Each quirks option is tri-state: STANDARDS gives true, QUIRKS gives false, and any other
        // value, including null, gives null.
        if (configuration.getQuirksSettings() != null) {
            if (configuration.getQuirksSettings().getCaseSensitiveClassSelectors() == QuirksMode.STANDARDS) {
                settings.setFontEmbedding(Boolean.valueOf(true));
            } else if (configuration.getQuirksSettings().getCaseSensitiveClassSelectors() == QuirksMode.QUIRKS) {
                settings.setFontEmbedding(Boolean.valueOf(false));
            } else {
                settings.setFontEmbedding((Boolean) null);
            }
            if (configuration.getQuirksSettings().getMinLineHeightFromContainer() == QuirksMode.STANDARDS) {
                settings.setFontSubsetting(Boolean.valueOf(true));
            } else if (configuration.getQuirksSettings().getMinLineHeightFromContainer() == QuirksMode.QUIRKS) {
                settings.setFontSubsetting(Boolean.valueOf(false));
            } else {
                settings.setFontSubsetting((Boolean) null);
            }
        }
        if (CollectionUtils.isNullOrEmpty(configuration.getMediaFeatureValues()) == false) {
            // The map is created on the first non-null entry. Each feature name maps to a legacy
            // index into MediaFeatureName.values(), and a later value for the same name replaces
            // an earlier one.
            EnumMap<MediaFeatureName, MediaFeature> map = null;
            for (MediaFeatureValue feature : configuration.getMediaFeatureValues()) {
                if (feature != null) {
                    if (map == null) {
                        map = new EnumMap<MediaFeatureName, MediaFeature>(MediaFeatureName.class);
                    }
                    MediaFeatureName[] names = MediaFeatureName.values();
                    int idx = -1;
                    switch (feature.getMediaFeature()) {
                    case ASPECT_RATIO:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_ASPECT_RATIO;
                        break;
                    case COLOR:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_COLOR;
                        break;
                    case COLOR_INDEX:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_COLOR_INDEX;
                        break;
                    case DEVICE_ASPECT_RATIO:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_DEVICE_ASPECT_RATIO;
                        break;
                    case DEVICE_HEIGHT:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_DEVICE_HEIGHT;
                        break;
                    case DEVICE_WIDTH:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_DEVICE_WIDTH;
                        break;
                    case GRID:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_GRID;
                        break;
                    case HEIGHT:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_HEIGHT;
                        break;
                    case MONOCHROME:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_MONOCHROME;
                        break;
                    case ORIENTATION:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_ORIENTATION;
                        break;
                    case RESOLUTION:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_RESOLUTION;
                        break;
                    case WIDTH:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_WIDTH;
                        break;
                    case ANY_HOVER:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_ANY_HOVER;
                        break;
                    case COLOR_GAMUT:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_COLOR_GAMUT;
                        break;
                    case ANY_POINTER:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_ANY_POINTER;
                        break;
                    case DISPLAY_MODE:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_DISPLAY_MODE;
                        break;
                    case DYNAMIC_RANGE:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_DYNAMIC_RANGE;
                        break;
                    case ENVIRONMENT_BLENDING:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_ENVIRONMENT_BLENDING;
                        break;
                    case FORCED_COLORS:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_FORCED_COLORS;
                        break;
                    case HORIZONTAL_VIEWPORT_SEGMENTS:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_HORIZONTAL_VIEWPORT_SEGMENTS;
                        break;
                    case HOVER:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_HOVER;
                        break;
                    case INVERTED_COLORS:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_INVERTED_COLORS;
                        break;
                    case NAV_CONTROLS:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_NAV_CONTROLS;
                        break;
                    case OVERFLOW_BLOCK:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_OVERFLOW_BLOCK;
                        break;
                    case OVERFLOW_INLINE:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_OVERFLOW_INLINE;
                        break;
                    case POINTER:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_POINTER;
                        break;
                    case PREFERS_COLOR_SCHEME:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_PREFERS_COLOR_SCHEME;
                        break;
                    case PREFERS_CONSTRAST:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_PREFERS_CONSTRAST;
                        break;
                    case PREFERS_REDUCED_DATA:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_PREFERS_REDUCED_DATA;
                        break;
                    case PREFERS_REDUCED_MOTION:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_PREFERS_REDUCED_MOTION;
                        break;
                    case PREFERS_REDUCED_TRANSPARENCY:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_PREFERS_REDUCED_TRANSPARENCY;
                        break;
                    case SCAN:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_SCAN;
                        break;
                    case SCRIPTING:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_SCRIPTING;
                        break;
                    case UPDATE:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_UPDATE;
                        break;
                    case VERTICAL_VIEWPORT_SEGMENTS:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_VERTICAL_VIEWPORT_SEGMENTS;
                        break;
                    case VIDEO_COLOR_GAMUT:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_VIDEO_COLOR_GAMUT;
                        break;
                    case VIDEO_DYNAMIC_RANGE:
                        idx = PDFreactorLegacy.MEDIA_FEATURE_VIDEO_DYNAMIC_RANGE;
                        break;
                    default:
                        idx = -1;
                        break;
                    }
                    // Only indices inside the values() array are stored. The default -1 is never
                    // stored, so unmapped features are silently dropped.
                    if (idx >= 0 && idx < names.length) {
                        map.put(names[idx], new MediaFeature(names[idx], feature.getValue()));
                    }
                }
            }
            settings.setFontMap(map);
        }

        // The media types list is read with size(), so it must not be null. An empty list leaves
        // the setting untouched.
        if (configuration.getMediaTypes().size() > 0) {
            settings.setFontFamilies(configuration.getMediaTypes().toArray(new String[] {}));
        }
        if (configuration.getContinuousOutput() != null) {
            ContinuousOutput out = configuration.getContinuousOutput();
            // A missing width or height is passed as -1.
            settings.setContinuousWidth(out.getWidth() == null ? -1 : out.getWidthInt());
            settings.setSessionCount(out.getHeight() == null ? -1 : out.getHeightInt());
        }

        if (configuration.getXmp() != null) {
            settings.setXmpContent(configuration.getXmp().getContent());
            settings.setXmpUri(configuration.getXmp().getUri());
            if (configuration.getXmp().getPriority() != null) {
                // HIGH gives priority 1 and LOW gives 0. A null or unmapped priority leaves the
                // setting untouched.
                switch (configuration.getXmp().getPriority()) {
                case HIGH:
                    settings.setXmpPriority(1);
                    break;
                case LOW:
                    settings.setXmpPriority(0);
                    break;
                default:
                    break;
                }
            }

        }
        if (configuration.getPagesPerSheetProperties() != null) {
            // Direction codes run from 0 to 7. A null or unmapped direction gives 0, the same code
            // as RIGHT_DOWN.
            int direction = 0;
            if (configuration.getPagesPerSheetProperties().getDirection() != null) {
                switch (configuration.getPagesPerSheetProperties().getDirection()) {
                case DOWN_LEFT:
                    direction = 5;
                    break;
                case DOWN_RIGHT:
                    direction = 4;
                    break;
                case LEFT_DOWN:
                    direction = 1;
                    break;
                case LEFT_UP:
                    direction = 3;
                    break;
                case RIGHT_DOWN:
                    direction = 0;
                    break;
                case RIGHT_UP:
                    direction = 2;
                    break;
                case UP_LEFT:
                    direction = 7;
                    break;
                case UP_RIGHT:
                    direction = 6;
                    break;
                default:
                    break;
                }
            }
            settings.setPageSize(configuration.getPagesPerSheetProperties().getColsInt(), configuration.getPagesPerSheetProperties().getRowsInt(),
                    configuration.getPagesPerSheetProperties().getSheetSize(), configuration.getPagesPerSheetProperties().getSheetMargin(),
                    configuration.getPagesPerSheetProperties().getSpacing(), direction);
        }
        // Booklet mode runs after pages-per-sheet and overwrites both that page size and the page
        // order set earlier. It uses two columns, one row, direction 0, and a sheet size of "A4
        // landscape" when none is given.
        if (configuration.getBookletMode() != null) {
            String sheetSize = configuration.getBookletMode().getSheetSize();
            PageOrder order = null;
            if (TextUtils.isNullOrEmpty((CharSequence) sheetSize)) {
                sheetSize = "A4 landscape";
            }
            if (configuration.getBookletMode().isRtl()) {
                order = PageOrder.BOOKLET_RTL;
            } else {
                order = PageOrder.BOOKLET;
            }
            settings.setPageSize(2, 1, sheetSize, configuration.getBookletMode().getSheetMargin(), configuration.getBookletMode().getSpacing(),
                    0);
            settings.setPageOrder(order.getValue());
        }
        // Engine settings replace this object's comment and change fields rather than the settings
        // directly. The fields are copied into the settings just below, and whatever is set here
        // stays on the controller for later calls.
        if (configuration.getEngineSettings() != null) {
            if (configuration.getEngineSettings().getBubbleSettings() != null) {
                // toInputSource may return null, which replaces the default bubble style sheet
                // with null.
                this.bubbleStyleSheet = toInputSource(configuration.getEngineSettings().getBubbleSettings().getStyleSheet());
            }
            if (configuration.getEngineSettings().getCommentSettings() != null) {
                this.commentStyleSheet = toInputSource(configuration.getEngineSettings().getCommentSettings().getStyleSheet());
                // A null display mode falls back to 1, the same default as the field.
                this.commentDisplayMode = (configuration.getEngineSettings().getCommentSettings().getDisplayMode() == null) ? 1
                        : configuration.getEngineSettings().getCommentSettings().getDisplayMode();
                this.commentSettings = new CommentConfig(configuration.getEngineSettings().getCommentSettings().getNamespaceUri(),
                        configuration.getEngineSettings().getCommentSettings().getPreferredNsPrefix(),
                        configuration.getEngineSettings().getCommentSettings().getStartNodeName(),
                        configuration.getEngineSettings().getCommentSettings().getEndNodeName(),
                        configuration.getEngineSettings().getCommentSettings().getUidAttrName(),
                        configuration.getEngineSettings().getCommentSettings().getPropertyLocationInt(),
                        configuration.getEngineSettings().getCommentSettings().getAuthorAttrName(),
                        configuration.getEngineSettings().getCommentSettings().getInitialsAttrName(),
                        configuration.getEngineSettings().getCommentSettings().getDateAttrName(),
                        configuration.getEngineSettings().getCommentSettings().getTextAttrName(),
                        configuration.getEngineSettings().getCommentSettings().getTypeAttrName(),
                        configuration.getEngineSettings().getCommentSettings().getBodyName());
            }
            if (configuration.getEngineSettings().getChangeSettings() != null) {
                this.changeStyleSheet = toInputSource(configuration.getEngineSettings().getChangeSettings().getStyleSheet());
                // A null change display mode falls back to 3, matching the field's initial value.
                this.changeDisplayMode = (configuration.getEngineSettings().getChangeSettings().getDisplayMode() == null) ? 3
                        : configuration.getEngineSettings().getChangeSettings().getDisplayMode();
                this.changeSettings = new ChangeConfig(configuration.getEngineSettings().getChangeSettings().getNamespaceUri(),
                        configuration.getEngineSettings().getChangeSettings().getPreferredNsPrefix(),
                        configuration.getEngineSettings().getChangeSettings().getStartNodeName(),
                        configuration.getEngineSettings().getChangeSettings().getEndNodeName(),
                        configuration.getEngineSettings().getChangeSettings().getUidAttrName(),
                        configuration.getEngineSettings().getChangeSettings().getPropertyLocationInt(),
                        configuration.getEngineSettings().getChangeSettings().getAuthorAttrName(),
                        configuration.getEngineSettings().getChangeSettings().getDateAttrName(),
                        configuration.getEngineSettings().getChangeSettings().getTypeAttrName());
            }
        }
        // The bubble, comment and change values always reach the settings, whether they are the
        // constructor defaults, values from the protected setters or values set above.
        settings.setUserCss(this.bubbleStyleSheet);
        settings.setTransformSource(this.commentStyleSheet);
        settings.setCommentHandler(this.commentSettings);
        settings.setDpiScale(this.commentDisplayMode);
        settings.setCustomStylesheet(this.changeStyleSheet);
        settings.setChangeListener(this.changeSettings);
        settings.setDebugLevel(this.changeDisplayMode);
        // Handling of Custom Url Stream Handler. Converting Configuration CustomUrlStreamHandler
        // to Map<String, URLStreamHandler>
        if (CollectionUtils.isNullOrEmpty(configuration.getCustomUrlStreamHandlers()) == false) {
            // A protocol of "*" is stored under the empty-string key. A later handler for the same
            // protocol replaces an earlier one, and null items are skipped.
            Map<String, URLStreamHandler> handlers = new HashMap<String, URLStreamHandler>();
            for (Configuration.CustomUrlStreamHandler item : configuration.getCustomUrlStreamHandlers()) {
                if (item != null) {
                    String protocol = item.getProtocol();
                    if ("*".equals(protocol)) {
                        protocol = "";
                    }
                    handlers.put(protocol, item.getHandler());
                }
            }
            settings.setUrlStreamHandlers(handlers);
        }
        if (hasDebugSettings()) {
            if (configuration.getDebugSettings().getLocalDirectory() != null) {
                settings.setTempPath(configuration.getDebugSettings().getLocalDirectory());
            }
            if (configuration.getDebugSettings().isAppendLogs()) {
                settings.setAppendLogs(true);
            }
            // Appending or attaching logs forces missing-resource observation and hideUi on. This
            // runs after the content observer may have set hideUi to false.
            if (isAppendingLogs()) {
                settings.setObserveMissingResources(true);
                settings.setHideUi(true);
            }
        }
        // Inspect settings are passed on only when present and enabled.
        if (configuration.getInspectableSettings() != null && configuration.getInspectableSettings().isEnabled()) {
            settings.setInspectSettings(configuration.getInspectableSettings());
        }
        SegmentationSettings segmentationSettings = configuration.getSegmentationSettings();
        if (segmentationSettings != null) {
            settings.setSegmentationEnabled(segmentationSettings.isEnabled());
            settings.setSegmentSize(segmentationSettings.getSegmentSizeInt());
        }
        return settings;
    }

    /**
     * Collects the output in memory. convert leaves a ByteArrayOutputStream unwrapped and closing
     * one has no effect, so its bytes are still readable afterwards. Any page arrays convert
     * returns are discarded.
     */
    public byte[] convertToBytes(org.xml.sax.InputSource input, boolean withLogs)
            throws SAXException, IOException, TransformerException, PDFreactorException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        convert(input, sink, withLogs, null);
        return sink.toByteArray();
    }

    /**
     * Runs one conversion, writing to binaryOutput or through provider. It returns null for plain
     * output and for provider-based output. It returns a one-element array holding the error text
     * for a forced result kept in memory, and otherwise the pages buffered by the image sink. The
     * output stream is closed before the method returns or throws.
     */
    public byte[][] convert(org.xml.sax.InputSource input, OutputStream binaryOutput, boolean withLogOutput, OutputStreamProvider provider)
            throws SAXException, IOException, TransformerException, PDFreactorException {
        // Environment errors from construction or from fontconfig stop the conversion before any
        // output or logging is set up.
        if (initError != null) {
            throw initError;
        }
        String fcErr = Diagnostics.getFontconfigError();
        if (fcErr != null) {
            throw new EnvironmentException(fcErr);
        }
        ImageOutput imgSink = null;
        // Other streams get a 1 MiB buffer. A ByteArrayOutputStream is left as it is, so the
        // instanceof check near the end still recognises it.
        if (binaryOutput != null && binaryOutput instanceof ByteArrayOutputStream == false) {
            binaryOutput = new BufferedOutputStream(binaryOutput, 1_048_576);
        }
        OutputType outputType = OutputType.PDF;
        int maxHeight = 0;
        int maxWidth = 0;
        int dpi = 0;
        ResolutionUnit dpiUnit = ResolutionUnit.DPI;
        // Without an output format, the output is PDF with sizes and density 0. With a format,
        // each missing size or density becomes -1, and a missing type or unit falls back to PDF
        // and DPI.
        if (configuration.getOutputFormat() != null) {
            OutputFormat outputFormat = configuration.getOutputFormat();
            outputType = (outputFormat.getType() == null) ? OutputType.PDF : outputFormat.getType();
            maxHeight = (outputFormat.getHeight() == null) ? -1 : outputFormat.getHeightInt();
            maxWidth = (outputFormat.getWidth() == null) ? -1 : outputFormat.getWidthInt();
            dpi = (outputFormat.getPixelDensity() == null) ? -1 : outputFormat.getPixelDensityInt();
            dpiUnit = (outputFormat.getPixelDensityUnit() == null) ? ResolutionUnit.DPI : outputFormat.getPixelDensityUnit();
        }
        // Non-PDF types need a page image output. A missing library while creating it is rethrown
        // as MissingDependencyException.
        if (outputType != OutputType.PDF) {
            try {
                imgSink = ImageOutput.PageImageOutput.create(outputType, maxWidth, maxHeight, dpi, dpiUnit, binaryOutput, withLogOutput,
                        provider);
            } catch (MissingLibraryException e) {
                throw new MissingDependencyException(e);
            }
        }
        AbstractConverter conv;
        // Image output uses DocumentRenderer with the grayscale option. PDF output wraps the
        // stream in a SimpleOutput and uses PdfDocumentRenderer.
        if (imgSink != null) {
            imgSink.setGrayscale(configuration.isForceGrayscaleImage());
            conv = new DocumentRenderer();
        } else {
            imgSink = new ImageOutput.SimpleOutput(binaryOutput, provider, outputType);
            conv = new PdfDocumentRenderer();
        }

        ConversionSlots slot = null;
        TimeoutManager.TimeoutTask timeoutTask = null;
        boolean forceResult = false;
        try {
            try {
                String encoding = input.getEncoding();
                // An input without an encoding, or with an empty one, takes the configured
                // encoding.
                if (encoding == null || encoding.equals("")) {
                    input.setEncoding(configuration.getEncoding());
                }
                // Logging is configured first, so the console interceptor and all later steps,
                // including license loading, write to the logger built here.
                configureLogging(conv, textLogSource);
                ConsoleInterceptor.setLoggerForCurrentThreat(conv.getLog().getLogger());
                // These first settings serve license loading. After the license check they are
                // either filled as they are or discarded.
                ConversionSettings settings = createSettings();
                // The begin marker is logged here. The end marker is logged on success and in the
                // Exception handler, but not when an AWTError or NoClassDefFoundError is caught.
                conv.logBeginOrEnd(true, configuration.getConversionName());
                conv.setConfiguration(configuration);
                LibraryToolkit.init(LibraryToolkit.Lib.SLF4J);
                Application app = Application.PDFREACTOR_LIB;
                // Each later supported application replaces the earlier one, so the last matching
                // check decides. When none matches, the library application stays.
                if (AppContexts.supports(configuration, Application.NIMBUDOCS_EDITOR)) {
                    app = Application.NIMBUDOCS_EDITOR;
                }
                if (AppContexts.supports(configuration, Application.PDFREACTOR_WS)) {
                    app = Application.PDFREACTOR_WS;
                }
                if (AppContexts.supports(configuration, Application.PDFREACTOR_PREVIEW)) {
                    app = Application.PDFREACTOR_PREVIEW;
                }
                License lic = conv.loadLicense(settings, input, app);
                // checkLicense may clear unlicensed values on the configuration itself. In that
                // case fillSettings(null, ...) rebuilds the settings from scratch, so nothing
                // built from the old values above is carried over.
                boolean licenseError = checkLicense(lic, conv::warn2);
                ConversionSettings s;
                if (licenseError) {
                    s = fillSettings(null, app);
                } else {
                    s = fillSettings(settings, app);
                }
                // Merge settings are known only after filling, so the license's lenient flag is
                // adjusted here, before the license is handed to the converter.
                applyMergeSettings(lic, s);
                conv.setLicense(lic);
                conv.setFeatureSet(licenseInfo);
                registerUtilLog(conv.getLog());
                // A slot is taken per license when ConversionSlots2 returns one, and the finally
                // block releases it. An InterruptedException is later reported as a termination
                // while waiting for a slot.
                slot = ConversionSlots2.acquireSlot(lic);
                if (slot != null) {
                    slot.acquireSlot(conv.getLog());
                }
                // The timeout task is scheduled after the slot is acquired, so time spent waiting
                // for a slot does not count against it. The finally block cancels the task.
                timeoutTask = TimeoutManager.schedule(ConversionTimeouts.createConversionTask(conv), configuration.getConversionTimeoutInt());
                // The segmented path runs only for PDF rendering when isFontSubstitution is set,
                // and it counts pages with getLayoutedPages instead of getCurrentPage.
                if (s.isFontSubstitution() && conv instanceof PdfDocumentRenderer) {
                    PdfSegmenter segmenter = new PdfSegmenter((PdfDocumentRenderer) conv, s);
                    segmenter.segment(input, imgSink);
                    resultCount = conv.getLayoutedPages();
                } else {
                    conv.convert(input, s, imgSink);
                    resultCount = conv.getCurrentPage();
                }
                // These results are stored only when conversion returns normally, so a failed run
                // keeps the values from any earlier run on this instance.
                exceedingContent = conv.getExceedingContent();
                missingResources = conv.getMissingResources();
                connections = conv.getConnections();
                alternateResultCount = conv.getTotalPages();
                outputName = conv.getConversionName();

                conv.logBeginOrEnd(false, configuration.getConversionName());
            } catch (AWTError | NoClassDefFoundError e) {
                traceFailure(conv, e);
                throw new EnvironmentException(Diagnostics.environmentMessage(e) + ": " + TextUtils.describeExceptionWith(e, false, ": "));
            } catch (Exception e) {
                // When the timeout task aborted the conversion, whatever exception surfaced is
                // replaced by a TimeoutException. Thread.interrupted() then clears the current
                // thread's interrupt flag.
                if (timeoutTask != null && timeoutTask.hasAborted()) {
                    conv.getLog().error(timeoutTask.getAbortedMessage());
                    e = new TimeoutException(timeoutTask.getExceptionMessage(), timeoutTask.getName());
                    Thread.interrupted();
                }
                // The log message depends on the exception type. Exceptions outside the listed
                // types are logged with their full throwable.
                if (e instanceof PDFreactorException) {
                    conv.getLog().error("Conversion terminated: " + e.getMessage());
                } else if (e instanceof IOException) {
                    conv.getLog().error("Input document could not be loaded: " + TextUtils.describeExceptionWith(e, false, ": "));
                } else if (e instanceof SAXException) {
                    conv.getLog().error("XML document could not be parsed. " + e.getMessage());
                } else if (e instanceof TransformerException) {
                    conv.getLog().error("XML document could not be transformed. " + e.getMessage());
                } else {
                    conv.getLog().throwable(e, null);
                }
                traceFailure(conv, e);
                conv.logBeginOrEnd(false, configuration.getConversionName());
                errorMessage = e.toString();
                // With the debug forceResult option, the failure is written out as a text result
                // instead of thrown. The text holds the error string, the text log when a handler
                // exists, the stack trace and the converter's input dump, separated by blank lines
                // and encoded as UTF-8.
                if (isForceResult2()) {
                    forceResult = true;
                    // With a provider, the text goes to the image sink's stream, or to a new log
                    // output item when the sink has no stream. A ByteArrayOutputStream with 1024
                    // bytes initial size is the last fallback.
                    if (provider != null && imgSink != null) {
                        if (imgSink.getStream() == null) {
                            binaryOutput = new OutputItemImpl(provider, 0, 1, 1, "txt", OutputItemGroup.LOG).getBufferedStream();
                        } else {
                            binaryOutput = imgSink.getStream();
                        }
                    }
                    if (binaryOutput == null) {
                        binaryOutput = new ByteArrayOutputStream(1024);
                    }
                    StringBuilder buffer = new StringBuilder();
                    StringWriter sWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(sWriter);
                    e.printStackTrace(writer);
                    buffer.append(errorMessage);
                    if (textLogSource != null) {
                        buffer.append("\n\n\n");
                        buffer.append(getTextLog());
                    }
                    buffer.append("\n\n\n");
                    buffer.append(sWriter.toString());
                    conv.appendInputDump(buffer);
                    binaryOutput.write(buffer.toString().getBytes("UTF-8"));
                } else {
                    // Otherwise the exception is rethrown with its own type where the signature
                    // allows. CancellationException is checked before RuntimeException because it
                    // is one, and it becomes a TerminationException.
                    if (e instanceof CancellationException) {
                        throw new TerminationException(e.getMessage());
                    } else if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    } else if (e instanceof SAXException) {
                        throw (SAXException) e;
                    } else if (e instanceof IOException) {
                        throw (IOException) e;
                    } else if (e instanceof TransformerException) {
                        throw (TransformerException) e;
                    } else if (e instanceof InterruptedException) {
                        throw new TerminationException("Interrupted while waiting for conversion slot");
                    } else if (e instanceof PDFreactorException) {
                        throw (PDFreactorException) e;
                    }
                }
            }
            // A flush failure is passed on to the caller. The stream is closed in the finally
            // block either way.
            if (binaryOutput != null) {
                binaryOutput.flush();
            }
            // Only a DelegatingOutput sink can hand back in-memory results, so any other sink
            // returns null.
            if (imgSink instanceof ImageOutput.DelegatingOutput == false) {
                return null;
            }
            // A forced result written to memory is returned as a single-element array holding its
            // bytes.
            if (forceResult && binaryOutput instanceof ByteArrayOutputStream) {
                return new byte[][] { (((ByteArrayOutputStream) binaryOutput).toByteArray()) };
            }
            if (provider != null) {
                return null;
            }
            return ((ImageOutput.BufferedOutput) imgSink).getPages();
        } finally {
            // Cleanup runs whether the conversion succeeded or threw. Debug files are dumped, the
            // converter reset, the slot released and the timeout cancelled before the stream is
            // closed, and close failures are ignored.
            conv.dumpDebugFiles();
            conv.reset();
            if (slot != null) {
                slot.releaseSlot();
            }
            TimeoutManager.cancel(timeoutTask);

            if (binaryOutput != null) {
                try {
                    binaryOutput.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Builds a fresh anonymous logger for the converter and sends its records to the configured
     * loggers or to SLF4J. It also attaches the extra and record-collecting handlers. Progress
     * listeners are registered before the possible early return, so they are added even when
     * logging is off.
     */
    private void configureLogging(AbstractConverter conv, Handler... extraHandlers) {
        // Appending or attaching logs forces Level.ALL. Otherwise the configured log level is
        // converted to a java.util.logging level.
        Level level = isAppendingLogs() ? Level.ALL : Diagnostics.toJulLevel(configuration.getLogLevel());
        List<Logger> loggers = getLoggers();
        // With no configured level, the effective level is lowered to the most verbose level found
        // on the configured loggers. Loggers without a level are resolved through their parents.
        // For example, an effective INFO (800) and a logger at FINE (500) give FINE, and finding
        // ALL stops the search.
        if (configuration.getLogLevel() == null && !level.equals(Level.ALL) && !CollectionUtils.isNullOrEmpty(loggers)) {
            int lowestLevel = level.intValue();
            for (Logger logger : loggers) {
                if (logger == null) {
                    continue;
                }
                Level loggerLevel = logger.getLevel();
                while (loggerLevel == null && logger.getParent() != null) {
                    logger = logger.getParent();
                    loggerLevel = logger.getLevel();
                }
                if (loggerLevel != null && loggerLevel.intValue() < lowestLevel) {
                    level = loggerLevel;
                    lowestLevel = loggerLevel.intValue();
                    if (loggerLevel.equals(Level.ALL)) {
                        break;
                    }
                }
            }
        }
        // The engine needs missing-resource records for trace level, appended logs or an observer
        // asking for them. The log needs them when the MISSING_RESOURCE policy is listed.
        boolean missingResourcesEngine = isTraceLogLevel() || isAppendingLogs()
                || (configuration.getContentObserver() != null && configuration.getContentObserver().isMissingResources());
        boolean missingResourcesLog = configuration.getErrorPolicies() == null ? false : configuration.getErrorPolicies().contains(ErrorPolicy.MISSING_RESOURCE);
        boolean warnEventLog = configuration.getErrorPolicies() == null ? false : configuration.getErrorPolicies().contains(ErrorPolicy.WARN_EVENT);

        if (CollectionUtils.isNullOrEmpty(configuration.getProgressEventListeners()) == false) {
            for (ProgressEventListener item : configuration.getProgressEventListeners()) {
                conv.addProgressListener(item);
            }
        }

        // Logging is skipped entirely only when the level is OFF and neither missing-resource need
        // exists. The record handlers are then not attached either, so the record getters receive
        // nothing from this run.
        if (level.equals(Level.OFF) && missingResourcesEngine == false && missingResourcesLog == false) {
            return;
        }

        Logger logger = Logger.getAnonymousLogger();
        // Parent handlers are disabled, so records reach only the handlers attached here.
        logger.setUseParentHandlers(false);
        logger.setLevel(level);

        // Configured loggers receive records through one multicast handler. Without them, the
        // logger is bridged to SLF4J instead.
        if (!CollectionUtils.isNullOrEmpty(loggers)) {
            logger.addHandler(new MulticastLogHandler(loggers.toArray(new Logger[loggers.size()])));
        } else {
            Slf4jBridge.install(logger);
        }
        for (Handler extraHandler : extraHandlers) {
            if (extraHandler != null) {
                logger.addHandler(extraHandler);
            }
        }
        if (missingResourcesEngine || missingResourcesLog) {
            logger.addHandler(new ResourceLogger());
        }
        if (warnEventLog) {
            logger.addHandler(new SecureLogSink());
        }
        // The stylesheet and console handlers are the same instances on every call, and the
        // security filter is attached last.
        logger.addHandler(stylesheetLog);
        logger.addHandler(contentObserverLog);
        // The untrusted-API flag is read from the top-level security settings, even when a user
        // agent supplied the security settings in createSettings.
        if (configuration.getSecuritySettings() != null) {
            securityLogFilter.setHideServerDetails(configuration.getSecuritySettings().isUntrustedApi());
        }
        logger.addHandler(securityLogFilter);
        conv.getLog().setLogger(logger);
    }

    public List<Logger> getLoggers() {
        return configuration.getLoggers();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns null when the controller was built without a text log handler.
     */
    public String getTextLog() {
        return textLogSource != null ? textLogSource.getTextLog() : null;
    }

    public JavaScriptRecord[] getJavaScriptRecords() {
        // Converts the collected console records into JavaScriptRecord entries.
        return (JavaScriptRecord[]) LogRecordConverter.convertRecords(contentObserverLog, JavaScriptRecord.class);
    }

    public Record[] getRecords() {
        return LogRecordConverter.getRecords(stylesheetLog);
    }

    public ExceedingContent[] getExceedingContent() {
        return exceedingContent;
    }

    public MissingResource[] getMissingResources() {
        return missingResources;
    }

    public Connection[] getConnections() {
        return connections;
    }

    /**
     * alternate selects the total page count; otherwise the count from whichever path ran is
     * returned. Both are 0 before the first successful conversion.
     */
    public int getResult(boolean alternate) {
        if (alternate) {
            return alternateResultCount;
        }
        return resultCount;
    }

    public String getOutputName() {
        return outputName;
    }

    /**
     * True only when debug settings exist and ask for a forced result.
     */
    private boolean isForceResult2() {
        return configuration.getDebugSettings() != null && configuration.getDebugSettings().isForceResult();
    }

    /**
     * True when debug settings ask to append logs or to attach them.
     */
    private boolean isAppendingLogs() {
        return (configuration.getDebugSettings() != null) && (configuration.getDebugSettings().isAppendLogs() || configuration.getDebugSettings().isAttachLogs());
    }

    private boolean hasDebugSettings() {
        return configuration.getDebugSettings() != null;
    }

    private boolean isTraceLogLevel() {
        return (configuration.getLogLevel() == LogLevel.TRACE);
    }

    /**
     * Stack traces go to the trace log only in forced-result mode.
     */
    private void traceFailure(AbstractConverter conv, Throwable e) {
        if (isForceResult2()) {
            conv.getLog().trace("Conversion failed: " + Log.stackTraceToString(e));
        }
    }

    /**
     * Overlay merge modes, above or below, set the license to non-lenient. Any other mode, or no
     * merge settings, leaves it unchanged.
     */
    private void applyMergeSettings(License lic, ConversionSettings s) {
        if (s.getMergeSettings() != null && (s.getMergeSettings().getMode() == MergeMode.OVERLAY
                || s.getMergeSettings().getMode() == MergeMode.OVERLAY_BELOW)) {
            lic.setLenient(false);
        }
    }

    /**
     * The protected setters change the values that fillSettings copies into the settings.
     * fillSettings overwrites them again when engine settings supply comment or change options.
     */
    protected void setBubbleStyleSheet(InputSource s) {
        bubbleStyleSheet = s;
    }

    protected void setCommentStyleSheet(InputSource s) {
        commentStyleSheet = s;
    }

    protected void setCommentSettings(CommentConfig s) {
        commentSettings = s;
    }

    protected void setCommentDisplayMode(int m) {
        commentDisplayMode = m;
    }

    protected void setChangeStyleSheet(InputSource s) {
        changeStyleSheet = s;
    }

    protected void setChangeSettings(ChangeConfig s) {
        changeSettings = s;
    }

    protected void setChangeDisplayMode(int m) {
        changeDisplayMode = m;
    }

    /**
     * HTML maps to RO and the third-party variants to their RO counterparts. Null or any other
     * value gives null.
     */
    private ValidationMode toValidationMode(CssPropertySupport mode) {
        if (mode != null) {
            switch (mode) {
            case ALL:
                return ValidationMode.ALL;
            case HTML:
                return ValidationMode.RO;
            case HTML_THIRD_PARTY:
                return ValidationMode.RO_THIRD_PARTY;
            case HTML_THIRD_PARTY_LENIENT:
                return ValidationMode.RO_THIRD_PARTY_LOOSE;
            default:
                break;
            }
        }
        return null;
    }

    /**
     * A ready InputSource on the resource is returned as it is. Otherwise inline text wins over
     * bytes and a URI is added on top of either; a resource with none of the three yields null.
     * Encoding, media and title are cleared to null on the built source.
     */
    private InputSource toInputSource(Configuration.Resource source) {
        if (source == null) {
            return null;
        }
        if (source.getInputSource() != null) {
            return source.getInputSource();
        }
        PositionedInputSource s = new PositionedInputSource();
        boolean valid = false;
        if (TextUtils.hasText((CharSequence) source.getContent())) {
            s.setText(source.getContent());
            valid = true;
        } else if (source.getData() != null) {
            s.setByteStream(new ByteArrayInputStream(source.getData()));
            valid = true;
        }
        if (TextUtils.hasText((CharSequence) source.getUri())) {
            s.setURI(source.getUri());
            valid = true;
        }
        if (!valid) {
            return null;
        }
        s.setEncoding(null);
        s.setMedia(null);
        s.setTitle(null);
        return s;
    }

    /**
     * Passes the converter's log to HttpClientFactory.checkAvailable.
     */
    private void registerUtilLog(com.dallator.util.Log log) {
        HttpClientFactory.checkAvailable(log);
    }

    /**
     * Stores the license's features in licenseInfo, clears unlicensed configuration values and
     * reports them through warnOutput. It returns true when anything was changed. With a null
     * feature set or one without features, nothing is checked and false is returned.
     */
    private boolean checkLicense(License licence, Consumer<String> warnOutput) {
        licenseInfo = FeatureSet.fromKeys(licence.getFeatures());
        boolean error = false;
        if (licenseInfo != null && licenseInfo.hasFeatures()) {
            Set<String> lockedFeatures = new TreeSet<>();
            Set<String> lockedConstants = new TreeSet<>();
            collectUnlicensed(licenseInfo, lockedFeatures, lockedConstants, configuration);
            if ((lockedFeatures != null) && (lockedFeatures.size() > 0)) {
                error = true;
                warnOutput.accept(
                        "The following configuration properties are specified but not licensed: " + String.join(", ", lockedFeatures)
                                + ". Appropriate features will be ignored. This might impact the result.");
            }
            if ((lockedConstants != null) && (lockedConstants.size() > 0)) {
                error = true;
                warnOutput.accept("The following enum constants are used but not licensed: " + String.join(", ", lockedConstants)
                        + ". Default values will be used. This might impact the result.");
            }
            // When isFeatureEnabledNow reports XML_INPUT, an XML or autodetected document type is
            // switched to HTML5 on the configuration. This also counts as an error, so the
            // settings are rebuilt.
            if (licenseInfo.isFeatureEnabledNow(Feature.XML_INPUT)) {
                Doctype d = configuration.getDocumentType();
                if (d == Doctype.XML || d == Doctype.AUTODETECT) {
                    configuration.setDocumentType(Doctype.HTML5);
                    error = true;
                }
            }
        }
        return error;
    }

    /**
     * Walks the public one-argument setX methods of config that have a matching zero-argument
     * getX. Each non-empty value is handled one of four ways: a member listed in FeatureRegistry
     * is checked directly, list items are walked recursively, a registered nested type is walked
     * recursively, and a registered enum constant is checked. Properties with only an is-prefixed
     * getter are never visited.
     */
    private void collectUnlicensed(FeatureSet licenseInfo, Set<String> unlicensedNames, Set<String> unlicensedValueNames, Object config) {
        Class<?> members = config.getClass();
        Method[] setter = Arrays.stream(members.getMethods()).filter(m -> (m.getParameterCount() == 1) && (m.getName().startsWith("set")))
                .toArray(Method[]::new);
        Map<String, Method> getter = Arrays.stream(members.getMethods()).filter(m -> (m.getParameterCount() == 0) && (m.getName().startsWith("get")))
                .collect(Collectors.toMap(Method::getName, Function.identity()));

        for (Method s : setter) {
            // Example: setTitle gives the name Title and the getter getTitle. If the value is
            // cleared, the recorded name is title, prefixed with the registered type's simple name
            // and a dot when one is resolved.
            String name = s.getName().substring(3);
            String gName = "get" + name;
            Method g = getter.get(gName);
            if (g != null) {
                try {
                    Object value = g.invoke(config);
                    if (isEmptyValue(value) == false) {
                        if (FeatureRegistry.hasMember(members, s.getName())) {
                            // When isFeatureEnabledNow reports the member's features, the setter
                            // is called with null, which clears the value on the object itself,
                            // and the property name is recorded.
                            if (licenseInfo.isFeatureEnabledNow(FeatureRegistry.getMethodFeatures(members, s.getName()))) {
                                s.invoke(config, new Object[] { null });
                                Class<?> registeredName = FeatureRegistry.resolveRegisteredType(members);
                                unlicensedNames
                                        .add((registeredName != null ? (registeredName.getSimpleName() + ".") : "") + name.substring(0, 1).toLowerCase() + name.substring(1));
                            }
                        } else if (value instanceof List<?>) {
                            for (Object item : (List<?>) value) {
                                collectUnlicensed(licenseInfo, unlicensedNames, unlicensedValueNames, item);
                            }
                        } else if (FeatureRegistry.isRegisteredType(value.getClass())) {
                            collectUnlicensed(licenseInfo, unlicensedNames, unlicensedValueNames, value);
                        } else if (FeatureRegistry.isRegisteredEnum(value.getClass())) {
                            // The enum constant's public field is looked up by name to query its
                            // features. When they are reported, the property is set to null and
                            // recorded as the enum's simple name, a dot and the constant's
                            // toString.
                            Field f = value.getClass().getField(((Enum<?>) value).name());
                            if (licenseInfo.isFeatureEnabledNow(FeatureRegistry.getConstantFeatures(value.getClass(), f.getName()))) {
                                s.invoke(config, new Object[] { null });
                                unlicensedValueNames
                                        .add(value.getClass().getSimpleName() + "." + value.toString());
                            }
                        }
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchFieldException | SecurityException e) {
                }
            }
        }
    }

    /**
     * Null, an empty List and an empty object array count as empty. Anything else, including an
     * empty string or zero, counts as set and gets checked.
     */
    private boolean isEmptyValue(Object value) {
        if (value != null) {
            if (value instanceof List) {
                if (((List<?>) value).size() == 0) {
                    return true;
                }
            } else if (value.getClass().isArray()) {
                if (((Object[]) value).length == 0) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

}
