package com.dallator.pdfreactor.render;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.PDFreactorSoap;
import com.dallator.xml.core.bom.script.JSScriptInfo;
import com.dallator.pdfreactor.conversion.AttachmentHandler.Attachment;
import com.dallator.pdfreactor.conversion.DebugDump.DumpItem;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.comments.CommentConfig;

import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import org.xml.sax.InputSource;

/**
 * The configuration that describes the input of the renderer (not including the actual document) and the required output.<br>
 * This may include output format and options, as well as other parameters such as styling and layout options.
 *
 */
public class RenderConfiguration implements Cloneable {

  ///////////// -- Members -- ///////////////////////////////

  // Inputs

  private         InputSource                                      inputSource              = null;
  private         ArrayList<com.dallator.w3c.css.sac.InputSource>           authorSheets             = new ArrayList<com.dallator.w3c.css.sac.InputSource>();
  private         ArrayList<com.dallator.w3c.css.sac.InputSource>           userSheets               = new ArrayList<com.dallator.w3c.css.sac.InputSource>();
  private         ArrayList<Source>                                xmlSources               = new ArrayList<Source>();
  private         ArrayList<JSScriptInfo>                          headScripts              = new ArrayList<JSScriptInfo>();
  private         ArrayList<JSScriptInfo>                          footScripts              = new ArrayList<JSScriptInfo>();
  /**
   * The system key is plain text with no checks. A clone copies it by reference.
   */
  private         String                                           systemKey                = "%system%";
  private         List<String>                                     fontNames;
  private         List<com.dallator.xml.core.util.FontFaceRule> entries;


  ///////////// -- Options -- ///////////////////////////////
  private         String                                                 outputName    = null;
  private         String                                                 title         = null;
  private         String                                                 author        = null;
  private         String                                                 subject       = null;
  private         String                                                 keywords      = null;
  private         Map<String, String>                                    metaTags      = null;
  private         Map<String, String>                                    attributes    = null;

  private         boolean                                                splitPages          = false;
  private         boolean                                                allowJavaScript     = false;
  private         boolean                                                hideMenus           = false;
  private         boolean                                                hideToolbar         = false;
  private         boolean                                                printScaling        = false;
  private         boolean                                                useRuntime          = false;
  private         boolean                                                autoRotate          = false;
  private         boolean                                                debugOutput         = false;

  private         String                                                 creator             = null;
  private         String                                                 producer            = null;
  private         String                                                 sizeSpec            = null;
  private         String                                                 pageLayout          = null;
  private         String                                                 locale              = null;
  private         Map<String, String>                                    headers             = null;
  private         java.util.List<Attachment>                             pageBreaks          = null;
  private         EnumSet<DumpItem>                  features            = null;
  /**
   * The default language starts from the PDFreactorSoap default, not from null, so
   * getDefaultLanguage returns a value even if it was never set.
   */
  private         String                                                 defaultLanguage     = PDFreactorSoap.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT;



  private         boolean                                                debug           = false;
  private         boolean                                                linkify         = false;
  private         boolean                                                compress        = false;
  private         boolean                                                encrypt         = false;
  private         boolean                                                embedFonts      = false;
  private         boolean                                                tagged          = false;
  private         boolean                                                interactive     = false;
  private         boolean                                                watermark       = false;
  private         boolean                                                validate       = false;
  private         boolean                                                printable       = false;



  /**
   * These numeric options start as they are declared here: jpegQuality at 2, colorSpace at the
   * PDFreactor default, resolution at 96, and most of the rest at 0.
   */
  private         int                                                    jpegQuality     = 2;
  private         int                                                    columns         = 0;
  private         int                                                    minPages        = 0;
  private         int                                                    maxPages        = 0;
  private         int                                                    startPage       = 0;
  private         int                                                    dpi             = 0;
  private         String                                                 userStyle       = null;
  private         boolean                                                useCache        = true;
  private         boolean                                                fullPage        = false;
  private         boolean                                                landscape       = false;
  private         boolean                                                strict          = false;
  private         int                                                    width           = 0;
  private         int                                                    height          = 0;
  private         int                                                    colorSpace      = PDFreactor.COLOR_SPACE_DEFAULT;
  private         String                                                 stylesheet      = null;
  private         String                                                 pdfVersion      = null;
  private         byte[]                                                 content         = null;


  /**
   * trackChanges and useCache start as true, unlike the other flags, so turning them off needs an
   * explicit call to the setter.
   */
  private         boolean                                                trackChanges    = true;
  private         String[]                                               fontFiles       = null;
  private         int                                                    resolution      = 96;
  private         boolean                                                reducedTags     = false;

  /**
   * The viewport sizes start at -1 rather than 0, so an unset viewport can be told apart from a
   * zero-sized one.
   */
  private         int                                                    viewportWidth   = -1;
  private         int                                                    viewportHeight  = -1;

  private         int                                                    pageOffset          = 0;

  private         String                                                 baseUri;
  private         boolean                                                documentSet         = false;
  private         String                                                 proxyHost;
  private         String                                                 proxyUser;
  private         String                                                 proxyPassword;
  private         String                                                 proxyRealm;
  /**
   * The proxy fields have no initializers. The strings start as null and the port starts at 0.
   */
  private         int                                                    proxyPort;
  private         PageLayout                                         renderRequest   = null;
  private         boolean                                                autoPrint       = false;
  private         Object[]                                               scriptArgs      = null;
  private         int                                                    jobPriority     = 0;
  private         int                                                    retries         = 0;
  private         int                                                    cacheSize       = 0;
  private         int                                                    maxThreads      = 0;


  /**
   * These fields are also left without initializers, so the objects start as null and threshold
   * and depth start at 0. clone() carries all of them over unchanged.
   */
  private         com.dallator.w3c.css.sac.InputSource headerSource;
  private         com.dallator.w3c.css.sac.InputSource footerSource;
  private         ChangeConfig changeTracker;
  private         int                            threshold;
  private         com.dallator.w3c.css.sac.InputSource watermarkSource;
  private         CommentConfig commentSettings;
  private         int            depth;
  private         Map<String, URLStreamHandler>  protocolHandlers;
  /**
   * Network access is off until setAllowNetwork(true) is called.
   */
  private         boolean                        allowNetwork    = false;

  /**
   * Creates a new configuration object.
   */
  public RenderConfiguration() {
  }

  /**
   * Sets the input source of this request
   */
  public void setInputSource(InputSource inputSource) {
    this.inputSource = inputSource;
  }

  /**
   * Returns the input source of this request
   */
  public InputSource getInputSource() {
    return inputSource;
  }

  /**
   * Returns whether the document should be rendered in full page mode.
   *
   * @return <code>true</code> if full page mode is used, <code>false</code> otherwise
   */
  public boolean isFullPage() {
    return fullPage;
  }

  /**
   * Configures whether the document should be rendered in full page mode.
   *
   * @param fullPage <code>true</code> if full page mode should be used, <code>false</code> otherwise
   */
  public void setFullPage(boolean fullPage) {
    this.fullPage = fullPage;
  }

  /**
   * Returns whether landscape mode will be used for the document
   *
   * @return <code>true</code> if landscape mode will be used, <code>false</code> otherwise
   */
  public boolean isLandscape() {
    return landscape;
  }

  /**
   * Used to request the document to be rendered in landscape mode
   *
   * @param landscapeMode indicated whether landscape should be used as the page orientation
   */
  public void setLandscape(boolean landscapeMode) {
    this.landscape = landscapeMode;
  }

  /**
   * Indicates whether encryption for the final PDF has been specified
   *
   * @return <code>true</code> if the result should be encrypted, <code>false</code> otherwise
   */
  public boolean isEncrypt() {
    return encrypt;
  }

  /**
   * Can be used to specify whether the PDF should be encrypted
   *
   * @param encrypt whether the document should be encrypted
   */
  public void setEncrypt(boolean encrypt) {
    this.encrypt = encrypt;
  }

  /**
   * Indicates whether <strong>ALL</strong> fonts should be embedded into the PDF.
   *
   * @return <code>true</code> if all fonts should be embedded, <code>false</code> otherwise
   */
  public boolean isEmbedFonts() {
    return embedFonts;
  }

  /**
   * Configures that all fonts should be embedded into the PDF.
   *
   * @param embedFonts <code>true</code> if all fonts should be embedded, <code>false</code> otherwise
   */
  public void setEmbedFonts(boolean embedFonts) {
    this.embedFonts = embedFonts;
  }

  /**
   * Indicates whether the result should be tagged
   *
   * @return whether the result should be tagged
   */
  public boolean isTagged() {
    return tagged;
  }

  /**
   * Can be used to specify whether the PDF should be tagged
   *
   * @param tagged tagged or not
   */
  public void setTagged(boolean tagged) {
    this.tagged = tagged;
  }

  /**
   * Indicates whether the result should be an interactive or a static PDF.
   *
   * @return <code>true</code> if the PDF will be interactive, <code>false</code> otherwise
   */
  public boolean isInteractive() {
    return interactive;
  }

  /**
   * Sets whether interactive mode should be used or not.
   *
   * @param interactive <code>true</code> if the result should be interactive, <code>false</code> otherwise
   */
  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
  }

  /**
   * Returns the producer of this request
   *
   * @return the producer of this request
   */
  public String getProducer() {
    return producer;
  }

  /**
   * Specifies the producer-field of this document
   *
   * @param producer the producer
   */
  public void setProducer(String producer) {
    this.producer = producer;
  }

  /**
   * The page layout of the resulting PDF
   *
   * @return the layout
   */
  public String getPageLayout() {
    return pageLayout;
  }

  public void setPageLayout(String pageLayout) {
    this.pageLayout = pageLayout;
  }

  /**
   * Returns whether debug mode is enabled.
   *
   * @return <CODE>true</CODE> if debug mode is enabled
   */
  public boolean isDebug() {
    return debug;
  }

  /**
   * Sets whether debug mode is enabled.
   *
   * @param debug <CODE>true</CODE> if debug mode should be enabled
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Sets the DPI that should be used.
   *
   * @param dpi DPI.
   */
  public void setDpi(int dpi) {
    this.dpi = dpi;
  }

  /**
   * Returns the DPI the output will by rendered in.
   *
   * @return DPI to be used.
   */
  public int getDpi() {
    return dpi;
  }

  /**
   * @return page size specification
   */
  public String getSizeSpec() {
    return sizeSpec;
  }

  /**
   * @param size page size specification
   */
  public void setSizeSpec(String size) {
    this.sizeSpec = size;
  }

  /**
   * Returns the author for the PDF
   *
   * @return the author for the PDF
   */
  public String getAuthor() {
    return author;
  }

  /**
   * Specifies the author-field for the document
   *
   * @param defaultAuthor the author
   */
  public void setAuthor(String defaultAuthor) {
    this.author = defaultAuthor;
  }

  /**
   * Returns the creator of this PDF
   *
   * @return the creator of this PDF
   */
  public String getCreator() {
    return creator;
  }

  /**
   * Can be used to specify a creator for this document
   *
   * @param creator the custom creator of this document
   */
  public void setCreator(String creator) {
    this.creator = creator;
  }

  /**
   * Returns the title of this request
   *
   * @return the title of this request
   */
  public String getTitle() {
    return title;
  }

  /**
   * Specifies the title-field for the PDF
   *
   * @param s the title
   */
  public void setTitle(String s) {
    this.title = s;
  }

  /**
   * Returns the subject of this request
   *
   * @return the subject of this request
   */
  public String getSubject() {
    return subject;
  }

  /**
   * Specifies the subject-field for the PDF
   *
   * @param subject the subject
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }


  /**
   * Returns the keywords of this request
   *
   * @return the keywords of this request
   */
  public String getKeywords() {
    return keywords;
  }

  /**
   * Specifies the keywords-field for the PDF
   *
   * @param s the keywords
   */
  public void setKeywords(String s) {
    this.keywords = s;
  }

  /**
   * Returns the meta tags of this request
   *
   * @return the meta tags of this request
   */
  public Map<String, String> getMetaTags() {
    return metaTags;
  }

  /**
   * Specifies values for meta tags of the PDF
   *
   * @param metadata a map which maps from meta tag keys to some values
   */
  public void setMetaTags(Map<String, String> metadata) {
    // The given map is stored by reference. Only clone() makes its own copy of it.
    this.metaTags = metadata;
  }

  /**
   * Returns the custom attributes of this request
   *
   * @return the custom attributes of this request
   */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  /**
   * Specifies custom attributes to be included in the PDF
   *
   * @param metadata a map which maps from attribute keys to some values
   */
  public void setAttributes(Map<String, String> metadata) {
    // This stores the given map by reference, the same as setMetaTags.
    this.attributes = metadata;
  }

  /**
   * Returns the locale that should be used for this request.
   *
   * @return the locale that should be used for this request
   */
  public String getLocale() {
    return locale;
  }

  /**
   * Used to request a specific locale for the conversion
   *
   * @param locale the locale
   */
  public void setLocale(String locale) {
    this.locale = locale;
  }

  /**
   * The default language to use during rendering.
   * @param defaultLanguage the default language
   */
  public void setDefaultLanguage(String defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }

  /**
   * The default language to use during rendering.
   * @return the default language
   */
  public String getDefaultLanguage() {
    return defaultLanguage;
  }

  public boolean isCompress() {
    return compress;
  }

  public void setCompress(boolean compress) {
    this.compress = compress;
  }

  public boolean isWatermark() {
    return watermark;
  }

  public void setWatermark(boolean watermark) {
    this.watermark = watermark;
  }

  public boolean isValidate() {
    return validate;
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  public boolean isStrict() {
    return strict;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public boolean isLinkify() {
    return linkify;
  }

  public void setLinkify(boolean linkify) {
    this.linkify = linkify;
  }

  /**
   * Adds another style sheet to be used as author sheet.
   *
   * @param source the source of the style sheet
   */
  public void addAuthorSheet(com.dallator.w3c.css.sac.InputSource source) {
    authorSheets.add(source);
  }

  /**
   * Adds another style sheet to be used as user sheet.
   *
   * @param source the source of the style sheet
   */
  public void addUserSheet(com.dallator.w3c.css.sac.InputSource source) {
    userSheets.add(source);
  }

  /**
   * Clears all author sheets.
   */
  public void clearAuthorSheets() {
    authorSheets.clear();
  }

  /**
   * Clears all user sheets.
   */
  public void clearUserSheets() {
    userSheets.clear();
  }

  /**
   * Returns a list of the author sheets.
   *
   * @return the list of author sheets
   */
  public ArrayList<com.dallator.w3c.css.sac.InputSource> getAuthorSheets() {
    // A copy is returned, so changes to the list a caller gets back never reach this
    // configuration. Use the add and clear methods instead.
    return new ArrayList<com.dallator.w3c.css.sac.InputSource>(authorSheets);
  }

  /**
   * Returns a list of the user sheets.
   *
   * @return the list of user sheets
   */
  public ArrayList<com.dallator.w3c.css.sac.InputSource> getUserSheets() {
    // This returns a copy for the same reason as getAuthorSheets: callers cannot change the stored
    // list through it.
    return new ArrayList<com.dallator.w3c.css.sac.InputSource>(userSheets);
  }

  /**
   * Adds an XML source to be merged into the rendered document
   *
   * @param source the XML source to add
   */
  public void addXmlSource(Source source) {
    xmlSources.add(source);
  }

  /**
   * Clears all XML sources that are set to be merged into the rendered document
   */
  public void clearXmlSources() {
    xmlSources.clear();
  }

  /**
   * Returns all XML sources that are set to be merged into the rendered document
   *
   * @return the list of XML sources
   */
  public ArrayList<Source> getXmlSources() {
    // This returns a copy. Callers change the stored sources only through addXmlSource and
    // clearXmlSources.
    return new ArrayList<Source>(xmlSources);
  }

  /**
   * The given list is stored by reference, not copied. Later changes the caller makes to it show
   * up here, and clearScripts also empties the caller's list.
   */
  public void setHeadScripts(ArrayList<JSScriptInfo> headScripts) {
    this.headScripts = headScripts;
  }

  /**
   * This list is also stored by reference, the same as setHeadScripts.
   */
  public void setFootScripts(ArrayList<JSScriptInfo> footScripts) {
    this.footScripts = footScripts;
  }

  /**
   * Clears all JavaScript sources that are set to be used with the rendered document
   */
  public void clearScripts() {
    // Both the head and the foot lists are emptied together; neither can be cleared on its own. If
    // a setter was given null, this throws a NullPointerException.
    this.headScripts.clear();
    this.footScripts.clear();
  }

  /**
   * Returns the JavaScripts that will be added to the &lt;head&gt; of the document
   *
   * @return the list of JavaScripts
   */
  public ArrayList<JSScriptInfo> getHeadScripts() {
    // getHeadScripts and getFootScripts return copies, even though the setters store the caller's
    // list directly.
    return new ArrayList<JSScriptInfo>(headScripts);
  }

  /**
   * Returns the JavaScripts that will be added to the foot of the document
   *
   * @return the list of JavaScripts
   */
  public ArrayList<JSScriptInfo> getFootScripts() {
    return new ArrayList<JSScriptInfo>(footScripts);
  }

  public String getSystemKey() {
    return systemKey;
  }

  public void setSystemKey(String systemKey) {
    this.systemKey = systemKey;
  }

  public List<String> getFontNames() {
    return fontNames;
  }

  public void setFontNames(List<String> fontNames) {
    this.fontNames = fontNames;
  }

  public List<com.dallator.xml.core.util.FontFaceRule> getEntries() {
    return entries;
  }

  public void setEntries(List<com.dallator.xml.core.util.FontFaceRule> entries) {
    this.entries = entries;
  }

  public String getOutputName() {
    return outputName;
  }

  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  public boolean isHideToolbar() {
    return hideToolbar;
  }

  public void setHideToolbar(boolean hideToolbar) {
    this.hideToolbar = hideToolbar;
  }

  public boolean isAutoRotate() {
    return autoRotate;
  }

  public void setAutoRotate(boolean autoRotate) {
    this.autoRotate = autoRotate;
  }

  public boolean isHideMenus() {
    return hideMenus;
  }

  public void setHideMenus(boolean hideMenus) {
    this.hideMenus = hideMenus;
  }

  public boolean isDebugOutput() {
    return debugOutput;
  }

  public void setDebugOutput(boolean debugOutput) {
    this.debugOutput = debugOutput;
  }

  public boolean isPrintScaling() {
    return printScaling;
  }

  public void setPrintScaling(boolean printScaling) {
    this.printScaling = printScaling;
  }

  public boolean isAllowJavaScript() {
    return allowJavaScript;
  }

  public void setAllowJavaScript(boolean allowJavaScript) {
    this.allowJavaScript = allowJavaScript;
  }

  public boolean isSplitPages() {
    return splitPages;
  }

  public void setSplitPages(boolean splitPages) {
    this.splitPages = splitPages;
  }

  /**
   * Checks whether new runtime should be used for conversion.
   * @return <code>true</code> if new runtime should be used
   */
  public boolean isUseRuntime() {
    return useRuntime;
  }

  /**
   * Can be used to switch to the new runtime for conversion.
   * @param useRuntime <code>true</code> if new runtime should be used
   */
  public void setUseRuntime(boolean useRuntime) {
    this.useRuntime = useRuntime;
  }

  public void setPrintable(boolean printable) {
    this.printable = printable;
  }

  public boolean isPrintable() {
    return printable;
  }

  public void setJpegQuality(int jpegQuality) {
    this.jpegQuality = jpegQuality;
  }

  public int getJpegQuality() {
    return jpegQuality;
  }

  public int getColumns() {
    return columns;
  }

  public void setColumns(int columns) {
    this.columns = columns;
  }

  public int getMinPages() {
    return minPages;
  }

  public void setMinPages(int minPages) {
    this.minPages = minPages;
  }

  public int getMaxPages() {
    return maxPages;
  }

  public void setMaxPages(int maxPages) {
    this.maxPages = maxPages;
  }

  public int getStartPage() {
    return startPage;
  }

  public void setStartPage(int startPage) {
    this.startPage = startPage;
  }

  public String getUserStyle() {
    return userStyle;
  }

  public void setUserStyle(String userStyle) {
    this.userStyle = userStyle;
  }

  public boolean isUseCache() {
    return useCache;
  }

  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getColorSpace() {
    return colorSpace;
  }

  public void setColorSpace(int colorSpace) {
    this.colorSpace = colorSpace;
  }

  public String getStylesheet() {
    return stylesheet;
  }

  public void setStylesheet(String stylesheet) {
    this.stylesheet = stylesheet;
  }

  public String getPdfVersion() {
    return pdfVersion;
  }

  public void setPdfVersion(String pdfVersion) {
    this.pdfVersion = pdfVersion;
  }

  public byte[] getContent() {
    return content;
  }

  /**
   * The byte array is kept by reference, and a clone shares the same array.
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  public int getPageOffset() {
    return pageOffset;
  }

  public void setPageOffset(int pageOffset) {
    this.pageOffset = pageOffset;
  }

  public String getBaseUri() {
    return baseUri;
  }

  public void setBaseUri(String baseUri) {
    this.baseUri = baseUri;
  }

  public boolean isDocumentSet() {
    return documentSet;
  }

  public PageLayout getRenderRequest() {
    return renderRequest;
  }

  /**
   * width, height and baseUri here belong to the new PageLayout only. They do not change this
   * object's width, height or baseUri fields.
   */
  public void createRenderRequest(int width, int height, String baseUri, String method, String body, int flags) {
    // This is the only place documentSet becomes true, and no method sets it back to false. A
    // clone keeps the flag and shares the same PageLayout.
    documentSet = true;
    this.renderRequest = new PageLayout(width, height, baseUri, method, body, flags);
  }

  public boolean isTrackChanges() {
    return trackChanges;
  }

  public String[] getFontFiles() {
    return fontFiles;
  }

  /**
   * The array is kept by reference, and a clone shares the same array.
   */
  public void setFontFiles(String[] fontFiles) {
    this.fontFiles = fontFiles;
  }

  public void setTrackChanges(boolean trackChanges) {
    this.trackChanges = trackChanges;
  }

  public int getResolution() {
    return resolution;
  }

  public void setResolution(int resolution) {
    this.resolution = resolution;
  }

  public boolean isReducedTags() {
    return reducedTags;
  }

  public void setReducedTags(boolean reducedTags) {
    this.reducedTags = reducedTags;
  }

  public int getViewportWidth() {
    return viewportWidth;
  }

  public int getViewportHeight() {
    return viewportHeight;
  }

  /**
   * Width and height are always set together. There is no way to change only one of them.
   */
  public void setViewport(int viewportWidth, int viewportHeight) {
    this.viewportWidth = viewportWidth;
    this.viewportHeight = viewportHeight;
  }

  /**
   * Every proxy field is overwritten on each call, so passing null for one of them clears its
   * earlier value.
   */
  public void setProxy(String host, String user, String password, String realm, int port) {
    proxyHost = host;
    proxyUser = user;
    proxyPassword = password;
    proxyRealm = realm;
    // proxyPort has no initializer, so it stays 0 until setProxy is called, and hasProxy() reads 0
    // as "no proxy".
    proxyPort = port;
  }

  public boolean hasProxy() {
    // Both a host and a non-zero port are needed. proxyUser, proxyPassword and proxyRealm are not
    // checked at all.
    return proxyHost != null && proxyPort != 0;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public String getProxyRealm() {
    return proxyRealm;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public boolean isAutoPrint() {
    return autoPrint;
  }

  public void setAutoPrint(boolean autoPrint) {
    this.autoPrint = autoPrint;
  }

  public java.lang.Object[] getScriptArgs() {
    return scriptArgs;
  }

  /**
   * The argument array is kept by reference, and a clone shares the same array.
   */
  public void setScriptArgs(java.lang.Object[] scriptArgs) {
    this.scriptArgs = scriptArgs;
  }

  public int getJobPriority() {
    return jobPriority;
  }

  public void setJobPriority(int jobPriority) {
    this.jobPriority = jobPriority;
  }

  public int getRetries() {
    return retries;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  public int getCacheSize() {
    return cacheSize;
  }

  public void setCacheSize(int cacheSize) {
    this.cacheSize = cacheSize;
  }

  public int getMaxThreads() {
    return maxThreads;
  }

  public void setMaxThreads(int maxThreads) {
    this.maxThreads = maxThreads;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * The header map is kept by reference here, and clone() copies it.
   */
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public java.util.List<Attachment> getPageBreaks() {
    return pageBreaks;
  }

  public void setPageBreaks(java.util.List<Attachment> pageBreaks) {
    this.pageBreaks = pageBreaks;
  }

  public EnumSet<DumpItem> getFeatures() {
    return features;
  }

  public void setFeatures(EnumSet<DumpItem> features) {
    this.features = features;
  }

  public void setHeaderSource(com.dallator.w3c.css.sac.InputSource headerSource) {
    this.headerSource = headerSource;
  }

  public com.dallator.w3c.css.sac.InputSource getHeaderSource() {
    return headerSource;
  }

  public void setFooterSource(com.dallator.w3c.css.sac.InputSource footerSource) {
    this.footerSource = footerSource;
  }

  public com.dallator.w3c.css.sac.InputSource getFooterSource() {
    return footerSource;
  }

  public void setChangeTracker(ChangeConfig change) {
    this.changeTracker = change;
  }

  public ChangeConfig getChangeTracker() {
    return changeTracker;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  public int getThreshold() {
    return threshold;
  }

  public void setWatermarkSource(com.dallator.w3c.css.sac.InputSource watermarkSource) {
    this.watermarkSource = watermarkSource;
  }

  public com.dallator.w3c.css.sac.InputSource getWatermarkSource() {
    return watermarkSource;
  }

  public void setCommentSettings(CommentConfig comment) {
    this.commentSettings = comment;
  }

  public CommentConfig getCommentSettings() {
    return commentSettings;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public int getDepth() {
    return depth;
  }

  public Map<String, URLStreamHandler> getProtocolHandlers() {
    return protocolHandlers;
  }

  /**
   * The handler map is kept by reference here, and clone() copies it.
   */
  public void setProtocolHandlers(Map<String, URLStreamHandler> protocolHandlers) {
    this.protocolHandlers = protocolHandlers;
  }

  public boolean isAllowNetwork() {
    return allowNetwork;
  }

  public void setAllowNetwork(boolean allowNetwork) {
    this.allowNetwork = allowNetwork;
  }

  /**
   * Returns a copy of this <code>RenderConfiguration</code> object. Lists and maps are copied,
   * their elements and all other values are shared.
   *
   * @return a copy of this object
   */
  @Override
  public Object clone() {
    // The copy starts from a fresh object, so it first holds the constructor defaults. Every field
    // must be assigned below, or the copy silently keeps that default. For example, a resolution
    // of 150 would come back as 96 if its line were dropped.
    RenderConfiguration result = new RenderConfiguration();

    result.inputSource = this.inputSource;
    // The five lists are copied so that adding or clearing sheets, XML sources or scripts on
    // either object leaves the other unchanged. The elements themselves are still shared.
    result.authorSheets = new ArrayList<com.dallator.w3c.css.sac.InputSource>(this.authorSheets);
    result.userSheets = new ArrayList<com.dallator.w3c.css.sac.InputSource>(this.userSheets);
    result.xmlSources = new ArrayList<Source>(this.xmlSources);
    result.headScripts = new ArrayList<JSScriptInfo>(this.headScripts);
    result.footScripts = new ArrayList<JSScriptInfo>(this.footScripts);
    result.systemKey = this.systemKey;
    // fontNames, entries, fontFiles, content, scriptArgs, pageBreaks and features are shared by
    // reference. A change made inside one of them through either object shows in both.
    result.fontNames = this.fontNames;
    result.entries = this.entries;
    result.outputName = this.outputName;
    result.title = this.title;
    result.author = this.author;
    result.splitPages = this.splitPages;
    result.allowJavaScript = this.allowJavaScript;
    result.hideMenus = this.hideMenus;
    result.hideToolbar = this.hideToolbar;
    result.printScaling = this.printScaling;
    result.useRuntime = this.useRuntime;
    result.autoRotate = this.autoRotate;
    result.debugOutput = this.debugOutput;
    result.creator = this.creator;
    result.producer = this.producer;
    result.sizeSpec = this.sizeSpec;
    result.pageLayout = this.pageLayout;
    result.locale = this.locale;
    result.defaultLanguage = this.defaultLanguage;
    result.debug = this.debug;
    result.linkify = this.linkify;
    result.compress = this.compress;
    result.encrypt = this.encrypt;
    result.embedFonts = this.embedFonts;
    result.tagged = this.tagged;
    result.interactive = this.interactive;
    result.watermark = this.watermark;
    result.validate = this.validate;
    result.printable = this.printable;
    result.strict = this.strict;
    result.jpegQuality = this.jpegQuality;
    result.columns = this.columns;
    result.minPages = this.minPages;
    result.maxPages = this.maxPages;
    result.startPage = this.startPage;
    result.dpi = this.dpi;
    result.userStyle = this.userStyle;
    result.useCache = this.useCache;
    result.fullPage = this.fullPage;
    result.landscape = this.landscape;
    result.width = this.width;
    result.height = this.height;
    result.colorSpace = this.colorSpace;
    result.stylesheet = this.stylesheet;
    result.pdfVersion = this.pdfVersion;
    result.content = this.content;
    result.pageOffset = this.pageOffset;
    result.subject = this.subject;
    result.keywords = this.keywords;
    result.proxyPassword = this.proxyPassword;
    result.baseUri = this.baseUri;
    result.documentSet = this.documentSet;
    result.renderRequest = this.renderRequest;
    result.proxyHost = this.proxyHost;
    result.proxyUser = this.proxyUser;
    result.proxyPort = this.proxyPort;
    result.proxyRealm = this.proxyRealm;
    result.trackChanges = this.trackChanges;
    result.fontFiles = this.fontFiles;
    result.resolution = this.resolution;
    result.reducedTags = this.reducedTags;
    result.viewportWidth = this.viewportWidth;
    result.viewportHeight = this.viewportHeight;
    result.autoPrint = this.autoPrint;
    result.scriptArgs = this.scriptArgs;
    result.jobPriority = this.jobPriority;
    result.retries = this.retries;
    result.cacheSize = this.cacheSize;
    result.maxThreads = this.maxThreads;

    // The maps are copied only when present, so a null map stays null in the copy. Otherwise the
    // copy would get an empty map, and null and empty would no longer be told apart.
    if (this.metaTags != null) {
      result.metaTags = new HashMap<String, String>(this.metaTags);
    }
    if (this.attributes != null) {
      result.attributes = new HashMap<String, String>(this.attributes);
    }
    if (this.headers != null) {
      result.headers = new HashMap<String, String>(this.headers);
    }
    // pageBreaks and features are shared rather than copied, unlike the maps above. Editing them
    // through the copy also edits the original.
    result.pageBreaks = this.pageBreaks;
    result.features = this.features;
    // From here on the shared fields are read without "this.", but they still come from this
    // object, since result has no own values for them yet.
    result.headerSource = headerSource;
    result.footerSource = footerSource;
    result.changeTracker = changeTracker;
    result.threshold = threshold;
    result.watermarkSource = watermarkSource;
    result.commentSettings = commentSettings;
    result.depth = depth;

    // Copying the map keeps handler registrations on the two objects apart, while the handler
    // instances stay shared.
    if (this.protocolHandlers != null) {
      result.protocolHandlers = new HashMap<String, URLStreamHandler>(this.protocolHandlers);
    }
    result.allowNetwork = this.allowNetwork;
    return result;
  }

}
