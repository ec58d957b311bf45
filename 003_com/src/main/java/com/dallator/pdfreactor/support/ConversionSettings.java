package com.dallator.pdfreactor.support;

import com.dallator.css.data.CssData;
import com.dallator.css.data.CssData.CssDataMode;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Configuration.ColorSpaceSettings;
import com.dallator.pdfreactor.Configuration.InspectableSettings;
import com.dallator.pdfreactor.Configuration.UrlRewriteSettings;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.StrictSecurityManager.AddressType;
import com.dallator.security.StrictSecurityManager.Rule;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.bom.script.JSScriptInfo;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.comments.CommentConfig;

import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Source;

/**
 * Mutable holder for one conversion's options, input sources and scripts. clone() gives a second
 * instance whose own lists and maps can change without touching this one, except for the fields it
 * shares by reference.
 */
public class ConversionSettings implements Cloneable {

	private String title = null;

	private ArrayList<InputSource> inputSources = new ArrayList<InputSource>();
	private ArrayList<InputSource> extraInputSources = new ArrayList<InputSource>();
	private ArrayList<Source> sources = new ArrayList<Source>();
	private ArrayList<JSScriptInfo> scripts = new ArrayList<JSScriptInfo>();
	private ArrayList<JSScriptInfo> extraScripts = new ArrayList<JSScriptInfo>();

	/**
	 * Starts as the placeholder "%system%" rather than null, so getSystemId never returns null
	 * unless null is set.
	 */
	private String systemId = "%system%";
	private List<String> stylesheets;
	private List<FontFace> warnings;
	private String mediaType;

	private String baseUrl = null;
	private String encoding = null;
	private String userPassword = null;
	private String ownerPassword = null;
	private Map<String, String> headers = null;
	private Map<String, String> params = null;

	private boolean ignoreErrors = false;
	private boolean pageNumbering = false;
	private boolean showBorders = false;
	private boolean fitToPage = false;
	private boolean repeatHeaders = false;
	private boolean multiColumn = false;
	private boolean compressImages = false;
	private boolean shrink = false;
	private String headerText = null;
	private String footerText = null;
	private String watermarkText = null;
	private String author = null;
	private String crossLinkPattern = null;
	private String outputPath = null;
	private String contentType = null;
	/**
	 * -1 means no page limit has been set. Any value is stored without checks.
	 */
	private int maxPages = -1;
	private Map<String, String> metadata = null;
	/**
	 * Starts as the language default from PDFreactorLegacy, not null.
	 */
	private String language = PDFreactorLegacy.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT;
	private boolean javaScriptEnabled = false;
	private boolean tagged = false;

	private boolean encrypted = false;
	private boolean printMedia = false;
	private boolean allowCopy = false;
	private boolean allowPrint = false;
	private boolean allowModify = false;
	private boolean allowAnnotations = false;
	private boolean interactive = false;
	private boolean scriptable = false;
	private boolean transparent = false;

	/**
	 * A TreeMap keeps its keys in ascending page-number order. The map is stored and returned by
	 * reference, not copied.
	 */
	private TreeMap<Integer, String> pageLabels = null;

	/**
	 * Starts at 2. Any int is accepted without a range check.
	 */
	private int compressionLevel = 2;
	private JsSettings jsSettings = null;
	/**
	 * Boolean wrappers here allow null, meaning the option was not set, in addition to true and
	 * false.
	 */
	private Boolean ligatures = null;
	private Boolean hyphenation = null;

	private int pageWidth = 0;
	private int pageHeight = 0;

	private int marginTop = 0;
	private int marginBottom = 0;
	private int marginRight = 0;
	private int dpi = 0;
	private String pageSize = null;

	/**
	 * Auto-rotate and text selection start as true; the other flags start as false.
	 */
	private boolean autoRotate = true;
	private boolean showPageNumbers = false;
	private boolean autoPrint = false;
	private int fontSize = 0;
	private int imageQuality = 0;
	private int zoom = 0;
	private String fontFamily = null;
	private String templateName = null;
	private byte[] imageData = null;
	private boolean embedFonts = false;
	private boolean optimizeImages = false;
	private boolean textSelectable = true;
	private String[] fonts = null;
	/**
	 * Starts at 96, unlike dpi and resolution, which start at 0.
	 */
	private int renderDpi = 96;
	private boolean showProgress = false;
	/**
	 * -1 for both ends means no page range has been set.
	 */
	private int startPage = -1;
	private int endPage = -1;
	private boolean compressed = false;
	private boolean linearized = false;
	/**
	 * Both CSS modes start from the defaults in ConversionBase, read once when the instance is
	 * created.
	 */
	private CssData.CssDataMode cssMode = ConversionBase.defaultValidationMode;
	private CssData.CssDataMode cssDefaultMode = ConversionBase.defaultSupportQueryMode;
	private ColorSpaceSettings colorSpace;
	
	private int resolution = 0;
	private String fileName;
	private boolean configured;

	private int pageIndex = 0;
	private int totalPages = 0;
	private String keystorePath = null;
	private String keystorePassword = null;
	private String keyAlias = null;
	private int keyIndex = 0;

	private String licenseName;
	private String licenseOwner;
	private String licenseType;
	private String licenseKey;
	private String licenseEmail;
	private int licenseSeats;
	private boolean licensed = false;

	private boolean logEnabled = false;
	private boolean sandboxed = false;
	private boolean signed = false;
	private Object[] arguments = null;
	private int threads = 0;
	private int priority = 0;
	private boolean cacheEnabled = false;
	private int maxRetries = 0;

	private InputSource mainSource;
	private InputSource templateSource;
	private ChangeConfig changeTracker;
	private int pageOffset;
	private InputSource fallbackSource;
	private CommentConfig commentFilter;
	private int index;
	private Map<String, URLStreamHandler> urlHandlers;
	private boolean allowNetwork = false;
	private Map<MediaFeature.MediaFeatureName, MediaFeature> mappings;
	private String[] plugins;
	private String locale = null;
	private Boolean kerning;
	private Boolean smoothing;
	private Boolean antialias;
	private Boolean fontHinting;
	private Boolean strictMode;
	private boolean recordHistory;
	private Collection<String> allowedHosts;
	private Collection<AddressType> addressTypes;
	private List<Rule> rules;

	private EnumSet<DebugDump.Part> flags = null;
	private Path workDir = null;
	private InspectableSettings inspectSettings = null;
	
	private int timeoutSeconds = 0;
	private int id = 0;
	private boolean trusted = false;
  private UrlRewriteSettings urlRewrite = null;
	
	private List<Overlay.FileSpec> overlays = null;
	private List<Overlay.FileSpec> underlays = null;

	/**
	 * Sets the document title.
	 * 
	 * @param title
	 *            the document title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the document title.
	 * 
	 * @return the document title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns if page numbers are shown in viewer.
	 * 
	 * @return the page numbers flag.
	 */
	public boolean isShowPageNumbers() {
		return showPageNumbers;
	}

	/**
	 * Sets if page numbers are shown in viewer.
	 * 
	 * @param showPageNumbers
	 *            the page numbers flag.
	 */
	public void setShowPageNumbers(boolean showPageNumbers) {
		this.showPageNumbers = showPageNumbers;
	}

	/**
	 * Returns if viewer auto launches print dialog.
	 * 
	 * @return the auto print flag.
	 */
	public boolean isAutoPrint() {
		return autoPrint;
	}

	/**
	 * Sets if viewer auto launches print dialog.
	 * 
	 * @param autoPrint
	 *            the auto print flag.
	 */
	public void setAutoPrint(boolean autoPrint) {
		this.autoPrint = autoPrint;
	}

	/**
	 * Returns if copy is allowed.
	 * 
	 * @return the copy flag.
	 */
	public boolean isAllowCopy() {
		return allowCopy;
	}

	/**
	 * Sets if copy is allowed.
	 * 
	 * @param allowCopy
	 *            the copy flag.
	 */
	public void setAllowCopy(boolean allowCopy) {
		this.allowCopy = allowCopy;
	}

	/**
	 * Returns if print is allowed.
	 * 
	 * @return the print flag.
	 */
	public boolean isAllowPrint() {
		return allowPrint;
	}

	/**
	 * Sets if print is allowed.
	 * 
	 * @param allowPrint
	 *            the print flag.
	 */
	public void setAllowPrint(boolean allowPrint) {
		this.allowPrint = allowPrint;
	}

	/**
	 * Returns if modify is allowed.
	 * 
	 * @return the modify flag.
	 */
	public boolean isAllowModify() {
		return allowModify;
	}

	/**
	 * Sets if modify is allowed.
	 * 
	 * @param allowModify
	 *            the modify flag.
	 */
	public void setAllowModify(boolean allowModify) {
		this.allowModify = allowModify;
	}

	/**
	 * Returns if annotation is allowed.
	 * 
	 * @return the annotation flag.
	 */
	public boolean isAllowAnnotations() {
		return allowAnnotations;
	}

	/**
	 * Sets if annotation is allowed.
	 * 
	 * @param allowAnnotations
	 *            the annotation flag.
	 */
	public void setAllowAnnotations(boolean allowAnnotations) {
		this.allowAnnotations = allowAnnotations;
	}

	/**
	 * Returns the footer text.
	 * 
	 * @return the footer text.
	 */
	public String getFooterText() {
		return footerText;
	}

	/**
	 * Sets the footer text.
	 * 
	 * @param footerText
	 *            the footer text.
	 */
	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	/**
	 * Returns the author.
	 * 
	 * @return the author.
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Sets the author.
	 * 
	 * @param author
	 *            the author.
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Returns if JavaScript is enabled.
	 * 
	 * @return the JavaScript flag.
	 */
	public boolean isJavaScriptEnabled() {
		return javaScriptEnabled;
	}

	/**
	 * Sets if JavaScript is enabled.
	 * 
	 * @param javaScriptEnabled
	 *            the JavaScript flag.
	 */
	public void setJavaScriptEnabled(boolean javaScriptEnabled) {
		this.javaScriptEnabled = javaScriptEnabled;
	}

	/**
	 * Sets the dots per inch.
	 * 
	 * @param dpi
	 *            the dots per inch.
	 */
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	/**
	 * Returns the dots per inch.
	 * 
	 * @return the dots per inch.
	 */
	public int getDpi() {
		return dpi;
	}

	/**
	 * Returns the watermark text.
	 * 
	 * @return the watermark text.
	 */
	public String getWatermarkText() {
		return watermarkText;
	}

	/**
	 * Sets the watermark text.
	 * 
	 * @param watermarkText
	 *            the watermark text.
	 */
	public void setWatermarkText(String watermarkText) {
		this.watermarkText = watermarkText;
	}

	/**
	 * Returns the encoding.
	 * 
	 * @return the encoding.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Sets the encoding.
	 * 
	 * @param encoding
	 *            the encoding.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Returns the header text.
	 * 
	 * @return the header text.
	 */
	public String getHeaderText() {
		return headerText;
	}

	/**
	 * Sets the header text.
	 * 
	 * @param headerText
	 *            the header text.
	 */
	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	/**
	 * Returns the base URL.
	 * 
	 * @return the base URL.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Sets the base URL.
	 * 
	 * @param baseUrl
	 *            the base URL.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Returns the user password.
	 * 
	 * @return the user password.
	 */
	public String getUserPassword() {
		return userPassword;
	}

	/**
	 * Returns the owner password.
	 * 
	 * @return the owner password.
	 */
	public String getOwnerPassword() {
		return ownerPassword;
	}

	/**
	 * Sets the user password.
	 * 
	 * @param userPassword
	 *            the user password.
	 */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Sets the owner password.
	 * 
	 * @param ownerPassword
	 *            the owner password.
	 */
	public void setOwnerPassword(String ownerPassword) {
		this.ownerPassword = ownerPassword;
	}

	/**
	 * Returns the HTTP headers.
	 * 
	 * @return the HTTP headers.
	 */
	public Map<String, String> getHeaders() {
		// Returns the stored map itself, not a copy.
		return headers;
	}

	/**
	 * Sets the HTTP headers.
	 * 
	 * @param headers
	 *            the HTTP headers.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * Returns the HTTP parameters.
	 * 
	 * @return the HTTP parameters.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Sets the HTTP parameters.
	 * 
	 * @param params
	 *            the HTTP parameters.
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * Returns the cross link targets pattern.
	 * 
	 * @return the cross link targets pattern.
	 */
	public String getCrossLinkPattern() {
		return crossLinkPattern;
	}

	/**
	 * Returns the output path.
	 * 
	 * @return the output path.
	 */
	public String getOutputPath() {
		return outputPath;
	}

	/**
	 * Sets the output path.
	 * 
	 * @param outputPath
	 *            the output path.
	 */
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	/**
	 * Returns the MIME type.
	 * 
	 * @return the MIME type.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the MIME type.
	 * 
	 * @param contentType
	 *            the MIME type.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Returns the page limit.
	 * 
	 * @return the page limit.
	 */
	public int getMaxPages() {
		return maxPages;
	}

	/**
	 * Sets the page limit.
	 * 
	 * @param maxPages
	 *            the page limit.
	 */
	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	/**
	 * Sets the language.
	 * 
	 * @param language
	 *            the language.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Returns a language.
	 * 
	 * @return the language.
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Sets the cross link targets pattern.
	 * 
	 * @param crossLinkPattern
	 *            the cross link targets pattern.
	 */
	public void setCrossLinkPattern(String crossLinkPattern) {
		this.crossLinkPattern = crossLinkPattern;
	}

	/**
	 * Returns the print media type flag.
	 * 
	 * @return If true the print media type is rendered.
	 */
	public boolean isPrintMedia() {
		return printMedia;
	}

	/**
	 * Sets the print media type flag.
	 * 
	 * @param printMedia
	 *            If true the print media type is rendered.
	 */
	public void setPrintMedia(boolean printMedia) {
		this.printMedia = printMedia;
	}

	/**
	 * Returns the interactive flag.
	 * 
	 * @return If true HTML form elements get converted to PDF form elements.
	 */
	public boolean isInteractive() {
		return interactive;
	}

	/**
	 * Sets the interactive flag.
	 * 
	 * @param interactive
	 *            If true HTML form elements get converted to PDF form elements.
	 */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	/**
	 * Returns the scriptable flag.
	 * 
	 * @return If true JavaScript in a document is executed automatically.
	 */
	public boolean isScriptable() {
		return scriptable;
	}

	/**
	 * Sets the scriptable flag.
	 * 
	 * @param scriptable
	 *            If true JavaScript in a document is executed automatically.
	 */
	public void setScriptable(boolean scriptable) {
		this.scriptable = scriptable;
	}

	/**
	 * Returns the transparent flag.
	 * 
	 * @return If true a transparent background color is used instead of a white one.
	 */
	public boolean isTransparent() {
		return transparent;
	}

	/**
	 * Sets the transparent flag.
	 * 
	 * @param transparent
	 *            If true a transparent background color is used instead of a white one.
	 */
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Returns a double mapping of printed page numbers to PDF page labels. The mapping is used to create PDF page labels.
	 * 
	 * @return a mapping of printed page numbers and document page numbers.
	 */
	public TreeMap<Integer, String> getPageLabels() {
		// Returns the stored map itself, so changes made by the caller change these settings.
		return pageLabels;
	}

	/**
	 * Sets a double mapping of printed page numbers to PDF page labels. The mapping is used to create PDF page labels.
	 * 
	 * @param pageLabels
	 *            a mapping of printed page numbers and document page numbers.
	 */
	public void setPageLabels(TreeMap<Integer, String> pageLabels) {
		this.pageLabels = pageLabels;
	}

	/**
	 * Returns if a tagged PDF is created.
	 * 
	 * @return if tagged PDF is created.
	 */
	public boolean isTagged() {
		return tagged;
	}

	/**
	 * Sets if a tagged PDF is created.
	 * 
	 * @param tagged
	 *            if tagged PDF is created.
	 */
	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}

	/**
	 * Adds an input sources.
	 * 
	 * @param inputSource
	 *            the input sources.
	 */
	public void addInputSource(final InputSource inputSource) {
		// Null and duplicate entries are added as given. Entries keep the order in which they were
		// added.
		inputSources.add(inputSource);
	}

	/**
	 * Adds an input sources for template, etc.
	 * 
	 * @param inputSource
	 *            the input sources.
	 */
	public void addExtraInputSource(final InputSource inputSource) {
		extraInputSources.add(inputSource);
	}

	/**
	 * Clears the list of input sources.
	 * 
	 */
	public void clearInputSources() {
		inputSources.clear();
	}

	/**
	 * Clears the list of extra input sources.
	 * 
	 */
	public void clearExtraInputSources() {
		extraInputSources.clear();
	}

	/**
	 * Returns the input sources.
	 * 
	 * @return the input sources.
	 */
	public ArrayList<InputSource> getInputSources() {
		// Returns a copy, so callers cannot add to or remove from the internal list. Use
		// addInputSource or clearInputSources to change it.
		return new ArrayList<InputSource>(inputSources);
	}

	/**
	 * Returns the extra input sources.
	 * 
	 * @return the input sources.
	 */
	public ArrayList<InputSource> getExtraInputSources() {
		// Returns a copy of the list, not the internal list itself.
		return new ArrayList<InputSource>(extraInputSources);
	}

	/**
	 * Adds a Source.
	 * 
	 * @param source
	 *            the Source to add.
	 */
	public void addSource(final Source source) {
		sources.add(source);
	}

	/**
	 * Clears the Sources list.
	 */
	public void clearSources() {
		sources.clear();
	}

	/**
	 * Returns the input sources.
	 * 
	 * @return the input sources.
	 */
	public ArrayList<Source> getSources() {
		// Returns a copy of the list; the Source objects inside are shared.
		return new ArrayList<Source>(sources);
	}

	/**
	 * Sets the scripts.
	 * 
	 * @param scripts
	 *            the scripts.
	 */
	public void setScripts(ArrayList<JSScriptInfo> scripts) {
		// Keeps the caller's list itself. Later calls to clearAllScripts empty that same list. A
		// null value makes clearAllScripts and getScripts throw.
		this.scripts = scripts;
	}

	/**
	 * Sets the extra scripts.
	 * 
	 * @param extraScripts
	 *            the scripts.
	 */
	public void setExtraScripts(ArrayList<JSScriptInfo> extraScripts) {
		// Keeps the caller's list itself. The same rule about aliasing and null applies as for
		// setScripts.
		this.extraScripts = extraScripts;
	}

	/**
	 * Clears the script list.
	 * 
	 */
	public void clearAllScripts() {
		// Clears both the main and the extra script lists in the same call.
		scripts.clear();
		extraScripts.clear();
	}


	/**
	 * Returns the scripts.
	 * 
	 * @return the scripts.
	 */
	public ArrayList<JSScriptInfo> getScripts() {
		// Returns a copy of the list; the JSScriptInfo objects inside are shared.
		return new ArrayList<JSScriptInfo>(scripts);
	}

	/**
	 * Returns the extra scripts.
	 * 
	 * @return the scripts.
	 */
	public ArrayList<JSScriptInfo> getExtraScripts() {
		return new ArrayList<JSScriptInfo>(extraScripts);
	}

	/**
	 * Returns the base for files loaded from relative path.
	 * 
	 * @return The system identifier.
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * Sets the base for files loaded from relative path.
	 * 
	 * @param systemId
	 *            The system identifier.
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public List<String> getStylesheets() {
		return stylesheets;
	}

	public void setStylesheets(List<String> stylesheets) {
		this.stylesheets = stylesheets;
	}

	public List<FontFace> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<FontFace> warnings) {
		this.warnings = warnings;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public boolean isFitToPage() {
		return fitToPage;
	}

	public void setFitToPage(boolean fitToPage) {
		this.fitToPage = fitToPage;
	}

	public boolean isCompressImages() {
		return compressImages;
	}

	public void setCompressImages(boolean compressImages) {
		this.compressImages = compressImages;
	}

	public boolean isShowBorders() {
		return showBorders;
	}

	public void setShowBorders(boolean showBorders) {
		this.showBorders = showBorders;
	}

	public boolean isShrink() {
		return shrink;
	}

	public void setShrink(boolean shrink) {
		this.shrink = shrink;
	}

	public boolean isRepeatHeaders() {
		return repeatHeaders;
	}

	public void setRepeatHeaders(boolean repeatHeaders) {
		this.repeatHeaders = repeatHeaders;
	}

	public boolean isPageNumbering() {
		return pageNumbering;
	}

	public void setPageNumbering(boolean pageNumbering) {
		this.pageNumbering = pageNumbering;
	}

	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public boolean isMultiColumn() {
		return multiColumn;
	}

	public void setMultiColumn(boolean multiColumn) {
		this.multiColumn = multiColumn;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}
	
	public JsSettings getJsSettings() {
		return jsSettings;
	}
	
	public void setJsSettings(JsSettings jsSettings) {
		this.jsSettings = jsSettings;
	}
	
	public Boolean getLigatures() {
		return ligatures;
	}
	
	public void setLigatures(Boolean ligatures) {
		this.ligatures = ligatures;
	}
	
	public Boolean getHyphenation() {
		return hyphenation;
	}
	
	public void setHyphenation(Boolean hyphenation) {
		this.hyphenation = hyphenation;
	}
	
	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isAutoRotate() {
		return autoRotate;
	}

	public void setAutoRotate(boolean autoRotate) {
		this.autoRotate = autoRotate;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getImageQuality() {
		return imageQuality;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public boolean isEmbedFonts() {
		return embedFonts;
	}

	public void setEmbedFonts(boolean embedFonts) {
		this.embedFonts = embedFonts;
	}

	public boolean isOptimizeImages() {
		return optimizeImages;
	}

	public void setOptimizeImages(boolean optimizeImages) {
		this.optimizeImages = optimizeImages;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isConfigured() {
		return configured;
	}
	
	/**
	 * Stores all six signing values in one call and marks the settings as configured.
	 * isConfigured() only becomes true through this method.
	 */
	public void setKeystore(int pageIndex, int totalPages, String keystorePath, String keystorePassword, String keyAlias, int keyIndex) {
		this.pageIndex = pageIndex;
		this.totalPages = totalPages;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.keyAlias = keyAlias;
		this.keyIndex = keyIndex;
		this.configured = true;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public boolean isTextSelectable() {
		return textSelectable;
	}
	
	/**
	 * Returns the stored array itself. Writing to its slots changes these settings.
	 */
	public String[] getFonts() {
		return fonts;
	}
	
	public void setFonts(String[] fonts) {
		this.fonts = fonts;
	}

	public void setTextSelectable(boolean textSelectable) {
		this.textSelectable = textSelectable;
	}

	public int getRenderDpi() {
		return renderDpi;
	}

	public void setRenderDpi(int renderDpi) {
		this.renderDpi = renderDpi;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public int getStartPage() {
		return startPage;
	}

	public int getEndPage() {
		return endPage;
	}

	/**
	 * Sets both ends together. Neither value is checked, so a start page after the end page is
	 * stored as given.
	 */
	public void setPageRange(int startPage, int endPage) {
		this.startPage = startPage;
		this.endPage = endPage;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isLinearized() {
		return linearized;
	}

	public void setLinearized(boolean linearized) {
		this.linearized = linearized;
	}

	/**
	 * Stores all license fields in one call and sets licensed to true. No method shown here sets
	 * it back to false.
	 */
	public void setLicense(String licenseName, String licenseOwner, String licenseType, String licenseKey, String licenseEmail, int licenseSeats) {
		this.licenseName = licenseName;
		this.licenseOwner = licenseOwner;
		this.licenseType = licenseType;
		this.licenseKey = licenseKey;
		this.licenseEmail = licenseEmail;
		this.licenseSeats = licenseSeats;
		this.licensed = true;
	}
	
	public boolean isLicensed() {
		return licensed;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public String getLicenseOwner() {
		return licenseOwner;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public String getLicenseEmail() {
		return licenseEmail;
	}

	public int getLicenseSeats() {
		return licenseSeats;
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public boolean isSandboxed() {
      return sandboxed;
    }

    public void setSandboxed(boolean sandboxed) {
      this.sandboxed = sandboxed;
    }

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}
	
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}
	
	public int getMaxRetries() {
		return maxRetries;
	}
	
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	public Object[] getArguments() {
		return arguments;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}
	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
      this.threads = threads;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}
	
	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}
	
	public List<Overlay.FileSpec> getOverlays() {
		return overlays;
	}

	public List<Overlay.FileSpec> getUnderlays() {
		return underlays;
	}

	public void setOverlays(List<Overlay.FileSpec> overlays) {
		this.overlays = overlays;
	}

	/**
	 * Stores the list given as the underlays; the parameter name does not change this.
	 */
	public void setUnderlays(List<Overlay.FileSpec> overlays) {
		this.underlays = overlays;
	}

	public EnumSet<DebugDump.Part> getFlags() {
		return flags;
	}

	public void setFlags(EnumSet<DebugDump.Part> flags) {
		this.flags = flags;
	}

	public Path getWorkDir() {
		return workDir;
	}

	public void setWorkDir(Path path) {
		this.workDir = path;
	}

	public InspectableSettings getInspectSettings() {
		return inspectSettings;
	}

	public void setInspectSettings(InspectableSettings inspect) {
		this.inspectSettings = inspect;
	}

	public void setMainSource(InputSource mainSource) {
		this.mainSource = mainSource;
	}

	public InputSource getMainSource() {
		return mainSource;
	}

	public void setTemplateSource(InputSource templateSource) {
		this.templateSource = templateSource;
	}

	public InputSource getTemplateSource() {
		return templateSource;
	}

	public void setChangeTracker(ChangeConfig changeTracker) {
		this.changeTracker = changeTracker;
	}

	public ChangeConfig getChangeTracker() {
		return changeTracker;
	}

	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	public int getPageOffset() {
		return pageOffset;
	}

	public void setFallbackSource(InputSource fallbackSource) {
		this.fallbackSource = fallbackSource;
	}

	public InputSource getFallbackSource() {
		return fallbackSource;
	}

	public void setCommentFilter(CommentConfig commentFilter) {
		this.commentFilter = commentFilter;
	}

	public CommentConfig getCommentFilter() {
		return commentFilter;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public Map<String, URLStreamHandler> getUrlHandlers() {
		return urlHandlers;
	}

	public void setUrlHandlers(Map<String, URLStreamHandler> urlHandlers) {
		this.urlHandlers = urlHandlers;
	}

	public boolean isAllowNetwork() {
		return allowNetwork;
	}

	public void setAllowNetwork(boolean allowNetwork) {
		this.allowNetwork = allowNetwork;
	}

	public void setMappings(Map<MediaFeature.MediaFeatureName, MediaFeature> mappings) {
		this.mappings = mappings;
	}

	public Map<MediaFeature.MediaFeatureName, MediaFeature> getMappings() {
		return mappings;
	}
	
	public void setPlugins(String[] plugins) {
		this.plugins = plugins;
	}
	
	public String[] getPlugins() {
		return plugins;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public String getLocale() {
		return locale;
	}
	
	public CssDataMode getCssMode() {
		return cssMode;
	}
	
	public void setCssMode(CssDataMode cssMode) {
		this.cssMode = cssMode;
	}
	
	public CssDataMode getCssDefaultMode() {
		return cssDefaultMode;
	}
	
	public void setCssDefaultMode(CssDataMode cssDefaultMode) {
		this.cssDefaultMode = cssDefaultMode;
	}
	
	/**
	 * Final, so subclasses cannot change how the color space is read or stored.
	 */
	public final ColorSpaceSettings getColorSpace() {
		return colorSpace;
	}

	public final void setColorSpace(final ColorSpaceSettings colorSpace) {
		this.colorSpace = colorSpace;
	}

	public Boolean getKerning() {
		return kerning;
	}

	public void setKerning(Boolean kerning) {
		this.kerning = kerning;
	}

	public Boolean getSmoothing() {
		return smoothing;
	}

	public void setSmoothing(Boolean smoothing) {
		this.smoothing = smoothing;
	}

	public Boolean getAntialias() {
		return antialias;
	}

	public void setAntialias(Boolean antialias) {
		this.antialias = antialias;
	}

	public Boolean getFontHinting() {
		return fontHinting;
	}

	public void setFontHinting(Boolean fontHinting) {
		this.fontHinting = fontHinting;
	}

	public Boolean getStrictMode() {
		return strictMode;
	}

	public void setStrictMode(Boolean strictMode) {
		this.strictMode = strictMode;
	}

	public boolean isRecordHistory() {
		return recordHistory;
	}

	/**
	 * Takes a Boolean but stores it in a primitive field. Passing null throws a
	 * NullPointerException when it is unboxed.
	 */
	public void setRecordHistory(Boolean recordHistory) {
		this.recordHistory = recordHistory;
	}

	public Collection<String> getAllowedHosts() {
		return allowedHosts;
	}

	public void setAllowedHosts(Collection<String> hosts) {
		this.allowedHosts = hosts;
	}

	public Collection<AddressType> getAddressTypes() {
		return addressTypes;
	}

	public void setAddressTypes(Collection<AddressType> addressTypes) {
		this.addressTypes = addressTypes;
	}

	public List<Rule> getRules() {
		return rules;
	}

	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}
	
	public void setUrlRewrite(final UrlRewriteSettings rewrite) {
		this.urlRewrite = rewrite;
	}

	public UrlRewriteSettings getUrlRewrite() {
		return urlRewrite;
	}
	
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}
	
	public boolean isTrusted() {
		return trusted;
	}

	/**
	 * Builds a fresh instance and copies fields by hand, so a new field is not carried over until
	 * a line is added here. Fields never assigned here keep the defaults of a new instance.
	 */
	@Override
	public Object clone() {
		final ConversionSettings cloned = new ConversionSettings();

		cloned.title = title;

		// The five source and script lists always get new ArrayLists. Adding to or clearing them
		// on the clone leaves this instance's lists unchanged. The elements themselves are still
		// shared.
		cloned.inputSources = new ArrayList<InputSource>(inputSources);
		cloned.extraInputSources = new ArrayList<InputSource>(extraInputSources);
		cloned.sources = new ArrayList<Source>(sources);
		cloned.scripts = new ArrayList<JSScriptInfo>(scripts);
		cloned.extraScripts = new ArrayList<JSScriptInfo>(extraScripts);

		cloned.systemId = systemId;
		// Stylesheets, warnings, pageLabels, fonts, imageData, arguments, overlays, underlays,
		// flags and the other object fields are assigned by reference. Changing their contents
		// through either instance shows in both.
		cloned.stylesheets = stylesheets;
		cloned.warnings = warnings;
		cloned.mediaType = mediaType;

		cloned.baseUrl = baseUrl;
		cloned.encoding = encoding;
		cloned.ignoreErrors = ignoreErrors;
		cloned.pageNumbering = pageNumbering;
		cloned.showBorders = showBorders;
		cloned.fitToPage = fitToPage;
		cloned.repeatHeaders = repeatHeaders;
		cloned.multiColumn = multiColumn;
		cloned.compressImages = compressImages;
		cloned.shrink = shrink;
		cloned.headerText = headerText;
		cloned.footerText = footerText;
		cloned.watermarkText = watermarkText;
		cloned.author = author;
		cloned.crossLinkPattern = crossLinkPattern;
		cloned.outputPath = outputPath;
		cloned.contentType = contentType;
		cloned.maxPages = maxPages;
		cloned.language = language;
		cloned.javaScriptEnabled = javaScriptEnabled;
		cloned.tagged = tagged;
		cloned.printMedia = printMedia;
		cloned.allowCopy = allowCopy;
		cloned.allowPrint = allowPrint;
		cloned.allowModify = allowModify;
		cloned.allowAnnotations = allowAnnotations;
		cloned.interactive = interactive;
		cloned.scriptable = scriptable;
		cloned.transparent = transparent;
		cloned.pageLabels = pageLabels;
		cloned.encrypted = encrypted;
		cloned.compressionLevel = compressionLevel;
		cloned.marginBottom = marginBottom;
		cloned.dpi = dpi;
		cloned.marginRight = marginRight;
		cloned.pageSize = pageSize;
		cloned.autoRotate = autoRotate;
		cloned.showPageNumbers = showPageNumbers;
		cloned.autoPrint = autoPrint;
		cloned.fontSize = fontSize;
		cloned.imageQuality = imageQuality;
		cloned.zoom = zoom;
		cloned.fontFamily = fontFamily;
		cloned.templateName = templateName;
		cloned.imageData = imageData;
		cloned.embedFonts = embedFonts;
		cloned.optimizeImages = optimizeImages;
		cloned.textSelectable = textSelectable;
		cloned.renderDpi = renderDpi;
		cloned.resolution = resolution;
		cloned.showProgress = showProgress;
		cloned.startPage = startPage;
		cloned.endPage = endPage;
		cloned.compressed = compressed;
		cloned.linearized = linearized;
		cloned.logEnabled = logEnabled;
		cloned.sandboxed = sandboxed;
		cloned.signed = signed;
		cloned.arguments = arguments;
		cloned.threads = threads;
		cloned.maxRetries = maxRetries;
		cloned.priority = priority;
		cloned.cacheEnabled = cacheEnabled;
		cloned.timeoutSeconds = timeoutSeconds;
		cloned.id = id;
		cloned.trusted = trusted;

		cloned.fileName = fileName;

		cloned.keystorePath = keystorePath;
		cloned.keystorePassword = keystorePassword;
		cloned.keyAlias = keyAlias;
		cloned.keyIndex = keyIndex;

		// Copies the license name, owner, key and seats.
		cloned.licenseName = licenseName;
		cloned.licenseOwner = licenseOwner;
		cloned.licenseKey = licenseKey;
		cloned.licenseSeats = licenseSeats;

		// The configured flag is copied together with the page index and total pages, which
		// setKeystore sets at the same time.
		cloned.configured = configured;
		cloned.pageIndex = pageIndex;
		cloned.totalPages = totalPages;

		cloned.userPassword = userPassword;
		cloned.ownerPassword = ownerPassword;

		// Headers, params and metadata are copied into new HashMaps only when they are set. A null
		// map stays null on the clone. Any insertion order of the source map is not kept.
		if (headers != null) {
			cloned.headers = new HashMap<String, String>(headers);
		}

		if (params != null) {
			cloned.params = new HashMap<String, String>(params);
		}

		cloned.fonts = fonts;
		
		cloned.jsSettings = jsSettings;
		
		cloned.ligatures = ligatures;
		cloned.hyphenation = hyphenation;

		cloned.pageWidth = pageWidth;
		cloned.pageHeight = pageHeight;

		cloned.marginTop = marginTop;

		if (metadata != null) {
			cloned.metadata = new HashMap<String, String>(metadata);
		}

		cloned.overlays = overlays;
		cloned.underlays = underlays;

		cloned.flags = flags;
		cloned.workDir = workDir;
		cloned.inspectSettings = inspectSettings;

		cloned.mainSource = mainSource;
		cloned.templateSource = templateSource;
		cloned.changeTracker = changeTracker;
		cloned.pageOffset = pageOffset;
		cloned.fallbackSource = fallbackSource;
		cloned.commentFilter = commentFilter;
		cloned.index = index;
		// The handler map is copied, but the URLStreamHandler objects in it are shared.
		if (urlHandlers != null) {
			cloned.urlHandlers = new HashMap<>(urlHandlers);
		}
		cloned.allowNetwork = allowNetwork;
		// The mappings are copied into a new EnumMap keyed by MediaFeatureName, whatever map type
		// or size the source has.
		if (mappings != null) {
			cloned.mappings = new EnumMap<>(MediaFeature.MediaFeatureName.class);
			cloned.mappings.putAll(mappings);
		}
		// Only a non-null plugin array is copied. The clone gets its own array of equal length, so
		// writing to its slots does not affect this instance.
		if (plugins != null) {
			cloned.plugins = Arrays.copyOf(plugins, plugins.length);
		}
		cloned.locale = locale;
		cloned.cssMode = cssMode;
		cloned.cssDefaultMode = cssDefaultMode;
		// The color space is rebuilt from its three properties: CMYK ICC profile, conversion flag
		// and target color space. The clone gets its own settings object, and any other state the
		// original settings carry is not copied. This relies on each setter returning the settings
		// object so the calls can be chained.
		cloned.colorSpace = colorSpace == null ? null : new Configuration.ColorSpaceSettings()
		    .setCmykIccProfile(colorSpace.getCmykIccProfile())
		    .setConversionEnabled(colorSpace.getConversionEnabled())
		    .setTargetColorSpace(colorSpace.getTargetColorSpace());
		
		cloned.kerning = kerning;
		cloned.smoothing = smoothing;
		cloned.antialias = antialias;
		cloned.fontHinting = fontHinting;
		cloned.strictMode = strictMode;
		
		// These three collections are copied into new ArrayLists, whatever type they had before. A
		// set, for example, becomes a list in the clone. Null stays null.
		cloned.allowedHosts = allowedHosts == null ? null : new ArrayList<>(allowedHosts);
		cloned.addressTypes = addressTypes == null ? null : new ArrayList<>(addressTypes);
		cloned.rules = rules == null ? null : new ArrayList<>(rules);
		cloned.recordHistory = recordHistory;
		cloned.urlRewrite = urlRewrite;
		
		return cloned;
	}
}
