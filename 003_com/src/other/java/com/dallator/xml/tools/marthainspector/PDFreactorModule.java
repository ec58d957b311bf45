/*
 * Holds the PDF creation settings of the inspector as observable bean properties and opens the PDF
 * dialog from them. The constructor registers a CreatePDFAction in the module's own
 * ActionRegistry, and invoking that action calls createPDF. createPDF runs only when the source
 * manager reports state 2. It then collects the current XML text, the source's system id and a
 * suggested output path, and hands them with the application to a CreatePDFDialog. The suggested
 * path joins the last file dialog location with a name derived from the source URL, and each step
 * falls back to "default.pdf" or the home directory on failure.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.security.SecurityContext;
import com.dallator.util.action.ActionRegistry;
import com.dallator.util.action.BaseAction;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.OptionList;
import com.dallator.util.beans.PropertyRegistry;
import com.dallator.util.beans.ValueNameMap;
import com.dallator.util.StringUtil;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.container.XMLContainer;
import com.dallator.xml.tools.marthainspector.gui.CreatePDFDialog;
import com.dallator.xml.tools.marthainspector.gui.XMLSourceView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

/**
 * Settings bean for PDF creation: every setter fires a property change only when the value
 * actually changes, and initProperties exposes each property under the
 * "dallator.mi.PDFreactor." prefix so the registry can persist and bind it.
 */
public class PDFreactorModule extends BeanObject {

    /**
     * Key under which the constructor adds the create action to the module's ActionRegistry, so
     * code that looks the action up through getActions must use this same id.
     */
    public final static String createPdfActionId = "create-pdf";
    /**
     * Position in this list is the value of the encryption field, so index 0 "None" matches that
     * field's default of 0.
     */
    public final static OptionList encryptionLevelOptions = new OptionList(new String[] {"None", "40 bit", "128 bit"});
    /**
     * Conformance values are not contiguous (0 to 8, 21 to 26, 41, 61 to 63), so names are looked
     * up by key here rather than by list position as in the OptionLists.
     */
    public final static ValueNameMap conformanceNames = new ValueNameMap();
    /**
     * Index 1 ("CMYK") is the value setConformanceAndColorSpace writes to defaultColorSpace for
     * its last option, and index 0 ("RGB") is written for all the others.
     */
    public final static OptionList colorSpaceOptions = new OptionList(new String[] {"RGB", "CMYK"});
    /**
     * Four entries, so getOptionCount() - 1 is 3 and only "PDF (CMYK)" takes the CMYK branch in
     * setConformanceAndColorSpace; the first three indices double as conformance keys.
     */
    public final static OptionList conformanceAndColorSpaceOptions = new OptionList(new String[] {"PDF", "PDF/A-1a", "PDF/A-3a", "PDF (CMYK)"});
    /**
     * Labels for pagesPerSheetDirection, looked up by list position; the default 0 shows as "Right
     * Down".
     */
    public final static OptionList pageDirectionOptions = new OptionList(new String[] {"Right Down", "Left Down", "Right Up", "Left Up", "Down Right", "Down Left", "Up Right", "Up Left"});
    /**
     * The second argument makes this list start its indices at 1, so "Append" is 1; the mergeMode
     * field defaults to 1 for that reason.
     */
    public final static OptionList mergeModeOptions = new OptionList(new String[] {"Append", "Prepend", "Overlay", "Overlay Below"}, 1);
    /**
     * Labels for overlayRepeat; position 0 "None" is that field's default.
     */
    public final static OptionList overlayRepeatOptions = new OptionList(new String[] {"None", "Last Page", "All Pages"});

    static {
        // Keys are not in name order: PDF/A-3a is 2 while PDF/A-2a is 3, so code that needs a
        // conformance value must use these keys rather than counting through the names.
        conformanceNames.put(Integer.valueOf(0), "PDF");
        conformanceNames.put(Integer.valueOf(1), "PDF/A-1a");
        conformanceNames.put(Integer.valueOf(4), "PDF/A-1b");
        conformanceNames.put(Integer.valueOf(3), "PDF/A-2a");
        conformanceNames.put(Integer.valueOf(6), "PDF/A-2b");
        conformanceNames.put(Integer.valueOf(8), "PDF/A-2u");
        conformanceNames.put(Integer.valueOf(2), "PDF/A-3a");
        conformanceNames.put(Integer.valueOf(5), "PDF/A-3b");
        conformanceNames.put(Integer.valueOf(7), "PDF/A-3u");
        // The PDF/X names occupy keys 21 to 26, again out of name order (the 2003 variant of X-1A
        // is 23, X-3 2002 is 22).
        conformanceNames.put(Integer.valueOf(21), "PDF/X-1A 2001");
        conformanceNames.put(Integer.valueOf(23), "PDF/X-1A 2003");
        conformanceNames.put(Integer.valueOf(22), "PDF/X-3 2002" );
        conformanceNames.put(Integer.valueOf(24), "PDF/X-3 2003" );
        conformanceNames.put(Integer.valueOf(25), "PDF/X-4");
        conformanceNames.put(Integer.valueOf(26), "PDF/X-4p");
        // The PDF/UA-1 names use key 41 alone and 61 to 63 combined with the PDF/A levels, so a
        // value outside these keys has no entry in this map.
        conformanceNames.put(Integer.valueOf(41), "PDF/UA-1");
        conformanceNames.put(Integer.valueOf(61), "PDF/A-1a & PDF/UA-1");
        conformanceNames.put(Integer.valueOf(62), "PDF/A-2a & PDF/UA-1");
        conformanceNames.put(Integer.valueOf(63), "PDF/A-3a & PDF/UA-1");
    }


    /**
     * Set once by the constructor and read by the action, the path helpers and createPDF; a null
     * value makes the constructor fail when CreatePDFAction asks it for the icon pool.
     */
    private Application application;

    /**
     * Created during field initialization, which Java runs before the constructor body, so the
     * registry already exists when the constructor adds the create action to it.
     */
    private ActionRegistry actions = new ActionRegistry();

    /**
     * Plain persisted flag with a default of false; nothing in this class reads it besides its
     * getter.
     */
    private boolean createPDFDialogOptions;

    // license key
    private boolean licenseKeyEnabled;
    /**
     * Starts from the library default; whether the key is used depends on licenseKeyEnabled, which
     * is kept as a separate property.
     */
    private String licenseKey = PDFreactor.LICENSE_KEY_DEFAULT;

    /**
     * Font settings start with registration allowed, caching on and no cache or font folder chosen
     * (both File fields null).
     */
    private boolean disableFontRegistration = false;
    private boolean cacheFonts  = true;
    private File fontCachePath = null;
    private File fontDirectory = null;

    /**
     * Both strings start from the library's defaults and are compared by reference in their
     * setters.
     */
    private String baseURL = PDFreactor.BASE_URL_DEFAULT;
    private String documentDefaultLanguage = PDFreactor.DOCUMENT_DEFAULT_LANGUAGE_DEFAULT;

    private boolean userStylesheetEnabled;
    /**
     * Starts as an empty string, whereas userScript below starts as null, so code reading these
     * two must cope with different "unset" values.
     */
    private String userStylesheet = "";

    private boolean userScriptEnabled;
    private String userScript;

    /**
     * Document metadata strings, each initialized from the matching library default.
     */
    private String author = PDFreactor.AUTHOR_DEFAULT;
    private String creator = PDFreactor.CREATOR_DEFAULT;
    private String keywords = PDFreactor.KEYWORDS_DEFAULT;
    private String title = PDFreactor.TITLE_DEFAULT;
    private String subject = PDFreactor.SUBJECT_DEFAULT;

    /**
     * Index into encryptionLevelOptions: 0 none, 1 for 40 bit, 2 for 128 bit.
     */
    private int encryption = 0;
    /**
     * Compression is off and both passwords start from the library defaults; the encryption level
     * itself is the separate encryption index.
     */
    private boolean fullCompression = false;
    private String ownerPassword = PDFreactor.OWNER_PASSWORD_DEFAULT;
    private String userPassword = PDFreactor.USER_PASSWORD_DEFAULT;

    /**
     * Every content option below starts as false until a setter or the property registry changes
     * it.
     */
    private boolean addLinks = false;
    private boolean addBookmarks = false;
    private boolean addTags = false;
    private boolean addPreviewImages = false;
    private boolean addAttachments = false;
    private boolean addOverprint = false;
    private boolean addComments = false;

    private boolean printDialogPrompt = false;
    private boolean appendLog = false;

    /**
     * All permission flags start as false.
     */
    private boolean allowAnnotations = false;
    private boolean allowAssembly = false;
    private boolean allowCopy = false;
    private boolean allowDegradedPrinting = false;
    private boolean allowFillIn = false;
    private boolean allowModifyContents = false;
    private boolean allowPrinting = false;
    private boolean allowScreenReaders = false;

    private boolean processingPreferenceSaveMemory;

    /**
     * Value 0 appears as "PDF" in conformanceNames, and 0 in defaultColorSpace is "RGB" in
     * colorSpaceOptions, which together agree with conformanceAndColorSpace index 0.
     */
    private int conformance = 0;
    private int defaultColorSpace = 0;

    /**
     * Index into conformanceAndColorSpaceOptions. Its setter keeps conformance and
     * defaultColorSpace in step, but setting those two directly does not update this value.
     */
    private int conformanceAndColorSpace = 0;

    /**
     * These three have no explicit initializer, so they start as false, null and false.
     */
    private boolean disableFontEmbedding;
    private String fontFallback;
    private boolean pixelsPerInchShrinkToFit;

    /**
     * Pages-per-sheet settings: the strings start as null and columns and rows start at 0, and the
     * String setters compare them by reference.
     */
    private String pageOrder;
    private int pagesPerSheetColumns;
    private int pagesPerSheetRows;
    private String pagesPerSheetSheetSize;
    private String pagesPerSheetSheetMargin;
    private String pagesPerSheetSpacing;
    /**
     * Index into pageDirectionOptions, 0 to 7.
     */
    private int pagesPerSheetDirection = 0;

    /**
     * Starts as false; changed only through setEnableDebugMode or the registry.
     */
    private boolean enableDebugMode;

    /**
     * Three separate colour-profile properties; only colorProfileFile can be set back to null,
     * because the URL and name setters ignore null.
     */
    private File colorProfileFile;
    private URL colorProfileUrl;
    private String colorProfileName;

    /**
     * Merging starts disabled, with the library's default merge URL.
     */
    private boolean mergeEnabled;
    private String mergeURL = PDFreactor.MERGE_URL_DEFAULT;
    /**
     * Index into mergeModeOptions, whose first option is 1, so 0 is not a valid choice.
     */
    private int mergeMode = 1;
    /**
     * Index into overlayRepeatOptions, where 0 is "None".
     */
    private int overlayRepeat = 0;

    /**
     * Starts as false; its setter also prints a line to standard output on each change.
     */
    private boolean disableSystemFonts;


    /**
     * Assigns the application and then registers the single create action; any state the action
     * needs must be set before that registration.
     */
    public PDFreactorModule(Application application) {
        this.application = application;
        // This action reads getApplication(), so the application field has to be assigned before
        // this line.
        actions.addAction(createPdfActionId, new CreatePDFAction(this));
    }

    /**
     * Used by CreatePDFAction to reach the icon pool, so it must return a non-null application by
     * the time the action is created.
     */
    public Application getApplication() {
        return application;
    }

    public void setCreatePDFDialogOptions(boolean createPDFDialogOptions) {
        if (createPDFDialogOptions != this.createPDFDialogOptions) {
            this.createPDFDialogOptions = createPDFDialogOptions;
            // The field already holds the new value, so its negation is the old one; this works
            // only because the guard has proved the value changed.
            firePropertyChange("createPDFDialogOptions", !this.createPDFDialogOptions, this.createPDFDialogOptions);
        }
    }

    /**
     * Plain getter; like the other getters here it returns the field without copying or
     * defaulting.
     */
    public boolean getCreatePDFDialogOptions() {
        return createPDFDialogOptions;
    }

    /**
     * Same guarded boolean pattern as the setter above: no event when the value is unchanged.
     */
    public void setLicenseKeyEnabled(boolean licenseKeyEnabled) {
        if (licenseKeyEnabled != this.licenseKeyEnabled) {
            this.licenseKeyEnabled = licenseKeyEnabled;
            firePropertyChange("licenseKeyEnabled", !this.licenseKeyEnabled, this.licenseKeyEnabled);
        }
    }

    public boolean getLicenseKeyEnabled() {
        return licenseKeyEnabled;
    }

    /**
     * Compares contents through ObjectUtils.areEqual, so assigning an equal key held in a
     * different String object fires nothing, unlike the reference checks in setBaseURL.
     */
    public void setLicenseKey(String licenseKey) {
        if (!ObjectUtils.areEqual(licenseKey, this.licenseKey)) {
            String old = this.licenseKey;
            this.licenseKey = licenseKey;
            firePropertyChange("licenseKey", old, licenseKey);
        }
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Guarded like the other boolean setters; the event carries the flipped field as the old
     * value.
     */
    public void setDisableFontRegistration(boolean disableFontRegistration) {
        if (disableFontRegistration != this.disableFontRegistration) {
            this.disableFontRegistration = disableFontRegistration;
            firePropertyChange("disableFontRegistration", !this.disableFontRegistration, this.disableFontRegistration);
        }
    }

    public boolean getDisableFontRegistration() {
        return disableFontRegistration;
    }

    public void setCacheFonts(boolean cacheFonts) {
        if (cacheFonts != this.cacheFonts) {
            this.cacheFonts = cacheFonts;
            firePropertyChange("cacheFonts", !this.cacheFonts, this.cacheFonts);
        }
    }

    public boolean getCacheFonts() {
        return cacheFonts;
    }

    /**
     * Uses value equality, so a new File for the same path is not treated as a change;
     * setColorProfileFile compares by reference instead.
     */
    public void setFontCachePath(File fontCachePath) {
        if (!ObjectUtils.areEqual(fontCachePath, this.fontCachePath)) {
            File old = this.fontCachePath;
            this.fontCachePath = fontCachePath;
            firePropertyChange("fontCachePath", old, fontCachePath);
        }
    }

    public File getFontCachePath() {
        return this.fontCachePath;
    }

    public void setFontDirectory(File fontDirectory) {
        if (!ObjectUtils.areEqual(fontDirectory, this.fontDirectory)) {
            File old = this.fontDirectory;
            this.fontDirectory = fontDirectory;
            firePropertyChange("fontDirectory", old, fontDirectory);
        }
    }

    public File getFontDirectory() {
        return fontDirectory;
    }

    public void setBaseURL(String baseURL) {
        // Compares references, not contents: an equal string held in a different object still
        // counts as a change and fires an event with equal old and new values.
        if (baseURL != this.baseURL) {
            String old = this.baseURL;
            this.baseURL = baseURL;
            firePropertyChange("baseURL", old, this.baseURL);
        }
    }

    public String getBaseURL() {
        return baseURL;
    }

    /**
     * Same reference comparison as setBaseURL, so an equal but distinct String still fires an
     * event.
     */
    public void setDocumentDefaultLanguage(String documentDefaultLanguage) {
        if (documentDefaultLanguage != this.documentDefaultLanguage) {
            String old = this.documentDefaultLanguage;
            this.documentDefaultLanguage = documentDefaultLanguage;
            firePropertyChange("documentDefaultLanguage", old, this.documentDefaultLanguage);
        }
    }

    public String getDocumentDefaultLanguage() {
        return documentDefaultLanguage;
    }

    public void setUserStylesheetEnabled(boolean userStylesheetEnabled) {
        if (userStylesheetEnabled != this.userStylesheetEnabled) {
            this.userStylesheetEnabled = userStylesheetEnabled;
            firePropertyChange("userStylesheetEnabled", !this.userStylesheetEnabled, this.userStylesheetEnabled);
        }
    }

    public boolean getUserStylesheetEnabled() {
        return userStylesheetEnabled;
    }

    /**
     * Content comparison, so setting "" again on the initial empty string fires nothing.
     */
    public void setUserStylesheet(String userStylesheet) {
        if (!ObjectUtils.areEqual(userStylesheet, this.userStylesheet)) {
            String old = this.userStylesheet;
            this.userStylesheet = userStylesheet;
            firePropertyChange("userStylesheet", old, userStylesheet);
        }
    }

    public String getUserStylesheet() {
        return userStylesheet;
    }

    public void setUserScriptEnabled(boolean userScriptEnabled) {
        // The booleans are boxed for the comparison; the result is the same as comparing with !=.
        if (!ObjectUtils.areEqual(userScriptEnabled, this.userScriptEnabled)) {
            boolean old = this.userScriptEnabled;
            this.userScriptEnabled = userScriptEnabled;
            firePropertyChange("userScriptEnabled", old, userScriptEnabled);
        }
    }

    public boolean getUserScriptEnabled() {
        return userScriptEnabled;
    }

    /**
     * The field starts as null, so the first non-null script fires an event with null as the old
     * value.
     */
    public void setUserScript(String userScript) {
        if (!ObjectUtils.areEqual(userScript, this.userScript)) {
            String old = this.userScript;
            this.userScript = userScript;
            firePropertyChange("userScript", old, userScript);
        }
    }

    public String getUserScript() {
        return userScript;
    }

    /**
     * The metadata setters from here to setSubject all use content equality and report the
     * previous value as old.
     */
    public void setAuthor(String author) {
        if (!ObjectUtils.areEqual(author, this.author)) {
            String old = this.author;
            this.author = author;
            firePropertyChange("author", old, author);
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setCreator(String creator) {
        if (!ObjectUtils.areEqual(creator, this.creator)) {
            String old = this.creator;
            this.creator = creator;
            firePropertyChange("creator", old, creator);
        }
    }

    public String getCreator() {
        return creator;
    }

    public void setKeywords(String keywords) {
        if (!ObjectUtils.areEqual(keywords, this.keywords)) {
            String old = this.keywords;
            this.keywords = keywords;
            firePropertyChange("keywords", old, keywords);
        }
    }

    public String getKeywords() {
        return keywords;
    }

    public void setTitle(String title) {
        if (!ObjectUtils.areEqual(title, this.title)) {
            String old = this.title;
            this.title = title;
            firePropertyChange("title", old, title);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setSubject(String subject) {
        if (!ObjectUtils.areEqual(subject, this.subject)) {
            String old = this.subject;
            this.subject = subject;
            firePropertyChange("subject", old, subject);
        }
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Stores any int without a range check; values outside 0 to 2 have no label in
     * encryptionLevelOptions.
     */
    public void setEncryption(int encryption) {
        if (encryption != this.encryption) {
            int old = this.encryption;
            this.encryption = encryption;
            firePropertyChange("encryption", old, encryption);
        }
    }

    public int getEncryption() {
        return encryption;
    }

    public void setFullCompression(boolean fullCompression) {
        if (fullCompression != this.fullCompression) {
            this.fullCompression = fullCompression;
            firePropertyChange("fullCompression", !this.fullCompression, this.fullCompression);
        }
    }

    public boolean getFullCompression() {
        return fullCompression;
    }

    /**
     * Passwords are handled like the other strings: content comparison, then an event with old and
     * new values.
     */
    public void setOwnerPassword(String ownerPassword) {
        if (!ObjectUtils.areEqual(ownerPassword, this.ownerPassword)) {
            String old = this.ownerPassword;
            this.ownerPassword = ownerPassword;
            firePropertyChange("ownerPassword", old, ownerPassword);
        }
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }

    public void setUserPassword(String userPassword) {
        if (!ObjectUtils.areEqual(userPassword, this.userPassword)) {
            String old = this.userPassword;
            this.userPassword = userPassword;
            firePropertyChange("userPassword", old, userPassword);
        }
    }

    public String getUserPassword() {
        return userPassword;
    }

    /**
     * The content and permission flags that follow all use the guarded boolean pattern and differ
     * only in property name.
     */
    public void setAddLinks(boolean addLinks) {
        if (addLinks != this.addLinks) {
            this.addLinks = addLinks;
            firePropertyChange("addLinks", !this.addLinks, this.addLinks);
        }
    }

    public boolean getAddLinks() {
        return addLinks;
    }

    public void setAddBookmarks(boolean addBookmarks) {
        if (addBookmarks != this.addBookmarks) {
            this.addBookmarks = addBookmarks;
            firePropertyChange("addBookmarks", !this.addBookmarks, this.addBookmarks);
        }
    }

    public boolean getAddBookmarks() {
        return addBookmarks;
    }

    public void setAddTags(boolean addTags) {
        if (addTags != this.addTags) {
            this.addTags = addTags;
            firePropertyChange("addTags", !this.addTags, this.addTags);
        }
    }

    public boolean getAddTags() {
        return addTags;
    }

    public void setAddPreviewImages(boolean addPreviewImages) {
        if (addPreviewImages != this.addPreviewImages) {
            this.addPreviewImages = addPreviewImages;
            firePropertyChange("addPreviewImages", !this.addPreviewImages, this.addPreviewImages);
        }
    }

    public boolean getAddPreviewImages() {
        return addPreviewImages;
    }

    public void setAddAttachments(boolean addAttachments) {
        if (addAttachments != this.addAttachments) {
            this.addAttachments = addAttachments;
            firePropertyChange("addAttachments", !this.addAttachments, this.addAttachments);
        }
    }

    public boolean getAddAttachments() {
        return addAttachments;
    }

    public void setAddOverprint(boolean addOverprint) {
        if (addOverprint != this.addOverprint) {
            this.addOverprint = addOverprint;
            firePropertyChange("addOverprint", !this.addOverprint, this.addOverprint);
        }
    }

    public boolean getAddOverprint() {
        return addOverprint;
    }

    public void setAddComments(boolean addComments) {
        if (addComments != this.addComments) {
            this.addComments = addComments;
            firePropertyChange("addComments", !this.addComments, this.addComments);
        }
    }

    public boolean getAddComments() {
        return addComments;
    }

    /**
     * Same guarded pattern; the value is only stored and published here.
     */
    public void setPrintDialogPrompt(boolean printDialogPrompt) {
        if (printDialogPrompt != this.printDialogPrompt) {
            this.printDialogPrompt = printDialogPrompt;
            firePropertyChange("printDialogPrompt", !this.printDialogPrompt, this.printDialogPrompt);
        }
    }

    public boolean getPrintDialogPrompt() {
        return printDialogPrompt;
    }

    public void setAppendLog(boolean appendLog) {
        if (appendLog != this.appendLog) {
            this.appendLog = appendLog;
            firePropertyChange("appendLog", !this.appendLog, this.appendLog);
        }
    }

    public boolean getAppendLog() {
        return appendLog;
    }

    public void setEnableDebugMode(boolean enableDebugMode) {
        if (enableDebugMode != this.enableDebugMode) {
            this.enableDebugMode = enableDebugMode;
            firePropertyChange("enableDebugMode", !this.enableDebugMode, this.enableDebugMode);
        }
    }

    public boolean getEnableDebugMode() {
        return enableDebugMode;
    }

    public void setAllowAnnotations(boolean allowAnnotations) {
        if (allowAnnotations != this.allowAnnotations) {
            this.allowAnnotations = allowAnnotations;
            firePropertyChange("allowAnnotations", !this.allowAnnotations, this.allowAnnotations);
        }
    }

    public boolean getAllowAnnotations() {
        return allowAnnotations;
    }

    public void setAllowAssembly(boolean allowAssembly) {
        if (allowAssembly != this.allowAssembly) {
            this.allowAssembly = allowAssembly;
            firePropertyChange("allowAssembly", !this.allowAssembly, this.allowAssembly);
        }
    }

    public boolean getAllowAssembly() {
        return allowAssembly;
    }

    public void setAllowCopy(boolean allowCopy) {
        if (allowCopy != this.allowCopy) {
            this.allowCopy = allowCopy;
            firePropertyChange("allowCopy", !this.allowCopy, this.allowCopy);
        }
    }

    public boolean getAllowCopy() {
        return allowCopy;
    }

    public void setAllowDegradedPrinting(boolean allowDegradedPrinting) {
        if (allowDegradedPrinting != this.allowDegradedPrinting) {
            this.allowDegradedPrinting = allowDegradedPrinting;
            // The event name matches the registered property name "allowDegradedPrinting", so
            // listeners bound to that name are reached by it.
            firePropertyChange("allowDegradedPrinting", !this.allowDegradedPrinting, this.allowDegradedPrinting);
        }
    }

    public boolean getAllowDegradedPrinting() {
        return allowDegradedPrinting;
    }

    public void setAllowFillIn(boolean allowFillIn) {
        if (allowFillIn != this.allowFillIn) {
            this.allowFillIn = allowFillIn;
            firePropertyChange("allowFillIn", !this.allowFillIn, this.allowFillIn);
        }
    }

    public boolean getAllowFillIn() {
        return allowFillIn;
    }

    public void setAllowModifyContents(boolean allowModifyContents) {
        if (allowModifyContents != this.allowModifyContents) {
            this.allowModifyContents = allowModifyContents;
            firePropertyChange("allowModifyContents", !this.allowModifyContents, this.allowModifyContents);
        }
    }

    public boolean getAllowModifyContents() {
        return allowModifyContents;
    }

    public void setAllowPrinting(boolean allowPrinting) {
        if (allowPrinting != this.allowPrinting) {
            this.allowPrinting = allowPrinting;
            firePropertyChange("allowPrinting", !this.allowPrinting, this.allowPrinting);
        }
    }

    public boolean getAllowPrinting() {
        return allowPrinting;
    }

    public void setAllowScreenReaders(boolean allowScreenReaders) {
        if (allowScreenReaders != this.allowScreenReaders) {
            this.allowScreenReaders = allowScreenReaders;
            firePropertyChange("allowScreenReaders", !this.allowScreenReaders, this.allowScreenReaders);
        }
    }

    public boolean getAllowScreenReaders() {
        return allowScreenReaders;
    }

    /**
     * Same guarded boolean pattern as the other flags.
     */
    public void setProcessingPreferenceSaveMemory(boolean processingPreferenceSaveMemory) {
        if (processingPreferenceSaveMemory != this.processingPreferenceSaveMemory) {
            this.processingPreferenceSaveMemory = processingPreferenceSaveMemory;
            firePropertyChange("processingPreferenceSaveMemory", !this.processingPreferenceSaveMemory, this.processingPreferenceSaveMemory);
        }
    }

    public boolean getProcessingPreferenceSaveMemory() {
        return processingPreferenceSaveMemory;
    }

    /**
     * Accepts any int, including values with no key in conformanceNames, and does not update
     * conformanceAndColorSpace.
     */
    public void setConformance(int conformance) {
        if (conformance != this.conformance) {
            int old = this.conformance;
            this.conformance = conformance;
            firePropertyChange("conformance", old, conformance);
        }
    }

    public int getConformance() {
        return conformance;
    }

    /**
     * Fires its own event; setConformanceAndColorSpace calls it, so listeners of this property
     * also hear changes made through the combined choice.
     */
    public void setDefaultColorSpace(int defaultColorSpace) {
        if (defaultColorSpace != this.defaultColorSpace) {
            int old = this.defaultColorSpace;
            this.defaultColorSpace = defaultColorSpace;
            firePropertyChange("defaultColorSpace", old, defaultColorSpace);
        }
    }

    public int getDefaultColorSpace() {
        return defaultColorSpace;
    }

    /**
     * Combined choice that drives both conformance and defaultColorSpace; the setters below run
     * before this field is updated, so listeners of those two properties see the new values first
     * and the combined change is fired last.
     */
    public void setConformanceAndColorSpace(int conformanceAndColorSpace) {
        // The guard only looks at the combined index; after conformanceAndColorSpace 1 and a
        // direct setConformance(5), calling setConformanceAndColorSpace(1) again does nothing and
        // conformance stays 5.
        if (conformanceAndColorSpace != this.conformanceAndColorSpace) {
            int old = this.conformanceAndColorSpace;
            // the last option stands for plain PDF with the CMYK color space
            if (conformanceAndColorSpace >= conformanceAndColorSpaceOptions.getOptionCount() - 1) {
                // Example: index 3 gives getOptionCount() 4, 4 - 1 = 3, and 3 >= 3, so
                // defaultColorSpace becomes 1 ("CMYK") and conformance 0 ("PDF"); any larger index
                // takes this branch too.
                setDefaultColorSpace(1);
                setConformance(0);
            } else {
                // Indices 0 to 2 are passed straight through as conformance values, so "PDF/A-1a"
                // is 1 and "PDF/A-3a" is 2, matching the keys used in conformanceNames for those
                // names.
                setConformance(conformanceAndColorSpace);
                // Example: index 2 sets conformance 2 ("PDF/A-3a" in conformanceNames) and color
                // space 0 ("RGB"); each sub-setter fires only if its own value changes.
                setDefaultColorSpace(0);
            }
            // Stored only after both sub-setters have run, so during their events
            // getConformanceAndColorSpace still returns the old index.
            this.conformanceAndColorSpace = conformanceAndColorSpace;
            firePropertyChange("conformanceAndColorSpace", old, conformanceAndColorSpace);
        }
    }

    public int getConformanceAndColorSpace() {
        return this.conformanceAndColorSpace;
    }

    /**
     * Same guarded boolean pattern as the other flags.
     */
    public void setDisableFontEmbedding(boolean disableFontEmbedding) {
        if (disableFontEmbedding != this.disableFontEmbedding) {
            this.disableFontEmbedding = disableFontEmbedding;
            firePropertyChange("disableFontEmbedding", !this.disableFontEmbedding, this.disableFontEmbedding);
        }
    }

    public boolean getDisableFontEmbedding() {
        return disableFontEmbedding;
    }

    public File getColorProfileFile() {
        return colorProfileFile;
    }

    public URL getColorProfileUrl() {
        return colorProfileUrl;
    }

    public String getColorProfileName() {
        return colorProfileName;
    }

    /**
     * Unlike the URL and name setters, this one accepts null and so can clear the file.
     */
    public void setColorProfileFile(File colorProfileFile) {
        // Reference comparison, as for the strings above; an equal File in a different object
        // still fires.
        if (colorProfileFile != this.colorProfileFile) {
            File old = this.colorProfileFile;
            this.colorProfileFile = colorProfileFile;
            firePropertyChange("colorProfileFile", old, this.colorProfileFile);
        }
    }

    public void setColorProfileName(String colorProfileName) {
        // A null name is ignored, so once set this property cannot be cleared through the setter.
        if (colorProfileName != null && !colorProfileName.equals(this.colorProfileName)) {
            String old = this.colorProfileName;
            this.colorProfileName = colorProfileName;
            firePropertyChange("colorProfileName", old, colorProfileName);
        }
    }

    public void setColorProfileUrl(URL colorProfileUrl) {
        // A null URL is ignored, so once set it cannot be cleared here. The event is fired under
        // the name "colorProfileUrl", so listeners on "colorProfileUrl" are notified.
        if (colorProfileUrl != null && !colorProfileUrl.equals(this.colorProfileUrl)) {
            URL old = this.colorProfileUrl;
            this.colorProfileUrl = colorProfileUrl;
            firePropertyChange("colorProfileUrl", old, colorProfileUrl);
        }
    }

    /**
     * Reference comparison, as in setBaseURL; null is accepted and clears the value.
     */
    public void setFontFallback(String fontFallback) {
        if (fontFallback != this.fontFallback) {
            String old = this.fontFallback;
            this.fontFallback = fontFallback;
            firePropertyChange("fontFallback", old, this.fontFallback);
        }
    }

    public String getFontFallback() {
        return fontFallback;
    }

    public void setPixelsPerInchShrinkToFit(boolean pixelsPerInchShrinkToFit) {
        if (pixelsPerInchShrinkToFit != this.pixelsPerInchShrinkToFit) {
            this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
            firePropertyChange("pixelsPerInchShrinkToFit", !this.pixelsPerInchShrinkToFit, this.pixelsPerInchShrinkToFit);
        }
    }

    /**
     * Writes a line to standard output before storing the new value, then fires as the other
     * boolean setters do.
     */
    public void setDisableSystemFonts(boolean disableSystemFonts) {
        if (disableSystemFonts != this.disableSystemFonts) {
            System.out.println("disable system fonts");
            this.disableSystemFonts = disableSystemFonts;
            firePropertyChange("disableSystemFonts", !this.disableSystemFonts, this.disableSystemFonts);
        }
    }

    public boolean getDisableSystemFonts() {
        return this.disableSystemFonts;
    }

    public boolean getPixelsPerInchShrinkToFit() {
        return pixelsPerInchShrinkToFit;
    }

    /**
     * The page-order and pages-per-sheet String setters below all compare by reference and accept
     * null.
     */
    public void setPageOrder(String pageOrder) {
        if (pageOrder != this.pageOrder) {
            String old = this.pageOrder;
            this.pageOrder = pageOrder;
            firePropertyChange("pageOrder", old, this.pageOrder);
        }
    }

    public String getPageOrder() {
        return pageOrder;
    }

    /**
     * Columns and rows accept any int, including 0 and negatives; no check ties them together.
     */
    public void setPagesPerSheetColumns(int pagesPerSheetColumns) {
        if (pagesPerSheetColumns != this.pagesPerSheetColumns) {
            int old = this.pagesPerSheetColumns;
            this.pagesPerSheetColumns = pagesPerSheetColumns;
            firePropertyChange("pagesPerSheetColumns", old, this.pagesPerSheetColumns);
        }
    }

    public int getPagesPerSheetColumns() {
        return pagesPerSheetColumns;
    }

    public void setPagesPerSheetRows(int pagesPerSheetRows) {
        if (pagesPerSheetRows != this.pagesPerSheetRows) {
            int old = this.pagesPerSheetRows;
            this.pagesPerSheetRows = pagesPerSheetRows;
            firePropertyChange("pagesPerSheetRows", old, this.pagesPerSheetRows);
        }
    }

    public int getPagesPerSheetRows() {
        return pagesPerSheetRows;
    }

    public void setPagesPerSheetSheetSize(String pagesPerSheetSheetSize) {
        if (pagesPerSheetSheetSize != this.pagesPerSheetSheetSize) {
            String old = this.pagesPerSheetSheetSize;
            this.pagesPerSheetSheetSize = pagesPerSheetSheetSize;
            firePropertyChange("pagesPerSheetSheetSize", old, this.pagesPerSheetSheetSize);
        }
    }

    public String getPagesPerSheetSheetSize() {
        return pagesPerSheetSheetSize;
    }

    public void setPagesPerSheetSheetMargin(String pagesPerSheetSheetMargin) {
        if (pagesPerSheetSheetMargin != this.pagesPerSheetSheetMargin) {
            String old = this.pagesPerSheetSheetMargin;
            this.pagesPerSheetSheetMargin = pagesPerSheetSheetMargin;
            firePropertyChange("pagesPerSheetSheetMargin", old, this.pagesPerSheetSheetMargin);
        }
    }

    public String getPagesPerSheetSheetMargin() {
        return pagesPerSheetSheetMargin;
    }

    public void setPagesPerSheetSpacing(String pagesPerSheetSpacing) {
        if (pagesPerSheetSpacing != this.pagesPerSheetSpacing) {
            String old = this.pagesPerSheetSpacing;
            this.pagesPerSheetSpacing = pagesPerSheetSpacing;
            firePropertyChange("pagesPerSheetSpacing", old, this.pagesPerSheetSpacing);
        }
    }

    public String getPagesPerSheetSpacing() {
        return pagesPerSheetSpacing;
    }

    /**
     * No range check; only 0 to 7 have labels in pageDirectionOptions.
     */
    public void setPagesPerSheetDirection(int pagesPerSheetDirection) {
        if (pagesPerSheetDirection != this.pagesPerSheetDirection) {
            int old = this.pagesPerSheetDirection;
            this.pagesPerSheetDirection = pagesPerSheetDirection;
            firePropertyChange("pagesPerSheetDirection", old, this.pagesPerSheetDirection);
        }
    }

    public int getPagesPerSheetDirection() {
        return pagesPerSheetDirection;
    }

    public void setMergeEnabled(boolean mergeEnabled) {
        if (mergeEnabled != this.mergeEnabled) {
            this.mergeEnabled = mergeEnabled;
            firePropertyChange("mergeEnabled", !this.mergeEnabled, this.mergeEnabled);
        }
    }

    public boolean getMergeEnabled() {
        return mergeEnabled;
    }

    /**
     * Content comparison, like the other license and metadata strings.
     */
    public void setMergeURL(String mergeURL) {
        if (!ObjectUtils.areEqual(mergeURL, this.mergeURL)) {
            String old = this.mergeURL;
            this.mergeURL = mergeURL;
            firePropertyChange("mergeURL", old, mergeURL);
        }
    }

    public String getMergeURL() {
        return mergeURL;
    }

    /**
     * Stores any int; with mergeModeOptions starting at 1, the value 0 has no label.
     */
    public void setMergeMode(int mergeMode) {
        if (mergeMode != this.mergeMode) {
            int old = this.mergeMode;
            this.mergeMode = mergeMode;
            firePropertyChange("mergeMode", old, this.mergeMode);
        }
    }

    public int getMergeMode() {
        return mergeMode;
    }

    /**
     * No range check; 0 to 2 have labels in overlayRepeatOptions.
     */
    public void setOverlayRepeat(int overlayRepeat) {
        if (overlayRepeat != this.overlayRepeat) {
            int old = this.overlayRepeat;
            this.overlayRepeat = overlayRepeat;
            firePropertyChange("overlayRepeat", old, this.overlayRepeat);
        }
    }

    public int getOverlayRepeat() {
        return overlayRepeat;
    }

    /**
     * Each property is registered under the shared prefix. Where an option list or name map is
     * registered for the same property name, it provides the display names for that property's
     * integer values.
     */
    public void initProperties(PropertyRegistry propertyRegistry) {
        // Every call passes the same prefix string, so the registry keys differ only by property
        // name, and renaming a property here changes its key.
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "createPDFDialogOptions");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "licenseKeyEnabled");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "licenseKey");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "disableFontRegistration");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "cacheFonts");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "fontCachePath");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "fontDirectory");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "baseURL");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "documentDefaultLanguage");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "userStylesheetEnabled");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "userStylesheet");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "userScriptEnabled");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "userScript");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "author");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "creator");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "keywords");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "title");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "subject");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "encryption");
        // Supplies the labels for encryption indices 0 to 2.
        propertyRegistry.register("dallator.mi.PDFreactor.", encryptionLevelOptions, "encryption");
        // The security settings follow: compression, the two passwords and, further down, the
        // permission flags.
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "fullCompression");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "ownerPassword");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "userPassword");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "addLinks");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "addBookmarks");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "addTags");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "addPreviewImages");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "addAttachments");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "addOverprint");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "addComments");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "printDialogPrompt");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "appendLog");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "enableDebugMode");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowAnnotations");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowAssembly");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowCopy");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowDegradedPrinting");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowFillIn");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowModifyContents");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowPrinting");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "allowScreenReaders");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "processingPreferenceSaveMemory");
        // Both conformance properties are registered on the bean before their name map or option
        // list is registered.
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "conformance");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "conformanceAndColorSpace");
        // Both the map and the list below are registered: conformance is shown through the sparse
        // map, the combined property through the four-entry list.
        propertyRegistry.register("dallator.mi.PDFreactor.", conformanceNames, "conformance");
        propertyRegistry.register("dallator.mi.PDFreactor.", conformanceAndColorSpaceOptions, "conformanceAndColorSpace");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "defaultColorSpace");
        // Supplies "RGB" and "CMYK" for defaultColorSpace values 0 and 1.
        propertyRegistry.register("dallator.mi.PDFreactor.", colorSpaceOptions, "defaultColorSpace");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "disableFontEmbedding");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "disableSystemFonts");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "fontFallback");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pixelsPerInchShrinkToFit");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pageOrder");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pagesPerSheetColumns");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pagesPerSheetRows");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pagesPerSheetSheetSize");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pagesPerSheetSheetMargin");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pagesPerSheetSpacing");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "pagesPerSheetDirection");
        // Gives the eight direction labels for values 0 to 7.
        propertyRegistry.register("dallator.mi.PDFreactor.", pageDirectionOptions, "pagesPerSheetDirection");
        // The three colour-profile properties are registered separately, matching their three
        // independent setters.
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "colorProfileFile");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "colorProfileUrl");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "colorProfileName");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "mergeEnabled");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "mergeURL");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "mergeMode");
        // The list starts its indices at 1, so mergeMode 1 shows as "Append".
        propertyRegistry.register("dallator.mi.PDFreactor.", mergeModeOptions, "mergeMode");
        propertyRegistry.register("dallator.mi.PDFreactor.", this, "overlayRepeat");
        // Labels for overlayRepeat 0 to 2.
        propertyRegistry.register("dallator.mi.PDFreactor.", overlayRepeatOptions, "overlayRepeat");
    }

    /**
     * Returns the registry holding the create action under createPdfActionId; callers share this
     * instance rather than a copy.
     */
    public ActionRegistry getActions() {
        return actions;
    }

    /**
     * Returns the folder or file last used in a file dialog as a URL, and falls back to the user's
     * home directory when none is recorded, when it is empty, or when converting it fails.
     */
    private URL getLastDialogUrl() {
        try {
            // Any exception along this chain, such as a missing source manager, is caught below
            // and leads to the home directory fallback.
            String lastDialogFile = application.getXMLSourceManager().getLastDialogFile();
            if (lastDialogFile != null && lastDialogFile.length() > 0) {
                // Converts the stored path string into a file URL through the security context.
                URL xmlSourceFile = SecurityContext.trusted().newFileURL(lastDialogFile);
                if (xmlSourceFile != null) {
                    return xmlSourceFile;
                }
            }
        } catch (Exception e) {
            // The error is only printed, and execution continues to the home directory fallback.
            e.printStackTrace();
        }
        // Reached on every failure path, so callers get a non-null base unless this conversion
        // itself returns null.
        return SecurityContext.trusted().newFileURL(System.getProperty("user.home"));
    }

    /**
     * Example: "file:/data/report.xml" gives path "/data/report.xml", name "report.xml" and result
     * "report.pdf"; a null, path-less or unparsable URL gives "default.pdf".
     */
    private String fileNameFromUrl(String url) {
        try {
            if (url == null) {
                return "default.pdf";
            }
            // A string without a protocol, such as a bare file path, makes this constructor throw,
            // and the catch returns "default.pdf".
            URL s = new URL(url);
            String path = s.getPath();
            // An empty path, as in a URL with only a host, falls back to the default name.
            if (path == null || path.length() <= 0) {
                return "default.pdf";
            }
            File file = new File(path);
            // Keeps only the last path segment; a name starting with a dot, such as ".cfg", is cut
            // to an empty base and returns ".pdf".
            String name = file.getName();
            // Only the last dot is cut, so "a.b.xml" keeps "a.b"; a name without a dot simply gets
            // ".pdf" appended.
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex != -1) {
                name = name.substring(0, dotIndex);
            }
            return name + ".pdf";
        } catch (Exception e) {
            // Parse failures are printed and replaced by the default name, so this method never
            // throws.
            e.printStackTrace();
            return "default.pdf";
        }

    }

    /**
     * Places the derived PDF file name next to the last dialog location; any failure gives the
     * bare relative name "default.pdf".
     */
    private String createPdfFilePath(String url) {
        try {
            // Both helpers catch their own failures, so most errors reaching the catch below come
            // from building the File.
            URL lastDialogUrl = getLastDialogUrl();
            String fileName = fileNameFromUrl(url);
            // Joins the base URL and the derived name into a file and returns its string form as
            // the path proposed in the dialog.
            return SecurityContext.trusted().newFile(lastDialogUrl, fileName).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "default.pdf";
        }
    }

    /**
     * Prefers the text shown in the source view, so edits made there are included; before that
     * view has been initialized, the container's document content is used instead. Returns null if
     * neither source is available or reading the content fails.
     */
    private String currentXmlText() {
        // The chain through main frame and inspect panel has no null checks, so it expects the
        // main window to exist.
        XMLSourceView sourceView = application.getMainFrame().getInspectPanel().getXMLSourceView();
        // An uninitialized view may not hold the document yet, which is why the container is read
        // in that case.
        if (sourceView.isInitialized()) {
            return sourceView.getText();
        } else {
            XMLContainer xmlContainer = application.getXMLContainerManager().getXMLContainer();
            if (xmlContainer != null) {
                try {
                    // Converts the document content to a String; failures are printed and the
                    // method ends with null.
                    String xmlText = StringUtil.asString(xmlContainer.getDocument().getContent());
                    return xmlText;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Opens the dialog only when the source manager is in state 2; in any other state this does
     * nothing. The text may be null when currentXmlText finds nothing.
     */
    public void createPDF() {
        // In any other state nothing happens and no message is shown.
        if (application.getXMLSourceManager().getState() == 2) {
            // The same system id is passed to the dialog and used to derive the proposed file
            // name.
            String xmlUrl = application.getXMLSourceManager().getXMLSource().getSystemId();
            String xmlText = currentXmlText();
            // The dialog is parented on the main frame and receives the application, the text, the
            // source URL and the proposed output path.
            CreatePDFDialog dialog = new CreatePDFDialog(application.getMainFrame(), application, xmlText, xmlUrl, createPdfFilePath(xmlUrl));
            dialog.setVisible(true);
        }
    }

    /**
     * Menu or toolbar action registered under createPdfActionId; it only forwards to createPDF on
     * the module.
     */
    public static class CreatePDFAction extends BaseAction {

        /**
         * The module whose createPDF this action triggers; it is set once in the constructor.
         */
        private PDFreactorModule module;

        public CreatePDFAction(PDFreactorModule module) {
            super("Create PDF");
            this.module = module;
            // Asks the application's icon pool for the icon, so the module's application must
            // already be set, which the module's constructor does before creating this action.
            setIcon(module.getApplication().getIconPool().getIcon("createPdf.gif"));
            // The short description repeats the action's name, "Create PDF".
            setShortDescription("Create PDF");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Any state check and dialog handling happens inside createPDF, not in the action.
            module.createPDF();
        }
    }

}
