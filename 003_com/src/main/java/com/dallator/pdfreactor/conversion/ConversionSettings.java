package com.dallator.pdfreactor.conversion;

import com.dallator.context.Application;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.useragent.UserAgent;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.StrictSecurityManager;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.bom.script.JSScriptInfo;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.htmlmodel.SourceLoader;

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
 * Mutable settings for one conversion. Many RenderSettings accessors are backed by fields with
 * different names, so check the backing field before relying on a method name. Getter/setter pairs
 * that share a field stay consistent with each other, while look-alike pairs such as isEncrypted
 * and isEncrypted2 never affect each other.
 */
public class ConversionSettings implements Cloneable, RenderSettings {


	/**
	 * The application using the PDFreactor Library.
	 */
	private Application application = Application.PDFREACTOR_LIB;


	/**
	 * Base URI of the input source file.
	 */
	private String baseUri = null;


	/**
	 * List of source input sources.
	 */
	private ArrayList<InputSource> inputSources = new ArrayList<>();

	/**
	 * List of additional input sources.
	 */
	private ArrayList<InputSource> extraInputSources = new ArrayList<>();

	/**
	 * List of JAXP Sources.
	 */
	private ArrayList<Source> sources = new ArrayList<>();

	/**
	 * List of scripts associated with input sources.
	 */
	private ArrayList<JSScriptInfo> scripts = new ArrayList<>();

	/**
	 * List of additional scripts.
	 */
	private ArrayList<JSScriptInfo> extraScripts = new ArrayList<>();

	/**
	 * The script security context.
	 */
	private String scriptSecurityContext = "%system%";


	/**
	 * List of library paths.
	 */
	private List<String> libraryPaths;

	/**
	 * List of additional font configuration files.
	 */
	private List<FontFace2> fontConfigs;

	/**
	 * List of user stylesheets.
	 */
	private List<AttachmentHandler.Attachment> userStylesheets = null;


	/**
	 * List of author stylesheets.
	 */
	private List<AttachmentHandler.Attachment> authorStylesheets = null;

	/**
	 * The user agent string.
	 */
	private String userAgentString;


	/**
	 * JavaScript settings.
	 */
	private JsSettings jsSettings = null;

	/**
	 * The path to the directory cache.
	 */
	private String cacheDirectory = null;

	/**
	 * The path to the temporary directory.
	 */
	private String tempDirectory = null;


	/**
	 * The location of temporary files.
	 */
	private Path tempPath = null;

	/**
	 * Map of additional request headers.
	 */
	private Map<String, String> requestHeaders = null;

	/**
	 * Map of cookies.
	 */
	private Map<String, String> cookies = null;


	/**
	 * The owner password for the encrypted output file.
	 */
	private String ownerPassword = null;

	/**
	 * The user password for the encrypted output file.
	 */
	private String userPassword = null;

	/**
	 * The name of the destination file.
	 */
	private String outputFileName = null;

	/**
	 * The URL that was passed to the converter.
	 */
	private String sourceUrl = null;

	/**
	 * The title.
	 */
	private String title = null;

	/**
	 * The author.
	 */
	private String author = null;

	/**
	 * The subject.
	 */
	private String subject = null;

	/**
	 * Map of document properties.
	 */
	private Map<String, String> documentProperties = null;


	/**
	 * The maximum number of pages to be rendered.
	 */
	private int maxPages = -1;

	/**
	 * The default language for the document.
	 */
	private String defaultLanguage = PDFreactorLegacy.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT;

	/**
	 * Flag indicating whether debug mode is enabled.
	 */
	private boolean debugMode = false;

	/**
	 * The strict mode setting.
	 */
	private boolean strictMode = false;

	/**
	 * Flag indicating whether document is encrypted.
	 */
	private boolean encrypted = false;

	/**
	 * Flag denoting whether javascript is enabled.
	 */
	private boolean javascriptEnabled = false;

	/**
	 * Flag denoting whether printing is enabled.
	 */
	private boolean printEnabled = false;

	/**
	 * Flag denoting whether copying is enabled.
	 */
	private boolean copyEnabled = false;

	/**
	 * Flag denoting whether link validation is turned on.
	*/
	private boolean linkValidation = false;

	/**
	 * Flag denoting whether image compression is turned on.
	 */
	private boolean imageCompression = false;

	/**
	 * Flag denoting whether debug output is turned on.
	 */
	private boolean debugOutput = false;

	/**
	 * Flag indicating whether logging is enabled.
	 */
	private boolean logEnabled = false;

	/**
	 * The image quality setting of the output file.
	 */
	private int imageQuality = 2;


	/**
	 * The encryption settings.
	 */
	private Configuration.EncryptionSettings encryptionSettings = null;

	/**
	 * The merge settings.
	 */
	private Configuration.MergeSettings mergeSettings = null;

	/**
	 * The format of the output file.
	 */
	private String outputFormat = null;

	/**
	 * Flag denoting whether bookmarks are enabled.
	 */
	private boolean bookmarksEnabled = true;

	/**
	 * Flag denoting whether words are hyphenated.
	 */
	private boolean hyphenation = false;

	/**
	 * Flag denoting whether HTML structure is converted to PDF structure.
	 */
	private boolean keepStructure = false;

	/**
	 * Flag denoting PDF/A compliance.
	 */
	private boolean pdfaCompliance = false;


	/**
	 * Custom labels mapped to the specified pages.
	 */
	private TreeMap<Integer, String> pageLabels = null;

	/**
	 * The number of columns.
	 */
	private int columns = 0;

	/**
	 * The number of rows.
	 */
	private int rows = 0;

	/**
	 * Color space.
	 */
	private int colorSpace = PDFreactorLegacy.COLOR_SPACE_DEFAULT;

	/**
	 * The watermark text.
	 */
	private String watermark = null;

	/**
	 * The stamp text.
	 */
	private String stampText = null;

	/**
	 * The certificate data (key store content).
	 */
	private byte[] certificateData = null;

	/**
	 * Flag denoting whether errors are ignored.
	 */
	private boolean ignoreErrors = false;

	/**
	 * Flag indicating that the conversion should be verbose and output status messages.
	 */
	private boolean verbose = false;

	/**
	 * The render mode.
	 */
	private int renderMode = 0;

	/**
	 * Flag denoting whether the page size was set.
	 */
	private boolean sizeDefined = false;

	/**
	 * The desired page width.
	 */
	private int pageWidth = 0;

	/**
	 * The desired page height.
	 */
	private int pageHeight = 0;

	/**
	 * The desired page width unit.
	 */
	private String widthUnit = null;

	/**
	 * The desired page height unit.
	 */
	private String heightUnit = null;

	/**
	 * The paper name.
	 */
	private String paperName = null;

	/**
	 * The desired page rotation.
	 */
	private int pageRotation = 0;

	/**
	 * The font to be embedded.
	 */
	private String fontFamily;


	/**
	 * The font style.
	 */
	private String fontStyleName;

	/**
	 * The font file.
	 */
	private String fontFile;

	/**
	 * The font descriptor.
	 */
	private String fontDescriptor;

	/**
	 * The font file format of the font to embed.
	 */
	private String fontFormat;


	/**
	 * The font index.
	 */
	private int fontIndex;


	/**
	 * Flag denoting whether the font information was set.
	 */
	private boolean fontLoaded = false;

	/**
	 * Flag denoting whether printing is allowed.
	 */
	private boolean allowPrint = false;

	/**
	 * The read-only flag.
	 */
	private boolean readOnly = false;

	/**
	 * Flag denoting whether the document is signed.
	 */
	private boolean signed = false;

	/**
	 * Flag denoting whether inline images are used.
	 */
	private boolean inlineImages = false;

	/**
	 * Flag denoting whether font substitution is enabled.
	 */
	private boolean fontSubstitution = false;

	/**
	 * The number of threads.
	 */
	private int threadCount = 0;

	/**
	 * Flag denoting whether the document is tagged.
	 */
	private boolean tagged = false;

	/**
	 * Flag denoting whether words are wrapped.
	 */
	private boolean wrapWords = true;

	/**
	 * The font names.
	 */
	private String[] fontNames = null;

	/**
	 * The DPI setting.
	 */
	private int dpi = 96;

	/**
	 * The printed start page.
	 */
	private int startPage = -1;

	/**
	 * The printed end page.
	 */
	private int endPage = -1;

	/**
	 * Flag indicating whether webfonts are cached.
	 */
	private boolean cacheEnabled = false;

	/**
	 * The hide UI flag.
	 */
	private boolean hideUi = false;

	/**
	 * Font embedding flag.
	 */
	private Boolean fontEmbedding = null;

	/**
	 * Font subsetting flag.
	 */
	private Boolean fontSubsetting = null;


	/**
	 * Flag denoting whether PDFreactor uses the operating system's fonts (and font fall back).
	 */
	private boolean useSystemFonts = false;


	/**
	 * The document's DOCTYPE.
	 */
	private SourceLoader.DocumentType2 doctype = PDFreactorLegacy.DOCTYPE_DEFAULT;

	/**
	 * The fallback DOCTYPE.
	 */
	private SourceLoader.DocumentType2 doctypeFallback = PDFreactorLegacy.DOCTYPE_DEFAULT;

	/**
	 * An additional user stylesheet.
	 */
	private InputSource userCss;

	/**
	 * A custom stylesheet.
	 */
	private InputSource customStylesheet;


	/**
	 * Document manipulation handler.
	 */
	private ChangeConfig changeListener;


	/**
	 * The debug level.
	 */
	private int debugLevel;


	/**
	 * A transform source.
	 */
	private InputSource transformSource;


	/**
	 * Comment handler.
	 */
	private CommentConfig commentHandler;


	/**
	 * The DPI scale factor.
	 */
	private int dpiScale;


	/**
	 * URL stream handlers.
	 */
	private Map<String, URLStreamHandler> urlStreamHandlers;

	/**
	 * The font map.
	 */
	private Map<MediaFeature.MediaFeatureName, MediaFeature> fontMap;

	/**
	 * Font families to embed.
	 */
	private String[] fontFamilies;

	/**
	 * The set locale.
	 */
	private String locale = null;

	/**
	 * The font matching mode.
	 */
	private CssPropertyValidator.ValidationMode fontMatching = AbstractConverter.DEFAULT_CSS_VALIDATION;

	/**
	 * The font style mode.
	 */
	private CssPropertyValidator.ValidationMode fontStyle = AbstractConverter.DEFAULT_CSS_QUERY_MODE;

	/**
	 * Color space settings.
	 */
	private Configuration.ColorSpaceSettings colorSpaceSettings;


	/**
	 * The debug features.
	 */
	private EnumSet<DebugDump.DumpItem> features = null;

	/**
	 * The maximum number of retries.
	 */
	private int maxRetries = 0;

	/**
	 * The maximum number of parallel sessions.
	 */
	private int sessionCount = 0;

	/**
	 * Inspection settings.
	 */
	private Configuration.InspectableSettings inspectSettings = null;

	/**
	 * The user agent.
	 */
	private UserAgent userAgent;

	/**
	 * The url rewrite settings.
	 */
	private Configuration.UrlRewriteSettings urlRewrite = null;

	/**
	 * The network settings.
	 */
	private Configuration.NetworkSettings networkSettings = null;

	/**
	 * The output path.
	 */
	private String outputPath;

	/**
	 * Flag indicating that the setting has been modified.
	 */
	private boolean modified = false;


	/**
	 * Settings flag that shows whether javascript is enabled.
	 */
	private Boolean autoFit;

	/**
	 * Settings flag that indicates whether sections should be scaled to fit the target page.
	 */
	private Boolean shrinkToFit;

	/**
	 * Settings flag that indicates whether the page orientation should be set to landscape.
	 */
	private Boolean landscape;

	/**
	 * Settings flag that indicates whether page sides should be printed on both sides of the paper.
	 */
	private Boolean duplex;

	/**
	 * Settings flag that indicates whether copies should be collated.
	 */
	private Boolean collate;

	/**
	 * Settings flag for embedding glyph outline fonts.
	 */
	private Boolean embedFonts;

	/**
	 * Settings flag for image optimization.
	 */
	private Boolean optimize;

	/**
	 * Settings flag for stream compression.
	 */
	private boolean compress;


	/**
	 * The allowed hosts.
	 */
	private Collection<String> hostWhitelist;

	/**
	 * The allowed address types.
	 */
	private Collection<StrictSecurityManager.AddressType> addressTypes;

	/**
	 * The configured rules.
	 */
	private List<StrictSecurityManager.Rule> rules;


	/**
	 * Sets the base URL.
	 *
	 * @param baseUri the base URL
	 */
	@Override
	public void setBaseUrl(String baseUri) {
		this.baseUri = baseUri;
	}

	/**
	 * Retrieves the base URL.
	 *
	 * @return the base URL
	 */
	@Override
	public String getBaseUrl() {
		return baseUri;
	}


	/**
	 * Retrieves the hyphenation flag.
	 *
	 * @return true, if words are hyphenated
	 */
	public boolean isHyphenation() {
		return hyphenation;
	}

	/**
	 * Sets the hyphenation flag.
	 *
	 * @param hyphenation the flag
	 */
	public void setHyphenation(boolean hyphenation) {
		this.hyphenation = hyphenation;
	}

	/**
	 * Determines whether the structure is retained.
	 *
	 * @return true, if the structure is retained
	 */
	public boolean isKeepStructure() {
		return keepStructure;
	}

	/**
	 * Sets the flag for structure retention.
	 *
	 * @param keepStructure the flag
	 */
	public void setKeepStructure(boolean keepStructure) {
		this.keepStructure = keepStructure;
	}

	/**
	 * Retrieves the Javascript enabled flag.
	 */
	public boolean isJavascriptEnabled() {
		return javascriptEnabled;
	}

	/**
	 * Sets the Javascript enabled flag.
	 *
	 * @param javascriptEnabled the flag
	 */
	public void setJavascriptEnabled(boolean javascriptEnabled) {
		this.javascriptEnabled = javascriptEnabled;
	}

	/**
	 * Retrieves the printing permitted flag.
	 */
	public boolean isPrintEnabled() {
		return printEnabled;
	}

	/**
	 * Sets the printing permitted flag.
	 *
	 * @param printEnabled the flag
	 */
	public void setPrintEnabled(boolean printEnabled) {
		this.printEnabled = printEnabled;
	}

	/**
	 * Retrieves the copying permitted flag.
	 */
	public boolean isCopyEnabled() {
		return copyEnabled;
	}

	/**
	 * Sets the copying permitted flag.
	 *
	 * @param copyEnabled the flag
	 */
	public void setCopyEnabled(boolean copyEnabled) {
		this.copyEnabled = copyEnabled;
	}

	/**
	 * Retrieves the link validation flag.
	 */
	public boolean isLinkValidation() {
		return linkValidation;
	}

	/**
	 * Sets the link validation flag.
	 *
	 * @param linkValidation the flag
	 */
	public void setLinkValidation(boolean linkValidation) {
		this.linkValidation = linkValidation;
	}

	/**
	 * Retrieves the user password for the resulting PDF document.
	 */
	public String getUserPassword() {
		return userPassword;
	}

	/**
	 * Sets the user password for the resulting PDF document.
	 *
	 * @param userPassword the password
	 */
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Retrieves the source URL for Self-Reference field.
	 */
	public String getSourceUrl() {
		return sourceUrl;
	}

	/**
	 * Sets the source URL for Self-Reference field.
	 *
	 * @param sourceUrl the source URL
	 */
	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	/**
	 * Retrieves the debug-mode flag.
	 *
	 * @return true, if the debug-mode is set
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Sets the debug-mode flag.
	 *
	 * @param debugMode the debug-mode flag
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Retrieves the name of the output file.
	 *
	 * @return the name of the output file
	 */
	public String getOutputFileName() {
		return outputFileName;
	}

	/**
	 * Sets the name of the output file.
	 *
	 * @param outputFileName the name of the output file
	 */
	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	/**
	 * Retrieves the owner password for the resulting PDF.
	 *
	 * @return the owner password
	 */
	public String getOwnerPassword() {
		return ownerPassword;
	}

	/**
	 * Sets the owner password for the resulting PDF.
	 *
	 * @param ownerPassword the owner password
	 */
	public void setOwnerPassword(String ownerPassword) {
		this.ownerPassword = ownerPassword;
	}

	/**
	 * Retrieves the PDF title.
	 *
	 * @return the PDF title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Retrieves the PDF author.
	 *
	 * @return the PDF author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Sets the PDF author.
	 *
	 * @param author the PDF author
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Retrieves the PDF subject.
	 *
	 * @return the PDF subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Sets the PDF subject.
	 *
	 * @param subject the PDF subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Retrieves the maxPages setting.
	 *
	 * @return maxPages
	 */
	public int getMaxPages() {
		return maxPages;
	}

	/**
	 * Sets the maxPages setting.
	 *
	 * @param maxPages the maximum number of pages
	 */
	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	/**
	 * Sets the default language.
	 *
	 * @param defaultLanguage the default language
	 */
	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	/**
	 * Retrieves the default language.
	 */
	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	/**
	 * Sets the title of the resulting document.
	 *
	 * @param title the document title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Determines whether the document is encrypted.
	 *
	 * @return <c>true</c>, if encryption is enabled
	 */
	public boolean isEncrypted2() {
		// Reads the encrypted field, which only setEncrypted2 writes. The RenderSettings methods
		// isEncrypted and setEncrypted do not touch it.
		return this.encrypted;
	}

	/**
	 * Sets the encryption flag.
	 *
	 * @param encrypted the encryption flag
	 */
	public void setEncrypted2(boolean encrypted) {
		this.encrypted = encrypted;
	}


	/**
	 * Retrieves the image compression flag.
	 */
	public boolean isImageCompression() {
		return imageCompression;
	}

	/**
	 * Sets the image compression flag.
	 *
	 * @param imageCompression the flag
	 */
	public void setImageCompression(boolean imageCompression) {
		this.imageCompression = imageCompression;
	}

	/**
	 * Retrieves the debug output flag.
	 */
	public boolean isDebugOutput() {
		return debugOutput;
	}

	/**
	 * Sets the debug output flag.
	 *
	 * @param debugOutput the flag
	 */
	public void setDebugOutput(boolean debugOutput) {
		this.debugOutput = debugOutput;
	}

	/**
	 * Retrieves the PDF/A compliance setting.
	 *
	 * @return true, if the PDF is PDF/A compliant
	 */
	public boolean isPdfaCompliance() {
		return pdfaCompliance;
	}

	/**
	 * Sets the PDF/A compliance setting.
	 *
	 * @param pdfaCompliance the compliance status
	 */
	public void setPdfaCompliance(boolean pdfaCompliance) {
		this.pdfaCompliance = pdfaCompliance;
	}


	/**
	 * Retrieves the custom page labels.
	 *
	 * @return the page labels
	 */
	public TreeMap<Integer, String> getPageLabels() {
		// Returns the stored TreeMap itself, so callers can change the labels in place.
		return pageLabels;
	}

	/**
	 * Sets the custom page labels.
	 *
	 * @param pageLabels the page labels
	 */
	public void setPageLabels(TreeMap<Integer, String> pageLabels) {
		this.pageLabels = pageLabels;
	}

	/**
	 * Retrieves the strict mode flag.
	 */
	public boolean isStrictMode() {
		return strictMode;
	}

	/**
	 * Sets the strict mode flag.
	 *
	 * @param strictMode the flag
	 */
	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}

	/**
	 * Adds an input source.
	 *
	 * @param source the input source.
	 */
	public void addInputSource(InputSource source) {
		// Null and duplicate entries are accepted as given, and order of addition is kept.
		inputSources.add(source);
	}

	/**
	 * Adds an extra input source.
	 *
	 * @param source the input source.
	 */
	public void addExtraInputSource(InputSource source) {
		extraInputSources.add(source);
	}

	/**
	 * Clears all input sources.
	 */
	public void clearInputSources() {
		// Only the primary list is cleared; sources added through addExtraInputSource remain.
		inputSources.clear();
	}

	/**
	 * Clears all extra input sources.
	 */
	public void clearExtraInputSources() {
		extraInputSources.clear();
	}

	/**
	 * Returns a copy of all input sources.
	 *
	 * @return the input sources
	 */
	public ArrayList<InputSource> getInputSources() {
		// Returns a new list so callers cannot change the stored sources through it. The elements
		// are the same objects.
		return new ArrayList<>(inputSources);
	}

	/**
	 * Returns a copy of all extra input sources.
	 *
	 * @return the input sources
	 */
	public ArrayList<InputSource> getExtraInputSources() {
		return new ArrayList<>(extraInputSources);
	}

	/**
	 * Adds the given JAXP source.
	 *
	 * @param source the XML Source
	 */
	public void addSource(Source source) {
		sources.add(source);
	}

	/**
	 * Clears all JAXP sources.
	 */
	public void clearSources() {
		sources.clear();
	}

	/**
	 * Retrieves all JAXP sources.
	 *
	 * @return XML sources
	 */
	public ArrayList<Source> getSources() {
		return new ArrayList<>(sources);
	}

	/**
	 * Sets the document scripts.
	 *
	 * @param scripts the script list
	 */
	public void setScripts(ArrayList<JSScriptInfo> scripts) {
		// Stores the caller's list itself, not a copy. Later edits by the caller become visible
		// here, and clearScripts empties the caller's list. The list must not be null, or
		// getScripts, clearScripts and clone throw NullPointerException.
		this.scripts = scripts;
	}

	/**
	 * Sets the extra scripts.
	 *
	 * @param extraScripts the script list
	 */
	public void setExtraScripts(ArrayList<JSScriptInfo> extraScripts) {
		// Stores the caller's list itself, with the same non-null requirement as setScripts.
		this.extraScripts = extraScripts;
	}

	/**
	 * Clears the document scripts.
	 */
	public void clearScripts() {
		// Clears both the document scripts and the extra scripts. This differs from
		// clearInputSources, which leaves the extra input sources in place. The operation throws
		// NullPointerException if either list was set to null.
		scripts.clear();
		extraScripts.clear();
	}

	/**
	 * Returns a copy of the document scripts.
	 *
	 * @return the scripts
	 */
	public ArrayList<JSScriptInfo> getScripts() {
		return new ArrayList<>(scripts);
	}

	/**
	 * Returns a copy of the extra scripts.
	 *
	 * @return the scripts
	 */
	public ArrayList<JSScriptInfo> getExtraScripts() {
		return new ArrayList<>(extraScripts);
	}

	/**
	 * Retrieves the security context for scripting.
	 *
	 * @return the security context
	 */
	public String getScriptSecurityContext() {
		return scriptSecurityContext;
	}

	/**
	 * Sets the security context for scripting.
	 *
	 * @param scriptSecurityContext the security context
	 */
	public void setScriptSecurityContext(String scriptSecurityContext) {
		this.scriptSecurityContext = scriptSecurityContext;
	}


	/**
	 * Retrieves the library paths.
	 *
	 * @return the library paths
	 */
	public List<String> getLibraryPaths() {
		return libraryPaths;
	}

	/**
	 * Sets the library paths.
	 *
	 * @param libraryPaths the library paths
	 */
	public void setLibraryPaths(List<String> libraryPaths) {
		this.libraryPaths = libraryPaths;
	}

	/**
	 * Retrieves the additional font configurations.
	 *
	 * @return the font configurations
	 */
	public List<FontFace2> getFontConfigs() {
		return fontConfigs;
	}

	/**
	 * Sets the additional font configurations.
	 *
	 * @param fontConfigs the font configurations
	 */
	public void setFontConfigs(List<FontFace2> fontConfigs) {
		this.fontConfigs = fontConfigs;
	}

	/**
	 * Returns the user agent string.
	 *
	 * @return the user agent string
	 */
	@Override
	public String getLocale() {
		// The RenderSettings locale accessor reads userAgentString. The separate locale field is
		// reached only through getLocale2 and setLocale2.
		return userAgentString;
	}

	/**
	 * Sets the user agent string.
	 *
	 * @param userAgent the user agent string
	 */
	@Override
	public void setLocale(String userAgent) {
		// This writes the same field that getLocale returns. It does not affect getLocale2.
		this.userAgentString = userAgent;
	}

	/**
	 * Sets the log status.
	 *
	 * @param logEnabled the enabled flag
	 */
	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	/**
	 * Tells whether logging is enabled.
	 *
	 * @return true if logging is enabled
	 */
	public boolean isLogEnabled() {
		return this.logEnabled;
	}

	/**
	 * Sets the image quality.
	 *
	 * @param imageQuality the image quality
	 */
	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	/**
	 * Retrieves the image quality.
	 *
	 * @return the image quality
	 */
	public int getImageQuality() {
		return this.imageQuality;
	}

	/**
	 * Retrieves the JS settings.
	 *
	 * @return JS settings
	 */
	public JsSettings getJsSettings() {
		return jsSettings;
	}

	/**
	 * Sets the JS settings.
	 *
	 * @param jsSettings JS settings
	 */
	public void setJsSettings(JsSettings jsSettings) {
		this.jsSettings = jsSettings;
	}

	/**
	 * Retrieves the font embedding flag.
	 *
	 * @return <c>true</c>, if fonts are to be embedded
	 */
	public Boolean getFontEmbedding() {
		return fontEmbedding;
	}

	/**
	 * Sets the font embedding flag.
	 *
	 * @param fontEmbedding the flag
	 */
	public void setFontEmbedding(Boolean fontEmbedding) {
		this.fontEmbedding = fontEmbedding;
	}

	/**
	 * Retrieves the font subsetting flag.
	 *
	 * @return <c>true</c>, if font subsetting is enabled
	 */
	public Boolean getFontSubsetting() {
		return fontSubsetting;
	}

	/**
	 * Sets the font subsetting flag.
	 *
	 * @param fontSubsetting the flag
	 */
	public void setFontSubsetting(Boolean fontSubsetting) {
		this.fontSubsetting = fontSubsetting;
	}

	/**
	 * Retrieves the document type.
	 */
	public SourceLoader.DocumentType2 getDoctype() {
		return doctype;
	}

	/**
	 * Sets the document type.
	 *
	 * @param doctype the document type
	 */
	public void setDoctype(SourceLoader.DocumentType2 doctype) {
		this.doctype = doctype;
	}

	/**
	 * Retrieves the document type fallback.
	 */
	public SourceLoader.DocumentType2 getDoctypeFallback() {
		return doctypeFallback;
	}

	/**
	 * Sets the document type fallback.
	 *
	 * @param doctypeFallback the document type fallback
	 */
	public void setDoctypeFallback(SourceLoader.DocumentType2 doctypeFallback) {
		this.doctypeFallback = doctypeFallback;
	}


	/**
	 * Retrieves the output format.
	 */
	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Sets the output format.
	 *
	 * @param outputFormat the output format
	 */
	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Tells whether the document contains bookmarks.
	 *
	 * @return true, if the output contains bookmarks
	 */
	public boolean isBookmarksEnabled() {
		return bookmarksEnabled;
	}

	/**
	 * Sets the bookmarks setting.
	 *
	 * @param bookmarksEnabled the bookmarks setting
	 */
	public void setBookmarksEnabled(boolean bookmarksEnabled) {
		this.bookmarksEnabled = bookmarksEnabled;
	}

	/**
	 * Retrieves the columns.
	 */
	public int getColumns() {
		return this.columns;
	}

	/**
	 * Sets the number of columns.
	 *
	 * @param columns the number of columns
	 */
	public void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * Retrieves the rows.
	 */
	public int getRows() {
		return this.rows;
	}

	/**
	 * Sets the number of rows.
	 *
	 * @param rows the number of rows
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}


	/**
	 * Retrieves the color space.
	 */
	public int getColorSpace() {
		return this.colorSpace;
	}

	/**
	 * Sets the color space.
	 *
	 * @param colorSpace the color space
	 */
	public void setColorSpace(int colorSpace) {
		this.colorSpace = colorSpace;
	}

	/**
	 * Retrieves the watermark text.
	 */
	public String getWatermark() {
		return this.watermark;
	}

	/**
	 * Sets the watermark text.
	 *
	 * @param watermark the watermark text
	 */
	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	/**
	 * Retrieves the stamp text.
	 */
	public String getStampText() {
		return this.stampText;
	}

	/**
	 * Sets the stamp text.
	 *
	 * @param stampText the stamp text
	 */
	public void setStampText(String stampText) {
		this.stampText = stampText;
	}

	/**
	 * Retrieves the certificate data.
	 *
	 * @return the certificate data
	 */
	public byte[] getCertificateData() {
		return this.certificateData;
	}

	/**
	 * Sets the certificate data.
	 *
	 * @param certificateData the certificate data
	 */
	public void setCertificateData(byte[] certificateData) {
		// Stores the caller's array without copying, so later writes by the caller change the
		// stored data.
		this.certificateData = certificateData;
	}

	/**
	 * Tells whether to ignore errors.
	 *
	 * @return true, if errors are ignored
	 */
	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	/**
	 * Sets the error-ignoring flag.
	 *
	 * @param ignoreErrors the flag
	 */
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	/**
	 * Retrieves the verbose flag.
	 *
	 * @return the verbose flag
	 */
	public boolean isVerbose2() {
		// Reads the verbose field. The RenderSettings isVerbose method reads compress instead.
		return verbose;
	}

	/**
	 * Sets the verbose flag.
	 *
	 * @param verbose the flag
	 */
	public void setVerbose2(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Returns the render mode.
	 *
	 * @return the render mode
	 */
	public int getRenderMode() {
		return renderMode;
	}

	/**
	 * Sets the render mode.
	 *
	 * @param renderMode the render mode
	 */
	public void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	/**
	 * Returns the output path.
	 *
	 * @return the output path
	 */
	public String getOutputPath() {
		return outputPath;
	}

	/**
	 * Sets the output path.
	 *
	 * @param outputPath the output path
	 */
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	/**
	 * Retrieves the page size flag.
	 *
	 * @return true, if the page size flag is set
	 */
	public boolean isSizeDefined() {
		return sizeDefined;
	}

	/**
	 * Sets the page size.
	 *
	 * @param pageWidth the page width
	 * @param pageHeight the page height
	 * @param widthUnit the page width unit
	 * @param heightUnit the page height unit
	 * @param paperName the paper name
	 * @param pageRotation the page rotation
	 */
	public void setPageSize(int pageWidth, int pageHeight, String widthUnit, String heightUnit, String paperName, int pageRotation) {
		// Values are stored as given, with no check on units, sign or rotation value.
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.widthUnit = widthUnit;
		this.heightUnit = heightUnit;
		this.paperName = paperName;
		this.pageRotation = pageRotation;

		// The flag is set on every call and nothing shown ever resets it. Once any size is set,
		// isSizeDefined stays true, and clone carries it over.
		sizeDefined = true;
	}

	/**
	 * Returns the page width.
	 *
	 * @return the page width
	 */
	public int getPageWidth() {
		return pageWidth;
	}

	/**
	 * Returns the page height.
	 *
	 * @return the page height
	 */
	public int getPageHeight() {
		return pageHeight;
	}

	/**
	 * Returns the page rotation.
	 *
	 * @return the page rotation
	 */
	public int getPageRotation() {
		return pageRotation;
	}

	/**
	 * Returns the page width unit.
	 *
	 * @return the page width unit
	 */
	public String getWidthUnit() {
		return widthUnit;
	}

	/**
	 * Returns the page height unit.
	 *
	 * @return the page height unit
	 */
	public String getHeightUnit() {
		return heightUnit;
	}

	/**
	 * Returns the paper name.
	 *
	 * @return the paper name
	 */
	public String getPaperName() {
		return paperName;
	}

	/**
	 * Retrieves the word wrapping flag.
	 */
	public boolean isWrapWords() {
		return wrapWords;
	}

	/**
	 * Retrieves the font names.
	 */
	public String[] getFontNames() {
		return fontNames;
	}

	/**
	 * Sets the font names.
	 */
	public void setFontNames(String[] fontNames) {
		// Stores the caller's array, and clone shares it too, so writing into it changes every
		// copy.
		this.fontNames = fontNames;
	}

	/**
	 * Sets the word wrapping flag.
	 *
	 * @param wrapWords the flag
	 */
	public void setWrapWords(boolean wrapWords) {
		this.wrapWords = wrapWords;
	}

	/**
	 * Retrieves the DPI setting.
	 *
	 * @return the dpi settings
	 */
	public int getDpi() {
		return dpi;
	}

	/**
	 * Sets the DPI setting.
	 *
	 * @param dpi the dpi settings
	 */
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	/**
	 * Determines whether the document is tagged.
	 *
	 * @return true, if the document is tagged
	 */
	public boolean isTagged() {
		return tagged;
	}

	/**
	 * Sets the flag for tagged PDFs.
	 *
	 * @param tagged the flag
	 */
	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}


	/**
	 * Retrieves the start page.
	 *
	 * @return the start page
	 */
	public int getStartPage() {
		return startPage;
	}

	/**
	 * Retrieves the end page.
	 *
	 * @return the end page
	 */
	public int getEndPage() {
		return endPage;
	}

	/**
	 * Sets the page range.
	 *
	 * @param startPage the start page
	 * @param endPage the end page
	 */
	public void setPageRange(int startPage, int endPage) {
		// Both bounds are stored without checking that start is not greater than end. Until this
		// is called, both stay at their initializer value of -1.
		this.startPage = startPage;
		this.endPage = endPage;
	}

	/**
	 * Determines whether the result PDF is encrypted.
	 *
	 * @return <c>true</c>, if the result PDF is encrypted
	 */
	@Override
	public boolean isEncrypted() {
		// The RenderSettings encryption flag is kept in cacheEnabled. It is separate from the
		// encrypted field used by isEncrypted2, so the two flags can differ.
		return this.cacheEnabled;
	}

	/**
	 * Sets the encryption flag.
	 *
	 * @param encrypted the flag
	 */
	@Override
	public void setEncrypted(boolean encrypted) {
		this.cacheEnabled = encrypted;
	}

	/**
	 * Returns the hide ui flag.
	 */
	public boolean isHideUi() {
		return hideUi;
	}

	/**
	 * Sets the hide ui flag.
	 *
	 * @param hideUi the boolean value
	 */
	public void setHideUi(boolean hideUi) {
		this.hideUi = hideUi;
	}

	/**
	 * Sets the relevant font information.
	 *
	 * @param fontFamily the font family
	 * @param fontStyle the font style name
	 * @param fontFile the font file name
	 * @param fontDescriptor the font descriptor
	 * @param fontFormat the font format
	 * @param fontIndex the font collection index
	 */
	public void setFontInfo(String fontFamily, String fontStyle, String fontFile, String fontDescriptor, String fontFormat, int fontIndex) {
		this.fontFamily = fontFamily;
		this.fontStyleName = fontStyle;
		this.fontFile = fontFile;
		this.fontDescriptor = fontDescriptor;

		this.fontFormat = fontFormat;
		this.fontIndex = fontIndex;

		// Marks the font information as present even when the arguments are null. No method shown
		// clears the flag again.
		this.fontLoaded = true;
	}

	/**
	 * Returns the font loaded flag.
	 *
	 * @return the font loaded flag
	 */
	public boolean isFontLoaded() {
		return fontLoaded;
	}

	/**
	 * Returns the font family.
	 *
	 * @return the font family
	 */
	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * Returns the font style.
	 *
	 * @return the font style
	 */
	public String getFontStyleName() {
		return fontStyleName;
	}

	/**
	 * Returns the font file.
	 *
	 * @return the font file
	 */
	public String getFontFile() {
		return fontFile;
	}

	/**
	 * Returns the font descriptor.
	 *
	 * @return the font descriptor
	 */
	public String getFontDescriptor() {
		return fontDescriptor;
	}

	/**
	 * Returns the font format.
	 *
	 * @return the font format
	 */
	public String getFontFormat() {
		return fontFormat;
	}

	/**
	 * Returns the font index.
	 *
	 * @return the font index
	 */
	public int getFontIndex() {
		return fontIndex;
	}

	/**
	 * Returns the allow print flag.
	 *
	 * @return the allow print flag
	 */
	public boolean isAllowPrint() {
		return allowPrint;
	}

	/**
	 * Sets the allow print flag.
	 *
	 * @param allowPrint the flag
	 */
	public void setAllowPrint(boolean allowPrint) {
		this.allowPrint = allowPrint;
	}

	/**
	 * Returns the read-only flag.
	 *
	 * @return the flag
	 */
	@Override
	public boolean isPrintBackgroundEnabled() {
		// The RenderSettings print-background query returns the readOnly field, which only the
		// primitive setJavaScriptEnabled(boolean) writes.
		return readOnly;
	}

	/**
	 * Sets the read-only flag.
	 *
	 * @param readOnly the flag
	 */
	@Override
	public void setJavaScriptEnabled(boolean readOnly) {
		// Overloaded with setJavaScriptEnabled(Boolean). A primitive argument such as true selects
		// this method and sets readOnly, while a Boolean object selects the other one and sets
		// autoFit.
		this.readOnly = readOnly;
	}

	/**
	 * Determines whether the document is signed.
	 *
	 * @return true, if the document is signed
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * Sets the signed flag.
	 *
	 * @param signed the flag
	 */
	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	/**
	 * Determines whether inline images are used.
	 *
	 * @return true, if inline images are used
	 */
	public boolean isInlineImages() {
		return inlineImages;
	}

	/**
	 * Sets the flag for inline images.
	 *
	 * @param inlineImages the flag
	 */
	public void setInlineImages(boolean inlineImages) {
		this.inlineImages = inlineImages;
	}

	/**
	 * Returns the font substitution flag.
	 *
	 * @return the flag
	 */
	public boolean isFontSubstitution() {
		return fontSubstitution;
	}

	/**
	 * Sets the font substitution flag.
	 *
	 * @param fontSubstitution the flag
	 */
	public void setFontSubstitution(boolean fontSubstitution) {
		this.fontSubstitution = fontSubstitution;
	}

	/**
	 * Retrieves the number of threads.
	 *
	 * @return the number of threads
	 */
	public int getThreadCount() {
		return threadCount;
	}

	/**
	 * Sets the number of threads.
	 *
	 * @param threadCount the number of threads
	 */
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * Retrieves the document properties.
	 *
	 * @return the document properties
	 */
	public Map<String, String> getDocumentProperties() {
		return documentProperties;
	}

	/**
	 * Sets the document properties.
	 *
	 * @param documentProperties the document properties
	 */
	public void setDocumentProperties(Map<String, String> documentProperties) {
		// Stores the caller's map without copying it. Clone copies it into a HashMap.
		this.documentProperties = documentProperties;
	}

	/**
	 * Retrieves the user stylesheets.
	 *
	 * @return the sections
	 */
	public List<AttachmentHandler.Attachment> getUserStylesheets() {
		return userStylesheets;
	}

	/**
	 * Retrieves the author stylesheets.
	 *
	 * @return the sections
	 */
	public List<AttachmentHandler.Attachment> getAuthorStylesheets() {
		return authorStylesheets;
	}

	/**
	 * Sets the user sections.
	 *
	 * @param sections the sections
	 */
	public void setUserStylesheets(List<AttachmentHandler.Attachment> sections) {
		userStylesheets = sections;
	}

	/**
	 * Sets the author sections.
	 *
	 * @param sections the sections
	 */
	public void setAuthorStylesheets(List<AttachmentHandler.Attachment> sections) {
		authorStylesheets = sections;
	}

	/**
	 * Returns the debug features.
	 *
	 * @return the features
	 */
	@Override
	public EnumSet<DebugDump.DumpItem> getFeatures() {
		return features;
	}

	/**
	 * Sets the debug features.
	 *
	 * @param features the features
	 */
	@Override
	public void setFeatures(EnumSet<DebugDump.DumpItem> features) {
		this.features = features;
	}

	public Path getTempPath() {
		return tempPath;
	}

	public void setTempPath(Path tempPath) {
		this.tempPath = tempPath;
	}

	public Configuration.InspectableSettings getInspectSettings() {
		return inspectSettings;
	}

	public void setInspectSettings(Configuration.InspectableSettings inspectSettings) {
		this.inspectSettings = inspectSettings;
	}

	/**
	 * Returns the encryption settings.
	 *
	 * @return the settings
	 */
	public Configuration.EncryptionSettings getEncryptionSettings() {
		return encryptionSettings;
	}

	/**
	 * Sets the encryption settings.
	 *
	 * @param settings the settings
	 */
	public void setEncryptionSettings(Configuration.EncryptionSettings settings) {
		encryptionSettings = settings;
	}

	/**
	 * Returns the merge settings.
	 *
	 * @return the settings
	 */
	public Configuration.MergeSettings getMergeSettings() {
		return mergeSettings;
	}

	/**
	 * Sets the merge settings.
	 *
	 * @param settings the settings
	 */
	public void setMergeSettings(Configuration.MergeSettings settings) {
		mergeSettings = settings;
	}

	/**
	 * Sets an additional user stylesheet.
	 *
	 * @param userCss the user stylesheet
	 */
	public void setUserCss(InputSource userCss) {
		this.userCss = userCss;
	}

	/**
	 * Returns an additional user stylesheet.
	 *
	 * @return the user stylesheet
	 */
	public InputSource getUserCss() {
		return userCss;
	}

	/**
	 * Sets the custom stylesheet.
	 *
	 * @param inputSource the stylesheet
	 */
	public void setCustomStylesheet(InputSource inputSource) {
		this.customStylesheet = inputSource;
	}

	/**
	 * Returns the custom stylesheet.
	 *
	 * @return the custom stylesheet
	 */
	public InputSource getCustomStylesheet() {
		return customStylesheet;
	}


	/**
	 * Sets track-changes.
	 *
	 * @param changeListener the configuration
	 */
	public void setChangeListener(ChangeConfig changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Returns track-changes.
	 *
	 * @return the configuration
	 */
	public ChangeConfig getChangeListener() {
		return changeListener;
	}

	/**
	 * Sets the debug level.
	 *
	 * @param debugLevel the debug level
	 */
	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	/**
	 * Returns the debug level.
	 *
	 * @return the debug level
	 */
	public int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Sets the transform source.
	 *
	 * @param transformSource the transform source
	 */
	public void setTransformSource(InputSource transformSource) {
		this.transformSource = transformSource;
	}

	/**
	 * Returns the transform source.
	 *
	 * @return the transform source
	 */
	public InputSource getTransformSource() {
		return transformSource;
	}

	/**
	 * Sets the comment handler.
	 *
	 * @param commentHandler the comment handler
	 */
	public void setCommentHandler(CommentConfig commentHandler) {
		this.commentHandler = commentHandler;
	}

	/**
	 * Returns the comment handler.
	 *
	 * @return the comment handler
	 */
	public CommentConfig getCommentHandler() {
		return commentHandler;
	}

	/**
	 * Sets the DPI scale factor.
	 *
	 * @param dpiScale the scale factor
	 */
	public void setDpiScale(int dpiScale) {
		this.dpiScale = dpiScale;
	}

	/**
	 * Returns the DPI scale factor.
	 *
	 * @return the scale factor
	 */
	public int getDpiScale() {
		return dpiScale;
	}



	/**
	 * Returns the URL stream handlers.
	 *
	 * @return the handlers
	 */
	public Map<String, URLStreamHandler> getUrlStreamHandlers() {
		return urlStreamHandlers;
	}

	/**
	 * Sets the URL stream handlers.
	 *
	 * @param urlStreamHandlers the handlers
	 */
	public void setUrlStreamHandlers(Map<String, URLStreamHandler> urlStreamHandlers) {
		// Stores the caller's map itself. Clone copies it into a new HashMap.
		this.urlStreamHandlers = urlStreamHandlers;
	}

	/**
	 * The application.
	 *
	 * @return the returned application
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * Sets the application.
	 *
	 * @param application the application
	 */
	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * Sets the font map.
	 *
	 * @param fontMap the font map
	 */
	public void setFontMap(Map<MediaFeature.MediaFeatureName, MediaFeature> fontMap) {
		// Stores the caller's map itself. Clone copies it into an EnumMap, which needs an EnumMap
		// or a non-empty map.
		this.fontMap = fontMap;
	}

	/**
	 * Gets the font map.
	 *
	 * @return the font map
	 */
	public Map<MediaFeature.MediaFeatureName, MediaFeature> getFontMap() {
		return fontMap;
	}

	/**
	 * Set familes to embed.
	 *
	 * @param fontFamilies list of families
	 */
	public void setFontFamilies(String[] fontFamilies) {
		// Stores the caller's array. Clone makes its own copy of it.
		this.fontFamilies = fontFamilies;
	}

	/**
	 * Get families to embed.
	 *
	 * @return list of families
	 */
	public String[] getFontFamilies() {
		return fontFamilies;
	}

	/**
	 * Sets the locale.
	 *
	 * @param locale the locale
	 */
	public void setLocale2(String locale) {
		// Backs the locale field, which is independent of setLocale and getLocale.
		this.locale = locale;
	}

	/**
	 * Returns the locale.
	 *
	 * @return the locale
	 */
	public String getLocale2() {
		return locale;
	}

	/**
	 * Returns the font matching mode.
	 *
	 * @return the CSS matching mode
	 */
	public CssPropertyValidator.ValidationMode getFontMatching() {
		return fontMatching;
	}

	/**
	 * Sets the font matching mode.
	 *
	 * @param mode the CSS matching mode
	 */
	public void setFontMatching(CssPropertyValidator.ValidationMode mode) {
		this.fontMatching = mode;
	}

	/**
	 * Returns the font style mode.
	 *
	 * @return the CSS style mode
	 */
	public CssPropertyValidator.ValidationMode getFontStyle() {
		return fontStyle;
	}

	/**
	 * Sets the font style mode.
	 *
	 * @param mode the CSS style mode
	 */
	public void setFontStyle(CssPropertyValidator.ValidationMode mode) {
		this.fontStyle = mode;
	}

	public final Configuration.ColorSpaceSettings getColorSpaceSettings() {
		return colorSpaceSettings;
	}

	/**
	 * Final, so subclasses cannot change how this value is stored. Clone rebuilds it, while this
	 * setter keeps the caller's object.
	 */
	public final void setColorSpaceSettings(Configuration.ColorSpaceSettings colorSpaceSettings) {
		this.colorSpaceSettings = colorSpaceSettings;
	}

	@Override
	public UserAgent getUserAgent() {
		return this.userAgent;
	}

	@Override
	public void setUserAgent(UserAgent userAgent) {
		this.userAgent = userAgent;
	}


	@Override
	public boolean isMultiThreaded() {
		// Returns useSystemFonts, which is written only by setVerbose.
		return useSystemFonts;
	}

	@Override
	public void setVerbose(boolean useSystemFonts) {
		// Writes useSystemFonts and has no effect on the verbose field behind isVerbose2.
		this.useSystemFonts = useSystemFonts;
	}


	@Override
	public Configuration.NetworkSettings getNetworkSettings() {
		return networkSettings;
	}

	@Override
	public void setNetworkSettings(Configuration.NetworkSettings networkSettings) {
		this.networkSettings = networkSettings;
	}

	@Override
	public Boolean getJavaScriptEnabled() {
		// Returns autoFit, which may be null when it has never been set.
		return this.autoFit;
	}

	@Override
	public void setJavaScriptEnabled(Boolean jsEnabled) {
		// Reached only with a Boolean-typed argument. A null value is kept as null here.
		this.autoFit = jsEnabled;
	}

	@Override
	public Boolean getDebugMode() {
		// Returns shrinkToFit, not debugMode. The primitive isDebugMode reads debugMode.
		return shrinkToFit;
	}

	@Override
	public void setLogEnabled(Boolean shrinkToFit) {
		// The Boolean overload writes shrinkToFit, while setLogEnabled(boolean) writes logEnabled.
		// Which one runs depends on the static type of the argument.
		this.shrinkToFit = shrinkToFit;
	}

	@Override
	public Boolean getCompressStreams() {
		// Returns the landscape field, the same one setLandscape writes.
		return landscape;
	}

	@Override
	public void setLandscape(Boolean landscape) {
		this.landscape = landscape;
	}

	@Override
	public Boolean getTaggedPdf() {
		// Returns duplex, which setPrintBackground writes.
		return duplex;
	}

	@Override
	public void setPrintBackground(Boolean duplexFlag) {
		// Stores into duplex, which getTaggedPdf reads. This does not affect the tagged field
		// behind isTagged.
		this.duplex = duplexFlag;
	}

	@Override
	public Boolean getEmbedFonts() {
		// Returns collate, which setTransparent writes.
		return collate;
	}

	@Override
	public void setTransparent(Boolean collate) {
		// Stores into collate, which getEmbedFonts reads.
		this.collate = collate;
	}

	@Override
	public Boolean getImagesEnabled() {
		// Returns embedFonts, which setImagesEnabled writes. This is separate from fontEmbedding
		// behind getFontEmbedding.
		return embedFonts;
	}

	@Override
	public void setImagesEnabled(Boolean embedFonts) {
		this.embedFonts = embedFonts;
	}

	@Override
	public Boolean getLogEnabled() {
		// Returns optimize, not logEnabled. The primitive isLogEnabled reads logEnabled.
		return optimize;
	}

	@Override
	public void setDebugMode(Boolean optimize) {
		// The Boolean overload writes optimize, while setDebugMode(boolean) writes debugMode.
		this.optimize = optimize;
	}

	@Override
	public boolean isVerbose() {
		// Returns compress, which only setStrictMode(Boolean) writes. It defaults to false.
		return this.compress;
	}

	@Override
	public void setStrictMode(Boolean compress) {
		// The Boolean argument is unboxed into a primitive field, so passing null throws
		// NullPointerException. A primitive argument selects setStrictMode(boolean) instead and
		// sets strictMode.
		this.compress = compress;
	}

	@Override
	public Collection<String> getAllowedHosts() {
		return this.hostWhitelist;
	}

	@Override
	public void setAllowedHosts(Collection<String> hostWhitelist) {
		// Stores the caller's collection. Only clone copies it, into an ArrayList.
		this.hostWhitelist = hostWhitelist;
	}


	@Override
	public Collection<StrictSecurityManager.AddressType> getAddressTypes() {
		return this.addressTypes;
	}

	@Override
	public void setAddressTypes(Collection<StrictSecurityManager.AddressType> addressTypes) {
		// Stores the caller's collection itself. A clone receives an ArrayList copy.
		this.addressTypes = addressTypes;
	}

	@Override
	public List<StrictSecurityManager.Rule> getSecurityRules() {
		return this.rules;
	}

	@Override
	public void setSecurityRules(List<StrictSecurityManager.Rule> rules) {
		// Stores the caller's list itself. A clone receives an ArrayList copy in the same order.
		this.rules = rules;
	}

	@Override
	public void setUrlRewriteSettings(Configuration.UrlRewriteSettings rewriteSettings) {
		this.urlRewrite = rewriteSettings;
	}

	@Override
	public Configuration.UrlRewriteSettings getUrlRewriteSettings() {
		return this.urlRewrite;
	}


	/**
	 * Returns the maximum number of retries.
	 *
	 * @return the retry count
	 */
	public int getMaxRetries() {
		return maxRetries;
	}


	/**
	 * Sets the maximum number of retries.
	 *
	 * @param maxRetries the retry count
	 */
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}


	/**
	 * Returns the maximum number of parallel conversions.
	 *
	 * @return the session count
	 */
	public int getSessionCount() {
		return sessionCount;
	}


	/**
	 * Sets the maximum number of parallel conversions.
	 *
	 * @param sessionCount the session count
	 */
	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	/**
	 * Flags that the settings were modified.
	 */
	public void setModified(boolean modified) {
		// Nothing shown sets this flag automatically. It changes only through this setter and is
		// carried over by clone.
		this.modified = modified;
	}

	/**
	 * Was the setting modified?
	 */
	public boolean isModified() {
		return this.modified;
	}

	// Values the controller sets and the renderers read under the same names.
	private String licenseKey;
	private Boolean allowExternalXmlParserResources;
	private Boolean allowAuthorApiOverrides;
	private boolean trustAllConnectionCertificates;
	private boolean observeMissingResources;
	private boolean failOnConformanceValidationUnavailable;
	private boolean ignoreInvalidMergeDocuments;
	private boolean cacheFonts;
	private boolean xsltMode;
	private String creator;
	private boolean fullCompression;
	private boolean addLinks;
	private boolean addBookmarks;
	private boolean addAttachments;
	private boolean addOverprint;
	private boolean addTags;
	private boolean addComments;
	private boolean addPreviewImages;
	private boolean printDialogPrompt;
	private int viewerPreferences;
	private int conformance;
	private int defaultColorSpace;
	private String outputIntentIdentifier;
	private String outputIntentUrl;
	private byte[] outputIntentData;
	private boolean ignoreAlpha;
	private String pageOrder;
	private int continuousWidth;
	private String xmpContent;
	private String xmpUri;
	private int xmpPriority;
	private boolean appendLogs;
	private boolean segmentationEnabled;
	private int segmentSize;
	private Boolean validateConformance;
	private TreeMap<Integer, String> pdfScripts;
	private String keystoreUrl;
	private String keyAlias;
	private String keyPassword;
	private String keystorePassword;
	private String keystoreType;
	private int signingMode;
	private int exceedingContentAnalyze;
	private int exceedingContentAgainst;
	// Not set by the Configuration: printer marks, layout debugging and the short producer entry
	// stay off; RGB transparency blending is on until the output space rules it out.
	private boolean addMarks;
	private boolean layoutDebug;
	private boolean simpleProducer;
	private boolean transparencyBlending = true;

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setAllowExternalXmlParserResources(Boolean allowExternalXmlParserResources) {
		this.allowExternalXmlParserResources = allowExternalXmlParserResources;
	}

	public void setAllowAuthorApiOverrides(Boolean allowAuthorApiOverrides) {
		this.allowAuthorApiOverrides = allowAuthorApiOverrides;
	}

	public void setTrustAllConnectionCertificates(boolean trustAllConnectionCertificates) {
		this.trustAllConnectionCertificates = trustAllConnectionCertificates;
	}

	public void setObserveMissingResources(boolean observeMissingResources) {
		this.observeMissingResources = observeMissingResources;
	}

	public boolean isObserveMissingResources() {
		return observeMissingResources;
	}

	public void setFailOnConformanceValidationUnavailable(boolean failOnConformanceValidationUnavailable) {
		this.failOnConformanceValidationUnavailable = failOnConformanceValidationUnavailable;
	}

	public boolean isFailOnConformanceValidationUnavailable() {
		return failOnConformanceValidationUnavailable;
	}

	public void setIgnoreInvalidMergeDocuments(boolean ignoreInvalidMergeDocuments) {
		this.ignoreInvalidMergeDocuments = ignoreInvalidMergeDocuments;
	}

	public void setCacheFonts(boolean cacheFonts) {
		this.cacheFonts = cacheFonts;
	}

	public boolean isCacheFonts() {
		return cacheFonts;
	}

	public void setXsltMode(boolean xsltMode) {
		this.xsltMode = xsltMode;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreator() {
		return creator;
	}

	public void setFullCompression(boolean fullCompression) {
		this.fullCompression = fullCompression;
	}

	public boolean isFullCompression() {
		return fullCompression;
	}

	public void setAddLinks(boolean addLinks) {
		this.addLinks = addLinks;
	}

	public boolean isAddLinks() {
		return addLinks;
	}

	public void setAddBookmarks(boolean addBookmarks) {
		this.addBookmarks = addBookmarks;
	}

	public boolean isAddBookmarks() {
		return addBookmarks;
	}

	public void setAddAttachments(boolean addAttachments) {
		this.addAttachments = addAttachments;
	}

	public boolean isAddAttachments() {
		return addAttachments;
	}

	public void setAddOverprint(boolean addOverprint) {
		this.addOverprint = addOverprint;
	}

	public boolean isAddOverprint() {
		return addOverprint;
	}

	public void setAddTags(boolean addTags) {
		this.addTags = addTags;
	}

	public boolean isAddTags() {
		return addTags;
	}

	public void setAddComments(boolean addComments) {
		this.addComments = addComments;
	}

	public boolean isAddComments() {
		return addComments;
	}

	public void setAddPreviewImages(boolean addPreviewImages) {
		this.addPreviewImages = addPreviewImages;
	}

	public void setPrintDialogPrompt(boolean printDialogPrompt) {
		this.printDialogPrompt = printDialogPrompt;
	}

	public boolean isPrintDialogPrompt() {
		return printDialogPrompt;
	}

	public void setViewerPreferences(int viewerPreferences) {
		this.viewerPreferences = viewerPreferences;
	}

	public int getViewerPreferences() {
		return viewerPreferences;
	}

	public void setConformance(int conformance) {
		this.conformance = conformance;
	}

	public int getConformance() {
		return conformance;
	}

	public void setDefaultColorSpace(int defaultColorSpace) {
		this.defaultColorSpace = defaultColorSpace;
	}

	public int getDefaultColorSpace() {
		return defaultColorSpace;
	}

	public void setOutputIntentIdentifier(String outputIntentIdentifier) {
		this.outputIntentIdentifier = outputIntentIdentifier;
	}

	public String getOutputIntentIdentifier() {
		return outputIntentIdentifier;
	}

	public void setOutputIntentUrl(String outputIntentUrl) {
		this.outputIntentUrl = outputIntentUrl;
	}

	public String getOutputIntentUrl() {
		return outputIntentUrl;
	}

	public void setOutputIntentData(byte[] outputIntentData) {
		this.outputIntentData = outputIntentData;
	}

	public byte[] getOutputIntentData() {
		return outputIntentData;
	}

	public void setIgnoreAlpha(boolean ignoreAlpha) {
		this.ignoreAlpha = ignoreAlpha;
	}

	public void setPageOrder(String pageOrder) {
		this.pageOrder = pageOrder;
	}

	public String getPageOrder() {
		return pageOrder;
	}

	public void setContinuousWidth(int continuousWidth) {
		this.continuousWidth = continuousWidth;
	}

	public int getContinuousWidth() {
		return continuousWidth;
	}

	public void setXmpContent(String xmpContent) {
		this.xmpContent = xmpContent;
	}

	public String getXmpContent() {
		return xmpContent;
	}

	public void setXmpUri(String xmpUri) {
		this.xmpUri = xmpUri;
	}

	public String getXmpUri() {
		return xmpUri;
	}

	public void setXmpPriority(int xmpPriority) {
		this.xmpPriority = xmpPriority;
	}

	public int getXmpPriority() {
		return xmpPriority;
	}

	public void setAppendLogs(boolean appendLogs) {
		this.appendLogs = appendLogs;
	}

	public boolean isAppendLogs() {
		return appendLogs;
	}

	public void setSegmentationEnabled(boolean segmentationEnabled) {
		this.segmentationEnabled = segmentationEnabled;
	}

	public void setSegmentSize(int segmentSize) {
		this.segmentSize = segmentSize;
	}

	public void setValidateConformance(Boolean validateConformance) {
		this.validateConformance = validateConformance;
	}

	/** A null value (not configured) counts as false. */
	public boolean isValidateConformance() {
		return Boolean.TRUE.equals(validateConformance);
	}

	public void setPdfScripts(Map<Integer, String> pdfScripts) {
		this.pdfScripts = pdfScripts == null ? null : new TreeMap<>(pdfScripts);
	}

	public TreeMap<Integer, String> getPdfScripts() {
		return pdfScripts;
	}

	/** Sets the signing values and marks the document to be signed. */
	public void setSignPdf(String keystoreUrl, String keyAlias, String keyPassword, String keystorePassword, String keystoreType, int signingMode) {
		this.keystoreUrl = keystoreUrl;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
		this.keystorePassword = keystorePassword;
		this.keystoreType = keystoreType;
		this.signingMode = signingMode;
		this.signed = true;
	}

	public boolean isSignPdf() {
		return signed;
	}

	public String getKeystoreUrl() {
		return keystoreUrl;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public int getSigningMode() {
		return signingMode;
	}

	public void setExceedingContent(int analyze, int against) {
		this.exceedingContentAnalyze = analyze;
		this.exceedingContentAgainst = against;
	}

	public boolean isAddMarks() {
		return addMarks;
	}

	public boolean isLayoutDebug() {
		return layoutDebug;
	}

	public boolean isSimpleProducer() {
		return simpleProducer;
	}

	public void setTransparencyBlending(boolean transparencyBlending) {
		this.transparencyBlending = transparencyBlending;
	}

	/** What is analyzed: 0 none, 1 content, 2 content and static boxes, 3 content and all boxes. */
	public int getExceedingContentAnalyze() {
		return exceedingContentAnalyze;
	}

	/** What content is checked against: 0 none, 1 page borders, 2 page content, 3 parent. */
	public int getExceedingContentAgainst() {
		return exceedingContentAgainst;
	}

	@Override
	public Object clone() {
		// The copy is built with new rather than super.clone(), so the result is always a plain
		// ConversionSettings and keeps none of a subclass's state. Any field added to the class
		// must also be assigned here, or the copy keeps its initializer default.
		final ConversionSettings settings = new ConversionSettings();

		settings.baseUri = this.baseUri;
		// The lists are new, so adding or removing sources on the copy leaves the original's lists
		// alone. The InputSource, Source and JSScriptInfo elements themselves are still shared
		// between both instances.
		settings.inputSources = new ArrayList<>(this.inputSources);
		settings.extraInputSources = new ArrayList<>(this.extraInputSources);
		settings.sources = new ArrayList<>(this.sources);
		settings.scripts = new ArrayList<>(this.scripts);
		settings.extraScripts = new ArrayList<>(this.extraScripts);

		settings.scriptSecurityContext = this.scriptSecurityContext;
		// libraryPaths and fontConfigs are assigned by reference, so both instances see edits made
		// to these lists.
		settings.libraryPaths = this.libraryPaths;
		settings.fontConfigs = this.fontConfigs;
		settings.userAgentString = this.userAgentString;

		settings.ownerPassword = this.ownerPassword;
		settings.userPassword = this.userPassword;
		settings.outputFileName = this.outputFileName;
		settings.sourceUrl = this.sourceUrl;

		settings.title = this.title;
		settings.author = this.author;
		settings.subject = this.subject;
		settings.maxPages = this.maxPages;

		settings.defaultLanguage = this.defaultLanguage;
		settings.debugMode = this.debugMode;
		settings.strictMode = this.strictMode;
		settings.encrypted = this.encrypted;
		settings.javascriptEnabled = this.javascriptEnabled;
		settings.printEnabled = this.printEnabled;
		settings.copyEnabled = this.copyEnabled;
		settings.linkValidation = this.linkValidation;
		settings.imageCompression = this.imageCompression;
		settings.debugOutput = this.debugOutput;
		settings.pdfaCompliance = this.pdfaCompliance;

		// The TreeMap is shared rather than copied, unlike documentProperties, so changing a label
		// through one instance shows up in the other.
		settings.pageLabels = this.pageLabels;
		settings.logEnabled = this.logEnabled;
		settings.imageQuality = this.imageQuality;

		settings.doctype = this.doctype;
		settings.doctypeFallback = this.doctypeFallback;

		settings.encryptionSettings = this.encryptionSettings;
		settings.mergeSettings = this.mergeSettings;

		settings.outputFormat = this.outputFormat;
		settings.bookmarksEnabled = this.bookmarksEnabled;
		settings.hyphenation = this.hyphenation;
		settings.keepStructure = this.keepStructure;

		settings.columns = this.columns;
		settings.rows = this.rows;
		settings.colorSpace = this.colorSpace;
		settings.watermark = this.watermark;
		settings.stampText = this.stampText;
		// The byte array is shared, so overwriting its contents in place affects both instances.
		settings.certificateData = this.certificateData;
		settings.ignoreErrors = this.ignoreErrors;
		settings.verbose = this.verbose;
		settings.renderMode = this.renderMode;
		settings.cacheDirectory = this.cacheDirectory;
		settings.tempDirectory = this.tempDirectory;
		settings.outputPath = this.outputPath;

		settings.sizeDefined = this.sizeDefined;
		settings.pageWidth = this.pageWidth;
		settings.pageHeight = this.pageHeight;
		settings.widthUnit = this.widthUnit;
		settings.heightUnit = this.heightUnit;
		settings.paperName = this.paperName;
		settings.pageRotation = this.pageRotation;

		settings.fontFamily = this.fontFamily;
		settings.fontStyleName = this.fontStyleName;
		settings.fontFile = this.fontFile;
		settings.fontDescriptor = this.fontDescriptor;
		settings.fontFormat = this.fontFormat;
		settings.fontIndex = this.fontIndex;
		settings.fontLoaded = this.fontLoaded;
		settings.wrapWords = this.wrapWords;

		settings.dpi = this.dpi;
		settings.tagged = this.tagged;
		settings.startPage = this.startPage;
		settings.endPage = this.endPage;
		settings.cacheEnabled = this.cacheEnabled;
		settings.hideUi = this.hideUi;

		settings.allowPrint = this.allowPrint;
		settings.readOnly = this.readOnly;
		settings.signed = this.signed;
		settings.inlineImages = this.inlineImages;

		settings.maxRetries = this.maxRetries;
		settings.sessionCount = this.sessionCount;
		// The copy keeps the modified flag, so a clone of a modified instance also reports itself
		// as modified.
		settings.modified = this.modified;

		// A null map stays null in the copy. A non-null map becomes a new HashMap with the same
		// entries, and the values are shared.
		if (this.requestHeaders != null) {
			settings.requestHeaders = new HashMap<>(this.requestHeaders);
		}

		if (this.cookies != null) {
			settings.cookies = new HashMap<>(this.cookies);
		}

		// fontNames is shared by reference, while fontFamilies below is copied with Arrays.copyOf.
		// Writing into one array is visible through both instances, and writing into the other is
		// not.
		settings.fontNames = this.fontNames;
		settings.jsSettings = this.jsSettings;
		settings.fontEmbedding = this.fontEmbedding;
		settings.fontSubsetting = this.fontSubsetting;
		settings.useSystemFonts = this.useSystemFonts;

		// The copy is a HashMap whatever Map type was set, so iteration order from, for example, a
		// LinkedHashMap is not kept.
		if (this.documentProperties != null) {
			settings.documentProperties = new HashMap<>(this.documentProperties);
		}
		// The stylesheet lists and the features EnumSet are shared, so adding a stylesheet or a
		// dump item through either instance affects both.
		settings.userStylesheets = this.userStylesheets;
		settings.authorStylesheets = this.authorStylesheets;
		settings.features = this.features;
		settings.tempPath = this.tempPath;
		settings.inspectSettings = this.inspectSettings;

		settings.userCss = this.userCss;
		settings.customStylesheet = this.customStylesheet;

		settings.changeListener = this.changeListener;
		settings.debugLevel = this.debugLevel;
		settings.transformSource = this.transformSource;
		settings.commentHandler = this.commentHandler;
		settings.dpiScale = this.dpiScale;

		// The handler map is new, but each URLStreamHandler object is shared.
		if (this.urlStreamHandlers != null) {
			settings.urlStreamHandlers = new HashMap<>(this.urlStreamHandlers);
		}

		settings.application = this.application;

		if (this.fontMap != null) {
			// The EnumMap copy constructor takes its key type from the source. The source must
			// therefore be an EnumMap or contain at least one entry, or the constructor throws
			// IllegalArgumentException.
			settings.fontMap = new EnumMap<>(this.fontMap);
		}

		if (this.fontFamilies != null) {
			// This gives an independent array of the same length. The String elements are
			// immutable, so nothing else is shared.
			settings.fontFamilies = Arrays.copyOf(this.fontFamilies, this.fontFamilies.length);
		}

		settings.locale = this.locale;
		settings.fontMatching = this.fontMatching;
		settings.fontStyle = this.fontStyle;

		// The settings are rebuilt through the fluent setters so the copy does not share the
		// object. Only these four properties (CMYK ICC profile, conversion flag, target color
		// space and conversion intent) are carried over.
		settings.colorSpaceSettings = this.colorSpaceSettings == null ? null : new Configuration.ColorSpaceSettings()
				.setCmykIccProfile(this.colorSpaceSettings.getCmykIccProfile())
				.setConversionEnabled(this.colorSpaceSettings.getConversionEnabled())
				.setTargetColorSpace(this.colorSpaceSettings.getTargetColorSpace())
				.setColorConversionIntent(this.colorSpaceSettings.getColorConversionIntent());

		settings.fontSubstitution = this.fontSubstitution;
		settings.autoFit = this.autoFit;
		settings.shrinkToFit = this.shrinkToFit;
		settings.landscape = this.landscape;
		settings.duplex = this.duplex;
		settings.collate = this.collate;
		settings.embedFonts = this.embedFonts;
		settings.optimize = this.optimize;

		// Each non-null collection becomes a new ArrayList, whatever type it had. A Set that was
		// set here therefore comes back as a List, in the source's iteration order.
		settings.hostWhitelist = this.hostWhitelist == null ? null : new ArrayList<>(this.hostWhitelist);
		settings.addressTypes = this.addressTypes == null ? null : new ArrayList<>(this.addressTypes);
		settings.rules = this.rules == null ? null : new ArrayList<>(this.rules);

		settings.compress = this.compress;
		// urlRewrite, networkSettings and userAgent are shared references, so changes made through
		// getters reach both instances.
		settings.urlRewrite = this.urlRewrite;
		settings.networkSettings = this.networkSettings;
		settings.userAgent = this.userAgent;

		// values set by the controller
		settings.licenseKey = this.licenseKey;
		settings.allowExternalXmlParserResources = this.allowExternalXmlParserResources;
		settings.allowAuthorApiOverrides = this.allowAuthorApiOverrides;
		settings.trustAllConnectionCertificates = this.trustAllConnectionCertificates;
		settings.observeMissingResources = this.observeMissingResources;
		settings.failOnConformanceValidationUnavailable = this.failOnConformanceValidationUnavailable;
		settings.ignoreInvalidMergeDocuments = this.ignoreInvalidMergeDocuments;
		settings.cacheFonts = this.cacheFonts;
		settings.xsltMode = this.xsltMode;
		settings.creator = this.creator;
		settings.fullCompression = this.fullCompression;
		settings.addLinks = this.addLinks;
		settings.addBookmarks = this.addBookmarks;
		settings.addAttachments = this.addAttachments;
		settings.addOverprint = this.addOverprint;
		settings.addTags = this.addTags;
		settings.addComments = this.addComments;
		settings.addPreviewImages = this.addPreviewImages;
		settings.printDialogPrompt = this.printDialogPrompt;
		settings.viewerPreferences = this.viewerPreferences;
		settings.conformance = this.conformance;
		settings.defaultColorSpace = this.defaultColorSpace;
		settings.outputIntentIdentifier = this.outputIntentIdentifier;
		settings.outputIntentUrl = this.outputIntentUrl;
		settings.outputIntentData = this.outputIntentData;
		settings.ignoreAlpha = this.ignoreAlpha;
		settings.pageOrder = this.pageOrder;
		settings.continuousWidth = this.continuousWidth;
		settings.xmpContent = this.xmpContent;
		settings.xmpUri = this.xmpUri;
		settings.xmpPriority = this.xmpPriority;
		settings.appendLogs = this.appendLogs;
		settings.segmentationEnabled = this.segmentationEnabled;
		settings.segmentSize = this.segmentSize;
		settings.validateConformance = this.validateConformance;
		settings.pdfScripts = this.pdfScripts;
		settings.keystoreUrl = this.keystoreUrl;
		settings.keyAlias = this.keyAlias;
		settings.keyPassword = this.keyPassword;
		settings.keystorePassword = this.keystorePassword;
		settings.keystoreType = this.keystoreType;
		settings.signingMode = this.signingMode;
		settings.exceedingContentAnalyze = this.exceedingContentAnalyze;
		settings.exceedingContentAgainst = this.exceedingContentAgainst;
		settings.addMarks = this.addMarks;
		settings.layoutDebug = this.layoutDebug;
		settings.simpleProducer = this.simpleProducer;
		settings.transparencyBlending = this.transparencyBlending;

		return settings;
	}
}
