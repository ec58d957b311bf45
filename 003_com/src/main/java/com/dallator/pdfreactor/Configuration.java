package com.dallator.pdfreactor;

import com.dallator.pdfreactor.api.Api;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.contentobserver.ResourceType;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.useragent.UserAgent;
import com.dallator.util.CollectionUtils;

import java.io.File;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * This class provides means of configuring the behaviour of PDFreactor
 */
@Expose
public class Configuration
{
  /**
   * Boolean options here are tri-state: null means unset. getX returns the raw value, and isX
   * reads null as false. The conventions for the deprecated options that read these fields differ,
   * as noted where they occur.
   */
  private Boolean addAttachments;

  /**
   * Returns whether to add a navigation pane containing the document's attachments.
   * @return
   */
  public final Boolean getAddAttachments()
  {
    return addAttachments;
  }

  /**
   * Returns whether to add a navigation pane containing the document's attachments.
   * @return
   */
  public final boolean isAddAttachments()
  {
    // equals(true) autoboxes the literal, so only a stored TRUE passes; null and FALSE give false.
    return addAttachments != null && addAttachments.equals(true);
  }

  /**
   * Sets whether to add a navigation pane containing the document's attachments.
   * @param addAttachments
   * @return
   */
  @Expose
  public final Configuration setAddAttachments(Boolean addAttachments)
  {
    this.addAttachments = addAttachments;
    return this;
  }

  private Boolean disableBookmarks;

  /**
   * Returns whether to disable adding of bookmarks.
   * @return
   */
  public final Boolean getDisableBookmarks()
  {
    return disableBookmarks;
  }

  /**
   * Returns whether to disable adding of bookmarks.
   * @return
   */
  public final boolean isDisableBookmarks()
  {
    return disableBookmarks != null && disableBookmarks.equals(true);
  }

  /**
   * Sets whether to disable adding of bookmarks.
   * @param disableBookmarks
   * @return
   */
  @Expose
  public final Configuration setDisableBookmarks(Boolean disableBookmarks)
  {
    this.disableBookmarks = disableBookmarks;
    return this;
  }

  /**
   * @see Configuration#setDisableBookmarks(java.lang.Boolean)
   * @deprecated Use {@link Configuration#setDisableBookmarks(java.lang.Boolean)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAddBookmarks(Boolean addBookmarks)
  {
    // Only an explicit FALSE has an effect, and it maps to disableBookmarks=true. TRUE and null
    // leave disableBookmarks as it was, so this setter never clears an earlier disable.
    if (Boolean.FALSE.equals(addBookmarks))
    {
      setDisableBookmarks(true);
    }
    return this;
  }

  /**
   * @see Configuration#getDisableBookmarks()
   * @deprecated Use {@link Configuration#getDisableBookmarks()} instead.
   */
  @Deprecated
  public final Boolean getAddBookmarks()
  {
    // Never null. With disableBookmarks unset this reports true, unlike getDisableBookmarks, which
    // returns null.
    return !isDisableBookmarks();
  }

  private Boolean addComments;

  /**
   * Returns whether to also generate PDF annotations from the <code>&lt;comment&gt;</code>
   * elements contained in the input document.
   * @return
   */
  public final Boolean getAddComments()
  {
    return addComments;
  }

  /**
   * Returns whether to also generate PDF annotations from the <code>&lt;comment&gt;</code>
   * elements contained in the input document.
   * @return
   */
  public final boolean isAddComments()
  {
    return addComments != null && addComments.equals(true);
  }

  /**
   * Sets whether to also generate PDF annotations from the <code>&lt;comment&gt;</code>
   * elements contained in the input document.
   * @param addComments
   * @return
   */
  @Expose
  public final Configuration setAddComments(Boolean addComments)
  {
    this.addComments = addComments;
    return this;
  }

  private Boolean disableLinks;

  /**
   * Returns whether to disable adding of links.
   * @return
   */
  public final Boolean getDisableLinks()
  {
    return disableLinks;
  }

  /**
   * Returns whether to disable adding of links.
   * @return
   */
  public final boolean isDisableLinks()
  {
    return disableLinks != null && disableLinks.equals(true);
  }

  /**
   * Sets whether to disable adding of links.
   * @param disableLinks
   * @return
   */
  @Expose
  public final Configuration setDisableLinks(Boolean disableLinks)
  {
    this.disableLinks = disableLinks;
    return this;
  }

  /**
   * @see Configuration#setDisableLinks(java.lang.Boolean)
   * @deprecated Use {@link Configuration#setDisableLinks(java.lang.Boolean)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAddLinks(Boolean addLinks)
  {
    // Only an explicit FALSE has an effect, and it maps to disableLinks=true. TRUE and null leave
    // disableLinks as it was.
    if (Boolean.FALSE.equals(addLinks))
    {
      setDisableLinks(true);
    }
    return this;
  }

  /**
   * @see Configuration#getDisableLinks()
   * @deprecated Use {@link Configuration#getDisableLinks()} instead.
   */
  @Deprecated
  public final Boolean getAddLinks()
  {
    // Never null. Unset disableLinks reads as true here.
    return !isDisableLinks();
  }

  private Boolean addOverprint;

  /**
   * Returns whether to override the <code>overprint</code> option for elements having
   * <code>overprint-color</code> or <code>overprint-painter</code> defined with their background
   * etc. or generally enable overprinting for the document in the output's extra XMP metadata.
   * @return
   */
  public final Boolean getAddOverprint()
  {
    return addOverprint;
  }

  /**
   * Returns whether to override the <code>overprint</code> option for elements having
   * <code>overprint-color</code> or <code>overprint-painter</code> defined with their background
   * etc. or generally enable overprinting for the document in the output's extra XMP metadata.
   * @return
   */
  public final boolean isAddOverprint()
  {
    return addOverprint != null && addOverprint.equals(true);
  }

  /**
   * Sets whether to override the <code>overprint</code> option for elements having
   * <code>overprint-color</code> or <code>overprint-painter</code> defined with their background
   * etc. or generally enable overprinting for the document in the output's extra XMP metadata.
   * @param addOverprint
   * @return
   */
  @Expose
  public final Configuration setAddOverprint(Boolean addOverprint)
  {
    this.addOverprint = addOverprint;
    return this;
  }

  private Boolean addPreviewImages;

  /**
   * Returns whether to also add preview images to the new PDF.
   * @return
   */
  @Deprecated
  public final Boolean getAddPreviewImages()
  {
    return addPreviewImages;
  }

  /**
   * Returns whether to also add preview images to the new PDF.
   * @return
   */
  @Deprecated
  public final boolean isAddPreviewImages()
  {
    return addPreviewImages != null && addPreviewImages.equals(true);
  }

  /**
   * Sets whether to also add preview images to the new PDF.
   * @param addPreviewImages
   * @return
   */
  @Expose
  @Deprecated
  public final Configuration setAddPreviewImages(Boolean addPreviewImages)
  {
    this.addPreviewImages = addPreviewImages;
    return this;
  }

  private Boolean addTags;

  /**
   * Returns whether to add a tree of PDF tags reflecting the tag structure of the input document.
   * @return
   */
  public final Boolean getAddTags()
  {
    return addTags;
  }

  /**
   * Returns whether to add a tree of PDF tags reflecting the tag structure of the input document.
   * @return
   */
  public final boolean isAddTags()
  {
    return addTags != null && addTags.equals(true);
  }

  /**
   * Sets whether to add a tree of PDF tags reflecting the tag structure of the input document.
   * @param addTags
   * @return
   */
  @Expose
  public final Configuration setAddTags(Boolean addTags)
  {
    this.addTags = addTags;
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowAnnotations()} instead.
   */
  @Deprecated
  public final Boolean getAllowAnnotations()
  {
    // Returns null both when no EncryptionSettings exists and when the permission was never set.
    return encryptionSettings != null ? encryptionSettings.getAllowAnnotations() : null;
  }

  /**
   * @see Configuration#getAllowAnnotations()
   * @deprecated Use {@link EncryptionSettings#setAllowAnnotations(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowAnnotations(Boolean allowAnnotations)
  {
    // The deprecated permission setters create an EncryptionSettings on demand. An object created
    // this way starts with type NONE from its field initialiser. When an object was passed to
    // setEncryptionSettings, this writes into that same instance.
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowAnnotations(allowAnnotations);
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowAssembly()} instead.
   */
  @Deprecated
  public final Boolean getAllowAssembly()
  {
    return encryptionSettings != null ? encryptionSettings.getAllowAssembly() : null;
  }

  /**
   * @see Configuration#getAllowAssembly()
   * @deprecated Use {@link EncryptionSettings#setAllowAssembly(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowAssembly(Boolean allowAssembly)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowAssembly(allowAssembly);
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowCopy()} instead.
   */
  @Deprecated
  public final Boolean getAllowCopy()
  {
    return encryptionSettings != null ? encryptionSettings.getAllowCopy() : null;
  }

  /**
   * @see Configuration#getAllowCopy()
   * @deprecated Use {@link EncryptionSettings#setAllowCopy(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowCopy(Boolean allowCopy)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowCopy(allowCopy);
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowDegradedPrinting()} instead.
   */
  @Deprecated
  public final Boolean getAllowDegradedPrinting()
  {
    return encryptionSettings != null ? encryptionSettings.getAllowDegradedPrinting() : null;
  }

  /**
   * @see Configuration#getAllowDegradedPrinting()
   * @deprecated Use {@link EncryptionSettings#setAllowDegradedPrinting(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowDegradedPrinting(Boolean allowDegradedPrinting)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowDegradedPrinting(allowDegradedPrinting);
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowFillIn()} instead.
   */
  @Deprecated
  public final Boolean getAllowFillIn()
  {
    return encryptionSettings != null ? encryptionSettings.getAllowFillIn() : null;
  }

  /**
   * @see Configuration#getAllowFillIn()
   * @deprecated Use {@link EncryptionSettings#setAllowFillIn(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowFillIn(Boolean allowFillIn)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowFillIn(allowFillIn);
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowModifyContents()} instead.
   */
  @Deprecated
  public final Boolean getAllowModifyContents()
  {
    return encryptionSettings != null ? encryptionSettings.getAllowModifyContents() : null;
  }

  /**
   * @see Configuration#getAllowModifyContents()
   * @deprecated Use {@link EncryptionSettings#setAllowModifyContents(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowModifyContents(Boolean allowModifyContents)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowModifyContents(allowModifyContents);
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowPrinting()} instead.
   */
  @Deprecated
  public final Boolean getAllowPrinting()
  {
    return encryptionSettings != null ? encryptionSettings.getAllowPrinting() : null;
  }

  /**
   * @see Configuration#getAllowPrinting()
   * @deprecated Use {@link EncryptionSettings#setAllowPrinting(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowPrinting(Boolean allowPrinting)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowPrinting(allowPrinting);
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getAllowScreenReaders()} instead.
   */
  @Deprecated
  public final Boolean getAllowScreenReaders()
  {
    return encryptionSettings != null ? encryptionSettings.getAllowScreenReaders() : null;
  }

  /**
   * @see Configuration#getAllowScreenReaders()
   * @deprecated Use {@link EncryptionSettings#setAllowScreenReaders(Boolean)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setAllowScreenReaders(Boolean allowScreenReaders)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    this.encryptionSettings.setAllowScreenReaders(allowScreenReaders);
    return this;
  }

  /**
   * Returns whether, if the log file exists, conversion log will be appended to it instead of replacing any previous contents
   * @return
   */
  public final Boolean getAppendLog()
  {
    if (debugSettings != null)
    {
      // Returns the raw appendLogs value and ignores all, unlike isAppendLog.
      return debugSettings.getAppendLogs();
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns whether, if the log file exists, conversion log will be appended to it instead of replacing any previous contents
   * @return
   */
  public final boolean isAppendLog()
  {
    // This goes through isAppendLogs, which is also true when all is true, while getAppendLog
    // returns the raw appendLogs value. The two can disagree: all=true with appendLogs unset gives
    // getAppendLog() null and isAppendLog() true.
    return debugSettings != null && debugSettings.isAppendLogs();
  }

  /**
   * Sets whether, if the log file exists, conversion log will be appended to it instead of replacing any previous contents
   * @param appendLog
   * @return
   */
  @Expose
  public final Configuration setAppendLog(Boolean appendLog)
  {
    // A null argument leaves any earlier value in place and creates no DebugSettings, so this
    // setter cannot clear appendLogs.
    if (appendLog != null)
    {
      if (debugSettings == null)
      {
        debugSettings = new DebugSettings();
      }
      debugSettings.setAppendLogs(appendLog);
    }
    return this;
  }

  /**
   * List options follow one pattern. The getter creates the list on first call and returns the
   * live list, so edits through it change this configuration. The setter clears the list first and
   * then copies the array's elements, so a null or empty array leaves it empty. Later changes to
   * the passed array are not seen. Null elements in the array are kept.
   */
  private List<Attachment> attachments;

  /**
   * Returns the file attachments that are to be embedded into the output document as <code>&lt;attachment&gt;</code> nodes.
   * @return
   */
  public final List<Attachment> getAttachments()
  {
    // Never returns null. The first call allocates an empty list.
    if (attachments == null)
    {
      attachments = new ArrayList<Attachment>();
    }
    return attachments;
  }

  /**
   * Sets the file attachments that are to be embedded into the output document as <code>&lt;attachment&gt;</code> nodes.
   * @param attachments
   * @return
   */
  @Expose
  public final Configuration setAttachments(Attachment... attachments)
  {
    // Clearing before adding makes the call replace the content rather than append to it.
    getAttachments().clear();
    if (attachments != null)
    {
      getAttachments().addAll(Arrays.asList(attachments));
    }
    return this;
  }

  private KeyValuePair authenticationCredentials;

  @Deprecated
  public final KeyValuePair getAuthenticationCredentials()
  {
    return authenticationCredentials;
  }

  /**
   * @see Configuration#getAuthenticationCredentials()
   */
  @Deprecated
  @Expose
  public final Configuration setAuthenticationCredentials(KeyValuePair authenticationCredentials)
  {
    this.authenticationCredentials = authenticationCredentials;
    return this;
  }

  private String author;

  /**
   * Returns the author the output PDF document will be marked with in its metadata
   * @return
   */
  public final String getAuthor()
  {
    return author;
  }

  /**
   * Sets the author the output PDF document will be marked with in its metadata
   * @param author
   * @return
   */
  @Expose
  public final Configuration setAuthor(String author)
  {
    this.author = author;
    return this;
  }

  /**
   * Returns a base URL that is used to resolve external resources that are linked in the input as relative URLs. Unless the #document is provided as URL (via the #document property), a default base URL has to be provided since PDFreactor is otherwise unable to resolve relative URLs
   * @return
   */
  @Deprecated
  public final String getBaseURL()
  {
    // Delegates to getBaseUrl, so both names read the same field.
    return getBaseUrl();
  }

  /**
   * Sets a base URL that is used to resolve external resources that are linked in the input as relative URLs. Unless the #document is provided as URL (via the #document property), a default base URL has to be provided since PDFreactor is otherwise unable to resolve relative URLs
   * @param baseUrl
   * @return
   */
  @Deprecated
  @Expose
  public final Configuration setBaseURL(String baseUrl)
  {
    // Delegates to setBaseUrl, so both names write the same field.
    return setBaseUrl(baseUrl);
  }

  private String baseUrl;

  /**
   * Returns a base URL that is used to resolve external resources that are linked in the input as relative URLs. Unless the #document is provided as URL (via the #document property), a default base URL has to be provided since PDFreactor is otherwise unable to resolve relative URLs
   * @return
   */
  public final String getBaseUrl()
  {
    return baseUrl;
  }

  /**
   * Sets a base URL that is used to resolve external resources that are linked in the input as relative URLs. Unless the #document is provided as URL (via the #document property), a default base URL has to be provided since PDFreactor is otherwise unable to resolve relative URLs
   * @param baseUrl
   * @return
   */
  @Expose
  public final Configuration setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
    return this;
  }

  private BookletMode bookletMode;

  /**
   * Returns a value activating the booklet mode.<br><br>In this mode, the output document are arranged for printing as booklet which will result in a document that needs to be printed double-sided (PDFreactor will double the amount of pages and arrange them accordingly so that the resulting halves fit to the supplied sheet size).
   * @return
   */
  public final BookletMode getBookletMode()
  {
    return bookletMode;
  }

  /**
   * Sets a value activating the booklet mode.<br><br>In this mode, the output document are arranged for printing as booklet which will result in a document that needs to be printed double-sided (PDFreactor will double the amount of pages and arrange them accordingly so that the resulting halves fit to the supplied sheet size).
   * @param bookletMode
   * @return
   */
  @Expose
  public final Configuration setBookletMode(BookletMode bookletMode)
  {
    this.bookletMode = bookletMode;
    return this;
  }

  private Boolean cacheFonts;

  /**
   * Returns whether to cache fonts that were named as relative paths while checking whether a requested font is available. Since this caching might turn out as problematic, typically because of a font with the requested name has been added to the system shortly before and would be shadowed by the cached font if present, disabling this option can prevent such problems.<br>Turning this mode off will not only respect newly installed fonts, but it will also prevent leaking of file descriptors (which in turn might result in the maximal number of open files being exceeded (the "Too many open files" exception).
   * @return
   */
  public final Boolean getCacheFonts()
  {
    return cacheFonts;
  }

  /**
   * Returns whether to cache fonts that were named as relative paths while checking whether a requested font is available. Since this caching might turn out as problematic, typically because of a font with the requested name has been added to the system shortly before and would be shadowed by the cached font if present, disabling this option can prevent such problems.<br>Turning this mode off will not only respect newly installed fonts, but it will also prevent leaking of file descriptors (which in turn might result in the maximal number of open files being exceeded (the "Too many open files" exception).
   * @return
   */
  public final boolean isCacheFonts()
  {
    return cacheFonts != null && cacheFonts.equals(true);
  }

  /**
   * Sets whether to cache fonts that were named as relative paths while checking whether a requested font is available. Since this caching might turn out as problematic, typically because of a font with the requested name has been added to the system shortly before and would be shadowed by the cached font if present, disabling this option can prevent such problems.<br>Turning this mode off will not only respect newly installed fonts, but it will also prevent leaking of file descriptors (which in turn might result in the maximal number of open files being exceeded (the "Too many open files" exception).
   * @param cacheFonts
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setCacheFonts(Boolean cacheFonts)
  {
    this.cacheFonts = cacheFonts;
    return this;
  }

  private Cleanup cleanupTool;

  /**
   * Returns the tool that is to be used in order to clean up non-well-formed HTML input before processing it
   * @return
   */
  public final Cleanup getCleanupTool()
  {
    return cleanupTool;
  }

  /**
   * Sets the tool that is to be used in order to clean up non-well-formed HTML input before processing it
   * @param cleanupTool
   * @return
   */
  @Expose
  public final Configuration setCleanupTool(Cleanup cleanupTool)
  {
    this.cleanupTool = cleanupTool;
    return this;
  }

  private Conformance conformance;

  /**
   * Returns the desired conformance of the output PDF document
   * @return
   */
  public final Conformance getConformance()
  {
    return conformance;
  }

  /**
   * Sets the desired conformance of the output PDF document
   * @param conformance
   * @return
   */
  @Expose
  public final Configuration setConformance(Conformance conformance)
  {
    this.conformance = conformance;
    return this;
  }

  private ContentObserver contentObserver;

  /**
   * Returns the parameters of content observation
   * @return
   */
  public final ContentObserver getContentObserver()
  {
    return contentObserver;
  }

  /**
   * Sets the parameters of content observation
   * @param contentObserver
   * @return
   */
  @Expose
  public final Configuration setContentObserver(ContentObserver contentObserver)
  {
    this.contentObserver = contentObserver;
    return this;
  }

  private ContinuousOutput continuousOutput;

  /**
   * Returns the parameters for creating output as one continuous, endless-going page.
   * @return
   */
  public final ContinuousOutput getContinuousOutput()
  {
    return continuousOutput;
  }

  /**
   * Sets the parameters for creating output as one continuous, endless-going page.
   * @param continuousOutput
   * @return
   */
  @Expose
  public final Configuration setContinuousOutput(ContinuousOutput continuousOutput)
  {
    this.continuousOutput = continuousOutput;
    return this;
  }

  private String conversionName;

  /**
   * Returns a string PDFreactor will take into account when generating the new document's ID and file name
   * @return
   */
  public final String getConversionName()
  {
    return conversionName;
  }

  /**
   * Sets a string PDFreactor will take into account when generating the new document's ID and file name
   * @param conversionName
   * @return
   */
  @Expose
  public final Configuration setConversionName(String conversionName)
  {
    this.conversionName = conversionName;
    return this;
  }

  private List<KeyValuePair> cookies;

  @Deprecated
  public final List<KeyValuePair> getCookies()
  {
    if (cookies == null)
    {
      cookies = new ArrayList<KeyValuePair>();
    }
    return cookies;
  }

  /**
   * @see Configuration#getCookies()
   */
  @Deprecated
  @Expose
  public final Configuration setCookies(KeyValuePair... cookies)
  {
    // getCookies() must run before the addAll below. It creates the list while the field is null,
    // and the addAll then reaches the field directly. Every other list setter in this file relies
    // on the same order.
    getCookies().clear();
    if (cookies != null)
    {
      // this.cookies is non-null here because getCookies() above created it.
      this.cookies.addAll(Arrays.asList(cookies));
    }
    return this;
  }

  private CssSettings cssSettings;

  /**
   * Returns settings related to CSS parsing
   * @return
   */
  public final CssSettings getCssSettings()
  {
    return cssSettings;
  }

  /**
   * Sets settings related to CSS parsing
   * @param cssSettings
   * @return
   */
  @Expose
  public final Configuration setCssSettings(CssSettings cssSettings)
  {
    this.cssSettings = cssSettings;
    return this;
  }

  private ColorSpaceSettings colorSpaceSettings;

  /**
   * Returns the color space the document's colors will exclusively consist of, and, if desired, an ICC color profile for CMYK colors that should be used so that PDFreactor is able to convert between RGB and CMYK (otherwise, no conversion takes place)
   * @return
   */
  public final ColorSpaceSettings getColorSpaceSettings()
  {
    return colorSpaceSettings;
  }

  /**
   * Sets the color space the document's colors will exclusively consist of, and, if desired, an ICC color profile for CMYK colors that should be used so that PDFreactor is able to convert between RGB and CMYK (otherwise, no conversion takes place)
   * @param colorSpaceSettings
   * @return
   */
  @Expose
  public final Configuration setColorSpaceSettings(ColorSpaceSettings colorSpaceSettings)
  {
    this.colorSpaceSettings = colorSpaceSettings;
    return this;
  }

  private String creator;

  /**
   * Returns the creator the output PDF document will be marked with in its metadata
   * @return
   */
  public final String getCreator()
  {
    return creator;
  }

  /**
   * Sets the creator the output PDF document will be marked with in its metadata
   * @param creator
   * @return
   */
  @Expose
  public final Configuration setCreator(String creator)
  {
    this.creator = creator;
    return this;
  }

  private List<KeyValuePair> customDocumentProperties;

  /**
   * Returns a list of custom key/values pairs which will be added to the output document's metadata or to the XMP metadata stream
   * @return
   */
  public final List<KeyValuePair> getCustomDocumentProperties()
  {
    if (customDocumentProperties == null)
    {
      customDocumentProperties = new ArrayList<KeyValuePair>();
    }
    return customDocumentProperties;
  }

  /**
   * Sets a list of custom key/values pairs which will be added to the output document's metadata or to the XMP metadata stream
   * @param customDocumentProperties
   * @return
   */
  @Expose
  public final Configuration setCustomDocumentProperties(KeyValuePair... customDocumentProperties)
  {
    // getCustomDocumentProperties() initialises the field that the addAll below reads directly, so
    // it must stay first.
    getCustomDocumentProperties().clear();
    if (customDocumentProperties != null)
    {
      this.customDocumentProperties.addAll(Arrays.asList(customDocumentProperties));
    }
    return this;
  }

  private List<CustomUrlStreamHandler> customUrlStreamHandlers;

  /**
   * Returns additional <code>URLStreamHandler</code>s which are used in addition to and with priority over Java's built-in and the installed protocol handlers
   * @return
   */
  public final List<CustomUrlStreamHandler> getCustomUrlStreamHandlers()
  {
    if (customUrlStreamHandlers == null)
    {
      customUrlStreamHandlers = new ArrayList<CustomUrlStreamHandler>();
    }
    return customUrlStreamHandlers;
  }

  /**
   * Sets additional <code>URLStreamHandler</code>s which are used in addition to and with priority over Java's built-in and the installed protocol handlers
   * @param customUrlStreamHandlers
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setCustomUrlStreamHandlers(CustomUrlStreamHandler... customUrlStreamHandlers)
  {
    getCustomUrlStreamHandlers().clear();
    if (customUrlStreamHandlers != null)
    {
      this.customUrlStreamHandlers.addAll(Arrays.asList(customUrlStreamHandlers));
    }
    return this;
  }

  private Boolean disableFontEmbedding;

  /**
   * Returns whether to disable embedding of fonts. In case of an output format having no embedding capability (like BMP, PNG or TIFF) setting this value to true enables the so-called <b>remote font</b> feature. This feature virtually shifts the font to the environment rendering the document by assigning it the <code>CID Fontset</code> <code>Identity Mapping</code>. As a result, those font formats provide loss-less font information but the rendered Glyphs will have to rely on the font being installed on the environment and properly known to the PDF viewer.
   * @return
   */
  public final Boolean getDisableFontEmbedding()
  {
    return disableFontEmbedding;
  }

  /**
   * Returns whether to disable embedding of fonts. In case of an output format having no embedding capability (like BMP, PNG or TIFF) setting this value to true enables the so-called <b>remote font</b> feature. This feature virtually shifts the font to the environment rendering the document by assigning it the <code>CID Fontset</code> <code>Identity Mapping</code>. As a result, those font formats provide loss-less font information but the rendered Glyphs will have to rely on the font being installed on the environment and properly known to the PDF viewer.
   * @return
   */
  public final boolean isDisableFontEmbedding()
  {
    return disableFontEmbedding != null && disableFontEmbedding.equals(true);
  }

  /**
   * Sets whether to disable embedding of fonts. In case of an output format having no embedding capability (like BMP, PNG or TIFF) setting this value to true enables the so-called <b>remote font</b> feature. This feature virtually shifts the font to the environment rendering the document by assigning it the <code>CID Fontset</code> <code>Identity Mapping</code>. As a result, those font formats provide loss-less font information but the rendered Glyphs will have to rely on the font being installed on the environment and properly known to the PDF viewer.
   * @param disableFontEmbedding
   * @return
   */
  @Expose
  public final Configuration setDisableFontEmbedding(Boolean disableFontEmbedding)
  {
    this.disableFontEmbedding = disableFontEmbedding;
    return this;
  }

  private Boolean disableFontRegistration;

  /**
   * Returns whether to disable the automatic registration of all fonts that are found during scanning the font directories defined via the fontDirectories option. Font registration speeds up finding specific fonts later on, but might slow down the overall process because the contained fonts must be initialized immediately. If a large number of fonts of which only a few are required are installed, registration of the fonts should be disabled.
   * @return
   */
  public final Boolean getDisableFontRegistration()
  {
    return disableFontRegistration;
  }

  /**
   * Returns whether to disable the automatic registration of all fonts that are found during scanning the font directories defined via the fontDirectories option. Font registration speeds up finding specific fonts later on, but might slow down the overall process because the contained fonts must be initialized immediately. If a large number of fonts of which only a few are required are installed, registration of the fonts should be disabled.
   * @return
   */
  public final boolean isDisableFontRegistration()
  {
    return disableFontRegistration != null && disableFontRegistration.equals(true);
  }

  /**
   * Sets whether to disable the automatic registration of all fonts that are found during scanning the font directories defined via the fontDirectories option. Font registration speeds up finding specific fonts later on, but might slow down the overall process because the contained fonts must be initialized immediately. If a large number of fonts of which only a few are required are installed, registration of the fonts should be disabled.
   * @param disableFontRegistration
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setDisableFontRegistration(Boolean disableFontRegistration)
  {
    this.disableFontRegistration = disableFontRegistration;
    return this;
  }

  private Boolean disableSystemFonts;

  /**
   * Returns whether to disable the possibility of using system fonts like the installed Microsoft fonts. Typically, this option is set to <code>true</code> is such fonts are to be accessed via the fontDirectories option or directly placed in the PDFreactor installation directory
   * @return
   */
  public final Boolean getDisableSystemFonts()
  {
    return disableSystemFonts;
  }

  /**
   * Returns whether to disable the possibility of using system fonts like the installed Microsoft fonts. Typically, this option is set to <code>true</code> is such fonts are to be accessed via the fontDirectories option or directly placed in the PDFreactor installation directory
   * @return
   */
  public final boolean isDisableSystemFonts()
  {
    return disableSystemFonts != null && disableSystemFonts.equals(true);
  }

  /**
   * Sets whether to disable the possibility of using system fonts like the installed Microsoft fonts. Typically, this option is set to <code>true</code> is such fonts are to be accessed via the fontDirectories option or directly placed in the PDFreactor installation directory
   * @param disableSystemFonts
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setDisableSystemFonts(Boolean disableSystemFonts)
  {
    this.disableSystemFonts = disableSystemFonts;
    return this;
  }

  /**
   * Holds whichever of String, byte[] or InputSource was set last, so readers must test its
   * runtime type. Because three overloads accept null, an uncast setDocument(null) does not
   * compile; the null must be cast to one parameter type.
   */
  private Object document;

  /**
   * Retrieves the document to be converted
   * @return
   */
  public final Object getDocument()
  {
    return document;
  }

  /**
   * Assigns the document to be converted
   * @param document
   * @return
   */
  @Expose(required = true)
  public final Configuration setDocument(String document)
  {
    // Replaces any byte[] or InputSource set earlier, since all overloads share one field.
    this.document = document;
    return this;
  }

  /**
   * Assigns the document to be converted
   * @param document
   * @return
   */
  @Expose(required = true)
  public final Configuration setDocument(byte[] document)
  {
    // The array is stored by reference, so later writes into it change the document to be
    // converted.
    this.document = document;
    return this;
  }

  /**
   * Assigns the document to be converted
   * @param document
   * @return
   */
  public final Configuration setDocument(InputSource document)
  {
    this.document = document;
    return this;
  }

  private String documentDefaultLanguage;

  /**
   * Returns a default language of the input document (namely the language the textual contents is in); the available format / value is the ISO 639-2/T standard.
   * @return
   */
  public final String getDocumentDefaultLanguage()
  {
    return documentDefaultLanguage;
  }

  /**
   * Sets a default language of the input document (namely the language the textual contents is in); the available format / value is the ISO 639-2/T standard.
   * @param documentDefaultLanguage
   * @return
   */
  @Expose
  public final Configuration setDocumentDefaultLanguage(String documentDefaultLanguage)
  {
    this.documentDefaultLanguage = documentDefaultLanguage;
    return this;
  }

  private Doctype documentType;

  /**
   * Returns the type of the input document
   * @return
   */
  public final Doctype getDocumentType()
  {
    return documentType;
  }

  /**
   * Sets the type of the input document
   * @param documentType
   * @return
   */
  @Expose
  public final Configuration setDocumentType(Doctype documentType)
  {
    this.documentType = documentType;
    return this;
  }

  private DebugSettings debugSettings;

  /**
   * Returns global debug configuration, enabling or disabling debugging mechanisms in PDFreactor.<br>Note: Debug mode will affect performance of PDFreactor negatively, and it should always be disabled in production mode. Since this mode creates an impact on performance and request sizes, it should never be active in production systems.
   * @return
   */
  public final DebugSettings getDebugSettings()
  {
    return debugSettings;
  }

  /**
   * Sets global debug configuration, enabling or disabling debugging mechanisms in PDFreactor.<br>Note: Debug mode will affect performance of PDFreactor negatively, and it should always be disabled in production mode. Since this mode creates an impact on performance and request sizes, it should never be active in production systems.
   * @param debugSettings
   * @return
   */
  @Expose
  public final Configuration setDebugSettings(DebugSettings debugSettings)
  {
    this.debugSettings = debugSettings;
    return this;
  }

  private String encoding;

  /**
   * Returns the encoding / character set of the input document. If no value (or "null") has been supplied, PDFreactor will check the document's MIME type or, in case no such information is available, will fall back to the system's default encoding. If this setting seems to be wrong, it should be set manually.
   * @return
   */
  public final String getEncoding()
  {
    return encoding;
  }

  /**
   * Sets the encoding / character set of the input document. If no value (or "null") has been supplied, PDFreactor will check the document's MIME type or, in case no such information is available, will fall back to the system's default encoding. If this setting seems to be wrong, it should be set manually.
   * @param encoding
   * @return
   */
  @Expose
  public final Configuration setEncoding(String encoding)
  {
    this.encoding = encoding;
    return this;
  }

  /**
   * @deprecated Use #encryptionSettings and EncryptionSettings#type instead.
   */
  @Deprecated
  public final Encryption getEncryption()
  {
    // Once any encryption setter has run, this returns NONE by default rather than null.
    if (encryptionSettings != null)
    {
      return encryptionSettings.getType();
    }
    else
    {
      return null;
    }
  }

  /**
   * @see Configuration#getEncryption()
   * @deprecated Use #encryptionSettings and EncryptionSettings#type instead.
   */
  @Deprecated
  @Expose
  public final Configuration setEncryption(Encryption encryption)
  {
    // setEncryption(null) stores null as the type and replaces the NONE default. getEncryption
    // then returns null although settings exist.
    if (encryptionSettings == null)
    {
      encryptionSettings = new EncryptionSettings();
    }
    encryptionSettings.setType(encryption);
    return this;
  }

  private List<ErrorPolicy> errorPolicies;

  /**
   * Returns the policies to apply to the conversion in the case of errors.
   * @return
   */
  public final List<ErrorPolicy> getErrorPolicies()
  {
    if (errorPolicies == null)
    {
      errorPolicies = new ArrayList<ErrorPolicy>();
    }
    return errorPolicies;
  }

  /**
   * Sets the policies to apply to the conversion in the case of errors.
   * @param errorPolicies
   * @return
   */
  @Expose
  public final Configuration setErrorPolicies(ErrorPolicy... errorPolicies)
  {
    // getErrorPolicies() initialises the field that the addAll below reads directly, so it must
    // stay first.
    getErrorPolicies().clear();
    if (errorPolicies != null)
    {
      this.errorPolicies.addAll(Arrays.asList(errorPolicies));
    }
    return this;
  }

  private List<Font> fontAliases;

  /**
   * Returns a set of font aliases which intermediately replace a requested set of fonts.
   * @return
   */
  public final List<Font> getFontAliases()
  {
    if (fontAliases == null)
    {
      fontAliases = new ArrayList<Font>();
    }
    return fontAliases;
  }

  /**
   * Sets a set of font aliases which intermediately replace a requested set of fonts.
   * @param fontAliases
   * @return
   */
  @Expose
  public final Configuration setFontAliases(Font... fontAliases)
  {
    getFontAliases().clear();
    if (fontAliases != null)
    {
      this.fontAliases.addAll(Arrays.asList(fontAliases));
    }
    return this;
  }

  private String fontCachePath;

  /**
   * Returns a path to a writable directory used to cache the available fonts. Because such a font cache increases processing performance of subsequent runs, its usage is recommended.
   * @return
   */
  public final String getFontCachePath()
  {
    return fontCachePath;
  }

  /**
   * Sets a path to a writable directory used to cache the available fonts. Because such a font cache increases processing performance of subsequent runs, its usage is recommended.
   * @param fontCachePath
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setFontCachePath(String fontCachePath)
  {
    this.fontCachePath = fontCachePath;
    return this;
  }

  private List<String> fontDirectories;

  /**
   * Returns a set of directories that PDFreactor parses for available font files. One conversion can access only the fonts found within those directories.
   * @return
   */
  public final List<String> getFontDirectories()
  {
    if (fontDirectories == null)
    {
      fontDirectories = new ArrayList<String>();
    }
    return fontDirectories;
  }

  /**
   * Sets a set of directories that PDFreactor parses for available font files. One conversion can access only the fonts found within those directories.
   * @param fontDirectories
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setFontDirectories(String... fontDirectories)
  {
    // getFontDirectories() initialises the field that the addAll below reads directly, so it must
    // stay first.
    getFontDirectories().clear();
    if (fontDirectories != null)
    {
      this.fontDirectories.addAll(Arrays.asList(fontDirectories));
    }
    return this;
  }

  private List<String> fontFallback;

  /**
   * Returns a final fallback strategy: If no other fallback method like <code>fontAliases</code> has succeeded, one of the following fonts will be assigned: The fallback method recognizes font styles like italic, bold etc.
   * @return
   */
  public final List<String> getFontFallback()
  {
    if (fontFallback == null)
    {
      fontFallback = new ArrayList<String>();
    }
    return fontFallback;
  }

  /**
   * Sets a final fallback strategy: If no other fallback method like <code>fontAliases</code> has succeeded, one of the following fonts will be assigned: The fallback method recognizes font styles like italic, bold etc.
   * @param fontFallback
   * @return
   */
  @Expose
  public final Configuration setFontFallback(String... fontFallback)
  {
    getFontFallback().clear();
    if (fontFallback != null)
    {
      this.fontFallback.addAll(Arrays.asList(fontFallback));
    }
    return this;
  }

  private List<Font> fonts;

  /**
   * Returns a set of fonts that are requested in advance of the first usage, in order to ensure e.g. that fonts with the same font family are evaluated in a specific order.
   * @return
   */
  public final List<Font> getFonts()
  {
    if (fonts == null)
    {
      fonts = new ArrayList<Font>();
    }
    return fonts;
  }

  /**
   * Sets a set of fonts that are requested in advance of the first usage, in order to ensure e.g. that fonts with the same font family are evaluated in a specific order.
   * @param fonts
   * @return
   */
  @Expose
  public final Configuration setFonts(Font... fonts)
  {
    getFonts().clear();
    if (fonts != null)
    {
      this.fonts.addAll(Arrays.asList(fonts));
    }
    return this;
  }

  private Boolean forceGrayscaleImage;

  /**
   * Returns whether to make all images appear as grayscale images when exported.
   * @return
   */
  public final Boolean getForceGrayscaleImage()
  {
    return forceGrayscaleImage;
  }

  /**
   * Returns whether to make all images appear as grayscale images when exported.
   * @return
   */
  public final boolean isForceGrayscaleImage()
  {
    return forceGrayscaleImage != null && forceGrayscaleImage.equals(true);
  }

  /**
   * Sets whether to make all images appear as grayscale images when exported.
   * @param forceGrayscaleImage
   * @return
   */
  @Expose
  public final Configuration setForceGrayscaleImage(Boolean forceGrayscaleImage)
  {
    this.forceGrayscaleImage = forceGrayscaleImage;
    return this;
  }

  private Boolean disablePdfStructureOptimization;

  /**
   * @deprecated Use {@link #isDisablePdfStructureOptimization()} instead.
   */
  @Deprecated
  public final Boolean getFullCompression()
  {
    // Returns null only while disablePdfStructureOptimization is unset. Otherwise it returns the
    // inverse: disable=TRUE gives FALSE, disable=FALSE gives TRUE.
    return disablePdfStructureOptimization != null ? !isDisablePdfStructureOptimization() : null;
  }

  /**
   * Returns whether to apply full compression of the output document by storing objects (compressed XMP metadata etc.) into compressed object streams. Enabling this options will effectively reduce the file size of the generated documents; however, some version 1.4 consuming tools might behave problematic.
   * @return
   * @deprecated Use #disablePdfStructureOptimization instead.
   */
  @Deprecated
  public final boolean isFullCompression()
  {
    // Unlike getFullCompression, an unset disablePdfStructureOptimization reads as true here.
    return !isDisablePdfStructureOptimization();
  }

  /**
   * Sets whether to apply full compression of the output document by storing objects (compressed XMP metadata etc.) into compressed object streams. Enabling this options will effectively reduce the file size of the generated documents; however, some version 1.4 consuming tools might behave problematic.
   * @param fullCompression
   * @return
   * @deprecated Use #disablePdfStructureOptimization instead.
   */
  @Deprecated
  @Expose
  public final Configuration setFullCompression(Boolean fullCompression)
  {
    // Only an explicit FALSE acts, and it sets disablePdfStructureOptimization to true. TRUE and
    // null leave an earlier value untouched.
    if (Boolean.FALSE.equals(fullCompression))
    {
      setDisablePdfStructureOptimization(true);
    }
    return this;
  }

  /**
   * Returns whether to disable the PDF structure optimization which potentially has an impact on the compliance of the PDF version 1.4 and the page rendering in some viewers or printer devices.
   * @return
   */
  public final Boolean getDisablePdfStructureOptimization()
  {
    return disablePdfStructureOptimization;
  }

  /**
   * Returns whether to disable the PDF structure optimization which potentially has an impact on the compliance of the PDF version 1.4 and the page rendering in some viewers or printer devices.
   * @return
   */
  public final boolean isDisablePdfStructureOptimization()
  {
    return Boolean.TRUE.equals(disablePdfStructureOptimization);
  }

  /**
   * Sets whether to disable the PDF structure optimization which potentially has an impact on the compliance of the PDF version 1.4 and the page rendering in some viewers or printer devices.
   * @param disablePdfStructureOptimization
   * @return
   */
  @Expose
  public final Configuration setDisablePdfStructureOptimization(Boolean disablePdfStructureOptimization)
  {
    this.disablePdfStructureOptimization = disablePdfStructureOptimization;
    return this;
  }

  /**
   * @deprecated Use {@link SecuritySettings#isTrustAllConnectionCertificates()} instead.
   */
  @Deprecated
  public final HttpsMode getHttpsMode()
  {
    // A mode is reported only when trustAllConnectionCertificates was set explicitly: TRUE gives
    // LENIENT and FALSE gives STRICT. Unset gives null even when SecuritySettings exists.
    if (securitySettings != null && securitySettings.getTrustAllConnectionCertificates() != null)
    {
      return securitySettings.isTrustAllConnectionCertificates() ? HttpsMode.LENIENT : HttpsMode.STRICT;
    }
    else
    {
      return null;
    }
  }

  /**
   * @see Configuration#getHttpsMode()
   * @deprecated Use {@link SecuritySettings#setTrustAllConnectionCertificates(Boolean)} and {@link Configuration#setSecuritySettings(com.dallator.pdfreactor.Configuration.SecuritySettings)} instead.
   */
  @Deprecated
  @Expose
  public final Configuration setHttpsMode(HttpsMode httpsMode)
  {
    // A null mode leaves SecuritySettings untouched. STRICT stores an explicit FALSE and creates
    // SecuritySettings if needed, so getHttpsMode then returns STRICT rather than null.
    if (httpsMode != null)
    {
      if (securitySettings == null)
      {
        securitySettings = new SecuritySettings();
      }
      securitySettings.setTrustAllConnectionCertificates(httpsMode == HttpsMode.LENIENT);
    }
    return this;
  }

  private Boolean ignoreAlpha;

  /**
   * Returns whether to ignore alpha values of CSS colors. If PDF 1.3 is needed as output, any transparency information should be omitted from the output.
   * @return
   */
  public final Boolean getIgnoreAlpha()
  {
    return ignoreAlpha;
  }

  /**
   * Returns whether to ignore alpha values of CSS colors. If PDF 1.3 is needed as output, any transparency information should be omitted from the output.
   * @return
   */
  public final boolean isIgnoreAlpha()
  {
    return ignoreAlpha != null && ignoreAlpha.equals(true);
  }

  /**
   * Sets whether to ignore alpha values of CSS colors. If PDF 1.3 is needed as output, any transparency information should be omitted from the output.
   * @param ignoreAlpha
   * @return
   */
  @Expose
  public final Configuration setIgnoreAlpha(Boolean ignoreAlpha)
  {
    this.ignoreAlpha = ignoreAlpha;
    return this;
  }

  private List<Resource> integrationStyleSheets;

  /**
   * Returns a list of CSS files (or some CSS code) that are to be applied while being added used in addition to all other style declaration from the #document or all other style sheets as though defined right there.
   * @return
   */
  public final List<Resource> getIntegrationStyleSheets()
  {
    if (integrationStyleSheets == null)
    {
      integrationStyleSheets = new ArrayList<Resource>();
    }
    return integrationStyleSheets;
  }

  /**
   * Sets a list of CSS files (or some CSS code) that are to be applied while being added used in addition to all other style declaration from the #document or all other style sheets as though defined right there.
   * @param integrationStyleSheets
   * @return
   */
  @Expose
  public final Configuration setIntegrationStyleSheets(Resource... integrationStyleSheets)
  {
    getIntegrationStyleSheets().clear();
    if (integrationStyleSheets != null)
    {
      this.integrationStyleSheets.addAll(Arrays.asList(integrationStyleSheets));
    }
    return this;
  }

  private JavaScriptSettings javaScriptSettings;

  /**
   * Returns the settings for JavaScript detection and execution
   * @return
   */
  public final JavaScriptSettings getJavaScriptSettings()
  {
    return javaScriptSettings;
  }

  /**
   * Sets the settings for JavaScript detection and execution
   * @param javaScriptSettings
   * @return
   */
  @Expose
  public final Configuration setJavaScriptSettings(JavaScriptSettings javaScriptSettings)
  {
    this.javaScriptSettings = javaScriptSettings;
    return this;
  }

  private String keywords;

  /**
   * Returns the keywords the output PDF document will be marked with in its metadata
   * @return
   */
  public final String getKeywords()
  {
    return keywords;
  }

  /**
   * Sets the keywords the output PDF document will be marked with in its metadata
   * @param keywords
   * @return
   */
  @Expose
  public final Configuration setKeywords(String keywords)
  {
    this.keywords = keywords;
    return this;
  }

  private String licenseKey;

  /**
   * Returns the license a trial / full version key the PDFreactor service runs with
   * @return
   */
  public final String getLicenseKey()
  {
    return licenseKey;
  }

  /**
   * Sets the license a trial / full version key the PDFreactor service runs with
   * @param licenseKey
   * @return
   */
  @Expose
  public final Configuration setLicenseKey(String licenseKey)
  {
    this.licenseKey = licenseKey;
    return this;
  }

  private List<Logger> loggers;

  /**
   * Returns the first of the loggers, or <code>null</code> if there is none.
   */
  public final Logger getLogger()
  {
    // Calling this creates the loggers list if it does not exist yet. It returns null both for an
    // empty list and for a null first entry.
    List<Logger> handlers = getLoggers();
    if (handlers.size() == 0)
    {
      return null;
    }
    return handlers.get(0);
  }

  /**
   * Replaces all loggers by the given one.
   */
  @Expose(api = Api.JAVA)
  public final Configuration setLogger(Logger logger)
  {
    // A single Logger argument is wrapped into a one-element array. setLogger(null) therefore
    // leaves a list holding one null entry, not an empty list. getLogger still returns null in
    // that case because it returns element 0.
    return setLoggers(logger);
  }

  /**
   * Returns a list of Java's log handlers which PDFreactor informs about what it's doing.
   * @return
   */
  public final List<Logger> getLoggers()
  {
    if (loggers == null)
    {
      loggers = new ArrayList<Logger>();
    }
    return loggers;
  }

  /**
   * Sets a list of Java's log handlers which PDFreactor informs about what it's doing.
   * @param loggers
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setLoggers(Logger... loggers)
  {
    // getLoggers() initialises the field that the addAll below reads directly, so it must stay
    // first.
    getLoggers().clear();
    if (loggers != null)
    {
      this.loggers.addAll(Arrays.asList(loggers));
    }
    return this;
  }

  private Integer logMaxLines;

  /**
   * Returns the maximum number of log entries.
   * @return
   */
  public final Integer getLogMaxLines()
  {
    return logMaxLines;
  }

  /**
   * Returns the maximum number of log entries, or 0 if unset.
   * @return
   */
  public final int getLogMaxLinesInt()
  {
    // Unset gives 0, so an explicit 0 cannot be told apart from unset.
    return logMaxLines != null ? logMaxLines : 0;
  }

  /**
   * Sets the maximum number of log entries.
   * @param logMaxLines
   * @return
   */
  @Expose
  public final Configuration setLogMaxLines(Integer logMaxLines)
  {
    this.logMaxLines = logMaxLines;
    return this;
  }

  private LogLevel logLevel;

  /**
   * Returns the log level
   * @return
   */
  public final LogLevel getLogLevel()
  {
    return logLevel;
  }

  /**
   * Sets the log level
   * @param logLevel
   * @return
   */
  @Expose
  public final Configuration setLogLevel(LogLevel logLevel)
  {
    this.logLevel = logLevel;
    return this;
  }

  private List<MediaFeatureValue> mediaFeatureValues;

  /**
   * Returns a list of media features containing their appropriate values, where values definitions supersede and replace any definitions in the input CSS.
   * @return
   */
  public final List<MediaFeatureValue> getMediaFeatureValues()
  {
    if (mediaFeatureValues == null)
    {
      mediaFeatureValues = new ArrayList<MediaFeatureValue>();
    }
    return mediaFeatureValues;
  }

  /**
   * Sets a list of media features containing their appropriate values, where values definitions supersede and replace any definitions in the input CSS.
   * @param mediaFeatureValues
   * @return
   */
  @Expose
  public final Configuration setMediaFeatureValues(MediaFeatureValue... mediaFeatureValues)
  {
    getMediaFeatureValues().clear();
    if (mediaFeatureValues != null)
    {
      this.mediaFeatureValues.addAll(Arrays.asList(mediaFeatureValues));
    }
    return this;
  }

  private List<String> mediaTypes;

  /**
   * Returns a list of media types that are to be applied, for example "print" and "screen".
   * @return
   */
  public final List<String> getMediaTypes()
  {
    if (mediaTypes == null)
    {
      mediaTypes = new ArrayList<String>();
    }
    return mediaTypes;
  }

  /**
   * Sets a list of media types that are to be applied, for example "print" and "screen".
   * @param mediaTypes
   * @return
   */
  @Expose
  public final Configuration setMediaTypes(String... mediaTypes)
  {
    getMediaTypes().clear();
    if (mediaTypes != null)
    {
      this.mediaTypes.addAll(Arrays.asList(mediaTypes));
    }
    return this;
  }

  private MergeSettings mergeSettings;

  /**
   * @see Configuration#getMergeDocuments()
   * @deprecated Use #mergeSettings instead.
   */
  @Expose
  @Deprecated
  public final Configuration setMergeDocuments(Resource... mergeDocuments)
  {
    // Creates MergeSettings on demand, which brings the defaults mode APPEND and overlayRepeat
    // NONE. A null array empties the document list.
    if (this.mergeSettings == null)
    {
      this.mergeSettings = new MergeSettings();
    }
    this.mergeSettings.setDocuments(mergeDocuments);
    return this;
  }

  /**
   * @see Configuration#setMergeDocuments(com.dallator.pdfreactor.Configuration.Resource[])
   * @deprecated Use #mergeSettings instead.
   */
  @Deprecated
  public final List<Resource> getMergeDocuments()
  {
    if (mergeSettings != null)
    {
      // Returns the live list of the held MergeSettings. It is null only while no MergeSettings
      // exists.
      return mergeSettings.getDocuments();
    }
    else
    {
      return null;
    }
  }

  /**
   * @deprecated Use #mergeSettings instead.
   */
  @Deprecated
  public final MergeMode getMergeMode()
  {
    if (mergeSettings != null)
    {
      // Once MergeSettings exists this is never null, because setMode ignores null.
      return mergeSettings.getMode();
    }
    else
    {
      return null;
    }
  }

  /**
   * @see Configuration#getMergeMode()
   * @deprecated Use #mergeSettings instead.
   */
  @Deprecated
  @Expose
  public final Configuration setMergeMode(MergeMode mergeMode)
  {
    if (this.mergeSettings == null)
    {
      this.mergeSettings = new MergeSettings();
    }
    // MergeSettings.setMode ignores null, so setMergeMode(null) keeps the previous mode.
    this.mergeSettings.setMode(mergeMode);
    return this;
  }

  private OutputFormat outputFormat;

  /**
   * Returns the output format
   * @return
   */
  public final OutputFormat getOutputFormat()
  {
    return outputFormat;
  }

  /**
   * Sets the output format
   * @param outputFormat
   * @return
   */
  @Expose
  public final Configuration setOutputFormat(OutputFormat outputFormat)
  {
    this.outputFormat = outputFormat;
    return this;
  }

  private OutputIntent outputIntent;

  /**
   * Returns the output intent characterising the intended printing device the output document is meant to be printer with. Output intentions ensure that the colors generated by PDFreactor will be printed with the same colors on a printing device.
   * @return
   */
  public final OutputIntent getOutputIntent()
  {
    return outputIntent;
  }

  /**
   * Sets the output intent characterising the intended printing device the output document is meant to be printer with. Output intentions ensure that the colors generated by PDFreactor will be printed with the same colors on a printing device.
   * @param outputIntent
   * @return
   */
  @Expose
  public final Configuration setOutputIntent(OutputIntent outputIntent)
  {
    this.outputIntent = outputIntent;
    return this;
  }

  /**
   * @deprecated Use #mergeSettings instead.
   */
  @Deprecated
  public final OverlayRepeat getOverlayRepeat()
  {
    // Null only while no MergeSettings exists. Once any merge setter has created one, the default
    // is NONE.
    if (mergeSettings != null)
    {
      return mergeSettings.getOverlayRepeat();
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets the repeat mode of the overlay or underlay media background
   * @param overlayRepeat
   * @return
   * @deprecated Use #mergeSettings instead.
   */
  @Deprecated
  @Expose
  public final Configuration setOverlayRepeat(OverlayRepeat overlayRepeat)
  {
    if (this.mergeSettings == null)
    {
      this.mergeSettings = new MergeSettings();
    }
    this.mergeSettings.setOverlayRepeat(overlayRepeat);
    return this;
  }

  /**
   * @deprecated Use #encryptionSettings instead.
   */
  @Deprecated
  public final String getOwnerPassword()
  {
    // Null both when no EncryptionSettings exists and when no owner password was set.
    if (encryptionSettings != null)
    {
      return encryptionSettings.getOwnerPassword();
    }
    else
    {
      return null;
    }
  }

  /**
   * @see Configuration#getOwnerPassword()
   * @deprecated Use #encryptionSettings instead.
   */
  @Deprecated
  @Expose
  public final Configuration setOwnerPassword(String ownerPassword)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    // Writes into the held EncryptionSettings, which may be shared with the caller of
    // setEncryptionSettings.
    this.encryptionSettings.setOwnerPassword(ownerPassword);
    return this;
  }

  private String pageOrder;

  /**
   * Returns the order PDFreactor uses to render the output PDF document's pages
   * @return
   */
  public final String getPageOrder()
  {
    return pageOrder;
  }

  /**
   * Sets the order PDFreactor uses to render the output PDF document's pages
   * @param pageOrder
   * @return
   */
  @Expose
  public final Configuration setPageOrder(String pageOrder)
  {
    this.pageOrder = pageOrder;
    return this;
  }

  /**
   * Each PageOrder value equals its constant name, so setPageOrder(PageOrder.EVEN) stores "EVEN",
   * the same as setPageOrder("EVEN"). A null enum throws NullPointerException at getValue(). To
   * clear the order, call setPageOrder((String) null); an uncast null matches both overloads and
   * does not compile.
   */
  @Expose
  public final Configuration setPageOrder(PageOrder pageOrder)
  {
    // Throws NullPointerException for a null argument because getValue() is called on it.
    this.pageOrder = pageOrder.getValue();
    return this;
  }

  private PagesPerSheetProperties pagesPerSheetProperties;

  public final PagesPerSheetProperties getPagesPerSheetProperties()
  {
    return pagesPerSheetProperties;
  }

  @Expose
  public final Configuration setPagesPerSheetProperties(PagesPerSheetProperties pagesPerSheetProperties)
  {
    this.pagesPerSheetProperties = pagesPerSheetProperties;
    return this;
  }

  private List<PdfScriptAction> pdfScriptAction;

  /**
   * Returns a PDF action script that is to be embedded into the output document and that will be executed depending on the trigger event.
   * @return
   */
  public final List<PdfScriptAction> getPdfScriptAction()
  {
    if (pdfScriptAction == null)
    {
      pdfScriptAction = new ArrayList<PdfScriptAction>();
    }
    return pdfScriptAction;
  }

  /**
   * Sets a PDF action script that is to be embedded into the output document and that will be executed depending on the trigger event.
   * @param pdfScriptAction
   * @return
   */
  @Expose
  public final Configuration setPdfScriptAction(PdfScriptAction... pdfScriptAction)
  {
    getPdfScriptAction().clear();
    if (pdfScriptAction != null)
    {
      this.pdfScriptAction.addAll(Arrays.asList(pdfScriptAction));
    }
    return this;
  }

  private Integer pixelsPerInch;

  /**
   * Returns the resolution PDFreactor will use to display and render the input document.
   * @return
   */
  public final Integer getPixelsPerInch()
  {
    return pixelsPerInch;
  }

  /**
   * Returns the resolution PDFreactor will use to display and render the input document, or 0 if unset.
   * @return
   */
  public final int getPixelsPerInchInt()
  {
    // Unset gives 0, so an explicit 0 cannot be told apart from unset.
    return pixelsPerInch != null ? pixelsPerInch : 0;
  }

  /**
   * Sets the resolution PDFreactor will use to display and render the input document.
   * @param pixelsPerInch
   * @return
   */
  @Expose
  public final Configuration setPixelsPerInch(Integer pixelsPerInch)
  {
    this.pixelsPerInch = pixelsPerInch;
    return this;
  }

  private Boolean pixelsPerInchShrinkToFit;

  /**
   * Returns whether PDFreactor tries to fit the document to the output page while explicitly specifying the page width.<br>The shrinking algorithm is applied after the content is laid out and before any pages are created. It uniformly scales all layout elements of the root render box. Computations depending on sizes from the CSS style sheet are not affected.
   * @return
   */
  public final Boolean getPixelsPerInchShrinkToFit()
  {
    return pixelsPerInchShrinkToFit;
  }

  /**
   * Returns whether PDFreactor tries to fit the document to the output page while explicitly specifying the page width.<br>The shrinking algorithm is applied after the content is laid out and before any pages are created. It uniformly scales all layout elements of the root render box. Computations depending on sizes from the CSS style sheet are not affected.
   * @return
   */
  public final boolean isPixelsPerInchShrinkToFit()
  {
    return pixelsPerInchShrinkToFit != null && pixelsPerInchShrinkToFit.equals(true);
  }

  /**
   * Sets whether PDFreactor tries to fit the document to the output page while explicitly specifying the page width.<br>The shrinking algorithm is applied after the content is laid out and before any pages are created. It uniformly scales all layout elements of the root render box. Computations depending on sizes from the CSS style sheet are not affected.
   * @param pixelsPerInchShrinkToFit
   * @return
   */
  @Expose
  public final Configuration setPixelsPerInchShrinkToFit(Boolean pixelsPerInchShrinkToFit)
  {
    this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
    return this;
  }

  private Doctype postTransformationDocumentType;

  /**
   * Returns the type of the input document as it is after the transformation
   * @return
   */
  public final Doctype getPostTransformationDocumentType()
  {
    return postTransformationDocumentType;
  }

  /**
   * Sets the type of the input document as it is after the transformation
   * @param postTransformationDocumentType
   * @return
   */
  @Expose
  public final Configuration setPostTransformationDocumentType(Doctype postTransformationDocumentType)
  {
    this.postTransformationDocumentType = postTransformationDocumentType;
    return this;
  }

  private Boolean printDialogPrompt;

  /**
   * Returns whether the PDF viewer should show a print dialog when the document gets opened, so that a user can instantly print the document.
   * @return
   */
  public final Boolean getPrintDialogPrompt()
  {
    return printDialogPrompt;
  }

  /**
   * Returns whether the PDF viewer should show a print dialog when the document gets opened, so that a user can instantly print the document.
   * @return
   */
  public final boolean isPrintDialogPrompt()
  {
    return printDialogPrompt != null && printDialogPrompt.equals(true);
  }

  /**
   * Sets whether the PDF viewer should show a print dialog when the document gets opened, so that a user can instantly print the document.
   * @param printDialogPrompt
   * @return
   */
  @Expose
  public final Configuration setPrintDialogPrompt(Boolean printDialogPrompt)
  {
    this.printDialogPrompt = printDialogPrompt;
    return this;
  }

  private List<ProcessingPreferences> processingPreferences;

  /**
   * Returns behaviours that prefer faster performance or less memory usage when using certain PDFreactor API.
   * @return
   */
  public final List<ProcessingPreferences> getProcessingPreferences()
  {
    if (processingPreferences == null)
    {
      processingPreferences = new ArrayList<ProcessingPreferences>();
    }
    return processingPreferences;
  }

  /**
   * Sets behaviours that prefer faster performance or less memory usage when using certain PDFreactor API.
   * @param processingPreferences
   * @return
   */
  @Expose
  public final Configuration setProcessingPreferences(ProcessingPreferences... processingPreferences)
  {
    getProcessingPreferences().clear();
    if (processingPreferences != null)
    {
      this.processingPreferences.addAll(Arrays.asList(processingPreferences));
    }
    return this;
  }

  private List<ProgressEventListener> progressEventListeners;

  /**
   * Lists all listeners for progress events.
   * @return
   */
  public final List<ProgressEventListener> getProgressEventListeners()
  {
    if (progressEventListeners == null)
    {
      progressEventListeners = new ArrayList<ProgressEventListener>();
    }
    return progressEventListeners;
  }

  /**
   * Sets listeners for progress events.
   * @param progressEventListeners
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setProgressEventListeners(ProgressEventListener... progressEventListeners)
  {
    getProgressEventListeners().clear();
    if (progressEventListeners != null)
    {
      this.progressEventListeners.addAll(Arrays.asList(progressEventListeners));
    }
    return this;
  }

  private List<KeyValuePair> rawCookies;

  /**
   * @see Configuration#setRawCookies(com.dallator.pdfreactor.Configuration.KeyValuePair[])
   */
  @Deprecated
  public final List<KeyValuePair> getRawCookies()
  {
    if (rawCookies == null)
    {
      rawCookies = new ArrayList<KeyValuePair>();
    }
    return rawCookies;
  }

  /**
   * @see Configuration#getRawCookies()
   */
  @Deprecated
  @Expose
  public final Configuration setRawCookies(KeyValuePair... rawCookies)
  {
    getRawCookies().clear();
    if (rawCookies != null)
    {
      this.rawCookies.addAll(Arrays.asList(rawCookies));
    }
    return this;
  }

  /**
   * @deprecated Use #networkSettings instead.
   */
  @Deprecated
  public final List<KeyValuePair> getRequestHeaders()
  {
    // Returns the live list of the held NetworkSettings, so edits change the headers sent. It is
    // null only while no NetworkSettings exists.
    if (networkSettings != null)
    {
      return networkSettings.getRequestHeaders();
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets additional HTTP headers that are added to each HTTP request issued by PDFreactor
   * @param requestHeaders
   * @return
   * @deprecated Use #networkSettings instead.
   */
  @Deprecated
  @Expose
  public final Configuration setRequestHeaders(KeyValuePair... requestHeaders)
  {
    // A null array is ignored and does not clear existing headers, whereas
    // NetworkSettings.setRequestHeaders(null) empties the list. A non-null array replaces the
    // headers in the held NetworkSettings.
    if (requestHeaders != null)
    {
      if (this.networkSettings == null)
      {
        this.networkSettings = new NetworkSettings();
      }
      this.networkSettings.setRequestHeaders(requestHeaders);
    }
    return this;
  }

  @Deprecated
  public final Integer getResourceConnectTimeout()
  {
    if (networkSettings != null)
    {
      // Null both when no NetworkSettings exists and when no connect timeout was set.
      return networkSettings.getConnectTimeout();
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets the timeout in milliseconds to be used when opening a connection to a resource given by URL
   * @param resourceConnectTimeout
   * @return
   * @deprecated Use {@link NetworkSettings#setConnectTimeout(Integer)} instead.
   */
  @Deprecated
  @Expose
  public final Configuration setResourceConnectTimeout(Integer resourceConnectTimeout)
  {
    // A null timeout is ignored and keeps an earlier value. No NetworkSettings is created for it.
    if (resourceConnectTimeout != null)
    {
      if (this.networkSettings == null)
      {
        this.networkSettings = new NetworkSettings();
      }
      this.networkSettings.setConnectTimeout(resourceConnectTimeout);
    }
    return this;
  }

  @Deprecated
  public final Integer getResourceReadTimeout()
  {
    if (networkSettings != null)
    {
      // Null both when no NetworkSettings exists and when no read timeout was set.
      return networkSettings.getReadTimeout();
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets the read timeout to a resource, in milliseconds, that is used if a URL connection to that resource is made
   * @param resourceReadTimeout
   * @return
   * @deprecated Use #networkSettings instead.
   */
  @Deprecated
  @Expose
  public final Configuration setResourceReadTimeout(Integer resourceReadTimeout)
  {
    // A null timeout is ignored and keeps an earlier value. No NetworkSettings is created for it.
    if (resourceReadTimeout != null)
    {
      if (this.networkSettings == null)
      {
        this.networkSettings = new NetworkSettings();
      }
      this.networkSettings.setReadTimeout(resourceReadTimeout);
    }
    return this;
  }

  public final int getResourceConnectTimeoutInt()
  {
    // Unset gives -1, as in NetworkSettings.
    return networkSettings != null ? networkSettings.getConnectTimeoutInt() : -1;
  }

  public final int getResourceReadTimeoutInt()
  {
    return networkSettings != null ? networkSettings.getReadTimeoutInt() : -1;
  }

  private SignPDF signPDF;

  /**
   * Returns parameters required to sign the PDF output document using a PKCS12 or JKS keystore
   * @return
   */
  public final SignPDF getSignPDF()
  {
    return signPDF;
  }

  /**
   * Sets parameters required to sign the PDF output document using a PKCS12 or JKS keystore
   * @param signPDF
   * @return
   */
  @Expose
  public final Configuration setSignPDF(SignPDF signPDF)
  {
    this.signPDF = signPDF;
    return this;
  }

  private String subject;

  /**
   * Returns the subject the output PDF document will be marked with in its metadata
   * @return
   */
  public final String getSubject()
  {
    return subject;
  }

  /**
   * Sets the subject the output PDF document will be marked with in its metadata
   * @param subject
   * @return
   */
  @Expose
  public final Configuration setSubject(String subject)
  {
    this.subject = subject;
    return this;
  }

  private Boolean throwLicenseExceptions;

  public final boolean isThrowLicenseExceptions()
  {
    // Null reads as false.
    return throwLicenseExceptions != null && throwLicenseExceptions.equals(true);
  }

  private String title;

  /**
   * Returns the main title of the output PDF document
   * @return
   */
  public final String getTitle()
  {
    return title;
  }

  /**
   * Sets the main title of the output PDF document
   * @param title
   * @return
   */
  @Expose
  public final Configuration setTitle(String title)
  {
    this.title = title;
    return this;
  }

  /**
   * @deprecated Use {@link EncryptionSettings#getUserPassword()} instead.
   */
  @Deprecated
  public final String getUserPassword()
  {
    // Null both when no EncryptionSettings exists and when no user password was set.
    if (encryptionSettings != null)
    {
      return encryptionSettings.getUserPassword();
    }
    else
    {
      return null;
    }
  }

  /**
   * @see Configuration#getUserPassword()
   * @deprecated Use {@link EncryptionSettings#setUserPassword(String)} and {@link Configuration#setEncryptionSettings(com.dallator.pdfreactor.Configuration.EncryptionSettings)} instead.
   */
  @Expose
  @Deprecated
  public final Configuration setUserPassword(String userPassword)
  {
    if (this.encryptionSettings == null)
    {
      this.encryptionSettings = new EncryptionSettings();
    }
    // Writes into the held EncryptionSettings, which may be shared with the caller of
    // setEncryptionSettings.
    this.encryptionSettings.setUserPassword(userPassword);
    return this;
  }

  private List<Resource> userScripts;

  /**
   * Returns a list of JavaScript files which are executed within the output document's loaded page.
   * @return
   */
  public final List<Resource> getUserScripts()
  {
    if (userScripts == null)
    {
      userScripts = new ArrayList<Resource>();
    }
    return userScripts;
  }

  /**
   * Sets a list of JavaScript files which are executed within the output document's loaded page.
   * @param userScripts
   * @return
   */
  @Expose
  public final Configuration setUserScripts(Resource... userScripts)
  {
    getUserScripts().clear();
    if (userScripts != null)
    {
      this.userScripts.addAll(Arrays.asList(userScripts));
    }
    return this;
  }

  private List<Resource> userStyleSheets;

  /**
   * Returns a list of Resources to be used as user style sheets. They are added after the Input Document Style Sheets and are therefore eligible to override any style definitions from those Input Document Style Sheets; in turn, the User Style Sheets will be overridden by the Integration Style Sheets.
   * @return
   */
  public final List<Resource> getUserStyleSheets()
  {
    if (userStyleSheets == null)
    {
      userStyleSheets = new ArrayList<Resource>();
    }
    return userStyleSheets;
  }

  /**
   * Sets a list of Resources to be used as user style sheets. They are added after the Input Document Style Sheets and are therefore eligible to override any style definitions from those Input Document Style Sheets; in turn, the User Style Sheets will be overridden by the Integration Style Sheets.
   * @param userStyleSheets
   * @return
   */
  @Expose
  public final Configuration setUserStyleSheets(Resource... userStyleSheets)
  {
    getUserStyleSheets().clear();
    if (userStyleSheets != null)
    {
      this.userStyleSheets.addAll(Arrays.asList(userStyleSheets));
    }
    return this;
  }

  private List<ViewerPreferences> viewerPreferences;

  /**
   * Returns the viewer preferences which are set for the output document. See the "Interactive Features" section of the PDF Reference for a detailed description of each preference.
   * @return
   */
  public final List<ViewerPreferences> getViewerPreferences()
  {
    if (viewerPreferences == null)
    {
      viewerPreferences = new ArrayList<ViewerPreferences>();
    }
    return viewerPreferences;
  }

  /**
   * Sets the viewer preferences which are set for the output document. See the "Interactive Features" section of the PDF Reference for a detailed description of each preference.
   * @param viewerPreferences
   * @return
   */
  @Expose
  public final Configuration setViewerPreferences(ViewerPreferences... viewerPreferences)
  {
    getViewerPreferences().clear();
    if (viewerPreferences != null)
    {
      this.viewerPreferences.addAll(Arrays.asList(viewerPreferences));
    }
    return this;
  }

  private Xmp xmp;

  /**
   * Returns an XML string that is embedded into the results documents as XMP metadata stream or a URL linking to an RDF/XMP document; when embedding XMP raw XML, it will be merged with any other given metadata (e.g. generated via the <code>title</code>, <code>author</code> properties).
   * @return
   */
  public final Xmp getXmp()
  {
    return xmp;
  }

  /**
   * Sets an XML string that is embedded into the results documents as XMP metadata stream or a URL linking to an RDF/XMP document; when embedding XMP raw XML, it will be merged with any other given metadata (e.g. generated via the <code>title</code>, <code>author</code> properties).
   * @param xmp
   * @return
   */
  @Expose
  public final Configuration setXmp(Xmp xmp)
  {
    this.xmp = xmp;
    return this;
  }

  private Boolean xsltMode;

  /**
   * Returns whether the sequence of XSLT style sheets linked in the input document (or provided in the XSL style sheets option) is to be applied on the input document.
   * @return
   */
  public final Boolean getXsltMode()
  {
    return xsltMode;
  }

  /**
   * Returns whether the sequence of XSLT style sheets linked in the input document (or provided in the XSL style sheets option) is to be applied on the input document.
   * @return
   */
  public final boolean isXsltMode()
  {
    return xsltMode != null && xsltMode.equals(true);
  }

  /**
   * Sets whether the sequence of XSLT style sheets linked in the input document (or provided in the XSL style sheets option) is to be applied on the input document.
   * @param xsltMode
   * @return
   */
  @Expose
  public final Configuration setXsltMode(Boolean xsltMode)
  {
    this.xsltMode = xsltMode;
    return this;
  }

  private List<Resource> xsltStyleSheets;

  /**
   * Returns a list of XSLT style sheets that are to be applied on the input document before the HTML to PDF conversion starts.
   * @return
   */
  public final List<Resource> getXsltStyleSheets()
  {
    if (xsltStyleSheets == null)
    {
      xsltStyleSheets = new ArrayList<Resource>();
    }
    return xsltStyleSheets;
  }

  /**
   * Sets a list of XSLT style sheets that are to be applied on the input document before the HTML to PDF conversion starts.
   * @param xsltStyleSheets
   * @return
   */
  @Expose
  public final Configuration setXsltStyleSheets(Resource... xsltStyleSheets)
  {
    getXsltStyleSheets().clear();
    if (xsltStyleSheets != null)
    {
      this.xsltStyleSheets.addAll(Arrays.asList(xsltStyleSheets));
    }
    return this;
  }

  /**
   * Sets whether the result document is validated against the selected conformance.
   * @param validateConformance
   * @return
   */
  @Expose
  public final Configuration setValidateConformance(Boolean validateConformance)
  {
    this.validateConformance = validateConformance;
    return this;
  }

  private Boolean validateConformance;

  public final Boolean getValidateConformance()
  {
    return validateConformance;
  }

  public final Boolean isValidateConformance()
  {
    // The return type is boxed, but the value is never null.
    return validateConformance != null && validateConformance.equals(true);
  }

  /**
   * Setter for QuirksSettings.
   * @param quirksSettings
   * @return
   */
  @Expose
  public final Configuration setQuirksSettings(QuirksSettings quirksSettings)
  {
    this.quirksSettings = quirksSettings;
    return this;
  }

  /**
   * Getter for QuirksSettings.
   * @return
   */
  public final QuirksSettings getQuirksSettings()
  {
    return quirksSettings;
  }

  private QuirksSettings quirksSettings;

  /**
   * Getter for InspectableSettings.
   * @return
   */
  public final InspectableSettings getInspectableSettings()
  {
    return inspectableSettings;
  }

  /**
   * Getter for EncryptionSettings.
   * @return
   */
  public final EncryptionSettings getEncryptionSettings()
  {
    return encryptionSettings;
  }

  /**
   * Getter for MergeSettings.
   * @return
   */
  public final MergeSettings getMergeSettings()
  {
    return mergeSettings;
  }

  private InspectableSettings inspectableSettings;
  private EncryptionSettings encryptionSettings;

  /**
   * Setter for InspectableSettings.
   *
   * @param inspectableSettings
   * @return
   */
  @Expose
  public final Configuration setInspectableSettings(InspectableSettings inspectableSettings)
  {
    this.inspectableSettings = inspectableSettings;
    return this;
  }

  /**
   * Setter for EncryptionSettings.
   *
   * @param encryptionSettings
   * @return
   */
  @Expose
  public final Configuration setEncryptionSettings(EncryptionSettings encryptionSettings)
  {
    // The reference is stored as given. The deprecated encryption setters of this class later
    // write into this same object, so a caller or another Configuration holding it sees those
    // changes.
    this.encryptionSettings = encryptionSettings;
    return this;
  }

  /**
   * Setter for MergeSettings.
   *
   * @param mergeSettings
   * @return
   */
  @Expose
  public final Configuration setMergeSettings(MergeSettings mergeSettings)
  {
    this.mergeSettings = mergeSettings;
    return this;
  }

  private SecuritySettings securitySettings;

  /**
   * Setter for SecuritySettings.
   *
   * @param securitySettings
   * @return
   */
  @Expose(api = Api.JAVA)
  public final Configuration setSecuritySettings(SecuritySettings securitySettings)
  {
    // Stored by reference. setHttpsMode later writes into this same object.
    this.securitySettings = securitySettings;
    return this;
  }

  /**
   * Getter for SecuritySettings.
   *
   * @return
   */
  public final SecuritySettings getSecuritySettings()
  {
    return securitySettings;
  }

  private Integer conversionTimeout;

  /**
   * Returns the conversion timeout
   *
   * @return
   */
  public final Integer getConversionTimeout()
  {
    return conversionTimeout;
  }

  public final int getConversionTimeoutInt()
  {
    // Unset gives 0, so an explicit 0 cannot be told apart from unset.
    return getConversionTimeout() != null ? getConversionTimeout() : 0;
  }

  /**
   * Sets the conversion timeout
   *
   * @param conversionTimeout
   * @return
   */
  @Expose
  public final Configuration setConversionTimeout(Integer conversionTimeout)
  {
    this.conversionTimeout = conversionTimeout;
    return this;
  }

  private UrlRewriteSettings urlRewriteSettings;

  public final UrlRewriteSettings getUrlRewriteSettings()
  {
    return urlRewriteSettings;
  }

  /**
   * Sets the URL rewrite settings
   *
   * @param urlRewriteSettings
   * @return
   */
  @Expose
  public final Configuration setUrlRewriteSettings(UrlRewriteSettings urlRewriteSettings)
  {
    this.urlRewriteSettings = urlRewriteSettings;
    return this;
  }

  private NetworkSettings networkSettings;

  public final NetworkSettings getNetworkSettings()
  {
    return networkSettings;
  }

  /**
   * Sets the network settings
   *
   * @param networkSettings
   * @return
   */
  @Expose
  public final Configuration setNetworkSettings(NetworkSettings networkSettings)
  {
    // Stored by reference. The deprecated header and timeout setters of this class modify this
    // same object. Use the NetworkSettings copy constructor to get an independent instance.
    this.networkSettings = networkSettings;
    return this;
  }

  private UserAgent userAgent;

  /**
   * Returns the user agent that will be emulated.
   * @return
   */
  public final UserAgent getUserAgent()
  {
    return userAgent;
  }

  /**
   * Sets the user agent that will be emulated.
   * @param userAgent
   * @return
   */
  public final Configuration setUserAgent(UserAgent userAgent)
  {
    this.userAgent = userAgent;
    return this;
  }

  /**
   * Rules for rewriting URLs.
   */
  @Expose
  public static final class UrlRewriteSettings
  {

    private List<UrlRewriteRule> rules;

    public List<UrlRewriteRule> getRules()
    {
      if (rules == null)
      {
        rules = new ArrayList<UrlRewriteRule>();
      }
      return rules;
    }

    @Expose
    public UrlRewriteSettings setRules(UrlRewriteRule... rules)
    {
      // getRules() initialises the field that the addAll below reads directly, so it must stay
      // first.
      getRules().clear();
      if (rules != null)
      {
        this.rules.addAll(Arrays.asList(rules));
      }
      return this;
    }
  }

  /**
   * A single URL rewrite rule consisting of a pattern and its substitution.
   */
  @Expose
  public static final class UrlRewriteRule
  {

    private String pattern;
    private String substitution;

    public String getPattern()
    {
      return pattern;
    }

    @Expose
    public UrlRewriteRule setPattern(String pattern)
    {
      this.pattern = pattern;
      return this;
    }

    public String getSubstitution()
    {
      return substitution;
    }

    @Expose
    public UrlRewriteRule setSubstitution(String substitution)
    {
      this.substitution = substitution;
      return this;
    }
  }

  /**
   * Debug settings; each option is also considered enabled if {@link #isAll()} is true.
   */
  @Expose
  public static final class DebugSettings
  {

    /**
     * Each flag is tri-state. The is* accessors treat all=true as switching every flag on,
     * regardless of the flag's own value.
     */
    private Boolean all;
    private Path localDirectory;
    private Boolean attachDocuments;
    private Boolean attachResources;
    private Boolean attachLogs;
    private Boolean attachConfiguration;
    private Boolean appendLogs;
    private Boolean forceResult;

    public Boolean getAll()
    {
      return all;
    }

    public boolean isAll()
    {
      // Null reads as false.
      return all != null && all == Boolean.TRUE;
    }

    @Expose
    public DebugSettings setAll(Boolean all)
    {
      this.all = all;
      return this;
    }

    public Path getLocalDirectory()
    {
      return localDirectory;
    }

    public DebugSettings setLocalDirectory(Path localDirectory)
    {
      this.localDirectory = localDirectory;
      return this;
    }

    public Boolean getAttachConfiguration()
    {
      return attachConfiguration;
    }

    public boolean isAttachConfiguration()
    {
      // && binds tighter than ||, so this reads as "explicitly true, or all". With all set to true
      // the option counts as on even if attachConfiguration was set to false. The other is*
      // accessors in this class follow the same rule.
      return getAttachConfiguration() != null && getAttachConfiguration().equals(true) || isAll();
    }

    @Expose
    public DebugSettings setAttachConfiguration(Boolean attachConfiguration)
    {
      this.attachConfiguration = attachConfiguration;
      return this;
    }

    public Boolean getAttachDocuments()
    {
      return attachDocuments;
    }

    public boolean isAttachDocuments()
    {
      return getAttachDocuments() != null && getAttachDocuments().equals(true) || isAll();
    }

    @Expose
    public DebugSettings setAttachDocuments(Boolean attachDocuments)
    {
      this.attachDocuments = attachDocuments;
      return this;
    }

    public Boolean getAttachResources()
    {
      return attachResources;
    }

    public boolean isAttachResources()
    {
      return getAttachResources() != null && getAttachResources().equals(true) || isAll();
    }

    @Expose
    public DebugSettings setAttachResources(Boolean attachResources)
    {
      this.attachResources = attachResources;
      return this;
    }

    public Boolean getAttachLogs()
    {
      return attachLogs;
    }

    public boolean isAttachLogs()
    {
      return getAttachLogs() != null && getAttachLogs().equals(true) || isAll();
    }

    @Expose
    public DebugSettings setAttachLogs(Boolean attachLogs)
    {
      this.attachLogs = attachLogs;
      return this;
    }

    public Boolean getAppendLogs()
    {
      return appendLogs;
    }

    public boolean isAppendLogs()
    {
      return getAppendLogs() != null && getAppendLogs().equals(true) || isAll();
    }

    @Expose
    public DebugSettings setAppendLogs(Boolean appendLogs)
    {
      this.appendLogs = appendLogs;
      return this;
    }

    public Boolean getForceResult()
    {
      return forceResult;
    }

    public boolean isForceResult()
    {
      // Same rule as the other flags: explicitly TRUE, or all.
      return Boolean.TRUE.equals(getForceResult()) || isAll();
    }

    @Expose
    public DebugSettings setForceResult(Boolean forceResult)
    {
      this.forceResult = forceResult;
      return this;
    }
  }

  /**
   * Settings for the quirks of the rendering.
   */
  @Expose
  public static final class QuirksSettings
  {

    private QuirksMode caseSensitiveClassSelectors;
    private QuirksMode minLineHeightFromContainer;

    public QuirksMode getCaseSensitiveClassSelectors()
    {
      return caseSensitiveClassSelectors;
    }

    @Expose
    public QuirksSettings setCaseSensitiveClassSelectors(QuirksMode caseSensitiveClassSelectors)
    {
      this.caseSensitiveClassSelectors = caseSensitiveClassSelectors;
      return this;
    }

    public QuirksMode getMinLineHeightFromContainer()
    {
      return minLineHeightFromContainer;
    }

    @Expose
    public QuirksSettings setMinLineHeightFromContainer(QuirksMode minLineHeightFromContainer)
    {
      this.minLineHeightFromContainer = minLineHeightFromContainer;
      return this;
    }
  }

  /**
   * This enum holds all available options for selecting the applied conformance
   */
  @Expose
  public enum Conformance
  {
    /**
     * Generates a standard PDF document
     */
    PDF,

    /**
     * Generates a PDF/A-1a conform PDF document from any supplied input document
     */
    PDFA1A,

    /**
     * Generates a PDF/A-1a and PDF/UA-1 conform PDF document from any supplied input document
     */
    PDFA1A_PDFUA1,

    /**
     * Generates a PDF/A-1b conform PDF document from any supplied input document
     */
    PDFA1B,

    /**
     * Generates a PDF/A-2a conform PDF document from any supplied input document
     */
    PDFA2A,

    /**
     * Generates a PDF/A-2a and PDF/UA-1 conform PDF document from any supplied input document
     */
    PDFA2A_PDFUA1,

    /**
     * Generates a PDF/A-2b conform PDF document from any supplied input document
     */
    PDFA2B,

    /**
     * Generates a PDF/A-2u conform PDF document from any supplied input document
     */
    PDFA2U,

    /**
     * Generates a PDF/A-3a conform PDF document from any supplied input document
     */
    PDFA3A,

    /**
     * Generates a PDF/A-3a and PDF/UA-1 conform PDF document from any supplied input document
     */
    PDFA3A_PDFUA1,

    /**
     * Generates a PDF/A-3b conform PDF document from any supplied input document
     */
    PDFA3B,

    /**
     * Generates a PDF/A-3u conform PDF document from any supplied input document
     */
    PDFA3U,

    /**
     * Generates a PDF/UA-1 conform PDF document from any supplied input document
     */
    PDFUA1,

    /**
     * Generates a PDF/X-1a:2001 conform PDF document from any supplied input document
     */
    PDFX1A_2001,

    /**
     * Generates a PDF/X-1a:2003 conform PDF document from any supplied input document
     */
    PDFX1A_2003,

    /**
     * Generates a PDF/X-3:2002 conform PDF document from any supplied input document
     */
    PDFX3_2002,

    /**
     * Generates a PDF/X-3:2003 conform PDF document from any supplied input document
     */
    PDFX3_2003,

    /**
     * Generates a PDF/X-4 conform PDF document from any supplied input document
     */
    PDFX4,

    /**
     * Generates a PDF/X-4p conform PDF document from any supplied input document
     */
    PDFX4P
  }

  /**
   * Cleanup types available.
   */
  @Expose
  public enum Cleanup
  {

    /**
     * This cleanup mode features support of HTML5 tags and attributes, JavaScript code, CDATA sections or iframes and frame elements inside body elements.
     */
    CYBERNEKO,

    /**
     * Cleans up the input document with the JTidy
     */
    @Deprecated JTIDY,

    /**
     * Disables any clean up of the input document. Choose this option for handling valid HTML or XML(XHTML) input since any sort of clean up will only consume performance and may produce undesired results
     */
    NONE,

    /**
     * Cleans up the input document with the TagSoup HTML parser
     */
    @Deprecated TAGSOUP
  }

  /**
   * Supported color spaces
   */
  @Expose
  public enum ColorSpace
  {

    /**
     * Use a CMYK color space
     */
    CMYK,

    /**
     * Use a RGB color space
     */
    RGB
  }

  /**
   * Color conversion intent.
   */
  @Expose
  public enum ColorConversionIntent
  {

    /**
     * Colors are converted relatively to the colorimetric white point of the output color space
     */
    RELATIVE_COLORIMETRIC,

    /**
     * Perceptual color conversion.
     */
    PERCEPTIVE
  }

  /**
   * Describes the CSS property sets to look up while checking CSS property / value declarations in the input document
   */
  @Expose
  public enum CssPropertySupport
  {

    /**
     * any CSS property / value will be passed through to PDFreactor without any sort of verification.
     */
    ALL,

    /**
     * checks for HTML styles, which are the CSS3 styles related to HTML elements
     */
    HTML,

    /**
     * checks for all properties (specified in CSS2.1 and CSS3)
     */
    HTML_THIRD_PARTY,

    /**
     * any unknown CSS declaration will be kept in the CSS style sheet.
     */
    HTML_THIRD_PARTY_LENIENT
  }

  /**
   * Supported types of documents.
   */
  @Expose
  public enum Doctype
  {

    /**
     * Try to identify type of document automatically.
     */
    AUTODETECT,

    /**
     * HTML5 document.
     */
    HTML5,

    /**
     * XHTML document.
     */
    XHTML,

    /**
     * XML document.
     */
    XML
  }

  /**
   * Encryption algorithms.
   */
  @Expose
  public enum Encryption
  {

    /**
     * No encryption is applied.
     */
    NONE,

    /**
     * 128-bit encryption
     */
    @Deprecated TYPE_128,

    /**
     * 40-bit encryption
     */
    @Deprecated TYPE_40,

    /**
     * Applies weak RC4 40-bit encryption
     */
    RC4_40,

    /**
     * Applies stronger RC4 128-bit encryption
     */
    RC4_128,

    /**
     * Use AES 128-bit encryption.
     */
    AES_128,

    /**
     * Use AES 256-bit encryption.
     */
    AES_256
  }

  /**
   * These policies instruct PDFreactor to react according to the error notifications defined.
   */
  @Expose
  public enum ErrorPolicy
  {

    /**
     * The conversion process will be aborted since a required license was missing
     */
    LICENSE,

    /**
     * A non-available resource has been requested from within the input document
     */
    MISSING_RESOURCE,

    /**
     * There was an uncaught JavaScript error (when JavaScript is enabled in the first place).
     */
    UNCAUGHT_JAVASCRIPT_EXCEPTION,

    /**
     * a result is requested for which conformance validation is unavailable.
     */
    CONFORMANCE_VALIDATION_UNAVAILABLE,

    /**
     * the document could not be used during merge.
     */
    IGNORE_INVALID_MERGE_DOCUMENTS_EXCEPTION,

    /**
     * All <b>warn events</b> will be thrown as error.
     */
    WARN_EVENT
  }

  /**
   * Describes against what exceeding content is analyzed while observing exceeding content inside output pages.
   */
  @Expose
  public enum ExceedingContentAgainst
  {

    /**
     * This constant has no description of its own.
     */
    NONE,

    /**
     * analyzes the page borders only
     */
    PAGE_BORDERS,

    /**
     * the containing area defined via &lt;@page&gt; rules <i>except</i> page margins
     */
    PAGE_CONTENT,

    /**
     * the containing element box of the exceeding element
     */
    PARENT
  }

  /**
   * Describes how to analyze exceeding content while observing exceeding content inside output pages while generating the output documents.
   */
  @Expose
  public enum ExceedingContentAnalyze
  {

    /**
     * exceeding content refers to pure contents only, but not to the size of the box containing those contents; in other words, an area definition  e.g. a height of an underlying &lt;div&gt; is not taken as an indicator for potentially exceeding the page but the intrinsic height of the contained contents is
     */
    CONTENT,

    /**
     * every exceeding / stepping out of boxes is taken into account as exceeding content box definitions are evaluated, for example as a &lt;div&gt; has a fixed width and height that contains elements that exceed these dimensions, this will be reported as exceeding content as well
     */
    CONTENT_AND_BOXES,

    /**
     * exceeding contents is detected on boxes with static or no defined (i.e. "auto") <code>overflow</code> property only
     */
    CONTENT_AND_STATIC_BOXES,

    /**
     * exceeding content is not analyzed
     */
    NONE
  }

  /**
   * Describes the https mode used to connect to private or self-signed https resources.
   */
  @Deprecated
  @Expose
  public enum HttpsMode
  {

    /**
     * Support private/self-signed certificates; ignores expired or non-matching host certificates
     */
    LENIENT,

    /**
     * Deny private/self-signed certificates; check host name mismatch and date of expiration of public certificates
     */
    STRICT
  }

  /**
   * The available modes/levels of debugging for JavaScript.
   */
  @Expose
  public enum JavaScriptDebugMode
  {

    /**
     * Disabled.
     */
    NONE,

    /**
     * JavaScript exception stack traces contain the positions.
     */
    POSITIONS,

    /**
     * Detailed JavaScript exception stack traces.
     */
    EXCEPTIONS,

    /**
     * JavaScript function trace in logs.
     */
    FUNCTIONS,

    /**
     * JavaScript line trace in logs.
     */
    LINES
  }

  /**
   * The available JavaScript engines.
   */
  @Expose
  public enum JavaScriptEngine
  {

    /**
     * GraalJS.
     */
    GRAALJS,

    /**
     * Rhino.
     */
    RHINO
  }

  /**
   * Supported types of keystores.
   */
  @Expose
  public enum KeystoreType
  {

    /**
     * Java Keystore
     */
    JKS,

    /**
     * Public-Key Cryptography Standards keystore.
     */
    PKCS12
  }

  /**
   * Available levels for logging conversion information.
   */
  @Expose
  public enum LogLevel
  {

    /**
     * only the info entries (the "footer" of the log) and errors are written to the log
     */
    ERROR,

    /**
     * only the info entries (the "footer" of the log) and fatal errors are written
     */
    @Deprecated FATAL,

    /**
     * serious problems occurred during conversion
     */
    WARN,

    /**
     * writes also info comments about the process run to the log
     */
    INFO,

    /**
     * most entries are written, including log information that might help analyzing a problem
     */
    DEBUG,

    /**
     * for advanced analysis, where even very detailed information is of interest
     */
    TRACE,

    /**
     * log entries with information concerning CPU time, memory consumption etc.
     */
    @Deprecated PERFORMANCE,

    /**
     * no log output is generated at all
     */
    NONE
  }

  /**
   * All currently available and supported media features.
   */
  @Expose
  public enum MediaFeature
  {

    /**
     * Indicates whether any available input mechanism allows the user to hover.
     */
    ANY_HOVER,

    /**
     * Indicates the presence and accuracy of any pointing device such as a mouse.
     */
    ANY_POINTER,

    /**
     * Describes the aspect ratio of the targeted display area of the output device.
     */
    ASPECT_RATIO,

    /**
     * The number of bits per color component of the output device, or zero if the output device is not a color device.
     */
    COLOR,

    /**
     * Describes the approximate range of colors that are available and can be displayed.
     */
    COLOR_GAMUT,

    /**
     * The number of entries in the color look-up table of the output device, or zero if the output device does not use a color look-up table.
     */
    COLOR_INDEX,

    /**
     * Describes the aspect ratio of the output device.
     */
    DEVICE_ASPECT_RATIO,

    /**
     * Describes the height of the output device.
     */
    DEVICE_HEIGHT,

    /**
     * Describes the width of the output device.
     */
    DEVICE_WIDTH,

    /**
     * Describes the display mode of the application.
     */
    DISPLAY_MODE,

    /**
     * Indicates whether the user agent and/or device is capable of rendering a high dynamic range of colors.
     */
    DYNAMIC_RANGE,

    ENVIRONMENT_BLENDING,

    /**
     * Detects if the user agent restricts the color palette.
     */
    FORCED_COLORS,

    /**
     * Whether the output device is a grid device or a bitmap device.
     */
    GRID,

    /**
     * Describes the height of the viewport.
     */
    HEIGHT,

    HORIZONTAL_VIEWPORT_SEGMENTS,

    /**
     * Indicates whether the primary input mechanism allows the user to hover.
     */
    HOVER,

    /**
     * Detects if the user agent actively inverts the user interface's colors.
     */
    INVERTED_COLORS,

    /**
     * The number of bits per pixel in a monochrome frame buffer, or 0 if the output device is not a monochrome device.
     */
    MONOCHROME,

    /**
     * Detects if the user agent displays navigation controls.
     */
    NAV_CONTROLS,

    /**
     * Indicates whether the height of the output device's targeted display area is greater than or equal to its width.
     */
    ORIENTATION,

    OVERFLOW_BLOCK,

    OVERFLOW_INLINE,

    /**
     * Indicates the presence and accuracy of the primary pointing device such as a mouse.
     */
    POINTER,

    /**
     * Indicates a preference for light or dark color themes.
     */
    PREFERS_COLOR_SCHEME,

    /**
     * Detects if the user has requested more or less contrast.
     */
    PREFERS_CONSTRAST,

    /**
     * Detects if the user has requested less data usage.
     */
    PREFERS_REDUCED_DATA,

    /**
     * Detects if the user has requested minimal non-essential motion.
     */
    PREFERS_REDUCED_MOTION,

    /**
     * Detects if the user has requested less transparency
     */
    PREFERS_REDUCED_TRANSPARENCY,

    /**
     * Describes the resolution of the output device as the pixel density.
     */
    RESOLUTION,

    /**
     * Indicates whether the progressive or interlace scan process is used.
     */
    SCAN,

    /**
     * Indicates if scripting is enabled.
     */
    SCRIPTING,

    UPDATE,

    VERTICAL_VIEWPORT_SEGMENTS,

    /**
     * Describes the approximate range of colors that are available and can be displayed on the device rendering the video.
     */
    VIDEO_COLOR_GAMUT,

    /**
     * Indicates whether the device is capable of rendering video with a high dynamic range of colors.
     */
    VIDEO_DYNAMIC_RANGE,

    /**
     * Describes the width of the viewport.
     */
    WIDTH
  }

  /**
   * This enumeration lists all available merge modes.
   */
  @Expose
  public enum MergeMode
  {

    /**
     * The PDF documents supplied via the mergeDocuments property are appended to the end of the result.
     */
    APPEND,

    /**
     * The pages of all PDF documents supplied via the mergeDocuments property are processed one after the other, e.g., the first page of the primary document will be followed by the first page of the first merge document and then the second page of primary document followed by the second page of the first merge document.
     */
    ARRANGE,

    /**
     * The PDF documents supplied via the mergeDocuments property are drawn above the processed input document.
     */
    OVERLAY,

    /**
     * The PDF documents supplied via the mergeDocuments property are drawn below the processed input document.
     */
    OVERLAY_BELOW,

    /**
     * The PDF documents supplied via the mergeDocuments property are prepended to the beginning of the result.
     */
    PREPEND
  }

  /**
   * A set of default output intent profiles supported by PDFreactor.
   */
  @Expose
  public enum OutputIntentDefaultProfile
  {
    FOGRA39("Coated FOGRA39"),
    GRACOL("Coated GRACoL 2006"),
    IFRA("ISO News print 26% (IFRA)"),
    JAPAN("Japan Color 2001 Coated"),
    JAPAN_NEWSPAPER("Japan Color 2001 Newspaper"),
    JAPAN_UNCOATED("Japan Color 2001 Uncoated"),
    JAPAN_WEB("Japan Web Coated (Ad)"),
    SWOP("US Web Coated (SWOP) v2"),
    SWOP_3("Web Coated SWOP 2006 Grade 3 Paper");

    private String value;

    OutputIntentDefaultProfile(String value)
    {
      // The constant keeps its descriptive profile name, which OutputIntent.setIdentifier stores
      // instead of the constant name.
      this.value = value;
    }

    public String getValue()
    {
      return value;
    }
  }

  /**
   * Output types available.
   */
  @Expose
  public enum OutputType
  {
    /**
     * a bitmap file.
     */
    BMP,

    /**
     * a GIF file.
     */
    GIF,

    /**
     * a JPEG file
     */
    JPEG,

    /**
     * a PDF document
     */
    PDF,

    /**
     * a PNG file
     */
    PNG,

    /**
     * a PNG file using a palette with max. 256 colors (may result in reduced image quality)
     * @deprecated Use PNG_TRANSPARENT instead.
     */
    @Deprecated PNG_AI,

    /**
     * a PNG file with full transparency using 32-bit colors
     */
    PNG_TRANSPARENT,

    /**
     * a PNG file with full transparency using a palette with max. 256 colors (may result in reduced image quality)
     * @deprecated Use PNG_TRANSPARENT instead.
     */
    @Deprecated PNG_TRANSPARENT_AI,

    /**
     * a TIFF file using CCITT 1D compression
     */
    TIFF_CCITT_1D,

    /**
     * a TIFF file using CCITT Group 3 Fax compression
     */
    TIFF_CCITT_GROUP_3,

    /**
     * a TIFF file using CCITT Group 4 Fax compression
     */
    TIFF_CCITT_GROUP_4,

    /**
     * a TIFF file using the LZW compression
     */
    TIFF_LZW,

    /**
     * a TIFF file using PackBits compression
     */
    TIFF_PACKBITS,

    /**
     * an uncompressed TIFF file
     */
    TIFF_UNCOMPRESSED,

    /**
     * a TIFF file using CCITT 1D compression using a dithered representation of the page
     */
    TIFF_CCITT_1D_DITHERED,

    /**
     * a TIFF file using CCITT Group 3 Fax compression using a dithered representation of the page
     */
    TIFF_CCITT_GROUP_3_DITHERED,

    /**
     * a TIFF file using CCITT Group 4 Fax compression using a dithered representation of the page
     */
    TIFF_CCITT_GROUP_4_DITHERED,

    /**
     * a GIF file using a dithered representation of the page
     */
    GIF_DITHERED;


  }

  /**
   * This enumeration lists all available resolution units.
   * The conversion factors are relative to CSS pixels (DPPX).
   */
  @Expose
  public enum ResolutionUnit
  {

    /**
     * Dots Per Inch (DPI).
     */
    DPI { @Override public double getConversionFactor() { return 96; } },

    /**
     * 1/1000 Dots Per Inch (1/1000 DPI).
     */
    TDPI { @Override public double getConversionFactor() { return 96000; } },

    /**
     * Dots Per Pixel (DPPX). Relative to css pixels.
     */
    DPPX { @Override public double getConversionFactor() { return 1; } },

    /**
     * 1/1000 Dots Per Pixel.
     */
    TDPPX { @Override public double getConversionFactor() { return 1000; } },

    /**
     * Dots per Centimetre.
     */
    DPCM { @Override public double getConversionFactor() { return 96 / 2.54; } },

    /**
     * 1/1000 Dots per Centimetre.
     */
    TDPCM { @Override public double getConversionFactor() { return 96000 / 2.54; } };

    /**
     * The factors are relative to CSS pixels (DPPX = 1), so dividing a density by its unit's
     * factor gives dppx. Example: 2 dppx = 192 DPI = 192000 TDPI = 2000 TDPPX ≈ 75.59 DPCM. 2.54
     * is a double literal, so 96 / 2.54 ≈ 37.795 is a floating-point division, not an integer one.
     */
    public abstract double getConversionFactor();
  }

  /**
   * This enumeration lists all available repeat mode of the overlay / underlay background image.
   */
  @Expose
  public enum OverlayRepeat
  {

    /**
     * If set, the background image placed above the processed input document is repeated on every PDF page.
     */
    ALL_PAGES,

    /**
     * If set, the pages of the overlay document are placed over the corresponding processed pages of the input document. Thereby the last page of the overlay document is also placed over all remaining processed pages of the input document.
     */
    LAST_PAGE,

    /**
     * If set, the overlay document is not repeated at all.
     */
    NONE,

    TRIM
  }

  /**
   * Options for fitting overlay content over the current page
   */
  @Expose
  public enum OverlayFit
  {

    /**
     * Scales the overlay to be of equal width and height to the current page
     */
    FILL,

    /**
     * Preserves the overlay's aspect ratio but scales it to cover the whole page area.
     */
    COVER,

    /**
     * Preserves the overlay's aspect ratio but scales it to fit into the page area.
     */
    CONTAIN,

    /**
     * Displays the overlay without any resizing
     */
    NONE
  }

  /**
   * Options for which document to use as overlay content document
   */
  @Expose
  public enum OverlayContentDocument
  {

    /**
     * Use the converted pages of the overlay document
     */
    CONVERTED,

    /**
     * Use the PDF document of the overlay document
     */
    PDF
  }

  /**
   * This enumeration lists the possible PDF page ordering options.
   */
  @Expose
  public enum PageOrder
  {

    /**
     * pages will be ordered in a layout suitable for printing the pages double-sided and folding the sheets which results in a PDF created for printing a booklet.
     */
    BOOKLET("BOOKLET"),

    /**
     * pages will be ordered in a booklet-like format as described in BOOKLET, but in a RTL (right-to-left) arrangement
     */
    BOOKLET_RTL("BOOKLET_RTL"),

    /**
     * only even pages will be included into generated PDF document.
     */
    EVEN("EVEN"),

    /**
     * only odd pages will be included into generated PDF document.
     */
    ODD("ODD"),

    /**
     * all pages are reversed in the output document
     */
    REVERSE("REVERSE");

    private String value;

    private PageOrder(String value)
    {
      // The value equals the constant name, so the String and enum overloads of setPageOrder store
      // the same text.
      this.value = value;
    }

    public String getValue()
    {
      return value;
    }
  }

  /**
   * Directions in which pages are arranged on a sheet.
   */
  @Expose
  public enum PagesPerSheetDirection
  {

    /**
     * from bottom to top and left to right
     */
    DOWN_LEFT,

    /**
     * from bottom to top and right to left
     */
    DOWN_RIGHT,

    /**
     * from left to right and bottom to top
     */
    LEFT_DOWN,

    /**
     * from left to right and top to bottom
     */
    LEFT_UP,

    /**
     * from right to left and bottom to top
     */
    RIGHT_DOWN,

    /**
     * from right to left and top to bottom
     */
    RIGHT_UP,

    /**
     * from top to bottom and and left to right
     */
    UP_LEFT,

    /**
     * from top to bottom and and right to left
     */
    UP_RIGHT
  }

  /**
   * Available trigger events for PDF script actions.
   */
  @Expose
  public enum PdfScriptTriggerEvent
  {
    AFTER_PRINT,
    AFTER_SAVE,
    BEFORE_PRINT,
    BEFORE_SAVE,
    CLOSE,
    OPEN
  }

  /**
   * Available processing preferences.
   */
  @Expose
  public enum ProcessingPreferences
  {

    /**
     * Do not collect image bytes under memory limits when using the <code>ProcessStatus.getResults(int)</code>
     * method.
     */
    SAVE_MEMORY_IMAGES
  }

  /**
   * Available signing modes.
   */
  @Expose
  public enum SigningMode
  {

    /**
     * Use a self-signed certificate
     */
    SELF_SIGNED,

    /**
     * Use a Verisign certificate
     */
    VERISIGN_SIGNED,

    /**
     * Use a Windows certificate
     */
    WINCER_SIGNED
  }

  /**
   * Describes the main viewer preferences of the resulting output document.
   */
  @Expose
  public enum ViewerPreferences
  {

    /**
     * The document's viewer window is centered on the screen
     */
    CENTER_WINDOW,

    /**
     * The predominant reading order for text to be processed as follows: left to right.
     */
    DIRECTION_L2R,

    /**
     * The predominant reading order for text to be processed as follows: right to left.
     */
    DIRECTION_R2L,

    /**
     * The viewer window's title bar displays the document title
     */
    DISPLAY_DOC_TITLE,

    /**
     * The PDF document viewer will assume the document is printed as a long edge duplex
     */
    DUPLEX_FLIP_LONG_EDGE,

    /**
     * The PDF document viewer will assume the document is printed as a short edge duplex
     */
    DUPLEX_FLIP_SHORT_EDGE,

    /**
     * The PDF document viewer will assume the document is printed as a single sided paper sheet
     */
    DUPLEX_SIMPLEX,

    /**
     * The document viewer resizes the document's window to fit the size of the first displayed page
     */
    FIT_WINDOW,

    /**
     * No menu bar of the document is displayed in the viewer
     */
    HIDE_MENUBAR,

    /**
     * Don't display the viewer's toolbar.
     */
    HIDE_TOOLBAR,

    /**
     * Don't display any GUI objects.
     */
    HIDE_WINDOW_UI,

    /**
     * Outside of full-screen mode, neither outlines nor thumbnails are visible.
     */
    NON_FULLSCREEN_PAGE_MODE_USE_NONE,

    /**
     * Outside of full-screen mode, the optional content panel is visible.
     */
    NON_FULLSCREEN_PAGE_MODE_USE_OC,

    /**
     * Outside of full-screen mode, the outlines (bookmarks) panel is visible
     */
    NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES,

    /**
     * Outside of full-screen mode, the thumbnail images are visible.
     */
    NON_FULLSCREEN_PAGE_MODE_USE_THUMBS,

    /**
     * Display the pages in one column.
     */
    PAGE_LAYOUT_ONE_COLUMN,

    /**
     * Display one page at a time.
     */
    PAGE_LAYOUT_SINGLE_PAGE,

    /**
     * Display the pages in two columns, with odd-numbered pages on the left.
     */
    PAGE_LAYOUT_TWO_COLUMN_LEFT,

    /**
     * Display the pages in two columns, with odd-numbered pages on the right.
     */
    PAGE_LAYOUT_TWO_COLUMN_RIGHT,

    /**
     * Display the pages two at a time, with odd-numbered pages on the left.
     */
    PAGE_LAYOUT_TWO_PAGE_LEFT,

    /**
     * Display the pages two at a time, with odd-numbered pages on the right.
     */
    PAGE_LAYOUT_TWO_PAGE_RIGHT,

    /**
     * Full-screen mode.
     */
    PAGE_MODE_FULLSCREEN,

    /**
     * The attachments panel is visible.
     */
    PAGE_MODE_USE_ATTACHMENTS,

    /**
     * Neither outlines nor thumbnails are visible.
     */
    PAGE_MODE_USE_NONE,

    /**
     * The optional content panel is visible.
     */
    PAGE_MODE_USE_OC,

    /**
     * The outlines (bookmarks) panel is visible.
     */
    PAGE_MODE_USE_OUTLINES,

    /**
     * The thumbnail images are visible.
     */
    PAGE_MODE_USE_THUMBS,

    /**
     * The printer's input tray is not picked by the PDF's page size.
     */
    PICKTRAYBYPDFSIZE_FALSE,

    /**
     * The printer's input tray is selected by matching the PDF's page size.
     */
    PICKTRAYBYPDFSIZE_TRUE,

    /**
     * Apply the viewer's default print scaling
     */
    PRINTSCALING_APPDEFAULT,

    /**
     * Apply no print scaling.
     */
    PRINTSCALING_NONE
  }

  /**
   * This enumeration lists a number of options for the priority merging in the resulting document.
   */
  @Expose
  public enum XmpPriority
  {

    /**
     * uses the metadata from the PDF merge document only, but it removes any other metadata.
     */
    HIGH,

    /**
     * uses any metadata from the PDF merge document but adds or overrides any metadata that is defined by PDFreactor
     */
    LOW,

    /**
     * removes any PDF metadata; this is useful when using an overlay as background images only, in order to avoid any duplicate metadata entries
     */
    NONE
  }

  @Expose
  public enum QuirksMode
  {
    STANDARDS,
    QUIRKS,
    DETECT
  }

  /**
   * Type of IP address.
   */
  @Expose(api = Api.JAVA)
  public enum AddressType
  {
    /**
     * Private address in LAN network, i.e. non-reachable IPs.
     */
    PRIVATE,

    /**
     * Public address in WAN network, i.e. routable globally.
     */
    PUBLIC,

    /**
     * Local address, i.e. local IPs.
     */
    LOCAL,

    /**
     * Link-Local address.
     */
    LINK_LOCAL
  }

  /**
   * Rule action.
   */
  @Expose(api = Api.JAVA)
  public enum ConnectionRuleAction
  {
    /**
     * Allow a connection.
     */
    ALLOW,

    /**
     * Deny a connection.
     */
    DENY
  }

  /**
   * This class represents a media feature including value.
   */
  @Expose
  public static final class MediaFeatureValue
  {

    private MediaFeature mediaFeature;
    private String value;

    public MediaFeature getMediaFeature()
    {
      return mediaFeature;
    }

    /**
     * MediaFeature to set, e.g. <code>"grid"</code>, <code>"height"</code>, <code>"width"</code>.
     * @param mediaFeature e.g. <code>"grid"</code>, <code>"height"</code>, <code>"width"</code>.
     * @return
     */
    @Expose
    public MediaFeatureValue setMediaFeature(MediaFeature mediaFeature)
    {
      this.mediaFeature = mediaFeature;
      return this;
    }

    public String getValue()
    {
      return value;
    }

    /**
     * The value to set, consisting of the value itself plus the corresponding unit, e.g., <code>"2px"</code>.
     * @param value The value itself plus the corresponding unit, e.g., <code>"2px"</code>.
     * @return
     */
    @Expose
    public MediaFeatureValue setValue(String value)
    {
      this.value = value;
      return this;
    }
  }

  /**
   * This class holds all available attributes for a declaration of a resource that is to be used by PDFreactor
   */
  @Expose
  public static final class Resource
  {

    private String content;
    private String uri;
    private com.dallator.w3c.css.sac.InputSource inputSource;
    private byte[] data;
    private Boolean beforeDocumentScripts;
    private String password;
    private ResourceSubtype subtype;

    /**
     * Returns the content of the resource as string
     * @return
     */
    public String getContent()
    {
      return content;
    }

    /**
     * Sets the content of the resource as string
     * @param content
     * @return
     */
    @Expose
    public Resource setContent(String content)
    {
      this.content = content;
      return this;
    }

    /**
     * Returns the uri of the resource
     * @return
     */
    public String getUri()
    {
      return uri;
    }

    /**
     * Sets the uri of the resource
     * @param uri
     * @return
     */
    @Expose
    public Resource setUri(String uri)
    {
      this.uri = uri;
      return this;
    }

    public com.dallator.w3c.css.sac.InputSource getInputSource()
    {
      return inputSource;
    }

    public Resource setInputSource(com.dallator.w3c.css.sac.InputSource inputSource)
    {
      this.inputSource = inputSource;
      return this;
    }

    /**
     * Returns the content of the resource as bytes
     * @return
     */
    public byte[] getData()
    {
      return data;
    }

    /**
     * Sets the content of the resource as bytes
     * @param data
     * @return
     */
    @Expose
    public Resource setData(byte[] data)
    {
      // The array is stored by reference, so later writes into it change the resource content.
      this.data = data;
      return this;
    }

    /**
     * Returns if the resource is to be used before the scripts of the input document
     * @return
     */
    public Boolean getBeforeDocumentScripts()
    {
      return beforeDocumentScripts;
    }

    /**
     * Returns if the resource is to be used before the scripts of the input document
     * @return
     */
    public boolean isBeforeDocumentScripts()
    {
      // Null reads as false.
      return beforeDocumentScripts != null && beforeDocumentScripts.equals(true);
    }

    /**
     * Sets if the resource is to be used before the scripts of the input document
     * @param beforeDocumentScripts
     * @return
     */
    @Expose
    public Resource setBeforeDocumentScripts(Boolean beforeDocumentScripts)
    {
      this.beforeDocumentScripts = beforeDocumentScripts;
      return this;
    }

    /**
     * Sets the password to be used while accessing the resource
     * @param password the password
     */
    @Expose
    public Resource setPassword(String password)
    {
      this.password = password;
      return this;
    }

    /**
     * @return the password
     */
    public String getPassword()
    {
      return password;
    }

    /**
     * Returns the subtype of the resource, which helps to determine the nature of the resource and its resolution mechanism. This is especially helpful in case a resource does not provide enough MIME-type information
     * @return
     */
    public ResourceSubtype getSubtype()
    {
      return subtype;
    }

    /**
     * Set the subtype of the resource, which helps to determine the nature of the resource and its resolution mechanism. This is especially helpful in case a resource does not provide enough MIME-type information
     * @param subtype
     * @return
     */
    @Expose
    public Resource setSubtype(ResourceSubtype subtype)
    {
      this.subtype = subtype;
      return this;
    }
  }

  @Expose
  public enum ResourceSubtype
  {

    /**
     * The resource is a classic script.
     */
    JAVASCRIPT_CLASSIC,

    /**
     * The resource is a module script, as with a <code>type="module"</code> attribute of the <code>script</code> element.
     */
    JAVASCRIPT_MODULE,

    /**
     * The resource is an import map, as with a <code>type="importmap"</code> attribute of the <code>script</code> element.
     */
    JAVASCRIPT_IMPORTMAP
  }

  /**
   * This class holds all available attributes for a declaration of a file attachment
   */
  @Expose
  public static final class Attachment
  {

    private byte[] data;
    private String url;
    private String name;
    private String description;
    private String mimeType;

    /**
     * Returns the data of the file attachment
     * @return
     */
    public byte[] getData()
    {
      return data;
    }

    /**
     * Sets the data of the file attachment
     * @param data
     * @return
     */
    @Expose
    public Attachment setData(byte[] data)
    {
      // The array is stored by reference, so later writes into it change the attachment data.
      this.data = data;
      return this;
    }

    /**
     * Returns the URL of the file represented by this attachment Node.
     * @return
     */
    public String getUrl()
    {
      return url;
    }

    /**
     * Sets the URL of the file represented by this attachment Node.
     * @param url
     * @return
     */
    @Expose
    public Attachment setUrl(String url)
    {
      this.url = url;
      return this;
    }

    /**
     * Returns the name to be associated with the embedded file.
     * @return
     */
    public String getName()
    {
      return name;
    }

    /**
     * Sets the name to be associated with the embedded file.
     * @param name
     * @return
     */
    @Expose
    public Attachment setName(String name)
    {
      this.name = name;
      return this;
    }

    /**
     * Returns the description of the file represented by this attachment Node.
     * @return
     */
    public String getDescription()
    {
      return description;
    }

    /**
     * Sets the description of the file represented by this attachment Node.
     * @param description
     * @return
     */
    @Expose
    public Attachment setDescription(String description)
    {
      this.description = description;
      return this;
    }

    /**
     * Returns the MIME type of the file represented by this attachment Node.
     * @return
     */
    public String getMimeType()
    {
      return mimeType;
    }

    /**
     * Sets the MIME type of the file represented by this attachment Node.
     * @param mimeType
     * @return
     */
    @Expose
    public Attachment setMimeType(String mimeType)
    {
      this.mimeType = mimeType;
      return this;
    }
  }

  /**
   * The output format, i.e. the type and size of the generated documents.
   */
  @Expose
  public static final class OutputFormat
  {

    private OutputType type;
    private Integer width;
    private Integer height;
    private Integer pixelDensity;
    private ResolutionUnit pixelDensityUnit;
    private Boolean multiImage;

    /**
     * Returns the type of the generated output documents.
     * @return
     */
    public OutputType getType()
    {
      return type;
    }

    /**
     * Sets the type of the generated output documents.
     * @param type
     * @return
     */
    @Expose
    public OutputFormat setType(OutputType type)
    {
      this.type = type;
      return this;
    }

    /**
     * Returns the output page width, expressed in <code>CSS px</code>; may be left unspecified.
     * @return
     */
    public Integer getWidth()
    {
      return width;
    }

    /**
     * Returns the output page width, expressed in <code>CSS px</code>, or 0 if unset.
     * @return
     */
    public int getWidthInt()
    {
      // Unset gives 0, so an explicit width of 0 cannot be told apart from unset.
      return width != null ? width : 0;
    }

    /**
     * Sets the output page width, expressed in <code>CSS px</code>; may be left unspecified.
     * @param width
     * @return
     */
    @Expose
    public OutputFormat setWidth(Integer width)
    {
      this.width = width;
      return this;
    }

    /**
     * Returns the output page height, expressed in <code>CSS px</code>; may be left unspecified.
     * @return
     */
    public Integer getHeight()
    {
      return height;
    }

    /**
     * Returns the output page height, expressed in <code>CSS px</code>, or 0 if unset.
     * @return
     */
    public int getHeightInt()
    {
      // Unset gives 0, so an explicit height of 0 cannot be told apart from unset.
      return height != null ? height : 0;
    }

    /**
     * Sets the output page height, expressed in <code>CSS px</code>; may be left unspecified.
     * @param height
     * @return
     */
    @Expose
    public OutputFormat setHeight(Integer height)
    {
      this.height = height;
      return this;
    }

    /**
     * Returns the pixel density in which the output documents are to be rendered
     * @return
     */
    public Integer getPixelDensity()
    {
      return pixelDensity;
    }

    /**
     * Returns the pixel density in which the output documents are to be rendered, or 0 if unset
     * @return
     */
    public int getPixelDensityInt()
    {
      // Unset gives 0, so an explicit density of 0 cannot be told apart from unset.
      return pixelDensity != null ? pixelDensity : 0;
    }

    /**
     * Sets the pixel density in which the output documents are to be rendered
     * @param pixelDensity
     * @return
     */
    @Expose
    public OutputFormat setPixelDensity(Integer pixelDensity)
    {
      this.pixelDensity = pixelDensity;
      return this;
    }

    /**
     * Returns the unit for the <code>pixelDensity</code> value
     * @return
     */
    public ResolutionUnit getPixelDensityUnit()
    {
      return pixelDensityUnit;
    }

    /**
     * Sets the unit for the <code>pixelDensity</code> value
     * @param pixelDensityUnit
     * @return
     */
    @Expose
    public OutputFormat setPixelDensityUnit(ResolutionUnit pixelDensityUnit)
    {
      this.pixelDensityUnit = pixelDensityUnit;
      return this;
    }

    /**
     * Returns whether all pages should be arranged together into a single image; this setting is allowed for documents which are generated of bitmap image formats only
     * @return
     */
    public Boolean getMultiImage()
    {
      return multiImage;
    }

    /**
     * Returns whether all pages should be arranged together into a single image; this setting is allowed for documents which are generated of bitmap image formats only
     * @return
     */
    public boolean isMultiImage()
    {
      return multiImage != null && multiImage.equals(true);
    }

    /**
     * Sets whether all pages should be arranged together into a single image; this setting is allowed for documents which are generated of bitmap image formats only
     * @param multiImage
     * @return
     */
    @Expose
    public OutputFormat setMultiImage(Boolean multiImage)
    {
      this.multiImage = multiImage;
      return this;
    }
  }

  /**
   * This class holds all available attributes for the output intent to be embedded while generating PDF documents
   */
  @Expose
  public static final class OutputIntent
  {

    private String identifier;
    private byte[] data;
    private String url;

    /**
     * Returns an identifier of a color profile standardizing the colors of the printing device
     * @return
     */
    public String getIdentifier()
    {
      return identifier;
    }

    /**
     * Sets an identifier of a color profile standardizing the colors of the printing device
     * @param identifier
     * @return
     */
    @Expose
    public OutputIntent setIdentifier(String identifier)
    {
      this.identifier = identifier;
      return this;
    }

    /**
     * Sets an identifier of a color profile standardizing the colors of the printing device
     * @param identifier
     * @return
     */
    @Expose
    public OutputIntent setIdentifier(OutputIntentDefaultProfile identifier)
    {
      // This stores the profile's descriptive string, not the constant name: FOGRA39 becomes
      // "Coated FOGRA39", and getIdentifier() returns that string. A null constant throws
      // NullPointerException at getValue(), and an uncast null matches both overloads.
      this.identifier = identifier.getValue();
      return this;
    }

    /**
     * Returns the binary data of an ICC profile for the printing device
     * @return
     */
    public byte[] getData()
    {
      return data;
    }

    /**
     * Sets the binary data of an ICC profile for the printing device
     * @param data
     * @return
     */
    @Expose
    public OutputIntent setData(byte[] data)
    {
      // The array is stored by reference, so later writes into it change the profile data.
      this.data = data;
      return this;
    }

    /**
     * Returns a URL pointing to an ICC profile for the printing device
     * @return
     */
    public String getUrl()
    {
      return url;
    }

    /**
     * Sets a URL pointing to an ICC profile for the printing device
     * @param url
     * @return
     */
    @Expose
    public OutputIntent setUrl(String url)
    {
      this.url = url;
      return this;
    }
  }

  /**
   * This class holds all available attributes for the parameters of digitally signed PDF output documents;
   */
  @Expose
  public static final class SignPDF
  {

    private String keystoreURL;
    private String keyAlias;
    private String keystorePassword;
    private String keyPassword;
    private KeystoreType keystoreType;
    private SigningMode signingMode;

    /**
     * Returns the URL of the keystore being used for signing the PDF output document
     * @return
     */
    public String getKeystoreURL()
    {
      return keystoreURL;
    }

    /**
     * Sets the URL of the keystore being used for signing the PDF output document
     * @param keystoreURL
     * @return
     */
    @Expose
    public SignPDF setKeystoreURL(String keystoreURL)
    {
      this.keystoreURL = keystoreURL;
      return this;
    }

    /**
     * Returns the unique alias of the signing key to be selected
     * @return
     */
    public String getKeyAlias()
    {
      return keyAlias;
    }

    /**
     * Sets the unique alias of the signing key to be selected
     * @param keyAlias
     * @return
     */
    @Expose
    public SignPDF setKeyAlias(String keyAlias)
    {
      this.keyAlias = keyAlias;
      return this;
    }

    /**
     * Returns the password of the signing key which is used to sign the output document's PDF export
     * @return
     */
    public String getKeyPassword()
    {
      return keyPassword;
    }

    /**
     * Sets the password of the signing key which is used to sign the output document's PDF export
     * @param keyPassword
     * @return
     */
    @Expose
    public SignPDF setKeyPassword(String keyPassword)
    {
      this.keyPassword = keyPassword;
      return this;
    }

    /**
     * Returns the password to open the selected keystore
     * @return
     */
    public String getKeystorePassword()
    {
      return keystorePassword;
    }

    /**
     * Sets the password to open the selected keystore
     * @param keystorePassword
     * @return
     */
    @Expose
    public SignPDF setKeystorePassword(String keystorePassword)
    {
      this.keystorePassword = keystorePassword;
      return this;
    }

    /**
     * Returns the type of the keystore being used to sign the PDF output document
     * @return
     */
    public KeystoreType getKeystoreType()
    {
      return keystoreType;
    }

    /**
     * Sets the type of the keystore being used to sign the PDF output document
     * @param keystoreType
     * @return
     */
    @Expose
    public SignPDF setKeystoreType(KeystoreType keystoreType)
    {
      this.keystoreType = keystoreType;
      return this;
    }

    /**
     * Returns the signing mode that denotes what official Certificate Authority is used during the signing process
     * @return
     */
    public SigningMode getSigningMode()
    {
      return signingMode;
    }

    /**
     * Sets the signing mode that denotes what official Certificate Authority is used during the signing process
     * @param signingMode
     * @return
     */
    @Expose
    public SignPDF setSigningMode(SigningMode signingMode)
    {
      this.signingMode = signingMode;
      return this;
    }
  }

  /**
   * Options for observing the content of a conversion.
   */
  @Expose
  public static final class ContentObserver
  {

    private ExceedingContentAnalyze exceedingContentAnalyze;
    private ExceedingContentAgainst exceedingContentAgainst;
    private Boolean missingResources;
    private Boolean connections;

    /**
     * List all exceeding content.
     * @return
     */
    public ExceedingContentAnalyze getExceedingContentAnalyze()
    {
      return exceedingContentAnalyze;
    }

    /**
     * List all exceeding content.
     * @param exceedingContentAnalyze
     * @return
     */
    @Expose
    public ContentObserver setExceedingContentAnalyze(ExceedingContentAnalyze exceedingContentAnalyze)
    {
      this.exceedingContentAnalyze = exceedingContentAnalyze;
      return this;
    }

    /**
     * List all exceeding content.
     * @return
     */
    public ExceedingContentAgainst getExceedingContentAgainst()
    {
      return exceedingContentAgainst;
    }

    /**
     * List all exceeding content.
     * @param exceedingContentAgainst
     * @return
     */
    @Expose
    public ContentObserver setExceedingContentAgainst(ExceedingContentAgainst exceedingContentAgainst)
    {
      this.exceedingContentAgainst = exceedingContentAgainst;
      return this;
    }

    /**
     * List missing resources.
     * @return
     */
    public Boolean getMissingResources()
    {
      return missingResources;
    }

    /**
     * List missing resources.
     * @return
     */
    public boolean isMissingResources()
    {
      return missingResources != null && missingResources.equals(true);
    }

    /**
     * List missing resources.
     * @param missingResources
     * @return
     */
    @Expose
    public ContentObserver setMissingResources(Boolean missingResources)
    {
      this.missingResources = missingResources;
      return this;
    }

    /**
     * List established connections.
     * @return
     */
    public Boolean getConnections()
    {
      return connections;
    }

    /**
     * List established connections.
     * @return
     */
    public boolean isConnections()
    {
      return connections != null && connections.equals(true);
    }

    /**
     * List established connections.
     * @param connections
     * @return
     */
    @Expose
    public ContentObserver setConnections(Boolean connections)
    {
      this.connections = connections;
      return this;
    }
  }

  /**
   * Settings related to CSS parsing.
   */
  @Expose
  public static final class CssSettings
  {

    private CssPropertySupport supportQueryMode;
    private CssPropertySupport validationMode;

    public CssPropertySupport getValidationMode()
    {
      return validationMode;
    }

    public CssPropertySupport getSupportQueryMode()
    {
      return supportQueryMode;
    }

    /**
     * Sets CSS property / value validation mode for the CSS declarations of the input document
     * @param validationMode
     * @return
     */
    @Expose
    public CssSettings setValidationMode(CssPropertySupport validationMode)
    {
      this.validationMode = validationMode;
      return this;
    }

    /**
     * Sets CSS property support query mode
     * @param supportQueryMode
     * @return
     */
    @Expose
    public CssSettings setSupportQueryMode(CssPropertySupport supportQueryMode)
    {
      this.supportQueryMode = supportQueryMode;
      return this;
    }
  }

  /**
   * Settings related to color spaces and color conversion.
   */
  @Expose
  public static final class ColorSpaceSettings
  {

    private ColorSpace targetColorSpace;
    private Resource cmykIccProfile;
    private Boolean conversionEnabled;
    private ColorConversionIntent colorConversionIntent;

    /**
     * Returns the color space the document's colors will exclusively consist of, for example <code>CMYK</code>
     * @return
     */
    public ColorSpace getTargetColorSpace()
    {
      return targetColorSpace;
    }

    /**
     * Sets the color space the document's colors will exclusively consist of
     * @param targetColorSpace
     * @return
     */
    @Expose
    public ColorSpaceSettings setTargetColorSpace(ColorSpace targetColorSpace)
    {
      this.targetColorSpace = targetColorSpace;
      return this;
    }

    /**
     * Gets the ICC profile for CMYK colors that should be used
     * @return the CMYK ICC profile that is to be used so that PDFreactor is able to convert between RGB and CMYK (otherwise, no conversion takes place)
     */
    public final Resource getCmykIccProfile()
    {
      return cmykIccProfile;
    }

    /**
     * Sets the CMYK ICC profile that is to be used so that PDFreactor is able to convert between RGB and CMYK (otherwise, no conversion takes place)
     * @param cmykIccProfile
     * @return
     */
    @Expose
    public ColorSpaceSettings setCmykIccProfile(Resource cmykIccProfile)
    {
      this.cmykIccProfile = cmykIccProfile;
      return this;
    }

    /**
     * @return intent defines conversion mode
     */
    public final ColorConversionIntent getColorConversionIntent()
    {
      return colorConversionIntent;
    }

    /**
     * @param colorConversionIntent defines conversion mode
     * @return
     */
    @Expose
    public ColorSpaceSettings setColorConversionIntent(ColorConversionIntent colorConversionIntent)
    {
      this.colorConversionIntent = colorConversionIntent;
      return this;
    }

    /**
     * @return see #setConversionEnabled(Boolean)
     */
    public final Boolean getConversionEnabled()
    {
      return conversionEnabled;
    }

    /**
     * @return see #setConversionEnabled(Boolean)
     */
    public final boolean isConversionEnabled()
    {
      // Null reads as false.
      return conversionEnabled != null && conversionEnabled.equals(true);
    }

    /**
     * Sets if PDFreactor should perform color conversion from RGB to CMYK when a CMYK profile is used.
     *
     * @param conversionEnabled If color conversion is enabled
     * @return
     */
    @Expose
    public ColorSpaceSettings setConversionEnabled(Boolean conversionEnabled)
    {
      this.conversionEnabled = conversionEnabled;
      return this;
    }
  }

  /**
   * Parameters for creating output as one continuous page.
   */
  @Expose
  public static final class ContinuousOutput
  {

    private Integer width;
    private Integer height;

    /**
     * Returns the desired output page width, expressed in <code>CSS px</code> that becomes the single page's width.
     * @return
     */
    public Integer getWidth()
    {
      return width;
    }

    /**
     * Returns the desired output page width, expressed in <code>CSS px</code>, or 0 if unset.
     * @return
     */
    public int getWidthInt()
    {
      // Unset gives 0, so an explicit width of 0 cannot be told apart from unset.
      return width != null ? width : 0;
    }

    /**
     * Sets the desired output page width, expressed in <code>CSS px</code> that becomes the single page's width;
     * @param width the single page's width
     * @return
     */
    @Expose
    public ContinuousOutput setWidth(Integer width)
    {
      this.width = width;
      return this;
    }

    /**
     * Returns the desired output page height, expressed in <code>CSS px</code> that becomes the single page's height.
     * @return
     */
    public Integer getHeight()
    {
      return height;
    }

    /**
     * Returns the desired output page height, expressed in <code>CSS px</code>, or 0 if unset.
     * @return
     */
    public int getHeightInt()
    {
      // Unset gives 0, so an explicit height of 0 cannot be told apart from unset.
      return height != null ? height : 0;
    }

    /**
     * Sets the desired output page height, expressed in <code>CSS px</code> that becomes the single page's height.
     * @param height the single page's height
     * @return
     */
    @Expose
    public ContinuousOutput setHeight(Integer height)
    {
      this.height = height;
      return this;
    }
  }

  /**
   * this class defines booklet options affecting all aspects of printing the document.
   */
  @Expose
  public static final class BookletMode
  {

    private String sheetSize;
    private String sheetMargin;
    private String spacing;
    private Boolean rtl;

    /**
     * This setting specifies the output sheet format/size.
     * @return
     */
    public String getSheetSize()
    {
      return sheetSize;
    }

    /**
     * This setting specifies the output sheet format/size.
     * @param sheetSize
     * @return
     */
    @Expose
    public BookletMode setSheetSize(String sheetSize)
    {
      this.sheetSize = sheetSize;
      return this;
    }

    /**
     * This setting specifies the margins of the creased sheet, for example <code>1cm 5cm</code>.
     * @return
     */
    public String getSheetMargin()
    {
      return sheetMargin;
    }

    /**
     * This setting specifies the margins of the creased sheet, for example <code>1cm 5cm</code>.
     * @param sheetMargin
     * @return
     */
    @Expose
    public BookletMode setSheetMargin(String sheetMargin)
    {
      this.sheetMargin = sheetMargin;
      return this;
    }

    /**
     * This setting specifies the spacing between the pages on a sheet.
     * @return
     */
    public String getSpacing()
    {
      return spacing;
    }

    /**
     * This setting specifies the spacing between the pages on a sheet.
     * @param spacing
     * @return
     */
    @Expose
    public BookletMode setSpacing(String spacing)
    {
      this.spacing = spacing;
      return this;
    }

    /**
     * Specifies the continuation order to be from right to left.
     * @return
     */
    public Boolean getRtl()
    {
      return rtl;
    }

    /**
     * Specifies the continuation order to be from right to left.
     * @return
     */
    public boolean isRtl()
    {
      return rtl != null && rtl.equals(true);
    }

    /**
     * Specifies the continuation order to be from right to left.
     * @param rtl
     * @return
     */
    @Expose
    public BookletMode setRtl(Boolean rtl)
    {
      this.rtl = rtl;
      return this;
    }
  }

  /**
   * This class describes the format of key value pairs, for example for request headers
   */
  @Expose
  public static final class KeyValuePair
  {

    private String key;
    private String value;

    public KeyValuePair()
    {
    }

    /**
     * Creates a new key value pair containing the specified key and value
     * @param key
     * @param value
     */
    public KeyValuePair(String key, String value)
    {
      this.key = key;
      this.value = value;
    }

    public String getKey()
    {
      return key;
    }

    /**
     * the key part of the key value pair.
     * @param key
     * @return
     */
    @Expose
    public KeyValuePair setKey(String key)
    {
      this.key = key;
      return this;
    }

    public String getValue()
    {
      return value;
    }

    /**
     * the value part of the key value pair.
     * @param value
     * @return
     */
    @Expose
    public KeyValuePair setValue(String value)
    {
      this.value = value;
      return this;
    }

    @Override
    public String toString()
    {
      // For key "Accept" and value "text/html" this gives "{Accept: text/html}". A null key or
      // value prints as "null".
      return "{" + getKey() + ": " + getValue() + "}";
    }
  }

  /**
   * Options for logging exceeding content.
   */
  @Expose
  public static final class LogExceedingContent
  {

    private ExceedingContentAnalyze logExceedingContentAnalyze;
    private ExceedingContentAgainst logExceedingContentAgainst;

    /**
     * @return
     * @see LogExceedingContent#setLogExceedingContentAnalyze(com.dallator.pdfreactor.Configuration.ExceedingContentAnalyze)
     */
    public ExceedingContentAnalyze getLogExceedingContentAnalyze()
    {
      return logExceedingContentAnalyze;
    }

    /**
     * @param exceedingContentAnalyze how to analyze exceeding content
     * @return
     */
    @Expose
    public LogExceedingContent setLogExceedingContentAnalyze(ExceedingContentAnalyze exceedingContentAnalyze)
    {
      this.logExceedingContentAnalyze = exceedingContentAnalyze;
      return this;
    }

    /**
     * @return
     * @see LogExceedingContent#setLogExceedingContentAgainst(com.dallator.pdfreactor.Configuration.ExceedingContentAgainst)
     */
    public ExceedingContentAgainst getLogExceedingContentAgainst()
    {
      return logExceedingContentAgainst;
    }

    /**
     * @param exceedingContentAgainst against what exceeding content is analyzed
     * @return
     */
    @Expose
    public LogExceedingContent setLogExceedingContentAgainst(ExceedingContentAgainst exceedingContentAgainst)
    {
      this.logExceedingContentAgainst = exceedingContentAgainst;
      return this;
    }
  }

  /**
   * Font option that contains source and optional font family mapping and style attributes.
   */
  @Expose
  public static final class Font
  {

    private String source;
    private String family;
    private Boolean bold;
    private Boolean italic;

    /**
     * Source of the font.
     * @return
     */
    public String getSource()
    {
      return source;
    }

    /**
     * Source of the font.
     * @param source
     * @return
     */
    @Expose
    public Font setSource(String source)
    {
      this.source = source;
      return this;
    }

    /**
     * This font's family name for use in the CSS <code>font-family</code> property.
     * @return
     */
    public String getFamily()
    {
      return family;
    }

    /**
     * Explicitly sets this font's family name for use in the CSS <code>font-family</code> property.
     * @param family
     * @return
     */
    @Expose
    public Font setFamily(String family)
    {
      this.family = family;
      return this;
    }

    /**
     * Whether the font's weight is Bold.
     * @return
     */
    public Boolean getBold()
    {
      return bold;
    }

    /**
     * Whether the font's weight is Bold.
     * @return
     */
    public boolean isBold()
    {
      return bold != null && bold.equals(true);
    }

    /**
     * Sets whether the font's weight is Bold.
     * @param bold
     * @return
     */
    @Expose
    public Font setBold(Boolean bold)
    {
      this.bold = bold;
      return this;
    }

    /**
     * Whether the font's style is Italic.
     * @return
     */
    public Boolean getItalic()
    {
      return italic;
    }

    /**
     * Whether the font's style is Italic.
     * @return
     */
    public boolean isItalic()
    {
      return italic != null && italic.equals(true);
    }

    /**
     * Sets whether the font's style is Italic.
     * @param italic
     * @return
     */
    @Expose
    public Font setItalic(Boolean italic)
    {
      this.italic = italic;
      return this;
    }
  }

  @Expose(api = Api.JAVA)
  public static final class CustomUrlStreamHandler
  {

    private String protocol;
    private URLStreamHandler handler;

    /**
     * Returns the protocol for which a new handler is added.
     * @return
     */
    public String getProtocol()
    {
      return protocol;
    }

    /**
     * Sets the protocol for which a new handler is added.
     * @param protocol
     * @return
     */
    @Expose
    public CustomUrlStreamHandler setProtocol(String protocol)
    {
      this.protocol = protocol;
      return this;
    }

    /**
     * Returns the URL stream handler
     * @return
     */
    public URLStreamHandler getHandler()
    {
      return handler;
    }

    /**
     * Sets the URL stream handler
     * @param handler
     * @return
     */
    @Expose
    public CustomUrlStreamHandler setHandler(URLStreamHandler handler)
    {
      this.handler = handler;
      return this;
    }
  }

  /**
   * A PDF script together with the event that triggers it.
   */
  @Expose
  public static final class PdfScriptAction
  {

    private PdfScriptTriggerEvent triggerEvent;
    private String script;

    public PdfScriptTriggerEvent getTriggerEvent()
    {
      return triggerEvent;
    }

    @Expose
    public PdfScriptAction setTriggerEvent(PdfScriptTriggerEvent triggerEvent)
    {
      this.triggerEvent = triggerEvent;
      return this;
    }

    public String getScript()
    {
      return script;
    }

    @Expose
    public PdfScriptAction setScript(String script)
    {
      this.script = script;
      return this;
    }
  }

  /**
   * Encapsulates an XMP file to be added as XMP metadata.
   */
  @Expose
  public static final class Xmp
  {

    private String content;
    private String uri;
    private XmpPriority priority;

    /**
     * Returns the XML string that is embedded into the results documents as XMP metadata stream
     * @return
     */
    public String getContent()
    {
      return content;
    }

    /**
     * Sets the XML string that is embedded into the results documents as XMP metadata stream
     * @param content
     * @return
     */
    @Expose
    public Xmp setContent(String content)
    {
      this.content = content;
      return this;
    }

    /**
     * Returns an uri linking an RDF/XMP document embedded into the results documents as XMP metadata stream
     * @return
     */
    public String getUri()
    {
      return uri;
    }

    /**
     * Sets an uri linking an RDF/XMP document embedded into the results documents as XMP metadata stream
     * @param uri
     * @return
     */
    @Expose
    public Xmp setUri(String uri)
    {
      this.uri = uri;
      return this;
    }

    /**
     * Returns the priority this merge document's XMP metadata are to be treated with in the output document
     * @return
     */
    public XmpPriority getPriority()
    {
      return priority;
    }

    /**
     * Sets the priority this merge document's XMP metadata are to be treated with in the output document
     * @param priority
     * @return
     */
    @Expose
    public Xmp setPriority(XmpPriority priority)
    {
      this.priority = priority;
      return this;
    }
  }

  /**
   * a PagesPerSheetProperties object specifies properties of the pages per sheet mode.
   */
  @Expose
  public static final class PagesPerSheetProperties
  {

    private Integer cols;
    private Integer rows;
    private String sheetSize;
    private String sheetMargin;
    private String spacing;
    private PagesPerSheetDirection direction;

    /**
     * The number of columns of the sheet the pages get arranged into.
     * @return
     */
    public Integer getCols()
    {
      return cols;
    }

    /**
     * The number of columns of the sheet the pages get arranged into, or 0 if unset.
     * @return
     */
    public int getColsInt()
    {
      // Unset gives 0, so an explicit 0 columns cannot be told apart from unset.
      return cols != null ? cols : 0;
    }

    /**
     * The number of columns the sheet the pages get arranged into.
     * @param cols
     * @return
     */
    @Expose
    public PagesPerSheetProperties setCols(Integer cols)
    {
      this.cols = cols;
      return this;
    }

    /**
     * The number of rows of the sheet the pages get arranged into.
     * @return
     */
    public Integer getRows()
    {
      return rows;
    }

    /**
     * The number of rows of the sheet the pages get arranged into, or 0 if unset.
     * @return
     */
    public int getRowsInt()
    {
      // Unset gives 0, so an explicit 0 rows cannot be told apart from unset.
      return rows != null ? rows : 0;
    }

    /**
     * The number of rows the sheet the pages get arranged into.
     * @param rows
     * @return
     */
    @Expose
    public PagesPerSheetProperties setRows(Integer rows)
    {
      this.rows = rows;
      return this;
    }

    /**
     * Returns the output sheet format/size, like <code>A4 portrait</code>.
     * @return
     */
    public String getSheetSize()
    {
      return sheetSize;
    }

    /**
     * Sets the output sheet format/size, like <code>A4 portrait</code>.
     * @param sheetSize
     * @return
     */
    @Expose
    public PagesPerSheetProperties setSheetSize(String sheetSize)
    {
      this.sheetSize = sheetSize;
      return this;
    }

    /**
     * Returns the margins of the sheet, like <code>1cm</code> or <code>0cm 3.5cm</code>.
     * @return
     */
    public String getSheetMargin()
    {
      return sheetMargin;
    }

    /**
     * Sets the margins of the sheet, like <code>1cm</code> or <code>0cm 3.5cm</code>.
     * @param sheetMargin
     * @return
     */
    @Expose
    public PagesPerSheetProperties setSheetMargin(String sheetMargin)
    {
      this.sheetMargin = sheetMargin;
      return this;
    }

    /**
     * Returns the spacing between the arranged cells, like <code>1cm</code> or <code>3.5cm 0cm</code>.
     * @return
     */
    public String getSpacing()
    {
      return spacing;
    }

    /**
     * Sets the spacing between the arranged cells, like <code>1cm</code> or <code>3.5cm 0cm</code>.
     * @param spacing
     * @return
     */
    @Expose
    public PagesPerSheetProperties setSpacing(String spacing)
    {
      this.spacing = spacing;
      return this;
    }

    /**
     * Returns the direction in which the pages are arranged on the sheet.
     * @return
     */
    public PagesPerSheetDirection getDirection()
    {
      return direction;
    }

    /**
     * Sets the direction in which the pages are arranged on the sheet.
     * @param direction
     * @return
     */
    @Expose
    public PagesPerSheetProperties setDirection(PagesPerSheetDirection direction)
    {
      this.direction = direction;
      return this;
    }
  }

  /**
   * {@code JavaScript} settings for the underlying JavaScript engine.
   */
  @Expose
  public static final class JavaScriptSettings
  {

    private Boolean disabled;
    private Boolean ignoreScriptElements;
    private Boolean noLayout;
    private Boolean timeLapse;
    private Boolean noVirtualTime;
    private Integer maxVirtualTimeOffset;
    private Integer maxQueuedTasks;
    private Integer maxTasksWithoutDomChange;
    private Integer maxTasksRepeated;
    private Integer maxScriptElements;
    private Integer statementLimit;
    private Integer debugIndentation;
    private Integer timeout;
    private JavaScriptDebugMode debugMode;
    private JavaScriptEngine javaScriptEngine;

    /**
     * Disables JavaScript when set to false and JavaScript was not explicitly enabled or disabled before
     * @param enabled
     * @return
     * @deprecated Use #disabled instead. Enabling JavaScript simply means that JavaScript is not disabled.
     */
    @Expose
    @Deprecated
    public JavaScriptSettings setEnabled(Boolean enabled)
    {
      // Only FALSE acts, and only while disabled is still null. A value already given to
      // setDisabled, true or false, is never overridden, and TRUE is ignored.
      if (Boolean.FALSE.equals(enabled) && disabled == null)
      {
        disabled = true;
      }
      return this;
    }

    /**
     * @return whether JavaScript is enabled
     * @deprecated Use #disabled instead. Enabling JavaScript simply means that JavaScript is not disabled.
     */
    @Deprecated
    public Boolean getEnabled()
    {
      // Null while disabled is unset, otherwise the inverse. isEnabled below reads unset as true.
      return disabled == null ? null : !disabled;
    }

    /**
     * @return whether JavaScript is enabled
     * @deprecated Use #disabled instead. Enabling JavaScript simply means that JavaScript is not disabled.
     */
    @Deprecated
    public boolean isEnabled()
    {
      // Unset reads as enabled, while getEnabled returns null for the same state.
      return !isDisabled();
    }

    /**
     * Disable JavaScript by setting this to true
     * @param disabled
     */
    @Expose
    public JavaScriptSettings setDisabled(Boolean disabled)
    {
      this.disabled = disabled;
      return this;
    }

    /**
     * @return whether JavaScript is disabled
     */
    public Boolean getDisabled()
    {
      return disabled;
    }

    /**
     * @return whether JavaScript is disabled
     */
    public boolean isDisabled()
    {
      // An unset value reads as false, so JavaScript counts as enabled until disabled is set to
      // true.
      return disabled != null
             ? disabled
             : false;
    }

    /**
     * Determines script execution by script html elements during JavaScript conversion.
     *
     * @param ignoreScriptElements
     * @return
     */
    @Expose
    public JavaScriptSettings setIgnoreScriptElements(Boolean ignoreScriptElements)
    {
      this.ignoreScriptElements = ignoreScriptElements;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setIgnoreScriptElements(java.lang.Boolean)
     */
    public Boolean getIgnoreScriptElements()
    {
      return ignoreScriptElements;
    }

    /**
     * @return
     * @see JavaScriptSettings#setIgnoreScriptElements(java.lang.Boolean)
     */
    public boolean isIgnoreScriptElements()
    {
      return ignoreScriptElements != null
             ? ignoreScriptElements
             : false;
    }

    /**
     * Disables any layouting during JavaScript processing.
     * @param noLayout
     * @return
     */
    @Expose
    public JavaScriptSettings setNoLayout(Boolean noLayout)
    {
      this.noLayout = noLayout;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setNoLayout(java.lang.Boolean)
     */
    public Boolean getNoLayout()
    {
      return noLayout;
    }

    /**
     * @return
     * @see JavaScriptSettings#setNoLayout(java.lang.Boolean)
     */
    public boolean isNoLayout()
    {
      return noLayout != null
             ? noLayout
             : false;
    }

    /**
     * Times JavaScript evaluation and adjusts {@code Date.now} and {@code performance.now()} accordingly.
     * @param timeLapse
     * @return
     */
    @Expose
    public JavaScriptSettings setTimeLapse(Boolean timeLapse)
    {
      this.timeLapse = timeLapse;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setTimeLapse(java.lang.Boolean)
     */
    public Boolean getTimeLapse()
    {
      return timeLapse;
    }

    /**
     * @return
     * @see JavaScriptSettings#setTimeLapse(java.lang.Boolean)
     */
    public boolean isTimeLapse()
    {
      return timeLapse != null
             ? timeLapse
             : false;
    }

    /**
     * If set to true, the virtual time for asynchronous JavaScript tasks like setTimeout is not used.
     * @param noVirtualTime
     * @return
     */
    @Expose
    public JavaScriptSettings setNoVirtualTime(Boolean noVirtualTime)
    {
      this.noVirtualTime = noVirtualTime;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setNoVirtualTime(java.lang.Boolean)
     */
    public Boolean getNoVirtualTime()
    {
      return noVirtualTime;
    }

    /**
     * @return
     * @see JavaScriptSettings#setNoVirtualTime(java.lang.Boolean)
     */
    public boolean isNoVirtualTime()
    {
      return noVirtualTime != null
             ? noVirtualTime
             : false;
    }

    /**
     * Sets the maximum time, the virtual time may exceed the real time.
     *
     * @param maxVirtualTimeOffset
     * @return
     */
    @Expose
    public JavaScriptSettings setMaxVirtualTimeOffset(Integer maxVirtualTimeOffset)
    {
      this.maxVirtualTimeOffset = maxVirtualTimeOffset;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxVirtualTimeOffset(java.lang.Integer)
     */
    public Integer getMaxVirtualTimeOffset()
    {
      return maxVirtualTimeOffset;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxVirtualTimeOffset(java.lang.Integer)
     */
    public int getMaxVirtualTimeOffsetAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return maxVirtualTimeOffset == null ? 0 : maxVirtualTimeOffset;
    }

    /**
     * Defines the maximum of scheduled tasks, that are queued up and wait for execution, before execution of the main loop is blocked.
     *
     * @param maxQueuedTasks
     * @return
     */
    @Expose
    public JavaScriptSettings setMaxQueuedTasks(Integer maxQueuedTasks)
    {
      this.maxQueuedTasks = maxQueuedTasks;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxQueuedTasks(java.lang.Integer)
     */
    public Integer getMaxQueuedTasks()
    {
      return maxQueuedTasks;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxQueuedTasks(java.lang.Integer)
     */
    public int getMaxQueuedTasksAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return maxQueuedTasks == null ? 0 : maxQueuedTasks;
    }

    /**
     * Defines the maximum of scheduled tasks, which are run in a row, without modifying the DOM, before a script timeout is triggered.
     *
     * @param maxTasksWithoutDomChange
     * @return
     */
    @Expose
    public JavaScriptSettings setMaxTasksWithoutDomChange(Integer maxTasksWithoutDomChange)
    {
      this.maxTasksWithoutDomChange = maxTasksWithoutDomChange;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxTasksWithoutDomChange(java.lang.Integer)
     */
    public Integer getMaxTasksWithoutDomChange()
    {
      return maxTasksWithoutDomChange;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxTasksWithoutDomChange(java.lang.Integer)
     */
    public int getMaxTasksWithoutDomChangeAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return maxTasksWithoutDomChange == null ? 0 : maxTasksWithoutDomChange;
    }

    /**
     * Defines the maximum of repeated scheduled tasks, e.g. those waiting for a <i>requestAnimationFrame</i> event.
     *
     * @param maxTasksRepeated
     * @return
     */
    @Expose
    public JavaScriptSettings setMaxTasksRepeated(Integer maxTasksRepeated)
    {
      this.maxTasksRepeated = maxTasksRepeated;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxTasksRepeated
     */
    public Integer getMaxTasksRepeated()
    {
      return maxTasksRepeated;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxTasksRepeated
     */
    public int getMaxTasksRepeatedAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return maxTasksRepeated == null ? 0 : maxTasksRepeated;
    }

    /**
     * Defines the maximum number of script elements the JavaScript processor processes before its execution is stopped.
     *
     * @param maxScriptElements
     * @return
     */
    @Expose
    public JavaScriptSettings setMaxScriptElements(Integer maxScriptElements)
    {
      this.maxScriptElements = maxScriptElements;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxScriptElements
     */
    public Integer getMaxScriptElements()
    {
      return maxScriptElements;
    }

    /**
     * @return
     * @see JavaScriptSettings#setMaxScriptElements
     */
    public int getMaxScriptElementsAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return maxScriptElements == null ? 0 : maxScriptElements;
    }

    /**
     * Limits the number of compiled statements in each compilation task.
     *
     * @param statementLimit the number of compiled statements per task
     * @return
     */
    @Expose
    public JavaScriptSettings setStatementLimit(Integer statementLimit)
    {
      this.statementLimit = statementLimit;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setStatementLimit
     */
    public Integer getStatementLimit()
    {
      return statementLimit;
    }

    /**
     * @return
     * @see JavaScriptSettings#setStatementLimit
     */
    public int getStatementLimitAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return statementLimit == null ? 0 : statementLimit;
    }

    /**
     * Sets the indentation used for debug output, like the {@code space} parameter of <code>JSON.stringify()</code>.
     * @param debugIndentation
     * @return
     */
    @Expose
    public JavaScriptSettings setDebugIndentation(Integer debugIndentation)
    {
      this.debugIndentation = debugIndentation;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setDebugIndentation(java.lang.Integer)
     */
    public Integer getDebugIndentation()
    {
      return debugIndentation;
    }

    /**
     * @return
     * @see JavaScriptSettings#setDebugIndentation(java.lang.Integer)
     */
    public int getDebugIndentationAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return debugIndentation == null ? 0 : debugIndentation;
    }

    /**
     * Sets the detailedness of JavaScript exceptions during the conversion process, as well as the JavaScript execution logging.
     * @param debugMode
     * @return
     */
    @Expose
    public JavaScriptSettings setDebugMode(JavaScriptDebugMode debugMode)
    {
      this.debugMode = debugMode;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setDebugMode(com.dallator.pdfreactor.Configuration.JavaScriptDebugMode)
     */
    public JavaScriptDebugMode getDebugMode()
    {
      return debugMode;
    }

    /**
     * @return
     * @see JavaScriptSettings#setDebugMode(com.dallator.pdfreactor.Configuration.JavaScriptDebugMode)
     */
    public int getDebugModeAsInt()
    {
      // This is the ordinal: null and NONE both give 0, and LINES gives 4. Reordering or inserting
      // constants in JavaScriptDebugMode changes the number every reader of this int sees.
      return debugMode == null ? 0 : debugMode.ordinal();
    }

    /**
     * Sets the maximum time, in milliseconds, the JavaScript interpreter spends running script files.
     * @param timeout
     * @return
     */
    @Expose
    public JavaScriptSettings setTimeout(Integer timeout)
    {
      this.timeout = timeout;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setTimeout(java.lang.Integer)
     */
    public Integer getTimeout()
    {
      return timeout;
    }

    /**
     * @return
     * @see JavaScriptSettings#setTimeout(java.lang.Integer)
     */
    public int getTimeoutAsInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return timeout == null ? 0 : timeout;
    }

    /**
     * Sets which JavaScript engine will be used for executing JavaScript code during conversion process.
     *
     * @param javaScriptEngine
     * @return
     */
    @Expose
    public JavaScriptSettings setJavaScriptEngine(JavaScriptEngine javaScriptEngine)
    {
      this.javaScriptEngine = javaScriptEngine;
      return this;
    }

    /**
     * @return
     * @see JavaScriptSettings#setJavaScriptEngine
     */
    public JavaScriptEngine getJavaScriptEngine()
    {
      return javaScriptEngine;
    }

    /**
     * @return
     * @see JavaScriptSettings#setJavaScriptEngine
     */
    public int getJavaScriptEngineAsInt()
    {
      // This is the ordinal: null and GRAALJS both give 0, and RHINO gives 1. The value depends on
      // the declaration order of JavaScriptEngine.
      return javaScriptEngine == null ? 0 : javaScriptEngine.ordinal();
    }
  }

  /**
   * Settings for the inspectable feature of the generated PDF.
   */
  @Expose
  public static final class InspectableSettings
  {

    private Boolean enabled;
    private Integer startPage;
    private Integer endPage;

    /**
     * Sets whether the generated PDF should enable the Inspect feature.
     * @param enabled
     * @return
     */
    @Expose
    public InspectableSettings setEnabled(Boolean enabled)
    {
      this.enabled = enabled;
      return this;
    }

    /**
     * Returns whether the generated PDF should enable the Inspect feature.
     * @return
     */
    public Boolean getEnabled()
    {
      return enabled;
    }

    /**
     * Returns whether the generated PDF should enable the Inspect feature.
     * @return
     */
    public boolean isEnabled()
    {
      // Null reads as false.
      return enabled != null
             ? enabled
             : false;
    }

    /**
     * {@code startPage} and {@code endPage} refer to the page range of the inspected section.
     * @param startPage
     * @return
     */
    @Expose
    public InspectableSettings setStartPage(Integer startPage)
    {
      this.startPage = startPage;
      return this;
    }

    /**
     * @return
     * see {@link InspectableSettings#setStartPage(java.lang.Integer)}
     */
    public Integer getStartPage()
    {
      return startPage;
    }

    /**
     * @return
     * see {@link InspectableSettings#setStartPage(java.lang.Integer)}
     */
    public int getStartPageAsInt()
    {
      // Unset gives 0, so an explicit page 0 cannot be told apart from unset.
      return startPage == null ? 0 : startPage;
    }

    /**
     * {@code startPage} and {@code endPage} refer to the page range of the inspected section.
     * @param endPage
     * @return
     */
    @Expose
    public InspectableSettings setEndPage(Integer endPage)
    {
      this.endPage = endPage;
      return this;
    }

    /**
     * @return
     * see {@link InspectableSettings#setEndPage(java.lang.Integer)}
     */
    public Integer getEndPage()
    {
      return endPage;
    }

    /**
     * @return
     * see {@link InspectableSettings#setEndPage(java.lang.Integer)}
     */
    public int getEndPageAsInt()
    {
      // Unset gives 0, so an explicit page 0 cannot be told apart from unset.
      return endPage == null ? 0 : endPage;
    }
  }

  /**
   * Password, permission and encryption settings of the output document.
   */
  @Expose
  public static final class EncryptionSettings
  {

    /**
     * type starts as NONE, but setType accepts null and stores it. Only the deprecated permission
     * setters rely on this default.
     */
    private Encryption type = Encryption.NONE;
    private String ownerPassword = null;
    private String userPassword = null;
    private Boolean allowAnnotations;
    private Boolean allowAssembly;
    private Boolean allowCopy;
    private Boolean allowDegradedPrinting;
    private Boolean allowFillIn;
    private Boolean allowModifyContents;
    private Boolean allowPrinting;
    private Boolean allowScreenReaders;

    /**
     * Sets the encryption type of the output document.
     * @param type the encryption type.
     * @return
     */
    @Expose
    public EncryptionSettings setType(Encryption type)
    {
      this.type = type;
      return this;
    }

    /**
     * Set the password of the output PDF document's owner.
     * @param ownerPassword is the password that prevents any attempt to change the set admission properties of the encrypted PDF document;
     * @return
     */
    @Expose
    public EncryptionSettings setOwnerPassword(String ownerPassword)
    {
      this.ownerPassword = ownerPassword;
      return this;
    }

    /**
     * Set the password of the output PDF document's current user.
     * @param userPassword is the password that must be provided to obtain at least some access rights.
     * @return
     */
    @Expose
    public EncryptionSettings setUserPassword(String userPassword)
    {
      this.userPassword = userPassword;
      return this;
    }

    /**
     * if user is allowed to add or modify annotations, form fields etc.
     * @param allowAnnotations
     * @return
     */
    @Expose
    public EncryptionSettings setAllowAnnotations(Boolean allowAnnotations)
    {
      this.allowAnnotations = allowAnnotations;
      return this;
    }

    /**
     * if the user may assemble / reorder document pages; this includes inserting, rotating and deleting pages
     * @param allowAssembly
     * @return
     */
    @Expose
    public EncryptionSettings setAllowAssembly(Boolean allowAssembly)
    {
      this.allowAssembly = allowAssembly;
      return this;
    }

    /**
     * if user can copy any content from the PDF document
     * @param allowCopy
     * @return
     */
    @Expose
    public EncryptionSettings setAllowCopy(Boolean allowCopy)
    {
      this.allowCopy = allowCopy;
      return this;
    }

    /**
     * whether user can print the document in degraded quality
     * @param allowDegradedPrinting
     * @return
     */
    @Expose
    public EncryptionSettings setAllowDegradedPrinting(Boolean allowDegradedPrinting)
    {
      this.allowDegradedPrinting = allowDegradedPrinting;
      return this;
    }

    /**
     * if the user can fill in the existing fields within the PDF document
     * @param allowFillIn
     * @return
     */
    @Expose
    public EncryptionSettings setAllowFillIn(Boolean allowFillIn)
    {
      this.allowFillIn = allowFillIn;
      return this;
    }

    /**
     * if the user can change any of the contents of the PDF document
     * @param allowModifyContents
     * @return
     */
    @Expose
    public EncryptionSettings setAllowModifyContents(Boolean allowModifyContents)
    {
      this.allowModifyContents = allowModifyContents;
      return this;
    }

    /**
     * if user can print the document in any way
     * @param allowPrinting
     * @return
     */
    @Expose
    public EncryptionSettings setAllowPrinting(Boolean allowPrinting)
    {
      this.allowPrinting = allowPrinting;
      return this;
    }

    /**
     * if the PDF document may be read by screen readers for those with impaired vision
     * @param allowScreenReaders
     * @return
     */
    @Expose
    public EncryptionSettings setAllowScreenReaders(Boolean allowScreenReaders)
    {
      this.allowScreenReaders = allowScreenReaders;
      return this;
    }

    public Encryption getType()
    {
      return type;
    }

    public String getOwnerPassword()
    {
      return ownerPassword;
    }

    public String getUserPassword()
    {
      return userPassword;
    }

    /**
     * If the user is allowed for add or modify annotations, form fields etc.
     * @return whether the user can add or modify annotations, form fields etc.
     * @see Configuration#setAllowAnnotations(Boolean)
     */
    public boolean isAllowAnnotations()
    {
      // An unset permission reads as false, that is, not allowed.
      return allowAnnotations != null
             ? allowAnnotations
             : false;
    }

    /**
     * @see Configuration#setAllowAnnotations(Boolean)
     */
    public Boolean getAllowAnnotations()
    {
      return allowAnnotations;
    }

    /**
     * @return if the user may assemble / reorder document pages; this includes inserting, rotating and deleting pages
     * @see Configuration#setAllowAssembly(Boolean)
     */
    public boolean isAllowAssembly()
    {
      return allowAssembly != null
             ? allowAssembly
             : false;
    }

    /**
     * @see Configuration#setAllowAssembly(Boolean)
     */
    public Boolean getAllowAssembly()
    {
      return allowAssembly;
    }

    /**
     * @return if user can copy any content from the PDF document
     * @see Configuration#setAllowCopy(Boolean)
     */
    public boolean isAllowCopy()
    {
      return allowCopy != null
             ? allowCopy
             : false;
    }

    /**
     * @see Configuration#setAllowCopy(Boolean)
     */
    public Boolean getAllowCopy()
    {
      return allowCopy;
    }

    /**
     * @return whether user can print the document in degraded quality
     *
     * @see Configuration#setAllowDegradedPrinting(Boolean)
     */
    public boolean isAllowDegradedPrinting()
    {
      return allowDegradedPrinting != null
             ? allowDegradedPrinting
             : false;
    }

    /**
     * @see Configuration#setAllowDegradedPrinting(Boolean)
     */
    public Boolean getAllowDegradedPrinting()
    {
      return allowDegradedPrinting;
    }

    /**
     * @return if the user can fill in the existing fields within the PDF document
     * @see Configuration#setAllowFillIn(Boolean)
     */
    public boolean isAllowFillIn()
    {
      return allowFillIn != null
             ? allowFillIn
             : false;
    }

    /**
     * @see Configuration#setAllowFillIn(Boolean)
     */
    public Boolean getAllowFillIn()
    {
      return allowFillIn;
    }

    /**
     * @return if the user can change any of the contents of the PDF document
     * @see Configuration#setAllowModifyContents(Boolean)
     */
    public boolean isAllowModifyContents()
    {
      return allowModifyContents != null
             ? allowModifyContents
             : false;
    }

    /**
     * @see Configuration#setAllowModifyContents(Boolean)
     */
    public Boolean getAllowModifyContents()
    {
      return allowModifyContents;
    }

    /**
     * @return if user can print the document in any way
     * @see Configuration#setAllowPrinting(Boolean)
     */
    public boolean isAllowPrinting()
    {
      return allowPrinting != null
             ? allowPrinting
             : false;
    }

    /**
     * @see Configuration#setAllowPrinting(Boolean)
     */
    public Boolean getAllowPrinting()
    {
      return allowPrinting;
    }

    /**
     * @return if the PDF document may be read by screen readers for those with impaired vision
     * @see Configuration#setAllowScreenReaders(Boolean)
     */
    public boolean isAllowScreenReaders()
    {
      return allowScreenReaders != null
             ? allowScreenReaders
             : false;
    }

    /**
     * @see Configuration#setAllowScreenReaders(Boolean)
     */
    public Boolean getAllowScreenReaders()
    {
      return allowScreenReaders;
    }
  }

  /**
   * Settings for merging documents with the converted document.
   */
  @Expose
  public static final class MergeSettings
  {

    /**
     * These are the defaults. setMode, setOverlayFit and setOverlayContentDocument ignore null, so
     * those fields never become null. setOverlayRepeat and setDisableOverlayAnnotations store null
     * as given.
     */
    private MergeMode mode = MergeMode.APPEND;
    private List<Resource> documents;
    private OverlayRepeat overlayRepeat = OverlayRepeat.NONE;
    private OverlayFit overlayFit = OverlayFit.CONTAIN;
    private OverlayContentDocument overlayContentDocument = OverlayContentDocument.CONVERTED;
    private Boolean disableOverlayAnnotations = false;

    /**
     * Sets the merge mode; <code>null</code> is ignored. By default, the mode is set to <code>APPEND</code>.
     * @param mode merge mode.
     * @return
     */
    @Expose
    public MergeSettings setMode(MergeMode mode)
    {
      // null is ignored, so the mode stays APPEND or its last non-null value.
      if (mode != null)
      {
        this.mode = mode;
      }
      return this;
    }

    /**
     * @return merge mode
     * @see MergeSettings#setMode(MergeMode)
     */
    public MergeMode getMode()
    {
      return this.mode;
    }

    /**
     * Sets the merge documents - i.e. the documents that are merged with the input document.
     * @param documents the merge documents - i.e. the documents that are merged with the input document.
     * @return
     */
    @Expose
    public MergeSettings setDocuments(Resource... documents)
    {
      // getDocuments() runs here even when the list is empty, and it creates the list while the
      // field is still null. The addAll below reaches the field directly and relies on this call
      // having made it non-null.
      if (!CollectionUtils.isNullOrEmpty(getDocuments()))
      {
        getDocuments().clear();
      }
      if (documents != null)
      {
        this.documents.addAll(Arrays.asList(documents));
      }
      return this;
    }

    /**
     * @return merge documents
     * @see MergeSettings#setDocuments(Resource...)
     */
    public List<Resource> getDocuments()
    {
      if (documents == null)
      {
        documents = new ArrayList<Resource>();
      }
      return documents;
    }

    /**
     * Sets the repeat mode of an overlay base content to be merged with every new page of the document to convert
     *
     * @param overlayRepeat repeat mode of an overlay base content to be merged with every new page of the document to convert
     * @return
     */
    @Expose
    public MergeSettings setOverlayRepeat(OverlayRepeat overlayRepeat)
    {
      // null is stored as given, unlike setMode and setOverlayFit, so getOverlayRepeat may then
      // return null.
      this.overlayRepeat = overlayRepeat;
      return this;
    }

    /**
     * @return the repeat mode of an overlay base content
     * @see MergeSettings#setOverlayRepeat(OverlayRepeat)
     */
    public OverlayRepeat getOverlayRepeat()
    {
      return this.overlayRepeat;
    }

    /**
     * Sets a fitting mode to fit overlay to the current page; <code>null</code> is ignored.
     * @param overlayFit the fitting mode to fit overlay to the current page.
     * @return
     */
    @Expose
    public MergeSettings setOverlayFit(OverlayFit overlayFit)
    {
      // null is ignored, so the fit stays CONTAIN or its last non-null value.
      if (overlayFit != null)
      {
        this.overlayFit = overlayFit;
      }

      return this;
    }

    /**
     * @return OverlayFit, default value is <code>CONTAIN</code>
     * @see MergeSettings#setOverlayFit
     */
    public OverlayFit getOverlayFit()
    {
      return this.overlayFit;
    }

    /**
     * Sets which document to use as the overlay document; <code>null</code> is ignored.
     * @param document the overlay document to use as overlay
     * @return
     */
    @Expose
    public MergeSettings setOverlayContentDocument(OverlayContentDocument document)
    {
      // null is ignored, so the document stays CONVERTED or its last non-null value.
      if (document != null)
      {
        this.overlayContentDocument = document;
      }

      return this;
    }

    /**
     * @return OverlayContentDocument, default value is <code>CONVERTED</code>
     * @see MergeSettings#setOverlayContentDocument
     */
    public OverlayContentDocument getOverlayContentDocument()
    {
      return this.overlayContentDocument;
    }

    /**
     * @param disableOverlayAnnotations
     * Whether annotations of an overlay document are disabled. This is by default set to false.
     * @return
     */
    @Expose
    public MergeSettings setDisableOverlayAnnotations(Boolean disableOverlayAnnotations)
    {
      this.disableOverlayAnnotations = disableOverlayAnnotations;
      return this;
    }

    /**
     * @return
     * @see MergeSettings#setDisableOverlayAnnotations(Boolean)
     */
    public Boolean getDisableOverlayAnnotations()
    {
      return this.disableOverlayAnnotations;
    }

    /**
     * @return
     * @see MergeSettings#getDisableOverlayAnnotations()
     */
    public boolean isDisableOverlayAnnotations()
    {
      // An explicit null from the setter reads as false here, the same as the initial default.
      return getDisableOverlayAnnotations() != null
             ? getDisableOverlayAnnotations()
             : false;
    }
  }

  /**
   * This class holds all available attributes for HTTP network requests.
   */
  @Expose
  public static final class NetworkSettings
  {

    private List<KeyValuePair> requestHeaders;
    private List<Cookie> cookies;
    private List<HttpCredentials> authenticationCredentials;
    private Integer connectTimeout;
    private Integer readTimeout;
    private CookiePolicy cookiePolicy;

    public NetworkSettings()
    {
    }

    /**
     * This is a deep copy. The three lists get new element objects, so later edits to the copy's
     * cookies, credentials or headers do not reach the source. A null source list stays null, and
     * the getter creates it later. The argument must not be null, since its fields are read
     * directly.
     */
    public NetworkSettings(NetworkSettings networkSettings)
    {
      this.setConnectTimeout(networkSettings.getConnectTimeout());
      this.setReadTimeout(networkSettings.getReadTimeout());
      this.setCookiePolicy(networkSettings.getCookiePolicy());

      if (networkSettings.authenticationCredentials != null)
      {
        this.authenticationCredentials = new ArrayList<HttpCredentials>(networkSettings.authenticationCredentials.size());

        for (HttpCredentials authenticationCredential : networkSettings.authenticationCredentials)
        {
          this.authenticationCredentials.add(new HttpCredentials(authenticationCredential));
        }
      }

      if (networkSettings.cookies != null)
      {
        this.cookies = new ArrayList<Cookie>(networkSettings.cookies.size());

        for (Cookie cookie : networkSettings.cookies)
        {
          this.cookies.add(new Cookie(cookie));
        }
      }

      if (networkSettings.requestHeaders != null)
      {
        this.requestHeaders = new ArrayList<KeyValuePair>(networkSettings.requestHeaders.size());

        for (KeyValuePair requestHeader : networkSettings.requestHeaders)
        {
          // Each pair is rebuilt from its key and value, so the copy shares no KeyValuePair
          // instance with the source.
          this.requestHeaders.add(new KeyValuePair(requestHeader.getKey(), requestHeader.getValue()));
        }
      }
    }

    /**
     * Key value pairs of additional HTTP headers that are to be included into HTTP requests
     * @return
     */
    public List<KeyValuePair> getRequestHeaders()
    {
      if (requestHeaders == null)
      {
        requestHeaders = new ArrayList<KeyValuePair>();
      }
      return requestHeaders;
    }

    /**
     * Key value pairs of additional HTTP headers that are to be included into all HTTP requests to remote resources issued by PDFreactor
     * @param requestHeaders
     * @return
     */
    @Expose
    public NetworkSettings setRequestHeaders(KeyValuePair... requestHeaders)
    {
      // getRequestHeaders() initialises the field that the addAll below reads directly. A null
      // array empties the list, unlike the deprecated Configuration.setRequestHeaders.
      getRequestHeaders().clear();
      if (requestHeaders != null)
      {
        this.requestHeaders.addAll(Arrays.asList(requestHeaders));
      }

      return this;
    }

    public List<Cookie> getCookies()
    {
      if (this.cookies == null)
      {
        this.cookies = new ArrayList<Cookie>();
      }

      return this.cookies;
    }

    /**
     * A set of predefined cookies that are used while connecting to a remote server.
     * @param cookies
     * @return
     */
    @Expose
    public NetworkSettings setCookies(Cookie... cookies)
    {
      // getCookies() initialises the field that the addAll below reads directly, so it must stay
      // first.
      getCookies().clear();
      if (cookies != null)
      {
        this.cookies.addAll(Arrays.asList(cookies));
      }

      return this;
    }

    public List<HttpCredentials> getAuthenticationCredentials()
    {
      if (this.authenticationCredentials == null)
      {
        this.authenticationCredentials = new ArrayList<HttpCredentials>();
      }

      return this.authenticationCredentials;
    }

    /**
     * Sets authentication credentials like username, password, protocol and host for accessing remote resources
     * @param authenticationCredentials
     * @return
     */
    @Expose
    public NetworkSettings setAuthenticationCredentials(HttpCredentials... authenticationCredentials)
    {
      // getAuthenticationCredentials() initialises the field that the addAll below reads directly,
      // so it must stay first.
      getAuthenticationCredentials().clear();
      if (authenticationCredentials != null)
      {
        this.authenticationCredentials.addAll(Arrays.asList(authenticationCredentials));
      }

      return this;
    }

    public Integer getConnectTimeout()
    {
      return connectTimeout;
    }

    public int getConnectTimeoutInt()
    {
      // Unset gives -1, not 0 as in the other *Int accessors, so unset stays distinguishable from
      // an explicit 0.
      return getConnectTimeout() != null ? getConnectTimeout() : -1;
    }

    /**
     * Sets the timeout in milliseconds to be used when opening a connection to a resource given by URL.
     * @param connectTimeout
     * @return
     */
    @Expose
    public NetworkSettings setConnectTimeout(Integer connectTimeout)
    {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Integer getReadTimeout()
    {
      return readTimeout;
    }

    public int getReadTimeoutInt()
    {
      // Unset gives -1, not 0, so unset stays distinguishable from an explicit 0.
      return getReadTimeout() != null ? getReadTimeout() : -1;
    }

    /**
     * the read timeout to a resource, in milliseconds, that is used if a URL connection is made.
     * @param readTimeout
     * @return
     */
    @Expose
    public NetworkSettings setReadTimeout(Integer readTimeout)
    {
      this.readTimeout = readTimeout;
      return this;
    }

    public CookiePolicy getCookiePolicy()
    {
      return cookiePolicy;
    }

    /**
     * CookiePolicy defines the cookie management rules used by the HTTP state management.
     * @param cookiePolicy
     * @return
     */
    @Expose
    public NetworkSettings setCookiePolicy(CookiePolicy cookiePolicy)
    {
      this.cookiePolicy = cookiePolicy;
      return this;
    }
  }

  @Expose
  public static final class Cookie
  {

    private String name;
    private String value;
    private String domain;
    private String path;
    private Boolean secure;

    public Cookie()
    {
    }

    /**
     * Copy constructor.
     *
     * @param cookie
     */
    public Cookie(Cookie cookie)
    {
      // Every field is copied through the setters. All field types are Strings or a Boolean, so
      // the copy shares no mutable state with the source. The argument must not be null.
      this.setName(cookie.getName());
      this.setValue(cookie.getValue());
      this.setDomain(cookie.getDomain());
      this.setPath(cookie.getPath());
      this.setSecure(cookie.getSecure());
    }

    public String getName()
    {
      return name;
    }

    /**
     * Name of the cookie.
     * @param name Cookie's name.
     * @return
     */
    @Expose
    public Cookie setName(String name)
    {
      this.name = name;
      return this;
    }

    public String getValue()
    {
      return value;
    }

    /**
     * Value of the cookie.
     * @param value Cookie's value.
     * @return
     */
    @Expose
    public Cookie setValue(String value)
    {
      this.value = value;
      return this;
    }

    public String getDomain()
    {
      return domain;
    }

    /**
     * Domain of the cookie.
     * @param domain Cookie domain.
     * @return
     */
    @Expose
    public Cookie setDomain(String domain)
    {
      this.domain = domain;
      return this;
    }

    public String getPath()
    {
      return path;
    }

    /**
     * Path of the cookie.
     * @param path Cookie path.
     * @return
     */
    @Expose
    public Cookie setPath(String path)
    {
      this.path = path;
      return this;
    }

    public Boolean getSecure()
    {
      return secure;
    }

    public boolean isSecure()
    {
      // Null reads as false.
      return getSecure() != null
             ? getSecure()
             : false;
    }

    /**
     * Whether the cookie can only be sent over secure connections.
     * @param secure
     * @return
     */
    @Expose
    public Cookie setSecure(Boolean secure)
    {
      this.secure = secure;
      return this;
    }
  }

  @Expose
  public static final class HttpCredentials
  {

    private String username;
    private String password;
    private HttpProtocol protocol;
    private String host;
    private Integer port;
    private String realm;
    private HttpAuthScheme authScheme;

    public HttpCredentials()
    {
    }

    public HttpCredentials(HttpCredentials authenticationCredentials)
    {
      // Every field is copied through the setters, so the copy can change independently of the
      // source. The argument must not be null.
      this.setUsername(authenticationCredentials.getUsername());
      this.setPassword(authenticationCredentials.getPassword());
      this.setProtocol(authenticationCredentials.getProtocol());
      this.setHost(authenticationCredentials.getHost());
      this.setPort(authenticationCredentials.getPort());
      this.setRealm(authenticationCredentials.getRealm());
      this.setAuthScheme(authenticationCredentials.getAuthScheme());
    }

    /**
     * The username used for protected resources
     * @return
     */
    public String getUsername()
    {
      return username;
    }

    /**
     * The username used for protected resources
     * @param username The username used for protected resources
     * @return
     */
    @Expose
    public HttpCredentials setUsername(String username)
    {
      this.username = username;
      return this;
    }

    public String getPassword()
    {
      return password;
    }

    /**
     * The password identifying the user for protected resources
     * @param password The password identifying the user for protected resources
     * @return
     */
    @Expose
    public HttpCredentials setPassword(String password)
    {
      this.password = password;
      return this;
    }

    public HttpProtocol getProtocol()
    {
      return protocol;
    }

    /**
     * The application protocol (HTTP, HTTPS) the credentials are applied to.
     * @param protocol The application protocol (HTTP, HTTPS) the credentials are applied to.
     * @return
     */
    @Expose
    public HttpCredentials setProtocol(HttpProtocol protocol)
    {
      this.protocol = protocol;
      return this;
    }

    public String getHost()
    {
      return host;
    }

    /**
     * The host that the credentials are applied to.
     * @param host The host that the credentials are applied to.
     * @return
     */
    @Expose
    public HttpCredentials setHost(String host)
    {
      this.host = host;
      return this;
    }

    public Integer getPort()
    {
      return port;
    }

    public int getPortInt()
    {
      // Unset gives 0, so an explicit port 0 cannot be told apart from unset.
      return getPort() != null ? getPort() : 0;
    }

    /**
     * The port that the credentials are applied to.
     * @param port The port that the credentials are applied to.
     * @return
     */
    @Expose
    public HttpCredentials setPort(Integer port)
    {
      this.port = port;
      return this;
    }

    public String getRealm()
    {
      return realm;
    }

    /**
     * The realm that the credentials are applied to.
     * @param realm The realm that the credentials are applied to.
     * @return
     */
    @Expose
    public HttpCredentials setRealm(String realm)
    {
      this.realm = realm;
      return this;
    }

    public HttpAuthScheme getAuthScheme()
    {
      return authScheme;
    }

    /**
     * The authentication scheme that the credentials are applied to.
     * @param authScheme The authentication scheme that the credentials are applied to.
     * @return
     */
    @Expose
    public HttpCredentials setAuthScheme(HttpAuthScheme authScheme)
    {
      this.authScheme = authScheme;
      return this;
    }
  }

  @Expose
  public enum HttpProtocol
  {
    ANY, HTTP, HTTPS;
  }

  @Expose
  public enum HttpAuthScheme
  {
    ANY, BASIC, DIGEST, NTLM, SPNEGO, KERBEROS;
  }

  @Expose
  public enum CookiePolicy
  {
    RELAXED, STRICT, DISABLED;
  }

  @Expose(api = Api.WEBSERVICE, internal = true)
  private void handleFile(File file)
  {
  }

  @Expose(api = Api.WEBSERVICE)
  private void handleCallbacks(Callback... callbacks)
  {
  }

  @Expose(api = Api.WEBSERVICE, hidden = true)
  private void acceptHiddenString(String value)
  {
  }

  @Expose(api = Api.WEBSERVICE, hidden = true)
  private void acceptHiddenText(String value)
  {
  }

  @Expose(api = Api.WEBSERVICE)
  private void handleBoolean(Boolean value)
  {
  }

  @Expose(api = Api.WEBSERVICE)
  private void handleInteger(Integer value)
  {
  }

  @Expose(api = Api.WEBSERVICE, internal = true)
  private void handleString(String value)
  {
  }

  @Expose(api = Api.WEBSERVICE)
  protected enum CallbackType
  {
    FINISH, PROGRESS, START;
  }

  @Expose(api = Api.WEBSERVICE)
  protected enum ContentType
  {
    BINARY, BMP, GIF, HTML, JPEG, JSON, NONE, PDF, PNG, TEXT, TIFF, XML;
  }

  @Expose(api = Api.WEBSERVICE)
  protected static class Callback
  {
    private CallbackType type;
    private String url;
    private ContentType contentType;
    private Integer timeout;
    private Integer interval;

    public Callback()
    {
    }

    public CallbackType getType()
    {
      return type;
    }

    @Expose
    public void setType(CallbackType type)
    {
      this.type = type;
    }

    public String getUrl()
    {
      return url;
    }

    @Expose
    public void setUrl(String url)
    {
      this.url = url;
    }

    public Configuration.ContentType getContentType()
    {
      return contentType;
    }

    @Expose
    public void setContentType(Configuration.ContentType type)
    {
      this.contentType = type;
    }

    public Integer getTimeout()
    {
      return timeout;
    }

    @Expose
    public void setTimeout(Integer timeout)
    {
      this.timeout = timeout;
    }

    public Integer getInterval()
    {
      return interval;
    }

    @Expose
    public void setInterval(Integer interval)
    {
      this.interval = interval;
    }
  }

  private EngineSettings engineSettings;

  /**
   * Returns void, so unlike the other Configuration setters it cannot be chained.
   */
  public void setEngineSettings(EngineSettings engineSettings)
  {
    this.engineSettings = engineSettings;
  }

  public EngineSettings getEngineSettings()
  {
    return engineSettings;
  }

  private SegmentationSettings segmentationSettings;

  public final SegmentationSettings getSegmentationSettings()
  {
    return segmentationSettings;
  }

  @Expose
  public final Configuration setSegmentationSettings(SegmentationSettings segmentationSettings)
  {
    this.segmentationSettings = segmentationSettings;
    return this;
  }

  public static final class EngineSettings
  {

    private BubbleSettings bubbleSettings;
    private ChangeSettings changeSettings;
    private CommentSettings commentSettings;

    public BubbleSettings getBubbleSettings()
    {
      return bubbleSettings;
    }

    public void setBubbleSettings(BubbleSettings bubbleSettings)
    {
      this.bubbleSettings = bubbleSettings;
    }

    public ChangeSettings getChangeSettings()
    {
      return changeSettings;
    }

    public void setChangeSettings(ChangeSettings changeSettings)
    {
      this.changeSettings = changeSettings;
    }

    public CommentSettings getCommentSettings()
    {
      return commentSettings;
    }

    public void setCommentSettings(CommentSettings commentSettings)
    {
      this.commentSettings = commentSettings;
    }
  }

  public static final class BubbleSettings
  {

    private Resource styleSheet;

    public Resource getStyleSheet()
    {
      return styleSheet;
    }

    public void setStyleSheet(Resource styleSheet)
    {
      this.styleSheet = styleSheet;
    }
  }

  public static final class ChangeSettings
  {

    private String namespaceUri;
    private String preferredNsPrefix;
    private String startNodeName;
    private String endNodeName;
    private String uidAttrName;
    private Integer propertyLocation;
    private String authorAttrName;
    private String dateAttrName;
    private String typeAttrName;
    private Integer displayMode;
    private Resource styleSheet;

    public String getNamespaceUri()
    {
      return namespaceUri;
    }

    public void setNamespaceUri(String namespaceUri)
    {
      this.namespaceUri = namespaceUri;
    }

    public String getPreferredNsPrefix()
    {
      return preferredNsPrefix;
    }

    public void setPreferredNsPrefix(String preferredNsPrefix)
    {
      this.preferredNsPrefix = preferredNsPrefix;
    }

    public String getStartNodeName()
    {
      return startNodeName;
    }

    public void setStartNodeName(String startNodeName)
    {
      this.startNodeName = startNodeName;
    }

    public String getEndNodeName()
    {
      return endNodeName;
    }

    public void setEndNodeName(String endNodeName)
    {
      this.endNodeName = endNodeName;
    }

    public String getUidAttrName()
    {
      return uidAttrName;
    }

    public void setUidAttrName(String uidAttrName)
    {
      this.uidAttrName = uidAttrName;
    }

    public Integer getPropertyLocation()
    {
      return propertyLocation;
    }

    public int getPropertyLocationInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return propertyLocation == null ? 0 : propertyLocation;
    }

    public void setPropertyLocation(Integer propertyLocation)
    {
      this.propertyLocation = propertyLocation;
    }

    public String getAuthorAttrName()
    {
      return authorAttrName;
    }

    public void setAuthorAttrName(String authorAttrName)
    {
      this.authorAttrName = authorAttrName;
    }

    public String getDateAttrName()
    {
      return dateAttrName;
    }

    public void setDateAttrName(String dateAttrName)
    {
      this.dateAttrName = dateAttrName;
    }

    public String getTypeAttrName()
    {
      return typeAttrName;
    }

    public void setTypeAttrName(String typeAttrName)
    {
      this.typeAttrName = typeAttrName;
    }

    public Integer getDisplayMode()
    {
      return displayMode;
    }

    public int getDisplayModeInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return displayMode != null ? displayMode : 0;
    }

    public void setDisplayMode(Integer displayMode)
    {
      this.displayMode = displayMode;
    }

    public Resource getStyleSheet()
    {
      return styleSheet;
    }

    public void setStyleSheet(Resource styleSheet)
    {
      this.styleSheet = styleSheet;
    }
  }

  public static final class CommentSettings
  {

    private String namespaceUri;
    private String preferredNsPrefix;
    private String startNodeName;
    private String endNodeName;
    private String uidAttrName;
    private Integer propertyLocation;
    private String authorAttrName;
    private String initialsAttrName;
    private String dateAttrName;
    private String textAttrName;
    private String typeAttrName;
    private String bodyName;
    private Integer displayMode;
    private Resource styleSheet;

    public String getNamespaceUri()
    {
      return namespaceUri;
    }

    public void setNamespaceUri(String namespaceUri)
    {
      this.namespaceUri = namespaceUri;
    }

    public String getPreferredNsPrefix()
    {
      return preferredNsPrefix;
    }

    public void setPreferredNsPrefix(String preferredNsPrefix)
    {
      this.preferredNsPrefix = preferredNsPrefix;
    }

    public String getStartNodeName()
    {
      return startNodeName;
    }

    public void setStartNodeName(String startNodeName)
    {
      this.startNodeName = startNodeName;
    }

    public String getEndNodeName()
    {
      return endNodeName;
    }

    public void setEndNodeName(String endNodeName)
    {
      this.endNodeName = endNodeName;
    }

    public String getUidAttrName()
    {
      return uidAttrName;
    }

    public void setUidAttrName(String uidAttrName)
    {
      this.uidAttrName = uidAttrName;
    }

    public Integer getPropertyLocation()
    {
      return propertyLocation;
    }

    public int getPropertyLocationInt()
    {
      // Unset gives 0, so an explicit 0 cannot be told apart from unset.
      return propertyLocation == null ? 0 : propertyLocation;
    }

    public void setPropertyLocation(Integer propertyLocation)
    {
      this.propertyLocation = propertyLocation;
    }

    public String getAuthorAttrName()
    {
      return authorAttrName;
    }

    public void setAuthorAttrName(String authorAttrName)
    {
      this.authorAttrName = authorAttrName;
    }

    public String getInitialsAttrName()
    {
      return initialsAttrName;
    }

    public void setInitialsAttrName(String initialsAttrName)
    {
      this.initialsAttrName = initialsAttrName;
    }

    public String getDateAttrName()
    {
      return dateAttrName;
    }

    public void setDateAttrName(String dateAttrName)
    {
      this.dateAttrName = dateAttrName;
    }

    public String getTextAttrName()
    {
      return textAttrName;
    }

    public void setTextAttrName(String textAttrName)
    {
      this.textAttrName = textAttrName;
    }

    public String getTypeAttrName()
    {
      return typeAttrName;
    }

    public void setTypeAttrName(String typeAttrName)
    {
      this.typeAttrName = typeAttrName;
    }

    public String getBodyName()
    {
      return bodyName;
    }

    public void setBodyName(String bodyName)
    {
      this.bodyName = bodyName;
    }

    public Integer getDisplayMode()
    {
      return displayMode;
    }

    public void setDisplayMode(Integer displayMode)
    {
      this.displayMode = displayMode;
    }

    public Resource getStyleSheet()
    {
      return styleSheet;
    }

    public void setStyleSheet(Resource styleSheet)
    {
      this.styleSheet = styleSheet;
    }
  }

  /**
   * Settings for splitting the output into segments.
   */
  @Expose
  public static final class SegmentationSettings
  {

    private Boolean enabled;
    private Integer segmentSize;

    /**
     * @param enabled
     * @return
     */
    @Expose
    public SegmentationSettings setEnabled(Boolean enabled)
    {
      this.enabled = enabled;
      return this;
    }

    /**
     * @return
     * @see SegmentationSettings#setEnabled
     */
    public Boolean getEnabled()
    {
      return enabled;
    }

    /**
     * @return
     * @see SegmentationSettings#setEnabled
     */
    public boolean isEnabled()
    {
      // Null reads as false.
      return enabled != null
             ? enabled
             : false;
    }

    /**
     * Defines the segment size.
     *
     * @param segmentSize the segment size
     * @return
     */
    @Expose
    public SegmentationSettings setSegmentSize(Integer segmentSize)
    {
      this.segmentSize = segmentSize;
      return this;
    }

    /**
     * @return the segment size
     * @see SegmentationSettings#setSegmentSize(java.lang.Integer)
     */
    public Integer getSegmentSize()
    {
      return segmentSize;
    }

    /**
     * @return the segment size as integer
     * @see SegmentationSettings#setSegmentSize(java.lang.Integer)
     */
    public int getSegmentSizeInt()
    {
      // Unset gives 0, so an explicit size of 0 cannot be told apart from unset.
      return segmentSize == null ? 0 : segmentSize;
    }
  }

  @Expose(api = Api.JAVA)
  public static final class SecuritySettings
  {

    private Boolean allowRedirects;
    private Boolean trustAllConnectionCertificates;
    private Boolean allowExternalXmlParserResources;
    private Boolean untrustedApi;
    private Boolean hideVersionInfo;
    private Boolean allowNonLocalFileUrls;
    private Boolean allowAuthorApiOverrides;
    private List<ConnectionRule> connectionRules;
    private SecurityDefaults defaults;

    //ctors

    public SecuritySettings()
    {
    }

    /**
     * Copy ctor
     *
     * @param cfgSecuritySettings
     */
    public SecuritySettings(SecuritySettings cfgSecuritySettings)
    {
      // Boolean fields are copied exactly, so an explicit FALSE stays FALSE and null stays null.
      // The SecurityDefaults and ConnectionRule copy constructors carry over only true values
      // instead.
      this.setAllowRedirects(cfgSecuritySettings.allowRedirects);
      this.setTrustAllConnectionCertificates(cfgSecuritySettings.getTrustAllConnectionCertificates());
      this.setAllowExternalXmlParserResources(cfgSecuritySettings.allowExternalXmlParserResources);
      this.setUntrustedApi(cfgSecuritySettings.untrustedApi);
      this.setHideVersionInfo(cfgSecuritySettings.hideVersionInfo);
      this.setAllowNonLocalFileUrls(cfgSecuritySettings.getAllowNonLocalFileUrls());
      this.setAllowAuthorApiOverrides(cfgSecuritySettings.getAllowAuthorApiOverrides());

      if (cfgSecuritySettings.connectionRules != null)
      {
        // The capacity is two above the source size, so up to two rules can be appended without
        // the list growing. Each rule is copied through its own copy constructor, so the copy
        // shares no ConnectionRule instance.
        this.connectionRules = new ArrayList<ConnectionRule>(cfgSecuritySettings.connectionRules.size() + 2);

        for (ConnectionRule connectionRule : cfgSecuritySettings.connectionRules)
        {
          this.connectionRules.add(new ConnectionRule(connectionRule));
        }
      }

      if (cfgSecuritySettings.getDefaults() != null)
      {
        // Defaults are copied through the SecurityDefaults copy constructor, which keeps only true
        // flags; explicit FALSE values become null in the copy.
        this.setDefaults(new SecurityDefaults(cfgSecuritySettings.getDefaults()));
      }
    }

    //accessors

    /**
     * Returns if redirection should be followed.
     *
     * @return Returns if redirection should be followed.
     */
    public Boolean getAllowRedirects()
    {
      return allowRedirects;
    }

    public boolean isAllowRedirects()
    {
      // Null reads as false, so redirects are not allowed unless this was set to true.
      return getAllowRedirects() != null && getAllowRedirects();
    }

    /**
     * Sets if redirection should be followed.
     */
    @Expose(api = Api.JAVA)
    public SecuritySettings setAllowRedirects(Boolean allowRedirects)
    {
      this.allowRedirects = allowRedirects;
      return this;
    }

    public Boolean getTrustAllConnectionCertificates()
    {
      return trustAllConnectionCertificates;
    }

    public boolean isTrustAllConnectionCertificates()
    {
      // Null reads as false, so certificates are not all trusted unless this was set to true.
      return getTrustAllConnectionCertificates() != null && getTrustAllConnectionCertificates();
    }

    @Expose(api = Api.JAVA)
    public SecuritySettings setTrustAllConnectionCertificates(Boolean trustAllConnectionCertificates)
    {
      this.trustAllConnectionCertificates = trustAllConnectionCertificates;
      return this;
    }

    public Boolean getAllowExternalXmlParserResources()
    {
      return allowExternalXmlParserResources;
    }

    public boolean isAllowExternalXmlParserResources()
    {
      return allowExternalXmlParserResources != null && allowExternalXmlParserResources == true;
    }

    /**
     * Allows external resources to be accessed during XML parsing.
     *
     * @param allowExternalXmlParserResources
     */
    @Expose(api = Api.JAVA)
    public SecuritySettings setAllowExternalXmlParserResources(Boolean allowExternalXmlParserResources)
    {
      this.allowExternalXmlParserResources = allowExternalXmlParserResources;
      return this;
    }

    public Boolean getUntrustedApi()
    {
      return untrustedApi;
    }

    public boolean isUntrustedApi()
    {
      return untrustedApi != null && untrustedApi == true;
    }

    /**
     * Do not trust API users if set to true
     * @param untrustedApi
     */
    @Expose(api = Api.JAVA)
    public SecuritySettings setUntrustedApi(Boolean untrustedApi)
    {
      this.untrustedApi = untrustedApi;
      return this;
    }

    public Boolean getHideVersionInfo()
    {
      return hideVersionInfo;
    }

    public boolean isHideVersionInfo()
    {
      return hideVersionInfo != null && hideVersionInfo == true;
    }

    /**
     * Hide version infos if set to true
     * @param hideVersionInfo
     */
    @Expose(api = Api.JAVA)
    public SecuritySettings setHideVersionInfo(Boolean hideVersionInfo)
    {
      this.hideVersionInfo = hideVersionInfo;
      return this;
    }

    public List<ConnectionRule> getConnectionRules()
    {
      if (connectionRules == null)
      {
        connectionRules = new ArrayList<ConnectionRule>();
      }
      return connectionRules;
    }

    @Expose(api = Api.JAVA)
    public SecuritySettings setConnectionRules(ConnectionRule... connectionRules)
    {
      // getConnectionRules() initialises the field that the addAll below reads directly, so it
      // must stay first.
      getConnectionRules().clear();
      if (connectionRules != null)
      {
        this.connectionRules.addAll(Arrays.asList(connectionRules));
      }
      return this;
    }

    public SecurityDefaults getDefaults()
    {
      return defaults;
    }

    @Expose(api = Api.JAVA)
    public SecuritySettings setDefaults(SecurityDefaults defaults)
    {
      this.defaults = defaults;
      return this;
    }

    public Boolean getAllowNonLocalFileUrls()
    {
      return allowNonLocalFileUrls;
    }

    public boolean isAllowNonLocalFileUrls()
    {
      // Null reads as false, so non-local file URLs are refused unless this was set to true.
      return getAllowNonLocalFileUrls() != null && getAllowNonLocalFileUrls();
    }

    /**
     * Sets if file URLs that point to non-local hosts may be used.
     * @param allowNonLocalFileUrls
     */
    @Expose(api = Api.JAVA)
    public SecuritySettings setAllowNonLocalFileUrls(Boolean allowNonLocalFileUrls)
    {
      this.allowNonLocalFileUrls = allowNonLocalFileUrls;
      return this;
    }

    public Boolean getAllowAuthorApiOverrides()
    {
      return allowAuthorApiOverrides;
    }

    public boolean isAllowAuthorApiOverrides()
    {
      return getAllowAuthorApiOverrides() != null && getAllowAuthorApiOverrides();
    }

    /**
     * Sets if the document's author may override API settings.
     *
     * @param allowAuthorApiOverrides
     */
    @Expose(api = Api.JAVA)
    public SecuritySettings setAllowAuthorApiOverrides(Boolean allowAuthorApiOverrides)
    {
      this.allowAuthorApiOverrides = allowAuthorApiOverrides;
      return this;
    }
  }

  @Expose(api = Api.JAVA)
  public static final class SecurityDefaults
  {

    private Boolean allowFileSystemAccess;
    private Boolean allowSameBasePath;
    private List<String> allowProtocols;
    private List<AddressType> allowAddresses;

    //ctors

    public SecurityDefaults()
    {
    }

    /**
     * Copy ctor
     *
     * @param cfgSecurityDefaults
     */
    public SecurityDefaults(SecurityDefaults cfgSecurityDefaults)
    {
      // Only true is carried over. An explicit FALSE in the source becomes null in the copy: is*
      // accessors read both as false, but get* accessors differ.
      if (cfgSecurityDefaults.isAllowFileSystemAccess())
      {
        this.setAllowFileSystemAccess(true);
      }
      if (cfgSecurityDefaults.isAllowSameBasePath())
      {
        this.setAllowSameBasePath(true);
      }

      if (cfgSecurityDefaults.allowProtocols != null)
      {
        // The protocol strings are added to a new list, so later edits to either list stay
        // separate. The capacity leaves room for two more entries without growth.
        this.allowProtocols = new ArrayList<String>(cfgSecurityDefaults.allowProtocols.size() + 2);
        this.allowProtocols.addAll(cfgSecurityDefaults.allowProtocols);
      }

      if (cfgSecurityDefaults.allowAddresses != null)
      {
        // The address types are added to a new list, so later edits to either list stay separate.
        // The capacity leaves room for two more entries without growth.
        this.allowAddresses = new ArrayList<AddressType>(cfgSecurityDefaults.allowAddresses.size() + 2);
        this.allowAddresses.addAll(cfgSecurityDefaults.allowAddresses);
      }

    }

    //getters & setters

    public Boolean getAllowFileSystemAccess()
    {
      return allowFileSystemAccess;
    }

    public boolean isAllowFileSystemAccess()
    {
      // Null reads as false, so file system access stays off unless this was set to true.
      return getAllowFileSystemAccess() != null && getAllowFileSystemAccess();
    }

    /**
     * Allows generally access to the file system if needed.
     * @param allowFileSystemAccess
     */
    @Expose(api = Api.JAVA)
    public SecurityDefaults setAllowFileSystemAccess(Boolean allowFileSystemAccess)
    {
      this.allowFileSystemAccess = allowFileSystemAccess;
      return this;
    }

    public Boolean getAllowSameBasePath()
    {
      return allowSameBasePath;
    }

    public boolean isAllowSameBasePath()
    {
      return getAllowSameBasePath() != null && getAllowSameBasePath();
    }

    /**
     * Allows access to resources with the same base path as the document.
     *
     * @param allowSameBasePath
     */
    @Expose(api = Api.JAVA)
    public SecurityDefaults setAllowSameBasePath(Boolean allowSameBasePath)
    {
      this.allowSameBasePath = allowSameBasePath;
      return this;
    }

    public List<String> getAllowProtocols()
    {
      if (allowProtocols == null)
      {
        allowProtocols = new ArrayList<String>();
      }
      return allowProtocols;
    }

    /**
     * Allows access to the given protocols.
     * @param allowProtocols
     */
    @Expose(api = Api.JAVA)
    public SecurityDefaults setAllowProtocols(String... allowProtocols)
    {
      // getAllowProtocols() initialises the field that the addAll below reads directly, so it must
      // stay first.
      getAllowProtocols().clear();
      if (allowProtocols != null)
      {
        this.allowProtocols.addAll(Arrays.asList(allowProtocols));
      }
      return this;
    }

    public List<AddressType> getAllowAddresses()
    {
      if (allowAddresses == null)
      {
        allowAddresses = new ArrayList<AddressType>();
      }
      return allowAddresses;
    }

    /**
     * Allows access to the given types of addresses.
     * @param allowAddresses
     */
    @Expose(api = Api.JAVA)
    public SecurityDefaults setAllowAddresses(AddressType... allowAddresses)
    {
      // getAllowAddresses() initialises the field that the addAll below reads directly, so it must
      // stay first.
      getAllowAddresses().clear();
      if (allowAddresses != null)
      {
        this.allowAddresses.addAll(Arrays.asList(allowAddresses));
      }
      return this;
    }
  }

  @Expose(api = Api.JAVA)
  public static final class ConnectionRule
  {

    private ConnectionRuleAction action;
    private Integer priority;
    private String name;
    private Boolean caseSensitivePath;
    private String protocol;    //i.e. http, https, file, ...
    private String host;        //host name or glob pattern
    private Integer port;       //i.e. 80, 8080, 443, ...
    private String path;
    private String entry;
    private ResourceType resourceType;

    //ctors

    public ConnectionRule()
    {
    }

    /**
     * Copy ctor
     *
     * @param cfgConnectionRule
     */
    public ConnectionRule(ConnectionRule cfgConnectionRule)
    {
      if (cfgConnectionRule.getAction() != null)
      {
        this.setAction(cfgConnectionRule.getAction());
      }
      if (cfgConnectionRule.getPriority() != null)
      {
        // priority was just checked to be non-null, so getPriorityAsInt returns exactly the source
        // value here.
        this.setPriority(cfgConnectionRule.getPriorityAsInt());
      }
      if (cfgConnectionRule.getName() != null)
      {
        this.setName(cfgConnectionRule.getName());
      }
      // Only true is carried over. An explicit FALSE becomes null in the copy, which
      // isCaseSensitivePath still reads as false.
      if (cfgConnectionRule.isCaseSensitivePath())
      {
        this.setCaseSensitivePath(true);
      }
      if (cfgConnectionRule.getProtocol() != null)
      {
        this.setProtocol(cfgConnectionRule.getProtocol());
      }
      if (cfgConnectionRule.getHost() != null)
      {
        this.setHost(cfgConnectionRule.getHost());
      }
      if (cfgConnectionRule.getPort() != null)
      {
        this.setPort(cfgConnectionRule.getPort());
      }
      if (cfgConnectionRule.getPath() != null)
      {
        this.setPath(cfgConnectionRule.getPath());
      }
      if (cfgConnectionRule.getEntry() != null)
      {
        this.setEntry(cfgConnectionRule.getEntry());
      }
      if (cfgConnectionRule.getResourceType() != null)
      {
        this.setResourceType(cfgConnectionRule.getResourceType());
      }
    }

    //getters & setters

    public ConnectionRuleAction getAction()
    {
      return action;
    }

    /**
     * Sets the action for the rule.
     * @param action
     */
    public ConnectionRule setAction(ConnectionRuleAction action)
    {
      this.action = action;
      return this;
    }

    public Integer getPriority()
    {
      return priority;
    }

    public int getPriorityAsInt()
    {
      // Unset gives 0, so an explicit priority 0 cannot be told apart from unset.
      return priority == null ? 0 : priority;
    }

    /**
     * Sets the priority for the rule to be applied.
     *
     * @param priority
     * @return
     */
    public ConnectionRule setPriority(Integer priority)
    {
      this.priority = priority;
      return this;
    }

    public String getName()
    {
      return name;
    }

    /**
     * Sets a display name for the rule.
     *
     * @param name
     * @return
     */
    public ConnectionRule setName(String name)
    {
      this.name = name;
      return this;
    }

    public String getProtocol()
    {
      return protocol;
    }

    /**
     * Sets the protocol to be filtered.
     *
     * @param protocol the protocol to be matched and filtered.
     * @return
     */
    public ConnectionRule setProtocol(String protocol)
    {
      this.protocol = protocol;
      return this;
    }

    public String getHost()
    {
      return host;
    }

    /**
     * Sets a host or hosts to be filtered.
     *
     * @param host the host or hosts to be filtered.
     */
    public ConnectionRule setHost(String host)
    {
      this.host = host;
      return this;
    }

    public Integer getPort()
    {
      return port;
    }

    /**
     * Sets a port to be filtered.
     * @param port
     * @return
     */
    public ConnectionRule setPort(Integer port)
    {
      this.port = port;
      return this;
    }

    public String getPath()
    {
      return path;
    }

    /**
     * Sets a path to be filtered.
     *
     * @param path a path to be filtered.
     * @return
     */
    public ConnectionRule setPath(String path)
    {
      this.path = path;
      return this;
    }

    public String getEntry()
    {
      return entry;
    }

    /**
     * Sets an entry to be filtered.
     *
     * @param entry the entry to be filtered.
     * @return
     */
    public ConnectionRule setEntry(String entry)
    {
      this.entry = entry;
      return this;
    }

    public Boolean getCaseSensitivePath()
    {
      return caseSensitivePath;
    }

    public boolean isCaseSensitivePath()
    {
      return getCaseSensitivePath() != null && getCaseSensitivePath();
    }

    /**
     * Sets the path matching to be case-sensitive.
     *
     * @param caseSensitivePath case-sensitive path matching.
     */
    public void setCaseSensitivePath(Boolean caseSensitivePath)
    {
      // Returns void, so unlike the other setters of this class it cannot be chained.
      this.caseSensitivePath = caseSensitivePath;
    }

    public ResourceType getResourceType()
    {
      return resourceType;
    }

    /**
     * Sets the resource type to be filtered.
     *
     * @param resourceType the resource type to be filtered.
     * @return
     */
    public ConnectionRule setResourceType(ResourceType resourceType)
    {
      this.resourceType = resourceType;
      return this;
    }
  }
}
