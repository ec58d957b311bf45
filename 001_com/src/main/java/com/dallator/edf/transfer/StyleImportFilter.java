package com.dallator.edf.transfer;

import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.edf.stylemerge.NonApplicableStyleCleaner;
import com.dallator.edf.stylemerge.StyleElementImport;
import com.dallator.edf.stylemerge.StyleInlineImport;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Document;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

/**
 * The style import filter performs import of style declarations.
 *
 *
 */
public class StyleImportFilter implements ImportFilter {
    private boolean inlineImportEnabled;
    private int importMethod;
    private boolean cleanupExternalStyleEnabled;

    private boolean removeClassesEnabled = false;

    public StyleImportFilter() {
        inlineImportEnabled = false;
        // Default settings: sheet import rather than inline, merge method 2, cleanup on.
        importMethod = 2;
        cleanupExternalStyleEnabled = true;
    }

    public StyleImportFilter(boolean inlineImportEnabled, int importMethod, boolean cleanupExternalStyleEnabled) {
        this.inlineImportEnabled = inlineImportEnabled;
        this.importMethod = importMethod;
        this.cleanupExternalStyleEnabled = cleanupExternalStyleEnabled;
    }


    public StyleImportFilter(boolean inlineImportEnabled) {
        this();
        this.inlineImportEnabled = inlineImportEnabled;
    }

    /*
     * (non-Javadoc)
     * @see com.dallator.edf.transfer.ImportFilter#filterImportDocument(com.dallator.edf.transfer.ImportParam, com.dallator.edf.transfer.ImportResult)
     */
    public boolean filterImportDocument(ImportParam param, ImportResult result) {
        // Needs a component with a document and a locale; the locale string is used as the default
        // language for cleanup. Always returns false, so later filters still run.
        importStyle(result.getDocument(), param.getComponent().getDocument(), param.getComponent().getLocale().toString());
        return false;
    }

    /**
     * Imports style from sourceDocument to destinationDocument.
     * @param sourceDocument <code>PSVIDocument</code> the source document,
     * which styles will be imported.
     * @param destinationDocument <code>PSVIDocument</code> the destination document,
     * into which styles will be imported.
     */
    public void importStyle(Document sourceDocument, Document destinationDocument, String defaultLanguage) {
        // Both documents must be PSVIDocumentImplExt; otherwise nothing is changed.
        if (sourceDocument == null || destinationDocument == null || !(sourceDocument instanceof PSVIDocumentImplExt) || !(destinationDocument instanceof PSVIDocumentImplExt)) {
            return; // nothing to do
        }
        CSSStyleSheetListImpl sourceSheets = getStyleSheetList((PSVIDocumentImplExt)sourceDocument, false);
        if (sourceSheets == null || sourceSheets.getLength() <= 0) {
            return; // nothing to do
        }

        if (!inlineImportEnabled) {
            // A destination with no embedded sheets gives null here, which stylesDiffer treats as
            // different, so the source sheets are still imported.
            CSSStyleSheetListImpl destinationSheets = getStyleSheetList((PSVIDocumentImplExt)destinationDocument, true);
            // Identical sheets are skipped to avoid importing the same styles twice.
            if (stylesDiffer(sourceSheets, destinationSheets)) {
                // first, remove unrelated style declarations from the source document
                NonApplicableStyleCleaner cleaner = new NonApplicableStyleCleaner();
                cleaner.setDocument((PSVIDocumentImplExt)sourceDocument);
                cleaner.setStyleList(sourceSheets);
                cleaner.setDefaultLanguage(defaultLanguage);
                cleaner.perform();
                // second, import found style sheets
                StyleElementImport sei = new StyleElementImport();
                sei.setDestinationDocument((PSVIDocumentImplExt)destinationDocument);
                sei.setExternalStyleSheets(sourceSheets);
                sei.setMergeMethod(importMethod);
                sei.performImport();
            }
        } else {
            // first, remove unrelated style declarations from the source document
            if (cleanupExternalStyleEnabled) {
                NonApplicableStyleCleaner cleaner = new NonApplicableStyleCleaner();
                cleaner.setDocument((PSVIDocumentImplExt)sourceDocument);
                cleaner.setStyleList(sourceSheets);
                cleaner.setDefaultLanguage(defaultLanguage);
                cleaner.perform();
            }
            // second, import found style sheets
            StyleInlineImport sii = new StyleInlineImport();
            sii.setDocument((PSVIDocumentImplExt)sourceDocument);
            sii.setStyleSheetList(sourceSheets);
            sii.setMergeMethod(importMethod);
            sii.setRemoveClassesEnabled(removeClassesEnabled);
            sii.performImport();
        }
    }

    /**
     * Gets style sheet list from the document.
     * @param document <code>PSVIDocument</code> document for which style sheet
     * list is returned.
     * @param destinationDocument <code>boolean</code> if <code>document</code> is
     * a destination document, and embedded style sheets are to be extracted if possible.
     * @return Stylesheets for the document. May return <code>null</code>.
     */
    private CSSStyleSheetListImpl getStyleSheetList(PSVIDocumentImplExt document, boolean destinationDocument) {
        StyleSheetList sList;
        if (destinationDocument) {
            sList = document.getEmbeddedStyleSheets();
            // An empty embedded list is turned into null so callers see one case for having no
            // sheets.
            if (sList.getLength() < 1) {
                sList = null;
            }
        } else {
            sList = document.getStyleSheets();
        }
        CSSStyleSheetListImpl sourceSheets = null;
        // Lists of any other implementation are treated as having no sheets.
        if (sList != null && sList instanceof CSSStyleSheetListImpl) {
            sourceSheets = (CSSStyleSheetListImpl)sList;
        }
        return sourceSheets;
    }

    /**
     * Compares style sheets of source and destination lists.
     * @param sourceSheets <code>CSSStyleSheetListImpl</code> style sheet list
     * declared in source document.
     * @param destinationSheets <code>CSSStyleSheetListImpl</code> style sheet list
     * declared in destination document (document, which definitions will be replaced
     * by source document's).
     * @return returns <code>true</code> if the styles are different or one of the
     * style lists is <code>null</code>, and <code>false</code> otherwise.
     */
    private boolean stylesDiffer(CSSStyleSheetListImpl sourceSheets, CSSStyleSheetListImpl destinationSheets) {
        // Exactly one null list counts as different; both null counts as equal.
        if (sourceSheets == null || destinationSheets == null) {
            return ((sourceSheets == null) && (destinationSheets == null))? false : true;
        }
        int length = sourceSheets.getLength();
        // Sheets are compared by position, so the same sheets in another order count as different,
        // as does any difference in count.
        if (destinationSheets.getLength() == length) {
            boolean differentFound = false;
            for (int i = 0; i < length && !differentFound; i++) {
                // TODO: this is a very basic check whether stylesheets differ
                // but will not be able to detect in other case, i.e. if the content (rules?)
                // of compared stylesheets differ (not their raw text source). That requires
                // getting CSSStyleSheetImpl (CSSStyleSheet/CSS2 style sheet) and
                // comparing those.
                differentFound = !destinationSheets.getChild(i).getCssText().equals(sourceSheets.getChild(i).getCssText());
            }
            return differentFound;
        }
        return true;
    }

    public int getImportMethod() {
        return importMethod;
    }

    public boolean isCleanupExternalStyleEnabled() {
        return cleanupExternalStyleEnabled;
    }

    public boolean isInlineImportEnabled() {
        return inlineImportEnabled;
    }

    public void setImportMethod(int method) {
        importMethod = method;
    }

    public void setCleanupExternalStyleEnabled(boolean value) {
        cleanupExternalStyleEnabled = value;
    }

    public void setInlineImportEnabled(boolean inlineImportEnabled) {
        this.inlineImportEnabled = inlineImportEnabled;
    }

    public void setRemoveClassesEnabled(boolean value) {
        removeClassesEnabled = value;
    }
}
