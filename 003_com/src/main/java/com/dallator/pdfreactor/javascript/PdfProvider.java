/*
 * Lets scripts read and change the conversion settings held by the owning RoPDFreactorProvider
 * through a single "pdf" object, returning null, false or a fixed default, or doing nothing, when
 * there is no provider or no settings. Simple properties are read and written straight through to
 * one settings field each. Compound values (attachments, custom document properties, script
 * actions, pages-per-sheet, encryption, booklet mode, xmp) are kept in cache fields instead: a
 * getter builds its cache from the settings once, a setter replaces it, and updateConfig later
 * writes every non-null cache back. updateConfig runs when the provider's refresh is called, which
 * the script processor does after the engine finishes, so cached edits reach the settings only at
 * that point.
 */
package com.dallator.pdfreactor.javascript;

import com.dallator.mozilla.javascript.JavaScriptException;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.conversion.AttachmentHandler;
import com.dallator.pdfreactor.conversion.ConversionSettings;
import com.dallator.pdfreactor.javascript.objects.AttachmentObject;
import com.dallator.pdfreactor.javascript.objects.BookletModeObject;
import com.dallator.pdfreactor.javascript.objects.EncryptionSettingsObject;
import com.dallator.pdfreactor.javascript.objects.KeyValuePairObject;
import com.dallator.pdfreactor.javascript.objects.PagesPerSheetPropertiesObject;
import com.dallator.pdfreactor.javascript.objects.PdfScriptObject;
import com.dallator.pdfreactor.javascript.objects.XmpObject;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.ConsoleLoggable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provider for the JavaScript "pdf" object.
 */
@ConsoleLoggable(flattenOutput = true)
public class PdfProvider {

    /**
     * Source of the settings, the script context used to create arrays, and the log. May be null,
     * in which case every accessor falls back to its default and updateConfig does nothing.
     */
    private final RoPDFreactorProvider pdfReactorProvider;

    /**
     * Script-side caches. Each stays null until its getter or setter runs for the first time, and
     * updateConfig rewrites only the sections whose cache is non-null, so values never touched
     * from script keep whatever the settings already hold.
     */
    private NativeArray attachments;
    private NativeArray customDocumentProperties;
    private NativeArray pdfScriptActions;
    private PagesPerSheetPropertiesObject pagesPerSheetProperties;
    private EncryptionSettingsObject encryptionSettingsObject;
    private BookletModeObject bookletMode;
    private XmpObject xmp;

    public PdfProvider(RoPDFreactorProvider pdfReactorProvider) {
        this.pdfReactorProvider = pdfReactorProvider;
    }

    /**
     * Returns null when there is no provider; otherwise returns the provider's current settings,
     * which can themselves be null.
     */
    private ConversionSettings getConfig() {
        if (pdfReactorProvider == null) {
            return null;
        }

        return pdfReactorProvider.getConfig();
    }

    /**
     * Copies every non-null cache into the settings. Each collection in the settings is cleared
     * before it is refilled, so the cached array replaces the old contents completely and removed
     * entries disappear. Entries that fail to convert are logged and skipped one at a time, so a
     * single bad entry never stops the rest of the update.
     */
    public void updateConfig() {
        if (pdfReactorProvider != null) {
            ConversionSettings config = getConfig();

            if (config != null) {
                // Attachments are stored in the settings' author-stylesheets list.
                if (attachments != null) {
                    // A list is created when none exists; otherwise the existing one is cleared,
                    // so that it matches the script array exactly.
                    if (config.getAuthorStylesheets() == null) {
                        config.setAuthorStylesheets(new LinkedList<>());
                    } else {
                        config.getAuthorStylesheets().clear();
                    }

                    for (Object object : attachments) {
                        AttachmentObject attachmentObject = null;

                        // Plain script objects are parsed into AttachmentObject and
                        // already-wrapped objects are used as they are. An entry of any other type
                        // is skipped without a warning.
                        if (object instanceof NativeObject) {
                            try {
                                attachmentObject = new AttachmentObject((NativeObject) object);
                            } catch (JavaScriptException e) {
                                attachmentObject = null;
                                logWarning(e.getMessage());
                            }
                        } else if (object instanceof AttachmentObject) {
                            attachmentObject = (AttachmentObject) object;
                        }

                        if (attachmentObject != null) {
                            try {
                                // Conversion can still fail at this step; only this entry is
                                // dropped and the loop continues with the next one.
                                config.getAuthorStylesheets().add(attachmentObject.toAttachment());
                            } catch (JavaScriptException e) {
                                logWarning(e.getMessage());
                            }
                        }
                    }
                }

                // Custom properties are stored in the settings' document-properties map. Because
                // put overwrites, a key that appears twice keeps the value of the later entry.
                if (customDocumentProperties != null) {
                    if (config.getDocumentProperties() == null) {
                        config.setDocumentProperties(new HashMap<>());
                    } else {
                        config.getDocumentProperties().clear();
                    }

                    for (Object object : customDocumentProperties) {
                        KeyValuePairObject keyValuePairObject = null;

                        if (object instanceof NativeObject) {
                            try {
                                keyValuePairObject = new KeyValuePairObject((NativeObject) object);
                            } catch (JavaScriptException e) {
                                keyValuePairObject = null;
                                logWarning(e.getMessage());
                            }
                        } else if (object instanceof KeyValuePairObject) {
                            keyValuePairObject = (KeyValuePairObject) object;
                        }

                        if (keyValuePairObject != null) {
                            try {
                                config.getDocumentProperties().put(keyValuePairObject.getKey(), keyValuePairObject.getValue());
                            } catch (JavaScriptException e) {
                                logWarning(e.getMessage());
                            }
                        }
                    }
                }

                // Script actions are stored in the page-labels map, keyed by trigger event: 0
                // OPEN, 1 CLOSE, 2 BEFORE_SAVE, 3 AFTER_SAVE, 4 BEFORE_PRINT, 5 AFTER_PRINT.
                // getPdfScriptActions reads them back with the same keys. Two actions with the
                // same trigger overwrite each other; for example, two OPEN actions leave only the
                // second script under key 0.
                if (pdfScriptActions != null) {
                    if (config.getPageLabels() == null) {
                        config.setPageLabels(new TreeMap<>());
                    } else {
                        config.getPageLabels().clear();
                    }

                    for (Object object : pdfScriptActions) {
                        PdfScriptObject pdfScriptObject = null;

                        if (object instanceof NativeObject) {
                            try {
                                pdfScriptObject = new PdfScriptObject((NativeObject) object);
                            } catch (JavaScriptException e) {
                                pdfScriptObject = null;
                                logWarning(e.getMessage());
                            }
                        } else if (object instanceof PdfScriptObject) {
                            pdfScriptObject = (PdfScriptObject)object;
                        }

                        if (pdfScriptObject != null) {
                            try {
                                // A trigger event that has no case here adds nothing to the map.
                                switch (pdfScriptObject.getTriggerEventEnum()) {
                                    case OPEN:
                                        config.getPageLabels().put(0, pdfScriptObject.getScript());
                                        break;
                                    case CLOSE:
                                        config.getPageLabels().put(1, pdfScriptObject.getScript());
                                        break;
                                    case BEFORE_SAVE:
                                        config.getPageLabels().put(2, pdfScriptObject.getScript());
                                        break;
                                    case AFTER_SAVE:
                                        config.getPageLabels().put(3, pdfScriptObject.getScript());
                                        break;
                                    case BEFORE_PRINT:
                                        config.getPageLabels().put(4, pdfScriptObject.getScript());
                                        break;
                                    case AFTER_PRINT:
                                        config.getPageLabels().put(5, pdfScriptObject.getScript());
                                        break;
                                }
                            } catch (JavaScriptException e) {
                                logWarning(e.getMessage());
                            }
                        }
                    }
                }

                // Writes the grid to the settings as columns, rows, sheet size, sheet margin,
                // spacing and direction, in that argument order.
                if (pagesPerSheetProperties != null) {
                    config.setPageSize(pagesPerSheetProperties.getCols(),
                            pagesPerSheetProperties.getRows(),
                            pagesPerSheetProperties.getSheetSize(),
                            pagesPerSheetProperties.getSheetMargin(),
                            pagesPerSheetProperties.getSpacing(),
                            pagesPerSheetProperties.getDirectionAsInt()
                    );
                }

                if (encryptionSettingsObject != null) {
                    Configuration.EncryptionSettings encryptionSettings = new Configuration.EncryptionSettings();
                    encryptionSettings.setType(encryptionSettingsObject.getType());
                    encryptionSettings.setOwnerPassword(encryptionSettingsObject.getOwnerPassword());
                    encryptionSettings.setUserPassword(encryptionSettingsObject.getUserPassword());
                    encryptionSettings.setAllowAnnotations(encryptionSettingsObject.getAllowAnnotations());
                    encryptionSettings.setAllowAssembly(encryptionSettingsObject.getAllowAssembly());
                    encryptionSettings.setAllowCopy(encryptionSettingsObject.getAllowCopy());
                    encryptionSettings.setAllowDegradedPrinting(encryptionSettingsObject.getAllowDegradedPrinting());
                    encryptionSettings.setAllowFillIn(encryptionSettingsObject.getAllowFillIn());
                    encryptionSettings.setAllowModifyContents(encryptionSettingsObject.getAllowModifyContents());
                    encryptionSettings.setAllowPrinting(encryptionSettingsObject.getAllowPrinting());
                    encryptionSettings.setAllowScreenReaders(encryptionSettingsObject.getAllowScreenReaders());

                    config.setEncryptionSettings(encryptionSettings);
                }

                // This step runs after pages-per-sheet, so when both caches are set, the booklet's
                // fixed 2×1 layout is the one that stays in the settings.
                if (bookletMode != null) {
                    // An empty or missing sheet size is replaced by "A4 landscape", and the
                    // default is written into the cached object as well.
                    if (TextUtils.isEmpty((CharSequence) bookletMode.getSheetSize())) {
                        bookletMode.setSheetSize("A4 landscape");   // default sheet size
                    }
                    // The order string goes into the same settings field that getPageOrder reads
                    // and that getBookletMode checks to rebuild its cache.
                    if (bookletMode.isRtl()) {
                        setPageOrder("BOOKLET_RTL");
                    } else {
                        setPageOrder("BOOKLET");
                    }
                    // Two columns, one row, no spacing and direction 1, using the booklet's sheet
                    // size and margin.
                    config.setPageSize(2, 1, bookletMode.getSheetSize(), bookletMode.getSheetMargin(), null, 1);
                }

                // Copies the xmp content to the author field, its URI to the subject field and its
                // priority to max pages.
                if (xmp != null) {
                    config.setAuthor(xmp.getContent());
                    config.setSubject(xmp.getUri());
                    config.setMaxPages(xmp.getPriorityAsInt());
                }
            }
        }
    }

    /**
     * Returns the settings' user password, or null without settings. The neighbouring property
     * pairs each read and write exactly one settings field: title uses the owner password, subject
     * uses the title, keywords use the output file name, and creator uses the source URL.
     */
    public String getAuthor() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().getUserPassword();
        }

        return result;
    }

    /**
     * Writes the user-password field; does nothing when there are no settings.
     */
    public void setAuthor(String author) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setUserPassword(author);
        }
    }

    public String getTitle() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().getOwnerPassword();
        }

        return result;
    }

    public void setTitle(String title) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setOwnerPassword(title);
        }
    }

    /**
     * Returns the settings' title field.
     */
    public String getSubject() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().getTitle();
        }

        return result;
    }

    public void setSubject(String subject) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setTitle(subject);
        }
    }

    /**
     * Returns the settings' output file name.
     */
    public String getKeywords() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().getOutputFileName();
        }

        return result;
    }

    public void setKeywords(String keywords) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setOutputFileName(keywords);
        }
    }

    /**
     * Returns the settings' source URL.
     */
    public String getCreator() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().getSourceUrl();
        }

        return result;
    }

    public void setCreator(String creator) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setSourceUrl(creator);
        }
    }

    /**
     * Builds the script array once from the settings' document-properties map, in that map's
     * iteration order, and returns the same array on every later call. Changes made directly to
     * the map afterwards are not reflected in it.
     */
    public NativeArray getCustomDocumentProperties() {
        ConversionSettings config = getConfig();

        if (config != null && customDocumentProperties == null) {
            int customDocumentPropertiesLength = 0;

            if (config.getDocumentProperties() != null) {
                customDocumentPropertiesLength = config.getDocumentProperties().size();
            }

            // A missing or empty map produces a zero-length array. The cache is still non-null
            // afterwards, so simply reading this property makes updateConfig rewrite the
            // properties from the array.
            Object[] tempCustomDocumentProperties = new Object[customDocumentPropertiesLength];

            if (customDocumentPropertiesLength > 0) {
                int counter = 0;

                for (Map.Entry<String,String> entry : getConfig().getDocumentProperties().entrySet()) {
                    tempCustomDocumentProperties[counter++] = new KeyValuePairObject(entry.getKey(), entry.getValue());
                }
            }

            // pdfReactorProvider is non-null at this point, because config could only be non-null
            // through it.
            customDocumentProperties = pdfReactorProvider.getContext().newArray(tempCustomDocumentProperties);
        }

        return customDocumentProperties;
    }

    /**
     * Wraps the given Java array as a script array. Its entries are converted and validated only
     * later, by updateConfig. The call is ignored when there are no settings.
     */
    public void setCustomDocumentProperties(KeyValuePairObject[] customDocumentProperties) {
        if (getConfig() != null) {
            this.customDocumentProperties = pdfReactorProvider.getContext().newArray(customDocumentProperties);
        }
    }

    /**
     * Returns the settings' output path, which is the same field that booklet mode writes
     * "BOOKLET" or "BOOKLET_RTL" into.
     */
    public String getPageOrder() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().getOutputPath();
        }

        return result;
    }

    public void setPageOrder(String pageOrder) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setOutputPath(pageOrder);
        }
    }

    /**
     * Returns the image-compression flag; false without settings. The flag pairs that follow each
     * map to one settings flag: comments use copy-enabled, overprint uses debug output, preview
     * images use link validation, and tags use print-enabled.
     */
    public boolean isAddAttachments() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().isImageCompression();
        }

        return result;
    }

    public void setAddAttachments(boolean addAttachments) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setImageCompression(addAttachments);
        }
    }

    /**
     * Deprecated inverse of isDisableBookmarks. Because that method returns false when there are
     * no settings, this one returns true in that case.
     */
    @Deprecated
    public boolean isAddBookmarks() {
        return !isDisableBookmarks();
    }

    @Deprecated
    public void setAddBookmarks(boolean addBookmarks) {
        setDisableBookmarks(!addBookmarks);
    }

    /**
     * Returns the copy-enabled flag.
     */
    public boolean isAddComments() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().isCopyEnabled();
        }

        return result;
    }

    public void setAddComments(boolean addComments) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setCopyEnabled(addComments);
        }
    }

    /**
     * Deprecated inverse of isDisableLinks; returns true when there are no settings.
     */
    @Deprecated
    public boolean isAddLinks() {
        return !isDisableLinks();
    }

    @Deprecated
    public void setAddLinks(boolean addLinks) {
        setDisableLinks(!addLinks);
    }

    /**
     * Returns the debug-output flag.
     */
    public boolean isAddOverprint() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().isDebugOutput();
        }

        return result;
    }

    public void setAddOverprint(boolean addOverprint) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setDebugOutput(addOverprint);
        }
    }

    /**
     * Returns the link-validation flag.
     */
    public boolean isAddPreviewImages() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().isLinkValidation();
        }

        return result;
    }

    public void setAddPreviewImages(boolean addPreviewImages) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setLinkValidation(addPreviewImages);
        }
    }

    /**
     * Returns the print-enabled flag.
     */
    public boolean isAddTags() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().isPrintEnabled();
        }

        return result;
    }

    public void setAddTags(boolean addTags) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setPrintEnabled(addTags);
        }
    }

    /**
     * Returns true when the settings' JavaScript-enabled flag is false. Without settings it
     * returns false.
     */
    public boolean isDisableBookmarks() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = !getConfig().isJavascriptEnabled();
        }

        return result;
    }

    /**
     * Stores the negated value, so that passing true turns the JavaScript-enabled flag off.
     */
    public void setDisableBookmarks(boolean disableBookmarks) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setJavascriptEnabled(!disableBookmarks);
        }
    }

    /**
     * Returns the negation of the settings' encrypted2 flag; false without settings.
     */
    public boolean isDisableLinks() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = !getConfig().isEncrypted2();
        }

        return result;
    }

    /**
     * Stores the negated value in encrypted2.
     */
    public void setDisableLinks(boolean disableLinks) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setEncrypted2(!disableLinks);
        }
    }

    /**
     * The deprecated permission getters read the EncryptionSettings already held by the settings
     * and return false when the settings have none.
     */
    @Deprecated
    public boolean isAllowAnnotations() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowAnnotations();
        }

        return result;
    }

    @Deprecated
    public boolean isAllowAssembly() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowAssembly();
        }

        return result;
    }

    @Deprecated
    public boolean isAllowCopy() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowCopy();
        }

        return result;
    }

    @Deprecated
    public boolean isAllowDegradedPrinting() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowDegradedPrinting();
        }

        return result;
    }

    @Deprecated
    public boolean isAllowFillIn() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowFillIn();
        }

        return result;
    }

    @Deprecated
    public boolean isAllowModifyContents() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowModifyContents();
        }

        return result;
    }

    @Deprecated
    public boolean isAllowPrinting() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowPrinting();
        }

        return result;
    }

    @Deprecated
    public boolean isAllowScreenReaders() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().isAllowScreenReaders();
        }

        return result;
    }

    /**
     * The deprecated permission and password setters edit the existing EncryptionSettings directly
     * and do nothing when there are none. updateConfig replaces those settings whenever the
     * encryption cache is set, which discards these edits.
     */
    @Deprecated
    public void setAllowAnnotations(boolean allowAnnotations) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowAnnotations(allowAnnotations);
        }
    }

    @Deprecated
    public void setAllowAssembly(boolean allowAssembly) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowAssembly(allowAssembly);
        }
    }

    @Deprecated
    public void setAllowCopy(boolean allowCopy) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowCopy(allowCopy);
        }
    }

    @Deprecated
    public void setAllowDegradedPrinting(boolean allowDegradedPrinting) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowDegradedPrinting(allowDegradedPrinting);
        }
    }

    @Deprecated
    public void setAllowFillIn(boolean allowFillIn) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowFillIn(allowFillIn);
        }
    }

    @Deprecated
    public void setAllowModifyContents(boolean allowModifyContents) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowModifyContents(allowModifyContents);
        }
    }

    @Deprecated
    public void setAllowPrinting(boolean allowPrinting) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowPrinting(allowPrinting);
        }
    }

    @Deprecated
    public void setAllowScreenReaders(boolean allowScreenReaders) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setAllowScreenReaders(allowScreenReaders);
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
     * NullPointerException for null.
     */
    @Deprecated
    public void setEncryption(String encryption) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setType(Configuration.Encryption.valueOf(encryption));
        }
    }

    /**
     * Builds a snapshot from the settings once, and only when they hold encryption settings;
     * otherwise it returns null until setEncryptionSettings is called.
     */
    public EncryptionSettingsObject getEncryptionSettingsObject() {
        if (getConfig() != null && encryptionSettingsObject == null && getConfig().getEncryptionSettings() != null) {
            Configuration.EncryptionSettings encryptionSettings = getConfig().getEncryptionSettings();
            encryptionSettingsObject = new EncryptionSettingsObject(encryptionSettings.getType(),
                    encryptionSettings.getOwnerPassword(),
                    encryptionSettings.getUserPassword(),
                    encryptionSettings.getAllowAnnotations(),
                    encryptionSettings.getAllowAssembly(),
                    encryptionSettings.getAllowCopy(),
                    encryptionSettings.getAllowDegradedPrinting(),
                    encryptionSettings.getAllowFillIn(),
                    encryptionSettings.getAllowModifyContents(),
                    encryptionSettings.getAllowPrinting(),
                    encryptionSettings.getAllowScreenReaders()
            );
        }

        return encryptionSettingsObject;
    }

    /**
     * Has no effect; only the {@link NativeObject} overload applies new settings.
     */
    public void setEncryptionSettings(EncryptionSettingsObject encryptionSettings) {
    }

    /**
     * Parses the script object into the cache. The settings change only when updateConfig runs.
     */
    public void setEncryptionSettings(NativeObject encryptionSettings) {
        if (getConfig() != null) {
            encryptionSettingsObject = new EncryptionSettingsObject(encryptionSettings);
        }
    }

    /**
     * Returns the name of the current encryption type, or the name of NONE when there are no
     * settings or no encryption settings.
     */
    @Deprecated
    public String getEncryption() {
        String result = Configuration.Encryption.NONE.name();

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().getType().name();
        }

        return result;
    }

    /**
     * Always returns null; the current settings are available via {@link #getEncryptionSettingsObject()}.
     */
    public EncryptionSettingsObject getEncryptionSettings() {
        return null;
    }

    /**
     * Returns the owner password from the existing encryption settings, or null when there are
     * none.
     */
    @Deprecated
    public String getOwnerPassword() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().getOwnerPassword();
        }

        return result;
    }

    /**
     * Returns the user password from the existing encryption settings, or null when there are
     * none.
     */
    @Deprecated
    public String getUserPassword() {
        String result = null;

        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            result = config.getEncryptionSettings().getUserPassword();
        }

        return result;
    }

    @Deprecated
    public void setOwnerPassword(String ownerPassword) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setOwnerPassword(ownerPassword);
        }
    }

    @Deprecated
    public void setUserPassword(String userPassword) {
        ConversionSettings config = getConfig();

        if (config != null && config.getEncryptionSettings() != null) {
            config.getEncryptionSettings().setUserPassword(userPassword);
        }
    }

    /**
     * Returns the settings' PDF/A-compliance flag; false without settings.
     */
    public boolean isPrintDialogPrompt() {
        boolean result = false;

        ConversionSettings config = getConfig();

        if (config != null) {
            result = getConfig().isPdfaCompliance();
        }

        return result;
    }

    public void setPrintDialogPrompt(boolean printDialogPrompt) {
        ConversionSettings config = getConfig();

        if (config != null) {
            getConfig().setPdfaCompliance(printDialogPrompt);
        }
    }

    /**
     * Builds the attachment array once from the settings' author-stylesheets list, wrapping each
     * element in an AttachmentObject. A missing list produces an empty array.
     */
    public NativeArray getAttachments() {
        ConversionSettings config = getConfig();

        if (config != null && attachments == null) {
            int attachmentsLength = 0;

            if (config.getAuthorStylesheets() != null) {
                attachmentsLength = config.getAuthorStylesheets().size();
            }

            Object[] tempAttachments = new Object[attachmentsLength];

            if (attachmentsLength > 0) {
                int counter = 0;

                for (AttachmentHandler.Attachment attachment : getConfig().getAuthorStylesheets()) {
                    tempAttachments[counter++] = new AttachmentObject(attachment);
                }
            }

            attachments = pdfReactorProvider.getContext().newArray(tempAttachments);
        }

        return attachments;
    }

    /**
     * Stores the script array unchanged; its entries are checked only by updateConfig.
     */
    public void setAttachments(NativeArray attachments) {
        if (getConfig() != null) {
            this.attachments = attachments;
        }
    }

    /**
     * Builds the action array once from the page-labels map, turning keys 0 to 5 back into trigger
     * names. The array is sized by the map, so a key outside that range leaves a null slot at the
     * end; for example, keys {0, 7} give [OPEN action, null].
     */
    public NativeArray getPdfScriptActions() {
        ConversionSettings config = getConfig();

        if (config != null && pdfScriptActions == null) {
            int pdfScriptActionsLength = 0;

            if (config.getPageLabels() != null) {
                pdfScriptActionsLength = config.getPageLabels().size();
            }

            Object[] tempPdfScriptActions = new Object[pdfScriptActionsLength];

            if (pdfScriptActionsLength > 0) {
                int counter = 0;

                for (Map.Entry<Integer, String> entry : getConfig().getPageLabels().entrySet()) {
                    switch (entry.getKey()) {
                        case 0:
                            tempPdfScriptActions[counter++] = new PdfScriptObject(Configuration.PdfScriptTriggerEvent.OPEN.name(), entry.getValue());
                            break;
                        case 1:
                            tempPdfScriptActions[counter++] = new PdfScriptObject(Configuration.PdfScriptTriggerEvent.CLOSE.name(), entry.getValue());
                            break;
                        case 2:
                            tempPdfScriptActions[counter++] = new PdfScriptObject(Configuration.PdfScriptTriggerEvent.BEFORE_SAVE.name(), entry.getValue());
                            break;
                        case 3:
                            tempPdfScriptActions[counter++] = new PdfScriptObject(Configuration.PdfScriptTriggerEvent.AFTER_SAVE.name(), entry.getValue());
                            break;
                        case 4:
                            tempPdfScriptActions[counter++] = new PdfScriptObject(Configuration.PdfScriptTriggerEvent.BEFORE_PRINT.name(), entry.getValue());
                            break;
                        case 5:
                            tempPdfScriptActions[counter++] = new PdfScriptObject(Configuration.PdfScriptTriggerEvent.AFTER_PRINT.name(), entry.getValue());
                            break;
                    }
                }
            }

            pdfScriptActions = pdfReactorProvider.getContext().newArray(tempPdfScriptActions);
        }

        return pdfScriptActions;
    }

    /**
     * Stores the array unchanged; updateConfig converts each entry and files it under its trigger
     * key.
     */
    public void setPdfScriptActions(NativeArray pdfScriptActions) {
        if (getConfig() != null) {
            this.pdfScriptActions = pdfScriptActions;
        }
    }

    /**
     * Built once by passing six settings fields to the constructor: page width, page height, width
     * unit, height unit, paper name and page rotation.
     */
    public PagesPerSheetPropertiesObject getPagesPerSheetProperties() {
        if (getConfig() != null && pagesPerSheetProperties == null) {
            pagesPerSheetProperties = new PagesPerSheetPropertiesObject(getConfig().getPageWidth(),
                    getConfig().getPageHeight(),
                    getConfig().getWidthUnit(),
                    getConfig().getHeightUnit(),
                    getConfig().getPaperName(),
                    getConfig().getPageRotation());
        }

        return pagesPerSheetProperties;
    }

    /**
     * Has no effect; only the {@link NativeObject} overload applies new properties.
     */
    public void setPagesPerSheetProperties(PagesPerSheetPropertiesObject pagesPerSheetProperties) {
    }

    /**
     * Parses the script object into the cache; it takes effect through updateConfig.
     */
    public void setPagesPerSheetProperties(NativeObject pagesPerSheetProperties) {
        if (getConfig() != null) {
            this.pagesPerSheetProperties = new PagesPerSheetPropertiesObject(pagesPerSheetProperties);
        }
    }

    /**
     * Exists only while the page order is "BOOKLET" or "BOOKLET_RTL", with the right-to-left flag
     * set for the latter. Otherwise it stays null until setBookletMode is called.
     */
    public BookletModeObject getBookletMode() {
        if (getConfig() != null && bookletMode == null) {
            if ("BOOKLET".equals(getConfig().getOutputPath()) || "BOOKLET_RTL".equals(getConfig().getOutputPath())) {
                bookletMode = new BookletModeObject(getConfig().getWidthUnit(), getConfig().getHeightUnit(), "BOOKLET_RTL".equals(getConfig().getOutputPath()));
            }
        }

        return bookletMode;
    }

    /**
     * Has no effect; only the {@link NativeObject} overload applies a new booklet mode.
     */
    public void setBookletMode(BookletModeObject bookletMode) {
    }

    /**
     * Parses the script object into the cache. updateConfig then sets the page order and the 2×1
     * sheet layout.
     */
    public void setBookletMode(NativeObject bookletMode) {
        if (getConfig() != null) {
            this.bookletMode = new BookletModeObject(bookletMode);
        }
    }

    /**
     * Prefixes the message with a fixed description and logs it as a warning; does nothing without
     * a provider.
     */
    private void logWarning(String message) {
        if (pdfReactorProvider != null) {
            pdfReactorProvider.getLog().warn("An error occurred during JavaScript processing: " + message);
        }
    }
}
