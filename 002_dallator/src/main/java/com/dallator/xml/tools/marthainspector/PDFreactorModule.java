/*
 * Holds the PDF conversion settings for the inspector as bean properties and opens the PDF
 * creation dialog for the loaded XML source. Setters compare the new value with the stored one. On
 * a change they store it and fire a property change carrying old and new values, and
 * setConformanceAndColorSpace also drives conformance and defaultColorSpace. initProperties
 * registers every property under one key prefix and gives the index-valued ones an option-list
 * converter. The constructor puts a CreatePdfAction into the action pool under "create-pdf". When
 * that action fires it calls createPDF, which gathers the source text, the source's system id and
 * a suggested output path, then shows a CreatePdfDialog built from them.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.util.Strings;
import com.dallator.util.ObjectUtils;
import com.dallator.util.action.ActionPool;
import com.dallator.util.action.StateAction;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertyRegistry;
import com.dallator.util.beans.ArrayFormat;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.tools.marthainspector.gui.CreatePdfDialog;
import com.dallator.xml.tools.marthainspector.gui.XMLSourceView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

/**
 * Bean owning the PDF settings and the create-PDF action; every change goes out through
 * firePropertyChange inherited from BeanObject, so anything listening to this bean sees each
 * setting as it changes.
 */
public class PDFreactorModule extends BeanObject
{

  /**
   * Key under which the constructor stores CreatePdfAction in the pool returned by getActions.
   */
  public static final String    CREATE_PDF_COMMAND                  = "create-pdf";


  /**
   * Option lists for the int-valued settings. Each int property stores a position in one of these
   * lists, and initProperties pairs each list with its property through addConverter; for example
   * encryption 2 is the "128 bit" entry and 0 is "None".
   */
  public static final ArrayFormat ENCRYPTION_OPTIONS                = new ArrayFormat(new String[] { "None", "40 bit", "128 bit" });
  public static final ArrayFormat CONFORMANCE_OPTIONS               = new ArrayFormat(new String[] { "PDF", "PDF/A-1a", "PDF/A-3a" });
  public static final ArrayFormat COLOR_SPACE_OPTIONS               = new ArrayFormat(new String[] { "RGB", "CMYK" });
  /**
   * Joins conformance and color space into one choice: indexes 0 to 2 line up with
   * CONFORMANCE_OPTIONS, and the fourth entry, index 3, is the extra CMYK case that
   * setConformanceAndColorSpace splits back into the two separate fields.
   */
  public static final ArrayFormat CONFORMANCE_AND_COLOR_SPACE_OPTIONS = new ArrayFormat(new String[] { "PDF", "PDF/A-1a", "PDF/A-3a", "PDF (CMYK)" });
  /**
   * pagesPerSheetDirection indexes these eight entries, 0 to 7, and starts at 0, "Right Down".
   */
  public static final ArrayFormat PAGES_PER_SHEET_DIRECTION_OPTIONS = new ArrayFormat(new String[] { "Right Down", "Left Down", "Right Up", "Left Up", "Down Right", "Down Left", "Up Right", "Up Left" });
  /**
   * Unlike the other lists this one is built with an extra argument of 1, and mergeMode likewise
   * starts at 1 rather than 0; keep the two in step if either changes.
   */
  public static final ArrayFormat MERGE_MODE_OPTIONS                = new ArrayFormat(new String[] { "Append", "Prepend", "Overlay", "Overlay Below" }, 1);
  public static final ArrayFormat OVERLAY_REPEAT_OPTIONS            = new ArrayFormat(new String[] { "None", "Last Page", "All Pages" });
  
  /**
   * Set once by the constructor; used to reach the source manager, main frame, icon pool and XML
   * container manager.
   */
  private Application           application;
  /**
   * Created with the module and filled by the constructor with the single create-PDF action;
   * getActions hands out this same pool.
   */
  private ActionPool            actions                             = new ActionPool();

  private boolean               createPDFDialogOptions;

  /**
   * licenseKeyEnabled and licenseKey are stored independently; neither setter reads or changes the
   * other, and the same holds for the stylesheet, script and merge pairs below.
   */
  private boolean               licenseKeyEnabled;
  /**
   * Defaults taken from PDFreactor constants, so a fresh module starts from the library's own
   * values until a setter changes them.
   */
  private String                licenseKey                          = PDFreactor.LICENSE_KEY_DEFAULT;

  private boolean                disableFontRegistration             = false;
  private boolean                cacheFonts                          = true;
  private String                fontCachePath                       = PDFreactor.FONT_CACHE_PATH_DEFAULT;
  private String                fontDirectory                       = "%system%";

  private String                baseURL                             = PDFreactor.BASE_URL_DEFAULT;
  private String                documentDefaultLanguage             = PDFreactor.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT;

  private boolean               userStylesheetEnabled;
  /**
   * Starts as an empty string, whereas userScript starts null; code reading these two must cope
   * with both.
   */
  private String                userStylesheet                      = "";

  private boolean userScriptEnabled;
  private String userScript;

  private String                author                              = PDFreactor.AUTHOR_DEFAULT;
  private String                creator                             = PDFreactor.CREATOR_DEFAULT;
  private String                keywords                            = PDFreactor.KEYWORDS_DEFAULT;
  private String                title                               = PDFreactor.TITLE_DEFAULT;
  private String                subject                             = PDFreactor.SUBJECT_DEFAULT;

  /**
   * Index into ENCRYPTION_OPTIONS; 0 is "None".
   */
  private int                   encryption                          = 0;
  private boolean               fullCompression                     = false;
  private String                ownerPassword                       = PDFreactor.OWNER_PASSWORD_DEFAULT;
  private String                userPassword                        = PDFreactor.USER_PASSWORD_DEFAULT;
  private boolean               addLinks                            = false;
  private boolean               addBookmarks                        = false;
  private boolean               addTags                             = false;
  private boolean               addPreviewImages                    = false;
  private boolean               addAttachments                      = false;
  private boolean               addOverprint                        = false;
  private boolean               addComments                         = false;
  private boolean               printDialogPrompt                   = false;
  private boolean               appendLog                           = false;
  private boolean               allowAnnotations                    = false;
  private boolean               allowAssembly                       = false;
  private boolean               allowCopy                           = false;
  private boolean               allowDegradedPrinting               = false;
  private boolean               allowFillIn                         = false;
  private boolean               allowModifyContents                 = false;
  private boolean               allowPrinting                       = false;
  private boolean               allowScreenReaders                  = false;

  private boolean               processingPreferenceSaveMemory;

  /**
   * conformance, defaultColorSpace and conformanceAndColorSpace overlap:
   * setConformanceAndColorSpace derives the other two from the combined value, but setConformance
   * and setDefaultColorSpace called directly do not update the combined field.
   */
  private int                   conformance                         = 0;
  /**
   * Starts at PDFreactor.COLOR_SPACE_DEFAULT and is overwritten with COLOR_SPACE_RGB or
   * COLOR_SPACE_CMYK whenever the combined choice changes.
   */
  private int                   defaultColorSpace                   = PDFreactor.COLOR_SPACE_DEFAULT;
  private int                   conformanceAndColorSpace            = 0;

  private boolean               disableFontEmbedding;
  /**
   * Like pageOrder and the pagesPerSheet strings below, starts null until a setter assigns it.
   */
  private String                fontFallback;
  private boolean               pixelsPerInchShrinkToFit;
  private String                pageOrder;
  /**
   * Columns and rows start at 0; their setters accept any int and store it as given.
   */
  private int                   pagesPerSheetColumns;
  private int                   pagesPerSheetRows;
  private String                pagesPerSheetSheetSize;
  private String                pagesPerSheetSheetMargin;
  private String                pagesPerSheetSpacing;
  private int                   pagesPerSheetDirection              = 0;

  private boolean               mergeEnabled;
  private String                mergeURL                            = PDFreactor.MERGE_URL_DEFAULT;
  private int                   mergeMode                           = 1;
  private int                   overlayRepeat                       = 0;

  /**
   * The application is assigned before the action is created because CreatePdfAction's constructor
   * reads the icon pool through module.getApplication(); swapping these two lines would make that
   * call see a null application.
   */
  public PDFreactorModule(Application application)
  {
    this.application = application;
    actions.putAction(CREATE_PDF_COMMAND, new CreatePdfAction(this));
  }

  /**
   * Used by CreatePdfAction to fetch its icon; returns the instance passed to the constructor.
   */
  public Application getApplication()
  {
    return application;
  }

  /*
   * PDFreactor Properties
   */

  public void setCreatePDFDialogOptions(boolean createPDFDialogOptions)
  {
    if (createPDFDialogOptions != this.createPDFDialogOptions)
    {
      this.createPDFDialogOptions = createPDFDialogOptions;
      // The comparison above lets execution reach here only on a real change, so after the
      // assignment the old value is the negation of the new one; that is why
      // !this.createPDFDialogOptions is passed as the old value. Every boolean setter in this
      // class follows the same pattern.
      firePropertyChange("createPDFDialogOptions", !this.createPDFDialogOptions, this.createPDFDialogOptions);
    }
  }

  public boolean getCreatePDFDialogOptions()
  {
    return createPDFDialogOptions;
  }

  public void setLicenseKeyEnabled(boolean licenseKeyEnabled)
  {
    if (licenseKeyEnabled != this.licenseKeyEnabled)
    {
      this.licenseKeyEnabled = licenseKeyEnabled;
      firePropertyChange("licenseKeyEnabled", !this.licenseKeyEnabled, this.licenseKeyEnabled);
    }
  }

  public boolean getLicenseKeyEnabled()
  {
    return licenseKeyEnabled;
  }

  public void setLicenseKey(String licenseKey)
  {
    // String setters decide with ObjectUtils.isEqual whether anything changed; only then is the
    // old value saved in a local before the field is overwritten, so the event can report both.
    if (!ObjectUtils.isEqual(licenseKey, this.licenseKey))
    {
      String oldLicenseKey = this.licenseKey;
      this.licenseKey = licenseKey;
      firePropertyChange("licenseKey", oldLicenseKey, licenseKey);
    }
  }

  public String getLicenseKey()
  {
    return licenseKey;
  }

  public void setDisableFontRegistration(boolean disableFontRegistration)
  {
    if (disableFontRegistration != this.disableFontRegistration)
    {
      this.disableFontRegistration = disableFontRegistration;
      firePropertyChange("disableFontRegistration", !this.disableFontRegistration, this.disableFontRegistration);
    }
  }

  public boolean getDisableFontRegistration()
  {
    return disableFontRegistration;
  }

  public void setCacheFonts(boolean cacheFonts)
  {
    if (cacheFonts != this.cacheFonts)
    {
      this.cacheFonts = cacheFonts;
      firePropertyChange("cacheFonts", !this.cacheFonts, this.cacheFonts);
    }
  }

  public boolean getCacheFonts()
  {
    return cacheFonts;
  }

  public void setFontCachePath(String fontCachePath)
  {
    if (!ObjectUtils.isEqual(fontCachePath, this.fontCachePath))
    {
      String oldFontCachePath = this.fontCachePath;
      this.fontCachePath = fontCachePath;
      firePropertyChange("fontCachePath", oldFontCachePath, fontCachePath);
    }
  }

  public String getFontCachePath()
  {
    return fontCachePath;
  }

  public void setFontDirectory(String fontDirectory)
  {
    if (!ObjectUtils.isEqual(fontDirectory, this.fontDirectory))
    {
      String oldFontDirectory = this.fontDirectory;
      this.fontDirectory = fontDirectory;
      firePropertyChange("fontDirectory", oldFontDirectory, fontDirectory);
    }
  }

  public String getFontDirectory()
  {
    return fontDirectory;
  }

  public void setBaseURL(String baseURL)
  {
    if (baseURL != this.baseURL)
    {
      String oldBaseURL = this.baseURL;
      this.baseURL = baseURL;
      firePropertyChange("baseURL", oldBaseURL, this.baseURL);
    }
  }

  public String getBaseURL()
  {
    return baseURL;
  }

  public void setDocumentDefaultLanguage(String documentDefaultLanguage)
  {
    if (documentDefaultLanguage != this.documentDefaultLanguage)
    {
      String oldDocumentDefaultLanguage = this.documentDefaultLanguage;
      this.documentDefaultLanguage = documentDefaultLanguage;
      firePropertyChange("documentDefaultLanguage", oldDocumentDefaultLanguage, this.documentDefaultLanguage);
    }
  }

  public String getDocumentDefaultLanguage()
  {
    return documentDefaultLanguage;
  }

  public void setUserStylesheetEnabled(boolean userStylesheetEnabled)
  {
    if (userStylesheetEnabled != this.userStylesheetEnabled)
    {
      this.userStylesheetEnabled = userStylesheetEnabled;
      firePropertyChange("userStylesheetEnabled", !this.userStylesheetEnabled, this.userStylesheetEnabled);
    }
  }

  public boolean getUserStylesheetEnabled()
  {
    return userStylesheetEnabled;
  }

  public void setUserStylesheet(String userStylesheet)
  {
    if (!ObjectUtils.isEqual(userStylesheet, this.userStylesheet))
    {
      String oldUserStylesheet = this.userStylesheet;
      this.userStylesheet = userStylesheet;
      firePropertyChange("userStylesheet", oldUserStylesheet, userStylesheet);
    }
  }

  public String getUserStylesheet()
  {
    return userStylesheet;
  }

  /**
   * This boolean setter, unlike the others, goes through ObjectUtils.isEqual and keeps the old
   * value in a local; the event still carries old and new values in the same order.
   */
  public void setUserScriptEnabled(boolean userScriptEnabled)
  {
    if (!ObjectUtils.isEqual(userScriptEnabled, this.userScriptEnabled))
    {
      boolean oldUserScriptEnabled = this.userScriptEnabled;
      this.userScriptEnabled = userScriptEnabled;
      firePropertyChange("userScriptEnabled", oldUserScriptEnabled, userScriptEnabled);
    }
  }

  public boolean getUserScriptEnabled()
  {
    return userScriptEnabled;
  }

  public void setUserScript(String userScript)
  {
    if (!ObjectUtils.isEqual(userScript, this.userScript))
    {
      String oldUserScript = this.userScript;
      this.userScript = userScript;
      firePropertyChange("userScript", oldUserScript, userScript);
    }
  }

  public String getUserScript()
  {
    return userScript;
  }

  public void setAuthor(String author)
  {
    if (!ObjectUtils.isEqual(author, this.author))
    {
      String oldAuthor = this.author;
      this.author = author;
      firePropertyChange("author", oldAuthor, author);
    }
  }

  public String getAuthor()
  {
    return author;
  }

  public void setCreator(String creator)
  {
    if (!ObjectUtils.isEqual(creator, this.creator))
    {
      String oldCreator = this.creator;
      this.creator = creator;
      firePropertyChange("creator", oldCreator, creator);
    }
  }

  public String getCreator()
  {
    return creator;
  }

  public void setKeywords(String keywords)
  {
    if (!ObjectUtils.isEqual(keywords, this.keywords))
    {
      String oldKeywords = this.keywords;
      this.keywords = keywords;
      firePropertyChange("keywords", oldKeywords, keywords);
    }
  }

  public String getKeywords()
  {
    return keywords;
  }

  public void setTitle(String title)
  {
    if (!ObjectUtils.isEqual(title, this.title))
    {
      String oldTitle = this.title;
      this.title = title;
      firePropertyChange("title", oldTitle, title);
    }
  }

  public String getTitle()
  {
    return title;
  }

  public void setSubject(String subject)
  {
    if (!ObjectUtils.isEqual(subject, this.subject))
    {
      String oldSubject = this.subject;
      this.subject = subject;
      firePropertyChange("subject", oldSubject, subject);
    }
  }

  public String getSubject()
  {
    return subject;
  }

  /**
   * Int setters save the old value before overwriting so the change event reports both; no check
   * is made against the matching option list, so any int is stored as given.
   */
  public void setEncryption(int encryption)
  {
    if (encryption != this.encryption)
    {
      int oldEncryption = this.encryption;
      this.encryption = encryption;
      firePropertyChange("encryption", oldEncryption, encryption);
    }
  }

  public int getEncryption()
  {
    return encryption;
  }

  public void setFullCompression(boolean fullCompression)
  {
    if (fullCompression != this.fullCompression)
    {
      this.fullCompression = fullCompression;
      firePropertyChange("fullCompression", !this.fullCompression, this.fullCompression);
    }
  }

  public boolean getFullCompression()
  {
    return fullCompression;
  }

  public void setOwnerPassword(String ownerPassword)
  {
    if (!ObjectUtils.isEqual(ownerPassword, this.ownerPassword))
    {
      String oldOwnerPassword = this.ownerPassword;
      this.ownerPassword = ownerPassword;
      firePropertyChange("ownerPassword", oldOwnerPassword, ownerPassword);
    }
  }

  public String getOwnerPassword()
  {
    return ownerPassword;
  }

  public void setUserPassword(String userPassword)
  {
    if (!ObjectUtils.isEqual(userPassword, this.userPassword))
    {
      String oldUserPassword = this.userPassword;
      this.userPassword = userPassword;
      firePropertyChange("userPassword", oldUserPassword, userPassword);
    }
  }

  public String getUserPassword()
  {
    return userPassword;
  }

  public void setAddLinks(boolean addLinks)
  {
    if (addLinks != this.addLinks)
    {
      this.addLinks = addLinks;
      firePropertyChange("addLinks", !this.addLinks, this.addLinks);
    }
  }

  public boolean getAddLinks()
  {
    return addLinks;
  }

  public void setAddBookmarks(boolean addBookmarks)
  {
    if (addBookmarks != this.addBookmarks)
    {
      this.addBookmarks = addBookmarks;
      firePropertyChange("addBookmarks", !this.addBookmarks, this.addBookmarks);
    }
  }

  public boolean getAddBookmarks()
  {
    return addBookmarks;
  }

  public void setAddTags(boolean addTags)
  {
    if (addTags != this.addTags)
    {
      this.addTags = addTags;
      firePropertyChange("addTags", !this.addTags, this.addTags);
    }
  }

  public boolean getAddTags()
  {
    return addTags;
  }

  public void setAddPreviewImages(boolean addPreviewImages)
  {
    if (addPreviewImages != this.addPreviewImages)
    {
      this.addPreviewImages = addPreviewImages;
      firePropertyChange("addPreviewImages", !this.addPreviewImages, this.addPreviewImages);
    }
  }

  public boolean getAddPreviewImages()
  {
    return addPreviewImages;
  }

  public void setAddAttachments(boolean addAttachments)
  {
    if (addAttachments != this.addAttachments)
    {
      this.addAttachments = addAttachments;
      firePropertyChange("addAttachments", !this.addAttachments, this.addAttachments);
    }
  }

  public boolean getAddAttachments()
  {
    return addAttachments;
  }

  public void setAddOverprint(boolean addOverprint)
  {
    if (addOverprint != this.addOverprint)
    {
      this.addOverprint = addOverprint;
      firePropertyChange("addOverprint", !this.addOverprint, this.addOverprint);
    }
  }

  public boolean getAddOverprint()
  {
    return addOverprint;
  }

  public void setAddComments(boolean addComments)
  {
    if (addComments != this.addComments)
    {
      this.addComments = addComments;
      firePropertyChange("addComments", !this.addComments, this.addComments);
    }
  }

  public boolean getAddComments()
  {
    return addComments;
  }

  public void setPrintDialogPrompt(boolean printDialogPrompt)
  {
    if (printDialogPrompt != this.printDialogPrompt)
    {
      this.printDialogPrompt = printDialogPrompt;
      firePropertyChange("printDialogPrompt", !this.printDialogPrompt, this.printDialogPrompt);
    }
  }

  public boolean getPrintDialogPrompt()
  {
    return printDialogPrompt;
  }

  public void setAppendLog(boolean appendLog)
  {
    if (appendLog != this.appendLog)
    {
      this.appendLog = appendLog;
      firePropertyChange("appendLog", !this.appendLog, this.appendLog);
    }
  }

  public boolean getAppendLog()
  {
    return appendLog;
  }

  public void setAllowAnnotations(boolean allowAnnotations)
  {
    if (allowAnnotations != this.allowAnnotations)
    {
      this.allowAnnotations = allowAnnotations;
      firePropertyChange("allowAnnotations", !this.allowAnnotations, this.allowAnnotations);
    }
  }

  public boolean getAllowAnnotations()
  {
    return allowAnnotations;
  }

  public void setAllowAssembly(boolean allowAssembly)
  {
    if (allowAssembly != this.allowAssembly)
    {
      this.allowAssembly = allowAssembly;
      firePropertyChange("allowAssembly", !this.allowAssembly, this.allowAssembly);
    }
  }

  public boolean getAllowAssembly()
  {
    return allowAssembly;
  }

  public void setAllowCopy(boolean allowCopy)
  {
    if (allowCopy != this.allowCopy)
    {
      this.allowCopy = allowCopy;
      firePropertyChange("allowCopy", !this.allowCopy, this.allowCopy);
    }
  }

  public boolean getAllowCopy()
  {
    return allowCopy;
  }

  public void setAllowDegradedPrinting(boolean allowDegradedPrinting)
  {
    if (allowDegradedPrinting != this.allowDegradedPrinting)
    {
      this.allowDegradedPrinting = allowDegradedPrinting;
      firePropertyChange("allowDegradedPrinting", !this.allowDegradedPrinting, this.allowDegradedPrinting);
    }
  }

  public boolean getAllowDegradedPrinting()
  {
    return allowDegradedPrinting;
  }

  public void setAllowFillIn(boolean allowFillIn)
  {
    if (allowFillIn != this.allowFillIn)
    {
      this.allowFillIn = allowFillIn;
      firePropertyChange("allowFillIn", !this.allowFillIn, this.allowFillIn);
    }
  }

  public boolean getAllowFillIn()
  {
    return allowFillIn;
  }

  public void setAllowModifyContents(boolean allowModifyContents)
  {
    if (allowModifyContents != this.allowModifyContents)
    {
      this.allowModifyContents = allowModifyContents;
      firePropertyChange("allowModifyContents", !this.allowModifyContents, this.allowModifyContents);
    }
  }

  public boolean getAllowModifyContents()
  {
    return allowModifyContents;
  }

  public void setAllowPrinting(boolean allowPrinting)
  {
    if (allowPrinting != this.allowPrinting)
    {
      this.allowPrinting = allowPrinting;
      firePropertyChange("allowPrinting", !this.allowPrinting, this.allowPrinting);
    }
  }

  public boolean getAllowPrinting()
  {
    return allowPrinting;
  }

  public void setAllowScreenReaders(boolean allowScreenReaders)
  {
    if (allowScreenReaders != this.allowScreenReaders)
    {
      this.allowScreenReaders = allowScreenReaders;
      firePropertyChange("allowScreenReaders", !this.allowScreenReaders, this.allowScreenReaders);
    }
  }

  public boolean getAllowScreenReaders()
  {
    return allowScreenReaders;
  }

  public void setProcessingPreferenceSaveMemory(boolean processingPreferenceSaveMemory)
  {
    if (processingPreferenceSaveMemory != this.processingPreferenceSaveMemory)
    {
      this.processingPreferenceSaveMemory = processingPreferenceSaveMemory;
      firePropertyChange("processingPreferenceSaveMemory", !this.processingPreferenceSaveMemory, this.processingPreferenceSaveMemory);
    }
  }

  public boolean getProcessingPreferenceSaveMemory()
  {
    return processingPreferenceSaveMemory;
  }

  public void setConformance(int conformance)
  {
    if (conformance != this.conformance)
    {
      int oldConformence = this.conformance;
      this.conformance = conformance;
      firePropertyChange("conformance", oldConformence, conformance);
    }
  }

  public int getConformance()
  {
    return conformance;
  }

  public void setDefaultColorSpace(int defaultColorSpace)
  {
    if (defaultColorSpace != this.defaultColorSpace)
    {
      int oldDefaultColorSpace = this.defaultColorSpace;
      this.defaultColorSpace = defaultColorSpace;
      firePropertyChange("defaultColorSpace", oldDefaultColorSpace, defaultColorSpace);
    }
  }

  public int getDefaultColorSpace()
  {
    return defaultColorSpace;
  }

  /**
   * Maps the combined choice onto conformance and defaultColorSpace, then records it and fires its
   * own event last. Listeners therefore see the conformance and color space events, each only if
   * that field actually changed, before the event for this property.
   */
  public void setConformanceAndColorSpace(int conformanceAndColorSpace)
  {
    if (conformanceAndColorSpace != this.conformanceAndColorSpace)
    {
      // Captured before the helper setters run; they write other fields only, so this remains the
      // true previous combined value.
      int oldConformanceAndColorSpace = this.conformanceAndColorSpace;
      // the last option is plain PDF with CMYK color space
      if (conformanceAndColorSpace >= CONFORMANCE_AND_COLOR_SPACE_OPTIONS.size() - 1)
      {
        // With four options the test is >= 3, so index 3 and anything larger take this branch;
        // conformance is forced to 0 so no PDF/A level from an earlier choice stays set alongside
        // CMYK. Example: 3 gives defaultColorSpace CMYK and conformance 0.
        setDefaultColorSpace(PDFreactor.COLOR_SPACE_CMYK);
        setConformance(0);
      }
      else
      {
        // Indexes below the last pass straight through as conformance: 1 gives conformance 1
        // ("PDF/A-1a") with RGB, 0 gives plain "PDF" with RGB. Going from 3 back to 0 therefore
        // also switches the color space back to RGB.
        setConformance(conformanceAndColorSpace);
        setDefaultColorSpace(PDFreactor.COLOR_SPACE_RGB);
      }

      // Stored only after both helper setters have run, so a listener on this property finds
      // conformance and defaultColorSpace already updated.
      this.conformanceAndColorSpace = conformanceAndColorSpace;
      firePropertyChange("conformanceAndColorSpace", oldConformanceAndColorSpace, conformanceAndColorSpace);
    }
  }

  public int getConformanceAndColorSpace()
  {
    return conformanceAndColorSpace;
  }

  public void setDisableFontEmbedding(boolean disableFontEmbedding)
  {
    if (disableFontEmbedding != this.disableFontEmbedding)
    {
      this.disableFontEmbedding = disableFontEmbedding;
      firePropertyChange("disableFontEmbedding", !this.disableFontEmbedding, this.disableFontEmbedding);
    }
  }

  public boolean getDisableFontEmbedding()
  {
    return disableFontEmbedding;
  }

  public void setFontFallback(String fontFallback)
  {
    if (fontFallback != this.fontFallback)
    {
      String oldFontFallback = this.fontFallback;
      this.fontFallback = fontFallback;
      firePropertyChange("fontFallback", oldFontFallback, this.fontFallback);
    }
  }

  public String getFontFallback()
  {
    return fontFallback;
  }

  public void setPixelsPerInchShrinkToFit(boolean pixelsPerInchShrinkToFit)
  {
    if (pixelsPerInchShrinkToFit != this.pixelsPerInchShrinkToFit)
    {
      this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
      firePropertyChange("pixelsPerInchShrinkToFit", !this.pixelsPerInchShrinkToFit, this.pixelsPerInchShrinkToFit);
    }
  }

  public boolean getPixelsPerInchShrinkToFit()
  {
    return pixelsPerInchShrinkToFit;
  }


  public void setPageOrder(String pageOrder)
  {
    if (pageOrder != this.pageOrder)
    {
      String oldPageOrder = this.pageOrder;
      this.pageOrder = pageOrder;
      firePropertyChange("pageOrder", oldPageOrder, this.pageOrder);
    }
  }

  public String getPageOrder()
  {
    return pageOrder;
  }

  public void setPagesPerSheetColumns(int pagesPerSheetColumns)
  {
    if (pagesPerSheetColumns != this.pagesPerSheetColumns)
    {
      int oldPagesPerSheetColumns = this.pagesPerSheetColumns;
      this.pagesPerSheetColumns = pagesPerSheetColumns;
      firePropertyChange("pagesPerSheetColumns", oldPagesPerSheetColumns, this.pagesPerSheetColumns);
    }
  }

  public int getPagesPerSheetColumns()
  {
    return pagesPerSheetColumns;
  }

  public void setPagesPerSheetRows(int pagesPerSheetRows)
  {
    if (pagesPerSheetRows != this.pagesPerSheetRows)
    {
      int oldPagesPerSheetRows = this.pagesPerSheetRows;
      this.pagesPerSheetRows = pagesPerSheetRows;
      firePropertyChange("pagesPerSheetRows", oldPagesPerSheetRows, this.pagesPerSheetRows);
    }
  }

  public int getPagesPerSheetRows()
  {
    return pagesPerSheetRows;
  }

  public void setPagesPerSheetSheetSize(String pagesPerSheetSheetSize)
  {
    if (pagesPerSheetSheetSize != this.pagesPerSheetSheetSize)
    {
      String oldPagesPerSheetSheetSize = this.pagesPerSheetSheetSize;
      this.pagesPerSheetSheetSize = pagesPerSheetSheetSize;
      firePropertyChange("pagesPerSheetSheetSize", oldPagesPerSheetSheetSize, this.pagesPerSheetSheetSize);
    }
  }

  public String getPagesPerSheetSheetSize()
  {
    return pagesPerSheetSheetSize;
  }

  public void setPagesPerSheetSheetMargin(String pagesPerSheetSheetMargin)
  {
    if (pagesPerSheetSheetMargin != this.pagesPerSheetSheetMargin)
    {
      String oldPagesPerSheetSheetMargin = this.pagesPerSheetSheetMargin;
      this.pagesPerSheetSheetMargin = pagesPerSheetSheetMargin;
      firePropertyChange("pagesPerSheetSheetMargin", oldPagesPerSheetSheetMargin, this.pagesPerSheetSheetMargin);
    }
  }

  public String getPagesPerSheetSheetMargin()
  {
    return pagesPerSheetSheetMargin;
  }

  public void setPagesPerSheetSpacing(String pagesPerSheetSpacing)
  {
    if (pagesPerSheetSpacing != this.pagesPerSheetSpacing)
    {
      String oldPagesPerSheetSpacing = this.pagesPerSheetSpacing;
      this.pagesPerSheetSpacing = pagesPerSheetSpacing;
      firePropertyChange("pagesPerSheetSpacing", oldPagesPerSheetSpacing, this.pagesPerSheetSpacing);
    }
  }

  public String getPagesPerSheetSpacing()
  {
    return pagesPerSheetSpacing;
  }

  public void setPagesPerSheetDirection(int pagesPerSheetDirection)
  {
    if (pagesPerSheetDirection != this.pagesPerSheetDirection)
    {
      int oldPagesPerSheetDirection = this.pagesPerSheetDirection;
      this.pagesPerSheetDirection = pagesPerSheetDirection;
      firePropertyChange("pagesPerSheetDirection", oldPagesPerSheetDirection, this.pagesPerSheetDirection);
    }
  }

  public int getPagesPerSheetDirection()
  {
    return pagesPerSheetDirection;
  }

  public void setMergeEnabled(boolean mergeEnabled)
  {
    if (mergeEnabled != this.mergeEnabled)
    {
      this.mergeEnabled = mergeEnabled;
      firePropertyChange("mergeEnabled", !this.mergeEnabled, this.mergeEnabled);
    }
  }

  public boolean getMergeEnabled()
  {
    return mergeEnabled;
  }

  public void setMergeURL(String mergeURL)
  {
    if (!ObjectUtils.isEqual(mergeURL, this.mergeURL))
    {
      String oldMergeURL = this.mergeURL;
      this.mergeURL = mergeURL;
      firePropertyChange("mergeURL", oldMergeURL, mergeURL);
    }
  }

  public String getMergeURL()
  {
    return mergeURL;
  }

  public void setMergeMode(int mergeMode)
  {
    if (mergeMode != this.mergeMode)
    {
      int oldMergeMode = this.mergeMode;
      this.mergeMode = mergeMode;
      firePropertyChange("mergeMode", oldMergeMode, this.mergeMode);
    }
  }

  public int getMergeMode()
  {
    return mergeMode;
  }
  
  public void setOverlayRepeat(int overlayRepeat)
  {
    if (overlayRepeat != this.overlayRepeat)
    {
      int oldOverlayRepeat = this.overlayRepeat;
      this.overlayRepeat = overlayRepeat;
      firePropertyChange("overlayRepeat", oldOverlayRepeat, this.overlayRepeat);
    }
  }

  public int getOverlayRepeat()
  {
    return overlayRepeat;
  }

  /*
   * Special operations
   */

  public void initProperties(BeanPropertyRegistry registry)
  {
    // The property names passed here must match the bean getter and setter names exactly, for
    // example "licenseKey" for getLicenseKey and setLicenseKey. All keys share the
    // "dallator.mi.PDFreactor." prefix.
    registry.addProperty("dallator.mi.PDFreactor.", this, "createPDFDialogOptions");

    registry.addProperty("dallator.mi.PDFreactor.", this, "licenseKeyEnabled");
    registry.addProperty("dallator.mi.PDFreactor.", this, "licenseKey");

    registry.addProperty("dallator.mi.PDFreactor.", this, "disableFontRegistration");
    registry.addProperty("dallator.mi.PDFreactor.", this, "cacheFonts");
    registry.addProperty("dallator.mi.PDFreactor.", this, "fontCachePath");
    registry.addProperty("dallator.mi.PDFreactor.", this, "fontDirectory");

    registry.addProperty("dallator.mi.PDFreactor.", this, "baseURL");
    registry.addProperty("dallator.mi.PDFreactor.", this, "documentDefaultLanguage");

    registry.addProperty("dallator.mi.PDFreactor.", this, "userStylesheetEnabled");
    registry.addProperty("dallator.mi.PDFreactor.", this, "userStylesheet");

    registry.addProperty("dallator.mi.PDFreactor.", this, "userScriptEnabled");
    registry.addProperty("dallator.mi.PDFreactor.", this, "userScript");

    registry.addProperty("dallator.mi.PDFreactor.", this, "author");
    registry.addProperty("dallator.mi.PDFreactor.", this, "creator");
    registry.addProperty("dallator.mi.PDFreactor.", this, "keywords");
    registry.addProperty("dallator.mi.PDFreactor.", this, "title");
    registry.addProperty("dallator.mi.PDFreactor.", this, "subject");

    // Seven properties get a converter pairing an option list with the same property name under
    // the same prefix: encryption, conformance, conformanceAndColorSpace, defaultColorSpace,
    // pagesPerSheetDirection, mergeMode and overlayRepeat. pagesPerSheetColumns and
    // pagesPerSheetRows stay plain ints.
    registry.addProperty("dallator.mi.PDFreactor.", this, "encryption");
    registry.addConverter("dallator.mi.PDFreactor.", ENCRYPTION_OPTIONS, "encryption");
    registry.addProperty("dallator.mi.PDFreactor.", this, "fullCompression");
    registry.addProperty("dallator.mi.PDFreactor.", this, "ownerPassword");
    registry.addProperty("dallator.mi.PDFreactor.", this, "userPassword");
    registry.addProperty("dallator.mi.PDFreactor.", this, "addLinks");
    registry.addProperty("dallator.mi.PDFreactor.", this, "addBookmarks");
    registry.addProperty("dallator.mi.PDFreactor.", this, "addTags");
    registry.addProperty("dallator.mi.PDFreactor.", this, "addPreviewImages");
    registry.addProperty("dallator.mi.PDFreactor.", this, "addAttachments");
    registry.addProperty("dallator.mi.PDFreactor.", this, "addOverprint");
    registry.addProperty("dallator.mi.PDFreactor.", this, "addComments");
    registry.addProperty("dallator.mi.PDFreactor.", this, "printDialogPrompt");
    registry.addProperty("dallator.mi.PDFreactor.", this, "appendLog");

    registry.addProperty("dallator.mi.PDFreactor.", this, "allowAnnotations");
    registry.addProperty("dallator.mi.PDFreactor.", this, "allowAssembly");
    registry.addProperty("dallator.mi.PDFreactor.", this, "allowCopy");
    registry.addProperty("dallator.mi.PDFreactor.", this, "allowDegradedPrinting");
    registry.addProperty("dallator.mi.PDFreactor.", this, "allowFillIn");
    registry.addProperty("dallator.mi.PDFreactor.", this, "allowModifyContents");
    registry.addProperty("dallator.mi.PDFreactor.", this, "allowPrinting");
    registry.addProperty("dallator.mi.PDFreactor.", this, "allowScreenReaders");

    registry.addProperty("dallator.mi.PDFreactor.", this, "processingPreferenceSaveMemory");

    registry.addProperty("dallator.mi.PDFreactor.", this, "conformance");
    // conformance, conformanceAndColorSpace and defaultColorSpace are registered separately; since
    // setConformanceAndColorSpace also writes the other two, when all three are set one after
    // another the later calls decide the final conformance and color space.
    registry.addProperty("dallator.mi.PDFreactor.", this, "conformanceAndColorSpace");
    registry.addConverter("dallator.mi.PDFreactor.", CONFORMANCE_OPTIONS, "conformance");
    registry.addConverter("dallator.mi.PDFreactor.", CONFORMANCE_AND_COLOR_SPACE_OPTIONS, "conformanceAndColorSpace");
    registry.addProperty("dallator.mi.PDFreactor.", this, "defaultColorSpace");
    registry.addConverter("dallator.mi.PDFreactor.", COLOR_SPACE_OPTIONS, "defaultColorSpace");

    registry.addProperty("dallator.mi.PDFreactor.", this, "disableFontEmbedding");
    registry.addProperty("dallator.mi.PDFreactor.", this, "fontFallback");
    registry.addProperty("dallator.mi.PDFreactor.", this, "pixelsPerInchShrinkToFit");

    registry.addProperty("dallator.mi.PDFreactor.", this, "pageOrder");
    registry.addProperty("dallator.mi.PDFreactor.", this, "pagesPerSheetColumns");
    registry.addProperty("dallator.mi.PDFreactor.", this, "pagesPerSheetRows");
    registry.addProperty("dallator.mi.PDFreactor.", this, "pagesPerSheetSheetSize");
    registry.addProperty("dallator.mi.PDFreactor.", this, "pagesPerSheetSheetMargin");
    registry.addProperty("dallator.mi.PDFreactor.", this, "pagesPerSheetSpacing");
    registry.addProperty("dallator.mi.PDFreactor.", this, "pagesPerSheetDirection");
    registry.addConverter("dallator.mi.PDFreactor.", PAGES_PER_SHEET_DIRECTION_OPTIONS, "pagesPerSheetDirection");

    registry.addProperty("dallator.mi.PDFreactor.", this, "mergeEnabled");
    registry.addProperty("dallator.mi.PDFreactor.", this, "mergeURL");
    registry.addProperty("dallator.mi.PDFreactor.", this, "mergeMode");
    registry.addConverter("dallator.mi.PDFreactor.", MERGE_MODE_OPTIONS, "mergeMode");
    registry.addProperty("dallator.mi.PDFreactor.", this, "overlayRepeat");
    registry.addConverter("dallator.mi.PDFreactor.", OVERLAY_REPEAT_OPTIONS, "overlayRepeat");
  }

  /**
   * Returns the pool built in the constructor, holding CreatePdfAction under CREATE_PDF_COMMAND.
   */
  public ActionPool getActions()
  {
    return actions;
  }


  /*
   * Command Handling
   */

  private URL getDefaultDirectoryURL()
  {
    // Starting directory for the output path. It is the last file used in a dialog when one is
    // recorded and converts to a URL, otherwise the user's home directory. Any exception while
    // asking the source manager is printed and leads to the same home fallback.
    try
    {
      String lastDialogFile = application.getXMLSourceManager().getLastDialogFile();
      // Null and empty both count as no previous file.
      if (lastDialogFile != null && lastDialogFile.length() > 0)
      {
        URL url = UrlUtil.fileUrl(lastDialogFile);
        // A null result from fileUrl also falls through to the home directory.
        if (url != null)
        {
          return url;
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return UrlUtil.fileUrl(System.getProperty("user.home"));
  }

  /**
   * Turns the source system id into a file name with its extension replaced by .pdf; null input,
   * an empty path and any exception all return "default.pdf".
   */
  private String suggestedPdfFileName(String systemId)
  {
    try
    {
      if (systemId == null)
      {
        return "default.pdf";
      }

      // The system id must parse as an absolute URL; a bare path without a scheme throws
      // MalformedURLException, which the catch below turns into "default.pdf".
      URL url = new URL(systemId);
      String path = url.getPath();
      // A URL whose path is empty, such as a bare host with nothing after it, yields
      // "default.pdf".
      if (path != null && path.length() > 0)
      {
        // File serves only to take the last path segment; percent escapes from the URL path are
        // not decoded, so "my%20file.xml" becomes "my%20file.pdf".
        File file = new File(path);

        String name = file.getName();

        // Only the last dot counts: "report.xml" becomes "report.pdf", "archive.tar.gz" becomes
        // "archive.tar.pdf", and "README" with no dot becomes "README.pdf". A leading dot as in
        // ".hidden" leaves an empty base and gives ".pdf".
        int lastDotIndex = name.lastIndexOf('.');
        if (lastDotIndex != -1)
        {
          name = name.substring(0, lastDotIndex);
        }

        return name + ".pdf";
      }
      else
      {
        return "default.pdf";
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return "default.pdf";
    }
  }

  /**
   * Joins the default directory and the suggested name through UrlUtil.toFile and returns the
   * result as a path string; on any failure it falls back to the bare "default.pdf", which carries
   * no directory.
   */
  private String pdfOutputPath(String systemId)
  {
    try
    {
      // The directory and the name are resolved independently; each has its own fallback, so this
      // catch only sees failures from toFile or toString.
      URL defaultDirectoryURL = getDefaultDirectoryURL();
      File file = UrlUtil.toFile(defaultDirectoryURL, suggestedPdfFileName(systemId));
      return file.toString();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return "default.pdf";
    }
  }

  /**
   * Text handed to the dialog: the source view's text once the view has been initialized,
   * otherwise the content of the current XML container's first snapshot with line breaks
   * normalized to LF, and null if there is no container or reading fails.
   */
  private String getSourceText()
  {
    XMLSourceView xmlSourceView = application.getMainFrame().getInspectPanel().getXmlSourceView();

    // The view is checked first, so an initialized view takes precedence over the container
    // content.
    if (xmlSourceView.isInitialized())
    {
      return xmlSourceView.getText();
    }
    else
    {
      ProcessingResult processingResult = application.getXMLContainerManager().getXMLContainer();
      if (processingResult != null)
      {
        try
        {
          String result = processingResult.getFirstSnapshot().getContent();
          return Strings.normalizeLineBreaksToLf(result);
        }
        catch (Exception ex)
        {
          // The failure is printed and null returned; createPDF passes that null on to the dialog
          // unchanged.
          ex.printStackTrace();
          return null;
        }
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Opens the dialog only when the source manager reports state 2; in any other state the command
   * does nothing. Source text and output path are computed before the dialog is built and passed
   * in as fixed values.
   */
  public void createPDF()
  {
    if (application.getXMLSourceManager().getState() == 2)
    {
      // The system id feeds both the suggested file name and the dialog itself.
      String systemId = application.getXMLSourceManager().getXMLSource().getSystemId();
    
      String sourceText = getSourceText();
      // The dialog is owned by the main frame and receives the application, the source text, which
      // may be null, the system id and the full output path.
      CreatePdfDialog dlg = new CreatePdfDialog(application.getMainFrame(), application, sourceText, systemId, pdfOutputPath(systemId));
      dlg.setVisible(true);
    }
  }

  /**
   * Action bound to one module, labelled "Create PDF" with the createPdf.gif icon from the
   * application's icon pool; triggering it calls the module's createPDF.
   */
  static public class CreatePdfAction extends StateAction
  {
    /**
     * Fixed at construction; all the work is delegated to it.
     */
    private PDFreactorModule module;

    public CreatePdfAction(PDFreactorModule module)
    {
      super("Create PDF");
      this.module = module;
      // Reads the icon through the module's application, which is why the module must assign its
      // application before building this action.
      this.setSmallIcon(module.getApplication().getIconPool().getIcon("createPdf.gif"));
      this.setLongDescription("Create PDF");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The event itself is ignored; createPDF decides from the source state whether anything
      // opens.
      module.createPDF();
    }
  }

}
